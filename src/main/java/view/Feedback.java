/*
 * Collects a feedback message and contact email, adds the stored user's name and phone plus device
 * and app details, and posts them as a URL-encoded form to a web form endpoint. onCreate prefills
 * the email and reads the saved "client" JSON. The send menu item calls submit, which fills the
 * shared string fields, validates them and starts PostFeedback, whose background step reads those
 * same fields. A progress dialog blocks the screen during the post, and the activity closes only
 * when the server answers 200.
 */
package view;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaren.funa.R;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.HttpRequest;

import model.User;

import util.DeviceUtil;
import util.UserInfo;

public class Feedback extends AppCompatActivity {
	private Toolbar mToolbar;
	private static final String TAG = "feedback";
	
	DeviceUtil device;
	private ArrayList<User> userList;
	private EditText et_email, et_feedback, 
		et_name, et_phone;
	private SharedPreferences user_prefs,
		config_prefs;
	private CheckBox chk_contact;
	
	/**
	 * All values start at "0"; submit reads the typed email and feedback, and replaces the others
	 * only when stored user JSON exists. getAllowContact changes only when the checkbox is clicked.
	 */
	String getName = "0",
		getEmail = "0",
		getPhone = "0",
		getFeedback = "0",
		getDeviceId = "0",
		getDeviceModel = "0",
		getDeviceOs = "0",
		getAppVer = "0",
		getAllowContact = "Yes";

	String json;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.title_feedback));
		setSupportActionBar(mToolbar);
		
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    
	    et_email = (EditText) findViewById(R.id.et_email);
	    et_feedback = (EditText) findViewById(R.id.et_feedback);
		
	    user_prefs = getSharedPreferences("Users", 0);
	    config_prefs = getSharedPreferences("config", 0);
	    // Empty string when no user has been saved; submit tests for exactly this value.
	    json = user_prefs.getString("client", "");
	    
	    device = new DeviceUtil(this);
	    
	    et_email.setText(UserInfo.getEmail(getApplicationContext()));
	    
	    chk_contact = (CheckBox) findViewById(R.id.chk_contact);
	    chk_contact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Perform action on clicks, depending on whether it's now checked
					if (((CheckBox) v).isChecked()) {
						Log.d(TAG, "checked");
						getAllowContact = "Yes";
					} else {
						Log.d(TAG, "unchecked");
						getAllowContact = "No";
					}
				}
			});
	}//end onCreate
	
	
	public void submit() {
		
		// The typed email and feedback are read first; with no stored JSON the other fields
		// keep "0".
		getEmail = et_email.getText().toString();
		getFeedback = et_feedback.getText().toString();
		if (!json.equals("")) {
			Type type = new TypeToken<ArrayList<User>>(){}.getType();
			
			Gson gson = new Gson();
			// The TypeToken keeps the generic element type so Gson builds User objects; only the
			// first user in the list supplies name and phone.
			userList = gson.fromJson(json,  type);
			
			getName = userList.get(0).getFname();
			getPhone = userList.get(0).getPhone();
			getDeviceId = device.getDeviceId();
			getDeviceModel = device.getDeviceName();
			getDeviceOs = Build.VERSION.RELEASE;
			getAppVer = getVersion();

		}
		
		// The empty check runs before the format check, so a blank form shows the incomplete-form
		// toast rather than the invalid-email one.
		if (getEmail.equals("") || getFeedback.equals("")) {
			Toast.makeText(getApplicationContext(), 
				getResources().getString(R.string.feedback_incomplete_form_toast), 
				Toast.LENGTH_SHORT).show();
		} else {
			if (emailAddressValidator(getEmail)) {
				new PostFeedback().execute();
			} else {
				Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.feedback_invalid_email_toast), 
					Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	
	public static boolean emailAddressValidator(String emailId) {
	
		Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*\\@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
								
		Matcher matcher = pattern.matcher(emailId);

		return matcher.matches();
	}
	
	/*** get installed app version ****/
	private String getVersion(){
		// Stays empty if the package lookup throws, so the form then sends an empty version.
		String version = "";
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		return version;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);
	    switch (item.getItemId()) {
	        case android.R.id.home:  
	            finish();
	            break;
	        // action with ID action_send
	        case R.id.action_send:   
	        	submit();
	            break;
	        default:
	            break;
	    }
	    return true;
	}
	
	/**
	 * Posts the feedback form fields and reports success or failure
	 * **/
	private class PostFeedback extends AsyncTask<Void, Void, Void> {
		private boolean fail = false;
		protected static final String TAG = "post-feedback";
		private ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(Feedback.this);
			pDialog.setMessage(getResources().getString(R.string.progress_sendingwaiting_dialog_content));
			// Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
			// closes it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
		
			String full_url = config_prefs.getString(model.Const.FEEDBACK_FORM_URL, "https://docs.google.com/forms/d/YOUR_FORM_ID/formResponse");
            // The timeout setting is stored as seconds text, parsed in base 10 and turned into
            // milliseconds: the default "10" gives 10000.
            HttpRequest mReq = new HttpRequest(Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000);
            
    		// Each value is URL-encoded so spaces and ampersands in the feedback text cannot split
    		// the form body into extra fields.
    		String urlParams = "entry_1091929158=" + URLEncoder.encode(getName) + 
            		"&entry_1250426349=" + URLEncoder.encode(getEmail) + 
            		"&entry_181232284=" + URLEncoder.encode(getPhone) + 
            		"&entry_807170521=" + URLEncoder.encode(getDeviceId) + 
            		"&entry_1871324517=" + URLEncoder.encode(getDeviceModel) + 
            		"&entry_130594105=" + URLEncoder.encode(getFeedback) + 
            		"&entry_1034581438=" + URLEncoder.encode(getDeviceOs) + 
            		"&entry_738551774=" + URLEncoder.encode(getAppVer) +
            		"&entry_1204628942=" + URLEncoder.encode(getAllowContact);

			int response = mReq.sendPost(full_url, urlParams, getApplicationContext());
            
			Log.d(TAG, "status:" + response);
			
			// Any status other than 200 marks the send as failed.
			if (response != 200){
				fail = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pDialog.isShowing()){
				pDialog.dismiss();
			}
			
			// Only a successful post closes the screen; on failure it stays open with the entered
			// text so the user can send again.
			if (!fail) {
				Feedback.this.finish();
				
				Toast.makeText(
					Feedback.this, 
					getResources().getString(R.string.feedback_success_toast), 
					Toast.LENGTH_SHORT).show();
				
			} else {
				Toast.makeText(
					Feedback.this, 
					getResources().getString(R.string.feedback_fail_toast), 
					Toast.LENGTH_SHORT).show();
			}
		}

	}
}
