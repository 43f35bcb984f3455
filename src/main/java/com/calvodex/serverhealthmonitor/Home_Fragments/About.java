/*
 * Shows the about screen: it inflates the layout once and wires a privacy-policy link that hands a
 * web address to whatever app handles ACTION_VIEW. It also opens the open-source license in a
 * dialog. The inflated view is cached in a field, so repeated onCreateView calls reuse it and
 * listeners are attached only once.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calvodex.serverhealthmonitor.R;

public class About extends Fragment {



    TextView licenceText, appVersion, privacyPolicy;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view skips inflating and wiring the layout again when the fragment's
        // view is requested a second time.
        if (view == null) {
            view = inflater.inflate(R.layout.about_fragment, null);
            initFragment();
        }

        return view;
    }

    private void initFragment()
    {
        privacyPolicy = view.findViewById(R.id.privacypolicy);
        licenceText = view.findViewById(R.id.license);
        appVersion = view.findViewById(R.id.app_version);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.vendor.example/privacy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        licenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LicenseInfo();
            }
        });

        // The version label is fixed text, not read from the package info.
        appVersion.setText("App Version 2.4.1");
    }

    public void LicenseInfo(){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            alertDialogBuilder.setTitle("Open Source License");

            // The WebView renders License.html from the app's assets folder inside the dialog; OK
            // has no listener, so tapping it only dismisses the dialog.
            WebView webView = new WebView(getActivity().getBaseContext());
            webView.loadUrl("file:///android_asset/License.html");
            alertDialogBuilder.setView(webView);

            alertDialogBuilder.setPositiveButton("OK", null);
            alertDialogBuilder.show();
    }
}
