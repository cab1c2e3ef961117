/*
 * Wraps the app's default SharedPreferences behind one shared Settings object with typed getters.
 * Each getter turns a string resource id into the preference key and reads it with a fixed
 * default. Numeric options are stored as strings and parsed on read. The single instance is
 * created on the first getInstance call and keeps the Context passed then, which resolves every
 * key afterwards.
 */
package com.selsabex.selsabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
	/**
	 * Created lazily by getInstance; later calls ignore their Context argument.
	 */
	private static Settings sInstance = null;

	private Context mContext;
	private SharedPreferences mPrefs;

	private Settings(Context context) {
		super();

		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Runs once per instance, so the first getInstance call in a process writes the
		// VIN-correction flag as true, replacing whatever was saved before.
		mPrefs.edit().putBoolean(mContext.getString(R.string.pref_turn_off_vin_correction_key), true).apply();
	}

	public static Settings getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Settings(context);
		}

		return sInstance;
	}

	public SharedPreferences getSharedPreferences() {
		return mPrefs;
	}

	public String getValue(int resId, String defValue) {
		String key = mContext.getString(resId);
		return mPrefs.getString(key, defValue);
	}

	public boolean getValue(int resId, boolean defValue) {
		String key = mContext.getString(resId);
		return mPrefs.getBoolean(key, defValue);
	}

	/**
	 * Falls back to 0, not to defValue, when parsing fails: a stored "abc" or "" gives 0. So does
	 * a value saved as a non-string type, since getString then throws ClassCastException. A
	 * missing key parses defValue instead, so getDefaultCountdownTime gives 5 when unset.
	 */
	private int getValueAsInt(int resId, String defValue) {
		try {
			return Integer.parseInt(getValue(resId, defValue));
		} catch (Exception e) {
			// No interest for exception
		}

		return 0;
	}

	/**
	 * True only when the stored network value parses to 0, and "0" is assumed when unset. Unlike
	 * getValueAsInt, a non-numeric stored value throws NumberFormatException here.
	 */
	public boolean isBlueToothNetworkSelected() {
		String key = mContext.getString(R.string.pref_printer_network_key);

		String value = mPrefs.getString(key, "0");

		return Integer.parseInt(value) == 0;
	}

	/**
	 * Takes the text between the last "(" and the last ")": "Label (abc)" yields "abc". A value
	 * without "(" is returned whole. A value with "(" needs a ")" after it.
	 */
	public String getPrinter() {
		String value = getValue(R.string.pref_printer_key, "");
		if (value.contains("(")) {
			int startOfAddress = value.lastIndexOf("(") + 1;
			int endOfAddress = value.lastIndexOf(")");
			value = value.substring(startOfAddress, endOfAddress);
		}
		return value;
	}

	public int getPrinterPort() {
		return getValueAsInt(R.string.pref_printer_port_key, "0");
	}

	public int getPrinterType() {
		return getValueAsInt(R.string.pref_printer_type_key, "0");
	}

	public boolean getMirror() {
		return getValue(R.string.pref_mirror_key, true);
	}

	public String getPrintCycle() {
		return getValue(R.string.pref_print_cycle_key, "feed");
	}

	public String getPrintCycleTimer() {
		return getValue(R.string.pref_print_cycle_timer_key, "5");
	}

	public int getImageContrast() {
		return getValueAsInt(R.string.pref_image_contrast_key, "0");
	}

	public int getPrintSpeed() {
		return getValueAsInt(R.string.pref_print_speed_key, "0");
	}

	public int getFeedBefore() {
		return getValueAsInt(R.string.pref_feed_before_key, "0");
	}

	public int getFeedAfter() {
		return getValueAsInt(R.string.pref_feed_after_key, "0");
	}

	public String getAutoEmail() {
		return mPrefs.getString(mContext.getString(R.string.pref_auto_mail_office_key), "");
	}

	public String getRegisterKey() {
		return getValue(R.string.pref_register_key, "");
	}

	public String getEmail() {
		return mPrefs.getString(mContext.getString(R.string.pref_email_key), "");
	}

	public String getSubject() {
		return mPrefs.getString(mContext.getString(R.string.pref_subject_key), "");
	}

	public String getAttachment() {
		return mPrefs.getString(mContext.getString(R.string.pref_attachment_key), "");
	}
	public boolean isMarginPreview() {
		return getValue(R.string.pref_margin_preview_key, false);
	}
	public boolean isTurnOffVINCorrection() {
		return getValue(R.string.pref_turn_off_vin_correction_key, true);
	}
	public String getFontName() {
		return mPrefs.getString(mContext.getString(R.string.pref_font_type_key), "");
	}
	public String getFontSize() {
		return mPrefs.getString(mContext.getString(R.string.pref_font_size_key), "");
	}
	public String getCopies() {
		return mPrefs.getString(mContext.getString(R.string.pref_copies_key), "");
	}

	public boolean isScanningDataExtractionEnabled() {
		return getValue(R.string.pref_scanning_data_extraction_key, false);
	}

	public int getDataExtractionQuantity() {
		return getValueAsInt(R.string.pref_data_extraction_quantity_key, "0");
	}

	public int getDefaultCountdownTime() { return getValueAsInt(R.string.pref_default_countdown_time_key, "5"); }
	public String getSelectedLanguage() {
		return mPrefs.getString(mContext.getString(R.string.pref_change_language_key), "");
	}
}
