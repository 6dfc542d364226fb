/*
 * Deletes one geofence zone on the server with an HTTP DELETE on a background thread, then mirrors
 * the outcome in the local store and the UI. onPreExecute shows a progress dialog and loads the
 * three preference stores; doInBackground reads them for the base address, timeout, user id and
 * token, so it relies on running after onPreExecute, as AsyncTask ensures. doInBackground clears
 * isDeleted on each failure branch and removes the zone locally when the server confirms it.
 * onPostExecute reads that flag on the UI thread to show a toast, prune whichever adapter was
 * supplied, and broadcast the removed zone id.
 */
package util;

import adapter.GeofencesMenuAdapter;
import adapter.GeofencesNewMenuAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGeofence extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "delete-geo";
	/**
	 * Starts true and is cleared by each failure branch in doInBackground; onPostExecute only
	 * reads it, and an AsyncTask instance can run just once, so the flag is never reset.
	 */
	private boolean isDeleted = true;
	/**
	 * Position of the zone in the adapter's lists; the same index is removed from every list in
	 * onPostExecute.
	 */
	private int mIndex;
	/**
	 * Exactly one of the two adapter fields is set, depending on which constructor was used; the
	 * other is null so onPostExecute can tell which list to prune.
	 */
	private GeofencesNewMenuAdapter mGeofencesNewMenuAdapter;
	private GeofencesMenuAdapter mGeofencesMenuAdapter;
	private Context mContext;
	private String mZoneId, mZoneName;
	private ProgressDialog pDialog;
	private SharedPreferences config_prefs, user_prefs, token_prefs;
	private CreatedGeofenceManager mCreatedGeofenceManager;

	/**
	 * Used from the older list menu; the new-menu adapter is left null so onPostExecute takes its
	 * second branch.
	 */
	public DeleteGeofence(Context pContext, GeofencesMenuAdapter pGeofencesMenuAdapter, String pZoneName, String pZoneId, int pIndex) {
		this.mContext = pContext;
		this.mGeofencesNewMenuAdapter = null;
		this.mGeofencesMenuAdapter = pGeofencesMenuAdapter;
		this.mZoneName = pZoneName;
		this.mZoneId = pZoneId;
		this.mIndex = pIndex;
		// Built here so doInBackground can remove the zone from the local database without
		// touching the context again.
		this.mCreatedGeofenceManager = new CreatedGeofenceManager(mContext);
	}

	public DeleteGeofence(Context pContext, GeofencesNewMenuAdapter pGeofencesNewMenuAdapter, String pZoneName, String pZoneId, int pIndex) {
		this.mContext = pContext;
		this.mGeofencesNewMenuAdapter = pGeofencesNewMenuAdapter;
		this.mGeofencesMenuAdapter = null;
		this.mZoneName = pZoneName;
		this.mZoneId = pZoneId;
		this.mIndex = pIndex;
		this.mCreatedGeofenceManager = new CreatedGeofenceManager(mContext);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Created on the UI thread and made non-cancelable so the user cannot dismiss it while the
		// request runs; onPostExecute dismisses it whatever the outcome.
		pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getResources().getString(R.string.progress_deleting_dialog_content));
        pDialog.setCancelable(false);
        pDialog.show();

        // Loaded here rather than in the constructor; doInBackground dereferences these fields, so
        // they must be set before it starts.
        this.user_prefs = mContext.getSharedPreferences("Users", 0);
		this.config_prefs = mContext.getSharedPreferences("config", 0);
		this.token_prefs = mContext.getSharedPreferences("token", 0);
	}

	@Override
	protected Void doInBackground(Void... params) {

		// Address is the configured prefix plus "zone/" plus the zone id, so a stored prefix is
		// expected to end with a slash, as the default does.
		final HttpDelete delete = new HttpDelete(config_prefs.getString("url_prefix", "https://api.sample-service.example/V.0.3.3/") + "zone/" + this.mZoneId);
		HttpParams httpParameters = new BasicHttpParams();
		// The preference holds whole seconds as a decimal string; the default "10" gives 10 * 1000
		// = 10000 ms for connecting.
		int timeoutConnection = Integer.parseInt(this.config_prefs.getString("timeout_connection", "10"), 10) * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// The read timeout is fixed at 10 seconds and does not follow the preference.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		final HttpClient client = new DefaultHttpClient(httpParameters);
		try
		{
			delete.setHeader("Content-type", "application/json");
			// Session headers; a missing uid or token is sent as an empty string, and the server's
			// answer then decides the outcome.
			delete.setHeader("uid", this.user_prefs.getString("uid", ""));
			delete.setHeader("access-token", this.token_prefs.getString("accessToken", ""));
			delete.setHeader("app-version", AppInfo.getVersion(mContext));

			Log.d(TAG, AppInfo.getVersion(mContext));

			// Blocks this worker thread until a response arrives or one of the timeouts above
			// fires.
			HttpResponse response = client.execute(delete);
			Log.d(TAG, "" + response.getStatusLine().getStatusCode());
			if (response != null)
			{
				// A 200 counts as a deletion only if the JSON body's "code" field equals "0"; any
				// other code marks the task as failed.
				if (response.getStatusLine().getStatusCode() == 200) {	// Successfully retrieve content from sever.
					InputStream is = response.getEntity().getContent();
					// Lines are joined without separators, which JSON parsing tolerates because
					// line breaks are only whitespace.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = reader.readLine()) != null)
						{
							sb.append(line);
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
					Log.d(TAG, sb.toString());
					String result = sb.toString();
					// A body that is not a JSON object, or lacks "code", throws JSONException,
					// which the outer catch turns into a failure.
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getString("code").equals("0"))
					{
						mCreatedGeofenceManager.deleteGeofence(mZoneId);	// Remove deleted geofence from local database.
						Log.d(TAG, "Successfully delete geofence");
					}
					else
					{
						this.isDeleted = false;
						Log.d(TAG, "Failed to delete geofence");
					}
				} else if (response.getStatusLine().getStatusCode() == 400) {	// Geofence not exist on the server database.
					InputStream is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = reader.readLine()) != null)
						{
							sb.append(line);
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
					Log.d(TAG, sb.toString());
					String result = sb.toString();
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getString("code").equals("404"))
					{
						mCreatedGeofenceManager.deleteGeofence(mZoneId);
						Log.d(TAG, "Server database no record, successfully delete geofence in local database");
					}
					else
					{
						this.isDeleted = false;
						Log.d(TAG, "server response error " + response.getStatusLine().getStatusCode());
					}
				} else {
					this.isDeleted = false;
					Log.d(TAG, "server response error " + response.getStatusLine().getStatusCode());
				}
			} else {
				this.isDeleted = false;
				Log.d(TAG, "server response error " + response.getStatusLine().getStatusCode());
			}
		} catch (ConnectTimeoutException e) {
			this.isDeleted = false;
			Log.d(TAG, "Network error, please try again");
		} catch (SocketTimeoutException e) {
			this.isDeleted = false;
			Log.d(TAG, "Network error, please try again");
		} catch (IOException e) {
			this.isDeleted = false;
			Log.d(TAG, "Network error, please try again");
		} catch (JSONException e) {
			this.isDeleted = false;
			Log.d(TAG, "Network error, please try again");
		} finally {
			// A new client is made for each task, so its connection manager is shut down on every
			// path, including after a failure.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Dismissed before any toast so the dialog never covers the result message.
		if (pDialog.isShowing()) { pDialog.dismiss(); }

		if (this.isDeleted)
		{
			Toast.makeText(mContext, mContext.getResources().getString(R.string.geofence_deletegeosuccess_toast, this.mZoneName), Toast.LENGTH_SHORT).show();

			// The new-menu adapter keeps four parallel lists; each is shortened at the same index
			// so the rows stay aligned, and only then is the view refreshed.
			if (this.mGeofencesNewMenuAdapter != null)
			{
				this.mGeofencesNewMenuAdapter.removeZoneId(mIndex);
				this.mGeofencesNewMenuAdapter.removeZoneName(mIndex);
				this.mGeofencesNewMenuAdapter.removeZoneLatitude(mIndex);
				this.mGeofencesNewMenuAdapter.removeZoneLongitude(mIndex);
				this.mGeofencesNewMenuAdapter.callNotifyDataSetChanged();
			}
			else if (this.mGeofencesMenuAdapter != null)
			{
				// The older adapter only holds ids and names, so just those two lists are pruned.
				this.mGeofencesMenuAdapter.removeZoneId(mIndex);
				this.mGeofencesMenuAdapter.removeZoneName(mIndex);
				this.mGeofencesMenuAdapter.callNotifyDataSetChanged();
			}

			// Broadcast that the geofence circle should be removed.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            // Sent even when neither adapter was supplied; LocalBroadcastManager delivers only
            // within this app, so only in-app receivers for "delete_geofence_circle" get the
            // zoneId.
            Intent delete_geofence_circle = new Intent("delete_geofence_circle");
            delete_geofence_circle.putExtra("zoneId", this.mZoneId);
            broadcastManager.sendBroadcast(delete_geofence_circle);
		}
		else
		{
			// Shown for every failure path alike, whether network, parsing or a rejecting server
			// code.
			Toast.makeText(mContext, mContext.getResources().getString(R.string.geofence_deletegeofromserverfailed_toast), Toast.LENGTH_SHORT).show();
		}
	}
}
