/*
 * Lays out a location history as an expandable list. Each group is a History header, and its
 * children are the History entries stored in a map under that header's getIndex() key. Group and
 * child rows share the same address and time formatting. The last group and its children draw
 * different timeline icons so the line ends there. Groups are numbered in reverse, so the first
 * group shows the highest number.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.History;

public class ExpandableHistoryAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<History> mListDataHeader;
	/**
	 * Children are keyed by the header's index string, and a key with no entry counts as a group
	 * with no children.
	 */
	private HashMap<String, ArrayList<History>> mListDataChild;
	private static final String TAG = "expandable-list";

	public ExpandableHistoryAdapter(Context context,
			ArrayList<History> listDataHeader,
			HashMap<String, ArrayList<History>> listChildData) {
		this.mContext = context;
		this.mListDataHeader = listDataHeader;
		this.mListDataChild = listChildData;
	}

	@Override
	public History getChild(int groupPosition, int childPosition) {
		// Finds the child list through the group's index key, then takes the entry at
		// childPosition.
		return this.mListDataChild.get(
				this.mListDataHeader.get(groupPosition).getIndex()).get(
				childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final String childText = getChild(groupPosition, childPosition)
				.getTv_address();
		final String createdtimeText = getChild(groupPosition, childPosition)
				.getTv_created_time();
		final String updatedtimeText = getChild(groupPosition, childPosition)
				.getTv_updated_time();
		ChildHolder holder;
		if (convertView == null) {
			holder = new ChildHolder();
			LayoutInflater mInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.history_item, null);
			holder.txtViewAddress = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.txtViewTime = (TextView) convertView
					.findViewById(R.id.tv_time);
			holder.icon_dots = (ImageView) convertView
					.findViewById(R.id.icon_header);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		// Only the last child of the last group gets the closing line icon. Every other child gets
		// the continuing line.
		if (groupPosition == getGroupCount() - 1) {
			if (isLastChild) {
				holder.icon_dots.setImageResource(R.drawable.ic_loc_history_rounded_pin_line_small_last);
			} else {
				holder.icon_dots.setImageResource(R.drawable.ic_loc_history_rounded_pin_line_small);
			}
		} else {
			holder.icon_dots
					.setImageResource(R.drawable.ic_loc_history_rounded_pin_line_small);
		}
		// An empty address falls back to the default location text.
		if (childText.equals("")) {
			holder.txtViewAddress.setText(mContext.getResources().getString(
					R.string.default_location_address));
		} else {
			holder.txtViewAddress.setText(childText);
		}
		// When the two times differ, the updated time is shown above the created time followed by
		// a dash. Equal times show the updated time once.
		if (!createdtimeText.equals(updatedtimeText)) {
			holder.txtViewTime.setText(updatedtimeText
					+ "\n"
					+ createdtimeText
					+ "-");
		} else {
			holder.txtViewTime.setText(updatedtimeText);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Logs the key and returns 0 when the map holds no list for it.
		Log.i(TAG, mListDataHeader.get(groupPosition).getIndex());
		return (mListDataChild.get(mListDataHeader.get(groupPosition)
				.getIndex()) != null) ? mListDataChild.get(
				mListDataHeader.get(groupPosition).getIndex()).size() : 0;
	}

	@Override
	public History getGroup(int groupPosition) {
		return mListDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mListDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final String headerTitle = getGroup(groupPosition).getTv_address();
		final String createdtimeText = getGroup(groupPosition)
				.getTv_created_time();
		final String updatedtimeText = getGroup(groupPosition)
				.getTv_updated_time();
		GroupHolder holder;
		if (convertView == null) {
			holder = new GroupHolder();
			LayoutInflater mInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.history_header, null);
			holder.icon_dots = (ImageView) convertView
					.findViewById(R.id.icon_header);
			holder.txtViewTitle = (TextView) convertView
					.findViewById(R.id.tv_position);
			holder.txtViewAddress = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.txtViewTime = (TextView) convertView
					.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		// The numbers count down. With 5 groups, position 0 shows 5 and position 4 shows 1.
		holder.txtViewTitle.setText(String.valueOf(getGroupCount()
				- groupPosition));
		if (headerTitle.equals("")) {
			holder.txtViewAddress.setText(mContext.getResources().getString(
					R.string.default_location_address));
		} else {
			holder.txtViewAddress.setText(headerTitle);
		}
		if (!createdtimeText.equals(updatedtimeText)) {
			holder.txtViewTime.setText(updatedtimeText
					+ "\n"
					+ createdtimeText
					+ "-");
		} else {
			holder.txtViewTime.setText(updatedtimeText);
		}
		// The last group shows the big line icon when collapsed, or when expanded with no
		// children. Expanded with children, it shows the circle icon, as every other group always
		// does.
		if (groupPosition == getGroupCount() - 1) {
			if (!isExpanded) {
				holder.icon_dots.setImageResource(R.drawable.ic_loc_history_rounded_pin_line_big);
			} else {
				if (getChildrenCount(groupPosition) > 0) {
					holder.icon_dots.setImageResource(R.drawable.ic_loc_history_point_circle_big);
				} else {
					holder.icon_dots.setImageResource(R.drawable.ic_loc_history_rounded_pin_line_big);
				}
			}
		} else {
			holder.icon_dots.setImageResource(R.drawable.ic_loc_history_point_circle_big);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they do not stay with an item when the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public static class GroupHolder {
		public TextView txtViewTitle;
		public TextView txtViewAddress;
		public TextView txtViewTime;
		public ImageView icon_dots;
	}

	public static class ChildHolder {
		public TextView txtViewAddress;
		public TextView txtViewTime;
		public ImageView icon_dots;
	}

}
