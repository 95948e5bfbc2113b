package net.welvitro.batchuninstaller;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int apk_size_format=0x7f040015;
        public static final int app_name=0x7f040000;
        public static final int dialog_apps_install_progress_format=0x7f040012;
        public static final int dialog_apps_installing=0x7f040010;
        public static final int dialog_apps_uninstall_progress_format=0x7f040011;
        public static final int dialog_apps_uninstalling=0x7f04000f;
        public static final int dialog_confirmation=0x7f040008;
        public static final int dialog_install_apps_message_format=0x7f04000a;
        public static final int dialog_no=0x7f04000c;
        public static final int dialog_ok=0x7f04000d;
        public static final int dialog_system_apps_message_format=0x7f04000e;
        public static final int dialog_uninstall_apps_message_format=0x7f040009;
        public static final int dialog_yes=0x7f04000b;
        public static final int error=0x7f040013;
        public static final int menu_install=0x7f040007;
        public static final int menu_refresh=0x7f040004;
        public static final int menu_remove_ads=0x7f040005;
        public static final int menu_uninstall=0x7f040006;
        public static final int root_not_available=0x7f040014;
        public static final int tab_apps=0x7f040001;
        public static final int tab_install=0x7f040003;
        public static final int tab_system_apps=0x7f040002;
    }
    public static final class menu {
        public static final int actionmode_apks=0x7f050000;
        public static final int actionmode_apps=0x7f050001;
        public static final int main_menu=0x7f050002;
    }
    public static final class layout {
        public static final int apks_item=0x7f030000;
        public static final int apps_item=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class id {
        public static final int adView=0x7f060006;
        public static final int checked_cb=0x7f060000;
        public static final int icon_iv=0x7f060004;
        public static final int menu_install=0x7f060008;
        public static final int menu_refresh=0x7f06000a;
        public static final int menu_remove_ads=0x7f06000b;
        public static final int menu_uninstall=0x7f060009;
        public static final int package_tv=0x7f060005;
        public static final int path_tv=0x7f060003;
        public static final int size_tv=0x7f060002;
        public static final int title_tv=0x7f060001;
        public static final int view_pager=0x7f060007;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
}
