package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppInfo {

	private static final String TAG = "app-info";

	/**
	 * Get app's version name
	 * 
	 * @param pContext
	 * @return version name in string
	 */
	public static String getVersion(Context pContext) {
		String version = "";
		try {
			PackageInfo pInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			version = pInfo.versionName;
			version = version.replaceAll("[^0-9.]", "");
			/* Keep only digits and dots */
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Get app's version name without filter any character
	 * 
	 * @param pContext
	 * @return version name in string
	 */
	public static String getVersionWithoutFiltering(Context pContext) {
		String version = "";
		try {
			PackageInfo pInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Compare between version name
	 * 
	 * @param currentVersion
	 *            - string: current version
	 * @param latestVersion
	 *            - string: updated version
	 * @return : -1 - update available, 0 - no update, same version, 1 - no update, current version is higher
	 */
	public static int versionCompare(String currentVersion, String latestVersion) {

		/* Keep only digits and dots */
		currentVersion = currentVersion.replaceAll("[^0-9.]", "");
		latestVersion = latestVersion.replaceAll("[^0-9.]", "");

		String[] currentParts = currentVersion.split("\\.");
		String[] latestParts = latestVersion.split("\\.");

		Log.d(TAG, currentVersion);
		Log.d(TAG, latestVersion);

		int i = 0;

		while (i < currentParts.length && i < latestParts.length && currentParts[i].equals(latestParts[i])) {
			i++;
		}

		if (i < currentParts.length && i < latestParts.length) {
			int diff = Integer.valueOf(currentParts[i]).compareTo(Integer.valueOf(latestParts[i]));
			return Integer.signum(diff);
		} else {
			return Integer.signum(currentParts.length - latestParts.length);
		}
	}

}
