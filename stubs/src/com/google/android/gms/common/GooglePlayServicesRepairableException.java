// Stand-in for Google Play services common (not available here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {}
