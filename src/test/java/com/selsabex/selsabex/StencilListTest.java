/*
 * Fills the stencil table through the content provider with two rows that differ in last_access,
 * then drives StencilListActivity: newest-first order and tap to preview, search intents, and the
 * long-press context menu. row builds every column a stored stencil or layout row carries.
 * contextMenu opens a row's context menu, clicks the entry with a given item id and idles. The
 * static imports reuse StencilEditorTest's idle and count.
 */
package com.selsabex.selsabex;

import static com.selsabex.selsabex.StencilEditorTest.idle;
import static com.selsabex.selsabex.StencilEditorTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.selsabex.selsabex.notifications.NotifyManager;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Job 3: the stencil list (newest first, pick as preview, search, context menu).
 */
@RunWith(RobolectricTestRunner.class)
public class StencilListTest
{
	/**
	 * Row URIs returned by insert, compared with the URIs the screens pass on.
	 */
	private Uri mOld;
	private Uri mNew;

	@Before
	public void setUp()
	{
		// Old is inserted first with the earlier last_access, so newest-first order reverses the
		// insert order.
		mOld = insert("Old", "OLD 111", "2020-01-01 10:00:00");
		mNew = insert("New", "NEW 222", "2021-01-01 10:00:00");
	}

	/** A stored row's columns (stencils and layouts share them), text only in sans 25. */
	static ContentValues row(String name, String line1, String lastAccess)
	{
		ContentValues cv = new ContentValues();
		cv.put("flags", 0);
		cv.put("name", name);
		cv.put("details", "");
		cv.put("format", "5");
		cv.put("image", "");
		cv.put("image_size", "100");
		cv.put("line1", line1);
		cv.put("line2", "");
		for (String line : new String[] {"font1", "font2"})
		{
			cv.put(line + "_name", "sans");
			cv.put(line + "_style", "0");
			cv.put(line + "_size", "25");
		}
		cv.put("default_copies", "1");
		// Stored as text in year-month-day hour:minute:second form, so the list ordering rests on
		// these values.
		cv.put("last_access", lastAccess);
		cv.put("linked_data", "");
		return cv;
	}

	private static Uri insert(String name, String line1, String lastAccess)
	{
		// Returns the new row's URI from the provider.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseProvider.StencilColumns.CONTENT_URI, row(name, line1, lastAccess));
	}

	private static String rowText(ListView list, int position)
	{
		// The row's text1 view shows the stencil's line1, as the checks below read it.
		return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
	}

	/** Long-presses the row and picks the context menu entry, as a user would. */
	static void contextMenu(ListView list, int position, int itemId)
	{
		// Robolectric shows the context menu as an AlertDialog whose list entries are MenuItems.
		// The entry is found by id, so the order of entries does not matter.
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
			{
				items.performItemClick(null, i, i);
				break;
			}
		// Lets work posted by the chosen entry run before the caller checks started activities or
		// dialogs.
		idle();
	}

	@Test
	public void newestFirstAndTapMakesPreview()
	{
		StencilListActivity activity = Robolectric.buildActivity(StencilListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.records);
		assertEquals("NEW 222", rowText(list, 0));
		assertEquals("OLD 111", rowText(list, 1));

		// Taps the second row, the Old stencil.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("OLD 111", App.current().getPreviewStencil().getLine1());
		assertEquals(mOld.toString(), App.current().getPreviewStencilUriAsString());
		// Picking Old sets its last access later than New's 2021 value.
		assertTrue(Stencil.fromUri(activity, mOld).getLastAccess().after(Stencil.fromUri(activity, mNew).getLastAccess()));
	}

	@Test
	public void searchByLine1SelectsRowOrShowsNotFound() throws Exception
	{
		// A new NotifyManager is built with prompts on, so a failed search shows a toast.
		java.lang.reflect.Field f = NotifyManager.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_enable_prompt_notification_key), true).commit();
		ActivityController<StencilListActivity> controller = Robolectric.buildActivity(StencilListActivity.class).setup();
		NotifyManager.initialize(controller.get());
		ListView list = (ListView) controller.get().findViewById(R.id.records);

		// newIntent delivers the search to the already open screen.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "old"));
		// Advances the clock 200 ms, running any delayed work posted up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The lowercase query still selects row 1, the OLD 111 row.
		assertEquals(1, list.getSelectedItemPosition());

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "XYZ"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The toast has a custom view, so its text is read from R.id.text.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(controller.get().getString(R.string.msg_not_found), toast.getText().toString());
	}

	@Test
	public void contextMenuCopiesEditsReportsAndDeletes()
	{
		StencilListActivity activity = Robolectric.buildActivity(StencilListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.records);

		contextMenu(list, 0, R.id.copy_stencil);
		Intent copy = shadowOf(activity).getNextStartedActivity();
		assertEquals(StencilViewActivity.class.getName(), copy.getComponent().getClassName());
		// Copy passes the whole Stencil as a parcelable extra to a new editor.
		assertEquals("NEW 222", ((Stencil) copy.getParcelableExtra("stencil")).getLine1());

		contextMenu(list, 0, R.id.edit_stencil);
		// Edit passes only the row's URI as a string.
		assertEquals(mNew.toString(), shadowOf(activity).getNextStartedActivity().getStringExtra("uri"));

		contextMenu(list, 1, R.id.report_stencil);
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportDialogActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(mOld.toString(), report.getStringExtra("uri"));

		contextMenu(list, 1, R.id.delete_stencil);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_is_delete_stencil), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// One row is left in the provider, and the adapter shows it without the screen reopening.
		assertEquals(1, count(DatabaseProvider.StencilColumns.CONTENT_URI));
		assertEquals(1, list.getAdapter().getCount());
	}
}
