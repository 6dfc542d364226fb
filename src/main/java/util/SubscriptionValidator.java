/*
 * Reduces the monthly-basic manager's stored state, expiry time and ad-removal flag to one of
 * three public state constants.
 */
package util;

import android.content.Context;
import android.util.Log;

public class SubscriptionValidator {
    public final String TAG = "subs-validator";

    private MonthlyBasicManager mMonthlyBasicManager;
    private Context mContext;

    public final int STATE_UNKNOWN = 0;
    public final int STATE_SUBSCRIBED = 1;
    public final int STATE_NO_SUBSCRIPTION = 2;

    public SubscriptionValidator(Context pContext) {
        mContext = pContext;

        mMonthlyBasicManager = new MonthlyBasicManager(pContext);
    }

    public int getMonthlyBasicSubscriptionState() {
        // Stays STATE_NO_SUBSCRIPTION unless a branch below changes it: manager state 1 counts as
        // subscribed only while the expiry is still ahead and the ad-removal flag equals 1, and
        // any state outside 0, 1 and 2 also keeps this default.
        int state = STATE_NO_SUBSCRIPTION;

        // Milliseconds divided by 1000 give whole seconds, the unit subtracted from the stored
        // expiry; an expiry 3600 seconds ahead gives a difference of 3600.
        long currentDatetime = System.currentTimeMillis()/1000;
        int timeDifference = (int) (mMonthlyBasicManager.getExpiryDatetime() - currentDatetime);

        Log.d(TAG, "Time Difference:" + timeDifference);

        // manager states: 0 unknown, 2 no subscription, 1 subscription checked
        if (mMonthlyBasicManager.getSubscriptionState() == 0) {
            state = STATE_UNKNOWN;
        }
        else  if (mMonthlyBasicManager.getSubscriptionState() == 2) {
            state = STATE_NO_SUBSCRIPTION;
        }
        else if (mMonthlyBasicManager.getSubscriptionState() == 1
                && timeDifference > 0 && mMonthlyBasicManager.getFeatureRemoveAds() == 1) {
            state = STATE_SUBSCRIBED;
        }

        return state;
    }
}
