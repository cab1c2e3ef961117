package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the Brother print SDK's Printer. The real SDK is a device SDK that no registry
 * serves; this class has only the members the app calls and plays the printers from two
 * system properties:
 * <ul>
 * <li>brother.sdk.netprinters: the printers on the network, as MODEL=MAC entries separated by
 * ';', for example "RJ-2150=00:80:77:31:01:07;PT-E550W=00:80:77:31:01:08".</li>
 * <li>brother.sdk.output: the folder that receives each printed job (default: java.io.tmpdir).</li>
 * </ul>
 * A job is written as a PBM (P4) image of the bitmap, dark pixels as dots, whose comment lines
 * carry the model, port, address, copies and paper file it was printed with.
 */
public class Printer {

    public static final String PROPERTY_NET_PRINTERS = "brother.sdk.netprinters";
    public static final String PROPERTY_OUTPUT = "brother.sdk.output";

    private static int sJobCount = 0;

    private PrinterInfo mPrinterInfo = new PrinterInfo();
    private Handler mHandler;
    private int mMessageCode;
    private boolean mCommunicating;

    public PrinterInfo getPrinterInfo() {
        return mPrinterInfo;
    }

    public void setPrinterInfo(PrinterInfo printerInfo) {
        mPrinterInfo = printerInfo;
    }

    /**
     * Each print result is sent to the handler as a message with this code and a text.
     */
    public void setMessageHandle(Handler handler, int messageCode) {
        mHandler = handler;
        mMessageCode = messageCode;
    }

    /**
     * The stand-in writes every job to a file, whatever the port, so the adapter is not used.
     */
    public void setBluetooth(BluetoothAdapter adapter) {
    }

    public boolean startCommunication() {
        mCommunicating = true;
        return true;
    }

    public boolean endCommunication() {
        mCommunicating = false;
        return true;
    }

    public PrinterStatus printImage(Bitmap bitmap) {
        PrinterStatus status = new PrinterStatus();
        String macAddress = mPrinterInfo.macAddress;

        if (mPrinterInfo.printerModel == PrinterInfo.Model.UNSUPPORTED) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_UNSUPPORTED_MODEL;
        } else if (macAddress == null || macAddress.isEmpty()) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_NO_ADDRESS;
        } else if (!mCommunicating) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION;
        } else {
            try {
                File job = writeJob(bitmap);
                sendMessage("Printed " + job.getAbsolutePath());
            } catch (IOException e) {
                status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION;
            }
        }
        if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE)
            sendMessage("Print failed: " + status.errorCode);
        return status;
    }

    /**
     * Answers the printers listed in brother.sdk.netprinters whose model is among modelNames.
     */
    public NetPrinter[] getNetPrinters(String[] modelNames) {
        List<NetPrinter> found = new ArrayList<NetPrinter>();
        String listed = System.getProperty(PROPERTY_NET_PRINTERS, "");
        List<String> wanted = Arrays.asList(modelNames);

        for (String entry : listed.split(";")) {
            int separator = entry.indexOf('=');
            if (separator < 0)
                continue;
            String model = entry.substring(0, separator).trim();
            if (wanted.contains(model)) {
                NetPrinter printer = new NetPrinter();
                printer.modelName = model;
                printer.macAddress = entry.substring(separator + 1).trim();
                found.add(printer);
            }
        }
        return found.toArray(new NetPrinter[0]);
    }

    private File writeJob(Bitmap bitmap) throws IOException {
        File dir = new File(System.getProperty(PROPERTY_OUTPUT, System.getProperty("java.io.tmpdir")));
        dir.mkdirs();
        File job;
        synchronized (Printer.class) {
            sJobCount++;
            job = new File(dir, "brother-job-" + System.currentTimeMillis() + "-" + sJobCount + ".pbm");
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        String header = "P4\n"
                + "# model " + mPrinterInfo.printerModel + "\n"
                + "# port " + mPrinterInfo.port + "\n"
                + "# address " + mPrinterInfo.macAddress + "\n"
                + "# copies " + mPrinterInfo.numberOfCopies + "\n"
                + "# paper " + mPrinterInfo.customPaper + "\n"
                + width + " " + height + "\n";

        OutputStream out = new BufferedOutputStream(new FileOutputStream(job));
        try {
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            byte[] row = new byte[(width + 7) / 8];
            for (int y = 0; y < height; y++) {
                Arrays.fill(row, (byte) 0);
                for (int x = 0; x < width; x++) {
                    int argb = pixels[y * width + x];
                    int gray = (((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF)) / 3;
                    if (gray < 128)
                        row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
                out.write(row);
            }
        } finally {
            out.close();
        }
        return job;
    }

    private void sendMessage(String text) {
        if (mHandler != null)
            mHandler.sendMessage(Message.obtain(mHandler, mMessageCode, text));
    }
}
