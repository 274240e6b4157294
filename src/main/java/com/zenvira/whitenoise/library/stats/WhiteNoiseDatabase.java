/*
 * Keeps one SQLite store of per-sound playback data in three tables: stats holds running totals
 * and pending upload minutes per sound id, sounds holds type, name and color per id, and events
 * holds minutes and flags per id and date. A caller takes the shared instance and calls open with
 * a Context, which builds the helper and a writable handle, and must call close when done; while
 * no handle is open every query returns an empty or zero result. Reads build SQL text, run it
 * through getStatsByQuery or getValuesByWhere and turn the rows into StatsItem objects. Writes go
 * through putStat, which merges into the stored item and then inserts or updates each changed
 * table through putValues. Dates are stored as GMT text in yyyy-MM-dd HH:mm:ss form, so comparing
 * the text orders them in time.
 */
package com.zenvira.whitenoise.library.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WhiteNoiseDatabase {
    public static final String TAG = "WhiteNoiseDatabase";
    /**
     * Created on the first call to sharedInstance and returned by every later call.
     */
    private static WhiteNoiseDatabase _wnDatabase = null;
    /**
     * Passed to the helper: a file at a lower version goes through onUpgrade, and a new file goes
     * through onCreate.
     */
    private static final int VERSION = 3;
    private static final String FILENAME = "whitenoise.db";
    /**
     * Built on the first call to getSqlDateFormatter and then shared by the parse and format
     * helpers, which each set its zone to GMT before use.
     */
    private static SimpleDateFormat _sqlDateFormatter = null;

    /**
     * Both fields stay null until open succeeds and are set back to null by close; every query and
     * write reads _db.
     */
    private DatabaseOpenHelper _dbHelper = null;
    private SQLiteDatabase _db = null;

    private WhiteNoiseDatabase() {
    }

    /**
     * Reads text in the stored pattern as a GMT time. It returns null and logs when the text does
     * not match the pattern or is null.
     */
    public static Date getDateFromSqlDate(String sqlDate) {
        try {
            DateFormat dateFormat = getSqlDateFormatter();
            if (dateFormat == null)
                dateFormat = DateFormat.getDateTimeInstance();

            // The zone is set on each call because the formatter is built without one; GMT keeps
            // stored text independent of the device zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.parse(sqlDate);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse date string: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Gives the current GMT moment from Utils as stored date text.
     */
    public static String getNowSqlDateString() {
        return getSqlDateFromDate(Utils.getGMTDate());
    }

    public static SimpleDateFormat getSqlDateFormatter() {
        if (_sqlDateFormatter == null)
            _sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return _sqlDateFormatter;
    }

    /**
     * Returns an empty string rather than null when formatting fails, for example on a null date.
     */
    public static String getSqlDateFromDate(Date date) {
        try {
            DateFormat dateFormat = getSqlDateFormatter();
            if (dateFormat == null)
                dateFormat = DateFormat.getDateTimeInstance();

            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.format(date);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to format SQL date: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Gets the shared WhiteNoiseDatabase instance.
     *
     * @return a central place to synchronize access to the database.
     */
    public static synchronized WhiteNoiseDatabase sharedInstance() {
        // Because this method locks the class, two threads can't each create an instance.
        if (_wnDatabase == null)
            _wnDatabase = new WhiteNoiseDatabase();
        return _wnDatabase;
    }

    /**
     * The helper's callbacks go through these bridges, which act on the handle SQLiteOpenHelper
     * passes in. That handle is not yet stored in _db while getWritableDatabase is still running.
     */
    private static boolean createTables(final WhiteNoiseDatabase wnDatabase, final SQLiteDatabase db) {
        return wnDatabase.create(db);
    }

    private static boolean upgradeTablesOf(final WhiteNoiseDatabase wnDatabase, final SQLiteDatabase db) {
        return wnDatabase.upgradeTables(db);
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // A null value stays null, and String.format then writes it as the text null inside the
        // quotes.
        if (value == null)
            return null;
        // For example, it's becomes it''s, which SQL reads back as the original text.
        return value.replace("'", "''");
    }

    /**
     * Acts on the stored handle. delStats uses it after dropping events.
     */
    private boolean create() {
        return create(_db);
    }

    private boolean create(SQLiteDatabase db) {
        if (db == null)
            return false;

        // The |= lets every create step run even when an earlier one failed. The result is true
        // when at least one table was created or already existed, since each statement uses IF NOT
        // EXISTS.
        boolean created = false;
        created |= createStatsTable(db);
        created |= createSoundsTable(db);
        created |= createEventsTable(db);

        return created;
    }

    private boolean createEventsTable(SQLiteDatabase db) {
        if (db == null)
            return false;
        try {
            // The composite key allows one row per sound per date text. A second insert of the
            // same pair is ignored by putValues, which then updates the row instead.
            db.execSQL("CREATE TABLE IF NOT EXISTS events ( " +
                    "id TEXT NOT NULL, " +
                    "date TEXT NOT NULL, " +
                    "minutes NUMBER, " +
                    "flags NUMBER, " +
                    "PRIMARY KEY (id, date) " +
                    ")");

        } catch (Exception ex) {
            Log.e(TAG, "Failed to create events table: " + ex.getMessage());
            return false;
        }
        return true;
    }

    private boolean createSoundsTable(SQLiteDatabase db) {
        if (db == null)
            return false;
        try {
            // Keyed on id alone, so each sound has one row of display data.
            db.execSQL("CREATE TABLE IF NOT EXISTS sounds ( " +
                    "id TEXT NOT NULL, " +
                    "type NUMBER, " +
                    "name TEXT, " +
                    "color NUMBER, " +
                    " PRIMARY KEY (id) " +
                    ")");

        } catch (Exception ex) {
            Log.e(TAG, "Failed to create sounds table: " + ex.getMessage());
            return false;
        }
        return true;
    }

    private boolean createStatsTable(SQLiteDatabase db) {
        if (db == null)
            return false;
        try {
            // Keyed on id alone. getTopSounds and getTotalMinutes read total, getUploadStats reads
            // upload, and clearUploadMinutes sets upload back to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS stats ( " +
                    "id TEXT NOT NULL, " +
                    "updated TEXT, " +
                    "plays NUMBER, " +
                    "total NUMBER, " +
                    "upload NUMBER, " +
                    "PRIMARY KEY (id) " +
                    ")");

        } catch (Exception ex) {
            Log.e(TAG, "Failed to stats table: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Drops only the events table. The stats and sounds rows are kept.
     */
    private boolean dropEventsTable() {
        // Unlike the create methods, it works only on the handle stored by open.
        if (_db == null)
            return false;
        try {
            _db.execSQL("DROP TABLE IF EXISTS events");
        } catch (Exception ex) {
            Log.e(TAG, "Failed to drop database: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Changes no schema and returns true for any non-null handle, so onUpgrade logs success after
     * its version step.
     */
    private boolean upgradeTables(SQLiteDatabase db) {
        if (db == null)
            return false;

        return true;
    }

    /**
     * Only the map's keys are used. For each id, upload is set to 0, and the result is the total
     * number of rows changed: two ids that both exist in stats give 2. If any id fails, the method
     * returns 0 even though earlier ids were already cleared. It takes the same map shape that
     * getUploadStats returns.
     */
    public int clearUploadMinutes(Map<String, Long> uploadValues) {
        if (_db == null)
            return 0;

        if (uploadValues == null)
            return 0;

        int numUpdated = 0;
        for (String id : uploadValues.keySet()) {
            try {
                String upload = "UPDATE stats SET upload = 0 WHERE ( id=? )";

                // A fresh statement is compiled for each id, and the id is bound as a parameter,
                // so quotes in ids need no escaping here.
                SQLiteStatement statement = _db.compileStatement(upload);
                statement.bindString(1, String.valueOf(id));
                numUpdated += statement.executeUpdateDelete();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to update flags: " + ex.getMessage());
                return 0;
            }
        }

        return numUpdated;
    }

    /**
     * Returns false when nothing is open. The fields are cleared only after the helper closes
     * without error, and after that isOpen is false.
     */
    public boolean close() {
        if (_dbHelper == null)
            return false;

        try {
            _dbHelper.close();
            _db = null;
            _dbHelper = null;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to close database: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The where and its arguments go straight to SQLiteDatabase.delete, where a null where deletes
     * every row of the table. The result is the count deleted, or 0 on failure.
     */
    public int delByWhere(String where, String[] whereArgs, String tableName) {
        if (_db == null)
            return 0;
        if (tableName == null || tableName.length() == 0)
            return 0;

        try {
            int updated = _db.delete(tableName, where, whereArgs);
            if (updated >= 0)
                return updated;
            else
                Log.e(TAG, "Failed to delete event by where: " + where);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to delete events by where: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * Only events is dropped. create then rebuilds it empty and leaves the existing stats and
     * sounds tables as they are, because each table is created only if missing.
     */
    public boolean delStats() {
        dropEventsTable();
        return create();
    }

    /**
     * Gets events between two dates, inclusive and summarized by sound id.
     *
     * @param startDate the starting date
     * @param endDate   the ending date
     * @return the summarized events, or an empty list if a date is missing
     */
    public List<WhiteNoiseStats.StatsItem> getEventsBetweenDates(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            Log.e(TAG, "Invalid dates for query.");
            return new ArrayList<WhiteNoiseStats.StatsItem>();
        }

        // Sum the minutes for each sound within the date range
        String where = String.format(Locale.US, "date BETWEEN '%s' and '%s'", getSqlDateFromDate(startDate), getSqlDateFromDate(endDate));
        // SUM per events.id gives each sound's minutes within the range under the alias total. The
        // other columns in SELECT * come from one row of each group, as SQLite allows. Events
        // whose id has no sounds row are dropped by the inner join.
        String query = String.format(Locale.US,
                "SELECT *, SUM(events.minutes) AS total FROM events INNER JOIN sounds ON sounds.id = events.id WHERE (%s) GROUP BY events.id ORDER BY events.date",
                where);
        return getStatsByQuery(query);
    }

    public WhiteNoiseStats.StatsItem getEventsByKey(String key) {
        if (key == null || key.length() == 0) {
            Log.e(TAG, "Failed to query stat by null or 0 length key.");
            return null;
        }


        // A key a_b queries id a and date b; with a_b_c the third part is ignored.
        String[] parts = key.split("_");
        if (parts.length < 2) {
            Log.e(TAG, "Failed to query stat by key: Invalid key format. Key should be in 'uid_date' format.");
            return null;
        }

        String id = parts[0];
        String date = parts[1];

        String where = String.format(Locale.US, "id='%s' AND date='%s'",
                escapeSql(id),
                escapeSql(date));

        // A limit of 0 adds no LIMIT. Rows come newest first, and the first one is returned.
        List<WhiteNoiseStats.StatsItem> items = getEventsByWhere(where, 0);
        if (items.size() > 0)
            return items.get(0);

        return null;
    }

    /**
     * The where text is inserted as raw SQL, so callers quote and escape any values themselves. A
     * numResults of 0 or less means no limit.
     */
    public List<WhiteNoiseStats.StatsItem> getEventsByWhere(String where, int numResults) {
        String query = "SELECT * FROM events INNER JOIN sounds ON sounds.id = events.id";

        if (where != null && where.length() > 0)
            query += " WHERE (" + where + ")";

        query += " ORDER BY events.date desc";
        if (numResults > 0)
            query += " LIMIT " + numResults;

        return getStatsByQuery(query);
    }

    public WhiteNoiseStats.StatsItem getNewestEvent(String where) {

        // Also joins stats, so an event is skipped unless its id has both a sounds row and a stats
        // row. Returns null when nothing matches.
        String query = "SELECT * FROM events INNER JOIN sounds ON sounds.id = events.id"
                + " INNER JOIN stats ON stats.id = events.id";

        if (where != null && where.length() > 0)
            query += " WHERE (" + where + ")";

        // date is left unqualified, and of the joined tables only events has that column.
        query += " ORDER BY date desc LIMIT 1";

        List<WhiteNoiseStats.StatsItem> events = getStatsByQuery(query);
        if (events.size() > 0)
            return events.get(0);

        return null;
    }

    public WhiteNoiseStats.StatsItem getOldestEvent() {
        String query = "SELECT * FROM events INNER JOIN sounds ON sounds.id = events.id"
                + " INNER JOIN stats ON stats.id = events.id";


        // Ascending date order with LIMIT 1 picks the earliest event that has both sounds and
        // stats rows.
        query += " ORDER BY events.date LIMIT 1";

        List<WhiteNoiseStats.StatsItem> events = getStatsByQuery(query);
        if (events.size() > 0)
            return events.get(0);

        return null;
    }

    /**
     * Takes a comma-separated list: a,b becomes stats.id='a' OR stats.id='b'. Spaces are not
     * trimmed. A null or empty argument gives an empty list.
     */
    public List<WhiteNoiseStats.StatsItem> getStatsById(String ids) {
        String where;

        List<WhiteNoiseStats.StatsItem> results = new ArrayList<>();
        if (ids == null || ids.length() == 0)
            return results;

        if (ids.contains(",")) {

            // String.split drops trailing empty parts, so a,b, yields two ids.
            String[] array = ids.split(",");
            where = "";
            StringBuilder builder = new StringBuilder(where);
            for (String id : array) {
                if (builder.length() > 0)
                    builder.append(" OR ");

                where = String.format(Locale.US, "stats.id='%s'", escapeSql(id));
                builder.append(where);
            }

            where = builder.toString();
        } else
            where = String.format(Locale.US, "stats.id='%s'", escapeSql(ids));

        // Reads stats joined to sounds, so an id with no sounds row returns nothing. putStat then
        // treats that id as new.
        List<ContentValues> items = getValuesByWhere(where,
                "stats",
                "sounds ON sounds.id = stats.id");
        for (ContentValues item : items)
            results.add(WhiteNoiseStats.StatsItem.fromContentValues(item));

        return results;

    }

    /**
     * Runs raw SQL with no bound arguments. Each row is built by fromCursor and kept only if
     * valid() accepts it; on error, the rows read so far are returned.
     */
    public List<WhiteNoiseStats.StatsItem> getStatsByQuery(String query) {
        List<WhiteNoiseStats.StatsItem> items = new ArrayList<WhiteNoiseStats.StatsItem>();
        if (_db == null)
            return items;

        if (query.length() == 0)
            return new ArrayList<WhiteNoiseStats.StatsItem>();

        items = new ArrayList<WhiteNoiseStats.StatsItem>();
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                WhiteNoiseStats.StatsItem item = WhiteNoiseStats.StatsItem.fromCursor(cursor);
                if (item.valid())
                    items.add(item);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to query stats by where: " + ex.getMessage());
        }

        // Placed after the try, so the cursor is closed after both success and failure.
        Utils.tryCloseHandle(cursor);

        return items;
    }

    /**
     * A negative count becomes 0, which means no limit. Minutes are summed across all dates per
     * sound, largest first, so 5 gives the five sounds played longest.
     */
    public List<WhiteNoiseStats.StatsItem> getTopEventSounds(int numResults) {
        if (numResults < 0)
            numResults = 0;

        String query = "SELECT *, SUM(events.minutes) AS total" +
                " FROM events" +
                " INNER JOIN sounds ON sounds.id = events.id" +
                " GROUP BY events.id" +
                " ORDER BY total desc";

        if (numResults > 0)
            query = String.format(Locale.US, "%s LIMIT %d", query, numResults);

        return getStatsByQuery(query);
    }

    /**
     * Unlike getTopEventSounds, this ranks by the running total stored in stats rather than by
     * summing events.
     */
    public List<WhiteNoiseStats.StatsItem> getTopSounds(int numberOfSounds) {
        if (numberOfSounds < 0)
            numberOfSounds = 0;

        String query = "SELECT * FROM stats" +
                " INNER JOIN sounds ON sounds.id = stats.id" +
                " ORDER BY stats.total desc";

        if (numberOfSounds > 0)
            query = String.format(Locale.US, "%s LIMIT %d", query, numberOfSounds);

        return getStatsByQuery(query);
    }

    /**
     * The argument is bound as a stats id, not read as SQL. An empty string sums total over every
     * row, and a sound id sums that one row.
     */
    public long getTotalMinutes(String where) {
        if (_db == null)
            return 0;

        // Holds the summed total column, whatever unit that column uses.
        long totalHours = 0;
        Cursor cursor = null;
        try {
            String query = "SELECT SUM(total) FROM stats";
            String[] args = null;
            if (where.length() > 0) {
                query += " WHERE (id=?)";
                args = new String[]{where};
            }

            cursor = _db.rawQuery(query, args);
            if (cursor.moveToNext())
                totalHours = cursor.getLong(0);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to sum field 'total': " + ex.getMessage());
        }

        Utils.tryCloseHandle(cursor);
        return totalHours;
    }

    /**
     * Maps each sound id to its pending upload minutes, taking only rows with upload above 0 and
     * skipping empty ids.
     */
    public Map<String, Long> getUploadStats() {
        Map<String, Long> values = new HashMap<String, Long>();
        if (_db == null)
            return values;

        Cursor cursor = null;
        try {
            String query = "SELECT id, upload FROM stats" +
                    " WHERE (upload > 0)";

            cursor = _db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                String soundId = Utils.safeString(cursor.getString(0));
                long minutes = cursor.getLong(1);

                if (soundId.length() > 0)
                    values.put(soundId, minutes);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to query upload stats: " + ex.getMessage());
        }

        Utils.tryCloseHandle(cursor);

        return values;
    }

    /**
     * tableName and innerJoin are pasted in as raw SQL. innerJoin is the text after INNER JOIN,
     * for example sounds ON sounds.id = stats.id.
     */
    public List<ContentValues> getValuesByWhere(String where, String tableName, String innerJoin) {
        List<ContentValues> items = new ArrayList<ContentValues>();
        if (_db == null)
            return items;
        if (tableName == null || tableName.length() == 0)
            return items;

        Cursor cursor = null;
        try {
            String query = String.format(Locale.US, "SELECT * FROM %s", tableName);
            if (innerJoin != null && innerJoin.length() > 0)
                query += String.format(Locale.US, " INNER JOIN %s", innerJoin);

            if (where != null && where.length() > 0)
                query += String.format(Locale.US, " WHERE ( %s )", where);

            cursor = _db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // Columns of null or blob type are left out of the map. When joined tables share a
                // name such as id, the later column's value replaces the earlier one.
                for (int i = 0; i < cursor.getColumnCount(); ++i) {
                    String column_name = cursor.getColumnName(i);
                    if (column_name == null || column_name.length() == 0)
                        continue;

                    int type = cursor.getType(i);
                    if (type == Cursor.FIELD_TYPE_STRING)
                        values.put(column_name, Utils.safeString(cursor.getString(i)));
                    else if (type == Cursor.FIELD_TYPE_INTEGER)
                        values.put(column_name, cursor.getLong(i));
                    else if (type == Cursor.FIELD_TYPE_FLOAT)
                        values.put(column_name, cursor.getFloat(i));
                }

                items.add(values);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to get values: " + ex.getMessage());
            return items;
        }
        Utils.tryCloseHandle(cursor);
        return items;
    }

    public boolean isOpen() {
        return _db != null && _db.isOpen();
    }

    /**
     * Opens or creates the White Noise database. The caller
     * must always close the database when done.
     *
     * @param ctx the context to resolve the base directory for the database
     * @return true if the database was successfully opened, otherwise false.
     */
    public boolean open(Context ctx) {
        // Error if the context is null.
        if (ctx == null)
            throw new IllegalArgumentException("Must open database from valid context with valid name.");
        try {
            // Closes any earlier helper first, so a repeated open replaces the old handle.
            close();

            _dbHelper = new DatabaseOpenHelper(ctx, VERSION, FILENAME);
            // Creates the file if needed and runs onCreate, onUpgrade or onDowngrade according to
            // VERSION before returning the handle.
            _db = _dbHelper.getWritableDatabase();

            boolean opened = isOpen();
            if (opened) {
                Log.i(TAG, "Opened database at " + _db.getPath());
            } else {
                Log.e(TAG, "Failed to open database with name: " + FILENAME);
            }
            return opened;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open database: " + e.getMessage());
        }
        return false;
    }

    /**
     * Loads the stored item by id or starts a new one holding only the id, merges newItem into it,
     * then writes each part that both changed and is valid. Returns false when the merge fails or
     * nothing changed.
     */
    public boolean putStat(final WhiteNoiseStats.StatsItem newItem) {
        if (newItem == null)
            return false;

        // Load existing item
        WhiteNoiseStats.StatsItem existingItem = null;
        List<WhiteNoiseStats.StatsItem> items = getStatsById(newItem.id);
        if (items.size() > 0)
            existingItem = items.get(0);

        // Create a new item if no existing item was found
        if (existingItem == null) {
            existingItem = new WhiteNoiseStats.StatsItem();
            existingItem.id = newItem.id;
        }

        // Merge the new changes into the existing item
        boolean didMerge = existingItem.merge(newItem);
        if (!didMerge)
            return false;

        if (existingItem.changed()) {
            // Put the stats if they have been changed
            String statsWhere = String.format(Locale.US, "id='%s'", escapeSql(existingItem.id));
            if (existingItem.changedStat() && existingItem.validStat()) {
                ContentValues values = existingItem.statValues();
                putValues(values, "stats", statsWhere);
            }

            // Put the sound if it has been changed
            if (existingItem.changedSound() && existingItem.validSound()) {
                ContentValues values = existingItem.soundValues();
                putValues(values, "sounds", statsWhere);
            }

            // Events are keyed by id and date, so the update condition adds the date.
            if (existingItem.changedEvent() && existingItem.validEvent()) {
                statsWhere += String.format(Locale.US, " AND date='%s'",
                        existingItem.date);
                ContentValues values = existingItem.eventValues();
                putValues(values, "events", statsWhere);
            }

            return true;
        }

        return false;
    }

    /**
     * Counts the items for which putStat returned true; null items are skipped by putStat.
     */
    public int putStats(List<WhiteNoiseStats.StatsItem> items) {
        if (items == null)
            return 0;

        int updated = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (putStat(items.get(i)))
                updated++;
        }

        return updated;
    }

    public long putValues(ContentValues values, String tableName) {
        return putValues(values, tableName, "");
    }

    /**
     * Tries an insert first. CONFLICT_IGNORE makes the insert return -1 when the primary key
     * exists, and the same values then update the rows matching where. The result is the new row
     * id or the number of rows updated. With the two-argument overload the where is empty, so the
     * fallback update covers every row of the table.
     */
    public long putValues(ContentValues values, String tableName, String where) {
        if (_db == null)
            return 0;
        if (values == null)
            return 0;
        if (tableName == null || tableName.length() == 0)
            return 0;

        try {
            long inserted = _db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (inserted >= 0)
                return inserted;
            else {
                int updated = _db.updateWithOnConflict(tableName, values, where, null, SQLiteDatabase.CONFLICT_NONE);
                if (updated > 0)
                    return updated;

                Log.e(TAG, "Failed to insert or update values: " + values.toString());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to insert or update values: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * A non-static inner class, so its callbacks can pass the enclosing instance to the static
     * bridges.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context, int version, String dbName) {
            super(context, dbName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet.
            if (createTables(WhiteNoiseDatabase.this, db))
                Log.i(TAG, "Database created at " + db.getPath());
            else
                Log.e(TAG, "Failed to create database at " + db.getPath());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs. Overriding it stops SQLiteOpenHelper's default, which throws on a
            // downgrade, so a newer file still opens with its tables as they are.
            Log.w(TAG, "Downgrading database is not supported. (from version " + oldVersion + " to version " + newVersion + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade to version 3
            if (oldVersion <= 2 && newVersion >= 3) {
                // Drop the old stats table if it exists
                try {
                    // For files at version 2 or below, the whitenoise_stats table is dropped
                    // before the three current tables are created.
                    db.execSQL("DROP TABLE IF EXISTS whitenoise_stats");
                    Log.i(TAG, "Deleted whitenoise_stats for database upgrade from version: " + oldVersion + " to: " + newVersion);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to delete table for for database upgrade from version: " + oldVersion + " to: " + newVersion + " error: " + ex.getMessage());
                }

                // Create the new tables
                if (createTables(WhiteNoiseDatabase.this, db))
                    Log.i(TAG, "Created new tables for database upgrade from version: " + oldVersion + " to: " + newVersion);
                else
                    Log.e(TAG, "Failed to create new tables for database upgrade from version: " + oldVersion + " to: " + newVersion);
            }


            // Runs on every upgrade, after the version 3 step.
            if (upgradeTablesOf(WhiteNoiseDatabase.this, db))
                Log.i(TAG, "Database tables upgraded from version " + oldVersion + " to version " + newVersion + " at " + db.getPath());
            else
                Log.e(TAG, "Failed to upgrade database tables  from version " + oldVersion + " to version " + newVersion + " at " + db.getPath());
        }
    }
}
