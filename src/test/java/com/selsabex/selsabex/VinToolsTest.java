/*
 * Drives the stencil and layout editors under Robolectric and checks the VIN tools on their text
 * lines: the text colour as the line changes, the long-press menu actions to check, correct,
 * extract and scan, and the VINvestigate button. The static helpers for the scanner, the dialog
 * message, the menu and the preferences are shared with VinvestigateTest. Each test builds its own
 * activity, and the Settings singleton is cleared before every test so preferences written with
 * setPref are read through a fresh instance.
 */
package com.selsabex.selsabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/** The VIN tools of the stencil and layout editors' lines. */
@RunWith(RobolectricTestRunner.class)
public class VinToolsTest
{
	static final String VIN = "1HGCM82633A004352";
	static final String VIN2 = "JN1AZ4EH0BM000000";
	/**
	 * Action of the intent the editors start to scan; installScanner registers an activity
	 * answering it.
	 */
	static final String SCAN = "com.google.zxing.client.android.SCAN";

	@Before
	public void resetSettings() throws Exception
	{
		// Clears the static instance so Settings.getInstance builds a new one for this test's
		// application instead of reusing one from an earlier test.
		Field f = Settings.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The host's part: a barcode scanner app is installed. */
	static void installScanner()
	{
		// Without a registered activity with this filter and the DEFAULT category, the implicit
		// SCAN intent would resolve to nothing.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		pm.addIntentFilterForActivity(scanner, filter);
	}

	static String message()
	{
		// Reads only the most recent AlertDialog, so call it right after the action that should
		// show the message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Long-press menu of a line: picks the item with the given id. */
	private static void pick(Activity a, View line, int itemId)
	{
		// Robolectric shows the context menu as an AlertDialog whose adapter holds the MenuItems;
		// every item with a matching id is clicked, and none is clicked if no id matches.
		a.openContextMenu(line);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == itemId)
				shadowOf(menu).clickOnItem(i);
	}

	private static String text(EditText line)
	{
		return line.getText().toString();
	}

	private static void setPref(Activity a, int key, Object value)
	{
		// Only Boolean and String values are handled; any other type fails the String cast. commit
		// writes synchronously, so the next menu action already sees the value.
		if (value instanceof Boolean)
			Settings.getInstance(a).getSharedPreferences().edit().putBoolean(a.getString(key), (Boolean) value).commit();
		else
			Settings.getInstance(a).getSharedPreferences().edit().putString(a.getString(key), (String) value).commit();
	}

	@Test
	public void editorsColourAndCheckTheLine()
	{
		// The same checks run against both editors.
		for (Class<? extends Activity> editor : java.util.Arrays.asList(StencilViewActivity.class, LayoutViewActivity.class))
		{
			Activity a = Robolectric.buildActivity(editor).setup().get();
			EditText line = a.findViewById(R.id.line1);
			line.setText(VIN);
			// The colour changes on setText alone, with no menu action, so the editor reacts to
			// each text change.
			assertEquals(a.getColor(R.color.correct_vin), line.getCurrentTextColor());
			pick(a, line, R.id.check_vin);
			assertEquals(a.getString(R.string.msg_valid_vin), message());

			// Dropping the first character leaves 16 characters, which must be coloured and
			// reported as invalid.
			line.setText(VIN.substring(1));
			assertEquals(a.getColor(R.color.wrong_vin), line.getCurrentTextColor());
			pick(a, line, R.id.check_vin);
			assertEquals(a.getString(R.string.msg_invalid_vin), message());
		}
	}

	@Test
	public void correctsAndExtractsTheLine()
	{
		StencilViewActivity a = Robolectric.buildActivity(StencilViewActivity.class).setup().get();
		EditText line = a.findViewById(R.id.line1);
		// Correction strips the surrounding "VIN " and "." and leaves the 17 characters.
		line.setText("VIN " + VIN + ".");
		pick(a, line, R.id.correct_vin);
		assertEquals(VIN, text(line));

		// Two VINs in one line open a list of both; item 1 puts VIN2 in the line.
		line.setText(VIN + " " + VIN2);
		pick(a, line, R.id.correct_vin);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { VIN, VIN2 }, shadowOf(list).getItems());
		shadowOf(list).clickOnItem(1);
		assertEquals(VIN2, text(line));

		// With a quantity of 8, extraction keeps the last 8 of the 17 characters: substring(9).
		setPref(a, R.string.pref_data_extraction_quantity_key, "8");
		pick(a, line, R.id.extract_vin);
		assertEquals(VIN2.substring(9), text(line));
	}

	@Test
	public void scansIntoTheLine()
	{
		installScanner();
		// Camera permission is granted up front so the scan action is not held back by a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		StencilViewActivity a = Robolectric.buildActivity(StencilViewActivity.class).setup().get();
		// With the turn-off preference false, correction applies to the scan, so "VIN:" and ";"
		// are stripped as checked below.
		setPref(a, R.string.pref_turn_off_vin_correction_key, false);
		EditText line = a.findViewById(R.id.line2);

		pick(a, line, R.id.scan_vin);
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SCAN, scan.intent.getAction());
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "VIN:" + VIN + ";"));
		assertEquals(VIN, text(line));

		// Extraction cuts the VIN found in the scan, not the scanned text.
		setPref(a, R.string.pref_scanning_data_extraction_key, true);
		setPref(a, R.string.pref_data_extraction_quantity_key, "8");
		pick(a, line, R.id.scan_vin);
		scan = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "VIN:" + VIN + ";"));
		assertEquals(VIN.substring(9), text(line));

		pick(a, line, R.id.scan_vin);
		scan = shadowOf(a).getNextStartedActivityForResult();
		// A result with no SCAN_RESULT extra shows the invalid-VIN message.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent());
		assertEquals(a.getString(R.string.msg_invalid_vin), message());
	}

	@Test
	public void stencilEditorKeepsVinvestigateForRegisteredDevices()
	{
		// The host's part: every phone has an Android id.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
		// The Android id is written before the activity is built so the editor finds it when it
		// starts.
		StencilViewActivity a = Robolectric.buildActivity(StencilViewActivity.class).setup().get();
		View vinvestigate = a.findViewById(R.id.vinvestigate);
		// The button stays hidden while the line is empty and appears once it holds a VIN.
		assertEquals(View.GONE, vinvestigate.getVisibility());
		((EditText) a.findViewById(R.id.line1)).setText(VIN);
		assertEquals(View.VISIBLE, vinvestigate.getVisibility());

		// Even with the id set, the click only shows the unavailable message and starts no
		// activity.
		vinvestigate.performClick();
		assertEquals(a.getString(R.string.msg_vin_feature_unavailable), message());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
