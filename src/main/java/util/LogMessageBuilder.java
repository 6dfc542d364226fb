/*
 * Serializes a user id and message into a JSON string stamped with the current local time,
 * formatted by the shared static pattern as date, 24-hour time and time-zone name.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LogMessageBuilder {
	private static final String TAG = "log-message-builder";
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
	
	public static String buildLogString(String uid,String msg){
		Calendar calendar = Calendar.getInstance();
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("msg", msg);
			json.put("created",sdf.format(calendar.getTime()));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return json.toString();
	}
}
