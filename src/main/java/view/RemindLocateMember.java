/*
 * Shows a screen that checks whether a group member can be located and, if not, tells the user why
 * and offers actions. preLocateChecking drives it: it shows the loading stage, then either starts
 * GetMemberList with this activity and the member's phone number or, when offline, shows a dialog
 * or the no-connection stage. The public stage methods funaUserNotApproved, notFunaUserNotApproved
 * and noInternetConnection swap the loading panel for the info panel and wire up the buttons.
 * locateMember records the member's uid in shared preferences before bringing HomeScreen forward.
 * The boolean fields carry state between the dialog, the settings screen and onStart.
 */
package view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import util.GetMemberList;
import util.NetworkUtil;

public class RemindLocateMember extends AppCompatActivity {

    private TextView remind_locating;
    private TextView remind_title;
    private TextView remind_message;
    private Button call_member_btn, invite_member_btn, refresh_btn;
    private Toolbar mToolbar;
    /**
     * remind_loading and remind_info are the two stages, and each stage method leaves exactly one
     * of them visible; with_internet_action holds the call and invite buttons,
     * without_internet_action holds refresh.
     */
    private LinearLayout remind_loading, remind_info, with_internet_action, without_internet_action;

    private SharedPreferences locate_member_prefs;

    /**
     * Both come from the launching intent in onCreate and are reused in every message and in the
     * dial URI, so callers must supply both extras or the text and URI will carry null.
     */
    private String mPhoneNum = "", mMemberName = "";
    /**
     * isAttemptTurnOnConnection is true only between tapping OK in the offline dialog and the next
     * preLocateChecking; isDialogShow is set once the dialog is shown and never cleared, so the
     * dialog appears at most once per activity instance.
     */
    private boolean isDestroyed = false, isAttemptTurnOnConnection = false, isDialogShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_locate_member);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setLogo(R.drawable.funa_logo);

        // setting up all Views
        remind_loading = (LinearLayout) findViewById(R.id.remind_loading);
        remind_info = (LinearLayout) findViewById(R.id.remind_info);
        with_internet_action = (LinearLayout) findViewById(R.id.with_internet_action);
        without_internet_action = (LinearLayout) findViewById(R.id.without_internet_action);
        remind_locating = (TextView) findViewById(R.id.remind_locating);
        remind_title = (TextView) findViewById(R.id.remind_title);
        remind_message = (TextView) findViewById(R.id.remind_message);
        call_member_btn = (Button) findViewById(R.id.call_member_btn);
        invite_member_btn = (Button) findViewById(R.id.invite_member_btn);
        refresh_btn = (Button) findViewById(R.id.refresh_btn);

        // Starts false so the isDestroyed override reports a live activity until onDestroy runs.
        isDestroyed = false;

        // getting passing data
        mPhoneNum = getIntent().getStringExtra("memberPhoneNum");
        mMemberName = getIntent().getStringExtra("memberName");

        // Checking for pre-locate situation
        preLocateChecking();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // re-check after returning from the wireless settings screen
        if (isAttemptTurnOnConnection) {
            preLocateChecking();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read back through the isDestroyed override below.
        isDestroyed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.member_request_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_exit:
                finish();
                break;
        }

        // Returns true for every item, so any other menu item is reported as handled with no
        // further action.
        return true;
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    public void preLocateChecking() {
        // stage 1 : loading
        remind_info.setVisibility(View.GONE);
        remind_loading.setVisibility(View.VISIBLE);
        // The member name fills the placeholder in the locating message.
        remind_locating.setText(getResources().getString(R.string.remind_member_request_locating_content, mMemberName));
        with_internet_action.setVisibility(View.GONE);
        without_internet_action.setVisibility(View.GONE);
        // Checking for Funa User. if pass then go Locate else show Funa User info (either Funa User or not Funa User)
        if (NetworkUtil.hasInternet(this))
            new GetMemberList(this, this, mPhoneNum).execute();
        else if (!isAttemptTurnOnConnection && !isDialogShow) {
            new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.no_internet_dialog_title))
                    .content(getResources().getString(R.string.no_internet_dialog_content))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .positiveText(getResources().getString(R.string.ok_dialog_action))
                    .negativeText(getResources().getString(R.string.later_dialog_action))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The flag is set in the same click, before this activity's onStart
                            // runs on return from settings.
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            isAttemptTurnOnConnection = true;
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            noInternetConnection();
                        }
                    })
                    .show();
            isDialogShow = true;
        } else
            noInternetConnection();
        // Cleared on every pass so the settings-return shortcut applies to one check only; the OK
        // callback runs after this line and sets it again.
        isAttemptTurnOnConnection = false;
    }

    public void funaUserNotApproved() {
        // stage 2 : info (Funa User - not approved)
        remind_loading.setVisibility(View.GONE);
        remind_info.setVisibility(View.VISIBLE);
        remind_title.setText(getResources().getString(R.string.remind_member_request_title));
        remind_message.setText(getResources().getString(R.string.remind_member_request_funa_not_approved_content, mMemberName));
        with_internet_action.setVisibility(View.VISIBLE);
        without_internet_action.setVisibility(View.GONE);

        // for setting action
        call_member_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in and places no call;
                // a plus sign is prepended, so mPhoneNum is expected without one.
                callIntent.setData(Uri.parse("tel:+" + mPhoneNum));
                startActivity(callIntent);
            }
        });

        // for setting action
        invite_member_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a fixed app message rather than anything about this member; createChooser
                // makes the system show the app picker every time.
                String shareBody = getResources().getString(R.string.sliding_menu_share_message);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.sliding_menu_share_using)));
            }
        });
    }

    /**
     * Same buttons and actions as funaUserNotApproved; only the message string differs.
     */
    public void notFunaUserNotApproved() {
        // stage 2 : info (Not Funa User - not approved)
        remind_loading.setVisibility(View.GONE);
        remind_info.setVisibility(View.VISIBLE);
        remind_title.setText(getResources().getString(R.string.remind_member_request_title));
        remind_message.setText(getResources().getString(R.string.remind_member_request_not_funa_not_approved_content, mMemberName));
        with_internet_action.setVisibility(View.VISIBLE);
        without_internet_action.setVisibility(View.GONE);

        // for setting action
        call_member_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:+" + mPhoneNum));
                startActivity(callIntent);
            }
        });

        // for setting action
        invite_member_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareBody = getResources().getString(R.string.sliding_menu_share_message);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.sliding_menu_share_using)));
            }
        });
    }

    public void noInternetConnection() {
        // stage 2 : info (no internet connection)
        remind_loading.setVisibility(View.GONE);
        remind_info.setVisibility(View.VISIBLE);
        remind_title.setText(getResources().getString(R.string.remind_member_no_connection_title));
        remind_message.setText(getResources().getString(R.string.remind_member_no_connection_content, mMemberName));
        with_internet_action.setVisibility(View.GONE);
        without_internet_action.setVisibility(View.VISIBLE);

        // for setting action
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preLocateChecking();
            }
        });
    }

    public void locateMember(long pUid) {
        // Mode 0 is the private mode, so only this app reads the file.
        locate_member_prefs = getSharedPreferences("remind_locate_member", 0);

        // store the member to locate, then bring the home screen back to the front
        if (locate_member_prefs.edit().putBoolean("remind_locate_member_flag", true).commit() && locate_member_prefs.edit().putLong("remind_locate_member_uid", pUid).commit()) {
            Intent startMapFragment = new Intent(this, HomeScreen.class);
            // With CLEAR_TOP, if HomeScreen is already in the task, the activities above it, this
            // one included, are cleared instead of a new copy being stacked on top.
            startMapFragment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMapFragment);
        }
    }
}
