/*
 * Uploads a batch of stored check-ins to the server as one JSON request, first filling in a street
 * address for each one by reverse geocoding, and on success hands off to PostCheckinShare.
 * onPreExecute opens the preference files and the local database, doInBackground builds and posts
 * the batch while writing results to the database and preferences, and onPostExecute picks the
 * follow-up task or reports a network error. The fail flag carries the outcome from the background
 * step to onPostExecute. The geo_fail flag stops the batch when the geocoding web service returns
 * an error status. Each point tries the platform Geocoder first and falls back to the Google Maps
 * geocoding web service through the same HTTP client.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.CheckIn;
import model.FunaDB;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import view.ShareLocation;

/**
 * A one-shot task: like any AsyncTask it can be executed only once, so each batch upload needs a
 * new instance.
 */
public class PostBatchCheckins extends AsyncTask<Void, Void, Void>
{
    private Context mContext;
    private ArrayList<CheckIn> list;

    private SharedPreferences mConfigPrefs, mUserPrefs, mTokenPrefs, mPinnedNotisInfoPrefs, mLocPrefs;
    private FunaDB db;
    /**
     * fail is read in onPostExecute to choose between chaining and showing an error. geo_fail is
     * set only when the web geocoder answers with a status other than OK or ZERO_RESULTS, and it
     * makes the whole batch be skipped.
     */
    private boolean fail = false, geo_fail = false;
    private String mAction, mMsg, mPlaceId, mDestinationName;
    private boolean mShareETA;
    private ShareLocation mShareLocation;
    /**
     * lastCheckinAddress and lastCheckinUpdatedTime are overwritten on each processed check-in, so
     * after the loop they hold the values of the last one; they are saved only after a successful
     * upload.
     */
    private String lastCheckinAddress = "";
    private long lastCheckinUpdatedTime = 0;
    /**
     * totalCount is the number of check-ins before the list was trimmed; it is used only to report
     * how many were dropped.
     */
    private int totalCount = 0;
    protected static final String TAG = "post-batch-checkins";
    private Tracker mTracker;

    /**
     * Used for plain requests; it leaves the share fields null, so onPostExecute must not take the
     * requestWithDestination branch for instances built this way.
     */
    public PostBatchCheckins(Context context, ArrayList<CheckIn> list, int totalCount, String pAction)
    {
        this.mContext = context;
        this.list = list;
        this.totalCount = totalCount;
        this.mAction = pAction;
        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);
    }

    /**
     * Used when the follow-up share carries a destination; the extra fields are passed unchanged
     * to PostCheckinShare in onPostExecute.
     */
    public PostBatchCheckins(Context context, ArrayList<CheckIn> list, int totalCount, String pAction, ShareLocation pShareLocation,
                             String pMsg, String pDestinationName, String pPlaceId, boolean pShareETA)
    {
        this.mContext = context;
        this.list = list;
        this.totalCount = totalCount;
        this.mAction = pAction;
        this.mShareLocation = pShareLocation;
        this.mMsg = pMsg;
        this.mDestinationName = pDestinationName;
        this.mPlaceId = pPlaceId;
        this.mShareETA = pShareETA;
        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);
    }

    /**
     * Runs on the calling thread before doInBackground. The preference handles and db are set only
     * here, so doInBackground depends on this step having run.
     */
    protected void onPreExecute()
    {
        super.onPreExecute();
        mConfigPrefs = mContext.getSharedPreferences("config", 0);
        mUserPrefs = mContext.getSharedPreferences("Users", 0);
        mTokenPrefs = mContext.getSharedPreferences("token", 0);
        mLocPrefs = mContext.getSharedPreferences("location", 0);
        mPinnedNotisInfoPrefs = mContext.getSharedPreferences("pinned_notification_info", 0);
        db = new FunaDB(mContext);
    }

    protected Void doInBackground(Void... arg0)
    {
        // The upload is skipped unless the local database still holds offline check-ins; when it
        // is skipped, fail stays false and onPostExecute still chains to PostCheckinShare.
        if (db.getOfflineCheckIn().size() > 0)
        {
            HttpPost postBatch = new HttpPost(mConfigPrefs.getString("url_prefix", "https://api.service.example/V.0.3.3/") + "checkin/locations");
            HttpParams httpParameters = new BasicHttpParams();

            //////// set connection timeout ////////////
            int timeoutConnection = Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10) * 1000;
            // The connection timeout comes from the stored setting in seconds, for example "10"
            // gives 10000 ms; a value that is not a number throws NumberFormatException here,
            // outside the try block.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Read timeout of 20 seconds. It also applies to the fallback geocoding requests,
            // which share this client.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);
            //////// set connection timeout ////////////

            JSONObject json = new JSONObject();
            try
            {
                JSONArray jsonArray = new JSONArray();

                // Builds one JSON object per check-in in list order; a geocoding error status
                // breaks out of this loop so no partial batch is sent.
                for (int k = 0; k < list.size(); k++)
                {
                    Log.d(TAG, "index : " + k);
                    JSONObject jsonObj = new JSONObject();
                    // Each uploaded record is marked with flag 1.
                    jsonObj.put("flag", 1);
                    jsonObj.put("latitude", list.get(k).getLatitude());
                    jsonObj.put("longitude", list.get(k).getLongitude());

                    ////////////// get address and Geocode update/////////////
                    String route = "", sublocality = "", city = "", state = "", country = "";
                    List<String> addList = new ArrayList<>();
                    // The whole lookup sits in a try so that any Geocoder failure, including the
                    // one thrown on purpose below, falls through to the web geocoder.
                    try
                    {
                        Geocoder gCoder = new Geocoder(mContext, Locale.getDefault());
                        List<Address> addresses =
                                gCoder.getFromLocation(list.get(k).getLatitude(),
                                                       list.get(k).getLongitude(), 1);
                        // Only the first match is asked for and used.
                        if (addresses != null && addresses.size() > 0)
                        {
                            Address addr = addresses.get(0);

                            route = addr.getThoroughfare();
                            sublocality = addr.getSubLocality();
                            city = addr.getLocality();
                            state = addr.getAdminArea();
                            country = addr.getCountryName();
                            Log.d(TAG, "Geocoder: " + route + " " + sublocality + " " + city + " " + state + " " + country);

                            // Address getters return null for parts that are missing; they are
                            // turned into empty strings because the code below tests them with
                            // equals("").
                            if (route == null) route = "";
                            if (sublocality == null) sublocality = "";
                            if (city == null) city = "";
                            if (state == null) state = "";
                            if (country == null) country = "";
                        }
                        else
                        {
                            // An empty or null result is turned into an exception so it takes the
                            // same web-geocoder path as a Geocoder error.
                            throw new NullPointerException();
                        }
                    } catch (Exception e)
                    {
                        // Clears any fields the Geocoder may have filled before it failed, so the
                        // web service result starts from empty values.
                        route = "";
                        sublocality = "";
                        city = "";
                        state = "";
                        country = "";
                        Log.d(TAG, "Exception in Geocoder - " + e.getMessage());
                        // The coordinates are formatted with the English locale so the decimal
                        // separator is always a dot in the query string.
                        String geoCode =
                                String.format(Locale.ENGLISH, mConfigPrefs.getString(model.Const.MAPS_API_URL, "http://maps.googleapis.com/maps/api/") + "geocode/json?latlng=%1$f,%2$f&sensor=false",
                                              list.get(k).getLatitude(),
                                              list.get(k).getLongitude());

                        HttpGet httpGet = new HttpGet(geoCode);
                        StringBuilder stringBuilder = new StringBuilder();

                        int b;
                        // An IOException here is not caught by this catch block; it goes to the
                        // outer handler, which sets fail and ends the whole batch.
                        InputStream stream = client.execute(httpGet).getEntity().getContent();
                        while ((b = stream.read()) != -1)
                        {
                            stringBuilder.append((char) b);
                        }

                        // Each byte was appended as a char, so re-encoding as ISO-8859-1 gives
                        // back the raw bytes, which are then decoded as UTF-8 to restore non-ASCII
                        // place names.
                        JSONObject jsonObject = new JSONObject(new String(stringBuilder.toString().getBytes("ISO-8859-1"), "UTF-8"));
                        if ("OK".equalsIgnoreCase(jsonObject.getString("status")))
                        {
                            JSONArray results = jsonObject.getJSONArray("results");
                            JSONObject result = results.getJSONObject(0);
                            JSONArray add_components = result.getJSONArray("address_components");

                            // Only the first type of each component decides which field it fills.
                            // For example ["locality","political"] sets city,
                            // ["sublocality_level_1","sublocality","political"] sets sublocality
                            // if it is still empty, and a non-political ["route"] sets route if it
                            // is still empty.
                            for (int i = 0; i < add_components.length(); i++)
                            {
                                JSONObject add = add_components.getJSONObject(i);
                                JSONArray types = add.getJSONArray("types");
                                boolean isPolitical = false;
                                for (int j = 0; j < types.length(); j++)
                                {
                                    if (types.getString(j).equals("political"))
                                    {
                                        isPolitical = true;
                                        break;
                                    }
                                }
                                if (isPolitical)
                                {
                                    // State and country take the short name, for example a
                                    // two-letter country code, and a later match overwrites an
                                    // earlier one; route and sublocality keep the first match
                                    // found.
                                    if (types.getString(0).equals("administrative_area_level_1")) state = add.getString("short_name");
                                    else if (types.getString(0).equals("country")) country = add.getString("short_name");
                                    else if (types.getString(0).equals("premise") && route.equals("")) route = add.getString("short_name");
                                    else if (types.getString(0).equals("locality")) city = add.getString("short_name");
                                    else if (!types.getString(0).startsWith("administrative_area") && sublocality.equals("")) sublocality = add.getString("short_name");
                                }
                                else
                                {
                                    // Non-political components can only fill route, and only when
                                    // no premise has filled it already.
                                    if (types.getString(0).equals("route") && route.equals("")) route = add.getString("short_name");
                                }
                            }
                            Log.d(TAG, "Google Map API: " + route + " " + sublocality + " " + city + " " + state + " " + country);
                        }
                        else if (!"ZERO_RESULTS".equalsIgnoreCase(jsonObject.getString("status")))
                        {
                            // A ZERO_RESULTS status is not an error: the check-in is still sent
                            // with empty address fields. Any other non-OK status leaves the loop
                            // here.
                            geo_fail = true;
                            break;
                        }
                    }
                    // This branch is skipped only after a geocoding error status; the break exits
                    // the loop.
                    if (!geo_fail)
                    {
                        // The display address joins route and sublocality, for example "Main St"
                        // and "Downtown" give "Main St, Downtown", only one part gives that part
                        // alone, and neither gives an empty string.
                        if (!route.equals("")) addList.add(route);
                        if (!sublocality.equals("")) addList.add(sublocality);
                        String address = TextUtils.join(", ", addList);

                        // The local row is matched by its created timestamp and updated before the
                        // upload, so the stored address is kept even if the POST later fails.
                        db.update_checkin_address(list.get(k).getCreated(),
                                                  address,
                                                  route,
                                                  sublocality,
                                                  city,
                                                  state,
                                                  country);

                        // Only the last check-in in the list is saved to the location preferences
                        // as the current address.
                        if (k == (list.size() - 1))
                        {
                            Log.d(TAG, "post-checkins get address: " + address + " " + route + " " + sublocality + " " + city + " " + state
                                    + " " + country);
                            SharedPreferences.Editor edit = mLocPrefs.edit();
                            edit.putString("address", address);
                            edit.putString("route", route);
                            edit.putString("sublocality", sublocality);
                            edit.putString("city", city);
                            edit.putString("state", state);
                            edit.putString("country", country);
                            edit.commit();
                        }

                        jsonObj.put("address", address);
                        jsonObj.put("route", route);
                        jsonObj.put("sublocality", sublocality);
                        jsonObj.put("city", city);
                        jsonObj.put("state", state);
                        jsonObj.put("country", country);
                        jsonObj.put("msg", mContext.getResources().getString(R.string.no_available_action));
                        jsonObj.put("batteryLevel", list.get(k).getBattery_level());
                        jsonObj.put("accuracy", list.get(k).getAccuracy());
                        jsonObj.put("networkSignal", list.get(k).getNetwork_signal());
                        jsonObj.put("gpsStatus", list.get(k).getGps_status());
                        jsonObj.put("wifiStatus", list.get(k).getInternet_status());
                        jsonObj.put("created", list.get(k).getCreated());
                        jsonObj.put("updated", list.get(k).getUpdated());
                        jsonArray.put(jsonObj);

                        // These values are saved to the pinned-notification preferences only after
                        // the server accepts the batch.
                        lastCheckinAddress = address;
                        lastCheckinUpdatedTime = list.get(k).getUpdated();
                    }
                    else
                    {
                        break;
                    }
                }

                // When geo_fail is set, nothing is posted and the task counts as failed.
                if (!geo_fail)
                {
                    json.put("checkins", jsonArray);
                    postBatch.setHeader("Content-type", "application/json");
                    postBatch.setHeader("uid", mUserPrefs.getString("uid", ""));
                    postBatch.setHeader("access-token", mTokenPrefs.getString("accessToken", ""));
                    postBatch.setHeader("app-version", AppInfo.getVersion(mContext));
                    // The body has the form {"checkins":[...]}, encoded as UTF-8.
                    StringEntity params = new StringEntity(json.toString(), "UTF-8");
                    postBatch.setEntity(params);

                    Log.d(TAG, mUserPrefs.getString("uid", ""));
                    Log.d(TAG, AppInfo.getVersion(mContext));
                    Log.d(TAG, json.toString());

                    // Any failure to connect or time out is caught below as an IOException
                    // subclass, sets fail, and leaves the local database untouched.
                    HttpResponse response = client.execute(postBatch);
                    if (response != null)
                    {
                        InputStream is = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        try
                        {
                            while ((line = reader.readLine()) != null)
                            {
                                // Lines are joined with newlines and the result is trimmed before
                                // it is parsed; a body that is not JSON or has no "code" field
                                // ends in the JSONException handler.
                                sb.append(line + "\n");
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            try
                            {
                                is.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, sb.toString());

                        String result = sb.toString().trim();
                        JSONObject jObject = new JSONObject(result);

                        // A code of "0" is the only reply treated as success.
                        if (jObject.getString("code").equals("0"))
                        {
                            int diff;
                            // The number reported as discarded is totalCount minus the number
                            // sent, never negative; for example 80 stored and 50 sent gives 30.
                            if (list.size() >= totalCount)
                            {
                                diff = 0;
                            }
                            else
                            {
                                diff = totalCount - list.size();
                            }
                            // Sends one analytics event that holds the sent and discarded counts,
                            // with the uid also set as custom dimension 1.
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Location")
                                    .setAction("Batch Checkin")
                                    .setLabel(LogMessageBuilder.buildLogString(
                                            mUserPrefs.getString("uid", ""),
                                            mContext.getResources().getString(R.string.logging_batch_checkins) + " " + list.size() + "  " +
                                            mContext.getResources().getString(R.string.logging_batch_discarded) + " " + diff
                                    ))
                                    .setCustomDimension(1, mUserPrefs.getString("uid", ""))
                                    .build());

                            // mark the uploaded checkin locations in local db
                            db.update_checkin_flag();

                            // delete checkin locations in local db
                            db.delete_offline_checkin();

                            // The address is written only if the time commit succeeds; neither
                            // result changes fail.
                            if (mPinnedNotisInfoPrefs.edit().putLong("last_online_time", lastCheckinUpdatedTime).commit())
                            {
                                if (mPinnedNotisInfoPrefs.edit().putString("last_online_address", lastCheckinAddress).commit())
                                {
                                    Log.d(TAG, "Done stored last checkin address and time from batch checkin to shared preference."
                                            + lastCheckinUpdatedTime + " " + lastCheckinAddress);
                                }
                            }
                        }
                        else
                        {
                            fail = true;
                        }
                    }
                    else
                    {
                        fail = true;
                    }
                }
                else
                {
                    fail = true;
                }
            } catch (SocketTimeoutException e)
            {
                Log.d(TAG, "Batch checkin failed: " + e.toString());
                fail = true;
            } catch (ClientProtocolException e)
            {
                Log.d(TAG, "Batch checkin failed: " + e.toString());
                fail = true;
            } catch (IOException e)
            {
                Log.d(TAG, "Batch checkin failed: " + e.toString());
                fail = true;
            } catch (JSONException e)
            {
                Log.d(TAG, "Batch checkin failed: " + e.toString());
                fail = true;
            }
            finally
            {
                // Shuts down the client in every outcome, which also frees the connections used
                // for geocoding.
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. A successful or skipped upload goes on to the
     * share request, and a failure ends the flow here.
     */
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // all background tasks in doInBackground is finished now come back to the UI thread
        if (!fail)
        {
            // The requestWithDestination action passes the share fields that only the second
            // constructor sets.
            if (mAction.equals("requestWithDestination"))
            {
                Log.d(TAG, "PostBatchCheckins done, proceed to PostCheckinShare with requestWithDestination");
                new PostCheckinShare(mShareLocation,
                                     mContext,
                                     mAction,
                                     mMsg,
                                     mDestinationName,
                                     mPlaceId,
                                     mShareETA).execute();
            }
            else
            {
                Log.d(TAG, "PostBatchCheckins done, proceed to PostCheckinShare with request");
                new PostCheckinShare(mContext, mAction).execute();
            }
        }
        else
        {
            // Closes the shared progress dialog, because no follow-up task will run after a
            // failure.
            PromptUserDialog.stopProgressDialog();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_attemptagain_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
