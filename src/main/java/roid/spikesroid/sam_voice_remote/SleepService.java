/*
 * Runs a sleep countdown in a started service and reports its progress. onStartCommand builds a
 * SleepTimer from the minutes in the "timerVal" extra or, failing that, from millisecond values
 * saved in shared preferences. The timer ticks each second: it mirrors the remaining time into
 * MainActivity.instance, broadcasts whole minutes on countdownIntent and saves the remaining time
 * every 10 seconds. On finish and in stopTimer the interval save is zeroed and the service stops
 * itself.
 */
package roid.spikesroid.sam_voice_remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

// Counts down the sleep timer and broadcasts the remaining minutes
public class SleepService extends Service {
    Context context;
    Intent countdownIntent = new Intent("roid.spikesroid.roid.spikesroid.roid.spikesroid.sam_voice_remote.countdown_br");
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    CountDownTimer timer = null;
    /**
     * Stands in for a missing saved preference when resuming.
     */
    long defaultTimerMillis = 30000;
    long timerValue = 0;
    int remainingMinutes = 0;
    long timerMillis = 0;
    long savedDestroyTime;
    long savedIntervalTime;
    /**
     * onTick saves whenever the whole seconds left are a multiple of this, and a resume from that
     * save starts this many seconds lower.
     */
    long saveIntervalSeconds = 10;
    IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public class LocalBinder extends Binder {
        SleepService getService() {
            // Return this instance so clients can call public methods
            return SleepService.this;
        }
    }

    public class SleepTimer extends CountDownTimer {
        public SleepTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (MainActivity.instance != null)
                MainActivity.instance.sleepRemainingMillis = millisUntilFinished;
            long seconds = millisUntilFinished / 1000;
            int secs = (int) seconds;

            // Broadcasts at minute boundaries using truncated seconds: 120,400 ms left gives 120 s
            // and a broadcast of "2", while 119,400 ms gives 119 s and no broadcast.
            if (secs % 60 == 0) {
                remainingMinutes = secs / 60;
                countdownIntent.putExtra("countdown", "" + remainingMinutes);
                sendBroadcast(countdownIntent);
            }

            if (seconds % saveIntervalSeconds == 0) {
                prefsEditor.putString("timerValueSavedOnInterval", "" + millisUntilFinished);
                prefsEditor.commit();
            }
        }

        @Override
        public void onFinish() {
            // Marks the timer off and zeroes the interval save, so a later start without a timer
            // value does not resume from it.
            prefsEditor.putString("timerOnOffStatusPref", Integer.toString(0));
            prefsEditor.putString("timerValueSavedOnInterval", "" + 0);
            prefsEditor.commit();

            countdownIntent.putExtra("countdown", "finished");
            sendBroadcast(countdownIntent);
            // Passes timerValue, as text, to handleSleepTimer on a newly created MainActivity
            // object, together with the context set in onCreate.
            new MainActivity().handleSleepTimer(timerValue + "", 1, context);
            stopForeground(true);
            stopSelf();
        }
    }

    public void broadcastCountdown() {
        // Reads the remaining time from MainActivity.instance, which must be set. Partial minutes
        // round up: 61 s shows 2, and 120 s also shows 2.
        int seconds = (int) (MainActivity.instance.sleepRemainingMillis / 1000);

        if (seconds % 60 != 0)
            remainingMinutes = seconds / 60 + 1;
        else
            remainingMinutes = seconds / 60;

        countdownIntent.putExtra("countdown", "" + remainingMinutes);
        sendBroadcast(countdownIntent);
    }

    public void stopTimer() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        // With the interval save at zero, a later resume falls back to the value saved on app
        // destroy.
        prefsEditor.putString("timerValueSavedOnInterval", "" + 0);
        prefsEditor.commit();
        if (timer != null)
            timer.cancel();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public int onStartCommand(Intent mainActivityIntent, int flags, int startId) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        try {
            // The extra is in minutes, so "15" gives 15*1000*60 = 900,000 ms. A null intent,
            // missing extras or a non-numeric value all land in the catch.
            timerMillis = ((Integer.parseInt(mainActivityIntent.getExtras().getString("timerVal"))) * 1000) * 60;
        } catch (Exception e) { // no usable timer value in the intent: resume from the saved values
            // Both saved values are rounded to whole seconds, so 125,400 becomes 125,000. When the
            // interval save is nonzero and smaller than the destroy save, the timer restarts 10 s
            // below it: 120,000 and 125,000 give 110,000.
            savedDestroyTime = ((int) (Math.round(Long.parseLong(prefs.getString("timerValueSavedOnAppDestroy","" + defaultTimerMillis))/1000f))) * 1000;
            savedIntervalTime = ((int)(Math.round(Long.parseLong(prefs.getString("timerValueSavedOnInterval", "" + defaultTimerMillis))/1000f))) * 1000;
            if(savedIntervalTime!=0) {
                if (savedIntervalTime < savedDestroyTime)
                    timerMillis = savedIntervalTime - saveIntervalSeconds*1000;
                else
                    timerMillis = savedDestroyTime;
            } else
                timerMillis = savedDestroyTime;
        }
        // Cancelling a running timer first stops a repeated start from running two countdowns at
        // once.
        if (timer != null)
            timer.cancel();
        timer = new SleepTimer(timerMillis, 1000);
        timer.start();
        return super.onStartCommand(mainActivityIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
