package com.selsabex.selsabex.printing;

import android.graphics.Bitmap;

import com.selsabex.selsabex.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DirectBluetoothPrinter implementation for the ONeil thermal printers.
 * <p/>
 * Values for contrast are 0,1,2,3 corresponding to:
 * 0 --> 0% (lightest)
 * 1 --> 15%
 * 2 --> 25%
 * 3 --> 35%
 */
public class ONeilDirectBluetoothPrinter extends DirectBluetoothPrinter {

    /**
     * Paper width in inches. Only 2, 3 and 4 can be printed; other values fail when printing, not
     * here.
     */
    private int mPaperSize;

    public ONeilDirectBluetoothPrinter(InputStream input, OutputStream output, PrinterListener listener, int paperSize) {
        super(input, output, listener);

        mPaperSize = paperSize;
    }

    @Override
    protected void receiveData(int b) throws IOException {
    }

    @Override
    public synchronized void setSpeed(int level) throws IOException {
    }


    /**
     * Maps levels 0 to 3 to a percentage, and any other level falls back to 0. For example, level
     * 2 sends "{CD:25}{LP}".
     */
    @Override
    public synchronized void setContrast(int value) throws IOException {
        switch (value) {
            case 0:
                value = 0;
                break;
            case 1:
                value = 15;
                break;
            case 2:
                value = 25;
                break;
            case 3:
                value = 35;
                break;
            default:
                value = 0;
                break;
        }

        write(0x1b);
        write(0x45);
        write(0x5a);
        write(String.format("{CD:%02d}{LP}", value).getBytes());
    }

    @Override
    public synchronized void printImage(int[] grayscale, int width, int height, int copies, Settings settings) throws IOException
    {

        // Each copy resends the whole image.
        for(int i = 0; i < copies; i ++) {
            printImage(grayscale, width, height);
        }
    }

    @Override
    public synchronized void printImage(Bitmap bitmap, int width, int height, int copies, Settings settings) throws IOException
    {
    }

    @Override
    public synchronized void printImage(byte[] bitmap) throws IOException
    {
        write(bitmap);
    }

    /**
     * Rows are read width apart in grayscale. Pixels beyond the paper width are cropped.
     */
    private void printImage(int[] grayscale, int width, int height) throws IOException {

        // Command: 0x1b 0x42, then one command per row, then 0x1b 0x45
        //   0x41 n    n blank rows
        //   0x47 data compressed row (value, repeat count pairs)
        //   0x55 data plain row, each bit is a pixel, 1 = black 0 = white

        int width_in_bits=0;
        // Dots per row by paper size. For example, 2 inches gives 384 dots, or 48 bytes.
        switch(mPaperSize) {
            case 2:
                width_in_bits=384;
                break;
            case 3:
                width_in_bits=576;
                break;
            case 4:
                width_in_bits=832;
                break;
            default:
                throw new IllegalArgumentException("Invalid paper size");
        }

        byte[] b_data = new byte[width_in_bits / 8 ];        // 1 row in raw bitmap format (one bit per pixel)
        // The worst case is one value/count pair per input byte, which is exactly twice the row
        // length.
        byte[] b_data_cmp = new byte[width_in_bits * 2 / 8 ];  // 1 compressed row (2 bytes per 1 byte of uncompressed data)

        int max_x = Math.min(width_in_bits, width);

        int n = 0;

        int null_lines=0;

        write(0x1B);
        write(0x42);

        for(int y = 0; y < height; y += 1) {

            // Every bit below max_x is rewritten on each row, so b_data needs no clearing. Bits
            // beyond max_x stay zero.
            for(int x = 0; x < max_x; x++) {

                int g = n + x;

                int value;
                // Values below 128 print black.
                if(grayscale[g] < 128) {
                    value = 1;
                } else {
                    value = 0;
                }

                if(value==1) {
                    b_data[x / 8] |= (128 >> (x % 8));
                } else {
                    b_data[x / 8] &= ~(128 >> (x % 8));
                }
            }

            // Compress the row with a simple repeat count per byte value

            int n_cmp = 0;
            int offset;
            int cmp_byte = b_data[0];
            int count = 0;

            // Example: row bytes 00 00 00 FF compress to 00 03 FF 01, leaving n_cmp at 4.
            b_data_cmp[n_cmp++] = b_data[0]; // first in temp word
            b_data_cmp[n_cmp++] = 1; // count 1
            for (int k = 1; k < b_data.length; k++) {
                int k_byte = b_data[k];
                if (cmp_byte != k_byte) { // new initial value
                    cmp_byte = k_byte;
                    b_data_cmp[n_cmp++] = (byte) k_byte;
                    b_data_cmp[n_cmp++] = 1; // count 1
                }
                else {
                    // A count never exceeds the row length in bytes (at most 104), so it stays
                    // positive as a byte.
                    count = b_data_cmp[n_cmp - 1];
                    offset = (n_cmp - 1);
                    count = count + 1;
                    b_data_cmp[offset] = (byte) count;
                }
            }

            // All zeros
            if (b_data_cmp[0] == 0 && n_cmp == 2) {

                // The blank-row count is sent as one byte, so a run is flushed at 255 before
                // counting continues.
                if(null_lines == 255) {
                    write(0x41);
                    write(null_lines);
                    null_lines = 0;
                }
                null_lines++;
            } else {

                // Pending blank rows must go out before this row so that the row order is kept.
                if(null_lines > 0) {
                    write(0x41);
                    write(null_lines);
                    null_lines = 0;
                }

                // The compressed form is used only when it is shorter than the plain row.
                if (n_cmp < b_data.length) {
                    // RLE1 compression
                    write(0x47);
                    write(b_data_cmp, 0, n_cmp);
                }
                else {
                    // send plain
                    write(0x55);
                    write(b_data);
                }
            }
            n += width;
        }

        // Flush out any remaining lines
        if(null_lines > 0) {
            write(0x41);
            write(null_lines);
        }

        write(0x1b);
        write(0x45);
    }      

}
