/*
 * Runs the app's main screen: a toolbar, a sliding navigation drawer and a body container that
 * displayView fills with a map fragment. onCreate reads boolean launch extras that can open the
 * drawer, the manual check-in screen or the invite screen, and it starts those screens only on a
 * fresh start. Results return through onActivityResult: a purchase result is parsed, saved to a
 * preferences file as pending fields and then posted, and an invite result adds a member when
 * online. The tooltip overlay is released in onPause, and the null checks in the tooltip methods
 * guard against that.
 */
package view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradaren.funa.R;
import com.tune.Tune;

import org.json.JSONObject;

import util.AddMember;
import util.FunaCustomizeActivity;
import util.NetworkUtil;
import util.PostSubscriptionPurchaseToken;
import util.ValidationUtil;

/**
 * Registers itself with the drawer fragment as its listener, so drawer taps arrive in
 * onDrawerItemSelected.
 */
public class HomeScreen extends FunaCustomizeActivity implements SlidingMenuFragment.FragmentDrawerListener {

    /**
     * Request code compared in onActivityResult to recognise the result of a purchase flow.
     */
    private final int PURCHASE_REQUEST = 1001;
    private static final String TAG = "home-screen";
    /**
     * Request code used when starting InviteFamily and matched again when its result comes back.
     */
    protected static final int PICK_CONTACT_REQUEST = 2;

    private Toolbar mToolbar;
    private SlidingMenuFragment drawerFragment;
    private MapFragment mapFragment;

    private SharedPreferences token_prefs, user_prefs, iab_pending_monthly_basic_prefs;
    private TextView badge_count;
    /**
     * Remembers the last count so onCreateOptionsMenu can apply it once the badge view exists.
     */
    private int badge_count_number = 0;
    private Intent mIntent;
    private boolean mOpenDrawer = false, mOpenManualCheckin = false, mOpenAddMember = false;
    private ImageView iv_tooltips_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        mIntent = getIntent();
        // Every extra defaults to false, so a plain launch shows only the map.
        mOpenDrawer = mIntent.getBooleanExtra("openDrawer", false);
        mOpenManualCheckin = mIntent.getBooleanExtra("openManualCheckin", false);
        mOpenAddMember= mIntent.getBooleanExtra("openAddMember", false);
        Log.d(TAG, "mOpenDrawer: " + mOpenDrawer);
        Log.d(TAG, "mOpenManualCheckin: " + mOpenManualCheckin);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        drawerFragment = (SlidingMenuFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        drawerFragment.setDrawerListener(HomeScreen.this);

        token_prefs = getSharedPreferences("token", MODE_PRIVATE);
        user_prefs = getSharedPreferences("Users", MODE_PRIVATE);
        iab_pending_monthly_basic_prefs = getSharedPreferences("iabPendingPostMonthlyBasic", MODE_PRIVATE);

        iv_tooltips_view = (ImageView) findViewById(R.id.iv_tooltips_view);
        iv_tooltips_view.setBackgroundResource(R.drawable.ic_overlay_view_more);
        iv_tooltips_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mapFragment is assigned by displayView(0) during onCreate, before any click can
                // reach this listener.
                mapFragment.clickTooltips(2);
            }
        });

        // Must run before anything uses mapFragment, because the tooltip click and back press both
        // call into it.
        displayView(0);

        if (mOpenDrawer) {
            openDrawer();
        }

        // Requiring no saved state keeps a recreated activity, for example after rotation, from
        // launching the screen a second time.
        if (mOpenManualCheckin && savedInstanceState == null) {
            Intent manualCheckinIntent = new Intent(
                    this,
                    ManualCheckin.class);
            startActivity(manualCheckinIntent);
        }

        if (mOpenAddMember && savedInstanceState == null){
            Intent intent = new Intent(this, InviteFamily.class);
            startActivityForResult(intent, PICK_CONTACT_REQUEST);
        }

        // Initialize the Tune SDK only for supported countries
        if (Tune.getInstance() == null) {
            // The stored country defaults to an empty string when the user preference has never
            // been set.
            if(ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", user_prefs.getString("country", ""))){
                ((MyApplication)HomeScreen.this.getApplication()).initializeTuneSDK("HomeScreen");
                Log.d(TAG,"Initialized Tune SDK in HomeScreen");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (iv_tooltips_view != null) {
            // The preference defaults to true, so the overlay stays visible until something stores
            // false.
            if (!token_prefs.getBoolean("tooltips_view", true)) {
                iv_tooltips_view = (ImageView) findViewById(R.id.iv_tooltips_view);
                iv_tooltips_view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Releases the overlay before the superclass pause runs.
        freeMemory();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void freeMemory() {
        if (iv_tooltips_view != null) {
            // Drops the background drawable and hides the view; the field is then nulled, so
            // showViewTooltip and onResume skip it afterwards.
            iv_tooltips_view.setBackground(null);
            iv_tooltips_view.setVisibility(View.GONE);
            iv_tooltips_view = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The notification item uses a custom action view, so its click is wired here rather than
        // handled in onOptionsItemSelected.
        final View menu_notification = menu.findItem(R.id.action_notification).getActionView();
        menu_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeScreen.this, NotificationPage.class);
                startActivity(intent);
            }
        });
        badge_count = (TextView) menu_notification.findViewById(R.id.badge_count);
        // Applies any count that arrived before the menu was created.
        updateBadgeCount(badge_count_number);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;

        if (item.getItemId() == R.id.action_sos) {
            Intent intent = new Intent(this, SOSPage.class);
            startActivity(intent);
            result = true;
        } else {
            // Any item other than SOS is left to the superclass.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {

        // Back presses go only to the map fragment; super is not called, so the activity closes
        // only if the fragment makes that happen.
        mapFragment.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode " + requestCode);
        Log.d(TAG, "onActivityResult: resultCode " + resultCode);

        if (requestCode == PURCHASE_REQUEST && data != null) {
            // Defaults to 0 when the extra is missing; the value is only logged.
            int responseCodeFromPurchaseData = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseDataFromPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignatureFromPurchaseData = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d(TAG, "responseCode: " + responseCodeFromPurchaseData);
            Log.d(TAG, "resultCode: " + resultCode);

            if (resultCode == RESULT_OK) {
                try {
                    Log.d(TAG, "Response code from after purchased:" + responseCodeFromPurchaseData);
                    Log.d(TAG, "Purchased data from after purchased received:" + (purchaseDataFromPurchaseData != null));
                    Log.d(TAG, "Data signature from after purchased:" + dataSignatureFromPurchaseData);

                    // Throws on null or malformed purchase data, which the catch below logs.
                    JSONObject jObjectPurchaseData = new JSONObject(purchaseDataFromPurchaseData);

                    String purchaseToken = jObjectPurchaseData.getString("purchaseToken");
                    String productId = jObjectPurchaseData.getString("productId");
                    String orderId = jObjectPurchaseData.getString("orderId");
                    // Converts milliseconds to whole seconds, for example 12345678 becomes 12345.
                    long purchaseTimestamp = jObjectPurchaseData.getLong("purchaseTime") / 1000;

                    // Each commit writes synchronously, and the && chain stops at the first failed
                    // write, so the post starts only after all four pending fields are stored.
                    if (iab_pending_monthly_basic_prefs.edit().putString("pending_purchase_token", purchaseToken).commit()
                            && iab_pending_monthly_basic_prefs.edit().putString("pending_product_id", productId).commit()
                            && iab_pending_monthly_basic_prefs.edit().putString("pending_order_id", orderId).commit()
                            && iab_pending_monthly_basic_prefs.edit().putLong("pending_purchase_time", purchaseTimestamp).commit()) {
                        new PostSubscriptionPurchaseToken(this, purchaseToken, productId, orderId, purchaseTimestamp, "HomeScreen").execute();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception thrown when purchase success: " + e.toString());
                }
            }
        }

        // The contact screen returns its result in the extras nick, msisdn and country.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK) {
            String name = data.getStringExtra("nick");
            String number = data.getStringExtra("msisdn");
            String country = data.getStringExtra("country");
            // When offline, only a toast is shown and the member is not queued.
            if (NetworkUtil.hasInternet(this)) {
                new AddMember(this, name, number, country).execute();
            } else {
                // No internet
                Toast.makeText(
                        this,
                        getResources().getString(R.string.add_member_withoutinternet_toast),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public void openDrawer() {
        drawerFragment.openDrawer();
    }

    /**
     * Stores the count for later menu creation, then updates the view on the UI thread, so callers
     * may run on any thread.
     */
    public void updateBadgeCount(final int new_hot_number) {
        badge_count_number = new_hot_number;
        if (badge_count != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE hides the badge while keeping its layout space.
                    if (new_hot_number == 0) {
                        badge_count.setVisibility(View.INVISIBLE);
                    } else {
                        badge_count.setVisibility(View.VISIBLE);
                        badge_count.setText(Integer.toString(new_hot_number));
                    }
                }
            });
        }
    }
    public void showViewTooltip() {
        if (iv_tooltips_view != null) {
            iv_tooltips_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * Only position 0 builds a fragment; any other position leaves the current content unchanged.
     */
    private void displayView(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new MapFragment();
                // Keeps a typed reference for tooltip clicks and back handling.
                mapFragment = (MapFragment) fragment;
                break;
            default:
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Replace removes whatever fragment was in the body container before adding the new
            // one.
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    public void toogleToolbarVisibility(final boolean show) {
        if (!show) {
            // Moves the toolbar up by its bottom coordinate so it slides fully off screen; a
            // bottom of 168 px gives translationY -168.
            mToolbar.animate().translationY(-mToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        } else {
            // Returning translation to 0 restores the toolbar's laid-out position.
            mToolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        }
    }
}
