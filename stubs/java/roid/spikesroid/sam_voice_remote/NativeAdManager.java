package roid.spikesroid.sam_voice_remote;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network, which can't be had here: it shows no ad and uses no network. Like a
 * loaded native ad, it logs the slot and starts the refresh countdown, whose end loads the slot again.
 */
class NativeAdManager {
    void loadNativeAd(int slot, Activity activity, Context context) {
        Log.d("KAKA", "Native ad slot " + slot + " loaded (ad stand-in)");
        MainActivity.instance.nativeRefreshTimer = new VoiceHelp.RefreshTimer(60000, 1000).start();
    }
}
