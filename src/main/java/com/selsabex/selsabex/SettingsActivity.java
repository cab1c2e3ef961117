/*
 * Shows the app's preference screen and keeps each preference's summary line showing its current
 * value. Summaries are rebuilt on every resume and after every preference change, through a
 * listener registered on the default SharedPreferences in onCreate and removed in onDestroy. Text
 * preferences show their stored text, list preferences show the label matching their stored value,
 * and an empty value falls back to a fixed summary string. Changing the language preference
 * restarts the screen.
 */
package com.selsabex.selsabex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selsabex.selsabex.utils.LanguageChanger;

public class SettingsActivity extends PreferenceActivity implements
													SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences mPrefs;
	static final String LANGUAGE_WAS_CHANGED = "languageWasChanged";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the preference XML and title strings are loaded, so whatever LanguageChanger
		// sets is already in place for them.
		LanguageChanger.setLanguage(this);
		addPreferencesFromResource(R.xml.settings);

		setTitle(getString(R.string.title_settings,
							getString(R.string.app_name)));

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so no change callbacks reach this activity after
		// it is destroyed.
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		updatePreferenceList();

		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											String key) {
		// Refreshes every summary, not only the one for the changed key.
		updatePreferenceList();
		// A language change restarts the activity so the whole screen is built again through
		// onCreate.
		if (key.equals(getString(R.string.pref_change_language_key))) {
			recreateActivity();
		}
	}

	private void updatePreferenceList() {
		updateEmail();
		updateAutoMailOffice();
		updateSubject();
		updateAttachment();
		updateBeepNotification();
		updatePromptNotification();

		updateFontType();
		updateFontSize();
		updateMarginPreview();
		updateDataExtractionQuantity();
		updateDefaultCountdownTime();
		updateLanguage();
	}

	/**
	 * A null or empty stored string shows the default summary resource instead of the value;
	 * email, subject and attachment follow the same pattern.
	 */
	@SuppressWarnings("deprecation")
	private void updateAutoMailOffice() {
		String key = getString(R.string.pref_auto_mail_office_key);
		String value = mPrefs.getString(key, null);
		if (!TextUtils.isEmpty(value)) {
			findPreference(key).setSummary(value);
		} else {
			findPreference(key).setSummary(R.string.pref_auto_mail_office_summary);
		}
	}

	@SuppressWarnings("deprecation")
	public void updateEmail() {
		String key = getString(R.string.pref_email_key);
		String value = mPrefs.getString(key, null);
		if (!TextUtils.isEmpty(value)) {
			findPreference(key).setSummary(value);
		} else {
			findPreference(key).setSummary(R.string.pref_email_summary);
		}
	}

	@SuppressWarnings("deprecation")
	public void updateSubject() {
		String key = getString(R.string.pref_subject_key);
		String value = mPrefs.getString(key, null);
		if (!TextUtils.isEmpty(value)) {
			findPreference(key).setSummary(value);
		} else {
			findPreference(key).setSummary(R.string.pref_subject_summary);
		}
	}

	@SuppressWarnings("deprecation")
	public void updateAttachment() {
		String key = getString(R.string.pref_attachment_key);
		String value = mPrefs.getString(key, null);
		if (!TextUtils.isEmpty(value)) {
			findPreference(key).setSummary(value);
		} else {
			findPreference(key).setSummary(R.string.pref_attachment_summary);
		}
	}

	private void updateBeepNotification() {
	}

	private void updatePromptNotification() {
	}

	/**
	 * Maps the stored value to its label using the ListPreference's own index for that value, then
	 * reads that index from font_type_entries. That resource array must therefore be in the same
	 * order as the preference's entry values, and the stored value must be one of them. The other
	 * list updaters below follow the same rule with their own arrays.
	 */
	@SuppressWarnings("deprecation")
	private void updateFontType() {
		String key = getString(R.string.pref_font_type_key);
		String value = mPrefs.getString(key, null);

		ListPreference pref = (ListPreference) findPreference(key);
		if (!TextUtils.isEmpty(value)) {
			String[] entries =
					getResources().getStringArray(R.array.font_type_entries);
			pref.setSummary(entries[pref.findIndexOfValue(value)]);
		} else {
			pref.setSummary(R.string.pref_font_type_summary);
		}

	}

	@SuppressWarnings("deprecation")
	private void updateFontSize() {
		String key = getString(R.string.pref_font_size_key);
		String value = mPrefs.getString(key, null);

		ListPreference pref = (ListPreference) findPreference(key);
		if (!TextUtils.isEmpty(value)) {

			String[] entries =
					getResources().getStringArray(R.array.font_size_entries);
			pref.setSummary(entries[pref.findIndexOfValue(value)]);
		} else {
			pref.setSummary(R.string.pref_font_size_summary);
		}
	}

	private void updateMarginPreview() {

	}

	@SuppressWarnings("deprecation")
	private void updateDataExtractionQuantity() {
		String key = getString(R.string.pref_data_extraction_quantity_key);
		String value = mPrefs.getString(key, null);

		ListPreference pref = (ListPreference) findPreference(key);
		if (!TextUtils.isEmpty(value)) {

			String[] entries =
					getResources().getStringArray(R.array.data_extraction_quantity_entries);
			pref.setSummary(entries[pref.findIndexOfValue(value)]);
		} else {
			pref.setSummary(R.string.pref_data_extraction_quantity_summary);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateDefaultCountdownTime() {
		String key = getString(R.string.pref_default_countdown_time_key);
		String value = mPrefs.getString(key, null);

		ListPreference pref = (ListPreference) findPreference(key);
		if (!TextUtils.isEmpty(value)) {

			String[] entries =
					getResources().getStringArray(R.array.countdown_time_entries);
			pref.setSummary(entries[pref.findIndexOfValue(value)]);
		} else {
			pref.setSummary(R.string.pref_default_countdown_time_summary);
		}
	}

	/**
	 * Same lookup against change_language_entries, falling back to pref_change_language_summary
	 * when nothing is stored.
	 */
	@SuppressWarnings("deprecation")
	private void updateLanguage() {
		String key = getString(R.string.pref_change_language_key);
		String value = mPrefs.getString(key, null);

		ListPreference pref = (ListPreference) findPreference(key);

		if (!TextUtils.isEmpty(value)) {

			String[] entries =
					getResources().getStringArray(R.array.change_language_entries);
			pref.setSummary(entries[pref.findIndexOfValue(value)]);
		} else {
			pref.setSummary(R.string.pref_change_language_summary);
		}
	}

	/**
	 * Starts a fresh SettingsActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this one, so the
	 * screen is replaced rather than stacked.
	 */
	private void recreateActivity() {
		Intent refresh = new Intent(this, SettingsActivity.class);
		refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(refresh);
		finish();
	}
}
