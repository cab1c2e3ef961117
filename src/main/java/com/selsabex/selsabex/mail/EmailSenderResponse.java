/*
 * Mutable result of a send attempt: sendMail leaves the error null on success and, on failure,
 * fills it with the exception message or a fixed no-recipient text.
 */
package com.selsabex.selsabex.mail;

public class EmailSenderResponse {

    private boolean mSuccess;
    private String mError;

    public EmailSenderResponse(boolean success, String error) {

        mSuccess = success;
        mError = error;
    }

    public boolean getSuccess() {

        return mSuccess;
    }

    public void setSuccess(boolean value) {

        mSuccess = value;
    }

    public String getError() {

        return mError;
    }

    public void setError(String value) {

        mError = value;
    }
}
