/*
 * Picks the DirectBluetoothPrinter subclass for a model index by testing PrinterModel predicates
 * in order and returning the first match. It wraps the given streams and listener, and an index
 * that matches none of the predicates raises IllegalArgumentException. The Brother SDK printer is
 * made apart from these and gets no streams.
 */
package com.selsabex.selsabex.printing;

import com.brother.ptouch.sdk.Printer;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterFactory {

    static public DirectBluetoothPrinter makeDirectBluetoothPrinter(
            InputStream input, OutputStream output, PrinterListener listener, int printerModel) {

        if(PrinterModel.isZebra(printerModel)) {
            return new ZebraDirectBluetoothPrinter(input, output, listener);

        } else if(PrinterModel.isOneil(printerModel)){

            // The paper width in inches (2, 3 or 4) is what the O'Neil printer uses to choose its
            // row width in dots; any other value makes its image printing throw.
            return new ONeilDirectBluetoothPrinter(input, output, listener, PrinterModel.getPaperSizeInches(printerModel));

        } else if(PrinterModel.isEpson(printerModel)){

            return new EpsonDirectBluetoothPrinter(input, output, listener);


        } else if(PrinterModel.isGenericTwoInches(printerModel)){

            return new SelsaBex1700BluetoothPrinter(input, output, listener);


        } else if(PrinterModel.isBrotherBlueTooth(printerModel)){

            return new BrotherDirectBluetoothPrinter(input, output, listener);

        }else if(PrinterModel.isBrotherCPCL(printerModel)){

            return new BrotherCPCLPrinter(input, output, listener);

        } else {

            throw new IllegalArgumentException("Unknown Bluetooth printer model:" + printerModel);
        }
    }

    static public Printer makeBrotherSdkPrinter() {

        return new Printer();
    }

}
