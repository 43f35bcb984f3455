/*
 * Collects a Windows server's host, domain, user and password, checks that the host answers one
 * ping, then logs in over SMB and lists its services through the svcctl pipe before saving the
 * server. loginButtonClick validates the fields and the network, then starts AddingServer. Its
 * doInBackground runs ping and tests each output line against the static patterns. Only after a
 * reply line does it open the service control manager, enumerate services in two calls and store
 * the server through DatabaseHelper. The task shares the activity's host, domain, user and pass
 * fields, hands the decoded services to two fragments, and onPostExecute opens Intermediate or
 * reports failure.
 */
package com.calvodex.serverhealthmonitor.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.Encryptor;
import com.calvodex.serverhealthmonitor.EnumServiceStatus;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.ServerModel;
import com.calvodex.serverhealthmonitor.Svcctl;
import com.calvodex.serverhealthmonitor.slidingtab.ServiceDetailFrag;
import com.calvodex.serverhealthmonitor.slidingtab.ServiceListActivityFrag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.regex.Pattern;

import jcifs.dcerpc.DcerpcBinding;
import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.rpc;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;

/**
 * AddHostActivity is a class for adding the Details of Windows Server to be monitored.
 */
public class AddHostActivity extends AppCompatActivity implements Serializable{

	private static final long serialVersionUID = 170913682528785397L;
	/** Largest buffer the service control manager accepts for REnumServicesStatusW (cbBufSize range). */
	private static final int MAX_ENUM_SERVICES_BUFFER = 1024 * 256;
	static {
		// Registers the svcctl syntax once when the class loads, so that bindings to the
		// \pipe\svcctl endpoint made in doInBackground know which interface to bind.
		DcerpcBinding.addInterface("svcctl", Svcctl.getSyntax());
	}
	DatabaseHelper db;
	ServerModel sm;
	Encryptor encryptor = Encryptor.INSTANCE;
	Snackbar snackbar;
	private TextView loginButton;
	private ImageView backImage;
	CoordinatorLayout coordinatorLayout;
	public TextView mandatory;
    /**
     * Line patterns for ping output: pingOpLine reads a reply line and captures byte count, source
     * address, icmp_seq and time; unknownHostLine and networkUnreachableLine match error text
     * case-insensitively; hostUnreachableLine matches an unreachable notice for a sequence number;
     * timeoutLine matches the summary reporting 100% packet loss.
     */
    private static String initialLine = "PING\\b[^(]*\\(([^)]*)\\)\\s([^.]*)\\.",
            pingOpLine = "(\\d+(?=\\sbytes)).*?(((?<=from\\s)[\\d\\.]+)|((?<=\\()[\\d\\.]+(?=\\)))).*?((?<=icmp_seq=)\\d+).*?((?<=time=)\\d+(\\.\\d*)?|\\.\\d+)",
            unknownHostLine = "(?i)(unknown\\shost)", networkUnreachableLine = "(?i)(Network.*unreachable)", hostUnreachableLine = "((?<=icmp_seq=)\\d+).*?(Host\\sUnreachable)",
            timeoutLine = "(.*?(\\d+)\\spackets\\stransmitted.*?(\\d+)\\sreceived.*?100%\\spacket\\sloss.*?time\\s(\\d+ms))";
    /**
     * Compiled once at class load and shared by every AddingServer run, which tests each line
     * against them in a fixed order.
     */
    private static Pattern initialStringPattern = Pattern.compile(initialLine, Pattern.MULTILINE), pingLineOp = Pattern.compile(pingOpLine, Pattern.MULTILINE),
            unknownHost = Pattern.compile(unknownHostLine, Pattern.MULTILINE),
            networkUnreachable = Pattern.compile(networkUnreachableLine, Pattern.MULTILINE),
            timeout = Pattern.compile(timeoutLine, Pattern.MULTILINE),
            hostUnreachable = Pattern.compile(hostUnreachableLine, Pattern.MULTILINE);
	/**
	 * Set by loginButtonClick, then rewritten from the task's arguments in doInBackground;
	 * encrypt_pass is what goes into the database, while pass stays plain for the NTLM login and
	 * the Intermediate extras.
	 */
	String host=null,user=null,pass=null,encrypt_pass=null,decrypt_pass=null,domain=null;
	public TextView hostText = null;
	public TextView domainText = null;
	public TextView userText = null;
	public TextView passText = null;
	public TextView server_title = null;
	Typeface titleFontType,textFieldFontType;
	/**
	 * Passed to both EnumServicesStatus requests as the needed-size, returned-count and resume
	 * values and stay 0 here; pBuffer starts null and is replaced by an array of the reported size
	 * before the second request.
	 */
	int sizeNeeded =0,returned=0,resume =0;
	byte[] pBuffer=null;

	/**
	 * Defaults for a new server record; status becomes "up" only after service enumeration
	 * succeeds, and permission is reset to "disabled" on each login click.
	 */
	String favourite = "0",status="down",permission="disabled";
	Animation shake;
	/**
	 * Ping process of the running task, destroyed and cleared in doInBackground's finally block
	 * whatever the output.
	 */
	Process checkProcess;
	/**
	 * Method overriding onCreate().
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_details);
		// Loaded before setview because setview attaches it to the login button.
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		setview();
	}

	public void onbackclick(View v) {
		onBackPressed();
	}
	/**
	 * Method for setting the views in screen.
	 */
	public void setview()
	{
		textFieldFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		hostText = findViewById(R.id.Host);

		// Shows the host format hint as an error each time the empty host field gains focus;
		// nothing here clears it.
		hostText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && hostText.getText().length() == 0) {
					hostText.setError("Host Name should be IP Address or 'Fully Qualified Domain Name (FQDN)'  ");

				}
			}
		});
		domainText = findViewById(R.id.Domainname);
		userText = findViewById(R.id.Username);
		passText = findViewById(R.id.Password);
		loginButton = findViewById(R.id.loginButton);
		server_title = findViewById(R.id.add_server_title);
		backImage = findViewById(R.id.back_addserver);
		mandatory = findViewById(R.id.mandatory);
		coordinatorLayout = findViewById(R.id.add_server_coordiator);
		hostText.setHintTextColor(getResources().getColor(R.color.hint_color));
		domainText.setHintTextColor(getResources().getColor(R.color.hint_color));
		userText.setHintTextColor(getResources().getColor(R.color.hint_color));
		passText.setHintTextColor(getResources().getColor(R.color.hint_color));
		mandatory.setTextColor(getResources().getColor(R.color.hint_color));
		hostText.setTypeface(textFieldFontType);
		domainText.setTypeface(textFieldFontType);
		userText.setTypeface(textFieldFontType);
		passText.setTypeface(textFieldFontType);
		loginButton.setTypeface(textFieldFontType);
		loginButton.setAnimation(shake);
	}
	/**
	 * Method for login button click.
	 */
	public void loginButtonClick(View v) throws Exception {
		hideKeyboard();

		host = hostText.getText().toString().trim();
		user = userText.getText().toString().trim();
		pass = passText.getText().toString().trim();
		domain = domainText.getText().toString().trim();

		// Host, user and password must be non-empty after trimming; domain may be empty and is
		// passed as-is to the NTLM credentials.
		if(host.length() > 0 && user.length()> 0 && pass.length()> 0) {
			// The encrypted copy is what the task later stores; the plain pass still travels to
			// the task for the login.
			encrypt_pass = encryptor.encrypte(pass);

			if (isNetConnected(getApplicationContext())) {
				permission ="disabled";
				// Arguments go in the order doInBackground reads them: host, domain, user,
				// password.
				new AddingServer().execute(host,domain,user,pass);
			} else {
				Toast.makeText(getApplicationContext(), "No network connection", Toast.LENGTH_SHORT).show();
			}

		}else{
			mandatory.setTextColor(getResources().getColor(R.color.red));
			snackbar = Snackbar.make(coordinatorLayout, "Please Enter the Missing Server Details", Snackbar.LENGTH_LONG);
			snackbar.setAction("Action", null).show();
		}
	}

	/**
	 * Builds a ServerModel from the entered server details.
	 */
	private ServerModel getValues(){

		// Built with the plain pass; doInBackground only checks it for null, and the stored record
		// is built separately with encrypt_pass.
		return new ServerModel(host,domain,user,pass,favourite,status,permission);
	}
	/**
	 * Method for hide virtual keyboard.
	 */
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
	}
	/**
	 * Method for getNtlmAuthentication.
	 */
	public static NtlmPasswordAuthentication getNtlmAuthentication(String domain,String user,String pass){

		return new NtlmPasswordAuthentication(domain,user,pass);

	}
	/**
	 * Closes a svcctl pipe in a task's finally block. A pipe never opened or closed already is
	 * left as it is.
	 */
	public static void closePipe(DcerpcHandle handle){
		// Close errors are only logged, so they do not replace the result or exception of the task
		// calling this.
		if (handle != null) {
			try {
				handle.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	 /**
     * adding host in db with respect to their Ping response.
     */
    public class AddingServer extends AsyncTask<String,String,Integer> {
    	/**
    	 * flag becomes 1 only when services were enumerated and the insert was attempted;
    	 * ping_flag records whether a reply line was seen and decides whether onPostExecute
    	 * reports a login failure.
    	 */
    	int flag;
    	Boolean ping_flag;
        @Override protected void onPreExecute() {

            super.onPreExecute();
            // Disabled until onPostExecute so a second tap cannot start another task that shares
            // the activity's fields.
            loginButton.setEnabled(false);
            snackbar = Snackbar.make(coordinatorLayout,"Connecting...",Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Action", null).show();
        }
        @Override protected Integer doInBackground(String... values) {
            // Overwrites the activity fields from the arguments, so onPostExecute reads the same
            // values the task used.
            host = values[0];
            domain = values[1];
            user = values[2];
            pass = values[3];
            ServerModel sModel = getValues();
			flag=0;
			ping_flag = false;
            try {
                // One echo with a two-second deadline; error output is merged so unknown-host
                // messages reach the same reader.
                checkProcess = new ProcessBuilder().command("ping", "-c 1", "-w 2", host).redirectErrorStream(true).start();
                BufferedReader inputReader = null;
                try {
                    inputReader = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()));
                    String currentOutputLine;
                    while ((currentOutputLine = inputReader.readLine()) != null) {
                        // unknown host
                        if (unknownHost.matcher(currentOutputLine).find()) {
                            // publish error progress
                            publishProgress("Unknown Host");
                            // stop reading output
                            break;
                        } else if (pingLineOp.matcher(currentOutputLine).find()) {
							ping_flag = true;
							break;
                        } else if (timeout.matcher(currentOutputLine).find()) {
                            publishProgress("Failed To Connect To Server");

                            // stop reading output
                            break;
                        } else if (networkUnreachable.matcher(currentOutputLine).find()) {

                            publishProgress("Network Unreachable");
                            // stop reading output
                            break;
                        } else if (hostUnreachable.matcher(currentOutputLine).find()) {

                            publishProgress("Host Unreachable");
                            // stop reading output
                            break;
                        }
                    }


                } finally {
                    if (checkProcess != null) {
                        // Destroying ends ping even when the loop broke early, so the process does
                        // not outlive the task.
                        checkProcess.destroy();
                    }
                    checkProcess = null;
                }
            }catch(IOException e){
            }

			// Without a reply line no SMB connection is tried and flag stays 0.
			if (ping_flag){

				if (sModel!=null)
				{
					DcerpcHandle dcerpc = null;
					try {
						rpc.policy_handle handle = new rpc.policy_handle();
						// handle goes into this request and is then reused by both enumeration
						// requests, so the manager must open successfully first.
						Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\"+host,null,Svcctl.SC_MANAGER_ALL_ACCESS,handle);
						dcerpc = DcerpcHandle.getHandle("ncacn_np:" + host + "[\\pipe\\svcctl]", getNtlmAuthentication(domain,user,pass));

						dcerpc.sendrecv(openSCManager);

						// A nonzero return value is turned into an SmbException, which jumps to
						// the catch and leaves flag at 0.
						if (openSCManager.retval != 0) {
							throw new SmbException(openSCManager.retval, true);


						}
						// first call only asks for the required buffer size
						Svcctl.EnumServicesStatus getservice = new Svcctl.EnumServicesStatus(handle, 48, EnumServiceStatus.SERVICE_STATE_ALL, 0, pBuffer, sizeNeeded, returned, resume);
						dcerpc.sendrecv(getservice);

						// Rejects a negative size or one above the cap before allocating, so a bad
						// reply cannot request a huge array.
						if (getservice.bytes_needed < 0 || getservice.bytes_needed > MAX_ENUM_SERVICES_BUFFER) {
							throw new IOException("Invalid service buffer size: " + getservice.bytes_needed);
						}
						pBuffer = new byte[getservice.bytes_needed];
						// The second request passes the allocated length as the buffer size so the
						// server can fill pBuffer with the entries.
						getservice = new Svcctl.EnumServicesStatus(handle, 48, EnumServiceStatus.SERVICE_STATE_ALL, pBuffer.length, pBuffer, sizeNeeded, returned, resume);
						dcerpc.sendrecv(getservice);
						dcerpc.close();

						// The count sizes the array below, so it is bounded by the buffer length
						// in bytes before use.
						if (getservice.services_returned < 0 || getservice.services_returned > pBuffer.length) {
							throw new IOException("Invalid service count: " + getservice.services_returned);
						}
						// Entries are decoded one after another from offset 0, each decode
						// advancing the shared NdrBuffer.
						NdrBuffer _dec = new NdrBuffer(pBuffer, 0);
						EnumServiceStatus[] lpenum = new EnumServiceStatus[getservice.services_returned];
						for (int i = 0; i < getservice.services_returned; i++) {
							lpenum[i] = new EnumServiceStatus();
							lpenum[i].decode(_dec);
						}

						db = new DatabaseHelper(getApplicationContext());

						db.getWritableDatabase();
						status = "up";

						// A result of -1 from addServer is shown as an existing server, but flag
						// is still set, so the service list opens either way.
						sm = new ServerModel(host, domain, user, encrypt_pass, favourite, status, permission);
						long addServerDb = db.addServer(sm);
						if (addServerDb == -1) {
							AddHostActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Server Is Already Available", Toast.LENGTH_SHORT).show();
								}
							});
						}

						flag = 1;

						// Hands the list and count to the fragments through static setters before
						// onPostExecute opens Intermediate; ServiceDetailFrag also receives the
						// plain credentials.
						ServiceListActivityFrag.setLpenum(lpenum, getservice.services_returned);
						ServiceDetailFrag.set(lpenum, getservice.services_returned, host, user, pass);

					} catch (Exception e) {
						// Any login, enumeration, decode or database error lands here with flag
						// still 0, which onPostExecute reports as a connection failure.
						e.printStackTrace();
					} finally {
						closePipe(dcerpc);
					}
				}
		    }
			return flag;	
        }

        @Override protected void onPostExecute(Integer flag) {

            super.onPostExecute(flag);
            if(flag == 1){
				snackbar.dismiss();
				Intent i = new Intent(AddHostActivity.this, Intermediate.class);
				i.putExtra("Hostname", host);
				i.putExtra("Domain", domain);
				i.putExtra("User", user);
				i.putExtra("Pass", pass);
				// finish then drops this form so back does not return to it after a successful
				// add.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}else{
				snackbar.dismiss();
                // Ping errors that matched a pattern were already shown through onProgressUpdate,
                // so only a failure after a ping reply is reported here.
                if(ping_flag) {
                    Toast.makeText(getApplicationContext(), "Failed to connect to server", Toast.LENGTH_SHORT).show();
                }
            }
            loginButton.setEnabled(true);

        }
        @Override
        protected void onProgressUpdate(String... string) {

            // Replaces the Connecting... snackbar with the ping error toast.
            snackbar.dismiss();
            String statement = string[0];
			Toast.makeText(getApplicationContext(),statement,Toast.LENGTH_SHORT).show();

      }
    }
    /**
     * Method for check the networkavailabity.
     */
	public static boolean isNetConnected(final Context ctx)
	{
		// Only Wi-Fi and mobile networks count; any other type, or one not yet in the CONNECTED
		// state, returns false.
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}

		return false;
	}
	
   

}
