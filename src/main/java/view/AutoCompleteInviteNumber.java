/*
 * Screen for completing a phone number that has no country code before sending an invite. It takes
 * "phone" and "name" extras and pre-fills a country code by matching the stored country against
 * the CountryCodes array. It also strips a repeated two-digit prefix from the number and lets the
 * user pick another code from CountryCodeList. The invite button returns code and number joined
 * together to the caller, as the "parseNum" extra with RESULT_OK; cancel or up closes without
 * setting a result.
 */
package view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradaren.funa.R;

public class AutoCompleteInviteNumber extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView mAutocompleteMessage;
    private String phoneNum;
    private String memberName;
    /**
     * Request code that onActivityResult matches to recognise the country picker's reply.
     */
    protected static final int PICK_COUNTRY_REQUEST_CODE = 1;
    private EditText mAutoCode;
    private EditText mAutoNum;
    private Button mInviteBtn;
    private Button mCancelBtn;
    private View mCountrySpinner;
    private SharedPreferences token_prefs;
    private SharedPreferences loc_prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autocomplete_invite_number);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_autocomplete_invitation));
        mAutocompleteMessage = (TextView)findViewById(R.id.autocomplete_message);
        mAutoCode = (EditText) findViewById(R.id.auto_code);
        mAutoNum = (EditText) findViewById(R.id.auto_num);
        mInviteBtn = (Button) findViewById(R.id.btn_done_invitation);
        mCancelBtn = (Button) findViewById(R.id.btn_cancel_invitation);
        mCountrySpinner = (View)findViewById(R.id.country_spinner);
        token_prefs = getSharedPreferences("token", Context.MODE_PRIVATE);
        loc_prefs = getSharedPreferences("location", Context.MODE_PRIVATE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Bundle extras = getIntent().getExtras();
        // All listeners are attached only inside this block, so without extras the buttons and the
        // code field do nothing.
        if(extras != null) {

            phoneNum = extras.getString("phone");
            memberName = extras.getString("name");
            mAutocompleteMessage.setText(getResources().getString(R.string.invite_family_nocountrycode_dialog_content, memberName));
            // Each entry has the form "code,number,name", the same layout CountryCodeList splits.
            String[] rl = getResources().getStringArray(R.array.CountryCodes);

            // The loop has no break: when several entries match either the "address" token value
            // or the stored "country", the last match in array order wins.
            for (int i = 0; i < rl.length; i++) {
                String[] g = rl[i].split(",");
                if (g[0].trim().equals(token_prefs.getString("address", ""))
                        || g[0].trim().equals(loc_prefs.getString("country", ""))) {
                    mAutoCode.setText("+"+g[1]);
                }
            }

            if (mAutoCode.getText().toString().length() > 0) {

                // Drops the code's leading "+" and compares the rest with the first two characters
                // of the number: code "+60" and phone "60123456789" leave "123456789". Only
                // two-digit codes can match here. The phone extra must be non-null and at least
                // two characters long.
                if (mAutoCode.getText().toString().substring(1).equals(phoneNum.substring(0, 2))) {
                    mAutoNum.setText(phoneNum.substring(2));
                } else {
                    mAutoNum.setText(phoneNum);
                }
            } else {
                mAutoNum.setText(phoneNum);
            }

            mInviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent parseNumIntent = new Intent();
                    // Code and number are joined with no separator, so "+60" and "123456789"
                    // become "+60123456789".
                    parseNumIntent.putExtra("parseNum", mAutoCode.getText().toString()+mAutoNum.getText().toString());
                    setResult(RESULT_OK, parseNumIntent);
                    // The keyboard is hidden before finish, as long as some view still holds
                    // focus.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    finish();

                }
            });

            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();

                }
            });

            // The code field and the spinner both open the same picker; its reply is handled in
            // onActivityResult.
            mAutoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), CountryCodeList.class);
                    startActivityForResult(intent, PICK_COUNTRY_REQUEST_CODE);
                }
            });

            mCountrySpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), CountryCodeList.class);
                    startActivityForResult(intent, PICK_COUNTRY_REQUEST_CODE);
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replaces the code field with the "countryNum" extra only for the picker's request code
        // and an OK result that carries data. Cancelling the picker leaves the code unchanged.
        if (requestCode == PICK_COUNTRY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            mAutoCode.setText(data.getStringExtra("countryNum"));

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up hides the keyboard and then closes the screen. Every item is reported as handled.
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
        }
        return true;
    }
}
