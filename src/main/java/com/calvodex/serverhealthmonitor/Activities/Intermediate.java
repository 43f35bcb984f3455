/*
 * Hosts a ServiceListActivityFrag for one host, built from the host, domain, user and password
 * extras, and sets the toolbar title to the host name with a back arrow. If the host is on the
 * saved performance-removal list, it is taken off and saved back, and
 * MainActivity.DeleteServiceMain starts on the thread pool before the fragment is shown.
 */
package com.calvodex.serverhealthmonitor.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.slidingtab.ServiceListActivityFrag;
import com.calvodex.serverhealthmonitor.utils.AppDelegate;

import java.util.List;
import java.util.Objects;

public class Intermediate extends AppCompatActivity{

    Toolbar toolbar;
    Boolean refresh = false;
    String hostName = null;
    String domainName = null;
    String userName = null;
    String password = null;
    String permission = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the action bar; the layout's own toolbar takes its place.
        Objects.requireNonNull(getSupportActionBar()).hide();

        setContentView(R.layout.intermediatelayout);
        toolbar = findViewById(R.id.toolbar);

        Intent intentobj = getIntent();
        hostName = intentobj.getStringExtra("Hostname");
        domainName = intentobj.getStringExtra("Domain");
        userName = intentobj.getStringExtra("User");
        password = intentobj.getStringExtra("Pass");
        permission = intentobj.getStringExtra("Permission");

        // The factory takes host, user, domain and password in that order, which differs from the
        // order of the extras above.
        ServiceListActivityFrag sla = ServiceListActivityFrag.newInstance(hostName, userName, domainName, password);
        List<String> performancelist = AppDelegate.delegate.PrefGetPerformanceRemovalList();

        // The host is removed and the list saved before the delete task starts, so the task is
        // queued only once for that host.
        if (performancelist.contains(hostName)) {
            performancelist.remove(hostName);
            AppDelegate.delegate.PrefSavePerformanceRemovalList(performancelist);
            try {
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of waiting in the serial queue. Exceptions when starting it are ignored.
                new MainActivity.DeleteServiceMain(userName, hostName, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
            }
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_viewer, sla).commit();
        toolbar.setTitle(hostName);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    /**
     * Sets the refresh flag; nothing in this class reads it.
     */
    public void set_refresh () {
        refresh = true;
    }
}
