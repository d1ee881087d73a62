// Stand-in for Play services' exception (not available here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
