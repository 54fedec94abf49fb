/*
 * Keeps one shared LicenseUtils in a holder class, so it is built, and its license check started,
 * on the first getInstance call.
 */
package com.synoria.automationcore.utility;

import com.synoria.automationcore.SynoriaApplication;

public class LicenseUtilsBase {

	protected static final String FULL_PACKAGE_NAME = SynoriaApplication.getFullPackageName();

	public static LicenseUtils getInstance() {
		return LicenseHolder.INSTANCE;
	}

	protected static class LicenseHolder {
		private static final LicenseUtils INSTANCE = new LicenseUtils();
	}

}
