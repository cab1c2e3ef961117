package com.selsabex.selsabex.printing;

/**
 * In-place image operations on a row-major pixel buffer of width*height ints. After
 * convertToGrayscale each int holds a plain gray level, 0 (black) to 255 (white); the printers
 * read a value below 128 as a black dot.
 */
public class ImageProcessor {

    /**
     * ARGB to gray level with the usual luma weights (0.299 R, 0.587 G, 0.114 B). Alpha is not
     * looked at.
     */
    public static void convertToGrayscale(int[] pixels, int width, int height) {
        int count = width * height;
        for (int i = 0; i < count; i++) {
            int argb = pixels[i];
            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = argb & 0xFF;
            pixels[i] = (r * 299 + g * 587 + b * 114) / 1000;
        }
    }

    /**
     * Flips every row left to right.
     */
    public static void mirrorImage(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            int left = y * width;
            int right = left + width - 1;
            while (left < right) {
                int tmp = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = tmp;
                left++;
                right--;
            }
        }
    }

    /**
     * Reduces gray levels to 0 or 255, spreading each pixel's rounding error to the unvisited
     * neighbours: 7/16 right, 3/16 below left, 5/16 below, 1/16 below right.
     */
    public static void applyFloydSteinbergDithering(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int oldValue = pixels[i];
                int newValue = oldValue < 128 ? 0 : 255;
                int error = oldValue - newValue;
                pixels[i] = newValue;

                if (x + 1 < width)
                    pixels[i + 1] += error * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0)
                        pixels[i + width - 1] += error * 3 / 16;
                    pixels[i + width] += error * 5 / 16;
                    if (x + 1 < width)
                        pixels[i + width + 1] += error / 16;
                }
            }
        }
    }

    /**
     * Gray level v becomes 255 - v, so black and white swap.
     */
    public static void invertPixels(int[] pixels, int width, int height) {
        int count = width * height;
        for (int i = 0; i < count; i++)
            pixels[i] = 255 - pixels[i];
    }
}
