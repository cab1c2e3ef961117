/*
 * Builds reports from the print-log content provider and delivers them either by email or as a
 * file on external storage. Each public send method queries log rows, writes a readable body whose
 * fields are split by three spaces plus a CSV attachment, then passes both to send, which picks
 * the delivery path from the method code given to the constructor. getContent puts "\r\n" between
 * fields and "\n" between rows, so a single replaceAll can swap the field separator for each
 * output. Public methods return "0" on success, a string resource id as decimal text when there
 * are no rows or the file can't be written, or an error text from the email path.
 */
package com.selsabex.selsabex.report;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selsabex.selsabex.R;
import com.selsabex.selsabex.ResourceHelper;
import com.selsabex.selsabex.Settings;
import com.selsabex.selsabex.mail.EmailSender;
import com.selsabex.selsabex.mail.EmailSenderResponse;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.stencil.Stencil;
import com.selsabex.selsabex.utils.NetworkDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the delivery settings read once at construction; mSubject can also be overwritten with a
 * default on the first email send, and that default then stays for later sends on the same
 * instance.
 */
public class Report {

    /**
     * Delivery codes for the method argument; send accepts only these two values.
     */
    public static final int EMAIL = 0;
    public static final int SDCARD = 1;

    /**
     * Field separator used in the attachment: each "\r\n" field gap becomes a comma.
     */
    private static final String CSV_DELIMITER = ",";
    /**
     * Field separator used in the email body, so each row reads as space-padded text.
     */
    private static final String BODY_DELIMITER = "   ";
    /**
     * Separator getContent puts between fields; it is distinct from the "\n" row end, so replacing
     * it never merges rows.
     */
    private static final String DEFAULT_DELIMITER = "\r\n";
    private Context mContext;
    private String mUser;
    private String mPass;
    private String mEmail;
    private String mAutoEmail;
    private String mSubject;
    private String mAttachment;
    private int mMethod;
    /**
     * Renders period bounds in the text form compared against printed_date; with this fixed-width
     * pattern, text order matches time order.
     */
    private final SimpleDateFormat mDbDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The Settings values are read only here, so later changes to Settings do not reach an
     * existing instance; context must be an Activity for the toast path in sendByEmail.
     */
    public Report(Context context, int method) {
        mContext = context;
        mUser = "reports@vendor.example";
        mEmail = Settings.getInstance(context).getEmail();
        mAutoEmail = Settings.getInstance(context).getAutoEmail();
        mSubject = Settings.getInstance(context).getSubject();
        mAttachment = Settings.getInstance(context).getAttachment();
        mMethod = method;
    }

    private String getImageSizeEntry(final String value) {
        return ResourceHelper.getImageSizeEntry(mContext, value);
    }

    private String getFontNameEntry(final String value) {
        return ResourceHelper.getFontTypeEntry(mContext, value);
    }

    private String getFontStyleEntry(final String fontTypeValue, final String value) {
        return ResourceHelper.getFontStyleEntry(mContext, fontTypeValue, value);
    }

    // Builds one line per row; a null column list means every column is written.
    private String getContent(Cursor c, final String delimiter, String[] columns) {
        // Field order per row is fixed by the checks below, not by the order of the columns array.
        StringBuffer content = new StringBuffer();

        // An empty cursor yields an empty string, without even the header line.
        if (c.moveToFirst()) {
            // The header row is written only for a column list, and its names come from
            // getColumnsForBasicReport whatever array is passed.
            if (columns != null) {
                content.append(getColumnHeaders() + "\n");
            }
            do {
                // Every column checked must exist in the cursor when selected, since
                // getColumnIndex returns -1 for an absent column; a null string value is appended
                // as the text "null".
                if (columns == null || Arrays.asList(columns).contains("stencil_id"))
                {
                    content.append("" + c.getInt(c.getColumnIndex("stencil_id")));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("name"))
                {
                    content.append(c.getString(c.getColumnIndex("name")));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("copies"))
                {
                    content.append("" + c.getInt(c.getColumnIndex("copies")));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("printed_date"))
                {
                    content.append(c.getString(c.getColumnIndex("printed_date")));
                    content.append(delimiter);
                }



                if (columns == null || Arrays.asList(columns).contains("image"))
                {
                    content.append(c.getString(c.getColumnIndex("image")));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("image_size"))
                {
                    content.append(getImageSizeEntry(c.getString(c.getColumnIndex("image_size"))));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("line1"))
                {
                    content.append(c.getString(c.getColumnIndex("line1")));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("font1_name"))
                {
                    content.append(getFontNameEntry(c.getString(c.getColumnIndex("font1_name"))));
                    content.append(delimiter);
                }

                // The font-1 style field is written whenever font1_name is selected, and its text
                // is looked up using both the font name and the style value.
                if (columns == null || Arrays.asList(columns).contains("font1_name"))
                {
                    content.append(getFontStyleEntry(c.getString(c.getColumnIndex("font1_name")),
                        c.getString(c.getColumnIndex("font1_style"))));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("font1_size"))
                {
                    content.append(c.getString(c.getColumnIndex("font1_size")));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("line2"))
                {
                    content.append(c.getString(c.getColumnIndex("line2")));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("font2_name"))
                {
                    content.append(getFontNameEntry(c.getString(c.getColumnIndex("font2_name"))));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("font2_name"))
                {
                    content.append(getFontStyleEntry(c.getString(c.getColumnIndex("font2_name")),
                        c.getString(c.getColumnIndex("font2_style"))));
                    content.append(delimiter);
                }

                if (columns == null || Arrays.asList(columns).contains("font2_size"))
                {
                    content.append(c.getString(c.getColumnIndex("font2_size")));
                    content.append(delimiter);
                }

                // linked_data is the last field and gets no trailing delimiter; when it is not
                // selected the row ends with a delimiter instead.
                if (columns == null || Arrays.asList(columns).contains("linked_data"))
                {
                    content.append(c.getString(c.getColumnIndex("linked_data")));
                }

                // Row end; with a basic column list a row becomes name, copies, printed_date,
                // line1, linked_data joined by "\r\n" and then "\n".
                content.append("\n");
            } while (c.moveToNext());
        }

        return content.toString();
    }

    /**
     * Returns "0" after a successful send, the fixed offline message when there is no network, or
     * the error text from the email response; body goes in the message and content in the
     * attachment.
     */
    private String sendByEmail(String content, final String body) {

        if (!new NetworkDetails().isNetworkConnected(mContext)) {
            return "Not connected, please configure your internet connection and try again";
        }

        // A blank configured name gets a timestamped default, such as report-yyyyMMdd_HHmmss.csv
        // filled from the current time.
        String attachment = mAttachment;
        if (attachment.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            attachment = "report-" + sdf.format(new Date()) + ".csv";
        }
        else if ((attachment.lastIndexOf(".txt") < 0) && (attachment.lastIndexOf(".csv") < 0)) {
            // ".csv" is added only when neither ".txt" nor ".csv" occurs anywhere in the name:
            // "log" becomes "log.csv", while "log.txt" and "a.csv.old" stay as they are.
            attachment += ".csv";
        }
        // Assigns the field itself, so the default subject persists on this instance.
        if (mSubject.isEmpty())
            mSubject = "SelsaBex stencil report";

        EmailSenderResponse emailResponse = new EmailSender().sendMail(mSubject, body,
                mEmail, attachment, content, mAutoEmail);

        // The toast is posted to the UI thread, which lets this path run off the UI thread; the
        // cast needs mContext to be an Activity.
        if (emailResponse.getSuccess()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {

                public void run() {
                    showToast("Message sent successfully");
                }
            });
            return "0";
        }
        else {
            return emailResponse.getError();
        }

    }

    /**
     * Inflates the custom toast layout under the activity's container view, sets the text, and
     * shows it long at bottom center, lifted by the configured y offset.
     */
    private void showToast(String text) {
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();

        View layout = inflater.inflate(R.layout.magenta_toast_view,
                ((Activity)mContext).findViewById(R.id.custom_toast_container));

        TextView tv = layout.findViewById(R.id.text);
        tv.setText(text);

        Toast toast = new Toast(((Activity)mContext).getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, mContext.getResources().getInteger(R.integer.toast_y_axis_offset));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Writes content to a timestamped .csv file in a folder named after the app under external
     * storage; body is not written.
     */
    private String saveToSDCard(String content, final String body) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String name = mContext.getString(R.string.app_name);
        String path = Environment.getExternalStorageDirectory() + "/" + name;
        String file = "report-" + sdf.format(new Date()) + ".csv";

        // Encodes with the platform default charset.
        byte[] data = content.getBytes();

        try {
            File dir = new File(path);
            // The result of mkdirs is not checked; if the folder is missing afterwards, opening
            // the stream throws FileNotFoundException and the failure id is returned.
            dir.mkdirs();
            // try-with-resources closes the stream even when write throws, and both exception
            // paths return the same resource id.
            try (FileOutputStream fos = new FileOutputStream(new File(path, file))) {
                fos.write(data);
                fos.flush();
            }
            return "0";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The resource id of the failure message, not its text, goes back to the caller as a
            // decimal string.
            return Integer.toString(R.string.msg_cant_save_report);
        } catch (IOException e) {
            e.printStackTrace();
            return Integer.toString(R.string.msg_cant_save_report);
        }
    }

    /**
     * Any method code other than EMAIL or SDCARD throws here, which is only after the query and
     * report building have already run.
     */
    private String send(String content, final String body) {

        switch (mMethod) {
            case EMAIL: return sendByEmail(content, body);
            case SDCARD: return saveToSDCard(content, body);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Reports every row at uri with all columns; the body gets a column header line and the
     * attachment gets a second header line in front of the CSV rows.
     */
    public String sendLog(Uri uri) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        // The cursor is closed in finally, which also covers the early return for zero rows.
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);

        StringBuilder body = new StringBuilder();
        String content;

        try {
            // Zero rows stops before any delivery and returns the no-records resource id.
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }
            c.moveToFirst();

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_log) + "\n");
            body.append("\n");
            body.append(mContext.getString(R.string.report_columns_header_1) + "\n");
            content = getContent(c, DEFAULT_DELIMITER, null);
            // "\r\n" contains no regex metacharacters, so replaceAll swaps it literally; "\n" row
            // ends are left as they are.
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");

        }
        finally {
            c.close();
        }

        String header = mContext.getString(R.string.report_columns_header_2);
        // The header string is concatenated as it is, so any line break between it and the first
        // row has to come from the resource text.
        String attachmentContent = header + content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER);

        return send(attachmentContent, body.toString());
    }

    /**
     * Reports only the newest log row, and adds its stencil_id to the body; unlike sendLog, the
     * attachment has no header line.
     */
    public String sendLastLog() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        // The sort argument carries a LIMIT clause, so when it is passed through into the SQL only
        // the row with the highest _id comes back.
        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI, null,
                null, null, "_id DESC LIMIT 1 OFFSET 0");

        StringBuilder body = new StringBuilder();
        String content;

        try {
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }
            c.moveToFirst();

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_auto_mail) + "\n");
            // Reading stencil_id here relies on the moveToFirst just above.
            body.append(mContext.getString(R.string.report_stencil_id,
                    c.getInt(c.getColumnIndex("stencil_id"))) + "\n");
            body.append("\n");
            content = getContent(c, DEFAULT_DELIMITER, null);
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        // content is definitely assigned here because every path that skips it has already
        // returned inside the try.
        return send(content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER), body.toString());
    }

    /**
     * Reports all rows whose name equals the given layout name, in printed_date order.
     */
    public String sendLayoutLog(String name) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        // sqlEscapeString quotes the value and doubles any single quotes; String.valueOf turns a
        // null name into the text "null", which is then matched literally.
        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI, null,
                "name=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)),
                null, "printed_date");

        StringBuilder body = new StringBuilder();
        String content;

        try {

            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }
            c.moveToFirst();

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_layout) + "\n");
            body.append(mContext.getString(R.string.report_layout, c.getString(
                    c.getColumnIndex("name"))) + "\n");
            body.append("\n");
            content = getContent(c, DEFAULT_DELIMITER, null);
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        return send(content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER), body.toString());

    }

    // Adds a name condition unless the "select all" entry was chosen.
    private static String appendLayoutFilter(String layout, Context context) {
        // The clause starts with AND and ends with a space because it is appended after the date
        // condition, giving " printed_date>='…' AND printed_date<='…' AND name='x' ".
        if (!layout.equals(context.getString(R.string.report_select_all)))
            return String.format("AND %s=%s ", "name", DatabaseUtils.sqlEscapeString(layout));

        return "";
    }

    /**
     * Serves both as the query projection and as the filter in getContent, so getContent reads
     * only columns the cursor actually has.
     */
    private static String[] getColumnsForBasicReport() {
        String [] basicColumns = { "name",
                                   "copies",
                                   "printed_date",
                                   "line1",
                                   "linked_data"};
        return basicColumns;
    }

    /**
     * Joins the names with "\r\n" so the same replaceAll that formats rows also formats the
     * header.
     */
    private String getColumnHeaders() {
        String headers = "";
        String[] columnNames = getColumnsForBasicReport();
        for (int i = 0; i < columnNames.length; i++) {
            headers += columnNames[i];
            if (i < columnNames.length - 1) headers+= DEFAULT_DELIMITER;
        }
        // Yields NAME, COPIES, PRINTED_DATE, LINE1, LINKED_DATA once the delimiter becomes a
        // comma, or the same names split by three spaces in the body.
        return headers.toUpperCase();
    }

    /**
     * Reports the calendar day of date in local time, optionally for one layout; the body shows
     * the single day as its period.
     */
    public String sendDaily(String layout, Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        SimpleDateFormat sdfPeriod = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        // The deprecated constructor takes getYear's years-since-1900 and getMonth's zero-based
        // month, so the values pass through unchanged and only the time is reset to midnight.
        Date from = new Date(date.getYear(), date.getMonth(), date.getDate(), 0, 0 , 0);
        // 86,400,000 ms minus 1 lands at 23:59:59.999 on the same day; the formatter drops the
        // milliseconds, so the bound compared is 23:59:59.
        Date to = new Date(from.getTime() + 86400000 - 1);
        // Both bounds are inclusive and quoted, so they are compared with printed_date values in
        // the same text form.
        String selection = String.format(" %s>='%s' AND %s<='%s' ",
                "printed_date", mDbDateFormatter.format(from),
                "printed_date", mDbDateFormatter.format(to)) +
                appendLayoutFilter(layout, mContext);

        // The cursor is not moved before the body is built because no field is read from it here;
        // getContent moves it to the first row itself.
        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI,
                getColumnsForBasicReport(), selection, null, null);

        StringBuilder body = new StringBuilder();
        String content;

        try {
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_layout, layout) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_daily) + "\n");
            body.append(mContext.getString(R.string.report_period, sdfPeriod.format(from)) + "\n");
            body.append("\n");
            // Passing the column list adds the upper-case header row as the first line of both
            // body and attachment.
            content = getContent(c, DEFAULT_DELIMITER, getColumnsForBasicReport());
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        return send(content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER), body.toString());
    }

    /**
     * Reports the seven days starting at local midnight of date; the period shows the first and
     * last day.
     */
    public String sendWeekly(String layout, Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        SimpleDateFormat sdfPeriod = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        Date from = new Date(date.getYear(), date.getMonth(), date.getDate(), 0, 0 , 0);
        // 86,400,000 * 7 = 604,800,000 still fits in an int, so the product does not overflow
        // before it is added to the long; minus 1 ms gives 23:59:59.999 on the sixth day after
        // from.
        Date to = new Date(from.getTime() + 86400000 * 7 - 1);
        String selection = String.format(" %s>='%s' AND %s<='%s' ",
                "printed_date", mDbDateFormatter.format(from),
                "printed_date", mDbDateFormatter.format(to)) +
                appendLayoutFilter(layout, mContext);

        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI,
                getColumnsForBasicReport(), selection, null, null);

        StringBuilder body = new StringBuilder();
        String content;

        try {
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_layout, layout) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_weekly) + "\n");
            body.append(mContext.getString(R.string.report_period,
                    sdfPeriod.format(from) + " / " + sdfPeriod.format(to)) + "\n");
            body.append("\n");
            content = getContent(c, DEFAULT_DELIMITER, getColumnsForBasicReport());
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        return send(content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER), body.toString());
    }

    /**
     * Reports the whole calendar month that contains date, optionally for one layout.
     */
    public String sendMonthly(String layout, Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        SimpleDateFormat sdfPeriod = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        // Day 1 at midnight, whatever day of the month date falls on.
        Date from = new Date(date.getYear(), date.getMonth(), 1, 0, 0 , 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        calendar.add(Calendar.MONTH, 1);
        // One month ahead minus 1 ms gives the last moment of the month, so a 30-day month ends on
        // day 30 at 23:59:59 and February's varying length is handled by Calendar.
        calendar.add(Calendar.MILLISECOND, -1);

        Date to = calendar.getTime();
        String selection = String.format(" %s>='%s' AND %s<='%s' ",
                "printed_date", mDbDateFormatter.format(from),
                "printed_date", mDbDateFormatter.format(to)) +
                appendLayoutFilter(layout, mContext);

        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI,
                getColumnsForBasicReport(), selection, null, null);

        StringBuilder body = new StringBuilder();
        String content;

        try {
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_layout, layout) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_monthly) + "\n");
            body.append(mContext.getString(R.string.report_period,
                    sdfPeriod.format(from) + " / " + sdfPeriod.format(to)) + "\n");
            body.append("\n");
            content = getContent(c, DEFAULT_DELIMITER, getColumnsForBasicReport());
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        return send(content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER), body.toString());
    }

    /**
     * Reports the whole calendar year of date, optionally for one layout.
     */
    public String sendYearly(String layout, Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        SimpleDateFormat sdfPeriod = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        Date from = new Date(date.getYear(), 0, 1, 0, 0 , 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        // The upper bound is midnight of 1 January of the next year, so the period text shows that
        // day as its end.
        calendar.add(Calendar.YEAR, 1);

        Date to = calendar.getTime();
        // Unlike the other periods, the upper bound here is exclusive (<), so rows stamped exactly
        // at next year's midnight are left out.
        String selection = String.format(" %s>='%s' AND %s<'%s' ",
                "printed_date", mDbDateFormatter.format(from),
                "printed_date", mDbDateFormatter.format(to)) +
                appendLayoutFilter(layout, mContext);

        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI,
                getColumnsForBasicReport(), selection, null, null);

        StringBuilder body = new StringBuilder();
        String content;

        try {
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_layout, layout) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_yearly) + "\n");
            body.append(mContext.getString(R.string.report_period,
                    sdfPeriod.format(from) + " / " + sdfPeriod.format(to)) + "\n");
            body.append("\n");
            content = getContent(c, DEFAULT_DELIMITER, getColumnsForBasicReport());
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        return send(content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER), body.toString());

    }

    /**
     * Reports from the start of dateFrom's day through the end of dateTo's day; equal dates give
     * one day, and dateTo before dateFrom matches no rows and returns the no-records id.
     */
    public String sendRange(String layout, Date dateFrom, Date dateTo) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        SimpleDateFormat sdfPeriod = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        Date from = new Date(dateFrom.getYear(), dateFrom.getMonth(), dateFrom.getDate(), 0, 0 , 0);
        // 23:59:59 matches the seconds precision of the formatter, so the inclusive bound covers
        // the whole last day.
        Date to = new Date(dateTo.getYear(), dateTo.getMonth(), dateTo.getDate(), 23, 59 , 59);
        String selection = String.format(" %s>='%s' AND %s<='%s' ",
                "printed_date", mDbDateFormatter.format(from),
                "printed_date", mDbDateFormatter.format(to)) +
                appendLayoutFilter(layout, mContext);

        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI,
                getColumnsForBasicReport(), selection, null, null);

        StringBuilder body = new StringBuilder();
        String content;

        try {
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_layout, layout) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_range) + "\n");
            body.append(mContext.getString(R.string.report_period,
                    sdfPeriod.format(from) + " / " + sdfPeriod.format(to)) + "\n");
            body.append("\n");
            content = getContent(c, DEFAULT_DELIMITER, getColumnsForBasicReport());
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        return send(content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER), body.toString());

    }

    /**
     * Reports every log row whose stencil_id equals the id of the stencil loaded from uri, with
     * all columns and both header lines like sendLog.
     */
    public String sendStencil(Uri uri) {

        Stencil stencil = Stencil.fromUri(mContext, uri);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        // Selects the logs printed from this stencil.
        String selection = String.format(" %s='%d' ", "stencil_id", stencil.getId());

        // %d in the selection needs getId to return an integer type, otherwise String.format
        // throws.
        Cursor c = mContext.getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI,
                null, selection, null, null);

        StringBuilder body = new StringBuilder();
        String content;

        try {
            if (c.getCount() == 0) {
                return Integer.toString(R.string.msg_no_records);
            }
            c.moveToFirst();

            body.append(mContext.getString(R.string.report_user, mUser) + "\n");
            body.append(mContext.getString(R.string.report_date, sdf.format(new Date())) + "\n");
            body.append(mContext.getString(R.string.report_type_stencil) + "\n");
            body.append(mContext.getString(R.string.report_stencil_id, stencil.getId()) + "\n");
            body.append("\n");
            body.append(mContext.getString(R.string.report_columns_header_1) + "\n");
            content = getContent(c, DEFAULT_DELIMITER, null);
            body.append(content.replaceAll(DEFAULT_DELIMITER, BODY_DELIMITER));
            body.append("\n");
        }
        finally {
            c.close();
        }

        // The attachment starts with the second column header, while the body used the first one
        // above the rows.
        String header = mContext.getString(R.string.report_columns_header_2);
        String attachmentContent = header + content.replaceAll(DEFAULT_DELIMITER, CSV_DELIMITER);

        return send(attachmentContent, body.toString());
    }
}
