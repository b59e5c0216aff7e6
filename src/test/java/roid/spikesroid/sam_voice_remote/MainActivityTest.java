/*
 * Launches MainActivity through TestHost and checks the outcome of setup: the static references
 * point at the launched activity, the scan button and cached strings carry their resource text,
 * and the emulator check is false.
 */
package roid.spikesroid.sam_voice_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsMainScreenThroughContextTask() throws Exception {
        MainActivity activity = TestHost.launch().get();
        assertSame(activity, MainActivity.instance);
        assertSame(activity, MainActivity.appContext);
        assertEquals("Scan for TV", ((Button) activity.findViewById(R.id.scan)).getText().toString());
        assertEquals("Scanning", activity.scanTitle);
        // showFoundDevices cuts each address out right after this label.
        assertEquals("Samsung TV (", activity.deviceFoundLabel);
        assertEquals("Try the other scan mode", activity.alternativeHint);
        // Under Robolectric the scan must never sweep the fixed 192.168.1.x range.
        assertFalse(activity.useFixedAddress());
    }
}
