/*
 * Searchable list of countries built from the CountryCodes string array, whose entries have the
 * form "code,number,name". onCreate splits the array into three index-aligned lists for
 * CountryListAdapter. It then builds a map from letter to position and an A-to-Z side index that
 * scrolls the list to the first country for the tapped letter. The search action replaces the
 * toolbar title with a text field whose changes feed the adapter's filter. mMenu must be set by
 * onCreateOptionsMenu before the search item is handled.
 */
package view;

import adapter.CountryListAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CountryCodeList extends AppCompatActivity {

    private String TAG = "country-list";
    private Toolbar mToolbar;
    private Menu mMenu;
    private EditText searchBar;
    private ListView countryCodeList;
    /**
     * Parallel lists: the same index in all three describes one country, in array order, so they
     * are filled together only by filterCountryList.
     */
    private ArrayList<String> countryCodeNum = new ArrayList<>();
    private ArrayList<String> countryCode = new ArrayList<>();
    private ArrayList<String> countryName = new ArrayList<>();
    /**
     * Maps each first letter to its first row position; filled by getIndexList.
     */
    private Map<String, Integer> mapIndex;
    private CountryListAdapter mCountriesAdapter;
    /**
     * Runnable wrappers that just call the methods of the same name, so either side-index rebuild
     * can be passed wherever a Runnable is taken.
     */
    public Runnable displayIndex = new Runnable() {
        @Override
        public void run() {
            displayIndex();
        }
    };

    public Runnable displayIndexWithoutListener = new Runnable() {
        @Override
        public void run() {
            displayIndexWithoutListener();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code_list);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_search_country_list));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);



        String[] countryList = getResources().getStringArray(R.array.CountryCodes);

        // The lists must be filled before the adapter is built from them.
        filterCountryList(countryList);

        countryCodeList = (ListView) findViewById(R.id.countryCodeList);
        mCountriesAdapter = new CountryListAdapter(CountryCodeList.this, countryName, countryCodeNum, countryCode);
        countryCodeList.setAdapter(mCountriesAdapter);

        // getIndexList must run before displayIndex, because the index click handlers read
        // mapIndex.
        getIndexList(countryList);
        displayIndex();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_country_list, menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (item.getItemId()) {
            case android.R.id.home: {
                View view = getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                break;
            }
            // Shows the search field in the action bar, hides the search item so it cannot be
            // tapped again, and forces the keyboard open.
            case R.id.action_search: {

                ActionBar mActionBar = getSupportActionBar();
                mActionBar.setTitle("");
                mActionBar.setCustomView(R.layout.action_bar_search_country);
                mActionBar.setDisplayShowCustomEnabled(true);
                // getItem(0) assumes the search item is the first entry of the inflated menu.
                mMenu.getItem(0).setEnabled(false);
                mMenu.getItem(0).setVisible(false);

                searchBar = (EditText) mActionBar.getCustomView().findViewById(R.id.et_number);

                searchBar.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change refilters using the full current text and jumps back to the
                        // first row.
                        mCountriesAdapter.getFilter().filter(s.toString());
                        countryCodeList.setSelection(0);
                        Log.d(TAG, "Text Changed.");

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
                );
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                break;
            }

        }
        return true;
    }

    /**
     * Positions are array indices, and only the first row for each letter is kept, so in a
     * name-sorted array "A" maps to the first country starting with A. LinkedHashMap keeps the
     * letters in first-seen order.
     */
    private void getIndexList(String[] countryList) {
        mapIndex = new LinkedHashMap<>();
        for (int i = 0; i < countryList.length; i++) {
            String countryCode = countryList[i];
            // first letter of the country name, which follows the last comma
            String index = countryCode.substring(countryCode.lastIndexOf(",") + 1, countryCode.lastIndexOf(",") + 2);

            if (mapIndex.get(index) == null)
                mapIndex.put(index, i);
        }
    }

    /**
     * Rebuilds the side index from scratch, clearing the old views first so repeated calls do not
     * stack letters. A tapped letter with no entry in mapIndex is ignored.
     */
    public void displayIndex() {
        LinearLayout indexLayout = (LinearLayout) findViewById(R.id.sideIndex);

        indexLayout.removeAllViews();
        TextView textView;
        List<String> indexList = new ArrayList<String>(Arrays.asList("A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",")));

        for (String index : indexList) {
            textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
            textView.setText(index);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView selectedIndex = (TextView) v;

                    if (mapIndex.get(selectedIndex.getText()) != null) {
                        // The stored position is the country's index in the full array.
                        countryCodeList.setSelection(mapIndex.get(selectedIndex.getText()));
                    }


                }
            });
            indexLayout.addView(textView);
        }

    }

    /**
     * Same letters as displayIndex but with empty click handlers, so the index is shown and taps
     * do nothing.
     */
    public void displayIndexWithoutListener() {
        LinearLayout indexLayout = (LinearLayout) findViewById(R.id.sideIndex);

        indexLayout.removeAllViews();
        TextView textView;
        List<String> indexList = new ArrayList<String>(Arrays.asList("A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",")));

        for (String index : indexList) {
            textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
            textView.setText(index);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            indexLayout.addView(textView);
        }

    }

    /**
     * An entry "AF,93,Afghanistan" adds "+93", "AF" and "Afghanistan"; every entry needs at least
     * three fields, or the indexing throws.
     */
    private void filterCountryList(String[] countryList) {

        for (int i = 0; i < countryList.length; i++) {

            String[] s = countryList[i].split(",");
            countryCodeNum.add("+" + s[1]);
            countryCode.add(s[0]);
            countryName.add(s[2]);
        }
    }

    /**
     * Hides the keyboard only when some view has focus, because the window token comes from that
     * view.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
