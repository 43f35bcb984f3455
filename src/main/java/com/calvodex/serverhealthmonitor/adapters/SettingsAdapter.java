/*
 * Binds privacy settings rows, each with a title, an optional description and a switch, into a
 * RecyclerView. Toggling a switch stores the new state in that row's model. It then acts on the
 * row's bound position: 0 turns ZAnalytics tracking on or off, 1 turns crash reporting on or off,
 * and 2 turns shake-for-feedback on or off. Any other position only updates the model.
 */
package com.calvodex.serverhealthmonitor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvodex.serverhealthmonitor.Home_Fragments.PrivacyAndSecurityFragment;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.datamodels.SettingsDataModel;
import com.calvodex.serverhealthmonitor.utils.AppDelegate;
import com.zoho.zanalytics.ShakeForFeedback;
import com.zoho.zanalytics.ZAnalytics;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private ArrayList<SettingsDataModel> settingsDataModel;
    private PrivacyAndSecurityFragment fragment;

    public SettingsAdapter(ArrayList<SettingsDataModel> settingsDataModel, PrivacyAndSecurityFragment fragment) {
        this.settingsDataModel = settingsDataModel;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // With a null parent, the row root's XML layout attributes are not applied, and the view
        // is not attached here; RecyclerView attaches it later.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.privacy_settings_cell, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewholder, final int finalPosition) {

        SettingsDataModel model = settingsDataModel.get(finalPosition);
        viewholder.titleTV.setText(model.title);
        // Removing the previous listener before setChecked stops a recycled row's old listener
        // from firing. Otherwise setting this row's stored state could toggle another row's
        // setting.
        viewholder.statusSwitch.setOnCheckedChangeListener(null);
        viewholder.statusSwitch.setChecked(model.status);
        viewholder.statusSwitch.setVisibility(View.VISIBLE);
        viewholder.statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Kept in the row's model, so a rebound row shows the state that was set.
                model.status = isChecked;
                // finalPosition is the position captured when the row was bound, not one looked up
                // at toggle time.
                switch (finalPosition){
                    case 0:
                        if (isChecked){
                            ZAnalytics.enable(AppDelegate.delegate);
                        }
                        else {
                            ZAnalytics.disable(AppDelegate.delegate);
                        }
                        break;
                    case 1:
                        if (isChecked){
                            ZAnalytics.reportCrashForCurrentUser();
                        }
                        else {
                            ZAnalytics.dontReportCrashForCurrentUser();
                        }
                        break;
                    case 2:
                        if (isChecked){
                            ShakeForFeedback.switchOn();
                        }
                        else {
                            ShakeForFeedback.switchOff();
                        }
                        break;
                }
            }
        });

        // description must be non-null. An empty one hides the text view, leaving only the title
        // and switch.
        if (model.description.equals("")){
            viewholder.descriptionTV.setVisibility(View.GONE);
        }
        else {
            viewholder.descriptionTV.setText(model.description);
            viewholder.descriptionTV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return settingsDataModel.size();
    }
    /**
     * Looks up a row's three views once per inflated cell, so each bind reuses them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV, descriptionTV;
        Switch statusSwitch;
        View cellView;

        public ViewHolder(View view) {
            super(view);
            this.cellView = view;
            titleTV = cellView.findViewById(R.id.setting_title);
            descriptionTV = cellView.findViewById(R.id.setting_description);
            statusSwitch = cellView.findViewById(R.id.setting_switch);

        }
    }
}
