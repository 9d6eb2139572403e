package com.android.billingclient.api;

// test code: the store stand-in owns the premium product (paid) or nothing
public class SettingsPremium {
    public static void set(boolean paid) {
        BillingClient.sOwned.clear();
        if (paid)
            BillingClient.sOwned.add(new Purchase("premium", "t"));
    }
}
