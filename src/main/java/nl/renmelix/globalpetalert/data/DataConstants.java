/*
 * Builds, on every call, a new insertion-ordered map from each ISO country code that Locale knows
 * to its English name, e.g. "NL" to "Netherlands".
 */
package nl.renmelix.globalpetalert.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DataConstants {

	/**
	 * A new, modifiable map of ISO country code to English country name on every call.
	 */
	public static Map<String, String> countryLookupMap() {
		Map<String, String> countries = new LinkedHashMap<String, String>();
		for (String code : Locale.getISOCountries()) {
			countries.put(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH));
		}
		return countries;
	}
}
