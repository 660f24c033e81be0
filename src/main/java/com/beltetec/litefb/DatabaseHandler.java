/*
 * Stores the lock screen's pattern, pass type and hint in one SQLite table through
 * SQLiteOpenHelper. The helper creates the table on first open, and on a version change it drops
 * and recreates the table, so saved rows are lost. Callers add a row with addInfoApp, read every
 * row back as AppDataEntity objects with getAppInfo, and remove all rows with deleteAppInfo.
 * Nothing in the class limits the table to a single row.
 */
package com.beltetec.litefb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which discards every stored row before
     * recreating the table.
     */
    private final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "appLock";
    private Context context;
    private final static String TABLE_APP_LOCK_INFO = "app_lock_info";
    private final static String KEY_ID = "id";
    private final static String PATTERN_PASS = "pattern_pass";
    private final static String TYPE_PASS = "type_pass";
    private final static String HINT_PASSWORD = "hint_password";


    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert leaves it
        // out, as addInfoApp does.
        String CREATE_INFO_APP_TABLE = "CREATE TABLE " + TABLE_APP_LOCK_INFO + "(" + KEY_ID + " INTEGER PRIMARY KEY," + PATTERN_PASS + " TEXT," + TYPE_PASS + " TEXT," + HINT_PASSWORD + " TEXT" + ")";
        db.execSQL(CREATE_INFO_APP_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_LOCK_INFO);
        onCreate(db);
    }

    public void addInfoApp(AppDataEntity appDataEntity) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PATTERN_PASS, appDataEntity.getPatternPass());
        values.put(TYPE_PASS, appDataEntity.getTypePass());
        values.put(HINT_PASSWORD, appDataEntity.getHint());
        // No id is put, so each call adds a new row instead of replacing one, and calling it twice
        // leaves two rows.
        db.insert(TABLE_APP_LOCK_INFO, null, values);
        db.close();
    }

    public List<AppDataEntity> getAppInfo(){
        List<AppDataEntity> listLock = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_APP_LOCK_INFO;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Columns are read by position in CREATE TABLE order: 0 id, 1 pattern, 2 type, 3 hint. An
        // empty table skips the loop, and the method returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                AppDataEntity appDataEntity = new AppDataEntity();
                appDataEntity.setId(Integer.parseInt(cursor.getString(0)));
                appDataEntity.setPatternPass(cursor.getString(1));
                // type_pass is stored as TEXT but parsed as an int, so "2" becomes 2, while null
                // or non-digit text throws NumberFormatException.
                appDataEntity.setTypePass(Integer.parseInt(cursor.getString(2)));
                appDataEntity.setHint(cursor.getString(3));
                listLock.add(appDataEntity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listLock;
    }

    public void deleteAppInfo() {
        // There is no WHERE clause, so every stored row is removed, not just the first one.
        String deleteQuery = "DELETE FROM " + TABLE_APP_LOCK_INFO;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

}
