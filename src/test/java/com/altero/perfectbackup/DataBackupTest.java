/*
 * Drives the data backup screen, opened as the third main tile, through whole backup runs and then
 * checks what those runs wrote. A run is started from the bottom menu and goes on by itself, row
 * by row. The test polls the rows' MainItem flags with waitFor until the last row ends, answering
 * the closing reboot dialog on the way. Results are read back from the SQLite files under DATABASE
 * with table() and from suLog(), the record of root shell commands. Provider data, the installed
 * app and the clock folder are all set up before the screen opens, so that their rows find
 * something to back up.
 */
package com.altero.perfectbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.altero.perfectbackup.domain.MainItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DataBackupTest extends DataScreenTest {
	/**
	 * Bottom menu item 0 is pressed before Apply so that all ten rows take part, going by the
	 * prompt shown on every row afterwards. Apply is then pressed twice, the second time while the
	 * run is already underway.
	 */
	@Test
	public void everyRowBacksUpInOrderThenAsksForRecovery() throws Exception {
		PhoneData.put(app.getContentResolver());
		File apk = makeApk(new File(WORK, "apps"), "alpha.apk", "com.test.alpha", "Alpha", "1.0");
		install("com.test.alpha", "Alpha", "1.0", apk.getPath(), false);
		CLOCK.mkdirs();
		Activity screen = openTile(2);
		assertEquals(10, rows(screen).getAdapter().getCount());
		bottomMenu(screen, 0);
		bottomMenu(screen, 2);
		bottomMenu(screen, 2);
		// Rows run one at a time: while row 0 shows its progress bar with its check view hidden,
		// row 1 has not started yet.
		waitFor(() -> shown(screen, 0, R.id.data_opt_bar) == View.VISIBLE);
		assertEquals(View.INVISIBLE, shown(screen, 0, R.id.data_opt_check));
		assertFalse(item(screen, 1).isStartexecute());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Backup finished. Restart into recovery now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering yes lets the last row end, and the su log below shows the rebooter called with
		// -recovery.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> item(screen, 9).isEndexecute());
		for (int row = 0; row < 10; row++) {
			assertEquals(View.VISIBLE, shown(screen, row, R.id.data_opt_prompt));
		}
		// A finished row can be checked again by a tap, yet its check view stays hidden.
		tapRow(screen, 0);
		assertTrue(item(screen, 0).isChecked());
		assertEquals(View.INVISIBLE, shown(screen, 0, R.id.data_opt_check));

		// table() puts the column names first, so three rows are the header plus the two messages.
		// The body is found by column name because only the set of columns is asserted, not their
		// order.
		List<List<String>> sms = table(".sms/sms.db", "sms");
		assertTrue(sms.get(0).containsAll(Arrays.asList("_id", "address", "body", "date", "type", "read")));
		assertEquals(3, sms.size());
		assertEquals("Hello it's me", sms.get(1).get(sms.get(0).indexOf("body")));
		assertEquals(Arrays.asList(Arrays.asList("_id", "display_name"), Arrays.asList("1", "Ann Lee"),
				Arrays.asList("2", "Bob Ray")), table(".contacts/contacts.db", "contact"));
		// Only the first contact has a phone number, so the phones table holds the header and a
		// single data row.
		assertEquals(Arrays.asList("1", "Mobile", "5550101", "2"), table(".contacts/contacts.db", "phones").get(1));
		assertEquals(2, table(".contacts/contacts.db", "phones").size());
		// The header plus one email for each of the two contacts.
		assertEquals(3, table(".contacts/contacts.db", "emails").size());
		assertEquals("Met at work", table(".contacts/contacts.db", "notes").get(1).get(1));
		assertEquals(Arrays.asList("1", "Work", "1", "Acme", "Engineer", "Acme"), table(".contacts/contacts.db", "organizations").get(1));
		assertEquals("bobray", table(".contacts/contacts.db", "ims").get(1).get(2));
		assertEquals("Springfield", table(".contacts/contacts.db", "postalAddress").get(1).get(5));
		assertEquals(Arrays.asList("Ann Lee", "5550101", "1", "1700000900000", "42"), table(".calls/calls.db", "calls").get(1));
		// The favicon blob appears as table() renders blobs, that is as Arrays.toString of its
		// bytes.
		assertEquals(Arrays.asList(Arrays.asList("title", "url", "visits", "date", "created", "bookmark", "favicon"),
				Arrays.asList("Example", "http://example.org/", "3", "1700000000000", "1690000000000", "1",
						Arrays.toString(PhoneData.FAVICON))), table(".bookmarks/bookmark.db", "bookmark"));

		// The installed app's APK is copied under BACKUPS into .apkbackup/user_bak and keeps its
		// file name.
		assertTrue(new File(BACKUPS, ".apkbackup/user_bak/alpha.apk").exists());
		String busybox = app.getDir("raw", 0).getPath() + "/busybox";
		// Each archive row changes into its system folder and has busybox, kept in the app's raw
		// dir, tar and gzip one entry into its own folder under DATABASE. The alarm row uses CLOCK
		// as its folder.
		assertTrue(suLog().containsAll(Arrays.asList(
				"cd /data/data/com.android.providers.settings/",
				busybox + " tar -czpf " + DATABASE.getPath() + "/.settings/settings.tar.gz databases",
				"cd /data/system/", busybox + " tar -czpf " + DATABASE.getPath() + "/.account/account.tar.gz accounts.db",
				"cd /data/misc/wifi/", busybox + " tar -czpf " + DATABASE.getPath() + "/.wifi/wifi.tar.gz wpa_supplicant.conf",
				"cd " + CLOCK.getPath() + "/", busybox + " tar -czpf " + DATABASE.getPath() + "/.alarm/alarm.tar.gz databases",
				app.getDir("raw", 0).getPath() + "/rebooter -recovery")));
		// Apply pressed again during the run started no second one.
		assertEquals(1, Collections.frequency(suLog(), "cd /data/data/com.android.providers.settings/"));
	}

	/**
	 * A plain file named .sms sits under DATABASE where a folder path would go. Going by the
	 * assertions, row 2 is the row whose run fails, and it comes back unstarted, unended and
	 * unchecked, so a tap can queue it again.
	 */
	@Test
	public void emptyProvidersFinishAndAFailingRowCanRunAgain() throws Exception {
		new File(DATABASE, ".sms").getParentFile().mkdirs();
		new File(DATABASE, ".sms").createNewFile();
		Activity screen = openTile(2);
		// Apply with no row checked starts nothing.
		bottomMenu(screen, 2);
		assertFalse(item(screen, 0).isStartexecute());
		for (int row : new int[] { 2, 3, 5, 8, 9 }) {
			tapRow(screen, row);
		}
		// The second tap on row 5 unchecks it, leaving rows 2, 3, 8 and 9 to run.
		tapRow(screen, 5);
		bottomMenu(screen, 2);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Answering no still lets row 9 end, and the empty su log shows that the rebooter was not
		// run.
		press(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> item(screen, 9).isEndexecute());
		assertTrue(item(screen, 3).isEndexecute() && item(screen, 8).isEndexecute());
		assertFalse(item(screen, 5).isEndexecute() || item(screen, 0).isEndexecute());
		assertFalse(item(screen, 2).isStartexecute() || item(screen, 2).isEndexecute() || item(screen, 2).isChecked());
		tapRow(screen, 2);
		assertTrue(item(screen, 2).isChecked());
		// Even with the providers empty the checked rows end, and no contacts.db is created.
		assertFalse(new File(DATABASE, ".contacts/contacts.db").exists());
		// No clock app: the alarm row ran no command.
		assertTrue(suLog().isEmpty());
	}
}
