/*
 * Shows the printer settings screen and keeps every list preference's entries, summary and enabled
 * state in step with the values stored in the default SharedPreferences. updatePreferenceList
 * redraws the whole screen, on resume (once Bluetooth permission allows it) and after every stored
 * change. The printer list comes from a synchronous Bluetooth scan, or, for a WiFi network, from
 * an asynchronous Brother WiFi search that starts when the printer entry is clicked and runs
 * behind a non-cancelable dialog. Stencil size, margins and the two paper feeds treat the list
 * value "0" as "custom": a dialog asks for a number and stores it in inches under a separate key,
 * and the commit triggers the change listener, which refreshes the summaries.
 */
package com.selsabex.selsabex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selsabex.selsabex.printing.BluetoothDevicesEnumerator;
import com.selsabex.selsabex.printing.BrotherWifiDevicesEnumerator;
import com.selsabex.selsabex.printing.DeviceEnumerationCompleted;
import com.selsabex.selsabex.printing.PrinterAddress;
import com.selsabex.selsabex.printing.PrinterModel;

/**
 * The activity is its own SharedPreferences listener, registered in onCreate and unregistered in
 * onDestroy, so summaries also refresh while it is paused, for example when a dialog commits a
 * value.
 */
public class PrinterActivity
        extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A stored units-of-measure value of 0 means millimetres. Every other value is shown in
     * inches, and readers default to "1" when nothing is stored, so an unset preference displays
     * inches.
     */
    public final static int UNIT_MM = 0;
    /**
     * Request code passed to requestPermissions in onResume and matched again in
     * onRequestPermissionsResult.
     */
    public static final int BLUETOOTH_CONNECT_PERMISSION = 111;
    /**
     * A stored WiFi printer value is shown as the summary only when it has more than this many
     * characters. Shorter or null values fall back to the generic WiFi summary.
     */
    public final static int PRINTER_ADDRESS_LENGTH = 17;
    private SharedPreferences mPrefs;
    /**
     * True from the end of onResume until onPause or onDestroy. The WiFi search callback checks
     * it, so results that arrive after the screen stops are dropped.
     */
    private boolean mIsThisActivityActive;
    /**
     * The non-cancelable "searching" dialog. It is null whenever no dialog is being tracked.
     */
    private AlertDialog mSearchForPrintersDialog;

    /**
     * Static, so it lasts across activity instances, and this class never resets it. After the
     * first request, later resumes check the grant instead of asking again.
     */
    public static boolean mBluetoothPermissionRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findPreference call below expects its key in this XML, and most results are cast
        // to ListPreference.
        addPreferencesFromResource(R.xml.printer);

        // Set the title of this settings activity
        setTitle(getString(R.string.title_printer, getString(R.string.app_name)));

        // Register value changed listener for preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // Stencil size
        ListPreference stencilSizePref;
        // The value arrives as a string and is parsed as a float. "0" selects the custom size and
        // opens the dialog. Returning true still stores "0", while the real width and height are
        // kept under the custom width and height keys.
        stencilSizePref = (ListPreference) findPreference(
                getString(R.string.pref_stencil_size_key));
        // Set a listener for selecting custom stencil size
        stencilSizePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newVal) {
                        String val = (String) newVal;
                        if (Float.parseFloat(val) == 0.0f)
                            showStencilSizeDialog();
                        // Continue with processing
                        return true;
                    }
                });

        //margin size
        ListPreference marginsPref;
        // Same pattern as stencil size: "0" opens the custom margin dialog, and the number goes
        // under the margins size key.
        marginsPref = (ListPreference) findPreference(
                getString(R.string.pref_margins_key));
        // Set a listener for selecting custom margin
        marginsPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newVal) {
                        String val = (String) newVal;
                        if (Float.parseFloat(val) == 0.0f)
                            showMarginsDialog();
                        // Continue with processing
                        return true;
                    }
                });
        //feed before size
        ListPreference feedBeforePref;
        // "0" opens the custom feed-before dialog, and the number is stored under the feed-before
        // size key.
        feedBeforePref = (ListPreference) findPreference(
                getString(R.string.pref_feed_before_key));
        // Set a listener for selection custom feed before
        feedBeforePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newVal) {
                        String val = (String) newVal;
                        if (Float.parseFloat(val) == 0.0f)
                            showFeedBeforeDialog();
                        // Continue with processing
                        return true;
                    }
                });
        //feed after size
        ListPreference feedAfterPref;
        // "0" opens the custom feed-after dialog, and the number is stored under the feed-after
        // size key.
        feedAfterPref = (ListPreference) findPreference(
                getString(R.string.pref_feed_after_key));
        // Set a listener for selecting custom feed after
        feedAfterPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newVal) {
                        String val = (String) newVal;
                        if (Float.parseFloat(val) == 0.0f)
                            showFeedAfterDialog();
                        // Continue with processing
                        return true;
                    }
                });
        ListPreference printerPref;
        // For Bluetooth, entries are filled by updateBluetoothPrinter during updatePreferenceList.
        // For WiFi, updateWifiPrinter leaves them empty, and only this click fills them through an
        // asynchronous search.
        printerPref = (ListPreference) findPreference(
                getString(R.string.pref_printer_key));
        // Set a listener to recalculate the entries of the list preference whenever it is clicked
        // This is useful if the user changes his printer network type (BlueTooth vs. WiFi).
        printerPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // For bluetooth printer, the printer list entries are already updated
                        // in the updateBluetoothPrinter() method, so we don't need to take
                        // any action here:
                        if (!IsBlueToothNetworkSelected()) {
                            // For WiFi printers, updating entries in the display list requires
                            // changing the UI, so we need to run this in a background and once
                            // it is complete, it will resume on the UI thread and update the
                            // displayed entries of the list preference.
                            updateWifiPrinterEntries();
                        }
                        return true;
                    }
                });

        // Sets the print-cycle choices before onResume refreshes the summaries, so
        // updatePrintCycle resolves the stored value against the right entries.
        bindPrintCycleList();
    }

    /**
     * Picks the print-cycle choices from the stored printer type. The type is stored as an integer
     * string. If PrinterModel reports a generic two-inch model, only the "countdown" choice is
     * offered. A null type means no printer has been chosen yet and keeps the full resource lists.
     * updatePrinterType also calls this method, so the choices follow later type changes.
     */
    private void bindPrintCycleList() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String printer_type = sharedPreferences.getString(
                getString(R.string.pref_printer_type_key),
                null);
        ListPreference printCyclePref =
                (ListPreference) findPreference(getString(R.string.pref_print_cycle_key));
        if (printer_type != null && PrinterModel.isGenericTwoInches
                (Integer.parseInt(printer_type))) {
            // With this single entry, a stored print-cycle value other than "countdown" has no
            // matching entry, so getEntry returns null for it.
            String[] newPrintCyclePrefEntries = {"Use App to Print Next"};
            String[] newPrintCyclePrefValues = {"countdown"};
            printCyclePref.setEntries(newPrintCyclePrefEntries);
            printCyclePref.setEntryValues(newPrintCyclePrefValues);
        } else {
            printCyclePref.setEntries(R.array.print_cycle_entries);
            printCyclePref.setEntryValues(R.array.print_cycle_values);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before anything is torn down, so a WiFi search that finishes later returns early
        // instead of touching the preferences.
        mIsThisActivityActive = false;
        // Balances the registration in onCreate. Without it, later preference writes would call
        // back into a destroyed activity.
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);

        // A dialog still showing when the activity is destroyed would outlive its window, so it is
        // closed here.
        dismissSearchingForPrinterDialog();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // On the first resume, Android 12 (API S) and later need both the BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN grants before the Bluetooth device list is read. The screen refreshes
        // only when both are granted. Otherwise it requests them and sets the flag. Older versions
        // refresh at once.
        if(!mBluetoothPermissionRequested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Boolean hasConnectPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                Boolean hasScanPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
                if (hasConnectPermission && hasScanPermission) {
                    updatePreferenceList();
                } else {
                    String[] permissions =
                            {Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH_SCAN};
                    // The system dialog is asynchronous. When it closes, the activity resumes
                    // again with the flag set, so the else branch below decides whether to refresh
                    // or close.
                    requestPermissions(permissions, BLUETOOTH_CONNECT_PERMISSION);
                    // The flag is set only on API S and later, so the checks of the later branch
                    // run only after a request made on those versions.
                    mBluetoothPermissionRequested = true;
                }
            } else {
                updatePreferenceList();
            }
        } else{
            // Only BLUETOOTH_CONNECT is checked here. The else-if tests the opposite condition, so
            // exactly one of the two branches runs.
            if(checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"Go to app settings and allow 'Nearby Devices' permission", Toast.LENGTH_LONG).show();
                // Closes the settings screen without refreshing. The flag stays set, so a later
                // opening in the same process reaches this check again instead of asking again.
                finish();
            } else if(checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED){
                updatePreferenceList();
            }
        }

        super.onResume();

        // Set only after the screen has been refreshed and super.onResume has run.
        mIsThisActivityActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared before the dialog is dismissed, so a search callback that arrives during the
        // pause drops its results.
        mIsThisActivityActive = false;
        dismissSearchingForPrinterDialog();
        super.onPause();
    }

    /** Called when a shared preference is changed, added, or removed.
     * This may be called even if a preference is set to its existing value.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {

        // Remove stencil size preferences, custom width and custom height,
        // if printer type changes
        if (key.equals(getString(R.string.pref_printer_type_key))){
                // Stencil choices depend on the printer's paper size, so a type change removes the
                // stored stencil choice and both custom dimensions. apply writes asynchronously
                // but updates the in-memory values at once, so reads that follow see the removal.
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.remove(getString(R.string.pref_stencil_size_key));
                ed.remove(getString(R.string.pref_stencil_size_custom_width_key));
                ed.remove(getString(R.string.pref_stencil_size_custom_height_key));
                ed.apply();
                String stencil_size_key = getString(R.string.pref_stencil_size_key);
                ListPreference stencilSizePreference = (ListPreference) findPreference(stencil_size_key);
                // Clears the widget's current value too. An empty value makes updateStencilSize
                // show the default summary.
                stencilSizePreference.setValue("");
        }

        // Runs for every key, including the custom-size keys committed by the dialogs, so each
        // committed value shows up in the summaries at once.
        updatePreferenceList();
    }

    /**
     * Update all UI list preferences based on the current value.
     */
    private void updatePreferenceList() {
        // Network type goes first, because port, printer type and printer depend on it. Units come
        // before stencil, margins and feeds, which choose their entry labels by unit.
        // updatePrinterType rebinds the print-cycle entries before updatePrintCycle reads its
        // entry.
        updatePrinterNetworkType();
        updatePrinterPort();
        updatePrinterType();
        updatePrinter();
        updateImageContrast();
        updatePrintSpeed();
        updateUnitsOfMeasure();
        updateCopies();
        updateStencilSize();
        updateMargins();
        updateFeedBefore();
        updateFeedAfter();
        updatePrintCycle();
        updatePrintCycleDelayTimer();
    }

    private void updatePrinterNetworkType() {
        String key = getString(R.string.pref_printer_network_key);
        ListPreference pref = (ListPreference) findPreference(key);

        // An empty value means nothing is stored yet. The first entry becomes the selection, so
        // the summary below has an entry to show.
        String value = pref.getValue();
        if (TextUtils.isEmpty(value)) {
            // Default to the first network type
            pref.setValueIndex(0);
        }

        pref.setSummary(pref.getEntry());
    }

    /**
     * Reads the stored network value, with "0" as the default when it is unset. "0" means
     * Bluetooth and every other integer means WiFi. A non-integer value would throw
     * NumberFormatException.
     */
    private boolean IsBlueToothNetworkSelected() {
        String key = getString(R.string.pref_printer_network_key);
        String value = mPrefs.getString(key, "0");
        return (Integer.parseInt(value) == 0);
    }

    /**
     * The port is editable only for Bluetooth, where its summary shows the stored port or the
     * default caption. For WiFi it is disabled and shows fixed text. It is used as a plain
     * Preference, so no cast is needed.
     */
    private void updatePrinterPort() {
        String key = getString(R.string.pref_printer_port_key);

        boolean isBluetooth = IsBlueToothNetworkSelected();

        String summary;
        if (isBluetooth) {
            summary = mPrefs.getString(key, getString(R.string.caption_def));
        } else {
            summary = getString(R.string.pref_printer_port_summary_wifi_printer);
        }

        findPreference(key).setEnabled(isBluetooth);
        findPreference(key).setSummary(summary);
    }

    private void updatePrinterType() {
        String key = getString(R.string.pref_printer_type_key);
        ListPreference pref = (ListPreference) findPreference(key);

        // Entries are swapped before the stored value is read. getEntry looks the value up among
        // the new entry values, so a type chosen under the other network has no entry and the
        // generic summary is shown.
        if (IsBlueToothNetworkSelected()) {
            pref.setEntries(R.array.printer_type_entries_bluetooth);
            pref.setEntryValues(R.array.printer_type_values_bluetooth);
        } else {
            pref.setEntries(R.array.printer_type_entries_wifi);
            pref.setEntryValues(R.array.printer_type_values_wifi);
        }

        String value = pref.getValue();
        CharSequence entry = pref.getEntry();
        if (TextUtils.isEmpty(value) || entry == null){
            pref.setSummary(R.string.pref_printer_type_summary);
        }
        else{
            pref.setSummary(entry);
        }

        // Keeps the print-cycle choices in step with the printer type that has just been resolved.
        bindPrintCycleList();
    }

    private void updatePrinter() {
        // For bluetooth network, get printer MAC address
        if (IsBlueToothNetworkSelected()) {
            updateBluetoothPrinter();
        } else {
            updateWifiPrinter();
        }
    }

    /**
     * grantResults[0] belongs to BLUETOOTH_CONNECT, the first permission in the request. An empty
     * array, which happens when the request is interrupted, and any other request code are
     * ignored. Only the Bluetooth printer list is refreshed here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == BLUETOOTH_CONNECT_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateBluetoothPrinter();
            }
        }
    }



    /**
     * Fills the printer list from a synchronous Bluetooth enumeration. Entries are device names
     * and entry values are addresses, so the stored printer value is an address. The summary has
     * three cases: the stored address was found, devices were found but none is selected, or
     * nothing was found.
     */
    private void updateBluetoothPrinter() {
        // Get list of names of bluetooth devices and set printer list to that
        BluetoothDevicesEnumerator bluetoothEnumerator = new BluetoothDevicesEnumerator();

        PrinterAddress[] printersFound = bluetoothEnumerator.getDevices();
        Log.d("SelsaBex", "Got " + printersFound.length + " bluetooth devices.");

        // Parallel arrays of the same length: index i in entries labels the value at index i in
        // entryValues.
        String[] entries = new String[printersFound.length];
        String[] entryValues = new String[printersFound.length];

        int i = 0;
        for(PrinterAddress printerAddress: printersFound){
            entries[i] = printerAddress.getName();
            entryValues[i] = printerAddress.getAddress();
            i++;
        }

        String key = getString(R.string.pref_printer_key);
        ListPreference pref = (ListPreference) findPreference(key);

        pref.setEntries(entries);
        pref.setEntryValues(entryValues);

        // Get selected printer address:
        String deviceAddress = pref.getValue();
        // Looked up in the same enumerator instance that produced the list. deviceAddress is null
        // when nothing has been chosen yet.
        PrinterAddress printerAddress = bluetoothEnumerator.getPrinterAddressIfFound(deviceAddress);
        if (printerAddress != null){
            // For example, name "Label" and address "AA" give the summary "Label (AA)".
            pref.setSummary(getPrinterNamePlusAddress(printerAddress.getName(), printerAddress.getAddress()));
        } else if (entries.length > 0) {
            pref.setSummary(R.string.pref_printer_summary_bluetooth);
        } else {
            pref.setSummary(R.string.pref_printer_summary_none_found);
        }
    }

    /**
     * Empties the entries so Bluetooth devices do not stay listed under WiFi. The list is filled
     * only by the search that starts on click. The stored value is kept separately from the
     * entries, so it is still readable below.
     */
    private void updateWifiPrinter() {
        String key = getString(R.string.pref_printer_key);
        ListPreference pref = (ListPreference) findPreference(key);

        pref.setEntries(new String[0]);
        pref.setEntryValues(new String[0]);

        String printerAddress = pref.getValue();

        // Only show the stored value as summary if it is longer than PRINTER_ADDRESS_LENGTH
        if (printerAddress != null &&
                printerAddress.length() > PRINTER_ADDRESS_LENGTH) {
            pref.setSummary(printerAddress);
        } else {
            pref.setSummary(R.string.pref_printer_summary_wifi);
        }

    }

    /**
     * Opens the blocking dialog, then starts the search. Completed may run off the UI thread, so
     * it builds the arrays there and posts the preference update to the UI thread. The dialog
     * closes only when results are applied, or when onPause or onDestroy runs.
     */
    private void updateWifiPrinterEntries() {

        BrotherWifiDevicesEnumerator brotherWifiEnumerator = new BrotherWifiDevicesEnumerator();
        showSearchingForPrinterDialog();
        brotherWifiEnumerator.SearchForDevices(new DeviceEnumerationCompleted() {
            @Override
            public void Completed() {
                // The dialog was already dismissed by onPause or onDestroy, so returning leaves
                // nothing open. The entries stay empty until the next click.
                if(!mIsThisActivityActive)
                    return;

                PrinterAddress[] printersFound = brotherWifiEnumerator.getDevices();
                Log.d("SelsaBex", "Got " + printersFound.length + " WiFi printers.");

                final String[] entries = new String[printersFound.length];
                final String[] entryValues = new String[printersFound.length];

                int i = 0;
                for(PrinterAddress printerAddress: printersFound){
                    // Label and value are both "name (address)", so the stored WiFi printer value
                    // is this combined string, which updateWifiPrinter measures against
                    // PRINTER_ADDRESS_LENGTH.
                    entries[i] = getPrinterNamePlusAddress(printerAddress.getName(), printerAddress.getAddress());
                    entryValues[i] = getPrinterNamePlusAddress(printerAddress.getName(), printerAddress.getAddress());
                    i++;
                }

                // Changing preferences and dismissing dialogs touch views, so this work runs on
                // the UI thread.
                PrinterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String key = getString(R.string.pref_printer_key);
                        ListPreference pref = (ListPreference) findPreference(key);
                        pref.setEntries(entries);
                        pref.setEntryValues(entryValues);
                        // Dismissed only after the new entries are in place.
                        dismissSearchingForPrinterDialog();
                    }
                });


            }
        });
    }

    /**
     * Joins a name and an address for display, for example "P1" and "X" give "P1 (X)".
     */
    private String getPrinterNamePlusAddress(String name, String address){
        return name + " (" + address + ")";
    }

    /**
     * The same pattern is used for contrast, speed, cycle, units and copies. When a value is
     * stored, the summary is the label of the matching entry, otherwise the default summary. A
     * stored value that matches no entry gives a null entry.
     */
    private void updateImageContrast(){
        String key = getString(R.string.pref_image_contrast_key);
        String value = mPrefs.getString(key, null);
        ListPreference pref = (ListPreference) findPreference(key);
        if (!TextUtils.isEmpty(value)){
            pref.setSummary(pref.getEntry());
        }else{
            pref.setSummary(R.string.pref_image_contrast_summary);
        }
    }

    private void updatePrintSpeed() {
        String key = getString(R.string.pref_print_speed_key);
        String value = mPrefs.getString(key, null);
        ListPreference pref = (ListPreference) findPreference(key);
        if (!TextUtils.isEmpty(value)) {
            pref.setSummary(pref.getEntry());
        } else {
            pref.setSummary(R.string.pref_print_speed_summary);
        }
    }

    private void updatePrintCycle() {
        String key = getString(R.string.pref_print_cycle_key);
        String value = mPrefs.getString(key, null);
        ListPreference pref = (ListPreference) findPreference(key);
        if (!TextUtils.isEmpty(value)){
            pref.setSummary(pref.getEntry());
        }else{
            pref.setSummary(R.string.pref_print_cycle_summary);
        }
    }

    /**
     * The delay timer is enabled only when the stored print cycle is exactly "delay". Its summary
     * is still updated while it is disabled.
     */
    private void updatePrintCycleDelayTimer()
    {
        String key = getString(R.string.pref_print_cycle_timer_key);
        String value = mPrefs.getString(key, null);
        ListPreference pref = (ListPreference) findPreference(key);
        String print_cycle_key = getString(R.string.pref_print_cycle_key);
        String print_cycle_value = mPrefs.getString(print_cycle_key, null);
        if (print_cycle_value != null && print_cycle_value.equals("delay"))
        {
            pref.setEnabled(true);
        }
        else
        {
            pref.setEnabled(false);
        }
        if (!TextUtils.isEmpty(value)){
            pref.setSummary(pref.getEntry());
        }else{
            pref.setSummary(R.string.pref_print_cycle_timer_summary);
        }
    }

    private void updateUnitsOfMeasure() {
        String key = getString(R.string.pref_units_of_measure_key);
        // This value is read elsewhere as an integer and compared with UNIT_MM.
        String value = mPrefs.getString(key, null);
        ListPreference pref = (ListPreference) findPreference(key);
        if (!TextUtils.isEmpty(value)) {
            pref.setSummary(pref.getEntry());
        } else {
            pref.setSummary(R.string.pref_units_of_measure_summary);
        }
    }

    private void updateCopies() {
        String key = getString(R.string.pref_copies_key);
        String value = mPrefs.getString(key, null);
        ListPreference pref = (ListPreference) findPreference(key);
        if (!TextUtils.isEmpty(value)) {
            pref.setSummary(pref.getEntry());
        } else {
            pref.setSummary(R.string.pref_copies_summary);
        }
    }

    /**
     * Disables the stencil size preference until a printer type is stored. An empty stored type
     * enables it but returns before the entries are set. The entry values are always "4" for the
     * preset and "0" for custom. Labels follow the units but are the same for 2-inch and 4-inch
     * paper. The summary is built from the preset label, from the custom inch values, or from the
     * default text.
     */
    private void updateStencilSize() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String printer_type =
                sharedPreferences.getString(getString(R.string.pref_printer_type_key), null);

        String key = getString(R.string.pref_stencil_size_key);
        ListPreference stencilSizePreference = (ListPreference) findPreference(key);
        String printer_type_key = getString(R.string.pref_printer_type_key);
        String printer_type_value =
                sharedPreferences.getString(printer_type_key, null);

        if (printer_type_value != null) {
            stencilSizePreference.setEnabled(true);
        } else {
            stencilSizePreference.setSummary("Please select a printer to adjust stencil size");
            stencilSizePreference.setEnabled(false);
        }

        if (printer_type == null || printer_type.isEmpty()) {
            return;
        }
        Integer printer_paper_size =
                PrinterModel.getPaperSizeInches(Integer.parseInt(printer_type));
        // Defaults to "1", which is treated as inches.
        int UOM = Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        String[] newStencilPrefEntries = new String[0];
        String[] newStencilPrefValues = {"4", "0"};

        if (printer_paper_size == 2) {
            if (UOM == UNIT_MM) {
                newStencilPrefEntries = new String[]{"102 x 51 ", "Custom"};
            } else {
                newStencilPrefEntries = new String[]{"4'' x 2''", "Custom"};
            }
        } else if (printer_paper_size.equals(4)) {
            if (UOM == UNIT_MM) {
                newStencilPrefEntries = new String[]{"102 x 51 ", "Custom"};
            } else {
                newStencilPrefEntries = new String[]{"4'' x 2''", "Custom"};
            }
        }

        stencilSizePreference.setEntries(newStencilPrefEntries);
        stencilSizePreference.setEntryValues(newStencilPrefValues);

        String val = mPrefs.getString(key, null);
        if (!TextUtils.isEmpty(val)) {
            if (Float.parseFloat(val) != 0.0f) {
                // The label is split one character before its last 'x'. For "4'' x 2''",
                // lastIndexOf('x') is 4, so the cut is at 3, which gives "4'' Wide x 2'' High".
                // For "102 x 51 " the result is "102 Wide x 51  High".
                String summ = stencilSizePreference.getEntry().toString();
                summ = summ.substring(0, summ.lastIndexOf('x') - 1) + " Wide" +
                        summ.substring(summ.lastIndexOf('x') - 1, summ.length()) + " High";
                stencilSizePreference.setSummary(summ);
            } else {
                // Custom dimensions are always stored in inches. For millimetres each is rounded
                // half-up by adding 0.5 before truncating: 4.0 gives 101.6 + 0.5 = 102.1, then
                // 102, and 2.0 gives 51.3, then 51, so "102 X 51".
                float w = Float.parseFloat(mPrefs.getString(getString(R.string.pref_stencil_size_custom_width_key), "2.0"));
                float h = Float.parseFloat(mPrefs.getString(getString(R.string.pref_stencil_size_custom_height_key), "4.0"));
                String summ;
                if (UOM == UNIT_MM) {
                    int width = (int) (w * 25.4f + 0.5f);
                    int height = (int) (h * 25.4f + 0.5f);
                    summ = width + " X " + height;
                } else {
                    summ = w + "\" Wide x " + h + " High\"";
                }
                stencilSizePreference.setSummary(summ);
            }
        } else {
            stencilSizePreference.setSummary(R.string.pref_stencil_size_summary);
        }
    }

    /**
     * Only the entry labels switch between the millimetre and inch arrays. The entry values stay
     * as loaded from XML, so one stored value maps to the label in the current unit. The custom
     * value "0" reads the inch size and converts it: 0.25 gives 6.35 + 0.5 = 6.85, then 6 mm, or
     * 0.25" in inches.
     */
    private void updateMargins() {
        String key = getString(R.string.pref_margins_key);
        ListPreference marginsPreference   = (ListPreference) findPreference(key);
        String val = mPrefs.getString(key, null);

        String[] newMarginsPrefEntries;
        int UOM =  Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        if (UOM == UNIT_MM) {
            newMarginsPrefEntries = getResources().getStringArray(R.array.margins_in_mm);
        } else {
            newMarginsPrefEntries = getResources().getStringArray(R.array.margins_in_inch);
        }
        marginsPreference.setEntries(newMarginsPrefEntries);

        if (!TextUtils.isEmpty(val)){
            if (Float.parseFloat(val) != 0.0f)
                marginsPreference.setSummary(marginsPreference.getEntry());
            else {
                float s = Float.parseFloat(mPrefs.getString(getString(R.string.pref_margins_size_key), "0.0"));
                if (UOM == UNIT_MM) {
                    int size = (int) (s * 25.4f + 0.5f);
                    marginsPreference.setSummary(size+"");
                } else {
                    marginsPreference.setSummary(s + "\"");
                }
            }
        } else {
            marginsPreference.setSummary(R.string.pref_margins_summary);
        }
    }

    /**
     * Same scheme as updateMargins, using the feed-before arrays and the feed-before size key for
     * the custom value.
     */
    private void updateFeedBefore() {
        String key = getString(R.string.pref_feed_before_key);
        ListPreference feedBeforePreference   = (ListPreference) findPreference(key);
        String val = mPrefs.getString(key, null);

        String[] newFeedBeforePrefEntries;
        int UOM =  Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        if (UOM == UNIT_MM) {
            newFeedBeforePrefEntries = getResources().getStringArray(R.array.feed_before_in_mm);
        } else {
            newFeedBeforePrefEntries = getResources().getStringArray(R.array.feed_before_in_inch);
        }
        feedBeforePreference.setEntries(newFeedBeforePrefEntries);

        if (!TextUtils.isEmpty(val)){
            if (Float.parseFloat(val) != 0.0f)
                feedBeforePreference.setSummary(feedBeforePreference.getEntry());
            else {
                float s = Float.parseFloat(mPrefs.getString(getString(R.string.pref_feed_before_size_key), "0.0"));
                if (UOM == UNIT_MM) {
                    int size = (int) (s * 25.4f + 0.5f);
                    feedBeforePreference.setSummary(size+"");
                } else {
                    feedBeforePreference.setSummary(s + "\"");
                }
            }
        } else {
            feedBeforePreference.setSummary(R.string.pref_feed_before_summary);
        }
    }

    /**
     * Same scheme as updateMargins, using the feed-after arrays and the feed-after size key for
     * the custom value.
     */
    private void updateFeedAfter() {
        String key = getString(R.string.pref_feed_after_key);
        ListPreference feedAfterPreference   = (ListPreference) findPreference(key);
        String val = mPrefs.getString(key, null);

        String[] newFeedAfterPrefEntries;
        int UOM =  Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        if (UOM == UNIT_MM) {
            newFeedAfterPrefEntries = getResources().getStringArray(R.array.feed_after_in_mm);
        } else {
            newFeedAfterPrefEntries = getResources().getStringArray(R.array.feed_after_in_inch);
        }
        feedAfterPreference.setEntries(newFeedAfterPrefEntries);

        if (!TextUtils.isEmpty(val)){
            if (Float.parseFloat(val) != 0.0f)
                feedAfterPreference.setSummary(feedAfterPreference.getEntry());
            else {
                float s = Float.parseFloat(mPrefs.getString(getString(R.string.pref_feed_after_size_key), "0.0"));
                if (UOM == UNIT_MM) {
                    int size = (int) (s * 25.4f + 0.5f);
                    feedAfterPreference.setSummary(size+"");
                } else {
                    feedAfterPreference.setSummary(s + "\"");
                }
            }
        } else {
            feedAfterPreference.setSummary(R.string.pref_feed_after_summary);
        }
    }

    /**
     * Converts millimetres to inches, the unit every custom value is stored in. For example 51
     * gives about 2.0079.
     */
    private float mmToInch(float val) {
        return val / 25.4f;
    }

    /**
     * Pre-fills width and height from the stored inches, with defaults of 4 and 2, shown in the
     * current unit. It returns without a dialog when no printer type is stored, but the list value
     * "0" has still been saved by then. Paper width fixes one side: 2-inch paper locks the height
     * at 2 and 4-inch paper locks the width at 4.
     */
    private void showStencilSizeDialog() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.stencil_size, null);
        final EditText widthview = dialoglayout.findViewById(R.id.width);
        final EditText heightview = dialoglayout.findViewById (R.id.height);
        float widthval = Float.parseFloat(mPrefs.getString(getString(R.string.pref_stencil_size_custom_width_key), "4"));
        float heightval = Float.parseFloat(mPrefs.getString(getString(R.string.pref_stencil_size_custom_height_key), "2"));
        final int UOM =  Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        AlertDialog.Builder builder= new AlertDialog.Builder (this);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String printer_type =
                sharedPreferences.getString(getString(R.string.pref_printer_type_key), null);
        if (printer_type == null || printer_type.isEmpty()) {
            return;
        }
        Integer printer_paper_size =
                PrinterModel.getPaperSizeInches(Integer.parseInt(printer_type));
        if (printer_paper_size.equals(2)) {
            // The disabled field still holds text and is parsed on OK, so the fixed side is stored
            // again. In millimetres, 2 inches is shown as 51 and saved back as about 2.0079.
            heightview.setEnabled(false);
            heightval = 2;
        } else if (printer_paper_size.equals(4)) {
            widthview.setEnabled(false);
            widthval = 4;
        }
        if(UOM==UNIT_MM){
            // Adding 0.5 before the int cast rounds to the nearest millimetre for non-negative
            // sizes. For example 4 gives 102.1, then 102.
            int width = (int)(widthval*25.4f+0.5f);
            int height = (int)(heightval*25.4f+0.5f);
            widthview.setText(String.valueOf(width));
            heightview.setText(String.valueOf(height));
            builder.setTitle(getString(R.string.pref_stencil_size_title) + " (mm)");
        } else {
            widthview.setText(String.valueOf(widthval));
            heightview.setText(String.valueOf(heightval));
            builder.setTitle(getString(R.string.pref_stencil_size_title) + " (inch)");
        }
        builder.setView (dialoglayout);
        builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                float newWidth=0;
                float newHeight=0;
                // Empty or non-numeric text leaves the value at 0, which is then stored.
                try{
                    newWidth=Float.parseFloat(widthview.getText().toString());
                } catch (NumberFormatException e) {};
                try{
                    newHeight=Float.parseFloat(heightview.getText().toString());
                } catch (NumberFormatException e) {};
                // Typed millimetres are converted, so the stored keys always hold inches whatever
                // the display unit.
                if(UOM==UNIT_MM){
                    newWidth=mmToInch(newWidth);
                    newHeight=mmToInch(newHeight);
                }
                SharedPreferences.Editor ed=mPrefs.edit();
                ed.putString(getString(R.string.pref_stencil_size_custom_width_key),
                        String.valueOf(newWidth));
                ed.putString(getString(R.string.pref_stencil_size_custom_height_key),
                        String.valueOf(newHeight));
                // commit writes synchronously and fires onSharedPreferenceChanged, which refreshes
                // the stencil summary with the new size.
                ed.commit();
            }
        });
        builder.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Single-value version of the stencil dialog for the custom margin. The stored inches are
     * shown in the current unit, invalid input becomes 0, and the result is committed in inches.
     */
    private void showMarginsDialog() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.margins, null);
        final EditText sizeview = dialoglayout.findViewById(R.id.size);
        float sizeval = Float.parseFloat(mPrefs.getString(getString(R.string.pref_margins_size_key), "0.0"));
        final int UOM =  Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        AlertDialog.Builder builder= new AlertDialog.Builder (this);
        if(UOM==UNIT_MM){
            // For example, 0.5 inches gives 12.7 + 0.5 = 13.2, which is shown as 13.
            int size = (int)(sizeval*25.4f+0.5f);
            sizeview.setText(String.valueOf(size));
            builder.setTitle(getString(R.string.pref_margins_title) + " (mm)");
        } else {
            sizeview.setText(String.valueOf(sizeval));
            builder.setTitle(getString(R.string.pref_margins_title) + " (inch)");
        }
        builder.setView (dialoglayout);
        builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                float newSize=0;
                try{
                    newSize=Float.parseFloat(sizeview.getText().toString());
                } catch (NumberFormatException e) {};
                if(UOM==UNIT_MM){
                    newSize=mmToInch(newSize);
                }
                SharedPreferences.Editor ed=mPrefs.edit();
                ed.putString(getString(R.string.pref_margins_size_key),
                        String.valueOf(newSize));
                // Committing fires the change listener, which refreshes the margins summary.
                ed.commit();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same flow as the margins dialog, for the feed-before size key, using the paper_feed layout.
     */
    private void showFeedBeforeDialog() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.paper_feed, null);
        final EditText sizeview = dialoglayout.findViewById(R.id.size);
        float sizeval = Float.parseFloat(mPrefs.getString(getString(R.string.pref_feed_before_size_key), "0.0"));
        final int UOM =  Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        AlertDialog.Builder builder= new AlertDialog.Builder (this);
        if(UOM==UNIT_MM){
            int size = (int)(sizeval*25.4f+0.5f);
            sizeview.setText(String.valueOf(size));
            builder.setTitle(getString(R.string.pref_feed_before_title) + " (mm)");
        } else {
            sizeview.setText(String.valueOf(sizeval));
            builder.setTitle(getString(R.string.pref_feed_before_title) + " (inch)");
        }
        builder.setView (dialoglayout);
        builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                float newSize=0;
                try{
                    newSize=Float.parseFloat(sizeview.getText().toString());
                } catch (NumberFormatException e) {};
                if(UOM==UNIT_MM){
                    newSize=mmToInch(newSize);
                }
                SharedPreferences.Editor ed=mPrefs.edit();
                ed.putString(getString(R.string.pref_feed_before_size_key),
                        String.valueOf(newSize));
                // Committing fires the change listener, which refreshes the feed-before summary.
                ed.commit();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same flow as the feed-before dialog and the same layout, but it reads and writes the
     * feed-after size key.
     */
    private void showFeedAfterDialog() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.paper_feed, null);
        final EditText sizeview = dialoglayout.findViewById(R.id.size);
        float sizeval = Float.parseFloat(mPrefs.getString(getString(R.string.pref_feed_after_size_key), "0.0"));
        final int UOM =  Integer.valueOf(mPrefs.getString(getString(R.string.pref_units_of_measure_key), "1"));
        AlertDialog.Builder builder= new AlertDialog.Builder (this);
        if(UOM==UNIT_MM){
            int size = (int)(sizeval*25.4f+0.5f);
            sizeview.setText(String.valueOf(size));
            builder.setTitle(getString(R.string.pref_feed_after_title) + " (mm)");
        } else {
            sizeview.setText(String.valueOf(sizeval));
            builder.setTitle(getString(R.string.pref_feed_after_title) + " (inch)");
        }
        builder.setView (dialoglayout);
        builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                float newSize=0;
                try{
                    newSize=Float.parseFloat(sizeview.getText().toString());
                } catch (NumberFormatException e) {};
                if(UOM==UNIT_MM){
                    newSize=mmToInch(newSize);
                }
                SharedPreferences.Editor ed=mPrefs.edit();
                ed.putString(getString(R.string.pref_feed_after_size_key),
                        String.valueOf(newSize));
                // Committing fires the change listener, which refreshes the feed-after summary.
                ed.commit();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Closes any earlier search dialog first, so only one is tracked. It cannot be cancelled, so
     * it stays open until the search callback, onPause or onDestroy dismisses it.
     */
    private void showSearchingForPrinterDialog() {
        dismissSearchingForPrinterDialog();
        View dialogLayout = getLayoutInflater().inflate(R.layout.printer_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        mSearchForPrintersDialog = builder.show();
    }

    /**
     * Clearing the field every time makes repeated calls harmless, for example from both onPause
     * and onDestroy.
     */
    private void dismissSearchingForPrinterDialog() {
        if(mSearchForPrintersDialog != null && mSearchForPrintersDialog.isShowing()){
            mSearchForPrintersDialog.dismiss();
        }

        mSearchForPrintersDialog = null;
    }


}
