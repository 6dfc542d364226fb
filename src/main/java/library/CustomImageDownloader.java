/*
 * Extends Universal Image Loader's base downloader so that every HTTP connection it opens carries
 * "uid" and "access-token" request headers. Both values are read from the "Users" and "token"
 * preferences each time a connection is created, so a newer token is used without rebuilding the
 * downloader. A missing value is sent as an empty string.
 */
package library;

import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CustomImageDownloader extends BaseImageDownloader {
    private SharedPreferences user_prefs;
    private SharedPreferences token_prefs;

    public CustomImageDownloader(Context context) {
        super(context);
        user_prefs = context.getSharedPreferences("Users", 0);
        token_prefs = context.getSharedPreferences("token",0);
    }

    public CustomImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
        user_prefs = context.getSharedPreferences("Users", 0);
        token_prefs = context.getSharedPreferences("token",0);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection conn = super.createConnection(url, extra);
        conn.setRequestProperty("uid",user_prefs.getString("uid", ""));
        conn.setRequestProperty("access-token", token_prefs.getString("accessToken", ""));
        return conn;
    }
}
