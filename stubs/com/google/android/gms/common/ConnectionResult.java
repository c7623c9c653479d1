// Stand-in for Google Play services (a sign-in service, not rebuilt here): the status code that
// GooglePlayServicesUtil answers.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
