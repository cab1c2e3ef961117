/*
 * Lists saved stencils from the content provider, most recently accessed first. The user can pick
 * one for preview, search the list, and copy, edit, delete or report a stencil. Picking a stencil
 * marks its last access, stores its URI in the App object and returns RESULT_OK; leaving any other
 * way returns the RESULT_CANCELED set in onCreate. The list is reloaded on every resume, so
 * changes made in StencilViewActivity show on return. Each action rebuilds the stencil URI from
 * the item's id.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.stencil.Stencil;
import com.selsabex.selsabex.stencil.StencilListAdapter;

public class StencilListActivity extends Activity {
	/**
	 * Request codes for StencilViewActivity; onActivityResult finishes this list when either one
	 * returns RESULT_OK.
	 */
	private static final int REQUEST_NEW_STENCIL = 2;
	public static final int REQUEST_STENCIL =1;
	private StencilListAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Typing while the list is shown starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		setContentView(R.layout.stencil_list);

		// Default result, so back or any finish without a pick reports RESULT_CANCELED to the
		// caller.
		setResult(RESULT_CANCELED);

		setTitle(getString(R.string.title_stencil_list,
							getString(R.string.app_name)));

		mListAdapter = new StencilListAdapter(this);

		final ListView listView = findViewById(R.id.records);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Treats id as the stencil's provider _id, as handed to the adapter in
				// refreshStencils; id 7 gives CONTENT_URI/7.
				String segment = String.valueOf(id);
				Uri uri = Uri.withAppendedPath(DatabaseProvider.StencilColumns.CONTENT_URI, segment);

				// Updating last access moves this stencil to the top the next time the list loads,
				// since refreshStencils sorts by last_access descending.
				Stencil.updateLastAccess(getApplicationContext(), uri);

				App.current().setPreviewStencil(uri);
				App.current().setPreviewStencilUri(uri);
				setResult(RESULT_OK);
				finish();
			}
		});
		registerForContextMenu(listView);

		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		findViewById(R.id.reports).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						getApplicationContext(), ReportDialogActivity.class);
				intent.putExtra("report_type", ReportDialogActivity.TYPE_DAILY);

				// Request code 0 matches no case in onActivityResult, so the report screen's
				// result is ignored.
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onResume() {
		refreshStencils();

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stencil_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.new_stencil:
			intent = new Intent(getApplicationContext(), StencilViewActivity.class);
			startActivityForResult(intent, REQUEST_NEW_STENCIL);
			break;

		case R.id.reports:
			intent = new Intent(this, ReportDialogActivity.class);
			intent.putExtra("report_type", ReportDialogActivity.TYPE_DAILY);

			startActivityForResult(intent, 0);
			break;
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.stencil_list_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		String segment = String.valueOf(menuInfo.id);
		final Uri uri = Uri.withAppendedPath(DatabaseProvider.StencilColumns.CONTENT_URI, segment);

		switch (item.getItemId()) {
		case R.id.copy_stencil:
			copyStencil(uri);
			break;
		case R.id.delete_stencil:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_menu_delete);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.msg_is_delete_stencil);
			// Not cancelable, so the dialog closes only through Yes or No.
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							 deleteStencil(uri);
						}
					});
			builder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog dlg = builder.create();
			dlg.show();
			break;
		case R.id.edit_stencil:
			editStencil(uri);
			break;
		case R.id.report_stencil:
			 reportStencil(uri);
			break;
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Keeps getIntent in step with the newest intent before the search runs.
		setIntent(intent);
		handleSearch(intent);
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results from the two stencil requests act. Finishing here keeps the
		// RESULT_CANCELED set in onCreate.
		if (resultCode != RESULT_OK) {
			// Do nothing
		} else {
			switch (requestCode) {
			case REQUEST_NEW_STENCIL:
				finish();
				break;
			case REQUEST_STENCIL:
				finish();
				break;
			default:
				break;
			}
		}
	}

	private void handleSearch(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			findRecord(query);
		}
	}

	private void findRecord(String query) {
		// An index below zero is treated as no match: the list still gets the focus and selection
		// calls, and then an error notice is shown.
		final int index = mListAdapter.find(query);
		final ListView listView = findViewById(R.id.records);
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				listView.requestFocusFromTouch();
				listView.setSelection(index);

				if (index < 0) {
					NotifyManager.notifyForError(R.string.msg_not_found);
				}
			}
		}, 100);
	}

	private synchronized void refreshStencils() {
		ContentResolver cr = getContentResolver();

		// Reads only the _id column; each stencil is then loaded separately through
		// Stencil.fromUri, one lookup per row.
		Cursor c = cr.query(DatabaseProvider.StencilColumns.CONTENT_URI,	new String[] { "_id" },
											null, null,
											"last_access DESC ");

		// Cleared before rows are added and notified once afterwards, so the list never mixes two
		// loads; a null cursor leaves it empty.
		mListAdapter.clear();

		if (c != null) {
			if (c.moveToFirst()) {
				int _idIndex = c.getColumnIndex("_id");
				do {
					long _id = c.getLong(_idIndex);

					String segment = String.valueOf(_id);
					Uri uri = Uri.withAppendedPath(DatabaseProvider.StencilColumns.CONTENT_URI, segment);

					Stencil stencil = Stencil.fromUri(this, uri);
					mListAdapter.add(_id, stencil);
				} while (c.moveToNext());
			}

			c.close();
		}

		mListAdapter.notifyDataSetChanged();
	}

	private void copyStencil(final Uri uri) {
		Intent intent = new Intent(this, StencilViewActivity.class);
		// Copy passes the loaded Stencil object and no URI, while edit passes only the URI string.
		intent.putExtra("stencil", Stencil.fromUri(this, uri));

		startActivityForResult(intent, REQUEST_STENCIL);
	}

	private void editStencil(final Uri uri) {
		Intent intent = new Intent(this, StencilViewActivity.class);
		intent.putExtra("uri", uri.toString());

		startActivityForResult(intent, REQUEST_STENCIL);
	}

	private void deleteStencil(final Uri uri) {
		ContentResolver cr = getContentResolver();

		cr.delete(uri, null, null);

		// Reloads immediately so the deleted row leaves the list.
		refreshStencils();
	}

	private void reportStencil(final Uri uri) {
		Intent intent = new Intent(this, ReportDialogActivity.class);
		// Sends report_mode MODE_STENCIL with the stencil URI, unlike the button and menu reports,
		// which send report_type TYPE_DAILY.
		intent.putExtra("report_mode", ReportDialogActivity.MODE_STENCIL);
		intent.putExtra("uri", uri.toString());

		startActivityForResult(intent, 0);
	}
}
