/*
 * Reverse-geocodes a Location passed in an intent into address parts and reports them to the
 * ResultReceiver passed in the same intent. It first asks the platform Geocoder for one address.
 * If that throws or returns nothing, it clears the parts and queries the web geocoding JSON API,
 * whose base URL comes from the "config" preferences. Route and sublocality are joined into a
 * display string, and the receiver gets SUCCESS_RESULT with a bundle of every part, or
 * FAILURE_RESULT with an empty bundle. An intent with no receiver or no location is only logged,
 * and no result is sent.
 */
package service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.Const;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "fetch-address";
    /**
     * Replaced from each intent's extra before anything is sent, so deliverResultToReceiver always
     * answers the receiver of the intent being handled.
     */
    protected ResultReceiver mReceiver;
    /**
     * Set only by the web fallback, and reset at the start of each intent, because an IntentService
     * can reuse one instance for queued intents.
     */
    private boolean fail = false;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Const.RECEIVER);
        fail = false;
        // Parts start as empty strings, not null, because the fallback's equals("") checks and the
        // final emptiness checks call methods on them.
        String route = "";
        String sublocality = "";
        String city = "";
        String state = "";
        String country = "";

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        Location location = intent.getParcelableExtra(
                Const.LOCATION_DATA_EXTRA);

        if (location == null) {
            String errorMessage = "No location data provided";
            Log.wtf(TAG, errorMessage);
            return;
        }

        List<String> addList = new ArrayList<String>();
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // Asks for at most one result, and only the first address is read.
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    1);

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                route = address.getThoroughfare();
                sublocality = address.getSubLocality();
                city = address.getLocality();
                state = address.getAdminArea();
                country = address.getCountryName();

                Log.d(TAG, "Geocoder: " + route + " " + sublocality + " " + city + " " + state + " " + country);
                // Geocoder getters may return null for absent parts; the log above runs first and
                // can print "null", while the replacements below keep the later equals calls from
                // throwing.
                if (route == null) route = "";
                if (sublocality == null) sublocality = "";
                if (city == null) city = "";
                if (state == null) state = "";
                if (country == null) country = "";
            } else {
                // Throwing here sends an empty or null result into the same catch block as a
                // Geocoder exception, so both cases take the web fallback.
                throw new NullPointerException();
            }
        } catch (Exception exception) {
            // Resetting every part matters because the fallback fills route and sublocality only
            // while they are still "".
            route = "";
            sublocality = "";
            city = "";
            state = "";
            country = "";
            Log.d(TAG, "Exception in Geocoder - " + exception.getMessage());

            // Fall back to the web geocoding API when the platform Geocoder fails.
            String url = String.format(Locale.ENGLISH,
                    getSharedPreferences("config", 0).getString(model.Const.MAPS_API_URL, "https://maps.googleapis.com/maps/api/") + "geocode/json?latlng=%1$f,%2$f&sensor=false",
                    location.getLatitude(),
                    location.getLongitude());

            // Locale.ENGLISH makes %f write a dot as the decimal separator whatever the device
            // locale, and %f keeps six decimals, so a latitude of 25.0339639 is sent as 25.033964.
            HttpGet httpGet = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            JSONObject jsonObject;

            StringBuilder stringBuilder = new StringBuilder();
            try {
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                InputStream stream = entity.getContent();

                // Each byte becomes one char in the range 0 to 255, which the line that builds
                // jsonObject relies on.
                int b;
                while ((b = stream.read()) != -1)
                    stringBuilder.append((char) b);
                stream.close();

                // Re-encoding as ISO-8859-1 maps each char back to its original byte, and decoding
                // those bytes as UTF-8 then restores multibyte characters such as accented place
                // names.
                jsonObject = new JSONObject(new String(stringBuilder.toString().getBytes("ISO-8859-1"), "UTF-8"));

                // A missing status throws JSONException and any status other than OK, such as
                // ZERO_RESULTS, sets fail; either way the receiver gets FAILURE_RESULT.
                String status = jsonObject.getString("status");
                if ("OK".equalsIgnoreCase(status)) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    // Only the first result is read, and an empty results array makes this throw
                    // JSONException, which sets fail.
                    JSONObject result = results.getJSONObject(0);
                    JSONArray add_components = result.getJSONArray("address_components");
                    for (int i = 0; i < add_components.length(); i++) {
                        JSONObject add = add_components.getJSONObject(i);
                        JSONArray types = add.getJSONArray("types");
                        boolean is_political = false;
                        for (int j = 0; j < types.length(); j++) {
                            if (types.getString(j).equals("political")) {
                                is_political = true;
                                break;
                            }
                        }
                        // For political components, the first type decides the field. The
                        // locality fills city, and the first other political component that is
                        // not a state, country, premise or administrative area fills sublocality.
                        if(is_political)
                        {
                            // Example: types ["locality","political"] sets city,
                            // ["neighborhood","political"] sets sublocality if it is still empty,
                            // and ["administrative_area_level_2","political"] is skipped; state,
                            // country and city take the last matching component, while route and
                            // sublocality keep the first.
                            if(types.getString(0).equals("administrative_area_level_1"))
                            {
                                state = add.getString("short_name");
                            }
                            else if(types.getString(0).equals("country"))
                            {
                                country = add.getString("short_name");
                            }
                            else if(types.getString(0).equals("premise") && route.equals(""))
                            {
                                route = add.getString("short_name");
                            }
                            else if(types.getString(0).equals("locality"))
                            {
                                city = add.getString("short_name");
                            }
                            else if(!types.getString(0).startsWith("administrative_area") && sublocality.equals(""))
                            {
                                sublocality = add.getString("short_name");
                            }
                        }
                        else
                        {
                            // A non-political route component fills route only if no earlier
                            // premise or route did.
                            if(types.getString(0).equals("route") && route.equals(""))
                            {
                                route = add.getString("short_name");
                            }
                        }
                    }
                }
                else
                    fail = true;
            } catch (ClientProtocolException e) {
                // Each caught failure sets fail, so the receiver still gets a FAILURE_RESULT
                // instead of nothing.
                e.printStackTrace();
                fail = true;
            } catch (IOException e) {
                e.printStackTrace();
                fail = true;
            } catch (JSONException e) {
                e.printStackTrace();
                fail = true;
            } finally {
                // Runs whether parsing succeeded or failed, releasing the client's connections
                // before the result is sent.
                client.getConnectionManager().shutdown();
            }
        }

        // Code 0 is sent only when route or sublocality is non-empty. When both are empty and
        // fail is false, the receiver gets code 1 with an empty bundle.
        if(!fail) {
            // Example: route "Main St" and sublocality "Downtown" give "Main St, Downtown"; with
            // sublocality empty the address is just "Main St".
            if (!route.equals("")) addList.add(route);
            if (!sublocality.equals("")) addList.add(sublocality);

            if (addList.size() > 0) {
                deliverResultToReceiver(Const.SUCCESS_RESULT, TextUtils.join(", ", addList), route, sublocality, city, state, country);
            } else {
                mReceiver.send(Const.FAILURE_RESULT, new Bundle());
            }

            Log.d(TAG, "FetchAddressIntentService: " + route + " " + sublocality + " " + city + " " + state + " " + country);

        }else{
            Bundle bundle = new Bundle();
            mReceiver.send(Const.FAILURE_RESULT, bundle);
        }
    }

    /**
     * Puts the joined text under "address" and each part under its own key; city, state and
     * country may be empty strings here.
     */
    private void deliverResultToReceiver(int resultCode, String message, String route, String sublocality, String city, String state, String country) {
        Bundle bundle = new Bundle();
        bundle.putString("address", message);
        bundle.putString("route", route);
        bundle.putString("sublocality", sublocality);
        bundle.putString("city", city);
        bundle.putString("state", state);
        bundle.putString("country", country);
        mReceiver.send(resultCode, bundle);
    }
}
