/*
 * Two modes the application can run in, BROWSE and FULL_OPTION.
 */
package com.elnebex.android.client.setting;

public enum ModeOfApplication {
	BROWSE, FULL_OPTION
}
