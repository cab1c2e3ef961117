/*
 * Prints grayscale images as 24-dot-high bit-image bands and adds line-spacing and paper-feed
 * commands. Each band is built in one buffer, with a fixed header and a trailing line feed, and
 * sent whole. Speed and contrast settings do nothing on this printer.
 */
package com.selsabex.selsabex.printing;

import android.graphics.Bitmap;

import com.selsabex.selsabex.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Printer implementation for the SelsaBex 1700 thermal printer. This printer has
 * fixed printing size and settings.
 */
public class SelsaBex1700BluetoothPrinter extends DirectBluetoothPrinter {

    public SelsaBex1700BluetoothPrinter(InputStream input, OutputStream output, PrinterListener listener) {

        super(input, output, listener);
    }

    @Override
    protected void receiveData(int b) throws IOException {
    }

    @Override
    public synchronized void setSpeed(int level) throws IOException {
    }

    @Override
    public synchronized void setContrast(int level) throws IOException {
    }

    @Override
    public synchronized void printImage(int[] grayscale, int width, int height, int copies, Settings settings) throws IOException
    {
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

    public synchronized void setLineSpace(int n) throws IOException
    {
        // ESC 3 n sets the line spacing to n dots.
        byte[] buf = {0x1b, 0x33, (byte) n};
        write(buf);
    }

    public synchronized void feedPaper(int n) throws IOException
    {
        // ESC J n feeds the paper forward n dots.
        byte[] buf = { 0x1b, 0x4a, (byte)n };
        write(buf);
    }

    private void printImage(int[] grayscale, int width, int height) throws IOException
    {
        // In mode 33 each column of a band takes three bytes, so a band needs width * 3 data
        // bytes.
        int dotsPerLine = width * 3;
        int bitImageMode = 33; // bit-image mode: 24 dots per column, 3 bytes per column
        int bandHeight = 24;
        int i;

        byte buf[] = new byte[dotsPerLine+8+1];
        int buflen = 0;

        setContrast(0);
        // Setting the spacing to the band height makes each band's line feed advance exactly one
        // band, so bands print without gaps or overlap.
        setLineSpace(bandHeight);

        buf[buflen++] = 0x1b; // ESC
        buf[buflen++] = 0x2a; // *
        buf[buflen++] = (byte) bitImageMode;
        // The column count goes low byte first, then high byte; a width of 384 is sent as 128, 1.
        buf[buflen++] = (byte) (width % 256);
        buf[buflen++] = (byte) (width / 256) ;

        int bufStart = buflen;

        // Set LF character at end of the buffer
        buf[buf.length-1] = 0x0a;

        int p=0;
        for(int ypos = 0; ypos < height; ypos+=bandHeight) {

            for(i=0; i < dotsPerLine; i++) {
                buf[bufStart+i] = 0;
            }

            for(int dy = 0; dy < bandHeight ; dy++) {

                // The last band may be short: with height 50, bands start at 0, 24 and 48, and the
                // third fills only rows 48 and 49, leaving the rest white.
                if(dy >= (height-ypos)) break;

                for(int x = 0; x < width; x++) {

                    // p keeps running across bands, so grayscale must hold height rows of exactly
                    // width values with no padding.
                    int gray = grayscale[p++];

                    if(gray < 128) {
                        // Row dy of the band goes in byte dy / 8 of the column's three bytes, with
                        // the top row in the highest bit; dy = 10 sets byte 1 with mask 0x20.
                        buf[bufStart + 3 * x + ((dy % bandHeight)>>3)] |= 128 >> (dy%8);
                    }
                }
            }
            // Send the whole band of lines.
            write(buf);
        }

        // Three feeds of 24 dots add 72 dots of blank paper after the image.
        feedPaper(bandHeight);
        feedPaper(bandHeight);
        feedPaper(bandHeight);
    }
}
