// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here
// serves: just the members the app calls. There is no ad server, so no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing here, unlike the SDK, which starts itself up.
     */
    public static void initialize(Context context) {
    }
}
