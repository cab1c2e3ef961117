/*
 * Holds one stored record of two text lines with their font settings, an image and size, a name
 * and details, a default copy count, a last-access time, linked data and a bitmask of option
 * flags. A record is built in one of three ways: from the first row of a content-provider query in
 * fromUri, from a Parcel through CREATOR, or directly. In the database, times are strings in
 * DATE_FORMAT, and dateToString and stringToDate convert both ways. In a Parcel, time travels as
 * epoch milliseconds, and writeToParcel and readFromParcel must keep the same field order.
 */
package com.selsabex.selsabex.layout;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Layout implements Parcelable {

	public static final int    FLAG_LINE1_LOCK_TEXT_FORMAT = 1;
	public static final int    FLAG_LINE2_LOCK_TEXT_FORMAT = 2;
	public static final int    FLAG_LINE1_AUTO_INC         = 4;
	public static final int    FLAG_LINE2_AUTO_INC         = 8;
	public static final int    FLAG_BOTTOM_JUSTIFY         = 16;
	public static final int    FLAG_TIMER_AFTER_PRINTING   = 32;
	public static final int    FLAG_LINKED_DATA_AUTO_INC   = 64;
	
	/**
	 * These are sequential values rather than powers of two, so unlike the FLAG_ bits they cannot
	 * be OR-combined and still told apart; for example, 1|2 gives 3, which is FORMAT_LEFT.
	 */
	public static final int    FORMAT_TOP         = 0;
	public static final int    FORMAT_MIDDLE      = 1;
	public static final int    FORMAT_BOTTOM      = 2;
	public static final int    FORMAT_LEFT        = 3;
	public static final int    FORMAT_RIGHT       = 4;
	public static final int    FORMAT_TEXT_ONLY   = 5;
	public static final int    FORMAT_DOUBLE_IMAGE= 6;
	
	public static final int    DEFAULT_ID         = -1;
	
	/**
	 * Shared by dateToString and stringToDate so that stored strings parse back into the same
	 * second; milliseconds are dropped, and the default locale and time zone apply.
	 */
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private int     mId;
	/**
	 * Bitmask made of the FLAG_ constants above, read only through the is...() tests.
	 */
	private int     mFlags;
	private String  mName;
	private String  mDetails;
	private String  mFormat;
	private String  mImage;
	private String  mImageSize;
	private String  mLine1;
	private String  mFont1Name;
	private String  mFont1Style;
	private String  mFont1Size;
	private String  mLine2;
	private String  mFont2Name;
	private String  mFont2Style;
	private String  mFont2Size;
	private String  mDefaultCopies;
	/**
	 * Must be non-null before writeToParcel or getLastAccessAsString runs, because both
	 * dereference it.
	 */
	private Date    mLastAccess;
	private String  mLinkedData;
	
	/**
	 * Stores every argument as given, with no checks or defaults; string fields may be null and
	 * are parcelled as such.
	 */
	public Layout(int id, int flags, String name, String details, String format, String image, String imageSize,
			      String line1, String font1name, String font1style, String font1size, 
			      String line2, String font2name, String font2style, String font2size, String defaultCopies, Date lastAccess, String linkedData) {
		mId            = id;
		mFlags         = flags;
		mName          = name;
		mDetails       = details;
		mFormat        = format;
		mImage         = image;
		mImageSize     = imageSize;
		mLine1         = line1;
		mFont1Name     = font1name;
		mFont1Style    = font1style;
		mFont1Size     = font1size;
		mLine2         = line2;
		mFont2Name     = font2name;
		mFont2Style    = font2style;
		mFont2Size     = font2size;
		mDefaultCopies = defaultCopies;
		mLastAccess    = lastAccess;
		mLinkedData    = linkedData;
	}

	/**
	 * Used by CREATOR; it fills all fields by reading them in the order writeToParcel wrote them.
	 */
	public Layout(Parcel in) {
		readFromParcel(in);
	}
	
	public int getId() {
		return mId;
	}

	public int getFlags() {
		return mFlags;
	}
	
	public boolean isLine1LockTextFormat() { 
		// Bitwise AND isolates one bit; for example, with mFlags 3, 3 & 1 = 1 > 0, so the result
		// is true. The > 0 test works because every flag lies below the sign bit.
		return ((mFlags & FLAG_LINE1_LOCK_TEXT_FORMAT) > 0);
	}
	
	public boolean isLine2LockTextFormat() { 
		return ((mFlags & FLAG_LINE2_LOCK_TEXT_FORMAT) > 0);
	}
	
	public boolean isLine1AutoIncrement() { 
		return ((mFlags & FLAG_LINE1_AUTO_INC) > 0);
	}
	
	public boolean isLine2AutoIncrement() { 
		return ((mFlags & FLAG_LINE2_AUTO_INC) > 0);
	}
	
	public boolean isLinkedDataAutoIncrement() { 
		return ((mFlags & FLAG_LINKED_DATA_AUTO_INC) > 0);
	}
	
	public boolean isBottomJustify() { 
		return ((mFlags & FLAG_BOTTOM_JUSTIFY) > 0);
	}
	
	public boolean isTimerAfterPrinting() { 
		return ((mFlags & FLAG_TIMER_AFTER_PRINTING) > 0);
	}
	
	public String getName() {
		return mName;
	}
	
	public String getDetails() {
		return mDetails;
	}

	public String getFormat() {
		return mFormat;
	}

	public String getImage() {
		return mImage;
	}
	
	public String getImageSize() {
		return mImageSize;
	}
	
	public String getLine1() {
		return mLine1;
	}
	
	public String getFont1Name() {
		return mFont1Name;
	}
	
	public String getFont1Style() {
		return mFont1Style;
	}
	
	public String getFont1Size() {
		return mFont1Size;
	}
	
	public String getLine2() {
		return mLine2;
	}
	
	public String getFont2Name() {
		return mFont2Name;
	}
	
	public String getFont2Style() {
		return mFont2Style;
	}
	
	public String getFont2Size() {
		return mFont2Size;
	}

	public String getDefaultCopies() {
		return mDefaultCopies;
	}
	
	public Date getLastAccess() {
		return mLastAccess;
	}
	
	public String getLastAccessAsString() {
		return dateToString(mLastAccess);
	}

	public String getLinkedData() {
		return mLinkedData;
	}
	
	/**
	 * Uses the shared DATE_FORMAT, giving the same layout that stringToDate expects back.
	 */
	public static final String dateToString(Date d) {
		return DATE_FORMAT.format(d);
	}
	
	// Falls back to the current time if the string cannot be parsed.
	public static final Date stringToDate(String s) {
		// Created before the parse so that, if a ParseException is caught, the method still
		// returns the time of the call instead of null.
		Date d = new Date();
		try {
			d = DATE_FORMAT.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Writes the current time, formatted by dateToString, into the last_access column of whatever
	 * the uri addresses; the null selection leaves the provider to scope the update by the uri
	 * alone, and the returned row count is ignored.
	 */
	public static void updateLastAccess(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues   cv = new ContentValues();
		cv.put("last_access", dateToString(new Date()));
		cr.update(uri, cv, null, null);
	}

	/**
	 * Reads only the first row of the query and looks up each column by name. It returns null when
	 * the resolver gives no cursor or the result is empty. An unparsable last_access becomes the
	 * time of the call through stringToDate.
	 */
	public static Layout fromUri(Context context, Uri uri) {
        int id;                
        Layout layout;
		Cursor c;
        
        ContentResolver cr  = context.getContentResolver();
		c = cr.query(uri, null, null, null, null);
		layout = null;
		if (c != null) {
			// moveToFirst is false on an empty result, which leaves layout null.
			if (c.moveToFirst()) {
				id = c.getInt(c.getColumnIndex("_id"));
				layout = new Layout(id, 
									c.getInt(c.getColumnIndex("flags")),
									c.getString(c.getColumnIndex("name")),
									c.getString(c.getColumnIndex("details")),
									c.getString(c.getColumnIndex("format")),
									c.getString(c.getColumnIndex("image")),
									c.getString(c.getColumnIndex("image_size")),
									c.getString(c.getColumnIndex("line1")),
									c.getString(c.getColumnIndex("font1_name")),
									c.getString(c.getColumnIndex("font1_style")),
									c.getString(c.getColumnIndex("font1_size")),
									c.getString(c.getColumnIndex("line2")),
									c.getString(c.getColumnIndex("font2_name")),
									c.getString(c.getColumnIndex("font2_style")),
									c.getString(c.getColumnIndex("font2_size")),
									c.getString(c.getColumnIndex("default_copies")),
									stringToDate(c.getString(c.getColumnIndex("last_access"))),
									c.getString(c.getColumnIndex("linked_data")));
			}
			// The cursor is closed whether or not a row was found, but only after all columns have
			// been read.
			c.close();
		}
	    return layout;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the wire format and must match readFromParcel field for field; the date
	 * goes as a long of epoch milliseconds, and the flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeInt(mFlags);
		dest.writeString(mName);
		dest.writeString(mDetails);
		dest.writeString(mFormat);
		dest.writeString(mImage);
		dest.writeString(mImageSize);
		dest.writeString(mLine1);
		dest.writeString(mFont1Name);
		dest.writeString(mFont1Style);
		dest.writeString(mFont1Size);
		dest.writeString(mLine2);
		dest.writeString(mFont2Name);
		dest.writeString(mFont2Style);
		dest.writeString(mFont2Size);
		dest.writeString(mDefaultCopies);
		dest.writeLong(mLastAccess.getTime());
		dest.writeString(mLinkedData);
	}

	public void readFromParcel(Parcel in) {
		mId            = in.readInt();
		mFlags         = in.readInt();
		mName          = in.readString();
		mDetails       = in.readString();
		mFormat        = in.readString();
		mImage         = in.readString();
		mImageSize     = in.readString();
		mLine1         = in.readString();
		mFont1Name     = in.readString();
		mFont1Style    = in.readString();
		mFont1Size     = in.readString();
		mLine2         = in.readString();
		mFont2Name     = in.readString();
		mFont2Style    = in.readString();
		mFont2Size     = in.readString();
		mDefaultCopies = in.readString();
	    // The exact millisecond value comes back, unlike the string round trip through
	    // DATE_FORMAT.
	    mLastAccess    = new Date(in.readLong());
		mLinkedData    = in.readString();
	}
	
	/**
	 * The platform uses this static creator to rebuild Layout objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Layout> CREATOR = new Parcelable.Creator<Layout>() {
		   @Override
		   public Layout createFromParcel(Parcel in) {
		     return new Layout(in);
		   }

		   @Override
		   public Layout[] newArray(int size) {
		     return new Layout[size];
		   }
	};
}
