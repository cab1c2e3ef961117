package com.selsabex.selsabex.printing;

import android.content.Context;

public class PrintManagerFactory {

    public static PrintManager makePrintManager(Context context, int printerModel) {

        // Direct Bluetooth is tested first. PrinterModel keeps the two sets disjoint, so this
        // order matters only if that changes.
        if(PrinterModel.isDirectBluetoothPrinter(printerModel)) {
            // If it's a Bluetooth printer, return an Bluetooth-based print manager
            return new DirectBluetoothPrintManager(context);

        } else if(PrinterModel.isBrotherSdkPrinter(printerModel)) {
            // If it's a Brother printer, use Brother's SDK with the print manager
            return new BrotherSdkPrintManager(context);
        } else {
            // Any index that is in neither set is rejected.
            throw new IllegalArgumentException("Unknown printer model:" + printerModel);
        }
    }
}
