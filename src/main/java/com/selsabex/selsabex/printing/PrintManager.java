package com.selsabex.selsabex.printing;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selsabex.selsabex.Settings;

/**
 * Base for the print back ends. The printImage variants here only log, so a subclass overrides the
 * forms it supports.
 */
public abstract class PrintManager {

    // Statuses
    static public final int STATUS_NOT_READY = 20;
    static public final int STATUS_READY = 21;
    static public final int STATUS_PENDING = 22; // pending operation
    static public final int STATUS_ERROR = 23;

    // Configuration status
    public static final int CONFIGURATION_OK = 1;
    public static final int CONFIGURATION_BLUETOOTH_NOT_SUPPORTED = 2;
    public static final int CONFIGURATION_BLUETOOTH_NOT_CONFIGURED = 3;
    public static final int CONFIGURATION_BLUETOOTH_NOT_ENABLED = 4;

    protected final static String LOG_TAG = "SelsaBex";

    protected Context mContext;

    private int mStatus;
    private String mLastError;

    public PrintManager(Context context) {

        mContext = context;
        // Status starts as NOT_READY, and setError moves it to STATUS_ERROR.
        mStatus = STATUS_NOT_READY;
        // Starts empty rather than null, until the first setError.
        mLastError = "";
    }

    /**
     * Check if system is configured to support the given printer model.
     *
     * @return one of the CONFIGURATION_* constants
     */
    public int checkConfiguration(Settings settings) {

        // When Bluetooth is not the selected network, the adapter is never consulted.
        if(!settings.isBlueToothNetworkSelected()) {
            return CONFIGURATION_OK;
        }

        // Check if the bluetooth printer is supported by phone
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // This is checked first, so a device without Bluetooth reports NOT_SUPPORTED even when no
        // valid printer address is saved.
        if (btAdapter == null) {
            return CONFIGURATION_BLUETOOTH_NOT_SUPPORTED;
        }

        String printerAddr = settings.getPrinter();

        // A malformed address is reported before a disabled adapter.
        if (!BluetoothAdapter.checkBluetoothAddress(printerAddr)) {
            return CONFIGURATION_BLUETOOTH_NOT_CONFIGURED;
        }

        if (!btAdapter.isEnabled()) {
            return CONFIGURATION_BLUETOOTH_NOT_ENABLED;
        }

        return CONFIGURATION_OK;
    }


    /**
     * Connect to a printer with the given model, address and port.
     */
    abstract public void connect(String address, int port, int model, boolean isBluetooth, int contrast, int speed);

    public void disconnect() {

    }

    /**
     * Print grayscale using a Bluetooth printer.
     * @param grayscale
     * @param width
     * @param height
     * @param copies
     * @param settings
     */
    public void printImage(int[] grayscale, int width,  int height, int copies, Settings settings) {

         // Only logs, and never throws, when this input form is not handled.
         Log.e(LOG_TAG,"Wrong method called on PrintManager.");
    }

    /**
     * Print bitmap using a Bluetooth printer
     * @param bitmap
     * @param width
     * @param height
     * @param copies
     * @param settings
     */
    public void printImage(Bitmap bitmap, int width,  int height, int copies, Settings settings){

        Log.e(LOG_TAG,"Wrong method called on PrintManager.");
    }

    /**
     * Print bitmap using the Brother SDK.
     * @param bitmap
     * @param copies
     * @param settings
     */
    public void printImage(Bitmap bitmap, int copies, Settings settings) {

        Log.e(LOG_TAG,"Wrong method called on PrintManager.");
    }

    /**
     * Print bytes to using a Bluetooth printer.
     * @param bitmap
     */
    public void printImage(byte[] bitmap){
        Log.e(LOG_TAG,"Wrong method called on PrintManager.");
    }

    public void setBitmap(Bitmap bitmap) {

    }

    public int getStatus() {
        return mStatus;
    }

    public String getLastError() {
        return mLastError;
    }

    protected void setStatus(int status) {
        this.mStatus = status;
        Log.d(LOG_TAG, "New PrintManager status: " + status);
    }

    protected void setError(String error) {
        // The message is stored before the status switches to STATUS_ERROR.
        this.mLastError = error;
        Log.e(LOG_TAG, "PrintManager error: " + error);
        setStatus(STATUS_ERROR);
    }
}
