/*
 * Stand-in for Google Play services' availability check: the stand-in map of stubs/ needs no Play
 * services, so it answers that they are available. ConnectionResult is the served one.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
