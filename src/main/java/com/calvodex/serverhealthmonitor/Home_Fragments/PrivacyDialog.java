/*
 * Shows a privacy notice dialog with a review button and a close icon, and forwards each tap to
 * the Callback that the host set through setCallback.
 */
package com.calvodex.serverhealthmonitor.Home_Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvodex.serverhealthmonitor.R;

public class PrivacyDialog extends DialogFragment {
    Button review_Action;
    ImageView imageView;
    /**
     * Must be set before the user can tap either control, because both click listeners call it
     * directly.
     */
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewDialog = inflater.inflate(R.layout.customized_user_content, container, false);
        review_Action = viewDialog.findViewById(R.id.review_action);
        imageView = viewDialog.findViewById(R.id.privacy_close);
        // The review button reports onCustomize; neither listener dismisses the dialog here, so
        // closing it is up to the callback.
        review_Action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCustomize();
            }
        });

        // The close icon reports onCancel.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel();
            }
        });

        return viewDialog;
    }

    /**
     * Implemented by the host that shows the dialog, which reacts to cancel and customize
     * requests.
     */
    public interface Callback {
        void onCancel();
        void onCustomize();
    }


}
