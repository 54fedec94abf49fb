// Stand-in for Google Play services' API client (not served): a result that await() hands over.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /**
     * Blocks until the result is ready; must not be called on the main thread.
     */
    public abstract R await();
}
