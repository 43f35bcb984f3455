/*
 * Collects a name, e-mail address and comment, checks them in that order, and URL-encodes them
 * into a form body. The body is posted from a background task to a URL read from shared
 * preferences, which has a built-in default. The task turns the send button off while it runs,
 * turns it back on when it finishes, and shows a toast with the result only if the fragment is
 * still attached. postForm returns true only when the connection, the write and the opening of the
 * response all succeed; any exception makes it return false.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.PingTool.BaseFragment;
import com.calvodex.serverhealthmonitor.PingTool.PingUtil;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.utils.AppDelegate;
import com.calvodex.serverhealthmonitor.utils.MEConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {
	MainActivity mainActivity;
	EditText etName;
	EditText etEmail;
	EditText etComments;
	Button bSendFeedback;
	View view;
	String nameStr, emailStr, subjectStr = "Android Server Monitor Feedback", commentStr;
	String urlParameters;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();
		// The inflated view is kept in a field, so a later call returns the same EditText objects
		// with their text still in them, and initFragment runs only once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.feedback_fragment, null);
			initFragment();
		}
		return view;
	}

	private void initFragment() {
		etName = view.findViewById(R.id.name_feedback);
		etEmail = view.findViewById(R.id.email_feedback);
		etComments = view.findViewById(R.id.feedback_text);
		bSendFeedback = view.findViewById(R.id.send_button);
		bSendFeedback.setOnClickListener(this);
		etName.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send_button:
				hideKeyboard();
				sendFeedback();
				break;
		}
	}

	/**
	 * Only the first field that fails gets focus, a toast and a shake. For example, a name of "  "
	 * trims to empty and reports the name error even when the e-mail is also empty. The post
	 * starts only when all three checks pass.
	 */
	private void sendFeedback() {
		nameStr = etName.getText().toString().trim();
		commentStr = etComments.getText().toString().trim();
		emailStr = etEmail.getText().toString().trim();
		if (nameStr.length() < 1) {
			etName.requestFocus();
			Toast.makeText(getActivity().getApplicationContext(), "Enter Your Name", Toast.LENGTH_SHORT).show();
			animate(etName);
			hideKeyboard();
		} else if( emailStr.length() < 1 || ! (validateEmailId(emailStr))){
			etEmail.requestFocus();
			Toast.makeText(getActivity().getApplicationContext(), "Enter a valid e-mail address", Toast.LENGTH_SHORT).show();
			animate(etEmail);
			hideKeyboard();
		} else if (commentStr.length() < 1) {
			etComments.requestFocus();
			Toast.makeText(getActivity().getApplicationContext(), "Feedback cannot be empty", Toast.LENGTH_SHORT).show();
			animate(etComments);
			hideKeyboard();
		}
		else {
			Toast.makeText(getActivity(), R.string.status_feedback_sending, Toast.LENGTH_SHORT).show();
			urlParameters = buildUrlParameters(nameStr, emailStr, subjectStr, commentStr);
			// The URL is stored under FEEDBACK_URL and falls back to the literal given here. The
			// request runs in an AsyncTask because Android refuses network calls on the main
			// thread.
			new GetResponseTask(AppDelegate.delegate.readSharedPreferences(MEConstants.FEEDBACK_URL, "https://creator.zoho.com/api/free.tools/json/mobile-app-forms/form/Mobile_Feedback_Forms/record/add/"), urlParameters, "POST").execute();
		}
	}

	/**
	 * Runs on the task's background thread. Content-Length is the byte count of the encoded body,
	 * which is plain ASCII after URLEncoder. That makes the count match what writeBytes sends,
	 * since writeBytes emits one byte per char.
	 */
	private boolean postForm(String serverUrl, String urlParameters, String request) {
		DataOutputStream wr =null;
		// The scope pair is appended before the length is computed, so it is both sent and
		// counted.
		urlParameters += "&scope=creatorapi";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(serverUrl).openConnection();
			con.setRequestMethod(request);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if ("POST".equals(request)) {
				con.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
				con.setRequestProperty("Content-Language", "en-US");
			}
			con.setDoInput(true);
			con.setDoOutput(true);

			//Send request
			if ("POST".equals(request)) {
				wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
			}
			// Get Response
			con.getInputStream().close();
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			try {
				if (wr != null) {
					wr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}


	/**
	 * Gets its URL, body and method from the constructor. The arguments passed to execute() are
	 * ignored.
	 */
	private class GetResponseTask extends AsyncTask<String, Boolean, Boolean> {
		String urlStr, params, method;

		GetResponseTask(String urlStr, String params, String method) {
			this.urlStr = urlStr;
			this.params = params;
			this.method = method;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stops a second tap from starting another post while this one runs. The network check
			// only warns; the post is still attempted and reports failure if it cannot connect.
			bSendFeedback.setClickable(false);
			if (!PingUtil.isNetworkAvailable(getActivity())) {
				Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(String... sUrl) {
			try {
				return postForm(urlStr, params, method);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean feedback) {
			// Re-enabled before the isAdded check, so the button is restored even when no toast is
			// shown.
			bSendFeedback.setClickable(true);
			// The screen may have been left while the post ran; then there is nothing to tell.
			if (!isAdded()) {
				return;
			}
			if (feedback) {
				Toast.makeText(getActivity(), getResources().getString(R.string.status_feedback_sent), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.status_feedback_not_sent), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean validateEmailId(String str){
		Pattern emailPattern = Pattern.compile("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+");
		Matcher emailMatcher = emailPattern.matcher(str);
		return emailMatcher.matches();
	}


	public String buildUrlParameters(String nameStr, String emailStr, String subjectStr, String commentStr) {
		// Example: the name "Ann & Bo" becomes "Name=Ann+%26+Bo", so the '&' does not start a new
		// pair.
		return "Name="+encode(nameStr)+"&Email="+encode(emailStr)+"&Subject_field="+encode(subjectStr)+"&Comments="+encode(commentStr);
	}

	// Form values are URL-encoded so characters such as '&' or '=' keep the body intact
	private String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java platforms, so this fallback to the raw value is
			// not expected to run.
			return value;
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's token in this window would do.
		imm.hideSoftInputFromWindow(etComments.getWindowToken(), 0);
	}

	private void animate(View v) {
		// Plays the shake animation on whichever field failed validation.
		v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_anim));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
