package com.selsabex.selsabex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the public vehicle theft-check page of the country sent as the "countryToCheck" extra by
 * VinvestigateActivity (0 USA, 1 Mexico). The VIN waits on the clipboard, ready to paste.
 */
public class TheftCheckActivity extends Activity {

	private static final int COUNTRY_MEXICO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theft_check);

		int country = getIntent().getIntExtra("countryToCheck", 0);
		WebView page = findViewById(R.id.theftCheckPage);
		// Both pages run their forms with JavaScript, and the links stay in this view.
		page.getSettings().setJavaScriptEnabled(true);
		page.setWebViewClient(new WebViewClient());
		if (country == COUNTRY_MEXICO)
			page.loadUrl(getString(R.string.theft_check_url_mexico));
		else
			page.loadUrl(getString(R.string.theft_check_url_usa));
	}
}
