/*
 * Drives the software management screen under Robolectric through AppTest's helpers. installApps
 * writes and registers two user APKs and one system APK. Each test then opens the user or system
 * tab, checks rows, and runs bottom-menu or long-press actions. It asserts on list titles, tab
 * badges, files under BACKUPS and the root commands in suLog. Creating SU_REFUSE switches the
 * later steps to the no-root behaviour the tests expect.
 */
package com.altero.perfectbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class SoftwareManageTest extends AppTest {
	private static final File USER_BAK = new File(BACKUPS, ".apkbackup/user_bak");
	private static final File SYS_APK = new File("/system/app/PerfectBackupTestSys.apk");
	private File alpha, beta;

	/** The phone's installed apps, each with its APK file. */
	private void installApps() throws Exception {
		alpha = makeApk(new File(WORK, "apps"), "alpha.apk", "com.test.alpha", "Alpha", "1.0");
		beta = makeApk(new File(WORK, "apps"), "beta.apk", "com.test.beta", "Beta", "2.0");
		// Alpha gets the later modification time, so the two APKs never tie when ordered by date.
		alpha.setLastModified(2000000000L);
		beta.setLastModified(1000000000L);
		install("com.test.alpha", "Alpha", "1.0", alpha.getPath(), false);
		install("com.test.beta", "Beta", "2.0", beta.getPath(), false);
		makeApk(SYS_APK.getParentFile(), SYS_APK.getName(), "com.test.sys", "Sys", "1.0");
		// The true flag makes it a system app: it is listed on the system tab only, never among
		// the user apps.
		install("com.test.sys", "Sys", "1.0", SYS_APK.getPath(), true);
	}

	@After
	public void removeSystemApk() {
		// File.delete only succeeds on an empty folder, so /system/app and /system are kept if the
		// host has other files in them.
		SYS_APK.delete();
		SYS_APK.getParentFile().delete();
		SYS_APK.getParentFile().getParentFile().delete();
	}

	/** Runs a checked-rows action of the bottom menu through its confirmation and progress screen. */
	private void runChecked(Activity home, ListActivity tab, int menu) {
		bottomMenu(home, menu);
		// Confirming the dialog starts the progress screen, whose intent is opened by hand and
		// polled until it finishes.
		Intent progress = pressForActivity(AlertDialog.BUTTON_POSITIVE);
		Activity dialog = open(progress);
		waitFor(() -> dialog.isFinishing());
		// The OK result is handed to the tab explicitly; the title and badge checks after
		// runChecked come after it.
		shadowOf(tab).receiveResult(progress, Activity.RESULT_OK, null);
	}

	private static boolean backedUp(ListActivity tab, String title) {
		// A title that is not listed gives index -1, so callers must pass a listed title. A
		// setup_name view that is hidden or gone marks a row whose APK has a backup file.
		return row(tab, titles(tab).indexOf(title)).findViewById(R.id.setup_name).getVisibility() != View.VISIBLE;
	}

	@Test
	public void userAppsAreBackedUpAndUninstalledAsRoot() throws Exception {
		installApps();
		// With both settings on, uninstalling first backs up the APK and then wipes the app's data
		// folder and dex cache.
		prefs().edit().putBoolean("uninstall_clear_userdata_name", true)
				.putBoolean("before_uninstall_bak_name", true).commit();
		Activity home = openTab(1, 0);
		ListActivity user = tab("UserAppManageActivity");
		assertEquals(Arrays.asList("Alpha1.0", "Beta2.0"), titles(user));
		assertEquals("2", badge(home, 0));
		assertFalse(backedUp(user, "Alpha1.0"));
		bottomMenu(home, 2);
		// Bottom-menu item 2 backs up and item 3 uninstalls; with no row checked, backing up only
		// shows this toast.
		assertEquals("No app is checked to back up", ShadowToast.getTextOfLatestToast());

		// Uninstalling with backup-first before any backup has made the backup folder.
		assertFalse(BACKUPS.exists());
		tapRow(user, "Beta2.0");
		runChecked(home, user, 3);
		assertEquals(Arrays.asList("Alpha1.0"), titles(user));
		assertEquals("1", badge(home, 0));
		assertTrue(new File(USER_BAK, "beta.apk").exists());
		assertTrue(suLog().containsAll(Arrays.asList("pm uninstall com.test.beta", " rm -rf /data/data/com.test.beta",
				" rm -rf /data/dalvik-cache/data@app@beta.apk@classes.dex")));

		tapRow(user, "Alpha1.0");
		runChecked(home, user, 2);
		assertTrue(new File(USER_BAK, "alpha.apk").exists());
		assertTrue(backedUp(user, "Alpha1.0"));
		new File(USER_BAK, "alpha.apk").delete();
		tapRow(user, "Alpha1.0");
		runChecked(home, user, 2);
		assertTrue(new File(USER_BAK, "alpha.apk").exists());
	}

	@Test
	public void userDataIsArchivedPerAppAndARefusedArchiveFailsTheBackup() throws Exception {
		installApps();
		// With user data backup on, each app's data goes to its own archive named after the
		// package.
		prefs().edit().putBoolean("bak_backup_user_data", true).commit();
		File betaData = new File(BACKUPS, ".userdata/data/data/com.test.beta.tar.gz");
		betaData.getParentFile().mkdirs();
		betaData.createNewFile();
		Activity home = openTab(1, 0);
		ListActivity user = tab("UserAppManageActivity");
		tapRow(user, "Alpha1.0");
		runChecked(home, user, 2);
		// Tar runs through the busybox copy in the app's raw folder and writes the alpha archive
		// with the package folder as its member.
		assertTrue(suLog().contains(app.getDir("raw", 0).getPath() + "/busybox tar -czpf "
				+ BACKUPS.getPath() + "/.userdata/data/data/com.test.alpha.tar.gz com.test.alpha"));
		// Beta's earlier archive survives, so backing up one app leaves another's archive in
		// place.
		assertTrue(betaData.exists());

		SU_REFUSE.createNewFile();
		tapRow(user, "Beta2.0");
		bottomMenu(home, 2);
		Activity dialog = open(pressForActivity(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> dialog.isFinishing());
		// With the archive refused, the failed app does not advance the progress bar, which stays
		// at 0.
		assertEquals(0, ((ProgressBar) dialog.findViewById(R.id.dialog_progressbar)).getProgress());
	}

	@Test
	public void uninstallClearsDataOnlyWhenSetAndWithoutRootAsksTheSystem() throws Exception {
		installApps();
		Activity home = openTab(1, 0);
		ListActivity user = tab("UserAppManageActivity");
		tapRow(user, "Alpha1.0");
		// With neither setting on, the root uninstall runs pm uninstall only, with no data wipe
		// and no backup first.
		runChecked(home, user, 3);
		assertTrue(suLog().contains("pm uninstall com.test.alpha"));
		assertFalse(suLog().contains(" rm -rf /data/data/com.test.alpha"));
		assertFalse(new File(USER_BAK, "alpha.apk").exists());

		SU_REFUSE.createNewFile();
		tapRow(user, "Beta2.0");
		bottomMenu(home, 3);
		press(AlertDialog.BUTTON_POSITIVE);
		// Without root, each checked app goes to the system's uninstall screen through an
		// ACTION_DELETE intent for its package.
		Intent uninstall = nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.test.beta", uninstall.getDataString());
		// Cancelled, Beta stays listed and checked; then the system uninstalls it.
		shadowOf(user).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("Beta2.0"), titles(user));
		bottomMenu(home, 3);
		press(AlertDialog.BUTTON_POSITIVE);
		uninstall = nextStarted();
		// The package manager drops the package before the OK result arrives, as the system would,
		// so the reloaded list is empty.
		shadowOf(app.getPackageManager()).deletePackage("com.test.beta");
		shadowOf(user).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertTrue(titles(user).isEmpty());
		bottomMenu(home, 2);
		assertEquals("No app is checked to back up", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressLaunchesShowsBacksUpAndUninstalls() throws Exception {
		installApps();
		new File(USER_BAK, "beta.apk").getParentFile().mkdirs();
		// A file in user_bak is enough to make Beta show as backed up when the tab opens.
		new File(USER_BAK, "beta.apk").createNewFile();
		Activity home = openTab(1, 0);
		ListActivity user = tab("UserAppManageActivity");
		assertTrue(backedUp(user, "Beta2.0"));
		// The long-press items are: 0 launches the app, 1 starts an intent on its package URI, 2
		// backs up (or deletes the backup once there is one), and 3 uninstalls.
		longPress(user, "Alpha1.0");
		pick(0);
		assertEquals("com.test.alpha.Main", nextStarted().getComponent().getClassName());
		longPress(user, "Alpha1.0");
		pick(1);
		assertEquals("package:com.test.alpha", nextStarted().getDataString());
		longPress(user, "Alpha1.0");
		pick(2);
		waitFor(() -> backedUp(user, "Alpha1.0"));
		assertTrue(new File(USER_BAK, "alpha.apk").exists());
		longPress(user, "Alpha1.0");
		assertEquals("Delete backup", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(2));
		pick(2);
		waitFor(() -> !backedUp(user, "Alpha1.0"));
		assertFalse(new File(USER_BAK, "alpha.apk").exists());

		// Beta's file is removed while its row still shows it as backed up, so item 2 acts on a
		// missing file. The test expects one toast, both rows kept and the mark unchanged.
		new File(USER_BAK, "beta.apk").delete();
		longPress(user, "Beta2.0");
		pick(2);
		waitFor(() -> ShadowToast.shownToastCount() == 1 && titles(user).size() == 2);
		assertTrue(backedUp(user, "Beta2.0"));
		longPress(user, "Beta2.0");
		pick(3);
		Intent uninstall = nextStarted();
		assertEquals("package:com.test.beta", uninstall.getDataString());
		shadowOf(app.getPackageManager()).deletePackage("com.test.beta");
		shadowOf(user).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("Alpha1.0"), titles(user));
	}

	@Test
	public void headerSortsSearchesAndRefreshesTheUserApps() throws Exception {
		installApps();
		Activity home = openTab(1, 0);
		ListActivity user = tab("UserAppManageActivity");
		home.findViewById(R.id.soft_header_sort_btn).performClick();
		pick(2);
		assertEquals(Arrays.asList("Alpha1.0", "Beta2.0"), titles(user));
		assertEquals("Name", ((TextView) home.findViewById(R.id.soft_header_sort_key)).getText().toString());
		home.findViewById(R.id.soft_header_sort_btn).performClick();
		pick(1);
		// The larger of the two APK files comes first, so sort item 1 orders by size, largest
		// first, and is saved as sort_flag 1; item 2 above orders by name.
		assertEquals(beta.length() > alpha.length() ? "Beta2.0" : "Alpha1.0", titles(user).get(0));
		assertEquals(1, prefs().getInt("sort_flag", -1));
		ShadowToast.reset();
		((EditText) home.findViewById(R.id.soft_header_search_key)).setText("bet");
		home.findViewById(R.id.soft_header_search_btn).performClick();
		// The list view is told of the narrowed list before the click returns, on the UI thread.
		assertEquals(1, user.getListView().getCount());
		assertEquals(Arrays.asList("Beta2.0"), titles(user));
		// Toasts are reset so the wait below ends only on the refresh's own toast, which marks the
		// reload as done.
		ShadowToast.reset();
		home.findViewById(R.id.soft_header_refresh_btn).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(2, titles(user).size());
	}

	@Test
	public void systemAppsAreBackedUpAndRemovedFromSystemAsRoot() throws Exception {
		installApps();
		Activity home = openTab(1, 1);
		ListActivity sys = tab("SysAppManageActivity");
		assertEquals(Arrays.asList("Sys1.0"), titles(sys));
		assertEquals("1", badge(home, 1));
		hold(sys, "Sys1.0");
		// Holding a system row offers three items, and dismissing that menu leaves the row
		// unchecked.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(((CheckBox) row(sys, 0).findViewById(R.id.file_action)).isChecked());
		tapRow(sys, "Sys1.0");
		runChecked(home, sys, 2);
		assertTrue(new File(BACKUPS, ".apkbackup/sys_bak/" + SYS_APK.getName()).exists());
		assertTrue(backedUp(sys, "Sys1.0"));

		SU_REFUSE.createNewFile();
		tapRow(sys, "Sys1.0");
		bottomMenu(home, 3);
		press(AlertDialog.BUTTON_POSITIVE);
		// Without root there is no fallback for system apps: the app shows only this toast, and
		// the APK stays.
		assertEquals("Uninstalling system apps needs root", ShadowToast.getTextOfLatestToast());
		assertTrue(SYS_APK.exists());
		SU_REFUSE.delete();

		tapRow(sys, "Sys1.0");
		runChecked(home, sys, 3);
		assertFalse(SYS_APK.exists());
		assertTrue(titles(sys).isEmpty());
		assertEquals("0", badge(home, 1));
		// Removing a system APK remounts /system read-write, runs chmod 777 on /system/app, and
		// remounts read-only afterwards, also wiping the app's data folder.
		assertTrue(suLog().containsAll(Arrays.asList("mount", "mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system",
				"chmod 777 /system/app", "mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system",
				" rm -rf /data/data/com.test.sys")));

		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		assertNotNull(((ActivityGroup) home).getLocalActivityManager().getActivity("needs_app"));
	}
}
