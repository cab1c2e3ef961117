/*
 * Represents one printed entry: all of a Stencil's text, font, image and flag fields, plus the id
 * of the stencil it came from, the number of copies and the print time. insertLog copies a
 * stencil's fields into a new row of the log table. fromUri reads such a row back. updateLog
 * rewrites the copy count of the row with the highest _id. toStencil rebuilds a Stencil that
 * refers back to the source stencil id. Times stored in the table are strings converted with
 * dateToString and stringToDate.
 */
package com.selsabex.selsabex.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.stencil.Stencil;

import java.util.Date;

public class PrintLog extends Stencil {
	
	/**
	 * Id of the stencil the entry was printed from, kept apart from getId, which is this log row's
	 * own _id.
	 */
	private int         mStencilId;
	private int         mCopies;
	private Date        mPrintedDate;
		
	public PrintLog(int id, int stencil_id, int flags, String name, String details, String format, String image, String imageSize,
			       String line1, String font1name, String font1style, String font1size, 
			       String line2, String font2name, String font2style, String font2size, int copies, Date printedDate, String linkedData) {
		// Default copies and last access do not come from the log row; they are fixed to an empty
		// string and the moment of construction.
		super(id, flags, name, details, format, image, imageSize, line1, font1name, font1style, font1size, line2, font2name, font2style, font2size, "", new Date(), linkedData);
		mStencilId     = stencil_id;
		mCopies        = copies;
		mPrintedDate   = printedDate;
	}

	public int getStencilId() {
		return mStencilId;
	}
	
	public int getCopies() {
		return mCopies;
	}
		
	public Date getPrintedDate() {
		return mPrintedDate;
	}
	
	/**
	 * Uses the stencil id rather than the log id, so the result refers to the source record. Its
	 * default copies and last access are the empty string and construction time set in the
	 * constructor, not stored values.
	 */
	public Stencil toStencil() {
		return new Stencil(getStencilId(), getFlags(), 
			               getName(), getDetails(), 
				           getFormat(), 
				           getImage(), getImageSize(), 
				           getLine1(), getFont1Name(), getFont1Style(), getFont1Size(), 
				           getLine2(), getFont2Name(), getFont2Style(), getFont2Size(), 
				           getDefaultCopies(), getLastAccess(), getLinkedData());
	}

	/**
	 * Reads only the first row of the query and returns null when there is no cursor or no row. An
	 * unparsable printed_date becomes the time of the call.
	 */
	public static PrintLog fromUri(Context context, Uri uri) {
        int id;
        int sid;
        int flags;
        int copies;
        String log_name;
        String log_details;
        String log_format;
        String log_image;
        String log_imageSize;
        String log_line1;
        String log_font1Name;
        String log_font1Style;
        String log_font1Size;
        String log_line2;
        String log_font2Name;
        String log_font2Style;
        String log_font2Size;
        String log_linkedData;
        Date    printed_date;
        PrintLog   log;
        
        ContentResolver cr  = context.getContentResolver();
        Cursor c;
		c = cr.query(uri, null, null, null, null);
		log = null;
		if (c != null) {
			// moveToFirst is false on an empty result, which leaves log null.
			if (c.moveToFirst()) {
				id               = c.getInt(c.getColumnIndex("_id"));
				sid              = c.getInt(c.getColumnIndex("stencil_id"));
				flags            = c.getInt(c.getColumnIndex("flags"));
				log_name         = c.getString(c.getColumnIndex("name"));
				log_details      = c.getString(c.getColumnIndex("details"));
				log_format       = c.getString(c.getColumnIndex("format"));	
				log_image        = c.getString(c.getColumnIndex("image"));
				log_imageSize    = c.getString(c.getColumnIndex("image_size"));
				log_line1        = c.getString(c.getColumnIndex("line1"));
				log_font1Name    = c.getString(c.getColumnIndex("font1_name"));
				log_font1Style   = c.getString(c.getColumnIndex("font1_style"));
				log_font1Size    = c.getString(c.getColumnIndex("font1_size"));
				log_line2        = c.getString(c.getColumnIndex("line2"));
				log_font2Name    = c.getString(c.getColumnIndex("font2_name"));
				log_font2Style   = c.getString(c.getColumnIndex("font2_style"));
				log_font2Size    = c.getString(c.getColumnIndex("font2_size"));
				copies           = c.getInt(c.getColumnIndex("copies"));
				printed_date     = stringToDate(c.getString(c.getColumnIndex("printed_date")));
				log_linkedData   = c.getString(c.getColumnIndex("linked_data")); 
				log = new PrintLog(id, sid, flags, 
						           log_name, log_details, log_format, 
						           log_image, log_imageSize,
						           log_line1, log_font1Name, log_font1Style, log_font1Size,
						           log_line2, log_font2Name, log_font2Style, log_font2Size, copies, printed_date, log_linkedData);
			}
			// Closed after reading and only when the query returned a cursor.
			c.close();
		}
	    return log;
	}
	
	// Sets the copy count of the most recent log entry.
	public static void updateLog(Context context, int copies) {  
        ContentResolver cr  = context.getContentResolver(); 
        Cursor cursor;
        int    _id;
        Uri    uri;
        String segment;
        ContentValues cv;
        
        // The sort-order argument carries DESC and LIMIT 1, so at most one row comes back: the one
        // with the highest _id. On an empty table nothing is updated.
        cursor = cr.query(DatabaseProvider.LogColumns.CONTENT_URI, null, null, null, "_id DESC LIMIT 1 OFFSET 0");
        if (cursor.moveToFirst()) {
 		    _id = cursor.getInt(cursor.getColumnIndex("_id"));			
 		    segment = String.valueOf(_id);
 		    // Builds the single-row uri by appending the id as a path segment; for example, _id 42
 		    // gives CONTENT_URI/42.
 		    uri = Uri.withAppendedPath(DatabaseProvider.LogColumns.CONTENT_URI, segment);
            cv  = new ContentValues();
            cv.put("copies", copies);	            
            cr.update(uri, cv, null, null);
        }
        // Closed whether or not a row was found.
        cursor.close();
	}
	
	/**
	 * Copies the stencil's fields into a new row, recording stencil.getId() as stencil_id and
	 * leaving _id to the provider. Default copies are not stored. printed_date comes from the
	 * caller, while last_access is set to the time of the call. The uri returned by insert is
	 * discarded.
	 */
	public static void insertLog(Context context, Stencil stencil, int copies, Date printedDate) {  
        ContentResolver cr  = context.getContentResolver(); 
        ContentValues   cv;
        
        cv = new ContentValues();
        cv.put("stencil_id", stencil.getId());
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
        cv.put("copies", copies);
        cv.put("printed_date", dateToString(printedDate));
        cv.put("last_access", dateToString(new Date()));
        cv.put("linked_data", stencil.getLinkedData());
        cr.insert(DatabaseProvider.LogColumns.CONTENT_URI, cv);
	}

}
