/*
 * Builds a one-column list of privacy settings in which each row pairs a title and a description
 * from string arrays with the current on/off state of analytics, crash reporting or
 * shake-for-feedback, and hands the rows to SettingsAdapter together with this fragment.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvodex.serverhealthmonitor.PingTool.BaseFragment;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.adapters.SettingsAdapter;
import com.calvodex.serverhealthmonitor.datamodels.SettingsDataModel;
import com.zoho.zanalytics.ShakeForFeedback;
import com.zoho.zanalytics.ZAnalytics;

import java.util.ArrayList;

public class PrivacyAndSecurityFragment extends BaseFragment {


    View view;
    SettingsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated on every call, so the switches always show the states read at
        // that moment.
        view = inflater.inflate(R.layout.privacy_settings_layout, null, false);
        RecyclerView recyclerView = view.findViewById(R.id.settingsRecyclerView);

        String[] titles = getResources().getStringArray(R.array.privacy_security_titles);
        String[] descriptions = getResources().getStringArray(R.array.privacy_security_descriptions);
        // The order of these three states must match the order of the titles and descriptions
        // arrays, because they are paired by index.
        Boolean[] switch_states = {ZAnalytics.isEnabled(), ZAnalytics.getCrashReportingStatusForCurrentUser(),ShakeForFeedback.isShakeForFeedbackOn()};

        ArrayList<SettingsDataModel> listOfData = new ArrayList<>();
        // The loop runs for titles.length, so the descriptions and switch_states arrays need at
        // least that many entries.
        for (int i = 0; i < titles.length; i++) {
            listOfData.add(new SettingsDataModel(titles[i], descriptions[i], switch_states[i]));
        }

        // A grid with a span count of 1 lays the rows out as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));
        adapter = new SettingsAdapter(listOfData, this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
