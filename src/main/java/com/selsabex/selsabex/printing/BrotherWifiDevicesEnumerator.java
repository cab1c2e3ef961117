package com.selsabex.selsabex.printing;

import android.util.Log;

import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;

/**
 * Class to execute Brother printers enumeration.
 */

public class BrotherWifiDevicesEnumerator implements DevicesEnumerator {
    private static final String PT_E550W = "PT-E550W";
    private static final String RJ_2150 = "RJ-2150";

    /**
     * Only these model names are requested from the network search.
     */
    String[] mPrintersSupported = {PT_E550W, RJ_2150};
    /**
     * Starts empty rather than null, so getDevices can be called before any search.
     */
    volatile PrinterAddress[] mPrintersFound = new PrinterAddress[0];
    DeviceEnumerationCompleted mOnSearchCompleted;


    /***
     * Find available printers and return immediately.
     * Callback will be executed if any have been found or all attempts failed
     * @param onCompleted Event handler
     */
    @Override
    public void SearchForDevices(DeviceEnumerationCompleted onCompleted) {
        mOnSearchCompleted = onCompleted;

        // ask the Brother printers in the network for their addresses
        SearchThread searchThread = new SearchThread();

        // Returns at once. The search and the callback both run on SearchThread, not on the
        // caller's thread.
        searchThread.start();
    }

    private class SearchThread extends Thread {

        @Override
        public void run() {
            // Up to 10 searches, stopping at the first one that finds a printer. A search that
            // throws still counts as an attempt.
            for (int i = 0; i < 10; i++) {
                try {
                    if (searchNetPrinters())
                        break;
                } catch (Exception ex) {
                    // Cant get list of printers
                }
            }
            // The callback fires even when nothing was found. Callers read getDevices for the
            // results.
            if (mOnSearchCompleted != null) {
                try {
                    mOnSearchCompleted.Completed();
                } catch (Exception ex) {
                    // Error inside caller event handler
                }
            }
        }
    }

    /***
     * Return list of printer which was found at last execution of {@link #SearchForDevices(DeviceEnumerationCompleted)}}
     * @return List of printers found
     */
    @Override
    public PrinterAddress[] getDevices() {
        return mPrintersFound;
    }

    @Override
    public PrinterAddress getPrinterAddressIfFound(String macAddress) {
        if (mPrintersFound.length <= 0)
            getDevices();

        // Matches by exact, case-sensitive string equality on the address.
        for (PrinterAddress pr:mPrintersFound) {
            if (pr.getAddress().equals(macAddress))
                return pr;
        }
        // nothing found
        return null;
    }

    private boolean searchNetPrinters() {
        Printer printer = PrinterFactory.makeBrotherSdkPrinter();

        NetPrinter[] netPrinters = printer.getNetPrinters(mPrintersSupported);
        int numOfPrintersFound = netPrinters.length;

        Log.d("SelsaBex", "Num of Brother net printers found: " + numOfPrintersFound);

        // The array is replaced on every attempt, so an empty search clears earlier results.
        PrinterAddress[] found = new PrinterAddress[numOfPrintersFound];
        for (int i = 0; i < numOfPrintersFound; i++) {
            found[i] = new PrinterAddress(netPrinters[i].modelName, netPrinters[i].macAddress);
        }
        mPrintersFound = found;

        return numOfPrintersFound > 0;
    }
}
