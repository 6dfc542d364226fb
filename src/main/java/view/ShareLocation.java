/*
 * Lets the user pick a destination, write a short message and choose whether to include an ETA,
 * then share their location toward that destination. Tapping the search bar opens a destination
 * search for a result. A valid result reveals the message box, the ETA checkbox and the share
 * button, and wires up their listeners. The share button checks for internet, an enabled location
 * provider and the location-reporting preference. It then shows a progress dialog and broadcasts a
 * request for a start-point fix. A local receiver, live from onCreate to onDestroy, gets the
 * outcome and posts the share, also sending any queued offline check-ins when there are some.
 */
package view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import java.util.ArrayList;
import java.util.Collections;

import model.CheckIn;
import model.FunaDB;

import util.NetworkUtil;
import util.PostBatchCheckins;
import util.PostCheckinShare;
import util.PromptUserDialog;

/**
 * mDestinationName and mPlaceId are written only in onActivityResult. Both the share click handler
 * and the broadcast receiver read them, so the values used are always those of the latest accepted
 * search result.
 */
public class ShareLocation extends AppCompatActivity
{
    private static final String TAG = "share-location";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the destination search's reply.
     */
    private static final int DESTINATION_NAME_REQUEST = 1;

    private Toolbar mToolbar;

    private LinearLayout destination_search_bar;
    private TextView search_destination_loc;
    private TextView share_loc_msg_count;
    private FrameLayout share_loc_msg_box;
    private EditText share_loc_msg;
    private CheckBox share_loc_eta_checkbox;
    private LinearLayout checkin_share_btn;

    /**
     * Null until a RESULT_OK search result arrives; sharing proceeds only when both this and
     * mPlaceId are non-blank.
     */
    private String mDestinationName;
    private String mPlaceId;

    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_share_location));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        destination_search_bar = (LinearLayout) findViewById(R.id.destination_search_bar);
        search_destination_loc = (TextView) findViewById(R.id.search_destination_loc);
        share_loc_msg_count = (TextView) findViewById(R.id.share_loc_msg_count);
        share_loc_msg_box = (FrameLayout) findViewById(R.id.share_loc_msg_box);
        share_loc_msg = (EditText) findViewById(R.id.share_loc_msg);
        share_loc_eta_checkbox = (CheckBox) findViewById(R.id.share_loc_eta_checkbox);
        checkin_share_btn = (LinearLayout) findViewById(R.id.checkin_share_btn);

        destination_search_bar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current destination text goes out under "destination_address", the same key
                // the reply is read back from in onActivityResult.
                Intent intent = new Intent(ShareLocation.this, SearchCheckinShareDestination.class);
                intent.putExtra("destination_address", search_destination_loc.getText());
                startActivityForResult(intent, DESTINATION_NAME_REQUEST);
            }
        });

        // Registered for the whole activity lifetime rather than in onResume/onPause, so a
        // start-point result that arrives while the screen is stopped is still handled.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter startPointLocAcquiredIntentFilter = new IntentFilter();
        startPointLocAcquiredIntentFilter.addAction("share_loc_start_point_acquired_success");
        startPointLocAcquiredIntentFilter.addAction("share_loc_start_point_acquired_failed");
        startPointLocAcquiredIntentFilter.addAction("share_loc_start_point_acquired_unexpected_failed");
        mLocalBroadcastManager.registerReceiver(startPointLocAcquiredHandler, startPointLocAcquiredIntentFilter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate; the LocalBroadcastManager instance would
        // otherwise keep holding this receiver after the activity is gone.
        mLocalBroadcastManager.unregisterReceiver(startPointLocAcquiredHandler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.no_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home (up) item is handled, and it closes the screen; true is returned for every
        // item, so each selection counts as consumed.
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        // Any other request code, or a cancelled search, leaves the existing destination, place id
        // and visible controls unchanged.
        if(requestCode == DESTINATION_NAME_REQUEST)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // A new result overwrites both values, and the name is shown in the search bar
                // before they are validated.
                mDestinationName = data.getStringExtra("destination_address");
                mPlaceId = data.getStringExtra("place_id");
                search_destination_loc.setText(mDestinationName);
                Log.d(TAG, "Place Id: " + mPlaceId);

                // The message box, checkbox and share button become visible only when both the
                // name and the place id are non-blank; otherwise the screen keeps its previous
                // state.
                if(mDestinationName != null && !mDestinationName.trim().equals("") && mPlaceId != null && !mPlaceId.trim().equals(""))
                {
                    if(search_destination_loc.getText().length() != 0)
                    {
                        share_loc_msg_box.setVisibility(View.VISIBLE);
                        share_loc_eta_checkbox.setVisibility(View.VISIBLE);
                        checkin_share_btn.setVisibility(View.VISIBLE);

                        //Custom text watcher to listen to the change and show the remaining character counter
                        share_loc_msg.addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            {}

                            @Override
                            public void afterTextChanged(Editable s)
                            {
                                // The counter shows characters left out of 50, for example 12
                                // typed characters display 38. The value is not clamped here, so
                                // it goes negative once the text is longer than 50.
                                share_loc_msg_count.setText(String.valueOf(50 - share_loc_msg.getText().length()));
                            }
                        });

                        checkin_share_btn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Re-reads the fields when clicked, because a later search result
                                // may have replaced the values that were valid when this listener
                                // was attached.
                                if(mDestinationName != null && !mDestinationName.trim().equals("") && mPlaceId != null && !mPlaceId.trim().equals(""))
                                {
                                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                    // The "Users" preferences hold the location_reporting flag,
                                    // which counts as enabled when it has never been set.
                                    SharedPreferences user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);

                                    // Checks run in order: internet first, then a location
                                    // provider, then location reporting. Each failing check stops
                                    // the flow with its own prompt.
                                    if (!NetworkUtil.hasInternet(ShareLocation.this))
                                    {
                                        Toast.makeText(ShareLocation.this, getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        // Either the GPS or the network provider being enabled is
                                        // enough to go on.
                                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                                        {
                                            PromptUserDialog.showGPSDisabledAlertToUser(ShareLocation.this);
                                        }
                                        else
                                        {
                                            boolean isLocReportingEnabled = user_prefs.getBoolean("location_reporting", true);
                                            if (!isLocReportingEnabled)
                                            {
                                                // commit() writes synchronously and reports success.
                                                // Only then is "update_loc_sharing" broadcast
                                                // locally so listeners can pick up the re-enabled
                                                // reporting, and the fix request waits for the user
                                                // to acknowledge the dialog. If the write fails,
                                                // acquisition starts right away without the dialog.
                                                if (user_prefs.edit().putBoolean("location_reporting", true).commit())
                                                {
                                                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ShareLocation.this);
                                                    Intent update_loc_share_intent = new Intent("update_loc_sharing");
                                                    broadcastManager.sendBroadcast(update_loc_share_intent);

                                                    new MaterialDialog.Builder(ShareLocation.this)
                                                            .content(getResources().getString(R.string.share_loc_enable_loc_sharing_dialog_content))
                                                            .cancelable(false)
                                                            .canceledOnTouchOutside(false)
                                                            .positiveText(getResources().getString(R.string.ok_dialog_action))
                                                            .onPositive(new MaterialDialog.SingleButtonCallback()
                                                            {
                                                                @Override
                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                                                {
                                                                    // The dialog cannot be cancelled or dismissed by
                                                                    // touching outside it, so tapping OK is the only way
                                                                    // forward and always starts acquisition.
                                                                    startPointLocAcquiring();
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .show();
                                                }
                                                else
                                                {
                                                    startPointLocAcquiring();
                                                }
                                            }
                                            else
                                            {
                                                startPointLocAcquiring();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Finishes this screen; it is public so code holding this activity can close it.
     */
    public void closeShareLocation()
    {
        finish();
    }

    private void startPointLocAcquiring()
    {
        // The progress dialog appears before the request goes out. Only the failure actions in the
        // receiver stop it; the success branch does not.
        PromptUserDialog.startProgressDialog(this, getResources().getString(R.string.progress_waiting_dialog_content));
        Intent sampling_intent = new Intent();
        sampling_intent.setAction("com.bradaren.funa.location_moderator");
        sampling_intent.putExtra("from", "ShareLocation");
        // Sent as a global broadcast, not through mLocalBroadcastManager. The "from" extra names
        // this screen, and the reply is expected on the local manager as one of the three actions
        // registered in onCreate.
        sendBroadcast(sampling_intent);
    }

    /**
     * Handles the reply to startPointLocAcquiring. Each action is tested separately, and any
     * action outside the three registered ones is ignored.
     */
    private BroadcastReceiver startPointLocAcquiredHandler = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals("share_loc_start_point_acquired_success"))
            {
                // Check-ins stored while offline are read from the local database. If any exist,
                // they go out in one batch together with the share request; otherwise only the
                // share is posted.
                FunaDB db = new FunaDB(ShareLocation.this);
                ArrayList<CheckIn> list = db.getOfflineCheckIn();
                Log.d(TAG, "Check offline checkins list size: " + list.size());

                if (list.size() > 0)
                {
                    // The list order is reversed before it is handed to the batch poster along
                    // with the offline count from the database.
                    Collections.reverse(list);
                    // Both paths receive the same share data: the "requestWithDestination" mode,
                    // the trimmed message, the destination name, the place id and the ETA checkbox
                    // state, all read at the moment the broadcast arrives.
                    new PostBatchCheckins(ShareLocation.this, list, db.getOfflineCheckInCount(), "requestWithDestination", ShareLocation.this,
                            share_loc_msg.getText().toString().trim(), mDestinationName, mPlaceId, share_loc_eta_checkbox.isChecked()).execute();
                }
                else
                {
                    new PostCheckinShare(ShareLocation.this, ShareLocation.this, "requestWithDestination", share_loc_msg.getText().toString().trim(),
                            mDestinationName, mPlaceId, share_loc_eta_checkbox.isChecked()).execute();
                }
            }

            if (action.equals("share_loc_start_point_acquired_failed"))
            {
                // The progress dialog is closed before the retry prompt appears. Retry calls
                // startPointLocAcquiring again, which shows a new progress dialog and resends the
                // request.
                PromptUserDialog.stopProgressDialog();

                new MaterialDialog.Builder(ShareLocation.this)
                        .title(getResources().getString(R.string.share_loc_acquired_failed_dialog_title))
                        .content(getResources().getString(R.string.share_loc_acquired_failed_dialog_content))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .positiveText(getResources().getString(R.string.retry_dialog_action))
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                startPointLocAcquiring();
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_dialog_action))
                        .onNegative(new MaterialDialog.SingleButtonCallback()
                        {
                            // Cancel does nothing beyond closing the dialog, leaving the chosen
                            // destination and message in place so the user can tap share again.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                            }
                        })
                        .show();
            }

            if (action.equals("share_loc_start_point_acquired_unexpected_failed"))
            {
                // An unexpected failure only closes the progress dialog, with no message or retry
                // offered.
                PromptUserDialog.stopProgressDialog();
            }
        }
    };
}
