/*
 * Checks the two screens reached from the main buttons. VoiceHelp runs offline both with a chosen
 * language and with none, while the tests watch MainActivity's nativeRefreshTimer being created,
 * replaced and cleared. ShareMedia is driven by touches on its VerticalSeekBar, whose progress
 * follows the finger's height.
 */
package roid.spikesroid.sam_voice_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void voiceHelpRunsInChosenLanguageAndRefreshesAds() throws Exception {
        MainActivity main = TestHost.launch().get();
        // The test expects this choice to set the default language to de.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("manualLangSelection", "5").commit();
        main.findViewById(R.id.voiceHelp).performClick();
        VoiceHelp help = (VoiceHelp) TestHost.startNextActivity(main);
        assertEquals("de", Locale.getDefault().getLanguage());
        CountDownTimer first = main.nativeRefreshTimer;
        assertNotNull(first);
        // After 61 simulated seconds the timer is a different object, so it was replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotSame(first, main.nativeRefreshTimer);
        help.finish();
        // Two seconds after VoiceHelp finishes, the timer is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(main.nativeRefreshTimer);
    }

    @Test
    public void voiceHelpWithoutConnectionOrChosenLanguageStartsAdsOnceWifiIsOn() throws Exception {
        MainActivity main = TestHost.launch().get();
        // A French default, no VoiceHelp instance and no language chosen, so the locale is
        // expected to stay fr.
        Locale.setDefault(Locale.FRANCE);
        VoiceHelp.currentActivity = null;
        TestHost.setNetwork(false, false);
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        ActivityController<VoiceHelp> help = Robolectric.buildActivity(VoiceHelp.class);
        // Set before setup so that the Wi-Fi retry runs after 10 ms.
        help.get().wifiRetryDelayMs = 10;
        help.setup();
        // VoiceHelp is expected to switch Wi-Fi on by itself.
        TestHost.waitUntil(wifi::isWifiEnabled);
        assertEquals("fr", Locale.getDefault().toString());
        assertNull(main.nativeRefreshTimer);
        // The timer starts only once a connection shows up.
        TestHost.setNetwork(true, false);
        TestHost.waitUntil(() -> main.nativeRefreshTimer != null);
        // Wi-Fi already on but still no connection: the ads start at once.
        main.nativeRefreshTimer = null;
        VoiceHelp.currentActivity = null;
        TestHost.setNetwork(false, false);
        Robolectric.buildActivity(VoiceHelp.class).setup();
        TestHost.waitUntil(() -> main.nativeRefreshTimer != null);
    }

    @Test
    public void dragOnVerticalBarSetsProgressFromHeight() throws Exception {
        MainActivity main = TestHost.launch().get();
        main.findViewById(R.id.shareMedia).performClick();
        // startNextActivity launches the activity the click queued.
        ShareMedia share = (ShareMedia) TestHost.startNextActivity(main);
        VerticalSeekBar bar = share.findViewById(R.id.seekBar);
        TextView value = share.findViewById(R.id.seekValue);
        float height = bar.getHeight();
        // A touch at half height marks the bar as touched.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, height / 2, 0));
        assertEquals(1, share.seekBarTouched);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, height / 4, 0));
        // Progress counts up from the bottom: a touch a quarter of the way down from the top gives
        // 100 - 25 = 75.
        assertEquals(75, bar.getProgress());
        assertEquals("75", value.getText().toString());
        // The same value is reported once only.
        value.setText("");
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, height / 4, 0));
        assertEquals("", value.getText().toString());
        // A touch below the bar clamps to 0, and the top edge gives 100.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, height * 2, 0));
        assertEquals("0", value.getText().toString());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 0, 0));
        assertEquals("100", value.getText().toString());
        // Lifting the finger clears the flag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
        assertEquals(0, share.seekBarTouched);
    }
}
