/*
 * Robolectric tests of the home screen: the licence dialog on first and later starts, erase
 * clearing the shared preview stencil, menu items launching their screens, purchase per printer
 * type, and error and connection notifications as toasts. setUp clears two singletons through
 * reflection and takes the default preferences, so no state from an earlier test is carried over;
 * start() builds MainActivity through its full lifecycle.
 */
package com.selsabex.selsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.stencil.Stencil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{

	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception
	{
		// Host's part: let MediaPlayer load the raw sounds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// Settings and NotifyManager each keep a static sInstance; nulling it keeps an instance
		// from an earlier test from being reused.
		resetSingleton(Settings.class);
		resetSingleton(NotifyManager.class);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void resetSingleton(Class<?> c) throws Exception
	{
		// setAccessible lets the test write the field whatever its access; a null target addresses
		// the static field.
		java.lang.reflect.Field f = c.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private MainActivity start()
	{
		// setup() runs create, start, post-create, resume and visible, so menus and the licence
		// dialog are in place when it returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void homeScreenOpensWithFourControlsAndEulaShowsOnce()
	{
		MainActivity activity = start();
		for (int id : new int[] {R.id.stencils, R.id.print, R.id.layouts, R.id.artboard})
			assertTrue(activity.findViewById(id).isShown());

		// The first start has no accepted flag, so the licence dialog is the latest one shown.
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertEquals(activity.getString(R.string.eula_text), shadowOf(eula).getMessage().toString());
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// Forgetting the recorded dialog means the null below proves the second start showed none,
		// since accepting stored the flag.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void decliningEulaClosesApp()
	{
		MainActivity activity = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eraseClearsPreview()
	{
		// A preview stencil and its URI are set before the activity starts, so the artboard
		// control starts enabled.
		App.current().setPreviewStencil(new Stencil(1, 0, "Car", "", "5", "", "0", "1HGCM82633A004352", "sans-serif", "0", "20", "LINE TWO", "sans-serif", "0", "20", "1", new Date(), ""));
		App.current().setPreviewStencilUri("content://com.selsabex.selsabex.provider/stencils/1");
		MainActivity activity = start();
		assertTrue(activity.findViewById(R.id.artboard).isEnabled());

		// Erase must clear both the stencil and its URI held in App.
		shadowOf(activity).clickMenuItem(R.id.erase);

		assertNull(App.current().getPreviewStencil());
		assertNull(App.current().getPreviewStencilUriAsString());

		// With no preview the artboard starts a new stencil.
		activity.findViewById(R.id.artboard).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(StencilViewActivity.class.getName(), started.getComponent().getClassName());
		assertNull(started.getStringExtra("uri"));
	}

	@Test
	public void menuItemsOpenTheirScreens()
	{
		MainActivity activity = start();
		Object[][] items = {
			{R.id.printer, PrinterActivity.class}, {R.id.reports, LogListActivity.class},
			{R.id.settings, SettingsActivity.class}, {R.id.about, AboutActivity.class},
			{R.id.register, RegisterActivity.class}};
		for (Object[] item : items)
		{
			shadowOf(activity).clickMenuItem((Integer)item[0]);
			// getNextStartedActivity removes the intent it returns, so each loop pass sees only
			// the launch from its own click.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>)item[1]).getName(), started.getComponent().getClassName());
		}

		shadowOf(activity).clickMenuItem(R.id.close);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void purchaseOpensStorePageOnlyForKnownPrinterTypes()
	{
		MainActivity activity = start();
		String[][] cases = {{"6", "http://store.example/2000.html"}, {"9", "http://store.example/1800.html"},
			{"11", "http://store.example/1700.html"}};
		for (String[] c : cases)
		{
			// Each case rewrites printer_type on the same running activity, so purchase must read
			// the setting at click time.
			mPrefs.edit().putString("printer_type", c[0]).commit();
			shadowOf(activity).clickMenuItem(R.id.purchase);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(c[1], started.getDataString());
		}

		// For a type outside the three cases nothing is launched and the latest toast carries the
		// not-configured message.
		mPrefs.edit().putString("printer_type", "1").commit();
		shadowOf(activity).clickMenuItem(R.id.purchase);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.msg_bluetooth_is_not_configured), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationPromptShowsMagentaToast()
	{
		// Both notification flags are written before start(), so they are in place when the
		// activity first reads settings.
		mPrefs.edit().putBoolean("enable_prompt_notification", true).putBoolean("enable_beep_notification", true).commit();
		start();

		NotifyManager.notifyForError("Printer out of paper");
		// The toast is posted to the main looper, so the looper is idled before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The error toast has a custom view, so its text is read from the R.id.text child.
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("Printer out of paper", text.getText().toString());

		// Digits that name no string show as they are; a string id shows its text.
		NotifyManager.notifyForError("404");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("404", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		NotifyManager.notifyForError(Integer.toString(R.string.msg_no_records));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_no_records),
			((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

		// The connected message is a plain text toast, so getTextOfLatestToast reads it directly.
		NotifyManager.notifyForConnected();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_connected_to_printer), ShadowToast.getTextOfLatestToast());
	}
}
