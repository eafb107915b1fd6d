/*
 * Restores backed-up phone data from fixed folders under /sdcard/.perfectbackup. Bookmarks and SMS
 * are read from SQLite backups through PerfectBackupDB and inserted with the ContentResolver, with
 * SMS checked for duplicates first. Wi-Fi, settings, accounts, alarms and app data are tar.gz
 * archives unpacked by a root shell: loadBusybox must run first to set busybox_path,
 * createRestoreCMD builds the tar command, and RunSu changes into the target folder and runs it.
 * Contacts, calls and APK reinstall go to other services, and reBoot unpacks and runs a bundled
 * rebooter binary.
 */
package com.altero.perfectbackup.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.db.PerfectBackupDB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataRestoreService {
	/**
	 * Set by efile and used by reBoot; it stays empty until efile has run.
	 */
	static String rebooter_path = "";

	// 将备份内容还原
	public static void restoreBookMarks(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// 声明数据库
		PerfectBackupDB db = null;
		// 数据库路径
		String dbName = "/sdcard/.perfectbackup/.database/.bookmarks/bookmark.db";
		try {
			// 获得数据库连接
			db = new PerfectBackupDB(context, dbName);
			// 声明数据库中表对应的表名
			db.setTableName("bookmark");
			// 以只读方式打开数据库
			db.openReadableDB();
			// 获得该数据库中的所有内容
			Cursor c = db.getAllContents();
			// Each row is inserted on its own, so a row that fails to read or insert is printed
			// and skipped while the rest are still restored.
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					try {
						ContentValues values = new ContentValues();
						values.put("title", c.getString(c.getColumnIndex("title")));
						values.put("url", c.getString(c.getColumnIndex("url")));
						values.put("visits", c.getInt(c.getColumnIndex("visits")));
						values.put("date", c.getLong(c.getColumnIndex("date")));
						values.put("created", c.getLong(c.getColumnIndex("created")));
						values.put("bookmark", c.getInt(c.getColumnIndex("bookmark")));
						values.put("favicon", c.getBlob(c.getColumnIndex("favicon")));
						// 插入
						resolver.insert(Browser.BOOKMARKS_URI, values);
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
			}
			if (c != null) {
				c.close();
			}
			db.closeDB();
		} catch (Exception e) {
			if (db != null) {
				db.closeDB();
			}
		}
	}

	public static void restoreSMS(Context context) {
		ContentResolver resolver = context.getContentResolver();
		PerfectBackupDB db = null;
		String dbName = "/sdcard/.perfectbackup/.database/.sms/sms.db";
		try {
			db = new PerfectBackupDB(context, dbName);
			db.setTableName("sms");
			db.openReadableDB();
			// 获得游标
			Cursor c1 = db.getAllContents();
			// Column names come from the backup table, so only columns also accepted by
			// isVerifyType reach the insert; any other column is dropped.
			String[] columns = c1.getColumnNames();
			Uri uri = Uri.parse("content://sms");
			if (c1.getCount() > 0) {
				while (c1.moveToNext()) {
					ContentValues values = new ContentValues();
					// 用于判断短信是否已存在的查询条件
					String verifyStr = "";
					try {
						for (int i = 0; i < columns.length; i++) {
							String key = columns[i];
							String value = c1.getString(i);
							// Each accepted non-null column adds a clause such as ` AND "type" =
							// '1'` to the duplicate check. A null value adds no clause but is
							// still stored as null.
							if (isVerifyType(key)) {
								if (value != null) {
									verifyStr += " AND \"" + key + "\" = " + DatabaseUtils.sqlEscapeString(value);
								}
								if (value == null || isTextType(key)) {
									values.put(key, value);
								} else {
									// Numeric columns are tried as Integer first, with Long as the
									// fallback. For example, a date of "1300000000000" overflows
									// int, so the Integer parse throws and the value is stored as
									// a Long.
									try {
										values.put(key, Integer.valueOf(c1.getString(i)));
									} catch (Exception e) {
										values.put(key, Long.valueOf(c1.getString(i)));
									}
								}
							}
						}
					} catch (Exception e) {
						// 读取失败的短信跳过
						continue;
					}
					// Every clause starts with " AND ", so removing the first four characters
					// leaves a leading space and no leading AND. A row with only null values keeps
					// an empty selection.
					if (verifyStr.length() > 1) {
						verifyStr = verifyStr.substring(4);
					}
					if (!isMessageExists(resolver, uri, verifyStr)) {
						resolver.insert(uri, values);
					}
				}
			}
			c1.close();
			db.closeDB();
		} catch (Exception e) {
			if (db != null) {
				db.closeDB();
			}
		}
	}

	/**
	 * Counts SMS rows matching every stored column value. A null cursor means no match. If the
	 * query throws, the result is true, so that message is not inserted.
	 */
	private static boolean isMessageExists(ContentResolver resolver, Uri uri, String verify) {
		String[] proj = new String[] { "type" };
		Cursor validate;
		try {
			validate = resolver.query(uri, proj, verify, null, null);

			if (validate == null) {
				return false;
			}

			if (validate.getCount() <= 0) {
				validate.close();
				return false;
			}
			validate.close();

			return true;
		} catch (Exception e) {
			Log.i("ELOG", e.toString());
		}

		return true;

	}

	/**
	 * These columns are stored as strings, and every other accepted column is stored as a number.
	 */
	private static boolean isTextType(String key) {
		if (key.equals("address") || key.equals("subject") || key.equals("body") || key.equals("service_center")) {
			return true;
		}
		return false;
	}

	/**
	 * Only these SMS columns are copied and matched, so a column added here is also used in the
	 * duplicate-check selection.
	 */
	private static boolean isVerifyType(String key) {
		if (key.equals("address") || key.equals("date") || key.equals("protocol") || key.equals("read")
				|| key.equals("status") || key.equals("type") || key.equals("reply_path_present")
				|| key.equals("subject") || key.equals("body") || key.equals("service_center") || key.equals("locked")
				|| key.equals("error_code") || key.equals("seen")) {
			return true;
		}
		return false;
	}
    /**
     * Empty until loadBusybox sets it, and RunSu puts it in front of each tar command, so every
     * archive restore calls loadBusybox first.
     */
    static String busybox_path="";
	public static void restoreUserData(Context context) {
		loadBusybox(context);
		// When /dbdata/databases/ exists, all app archives are unpacked there. Otherwise the
		// /data/data/ and Android/data archives go to their two matching folders.
		File db = new File("/dbdata/databases/");
		if (!db.exists()) {
			File data = new File("/sdcard/.perfectbackup/.userdata/data/data/");
			File android_data = new File("/sdcard/.perfectbackup/.userdata/Android/data/");
			// Creating the archive folders keeps listFiles from returning null on a first run. A
			// run with no archives then does nothing.
			if (!data.exists()) {
				data.mkdirs();
			}
			if (!android_data.exists()) {
				android_data.mkdirs();
			}
			File[] datafs = data.listFiles();
			File[] android_datafs = android_data.listFiles();
			if (datafs != null && datafs.length > 0) {
				for (File f : datafs) {
					if (f.getName().endsWith(".tar.gz")) {
						String process = createRestoreCMD(f.getAbsolutePath());
						RunSu(busybox_path,"/data/data/", process);
					}
				}
			}
			if (android_datafs != null && android_datafs.length > 0) {
				for (File f : android_datafs) {
					if (f.getName().endsWith(".tar.gz")) {
						String process = createRestoreCMD(f.getAbsolutePath());
						RunSu(busybox_path,"/sdcard/Android/data/", process);
					}
				}
			}
		} else {
			File data = new File("/sdcard/.perfectbackup/.userdata/data/data/");
			if (!data.exists()) {
				data.mkdirs();
			}
			File[] datafs = data.listFiles();
			if (datafs != null && datafs.length > 0) {
				for (File f : datafs) {
					if (f.getName().endsWith(".tar.gz")) {
						String process = createRestoreCMD(f.getAbsolutePath());
						RunSu(busybox_path,"/dbdata/databases/", process);
					}
				}
			}
		}
	}

	public static void restoreWiFi(Context context) {
		loadBusybox(context);
		File wifi = new File("/data/wifi/");
		// The Wi-Fi data folder differs between devices, so the archive goes into /data/wifi/ when
		// that folder exists and into /data/misc/wifi/ otherwise.
		if (!wifi.exists()) {
			String process = createRestoreCMD("/sdcard/.perfectbackup/.database/.wifi/wifi.tar.gz");
			RunSu(busybox_path,"/data/misc/wifi/", process);
		} else {
			String process = createRestoreCMD("/sdcard/.perfectbackup/.database/.wifi/wifi.tar.gz");
			RunSu(busybox_path,"/data/wifi/", process);
		}
	}

	public static void restoreSysetting(Context context) {
		loadBusybox(context);
		File sys = new File("/dbdata/databases/");
		// The same settings archive goes into /dbdata/databases/ when it exists, and into the
		// settings provider's data folder otherwise.
		if (!sys.exists()) {
			String process = createRestoreCMD("/sdcard/.perfectbackup/.database/.settings/settings.tar.gz");
			RunSu(busybox_path,"/data/data/com.android.providers.settings/", process);
		} else {
			String process = createRestoreCMD("/sdcard/.perfectbackup/.database/.settings/settings.tar.gz");
			RunSu(busybox_path,"/dbdata/databases/", process);
		}
	}

	/**
	 * Returns a tar command with a leading space so that prefixing busybox_path gives "<busybox>
	 * tar ...". Quotes inside the path are escaped: a'b.tar.gz becomes 'a'\''b.tar.gz'. The
	 * archive unpacks relative to the current folder, which RunSu sets.
	 */
	private static String createRestoreCMD(String file) {
		StringBuilder builder = new StringBuilder();
		// 路径加单引号，防止文件名被 shell 解析
		builder.append(" tar -xzpf ").append("'").append(file.replace("'", "'\\''")).append("'");
		return builder.toString();
	}

	public static void restoreContacts(Context context) {
		ContactsService.restoreContacts(context);
	}

	public static void restoreCalls(Context context) {
		ContactsService.restoreCalls(context);
	}

	public static void restoreGmail(Context context) {
		loadBusybox(context);
		String cmd = createRestoreCMD("/sdcard/.perfectbackup/.database/.account/account.tar.gz");
		System.out.println(cmd);
		// Account data is unpacked into /data/system/.
		RunSu(busybox_path,"/data/system/", cmd);
	}

	public static void restoreAlarm(Context context) {
		loadBusybox(context);
		String cmd = createRestoreCMD("/sdcard/.perfectbackup/.database/.alarm/alarm.tar.gz");
		String dir = alarmDir();
		// Without a known clock app there is no folder to extract into.
		if (dir.length() > 0) {
			RunSu(busybox_path, dir, cmd);
		}
	}

	/**
	 * The data folder of the phone's clock app, or "" when none of the known ones is there.
	 */
	static String alarmDir() {
		String des = "";
		File deskClock = new File("/data/data/com.android.deskclock/");
		File motoClock = new File("/data/data/com.motorola.blur.alarmclock/");
		File htcClock = new File("/data/data/com.htc.android.worldclock/");
		File lgClock = new File("/data/data/com.lge.clock/");
		File samsungClock = new File("/data/data/com.sec.android.app.clockpackage/");
		File sonyClock = new File("/data/data/com.sonyericsson.alarm/");
		if (deskClock.exists()) {
			des = "/data/data/com.android.deskclock/";
		}
		if (motoClock.exists()) {
			des = "/data/data/com.motorola.blur.alarmclock/";
		}
		if (htcClock.exists()) {
			des = "/data/data/com.htc.android.worldclock/";
		}
		if (lgClock.exists()) {
			des = "/data/data/com.lge.clock/";
		}
		if (samsungClock.exists()) {
			des = "/data/data/com.sec.android.app.clockpackage/";
		}
		if (sonyClock.exists()) {
			des = "/data/data/com.sonyericsson.alarm/";
		}
		return des;
	}

	/**
	 * Creates the destination first, then copies sourDir into it recursively through a root shell.
	 * The trailing exit lets waitFor return.
	 */
	public static void runnSuCmdBackup(String sourDir, String desDir) {
		Process process = null;
		DataOutputStream os = null;
		try {
			File file = new File(desDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("cp -R " + sourDir + " " + file.getAbsolutePath() + " \n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			System.out.println("失败");
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}

	public static void restoreApp(Context context) {
		// The folder to scan can be changed in the backup_scan_name preference and defaults to the
		// .apkbackup folder. An install failure ends the method silently.
		SharedPreferences pre = context.getSharedPreferences("obmedor_shared", Context.MODE_PRIVATE);
		String path = pre.getString("backup_scan_name", "/sdcard/.perfectbackup/.apkbackup/");
		File file = new File(path);
		ArrayList<File> list = DataFinishService.loadAppFromSD(file);
		if (list != null && list.size() > 0) {
			ArrayList<String> paths = new ArrayList<String>();
			for (File f : list) {
				paths.add(f.getAbsolutePath());
			}
			try {
				SoftInstallService.install(paths, context, null, null);
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * busybox_path is set before the existence check, so a binary already unpacked is reused.
	 * chmodDefault runs on every call, even when copying the resource failed.
	 */
	static void loadBusybox(Context ctx) {
		try {
			File file = getRawDir(ctx);
			busybox_path = file.getAbsolutePath() + "/busybox";
			File busybox = new File(busybox_path);
			if (busybox.exists()) {
				return;
			}
			InputStream inputStream = ctx.getResources().openRawResource(R.raw.busybox);
			// The whole resource is read with a single read into a buffer sized by available().
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			inputStream.close();
			FileOutputStream fos = new FileOutputStream(busybox_path);
			fos.write(bytes);
			fos.close();
		} catch (Exception e) {
		}
		chmodDefault(busybox_path);
	}

	private static File getRawDir(Context ctx) {
		// Clearing write access for everyone and then granting it to the owner leaves the folder
		// writable only by this app.
		File dir = ctx.getDir("raw", Context.MODE_PRIVATE);
		dir.setWritable(false, false);
		dir.setWritable(true, true);
		return dir;
	}

	/**
	 * Runs chmod 755 on the path as root and reads only the first error line. No error output
	 * counts as success. A line with "not allowed to su" or "denied" gives false, and so does an
	 * exception.
	 */
	private static boolean chmodDefault(String path) {
		boolean allowed;
		try {

			Process process = Runtime.getRuntime().exec("su");

			OutputStream outputStream = process.getOutputStream();

			DataOutputStream os = new DataOutputStream(
					outputStream);

			os.writeBytes("chmod 755 " + path + "\n");

			os.writeBytes("exit\n");

			os.flush();

			os.close();

			process.waitFor();

			InputStream linput = process.getErrorStream();

			DataInputStream ldinput = new DataInputStream(linput);

			String line = ldinput.readLine();

			process.destroy();

			if (line == null) {

				allowed = true;

			} else {

				if ((line.contains("not allowed to su")) || (line.contains("denied"))) {

					allowed = false;

				} else

					allowed = true;

			}

		} catch (Exception e) {

			allowed = false;

		}

		return allowed;

	}

	/**
	 * The cd must come before the command because tar unpacks into the current folder. The exit
	 * ends the su shell so waitFor can return. Failures are ignored.
	 */
	static void RunSu(String prefix, String parentDir, String cmd) {

		try {

			Process process = Runtime.getRuntime().exec("su");

			OutputStream outputStream = process.getOutputStream();

			DataOutputStream os = new DataOutputStream(
					outputStream);

			os.writeBytes("cd " + parentDir + "\n");

			System.out.println(prefix + cmd + "\n");

			os.writeBytes(prefix + cmd + "\n");

			os.writeBytes("exit\n");

			os.flush();

			os.close();

			process.waitFor();

			process.destroy();

		} catch (Exception e) {

		}

	}

	/**
	 * Same as the other RunSu but without a folder change, for commands that do not depend on the
	 * current folder.
	 */
	static void RunSu(String prefix, String cmd) {

		try {

			Process process = Runtime.getRuntime().exec("su");

			OutputStream outputStream = process.getOutputStream();

			DataOutputStream os = new DataOutputStream(
					outputStream);

			os.writeBytes(prefix + cmd + "\n");

			os.writeBytes("exit\n");

			os.flush();

			os.close();

			process.waitFor();

			process.destroy();

		} catch (Exception e) {

		}

	}

	/**
	 * The reboot is attempted only when efile unpacked the binary and chmod reported success.
	 */
	public static void reBoot(Context context) {

		if (efile(context)) {

			RunSu(rebooter_path, " -reboot");

		}

	}

	/**
	 * Sets rebooter_path and unpacks the binary again whenever the file is missing or shorter than
	 * 100 bytes. A failed copy returns false, and otherwise the result of chmodDefault is
	 * returned.
	 */
	public static boolean efile(Context context) {

		File dir = getRawDir(context);

		rebooter_path = dir.getAbsolutePath() + "/rebooter";

		try {

			File rebooter = new File(rebooter_path);

			if (!rebooter.isFile() || rebooter.length() < 100L) {

				InputStream inputStream = context.getResources()
						.openRawResource(R.raw.rebooter);

				byte[] bytes = new byte[inputStream.available()];

				inputStream.read(bytes);

				FileOutputStream fos = new FileOutputStream(
						rebooter_path);

				fos.write(bytes);

				fos.close();

				inputStream.close();

			}

		} catch (Exception e) {

			return false;

		}

		return chmodDefault(rebooter_path);

	}
}
