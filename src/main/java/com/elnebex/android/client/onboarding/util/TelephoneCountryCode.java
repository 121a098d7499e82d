/*
 * Immutable entry holding a calling code, display name and ISO country code.
 */
package com.elnebex.android.client.onboarding.util;

import java.util.Locale;

public class TelephoneCountryCode {

	private String telephoneCode;
	private String countryName;
	private String countryCode;

	public TelephoneCountryCode(String telephoneCode, String countryName, String countryCode) {
		this.telephoneCode = telephoneCode;
		this.countryName = countryName;
		this.countryCode = countryCode;
	}

	public String getTelephoneCode() {
		return telephoneCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * For example, "Norway" with "47" gives "Norway (+47)".
	 */
	public String getDisplayNameWithCode() {
		return countryName + " (+" + telephoneCode + ")";
	}


	/**
	 * True when the ISO code equals the default locale's country.
	 */
	public boolean isMyLocale() {
		String myCountry = Locale.getDefault().getCountry();
		return countryCode.equals(myCountry);
	}

}
