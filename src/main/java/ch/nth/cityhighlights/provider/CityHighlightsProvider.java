/*
 * A ContentProvider over one SQLite database whose table schemas live in the TABLES map. onCreate
 * creates each table from that map, and the table, selection and args helpers turn a uri path into
 * a table plus an optional column filter. query, delete and update combine that filter with the
 * caller's selection; insert replaces on a key conflict, and bulkInsert wraps its inserts in one
 * transaction. The static helpers build uris, read cursor rows into model objects and store
 * backend JSON arrays, so the models share one path into the provider.
 */
package ch.nth.cityhighlights.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import ch.nth.cityhighlights.util.Utils;

// Uris: content://AUTHORITY/<table> or content://AUTHORITY/<table>/<column>/<value> (rows where column = value)
public class CityHighlightsProvider extends ContentProvider {
    public static final String AUTHORITY = "ch.nth.cityhighlights.provider";
    /**
     * Maps a table name to its column definitions in comma-separated "name TYPE" form. columns()
     * splits on commas and cuts at the first space, so a definition must not contain a comma or
     * start with a space.
     */
    private static final Map<String, String> TABLES = new HashMap<>();

    static {
        TABLES.put("countries", "id INTEGER PRIMARY KEY,name TEXT");
        TABLES.put("cities", "id INTEGER PRIMARY KEY,countryId INTEGER,name TEXT,nameEn TEXT,latitude REAL,longitude REAL");
        TABLES.put("city_managers", "id INTEGER PRIMARY KEY,cityId INTEGER,name TEXT,highlightIds TEXT");
        TABLES.put("highlights", "id TEXT PRIMARY KEY,cityId INTEGER,title TEXT,categoryRefId INTEGER,latitude REAL,"
                + "longitude REAL,rate REAL,favorite INTEGER,picture TEXT,search TEXT");
        TABLES.put("coupons", "id INTEGER PRIMARY KEY,cityId INTEGER,title TEXT,latitude REAL,longitude REAL,"
                + "validUntil INTEGER,used INTEGER,favorite INTEGER,picture TEXT,search TEXT");
        TABLES.put("favorites_groups", "id INTEGER PRIMARY KEY,cityId INTEGER,name TEXT,type TEXT,token TEXT,highlightIds TEXT");
        TABLES.put("favorite_locations", "id TEXT PRIMARY KEY,cityId INTEGER,title TEXT,address TEXT,latitude REAL,"
                + "longitude REAL,timeCreated INTEGER");
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade means a change to TABLES reaches only newly created
        // databases.
        mHelper = new SQLiteOpenHelper(getContext(), "cityhighlights.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, String> t : TABLES.entrySet()) {
                    db.execSQL("CREATE TABLE " + t.getKey() + " (" + t.getValue() + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        return true;
    }

    private static List<String> columns(String table) {
        List<String> cols = new ArrayList<>();
        // Example: "id INTEGER PRIMARY KEY,name TEXT" gives [id, name].
        for (String def : TABLES.get(table).split(",")) {
            cols.add(def.substring(0, def.indexOf(' ')));
        }
        return cols;
    }

    private static String table(Uri uri) {
        String t = uri.getPathSegments().get(0);
        // Rejecting names outside TABLES keeps unknown tables out of the SQL that is built from
        // this segment.
        if (!TABLES.containsKey(t)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return t;
    }

    private static String selection(Uri uri, String selection) {
        List<String> s = uri.getPathSegments();
        // Two-segment uris such as /cities/7 are treated as unfiltered; only the
        // table/column/value form adds a filter.
        if (s.size() < 3) {
            return selection;
        }
        // The column name goes into the SQL text, so it is checked against the table's columns;
        // the value itself is passed as a bound argument.
        if (!columns(table(uri)).contains(s.get(1))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Example: /highlights/cityId/5 with selection "favorite=1" gives "cityId=? AND
        // (favorite=1)". The parentheses keep an OR inside the caller's selection from escaping
        // the column filter.
        return s.get(1) + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] args) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3) {
            return args;
        }
        List<String> a = new ArrayList<>(Arrays.asList(args == null ? new String[0] : args));
        // The uri value goes first because its placeholder leads the combined selection; the
        // caller's arguments follow in order.
        a.add(0, s.get(2));
        return a.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String t = table(uri);
        // CONFLICT_REPLACE removes a row with the same primary key and inserts the new one, so
        // re-stored backend data overwrites instead of failing; -1 marks a failed insert.
        long row = mHelper.getWritableDatabase().insertWithOnConflict(t, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The returned uri filters on id; values without an id produce the path segment "null".
        return row < 0 ? null : uri(t, "id", values.get("id"));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        // insert asks the same helper for its writable database, so its inserts join this
        // transaction. An exception skips setTransactionSuccessful, and endTransaction then rolls
        // all of them back.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // Only inserts that returned a uri are counted, so the result can be below
                // values.length.
                count += insert(uri, v) == null ? 0 : 1;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // With no uri filter and no selection, this deletes every row of the table; storeJson
        // relies on that to replace a whole table.
        return mHelper.getWritableDatabase().delete(table(uri), selection(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection(uri, selection), args(uri, selectionArgs));
    }

    // shared helpers of the models

    public static Uri uri(Object... parts) {
        // Each part goes through String.valueOf and is path-encoded, so uri("cities", "id", 7)
        // ends in /cities/id/7 under this authority.
        Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTHORITY);
        for (Object p : parts) {
            b.appendPath(String.valueOf(p));
        }
        return b.build();
    }

    public static String[] columns(boolean qualified, String table, String... cols) {
        // The array is cloned so the caller's array stays unchanged; with qualified set, "id"
        // becomes "highlights.id" for table highlights.
        String[] out = cols.clone();
        for (int i = 0; qualified && i < out.length; i++) {
            out[i] = table + "." + out[i];
        }
        return out;
    }

    public static <T> ArrayList<T> rows(Context ctx, Uri uri, String[] projection, String selection, String[] args,
                                         String order, Function<Cursor, T> row) {
        ArrayList<T> list = new ArrayList<>();
        // try-with-resources closes the cursor, and a null cursor yields an empty list. Any
        // exception, including one from the row mapper, is logged and ends the loop, keeping the
        // rows read so far.
        try (Cursor c = ctx.getContentResolver().query(uri, projection, selection, args, order)) {
            while (c != null && c.moveToNext()) {
                list.add(row.apply(c));
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return list;
    }

    public static <T> T first(List<T> list) {
        // Returns null on an empty list, so callers check for null.
        return list.isEmpty() ? null : list.get(0);
    }

    public static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // An index of -1 means the column was not projected; null is returned then, the same as
        // for a NULL cell.
        return i < 0 ? null : c.getString(i);
    }

    public static double num(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A column that was not projected reads as 0.
        return i < 0 ? 0 : c.getDouble(i);
    }

    public static List<String> strings(String json) {
        List<String> list = new ArrayList<>();
        try {
            // Null or empty text parses as an empty array; malformed JSON is logged and gives an
            // empty list.
            JSONArray a = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < a.length(); i++) {
                list.add(a.getString(i));
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return list;
    }

    // Stores backend JSON objects (keys = column names) after deleting the rows of replaced (if not null).
    public static int storeJson(Context ctx, Uri replaced, String table, JSONArray items) {
        // The delete runs first and on its own, outside the transaction that bulkInsert opens
        // afterwards.
        if (replaced != null) {
            ctx.getContentResolver().delete(replaced, null, null);
        }
        List<String> cols = columns(table);
        ContentValues[] values = new ContentValues[items.length()];
        for (int i = 0; i < values.length; i++) {
            JSONObject o = items.optJSONObject(i);
            ContentValues v = values[i] = new ContentValues();
            for (String k : cols) {
                // The search column is filled from the lower-cased title, with Locale.ROOT keeping
                // the result locale-independent; a missing title gives "". Other columns take the
                // JSON key of the same name, and a missing key becomes NULL.
                Object x = k.equals("search") ? o.optString("title").toLowerCase(Locale.ROOT) : o.opt(k);
                if (x == null || x == JSONObject.NULL) {
                    v.putNull(k);
                } else if (x instanceof Boolean) {
                    // Booleans are bound as SQLite integers 1 and 0, so a selection such as
                    // favorite=1 matches.
                    v.put(k, (Boolean) x);
                } else {
                    // Every other value is stored as text; SQLite column affinity turns numeric
                    // text such as "5" back into a number in INTEGER and REAL columns.
                    v.put(k, x.toString());
                }
            }
        }
        // The result is the count of rows actually inserted, which DataLoadingService uses as
        // progress steps.
        return ctx.getContentResolver().bulkInsert(uri(table), values);
    }
}
