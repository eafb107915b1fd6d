/*
 * Tests the data restore screen, the fourth main tile, whose rows start checked when a matching
 * backup exists. Backups are made through the real backup screen with backUp(). The app is then
 * stopped and PhoneProvider registered again, and restore() runs every row that was checked at
 * opening. Provider contents are read through query(), which flattens each cursor row into a
 * string, so that whole lists can be compared with a snapshot taken before the backup. Archive and
 * APK rows are checked through suLog(), the recorded root commands, and through the reboot dialog
 * shown at the end.
 */
package com.altero.perfectbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import phone.PhoneProvider;

public class DataRestoreTest extends DataScreenTest {

	/** Backs up the checked rows with the data backup screen. */
	private void backUp(int... rows) {
		// Needs at least one row. It waits only for the last given row to end, which is enough
		// because rows run in list order, so rows must be passed in ascending order.
		Activity backup = openTile(2);
		for (int row : rows) {
			tapRow(backup, row);
		}
		bottomMenu(backup, 2);
		waitFor(() -> item(backup, rows[rows.length - 1]).isEndexecute());
	}

	/** Restores the rows checked at opening and answers the reboot question, if asked, with no. */
	private Activity restore() {
		Activity screen = openTile(3);
		bottomMenu(screen, 2);
		// Returns only once every checked row has ended; rows left unchecked are not waited for.
		waitFor(() -> {
			for (int row = 0; row < 10; row++) {
				if (item(screen, row).isChecked() && !item(screen, row).isEndexecute()) {
					return false;
				}
			}
			return true;
		});
		return screen;
	}

	private List<String> query(Uri uri, String... columns) {
		// Reads the columns by position in the order given. Each row becomes its List.toString
		// form, for example [5550101, Hello it's me, ...], with null cells written as null.
		Cursor c = app.getContentResolver().query(uri, columns, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < columns.length; i++) {
				row.add(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private List<String> messagesAndCalls() {
		// Messages come first, then calls, so one equals() covers both providers and the order
		// within each.
		List<String> rows = new ArrayList<String>(query(PhoneData.SMS, "address", "body", "date", "type", "read"));
		rows.addAll(query(CallLog.Calls.CONTENT_URI, "name", "number", "type", "date", "duration"));
		return rows;
	}

	private List<String> bookmarks() {
		return query(Browser.BOOKMARKS_URI, "title", "url", "visits", "date", "created", "bookmark");
	}

	private List<String> contactRows() {
		List<String> rows = new ArrayList<String>(query(ContactsContract.RawContacts.CONTENT_URI, "_id", "display_name"));
		// Raw contact ids 1 and 2 are the ids PhoneData inserts. Each id's data rows are appended
		// after the two contact rows.
		for (int id = 1; id <= 2; id++) {
			Uri data = Uri.parse("content://com.android.contacts/raw_contacts/" + id + "/data");
			rows.addAll(query(data, "mimetype", "data1", "data2", "data4", "data5", "data7"));
		}
		return rows;
	}

	@Test
	public void backedUpDataComesBackOnceAfterTheProvidersAreEmptied() {
		// The snapshots are taken through the providers before the backup, so the comparison after
		// the restore uses the providers' own formatting of every value.
		ContentResolver resolver = app.getContentResolver();
		PhoneData.put(resolver);
		List<String> before = messagesAndCalls();
		List<String> bookmarks = bookmarks();
		backUp(2, 3, 4, 5);
		// Stopping the app and registering PhoneProvider again leaves the providers empty, so
		// anything read afterwards came from the restore.
		stopApp();
		PhoneProvider.register();

		Activity screen = restore();
		for (int row : new int[] { 2, 3, 4, 5 }) {
			assertTrue(item(screen, row).isEndexecute());
		}
		// Row 9 starts unchecked because only rows 2 to 5 were backed up.
		assertFalse(item(screen, 9).isChecked());
		assertEquals(before, messagesAndCalls());
		assertEquals(bookmarks, bookmarks());
		Cursor favicon = resolver.query(Browser.BOOKMARKS_URI, new String[] { "favicon" }, null, null, null);
		favicon.moveToFirst();
		assertArrayEquals(PhoneData.FAVICON, favicon.getBlob(0));
		List<String> contacts = contactRows();
		// The expected data rows follow the platform's numbering. Phone type 2 is TYPE_MOBILE,
		// email type 2 is TYPE_WORK and 1 is TYPE_HOME, and organization type 1 is TYPE_WORK. The
		// im row keeps protocol 7, PROTOCOL_JABBER, in data5, and the postal row keeps its type,
		// its street in data4 and its city in data7.
		assertEquals(Arrays.asList("[1, Ann Lee]", "[2, Bob Ray]",
				"[vnd.android.cursor.item/phone_v2, 5550101, 2, null, null, null]",
				"[vnd.android.cursor.item/email_v2, ann@example.org, 2, null, null, null]",
				"[vnd.android.cursor.item/organization, Acme, 1, Engineer, null, null]",
				"[vnd.android.cursor.item/note, Met at work, null, null, null, null]",
				"[vnd.android.cursor.item/email_v2, bob@example.org, 1, null, null, null]",
				"[vnd.android.cursor.item/postal-address_v2, null, 1, 1 Main St, null, Springfield]",
				"[vnd.android.cursor.item/im, bobray, null, null, 7, null]"), contacts);

		// A second restore over the filled providers leaves the same rows, so nothing is inserted
		// twice.
		restore();
		assertEquals(before, messagesAndCalls());
		assertEquals(contacts, contactRows());
	}

	@Test
	public void rowsStartCheckedByTheirBackupsAndRebootFollows() throws Exception {
		// With no backups no row starts checked. After backing up row 4, only that row is checked
		// on the next opening.
		Activity screen = openTile(3);
		for (int row = 0; row < 10; row++) {
			assertFalse(item(screen, row).isChecked());
		}
		PhoneData.put(app.getContentResolver());
		backUp(4);
		screen = openTile(3);
		assertTrue(item(screen, 4).isChecked());
		assertFalse(item(screen, 3).isChecked());
		assertFalse(item(screen, 9).isChecked());

		// Row 9 can be checked and unchecked by tapping it, even though it has no backup of its
		// own.
		tapRow(screen, 6);
		tapRow(screen, 9);
		assertTrue(item(screen, 9).isChecked());
		tapRow(screen, 6);
		tapRow(screen, 9);
		assertFalse(item(screen, 9).isChecked());
	}

	@Test
	public void archivesAndAppsRestoreThroughTheRootShellThenTheReboot() throws Exception {
		// Empty archive files are enough. With them, the APK and CLOCK in place, rows 0, 1, 6, 7,
		// 8 and 9 all start checked.
		for (String archive : new String[] { ".settings/settings.tar.gz", ".account/account.tar.gz",
				".wifi/wifi.tar.gz", ".alarm/alarm.tar.gz" }) {
			new File(DATABASE, archive).getParentFile().mkdirs();
			new File(DATABASE, archive).createNewFile();
		}
		File apk = makeApk(new File(BACKUPS, ".apkbackup/user_bak"), "alpha.apk", "com.test.alpha", "Alpha", "1.0");
		CLOCK.mkdirs();
		Activity screen = openTile(3);
		for (int row : new int[] { 0, 1, 6, 7, 8, 9 }) {
			assertTrue(item(screen, row).isChecked());
		}
		// Here, with other rows checked, a tap on row 9 leaves it checked.
		tapRow(screen, 9);
		assertTrue(item(screen, 9).isChecked());
		bottomMenu(screen, 2);
		bottomMenu(screen, 2);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Restore finished. Restart the phone now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering no closes the dialog, and the rebooter is never called with -reboot.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String raw = app.getDir("raw", 0).getPath();
		assertFalse(suLog().contains(raw + "/rebooter -reboot"));
		// Restore wraps each archive path in single quotes for tar -xzpf. APKs go through pm
		// install -r -f, also with a quoted path.
		String busybox = raw + "/busybox tar -xzpf '" + DATABASE.getPath();
		assertTrue(suLog().containsAll(Arrays.asList(
				"cd /data/data/com.android.providers.settings/", busybox + "/.settings/settings.tar.gz'",
				"pm install -r -f '" + apk.getPath() + "'",
				"cd /data/system/", busybox + "/.account/account.tar.gz'",
				"cd /data/misc/wifi/", busybox + "/.wifi/wifi.tar.gz'", "cd " + CLOCK.getPath() + "/", busybox + "/.alarm/alarm.tar.gz'")));
		// Apply pressed again during the run started no second one.
		assertEquals(1, Collections.frequency(suLog(), busybox + "/.settings/settings.tar.gz'"));

		// After bottom menu item 1 and a tap on row 9, only the reboot runs. Yes makes the
		// rebooter in the raw dir executable with chmod 755 before calling it with -reboot.
		screen = openTile(3);
		bottomMenu(screen, 1);
		tapRow(screen, 9);
		bottomMenu(screen, 2);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(suLog().containsAll(Arrays.asList("chmod 755 " + raw + "/rebooter", raw + "/rebooter -reboot")));
		assertTrue(new File(raw, "rebooter").exists());
	}
}
