/*
 * Writes each backup either as a database copy of a content provider or as a tar archive, both
 * under /sdcard/.perfectbackup/.database/. Provider backups query through the ContentResolver and
 * copy every row into a PerfectBackupDB table named after the data. Archive backups load busybox,
 * create the archive's folder, then run the archive command through the root shell from inside the
 * source folder. System folders differ between phones, so the settings and Wi-Fi backups check
 * which path exists before choosing one. Contacts, calls, apps and user data are handed on to
 * ContactsService and UserAppManageService.
 */
package com.altero.perfectbackup.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import com.altero.perfectbackup.db.PerfectBackupDB;

import java.io.File;
import java.util.ArrayList;

/**
 * The data backup screen's rows. Each writes what the matching restore of DataRestoreService
 * reads back: databases of the phone's providers, and busybox tar archives made through the root
 * shell in the folders that the restore extracts into.
 */
public class DataBackupService {
	/**
	 * Root of every backup written here; archive and database names are relative to it, so
	 * .sms/sms.db becomes /sdcard/.perfectbackup/.database/.sms/sms.db.
	 */
	private static final String DATABASE_DIR = "/sdcard/.perfectbackup/.database/";

	public static void backupSysettings(Context context) {
		// Where /dbdata/databases/ exists, the provider's folder is archived by package name from
		// there; otherwise the archive holds the databases folder inside the provider's own data
		// folder. Both end up in the same settings.tar.gz.
		if (new File("/dbdata/databases/").exists()) {
			backupArchive(context, "/dbdata/databases/", ".settings/settings.tar.gz",
					"com.android.providers.settings");
		} else {
			backupArchive(context, "/data/data/com.android.providers.settings/",
					".settings/settings.tar.gz", "databases");
		}
	}

	public static void backupGmail(Context context) {
		backupArchive(context, "/data/system/", ".account/account.tar.gz", "accounts.db");
	}

	public static void backupWiFi(Context context) {
		// Takes /data/wifi/ when it exists and /data/misc/wifi/ otherwise; only
		// wpa_supplicant.conf is archived from it.
		String dir = new File("/data/wifi/").exists() ? "/data/wifi/" : "/data/misc/wifi/";
		backupArchive(context, dir, ".wifi/wifi.tar.gz", "wpa_supplicant.conf");
	}

	public static void backupAlarm(Context context) {
		String dir = DataRestoreService.alarmDir();
		// An empty folder from alarmDir writes no archive at all.
		if (dir.length() > 0) {
			backupArchive(context, dir, ".alarm/alarm.tar.gz", "databases");
		}
	}

	/**
	 * Archives content, taken from within dir, into archive under the database folder.
	 */
	private static void backupArchive(Context context, String dir, String archive, String content) {
		// busybox is loaded before the shell command runs, so busybox_path can be handed to RunSu.
		DataRestoreService.loadBusybox(context);
		File file = new File(DATABASE_DIR + archive);
		// The archive's own folder, such as .wifi/, is created first so the command run inside dir
		// has somewhere to write.
		file.getParentFile().mkdirs();
		DataRestoreService.RunSu(DataRestoreService.busybox_path, dir,
				UserAppManageService.createBackupCMD(file.getAbsolutePath(), content));
	}

	public static void backupSms(Context context) {
		backupProvider(context, Uri.parse("content://sms"), null, ".sms/sms.db", "sms");
	}

	public static void backupBookMarks(Context context) {
		String[] columns = { "title", "url", "visits", "date", "created", "bookmark", "favicon" };
		backupProvider(context, Browser.BOOKMARKS_URI, columns, ".bookmarks/bookmark.db",
				"bookmark");
	}

	/**
	 * Copies every row of uri, with the given columns or all of them, into table of a new
	 * database dbName under the database folder.
	 */
	private static void backupProvider(Context context, Uri uri, String[] columns, String dbName,
			String table) {
		File file = new File(DATABASE_DIR + dbName);
		file.getParentFile().mkdirs();
		// Any earlier backup file is deleted, so the new database holds only the rows of this
		// query.
		file.delete();
		// A null column list asks the provider for all of its columns, as the SMS backup does.
		Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
		PerfectBackupDB db = new PerfectBackupDB(context, file.getAbsolutePath());
		db.openDB();
		db.setTableName(table);
		// The table takes its columns from the cursor, so every row inserted below fills the same
		// names.
		db.createTable(c.getColumnNames());
		ContentValues values = new ContentValues();
		while (c.moveToNext()) {
			// Cleared for each row so no value of the previous row is carried into the next
			// insert.
			values.clear();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Blobs such as a bookmark favicon are kept as bytes; every other field is read
				// with getString, so numbers are stored as their text.
				if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
					values.put(c.getColumnName(i), c.getBlob(i));
				} else {
					values.put(c.getColumnName(i), c.getString(i));
				}
			}
			db.inset(values);
		}
		c.close();
		db.closeDB();
	}

	public static void backupContacts(Context context) {
		ContactsService.backupContacts(context);
	}

	public static void backupCalls(Context context) {
		ContactsService.backupCalls(context);
	}

	/**
	 * Backs up every user app as the manage screen does: its APK into the backup folder's
	 * user_bak.
	 */
	public static void backupAllApps(Context context, SharedPreferences pre) {
		ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
		for (PackageInfo info : UserAppManageService.getAllUserApps(context)) {
			apps.add(info.applicationInfo);
		}
		// Any exception from executeBackup is dropped, so this method always returns normally.
		try {
			UserAppManageService.executeBackup(apps, context, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Archives the data of every user app into /sdcard/.perfectbackup/.userdata/, which
	 * DataRestoreService.restoreUserData extracts.
	 */
	public static void backupUserData(Context context) {
		for (PackageInfo info : UserAppManageService.getAllUserApps(context)) {
			UserAppManageService.backupUserData(context, info.applicationInfo);
		}
	}

	/**
	 * Restarts the phone into recovery through the rebooter.
	 */
	public static void inRecovery(Context context) {
		// The rebooter is run only when efile returns true.
		if (DataRestoreService.efile(context)) {
			DataRestoreService.RunSu(DataRestoreService.rebooter_path, " -recovery");
		}
	}
}
