package util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import model.Const;

/**
 * Profile pictures kept in the app's folder on the storage card, one file per picture under the
 * file name the server gives it.
 */
public class ImageStorage {
    private static final String TAG = "image-storage";

    private static File getImageDir() {
        return new File(Environment.getExternalStorageDirectory(), "/Android/data/" + Const.PACKAGE_NAME + "/files/pictures");
    }

    public static String getImagePath(String fileName) {
        return new File(getImageDir(), fileName).getAbsolutePath();
    }

    public static boolean checkifImageExists(String fileName) {
        return new File(getImagePath(fileName)).exists();
    }

    /**
     * Writes the picture under fileName: PNG when the name ends in ".png", JPEG otherwise.
     */
    public static void saveToSdCard(Bitmap bitmap, String fileName) {
        File dir = getImageDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, fileName));
            if (fileName.toLowerCase().endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
