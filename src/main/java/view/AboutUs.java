/*
 * Screen that shows the installed version on a button, plus a link to the web site; the button's
 * look and action depend on whether a newer version has been recorded. onCreate puts the button in
 * the disabled up-to-date state. onResume then rechecks every time the screen is shown: it
 * compares the installed version from AppInfo with "latest_app_version" in the "config"
 * preferences and switches between the outdated and up-to-date states.
 */
package view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bradaren.funa.R;

import util.AppInfo;

public class AboutUs extends AppCompatActivity {

    private Toolbar mToolbar;
    /**
     * The "config" preferences, read in onResume to get the latest known version.
     */
    private SharedPreferences config_prefs;
    private TextView update_btn;
    private TextView funa_weblink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_about_us));
        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        // An elevation of 0 removes the toolbar's shadow.
        ViewCompat.setElevation(mToolbar, 0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        update_btn = (TextView) findViewById(R.id.update_btn);
        funa_weblink = (TextView) findViewById(R.id.funa_weblink);

        // Default state until onResume decides; the version and the message sit on two lines.
        update_btn.setText("V " + AppInfo.getVersionWithoutFiltering(this) + "\n" + getResources().getString(R.string.about_us_updated_msg));
        update_btn.setBackgroundResource(R.drawable.updated_btn);
        update_btn.setEnabled(false);
        ViewCompat.setElevation(update_btn, 0);

        funa_weblink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse("http://www.app-site.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // resolveActivity returns null when no app can open the page, and skipping
                // startActivity in that case avoids an ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs after onCreate and on every return to the screen, so a version saved in the meantime is
     * picked up. A positive comparison changes nothing and leaves the button as it was, which on
     * first show is the onCreate state.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A negative result means the installed version is older. The button then becomes enabled,
        // raised and green, and opens the store listing.
        if (AppInfo.versionCompare(AppInfo.getVersionWithoutFiltering(this), config_prefs.getString("latest_app_version", "")) < 0) {
            update_btn.setText("V " + AppInfo.getVersionWithoutFiltering(this) + "\n" + getResources().getString(R.string.about_us_outdated_msg));
            update_btn.setTextColor(ContextCompat.getColor(this, R.color.pastel_green));
            update_btn.setBackgroundResource(R.drawable.outdated_btn);
            update_btn.setEnabled(true);
            ViewCompat.setElevation(update_btn, 4);
            update_btn.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  final String appPackageName = "com.bradaren.funa";
                                                  Intent intent = new Intent(Intent.ACTION_VIEW);
                                                  // market: URI that opens the store listing for the
                                                  // fixed package name.
                                                  intent.setData(Uri.parse("market://details?id=" + appPackageName));
                                                  try {
                                                      startActivity(intent);
                                                  } catch (ActivityNotFoundException e) {
                                                  }
                                              }
                                          }
            );
        } else if (AppInfo.versionCompare(AppInfo.getVersionWithoutFiltering(this), config_prefs.getString("latest_app_version", "")) == 0) {
            update_btn.setText("V " + AppInfo.getVersionWithoutFiltering(this) + "\n" + getResources().getString(R.string.about_us_updated_msg));
            update_btn.setBackgroundResource(R.drawable.updated_btn);
            update_btn.setEnabled(false);
            ViewCompat.setElevation(update_btn, 0);
            update_btn.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                              }
                                          }
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.no_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen. Every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return true;
    }
}
