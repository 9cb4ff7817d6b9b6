// Stand-in for Google Play services ads (not available here): extras for a mediated network.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {}
