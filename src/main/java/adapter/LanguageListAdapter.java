/*
 * Shows a list of language names. Tapping a row saves the matching code under
 * "setting_app_language" in the "userSettings" preferences, then changeLocale applies the locale.
 * changeLocale sets the default locale, updates the application resources' configuration,
 * broadcasts to LocaleChangedReceiver and rebuilds the activity stack with UserSettings on top.
 * Titles and codes are parallel lists matched by position.
 */
package adapter;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.ArrayList;
import java.util.Locale;

import service.LocaleChangedReceiver;

import view.UserSettings;

public class LanguageListAdapter extends ArrayAdapter<String>
{
	String TAG = "lang-list";
	/**
	 * pLanguageCode must hold a code at every index of pLanguageTitle, because getCount counts
	 * titles only and a click reads the code at the same position.
	 */
	public LanguageListAdapter(Activity pActivity, ArrayList<String> pLanguageTitle, ArrayList<String> pLanguageCode)
	{
		super(pActivity, 0, pLanguageTitle);
		this.mContext = pActivity;
		this.mActivity = pActivity;
		this.mLanguageTitle = pLanguageTitle;
		this.mLanguageCode = pLanguageCode;
		// The click handler writes to these preferences and changeLocale reads back from them, so
		// both must use the same file and key.
		settings_prefs = mContext.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
	}
	
	private Context mContext;
	private Activity mActivity;
	private ArrayList<String> mLanguageTitle;
	private ArrayList<String> mLanguageCode;
	private SharedPreferences settings_prefs;
	 
	@Override
	public int getCount() {
	    return mLanguageTitle.size();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{

		final String languageTitle = getItem(position);
	     
	    if (convertView == null) 
	    {
	    	convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_list_item, parent, false);
	    }

	    TextView language_item = ((TextView) convertView.findViewById(R.id.language_item));
	    language_item.setText(languageTitle);

	    LinearLayout language_item_holder = ((LinearLayout) convertView.findViewById(R.id.language_item_holder));
	    language_item_holder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// commit writes synchronously and returns true on success; the locale changes only
				// then. The value must be saved first, because changeLocale checks the saved code
				// rather than its argument to decide whether to follow the system.
				if(settings_prefs.edit().putString("setting_app_language", mLanguageCode.get(position)).commit())
				{
					// an empty code means "follow the system language"
					if(mLanguageCode.get(position).equals(""))
					{
						changeLocale(Resources.getSystem().getConfiguration().locale.toString());
						
						Log.d(TAG, "From Setting, change to: "+Resources.getSystem().getConfiguration().locale.toString());
					}
					else
					{
						changeLocale(mLanguageCode.get(position));
						
						Log.d(TAG, "From Setting, change to: "+mLanguageCode.get(position));
					}
				}

			}
	    
		});
	    
	    return convertView;
	}
	
	public void changeLocale(String languageCode)
	{	
		Locale myLocale;
		
		// When the saved code is empty, the system locale is used and languageCode is ignored.
		if(settings_prefs.getString("setting_app_language", "").equals(""))
		{
			myLocale = Resources.getSystem().getConfiguration().locale;
		}
		else
		{	
			// Only zh_TW and zh_CN map to locales that carry a country. Any other code becomes the
			// language part of a new Locale with no country.
			if(languageCode.equals("zh_TW"))
				myLocale = Locale.TRADITIONAL_CHINESE;
			else if(languageCode.equals("zh_CN"))
				myLocale = Locale.SIMPLIFIED_CHINESE;
			else
				myLocale = new Locale(languageCode);	
		}
		
		// Setting the default locale and updating the application resources makes strings loaded
		// from now on resolve in the new language.
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		mActivity.getBaseContext().getApplicationContext().getResources().updateConfiguration(config, mActivity.getBaseContext().getResources().getDisplayMetrics());

		Intent changeLanguageIntent = new Intent(mContext, LocaleChangedReceiver.class);
		mContext.sendBroadcast(changeLanguageIntent);
		Log.d(TAG, "Sent broadcast to LocaleChangedReceiver");
		
		
		
		// TaskStackBuilder puts the manifest parents of UserSettings beneath it and starts them
		// all, so the visible activities are recreated with the new locale.
		Intent i = new Intent(mContext, UserSettings.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		stackBuilder.addParentStack(UserSettings.class);
		stackBuilder.addNextIntent(i);
		stackBuilder.startActivities();	
		
		Log.d(TAG, "restart Funa with User Settings page on top of stack");
	}
}
