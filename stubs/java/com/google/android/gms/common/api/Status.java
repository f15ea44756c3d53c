// Stand-in for Google Play services: the status a finished sign-out reports.
package com.google.android.gms.common.api;

public class Status {
}
