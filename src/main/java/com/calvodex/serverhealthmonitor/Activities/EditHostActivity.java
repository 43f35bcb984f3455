/*
 * Edits the saved login for one Windows host. It loads the stored domain, user and encrypted
 * password from DatabaseHelper and shows host and domain as read-only fields. On login it runs
 * AddingServer off the UI thread. That task pings the host and sorts the output with the regex
 * patterns, and only after a reply line does it open a DCE/RPC session over an SMB named pipe to
 * the service control manager and list services in every state. On success it stores the
 * re-encrypted credentials, passes the service list to the fragment classes and opens
 * Intermediate; otherwise it shows a toast and re-enables the button.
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
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.dcerpc.DcerpcBinding;
import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.rpc;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;

public class EditHostActivity extends AppCompatActivity implements Serializable {

    private static final long serialVersionUID=170913682528785397L;
    static {
        // Registers the svcctl syntax under the name "svcctl", so the \pipe\svcctl endpoint in the
        // binding string built in doInBackground resolves to this interface. It runs once when the
        // class loads, before any handle can be made.
        DcerpcBinding.addInterface("svcctl", Svcctl.getSyntax());
    }

    private static String initialLine = "PING\\b[^(]*\\(([^)]*)\\)\\s([^.]*)\\.";
    private static String pingOpLine = "(\\d+(?=\\sbytes)).*?(((?<=from\\s)[\\d\\.]+)|((?<=\\()[\\d\\.]+(?=\\)))).*?((?<=icmp_seq=)\\d+).*?((?<=time=)\\d+(\\.\\d*)?|\\.\\d+)";
    private static String unknownHostLine = "(?i)(unknown\\shost)";
    private static String networkUnreachableLine = "(?i)(Network.*unreachable)";
    private static String hostUnreachableLine = "((?<=icmp_seq=)\\d+).*?(Host\\sUnreachable)";
    /**
     * Matches only a total-loss summary such as "1 packets transmitted, 0 received, 100% packet
     * loss, time 0ms"; partial loss does not match.
     */
    private static String timeoutLine = "(.*?(\\d+)\\spackets\\stransmitted.*?(\\d+)\\sreceived.*?100%\\spacket\\sloss.*?time\\s(\\d+ms))";
    private static Pattern initialStringPattern = Pattern.compile(initialLine, Pattern.MULTILINE);
    private static Pattern pingLineOp = Pattern.compile(pingOpLine, Pattern.MULTILINE);
    private static Pattern unknownHost = Pattern.compile(unknownHostLine, Pattern.MULTILINE);
    private static Pattern networkUnreachable = Pattern.compile(networkUnreachableLine, Pattern.MULTILINE);
    private static Pattern timeout = Pattern.compile(timeoutLine, Pattern.MULTILINE);
    private static Pattern hostUnreachable = Pattern.compile(hostUnreachableLine, Pattern.MULTILINE);

    /**
     * Shared by the UI thread and AddingServer: doInBackground overwrites these four with the
     * trimmed field values, and onPostExecute reads them to save and forward.
     */
    String host = null, user = null , pass = null , domain = null;
    public TextView hostText = null , domainText = null,userText = null,passText = null;
    public TextView server_title = null;
    public TextView mandatory;
    /**
     * Passed as the starting count, returned and resume values to both EnumServicesStatus
     * requests; this file never reassigns them.
     */
    int sizeNeeded = 0;
    int returned = 0;
    int resume = 0;
    private TextView loginButton;
    private ImageView backImage;
    /**
     * Null on the size request, then replaced by a buffer of exactly the size the server reports,
     * which the second request fills.
     */
    byte[] pBuffer = null;
    ServerModel sm;
    DatabaseHelper db;
    CoordinatorLayout coordinatorLayout;
    Animation shake;
    Snackbar snackbar;
    Typeface titleFontType;
    Typeface textFieldFontType;
    Process checkProcess;
    /**
     * Defaults for the ServerModel; status becomes "up" only after the service list is decoded.
     */
    String favourite = "0";
    String status = "down";
    String permission = "disabled";
    Encryptor encryptor = Encryptor.INSTANCE;
    String encrypt_pass = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getIntent().getStringExtra("Hostname");
        db = new DatabaseHelper(getApplicationContext());
        db.getWritableDatabase();
        domain = db.getDomainName(host);
        // An empty stored domain is shown and sent as "Workgroup".
        if(domain.equals(""))
        {
            domain = "Workgroup";
        }
        user = db.getUserName(host);
        pass = db.getPassword(host);
        // The connect opens a helper of its own, so this one is done.
        db.close();
        // The decrypted password is not placed in passText, so the user must type it again;
        // loginButtonClick rejects an empty password.
        pass = encryptor.decrypt(pass);
        setContentView(R.layout.edit_server_activity);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        setview();
        hostText.setText(host);
        domainText.setText(domain);
        // Host and domain are fixed; only user and password can be edited here.
        hostText.setEnabled(false);
        domainText.setEnabled(false);
        userText.setText(user);
    }

    public void onbackclick(View view)
    {
        onBackPressed();
    }

    public void setview() {
        textFieldFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        hostText = findViewById(R.id.Host);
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

    public void loginButtonClick(View view) throws Exception {

        hideKeyboard();

        host = hostText.getText().toString().trim();
        user = userText.getText().toString().trim();
        pass = passText.getText().toString().trim();
        domain = domainText.getText().toString().trim();

        // Domain is not checked because it was filled from the database or defaulted in onCreate.
        if (host.length() > 0 && user.length() > 0 && pass.length() > 0) {
            if (isNetConnected(getApplicationContext()))
                new AddingServer().execute(host,domain,user,pass);
            else
                Toast.makeText(getApplicationContext(), "No network connection", Toast.LENGTH_SHORT).show();
        } else {
            mandatory.setTextColor(getResources().getColor(R.color.red));
            snackbar = Snackbar.make(coordinatorLayout, "Please Enter the Missing Server Details", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null).show();
        }
    }

    private ServerModel getValues() {
        return new ServerModel(host,domain,user,pass,favourite,status,permission);
    }

    /**
     * Returns 1 only when ping, SCM open and service decoding all succeed, and 0 in every other
     * case, including swallowed exceptions.
     */
    public class AddingServer extends AsyncTask<String, String, Integer>
    {
        Boolean pingFlag;
        int flag;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the task runs so a second tap cannot start a parallel connection;
            // onPostExecute enables it again.
            loginButton.setEnabled(false);

            snackbar = Snackbar.make(coordinatorLayout,"Connecting..." , Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Action", null).show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            host = params[0];
            domain = params[1];
            user = params[2];
            pass = params[3];
            ServerModel model = getValues();
            flag=0;
            pingFlag = false;
            try {
                // Runs one ping with a short deadline. stderr is merged into stdout so that error
                // text such as "unknown host" reaches the same reader.
                checkProcess = new ProcessBuilder()
                        .command("ping", "-c 1", "-w 2", host)
                        .redirectErrorStream(true)
                        .start();

                try {
                    BufferedReader stdInput = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()));

                    String string;
                    // Each line is tested in a fixed order, and the first match ends the loop. If
                    // no line matches, pingFlag stays false and the result is 0.
                    while ((string = stdInput.readLine()) != null) {
                        Matcher matcher = unknownHost.matcher(string);
                        if (matcher.find()) {
                            publishProgress("Unknown Host");
                            break;
                        }

                        matcher = pingLineOp.matcher(string);
                        if (matcher.find()) {
                            pingFlag = true;
                            break;
                        }

                        matcher = timeout.matcher(string);
                        if (matcher.find()) {
                            publishProgress("Failed To Connect To Server");
                            break;
                        }

                        matcher = networkUnreachable.matcher(string);
                        if (matcher.find()) {
                            publishProgress("Network Unreachable");
                            break;
                        }

                        matcher = hostUnreachable.matcher(string);
                        if (matcher.find()) {
                            publishProgress("Host Unreachable");
                            break;
                        }
                    }
                } finally {
                    // Destroying the process stops a ping that is still running once a verdict is
                    // reached.
                    if (checkProcess != null)
                        checkProcess.destroy();

                    checkProcess = null;
                }
            } catch (IOException e) {
            }
            // Any ping outcome other than a reply line, including an IOException when starting it,
            // skips the RPC step.
            if(pingFlag)
            {
                if(model!=null)
                {
                    DcerpcHandle dcerpcHandle = null;
                    try {
                        rpc.policy_handle handle = new rpc.policy_handle();
                        // The server name is given as "\\host". The policy handle is filled in by
                        // the reply and then used in both enumeration calls.
                        Svcctl.OpenSCManager openSCManager = new Svcctl.OpenSCManager("\\\\" + host, null, Svcctl.SC_MANAGER_ALL_ACCESS, handle);

                        String binding = "ncacn_np:" + host + "[\\pipe\\svcctl]";

                        dcerpcHandle = DcerpcHandle.getHandle(binding, getNtlmAuthentication(domain,user,pass));

                        dcerpcHandle.sendrecv(openSCManager);
                        // A non-zero status from OpenSCManager becomes an SmbException, which the
                        // catch below swallows, so flag stays 0.
                        if (openSCManager.retval != 0) {
                            throw new SmbException(openSCManager.retval, true);
                        }

                        // First call only asks for the buffer size, the second one fills the buffer
                        Svcctl.EnumServicesStatus sizeRequest = new Svcctl.EnumServicesStatus(handle, 48, EnumServiceStatus.SERVICE_STATE_ALL, 0, pBuffer, sizeNeeded, returned, resume);

                        dcerpcHandle.sendrecv(sizeRequest);
                        // The first reply sets bytes_needed; the second request offers a buffer of
                        // that length so all records fit.
                        pBuffer = new byte[sizeRequest.bytes_needed];
                        Svcctl.EnumServicesStatus enumServices = new Svcctl.EnumServicesStatus(handle, 48, EnumServiceStatus.SERVICE_STATE_ALL, pBuffer.length, pBuffer, sizeNeeded, returned, resume);
                        dcerpcHandle.sendrecv(enumServices);
                        dcerpcHandle.close();
                        // Records are decoded one after another from offset 0, so
                        // services_returned sets how many are read.
                        NdrBuffer _ndr_frame = new NdrBuffer(pBuffer, 0);
                        EnumServiceStatus ess[] = new EnumServiceStatus[enumServices.services_returned];
                        for (int i = 0; i < enumServices.services_returned; i++) {
                            ess[i] = new EnumServiceStatus();
                            ess[i].decode(_ndr_frame);
                        }
                        // Opened here and kept in the field, because onPostExecute uses this
                        // helper for updateCredentials.
                        db = new DatabaseHelper(getApplicationContext());
                        db.getWritableDatabase();

                        // Set only after every record is decoded, just before the success flag.
                        status="up";
                        flag = 1;
                        ServiceListActivityFrag.setLpenum(ess, enumServices.services_returned);
                        ServiceDetailFrag.set(ess,enumServices.services_returned, host, user, pass);


                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    } finally {
                        // Receives the handle even if getHandle threw before assigning it, in
                        // which case it is null.
                        AddHostActivity.closePipe(dcerpcHandle);
                    }
                }
            }

            return flag;
        }

        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // On 1, the credentials are saved and the app moves on; on 0, only a toast is shown.
            if(integer == 1)
            {
                sm = new ServerModel(host,domain,user,pass,favourite,status,permission);
                try {
                    // The stored password is encrypted again from the newly entered plain text.
                    encrypt_pass = encryptor.encrypte(pass);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                }

                db.updateCredentials(host,domain,user,encrypt_pass);
                snackbar.dismiss();
                // Intermediate gets the plain password and no "Permission" extra, so its
                // permission field is null on this path.
                Intent intermediateIntent = new Intent(EditHostActivity.this,Intermediate.class);
                intermediateIntent.putExtra("Hostname",host);
                intermediateIntent.putExtra("Domain",domain);
                intermediateIntent.putExtra("User",user);
                intermediateIntent.putExtra("Pass",pass);
                // CLEAR_TOP removes activities above an existing Intermediate so that only one
                // copy remains on the back stack.
                intermediateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intermediateIntent);
                EditHostActivity.this.finish();
            }
            else
            {
                snackbar.dismiss();
                Toast.makeText(getApplicationContext() , "Failed to connect to server" , Toast.LENGTH_SHORT).show();
            }
            // Runs on both branches, including after finish().
            loginButton.setEnabled(true);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            snackbar.dismiss();
            Toast.makeText(getApplicationContext(),values[0] , Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The login button's window token is used because the button is always in the layout,
        // whichever field has focus.
        inputManager.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
    }

    public static NtlmPasswordAuthentication getNtlmAuthentication(String domain,
                                                                   String username,
                                                                   String password) {

        // Domain is the stored or "Workgroup" value from onCreate.
        return new NtlmPasswordAuthentication(domain, username, password);
    }

    /**
     * Checks Wi-Fi first, then mobile. Any other transport returns false even when it is
     * connected.
     */
    public static boolean isNetConnected(final Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            return true;

        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            return true;

        return false;
    }
}
