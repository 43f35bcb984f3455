/*
 * Shows one service from a statically held list and lets the user stop it, start it or change its
 * startup type. It does this by sending DCE/RPC calls over the remote host's svcctl named pipe
 * with NTLM credentials. set() must run first to fill the shared service array, host and
 * credentials, and the fragment's "position" argument picks an entry in that array. On creation
 * and on each swipe refresh, Authenticate probes the host by opening a control-manager handle; on
 * success setDetails records Position and starts Getstartuptype (config and description) and
 * Getcurrentstatus (live state). The state button runs Stopservice or Startservice according to
 * the flag field that these tasks keep, and the startup-type dialog runs setStartupType. Each
 * background task opens and closes its own pipe and hands its result to the views in
 * onPostExecute.
 */
package com.calvodex.serverhealthmonitor.slidingtab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvodex.serverhealthmonitor.Activities.AddHostActivity;
import com.calvodex.serverhealthmonitor.Activities.Intermediate;
import com.calvodex.serverhealthmonitor.ChangeStartupTypeHdlr;
import com.calvodex.serverhealthmonitor.DependentServiceHdlr;
import com.calvodex.serverhealthmonitor.EnumServiceStatus;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.ServiceDescriptionHdlr;
import com.calvodex.serverhealthmonitor.ServiceStartupTypeHdlr;
import com.calvodex.serverhealthmonitor.ServiceStatusHdlr;
import com.calvodex.serverhealthmonitor.StartServiceHdlr;
import com.calvodex.serverhealthmonitor.StopServiceHdlr;
import com.calvodex.serverhealthmonitor.Svcctl;
import com.calvodex.serverhealthmonitor.Views.CustomToast;
import com.zoho.zanalytics.ZAEvents;
import com.zoho.zanalytics.ZAnalyticsEvents;

import java.io.IOException;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.rpc;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;

/**
 * The list, host, credentials and Position are static, so every instance reads the same data, and
 * a later set() call replaces it for all of them.
 */
public class ServiceDetailFrag extends Fragment {
    Intermediate intermediate;
    SwipeRefreshLayout swipeRefreshLayout;
    ProgressBar svDetailsPgbar;
    Button statebutton;
    /**
     * Decoded by Getstartuptype in the background and read in its onPostExecute only when that run
     * returned a non-null config.
     */
    ServiceDescriptionHdlr.servicedescription servicedescr = null;
    /**
     * True while a swipe refresh is in progress. Whichever step ends the chain stops the spinner
     * and clears it: Getcurrentstatus.onPostExecute, the Authenticate failure path, or the
     * no-network path in setDetails.
     */
    Boolean refresh_flag = false;
    TextView actionBartitle, test, servicedetailheader;
    /**
     * Written by Stopservice: the byte count reported for the dependent-services buffer and the
     * number of entries it holds.
     */
    int dependbyteneeded = 0, dependreturn = 0;
    Typeface fontstyle;
    FrameLayout fm;

    ImageView service_info_img;
    TextView servicename, displayname, status, startuptype, description;
    TextView servicenameinfo, displaynameinfo, statusinfo, descriptioninfo;

    /**
     * state holds the last current_state returned by Getcurrentstatus and stays 0 until a query
     * succeeds. When flag is 1 the next button tap stops the service; when it is 0 the tap starts
     * it.
     */
    int state, flag = 1, startup = 0;
    boolean success = true, failure = false;
    /**
     * One of the names in type, or null until Getstartuptype decodes a start type or
     * setStartupType succeeds.
     */
    String strStartUp;
    /**
     * value is the dialog's selected index into type; serviceIndex is the fragment's "position"
     * argument.
     */
    int value = -1, startupType, serviceIndex;


    /**
     * Filled only by set(), and indexed by Position in every background task.
     */
    static EnumServiceStatus[] lpenum1;
    static byte[] descripbuffer = null;

    byte[] dependentsBuffer;
    static String Host, User, Pass, Domain;
    /**
     * Position is assigned in setDetails; the start, stop, startup-type and query tasks all read
     * lpenum1[Position], so setDetails must have run before any of them.
     */
    static int lpenumlength, descsizeneeded, Position;

    TextView startupTypeButton;

    /**
     * Index order matches startUpType(String) and the 0/1/other mapping in setStartupType.
     */
    String[] type = {"Automatic", "Manual", "Disabled"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.service_details, container, false);
        final Bundle bun = getArguments();
        // Index into lpenum1. It must be below the size passed to set(), or
        // Authenticate.onPreExecute fails.
        serviceIndex = bun.getInt("position");
        // Views must be bound before the button is hidden and the listeners are attached below.
        setview(rootView);
        // Stays hidden until Getcurrentstatus gets a non-zero state, so no start or stop tap can
        // happen before flag reflects the service.
        statebutton.setVisibility(View.GONE);
        // Starts the chain Authenticate, then setDetails, then the config and status queries.
        new Authenticate().execute();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Marks this run as a refresh so the end of the chain knows to stop the spinner
                // and show its toast.
                refresh_flag = true;
                swipeRefreshLayout.setRefreshing(true);
                new Authenticate().execute();
            }
        });

        // The value view and the label view both open the same startup-type dialog.
        startupTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartupTypeClick();
            }
        });

        startuptype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartupTypeClick();
            }
        });

        statebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateClick();
            }
        });

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early when detached, because the input manager is reached through the activity.
        if (getActivity() == null) {
            return;
        }
        View view = getActivity().getCurrentFocus();
        // Hides the soft keyboard only when some view in the activity still has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The host activity must be an Intermediate, otherwise this cast throws.
        intermediate = (Intermediate) getActivity();
        intermediate.set_refresh();
    }


    /**
     * Binds every view field used by the tasks. It needs an attached activity for the refresh
     * colour lookup.
     */
    private void setview(View v) {

        //--------------------field-values-view-------------------------------------------------

        service_info_img = v.findViewById(R.id.status_info_image);
        servicename = v.findViewById(R.id.servicename);
        displayname = v.findViewById(R.id.displayname);
        status = v.findViewById(R.id.status);
        startuptype = v.findViewById(R.id.startuptype);
        description = v.findViewById(R.id.descr);
        servicenameinfo = v.findViewById(R.id.servicenameinfo);
        displaynameinfo = v.findViewById(R.id.displaynameinfo);
        statusinfo = v.findViewById(R.id.statusinfo);
        startupTypeButton = v.findViewById(R.id.service_startuptype);
        descriptioninfo = v.findViewById(R.id.descrinfo);

        statebutton = v.findViewById(R.id.statebutton);
        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_servcie_detail);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorPrimary));

    }

    /**
     * Shared by both dialog buttons. Confirm creates a new setStartupType, which copies value when
     * it is constructed, so the index selected at that moment is the one sent.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    setStartupType setStartupType = new setStartupType();
                    setStartupType.execute();
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Preselects the current type from strStartUp; when that is null or unknown, item 0 is
     * preselected. Taps update value, and the next open recomputes it, so a cancelled choice is
     * not carried over.
     */
    public void onStartupTypeClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        value = startUpType(strStartUp);

        builder.setTitle("Select Startup Type")
                .setSingleChoiceItems(R.array.startup_array, value, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        value = which;
                    }
                })
                .setPositiveButton("Confirm", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener).show();
    }

    /**
     * Maps a type name back to its index in type. For example, "Manual" gives 1, and null or any
     * unrecognised text gives 0.
     */
    private Integer startUpType(String strStartUp) {

        int start = 0;

        if ("Automatic".equals(strStartUp)) {
            start = 0;
        } else if ("Manual".equals(strStartUp)) {
            start = 1;
        } else if ("Disabled".equals(strStartUp)) {
            start = 2;
        }

        return start;
    }

    /**
     * Changes only the start type of the service at Position, then updates the button text and
     * strStartUp after a successful change.
     */
    private class setStartupType extends AsyncTask<String, String, String> {
        int setType;
        /**
         * Copied from value when the task is constructed, so later dialog taps do not change what
         * this task applies.
         */
        int dtype = value;

        @Override
        protected void onProgressUpdate(String... values) {

            // Uses getActivity(), so the fragment must still be attached when progress is
            // published.
            CustomToast.display(getActivity().getApplicationContext(), values[0]);
        }

        @Override
        protected String doInBackground(String... params) {

            DcerpcHandle handle = null;
            try {

                // Turns the dialog index into the numeric start type that startUpType(int) reads
                // back. For example, index 1 (Manual) gives 3, and any index other than 0 or 1
                // gives 4 (Disabled).
                if (dtype == 0)
                    setType = 2;
                else if (dtype == 1)
                    setType = 3;
                else
                    setType = 4;

                // Each task opens its own pipe to the host, authenticated with an empty domain and
                // the stored user and password.
                handle = DcerpcHandle
                        .getHandle("ncacn_np:" + Host + "[\\pipe\\svcctl]",
                                getNtlmAuthentication("", User, Pass));

                rpc.policy_handle policy_handle = new rpc.policy_handle();

                Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\"
                        + Host, null, Svcctl.SC_MANAGER_ALL_ACCESS,
                        policy_handle);

        /* open a service control manager handle on which we can send messages */
                handle.sendrecv(openSCManager);
                // A non-zero return value becomes an SmbException, so the catch below reports the
                // failure and returns "failure".
                if (openSCManager.retval != 0) {
                    throw new SmbException(
                            openSCManager.retval, true);
                }

                final rpc.policy_handle policy_handle2 = new rpc.policy_handle();
                // policy_handle2 receives the service handle that the configuration change below
                // is sent on.
                final Svcctl.OpenService openService3 = new Svcctl.OpenService(
                        policy_handle, lpenum1[Position].service_name,
                        Svcctl.SERVICE_ALL_ACCESS, policy_handle2);
                handle.sendrecv(openService3);

                // Every field except the start type is passed as SERVICE_NO_CHANGE or null, so
                // only the startup type is altered.
                ChangeStartupTypeHdlr changeStartupType = new ChangeStartupTypeHdlr(
                        policy_handle2, ChangeStartupTypeHdlr.SERVICE_NO_CHANGE, setType, ChangeStartupTypeHdlr.SERVICE_NO_CHANGE, null, null, 0, null, null, null, null, null, null, null, null, null, null);
                handle.sendrecv(changeStartupType);

                if (changeStartupType.retval != 0) {
                    throw new SmbException(
                            changeStartupType.retval, true);
                }

                publishProgress("Startup Type Successfully changed");

            } catch (Exception e) {
                publishProgress("User can not change the Startup Type");
                e.printStackTrace();
                return "failure";
            } finally {
                AddHostActivity.closePipe(handle);
            }

            return "success";
        }

        protected void onPostExecute(String result) {

            // Only a change that went through alters the button: Disabled makes it unclickable.
            if (setType == 4 && result.equals("success")) {
                statebutton.setClickable(false);
            } else if (result.equals("success")) {
                statebutton.setClickable(true);
            }

            if (result.equals("success")) {
                // The type this task applied, whatever another dialog has chosen since.
                startupTypeButton.setText(type[dtype]);
                strStartUp = type[dtype];
            }
        }
    }

    /**
     * Chooses the action from flag, which the status query and the last start or stop task keep in
     * step with the service.
     */
    public void stateClick() {

        // The button stays disabled until the queued task finishes, so a second tap cannot queue
        // another; each task's onPostExecute enables it again.
        statebutton.setEnabled(false);

        if (flag == 1) {
            if (AddHostActivity.isNetConnected(getContext())) {
                Stopservice task = new Stopservice();
                task.execute();
            } else {
                CustomToast.display(getContext(), "No network connection");
                statebutton.setEnabled(true);
            }
        } else {
            if (AddHostActivity.isNetConnected(getContext())) {
                Startservice task = new Startservice();
                task.execute();
            } else {
                CustomToast.display(getContext(), "No network connection");
                statebutton.setEnabled(true);
            }
        }
    }

    /**
     * Stops the service at Position, first stopping any of its dependents that were running.
     */
    private class Stopservice extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            DcerpcHandle handle = null, handle1 = null;
            try {

                handle = DcerpcHandle
                        .getHandle("ncacn_np:" + Host + "[\\pipe\\svcctl]", getNtlmAuthentication("", User, Pass));

                rpc.policy_handle policy_handle = new rpc.policy_handle();
                Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\"
                        + Host, null, Svcctl.SC_MANAGER_ALL_ACCESS,
                        policy_handle);

        /* open a service control manager handle on which we can send messages */
                handle.sendrecv(openSCManager);
                if (openSCManager.retval != 0) {
                    throw new SmbException(
                            openSCManager.retval, true);
                }


                final rpc.policy_handle policy_handle2 = new rpc.policy_handle();
                final Svcctl.OpenService openService3 = new Svcctl.OpenService(
                        policy_handle, lpenum1[Position].service_name,
                        Svcctl.SERVICE_ALL_ACCESS, policy_handle2);

                // policy_handle2 receives the service handle used for the dependents query and, in
                // the else branch, for the stop call.
                handle.sendrecv(openService3);

                // the first call only asks for the buffer size of the dependent services
                dependentsBuffer = null;
                DependentServiceHdlr dependentsSize = new DependentServiceHdlr(policy_handle2,
                        EnumServiceStatus.SERVICE_STATE_ALL, dependentsBuffer, 0, 0, 0);
                handle.sendrecv(dependentsSize);

                // Zero bytes needed means there are no dependents, so the else branch stops the
                // service directly on the first pipe.
                if (dependentsSize.bytes_needed != 0) {
                    dependbyteneeded = dependentsSize.bytes_needed;
                    // Allocated at exactly the reported size so the second call can fill it.
                    dependentsBuffer = new byte[dependbyteneeded];
                    DependentServiceHdlr dependents = new DependentServiceHdlr(policy_handle2,
                            EnumServiceStatus.SERVICE_STATE_ALL, dependentsBuffer, dependbyteneeded, 0, 0);
                    handle.sendrecv(dependents);

                    // The number of entries packed into the buffer, which sets how many are
                    // decoded below.
                    dependreturn = dependents.services_returned;

                    for (byte b : dependentsBuffer)
                        System.out.format("%d ", b);

                    // The entries are decoded one after another from offset 0; each decode
                    // advances the buffer's read position to the next entry.
                    NdrBuffer dependent = new NdrBuffer(dependentsBuffer, 0);
                    EnumServiceStatus depended[] = new EnumServiceStatus[dependreturn];

                    // running dependent services are stopped before the service itself
                    for (int i = 0; i < dependreturn; i++) {
                        depended[i] = new EnumServiceStatus();
                        depended[i].decode(dependent);

                        final rpc.policy_handle dependentHandle = new rpc.policy_handle();
                        // Each dependent is opened by name through the same control-manager handle
                        // as the target.
                        final Svcctl.OpenService openService4 = new Svcctl.OpenService(
                                policy_handle, depended[i].service_name,
                                Svcctl.SERVICE_ALL_ACCESS, dependentHandle);

                        handle.sendrecv(openService4);

                        // Uses the state recorded in the enumeration at query time; dependents
                        // already stopped are skipped.
                        if (depended[i].status.current_state == EnumServiceStatus.SERVICE_RUNNING) {
                            final Svcctl.service_status status = new Svcctl.service_status();

                            StopServiceHdlr stopService = new StopServiceHdlr(
                                    dependentHandle, 1, status);
                            handle.sendrecv(stopService);
                            // A failed stop aborts the loop. Dependents stopped so far stay
                            // stopped, and the target service is not stopped.
                            if (stopService.retval != 0) {
                                throw new SmbException(
                                        stopService.retval, true);
                            }

                            publishProgress("Closing dependent service    " + "\""
                                    + depended[i].display_name + "\"");
                        }
                    }


                    // Opens a second pipe with a fresh control-manager handle and service handle,
                    // which are used to stop the target itself.
                    handle1 = DcerpcHandle
                            .getHandle("ncacn_np:" + Host + "[\\pipe\\svcctl]",
                                    getNtlmAuthentication("", User, Pass));

                    rpc.policy_handle policy_handle1 = new rpc.policy_handle();
                    Svcctl.OpenSCManager openSCManager1 = new Svcctl.OpenSCManager("\\\\"
                            + Host, null, Svcctl.SC_MANAGER_ALL_ACCESS,
                            policy_handle1);

            /* open a service control manager handle on which we can send messages */
                    handle1.sendrecv(openSCManager1);
                    if (openSCManager1.retval != 0) {
                        throw new SmbException(
                                openSCManager1.retval, true);
                    }

                    final rpc.policy_handle policy_handle3 = new rpc.policy_handle();
                    final Svcctl.OpenService openService6 = new Svcctl.OpenService(
                            policy_handle1, lpenum1[Position].service_name,
                            Svcctl.SERVICE_ALL_ACCESS, policy_handle3);

                    handle1.sendrecv(openService6);

                    final Svcctl.service_status status = new Svcctl.service_status();

                    StopServiceHdlr stopService3 = new StopServiceHdlr(
                            policy_handle3, 1, status);
                    handle1.sendrecv(stopService3);
                    if (stopService3.retval != 0) {
                        throw new SmbException(
                                stopService3.retval, true);
                    }

                    // Updates the shared cached entry so the fallback in Getcurrentstatus shows
                    // Stopped. flag 0 makes the next tap start the service.
                    lpenum1[Position].status.current_state = EnumServiceStatus.SERVICE_STOPPED;
                    flag = 0;

                } else {
                    final Svcctl.service_status status1 = new Svcctl.service_status();
                    StopServiceHdlr stopService1 = new StopServiceHdlr(
                            policy_handle2, 1, status1);
                    handle.sendrecv(stopService1);
                    if (stopService1.retval != 0) {
                        throw new SmbException(
                                stopService1.retval, true);
                    }

                    lpenum1[Position].status.current_state = EnumServiceStatus.SERVICE_STOPPED;
                    flag = 0;
                }

            } catch (SmbException e) {
                // SmbException covers RPC return codes converted above; any other exception is
                // reported as a connection failure.
                publishProgress("Unable to Stop the service " + "\""
                        + lpenum1[Position].display_name + "\"");
                e.printStackTrace();
                return "failure";
            } catch (Exception e) {
                publishProgress("Unable to connect the server");
                e.printStackTrace();
                return "failure";
            } finally {
                // Both pipes are closed on every path; handle1 is opened only when dependents
                // exist.
                AddHostActivity.closePipe(handle);
                AddHostActivity.closePipe(handle1);
            }

            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            // Re-enables the button on success and failure alike, matching the setEnabled(false)
            // in stateClick.
            statebutton.setEnabled(true);
            if (result.equals("success")) {

                CustomToast.display(getContext(),"Service Stopped Successfully");
                service_info_img.setBackgroundResource(R.drawable.stop);
                statebutton.setBackgroundResource(R.color.running_color);
                statusinfo.setText("Stopped");
                statebutton.setText("START");
                ZAnalyticsEvents.addEvent(ZAEvents.SERVER_MONITOR.STOP_SERVICE);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            CustomToast.display(getContext(), values[0]);
        }

    }

    /**
     * Starts the service at Position, then records the running state and sets flag to 1 so the
     * next tap stops it.
     */
    private class Startservice extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            DcerpcHandle handle = null;
            try {
                handle = DcerpcHandle
                        .getHandle("ncacn_np:" + Host + "[\\pipe\\svcctl]", getNtlmAuthentication("", User, Pass));

                rpc.policy_handle policy_handle = new rpc.policy_handle();
                Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\"
                        + Host, null, Svcctl.SC_MANAGER_ALL_ACCESS,
                        policy_handle);

        /* open a service control manager handle on which we can send messages */
                handle.sendrecv(openSCManager);
                if (openSCManager.retval != 0) {
                    throw new SmbException(
                            openSCManager.retval, true);
                }

                final rpc.policy_handle policy_handle2 = new rpc.policy_handle();
                final Svcctl.OpenService openService1 = new Svcctl.OpenService(
                        policy_handle, lpenum1[Position].service_name,
                        Svcctl.SERVICE_ALL_ACCESS, policy_handle2);
                handle.sendrecv(openService1);

                // The service is started with an empty argument list.
                final String[] args = new String[0];
                StartServiceHdlr startService = new StartServiceHdlr(
                        policy_handle2, 0, args);
                handle.sendrecv(startService);
                if (startService.retval != 0) {
                    throw new SmbException(
                            startService.retval, true);
                }

                // The shared cache and flag are updated only after the start call returns zero.
                lpenum1[Position].status.current_state = EnumServiceStatus.SERVICE_RUNNING;
                publishProgress("Service successfully started");
                flag = 1;

            } catch (SmbException e) {
                // One specific return code, matched by the exception's message text, gets its own
                // toast; any other RPC failure is reported as a connection problem.
                if (e.getMessage().trim().equals("1056"))
                    publishProgress("Unable to start this service");
                else
                    publishProgress("Unable to connect the server");
                e.printStackTrace();
                return "failure";
            } catch (Exception e) {
                publishProgress("Unable to connect the server");
                e.printStackTrace();
                return "failure";
            } finally {
                AddHostActivity.closePipe(handle);
            }

            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            statebutton.setEnabled(true);
            if (result.equals("success")) {
                service_info_img.setBackgroundResource(R.drawable.run);
                statebutton.setBackgroundResource(R.color.stopped_color);
                statusinfo.setText("Running");
                statebutton.setText("STOP");
                ZAnalyticsEvents.addEvent(ZAEvents.SERVER_MONITOR.START_SERVICE);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            CustomToast.display(getContext(), values[0]);
        }
    }

    /**
     * Reads the service's start type and description with two size-then-fill query pairs, and
     * returns the decoded config or null.
     */
    public class Getstartuptype extends AsyncTask<Void, Void, ServiceStartupTypeHdlr.queryserviceconfig> {

        String error = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ServiceStartupTypeHdlr.queryserviceconfig doInBackground(Void... params) {

            DcerpcHandle handle = null;
            try {
                ServiceStartupTypeHdlr.queryserviceconfig qsc = null;
                error = Host + Domain + User + Pass;
                handle = DcerpcHandle
                        .getHandle("ncacn_np:" + Host + "[\\pipe\\svcctl]",
                                getNtlmAuthentication("", User, Pass));

                rpc.policy_handle policy_handle = new rpc.policy_handle();
                Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\"
                        + Host, null, Svcctl.SC_MANAGER_ALL_ACCESS,
                        policy_handle);

                handle.sendrecv(openSCManager);
                if (openSCManager.retval != 0) {
                    throw new SmbException(
                            openSCManager.retval, true);
                }

                rpc.policy_handle policy_handle_push_service = new rpc.policy_handle();
                // Opened with SERVICE_QUERY_CONFIG access only. Unlike the other tasks, it checks
                // the open result before querying.
                Svcctl.OpenService openService = new Svcctl.OpenService(
                        policy_handle, lpenum1[Position].service_name,
                        Svcctl.SERVICE_QUERY_CONFIG, policy_handle_push_service);
                handle.sendrecv(openService);
                if (openService.retval != 0) {
                    throw new SmbException(
                            openService.retval, true);
                }

                // the first query only returns the buffer size needed for the config
                ServiceStartupTypeHdlr.ServiceStartupType sst = new ServiceStartupTypeHdlr.ServiceStartupType(policy_handle_push_service, null, 0, 0);
                handle.sendrecv(sst);

                // When the size query reports 0 bytes, qsc stays null, the method still reads the
                // description, and then it returns null, so onPostExecute shows the error toast.
                int byteneeded=sst.bytes_needed;
                if(byteneeded!=0) {
                    byte[] buffer_q = new byte[byteneeded];
                    ServiceStartupTypeHdlr.ServiceStartupType sst1 = new ServiceStartupTypeHdlr.ServiceStartupType(policy_handle_push_service, buffer_q, byteneeded, 0);
                    handle.sendrecv(sst1);

                    for (byte b : buffer_q)
                        System.out.format("%d ", b);

                    NdrBuffer dest = new NdrBuffer(buffer_q, 0);
                    qsc = new ServiceStartupTypeHdlr.queryserviceconfig();
                    qsc.decode(dest);
                }

                // The description follows the same pattern: the first call sends no buffer to
                // learn the size, and the second passes a buffer of that size.
                descripbuffer=null;

                ServiceDescriptionHdlr.QueryServiceConfig2 svcdescription = new ServiceDescriptionHdlr.QueryServiceConfig2(policy_handle_push_service,Svcctl.SERVICE_CONFIG_DESCRIPTION,descripbuffer,0,0);
                handle.sendrecv(svcdescription);

                int descneeded=svcdescription.bytes_needed;

                descripbuffer=new byte[descneeded];
                svcdescription = new ServiceDescriptionHdlr.QueryServiceConfig2(policy_handle_push_service,Svcctl.SERVICE_CONFIG_DESCRIPTION,descripbuffer,descneeded,descneeded);
                handle.sendrecv(svcdescription);

                for (byte b : descripbuffer)
                    System.out.format("%d ", b);

                // servicedescr is replaced on every run that reaches this line, and onPostExecute
                // reads it.
                servicedescr=new ServiceDescriptionHdlr.servicedescription();
                NdrBuffer description = new NdrBuffer(descripbuffer, 0);
                servicedescr.decode(description);

                // For a start type other than 2, 3 or 4, startUpType(int) leaves strStartUp at its
                // previous value.
                if (qsc != null) {
                    strStartUp = startUpType(qsc.start_type);
                }
                return qsc;

            } catch (SmbException e) {
                error += e;
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                AddHostActivity.closePipe(handle);
            }
        }

        protected void onPostExecute(ServiceStartupTypeHdlr.queryserviceconfig result) {
            super.onPostExecute(result);

            // A non-null result means servicedescr was decoded earlier in the same run, so reading
            // its description here is in step.
            if (result != null) {
                startupTypeButton.setText(strStartUp);
                descriptioninfo.setText(servicedescr.description);
            } else if (getActivity() != null) {

                CustomToast.display(getActivity().getApplicationContext(), "Unable to get this Service startup type and description. Please check the server connection.");
            }
        }


    }

    /**
     * Records Position and refreshes everything shown for that entry. The names come from the
     * cached array, and the config and status come from the host.
     */
    public void setDetails(int i) {
        // Must be set before the tasks below start, because they read lpenum1[Position] in the
        // background.
        Position = i;

        if (AddHostActivity.isNetConnected(getContext())) {
            Getstartuptype type = new Getstartuptype();
            type.execute();
        } else {

            // A pending refresh is ended here because no query is started on this path to end it
            // later.
            if (refresh_flag) {
                swipeRefreshLayout.setRefreshing(false);
                refresh_flag = false;
            }

            CustomToast.display(getContext(), "No network connection");
        }



        // Names are filled from the cached array whether or not the network is available.
        servicenameinfo.setText(lpenum1[i].service_name);
        displaynameinfo.setText(lpenum1[i].display_name);

        String dispname = lpenum1[i].display_name;

        if (AddHostActivity.isNetConnected(getContext())) {
            new Getcurrentstatus().execute(lpenum1[i].service_name);
        } else {
            CustomToast.display(getContext(), "No network connection");
        }

    }

    /**
     * Queries the live state of the service at Position and sets the icon, label, button and flag
     * to match.
     */
    private class Getcurrentstatus extends AsyncTask<String, String, String> {
        Svcctl.service_status status;
        String service_name;

        @Override
        protected String doInBackground(String... args) {
            DcerpcHandle handle = null;
            try {

                handle = DcerpcHandle
                        .getHandle("ncacn_np:" + Host + "[\\pipe\\svcctl]", getNtlmAuthentication("", User, Pass));

                rpc.policy_handle policy_handle2 = new rpc.policy_handle();
                Svcctl.OpenSCManager openSCManager1 = new Svcctl.OpenSCManager("\\\\"
                        + Host, null, Svcctl.SC_MANAGER_ALL_ACCESS,
                        policy_handle2);

                handle.sendrecv(openSCManager1);
                if (openSCManager1.retval != 0) {
                    throw new SmbException(
                            openSCManager1.retval, true);
                }

                rpc.policy_handle policy_handle = new rpc.policy_handle();
                Svcctl.OpenService open = new Svcctl.OpenService(
                        policy_handle2, lpenum1[Position].service_name,
                        Svcctl.SERVICE_ALL_ACCESS, policy_handle);
                handle.sendrecv(open);

                // If an exception occurs before the query completes, the catch returns first, so
                // state keeps its previous value.
                status = new Svcctl.service_status();
                ServiceStatusHdlr service_status = new ServiceStatusHdlr(
                        policy_handle, status);
                handle.sendrecv(service_status);

            } catch (Exception e) {
                publishProgress("Unable to get the status of this service.");
                return null;
            } finally {
                AddHostActivity.closePipe(handle);
            }
            // Runs only after a successful query; this value drives onPostExecute.
            state = status.current_state;
            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            // A state of 0 means no query has ever succeeded, so the button stays hidden and flag
            // is unchanged.
            if (state != 0) {
                if (state == EnumServiceStatus.SERVICE_RUNNING) {
                    statebutton.setBackgroundResource(R.color.stopped_color);
                    service_info_img.setBackgroundResource(R.drawable.run);

                    statusinfo.setText("Running");
                    statebutton.setText("STOP");
                    flag = 1;

                } else if (state == EnumServiceStatus.SERVICE_STOPPED || state == 7) {

                    service_info_img.setBackgroundResource(R.drawable.stop);
                    statusinfo.setText("Stopped");
                    statebutton.setText("START");
                    statebutton.setBackgroundResource(R.color.running_color);
                    flag = 0;
                } else {
                    if (lpenum1[Position].status.current_state == EnumServiceStatus.SERVICE_RUNNING) {
                        statusinfo.setText("Running");
                        service_info_img.setBackgroundResource(R.drawable.run);
                    } else {
                        service_info_img.setBackgroundResource(R.drawable.stop);
                        statusinfo.setText("Stopped");
                    }
                }

                // The first successful status query makes the start/stop button available.
                statebutton.setVisibility(View.VISIBLE);
            }

            // Ends a swipe refresh once the status step finishes; when the query failed, the
            // failure toast has already been posted by then.
            if (refresh_flag) {

                if (getActivity() == null) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);

                CustomToast.display(getActivity().getApplicationContext(), "Refresh Success");
                refresh_flag = false;
            }
        }


        @Override
        protected void onProgressUpdate(String... values) {

            // Reached only from the failure path in doInBackground; it resets the button text to
            // START along with the toast.
            if (getActivity() == null) {
                return;
            }
            statebutton.setText("START");
            CustomToast.display(getActivity().getApplicationContext(), values[0]);
        }


    }

    /**
     * Checks that the host is reachable with the stored credentials before any detail query runs,
     * and on success hands off to setDetails.
     */
    public class Authenticate extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the network call, so the names appear right away;
            // serviceIndex must be within the array bounds.
            servicenameinfo.setText(lpenum1[serviceIndex].service_name);
            displaynameinfo.setText(lpenum1[serviceIndex].display_name);

        }

        @Override
        protected String doInBackground(String... params) {

            // A detached fragment or a missing network returns "failed" without opening a pipe.
            if (getActivity() == null) {
                return "failed";
            }

            if (AddHostActivity.isNetConnected(getActivity().getApplicationContext())) {

                DcerpcHandle handle = null;
                try {

                    handle = DcerpcHandle
                            .getHandle("ncacn_np:" + Host + "[\\pipe\\svcctl]", getNtlmAuthentication("", User, Pass));

                    rpc.policy_handle policy_handle1 = new rpc.policy_handle();
                    Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\"
                            + Host, null, Svcctl.SC_MANAGER_ALL_ACCESS,
                            policy_handle1);

                    // Opening the control manager is the whole probe; nothing else is queried on
                    // this handle.
                    handle.sendrecv(openSCManager);
                    if (openSCManager.retval != 0) {
                        throw new SmbException(
                                openSCManager.retval, true);
                    }

                    // finally still closes the pipe after this return.
                    return "Success";

                } catch (IOException e) {
                    e.printStackTrace();
                    return "failed";
                } finally {
                    AddHostActivity.closePipe(handle);
                }

            } else {
                return "failed";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            // The result may arrive after the fragment has left its activity, so the views are
            // touched only while it is added.
            if (isAdded()) {

                // The comparison is case-sensitive and must match the "Success" returned above.
                if (result.equals("Success")) {

                    setDetails(serviceIndex);

                } else {

                    if (refresh_flag) {
                        swipeRefreshLayout.setRefreshing(false);
                        refresh_flag = false;
                    }
                    Toast.makeText(getActivity().getApplicationContext(), "Connection to Server Failed",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Every caller in this class passes an empty domain.
     */
    public static NtlmPasswordAuthentication getNtlmAuthentication(
            String domain, String user, String pass) {
        return new NtlmPasswordAuthentication(domain, user, pass);
    }

    /**
     * Maps a numeric start type to its name and also stores it in strStartUp. For example, 3 gives
     * "Manual"; any value other than 2, 3 or 4 returns the previous strStartUp unchanged.
     */
    private String startUpType(int startuptype) {

        switch (startuptype) {
            case 2:
                strStartUp = "Automatic";
                break;

            case 3:
                strStartUp = "Manual";
                break;

            case 4:
                strStartUp = "Disabled";
                break;

        }

        return strStartUp;
    }

    /**
     * Replaces the shared list and credentials for every instance. arr must hold at least size
     * elements; only the first size references are copied into a new array, and a size of 0 leaves
     * no valid position.
     */
    public static void set(EnumServiceStatus[] arr, int size, String HOST, String USERNAME, String PASSWORD) {
        lpenumlength = size;
        lpenum1 = new EnumServiceStatus[size];
        Host = HOST;
        User = USERNAME;
        Pass = PASSWORD;

        for (int i = 0; i < lpenumlength; i++) {
            lpenum1[i] = arr[i];
        }
    }

}
