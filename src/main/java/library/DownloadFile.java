/*
 * Downloads a URL with an authenticated GET into a temporary file in cacheDir, then renames it
 * onto the target, so the target only receives a fully copied body. The uid and access-token
 * headers carry the caller's credentials. Any IOException, including a failed rename, is logged
 * and rethrown inside a RuntimeException. The finally block deletes a leftover temporary file and
 * closes any streams still open.
 */
package library;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile {

    private static final int BUFFER_SIZE = 8192;
    private static final String TAG = "get-text";

    /**
     * Blocks on network I/O, so it must not run on Android's main thread; cacheDir must exist for
     * createTempFile to succeed.
     */
    public static void download(String strURL, File target, File cacheDir, String uid, String accessToken) {
        InputStream is = null;
        File tmpFile = null;
        OutputStream os = null;
        try {

            tmpFile = File.createTempFile("download", ".tmp", cacheDir);
            URL url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Allow Inputs
            conn.setDoInput(true);
            // setDoOutput(true) can make HttpURLConnection switch a GET to POST on some
            // implementations, so output stays disabled.
            conn.setDoOutput(false);
            conn.setUseCaches(false);

            conn.setRequestMethod("GET");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("uid", uid);
            conn.setRequestProperty("access-token", accessToken);

            is = new DataInputStream(conn.getInputStream());

            os = new BufferedOutputStream(new FileOutputStream(tmpFile));

            copyStream(is,os);

            // Closing before the rename flushes the buffered bytes into tmpFile; os is set to null
            // so finally does not close it a second time.
            os.close();
            os = null;
            // If the rename fails, tmpFile is still set, so the temporary file is deleted below.
            if(!tmpFile.renameTo(target)) {
                throw new IOException("rename failed");
            }
            // Clearing tmpFile marks success, so finally leaves the renamed file in place.
            tmpFile = null;
            Log.d(TAG,"success");

        } catch(IOException ioe) {
            Log.d(TAG,"ioexception");
            throw new RuntimeException(ioe);
        } finally {
            Log.d(TAG,"finally");
            if(tmpFile != null) {
                try { tmpFile.delete(); } catch(Exception ex) {}
            }
            if(is != null) {
                try { is.close(); } catch(Exception ex) {}
            }
            // The output stream is closed here only when the download stopped before it was closed
            // above.
            if(os != null) {
                try { os.close(); } catch(Exception ex) {}
            }
        }
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        copyStream(is, os, buffer, BUFFER_SIZE);
    }

    /**
     * Copies until read returns -1 at end of stream and closes neither stream, which stays the
     * caller's job. bufferSize must not exceed buffer.length, or read throws
     * IndexOutOfBoundsException.
     */
    public static void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufferSize) throws IOException {
        try {
            while( true ) {
                int count = is.read(buffer, 0, bufferSize);
                if( count == -1 ) {
                    break;
                }
                os.write(buffer, 0, count);
            }
        } catch(IOException e) {
            throw e;
        }
    }
}
