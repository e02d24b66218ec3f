/*
 * An abstract activity that collects a phone number from a country spinner and a text field. Both
 * parse the input with libphonenumber, using the selected country as the region. A text watcher
 * rewrites a leading "00" as "+" and moves the spinner to the country whose dial code matches the
 * parsed number. The next button validates the input, formats it as E.164, turns the "+" back into
 * "00" and passes it to the checkPhoneNumber hook, which subclasses override. The mCountry field
 * is shared by the spinner listener, setDefaultCountry and selectCountry, and every parse depends
 * on it.
 */
package com.miverel.module.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miverel.module.registration.countries.Countries;
import com.miverel.module.registration.countries.Country;

import java.util.Locale;

/**
 * Registration interface
 */

public abstract class RegistrationGui extends AppCompatActivity {

	private static final String TAG = RegistrationGui.class.getSimpleName();

	// Phone
	private String mPhone;
	/**
	 * One shared instance handles parsing, validation and formatting for the whole screen.
	 */
	private PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();
	private EditText mEditText;
	private Spinner mSpinner;
	private Country mCountry;
	/**
	 * Spinner index restored when the field is cleared; stays 0 unless setDefaultCountry finds a
	 * matching country.
	 */
	private int mDefaultCountryPosition = 0;

	// Serial number
	private String mSerialNumber;

	// Original TextWatcher
	private TextWatcher originalTextWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mPhone = "";

		mSpinner = findViewById(R.id.spn_phone);
		mEditText = findViewById(R.id.et_phone);

		// The layout must contain both views, because every later method dereferences them.
		if (mSpinner == null || mEditText == null) {
			throw new IllegalStateException("Please provide a valid xml layout");
		}

		final CountriesAdapter adapter =
				new CountriesAdapter(this, Countries.COUNTRIES);

		mSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideKeyboard();
				// Returning false still lets the spinner take the touch and open its dropdown
				// after the keyboard hides.
				return false;
			}
		});

		originalTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String number = editable.toString();
				if (number.isEmpty()) {
					mSpinner.setSelection(mDefaultCountryPosition);
				}
				else {

					// Replaces "00" prefix by "+"
					if (number.startsWith("00")) {
						number = number.replaceFirst("00", "+");
						// The watcher is detached around setText so the rewrite does not re-enter
						// afterTextChanged; e.g. "0033612" becomes "+33612". The cursor is then
						// moved to the end because setText resets it.
						mEditText.removeTextChangedListener(this);
						mEditText.setText(number);
						mEditText.addTextChangedListener(this);
						mEditText.setSelection(number.length());
					}

					/**
					 * Automatically detect country code
					 */
					try {
						Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(number);
						// The spinner changes only when the dial code differs, so a user's choice
						// among countries that share a code is kept.
						if (mCountry == null || mCountry.getDialCode() !=
								phoneNumber.getCountryCode()) {
							selectCountry(phoneNumber.getCountryCode());
						}
					} catch (NumberParseException ignored) {
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count,
										  int after) {
				// Nothing to do here
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Nothing to do here
			}
		};

		mEditText.addTextChangedListener(originalTextWatcher);

		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Keeps mCountry in step with the spinner, so later parses use the chosen region.
				mCountry = adapter.getItem(i);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				mCountry = null;
			}
		});

		// Detects default country
		setDefaultCountry(Locale.getDefault().getCountry());

		// Next button
		Button nextButton = findViewById(R.id.btn_next);
		if (null != nextButton) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Checks phone format
					if (isValid()) {
						setError(null);
						mPhone = getPhoneNumber();
						// In case user has entered "+" instead of "00" prefix, changes it
						if (mPhone.startsWith("+")) {
							// E.g. "+33612345678" becomes "0033612345678" before it reaches
							// checkPhoneNumber.
							mPhone = "00" + mPhone.substring(1);
						}
						checkPhoneNumber(mPhone);
					}
					else {
						setError(getString(R.string.invalid_phone_number));
						Toast.makeText(RegistrationGui.this, R.string.invalid_phone_number,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// The subclass hook runs before the default back handling.
		backButtonPressed();
		super.onBackPressed();
	}

	public void setFocusOnPhoneNumber() {}

	public void setFocusOnLicenceNumber() {}

	public void showMessage() {}

	protected void backButtonPressed() {}

	/**
	 * Empty by default; called only with input that passed isValid.
	 */
	protected void checkPhoneNumber(String phone) {}

	protected void askToLogin(String phone, String serialNumber) {}

	private boolean checkPhone(String result) {
		mPhone = result;
		return true;
	}

	private boolean checkSerialNumber(String result) {
		mSerialNumber = result;
		return true;
	}

	public boolean isValid() {
		try {
			Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(getRawInput());
			// Unparseable input counts as invalid rather than propagating the exception.
			return mPhoneUtil.isValidNumber(phoneNumber);
		}
		catch (NumberParseException e) {
			return false;
		}
	}

	private Phonenumber.PhoneNumber parsePhoneNumber(final String rawInput) throws
			NumberParseException {
		// With no country selected, the empty region means only input starting with "+" can parse.
		String countryCode = "";
		if (mCountry != null) {
			// Region codes are upper-cased for libphonenumber, e.g. "fr" becomes "FR".
			countryCode = mCountry.getCode().toUpperCase();
		}
		return (mPhoneUtil.parseAndKeepRawInput(rawInput, countryCode));
	}

	public String getPhoneNumber() {
		try {
			Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(getRawInput());
			return (mPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
		}
		catch (NumberParseException e) {
			// If parsing fails, the typed text is returned unchanged.
			return getRawInput();
		}
	}

	public void setDefaultCountry(String countryCode) {
		// The loop does not break, so the last matching entry wins; with no match, nothing
		// changes.
		for (int i = 0; i < Countries.COUNTRIES.size(); i++) {
			Country country = Countries.COUNTRIES.get(i);
			if (country.getCode().equalsIgnoreCase(countryCode)) {
				mCountry = country;
				mDefaultCountryPosition = i;
				mSpinner.setSelection(i);
			}
		}
	}

	private void selectCountry(int code) {
		// Several countries can share a dial code, such as 1; the last one in the list gets
		// selected.
		for (int i = 0; i < Countries.COUNTRIES.size(); i++) {
			Country country = Countries.COUNTRIES.get(i);
			if (country.getDialCode() == code) {
				mCountry = country;
				mSpinner.setSelection(i);
			}
		}
	}

	public void setPhoneNumber(String rawPhoneNumber) {
		try {
			Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(rawPhoneNumber);
			if (mCountry == null || mCountry.getDialCode() != phoneNumber.getCountryCode()) {
				selectCountry(phoneNumber.getCountryCode());
			}
			// The number is shown in national form while the spinner shows the country; setting
			// the text fires the watcher again.
			mEditText.setText(mPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat
					.NATIONAL));
		}
		catch (NumberParseException ignored) {
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the phone field's window token to hide the keyboard it opened.
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	public void setHint(int hint) {
		mEditText.setHint(hint);
	}

	public String getRawInput() {
		return mEditText.getText().toString();
	}

	public void setError(String error) {
		mEditText.setError(error);
	}

	public void setTextColor(int color) {
		mEditText.setTextColor(color);
	}
}
