/*
 * Handles the scan button. It resets the found-device count, sets the activity's connection mode,
 * starts a ScanTask that reads this listener's mode and activity, and then closes the dialog.
 */
package roid.spikesroid.sam_voice_remote;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

class ScanClickListener implements View.OnClickListener {
    final MainActivity activity;
    final Dialog dialog;
    final int mode;

    ScanClickListener(MainActivity mainActivity, int mode, Dialog dialog) {
        this.activity = mainActivity;
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.activity.foundCount = 0;
        // The secondary check is used only when the primary one returns 0; ScanTask branches on
        // the result.
        this.activity.connectionMode = this.activity.connectionChecker.getPrimaryConnection();
        if (this.activity.connectionMode == 0) {
            this.activity.connectionMode = this.activity.connectionChecker.getSecondaryConnection();
        }
        ScanTask st = new ScanTask(this);
        // On Honeycomb and later the task goes to the thread pool, so it is not queued behind
        // other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            st.execute((Void[]) null);
        }
        this.dialog.dismiss();
    }
}
