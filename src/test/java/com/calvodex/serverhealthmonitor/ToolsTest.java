/*
 * Robolectric tests of the drawer's tools, each starting MainActivity through AppTestSupport,
 * opening an item with open and checking titles, view text, toasts and started intents. Ping talks
 * to the real HOST, and feedback posts to a local HttpServer whose URL is written into shared
 * preferences first. Background results are awaited with waitFor rather than by draining the
 * looper once. holdTasks and release hold back queued tasks so that a lookup can finish only after
 * its screen is gone. Favourite state is read back through DatabaseHelper, and the privacy
 * switches through the ZAnalytics and ShakeForFeedback static getters.
 */
package com.calvodex.serverhealthmonitor;

import static com.calvodex.serverhealthmonitor.AppTestSupport.BAD_HOST;
import static com.calvodex.serverhealthmonitor.AppTestSupport.HOST;
import static com.calvodex.serverhealthmonitor.AppTestSupport.PASS;
import static com.calvodex.serverhealthmonitor.AppTestSupport.UNRESOLVABLE;
import static com.calvodex.serverhealthmonitor.AppTestSupport.holdTasks;
import static com.calvodex.serverhealthmonitor.AppTestSupport.open;
import static com.calvodex.serverhealthmonitor.AppTestSupport.release;
import static com.calvodex.serverhealthmonitor.AppTestSupport.serverRows;
import static com.calvodex.serverhealthmonitor.AppTestSupport.startMain;
import static com.calvodex.serverhealthmonitor.AppTestSupport.storeServer;
import static com.calvodex.serverhealthmonitor.AppTestSupport.tap;
import static com.calvodex.serverhealthmonitor.AppTestSupport.text;
import static com.calvodex.serverhealthmonitor.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.Home_Fragments.FeedbackFragment;
import com.calvodex.serverhealthmonitor.PingTool.PingUtil;
import com.calvodex.serverhealthmonitor.utils.AppDelegate;
import com.calvodex.serverhealthmonitor.utils.MEConstants;
import com.sun.net.httpserver.HttpServer;
import com.zoho.zanalytics.ShakeForFeedback;
import com.zoho.zanalytics.ZAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The drawer's tools: ping, favourites, privacy switches, About, feedback and rate us. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Idles after the click so posted work, toasts included, has run. Only the latest toast is
     * compared, so an earlier toast with the same text would also pass.
     */
    private static void clickAndExpectToast(Activity activity, int button, String toast) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getTextOfLatestToast returns null when no toast was shown, which fails the comparison.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pingListsRepliesAndShowsStatisticsOnStop() {
        MainActivity main = startMain();
        open(main, R.id.ping_menu);
        assertEquals("Ping", main.getSupportActionBar().getTitle().toString());
        AutoCompleteTextView host = main.findViewById(R.id.et_host);
        RecyclerView packets = main.findViewById(R.id.rv_ping_packets);
        host.setText(HOST);
        main.findViewById(R.id.b_submit_host).performClick();
        // The button's label changes on the click itself, before any reply arrives.
        assertEquals("STOP", text(main, R.id.b_submit_host));
        // Both counts are checked: the adapter must have two replies and the list must have laid
        // out two rows before getChildAt can be used.
        waitFor(() -> packets.getAdapter().getItemCount() >= 2 && packets.getChildCount() >= 2);
        assertEquals(HOST, text(main, R.id.tv_ip_address));
        assertEquals("Packet 1", text(packets.getChildAt(0), R.id.tv_packet_number));
        // Each row shows a decimal time followed by " ms", for example "12.4 ms".
        assertTrue(text(packets.getChildAt(0), R.id.tv_packet_time).matches("[0-9.]+ ms"));

        main.findViewById(R.id.b_submit_host).performClick();
        assertEquals("START", text(main, R.id.b_submit_host));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_ping_statistics).getVisibility());
        // Sent equal to received means no packet was lost, which matches the "0.00%" loss line
        // checked next.
        assertEquals(text(main, R.id.tv_packets_sent), text(main, R.id.tv_packets_received));
        assertEquals("0.00%", text(main, R.id.tv_packet_loss));
        double min = Double.parseDouble(text(main, R.id.tv_min_time).replace("ms", ""));
        double max = Double.parseDouble(text(main, R.id.tv_max_time).replace("ms", ""));
        double avg = Double.parseDouble(text(main, R.id.tv_avg_time).replace("ms", ""));
        // The half-hundredth margin allows the parsed texts to differ by rounding.
        assertTrue(min <= avg + 0.005 && avg <= max + 0.005);

        // The screen keeps its view when it is detached and attached again.
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment ping = fragments.findFragmentByTag("Ping");
        // commitNow detaches and reattaches synchronously, so the fragment's view is torn down and
        // rebuilt before the next assertion.
        fragments.beginTransaction().detach(ping).commitNow();
        fragments.beginTransaction().attach(ping).commitNow();
        assertEquals(HOST, text(main, R.id.tv_ip_address));
    }

    @Test
    public void leavingThePingScreenStopsItsRunAndItsLateLookup() throws Exception {
        MainActivity main = startMain();
        open(main, R.id.ping_menu);
        ((AutoCompleteTextView) main.findViewById(R.id.et_host)).setText(UNRESOLVABLE);
        // Tasks captured here stay unrun until release, so the host lookup started by the click
        // cannot finish while the ping screen is showing.
        List<Runnable> held = holdTasks();
        main.findViewById(R.id.b_submit_host).performClick();
        // The screen is left while the lookup is still held back.
        open(main, R.id.about);
        // The lookup fails only after the screen is gone.
        release(held);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any background thread time to post a late ping to the main looper.
        Thread.sleep(2500);
        // An idle looper after the wait means the late lookup queued no ping work.
        assertTrue("no ping is started after the screen is left", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void pingRefusesEmptyAndInvalidHostsAndSuggestsSavedOnes() {
        MainActivity main = startMain();
        open(main, R.id.ping_menu);
        AutoCompleteTextView host = main.findViewById(R.id.et_host);
        clickAndExpectToast(main, R.id.b_submit_host, "Please enter a host name or IP address");
        // An empty field and a malformed host give different toasts, and neither starts a run.
        host.setText(BAD_HOST);
        clickAndExpectToast(main, R.id.b_submit_host, "Invalid host name or IP address");
        assertEquals("START", text(main, R.id.b_submit_host));
        // No packet rows were added by the refused attempts.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rv_ping_packets)).getAdapter().getItemCount());

        host.setText(HOST);
        // The save icon stores the field's current text as a suggestion.
        clickAndExpectToast(main, R.id.iv_save_host, "Host saved");
        // The field must have focus for the suggestions to filter. The expected counts show that
        // "12" matches the saved host and "9" matches nothing, so the first "9" makes the next
        // text a fresh change.
        host.requestFocus();
        host.setText("9");
        host.setText("12");
        waitFor(() -> host.getAdapter().getCount() == 1);
        // The adapter's items are cursors, turned back into the host text by the ping tool's
        // converter.
        assertEquals(HOST, PingUtil.mCursorToStringConverter.convertToString((Cursor) host.getAdapter().getItem(0)).toString());
        host.setText("9");
        waitFor(() -> host.getAdapter().getCount() == 0);
    }

    @Test
    public void starTogglesFavouriteAndFavouritesListsOnlyThose() throws Exception {
        storeServer(HOST, PASS, "0");
        DatabaseHelper db = new DatabaseHelper(AppDelegate.delegate);
        MainActivity main = startMain();
        tap(serverRows(main, 1).getChildAt(0).findViewById(R.id.fav_holder));
        assertEquals("1", db.getFavourite(HOST));

        open(main, R.id.fav_servers);
        assertEquals("Favourites", main.getSupportActionBar().getTitle().toString());
        RecyclerView favourites = serverRows(main, 1);
        assertEquals(HOST, text(favourites.getChildAt(0), R.id.servertxt));

        // The star on a Favourites row switches the favourite off and connects to nothing.
        tap(favourites.getChildAt(0).findViewById(R.id.fav_holder));
        assertEquals("0", db.getFavourite(HOST));
        // Three seconds are allowed to pass so that any connection the star tap might start has
        // time to launch an activity.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(main).peekNextStartedActivity());
        open(main, R.id.fav_servers);
        // With no favourites left, opening the screen shows this toast and the server count drops
        // to zero.
        assertEquals("No Favourite Servers", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(main, R.id.server_count));
    }

    @Test
    public void privacySwitchesShowAndChangeTheAnalyticsState() {
        // Built directly rather than through startMain; the loop checks the off state a first
        // start leaves.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, R.id.privacy_security);
        RecyclerView settings = main.findViewById(R.id.settingsRecyclerView);
        waitFor(() -> settings.getChildCount() == 3);
        String[] titles = main.getResources().getStringArray(R.array.privacy_security_titles);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(settings.getChildAt(i), R.id.setting_title));
            Switch toggle = settings.getChildAt(i).findViewById(R.id.setting_switch);
            assertFalse("the first start switches all off", toggle.isChecked());
            // Each click turns its switch on, so after the loop all three settings are on.
            toggle.performClick();
        }
        // The three switches map in order to analytics, crash reporting and shake for feedback.
        assertTrue(ZAnalytics.isEnabled());
        assertTrue(ZAnalytics.getCrashReportingStatusForCurrentUser());
        assertTrue(ShakeForFeedback.isShakeForFeedbackOn());
        ((Switch) settings.getChildAt(1).findViewById(R.id.setting_switch)).performClick();
        assertFalse(ZAnalytics.getCrashReportingStatusForCurrentUser());
        assertTrue(ZAnalytics.isEnabled());
    }

    @Test
    public void aboutShowsVersionPolicyLinkAndLicence() throws Exception {
        MainActivity main = startMain();
        open(main, R.id.about);
        assertEquals("App Version 2.4.1", text(main, R.id.app_version));
        main.findViewById(R.id.privacypolicy).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.vendor.example/privacy.html", policy.getDataString());

        main.findViewById(R.id.license).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        // The licence dialog's WebView is found by walking its decor view, since no id is used.
        WebView page = findWebView(licence.getWindow().getDecorView());
        assertEquals("file:///android_asset/License.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream html = main.getAssets().open("License.html")) {
            // The check reads the asset itself, so it proves the file holds the licence text, not
            // that the WebView rendered it.
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("JCIFS"));
        }
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null when the
     * tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void feedbackChecksNameEmailCommentsThenPostsTheForm() throws Exception {
        List<String> bodies = new ArrayList<>();
        CountDownLatch left = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build the feedback URL; a
        // backlog of 0 takes the system default.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            // The handler runs on the server's thread, so additions to the shared list are
            // synchronized.
            synchronized (bodies) {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            try {
                // The second post is answered only once the screen has been left.
                if (bodies.size() > 1) {
                    left.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            // The app reads the feedback address from preferences, so this sends its posts to the
            // local receiver.
            AppDelegate.delegate.writeSharedPreferences(MEConstants.FEEDBACK_URL,
                    "http://127.0.0.1:" + receiver.getAddress().getPort() + "/form");
            MainActivity main = startMain();
            open(main, R.id.feedback);
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("Feedback") instanceof FeedbackFragment);
            TextView name = main.findViewById(R.id.name_feedback);
            TextView email = main.findViewById(R.id.email_feedback);
            TextView comments = main.findViewById(R.id.feedback_text);
            comments.setText("Works well");
            email.setText("sam@example.com");
            // Checks run in a fixed order, name, then e-mail, then comments, so each step fixes
            // only the field that failed before.
            clickAndExpectToast(main, R.id.send_button, "Enter Your Name");
            name.setText("Sam & Co");
            email.setText("not-an-address");
            clickAndExpectToast(main, R.id.send_button, "Enter a valid e-mail address");
            email.setText("sam@example.com");
            comments.setText("  ");
            clickAndExpectToast(main, R.id.send_button, "Feedback cannot be empty");
            // None of the refused attempts reached the receiver.
            assertTrue(bodies.isEmpty());

            comments.setText("Works well");
            email.setText("Sam.K-1@Mail-2.Example.co.uk");
            View send = main.findViewById(R.id.send_button);
            send.performClick();
            waitFor(() -> "Feedback sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
            // The body is form-encoded: "Sam & Co" becomes "Sam+%26+Co" and "@" becomes "%40",
            // with fields in this fixed order.
            assertEquals(List.of("Name=Sam+%26+Co&Email=Sam.K-1%40Mail-2.Example.co.uk&Subject_field=Android+Server+Monitor+Feedback"
                    + "&Comments=Works+well&scope=creatorapi"), bodies);

            // A post still running when the screen is left ends without touching it.
            send.performClick();
            open(main, R.id.about);
            left.countDown();
            // The old send button becoming clickable again marks that the late post has ended.
            waitFor(send::isClickable);
        } finally {
            // A delay of 0 stops the receiver at once, even when an assertion has failed.
            receiver.stop(0);
        }
    }

    @Test
    public void rateUsOpensTheStorePage() {
        MainActivity main = startMain();
        open(main, R.id.rate_us);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calvodex.serverhealthmonitor", store.getDataString());
        // Rate us only launches the store page and adds no fragment under its tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Rate Us"));
    }
}
