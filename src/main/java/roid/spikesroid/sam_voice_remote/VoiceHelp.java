/*
 * Shows the voice help screen with a native ad. onCreate applies the saved or system language
 * before inflating the layout. If a connection exists, it starts the ad; otherwise it turns Wi-Fi
 * on in the background, polls until a connection appears or the activity finishes, and then starts
 * the ad. Static fields hold the current activity, context and ad manager. The static RefreshTimer
 * uses them to reload the ad in slot adSlot and to stop MainActivity's refresh timer once this
 * activity is finishing.
 */
package roid.spikesroid.sam_voice_remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class VoiceHelp extends Activity {
    Context activityContext;
    static NativeAdManager adLoader;
    static int adSlot=6;
    static Activity currentActivity;
    static Context appContext;
    /**
     * Pause between network checks while waiting for Wi-Fi to connect.
     */
    int wifiRetryDelayMs = 6000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the chosen locale.
        applyLanguage();
        setContentView(R.layout.activity_voice_help);
        activityContext = this;
        currentActivity = this;
        int networkStatus = getNetworkStatus();
        // A status of 0 means neither the primary nor the secondary check found a connection.
        if (networkStatus != 0 && !this.isFinishing()) {
            startNativeAds();
        }
        else if (!this.isFinishing()) {
            enableWifiAndRetry();
        }
    }

    public int getNetworkStatus(){
        ConnectionChecker cc = new ConnectionChecker(this);
        int mode = cc.getPrimaryConnection();
        // As in ScanClickListener, the secondary check is used only when the primary one returns
        // 0.
        if(mode==0)
            mode=cc.getSecondaryConnection();
        return mode;
    }

    public void applyLanguage(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The install flag defaults to "2" when unset; a non-numeric stored value makes valueOf
        // throw.
        int firstTimeInstallFlag = Integer.valueOf(pref.getString("firstTimeInstallDetection","2"));
        int selectedLangIndex;
        String lang = null;

        if(firstTimeInstallFlag==0) {
            // With the flag at 0, preference defaults are reapplied from preference_settings and
            // the manual language choice is not consulted.
            PreferenceManager.setDefaultValues(this, R.xml.preference_settings, true);
            // The system locale's language code, such as "en" for en_US.
            lang = Locale.getDefault().getLanguage();
        }
        else{
            // "100", which is also the default, means follow the system language; 0 to 28 select
            // the codes below, so index 10 gives "fr".
            selectedLangIndex = Integer.parseInt(pref.getString("manualLangSelection","100"));
            if(selectedLangIndex!=100) {
                if(selectedLangIndex==0) lang="ar";
                else if(selectedLangIndex==1) lang="ca";
                else if(selectedLangIndex==2) lang="zh";
                else if(selectedLangIndex==3) lang="cs";
                else if(selectedLangIndex==4) lang="da";
                else if(selectedLangIndex==5) lang="de";
                else if(selectedLangIndex==6) lang="en";
                else if(selectedLangIndex==7) lang="el";
                else if(selectedLangIndex==8) lang="es";
                else if(selectedLangIndex==9) lang="fi";
                else if(selectedLangIndex==10) lang="fr";
                else if(selectedLangIndex==11) lang="iw";
                else if(selectedLangIndex==12) lang="hu";
                else if(selectedLangIndex==13) lang="it";
                else if(selectedLangIndex==14) lang="ja";
                else if(selectedLangIndex==15) lang="ko";
                else if(selectedLangIndex==16) lang="nl";
                else if(selectedLangIndex==17) lang="no";
                else if(selectedLangIndex==18) lang="pl";
                else if(selectedLangIndex==19) lang="pt";
                else if(selectedLangIndex==20) lang="ru";
                else if(selectedLangIndex==21) lang="se";
                else if(selectedLangIndex==22) lang="sl";
                else if(selectedLangIndex==23) lang="sr";
                else if(selectedLangIndex==24) lang="ta";
                else if(selectedLangIndex==25) lang="te";
                else if(selectedLangIndex==26) lang="th";
                else if(selectedLangIndex==27) lang="tr";
                else if(selectedLangIndex==28) lang="uk";
            }
            else
                lang = Locale.getDefault().getLanguage();
        }
        // Any other index leaves lang null, and the Locale constructor then throws
        // NullPointerException.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the base context's resources makes later string and layout lookups in this
        // activity use the new locale; Locale.setDefault above changes the default for the whole
        // process.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @SuppressLint("NewApi")
    public void enableWifiAndRetry(){
        class EnableWifi extends AsyncTask<Void, Void, Void> {
            boolean retry = false;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    WifiManager wm = (WifiManager) activityContext.getSystemService(Context.WIFI_SERVICE);
                    // The task turns Wi-Fi on and waits only when it is off; if Wi-Fi is already
                    // on, the task returns at once and onPostExecute still starts the ads.
                    if(!wm.isWifiEnabled()) {
                        wm.setWifiEnabled(true);
                        // Sleeps 6000 ms before each check, so even an immediate connection waits
                        // one full delay; the loop also ends once the activity is finishing.
                        do {
                            Thread.sleep(wifiRetryDelayMs);
                        } while (getNetworkStatus() == 0 && !currentActivity.isFinishing());
                        retry = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void params) {
                // Ads start whenever currentActivity is not finishing, whether or not a connection
                // was found.
                if (!currentActivity.isFinishing()) {
                    startNativeAds();
                }
            }
        }
        AsyncTask task = new EnableWifi();
        // The thread pool keeps the long wait from holding up other AsyncTasks on the serial
        // executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            task.execute((Void[])null);
        }
    }


    public void startNativeAds(){
        Log.d("KAKA", "------------> Native Ad(VoiceHelp) Started in startNativeAds()");
        // RefreshTimer reads these statics later, so they are set before the ad load begins.
        appContext = activityContext;
        currentActivity = this;
        adLoader = new NativeAdManager();
        adLoader.loadNativeAd(adSlot, this, appContext);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static class RefreshTimer extends CountDownTimer {
        public RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            // When the timer ends, the ad in the same slot is reloaded with the stored activity
            // and context, unless the activity is finishing.
            if(!currentActivity.isFinishing()) {
                Log.d("KAKA", "Dhing: >>>>>>> VoiceHelp onFinish: Native Refresh Timer cancelled>>>>>>>>>>>>>");
                adLoader.loadNativeAd(adSlot, currentActivity, appContext);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Logs the seconds left rounded up, so 4,200 ms shows 5.
            Log.d("KAKA", "Dhing: VoiceHelp Native Refresh Timer: " + ((millisUntilFinished/1000)+1));
            // Once this activity is finishing, the refresh timer held by MainActivity.instance is
            // cancelled and cleared, so MainActivity.instance must be set at that point.
            if(currentActivity.isFinishing()) {
                Log.d("KAKA", ">>>>>>> VoiceHelp Stopped: Native Refresh Timer cancelled>>>>>>>>>>>>>>>>>");
                if(MainActivity.instance.nativeRefreshTimer!=null) {
                    MainActivity.instance.nativeRefreshTimer.cancel();
                    MainActivity.instance.nativeRefreshTimer = null;
                }
            }
        }
    }

    @Override
    public void onDestroy(){
        Log.d("KAKA", "------------> onDestroy() --> VoiceCmd");
        super.onDestroy();
    }

    @Override
    public void onPause(){
        Log.d("KAKA", "-----------> Main: onPause() -------------->");
        super.onPause();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
}
