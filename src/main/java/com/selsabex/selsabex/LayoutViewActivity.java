/*
 * Lets the user create a new layout record or edit an existing one through a form of text fields,
 * spinners and checkboxes. onCreate loads the value arrays that map spinner positions to stored
 * values, then fills the form from the row named by the URI extra or from app settings, and wires
 * the listeners. Saving reads every widget back into a Layout with getLayout and writes it with
 * saveLayout, either updating the edited row or inserting a new one. Image picking goes through
 * the system document picker or an in-app file dialog, and picked documents are copied into app
 * storage on a background task. The two text lines are checked as VINs; mIsVinFromLine1 carries
 * which line was sent to VinvestigateActivity so the edited VIN comes back to the same field.
 */
package com.selsabex.selsabex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.selsabex.selsabex.layout.Layout;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.utils.ArrayUtils;
import com.selsabex.selsabex.utils.FileUtils;
import com.selsabex.selsabex.utils.VINChecker;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The mFont*StylePosition fields and mSelectedImage are shared between the form-filling code, the
 * spinner listeners and the activity-result handlers, so the order in which those run matters.
 */
public class LayoutViewActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches before it opens the camera.
     */
    final public static int CAMERA_PERMISSION_REQUEST = 7;
    /**
     * Intent extra key holding the content URI string of the layout to edit; when it is absent the
     * activity creates a new layout.
     */
    final public static String URI = "uri";
    final public static String tag = "LayoutViewActivity";
    /**
     * Fallback position for the font size spinners when the size from settings is not found in
     * mFontSizeValues.
     */
    private static int DEFAULT_FONT_SIZE_INDEX = 3;

    /**
     * Request codes that onActivityResult uses to tell results apart: REQUEST_IMAGE comes from the
     * in-app file dialog, REQUEST_PICK_FILE from the document picker and REQUEST_VIN from
     * VinvestigateActivity.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_PICK_FILE = 6;
    private static final int REQUEST_VIN = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 123;

    /**
     * Request code passed to checkPermission before the in-app image dialog is opened.
     */
    private static int STORAGE_PERMISSION_CODE = 147293;

    /**
     * Each array runs parallel to the entries of one spinner, so index i is the stored value of
     * item i. getValue(id, values) turns a position into a value, and ArrayUtils.indexOf turns a
     * value back into a position.
     */
    private String[] mFormatValues;
    private String[] mImageSizeValues;
    private String[] mFontTypeValues;
    private String[] mFontSizeValues;
    private String[] mCopyValues;
    /**
     * Content URI string of the row being edited, or null in create mode; saveLayout uses it to
     * choose between update and insert.
     */
    private String mUri;
    /**
     * Style index that the font spinner listener applies once after it rebuilds the style adapter,
     * then resets to 0. This lets a loaded layout keep its saved style, while later font changes
     * by the user start at the first style.
     */
    private int mFont1StylePosition;
    private int mFont2StylePosition;

    /**
     * File path of the chosen image; an empty string means no image. getLayout saves it as it
     * stands.
     */
    private String mSelectedImage = "";
    /**
     * Decoded image currently on the image button. Null means updateImageView shows the sample
     * drawable for the format instead.
     */
    private Bitmap mStencilBitmap = null;
    /**
     * Records which line sendVin sent, so the REQUEST_VIN result is written back into the same
     * field.
     */
    private boolean mIsVinFromLine1 = true;

    /**
     * Set in onCreateContextMenu and read in onContextItemSelected to know which line the menu
     * belongs to.
     */
    private View mCurrentContextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back navigation therefore reports a cancel; only a successful save switches the result
        // to OK.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.layout_view);
        setTitle(getString(R.string.title_new_layout, getString(R.string.app_name)));

        // Loaded before the form is filled, because updateFromUri and updateFromDefaults map
        // values to positions through these arrays.
        mFormatValues = ResourceHelper.getFormatValues(this);
        mImageSizeValues = ResourceHelper.getImageSizeValues(this);
        mFontTypeValues = ResourceHelper.getFontTypeValues(this);
        mFontSizeValues = ResourceHelper.getFontSizeValues(this);
        mCopyValues = ResourceHelper.getCopyValues(this);

        // In edit mode the name field is disabled, so the saved row keeps its name.
        if ((mUri = getIntent().getStringExtra(URI)) != null) {
            setTitle(getString(R.string.title_edit_layout, getString(R.string.app_name)));
            findViewById(R.id.name).setEnabled(false);
            updateFromUri();
        } else {
            updateFromDefaults();
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Layout layout = getLayout();
                // An empty name or a name of exactly "*" is rejected and focus moves to the name
                // field. A name such as "*A" passes.
                if (TextUtils.isEmpty(layout.getName()) || layout.getName().equals("*")) {
                    Toast.makeText(getApplicationContext(), R.string.msg_invalid_layout_name, Toast.LENGTH_SHORT).show();
                    findViewById(R.id.name).requestFocus();
                } else {
                    // The row is written synchronously before RESULT_OK is set and the activity
                    // closes.
                    saveLayout(layout);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });


        ((Spinner)findViewById(R.id.format)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                // The format decides the sample drawable and whether the image size controls are
                // shown.
                updateImageView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) { }
        });


        findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner formatSpinner = findViewById(R.id.format);

                // position 5 is the text-only format, which has no image
                if (formatSpinner.getSelectedItemPosition() != Layout.FORMAT_TEXT_ONLY) {
                    selectImage();
                }
            }
        });

        ((Spinner)findViewById(R.id.font1)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                // The position indexes the font type values, and the style entries for that type
                // fill the style spinner. The style spinner's position is later read against
                // getFontStyleValues for the same type in getLayout.
                String fontType  = ResourceHelper.getFontTypeValues(getApplicationContext())[position];

                String[] fontStyles = ResourceHelper.getFontStyleEntries(getApplicationContext(), fontType);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner, fontStyles);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner)findViewById(R.id.font1_style)).setAdapter(dataAdapter);
                ((Spinner)findViewById(R.id.font1_style)).setSelection(mFont1StylePosition);
                // updateFromLayout stores the saved style index here, so only the first rebuild
                // after loading restores it; after that, a font change selects style 0.
                mFont1StylePosition = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) { }
        });

        ((Spinner)findViewById(R.id.font2)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                String fontType  = ResourceHelper.getFontTypeValues(getApplicationContext())[position];

                String[] fontStyles = ResourceHelper.getFontStyleEntries(getApplicationContext(), fontType);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner, fontStyles);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                ((Spinner)findViewById(R.id.font2_style)).setAdapter(dataAdapter);
                ((Spinner)findViewById(R.id.font2_style)).setSelection(mFont2StylePosition);
                mFont2StylePosition = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) { }
        });



        // VIN stuff

        final EditText line1View = findViewById(R.id.line1);


        // Each edit re-colours this line and re-evaluates the shared VINvestigate button.
        line1View.addTextChangedListener(new VINWatcher(line1View));

        // A long press on the line opens the menu that holds the check_vin item.
        registerForContextMenu(line1View);

        // Colours any text already placed in the field by updateFromUri.
        updateVINView(line1View);



        final EditText line2View = findViewById(R.id.line2);

        line2View.addTextChangedListener(new VINWatcher(line2View));

        registerForContextMenu(line2View);

        updateVINView(line2View);

        // Run after both lines are coloured, because updateVINView toggles the button from one
        // line alone; this call shows it if either line holds a valid VIN.
        showVINvestigateButton();
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.layout_view_context, menu);

        // Remembers which line field the menu was opened on.
        mCurrentContextView = v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.check_vin:

                // The cast holds because only the two line EditTexts are registered for this
                // context menu.
                EditText v = (EditText) mCurrentContextView;

                String vin = v.getText().toString();


                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.app_name);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // VINChecker.isValid picks the icon and the message; the dialog offers only an OK
                // button that closes it.
                if (VINChecker.isValid(vin)) {

                    builder.setIcon(android.R.drawable.ic_menu_info_details);
                    builder.setMessage(R.string.msg_valid_vin);
                }
                else {
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.msg_invalid_vin);
                }

                AlertDialog dlg = builder.create();
                dlg.show();


                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    synchronized public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than OK leave the form unchanged for every request code.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_IMAGE) {
                // The in-app dialog returns a file path under RESULT_PATH, which can be decoded
                // directly.
                mSelectedImage = data.getStringExtra("RESULT_PATH");

                loadImageView();
            }
            else if (requestCode == REQUEST_PICK_FILE) {
                if (data.getData() != null) {
                    // The picker returns a content Uri rather than a path, so the document is
                    // copied into app storage off the main thread. The task then sets
                    // mSelectedImage and loads the image.
                    new CopyFileToAppDirTask().execute(data.getData());

                } else {
                    Log.d("StencilViewActivity", "File uri not found {}");
                }
            }
            else if (requestCode == REQUEST_VIN) {
                // The returned VIN replaces the line chosen in sendVin. setText fires that line's
                // VINWatcher, which re-colours it and updates the button.
                String updatedVin = data.getStringExtra("vinNumber");

                EditText v = null;

                if (mIsVinFromLine1) {
                    v = findViewById(R.id.line1);

                }
                else {
                    v = findViewById(R.id.line2);
                }
                v.setText(updatedVin);
            }
        }



    }

    private void loadImageView() {
        // The previous bitmap is recycled before being replaced, releasing its pixel memory.
        if (mStencilBitmap != null)
            mStencilBitmap.recycle();

        // decodeFile yields null when the file is missing or cannot be decoded as an image.
        mStencilBitmap = BitmapFactory.decodeFile(mSelectedImage);

        if (mStencilBitmap != null) {

            ImageButton v = findViewById(R.id.image);
            v.setImageBitmap(mStencilBitmap);
        }
        else {
            // With a null bitmap, updateImageView falls back to the sample drawable for the
            // current format.
            Toast.makeText(this, R.string.msg_cant_load_stencil, Toast.LENGTH_SHORT).show();
            updateImageView();
        }

    }


    private void updateFromUri() {
        Uri uri = Uri.parse(mUri);

        // Layout.fromUri reads the stored row; updateFromLayout then copies it into the widgets.
        Layout layout = Layout.fromUri(this, uri);

        updateFromLayout(layout);

    }



    /**
     * Each stored value is mapped to a spinner position with ArrayUtils.indexOf, falling back to
     * 0. For example, a copies value absent from mCopyValues selects the first copies entry.
     */
    private void updateFromLayout(Layout layout) {

        ((EditText)findViewById(R.id.name)).setText(layout.getName());
        ((EditText)findViewById(R.id.details)).setText(layout.getDetails());
        ((Spinner)findViewById(R.id.format)).setSelection(ArrayUtils.indexOf(mFormatValues, layout.getFormat() , 0));

        ((CheckBox)findViewById(R.id.bottom_justify)).setChecked(layout.isBottomJustify());

        // The image is decoded only when a path is stored, so layouts without an image keep the
        // sample drawable.
        mSelectedImage = layout.getImage();

        if (!TextUtils.isEmpty(mSelectedImage))
            loadImageView();

        ((Spinner)findViewById(R.id.image_size)).setSelection(ArrayUtils.indexOf(mImageSizeValues, layout.getImageSize() , 0));

        ((EditText)findViewById(R.id.line1)).setText(layout.getLine1());

        ((CheckBox)findViewById(R.id.line1_autoincrement)).setChecked(layout.isLine1AutoIncrement());

        ((CheckBox)findViewById(R.id.line1_lock_text_format)).setChecked(layout.isLine1LockTextFormat());

        String font1TypeValue = layout.getFont1Name();

        ((Spinner)findViewById(R.id.font1)).setSelection(ArrayUtils.indexOf(mFontTypeValues, font1TypeValue, 0));

        // Style values depend on the font type, so the saved style is looked up in the list for
        // the saved font. An unknown style falls back to index 0.
        String font1StyleValues[] = ResourceHelper.getFontStyleValues(this, font1TypeValue);

        // Stored here as well as selected, because the font spinner listener replaces the style
        // adapter and reapplies this index.
        mFont1StylePosition = ArrayUtils.indexOf(font1StyleValues, layout.getFont1Style(), 0);

        ((Spinner)findViewById(R.id.font1_style)).setSelection(mFont1StylePosition);

        ((Spinner)findViewById(R.id.font1_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, layout.getFont1Size(), 0));



        ((EditText)findViewById(R.id.line2)).setText(layout.getLine2());

        ((CheckBox)findViewById(R.id.line2_autoincrement)).setChecked(layout.isLine2AutoIncrement());

        ((CheckBox)findViewById(R.id.line2_lock_text_format)).setChecked(layout.isLine2LockTextFormat());

        String font2TypeValue = layout.getFont2Name();

        ((Spinner)findViewById(R.id.font2)).setSelection(ArrayUtils.indexOf(mFontTypeValues, font2TypeValue, 0));

        String font2StyleValues[] = ResourceHelper.getFontStyleValues(this, font2TypeValue);

        mFont2StylePosition = ArrayUtils.indexOf(font2StyleValues, layout.getFont2Style(), 0);

        ((Spinner)findViewById(R.id.font2_style)).setSelection(mFont2StylePosition);

        ((Spinner)findViewById(R.id.font2_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, layout.getFont2Size(), 0));


        ((Spinner)findViewById(R.id.default_copies)).setSelection(ArrayUtils.indexOf(mCopyValues, layout.getDefaultCopies(), 0));

        ((CheckBox)findViewById(R.id.timer_after_printing)).setChecked(layout.isTimerAfterPrinting());

        ((EditText)findViewById(R.id.linked_data)).setText(layout.getLinkedData());
        ((CheckBox)findViewById(R.id.linked_data_autoincrement)).setChecked(layout.isLinkedDataAutoIncrement());


        // Run last so the format and any decoded bitmap are already set when the drawable and size
        // controls are chosen.
        updateImageView();
    }


    private void updateFromDefaults() {

        ((EditText)findViewById(R.id.name)).setText("");
        ((EditText)findViewById(R.id.details)).setText("");
        ((Spinner)findViewById(R.id.format)).setSelection(ArrayUtils.indexOf(mFormatValues, "5", 0));
        // A new layout starts with no image path, so getLayout saves an empty image value unless
        // the user picks one.
        mSelectedImage = "";
        ((Spinner)findViewById(R.id.image_size)).setSelection(ArrayUtils.indexOf(mImageSizeValues, "100", 0));
        ((EditText)findViewById(R.id.line1)).setText("");
        ((EditText)findViewById(R.id.line2)).setText("");
        ((EditText)findViewById(R.id.linked_data)).setText("");

        // Both font lines take the font name and size from app settings. An unknown name falls
        // back to position 0, and an unknown size to DEFAULT_FONT_SIZE_INDEX.
        String defaultFontName = Settings.getInstance(this).getFontName();
        String defaultFontSize = Settings.getInstance(this).getFontSize();

        // Set default look of the font.
        ((Spinner)findViewById(R.id.font1)).setSelection(ArrayUtils.indexOf(mFontTypeValues, defaultFontName , 0));
        ((Spinner)findViewById(R.id.font1_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, defaultFontSize , DEFAULT_FONT_SIZE_INDEX));
        ((Spinner)findViewById(R.id.font2)).setSelection(ArrayUtils.indexOf(mFontTypeValues, defaultFontName , 0));
        ((Spinner)findViewById(R.id.font2_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, defaultFontSize , DEFAULT_FONT_SIZE_INDEX));

        // The default copies value from settings falls back to the first copies entry when it is
        // not in mCopyValues.
        String defaultCopies = Settings.getInstance(this).getCopies();

        ((Spinner)findViewById(R.id.default_copies)).setSelection(ArrayUtils.indexOf(mCopyValues, defaultCopies , 0));

        // Applies the sample drawable and size control visibility for the default format.
        updateImageView();
    }

    private void updateImageView() {

        // Indexed by the format spinner position, so this order must match the format entries.
        // Position 5 is the text-only drawable.
        int[] sample_layouts = {
                R.drawable.logo_top,
                R.drawable.logo_middle,
                R.drawable.logo_bottom,
                R.drawable.logo_left,
                R.drawable.logo_right,
                R.drawable.logo_text_only,
                R.drawable.logo_double_image
        };

        int formatPosition = ((Spinner)findViewById(R.id.format)).getSelectedItemPosition();

        // A text-only format drops the bitmap reference and hides the image size controls, so the
        // image button shows the text-only sample.
        if (sample_layouts[formatPosition] == R.drawable.logo_text_only) {
            mStencilBitmap = null;

            findViewById(R.id.image_size_label).setVisibility(View.GONE);
            findViewById(R.id.image_size).setVisibility(View.GONE);

        }
        else {
            findViewById(R.id.image_size_label).setVisibility(View.VISIBLE);
            findViewById(R.id.image_size).setVisibility(View.VISIBLE);

        }

        // A decoded user image stays on the button; the sample drawable is shown only when there
        // is none.
        if (mStencilBitmap == null) {
            ((ImageButton)findViewById(R.id.image)).setImageResource(sample_layouts[formatPosition]);
        }
    }

    /**
     * Colours the field green-or-red style by VIN validity and shows the button for a valid VIN.
     * Because it looks at one field only, callers follow it with showVINvestigateButton.
     */
    private void updateVINView(EditText view) {

        String s = view.getText().toString();

        Button vinButton = findViewById(R.id.vinvestigate);

        if (VINChecker.isValid(s)) {
            view.setTextColor(getResources().getColor(R.color.correct_vin));

            vinButton.setVisibility(View.VISIBLE);
        }
        else {
            view.setTextColor(getResources().getColor(R.color.wrong_vin));

            vinButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the VINvestigate button when at least one of the two lines passes VINChecker.
     */
    private void showVINvestigateButton() {
        Button vinButton = findViewById(R.id.vinvestigate);


        String vinLine1 = getValue(R.id.line1);
        String vinLine2 = getValue(R.id.line2);

        if (VINChecker.isValid(vinLine1) || VINChecker.isValid(vinLine2)) {
            vinButton.setVisibility(View.VISIBLE);
        }
        else {
            vinButton.setVisibility(View.GONE);
        }

    }


    /**
     * Text of an EditText, never null, possibly empty.
     */
    private String getValue(int id) {
        EditText v = findViewById(id);

        return v.getText().toString();
    }

    /**
     * Converts the selected spinner position into the stored value at that index of the parallel
     * array.
     */
    private String getValue(int id, String[] values) {

        Spinner v = findViewById(id);

        int pos = v.getSelectedItemPosition();

        return values[pos];
    }

    /**
     * Reads the whole form into a Layout. Checkbox states are folded into one bit mask, and
     * spinner positions are converted to stored values.
     */
    private Layout getLayout() {

        int flags = 0;

        if (((CheckBox)findViewById(R.id.line1_autoincrement)).isChecked())
            flags |= Layout.FLAG_LINE1_AUTO_INC;

        if (((CheckBox)findViewById(R.id.line1_lock_text_format)).isChecked())
            flags |= Layout.FLAG_LINE1_LOCK_TEXT_FORMAT;


        if (((CheckBox)findViewById(R.id.line2_autoincrement)).isChecked())
            flags |= Layout.FLAG_LINE2_AUTO_INC;

        if (((CheckBox)findViewById(R.id.linked_data_autoincrement)).isChecked())
            flags |= Layout.FLAG_LINKED_DATA_AUTO_INC;

        if (((CheckBox)findViewById(R.id.line2_lock_text_format)).isChecked())
            flags |= Layout.FLAG_LINE2_LOCK_TEXT_FORMAT;



        if (((CheckBox)findViewById(R.id.bottom_justify)).isChecked())
            flags |= Layout.FLAG_BOTTOM_JUSTIFY;

        if (((CheckBox)findViewById(R.id.timer_after_printing)).isChecked())
            flags |= Layout.FLAG_TIMER_AFTER_PRINTING;

        String name = getValue(R.id.name);

        String details = getValue(R.id.details);

        String format = getValue(R.id.format, mFormatValues);

        // The image path is taken from the field, not from a widget; it holds whatever the last
        // successful pick or load set.
        String image = mSelectedImage;

        String imageSize = getValue(R.id.image_size, mImageSizeValues);

        String line1 = getValue(R.id.line1);

        String font1Name = getValue(R.id.font1, mFontTypeValues);

        // The style array is fetched for the font currently selected, matching the adapter the
        // font listener built for that font.
        String font1StyleValues[] = ResourceHelper.getFontStyleValues(this,
                font1Name);

        String font1Style = getValue(R.id.font1_style, font1StyleValues);


        String font1Size = getValue(R.id.font1_size, mFontSizeValues);

        String line2 = getValue(R.id.line2);

        String font2Name = getValue(R.id.font2, mFontTypeValues);

        String font2StyleValues[] = ResourceHelper.getFontStyleValues(this, font2Name);

        String font2Style = getValue(R.id.font2_style, font2StyleValues);

        String font2Size = getValue(R.id.font2_size, mFontSizeValues);

        String defaultCopies = getValue(R.id.default_copies, mCopyValues);

        // now
        Date lastAccess = new Date();
        String linkedData = getValue(R.id.linked_data);


        // DEFAULT_ID is used even in edit mode; saveLayout targets the row by mUri and does not
        // put an id in the values.
        return new Layout(
                Layout.DEFAULT_ID,          // Layout id
                flags,                      // flags
                name,                       // name
                details,                    // details
                format,                     // format
                image,                      // image
                imageSize,                  // image_size
                line1,                      // line1
                font1Name,                  // font1_name
                font1Style,                 // font1_style
                font1Size,                  // font1_size
                line2,                      // line2
                font2Name,                  // font2_name
                font2Style,                 // font2_style
                font2Size,                  // font2_size
                defaultCopies,              // default_copies
                lastAccess,                 // last access
                linkedData                  // linked data
        );
    }

    /**
     * Copies every Layout field into ContentValues keyed by column name. It then updates the row
     * at mUri or inserts a new row through DatabaseProvider.
     */
    private void saveLayout(Layout layout) {

        ContentResolver cr = getContentResolver();

        ContentValues cv = new ContentValues();

        cv.put("flags", layout.getFlags());
        cv.put("name", layout.getName());
        cv.put("details", layout.getDetails());

        cv.put("format", layout.getFormat());
        cv.put("image", layout.getImage());
        cv.put("image_size", layout.getImageSize());

        cv.put("line1", layout.getLine1());
        cv.put("font1_name", layout.getFont1Name());
        cv.put("font1_style", layout.getFont1Style());
        cv.put("font1_size", layout.getFont1Size());

        cv.put("line2", layout.getLine2());
        cv.put("font2_name", layout.getFont2Name());
        cv.put("font2_style", layout.getFont2Style());
        cv.put("font2_size", layout.getFont2Size());

        cv.put("default_copies", layout.getDefaultCopies());
        // The last-access time is stored as the string from getLastAccessAsString.
        cv.put("last_access", layout.getLastAccessAsString());

        cv.put("linked_data", layout.getLinkedData());


        // Edit mode updates only the row addressed by the URI; create mode inserts into the layout
        // table's content URI.
        if (mUri != null){

            Uri uri = Uri.parse(mUri);

            cr.update(uri, cv, null, null);
        }
        else {

            cr.insert(DatabaseProvider.LayoutColumns.CONTENT_URI, cv);
        }

    }

    private void createDefaultLayout() {

        ContentResolver cr = getContentResolver();

        ContentValues cv = new ContentValues();


        cv.put("flags", 1);
        cv.put("name", "Click here for new stencil");
        cv.put("details", "Default");

        cv.put("format", "5");
        cv.put("image", "");
        cv.put("image_size", "100");

        cv.put("line1", "");
        cv.put("font1_name", "sans");
        cv.put("font1_style", "0");
        cv.put("font1_size", "25");

        cv.put("line2", "");
        cv.put("font2_name", "sans");
        cv.put("font2_style", "0");
        cv.put("font2_size", "25");

        cv.put("default_copies", "1");
        cv.put("last_access", "2019-10-06 14:10:39");

        cv.put("linked_data", "");


        if (mUri != null){

            Uri uri = Uri.parse(mUri);

            cr.update(uri, cv, null, null);
        }
        else {

            cr.insert(DatabaseProvider.LayoutColumns.CONTENT_URI, cv);
        }

    }

    /**
     * Returns true when the permission is already granted or the device is below API 23, where
     * permissions are granted at install. Otherwise it starts the runtime request and returns
     * false, so the caller does nothing until the user acts again.
     */
    public boolean checkPermission(String permission, int requestCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {

                // Requesting the permission
                requestPermissions(new String[] { permission }, requestCode);

                return false;

            } else {
                return true;

            }
        } else {
            return true;

        }
    }

    /**
     * On API 25 and up, the system document picker is used and no storage permission is checked.
     * On older devices, READ_EXTERNAL_STORAGE must be granted before the in-app dialog opens in
     * the app's external directory.
     */
    private void selectImage()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent filesIntent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);

            filesIntent.setType("image/*");

            // Wrapping in a chooser lets the user pick which app supplies the image.
            filesIntent = Intent.createChooser(filesIntent, "Choose a file");

            startActivityForResult(filesIntent, REQUEST_PICK_FILE);
        }
        else {
            if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE_PERMISSION_CODE)) {

                Intent filesIntent = new Intent(this, ImageFileDialogActivity.class);

                File file = FileUtils.getExternalAppDirectory(this);

                // The dialog starts browsing at this path and returns its choice under
                // RESULT_PATH.
                filesIntent.putExtra("START_PATH", file.getPath());

                startActivityForResult(filesIntent, REQUEST_IMAGE);
            }
        }


    }

    /**
     * Sends one line to VinvestigateActivity and records which one in mIsVinFromLine1 for the
     * returned result.
     */
    public void sendVin(View view) {

        String vinLine1 = getValue(R.id.line1);

        String vinNumberToSend = vinLine1;

        String vinLine2 = getValue(R.id.line2);

        mIsVinFromLine1 = true;

        if (VINChecker.isValid(vinLine2) && !VINChecker.isValid(vinLine1) || (!vinLine2.isEmpty() && vinLine1.isEmpty())) {
            vinNumberToSend = vinLine2;
            mIsVinFromLine1 = false;
        }


        Intent sendVinIntent = new Intent(this, VinvestigateActivity.class);

        sendVinIntent.putExtra("vinNumber", vinNumberToSend);

        startActivityForResult(sendVinIntent, REQUEST_VIN);

    }

    private void startCameraIntent()
    {
        // Opens camera
        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(camera_intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Only the camera request code is handled; the camera opens only when the first permission
        // was granted.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCameraIntent();
                break;
        }
    }

    /**
     * Bound to one EditText so a single class can serve both lines; only afterTextChanged does
     * work.
     */
    private class VINWatcher implements TextWatcher {

        private EditText mView;


        public VINWatcher(EditText view) {
            mView = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-colours this line, then re-checks both lines for the shared button.
            updateVINView(mView);

            showVINvestigateButton();
        }
    }

    /**
     * Inner class holding the activity as its context. The progress dialog is built when the task
     * is constructed, which happens in onActivityResult on the UI thread.
     */
    private class CopyFileToAppDirTask extends AsyncTask<Uri, Void, String> {
        private Context context = LayoutViewActivity.this;
        private ProgressDialog mProgressDialog = new ProgressDialog(context);
        public CopyFileToAppDirTask() { }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setMessage("Please Wait..");
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Uri... uris) {

            String cachedFilePath = null;

            try {
                // writeFileContent copies the Uri's content and returns the new file path. An
                // IOException is logged and leaves the result null.
                cachedFilePath = FileUtils.writeFileContent(context, uris[0]);
            } catch (IOException e) {
                Log.d(LayoutViewActivity.tag, "Failed to copy file {}" + e.getMessage());
            }

            return cachedFilePath;
        }

        @Override
        protected void onPostExecute(String cachedFilePath) {
            // The dialog is dismissed whether the copy succeeded or not.
            mProgressDialog.dismiss();

            if (cachedFilePath != null) {

                // Only a successful copy changes the selected image; on failure the previous image
                // and path stay as they were.
                mSelectedImage = cachedFilePath;

                loadImageView();

                Log.d(LayoutViewActivity.tag, "Cached file path {}" + cachedFilePath);
            }
            else {
                Log.d(LayoutViewActivity.tag, "Writing failed {}");

            }

        }
    }

}
