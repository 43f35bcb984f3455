/*
 * Lists the stored servers, checks each with the system ping, and lets the user star a server,
 * open its menu or connect to it. onResume loads the servers from DatabaseHelper, builds a new
 * adapter and calls update, which cancels any earlier sweep and starts an UpdateStatus task that
 * marks each row up or down and writes the status back. A tap on the star toggles the favourite
 * flag. A tap elsewhere reads the stored credentials, and AddingServer pings the host, lists its
 * services over the svcctl pipe and opens Intermediate on success. The click handlers and both
 * task types share fields such as serverlist, db, host, user and pass.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.annotation.SuppressLint;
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

public class ServerList extends Fragment {
	/**
	 * Set to 1 when a sweep starts and back to 0 in onPostExecute. AsyncTask does not call
	 * onPostExecute for a cancelled task, so the value stays 1 after a cancel until some later
	 * sweep runs to its end.
	 */
	static int async_update;
	BottomSheetDialogFragment bottomSheetDialogFragment;
	Boolean asyncTaskEnabled = false;
	private RecyclerView recyclerView;
	private ServerListAdapter mAdapter;

	private TextView server_count, up_disp, down_disp;

	private TextView down_title, up_title;

	/**
	 * Rows shown by the adapter, reloaded from the database in onResume and deletedetails; the
	 * touch handlers and onProgressUpdate index into this list by adapter position.
	 */
	private ArrayList<ServerModel> serverlist = null;
	private CoordinatorLayout coordinator_layout;

	DatabaseHelper db;
	Process checkProcess;
	/**
	 * Up and down tallies of the current sweep; onPreExecute and onResume reset both to 0, and
	 * each progress update adds one to exactly one of them.
	 */
	int upcount = 0;
	int downcount = 0;
	int servercount;

	int edit_position;

	UpdateStatus updateStatus;

	Typeface header_font_type;
	Snackbar snackbar;

	private static String initialLine = "PING\\b[^(]*\\(([^)]*)\\)\\s([^.]*)\\.";
	/**
	 * Matches a ping reply line such as 64 bytes from a numeric address with icmp_seq=1 and
	 * time=0.84; its groups pick up the byte count, the address, the sequence number and the
	 * round-trip time.
	 */
	private static String pingOpLine = "(\\d+(?=\\sbytes)).*?(((?<=from\\s)[\\d\\.]+)|((?<=\\()[\\d\\.]+(?=\\)))).*?((?<=icmp_seq=)\\d+).*?((?<=time=)\\d+(\\.\\d*)?|\\.\\d+)";
	private static String unknownHostLine = "(?i)(unknown\\shost)";
	private static String networkUnreachableLine = "(?i)(Network.*unreachable)";
	/**
	 * Matches the summary of a ping that got no reply, for example 1 packets transmitted, 0
	 * received, 100% packet loss, time 0ms; a partial loss such as 50% does not match.
	 */
	private static String timeoutLine = "(.*?(\\d+)\\spackets\\stransmitted.*?(\\d+)\\sreceived.*?100%\\spacket\\sloss.*?time\\s(\\d+ms))";
	/**
	 * Matches a line with icmp_seq= followed later on the same line by Host Unreachable.
	 */
	private static String hostUnreachableLine = "((?<=icmp_seq=)\\d+).*?(Host\\sUnreachable)";
	private static Pattern initialStringPattern = Pattern.compile(initialLine, Pattern.MULTILINE);
	private static Pattern pingLineOp = Pattern.compile(pingOpLine, Pattern.MULTILINE);
	private static Pattern unknownHost = Pattern.compile(unknownHostLine, Pattern.MULTILINE);
	private static Pattern networkUnreachable = Pattern.compile(networkUnreachableLine, Pattern.MULTILINE);
	private static Pattern timeout = Pattern.compile(timeoutLine, Pattern.MULTILINE);
	private static Pattern hostUnreachable = Pattern.compile(hostUnreachableLine, Pattern.MULTILINE);

	/**
	 * Starting values passed to both EnumServicesStatus calls; pBuffer starts null and is replaced
	 * by a buffer of the size the server reports.
	 */
	int sizeNeeded = 0, returned = 0, resume = 0;

	/**
	 * Connection target and credentials: a tap fills them, AddingServer fills them again from its
	 * parameters, and onPostExecute reads them to build the Intermediate intent.
	 */
	String host = null, user = null, pass = null, domain = null;
	String permission = null;
	byte[] pBuffer = null;

	MainActivity mainActivity;

	/**
	 * Favourite flag values as stored in the database and in ServerModel; the star toggle writes
	 * only these two strings.
	 */
	String isFavourited = "1";
	String isNotFavourited = "0";
	Encryptor encryptor = Encryptor.INSTANCE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.content_main, container, false);
		recyclerView = layout.findViewById(R.id.recycle);
		mainActivity = (MainActivity) getActivity();

		// The counter views belong to the host activity, so they are looked up before any sweep
		// can write to them.
		setView();
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(),
				recyclerView, new ClickListener() {
			@Override
			public void onClick(View view, final int position,MotionEvent event) {

				// A running sweep is stopped before either branch. The star branch restarts it at
				// once; the connect branch restarts it only when AddingServer fails.
				if (updateStatus.getStatus().equals(AsyncTask.Status.RUNNING)) {
					updateStatus.cancel(true);
				}

				RelativeLayout fav_holder =view.findViewById(R.id.fav_holder) ;
				ImageView fav_img = view.findViewById(R.id.fav_image);

				// The star holder's screen rectangle picks the action: a tap inside it only
				// toggles the favourite, and a tap anywhere else in the row starts a connection.
				if (RecyclerTouchListener.isViewClicked(fav_holder,event)) {

					ServerModel server = serverlist.get(position);
					String serverName = server.getServername();
					String Fav = server.getFavourite();
					db = new DatabaseHelper(getActivity().getApplicationContext());
					db.getWritableDatabase();
					// Any value other than "0" counts as favourited and is switched to "0". The
					// model and the icon are changed in place, without notifying the adapter.
					if (Fav.equals(isNotFavourited)) {
						db.updateFavourite(serverName, isFavourited);
						server.setFavourite(isFavourited);
						fav_img.setImageResource(R.drawable.favourite_selected);
					} else {
						db.updateFavourite(serverName, isNotFavourited);
						server.setFavourite(isNotFavourited);
						fav_img.setImageResource(R.drawable.favourite_unselect);
					}
					ZAnalyticsEvents.addEvent(ZAEvents.SERVER_MONITOR.FAVOURITE_SERVER);

					db.close();
					// No connect follows a star, so a sweep stopped by this tap is started again.
					if (updateStatus.isCancelled()) {
						update();
					}
				} else {

					ServerModel server = serverlist.get(position);
					host = (server.getServername()).trim();
					permission = server.getPermission();
					// Uses the DatabaseHelper held in db from onResume or an earlier star tap; all
					// three lookups key on the trimmed host name.
					domain = db.getDomainName(host);
					user = db.getUserName(host);
					pass = db.getPassword(host);
					pass = encryptor.decrypt(pass);
					db.close();

					if (AddHostActivity.isNetConnected(getActivity().getApplicationContext())) {
						// execute uses AsyncTask's default serial executor while sweeps use the
						// thread pool, so a connect does not wait behind a sweep.
						new AddingServer().execute(host, domain, user, pass);
					} else {
						Toast.makeText(getActivity().getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onLongClick(View view, int position) {
				// The row's state is read back from its status bar drawable: a ConstantState equal
				// to that of round_corners_notactive means down, and anything else means up.
				LinearLayout ll = view.findViewById(R.id.status_bar);
				edit_position = position;
				String status = "up";

				Drawable.ConstantState state1 = ll.getBackground().getConstantState();
				Drawable.ConstantState state2 = getResources().getDrawable(R.drawable.round_corners_notactive).getConstantState();
				if (state1 == state2) {
					status = "down";
				}

				ServerModel server = serverlist.get(position);
				String hostname = server.getServername();
				Bundle bundle = new Bundle();
				bundle.putString("host", hostname);
				bundle.putString("status", status);

				// The bottom sheet gets the host name and status as arguments; editdetails and
				// deletedetails later dismiss this same instance.
				bottomSheetDialogFragment = new HomeBottomSheetDialogFragment();
				bottomSheetDialogFragment.setArguments(bundle);
				bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
			}
		}));

		return layout;
	}

	/**
	 * Pings one host and returns true only when a reply line is seen. Output is read line by line,
	 * and the first line matching any pattern decides. Unknown host, full packet loss, network or
	 * host unreachable, end of output or an IOException all give false. The finally block destroys
	 * the process however the loop ends.
	 */
	public boolean ping(String host) {

		Boolean isPing = false;

		try {
			checkProcess = new ProcessBuilder()
					.command("ping", "-c 1", "-w 2", host)
					.redirectErrorStream(true)
					.start();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()));
				String line=null;
				line = br.readLine();
				while (line != null) {
					if(unknownHost.matcher(line).find()) {
						break;
					}
					if(pingLineOp.matcher(line).find()) {
						isPing = true;
						break;
					}
					if(timeout.matcher(line).find()) {
						break;
					}
					if(networkUnreachable.matcher(line).find()) {
						break;
					}
					if(hostUnreachable.matcher(line).find()) {
						break;
					}
					line = br.readLine();
				}
			} finally {
				if(checkProcess != null) {
					checkProcess.destroy();
				}
				checkProcess = null;
			}

		} catch (IOException e) {}


		return isPing;
	}

	/**
	 * Pings every server in list order. Each result goes back to the UI thread as an index and
	 * flag pair, where counters, database and rows are updated. Each sweep reads the list it
	 * started with and runs its own ping process.
	 */
	public class UpdateStatus extends AsyncTask<String, String, String> {

		int servercount;
		String st = null;
		/**
		 * Captured when the task is built, so a sweep keeps the list it started with even if
		 * serverlist is later replaced.
		 */
		ArrayList<ServerModel> list = serverlist;
		Process mProcess;
		@Override
		protected void onPreExecute() {
			// Each sweep counts from zero, so the totals shown always belong to a single sweep.
			upcount = 0;
			downcount = 0;
			up_disp.setText("0");
			down_disp.setText("0");
			async_update = 1;
		}

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params) {
			int status_flag;
			String host;
			servercount = list.size();
			// isCancelled is checked before each host, so a cancelled sweep starts no further
			// pings.
			for (int i = 0; i <= servercount - 1 && !isCancelled(); i++) {
				status_flag = 0;
				host = (list.get(i).getServername());
				try {

					mProcess = new ProcessBuilder()
							.command("ping", "-c 1", "-w 2", host)
							.redirectErrorStream(true)
							.start();

					try {
						BufferedReader br = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
						String line=null;
						line = br.readLine();
						while (line != null) {
							if(unknownHost.matcher(line).find()){
								break;
							}
							if(pingLineOp.matcher(line).find()) {
								status_flag = 1;
								break;
							}
							if(timeout.matcher(line).find()) {

								break;
							}
							if(networkUnreachable.matcher(line).find()) {

								break;
							}
							if(hostUnreachable.matcher(line).find()) {

								break;
							}

							line = br.readLine();
						}
					} finally {
						if(mProcess != null) {
							mProcess.destroy();
						}
						mProcess = null;
					}

				} catch (IOException e) {}
				// Each host the loop reaches produces one progress call. After an IOException
				// status_flag is still 0, so the host is reported down.
				publishProgress(String.valueOf(i), String.valueOf(status_flag));
			}
			return null;
		}

		@Override
		protected void onPostExecute(String re) {
			async_update = 0;
		}

		/**
		 * This runs on the UI thread, so it may touch serverlist, db, the adapter and the counter
		 * views. Any flag other than 1 counts as down. A cancelled sweep's late results are
		 * dropped; a sweep still live started from the current serverlist.
		 */
		protected void onProgressUpdate(String... ping_status) {
			if (isCancelled()) {
				return;
			}
			int i = Integer.parseInt(ping_status[0]);
			int status_flag = Integer.parseInt(ping_status[1]);

			String status;
			ServerModel server = serverlist.get(i);
			if (status_flag == 1) {

				server.setStatus("up");
				db.updateServer(server);
				mAdapter.notifyItemChanged(i, server);
				// For three servers where the first two reply, the counters read up 2 and down 1
				// after the third update.
				status = String.valueOf(++upcount);
				up_disp.setText(status);
			} else {
				server.setStatus("down");
				db.updateServer(server);
				mAdapter.notifyItemChanged(i, server);
				status = String.valueOf(++downcount);
				down_disp.setText(status);
			}

		}

		@Override
		protected void onCancelled() {}
	}

	public void update() {
		// Only the newest sweep may write the rows and counters.
		if (updateStatus != null) {
			updateStatus.cancel(true);
		}
		// A new task object is needed each time because an AsyncTask instance can be executed only
		// once.
		updateStatus = new UpdateStatus();
		updateStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.MyViewHolder> {

		/**
		 * The list the fragment held when this adapter was built; onResume and deletedetails build
		 * a new adapter whenever they replace serverlist.
		 */
		private ArrayList<ServerModel> serverList;
		private int lastPosition = -1;

		public class MyViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout status_bar;
			public ImageView fav_icon;
			public RelativeLayout container;
			public TextView server_title;
			public MyViewHolder(View view) {
				super(view);

				container =  view.findViewById(R.id.container);
				status_bar = view.findViewById(R.id.status_bar);
				server_title = view.findViewById(R.id.servertxt);
				fav_icon =view.findViewById(R.id.fav_image);

			}
		}

		public ServerListAdapter(ArrayList<ServerModel> serverList) {
			this.serverList = serverList;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.serverlist_row, parent, false);
			return new MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {

			// Runs on every bind, including rebinds caused by notifyItemChanged during a sweep.
			setAnimation(holder.container, position);

			ServerModel server = serverList.get(position);
			String fav = server.getFavourite();
			String status = server.getStatus();
			holder.server_title.setText(server.getServername());
			// Only the exact strings up and down set the bar; any other status leaves whatever
			// background the recycled view already had.
			if (status.equals("up")) {
				holder.status_bar.setBackgroundResource(R.drawable.round_corners_active);
			}
			if (status.equals("down")) {
				holder.status_bar.setBackgroundResource(R.drawable.round_corners_notactive);
			}
			if (fav.equals(isFavourited)) {
				holder.fav_icon.setImageResource(R.drawable.favourite_selected);
			} else {
				holder.fav_icon.setImageResource(R.drawable.favourite_unselect);
			}
		}

		private void setAnimation(View viewToAnimate, int position)
		{
			// Direction alternates by position: position 0 gives (0+1)%2 = 1 and slides in from
			// the left, while position 1 gives 0 and slides in from the right.
			if ((position + 1) % 2 == 0) {
				Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_right);
				viewToAnimate.startAnimation(animation);
				lastPosition = position;
			} else {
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

	public void setView() {
		// Looked up in the activity's view tree rather than this fragment's layout, so these views
		// must already exist when onCreateView calls this.
		server_count = getActivity().findViewById(R.id.server_count);
		up_disp = getActivity().findViewById(R.id.up_count);
		down_disp = getActivity().findViewById(R.id.down_count);
		coordinator_layout = getActivity().findViewById(R.id.coordinator_layout);

	}

	public static interface ClickListener {
		public void onClick(View view, int position, MotionEvent event);
		public void onLongClick(View view, int position);
	}

	public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

		private GestureDetector gestureDetector;
		private ClickListener clickListener;

		public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

			this.clickListener = clickListener;
			// onSingleTapUp returns true, so onTouchEvent reports true on the tap's up event, and
			// onClick fires then with that event. Long presses arrive through onLongPress instead.
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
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
			if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
				clickListener.onClick(child, rv.getChildPosition(child),e);
			}

			// Returning false lets the RecyclerView keep handling every event, including
			// scrolling; this listener only watches.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean b) {
		}

		/**
		 * Compares the event's raw coordinates with the rectangle from getGlobalVisibleRect.
		 * onClick passes the up event of the tap.
		 */
		public static boolean isViewClicked(View view, MotionEvent event) {
			Rect rect = new Rect();
			view.getGlobalVisibleRect(rect);
			if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
				return true;
			}
			return false;
		}

	}

	public class AddingServer extends AsyncTask<String, Void, Integer> {

		int flag;

		@Override
		protected void onPreExecute() {
			// asyncTaskEnabled stays true from here until onPostExecute finishes.
			asyncTaskEnabled = true;
			super.onPreExecute();
			// The indefinite snackbar stays up until onPostExecute dismisses it, on either
			// outcome.
			snackbar = Snackbar.make(coordinator_layout, "CONNECTING...", Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction("Action", null).show();
		}

		@Override
		protected Integer doInBackground(String... params) {

			host = params[0];
			domain = params[1];
			user = params[2];
			pass = params[3];
			flag = 0;

			// A host that does not answer ping is never contacted over the pipe, and the task
			// returns 0.
			if (ping(host)) {
				DcerpcHandle dcHandle = null;
				try {
					// Largest buffer the service control manager accepts for EnumServicesStatus
					final int MAX_ENUM_BUFFER_SIZE = 256 * 1024;

					rpc.policy_handle handle = new rpc.policy_handle();

					// Opens the service control manager on the host; the same handle object is
					// then passed to both enumeration calls.
					Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\" + host, null, Svcctl.SC_MANAGER_ALL_ACCESS, handle);

					// Binds to the svcctl named pipe on the host with NTLM credentials built from
					// the stored domain, user and password.
					dcHandle = DcerpcHandle.getHandle("ncacn_np:" + host + "[\\pipe\\svcctl]", AddHostActivity.getNtlmAuthentication(domain, user, pass));

					dcHandle.sendrecv(openSCManager);

					// A non-zero return code becomes an SmbException; the catch below logs it and
					// flag stays 0.
					if (openSCManager.retval != 0) {
						throw new SmbException(openSCManager.retval, true);
					}

					// First call only asks for the buffer size needed to hold all services
					Svcctl.EnumServicesStatus servicesStatus = new Svcctl.EnumServicesStatus(handle, 48, EnumServiceStatus.SERVICE_STATE_ALL, 0, pBuffer, sizeNeeded, returned, resume);

					dcHandle.sendrecv(servicesStatus);

					// The reported size is bounded before allocation: a negative value or anything
					// above 256 × 1024 = 262144 bytes aborts the connect.
					if (servicesStatus.bytes_needed < 0 || servicesStatus.bytes_needed > MAX_ENUM_BUFFER_SIZE) {
						throw new IOException("Invalid service buffer size: " + servicesStatus.bytes_needed);
					}

					pBuffer = new byte[servicesStatus.bytes_needed];

					Svcctl.EnumServicesStatus status = new Svcctl.EnumServicesStatus(handle, 48, EnumServiceStatus.SERVICE_STATE_ALL, pBuffer.length, pBuffer, sizeNeeded, returned, resume);

					dcHandle.sendrecv(status);

					dcHandle.close();

					// The returned count is checked against the buffer length before an array of
					// that many entries is made.
					if (status.services_returned < 0 || status.services_returned > pBuffer.length) {
						throw new IOException("Invalid service count: " + status.services_returned);
					}

					// Entries are decoded one after another, starting at offset 0 of the filled
					// buffer.
					NdrBuffer n = new NdrBuffer(pBuffer, 0);

					int sizeReturned = status.services_returned;
					EnumServiceStatus[] lpEnum = new EnumServiceStatus[sizeReturned];

					for (int i = 0; i < status.services_returned; i++) {
						lpEnum[i] = new EnumServiceStatus();
						lpEnum[i].decode(n);
					}
					// flag becomes 1 only after every entry has been decoded. The arrays then go
					// to the static setters of the two service fragments.
					flag = 1;
					ServiceListActivityFrag.setLpenum(lpEnum, sizeReturned);
					ServiceDetailFrag.set(lpEnum, sizeReturned, host, user, pass);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					AddHostActivity.closePipe(dcHandle);
				}
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Integer ret) {
			super.onPostExecute(ret);
			// On success the connection fields become intent extras, and Intermediate starts with
			// FLAG_ACTIVITY_CLEAR_TOP; an exception while starting it is swallowed. On failure the
			// sweep stopped by the tap is restarted.
			if (ret == 1) {
				snackbar.dismiss();
				try {
					Intent intent = new Intent(getActivity(), Intermediate.class);
					intent.putExtra("Hostname", host);

					intent.putExtra("Domain", domain);
					intent.putExtra("User", user);
					intent.putExtra("Pass", pass);
					intent.putExtra("Permission", permission);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (Exception e) {

				}
			} else {
				snackbar.dismiss();
				Toast.makeText(getActivity().getApplicationContext(), "Unable to connect the server", Toast.LENGTH_SHORT).show();
				update();
			}
			asyncTaskEnabled = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new helper is made on each resume; db keeps referring to it for the tap and progress
		// code after the close below.
		db = new DatabaseHelper(getActivity().getApplicationContext());
		db.getWritableDatabase();
		serverlist = db.getServers();

		server_count.setText(String.valueOf(serverlist.size()));
		upcount = 0;
		downcount = 0;
		mAdapter = new ServerListAdapter(serverlist);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(mAdapter);

		db.close();
		up_disp.setText("0");
		down_disp.setText("0");

		// Every resume starts a new sweep over the reloaded list.
		update();
	}

	public void editdetails(String host) {
		// Relies on a long press having already created bottomSheetDialogFragment.
		bottomSheetDialogFragment.dismiss();
		mainActivity.invokeEditActivity(host);
	}

	public void deletedetails(Boolean message) {
		bottomSheetDialogFragment.dismiss();
		// Only a true message reloads: the list, adapter and count are rebuilt from the database,
		// and a new sweep replaces the old one.
		if(message){
			db = new DatabaseHelper(getActivity().getApplicationContext());
			db.getWritableDatabase();
			serverlist = db.getServers();
			mAdapter = new ServerListAdapter(serverlist);
			recyclerView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			server_count.setText(String.valueOf(serverlist.size()));
			db.close();
			update();
		}
	}

}
