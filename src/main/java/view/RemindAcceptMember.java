/*
 * Reminds the user of a member's pending request to share locations, opened from the "more" action
 * of a remind-accept notification. It shows who is asking and lets the user accept or decline.
 * Accepting runs ConfirmInvitation as "remind-accept-request", which reports back through the
 * "complete_remind_accept" local broadcast (also sent when an expired request is declined or
 * re-sent); that broadcast closes this screen. Declining runs IgnoreInvitation and closes it.
 */
package view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaren.funa.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import library.CustomImageDownloader;
import util.ConfirmInvitation;
import util.IgnoreInvitation;
import util.ImageStorage;

public class RemindAcceptMember extends AppCompatActivity {

    private Toolbar mToolbar;
    private ImageView remind_accept_picture;
    private TextView remind_title;
    private TextView remind_message;
    private Button accept_member_btn, ignore_member_btn;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * All three come from RemindAcceptMemberReceiver: the requester's uid, "name (msisdn)" as the
     * notification showed it, and the requester's picture file name.
     */
    private long mUid = 0;
    private String mNameAndPhone = "", mPictureName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_accept_member);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_remind_accept_member));
        setSupportActionBar(mToolbar);

        mToolbar.setLogo(R.drawable.funa_logo);

        // setting up all Views
        remind_accept_picture = (ImageView) findViewById(R.id.remind_accept_picture);
        remind_title = (TextView) findViewById(R.id.remind_title);
        remind_message = (TextView) findViewById(R.id.remind_message);
        accept_member_btn = (Button) findViewById(R.id.accept_member_btn);
        ignore_member_btn = (Button) findViewById(R.id.ignore_member_btn);

        // getting passing data
        mUid = getIntent().getLongExtra("uid", 0);
        mNameAndPhone = getIntent().getStringExtra("from_member");
        mPictureName = getIntent().getStringExtra("pic_url");

        remind_title.setText(getResources().getString(R.string.notification_bar_remind_member_accept_title));
        remind_message.setText(getResources().getString(R.string.remind_accept_member_content, mNameAndPhone));

        if (mPictureName == null || mPictureName.equals("")) {
            remind_accept_picture.setImageResource(R.drawable.ic_default_profile);
        } else {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .imageDownloader(new CustomImageDownloader(this, 5000, 5000))
                    .build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_default_profile)
                    .showImageForEmptyUri(R.drawable.ic_default_profile)
                    .showImageOnFail(R.drawable.ic_default_profile)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            imageLoader.displayImage("file://" + ImageStorage.getImagePath(mPictureName), remind_accept_picture, options);
        }

        accept_member_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmInvitation(RemindAcceptMember.this, "remind-accept-request", mUid, mNameAndPhone, mPictureName).execute();
            }
        });

        ignore_member_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IgnoreInvitation sends no broadcast for this caller, so the screen closes here.
                new IgnoreInvitation(RemindAcceptMember.this, "remind-accept-request", mUid).execute();
                finish();
            }
        });

        // The accept flow ends with this broadcast whether the request was accepted, re-sent or
        // dropped after expiring.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.registerReceiver(completeRemindAcceptReceiver, new IntentFilter("complete_remind_accept"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalBroadcastManager.unregisterReceiver(completeRemindAcceptReceiver);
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
        return true;
    }

    private BroadcastReceiver completeRemindAcceptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
