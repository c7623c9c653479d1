// Stand-in for Google Play services (a sign-in service, not rebuilt here): it hands out a token
// only for a Google account that the device's AccountManager holds, and forgets a cleared one.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAuthUtil {

    private static final Map<String, String> tokens = new HashMap<>();

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String key = accountName + " " + scope;
                if (!tokens.containsKey(key)) {
                    tokens.put(key, UUID.randomUUID().toString());
                }
                return tokens.get(key);
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
