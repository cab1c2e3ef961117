package com.selsabex.selsabex.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Text watcher that hands the watched view and its new text to validate() after each change.
 */
public abstract class TextValidator implements TextWatcher {

	private final TextView mTextView;

	public TextValidator(TextView textView) {
		mTextView = textView;
	}

	public abstract void validate(TextView textView, String text);

	@Override
	public final void afterTextChanged(Editable s) {
		validate(mTextView, mTextView.getText().toString());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
