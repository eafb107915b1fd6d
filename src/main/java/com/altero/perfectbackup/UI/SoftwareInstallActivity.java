/*
 * Lists APK files found on the SD card and lets the user check rows, then install, uninstall,
 * delete, sort or search them. A MainService task scans the configured directories, and refresh
 * with code 1 takes a file list in; initAppList then parses each APK on a worker thread into an
 * AppInfo in infoCache, keyed by absolute path, and posts each file to mHandler, which adds it to
 * mAllAppList on the UI thread. The adapter takes row order from mAllAppList and row content from
 * infoCache, so every listed file needs a cache entry. checkedData mirrors the checked rows, and
 * tempList keeps the full scan result so refreshList can rebuild. Results from the system
 * installer, the uninstaller and the install progress screen return through onActivityResult.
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

/**
 * 应用安装界面
 */
@SuppressWarnings("deprecation")
public class SoftwareInstallActivity extends ListActivity implements BaseActivity
{

	/**
	 * The list that ListActivity supplies from the soft_list layout; getListView needs
	 * setContentView to have run first.
	 */
	private ListView mListView;

	/**
	 * Handler code sent once per parsed APK, with the File in obj and a 1-based running count
	 * under "count".
	 */
	private static final int LOAD_APPS_LIST = 0x01;

	private static final int LOAD_APPS_LIST_FINISH = 0x02;

	private static final int INSTALL_PROGRESS = 0x03;

	private static final int INSTALL_FAILURE = 0x04;

	/**
	 * Request code for the system uninstaller; startInstaller also passes it to DialogActivity as
	 * the "flag" extra.
	 */
	private static final int UNINSTALL_NO_ROOT_CODE = 0x05;

	private static final int REFRESH_VIEW = 0x06;

	/**
	 * Request code for DialogActivity during a root install; its result shows the finished toast
	 * and marks the checked files installed.
	 */
	private static final int START_PROGRESS_CODE = 0x08;

	/**
	 * Request code for the system package installer; its result runs reLoadList.
	 */
	private static final int INSTALLER_NO_ROOT_CODE = 0x07;

	/**
	 * Used only as a Handler message code, so sharing the value 7 with the request code
	 * INSTALLER_NO_ROOT_CODE causes no clash; the two go through different switches.
	 */
	private static final int SEARCH_FINISH = 0x07;

	private static final String SCHEME = "package";

	/**
	 * Extra key for the package name on the pre-API 9 details screen; API 8 uses APP_PKG_NAME_22
	 * instead.
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

	private static final String APP_PKG_NAME_22 = "pkg";

	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";

	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	/**
	 * Set when the loading dialog is cancelled; the parse thread checks it before each file and
	 * stops, and LOAD_APPS_LIST_FINISH clears it again.
	 */
	private boolean isBreakLoop = false;

	private BaseAdapter mAdapter;

	private ArrayList<File> mAllAppList = new ArrayList<File>();// 存放所有应用的
																// List

	private ArrayList<File> tempList = new ArrayList<File>();

	/**
	 * Snapshot of mAllAppList taken at the start of a search, which the matches are drawn from.
	 */
	private ArrayList<File> tempSearchList = new ArrayList<File>();

	/**
	 * Files whose rows are checked; click, check-all and clear-all keep it in step with
	 * AppInfo.isChecked and free of duplicates.
	 */
	private ArrayList<File> checkedData = new ArrayList<File>();

	/**
	 * Loading dialog shown by initView and dismissed when parsing ends or finds nothing.
	 */
	private ProgressDialog mProgressDialog;

	// Filled by the scan thread while the UI thread reads it.
	private Map<String, AppInfo> infoCache = Collections.synchronizedMap(new HashMap<String, AppInfo>());

	private LayoutInflater mInflater;

	/**
	 * Preferences file holding the scan directories and the saved sort_flag.
	 */
	private SharedPreferences pre = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.soft_list);
		// init must follow setContentView because it reads the list view from the layout.
		init();
	}

	@Override
	public void init()
	{

		mListView = getListView();

		// initView runs before initTask because it loads pre, which initTask reads for the scan
		// paths.
		initView();
		mAllAppList.clear();
		mInflater = LayoutInflater.from(this);
		// Registering here lets other screens find this activity through MainService and call
		// refresh.
		MainService.allActivity.add(this);
		initTask();

	}

	private void initTask()
	{
		// Without an SD card only a toast is shown and no scan task is queued.
		if (SDCardUtils.isExistSD())
		{

			// Preference values win over these defaults for the scan root and the backup
			// directory.
			String path = pre.getString("sd_scan_name", "/sdcard/");

			String bakpath = pre.getString("backup_scan_name",
					"/sdcard/.perfectbackup/.apkbackup/");

			File f = new File(path);

			// The scan root is created if missing so the task always gets an existing directory.
			if (!f.exists())
			{
				f.mkdirs();

			}

			// The scan root goes in as a File and the backup path as a String.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sd_scan_name", f);
			params.put("backup_scan_name", bakpath);
			Task task = new Task(Task.TASK_GET_ALL_APP_FROM_SD, params);

			// The task runs in MainService; refresh with code 1 is the entry point that receives a
			// file list and starts parsing.
			MainService.addNewTask(task);

		} else
		{
			Toast.makeText(this, R.string.no_find_sdcard, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void initView()
	{

		// A fresh adapter each time; refreshList calls initView again, so the list is rebound and
		// a new loading dialog appears.
		mAdapter = new SoftInstallAdapter();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(itemClickListener);

		pre = this.getSharedPreferences("obmedor_shared",
				Context.MODE_PRIVATE);

		// The dialog is attached to the parent activity that hosts this screen.
		mProgressDialog = ProgressDialog.show(this.getParent(),
				getString(R.string.prompt), getString(R.string.is_retrieveing),
				true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		// Cancelling the dialog, by button or by touching outside, stops the parse loop through
		// isBreakLoop.
		mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{

						isBreakLoop = true;
					}
				});
		mListView.setOnItemLongClickListener(itemLangClickListener);
	}

	private AdapterView.OnItemLongClickListener itemLangClickListener = new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id)
		{

			// The adapter hands out File objects, and the long-pressed row's AppInfo comes from
			// the cache by its path.
			File file = (File) mListView.getItemAtPosition(position);
			AppInfo info = infoCache.get(file.getAbsolutePath());
			// Status 1 means the package is installed, which selects the four-item menu.
			handlerOperation(info.getStatus(), file);
			// Consumed, so the press does not also toggle the row's check.
			return true;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{

			// A tap flips the row's check and adds or removes the file in checkedData to match.
			File file = (File) mListView.getItemAtPosition(position);
			AppInfo info = infoCache.get(file.getAbsolutePath());
			boolean check = info.isChecked();
			if (check)
			{
				info.setChecked(false);
				if (checkedData.contains(file))
					checkedData.remove(file);
			} else
			{
				info.setChecked(true);
				if (!checkedData.contains(file))
					checkedData.add(file);
			}
			infoCache.put(file.getAbsolutePath(), info);
			mAdapter.notifyDataSetChanged();
		}
	};

	private void handlerOperation(int status, final File file)
	{

		CharSequence[] items = null;
		String bakStr = null;
		// Installed packages get launch, details, uninstall and delete; anything else gets install
		// and delete.
		if (status == 1)
		{
			bakStr = getString(R.string.context_menue_uninstall);
			items = new CharSequence[] {
					getString(R.string.context_menue_luncher),
					getString(R.string.context_menue_detail), bakStr,
					getString(R.string.context_menue_del_apk) };
		} else
		{
			bakStr = getString(R.string.context_menue_insatll_apk);
			items = new CharSequence[] { bakStr,
					getString(R.string.context_menue_del_apk) };
		}
		// The item count is passed on so handlerItemSelect can tell the four-item menu from the
		// two-item one; which indexes items in the order built here.
		final int item_size = items.length;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				handlerItemSelect(which, item_size, file);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();

	}

	private void handlerItemSelect(int which, int size, File file)
	{

		AppInfo info = infoCache.get(file.getAbsolutePath());
		String packageName = info.getPackageName();
		// Size 4 means the installed-package menu; cases follow its item order.
		if (size == 4)
		{
			switch (which)
			{
				case 0:
					Intent intent = getPackageManager()
							.getLaunchIntentForPackage(packageName);
					// getLaunchIntentForPackage returns null for a package with no launcher
					// activity, and then nothing is started.
					if (intent != null)
						startActivity(intent);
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
				default:
					break;
			}

		} else
		{
			switch (which)
			{
				case 0:
					handler_install_apk(file);
					break;
				case 1:
					handlerDelApk(file);
					break;
				default:
					break;
			}
		}
	}

	private void handler_install_apk(File file)
	{

		String apkName = file.getAbsolutePath();
		AppInfo info = infoCache.get(apkName);
		// The row is marked installed before the installer reports any result.
		info.setStatus(1);
		info.setStatusStr(getString(R.string.is_setup));

		Uri uri = Uri.fromFile(new File(apkName));
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// In a non-root batch this runs once per file, so several installer screens may be started
		// in a row.
		startActivityForResult(intent, INSTALLER_NO_ROOT_CODE);
	}

	/**
	 * 第一次删除下单击确定删除
	 * 
	 * @param file
	 */
	private void handlerDelApk(final File file)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(R.string.confirm_del_message);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						processDelApk(file);
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						dialog.cancel();
					}
				});
		builder.create().show();
	}

	private void processDelApk(final File file)
	{

		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt), getString(R.string.dealwith_msg),
				true);

		// Deletion runs off the UI thread; the finally block sends REFRESH_VIEW with the file
		// whether or not an exception was thrown, so the row is dropped either way.
		Thread thread = new Thread()
		{

			@Override
			public void run()
			{

				try
				{
					DelApkProcess(file);

				} catch (Exception e)
				{
					Toast.makeText(SoftwareInstallActivity.this,
							R.string.del_failed, 2).show();
				} finally
				{
					mprogressDialog.dismiss();
					Message msg = new Message();
					msg.what = REFRESH_VIEW;
					msg.obj = file;
					mHandler.sendMessage(msg);
				}
			}
		};

		thread.start();

	}

	private void DelApkProcess(File file)
	{

		// A file already gone is skipped.
		if (file.exists())
			file.delete();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Request codes other than these three are ignored.
		switch (requestCode)
		{
			case UNINSTALL_NO_ROOT_CODE:
				// Only the uninstalled entry changed, in nomalUninstall; the checked ones stay.
				handlerSort(pre.getInt("sort_flag", -1));
				break;

			case INSTALLER_NO_ROOT_CODE:
				// The system installer returned, so every checked file is marked installed and the
				// list re-sorted.
				reLoadList();
				break;

			case START_PROGRESS_CODE:

				Toast.makeText(this, R.string.install_finish,
						Toast.LENGTH_LONG).show();
				// The root batch install finished; the checked files are marked installed.
				refreshAppList();

				break;
		}

	}

	private void reLoadList()
	{

		// Each checked file is marked installed and unchecked, then checkedData is emptied so the
		// next batch starts clear.
		if (checkedData.size() > 0)
		{

			for (File file : checkedData)
			{

				AppInfo info = infoCache.get(file.getAbsolutePath());
				info.setStatusStr(getString(R.string.is_setup));
				info.setStatus(1);
				info.setChecked(false);
				mAdapter.notifyDataSetChanged();
			}

			checkedData.clear();
		}
		// A missing sort_flag reads as -1, which handlerSort treats like 0, by last modified.
		handlerSort(pre.getInt("sort_flag", -1));
		mAdapter.notifyDataSetChanged();

	}

	private void nomalUninstall(String packageName, File file)
	{

		AppInfo info = infoCache.get(file.getAbsolutePath());
		// The row is marked not installed before the uninstaller reports back.
		info.setStatus(0);
		info.setStatusStr(getString(R.string.no_setup));

		// ACTION_DELETE takes a "package:<name>" URI, for example package:com.example.app.
		Uri packageUri = Uri.parse(SCHEME + ":" + packageName);
		Intent uninstllIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		startActivityForResult(uninstllIntent, UNINSTALL_NO_ROOT_CODE);
	}

	private void showAppDetail(String packageName)
	{

		Intent detailIntent = new Intent();
		int apiVersion = Build.VERSION.SDK_INT;
		// API 9 and later have the settings details action with a package URI; earlier versions
		// open InstalledAppDetails directly, with the extra key chosen by version.
		if (apiVersion >= 9)
		{
			detailIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			detailIntent.setData(uri);
		} else
		{
			final String extraKey = (apiVersion == 8) ? APP_PKG_NAME_22
					: APP_PKG_NAME_21;
			detailIntent.setAction(Intent.ACTION_VIEW);
			detailIntent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			detailIntent.putExtra(extraKey, packageName);
		}
		startActivity(detailIntent);
	}

	@Override
	public void refresh(Object... param)
	{

		// param[0] selects the action: 1 parse a new file list in param[1], 2 check all, 3 uncheck
		// all, 5 install checked, 6 sort by param[1], 7 rebuild from tempList, 8 search for
		// param[1]; other codes do nothing.
		int code = (Integer) param[0];
		switch (code)
		{

			case 1:

				tempList = (ArrayList<File>) param[1];
				initAppList();
				break;
			case 2:
				handlerAllCheckedAndClear(2);
				break;

			case 3:
				handlerAllCheckedAndClear(3);
				break;

			case 5:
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
		}
	}

	private void handlerInstall()
	{

		// fileList is checkedData itself, so checks changed while the dialog is open are what gets
		// installed.
		final List<File> fileList = checkedData;
		if (fileList != null && fileList.size() > 0)
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.prompt)
					.setMessage(R.string.confirm_install_message)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{

									handlerInstallerOpt(fileList);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{

									dialog.cancel();
								}
							}).create().show();
		} else
		{
			Toast.makeText(this, R.string.no_select_app, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void handlerInstallerOpt(List<File> fileList)
	{

		// With root, the whole batch goes to SoftInstallService with a progress screen; otherwise
		// the system installer is opened once per file.
		if (IOUtils.getRoot())
		{
			ArrayList<String> absolutePathList = new ArrayList<String>();
			for (File file : fileList)
			{
				absolutePathList.add(file.getAbsolutePath());
			}
			startInstaller(absolutePathList);

		} else
		{

			for (File file : fileList)
			{
				handler_install_apk(file);
			}
		}
	}

	protected void startInstaller(final ArrayList<String> absolutePathList)
	{

		// The progress screen gets the file count; install starts right after on a worker thread,
		// and DialogActivity's result comes back under START_PROGRESS_CODE.
		Intent intent = new Intent(this, DialogActivity.class);
		intent.putExtra("size", absolutePathList.size());
		intent.putExtra("flag", UNINSTALL_NO_ROOT_CODE);
		startActivityForResult(intent, START_PROGRESS_CODE);

		installProcess(absolutePathList);

	}

	private void installProcess(final ArrayList<String> pathList)
	{

		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{

				try
				{
					// Each progress size reported by the service becomes an INSTALL_PROGRESS
					// message, so DialogActivity is only updated on the UI thread.
					SoftInstallService.install(pathList,
							SoftwareInstallActivity.this, infoCache,
							new ProcessListener()
							{

								@Override
								public void onProcessSize(int size)
								{

									Message msg = new Message();
									msg.what = INSTALL_PROGRESS;
									msg.getData().putInt("size", size);
									mHandler.sendMessage(msg);

								}
							});

				} catch (Exception e)
				{
					// Any exception ends the batch with one INSTALL_FAILURE message, which the
					// handler forwards to DialogActivity.
					Message msg = new Message();
					msg.what = INSTALL_FAILURE;

					mHandler.sendMessage(msg);
				}

			}
		};

		new Thread(runnable).start();
	}

	private void handlerSearch(final String searchKey)
	{

		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt), getString(R.string.dealwith_msg),
				true);

		// The search changes the list that the adapter shows, so it runs on the UI thread and the
		// finish message, which notifies the adapter, is handled in the same turn.
		Runnable search = new Runnable()
		{

			@Override
			public void run()
			{

				try
				{
					// Exceptions are swallowed, and the finish message still reports whatever
					// mAllAppList holds.
					executeSearch(searchKey);
				} catch (Exception e)
				{

				} finally
				{
					mprogressDialog.dismiss();
					Message msg = new Message();
					msg.what = SEARCH_FINISH;
					mHandler.dispatchMessage(msg);
				}

			}
		};

		runOnUiThread(search);
	}

	protected void executeSearch(String searchKey)
	{

		// A null or empty key leaves the list unchanged, and the finish message then just reports
		// the current count.
		if (searchKey == null || "".equals(searchKey))
			return;
		// Matches come from the list now shown, so a second search narrows the first; refresh code
		// 7 restores the full scan through tempList.
		tempSearchList = (ArrayList<File>) mAllAppList.clone();
		mAllAppList.clear();
		// Checks are cleared first so no row hidden by the search stays checked.
		for (File f : checkedData)
			infoCache.get(f.getAbsolutePath()).setChecked(false);
		checkedData.clear();

		if (tempSearchList.size() > 0)
		{
			for (File f : tempSearchList)
			{
				AppInfo info = infoCache.get(f.getAbsolutePath());
				String title = info.getTitle();
				// A title matches if it contains the trimmed key exactly, with case counting, or,
				// below, if its letters alone in lower case contain the key's letters in lower
				// case. For example, title "Foo Bar 2.1" with key "foobar" matches through the
				// second test. A key with no letters, such as "123", is left to the first test.
				if (title.contains(searchKey.trim()))
				{

					mAllAppList.add(f);
				}
				/** 只比较字母部分，忽略大小写 */
				char temp;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < title.length(); i++)
				{
					temp = title.charAt(i);
					if (Character.isLetter(temp))
					{
						sb.append(Character.toLowerCase(temp));
					}
				}
				StringBuilder sb2 = new StringBuilder();
				for (int i = 0; i < searchKey.length(); i++)
				{
					temp = searchKey.charAt(i);
					if (Character.isLetter(temp))
					{
						temp = Character.toLowerCase(temp);

						sb2.append(temp);
					}
				}
				// The length test keeps a key with no letters from matching every title through
				// the empty string; the contains test stops a file matched above from being added
				// twice.
				if (sb2.length() > 0 && sb.toString().contains(sb2.toString())
						&& (!mAllAppList.contains(f)))
					mAllAppList.add(f);

			}

		}

	}

	/**
	 * Created with the activity on the UI thread, so every case here runs there.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
				case LOAD_APPS_LIST:
					File file = (File) msg.obj;
					// The dialog shows how many APKs are parsed so far, for example 3 after the
					// third file.
					mProgressDialog.setMessage(getString(
							R.string.retrieve_app_count, msg.getData().getInt(
									"count")));
					addApps(file);
					break;
				case LOAD_APPS_LIST_FINISH:
					int sortFlag = pre.getInt("sort_flag", -1);
					// Dismissal is wrapped so a failure there does not skip the sort and count
					// report below.
					try
					{
						mProgressDialog.dismiss();
					} catch (Exception e)
					{
					}
					handlerSort(sortFlag);
					BaseActivity home = (BaseActivity) MainService
							.getActivityByName("SoftwareInstallHomeActivity");
					if (home != null)
					{
						home.refresh(mAllAppList.size());
					}
					// Cleared so a later scan is not stopped at once by an earlier cancel.
					isBreakLoop = false;
					Toast.makeText(
							SoftwareInstallActivity.this,
							getString(R.string.retrieve_app_count_toast,
									mAllAppList.size()), Toast.LENGTH_LONG)
							.show();
					break;
				case INSTALL_PROGRESS:

					int size = msg.getData().getInt("size");
					BaseActivity dialogActivity = (BaseActivity) MainService
							.getActivityByName("DialogActivity");
					if (dialogActivity != null)
					{
						// Forwarded only if a DialogActivity is registered with MainService.
						dialogActivity.refresh(2, 5, size);
					}
					break;

				case INSTALL_FAILURE:

					BaseActivity dialogAct = (BaseActivity) MainService
							.getActivityByName("DialogActivity");
					if (dialogAct != null)
					{
						dialogAct.refresh(3);
					}
					break;

				case REFRESH_VIEW:
					File f = (File) msg.obj;

					mAllAppList.remove(f);

					// The file is also removed from tempList, so a later refreshList does not
					// bring a deleted APK back, and from the checked files.
					tempList.remove(f);
					checkedData.remove(f);
					BaseActivity base = (BaseActivity) MainService
							.getActivityByName("SoftwareInstallHomeActivity");
					if (base != null)
					{
						base.refresh(mAllAppList.size());
					}
					mAdapter.notifyDataSetChanged();

					break;

				case SEARCH_FINISH:
					// The home screen count is updated only when something matched; the adapter is
					// notified either way.
					if (mAllAppList.size() > 0)
					{
						BaseActivity homeActivity = (BaseActivity) MainService
								.getActivityByName("SoftwareInstallHomeActivity");
						if (homeActivity != null)
						{
							homeActivity.refresh(mAllAppList.size());
						}
						Toast.makeText(
								SoftwareInstallActivity.this,
								getString(R.string.search_app_count_toast,
										mAllAppList.size()), Toast.LENGTH_SHORT)
								.show();
					} else
					{
						Toast.makeText(SoftwareInstallActivity.this,
								R.string.no_find_app, Toast.LENGTH_SHORT)
								.show();
					}
					mAdapter.notifyDataSetChanged();
					break;
			}
		}
	};

	private void refreshList()
	{

		// Rebuilds from tempList: clears the list, rebinds a fresh adapter and dialog, clears the
		// cancel flag and parses every scanned file again.
		mAllAppList.clear();
		initView();
		isBreakLoop = false;
		initAppList();

	}

	private void handlerSort(int which)
	{

		// -1 and 0 sort by last modified, 1 by size, 2 by title, 3 by install status; other values
		// keep the order but still notify the adapter.
		switch (which)
		{
			case -1:
			case 0:
				Collections.sort(mAllAppList,
						new FileUtils.CompratorByLastModified());
				break;
			case 1:
				Collections.sort(mAllAppList, new FileUtils.CompratorBySize());
				break;
			case 2:
				Collections.sort(mAllAppList, new FileUtils.CompratorByFileTtile(infoCache));
				break;
			case 3:
				Collections
						.sort(mAllAppList, new FileUtils.CompratorByStatus(infoCache));
				break;
		}
		mAdapter.notifyDataSetChanged();
	}

	private void handlerAllCheckedAndClear(int flag)
	{

		// Works over the adapter's rows, so after a search only the matching files are checked or
		// unchecked; flag 2 checks, 3 unchecks.
		for (int i = 0; i < mAdapter.getCount(); i++)
		{
			File f = (File) mAdapter.getItem(i);
			AppInfo info = infoCache.get(f.getAbsolutePath());
			if (flag == 3)
			{
				info.setChecked(false);
				if (checkedData.contains(f))
					checkedData.remove(f);
			} else if (flag == 2)
			{
				info.setChecked(true);
				if (!checkedData.contains(f))
					checkedData.add(f);
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Both this screen and the home screen are dropped from the MainService registry
			// before finishing.
			SoftwareInstallActivity activity = ((SoftwareInstallActivity) MainService
					.getActivityByName("SoftwareInstallActivity"));
			SoftwareInstallHomeActivity home = ((SoftwareInstallHomeActivity) MainService
					.getActivityByName("SoftwareInstallHomeActivity"));
			MainService.allActivity.remove(activity);
			MainService.allActivity.remove(home);
			finish();

		}
		return false;
	}

	@Override
	protected void onDestroy()
	{

		MainService.allActivity.remove(this);
		super.onDestroy();

	}

	private void initAppList()
	{

		// An empty or null scan result closes the loading dialog and shows a toast; nothing is
		// parsed.
		if (tempList != null && tempList.size() > 0)
		{
			// The count is fixed at start, so the loop covers the list as it was when parsing
			// began.
			final int count = tempList.size();
			Thread thread = new Thread()
			{

				@Override
				public void run()
				{

					// The loop body runs once, because the finally block always sets isrun to
					// false.
					boolean isrun = true;
					while (isrun)
					{
						try
						{
							for (int i = 0; i < count; i++)
							{
								// A cancel throws out of the loop; the outer catch swallows it and
								// the finally still sends LOAD_APPS_LIST_FINISH, so files parsed
								// so far stay listed.
								if (isBreakLoop)
								{
									throw new RuntimeException();
								}
								try
								{
									// parseApk must fill infoCache before the message goes out,
									// since adding the file lets the adapter look up its entry.
									parseApk(tempList.get(i));
									Message msg = new Message();
									int temp = i + 1;

									msg.obj = tempList.get(i);
									msg.what = LOAD_APPS_LIST;
									msg.getData().putInt("count", temp);
									mHandler.sendMessage(msg);
								} catch (Exception e)
								{

									// A file that fails to parse is taken out of the cache and the
									// list, so the adapter never meets a file without an entry.
									if (infoCache.containsKey(tempList.get(i)
											.getAbsolutePath()))
										infoCache.remove(tempList.get(i)
												.getAbsolutePath());

									if (mAllAppList.contains(tempList.get(i)))
										mAllAppList.remove(tempList.get(i));
								}
							}
						} catch (Exception e)
						{
						} finally
						{

							Message mess = new Message();
							mess.what = LOAD_APPS_LIST_FINISH;
							mHandler.sendMessage(mess);
							isrun = false;
						}
					}
				}
			};
			thread.start();
		} else
		{
			mProgressDialog.dismiss();
			Toast.makeText(this,
					R.string.no_find_app_from_default_search_dir,
					Toast.LENGTH_LONG).show();
		}

	}

	private void parseApk(File file)
	{

		AppInfo apkInfo = null;
		String absPath = file.getAbsolutePath();
		// PackageUtil parses the archive; pkg and its applicationInfo are used without a null
		// test, and any failure is caught by initAppList.
		PackageParser.Package pkg = PackageUtil.getPackageInfo(Uri.parse(absPath));
		ApplicationInfo applicationInfo = pkg.applicationInfo;
		Resources resouces = getResources();
		// An AssetManager opened on the APK lets its own label and icon resources be read with
		// this device's metrics and configuration.
		AssetManager assetManager = new AssetManager();
		assetManager.addAssetPath(absPath);
		Resources res = new Resources(assetManager,
				resouces.getDisplayMetrics(), resouces.getConfiguration());
		CharSequence sequence = null;
		// The label falls back from the label resource to nonLocalizedLabel to the package name,
		// so it is never null.
		if (applicationInfo.labelRes != 0)
		{
			try
			{
				sequence = res.getText(applicationInfo.labelRes);
			} catch (Exception e)
			{
			}
		}
		if (sequence == null)
		{
			if (applicationInfo.nonLocalizedLabel != null)
			{
				sequence = applicationInfo.nonLocalizedLabel;
			} else
			{
				sequence = applicationInfo.packageName;
			}
		}
		String versionName = "";
		if (pkg.mVersionName != null)
		{
			versionName = pkg.mVersionName;
		} else
		{
			versionName = "1.0";
		}
		// For example label "Foo" with version "2.1" gives "Foo 2.1"; with no version name it
		// gives "Foo 1.0".
		String appTitle = sequence.toString() + " " + versionName;
		Drawable icon = null;
		if (applicationInfo.icon != 0)
		{
			icon = res.getDrawable(applicationInfo.icon);
		}
		if (icon == null)
		{
			icon = getPackageManager().getDefaultActivityIcon();
		}
		// Closed only after the icon is loaded, since both reads need the asset path.
		assetManager.close();
		// 取得文件大小
		String fileSizeStr = "";
		// file.length() / 1024 is integer division, so kilobytes are truncated first; 1,500,000
		// bytes gives 1464, which is at least 1024, so 1464 / 1024 rounds to "1.43M", while
		// 500,000 bytes gives "488.0KB".
		float num = file.length() / 1024;
		float filesize = Math.round(num * 100) / 100f;
		if (filesize >= 1024)
		{
			float temp = filesize / 1024;
			filesize = Math.round(temp * 100) / 100f;
			fileSizeStr = String.valueOf(filesize) + "M";
		} else
		{
			fileSizeStr = String.valueOf(filesize) + "KB";
		}
		String statusStr = "";// 安装状态
		int status = 0;
		// Installed status comes from the package name and the same version string used in the
		// title.
		if (PackageUtil.isPackageAlreadyInstalled(this,
				pkg.packageName, versionName))
		{
			statusStr = getString(R.string.is_setup);
			status = 1;
		} else
		{
			statusStr = getString(R.string.no_setup);
			status = 0;
		}
		// 取得文件路径

		String path = file.getPath();

		// Keeps the directory with its trailing slash, for example "/sdcard/a/b.apk" gives
		// "/sdcard/a/".
		String filePath = path.substring(0, path.lastIndexOf("/") + 1);
		AppInfo info = new AppInfo();
		info.setChecked(false);
		info.setTitle(appTitle);
		info.setStatusStr(statusStr);
		info.setStatus(status);
		String squencePy = FileUtils.getPinyin(sequence.toString());

		// The pinyin form of the label with the version appended is stored separately from the
		// display title.
		info.setTitlePy(squencePy + versionName);
		info.setIcon(icon);
		info.setFileName(file.getName());
		info.setFileSizeStr(fileSizeStr);

		info.setFileDir(filePath);
		info.setPackageName(pkg.packageName);
		apkInfo = info;
		// Keyed by absolute path, the same key every lookup in this class uses.
		infoCache.put(absPath, apkInfo);

	}

	public void addApps(File file)
	{

		// A file already listed is not added twice.
		if (!mAllAppList.contains(file))
			mAllAppList.add(file);

		mAdapter.notifyDataSetChanged();
	}

	public void removeApps(ArrayList<File> files)
	{

		// Null or empty input does nothing; the adapter is notified once after all removals.
		if (files != null && files.size() > 0)
		{
			for (File f : files)
			{
				removeApp(f);
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	public void removeApp(File file)
	{

		if (mAllAppList.contains(file))
		{
			mAllAppList.remove(file);
		}

	}

	private void refreshAppList()
	{

		// Unlike reLoadList, this re-sorts only when some file was checked.
		if (checkedData.size() > 0)
		{

			for (File file : checkedData)
			{
				AppInfo info = infoCache.get(file.getAbsolutePath());
				info.setStatusStr(getString(R.string.is_setup));
				info.setStatus(1);
				info.setChecked(false);
				mAdapter.notifyDataSetChanged();
			}
			handlerSort(pre.getInt("sort_flag", -1));
			mAdapter.notifyDataSetChanged();
			checkedData.clear();
		}

	}

	/**
	 * Row order comes from mAllAppList and every row's content from infoCache by absolute path.
	 */
	class SoftInstallAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{

			return mAllAppList.size();
		}

		@Override
		public Object getItem(int position)
		{

			return mAllAppList.get(position);
		}

		@Override
		public long getItemId(int position)
		{

			// The id is the row position, so ids change whenever the list is sorted or filtered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder = null;
			File file = mAllAppList.get(position);
			// Views are recycled; the holder keeps the child lookups so findViewById runs only on
			// first inflation.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.soft_install_app_item,
						null);
				holder.mIconView = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.mAppNameAndVersion = (TextView) convertView
						.findViewById(R.id.app_name_version);
				holder.mFileNameView = (TextView) convertView
						.findViewById(R.id.filename);
				holder.mFileSizeView = (TextView) convertView
						.findViewById(R.id.file_size);

				holder.mSetupView = (TextView) convertView
						.findViewById(R.id.setup_name);
				holder.mFilecheck = (CheckBox) convertView
						.findViewById(R.id.file_action);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();

			}

			String path = file.getAbsolutePath();
			AppInfo info = infoCache.get(path);

			holder.mAppNameAndVersion.setText(info.getTitle());
			holder.mIconView.setImageDrawable(info.getIcon());
			holder.mFileNameView.setText(info.getFileName());
			holder.mFileSizeView.setText(info.getFileSizeStr());

			holder.mFilecheck.setChecked(info.isChecked());

			// Only not-installed rows show a status text; installed rows hide it with INVISIBLE,
			// which keeps the row layout the same.
			if (info.getStatus() == 0)
			{
				holder.mSetupView.setVisibility(View.VISIBLE);
				holder.mSetupView.setText(info.getStatusStr());
			} else if (info.getStatus() == 1)
			{
				holder.mSetupView.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Caches one row's child views, stored as the row view's tag.
	 */
	class ViewHolder
	{
		public ImageView mIconView;

		public TextView mAppNameAndVersion;

		public TextView mFileNameView;

		public TextView mFileSizeView;

		public TextView mFileDirView;

		public CheckBox mFilecheck;

		public TextView mSetupView;

	}

}
