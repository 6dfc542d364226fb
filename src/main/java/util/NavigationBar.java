package util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class NavigationBar {
	/**
	 * Immersive sticky lets a swipe show the bar briefly before it hides again; below API 19 the
	 * call is skipped and the bar stays.
	 */
	public static void autoHideBar(Activity pActivity) {
		if (Build.VERSION.SDK_INT >= 19) {
			// 19 or higher (we need to be Android 4.4 to hide the navigation bar)
			pActivity.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
}
