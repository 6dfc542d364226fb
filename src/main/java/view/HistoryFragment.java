/*
 * Shows one day's check-in history for either the client or one member, as an expandable list of
 * stops or as a map of markers joined by a path. onCreate works out the day from the page offset,
 * loads the stored users and creates a DownloadTextFile for that day behind a progress dialog, and
 * onActivityCreated asks it for the client's or the member's file. loadList groups the day's
 * database rows into header and child lists, and updateList then refreshes the adapter from them,
 * closes the dialog and, in map mode, draws the map. The switch button and the
 * "show_map"/"show_list" local broadcasts move every registered page between the two views.
 */
package view;

import adapter.ExpandableHistoryAdapter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaren.funa.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import model.CheckIn;
import model.FunaDB;
import model.History;
import model.User;

import util.DeviceUtil;
import util.DownloadTextFile;

/**
 * Fragment, which control history and map view
 */
public class HistoryFragment extends Fragment {

    private static final String TAG = "history-fragment";

    /**
     * Static, so every instance shares it; it holds the id passed to the most recently created
     * fragment.
     */
    private static Long memberId;
    private ExpandableHistoryAdapter mAdapter;
    private ExpandableListView listview;
    /**
     * Check-in rows for the shown day, replaced by loadList and again by updateMap;
     * checkDistanceBetweenTwoLocation and the receiver read it too.
     */
    private ArrayList<String> listAddress = new ArrayList<String>();
    private ArrayList<String> listTime = new ArrayList<String>();
    private ArrayList<CheckIn> list = new ArrayList<CheckIn>();
    /**
     * One History per group, in the order the groups were opened; header position k owns
     * child_item_list entry k.
     */
    private ArrayList<History> header = new ArrayList<History>();
    /**
     * Maps a header's getIndex string to that header's children; this object and header are the
     * ones given to the adapter, so loadList clears and refills them in place instead of replacing
     * them.
     */
    private HashMap<String, ArrayList<History>> child = new HashMap<String, ArrayList<History>>();
    /**
     * Scratch buffer for the children of the group being built; it is copied into child_item_list
     * before being cleared.
     */
    private ArrayList<History> child_item = new ArrayList<History>();
    private ArrayList<ArrayList<History>> child_item_list = new ArrayList<ArrayList<History>>();

    /**
     * True after a tap on the date bar expanded every group, or after updateList expanded a single
     * group; the next tap collapses them all.
     */
    private boolean isExpanded = false;

    private GoogleMap map;
    private FunaDB db;
    private String member_id;

    /**
     * Parses the created and updated timestamps in updateMap and checkDistanceBetweenTwoLocation;
     * dateonly turns the shown day into the key the database queries use.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat dateonly = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateonlynodash = new SimpleDateFormat("yyyyMMdd");

    /**
     * Days added to today's date, so 0 shows today and -1 shows yesterday; updateMap also uses 0
     * to pick the end marker icon.
     */
    private int mNum;
    private LinearLayout ll_date;
    private TextView tv_day;
    private TextView tv_month;
    private TextView tv_days;
    private MapView mapView;
    private SupportMapFragment mapFragment;
    private ImageView static_map_overlay;

    private Calendar cal;
    private Date current;

    /**
     * Users decoded from the "client" preference; entry 0 is treated as the signed-in client
     * throughout.
     */
    private ArrayList<User> userList;
    private SharedPreferences prefs;

    private DownloadTextFile download;
    private DeviceUtil deviceUtil;
    private ProgressDialog pDialog;

    private FrameLayout static_mapview_container;

    private LinearLayout btn_switch_history_view;
    private ImageView img_switch_history_view;
    private TextView txt_switch_history_view;

    /**
     * Either "map" or "list"; read in onCreateView, loadList and updateList.
     */
    private String viewMode;
    private LocalBroadcastManager switchHistoryViewBroadcastManager;

    /**
     * Stores the page offset, member id and view mode in the arguments Bundle, which the platform
     * keeps when it recreates the fragment, so onCreate reads them back from there.
     */
    public static HistoryFragment newInstance(int num, String member_id, String viewMode) {

        Log.d(TAG, "get new instance: " + num);

        HistoryFragment f = new HistoryFragment();

        // Long.valueOf throws NumberFormatException if member_id is not a decimal number, so "0"
        // is passed for the client.
        memberId = Long.valueOf(member_id);
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("members", member_id);
        args.putString("viewMode", viewMode);
        f.setArguments(args);

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults are page 1, member "0" (the client) and map mode.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        member_id = getArguments() != null ? getArguments().getString("members") : "0";
        viewMode = getArguments() != null ? getArguments().getString("viewMode") : "map";

        Log.d(TAG, "History Fragment onCreate." + mNum);

        db = new FunaDB(getActivity().getApplicationContext());
        deviceUtil = new DeviceUtil(getActivity());

        /**
         * Retrieve user information from SharedPreferences
         */
        prefs = getActivity().getSharedPreferences(
                "Users", 0);
        // An empty string means nothing is stored and userList stays empty; the code below needs
        // at least one stored user, since it reads userList.get(0).
        String json = prefs.getString("client","");
        userList = new ArrayList<>();
        if(!json.equals("")) {
            userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
            }.getType());
        }
        /**
         * Get history data for different pages
         */
        cal = Calendar.getInstance();
        // For example, with mNum -2 and today the 10th, current becomes the 8th at the present
        // time of day.
        cal.add(Calendar.DATE, mNum);
        current = cal.getTime();
        // The downloader gets this fragment and the chosen day along with the first user's uid.
        download = new DownloadTextFile(getActivity(), this, String.valueOf(userList.get(0).getUid()),current);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getResources().getString(R.string.progress_waiting_dialog_content));
        pDialog.setCancelable(true);
        // Stays open until updateList or onDestroy dismisses it.
        pDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_location_history, container, false);

        Log.d(TAG, "History Fragment onCreateView." + mNum);

        /** View Mode Control **/
        btn_switch_history_view = (LinearLayout) v.findViewById(R.id.btn_switch_history_view);
        img_switch_history_view = (ImageView) v.findViewById(R.id.img_switch_history_view);
        txt_switch_history_view = (TextView) v.findViewById(R.id.txt_switch_history_view);

        /** Google Map components **/
        static_map_overlay = (ImageView) v.findViewById(R.id.static_map_overlay);

        /** History component **/
        listview = (ExpandableListView) v.findViewById(R.id.list);
        ll_date = (LinearLayout) v.findViewById(R.id.ll_date);

        /** History date components  **/
        tv_day = (TextView) v.findViewById(R.id.tv_day);
        tv_month = (TextView) v.findViewById(R.id.tv_month);
        tv_days = (TextView) v.findViewById(R.id.tv_days);
        static_mapview_container = (FrameLayout)v.findViewById(R.id.static_mapview_container);

        /**
         * Mapview Initialization
         */
        mapView = (MapView) v.findViewById(R.id.static_mapview);
        // MapView needs its lifecycle calls forwarded by hand; onCreate must come before
        // getMapAsync, and onResume, onPause, onDestroy and onLowMemory below do the rest.
        mapView.onCreate(savedInstanceState);

        /** View Mode **/
        if(viewMode.equals("map") && list.size() > 0){
            // list is only non-empty here if loadList ran before the view was built, such as when
            // the view is rebuilt for a fragment that kept its data; otherwise the switch button
            // keeps its layout state until loadList sets it.
            img_switch_history_view.setVisibility(View.VISIBLE);
            txt_switch_history_view.setVisibility(View.VISIBLE);
            btn_switch_history_view.setVisibility(View.VISIBLE);

            showHistoryMap();
        }else if(viewMode.equals("list") && list.size() > 0){
            img_switch_history_view.setVisibility(View.VISIBLE);
            txt_switch_history_view.setVisibility(View.VISIBLE);
            btn_switch_history_view.setVisibility(View.VISIBLE);

            showHistoryList();
        }

        /** Header date **/
        tv_day.setText(DateFormat.format("d", current));
        tv_month.setText(DateFormat.format("MMM",current));
        tv_days.setText(DateFormat.format("EEEE",current));

        // The empty view is shown by the list whenever the adapter reports no groups.
        mAdapter = new ExpandableHistoryAdapter(getActivity(),header,child);
        listview.setAdapter(mAdapter);
        listview.setEmptyView(v.findViewById(R.id.tv_empty));

        /**
         * Mapview initialisation
         */
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Starts with a world view at zoom 2; updateMap later adds markers and moves the
                // camera.
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(2));
            }

        });

        /** Switch view on button click **/
        btn_switch_history_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "button clicked");
                Log.d(TAG, "list: " + listview.getVisibility());
                Log.d(TAG, "static_mapview_container: " + static_mapview_container.getVisibility());

                // The current state is read from the map container's visibility, not from
                // viewMode. The broadcast tells the other pages to follow, and this fragment's own
                // receiver also gets it and repeats the switch when list is non-empty.
                if(static_mapview_container.getVisibility() == View.GONE){
                    Log.d(TAG, "show map");
                    showHistoryMap();
                    updateMap();

                    Intent intent = new Intent("show_map");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                }else if(static_mapview_container.getVisibility() == View.VISIBLE){
                    Log.d(TAG, "show list");
                    showHistoryList();

                    Intent intent = new Intent("show_list");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        });

        /** History component onclick event handling */
        ll_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Positions run from 1 to count and the group index is position-1, so every group
                // 0 to count-1 is touched.
                int count = mAdapter.getGroupCount();
                if(!isExpanded){
                    for(int position=1; position<=count;position++)
                        listview.expandGroup(position-1);
                    isExpanded=true;
                }  else{
                    for(int position=1; position<=count;position++)
                        listview.collapseGroup(position-1);
                    isExpanded=false;
                }
            }
        });

        // Registered here and removed in onDestroyView, so the receiver lives only as long as this
        // view.
        switchHistoryViewBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("show_map");
        intentFilter.addAction("show_list");
        switchHistoryViewBroadcastManager.registerReceiver(switchHistoryViewReceiver, intentFilter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // "0" selects the client's own file; any other value is a member id.
        if(!member_id.equals("0")) {
            download.getMemberFileUrl(member_id);
        } else{
            download.getClientFileUrl();
        }

        // Opens the full history map for the tapped stop; child_item_list is index-aligned with
        // the adapter's groups, so groupPosition and childPosition select the tapped History.
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(getActivity(), HistoryMap.class);
                intent.putExtra("current_page", mNum);
                intent.putExtra("max_header", header.size());
                // A member's nickname is shown unless it is the string "null", "0" or empty, in
                // which case the first name is used.
                if(member_id.equals("0")) {
                    intent.putExtra("fname", userList.get(0).getFname());
                }else {
                    User user = new User();
                    user = db.get_member(Integer.parseInt(member_id));
                    if(user.getNick().equals("null") || user.getNick().equals("0") || user.getNick().equals("")) {
                        intent.putExtra("fname", user.getFname());
                    }else {
                        intent.putExtra("fname", user.getNick());
                    }
                }
                Log.d(TAG,"size:"+header.size());
                // Passes the tapped child's getHeaderPos value on to the next screen.
                intent.putExtra("clicked_position", child_item_list.get(groupPosition).get(childPosition).getHeaderPos());
                intent.putExtra("members", member_id);
                Log.d(TAG,child_item_list.get(groupPosition).get(childPosition).getIndex());
                startActivity(intent);


                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }});
    }

    /**
     * The map view's resume comes before the fragment's and its pause after, mirroring the order
     * the fragment's own lifecycle runs in.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // onDestroyView runs before onDestroy and sets mapView to null, so this check usually
        // skips the call.
        if (mapView != null) {
            mapView.onDestroy();
        }
        // A dialog still showing when its fragment is destroyed would leak its window.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister since the view is being destroyed.

        switchHistoryViewBroadcastManager.unregisterReceiver(switchHistoryViewReceiver);

        // Nulling mapView here stops onDestroy from destroying the same map view a second time.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    /**
     * The host activity must be a LocationHistory, or the cast below throws ClassCastException;
     * the activity receives this fragment's tag.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        String myTag = getTag();
        ((LocationHistory)getActivity()).setHistoryFragment(myTag);
        Log.d(TAG,"Fragment Tag:"+myTag);
    }

    /**
     * Makes the map container visible and hides the list, and sets the button to offer the list;
     * it adds no markers, which is updateMap's work.
     */
    public void showHistoryMap(){

        Log.d(TAG, "Show history map");

        img_switch_history_view.setImageResource(R.drawable.ic_hist_list);
        txt_switch_history_view.setText(getResources().getString(R.string.loc_history_switch_list_view_btn_text));
        static_mapview_container.setVisibility(View.VISIBLE);
        listview.setVisibility(View.GONE);
    }

    /**
     * The mirror of showHistoryMap: the list becomes visible, the map is hidden and the button
     * offers the map.
     */
    public void showHistoryList(){

        Log.d(TAG, "Show history list");

        img_switch_history_view.setImageResource(R.drawable.ic_hist_map);
        txt_switch_history_view.setText(getResources().getString(R.string.loc_history_switch_map_view_btn_text));
        listview.setVisibility(View.VISIBLE);
        static_mapview_container.setVisibility(View.GONE);
    }

    /**
     * Only stores the mode; the views change the next time updateList or onCreateView reads it.
     */
    public void updateViewMode(String mode){
        viewMode = mode;
    }

    /**
     * Does nothing once list holds rows, so only the first call per load builds the groups. The
     * first row always opens a group; each later row whose stay is over ten minutes opens a new
     * group, and shorter stays become children of the open group. For stays of 5, 3, 20, 2 and 4
     * minutes the headers are rows 0, 2 and 4, child has "0" to [row 1] and "1" to [row 3], and
     * row 4 has no child entry.
     */
    public void loadList(){
        if(list.isEmpty()){

            /**
             * String History timestamp format
             */
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateonly = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dateonlynodash = new SimpleDateFormat("yyyyMMdd");

            Date createdDate = new Date();
            Date updatedDate = new Date();

            // Index in header of the group now being filled.
            int headerPosition = 0;
            boolean addedChild = false;

            long diffSeconds;
            long diffMinutes;
            long diffHours;
            long diffDays;

            // child_item is not cleared here; it is cleared each time a group is committed.
            header.clear();
            child.clear();
            child_item_list.clear();

            /**
             * Get History row data from local DB
             */

            if(member_id.equals("0")) {
                // Flag 0 asks for the rows used by the list; updateMap asks for the same day with
                // flag 1.
                list = db.getCheckInHistory(member_id, dateonly.format(current), 0);
            }else{
                list = db.getCheckInHistoryFromAcceptedTimeOnward(member_id, dateonly.format(current), 0, db.get_member(Long.parseLong(member_id)).getAcceptedTime());
            }

            // Members' rows are limited to those from the member's accepted time onward.
            if(list.size() > 0) {

                /** View Mode **/
                new Thread() {
                    @Override
                    public void run() {
                        // The worker thread only posts to the UI thread, so the button changes run
                        // there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                img_switch_history_view.setVisibility(View.VISIBLE);
                                txt_switch_history_view.setVisibility(View.VISIBLE);
                                btn_switch_history_view.setVisibility(View.VISIBLE);

                                if (viewMode.equals("map")) {
                                    img_switch_history_view.setImageResource(R.drawable.ic_hist_list);
                                    txt_switch_history_view.setText(getResources().getString(R.string.loc_history_switch_list_view_btn_text));
                                } else {
                                    img_switch_history_view.setImageResource(R.drawable.ic_hist_map);
                                    txt_switch_history_view.setText(getResources().getString(R.string.loc_history_switch_map_view_btn_text));
                                }
                            }
                        });
                    }
                }.start();
            }else{
                /** View Mode **/
                new Thread() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                img_switch_history_view.setVisibility(View.INVISIBLE);
                                txt_switch_history_view.setVisibility(View.INVISIBLE);
                                btn_switch_history_view.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }.start();
            }

            /**
             * Group the check-ins by the time spent between their created and updated timestamps
             */
            String txtAddress;
            // Marks the first row, which always becomes header 0 whatever its duration.
            boolean firstLoop = true;

            try {
                for (int i=0; i<list.size(); i++) {

                    // A parse failure on any row jumps to the catch below, ending the grouping at
                    // that row and keeping the groups built so far.
                    createdDate = df.parse(list.get(i).getCreated_timestamp());
                    updatedDate = df.parse(list.get(i).getUpdated_timestamp());

                    // The string "null" in route means no structured address, so the stored
                    // address text is used.
                    if (list.get(i).getRoute().equals("null")) {
                        txtAddress = list.get(i).getAddress();
                    } else {
                        ArrayList<String> address = new ArrayList<String>();

                        // Empty parts are dropped before joining; route "A", empty sublocality,
                        // city "C" and state "D" give "A, C, D".
                        if(!list.get(i).getRoute().equals("")){
                            address.add(list.get(i).getRoute());
                        }
                        if(!list.get(i).getSublocality().equals("")){
                            address.add(list.get(i).getSublocality());
                        }
                        if(!list.get(i).getCity().equals("")){
                            address.add(list.get(i).getCity());
                        }
                        if(!list.get(i).getState().equals("")){
                            address.add(list.get(i).getState());
                        }

                        txtAddress = TextUtils.join(", ", address);
                    }

                    if (!firstLoop) {
                        // For a 75 minute stay diff is 4,500,000 ms, so diffMinutes is 15,
                        // diffHours 1 and diffDays 0; a 5 minute stay gives 5, 0 and 0.
                        long diff = updatedDate.getTime() - createdDate.getTime();
                        diffMinutes = diff / (60 * 1000) % 60;
                        diffSeconds = diff / 1000 % 60;
                        diffHours = diff / (60 * 60 * 1000) % 24;
                        diffDays = diff / (24 * 60 * 60 * 1000);

                        // Create an group if the different of the timestamp is greater than 10 minutes time
                        // or last index of date list
                        if (diffMinutes > 10 || diffHours > 0) {
                            Log.d(TAG, "loop parent");
                            // A long stay with children pending commits them to the previous
                            // header: a copy goes into child_item_list and into child under that
                            // header's index. The copy is needed because child_item is cleared and
                            // reused for the next group.
                            if (addedChild) {
                                child_item_list.add(new ArrayList<History>(child_item));
                                child.put(header.get(headerPosition).getIndex(), child_item_list.get(headerPosition));
                                Log.i(TAG, "put to child key:" + child_item_list.get(headerPosition).get(0).getIndex() + " address: " + header.get(headerPosition).getTv_address() );
                                child_item.clear();

                                addedChild = false;
                                headerPosition++;
                            }else{
                                // A header with no children still gets an empty list here so that
                                // child_item_list stays aligned with header, but child gets no
                                // entry for it.
                                child_item_list.add(new ArrayList<History>());
                                headerPosition++;
                            }

                            // The new header's index string is the incremented headerPosition, and
                            // i records which row it came from.
                            header.add(new History(txtAddress, deviceUtil.getDateTimeBySystemFormat(list.get(i).getCreated_timestamp(), "T"), deviceUtil.getDateTimeBySystemFormat(list.get(i).getUpdated_timestamp(), "T"), String.valueOf(headerPosition), i));

                            Log.d(TAG, "header added " + header.get(headerPosition).getTv_address() + " at index " + String.valueOf(i));

                        } else {
                            // A short stay on the last row still becomes its own header, so the
                            // day's last row always shows as a group; the pending children, which
                            // may be none, are committed to the previous header first.
                            if (i == list.size() - 1) {
                                Log.d(TAG, "loop last child");
                                child_item_list.add(new ArrayList<History>(child_item));
                                child.put(header.get(headerPosition).getIndex(), child_item_list.get(headerPosition));
                                child_item.clear();
                                headerPosition++;

                                header.add(new History(txtAddress, deviceUtil.getDateTimeBySystemFormat(list.get(i).getCreated_timestamp(), "T"), deviceUtil.getDateTimeBySystemFormat(list.get(i).getUpdated_timestamp(), "T"), String.valueOf(headerPosition), i));

                                Log.d(TAG, "last child as header added " + header.get(headerPosition).getTv_address() + " at index " + String.valueOf(i));

                            } else {
                                Log.d(TAG, "loop child");
                                // A short stay that is neither first nor last joins the open
                                // group.
                                child_item.add(new History(txtAddress, deviceUtil.getDateTimeBySystemFormat(list.get(i).getCreated_timestamp(), "T"), deviceUtil.getDateTimeBySystemFormat(list.get(i).getUpdated_timestamp(), "T"), String.valueOf(headerPosition), i));

                                Log.d(TAG, "add to child address:" + list.get(i).getAddress() + " time:" + deviceUtil.getDateTimeBySystemFormat(list.get(i).getCreated_timestamp(), "T"));

                                addedChild = true;
                            }
                        }
                    } else {

                        // The first row's duration is never checked.
                        Log.d(TAG, "loop first parent");

                        header.add(new History(txtAddress, deviceUtil.getDateTimeBySystemFormat(list.get(i).getCreated_timestamp(), "T"), deviceUtil.getDateTimeBySystemFormat(list.get(i).getUpdated_timestamp(), "T"), String.valueOf(headerPosition), i));

                        Log.d(TAG, "first header added " + header.get(headerPosition).getTv_address() + " at index " + String.valueOf(i));

                        firstLoop = false;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must follow loadList, as it only refreshes the views from the header and child lists
     * loadList filled.
     */
    public void updateList(){
        mAdapter.notifyDataSetChanged();

        int count = mAdapter.getGroupCount();

        /** Expand the first group **/
        if(count==1 && !isExpanded){
            // When the day has exactly one group it is opened automatically; with two or more all
            // stay collapsed until the date bar is tapped.
            listview.expandGroup(0);
            isExpanded=true;
        }

        if(pDialog != null){
            if(pDialog.isShowing())
                pDialog.dismiss();
        }

        // The map is only drawn in map mode with rows present; list mode and empty days leave it
        // as it is.
        if (list.size() > 0 && viewMode.equals("map")) {
            showHistoryMap();
            updateMap();
        }
    }

    /**
     * Draws the day on the map once it is ready: the first row gets marker "1", later rows that
     * pass checkDistanceBetweenTwoLocation get markers and a path segment from the last accepted
     * row, and rows that fail are skipped, leaving no marker, path or bounds point.
     */
    private void updateMap(){

        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                Date createdDate = new Date();
                Date updatedDate = new Date();
                long diffHours;
                long diffMinutes;
                // Starts at 1 and is raised after the first marker, so the next long stay is
                // numbered "2".
                int counter = 1;
                // Row 0 is the first reference point; the distance check and the path always start
                // from the last accepted row.
                int lastAccurateIndex = 0;

                LatLng mapCenter;
                LatLngBounds.Builder mBuilder = new LatLngBounds.Builder();

                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, mNum);

                // Replaces the shared list with the flag 1 rows before the loop, because
                // checkDistanceBetweenTwoLocation reads list by index.
                if(member_id.equals("0")) {
                    list = db.getCheckInHistory(member_id, dateonly.format(cal.getTime()), 1);
                }else{
                    list = db.getCheckInHistoryFromAcceptedTimeOnward(member_id, dateonly.format(cal.getTime()), 1, db.get_member(Long.parseLong(member_id)).getAcceptedTime());
                }

                boolean firstLoop = true;

                for (int i=0; i<list.size(); i++) {

                    try {
                        // If parsing fails the dates keep the previous row's values, or the
                        // current time on the first row, and the row is still drawn.
                        createdDate = df.parse(list.get(i).getCreated_timestamp());
                        updatedDate = df.parse(list.get(i).getUpdated_timestamp());
                    } catch (ParseException e) {
                        Log.d(TAG, e.toString());
                    }

                    if (!firstLoop) {
                        // Same split as in loadList: 12 minutes gives diffMinutes 12 and diffHours
                        // 0, which counts as a long stay.
                        long diff = updatedDate.getTime() - createdDate.getTime();
                        diffMinutes = diff / (60 * 1000) % 60;
                        diffHours = diff / (60 * 60 * 1000) % 24;


                        /** Check IsAccurate **/
                        if(checkDistanceBetweenTwoLocation(i, lastAccurateIndex)) {

                            // Rows before the last get a small plain marker for stays of ten
                            // minutes or less and a numbered marker for longer ones.
                            if (i < list.size() - 1) {
                                if (diffHours<=0 && diffMinutes<=10) {
                                    googleMap.addMarker(new MarkerOptions()
                                            .anchor(0.60f, 0.60f)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_hist_small_marker))
                                            .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                }else{
                                    googleMap.addMarker(new MarkerOptions()
                                            .anchor(0.60f, 0.60f)
                                            .icon(BitmapDescriptorFactory.fromBitmap(drawText(R.drawable.ic_loc_hist_big_marker, String.valueOf(counter))))
                                            .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                    counter++;
                                }
                            } else {
                                // The last accepted row gets the first-marker icon on today's page
                                // and otherwise a numbered marker using the current counter
                                // without raising it.
                                if (mNum == 0) {
                                    googleMap.addMarker(new MarkerOptions()
                                            .anchor(0.60f, 0.60f)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_hist_first_marker))
                                            .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                } else {
                                    googleMap.addMarker(new MarkerOptions()
                                            .anchor(0.60f, 0.60f)
                                            .icon(BitmapDescriptorFactory.fromBitmap(drawText(R.drawable.ic_loc_hist_big_marker, String.valueOf(counter))))
                                            .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                }
                            }

                            /** ADD PATH **/
                            googleMap.addPolyline(new PolylineOptions()
                                    .geodesic(true)
                                    .color(Color.parseColor("#0daf8a"))
                                    .width(5)
                                    .add(
                                            new LatLng(list.get(lastAccurateIndex).getLatitude(), list.get(lastAccurateIndex).getLongitude()),
                                            new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));


                            // Only accepted rows move the reference point and widen the camera
                            // bounds.
                            lastAccurateIndex = i;
                            mBuilder.include(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()));
                        }

                    } else {
                        /** Show first location **/
                        googleMap.addMarker(new MarkerOptions()
                                .anchor(0.60f, 0.60f)
                                .icon(BitmapDescriptorFactory.fromBitmap(drawText(R.drawable.ic_loc_hist_big_marker, String.valueOf(1))))
                                .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));

                        // The first row's marker is always labelled "1".
                        counter++;

                        firstLoop=false;

                        mBuilder.include(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()));
                    }
                }

                // With more than one row, points 109 m north-east and south-west of the center are
                // added so that rows very close together still give a box at least 218 m tall and
                // wide; 100 px of padding is kept around it.
                if(list.size()>1) {

                    LatLngBounds tmp_bounds = mBuilder.build();
                    LatLng center = tmp_bounds.getCenter();
                    LatLng northEast = move(center, 109, 109);
                    LatLng southWest = move(center, -109, -109);
                    mBuilder.include(southWest);
                    mBuilder.include(northEast);

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 100));
                }
                else if(list.size()==1){
                    // A single row is centered at zoom 15, flat and facing north, over 500 ms;
                    // with no rows the camera is not moved.
                    mapCenter = new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                            .target(mapCenter)
                            .zoom(15f)
                            .bearing(0.0f)
                            .tilt(0.0f)
                            .build()), 500, null);
                }

                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Set anew on each updateMap run, replacing the previous listener; it opens the
                // same screen as a child tap but without a clicked position.
                static_map_overlay.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), HistoryMap.class);
                        intent.putExtra("current_page", mNum);
                        intent.putExtra("members", member_id);
                        if(member_id.equals("0")) {
                            intent.putExtra("fname", userList.get(0).getFname());
                        }else {
                            User user = new User();
                            user = db.get_member(Integer.parseInt(member_id));
                            if(user.getNick().equals("null") || user.getNick().equals("0") || user.getNick().equals("")) {
                                intent.putExtra("fname", user.getFname());
                            }else {
                                intent.putExtra("fname", user.getNick());
                            }
                        }
                        startActivity(intent);
                    }
                });
            }
        });
    }

    public Bitmap drawText(int drawable,  String text) {
        // prepare canvas
        Resources resources = getResources();
        // Converts dp to pixels; at density 2 the 14 dp text below is drawn at 28 px.
        float scale = resources.getDisplayMetrics().density;

        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawable);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            // Bitmap.getConfig returns null when the format has no public config, and copy needs a
            // real one.
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize((int) (14 * scale));
        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);

        Rect bounds = new Rect();

        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centers the text, shifted 3 px left: a 60 px wide marker with 16 px wide text gives x =
        // 19.
        int x = (bitmap.getWidth() - bounds.width()) / 2 - 3;
        // drawText's y is the baseline, so adding half the text height centers it vertically: a 60
        // px tall marker with 20 px tall text gives y = 40.
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    /** Validate new GPS coordinates with previous history */
    public boolean checkDistanceBetweenTwoLocation(int index, int lastAccurateIndex){

        Date prevDate = new Date();
        Date currentStartDate = new Date();
        boolean result = false;

        Location currentLocation = new Location("current_location");
        currentLocation.setLatitude(list.get(index).getLatitude());
        currentLocation.setLongitude(list.get(index).getLongitude());

        Location prevLocation = new Location("previous_location");
        prevLocation.setLatitude(list.get(lastAccurateIndex).getLatitude());
        prevLocation.setLongitude(list.get(lastAccurateIndex).getLongitude());

        try {
            prevDate = df.parse(list.get(lastAccurateIndex).getUpdated_timestamp());
            currentStartDate = df.parse(list.get(index).getCreated_timestamp());

            // Time gap from the end of the last accepted row to the start of this one; a gap of
            // zero or less is treated as one second.
            long prevDiff = currentStartDate.getTime() - prevDate.getTime();

            if(prevDiff <= 0){
                prevDiff = 1000;
            }

            // The row is accepted only if it lies within 50 m per whole second of the gap. Integer
            // division drops the milliseconds, so 1,999 ms allows 50 m, and a 30 s gap allows
            // 1,500 m, rejecting a 2 km jump. A parse failure accepts the row.
            if (currentLocation.distanceTo(prevLocation) > (prevDiff / 1000) * 50) {
                result = false;
            }else{
                result = true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
            result = true;
        }

        return result;
    }

    /**
     * Ignores both actions while list is empty, and leaves viewMode unchanged.
     */
    private BroadcastReceiver switchHistoryViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.d(TAG, "switch history view");
            if (action != null && action.equals("show_map") && list.size() > 0) {
                    showHistoryMap();
                    updateMap();
            } else if (action != null && action.equals("show_list") && list.size() > 0) {
                    showHistoryList();
            }
        }
    };


    /**
     * Moves a point by meters north and east, turning meters into degrees on a sphere; only small
     * offsets such as the 109 m used above are expected.
     */
    private static LatLng move(LatLng startLL, double toNorth, double toEast)
    {
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude
                + lonDiff);
    }

    private static double meterToLatitude(double meterToNorth)
    {
        // 109 m gives 109 / 6,366,198 ≈ 1.712e-5 radians, about 0.00098 degrees of latitude.
        double rad = (meterToNorth / 6.366198E06);
        return Math.toDegrees(rad);
    }

    private static double meterToLongitude(double meterToEast, double latitude)
    {
        double latArc = Math.toRadians(latitude);
        // The radius shrinks by the cosine of the latitude, so the same distance covers more
        // degrees of longitude further from the equator: at 60 degrees 109 m is about 0.00196
        // degrees.
        double radius = Math.cos(latArc) * 6.366198E06;
        double rad = meterToEast / radius;

        return Math.toDegrees(rad);
    }
}
