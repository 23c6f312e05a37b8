package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aventri.test18381.R;
import com.tapcrowd.app.TCApplication;
import com.tapcrowd.app.utils.ApiRecord;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's local database: one SQLite database whose schema is res/raw/schema.sql.
 *
 * <p>The look-ups take a table, a column and a value and match {@code WHERE <column> = ?} with the
 * value bound. The column text is used as written, so it may begin with further conditions, as in
 * {@code "parentId == '0' AND eventid"}. A single-row look-up gives an empty record when no row
 * matches; an SQL NULL reads as null.
 */
public final class Database {

    private static Helper helper;

    private Database() {
    }

    private static final class Helper extends SQLiteOpenHelper {
        private final Context context;

        Helper(Context context) {
            super(context, "tapcrowd.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The schema is split on every semicolon, so no statement in it may contain a
            // semicolon inside a literal or a trigger body.
            try (InputStream in = context.getResources().openRawResource(R.raw.schema)) {
                String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String statement : schema.split(";")) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("schema", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * This is synchronized because the marker and route threads open the database alongside the
     * main thread; only one helper is ever kept.
     */
    public static synchronized SQLiteDatabase getReadableDb() {
        // When the application's context has changed, the old helper is closed and a new one
        // opened on the current context.
        if (helper == null || helper.context != TCApplication.getContext()) {
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(TCApplication.getContext());
        }
        return helper.getWritableDatabase();
    }

    /** The first row where column = value; an empty record when none matches. */
    public static ApiRecord querySingle(String table, String column, String value) {
        List<ApiRecord> rows = select("SELECT * FROM " + table + " WHERE " + column + " = ? LIMIT 1", value);
        return rows.isEmpty() ? new ApiRecord() : rows.get(0);
    }

    /** The first row of a WHERE text with its own placeholders; an empty record when none matches. */
    public static ApiRecord selectFirstWithArgs(String table, String where, String[] args) {
        List<ApiRecord> rows = select("SELECT * FROM " + table + " WHERE " + where + " LIMIT 1", args);
        return rows.isEmpty() ? new ApiRecord() : rows.get(0);
    }

    public static List<ApiRecord> rawQuery(String sql) {
        return select(sql);
    }

    public static List<ApiRecord> selectAll(String table, String column, String value) {
        return select("SELECT * FROM " + table + " WHERE " + column + " = ?", value);
    }

    public static List<ApiRecord> selectAllOrdered(String table, String column, String value, String orderBy) {
        return select("SELECT * FROM " + table + " WHERE " + column + " = ? ORDER BY " + orderBy, value);
    }

    public static int count(String table, String column, String value) {
        return countOf("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", value);
    }

    public static int countTable(String table) {
        return countOf("SELECT COUNT(*) FROM " + table);
    }

    public static int update(String table, ContentValues values, String where) {
        // A null where text updates every row of the table.
        return getReadableDb().update(table, values, where, null);
    }

    public static int update(String table, ContentValues values, String where, String[] args) {
        return getReadableDb().update(table, values, where, args);
    }

    public static long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        return getReadableDb().insert(table, null, values);
    }

    public static int delete(String table, String column, String value) {
        // Only the value is bound; the column text goes into the where clause as written.
        return getReadableDb().delete(table, column + " = ?", new String[]{value});
    }

    /**
     * Asks the data sync for the table's rows again. The data sync is outside this code, so this
     * stand-in keeps the table as it is.
     */
    public static void refreshTable(String table) {
    }

    private static int countOf(String sql, String... args) {
        // A null value gives 0 without running the query, since null cannot be bound as an
        // argument.
        if (Arrays.asList(args).contains(null)) {
            return 0;
        }
        try (Cursor cursor = getReadableDb().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Every row of the query; where columns share a name the first one is kept. A null value matches
     * no row, as {@code = NULL} never holds in SQL.
     */
    private static List<ApiRecord> select(String sql, String... args) {
        List<ApiRecord> rows = new ArrayList<>();
        if (Arrays.asList(args).contains(null)) {
            return rows;
        }
        try (Cursor cursor = getReadableDb().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                ApiRecord row = new ApiRecord();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // With duplicate column names, as in SELECT * over a join, the first
                    // occurrence wins.
                    if (!row.values.containsKey(cursor.getColumnName(i))) {
                        // getString reads every column type as text; SQL NULL gives null.
                        row.values.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
