package com.altero.perfectbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altero.perfectbackup.UI.AboutActivity;
import com.altero.perfectbackup.UI.DataBackupActivity;
import com.altero.perfectbackup.UI.DataRestoreActivity;
import com.altero.perfectbackup.UI.SettingActivity;
import com.altero.perfectbackup.UI.SoftwareInstallHomeActivity;
import com.altero.perfectbackup.UI.SoftwareManageHomeActivity;
import com.altero.perfectbackup.service.MainService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class MainScreenTest extends AppTest {

	@Test
	public void mainScreenShowsFreeSpaceAndOpensEachTile() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 200000, 128000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 900000, 900000, 786432);
		Activity main = launch();
		assertEquals("Phone:500.0M free SD card:3.0G free",
				((TextView) main.findViewById(R.id.avail_spaces)).getText().toString());
		GridView grid = (GridView) main.findViewById(R.id.grid);
		String[] titles = { "Install", "Manage", "Backup", "Restore" };
		Class<?>[] screens = { SoftwareInstallHomeActivity.class, SoftwareManageHomeActivity.class,
				DataBackupActivity.class, DataRestoreActivity.class };
		assertEquals(4, grid.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(titles[i], ((TextView) tile.findViewById(R.id.item_text)).getText().toString());
			tile.findViewById(R.id.item_image).performClick();
			Intent intent = nextStarted();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertFalse(open(intent).isFinishing());
		}
	}

	@Test
	public void logoFollowsTheLocale() {
		String[] locales = { "en", "zh-rCN", "zh-rTW" };
		int[] logos = { R.drawable.ic_language_en, R.drawable.ic_language_cn, R.drawable.ic_language_tw };
		for (int i = 0; i < 3; i++) {
			RuntimeEnvironment.setQualifiers(locales[i]);
			ImageView logo = (ImageView) launch().findViewById(R.id.logo_text);
			assertEquals(logos[i], shadowOf(logo.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void menuOpensAboutAndSettingsAndBackExits() {
		Activity main = launch();
		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		assertFalse(menu.isShowing());

		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.main_menue_setting).performClick();
		assertFalse(menu.isShowing());
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());

		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.main_menue_about).performClick();
		Activity about = open(nextStarted());
		assertEquals("PerfectBackup  v 1.2",
				((TextView) about.findViewById(R.id.about_title)).getText().toString());
		about.findViewById(R.id.about_ok_btn).performClick();
		assertTrue(about.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		menu = shadowOf(app).getLatestPopupWindow();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(menu.isShowing());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
		assertTrue(MainService.allActivity.isEmpty());
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("MainService")) {
					return false;
				}
			}
			return true;
		});
	}
}
