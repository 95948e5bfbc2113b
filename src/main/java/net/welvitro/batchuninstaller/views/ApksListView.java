/*
 * Lists every APK file found on external storage with a checkbox, and installs the checked ones in
 * one batch. refresh scans on a background thread and replaces the adapter. Each checkbox click
 * stores its state in the row's ApkInfo and then opens or closes a contextual action mode,
 * depending on whether anything is checked. Choosing install asks for confirmation, then installs
 * the files one by one in a background task, through root when it is granted and through the
 * system installer otherwise, with a progress dialog and a reload at the end. The Context must be
 * an Activity, since it is cast for the progress indicator, the menus and the action mode.
 */
package net.welvitro.batchuninstaller.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.ListView;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.List;

import net.welvitro.batchuninstaller.R;
import net.welvitro.batchuninstaller.util.Utils;
import net.welvitro.batchuninstaller.util.Utils.ApkInfo;

public class ApksListView extends ListView implements InstallerPage {

    private static final String TAG = "BU/" + ApksListView.class.getName();

    private final Utils mUtils;

    /**
     * Non-null only while the contextual bar is shown. onApkChecked relies on this to avoid
     * starting a second mode or finishing one twice.
     */
    private ActionMode mActionMode;

    public ApksListView(Context context) {
        super(context);

        setFastScrollEnabled(true);

        mUtils = new Utils(context);
    }

    /**
     * The spinner goes on before the scan and off after the new adapter is set. A new adapter
     * holds new ApkInfo objects, so every check is cleared. THREAD_POOL_EXECUTOR lets the scan run
     * alongside other tasks instead of queuing behind them on the default serial executor.
     */
    @Override
    public void refresh() {
        new AsyncTask<Void, Void, List<ApkInfo>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                ((Activity) getContext()).setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected List<ApkInfo> doInBackground(Void... params) {
                return mUtils.getApkFiles();
            }

            @Override
            protected void onPostExecute(List<ApkInfo> result) {
                super.onPostExecute(result);

                final ApksAdapter adapter = new ApksAdapter(result);
                setAdapter(adapter);

                ((Activity) getContext()).setProgressBarIndeterminateVisibility(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Recounts the checked items on every click. Checking the first box starts the mode, and
     * unchecking the last one finishes it. Checking more boxes while the mode is open changes
     * nothing.
     */
    private void onApkChecked() {
        final ApksAdapter adapter = (ApksAdapter) getAdapter();
        final List<ApkInfo> checkedApks = adapter.getCheckedApks();
        if (checkedApks.size() > 0 && mActionMode == null) {
            mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
        } else if (checkedApks.size() == 0 && mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = ((Activity) getContext()).getMenuInflater();
            inflater.inflate(R.menu.actionmode_apks, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            // The mode is finished before the dialog appears, but the ApkInfo flags stay set, so
            // installCheckedApps still reads the selection.
            switch (item.getItemId()) {
                case R.id.menu_install:
                    mActionMode.finish();
                    mActionMode = null;
                    installCheckedApps();
                    result = true;
                    break;
                default:
                    break;
            }

            return result;
        }

        // Runs both on finish and when the user dismisses the bar. Clearing the field lets the
        // next check start a new mode, even though the boxes may still be checked.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
        }
    };

    /**
     * The checked list is taken once, before the dialog, and the task uses that snapshot. This
     * keeps the count in the message and the progress total the same.
     */
    private void installCheckedApps() {
        final ApksAdapter adapter = (ApksAdapter) getAdapter();
        final List<ApkInfo> checkedApks = adapter.getCheckedApks();
        final String warningMessage =
                String.format(
                        getContext().getString(R.string.dialog_install_apps_message_format),
                        checkedApks.size());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_confirmation)
                .setMessage(warningMessage)
                .setNegativeButton(R.string.dialog_no, null)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked once, when Yes is tapped, and then used for every file in the
                        // batch.
                        final boolean useRoot =
                                RootTools.isRootAvailable() && RootTools.isAccessGiven();
                        new AsyncTask<Void, Integer, Void>() {

                            private AlertDialog mAlertDialog;

                            private String mProgressFormat;

                            @Override
                            protected void onPreExecute() {
                                mProgressFormat =
                                        getContext().getString(
                                                R.string.dialog_apps_install_progress_format);
                                // Cannot be cancelled, so it stays up until the loop has issued
                                // every install and onPostExecute dismisses it.
                                mAlertDialog =
                                        new AlertDialog.Builder(getContext())
                                                .setTitle(
                                                        R.string.dialog_apps_installing)
                                                .setMessage("")
                                                .setCancelable(false).show();
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                if (useRoot) {
                                    Utils.remountSystem();
                                }

                                for (int i = 0; i < checkedApks.size(); i++) {
                                    // The 1-based index is published before each install. For the
                                    // third of five files the format gets (3, 5).
                                    publishProgress(i + 1);
                                    final ApkInfo apkInfo = checkedApks.get(i);
                                    // Without root, each call starts an installer activity and
                                    // returns without waiting, so the installer screens are
                                    // launched one after another.
                                    mUtils.installApk(apkInfo.getFile(), useRoot);
                                }
                                return null;
                            }

                            @Override
                            protected void onProgressUpdate(Integer... values) {
                                super.onProgressUpdate(values);

                                String progressMessage =
                                        String.format(mProgressFormat, values[0],
                                                checkedApks.size());
                                mAlertDialog.setMessage(progressMessage);
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                // The rescan builds a new adapter, which clears all checks.
                                mAlertDialog.dismiss();
                                refresh();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
    }

    private class ApksAdapter extends BaseAdapter {
        private final List<ApkInfo> mApks;

        public ApksAdapter(List<ApkInfo> apks) {
            mApks = apks;
        }

        /**
         * Walks the list in display order and returns a new list on each call.
         */
        public List<ApkInfo> getCheckedApks() {
            final List<ApkInfo> apks = new ArrayList<ApkInfo>();
            for (ApkInfo apkInfo : mApks) {
                if (apkInfo.isChecked()) {
                    apks.add(apkInfo);
                }
            }

            return apks;
        }

        @Override
        public int getCount() {
            return mApks.size();
        }

        @Override
        public ApkInfo getItem(int position) {
            return mApks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row. The click listener is attached once per
            // row view and reads its ApkInfo from the checkbox tag, which every bind resets. A
            // recycled row therefore updates the item it currently shows.
            if (convertView == null) {
                final LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.apks_item, null);

                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checked_cb);
                viewHolder.titleTv =
                        (TextView) convertView.findViewById(R.id.title_tv);
                viewHolder.pathTv =
                        (TextView) convertView.findViewById(R.id.path_tv);
                viewHolder.sizeTv =
                        (TextView) convertView.findViewById(R.id.size_tv);
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    // A click listener, not a checked-change listener, so the setChecked call made
                    // during binding does not fire it.
                    @Override
                    public void onClick(View v) {
                        final ApkInfo apkInfo = (ApkInfo) v.getTag();
                        apkInfo.setIsChecked(((CompoundButton) v).isChecked());
                        onApkChecked();
                    }
                });
                convertView.setTag(viewHolder);
            }

            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            final ApkInfo apkInfo = getItem(position);

            // Converts bytes to megabytes: 5,242,880 / 1024 / 1024 = 5.0.
            final float size = (apkInfo.getFile().length() / 1024f / 1024f);

            viewHolder.checkBox.setTag(apkInfo);
            // Restores the model's state, because a recycled row may still show the previous
            // item's check.
            viewHolder.checkBox.setChecked(apkInfo.isChecked());
            viewHolder.titleTv.setText(apkInfo.getFile().getName());
            viewHolder.pathTv.setText(apkInfo.getFile().getParent());
            viewHolder.sizeTv.setText(String.format(
                    getContext().getString(R.string.apk_size_format),
                    size));

            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag, so later binds skip findViewById.
         */
        public class ViewHolder {
            CheckBox checkBox;

            TextView titleTv;

            TextView pathTv;

            TextView sizeTv;
        }
    }
}
