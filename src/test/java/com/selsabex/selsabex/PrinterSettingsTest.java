/*
 * Drives the printer settings screen, PrinterActivity, through its preferences under Robolectric.
 * Each test seeds preferences with setPref, opens the screen with open(), then changes
 * ListPreferences or fills the custom-size dialog. It checks entries, summaries and the values
 * stored in the default SharedPreferences. Custom sizes are typed in the unit chosen by the units
 * preference and read back as floats in inches. setUp rebuilds the Settings singleton and clears
 * the static permission-request flag, so state from one test does not reach the next.
 */
package com.selsabex.selsabex;

import static com.selsabex.selsabex.PrintTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    /**
     * Set by open(); list, array, chooseCustom, type and stored all read it, so open must run
     * before them.
     */
    private PrinterActivity mActivity;

    @Before
    public void setUp() throws Exception {
        resetSettings();
        // The flag is static and outlives a single activity; clearing it keeps one test's value
        // from carrying over to the next.
        PrinterActivity.mBluetoothPermissionRequested = false;
    }

    @Test
    public void networkSwitchesPrinterTypesAndPairedPrintersAreListed() {
        pairPrinter("Zebra QL");
        open();
        ListPreference type = list(R.string.pref_printer_type_key);
        ListPreference printer = list(R.string.pref_printer_key);
        // With no network preference set, the type list shows the Bluetooth entries and the
        // printer list holds the paired device, its name as entry and its address as value.
        assertArrayEquals(array(R.array.printer_type_entries_bluetooth), type.getEntries());
        assertArrayEquals(new CharSequence[] {"Zebra QL"}, printer.getEntries());
        assertArrayEquals(new CharSequence[] {PRINTER_MAC}, printer.getEntryValues());

        printer.setValue(PRINTER_MAC);
        assertEquals("Zebra QL (" + PRINTER_MAC + ")", printer.getSummary());
        assertTrue(Settings.getInstance(mActivity).isBlueToothNetworkSelected());

        // Network value "1" switches the type list to the Wi-Fi entries, replaces the printer
        // summary, disables the port preference and makes Settings report a non-Bluetooth network.
        list(R.string.pref_printer_network_key).setValue("1");
        assertArrayEquals(array(R.array.printer_type_entries_wifi), type.getEntries());
        assertEquals(mActivity.getString(R.string.pref_printer_summary_wifi), printer.getSummary());
        assertFalse(mActivity.findPreference(mActivity.getString(R.string.pref_printer_port_key)).isEnabled());
        assertFalse(Settings.getInstance(mActivity).isBlueToothNetworkSelected());
    }

    @Test
    public void customSizesAreStoredInInches() {
        setPref(R.string.pref_printer_type_key, "2"); // O'Neil 2 inch: the height stays 2"
        // Units "0" are millimetres here: the typed 102 is stored as 102 / 25.4 inches.
        setPref(R.string.pref_units_of_measure_key, "0");
        open();

        chooseCustom(R.string.pref_stencil_size_key);
        type(R.id.width, "102");
        // Worked example: 102 mm / 25.4 = 4.0157 in, matched to within 1e-4.
        assertEquals(102 / 25.4f, stored(R.string.pref_stencil_size_custom_width_key), 1e-4);
        // The height is never typed; the stored 51 / 25.4 ≈ 2.008 in and the summary "102 X 51"
        // show it comes from the printer type.
        assertEquals(51 / 25.4f, stored(R.string.pref_stencil_size_custom_height_key), 1e-4);
        assertEquals("102 X 51", list(R.string.pref_stencil_size_key).getSummary());

        chooseCustom(R.string.pref_margins_key);
        type(R.id.size, "5");
        assertEquals(5 / 25.4f, stored(R.string.pref_margins_size_key), 1e-4);

        // Units "1" are inches: the typed 0.5 is stored unchanged and the summary shows it with an
        // inch mark.
        list(R.string.pref_units_of_measure_key).setValue("1");
        chooseCustom(R.string.pref_feed_after_key);
        type(R.id.size, "0.5");
        assertEquals(0.5f, stored(R.string.pref_feed_after_size_key), 0);
        assertEquals("0.5\"", list(R.string.pref_feed_after_key).getSummary());
    }

    @Test
    public void presetSizeInMillimetresMatchesItsInchLabel() {
        // For both paper widths the first preset reads "102 x 51" in millimetres and "4'' x 2''"
        // in inches; trim allows padding around the millimetre label.
        for (String printerType : new String[] {"2", "1"}) { // 2-inch and 4-inch paper
            setPref(R.string.pref_printer_type_key, printerType);
            setPref(R.string.pref_units_of_measure_key, "0");
            open();
            assertEquals("102 x 51", list(R.string.pref_stencil_size_key).getEntries()[0].toString().trim());
            list(R.string.pref_units_of_measure_key).setValue("1");
            assertEquals("4'' x 2''", list(R.string.pref_stencil_size_key).getEntries()[0]);
        }
    }

    @Test
    public void wifiSearchListsThePrintersTheStandInFinds() throws Exception {
        // Three name=address pairs are given in the property, but only the first and third are
        // expected as entries below.
        System.setProperty("brother.sdk.netprinters",
                "RJ-2150=00:80:77:31:01:07;QL-820NWB=00:80:77:31:01:09;PT-E550W=00:80:77:31:01:08");
        setPref(R.string.pref_printer_network_key, "1");
        open();
        ListPreference printer = list(R.string.pref_printer_key);

        ListView screen = mActivity.getListView();
        // Clicks the printer preference's row in the screen's ListView, as a user tap would; its
        // entries are then awaited.
        for (int i = 0; i < screen.getCount(); i++)
            if (screen.getItemAtPosition(i) == printer)
                screen.performItemClick(null, i, screen.getItemIdAtPosition(i));
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so work
        // posted to the main thread runs.
        for (int wait = 0; wait < 500 && printer.getEntries().length == 0; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        CharSequence[] found = {"RJ-2150 (00:80:77:31:01:07)", "PT-E550W (00:80:77:31:01:08)"};
        assertArrayEquals(found, printer.getEntries());
        // The value is the full label, yet Settings must return only the address inside the
        // brackets.
        printer.setValue(found[0].toString());
        assertEquals("00:80:77:31:01:07", Settings.getInstance(mActivity).getPrinter());
    }

    private void open() {
        mActivity = Robolectric.buildActivity(PrinterActivity.class).setup().get();
    }

    private ListPreference list(int keyId) {
        return (ListPreference) mActivity.findPreference(mActivity.getString(keyId));
    }

    private String[] array(int arrayId) {
        return mActivity.getResources().getStringArray(arrayId);
    }

    /** Picks "Custom" ("0") the way the list dialog does, which opens the size dialog. */
    private void chooseCustom(int keyId) {
        ListPreference pref = list(keyId);
        // Calls the list's change listener directly with "0", which opens the size dialog; the
        // value is kept only if the listener returns true.
        Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
        if (listener.onPreferenceChange(pref, "0"))
            pref.setValue("0");
    }

    private void type(int viewId, String text) {
        // The latest alert dialog is the one chooseCustom just opened; pressing OK and idling lets
        // its store finish before stored() reads it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(viewId)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float stored(int keyId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Sizes are kept as strings; parseFloat throws NullPointerException if the key was never
        // written.
        return Float.parseFloat(prefs.getString(mActivity.getString(keyId), null));
    }
}
