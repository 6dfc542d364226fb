/*
 * Shows the entries of R.array.language_list in a list. Each entry is split into parallel title
 * and code lists, which are handed together to LanguageListAdapter, so the title and the code at
 * the same index belong to the same language.
 */
package view;

import adapter.LanguageListAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bradaren.funa.R;

import java.util.ArrayList;

public class LanguageSettings extends AppCompatActivity {

    private Toolbar mToolbar;
    private final String TAG = "language-settings";
    private SharedPreferences settings_prefs;
    private String mLocale;
    private ArrayList<LanguageListAdapter> x = new ArrayList<LanguageListAdapter>();
    private ListView mLangListView;
    private ArrayList<String> languageList = new ArrayList<String>();
    private ArrayList<String> languageTitle = new ArrayList<String>();
    private ArrayList<String> languageCode = new ArrayList<String>();
    private LinearLayout mLanguage;
    private LanguageListAdapter mLanguageAdapter;
    private ListView mLanguageListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_list);
        //Set Toolbar for your activity
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_language_settings));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Preferences are opened under "userSettings"; the shown code only opens them.
        settings_prefs = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        String[] language_list = getResources().getStringArray(R.array.language_list);
        // Must run before the adapter is built, because the adapter receives the title and code
        // lists it fills.
        splitLanguageList(language_list);

        mLangListView = (ListView) findViewById(R.id.custom_listview_example);

        mLanguageAdapter = new LanguageListAdapter(this, languageTitle, languageCode);
        mLangListView.setAdapter(mLanguageAdapter);
    }

    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Home finishes the activity; every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    /**
     * An entry with no comma becomes the localized default label with an empty code. Any other
     * entry is split as title and code and trimmed, e.g. "English, en" gives "English" and "en".
     * Fields after the second are ignored.
     */
    private void splitLanguageList(String[] pLanguageList) {
        for (int i=0;i<pLanguageList.length;i++) {
            String[] s = pLanguageList[i].split(",");
            if (s.length == 1) {
                languageTitle.add(getResources().getString(R.string.user_setting_language_default));
                languageCode.add("");
            } else {
                languageTitle.add(s[0].trim());
                languageCode.add(s[1].trim());
            }
        }
    }

}
