package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the Mobile Ads SDK (not served here, and it needs Google's servers): it starts nothing. */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
