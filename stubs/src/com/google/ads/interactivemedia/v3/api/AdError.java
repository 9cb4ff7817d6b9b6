// Stand-in for Google IMA SDK v3 (not available here).
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public AdError(String message) { super(message); }
}
