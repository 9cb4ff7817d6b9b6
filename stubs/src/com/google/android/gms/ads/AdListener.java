// Stand-in for Google Play services ads (not available here): the banner/DFP ad listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
}
