/*
 * Pages through dayNum days of one member's history. getItem builds each page's HistoryFragment on
 * demand and stores it in a sparse array keyed by day offset, which getAllHistoryFragment hands
 * out as-is. The view mode and member id are passed into every fragment at creation time.
 */
package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.SparseArray;

import view.HistoryFragment;

public class HistoryDayAdapter extends FragmentPagerAdapter
{
	private static final String TAG = "history-day-adapter";
	
	private SparseArray<HistoryFragment> mFragments;
	
	private String member_id = "";
	private int dayNum = 0;
	private int dayIndex = 0;
	private String viewMode = "map";
	private int index = 0;
	
	public HistoryDayAdapter(FragmentManager fm, String member_id, int dayNum, String viewMode)
	{
		super(fm);
		this.member_id = member_id;
		this.dayNum = dayNum;
		dayIndex = dayNum-1;
		this.viewMode = viewMode;
		
		mFragments = new SparseArray<HistoryFragment>();

		Log.d(TAG, viewMode);
	}
	
	@Override
	public int getCount()
	{
		return dayNum;
	}

	@Override
	public Fragment getItem(int position)
	{
		// Pages run from oldest to newest. With dayNum 3, positions 0, 1 and 2 give keys 2, 1 and
		// 0, and pass -2, -1 and 0 to newInstance, so the last page gets 0.
		int index = (dayIndex-position);
		
		Log.d(TAG, " Create instance: " + index +" "+viewMode);
		HistoryFragment newFragmentInstance = HistoryFragment.newInstance(-index, member_id, viewMode) ;
		mFragments.put(index, newFragmentInstance);
		index++;
		return newFragmentInstance;
	}
	
	public void changedViewMode(String mode)
	{
		// Only fragments that getItem creates after this call see the new mode; fragments already
		// built keep the old one.
		this.viewMode = mode;
	}
	
	public SparseArray<HistoryFragment> getAllHistoryFragment()
	{
		return mFragments;
	}
}
