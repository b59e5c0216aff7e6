/*
 * Drives the sleep timer through the activity's sleep controls on Robolectric's paused main
 * looper, so timer time passes only when the test idles the looper. Each test binds one
 * SleepService instance, launches MainActivity and checks the countdown text and the default
 * shared preferences. The tests cover the timer running out, the service resuming after a restart
 * with no intent, restarting the timer and stopping it.
 */
package roid.spikesroid.sam_voice_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    /**
     * One instance serves both the activity's bindService and the start commands that start()
     * hands over, so the timer state the tests read is the activity's.
     */
    SleepService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        service = TestHost.sleepService();
        controller = TestHost.launch();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Startup intents reach the service only through deliverStartedServices, and the final idle
     * runs what they posted before the test asserts.
     */
    void start(String minutes) {
        ((EditText) activity.findViewById(R.id.sleepMinutes)).setText(minutes);
        activity.findViewById(R.id.sleepStart).performClick();
        TestHost.deliverStartedServices(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * idleFor advances the looper clock and runs every task due within it, so timer ticks fire
     * without wall-clock waiting.
     */
    void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String countdown() {
        return ((TextView) activity.findViewById(R.id.sleepCountdown)).getText().toString();
    }

    @Test
    public void timerRunsOutAndSwitchesChosenTvOff() throws Exception {
        prefs.edit().putString("deviceAddress", "127.0.6.1").commit();
        // The server socket stands in for the TV at the saved device address, on the
        // remote-control port 55000.
        try (ServerSocket tv = new ServerSocket(55000, 50, InetAddress.getByName("127.0.6.1"))) {
            start("1");
            assertEquals("1", prefs.getString("timerOnOffStatusPref", null));
            assertEquals("Sleep timer: 1 min left", countdown());
            pass(61);
            assertEquals("Sleep timer finished", countdown());
            assertEquals("0", prefs.getString("timerOnOffStatusPref", null));
            assertEquals("0", prefs.getString("timerValueSavedOnInterval", null));
            // readAllBytes returns only when the app closes its connection, and accept gives up
            // after 5 s if the app never connects.
            tv.setSoTimeout(5000);
            try (Socket remote = tv.accept()) {
                // ISO_8859_1 maps each byte to one char, so the lengths compare byte for byte: 19
                // is the length of the app's name, and 21 is the three 0 bytes plus the 2 length
                // bytes plus the 16-character key.
                String received = new String(remote.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                // The key packet: 0, the app's name and the payload (three 0 bytes, the key in base64),
                // each field led by its length, two bytes little-endian.
                assertTrue(received.endsWith("\0\u0013\0iphone.iapp.samsung\u0015\0\0\0\0\u0010\0" + "S0VZX1BPV0VST0ZG"));
            }
        }
    }

    @Test
    public void restartWithNoIntentResumesFromSavedValues() throws Exception {
        start("2");
        // After 35 s, 85000 ms of the 120000 are left, but the saved interval value is 90000,
        // which is what was left after 30 s.
        pass(35);
        assertEquals("90000", prefs.getString("timerValueSavedOnInterval", null));
        controller.pause().stop().destroy();
        assertEquals("85000", prefs.getString("timerValueSavedOnAppDestroy", null));
        // Android restarts the service in a new process, where no MainActivity exists.
        MainActivity.instance = null;
        // A null intent is the restart case; from interval 90000 and destroy value 85000, the
        // service takes 85000.
        service.onStartCommand(null, 0, 2);
        assertEquals(85000, service.timerMillis);
        pass(1);
        // An interval value older than the destroy value is backed off 10 s; values round to seconds.
        prefs.edit().putString("timerValueSavedOnInterval", "120000").putString("timerValueSavedOnAppDestroy", "124600").commit();
        service.onStartCommand(null, 0, 3);
        assertEquals(110000, service.timerMillis);
        // With the interval value at 0, the destroy value 124600 is used, rounded to 125000.
        prefs.edit().putString("timerValueSavedOnInterval", "0").commit();
        service.onStartCommand(null, 0, 4);
        assertEquals(125000, service.timerMillis);
    }

    @Test
    public void startingAgainReplacesRunningTimer() {
        start("1");
        pass(30);
        start("1");
        // This is 61 s after the first start, so the first timer would have finished had it still
        // been running; 29 s left still reads as 1 min.
        pass(31);
        assertEquals("Sleep timer: 1 min left", countdown());
        pass(30);
        assertEquals("Sleep timer finished", countdown());
    }

    @Test
    public void stopCancelsCountdown() {
        start("1");
        activity.findViewById(R.id.sleepStop).performClick();
        assertEquals("0", prefs.getString("timerOnOffStatusPref", null));
        assertEquals("0", prefs.getString("timerValueSavedOnInterval", null));
        // The countdown text keeps its last value because stopping leaves no tick to update it.
        pass(61);
        assertEquals("Sleep timer: 1 min left", countdown());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
