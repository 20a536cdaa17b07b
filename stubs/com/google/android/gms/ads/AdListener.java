// Stand-in for the ad service's listener: j() is called when an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void j() {
    }
}
