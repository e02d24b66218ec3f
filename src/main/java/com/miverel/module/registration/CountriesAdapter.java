package com.miverel.module.registration;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.miverel.module.registration.countries.Country;

import java.util.List;

/**
 * Spinner rows of the country list: one plain text row per country.
 */
public class CountriesAdapter extends ArrayAdapter<Country> {

	public CountriesAdapter(Context context, List<Country> countries) {
		super(context, android.R.layout.simple_spinner_item, countries);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
