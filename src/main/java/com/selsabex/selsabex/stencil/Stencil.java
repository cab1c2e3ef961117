/*
 * Builds stencil records, a Layout subtype that adds no fields of its own. A stencil can come from
 * explicit values, from a Parcel, or from the first row a content provider returns for a URI.
 * fromUri reads each column by name and passes the values to the full constructor in the order
 * Layout expects. Both Parcel paths hand everything to Layout, so the parcel layout and field
 * order are fixed there.
 */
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
     * Lets Android rebuild a Stencil from a Parcel. createFromParcel goes through the Parcel
     * constructor, so the read order is Layout's and must match what writeToParcel writes.
     */
    public static final Parcelable.Creator<Stencil> CREATOR = new Parcelable.Creator<Stencil>() {
        public Stencil createFromParcel(Parcel in) {
            return new Stencil(in);
        }

        public Stencil[] newArray(int size) {
            return new Stencil[size];
        }
    };

    public Stencil(int id, int flags, String name, String details, String format, String image, String imageSize, String line1, String font1Name, String font1Style, String font1Size, String line2, String font2Name, String font2Style, String font2Size, String defaultCopies, Date lastAccess, String linkedData) {
        super(id, flags, name, details, format, image, imageSize, line1, font1Name, font1Style, font1Size, line2, font2Name, font2Style, font2Size, defaultCopies, lastAccess, linkedData);
    }

    public Stencil(Parcel in) {
        super(in);
    }

    /**
     * Returns null when the query yields no cursor or an empty one. Otherwise only the first row
     * is used, and any further rows are ignored.
     */
    public static Stencil fromUri(Context context, Uri uri) {
        Stencil newStencil = null;
        ContentResolver res = context.getContentResolver();
        Cursor c = res.query(uri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex("_id"));
                int flags = c.getInt(c.getColumnIndex("flags"));
                String name = c.getString(c.getColumnIndex("name"));
                String details = c.getString(c.getColumnIndex("details"));
                String format = c.getString(c.getColumnIndex("format"));
                String image = c.getString(c.getColumnIndex("image"));
                String imageSize = c.getString(c.getColumnIndex("image_size"));
                String line1 = c.getString(c.getColumnIndex("line1"));
                String font1Name = c.getString(c.getColumnIndex("font1_name"));
                String font1Style = c.getString(c.getColumnIndex("font1_style"));
                String font1Size = c.getString(c.getColumnIndex("font1_size"));
                String line2 = c.getString(c.getColumnIndex("line2"));
                String font2Name = c.getString(c.getColumnIndex("font2_name"));
                String font2Style = c.getString(c.getColumnIndex("font2_style"));
                String font2Size = c.getString(c.getColumnIndex("font2_size"));
                String defaultCopies = c.getString(c.getColumnIndex("default_copies"));
                // The stored text is turned into a Date by Layout's stringToDate before the
                // stencil is constructed.
                Date lastAccess = stringToDate(c.getString(c.getColumnIndex("last_access")));
                String linkedData = c.getString(c.getColumnIndex("linked_data"));

                newStencil = new Stencil(id, flags, name, details, format, image, imageSize, line1, font1Name, font1Style, font1Size, line2, font2Name, font2Style, font2Size, defaultCopies, lastAccess, linkedData);
            }
            // The cursor is closed whether or not a row was found, so this method owns the cursor
            // for its whole life.
            c.close();
        }
        return newStencil;
    }

    /**
     * Adds nothing to Layout's parcel format, and readFromParcel below likewise only delegates, so
     * both directions stay symmetrical.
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
