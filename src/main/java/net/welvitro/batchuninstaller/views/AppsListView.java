/*
 * Shows installed apps in a list where each row can be checked, and uninstalls the checked ones as
 * a batch. refresh loads the app list on a background thread and installs a fresh AppsAdapter over
 * it. The checked flag of each row lives on its Utils.AppInfo, and every check box click calls
 * onAppChecked, which opens a contextual action mode while at least one app is checked and closes
 * it when none are. Choosing uninstall in that mode shows a confirmation dialog, then runs a
 * background task that uninstalls the apps one by one behind a progress dialog and reloads the
 * list afterwards. Tapping a row outside its check box opens the system's details screen for that
 * app.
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

public class AppsListView extends ListView implements InstallerPage, View.OnClickListener {
    private static final String TAG = "BU/" + AppsListView.class.getName();
    /**
     * Current contextual action mode, or null when none is shown. onAppChecked uses null to decide
     * whether to start one, so each path that ends the mode also clears it.
     */
    private ActionMode mActionMode;
    private final Utils mUtils;
    /**
     * Callbacks for the action mode started in onAppChecked; it inflates the actionmode_apps menu
     * and handles only its uninstall item.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // The view's context must be an Activity, since the menu inflater and action mode come
            // from it; the same cast is made throughout this class.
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
                    // The mode is closed and cleared before the dialog is shown, so checking a box
                    // later starts a fresh mode instead of finding a stale one.
                    mActionMode.finish();
                    mActionMode = null;
                    uninstallCheckedApps();
                    result = true;
                    break;

                default:
                    break;
            }
            // Returning false for any other item reports it as not handled.
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Also runs when the user closes the mode without choosing uninstall, so the field
            // does not keep a finished mode.
            mActionMode = null;
        }
    };

    public AppsListView(Context context) {
        super(context);

        setFastScrollEnabled(true);

        mUtils = new Utils(context);
    }

    /**
     * Loads the apps off the main thread and swaps in a new adapter when done, with the activity's
     * indeterminate progress indicator on meanwhile. Each call builds a new adapter, so the rows
     * show whatever checked state the returned AppInfo objects carry.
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
                // Runs on the thread pool executor rather than the default serial one, so this
                // load does not wait behind other AsyncTasks.
                return mUtils.getApps();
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
     * Called after each check box click and reads the checked apps from the current adapter, which
     * exists because only rows built by it call here. Going from 0 to 1 checked starts the mode,
     * going from 1 to 0 finishes it, and other counts leave it as is.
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
        // The checked list is taken once here and reused by the confirmation text, the background
        // loop and the progress text, so all three agree on the count even if boxes change later.
        final List<Utils.AppInfo> checkedApps = adapter.getCheckedApps();

        String warningMessage = getContext().getString(R.string.dialog_uninstall_apps_message_format);
        // The format gets the number of checked apps as its one argument, e.g. 3 for three checked
        // rows.
        warningMessage = String.format(warningMessage, checkedApps.size());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_confirmation).setMessage(warningMessage)
                .setNegativeButton(R.string.dialog_no, null).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Root is checked only after the user confirms, on the main thread, and the one
                // result is passed to every uninstallApp call of this batch.
                final boolean useRoot = RootTools.isRootAvailable() && RootTools.isAccessGiven();

                new AsyncTask<Void, Integer, Void>() {
                    private AlertDialog mAlertDialog;
                    private String mProgressFormat;

                    @Override
                    protected void onPreExecute() {
                        mProgressFormat = getContext().getString(R.string.dialog_apps_uninstall_progress_format);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // Not cancelable, so the dialog stays up until onPostExecute dismisses it
                        // after the last app.
                        mAlertDialog = builder.setTitle(R.string.dialog_apps_uninstalling).setMessage("").setCancelable(false).show();

                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        for (int i = 0; i < checkedApps.size(); ++i) {
                            // Progress is 1-based and sent before each app is handled, so with
                            // three apps the dialog shows 1, 2 and 3, each against the total of 3.
                            publishProgress(i + 1);

                            Utils.AppInfo app = checkedApps.get(i);
                            mUtils.uninstallApp(app.getPackageName(), useRoot);
                        }

                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);

                        String message = String.format(mProgressFormat, values[0], checkedApps.size());
                        mAlertDialog.setMessage(message);
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        mAlertDialog.dismiss();

                        // Reloads the list so it reflects the apps left after the batch; the new
                        // adapter replaces the one whose checked list drove this batch.
                        refresh();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Row views carry their ViewHolder as tag, set in AppsAdapter.getView, and its appInfo is
        // the app bound to that row at the moment of the tap.
        AppsAdapter.ViewHolder vh = (AppsAdapter.ViewHolder) v.getTag();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + vh.appInfo.getPackageName()));
        getContext().startActivity(intent);
    }

    /**
     * Adapter over one loaded app list; it keeps no selection of its own and reads the checked
     * flags from the AppInfo objects.
     */
    private class AppsAdapter extends BaseAdapter {
        private final List<Utils.AppInfo> mApps;

        public AppsAdapter(List<Utils.AppInfo> apps) {
            mApps = apps;
        }

        /**
         * Returns a new list of the checked apps in list order, empty when none is checked, so a
         * caller can keep it while boxes are toggled.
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
            // The position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A new row is built only when no recycled view is passed; its listeners are set once
            // here and find their data through tags that the binding below updates on every call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.apps_item, null);

                final ViewHolder vh = new ViewHolder();
                vh.checkBox = (CheckBox) view.findViewById(R.id.checked_cb);
                vh.iconIv = (ImageView) view.findViewById(R.id.icon_iv);
                vh.titleTv = (TextView) view.findViewById(R.id.title_tv);
                vh.packageTv = (TextView) view.findViewById(R.id.package_tv);

                // An OnClickListener rather than a checked-change listener, so the setChecked call
                // during binding does not count as a user click and does not touch the AppInfo or
                // the action mode.
                vh.checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The check box carries the AppInfo of its row as tag
                        Utils.AppInfo app = (Utils.AppInfo) view.getTag();
                        CompoundButton button = (CompoundButton) view;
                        app.setIsChecked(button.isChecked());
                        AppsListView.this.onAppChecked();
                    }
                });
                // Taps on the row body go to AppsListView.onClick, which opens the app's details.
                view.setOnClickListener(AppsListView.this);

                view.setTag(vh);
            } else {
                view = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            Utils.AppInfo app = getItem(position);

            viewHolder.appInfo = app;

            // Rebinding the tag on every call keeps a recycled check box pointing at the app now
            // shown in its row, not the one it was built for.
            viewHolder.checkBox.setTag(app);
            // The box shows the state stored on the AppInfo, so checks survive rows scrolling out
            // and being reused.
            viewHolder.checkBox.setChecked(app.isChecked());

            viewHolder.iconIv.setImageDrawable(app.getIcon());

            viewHolder.titleTv.setText(app.getName());
            viewHolder.packageTv.setText(app.getPackageName());

            return view;
        }

        /**
         * Cached child views of one row plus the app currently bound to it; onClick reads appInfo
         * from here.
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
