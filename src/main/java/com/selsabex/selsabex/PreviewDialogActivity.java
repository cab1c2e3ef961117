/*
 * Shows, in a title-less dialog closed by OK, a bitmap that preparePreview stored in a static
 * field before launch.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class PreviewDialogActivity extends Activity
{
	/**
	 * Shared across instances; preparePreview replaces it and recycles the old one unless it is
	 * already recycled.
	 */
	private static Bitmap sBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set up front, so closing with back also returns RESULT_OK.
		setResult(RESULT_OK);
		setContentView(R.layout.stencil_preview);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reloaded on each start, so the image reflects the latest preparePreview call.
		update();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private void update()
	{
		ImageView v = findViewById(R.id.image);
		v.setImageBitmap(sBitmap);
	}

	public static void preparePreview(Bitmap bitmap)
	{
		if (sBitmap != null && !sBitmap.isRecycled())
			sBitmap.recycle();
		sBitmap = bitmap;
	}
}
