/*
 * Runs EmailSender.sendMail on an AsyncTask worker thread, taking subject, body and recipients
 * from the first three arguments and sending with no attachment and no BCC.
 */
package com.selsabex.selsabex.mail;

import android.app.Activity;
import android.os.AsyncTask;

public class SendMailTask extends AsyncTask<Object, Integer, EmailSenderResponse> {

    private Activity sendMailActivity;

    public SendMailTask(Activity activity) {

        sendMailActivity = activity;
    }

    @Override
    protected EmailSenderResponse doInBackground(Object... args) {

        try {

            // Each task creates its own EmailSender, so the synchronized sendMail does not order
            // sends from separate tasks against each other.
            EmailSender sender = new EmailSender();
            // Each argument is turned into text with toString; fewer than three arguments or a
            // null one throws, and the catch below turns that into a failure response.
            return sender.sendMail(args[0].toString(), args[1].toString(), args[2].toString(), "", "", "");
        }
        catch (Exception ex) {

            return new EmailSenderResponse(false, ex.getMessage());
        }
    }

    @Override
    protected void onPostExecute(EmailSenderResponse result) {

        super.onPostExecute(result);
    }
}
