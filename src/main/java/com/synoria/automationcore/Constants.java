package com.synoria.automationcore;

/**
 * Shared preference keys, request codes and screen names; keys ending in _%s are String.format
 * templates that take one argument.
 */
public abstract class Constants {
	public static final String KEY = "key";
	public static final String PROFILE_STATES = "profileStates";
	public static final String JUST_DISABLED_KEY = "JustDisabled_%s";
	public static final String IN_DELAY = "InDelay_%s";
	public static final String LAST_STATE_CHANGE_TIMESTAMP_KEY = "LastProfileStateTimestamp_%s";
	public static final String LAST_PROFILE_STATE_KEY = "LastProfileState_%s";
	public static final String POST_REBOOT_DELAY_RESET = "postReboot";

	public static final String BUNDLE_DESCRIPTION = "BundleDesc";


	/**
	 * Read in SynoriaApplication.onCreate with a default of false; beta versions turn logging on
	 * whatever it holds.
	 */
	public static final String LOGGING_ENABLED = "LoggingEnabled";
	// Crashlytics
	public static final String IS_DEBUG = "IsDebug";

	// Timer Values
	public static final long[] DISABLE_DELAY_VALUES = {0, 15, 30, 45, 60, 90, 120, 180, 300};

	// Activity Request Codes
	public static final int REQUEST_SHOW_DEPRECATED = 700;
	/**
	 * Request codes within one screen must differ so results can be told apart.
	 */
	public static final int REQUEST_COARSE_LOCATION_PERMISSION = 100;

	// Google Analytic Screen Names
	public static final String SCREEN_NAME_DEAD_TRIAL = "Dead Trial";
	public static final String SCREEN_NAME_EDIT = "Edit Profile";
	public static final String SCREEN_NAME_INFO = "Info";

	public static final String LAST_QUERY_ANALYTIC = "lastQueryAnalytic";
}
