/*
 * Turns grayscale pixel arrays into 24-dot bit-image bands and writes them through the base
 * class's buffered stream; blank bands become a 24-dot paper feed. Byte arrays pass through
 * unchanged; bitmaps only log an error.
 */
package com.selsabex.selsabex.printing;

import android.graphics.Bitmap;
import android.util.Log;

import com.selsabex.selsabex.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EpsonDirectBluetoothPrinter extends DirectBluetoothPrinter {

    protected static final String LOG_TAG = "SelsaBex";


    public EpsonDirectBluetoothPrinter(InputStream in, OutputStream out, PrinterListener listener) {
        super(in, out, listener);
    }

    @Override
    protected void receiveData(int value) throws IOException {
    }

    @Override
    public synchronized void setSpeed(int level) throws IOException {
    }

    @Override
    public synchronized void setContrast(int level) throws IOException {
    }


    @Override
    public synchronized void printImage(int[] grayscale, int w, int h, int copies, Settings setting) throws IOException {
        // Sends the full image once per copy; zero or negative copies sends nothing.
        for (int i = 0; i < copies; i++) printImage(grayscale, w, h);
    }

    @Override
    public synchronized void printImage(Bitmap bmp, int w, int h, int copies, Settings setting) throws IOException {
        for (int i = 0; i < copies; i++) printImage(bmp, w, h);

    }

    @Override
    public synchronized void printImage(byte[] data) throws IOException {
        write(data);
    }

    public synchronized void setLineSpace(int dots) throws IOException {
        byte[] buf = new byte[3];
        int pos = 0;
        buf[pos++] = 27;
        buf[pos++] = 51;
        // The cast keeps only the low eight bits, so 300 dots is sent as 44.
        buf[pos++] = (byte) dots;
        write(buf);
    }

    public synchronized void feedPaper(int dots) throws IOException {
        byte[] buf = new byte[3];
        int pos = 0;
        buf[pos++] = 27;
        buf[pos++] = 74;
        buf[pos++] = (byte) dots;
        write(buf);
    }

    private void printImage(Bitmap bmp, int w, int h) throws IOException {
        Log.e(LOG_TAG, "Wrong method called on PrintManager.");
    }

    private void printImage(int[] grayscalePixels, int w, int h) throws IOException {
        // Holds the 8 header bytes, three bytes per column for the 24 dots of a band, and the
        // trailing 0x0A. For w = 384 that is 1161 bytes.
        byte[] buf = new byte[w * 3 + 8 + 1];
        int pos = 0;
        setLineSpace(24);

        // left alignment, then 24-dot bit image header
        buf[pos++] = 0x1B;
        buf[pos++] = 0x61;
        buf[pos++] = 0x00;
        buf[pos++] = 0x1B;
        buf[pos++] = 0x2A;
        buf[pos++] = 0x21;
        // The width goes out as two bytes, low byte first: 384 gives 128 and 1.
        buf[pos++] = (byte) (w % 256);
        buf[pos++] = (byte) (w / 256);

        buf[buf.length - 1] = 0x0A;
        int offs = 0;


        for (int y = 0; y < h; y += 24) {
            boolean skip = true;
            // The column bytes are cleared for each band so dots from the previous band do not
            // carry over.
            for (int i = pos; i < buf.length - 1; i++) {
                buf[i] = 0;
            }
            for (int b = 0; b < 24; b++) {
                if (b < (h - y)) {
                    for (int x = 0; x < w; x++, offs++) {
                        if (grayscalePixels[offs] < 128) {
                            skip = false;
                            // Dots come from pixels below 128. Row b of the band sets bit 0x80 >>
                            // (b % 8) in the column's byte b >> 3; row 10 sets 0x20 in byte x*3+1.
                            // A final band shorter than 24 rows leaves its missing rows blank.
                            buf[pos + x * 3 + (b % 24 >> 3)] |= (0x80 >> (b % 8));
                        }
                    }
                }
            }
            // A band with no dark pixel is not sent; the paper is fed 24 dots instead.
            if (!skip) write(buf);
            else feedPaper(24);
        }
    }
}
