/*
 * Shows one row per geofence member entry, pairing each entry with the stored user who has the
 * same id so the row can show that user's picture and display name. Two switches per row edit that
 * entry's arrive and leave alert flags in place. Each switch change also sets a
 * "geofence_edit_changes" flag in the "geofenceEdit" preferences. The caller reads the edited
 * entries back through getMemberListSetting. Detaching a row swaps its listeners for empty ones,
 * so stale listeners do not write into entries when a holder is reused.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bradaren.funa.R;

import java.util.ArrayList;

import library.CustomImageDownloader;

import model.FunaDB;
import model.GeofenceMember;
import model.User;

import util.AppInfo;
import util.ImageStorage;

public class GeofenceMemberAdapter extends RecyclerView.Adapter<GeofenceMemberAdapter.ViewHolder>{
    private static final String TAG = "geofence-member-adapter";
    private Context mContext;
    private FunaDB db;
    /**
     * Row source: one GeofenceMember per row, held by reference, so switch edits land in the
     * caller's list.
     */
    private ArrayList<GeofenceMember> mList;
    /**
     * Every stored user, loaded once in the constructor; rows are resolved against it by uid, so
     * users added to the database later are not seen.
     */
    private ArrayList<User> memberList = new ArrayList<>();
    private SharedPreferences user_prefs,geofenceEditChanges;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public GeofenceMemberAdapter(Context context, ArrayList<GeofenceMember> memberList) {
        mContext = context;
        mList = memberList;
        user_prefs = context.getSharedPreferences("Users",Context.MODE_PRIVATE);
        // Only the "geofence_edit_changes" key is written here, and it is only ever set to true.
        geofenceEditChanges = context.getSharedPreferences("geofenceEdit", Context.MODE_PRIVATE);
        db = new FunaDB(context);
        this.memberList = db.get_members();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .imageDownloader(new CustomImageDownloader(mContext, 5000, 5000))
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // The default profile drawable covers loading, an empty URI and a failed load; decoded
        // images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_profile)
                .showImageForEmptyUri(R.drawable.ic_default_profile)
                .showImageOnFail(R.drawable.ic_default_profile)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getItemCount() {
        // Row count follows the geofence entries, not the user list.
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.geofence_members, parent, false);
        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.d(TAG, "Position:" + String.valueOf(position));
        // Linear search for the first user whose uid matches this row's member id; if none
        // matches, the image and name keep whatever the recycled holder last showed.
        for(int mNum = 0; mNum<memberList.size(); mNum++){
            if(memberList.get(mNum).getUid() == mList.get(position).getZoneMemberId()){
                Log.d("GET",String.valueOf(memberList.get(mNum).getUid())+" "+memberList.get(mNum).getFname());
                String encodedImage = "file://"+ ImageStorage.getImagePath(memberList.get(mNum).getPic_url());
                Log.d(TAG,encodedImage);
                if (encodedImage.startsWith("file://") && !memberList.get(mNum).getPic_url().equals("")){
                    imageLoader.displayImage(encodedImage, holder.ivImage, options);
                }else {
                    holder.ivImage.setImageResource(R.drawable.ic_default_profile);
                }
                String name = memberList.get(mNum).getNick();
                // A nickname of "0", "null" or "" counts as unset. For example, nick "null" with
                // fname "Ana" shows "Ana".
                if(name.equals("0")||name.equals("null")||name.equals("")){
                    name = memberList.get(mNum).getFname();
                }
                holder.tvName.setText(name);
                final String nick = name;
                Log.d(TAG,"Name: "+nick);
                break;
            }
        }
        Log.d(TAG," " + "Uid: "+mList.get(position).getZoneMemberId()+" Arrived: "+mList.get(position).getZoneArriveAlert()+" Left: "+mList.get(position).getZoneLeftAlert()+"\n");

        // Alerts are disabled for members with os type 2 running an app version below 1.7.0
        for(int mNum = 0; mNum<memberList.size(); mNum++){
            // The match test is made on every user, so the disabled state applies only to the
            // matching user. It sets both switches off, locks them, and shows the overlay; the
            // break stops the enabling branch below from running.
            if(memberList.get(mNum).getOsType() == 2 && AppInfo.versionCompare(memberList.get(mNum).getAppVersion(),"1.7.0")<0 && memberList.get(mNum).getUid() == mList.get(position).getZoneMemberId()){
                holder.switch_arrive.setChecked(false);
                holder.switch_left.setChecked(false);
                holder.switch_arrive.setEnabled(false);
                holder.switch_left.setEnabled(false);
                holder.iso_overlap.setVisibility(View.VISIBLE);
                break;
            }else if(mNum == memberList.size()-1) {
                holder.switch_arrive.setEnabled(true);
                holder.switch_left.setEnabled(true);
                holder.iso_overlap.setVisibility(View.INVISIBLE);
                holder.switch_arrive.setChecked(mList.get(position).getZoneArriveAlert());
                // The listener captures this bind's position and writes straight into mList, so
                // the flag change is what getMemberListSetting later returns.
                holder.switch_arrive.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mList.get(position).setZoneArriveAlert(true);
                            // commit() writes synchronously and returns whether it succeeded; the
                            // log line runs only on success.
                            if(geofenceEditChanges.edit().putBoolean("geofence_edit_changes", true).commit()){
                                Log.d(TAG, mList.get(position).getZoneMemberId() + " arrived changed turn on");
                            }
                        } else {
                            mList.get(position).setZoneArriveAlert(false);
                            if(geofenceEditChanges.edit().putBoolean("geofence_edit_changes", true).commit()){
                                Log.d(TAG, mList.get(position).getZoneMemberId() + " arrived changed turn off");
                            }
                        }
                    }
                });
                holder.switch_left.setChecked(mList.get(position).getZoneLeftAlert());
                holder.switch_left.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mList.get(position).setZoneLeftAlert(true);
                            if(geofenceEditChanges.edit().putBoolean("geofence_edit_changes", true).commit()){
                                Log.d(TAG, mList.get(position).getZoneMemberId() + " left changed turn on");
                            }
                        } else {
                            mList.get(position).setZoneLeftAlert(false);
                            if(geofenceEditChanges.edit().putBoolean("geofence_edit_changes", true).commit()){
                                Log.d(TAG, mList.get(position).getZoneMemberId() + " left changed turn off");
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Replacing the listeners with no-ops means a later setChecked during rebinding does not
        // fire the old listener. Without this, that call would rewrite the entry this holder was
        // last bound to and set the edit flag.
        holder.switch_arrive.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        holder.switch_left.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivImage;
        public TextView tvName;
        public SwitchCompat switch_arrive;
        public SwitchCompat switch_left;
        public RelativeLayout iso_overlap;

        public ViewHolder(View itemView, final int viewType) {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            switch_arrive = (SwitchCompat)itemView.findViewById(R.id.switch_arrive);
            switch_left = (SwitchCompat) itemView.findViewById(R.id.switch_left);
            // The overlay field is bound to R.id.ios_overlap; it is shown over the disabled
            // switches.
            iso_overlap = (RelativeLayout)itemView.findViewById(R.id.ios_overlap);
        }
    }

    /**
     * Returns the same list instance passed to the constructor, including every alert flag changed
     * through the switches.
     */
    public ArrayList<GeofenceMember> getMemberListSetting(){
        return mList;
    }
}
