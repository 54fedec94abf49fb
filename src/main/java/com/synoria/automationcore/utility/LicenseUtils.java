/*
 * Runs a Google Play license check at most once per device and reports the result on the app's
 * event bus. The constructor builds the checker only when the public key resource is non-empty,
 * then calls checkLicense. The callback stores the device id after an allow or "unlicensed" after
 * a final denial. It posts a LicenseCheckedEvent of true, false or null.
 */
package com.synoria.automationcore.utility;

import android.text.TextUtils;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.R;

public class LicenseUtils extends LicenseUtilsBase {

	/**
	 * Read when the class loads, so the application context must already be set by then.
	 */
	private static final String BASE64_PUBLIC_KEY = SynoriaApplication.getAppContext().getString(R.string.licensing_key);
	// Placeholder salt; replace with the app's own 20 random bytes.
	private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;

	public LicenseUtils() {
		if (!TextUtils.isEmpty(BASE64_PUBLIC_KEY)) {
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			// construct the LicenseChecker with a Policy.
			mChecker = new LicenseChecker(SynoriaApplication.getAppContext(), new ServerManagedPolicy(SynoriaApplication.getAppContext(), new AESObfuscator(SALT, FULL_PACKAGE_NAME, SynoriaApplication.getDeviceId_2())), BASE64_PUBLIC_KEY);
			checkLicense();
		}
	}

	public void checkLicense() {
		String licenseStatus = SynoriaApplication.getLicensePreferences().getString("license_key", "no_license");
		// Only a prior allow stores the device id, so the stored value matches it only then;
		// "no_license" or "unlicensed" differ, so the server is asked again.
		if (!licenseStatus.equals(SynoriaApplication.getDeviceId_2()))
			mChecker.checkAccess(mLicenseCheckerCallback);
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			LoggingUtils.info("Licensed Purchase User");
			SynoriaApplication.getBus().post(new LicenseCheckedEvent(true));
			SynoriaApplication.getLicensePreferences().edit().putString("license_key", SynoriaApplication.getDeviceId_2()).commit();
		}

		@Override
		public void dontAllow(int reason) {
			// RETRY is not a final answer, so nothing is stored or posted, and a later
			// checkLicense call queries again.
			if (reason != Policy.RETRY) {
				LoggingUtils.info("Unlicensed Purchase User");
				SynoriaApplication.getBus().post(new LicenseCheckedEvent(false));
				SynoriaApplication.getLicensePreferences().edit().putString("license_key", "unlicensed").commit();
			} else {
				LoggingUtils.info("License check requests a retry");
			}

		}

		@Override
		public void applicationError(int errorCode) {
			switch (errorCode) {
				case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
					LoggingUtils.error("License Check Failure: Check in progress");
					break;
				case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
					LoggingUtils.error("License Check Failure: Invalid Package Name");
					break;
				case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
					LoggingUtils.error("License Check Failure: Invalid public key");
					break;
				case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
					LoggingUtils.error("License Check Failure: Missing permission");
					break;
				case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
					LoggingUtils.error("License Check Failure: Non-matching UID");
					break;
				case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
					LoggingUtils.error("License Check Failure: Not market managed");
					break;

			}
			// Null means neither allowed nor denied, and it is posted for every error code,
			// including any not listed above.
			SynoriaApplication.getBus().post(new LicenseCheckedEvent(null));
		}

	}
}
