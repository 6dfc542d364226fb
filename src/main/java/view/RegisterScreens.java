package view;

import adapter.RegisterAdapter;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bradaren.funa.R;
import com.viewpagerindicator.PageIndicator;

import library.CustomViewPager;

public class RegisterScreens extends FragmentActivity {

    RegisterAdapter mAdapter;
    static CustomViewPager mPager;
    private int current_page = 0;
    protected static final String TAG = "register-screen";
    private SharedPreferences user_prefs;

    View step_progress_line;
    private float scale;
    private int initialWidth, initialHeight;
    // tags of the fragments hosted by the pager
    String CompleteRegisterFragment;
    String VerificationFragment;
    String ProfileFragment;

    PageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_register);

        // User-Prefs
        user_prefs = getSharedPreferences("Users", MODE_PRIVATE);

        // Progressbar
        step_progress_line = (View) findViewById(R.id.step_progress_line);
        initialWidth = step_progress_line.getWidth();
        initialHeight = step_progress_line.getHeight();

        // Progressbar - scale related property
        scale = this.getApplicationContext().getResources().getDisplayMetrics().density;


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mAdapter = new RegisterAdapter(getSupportFragmentManager());
        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setPagingEnabled(false);
        mPager.setAdapter(mAdapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            // Update the progress line and the current step on page switching
            public void onPageSelected(int currentPage) {
                String fragmentTag;
                VerificationFragment registerVerification;
                switch(currentPage) {
                    case 0:
                        current_page = 0;
                        setProgressLine(1);
                        showKeyboard();
                        break;
                    case 1:
                        current_page = 1;
                        // find fragment by tag to start its timer
                        fragmentTag = getVerificationFragment();
                        registerVerification = (VerificationFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                        registerVerification.startTimer();
                        registerVerification.registerReceiver();
                        setProgressLine(2);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        if (mPager != null && mPager.getContext() == this) {
            mPager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        switch(current_page) {
            case 1:
                // stop the verification step and return to the first page
                String fragmentTag = getVerificationFragment();
                VerificationFragment verificationFragment = (VerificationFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                verificationFragment.stopReceiver();
                verificationFragment.stopTimer();
                mPager.setCurrentItem(0, true);
                break;
            case 2:
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    public void setCompleteRegisterFragment(String tag) {
        CompleteRegisterFragment = tag;
    }

    public String getCompleteRegisterFragment() {
        return CompleteRegisterFragment;
    }

    public void setVerificationFragment(String tag) {
        VerificationFragment = tag;
    }

    public String getVerificationFragment() {
        return VerificationFragment;
    }

    public void showKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void setProgressLine(int pProgressNum) {
        ViewGroup.LayoutParams layoutParams = step_progress_line.getLayoutParams();
        layoutParams.width = (int)(pProgressNum * 120 * scale + 0.5f);
        step_progress_line.setLayoutParams(layoutParams);
    }
}
