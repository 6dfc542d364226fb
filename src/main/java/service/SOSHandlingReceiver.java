/*
 * Handles the two buttons of an SOS notification. "call_victim" looks up the member's phone in
 * FunaDB by the "uid" extra and opens the dialer with it. "navigate_to_victim" opens a Google Maps
 * directions URL to the sent coordinates. Every broadcast, including one with any other action,
 * ends by collapsing the notification shade.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

import model.FunaDB;

public class SOSHandlingReceiver extends BroadcastReceiver {
	/*
	 * Handles the call and navigate actions for an SOS victim
	 */
	private String action;
	private Intent call_victim, navigate_to_victim;
	private FunaDB db;
	private String memberPhoneNum;
	private double sosLat, sosLng;

	private final String TAG = "sos-handling-receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		action = intent.getAction();
		if (action.equals("com.bradaren.funa.call_victim")) {
			Log.d(TAG, "call victim");
			call_victim = new Intent(Intent.ACTION_DIAL);
			call_victim.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// get victim phone number from database with uid
			db = new FunaDB(context);
			// A missing "uid" extra gives -1, which is passed to the lookup unchanged.
			long memberID = intent.getLongExtra("uid", -1);
			memberPhoneNum = db.getMemberPhone(memberID);
			// A "+" is prepended to the stored number, and ACTION_DIAL only fills in the dialer
			// without placing the call.
			call_victim.setData(Uri.parse("tel:+" + memberPhoneNum));
			context.startActivity(call_victim);
		} else if (action.equals("com.bradaren.funa.navigate_to_victim")) {
			Log.d(TAG, "navigate to victim");
			sosLat = intent.getDoubleExtra("latitude", 0.0);
			sosLng = intent.getDoubleExtra("longitude", 0.0);

			// Locale.US keeps the decimal point as a dot, and %f prints six decimals, so 25.033,
			// 121.5654 becomes "daddr=25.033000,121.565400". Missing extras default to 0.0,0.0.
			navigate_to_victim = new Intent(Intent.ACTION_VIEW, Uri.parse(String
					.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", sosLat,
							sosLng)));
			navigate_to_victim.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(navigate_to_victim);
		}

		// Close the notification shade
		Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(it);
	}
}
