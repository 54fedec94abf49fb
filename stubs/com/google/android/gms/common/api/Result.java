// Stand-in for Google Play services' API client (not served): the result a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {
}
