/*
 * Prints grayscale images by sending a text command stream built from an uncompressed graphics
 * block. Speed, contrast and pace are only stored by their setters and are read when printImage
 * writes the header, so they must be set before printing. The stream sets the label height and
 * copy count, then sends every row packed eight pixels per byte, then a print command and a flush.
 */
package com.selsabex.selsabex.printing;

import android.graphics.Bitmap;

import com.selsabex.selsabex.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DirectBluetoothPrinter implementation for Zebra thermal printers.
 */
public class ZebraDirectBluetoothPrinter extends DirectBluetoothPrinter {

    private boolean mPace = true;
    private int mSpeed = 0;
    private int mContrast = 0;

    public ZebraDirectBluetoothPrinter(InputStream input, OutputStream output, PrinterListener listener) {

        super(input, output, listener);
    }

    @Override
    protected void receiveData(int b) throws IOException {
    }

    @Override
    public synchronized void setSpeed(int value) throws IOException {
        mSpeed = value;
    }

    @Override
    public synchronized void setContrast(int value) throws IOException {
        mContrast = value;
    }

    @Override
    public synchronized void printImage(byte[] bitmap) throws IOException
    {
        write(bitmap);
    }

    @Override
    public synchronized void printImage(Bitmap bitmap, int width, int height, int copies, Settings settings) throws IOException
    {
    }

    public void setPace(boolean pace) {
        mPace = pace;
    }

    @Override
    public synchronized void printImage(int[] grayscale, int width, int height, int copies, Settings settings) throws IOException {

        int x, y, v, n;

        int xpos = 0;
        int ypos = 0;

        // Row width rounded up to a multiple of 8 pixels
        int stride = (width + 7) & (~7);

        // The copy count goes in this header, so the printer repeats the label itself rather than
        // the image being sent once per copy.
        write("! 0 203 203 " + height + " " + copies + "\r\n");
        if(mPace) write("PACE\r\n");
        write("SETFF 203 5\r\n");
        write("ON-FEED FEED\r\n");
        write("JOURNAL\r\n");
        write("SPEED " + mSpeed +"\r\n");
        write("CONTRAST " + mContrast +"\r\n");

        // The graphics command takes the bytes per row, the row count and the x and y start, and
        // the raw row bytes follow directly.
        write("CG "+ (stride/8) + " " + height + " " + xpos + " " + ypos + " ");

        n = 0;
        for(y = 0; y < height; y++) {

            v = 0;
            for(x = 0; x < width; x++, n++) {

                // grayscale is read row by row, with no padding between rows.
                int gray = grayscale[n];

                // Pixels darker than 128 print black, and the leftmost pixel of each byte goes in
                // the high bit.
                if(gray < 128) {
                    //Set specified x,y coordinates to black.
                    v |= 128 >> ( x % 8 );
                }

                // A byte is written once every eight pixels, and v is cleared for the next group.
                if(x % 8 == 7) {
                    write(v);
                    v = 0;
                }
            }
            //Fill byte until multiples of 8
            if(width < stride) {
                // When the width is not a multiple of 8, the last partial byte is still sent; at
                // width 300, its four pixels fill the high bits and the low bits stay white.
                write(v);
            }
        }
        write("\r\n");
        write("PRINT\r\n");
        flush();
    }
}
