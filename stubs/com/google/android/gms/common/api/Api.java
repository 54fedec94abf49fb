// Stand-in for Google Play services' API client (not served): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
