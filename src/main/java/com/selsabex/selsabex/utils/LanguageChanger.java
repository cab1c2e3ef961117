package com.selsabex.selsabex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.selsabex.selsabex.Settings;
import com.selsabex.selsabex.provider.DatabaseProvider;

import java.util.Locale;

public class LanguageChanger {

	public static String getCurrentLanguage(Context context) {
		Resources res = context.getApplicationContext().getResources();
		Configuration config = res.getConfiguration();
		return config.locale.getLanguage();
	}

	/**
	 * True only when a stored language is set, is allowed for this build (es or en for SelsaBex;
	 * otherwise cs, sk or en), and differs from the current locale. An empty or unlisted value
	 * gives false.
	 */
	public static boolean checkIfLanguageChanged(Context context) {
		String selectedLanguage = Settings.getInstance(context).getSelectedLanguage();
		String currentLanguage = getCurrentLanguage(context);

		if (!TextUtils.isEmpty(selectedLanguage)) {
			if (DatabaseProvider.IsSelsaBex()) {
				if (selectedLanguage.equals("es") || selectedLanguage.equals("en")) {
					if (!currentLanguage.equals(selectedLanguage))
						return true;
				}
			} else {
				if (selectedLanguage.equals("cs") || selectedLanguage.equals("sk") || selectedLanguage.equals("en")) {
					if (!currentLanguage.equals(selectedLanguage))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Does nothing unless checkIfLanguageChanged is true; it changes the application-wide resource
	 * configuration in place.
	 */
	public static final void setLanguage(Context context) {
		if (checkIfLanguageChanged(context)) {
			String selectedLanguage = Settings.getInstance(context).getSelectedLanguage();

			Resources res = context.getApplicationContext().getResources();
			Configuration config = res.getConfiguration();
			config.locale = new Locale(selectedLanguage);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}
}
