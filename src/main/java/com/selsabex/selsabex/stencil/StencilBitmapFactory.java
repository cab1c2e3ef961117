/*
 * Renders a stencil as a white ARGB bitmap sized for printing at a given DPI, with an optional
 * image and up to two text lines placed by the stencil's format code. Page size, margin, split and
 * frame settings are read from default shared preferences on each call. Fonts, text, image path
 * and image scale come from the Stencil held by the instance. getBitmap drives the work: it
 * measures the lines, derives a gap between them, positions image and text for the chosen format,
 * then layers an optional border, caption, split copy and frame on the same canvas. In coloured
 * mode, each line's colour shows whether it passes the VIN check.
 */
package com.selsabex.selsabex.stencil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.selsabex.selsabex.R;
import com.selsabex.selsabex.layout.Layout;
import com.selsabex.selsabex.utils.VINChecker;

public class StencilBitmapFactory {

    /**
     * Fixed spacing in pixels: it separates image from text and line from line, sets the smallest
     * non-zero line gap, and is the grid step. When there is no image, image width and height
     * become -PAD, so the "image + PAD" terms in the layout sums cancel to zero.
     */
    private final int PAD = 10;
    private Context mContext;
    private Stencil mStencil;
    private SharedPreferences mPrefs;
    /**
     * Screen density from the display metrics, used only to scale the stencil's font sizes; page
     * geometry is scaled by mDPI instead.
     */
    private float mScale;
    private boolean mColored;
    /**
     * Dots per inch of the target; every inch-valued preference is multiplied by it and rounded to
     * whole pixels.
     */
    private int mDPI;

    public StencilBitmapFactory(Context context, Stencil stencil, boolean colored, int dpi) {
        mContext = context;
        mStencil = stencil;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mScale = mContext.getResources().getDisplayMetrics().density;
        mColored = colored;
        mDPI = dpi;
    }

    /**
     * Both the key and the default are string resource ids, so the default values live in
     * resources rather than in code.
     */
    private String getString(int keyId, int defValId) {
        String key = mContext.getString(keyId);
        String defVal = mContext.getString(defValId);
        return mPrefs.getString(key, defVal);
    }

    /**
     * Any stored value that is not an integer, such as "2.5", yields 0, which the size getters
     * treat as "read the custom value".
     */
    private int getInt(int keyId, int defValId) {
        int val;
        try {
            String strVal = getString(keyId, defValId);
            val = Integer.valueOf(strVal);
        } catch (NumberFormatException e) {
            val = 0;
        }
        return val;
    }

    private float getFloat(int keyId, int defValId) {
        float val;
        try {
            String strVal = getString(keyId, defValId);
            val = Float.valueOf(strVal);
        } catch (NumberFormatException e) {
            val = 0;
        }
        return val;
    }

    private boolean getBoolean(int keyId, boolean defVal) {
        String key = mContext.getString(keyId);
        return mPrefs.getBoolean(key, defVal);
    }

    private boolean isColored() {
        return mColored;
    }

    private boolean isSplit() {
        return getBoolean(R.string.pref_split_stencil_key, false);
    }

    private boolean isFrame() {
        return getBoolean(R.string.pref_stencil_frame_key, false);
    }

    /**
     * The size preference holds a preset as an integer; 0 or a non-integer selects the custom
     * width, read as a float. Example: custom width 2.5 at 203 dpi gives 2.5 × 203 + 0.5 = 508.0,
     * truncated to 508 pixels.
     */
    private int getWidth() {
        int keyId = R.string.pref_stencil_size_key;
        int defValId = R.string.default_stencil_size_width;
        float val = getInt(keyId, defValId);
        if (val == 0) {
            keyId = R.string.pref_stencil_size_custom_width_key;
            defValId = R.string.default_stencil_size_width;
            val = getFloat(keyId, defValId);
        }
        return (int) (mDPI * val + 0.5f);
    }

    /**
     * With a non-zero preset the height is 2.0 inches whatever the preset's value, so 600 pixels
     * at 300 dpi. Only a zero or unparsable preset reads the custom height.
     */
    private int getHeight() {
        float val;
        int keyId = R.string.pref_stencil_size_key;
        int defValId = R.string.default_stencil_size_height;
        val = getInt(keyId, defValId);
        if (val == 0) {
            keyId = R.string.pref_stencil_size_custom_height_key;
            defValId = R.string.default_stencil_size_height;
            val = getFloat(keyId, defValId);
        } else {
            val = 2.0f;
        }
        return (int) (mDPI * val + 0.5f);
    }

    /**
     * Uses the same two-step lookup as the width: a zero first value falls back to the size key,
     * and the result is scaled by mDPI and rounded.
     */
    private int getMargin() {
        float val;
        int keyId = R.string.pref_margins_key;
        int defValId = R.string.default_margin;
        val = getFloat(keyId, defValId);
        if (val == 0) {
            keyId = R.string.pref_margins_size_key;
            defValId = R.string.default_margin;
            val = getFloat(keyId, defValId);
        }
        return (int) (mDPI * val + 0.5f);
    }

    private int getFeedBefore() {
        float val;
        int keyId = R.string.pref_feed_before_key;
        int defValId = R.string.default_feed_before;
        val = getFloat(keyId, defValId);
        if (val == 0) {
            keyId = R.string.pref_feed_before_size_key;
            defValId = R.string.default_feed_before;
            val = getFloat(keyId, defValId);
        }
        return 0;
    }

    private int getFeedAfter() {
        float val;
        int keyId = R.string.pref_feed_after_key;
        int defValId = R.string.default_feed_after;
        val = getFloat(keyId, defValId);
        if (val == 0) {
            keyId = R.string.pref_feed_after_size_key;
            defValId = R.string.default_feed_after;
            val = getFloat(keyId, defValId);
        }
        return 0;
    }

    /**
     * Parses the stencil's format string; a non-numeric value throws NumberFormatException out of
     * getBitmap.
     */
    private int getFormat() {
        return Integer.valueOf(mStencil.getFormat());
    }

    /**
     * Decodes the image file path stored in the stencil. BitmapFactory returns null when the file
     * cannot be decoded, and getBitmap then lays out as if there were no image.
     */
    private Bitmap getImage() {
        return BitmapFactory.decodeFile(mStencil.getImage());
    }

    /**
     * Image scale in percent: a value of 50 halves the decoded width and height in getBitmap.
     */
    private int getImageSize() {
        return Integer.valueOf(mStencil.getImageSize());
    }

    /**
     * Rounds the measured advance half-up, so 123.6 becomes 124.
     */
    private int getLineWidth(String line, Paint paint) {
        float textWidth = paint.measureText(line);
        return (int) (textWidth + 0.5f);
    }

    /**
     * A family name starting with "/" names a font file in the app assets: the slash is dropped
     * and a style suffix is added. For example, "/Mono" with BOLD loads "Mono_Bold.ttf" and with
     * NORMAL loads "Mono.ttf". Any other name is looked up as a system family with the style
     * applied.
     */
    private Typeface createTypeface(String familyName, int fontStyle) {
        Typeface typeface;
        if (familyName.startsWith("/")) {
            String fileName = ".ttf";
            switch (fontStyle) {
                case Typeface.BOLD:
                    fileName = "_Bold" + fileName;
                    break;
                case Typeface.BOLD_ITALIC:
                    fileName = "_Bold_Italic" + fileName;
                    break;
                case Typeface.ITALIC:
                    fileName = "_Italic" + fileName;
                    break;
            }
            fileName = familyName.substring(1) + fileName;
            AssetManager assetManager = mContext.getAssets();
            typeface = Typeface.createFromAsset(assetManager, fileName);
        } else {
            typeface = Typeface.create(familyName, fontStyle);
        }
        return typeface;
    }

    /**
     * Raw size from the stencil, without density or the 0.9 factor. getBitmap uses it to compare
     * the two lines and in the bottom-justified side-image offsets.
     */
    private int getLine1Height() {
        return Integer.valueOf(mStencil.getFont1Size());
    }

    private int getLine2Height() {
        return Integer.valueOf(mStencil.getFont2Size());
    }

    /**
     * Text size is the stencil size times screen density times 0.9, so size 20 at density 2.0
     * gives 36 pixels. In coloured mode the line uses the correct or wrong VIN colour according to
     * VINChecker; otherwise it is black. With left alignment, the x passed to drawText is the
     * line's left edge, which getBitmap's centring arithmetic assumes.
     */
    private Paint getLine1Paint() {
        String familyName = mStencil.getFont1Name();
        int fontStyle = Integer.valueOf(mStencil.getFont1Style());
        float size = Integer.valueOf(mStencil.getFont1Size()) * mScale;
        size *= 0.9f;
        Typeface font = createTypeface(familyName, fontStyle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        if (isColored()) {
            if(isLine1VinValid()) {
                paint.setColor(mContext.getResources().getColor(R.color.correct_vin));
            } else {
                paint.setColor(mContext.getResources().getColor(R.color.wrong_vin));
            }
        } else {
            paint.setColor(Color.BLACK);
        }
        paint.setTypeface(font);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * Mirrors getLine1Paint for the second line, using the font2 fields and the second line's VIN
     * check.
     */
    private Paint getLine2Paint() {
        String familyName = mStencil.getFont2Name();
        int fontStyle = Integer.valueOf(mStencil.getFont2Style());
        float size = Integer.valueOf(mStencil.getFont2Size()) * mScale;
        size *= 0.9f;
        Typeface font = createTypeface(familyName, fontStyle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        if (isColored()) {
            if(isLine2VinValid()) {
                paint.setColor(mContext.getResources().getColor(R.color.correct_vin));
            } else {
                paint.setColor(mContext.getResources().getColor(R.color.wrong_vin));
            }
        } else {
            paint.setColor(Color.BLACK);
        }
        paint.setTypeface(font);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    private String getLine1Text() {
        return mStencil.getLine1();
    }

    private String getLine2Text() {
        return mStencil.getLine2();
    }

    private boolean isLine1VinValid() {
        String vin = getLine1Text();
        return VINChecker.isValid(vin);
    }

    private boolean isLine2VinValid() {
        String vin = getLine2Text();
        return VINChecker.isValid(vin);
    }

    private float getLine1YPos(float yOffs, int lineGap) {
        float yLine1Pos;
        String text1 = getLine1Text();
        String text2 = getLine2Text();
        int margin = getMargin();
        if (!text1.isEmpty() && text2.isEmpty()) {
            yLine1Pos = margin / 2 + yOffs + getHeight() / 2 + getLine1ActualTextSize() / 2;
        } else {
            yLine1Pos = margin / 2 + yOffs + getHeight() / 2 - lineGap;
        }
        return yLine1Pos;
    }

    private float getLine2YPos(float yOffs, int lineGap) {
        float yLine2Pos;
        String text1 = getLine1Text();
        String text2 = getLine2Text();
        int margin = getMargin();
        if (text1.isEmpty() && !text2.isEmpty()) {
            yLine2Pos = margin / 2 + yOffs + getHeight() / 2 + getLine2ActualTextSize() / 2;
        } else {
            yLine2Pos = margin / 2 + yOffs + getHeight() / 2 + getLine2ActualTextSize() + lineGap;
        }
        return yLine2Pos;
    }

    /**
     * Half of the font's ascent-to-descent span: ascent -40 and descent 10 give (40 + 10) / 2 =
     * 25. Each call builds a new Paint, and with it a new Typeface.
     */
    private float getLine1ActualTextSize() {
        Paint paint = getLine1Paint();
        return (-paint.ascent() + paint.descent()) / 2;
    }

    private float getLine2ActualTextSize() {
        Paint paint = getLine2Paint();
        return (-paint.ascent() + paint.descent()) / 2;
    }

    /**
     * grid outlines the margin and the edge, draw_unreg_caption overlays the rotated caption, and
     * extra_feed adds space before and after the content. Layout happens within the surface, the
     * area inside the margin on every side.
     */
    public Bitmap getBitmap(boolean grid, boolean draw_unreg_caption, boolean extra_feed) {
        int width = getWidth();
        // In split mode, layout works on the left half only. The bitmap keeps the full width, and
        // the half is copied to the right near the end.
        if (isSplit()) {
            width = width / 2;
        }
        int height = getHeight();
        int format = getFormat();
        int margin = getMargin();
        int feed_before = extra_feed ? getFeedBefore() : 0;
        int feed_after = extra_feed ? getFeedAfter() : 0;
        int surfaceWidth = width - margin * 2;
        int surfaceHeight = height - margin * 2;
        String line1 = getLine1Text();
        String line2 = getLine2Text();
        Paint paint1 = getLine1Paint();
        Paint paint2 = getLine2Paint();
        int textWidth1 = getLineWidth(line1, paint1);
        int textWidth2 = getLineWidth(line2, paint2);
        int height1 = getLine1Height();
        int height2 = getLine2Height();
        int yOffs;
        Bitmap image;
        // format 5 is text only, without an image
        if (format != Layout.FORMAT_TEXT_ONLY) {
            image = getImage();
        } else {
            image = null;
        }
        int imageSize = getImageSize();
        // A missing image makes both sizes -PAD. For example, FORMAT_LEFT then centres just the
        // text, because imageWidth + PAD is 0.
        int imageWidth = image == null ? -PAD : image.getWidth() * imageSize / 100;
        int imageHeight = image == null ? -PAD : image.getHeight() * imageSize / 100;
        int bitmap_width = getWidth();
        // Feed space is added to the bitmap height, and the canvas is shifted down by feed_before
        // so that the layout still starts at y = 0.
        int bitmap_height = getHeight() + feed_before + feed_after;
        int lineGap;

        Bitmap printBitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(printBitmap);
        canvas.drawColor(Color.WHITE);
        // This save pairs with the restore near the end, which undoes the feed translation before
        // the end point is drawn.
        canvas.save();
        canvas.translate(0, feed_before);

        yOffs = 0;
        float line2ActualTextSize = getLine2ActualTextSize();
        float line1ActualTextSize = getLine1ActualTextSize();
        // Empty lines count as zero height, so they take no space in the vertical sums below.
        if (line2.isEmpty()) {
            line2ActualTextSize = 0;
        }
        if (line1.isEmpty()) {
            line1ActualTextSize = 0;
        }
        if (height1 >= height2 && !line1.isEmpty() || line2.isEmpty()) {
            lineGap = (int) (line1ActualTextSize * 0.2F);
        } else if (!line2.isEmpty()) {
            lineGap = (int) (line2ActualTextSize * 0.2F);
        } else {
            lineGap = 0;
        }

        // A positive gap below PAD is raised to PAD, so the gap of 5 becomes 10. A zero gap, which
        // occurs when both lines are empty, stays zero.
        if(lineGap<PAD&&lineGap>0){
            lineGap = PAD;
        }

        // Each case sets yOffs, the vertical shift of the block inside the surface, and then
        // draws. Text y values are baselines, so each line's y adds its own text size after
        // everything above it.
        switch (format) {
            case Layout.FORMAT_TOP: {
                if (mStencil.isBottomJustify()) {
                    yOffs = surfaceHeight - (imageHeight + PAD + lineGap + (int) line1ActualTextSize + PAD + lineGap + (int) line2ActualTextSize);
                } else {
                    yOffs = surfaceHeight / 2 - (imageHeight + PAD + lineGap + (int) line1ActualTextSize + PAD + lineGap + (int) line2ActualTextSize) / 2;
                }
                if (image != null) {
                    // The destination rectangle spans imageWidth - 1 by imageHeight - 1 and is
                    // offset to centre the image horizontally. Because the source rect is null,
                    // drawBitmap scales the whole source image into it.
                    Rect boundsSrc = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
                    Rect boundsDst = boundsSrc;
                    boundsDst.offset(surfaceWidth / 2 + margin - imageWidth / 2, yOffs + margin);
                    Paint imagePaint = new Paint();
                    canvas.drawBitmap(image, null, boundsDst, imagePaint);
                }
                canvas.drawText(line1, surfaceWidth / 2 + margin - textWidth1 / 2, yOffs + margin + imageHeight + PAD + lineGap + line1ActualTextSize, paint1);
                canvas.drawText(line2, surfaceWidth / 2 + margin - textWidth2 / 2, yOffs + margin + imageHeight + PAD + lineGap + line1ActualTextSize + PAD + lineGap + line2ActualTextSize, paint2);
                break;
            }
            case Layout.FORMAT_MIDDLE: {
                if (mStencil.isBottomJustify()) {
                    yOffs = surfaceHeight / 2 - imageHeight / 2 - PAD - (int) line2ActualTextSize;
                } else {
                    yOffs = 0;
                }
                if (image != null) {
                    Rect boundsSrc = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
                    Rect boundsDst = boundsSrc;
                    boundsDst.offset(surfaceWidth / 2 + margin - imageWidth / 2, yOffs + margin + surfaceHeight / 2 - imageHeight / 2);
                    Paint imagePaint = new Paint();
                    canvas.drawBitmap(image, null, boundsDst, imagePaint);
                }
                canvas.drawText(line1, surfaceWidth / 2 + margin - textWidth1 / 2, yOffs + margin + surfaceHeight / 2 - imageHeight / 2 - lineGap / 2, paint1);
                canvas.drawText(line2, surfaceWidth / 2 + margin - textWidth2 / 2, yOffs + margin + surfaceHeight / 2 + imageHeight / 2 + lineGap + PAD + (int) line2ActualTextSize, paint2);
                break;
            }
            case Layout.FORMAT_BOTTOM: {
                // Text first, image last. The image top is placed below both lines, two PADs and
                // the gap, so the stack sum reverses FORMAT_TOP's order.
                if (mStencil.isBottomJustify()) {
                    yOffs = surfaceHeight - (PAD + (int) line1ActualTextSize + PAD + lineGap + (int) line2ActualTextSize + imageHeight);
                } else {
                    yOffs = surfaceHeight / 2 - (PAD + lineGap + (int) line1ActualTextSize + PAD + lineGap + (int) line2ActualTextSize + imageHeight) / 2;
                }
                if (image != null) {
                    Rect boundsSrc = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
                    Rect boundsDst = boundsSrc;
                    boundsDst.offset(surfaceWidth / 2 + margin - imageWidth / 2, yOffs + margin + (int) line1ActualTextSize + PAD + lineGap + (int) line2ActualTextSize + PAD);
                    Paint imagePaint = new Paint();
                    canvas.drawBitmap(image, null, boundsDst, imagePaint);
                }
                canvas.drawText(line1, surfaceWidth / 2 + margin - textWidth1 / 2, yOffs + margin + line1ActualTextSize, paint1);
                canvas.drawText(line2, surfaceWidth / 2 + margin - textWidth2 / 2, yOffs + margin + line1ActualTextSize + PAD + lineGap + line2ActualTextSize, paint2);
                break;
            }
            case Layout.FORMAT_LEFT: {
                int xOffs = (surfaceWidth - (imageWidth + PAD + Math.max(textWidth1, textWidth2))) / 2;
                if (mStencil.isBottomJustify()) {
                    yOffs = Math.min(surfaceHeight / 2 - imageHeight / 2, surfaceHeight / 2 - PAD - height2);
                } else {
                    yOffs = 0;
                }
                if (image != null) {
                    Rect boundsSrc = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
                    Rect boundsDst = boundsSrc;
                    boundsDst.offset(xOffs + margin, yOffs + margin + surfaceHeight / 2 - imageHeight / 2);
                    Paint imagePaint = new Paint();
                    canvas.drawBitmap(image, null, boundsDst, imagePaint);
                }
                // Text starts PAD to the right of the image; without an image, -PAD + PAD puts it
                // at the start of the row.
                canvas.drawText(line1, xOffs + margin + imageWidth + PAD, getLine1YPos(yOffs, lineGap), paint1);
                canvas.drawText(line2, xOffs + margin + imageWidth + PAD, getLine2YPos(yOffs, lineGap), paint2);
                break;
            }
            case Layout.FORMAT_RIGHT: {
                // Uses the same centring as FORMAT_LEFT, mirrored, so positions count back from
                // the right edge. width - margin and margin + surfaceWidth are the same right
                // edge, which keeps image and text aligned.
                int xOffs = (surfaceWidth - (imageWidth + PAD + Math.max(textWidth1, textWidth2))) / 2;
                if (mStencil.isBottomJustify()) {
                    yOffs = Math.min(surfaceHeight / 2 - imageHeight / 2, surfaceHeight / 2 - PAD - height2);
                } else {
                    yOffs = 0;
                }
                if (image != null) {
                    Rect boundsSrc = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
                    Rect boundsDst = boundsSrc;
                    boundsDst.offset(-xOffs + width - margin - imageWidth, yOffs + margin + surfaceHeight / 2 - imageHeight / 2);
                    Paint imagePaint = new Paint();
                    canvas.drawBitmap(image, null, boundsDst, imagePaint);
                }
                // Each line ends PAD to the left of the image, so lines of different widths are
                // right-aligned.
                canvas.drawText(line1, -xOffs + margin + surfaceWidth - imageWidth - PAD - textWidth1, getLine1YPos(yOffs, lineGap), paint1);
                canvas.drawText(line2, -xOffs + margin + surfaceWidth - imageWidth - PAD - textWidth2, getLine2YPos(yOffs, lineGap), paint2);
                break;
            }
            case Layout.FORMAT_TEXT_ONLY: {
                if (mStencil.isBottomJustify()) {
                    // The image is null in this format, so imageHeight here is -PAD.
                    yOffs = surfaceHeight / 2 - imageHeight / 2 - PAD - (int) line2ActualTextSize;
                } else {
                    yOffs = 0;
                }
                float line1X = surfaceWidth / 2 + margin - textWidth1 / 2;
                float line1Y = getLine1YPos(yOffs, lineGap);
                canvas.drawText(line1, line1X, line1Y, paint1);
                float line2X = margin + surfaceWidth / 2 - textWidth2 / 2;
                float line2Y = getLine2YPos(yOffs, lineGap);
                canvas.drawText(line2, line2X, line2Y, paint2);
                break;
            }
            case Layout.FORMAT_DOUBLE_IMAGE: {
                if (mStencil.isBottomJustify()) {
                    yOffs = Math.min(surfaceHeight / 2 - imageHeight / 2, surfaceHeight / 2 - PAD - height2);
                } else {
                    yOffs = 0;
                }
                if (image != null) {
                    Rect boundsSrc = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
                    Rect boundsDst = boundsSrc;
                    // Left edge of the wider line, since the wider line has the smaller centred x;
                    // the first copy of the image ends PAD before it.
                    int xOffs1 = Math.min(surfaceWidth / 2 + margin - textWidth1 / 2, surfaceWidth / 2 + margin - textWidth2 / 2);
                    boundsDst.offset(xOffs1 - PAD - imageWidth, yOffs + margin + surfaceHeight / 2 - imageHeight / 2);
                    Paint imagePaint = new Paint();
                    canvas.drawBitmap(image, null, boundsDst, imagePaint);

                    Rect boundsSrc2 = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
                    Rect boundsDst2 = boundsSrc2;
                    // Right edge of the wider line. The second copy starts PAD after it, so the
                    // two images frame the text symmetrically.
                    int xOffs2 = Math.max(xOffs1 + textWidth1, xOffs1 + textWidth2);
                    boundsDst2.offset(xOffs2 + PAD, yOffs + margin + surfaceHeight / 2 - imageHeight / 2);
                    Paint imagePaint2 = new Paint();
                    canvas.drawBitmap(image, null, boundsDst2, imagePaint2);
                }
                canvas.drawText(line1, surfaceWidth / 2 + margin - textWidth1 / 2, getLine1YPos(yOffs, lineGap), paint1);
                canvas.drawText(line2, surfaceWidth / 2 + margin - textWidth2 / 2, getLine2YPos(yOffs, lineGap), paint2);
                break;
            }
        }
        // The decoded image is freed once every case has drawn it, so it must not be used after
        // this point.
        if (image != null) {
            image.recycle();
        }

        if (grid) {
            drawBorder(canvas, width, height, margin);
        }

        if (draw_unreg_caption) {
            drawUnregistered(canvas, width, height);
        }

        // Draws the bitmap onto its own canvas, shifted by the half width, which copies the
        // left-half layout into the right half. Running after the border and caption means these
        // are copied too.
        if (isSplit()) {
            canvas.drawBitmap(printBitmap, width, 0, null);
        }

        // The frame is drawn after the split copy using the half width, so in split mode it
        // outlines only the left half.
        if (isFrame()) {
            drawFrame(canvas, width, height, margin);
        }
        canvas.restore();
        //draw end point of bitmap
        Paint paintdebug = new Paint();
        paintdebug.setColor(Color.BLACK);
        canvas.drawPoint(printBitmap.getWidth() - 1, printBitmap.getHeight() - 1, paintdebug);

        return printBitmap;
    }


    /**
     * Draws the caption rotated -30 degrees around the centre, then restores the canvas, so
     * anything drawn later is not rotated.
     */
    public void drawUnregistered(Canvas canvas, int width, int height) {
        Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setTypeface(font);
        paint.setTextSize(52);
        paint.setTextAlign(Paint.Align.LEFT);
        String caption = mContext.getString(R.string.caption_unregistered);
        Rect bounds = new Rect();
        // The caption is measured so it can be centred. The y offset is moved back down by the
        // height when drawing, because drawText takes a baseline.
        paint.getTextBounds(caption, 0, caption.length(), bounds);
        float xPos = (width / 2 - bounds.width() / 2);
        float yPos = (height / 2 - bounds.height() / 2);
        canvas.save();
        canvas.rotate(-30, width / 2, height / 2);
        canvas.drawText(caption, xPos, yPos + bounds.height(), paint);
        canvas.restore();
    }

    /**
     * Light grey outlines the printable area inside the margin, and grey outlines the bitmap edge.
     * The -1 on the far sides keeps the stroke on the last pixel row and column.
     */
    public void drawBorder(Canvas canvas, int width, int height, int margin) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);

        paint.setColor(Color.LTGRAY);
        canvas.drawRect(margin, margin, width - margin - 1, height - margin - 1, paint);

        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
    }

    /**
     * Draws a black outline on the bitmap edge only, with the same -1 inset as drawBorder.
     */
    public void drawFrame(Canvas canvas, int width, int height, int margin) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);

        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
    }

    /**
     * Draws a red cross through the centre, then grey lines every PAD pixels along both axes; the
     * loops stop before width and height.
     */
    public void drawGrid(Canvas canvas, int width, int height) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        paint.setColor(Color.RED);
        canvas.drawLine(width / 2, 0, width / 2, height - 1, paint);
        canvas.drawLine(0, height / 2, width - 1, height / 2, paint);

        paint.setColor(Color.GRAY);
        for (int x = 0; x < width; x += PAD) {
            canvas.drawLine(x, 0, x, height - 1, paint);
        }
        for (int y = 0; y < height; y += PAD) {
            canvas.drawLine(0, y, width - 1, y, paint);
        }
    }
}
