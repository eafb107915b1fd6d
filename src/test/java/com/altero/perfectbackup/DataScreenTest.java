/*
 * Shared helpers for the data backup and restore tests. Rows are read through the screen's list
 * adapter as MainItem objects, and row views are built fresh to read their visibility. Backup
 * databases under DATABASE are read as tables of strings. After each test the clock app folder,
 * which some tests create, is removed again.
 */
package com.altero.perfectbackup;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.altero.perfectbackup.domain.MainItem;

import org.junit.After;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data backup and restore screens: their rows, bottom menu and the databases they write.
 */
public abstract class DataScreenTest extends AppTest {
	static final File DATABASE = new File(BACKUPS, ".database");
	/** The data folder of the phone's clock app, where alarms are archived from and restored to. */
	static final File CLOCK = new File("/data/data/com.android.deskclock");

	@After
	public void removeClockApp() {
		// File.delete only removes empty folders, so the deepest folder goes first. A missing or
		// non-empty folder is left in place without an error.
		CLOCK.delete();
		CLOCK.getParentFile().delete();
		CLOCK.getParentFile().getParentFile().delete();
	}

	static ListView rows(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	static MainItem item(Activity screen, int row) {
		return (MainItem) rows(screen).getAdapter().getItem(row);
	}

	static int shown(Activity screen, int row, int view) {
		// A null convertView makes the adapter build a new row, so the visibility reflects the
		// item's state at the moment of the call.
		return rows(screen).getAdapter().getView(row, null, rows(screen)).findViewById(view).getVisibility();
	}

	static void tapRow(Activity screen, int row) {
		// No view is passed, so the list's click handling has to work from the position alone.
		rows(screen).performItemClick(null, row, row);
	}

	static List<List<String>> table(String db, String table) {
		SQLiteDatabase database = SQLiteDatabase.openDatabase(new File(DATABASE, db).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = database.query(table, null, null, null, null, null, null);
		List<List<String>> rows = new ArrayList<List<String>>();
		// The first row is the column names. Blob cells become Arrays.toString text, so bytes 1 to
		// 4 give [1, 2, 3, 4]. Other cells go through getString, and null stays null.
		rows.add(Arrays.asList(c.getColumnNames()));
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.add(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? Arrays.toString(c.getBlob(i)) : c.getString(i));
			}
			rows.add(row);
		}
		c.close();
		database.close();
		return rows;
	}
}
