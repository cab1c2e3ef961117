/*
 * Shows a registration request form for name, email, phone and a message, with a device id
 * supplied through updateDeviceId. Validators on the three required fields set an error on a field
 * as its text changes, and submit counts a field as valid only when it is non-empty and carries no
 * error. A complete form is e-mailed to a fixed address through SendMailTask and the fragment then
 * removes itself; cancel removes it without sending. Removal hides the activity's container and
 * commits a fragment transaction.
 */
package com.selsabex.selsabex;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsabex.selsabex.mail.SendMailTask;
import com.selsabex.selsabex.utils.TextValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestRegistrationFragment extends Fragment {
	
	View mView;
	/**
	 * Must be set before onCreateView for the id to appear in the form; sendRegistrationRequest
	 * formats it again for the mail body.
	 */
	String mdeviceId = null;
	private static final String INSTA_EMAIL = "requests@mail.example";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.fragment_request_registration, container, false);
		//set device id
		String registration = getString(R.string.contact_registration_id, mdeviceId);
		((TextView)mView.findViewById(R.id.device_id)).setText(registration);
		
		//add validtors to the different form fields
		EditText contact_name = (EditText)mView.findViewById(R.id.form_name);
		// Each validator here only sets errors; none of them clears one.
		contact_name.addTextChangedListener(new TextValidator(contact_name) {
		    @Override
		    public void validate(TextView textView, String text) {
		        if (TextUtils.isEmpty(text)) {
		            textView.setError(getString(R.string.contact_required_field));
		        }
		    }
		});
		EditText contact_email = (EditText)mView.findViewById(R.id.form_email);
		contact_email.addTextChangedListener(new TextValidator(contact_email) {
			@Override
			public void validate(TextView textView, String email_address) {
				if (TextUtils.isEmpty(email_address)) {
					textView.setError(getString(R.string.contact_required_field));
				}
				else {
					// validate the email address
					String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
					Pattern pattern = Pattern.compile(EMAIL_PATTERN);		
					Matcher matcher = pattern.matcher(email_address);
					if (!matcher.matches()) {
						textView.setError(getString(R.string.contact_invalid_email));
					}
				}
			}
		});
		EditText contact_phone_number = (EditText)mView.findViewById(R.id.form_phone_number);
		contact_phone_number.addTextChangedListener(new TextValidator(contact_phone_number) {
		    @Override
		    public void validate(TextView textView, String phone_number) {
		        if (TextUtils.isEmpty(phone_number)) {
		            textView.setError(getString(R.string.contact_required_field));
		        }
		    }
		});
		
		// Submit button
        Button submitButton = (Button)mView.findViewById(R.id.sendRegistrationButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A complete form is sent before removal, since sending reads the fields and the
				// activity.
				if (isFormComplete()) {
					sendRegistrationRequest();
					removeFragment();
				}
				//handle form errors
				else {
					Toast.makeText(getActivity(), R.string.contact_fill_fields_requiered, Toast.LENGTH_LONG).show();
				}
			}      
        });
        
        // Cancel button
        Button cancelButton = (Button)mView.findViewById(R.id.cancelRegistrationButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Hides the cancel button itself before the fragment is removed.
				v.setVisibility(View.GONE); 
				removeFragment();
			}      
        });
        return mView;
	}
	
	private boolean isFormComplete() {
		// The message field isn't checked, so it may be empty.
		return	isvalidField(R.id.form_name) &&
				isvalidField(R.id.form_email) &&
				isvalidField(R.id.form_phone_number);
	}
	
	private boolean isvalidField(int field_id) {
		String text = getValue(field_id);
		String error = ((EditText)mView.findViewById(field_id)).getError() == null ? 
				null : ((EditText)mView.findViewById(field_id)).getError().toString();
		// Both must hold: text present and no error shown on the field.
		return !TextUtils.isEmpty(text) && TextUtils.isEmpty(error);
	}
	
	/** Returns field value parsed from form. */
	private String getValue(int id)
	{
		EditText v = (EditText)mView.findViewById(id);
		return v.getText().toString();
	}
	
	/** Sends a registration request by e-mail. */
	public void sendRegistrationRequest() {
		String email = getValue(R.id.form_email);
		String name = getValue(R.id.form_name);
		String phone = getValue(R.id.form_phone_number);
		String notes = getValue(R.id.form_message);
		String registration = getString(R.string.contact_registration_id, mdeviceId);

		// The body has one "label: value" line per field, a blank line after the message, then the
		// registration line.
		StringBuilder body = new StringBuilder();
		body.append(getString(R.string.contact_form_name) + ": " + name + "\n");
		body.append(getString(R.string.contact_form_email) + ": " + email + "\n");
		body.append(getString(R.string.contact_form_phone) + ": " + phone + "\n");
		body.append(getString(R.string.contact_form_message) + ": " + notes + "\n\n");
		body.append(registration + "\n");
		body.append("\n");
		try {
			// The success toast follows as soon as execute returns; only exceptions thrown by that
			// call reach the catch.
			new SendMailTask(getActivity()).execute(getString(R.string.contact_form_subject), body.toString(),
				INSTA_EMAIL, "", "", "");
			Toast.makeText(getActivity(), R.string.msg_reg_request_sent, Toast.LENGTH_LONG).show();
		}	catch (Exception e) {
			Toast.makeText(getActivity(), R.string.msg_reg_request_not_sent, Toast.LENGTH_LONG).show();
			Log.e("SendMail", e.getMessage(), e);
		}
	}
	
	public void removeFragment() {
		((FrameLayout)getActivity().findViewById(R.id.requestRegistrationContainer)).setVisibility(View.GONE);
		getFragmentManager().beginTransaction().remove(this).commit();
	}
	
	/** Stores the device id shown in the form. */
	public void updateDeviceId(String id) {
		this.mdeviceId = id;
	}

}
