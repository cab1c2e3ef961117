/*
 * Exercises the print-log list screen end to end under Robolectric. Two log rows are first written
 * through ReportTest's helpers. The activity is then started and checked in turn for sort order,
 * row fields, search selection, the long-press report and the tap that picks a preview. All steps
 * share one activity and one ListView, so the report is taken before the tap finishes the
 * activity.
 */
package com.selsabex.selsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selsabex.selsabex.report.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogListTest
{
	@Test
	public void logsAreListedSearchedPreviewedAndReported() throws Exception
	{
		Date now = new Date();
		// The ZZZ111 log is inserted first, with 2 copies, so a list kept in insertion order would
		// show it at position 0; the checks below need it at position 1.
		ReportTest.printLog(ReportTest.stencil(1, "Hood", "ZZZ111", "second"), 2, now);
		ReportTest.printLog(ReportTest.stencil(2, "Door", "AAA222", "first"), 3, now);

		ActivityController<LogListActivity> controller = Robolectric.buildActivity(LogListActivity.class).setup();
		Activity activity = controller.get();
		ListView list = activity.findViewById(R.id.records);
		assertEquals(2, list.getCount());

		// Sorted by line 1: AAA222 comes first and shows every field.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("AAA222", text(row, R.id.line1));
		assertEquals("first", text(row, R.id.line2));
		assertEquals("3", text(row, R.id.copies));
		assertEquals("Door", text(row, R.id.name));
		// The printed column shows day-month-year, so a log dated at test time must show today's
		// date in that form.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(now), text(row, R.id.printed));

		// Search by line 1 selects the matching row.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz");
		controller.newIntent(search);
		// Idling the main looper for 200 ms lets any posted selection work run before the position
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, list.getSelectedItemPosition());

		// The context menu opens the log report for the row; sent to a file it holds that log.
		assertTrue(list.getChildAt(1).performLongClick());
		// Item 0 of the context dialog starts the report screen; the started intent is then run
		// through ReportTest.send with the SDCARD method.
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		ReportTest.send(shadowOf(activity).getNextStartedActivity(), 0, Report.SDCARD);
		String file = ReportTest.latestReportFile();
		assertTrue(file, file.contains(",Hood,2,"));
		// The file must hold only row 1's log (Hood, 2 copies) and nothing of the other row's
		// AAA222 line.
		assertFalse(file, file.contains("AAA222"));

		// A tap makes the log's stencil the preview and closes the list.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		// Row 0 was logged from stencil id 2, so the preview must carry that id as well as its
		// first line.
		assertEquals("AAA222", App.current().getPreviewStencil().getLine1());
		assertEquals(2, App.current().getPreviewStencil().getId());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reads the text of one TextView inside a row view; a view id that is not a TextView gives
	 * ClassCastException.
	 */
	private static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}
}
