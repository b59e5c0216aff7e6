/*
 * Scans for a device while an indeterminate progress dialog is shown, then reports the outcome.
 * onPreExecute opens the dialog on the shared MainActivity. doInBackground then, depending on the
 * listener's mode, either probes host numbers 0 to 254 under the local three-octet prefix on port
 * 55000 or calls searchDevice. Hits are recorded in foundDevices and foundCount. onPostExecute
 * closes the dialog and shows either the device list or an alert, based on connectionMode and
 * foundCount. It relies on ScanClickListener having reset foundCount and set connectionMode first.
 */
package roid.spikesroid.sam_voice_remote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

class ScanTask extends AsyncTask<Void, Void, Void> {
    final ScanClickListener listener;

    ScanTask(ScanClickListener scanClickListener) {
        this.listener = scanClickListener;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is stored on the activity so onPostExecute can dismiss it; because it is
        // cancelable, the user can close it while the scan keeps running.
        this.listener.activity.progressDialog = new ProgressDialog(this.listener.activity, AlertDialog.THEME_HOLO_LIGHT);
        this.listener.activity.progressDialog.setTitle(this.listener.activity.scanTitle);
        this.listener.activity.progressDialog.setMessage(this.listener.activity.scanMessage);
        this.listener.activity.progressDialog.setCancelable(true);
        this.listener.activity.progressDialog.setIndeterminate(true);
        this.listener.activity.progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Thread.sleep(1);
            // connectMode is the choice passed to the listener, while connectionMode comes from
            // the connection check; a scan runs only when connectionMode is 2, and connectMode
            // then picks the kind of scan.
            int connectMode = this.listener.mode;
            String localIP;
            int socketTimeout = 110;
            // A fixed address forces both modes to 2 and raises the socketTimeout value passed to
            // checkHost from 110 to 300.
            if (this.listener.activity.useFixedAddress()) {
                localIP = "192.168.1.100";
                this.listener.activity.connectionMode = 2;
                connectMode = 2;
                socketTimeout = 300;
            } else {
                localIP = this.listener.activity.getLocalIpAddress();
            }
            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this.listener.activity).edit();
            if (this.listener.activity.connectionMode == 2) {
                // The fallback already ends in a dot, so the prefix computed below is the whole
                // string "127.0.0.".
                if (localIP == null) {
                    localIP = "127.0.0.";
                }
                // keep the first three octets of the local address as the scan prefix
                int firstDot = localIP.indexOf(".");
                int secondDot = firstDot + localIP.substring(firstDot + 1, localIP.length()).indexOf(".");
                int thirdDot = secondDot + localIP.substring(secondDot + 2, localIP.length()).indexOf(".");
                String subnetPrefix = localIP.substring(0, thirdDot + 3);
                if (connectMode == 2) {
                    // The attempt flag is committed before the scan, so it is stored even when
                    // nothing is found.
                    prefEditor.putString("autoDisTried2", "1");
                    prefEditor.commit();
                    int i = 0;
                    // Calls checkHost once for each host number 0 through 254, in order; only a
                    // result of 1 counts as a device.
                    while (i <= 254) {
                        if (this.listener.activity.checkHost(subnetPrefix + i, 55000, socketTimeout) == 1) {
                            // Each hit is added to foundDevices, counted, signalled by a 700 ms
                            // vibration and shown through showStatus with the running count.
                            this.listener.activity.foundDevices.add(this.listener.activity.deviceFoundLabel + subnetPrefix + i + ")");
                            this.listener.activity.foundCount++;
                            this.listener.activity.vibrator.vibrate(700);
                            this.listener.activity.showStatus(this.listener.activity.foundCount + " " + this.listener.activity.deviceFoundLabel + subnetPrefix + i + ")", this.listener.activity);
                        }
                        i++;
                    }
                } else if (connectMode == 1) {
                    prefEditor.putString("autoDisTried1", "1");
                    prefEditor.commit();
                    // Selection and the static search counters are cleared before searchDevice,
                    // which reports a hit through MainActivity.deviceFound and supplies
                    // deviceAddress and deviceName.
                    this.listener.activity.selectedDevice = null;
                    this.listener.activity.selectedIndex = 0;
                    MainActivity.searchCount = 0;
                    MainActivity.deviceFound = 0;
                    this.listener.activity.searchDevice();
                    if (MainActivity.deviceFound != 0) {
                        this.listener.activity.foundDevices.add(this.listener.activity.deviceFoundLabel + this.listener.activity.deviceAddress + ")\n\t\t" + this.listener.activity.deviceName);
                        this.listener.activity.foundCount++;
                        this.listener.activity.vibrator.vibrate(700);
                        this.listener.activity.showStatus(this.listener.activity.foundCount + " " + this.listener.activity.deviceFoundLabel + this.listener.activity.deviceAddress + ")", this.listener.activity);
                        // Only a found device's name is written to the deviceName preference.
                        prefEditor.putString("deviceName", this.listener.activity.deviceName);
                        prefEditor.commit();
                    }
                }
            } else if (this.listener.activity.connectionMode == 1) {
                this.listener.activity.scanResult[0] = this.listener.activity.secondaryConnectionMessage;
            } else if (this.listener.activity.connectionMode == 0) {
                this.listener.activity.scanResult[0] = this.listener.activity.noConnectionStatus;
            }
            // While foundCount is still zero, this replaces any message set above, including the
            // mode 0 and mode 1 ones.
            if (this.listener.activity.foundCount == 0) {
                this.listener.activity.scanResult[0] = this.listener.activity.noDeviceMessage;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // All reporting depends on the dialog still being set; if progressDialog is null, no alert
        // or list is shown.
        if (this.listener.activity.progressDialog != null) {
            try {
                // Errors from dismiss are swallowed; if it throws, progressDialog is not cleared.
                this.listener.activity.progressDialog.dismiss();
                this.listener.activity.progressDialog = null;
            } catch (Exception exception) {
            }
            // No alert is opened for an activity that is finishing.
            if (!this.listener.activity.isFinishing()) {
                if (this.listener.activity.connectionMode == 0) {
                    this.listener.activity.showAlert(MainActivity.appContext, this.listener.activity.alertTitle, this.listener.activity.noConnectionMessage, 0);
                } else if (this.listener.activity.connectionMode == 1) {
                    this.listener.activity.showAlert(MainActivity.appContext, this.listener.activity.alertTitle, this.listener.activity.secondaryConnectionMessage, 0);
                } else if (this.listener.activity.connectionMode == 2) {
                    // With at least one hit the found list is shown. Otherwise the alert suggests
                    // the alternative, plus the IR-mode strings when MainActivity.instance has
                    // irAvailable set to 1, and a short toast repeats the hint.
                    if (this.listener.activity.foundCount != 0) {
                        this.listener.activity.showFoundDevices(0, 1);
                    } else if (MainActivity.instance.irAvailable == 1) {
                        this.listener.activity.showAlert(MainActivity.appContext, this.listener.activity.alertTitle, this.listener.activity.noDeviceMessage + "\n\n\n\"" + this.listener.activity.alternativeHint + "\"\nOR\n\"" + this.listener.activity.getResources().getString(R.string.tryIRmode1) + "\n" + this.listener.activity.getResources().getString(R.string.tryIRmode2) + "\"\n", 1);
                        Toast.makeText(MainActivity.appContext, this.listener.activity.getResources().getString(R.string.tryIRmode1) + "\n" + this.listener.activity.getResources().getString(R.string.tryIRmode2), Toast.LENGTH_SHORT).show();
                    } else {
                        this.listener.activity.showAlert(MainActivity.appContext, this.listener.activity.alertTitle, this.listener.activity.noDeviceMessage + "\n\nOR\n\"" + this.listener.activity.alternativeHint + "\"\n\n", 1);
                        Toast.makeText(MainActivity.appContext, this.listener.activity.getResources().getString(R.string.tryOthermode), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
