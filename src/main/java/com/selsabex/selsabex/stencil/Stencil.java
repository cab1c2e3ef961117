package com.selsabex.selsabex.stencil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selsabex.selsabex.layout.Layout;

import java.util.Date;

public class Stencil extends Layout {

    /**
     * Parcels rebuild a Stencil through this creator, so an unparcelled object keeps its subclass
     * instead of becoming a plain Layout.
     */
    public static final Parcelable.Creator<Stencil> CREATOR = new Parcelable.Creator<Stencil>() {
        public Stencil createFromParcel(Parcel in) {
            return new Stencil(in);
        }

        public Stencil[] newArray(int size) {
            return new Stencil[size];
        }
    };

    public Stencil(int id, int flags, String name, String details, String format, String image, String imageSize, String line1, String font1Name, String font1Style, String font1Size, String line2, String font2Name, String font2Style, String font2Size, String default_copies, Date mLastAccess, String mLinkedData) {
        super(id, flags, name, details, format, image, imageSize, line1, font1Name, font1Style, font1Size, line2, font2Name, font2Style, font2Size, default_copies, mLastAccess, mLinkedData);
    }

    public Stencil(Parcel in) {
        super(in);
    }

    /**
     * Reads only the first row of the query. Returns null when the resolver gives no cursor or the
     * cursor has no rows. The cursor is closed only when it is non-null, because otherwise there
     * is nothing to close.
     */
    public static Stencil fromUri(Context context, Uri uri) {
        Stencil newStencil = null;
        ContentResolver res = context.getContentResolver();
        Cursor c = res.query(uri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // Every column named below must exist in the result. getColumnIndex yields -1 for
                // a missing name, and -1 is not a valid column to read.
                int mId = c.getInt(c.getColumnIndex("_id"));
                int mFlags = c.getInt(c.getColumnIndex("flags"));
                String mName = c.getString(c.getColumnIndex("name"));
                String mDetails = c.getString(c.getColumnIndex("details"));
                String mFormat = c.getString(c.getColumnIndex("format"));
                String mImage = c.getString(c.getColumnIndex("image"));
                String mImageSize = c.getString(c.getColumnIndex("image_size"));
                String mLine1 = c.getString(c.getColumnIndex("line1"));
                String mFont1Name = c.getString(c.getColumnIndex("font1_name"));
                String mFont1Style = c.getString(c.getColumnIndex("font1_style"));
                String mFont1Size = c.getString(c.getColumnIndex("font1_size"));
                String mLine2 = c.getString(c.getColumnIndex("line2"));
                String mFont2Name = c.getString(c.getColumnIndex("font2_name"));
                String mFont2Style = c.getString(c.getColumnIndex("font2_style"));
                String mFont2Size = c.getString(c.getColumnIndex("font2_size"));
                String default_copies = c.getString(c.getColumnIndex("default_copies"));
                Date mLastAccess = stringToDate(c.getString(c.getColumnIndex("last_access")));
                String mLinkedData = c.getString(c.getColumnIndex("linked_data"));

                newStencil = new Stencil(mId, mFlags, mName, mDetails, mFormat, mImage, mImageSize, mLine1, mFont1Name, mFont1Style, mFont1Size, mLine2, mFont2Name, mFont2Style, mFont2Size, default_copies, mLastAccess, mLinkedData);
            }
            c.close();
        }
        return newStencil;
    }

    /**
     * Adds no fields, so the parcel layout is the same as the superclass one. Any field added here
     * must be written and read in the same order in both overrides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }
}
