/*
 * Lists the favourite servers from the local database and keeps each row's up/down mark current
 * with a background ping sweep (UpdateStatus), which fills the up and down counters shown in the
 * host activity's layout. A tap on a row's star flips the favourite in the database and in the
 * model. Any other tap pings the host, opens its service control manager over the svcctl named
 * pipe and enumerates its services, then starts Intermediate with the connection details. A long
 * press opens a bottom sheet whose delete and edit choices come back through deletedetails and
 * editdetails. Taps cancel a running sweep, and update() always cancels the previous sweep before
 * starting a new one.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.calvodex.serverhealthmonitor.Activities.AddHostActivity;
import com.calvodex.serverhealthmonitor.Activities.Intermediate;
import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.Encryptor;
import com.calvodex.serverhealthmonitor.EnumServiceStatus;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.ServerModel;
import com.calvodex.serverhealthmonitor.Svcctl;
import com.calvodex.serverhealthmonitor.slidingtab.ServiceDetailFrag;
import com.calvodex.serverhealthmonitor.slidingtab.ServiceListActivityFrag;
import com.zoho.zanalytics.ZAEvents;
import com.zoho.zanalytics.ZAnalyticsEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.rpc;
import jcifs.smb.SmbException;

/**
 * Expects to be hosted by MainActivity: onCreateView casts the activity, and setView looks up the
 * counter views in the activity's layout rather than in this fragment's view.
 */
public class FavList extends Fragment {

    /**
     * Reassigned in onResume, on a star tap and in deletedetails; the sweep's onProgressUpdate
     * writes through whichever helper is current.
     */
    DatabaseHelper db;
    private RecyclerView recyclerView;
    private ServerListAdapter mAdapter;
    private TextView server_count,up_disp,down_disp;
    private CoordinatorLayout coordinator_layout;
    /**
     * Set to true when an AddingServer task starts and back to false at the end of its
     * onPostExecute.
     */
    Boolean asyncTaskEnabled =false;

    private TextView up_title,down_title;

    /**
     * Backs the adapter and is replaced in onResume and deletedetails; click positions and sweep
     * indexes are looked up in it.
     */
    private ArrayList<ServerModel> serverlist = null;
    /**
     * The current status sweep; null until the first update(), then replaced, after a cancel, by
     * each later call.
     */
    UpdateStatus updateStatus;

    /**
     * Running totals for the current sweep, reset in onResume and in each sweep's onPreExecute
     * before any result arrives.
     */
    int upcount=0,downcount=0;
    /**
     * Static flag: 1 while a sweep runs, 0 after one finishes normally; a cancelled sweep leaves
     * it at 1, since onCancelled does nothing.
     */
    static int async_update;
    MainActivity mainActivity;
    Snackbar snackbar;

    // initialize variable for srvcctl ping
    BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Arguments for the service enumeration calls in AddingServer; pBuffer is replaced there by a
     * buffer sized from the first reply's bytes_needed.
     */
    int sizeNeeded =0,returned=0,resume =0;
    /**
     * Connection details of the last tapped host, filled in by the click handler and written again
     * by AddingServer.doInBackground before they go into the Intent.
     */
    String host=null,domain=null,user=null,pass=null,permission=null;
    byte[] pBuffer = null;
    /**
     * ping child process started by ping(); destroyed and cleared once its output has been read.
     */
    Process checkProcess;
    /**
     * Favourite flags are stored as strings, so each check compares them with these values using
     * equals.
     */
    String isFavourited = "1", isNotFavourited = "0";
    private static String initialLine = "PING\\b[^(]*\\(([^)]*)\\)\\s([^.]*)\\.";
    private static Pattern initialStringPattern = Pattern.compile(initialLine, Pattern.MULTILINE);
    /**
     * Recognises a reply line, capturing the byte count before "bytes", the address after "from"
     * or inside parentheses, the icmp_seq number and the time; a line such as "64 bytes from <ip>:
     * icmp_seq=1 ttl=64 time=0.5 ms" yields 64, the address, 1 and 0.5.
     */
    private static String pingOpLine = "(\\d+(?=\\sbytes)).*?(((?<=from\\s)[\\d\\.]+)|((?<=\\()[\\d\\.]+(?=\\)))).*?((?<=icmp_seq=)\\d+).*?((?<=time=)\\d+(\\.\\d*)?|\\.\\d+)";
    /**
     * Both this pattern and the next are case-insensitive; a hit on either ends the read loop with
     * the host counted as down.
     */
    private static String unknownHostLine = "(?i)(unknown\\shost)";
    private static String networkUnreachableLine = "(?i)(Network.*unreachable)";
    /**
     * Matches the summary line only when loss is 100%, capturing the transmitted and received
     * counts and the total time with its "ms" suffix.
     */
    private static String timeoutLine = "(.*?(\\d+)\\spackets\\stransmitted.*?(\\d+)\\sreceived.*?100%\\spacket\\sloss.*?time\\s(\\d+ms))";
    /**
     * Matches a per-packet error line, capturing its icmp_seq number before "Host Unreachable".
     */
    private static String hostUnreachableLine = "((?<=icmp_seq=)\\d+).*?(Host\\sUnreachable)";
    /**
     * Compiled once and shared by every sweep and by ping(); each pattern is tested against one
     * output line at a time with find().
     */
    private static Pattern pingLineOp = Pattern.compile(pingOpLine, Pattern.MULTILINE);
    private static Pattern unknownHost = Pattern.compile(unknownHostLine, Pattern.MULTILINE);
    private static Pattern networkUnreachable = Pattern.compile(networkUnreachableLine, Pattern.MULTILINE);
    private static Pattern timeout = Pattern.compile(timeoutLine, Pattern.MULTILINE);
    private static Pattern hostUnreachable = Pattern.compile(hostUnreachableLine, Pattern.MULTILINE);
    /**
     * Inside UpdateStatus this name refers to the task's own servercount field, which hides this
     * one.
     */
    int servercount;

    Typeface header_font_type;
    /**
     * Decrypts the stored password before it is handed to the connection task.
     */
    Encryptor encryptor = Encryptor.INSTANCE;

    /**
     * Receives the row view and its position, plus, for taps, the motion event, so the caller can
     * hit-test a child view such as the star.
     */
    public static interface ClickListener {
        public void onClick(View view, int position, MotionEvent e);

        public void onLongClick(View view, int position);
    }

    /**
     * Turns touches on the list into tap and long-press callbacks by passing each event to a
     * GestureDetector; because it never claims the gesture, the RecyclerView still scrolls.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        /**
         * Checks if the given location on the screen is within the bounds of the
         * specified view.
         *
         * @param view  The view to compare
         * @param event A motion event referring to the absolute location of a touch
         * @return true if the given coordinates are within the view's bounds
         */
        public static boolean isViewClicked(View view, MotionEvent event) {
            // Both sides use screen coordinates (the global visible rect and getRawX/getRawY), so
            // parent offsets and list scrolling don't affect the test.
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            return rect.contains((int) event.getRawX(), (int) event.getRawY());
        }

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report the
            // finger-up of a tap, which onInterceptTouchEvent turns into onClick.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press fires from the detector's own timer, so the row is found here
                    // from the press coordinates.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is fed only events that land on a row; the click fires for the event it
            // reports as a tap, and that up event is passed on for the star hit-test.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child), e);
            }
            // Returning false leaves the gesture to the RecyclerView, so scrolling and flinging
            // work as usual.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    public FavList() {

    }

    /**
     * Inflates the list and wires its touch handling; the data, the adapter and the first sweep
     * come later in onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.content_main, container, false);

        mainActivity = (MainActivity)getActivity();

        recyclerView = v.findViewById(R.id.recycle);
        // The counter and coordinator views come from the activity's layout, not from v, so they
        // must already exist in the host activity at this point.
        setView();

//changes recyclerview onClickListner
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position, MotionEvent e) {
                // A running sweep is stopped before any action, so its late results can't touch
                // the rows; the star path restarts it, and a failed connect does so in
                // AddingServer.onPostExecute.
                if (updateStatus.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    updateStatus.cancel(true);
                }
                //Onclick  srvccl_List of servers
                RelativeLayout fav_holder = view.findViewById(R.id.fav_holder);
                ImageView fav_img = view.findViewById(R.id.fav_image);
                // A tap on the star switches the favourite, as on the server list; any other tap connects.
                if (RecyclerTouchListener.isViewClicked(fav_holder, e)) {
                    // The new state goes to both the database and the model, so a later rebind
                    // shows the same icon; unstarring keeps the row in this list until
                    // getFavouriteServers is called again in onResume or deletedetails.
                    ServerModel server = serverlist.get(position);
                    db = new DatabaseHelper(getActivity().getApplicationContext());
                    db.getWritableDatabase();
                    if (server.getFavourite().equals(isNotFavourited)) {
                        db.updateFavourite(server.getServername(), isFavourited);
                        server.setFavourite(isFavourited);
                        fav_img.setImageResource(R.drawable.favourite_selected);
                    } else {
                        db.updateFavourite(server.getServername(), isNotFavourited);
                        server.setFavourite(isNotFavourited);
                        fav_img.setImageResource(R.drawable.favourite_unselect);
                    }
                    // Records the star change as an analytics event, whichever way it went.
                    ZAnalyticsEvents.addEvent(ZAEvents.SERVER_MONITOR.FAVOURITE_SERVER);
                    db.close();
                    // No connect follows a star, so a sweep stopped by this tap is started again.
                    if (updateStatus.isCancelled()) {
                        update();
                    }
                    return;
                }
                // The host name is trimmed, and the trimmed name is used to look up the domain,
                // user and stored password, which is decrypted before use.
                ServerModel servermodel = serverlist.get(position);
                host = servermodel.getServername().trim();
                // Kept in the field so AddingServer.onPostExecute can pass it on to Intermediate.
                permission=servermodel.getPermission();
                domain = db.getDomainName(host);
                user = db.getUserName(host);
                pass = db.getPassword(host);
                pass=encryptor.decrypt(pass);
                db.close();



                // Without a network the tap only shows a toast, and the sweep stopped above is not
                // restarted here.
                if (!AddHostActivity.isNetConnected(getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity().getApplicationContext(), "No network connection", Toast.LENGTH_SHORT).show();

                } else {
                    // Parameters are read by index in doInBackground, so this order (host, domain,
                    // user, pass) must be kept.
                    new AddingServer().execute(new String[]{host, domain, user, pass});
                }

            }

            @Override
            public void onLongClick(View view, int position) {
                // Up or down is inferred from the drawable the status bar shows, by comparing
                // constant states with the "not active" drawable; any other background counts as
                // up.
                LinearLayout status_bar = view.findViewById(R.id.status_bar);
                String status;
                Drawable.ConstantState constantState = status_bar.getBackground().getConstantState();
                if (constantState == getResources().getDrawable(R.drawable.round_corners_notactive).getConstantState()) {
                    status = "down";
                } else {
                    status = "up";
                }

                ServerModel servermodel = serverlist.get(position);
                String host_name = servermodel.getServername();
                Bundle bundle = new Bundle();
                bundle.putString("host", host_name);
                bundle.putString("status", status);
                //Create the host BottomShetDialogFragment and show it
                bottomSheetDialogFragment = new HomeBottomSheetDialogFragment();
                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(),bottomSheetDialogFragment.getTag());
            }
        }));

        return v;
    }


    /**
     * Runs the sweep on the thread pool executor rather than the default serial one, so it can run
     * at the same time as an AddingServer task.
     */
    public void update() {
        // Only the newest sweep may write the rows and counters.
        if (updateStatus != null) {
            updateStatus.cancel(true);
        }
        updateStatus = new UpdateStatus();
        updateStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});

    }

    public void setView(){

        server_count = getActivity().findViewById(R.id.server_count);
        up_disp = getActivity().findViewById(R.id.up_count);
        down_disp = getActivity().findViewById(R.id.down_count);
        coordinator_layout = getActivity().findViewById(R.id.coordinator_layout);

    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads the favourites on every resume, so changes made on other screens show up here.
        db = new DatabaseHelper(getActivity().getApplicationContext());
        db.getWritableDatabase();
        serverlist = db.getFavouriteServers();

        //checks the datbase for list and incresing the server count
        if (serverlist.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), "No Favourite Servers", Toast.LENGTH_SHORT).show();}
        // The total shows the number of favourites; up and down start at zero and are counted up
        // by the sweep started at the end of this method.
        server_count.setText(String.valueOf(serverlist.size()));

        // A new adapter over the new list keeps click positions and sweep indexes tied to the
        // current serverlist.
        mAdapter = new ServerListAdapter(serverlist);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        db.close();

        upcount = 0;
        downcount = 0;
        up_disp.setText("0");
        down_disp.setText("0");
        update();
    }


    /**
     * Binds each ServerModel to a serverlist_row view, setting the status bar from its "up"/"down"
     * string and the star from its favourite flag.
     */
    public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.MyViewHolder> {

        private ArrayList<ServerModel> serverList;
        private int lastPosition = -1;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout container;
            public LinearLayout status_bar;
            public TextView server_title;
            public ImageView fav_icon;

            public MyViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                status_bar = view.findViewById(R.id.status_bar);
                server_title = view.findViewById(R.id.servertxt);
                fav_icon = view.findViewById(R.id.fav_image);
            }
        }


        public ServerListAdapter(ArrayList<ServerModel> serverList) {
            this.serverList = serverList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.serverlist_row, parent, false);
            return new MyViewHolder(itemView);

        }


        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Every bind animates, including rebinds caused by notifyItemChanged during a sweep,
            // so a row slides in again when its status is updated.
            setAnimation(holder.container, position);
            ServerModel servermodel = serverList.get(position);

            String favourite = servermodel.getFavourite();
            String status = servermodel.getStatus();

            holder.server_title.setText(servermodel.getServername());

            // A status other than "up" or "down" leaves the recycled view's previous background in
            // place.
            if (status.equals("up")) {
                holder.status_bar.setBackgroundResource(R.drawable.round_corners_active);
            }
            if (status.equals("down")) {
                holder.status_bar.setBackgroundResource(R.drawable.round_corners_notactive);
            }

         //marks the favourite servers
            if(favourite.equals(isFavourited)) {
                holder.fav_icon.setImageResource(R.drawable.favourite_selected);
            } else {
                holder.fav_icon.setImageResource(R.drawable.favourite_unselect);
            }
        }

        private void setAnimation(View viewToAnimate, int position)
        {
            // Alternates the direction by position: even positions slide in from the left, odd
            // ones from the right; for example, position 3 gives (3+1)%2 == 0, so it slides in
            // from the right.
            if((position+1)%2==0) {
                Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_right);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
            else {
                Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_left);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }

        @Override
        public int getItemCount() {
            return serverList.size();
        }
    }

    //deletes  the details based on the status response on main activity
    public void deletedetails(Boolean response){
        bottomSheetDialogFragment.dismiss();
        if(response){
            db = new DatabaseHelper(getActivity().getApplicationContext());
            db.getWritableDatabase();
            serverlist = db.getFavouriteServers();

            //checks the datbase for list and incresing the server count
            if (serverlist.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), "No Favourite Servers", Toast.LENGTH_SHORT).show();}

            mAdapter = new ServerListAdapter(serverlist);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            server_count.setText(String.valueOf(serverlist.size()));
            db.close();
            update();
        }
    }


    //invokes the edit activity for the host
    public void editdetails(String host_name){
        bottomSheetDialogFragment.dismiss();
        mainActivity.invokeEditActivity(host_name);
    }


    //***********************  @SRVCCTL  ****************************
    public class UpdateStatus extends AsyncTask<String, String, String> {
        int servercount;
        String st = null;
        int status_flag;
        String host;
        String domain;
        String user;
        String pass;
        DatabaseHelper db_temp;
        // Each sweep reads the list it started with and runs its own ping process.
        ArrayList<ServerModel> list = serverlist;
        Process mProcess;


        protected void onPreExecute() {
            upcount = 0;
            downcount = 0;
            up_disp.setText("0");
            down_disp.setText("0");
            async_update = 1;

        }

        protected String doInBackground(String... params) {
            // The count is fixed when the sweep starts; isCancelled is checked before each host,
            // so a cancelled sweep stops after the ping it is running.
            servercount = list.size();
            for (int i = 0; i <= servercount - 1 && !isCancelled(); i++) {

                // Each host starts as down (0); only a matching reply line raises it to 1.
                status_flag = 0;
                host = list.get(i).getServername();
                try {
                    // Runs the system ping for one packet with a 2-second deadline; each option is
                    // passed as one argument such as "-c 1", and stderr is merged so error
                    // messages also reach the patterns.
                    mProcess = new ProcessBuilder().command("ping", "-c 1", "-w 2", host).redirectErrorStream(true).start();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                        String line;
                        // Reads until the first line that settles the outcome; lines that match no
                        // pattern, such as the PING header, are skipped, and output that ends
                        // without a match leaves the host down.
                        while ((line = reader.readLine()) != null) {
                            if (unknownHost.matcher(line).find()) {
                                break;
                            } else if (pingLineOp.matcher(line).find()) {
                                status_flag = 1;
                                break;
                            } else if (timeout.matcher(line).find()) {
                                break;
                            } else if (networkUnreachable.matcher(line).find()) {
                                break;
                            } else if (hostUnreachable.matcher(line).find()) {
                                break;
                            }
                        }
                    } finally {
                        // The process is destroyed as soon as a result is known, without waiting
                        // for ping's summary.
                        if (mProcess != null) {
                            mProcess.destroy();
                        }
                        mProcess = null;
                    }
                } catch (IOException e) {
                }
                // Published for every host, including when ping couldn't start, so after a sweep
                // that isn't cancelled the up and down counts add up to the list size.
                publishProgress(String.valueOf(i), String.valueOf(status_flag));

            }
            return null;
        }

        protected void onPostExecute(String result) {
            async_update = 0;
        }

        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // A cancelled sweep's late results are dropped, so the index refers to the list this
            // live sweep started with, which is still the serverlist field.
            if (isCancelled()) {
                return;
            }
            // Values arrive as strings: the index into the list, then 1 for up and anything else
            // for down.
            int id = Integer.parseInt(values[0]);
            int status = Integer.parseInt(values[1]);
            ServerModel servermodel = serverlist.get(id);
            if(status == 1) {
                servermodel.setStatus("up");

                // The result is saved through the outer db helper, and the row at that index is
                // redrawn with the model passed as the payload.
                db.updateServer(servermodel);
                mAdapter.notifyItemChanged(id, servermodel);
                upcount++;
                up_disp.setText(String.valueOf(upcount));
            }
            else {
                servermodel.setStatus("down");

                db.updateServer(servermodel);
                mAdapter.notifyItemChanged(id, servermodel);
                downcount++;
                down_disp.setText(String.valueOf(downcount));
            }
        }
    }

    /**
     * The same single-packet check as the sweep, run synchronously from AddingServer's worker
     * thread; it returns true only when a reply line is seen, and false on unknown host, full
     * loss, unreachable, no match or IOException.
     */
    private boolean ping(String hostname){
        boolean isPing = false;
        try {
            checkProcess = new ProcessBuilder().command("ping", "-c 1", "-w 2",hostname).redirectErrorStream(true).start();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()));
                String line;
                while ((line=reader.readLine()) != null) {

                    if (unknownHost.matcher(line).find()) {
                        break;
                    }
                    else if (pingLineOp.matcher(line).find()) {
                        isPing = true;
                        break;
                    }
                    else if(timeout.matcher(line).find()){
                        break;
                    }
                    else if(networkUnreachable.matcher(line).find()){
                        break;
                    }
                    else if( hostUnreachable.matcher(line).find()){
                        break;
                    }
                }
            }
            finally {
                if(checkProcess != null){
                    checkProcess.destroy();
                }
                checkProcess=null;
            }

        }catch (IOException e) {
        }
        return isPing;
    }


    /**
     * Connects to one host: pings it, opens the service control manager with NTLM credentials,
     * lists all services, passes them to the service list and detail fragments, then opens
     * Intermediate; on failure it shows a toast and restarts the sweep.
     */
    public class AddingServer extends AsyncTask<String, Void, Integer> {
        int flag;
        protected void onPreExecute() {
            // Shows an indefinite snackbar that stays until onPostExecute dismisses it.
            asyncTaskEnabled =true;
            super.onPreExecute();
            snackbar = Snackbar.make(coordinator_layout, "CONNECTING..", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Action", null).show();
        }
        protected Integer doInBackground(String... params) {
            // Writes the shared outer fields again, so onPostExecute puts these same values into
            // the Intent.
            host = params[0];
            domain = params[1];
            user = params[2];
            pass = params[3];
            flag=0;

            if (ping(host)) {
                DcerpcHandle handle = null;
                try {
                    rpc.policy_handle policy_handle = new rpc.policy_handle();
                    // The server name is given in UNC form, with a leading double backslash.
                    Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\" + host, null, Svcctl.SC_MANAGER_ALL_ACCESS, policy_handle);
                    handle = DcerpcHandle.getHandle("ncacn_np:" + host + "[\\pipe\\svcctl]", AddHostActivity.getNtlmAuthentication(domain, user, pass));
                    handle.sendrecv(openSCManager);
                    // A nonzero return code becomes an SmbException, which the catch below logs,
                    // leaving flag at 0.
                    if (openSCManager.retval != 0) {
                        throw new SmbException(openSCManager.retval, true);
                    }

                    // Two-step enumeration: the first call sends a buffer size of zero to learn
                    // bytes_needed, and the second sends a buffer of exactly that size to receive
                    // the entries.
                    Svcctl.EnumServicesStatus enumServices = new Svcctl.EnumServicesStatus(policy_handle, 0x30, EnumServiceStatus.SERVICE_STATE_ALL, 0, pBuffer, sizeNeeded, returned, resume);
                    handle.sendrecv(enumServices);
                    pBuffer = new byte[enumServices.bytes_needed];
                    enumServices = new Svcctl.EnumServicesStatus(policy_handle, 0x30, EnumServiceStatus.SERVICE_STATE_ALL, pBuffer.length, pBuffer, sizeNeeded, returned, resume);
                    handle.sendrecv(enumServices);
                    handle.close();
                    // Decodes services_returned entries, one after another, from the same
                    // NdrBuffer starting at offset 0.
                    NdrBuffer buf = new NdrBuffer(pBuffer, 0);
                    EnumServiceStatus[] services = new EnumServiceStatus[enumServices.services_returned];
                    for (int i = 0; i < enumServices.services_returned; i++) {
                        services[i] = new EnumServiceStatus();
                        services[i].decode(buf);
                    }
                    // flag becomes 1 only after every step above has succeeded, and the static
                    // setters then receive the decoded array, its length and, for the detail
                    // fragment, the host and credentials.
                    flag=1;
                    ServiceListActivityFrag.setLpenum(services,services.length);
                    ServiceDetailFrag.set(services,services.length,host,user,pass);


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure, including when handle is still null because
                    // getHandle threw.
                    AddHostActivity.closePipe(handle);
                }

            }
            return flag;

        }
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            snackbar.dismiss();
            // On success the Intent carries the connection details, and FLAG_ACTIVITY_CLEAR_TOP
            // clears any activities above an existing Intermediate instead of stacking a new copy
            // on top of them.
            if(result==1){
               Intent i=new Intent(getActivity(),Intermediate.class);
               i.putExtra("Hostname",host);
               i.putExtra("Domain", domain);
               i.putExtra("User", user);
               i.putExtra("Pass", pass);
               i.putExtra("Permission", permission);
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(i);

            }else {
                Toast.makeText(getActivity().getApplicationContext(), "Unable to connect the server", Toast.LENGTH_SHORT).show();
                // A failed connect restarts the status sweep that the tap cancelled.
                update();
            }
            asyncTaskEnabled =false;
        }


    }

}
