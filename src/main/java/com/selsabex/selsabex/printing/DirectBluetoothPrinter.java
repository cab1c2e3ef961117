/*
 * Base for printers driven over a pair of raw streams. The constructor wraps the output in a
 * 512-byte buffer and starts a thread that passes each incoming byte to receiveData; when that
 * loop ends it calls the listener's OnDisconnect. Subclasses write commands through the protected
 * write helpers, and callers must call flush for buffered bytes to leave.
 */
package com.selsabex.selsabex.printing;

import android.graphics.Bitmap;

import com.selsabex.selsabex.Settings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DirectBluetoothPrinter {

    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private PrinterListener mListener;

    public static final int MIN_SPEED = 0;
    public static final int MAX_SPEED = 5;

    public static final int DEFAULT_CONTRAST_LEVEL = 0;
    public static final int MEDIUM_CONTRAST_LEVEL = 1;
    public static final int DARK_CONTRAST_LEVEL = 2;
    public static final int VERYDARK_CONTRAST_LEVEL = 3;

    public DirectBluetoothPrinter(InputStream in, OutputStream out, PrinterListener listener) {
        // All three arguments are required; a null stream or listener fails at once instead of in
        // the reader thread.
        if (in == null) throw new NullPointerException();
        if (out == null) throw new NullPointerException();
        if (listener == null) throw new NullPointerException();

        mInputStream = in;
        // Writes collect in this 512-byte buffer and reach the printer only when it fills or flush
        // is called.
        mOutputStream = new BufferedOutputStream(out, 512);
        mListener = listener;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int value;
                    do {
                        // Blocks until a byte arrives; -1 marks the end of the stream and ends the
                        // loop, as does any IOException.
                        value = mInputStream.read();
                        if (value >= 0) receiveData(value);
                    } while (value != -1);
                } catch (IOException e) {
                }
                // Runs exactly once per printer, whether the stream ended or failed.
                mListener.OnDisconnect();
            }
        });
        t.start();
    }

    public void flush() throws IOException {
        mOutputStream.flush();
    }

    public void close() throws IOException {
        // Closing the input stream makes the reader thread's loop end, which in turn fires
        // OnDisconnect.
        mInputStream.close();
        mOutputStream.close();
    }


    public void setBitmap(Bitmap bmp) {}

    public abstract void printImage(Bitmap bmp, int width, int height, int copies, Settings settings) throws IOException;
    public abstract void printImage(int[] grayscale, int width, int height, int copies, Settings settings) throws IOException;
    public abstract void printImage(byte[] data) throws IOException;
    public abstract void setContrast(int level) throws IOException;
    public abstract void setSpeed(int level) throws IOException;

    protected abstract void receiveData(int value) throws IOException;

    protected void write(int b) throws IOException {
        mOutputStream.write(b);
    }

    protected void write(byte[] buffer) throws IOException {
        mOutputStream.write(buffer);
    }

    protected void write(byte[] buffer, int offset, int length) throws IOException {
        mOutputStream.write(buffer, offset, length);
    }

    protected void write(String s) throws IOException {
        // Encodes with the platform default charset.
        write(s.getBytes());
    }

    protected void setOutputStream(OutputStream s) throws IOException {
        // The replacement buffer uses the default BufferedOutputStream size of 8192 bytes, not the
        // 512 bytes set in the constructor.
        mOutputStream = new BufferedOutputStream(s);
    }



}
