package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import view.MobileFragment;
import view.VerificationFragment;

/**
 * This provides the two registration steps: the phone number page, then the verification code
 * page. Each page gets its position as its number.
 */
public class RegisterAdapter extends FragmentPagerAdapter {

	public RegisterAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return MobileFragment.newInstance(position);
		}
		return VerificationFragment.newInstance(position);
	}
}
