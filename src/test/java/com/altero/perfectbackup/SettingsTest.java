/*
 * Tests the settings screen. Its controls show the stored preferences, and each click writes its
 * change straight back. A folder browser dialog walks folders and saves the chosen one, clearing
 * the backup folder removes APK files after confirmation, and the sort choice is shared with the
 * software screens. The browser helpers always act on the latest dialog's list and read row names
 * by building fresh row views, so they must run while that dialog is the latest.
 */
package com.altero.perfectbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.altero.perfectbackup.UI.SettingActivity;
import com.altero.perfectbackup.UI.SoftwareInstallHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends AppTest {

	private Activity openSettings() {
		return open(new Intent(app, SettingActivity.class));
	}

	@Test
	public void controlsShowAndStoreTheirValues() {
		// Install dir 1 selects the external radio button. uninstall_clear_userdata_name is unset,
		// so its box shows unchecked, and the search folder falls back to /sdcard/.
		prefs().edit().putInt("app_instal_dir_name", 1).putBoolean("before_uninstall_bak_name", true)
				.putBoolean("auto_check_update_name", false).commit();
		Activity settings = openSettings();
		assertTrue(((RadioButton) settings.findViewById(R.id.install_app_extra)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.unistall_bak)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.unistall_clear)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.auto_check_update)).isChecked());
		assertEquals("/sdcard/", ((TextView) settings.findViewById(R.id.search_position)).getText().toString());

		// Each click flips its control and stores the new value at once, with no save step.
		settings.findViewById(R.id.install_app_internal).performClick();
		settings.findViewById(R.id.unistall_bak_layout).performClick();
		settings.findViewById(R.id.unistall_clear_layout).performClick();
		settings.findViewById(R.id.auto_check_update_layout).performClick();
		assertEquals(0, prefs().getInt("app_instal_dir_name", -1));
		assertFalse(prefs().getBoolean("before_uninstall_bak_name", true));
		assertTrue(prefs().getBoolean("uninstall_clear_userdata_name", false));
		assertTrue(prefs().getBoolean("auto_check_update_name", false));
	}

	private static ListView browser() {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.setting_ui);
	}

	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < browser().getAdapter().getCount(); i++) {
			rows.add(((TextView) browser().getAdapter().getView(i, null, browser())
					.findViewById(R.id.file_folder_name)).getText().toString());
		}
		return rows;
	}

	private static void tap(String row) {
		// Finds the row by its shown name. A missing name gives -1, and getView then fails.
		int position = rows().indexOf(row);
		browser().performItemClick(browser().getAdapter().getView(position, null, browser()), position, position);
	}

	@Test
	public void folderBrowserWalksFoldersAndSavesTheChoice() throws Exception {
		new File(WORK, "b/inner").mkdirs();
		new File(WORK, "a").mkdirs();
		new File(WORK, "file.txt").createNewFile();
		Activity settings = openSettings();
		settings.findViewById(R.id.search_position).performClick();
		// The browser opens on the folder holding WORK, with . and .. always listed first.
		// Pressing .. there leaves the listing unchanged.
		assertEquals(Arrays.asList(".", ".."), rows().subList(0, 2));
		assertTrue(rows().contains(WORK.getName()));
		tap("..");
		assertTrue(rows().contains(WORK.getName()));
		tap(WORK.getName());
		// Inside WORK only folders are listed, in name order, and file.txt does not appear.
		assertEquals(Arrays.asList(".", "..", "a", "b"), rows());
		// The dialog title is the current folder with a trailing slash.
		assertEquals("/sdcard/perfectbackup-test/", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		tap("a");
		// An empty folder lists just . and .., where .. goes back up and . stays put.
		assertEquals(Arrays.asList(".", ".."), rows());
		tap("..");
		tap(".");
		assertEquals(Arrays.asList(".", "..", "a", "b"), rows());
		// Yes saves the folder on display, trailing slash included, and updates the label.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("/sdcard/perfectbackup-test/", prefs().getString("sd_scan_name", null));
		assertEquals("/sdcard/perfectbackup-test/", ((TextView) settings.findViewById(R.id.search_position)).getText().toString());

		settings.findViewById(R.id.backup_position).performClick();
		tap(WORK.getName());
		// No leaves backup_scan_name unset.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs().contains("backup_scan_name"));
	}

	@Test
	public void clearBackupFolderDeletesEveryApkAfterConfirming() throws Exception {
		// Clearing works on the folder in backup_scan_name and reaches APKs in nested folders,
		// while other files stay.
		prefs().edit().putString("backup_scan_name", WORK.getPath() + "/").commit();
		File[] apks = { new File(WORK, "x.apk"), new File(WORK, "user_bak/deep/y.apk") };
		File note = new File(WORK, "user_bak/note.txt");
		apks[1].getParentFile().mkdirs();
		for (File f : new File[] { apks[0], apks[1], note }) {
			f.createNewFile();
		}
		Activity settings = openSettings();
		settings.findViewById(R.id.clear_data).performClick();
		// No keeps everything. Yes shows a progress dialog that closes once the deletion is done.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(apks[0].exists() && apks[1].exists());
		settings.findViewById(R.id.clear_data).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertFalse(apks[0].exists() || apks[1].exists());
		assertTrue(note.exists());
	}

	@Test
	public void sortChoiceIsStoredAndUsedByTheSoftwareScreens() {
		openSettings().findViewById(R.id.select_sort_label).performClick();
		// Choice 1 stores sort_flag 1, which the install screen header then shows as Size.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, prefs().getInt("sort_flag", -1));
		Activity install = open(new Intent(app, SoftwareInstallHomeActivity.class));
		assertEquals("Size", ((TextView) install.findViewById(R.id.soft_header_sort_key)).getText().toString());
	}
}
