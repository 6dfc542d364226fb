/*
 * Lets the user edit a profile email passed in through the "Email" intent extra. The done button
 * returns the edited email to the caller under "Email" as a RESULT_OK result. If nothing was typed
 * it closes without setting a result, and an empty or malformed address keeps it open with a
 * toast. The up arrow always closes without a result.
 */
package view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradaren.funa.R;

import util.ValidationUtil;

public class EditProfileEmail extends AppCompatActivity {
	private Toolbar mToolbar;
	private EditText profile_email_editor;
	private String profileEmail;
	private Button btn_done_edit;
	/**
	 * Set by the text watcher on any edit and read by the done button to decide whether a result
	 * is returned.
	 */
	private boolean textChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile_email);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.title_edit_profile_email));
		setSupportActionBar(mToolbar);

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);

	    // EditMember puts the shown email in as the TextView's CharSequence.
	    CharSequence email = getIntent().getCharSequenceExtra("Email");
	    profileEmail = email != null ? email.toString() : "";

	    profile_email_editor = (EditText) findViewById(R.id.profile_email_editor);
	    btn_done_edit = (Button) findViewById(R.id.btn_done_edit);

	    // The prefill runs before the watcher is attached below, so it does not set textChanged;
	    // only later user edits do.
	    profile_email_editor.setText(profileEmail);
	    profile_email_editor.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {}

	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	            textChanged = true;
	        }
	    });

	    btn_done_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = profile_email_editor.getText().toString().trim();
				// return the new email only if it is a valid address and was edited
				if (email.length() == 0) {
					Toast.makeText(EditProfileEmail.this, getString(R.string.empty_email_toast), Toast.LENGTH_SHORT).show();
				} else if (!ValidationUtil.isValidEmail(email)) {
					Toast.makeText(EditProfileEmail.this, getString(R.string.invalid_email_toast), Toast.LENGTH_SHORT).show();
				} else if (textChanged) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("Email", email);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);
	    // Only the home (up) item is handled; returning true marks every item as consumed.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            break;
	    }
	    return true;
	}
}
