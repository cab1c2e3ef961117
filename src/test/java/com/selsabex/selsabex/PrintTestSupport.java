/*
 * Static helpers shared by the printing and printer-settings tests. resetSettings rebuilds the
 * Settings singleton through reflection and grants the Bluetooth permissions, and both test
 * classes call it before each test. setPref writes the preferences that the screens then read.
 * pairPrinter prepares the shadow Bluetooth adapter, openPrintScreen starts PrintActivity on a
 * stencil, and print calls its private print method directly. loggedCopies reads the result back
 * from the print log.
 */
package com.selsabex.selsabex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.selsabex.selsabex.printing.PrintManager;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.stencil.Stencil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

/** Shared set-up of the printing tests: settings, the host's Bluetooth, and print() past the licence check. */
class PrintTestSupport {

    /**
     * The address pairPrinter gives the paired device, which the settings test also expects as the
     * printer list's entry value.
     */
    static final String PRINTER_MAC = "00:11:22:33:44:55";

    /** A fresh Settings singleton over the application, as the app's start leaves it. */
    static void resetSettings() throws Exception {
        // Clearing sInstance makes the next getInstance build a new Settings object instead of
        // reusing one left by an earlier test.
        Field instance = Settings.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Settings.getInstance(RuntimeEnvironment.getApplication());
        // Both Bluetooth permissions are granted so screens that list or connect to paired devices
        // can do so during the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    static void setPref(int keyId, String value) {
        // commit writes synchronously, so the value is stored before the next screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(keyId), value).commit();
    }

    /** Bluetooth on, with one paired printer of the given name. */
    static BluetoothDevice pairPrinter(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the device bonded; the same device object is returned so
        // callers can open an RFCOMM socket on it.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    static Stencil stencil(int flags, String copies) {
        return new Stencil(7, flags, "Hood", "", "5", "", "100", "1HGCM82633A004352", "sans", "1", "40",
                "SELSABEX", "sans", "0", "30", copies, new Date(), "");
    }

    static PrintActivity openPrintScreen(Stencil stencil) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra(PrintActivity.EXTRA_STENCIL, stencil);
        return Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
    }

    /** Runs the print button's job on this thread: tests start behind the registration check. */
    static void print(PrintActivity activity) throws Exception {
        // getDeclaredMethod reaches the private method, and invoke runs it synchronously on the
        // test thread; anything it throws comes back wrapped in InvocationTargetException.
        Method print = PrintActivity.class.getDeclaredMethod("print");
        print.setAccessible(true);
        print.invoke(activity);
    }

    static PrintManager printManager(PrintActivity activity) throws Exception {
        Field manager = PrintActivity.class.getDeclaredField("mPrintManager");
        manager.setAccessible(true);
        return (PrintManager) manager.get(activity);
    }

    /** Copies of the only print log row, checked to be for the given first line. */
    static int loggedCopies(String line1) {
        // Returns -1 instead of failing when the log holds no row or several rows, or when line1
        // differs, so the caller's equality check reports the mismatch.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DatabaseProvider.LogColumns.CONTENT_URI, null, null, null, null);
        try {
            if (c.getCount() != 1 || !c.moveToFirst()
                    || !line1.equals(c.getString(c.getColumnIndex("line1"))))
                return -1;
            return c.getInt(c.getColumnIndex("copies"));
        } finally {
            // The finally closes the cursor on every return path.
            c.close();
        }
    }
}
