/*
 * Keeps the app's state in four SQLite tables that have no keys or constraints: the logged-in
 * user, the local VR items, the saved turntable, and the shot and resolution settings. Writes go
 * straight through getWritableDatabase(). Reads go through firstRow or getAllRecords, which turn
 * each cursor row into a HashMap through readRow, so every value comes back as text, the INTEGER
 * vr_number included. Only the first row of the user, device and settings tables is ever read.
 * saveAdvancedSettings keeps its table to one row by deleting before it inserts.
 */
package app.camera.preview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's local SQLite store: the logged-in user, the local VR items, the chosen turntable and
 * the advanced settings. Each row is handed out as a HashMap keyed by its column names.
 */
public class LocalVrDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "asta360.db";
    /**
     * Raising this number makes onUpgrade run on the next open, and onUpgrade drops every table,
     * so the stored user, items, device and settings are lost.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_USER = "user";
    public static final String TABLE_VR = "vr_items";
    public static final String TABLE_DEVICE = "device";
    public static final String TABLE_SETTINGS = "settings";

    // Defaults match AdvancedFragment's and CameraFragment's field defaults
    public static final String DEFAULT_SHOTS = "32";
    /**
     * getResolution returns this while no settings row exists yet or its resolution column is
     * NULL.
     */
    public static final String DEFAULT_RESOLUTION = "0";

    public LocalVrDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first created. Every column is TEXT except
        // vr_number, and no table declares a key, so duplicate rows are accepted.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (login TEXT, uid TEXT, name TEXT, folder TEXT,"
                + " headshot TEXT, capacity TEXT, remaining TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_VR + " (vr_id TEXT, vr_folder TEXT, vr_uid TEXT,"
                + " vr_number INTEGER, vr_title TEXT, vr_description TEXT, vr_create_at TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (name TEXT, address TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (shots TEXT, resolution TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        // Without this call the dropped tables would not come back, and every later query would
        // fail for a missing table.
        onCreate(db);
    }

    //region user

    public void addUser(String login, String uid, String name, String folder, String headshot,
                        String capacity, String remaining) {
        ContentValues values = new ContentValues();
        values.put("login", login);
        values.put("uid", uid);
        values.put("name", name);
        values.put("folder", folder);
        values.put("headshot", headshot);
        values.put("capacity", capacity);
        values.put("remaining", remaining);
        // Each call adds a row and nothing here replaces an earlier one. deleteUsers is the only
        // way to empty the table.
        getWritableDatabase().insert(TABLE_USER, null, values);
    }

    // login, uid, name, folder, headshot, capacity, remaining; empty when nobody is stored
    public HashMap<String, String> getUserDetails() {
        // firstRow returns an empty map, never null, when the table has no rows. Callers can test
        // isEmpty() or get a null for any column.
        return firstRow(TABLE_USER, null, null);
    }

    public void deleteUsers() {
        getWritableDatabase().delete(TABLE_USER, null, null);
    }

    public void updateHeadshot(String headshot) {
        ContentValues values = new ContentValues();
        values.put("headshot", headshot);
        // A null where clause updates every row in the user table, not one chosen user.
        getWritableDatabase().update(TABLE_USER, values, null, null);
    }

    public void updateUserName(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        getWritableDatabase().update(TABLE_USER, values, null, null);
    }

    //endregion

    //region VR items

    public void addVr(String vrId, String folderPath, String uid, int number, String title,
                      String description, String createdAt) {
        ContentValues values = new ContentValues();
        values.put("vr_id", vrId);
        values.put("vr_folder", folderPath);
        values.put("vr_uid", uid);
        values.put("vr_number", number);
        values.put("vr_title", title);
        values.put("vr_description", description);
        values.put("vr_create_at", createdAt);
        // vr_number is stored as INTEGER but read back by readRow with getString, so 3 comes back
        // as "3".
        getWritableDatabase().insert(TABLE_VR, null, values);
    }

    // Every item, oldest first
    public ArrayList<HashMap<String, String>> getAllRecords() {
        ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
        // Ordering by the implicit rowid gives insertion order, because each new rowid is larger
        // than every remaining one.
        Cursor cursor = getReadableDatabase().query(TABLE_VR, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            records.add(readRow(cursor));
        }
        // The cursor is closed once all rows have been copied into maps, since the maps keep no
        // link to it.
        cursor.close();
        return records;
    }

    // vr_folder, vr_number, vr_title, vr_description, vr_create_at (and vr_id, vr_uid)
    public HashMap<String, String> getVrDetails(String vrId) {
        // vr_id is not unique. If two rows share an id, this returns the one with the lowest
        // rowid, while deleteVrItem and updateVr act on all of them.
        return firstRow(TABLE_VR, "vr_id=?", new String[]{vrId});
    }

    public void deleteVrItem(String vrId) {
        getWritableDatabase().delete(TABLE_VR, "vr_id=?", new String[]{vrId});
    }

    public void updateVr(String vrId, String title, String description) {
        ContentValues values = new ContentValues();
        values.put("vr_title", title);
        values.put("vr_description", description);
        // The id is bound as a ? argument rather than joined into the SQL. An id that matches no
        // row changes nothing and raises no error.
        getWritableDatabase().update(TABLE_VR, values, "vr_id=?", new String[]{vrId});
    }

    //endregion

    //region turntable

    // name, address; empty when none is saved
    public HashMap<String, String> getDeviceDetails() {
        // Only the lowest rowid is returned, so a newly saved device is read back only once
        // deleteDevice has cleared the earlier row.
        return firstRow(TABLE_DEVICE, null, null);
    }

    public void saveDevice(String name, String address) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        getWritableDatabase().insert(TABLE_DEVICE, null, values);
    }

    public void deleteDevice() {
        getWritableDatabase().delete(TABLE_DEVICE, null, null);
    }

    //endregion

    //region advanced settings

    // "16", "32" or "64"
    public String getShotsNum() {
        // A missing row gives an empty map, so get returns null and DEFAULT_SHOTS is used. A NULL
        // stored value takes the same path.
        String shots = firstRow(TABLE_SETTINGS, null, null).get("shots");
        return shots == null ? DEFAULT_SHOTS : shots;
    }

    // "0" medium, "1" high
    public String getResolution() {
        String resolution = firstRow(TABLE_SETTINGS, null, null).get("resolution");
        return resolution == null ? DEFAULT_RESOLUTION : resolution;
    }

    // One settings row, replaced on each save
    public void saveAdvancedSettings(String shots, String resolution) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps the table to a single row. Between the delete and the insert, a
        // reader would see the defaults, because the two steps share no transaction.
        db.delete(TABLE_SETTINGS, null, null);
        ContentValues values = new ContentValues();
        values.put("shots", shots);
        values.put("resolution", resolution);
        db.insert(TABLE_SETTINGS, null, values);
    }

    //endregion

    // The first row of a table (by rowid) as column name -> text, empty when there is none
    private HashMap<String, String> firstRow(String table, String selection, String[] args) {
        HashMap<String, String> row = new HashMap<String, String>();
        // The limit "1" with the rowid order returns only the oldest matching row. selection and
        // args pass straight to query, so null for both means the whole table.
        Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null,
                "rowid", "1");
        // On an empty cursor moveToFirst is false, and the fresh empty map is returned unchanged.
        if (cursor.moveToFirst()) {
            row = readRow(cursor);
        }
        cursor.close();
        return row;
    }

    private HashMap<String, String> readRow(Cursor cursor) {
        HashMap<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Every column is read as text. A NULL column puts its name in the map with a null
            // value, so get cannot tell it apart from an absent column.
            row.put(cursor.getColumnName(i), cursor.getString(i));
        }
        return row;
    }
}
