/*
 * Lists backed-up APK files from external storage, parses each one to show its label, version,
 * icon, size and install state, and lets the user check, install, uninstall, delete, sort and
 * search them. init registers the activity with MainService and queues a scan task. When refresh
 * is called with code 1 and a file list, a worker thread parses each APK into infoCache and posts
 * it to mHandler, which adds the file to mAllAppList on the UI thread; a final message closes the
 * progress dialog, sorts the list and reports the count. Three structures are shared: mAllAppList
 * is what the adapter shows, infoCache holds each file's AppInfo keyed by absolute path, and
 * checkedData holds the checked files. With root, installs go to SoftInstallService on a worker
 * thread, with progress shown in DialogActivity; without root, the system installer is opened once
 * per file.
 */
package com.altero.perfectbackup.UI;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.AppInfo;
import com.altero.perfectbackup.domain.Task;
import com.altero.perfectbackup.listener.ProcessListener;
import com.altero.perfectbackup.service.MainService;
import com.altero.perfectbackup.service.SoftInstallService;
import com.altero.perfectbackup.utils.FileUtils;
import com.altero.perfectbackup.utils.IOUtils;
import com.altero.perfectbackup.utils.PackageUtil;
import com.altero.perfectbackup.utils.SDCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataFinishActivity extends ListActivity implements BaseActivity {
	private static final int INSTALL_FAILURE = 4;
	private static final int START_PROGRESS_CODE = 8;// open progresssdialog
	private static final int REFRESH_VIEW = 6;//
	/**
	 * SEARCH_FINISH and INSTALLER_NO_ROOT_CODE share the value 7, but only mHandler reads the
	 * first and only onActivityResult reads the second, so they never meet in the same switch.
	 */
	private static final int SEARCH_FINISH = 7;
	private static final int INSTALLER_NO_ROOT_CODE = 7;
	private static final int UNINSTALL_NO_ROOT_CODE = 5;
	/**
	 * These four constants are used only by showAppDetail below API 9, which opens the settings
	 * detail screen by explicit class name and passes the package in an extra whose key depends on
	 * the API level.
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName"; // api < 8
	private static final String APP_PKG_NAME_22 = "pkg"; // api == 8
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	private static final String SCHEME = "package";
	private static final int INSTALL_PROGRESS = 3;
	/**
	 * Besides being an mHandler message code, 1 is also the refresh code that carries the scanned
	 * file list in param[1].
	 */
	private static final int LOAD_APPS_LIST = 1;
	private static final int LOAD_APPS_LIST_FINISH = 2;
	private ListView mListView;
	/**
	 * The files the adapter currently shows. Loading appends to it on the UI thread, and a search
	 * replaces its contents with the matches.
	 */
	private ArrayList<File> mAllAppList = new ArrayList<File>();
	/**
	 * The full list of backup files handed in through refresh code 1. The loader thread reads it
	 * by index, and REFRESH_VIEW removes deleted files from it.
	 */
	private ArrayList<File> tempList = new ArrayList<File>();
	private BaseAdapter mAdapter;
	private LayoutInflater mInflater;
	private ProgressDialog mProgressDialog;
	/**
	 * Set when the user cancels the loading dialog. The loader thread checks it before each file
	 * and stops; it is reset when loading finishes and in refreshList.
	 */
	private boolean isBreakLoop = false;
	/**
	 * A snapshot of mAllAppList taken at the start of a search, which the search then filters.
	 */
	private ArrayList<File> tempSearchList = new ArrayList<File>();
	// item状态改变时要更新view和cache
	private ArrayList<File> checkedData = new ArrayList<File>();
	/**
	 * Keyed by absolute path. Every file in mAllAppList must have an entry here, because getView
	 * and the click handlers dereference the lookup without a null check. The loading thread fills
	 * it while the UI thread reads it.
	 */
	private Map<String, AppInfo> infoCache = Collections.synchronizedMap(new HashMap<String, AppInfo>());
	/**
	 * Holds the scan directory and sort_flag. It is created in initView, so it is still null until
	 * that has run.
	 */
	private SharedPreferences pre = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_list);
		init();
	}

	@Override
	public void init() {
		mListView = getListView();
		// initView must run before initTask, which reads pre, and before any handler message
		// arrives, since those use mAdapter and mProgressDialog.
		initView();
		mAllAppList.clear();
		mInflater = LayoutInflater.from(this);
		// Registering lets other components find this activity by its simple class name, the same
		// way this class finds its peers, and call refresh with a code.
		MainService.allActivity.add(this);
		initTask();
	}

	/**
	 * Queues a scan of the backup directory with MainService. Nothing is returned here; without
	 * external storage only a toast is shown.
	 */
	private void initTask() {
		if (SDCardUtils.isExistSD()) {
			// The directory comes from the backup_scan_name preference, falling back to a fixed
			// path under /sdcard. It is created if missing, so the scan always gets an existing
			// directory.
			String path = pre.getString("backup_scan_name",
					"/sdcard/.perfectbackup/.apkbackup/");
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The task receives a File under this key, not the path string.
			params.put("backup_scan_name", f);
			Task task = new Task(Task.TAKS_GET_ALL_BAK_APP_FROM_SD, params);// 通知下服务开始扫描
			MainService.addNewTask(task);
		} else {
			Toast.makeText(this, R.string.no_find_sdcard, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * A long press opens a context menu chosen by the file's backup directory and its install
	 * status.
	 */
	private AdapterView.OnItemLongClickListener itemLangClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// getItemAtPosition returns the adapter's entry, which is a File from mAllAppList.
			File file = (File) mListView.getItemAtPosition(position);
			AppInfo info = infoCache.get(file.getAbsolutePath());
			handlerOperation(info.getStatus(), file);
			// Consumed, so the press does not also toggle the row's check.
			return true;
		}
	};

	/**
	 * A tap flips the checked flag in the row's AppInfo and keeps checkedData in step, so batch
	 * install and select-all work on the same set.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			File file = (File) mListView.getItemAtPosition(position);
			AppInfo info = infoCache.get(file.getAbsolutePath());
			boolean check = info.isChecked();
			if (check) {
				info.setChecked(false);
				// The contains checks keep checkedData free of duplicates.
				if (checkedData.contains(file)) {
					checkedData.remove(file);
				}
			} else {
				info.setChecked(true);
				if (!checkedData.contains(file)) {
					checkedData.add(file);
				}
			}

			// This stores the same object again. The redraw then takes the check box state from
			// the cache.
			infoCache.put(file.getAbsolutePath(), info);
			mAdapter.notifyDataSetChanged();

		}

	};
	/**
	 * Runs on the UI thread. Background loading, deletion and installation post here, so the list
	 * and dialogs are only touched from the UI thread. home is looked up on every message and may
	 * be null.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			BaseActivity home = (BaseActivity) MainService
					.getActivityByName(SoftwareInstallHomeActivity.class.getSimpleName());
			switch (msg.what) {
			// One message arrives per parsed APK. count is its 1-based position in tempList; for
			// example, the third file shows 3.
			case LOAD_APPS_LIST:// parse apks
				File file = (File) msg.obj;
				mProgressDialog.setMessage(getString(
						R.string.retrieve_app_count,
						msg.getData().getInt("count")));
				addApps(file);

				break;
			case LOAD_APPS_LIST_FINISH:
				// When sort_flag is unset it is -1, which handlerSort treats the same as 0, the
				// last-modified order.
				int sortFlag = pre.getInt("sort_flag", -1);
				try {// may be quit before
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				handlerSort(sortFlag);// when init sort
				if (home != null) {
					home.refresh(mAllAppList.size());
				}
				// Resetting here means a cancel during this load does not stop the next load at
				// once.
				isBreakLoop = false;// when close progress diaog use
				Toast.makeText(DataFinishActivity.this,
						getString(R.string.retrieve_app_count_toast, mAllAppList.size()),
						Toast.LENGTH_LONG).show();
				break;
			case INSTALL_PROGRESS:// install progress
				// Forwards the number installed so far to DialogActivity if it is open; the 10
				// matches the flag passed to it in startInstaller.
				int size = msg.getData().getInt("size");
				BaseActivity dialogActivity = (BaseActivity) MainService
						.getActivityByName(DialogActivity.class.getSimpleName());
				if (dialogActivity != null) {
					dialogActivity.refresh(2, 10, size);
				}

				break;
			case INSTALL_FAILURE:// install failed
				BaseActivity dialogActivity2 = (BaseActivity) MainService
						.getActivityByName(DialogActivity.class.getSimpleName());
				if (dialogActivity2 != null) {
					dialogActivity2.refresh(3);
				}
				break;
			case REFRESH_VIEW:// apk deleted, remove it from the list
				// Sent by processDelApk. The file is taken out of all three lists, but its
				// infoCache entry stays.
				File f = (File) msg.obj;
				mAllAppList.remove(f);
				tempList.remove(f);
				checkedData.remove(f);
				if (home != null) {
					home.refresh(mAllAppList.size());
				}
				mAdapter.notifyDataSetChanged();
				break;
			case SEARCH_FINISH:
				// Handled synchronously from handlerSearch. It reports the number of matches, or a
				// not-found toast when the filter left the list empty; with an empty key the list
				// is untouched, so the total is reported.
				if (mAllAppList.size() > 0) {
					BaseActivity homeActivity = (BaseActivity) MainService
							.getActivityByName(SoftwareInstallHomeActivity.class
									.getSimpleName());
					if (homeActivity != null) {
						homeActivity.refresh(mAllAppList.size());
					}
					Toast.makeText(DataFinishActivity.this,
							getString(R.string.search_app_count_toast, mAllAppList.size()),
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(DataFinishActivity.this,
							getString(R.string.no_find_app), Toast.LENGTH_SHORT)
							.show();

				}
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the adapter and listeners and opens the loading dialog. refreshList calls it again,
	 * so each reload gets a new adapter and a new dialog.
	 */
	private void initView() {
		mAdapter = new SoftInstallAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnItemLongClickListener(itemLangClickListener);
		pre = getSharedPreferences("obmedor_shared", Context.MODE_PRIVATE);
		// init progress
		mProgressDialog = ProgressDialog.show(getParent(),
				getString(R.string.prompt),
				getString(R.string.is_retrieveing), true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isBreakLoop = true;

			}
		});
	}

	@Override
	public void refresh(Object... param) {
		int code = (Integer) param[0];
		switch (code) {
		case LOAD_APPS_LIST:
			// The list is used as given, not copied, and the loader thread reads it by index while
			// it runs.
			tempList = (ArrayList<File>) param[1];
			initAppList();
			break;
		case 2:
			handlerAllCheckedAndClear(2);
			break;
		case 3:
			handlerAllCheckedAndClear(3);
			break;
		case UNINSTALL_NO_ROOT_CODE:
			handlerInstall();
			break;
		case 6:
			handlerSort((Integer) param[1]);
			break;
		case 7:
			refreshList();
			break;
		case 8:
			handlerSearch((String) param[1]);
			break;
		default:
			break;
		}

	}

	private void handlerOperation(int status, final File file) {

		// Only paths containing user_bak or sys_bak get a menu. user_bak is tested first, so a
		// path containing both is treated as a user backup.
		String path = file.getAbsolutePath();
		if (path.contains("/user_bak")) {
			handlerUserbak(status, file);

		} else if (path.contains("/sys_bak")) {

			handlerSysBak(status, file);
		}

	}

	private void handlerSysBak(int status, final File file) {

		// A system backup gets a menu only when it is installed (status 1); otherwise the long
		// press does nothing.
		if (status == 1) {
			final CharSequence[] items = {
					getString(R.string.context_menue_detail),
					getString(R.string.context_menue_del_apk) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DataFinishActivity.this.handlerSysItemSelect(which, file);

					dialog.cancel();
				}

			});
			builder.create().show();
		}

	}

	/**
	 * which is the index in the menu: 0 opens details, 1 deletes.
	 */
	protected void handlerSysItemSelect(int which, File file) {
		String packageName = infoCache.get(file.getAbsolutePath())
				.getPackageName();
		switch (which) {
		case 0:
			showAppDetail(packageName);
			break;
		case 1:
			handlerDelApk(file);

			break;
		}
	}

	private void handlerUserbak(int status, final File file) {
		// Installed apps get four entries and the rest get two. The count is passed on so
		// handlerItemSelect can map the tapped index back to an action.
		CharSequence[] items = null;
		int item_size = 1;
		if (status == 1) {
			item_size = 4;
			String bakStr = getString(R.string.context_menue_uninstall);
			items = new CharSequence[] {
					getString(R.string.context_menue_luncher),
					getString(R.string.context_menue_detail), bakStr,
					getString(R.string.context_menue_del_apk) };
		} else {
			item_size = 2;
			String bakStr = getString(R.string.context_menue_insatll_apk);
			items = new CharSequence[] { bakStr,
					getString(R.string.context_menue_del_apk) };
		}
		// A final copy is needed so the anonymous listener can capture it.
		final int item_lenth = item_size;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				DataFinishActivity.this.handlerItemSelect(which, item_lenth,
						file);
				dialog.cancel();
			}

		});
		builder.create().show();
	}

	// size == 4: launch, show info, uninstall, delete
	// otherwise: install, delete
	private void handlerItemSelect(int which, int size, File file) {

		String packageName = infoCache.get(file.getAbsolutePath())
				.getPackageName();
		if (size == 4) {

			switch (which) {
			case 0:

				// An app with no launchable activity gives null, and then nothing happens.
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					startActivity(intent);
				}
				break;
			case 1:
				showAppDetail(packageName);
				break;
			case 2:
				nomalUninstall(packageName, file);
				break;
			case 3:
				handlerDelApk(file);

				break;
			}
		} else {
			switch (which) {

			case 0:
				handler_install_apk(file);
				break;
			case 1:
				handlerDelApk(file);
				break;
			}
		}

	}

	/**
	 * 调用系统InstalledAppDetails界面显示已安装应用程序的详细信息。 对于Android 2.3（Api Level
	 * 9）以上，使用SDK提供的接口； 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）。
	 * 
	 * @param packageName
	 *            应用程序的包名
	 */
	private void showAppDetail(String packageName) {
		Intent detailIntent = new Intent();
		int apiVersion = Build.VERSION.SDK_INT;
		if (apiVersion >= 9) {
			detailIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			detailIntent.setData(uri);
		} else {
			// API 8 reads the package from the extra named pkg; earlier versions use the longer
			// key.
			final String appPkgName = (apiVersion == 8 ? APP_PKG_NAME_22
					: APP_PKG_NAME_21);
			detailIntent.setAction(Intent.ACTION_VIEW);
			detailIntent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			detailIntent.putExtra(appPkgName, packageName);
		}
		startActivity(detailIntent);
	}

	private void nomalUninstall(String packageName, File file) {

		// A user backup is marked not installed as soon as the uninstaller opens, so the row
		// already shows it when onActivityResult re-sorts. System backups keep their status.
		AppInfo info = infoCache.get(file.getAbsolutePath());
		if (!file.getAbsolutePath().contains("/sys_bak")) {
			info.setStatus(0);
			info.setStatusStr(getString(R.string.no_setup));
		}
		Uri packageUri = Uri.parse("package:" + packageName);
		Intent uninstllIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		// Request code 5 brings onActivityResult back to a re-sort.
		startActivityForResult(uninstllIntent, UNINSTALL_NO_ROOT_CODE);
	}

	/**
	 * Marks a user backup as installed up front, then opens the system package installer on the
	 * file. The result comes back as INSTALLER_NO_ROOT_CODE, which calls reLoadList.
	 */
	private void handler_install_apk(File file) {
		String apkName = file.getAbsolutePath();
		if (!apkName.contains("/sys_bak")) {
			AppInfo info = infoCache.get(apkName);
			info.setStatus(1);
			info.setStatusStr(getString(R.string.is_setup));
		}

		Uri uri = Uri.fromFile(new File(apkName));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivityForResult(intent, INSTALLER_NO_ROOT_CODE);

	}

	/**
	 * Deletion happens only after the user confirms.
	 */
	private void handlerDelApk(final File file) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(R.string.confirm_del_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				DataFinishActivity.this.processDelApk(file);
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}

	/**
	 * Deletes on a worker thread behind a modal dialog, then posts REFRESH_VIEW so the list
	 * changes on the UI thread.
	 */
	private void processDelApk(final File file) {

		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt),
				getString(R.string.dealwith_msg), true);

		new Thread() {

			public void run() {
				try {
					DataFinishActivity.this.DelApkProcess(file);
				} catch (Exception e) {
					Toast.makeText(DataFinishActivity.this,
							R.string.del_failed, 2).show();

				} finally {
					mprogressDialog.dismiss();
					Message msg = new Message();
					// It is sent even when deletion threw, so the file leaves the list either way.
					msg.what = REFRESH_VIEW;
					msg.obj = file;
					mHandler.sendMessage(msg);
				}

			};
		}.start();
	}

	private void DelApkProcess(File file) {
		// A file that is already gone is skipped.
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither result looks at resultCode. After an uninstall only the uninstalled entry
		// changed, in nomalUninstall, so the checked ones stay as they are.
		switch (requestCode) {
		case UNINSTALL_NO_ROOT_CODE:
			handlerSort(pre.getInt("sort_flag", -1));
			break;
		case INSTALLER_NO_ROOT_CODE:
			reLoadList();
			break;
		// Returned from the DialogActivity that startInstaller opened.
		case START_PROGRESS_CODE:
			refreshAppList();
			break;
		default:
			break;
		}
	}

	/**
	 * install and close dialog then installer,reload list status
	 */
	private void reLoadList() {
		// Every checked file is marked installed and unchecked, and checkedData is emptied. A
		// single install from the menu leaves checkedData alone; that file was already marked in
		// handler_install_apk.
		if (checkedData.size() > 0) {
			for (File file : checkedData) {
				AppInfo info = infoCache.get(file.getAbsolutePath());
				info.setStatusStr(getString(R.string.is_setup));
				info.setStatus(1);
				info.setChecked(false);
				mAdapter.notifyDataSetChanged();
			}
			checkedData.clear();
		}

		// The status sort depends on the values just changed, so the list is re-sorted.
		handlerSort(pre.getInt("sort_flag", -1));// when init sort
		mAdapter.notifyDataSetChanged();

	}

	private void handlerInstall() {
		// fileList is the same list as checkedData, not a copy, so taps made while the dialog is
		// open change what gets installed.
		final List<File> fileList = checkedData;
		System.out.println(checkedData.size());
		if (fileList != null && fileList.size() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.prompt)
					.setMessage(R.string.confirm_restore_message)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									DataFinishActivity.this
											.handlerInstallerOpt(fileList);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.cancel();
								}
							}).create().show();
		} else {
			Toast.makeText(DataFinishActivity.this, R.string.no_select_app,
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * !root,use too many install activity
	 */
	private void handlerInstallerOpt(List<File> fileList) {
		// With root, all paths go to one background install with a progress activity; without
		// root, one system installer is started per file.
		if (IOUtils.getRoot()) {
			ArrayList<String> absolutePathList = new ArrayList<String>();

			for (File file : fileList) {
				absolutePathList.add(file.getAbsolutePath());
			}
			startInstaller(absolutePathList);
		} else {// unroot,each install
			for (File file : fileList) {
				handler_install_apk(file);
			}
		}
	}

	protected void startInstaller(ArrayList<String> absolutePathList) {
		// The progress activity is started first with the total count and flag 10, then the
		// install begins. Its result arrives as START_PROGRESS_CODE and leads to refreshAppList.
		Intent intent = new Intent(this, DialogActivity.class);
		intent.putExtra("size", absolutePathList.size());
		intent.putExtra("flag", 10);
		startActivityForResult(intent, START_PROGRESS_CODE);
		installProcess(absolutePathList);// start
	}

	/**
	 * installs the given apks on a background thread and reports progress or
	 * failure to the handler
	 */
	private void installProcess(final ArrayList<String> pathList) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// infoCache is handed to the service together with the listener. Each progress
					// callback runs on the worker thread and becomes an INSTALL_PROGRESS message.
					SoftInstallService.install(pathList, DataFinishActivity.this,infoCache,new ProcessListener() {
						@Override
						public void onProcessSize(int size) {
							Message msg = new Message();
							msg.what = INSTALL_PROGRESS;
							msg.getData().putInt("size", size);
							mHandler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = INSTALL_FAILURE;
					mHandler.sendMessage(msg);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Filters mAllAppList in place from a snapshot of itself, so a second search narrows the
	 * previous result rather than the full list; refresh code 7 restores everything. Checks are
	 * cleared first, so checkedData never holds hidden files. A null or empty key changes nothing.
	 */
	protected void executeSearch(String searchKey) {

		if (searchKey != null && !"".equals(searchKey)) {
			tempSearchList = (ArrayList<File>) mAllAppList.clone();
			mAllAppList.clear();
			for (File f : checkedData) {
				infoCache.get(f.getAbsolutePath()).setChecked(false);
			}
			checkedData.clear();
			if (tempSearchList.size() > 0) {
				for (File f : tempSearchList) {
					String title = infoCache.get(f.getAbsolutePath())
							.getTitle();
					// The first test is a plain, case-sensitive substring match on the trimmed
					// key.
					if (title.contains(searchKey.trim())) {
						mAllAppList.add(f);
					}
					// The second test compares only letters, lowercased. Title "Foo App 1.2" with
					// key "fooa" matches because "fooapp" contains "fooa". A key with no letters is
					// left to the first test.
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < title.length(); i++) {
						char temp = title.charAt(i);
						if (Character.isLetter(temp))
							sb.append(Character.toLowerCase(temp));
					}
					StringBuilder sb2 = new StringBuilder();
					for (int i = 0; i < searchKey.length(); i++) {
						char temp = searchKey.charAt(i);
						if (Character.isLetter(temp)) {
							char c = Character.toLowerCase(temp);
							sb2.append(c);
						}
					}
					// The contains check keeps a file that passed both tests from being added
					// twice.
					if (sb2.length() > 0 && sb.toString().contains(sb2.toString())&&!mAllAppList.contains(f)) {
						mAllAppList.add(f);

					}

				}
			}
		}

	}

	private void handlerSearch(final String searchKey) {

		// The dialog is dismissed in the finally block below.
		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt),
				getString(R.string.dealwith_msg), true);

		// The search changes the list that the adapter shows, so it runs on the UI thread and the
		// finish message, which notifies the adapter, is handled in the same turn.
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					DataFinishActivity.this.executeSearch(searchKey);
				} catch (Exception e) {

				} finally {
					mprogressDialog.dismiss();
					Message msg = new Message();
					// It is handled even if the search threw.
					msg.what = SEARCH_FINISH;
					// dispatchMessage calls handleMessage directly instead of queueing the
					// message.
					mHandler.dispatchMessage(msg);
				}

			};
		});

	}

	/**
	 * Reloads from tempList: it clears the shown list, rebuilds the adapter and dialog, and parses
	 * every file again, which also undoes a search.
	 */
	private void refreshList() {
		mAllAppList.clear();
		initView();
		isBreakLoop = false;// add fro progress dialog when search
		initAppList();
	}

	/**
	 * flag 2 checks every shown row and 3 unchecks them. Only rows in the adapter are affected,
	 * which after a search means the matches.
	 */
	private void handlerAllCheckedAndClear(int flag) {

		for (int i = 0; i < mAdapter.getCount(); i++) {

			File f = (File) mAdapter.getItem(i);
			AppInfo info = infoCache.get(f.getAbsolutePath());
			if (flag == 3) {

				info.setChecked(false);
				if (checkedData.contains(f)) {
					checkedData.remove(f);
				}
			} else if (flag == 2) {
				info.setChecked(true);
				if (!checkedData.contains(f)) {
					checkedData.add(f);
				}
			}

		}
		mAdapter.notifyDataSetChanged();
	}

	private void handlerSort(int which) {

		// 0 or -1 sorts by last modified, 1 by size, 2 by title and 3 by install status; the last
		// two comparators read from infoCache. Any other value keeps the order but still redraws.
		switch (which) {
		case -1:
		case 0:
			Collections.sort(mAllAppList, new FileUtils.CompratorByLastModified());
			break;
		case 1:
			Collections.sort(mAllAppList, new FileUtils.CompratorBySize());
			break;
		case 2:
			Collections.sort(mAllAppList, new FileUtils.CompratorByFileTtile(infoCache));
			break;
		case 3:
			Collections.sort(mAllAppList, new FileUtils.CompratorByStatus(infoCache));
			break;
		default:
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes both this activity and the home activity from MainService before finishing.
		// Returning false, for this key and all others, leaves the event unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DataFinishActivity activity = (DataFinishActivity) MainService
					.getActivityByName(DataFinishActivity.class
							.getSimpleName());
			SoftwareInstallHomeActivity home = (SoftwareInstallHomeActivity) MainService
					.getActivityByName(SoftwareInstallHomeActivity.class
							.getSimpleName());
			MainService.allActivity.remove(activity);
			MainService.allActivity.remove(home);

			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Unregistering keeps MainService from handing out this finished activity.
		MainService.allActivity.remove(this);
		super.onDestroy();
	}

	/**
	 * Parses each file of tempList on one worker thread. Each success posts the file, and each
	 * failure drops it from the cache and the list. Exactly one LOAD_APPS_LIST_FINISH is sent from
	 * the finally block, whether the loop completes or is cancelled.
	 */
	private void initAppList() {

		if (tempList != null && tempList.size() > 0) {
			final int count = tempList.size();
			Thread thread = new Thread() {
				@Override
				public void run() {
					boolean isrun = true;
					// The while loop runs only once, because the finally block always sets isrun
					// to false.
					while (isrun) {
						try {
							for (int i = 0; i < count; i++) {
								if (isBreakLoop) {
									// Throwing leaves the for loop for the outer catch, so a
									// cancel still sends the finish message.
									throw new RuntimeException();
								}
								try {
									parseApk(tempList.get(i));
									Message msg = new Message();
									int temp = i + 1;
									msg.obj = tempList.get(i);
									msg.what = LOAD_APPS_LIST;
									msg.getData().putInt("count", temp);// current
									mHandler.sendMessage(msg);
								} catch (Exception e) {// can't parse then remove
									if (infoCache.containsKey(tempList
											.get(i).getAbsolutePath())) {
										infoCache.remove(tempList.get(i)
												.getAbsolutePath());
									}
									if (mAllAppList.contains(tempList.get(i))) {
										mAllAppList.remove(tempList.get(i));
									}
								}
							}
						} catch (Exception e) {
							// loading cancelled by the user
						} finally {
							Message mess = new Message();
							mess.what = LOAD_APPS_LIST_FINISH;
							mHandler.sendMessage(mess);
							isrun = false;
						}
					}
				}
			};
			thread.start();
		} else {
			// With nothing to parse, no thread will send the finish message, so the dialog is
			// dismissed here.
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.no_find_app_from_default_bakdir,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Builds an AppInfo for one APK without installing it. It parses the package, reads the file's
	 * resources through an AssetManager to get the label and icon, works out a size string and
	 * whether that version is installed, and stores the result in infoCache under the absolute
	 * path. Exceptions propagate to initAppList, which then drops the file.
	 */
	private void parseApk(File file) {
		String absPath = file.getAbsolutePath();
		Uri packageUri = Uri.parse(absPath);
		PackageParser.Package pkg = PackageUtil.getPackageInfo(packageUri);
		ApplicationInfo applicationInfo = pkg.applicationInfo;
		Resources resouces = getResources();
		AssetManager assetManager = new AssetManager();
		assetManager.addAssetPath(absPath);
		Resources res = new Resources(assetManager, resouces.getDisplayMetrics(),
				resouces.getConfiguration());
		CharSequence sequence = null;
		// The label comes from the localized resource first, then nonLocalizedLabel, then the
		// package name.
		if (applicationInfo.labelRes != 0) {
			try {
				sequence = res.getText(applicationInfo.labelRes);
			} catch (Exception e) {
			}
		}
		if (sequence == null) {
			if (applicationInfo.nonLocalizedLabel != null) {
				sequence = applicationInfo.nonLocalizedLabel;
			} else {
				sequence = applicationInfo.packageName;
			}
		}
		// A missing versionName is shown as 1.0 and is also passed as 1.0 to the installed check.
		String versionName = "1.0";
		if (pkg.mVersionName != null) {
			versionName = pkg.mVersionName;
		}
		String appTitle = sequence.toString() + " " + versionName;
		Drawable icon = null;
		// Try to load the icon from the icon resource.
		if (applicationInfo.icon != 0) {
			icon = res.getDrawable(applicationInfo.icon);
		}

		// If we couldn't get an icon from the icon resource, use the application
		// default.
		if (icon == null) {
			icon = getPackageManager().getDefaultActivityIcon();
		}
		// Closed only after the label and icon have been read from it.
		assetManager.close();
		// get file infos
		String fileSizeStr = null;
		int status = 0;
		// The division is integer division, so the KB value is whole. For example, 2,500,000 bytes
		// gives 2441 KB, which reaches 1024, so 2441/1024 = 2.3838 rounds to 2.38M; 500,000 bytes
		// gives 488.0KB.
		float num = file.length() / 1024;
		float filesize = Math.round(num * 100) / 100.0F;
		if (filesize >= 1024) {// M
			float temp = filesize / 1024;
			filesize = Math.round(temp * 100) / 100.0F;
			fileSizeStr = String.valueOf(filesize) + "M";
		} else {
			fileSizeStr = String.valueOf(filesize) + "KB";
		}

		String statusStr;

		// An app counts as installed only when both the package and this version name match.
		if (PackageUtil.isPackageAlreadyInstalled(this, pkg.packageName,
				versionName)) {
			statusStr = getString(R.string.is_setup);
			status = 1;
		} else {
			statusStr = getString(R.string.no_setup);
			status = 0;
		}
		String path = file.getPath();
		// The directory part, trailing slash included; for example, /sdcard/x/a.apk gives
		// /sdcard/x/.
		String filePath = path.substring(0, path.lastIndexOf("/") + 1);

		// init info
		AppInfo info = new AppInfo();
		info.setChecked(false);
		info.setTitle(appTitle);
		info.setStatusStr(statusStr);
		info.setStatus(status);
		// pinyin title, used for sorting
		String squencePy = FileUtils.getPinyin(sequence.toString());
		// The version is appended to the pinyin form of the label.
		info.setTitlePy(squencePy + versionName);
		info.setIcon(icon);
		info.setFileName(file.getName());
		info.setFileSizeStr(fileSizeStr);
		info.setFileDir(filePath);
		info.setPackageName(pkg.packageName);
		infoCache.put(absPath, info);

	}

	public void addApps(File file) {
		// A file already present is ignored, so repeated load messages do not create duplicate
		// rows.
		if (!mAllAppList.contains(file)) {
			mAllAppList.add(file);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Notifies the adapter once, after all removals; removeApp on its own does not notify.
	 */
	public void removeApps(ArrayList<File> files) {
		if (files != null && files.size() > 0) {
			for (File f : files) {
				removeApp(f);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public void removeApp(File file) {
		if (mAllAppList.contains(file)) {
			mAllAppList.remove(file);
		}
	}

	/**
	 * Shows mAllAppList directly, and each row's id is its position.
	 */
	class SoftInstallAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAllAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file = mAllAppList.get(position);
			ViewHolder holder = null;
			// New rows are inflated and given a ViewHolder tag; recycled rows reuse theirs.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = loadPackageItems(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path=file.getAbsolutePath();
			AppInfo info = infoCache.get(path);
				holder.mAppNameAndVersion.setText(info.getTitle());
				holder.mIconView.setImageDrawable(info.getIcon());
				holder.mFileNameView.setText(info.getFileName());
				holder.mFileSizeView.setText(info.getFileSizeStr());
				holder.mFilecheck.setChecked(info.isChecked());

			// The status label shows only for apps that are not installed. INVISIBLE keeps its
			// space, so row layouts don't shift.
			if (info.getStatus() == 0) {
				holder.mSetupView.setVisibility(View.VISIBLE);
				holder.mSetupView.setText(info.getStatusStr());
			} else if (info.getStatus() == 1) {
				holder.mSetupView.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * Stores a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public ImageView mIconView;
		public TextView mAppNameAndVersion;
		public TextView mFileNameView;
		public TextView mFileSizeView;
		public TextView mFileDirView;
		public TextView mSetupView;
		public CheckBox mFilecheck;
	}

	private View loadPackageItems(ViewHolder holder) {
		// The view is inflated with a null parent, so it is not attached here; the list adds it
		// when getView returns it.
		View convertView = mInflater.inflate(R.layout.soft_install_app_item,
				null);
		holder.mIconView = (ImageView) convertView.findViewById(R.id.app_icon);
		holder.mAppNameAndVersion = (TextView) convertView.findViewById(R.id.app_name_version);
		holder.mFileNameView = (TextView) convertView.findViewById(R.id.filename);
		holder.mFileSizeView = (TextView) convertView.findViewById(R.id.file_size);
		holder.mSetupView=(TextView)convertView.findViewById(R.id.setup_name);
		holder.mFilecheck = (CheckBox) convertView.findViewById(R.id.file_action);
		return convertView;
	}

	/**
	 * After the root batch install, marks every checked file installed, re-sorts and clears the
	 * checks. When nothing is checked it does nothing, not even a re-sort.
	 */
	private void refreshAppList() {
		if (checkedData.size() > 0) {
			for (File file : checkedData) {
				AppInfo info = infoCache.get(file.getAbsolutePath());
				info.setStatusStr(getString(R.string.is_setup));
				info.setStatus(1);
				info.setChecked(false);
				mAdapter.notifyDataSetChanged();
			}

			handlerSort(pre.getInt("sort_flag", -1));// when init sort
			mAdapter.notifyDataSetChanged();
			checkedData.clear();
		}
	}
}
