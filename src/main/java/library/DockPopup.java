/*
 * Builds a small popup bubble with a downward arrow and places it over an anchor view. One
 * constructor serves another member, in a normal mode with view and history actions or in a
 * "pending" mode whose only action is a resend. The other constructor serves the user's own marker
 * and adds check-in. Both inflate a layout into mView and wire handlers that call the MapFragment
 * or start activities. show then calls preShow, places the popup above or below the anchor and
 * sets arrow and bubble margins by screen size class.
 */
package library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import java.util.ArrayList;

import model.User;

import util.AddMemberResend;
import util.LocationUtil;
import util.NetworkUtil;
import util.PromptUserDialog;

import view.LocationHistory;
import view.ManualCheckin;
import view.MapFragment;

public class DockPopup {

    private static final String TAG = "dock-popup";
    protected Context mContext;
    /**
     * One PopupWindow per instance; setContentView and preShow configure it, show displays it and
     * dismiss closes it.
     */
    protected PopupWindow mWindow;
    protected View mView;
    /**
     * Background applied in preShow; when it is null an empty BitmapDrawable is used instead.
     */
    protected Drawable mBackgroundDrawable = null;
    protected WindowManager mWindowManager;
    /**
     * Optional listener: preShow calls onPreShow and onShow, and only this class's dismiss calls
     * onDismiss.
     */
    protected ShowListener showListener;
    private LinearLayout dock_checkin;
    private LinearLayout dock_view;
    private LinearLayout dock_history;
    /**
     * Stays "" in the own-user constructor, which passes the literal "0" to the history screen
     * instead.
     */
    private String client_id = "", member_id = "";
    private MapFragment mFragment;
    private LinearLayout iv_bubble;
    /**
     * Screen size class taken from screenLayout masked with SCREENLAYOUT_SIZE_MASK; show uses it
     * to choose the arrow offsets.
     */
    private int screenSize;
    private ImageView mDownImageView;
    /**
     * Set only by the member constructor; "pending" adds 12dp to the upward offset in show.
     */
    private String mMode = "";
    private SharedPreferences prefs;
    private ArrayList<User> userList;
    private TextView tv_phone;
    private LinearLayout btn_resend;

    /**
     * Builds the popup for member id. mode "pending" selects the resend layout and any other value
     * the normal one; mode must be non-null, since equals is called on it.
     */
    public DockPopup(final Context context, MapFragment fragment, final String mode, final long id, final String name, final String phone, final String country, final boolean hasLocation) {
        Log.d(TAG, "start");
        mContext = context;
        mFragment = fragment;
        mWindow = new PopupWindow(context);
        member_id = String.valueOf(id);
        screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMode = mode;

        if(!mode.equals("pending")) {
            //normal mode view
            setContentView(layoutInflater.inflate(R.layout.dock_popup, null));

            // Fixed 133dp bubble width converted to pixels, for example 399 px at density 3.
            final float pX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 133, mContext.getResources().getDisplayMetrics());

            iv_bubble = (LinearLayout) mView.findViewById(R.id.ll_bubble);
            mDownImageView = (ImageView) mView.findViewById(R.id.arrow_down);
            iv_bubble.getLayoutParams().width = (int) pX;
            iv_bubble.requestLayout();
            dock_checkin = (LinearLayout)mView.findViewById(R.id.dock_checkin);
            // Check-in is offered only on the own-user popup, so it is hidden here.
            dock_checkin.setVisibility(View.GONE);

            dock_view = (LinearLayout)mView.findViewById(R.id.dock_view);
            dock_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // hasLocation is captured when the popup is built, so a tap reflects the
                    // member's state at that moment, not at the time of the tap.
                    if(hasLocation){
                        mFragment.editMember(id);
                    }else{
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.dock_member_no_loc_toast,name), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            dock_history = (LinearLayout)mView.findViewById(R.id.dock_history);
            dock_history.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,LocationHistory.class);
                    // The member id travels as a string under the "members" extra.
                    intent.putExtra("members", member_id);
                    mContext.startActivity(intent);
                }
            });
        }else{
            //set pending mode view
            setContentView(layoutInflater.inflate(R.layout.dock_popup_pending, null));
            iv_bubble = (LinearLayout) mView.findViewById(R.id.ll_bubble);
            mDownImageView = (ImageView) mView.findViewById(R.id.arrow_down);
            tv_phone = (TextView) mView.findViewById(R.id.tv_phone);
            btn_resend = (LinearLayout) mView.findViewById(R.id.btn_resend);
            tv_phone.setText(mContext.getResources().getString(R.string.dock_popup_pending_member_request));
            btn_resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MaterialDialog.Builder(mContext)
                            .title(mContext.getResources().getString(R.string.add_resend_dialog_title))
                            .content(mContext.getResources().getString(R.string.add_resend_dialog_content,name))
                            .cancelable(true)
                            .positiveText(mContext.getResources().getString(R.string.yes_dialog_action))
                            .negativeText(mContext.getResources().getString(R.string.no_dialog_action))
                            .callback(new MaterialDialog.ButtonCallback() {
                                          @Override
                                          public void onPositive(MaterialDialog dialog) {
                                              if (NetworkUtil.hasInternet(mContext)) {
                                                  new AddMemberResend(mContext,mFragment,String.valueOf(id),name,phone).execute();
                                              }else{
                                                  Toast.makeText(mContext, mContext.getResources().getString(R.string.no_internet_toast),Toast.LENGTH_SHORT).show();
                                              }
                                              // After any confirmation, with or without a network,
                                              // the button stays disabled for 600000 ms (10
                                              // minutes).
                                              btn_resend.setEnabled(false);
                                              btn_resend.postDelayed(new Runnable() {
                                                  public void run() {
                                                      btn_resend.setEnabled(true);
                                                  }
                                              }, 600000);
                                          }
                                      }
                            ).show();
                }
            });
        }

    }

    /**
     * Builds the popup for the user's own marker, always with the normal layout; mMode stays "",
     * so show uses the non-pending vertical offset.
     */
    public DockPopup(final Context context, MapFragment fragment, final boolean hasLocation) {
        Log.d(TAG, "Start");
        mContext = context;
        mFragment = fragment;
        mWindow = new PopupWindow(context);
        screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(layoutInflater.inflate(R.layout.dock_popup, null));

        iv_bubble = (LinearLayout) mView.findViewById(R.id.ll_bubble);
        mDownImageView = (ImageView) mView.findViewById(R.id.arrow_down);

        dock_checkin = (LinearLayout)mView.findViewById(R.id.dock_checkin);
        dock_checkin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(NetworkUtil.hasInternet(mContext)){
                    if (LocationUtil.isLocationOn(mContext)) {
                        Intent manualCheckinIntent = new Intent(mContext, ManualCheckin.class);
                        mContext.startActivity(manualCheckinIntent);
                    } else {
                        PromptUserDialog.showGPSDisabledAlertToUser(mContext);
                    }
                    // Disabled for 10000 ms (10 seconds) only when a network is present, whether
                    // the check-in screen or the GPS prompt was shown.
                    dock_checkin.setEnabled(false);
                    dock_checkin.postDelayed(new Runnable() {
                        public void run() {
                            dock_checkin.setEnabled(true);
                        }
                    }, 10000);
                }else{
                    Toast.makeText(mContext, context.getResources().getString(R.string.no_internet_toast),Toast.LENGTH_SHORT).show();
                }
            }
        });
        dock_view = (LinearLayout)mView.findViewById(R.id.dock_view);
        dock_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(hasLocation){
                    // Uses id 0 for the own marker, the same value this constructor sends to the
                    // history screen as "0".
                    mFragment.editMember(0);
                }else{
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.dock_user_no_loc_toast), Toast.LENGTH_SHORT).show();
                }

            }
        });
        dock_history = (LinearLayout)mView.findViewById(R.id.dock_history);
        dock_history.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,LocationHistory.class);
                intent.putExtra("members", "0");
                context.startActivity(intent);
            }
        });

    }

    /**
     * Show popup mWindow
     */
    public void show (View anchor) {
        // Must run first: it throws IllegalStateException if no content view is set and attaches
        // mView to the window.
        preShow();

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        // Anchor bounds in screen coordinates, the space that showAtLocation uses with NO_GRAVITY.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());

        mView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mView.getMeasuredHeight();

        // Measured width of the whole popup, which drives the horizontal clamping below.
        int rootWidth = mView.getMeasuredWidth();

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();


        int yPos =0;
        // By default the popup sits above the anchor by the anchor's height plus a sixth of it.
        // For example, top 900 and height 120 give 900 - 120 - 20 = 760; pending popups rise a
        // further 12dp.
        if(mMode.equals("pending")){
            final float pendingOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
            yPos = anchorRect.top - anchor.getHeight() - anchor.getHeight()/6 - (int) pendingOffsetPx;
        }else{
            yPos = anchorRect.top - anchor.getHeight() - anchor.getHeight()/6;
        }

        // An anchor in the upper half of the screen gets the popup below it instead, starting at
        // the anchor's bottom edge.
        if(anchorRect.top < screenHeight/2){
            yPos = anchorRect.bottom;
        }

        // Horizontal centre of the anchor, the point the arrow is aimed at.
        int requestedX = anchorRect.centerX();

        View arrow = mDownImageView;

        // arrow layout parameters
        int arrowWidth = arrow.getMeasuredWidth();

        arrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams arrowParams =  (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();

        ViewGroup.MarginLayoutParams bubbleParam =  (ViewGroup.MarginLayoutParams)iv_bubble.getLayoutParams();

        //Set root location
        int xPos;

        // Keeps the popup on screen. It is right-aligned if it would overflow, aligned to the
        // anchor's left if centring would cross the left edge, and centred otherwise. Example:
        // screen 1080, root 400, anchor left 300 and width 100 give 700 <= 1080 and 100 >= 0, so
        // xPos = 350 - 200 = 150.
        if ((anchorRect.left + rootWidth) > screenWidth) {
            xPos = (screenWidth - rootWidth);
            Log.d(TAG, "extreme right clicked");
        } else {
            if (anchorRect.left - (rootWidth / 2) < 0) {
                xPos = (anchorRect.left);
                Log.d(TAG, "extreme left clicked "+ xPos);
            } else {
                xPos = (anchorRect.centerX() - (rootWidth / 2));
                Log.d(TAG, "in between");
            }
        }
        // Arrow margins are measured from the popup's left edge, hence requestedX - xPos, minus
        // half the arrow and a fixed dp distance. Continuing the example with a 30 px arrow and 36
        // px distance gives 350 - 150 - 15 - 36 = 149. The bubble then shifts left by a third of
        // the popup width, giving 149 - 133 + 36 = 52. The LayoutParams objects are edited in
        // place.
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL: {
                final float arrowDistancePX18 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mContext.getResources().getDisplayMetrics());
                arrowParams.leftMargin = requestedX - xPos - arrowWidth / 2 - (int) arrowDistancePX18;
                bubbleParam.leftMargin = arrowParams.leftMargin - rootWidth/ 3 + (int) arrowDistancePX18;
                Log.d(TAG, "small "+ arrowDistancePX18);
                break;
            }
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // Normal screens above xhdpi use a 6dp distance and move the bubble only when the
                // anchor's left inside its parent exceeds 70 px. Other normal screens use 18dp and
                // need a left above 0.
                if (mContext.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH) {
                    final float arrowDistancePX6 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, mContext.getResources().getDisplayMetrics());
                    arrowParams.leftMargin = requestedX - xPos - arrowWidth / 2 - (int) arrowDistancePX6;
                    if(anchor.getLeft() > 70){
                        bubbleParam.leftMargin = arrowParams.leftMargin - rootWidth/ 3 + (int) arrowDistancePX6;
                    }

                } else {
                    final float arrowDistancePX18 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mContext.getResources().getDisplayMetrics());
                    arrowParams.leftMargin = requestedX - xPos - arrowWidth / 2 - (int) arrowDistancePX18;
                    if(anchor.getLeft() > 0){
                        bubbleParam.leftMargin = arrowParams.leftMargin - rootWidth/ 3 + (int) arrowDistancePX18;
                    }
                }
                Log.d(TAG, "normal ");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                final float arrowDistancePX6 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, mContext.getResources().getDisplayMetrics());
                arrowParams.leftMargin = requestedX - xPos - arrowWidth / 2 - (int) arrowDistancePX6;
                bubbleParam.leftMargin = arrowParams.leftMargin - rootWidth/ 3 + (int) arrowDistancePX6;
                // Only large screens clamp the bubble margin so that it cannot go negative.
                if(bubbleParam.leftMargin < 0 ){
                    bubbleParam.leftMargin = 0;
                }
                Log.d(TAG, "large");
                break;
            // Other size classes place only the arrow and leave the bubble margin as it was.
            default:
                final float arrowDistancePX18_2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mContext.getResources().getDisplayMetrics());
                arrowParams.leftMargin = requestedX - xPos - arrowWidth / 2 - (int) arrowDistancePX18_2;
                Log.d(TAG, "default "+ arrowDistancePX18_2);
                break;
        }

        // shift the popup down by 55dp
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float adjustSize = metrics.density;

        float yPixel = 55;
        float yOffset = adjustSize * yPixel;

        // The 55dp downward shift is scaled by density, for example 165 px at density 3, and it is
        // added whether the popup sits above or below the anchor.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos + (int)yOffset);
    }

    /**
     * Configures the window just before display. Both listener callbacks fire here, before
     * showAtLocation, so onShow runs before the popup is visible.
     */
    protected void preShow() {
        if (mView == null)
            throw new IllegalStateException("view undefined");

        if (showListener != null) {
            showListener.onPreShow();
            showListener.onShow();
        }

        // A background is always set, either the caller's drawable or an empty bitmap.
        if (mBackgroundDrawable == null) {
            mWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            mWindow.setBackgroundDrawable(mBackgroundDrawable);
        }

        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        // Taps on the popup itself are handled without the popup taking input focus, and touches
        // outside are passed to the window as outside touches.
        mWindow.setFocusable(false);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mView);
    }

    public void setBackgroundDrawable(Drawable background) {
        mBackgroundDrawable = background;
    }

    /**
     * Stores the root that show measures and positions; both constructors pass their inflated
     * layouts through here.
     */
    public void setContentView(View root) {
        mView = root;

        mWindow.setContentView(root);
    }

    /**
     * Inflates with no parent view, so no container supplies layout parameters for the root.
     */
    public void setContentView(int layoutResID) {
        LayoutInflater inflator =
                (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflator.inflate(layoutResID, null));
    }

    /**
     * Set listener on window dismissed
     *
     * @param listener listener
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    /**
     * Dismisses the popup mWindow and notifies the show listener
     */

    public void dismiss() {
        // Closes the window first and then notifies. A dismissal through an outside tap reaches
        // only the window's OnDismissListener, not onDismiss here.
        mWindow.dismiss();
        if (showListener != null) {
            showListener.onDismiss();
        }
    }

    /**
     * Callbacks around showing and hiding; preShow and dismiss decide when each one fires.
     */
    public interface ShowListener {
        public void onPreShow();
        public void onShow();
        public void onDismiss();
    }

    public void setShowListener(ShowListener showListener) {
        this.showListener = showListener;
    }
}
