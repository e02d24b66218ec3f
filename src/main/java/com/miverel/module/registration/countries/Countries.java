/*
 * Builds once, when the class loads, an unmodifiable list with one Country per region that
 * libphonenumber supports, each holding that region's dial code, sorted by its spinner text.
 */
package com.miverel.module.registration.countries;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every region libphonenumber knows, ordered by country name.
 */
public class Countries {

	public static final List<Country> COUNTRIES;

	static {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		List<Country> countries = new ArrayList<>();
		for (String region : util.getSupportedRegions()) {
			countries.add(new Country(region, util.getCountryCodeForRegion(region)));
		}
		// Sorting on toString orders by country name in the default locale, so the order follows
		// the device language.
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country first, Country second) {
				return first.toString().compareTo(second.toString());
			}
		});
		COUNTRIES = Collections.unmodifiableList(countries);
	}
}
