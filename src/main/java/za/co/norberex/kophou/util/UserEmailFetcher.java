package za.co.norberex.kophou.util;

import android.accounts.Account;
import android.accounts.AccountManager;

import za.co.norberex.kophou.KopHouApplication;

public class UserEmailFetcher {

    /**
     * @return the email of the device's Google account, or null if there is none
     */
    public static String getEmail() {
        Account[] accounts = AccountManager.get(KopHouApplication.getAppContext())
                .getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
