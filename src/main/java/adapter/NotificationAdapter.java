/*
 * Shows notification records in a RecyclerView. getItemViewType turns each record's numeric type
 * code into a view type, onCreateViewHolder inflates a layout for it, and onBindViewHolder fills
 * the picture, message, time and unread shading according to the type the holder was built with.
 * Pictures are local files loaded through the shared ImageLoader, and an empty name shows the
 * default profile drawable. Friend-request rows run invitation tasks from their accept and decline
 * buttons and clear the matching reminder from the system tray. Check-in, SOS and check-in-request
 * rows start other screens when the row is tapped.
 */
package adapter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bradaren.funa.R;

import java.util.ArrayList;

import library.CustomImageDownloader;

import model.FunaDB;
import model.NotificationObj;
import model.User;

import util.ConfirmInvitation;
import util.DeviceUtil;
import util.IgnoreInvitation;
import util.ImageStorage;
import util.LocationUtil;
import util.NetworkUtil;
import util.PromptUserDialog;

import view.LocationDetails;
import view.ManualCheckin;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private static final String TAG = "notification-adapter";
    
    /**
     * Each value is the record type code itself, so the click handler in onBindViewHolder can
     * compare a record's raw type directly with these constants.
     */
    private static final int ITEM_VIEW_TYPE_FRIEND_REQUEST  = 1;
    private static final int ITEM_VIEW_TYPE_FRIEND_ACCEPT   = 2;
    private static final int ITEM_VIEW_TYPE_CHECK_IN        = 3;
    private static final int ITEM_VIEW_TYPE_SOS             = 4;
    private static final int ITEM_VIEW_TYPE_DELETE          = 5;
    private static final int ITEM_VIEW_TYPE_LOGOUT          = 6;
    private static final int ITEM_VIEW_TYPE_LOST            = 7;
    private static final int ITEM_VIEW_TYPE_GEO_ARRIVED     = 9;
    private static final int ITEM_VIEW_TYPE_GEO_LEFT        = 11;
    private static final int ITEM_VIEW_TYPE_SYSTEM          = 12;
    private static final int ITEM_VIEW_TYPE_MARKETING       = 13;
	private static final int ITEM_VIEW_TYPE_REQUEST_CHECKIN = 23;
    private static final int ITEM_VIEW_TYPE_COUNT = 7;
    
    /**
     * Holds one row's views and the view type it was inflated for; onBindViewHolder switches on
     * this stored type rather than asking the adapter again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivImage;
        public TextView tvMsg;
    	public TextView tvTime;
    	public LinearLayout bg;
    	public LinearLayout ll_accept;
    	public LinearLayout ll_decline;
    	public View line;
    	public int type;
        
        public ViewHolder(View v, int t) {
        	super(v);
        	ivImage = (ImageView)v.findViewById(R.id.ivImage);
            tvMsg = (TextView)v.findViewById(R.id.tvMsg);
            tvTime = (TextView)v.findViewById(R.id.tvTime);
            bg = (LinearLayout)v.findViewById(R.id.bg);
            type = t;
            // Only friend-request holders look up the accept, decline and divider views; in every
            // other holder these fields stay null, so only the friend-request branch of
            // onBindViewHolder may use them.
            if(t == ITEM_VIEW_TYPE_FRIEND_REQUEST) {
            	ll_accept = (LinearLayout)v.findViewById(R.id.ll_accept);
            	ll_decline = (LinearLayout)v.findViewById(R.id.ll_decline);
            	line = v.findViewById(R.id.line);
            }        
        }
    }

    /**
     * Held by reference, not copied: changes the caller makes to this list show up here, and click
     * listeners read whatever the list holds at their position when clicked.
     */
    private ArrayList<NotificationObj> mList;
    private Context mContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private SharedPreferences user_prefs;
    private SharedPreferences remind_accept_notis;
    private FunaDB db;
    private DeviceUtil deviceUtil;
    /**
     * Starts empty and is replaced by the stored client list in the constructor; self rows in the
     * check-in and SOS branches read its first entry.
     */
    private ArrayList<User> userList = new ArrayList<User>();

	public NotificationAdapter(Context context, ArrayList<NotificationObj> list) {
		mContext = context;
		mList = list;
        // Builds the loader configuration with the app's own downloader and initializes the
        // process-wide ImageLoader instance with it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .imageDownloader(new CustomImageDownloader(context, 5000, 5000))
    	.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // Shows the default profile drawable while loading, for an empty URI and on failure, and
        // caches pictures in memory and on disk so a recycled row can be redrawn from cache.
        options = new DisplayImageOptions.Builder()
    	.showImageOnLoading(R.drawable.ic_default_profile)
    	.showImageForEmptyUri(R.drawable.ic_default_profile)
    	.showImageOnFail(R.drawable.ic_default_profile)
    	.cacheInMemory(true)
    	.cacheOnDisk(true)
    	.build();
        db = new FunaDB(context);
        deviceUtil = new DeviceUtil(context);
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        //ids of pushed notifications reminding the user to accept a request, keyed by uid
        remind_accept_notis = context.getSharedPreferences("remind_accept_member_pushed_notification", Context.MODE_PRIVATE); 
        // The "client" entry holds a JSON array of User; when it is absent, the empty default
        // skips parsing and userList stays an empty list.
        String user_json = user_prefs.getString("client", "");
        if(!user_json.equals("")) {
			Gson gson = new Gson();
			userList = gson.fromJson(user_json, new TypeToken<ArrayList<User>>(){}.getType());
		}
	}
	
	@Override
    public int getItemCount() {
        return mList.size();
    }
	
	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Friend request, friend accepted and check-in request each get their own layout, and
        // lost, system and marketing share notification_check_in_normal. Every other type uses
        // notification_check_in, including the 0 that getItemViewType returns for unknown codes.
        switch (viewType) {
            case ITEM_VIEW_TYPE_FRIEND_REQUEST:
            	view = inflater.inflate(R.layout.notification_friend_request, parent, false);
            	break;
            case ITEM_VIEW_TYPE_FRIEND_ACCEPT:
            	view = inflater.inflate(R.layout.notification_friend_accepted, parent, false);
            	break;
            case ITEM_VIEW_TYPE_CHECK_IN:
            	view = inflater.inflate(R.layout.notification_check_in, parent, false);
            	break;
            case ITEM_VIEW_TYPE_SOS:
            	view = inflater.inflate(R.layout.notification_check_in, parent, false);
            	break;
            case ITEM_VIEW_TYPE_DELETE:
            	view = inflater.inflate(R.layout.notification_check_in, parent, false);
            	break;
            case ITEM_VIEW_TYPE_LOGOUT:
            	view = inflater.inflate(R.layout.notification_check_in, parent, false);
            	break;
            case ITEM_VIEW_TYPE_LOST:
            	view = inflater.inflate(R.layout.notification_check_in_normal, parent, false);
            	break;
            case ITEM_VIEW_TYPE_GEO_ARRIVED:
            	view = inflater.inflate(R.layout.notification_check_in, parent, false);
            	break;
            case ITEM_VIEW_TYPE_GEO_LEFT:
            	view = inflater.inflate(R.layout.notification_check_in, parent, false);
            	break;
            case ITEM_VIEW_TYPE_SYSTEM:
            	view = inflater.inflate(R.layout.notification_check_in_normal, parent, false);
            	break;
            case ITEM_VIEW_TYPE_MARKETING:
            	view = inflater.inflate(R.layout.notification_check_in_normal, parent, false);
            	break;
            case ITEM_VIEW_TYPE_REQUEST_CHECKIN:
            	view = inflater.inflate(R.layout.notification_check_in_complete, parent, false);
            	break;
            default:
            	view = inflater.inflate(R.layout.notification_check_in, parent, false);
            	break;
        }
		ViewHolder vh = new ViewHolder(view, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
    	// Each case sets only the picture and the message; the time, background and row click
    	// listener are set after the switch for every type. Type 7 has no case here, so it binds
    	// through default like unknown codes and shows the launcher icon with the location-sharing
    	// reminder text.
    	switch(holder.type) {
    	case ITEM_VIEW_TYPE_FRIEND_REQUEST:
    		// The request row takes its picture name from getMsg, not getPic_url; an empty name
    		// shows the default drawable without calling the loader.
    		Log.e(TAG, "load type 1 pic:" + mList.get(position).getMsg());
    		if(mList.get(position).getMsg().equals(""))
    			holder.ivImage.setImageResource(R.drawable.ic_default_profile);
    		else
    			imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getMsg()), holder.ivImage, options);
    		// position is fixed when the row is bound, and the listener reads mList at that index
    		// when clicked, so the list has to be rebound after it changes for a click to reach
    		// the same record.
    		holder.ll_accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Starts the accept task with the record's uid and sender name, and passes the
					// "notification-page" source string.
					ConfirmInvitation inv = new ConfirmInvitation(mContext, 
							"notification-page", 
							mList.get(position).getUid(), 
							mList.get(position).getFrom());
					inv.execute();
					//check remind accept pushed notification
					NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					// A reminder's notification id is stored under the uid as a string, e.g. uid
					// 42 under key "42". contains is tested first, so getInt's 1337 fallback is
					// never used, and nothing is cancelled when no reminder was recorded.
					if (remind_accept_notis.contains(String.valueOf(mList.get(position).getUid()))) {
						nm.cancel(remind_accept_notis.getInt(String.valueOf(mList.get(position).getUid()), 1337));
						Log.d(TAG, "cancel remind accept notification: "+mList.get(position).getUid());
					} 
					//remove remind accept pushed notification in sharedpreferences
					if(remind_accept_notis.edit().remove(String.valueOf(mList.get(position).getUid())).commit()) {
						// commit writes synchronously and returns whether the write succeeded, so
						// this log appears only after the key is gone; the remove runs even when
						// no key existed.
						Log.d(TAG, "removed remind accept data: "+mList.get(position).getUid());
					}
				}
			});
    		// Decline mirrors accept: it starts the ignore task with only the uid, then clears the
    		// same tray notification and stored reminder entry.
    		holder.ll_decline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.d(TAG, "uid:"+mList.get(position).getUid());
					IgnoreInvitation ignore = new IgnoreInvitation(mContext, 
							"notification-page", 
							mList.get(position).getUid());
					ignore.execute();
					//check remind accept pushed notification
					NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					if (remind_accept_notis.contains(String.valueOf(mList.get(position).getUid()))) {
						nm.cancel(remind_accept_notis.getInt(String.valueOf(mList.get(position).getUid()), 1337));
						Log.d(TAG, "cancel remind accept notification: "+mList.get(position).getUid());
					} 
					//remove remind accept pushed notification in sharedpreferences
					if(remind_accept_notis.edit().remove(String.valueOf(mList.get(position).getUid())).commit()) {
						Log.d(TAG, "removed remind accept data: "+mList.get(position).getUid());
					}
				}
			});
    		holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_friendrequest_message, mList.get(position).getFrom()));
    		break;
    	case ITEM_VIEW_TYPE_FRIEND_ACCEPT:
    		Log.d(TAG, "load type 2 pic:" + mList.get(position).getPic_url());
    		// Accepted rows read the picture from getPic_url; the branches below fall back to the
    		// default drawable on an empty name in the same way.
    		if(mList.get(position).getPic_url().equals(""))
    			holder.ivImage.setImageResource(R.drawable.ic_default_profile);
    		else
    			imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
    		// When the user accepted the request themselves, tvMsg is cleared so a recycled holder
    		// does not keep text from an earlier row.
    		if(!mList.get(position).isSelf()) {
    			holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_approvedfriendrequest_message, mList.get(position).getFrom()));
    		} else {
    			holder.tvMsg.setText("");
    		}
    		break;
    	case ITEM_VIEW_TYPE_CHECK_IN:
    		Log.d(TAG, "Image Url:" + mList.get(position).getPic_url());
    		Log.d(TAG, "Msg:" + mList.get(position).getMsg());
    	    // For the user's own check-in, the picture comes from the first stored client User
    	    // rather than from the record. This needs userList to be non-empty, because get(0) on
    	    // the empty list left by a missing "client" entry throws IndexOutOfBoundsException.
    	    if(!mList.get(position).isSelf()) {
    	    	if(mList.get(position).getPic_url().equals(""))
	            	holder.ivImage.setImageResource(R.drawable.ic_default_profile);
	            else
	            	imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
    	    } else {
    	    	if(userList.get(0).getPic_url().equals(""))
	            	holder.ivImage.setImageResource(R.drawable.ic_default_profile);
	            else
	            	imageLoader.displayImage("file://"+ImageStorage.getImagePath(userList.get(0).getPic_url()), holder.ivImage, options);
    	    }
    		// An empty message or the literal "N/A" selects the template with sender and address
    		// only. Any other text goes into the custom template, e.g. "Home safe" is shown
    		// between the sender and the address.
    		if(mList.get(position).getMsg().equals("") || mList.get(position).getMsg().equals("N/A")) {
                holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_checkin_message, mList.get(position).getFrom(), mList.get(position).getAddress()));         
            } else {
            	holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_checkin_custom_message, mList.get(position).getFrom(), mList.get(position).getMsg(), mList.get(position).getAddress()));
            }
    	    break;
    	case ITEM_VIEW_TYPE_SOS:
    		Log.d(TAG, mList.get(position).getPic_url());
    		// Own and others' SOS rows show the same text; as in the check-in case, only the
    		// picture source differs.
    		if(!mList.get(position).isSelf()) {
    			if(mList.get(position).getPic_url().equals(""))
            		holder.ivImage.setImageResource(R.drawable.ic_default_profile);
    			else
    				imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
    			holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_sosrequest_message, mList.get(position).getFrom(), mList.get(position).getAddress()));
    		} else {
    			if(userList.get(0).getPic_url().equals(""))
	            	holder.ivImage.setImageResource(R.drawable.ic_default_profile);
	            else
	            	imageLoader.displayImage("file://"+ImageStorage.getImagePath(userList.get(0).getPic_url()), holder.ivImage, options);
    			holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_sosrequest_message, mList.get(position).getFrom(), mList.get(position).getAddress()));
    		}
    		break;
    	case ITEM_VIEW_TYPE_DELETE:
    		Log.d(TAG, mList.get(position).getPic_url());
    		if(mList.get(position).getPic_url().equals(""))
        		holder.ivImage.setImageResource(R.drawable.ic_default_profile);
        	else
        		imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
            // The member-left template takes only the sender name, while the logout and geofence
            // templates below also take the address.
            holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_memberleftgroup_message, mList.get(position).getFrom()));
            break;
    	case ITEM_VIEW_TYPE_LOGOUT:
    		Log.d(TAG, mList.get(position).getPic_url());
    		if(mList.get(position).getPic_url().equals(""))
        		holder.ivImage.setImageResource(R.drawable.ic_default_profile);
        	else
        		imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
        	holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_memberlogout_message, mList.get(position).getFrom(), mList.get(position).getAddress()));
            break;
    	case ITEM_VIEW_TYPE_GEO_ARRIVED:
    		if(mList.get(position).getPic_url().equals(""))
        		holder.ivImage.setImageResource(R.drawable.ic_default_profile);
        	else
        		imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
        	holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_geofencearrived_message, mList.get(position).getFrom(), mList.get(position).getAddress()));
    		break;
    	case ITEM_VIEW_TYPE_GEO_LEFT:
    		if(mList.get(position).getPic_url().equals(""))
        		holder.ivImage.setImageResource(R.drawable.ic_default_profile);
        	else
        		imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
        	holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_geofenceleft_message, mList.get(position).getFrom(), mList.get(position).getAddress()));
    		break;
    	case ITEM_VIEW_TYPE_SYSTEM:
    		// System and marketing rows show the launcher icon and the record's message text
    		// unchanged, without a template.
    		holder.ivImage.setImageResource(R.drawable.ic_funa_launcher);
    		holder.tvMsg.setText(mList.get(position).getMsg());
    		break;
    	case ITEM_VIEW_TYPE_MARKETING:
    		holder.ivImage.setImageResource(R.drawable.ic_funa_launcher);
    		holder.tvMsg.setText(mList.get(position).getMsg());
    		break;
		case ITEM_VIEW_TYPE_REQUEST_CHECKIN:
			Log.d(TAG, mList.get(position).getPic_url());
			if(mList.get(position).getPic_url().equals(""))
				holder.ivImage.setImageResource(R.drawable.ic_default_profile);
			else
				imageLoader.displayImage("file://"+ImageStorage.getImagePath(mList.get(position).getPic_url()), holder.ivImage, options);
			// Check-in requests take only the sender name; a tap on such a row is handled in the
			// click switch below.
			holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_request_checkin_message, mList.get(position).getFrom()));
			break;
    	default:
    		holder.ivImage.setImageResource(R.drawable.ic_funa_launcher);
            holder.tvMsg.setText(mContext.getResources().getString(R.string.notification_turnonasharelocationreminder_message));
            break;
    	}
    	// Every row shows its creation timestamp, formatted by DeviceUtil with the "DT" format
    	// argument.
    	holder.tvTime.setText(deviceUtil.getDateTimeBySystemFormat(mList.get(position).getCreated_timestamp(), "DT"));
    	// Both branches set a colour because holders are recycled: without the transparent reset,
    	// a read row could keep the unread tint from the last row bound to that holder.
    	if(!mList.get(position).getRead()) {
			holder.bg.setBackgroundColor(Color.parseColor("#bedee5"));
		} else {
			holder.bg.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		}
    	// Each bind sets a new listener that replaces the one from the holder's previous row. The
    	// switch uses the raw record type, which has the same value as the matching view type
    	// constant.
    	holder.itemView.setOnClickListener(new View.OnClickListener(){
    	 	@Override
    	 	public void onClick(View view) {
    	 		Intent intent = new Intent(mContext, LocationDetails.class);
    			switch(mList.get(position).getType()) {
    			case 3: //check_in
    				// A uid of 0 skips the membership check and opens details. Any other uid must
    				// be a valid member in FunaDB; otherwise a toast names the sender and nothing
    				// starts, e.g. for uid 17 after that member was removed.
    				if(!db.isValidMember(mList.get(position).getUid()) && mList.get(position).getUid() != 0) {
    					Toast.makeText(mContext, mContext.getResources().getString(R.string.notification_deleted_member_toast, mList.get(position).getFrom()), Toast.LENGTH_SHORT).show();
    				} else {
    					intent.putExtra("uid", String.valueOf(mList.get(position).getUid()));
    					// Detail type 1 marks a check-in and carries its message; the SOS branch
    					// below sends type 2 without a message. Both branches pass the creation
    					// and location timestamps.
    					intent.putExtra("type", 1);
    					intent.putExtra("msg", mList.get(position).getMsg());
    					intent.putExtra("created", mList.get(position).getCreated_timestamp());
    					intent.putExtra("updated", mList.get(position).getLoc_timestamp());
    					mContext.startActivity(intent);
    				}
    				break;
    			case 4: //sos
    				if(!db.isValidMember(mList.get(position).getUid()) && mList.get(position).getUid() != 0) {
    					Toast.makeText(mContext, mContext.getResources().getString(R.string.notification_deleted_member_toast, mList.get(position).getFrom()), Toast.LENGTH_SHORT).show();
    				} else {
    					intent.putExtra("uid", String.valueOf(mList.get(position).getUid()));
    					intent.putExtra("type", 2);
    					intent.putExtra("created", mList.get(position).getCreated_timestamp());
    					intent.putExtra("updated", mList.get(position).getLoc_timestamp());
    					mContext.startActivity(intent);
    				}
    				break;
				case ITEM_VIEW_TYPE_REQUEST_CHECKIN:
					// Opening manual check-in needs both a connection and location turned on.
					// Without a connection a toast is shown; with a connection but location off,
					// the GPS prompt dialog is shown instead.
					if(NetworkUtil.hasInternet(mContext)) {
						if(LocationUtil.isLocationOn(mContext)) {
							Intent manualCheckinIntent = new Intent(mContext, ManualCheckin.class);
						    mContext.startActivity(manualCheckinIntent);
						} else {
						    PromptUserDialog.showGPSDisabledAlertToUser(mContext);
						}
					} else {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
					}
					break;
    			// Other types do nothing on tap, and the LocationDetails intent built above goes
    			// unused.
    			default:
    					break;
    			}
    		}
    	});
    }
    
    @Override
	public int getItemViewType(int position) {        
	    // Known codes map to the constant of the same value. Any other code, such as 8 or 10,
	    // gives 0, which onCreateViewHolder inflates with the check-in layout and onBindViewHolder
	    // fills through its default case.
	    int type = mList.get(position).getType();
	    int viewtype;
	    switch(type) {
        	case 1:
	        	viewtype = ITEM_VIEW_TYPE_FRIEND_REQUEST;
	        	break;
        	case 2:
        		viewtype = ITEM_VIEW_TYPE_FRIEND_ACCEPT;
        		break;
        	case 3:
        		viewtype = ITEM_VIEW_TYPE_CHECK_IN;
        		break;
        	case 4:
        		viewtype = ITEM_VIEW_TYPE_SOS;
        		break;
        	case 5:
        		viewtype = ITEM_VIEW_TYPE_DELETE;
        		break;
        	case 6:
        		viewtype = ITEM_VIEW_TYPE_LOGOUT;
        		break;
        	case 7:
        		viewtype = ITEM_VIEW_TYPE_LOST;
        		break;
        	case 9:
        		viewtype = ITEM_VIEW_TYPE_GEO_ARRIVED;
        		break;
        	case 11:
        		viewtype = ITEM_VIEW_TYPE_GEO_LEFT;
        		break;
        	case 12:
        		viewtype = ITEM_VIEW_TYPE_SYSTEM;
        		break;
        	case 13:
        		viewtype = ITEM_VIEW_TYPE_MARKETING;
        		break;
			case 23:
				viewtype = ITEM_VIEW_TYPE_REQUEST_CHECKIN;
				break;
        	default:
        		viewtype = 0;
        		break;
	    }
	    return viewtype;
	}
    
}
