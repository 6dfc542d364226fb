/*
 * Shows one member's location history as seven day pages in a swipeable pager with a dot
 * indicator, and switches every page between map and list display. onCreate reads the member id
 * from the launching intent, builds the HistoryDayAdapter and opens on the last page. It also logs
 * a view event to Facebook and, for some countries, to Tune. The view-mode receiver listens only
 * between onStart and onStop, and it keeps viewMode, the adapter and every already-built
 * HistoryFragment in the same mode.
 */
package view;

import adapter.HistoryDayAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.bradaren.funa.R;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Calendar;
import java.util.Date;

import model.FunaDB;

import util.ValidationUtil;

public class LocationHistory extends AppCompatActivity {
    private ViewPager mPager;
    private Calendar mCalendar;
    private Date mCurrentDate;
    private Toolbar mToolbar;
    protected static final String TAG = "location-history";
    private SharedPreferences user_prefs;
    private HistoryDayAdapter mAdapter;

    /**
     * Starts as "0", but onCreate always overwrites it with the "members" extra, which is null
     * when the launching intent lacks that extra.
     */
    private String member_id = "0";
    /**
     * Holds "map" or "list". It is handed to the adapter at creation and after that is changed
     * only by the broadcast receiver.
     */
    private String viewMode = "map";
    /**
     * Passed to the adapter as the number of days; the starting page index 6 in onCreate is the
     * last of these seven.
     */
    private int historyDayNum = 7;
    private Date acceptedDate;
    private Date todayDate;
    private Tracker mTracker;
    private String historyFragmentTag;

    private FunaDB db;

    private LocalBroadcastManager switchHistoryViewBroadcastManager;
    /**
     * Handles "show_map" and "show_list" the same way: it records the mode, tells the adapter,
     * then pushes the mode to each fragment the adapter holds. Any other action, or a null action,
     * is ignored.
     */
    private BroadcastReceiver switchHistoryViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "switch history view:" + action);
            if (action != null && action.equals("show_map")) {
                Log.d(TAG, "notify changed to map view");
                viewMode = "map";
                mAdapter.changedViewMode(viewMode);
                // changedViewMode alone reaches only the adapter; this loop updates each
                // HistoryFragment already held, skipping null entries so the call never
                // sees null.
                for (int num = 0; num < mAdapter.getAllHistoryFragment().size(); num++) {
                    if (mAdapter.getAllHistoryFragment().get(num) != null) {
                        mAdapter.getAllHistoryFragment().get(num).updateViewMode(viewMode);
                    }
                }

            } else if (action != null && action.equals("show_list")) {
                Log.d(TAG, "notify changed to list view");
                viewMode = "list";
                mAdapter.changedViewMode(viewMode);
                for (int num = 0; num < mAdapter.getAllHistoryFragment().size(); num++) {
                    if (mAdapter.getAllHistoryFragment().get(num) != null) {
                        mAdapter.getAllHistoryFragment().get(num).updateViewMode(viewMode);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(this.getString(R.string.title_location_history));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // *** shared preferences ***
        user_prefs = this.getSharedPreferences("Users", 0);

        db = new FunaDB(this);
        // The adapter below receives this id, so it must be read before the adapter is built.
        member_id = getIntent().getStringExtra("members");

        mAdapter = new HistoryDayAdapter(getSupportFragmentManager(), member_id, historyDayNum, viewMode);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Index 6 is the last page when historyDayNum is 7; the true flag asks for a smooth
        // scroll.
        mPager.setCurrentItem(6, true);
        PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        logger.logEvent("View Location History");
        // The Tune event is sent only when a Tune instance exists and ValidationUtil accepts the
        // stored country against that list. A missing country is read as "".
        if (Tune.getInstance() != null && (ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", user_prefs.getString("country", "")))) {
            Tune.getInstance().measureEvent(new TuneEvent(getResources().getString(R.string.logging_view_loc_history)));
            Log.d(TAG, "Logging View Location History Event");
        } else {
            Log.d(TAG, "Tune is not initialized");
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so mode switches are received only while the
        // activity is started; both calls use the same manager and receiver.
        switchHistoryViewBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("show_map");
        intentFilter.addAction("show_list");
        switchHistoryViewBroadcastManager.registerReceiver(switchHistoryViewReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        switchHistoryViewBroadcastManager.unregisterReceiver(switchHistoryViewReceiver);
    }

    public void onResume() {
        super.onResume();
    }

    protected void onPause() {
        freeMemory();
        super.onPause();
    }

    private void freeMemory() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.location_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true; only the up/home button acts, by
        // closing the activity.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Stores a tag string that getHistoryFragment returns as is; it starts as null until this is
     * called.
     */
    public void setHistoryFragment(String tag) {
        this.historyFragmentTag = tag;
    }

    public String getHistoryFragment() {
        return this.historyFragmentTag;
    }

    /**
     * Turns a count of seconds into whole days by dividing by 86400 and dropping the remainder,
     * e.g. 172800 gives 2 and 90000 gives 1; negative values round toward zero, so -90000 gives
     * -1.
     */
    public int dayCount(long offset) {
        return (int) offset / 86400;
    }


}
