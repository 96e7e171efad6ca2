package com.synolix.mathstricks.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's SQLite database "mathstricks.db": the downloaded books and the recommended products.
 * Rows are returned as column name to text value maps.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mathstricks.db";
    /**
     * Raising this runs onUpgrade, which drops both tables, so the downloaded-book list and the
     * recommendations are lost.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getInstance always passes the application context, so no activity is held and the
        // identity check in getInstance works.
        this.context = context;
    }

    /**
     * The one helper of the application. A new application context (a new process, or a new
     * Robolectric application) gets a new helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity: a different application context means a new process or test
        // application, so a new helper is made.
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloaded_books (customer_id TEXT, product_id TEXT PRIMARY KEY, name TEXT, "
                + "image_url TEXT, description TEXT, product_type TEXT, product_link TEXT)");
        db.execSQL("CREATE TABLE recommendations2 (product_id TEXT, name TEXT, href TEXT, image_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS downloaded_books");
        db.execSQL("DROP TABLE IF EXISTS recommendations2");
        onCreate(db);
    }

    /**
     * Runs the given SQL statement as it is.
     */
    public void execSql(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    public List<HashMap<String, String>> rawQuery(String sql) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return readRows(cursor);
    }

    /**
     * Reads the rows of table matching where (null for all); limit -1 reads every row.
     */
    public List<HashMap<String, String>> query(String table, String where, String[] whereArgs, int limit) {
        Cursor cursor = getReadableDatabase().query(table, null, where, whereArgs, null, null, null,
                limit < 0 ? null : String.valueOf(limit));
        return readRows(cursor);
    }

    /**
     * Inserts a row; a row with the same key (downloaded_books.product_id) is replaced.
     */
    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int delete(String table, String where, String[] whereArgs) {
        // A null where deletes every row. Returns the number of rows deleted.
        return getWritableDatabase().delete(table, where, whereArgs);
    }

    private List<HashMap<String, String>> readRows(Cursor cursor) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        try {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    // Every value is read as text, numbers included. A SQL NULL is stored as a
                    // null value under its column name, so the key is still there.
                    row.put(columns[i], cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            // Closed even when reading throws, so no cursor is left open.
            cursor.close();
        }
        return rows;
    }
}
