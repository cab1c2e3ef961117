/*
 * Prints bitmaps on Brother label printers through the Brother SDK. connect only creates the SDK
 * printer, registers the message handler and attaches the Bluetooth adapter, then reports
 * STATUS_READY; it must run before printImage, or mPrinter is null. Each printImage call first
 * rebuilds the printer settings from the given Settings, then opens communication, prints and
 * closes it, all on the calling thread. The result's error code decides whether the status ends as
 * STATUS_READY or STATUS_ERROR.
 */
package com.selsabex.selsabex.printing;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.selsabex.selsabex.R;
import com.selsabex.selsabex.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BrotherSdkPrintManager extends PrintManager {

    /**
     * Its one instance is handed to the SDK printer in connect with the MSG_SDK_EVENT code, so SDK
     * events for this manager arrive on that handler.
     */
    protected BrotherSDKMsgHandler mMsgHandler = new BrotherSDKMsgHandler();
    private Printer mPrinter;
    private PrinterInfo mPrinterInfo;

    public BrotherSdkPrintManager(Context context) {
        super(context);
    }

    @Override
    public void connect(String macAddress, int port, int model, boolean isBluetooth, int contrast, int speed) {
        // The address, port, model, contrast and speed arguments are not used here;
        // setPrintSettings reads the port, model and address from Settings on each print instead.
        mPrinter = PrinterFactory.makeBrotherSdkPrinter();
        mPrinterInfo = mPrinter.getPrinterInfo();
        mPrinter.setMessageHandle(mMsgHandler, BrotherSDKMsgHandler.MSG_SDK_EVENT);
        if (isBluetooth) mPrinter.setBluetooth(BluetoothAdapter.getDefaultAdapter());
        // printer is connected at print time
        setStatus(STATUS_READY);
    }

    @Override
    public void printImage(Bitmap bitmap, int copies, Settings settings) {
        setStatus(STATUS_PENDING);
        // build printer settings
        setPrintSettings(settings, copies);
        // print
        mPrinter.startCommunication();
        // Runs synchronously between startCommunication and endCommunication, so the caller waits
        // for the whole job; endCommunication runs before the result is checked, so it is reached
        // on failed prints too.
        PrinterStatus printResult = mPrinter.printImage(bitmap);
        mPrinter.endCommunication();
        // error handling
        if (printResult.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
            Log.e("SelsaBex", "Printer error: " + printResult.errorCode.toString());
            setError(mContext.getString(R.string.msg_printing_failed));
            // After a failure the status stays STATUS_ERROR. Only a successful print restores
            // STATUS_READY.
            setStatus(STATUS_ERROR);
        } else {
            Log.i("SelsaBex", "Printed success");
            setStatus(STATUS_READY);
        }
    }

    /**
     * Writes every field into the PrinterInfo object obtained in connect and pushes it back with
     * setPrinterInfo at the end, so fields set by an earlier call are overwritten on each print.
     * The port follows the Settings flag and not the isBluetooth argument given to connect.
     */
    private void setPrintSettings(Settings settings, int copies) {
        // port
        if (settings.isBlueToothNetworkSelected()) {
            mPrinterInfo.port = PrinterInfo.Port.BLUETOOTH;
        } else {
            mPrinterInfo.port = PrinterInfo.Port.NET;
        }

        // Must be set before getCustomPaper runs below, because that method switches on this field
        // to choose a paper file.
        mPrinterInfo.printerModel = getPrinterInfoModel(settings.getPrinterType());
        // printer macAddress
        mPrinterInfo.macAddress = settings.getPrinter();
        // media width
        mPrinterInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
        // Stores the enum's ordinal, so the index depends on the position of W18 in LabelInfo.PT.
        mPrinterInfo.labelNameIndex = LabelInfo.PT.W18.ordinal();
        // horizontal flip
        mPrinterInfo.mirrorPrint = false;
        mPrinterInfo.isCutAtEnd = true;
        // auto cut half
        mPrinterInfo.isHalfCut = false;
        // Orientation
        mPrinterInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
        // number of copies
        mPrinterInfo.numberOfCopies = copies;
        // scale
        mPrinterInfo.scaleValue = 1.0;
        // print mode
        mPrinterInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
        // halftone
        mPrinterInfo.halftone = PrinterInfo.Halftone.PATTERNDITHER;

        mPrinterInfo.printQuality = PrinterInfo.PrintQuality.HIGH_RESOLUTION;

        // custom paper definition file for the RJ models
        mPrinterInfo.customPaper = getCustomPaper(mPrinterInfo.printerModel);

        // update settings
        mPrinter.setPrinterInfo(mPrinterInfo);
    }


    /**
     * Tests the printer type against each supported model in turn and returns the first match; any
     * type none of them accepts maps to UNSUPPORTED.
     */
    private PrinterInfo.Model getPrinterInfoModel(int printerType) {
        if (PrinterModel.isBrotherPtE550W(printerType)) return PrinterInfo.Model.PT_E550W;
        else if (PrinterModel.isBrotherRj2150(printerType)) return PrinterInfo.Model.RJ_2150;
        else if (PrinterModel.isBrotherRj2030(printerType)) return PrinterInfo.Model.RJ_2030;
        else if (PrinterModel.isBrotherRj2140(printerType)) return PrinterInfo.Model.RJ_2140;
        else return PrinterInfo.Model.UNSUPPORTED;
    }

    private String getCustomPaper(PrinterInfo.Model printerModel) {
        // Starts from the current value, so models other than the three RJ ones keep whatever
        // custom paper path the PrinterInfo already holds.
        String customPaper = mPrinterInfo.customPaper;
        switch (printerModel) {
            case RJ_2030:
                customPaper = rawToFile("rj2030_58mm.bin", R.raw.rj2030_58mm);
                break;
            case RJ_2140:
                customPaper = rawToFile("rj2140_58mm.bin", R.raw.rj2140_58mm);
                break;
            case RJ_2150:
                customPaper = rawToFile("rj2150_58mm.bin", R.raw.rj2150_58mm);
                break;
            default:
                break;
        }
        return customPaper;
    }

    /**
     * Copies a raw resource into the app's private files directory once and returns its absolute
     * path; an existing file of that name is reused as is and never refreshed from the resource.
     */
    private String rawToFile(String outFileName, int rawId) {
        File dir = mContext.getFilesDir();
        File dstFile = new File(dir, outFileName);
        if (!dstFile.exists()) {
            try (InputStream input = mContext.getResources().openRawResource(rawId);
                 OutputStream output = new FileOutputStream(dstFile)) {
                int DEFAULT_BUFFER_SIZE = 1024 * 4;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int n;
                // read returns -1 at end of stream; each pass writes only the n bytes just read
                // from the 4096-byte buffer.
                while (-1 != (n = input.read(buffer))) {
                    output.write(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                dstFile.delete();
            }
        }
        // Copy exceptions are swallowed, so this path is returned even if the copy did not
        // complete; a partial copy is deleted, so the next call copies again.
        return dstFile.getAbsolutePath();
    }
}
