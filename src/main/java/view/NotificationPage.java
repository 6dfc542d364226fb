package view;

import adapter.NotificationTypeAdapter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.Map;

import model.FunaDB;

/**
 * Used to show the notifications of the user.
 * The screen is divided into two parts using tabs, one is for general notification,
 * and another part is for project request.
 */
public class NotificationPage extends AppCompatActivity {
    private static final String TAG = "notification-page";
    private SharedPreferences remind_accept_notis;
    private Toolbar mToolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FunaDB db;
    private String[] tabTitles = new String[2];
    private LocalBroadcastManager broadcastManager;
    private TextView tv_general_title;
    private TextView tv_general_count;
    private TextView tv_request_title;
    private TextView tv_request_count;


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action != null && action.equals("update_general_badge")) {
                int unread = db.getUnreadNotificationCount(1);
                if(unread > 0) {
                    tv_general_count.setVisibility(View.VISIBLE);
                    tv_general_count.setText(String.valueOf(unread));
                } else {
                    tv_general_count.setVisibility(View.GONE);
                }
            } else if(action != null && action.equals("update_request_badge")) {
                int unread = db.getUnreadNotificationCount(2);
                if(unread > 0) {
                    tv_request_count.setVisibility(View.VISIBLE);
                    tv_request_count.setText(String.valueOf(unread));
                } else {
                    tv_request_count.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        remind_accept_notis = getSharedPreferences("remind_accept_member_pushed_notification", MODE_PRIVATE);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_notification));
        tabTitles[0] = getResources().getString(R.string.notification_type_general);
        tabTitles[1] = getResources().getString(R.string.notification_type_request);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        db = new FunaDB(NotificationPage.this);

        // cancel the pushed notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.notification_number);

        // cancel remind accept notifications
        Map<String,?> allEntries = remind_accept_notis.getAll();
        for(Map.Entry<String,?> entry : allEntries.entrySet()) {
            notificationManager.cancel(Integer.parseInt(entry.getValue().toString()));
            Log.d(TAG, "cancel remind notification:" + entry.getValue().toString());
        }

        // clear shared preference saving notification ids
        if (remind_accept_notis.edit().clear().commit()) {
            Log.d(TAG,"clear all remind accept notification data since all dismissed.");
        }

        // tab infomation
        NotificationTypeAdapter adapter = new NotificationTypeAdapter (getSupportFragmentManager());
        int general_count = db.getUnreadNotificationCount(1);
        int request_count = db.getUnreadNotificationCount(2);

        // Setting up tab layout
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View v = LayoutInflater.from(this).inflate(R.layout.notification_tab_icon, null);
            TextView tv_type = (TextView) v.findViewById(R.id.tv_type);
            tv_type.setText(tabTitles[i]);
            if (i == 0) {
                tv_general_title = (TextView) v.findViewById(R.id.tv_type);
                tv_general_count = (TextView) v.findViewById(R.id.tv_badge_count);
                if (general_count > 0) {
                    tv_general_count.setVisibility(View.VISIBLE);
                    tv_general_count.setText(String.valueOf(general_count));
                } else {
                    tv_general_count.setVisibility(View.GONE);
                }
            } else {
                tv_request_title = (TextView) v.findViewById(R.id.tv_type);
                tv_request_count = (TextView) v.findViewById(R.id.tv_badge_count);
                if (request_count > 0) {
                    tv_request_count.setVisibility(View.VISIBLE);
                    tv_request_count.setText(String.valueOf(request_count));
                } else {
                    tv_request_count.setVisibility(View.GONE);
                }
            }

            tab.setCustomView(v);
        }


        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "page:" + position);
                if(db.updateReadStatus(position)) {
                    Log.d(TAG, "success update");
                    // updateBadge
                    Intent notification_badge_intent = new Intent("update_notification_badge");
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(NotificationPage.this);
                    broadcastManager.sendBroadcast(notification_badge_intent);
                }
                switch (position) {
                    case 0:
                        int general_count = db.getUnreadNotificationCount(1);
                        Log.d(TAG, "set general title white color");
                        tv_general_title.setTextColor(Color.WHITE);
                        tv_request_title.setTextColor(0x80FFFFFF);
                        if(general_count > 0) {
                            tv_general_count.setVisibility(View.VISIBLE);
                            tv_general_count.setText(String.valueOf(general_count));
                        } else {
                            tv_general_count.setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        int request_count = db.getUnreadNotificationCount(2);
                        Log.d(TAG, "set request title white color");
                        tv_request_title.setTextColor(Color.WHITE);
                        tv_general_title.setTextColor(0x80FFFFFF);
                        if(request_count > 0) {
                            tv_request_count.setVisibility(View.VISIBLE);
                            tv_request_count.setText(String.valueOf(request_count));
                        } else {
                            tv_request_count.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Init Local Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_general_badge");
        intentFilter.addAction("update_request_badge");
        broadcastManager.registerReceiver(receiver, intentFilter);

        if(getIntent().getIntExtra("type", 0) == 1 || getIntent().getIntExtra("type", 0) == 2) {
            viewPager.setCurrentItem(1);
            tv_general_title.setTextColor(0x80FFFFFF);
        } else {
            tv_request_title.setTextColor(0x80FFFFFF);
        }

    }

    private void setupViewPager(ViewPager viewPager) {
        NotificationTypeAdapter adapter = new NotificationTypeAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.no_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }
}
