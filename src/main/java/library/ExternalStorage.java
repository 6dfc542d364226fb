package library;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders of the app on the shared storage card, under Android/data/<package>/files, where the
 * downloaded history files are unpacked and read back.
 */
public class ExternalStorage {

	/**
	 * Returns the folder with the given name, made if it does not exist yet.
	 */
	public static File getSDCacheDir(Context context, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"/Android/data/" + context.getPackageName() + "/files/" + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
