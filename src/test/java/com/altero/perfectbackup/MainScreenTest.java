/*
 * Covers the main screen: its free-space label, the four tiles and the screens they open, and the
 * usage reports and update checks sent to a local HttpServer started with serve(). It also covers
 * the logo, which changes with the locale, and the popup opened by the menu key. Reports go to
 * port 18091 and the update feed is fetched from port 18090, so a test that starts no server on
 * 18090 sees the check fail. Back from the main screen finishes it, empties
 * MainService.allActivity and ends the thread named MainService, which the last test polls for.
 */
package com.altero.perfectbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTest {

	@Test
	public void mainScreenShowsFreeSpaceAndOpensEachTile() {
		// Robolectric's StatFs shadow counts 4096-byte blocks, so 128000 available blocks show as
		// 500.0M and 786432 as 3.0G. Only the available count appears in the label.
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
			// The click lands on the tile's image. open() builds the screen that was started, and
			// isFinishing being false shows that it stayed up.
			tile.findViewById(R.id.item_image).performClick();
			Intent intent = nextStarted();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertFalse(open(intent).isFinishing());
		}
	}

	@Test
	public void firstLaunchReportsTheInstallAndLaterLaunchesReportRuns() throws Exception {
		// The server queues each request body. The first launch sends action=0 and clears
		// first_run_name, and the second sends action=1. Nothing else arrives within half a
		// second, so each launch reports once.
		BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
		HttpServer server = serve(18091, "", reports);
		try {
			launch();
			assertEquals("data=oemid=1001;softid=2001;version=12;action=0", reports.poll(10, TimeUnit.SECONDS));
			assertFalse(prefs().getBoolean("first_run_name", true));
			launch();
			assertEquals("data=oemid=1001;softid=2001;version=12;action=1", reports.poll(10, TimeUnit.SECONDS));
			assertNull(reports.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void newerVersionAtLaunchOffersItsDownload() throws Exception {
		// The About screen gives this build as 1.2, and 1.10 counts as newer, so versions are
		// compared part by part as numbers, not as decimals.
		HttpServer server = serve(18090, "<feed><updateinfo><version>1.10</version>"
				+ "<url>http://127.0.0.1:18090/new.apk</url></updateinfo></feed>", new LinkedBlockingQueue<String>());
		try {
			launch();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("New version", shadowOf(dialog).getTitle().toString());
			assertEquals("Version 1.10 is available. Download it now?", shadowOf(dialog).getMessage().toString());
			press(AlertDialog.BUTTON_POSITIVE);
			Intent download = nextStarted();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("http://127.0.0.1:18090/new.apk", download.getDataString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void checkFromSettingsTellsUpToDateOrNetworkError() throws Exception {
		// Each feed is paired with its answer. 1.2 equals this build and 1.1.9 is older, so both
		// count as up to date. A feed with no updateinfo, a cut-off document and no server at all
		// each end in the network error toast.
		String[] feeds = { "<feed><updateinfo><version>1.2</version><url>u</url></updateinfo></feed>",
				"<feed><updateinfo><version>1.1.9</version><url>u</url></updateinfo></feed>",
				"<feed><version>9</version></feed>", "<feed><updateinfo>", null };
		String[] answers = { "You have the latest version", "You have the latest version",
				"Network error, please try again later", "Network error, please try again later",
				"Network error, please try again later" };
		for (int i = 0; i < feeds.length; i++) {
			// A null feed starts no server, so nothing listens on port 18090.
			HttpServer server = feeds[i] == null ? null : serve(18090, feeds[i], new LinkedBlockingQueue<String>());
			try {
				ShadowToast.reset();
				Activity settings = open(new Intent(app, SettingActivity.class));
				settings.findViewById(R.id.check_update).performClick();
				waitFor(() -> ShadowToast.getLatestToast() != null);
				assertEquals(answers[i], ShadowToast.getTextOfLatestToast());
			} finally {
				if (server != null) {
					server.stop(0);
				}
			}
		}
	}

	@Test
	public void automaticCheckStaysQuietWithoutTheFeed() throws Exception {
		launch();
		// The sleep gives the background check time to finish, and idle() then runs whatever it
		// posted to the main thread. With no server the automatic check stays silent.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getLatestToast());
		// With automatic checks turned off, even a feed offering version 9 produces no dialog.
		prefs().edit().putBoolean("auto_check_update_name", false).commit();
		HttpServer server = serve(18090, "<feed><updateinfo><version>9</version><url>u</url></updateinfo></feed>",
				new LinkedBlockingQueue<String>());
		try {
			launch();
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void logoFollowsTheLocale() {
		String[] locales = { "en", "zh-rCN", "zh-rTW" };
		int[] logos = { R.drawable.ic_language_en, R.drawable.ic_language_cn, R.drawable.ic_language_tw };
		for (int i = 0; i < 3; i++) {
			// Each locale qualifier selects its own logo drawable.
			RuntimeEnvironment.setQualifiers(locales[i]);
			ImageView logo = (ImageView) launch().findViewById(R.id.logo_text);
			assertEquals(logos[i], shadowOf(logo.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void menuOpensAboutAndSettingsAndBackExits() {
		Activity main = launch();
		// The menu key toggles the popup, so a second press hides it.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		assertFalse(menu.isShowing());

		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		menu = shadowOf(app).getLatestPopupWindow();
		// Choosing an entry hides the popup before its screen opens.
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
		// The first back only dismisses the open popup; the second finishes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(menu.isShowing());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
		assertTrue(MainService.allActivity.isEmpty());
		// Polls until no live thread is named MainService.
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
