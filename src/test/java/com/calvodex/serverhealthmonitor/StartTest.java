/*
 * Robolectric tests of how MainActivity starts: the first screen and its counts, the one-time
 * privacy dialog and its two buttons, the toolbar and header staying whole while the drawer
 * switches screens, and the exit confirmation on back. firstStart builds a bare activity and
 * drains the looper so that fragments can be looked up by tag. The other tests start through
 * AppTestSupport.startMain. Within one test, state written by the first start carries over, which
 * is why a second firstStart finds no dialog.
 */
package com.calvodex.serverhealthmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.Home_Fragments.PrivacyAndSecurityFragment;
import com.calvodex.serverhealthmonitor.Home_Fragments.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The start job: the launcher opens the server list, the first start offers the privacy dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs create, start and resume, then idles the main looper so posted work has run before the
     * caller queries fragments or views.
     */
    private MainActivity firstStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsWindowsServersWithCountsAndThePrivacyDialog() {
        MainActivity activity = firstStart();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertEquals("Windows Servers", activity.getSupportActionBar().getTitle().toString());
        assertTrue(fm.findFragmentByTag("Windows Servers") instanceof ServerList);
        // All three counts read zero because this test stores no servers.
        assertEquals("0", ((TextView) activity.findViewById(R.id.server_count)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.up_count)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.down_count)).getText().toString());
        // The cast assumes the "dialog" tag holds a DialogFragment; if nothing is under that tag,
        // this line fails with a NullPointerException, not an assertion error.
        assertTrue(((DialogFragment) fm.findFragmentByTag("dialog")).getDialog().isShowing());
        // Shown once: a second start offers it no more.
        assertNull(firstStart().getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** The view is laid out at the given height and shown whole, not cut by the bar; returns its bottom. */
    private static int assertWhole(View view, int height) {
        // getGlobalVisibleRect returns false when no part of the view is on screen. Otherwise the
        // rect's height equals the laid-out height only when nothing is clipped: a 56 px bar with
        // its top 16 px covered gives a shown height of 40 and fails.
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        assertEquals(height, view.getHeight());
        assertEquals(height, shown.height());
        return shown.bottom;
    }

    @Test
    public void toolbarStaysInViewAndTheHeaderComesBackWhole() {
        MainActivity activity = AppTestSupport.startMain();
        View toolbar = activity.findViewById(R.id.toolbar);
        // The counts header is taken to be the grandparent of the server_count text, so this
        // depends on that nesting in the layout.
        View counts = (View) activity.findViewById(R.id.server_count).getParent().getParent();
        View list = activity.findViewById(R.id.container);
        int barHeight = toolbar.getHeight();
        int countHeight = counts.getHeight();
        // Zero heights would let the later equality checks pass for views that are not shown at
        // all.
        assertTrue(barHeight > 0 && countHeight > 0);
        // The second round catches layout state that only goes wrong after a full pass through the
        // screens.
        for (int round = 0; round < 2; round++) {
            // The last item, windows_servers, leaves the server list on screen, so the header
            // check after this loop runs against it.
            for (int item : new int[] {R.id.ping_menu, R.id.about, R.id.windows_servers}) {
                AppTestSupport.open(activity, item);
                // Advancing the clock half a second lets timed tasks such as the bar's animation
                // run to the end before the bar is measured.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // The pre-draw step of the frame a device draws after the bar's animation, where
                // the list follows the bar; Robolectric draws no frames of its own.
                activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
                assertWhole(toolbar, barHeight);
            }
            int[] listAt = new int[2];
            list.getLocationOnScreen(listAt);
            // The header's bottom edge must not pass the list's top edge, meaning the header is
            // whole and does not overlap the list.
            assertTrue(assertWhole(counts, countHeight) <= listAt[1]);
        }
    }

    @Test
    public void privacyReviewOpensPrivacyAndSecurity() {
        MainActivity activity = firstStart();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The review button lives in the dialog fragment's own view, so requireView throws if that
        // view was never created.
        dialog.requireView().findViewById(R.id.review_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Privacy and Security") instanceof PrivacyAndSecurityFragment);
        assertEquals("Privacy and Security", activity.getSupportActionBar().getTitle().toString());
        // Following the review link also removes the dialog fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void privacyCloseIconDismissesTheDialog() {
        MainActivity activity = firstStart();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.requireView().findViewById(R.id.privacy_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Windows Servers"));
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = AppTestSupport.startMain();
        // Back does not finish at once; it shows a confirmation whose message must match this text
        // exactly.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to Exit ?", shadowOf(exit).getMessage().toString());
        // The negative button dismisses the prompt and keeps the activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The prompt is fetched again because the second back press shows a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
