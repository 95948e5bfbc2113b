/*
 * Lists system apps with a check box per row and removes the checked ones as a batch, which it
 * allows only with root access. refresh loads the list in the background into a new AppsAdapter,
 * check box clicks open or close an uninstall action mode through onAppChecked, and a row tap
 * opens the app's system details screen. Uninstalling checks root first. With root, a confirmation
 * leads to a background task that remounts the system once, removes each app by its path while a
 * progress dialog counts, and then reloads the list; without root, only an error dialog is shown.
 */
package net.welvitro.batchuninstaller.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.List;

import net.welvitro.batchuninstaller.R;
import net.welvitro.batchuninstaller.util.Utils;

public class SystemAppsListView extends ListView implements InstallerPage, View.OnClickListener {
    private static final String TAG = "BU/" + SystemAppsListView.class.getName();
    /**
     * Current action mode or null; onAppChecked starts a mode only when this is null, so each path
     * that ends the mode clears it.
     */
    private ActionMode mActionMode;
    private final Utils mUtils;
    /**
     * Action mode callbacks; they reuse the actionmode_apps menu and react only to its uninstall
     * item.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // The view must live in an Activity, which supplies the menu inflater and the action
            // mode; each such cast in this class relies on that.
            Activity activity = (Activity) getContext();
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.actionmode_apps, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = false;
            switch (menuItem.getItemId()) {
                case R.id.menu_uninstall:
                    // Closed and cleared first, so a check made after the batch starts a fresh
                    // mode.
                    mActionMode.finish();
                    mActionMode = null;
                    uninstallCheckedApps();
                    result = true;
                    break;

                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs too when the user closes the mode without choosing uninstall, so the field does
            // not keep a finished mode.
            mActionMode = null;
        }
    };

    public SystemAppsListView(Context context) {
        super(context);

        setFastScrollEnabled(true);

        mUtils = new Utils(context);
    }

    @Override
    public void onClick(View v) {
        // The tapped row's tag is the ViewHolder set in getView; its appInfo is the app bound to
        // that row at this moment.
        AppsAdapter.ViewHolder vh = (AppsAdapter.ViewHolder) v.getTag();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + vh.appInfo.getPackageName()));
        getContext().startActivity(intent);
    }

    /**
     * Loads the system apps on the thread pool executor and installs a new adapter over them; the
     * activity's indeterminate progress indicator shows until the result arrives.
     */
    @Override
    public void refresh() {
        new AsyncTask<Void, Void, List<Utils.AppInfo>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Activity activity = (Activity) getContext();
                activity.setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected List<Utils.AppInfo> doInBackground(Void... params) {
                return mUtils.getSystemApps();
            }

            @Override
            protected void onPostExecute(List<Utils.AppInfo> apps) {
                super.onPostExecute(apps);

                AppsAdapter adapter = new AppsAdapter(apps);
                setAdapter(adapter);

                Activity activity = (Activity) getContext();
                activity.setProgressBarIndeterminateVisibility(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only check box clicks from adapter rows reach here, so an adapter is set. Going from 0 to 1
     * checked starts the mode and going from 1 to 0 ends it; other counts change nothing.
     */
    private void onAppChecked() {
        AppsAdapter adapter = (AppsAdapter) getAdapter();
        List<Utils.AppInfo> apps = adapter.getCheckedApps();

        if (apps.size() > 0 && mActionMode == null) {
            Activity activity = (Activity) getContext();
            mActionMode = activity.startActionMode(mActionModeCallback);
        } else if (apps.size() == 0 && mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    private void uninstallCheckedApps() {
        final AppsAdapter adapter = (AppsAdapter) getAdapter();
        // Snapshot of the checked apps used by the message, the loop and the progress text, so
        // later check changes do not alter this batch.
        final List<Utils.AppInfo> checkedApps = adapter.getCheckedApps();

        String warningMessage = getContext().getString(R.string.dialog_system_apps_message_format);
        // The one format argument is the count, e.g. 2 for two checked system apps.
        warningMessage = String.format(warningMessage, checkedApps.size());

        // Root is checked here, on the main thread, before the confirmation is offered.
        final boolean useRoot = RootTools.isRootAvailable() && RootTools.isAccessGiven();

        // System apps can only be removed with root access
        if (useRoot) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.dialog_confirmation).setMessage(warningMessage)
                    .setNegativeButton(R.string.dialog_no, null).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask<Void, Integer, Void>() {
                        private AlertDialog mAlertDialog;
                        private String mProgressFormat;

                        @Override
                        protected void onPreExecute() {
                            mProgressFormat = getContext().getString(R.string.dialog_apps_uninstall_progress_format);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            // Not cancelable, so it stays up until onPostExecute dismisses it
                            // after the last app.
                            mAlertDialog = builder.setTitle(R.string.dialog_apps_uninstalling).setMessage("").setCancelable(false).show();

                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // The remount is done once per batch, before any app is removed.
                            Utils.remountSystem();

                            for (int i = 0; i < checkedApps.size(); ++i) {
                                // 1-based progress sent before each removal; with four apps the
                                // dialog goes through 1 to 4, each shown with the total 4.
                                publishProgress(i + 1);

                                Utils.AppInfo app = checkedApps.get(i);
                                // System apps are removed by the path from their AppInfo, not by
                                // package name, and without a per-call root flag.
                                Utils.uninstallSystemApp(app.getPath());
                            }

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            super.onProgressUpdate(values);

                            // The first argument is the current number and the second the batch
                            // size taken from the snapshot.
                            String message = String.format(mProgressFormat, values[0], checkedApps.size());
                            mAlertDialog.setMessage(message);
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            mAlertDialog.dismiss();

                            // Reloads the page so it shows the system apps left after the batch.
                            refresh();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Without root the batch is dropped: the boxes stay checked, but the action mode was
            // already closed, so it reopens only on the next check box click that leaves any app
            // checked.
            builder.setTitle(R.string.error).setMessage(R.string.root_not_available).setPositiveButton(R.string.dialog_ok, null).setCancelable(true).show();
        }
    }

    /**
     * Adapter over one loaded list; selection lives in each AppInfo's checked flag, not in the
     * adapter.
     */
    private class AppsAdapter extends BaseAdapter {
        private final List<Utils.AppInfo> mApps;

        public AppsAdapter(List<Utils.AppInfo> apps) {
            mApps = apps;
        }

        /**
         * Builds a fresh list of the checked apps in display order; it is empty when nothing is
         * checked.
         */
        public List<Utils.AppInfo> getCheckedApps() {
            List<Utils.AppInfo> checkedApps = new ArrayList<>();

            for (Utils.AppInfo app : mApps) {
                if (app.isChecked()) {
                    checkedApps.add(app);
                }
            }

            return checkedApps;
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public Utils.AppInfo getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Rows are inflated and wired only when no recycled view is passed; the listeners set
            // here read their data from tags refreshed on each bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.apps_item, null);

                final ViewHolder vh = new ViewHolder();
                vh.checkBox = (CheckBox) view.findViewById(R.id.checked_cb);
                vh.iconIv = (ImageView) view.findViewById(R.id.icon_iv);
                vh.titleTv = (TextView) view.findViewById(R.id.title_tv);
                vh.packageTv = (TextView) view.findViewById(R.id.package_tv);

                // Listens to clicks, not checked changes, so setChecked during binding does not
                // update the AppInfo or the action mode.
                vh.checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The check box carries the AppInfo of its row as tag
                        Utils.AppInfo app = (Utils.AppInfo) view.getTag();
                        CompoundButton button = (CompoundButton) view;
                        app.setIsChecked(button.isChecked());
                        SystemAppsListView.this.onAppChecked();
                    }
                });
                // Row taps go to this view's onClick, which opens the app's details screen.
                view.setOnClickListener(SystemAppsListView.this);

                view.setTag(vh);
            } else {
                view = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            Utils.AppInfo app = getItem(position);

            viewHolder.appInfo = app;

            // Updated on every bind so a reused check box acts on the app it now shows.
            viewHolder.checkBox.setTag(app);
            // Restores the stored state, so a recycled row does not carry over the previous app's
            // check mark.
            viewHolder.checkBox.setChecked(app.isChecked());

            viewHolder.iconIv.setImageDrawable(app.getIcon());

            viewHolder.titleTv.setText(app.getName());
            viewHolder.packageTv.setText(app.getPackageName());

            return view;
        }

        /**
         * Holds one row's child views and the app bound to it; onClick reads appInfo.
         */
        public class ViewHolder {
            CheckBox checkBox;
            ImageView iconIv;
            TextView titleTv;
            TextView packageTv;

            Utils.AppInfo appInfo;
        }
    }
}
