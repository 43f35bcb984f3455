/*
 * Runs a repeated ping against a host that the user types, or that arrives as the "hostName"
 * argument, and lists each reply with summary statistics when the run ends. startPing checks the
 * input and starts ShowHostDetailsTask to resolve the address. It then resets the shared static
 * counters and schedules a Timer that, every 2000 ms, posts a new PingTask to the main thread
 * through the handler. Each PingTask runs the system ping command and hands its first recognised
 * output line to parseLine, which updates the counters and the packet list and calls stopPing on
 * fatal errors. stopPing cancels the timer, shows the statistics and restores the start button;
 * host suggestions come from HostDatabaseHelper, seeded in onCreate with saved server names.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.PingTool.BaseFragment;
import com.calvodex.serverhealthmonitor.PingTool.HostDatabaseHelper;
import com.calvodex.serverhealthmonitor.PingTool.PacketListAdapter;
import com.calvodex.serverhealthmonitor.PingTool.PingResultPacket;
import com.calvodex.serverhealthmonitor.PingTool.PingUtil;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.ServerModel;
import com.zoho.zanalytics.ZAEvents;
import com.zoho.zanalytics.ZAnalyticsEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "PingFragment";
    /**
     * FROM and TO map the "HOSTNAME" column of the host cursor onto the single text view of the
     * dropdown row layout.
     */
    private static final int[] TO = new int[]{android.R.id.text1};
    private static final String[] FROM = new String[]{"HOSTNAME"};
    /**
     * Run statistics shared by every PingTask of a run; startPing resets them, with timeMin and
     * timeMax set to sentinel values that showPingStats checks before showing times.
     */
    private static double timeAvg, timeMin, timeMax;
    private static long numPacketsSent = 0, numPacketsReceived = 0;
    //regex to extract packet details
    private static String initialLine = "PING\\b[^(]*\\(([^)]*)\\)\\s([^.]*)\\.";
    /**
     * Groups: 1 is the byte count before " bytes", 2 the address after "from " or inside
     * parentheses (3 and 4 are its two forms), 5 the icmp_seq number, and 6 the time after "time="
     * or a bare ".digits" value, which parseLine reads.
     */
    private static String pingOpLine = "(\\d+(?=\\sbytes)).*?(((?<=from\\s)[\\d\\.]+)|((?<=\\()[\\d\\.]+(?=\\)))).*?((?<=icmp_seq=)\\d+).*?((?<=time=)\\d+(\\.\\d*)?|\\.\\d+)";
    private static String unknownHostLine = "(?i)(unknown\\shost)";
    private static String networkUnreachableLine = "(?i)(Network.*unreachable)";
    /**
     * Matches a sequence number followed later on the same line by "Host Unreachable".
     */
    private static String hostUnreachableLine = "((?<=icmp_seq=)\\d+).*?(Host\\sUnreachable)";
    /**
     * Matches a summary line reporting 100% packet loss, capturing the transmitted count, received
     * count and total time.
     */
    private static String timeoutLine = "(.*?(\\d+)\\spackets\\stransmitted.*?(\\d+)\\sreceived.*?100%\\spacket\\sloss.*?time\\s(\\d+ms))";

    /**
     * Compiled once and shared; every pattern is applied to one output line at a time.
     */
    private static Pattern initialStringPattern = Pattern.compile(initialLine, Pattern.MULTILINE);
    private static Pattern pingLineOp = Pattern.compile(pingOpLine, Pattern.MULTILINE);
    private static Pattern unknownHost = Pattern.compile(unknownHostLine, Pattern.MULTILINE);
    private static Pattern networkUnreachable = Pattern.compile(networkUnreachableLine, Pattern.MULTILINE);
    private static Pattern timeout = Pattern.compile(timeoutLine, Pattern.MULTILINE);
    private static Pattern hostUnreachable = Pattern.compile(hostUnreachableLine, Pattern.MULTILINE);

    /**
     * Created with no looper argument, so it posts to the thread that builds the fragment, which
     * lets timer ticks start AsyncTasks on the main thread.
     */
    private final Handler handler = new Handler();
    private Timer timer;
    private TimerTask timerTask;
    private AutoCompleteTextView etHostName;
    private Button bStartPing;
    private TextView tvHostName, tvIpAddress;
    private TextView tvMinTime, tvMaxTime, tvAvgTime;
    private TextView tvPacketSent, tvPacketReceived, tvPacketLoss;
    private LinearLayout layoutStatistics;
    private RecyclerView rvPacketList;
    private PacketListAdapter packetListAdapter;
    private ImageView ivSaveHost;
    private HostDatabaseHelper hostDatabaseHelper;
    private SimpleCursorAdapter simpleCursorAdapter;

    private View view;
    private ArrayList<ServerModel> serverModels = null;

    /**
     * Supplies the suggestion cursor as the user types; a null or empty constraint is passed on as
     * "" to fetchDataWithConstraints.
     */
    private FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            String str;
            if (constraint != null && constraint.length() > 0) {
                str = constraint.toString();
            } else {
                str = "";
            }
            return hostDatabaseHelper.fetchDataWithConstraints(str);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostDatabaseHelper = HostDatabaseHelper.getInstance(getActivity());
        // The dropdown starts with every saved host before any text is typed.
        simpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, hostDatabaseHelper.fetchAllHosts(), FROM, TO, Integer.MIN_VALUE);
        // The converter decides what text is placed in the field when a suggestion is picked.
        simpleCursorAdapter.setCursorToStringConverter(PingUtil.mCursorToStringConverter);
        packetListAdapter = new PacketListAdapter(getActivity());
        // Copies each saved server name into the host table so that it is offered as a suggestion;
        // an empty server list inserts nothing.
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
        databaseHelper.getWritableDatabase();
        serverModels = databaseHelper.getServers();
        if (serverModels.size() != 0) {
            for (int i = 0; i <= serverModels.size() - 1; i++) {
                hostDatabaseHelper.insertData(serverModels.get(i).getServername());
            }
        }
        databaseHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The inflated view is kept in a field and initFragment runs only on the first call, so
        // views, listeners and the packet list survive later view recreation.
        if (view == null) {
            view = inflater.inflate(R.layout.ping_fragment, null);
            initFragment();
        } else {
            // A reused view may still have its old parent. It must be detached before it is
            // returned, because a view can only have one parent.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The run ends with the screen, and the host suggestions' cursor is closed.
        if (timer != null) {
            timer.cancel();
        }
        // Replacing the cursor with null makes the adapter close the current suggestion cursor.
        simpleCursorAdapter.changeCursor(null);
    }

    /**
     * Binds the views and connects both adapters; when a "hostName" argument is present, the field
     * is filled and locked and a run starts at once.
     */
    private void initFragment() {
        etHostName = view.findViewById(R.id.et_host);
        bStartPing = view.findViewById(R.id.b_submit_host);
        ivSaveHost = view.findViewById(R.id.iv_save_host);
        tvHostName = view.findViewById(R.id.tv_host_name);
        tvIpAddress = view.findViewById(R.id.tv_ip_address);
        tvMinTime = view.findViewById(R.id.tv_min_time);
        tvMaxTime = view.findViewById(R.id.tv_max_time);
        tvAvgTime = view.findViewById(R.id.tv_avg_time);
        tvPacketSent = view.findViewById(R.id.tv_packets_sent);
        tvPacketReceived = view.findViewById(R.id.tv_packets_received);
        tvPacketLoss = view.findViewById(R.id.tv_packet_loss);
        layoutStatistics = view.findViewById(R.id.layout_ping_statistics);
        bStartPing.setText(getResources().getString(R.string.b_start));
        bStartPing.setOnClickListener(this);
        ivSaveHost.setOnClickListener(this);
        etHostName.setAdapter(simpleCursorAdapter);
        simpleCursorAdapter.setFilterQueryProvider(mFilterQueryProvider);

        rvPacketList = view.findViewById(R.id.rv_ping_packets);
        LinearLayoutManager ll = new LinearLayoutManager(getActivity());
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        ll.scrollToPosition(0);
        rvPacketList.setLayoutManager(ll);
        rvPacketList.setHasFixedSize(true);
        rvPacketList.setItemAnimator(new DefaultItemAnimator());
        rvPacketList.setAdapter(packetListAdapter);
        packetListAdapter.notifyDataSetChanged();
        if (getArguments() != null) {
            String hostName = getArguments().getString("hostName");
            if (hostName != null) {
                etHostName.setText(hostName);
                etHostName.setEnabled(false);
                startPing(hostName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The statistics panel is hidden on every click and only showPingStats makes it visible
        // again.
        layoutStatistics.setVisibility(View.GONE);
        ((MainActivity) getActivity()).hideKeyboard();
        switch (v.getId()) {
            case R.id.b_submit_host: {
                String hostName = etHostName.getText().toString();
                // The button label is the run state: the stop label means a run is active, so this
                // click stops it.
                if (bStartPing.getText().equals(getString(R.string.b_stop))) {
                    stopPing();
                } else {
                    // The previous run's packets are cleared before a new run starts.
                    packetListAdapter.clearPacketList();
                    startPing(hostName);
                }
                break;
            }
            case R.id.iv_save_host: {
                try {
                    // insertData returns the new row id, and -1 means no row was added, so no
                    // toast is shown; any exception is only logged.
                    long id = hostDatabaseHelper.insertData(etHostName.getText().toString());
                    if (id != -1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.status_host_saved), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error saving host");
                }
                break;
            }
        }
    }

    /**
     * This method starts the ping request once it is initiated.
     * @param host user input value for host name
     */
    private void startPing(String host) {
        // The old host labels are cleared first, so a rejected input leaves them empty.
        tvHostName.setText("");
        tvIpAddress.setText("");
        //check for validity of user input
        if (host == null || host.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.error_no_host), Toast.LENGTH_SHORT).show();
            return;
        }

        //check for network connectivity
        if (!PingUtil.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            return;
        }

        //check whether host name/IP of host is valid
        if (!host.matches("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")
                && !host.matches("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*$")) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_host), Toast.LENGTH_LONG).show();
            return;
        }
        //fetch ip address of host name
        new ShowHostDetailsTask().execute(host);
        // The counters are reset before the first tick runs, because even the zero-delay tick is
        // posted back to the main thread and so executes after startPing returns.
        numPacketsSent = 0;
        numPacketsReceived = 0;
        timeAvg = 0.0;
        // The minimum starts at the largest double so that the first reply replaces it.
        timeMin = Double.MAX_VALUE;
        timeMax = Double.MIN_VALUE;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // AsyncTask must be executed from the main thread and each instance runs
                        // only once, so every tick posts a fresh PingTask through the handler.
                        new PingTask().execute(host);
                    }
                });
            }
        };

        // The first tick fires immediately and then one fires every 2000 ms until stopPing cancels
        // the timer.
        timer.schedule(timerTask, 0, 2000);
        disableViews();
        ZAnalyticsEvents.addEvent(ZAEvents.SERVER_MONITOR.PING);
    }

    /**
     * Called from the stop button, from a failed lookup and from parseLine on fatal ping output.
     */
    private void stopPing() {
        timer.cancel();
        showPingStats();
        enableViews();
    }

    private void enableViews() {
        etHostName.setEnabled(true);
        bStartPing.setText(getString(R.string.b_start));
        bStartPing.setBackgroundResource(R.drawable.custom_button_start);
    }

    private void disableViews() {
        etHostName.setEnabled(false);
        bStartPing.setText(getString(R.string.b_stop));
        bStartPing.setBackgroundResource(R.drawable.custom_button_stop);
    }

    /**
     * This method shows the detailed statistics of ping response after completing the process.
     */
    public void showPingStats() {
        if (numPacketsSent > 0) {
            tvPacketSent.setText(String.valueOf(numPacketsSent));
            tvPacketReceived.setText(String.valueOf(numPacketsReceived));
            tvPacketLoss.setText(String.format("%.2f", (((double) (numPacketsSent - numPacketsReceived) / (double) numPacketsSent) * 100)) + "%");
        }
        if (numPacketsReceived > 0 && timeMax != Double.MIN_VALUE && timeMin != Double.MAX_VALUE) {
            layoutStatistics.setVisibility(View.VISIBLE);
            tvMinTime.setText(timeMin + getResources().getString(R.string.label_ms));
            tvMaxTime.setText(timeMax + getResources().getString(R.string.label_ms));
            tvAvgTime.setText(String.format("%.2f", (timeAvg / (double) numPacketsReceived)) + getResources().getString(R.string.label_ms));
        }
    }

    //Class to fetch IP address of host name
    class ShowHostDetailsTask extends AsyncTask<String, Void, String> {

        private String ipAddress = "", hostName = "";

        @Override
        protected String doInBackground(String... strings) {
            try {
                InetAddress inetAddress = InetAddress.getByName(strings[0]);
                ipAddress = inetAddress.getHostAddress();
                hostName = inetAddress.getHostName();
            } catch (UnknownHostException e) {
                // Only an unknown-host failure returns a message; any other exception is printed
                // and ends like a success with empty address and name.
                return e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            super.onPostExecute(errorMsg);
            // The lookup can end after the screen was left, when there is nothing to show.
            if (!isAdded()) {
                return;
            }
            if (errorMsg != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown_host), Toast.LENGTH_LONG).show();
                stopPing();
                return;
            }
            tvIpAddress.setText(ipAddress);
            // A separate name is shown only when it differs from the address, for example when the
            // input was an address whose name lookup returned the address text itself.
            if (!hostName.equals(ipAddress)) {
                tvHostName.setText(hostName);
            }
        }
    }

    //Class to send ping packets
    class PingTask extends AsyncTask<String, String, Void> {
        Process mProcess;
        String hostName;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                hostName = params[0];
                ProcessBuilder processBuilder = new ProcessBuilder();
                // Error output is merged into standard output so that messages such as unknown
                // host reach the same read loop.
                mProcess = processBuilder.command("ping", "-c 1", "-w 2", hostName).redirectErrorStream(true).start();

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                    String line;
                    // Lines that match none of the five patterns are skipped; the first match is
                    // published and reading stops. If the stream ends with no match, nothing is
                    // recorded for this tick.
                    while ((line = bufferedReader.readLine()) != null) {
                        if (unknownHost.matcher(line).find()) {
                            publishProgress(line);
                            break;
                        }
                        if (pingLineOp.matcher(line).find()) {
                            publishProgress(line);
                            break;
                        }
                        if (timeout.matcher(line).find()) {
                            publishProgress(line);
                            break;
                        }
                        if (networkUnreachable.matcher(line).find()) {
                            publishProgress(line);
                            break;
                        }
                        if (hostUnreachable.matcher(line).find()) {
                            publishProgress(line);
                            break;
                        }
                    }
                } finally {
                    // The process is destroyed in finally, so it ends both when the loop breaks
                    // early and when reading fails.
                    mProcess.destroy();
                    mProcess = null;
                }
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // parseLine needs resources and views, so a line that arrives after the fragment is
            // detached is dropped.
            if (isAdded()) {
                parseLine(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * This method parses a line of ping output and records the response time.
         * @param line the line of ping output to be parsed
         * @return the status text or the unmatched line, or null
         */
        private String parseLine(String line) {
            Matcher m = initialStringPattern.matcher(line);
            Matcher ml = pingLineOp.matcher(line);
            Matcher ul = unknownHost.matcher(line);
            Matcher nu = networkUnreachable.matcher(line);
            Matcher tu = timeout.matcher(line);
            Matcher hu = hostUnreachable.matcher(line);
            // Every published line counts as a sent packet, including error and timeout lines.
            numPacketsSent++;
            // A reply is checked first. Example: a line with "time=12.3 ms" yields group 6 "12.3",
            // updates max and min, adds 12.3 to the sum and lists "Packet N" with "12.3 ms".
            if (ml.find()) {
                String timeString = ml.group(6);
                double time = Double.valueOf(timeString);
                numPacketsReceived++;
                if (time > timeMax) {
                    timeMax = time;
                }
                if (time < timeMin) {
                    timeMin = time;
                }
                timeAvg += time;
                packetListAdapter.add(new PingResultPacket(getResources().getString(R.string.label_packet) + " " + numPacketsSent, timeString + " " + getResources().getString(R.string.label_ms)));
            } else if (ul.find()) {
                packetListAdapter.add(new PingResultPacket(getResources().getString(R.string.error_unknown_host)));
                stopPing();
            } else if (nu.find()) {
                packetListAdapter.add(new PingResultPacket(getResources().getString(R.string.error_network_unreachable)));
                stopPing();
            } else if (hu.find()) {
                packetListAdapter.add(new PingResultPacket(getResources().getString(R.string.error_destination_host_unreachable)));
                stopPing();
            } else if (tu.find()) {
                packetListAdapter.add(new PingResultPacket(getResources().getString(R.string.label_packet) + " " + numPacketsSent, getResources().getString(R.string.error_ping_timeout)));
            } else if (m.find()) {
                packetListAdapter.add(new PingResultPacket(getResources().getString(R.string.status_pinging)));
                return "Pinging....";
            } else if (line.equals("")) {
                stopPing();
                return line;
            } else {
                packetListAdapter.add(new PingResultPacket(line));
                return line;
            }
            return null;
        }
    }
}
