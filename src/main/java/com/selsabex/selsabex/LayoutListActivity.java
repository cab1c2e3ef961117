/*
 * Lists saved layouts, most recently accessed first, and lets the user open one as a stencil, edit
 * it, delete it, or search for it. The activity has two modes. Started with a "uri" extra, it acts
 * as a picker and returns the tapped layout's URI; otherwise a tap opens the stencil screen. Two
 * preferences, the default layout URI and a deleted flag, decide whether onResume auto-creates a
 * default layout and whether the options menu offers to create one. Every refresh reloads all rows
 * from the content provider and then re-applies any search held by the current intent.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selsabex.selsabex.layout.Layout;
import com.selsabex.selsabex.layout.LayoutListAdapter;
import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.provider.DatabaseProvider;

public class LayoutListActivity extends Activity
{
	/**
	 * Request code for the stencil screen; a RESULT_OK reply to it closes this list as well.
	 */
	public final static int REQUEST_STENCIL = 1;

	/**
	 * Both keys are "uri", so the incoming picker extra and the returned result use the same name.
	 */
	public final static String URI = "uri";
	public final static String RESULT_URI = "uri";

	private LayoutListAdapter mListAdapter;
	private SharedPreferences mPrefs;
	/**
	 * Non-null only when the caller passed the URI extra; it switches item taps from opening a
	 * stencil to returning a result.
	 */
	private String mCurrentUri;
	/**
	 * Kept from onCreateOptionsMenu so changeVisibility can toggle items later; it stays null
	 * until the options menu is built.
	 */
	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Typing on this screen starts a local search, which comes back through onNewIntent.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		setContentView(R.layout.layout_list);

		setTitle(getString(R.string.title_layout_list, getString(R.string.app_name)));

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		mListAdapter = new LayoutListAdapter(this);

		mCurrentUri = getIntent().getStringExtra(URI);

		final ListView listView = findViewById(R.id.records);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String id_str = String.valueOf(id);
				Uri uri = Uri.withAppendedPath(DatabaseProvider.LayoutColumns.CONTENT_URI, id_str);

				// Updating last access first moves this layout to the top of the next refresh,
				// which sorts by last_access descending.
				Layout.updateLastAccess(getApplicationContext(), uri);

				if (mCurrentUri != null)
				{
					Intent data = new Intent();
					data.putExtra(RESULT_URI, uri.toString());
					setResult(RESULT_OK, data);
					finish();
				}
				else
					createStencil(uri);
			}
		});
		registerForContextMenu(listView);

		findViewById(R.id.search).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearchRequested();
			}
		});
		findViewById(R.id.new_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getApplicationContext(), LayoutViewActivity.class));
			}
		});

		// Fills the list first; refreshLayouts then applies a search intent.
		refreshLayouts();
	}

	@Override
	protected void onResume()
	{
		refreshLayouts();

		// The default is auto-created only for an empty list with no stored default URI and no
		// deleted flag, so a user who deleted the default does not get it back on every resume.
		if (mListAdapter.getCount() == 0 &&
				mPrefs.getString(getString(R.string.pref_default_layout_uri), null) == null &&
				!mPrefs.getBoolean(getString(R.string.pref_default_layout_deleted_flag), false))
			createDefaultLayout();

		super.onResume();
	}

	/**
	 * Linear scan over the top-level items; an id that is not present is silently ignored.
	 */
	private void changeVisibility(int itemId, boolean visibility)
	{
		for (int i = 0; i < mMenu.size(); i++)
			if (mMenu.getItem(i).getItemId() == itemId)
				mMenu.getItem(i).setVisible(visibility);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.layout_list_actionbar_menu, mMenu);

		// Example: no stored URI, flag false, 3 layouts gives item shown; same but 0 layouts gives
		// hidden, since onResume creates it; flag true gives shown; a stored URI gives hidden
		// whatever the count.
		if (mPrefs.getString(getString(R.string.pref_default_layout_uri), null) == null)
		{
			if (!mPrefs.getBoolean(getString(R.string.pref_default_layout_deleted_flag), false))
			{
				if (mListAdapter.getCount() == 0)
					changeVisibility(R.id.create_default_layout, false);
				else
					changeVisibility(R.id.create_default_layout, true);
			}
			else
				changeVisibility(R.id.create_default_layout, true);
		}
		else
			changeVisibility(R.id.create_default_layout, false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.create_default_layout:
			{
				// Prevents a second default when one is already recorded.
				if (mPrefs.getString(getString(R.string.pref_default_layout_uri), null) == null)
					createDefaultLayout();

				break;
			}
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.layout_list_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The long-pressed row id becomes a layout URI the same way item taps build it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		String id_str = String.valueOf(info.id);
		final Uri uri = Uri.withAppendedPath(DatabaseProvider.LayoutColumns.CONTENT_URI, id_str);

		switch (item.getItemId())
		{
			case R.id.edit_layout:
				editLayout(uri);
				break;

			case R.id.create_stencil:
				createStencil(uri);
				break;

			case R.id.delete_layout:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_menu_delete);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.msg_is_delete_layout);
				// Not cancelable, so the dialog closes only through yes or no.
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						deleteLayout(uri);
					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replacing the stored intent lets later refreshLayouts calls re-run this same search.
		setIntent(intent);
		handleSearch(intent);
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_STENCIL:
					finish();
					break;
			}
		}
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
		// find returns a list position, negative when nothing matches.
		final int index = mListAdapter.find(query);
		final ListView listView = findViewById(R.id.records);

		// Selection runs on the UI thread 100 ms later; a negative index still reaches
		// setSelection and then raises the not-found error.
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

	private synchronized void refreshLayouts()
	{
		ContentResolver cr = getContentResolver();
		// Only ids are read here; each full Layout is then loaded separately by its URI.
		Cursor c = cr.query(DatabaseProvider.LayoutColumns.CONTENT_URI, new String[] {"_id"}, null, null, "last_access DESC ");

		// Clearing first keeps reloads from duplicating rows; a null cursor leaves the list empty.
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
					Uri uri = Uri.withAppendedPath(DatabaseProvider.LayoutColumns.CONTENT_URI, id_str);

					Layout layout = Layout.fromUri(this, uri);
					mListAdapter.add(_id, layout);
				}
				while (c.moveToNext());
			}

			c.close();
		}

		mListAdapter.notifyDataSetChanged();
		// Re-applies the current intent's search after every reload, so a searched row is selected
		// again after resume.
		handleSearch(getIntent());
	}

	private void createStencil(Uri uri)
	{
		Layout.updateLastAccess(this, uri);

		// The layout URI goes to the stencil screen as "layout_uri"; its RESULT_OK comes back
		// through onActivityResult.
		Intent intent = new Intent(this, StencilViewActivity.class);
		intent.putExtra("layout_uri", uri.toString());
		startActivityForResult(intent, REQUEST_STENCIL);
	}

	private void editLayout(Uri uri)
	{
		Layout.updateLastAccess(this, uri);

		Intent intent = new Intent(this, LayoutViewActivity.class);
		intent.putExtra(URI, uri.toString());
		startActivity(intent);
	}

	private void deleteLayout(Uri uri)
	{
		ContentResolver cr = getContentResolver();

		String default_layout_uri = mPrefs.getString(getString(R.string.pref_default_layout_uri), null);

		// Deleting the recorded default sets the deleted flag and clears the URI, which stops
		// onResume from recreating it and shows the menu item so the user can ask for it again.
		if (uri.toString().equals(default_layout_uri))
		{
			mPrefs.edit().putBoolean(getString(R.string.pref_default_layout_deleted_flag), true).apply();
			mPrefs.edit().putString(getString(R.string.pref_default_layout_uri), null).apply();

			changeVisibility(R.id.create_default_layout, true);
		}

		// The row is removed only after the preferences change, and the list is then reloaded.
		cr.delete(uri, null, null);

		refreshLayouts();
	}

	private void createDefaultLayout()
	{
		ContentResolver cr = getContentResolver();

		ContentValues cv = new ContentValues();
		// Fixed field values for the default layout; insert returns the URI of the new row.
		cv.put("flags", 1);
		cv.put("name", "Click here for new stencil");
		cv.put("details", "Default");
		cv.put("format", "5");
		cv.put("image", "");
		cv.put("image_size", "100");
		cv.put("line1", "");
		cv.put("font1_name", "sans");
		cv.put("font1_style", "0");
		cv.put("font1_size", "25");
		cv.put("line2", "");
		cv.put("font2_name", "sans");
		cv.put("font2_style", "0");
		cv.put("font2_size", "25");
		cv.put("default_copies", "1");
		cv.put("last_access", "2019-10-06 14:10:39");
		cv.put("linked_data", "");

		Uri result = cr.insert(DatabaseProvider.LayoutColumns.CONTENT_URI, cv);

		// Recording the URI marks a default as existing, which hides the menu item and blocks both
		// creation paths.
		mPrefs.edit().putString(getString(R.string.pref_default_layout_uri), result.toString()).apply();

		// mMenu stays null until the options menu is built, which may not have happened yet when
		// onResume calls this.
		if (mMenu != null)
			changeVisibility(R.id.create_default_layout, false);

		refreshLayouts();
	}
}
