/*
 * Main screen: it shows the app-wide preview stencil on an artboard button and routes to the
 * stencil list, layouts, printing, reports, settings and other screens. The preview stencil and
 * its URI live in App.current(). Child activities change them, and this screen redraws the preview
 * on every resume and after stencil requests return RESULT_OK. The rendered bitmap is kept in a
 * static field so the previous one can be recycled when a new one is drawn. Settings are opened
 * with the current language remembered, and a changed language restarts the activity.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.printing.PrinterModel;
import com.selsabex.selsabex.stencil.Stencil;
import com.selsabex.selsabex.stencil.StencilBitmapFactory;
import com.selsabex.selsabex.utils.FileUtils;
import com.selsabex.selsabex.utils.LanguageChanger;

public class MainActivity extends Activity
{
	/**
	 * Request codes. onActivityResult acts only on the stencil list, new and edit stencil, and the
	 * language update.
	 */
	private static final int REQUEST_STENCILS = 1;
	private static final int REQUEST_NEW_STENCIL = 2;
	private static final int REQUEST_EDIT_STENCIL = 3;
	private static final int REQUEST_PRINT_STENCIL = 4;
	private static final int REQUEST_REPORTS = 5;
	private static final int REQUEST_LANGUAGE_UPDATE = 6;

	/**
	 * The bitmap now on the artboard button, kept so the next previewStencil can recycle it.
	 */
	private static Bitmap sCurrentStencilBitmap = null;

	/**
	 * Language captured just before settings open and compared when settings return.
	 */
	private String mLanguageBeforeSettings = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set language at startup.
		LanguageChanger.setLanguage(this);

		setContentView(R.layout.main);

		setTitle(getString(R.string.app_name));

		findViewById(R.id.stencils).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), StencilListActivity.class);
				startActivityForResult(intent, REQUEST_STENCILS);
			}
		});
		findViewById(R.id.print).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In case of preview stencil do direct print.
				if (App.current().getPreviewStencil() != null)
				{
					Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
					// The preview stencil itself travels to the print screen as the "stencil"
					// extra.
					intent.putExtra("stencil", App.current().getPreviewStencil());
					startActivityForResult(intent, REQUEST_PRINT_STENCIL);
				}
				// In case of empty preview stencil then new stencil create.
				else
				{
					Intent intent = new Intent(getApplicationContext(), StencilViewActivity.class);
					startActivityForResult(intent, REQUEST_NEW_STENCIL);
				}
			}
		});
		findViewById(R.id.layouts).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getApplicationContext(), LayoutListActivity.class));
			}
		});
		findViewById(R.id.artboard).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// previewStencil keeps the button enabled, with or without a bitmap.
				if (v.isEnabled())
				{
					// In case of preview stencil open edit dialog.
					if (App.current().getPreviewStencil() != null)
					{
						Intent intent = new Intent(getApplicationContext(), StencilViewActivity.class);
						// Editing passes the stencil and its URI string; a RESULT_OK reply
						// triggers a redraw.
						intent.putExtra("uri", App.current().getPreviewStencilUriAsString());
						intent.putExtra("stencil", App.current().getPreviewStencil());
						startActivityForResult(intent, REQUEST_EDIT_STENCIL);
					}
					// In case of empty preview stencil then new stencil create.
					else
					{
						Intent intent = new Intent(getApplicationContext(), StencilViewActivity.class);
						startActivityForResult(intent, REQUEST_NEW_STENCIL);
					}
				}
			}
		});

		NotifyManager.initialize(this);

		Eula.show(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Load the preview stencil on the preview area.
		previewStencil();

		// Create the app directory on the external storage.
		FileUtils.createExternalAppDirectory(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.erase:
				// Clearing both the stencil and its URI, then redrawing, puts the placeholder
				// image back on the artboard.
				App.current().setPreviewStencil((Stencil)null);
				App.current().setPreviewStencilUri((Uri)null);
				previewStencil();
				break;

			case R.id.printer:
				Intent intent = new Intent(this, PrinterActivity.class);
				startActivity(intent);
				break;

			case R.id.reports:
			{
				Intent intentReports = new Intent(getApplicationContext(), LogListActivity.class);
				startActivityForResult(intentReports, REQUEST_REPORTS);
				break;
			}

			case R.id.purchase:
			{
				// The configured printer type picks a store page. Any type not listed leaves the
				// URL empty and shows the not-configured toast instead.
				int printerType = Settings.getInstance(this).getPrinterType();

				String url = "";

				switch (printerType)
				{
					case 11:
						url = "http://store.example/1700.html";
						break;

					case 6:
						url = "http://store.example/2000.html";
						break;

					case 9:
						url = "http://store.example/1800.html";
						break;
				}

				if (url != "")
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				else
					Toast.makeText(getApplicationContext(), R.string.msg_bluetooth_is_not_configured, Toast.LENGTH_SHORT).show();

				break;
			}

			case R.id.settings:
			{
				// Remembered here because the check in onActivityResult runs whatever result code
				// settings return.
				mLanguageBeforeSettings = LanguageChanger.getCurrentLanguage(this);

				Intent intentSettings = new Intent(this, SettingsActivity.class);
				startActivityForResult(intentSettings, REQUEST_LANGUAGE_UPDATE);
				break;
			}

			case R.id.about:
				startActivity(new Intent(this, AboutActivity.class));
				break;

			case R.id.register:
				startActivity(new Intent(this, RegisterActivity.class));
				break;

			case R.id.close:
				finish();
				break;
		}

		return true;
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The language check comes first and ignores resultCode; the other requests act only on
		// RESULT_OK.
		if (requestCode == REQUEST_LANGUAGE_UPDATE)
		{
			String languageAfterSettings = LanguageChanger.getCurrentLanguage(this);

			if (!languageAfterSettings.equals(mLanguageBeforeSettings))
			{
				// Update app after language change.
				recreateActivity();
			}
		}
		else if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_STENCILS:
					previewStencil();
					break;

				case REQUEST_NEW_STENCIL:
					previewStencil();
					break;

				case REQUEST_EDIT_STENCIL:
					previewStencil();
					break;
			}
		}
	}

	/**
	 * Preview stencil.
	 */
	private void previewStencil()
	{
		Stencil stencil = App.current().getPreviewStencil();

		ImageButton artboardButton = findViewById(R.id.artboard);

		Bitmap bitmap = null;

		if (stencil != null)
		{
			// The preview is rendered at the DPI of the configured printer model, with a border
			// when margin preview is enabled.
			int printerType = Settings.getInstance(this).getPrinterType();
			int dpi = PrinterModel.getDPI(printerType);
			boolean border = Settings.getInstance(this).isMarginPreview();
			StencilBitmapFactory factory = new StencilBitmapFactory(this, stencil, true, dpi);
			bitmap = factory.getBitmap(border, false, true);
		}

		// A null bitmap, from no stencil or an empty render, falls back to the placeholder
		// drawable. The button stays enabled either way, so a tap can still start a new stencil.
		if (bitmap != null)
		{
			artboardButton.setImageBitmap(bitmap);
			artboardButton.setEnabled(true);
		}
		else
		{
			artboardButton.setImageResource(R.drawable.artboard);
			artboardButton.setEnabled(true);
		}

		// Free bitmap of the previous preview.
		if (sCurrentStencilBitmap != null)
		{
			sCurrentStencilBitmap.recycle();
		}
		sCurrentStencilBitmap = bitmap;
	}

	/**
	 * Update app after language change.
	 */
	private void recreateActivity()
	{
		// FLAG_ACTIVITY_CLEAR_TOP plus finish replaces this screen with a new instance, whose
		// onCreate applies the language again.
		Intent refresh = new Intent(this, MainActivity.class);
		refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(refresh);
		finish();
	}
}
