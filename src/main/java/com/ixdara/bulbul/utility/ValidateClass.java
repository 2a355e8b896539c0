/*
 * Validates text typed into EditText fields (names, emails, phone numbers, passwords, country
 * codes) against length limits and patterns. Each check stops at the first failed rule, calls
 * showError and returns false. Most checks start with genericEmpty, so a blank or whitespace-only
 * field reports the empty message before any format message. Error text comes either from string
 * resources through CommonData or from the caller.
 */
package com.ixdara.bulbul.utility;

import android.app.Activity;
import android.util.Patterns;
import android.widget.EditText;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;

public class ValidateClass {

	/**
	 * Used both to look up string resources and as the target handed to Utils.snackbar.
	 */
	private Activity activity;
	public static final int PASSWORD_LENGTH = 6;
	public static final int FULL_NAME_MAX_LENGTH = 50;
	public static final int NAME_MAX_LENGTH = 25;

	public static final int NAME_MIN_LENGTH = 2;
	public static final int PASSWORD_MAX_LENGTH = 25;
	public static final int REFERRAL_MAX_LENGTH = 6;
	public static final int COUNTRYCODE_LENGTH = 2;
	public static final int PHONE_NO_LENGTH_MIN = 6;
	public static final int PHONE_NO_MAX_LENGTH_MIN = 15;
	/**
	 * Needs at least one lowercase letter, one uppercase letter, one digit and one symbol from the
	 * bracketed set, and eight or more characters in total; "Abcdef1!" matches, "abcdef1!" does
	 * not.
	 */
	public static final String
			REGEX_PASSWORD = "(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[ `~!@#\\$%\\^&\\*()<>?,.\\/?;\\\":'-+_=\\[\\]{}\\\\|\\-]).{8,}";
	public static final String REGEX_EMAIL = "^([A-Za-z0-9_\\-\\.])+\\@([A-Za-z0-9_\\-\\.])+\\.([A-Za-z]{2,9})$";

	public ValidateClass(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The field is focused and marked hovered before the message is passed to Utils.snackbar.
	 */
	public void showError(EditText et, String errorText) {
		et.setHovered(true);
		et.requestFocus();
		Utils.snackbar(activity, errorText, et);
	}

	/**
	 * Checks if an <code>EditText</code> is empty
	 *
	 * @return <code>true</code> if un-filled <br/>
	 *         <code>false</code> otherwise
	 */
	public Boolean genericEmpty(EditText et, String errorText) {
		// Trimming means a field holding only spaces counts as empty.
		String stg = et.getText().toString().trim();
		if (stg.isEmpty()) {
			showError(et, errorText);
			return true;
		}
		return false;
	}

	public Boolean checkName(EditText et) {

		if (genericEmpty(
				et,
				CommonData.getString(activity, R.string.name_field_required)))
			return false;
		else if (et.getText().toString().trim().length() < NAME_MIN_LENGTH) {
			// Length is measured after trimming, so " a " counts as one character and fails.
			showError(
					et,
					CommonData.getString(activity, R.string.name_required_2_char));
			return false;
		}
		return true;
	}

	public Boolean checkName(EditText et, String emptyMessage, String errorMessage) {
		if (genericEmpty(et, emptyMessage)) {
			return false;
		} else if (et.getText().toString().trim().length() < NAME_MIN_LENGTH) {
			showError(et, errorMessage);
			return false;
		}
		return true;
	}

	/**
	 * Trimmed text needs two or more characters, all of them letters in any script, spaces, dots,
	 * apostrophes or hyphens; "Mary-Ann" passes, while "J2" passes the length check but fails the
	 * pattern.
	 */
	public Boolean checkFirstName(EditText et) {
		if (genericEmpty(et, CommonData.getString(activity, R.string.first_name_field_required)))
			return false;
		else if (et.getText().toString().trim().length() < NAME_MIN_LENGTH) {
			showError(et, CommonData.getString(activity, R.string.first_name_required_2_char));
			return false;
		}

		else if (!(et.getText().toString().trim().matches("^[\\p{L} .'-]+$"))) {
			showError(et, CommonData.getString(activity, R.string.first_name_field_invalid));
			return false;
		}

		return true;
	}

	/**
	 * Stricter than checkFirstName: only letters are allowed, so "O'Neil" or "Van Dyke" is
	 * rejected.
	 */
	public Boolean checkLastName(EditText et) {
		if (genericEmpty(et, CommonData.getString(activity, R.string.last_name_field_required)))
			return false;
		else if (et.getText().toString().trim().length() < NAME_MIN_LENGTH) {
			showError(et, CommonData.getString(activity, R.string.last_name_required_2_char));
			return false;
		}
		else if (!(et.getText().toString().trim().matches("\\p{L}+"))) {
			showError(et, CommonData.getString(activity, R.string.last_name_field_invalid));
			return false;
		}

		return true;
	}

	/**
	 * Adds rules on top of the platform email pattern: the part before the first @ must not end in
	 * a dot, the text must not start with a dot, and ".." may not appear. The caller's message is
	 * used only for an empty field.
	 */
	public Boolean checkEmail(EditText et, String message) {
		String stg = et.getText().toString().trim();
		if (genericEmpty(et, message)) {
			return false;
		}

		else if (!((Boolean.valueOf(Patterns.EMAIL_ADDRESS.matcher(stg).matches())) && !stg
				.split("@")[0].endsWith(".") && !stg.startsWith(".") && !stg.contains(".."))) {
			showError(et, CommonData.getString(activity, R.string.email_field_invalid));
			return false;
		}
		return true;
	}

	/**
	 * Only the emptiness test trims; the regex runs on the raw string, so surrounding spaces make
	 * it fail. No error is shown.
	 */
	public boolean isEmailValid(String email) {
		if (email.trim().isEmpty()) {
			return false;
		}

		if (!email.matches(REGEX_EMAIL)) {
			return false;
		}

		return true;

	}

	/**
	 * Checks against REGEX_EMAIL instead of the platform pattern, with caller-supplied messages.
	 */
	public Boolean checkEmail(EditText et, String message, String errorMessage) {
		String stg = et.getText().toString().trim();
		if (genericEmpty(et, message)) {
			return false;
		}
		else if (!stg.matches(REGEX_EMAIL)) {
			showError(et, errorMessage);
			return false;
		}
		return true;
	}

	public Boolean checkEmailPhoneNumber(EditText et) {
		String stg = et.getText().toString().trim();
		if (genericEmpty(et, CommonData.getString(activity, R.string.email_phone_field_invalid)))
			return false;
		else {
			int digitCount = 0;
			for (int i = 0; i < stg.length(); i++) {
				if (Character.isDigit(stg.charAt(i)))
					digitCount++;
			}

			// Character.isDigit also accepts non-ASCII digits.
			if (digitCount == stg.length()) {

				if (et.getText().toString().trim().length() < PHONE_NO_LENGTH_MIN) {
					showError(et, CommonData.getString(activity, R.string.phone_field_invalid));
					return false;
				}
				else {
					int count = 0;
					for (int i = 0; i < stg.length(); i++) {
						if (stg.charAt(i) == '0')
							count = count + 1;
					}
					if (count == stg.length()) {
						showError(et, CommonData.getString(activity, R.string.phone_field_invalid));
						return false;
					}

				}

			}
			else if (!((Boolean.valueOf(Patterns.EMAIL_ADDRESS.matcher(stg)
					.matches())) && !stg.split("@")[0].endsWith(".") && !stg.startsWith(".") && !stg
					.contains(".."))) {
				showError(et, CommonData.getString(activity, R.string.email_field_invalid));
				return false;
			}

			return true;
		}
	}

	/**
	 * The text is not trimmed, so spaces count toward the six-character minimum, and only a truly
	 * empty field gets the empty message.
	 */
	public Boolean checkPasswordString(EditText et, String message, String errorMessage) {

		if (et.getText().toString().equals("")) {
			showError(et, message);
			return false;
		}

		else if (et.getText().toString().length() < PASSWORD_LENGTH) {
			showError(et, errorMessage);
			return false;
		}
		return true;
	}

	/**
	 * strongRequired switches from the six-character minimum to REGEX_PASSWORD, which needs eight
	 * characters plus the character classes.
	 */
	public Boolean checkPasswordString(EditText et, String message, String errorMessage, boolean
			strongRequired) {

		if (et.getText().toString().equals("")) {
			showError(et, message);
			return false;
		} else {
			if (strongRequired) {
				if (!et.getText().toString().matches(REGEX_PASSWORD)) {
					showError(et, errorMessage);
					return false;

				}
			} else {
				if (et.getText().toString().length() < PASSWORD_LENGTH) {
					showError(et, errorMessage);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares the exact, untrimmed text; the error is attached to the second field.
	 */
	public Boolean doPasswordsMatch(EditText et1, EditText et2, String errorText) {
		if (!et1.getText().toString().equals(et2.getText().toString())) {
			showError(et2, errorText);
			return false;
		}
		return true;
	}

	/**
	 * Rejects a new password identical to the old one, showing the error on the new field.
	 */
	public Boolean checkOldNewPassword(EditText oldPasswordEt, EditText newPasswordEt, String errorText) {
		if (oldPasswordEt.getText().toString().equals(newPasswordEt.getText().toString())) {
			showError(newPasswordEt, errorText);
			return false;
		}
		return true;
	}

	/**
	 * Only a minimum trimmed length of two is enforced, with no upper bound or character check.
	 */
	public Boolean checkCountryCode(EditText et) {
		if (genericEmpty(et, CommonData.getString(activity, R.string.countrycode_field_required)))
			return false;
		else if (et.getText().toString().trim().length() < COUNTRYCODE_LENGTH) {
			showError(et, CommonData.getString(activity, R.string.countrycode_field_invalid));
			return false;
		}
		return true;
	}

	/**
	 * Rejects input shorter than six characters, made only of zeros, or containing '+'. Other
	 * characters are not checked, so "12ab34" passes.
	 */
	public Boolean checkPhoneNumber(EditText et) {
		if (genericEmpty(et, CommonData.getString(activity, R.string.phone_field_required)))
			return false;
		else {
			String stg = et.getText().toString().trim();

			if (et.getText().toString().trim().length() < PHONE_NO_LENGTH_MIN) {
				showError(et, CommonData.getString(activity, R.string.phone_field_invalid));
				return false;
			}
			else {
				int count = 0;
				for (int i = 0; i < stg.length(); i++) {
					if (stg.charAt(i) == '0')
						count = count + 1;
				}
				if (count == stg.length()) {
					showError(et, CommonData.getString(activity, R.string.phone_field_invalid));
					return false;
				}
				else if (stg.contains("+")) {
					showError(et, CommonData.getString(activity, R.string.phone_field_invalid));
					return false;
				}
			}
			return true;
		}
	}



	/**
	 * Same rules as checkPhoneNumber(EditText), but the caller's message is used for every failure
	 * except an empty field.
	 */
	public Boolean checkPhoneNumber(EditText et, String errorMessage) {
		if (genericEmpty(et, CommonData.getString(activity, R.string.phone_field_required)))
			return false;
		else {
			String stg = et.getText().toString().trim();

			if (et.getText().toString().trim().length() < PHONE_NO_LENGTH_MIN) {
				showError(et, errorMessage);
				return false;
			}
			else {
				int count = 0;
				for (int i = 0; i < stg.length(); i++) {
					if (stg.charAt(i) == '0')
						count = count + 1;
				}
				if (count == stg.length()) {
					showError(et, errorMessage);
					return false;
				}
				else if (stg.contains("+")) {
					showError(et, errorMessage);
					return false;
				}

			}
			return true;
		}
	}

	/**
	 * Shows no UI. Returns true only when the number part is all digits and three or more
	 * characters long.
	 */
	public Boolean checkIfPhoneNumber(String stg) {
		if(stg == null){
			return false;
		}

		// Strip a leading country code part such as "+91-12345"
		try{
			// Dashes become spaces, and when exactly two parts result, the second is kept.
			// "+91-12345" becomes "12345" and passes. "1-2-3" splits into three parts, stays whole
			// and fails on the dashes.
			String split[] = stg.replace("-"," ").trim().split(" ");
			if(split.length == 2){
				stg = split[1];
			}
		} catch(Exception e){}




		if (stg.trim().isEmpty()) {
			return false;
		} else {
			int digitCount = 0;
			for (int i = 0; i < stg.length(); i++) {
				if (Character.isDigit(stg.charAt(i)))
					digitCount++;
			}

			// The digit count runs on untrimmed text when no split happened, so " 123" fails
			// because of its space.
			if (digitCount == stg.length()) {

				if (stg.trim().length() < 3) {
					return false;
				}
				else {
					return true;
				}
			}
		}
		return false;
	}

}
