/*
 * Lets the user edit, scan or auto-correct a vehicle identification number, colours the field by
 * validity, and shows make, country and year only while the text is a valid VIN. The starting VIN
 * comes from the "vinNumber" extra, and every later edit passes through VINWatcher, which
 * refreshes mVinInspected before decoding so the decode always reads the latest text. Buttons
 * either return the VIN to the caller through setResult, or copy it to the clipboard and open
 * TheftCheckActivity with a country code.
 */
package com.selsabex.selsabex;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selsabex.selsabex.decode.Decode;
import com.selsabex.selsabex.utils.VINChecker;

public class VinvestigateActivity extends FragmentActivity {
	
	/**
	 * Latest text of the VIN field, written only by updateVINView; decoding, sending back and the
	 * theft check all read it.
	 */
	private String mVinInspected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vinvestigate);
		
		//Get vin number from other activity
		
		Intent intent = getIntent();
		String vinNum = intent.getExtras().getString("vinNumber");
		EditText vinToDecode = findViewById(R.id.vinToDecode);
		vinToDecode.setText(vinNum);
		// The watcher is attached after setText, so the initial text does not trigger it; the two
		// calls below do that first pass by hand.
		vinToDecode.addTextChangedListener(new VINWatcher(vinToDecode));
		// Must run before vinBasicDecoding, which reads the mVinInspected value set here.
		updateVINView(vinToDecode);
		vinBasicDecoding();
		
		findViewById(R.id.vinDetailsContainer);
		
	}
	
	/**
	 * Values passed as the "countryToCheck" extra to TheftCheckActivity.
	 */
	private static final int COUNTRY_USA = 0;
	private static final int COUNTRY_MEXICO = 1;
	
	private class VINWatcher implements TextWatcher
	{
		private EditText mView;
		
		public VINWatcher(EditText view)
		{
			mView = view;
		}
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}
		
		/**
		 * Runs after every change, including setText from correctVin and from a scan result, so
		 * those paths recolour and redecode too.
		 */
		public void afterTextChanged(Editable s) {
			updateVINView(mView);
			vinBasicDecoding();
		}
	}
	
	private void updateVINView(EditText view)
	{
		// The text is stored before validation, so an invalid VIN is also what gets sent back or
		// copied later.
		mVinInspected = view.getText().toString();
		if (VINChecker.isValid(mVinInspected))
			view.setTextColor(getResources().getColor(R.color.correct_vin));
		else
			view.setTextColor(getResources().getColor(R.color.wrong_vin));
	}
	
	public void vinBasicDecoding() {
		if (VINChecker.isValid(mVinInspected))
			showBasicDecoding(mVinInspected);
		else
			removeBasicDecoding();
	}
	
	public void showBasicDecoding(String vinNum) {
		TextView makeView = findViewById(R.id.vinMake);
		makeView.setText(Decode.getManufacturer(vinNum));
		makeView.setVisibility(View.VISIBLE);
		TextView countryView = findViewById(R.id.vinCountry);
		countryView.setText(Decode.getCountry(vinNum));
		countryView.setVisibility(View.VISIBLE);
		TextView yearView = findViewById(R.id.vinYear);
		yearView.setText(Decode.getYear(vinNum));
		yearView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the views' space, so the layout does not shift when
	 * validity changes.
	 */
	public void removeBasicDecoding() {
		TextView makeView = findViewById(R.id.vinMake);
		makeView.setVisibility(View.INVISIBLE);
		TextView countryView = findViewById(R.id.vinCountry);
		countryView.setVisibility(View.INVISIBLE);
		TextView yearView = findViewById(R.id.vinYear);
		yearView.setVisibility(View.INVISIBLE);
	}
	
	/*
	 * Handle Bar codes
	 */
	
	public void scanVin(View view) {
		// The scan result comes back through onActivityResult with IntentIntegrator.REQUEST_CODE.
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.initiateScan();
	}
	
	public void correctVin(View view) {
		EditText vinET = findViewById(R.id.vinToDecode);
		String currVin = vinET.getText().toString();
		// A null result leaves the field unchanged; otherwise setText fires VINWatcher and the
		// decode refreshes.
		String extractedVin = VINChecker.extractValid(currVin);
		if (extractedVin != null)
			vinET.setText(extractedVin);
	}
	
	private static final int REQUEST_SCAN = IntentIntegrator.REQUEST_CODE;
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than RESULT_OK is ignored, as is any request code other than the
		// scan.
		if (resultCode == RESULT_OK)
			switch (requestCode)
			{
				case REQUEST_SCAN:
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
					if (scanResult != null)
					{
						String vin = scanResult.getContents();
						EditText vinToDecode = findViewById(R.id.vinToDecode);
						// A scan with no contents shows an alert with msg_invalid_vin whose OK
						// button just dismisses it.
						if (vin == null)
						{
							AlertDialog.Builder builder= new AlertDialog.Builder(this);
							builder.setTitle(R.string.app_name);
							builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
							);
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							builder.setMessage(R.string.msg_invalid_vin);
							AlertDialog dlg = builder.create();
							dlg.show();
						}
						else if (vinToDecode != null)
						{
							// setText fires VINWatcher, so colour and decoded fields update for
							// the scanned VIN.
							vinToDecode.setText(vin);
							vinToDecode.requestFocus();
						}
					}
					break;
			}
	}
	
	/*
	 * Send the VIN back to the calling activity
	 */
	
	public void sendVinBack(View view) {
		Intent sendVinIntent = new Intent();
		// Returns whatever the field last held, whether valid or not.
		sendVinIntent.putExtra("vinNumber", mVinInspected);
		setResult(RESULT_OK, sendVinIntent);
		
		finish();
	}
	
	public void openUSTheftWebsite(View view) {
		openTheftWebsite(COUNTRY_USA);
	}
	
	public void openMexTheftWebsite(View view) {
		openTheftWebsite(COUNTRY_MEXICO);
	}

	public void openTheftWebsite(int country) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Puts the current VIN on the clipboard as plain text labelled "vin" before the
		// theft-check screen opens.
		ClipData clip = ClipData.newPlainText("vin", mVinInspected);
		clipboard.setPrimaryClip(clip);
		Intent theftCheckIntent = new Intent(this, TheftCheckActivity.class);
		theftCheckIntent.putExtra("countryToCheck", country);
		startActivity(theftCheckIntent);
	}
	
}
