/*
 * Base class for Robolectric tests that drive the app through its screens. Each test starts from a
 * mounted SD card, registered providers, an empty backup folder and a fresh work folder, and
 * tearDown stops the app's threads before deleting those folders again. The helpers open
 * activities from the Intents the app records, read and tap list rows, press dialog buttons, and
 * pump the main looper in waitFor until the worker's posted results arrive. Other helpers build
 * APKs with aapt, add packages to the shadow PackageManager, serve HTTP on localhost and read the
 * root shell's command log.
 */
package com.altero.perfectbackup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.altero.perfectbackup.service.MainService;

import dalvik.system.CloseGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import phone.PhoneProvider;

/**
 * Runs the app as its users do: SD card mounted, the phone's providers and root shell stand-ins
 * in place, and no backups left from another test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * One command per line, read back by suLog.
	 */
	protected static final File SU_LOG = new File("target/su.log");
	protected static final File SU_REFUSE = new File("target/su.refuse");
	/**
	 * The folder DataBackupService writes into; it is emptied before and after every test.
	 */
	protected static final File BACKUPS = new File("/sdcard/.perfectbackup");
	protected static final File WORK = new File("/sdcard/perfectbackup-test");
	protected Application app;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		CloseGuard.setEnabled(false);
		// Reported as mounted so code that checks the SD card before using /sdcard goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhoneProvider.register();
		// Both root shell files are deleted so nothing from an earlier test carries over.
		SU_LOG.delete();
		SU_REFUSE.delete();
		deleteTree(BACKUPS);
		deleteTree(WORK);
		WORK.mkdirs();
	}

	@After
	public void tearDownPhone() {
		// Threads are stopped before the folders are deleted, so no worker writes into them
		// afterwards.
		stopApp();
		PhoneProvider.shutdownAll();
		deleteTree(BACKUPS);
		deleteTree(WORK);
	}

	/** Exits the app and lets the work its threads still do end within this test. */
	protected void stopApp() {
		MainService.exit(app);
		// Done when no thread but this one has a frame in com.altero or com.obmedor classes; the
		// test's own thread is skipped because AppTest itself is in com.altero and would never let
		// the check pass.
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement frame : t == Thread.currentThread() ? new StackTraceElement[0] : t.getStackTrace()) {
					if (frame.getClassName().startsWith("com.altero") || frame.getClassName().startsWith("com.obmedor")) {
						return false;
					}
				}
			}
			return true;
		});
	}

	/** Opens the manifest's launcher activity as the phone's launcher does. */
	protected Activity launch() {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates and shows the activity that intent names: the phone's part of startActivity. */
	protected Activity open(Intent intent) {
		try {
			// setup() runs create, start and resume, so the activity is visible when returned.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The screen that a main screen tile opens. */
	protected Activity openTile(int tile) {
		GridView grid = (GridView) launch().findViewById(R.id.grid);
		// The adapter builds a fresh tile view whose image is clicked; the resulting startActivity
		// is only recorded, so its Intent is taken and opened here.
		grid.getAdapter().getView(tile, null, grid).findViewById(R.id.item_image).performClick();
		return open(nextStarted());
	}

	/** The screen that a main screen tile opens, once the list of its tab tab has loaded. */
	protected Activity openTab(int tile, final int tab) {
		Activity home = openTile(tile);
		// Tab n counts as loaded once more than n toasts have shown, so tab 2 waits for the third;
		// the first toast marks the default tab.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		waitFor(() -> ShadowToast.shownToastCount() > tab);
		return home;
	}

	protected static ListActivity tab(String name) {
		// Screens are found by simple class name among MainService's registered activities.
		return (ListActivity) MainService.getActivityByName(name);
	}

	protected static List<String> titles(ListActivity tab) {
		List<String> titles = new ArrayList<String>();
		ListView list = tab.getListView();
		// getView with no recycled view builds every row, including ones scrolled off screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) row(tab, i).findViewById(R.id.app_name_version)).getText().toString());
		}
		return titles;
	}

	protected static View row(ListActivity tab, int i) {
		return tab.getListView().getAdapter().getView(i, null, tab.getListView());
	}

	protected static String badge(Activity home, int tab) {
		TextView count = (TextView) ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget()
				.getChildAt(tab).findViewById(R.id.text_apps_count);
		// A hidden count reads as no text.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	protected static void bottomMenu(Activity home, int position) {
		GridView menu = (GridView) home.findViewById(R.id.soft_bottom_menue);
		// The click passes no view, so the menu's listener has only the position to go on.
		menu.performItemClick(null, position, position);
	}

	protected static void tapRow(ListActivity tab, String title) {
		// The first row with that title is the one tapped.
		int i = titles(tab).indexOf(title);
		tab.getListView().performItemClick(row(tab, i), i, i);
	}

	protected static void longPress(ListActivity tab, String title) {
		int i = titles(tab).indexOf(title);
		// Calls the listener directly, without touch events; hold goes through the touch path
		// instead.
		tab.getListView().getOnItemLongClickListener().onItemLongClick(tab.getListView(), row(tab, i), i, i);
	}

	/** Holds a finger on a row until its long press fires, then lifts it, as the user does. */
	protected static void hold(ListActivity tab, String title) {
		ListView list = tab.getListView();
		int i = titles(tab).indexOf(title);
		// Scrolls the row into view and lays out, so its child view exists; children are indexed
		// from the first visible position.
		list.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		View child = list.getChildAt(i - list.getFirstVisiblePosition());
		float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling past the tap and long press timeouts lets the long press callback fire before the
		// finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the latest list dialog. */
	protected static void pick(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Runs the main thread's messages until condition holds, as worker threads finish. */
	protected static void waitFor(BooleanSupplier condition) {
		// At most 1500 rounds of 20 ms, about 30 seconds, before the test fails.
		for (int i = 0; i < 1500; i++) {
			// Running the main looper each round delivers what MainService and Update post from
			// their threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Presses a button of the latest dialog, as the user does. */
	protected static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Runs what the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses a button of the latest dialog that starts an activity, and hands back that activity's
	 * Intent as soon as it is started, before the main thread runs anything else.
	 */
	protected Intent pressForActivity(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// One task at a time, so anything queued after the start stays unrun.
		while (shadowOf(app).peekNextStartedActivity() == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return nextStarted();
	}

	/** The command lines the root shell was sent. */
	protected static List<String> suLog() {
		try {
			// No file means no command was sent yet, giving an empty list.
			return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : new ArrayList<String>();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected SharedPreferences prefs() {
		// The same preferences file that SoftInstallService reads.
		return app.getSharedPreferences("obmedor_shared", 0);
	}

	/** An APK made by aapt in dir, with the given package, label and versionName. */
	protected static File makeApk(File dir, String name, String pkg, String label, String version)
			throws Exception {
		File manifest = new File("target/apk-manifest/AndroidManifest.xml");
		manifest.getParentFile().mkdirs();
		// Values go into the XML unescaped, so they must not contain quotes or angle brackets; one
		// shared manifest path is rewritten on each call.
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionName=\"" + version + "\"><application android:label=\""
				+ label + "\" /></manifest>").getBytes("UTF-8"));
		dir.mkdirs();
		File apk = new File(dir, name);
		// aapt links against the framework resources to build an APK holding only this manifest; a
		// nonzero exit fails the test.
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
				.inheritIO().start();
		if (p.waitFor() != 0) {
			fail("aapt failed");
		}
		return apk;
	}

	/** Adds an installed package to the phone, with sourceDir as its APK file. */
	protected static PackageInfo install(String pkg, String label, String version, String sourceDir,
			boolean system) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = sourceDir;
		info.applicationInfo.publicSourceDir = sourceDir;
		// FLAG_SYSTEM marks the package as a system app; zero leaves it a user app.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		// A MAIN and LAUNCHER activity gives the package a launch intent.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		return info;
	}

	/** A listener on this machine's port that answers reply and keeps each request body, decoded. */
	protected static HttpServer serve(int port, final String reply, final BlockingQueue<String> bodies)
			throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// Each body is URL-decoded before it is queued, so tests compare plain text.
			bodies.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	protected static void deleteTree(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteTree(child);
			}
		}
		// Children go first because a folder that still has entries can't be deleted; a missing
		// file is left as it is.
		f.delete();
	}
}
