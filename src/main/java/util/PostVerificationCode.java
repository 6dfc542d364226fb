/*
 * Sends the stored phone number, the device id and the entered verification code to the server's
 * verify endpoint on a background thread, while a progress dialog blocks the screen.
 * doInBackground reads the JSON reply and picks a branch by its "code" value. In that branch it
 * stores the uid and access token, registers for a push token when needed, writes profile or
 * check-in data to SharedPreferences, and sets boolean flags. onPostExecute then reads those flags
 * on the UI thread. It either hands the user to the fragment, opens one of three profile setup
 * screens, or shows an error dialog. The flags, the user list and the pending image download are
 * the state these steps share.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bradaren.funa.R;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import model.CheckIn;
import model.FunaDB;
import model.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import view.SetupProfile;
import view.SetupProfileConfirmation;
import view.SetupProfileRecovery;
import view.VerificationFragment;

public class PostVerificationCode extends AsyncTask<Void, Void, Void> {

   protected static final String TAG = "post-vcode";

   /**
    * Obtained once in the constructor and used only in doInBackground, to register for a push
    * token when the app is on its first launch or has no stored token.
    */
   private GoogleCloudMessaging gcm;
   /**
    * Created only for a code "0" reply that carries a non-empty pic, but not started there;
    * onPostExecute executes it, and only on success.
    */
   private ImageDownloader task;
   private VerificationFragment mFragment;
   private Context mContext;
   private ProgressDialog pDialog;

   /**
    * The flags below are written only by doInBackground and read only by onPostExecute, which
    * relies on AsyncTask finishing the background step first.
    */
   private boolean isUserExist = false;
   private boolean isUserSwitched = false;
   private boolean isNoEmailUserSwitched = false;
   /**
    * Set by every failure path: network errors, JSON errors, failed token commits and every reply
    * code other than "0", "23" and "60".
    */
   private boolean fail = false;
   /**
    * Starts true so that only a code "32" reply clears it; every path that clears it also sets
    * fail.
    */
   private boolean codeMatched = true;
   private boolean serverUnexpectedError = false;
   private boolean codeExpired = false;
   /**
    * Becomes true only after every check-in field has been stored, and decides whether
    * addToCheckInDB runs.
    */
   private boolean gotCheckinData = false;
   private String vCode = "";

   /**
    * Holds at most one User, added only for a code "0" reply with a non-empty fname, and passed
    * whole to mFragment.postToken.
    */
   private ArrayList<User> user = new ArrayList<User>();

   /**
    * Five separate preference files: user identity, tokens, server config, temporary values for a
    * switched account, and the last check-in location.
    */
   private SharedPreferences user_prefs, token_prefs, config_prefs, revised_prefs, loc_prefs;

   public PostVerificationCode(Context context, VerificationFragment fragment, String vCode) {
      mContext = context;
      mFragment = fragment;
      user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
      token_prefs = context.getSharedPreferences("token", Context.MODE_PRIVATE);
      config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
      revised_prefs = context.getSharedPreferences("revisedLoginTempValues", Context.MODE_PRIVATE);
      loc_prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
      this.vCode = vCode;
      gcm = GoogleCloudMessaging.getInstance(context);
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      // Cleared before the request, so a stale value cannot outlive this verification attempt.
      user_prefs.edit().remove("start_child_activity").commit();
      pDialog = new ProgressDialog(mContext);
      pDialog.setMessage(mContext.getResources().getString(R.string.progress_verifyingwaiting_dialog_content));
      // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
      // dismisses it on every outcome.
      pDialog.setCancelable(false);
      pDialog.show();
   }

   @Override
   protected Void doInBackground(Void... arg0) {
      // The server prefix comes from config prefs, with a built-in default when none is stored;
      // the verify path is appended to it.
      String url = config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/") + "user/verify/revised";
      HttpPost post = new HttpPost(url);
      HttpParams httpParameters = new BasicHttpParams();
      // The stored timeout is a string in seconds, converted to milliseconds; for example, the
      // default "10" gives 10 * 1000 = 10000 ms for the connection.
      int timeout_connection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeout_connection);
      // The read timeout is fixed at 10000 ms and does not follow the config value.
      int timeout_socket = 10000;
      HttpConnectionParams.setSoTimeout(httpParameters, timeout_socket);
      HttpClient httpClient = new DefaultHttpClient(httpParameters);
      JSONObject json = new JSONObject();
      DeviceUtil device = new DeviceUtil(mContext);
      try {
         // The msisdn is kept as a string in prefs but is sent as a JSON number.
         json.put("msisdn", Long.parseLong(user_prefs.getString("msisdn", "")));
         json.put("udid", device.getDeviceId());
         json.put("code", vCode);
         post.setHeader("Content-type", "application/json");
         post.setHeader("app-version", AppInfo.getVersion(mContext));
         Log.d(TAG, AppInfo.getVersion(mContext));
         StringEntity params = new StringEntity(json.toString(), "UTF-8");
         post.setEntity(params);
         HttpResponse response = httpClient.execute(post);
         Log.d(TAG, String.valueOf(response.getStatusLine().getStatusCode()));
         if (response != null) {
            // The body is read line by line and rejoined with newlines, then trimmed before
            // parsing; a read error keeps whatever lines were already read.
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
               while ((line = reader.readLine()) != null) {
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

            String result = sb.toString().trim();
            // A body that is not a JSON object throws JSONException, which is caught at the end;
            // fail then ends up as the only flag set, so onPostExecute shows the network error
            // message.
            JSONObject jObject = new JSONObject(result);
            // [0000] SUCCESS, [0023] SWITCH_ACCOUNT, [0033] CODE_EXPIRED,
            // [0032] CODE_NOT_MATCH

            if (jObject.getString("code").equals("0")) {
               // The uid arrives as a JSON number and is stored as its decimal string.
               String uid = String.valueOf(jObject.getLong("uid"));
               String accessToken = jObject.getString("accessToken");
               user_prefs.edit().putString("uid", uid).commit();
               token_prefs.edit().putString("accessToken", accessToken).commit();
               // Registration runs only on the first launch or when no token is stored, so a later
               // verification on the same install reuses the existing token. Because gcm.register
               // can throw IOException, a failed registration lands in the outer catch.
               if (token_prefs.getBoolean("first_launch", true) || token_prefs.getString("token", "").equals("")) {
                  String token = gcm.register(mContext.getString(R.string.project_number));
                  Log.d(TAG, "token:" + token);
                  // A false commit means the write was not saved; fail then leads onPostExecute to
                  // the network error dialog, even though the uid and access token were already
                  // stored.
                  if (!token_prefs.edit().putString("token", token).commit()) {
                     fail = true;
                  } else {
                     if (!token_prefs.edit().putBoolean("first_launch", false).commit()) {
                        fail = true;
                     }
                  }
               }
               // A reply without userInfo, fname or pic throws JSONException, which sets fail for
               // the whole request.
               JSONObject jObjectInfo = jObject.getJSONObject("userInfo");
               String fname = jObjectInfo.getString("fname");
               // Only a non-empty fname marks the user as existing; otherwise every flag stays
               // false and onPostExecute opens SetupProfile.
               if (!jObjectInfo.isNull("fname") && !"".equals(fname)) {
                  User u = new User();
                  u.setUid(jObject.getLong("uid"));
                  u.setFname(fname);

                  String pic = jObjectInfo.getString("pic");
                  if (!jObjectInfo.isNull("pic") && !"".equals(pic)) {
                     // In this branch the picture URL goes to the downloader and is not set on the
                     // User.
                     task = new ImageDownloader(mContext, 0, jObjectInfo.getString("pic"), "post-verification-code");
                  } else {
                     u.setPic_url("");
                  }

                  // The email is read from the top-level reply rather than from userInfo, and is
                  // marked as auto-captured.
                  if (!jObject.isNull("email") && !"".equals(jObject.getString("email"))) {
                     user_prefs.edit().putString("email", jObject.getString("email")).commit();
                     user_prefs.edit().putBoolean("autocaptured_email", true).commit();
                  }
                  u.setRole(jObjectInfo.getInt("role"));
                  // Country and phone come from local prefs rather than from the reply.
                  u.setCountry(user_prefs.getString("country", ""));
                  u.setPhone(user_prefs.getString("msisdn", ""));
                  try {
                     // Create checkin json object if exists.
                     JSONObject jObjectCheckin = jObject.getJSONObject("checkin");
                     
                     /* Store the user checked in address, time and battery level in the location shared preferences.
                      * Only the last checked in record is kept.
                      */
                     loc_prefs.edit().putFloat("latitude", Float.parseFloat(jObjectCheckin.getString("latitude"))).commit();
                     // If any check-in field is missing or of the wrong JSON type, the local catch
                     // skips the rest. Fields already written stay in loc_prefs, and
                     // gotCheckinData stays false.
                     loc_prefs.edit().putFloat("longitude", Float.parseFloat(jObjectCheckin.getString("longitude"))).commit();
                     loc_prefs.edit().putString("address", jObjectCheckin.getString("address")).commit();
                     loc_prefs.edit().putString("address", jObjectCheckin.getString("address")).commit();
                     loc_prefs.edit().putInt("battery_level", jObjectCheckin.getInt("batteryLevel")).commit();
                     loc_prefs.edit().putInt("accuracy", jObjectCheckin.getInt("accuracy")).commit();
                     loc_prefs.edit().putInt("network_signal", jObjectCheckin.getInt("networkSignal")).commit();
                     loc_prefs.edit().putInt("gps_status", jObjectCheckin.getInt("gpsStatus")).commit();
                     loc_prefs.edit().putInt("wifi_status", jObjectCheckin.getInt("wifiStatus")).commit();
                     loc_prefs.edit().putString("route", jObjectCheckin.getString("route")).commit();
                     loc_prefs.edit().putString("sublocality", jObjectCheckin.getString("sublocality")).commit();
                     loc_prefs.edit().putString("city", jObjectCheckin.getString("city")).commit();
                     loc_prefs.edit().putString("state", jObjectCheckin.getString("state")).commit();
                     loc_prefs.edit().putLong("created", jObjectCheckin.getLong("created")).commit();
                     loc_prefs.edit().putLong("updated", jObjectCheckin.getLong("updated")).commit();
                     Log.d(TAG, "Done get checkin Json success.");
                     // Reached only after every field above was written, so addToCheckInDB never
                     // runs on a partial record.
                     gotCheckinData = true;
                  } catch (JSONException je) {
                     Log.d(TAG, je.toString());
                  }
                  user.add(u);
                  isUserExist = true;
                  // Tells the fragment the user exists before onPostExecute passes the user list
                  // to postToken.
                  mFragment.setUserExist(isUserExist);
                  Log.d(TAG, "Done Handling");
               }
            } else if (jObject.getString("code").equals("23")) {
               // get the uid and accessToken and revised_prefs the information
               // in Shared Preferences
               String uid = String.valueOf(jObject.getLong("uid"));
               String accessToken = jObject.getString("accessToken");
               user_prefs.edit().putString("uid", uid).commit();
               token_prefs.edit().putString("accessToken", accessToken).commit();
               if (token_prefs.getBoolean("first_launch", true) || token_prefs.getString("token", "").equals("")) {
                  String token = gcm.register(mContext.getString(R.string.project_number));
                  Log.d(TAG, "token:" + token);
                  if (!token_prefs.edit().putString("token", token).commit()) {
                     fail = true;
                  } else {
                     if (!token_prefs.edit().putBoolean("first_launch", false).commit()) {
                        fail = true;
                     }
                  }
               }
               // For code "23" the profile goes to revisedLoginTempValues instead of building a
               // User, and no ImageDownloader is created.
               JSONObject jObjectInfo = jObject.getJSONObject("userInfo");
               String fname = jObjectInfo.getString("fname");
               if (!jObjectInfo.isNull("fname") && !"".equals(fname)) {
                  // The && chain stops at the first commit that returns false; its result only
                  // decides the log line and changes no flag.
                  if (revised_prefs.edit().putString("revised_uid", String.valueOf(jObject.getLong("uid"))).commit()
                        && revised_prefs.edit().putString("revised_fname", fname).commit()
                        && revised_prefs.edit().putInt("revised_role", jObjectInfo.getInt("role")).commit()
                        && revised_prefs.edit().putString("revised_country", user_prefs.getString("country", ""))
                              .commit()
                        && revised_prefs.edit().putString("revised_phone", user_prefs.getString("msisdn", ""))
                              .commit()) {
                     Log.d(TAG, "Store all json data into revisedLoginTempValues SharedPreferences file.");
                  }
                  String pic = jObjectInfo.getString("pic");
                  if (!jObjectInfo.isNull("pic") && !"".equals(pic)) {
                     if (revised_prefs.edit().putString("revised_pic_url", pic).commit()) {
                        Log.d(TAG, "Store pic url into revisedLoginTempValues SharedPreferences file.");
                     }
                  }
                  // Here the email is also taken from the top-level reply, and is stored only when
                  // it is non-empty.
                  String email = jObject.getString("email");
                  if (!jObject.isNull("email") && !"".equals(email)) {
                     if (revised_prefs.edit().putString("revised_email", email).commit()) {
                        Log.d(TAG, "Store email into revisedLoginTempValues SharedPreferences file.");
                     }
                  }
               }
               // Set even when fname is empty, so onPostExecute opens SetupProfileConfirmation in
               // either case.
               isUserSwitched = true;
            } else if (jObject.getString("code").equals("60")) {
               // get the uid and accessToken and revised_prefs the information
               // in Shared Preferences
               String uid = String.valueOf(jObject.getLong("uid"));
               String accessToken = jObject.getString("accessToken");
               user_prefs.edit().putString("uid", uid).commit();
               token_prefs.edit().putString("accessToken", accessToken).commit();
               if (token_prefs.getBoolean("first_launch", true) || token_prefs.getString("token", "").equals("")) {
                  String token = gcm.register(mContext.getString(R.string.project_number));
                  Log.d(TAG, "token:" + token);
                  if (!token_prefs.edit().putString("token", token).commit()) {
                     fail = true;
                  } else {
                     if (!token_prefs.edit().putBoolean("first_launch", false).commit()) {
                        fail = true;
                     }
                  }
               }
               // Code "60" repeats the "23" handling except that no email is read or stored, and
               // it routes to SetupProfileRecovery instead.
               JSONObject jObjectInfo = jObject.getJSONObject("userInfo");
               String fname = jObjectInfo.getString("fname");
               if (!jObjectInfo.isNull("fname") && !"".equals(fname)) {
                  if (revised_prefs.edit().putString("revised_uid", String.valueOf(jObject.getLong("uid"))).commit()
                        && revised_prefs.edit().putString("revised_fname", fname).commit()
                        && revised_prefs.edit().putInt("revised_role", jObjectInfo.getInt("role")).commit()
                        && revised_prefs.edit().putString("revised_country", user_prefs.getString("country", ""))
                              .commit()
                        && revised_prefs.edit().putString("revised_phone", user_prefs.getString("msisdn", ""))
                              .commit()) {
                     Log.d(TAG, "Store all json data into revisedLoginTempValues SharedPreferences file.");
                  }
                  String pic = jObjectInfo.getString("pic");
                  if (!jObjectInfo.isNull("pic") && !"".equals(pic)) {
                     if (revised_prefs.edit().putString("revised_pic_url", pic).commit()) {
                        Log.d(TAG, "Store pic url into revisedLoginTempValues SharedPreferences file.");
                     }
                  }
               }
               isNoEmailUserSwitched = true;
            } else if (jObject.getString("code").equals("32")) {
               // Code "32" is the only reply that clears codeMatched, which selects the wrong-code
               // dialog.
               fail = true;
               codeMatched = false;// show wrong code toast
            } else if (jObject.getString("code").equals("33")) {
               // Code "33" selects the expired-code dialog, whose OK button resends the SMS.
               fail = true;
               codeExpired = true; // show dialog, code expired click yes button
                                    // will auto send verification sms again
            } else {
               // Any other code, including a missing or unexpected value, is reported as a server
               // error.
               fail = true;
               serverUnexpectedError = true;
            }
         } else {
            fail = true;
            serverUnexpectedError = true;
         }
      } catch (ConnectTimeoutException e) {
         fail = true;
      } catch (SocketTimeoutException e) {
         fail = true;
      } catch (IOException e) {
         fail = true;
      } catch (JSONException e) {
    	  fail = true;
         e.printStackTrace();
      }
      return null;
   }

   @Override
   protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // The dialog is dismissed first, before any new screen or error dialog appears.
      if (pDialog != null && pDialog.isShowing()) {
         pDialog.dismiss();
      }
      // Since codeMatched is false only when fail is true, success here means fail stayed false.
      if (!fail && codeMatched) {
    	  // The event is measured only when a Tune instance exists and ValidationUtil accepts the
    	  // stored country against the listed codes.
    	  if (Tune.getInstance() != null && ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", user_prefs.getString("country", ""))) {
             TuneEvent tuneEvent = new TuneEvent(mContext.getResources().getString(R.string.logging_verified_msisdn));
             Tune.getInstance().measureEvent(tuneEvent);
             Log.d(TAG, "Logging Verified MSISDN Event");
          } else {
             Log.d(TAG, "Tune is not initialized");
          }
         // The download starts only on success and from the UI thread, after the background work
         // has finished.
         if (this.task != null) {
            this.task.execute();
         }
         // The checks run in order, so isUserExist wins. A code "0" reply with an empty fname sets
         // none of the three flags and falls through to SetupProfile.
         if (isUserExist) {
            mFragment.postToken(user);
            if(gotCheckinData){
               // Runs after postToken and only when the whole check-in block was stored.
               addToCheckInDB();
            }
         } else if (isUserSwitched) {
            Intent intent = new Intent(mFragment.getActivity(), SetupProfileConfirmation.class);
            mFragment.getActivity().startActivity(intent);
            // Finishing the activity stops the back button from returning to the verification
            // screen.
            mFragment.getActivity().finish();
         } else if (isNoEmailUserSwitched) {
            Intent intent = new Intent(mFragment.getActivity(), SetupProfileRecovery.class);
            mFragment.getActivity().startActivity(intent);
            mFragment.getActivity().finish();
         } else {
            Intent intent = new Intent(mFragment.getActivity(), SetupProfile.class);
            mFragment.getActivity().startActivity(intent);
            mFragment.getActivity().finish();
         }
      } else {
         if (fail) {
            // The order of these checks decides which message is shown: wrong code, then expired
            // code, then server error, then network error for everything else.
            if (!codeMatched) {
               // show wrong code toast
               PromptUserDialog.generalInformDialog(mContext,
                     mContext.getResources().getString(R.string.verify_wrong_code_toast));
            } else if (codeExpired) {
               // show dialog
               new MaterialDialog.Builder(mContext)
                     .content(
                           mContext.getResources().getString(R.string.verify_expired_code_dialog_message,
                                 user_prefs.getString("msisdn", "")))
                     .cancelable(false)
                     .positiveText(mContext.getResources().getString(R.string.ok_dialog_action))
                     .negativeText(mContext.getResources().getString(R.string.cancel_dialog_action))
                     .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                           // OK requests a new SMS for the same stored msisdn instead of retrying
                           // the old code.
                           new ResendVerificationSMS(mContext, mFragment, user_prefs
                                 .getString("msisdn", "")).execute();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                           // Cancel leaves the verification screen through the activity's normal
                           // back handling.
                           mFragment.getActivity().onBackPressed();
                        }
                     }).show();
            } else if (serverUnexpectedError) {
               // server unexpected error.
               PromptUserDialog.generalInformDialog(mContext,
                     mContext.getResources().getString(R.string.verify_server_error_toast));
            } else {
               // connection error to the server
               PromptUserDialog.generalInformDialog(mContext,
                     mContext.getResources().getString(R.string.network_error_toast));
            }
            // Runs on every failure path after its dialog is shown.
            mFragment.skipLoadingTimer();
         }
      }
   }
   
   /**
    * Builds a CheckIn from the values doInBackground wrote to loc_prefs, adds it to FunaDB, then
    * records its updated time and address as the last online info.
    */
   public void addToCheckInDB(){
      FunaDB db = new FunaDB(mContext);
      CheckIn obj = new CheckIn();
      // uid and pid are both set to 0 rather than taken from the verified user.
      obj.setUid(0);
      obj.setPid(0);
      obj.setMsg(mContext.getResources().getString(R.string.no_available_action));
      // Missing keys fall back to defaults. Country is read from loc_prefs, which this class never
      // writes, so unless something else stores it, it becomes the string "null".
      obj.setLatitude(loc_prefs.getFloat("latitude", (float) 0.0));
      obj.setLongitude(loc_prefs.getFloat("longitude", (float) 0.0));
      obj.setAddress(loc_prefs.getString("address", "null"));
      obj.setBattery_level(loc_prefs.getInt("battery_level", 0));
      obj.setAccuracy(loc_prefs.getInt("accuracy", 0));
      obj.setNetwork_signal(loc_prefs.getInt("network_signal", -112));
      obj.setGps_status(loc_prefs.getInt("gps_status", 0));
      // The stored wifi_status value is saved as the record's internet status.
      obj.setInternet_status((loc_prefs.getInt("wifi_status", 0)));
      obj.setRoute(loc_prefs.getString("route", "null"));
      obj.setSublocality(loc_prefs.getString("sublocality", "null"));
      obj.setCity(loc_prefs.getString("city", "null"));
      obj.setState(loc_prefs.getString("state", "null"));
      obj.setCountry(loc_prefs.getString("country", "null"));
      obj.setCheckin_flag(true);
      obj.setCreated(loc_prefs.getLong("created", 0));
      obj.setUpdated(loc_prefs.getLong("updated", 0));
      obj.setCheckin_flag(true);
      db.add_checkins(obj);
      Log.d(TAG, "Done added checkin data into db");
      
      SharedPreferences pinned_notis_info_prefs = mContext.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
      // The address is written only if the time commit succeeded, and the final log line only if
      // both did.
      if(pinned_notis_info_prefs.edit().putLong("last_online_time", obj.getUpdated()).commit()){
         if(pinned_notis_info_prefs.edit().putString("last_online_address", obj.getAddress()).commit()){
            Log.d(TAG, "Done stored last checkin address and time to shared preference.");
         }
      }
   }
}
