package com.selsabex.selsabex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsabex.selsabex.register.Register;

/**
 * Shows the registration id and current key, registers an entered key and opens the registration
 * request form.
 */
public class RegisterActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		final String registrationId = Register.getRegistrationId(this);

		((TextView)findViewById(R.id.registration_id)).setText(registrationId);
		showRegistrationKey();

		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String key = ((EditText)findViewById(R.id.registration_key_input)).getText().toString();

				// Register stores the key only when it matches this device's id.
				if (Register.register(RegisterActivity.this, key))
				{
					showRegistrationKey();
					Toast.makeText(getApplicationContext(), R.string.register_msg_registered, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(getApplicationContext(), R.string.register_msg_wrong_key, Toast.LENGTH_LONG).show();
			}
		});

		findViewById(R.id.request_registration_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RequestRegistrationFragment fragment = new RequestRegistrationFragment();
				fragment.updateDeviceId(registrationId);

				// The fragment hides the container again when it removes itself.
				findViewById(R.id.requestRegistrationContainer).setVisibility(View.VISIBLE);
				getFragmentManager().beginTransaction().replace(R.id.requestRegistrationContainer, fragment).commit();
			}
		});
	}

	private void showRegistrationKey()
	{
		((TextView)findViewById(R.id.registration_key)).setText(Register.getRegistrationKey(this));
	}
}
