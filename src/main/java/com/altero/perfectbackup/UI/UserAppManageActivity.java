/*
 * Lists the user-installed apps so they can be checked, sorted, searched, backed up, have their
 * backup deleted, or be uninstalled, one at a time or in a batch. init registers the activity in
 * MainService.allActivity and queues a task for the installed apps; when refresh receives code 1
 * with that list, it stores it in tempList and a worker thread builds an AppInfo for each package
 * into infoCache, posting each one to mHandler, which appends it to mAllAppList, the list the
 * adapter shows. mAllAppList, tempList, checkedData and infoCache (keyed by package name) are
 * shared by the adapter, the click listeners, the handler and the worker threads. Batch runs open
 * DialogActivity for a result while a worker thread sends progress to it through mHandler, and
 * onActivityResult then updates the lists according to the request code.
 */
package com.altero.perfectbackup.UI;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.altero.perfectbackup.service.UserAppManageService;
import com.altero.perfectbackup.utils.FileUtils;
import com.altero.perfectbackup.utils.IOUtils;
import com.altero.perfectbackup.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 第三方应用管理列表
 * 
 */
public class UserAppManageActivity extends ListActivity implements BaseActivity{

	/**
	 * Extra keys for the non-public settings screen used below API 9: the second is used at API 8,
	 * the first at lower levels.
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private static final String APP_PKG_NAME_22 = "pkg";
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	private final static String SCHEME = "package";
	private ListView mListView;
	private BaseAdapter mAdapter;
	/**
	 * Message codes for mHandler. DEAL_PROGRESS carries the batch flag in arg1 and the progress in
	 * the "size" data entry.
	 */
	private static final int DEAL_PROGRESS = 3;

	private static final int LOAD_APPS_LIST = 1;
	private static final int LOAD_APPS_LIST_FINISH = 2;
	/**
	 * Set when the loading dialog is cancelled. The loading thread checks it before each item and
	 * stops. It is reset to false after loading finishes and again in refreshList.
	 */
	private boolean isBreakLoop = false;
	private ProgressDialog mProgressDialog;
	private LayoutInflater mInflater;
	private static final int SEARCH_FINISH = 7;
	private static final int REFRESH_VIEW = 6;

	/**
	 * The adapter shows mAllAppList. tempList holds the full loaded list, tempSearchList is the
	 * snapshot taken before a search, and checkedData is the selection. All of them hold the same
	 * PackageInfo objects, whose row data lives in infoCache under packageName.
	 */
	private ArrayList<PackageInfo> mAllAppList = new ArrayList<PackageInfo>();
	private ArrayList<PackageInfo> tempList = new ArrayList<PackageInfo>();
	private ArrayList<PackageInfo> tempSearchList = new ArrayList<PackageInfo>();
	private ArrayList<PackageInfo> checkedData = new ArrayList<PackageInfo>();
	// Filled by the loading thread while the UI thread reads it.
	private Map<String, AppInfo> infoCache = Collections.synchronizedMap(new HashMap<String, AppInfo>());
	private SharedPreferences pre = null;
	private PackageManager packageManager = null;
	/**
	 * Besides marking a failed batch run in mHandler, this value is also the flag for batch
	 * backup; 9 is the flag for batch uninstall.
	 */
	private static final int OPT_FAILURE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.soft_list);
		init();
	}

	@Override
	public void init() {
		mListView = getListView();
		initView();
		mAllAppList.clear();
		mInflater = LayoutInflater.from(this);
		//添加全局变量池
		MainService.allActivity.add(this);
		initTask();
	}

	private void initTask() {
		boolean isExistSD = SDCardUtils.isExistSD();
		if (isExistSD) {
			HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("context", this);
			// The activity itself goes in as "context". Without an SD card no task is queued and
			// only the toast appears.
			Task task = new Task(Task.TASK_GET_ALL_INSTALLED_USER_APP, params);
			MainService.addNewTask(task);
		} else {
			Toast.makeText(this, R.string.no_find_sdcard, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void initView() {
		mAdapter = new SoftInstallAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnItemLongClickListener(itemLangClickListener);
		pre = this.getSharedPreferences("obmedor_shared",
				MODE_PRIVATE);
		packageManager = getPackageManager();
		// The loading dialog is attached to getParent(), the activity that embeds this one, rather
		// than to this activity.
		mProgressDialog = ProgressDialog.show(this.getParent(),
				getString(R.string.prompt),
				getString(R.string.is_retrieveing), true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		// Cancelling the dialog does not stop the thread at once; the thread notices the flag at
		// its next item and then still posts LOAD_APPS_LIST_FINISH.
		mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isBreakLoop = true;
					}
				});
	}

	private AdapterView.OnItemLongClickListener itemLangClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The AppInfo in infoCache supplies the backup status, and that status decides whether
			// the menu offers backup or delete backup.
			PackageInfo packageInfo = (PackageInfo) mListView
					.getItemAtPosition(position);
			AppInfo info = infoCache.get(packageInfo.packageName);
			UserAppManageActivity.this.handlerOperation(info.getStatus(),
					packageInfo);
			// Consumed, so the press does not also toggle the row's check.
			return true;
		}

	};

	/**
	 * Status 1 means a backup file was found, so the third menu entry becomes "delete backup". Any
	 * other status offers "backup". The item order 0 to 3 must match the cases in
	 * handlerItemSelect.
	 */
	private void handlerOperation(final int status, final PackageInfo packageInfo) {
		String bakStr;
		if (status == 1) {
			bakStr = getString(R.string.context_menue_del_bak);
		} else {
			bakStr = getString(R.string.context_menue_bak);

		}
		CharSequence[] items = { getString(R.string.context_menue_luncher),
				getString(R.string.context_menue_detail),bakStr,
				getString(R.string.context_menue_uninstall) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handlerItemSelect(which,status, packageInfo);
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	private void handlerItemSelect(int which,final int status,final PackageInfo packageInfo) {
		switch (which) {
		case 0:// 启动
			// If the package has no launchable activity, this is null and the choice does nothing.
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					packageInfo.packageName);
			if (intent != null) {
				startActivity(intent);
			}
			break;
		case 1:// 应用详情
			showAppDetail(packageInfo.packageName);
			break;
		case 2:// 备份与删除备份
			handlerBakandDelBak(packageInfo,status);
			break;
		case 3:// 卸载
			nomalUninstall(packageInfo);
			break;
		}
	}

	/**
	 * When the system uninstall dialog returns, request code 7 drops the apps that are no longer
	 * installed from all lists and the selection, then re-sorts and recounts. resultCode is not
	 * read.
	 */
	private void nomalUninstall(PackageInfo packageInfo) {
		Uri packageUri = Uri.parse("package:" + packageInfo.packageName);
		Intent uninstllIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		startActivityForResult(uninstllIntent, 7);
	}

	/**
	 * Runs the single backup or deletion off the UI thread behind a modal dialog. Status 1
	 * deletes, 0 backs up, and any other value only waits. The finally block runs even after the
	 * catch's return, so the dialog is always dismissed and REFRESH_VIEW always redraws the row
	 * with its new status.
	 */
	private void handlerBakandDelBak(final PackageInfo packageInfo,
			final int status) {
		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt), getString(R.string.dealwith_msg),
				true);
		new Thread() {

			@Override
			public void run() {
				try {
					if (status == 1) {
						delBak(packageInfo);
					}else if(status == 0){
						backUpApp(packageInfo);
					}
					this.sleep(1000);
				} catch (Exception ex) {
					// toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserAppManageActivity.this,
									R.string.backup_failed, 2).show();
						}
					});
					return;
				} finally {
					mprogressDialog.dismiss();
					Message msg = new Message();
					msg.what = REFRESH_VIEW;
					mHandler.sendMessage(msg);
				}

			}
		}.start();
	}

	/**
	 * Request codes: 7 comes from the system uninstall screen for a single app, 8 from
	 * DialogActivity after a batch uninstall, and 9 from DialogActivity after a batch backup.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 7:// 单个删除
			// Walks a clone because entries are removed from tempList inside the loop. It checks
			// every loaded app, because the non-root batch path opens one uninstall screen per
			// app, all with code 7. getPackageInfo throws NameNotFoundException only for apps that
			// are gone.
			for (PackageInfo info : (ArrayList<PackageInfo>) tempList.clone()) {
				try {
					packageManager.getPackageInfo(info.packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					mAllAppList.remove(info);
					tempList.remove(info);
					infoCache.remove(info.packageName);
					checkedData.remove(info);
				}
			}
			// With no stored "sort_flag", the default -1 sorts by modification date.
			handlerSort(pre.getInt("sort_flag", -1));
			mAdapter.notifyDataSetChanged();
			BaseActivity home = (BaseActivity) MainService
					.getActivityByName("SoftwareManageHomeActivity");
			home.refresh(mAllAppList.size());
			break;
		case 8:// 批量删除
			refreshUninstallAppList();
			break;
		case 9:// 批量备份
			refreshBakAppList();
			break;
		}
	}

	/**
	 * Creates the backup directory if needed and then copies the apk at sourceDir. The status is
	 * set to 1 only after backupFile returns, so if it throws an IOException the status is
	 * unchanged and the caller shows the failure toast.
	 */
	private void backUpApp(PackageInfo info) throws IOException {
		String bacupPath = pre.getString("backup_scan_name",
				"/sdcard/.perfectbackup/.apkbackup/");
		File file = new File(bacupPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		UserAppManageService.backupFile(info.applicationInfo.sourceDir,
				bacupPath);
		AppInfo appInfo = infoCache.get(info.packageName);
		appInfo.setStatus(1);
		appInfo.setStatusStr(getString(R.string.is_backup));
	}

	/**
	 * Rebuilds the backup location from the apk file name. For example, sourceDir
	 * "/data/app/a.b-1.apk" gives backupPath + "/user_bak/a.b-1.apk", while paths under
	 * /system/app go to "/sys_bak/". The status goes back to 0 only if that file existed.
	 */
	private void delBak(PackageInfo info) {
		String backupPath = pre.getString("backup_scan_name",
				"/sdcard/.perfectbackup/.apkbackup/");
		String temp = info.applicationInfo.sourceDir;
		String fileName = temp.substring(temp.lastIndexOf("/") + 1);
		String filePath;
		if (info.applicationInfo.sourceDir.startsWith("/system/app")) {
			filePath = backupPath + "/sys_bak/" + fileName;
		} else {
			filePath = backupPath + "/user_bak/" + fileName;
		}
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
			AppInfo appInfo = infoCache.get(info.packageName);
			appInfo.setStatus(0);
			appInfo.setStatusStr(getString(R.string.is_no_backup));
		}
	}

	/**
	 * 应用详情
	 * 
	 * @param packageName
	 */
	private void showAppDetail(String packageName) {
		Intent detailIntent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		// From API 9 the public settings action with a package: URI is used; below that, an
		// explicit component with a package-name extra.
		if (apiLevel >= 9) {// 2.3（ApiLevel 9）以上，使用SDK提供的接口
			detailIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			detailIntent.setData(uri);
		} else {// 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
				// 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
			final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
			detailIntent.setAction(Intent.ACTION_VIEW);
			detailIntent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			detailIntent.putExtra(appPkgName, packageName);
		}
		startActivity(detailIntent);
	}

	@Override
	public void refresh(Object... param) {

		// param[0] picks the action: 1 loads the list in param[1], 2 selects all, 3 clears, 4
		// batch backup, 6 sorts by the id in param[1], 7 reloads the full list, 8 searches for the
		// key in param[1], 9 batch uninstall.
		int code = (Integer) param[0];
		switch (code) {
		case LOAD_APPS_LIST:
			tempList = (ArrayList<PackageInfo>) param[1];
			initAppList();
			break;
		case 2:// 全选
			handlerAllCheckedAndClear(2);
			break;
		case 3:// 全不选
			handlerAllCheckedAndClear(3);
			break;
		case OPT_FAILURE:// 批量备份
			handlerUnistallAndBak(4);
			break;
		case REFRESH_VIEW:
			handlerSort((Integer) param[1]);
			break;
		case SEARCH_FINISH:
			refreshList();
			break;
		case 8:
			handlerSearch((String) param[1]);
			break;
		case 9:// 批量卸载
			handlerUnistallAndBak(9);
			break;
		}
	}

	private void handlerUnistallAndBak(final int flag) {
		// A confirmation dialog appears only when something is selected; otherwise a toast names
		// the missing selection for backup or uninstall.
		if (checkedData != null && checkedData.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(R.string.prompt);
			if (flag == OPT_FAILURE) {
				builder.setMessage(R.string.confirm_backup_message);
			}
			if (flag == 9) {
				builder.setMessage(R.string.confirm_uninstall_message);
			}
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							handlerUninstallOpreation(flag, checkedData);
						}
					}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
		} else {
			if (flag == OPT_FAILURE) {
				Toast.makeText(this, R.string.no_select_backup_app,
						Toast.LENGTH_LONG).show();
			} else if (flag == 9) {
				Toast.makeText(this, R.string.no_select_uninstall_app,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void handlerUninstallOpreation(int flag,
			ArrayList<PackageInfo> packageInfoList) {
		// With root, both batch actions use the DialogActivity path. Without root, backup still
		// does, while uninstall falls back to one system uninstall screen per selected app.
		boolean isGetSU = IOUtils.getRoot();
		if (isGetSU) {
			handlerUninstallorBakISRoot(flag, packageInfoList);
		} else if (flag == OPT_FAILURE) {
			handlerUninstallorBakISRoot(flag, packageInfoList);
		} else if (flag == 9) {
			handlerUninstallNoRoot(packageInfoList);
		}
	}

	private void handlerUninstallNoRoot(
			ArrayList<PackageInfo> packageInfoList) {
		for(PackageInfo info:packageInfoList){
			nomalUninstall(info);
		}
	}

	private void handlerUninstallorBakISRoot(int flag,
			ArrayList<PackageInfo> packageInfoList) {
		ArrayList<ApplicationInfo> applicationInfoList = new ArrayList<ApplicationInfo>();
		for (PackageInfo info : packageInfoList) {
			applicationInfoList.add(info.applicationInfo);
		}
		startBackupAndUninstall(applicationInfoList, flag);
	}

	/**
	 * Maps the flag to the request code that onActivityResult expects (9 becomes 8, 4 becomes 9).
	 * It opens DialogActivity before starting the worker so that the progress messages have a
	 * receiver.
	 */
	private void startBackupAndUninstall(final ArrayList<ApplicationInfo> applicationInfoList , final int flag) {
		int size = applicationInfoList.size();
		int resquestCode = 0;
		if(flag == 9){
			resquestCode = 8;
		}else if(flag == OPT_FAILURE){
			resquestCode = 9;
		}
		showProgressDilog(flag,size,resquestCode);
		uninstallAndBackupProcess(applicationInfoList,flag);
	}

	private void showProgressDilog(int flag,int size,int resquestCode) {
		// DialogActivity receives the item count and the flag as extras.
		Intent intent = new Intent(this, DialogActivity.class);
		intent.putExtra("size", size);
		intent.putExtra("flag", flag);
		startActivityForResult(intent, resquestCode);
	}

	/**
	 * The worker thread turns each progress callback into a DEAL_PROGRESS message, which the
	 * handler forwards as DialogActivity.refresh(2, flag, size). Any exception sends OPT_FAILURE
	 * instead, which becomes DialogActivity.refresh(3).
	 */
	private void uninstallAndBackupProcess(final ArrayList<ApplicationInfo> applicationInfoList,final int flag) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
						if(flag == 9){
							UserAppManageService.uninstall(applicationInfoList, getPackageManager(),pre,new ProcessListener() {
								@Override
								public void onProcessSize(int size) {
									Message msg = new Message();
									msg.what = DEAL_PROGRESS;
									msg.arg1 = 9;
									msg.getData().putInt("size", size);
									mHandler.sendMessage(msg);
								}
							});
						}else if(flag == OPT_FAILURE){
							UserAppManageService.executeBackup(applicationInfoList, UserAppManageActivity.this,new ProcessListener() {
								@Override
								public void onProcessSize(int size) {
									Message msg = new Message();
									msg.what = DEAL_PROGRESS;
									msg.arg1 = OPT_FAILURE;
									msg.getData().putInt("size", size);
									mHandler.sendMessage(msg);
								}
							});
						}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = OPT_FAILURE;
					mHandler.sendMessage(msg);
					return;
				}
			}
		};
		new Thread(runnable).start();
	}

	private void handlerSearch(final String searchKey) {
		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt), getString(R.string.dealwith_msg),
				true);
		// The search changes the list that the adapter shows, so it runs on the UI thread and the
		// finish message, which notifies the adapter, is handled in the same turn.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					executeSearch(searchKey);
				} catch (Exception ex) {
					return;
				} finally {
					mprogressDialog.dismiss();
					Message msg = new Message();
					msg.what = SEARCH_FINISH;
					// dispatchMessage calls handleMessage directly, so the result toast and the
					// redraw happen before this runnable returns.
					mHandler.dispatchMessage(msg);
				}

			}
		});
	}

	/**
	 * Searches within the current mAllAppList, so repeated searches narrow the results, and it
	 * clears the selection first. A null or empty key leaves the list unchanged, and SEARCH_FINISH
	 * still reports its size. For example, key " QQ " matches "QQ2.0" both by the substring "QQ"
	 * and by the letters "qq".
	 */
	protected void executeSearch(String searchKey) {
		if (searchKey == null || "".equals(searchKey))
			return;
		// Snapshot needed because mAllAppList is emptied and refilled with the matches.
		tempSearchList = (ArrayList<PackageInfo>) mAllAppList.clone();
		mAllAppList.clear();
		for (PackageInfo f : checkedData) {
			infoCache.get(f.packageName).setChecked(false);
		}
		checkedData.clear();
		if (tempSearchList.size() > 0) {
			for (PackageInfo f : tempSearchList) {
				AppInfo ai = infoCache.get(f.packageName);
				String title = ai.getTitle();
				// An app matches in either of two ways. One is a plain substring match on the
				// trimmed key. The other compares letters only, lower-cased, so "foobar" finds the
				// title "Foo Bar2.0". A key with no letters is left to the substring match.
				if (title.contains(searchKey.trim())) {
					mAllAppList.add(f);
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < title.length(); i++) {
					char temp = title.charAt(i);
					if (java.lang.Character.isLetter(temp)) {
						sb.append(java.lang.Character.toLowerCase(temp));
					}
				}
				StringBuilder sb2 = new StringBuilder();
				for (int i = 0; i < searchKey.length(); i++) {
					char temp = searchKey.charAt(i);
					if (java.lang.Character.isLetter(temp)) {
						char c = java.lang.Character.toLowerCase(temp);
						sb2.append(c);
					}
				}
				if (sb2.length() > 0 && sb.toString().contains(sb2.toString())) {
					if (!mAllAppList.contains(f)) {
						mAllAppList.add(f);
					}
				}
			}
		}

	}

	/**
	 * Gets back the full list after a search by rebuilding it: a new adapter and loading dialog
	 * through initView, and a fresh parse of every entry in tempList.
	 */
	private void refreshList() {
		mAllAppList.clear();
		initView();
		isBreakLoop = false;
		initAppList();
	}

	@SuppressWarnings("unchecked")
	private void handlerSort(int which) {
		try {
			switch (which) {
			case 2:// 按名称
				Collections.sort(mAllAppList, new FileUtils.CompratorByPackageTtile(
						infoCache));
				break;
			case 1:// 按大小
				Collections.sort(mAllAppList, new FileUtils.CompratorByPackageSize(
						infoCache));
				break;
			case 3:// 按备份状态
				Collections.sort(mAllAppList, new FileUtils.CompratorByPackageStatus(
						infoCache));
				break;
			case 0:// 按修改日期
			case -1:
				Collections.sort(mAllAppList, new FileUtils.CompratorByPackageModifyDate(
						infoCache));
				break;
			}
		} catch (Exception e) {
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The while loop runs once, since finally sets isrun to false. A package whose parse throws is
	 * skipped and never reaches the list. Cancelling throws out of the for loop, and
	 * LOAD_APPS_LIST_FINISH is still posted. An empty tempList only closes the dialog and shows a
	 * toast.
	 */
	private void initAppList() {
		if (tempList != null && tempList.size() > 0) {
			final int count = tempList.size();
			new Thread() {
				@Override
				public void run() {
					boolean isrun = true;
					while (isrun) {
						try {
							for (int i = 0; i < count; i++) {
								if (isBreakLoop) {
									throw new RuntimeException();
								}
								try {
									parserApk(tempList.get(i));
									Message msg = new Message();
									// The 1-based count feeds the progress text, so after the
									// third item the dialog shows 3.
									int temp = i + 1;
									msg.obj = tempList.get(i);
									msg.what = LOAD_APPS_LIST;
									msg.getData().putInt("count", temp);
									mHandler.sendMessage(msg);
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
							// 用户取消加载
						} finally {
							Message mess = new Message();
							mess.what = LOAD_APPS_LIST_FINISH;
							mHandler.sendMessage(mess);
							isrun = false;
						}
					}
					return;
				}
			}.start();
		} else {
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.no_find_user_app, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Works over the adapter's current rows, which are the search results while a search is
	 * active. Flag 2 checks every row and adds it to checkedData without duplicates; flag 3
	 * unchecks every row and removes it.
	 */
	private void handlerAllCheckedAndClear(int flag) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			PackageInfo f = (PackageInfo) mAdapter.getItem(i);
			AppInfo info = infoCache.get(f.packageName);// 总共数据
			if (flag == 3) {
				info.setChecked(false);
				if (checkedData.contains(f)) {// 选择数据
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

	/**
	 * Created with the activity on the UI thread, so messages from the worker threads are handled
	 * there and can touch the views and lists.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_APPS_LIST:

				PackageInfo file = (PackageInfo) msg.obj;
				mProgressDialog.setMessage(getString(
						R.string.retrieve_app_count, msg.getData().getInt(
								"count")));
				addApps(file);
				break;
			case LOAD_APPS_LIST_FINISH:

				// On finish: close the dialog, sort by the stored flag, report the count to the
				// home activity if it is registered, and allow the next load.
				int sortFlag = pre.getInt("sort_flag", -1);
				BaseActivity home = (BaseActivity) MainService
						.getActivityByName("SoftwareManageHomeActivity");
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				handlerSort(sortFlag);
				// 回调主菜单
				if (home != null) {
					home.refresh(mAllAppList.size());
				}
				isBreakLoop = false;
				Toast.makeText(
						UserAppManageActivity.this,
						getString(R.string.retrieve_app_count_toast,
								mAllAppList.size()), Toast.LENGTH_LONG).show();
				break;
			case DEAL_PROGRESS:
				int size = msg.getData().getInt("size");
				BaseActivity dialogActivity = (BaseActivity) MainService
						.getActivityByName("DialogActivity");
				if (dialogActivity != null) {
					dialogActivity.refresh(2,msg.arg1,size);
				}
				break;
			case OPT_FAILURE:// 出现问题
				BaseActivity dialog = (BaseActivity) MainService
						.getActivityByName("DialogActivity");
				if (dialog != null) {
					dialog.refresh(3);
				}
				break;
			case SEARCH_FINISH:
				// The home activity gets the count only when the search found something; either
				// way the list is redrawn.
				if (mAllAppList.size() > 0) {
					BaseActivity homeActivity = (BaseActivity) MainService
							.getActivityByName("SoftwareManageHomeActivity");
					homeActivity.refresh(mAllAppList.size());
					Toast.makeText(
							UserAppManageActivity.this,
							getString(R.string.search_app_count_toast,
									mAllAppList.size()), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(UserAppManageActivity.this,
							R.string.no_find_user_app, Toast.LENGTH_SHORT)
							.show();
				}
				mAdapter.notifyDataSetChanged();
				break;
			case REFRESH_VIEW:
				handlerSort(pre.getInt("sort_flag", -1));
				mAdapter.notifyDataSetChanged();
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		MainService.allActivity.remove(this);
		super.onDestroy();
	}

	/**
	 * The back key removes both this activity and the home activity from the registry before
	 * finishing. Returning false leaves the event unconsumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UserAppManageActivity activity = (UserAppManageActivity) MainService
					.getActivityByName("UserAppManageActivity");
			SoftwareManageHomeActivity home = (SoftwareManageHomeActivity) MainService
					.getActivityByName("SoftwareManageHomeActivity");
			MainService.allActivity.remove(activity);
			MainService.allActivity.remove(home);
			finish();
		}
		return false;
	}

	/**
	 * Builds the AppInfo for one package. Size example: 2,621,440 bytes divided by 1024 with
	 * integer division gives 2560, which is at least 1024, so it becomes 2.5 and "2.5M". The title
	 * is the label joined straight to the version, e.g. "Foo2.0", and "1.0" stands in when
	 * versionName is null.
	 */
	private void parserApk(PackageInfo info) {
		Drawable icon = packageManager.getApplicationIcon(info.applicationInfo);
		if (icon == null)
			icon = getPackageManager().getDefaultActivityIcon();
		String path = info.applicationInfo.publicSourceDir;
		File file = new File(path);
		// file.length() / 1024 is long division, so the KB value is already whole before the
		// rounding.
		float num = (file.length() / 1024);
		float filesizeF = Math.round(num * 100) / 100.0F;
		String fileSizeStr;
		if (filesizeF >= 1024) {
			float temp = filesizeF / 1024;
			filesizeF = Math.round(temp * 100) / 100.0F;
			fileSizeStr = String.valueOf(filesizeF) + "M";
		} else {
			fileSizeStr = String.valueOf(filesizeF) + "KB";
		}
		String statusStr;
		int status;
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		boolean isBack = isBackup(fileName);
		if (isBack) {
			statusStr = getString(R.string.is_backup);
			status = 1;
		} else {
			statusStr = getString(R.string.is_no_backup);
			status = 0;
		}
		CharSequence sequence = packageManager.getApplicationLabel(info.applicationInfo);
		if(sequence == null)sequence = info.packageName;
		String versionName = info.versionName;
		if (versionName == null)
			versionName = "1.0";
		String appTitle = sequence + versionName;
		long tempTime = file.lastModified();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = sdf.format(new Date(tempTime));
		AppInfo appInfo = new AppInfo();
		appInfo.setChecked(false);
		appInfo.setTitle(appTitle);
		// The pinyin of the label plus the version is stored for title sorting.
		String sequencePy = FileUtils.getPinyin(sequence.toString());
		appInfo.setTitlePy(sequencePy + versionName);
		appInfo.setIcon(icon);
		appInfo.setFileName(file.getName());
		appInfo.setFileSize(file.length());
		appInfo.setFileSizeStr(fileSizeStr);
		appInfo.setDate(tempTime);
		appInfo.setDateStr(dateStr);
		appInfo.setStatus(status);
		appInfo.setStatusStr(statusStr);
		infoCache.put(info.packageName, appInfo);
	}

	/**
	 * Receives the apk file name from parserApk. It compares that name, ignoring case, with the
	 * files directly in the backup directory and in each of its subdirectories, one level deep. A
	 * missing or empty directory gives false.
	 */
	private boolean isBackup(String packageName) {
		File[] mbackup_file_list = null;

		File file = new File(pre.getString("backup_scan_name",
				"/sdcard/.perfectbackup/.apkbackup/"));
		if (file != null && file.exists()) {
			mbackup_file_list = file.listFiles();
		}
		if (mbackup_file_list != null && mbackup_file_list.length > 0) {
			for (File f : mbackup_file_list) {
				boolean isDirect = f.isDirectory();
				if (isDirect) {
					File[] files = f.listFiles();
					if (files != null && files.length > 0) {
						for (File ff : files) {
							if (ff.getName().equalsIgnoreCase(packageName)) {
								return true;
							}
						}
					}
				} else {
					if (packageName.equalsIgnoreCase(f.getName())) {
						return true;
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public void addApps(PackageInfo file) {
		// An entry already in the list is not added again.
		if (!mAllAppList.contains(file))
			mAllAppList.add(file);
		mAdapter.notifyDataSetChanged();
	}

	public void removeApps(ArrayList<PackageInfo> files) {
		// The adapter is notified once, after all removals; a null or empty list does nothing.
		if (files != null && files.size() > 0) {
			for (PackageInfo f : files) {
				removeApp(f);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			return;
		}
	}

	public void removeApp(PackageInfo file) {

		if (mAllAppList.contains(file)) {
			mAllAppList.remove(file);
		}
	}

	private View loadPackageItems(ViewHolder holder) {
		// Inflates a new row without a parent and stores its views in the holder, which getView
		// attaches as the tag for reuse.
		View convertView = mInflater.inflate(R.layout.soft_install_app_item,
				null);
		holder.mIconView = (ImageView) convertView.findViewById(R.id.app_icon);
		holder.mAppNameAndVersion = (TextView) convertView
				.findViewById(R.id.app_name_version);
		holder.mFileNameView = (TextView) convertView
				.findViewById(R.id.filename);
		holder.mFileSizeView = (TextView) convertView
				.findViewById(R.id.file_size);
		holder.mSetupView = (TextView) convertView.findViewById(R.id.setup_name);
		holder.mFilecheck = (CheckBox) convertView.findViewById(R.id.file_action);
		return convertView;
	}

	class ViewHolder {
		public ImageView mIconView;
		public TextView mAppNameAndVersion;
		public TextView mFileNameView;
		public TextView mFileSizeView;
		public TextView mDateLabel;
		public TextView mDateView;
		public TextView mSetupView;
		public CheckBox mFilecheck;
	}

	/**
	 * Rows come from mAllAppList and their contents from infoCache. Status 0 shows the "not backed
	 * up" text; status 1 hides it with INVISIBLE, which keeps the row layout steady.
	 */
	class SoftInstallAdapter extends BaseAdapter {

		public int getCount() {
			return mAllAppList.size();
		}

		public Object getItem(int position) {
			return mAllAppList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			PackageInfo packageInfo = mAllAppList.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = loadPackageItems(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String packageName = packageInfo.packageName;
			AppInfo info = infoCache.get(packageName);
			holder.mAppNameAndVersion.setText(info.getTitle());
			holder.mIconView.setImageDrawable(info.getIcon());
			holder.mFileNameView.setText(info.getFileName());
			holder.mFileSizeView.setText(info.getFileSizeStr());
			if (info.getStatus() == 0){
				holder.mSetupView.setVisibility(View.VISIBLE);
				holder.mSetupView.setText(info.getStatusStr());
			}else if (info.getStatus() == 1){
				holder.mSetupView.setVisibility(View.INVISIBLE);
			}
			holder.mFilecheck.setChecked(info.isChecked());
			return convertView;
		}

	}

	/**
	 * A tap toggles the AppInfo check and keeps checkedData in step, without duplicates, so batch
	 * actions see exactly the checked rows.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PackageInfo file = (PackageInfo) mListView
					.getItemAtPosition(position);
			AppInfo info = infoCache.get(file.packageName);
			boolean check = info.isChecked();
			if (check) {
				info.setChecked(false);
				if (checkedData.contains(file)) {
					checkedData.remove(file);
				}
			} else {
				info.setChecked(true);
				if (!checkedData.contains(file)) {
					checkedData.add(file);
				}
			}
			infoCache.put(file.packageName, info);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * After a batch backup returns, marks every selected app as backed up and unchecked, re-sorts,
	 * and empties the selection.
	 */
	private void refreshBakAppList() {
		if (checkedData.size() > 0) {
			for (PackageInfo info : checkedData) {
				AppInfo appInfo = infoCache.get(info.packageName);
				appInfo.setStatusStr(getString(R.string.is_backup));
				appInfo.setStatus(1);
				appInfo.setChecked(false);
				mAdapter.notifyDataSetChanged();
			}
			handlerSort(pre.getInt("sort_flag", -1));
			mAdapter.notifyDataSetChanged();
			checkedData.clear();
		} else {
			return;
		}
	}


	/**
	 * After a batch uninstall returns, drops every selected app from the shown list, the loaded
	 * list and the cache, then re-sorts, updates the home count and empties the selection.
	 */
	private void refreshUninstallAppList() {
		if (checkedData.size() > 0) {
			for (PackageInfo info : checkedData) {
				mAllAppList.remove(info);
				tempList.remove(info);
				infoCache.remove(info.packageName);
			}
			handlerSort(pre.getInt("sort_flag", -1));
			mAdapter.notifyDataSetChanged();
			BaseActivity home = (BaseActivity) MainService
					.getActivityByName("SoftwareManageHomeActivity");
			home.refresh(mAllAppList.size());
			checkedData.clear();
		} else {
			return;
		}
	}

}
