package com.calvodex.serverhealthmonitor.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calvodex.serverhealthmonitor.Activities.MainActivity;
import com.calvodex.serverhealthmonitor.Db.DatabaseHelper;
import com.calvodex.serverhealthmonitor.Encryptor;
import com.calvodex.serverhealthmonitor.R;
import com.calvodex.serverhealthmonitor.ServerModel;
import com.zoho.zanalytics.ShakeForFeedback;
import com.zoho.zanalytics.SupportStatus;
import com.zoho.zanalytics.ZAnalytics;
import com.zoho.zanalytics.ZRateUs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Application subclass; the static delegate lets code without a Context reach this instance.
 */
public class AppDelegate extends Application {
    public static AppDelegate delegate;
    private DatabaseHelper db;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the feedback callbacks are registered, because they use delegate as the Toast
        // context.
        delegate = this;
        // Analytics setup failures are swallowed so they never stop app startup.
        try {
            ZAnalytics.init(this);
            ZRateUs.init();
        }catch (Exception ex){
            // ignored
        }
        try {
            ShakeForFeedback.init(this, new SupportStatus() {
                @Override
                public void onThemeChanged(int theme) {

                }

                @Override
                public void onExternalAppOpen() {

                }

                @Override
                public void onSuccess() {
                    Toast.makeText(delegate, "Succesfully sent feedback", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(delegate, "Failed to send feedback", Toast.LENGTH_SHORT).show();
                }
            });
            ShakeForFeedback.setShakeCount(2);
            ShakeForFeedback.setFeedbackStyle(R.style.FeedbackTheme);
        }catch (Exception ex){
            // ignored
        }
        // Opening a writable database here creates or upgrades it at startup, before getServers or
        // getPassword are called.
        db = new DatabaseHelper(getApplicationContext());
        db.getWritableDatabase();
    }

    /**
     * Writing sharedPreferences key and value
     * @param key - sharedPreferences key
     * @param value - sharedPreferences value
     */
    public void writeSharedPreferences(String key, Object value) {
        // Every value is stored as a string, so null becomes "null" and numbers must be parsed
        // back by the reader.
        SharedPreferences preferences = getSharedPreferences(MEConstants.PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor add_pref = preferences.edit();
        add_pref.putString(key,String.valueOf(value));
        // commit writes synchronously, so the value is persisted when this returns.
        add_pref.commit();
    }

    /**
     * Reading Values from sharedPreferences
     * @param key - sharedPreferences key
     * @param key_default - default value in case of not present in sharedPreferences
     * @return - value associated with key
     */
    public String readSharedPreferences(String key,String key_default){
        SharedPreferences preferences = getSharedPreferences(MEConstants.PREF_FILE_NAME, MODE_PRIVATE);
        // The default is returned only when the key is absent.
        return preferences.getString(key, key_default);
    }

    /**
     * This methods fetch servers from Database and send it for server removal
     */
    public void deletePerformanceDataFromServer(){
        // check is deleted already
        String isRemoved = readSharedPreferences(MEConstants.PERFORMANCE_REMOVAL_FLAG, "false");
        // Runs once: after it completes, the flag reads "true" and the method does nothing.
        if(isRemoved.equals("false")) {
            // not removed yet
            ArrayList<ServerModel> servers = db.getServers();
            List<String> deleteHostsList = new ArrayList<>();
            for(int i = 0; i < servers.size(); i++){
                ServerModel currentServer = servers.get(i);
                String host = currentServer.getServername();
                String username = currentServer.getUsername();
                // The password comes from this host's database entry and is decrypted here.
                String password = Encryptor.INSTANCE.decrypt(db.getPassword(host));
                String performance_status = currentServer.getPermission();
                // Only servers whose permission is "enabled" are queued for removal and recorded.
                if(performance_status.equals("enabled")){
                    // initiate removing

                    deleteHostsList.add(host);
                    MainActivity.DeleteServiceMain deleteServiceMain = new MainActivity.DeleteServiceMain(username, host, password);
                    // The thread pool executor lets removals for several hosts run in parallel
                    // instead of one after another.
                    deleteServiceMain.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            // now set removal hosts in pref
            PrefSavePerformanceRemovalList(deleteHostsList);
            // The flag is set once the tasks are queued, not when they finish, so a failed removal
            // is not retried by this method.
            writeSharedPreferences(MEConstants.PERFORMANCE_REMOVAL_FLAG, "true");
        }
    }

    /**
     * Store last hosts from which performance cleared its data
     * @param deletedHosts - the list of hosts from which performance data is being removed
     */
    public void PrefSavePerformanceRemovalList(List<String> deletedHosts){
        SharedPreferences preferences = getSharedPreferences(MEConstants.PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        // Stored as a set, so duplicate hosts collapse and order is lost. Each call replaces the
        // previous list, and an empty list stores an empty set.
        Set<String> set = new HashSet<>();
        set.addAll(deletedHosts);
        edit.putStringSet(MEConstants.PERFORMANCE_REMOVAL_LIST, set);
        edit.commit();
    }

    /**
     * Get the list of servers from it performance data removed
     * @return - list of servers
     */
    public List<String> PrefGetPerformanceRemovalList(){
        SharedPreferences preferences = getSharedPreferences(MEConstants.PREF_FILE_NAME, MODE_PRIVATE);
        // Returns an empty list when nothing was saved; the order is unspecified.
        Set<String> set = preferences.getStringSet(MEConstants.PERFORMANCE_REMOVAL_LIST, new HashSet<String>());
        return new ArrayList<>(set);
    }

}
