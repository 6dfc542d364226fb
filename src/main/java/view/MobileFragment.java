/*
 * Implements the mobile-number step of a multi-page registration flow: the user picks a dialing
 * code and types a number, and the number is checked with libphonenumber and then sent to the
 * server. onActivityCreated loads the country table, picks a default from stored preferences, and
 * wires a text watcher that enables or disables the OK button and Enter key as the field goes
 * between empty and non-empty. A valid mobile number is shown in a confirmation dialog; confirming
 * starts PostMSISDN, which posts the number and, on success, stores it and moves the shared pager
 * to the next page.
 */
package view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.bradaren.funa.R;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import library.CustomViewPager;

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

import util.AppInfo;
import util.DeviceUtil;
import util.NetworkUtil;
import util.PromptUserDialog;
import util.ValidationUtil;

/**
 * Fragment state is split between the views bound in onCreateView and the country lists filled in
 * onActivityCreated, so the listeners set up there assume both have already run.
 */
public class MobileFragment extends Fragment {
    protected static final String TAG = "mobile-fragment";
    protected static final int PICK_COUNTRY_REQUEST_CODE = 1;
    private Spinner spn_country;
    private EditText et_country, et_mobile;
    private View click_country;
    private Button btn_ok;
    private SharedPreferences prefs, token_prefs;
    /**
     * True while the OK button and Enter key are inert. The watcher flips it only when the field
     * goes from empty to non-empty or back, so listeners are swapped once per transition rather
     * than on every keystroke.
     */
    private boolean isNotSetListener = true;
    private static final String[] COUNTRIES = new String[] { "+60", "+1"};
    private int mNum;
    /**
     * These three lists are filled in step, so the same index gives the dialing number, region
     * code and name of one country.
     */
    private ArrayList<String> countryNum = new ArrayList<>();
    private ArrayList<String> countryCode = new ArrayList<>();
    private ArrayList<String> countryName = new ArrayList<>();
    private CustomViewPager mPager;
    /**
     * Region code passed to libphonenumber as the default region and sent to the server as the
     * country. It starts empty and is set in onActivityCreated and again whenever the country
     * picker returns a result.
     */
    private String selectedCountryCode = "";
    
    /**
     * The page number is stored in the arguments Bundle, so it can be read again in onCreate when
     * the fragment is recreated.
     */
    public static MobileFragment newInstance(int num) {     
    	MobileFragment f = new MobileFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args ); 
        return f; 
    }
 
    @Override 
    public void onCreate(Bundle savedInstanceState) {     
    	super.onCreate(savedInstanceState);     
    	Log.d(TAG, "onCreate");
        // Without arguments the page number defaults to 1. The success path later advances the
        // pager to mNum+1.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;  
        prefs = getActivity().getSharedPreferences("Users", Context.MODE_PRIVATE);
        token_prefs = getActivity().getSharedPreferences("token", Context.MODE_PRIVATE);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_1, container, false);
        et_country = (EditText) v.findViewById(R.id.et_country);
        click_country = (View) v.findViewById(R.id.click_country);
        et_mobile = (EditText) v.findViewById(R.id.et_mobile);
        btn_ok = (Button) v.findViewById(R.id.btn_ok);
		// The pager is taken from a static field on RegisterScreens, so this fragment can only
		// move pages if that activity has already set it.
		mPager = RegisterScreens.mPager;
        return v;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		int index = 0;
		int counter = 0;
		String[] rl = getResources().getStringArray(R.array.CountryCodes);
		for (int i=0; i<rl.length; i++){
            // Each resource entry is split on commas as region code, dialing number, name. For
            // example, an entry "MY,60,Malaysia" adds "+60", "MY" and "Malaysia" to the three
            // lists.
            String[] g = rl[i].split(",");
            countryNum.add("+"+g[1]);
            countryCode.add(g[0]);
            countryName.add(g[2]);
            // The entry whose trimmed region code equals the stored "address" value becomes the
            // default. If several match, the last one wins because index is overwritten on each
            // match.
            if (g[0].trim().equals(token_prefs.getString("address", "")))
            {
            	index = counter;
            	selectedCountryCode = g[0];
            }
            counter++;
        }
		
		// When no entry matched, index is still 0, and the region code falls back to the first
		// entry so that it matches the dialing number shown.
		if (selectedCountryCode.equals(""))
			selectedCountryCode = countryCode.get(0);
		
		et_country.setText(countryNum.get(index));
		
		// Both the text field and the separate click area open the same picker under the same
		// request code, so onActivityResult handles either one.
		et_country.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	Intent intent = new Intent(getActivity().getApplicationContext(), CountryCodeList.class);
	        	startActivityForResult(intent, PICK_COUNTRY_REQUEST_CODE);
	        }
		});
		
		click_country.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	Intent intent = new Intent(getActivity().getApplicationContext(), CountryCodeList.class);
	        	startActivityForResult(intent, PICK_COUNTRY_REQUEST_CODE);
	        }
		});
		
    	et_mobile.addTextChangedListener(new TextWatcher() { 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The first character typed turns the button active (white text on a teal
				// background) and installs the real click and key handlers. Later keystrokes skip
				// this block because the flag is now false.
				if ((s.length() > 0) && isNotSetListener)
				{
					Log.d(TAG, "Add listener.");
					isNotSetListener = false;
					btn_ok.setTextColor(Color.WHITE);
					btn_ok.setBackgroundColor(Color.rgb(80, 227, 194));
					btn_ok.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {
							boolean isValid = true;
							// The dialing code text and the typed digits are joined into one
							// string. For example, "+60" and "123456789" become "+60123456789"
							// before parsing.
							String swissNumberStr = et_country.getText().toString() + et_mobile.getText().toString();
							PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
							PhoneNumber swissNumberProto;
							try {
								// Parse errors go to the catch below and show the same
								// invalid-number message as a number that parses but fails
								// validation.
								swissNumberProto = phoneUtil.parse(swissNumberStr, selectedCountryCode);
								isValid = phoneUtil.isValidNumber(swissNumberProto);
								// A number that is valid but of another type, such as fixed line
								// only, is rejected. Only MOBILE and FIXED_LINE_OR_MOBILE pass.
								if (! (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberType.MOBILE
										|| phoneUtil.getNumberType(swissNumberProto) == PhoneNumberType.FIXED_LINE_OR_MOBILE))
									isValid = false;
							
								if (isValid)
								{
									Log.d(TAG, "country code is:"+selectedCountryCode);
									// E.164 gives a '+' followed by digits only, which is what
									// both the dialog title and PostMSISDN rely on.
									final String phone = phoneUtil.format(swissNumberProto, PhoneNumberFormat.E164);
									if (NetworkUtil.hasInternet(getActivity()))
									{
										Dialog dialog = new MaterialDialog.Builder(getActivity())
				                        .title(getResources().getString(R.string.login_confirm_dialog_title))
				                        .customView(R.layout.custom_login_dialog, false)
				                        .cancelable(true)
				                        .positiveText(getResources().getString(R.string.yes_dialog_action))
				                        .negativeText(getResources().getString(R.string.no_dialog_action))
				                        .callback(new MaterialDialog.ButtonCallback() {
				                            @Override
				                            public void onPositive(MaterialDialog dialog) {
				                            	// The Tune event is measured only when a Tune
				                            	// instance exists and ValidationUtil accepts the
				                            	// selected region against the listed codes.
				                            	// Otherwise only a log line is written.
				                            	if (Tune.getInstance() != null && ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", selectedCountryCode))
				                            	{
				                            		Tune.getInstance().measureEvent(new TuneEvent(getResources().getString(R.string.logging_entered_msisdn)));
				                            		Log.d(TAG, "Logging Entered MSISDN Event.");
				                            	}
				                            	else
				                            		Log.d(TAG, "Tune is not initialized");
				                            	
				                            	// substring(1) drops the leading '+', so
				                            	// "+60123456789" is sent as "60123456789", which
				                            	// PostMSISDN then parses as a long.
				                            	new PostMSISDN(phone.substring(1)).execute();
				                                
				                            }
				                        }).show();
										// The title and description live in the custom layout, so
										// they are looked up on the dialog after show() has built
										// it.
										TextView title = (TextView) dialog.findViewById(R.id.tv_title);
										title.setText(phone);
										TextView description = (TextView) dialog.findViewById(R.id.tv_description);
										description.setText(getResources().getString(R.string.login_confirm_dialog_content));
									}
									else
									{
										PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.no_internet_toast)); 
									}
									
								}
								else
								{
									PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.login_invalid_number_toast)); 
								}
							} catch (NumberParseException e1) {
								e1.printStackTrace();
								PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.login_invalid_number_toast)); 
							}
						}
					});
					
					et_mobile.setOnKeyListener(new View.OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // The check runs only for events that are not ACTION_DOWN, so one key
                            // press triggers a single validation, on key up, rather than two.
                            if (event.getAction() != KeyEvent.ACTION_DOWN)
                                if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == 160))
                                {
                                	Log.d(TAG, "enter pressed.");
                                	boolean isValid = true;
                                	String swissNumberStr = et_country.getText().toString() + et_mobile.getText().toString();
                                	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        							PhoneNumber swissNumberProto;
        							try {
        								swissNumberProto = phoneUtil.parse(swissNumberStr, selectedCountryCode);
        								isValid = phoneUtil.isValidNumber(swissNumberProto);
        								if (! ((phoneUtil.getNumberType(swissNumberProto) == PhoneNumberType.MOBILE)
        										|| (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberType.FIXED_LINE_OR_MOBILE)))
        									isValid = false;
        							
        								if (isValid)
        								{
        									final String phone = phoneUtil.format(swissNumberProto, PhoneNumberFormat.E164);
        									if (NetworkUtil.hasInternet(getActivity()))
        									{
        										Dialog dialog = new MaterialDialog.Builder(getActivity())
        				                        .title(getResources().getString(R.string.login_confirm_dialog_title))
        				                        .customView(R.layout.custom_login_dialog, false)
        				                        .cancelable(true)
        				                        .positiveText(getResources().getString(R.string.yes_dialog_action))
        				                        .negativeText(getResources().getString(R.string.no_dialog_action))
        				                        .callback(new MaterialDialog.ButtonCallback() {
        				                            @Override
        				                            public void onPositive(MaterialDialog dialog) {
        				                                // This path repeats the button's validation and
        				                                // dialog, but confirming here starts PostMSISDN
        				                                // without measuring the Tune event.
        				                                new PostMSISDN(phone.substring(1)).execute();
        				                                
        				                            }
        				                        }).show();
        										TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        										title.setText(phone);
        										TextView description = (TextView) dialog.findViewById(R.id.tv_description);
        										description.setText(getResources().getString(R.string.login_confirm_dialog_content));
        									}
        									else
        									{
        										PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.no_internet_toast));
        									}
        									
        								}
        								else
        								{
        									PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.login_invalid_number_toast));
        								}
        							} catch (NumberParseException e1) {
        								e1.printStackTrace();
        								PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.login_invalid_number_toast));
        							}
                                }
                            // Returning false leaves the key event unconsumed, so the EditText
                            // still handles it normally.
                            return false;
                        }
                        
                    });
					
				}
				else if ((s.length() <= 0) && (!isNotSetListener))
				{
					Log.d(TAG, "Remove listener.");
					isNotSetListener = true;
					btn_ok.setTextColor(Color.argb(66, 0, 0, 0));
					btn_ok.setBackgroundColor(Color.argb(66, 79, 79, 79));
					btn_ok.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {

						}
					});
					
					et_mobile.setOnKeyListener(new View.OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            
                            return false;
                        }
                        
                    });
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
    }
    
    @Override 
    public void onResume() {     
    	super.onResume();
    	Log.d(TAG, "onReume");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult.");
        // Only a successful picker result that carries data updates the shown dialing code and
        // region. A cancel leaves the previous selection in place.
        if (requestCode == PICK_COUNTRY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                	et_country.setText(data.getStringExtra("countryNum"));
                	selectedCountryCode = data.getStringExtra("countryCode");
                	Log.d(TAG, "countryCode:"+data.getStringExtra("countryCode"));
                	Log.d(TAG, "countryNum:"+data.getStringExtra("countryNum"));
                }
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    /**
     * Runs the MSISDN post off the UI thread. doInBackground records the outcome in fail,
     * network_fail and resendLimitHour, and onPostExecute reads those flags on the UI thread to
     * choose what to show.
     */
    private class PostMSISDN extends AsyncTask<Void, Void, Void>{
		protected static final String TAG = "post-msisdn";
		private ProgressDialog pDialog;
		private boolean isUserExist = false;
		private String vCode = null;
		private String country = "MY";
		private String msisdn="";
		private int resendLimitHour = 2;
		private ArrayList<User> user = new ArrayList<User>();
		private boolean fail=false, network_fail = false;
		private SharedPreferences config_prefs;
		
		/**
		 * The config preferences are read through getActivity() here, so the task must be created
		 * while the fragment is attached.
		 */
		public PostMSISDN(String msisdn){
			this.msisdn = msisdn;
			config_prefs = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		
        @Override
        protected void onPreExecute() {
        	//show dialog
        	super.onPreExecute();
        	// The region is copied when the task starts, so a later change in the picker does not
        	// affect a request already being sent.
        	country = selectedCountryCode;
        	pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getResources().getString(R.string.progress_waiting_dialog_content));
			// The progress dialog cannot be cancelled, so it stays up until onPostExecute
			// dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			HttpParams httpParameters = new BasicHttpParams();
			// The connection timeout is read from config as a count of seconds and turned into
			// milliseconds. The default "10" gives 10000 ms. The read timeout stays fixed at 10
			// seconds.
			int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10)*1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000; //10 seconds
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.app.example/V.0.3.3/")+"user/authenticate/revised");
			JSONObject json = new JSONObject();
			DeviceUtil device = new DeviceUtil(getActivity());
			try{
				// The number is sent as a JSON number, not a string, which is why the '+' had to
				// be removed before the task was created.
				json.put("msisdn", Long.parseLong(msisdn));
				json.put("udid", device.getDeviceId());
				json.put("deviceModel", device.getDeviceName());
				json.put("deviceOsType", 1);
				json.put("deviceOsVersion", Build.VERSION.RELEASE);
				json.put("country", country);
				post.setHeader("Content-type", "application/json");
				post.setHeader("app-version", AppInfo.getVersion(getActivity().getApplicationContext()));
				Log.d(TAG, AppInfo.getVersion(getActivity().getApplicationContext()));
				StringEntity entity = new StringEntity(json.toString(), "UTF-8");
				post.setEntity(entity);
				Log.d(TAG, json.toString());
				HttpResponse response = client.execute(post);
				if (response != null)
				{
					InputStream is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					    StringBuilder sb = new StringBuilder();
					    String line = null;
					    try {
					        // The body is read line by line and rebuilt with newline separators,
					        // then trimmed before JSON parsing. The stream is closed even if
					        // reading fails.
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
					Log.d(TAG, sb.toString());
					String result = sb.toString().trim();
					JSONObject jObject = new JSONObject(result);
					
					// The verification page is found through the fragment tag that RegisterScreens
					// exposes, so the number can be handed to it before the pager moves there.
					String verificationTag = ((RegisterScreens)getActivity()).getVerificationFragment();
					VerificationFragment verificationFragment = (VerificationFragment) getActivity().getSupportFragmentManager().findFragmentByTag(verificationTag);
					// Server code "0" means success. The number and region are saved to the
					// "Users" preferences, which MyApplication later reads to decide on Tune
					// setup.
					if (jObject.getString("code").equals("0"))
					{						
						verificationFragment.setMSISDN(msisdn);
						prefs.edit().putString("msisdn", msisdn).commit();
						prefs.edit().putString("country", country).commit();
						
					}
					else if (jObject.getString("code").equals("30"))	//exceed. Must wait as specified 
					{
						// Code "30" sets fail and takes the wait time from resendLimitHour. If
						// that field is missing, a JSONException is thrown and the attempt is
						// reported as a network failure instead.
						fail = true;
						resendLimitHour = jObject.getInt("resendLimitHour");
					}
					else	
					{
						// Any other server code is shown to the user as the general network error.
						network_fail = true;
					}
				}
				else
				{
					// A null response is treated the same as a network error.
					network_fail = true;
				}
			}
			catch(ConnectTimeoutException | SocketTimeoutException e){
				// Timeouts, other I/O errors and malformed JSON all end up in network_fail, so the
				// user sees one generic error for each of them.
				network_fail = true;
			}
			catch (IOException e){
				//Failed due to exception
				network_fail = true;
			}
			catch(JSONException e){	//json parse error

				e.printStackTrace();
				network_fail = true;
			}
			
			return null;
		}
		
		 @Override
		 protected void onPostExecute(Void result) {
			 	super.onPostExecute(result);
	            // fail is checked before network_fail. Only a run with neither flag set clears
	            // focus from the number field and slides the pager to the next page.
	            if (pDialog.isShowing())
	            	pDialog.dismiss();
	            if (fail)
	            	PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.login_exceed_content, msisdn, String.valueOf(resendLimitHour))); 
	            else if (!network_fail)
	            {
	            	et_mobile.clearFocus();
	            	mPager.setCurrentItem(mNum+1, true);
	            }
	            else
	            {
	            	Log.d(TAG, "fail on post");
	            	PromptUserDialog.generalInformDialog(getActivity(), getResources().getString(R.string.network_error_toast)); 
	            }
		 }
	}
}
