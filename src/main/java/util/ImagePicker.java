package util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picking a picture for a profile in two steps, each answered in onActivityResult: the picker
 * (request 9162), then the square crop (request 6709), whose result getImageCropped turns into
 * the final bitmap. A step started with a fragment is answered to that fragment.
 */
public class ImagePicker {
    private static final String TAG = "image-picker";

    private static final int REQUEST_PICK = 9162;
    private static final int REQUEST_CROP = 6709;

    public enum ResizeType {
        /** the result is exactly size x size pixels */
        FIXED_SIZE
    }

    public static void pickImage(Activity activity, Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        start(activity, fragment, intent, REQUEST_PICK);
    }

    /**
     * Starts the crop of the picture picked in the first step. Where no crop screen is installed,
     * the picked picture itself is answered as the crop result, and getImageCropped squares it.
     */
    public static void beginCrop(Activity activity, Fragment fragment, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setDataAndType(data.getData(), "image/*");
        crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        crop.putExtra("crop", "true");
        crop.putExtra("aspectX", 1);
        crop.putExtra("aspectY", 1);
        crop.putExtra("scale", true);
        crop.putExtra("return-data", true);

        if (crop.resolveActivity(activity.getPackageManager()) != null) {
            start(activity, fragment, crop, REQUEST_CROP);
        } else if (fragment != null) {
            fragment.onActivityResult(REQUEST_CROP, Activity.RESULT_OK, data);
        } else {
            try {
                activity.createPendingResult(REQUEST_CROP, data, PendingIntent.FLAG_ONE_SHOT).send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * The cropped picture cut to its centre square and scaled to size x size, or null when the
     * crop was cancelled or the picture cannot be read.
     */
    public static Bitmap getImageCropped(Activity activity, int resultCode, Intent data, ResizeType type, int size) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }

        Bitmap bitmap = data.getParcelableExtra("data");
        Uri uri = data.getData();
        if (bitmap == null && uri != null) {
            try {
                InputStream is = activity.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }
        if (bitmap == null) {
            return null;
        }

        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }

    private static void start(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
