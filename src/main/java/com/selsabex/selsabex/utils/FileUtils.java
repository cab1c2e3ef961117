/*
 * Locates and creates the app's folder on external storage and copies a content URI's bytes into
 * it. writeFileContent asks the content resolver for the display name, falls back to the URI's
 * last path segment, makes sure the folder exists, then streams the data into a file of that name
 * and returns its path.
 */
package com.selsabex.selsabex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.selsabex.selsabex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folder on external storage, named app_name, the same one reports are saved to.
 */
public class FileUtils
{
	public static File getExternalAppDirectory(Context context)
	{
		return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
	}

	public static void createExternalAppDirectory(Context context)
	{
		File dir = getExternalAppDirectory(context);
		// mkdirs also creates missing parent folders; an existing folder is left as it is.
		if (!dir.exists())
			dir.mkdirs();
	}

	/**
	 * Copies the picked document at uri into the app's folder and returns the copy's path.
	 */
	public static String writeFileContent(Context context, Uri uri) throws IOException
	{
		String name = null;
		Cursor c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (c != null)
		{
			// Only the first row is read; an empty cursor leaves name null.
			if (c.moveToFirst())
				name = c.getString(0);
			c.close();
		}
		if (name == null)
			name = uri.getLastPathSegment();

		createExternalAppDirectory(context);
		// Keeping only the last name segment drops any folder part, so the copy lands directly in
		// the app folder; a file of the same name is overwritten.
		File file = new File(getExternalAppDirectory(context), new File(name).getName());

		InputStream in = context.getContentResolver().openInputStream(uri);
		// openInputStream can return null, which is turned into an IOException like the other read
		// failures.
		if (in == null)
			throw new IOException("Cannot open " + uri);
		// Nested finally blocks close the output before the input, each even when the copy throws.
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				// Copies in 8 KB chunks; read returns -1 at end of stream, and only the n bytes
				// actually read are written.
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return file.getPath();
	}
}
