/*
 * Declares one class holding a single int constant, _all, equal to zero.
 */
package com.synoria.automationcore;

public class BR {
	public static final int _all = 0;
}
