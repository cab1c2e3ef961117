/*
 * Exposes three SQLite tables, layouts, stencils and logs, to other components as an Android
 * content provider. A static URI matcher turns each request URI into one of six codes, a
 * collection or a single row per table, and every CRUD method switches on that code. For
 * single-row URIs the row id is read from the second path segment and used to restrict the
 * operation to that row. All methods share one writable database handle opened in onCreate. Writes
 * notify observers of the URI, and query cursors are registered to watch it, so listening cursors
 * refresh after changes.
 */
package com.selsabex.selsabex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class DatabaseProvider extends ContentProvider
{
    /**
     * Opened once in onCreate and shared by every query, insert, update, delete and bulk insert,
     * so the provider must be created before any of them run.
     */
    private SQLiteDatabase mDbase;

    /**
     * Builds the schema at DATABASE_VERSION and migrates older databases. SQLiteOpenHelper
     * decides, when the database is first opened, whether onCreate or onUpgrade runs.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper  
    {
        /**
         * Used only when upgrading from version 4, which had these three tables but no linked_data
         * column.
         */
        private final static String DATABASE_ALTER_LAYOUTS_TABLE_TO_V5 =
                "ALTER TABLE layouts ADD COLUMN linked_data TEXT;";

        private final static String DATABASE_ALTER_STENCILS_TABLE_TO_V5 =
                "ALTER TABLE stencils ADD COLUMN linked_data TEXT;";

        private final static String DATABASE_ALTER_LOGS_TABLE_TO_V5 =
                "ALTER TABLE logs ADD COLUMN linked_data TEXT;";


        /**
         * The null factory means the default cursor factory is used; the name and version are the
         * outer class's constants.
         */
        DatabaseHelper(Context context)  
        {  
             super(context, DATABASE_NAME, null, DATABASE_VERSION);  
        }  


        @Override  
        public void onCreate(SQLiteDatabase db)
        {  
            // Layouts and stencils share exactly the same column set, which is why LayoutColumns
            // and StencilColumns list the same names.
            db.execSQL("create table layouts (_id integer primary key autoincrement, flags integer, name text, details text, " +
                    "format text, image text, image_size text, line1 text, font1_name text, font1_style text, font1_size text, " +
                    "line2 text, font2_name text, font2_style text, font2_size text, default_copies text, last_access text, linked_data text );");

            db.execSQL("create table stencils (_id integer primary key autoincrement, flags integer, name text, details text, " +
                    "format text, image text, image_size text, line1 text, font1_name text, font1_style text, font1_size text, " +
                    "line2 text, font2_name text, font2_style text, font2_size text, default_copies text, last_access text, linked_data text );");

            // Logs add stencil_id, copies and printed_date, and have no default_copies column.
            db.execSQL("create table logs (_id integer primary key autoincrement, stencil_id integer, flags flags, name text, details text, " +
                    "format text, image text, image_size text, line1 text, font1_name text, font1_style text, font1_size text, " +
                    "line2 text, font2_name text, font2_style text, font2_size text, copies integer, printed_date text, " +
                    "last_access text, linked_data text );");
        }  


        @Override  
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Versions 1 to 3 are rebuilt from scratch, which loses their rows. Version 4 keeps
            // its rows and only gains a column. For example, opening a version 2 file drops all
            // three tables and then recreates them with the version 5 layout. Any other oldVersion
            // leaves the database untouched.
            switch (oldVersion)
            {
            case 1:
            case 2:
            case 3:
                db.execSQL("DROP TABLE IF EXISTS layouts");
                db.execSQL("DROP TABLE IF EXISTS stencils");
                db.execSQL("DROP TABLE IF EXISTS logs");

                // onCreate already includes linked_data, so the rebuilt tables need none of the
                // ALTER statements.
                onCreate(db);
                break;

            case 4:
                // Added "linked_data" field to layouts, stencils, and logs.
                db.execSQL(DATABASE_ALTER_LAYOUTS_TABLE_TO_V5);
                // Existing rows get NULL in the new column, because the statements give no
                // default.
                db.execSQL(DATABASE_ALTER_STENCILS_TABLE_TO_V5);
                db.execSQL(DATABASE_ALTER_LOGS_TABLE_TO_V5);
                break;
            }
        }
    }


    /**
     * Filled in the static block at the end of the class. Each table has a collection code and an
     * item code whose pattern ends in "#".
     */
    private static final UriMatcher sUriMatcher;
    private static final int LAYOUTS = 1;
    private static final int LAYOUT_ID = 2;
    private static final int STENCILS = 3;
    private static final int STENCIL_ID = 4;
    private static final int LOGS = 5;
    private static final int LOG_ID = 6;

    public static boolean IsSelsaBex() {
        return true;
    }


    @Override
    public boolean onCreate() {
        // getWritableDatabase is what creates or upgrades the file, so any schema work happens the
        // first time the provider starts.
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());  

        mDbase = dbHelper.getWritableDatabase();

        // Returns true only when a database handle was obtained.
        return mDbase != null;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count;

        // For item URIs, segment 1 is the id, so "layouts/7" gives "7". The id is prefixed to the
        // caller's selection, and the case then falls through to the collection case. A selection
        // of "flags=?" becomes "_id=7 AND (flags=?)". The parentheses keep an OR in the caller's
        // clause from escaping the id restriction.
        switch (sUriMatcher.match(uri))
        {
        case LAYOUT_ID:
            String layoutId = uri.getPathSegments().get(1);
            selection ="_id=" + layoutId
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            // fall through
        case LAYOUTS:
            count = mDbase.delete("layouts", selection, selectionArgs);
            break;

        case STENCIL_ID:
            String stencilId = uri.getPathSegments().get(1);
            selection ="_id=" + stencilId
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            // fall through
        case STENCILS:
            count = mDbase.delete("stencils", selection, selectionArgs);
            break;

        case LOG_ID:
            String logId = uri.getPathSegments().get(1);
            selection ="_id=" + logId
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            // fall through
        case LOGS:
            count = mDbase.delete("logs", selection, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are notified on the request URI even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }


    @Override
    public String getType(Uri uri)
    {
        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        long rowId;
        ContentValues values;

        // Works on a copy so the caller's object is not altered, and treats null input as an empty
        // row.
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        // Only collection URIs are accepted here. An item URI such as layouts/7 falls to the
        // default branch and throws.
        switch (sUriMatcher.match(uri))
        {
        case LAYOUTS:
            // "name" is the null-column hack. With empty values SQLite still needs one column, so
            // a row with a NULL name is inserted.
            rowId = mDbase.insert("layouts", "name", values);
            break;

        case STENCILS:
            rowId = mDbase.insert("stencils", "name", values);
            break;

        case LOGS:
            rowId = mDbase.insert("logs", "name", values);
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, and autoincrement ids start at 1, so any
        // value below 1 means nothing was stored.
        if (rowId < 1)
            throw new SQLException("Failed to insert row into " + uri);

        // Appends the new id, so inserting into the layouts URI with row id 12 returns
        // .../layouts/12, and that item URI is the one notified.
        Uri newUri = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(newUri, null);

        return newUri;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;

        // Item URIs add an _id condition through appendWhere and then fall through to set the
        // table. SQLiteQueryBuilder combines that condition with the caller's selection using AND.
        switch (sUriMatcher.match(uri))
        {
        case LAYOUT_ID:
            String layoutId = uri.getPathSegments().get(1);
            qb.appendWhere("_id='" + layoutId + "'");
            // fall through
        case LAYOUTS:
            qb.setTables("layouts");
            break;

        case STENCIL_ID:
            String stencilId = uri.getPathSegments().get(1);
            qb.appendWhere("_id='" + stencilId + "'");
            // fall through
        case STENCILS:
            qb.setTables("stencils");
            break;

        case LOG_ID:
            String logId = uri.getPathSegments().get(1);
            qb.appendWhere("_id='" + logId + "'");
            // fall through
        case LOGS:
            qb.setTables("logs");
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        if (TextUtils.isEmpty(sortOrder)) {
            // With no sort order given, rows come back in ascending _id order.
            orderBy = BaseColumns._ID;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        Cursor c = qb.query(mDbase, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int count;
        // Same id-from-segment scheme as delete. Here the restricted clause is built inline in
        // each item case rather than by falling through.
        switch (sUriMatcher.match(uri))
        {
        case LAYOUTS:
            count = mDbase.update("layouts", values, selection, selectionArgs);
            break;

        case LAYOUT_ID:
            String layoutId = uri.getPathSegments().get(1);
            count = mDbase.update("layouts", values,
                    BaseColumns._ID + "=" + layoutId
                    + (!TextUtils.isEmpty(selection) ? " AND (" +
                            selection + ')' : ""), selectionArgs);
            break;

        case STENCILS:
            count = mDbase.update("stencils", values, selection, selectionArgs);
            break;

        case STENCIL_ID:
            String stencilId = uri.getPathSegments().get(1);
            count = mDbase.update("stencils", values,
                    BaseColumns._ID + "=" + stencilId
                    + (!TextUtils.isEmpty(selection) ? " AND (" +
                            selection + ')' : ""), selectionArgs);
            break;

        case LOGS:
            count = mDbase.update("logs", values, selection, selectionArgs);
            break;

        case LOG_ID:
            String logId = uri.getPathSegments().get(1);
            count = mDbase.update("logs", values,
                    BaseColumns._ID + "=" + logId
                    + (!TextUtils.isEmpty(selection) ? " AND (" +
                            selection + ')' : ""), selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the request URI whether or not any row matched.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // Counts the values processed. When the method returns normally, this equals
        // values.length.
        int count = 0;  
        // All inserts run in one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls every row back before the exception propagates.
        mDbase.beginTransaction();

        try {
            for (ContentValues cv : values) {
                // Each nested insert still validates the URI and sends its own change notification
                // for its new row.
                insert(uri, cv);
                count++;
            }

            mDbase.setTransactionSuccessful();
        } finally {
            mDbase.endTransaction();
        }

        return count;
    }

    private static final String LAYOUTS_TABLE = "layouts";
    private static final String STENCILS_TABLE = "stencils";
    private static final String LOGS_TABLE = "logs";
    /**
     * Raising DATABASE_VERSION makes the helper call onUpgrade with the stored version as
     * oldVersion.
     */
    private static final String DATABASE_NAME = "SelsaBex.db";
    private static final int DATABASE_VERSION = 5;


    /**
     * Public names for clients of the layouts table. The authority and path of CONTENT_URI match
     * the matcher's "layouts" entry, and a row's URI is this URI with its id appended. _ID comes
     * from BaseColumns.
     */
    public static final class LayoutColumns implements BaseColumns 
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.selsabex.selsabex.provider/layouts");

        // These are the columns
        public static final String FLAGS = "flags";
        public static final String NAME = "name";
        public static final String DETAILS = "details";
        public static final String FORMAT = "format";
        public static final String IMAGE = "image";

        public static final String IMAGE_SIZE = "image_size";
        public static final String LINE1 = "line1";
        public static final String FONT1_NAME = "font1_name";
        public static final String FONT1_STYLE = "font1_style";
        public static final String FONT1_SIZE = "font1_size";

        public static final String LINE2 = "line2";
        public static final String FONT2_NAME = "font2_name";
        public static final String FONT2_STYLE = "font2_style";
        public static final String FONT2_SIZE = "font2_size";

        public static final String DEFAULT_COPIES = "default_copies";
        public static final String LAST_ACCESS = "last_access";
        public static final String LINKED_DATA = "linked_data";
    }

    /**
     * Same column names as LayoutColumns, because both tables are created with identical columns.
     */
    public static final class StencilColumns implements BaseColumns 
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.selsabex.selsabex.provider/stencils");

        // These are the columns
        public static final String FLAGS = "flags";
        public static final String NAME = "name";
        public static final String DETAILS = "details";
        public static final String FORMAT = "format";
        public static final String IMAGE = "image";

        public static final String IMAGE_SIZE = "image_size";
        public static final String LINE1 = "line1";
        public static final String FONT1_NAME = "font1_name";
        public static final String FONT1_STYLE = "font1_style";
        public static final String FONT1_SIZE = "font1_size";

        public static final String LINE2 = "line2";
        public static final String FONT2_NAME = "font2_name";
        public static final String FONT2_STYLE = "font2_style";
        public static final String FONT2_SIZE = "font2_size";

        public static final String DEFAULT_COPIES = "default_copies";
        public static final String LAST_ACCESS = "last_access";
        public static final String LINKED_DATA = "linked_data";
    }


    /**
     * Column names for the logs table. This STENCIL_ID is the text column name "stencil_id", not
     * the outer class's integer match code of the same name.
     */
    public static final class LogColumns implements BaseColumns 
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.selsabex.selsabex.provider/logs");

        // These are the columns
        public static final String STENCIL_ID = "stencil_id";
        public static final String FLAGS = "flags";
        public static final String NAME = "name";
        public static final String DETAILS = "details";
        public static final String FORMAT = "format";
        public static final String IMAGE = "image";

        public static final String IMAGE_SIZE = "image_size";
        public static final String LINE1 = "line1";
        public static final String FONT1_NAME = "font1_name";
        public static final String FONT1_STYLE = "font1_style";
        public static final String FONT1_SIZE = "font1_size";

        public static final String LINE2 = "line2";
        public static final String FONT2_NAME = "font2_name";
        public static final String FONT2_STYLE = "font2_style";
        public static final String FONT2_SIZE = "font2_size";

        public static final String COPIES = "copies";
        public static final String PRINTED_DATE = "printed_date";
        public static final String LAST_ACCESS = "last_access";
        public static final String LINKED_DATA = "linked_data";
    }


    static {
        // The root maps to NO_MATCH, so any unregistered path matches nothing and reaches the
        // throwing default branches. "#" accepts only digits, so "layouts/abc" is not matched.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.selsabex.selsabex.provider", "layouts", LAYOUTS);
        sUriMatcher.addURI("com.selsabex.selsabex.provider", "layouts/#", LAYOUT_ID);

        sUriMatcher.addURI("com.selsabex.selsabex.provider", "stencils", STENCILS);
        sUriMatcher.addURI("com.selsabex.selsabex.provider", "stencils/#", STENCIL_ID);

        sUriMatcher.addURI("com.selsabex.selsabex.provider", "logs", LOGS);
        sUriMatcher.addURI("com.selsabex.selsabex.provider", "logs/#", LOG_ID);
    }
}
