/*
 * Reads and writes the fields of one monthly subscription record in the private
 * "iabMonthlyBasicPackage" preference file, one key per field. Each setter commits on its own and
 * returns whether the write succeeded. Each getter returns a default when its key is absent, and
 * the matching has method tells a stored default apart from a missing key.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public class MonthlyBasicManager {
	/**
	 * Instance constants; STATE_UNKNOWN equals the 0 that getSubscriptionState returns when
	 * nothing is stored.
	 */
	public final int STATE_UNKNOWN = 0;
	public final int STATE_SUBSCRIBED = 1;
	public final int STATE_NO_SUBSCRIPTION = 2;
	private Context mContext;
	private SharedPreferences iab_monthly_basic_prefs;
	
	public MonthlyBasicManager(Context pContext) {
		mContext = pContext;
		iab_monthly_basic_prefs = pContext.getSharedPreferences("iabMonthlyBasicPackage", Context.MODE_PRIVATE);
	}
	
	/**
	 * Fetches the handle again by name; Context.getSharedPreferences returns one shared instance
	 * per file name within a process, so this normally yields the same object.
	 */
	public void refresh() {
		iab_monthly_basic_prefs = mContext.getSharedPreferences("iabMonthlyBasicPackage", Context.MODE_PRIVATE);
	}
	
	/* ** Set Field **
	 * ************* */
	public boolean setSubscriptionState(int subsState) {
		// commit() writes synchronously and returns false on failure; no check keeps the value
		// within the STATE constants.
		return iab_monthly_basic_prefs.edit().putInt("subscription_state",subsState).commit();
	}
	
	/**
	 * Each setter commits separately, so writing several fields is not atomic: a failure partway
	 * leaves the earlier fields already updated.
	 */
	public boolean setProductId(String productId) {
		return iab_monthly_basic_prefs.edit().putString("product_id",productId).commit();
	}
	
	public boolean setOrderId(String orderId) {
		return iab_monthly_basic_prefs.edit().putString("order_id",orderId).commit();
	}
	
	public boolean setStartDatetime(long startDatetime) {
		return iab_monthly_basic_prefs.edit().putLong("start_datetime",startDatetime).commit();
	}
	
	public boolean setExpiryDatetime(long expiryDatetime) {
		return iab_monthly_basic_prefs.edit().putLong("expiry_datetime",expiryDatetime).commit();
	}
	
	public boolean setLastBiIlledDatetime(long lastBiIlledDatetime) {
		return iab_monthly_basic_prefs.edit().putLong("last_billed_datetime",lastBiIlledDatetime).commit();
	}
	
	public boolean setPlatform(int platform) {
		return iab_monthly_basic_prefs.edit().putInt("platform", platform).commit();
	}
	
	public boolean setState(int state) {
		return iab_monthly_basic_prefs.edit().putInt("state",state).commit();
	}
	
	public boolean setFeatureRemoveAds(int featureRemoveAds) {
		return iab_monthly_basic_prefs.edit().putInt("feature_remove_ads",featureRemoveAds).commit();
	}
	
	/* ** Get Field **
	 * ************* */
	public int getSubscriptionState() {
		// Returns 0, that is STATE_UNKNOWN, when the key is missing, as after LogoutHelper clears
		// this same file.
		return iab_monthly_basic_prefs.getInt("subscription_state",0);
	}
	
	public String getProductId() {
		// A missing id reads as the empty string; hasProductId tells that apart from a stored
		// empty value.
		return iab_monthly_basic_prefs.getString("product_id","");
	}
	
	public String getOrderId() {
		return iab_monthly_basic_prefs.getString("order_id","");
	}
	
	public long getStartDatetime() {
		// Datetime getters read 0 when unset, so check the matching has method before treating 0
		// as a real time.
		return iab_monthly_basic_prefs.getLong("start_datetime",0);
	}
	
	public long getExpiryDatetime() {
		return iab_monthly_basic_prefs.getLong("expiry_datetime",0);
	}
	
	public long getLastBiIlledDatetime() {
		return iab_monthly_basic_prefs.getLong("last_billed_datetime",0);
	}
	
	public int getPlatform() {
		return iab_monthly_basic_prefs.getInt("platform",0);
	}
	
	public int getState() {
		return iab_monthly_basic_prefs.getInt("state",0);
	}
	
	public int getFeatureRemoveAds() {
		return iab_monthly_basic_prefs.getInt("feature_remove_ads",0);
	}
	
	/* ** Check whether Field has been Set
	 * ************************ */
	public boolean hasSubscriptionState() {
		// contains is true even when the stored value equals the getter default, as with a stored
		// subscription_state of 0.
		return iab_monthly_basic_prefs.contains("subscription_state");
	}
	
	public boolean hasProductId() {
		return iab_monthly_basic_prefs.contains("product_id");
	}
	
	public boolean hasOrderId() {
		return iab_monthly_basic_prefs.contains("order_id");
	}
	
	public boolean hasStartDatetime() {
		return iab_monthly_basic_prefs.contains("start_datetime");
	}
	
	public boolean hasExpiryDatetime() {
		return iab_monthly_basic_prefs.contains("expiry_datetime");
	}
	
	public boolean hasLastBiIlledDatetime() {
		return iab_monthly_basic_prefs.contains("last_billed_datetime");
	}
	
	public boolean hasPlatform() {
		return iab_monthly_basic_prefs.contains("platform");
	}
	
	public boolean hasState() {
		return iab_monthly_basic_prefs.contains("state");
	}
	
	public boolean hasFeatureRemoveAds() {
		return iab_monthly_basic_prefs.contains("feature_remove_ads");
	}
}
