/*
 * Shows the user's monthly subscription status and runs the in-app purchase flow for it. On create
 * it registers a local broadcast receiver and either fetches fresh subscription info in the
 * background or renders from cached data. Every refresh arrives as a "refresh_subscription_page"
 * broadcast, which re-renders the page and rebuilds the options menu. A purchase goes through
 * startSubscriptionPayment, which binds the billing service and launches the buy flow. The result
 * lands in onActivityResult, which saves the purchase in preferences before posting its token.
 * That post's outcome comes back through the same broadcast.
 */
package view;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bradaren.funa.R;

import org.json.JSONObject;

import util.GetSubscriptionInfo;
import util.GetSubscriptionProduct;
import util.MonthlyBasicManager;
import util.NetworkUtil;
import util.PostSubscriptionPurchaseToken;
import util.PromptUserDialog;
import util.SubscriptionValidator;
import util.TimeUtil;

public class Subscription extends AppCompatActivity {
    private final static String TAG = "subscription";
    /**
     * Request code passed to startIntentSenderForResult; onActivityResult ignores any result whose
     * code differs from this one.
     */
    private final static int PURCHASE_REQUEST = 1001;
    private LinearLayout subscription_info;
    private TextView payment_platform_value;
    private TextView subscription_package_value;
    private TextView subscription_orderid_value;
    private TextView subscription_lastbilled_date_value;
    private TextView subscription_expiry_date_value;
    private Toolbar mToolbar;
    private Intent mIntent;
    private LinearLayout no_subscription_info;
    private Button remove_ads_subscription_btn;
    private MonthlyBasicManager mMonthlyBasicManager;
    private SubscriptionValidator mSubscriptionValidator;
    private SharedPreferences mUserPrefs;
    /**
     * Holds the fields of a finished purchase under "pending_..." keys, so they stay on disk until
     * the token post has run.
     */
    private SharedPreferences mIabPendingMonthlyBasicPrefs;
    /**
     * Created only in onActivityResult after a successful purchase; the receiver uses "exists and
     * showing" to tell a purchase outcome from an ordinary refresh.
     */
    private ProgressDialog pDialog;
    private LocalBroadcastManager updateSubscriptionStateManager;
    private TextView funa_weblink;
    private TextView retrive_subscription_failed_message;
    /**
     * Set when the billing service connects; each startSubscriptionPayment call binds again and
     * replaces it.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn;
    /**
     * True when the launching intent asks for the subscribe flow to start at once, without a tap
     * on the button.
     */
    private boolean mOpenSubscribeDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();
        // Missing extra defaults to false, so a plain launch only shows the status page.
        mOpenSubscribeDialog = mIntent.getBooleanExtra("openSubscribeDialog",false);

        setContentView(R.layout.activity_subscription);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_user_subscription));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        subscription_info = (LinearLayout) findViewById(R.id.subscription_info);
        no_subscription_info = (LinearLayout) findViewById(R.id.no_subscription_info);
        payment_platform_value = (TextView) findViewById(R.id.payment_platform_value);
        subscription_package_value = (TextView) findViewById(R.id.subscription_package_value);
        subscription_orderid_value = (TextView) findViewById(R.id.subscription_orderid_value);
        subscription_lastbilled_date_value = (TextView) findViewById(R.id.subscription_lastbilled_date_value);
        subscription_expiry_date_value = (TextView) findViewById(R.id.subscription_expiry_date_value);
        retrive_subscription_failed_message = (TextView) findViewById(R.id.retrive_subscription_failed_message);
        remove_ads_subscription_btn = (Button) findViewById(R.id.remove_ads_subscription_btn);
        funa_weblink = (TextView) findViewById(R.id.funa_weblink);

        mSubscriptionValidator = new SubscriptionValidator(this);
        mMonthlyBasicManager = new MonthlyBasicManager(this);
        mUserPrefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
        // Separate file from "Users" so pending purchase data is kept apart from the user profile
        // values read elsewhere in this class.
        mIabPendingMonthlyBasicPrefs = getSharedPreferences("iabPendingPostMonthlyBasic", Context.MODE_PRIVATE);

        updateSubscriptionStateManager = LocalBroadcastManager.getInstance(this);

        // Listen for refresh_subscription_page broadcasts to refresh this page
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_subscription_page");
        // The receiver field is initialised during construction, before onCreate runs, so it is
        // non-null here; onDestroy unregisters the same instance.
        updateSubscriptionStateManager.registerReceiver(this.update_subscription_page_receiver, intentFilter);

        // With a connection, the page is filled later, when the fetch's refresh broadcast arrives;
        // offline it renders now with isLatestValidity false, which shows the retry message.
        if (NetworkUtil.hasInternet(this)) {
            // Fetch the latest subscription info of the subscriber
            new GetSubscriptionInfo(this,"Subscription").execute();
        } else {
            // Check subscription validity based on the locally cached subscription info
            monthlyBasicValidityChecking(false);
        }

        // Starts the product lookup in parallel with the info fetch above, so the buy flow may
        // open before the status has been refreshed.
        if(mOpenSubscribeDialog){
            new GetSubscriptionProduct(this,this).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the local broadcast manager would
        // keep a reference to this destroyed activity.
        updateSubscriptionStateManager.unregisterReceiver(update_subscription_page_receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult: requestCode "+requestCode);
        Log.d(TAG,"onActivityResult: resultCode "+resultCode);

        if (requestCode == PURCHASE_REQUEST) {
            // A cancelled or failed flow may return null data; in that case nothing happens and no
            // dialog is shown.
            if(data != null){
                // The standard billing extras: RESPONSE_CODE defaults to 0, and the purchase JSON
                // and signature strings may be null if absent.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Log.d(TAG, "responseCode: "+responseCode);
                Log.d(TAG, "resultCode: "+resultCode);
                // Only RESULT_OK proceeds; the responseCode read above is only logged, never
                // compared.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Log.d(TAG, "Response code from after purchased:" + responseCode);
                        Log.d(TAG, "Purchased data from after purchased:" + purchaseData);
                        Log.d(TAG, "Data signature from after purchased:" + dataSignature);

                        // A null or malformed purchaseData, or a missing key, throws
                        // JSONException; the catch below logs it, and no dialog is shown.
                        JSONObject jObjectPurchaseData = new JSONObject(purchaseData);
                        String purchaseToken = jObjectPurchaseData.getString("purchaseToken");
                        String productId = jObjectPurchaseData.getString("productId");
                        String orderId = jObjectPurchaseData.getString("orderId");
                        // purchaseTime is in milliseconds, so integer division gives seconds, e.g.
                        // 12345678 ms becomes 12345.
                        long purchaseTimestamp = (jObjectPurchaseData.getLong("purchaseTime")/1000);

                        // Non-cancelable so the user waits for the token post; the refresh
                        // receiver dismisses it when the result broadcast arrives.
                        pDialog = new ProgressDialog(this);
                        pDialog.setMessage(this.getResources().getString(R.string.progress_waiting_dialog_content));
                        pDialog.setCancelable(false);
                        pDialog.show();

                        // Store the data to be posted persistently
                        if(mIabPendingMonthlyBasicPrefs.edit().putString("pending_purchase_token",purchaseToken).commit() &&
                                mIabPendingMonthlyBasicPrefs.edit().putString("pending_product_id",productId).commit() &&
                                mIabPendingMonthlyBasicPrefs.edit().putString("pending_order_id",orderId).commit() &&
                                mIabPendingMonthlyBasicPrefs.edit().putLong("pending_purchase_time",purchaseTimestamp).commit()){
                            // Reached only if all four commits return true; && stops at the first
                            // failed commit, so later keys are not written and no post is made.
                            new PostSubscriptionPurchaseToken(this,purchaseToken,productId,orderId,purchaseTimestamp,"Subscription").execute();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Exception thrown when purchase success: " + e.toString());
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // valid subscription filter (state 1: subscribed)
        if (mSubscriptionValidator.getMonthlyBasicSubscriptionState()==1) {
            // Inflates the menu holding the terminate action only in state 1; any other state
            // clears the menu, so the action is hidden.
            getMenuInflater().inflate(R.menu.subscription, menu);
        }else{
            menu.clear();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so the selection never passes on; the terminate action only
     * shows an information dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_terminate:
                PromptUserDialog.generalInformDialog(this,
                        getResources().getString(R.string.subscription_termination_dialog_content));
                break;
        }
        return true;
    }

    /**
     * Handles every page refresh: after a purchase it first replaces the progress dialog with a
     * result dialog, then always re-renders and rebuilds the menu.
     */
    private BroadcastReceiver update_subscription_page_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("refresh_subscription_page")) {
                    Log.d("subscription", "received refresh_subscription_page intent");
                    // True only while a purchase post is pending in this activity, so refreshes
                    // from the plain info fetch skip the result dialogs.
                    if(pDialog!=null && pDialog.isShowing()) {
                        pDialog.dismiss();
                        // A missing extra counts as a legal purchase; an illegal one shows a
                        // dialog with the order id and the stored "msisdn" value ("" if unset).
                        if (intent.getBooleanExtra("isLegalPurchase", true)) {
                            PromptUserDialog.generalInformDialog(Subscription.this,
                                    Subscription.this.getResources().getString(R.string.subscription_success_dialog_content));
                        } else {
                            PromptUserDialog.invalidSubscriptionDialog(Subscription.this,
                                    intent.getStringExtra("orderId"), mUserPrefs.getString("msisdn", ""));
                        }
                    }
                    // A missing "isLatestValidity" extra is read as false, which keeps the retry
                    // message visible.
                    monthlyBasicValidityChecking(intent.getBooleanExtra("isLatestValidity",false));
                    // Makes the framework call onCreateOptionsMenu again so the terminate action
                    // matches the new subscription state.
                    invalidateOptionsMenu();
                }
            }
        }
    };

    /**
     * Renders one of three layouts from the stored subscription state: 1 shows the details panel,
     * 2 shows the subscribe panel, anything else hides both. Separately, isLatestValidity decides
     * whether the retry message shows.
     */
    private void monthlyBasicValidityChecking(boolean isLatestValidity) {
        // A new validator built on each call; this local hides the field of the same name within
        // this method.
        SubscriptionValidator mSubscriptionValidator = new SubscriptionValidator(this);

        if (mSubscriptionValidator.getMonthlyBasicSubscriptionState()==1) {
            // For valid subscriber
            subscription_info.setVisibility(View.VISIBLE);
            no_subscription_info.setVisibility(View.GONE);

            // Platform 1 selects the Play Store label; every other value, including 0 or unknown
            // codes, shows the iTunes label.
            if (mMonthlyBasicManager.getPlatform() == 1) {
                payment_platform_value.setText(this.getResources().getString(R.string.subscription_payment_platform_value_playstore));
            } else {
                payment_platform_value.setText(this.getResources().getString(R.string.subscription_payment_platform_value_itunes));
            }
            subscription_package_value.setText(this.getResources().getString(R.string.subscription_package_value_monthly_basic));
            subscription_orderid_value.setText(mMonthlyBasicManager.getOrderId());
            // Both stored timestamps are formatted by TimeUtil as local dates without a time part.
            subscription_lastbilled_date_value.setText(TimeUtil.convertTimestampToFullLocalDateOnly(mMonthlyBasicManager.getLastBiIlledDatetime()));
            subscription_expiry_date_value.setText(TimeUtil.convertTimestampToFullLocalDateOnly(mMonthlyBasicManager.getExpiryDatetime()));

            funa_weblink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri webpage = Uri.parse("http://www.vendor.example/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // resolveActivity returns null when no app can handle ACTION_VIEW for the URI;
                    // the check skips startActivity, which would otherwise throw
                    // ActivityNotFoundException.
                    if (intent.resolveActivity(Subscription.this.getPackageManager())!=null){
                        startActivity(intent);
                    }
                }
            });
            Log.d(TAG,"Subscription State: Subscribed");
        } else if (mSubscriptionValidator.getMonthlyBasicSubscriptionState()==2) {
            // For invalid subscriber
            subscription_info.setVisibility(View.GONE);
            no_subscription_info.setVisibility(View.VISIBLE);

            remove_ads_subscription_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same product lookup that onCreate runs for the "openSubscribeDialog" extra.
                    new GetSubscriptionProduct(Subscription.this,Subscription.this).execute();
                }
            });
            Log.d(TAG,"Subscription State: No Subscribed");
        }else{
            // For unknown status
            subscription_info.setVisibility(View.GONE);
            no_subscription_info.setVisibility(View.GONE);
            Log.d(TAG,"Subscription State: Unknown");
        }

        // False means the shown data came from the local cache, or the fetch did not report fresh
        // data. The message then doubles as a retry button that refetches, or shows a toast when
        // offline.
        if(isLatestValidity){
            retrive_subscription_failed_message.setVisibility(View.GONE);
        }else{
            retrive_subscription_failed_message.setVisibility(View.VISIBLE);
            retrive_subscription_failed_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(NetworkUtil.hasInternet(Subscription.this)){
                        new GetSubscriptionInfo(Subscription.this,"Subscription").execute();
                    }else{
                        Toast.makeText(Subscription.this, Subscription.this.getResources()
                                .getString(R.string.no_internet_toast),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Binds to the Play Store billing service and, once it connects, asks it for a buy intent for
     * productId as a subscription. The purchase UI is launched for a result with PURCHASE_REQUEST,
     * so the outcome arrives in onActivityResult.
     */
    public void startSubscriptionPayment(final String productId) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stub.asInterface wraps the binder in a proxy for calls to the billing service.
                mService = IInAppBillingService.Stub.asInterface(service);
                if(mService!=null) {
                    try {
                        // Payload is the "msisdn" and "uid" preferences joined by a hyphen, with
                        // "" and "0" when missing, e.g. "123" and no uid gives "123-0".
                        String developerPayLoadString = mUserPrefs.getString("msisdn", "") + "-" + mUserPrefs.getString("uid", "0");
                        Log.d(TAG,"MSISDN and UID as developer PayLoad string: "+developerPayLoadString);
                        // Arguments are the billing API version 3, this app's package, the product
                        // id, the item type "subs" for subscriptions, and the payload.
                        Bundle buyIntentBundle = mService.getBuyIntent(
                                3,
                                getPackageName(),
                                productId,
                                "subs",
                                developerPayLoadString
                        );
                        // When the service refuses the request, e.g. an already owned
                        // subscription, the bundle may lack BUY_INTENT. The null then throws below
                        // and is caught as a general failure.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        Subscription.this.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                PURCHASE_REQUEST, new Intent(), 0, 0, 0);
                    } catch (Exception e) {
                        // Any failure, whether a remote exception or a missing bundle or intent,
                        // gives the same network-error toast, and no purchase result is delivered.
                        Toast.makeText(Subscription.this,
                                getResources().getString(R.string.network_error_attemptagain_toast),
                                Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "Exception catched when start purchase process.");
                    }
                }
            }
        };

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later on the
            // main thread, so this method returns before any purchase UI appears.
            this.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
}
