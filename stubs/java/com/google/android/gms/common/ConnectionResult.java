// Stand-in for Google Play services: a connection failure, which the stand-in client never has.
package com.google.android.gms.common;

public class ConnectionResult {
}
