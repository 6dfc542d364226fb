/*
 * Shows the stored geofences as a grid of cards and lets the user start creating a new one.
 * onCreate copies each geofence's id, name, latitude and longitude into four parallel lists and
 * sizes the cards from the screen width. It then picks one of two adapters: one when every zone
 * has both a picture file on disk and a matching preference flag, and the other in every other
 * case. activeAdapterOption records which adapter is in use, so onTouch can dismiss that adapter's
 * popup. A local "finish_activity" broadcast closes the screen.
 */
package view;

import adapter.GeofencesMenuAdapter;
import adapter.GeofencesNewMenuAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.bradaren.funa.R;

import java.io.File;
import java.util.ArrayList;

import model.Const;
import model.FunaDB;
import model.Geofence;
import model.GeofenceMember;
import model.User;

import util.CreatedGeofenceManager;

/**
 * Geofence menu board.
 */
public class GeofenceMenu extends AppCompatActivity implements View.OnTouchListener {

    private static final String TAG = "geofence-menu";
    private FunaDB db;
    private Bundle mSavedInstanceState;
    /**
     * These four lists are parallel and indexed by geofence position; they are filled together in
     * onCreate and passed together to the adapters, so they must keep equal lengths.
     */
    private ArrayList<String> zoneId = new ArrayList<>();
    private ArrayList<String> zoneName = new ArrayList<>();
    private ArrayList<Double> zoneLatitude = new ArrayList<>();
    private ArrayList<Double> zoneLongitude = new ArrayList<>();
    private GridView geofencesMenuItems;
    private GeofencesMenuAdapter geoAdapter;
    private GeofencesNewMenuAdapter geoNewAdapter;
    private SharedPreferences geofence_menu_prefs, config_prefs;
    private double menuCardHeight;
    private double menuCardWidth;
    private CreatedGeofenceManager createdGeofenceManager;
    private Toolbar mToolbar;
    private ArrayList<User> memberList = new ArrayList<>();
    private ArrayList<GeofenceMember> geofenceMemberList;
    private GeofenceMember mGeofenceMember;
    /**
     * 0 means no adapter was set because there are no geofences, 1 means geoNewAdapter and 2 means
     * geoAdapter; onTouch acts only on 1 or 2, so it never touches an unset adapter.
     */
    private int activeAdapterOption = 0;
    /**
     * Both flags start true and are only cleared by the picture check loop in onCreate.
     */
    private boolean geoPictureFilesExists = true, geoPicturesExistsFlag = true;
    private LocalBroadcastManager broadcastManager;
    private Gson mGson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_geofence_menu);
        geofencesMenuItems= (GridView)findViewById(R.id.gridview);

        createdGeofenceManager  = new CreatedGeofenceManager(this);
        geofence_menu_prefs = getSharedPreferences("geofencesMenuPicsStore",0);
        config_prefs = getSharedPreferences("config", 0);
        //ActionBar stuff
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_loc_alert));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // With zero geofences, no lists are filled, no adapter or touch listener is set, and only
        // the toast below is shown.
        if(createdGeofenceManager.getGeofencesSize()!=0) {
            for (int geoNum = 0; geoNum < createdGeofenceManager.getGeofencesSize(); geoNum++) {
                zoneId.add(createdGeofenceManager.getAllGeofences().getGeofence(geoNum).getZoneId());
                zoneName.add(createdGeofenceManager.getAllGeofences().getGeofence(geoNum).getZoneName());
                zoneLatitude.add(Double.valueOf(createdGeofenceManager.getAllGeofences().getGeofence(geoNum).getZoneLatitude()));
                zoneLongitude.add(Double.valueOf(createdGeofenceManager.getAllGeofences().getGeofence(geoNum).getZoneLongitude()));
            }

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            // widthPixels is an int, so the division truncates before the value widens to double;
            // for example, 1080 gives (1080 - 150) / 2 = 465 and a height of 465 * 1.3 = 604.5.
            menuCardWidth = (displaymetrics.widthPixels - 150) / 2;
            menuCardHeight = menuCardWidth * 1.3;


            // The loop stops at the first zone whose picture file is missing, since one gap is
            // enough to choose geoNewAdapter. While the files exist, every zone's preference flag
            // is checked too.
            for(int numOfCreatedZone = 0; numOfCreatedZone<createdGeofenceManager.getGeofencesSize();numOfCreatedZone++) {
              /*The below code is to detect whether the created geofence menu items background photos
              are available or not*/
                Uri mImageCaptureUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "geofence_menu_pic_" +zoneId.get(numOfCreatedZone) + ".jpg"));
                String savePathWithName = mImageCaptureUri.getPath();
                File f = new File(savePathWithName);
                if(!f.exists()){
                    geoPictureFilesExists = false;
                    break;
                }
                /*This flag is to detect whether the file path of the created geofence
                menu items background photos exist in shared preferences*/
                if(geofence_menu_prefs.getBoolean("geofence_menu_pic_" +
                        zoneId.get(numOfCreatedZone), false)==false){
                    geoPicturesExistsFlag = false;
                }
            }

            // geoAdapter is chosen only when every zone has both its file and its flag set to
            // true.
            if(geoPictureFilesExists && geoPicturesExistsFlag){
                geoAdapter = new GeofencesMenuAdapter(this, zoneId, zoneName, menuCardWidth, menuCardHeight);
                geofencesMenuItems.setAdapter(geoAdapter);
                activeAdapterOption = Const.GEO_ADAPTER_OPTION;

            } else if(!geoPictureFilesExists || !geoPicturesExistsFlag) {
                // This adapter also receives the saved instance state and the coordinate lists,
                // which geoAdapter does not take.
                geoNewAdapter = new GeofencesNewMenuAdapter(this, savedInstanceState, zoneId, zoneName,zoneLatitude, zoneLongitude, menuCardWidth, menuCardHeight);
                geofencesMenuItems.setAdapter(geoNewAdapter);
                activeAdapterOption = Const.GEO_NEW_ADAPTER_OPTION;
            }
            // The touch listener is registered only here, after an adapter has been set.
            geofencesMenuItems.setOnTouchListener(this);

        } else{
            Toast.makeText(this, getResources().
                    getString(R.string.geofence_nocreatedzone_toast),Toast.LENGTH_SHORT).show();

        }

        //register to receiver (event: finish_activity)
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered on every onCreate, including when there are no geofences; it
        // is unregistered inside onReceive and in onDestroy.
        IntentFilter intentFilter = new IntentFilter("finish_activity");
        broadcastManager.registerReceiver(receiver, intentFilter);

    }


    @Override
    protected void onStart(){
        super.onStart();

    }

    @Override
    protected void onDestroy(){
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Menu for add new geofence
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_geofence, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu items listeners
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id){

            case R.id.add_geofence:
                // A new manager is built before the count is taken, rather than reusing the one
                // from onCreate.
                createdGeofenceManager = new CreatedGeofenceManager(this);
                if(createdGeofenceManager.
                        getGeofencesSize()< Integer.valueOf(config_prefs.getString("geofences_number", "0"))) {
                    Intent intent = new Intent(this, GeofenceLocationSettings.class);
                    Geofence newGeofence = new Geofence();
                    geofenceMemberList = generateGeofenceMemberList();
                    newGeofence.setZoneMembers(geofenceMemberList);
                    // The new, otherwise empty Geofence carries only the prefilled member list. It
                    // travels as Gson JSON under "geofenceData", with mode "create" and
                    // editGeofenceAreaDetails set to false.
                    String json = mGson.toJson(newGeofence);
                    intent.putExtra("geofenceManageMode", "create");
                    intent.putExtra("geofenceData", json);
                    intent.putExtra("editGeofenceAreaDetails", false);
                    Log.d("GEOFENCE", json);
                    startActivity(intent);
                } else {
                    // The dialog cannot be cancelled by touching outside it; the only way out is
                    // its single positive button.
                    new MaterialDialog.Builder(GeofenceMenu.this)
                            .title(getResources().
                                    getString(R.string.geofence_maxgeonumber_dialog_title))
                            .content(getResources().
                                    getString(R.string.geofence_maxgeonumber_dialog_content))
                            .cancelable(false)
                            .positiveText(getResources().
                                    getString(R.string.ok_dialog_action)).show();
                }
                break;

            case android.R.id.home:
                finish();
                break;
        }
        // true is returned for every item, including ids not handled in the switch.
        return true;
    }

    /**
     * To trigger the adapter popup dismiss listener
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch anywhere on the grid closes whichever adapter popup is currently showing.
        if(activeAdapterOption==Const.GEO_NEW_ADAPTER_OPTION){
            if(geoNewAdapter.getPopupWindow() != null && geoNewAdapter.getPopupWindow().isShowing()){
                geoNewAdapter.getPopupWindow().dismiss();
                Log.d(TAG, "popup menu dismiss");
            }
        } else if(activeAdapterOption==Const.GEO_ADAPTER_OPTION){
            if(geoAdapter.getPopupWindow() != null && geoAdapter.getPopupWindow().isShowing()){
                geoAdapter.getPopupWindow().dismiss();
                Log.d(TAG, "popup menu dismiss");
            }
        }
        // Returning false leaves the event unconsumed, so the grid still gets scrolling and item
        // clicks.
        return false;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again even though the filter admits only "finish_activity",
            // which guards against a null action.
            if (action != null && action.equals("finish_activity")){
                finish(); // close activity
                // Unregistering here stops a finishing activity from receiving further broadcasts.
                broadcastManager.unregisterReceiver(receiver); // stop receiving broadcasts
            }
        }
    };


    /**
     * Generate the geofence member list from the members whose state is 1.
     */
    public ArrayList<GeofenceMember> generateGeofenceMemberList(){
        // Each call builds a new FunaDB and reads all members again. Only members whose state is 1
        // become GeofenceMember entries, built from their uid with both flags true. An empty
        // member table yields an empty list, not null.
        ArrayList<GeofenceMember> filteredGeofenceMember = new ArrayList<>();
        db = new FunaDB(getApplicationContext());
        memberList = db.get_members();
        for(int geoMemberCount = 0; geoMemberCount<memberList.size();geoMemberCount++){
            if (memberList.get(geoMemberCount).getState()==1) {
                mGeofenceMember = new GeofenceMember(memberList.get(geoMemberCount).getUid(), true, true);
                filteredGeofenceMember.add(mGeofenceMember);
            }
        }
        return filteredGeofenceMember;
    }
}
