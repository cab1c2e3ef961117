/*
 * Drives the layout list and layout editor through Robolectric and checks results in the content
 * provider and default preferences. setUp clears the Settings singleton and takes the preferences;
 * tests use shared helpers to type into fields, idle the looper, count provider rows, build a row
 * of values and pick context menu items. Editors are built from the intents the list launches, so
 * each test follows the same path a tap would.
 */
package com.selsabex.selsabex;

import static com.selsabex.selsabex.StencilEditorTest.count;
import static com.selsabex.selsabex.StencilEditorTest.idle;
import static com.selsabex.selsabex.StencilEditorTest.type;
import static com.selsabex.selsabex.StencilListTest.contextMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.selsabex.selsabex.layout.Layout;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.stencil.Stencil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Job 4: the layout list (default layout, new and edit with flags, delete, stencil from layout).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutListTest
{
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception
	{
		java.lang.reflect.Field f = Settings.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * setChecked fires the checkbox's change listener when the state changes, as a user tap would.
	 */
	private static void check(Activity a, int id, boolean checked)
	{
		((CheckBox) a.findViewById(id)).setChecked(checked);
	}

	private static boolean isChecked(Activity a, int id)
	{
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	/**
	 * Reads visibility from the options menu the activity created, as it stood after the last menu
	 * preparation.
	 */
	private boolean createDefaultOffered(Activity a)
	{
		return shadowOf(a).getOptionsMenu().findItem(R.id.create_default_layout).isVisible();
	}

	@Test
	public void defaultLayoutIsSeededAndCanBeCreatedAgainAfterDelete()
	{
		// A fresh database holds the seeded default layout, so the list starts with one row and
		// the create-default item is hidden.
		ActivityController<LayoutListActivity> controller = Robolectric.buildActivity(LayoutListActivity.class).setup();
		LayoutListActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.records);
		assertEquals(1, list.getCount());
		assertEquals("Click here for new stencil", Layout.fromUri(activity, DatabaseProvider.LayoutColumns.CONTENT_URI).getName());
		assertEquals("1", Layout.fromUri(activity, DatabaseProvider.LayoutColumns.CONTENT_URI).getDefaultCopies());
		assertFalse(createDefaultOffered(activity));

		// Deleting goes through a confirmation dialog whose positive button removes the row.
		contextMenu(list, 0, R.id.delete_layout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_is_delete_layout), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(DatabaseProvider.LayoutColumns.CONTENT_URI));
		// The delete records itself in two preferences: the deleted flag set to true and the
		// default layout URI removed.
		assertTrue(mPrefs.getBoolean(activity.getString(R.string.pref_default_layout_deleted_flag), false));
		assertNull(mPrefs.getString(activity.getString(R.string.pref_default_layout_uri), null));

		// Coming back to the list does not bring the deleted default back; the menu offers it.
		controller.pause().resume();
		assertEquals(0, list.getCount());
		assertTrue(createDefaultOffered(activity));

		// The menu item recreates the default, after which the list shows it again and the item
		// hides.
		shadowOf(activity).clickMenuItem(R.id.create_default_layout);
		assertEquals(1, list.getCount());
		assertFalse(createDefaultOffered(activity));
	}

	@Test
	public void newLayoutAndEditKeepTheirFlags()
	{
		ActivityController<LayoutListActivity> controller = Robolectric.buildActivity(LayoutListActivity.class).setup();
		LayoutListActivity activity = controller.get();
		// New layout starts the layout editor; building it from the captured intent gives it the
		// same extras.
		activity.findViewById(R.id.new_layout).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		LayoutViewActivity editor = Robolectric.buildActivity(LayoutViewActivity.class, intent).setup().get();
		idle();
		type(editor, R.id.name, "Fleet");
		type(editor, R.id.line1, "VAN 0099");
		type(editor, R.id.linked_data, "L09");
		check(editor, R.id.line1_autoincrement, true);
		check(editor, R.id.line2_lock_text_format, true);
		check(editor, R.id.linked_data_autoincrement, true);
		check(editor, R.id.bottom_justify, true);
		check(editor, R.id.timer_after_printing, true);
		editor.findViewById(R.id.save).performClick();
		assertTrue(editor.isFinishing());

		// Pausing and resuming refreshes the list, which now holds the new row next to the
		// default: 2 rows.
		controller.pause().resume();
		ListView list = (ListView) activity.findViewById(R.id.records);
		assertEquals(2, list.getCount());
		// Position 0 is Fleet, as the name check on the saved row below confirms.
		contextMenu(list, 0, R.id.edit_layout);
		editor = Robolectric.buildActivity(LayoutViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		// In edit mode the name field is disabled, so a layout keeps its name.
		assertFalse(editor.findViewById(R.id.name).isEnabled());
		assertEquals("VAN 0099", ((EditText) editor.findViewById(R.id.line1)).getText().toString());
		assertTrue(isChecked(editor, R.id.line1_autoincrement));
		assertFalse(isChecked(editor, R.id.line1_lock_text_format));
		assertFalse(isChecked(editor, R.id.line2_autoincrement));
		assertTrue(isChecked(editor, R.id.line2_lock_text_format));
		assertTrue(isChecked(editor, R.id.linked_data_autoincrement));
		assertTrue(isChecked(editor, R.id.bottom_justify));
		assertTrue(isChecked(editor, R.id.timer_after_printing));
		// Unticking the timer before the second save checks that edits clear flags as well as set
		// them.
		check(editor, R.id.timer_after_printing, false);
		editor.findViewById(R.id.save).performClick();

		// Editing updates in place: still two rows.
		assertEquals(2, count(DatabaseProvider.LayoutColumns.CONTENT_URI));
		Layout fleet = Layout.fromUri(editor, Uri.parse(intentUri(editor)));
		assertEquals("Fleet", fleet.getName());
		// Expected mask is the four flags still ticked OR'd together; the timer flag, now cleared,
		// is absent.
		assertEquals(Layout.FLAG_LINE1_AUTO_INC | Layout.FLAG_LINE2_LOCK_TEXT_FORMAT
				| Layout.FLAG_LINKED_DATA_AUTO_INC | Layout.FLAG_BOTTOM_JUSTIFY, fleet.getFlags());
	}

	@Test
	public void searchIntentSelectsTheLayoutWithoutNotFoundError() throws Exception
	{
		SettingsTest.freshStart();
		// Prompt notifications are on, so a not-found error would appear as a toast.
		mPrefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_enable_prompt_notification_key), true).commit();
		// MainActivity is set up first so notification handling is in place before the search
		// runs.
		Robolectric.buildActivity(MainActivity.class).setup();
		RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseProvider.LayoutColumns.CONTENT_URI,
				StencilListTest.row("Fleet", "VAN 0099", "2020-01-01 10:00:00"));
		// Toasts from setup and the insert are dropped, so the count below covers only the search.
		ShadowToast.reset();

		// The query "fleet" is lower case while the stored name is "Fleet", so the search must
		// match regardless of case.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fleet");
		LayoutListActivity activity = Robolectric.buildActivity(LayoutListActivity.class, search).setup().get();
		// Runs a second of main-looper time so delayed search work and any toast have run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(0, ShadowToast.shownToastCount());
		// A selected position of 0 shows the search picked a row.
		assertEquals(0, ((ListView) activity.findViewById(R.id.records)).getSelectedItemPosition());
	}

	private static String intentUri(Activity a)
	{
		return a.getIntent().getStringExtra("uri");
	}

	@Test
	public void tapOpensStencilFromLayoutAndSavingAdvancesCounters()
	{
		ContentValues cv = StencilListTest.row("Fleet", "VAN 0099", "2020-01-01 10:00:00");
		cv.put("flags", Layout.FLAG_LINE1_AUTO_INC | Layout.FLAG_LINE2_LOCK_TEXT_FORMAT | Layout.FLAG_LINKED_DATA_AUTO_INC);
		cv.put("font1_name", "/fonts/Verdana");
		cv.put("font1_style", "1");
		cv.put("line2", "DEPOT");
		cv.put("font2_name", "serif");
		cv.put("font2_style", "2");
		cv.put("default_copies", "3");
		cv.put("linked_data", "L09");
		Uri layoutUri = RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseProvider.LayoutColumns.CONTENT_URI, cv);

		LayoutListActivity activity = Robolectric.buildActivity(LayoutListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.records);
		assertEquals(1, list.getCount());
		// Tapping a row starts the stencil editor for a result, passing the layout's URI as
		// "layout_uri".
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(layoutUri.toString(), intent.getStringExtra("layout_uri"));

		StencilViewActivity editor = Robolectric.buildActivity(StencilViewActivity.class, intent).setup().get();
		idle();
		EditText line1 = (EditText) editor.findViewById(R.id.line1);
		// Autoincrement bumps the trailing number on opening: "VAN 0099" becomes "VAN 0100",
		// keeping the four-digit width.
		assertEquals("VAN 0100", line1.getText().toString());
		// An autoincremented line is not editable.
		assertFalse(line1.isEnabled());
		assertFalse(((ViewGroup) editor.findViewById(R.id.line2_text_format)).getChildAt(0).isEnabled());
		assertTrue(((ViewGroup) editor.findViewById(R.id.line1_text_format)).getChildAt(0).isEnabled());
		editor.findViewById(R.id.save).performClick();

		// Reads the saved stencil back from the stencil collection.
		Stencil stencil = Stencil.fromUri(editor, DatabaseProvider.StencilColumns.CONTENT_URI);
		assertEquals("Fleet", stencil.getName());
		assertEquals("VAN 0100", stencil.getLine1());
		assertEquals("DEPOT", stencil.getLine2());
		assertEquals("/fonts/Verdana", stencil.getFont1Name());
		assertEquals("1", stencil.getFont1Style());
		assertEquals("2", stencil.getFont2Style());
		assertEquals("3", stencil.getDefaultCopies());
		// Linked data advances the same way: "L09" becomes "L10".
		assertEquals("L10", stencil.getLinkedData());
		Layout layout = Layout.fromUri(editor, layoutUri);
		assertEquals("VAN 0100", layout.getLine1());
		assertEquals("DEPOT", layout.getLine2());
		assertEquals("L10", layout.getLinkedData());
	}
}
