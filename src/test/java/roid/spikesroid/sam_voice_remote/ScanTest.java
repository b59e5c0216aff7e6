package roid.spikesroid.sam_voice_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        // A fresh activity for each test.
        activity = TestHost.launch().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The phone's Wi-Fi address is 127.0.5.1, so a sweep covers 127.0.5.x.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.5.1"));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    // Taps the main screen's scan button and a mode of the scan dialog, then waits for the result.
    void scan(int modeButton) throws Exception {
        activity.findViewById(R.id.scan).performClick();
        ShadowDialog.getLatestDialog().findViewById(modeButton).performClick();
        // progressDialog back at null marks the scan as over.
        TestHost.waitUntil(() -> activity.progressDialog == null);
    }

    @Test
    public void sweepListsTvAndChoiceIsKeptForSleepTimer() throws Exception {
        TestHost.setNetwork(true, false);
        try (ServerSocket tv = new ServerSocket(55000, 50, InetAddress.getByName("127.0.5.9"))) {
            scan(R.id.sweepMode);
        }
        // Mode 2 records its try under autoDisTried2.
        assertEquals("1", prefs.getString("autoDisTried2", null));
        assertEquals(Arrays.asList("Samsung TV (127.0.5.9)"), activity.foundDevices);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping row 0 saves its address for the sleep timer and closes the list.
        list.getListView().performItemClick(null, 0, 0);
        assertEquals("127.0.5.9", prefs.getString("deviceAddress", null));
        assertFalse(list.isShowing());
    }

    @Test
    public void searchNamesTvFromSsdpReplyAndDescription() throws Exception {
        TestHost.setNetwork(true, false);
        // searchDevice then sends its M-SEARCH straight to the responder below instead of to the
        // multicast group.
        prefs.edit().putString("ssdpAddress", "127.0.5.2").commit();
        // Port 0 lets the system pick a free port, which is read back for the Location header.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.5.2", 0), 0);
        http.createContext("/dmr.xml", exchange -> {
            byte[] body = "<root><device><friendlyName>Bedroom TV</friendlyName></device></root>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Bound before the scan starts, so the M-SEARCH has somewhere to land.
        try (DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress("127.0.5.2", 1900))) {
            new Thread(() -> {
                try {
                    DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                    ssdp.receive(search);
                    assertTrue(new String(search.getData(), 0, search.getLength()).contains("ST: urn:samsung.com:device:RemoteControlReceiver:1"));
                    // Written as "Location" to exercise searchDevice's case-insensitive match.
                    byte[] reply = ("HTTP/1.1 200 OK\r\nLocation: http://127.0.5.2:" + http.getAddress().getPort() + "/dmr.xml\r\n\r\n").getBytes();
                    // Sent back to the search's source address, the socket searchDevice is waiting
                    // on.
                    ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            scan(R.id.searchMode);
        } finally {
            http.stop(0);
        }
        assertEquals("1", prefs.getString("autoDisTried1", null));
        assertEquals("127.0.5.2", activity.deviceAddress);
        assertEquals("Bedroom TV", activity.deviceName);
        assertEquals("Bedroom TV", prefs.getString("deviceName", null));
        // One try was enough, since the first M-SEARCH got the reply.
        assertEquals(1, MainActivity.searchCount);
    }

    @Test
    public void alertsWhenNoWifiOrNoTv() throws Exception {
        // Mobile data only gives the secondary-connection alert; no network at all gives the
        // no-connection alert and records no sweep try.
        TestHost.setNetwork(false, true);
        scan(R.id.sweepMode);
        assertEquals(activity.secondaryConnectionMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TestHost.setNetwork(false, false);
        scan(R.id.sweepMode);
        assertEquals(activity.noConnectionMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(prefs.getString("autoDisTried2", null));
        // On Wi-Fi with no TV the alert suggests the other mode and can open the scan dialog again.
        TestHost.setNetwork(true, false);
        // This time nothing listens on 127.0.5.x.
        scan(R.id.sweepMode);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message is noDeviceMessage, a blank line, OR, then the quoted hint.
        assertTrue(shadowOf(alert).getMessage().toString().startsWith(activity.noDeviceMessage + "\n\nOR\n\"" + activity.alternativeHint));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's queued work so that the new scan dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.searchMode));
    }
}
