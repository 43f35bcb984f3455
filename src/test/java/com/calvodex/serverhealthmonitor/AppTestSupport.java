/*
 * Collects the steps the UI tests share. These are launching MainActivity past the consent prompt,
 * pumping Robolectric's main looper while real background work finishes, and holding and releasing
 * AsyncTasks to force a chosen order. They also seed the database with servers whose passwords are
 * encrypted, and send touches through the window. Every wait goes through waitFor, which advances
 * virtual looper time and real time together, so results from network threads can reach the UI.
 * HOST, USER and PASS form the login that the Samba service on the local machine accepts.
 */
package com.calvodex.serverhealthmonitor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.utils.AppDelegate;
import com.calvodex.serverhealthmonitor.utils.MEConstants;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests: the Samba stand-in's login, waiting, touches, stored servers. */
final class AppTestSupport {
    static final String HOST = "127.0.0.1";
    static final String USER = "administrator";
    static final String PASS = "Adm1nPass";
    /** A label over 63 characters: the resolver refuses it without sending anything. */
    static final String BAD_HOST = "x".repeat(64) + ".invalid";
    /** Labels the ping screen accepts, but a name over 255 characters: the resolver refuses it locally. */
    static final String UNRESOLVABLE = String.join(".", Collections.nCopies(5, "a".repeat(60)));
    /**
     * Read from the samba.dir system property, with a fixed default folder when it is unset. The
     * delete and removal tests look under its cdrive folder.
     */
    static final String SAMBA_DIR = System.getProperty("samba.dir", "/tmp/serverhealthmonitor-samba");

    private AppTestSupport() {
    }

    /** Runs the main looper, and with it the AsyncTasks' results, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 30 seconds of wall-clock time. Passing it fails the test with an
        // AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Each round advances the main looper by 20 ms of virtual time, which runs posted
            // AsyncTask results. It then sleeps 20 ms of real time, so background threads talking
            // to the server can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as a returning user, whose privacy dialog was shown already. */
    static MainActivity startMain() {
        return launchMain().get();
    }

    static ActivityController<MainActivity> launchMain() {
        // Written before setup(), so the activity already sees the value while it is being
        // created.
        AppDelegate.delegate.writeSharedPreferences(MEConstants.USERCONSENT, "false");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() drives create, start and resume. The 100 ms idle then lets the work they posted
        // run before the test inspects views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /** From here on the app's AsyncTasks wait in the returned list, so a test decides when they run. */
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // Robolectric's paused AsyncTask shadow hands each execute to this executor, so tasks are
        // queued rather than run until release.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held tasks in the order they were started; later tasks run at once again. */
    static void release(List<Runnable> held) {
        // The executor is reset before the held tasks run. Tasks they start then run at once,
        // instead of being appended to the list while forEach is walking it.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
    }

    static void storeServer(String host, String password, String favourite) throws Exception {
        // Each seeded row has an empty domain, the shared user, the encrypted password, status
        // "down" and permission "disabled". A server therefore shows as up only once a sweep
        // reaches it.
        new DatabaseHelper(AppDelegate.delegate).addServer(new ServerModel(host, "", USER,
                Encryptor.INSTANCE.encrypte(password), favourite, "down", "disabled"));
    }

    /** The server list (Windows Servers or Favourites) once it shows the given number of rows. */
    static RecyclerView serverRows(MainActivity main, int rows) {
        RecyclerView recycler = main.findViewById(R.id.recycle);
        // Waits for exactly the given number of children, so a list that is still empty, or still
        // holds removed rows, is not returned.
        waitFor(() -> recycler.getChildCount() == rows);
        return recycler;
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
        // not in the hierarchy.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Picks a drawer item, as a tap on it does. */
    static void open(MainActivity main, int item) {
        main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(item, 0);
        // Idling runs the fragment transaction and any loads that the new screen posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the middle of the view, sent through the activity's window like a real one. */
    static void tap(View view) {
        touch(view, false);
    }

    static void longPress(View view) {
        touch(view, true);
    }

    private static void touch(View view, boolean hold) {
        // Lets the double-tap timeout pass first, so a tap soon after another near it is not a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Coordinates are the screen position of the view's centre: a 100×40 view at (10, 200) is
        // touched at (60, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // Dispatching from the root view lets parents such as the RecyclerView and their gesture
        // detectors see the event, as they would for a real touch.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Holding for a full virtual second lets the long-press timeout fire while the finger
            // is down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        long up = SystemClock.uptimeMillis();
        // A long press ends with ACTION_CANCEL, so no click follows it. A tap ends with ACTION_UP
        // at the same point.
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, hold ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click or long-press handlers that the view posted to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
