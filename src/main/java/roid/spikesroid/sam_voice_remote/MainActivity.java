/*
 * The main screen: onCreate publishes the activity in static fields and hands setup to
 * ContextTask, and initUi then sets the layout, caches strings, builds helpers and wires five
 * buttons to onClick. A scan opens a two-mode dialog whose results land in foundDevices,
 * deviceAddress and deviceName. The sleep timer runs in SleepService, which handleSleepTimer
 * starts and binds; the countdown comes back as broadcasts, and the on/off state lives in the
 * timerOnOffStatusPref preference that onDestroy reads. sendKey, packet and writeField build the
 * TV's key packets sent over TCP.
 */
package roid.spikesroid.sam_voice_remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements View.OnClickListener {
    static MainActivity instance;
    static Context appContext;
    /**
     * Static, so both counters outlive an activity: searchDevice loops only while deviceFound is 0
     * and searchCount is under 3, and it raises them but never sets them back.
     */
    static int searchCount = 0;
    static int deviceFound = 0;
    ConnectionChecker connectionChecker;
    Vibrator vibrator;
    ProgressDialog progressDialog;
    CountDownTimer nativeRefreshTimer;
    SleepService sleepService;
    /**
     * Each entry must hold deviceFoundLabel, then an address, then ')', because showFoundDevices
     * cuts the address out from between them.
     */
    List<String> foundDevices = new ArrayList<String>();
    String[] scanResult = new String[1];
    int foundCount = 0;
    int connectionMode = 0;
    int irAvailable = 0;
    int selectedIndex = 0;
    String selectedDevice;
    String deviceAddress;
    String deviceName;
    long sleepRemainingMillis = 0;
    String scanTitle;
    String scanMessage;
    String deviceFoundLabel;
    String secondaryConnectionMessage;
    String noConnectionStatus;
    String noDeviceMessage;
    String alertTitle;
    String noConnectionMessage;
    String alternativeHint;

    // Shows SleepService's countdown broadcasts: the minutes left, or that the timer has finished.
    BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String countdown = intent.getStringExtra("countdown");
            ((TextView) findViewById(R.id.sleepCountdown)).setText("finished".equals(countdown)
                    ? getString(R.string.timerFinished) : getString(R.string.minutesLeft, countdown));
        }
    };

    /**
     * Passed to bindService in handleSleepTimer; sleepService stays null until the binding
     * connects, and again after it drops.
     */
    ServiceConnection sleepConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Shows the minutes at once, not at the next whole minute.
            sleepService = ((SleepService.LocalBinder) binder).getService();
            sleepService.broadcastCountdown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sleepService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = this;
        // No layout is set here: views exist only once initUi has called setContentView, and both
        // onClick and countdownReceiver look views up.
        new ContextTask(this, this, this).execute();
    }

    /**
     * Must run before any click or countdown broadcast; the countdownReceiver registered here is
     * unregistered by onDestroy.
     */
    void initUi(Context context, Activity activity) {
        activity.setContentView(R.layout.activity_main);
        scanTitle = getString(R.string.scanTitle);
        scanMessage = getString(R.string.scanMessage);
        deviceFoundLabel = getString(R.string.deviceFoundLabel);
        secondaryConnectionMessage = getString(R.string.secondaryConnectionMessage);
        noConnectionStatus = getString(R.string.noConnectionStatus);
        noDeviceMessage = getString(R.string.noDeviceMessage);
        alertTitle = getString(R.string.alertTitle);
        noConnectionMessage = getString(R.string.noConnectionMessage);
        alternativeHint = getString(R.string.alternativeHint);
        connectionChecker = new ConnectionChecker(context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // && binds tighter than ?:, so this reads (feature && emitter) ? 1 : 0, and the IR service
        // is asked for an emitter only once the feature check has passed.
        irAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR)
                && ((ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE)).hasIrEmitter() ? 1 : 0;
        // The action of SleepService's countdownIntent.
        registerReceiver(countdownReceiver, new IntentFilter("roid.spikesroid.roid.spikesroid.roid.spikesroid.sam_voice_remote.countdown_br"));
        for (int id : new int[] {R.id.scan, R.id.sleepStart, R.id.sleepStop, R.id.voiceHelp, R.id.shareMedia}) {
            activity.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan:
                showScanDialog();
                break;
            case R.id.sleepStart:
                // The text is passed unchecked: "0" takes the same stop path as the stop button,
                // and any other text, empty included, starts SleepService with it as timerVal.
                handleSleepTimer(((EditText) findViewById(R.id.sleepMinutes)).getText().toString(), 0, this);
                break;
            case R.id.sleepStop:
                handleSleepTimer("0", 0, this);
                break;
            case R.id.voiceHelp:
                startActivity(new Intent(this, VoiceHelp.class));
                break;
            case R.id.shareMedia:
                startActivity(new Intent(this, ShareMedia.class));
                break;
        }
    }

    void showScanDialog() {
        // Cleared first so that a list shown after this scan holds only its own results.
        foundDevices.clear();
        Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.scan);
        dialog.setContentView(R.layout.dialog_scan);
        // Mode 1 belongs to the search button and mode 2 to the sweep button; each listener also
        // gets the dialog.
        dialog.findViewById(R.id.searchMode).setOnClickListener(new ScanClickListener(this, 1, dialog));
        dialog.findViewById(R.id.sweepMode).setOnClickListener(new ScanClickListener(this, 2, dialog));
        dialog.show();
    }

    // An emulator's own address is no LAN address, so ScanTask then sweeps a fixed range.
    boolean useFixedAddress() {
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }

    String getLocalIpAddress() {
        int ip = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        return ip == 0 ? null : Formatter.formatIpAddress(ip);
    }

    /**
     * Returns 1 if a TCP connection to host:port opens within timeoutMs, and 0 on any IOException,
     * refusal and timeout included; the socket is closed in both cases.
     */
    int checkHost(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    void showStatus(final String text, final MainActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Finds a Samsung TV by SSDP, up to 3 tries: an M-SEARCH for its remote-control receiver, whose
     * reply names in LOCATION the device description that holds the TV's friendlyName.
     */
    void searchDevice() {
        // Defaults to the standard SSDP multicast group. A saved ssdpAddress replaces it, and both
        // the HOST line and the send target follow it.
        String ssdpAddress = PreferenceManager.getDefaultSharedPreferences(this).getString("ssdpAddress", "239.255.255.250");
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + ssdpAddress + ":1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\n"
                + "ST: urn:samsung.com:device:RemoteControlReceiver:1\r\n\r\n").getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            // Each try waits at most 3000 ms, so with both statics at 0 three silent tries take
            // about nine seconds. Once deviceFound is 1 or searchCount reaches 3, a later call
            // sends nothing.
            while (deviceFound == 0 && searchCount < 3) {
                searchCount++;
                socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(ssdpAddress), 1900));
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Only the first reply of each try is read. LOCATION is matched without regard to
                // case, and its value runs to the first whitespace. A reply without it leaves
                // deviceFound at 0, so the loop tries again.
                Matcher location = Pattern.compile("(?i)LOCATION: *(\\S+)").matcher(new String(reply.getData(), 0, reply.getLength()));
                if (location.find()) {
                    String description = new Scanner(new URL(location.group(1)).openStream()).useDelimiter("\\A").next();
                    Matcher name = Pattern.compile("<friendlyName>(.*?)</friendlyName>").matcher(description);
                    // The address is the reply's sender, not the host named in LOCATION.
                    deviceAddress = reply.getAddress().getHostAddress();
                    // With no friendlyName element, the address doubles as the name.
                    deviceName = name.find() ? name.group(1) : deviceAddress;
                    deviceFound = 1;
                }
            }
        } catch (IOException e) {
            // Any IOException, a failed description fetch included, ends every remaining try.
            e.printStackTrace();
        }
    }

    /**
     * checkedItem preselects a row; save 1 also stores the tapped address in preferences.
     */
    void showFoundDevices(int checkedItem, final int save) {
        final String[] devices = foundDevices.toArray(new String[0]);
        new AlertDialog.Builder(this).setSingleChoiceItems(devices, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                selectedDevice = devices[which];
                int start = selectedDevice.indexOf(deviceFoundLabel) + deviceFoundLabel.length();
                deviceAddress = selectedDevice.substring(start, selectedDevice.indexOf(")", start));
                if (save == 1) {
                    // The sleep timer switches this TV off.
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("deviceAddress", deviceAddress).commit();
                }
                dialog.dismiss();
            }
        }).show();
    }

    void showAlert(Context context, String title, String message, int tryAgain) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        // tryAgain 1 adds a scan button that reopens the scan dialog; OK only closes the alert.
        if (tryAgain == 1) {
            builder.setNegativeButton(R.string.scan, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showScanDialog();
                }
            });
        }
        builder.show();
    }

    /**
     * The sleep timer's one entry: minutes above 0 start SleepService, "0" stops it, and turnTvOff 1
     * switches off the TV chosen by a scan. SleepService calls it on a MainActivity made with new,
     * so it uses only the context it is given.
     */
    void handleSleepTimer(String timerVal, int turnTvOff, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (turnTvOff == 1) {
            // Saved by showFoundDevices with save 1; when no TV was ever chosen, nothing is sent.
            final String address = prefs.getString("deviceAddress", null);
            final String remoteName = context.getString(R.string.app_name);
            if (address != null) {
                // Android forbids network access on the main thread, so the key goes out from a
                // new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendKey(address, "KEY_POWEROFF", remoteName);
                    }
                }).start();
            }
        } else if (timerVal.equals("0")) {
            // Set only once the binding has connected; without it, only the preference is cleared.
            if (sleepService != null) {
                sleepService.stopTimer();
            }
            prefs.edit().putString("timerOnOffStatusPref", "0").commit();
        } else {
            prefs.edit().putString("timerOnOffStatusPref", "1").commit();
            Intent intent = new Intent(context, SleepService.class).putExtra("timerVal", timerVal);
            // Starting the service keeps it alive beyond this binding, and binding as well hands
            // sleepConnection the binder used for stopTimer and broadcastCountdown.
            context.startService(intent);
            context.bindService(intent, sleepConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Samsung TV remote-control protocol on TCP port 55000: an authentication packet with the
    // remote's address, id and name, then the key packet.
    static void sendKey(String address, String key, String remoteName) {
        try (Socket socket = new Socket(address, 55000)) {
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(new byte[] {0x64, 0});
            // The local end of this socket, so the address sent is the one the connection to the
            // TV uses.
            writeField(auth, base64(socket.getLocalAddress().getHostAddress()));
            writeField(auth, base64(remoteName));
            writeField(auth, base64(remoteName));
            ByteArrayOutputStream keyPayload = new ByteArrayOutputStream();
            keyPayload.write(new byte[3]);
            writeField(keyPayload, base64(key));
            socket.getOutputStream().write(packet(auth.toByteArray()));
            socket.getOutputStream().write(packet(keyPayload.toByteArray()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout: one 0 byte, then a field holding a fixed app string, then a field holding the
     * payload.
     */
    static byte[] packet(byte[] payload) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0);
        writeField(packet, "iphone.iapp.samsung".getBytes());
        writeField(packet, payload);
        return packet.toByteArray();
    }

    // A field is its length, two bytes little-endian, then its bytes.
    static void writeField(ByteArrayOutputStream out, byte[] data) throws IOException {
        // Worked case: 300 bytes (0x12C) gives 0x2C, then 0x01. write keeps only an int's low
        // byte, so lengths survive whole only up to 65535.
        out.write(data.length & 0xff);
        out.write(data.length >> 8);
        out.write(data);
    }

    static byte[] base64(String text) {
        // NO_WRAP keeps the encoding free of line breaks, so the field length is exactly the
        // encoded length. The text becomes bytes in the platform default charset.
        return Base64.encode(text.getBytes(), Base64.NO_WRAP);
    }

    @Override
    protected void onDestroy() {
        // SleepService resumes from this value when Android restarts it with no intent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("timerOnOffStatusPref", "0").equals("1")) {
            prefs.edit().putString("timerValueSavedOnAppDestroy", "" + sleepRemainingMillis).commit();
        }
        unregisterReceiver(countdownReceiver);
        super.onDestroy();
    }
}
