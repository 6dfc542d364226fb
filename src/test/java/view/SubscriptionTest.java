/*
 * Robolectric tests of the Subscription screen for a newly signed-up user. setUp signs the user up
 * on a Device, makes Play's billing action bind to a service, launches the screen and wraps it in
 * a SubscriptionValidator that reads the monthly basic state. One test checks the unpaid layout
 * and that a buy tap ends in a network-error toast with nothing granted. The other hands the
 * screen a purchase result it must reject, then checks the message, the absence of a queued retry
 * and the unchanged state.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.view.View;

import com.bradaren.funa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Device;
import start.SignUp;
import util.SubscriptionValidator;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private Device device;
    private Subscription page;
    private SubscriptionValidator validator;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        SignUp.signUp(device, "123456789", "Aina");
        // the store's billing service (the stand-in) is what binding to Play's billing action reaches
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(Device.app()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
        // The launched activity is cast to Subscription, so later tests can call its
        // onActivityResult and findViewById directly.
        page = (Subscription) device.launch(new Intent(Device.app(), Subscription.class));
        validator = new SubscriptionValidator(page);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void unpaidUserSeesNoSubscriptionAndABuyAttemptGrantsNothing() {
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_subscription_info).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.subscription_info).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.retrive_subscription_failed_message).getVisibility());
        // Layout and validator state are both checked, since each alone could show no subscription
        // while the other disagreed.
        assertEquals(validator.STATE_NO_SUBSCRIPTION, validator.getMonthlyBasicSubscriptionState());

        page.findViewById(R.id.remove_ads_subscription_btn).performClick();
        // Settles the device before the toast is read, so the asserts see what the click led to
        // rather than the moment after it.
        device.settle();
        assertEquals(page.getString(R.string.network_error_attemptagain_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(validator.STATE_NO_SUBSCRIPTION, validator.getMonthlyBasicSubscriptionState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_subscription_info).getVisibility());
    }

    @Test
    public void purchaseTheServerCannotVerifyIsRejectedAndNotRetried() {
        // The purchase follows Play's INAPP_PURCHASE_DATA fields, with purchaseState 0 meaning
        // purchased, so only verification can turn it away.
        String purchase = "{\"orderId\":\"GPA.1234-5678\",\"packageName\":\"com.bradaren.funa\",\"productId\":\"monthly.basic\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"made-up-token\"}";
        // RESPONSE_CODE 0 is Play billing's OK result, so the screen goes on to handle the
        // purchase data rather than stopping at a failed response.
        page.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase));
        device.settle();

        assertTrue(Device.show(page).contains(page.getString(R.string.invalid_subscription_content)));
        // An empty iabPendingPostMonthlyBasic store means the rejected purchase was not saved for
        // posting again.
        assertTrue(Device.app().getSharedPreferences("iabPendingPostMonthlyBasic", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(validator.STATE_NO_SUBSCRIPTION, validator.getMonthlyBasicSubscriptionState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_subscription_info).getVisibility());
    }
}
