/*
 * Wraps one SQLite database file with a single connection held in a static field, so every
 * instance shares it and opening on one replaces any other's. Callers must call openDB or
 * openReadableDB first, because every other method quietly does nothing while no connection is
 * open. openDB starts a transaction that holds all writes until transactionDB or closeDB commits
 * them. onCreate and onUpgrade are empty, so tables exist only through createTable or executeSql.
 */
package com.altero.perfectbackup.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PerfectBackupDB extends SQLiteOpenHelper {
    
    /**
     * Used by createTable(String[]), getAllContents and inset, so setTableName must run before
     * them; it starts empty.
     */
    private String tableName = "";
    /**
     * Static like _db, so the transaction state belongs to the shared connection, not to one
     * instance.
     */
    private static boolean transactioned = false;
    static SQLiteDatabase _db = null;

    public PerfectBackupDB(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    public void setTableName(String tName) {
        tableName = tName;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void createTable(String[] columns) {
        if (_db != null) {
            // Every column is typed TEXT; for table "apps" and columns {"name", "size"} this
            // builds "CREATE TABLE apps (name TEXT, size TEXT)".
            String createSql = "CREATE TABLE " + tableName + " (";
            for (int i = 0; i < columns.length; i++) {
                if (i == columns.length - 1) {
                    createSql += (columns[i] + " TEXT");
                } else {
                    createSql += (columns[i] + " TEXT, ");
                }
            }
            createSql += ")";
            _db.execSQL(createSql);
        }
    }

    public void createTable(String sql) {
        if (_db != null) {
            _db.execSQL(sql);
        }
    }

    public void executeSql(String sql) {
        if (_db != null) {
            _db.execSQL(sql);
        }
    }

    public Cursor getAllContents() {
        Cursor mCursor = null;
        if (_db != null) {
            mCursor = _db.query(tableName, null, null, null, null, null, null);
        }
        return mCursor;
    }

    /**
     * The tableName parameter hides the field, so this query reads the named table and not the one
     * set by setTableName, matching rows on its contactId column.
     */
    public Cursor getCursorById(String tableName, int contactId) {
        Cursor mCursor = null;
        if (_db != null) {
            mCursor = _db.query(tableName,
                                null,
                                " contactId = ? ",
                                new String[] { Integer.toString(contactId) },
                                null,
                                null,
                                null);

        }
        return mCursor;
    }

    public void inset(ContentValues value) {
        if (_db != null) {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            long result = _db.insert(tableName, null, value);
            System.out.println(result);
        }
    }

    public void openReadableDB() {
        _db = this.getReadableDatabase();
    }

    public void openDB() {
        _db = this.getWritableDatabase();
        // Inserts are not committed until transactionDB or closeDB ends this transaction.
        _db.beginTransaction();
        
        transactioned = true;
    }

    /**
     * Commits the work done so far and opens a new transaction at once, so long batches can be
     * saved in steps; it does nothing after openReadableDB, which starts no transaction.
     */
    public void transactionDB() {
        if (_db != null && transactioned) {
            _db.setTransactionSuccessful();
            _db.endTransaction();
            _db.beginTransaction();
        }
    }

    public void closeDB() {
        if (_db != null) {
            // The pending transaction is marked successful before it ends, so uncommitted writes
            // are saved rather than rolled back.
            if (transactioned) {
                _db.setTransactionSuccessful();
                _db.endTransaction();
                transactioned = false;
            }
            _db.close();
        }
        // Clearing the shared field makes later calls no-ops until the connection is opened again.
        _db = null;
    }
}
