/*
 * Starts VinvestigateActivity with a VIN in the "vinNumber" extra, as the editors do, and checks
 * the make, country and year it decodes, its colouring, its correct and scan buttons, the result
 * it returns to a LayoutViewActivity, and the theft-check pages. Scanning reuses VinToolsTest's
 * installScanner and message helpers. The send-back test builds the activity from the intent the
 * editor itself started, then feeds the result code and intent back to the editor.
 */
package com.selsabex.selsabex;

import static com.selsabex.selsabex.VinToolsTest.VIN;
import static com.selsabex.selsabex.VinToolsTest.VIN2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** VINvestigate started as the editors start it, with the line's VIN as extra. */
@RunWith(RobolectricTestRunner.class)
public class VinvestigateTest
{
	private static VinvestigateActivity start(String vin)
	{
		// setup() takes the activity through create, start and resume, so decoding has already run
		// when this returns.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VinvestigateActivity.class).putExtra("vinNumber", vin);
		return Robolectric.buildActivity(VinvestigateActivity.class, intent).setup().get();
	}

	private static void assertDecoded(Activity a, String make, String country, String year)
	{
		assertEquals(make, ((TextView) a.findViewById(R.id.vinMake)).getText().toString());
		assertEquals(country, ((TextView) a.findViewById(R.id.vinCountry)).getText().toString());
		assertEquals(year, ((TextView) a.findViewById(R.id.vinYear)).getText().toString());
	}

	@Test
	public void decodesAndRedecodesAsTheVinIsEdited()
	{
		VinvestigateActivity a = start(VIN);
		EditText vin = a.findViewById(R.id.vinToDecode);
		assertDecoded(a, "Honda", "UNITED STATES", "2003");
		assertEquals(a.getColor(R.color.correct_vin), vin.getCurrentTextColor());

		// A 16-character VIN turns the text to the wrong colour and makes the make field
		// INVISIBLE.
		vin.setText(VIN.substring(1));
		assertEquals(a.getColor(R.color.wrong_vin), vin.getCurrentTextColor());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.vinMake).getVisibility());

		// A valid VIN makes the make field visible again and decodes it anew.
		vin.setText(VIN2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.vinMake).getVisibility());
		assertDecoded(a, "Datsun, Nissan", "JAPAN", "2011");
	}

	@Test
	public void correctsAndScans()
	{
		VinvestigateActivity a = start("VIN " + VIN + ".");
		EditText vin = a.findViewById(R.id.vinToDecode);
		a.findViewById(R.id.vinCorrect).performClick();
		assertEquals(VIN, vin.getText().toString());

		// The scanner must be registered before the click, or the SCAN intent has no activity to
		// resolve to.
		VinToolsTest.installScanner();
		a.findViewById(R.id.vinScan).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(VinToolsTest.SCAN, scan.intent.getAction());
		// A plain VIN with no prefix is taken as it is and decoded at once.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", VIN2));
		assertEquals(VIN2, vin.getText().toString());
		assertDecoded(a, "Datsun, Nissan", "JAPAN", "2011");

		a.findViewById(R.id.vinScan).performClick();
		scan = shadowOf(a).getNextStartedActivityForResult();
		// A result with no SCAN_RESULT extra gives the invalid-VIN message.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent());
		assertEquals(a.getString(R.string.msg_invalid_vin), VinToolsTest.message());
	}

	@Test
	public void sendsTheVinBackIntoItsLine()
	{
		LayoutViewActivity editor = Robolectric.buildActivity(LayoutViewActivity.class).setup().get();
		EditText line1 = editor.findViewById(R.id.line1);
		EditText line2 = editor.findViewById(R.id.line2);
		// Only line2 holds a VIN, so the VIN sent to VINvestigate is line2's, and line1 must stay
		// empty once the result arrives.
		line1.setText("");
		line2.setText(VIN);
		editor.findViewById(R.id.vinvestigate).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(editor).getNextStartedActivityForResult();

		// Built from the editor's own intent, so it carries whatever extras the editor sent.
		VinvestigateActivity a = Robolectric.buildActivity(VinvestigateActivity.class, sent.intent).setup().get();
		((EditText) a.findViewById(R.id.vinToDecode)).setText(VIN2);
		a.findViewById(R.id.vinSendBack).performClick();
		assertTrue(a.isFinishing());

		// Hands the activity's result back to the editor as if the activity had finished.
		shadowOf(editor).receiveResult(sent.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(VIN2, line2.getText().toString());
		assertEquals("", line1.getText().toString());
	}

	private static String theftCheckPage(VinvestigateActivity a, int button)
	{
		a.findViewById(button).performClick();
		// The clipboard is checked against VIN, so this helper fits only an activity started with
		// VIN.
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(VIN, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// getNextStartedActivity consumes the intent, so each call sees the page opened by its own
		// click.
		Intent next = shadowOf(a).getNextStartedActivity();
		TheftCheckActivity page = Robolectric.buildActivity(TheftCheckActivity.class, next).setup().get();
		return shadowOf((WebView) page.findViewById(R.id.theftCheckPage)).getLastLoadedUrl();
	}

	@Test
	public void theftCheckCopiesTheVinAndOpensTheCountryPage()
	{
		VinvestigateActivity a = start(VIN);
		// Both calls use the same activity; each button opens its own country's URL.
		assertEquals(a.getString(R.string.theft_check_url_usa), theftCheckPage(a, R.id.vinTheftUS));
		assertEquals(a.getString(R.string.theft_check_url_mexico), theftCheckPage(a, R.id.vinTheftMex));
	}
}
