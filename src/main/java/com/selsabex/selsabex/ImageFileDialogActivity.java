/*
 * Builds a list of image files from one folder and returns the tapped one's path to the caller.
 * onCreate fills mFiles and a list of names in the same order, so a list position indexes both;
 * onListItemClick reads the path back from mFiles by that position.
 */
package com.selsabex.selsabex;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * In-app image picker used below Android 7.1. Lists the image files in the folder given as
 * START_PATH; a tap returns the chosen file's path as RESULT_PATH with RESULT_OK.
 */
public class ImageFileDialogActivity extends ListActivity
{
	private static final String START_PATH = "START_PATH";
	private static final String RESULT_PATH = "RESULT_PATH";

	private static final String[] IMAGE_EXTENSIONS = { ".png", ".jpg", ".jpeg", ".bmp", ".gif", ".webp" };

	private ArrayList<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Preset so that leaving without a tap reports RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		setTitle(R.string.stencil_choose_image);

		ArrayList<String> names = new ArrayList<String>();
		// listFiles returns null when the path is not a readable folder; the list then stays
		// empty.
		File[] files = new File(getIntent().getStringExtra(START_PATH)).listFiles();

		if (files != null)
		{
			// File ordering compares pathnames, which on Android is case-sensitive, so "B.png"
			// sorts before "a.png".
			Arrays.sort(files);

			for (File file : files)
			{
				// Folders and files without an image extension are skipped.
				if (file.isFile() && isImage(file.getName()))
				{
					mFiles.add(file);
					names.add(file.getName());
				}
			}
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent data = new Intent();
		data.putExtra(RESULT_PATH, mFiles.get(position).getPath());
		setResult(RESULT_OK, data);
		finish();
	}

	private static boolean isImage(String name)
	{
		// Lower-cased first so names such as "PHOTO.JPG" match.
		String lower = name.toLowerCase();

		for (String extension : IMAGE_EXTENSIONS)
		{
			if (lower.endsWith(extension))
				return true;
		}

		return false;
	}
}
