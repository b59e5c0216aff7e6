/*
 * Drives the app from the command line. For each step it finds the top window (the newest showing
 * dialog, or else the activity) and acts on it. It then hands started services their intents,
 * waits out any progress dialog, follows a newly started activity and prints the window. Tapping
 * and printing both walk the view tree depth first and skip anything not visible.
 */
package roid.spikesroid.sam_voice_remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app as Android would start it: MainActivity, the launcher activity, under Robolectric,
 * on a phone that is on Wi-Fi. `mvn -B test -Dtest=Launcher` prints the main screen; -Dsteps acts as
 * the user, steps split by ';': a text taps what shows it (a button, a row of a list), id=text types
 * into the field with that id, id@F drags the view with that id to F of its height from the top, +N
 * lets N seconds pass. The screen is printed after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Toasts already printed, so each toast is printed once.
     */
    int toasts = 0;

    @Test
    public void start() throws Exception {
        TestHost.setNetwork(true, false);
        // Mode 1 searches here: runs stay on loopback, never on the SSDP multicast group.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ssdpAddress", System.getProperty("ssdpAddress", "127.0.0.1")).commit();
        SleepService service = TestHost.sleepService();
        Activity screen = TestHost.launch().get();
        ShadowLog.stream = System.out;
        print(screen);
        // An empty or missing steps property splits into one empty step, which is skipped, so only
        // the first screen prints.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            View top = topWindow(screen);
            // Checked in this order, so a step holding both '=' and '@' types text rather than
            // dragging.
            if (step.startsWith("+")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step.substring(1))));
            } else if (step.contains("=")) {
                // Limit 2 keeps further '=' signs in the typed text: "a=b=c" types "b=c" into
                // field a.
                String[] field = step.split("=", 2);
                ((EditText) top.findViewById(id(screen, field[0]))).setText(field[1]);
            } else if (step.contains("@")) {
                String[] drag = step.split("@", 2);
                View view = top.findViewById(id(screen, drag[0]));
                float y = view.getHeight() * Float.parseFloat(drag[1]);
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                    // Down, move and up at one point, centred across the view.
                    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, y, 0));
                }
            } else if (!tap(top, step)) {
                throw new AssertionError("nothing on the screen shows " + step);
            }
            // After every step, started services get their intents. Then comes a 300 ms pause and
            // a wait until the top dialog is no progress dialog, so a scan's outcome appears in
            // the printout.
            TestHost.deliverStartedServices(service);
            Thread.sleep(300);
            TestHost.waitUntil(() -> !(topDialog() instanceof ProgressDialog));
            // Peeking leaves the intent in place; startNextActivity switches the screen to the new
            // activity.
            if (shadowOf(screen).peekNextStartedActivity() != null) {
                screen = TestHost.startNextActivity(screen);
            }
            print(screen);
        }
    }

    /**
     * Turns an id name such as sleepMinutes into its resource id.
     */
    static int id(Activity screen, String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /**
     * Returns the newest dialog still showing, or null; dismissed dialogs stay in the shown list,
     * hence the isShowing check.
     */
    static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    static View topWindow(Activity screen) {
        Dialog dialog = topDialog();
        return (dialog != null ? dialog.getWindow() : screen.getWindow()).getDecorView();
    }

    /**
     * Taps the first visible view, in tree order, whose text starts with text, so "Scan" reaches a
     * button reading "Scan for TV". In a list it clicks the first row whose string starts with
     * text, and the rows are not searched as views.
     */
    static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).startsWith(text)) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
        } else if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            view.performClick();
            return true;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + (topDialog() != null ? ", dialog" : ""));
        print(topWindow(screen), screen);
        // A toast is printed only when the count has risen past the last printed one.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * EditText is tested before TextView because it is one. Fields print as id=text with their
     * hint, buttons print in brackets, and other non-empty text prints as is.
     */
    static void print(View view, Activity screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  ( ) " + list.getItemAtPosition(i));
            }
        } else if (view instanceof EditText) {
            System.out.println("  " + screen.getResources().getResourceEntryName(view.getId()) + "=" + ((EditText) view).getText()
                    + "   (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println("  " + (view instanceof Button ? "[" + text + "]" : text));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
