/*
 * Collects device helpers that each go through the Context passed at construction: a device
 * identifier with fallbacks, an MD5-hashed ANDROID_ID, GPS provider state as 1 or 0, a display
 * name from manufacturer and model, and reformatting of stored timestamps to the user's 12- or
 * 24-hour setting.
 */
package util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.bradaren.funa.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceUtil {
    private Context mContext;
   
    public DeviceUtil(Context context){
        this.mContext = context;
    }
    
	/**
	 * Tries the telephony device id first, then Build.SERIAL, then the secure ANDROID_ID, moving
	 * on only when the previous value is null or empty.
	 */
	public String getDeviceId() {
		String deviceId = null;
		TelephonyManager telephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(telephonyManager != null){
			deviceId = telephonyManager.getDeviceId();
		}

		if(deviceId == null || deviceId.length() == 0){
			deviceId = android.os.Build.SERIAL;
		}

		if(deviceId == null || deviceId.length() == 0){
			deviceId = android.provider.Settings.Secure.getString(this.mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
	
		return deviceId;
	}
	
	/**
	 * Hashes ANDROID_ID with MD5 and formats it as 32 uppercase hex digits; BigInteger with signum
	 * 1 keeps the digest positive and %032X zero-pads, so a digest starting with byte 0x0A yields
	 * "0A…" rather than "A…".
	 */
	public String getUniqueDeviceID() {
	    String androidId = android.provider.Settings.Secure.getString( this.mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 

	    MessageDigest messageDigest;
	    String md5AndroidId = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		    messageDigest.update(androidId.getBytes(), 0, androidId.length());
	        byte[] md5data = messageDigest.digest();
	        
	        md5AndroidId = String.format("%032X", new BigInteger(1, md5data));
		} catch (NoSuchAlgorithmException e) {
			md5AndroidId = androidId.substring(0, 32);
		}

	    return md5AndroidId.toString();
	}
	
    /**
     * Returns 1 or 0 rather than a boolean, reflecting only the GPS provider, not network
     * location.
     */
    public int isGPSEnabled() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		return enabled ? 1 : 0;
    }
    
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand: manufacturer "samsung" with model "SM-G900" gives "Samsung
        // SM-G900". The check is case-sensitive, so a model starting "Samsung" would still get the
        // prefix.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or empty input yields
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /*
    types: DT (date and time), T (time)
    */
    public String getDateTimeBySystemFormat(String pTimestamp, String type){
        // Input must match the database pattern "yyyy-MM-dd HH:mm:ss"; a stored time of 14:05:00
        // becomes "14:05" under the 24-hour setting or "02:05 PM" otherwise, and "DT" adds the
        // full month name and day.
        SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // No locale is given, so month names and the AM/PM marker follow the device's default
        // locale.
        SimpleDateFormat twentyFourHoursDTFormat = new SimpleDateFormat("MMMM dd HH:mm");
        SimpleDateFormat twentyFourHoursTFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat twelveHoursDTFormat = new SimpleDateFormat("MMMM dd hh:mm a");
        SimpleDateFormat twelveHoursTFormat = new SimpleDateFormat("hh:mm a");
        Date timestamp = null;
        // Returned unchanged when parsing fails or when type is neither "DT" nor "T".
        String formattedTime = this.mContext.getResources().getString(R.string.no_available_action);

        try {
            timestamp = databaseFormat.parse(pTimestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (timestamp != null){
            // Reads the user's system 12/24-hour preference each call, so output follows changes
            // without restarting.
            if(DateFormat.is24HourFormat(this.mContext)){
                if (type.equals("DT")) {
                    formattedTime = twentyFourHoursDTFormat.format(timestamp);
                }else if(type.equals("T")){
                    formattedTime = twentyFourHoursTFormat.format(timestamp);
                }
            }else{
                if (type.equals("DT")) {
                    formattedTime = twelveHoursDTFormat.format(timestamp);
                }else if(type.equals("T")){
                    formattedTime = twelveHoursTFormat.format(timestamp);
                }
            }
        } else{
            formattedTime = this.mContext.getResources().getString(R.string.no_available_action);
        }

        return formattedTime;
    }
}
