/*
 * Looks up the device's accounts of type "com.google" and returns the first one's name as the
 * user's email.
 */
package util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class UserInfo {

    private final static String TAG = "user-info";

    /**
     * With no such account, a fixed placeholder address is returned. An exception while reading
     * the array gives null instead.
     */
    public static String getEmail(Context pContext) {
        String result = "";
        AccountManager accountManager = AccountManager.get(pContext);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        result = "email@nomail.com";


        try {
            if (accounts.length > 0) {
                result = accounts[0].name;
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }
}
