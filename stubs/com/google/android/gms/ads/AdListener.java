// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here
// serves: the listener a banner reports its loads to.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
