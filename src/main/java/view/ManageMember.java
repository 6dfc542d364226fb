/*
 * Lists the family members stored in the local FunaDB as a grid, and lets the user open one for
 * editing or invite a new one. loadDock fills six parallel lists, one entry per member. The grid's
 * adapter reads five of them, and the click handler reads listId and listState by position.
 * Results from the edit and invite screens come back through onActivityResult, which starts server
 * tasks (GetMemberList, AddMember) and broadcasts "update_dock". A local "update_member_list"
 * broadcast also starts GetMemberList.
 */
package view;

import adapter.ManageMemberAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import model.CheckIn;
import model.FunaDB;
import model.User;

import util.AddMember;
import util.GetMemberList;
import util.NetworkUtil;

public class ManageMember extends AppCompatActivity {
    private static final String TAG = "manage-member";
    private Toolbar mToolbar;
    /**
     * These request codes tell onActivityResult whether the result came from EditMember or from
     * InviteFamily.
     */
    protected static final int REFRESH_REQUEST = 1;
    protected static final int PICK_CONTACT_REQUEST = 2;
    private FunaDB db;
    private GridView gridView;
    /**
     * All six lists are index-aligned: entry i of each describes the same member. loadDock must
     * clear all of them and add exactly one value to each per member, or grid positions would map
     * to the wrong uid or state.
     */
    private ArrayList<Long> listId = new ArrayList<>();
    private ArrayList<String> listName = new ArrayList<>();
    private ArrayList<String> listIcon = new ArrayList<>();
    private ArrayList<Integer> listRole = new ArrayList<>();
    private ArrayList<Integer> listState = new ArrayList<>();
    private ArrayList<Boolean> listOffline = new ArrayList<>();
    private ArrayList<User> member;
    private ManageMemberAdapter mAdapter;
    private SharedPreferences token_prefs;
    private SharedPreferences config_prefs;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored; the refresh task receives this activity in both of its
            // arguments.
            if (action != null && action.equals("update_member_list")) {
                new GetMemberList(ManageMember.this, ManageMember.this).execute();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_member);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(this.getString(R.string.title_manage_member));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        token_prefs = this.getSharedPreferences("token", 0);
        config_prefs = this.getSharedPreferences("config", 0);

        db = new FunaDB(this);
        // Called before the adapter is created so the lists are already filled when they are
        // handed over.
        loadDock();

        mAdapter = new ManageMemberAdapter(getApplicationContext(), listName, listIcon, listRole, listState, listOffline);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), EditMember.class);
                // The member's 0/1 state is passed on as "allow_edit".
                intent.putExtra("uid", listId.get(position));
                intent.putExtra("allow_edit", listState.get(position));
                startActivityForResult(intent, REFRESH_REQUEST);
            }
        });
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("update_member_list");
        broadcastManager.registerReceiver(receiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REFRESH_REQUEST) {
            // After any return from EditMember, whatever the result code, the member list is
            // fetched again and "update_dock" is broadcast.
            new GetMemberList(this, this).execute();
            Intent refresh_intent = new Intent("update_dock");
            // result code 4: the member was deleted
            if (resultCode == 4) {
                // The returned intent is read only for result code 4, so other results may come
                // back without data.
                refresh_intent.putExtra("delete_member_id", intent.getStringExtra("delete_member_id"));
            }
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.sendBroadcast(refresh_intent);
        }
        if (requestCode == PICK_CONTACT_REQUEST) {
            // Cancelled or failed picks are ignored; a successful pick supplies the nickname in
            // "nick" and the phone number in "msisdn".
            if (resultCode == RESULT_OK) {
                String name = intent.getStringExtra("nick");
                String number = intent.getStringExtra("msisdn");
                String country = intent.getStringExtra("country");
                // Without a connection the member is not added and only a toast is shown.
                if (NetworkUtil.hasInternet(this)) {

                    new AddMember(this, this, name, number, country).execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.add_member_withoutinternet_toast), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Rebuilds every list from the database, so calling it repeatedly never duplicates entries.
     */
    public void loadDock(){
        listId.clear();
        listName.clear();
        listIcon.clear();
        listRole.clear();
        listState.clear();
        listOffline.clear();

        member=db.get_members();

        for (int i=0;i<member.size();i++){
            listId.add(member.get(i).getUid());
            // The strings "null", "0" and "" all count as no nickname, so such a member is shown
            // by first name; a nick of "0" with first name "Sam" displays "Sam".
            if (member.get(i).getNick().equals("null")
                    || member.get(i).getNick().equals("0")
                    || member.get(i).getNick().equals("")) {
                listName.add(member.get(i).getFname());
            } else {
                listName.add(member.get(i).getNick());
            }
            Log.d(TAG,"pic_url: "+member.get(i).getPic_url());
            Log.d(TAG,"member_pic_url: "+member.get(i).getPreferred_pic_url());
            // The same three placeholder strings mean no preferred picture, and pic_url is used
            // instead.
            if (member.get(i).getPreferred_pic_url().equals("null")
                    || member.get(i).getPreferred_pic_url().equals("0")
                    || member.get(i).getPreferred_pic_url().equals("")) {
                listIcon.add(member.get(i).getPic_url());
            } else {
                listIcon.add(member.get(i).getPreferred_pic_url());
            }
            listRole.add(member.get(i).getRole());
            // Only state 1 members are checked for being offline; every other state is stored as 0
            // with offline false.
            if(member.get(i).getState()==1){
                listState.add(1);
                if(checkOffline(String.valueOf(member.get(i).getUid()))) {
                    listOffline.add(true);
                } else {
                    listOffline.add(false);
                }
            } else {
                listState.add(0);
                listOffline.add(false);
            }
        }
    }

    /**
     * Only tells the adapter to redraw; the lists must already hold the new data, for example
     * through loadDock.
     */
    public void updateList(){
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reports offline when the member's last check-in update is older than the
     * "show_offline_marker" threshold in seconds, which defaults to 3600.
     */
    private boolean checkOffline(String uid) {
        boolean offline = false;
        CheckIn obj = db.getCheckIn(uid);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A missing timestamp, or one that does not match the pattern, leaves the member reported
        // as online.
        if (obj.getUpdated_timestamp() != null) {
            Date timestamp = null;
            try {
                timestamp = sdf.parse(obj.getUpdated_timestamp());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (timestamp != null) {
                Date now = calendar.getTime();
                // diff is negative for past updates, so negating diff/1000 gives the seconds
                // elapsed. An update 7200 s ago gives 7200 > 3600, which is offline; exactly 3600
                // s is not; a future timestamp gives a negative value and stays online.
                long diff = timestamp.getTime() - now.getTime();
                // The stored value must be a plain integer string, or parseInt throws
                // NumberFormatException.
                int offline_threshold = Integer.parseInt(config_prefs.getString("show_offline_marker", "3600"));
                if (-(diff/1000) > offline_threshold) {
                    offline = true;
                }
            }
        }
        return offline;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_member, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            // The invite screen's result arrives in onActivityResult under PICK_CONTACT_REQUEST.
            case R.id.action_invite:
                Intent intent = new Intent(this, InviteFamily.class);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);
                break;
        }
        return true;
    }


}
