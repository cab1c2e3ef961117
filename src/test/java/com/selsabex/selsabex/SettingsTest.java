/*
 * Checks the settings screen: summaries, language changes that restart screens, and how the beep
 * and prompt settings decide notifications. freshStart and sound are package static helpers that
 * other tests call. freshStart makes raw sounds loadable and clears the sInstance fields of
 * Settings and NotifyManager by reflection, so each test builds them again from current
 * preferences. sound reads NotifyManager's private mSounds map to see whether a raw sound is
 * playing. Tests commit preferences before building activities so the screens start from those
 * values.
 */
package com.selsabex.selsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selsabex.selsabex.notifications.NotifyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Default shared preferences, fetched after freshStart in each setUp.
	 */
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception
	{
		freshStart();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Sounds loadable (host's part); Settings and NotifyManager singletons dropped between tests. */
	static void freshStart() throws Exception
	{
		// Every data source gets a 200 ms duration and no preparation delay, so MediaPlayer can
		// load the raw sounds under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// Each listed class must declare a static field named sInstance, or getDeclaredField
		// throws and setup fails.
		for (Class<?> c : new Class<?>[] {Settings.class, NotifyManager.class})
		{
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			// The target is null because the field is static.
			f.set(null, null);
		}
	}

	private String key(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String summary(Activity a, int keyId)
	{
		// String.valueOf turns a null summary into the text "null", so a missing summary fails the
		// equality checks rather than throwing.
		return String.valueOf(((SettingsActivity)a).findPreference(a.getString(keyId)).getSummary());
	}

	@Test
	public void summariesShowStoredValueOrDefaultText()
	{
		mPrefs.edit().putString(key(R.string.pref_email_key), "office@dealer.example")
				.putString(key(R.string.pref_auto_mail_office_key), "fleet@dealer.example")
				.putString(key(R.string.pref_font_type_key), "serif")
				.putString(key(R.string.pref_default_countdown_time_key), "10")
				.putString(key(R.string.pref_data_extraction_quantity_key), "8").commit();

		Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("SelsaBex - Settings", a.getTitle().toString());
		assertEquals("office@dealer.example", summary(a, R.string.pref_email_key));
		assertEquals("fleet@dealer.example", summary(a, R.string.pref_auto_mail_office_key));
		// Stored values are shown as their readable entries: "serif" as Serif, "10" as 10 seconds,
		// "8" as Last 8 characters.
		assertEquals("Serif", summary(a, R.string.pref_font_type_key));
		assertEquals("10 seconds", summary(a, R.string.pref_default_countdown_time_key));
		assertEquals("Last 8 characters", summary(a, R.string.pref_data_extraction_quantity_key));
		// Keys with no stored value keep their own summary strings.
		assertEquals(a.getString(R.string.pref_subject_summary), summary(a, R.string.pref_subject_key));
		assertEquals(a.getString(R.string.pref_font_size_summary), summary(a, R.string.pref_font_size_key));
		assertEquals(a.getString(R.string.pref_change_language_summary), summary(a, R.string.pref_change_language_key));

		// A change made on the screen shows at once.
		((ListPreference)((SettingsActivity)a).findPreference(key(R.string.pref_font_size_key))).setValue("30");
		assertEquals("30", summary(a, R.string.pref_font_size_key));
	}

	@SuppressWarnings("deprecation")
	private Activity chooseLanguage(Activity settings, String language)
	{
		((ListPreference)((SettingsActivity)settings).findPreference(key(R.string.pref_change_language_key))).setValue(language);
		// The screen restarts itself in the new language.
		assertTrue(settings.isFinishing());
		// The restart Intent recorded by the shadow is used to build a new SettingsActivity, just
		// as the system would.
		Intent restart = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
	}

	/**
	 * Reads a string in the given language through a configuration context, leaving the app's own
	 * locale untouched.
	 */
	private static String inLanguage(String language, int id)
	{
		Configuration conf = new Configuration();
		conf.setLocale(new Locale(language));
		return RuntimeEnvironment.getApplication().createConfigurationContext(conf).getString(id);
	}

	@Test
	public void espanolTurnsSettingsAndHomeSpanishAndEnglishBack()
	{
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opening settings through the menu item gives the home screen a pending request, whose
		// result is delivered below.
		shadowOf(home).clickMenuItem(R.id.settings);
		IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();

		settings = chooseLanguage(settings, "es");
		assertEquals("SelsaBex - Ajustes", settings.getTitle().toString());
		assertEquals("Español", summary(settings, R.string.pref_change_language_key));
		assertEquals("Dirección a la que se envían los informes", summary(settings, R.string.pref_email_key));

		// Back home: the home screen restarts in Spanish.
		shadowOf(home).callOnActivityResult(open.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
		home = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		String stencils = ((TextView)home.findViewById(R.id.stencils)).getText().toString();
		assertEquals(inLanguage("es", R.string.home_stencils), stencils);
		// Guards against the Spanish and English strings being equal, which would let the check
		// above pass without a real change.
		assertFalse(stencils.equals(inLanguage("en", R.string.home_stencils)));

		// A settings screen opened on its own, not from home, also switches back to English.
		settings = chooseLanguage(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "en");
		assertEquals("SelsaBex - Settings", settings.getTitle().toString());
	}

	@SuppressWarnings("unchecked")
	static MediaPlayer sound(int rawId) throws Exception
	{
		// Call only after NotifyManager is initialised. With sInstance null, reading the instance
		// field mSounds throws.
		Field instance = NotifyManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		Field sounds = NotifyManager.class.getDeclaredField("mSounds");
		sounds.setAccessible(true);
		// The map is keyed by raw resource id, so an id with no player gives null.
		return ((Map<Integer, MediaPlayer>)sounds.get(instance.get(null))).get(rawId);
	}

	@Test
	public void beepAndPromptSettingsDecideNotifications() throws Exception
	{
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Sounds and toasts are set up against this activity, so sound() can find the players
		// afterwards.
		NotifyManager.initialize(settings);

		// Both off (the default): no sound, no message.
		NotifyManager.notifyForConnected();
		// Idles so that any posted toast or sound would have shown before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sound(R.raw.connect).isPlaying());
		assertNull(ShadowToast.getLatestToast());

		// Ticking the boxes on screen stores both preferences, which the next notifyForConnected
		// call reads.
		for (int id : new int[] {R.string.pref_enable_beep_notification_key, R.string.pref_enable_prompt_notification_key})
			((CheckBoxPreference)((SettingsActivity)settings).findPreference(key(id))).setChecked(true);
		NotifyManager.notifyForConnected();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sound(R.raw.connect).isPlaying());
		assertEquals(settings.getString(R.string.msg_connected_to_printer), ShadowToast.getTextOfLatestToast());
	}
}
