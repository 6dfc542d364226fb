/*
 * Checks two stores kept in the app's own storage. One is the monthly basic subscription state,
 * judged by SubscriptionValidator from what MonthlyBasicManager wrote. The other is the list of
 * created geofences. Each check reads through a fresh validator call or a new
 * CreatedGeofenceManager, so it passes only if the values were stored and not merely held in the
 * object that wrote them.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;

import model.Geofence;
import model.GeofenceMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void subscriptionNeedsAPaidUnexpiredStateWithRemoveAds() {
        MonthlyBasicManager manager = new MonthlyBasicManager(context);
        SubscriptionValidator validator = new SubscriptionValidator(context);
        assertNotEquals(validator.STATE_SUBSCRIBED, validator.getMonthlyBasicSubscriptionState());

        // A state of 2 on its own maps to STATE_NO_SUBSCRIPTION.
        manager.setSubscriptionState(2);
        assertEquals(validator.STATE_NO_SUBSCRIPTION, validator.getMonthlyBasicSubscriptionState());

        // Expiry is in seconds since the epoch, so the next two values are one minute past and one
        // hour ahead.
        long now = System.currentTimeMillis() / 1000;
        manager.setSubscriptionState(1);
        manager.setFeatureRemoveAds(1);
        manager.setExpiryDatetime(now - 60);
        assertNotEquals(validator.STATE_SUBSCRIBED, validator.getMonthlyBasicSubscriptionState());
        manager.setExpiryDatetime(now + 3600);
        assertEquals(validator.STATE_SUBSCRIBED, validator.getMonthlyBasicSubscriptionState());
        manager.setFeatureRemoveAds(0);
        // An unexpired paid state still does not count as subscribed once the remove ads feature
        // is 0.
        assertNotEquals(validator.STATE_SUBSCRIBED, validator.getMonthlyBasicSubscriptionState());
    }

    @Test
    public void createdGeofencesPersistAcrossInstances() {
        ArrayList<GeofenceMember> members = new ArrayList<GeofenceMember>();
        new CreatedGeofenceManager(context).addGeofence(new Geofence("z1", 7, "Home", 3.1, 101.6, 150, "Street 1", members));
        new CreatedGeofenceManager(context).addGeofence(new Geofence("z2", 7, "School", 3.2, 101.7, 200, "Street 2", members));

        CreatedGeofenceManager manager = new CreatedGeofenceManager(context);
        assertEquals(2, manager.getGeofencesSize());
        assertEquals("School", manager.getGeofence("z2").getZoneName());
        // An unknown zone id gives null rather than an exception.
        assertNull(manager.getGeofence("missing"));

        manager.updateGeofence(new Geofence("z2", 7, "College", 3.2, 101.7, 300, "Street 2", members));
        manager.deleteGeofence("z1");
        // Reread from storage: the update replaced z2's name and radius in place, and the delete
        // removed only z1.
        CreatedGeofenceManager reread = new CreatedGeofenceManager(context);
        assertEquals(1, reread.getGeofencesSize());
        assertEquals("College", reread.getGeofence("z2").getZoneName());
        assertEquals(300, reread.getGeofence("z2").getZoneRadius(), 0);
    }
}
