/*
 * Backs each URI path with an in-memory SQLite table that gains a column for every new inserted or
 * projected key, so it accepts any path and column name.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the phone's contacts, call log, SMS and browser bookmark providers. It keeps the
 * rows inserted under each URI path in a table of its own (in memory), with the columns they
 * bring, and answers queries of that path with their projection, selection and arguments. A path
 * that no row was inserted under answers with no rows.
 */
public class PhoneProvider extends ContentProvider {
	private static final List<PhoneProvider> registered = new ArrayList<PhoneProvider>();
	private SQLiteDatabase db;

	/**
	 * Registers one empty provider for each of the phone's authorities that the app uses, in place
	 * of those registered before.
	 */
	public static void register() {
		shutdownAll();
		for (String authority : new String[] { "com.android.contacts", "call_log", "sms", "browser" }) {
			registered.add(Robolectric.setupContentProvider(PhoneProvider.class, authority));
		}
	}

	/**
	 * Closes the tables of the registered providers, as the phone does when it shuts down.
	 */
	public static void shutdownAll() {
		for (PhoneProvider provider : registered) {
			provider.shutdown();
		}
		registered.clear();
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	private static String table(Uri uri) {
		return "t" + uri.getPath().replaceAll("[^A-Za-z0-9]", "_");
	}

	private Set<String> columns(String table) {
		Set<String> names = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(1));
		}
		c.close();
		return names;
	}

	/**
	 * Adds the columns of values that table lacks, each typed as its value is, as the phone's
	 * providers type theirs.
	 */
	private void addColumns(String table, Set<String> have, ContentValues values) {
		for (String name : values.keySet()) {
			if (have.add(name)) {
				Object value = values.get(name);
				String type = value instanceof Number ? "INTEGER" : value instanceof byte[] ? "BLOB" : "TEXT";
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + name + "\" " + type);
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		addColumns(table, columns(table), values);
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = table(uri);
		Set<String> have = columns(table);
		if (have.isEmpty()) {
			return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
		}
		if (projection != null) {
			ContentValues wanted = new ContentValues();
			for (String name : projection) {
				wanted.putNull(name);
			}
			// Projected columns the table lacks are added as TEXT and read back as null, rather
			// than failing the query as fixed-schema providers would.
			addColumns(table, have, wanted);
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		return columns(table).isEmpty() ? 0 : db.delete(table, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		return columns(table).isEmpty() ? 0 : db.update(table, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null, where the phone's providers give a MIME type for their URIs.
		return null;
	}
}
