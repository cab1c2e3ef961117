/*
 * Decides whether the app is registered by deriving a device id and checking a stored or entered
 * key against a hash of that id. getRegistrationId picks the id source by API level. register
 * validates a key and saves it only on a match, while isRegistered re-checks the saved key on
 * every call, so a changed device id makes an earlier key fail.
 */
package com.selsabex.selsabex.register;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.selsabex.selsabex.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Register {
    /**
     * True below API 23, where the Bluetooth adapter address is used as the id instead of the
     * Android id.
     */
    public static boolean needBluetoothForRegistration() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    public static boolean needAndroidIdForRegistration() {
        return !needBluetoothForRegistration();
    }

    public static String getRegistrationId(Context context) {
        String registrationId = null;
        if (needBluetoothForRegistration()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing or disabled adapter leaves the id null, which becomes an empty string
            // below, so the key is then checked against the hash of that empty id.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                registrationId = bluetoothAdapter.getAddress();
            }
        } else {
            // Upper-casing makes the hashed id independent of the letter case returned.
            registrationId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
        }
        if (registrationId == null) {
            registrationId = "";
        }
        return registrationId;
    }

    public static boolean isRegistered(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String reg_id = getRegistrationId(context);
        // The empty default never matches, since an expected key always has ten characters.
        String reg_key = sharedPrefs.getString(context.getString(R.string.pref_register_key), "");

        return checkKey(reg_id, reg_key);
    }

    public static boolean register(Context context, String key) {
        String reg_id = getRegistrationId(context);

        boolean success = checkKey(reg_id, key);

        if (success) {
            setRegistrationKey(context, key);
        }

        return success;
    }

    public static String getRegistrationKey(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The placeholder is only for display; X is not a hex digit, so it never passes checkKey.
        return sharedPrefs.getString(context.getString(R.string.pref_register_key), "XX-XXXX-XX");
    }

    private static void setRegistrationKey(Context context, String key) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, and its result is ignored.
        sharedPrefs.edit().putString(context.getString(R.string.pref_register_key), key).commit();
    }

    // The expected key is built from four masked bytes of the SHA-1 of the id, formatted as XX-XXXX-XX.
    private static boolean checkKey(String id, String key) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
            md.update(id.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest();

        // XOR with a fixed constant, then masking with 0xff, turns the signed byte into 0–255, so
        // %02X always prints exactly two hex digits.
        String b2 = String.format("%02X", (digest[2] ^ 0x3c) & 0xff);
        String b3 = String.format("%02X", (digest[3] ^ 0x29) & 0xff);
        String b6 = String.format("%02X", (digest[6] ^ 0xb9) & 0xff);
        String b7 = String.format("%02X", (digest[7] ^ 0x87) & 0xff);

        String hash = b2 + "-" + b3 + b6 + "-" + b7;

        // The comparison ignores case, so lower-case hex input is accepted.
        return key.compareToIgnoreCase(hash) == 0;
    }
}
