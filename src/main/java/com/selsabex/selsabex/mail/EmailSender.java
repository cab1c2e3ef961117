/*
 * Builds MIME email and sends it over SMTP with login and STARTTLS, using a fixed host, port and
 * account held in the instance. Both public methods build a MimeMessage whose content is a
 * multipart with the text body as its first part, and set the TO addresses. sendMail also adds BCC
 * and an optional text attachment. Each then hands the message to sendEmail, which connects, sends
 * to every recipient and closes the transport. sendMail reports the outcome as an
 * EmailSenderResponse carrying the exception message, while sendTextMail returns only a boolean.
 * Both are synchronized on the instance, so calls on one sender run one at a time.
 */
package com.selsabex.selsabex.mail;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailSender {

    /**
     * SMTP host used by transport.connect in sendEmail; the port reaches the transport through the
     * properties set in the constructor, not through this field.
     */
    private String mMailhost = "smtp.mailer-host.example";
    private String mPort = "587";
    private String mUser = "sender@mailer-host.example";
    /**
     * These credentials are used twice: the session authenticator returns them, and sendEmail
     * passes them straight to transport.connect.
     */
    private String mPassword = "<SMTP_PASSWORD>";

    private Properties mEmailProperties;

    public EmailSender() {

        // System.getProperties returns the JVM-wide properties object itself, so the puts below
        // change settings seen by anything in the process that reads system properties, including
        // other sender instances.
        mEmailProperties = System.getProperties();
        mEmailProperties.put("mail.smtp.port", mPort);
        // auth makes the SMTP transport log in with the account; starttls.enable upgrades the
        // plain connection to TLS, and checkserveridentity makes the handshake check the host name
        // against the server certificate.
        mEmailProperties.put("mail.smtp.auth", "true");
        mEmailProperties.put("mail.smtp.starttls.enable", "true");
        mEmailProperties.put("mail.smtp.ssl.checkserveridentity", "true");
    }

    /**
     * Returns success with a null error only when sendEmail returns without throwing. Any
     * exception becomes a failure response holding ex.getMessage(), and that message may itself be
     * null. A null argument is one such case, since its NullPointerException is caught like the
     * rest.
     */
    public synchronized EmailSenderResponse sendMail(String subject,
                                  String body,
                                  String recipients,
                                  String attachmentName,
                                  String content,
                                  String autoEmailRecipients) {

        try {
            // A missing address is rejected before any session work, so the caller gets a readable
            // message instead of a transport error; a null recipients string throws here and ends
            // in the catch.
            if(recipients.isEmpty()) {

                return new EmailSenderResponse(false, "Cannot send message without recipient. Please go to settings page and configure \"Email\" field.");
            }

            // getDefaultInstance returns the process-wide default session, which is created on the
            // first call and reused afterwards, so these properties and this authenticator take
            // effect only the first time.
            Session session = Session.getDefaultInstance(mEmailProperties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {

                    return new PasswordAuthentication(mUser, mPassword);
                }
            });

            // The body is always wrapped in a multipart so that an attachment part can follow it.
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(mUser, mUser));
            message.setSubject(subject);
            MimeBodyPart mbp1 = new MimeBodyPart();
            mbp1.setText(body);
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp1);

            if(!recipients.isEmpty()) {

                // A comma means a list of several addresses
                if(recipients.indexOf(',') > 0) {

                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
                }
                else {

                    // The InternetAddress constructor throws AddressException on a malformed
                    // address, and the catch returns it as the failure message.
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
                }
            }

            // autoEmailRecipients must be non-null, and an empty string adds no BCC; the same
            // comma test picks between a parsed list and a single address.
            if(!autoEmailRecipients.isEmpty()) {

                if(autoEmailRecipients.indexOf(',') > 0) {

                    // getAllRecipients includes BCC addresses, so sendEmail also delivers to
                    // these.
                    message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(autoEmailRecipients));
                }
                else {

                    message.setRecipient(Message.RecipientType.BCC, new InternetAddress(autoEmailRecipients));
                }
            }

            // The attachment is added only for non-empty content, and attachmentName becomes its
            // file name as given.
            if(!content.isEmpty()) {

                MimeBodyPart mbp2 = new MimeBodyPart();
                // The string is turned into bytes when the data source is built and is served as
                // text/plain.
                AttachmentDataSource ads = new AttachmentDataSource(attachmentName, content);
                mbp2.setDataHandler(new DataHandler(ads));
                mbp2.setFileName(ads.getName());
                mp.addBodyPart(mbp2);
            }

            message.setContent(mp);

            Log.i("MailSender", "Email Message created.");
            // A failure in connect or in send leaves sendEmail and ends in the catch below, so the
            // success return is skipped.
            sendEmail(session, message);

            Log.i("MailSender", "Email sent successfully.");
        }
        catch (Exception ex) {

            ex.printStackTrace();
            Log.e("MailSender", "Failed to send email.", ex);
            return new EmailSenderResponse(false, ex.getMessage());
        }

        return new EmailSenderResponse(true, null);
    }

    /**
     * Sends through an explicit Transport, connecting with the host and account fields, to
     * getAllRecipients, which joins TO, CC and BCC. The finally block closes the transport even
     * when connect or send throws, and the exception still reaches the caller.
     */
    private void sendEmail(Session session, MimeMessage emailMessage) throws AddressException, MessagingException {

        Transport transport = session.getTransport("smtp");

        try {
            transport.connect(mMailhost, mUser, mPassword);
            // The logged list includes BCC addresses.
            Log.i("MailSender", "allrecipients: " + Arrays.toString(emailMessage.getAllRecipients()));
            transport.sendMessage(emailMessage, emailMessage.getAllRecipients());
        } finally {
            transport.close();
        }

        Log.i("MailSender", "Email sent successfully.");
    }

    /**
     * Sends the body alone to the TO recipients and returns true once sendEmail returns; any
     * failure while building or sending the message gives false, with the cause only logged.
     * Unlike sendMail, it does not check for an empty recipient string first.
     */
    public synchronized boolean sendTextMail(String subject, String body, String recipients, String attachmentName, String content, String autoEmailRecipients) {

        try {

            // getInstance builds a new session on each call, so the current properties and this
            // authenticator are used every time.
            Session session = Session.getInstance(mEmailProperties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {

                    return new PasswordAuthentication(mUser, mPassword);
                }
            });

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(mUser, mUser));
            message.setSubject(subject);
            MimeBodyPart mbp1 = new MimeBodyPart();
            mbp1.setText(body);

            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp1);
            message.setContent(mp);
            // The same comma test as in sendMail picks between a parsed list and a single address.
            if(recipients.indexOf(',') > 0) {

                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            }
            else {

                message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
            }

            Log.i("MailSender", "Email Message created.");
            sendEmail(session, message);

            return true;
        }
        catch (Exception ex) {

            ex.printStackTrace();
            Log.e("MailSender", "Failed to send email.", ex);
            return false;
        }
    }

    /**
     * Read-only DataSource that serves a string's bytes from memory for the attachment part;
     * getInputStream wraps the same array in a new stream on each call, so the data can be read
     * more than once.
     */
    private class AttachmentDataSource implements DataSource {
        private byte[] mData = new byte[0];
        private String mContentType = "text/plain";
        private String mName = null;

        public AttachmentDataSource(String name, String content) {

            mName = name;
            // getBytes uses the platform default charset; a null content throws here.
            mData = content.getBytes();
        }

        public void setData(byte[] data) {
            mData = data;
        }

        public void setContentType(String contentType) {
            mContentType = contentType;
        }

        public void setName(String name) {
            mName = name;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(mData);
        }

        @Override
        public OutputStream getOutputStream() {
            return null;
        }

        @Override
        public String getContentType() {
            // Stays text/plain unless setContentType is called, and this is the type the
            // DataHandler reports for the attachment.
            return mContentType;
        }

        @Override
        public String getName() {
            return mName;
        }
    }
}
