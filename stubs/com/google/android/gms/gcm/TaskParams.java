// Stand-in for GCM Network Manager (not served): the parameters a scheduled task is run with.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String mTag;

    public TaskParams(final String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
