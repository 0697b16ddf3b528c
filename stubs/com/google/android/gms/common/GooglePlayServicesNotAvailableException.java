// Stand-in for Google Play services (play-services-basement): Play services are missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
