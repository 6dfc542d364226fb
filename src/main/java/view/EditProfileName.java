/*
 * Lets the user edit a profile name passed in through the "Name" intent extra, and shows how many
 * of 15 characters remain as they type. The done button returns the edited name to the caller as a
 * RESULT_OK result. If nothing was typed it closes without setting a result, and if the field is
 * empty it stays open with a toast. The up arrow always closes without a result.
 */
package view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradaren.funa.R;

public class EditProfileName extends AppCompatActivity {
	private Toolbar mToolbar;
	private ActionBar actionBar;
	private EditText profile_name_editor;
	private TextView text_count;
	private String profileName;
	private Button btn_done_edit;
	/**
	 * Set by the text watcher on any edit and read by the done button to decide whether a result
	 * is returned.
	 */
	private boolean textChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile_name);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.title_edit_profile_name));
		setSupportActionBar(mToolbar);
		
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    
	    profileName = getIntent().getStringExtra("Name");
	        
	    profile_name_editor = (EditText) findViewById(R.id.profile_name_editor);
	    text_count = (TextView) findViewById(R.id.text_count);
	    btn_done_edit = (Button) findViewById(R.id.btn_done_edit);
	        
	    // The prefill runs before the watcher is attached below, so it does not set textChanged;
	    // only later user edits do.
	    profile_name_editor.setText(profileName);
	    // The remaining count is 15 minus the name length, so "Alice" shows 10; the watcher below
	    // recomputes it the same way after each edit.
	    text_count.setText("" +(15 - profileName.length()));
	    profile_name_editor.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        	text_count.setText("" + (15 - (profile_name_editor.getText().length())));
			}
	        
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	            
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	            textChanged = true;
	        }
	    }); 
	        
	        
	    btn_done_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// return the new name only if it is non-empty and was edited
				if ( (profile_name_editor.getText().length() > 0) && textChanged ) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("Name", profile_name_editor.getText().toString());
					setResult(RESULT_OK, returnIntent);
					finish();
				} else if ((profile_name_editor.getText().length() > 0) && !textChanged){
				    finish();
				} else {
					// An empty field keeps the screen open, whether or not it was edited.
					Toast.makeText(EditProfileName.this, getString(R.string.empty_name_toast), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onStop() {
		// call the superclass method first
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
