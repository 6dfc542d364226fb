// Stand-in for Google Play's in-app billing service interface com.android.vending.billing.IInAppBillingService.
// Billing is not available here: whatever binder the service connection hands over, asInterface gives a service
// that answers every purchase request unpaid (RESPONSE_CODE "billing unavailable", no BUY_INTENT).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        // The billing response code for "billing unavailable".
        private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

        public static IInAppBillingService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return new IInAppBillingService() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                           String developerPayload) {
                    Bundle unpaid = new Bundle();
                    unpaid.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    return unpaid;
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
