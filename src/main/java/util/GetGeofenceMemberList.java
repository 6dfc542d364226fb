package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import model.FunaDB;
import model.Geofence;
import model.GeofenceMember;
import model.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import view.GeofenceAlertSettings;

public class GetGeofenceMemberList extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "get-geo-member-list";
	private String mZoneId;
	private boolean getMemberSettingsDone;
	private CreatedGeofenceManager newCreatedGeofenceManager;
	private ArrayList<GeofenceMember> newGeofenceMembers;
	private Geofence newGeofence;
	private Context mContext;
	private ProgressDialog pDialog;
	private Gson mGson = new Gson();
	private ArrayList<User> memberList = new ArrayList<User>();
	private SharedPreferences geo_member_settings_server_prefs, user_prefs, token_prefs, config_prefs;
	private FunaDB db;

	public GetGeofenceMemberList(Context context, String zoneId) {
		this.mContext = context;
		this.mZoneId = zoneId;
		this.newCreatedGeofenceManager = new CreatedGeofenceManager(context);
		this.newGeofence = new Geofence();
		this.newGeofenceMembers = new ArrayList<GeofenceMember>();
		// fetch user settings
		user_prefs = mContext.getSharedPreferences(
				"Users", Context.MODE_PRIVATE);
		// fetch auth token
		token_prefs = mContext.getSharedPreferences(
				"token" ,Context.MODE_PRIVATE);
		// fetch app config
		config_prefs = mContext.getSharedPreferences(
				"config" ,Context.MODE_PRIVATE);
		// set new geofence data;
		newGeofence.setZoneId(mZoneId);
		newGeofence.setZoneName(newCreatedGeofenceManager.getGeofence(mZoneId).getZoneName());
		newGeofence.setZoneAddress(newCreatedGeofenceManager.getGeofence(mZoneId).getZoneAddress());
		newGeofence.setZoneCreatorId(newCreatedGeofenceManager.getGeofence(mZoneId).getZoneCreatorId());
		newGeofence.setZoneLatitude(newCreatedGeofenceManager.getGeofence(mZoneId).getZoneLatitude());
		newGeofence.setZoneLongitude(newCreatedGeofenceManager.getGeofence(mZoneId).getZoneLongitude());
		newGeofence.setZoneRadius(newCreatedGeofenceManager.getGeofence(mZoneId).getZoneRadius());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		getMemberSettingsDone = true; // assume everything is ok
		// create new ProgressDialog
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mContext.getResources().getString(R.string.progress_loading_dialog_content));
		pDialog.setCancelable(false);
		pDialog.show();				
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Request the zone member settings from the server
		HttpGet post = new HttpGet(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/")
				+"zone/"+mZoneId);
		HttpParams  httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a 
		// connection is established.
		int timeoutConnection = Integer.parseInt(
				config_prefs.getString("timeout_connection", "10"), 10) * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting 
		// for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		try {
			post.setHeader("Content-type", "application/json");
			post.setHeader("uid", user_prefs.getString("uid", ""));
			post.setHeader("access-token", token_prefs.getString("accessToken", ""));
			post.setHeader("app-version", AppInfo.getVersion(mContext));
			Log.d(TAG, AppInfo.getVersion(mContext));
			// send http request
			HttpResponse response = client.execute(post);
			Log.d(TAG, "Server response code: "+response.getStatusLine().getStatusCode());
			// response
			if(response != null && response.getStatusLine().getStatusCode() == 200){
				// get response 
				InputStream is = response.getEntity().getContent();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = rd.readLine()) != null) {
						sb.append(line + "\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {  
						e.printStackTrace();  
					}
				}
				// check and process response
				Log.d(TAG, sb.toString());
				String result = sb.toString().trim();
				Log.d(TAG, "result"+result);
				JSONObject jObject = new JSONObject(result);
				Log.d(TAG, "code : "+jObject.getString("code"));
				if(jObject.getString("code").equals("0")){
					JSONArray geofenceMemberList = jObject.getJSONArray("members");
					if(geofenceMemberList.length() > 0){
						// add members to geofence data screen
						for(int i = 0; i < geofenceMemberList.length(); i++){
							// map the arrival and leaving alert states (1 = on, 0 = off) to member flags
							if(geofenceMemberList.getJSONObject(i).getInt("alertArrived") == 1
									&&
									geofenceMemberList.getJSONObject(i).getInt("alertLeft") == 1)
								// both are turned on
								newGeofenceMembers.add(new GeofenceMember(geofenceMemberList.getJSONObject(i).getInt("muid"), true, true));
							else if(geofenceMemberList.getJSONObject(i).getInt("alertArrived") == 1
									&&
									geofenceMemberList.getJSONObject(i).getInt("alertLeft") == 0){
								// if only arrived alert is turned on
								newGeofenceMembers.add(new GeofenceMember(geofenceMemberList.getJSONObject(i).getInt("muid"), true, false));
							}else if(geofenceMemberList.getJSONObject(i).getInt("alertArrived") == 0
									&&
									geofenceMemberList.getJSONObject(i).getInt("alertLeft") == 1){
								// if only left alert is turned on
								newGeofenceMembers.add(new GeofenceMember(geofenceMemberList.getJSONObject(i).getInt("muid"), false, true));
							}else if(geofenceMemberList.getJSONObject(i).getInt("alertArrived") == 0
									&&
									geofenceMemberList.getJSONObject(i).getInt("alertLeft") == 0){
								// if both are turned off
								newGeofenceMembers.add(new GeofenceMember(geofenceMemberList.getJSONObject(i).getInt("muid"), false, false));
							}
						}
						// set member list to the new geofence object
						newGeofence.setZoneMembers(newGeofenceMembers);
						// persist changes into the preferences file
						newCreatedGeofenceManager.updateGeofence(newGeofence);
						Log.d(TAG,"added member list");
					}else{
						// no members at server side, clear the stored member list
						newGeofence.setZoneMembers(newGeofenceMembers);
						newCreatedGeofenceManager.updateGeofence(newGeofence);
					}
				}else{
					getMemberSettingsDone = false;
					Log.d(TAG, "Network errors, please try again later.");
				}
			}else{
				getMemberSettingsDone = false;
				Log.d(TAG, "Network errors, please try again later.");
			}
		} catch (ConnectTimeoutException e) {
			getMemberSettingsDone = false;
			Log.d(TAG, "Network errors, please try again later.");
		}catch (SocketTimeoutException e) {
			getMemberSettingsDone = false;
			Log.d(TAG, "Network errors, please try again later.");
		} catch (IOException e) {
			getMemberSettingsDone = false;
			Log.d(TAG, "Network errors, please try again later.");
		} catch (JSONException e) {
			getMemberSettingsDone = false;
			Log.d(TAG, "Network errors, please try again later.");
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// dismiss the progress dialog
		if (pDialog.isShowing()) 
			pDialog.dismiss();
		if(getMemberSettingsDone == true){
			// SET FLAG : that member settings are STORED AT server side
			geo_member_settings_server_prefs = mContext.getSharedPreferences(
					"geofence_member_settings_server", Context.MODE_PRIVATE);
			// store member alert settings status
			geo_member_settings_server_prefs.edit().putBoolean(mZoneId, true).commit();
			CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(mContext);
			// find the stored geofence with this zone id
			for(int i = 0; i < mCreatedGeofenceManager.getGeofencesSize(); i++){
				if(mCreatedGeofenceManager.getAllGeofences().getGeofence(i).getZoneId().equals(mZoneId)){
					// get and populate local db geofence object with server side member list
					newGeofence = mCreatedGeofenceManager.getAllGeofences().getGeofence(i);
					Log.d(TAG, mGson.toJson(newGeofence.getZoneMembers()));
					// Geofence sync process to ensure local-server consistency
					//-----------------------------------------------------------------------------
					db = new FunaDB(mContext);
					memberList = db.get_members();
					Log.d(TAG, mGson.toJson(memberList));
					// first, check the members deleted at master member list first
					for(int k = 0; k < newGeofence.getZoneMembers().size(); k++){
						inner: for(int l = 0; l < memberList.size(); l++){
							if(newGeofence.getZoneMembers().get(k).getZoneMemberId() == memberList.get(l).getUid()
									&&
									memberList.get(l).getState() != 1){
								// delete local member
								newGeofence.getZoneMembers().remove(k);
								// save changes
								mCreatedGeofenceManager.updateGeofence(newGeofence);
								// retake current index (case when multiple contiguous members being deleted from the master list)
								k--;
								break inner;
							}else if(newGeofence.getZoneMembers().get(k).getZoneMemberId() == memberList.get(l).getUid()
									&&
									memberList.get(l).getState() == 1){
								// do nothing
								break inner;
							}
							if(l == (memberList.size()-1)){
								// delete local member
								newGeofence.getZoneMembers().remove(k);
								// save changes
								mCreatedGeofenceManager.updateGeofence(newGeofence);
								// retake current index (case when multiple contiguous members being deleted from the master list)
								k--;
							}
						}
					}
					// if by chance if a member (from the master list) has been added to the geofence, add respective record accordingly and save changes.
					for(int r = 0; r < memberList.size(); r++){
						if(memberList.get(r).getState() == 1){
							if (newGeofence.getZoneMembers().isEmpty()){
								// add this member to the local geofence db
								newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(r).getUid(), false, false) );
								// save changes
								mCreatedGeofenceManager.updateGeofence(newGeofence);
							}
							inner:for(int p = 0; p < newGeofence.getZoneMembers().size(); p++){
								if (newGeofence.getZoneMembers().get(p).getZoneMemberId() == memberList.get(r).getUid()){
									// do nothing
									break inner;
								}
								if (p == newGeofence.getZoneMembers().size()-1){
									// add this member to the local geofence db
									newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(r).getUid(), false, false) );
									// save changes
									mCreatedGeofenceManager.updateGeofence(newGeofence);
									break inner;
								}
							}
						}
					}
					//-----------------------------------------------------------------------------
					break;
				}
			}
			// start geofence alert settings view
			Intent intent = new Intent(mContext, GeofenceAlertSettings.class);
			String json = mGson.toJson(newGeofence);
			intent.putExtra("geofenceManageMode", "edit");
			intent.putExtra("geofenceData", json);
			intent.putExtra("editGeofenceAreaDetails", false);
			Log.d(TAG, json);
			mContext.startActivity(intent);
		}else
			Toast.makeText(mContext, mContext.getResources().getString(R.string.geofence_getmembersettingsfailed_toast), Toast.LENGTH_SHORT).show();
	}
}
