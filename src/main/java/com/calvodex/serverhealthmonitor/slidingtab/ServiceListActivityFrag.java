/*
 * Shows one host's service list in a fragment. The list is rebuilt by an UpdateServiceList
 * AsyncTask on every onResume, and on pull-to-refresh when the network is up. The task's
 * onPostExecute installs the rows, scrolls to currentPosition and reapplies the current query.
 * Typing in the SearchView rebuilds a filtered list on each change. A tap maps the visible row
 * back to the service's slot in lpenum1 and swaps the R.id.divakar container to the detail screen,
 * adding it to the back stack. Host and credential strings travel in the argument bundle built by
 * newInstance.
 */
package com.calvodex.serverhealthmonitor.slidingtab;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvodex.serverhealthmonitor.Activities.AddHostActivity;
import com.calvodex.serverhealthmonitor.EnumServiceStatus;
import com.calvodex.serverhealthmonitor.R;

import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Lists the services from the static array set by setLpenum, with a search filter and
 * pull-to-refresh. A tap opens ServiceDetailFrag for that service's index.
 */
public class ServiceListActivityFrag  extends Fragment{

    /**
     * Static, so it is shared by every instance. setLpenum must run first whenever lpenumlength is
     * above 0, or the list task reads a null array.
     */
    static  EnumServiceStatus lpenum1[];
    /**
     * Stays null until the first list task finishes, and filterSearchString returns early while it
     * is null.
     */
    ArrayList<ServiceModel> services=null;
    /**
     * Holds the matching rows while searchString is non-empty; tapped positions index into this
     * list in that case.
     */
    ArrayList<ServiceModel> search_services=new ArrayList<>();

    /**
     * Rebuilt by each list task from lpenum1's display names.
     */
    String displayNames[];
    /**
     * Number of valid entries in lpenum1, set together with it by setLpenum.
     */
    static int lpenumlength;
    /**
     * Static row index passed to setSelection after each load, shared by every instance.
     */
    static int currentPosition;

    ListView serviceList;
    CustomListAdapter listAdapter;
    Boolean success;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by pull-to-refresh so the next finished load stops the spinner and shows Refresh
     * Success. If the refresh is refused for lack of network, it stays true, so the next load from
     * onResume shows that toast.
     */
    Boolean refresh_flag=false;
    /**
     * The lpenum1 index of the last tapped row, passed on to the detail fragment.
     */
    int pos;
    /**
     * Starts empty, so the first load shows the full list.
     */
    String searchString="";
    SearchView searchview;
    String hostName, domainName, userName, password;
    public static final String HOST_NAME = "HOST_NAME";
    public static final String DOMAIN = "DOMAIN";
    public static final String USER = "USER";
    public static final String PASS = "PASS";
    String charText;

    /**
     * onCreateView reads these four keys back from getArguments() without a null check, so the
     * fragment must be created here and not through the bare constructor.
     */
    public static ServiceListActivityFrag newInstance(String hostName, String domainName, String userName, String password){

        Bundle arg=new Bundle();
        arg.putString(HOST_NAME,hostName);
        arg.putString(DOMAIN,domainName);
        arg.putString(USER,userName);
        arg.putString(PASS,password);
        ServiceListActivityFrag serviceListActivityFrag=new ServiceListActivityFrag();
        serviceListActivityFrag.setArguments(arg);
        return serviceListActivityFrag;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.service_list_fragment,container,false);
        serviceList=rootView.findViewById(R.id.servicelist);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_service_list);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        searchview = rootView.findViewById(R.id.search_view);
        SpannableString spannablehint = new SpannableString("\" Search \"");
        spannablehint.setSpan(new TypefaceSpan("Roboto-Regular.ttf"), 0, spannablehint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchview.setQueryHint(spannablehint);
        // Paints the search field's inner plate white.
        searchview.findViewById(R.id.search_plate).setBackgroundColor(Color.parseColor("#FFFFFF"));

        hostName = getArguments().getString(HOST_NAME);
        domainName = getArguments().getString(DOMAIN);
        userName = getArguments().getString(USER);
        password = getArguments().getString(PASS);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_flag=true;
                // Starts a new load only when online; otherwise the spinner is stopped at once.
                if(AddHostActivity.isNetConnected(getContext())) {

                    UpdateServiceList updateServiceList = new UpdateServiceList();
                    updateServiceList.execute();
                }
                else{

                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity().getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Keeps the search field expanded instead of collapsed to an icon.
        searchview.setIconifiedByDefault(false);
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView, since filtering
                // already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchString=newText;
                filterSearchString(searchString);

                return false;
            }
        });

        serviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard only if it is up and some view has focus, since the window
                // token comes from the focused view.
                if (imm.isAcceptingText() && getActivity().getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                if (AddHostActivity.isNetConnected(getContext())){
                    // A non-empty query means the ListView shows search_services, so the row must
                    // be mapped through that list. For example, row 0 of a filtered list may be
                    // service index 12.
                    if (searchString.length() > 0) {
                        pos = search_services.get(position).index;
                    }
                    else {
                        pos = services.get(position).index;
                    }
                    Bundle bundle = new Bundle();
                    // ServiceDetailFrag receives the lpenum1 index under the key position.
                    bundle.putInt("position", pos);
                    Fragment fragment = new ServiceDetailFrag();
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.divakar, fragment);
                    // Back then returns to this list, and its onResume reloads it.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                else{
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(requireContext().getApplicationContext(), "No network connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Does a case-insensitive substring match on display names, and empty text restores the full
     * list. Before the list task has built services there is nothing to filter; its onPostExecute
     * applies the search then.
     */
    private void filterSearchString(String searchString) {
        if (services == null) {
            return;
        }
        if (search_services != null) {
            search_services.clear();
        }
        if (searchString.length() > 0) {
            // Both sides are lowercased with the default locale, so "SQL" matches a display name
            // containing "sql".
            searchString = searchString.toLowerCase();
            for (ServiceModel model:services) {
                String dispName = model.getDisplayName().toLowerCase();
                if (dispName.contains(searchString)) {
                    search_services.add(model);
                }
            }
            // A fresh adapter is set on every query change rather than refreshing the existing
            // one.
            listAdapter = new CustomListAdapter(getActivity(), R.layout.service_list_adapter, search_services);
            serviceList.setAdapter(listAdapter);
        }
        else {
            listAdapter = new CustomListAdapter(getActivity(), R.layout.service_list_adapter, services);
            if (serviceList != null) {
                serviceList.setAdapter(listAdapter);
            }
        }
    }

    /**
     * doInBackground reads the static lpenum1 and lpenumlength off the main thread. onPostExecute
     * publishes the rows on the main thread, where the search and click handlers read them.
     */
    public class UpdateServiceList extends AsyncTask<Void, Void, ArrayList<ServiceModel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ServiceModel> doInBackground(Void... voids) {

            // Allocated afresh on each run, sized to the current lpenumlength.
            displayNames = new String[lpenumlength];
            int state[] = new int[lpenumlength];

            for (int i = 0; i < lpenumlength; i++) {
                displayNames[i] = lpenum1[i].display_name;
                state[i] = lpenum1[i].status.current_state;
            }
            // Built aside and handed to the field on the UI thread, where the search reads it.
            ArrayList<ServiceModel> services = new ArrayList<>(lpenumlength);
            for (int i = 0; i < lpenumlength; i++) {
                // Each model keeps i, its slot in lpenum1, so filtered rows still map back to the
                // right service.
                services.add(new ServiceModel(lpenum1[i].display_name, lpenum1[i].status.current_state, i));
            }

            return services;
        }

        @Override
        protected void onPostExecute(ArrayList<ServiceModel> services) {
            super.onPostExecute(services);
            ServiceListActivityFrag.this.services = services;

            listAdapter = new CustomListAdapter(getActivity(), R.layout.service_list_adapter, services);
            serviceList.setAdapter(listAdapter);
            // Scrolls to the shared currentPosition after each load.
            serviceList.setSelection(currentPosition);
            if (refresh_flag){

                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getActivity().getApplicationContext(), "Refresh Success", Toast.LENGTH_SHORT).show();
                refresh_flag=false;
            }
            // With an empty query, this sets a second adapter over the same full list.
            filterSearchString(searchString);
        }
    }

    /**
     * Created fresh in every getView call and not stored on the row view, so each bind repeats the
     * three findViewById lookups.
     */
    static class ViewHolder{

        RelativeLayout background;
        TextView text;
        ImageView stateButton;

    }

    /**
     * Keeps its own reference to the same list handed to ArrayAdapter, and getView reads rows from
     * it directly.
     */
    private class CustomListAdapter extends ArrayAdapter<ServiceModel> {

        private Context mContext;
        private int id;
        ArrayList<ServiceModel> models;

        public CustomListAdapter(Context context, int textViewResourceId
                , ArrayList<ServiceModel> sm) {
            super(context, textViewResourceId, sm);
            mContext = context;
            id = textViewResourceId;
            models = sm;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ServiceModel sm=models.get(position);
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates only when no recycled row view is offered; otherwise the old view is
                // rebound.
                view=inflater.inflate(id,null);
            }

            ViewHolder holder=new ViewHolder();

            holder.background = view.findViewById(R.id.service_list_relative);
            holder.text = view.findViewById(R.id.servicelisttext);
            holder.stateButton=view.findViewById(R.id.imagestatebutton);

            if(sm!=null){

                // Even positions get alt1 and odd ones alt2, counted within the list currently
                // shown, so filtered results are re-striped.
                if (position % 2 == 0) {
                    holder.background.setBackgroundColor(getActivity().getResources().getColor(R.color.color_listview_alt1));

                } else {
                    holder.background.setBackgroundColor(getActivity().getResources().getColor(R.color.color_listview_alt2));
                }
                holder.text.setText(sm.dispName);
                // State 4 shows the running icon, and states 1 and 7 show stopped. Any other
                // (pending) state shows none.
                if(sm.stat==EnumServiceStatus.SERVICE_RUNNING){

                    holder.stateButton.setBackgroundResource(R.drawable.running);
                    holder.stateButton.setFocusable(false);

                }else if(sm.stat==EnumServiceStatus.SERVICE_STOPPED || sm.stat==7){

                    holder.stateButton.setBackgroundResource(R.drawable.stopped);
                    holder.stateButton.setFocusable(false);
                }else{
                    // Resource 0 clears any running or stopped icon left on a recycled row.
                    holder.stateButton.setBackgroundResource(0);
                }
            }
            return view;
        }
    }

    /**
     * Copies the first length references into a new array, so later changes to the caller's
     * array slots do not reach this list. length must not exceed lpenum.length.
     */
    public static void setLpenum(EnumServiceStatus[] lpenum, int length){
        lpenumlength=length;
        // A length of 0 gives an empty array, so a later load shows no rows; a negative length
        // throws NegativeArraySizeException.
        lpenum1=new EnumServiceStatus[lpenumlength];

        for(int i=0;i<lpenumlength;i++){
            lpenum1[i]=lpenum[i];
        }
    }

    /**
     * This is an inner class, so each instance holds a reference to its fragment. stat holds the
     * raw state code compared in getView, and index holds the service's slot in lpenum1.
     */
    public class ServiceModel {

        public String dispName = "";
        public int stat = 0;
        public int index;

        public ServiceModel(String dispName, int stat, int index) {
            this.dispName = dispName;
            this.stat = stat;
            this.index = index;
        }

        public String getDisplayName() {
            return this.dispName;
        }

        public void setDisplayName(String name) {
            this.dispName = name;
        }

        public int getState() {
            return this.stat;
        }

        public void setState(int s) {
            this.stat = s;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, including a return from the back stack. A new task is needed
        // each time because an AsyncTask instance can execute only once.
        UpdateServiceList updateServiceList = new UpdateServiceList();
        updateServiceList.execute();
    }

    /**
     * Builds jcifs NTLM credentials from the arguments given, not from this fragment's stored
     * fields.
     */
    public static NtlmPasswordAuthentication getNtlmAuthentication(String domain, String username, String password) {
        return new NtlmPasswordAuthentication(domain, username, password);
    }

}
