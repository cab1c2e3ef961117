package com.selsabex.selsabex.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The pixel rules every printer relies on: gray level below 128 is a dot, padding is 255. */
public class ImageProcessorTest {

    @Test
    public void grayLevelsAndInversion() {
        int[] px = {0xFFFFFFFF, 0xFF000000, 0xFF808080, 0xFFFF0000};
        ImageProcessor.convertToGrayscale(px, 2, 2);
        assertArrayEquals(new int[] {255, 0, 128, 76}, px);

        ImageProcessor.invertPixels(px, 2, 2);
        assertArrayEquals(new int[] {0, 255, 127, 179}, px);
    }

    @Test
    public void mirrorFlipsEachRowOnly() {
        int[] px = {1, 2, 3, 4, 5, 6};
        ImageProcessor.mirrorImage(px, 3, 2);
        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, px);
    }

    @Test
    public void ditheringLeavesTwoLevelsAndCarriesTheError() {
        // 100 becomes black; its error (+100) pushes the right neighbour to white.
        int[] pair = {100, 100};
        ImageProcessor.applyFloydSteinbergDithering(pair, 2, 1);
        assertArrayEquals(new int[] {0, 255}, pair);

        // A flat quarter-gray field keeps about a quarter of its pixels white.
        int[] field = new int[16 * 16];
        Arrays.fill(field, 64);
        ImageProcessor.applyFloydSteinbergDithering(field, 16, 16);
        int white = 0;
        for (int v : field) {
            assertTrue(v == 0 || v == 255);
            if (v == 255) white++;
        }
        assertEquals(64, white, 8);
    }
}
