/*
 * Hosts the main screen: a navigation drawer swaps the server list, favourites, ping, feedback,
 * about and privacy fragments into one container, and the app bar height is changed to suit each
 * screen. While the stored consent flag reads "true" (the default when it is unset), analytics,
 * crash reporting and shake feedback are turned off and a privacy dialog is shown. Deleting a host
 * asks for confirmation, removes its database row and, if its permission is "enabled", starts a
 * background chain that removes a remote Windows service over DCE/RPC and then deletes a remote
 * folder over SMB. The list fragments call back into delete, edit and invokeEditActivity, and
 * menuitemid tells those methods which fragment type to cast to.
 */
package com.calvodex.serverhealthmonitor.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.Encryptor;
import com.calvodex.serverhealthmonitor.Home_Fragments.About;
import com.calvodex.serverhealthmonitor.Home_Fragments.FavList;
import com.calvodex.serverhealthmonitor.Home_Fragments.FeedbackFragment;
import com.calvodex.serverhealthmonitor.Home_Fragments.PingFragment;
import com.calvodex.serverhealthmonitor.Home_Fragments.PrivacyAndSecurityFragment;
import com.calvodex.serverhealthmonitor.Home_Fragments.PrivacyDialog;
import com.calvodex.serverhealthmonitor.Home_Fragments.ServerList;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.Svcctl;
import com.calvodex.serverhealthmonitor.utils.AppDelegate;
import com.calvodex.serverhealthmonitor.utils.MEConstants;
import com.zoho.zanalytics.ShakeForFeedback;
import com.zoho.zanalytics.ZAnalytics;

import java.io.IOException;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.rpc;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * 1 means ServerList and 2 means FavList. delete and edit cast the fragment field by this
     * value, and only those two drawer entries change it.
     */
    private int menuitemid=1;
    /**
     * The fragment now in the container, kept so delete and edit can call methods on it.
     */
    private Fragment fragment;
    private CoordinatorLayout coordinator_layout;
    private RelativeLayout header;
    private AppBarLayout appbar;
    /**
     * The shared AppDelegate instance. It is also passed as the context when analytics is
     * disabled.
     */
    AppDelegate delegate = AppDelegate.delegate;
    private FloatingActionButton fab;
    private NavigationView navigationView;
    DrawerLayout drawer;
    /**
     * Swipe thresholds in pixels, converted from density-independent values in onCreate.
     */
    private int rel_SWIPE_MIN_DISTANCE;
    private int rel_SWIPE_MAX_OFF_PATH;
    private int rel_SWIPE_THRESHOLD_VELOCITY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setView();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawer = findViewById(R.id.drawer_layout);
        // Runs on every create, before the first fragment is loaded.
        AppDelegate.delegate.deletePerformanceDataFromServer();
        // The default "true" makes a missing key count as "true". privacy_settings_dialog then
        // writes "false" under the same key, so the block below runs only while that key still
        // reads "true".
        if (AppDelegate.delegate.readSharedPreferences(MEConstants.USERCONSENT, "true").equals("true")) {
            ZAnalytics.disable(delegate);
            ZAnalytics.dontReportCrashForCurrentUser();
            ShakeForFeedback.switchOff();
            privacy_settings_dialog();
        }
        // The server list is the start screen, and it matches the initial menuitemid of 1.
        fragment = new ServerList();
        loadFragment(fragment,"Windows Servers");

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AddHostActivity.class);
                // Request code 0. addButtonClick opens the same screen with startActivity and does
                // not ask for a result.
                startActivityForResult(intent,0 );

            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's hamburger icon to the drawer. Both overrides hide the soft
        // keyboard so it does not stay over the drawer or the content once the drawer settles.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                InputMethodManager inputMethodManager =
                        (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0);
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager inputMethodManager =
                        (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow( drawerView.getWindowToken(), 0);
                }
            }
        };
        drawer.setDrawerListener(toggle);
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();
        // Converts dp to px as dp * densityDpi / 160, with + 0.5 for rounding before the int cast.
        // At densityDpi 480 this gives 60 -> 180, 125 -> 375 and 150 -> 450 pixels.
        rel_SWIPE_MIN_DISTANCE = (int) (60.0f * (getResources().getDisplayMetrics().densityDpi) / 160.0f + 0.5);
        rel_SWIPE_MAX_OFF_PATH = (int) (125.0f * (getResources().getDisplayMetrics().densityDpi) / 160.0f + 0.5);
        rel_SWIPE_THRESHOLD_VELOCITY = (int) (150.0f * (getResources().getDisplayMetrics().densityDpi) / 160.0f + 0.5);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back only closes an open drawer. Otherwise it asks before leaving, because loadFragment
        // adds no back stack entries, so there is no fragment to pop.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            //Setting message manually and performing action on button click
            builder.setCancelable(true);
            builder.setMessage("Are you sure you want to Exit ?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // finishAffinity finishes this activity and every activity below it in the
                    // same task.
                    finishAffinity();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //  Action for 'NO' Button
                    dialog.cancel();
                }
            });
            //Creating dialog box
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // handle navigation
        if (item.getItemId() == R.id.windows_servers) {
            // The add button is shown only on the two list screens and hidden on every other
            // screen.
            fab.setVisibility(View.VISIBLE);
            menuitemid=1;
            fragment = new ServerList();
            loadFragment(fragment,"Windows Servers");
            // The list screens get the full-height header. The other screens collapse the bar to a
            // fixed height.
            expand_toolbar();
        } else if (item.getItemId() == R.id.fav_servers) {
            fab.setVisibility(View.VISIBLE);
            menuitemid=2;
            fragment = new FavList();
            loadFragment(fragment, "Favourites");
            expand_toolbar();

        }else if (item.getItemId() == R.id.feedback) {
            fab.setVisibility(View.GONE);
            fragment = new FeedbackFragment();
            loadFragment(fragment,"Feedback");
            collapse_toolbar();
        }else if (item.getItemId() == R.id.rate_us) {
            // Returning false skips the drawer close below and leaves no item checked, because
            // this entry opens something outside the current screen.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.calvodex.serverhealthmonitor");
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(rateIntent);
            return false;
        } else if(item.getItemId() == R.id.about){
            fab.setVisibility(View.GONE);
            fragment = new About();
            loadFragment(fragment,"About");
            collapse_toolbar();
        }
        else if(item.getItemId() == R.id.ping_menu){
            fab.setVisibility(View.GONE);
            fragment = new PingFragment();
            loadFragment(fragment,"Ping");
            collapse_toolbar_ping();
        }
        else if(item.getItemId() == R.id.privacy_security) {
            fab.setVisibility(View.GONE);
            fragment = new PrivacyAndSecurityFragment();
            loadFragment(fragment, "Privacy and Security");
            collapse_toolbar_ping();
        }

        // Reached by every branch except rate_us. Returning true marks the tapped item as
        // selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void setView()
    {
        header = findViewById(R.id.header);

        appbar = findViewById(R.id.appbarlayout);

        coordinator_layout = findViewById(R.id.coordinator_layout);
    }

    /**
     * The title is used both as the action bar text (with a typeface span over its full length)
     * and as the fragment tag. replace() is not added to the back stack, so the previous fragment
     * is dropped.
     */
    private void loadFragment(Fragment fragment, String title) {
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new TypefaceSpan("Roboto-Regular.ttf"), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(spannableString);
        // load fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment,title);
        transaction.commit();
    }


    /**
     * Collapses without animation, then sets the app bar height to twice the action bar height.
     * For example, a 56px bar gives 112px.
     */
    public void collapse_toolbar()
    {
        appbar.setExpanded(false,false);
        ((CoordinatorLayout.LayoutParams) appbar.getLayoutParams()).height =  getSupportActionBar().getHeight()+ getSupportActionBar().getHeight();
    }

    /**
     * Like collapse_toolbar, but the app bar is exactly one action bar high, so only the toolbar
     * shows.
     */
    public void collapse_toolbar_ping()
    {
        appbar.setExpanded(false,false);
        ((CoordinatorLayout.LayoutParams) appbar.getLayoutParams()).height =  getSupportActionBar().getHeight();
    }

    /**
     * The height is set to the header view's current height before the animated expand, so the
     * whole header fits.
     */
    public void expand_toolbar()
    {
        ((CoordinatorLayout.LayoutParams) appbar.getLayoutParams()).height =  header.getHeight();
        appbar.setExpanded(true,true);

    }

    public void addButtonClick(View view)
    {

        Intent intent = new Intent(MainActivity.this, AddHostActivity.class);
        startActivity(intent);
    }

    /**
     * Called by the list fragments. Either answer is reported back to the current list fragment
     * through deletedetails, with true or false.
     */
    public  void delete(String temp_host)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Setting message manually and performing action on button click
        builder.setCancelable(true);
        builder.setMessage("Are you sure you want to delete ?");
        builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Action for 'YES' Button

                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                // Reads the stored user name and the encrypted password for the host, then
                // decrypts the password for the remote calls.
                dbHelper.getWritableDatabase();
                String usname = dbHelper.getUserName(temp_host);
                String password = dbHelper.getPassword(temp_host);
                String decryptedText = Encryptor.INSTANCE.decrypt( password);

                String perm = dbHelper.getPermission(temp_host);
                // Remote cleanup starts only for hosts whose permission is "enabled". The local
                // row is removed in either case.
                if(perm.equals("enabled"))
                {
                    DeleteServiceMain deleteserviceMain = new DeleteServiceMain(usname, temp_host,decryptedText);
                    // Runs on the shared thread pool, so it can run at the same time as other
                    // AsyncTasks. The database row is removed right away, without waiting for this
                    // task.
                    deleteserviceMain.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                dbHelper.removeServer(temp_host,"","");
                dbHelper.close();

                Snackbar.make(coordinator_layout, temp_host + " is Deleted", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // Tells the visible list to refresh its data after the removal. The cast works
                // only while fragment holds the type that menuitemid names.
                if(menuitemid==1){
                    ServerList serverList = (ServerList) fragment;

                    serverList.deletedetails(true);
                }
                else if(menuitemid==2){
                    FavList favList = (FavList) fragment;
                    favList.deletedetails(true);
                }
            }
        });
        builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //  Action for 'NO' Button
                if(menuitemid==1){
                    ServerList serverList = (ServerList) fragment;
                    serverList.deletedetails(false);
                }
                else if(menuitemid==2){
                    FavList favList = (FavList) fragment;
                    favList.deletedetails(false);
                }
            }
        });
//Creating dialog box
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Forwards the edit request to whichever list fragment menuitemid says is showing.
     */
    public void edit(String temp_host)
    {
        if(menuitemid==1){
            ServerList serverList = (ServerList) fragment;
            serverList.editdetails(temp_host);
        }
        else if(menuitemid==2){
            FavList favList = (FavList) fragment;
            favList.editdetails(temp_host);
        }

    }

    private void privacy_settings_dialog(){
        // The flag is written before the dialog shows, so the dialog is not shown again even if it
        // is closed without a choice.
        AppDelegate.delegate.writeSharedPreferences(MEConstants.USERCONSENT, "false");
        PrivacyDialog privacy_dialog = new PrivacyDialog();
        privacy_dialog.show(getSupportFragmentManager(), "dialog");

        privacy_dialog.setCallback(new PrivacyDialog.Callback() {
            @Override
            public void onCustomize() {
                Menu menu1 = navigationView.getMenu();
                // Uses the drawer menu item at index 3. It is selected through the same handler as
                // a tap and then marked checked in the drawer.
                MenuItem home = menu1.getItem(3);
                onNavigationItemSelected(home);
                navigationView.setCheckedItem(menu1.getItem(3));
                privacy_dialog.dismiss();
            }

            @Override
            public void onCancel() {
                privacy_dialog.dismiss();
            }
        });
    }


    public void invokeEditActivity(String temp_host) {
        Intent intent = new Intent(MainActivity.this, EditHostActivity.class);
        // The edit screen receives the host under the extra key "Hostname".
        intent.putExtra("Hostname",temp_host);
        startActivity(intent);
    }

    /**
     * Deletes the remote folder over SMB. DeleteServiceMain starts this task from onPostExecute,
     * so it runs only after the service step has finished.
     */
    private static class DeleteDirectoryMain extends AsyncTask<String,String ,String> {
        String host;
        String username;
        String password = null;
        public DeleteDirectoryMain(String usname, String temp_host, String decryptedText) {
            this.username = usname;
            this.host = temp_host;
            this.password = decryptedText;

        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... params) {
            Boolean error =false;
            // Makes up to four attempts. It waits 1s before the first, 5s after a first failure
            // and 10s after each later failure. If all four fail, it spends 1 + 5 + 10 + 10 + 10 =
            // 36 seconds sleeping and then returns "Failed".
            for(int i=1; i<=4; i++){
                try {
                    if (i==1) {
                        //Short gap before the first attempt
                        Thread.sleep(1000);
                    }
                    // Points at a folder under the host's C$ administrative share, using the
                    // stored NTLM user name and password.
                    String folder ="smb://"+ host +"/C$/Users/Default/AppData/Roaming/CalvoDexServerMonitorAndroid/";
                    SmbFile remoteFile;
                    NtlmPasswordAuthentication ntlmPasswordAuthentication = new NtlmPasswordAuthentication("",username,password);
                    remoteFile = new SmbFile(folder,ntlmPasswordAuthentication);
                    // canWrite() is checked before deleting, and its result is published as
                    // progress.
                    publishProgress(String.valueOf(remoteFile.canWrite()));
                    remoteFile.delete();
                    error=false;
                    return "Success";
                } catch (IOException | InterruptedException se){
                    // A "file not found" message means the folder is already gone, so it counts as
                    // success. Any other IOException, or an interrupted first sleep (whose message
                    // can be null), counts as a failed attempt.
                    if(se.getMessage()!=null && se.getMessage().contains("The system cannot find the file specified."))
                    {
                        return "Success";
                    }
                    else {
                        error = true;
                        //We will check for file delete failure for 4 times with some sleep in between
                        try {
                            if(i==1) {
                                Thread.sleep(5000);
                            }
                            else
                            {
                                Thread.sleep(10000);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if(!error || i>4){
                    break;
                }
            } // For end for 4 times only
            return "Failed";
        }

        @Override
        protected void onPostExecute(String result) {


        }

        @Override
        protected void onProgressUpdate(String[] values) {

        }

    }

    /**
     * Removes the remote Windows service through the svcctl named pipe. It opens the service
     * control manager, opens the service by name, and asks for it to be deleted.
     */
    public static class DeleteServiceMain extends AsyncTask<String,String ,String>{
        String host;
        String username;
        String password = null;
        public DeleteServiceMain(String usname, String temp_host,String decryptedText) {
            this.username = usname;
            this.host = temp_host;
            this.password = decryptedText;
        }




        @Override
        protected String doInBackground(String... params) {
            DcerpcHandle handle = null;
            try {
                // Binds to the svcctl pipe over SMB, with the NTLM credentials built by
                // AddHostActivity.
                handle = DcerpcHandle.getHandle("ncacn_np:" + host + "[\\pipe\\svcctl]", AddHostActivity.getNtlmAuthentication("", username, password));

                rpc.policy_handle policy_handle = new rpc.policy_handle();
                Svcctl.OpenSCManager SyncOpenSCManager = new Svcctl.OpenSCManager("\\\\" + host, null, Svcctl.SC_MANAGER_ALL_ACCESS, policy_handle);
                handle.sendrecv(SyncOpenSCManager);
                // A nonzero return from OpenSCManager is turned into an SmbException. That is an
                // IOException, so the catch below reports "failed" and the later calls are
                // skipped.
                if (SyncOpenSCManager.retval != 0) {
                    throw new SmbException(SyncOpenSCManager.retval, true);
                }

                rpc.policy_handle policy_handle_for_Open_service = new rpc.policy_handle();
                // The manager handle filled in by OpenSCManager is passed in here. OpenService
                // fills a second handle, which DeleteService then uses.
                Svcctl.OpenService SvcOpenService = new Svcctl.OpenService(policy_handle, "CalvoDexServerMonitorAndroid", Svcctl.SC_MANAGER_ALL_ACCESS, policy_handle_for_Open_service);
                handle.sendrecv(SvcOpenService);

                Svcctl.DeleteService SvcDeleteService = new Svcctl.DeleteService(policy_handle_for_Open_service);
                handle.sendrecv(SvcDeleteService);
                publishProgress("service deleted Successfully");
            } catch (IOException e) {

                publishProgress("failed");
            } finally {
                // The pipe is handed to closePipe on every path. The handle is still null if
                // getHandle threw.
                AddHostActivity.closePipe(handle);
            }
            // Returns "Success" even when the catch ran, so onPostExecute always goes on to delete
            // the folder.
            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {
            // Chains the folder deletion with the same credentials, started from the UI thread
            // once the service step is done.
            DeleteDirectoryMain deleteDirectoryMain = new DeleteDirectoryMain(username, host,password);

            deleteDirectoryMain.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



        }

        @Override
        protected void onProgressUpdate(String[] values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Does nothing when no view has focus. HIDE_NOT_ALWAYS leaves the keyboard up if the user
     * forced it open.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }

}
