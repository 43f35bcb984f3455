/*
 * Drives each service job end to end through the real screens, against the Samba service on HOST.
 * The jobs are adding, editing and deleting servers, the up/down sweep on the main screen, the
 * service list with its filter and refresh, and the detail screen's start, stop and startup-type
 * actions. Activities are built with Robolectric from the very intents the app starts, and waitFor
 * waits for their background results. Several tests use holdTasks to make an old and a new sweep
 * overlap, then check that only the newest sweep's counts remain. The stop test starts Spooler
 * again before it ends, because the other tests expect it running.
 */
package com.calvodex.serverhealthmonitor;

import static com.calvodex.serverhealthmonitor.AppTestSupport.BAD_HOST;
import static com.calvodex.serverhealthmonitor.AppTestSupport.HOST;
import static com.calvodex.serverhealthmonitor.AppTestSupport.PASS;
import static com.calvodex.serverhealthmonitor.AppTestSupport.SAMBA_DIR;
import static com.calvodex.serverhealthmonitor.AppTestSupport.USER;
import static com.calvodex.serverhealthmonitor.AppTestSupport.holdTasks;
import static com.calvodex.serverhealthmonitor.AppTestSupport.launchMain;
import static com.calvodex.serverhealthmonitor.AppTestSupport.longPress;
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvodex.serverhealthmonitor.Activities.AddHostActivity;
import com.calvodex.serverhealthmonitor.Activities.EditHostActivity;
import com.calvodex.serverhealthmonitor.Activities.Intermediate;
import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.slidingtab.ServiceDetailFrag;
import com.calvodex.serverhealthmonitor.slidingtab.ServiceListActivityFrag;
import com.calvodex.serverhealthmonitor.utils.AppDelegate;
import com.calvodex.serverhealthmonitor.utils.MEConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Windows service jobs, each from its screen, against the Samba stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Opens the app's database through the same context the activities use, so rows written here
     * are the rows they list.
     */
    private final DatabaseHelper db = new DatabaseHelper(AppDelegate.delegate);
    /**
     * Folder on the Samba share that holds the app's performance data; the delete and removal
     * tests wait for it to disappear.
     */
    private final File appFolder = new File(SAMBA_DIR, "cdrive/Users/Default/AppData/Roaming/CalvoDexServerMonitorAndroid");

    private static Intent nextStarted(Activity activity) {
        // Waits instead of peeking once, because the next activity starts only after a background
        // connect returns; getNextStartedActivity then consumes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sets the three login fields and presses the login button, so the button's checks and the
     * connect run from the click.
     */
    private static void fill(Activity activity, String host, String user, String pass) {
        ((TextView) activity.findViewById(R.id.Host)).setText(host);
        ((TextView) activity.findViewById(R.id.Username)).setText(user);
        ((TextView) activity.findViewById(R.id.Password)).setText(pass);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private static List<String> shownServices(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the adapter's current, filtered items rather than the views on screen, so it
            // also sees rows that would be scrolled away.
            names.add(((ServiceListActivityFrag.ServiceModel) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    /** Adds the server through AddHostActivity and opens the Intermediate it starts. */
    private Intermediate addServer() {
        AddHostActivity add = Robolectric.buildActivity(AddHostActivity.class).setup().get();
        fill(add, HOST, USER, PASS);
        // The Intermediate is built from the intent AddHostActivity started, so it gets exactly
        // the extras the app passes.
        Intermediate intermediate = Robolectric.buildActivity(Intermediate.class, nextStarted(add)).setup().get();
        ListView list = intermediate.findViewById(R.id.servicelist);
        // Four is the number of services the Samba service offers, so reaching it means the
        // enumeration has finished.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        return intermediate;
    }

    /** Long-presses the first server row and taps the given entry of the sheet that opens. */
    private static void pickFromLongPressSheet(MainActivity main, int entry) {
        pickFromLongPressSheet(main, 1, 0, entry);
    }

    private static void pickFromLongPressSheet(MainActivity main, int rows, int row, int entry) {
        longPress(serverRows(main, rows).getChildAt(row));
        // Takes the first DialogFragment present as the sheet; get() throws if no sheet opened.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        // entry must be an id inside the sheet's layout, such as R.id.edit or R.id.delete.
        sheet.getDialog().findViewById(entry).performClick();
    }

    /** Opens Print Spooler's detail screen from the service list, through the search filter. */
    private Intermediate openSpooler() {
        Intermediate intermediate = addServer();
        ((SearchView) intermediate.findViewById(R.id.search_view)).setQuery("spool", false);
        ListView list = intermediate.findViewById(R.id.servicelist);
        // performItemClick goes through the list's item listener, which opens the detail fragment.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Status and startup type are filled in after the click, so both must be non-empty before
        // the screen is complete.
        waitFor(() -> !text(intermediate, R.id.statusinfo).isEmpty()
                && !text(intermediate, R.id.service_startuptype).isEmpty());
        return intermediate;
    }

    @Test
    public void addServerChecksFieldsThenStoresItAndListsItsServices() {
        AddHostActivity add = Robolectric.buildActivity(AddHostActivity.class).setup().get();
        // An empty password must be caught before any connect is tried. The result is a snackbar,
        // no row and no started activity.
        fill(add, HOST, USER, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Enter the Missing Server Details", text(add, R.id.snackbar_text));
        assertEquals(0, db.getRowCount());
        assertNull(shadowOf(add).peekNextStartedActivity());
        // A wrong password reaches the server and fails there, and still nothing is stored.
        fill(add, HOST, USER, "wrong-password");
        waitFor(() -> "Failed to connect to server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, db.getRowCount());
        assertNull(shadowOf(add).peekNextStartedActivity());

        Intermediate intermediate = addServer();
        assertEquals(HOST, intermediate.getIntent().getStringExtra("Hostname"));
        String stored = db.getPassword(HOST);
        // The stored password differs from the typed one but decrypts back to it.
        assertNotEquals(PASS, stored);
        assertEquals(PASS, Encryptor.INSTANCE.decrypt(stored));
        List<String> names = shownServices(intermediate.findViewById(R.id.servicelist));
        // containsAll tolerates any order and extra services, and the message prints the actual
        // list on failure.
        assertTrue(names.toString(), names.containsAll(List.of("Print Spooler", "Net Logon",
                "Remote Registry Service", "Windows Internet Name Service (WINS)")));
    }

    @Test
    public void statusSweepMarksReachableUpAndUnreachableDown() throws Exception {
        storeServer(HOST, PASS, "0");
        // BAD_HOST fails name resolution locally, so it reads as down without waiting for a
        // network timeout.
        storeServer(BAD_HOST, PASS, "0");
        MainActivity main = startMain();
        // Waiting until both counts leave 0 means the checks for both servers have come back.
        waitFor(() -> !text(main, R.id.down_count).equals("0") && !text(main, R.id.up_count).equals("0"));
        assertEquals("2", text(main, R.id.server_count));
        assertEquals("1", text(main, R.id.up_count));
        assertEquals("1", text(main, R.id.down_count));
        RecyclerView rows = serverRows(main, 2);
        // Drawables are compared by constant state, because getDrawable returns a new instance
        // each time. Row 0 is HOST, the first server stored.
        assertEquals(main.getResources().getDrawable(R.drawable.round_corners_active).getConstantState(),
                rows.getChildAt(0).findViewById(R.id.status_bar).getBackground().getConstantState());
        assertEquals(main.getResources().getDrawable(R.drawable.round_corners_notactive).getConstantState(),
                rows.getChildAt(1).findViewById(R.id.status_bar).getBackground().getConstantState());
        // The sweep also writes each server's result back to the database.
        assertEquals("up", db.getServers().get(0).getStatus());
        assertEquals("down", db.getServers().get(1).getStatus());

        // Back on the screen while the last sweep still runs: only the new sweep counts.
        List<Runnable> held = holdTasks();
        // This second activity's first sweep is held along with the other tasks.
        ActivityController<MainActivity> again = launchMain();
        // Pausing and resuming starts another sweep while the first is still queued, and release
        // then runs them oldest first.
        again.pause().resume();
        release(held);
        waitFor(() -> text(again.get(), R.id.down_count).equals("1"));
        // Pumping the looper for one more real second gives a late sweep time to land. The counts
        // must still read 1 and 1, not include the older sweep's results on top.
        long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals("1", text(again.get(), R.id.up_count));
        assertEquals("1", text(again.get(), R.id.down_count));
    }

    @Test
    public void tappingAStoredServerReconnectsFromServerListAndFavList() throws Exception {
        storeServer(HOST, PASS, "1");
        // HOST is a favourite and BAD_HOST is not, so the favourites list shows only HOST.
        storeServer(BAD_HOST, PASS, "0");
        MainActivity main = startMain();
        // Row 1 is BAD_HOST: its connect fails, a toast reports it, and nothing is started.
        tap(serverRows(main, 2).getChildAt(1).findViewById(R.id.servertxt));
        waitFor(() -> "Unable to connect the server".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).peekNextStartedActivity());
        tap(serverRows(main, 2).getChildAt(0).findViewById(R.id.servertxt));
        Intent opened = nextStarted(main);
        assertEquals(Intermediate.class.getName(), opened.getComponent().getClassName());
        // The stored password is decrypted before it is handed to Intermediate.
        assertEquals(PASS, opened.getStringExtra("Pass"));

        open(main, R.id.fav_servers);
        // The favourites list must show exactly one row, and tapping it must open the same server.
        tap(serverRows(main, 1).getChildAt(0).findViewById(R.id.servertxt));
        opened = nextStarted(main);
        assertEquals(HOST, opened.getStringExtra("Hostname"));
        Intermediate intermediate = Robolectric.buildActivity(Intermediate.class, opened).setup().get();
        ListView list = intermediate.findViewById(R.id.servicelist);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    @Test
    public void serviceListFiltersRefreshesAndOpensTheTappedService() throws Exception {
        Intermediate intermediate = addServer();
        ListView list = intermediate.findViewById(R.id.servicelist);
        SearchView search = intermediate.findViewById(R.id.search_view);
        // The filter matches case-insensitively anywhere in the display name. NET hits Net Logon
        // and the Internet inside WINS's name, in list order.
        search.setQuery("NET", false);
        assertEquals(List.of("Net Logon", "Windows Internet Name Service (WINS)"), shownServices(list));

        SwipeRefreshLayout swipe = intermediate.findViewById(R.id.swipe_service_list);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling it
        // directly triggers a refresh without performing a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> "Refresh Success".equals(ShadowToast.getTextOfLatestToast()));
        // The refreshed list keeps the NET filter, so 2 rows remain.
        assertEquals(2, list.getAdapter().getCount());

        // Item 1 of the filtered list is WINS, and its detail opens in the divakar container.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intermediate.getSupportFragmentManager().findFragmentById(R.id.divakar) instanceof ServiceDetailFrag);
        assertEquals("WINS", text(intermediate, R.id.servicenameinfo));
        search.setQuery("", false);
        // Clearing the query brings back all four services.
        assertEquals(4, shownServices(list).size());

        // A pending service shows no running or stopped icon, also in a row reused from another.
        int spooler = shownServices(list).indexOf("Print Spooler");
        // The row is built while Spooler is running and reused as convertView after its state
        // changes to 2. getView must therefore clear the icon it set earlier.
        View row = list.getAdapter().getView(spooler, null, list);
        ((ServiceListActivityFrag.ServiceModel) list.getAdapter().getItem(spooler)).setState(2);
        assertNull(list.getAdapter().getView(spooler, row, list).findViewById(R.id.imagestatebutton).getBackground());

        // Text typed before the list is built filters it once it is.
        List<Runnable> held = holdTasks();
        // This activity's service load is held, so the query is typed while its list is still
        // empty.
        Intermediate early = Robolectric.buildActivity(Intermediate.class, intermediate.getIntent()).setup().get();
        ((SearchView) early.findViewById(R.id.search_view)).setQuery("spool", false);
        release(held);
        ListView earlyList = early.findViewById(R.id.servicelist);
        // After release only the matching service may appear, which shows the query was applied
        // once the list arrived.
        waitFor(() -> earlyList.getAdapter() != null && earlyList.getAdapter().getCount() == 1);
        assertEquals(List.of("Print Spooler"), shownServices(earlyList));
    }

    @Test
    public void detailShowsNamesStatusStartupTypeAndDescription() {
        Intermediate intermediate = openSpooler();
        assertEquals("Spooler", text(intermediate, R.id.servicenameinfo));
        assertEquals("Print Spooler", text(intermediate, R.id.displaynameinfo));
        assertEquals("Running", text(intermediate, R.id.statusinfo));
        assertEquals("Manual", text(intermediate, R.id.service_startuptype));
        // Samba's description text can contain NUL characters, so they are stripped before the
        // emptiness check.
        assertFalse(text(intermediate, R.id.descrinfo).replace("\0", "").trim().isEmpty());
        // A running service offers STOP.
        assertEquals("STOP", text(intermediate, R.id.statebutton));
    }

    @Test
    public void stopThenStartSpoolerFromTheDetailButton() {
        Intermediate intermediate = openSpooler();
        View button = intermediate.findViewById(R.id.statebutton);
        // The status label changes only after the control has been sent and the new state read
        // back, hence the waits.
        button.performClick();
        waitFor(() -> text(intermediate, R.id.statusinfo).equals("Stopped"));
        assertEquals("START", text(intermediate, R.id.statebutton));
        // Starting Spooler again leaves it running for the other tests.
        button.performClick();
        waitFor(() -> text(intermediate, R.id.statusinfo).equals("Running"));
        assertEquals("STOP", text(intermediate, R.id.statebutton));
    }

    @Test
    public void changeStartupTypeSendsTheChoiceAndReportsSambasRefusal() {
        Intermediate intermediate = openSpooler();
        // Tapping the startup type opens a single-choice dialog; item 2 is picked and then
        // confirmed.
        intermediate.findViewById(R.id.service_startuptype).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        // System.err is captured to read the stack trace the failed call prints. It is restored in
        // finally, so later output is not lost if the wait fails.
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setErr(new PrintStream(trace, true));
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> "User can not change the Startup Type".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setErr(err);
        }
        // Samba's svcctl answers ChangeServiceConfigW with a fault: the request reached it.
        assertTrue(trace.toString().contains("DCERPC_FAULT_OP_RNG_ERROR"));
        // A refused change leaves the startup type shown on screen unchanged.
        assertEquals("Manual", text(intermediate, R.id.service_startuptype));
    }

    @Test
    public void editFromTheLongPressSheetReconnectsWithNewCredentials() throws Exception {
        // Stored with a different password, so saving in the editor must replace it.
        storeServer(HOST, "old-password", "0");
        MainActivity main = startMain();
        pickFromLongPressSheet(main, R.id.edit);
        Intent edit = nextStarted(main);
        assertEquals(EditHostActivity.class.getName(), edit.getComponent().getClassName());

        EditHostActivity editor = Robolectric.buildActivity(EditHostActivity.class, edit).setup().get();
        // The editor is prefilled from the stored row.
        assertEquals(HOST, text(editor, R.id.Host));
        assertEquals(USER, text(editor, R.id.Username));
        fill(editor, HOST, USER, PASS);
        assertEquals(Intermediate.class.getName(), nextStarted(editor).getComponent().getClassName());
        // The new password replaces the old one and is stored encrypted.
        assertEquals(PASS, Encryptor.INSTANCE.decrypt(db.getPassword(HOST)));
    }

    @Test
    public void deleteFromTheLongPressSheetRemovesTheRowAndTheAppFolder() throws Exception {
        storeServer(HOST, PASS, "0");
        // The removal flag is already true, so startup skips its own removal pass. The folder
        // disappearing below can then only come from the delete.
        db.updatePermission(HOST);
        AppDelegate.delegate.writeSharedPreferences(MEConstants.PERFORMANCE_REMOVAL_FLAG, "true");
        // Creates the folder again if an earlier test removed it.
        assertTrue(appFolder.isDirectory() || appFolder.mkdirs());
        MainActivity main = startMain();
        pickFromLongPressSheet(main, R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete ?", shadowOf(confirm).getMessage().toString());
        // Confirming removes the row and updates the count once the looper idles. The folder is
        // removed in the background, hence the waitFor.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getRowCount());
        assertEquals("0", text(main, R.id.server_count));
        assertEquals(HOST + " is Deleted", text(main, R.id.snackbar_text));
        waitFor(() -> !appFolder.exists());
        // The row is gone, and getPermission reports enabled for the deleted host.
        assertNull(db.getServerName1(HOST));
        assertEquals("enabled", db.getPermission(HOST));
    }

    @Test
    public void afterDeletingAFavouriteOnlyTheNewestSweepCounts() throws Exception {
        storeServer(HOST, PASS, "1");
        storeServer(BAD_HOST, PASS, "1");
        ActivityController<MainActivity> main = launchMain();
        open(main.get(), R.id.fav_servers);
        // Both favourites show, one up and one down.
        waitFor(() -> text(main.get(), R.id.up_count).equals("1") && text(main.get(), R.id.down_count).equals("1"));

        List<Runnable> held = holdTasks();
        // Deletes row 1 of the two, BAD_HOST, while new tasks are being held.
        pickFromLongPressSheet(main.get(), 2, 1, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The server count updates at once, without waiting for a sweep.
        assertEquals("1", text(main.get(), R.id.server_count));
        // Back on the screen before that sweep has run: only the newest sweep counts.
        main.pause().resume();
        release(held);
        // Only HOST is left, so the newest sweep gives 1 up and 0 down. The held older sweep must
        // not add the deleted server back to the counts.
        waitFor(() -> text(main.get(), R.id.up_count).equals("1"));
        long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals("1", text(main.get(), R.id.up_count));
        assertEquals("0", text(main.get(), R.id.down_count));
    }

    @Test
    public void performanceDataIsRemovedOnceOnStartAndOnOpeningAPendingServer() throws Exception {
        storeServer(HOST, PASS, "0");
        // Marks HOST's data for removal; the removal flag has not been set yet in this test's
        // preferences.
        db.updatePermission(HOST);
        assertTrue(appFolder.isDirectory() || appFolder.mkdirs());
        startMain();
        // The first start sets the flag, records HOST in the removal list, and deletes the folder
        // in the background.
        assertEquals("true", AppDelegate.delegate.readSharedPreferences(MEConstants.PERFORMANCE_REMOVAL_FLAG, "false"));
        assertEquals(Collections.singletonList(HOST), AppDelegate.delegate.PrefGetPerformanceRemovalList());
        waitFor(() -> !appFolder.exists());

        assertTrue(appFolder.mkdirs());
        startMain();
        // Three real seconds of pumping give a second removal time to happen, and the folder must
        // survive it.
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertTrue("removed once per install only", appFolder.exists());

        // Opening Intermediate for HOST clears HOST from the removal list and removes the folder
        // once more.
        Intent open = new Intent(AppDelegate.delegate, Intermediate.class)
                .putExtra("Hostname", HOST).putExtra("User", USER).putExtra("Pass", PASS);
        Robolectric.buildActivity(Intermediate.class, open).setup();
        assertTrue(AppDelegate.delegate.PrefGetPerformanceRemovalList().isEmpty());
        waitFor(() -> !appFolder.exists());
    }
}
