/*
 * Abstract base for fragments that swap content into the view with id container, putting each
 * replacement on the back stack so Back returns to the previous fragment. onCreate caches the host
 * activity's support FragmentManager, which both switch methods use, so they must be called only
 * after onCreate. A host can hand each fragment an ActionBarListener through setActionBarListener.
 */
package com.calvodex.serverhealthmonitor.PingTool;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvodex.serverhealthmonitor.R;

public abstract class BaseFragment extends Fragment {
    private static String tag = "BaseFragment";
    FragmentManager fragmentManager;
    ActionBarListener actionBarListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because both switch methods use it, and before this line it is null.
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    /**
     * Implemented by the host so a fragment can set the action bar title, the up arrow and menu
     * visibility.
     */
    public interface ActionBarListener {
        void setActionBarTitle(String actionBarTitle, boolean isHomeAsUpEnabled, boolean isMenuVisible);
    }

    public synchronized void switchContentFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.addToBackStack(null);
        ft.replace(R.id.container, fragment);
        ft.commit();
        // Runs the committed replace now instead of on a later main-loop pass, so the new fragment
        // is attached when this method returns.
        fragmentManager.executePendingTransactions();
    }

    public synchronized void switchContentFragment(Fragment currentFragment, Fragment targetFragment, int targetRequestCode) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            } catch (Exception e) {
                Log.e(tag, "Error while setting Fragment transition");
            }
        }
        // Links the target back to the current fragment with the request code, so the target can
        // later reach the fragment that opened it and tell which request it serves.
        targetFragment.setTargetFragment(currentFragment, targetRequestCode);
        ft.addToBackStack(null);
        ft.replace(R.id.container, targetFragment);
        // Unlike the one-argument overload, pending transactions are not executed here, so the
        // replace happens later on the main thread.
        ft.commit();
    }

    public void onBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public void setActionBarListener(ActionBarListener actionBarListener) {
        this.actionBarListener = actionBarListener;
    }
}
