/*
 * Builds the sorted country list for the phone picker and remembers the user's country in a static
 * field.
 */
package com.elnebex.android.client.onboarding.util;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PhoneCountryManager {

	private static TelephoneCountryCode myCountry = null;

	public static ArrayList<TelephoneCountryCode> getCountries() {
		ArrayList<TelephoneCountryCode> ret = new ArrayList<TelephoneCountryCode>();
		String[] telephoneCountryCodes = ElneBexApp.getAppContext().getResources().getStringArray(R.array.country_codes);
		for (String countryCode : Locale.getISOCountries()) {
			Locale countryLocale = new Locale("", countryCode);
			for (String cc: telephoneCountryCodes) {
				String[] callingCodes = cc.split(",");
				// Each country_codes entry is split on commas, with field 0 as the calling code
				// and field 1 as the ISO code. The first entry matching the current ISO country is
				// used and the inner scan stops.
				if (callingCodes[1].equals(countryCode)) {
					TelephoneCountryCode tp = new TelephoneCountryCode(callingCodes[0], countryLocale.getDisplayCountry(), countryCode);
					// A default-locale match always replaces the current choice. With locale
					// country "SE", "NO" is stored as the fallback if reached first, then replaced
					// when "SE" is reached.
					if (tp.isMyLocale()) {
						myCountry= tp;
					} else if(myCountry == null && tp.getCountryCode().equals("NO")) {
						myCountry= tp;
					}
					ret.add(tp);
					break;
				}
			}
		}

		Collections.sort(ret, new Comparator<TelephoneCountryCode>() {

			@Override
			public int compare(TelephoneCountryCode lhs, TelephoneCountryCode rhs) {
				return lhs.getCountryName().compareTo(rhs.getCountryName());
			}
		});
		return ret;
	}

	public static TelephoneCountryCode getMyCountry() {
		if (myCountry != null) {
			return myCountry;
		} else {
			// Fills myCountry lazily by rebuilding the list; it stays null if neither the locale
			// country nor "NO" was found.
			getCountries();
			return myCountry;
		}
	}

}
