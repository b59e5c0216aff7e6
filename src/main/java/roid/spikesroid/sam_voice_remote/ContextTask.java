/*
 * Runs MainActivity.initUi on the UI thread by way of an AsyncTask: the background step only posts
 * a UiRunnable, which reads the three fields stored here and makes the call.
 */
package roid.spikesroid.sam_voice_remote;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

class ContextTask extends AsyncTask<Void, Void, Void> {
    final Activity uiActivity;
    final Context context;
    final MainActivity activity;

    ContextTask(MainActivity mainActivity, Activity uiActivity, Context context) {
        this.activity = mainActivity;
        this.uiActivity = uiActivity;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        // runOnUiThread queues the runnable on uiActivity's main thread, so initUi does not run on
        // this worker thread.
        this.uiActivity.runOnUiThread(new UiRunnable(this));
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        this.uiActivity.isFinishing();
    }
}
