package com.miverel.module.registration.countries;

import java.util.Locale;

/**
 * A country of the phone number list: its ISO region code and its dial code.
 */
public class Country {

	private final String mCode;
	private final int mDialCode;

	public Country(String code, int dialCode) {
		mCode = code;
		mDialCode = dialCode;
	}

	public String getCode() {
		return mCode;
	}

	public int getDialCode() {
		return mDialCode;
	}

	/**
	 * The spinner row: country name and dial code.
	 */
	@Override
	public String toString() {
		return new Locale("", mCode).getDisplayCountry() + " (+" + mDialCode + ")";
	}
}
