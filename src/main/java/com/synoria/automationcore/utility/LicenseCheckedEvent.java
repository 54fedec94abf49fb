package com.synoria.automationcore.utility;

/**
 * Posted on the bus when a licence check ends. isLicensed is null when the check gave no answer
 * either way.
 */
public class LicenseCheckedEvent {
    public Boolean isLicensed;

    public LicenseCheckedEvent(Boolean isLicensed) {
        this.isLicensed = isLicensed;
    }
}
