/*
 * Shows a bottom sheet for one host, with its name, an active-looking status bar when its status
 * is "up", and delete and edit buttons. Both buttons hand the host back to MainActivity. onCreate
 * reads the "host" and "status" arguments before setupDialog builds the view. After the content is
 * set, a callback is attached to the sheet's BottomSheetBehavior so that swiping the sheet fully
 * hidden dismisses the fragment.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.R;

public class HomeBottomSheetDialogFragment extends BottomSheetDialogFragment {

    MainActivity activity;
    int status = 0;
    String host, server_status;

    /**
     * Only STATE_HIDDEN is acted on; slide progress is ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        super.onCreate(savedInstanceState);
        // The arguments must carry a non-null "status", because equals is called on it directly.
        host = getArguments().getString("host");
        server_status = getArguments().getString("status");
        // Only the exact string "up" sets status to 1. Any other value keeps 0 and the layout's
        // default status background.
        if (server_status.equals("up"))
            status = 1;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.home_bottom_sheet, null);
        ((TextView) contentView.findViewById(R.id.server_name)).setText(host);
        LinearLayout statusBar = contentView.findViewById(R.id.status_bar_bottom_sheet);
        RelativeLayout delButton = contentView.findViewById(R.id.delete);
        RelativeLayout editButton = contentView.findViewById(R.id.edit);

        if (status == 1)
            statusBar.setBackgroundResource(R.drawable.round_corners_active);

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the host to the activity and leaves the sheet open; the activity decides
                // what to do with it.
                activity.delete(host);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.edit(host);
            }
        });

        dialog.setContentView(contentView);
        // The content view has a parent only after setContentView, so this must follow that call.
        // The parent's CoordinatorLayout params carry the sheet's behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }
}
