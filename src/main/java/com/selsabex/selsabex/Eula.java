/*
 * Shows a licence dialog that blocks the activity until the user chooses, unless a stored flag
 * says it was already accepted. show() reads the default preferences and returns at once when the
 * flag is set; otherwise it builds the dialog, where accept writes the flag and decline finishes
 * the calling activity.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * End-user licence agreement shown on first start. Accepting is remembered in the default
 * preferences so the dialog never shows again; declining closes the activity.
 */
public class Eula
{
	private static final String PREF_EULA_ACCEPTED = "eula.accepted";

	public static void show(final Activity activity)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// A missing key reads as false, so a fresh install always gets the dialog.
		if (prefs.getBoolean(PREF_EULA_ACCEPTED, false))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_text);
		// Not cancelable, so back or a tap outside cannot dismiss it without a choice, and the
		// flag stays unset until accept.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// commit writes synchronously, so a restart right after accepting already sees the
				// flag.
				prefs.edit().putBoolean(PREF_EULA_ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		});
		builder.show();
	}
}
