package com.selsabex.selsabex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selsabex.selsabex.register.Register;

/**
 * App name, version, this device's registration id and whether it is registered, with a button
 * that opens the registration screen.
 */
public class AboutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		((TextView)findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		((TextView)findViewById(R.id.about_registration_id)).setText(getString(R.string.about_registration_id, Register.getRegistrationId(this)));

		findViewById(R.id.about_register).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Read again on return from the registration screen.
		((TextView)findViewById(R.id.about_registration_state)).setText(Register.isRegistered(this) ? R.string.about_registered : R.string.about_unregistered);
	}
}
