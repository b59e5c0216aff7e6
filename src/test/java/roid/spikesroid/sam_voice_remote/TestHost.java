/*
 * Makes Robolectric act as the Android host for the app's tests. It polls with wall-clock sleeps
 * while draining the main looper, so results that other threads post to the main thread land
 * before a test asserts. It also wires the one SleepService instance into both bindService and
 * startService, and replaces the connectivity manager's Wi-Fi and mobile network states.
 */
package roid.spikesroid.sam_voice_remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the tests and the launcher: starts activities and SleepService
 * as the system would, sets the phone's network, and lets the app's background work finish.
 */
final class TestHost {
    /**
     * Fails with AssertionError after 30 s of wall time. Each poll idles the main looper first, so
     * a condition set by a task that another thread posted there can become true.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ActivityController<MainActivity> launch() throws InterruptedException {
        // setup() runs the activity through create, start and resume, but connectionChecker may
        // still be null when it returns, so the method waits for it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> controller.get().connectionChecker != null);
        return controller;
    }

    static Activity startNextActivity(Activity from) throws ClassNotFoundException {
        // The activity must already have called startActivity; otherwise intent is null. The new
        // activity is built with that intent, so its getIntent() sees the same extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Creates SleepService and hands its binder to bindService, as Android does. */
    static SleepService sleepService() {
        // create() runs only onCreate; the instance is then registered so that any bindService for
        // SleepService connects to this object rather than to a new one.
        ServiceController<SleepService> controller = Robolectric.buildService(SleepService.class).create();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SleepService.class), controller.get().onBind(null));
        return controller.get();
    }

    /** Delivers the app's startService calls to the service; Robolectric lists each bindService too. */
    static void deliverStartedServices(SleepService service) {
        // Duplicates are keyed by the intent's URI form within one call only, so an identical
        // startService in a later call is delivered again. Every delivery uses startId 1.
        Set<String> delivered = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (delivered.add(intent.toUri(0))) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    static void setNetwork(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The availability flag is true for both types, and each type's connected flag follows its
        // argument.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }
}
