/*
 * Checks the registration screens under Robolectric, with a device id written to Settings.Secure
 * before each test. AboutActivity shows the id in upper case and the unregistered state, and its
 * button leads to RegisterActivity. RegisterActivity refuses bad keys without storing anything.
 * Its request form validates each field before sending an e-mail, which a GreenMail SMTP server on
 * loopback port 587 receives and the test checks for recipient, subject and every field.
 */
package com.selsabex.selsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
	/**
	 * Written in lower case in setUp, but the screens must show it in upper case, as here.
	 */
	private static final String DEVICE_ID = "9774D56D682E549C";

	@Before
	public void setUp()
	{
		// Host's part: the phone's id.
		Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, DEVICE_ID.toLowerCase());
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aboutShowsRegistrationIdAndState()
	{
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The about screen prefixes the id with a label and reports the unregistered state.
		assertEquals("Registration ID: " + DEVICE_ID, text(about, R.id.about_registration_id));
		assertEquals("Not registered", text(about, R.id.about_registration_state));

		about.findViewById(R.id.about_register).performClick();
		Intent started = shadowOf(about).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void wrongOrEmptyKeyIsRefusedAndNothingStored()
	{
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals(DEVICE_ID, text(activity, R.id.registration_id));

		// The empty key and a wrongly formed one give the same toast; the key field keeps its
		// placeholder and no "register" preference is written.
		for (String key : new String[] {"", "00-0000-00"})
		{
			((EditText)activity.findViewById(R.id.registration_key_input)).setText(key);
			activity.findViewById(R.id.register_button).performClick();
			assertEquals("Wrong registration key", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("XX-XXXX-XX", text(activity, R.id.registration_key));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("register"));
	}

	/**
	 * Opens the form, idles so the visibility change has run, and checks that it shows the device
	 * id; the container is returned so callers can later check it is hidden.
	 */
	private static View openRequestForm(RegisterActivity activity)
	{
		activity.findViewById(R.id.request_registration_button).performClick();
		idle();
		View container = activity.findViewById(R.id.requestRegistrationContainer);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals("Registration ID: " + DEVICE_ID, text(activity, R.id.device_id));
		return container;
	}

	/**
	 * The errors checked after fill are read straight after setText, with no idle in between.
	 */
	private static void fill(Activity activity, String name, String email, String phone, String message)
	{
		((EditText)activity.findViewById(R.id.form_name)).setText(name);
		((EditText)activity.findViewById(R.id.form_email)).setText(email);
		((EditText)activity.findViewById(R.id.form_phone_number)).setText(phone);
		((EditText)activity.findViewById(R.id.form_message)).setText(message);
	}

	@Test
	public void requestFormRefusesBadFieldsThenSendsMail() throws Exception
	{
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		openRequestForm(activity);

		// An empty form is refused with the fill-fields toast.
		activity.findViewById(R.id.sendRegistrationButton).performClick();
		assertEquals(activity.getString(R.string.contact_fill_fields_requiered), ShadowToast.getTextOfLatestToast());

		// An incomplete e-mail address sets the e-mail field's error, and clearing the name
		// afterwards sets the required-field error on it.
		fill(activity, "Ann Driver", "ann@", "555 0100", "");
		assertEquals(activity.getString(R.string.contact_invalid_email), ((EditText)activity.findViewById(R.id.form_email)).getError().toString());
		((EditText)activity.findViewById(R.id.form_name)).setText("");
		assertEquals(activity.getString(R.string.contact_required_field), ((EditText)activity.findViewById(R.id.form_name)).getError().toString());
		// Resetting the toasts makes the next toast read come from the second press.
		ShadowToast.reset();
		activity.findViewById(R.id.sendRegistrationButton).performClick();
		assertEquals(activity.getString(R.string.contact_fill_fields_requiered), ShadowToast.getTextOfLatestToast());

		// Cancel hides the form; openRequestForm below must then show it again.
		activity.findViewById(R.id.cancelRegistrationButton).performClick();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.requestRegistrationContainer).getVisibility());

		GreenMail smtp = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		try
		{
			View container = openRequestForm(activity);
			fill(activity, "Ann Driver", "ann@garage.example", "555 0100", "Two tablets");
			activity.findViewById(R.id.sendRegistrationButton).performClick();
			idle();
			assertEquals(activity.getString(R.string.msg_reg_request_sent), ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, container.getVisibility());

			// Waits up to 10000 ms for one message to arrive.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("requests@mail.example", mail.getAllRecipients()[0].toString());
			assertEquals("Registration request", mail.getSubject());
			// Raw text: the app's javax.mail handlers in the mailcap do not fit GreenMail's jakarta.mail.
			String body = GreenMailUtil.getBody(mail);
			for (String expected : new String[] {"Name: Ann Driver", "E-mail: ann@garage.example", "Phone: 555 0100",
				"Message: Two tablets", "Registration ID: " + DEVICE_ID})
				assertTrue(body, body.contains(expected));
		}
		finally
		{
			// Stopping in finally frees port 587 even when an assertion fails.
			smtp.stop();
		}
	}
}
