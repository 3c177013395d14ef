// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here
// serves: a banner view that layouts can hold. There is no ad server, so every load fails and is
// reported to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The request is ignored here, unlike the SDK, which sends it to the ad server.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Pause, resume and destroy are empty here, unlike the SDK's, which act on the banner's web
     * content.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
