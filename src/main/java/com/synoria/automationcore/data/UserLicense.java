/*
 * Plain data record for a user's license, which Gson fills from JSON: the date and package fields
 * map to lowercase keys through @SerializedName, while id maps under its own field name.
 */
package com.synoria.automationcore.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class UserLicense {
    public String id;
    @SerializedName("firstrundate")
    public Date firstRunDate;
    @SerializedName("lastseen")
    public Date lastSeen;
    @SerializedName("packagename")
    public String packageName;
    @SerializedName("paiddate")
    public Date paidDate;
    @SerializedName("expireddate")
    public Date expiredDate;
}
