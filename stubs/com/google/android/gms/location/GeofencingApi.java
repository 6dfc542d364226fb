// Stand-in for Google Play services' geofencing service (LocationServices.GeofencingApi). It keeps the registered
// geofences per PendingIntent (a geofence added again under the same request id replaces the old one) and answers
// each add/remove with a success Status on the main looper. It does not watch the location itself: a transition
// reaches the app as an intent to the registered component, with the extras GeofencingEvent defines.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private final Map<PendingIntent, List<Geofence>> mRegistered = new LinkedHashMap<>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : request.mGeofences) {
            ids.add(geofence.getRequestId());
        }
        removeIds(ids);
        List<Geofence> geofences = mRegistered.get(pendingIntent);
        if (geofences == null) {
            geofences = new ArrayList<>();
            mRegistered.put(pendingIntent, geofences);
        }
        geofences.addAll(request.mGeofences);
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        mRegistered.remove(pendingIntent);
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        removeIds(requestIds);
        return new PendingResult<>(new Status(0));
    }

    private void removeIds(Collection<String> requestIds) {
        Iterator<List<Geofence>> lists = mRegistered.values().iterator();
        while (lists.hasNext()) {
            List<Geofence> geofences = lists.next();
            Iterator<Geofence> each = geofences.iterator();
            while (each.hasNext()) {
                if (requestIds.contains(each.next().getRequestId())) {
                    each.remove();
                }
            }
            if (geofences.isEmpty()) {
                lists.remove();
            }
        }
    }

    // The registered geofence with this request id, or null.
    synchronized Geofence find(String requestId) {
        for (List<Geofence> geofences : mRegistered.values()) {
            for (Geofence geofence : geofences) {
                if (geofence.getRequestId().equals(requestId)) {
                    return geofence;
                }
            }
        }
        return null;
    }
}
