/*
 * Runs an SOS countdown screen: a ten second CountDownTimer vibrates and shows the remaining
 * seconds, and either its end or a tap on iv_send triggers the same send step. That step hides the
 * countdown and cancel controls, disarms the send tap, broadcasts a request for check-in mode 3,
 * and shows a blocking progress dialog when network and location are both on. The outcome comes
 * back as local broadcasts handled by receiver: success swaps the button for a done icon, and
 * failure restores cancel and rearms one retry tap. A second receiver shows Google Play services
 * resolution dialogs; both receivers are registered in onCreate and removed in onDestroy.
 */
package view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.bradaren.funa.R;

import java.util.ArrayList;

import model.FunaDB;
import model.User;

import util.LocationUtil;
import util.NetworkUtil;

public class SOSPage extends AppCompatActivity {

    private Toolbar mToolbar;
    private LinearLayout ll_sos;
    private LinearLayout ll_cancel;
    private TextView iv_send;
    private TextView tv_timer;
    private TextView tv_msg;
    private CountDownTimer timer;
    private Vibrator v;
    /**
     * Created once and reused by every send attempt; it is shown non-cancelable, so only the
     * result receiver dismisses it.
     */
    private ProgressDialog pDialog;
    private FunaDB db;
    private ArrayList<User> memberList = new ArrayList<>();
    private String member_id_list = "";
    private LocalBroadcastManager broadcastManager;
    private LocalBroadcastManager googleApiErrorHandlingBroadcastManager;

    /**
     * Countdown length and tick spacing in milliseconds: 10000 over 1000 gives about ten
     * one-second ticks before onFinish.
     */
    private static final long DURATION = 10000;
    private static final long INTERVAL = 1000;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        pDialog = new ProgressDialog(SOSPage.this);

        // Set Layout id
        ll_sos = (LinearLayout) findViewById(R.id.ll_sos);

        // Setting Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Setting Toolbar

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mToolbar.setPadding(0, getStatusBarHeight(), 0, 0);
            ll_sos.setPadding(0, getStatusBarHeight(), 0, 0);
        }

        db = new FunaDB(SOSPage.this);
        memberList = db.get_members();
        for (User member : memberList) {
            if (member.getState() == 1) {
                member_id_list = member_id_list.concat("," + String.valueOf(member.getUid()));
            }
        }

        tv_timer = (TextView) findViewById(R.id.tv_timer);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        iv_send = (TextView) findViewById(R.id.iv_send);
        iv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancelling first stops onFinish from sending the same request a second time.
                timer.cancel();
                tv_timer.setVisibility(View.GONE);
                ll_cancel.setVisibility(View.INVISIBLE);
                // Removing the listener makes the send one-shot until a failure broadcast rearms
                // it.
                iv_send.setOnClickListener(null);

                Intent sampling_intent = new Intent();
                sampling_intent.setAction("com.bradaren.funa.checkin_moderator");
                sampling_intent.putExtra("check_in_mode", 3);
                // sendBroadcast is a global broadcast to any receiver registered for the action,
                // while the result arrives separately through LocalBroadcastManager.
                sendBroadcast(sampling_intent);

                // Without network or location the request is still broadcast, but no progress
                // dialog appears and the screen shows no waiting state.
                if (NetworkUtil.hasInternet(SOSPage.this) && LocationUtil.isLocationOn(SOSPage.this)) {
                    pDialog.setMessage(getResources().getString(R.string.progress_sendingwaiting_dialog_content));
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            }
        });
        ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (timer != null)
                    timer.cancel();
                finish();
            }
        });
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds on every tick
        timer = new CountDownTimer(DURATION, INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick buzzes for 500 ms of its 1000 ms interval.
                v.vibrate(500);
                // Integer division truncates, so 4980 ms remaining shows 4.
                tv_timer.setText("" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // Same send step as the iv_send tap, minus the timer cancel since the timer has
                // already ended.
                tv_timer.setVisibility(View.GONE);
                ll_cancel.setVisibility(View.INVISIBLE);
                iv_send.setOnClickListener(null);

                Intent sampling_intent = new Intent();
                sampling_intent.setAction("com.bradaren.funa.checkin_moderator");
                sampling_intent.putExtra("check_in_mode", 3);
                sendBroadcast(sampling_intent);

                if (NetworkUtil.hasInternet(SOSPage.this) && LocationUtil.isLocationOn(SOSPage.this)) {
                    pDialog.setMessage(getResources().getString(R.string.progress_sendingwaiting_dialog_content));
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            }
        }.start();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bradaren.funa.sos_success");
        intentFilter.addAction("com.bradaren.funa.sos_failed");
        broadcastManager.registerReceiver(receiver, intentFilter);

        googleApiErrorHandlingBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("google_play_services_error");
        // getInstance returns the same manager both times; the two fields differ only in name.
        googleApiErrorHandlingBroadcastManager.registerReceiver(manage_google_play_services_errors_receiver, intentFilter1);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling here means a countdown interrupted by leaving the screen never reaches
        // onFinish and sends nothing.
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        googleApiErrorHandlingBroadcastManager.unregisterReceiver(manage_google_play_services_errors_receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.no_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation cancels the countdown before closing, as the cancel button does.
                timer.cancel();
                finish();
                break;
        }

        return true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 80 dp by 60 dp converted to pixels with the screen density; at density 2.0 that is
            // 160 by 120 px, truncated by the int cast.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

            // On success the button becomes a fixed-size done icon with its text cleared and keeps
            // no click listener, so no further sends can start.
            if (action != null && action.equals("com.bradaren.funa.sos_success")) {
                tv_msg.setVisibility(View.VISIBLE);
                iv_send.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sos_done, null));
                iv_send.setText("");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                iv_send.setLayoutParams(lp);
                if (pDialog.isShowing())
                    pDialog.dismiss();
            } else if (action != null && action.equals("com.bradaren.funa.sos_failed")) {
                // On failure cancel reappears so the user can leave, and the button gets a fresh
                // listener for one retry; the retry removes itself on tap just as the first send
                // did, and the next failure rearms it again.
                ll_cancel.setVisibility(View.VISIBLE);
                iv_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        iv_send.setOnClickListener(null);

                        Intent sampling_intent = new Intent();
                        sampling_intent.setAction("com.bradaren.funa.checkin_moderator");
                        sampling_intent.putExtra("check_in_mode", 3);
                        sendBroadcast(sampling_intent);

                        if (NetworkUtil.hasInternet(SOSPage.this) && LocationUtil.isLocationOn(SOSPage.this)) {
                            pDialog.setMessage(getResources().getString(R.string.progress_sendingwaiting_dialog_content));
                            pDialog.setCancelable(false);
                            pDialog.show();
                        }
                    }
                });
                // Dismissed only when showing, since the dialog was skipped if network or location
                // was off.
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }
    };

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, leaving the result 0 and adding no top padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private BroadcastReceiver manage_google_play_services_errors_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals("google_play_services_error")) {
                // The default 0 equals ConnectionResult.SUCCESS, so a broadcast without the extra
                // shows nothing.
                int errorCode = intent.getIntExtra("errorCode", 0);
                if (errorCode != 0) {
                    GoogleApiAvailability _googleApiAvailability = GoogleApiAvailability.getInstance();
                    // Only errors the user can resolve get a dialog; other codes are ignored here.
                    if (_googleApiAvailability.isUserResolvableError(errorCode)) {
                        // Request code 1 tags the resolution flow's activity result; cancelling
                        // the dialog just closes it.
                        Dialog errorDialog = _googleApiAvailability.getErrorDialog(SOSPage.this, errorCode, 1, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.cancel();
                            }
                        });
                        errorDialog.show();
                    }
                }
            }
        }
    };
}
