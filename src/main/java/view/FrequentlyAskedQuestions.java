/*
 * Shows the frequently asked questions as a bundled HTML page in a WebView, choosing a translated
 * page from the device's default locale. JavaScript and pinch zoom are enabled, and the on-screen
 * zoom buttons are hidden. The up arrow closes the screen.
 */
package view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.bradaren.funa.R;

import java.util.Locale;

public class FrequentlyAskedQuestions extends AppCompatActivity {
	private static final String TAG = "faq-screen";
	private Toolbar mToolbar;
	private WebView mWebView;
	private String mLocale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);	
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.title_faq));
		setSupportActionBar(mToolbar);
		
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);

		mWebView = (WebView) findViewById(R.id.faq_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		
		// get locale
		mLocale = Locale.getDefault().toString();
		int scriptStart = mLocale.indexOf("_#");
		if (scriptStart >= 0) {
			mLocale = mLocale.substring(0, scriptStart).replaceAll("_+$", "");
		}
		Log.d(TAG, Locale.getDefault().toString());
		
		// Matching is on the locale string without any script tag, such as "ja_JP" or plain "ja", so any form not
		// listed here, for example "en_US", loads the default page.
		switch (mLocale){
			case "ms_MY":
			case "ms":
				mWebView.loadUrl("file:///android_asset/index-mobile-ms.html");
				break;
				
			case "in_ID":
			case "in":
				mWebView.loadUrl("file:///android_asset/index-mobile-in.html");
				break;
				
    		// Tagalog and Filipino codes, including "fil_PH" below, all load the same tl page.
    		case "tl_PH":
    		case "tl":
    			mWebView.loadUrl("file:///android_asset/index-mobile-tl.html");
    			break;
    			
    		case "fil_PH":
    			mWebView.loadUrl("file:///android_asset/index-mobile-tl.html");
    			break;
    		
    		case "ja_JP":
    		case "ja":
				mWebView.loadUrl("file:///android_asset/index-mobile-ja.html");
				break;
				
    		// Hong Kong, Taiwan and bare "zh" share the zh_TW page; only the exact string "zh_CN"
    		// gets the zh_CN page.
    		case "zh_HK":
    		case "zh_TW":
    		case "zh":
				mWebView.loadUrl("file:///android_asset/index-mobile-zh_TW.html");
				break;
				
    		case "zh_CN":
    			mWebView.loadUrl("file:///android_asset/index-mobile-zh_CN.html");
    			break;
    			
    		case "ko_KR":
    		case "ko":
    			mWebView.loadUrl("file:///android_asset/index-mobile-ko.html");
    			break;
    			
    		case "vi_VN":
    		case "vi":
    			mWebView.loadUrl("file:///android_asset/index-mobile-vi.html");
    			break;
    			
    		// Both listed Myanmar region codes and bare "my" load the same page.
    		case "my_ZG":
    		case "my_MM":
    		case "my":
    			mWebView.loadUrl("file:///android_asset/index-mobile-my.html");
    			break;

			default:
				mWebView.loadUrl("file:///android_asset/index-mobile.html");
				break;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the no_action menu resource; only the up arrow is handled below.
		getMenuInflater().inflate(R.menu.no_action, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returning true marks every item as handled, including ones the switch ignores.
	    super.onOptionsItemSelected(item);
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
