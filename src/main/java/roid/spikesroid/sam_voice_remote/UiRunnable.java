/*
 * When run, calls initUi on the task's MainActivity with the task's context and UI activity.
 */
package roid.spikesroid.sam_voice_remote;

class UiRunnable implements Runnable {
    final ContextTask task;

    UiRunnable(ContextTask contextTask) {
        this.task = contextTask;
    }

    @Override
    public void run() {
        this.task.activity.initUi(this.task.context, this.task.uiActivity);
    }
}
