/*
 * Lists the device's phone contacts under first-letter header rows, marks each one against the
 * members stored in FunaDB, and lets the user pick one to invite as a family member. Tapping a
 * row, or creating a contact through the contacts app, leads to sendFamilyMemberInvitation, which
 * parses the number with libphonenumber. A number that parses in international form is confirmed
 * in a dialog. One that does not parse is handed to AutoCompleteInviteNumber, and its answer comes
 * back through onActivityResult. An accepted number ends the activity with RESULT_OK and the
 * extras nick, msisdn (E.164 without the plus) and country. The fields number, nick and
 * newContactDone carry state between these callbacks.
 */
package view;

import adapter.ContactsAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.bradaren.funa.R;

import java.util.ArrayList;

import model.Contact;
import model.FunaDB;
import model.User;

import util.PromptUserDialog;

public class InviteFamily extends AppCompatActivity {
	/**
	 * Extra key put on the insert-contact intent in onOptionsItemSelected, asking the contacts app
	 * to return here once the new contact is saved.
	 */
	public static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";

	private Toolbar mToolbar;
	private EditText mcc;
	private EditText et_number;
	private EditText tv_number;

	/**
	 * Set in onCreateOptionsMenu; the search action reads item 0 from it, so the menu must be
	 * created before that item is handled.
	 */
	private Menu menu;

	private SharedPreferences token_prefs;
	private SharedPreferences loc_prefs;

	private FunaDB db;
	/**
	 * Members read from FunaDB; every contact number is compared against this list to mark rows as
	 * added or pending.
	 */
	private ArrayList<User> list;

	private ListView listview;
	/**
	 * Rows behind the adapter, header rows and contact rows interleaved;
	 * refreshInviteFamilyContact clears and refills this same list object instead of assigning a
	 * new one.
	 */
	private ArrayList<Contact> mContacts;
	private ContactsAdapter adapter;
	/**
	 * Column order is significant: indices 0 to 3 are used below to look up the id, name, number
	 * and photo columns.
	 */
	private String[] mProjection;
	protected static final String TAG = "invite-family";

	/**
	 * number and nick hold the contact currently being invited; they are set on tap or in
	 * sendFamilyMemberInvitation and read later by the dialog callback and the
	 * AUTO_COMPLETE_INVITATION result.
	 */
	private String number;
	private String nick;

    // Get an instance of the libphonenumber
    private PhoneNumberUtil phoneUtil;
    /**
     * Request codes that tell onActivityResult which started activity is answering.
     */
    private static final int ADD_CONTACT = 99;
    private static final int AUTO_COMPLETE_INVITATION = 98;
    /**
     * Parse results from the direct path and the auto-complete path respectively; each is null
     * when parsing threw.
     */
    private Phonenumber.PhoneNumber swissNumberProto;
    private Phonenumber.PhoneNumber parseNumObj;
    /**
     * False from launching the add-contact screen until the list is rebuilt; both onResume and
     * onActivityResult check it, so the rebuild runs once whichever path gets there first.
     */
    private boolean newContactDone = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_family);
		// MODE_PRIVATE is the static Context constant, reached here through an instance.
		loc_prefs = getSharedPreferences("location", getApplicationContext().MODE_PRIVATE);
		token_prefs = getSharedPreferences("token", getApplicationContext().MODE_PRIVATE);

		//Set Toolbar for your activity
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.title_invite_family));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		db = new FunaDB(this);
		// Members are loaded before the contact query because the loop below needs them for every
		// row.
		list = db.get_members();

		listview = (ListView) findViewById(R.id.list);
		mProjection = new String[] {
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
		// Initiate a query to the phone contacts
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, mProjection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

		int contactID = cursor.getColumnIndex(mProjection[0]);
		int contactName = cursor.getColumnIndex(mProjection[1]);
		int contactNum = cursor.getColumnIndex(mProjection[2]);
		int contactPic = cursor.getColumnIndex(mProjection[3]);

		mContacts = new ArrayList<Contact>();
		// Counts contact rows already processed; zero means the next usable row gets a header
		// unconditionally.
		int count = 0;
		while (cursor.moveToNext()) {
			boolean needsHeader = false;
			String _id = cursor.getString(contactID);
			String _name = cursor.getString(contactName);
			String _number = cursor.getString(contactNum);
			String _uri = cursor.getString(contactPic);
			Contact contact = null;
			char[] nameChars;
			// First row: a null name skips the row without incrementing count, so the following
			// row is again treated as the first.
			if (count == 0) {
				needsHeader = true;
				if (_name == null || _name.isEmpty()) //防止有的名称为null 导致空指针异常
					continue;
				nameChars = _name.toCharArray();
			}
			else {
				// Steps back to read the previous row's name, then forward again so the loop's
				// moveToNext continues from the right place; e.g. "Anna" then "Ben" gives 'A' !=
				// 'B', so a "B" header goes in before Ben. Characters are compared exactly, so
				// "anna" and "Anna" count as different letters.
				cursor.moveToPrevious();
				String preName = cursor.getString(contactName);
				cursor.moveToNext();
				if (_name == null || _name.isEmpty())
					continue;
				char[] prevNameChars = preName == null ? new char[0] : preName.toCharArray();
				nameChars = _name.toCharArray();
				if (prevNameChars.length == 0 || nameChars[0] != prevNameChars[0]) {
					needsHeader = true;
				}
			}
			if (needsHeader) {
				//添加大写字母类
				contact = new Contact(null, String.valueOf(nameChars[0]), null, null, needsHeader, false, false);
				mContacts.add(contact);
			}

			boolean isAdded = false;
			boolean isPending = false;
			// Scans every member without breaking; isAdded is set if any number matches under
			// PhoneNumberUtils.compare, and isPending if any matching member has state 0.
			for (int i=0;i<list.size();i++) {
				if (PhoneNumberUtils.compare(_number, list.get(i).getPhone())) {
					isAdded = true;
					if (list.get(i).getState() == 0) {
						isPending = true;
					}
				}
			}

			// Three outcomes map onto the last two constructor flags: added and pending gives
			// (true, true), added only gives (true, false), and no match gives (false, false).
			if (isAdded) {
				if (isPending) {
					contact = new Contact(_id, _name, _number, _uri, false, true, true);
				}
				else {
					contact = new Contact(_id, _name, _number, _uri, false, true, false);
				}
			}
			else
				contact = new Contact(_id, _name, _number, _uri, false, false, false);

			mContacts.add(contact);
			count++;
		}

		cursor.close();

		adapter = new ContactsAdapter(this, mContacts);
		listview.setAdapter(adapter);

		// Only rows flagged neither added nor pending start an invitation; taps on other contact
		// rows do nothing.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The item at position is fetched from the adapter on every check, so the result
				// follows whatever the adapter returns for that position, for example while a
				// filter is active.
				if (!((Contact) parent.getAdapter().getItem(position)).mIsPending && !((Contact) parent.getAdapter().getItem(position)).mIsAdded) {
					number = ((Contact) parent.getAdapter().getItem(position)).getmNumber();
					nick = ((Contact) parent.getAdapter().getItem(position)).getmName();
					sendFamilyMemberInvitation(nick, number);
				}
			}
		});

	}

	/*
     * Handling Sony resume
     *
     */
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list after returning from the add-contact screen if onActivityResult has
		// not already done it.
		if (!newContactDone) {
			Log.d(TAG, "Sony handling on resume.");
			refreshInviteFamilyContact();
			adapter.notifyDataSetChanged();
			newContactDone = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Each entry of R.array.CountryCodes is split on commas, and its second field is parsed as an
	 * int and compared with the number's country code; e.g. an entry whose second field is "44"
	 * accepts any number with country code 44. A null number returns false.
	 */
	public boolean isValidCountryCode(Phonenumber.PhoneNumber pNumber) {
		if (pNumber != null) {
			String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
			for (int i=0;i< countryCodes.length; i++) {
				String[] s = countryCodes[i].split(",");
				if (pNumber.getCountryCode() == Integer.parseInt(s[1])) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_add_family, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so all selections count as consumed here.
		super.onOptionsItemSelected(item);
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		switch(item.getItemId())
		{
		// The keyboard is hidden before finishing so it does not stay open over the previous
		// screen.
		case android.R.id.home:
			View view = this.getCurrentFocus();
			if (view != null) {  
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			this.finish();
			break;
		// Search swaps the title for a custom view holding et_number and hides menu item 0 so it
		// cannot be opened again. Each text change filters the adapter with the whole current
		// text.
		case R.id.action_search:
			final ActionBar mActionBar = getSupportActionBar();
			mActionBar.setTitle("");
			mActionBar.setCustomView(R.layout.action_bar_add_family_search);
			mActionBar.setDisplayShowCustomEnabled(true);
			menu.getItem(0).setEnabled(false);
			menu.getItem(0).setVisible(false);
			et_number = (EditText) mActionBar.getCustomView().findViewById(R.id.et_number);
			et_number.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					adapter.getFilter().filter(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

			});
			// Forces the soft keyboard up so the user can type into the search field at once.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
		// Opens the contacts app's insert screen. Clearing newContactDone afterwards makes
		// onResume rebuild the list even if no usable result arrives.
		case R.id.action_add:
			// Creates a new Intent to insert a contact
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			// Sets the MIME type to match the Contacts Provider
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.setData(ContactsContract.Contacts.CONTENT_URI);
			/*
			 * Inserts new data into the Intent. This data is passed to the
			 * contacts app's Insert screen
			 */
			intent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED,
				true);
			// Send out the request
			this.
			startActivityForResult(intent, ADD_CONTACT);
            newContactDone = false;
			Log.d(TAG, "Start activity for result - add contact");
			break;
		}
		return true;   
	}

	/*
	 * Add Family Member (from Contacts)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// Decide what to do based on the original request code
		switch (requestCode) {
            case (ADD_CONTACT) : {
                // If the request was successful...
                if (resultCode == Activity.RESULT_OK) {
                    if (returnIntent != null) {
                        // Look up the name and mobile number of the newly created contact
                        Uri newContact = returnIntent.getData();
                        // Both the display name and a mobile-typed number must be found. Each
                        // retrieve call runs a fresh provider query, so this block queries the
                        // same contact several times. If either is missing, the user is prompted
                        // through PromptUserDialog with the name, which may be null.
                        if ((retrieveContactName(newContact) != null) && (retrieveContactNumber(newContact) != null)) {
                            Log.d(TAG, "add new contact return " + retrieveContactName(newContact) + " " + retrieveContactNumber(newContact));
                            refreshInviteFamilyContact();
                            adapter.notifyDataSetChanged();
                            sendFamilyMemberInvitation(retrieveContactName(newContact), retrieveContactNumber(newContact));
                            newContactDone = true;
                        }
                        else {
                            PromptUserDialog.addNewContact(this, retrieveContactName(newContact));
                        }
                    }
                    else {
                        // RESULT_OK without data still rebuilds the list if the add-contact flow
                        // is outstanding; a cancelled result does nothing here and leaves the
                        // rebuild to onResume.
                        if (!newContactDone) {
                            Log.d(TAG, "Sony handling on result.");
                            refreshInviteFamilyContact();
                            adapter.notifyDataSetChanged();
                            newContactDone = true;
                        }
                    }
                }
                break;
            }
            case (AUTO_COMPLETE_INVITATION) : {
                if (resultCode == Activity.RESULT_OK) {
                    if (returnIntent != null) {
                        phoneUtil = PhoneNumberUtil.getInstance();
                        String pParseNum = returnIntent.getStringExtra("parseNum");
                        Log.d(TAG, "Auto-Complete parseNum:" + pParseNum);
                        // A leading '+' is added because parsing with a null region only accepts
                        // numbers in international form.
                        if (!pParseNum.startsWith("+")) {
                            pParseNum = "+".concat(pParseNum);
                        }
                        try {
                            parseNumObj = phoneUtil.parse(pParseNum, null);
                        } catch (NumberParseException e) {
                            e.printStackTrace();
                            parseNumObj = null;

                        }
                        // Accepted only if the number is valid and typed MOBILE or
                        // FIXED_LINE_OR_MOBILE, and its country code appears in CountryCodes.
                        // msisdn drops the '+' from E.164, e.g. "+12025550123" becomes
                        // "12025550123".
                        if ((parseNumObj != null) && (phoneUtil.isValidNumber(parseNumObj)) && (phoneUtil.getNumberType(parseNumObj) == PhoneNumberUtil.PhoneNumberType.MOBILE || phoneUtil.getNumberType(parseNumObj) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {
                            Log.d(TAG, "Phone Type: " + (phoneUtil.getNumberType(parseNumObj)) + " " + number);
                            if (isValidCountryCode(parseNumObj)) {
                                pParseNum = phoneUtil.format(parseNumObj, PhoneNumberUtil.PhoneNumberFormat.E164);
                                Intent intent = new Intent();
                                intent.putExtra("nick", nick);
                                intent.putExtra("msisdn", pParseNum.substring(1));
                                intent.putExtra("country", phoneUtil.getRegionCodeForNumber(parseNumObj));
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                // Unsupported country: the dialog title shows the number field,
                                // the number originally passed to sendFamilyMemberInvitation, not
                                // the auto-completed one.
                                Dialog dialog = new MaterialDialog.Builder(this)
                                        .title(getResources().getString(R.string.sorry_dialog_title))
                                        .customView(R.layout.custom_login_dialog, false)
                                        .positiveText(getResources().getString(R.string.ok_dialog_action))
                                        .show();
                                TextView title = (TextView) dialog.findViewById(R.id.tv_title);
                                title.setText(number);
                                TextView description = (TextView) dialog.findViewById(R.id.tv_description);
                                description.setText(getResources().getString(R.string.add_unsupported_dialog_content));
                            }
                        } else if ((parseNumObj != null) && (phoneUtil.getNumberType(parseNumObj) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
                            new MaterialDialog.Builder(this)
                                    .title(getResources().getString(R.string.add_invalidmobile_dialog_title))
                                    .content(pParseNum + "\n" + getResources().getString(R.string.add_invalidmobile_dialog_content))
                                    .positiveText(getResources().getString(R.string.ok_dialog_action))
                                    .show();
                        } else {
                            new MaterialDialog.Builder(this)
                                    .title(getResources().getString(R.string.autocomplete_failed_dialog_title))
                                    .content(getResources().getString(R.string.autocomplete_failed_dialog_content, nick, pParseNum))
                                    .positiveText(getResources().getString(R.string.ok_dialog_action))
                                    .show();
                        }
                    }
                }
                break;
            }
		}
	}

	/**
	 * Hides the keyboard, stores nick and number, then parses with a null region, which succeeds
	 * only for numbers written with '+' and a country code. On success, a supported mobile number
	 * gets a confirmation dialog and anything else gets a fixed-line or unsupported-country
	 * message. On failure, AutoCompleteInviteNumber is started to complete the number.
	 */
	public void sendFamilyMemberInvitation(String pNickName, String pContactNum) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            Log.d(TAG, "hide soft keyboard");
        }
        number = pContactNum;
        nick = pNickName;
        // Get an instance of the libphonenumber library
        phoneUtil = PhoneNumberUtil.getInstance();
        try {
            swissNumberProto = phoneUtil.parse(number, null);
        } catch (NumberParseException e) {
            swissNumberProto = null;
            e.printStackTrace();
        }
        if (swissNumberProto != null) { // It has valid country code with plus sign.
            Log.d(TAG, "it has valid country code with plus sign");
            if ((isValidCountryCode(swissNumberProto)) && (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.MOBILE ||
                    phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {
                Log.d(TAG, "Phone Type: " + (phoneUtil.getNumberType(swissNumberProto)) + " " + number);
                // number is replaced by its E.164 form, so the dialog shows the normalized number
                // and substring(1) later strips exactly the '+'.
                number = phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.add_confirm_dialog_title))
                        .content(getResources().getString(R.string.add_confirm_dialog_content, nick, number))
                        .positiveText(getResources().getString(R.string.yes_dialog_action))
                        .negativeText(getResources().getString(R.string.no_dialog_action))
                        .callback(new MaterialDialog.ButtonCallback() {
                            // Only the positive button returns a result and finishes; no callback
                            // is set for the negative button.
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Intent intent = new Intent();
                                intent.putExtra("nick", nick);
                                intent.putExtra("msisdn", number.substring(1));
                                intent.putExtra("country", phoneUtil.getRegionCodeForNumber(swissNumberProto));
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }).show();

            } else {
                Log.d(TAG, "Phone Type: " + (phoneUtil.getNumberType(swissNumberProto)) + " " + number);
                // FIXED_LINE is reported separately only when the country is supported; every
                // other case falls to the unsupported message.
                if ((isValidCountryCode(swissNumberProto)) && (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
                    new MaterialDialog.Builder(this)
                            .title(getResources().getString(R.string.sorry_dialog_title))
                            .content(number + "\n" + getResources().getString(R.string.add_invalidmobile_dialog_content))
                            .positiveText(getResources().getString(R.string.ok_dialog_action))
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(getResources().getString(R.string.sorry_dialog_title))
                            .content(number + "\n" + getResources().getString(R.string.add_unsupported_dialog_content))
                            .positiveText(getResources().getString(R.string.ok_dialog_action))
                            .show();
                }
            }
        } else {    // it doesn't have country code or plus sign.
            Log.d(TAG, "it doesn't have country code or plus sign");
            // The raw number and name are passed on; the answer comes back under
            // AUTO_COMPLETE_INVITATION with the extra "parseNum".
            final Intent autoCompleteIntent = new Intent(getApplicationContext(), AutoCompleteInviteNumber.class);
            autoCompleteIntent.putExtra("name", nick);
            autoCompleteIntent.putExtra("phone", number);
            startActivityForResult(autoCompleteIntent, AUTO_COMPLETE_INVITATION);
        }
    }

	/*
	 * Get the contact Number after create a new contact.
	 */
	private String retrieveContactNumber(Uri pNewContact) {
		// Runs two queries: the contact's _ID from the returned URI, then Phone rows for that id
		// restricted to TYPE_MOBILE. The first mobile number found is returned, or null if the
		// contact has none. Each cursor is closed after its single read.
		String contactNumber = null;
		String contactID = null;
		// getting contacts ID
		Cursor cursorID = getContentResolver().query(pNewContact, new String[] {ContactsContract.Contacts._ID}, null, null, null);
		if (cursorID.moveToFirst()) {
			contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
		}
		cursorID.close();

		Log.d(TAG, "Contact ID: " + contactID);

		// Using the contact ID now we will get contact phone number
		Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},

			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
			ContactsContract.CommonDataKinds.Phone.TYPE + " = " +
			ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactID},
			null);
		if (cursorPhone.moveToFirst()) {
			contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		cursorPhone.close();
		Log.d(TAG, "Contact Phone Number: " + contactNumber);
		return contactNumber;
	}

	/*
	 * Get the contact ID after create a new contact.
	 */
	private String retrieveContactID(Uri pNewContact) {
		// Same _ID lookup as the first step of retrieveContactNumber; returns null when the URI
		// yields no rows.
		String contactID = null;
		// getting contacts ID
		Cursor cursorID = getContentResolver().query(pNewContact, new String[] {ContactsContract.Contacts._ID}, null, null, null);
		if (cursorID.moveToFirst()) {
			contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
		}
		cursorID.close();

		Log.d(TAG, "Contact ID: " + contactID);
		return contactID;
	}

	/*
	 * Get the contact Name after create a new contact.
	 */
	private String retrieveContactName(Uri pNewContact) {
		// Queries the contact URI with a null projection, so all columns are returned, and reads
		// DISPLAY_NAME from the first row; returns null when there are no rows.
		String contactName = null;
		// querying contact data store
		Cursor cursor = getContentResolver().query(pNewContact, null, null, null, null);
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		cursor.close();
		Log.d(TAG, "Contact Name: " + contactName);
		return contactName;
	}

    /**
     * Repeats the list build from onCreate: it reopens FunaDB and reloads members so that recent
     * invitations change the added and pending flags, then clears and refills mContacts. The
     * caller must call notifyDataSetChanged afterwards.
     */
    private void refreshInviteFamilyContact() {
        db = new FunaDB(this);
        list = db.get_members();
        listview = (ListView) findViewById(R.id.list);
        mProjection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
        // Initiate a query to the phone contacts
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, mProjection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        int contactID = cursor.getColumnIndex(mProjection[0]);
        int contactName = cursor.getColumnIndex(mProjection[1]);
        int contactNum = cursor.getColumnIndex(mProjection[2]);
        int contactPic = cursor.getColumnIndex(mProjection[3]);

        // Cleared in place rather than reassigned, so the list object given to the adapter in
        // onCreate is the one refilled.
        mContacts.clear();
        int count = 0;

        while (cursor.moveToNext()) {
            boolean needsHeader = false;
            String _id = cursor.getString(contactID);
            String _name = cursor.getString(contactName);
            String _number = cursor.getString(contactNum);
            String _uri = cursor.getString(contactPic);
            Contact contact = null;
            char[] nameChars;
            if (count == 0) {
                needsHeader = true;
                if (_name == null || _name.isEmpty()) //防止有的名称为null 导致空指针异常
                    continue;
                nameChars = _name.toCharArray();
            }
            else {
                cursor.moveToPrevious();
                String preName = cursor.getString(contactName);
                cursor.moveToNext();
                if (_name == null || _name.isEmpty())
                    continue;
                char[] prevNameChars = preName == null ? new char[0] : preName.toCharArray();
                nameChars = _name.toCharArray();
                if (prevNameChars.length == 0 || nameChars[0] != prevNameChars[0]) {
                    needsHeader = true;
                }
            }
            if (needsHeader) {
                //添加大写字母类
                contact = new Contact(null, String.valueOf(nameChars[0]), null, null, needsHeader, false, false);
                mContacts.add(contact);
            }

            boolean isAdded = false;
            boolean isPending = false;
            for (int i=0;i<list.size();i++) {
                if (PhoneNumberUtils.compare(_number, list.get(i).getPhone())) {
                    isAdded = true;
                    if (list.get(i).getState() == 0) {
                        isPending = true;
                    }
                }
            }

            if (isAdded) {
                if (isPending) {
                    contact = new Contact(_id, _name, _number, _uri, false, true, true);
                }
                else {
                    contact = new Contact(_id, _name, _number, _uri, false, true, false);
                }
            }
            else
                contact = new Contact(_id, _name, _number, _uri, false, false, false);

            mContacts.add(contact);
            count++;
        }
        cursor.close();
    }
}
