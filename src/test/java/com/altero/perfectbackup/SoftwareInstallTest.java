/*
 * Tests the software install home, a two-tab screen opened with openTab. The first tab lists APK
 * files found under sd_scan_name, and the second lists the backups in the user_bak and sys_bak
 * folders under backup_scan_name. makeSdCard builds the shared set of files, modification times
 * and installed packages that the list order, install marks and menu sizes all follow from.
 * Installing goes through the root shell as pm install commands, recorded by suLog(), or, when su
 * is refused, through one system installer intent per file. The header's sort, search and refresh
 * rebuild the list and the tab's count badge.
 */
package com.altero.perfectbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.perfectbackup.UI.DialogActivity;
import com.altero.perfectbackup.service.MainService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoftwareInstallTest extends AppTest {
	/**
	 * Set by makeSdCard and used by later assertions on paths and sizes.
	 */
	private File one, two, chinese;

	/** The phone: APKs on the SD card, one package installed, one with another version. */
	private void makeSdCard() throws Exception {
		prefs().edit().putString("sd_scan_name", WORK.getPath() + "/")
				.putString("backup_scan_name", WORK.getPath() + "/backup/").commit();
		one = makeApk(WORK, "one.apk", "com.test.one", "One", "1.0");
		two = makeApk(new File(WORK, "sub"), "two.apk", "com.test.two", "Two", "2.0");
		chinese = makeApk(WORK, "cn.apk", "com.test.cn", "中文软件", "3.0");
		// This backup APK and the unparseable bad.apk both lie under the search folder, yet
		// neither shows in the SD tab.
		makeApk(new File(WORK, "backup/user_bak"), "old.apk", "com.test.old", "Old", "1.0");
		FileWriter bad = new FileWriter(new File(WORK, "bad.apk"));
		bad.write("not an apk");
		bad.close();
		// one is the newest file, chinese the next and two the oldest, which gives the default
		// order One, 中文软件, Two.
		one.setLastModified(3000000000L);
		two.setLastModified(1000000000L);
		chinese.setLastModified(2000000000L);
		// Two is installed at the file's own version, so its row shows no mark. One is installed
		// at 0.9 against the file's 1.0, and its row shows Not installed, as does the row of the
		// uninstalled chinese app.
		install("com.test.two", "Two", "2.0", two.getPath(), false);
		install("com.test.one", "One", "0.9", "/data/app/com.test.one.apk", false);
	}

	@Test
	public void sdTabListsTheApksAndInstallsTheCheckedOnesAsRoot() throws Exception {
		makeSdCard();
		// Install dir 1 is what adds -s to each pm install command below.
		prefs().edit().putInt("app_instal_dir_name", 1).commit();
		Activity home = openTab(0, 0);
		ListActivity sd = tab("SoftwareInstallActivity");
		assertEquals(Arrays.asList("One 1.0", "中文软件 3.0", "Two 2.0"), titles(sd));
		assertEquals("3", badge(home, 0));
		assertEquals("3 apps found", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, row(sd, 0).findViewById(R.id.setup_name).getVisibility());
		assertEquals("Not installed", ((TextView) row(sd, 0).findViewById(R.id.setup_name)).getText().toString());
		assertEquals(View.INVISIBLE, row(sd, 2).findViewById(R.id.setup_name).getVisibility());
		// Sizes are shown in KB.
		assertTrue(((TextView) row(sd, 0).findViewById(R.id.file_size)).getText().toString().endsWith("KB"));

		tapRow(sd, "One 1.0");
		tapRow(sd, "中文软件 3.0");
		bottomMenu(home, 2);
		Intent progress = pressForActivity(AlertDialog.BUTTON_POSITIVE);
		Activity dialog = open(progress);
		waitFor(() -> dialog.isFinishing());
		// Each checked file gets its own pm install command followed by exit, in list order, after
		// an earlier first entry in the log.
		assertEquals(Arrays.asList("pm install -r -s '" + one.getPath() + "'", "exit",
				"pm install -r -s '" + chinese.getPath() + "'", "exit"), suLog().subList(1, 5));
		// Delivering RESULT_OK to the tab refreshes the marks, so both newly installed rows lose
		// theirs.
		shadowOf(sd).receiveResult(progress, Activity.RESULT_OK, null);
		assertEquals(View.INVISIBLE, row(sd, 0).findViewById(R.id.setup_name).getVisibility());
		assertEquals(View.INVISIBLE, row(sd, 1).findViewById(R.id.setup_name).getVisibility());
	}

	@Test
	public void withoutRootEachCheckedFileOpensTheSystemInstaller() throws Exception {
		// Apply with nothing checked only shows a toast, and menu item 0 checks every file. With
		// SU_REFUSE present su is refused, so each file gets an ACTION_VIEW intent with the
		// package archive type, in the reverse of list order, and nothing reaches the su log. Menu
		// item 1 afterwards unchecks them all.
		makeSdCard();
		Activity home = openTab(0, 0);
		ListActivity sd = tab("SoftwareInstallActivity");
		bottomMenu(home, 2);
		assertEquals("No app is checked", ShadowToast.getTextOfLatestToast());
		bottomMenu(home, 0);
		new File(SU_REFUSE.getPath()).createNewFile();
		bottomMenu(home, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		for (File apk : new File[] { two, chinese, one }) {
			Intent installer = nextStarted();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			assertEquals(apk.getPath(), installer.getData().getPath());
		}
		assertNull(nextStarted());
		bottomMenu(home, 1);
		bottomMenu(home, 2);
		assertEquals("No app is checked", ShadowToast.getTextOfLatestToast());
		assertTrue(suLog().isEmpty());
	}

	/**
	 * Opens the header's sort dialog and picks an entry, which is also stored as sort_flag.
	 */
	private void sortBy(Activity home, int which) {
		home.findViewById(R.id.soft_header_sort_btn).performClick();
		pick(which);
	}

	private void search(Activity home, String key) {
		// Toasts are reset first so that waitFor sees only this search's toast.
		ShadowToast.reset();
		((EditText) home.findViewById(R.id.soft_header_search_key)).setText(key);
		home.findViewById(R.id.soft_header_search_btn).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void headerSortsSearchesAndRefreshes() throws Exception {
		makeSdCard();
		Activity home = openTab(0, 0);
		ListActivity sd = tab("SoftwareInstallActivity");
		TextView sortKey = (TextView) home.findViewById(R.id.soft_header_sort_key);
		assertEquals("Sort by", sortKey.getText().toString());
		// Order 2 is by name, with the CJK title after both Latin ones, and order 3 puts Two last.
		// Order 0 is the default, newest modification first, and order 1 is by file size, largest
		// first, checked against File.length.
		sortBy(home, 2);
		assertEquals(Arrays.asList("One 1.0", "Two 2.0", "中文软件 3.0"), titles(sd));
		assertEquals("Name", sortKey.getText().toString());
		assertEquals(2, prefs().getInt("sort_flag", -1));
		sortBy(home, 3);
		assertEquals("Two 2.0", titles(sd).get(2));
		sortBy(home, 0);
		assertEquals(Arrays.asList("One 1.0", "中文软件 3.0", "Two 2.0"), titles(sd));
		sortBy(home, 1);
		List<File> bySize = new ArrayList<File>(Arrays.asList(one, two, chinese));
		bySize.sort((a, b) -> Long.compare(b.length(), a.length()));
		for (int i = 0; i < 3; i++) {
			assertEquals(bySize.get(i), sd.getListView().getAdapter().getItem(i));
		}

		ShadowToast.reset();
		EditText key = (EditText) home.findViewById(R.id.soft_header_search_key);
		// Enter runs the search, and only once for the key down and up pair. T w-o matches Two, so
		// spaces and hyphens in the key are skipped.
		key.setText("T w-o");
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("Two 2.0"), titles(sd));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("1 apps match", ShadowToast.getTextOfLatestToast());
		assertEquals("1", badge(home, 0));
		// No match empties the list.
		search(home, "zzz");
		assertEquals("No app matches", ShadowToast.getTextOfLatestToast());
		assertTrue(titles(sd).isEmpty());
		ShadowToast.reset();
		// Refresh rescans the folder and shows all three files again, undoing the search.
		home.findViewById(R.id.soft_header_refresh_btn).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(3, titles(sd).size());
		assertEquals("3", badge(home, 0));
	}

	/**
	 * The long-press menu has four entries for an installed package: launch, details, uninstall
	 * and delete. A package that is not installed gets two: install, which opens the file, and
	 * delete.
	 */
	@Test
	public void longPressLaunchesShowsUninstallsAndDeletes() throws Exception {
		makeSdCard();
		Activity home = openTab(0, 0);
		ListActivity sd = tab("SoftwareInstallActivity");
		longPress(sd, "Two 2.0");
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		pick(0);
		assertEquals("com.test.two.Main", nextStarted().getComponent().getClassName());
		longPress(sd, "Two 2.0");
		pick(1);
		assertEquals("package:com.test.two", nextStarted().getDataString());
		tapRow(sd, "One 1.0");
		longPress(sd, "Two 2.0");
		pick(2);
		Intent uninstall = nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.test.two", uninstall.getDataString());
		// A RESULT_OK from the uninstaller refreshes the install marks.
		shadowOf(sd).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertEquals("Not installed", ((TextView) row(sd, 0).findViewById(R.id.setup_name)).getText().toString());
		assertEquals(View.VISIBLE, row(sd, 0).findViewById(R.id.setup_name).getVisibility());
		longPress(sd, "One 1.0");
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		pick(1);
		// No on the delete confirmation keeps the file.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(one.exists());
		longPress(sd, "One 1.0");
		pick(0);
		assertEquals(one.getPath(), nextStarted().getData().getPath());
		longPress(sd, "One 1.0");
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		// Installed, with no screen to launch.
		shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName("com.test.one", "com.test.one.Main"));
		// With no launchable activity left, launch starts nothing.
		pick(0);
		assertNull(nextStarted());
		longPress(sd, "One 1.0");
		pick(3);
		// Yes deletes the file in the background, and the list and badge then drop to two.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> titles(sd).size() == 2);
		assertTrue(!one.exists());
		assertEquals("2", badge(home, 0));
	}

	@Test
	public void backupsTabListsTheBackupFolderAndRestoresIt() throws Exception {
		makeSdCard();
		// Sys is installed as a system app from /system/app. Its row lists first, and its menu has
		// two entries, the first of which opens its details.
		File sys = makeApk(new File(WORK, "backup/sys_bak"), "sys.apk", "com.test.sys", "Sys", "1.0");
		install("com.test.sys", "Sys", "1.0", "/system/app/sys.apk", true);
		Activity home = openTab(0, 1);
		ListActivity backups = tab("DataFinishActivity");
		assertEquals(Arrays.asList("Sys 1.0", "Old 1.0"), titles(backups));
		assertEquals("2", badge(home, 1));

		longPress(backups, "Sys 1.0");
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		pick(0);
		assertEquals("package:com.test.sys", nextStarted().getDataString());
		// hold() also brings up a two-entry menu for the uninstalled Old backup.
		hold(backups, "Old 1.0");
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		ShadowDialog.getLatestDialog().dismiss();

		tapRow(backups, "Old 1.0");
		bottomMenu(home, 2);
		assertEquals("Restore the checked backups?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Intent progress = pressForActivity(AlertDialog.BUTTON_POSITIVE);
		assertEquals(DialogActivity.class.getName(), progress.getComponent().getClassName());
		Activity dialog = open(progress);
		waitFor(() -> dialog.isFinishing());
		// Backups are restored with pm install -r -f on the quoted path, with DialogActivity
		// showing progress and finishing when done. The backup files stay in place.
		assertTrue(suLog().contains("pm install -r -f '" + new File(WORK, "backup/user_bak/old.apk").getPath() + "'"));
		shadowOf(backups).receiveResult(progress, Activity.RESULT_OK, null);
		assertEquals(View.INVISIBLE, row(backups, 0).findViewById(R.id.setup_name).getVisibility());
		assertTrue(sys.exists());
		// Shown installed, with no screen to launch.
		longPress(backups, "Old 1.0");
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		pick(0);
		assertNull(nextStarted());
	}

	@Test
	public void emptyFolderSaysNothingFoundAndBackLeaves() throws Exception {
		prefs().edit().putString("sd_scan_name", WORK.getPath() + "/").commit();
		Activity home = openTab(0, 0);
		// An empty folder only shows a toast. Back then finishes the home screen, and both it and
		// its tab disappear from MainService's lookup.
		assertEquals("No APK found in the search folder", ShadowToast.getTextOfLatestToast());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(home.isFinishing());
		assertNull(MainService.getActivityByName("SoftwareInstallHomeActivity"));
		assertNull(MainService.getActivityByName("SoftwareInstallActivity"));
	}
}
