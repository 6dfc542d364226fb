/*
 * Shows countries as rows of name, dialing code and flag, and hands the tapped country back to the
 * hosting CountryCodeList activity as its result. Three parallel lists hold titles, codes and ISO
 * codes at the same index. The mOri lists keep the full set, while the m lists hold what is shown.
 * Filtering matches titles case-insensitively and builds new parallel lists in its own fields;
 * publishResults copies those fields into the shown lists before refreshing.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.ArrayList;

import view.CountryCodeList;

public class CountryListAdapter extends ArrayAdapter<String>{
	String TAG = "country-list";
	private CountryCodeList mActivity;
	/**
	 * The shown lists. All three must stay the same length and stay aligned by index.
	 */
	private ArrayList<String> mListTitle;
	private ArrayList<String> mListCode;
	private ArrayList<String> mListIsoCode;
	private ArrayList<String> mOriListTitle;
	private ArrayList<String> mOriListCode;
	private ArrayList<String> mOriListIsoCode;
	ViewHolder holder;
	private ContactsFilter mContactsFilter;

	public CountryListAdapter(CountryCodeList activity,
			ArrayList<String> listTitle, ArrayList<String> listCode,ArrayList<String> listIsoCode) {
		// The superclass also gets the title list, but getCount and getView here read only this
		// class's own fields.
		super(activity, 0, listTitle);
		mActivity = activity;
		mListTitle = listTitle;
		mListCode = listCode;
		mListIsoCode = listIsoCode;
		mOriListTitle = listTitle;
		mOriListCode = listCode;
		mOriListIsoCode = listIsoCode;
	}

	@Override
	public int getCount() {
		return mListTitle.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call, and any recycled view passed in is not reused.
		View view = mInflater.inflate(R.layout.search_countries_item, null);
		holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.countryItem);
		holder.imageView = (ImageView) view.findViewById(R.id.imgViewFlag);
		holder.country = (LinearLayout) view.findViewById(R.id.country);
		view.setTag(holder);
		if (position < mListTitle.size()) {
			holder.title.setText(mListTitle.get(position) + " ("
					+ mListCode.get(position) + ")");
			// The flag is found by resource name: the lower-cased ISO code under drawable, so ISO
			// code "GB" looks up drawable/gb. getIdentifier returns 0 when no such drawable
			// exists.
			String pngName = mListIsoCode.get(position).toLowerCase();
			holder.imageView.setImageResource(mActivity.getResources()
					.getIdentifier("drawable/" + pngName, null,
							mActivity.getPackageName()));
			holder.country.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result carries the dialing code under countryNum and the ISO code under
					// countryCode, both read from the shown lists at this row's index.
					Intent selectedCountryIntent = new Intent();
					selectedCountryIntent.putExtra("countryNum",
							mListCode.get(position));
					selectedCountryIntent.putExtra("countryCode",
							mListIsoCode.get(position));
					mActivity.setResult(Activity.RESULT_OK, selectedCountryIntent);
					mActivity.hideSoftKeyboard();
					mActivity.finish();
				}
			});
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		// Each call builds a new filter object.
		mContactsFilter = new ContactsFilter();
		return mContactsFilter;
	}

	private class ContactsFilter extends Filter {
		private ArrayList<String> filteredListTitle;
		private ArrayList<String> filteredListCode;
		private ArrayList<String> filteredListIsoCode;

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			Log.d(TAG, "filter results for:" + constraint);
			if (constraint != null && constraint.length() != 0) {
				filteredListTitle = new ArrayList<String>();
				filteredListCode = new ArrayList<String>();
				filteredListIsoCode = new ArrayList<String>();
				// Index i walks all three original lists together, so the matching title, code and
				// ISO code are copied as one row.
				for (int i = 0; i < mOriListCode.size(); i++) {
					if (mOriListTitle.get(i).toUpperCase()
							.contains(constraint.toString().toUpperCase())) {
						filteredListTitle.add(mOriListTitle.get(i));
						filteredListCode.add(mOriListCode.get(i));
						filteredListIsoCode.add(mOriListIsoCode.get(i));
					}
				}
				results.values = filteredListTitle;
				results.count = filteredListTitle.size();
				// performFiltering runs off the UI thread, so the activity's runnables are posted
				// back to it. The no-listener index runnable is used for filtered results, and
				// displayIndex is used when the constraint is empty.
				mActivity.runOnUiThread(mActivity.displayIndexWithoutListener);
			} else {
				// An empty or null constraint brings back the original list objects themselves,
				// not copies.
				filteredListTitle = mOriListTitle;
				filteredListCode = mOriListCode;
				filteredListIsoCode = mOriListIsoCode;
				results.values = filteredListTitle;
				results.count = filteredListTitle.size();
				mActivity.runOnUiThread(mActivity.displayIndex);
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			Log.d(TAG, "publish results for:" + constraint);
			// The shown lists come from the filter's fields rather than from results.values, so
			// the code and ISO lists change together with the titles.
			mListTitle = filteredListTitle;
			mListCode = filteredListCode;
			mListIsoCode = filteredListIsoCode;
			notifyDataSetChanged();
		}
	}

	class ViewHolder {
		TextView title;
		ImageView imageView;
		LinearLayout country;
	}

}
