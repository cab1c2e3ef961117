/*
 * Screen that prints a stencil passed in the launching intent, one or more copies, on the printer
 * type chosen in the settings. onCreate checks the printer configuration and wires the mirror
 * checkbox and print button; the print button runs print() on a worker thread, and setPrinting
 * posts every widget change back through a handler. For the first copy, print() connects, renders
 * the stencil with prepareBitmap into the shared mBmp/mBmpArgb fields and sends it. Later copies
 * resend the cached pixel array, and mCurrCopy tracks which copy comes next across button presses.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsabex.selsabex.log.PrintLog;
import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.printing.ImageProcessor;
import com.selsabex.selsabex.printing.PrintManager;
import com.selsabex.selsabex.printing.PrintManagerFactory;
import com.selsabex.selsabex.printing.PrinterModel;
import com.selsabex.selsabex.register.Register;
import com.selsabex.selsabex.stencil.Stencil;
import com.selsabex.selsabex.stencil.StencilBitmapFactory;
import com.selsabex.selsabex.utils.ArrayUtils;

import java.util.Date;

public class PrintActivity extends Activity {
    public static final String EXTRA_STENCIL = "stencil";
    /**
     * Request codes that tell apart the results arriving in onActivityResult; only the Bluetooth
     * one is acted on there.
     */
    private static final int REQUEST_REGISTRATION = 2;
    private static final int REQUEST_ACTIVATE_BLUETOOTH = 1;

    /**
     * Built on the activity's thread, so runnables posted from the print worker run where the
     * views can be touched.
     */
    private final Handler mHandler = new Handler();

    private Bitmap mBmp;
    /**
     * Row-major pixels of the last prepared image; copies after the first resend this array with
     * mBmpWidth and mBmpHeight.
     */
    private int[] mBmpArgb;
    private int mBmpWidth;
    private int mBmpHeight;
    private boolean mPrinting;
    /**
     * One-based index of the copy printed next; it stays above 1 between button presses while
     * copies are still pending.
     */
    private int mCurrCopy;


    private PrintManager mPrintManager;
    Settings mSettings = Settings.getInstance(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.print_stencil);

        mCurrCopy = 1;
        // Configuration is checked before any view wiring so an unsupported or unconfigured
        // Bluetooth setup finishes the screen right away.
        mPrintManager = PrintManagerFactory.makePrintManager(this, mSettings.getPrinterType());
        // Only the three Bluetooth CONFIGURATION_* failures are handled here; any other value lets
        // setup continue.
        int status = mPrintManager.checkConfiguration(mSettings);
        if(status == PrintManager.CONFIGURATION_BLUETOOTH_NOT_SUPPORTED) {
            NotifyManager.notifyForError(R.string.msg_bluetooth_is_not_supported, true);
            finish();
            return;
        }

        if(status == PrintManager.CONFIGURATION_BLUETOOTH_NOT_CONFIGURED) {
            NotifyManager.notifyForError(R.string.msg_bluetooth_is_not_configured, true);
            finish();
            return;
        }

        // Setup goes on while the system enable dialog is open; onActivityResult finishes the
        // activity if the user refuses.
        if(status == PrintManager.CONFIGURATION_BLUETOOTH_NOT_ENABLED) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ACTIVATE_BLUETOOTH);
        }

        findViewById(R.id.mirror).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateMirrorSetting();
            }
        });

        findViewById(R.id.print).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isRegistered = checkRegistration();
                if (isRegistered) {
                    // The button is disabled at once, before the posted setPrinting update lands,
                    // so a second tap cannot start a parallel print thread.
                    v.setEnabled(false);
                    final Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            print();
                        }
                    });
                    t.start();
                }
                else {
                    // An unregistered device gets the registration dialog instead of a print.
                    registerDevice();
                    return;
                }
            }
        });


        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting runs on its own thread after a 4000 ms sleep, so onDestroy returns without
        // waiting on the printer.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(4000); } catch(InterruptedException e) {}
                mPrintManager.disconnect();
            }
        });
        t.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTIVATE_BLUETOOTH:
                if(resultCode != Activity.RESULT_OK)
                    finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while a print is running, so the activity cannot be left mid-job.
        if((keyCode == KeyEvent.KEYCODE_BACK) && mPrinting)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    private boolean checkRegistration() {
        return Register.isRegistered(this);
    }

    /**
     * Reads the copy count from the spinner's selected text; text that does not parse as an
     * integer gives 0.
     */
    private int getMaxCopies() {
        Spinner copiesView = findViewById(R.id.copies);
        String copies = copiesView.getSelectedItem().toString();
        int res;
        try {
            res = Integer.parseInt(copies);
        }
        catch (Exception e) {
            res = 0;
        }
        return res;
    }

    private void updateMirrorSetting() {
        CheckBox etch_stencil = findViewById(R.id.mirror);
        boolean set = etch_stencil.isChecked();
        // Only unchecking asks for confirmation; checking the box is accepted with no dialog.
        if (!set) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.please_confirm);
            alertDialog.setMessage(R.string.msg_etch_unchecking_msg);
            alertDialog.setIcon(R.drawable.icon);

            // The positive button carries the cancel caption and puts the check back; the negative
            // one carries the confirm caption and leaves it unchecked.
            alertDialog.setPositiveButton(getResources().getString(R.string.caption_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setEtchStencilBox(true);
                        }
                    }
            );
            alertDialog.setNegativeButton(getResources().getString(R.string.caption_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setEtchStencilBox(false);
                        }
                    }
            );
            // Dismissing the dialog without a button counts as cancel and restores the check.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setEtchStencilBox(true);
                }
            });
            alertDialog.show();
        }
    }

    private void setEtchStencilBox(boolean set) {
        CheckBox etch_stencil = findViewById(R.id.mirror);
        etch_stencil.setChecked(set);
    }

    private void updateUI() {
        final Stencil stencil = getIntent().getParcelableExtra(EXTRA_STENCIL);

        final Spinner copiesView = findViewById(R.id.copies);
        final String[] copiesEntry = getResources().getStringArray(R.array.copy_entries);
        // The stencil's default copy count is looked up in the spinner's entry array to pick the
        // starting selection.
        final String copiesValue = stencil.getDefaultCopies();
        copiesView.setSelection(ArrayUtils.indexOf(copiesEntry, copiesValue, 0));

        CheckBox mirrorView = findViewById(R.id.mirror);
        mirrorView.setChecked(mSettings.getMirror());
        // Starts in the idle state, which hides the progress bar and the copy counter.
        setPrinting(false);
    }

    private void setPrinting(boolean printing) {
        // The flag is set on the calling thread, often the print worker, while the view changes
        // below are posted to the handler.
        mPrinting = printing;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // display copies box only when there is more than one copy
                // left to print
                TextView copies_state = findViewById(R.id.copies_state);
                // With 3 copies, after the first one mCurrCopy is 2 and the label reads "2/3".
                if ((mCurrCopy > 1) && !mPrinting) {

                    int copies = getMaxCopies();
                    String copies_str = String.format("%d/%d", mCurrCopy, copies);
                    copies_state.setText(copies_str);
                    copies_state.setVisibility(View.VISIBLE);
                }
                else
                    copies_state.setVisibility(View.GONE);

                findViewById(R.id.progressBar).setVisibility(mPrinting ? View.VISIBLE : View.GONE);
                // Copy count and mirror are locked once past the first copy, so every later copy
                // matches the count and image already prepared.
                findViewById(R.id.copies).setEnabled(mCurrCopy == 1 && !mPrinting);
                findViewById(R.id.mirror).setEnabled(mCurrCopy == 1 && !mPrinting);
                findViewById(R.id.print).setEnabled(!mPrinting);
            }
        });
    }

    /**
     * Runs on the worker thread started by the print button. Each call prints either the first
     * copy, with connection and rendering, or one more copy from the cached pixels, and then
     * chooses between finishing and waiting for the next press.
     */
    private void print() {
        final Stencil stencil = getIntent().getParcelableExtra(EXTRA_STENCIL);

        setPrinting(true);

        // STATUS_ERROR: printing stopped
        if (mCurrCopy > 1) {        // other copies
            // Later copies reuse the pixel array from the first copy and print exactly one.
            mPrintManager.printImage(mBmpArgb, mBmpWidth, mBmpHeight, 1, mSettings);
            if (mPrintManager.getStatus() != PrintManager.STATUS_ERROR)
                PrintLog.updateLog(getApplicationContext(), mCurrCopy);
        }
        else {              // first copy
            final String printer = mSettings.getPrinter();
            final int port = mSettings.getPrinterPort();
            final int printer_type = mSettings.getPrinterType();
            final int contrast = mSettings.getImageContrast();
            final int speed = mSettings.getPrintSpeed();
            final int dpi = PrinterModel.getDPI(printer_type);
            final boolean mirror = ((CheckBox) findViewById(R.id.mirror)).isChecked();
            final boolean isBluetooth = mSettings.isBlueToothNetworkSelected();
            final String printCycle = mSettings.getPrintCycle();

            mPrintManager.connect(printer, port, printer_type, isBluetooth, contrast, speed);

            // Direct Bluetooth models get processed pixel arrays, tuned per model; other printers
            // get the bitmap itself.
            if (PrinterModel.isDirectBluetoothPrinter(printer_type)) {
                if (PrinterModel.isZebra(printer_type)) {
                    prepareBitmap(stencil, mirror, dpi,
                            true, // grayscale
                            true, // dithering
                            false,  // rotate
                            false,  // invert
                            0, false);
                    // Zebra prints all copies in one call, so mCurrCopy equals the total and the
                    // check below finishes right after.
                    mCurrCopy = getMaxCopies();
                    mPrintManager.printImage(mBmpArgb, mBmpWidth, mBmpHeight, mCurrCopy, mSettings);
                } else if (PrinterModel.isBrotherCPCL(printer_type)) {
                    CheckBox etch_stencil = findViewById(R.id.mirror);

                    // Unless the print cycle is "countdown", every copy goes in one call; with
                    // countdown, mCurrCopy stays 1 and copies come one press at a time.
                    if (!printCycle.equals("countdown"))
                        mCurrCopy = getMaxCopies();

                    // Two-inch paper is rotated a quarter turn before printing; wider paper is
                    // not.
                    if (PrinterModel.getPaperSizeInches(printer_type) == 2) {
                        prepareBitmap(stencil, etch_stencil.isChecked(), dpi,
                                true, // grayscale
                                true, // dithering
                                true, // rotate
                                true,   // invert
                                0, false);
                        mPrintManager.printImage(mBmpArgb, mBmpWidth, mBmpHeight, mCurrCopy, mSettings);
                    }
                    else {
                        prepareBitmap(stencil, etch_stencil.isChecked(), dpi, true, true, false, true, 0, false);
                        mPrintManager.printImage(mBmpArgb, mBmpWidth, mBmpHeight, mCurrCopy, mSettings);
                    }
                } else if (PrinterModel.isGenericTwoInches(printer_type)) {
                    CheckBox etch_stencil = findViewById(R.id.mirror);
                    // The generic two-inch path rotates and trims dpi rows of extra space, builds
                    // a fresh bitmap, and sends a single copy.
                    prepareBitmap(stencil, etch_stencil.isChecked(), dpi, true, true, true, false, dpi, true);
                    mPrintManager.printImage(mBmpArgb, mBmpWidth, mBmpHeight, 1, mSettings);
                } else {
                    prepareBitmap(stencil, mirror, dpi,
                            true, // grayscale
                            true, // dithering
                            false,  // rotate
                            false,  // invert
                            0, false);
                    mPrintManager.printImage(mBmpArgb, mBmpWidth, mBmpHeight, 1, mSettings);
                }
            } else {
                prepareBitmap(stencil, mirror, dpi, false, false, false, false, 0, false);
                mCurrCopy = getMaxCopies();
                mPrintManager.printImage(mBmp, mCurrCopy, mSettings);
            }
            // Only mBmpArgb is needed for later copies, so the bitmap is released after the first
            // send.
            mBmp.recycle();

            if (mPrintManager.getStatus() != PrintManager.STATUS_ERROR)
                PrintLog.insertLog(getApplicationContext(), stencil, mCurrCopy, new Date());
        }

        if (mPrintManager.getStatus() != PrintManager.STATUS_ERROR) {
            final int copies = getMaxCopies();
            // Post-increment compares the copy just printed with the total before advancing. With
            // 3 copies and mCurrCopy 1, 1 is not 3, so mCurrCopy becomes 2 and the button is
            // enabled again; when mCurrCopy was set to 3, the screen finishes.
            if (mCurrCopy++ == copies) {
                // When the stencil asks for a timer, the countdown screen opens before this one
                // closes.
                if (stencil.isTimerAfterPrinting()) {
                    Intent intent = new Intent(getApplicationContext(), CountDownActivity.class);
                    startActivity(intent);
                }
                finish();
            } else {
                setPrinting(false);
            }
        }
        else {
            // Any printer error ends the run, copies left or not, after reporting the manager's
            // last error.
            NotifyManager.notifyForError(mPrintManager.getLastError(), true);
            finish();
        }
    }

    /**
     * Feed length in dots, from a preference in inches. A value of zero, or one that fails to
     * parse, falls back to the size preference. Adding 0.5 before truncating rounds to nearest:
     * 0.5 in at 203 dpi gives (int)(101.5 + 0.5) = 102.
     */
    private int getFeedBefore(int dpi) {
        float feed = getFloat(R.string.pref_feed_before_key, R.string.default_feed_before);
        if (feed == 0)
            feed = getFloat(R.string.pref_feed_before_size_key, R.string.default_feed_before);

        return (int)(feed * dpi + 0.5f);
    }

    /**
     * Same lookup and rounding as getFeedBefore, for the feed after the image.
     */
    private int getFeedAfter(int dpi) {
        float feed = getFloat(R.string.pref_feed_after_key, R.string.default_feed_after);
        if (feed == 0)
            feed = getFloat(R.string.pref_feed_after_size_key, R.string.default_feed_after);

        return (int)(feed * dpi + 0.5f);
    }

    /**
     * Unparsable preference text becomes 0, which the feed getters treat as unset.
     */
    private float getFloat(int keyResId, int defValueResId) {

        try {
            String val = getPrefString(keyResId, defValueResId);
            return Float.valueOf(val);
        }
        catch (NumberFormatException e) {
        }

        return 0.0f;
    }

    /**
     * Keys and defaults are string resources, read from the app's default shared preferences.
     */
    private String getPrefString(int keyResId, int defValueResId) {
        String keyStr = getString(keyResId);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String defValue = getString(defValueResId);
        return sharedPref.getString(keyStr, defValue);
    }

    /**
     * Leaves the result in mBmp, mBmpArgb, mBmpWidth and mBmpHeight, which print() sends. Order
     * matters: rotate, grayscale, mirror, dither, trim, feed padding, invert, then write back to a
     * bitmap.
     */
    private void prepareBitmap(Stencil stencil, boolean mirror, final int dpi,
                               boolean grayscale,
                               boolean use_dithering,
                               boolean use_rotate,
                               boolean use_invert,
                               double extra_space,
                               boolean new_bitmap)
    {
        StencilBitmapFactory stencilBmpFac = new StencilBitmapFactory(this, stencil, false, dpi);

        mBmp = stencilBmpFac.getBitmap(false, false, true);

        mBmpWidth = mBmp.getWidth();
        mBmpHeight = mBmp.getHeight();

        mBmpArgb = new int[mBmpWidth * mBmpHeight];
        mBmp.getPixels(mBmpArgb, 0, mBmpWidth, 0, 0, mBmpWidth, mBmpHeight);

        if (grayscale)
            ImageProcessor.convertToGrayscale(mBmpArgb, mBmpWidth, mBmpHeight);

        if (mirror)
            ImageProcessor.mirrorImage(mBmpArgb, mBmpWidth, mBmpHeight);

        if (use_dithering)
            ImageProcessor.applyFloydSteinbergDithering(mBmpArgb, mBmpWidth, mBmpHeight);

        mBmp.setPixels(mBmpArgb, 0, mBmpWidth, 0, 0, mBmpWidth, mBmpHeight);

        /////// second pass ///////
        stencilBmpFac = new StencilBitmapFactory(this, stencil, false, dpi);

        mBmp = stencilBmpFac.getBitmap(false, false, true);

        mBmpWidth = mBmp.getWidth();
        mBmpHeight = mBmp.getHeight();

        mBmpArgb = new int[mBmpWidth * mBmpHeight];
        mBmp.getPixels(mBmpArgb, 0, mBmpWidth, 0, 0, mBmpWidth, mBmpHeight);

        if (use_rotate) {
            final Matrix matrix = new Matrix();

            // Mirrored output turns the other way, 270 instead of 90 degrees.
            if (mirror)
                matrix.postRotate(270);
            else
                matrix.postRotate(90);

            Bitmap rotateBmp = Bitmap.createScaledBitmap(mBmp, mBmpWidth, mBmpHeight, true);

            mBmp = Bitmap.createBitmap(rotateBmp, 0, 0, mBmpWidth, mBmpHeight, matrix, true); // rotating bitmap

            mBmpWidth = mBmp.getWidth();
            mBmpHeight = mBmp.getHeight();

            // Rotating swaps width and height but keeps the pixel count, so the existing array
            // still fits the rotated pixels.
            mBmp.getPixels(mBmpArgb, 0, mBmpWidth, 0, 0, mBmpWidth, mBmpHeight);
        }

        if (grayscale)
            ImageProcessor.convertToGrayscale(mBmpArgb, mBmpWidth, mBmpHeight);

        if (mirror)
            ImageProcessor.mirrorImage(mBmpArgb, mBmpWidth, mBmpHeight);

        if (use_dithering)
            ImageProcessor.applyFloydSteinbergDithering(mBmpArgb, mBmpWidth, mBmpHeight);

        // Keeps mBmpHeight minus extra_space rows, copied from half an inch (dpi*0.5 rows) down.
        // At 203 dpi with extra_space 203 and height 1000, 797 rows starting at row 101 are kept.
        if (extra_space > 0) {
            int moved_height = (int)(mBmpHeight - extra_space);
            int[] resize_arr = new int[mBmpWidth * moved_height];

            for (int idx = 0; idx < resize_arr.length; idx++)
                resize_arr[idx] = 255;

            int margin_to_add = (int)(dpi*0.5) * mBmpWidth;

            for (int idx = 0; idx < resize_arr.length; idx++) {
                resize_arr[idx] = mBmpArgb[idx + margin_to_add];
            }

            mBmpArgb = resize_arr;
            mBmpHeight = moved_height;
        }

        int feed_before = getFeedBefore(dpi);
        int feed_after = getFeedAfter(dpi);

        // Generic two-inch printers get a further quarter inch on both sides: 50 dots at 203 dpi.
        if (PrinterModel.isGenericTwoInches(mSettings.getPrinterType())) {
            feed_before += (int)(dpi * 0.25);
            feed_after += (int)(dpi * 0.25);
        }

        // The padded array fills with 255 and puts the image after feed_after rows, so feed_after
        // padding sits at the top and feed_before padding at the bottom.
        if ((feed_before > 0) || (feed_after > 0)) {
            int enlarged_height = mBmpHeight + feed_after + feed_before;

            int[] resize_arr = new int[mBmpWidth * enlarged_height];

            for (int idx = 0; idx < resize_arr.length; idx++)
                resize_arr[idx] = 255;

            int adjust_img = feed_after * mBmpWidth;

            for (int idx = 0; idx < mBmpArgb.length; idx++)
                resize_arr[adjust_img + idx] = mBmpArgb[idx];

            mBmpArgb = resize_arr;
            mBmpHeight = enlarged_height;
        }

        // Inversion comes after padding, so the padding rows are inverted too.
        if (use_invert)
            ImageProcessor.invertPixels(mBmpArgb, mBmpWidth, mBmpHeight);

        // A new bitmap is made when asked for or when the feed padding changed the height.
        if (new_bitmap || mBmpHeight != mBmp.getHeight())
            mBmp = Bitmap.createBitmap(mBmpWidth, mBmpHeight, Bitmap.Config.ARGB_8888);

        // Leaves mBmp matching the final array; the non-direct branch of print() sends this
        // bitmap.
        mBmp.setPixels(mBmpArgb, 0, mBmpWidth, 0, 0, mBmpWidth, mBmpHeight);
    }

    private void registerDevice() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage(R.string.msg_disable_on_unregistered);

        // The positive button, with the cancel caption, just closes the dialog.
        alertDialog.setPositiveButton(getResources().getString(R.string.caption_cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // do nothing
                }
            }
        );
        alertDialog.setNegativeButton(getResources().getString(R.string.caption_register),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        final Intent registerDevice = new Intent(getApplicationContext(), AboutActivity.class);
                        // Registration goes through the about screen; onActivityResult takes no
                        // action on REQUEST_REGISTRATION, so the user presses print again
                        // afterwards.
                        startActivityForResult(registerDevice, REQUEST_REGISTRATION);
                    }
                }
            );

            alertDialog.show();
    }
}
