// Stand-in for Google Play services common (not available here): the result codes used.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
