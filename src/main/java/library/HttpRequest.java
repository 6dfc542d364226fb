package library;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts URL-encoded form fields and hands back the HTTP status.
 */
public class HttpRequest {
	private static final String TAG = "http-request";

	private int mTimeout;

	/**
	 * The timeout is in milliseconds and is used for both connecting and reading.
	 */
	public HttpRequest(int timeout) {
		mTimeout = timeout;
	}

	/**
	 * Posts the already encoded "name=value&..." params to the url. Returns the response status,
	 * or -1 when no response came.
	 */
	public int sendPost(String url, String params, Context context) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(mTimeout);
			conn.setReadTimeout(mTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes("UTF-8"));
			os.close();

			return conn.getResponseCode();
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
