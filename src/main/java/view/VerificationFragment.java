/*
 * Runs the SMS verification step of registration. On a device with telephony, startTimer shows a
 * progress wheel and a 30 second countdown while the receiver waits for a local broadcast with
 * action "verify" carrying "v_code". When a code arrives, or on timeout or skip, the screen
 * switches to manual entry through skipLoadingTimer. A code from the broadcast, the OK button or
 * the Enter key is sent with PostVerificationCode, and resending goes through a confirmation
 * dialog. The timer, the receiver, msisdn and the view fields are shared by all these paths, and
 * registerReceiver must run before a broadcast can be handled.
 */
package view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import java.util.ArrayList;

import library.CustomViewPager;

import model.User;

import util.GetAllGeofence;
import util.PhoneUtil;
import util.PostToken;
import util.PostVerificationCode;
import util.ResendVerificationSMS;

public class VerificationFragment extends Fragment {

    protected static final String TAG = "verification-fragment";
    CustomViewPager mPager;
    Button btn_skip_loading, btn_ok, btn_resend;
    EditText et_vcode;
    int mNum;
    String msisdn = null;
    private Toolbar mToolbar;
    private TextView tv_count_down;
    private FrameLayout funaProgresswheel;
    private CountDownTimer timer;
    private SharedPreferences token_prefs;
    /**
     * Total wait is 30000 ms with a tick every 1000 ms, so the countdown text steps from about 30
     * down to 1 seconds.
     */
    private static final long DURATION = 30000;
    private static final long INTERVAL = 1000;
    private ActionBar actionBar;
    private LocalBroadcastManager broadcastManager;

    private Handler mHandler = new Handler();

    private boolean receivedVCode = false;
    /**
     * isUserExist is read only in postToken, where it decides whether to open the home screen when
     * no token is stored.
     */
    private boolean isUserExist = false, isUserSwitched = false;
    private boolean isSMSExist = true;
    /**
     * Stops the countdown and unregisters itself before handling the code, so a later "verify"
     * broadcast is ignored. It then fills the field and posts the code at once, without the user
     * pressing OK.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("verify")) {
                stopTimer();
                stopReceiver();

                tv_count_down.setText(getResources().getString(R.string.verify_acquired_code_content));

                et_vcode.setText(intent.getStringExtra("v_code"));
                new PostVerificationCode(getActivity(), VerificationFragment.this, et_vcode.getText().toString()).execute();
            }
        }
    };

    /**
     * The number goes into the arguments Bundle so it survives fragment recreation; onCreate reads
     * it back.
     */
    public static VerificationFragment newInstance(int num) {
        VerificationFragment f = new VerificationFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 1 when the fragment was created without arguments.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        // The "token" preferences are read later by postToken to decide which follow-up step runs.
        token_prefs = getActivity().getSharedPreferences("token", Context.MODE_PRIVATE);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_register_2, container, false);

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        tv_count_down = (TextView) v.findViewById(R.id.tv_count_down);
        btn_skip_loading = (Button) v.findViewById(R.id.btn_skip_loading);
        btn_ok = (Button) v.findViewById(R.id.btn_ok);
        btn_resend = (Button) v.findViewById(R.id.btn_resend);
        et_vcode = (EditText) v.findViewById(R.id.et_vcode);
        funaProgresswheel = (FrameLayout) v.findViewById(R.id.progress_wheel);

        mPager = RegisterScreens.mPager;

        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setTitle(R.string.title_registration_verify);
        mToolbar.setTitleTextColor(Color.WHITE);

        // Hands this fragment's tag to the host activity; the cast means the host must be a
        // RegisterScreens.
        String myTag = getTag();
        ((RegisterScreens) getActivity()).setVerificationFragment(myTag);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here, after onCreateView has assigned every view field they use.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        btn_skip_loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipLoadingTimer();
            }
        });

        btn_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Resending needs confirmation: the dialog names msisdn, and only the positive
                // button starts ResendVerificationSMS.
                new MaterialDialog.Builder(getActivity())
                        .content(getResources().getString(R.string.verify_resend_dialog_title, msisdn))
                        .cancelable(true)
                        .positiveText(getResources().getString(R.string.ok_dialog_action))
                        .negativeText(getResources().getString(R.string.cancel_dialog_action))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                new ResendVerificationSMS(getActivity(), VerificationFragment.this, msisdn)
                                        .execute();
                            }
                        })
                        .show();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                new PostVerificationCode(getActivity(), VerificationFragment.this, et_vcode.getText().toString()).execute();

                // Disabling OK for 1000 ms after a post throttles submits. For example, a second
                // tap 300 ms after the first sends nothing.
                btn_ok.setEnabled(false);
                btn_ok.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_ok.setEnabled(true);
                    }
                }, 1000);
            }
        });
        et_vcode.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is honoured only while OK is enabled, so it shares the one second throttle
                // with the button.
                if (btn_ok != null && btn_ok.isEnabled()) {
                    // Acting only on events other than ACTION_DOWN means a key press posts once,
                    // on release, not on both down and up.
                    if (event.getAction() != KeyEvent.ACTION_DOWN &&
                            (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

                        new PostVerificationCode(getActivity(), VerificationFragment.this, et_vcode.getText().toString()).execute();

                        btn_ok.setEnabled(false);
                        btn_ok.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btn_ok.setEnabled(true);
                            }
                        }, 1000);
                    }
                }
                // Returning false lets the EditText still handle the key normally.
                return false;
            }
        });

    }

    /**
     * Without telephony no SMS can be caught, so this goes straight to manual entry. Otherwise it
     * hides the keyboard and entry controls and shows the progress wheel and skip button.
     */
    public void startTimer() {
        if (PhoneUtil.hasTelephony(getActivity())) {
            ((RegisterScreens) getActivity()).hideKeyboard();
            funaProgresswheel.setVisibility(View.VISIBLE);
            et_vcode.setVisibility(View.GONE);
            btn_skip_loading.setVisibility(View.VISIBLE);
            btn_resend.setVisibility(View.GONE);
            btn_ok.setVisibility(View.GONE);

            timer = new CountDownTimer(DURATION, INTERVAL) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Seconds come from integer division. For example, 29400 ms left shows 29.
                    tv_count_down.setText(getResources().getString(R.string.verify_waiting_code_content, msisdn, String.valueOf(millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    // When the 30 seconds run out, the screen falls back to manual entry as if
                    // skip were pressed.
                    skipLoadingTimer();
                }
            }.start();
        } else {
            skipLoadingTimer();
        }

    }

    /**
     * Stops the countdown first so no later tick overwrites the prompt, and unregisters the
     * receiver so a late SMS cannot refill the field. It then restores the manual entry controls.
     */
    public void skipLoadingTimer() {
        stopTimer();
        stopReceiver();

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only this text update is posted to the UI thread; the visibility changes below
                // run on the calling thread.
                tv_count_down.setText(getResources().getString(R.string.verify_prompt_enter_code_content, msisdn));
            }
        });
        funaProgresswheel.setVisibility(View.GONE);
        et_vcode.setVisibility(View.VISIBLE);
        btn_skip_loading.setVisibility(View.GONE);
        btn_resend.setVisibility(View.VISIBLE);
        btn_ok.setVisibility(View.VISIBLE);
        // Clears any earlier input, then asks implicitly for the soft keyboard on the code field.
        et_vcode.setText("");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_vcode, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters without the telephony check and cancels the timer, so no tick or broadcast
        // touches views after they are destroyed.
        broadcastManager.unregisterReceiver(receiver);
        stopTimer();
    }

    /**
     * msisdn stays null until set, and both the dialog and the countdown text format it.
     */
    public void setMSISDN(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setUserExist(boolean exist) {
        this.isUserExist = exist;
    }

    public void setSMSExist(boolean exist) {
        this.isSMSExist = exist;
    }

    public void setUserSwitched(boolean switched) {
        this.isUserSwitched = switched;
    }

    public void postToken(ArrayList<User> user) {

        // A stored non-empty token means PostToken runs. With no token, an existing user goes to
        // HomeScreen with CLEAR_TOP and this activity finishes; any other case is only logged.
        if (!token_prefs.getString("token", "").equals("")) {
            new PostToken(getActivity(), VerificationFragment.this, user).execute();
        } else {
            if (isUserExist) {
                Intent intent = new Intent(getActivity().getApplicationContext(), HomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            } else {
                Log.d(TAG, "Something happened in postToken.");
            }

        }
    }

    public void getAllGeofence() {
        // Starts GetAllGeofence with this fragment and its activity.
        new GetAllGeofence(getActivity(), VerificationFragment.this).execute();
    }

    public void registerReceiver() {
        // The receiver is registered only on telephony devices; stopReceiver makes the same check,
        // so it only unregisters after registration through this path.
        if (PhoneUtil.hasTelephony(getActivity())) {

            IntentFilter intentFilter = new IntentFilter("verify");
            broadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    public void stopReceiver() {
        if (PhoneUtil.hasTelephony(getActivity())) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    public void stopTimer() {
        // The timer is null until startTimer runs on a telephony device, hence the check before
        // cancelling.
        if (timer != null)
            timer.cancel();
    }
}
