package view;

import adapter.NotificationAdapter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradaren.funa.R;

import java.util.ArrayList;
import java.util.Iterator;

import model.FunaDB;
import model.NotificationObj;

/**
 * Used to show a collection of notification object in fragment.
 * The list of notification are clustered into two categories:
 * 1. General
 * 2. Project Request
 */
public class NotificationFragment extends Fragment {
    private static final String TAG = "notification-fragment";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<NotificationObj> list = new ArrayList<NotificationObj>();
    private FunaDB db;
    private ArrayList<Long> lastReq = new ArrayList<Long>();
    private int mode = 0;
    private LocalBroadcastManager broadcastManager;
    private boolean isVisible = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action != null && action.equals("update_notification")) {
                NotificationManager notificationManager = (NotificationManager) NotificationFragment.this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.notification_number);

                refreshList();

                if(isVisible) {
                    if (db.updateReadStatus(mode)) {
                        // updateBadge
                        Intent notification_badge_intent = new Intent("update_notification_badge");
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                        broadcastManager.sendBroadcast(notification_badge_intent);
                    }

                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                    switch (mode) {
                        case 0:
                            Intent general_badge_intent = new Intent("update_general_badge");
                            broadcastManager.sendBroadcast(general_badge_intent);
                            break;
                        case 1:
                            Intent request_badge_intent = new Intent("update_request_badge");
                            broadcastManager.sendBroadcast(request_badge_intent);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };


    public static NotificationFragment newInstance(int mode) {
        NotificationFragment f = new NotificationFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = (getArguments() != null ? getArguments().getInt("mode") : 1);
        db = new FunaDB(getActivity());
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        IntentFilter intentFilter = new IntentFilter("update_notification");
        broadcastManager.registerReceiver(receiver, intentFilter);


        // get notifications in database
        lastReq.clear();
        list = db.get_notifications(getActivity(), mode);

        // drop repeated type 1 and 2 notifications of an already listed uid
        Log.d(TAG, "before list: " + list.size());
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            NotificationObj obj = (NotificationObj) itr.next();
            if (lastReq.contains(obj.getUid())) {
                Log.d(TAG, "same id");
                if (obj.getType() == 1 || obj.getType() == 2) {
                    Log.d(TAG, "delete item");
                    itr.remove();
                }
            } else {
                lastReq.add(obj.getUid());
                Log.d(TAG, "add to lastReq " + obj.getUid());
            }
        }

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new NotificationAdapter(getActivity(), list);
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(isVisible) {
            if(db.updateReadStatus(mode)) {
                // updateBadge
                Intent notification_badge_intent = new Intent("update_notification_badge");
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
                broadcastManager.sendBroadcast(notification_badge_intent);
            }

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            switch (mode) {
                case 0:
                    Intent general_badge_intent = new Intent("update_general_badge");
                    broadcastManager.sendBroadcast(general_badge_intent);
                    break;
                case 1:
                    Intent request_badge_intent = new Intent("update_request_badge");
                    broadcastManager.sendBroadcast(request_badge_intent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            isVisible = true;
        } else{
            isVisible = false;
        }
    }

    public void refreshList() {
        Log.d(TAG, "refresh list");
        lastReq.clear();
        list = db.get_notifications(getActivity(), mode);
        // drop repeated type 1 and 2 notifications of an already listed uid
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            NotificationObj obj = (NotificationObj) itr.next();
            if (lastReq.contains(obj.getUid())) {
                Log.d (TAG, "same id");
                if (obj.getType() == 1 || obj.getType() == 2) {
                    Log.d (TAG, "delete item");
                    itr.remove();
                }
            } else {
                lastReq.add(obj.getUid());
                Log.d (TAG, "add to lastReq " + obj.getUid());
            }
        }

        // specify an adapter
        mAdapter = new NotificationAdapter(getActivity(), list);
        mRecyclerView.setAdapter(mAdapter);
    }
}
