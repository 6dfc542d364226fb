/*
 * Supplies two pages of notification fragments, each created by NotificationFragment.newInstance
 * with its page index as the argument.
 */
package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import view.NotificationFragment;

public class NotificationTypeAdapter extends FragmentPagerAdapter {

	public NotificationTypeAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		NotificationFragment fragment;
        switch (position) {
        case 0:
        	fragment = NotificationFragment.newInstance(0);
            break;
        case 1:
        	fragment = NotificationFragment.newInstance(1);
            break;
        // Positions other than 0 and 1 fall back to newInstance(0), the first page's fragment.
        default:
        	fragment = NotificationFragment.newInstance(0);
            break; 
        }
        return fragment;
	}
}
