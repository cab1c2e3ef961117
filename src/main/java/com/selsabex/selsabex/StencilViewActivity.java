/*
 * An Android activity for editing one stencil record. The record holds name, details, format, an
 * image with its size, two text lines with font settings, default copies, flags and linked data.
 * The form is saved through the ContentResolver either as a new layout or as a stencil that is
 * handed to the App object for preview. In onCreate the form is filled in stages: from an existing
 * stencil URI or from Settings defaults, then from a layout URI, then from a parceled stencil, and
 * each later stage overwrites the earlier ones. getStencil reads the views back, saveLayout or
 * saveStencil writes them, and updateLayout then advances the auto-increment fields of the source
 * layout. The two text lines are checked as VINs while the user types. A context menu on each line
 * can check, correct, trim or scan a VIN, and mCurrentContextView connects that menu to the later
 * dialog picks and scan results that arrive in onActivityResult.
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
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selsabex.selsabex.layout.Layout;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.register.Register;
import com.selsabex.selsabex.stencil.Stencil;
import com.selsabex.selsabex.utils.ArrayUtils;
import com.selsabex.selsabex.utils.FileUtils;
import com.selsabex.selsabex.utils.VINChecker;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class StencilViewActivity extends Activity
{
    public static final String tag = "StencilViewActivity";
    /**
     * Intent extras: EXTRA_STENCIL carries a parceled Stencil that is applied last, EXTRA_URI
     * names a stored stencil to edit and is also returned in the result, and EXTRA_LAYOUT_URI
     * names a layout whose values prefill the form and whose counters advance after a save.
     */
    public static final String EXTRA_STENCIL = "stencil";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_LAYOUT_URI = "layout_uri";

    /**
     * Passed to requestPermissions when the camera is needed for scanning;
     * onRequestPermissionsResult matches this code before it starts the scan.
     */
    public static final int CAMERA_PERMISSION_REQUEST = 7;

    /**
     * Request codes that tell onActivityResult which launched activity a result belongs to.
     * REQUEST_SCAN reuses the code the zxing integrator launches with, so scan results land in the
     * same switch.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_LAYOUT = 2;
    private static final int REQUEST_VIN = 3;
    private static final int REQUEST_REGISTRATION = 5;
    private static final int REQUEST_PICK_FILE = 6;
    private static final int REQUEST_SCAN = IntentIntegrator.REQUEST_CODE;
    private static final int REQUEST_IMAGE_CAPTURE = 123;
    /**
     * Fallback-style index handed to ArrayUtils.indexOf for the font size spinners; only
     * updateFromDefaults uses it.
     */
    private static int DEFAULT_FONT_SIZE_INDEX = 3;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Stored values that line up by index with the spinner entries. getValue(id, values) maps a
     * selected position to its value, and ArrayUtils.indexOf maps a value back to a position. They
     * are loaded in onCreate before any updateFrom call reads them.
     */
    private String[] mFormatValues;
    private String[] mImageSizeValues;
    private String[] mFontTypeValues;
    private String[] mFontSizeValues;
    private String[] mCopyValues;
    /**
     * String form of the stencil's content URI. It is null for a new stencil until saveStencil
     * inserts a row and stores the returned URI, and it decides whether saving updates an existing
     * row or inserts a new one.
     */
    private String mUri;
    /**
     * When this is non-null, updateLayout advances the auto-increment fields of this layout after
     * a stencil is saved.
     */
    private String mLayoutUri;

    /**
     * The line EditText that last opened the context menu. Context actions, picks from the VIN
     * list dialog and scan results all write their text into it.
     */
    private View mCurrentContextView;

    /**
     * Path of the chosen image file. An empty string means no image has been chosen; loadImageView
     * decodes whatever path is stored here.
     */
    private String mSelectedImage = "";
    /**
     * The decoded user image shown on the image button. While this is null, updateImageView shows
     * the sample drawable for the selected format.
     */
    private Bitmap mStencilBitmap = null;
    /**
     * Style index that a font spinner listener selects after it rebuilds its style adapter. The
     * listener sets it back to 0 once it has been used.
     */
    private int mFont1StylePosition;
    private int mFont2StylePosition;
    /**
     * Set by sendVin to record which line the VIN came from. The REQUEST_VIN result reads it so
     * the returned VIN goes back into the same line.
     */
    private boolean mIsVinFromLine1 = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The result starts as cancelled, so leaving by the back button reports that nothing was
        // saved. Only the save paths set RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.stencil_view);
        setTitle(getString(R.string.title_new_stencil, getString(R.string.app_name)));

        // These arrays must be filled before updateFromStencil, updateFromDefaults or
        // updateFromLayout runs, because those methods look up spinner positions in them.
        mFormatValues = ResourceHelper.getFormatValues(this);
        mImageSizeValues = ResourceHelper.getImageSizeValues(this);
        mFontTypeValues = ResourceHelper.getFontTypeValues(this);
        mFontSizeValues = ResourceHelper.getFontSizeValues(this);
        mCopyValues = ResourceHelper.getCopyValues(this);

        boolean isNewStencil = false;

        mUri = getIntent().getStringExtra(EXTRA_URI);

        // Edit mode: the stencil is loaded from the provider, its id appears in the title, the
        // name is shown but locked, and saving as a layout is not offered.
        if (mUri != null)
        {
            Stencil stencil = Stencil.fromUri(this, Uri.parse(mUri));
            setTitle(getString(R.string.title_edit_stencil, getString(R.string.app_name), stencil.getId()));
            updateFromStencil(stencil);

            findViewById(R.id.label_name).setVisibility(View.VISIBLE);
            findViewById(R.id.name).setVisibility(View.VISIBLE);
            findViewById(R.id.name).setEnabled(false);
            findViewById(R.id.label_details).setVisibility(View.VISIBLE);
            findViewById(R.id.details).setVisibility(View.VISIBLE);
            findViewById(R.id.save_as_layout).setVisibility(View.GONE);
        }
        else
        {
            // New stencil: the form is filled from fixed values and Settings, and the
            // save-as-layout checkbox is offered.
            updateFromDefaults();

            findViewById(R.id.label_name).setVisibility(View.VISIBLE);
            findViewById(R.id.name).setVisibility(View.VISIBLE);
            findViewById(R.id.name).setEnabled(true);
            findViewById(R.id.label_details).setVisibility(View.VISIBLE);
            findViewById(R.id.details).setVisibility(View.VISIBLE);
            findViewById(R.id.save_as_layout).setVisibility(View.VISIBLE);

            isNewStencil = true;
        }

        mLayoutUri = getIntent().getStringExtra(EXTRA_LAYOUT_URI);

        // A source layout overrides what the branch above filled. Its values are copied into the
        // form; name, details, format and image are locked; and isNewStencil becomes false, so
        // focus starts on line1.
        if (mLayoutUri != null)
        {
            Layout layout = Layout.fromUri(this, Uri.parse(mLayoutUri));
            setTitle(getString(R.string.title_new_stencil_from_layout, getString(R.string.app_name)));
            updateFromLayout(layout);

            findViewById(R.id.name).setEnabled(false);
            findViewById(R.id.details).setEnabled(false);
            findViewById(R.id.format).setEnabled(false);
            findViewById(R.id.image).setEnabled(false);
            findViewById(R.id.save_as_layout).setVisibility(View.GONE);

            isNewStencil = false;
        }

        // A parceled stencil, when one is passed, is applied after everything else and so
        // overwrites values taken from the URI, the defaults or the layout.
        Stencil stencil = getIntent().getParcelableExtra(EXTRA_STENCIL);

        if (stencil != null)
            updateFromStencil(stencil);

        ((CheckBox) findViewById(R.id.save_as_layout)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checking the box shows the name and details fields and changes the save button
                // to a plain save. Unchecking hides those fields and restores the save-and-preview
                // caption.
                findViewById(R.id.label_name).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                findViewById(R.id.name).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                findViewById(R.id.label_details).setVisibility(isChecked ? View.VISIBLE: View.GONE);
                findViewById(R.id.details).setVisibility(isChecked ? View.VISIBLE : View.GONE);

                if (isChecked)
                {
                    ((Button) findViewById(R.id.save)).setText(R.string.caption_save);
                    findViewById(R.id.name).requestFocus();
                }
                else
                {
                    ((Button) findViewById(R.id.save)).setText(R.string.caption_save_and_preview);
                }
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) findViewById(R.id.save_as_layout)).isChecked())
                {
                    // The same form is saved as a layout; a Stencil can be assigned to Layout, so
                    // getStencil serves both paths.
                    Layout layout = getStencil();

                    // A name that is empty or just "*" is rejected with a toast and focus moves to
                    // the name field. Nothing is saved and the activity stays open.
                    if (TextUtils.isEmpty(layout.getName()) || layout.getName().equals("*"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.msg_invalid_layout_name, Toast.LENGTH_SHORT).show();
                        findViewById(R.id.name).requestFocus();
                        return;
                    }

                    // saveLayout writes the row and the activity closes with RESULT_OK and no data
                    // attached.
                    saveLayout(layout);
                    setResult(RESULT_OK);
                    finish();
                } else
                {
                    Stencil stencil = getStencil();

                    // The stencil path applies the same name rule as the layout path, including
                    // the same message.
                    if (TextUtils.isEmpty(stencil.getName()) || stencil.getName().equals("*"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.msg_invalid_layout_name, Toast.LENGTH_SHORT).show();
                        findViewById(R.id.name).requestFocus();
                        return;
                    }

                    // saveStencil fills mUri when it inserts a row, so the URI placed in the
                    // preview state and in the result below points to the stored stencil.
                    // updateLayout then advances the counters of the layout the stencil was made
                    // from.
                    saveStencil(stencil);
                    updateLayout();

                    // The App singleton carries the saved stencil and its URI to whatever shows
                    // the preview.
                    App.current().setPreviewStencil(stencil);
                    App.current().setPreviewStencilUri(mUri);

                    Intent data = new Intent();
                    data.putExtra(EXTRA_URI, mUri);
                    setResult(RESULT_OK, data);

                    finish();
                }
            }
        });

        ((Spinner) findViewById(R.id.format)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
            {
                // A format change swaps in that format's sample image and, for the text-only
                // format, hides the image size controls.
                updateImageView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter)
            {
            }
        });

        findViewById(R.id.image).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Spinner formatSpinner = findViewById(R.id.format);

                // Position 5 is the text-only format, which has no image
                if (formatSpinner.getSelectedItemPosition() != Layout.FORMAT_TEXT_ONLY)
                    selectImage();
            }
        });

        ((Spinner) findViewById(R.id.font1)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
            {
                // Which styles are offered depends on the font type. The style adapter is rebuilt
                // from the styles of the selected font, and position indexes the font type values
                // array that backs this spinner.
                String fontTypeValue = ResourceHelper.getFontTypeValues(getApplicationContext())[position];
                String[] fontStyles = ResourceHelper.getFontStyleEntries(getApplicationContext(), fontTypeValue);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner, fontStyles);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                ((Spinner) findViewById(R.id.font1_style)).setAdapter(dataAdapter);
                ((Spinner) findViewById(R.id.font1_style)).setSelection(mFont1StylePosition);
                // After the first use the index falls back to 0. A later font change by the user
                // then starts at the first style instead of an index carried over from a different
                // style list.
                mFont1StylePosition = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter)
            {
            }
        });

        ((Spinner) findViewById(R.id.font2)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
            {
                String fontTypeValue = ResourceHelper.getFontTypeValues(getApplicationContext())[position];
                String[] fontStyles = ResourceHelper.getFontStyleEntries(getApplicationContext(), fontTypeValue);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner, fontStyles);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                ((Spinner) findViewById(R.id.font2_style)).setAdapter(dataAdapter);
                ((Spinner) findViewById(R.id.font2_style)).setSelection(mFont2StylePosition);
                mFont2StylePosition = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter)
            {
            }
        });

        // Each line gets a watcher that recolors its text by VIN validity and refreshes the
        // VINvestigate button. The watcher is added after the form was filled, so updateVINView is
        // called here to color the preloaded text.
        EditText line1View = findViewById(R.id.line1);
        line1View.addTextChangedListener(new VINWatcher(line1View));
        registerForContextMenu(line1View);
        updateVINView(line1View);

        // Existing stencils and stencils made from a layout start editing at line1; new stencils
        // start at the name field.
        if (!isNewStencil)
        {
            line1View.requestFocus();
        }
        else
        {
            findViewById(R.id.name).requestFocus();
        }


        EditText line2View = findViewById(R.id.line2);
        line2View.addTextChangedListener(new VINWatcher(line2View));
        registerForContextMenu(line2View);
        updateVINView(line2View);

        // Sets the button's visibility for the text already loaded into both lines.
        showVINvestigateButton();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.update_layout:
                // Opens the layout list; the chosen layout's uri comes back under REQUEST_LAYOUT
                // and refills the form.
                Intent intent = new Intent(this, LayoutListActivity.class);
                intent.putExtra("uri", "");
                startActivityForResult(intent, REQUEST_LAYOUT);
                break;
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stencil_view_context, menu);
        // The menu is registered only on line1 and line2, so the stored view is one of those two
        // EditTexts.
        mCurrentContextView = v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.check_vin:
                EditText v = (EditText) mCurrentContextView;
                String vin = v.getText().toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

                // check_vin only reports the result in a dialog; the text itself is not changed.
                if (VINChecker.isValid(vin))
                {
                    builder.setIcon(android.R.drawable.ic_menu_info_details);
                    builder.setMessage(R.string.msg_valid_vin);
                }
                else
                {
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.msg_invalid_vin);
                }

                AlertDialog dlg = builder.create();
                dlg.show();
                break;
            case R.id.correct_vin:
                v = (EditText) mCurrentContextView;
                String content = v.getText().toString();
                // If the text contains exactly one valid VIN, it replaces the whole text. Any
                // other count, zero included, goes to the list dialog for the user to choose from.
                String[] vins = VINChecker.extractAllValid(content);
                if(vins.length == 1){
                    v.setText(vins[0]);
                }else{
                    showDialogWithList(vins);
                }

                break;
            case R.id.extract_vin:
                v = (EditText) mCurrentContextView;
                char[] array = v.getText().toString().toCharArray();
                // extract_vin keeps the last N characters, where N comes from Settings. For
                // example, with N = 17 a 20-character text keeps characters 3 through 19. A text
                // of N characters or fewer, or an N of 0 or less, is left unchanged.
                int chars = Settings.getInstance(this).getDataExtractionQuantity();

                if (array.length > chars && chars > 0)
                {
                    v.setText(new String(array, array.length - chars, chars));
                }

                break;

            case R.id.scan_vin:
                // Scanning needs the camera permission. If it is granted, the zxing scan starts at
                // once; otherwise, on M and later the permission is requested, and the scan starts
                // from onRequestPermissionsResult once it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    new IntentIntegrator(this).initiateScan();
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[] {Manifest.permission.CAMERA},CAMERA_PERMISSION_REQUEST);
                    }
                };
                break;
            default:
                // Items this menu does not define are passed to the framework.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Shows candidate VINs as a list. The picked one is cut to its last N characters when scanning
     * data extraction is enabled in Settings, then written into mCurrentContextView. That trimming
     * also applies when the list comes from the correct_vin menu item.
     */
    private void showDialogWithList(String[] list){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multiple VIN found");
        builder.setItems(list, (dialog, ind) -> {

            String vin = list[ind];

            if (Settings.getInstance(this).isScanningDataExtractionEnabled())
            {
                char[] array = vin.toCharArray();
                int chars = Settings.getInstance(this).getDataExtractionQuantity();

                if (array.length > chars && chars > 0)
                    vin = new String(Arrays.copyOfRange(array, array.length - chars, array.length));
            }

            EditText v = (EditText) mCurrentContextView;
            v.setText(vin);
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    private void startCameraIntent() {
        Intent camera_intent
                = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(camera_intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){

            // A granted camera permission starts the scan. A denial, or an empty result array from
            // an interrupted request, only shows the toast.
            case CAMERA_PERMISSION_REQUEST:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new IntentIntegrator(this).initiateScan();
                }else{
                    Toast.makeText(this, "You will need to give the app permission to access camera to scan barcode", Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results are handled; cancelled results from any request are ignored.
        switch (resultCode)
        {
            case RESULT_OK:
                switch (requestCode)
                {
                    case REQUEST_IMAGE:
                        // The in-app file dialog returns a file path under RESULT_PATH, and
                        // loadImageView decodes it into the image button.
                        mSelectedImage = data.getStringExtra("RESULT_PATH");
                        loadImageView();
                        break;
                    case REQUEST_LAYOUT:
                        // A layout picked from the list refills the whole form through
                        // updateFromLayout.
                        String uri = data.getStringExtra("uri");
                        Layout layout = Layout.fromUri(this, Uri.parse(uri));
                        updateFromLayout(layout);
                        break;
                    case REQUEST_VIN:
                        // The VIN returned by the lookup activity goes back into the line that
                        // sendVin read it from.
                        String updatedVin = data.getStringExtra("vinNumber");
                        EditText lineView;
                        if (mIsVinFromLine1)
                        {
                            lineView = findViewById(R.id.line1);
                        }
                        else
                        {
                            lineView = findViewById(R.id.line2);
                        }
                        lineView.setText(updatedVin);

                        break;
                    case REQUEST_PICK_FILE:
                        // The document picker returns a content URI. The task copies it into an
                        // app file in the background and sets mSelectedImage when it finishes.
                        if (data.getData() != null) {
                            new CopyFileToAppDirTask().execute(data.getData());
                        }
                        else {
                            Log.d(tag,"File uri not found {}");
                        }
                        break;
                    case REQUEST_SCAN:
                        // zxing turns the result intent into an IntentResult; null means the data
                        // was not a scan result, and then nothing happens.
                        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        if (scanResult != null)
                        {
                            String content = scanResult.getContents();
                            String vin = content;

                            EditText v = (EditText) mCurrentContextView;

                            // A null content means the scan produced no text, which is reported
                            // with the invalid-VIN dialog.
                            if (content != null)
                            {
                                // With VIN correction on, only the valid VINs found in the scanned
                                // text are kept. Exactly one is trimmed when extraction is enabled
                                // and then set; any other count opens the list dialog.
                                if(!Settings.getInstance(this).isTurnOffVINCorrection()){

                                    String[] vins = VINChecker.extractAllValid(content);
                                    if(vins.length == 1){
                                        vin = vins[0];
                                        if (Settings.getInstance(this).isScanningDataExtractionEnabled())
                                        {
                                            char[] array = vin.toCharArray();
                                            int chars = Settings.getInstance(this).getDataExtractionQuantity();

                                            if (array.length > chars && chars > 0)
                                                vin = new String(Arrays.copyOfRange(array, array.length - chars, array.length));

                                        }else{
                                            vin = vins[0];
                                        }
                                        v.setText(vin);
                                    }else{
                                        //Show Dialog with list of VINs
                                        showDialogWithList(vins);
                                    }

                                }else{

                                    // With correction off, the raw scanned text is used. For
                                    // example, with extraction enabled and N = 8, a 20-character
                                    // scan keeps its last 8 characters.
                                    if (Settings.getInstance(this).isScanningDataExtractionEnabled())
                                    {
                                        char[] array = vin.toCharArray();
                                        int chars = Settings.getInstance(this).getDataExtractionQuantity();

                                        if (array.length > chars && chars > 0)
                                            vin = new String(Arrays.copyOfRange(array, array.length - chars, array.length));

                                    }
                                    v.setText(vin);
                                }

                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(R.string.app_name);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.setMessage(R.string.msg_invalid_vin);

                                AlertDialog dlg = builder.create();
                                dlg.show();
                            }

                            // Focus returns to the line that received the scan.
                            if(v != null){
                                v.requestFocus();
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The previous bitmap is recycled before the new file is decoded. When decoding fails,
     * decodeFile returns null, a toast is shown and the button goes back to the format's sample.
     */
    private void loadImageView()
    {
        if (mStencilBitmap != null)
            mStencilBitmap.recycle();

        mStencilBitmap = BitmapFactory.decodeFile(mSelectedImage);

        if (mStencilBitmap != null)
        {
            ImageButton v = findViewById(R.id.image);
            v.setImageBitmap(mStencilBitmap);
        }
        else
        {
            Toast.makeText(this, R.string.msg_cant_load_stencil, Toast.LENGTH_SHORT).show();
            updateImageView();
        }
    }

    /**
     * Treats the trailing digits as a decimal counter and adds one with carry, keeping the length
     * the same. For example, "AB129" becomes "AB130", "X99" becomes "X00" because the carry stops
     * at the first non-digit, "999" becomes "000", and "ABC" and "" are returned unchanged.
     */
    private String incrementLine(String value)
    {
        char[] buf = value.toCharArray();
        int index = value.length();

        while (index > 0)
        {
            --index;

            char c = buf[index];

            // The first non-digit from the right marks the start of the counter, so the scan stops
            // there.
            if (!Character.isDigit(c))
                break;

            if (c != '9')
            {
                // Raising a digit below 9 absorbs the carry, so nothing further to the left
                // changes.
                ++buf[index];
                break;
            }
            else
            {
                // A 9 rolls over to 0 and the carry moves one position to the left.
                buf[index] = '0';
            }
        }

        return new String(buf);
    }

    /**
     * Enables or disables each direct child of the given LinearLayout. updateFromLayout uses it to
     * lock a line's text-format controls when the layout locks them.
     */
    private void enableLayoutChilds(int layoutId, boolean enabled)
    {
        LinearLayout layout = findViewById(layoutId);

        for (int i = 0; i < layout.getChildCount(); ++i)
        {
            View v = layout.getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    /**
     * Resets the form for a new stencil. Text fields are emptied, format and image size are
     * matched by stored value, and font, size and copies come from Settings. Every spinner is set
     * by looking up a value with ArrayUtils.indexOf, not by a fixed position.
     */
    private void updateFromDefaults()
    {
        ((EditText) findViewById(R.id.name)).setText("");
        ((EditText) findViewById(R.id.details)).setText("");
        ((Spinner) findViewById(R.id.format)).setSelection(ArrayUtils.indexOf(mFormatValues, "5", 0));
        // Clearing the path means no image; the updateImageView call at the end shows the sample
        // for the selected format.
        mSelectedImage = "";
        ((Spinner) findViewById(R.id.image_size)).setSelection(ArrayUtils.indexOf(mImageSizeValues, "100", 0));
        ((EditText) findViewById(R.id.line1)).setText("");
        ((EditText) findViewById(R.id.line2)).setText("");
        ((EditText) findViewById(R.id.linked_data)).setText("");

        String fontName = Settings.getInstance(this).getFontName();
        String fontSize = Settings.getInstance(this).getFontSize();

        ((Spinner) findViewById(R.id.font1)).setSelection(ArrayUtils.indexOf(mFontTypeValues, fontName, 0));
        ((Spinner) findViewById(R.id.font1_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, fontSize, DEFAULT_FONT_SIZE_INDEX));
        ((Spinner) findViewById(R.id.font2)).setSelection(ArrayUtils.indexOf(mFontTypeValues, fontName, 0));
        ((Spinner) findViewById(R.id.font2_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, fontSize, DEFAULT_FONT_SIZE_INDEX));

        String defaultCopies = Settings.getInstance(this).getCopies();
        ((Spinner) findViewById(R.id.default_copies)).setSelection(ArrayUtils.indexOf(mCopyValues, defaultCopies, 0));

        updateImageView();
    }

    /**
     * Copies each layout field into the form and locks the name. Auto-increment fields show the
     * next value and are disabled, while the stored layout is only advanced by updateLayout after
     * a save. For example, a layout line1 of "LOT041" shows "LOT042"; the save stores "LOT042" in
     * the layout, so the next stencil made from it shows "LOT043".
     */
    private void updateFromLayout(Layout layout)
    {
        findViewById(R.id.name).setEnabled(false);
        ((EditText) findViewById(R.id.name)).setText(layout.getName());
        ((EditText) findViewById(R.id.details)).setText(layout.getDetails());
        ((Spinner) findViewById(R.id.format)).setSelection(ArrayUtils.indexOf(mFormatValues, layout.getFormat(), 0));
        ((CheckBox) findViewById(R.id.bottom_justify)).setChecked(layout.isBottomJustify());

        mSelectedImage = layout.getImage();
        // The image is decoded only when the layout names an image path.
        if (!TextUtils.isEmpty(mSelectedImage))
            loadImageView();

        ((Spinner) findViewById(R.id.image_size)).setSelection(ArrayUtils.indexOf(mImageSizeValues, layout.getImageSize(), 0));

        if (layout.isLine1AutoIncrement())
        {
            findViewById(R.id.line1).setEnabled(false);
            ((EditText) findViewById(R.id.line1)).setText(incrementLine(layout.getLine1()));
        }
        else
        {
            ((EditText) findViewById(R.id.line1)).setText(layout.getLine1());
        }

        // When the layout locks a line's text format, every control in that line's format row is
        // disabled.
        enableLayoutChilds(R.id.line1_text_format, !layout.isLine1LockTextFormat());

        String font1TypeValue = layout.getFont1Name();
        ((Spinner) findViewById(R.id.font1)).setSelection(ArrayUtils.indexOf(mFontTypeValues, font1TypeValue, 0));

        // The style index is looked up in the style values of the layout's own font. It is kept in
        // mFont1StylePosition so the style is selected again when the font1 listener replaces the
        // style adapter.
        String[] font1StyleValues = ResourceHelper.getFontStyleValues(this, font1TypeValue);
        mFont1StylePosition = ArrayUtils.indexOf(font1StyleValues, layout.getFont1Style(), 0);
        ((Spinner) findViewById(R.id.font1_style)).setSelection(mFont1StylePosition);
        ((Spinner) findViewById(R.id.font1_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, layout.getFont1Size(), 0));

        if (layout.isLine2AutoIncrement())
        {
            findViewById(R.id.line2).setEnabled(false);
            ((EditText) findViewById(R.id.line2)).setText(incrementLine(layout.getLine2()));
        }
        else
        {
            ((EditText) findViewById(R.id.line2)).setText(layout.getLine2());
        }

        enableLayoutChilds(R.id.line2_text_format, !layout.isLine2LockTextFormat());

        String font2TypeValue = layout.getFont2Name();
        ((Spinner) findViewById(R.id.font2)).setSelection(ArrayUtils.indexOf(mFontTypeValues, font2TypeValue, 0));

        String[] font2StyleValues = ResourceHelper.getFontStyleValues(this, font2TypeValue);
        mFont2StylePosition = ArrayUtils.indexOf(font2StyleValues, layout.getFont2Style(), 0);
        ((Spinner) findViewById(R.id.font2_style)).setSelection(mFont2StylePosition);

        ((Spinner) findViewById(R.id.font2_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, layout.getFont2Size(), 0));
        ((Spinner) findViewById(R.id.default_copies)).setSelection(ArrayUtils.indexOf(mCopyValues, layout.getDefaultCopies(), 0));
        ((CheckBox) findViewById(R.id.timer_after_printing)).setChecked(layout.isTimerAfterPrinting());

        // Linked data follows the same auto-increment rule as the two lines.
        if (layout.isLinkedDataAutoIncrement())
        {
            findViewById(R.id.linked_data).setEnabled(false);
            ((EditText) findViewById(R.id.linked_data)).setText(incrementLine(layout.getLinkedData()));
        }
        else
        {
            ((EditText) findViewById(R.id.linked_data)).setText(layout.getLinkedData());
        }

        updateImageView();
    }

    /**
     * Fills the form with the stencil's stored values as they are. Unlike updateFromLayout,
     * nothing is incremented, locked or disabled here.
     */
    private void updateFromStencil(Stencil stencil)
    {
        ((EditText) findViewById(R.id.name)).setText(stencil.getName());
        ((EditText) findViewById(R.id.details)).setText(stencil.getDetails());
        ((Spinner) findViewById(R.id.format)).setSelection(ArrayUtils.indexOf(mFormatValues, stencil.getFormat(), 0));
        ((CheckBox) findViewById(R.id.bottom_justify)).setChecked(stencil.isBottomJustify());

        mSelectedImage = stencil.getImage();
        if (!TextUtils.isEmpty(mSelectedImage))
            loadImageView();

        ((Spinner) findViewById(R.id.image_size)).setSelection(ArrayUtils.indexOf(mImageSizeValues, stencil.getImageSize(), 0));
        ((EditText) findViewById(R.id.line1)).setText(stencil.getLine1());

        String font1TypeValue = stencil.getFont1Name();
        ((Spinner) findViewById(R.id.font1)).setSelection(ArrayUtils.indexOf(mFontTypeValues, font1TypeValue, 0));

        String[] font1StyleValues = ResourceHelper.getFontStyleValues(this, font1TypeValue);
        mFont1StylePosition = ArrayUtils.indexOf(font1StyleValues, stencil.getFont1Style(), 0);
        ((Spinner) findViewById(R.id.font1_style)).setSelection(mFont1StylePosition);
        ((Spinner) findViewById(R.id.font1_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, stencil.getFont1Size(), 0));
        ((EditText) findViewById(R.id.line2)).setText(stencil.getLine2());

        String font2TypeValue = stencil.getFont2Name();
        ((Spinner) findViewById(R.id.font2)).setSelection(ArrayUtils.indexOf(mFontTypeValues, font2TypeValue, 0));

        String[] font2StyleValues = ResourceHelper.getFontStyleValues(this, font2TypeValue);
        mFont2StylePosition = ArrayUtils.indexOf(font2StyleValues, stencil.getFont2Style(), 0);
        ((Spinner) findViewById(R.id.font2_style)).setSelection(mFont2StylePosition);

        ((Spinner) findViewById(R.id.font2_size)).setSelection(ArrayUtils.indexOf(mFontSizeValues, stencil.getFont2Size(), 0));
        ((Spinner) findViewById(R.id.default_copies)).setSelection(ArrayUtils.indexOf(mCopyValues, stencil.getDefaultCopies(), 0));
        ((CheckBox) findViewById(R.id.timer_after_printing)).setChecked(stencil.isTimerAfterPrinting());
        ((EditText) findViewById(R.id.linked_data)).setText(stencil.getLinkedData());

        updateImageView();
    }

    /**
     * Colors the line as a correct or a wrong VIN, using VINChecker on its current text.
     */
    private void updateVINView(EditText view)
    {
        if (VINChecker.isValid(view.getText().toString()))
            view.setTextColor(getResources().getColor(R.color.correct_vin));
        else
            view.setTextColor(getResources().getColor(R.color.wrong_vin));
    }

    /**
     * The VINvestigate button is shown when at least one of the two lines holds a valid VIN, and
     * hidden when neither does.
     */
    private void showVINvestigateButton()
    {
        Button vinButton = findViewById(R.id.vinvestigate);
        String vinLine1 = getValue(R.id.line1);
        String vinLine2 = getValue(R.id.line2);

        if (!VINChecker.isValid(vinLine1) && !VINChecker.isValid(vinLine2))
            vinButton.setVisibility(View.GONE);
        else
            vinButton.setVisibility(View.VISIBLE);
    }

    private void updateImageView()
    {
        // Indexed by format spinner position, so the order of these drawables must match the order
        // of the format entries.
        int[] sample_layouts =
                {
                        R.drawable.logo_top,
                        R.drawable.logo_middle,
                        R.drawable.logo_bottom,
                        R.drawable.logo_left,
                        R.drawable.logo_right,
                        R.drawable.logo_text_only,
                        R.drawable.logo_double_image
                };

        int formatPosition = ((Spinner) findViewById(R.id.format)).getSelectedItemPosition();

        // In the text-only format the user bitmap is dropped and the image size controls are
        // hidden; any other format shows them.
        if (sample_layouts[formatPosition] == R.drawable.logo_text_only)
        {
            mStencilBitmap = null;
            findViewById(R.id.image_size_label).setVisibility(View.GONE);
            findViewById(R.id.image_size).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.image_size_label).setVisibility(View.VISIBLE);
            findViewById(R.id.image_size).setVisibility(View.VISIBLE);
        }

        // A loaded user image stays on the button; without one, the sample for the current format
        // is shown.
        if (mStencilBitmap == null)
            ((ImageButton) findViewById(R.id.image)).setImageResource(sample_layouts[formatPosition]);
    }

    private String getValue(int id)
    {
        EditText v = findViewById(id);
        return v.getText().toString();
    }

    /**
     * Maps the spinner's selected position to its stored value; the position must be a valid index
     * into values.
     */
    private String getValue(int id, String[] values)
    {
        Spinner v = findViewById(id);
        int pos = v.getSelectedItemPosition();

        return values[pos];
    }

    /**
     * Builds a Stencil from the current form. Checkboxes become flag bits, and spinner positions
     * become stored values, with each style read from the selected font's own style list so it
     * matches the rebuilt adapter. The id is Layout.DEFAULT_ID; the stored row is identified by
     * mUri instead. The last access time is set to now.
     */
    private Stencil getStencil()
    {
        int flags = 0;

        // For example, with both boxes checked the flags are FLAG_BOTTOM_JUSTIFY |
        // FLAG_TIMER_AFTER_PRINTING.
        if (((CheckBox) findViewById(R.id.bottom_justify)).isChecked())
            flags |= Layout.FLAG_BOTTOM_JUSTIFY;

        if (((CheckBox) findViewById(R.id.timer_after_printing)).isChecked())
            flags |= Layout.FLAG_TIMER_AFTER_PRINTING;

        String name = getValue(R.id.name);
        String details = getValue(R.id.details);
        String format = getValue(R.id.format, mFormatValues);

        String image = mSelectedImage;
        String imageSize = getValue(R.id.image_size, mImageSizeValues);

        String line1 = getValue(R.id.line1);
        String font1Name = getValue(R.id.font1, mFontTypeValues);
        String font1Style = getValue(R.id.font1_style, ResourceHelper.getFontStyleValues(this, font1Name));
        String font1Size = getValue(R.id.font1_size, mFontSizeValues);
        String line2 = getValue(R.id.line2);
        String font2Name = getValue(R.id.font2, mFontTypeValues);
        String font2Style = getValue(R.id.font2_style, ResourceHelper.getFontStyleValues(this, font2Name));
        String font2Size = getValue(R.id.font2_size, mFontSizeValues);
        String defaultCopies = getValue(R.id.default_copies, mCopyValues);
        Date lastAccess = new Date();
        String linkedData = getValue(R.id.linked_data);

        return new Stencil(Layout.DEFAULT_ID, flags, name, details, format, image, imageSize, line1, font1Name, font1Style, font1Size, line2, font2Name, font2Style, font2Size, defaultCopies, lastAccess, linkedData);
    }

    /**
     * Writes each layout field to a column of the same meaning. It updates the row at mUri when
     * one is set and otherwise inserts into the layout table; the URI of an inserted row is not
     * kept.
     */
    private void saveLayout(Layout layout)
    {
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

        cv.put("last_access", layout.getLastAccessAsString());
        cv.put("linked_data", layout.getLinkedData());

        if (mUri != null)
        {
            Uri uri = Uri.parse(mUri);
            cr.update(uri, cv, null, null);
        }
        else
        {
            cr.insert(DatabaseProvider.LayoutColumns.CONTENT_URI, cv);
        }
    }

    /**
     * Uses the same column set as saveLayout. An insert into the stencil table stores the returned
     * URI in mUri, so a later save updates that row and the save button can return the URI. A null
     * result from insert leaves mUri null.
     */
    private void saveStencil(Stencil stencil)
    {
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();

        cv.put("flags", stencil.getFlags());

        cv.put("name", stencil.getName());
        cv.put("details", stencil.getDetails());

        cv.put("format", stencil.getFormat());
        cv.put("image", stencil.getImage());
        cv.put("image_size", stencil.getImageSize());

        cv.put("line1", stencil.getLine1());
        cv.put("font1_name", stencil.getFont1Name());
        cv.put("font1_style", stencil.getFont1Style());
        cv.put("font1_size", stencil.getFont1Size());
        cv.put("line2", stencil.getLine2());
        cv.put("font2_name", stencil.getFont2Name());
        cv.put("font2_style", stencil.getFont2Style());
        cv.put("font2_size", stencil.getFont2Size());
        cv.put("default_copies", stencil.getDefaultCopies());

        cv.put("last_access", stencil.getLastAccessAsString());
        cv.put("linked_data", stencil.getLinkedData());

        if (mUri != null)
        {
            Uri uri = Uri.parse(mUri);
            cr.update(uri, cv, null, null);
        }
        else
        {
            Uri uri = cr.insert(DatabaseProvider.StencilColumns.CONTENT_URI, cv);

            if (uri != null)
                mUri = uri.toString();
        }
    }

    /**
     * After a stencil made from a layout is saved, the layout is read fresh from the provider and
     * each of its auto-increment fields is advanced by one with incrementLine. The update runs
     * only if at least one field changed, but the layout's last access time is updated either way.
     */
    private void updateLayout()
    {
        if (mLayoutUri != null)
        {
            Uri uri = Uri.parse(mLayoutUri);
            Layout layout = Layout.fromUri(this, uri);
            ContentResolver cr = getContentResolver();
            ContentValues cv = new ContentValues();

            if (layout.isLine1AutoIncrement())
                cv.put("line1", incrementLine(layout.getLine1()));

            if (layout.isLine2AutoIncrement())
                cv.put("line2", incrementLine(layout.getLine2()));

            if (layout.isLinkedDataAutoIncrement())
                cv.put("linked_data", incrementLine(layout.getLinkedData()));

            if (cv.size() > 0)
                cr.update(uri, cv, null, null);

            Layout.updateLastAccess(this, uri);
        }
    }

    /**
     * Returns true when the permission is already granted or the device is below M. Otherwise it
     * requests the permission and returns false, and the caller does not go ahead.
     */
    public boolean checkPermission(String permission, int requestCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
            {
                requestPermissions(new String[]{permission}, requestCode);
                return false;
            }
            return true;
        }
        else
        {
            return true;
        }
    }

    /**
     * On N_MR1 and later, the system document picker is used and its result arrives as
     * REQUEST_PICK_FILE. Earlier versions use the in-app file dialog, which starts in the external
     * app directory and is opened only if the storage permission check passes.
     */
    private void selectImage()
    {
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent = Intent.createChooser(intent, "Choose a file");

            startActivityForResult(intent, REQUEST_PICK_FILE);

        }else if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1234))
        {
            intent = new Intent(this, ImageFileDialogActivity.class);
            intent.putExtra("START_PATH", FileUtils.getExternalAppDirectory(this).getPath());
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    public void sendVin(View view)
    {
        // Unregistered devices get a dialog instead of the lookup; its register button opens
        // AboutActivity.
        boolean registered = Register.isRegistered(this);

        if (!registered)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.msg_vin_feature_unavailable);

            alertDialog.setPositiveButton(R.string.caption_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Nothing to do
                }
            });

            alertDialog.setNegativeButton(R.string.caption_register, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    registerDevice();
                }
            });

            alertDialog.show();
        }
        else
        {
            String vinNumber;
            String vinLine1;
            String vinLine2;

            vinLine1 = getValue(R.id.line1);
            vinLine2 = getValue(R.id.line2);

            mIsVinFromLine1 = true;
            // && binds tighter than ||, so line2 is used when it holds a valid VIN and line1 does
            // not, or when line1 is empty and line2 is not. For example, an empty line1 with "abc"
            // in line2 picks line2, while two valid lines pick line1.
            if (VINChecker.isValid(vinLine2) && !VINChecker.isValid(vinLine1) ||
                    !vinLine2.isEmpty() && vinLine1.isEmpty())
            {
                vinNumber = vinLine2;
                mIsVinFromLine1 = false;
            }
            else
            {
                vinNumber = vinLine1;
            }

            Intent sendVinIntent = new Intent(this, VinvestigateActivity.class);

            sendVinIntent.putExtra("vinNumber", vinNumber);

            // The result arrives under REQUEST_VIN, and mIsVinFromLine1 decides which line
            // receives it.
            startActivityForResult(sendVinIntent, REQUEST_VIN);
        }
    }

    private void registerDevice()
    {
        Intent registerDevice = new Intent(this, AboutActivity.class);
        // onActivityResult has no case for REQUEST_REGISTRATION, so nothing changes here when that
        // activity returns.
        startActivityForResult(registerDevice, REQUEST_REGISTRATION);
    }

    private int getRotationCompensation(String cameraId, Activity activity, boolean isFrontFacing)
            throws CameraAccessException {
        // Get the device's current rotation relative to its "native" orientation.
        // Then, from the ORIENTATIONS table, look up the angle the image must be
        // rotated to compensate for the device's rotation.
        int deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int rotationCompensation = ORIENTATIONS.get(deviceRotation);

        // Get the device's sensor orientation.
        CameraManager cameraManager = (CameraManager) activity.getSystemService(CAMERA_SERVICE);
        int sensorOrientation = cameraManager
                .getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SENSOR_ORIENTATION);

        if (isFrontFacing) {
            rotationCompensation = (sensorOrientation + rotationCompensation) % 360;
        } else { // back-facing
            rotationCompensation = (sensorOrientation - rotationCompensation + 360) % 360;
        }
        return rotationCompensation;
    }

    /**
     * One watcher per line. After each edit it recolors its own view and updates the shared
     * VINvestigate button, which depends on both lines. Text set by code, such as a scan result or
     * a VIN from the lookup, triggers it as well.
     */
    private class VINWatcher implements TextWatcher
    {
        private EditText mView;

        public VINWatcher(EditText view)
        {
            mView = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            updateVINView(mView);
            showVINvestigateButton();
        }

    }

    /**
     * Copies a picked document into an app file off the main thread. The progress dialog is shown
     * and dismissed on the UI thread around the copy, and on success the copied path becomes
     * mSelectedImage and is loaded.
     */
    private class CopyFileToAppDirTask extends AsyncTask<Uri, Void, String> {

        private Context context;
        private ProgressDialog mProgressDialog;

        public CopyFileToAppDirTask() {
            context = StencilViewActivity.this;
            mProgressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.setMessage("Please Wait..");
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Uri... uris) {
            try {
                // Only the first URI is copied; execute is called with a single URI.
                return FileUtils.writeFileContent(context, uris[0]);
            }  catch (IOException e) {
                Log.d(tag,"Failed to copy file {}" + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String cachedFilePath) {

            mProgressDialog.dismiss();

            // A null path means writeFileContent threw an IOException. That failure is only
            // logged, and the current image stays as it was.
            if(cachedFilePath != null){
                mSelectedImage = cachedFilePath;
                loadImageView();

                Log.d(tag,"Cached file path {}" + cachedFilePath);
            }
            else {
                Log.d(tag,"Writing failed {}");
            }
        }

    }

}
