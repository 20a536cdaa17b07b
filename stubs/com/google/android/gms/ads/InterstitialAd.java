// Stand-in for the ad service's interstitial ad. It reaches no network: loadAd reports the ad loaded
// to the listener on the main thread once it has returned, and h() only logs that the ad was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null)
                adListener.j();
        });
    }

    public void h() {
        Log.i("InterstitialAd", "Ad " + adUnitId + " shown");
    }
}
