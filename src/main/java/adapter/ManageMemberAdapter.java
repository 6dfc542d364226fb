/*
 * Fills a member list from parallel lists indexed by position, showing each member's name, a
 * locally stored profile image, and pending and offline labels. The constructor configures the
 * ImageLoader singleton and the display options used for every row. getView reuses row views
 * through ViewHolder.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ManageMemberAdapter extends BaseAdapter
{

	/**
	 * getCount reads only listName, so every list read in getView needs at least as many entries
	 * as listName.
	 */
	private ArrayList<String> listName; 
	private ArrayList<String> listIcon; 
	private ArrayList<Integer> listRole; 
	private ArrayList<Integer> listState;
	private ArrayList<Boolean> listOffline; 
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public ManageMemberAdapter(Context context, ArrayList<String> listName, ArrayList<String> listIcon,
			ArrayList<Integer> listRole, ArrayList<Integer> listState, ArrayList<Boolean> listOffline)
	{
		this.listName = listName;
		this.listIcon = listIcon;
		this.listRole = listRole;
		this.listState = listState;
		this.listOffline = listOffline;
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.imageDownloader(new CustomImageDownloader(context, 5000, 5000))
		.build();
		
		// ImageLoader is a process-wide singleton; once it has been initialised, a later init call
		// logs a warning and keeps the first configuration.
		imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        
        // The default profile drawable shows while an image loads, when the URI is empty and when
        // loading fails. Loaded images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default_profile)
		.showImageForEmptyUri(R.drawable.ic_default_profile)
		.showImageOnFail(R.drawable.ic_default_profile)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	}
	
	@Override
	public int getCount()
	{
		return listName.size();
	}

	@Override
	public String getItem(int position)
	{
		return listName.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		ViewHolder view;

        if (convertView == null) 
        {
            view = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_member_item, null);

            // The title and image views are looked up with ids from com.facebook.R, so
            // manage_member_item must use those ids.
            view.txtViewTitle = (TextView) convertView.findViewById(com.facebook.R.id.title);
            view.ViewIcon = (ImageView) convertView.findViewById(com.facebook.R.id.image);
            view.tv_pending = (TextView) convertView.findViewById(R.id.tv_pending);
            view.tv_offline = (TextView) convertView.findViewById(R.id.tv_offline);

            // The tag keeps the holder, so a recycled row skips its findViewById lookups.
            convertView.setTag(view);
        } 
        else 
        {
            view = (ViewHolder) convertView.getTag();
        }
        

        view.txtViewTitle.setText(listName.get(position));

		if(listIcon.get(position).equals(""))
		{
			view.ViewIcon.setImageResource(R.drawable.ic_default_profile);
		}
		else
		{
			// use library 
			imageLoader.displayImage("file://" + ImageStorage.getImagePath(listIcon.get(position))
			,view.ViewIcon, options);
		}
        
        
		// 0 -- pending
		if(listState.get(position) == 0)
		{
			// Both branches always set visibility, because a recycled row keeps the previous row's
			// state. INVISIBLE keeps the label's space, so rows do not shift.
			view.tv_pending.setVisibility(View.VISIBLE);
		}
		else
		{
			view.tv_pending.setVisibility(View.INVISIBLE);
		}
		
		// The Boolean is unboxed here, so a null entry would throw a NullPointerException.
		if(listOffline.get(position))
		{
			view.tv_offline.setVisibility(View.VISIBLE);
		}
		else
		{
			view.tv_offline.setVisibility(View.INVISIBLE);
		}
        
        
        
		return convertView;
	}
	
	/**
	 * Holder for optimizing ListView performance
	 * 
	 */
	public static class ViewHolder
	{
	    public TextView txtViewTitle;
	    public ImageView ViewIcon;
	    public TextView tv_pending;
	    public TextView tv_offline;

	}

}
