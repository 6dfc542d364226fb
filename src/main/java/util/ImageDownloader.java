/*
 * Downloads a profile picture by file name from the configured image prefix URL, decodes it into a
 * Bitmap on a background thread, and then on the UI thread saves it to storage and records the
 * file name. The id decides where the name is recorded: a member row in FunaDB for a non-zero id,
 * or the user's own "pic_url" preference for 0. Calls tagged "friend-request" only save the file.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import model.FunaDB;

public class ImageDownloader extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "image-downloader";
	
	/**
	 * 0 selects the signed-in user's own picture rather than a member row.
	 */
	private long id = 0;
	private String fileName;
	private Bitmap bitmap;
	private FunaDB db;
	private String from = "";
	private boolean fail = false;
	private SharedPreferences user_prefs;
	private SharedPreferences config_prefs;
	
	public ImageDownloader(Context context, long id, String fileName, String from) {
		this.id = id;
		this.fileName = fileName;
		this.from = from;
		this.db = new FunaDB(context);
		this.user_prefs	= context.getSharedPreferences("Users", Context.MODE_PRIVATE);
		this.config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
	
	@Override 
	protected void onPreExecute() {
	    super.onPreExecute();
	    Log.d(TAG, "download image from:"+from);
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		URL imageDownloadUrl;
		
		HttpURLConnection conn = null;
		try {

			Log.d(TAG, "Called from: "+from);
			Log.d(TAG, "using static url");
			// The value is in seconds, so "10" becomes 10000 ms. It is used for both the connect
			// and the read timeout.
			int timeout = Integer.parseInt(config_prefs.getString("timeout_connection","10"), 10) *1000;
			// The file name is appended directly to the prefix, so the prefix must end with a
			// slash.
			String IMG_PREFIX_URL = config_prefs.getString("img_prefix_url", "https://s3.amazonaws.com/static.staging.app.example/user/profile/pic/");
			imageDownloadUrl = new URL(IMG_PREFIX_URL+fileName);
			
			conn = (HttpURLConnection) imageDownloadUrl.openConnection(); 
			conn.setConnectTimeout(timeout); 
			conn.setReadTimeout(timeout);
			bitmap = BitmapFactory.decodeStream(conn.getInputStream());
			// decodeStream returns null when the bytes are not a decodable image, and this is
			// treated as a failure like any exception.
			if(bitmap == null){
				fail = true;
			}else{
				Log.d(TAG, "success");
			}

			
		} catch(Exception e){
			e.printStackTrace();
			Log.d(TAG, e.toString());
			fail = true;
		} finally {
            // The disconnect runs on both the success and the exception path.
            if (conn != null) {
                conn.disconnect();
            }
        }
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(!fail){
			// The file is written only if no image with this name is already stored, so an
			// existing copy is kept while its name is still recorded below.
			if(!ImageStorage.checkifImageExists(fileName)){
				Log.d(TAG, "Image not exist, save into SD Card.");
				ImageStorage.saveToSdCard(bitmap, fileName);
			}
			// For friend requests the image is only cached, and neither FunaDB nor the preferences
			// change.
			if(!from.equals("friend-request")){
				if(id != 0L){
					db.update_member_pic(id, fileName);
				}else{
					user_prefs.edit().putString("pic_url", fileName).commit();
				}
			}
		}else{
			Log.d(TAG, "fail");
		}
		
	}
	
}
