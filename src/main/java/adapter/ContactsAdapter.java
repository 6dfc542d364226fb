/*
 * Binds a list of Contact objects to a list view that uses three row layouts: section headers,
 * plain rows with an invite icon, and rows for contacts that are already added or pending.
 * getItemViewType picks the layout from the contact's flags. getView inflates that layout only
 * when no recycled view is given, then fills in the name, number and a photo read through the
 * contacts provider. ContactsFilter narrows the shown rows by a case-insensitive name match
 * against the full list and swaps in the new list in publishResults. Both lists start as the same
 * list object passed to the constructor.
 */
package adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import model.Contact;

public class ContactsAdapter extends BaseAdapter implements Filterable {
	private Context mContext;
	/**
	 * The list currently shown. getCount, getItem and getView all read from it, and publishResults
	 * replaces it.
	 */
	private ArrayList<Contact> mList;
	/**
	 * The full unfiltered list. Every filter pass searches it, and an empty constraint brings it
	 * back.
	 */
	private ArrayList<Contact> mContacts;
	private static final String TAG = "contacts-adapter";
	private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
	private static final int ITEM_VIEW_TYPE_REGULAR = 1;
	private static final int ITEM_VIEW_TYPE_INVITED = 2;
	private static final int ITEM_VIEW_TYPE_COUNT = 3;
	ContactsFilter mContactsFilter;

	public ContactsAdapter(Context context, ArrayList<Contact> list) {
		mContext = context;
		mList = list;
		mContacts = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {

		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		boolean is_separator = mList.get(position).mIsSeparator;
		boolean is_added = mList.get(position).mIsAdded;
		boolean is_pending = mList.get(position).mIsPending;
		// The separator flag wins over the other flags. A contact that is added, pending or both
		// gets the invited layout. For example, added=false and pending=true gives 2, while both
		// false gives 1.
		return is_separator ? ITEM_VIEW_TYPE_SEPARATOR
				: !is_added && !is_pending ? ITEM_VIEW_TYPE_REGULAR
						: ITEM_VIEW_TYPE_INVITED;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers cannot be clicked or selected.
		return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Contact contact = mList.get(position);
		int type = getItemViewType(position);
		// Because getViewTypeCount reports three types, a recycled view handed in here was built
		// for the same type, so only a fresh view needs a layout chosen.
		if (view == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == ITEM_VIEW_TYPE_SEPARATOR) {
				view = mInflater.inflate(R.layout.contact_section_header, null);
			} else if (type == ITEM_VIEW_TYPE_INVITED) {
				view = mInflater.inflate(R.layout.contacts_item_invited, null);
			} else {
				view = mInflater.inflate(R.layout.contacts_item, null);
			}
		}
		if (type == ITEM_VIEW_TYPE_SEPARATOR) {
			TextView separator = (TextView) view.findViewById(R.id.separator);
			separator.setText(contact.mName);
		} else if (type == ITEM_VIEW_TYPE_INVITED) {
			ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			TextView tvNumber = (TextView) view.findViewById(R.id.tvPhone);
			TextView tvAction = (TextView) view.findViewById(R.id.tvAction);
			// mId must parse as a long. The photo is looked up by that id under the contacts
			// content URI, and the stream is null when the contact has no photo, which leads to
			// the default image.
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(contact.mId));
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(mContext.getContentResolver(),
							uri);

			if (input != null) {
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				try {
					// The stream is closed after decoding. A failure to close is ignored, and the
					// decoded bitmap is still shown.
					input.close();
				} catch (IOException e) {
				}
				ivImage.setImageBitmap(bitmap);
			} else {
				ivImage.setImageResource(R.drawable.ic_default_profile);
			}
			tvName.setText(contact.mName);
			tvNumber.setText(contact.mNumber);
			// A pending contact shows the pending indicator whether or not it is added; otherwise
			// the added indicator is shown.
			if (contact.mIsAdded || contact.mIsPending) {
				if (contact.mIsPending) {
					tvAction.setText(mContext.getResources().getString(
							R.string.pending_member_request_indicator));
				} else {
					tvAction.setText(mContext.getResources().getString(
							R.string.added_member_indicator));
				}
			}
		} else {
			ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			TextView tvNumber = (TextView) view.findViewById(R.id.tvPhone);
			ImageView btnInvite = (ImageView) view.findViewById(R.id.ivAction);

			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(contact.mId));
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(mContext.getContentResolver(),
							uri);

			if (input != null) {
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				try {
					input.close();
				} catch (IOException e) {
				}
				ivImage.setImageBitmap(bitmap);
			} else {
				ivImage.setImageResource(R.drawable.ic_default_profile);
			}
			tvName.setText(contact.mName);
			tvNumber.setText(contact.mNumber);
			// Regular rows always show the invite-add icon in the action slot.
			btnInvite.setImageResource(R.drawable.ic_invite_add);
		}
		return view;
	}
	
	@Override
	public Filter getFilter() {
		if (mContactsFilter == null) { // Initialize the Filter then
			mContactsFilter = new ContactsFilter();
		}
		return mContactsFilter;
	}

	private class ContactsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			// If there's nothing to filter on, return the original data for
			// your list
			if (constraint == null || constraint.length() == 0) {
				results.values = mContacts;
				results.count = mContacts.size();
			} else {
				ArrayList<Contact> filterResultsData = new ArrayList<Contact>();
				for (Contact c : mContacts) {
					// Both sides are upper-cased, so this is a case-insensitive substring test on
					// the name. Separator entries are matched by their header text like any
					// contact.
					if (c.mName.toUpperCase().contains(
							constraint.toString().toUpperCase())) {
						filterResultsData.add(c);
					}
				}
				results.values = filterResultsData;
				results.count = filterResultsData.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Now we have to inform the adapter about the new list
			// filtered
			mList = (ArrayList<Contact>) results.values;
			// Makes the list view requery getCount and redraw from the new list.
			notifyDataSetChanged();
			
		}

	}
}
