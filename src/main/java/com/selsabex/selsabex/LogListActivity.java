/*
 * Shows print log entries ordered by line1 then printed date, and turns a tapped entry into the
 * app's preview stencil before closing with RESULT_OK. A long press offers a report on that entry,
 * and the options menu opens the daily report or a local search. The list is rebuilt from the
 * content provider on every resume. Search intents are applied only when they arrive through
 * onNewIntent.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selsabex.selsabex.log.LogListAdapter;
import com.selsabex.selsabex.log.PrintLog;
import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.stencil.Stencil;

public class LogListActivity extends Activity
{
	private LogListAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		setContentView(R.layout.log_list);

		setTitle(getString(R.string.title_report_list, getString(R.string.app_name)));

		mListAdapter = new LogListAdapter(this);

		final ListView listView = findViewById(R.id.records);
		listView.setAdapter(mListAdapter);
		// Long clicks are needed for the context menu registered below.
		listView.setLongClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String id_str = String.valueOf(id);
				Uri uri = Uri.withAppendedPath(DatabaseProvider.LogColumns.CONTENT_URI, id_str);

				// Last access is updated before the entry is read back by the same URI.
				PrintLog.updateLastAccess(getApplicationContext(), uri);

				PrintLog printLog = PrintLog.fromUri(getApplicationContext(), uri);
				// The log entry is rebuilt as a Stencil, which setStencil stores as the app-wide
				// preview for the main screen.
				Stencil stencil = printLog.toStencil();
				setStencil(stencil);

				setResult(RESULT_OK);
				finish();
			}
		});

		registerForContextMenu(listView);
	}

	@Override
	protected void onResume()
	{
		refreshLogs();

		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_list_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		String id_str = String.valueOf(info.id);
		final Uri uri = Uri.withAppendedPath(DatabaseProvider.LogColumns.CONTENT_URI, id_str);

		switch (item.getItemId())
		{
			case R.id.report_log:
				reportLog(uri);
				break;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.reports:
			{
				Intent intent = new Intent(this, ReportDialogActivity.class);
				// Opens the report dialog for daily reports; request code 0 is not handled in this
				// activity.
				intent.putExtra("report_type", ReportDialogActivity.TYPE_DAILY);
				startActivityForResult(intent, 0);
				break;
			}

			case R.id.search:
				onSearchRequested();
				break;
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		handleSearch(intent);
	}

	private void setStencil(Stencil stencil)
	{
		// The preview URI is set to null, so the new preview stencil is not linked to any stored
		// stencil row.
		Uri uri = null;

		App.current().setPreviewStencil(stencil);
		App.current().setPreviewStencilUri(uri);
	}

	private void handleSearch(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);

			findRecord(query);
		}
	}

	private void findRecord(String query)
	{
		// find gives a position, or a negative value on no match; the selection and the not-found
		// error run 100 ms later on the UI thread.
		final int index = mListAdapter.find(query);
		final ListView listView = findViewById(R.id.records);

		listView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				listView.requestFocusFromTouch();
				listView.setSelection(index);

				if (index < 0)
					NotifyManager.notifyForError(R.string.msg_not_found);
			}
		}, 100);
	}

	private synchronized void refreshLogs()
	{
		ContentResolver cr = getContentResolver();
		// Only ids are queried, ordered by line1 then printed_date; each PrintLog is then loaded
		// by its URI.
		Cursor c = cr.query(DatabaseProvider.LogColumns.CONTENT_URI, new String[] {"_id"}, null, null, "line1,printed_date");

		// Cleared before reloading so repeated resumes do not duplicate rows; a null cursor leaves
		// the list empty.
		mListAdapter.clear();

		if (c != null)
		{
			if (c.moveToFirst())
			{
				int _idIndex = c.getColumnIndex("_id");

				do
				{
					long _id = c.getLong(_idIndex);

					String id_str = String.valueOf(_id);
					Uri uri = Uri.withAppendedPath(DatabaseProvider.LogColumns.CONTENT_URI, id_str);

					PrintLog log = PrintLog.fromUri(this, uri);
					mListAdapter.add(_id, log);
				}
				while (c.moveToNext());
			}

			c.close();
		}

		mListAdapter.notifyDataSetChanged();
	}

	private void reportLog(Uri uri)
	{
		Intent intent = new Intent(this, ReportDialogActivity.class);
		// Opens the report dialog in log mode with this entry's URI under "uri".
		intent.putExtra("report_mode", ReportDialogActivity.MODE_LOG);
		intent.putExtra("uri", uri.toString());
		startActivityForResult(intent, 0);
	}
}
