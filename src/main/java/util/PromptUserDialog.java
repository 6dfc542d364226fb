/*
 * Builds and shows modal dialogs with the MaterialDialogs library, each from a static helper, and
 * wires their buttons to activity launches, background tasks, SharedPreferences writes and local
 * broadcasts. Most dialogs turn off back-button and outside-touch dismissal, so the user must
 * press a button. Some helpers chain into others: an invalid email shows a warning that reopens
 * the capture dialog, and the check-in share options fall back to the GPS prompt and the progress
 * dialog. The progress helpers share the static progressDialog and dialogMessage fields, so
 * startProgressDialog must run before a message change or a stop can affect anything.
 */
package util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.bradaren.funa.R;

import java.io.File;
import java.util.Random;

import library.RoundedImageView;

import model.FunaDB;

import view.EditMember;
import view.Feedback;
import view.InviteFamily;
import view.LocationDetails;
import view.NotificationPage;
import view.ShareLocation;

public class PromptUserDialog {
    private static final String TAG = "prompt-user-dialog";
    /**
     * Request code for the contacts insert launched by addNewContact; the result comes back to the
     * calling activity's onActivityResult under 99.
     */
    private static final int ADD_CONTACT = 99;

    /**
     * Shows the email the app captured, formatted as HTML into the content string. OK only closes
     * the dialog; the edit action opens EditMember in email-editing mode.
     */
    static public void autoCaptureEmailDialog(final Context pContext, String pAutoCapturedEmail) {
        new MaterialDialog.Builder(pContext)
                .title(pContext.getResources().getString(R.string.autocapture_email_dialog_title))
                .content(Html.fromHtml(pContext.getResources().getString(R.string.autocapture_email_dialog_content, pAutoCapturedEmail)))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pContext.getResources().getString(R.string.ok_dialog_action))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .negativeText(pContext.getResources().getString(R.string.autocapture_email_edit_action))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent editEmailIntent = new Intent(pContext, EditMember.class);
                        // The EditMember screen reads this boolean extra; the key spelling must
                        // match there.
                        editEmailIntent.putExtra("EditEmail", true);
                        pContext.startActivity(editEmailIntent);
                    }
                })
                .show();
    }

    /**
     * Asks for a recovery email in a custom layout. OK either posts the trimmed address or shows a
     * warning that leads back here; Later stores the time of the refusal.
     */
    static public void manualCaptureEmailDialog(final Activity pActivity) {
        new MaterialDialog.Builder(pActivity)
                .title(pActivity.getResources().getString(R.string.manualcapture_email_dialog_title))
                .customView(R.layout.custom_capture_email_dialog, false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pActivity.getResources().getString(R.string.ok_dialog_action))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The field lives in the custom view, so it is looked up through the
                        // dialog rather than the activity.
                        EditText recovery_email = (EditText) dialog.findViewById(R.id.recovery_email);
                        if (ValidationUtil.isValidEmail(recovery_email.getText().toString().trim())) {
                            PostEmail postEmailTask = new PostEmail(pActivity, recovery_email.getText().toString().trim());
                            postEmailTask.execute();
                        } else {
                            // The current dialog is passed along so the warning's OK can show it
                            // again and the user can retype without starting over.
                            PromptUserDialog.invalidEmailDialog(pActivity, pActivity.getResources().getString(R.string.manualcapture_email_dialog_invalid_prompt), dialog);
                        }
                    }
                })
                .negativeText(pActivity.getResources().getString(R.string.later_dialog_action))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only the Later path writes this timestamp, in the shared "Users"
                        // preferences; the log line runs only when commit returns true.
                        SharedPreferences user_prefs = pActivity.getSharedPreferences("Users", 0);
                        // store email timestamp
                        if (user_prefs.edit().putLong("autocaptured_email_timestamp", System.currentTimeMillis()).commit()) {
                            Log.d(TAG, "Autocaptured timestamp saved.");
                        }
                    }
                })
                .show();
    }

    /**
     * Asks whether to re-add a member whose request expired, given a label such as "Name
     * (15551234567)". Both answers hide the stored entry pMuid and, depending on the from tag,
     * broadcast so the notification list or the reminder flow can update.
     */
    static public void promptExpiredRequestDialog(final Context pContext, final String from, final long pMuid, String pUsernameAndMsisdn) {
        pContext.getSharedPreferences("Users", 0);
        // get username and msisdn from string
        String phoneNum;
        String username;

        try {
            // Takes the text between the last "(" and the last ")": for "Name (15551234567)" the
            // number is "15551234567". With no parentheses, lastIndexOf gives -1, so substring(0,
            // -1) throws and the catch below runs.
            phoneNum = pUsernameAndMsisdn.substring(pUsernameAndMsisdn.lastIndexOf("(") + 1, pUsernameAndMsisdn.lastIndexOf(")"));
            // Removes " (number)" from the label, so "Name (15551234567)" becomes "Name". The
            // space before the parenthesis must be there for the removal to match.
            username = pUsernameAndMsisdn.replace(" (" + pUsernameAndMsisdn.substring(pUsernameAndMsisdn.lastIndexOf("(") + 1, pUsernameAndMsisdn.lastIndexOf(")")) + ")", "");

        } catch (StringIndexOutOfBoundsException e) {
            // Without a parsable number the whole label is used as the name, and the null number
            // later blocks the add.
            phoneNum = null;
            username = pUsernameAndMsisdn;
            Log.d(TAG, e.toString());
        }
        final String mPhoneNum = phoneNum;
        final String mUsername = username;

        // Parse country code
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryCode;
        try {
            // The number is parsed as international by prefixing "+" with no default region, so it
            // must already start with its country code. A null number becomes the text "+null",
            // which fails to parse and ends in the catch.
            Phonenumber.PhoneNumber parseNumObj = phoneUtil.parse("+" + mPhoneNum, null);
            countryCode = phoneUtil.getRegionCodeForNumber(parseNumObj);
        } catch (NumberParseException e) {
            countryCode = null;
            Log.d(TAG, e.toString() + ":" + mPhoneNum);
        }
        // The region code is worked out before the dialog opens, and the callbacks capture it
        // through this final copy.
        final String mCountryCode = countryCode;

        // ShowDialogBox
        new MaterialDialog.Builder(pContext)
                .content(pContext.getResources().getString(R.string.expired_request_dialog_content, mUsername))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pContext.getResources().getString(R.string.yes_dialog_action))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // All three values are needed for AddMember; if any is missing, a toast
                        // naming the member is shown instead of a request being sent.
                        if (mCountryCode != null && mPhoneNum != null && mUsername != null) {
                            new AddMember(pContext, mUsername, mPhoneNum, mCountryCode).execute();
                        } else {
                            Toast.makeText(pContext, pContext.getResources().getString(R.string.add_member_failed_toast, mUsername), Toast.LENGTH_SHORT).show();
                        }

                        // The entry is hidden whether or not the add request went out, so the
                        // prompt does not come back for this row.
                        FunaDB db = new FunaDB(pContext);
                        db.updateDisplayStatus(pMuid, false);

                        // Only screens that pass this exact tag get the refresh broadcast; other
                        // callers just have the database updated.
                        if (from.equals("notification-page")) {
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(pContext);
                            Intent notification_intent = new Intent("update_notification");
                            broadcastManager.sendBroadcast(notification_intent);
                        }

                    }
                })
                .negativeText(pContext.getResources().getString(R.string.no_dialog_action))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The decline path hides the entry the same way as the accept path.
                        FunaDB db = new FunaDB(pContext);
                        db.updateDisplayStatus(pMuid, false);

                        if (from.equals("notification-page")) {
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(pContext);
                            Intent notification_intent = new Intent("update_notification");
                            broadcastManager.sendBroadcast(notification_intent);
                        }

                        // Only a decline sends this completion broadcast; accepting from the
                        // reminder flow sends nothing under this action.
                        if (from.equals("remind-accept-request")) {
                            Intent finish_intent = new Intent("complete_remind_accept");
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(pContext);
                            broadcastManager.sendBroadcast(finish_intent);
                        }
                    }
                })
                .show();

    }

    /**
     * Plain message with a single OK button and no callback, so pressing OK just closes it.
     */
    static public void generalInformDialog(Context pContext, String pMsg) {
        new MaterialDialog.Builder(pContext)
                .content(pMsg)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pContext.getResources().getString(R.string.ok_dialog_action))
                .show();
    }

    /**
     * Shows pMsg and, on OK, shows pDialog again, so the caller's dialog comes back once the
     * warning is read.
     */
    static public void invalidEmailDialog(Context pContext, String pMsg, final MaterialDialog pDialog) {
        new MaterialDialog.Builder(pContext)
                .content(pMsg)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pContext.getResources().getString(R.string.ok_dialog_action))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        pDialog.show();
                    }
                })
                .show();
    }

    /**
     * On OK, focus returns to pEditText, so the user lands on the field that failed.
     */
    static public void inputWarningDialog(Context pContext, final EditText pEditText, String pMsg) {
        new MaterialDialog.Builder(pContext)
                .content(pMsg)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pContext.getResources().getString(R.string.ok_dialog_action))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        pEditText.requestFocus();
                    }
                })
                .show();
    }

    /**
     * Offers to open the system location settings. Later does nothing beyond closing.
     */
    static public void showGPSDisabledAlertToUser(final Context pContext) {
        new MaterialDialog.Builder(pContext)
                .title(pContext.getResources().getString(R.string.no_gps_dialog_title))
                .content(pContext.getResources().getString(R.string.no_gps_dialog_content))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pContext.getResources().getString(R.string.ok_dialog_action))
                .negativeText(pContext.getResources().getString(R.string.later_dialog_action))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The prompt closes before the settings screen starts, so it is gone when
                        // the user comes back.
                        dialog.dismiss();
                        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        pContext.startActivity(gpsOptionsIntent);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();

    }

    /**
     * Shared by the three progress helpers below; each startProgressDialog call replaces the
     * reference, so stop and message changes reach only the latest dialog.
     */
    public static ProgressDialog progressDialog = null;
    /**
     * Holds the text for changeMessage to apply, because the Runnable takes no arguments.
     */
    public static String dialogMessage = "";

    /**
     * Creates a non-cancelable spinner with pMessage and stores it in progressDialog; the user
     * cannot dismiss it, so the caller must later call stopProgressDialog.
     */
    static public void startProgressDialog(Activity pActivity, String pMessage) {
        progressDialog = new ProgressDialog(pActivity);
        progressDialog.setMessage(pMessage);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog was started or it is already closed, so repeated calls are
     * harmless.
     */
    static public void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads dialogMessage when it runs, not when it is posted; two quick changes can both show the
     * later text.
     */
    public static Runnable changeMessage = new Runnable() {
        @Override
        public void run() {
            progressDialog.setMessage(dialogMessage);
        }
    };

    /**
     * Can be called from a background thread: the message is stored first, then the UI update is
     * posted to the activity's main thread.
     */
    static public void changeProgressDialogMessage(Activity pActivity, String pMessage) {
        dialogMessage = pMessage;
        pActivity.runOnUiThread(changeMessage);
    }

    /**
     * Boolean extra put on the contact-insert intent in addNewContact.
     */
    public static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";

    /**
     * Asks whether to add contactName to the device contacts. Yes opens the system insert screen
     * for a result; No does nothing.
     */
    static public void addNewContact(final Activity pActivity, String contactName) {
        new MaterialDialog.Builder(pActivity)
                .title(pActivity.getResources().getString(R.string.invite_family_add_new_contact_dialog_title))
                .content(pActivity.getResources().getString(R.string.invite_family_add_new_contact_dialog_content, contactName))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pActivity.getResources().getString(R.string.yes_dialog_action))
                .negativeText(pActivity.getResources().getString(R.string.no_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // Go to contact management system
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        // The type and data both point at the contacts table, so the system routes
                        // the insert intent to a contacts editor.
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                        intent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
                        pActivity.startActivityForResult(intent, ADD_CONTACT);
                        Log.d(TAG, "Start activity for result - edit contact");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .show();
    }

    /**
     * Shows a custom rate-us card with the user's profile picture and Yes/No buttons; each button
     * closes the card and opens a follow-up dialog that updates the rate_us_trigger_counter
     * preferences.
     */
    static public void rateUs(final Activity pActivity, String pUserProfilePath) {

        MaterialDialog dialog = new MaterialDialog.Builder(pActivity)
                .customView(R.layout.custom_rateus_dialog, false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        // A transparent window background lets the rounded-corner drawable set next show its
        // corners instead of a rectangle behind them.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().findViewById(R.id.rate_us_dialog).setBackground(ResourcesCompat.getDrawable(pActivity.getResources(), R.drawable.rounded_corner_background, null));

        dialog.getWindow().findViewById(R.id.user_icon_border).setBackground(ResourcesCompat.getDrawable(pActivity.getResources(), R.drawable.circular_background, null));

        // The stored path is turned into a file location by ImageStorage, and the picture loads
        // only if that file exists.
        File imgFile = new File(ImageStorage.getImagePath(pUserProfilePath));
        RoundedImageView userProfile = (RoundedImageView) dialog.getWindow().findViewById(R.id.user_icon);

        Log.d(TAG, ImageStorage.getImagePath(pUserProfilePath));
        // The file check is not enough on its own: an empty stored path also falls back to the
        // default icon.
        if (imgFile.exists() && !pUserProfilePath.equals("")) {
            Log.d(TAG, "Image Found.");
            // Decodes the whole file at its full size into memory before showing it.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            userProfile.setImageBitmap(myBitmap);
        } else {
            Log.d(TAG, "Image Not Found.");
            userProfile.setImageDrawable(ResourcesCompat.getDrawable(pActivity.getResources(), R.drawable.ic_default_profile, null));
        }

        // Yes asks a second question: rate now (OK) or later.
        dialog.getWindow().findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(pActivity)
                        .title(pActivity.getResources().getString(R.string.rate_us_dialog_title))
                        .content(pActivity.getResources().getString(R.string.rate_us_dialog_content))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .positiveText(pActivity.getResources().getString(R.string.ok_dialog_action))
                        .negativeText(pActivity.getResources().getString(R.string.later_dialog_action))
                        .callback(new MaterialDialog.ButtonCallback() {
                            // Set up when this callback object is created, so both button methods
                            // use the same preferences handle.
                            SharedPreferences rateus_prefs = pActivity.getSharedPreferences("rate_us_trigger_counter", 0);

                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // Set trigger count to 101 and stops triggering.
                                if (rateus_prefs.edit().putInt("trigger_counter", 101).commit()) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.bradaren.funa"));
                                    pActivity.startActivity(intent);
                                }

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                                // If the current trigger counter less than 100, means rate us hasn't decline
                                // by permanently.
                                if (rateus_prefs.getInt("trigger_counter", 0) < 100) {
                                    // user pick later, reset counter to 0
                                    if (rateus_prefs.edit().putInt("trigger_counter", 0).commit()) {
                                        // increase trigger count by 5 on every later.
                                        if (rateus_prefs.edit().putInt("trigger_max_counter", rateus_prefs.getInt("trigger_max_counter", 15) + 5).commit()) {
                                            Log.d(TAG, "Increase rate us dialog trigger count.");
                                        }

                                    }
                                }
                            }
                        })
                        .show();

                // The card closes after the follow-up is shown; the follow-up is built on the
                // activity, so it stays open.
                dialog.dismiss();
            }
        });

        // No leads to a feedback prompt instead of the store; its buttons update the counters the
        // same way as the Yes branch.
        dialog.getWindow().findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(pActivity)
                        .title(pActivity.getResources().getString(R.string.dislike_funa_title))
                        .content(pActivity.getResources().getString(R.string.dislike_funa_content))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .positiveText(pActivity.getResources().getString(R.string.ok_dialog_action))
                        .negativeText(pActivity.getResources().getString(R.string.no_dialog_action))
                        .callback(new MaterialDialog.ButtonCallback() {
                            SharedPreferences rateus_prefs = pActivity.getSharedPreferences("rate_us_trigger_counter", 0);

                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // Set trigger count to 101 and stops triggering.
                                if (rateus_prefs.edit().putInt("trigger_counter", 101).commit()) {
                                    Intent intent = new Intent(pActivity, Feedback.class);
                                    pActivity.startActivity(intent);
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                                // If the current trigger counter less than 100, means rate us hasn't decline
                                // by permanently.
                                if (rateus_prefs.getInt("trigger_counter", 0) < 100) {

                                    // user pick later, reset counter to 0
                                    if (rateus_prefs.edit().putInt("trigger_counter", 0).commit()) {
                                        // increase trigger count by 5 on every later.
                                        if (rateus_prefs.edit().putInt("trigger_max_counter", rateus_prefs.getInt("trigger_max_counter", 15) + 5).commit()) {
                                            Log.d(TAG, "Increase rate us dialog trigger count.");
                                        }
                                    }
                                }


                            }
                        })
                        .show();

                // Closes the card once the feedback prompt is up.
                dialog.dismiss();
            }
        });


    }

    /**
     * Asks whether to request a check-in from pMemberName, identified by pUid. Yes needs an
     * internet connection; Later just closes.
     */
    static public void requestCheckin(final Activity pActivity, final String pUid, final String pMemberName) {
        final MaterialDialog dialog = new MaterialDialog.Builder(pActivity)
                .customView(R.layout.custom_request_checkin_dialog, false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        TextView description = (TextView) dialog.getWindow().findViewById(R.id.description);
        // The member name is put into a format string from resources and shown in the custom
        // layout's text view.
        description.setText(pActivity.getResources().getString(R.string.request_member_checkin_dialog_content, pMemberName));

        dialog.getWindow().findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prompt_request_prefs = pActivity.getSharedPreferences("prompt_request_checkin", 0);
                // When offline, a toast is shown and the dialog stays open, so the user can try
                // again once connected.
                if(NetworkUtil.hasInternet(pActivity)) {
                    // The counter value is written first, and the request is posted only if that
                    // commit succeeds; the dialog closes either way once online.
                    if (prompt_request_prefs.edit().putInt("offline_member_tap_counter", 45).commit()) {
                        PostRequestCheckin postRequestCheckinTask = new PostRequestCheckin(pActivity, pUid, pMemberName);
                        postRequestCheckinTask.execute();
                    }
                    dialog.dismiss();
                }else {
                    Toast.makeText(pActivity, pActivity.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.getWindow().findViewById(R.id.later_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers to share a check-in; Yes opens LocationDetails and Later only closes.
     */
    static public void shareCheckin(final Activity pActivity) {
        MaterialDialog dialog = new MaterialDialog.Builder(pActivity)
                .customView(R.layout.custom_share_checkin_dialog, false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        dialog.getWindow().findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(pActivity, LocationDetails.class);
                // LocationDetails reads "uid" as a string, so the value is passed as the text "0",
                // not as a number.
                intent.putExtra("uid", "0");
                pActivity.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.later_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Tells the user a newer version exists, naming the version stored under latest_app_version in
     * the "config" preferences.
     */
    static public void newVersionUpdate(final Activity pActivity) {
        final SharedPreferences config_prefs = pActivity.getSharedPreferences("config", 0);

        new MaterialDialog.Builder(pActivity)
                .title(pActivity.getResources().getString(R.string.new_update_dialog_title))
                .content(pActivity.getResources().getString(R.string.new_update_dialog_content, config_prefs.getString("latest_app_version", "")))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pActivity.getResources().getString(R.string.yes_dialog_action))
                .negativeText(pActivity.getResources().getString(R.string.no_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.bradaren.funa"));
                        pActivity.startActivity(intent);

                        // Either answer records the version just offered under
                        // update_app_version_prompt, so both buttons mark this version as
                        // prompted.
                        if (config_prefs.edit().putString("update_app_version_prompt", config_prefs.getString("latest_app_version", "")).commit()) {
                            Log.d(TAG, "new version prompt marked as prompt.");
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        if (config_prefs.edit().putString("update_app_version_prompt", config_prefs.getString("latest_app_version", "")).commit()) {
                            Log.d(TAG, "new version prompt marked as prompt.");
                        }
                    }
                })
                .show();
    }

    /**
     * Shows one of three add-member hints picked at random and returns the shown dialog so the
     * caller can keep or close it.
     */
    static public MaterialDialog addMemberHint(final Activity pActivity, String username) {

        // Titles and contents share an index, so both arrays must stay the same length and order;
        // only the first content is formatted with the username.
        String[] addMemberHintTitle = new String[]{
                pActivity.getResources().getString(R.string.addmemberhint_dialog_title_1),
                pActivity.getResources().getString(R.string.addmemberhint_dialog_title_2),
                pActivity.getResources().getString(R.string.addmemberhint_dialog_title_3)
        };
        String[] addMemberHintContent = new String[]{
                pActivity.getResources().getString(R.string.addmemberhint_dialog_content_1, username),
                pActivity.getResources().getString(R.string.addmemberhint_dialog_content_2),
                pActivity.getResources().getString(R.string.addmemberhint_dialog_content_3)
        };


        Random rnd = new Random();
        rnd.setSeed(System.currentTimeMillis());
        int min = 0;
        // nextInt(3) returns 0, 1 or 2; adding min (0) leaves it unchanged, so index 1 shows title
        // 2 with content 2.
        int randomNum = rnd.nextInt(addMemberHintTitle.length) + min;

        return new MaterialDialog.Builder(pActivity)
                .title(addMemberHintTitle[randomNum])
                .content(addMemberHintContent[randomNum])
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pActivity.getResources().getString(R.string.ok_dialog_action))
                .negativeText(pActivity.getResources().getString(R.string.cancel_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent intent = new Intent(pActivity, InviteFamily.class);
                        pActivity.startActivityForResult(intent, 2);   // 2 = add member
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .show();
    }

    /**
     * Tells pUsername about pRequestNum pending requests; OK opens the notification page, and
     * Later has no callback, so it only closes.
     */
    static public void pendingFriendRequestPrompt(final Activity pActivity, String pUsername, int pRequestNum) {
        new MaterialDialog.Builder(pActivity)
                .title(pActivity.getResources().getString(R.string.pending_request_dialog_title))
                .content(pActivity.getResources().getString(R.string.pending_request_dialog_content, pUsername, pRequestNum))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(pActivity.getResources().getString(R.string.ok_dialog_action))
                .negativeText(pActivity.getResources().getString(R.string.later_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent intent = new Intent(pActivity, NotificationPage.class);
                        intent.putExtra("type", 1);     // 1: Accept Friend's Request
                        pActivity.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Warns that a subscription is invalid and offers to report it by email with the phone number
     * and order id.
     */
    static public void invalidSubscriptionDialog(final Context pContext, final String pOrderId, final String pMSISDN) {

        // Any exception while building or showing the dialog is logged and swallowed, so the
        // caller continues as if it had been shown.
        try {
            new MaterialDialog.Builder(pContext)
                    .content(pContext.getResources().getString(R.string.invalid_subscription_content))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .positiveText(pContext.getResources().getString(R.string.ok_dialog_action))
                    .negativeText(pContext.getResources().getString(R.string.report_action))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:support@mail.example"));
                            intent.putExtra(Intent.EXTRA_SUBJECT, pContext.getResources().getString(R.string.invalid_subscription_content));
                            // The mail body is the phone number and the order id separated by one
                            // space.
                            intent.putExtra(Intent.EXTRA_TEXT, pMSISDN + " " + pOrderId);
                            pContext.startActivity(Intent.createChooser(intent, pContext.getResources().getString(R.string.invalid_subscription_report_mail_item)));
                        }
                    })
                    .show();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Lets the user share an active check-in link or stop sharing it. Unlike most dialogs here,
     * this one keeps the default cancel behaviour.
     */
    static public void checkinSharingActionDialog(final Activity pActivity, final String pShareUrl) {

        final MaterialDialog dialog = new MaterialDialog.Builder(pActivity)
                .customView(R.layout.custom_checkin_share_action_dialog, false)
                .show();

        dialog.getWindow().findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The share text is a format string from resources with the link put into it, sent
                // as plain text through the system chooser.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, pActivity.getResources().getString(R.string.loc_details_sharing_checkin_msg, pShareUrl));
                pActivity.startActivity(Intent.createChooser(sharingIntent, pActivity.getResources().getString(R.string.sliding_menu_share_using)));

                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopping needs an internet connection, so the confirmation appears only when
                // online; offline users get a toast instead.
                if(NetworkUtil.hasInternet(pActivity)) {
                    new MaterialDialog.Builder(pActivity)
                            .title(pActivity.getResources().getString(R.string.loc_details_stop_sharing_prompt_title))
                            .content(pActivity.getResources().getString(R.string.loc_details_stop_sharing_prompt_content))
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .negativeText(pActivity.getResources().getString(R.string.no_dialog_action))
                            .positiveText(pActivity.getResources().getString(R.string.yes_dialog_action))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // This dialog parameter shadows the outer one, so the call
                                    // closes the confirmation, not the action dialog.
                                    dialog.dismiss();

                                    // Stop Sharing
                                    PostCheckinShare postCheckinShareTask = new PostCheckinShare(pActivity, "cancel");
                                    postCheckinShareTask.execute();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                }
                            })
                            .show();

                }else{
                    Toast.makeText(pActivity, pActivity.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                }

                // The action dialog closes on every Cancel press, whether the confirmation
                // appeared or only the toast.
                dialog.dismiss();

            }
        });
    }

    /**
     * Offers advanced or basic location sharing and a support email link. Both share buttons log
     * an analytics event before acting.
     */
    static public void checkinShareOptionDialog(final Activity pActivity) {
        // A tracker is created on each call from the global analytics config, and the button
        // listeners below share it.
        Tracker mTracker = GoogleAnalytics.getInstance(pActivity).newTracker(R.xml.analytics_global_config);
        final MaterialDialog dialog = new MaterialDialog.Builder(pActivity)
                .customView(R.layout.custom_checkin_share_option_dialog, false)
                .show();

        dialog.getWindow().findViewById(R.id.checkin_advance_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Marketing")
                        .setAction("Try Share Web Loc ETA")
                        .build());
                Log.d(TAG, "Log Try Share Web Loc ETA Event.");

                Intent intent = new Intent(pActivity, ShareLocation.class);
                pActivity.startActivity(intent);

                // The option dialog closes after ShareLocation starts.
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.checkin_basic_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Marketing")
                        .setAction("Try Share Web Loc")
                        .build());
                Log.d(TAG, "Log Try Share Web Loc Event.");

                LocationManager locationManager = (LocationManager) pActivity.getSystemService(pActivity.LOCATION_SERVICE);
                final SharedPreferences user_prefs = pActivity.getSharedPreferences("Users", 0);

                // The checks run in order: internet first, then location providers, then the
                // location-reporting setting. Only the first failing check acts.
                if (!NetworkUtil.hasInternet(pActivity)) {
                    Toast.makeText(pActivity, pActivity.getResources().getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    PromptUserDialog.showGPSDisabledAlertToUser(pActivity);
                } else if (!user_prefs.getBoolean("location_reporting", true)
                        && user_prefs.edit().putBoolean("location_reporting", true).commit()) {
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(pActivity);
                    Intent update_loc_share_intent = new Intent("update_loc_sharing");
                    // Tells local listeners that location sharing was switched on, before the user
                    // confirms the notice.
                    broadcastManager.sendBroadcast(update_loc_share_intent);

                    new MaterialDialog.Builder(pActivity)
                            .content(pActivity.getResources().getString(R.string.share_loc_enable_loc_sharing_dialog_content))
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .positiveText(pActivity.getResources().getString(R.string.ok_dialog_action))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    // The progress dialog goes up before the broadcast; closing it
                                    // is left to whatever handles the sampling result.
                                    PromptUserDialog.startProgressDialog(pActivity, pActivity.getResources().getString(R.string.progress_waiting_dialog_content));
                                    Intent sampling_intent = new Intent();
                                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                                    sampling_intent.putExtra("from", "LocationDetails");
                                    // Sent with sendBroadcast on the activity, not through
                                    // LocalBroadcastManager, so receivers registered with the
                                    // system get it.
                                    pActivity.sendBroadcast(sampling_intent);

                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    // Reporting was already on, so sampling starts right away with the same
                    // progress dialog and broadcast as the notice path.
                    PromptUserDialog.startProgressDialog(pActivity, pActivity.getResources().getString(R.string.progress_waiting_dialog_content));
                    Intent sampling_intent = new Intent();
                    sampling_intent.setAction("com.bradaren.funa.location_moderator");
                    sampling_intent.putExtra("from", "LocationDetails");
                    pActivity.sendBroadcast(sampling_intent);
                }

                // The option dialog closes after any of the four branches, including the offline
                // toast.
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.funa_email_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the recipient is set, with no subject or body, and the system chooser picks
                // the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@mail.example"));
                pActivity.startActivity(Intent.createChooser(intent, pActivity.getResources().getString(R.string.invalid_subscription_report_mail_item)));

            }
        });
    }
}
