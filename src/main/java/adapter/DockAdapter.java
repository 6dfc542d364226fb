/*
 * Feeds a dock of member tiles from parallel lists of names, icon keys, roles, states and status
 * flags, all indexed by position. The constructor configures the shared ImageLoader with a custom
 * downloader and default-profile placeholders. getView reuses a ViewHolder per recycled row to set
 * the icon, a status label and the icon's transparency. Position 0 is handled apart from the rest:
 * it never becomes the add tile, and its locating label differs. setSelectedItem picks the tile
 * drawn at full opacity, and the change takes effect the next time getView runs.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bradaren.funa.R;

import java.util.ArrayList;

import library.CustomImageDownloader;

import util.ImageStorage;

public class DockAdapter extends BaseAdapter {
	/**
	 * -1 means no tile is selected, since no position equals it.
	 */
	private int selectedItem = -1;
	private Context mContext;
	private ArrayList<String> listName;
	private ArrayList<String> listIcon;
	private ArrayList<Integer> listRole;
	private ArrayList<Integer> listState;
	private ArrayList<Boolean> listOffline;
	private ArrayList<Boolean> listHasLocation;
	private ArrayList<Boolean> listLocating;
	private int textColor;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private static final String TAG = "dock-adapter";
	private SharedPreferences user_prefs;

	public DockAdapter(Context context, ArrayList<String> listName,
			ArrayList<String> listIcon, ArrayList<Integer> listRole,
			ArrayList<Integer> listState, ArrayList<Boolean> listOffline,
			ArrayList<Boolean> listHasLocation,
			ArrayList<Boolean> listLocating, int textColor) {
		this.mContext = context;
		this.listName = listName;
		this.listIcon = listIcon;
		this.listRole = listRole;
		this.listState = listState;
		this.listOffline = listOffline;
		this.listHasLocation = listHasLocation;
		this.listLocating = listLocating;
		this.textColor = textColor;

		// Both timeouts passed to the downloader are 5 * 1000, that is 5000 each.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).imageDownloader(
				new CustomImageDownloader(context, 5 * 1000, 5 * 1000))
				.build();

		// The loader is a process-wide singleton, configured here with the custom downloader.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		// The default profile drawable stands in while loading, for an empty URI and on failure.
		// Loaded images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default_profile)
				.showImageForEmptyUri(R.drawable.ic_default_profile)
				.showImageOnFail(R.drawable.ic_default_profile)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return listName.size();
	}

	@Override
	public String getItem(int position) {
		return listName.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder view;
		// The ViewHolder stored as the view's tag saves repeated findViewById calls on recycled
		// rows.
		if (convertView == null) {
			view = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.dock_item, parent, false);
			view.txtViewTitle = (TextView) convertView
					.findViewById(com.facebook.R.id.title);
			view.ViewIcon = (ImageView) convertView
					.findViewById(com.facebook.R.id.image);
			view.tvPending = (TextView) convertView.findViewById(R.id.tv_pending);
			view.tvOffline = (TextView) convertView
					.findViewById(R.id.tv_offline);
			view.tvLocating = (TextView) convertView
					.findViewById(R.id.tv_locating);
			convertView.setTag(view);
		} else {
			view = (ViewHolder) convertView.getTag();
		}
		view.txtViewTitle.setTextColor(textColor);
		view.txtViewTitle.setText(listName.get(position));
		if (position > 0) {
			// The icon key "add" marks the add-member tile. It is honoured only after position 0.
			if (listIcon.get(position).equals("add")) {
				view.ViewIcon.setImageResource(R.drawable.ic_dock_add);
				user_prefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
                // The bounce plays only while add_member_hint in the Users preferences is true,
                // and the flag defaults to false when absent. The animation is cleared in every
                // other branch so a recycled view does not keep bouncing.
                boolean is_first_enter = user_prefs.getBoolean("add_member_hint", false);
                if (is_first_enter) {					
					Animation animateBounce = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
					view.ViewIcon.startAnimation(animateBounce);
				} else {
					view.ViewIcon.clearAnimation();
				}
			} else {
				view.ViewIcon.clearAnimation();
				if (listIcon.get(position).equals("")) {
					view.ViewIcon.setImageResource(R.drawable.ic_default_profile);
				} else {
					// Other non-empty icon keys are resolved through ImageStorage to a file path
					// and loaded as a file URI.
					imageLoader.displayImage( "file://" + ImageStorage.getImagePath(listIcon.get(position)),
							view.ViewIcon,options);					
				}
			}
		} else {
			view.ViewIcon.clearAnimation();
			if (listIcon.get(position).equals("")) {
				view.ViewIcon.setImageResource(R.drawable.ic_default_profile);
			} else {
				imageLoader.displayImage( "file://" + ImageStorage.getImagePath(listIcon.get(position)),
						view.ViewIcon,options);			
			}
		}
		Log.d(TAG, "listState:" + String.valueOf(listState.get(position))
				+ " at:" + position);
		// State 0 shows only the pending label and hides the other two.
		if (listState.get(position) == 0) {
			view.tvPending.setVisibility(View.VISIBLE);
			view.tvOffline.setVisibility(View.INVISIBLE);
			view.tvLocating.setVisibility(View.INVISIBLE);
		} else {
			view.tvPending.setVisibility(View.INVISIBLE);
			// update status
			if (listLocating.get(position)) { // locating
				// While locating, position 0 shows the locating text and every other member shows
				// the updating text.
				if (position == 0) {
					view.tvLocating.setText(mContext.getResources().getString(
							R.string.dock_member_locating_indicator));
				} else {
					view.tvLocating.setText(mContext.getResources().getString(
							R.string.dock_member_updating_indicator));
				}
				view.tvLocating.setVisibility(View.VISIBLE);
				view.tvOffline.setVisibility(View.INVISIBLE);
			} else {
				// Being offline or having no known location shows the offline label. An online
				// member with a location has both labels hidden.
				if (listOffline.get(position) || !listHasLocation.get(position)) { // no data
					view.tvOffline.setVisibility(View.VISIBLE);
					view.tvLocating.setVisibility(View.INVISIBLE);
				} else {
					view.tvOffline.setVisibility(View.INVISIBLE);
				}
				view.tvLocating.setVisibility(View.INVISIBLE);
			}
		}
		// The selected tile is fully opaque. Other tiles are dimmed to 0.6, except the add tile,
		// which stays opaque.
		if (position == selectedItem) {
			view.ViewIcon.setAlpha((float) 1.0);
		} else {
			if (!listIcon.get(position).equals("add")) {
				view.ViewIcon.setAlpha((float) 0.6);
			} else {
				view.ViewIcon.setAlpha((float) 1.0);
			}
		}
		return convertView;
	}

	public static class ViewHolder {
		public TextView txtViewTitle;
		public ImageView ViewIcon;
		public TextView tvPending;
		public TextView tvOffline;
		public TextView tvLocating;
	}

	public void setSelectedItem(int mSelectedItem) {
		selectedItem = mSelectedItem;
	}

}
