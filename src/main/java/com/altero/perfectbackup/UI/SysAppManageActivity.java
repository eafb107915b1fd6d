/*
 * Lists the installed applications that a MainService task finds, and lets the user check, search,
 * sort, launch, inspect, back up, delete backups of, or uninstall them. initTask queues the scan,
 * and the result arrives through refresh(1, list). initAppList then builds an AppInfo for each
 * package on a background thread and posts each one to mHandler, which adds the row to mAllAppList
 * and sorts the list once loading ends. The adapter draws mAllAppList through infoCache, which is
 * keyed by package name, so every row it shows needs a cached AppInfo. Batch backup and uninstall
 * act on checkedData: DialogActivity shows progress, a worker thread reports through mHandler, and
 * onActivityResult updates the rows.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.altero.perfectbackup.service.SysAppManageService;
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

public class SysAppManageActivity extends ListActivity implements BaseActivity {

	/**
	 * What-codes for mHandler messages and refresh codes. 8 and 9 are also the request codes for
	 * DialogActivity, read back in onActivityResult.
	 */
	private static final int LOAD_APPS_LIST = 1;
	private static final int OPT_FAILURE = 4;
	private static final int START_BACKUP_PROGRESS_CODE = 9;
	private static final int START_UNINSTALL_PROGRESS_CODE = 8;
	private static final int SEARCH_FINISH = 7;
	private static final int REFRESH_VIEW = 6;
	private static final int LOAD_APPS_LIST_FINISH = 2;
	private static final int DEAL_PROGRESS = 3;

	private ProgressDialog mProgressDialog;
	/**
	 * Set when the loading dialog is cancelled; the parsing thread checks it before each package
	 * and stops early. It is reset when loading finishes and in refreshList.
	 */
	private boolean isBreakLoop = false;

	/**
	 * Rows the adapter shows, in display order; search narrows it and handlerSort reorders it in
	 * place.
	 */
	private ArrayList<PackageInfo> mAllAppList = new ArrayList<PackageInfo>();
	/**
	 * Full scan result passed in through refresh(1, list); refreshList rebuilds the rows from it.
	 */
	private ArrayList<PackageInfo> tempList = new ArrayList<PackageInfo>();
	/**
	 * Snapshot of the rows taken at the start of a search, which the matches are picked from.
	 */
	private ArrayList<PackageInfo> tempSearchList = new ArrayList<PackageInfo>();
	/**
	 * Packages whose rows are checked, kept without duplicates; batch backup and uninstall act on
	 * this list.
	 */
	private ArrayList<PackageInfo> checkedData = new ArrayList<PackageInfo>();

	private ListView mListView;
	private LayoutInflater mInflater;
	private BaseAdapter mAdapter;
	// Filled by the loading thread while the UI thread reads it.
	private Map<String, AppInfo> infoCache = Collections.synchronizedMap(new HashMap<String, AppInfo>());
	/**
	 * Holds backup_scan_name, the backup folder, and sort_flag, the sort key applied after loading
	 * and after each operation.
	 */
	private SharedPreferences pre = null;
	private PackageManager packageManager = null;

	private static final String SCHEME = "package";

	/**
	 * Extra key for the package name when opening the settings details screen on API 8;
	 * APP_PKG_NAME_21 is used below that.
	 */
	private static final String APP_PKG_NAME_22 = "pkg";

	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";

	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.soft_list);
		init();
	}

	@Override
	public void init() {
		mListView = this.getListView();
		initView();
		mAllAppList.clear();
		mInflater = LayoutInflater.from(this);
		MainService.allActivity.add(this);
		initTask();
	}

	private void initTask() {
		// The scan starts only when an SD card is present. The task carries this activity under
		// "context".
		if (SDCardUtils.isExistSD()) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("context", this);
			Task task = new Task(Task.TASK_GET_ALL_INSTALLED_SYS_APP, params);
			MainService.addNewTask(task);
		} else {
			Toast.makeText(this, R.string.no_find_sdcard, Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Also runs again from refreshList, so each reload gets a new adapter and a new progress
	 * dialog. The dialog is shown on the parent activity, and cancelling it stops the parsing loop
	 * through isBreakLoop.
	 */
	private void initView() {
		mAdapter = new SoftInstallAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnItemLongClickListener(itemLangClickListener);
		pre = this.getSharedPreferences("obmedor_shared",
				Context.MODE_PRIVATE);
		packageManager = getPackageManager();
		mProgressDialog = ProgressDialog.show(this.getParent(),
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

	/**
	 * A long press opens the action menu for the row; the row's AppInfo must already be in
	 * infoCache.
	 */
	private AdapterView.OnItemLongClickListener itemLangClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			PackageInfo packageInfo = (PackageInfo) mListView
					.getItemAtPosition(position);
			AppInfo info = infoCache.get(packageInfo.packageName);
			SysAppManageActivity.this.handlerOperation(info.getStatus(),
					packageInfo);
			// Consumed, so the press does not also toggle the row's check.
			return true;
		}

	};

	/**
	 * Builds a three-item menu: launch, details, and a third item chosen by status. Status 1 (a
	 * backup exists) offers deleting the backup; any other status offers a backup. The status is
	 * copied into a final local so the click callback can read it.
	 */
	private void handlerOperation(int status, final PackageInfo packageInfo) {
		String bakStr;
		if (status == 1) {
			bakStr = getString(R.string.context_menue_del_bak);
		} else {
			bakStr = getString(R.string.context_menue_bak);
		}

		CharSequence[] items = new CharSequence[] {
				getString(R.string.context_menue_luncher),
				getString(R.string.context_menue_detail), bakStr };

		final int tempstatus = status;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SysAppManageActivity.this.handlerItemSelect(which, tempstatus,
						packageInfo);
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Item index follows the menu order from handlerOperation: 0 launch, 1 details, 2 back up or
	 * delete backup.
	 */
	private void handlerItemSelect(int which, int status,
			PackageInfo packageInfo) {
		switch (which) {
		case 0:
			// Any exception while getting or starting the launch intent ends in a failure toast
			// instead of a crash.
			try {
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(packageInfo.packageName);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(this, R.string.luncher_failed,
						Toast.LENGTH_LONG).show();
			}
			break;
		case 1:
			this.showAppDetail(packageInfo.packageName);
			break;
		case 2:
			handlerBakandDelBak(packageInfo, status);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the single-package backup or backup deletion off the UI thread. Status 1 deletes the
	 * backup, status 0 backs up, and any other status does nothing. The one-second sleep keeps the
	 * progress dialog up briefly. The finally block always dismisses the dialog and posts
	 * REFRESH_VIEW, so the list is re-sorted even after a failure.
	 */
	private void handlerBakandDelBak(final PackageInfo packageInfo,
			final int status) {
		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt),
				getString(R.string.dealwith_msg), true);
		Thread t = new Thread() {
			public void run() {
				try {
					if (status == 1) {
						delBak(packageInfo);
					} else if (status == 0) {
						backUpApp(packageInfo);
					}
					sleep(1000);
				} catch (Exception ex) {
					// toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SysAppManageActivity.this,
									R.string.backup_failed, 2).show();
						}
					});
				} finally {
					mprogressDialog.dismiss();
					Message msg = new Message();
					msg.what = REFRESH_VIEW;
					mHandler.sendMessage(msg);
				}
			}
		};
		t.start();
	}

	/**
	 * Works out the backup file from the APK's file name. Sources under /system/app map to the
	 * sys_bak subfolder and all others to user_bak. The cached status goes back to 0 only when
	 * that file existed.
	 */
	private void delBak(PackageInfo info) {
		String backupPath = this.pre.getString("backup_scan_name",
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
			AppInfo appInfo = this.infoCache.get(info.packageName);
			appInfo.setStatus(0);
			appInfo.setStatusStr(getString(R.string.is_no_backup));
		}
	}

	/**
	 * Creates the backup folder if it is missing, then copies the APK there. An IOException
	 * reaches the caller's thread, which shows the failure toast, and then status is not set to 1.
	 */
	private void backUpApp(PackageInfo info) throws IOException {
		String bacupPath = this.pre.getString("backup_scan_name",
				"/sdcard/.perfectbackup/.apkbackup/");
		File file = new File(bacupPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		SysAppManageService.backupFile(info.applicationInfo.sourceDir,
				bacupPath);
		AppInfo appInfo = this.infoCache.get(info.packageName);
		appInfo.setStatus(1);
		appInfo.setStatusStr(getString(R.string.is_backup));
	}

	/**
	 * From API 9 on, uses the standard application-details settings action with a package: URI.
	 * Earlier versions address the settings component directly and pass the package name as an
	 * extra, under key "pkg" on API 8 and the longer key before that.
	 */
	private void showAppDetail(String packageName) {
		Intent detailIntent = new Intent();
		int apiVersion = Build.VERSION.SDK_INT;
		if (apiVersion >= 9) {
			detailIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			detailIntent.setData(uri);
		} else {
			final String appPkgName = (apiVersion == 8 ? APP_PKG_NAME_22
					: APP_PKG_NAME_21);
			detailIntent.setAction(Intent.ACTION_VIEW);
			detailIntent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			detailIntent.putExtra(appPkgName, packageName);
		}
		startActivity(detailIntent);
	}

	@Override
	public void refresh(Object... param) {
		int code = (Integer) param[0];
		switch (code) {
		case LOAD_APPS_LIST:
			tempList = (ArrayList<PackageInfo>) param[1];
			initAppList();
			break;
		case 2:
			handlerAllCheckedAndClear(2);
			break;
		case 3:
			handlerAllCheckedAndClear(3);
			break;
		case OPT_FAILURE:
			handlerUnistallAndBak(OPT_FAILURE);
			break;
		case REFRESH_VIEW:
			handlerSort((Integer) param[1]);
			break;
		case SEARCH_FINISH:
			refreshList();
			break;
		case START_UNINSTALL_PROGRESS_CODE:
			handlerSearch((String) param[1]);
			break;
		case START_BACKUP_PROGRESS_CODE:
			handlerUnistallAndBak(START_BACKUP_PROGRESS_CODE);
			break;
		default:
			break;
		}
	}

	/**
	 * flag 4 (OPT_FAILURE) means back up and flag 9 means uninstall. With nothing checked only a
	 * toast is shown. Otherwise a confirm dialog is shown on the parent activity. Yes passes the
	 * checkedData list itself, not a copy, so later changes to checkedData show through.
	 */
	private void handlerUnistallAndBak(final int flag) {
		if (checkedData != null && checkedData.size() > 0) {
			final ArrayList<PackageInfo> packageInfoList = this.checkedData;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this.getParent());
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
							SysAppManageActivity.this.handlerUninstallOpreation(
									flag, packageInfoList);
						}

					})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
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

	/**
	 * Root is tried on each confirmation. With root both operations go ahead. Without root, backup
	 * still goes ahead, but uninstall shows a toast and clears every check.
	 */
	private void handlerUninstallOpreation(final int flag,
			final ArrayList<PackageInfo> packageInfoList) {
		boolean isGetSU = IOUtils.getRoot();
		if (isGetSU) {
			handlerUninstallorBakISRoot(flag, packageInfoList);
		} else {
			if (flag == OPT_FAILURE) {
				handlerUninstallorBakISRoot(flag, packageInfoList);
			} else if (flag == 9) {
				Toast.makeText(this, R.string.uninstall_failed_without_root,
						Toast.LENGTH_LONG).show();
				refreshNoRootUninstallAppList();
			}
		}

	}

	/**
	 * Unchecks every selected row and empties checkedData, leaving the rows in place.
	 */
	private void refreshNoRootUninstallAppList() {
		if (checkedData.size() > 0) {
			for (PackageInfo info : checkedData) {
				AppInfo appInfo = infoCache.get(info.packageName);
				appInfo.setChecked(false);
			}
			mAdapter.notifyDataSetChanged();
			checkedData.clear();
		}
	}

	/**
	 * Turns the packages into their ApplicationInfo objects, the form the service calls take.
	 */
	private void handlerUninstallorBakISRoot(final int flag,
			final ArrayList<PackageInfo> packageInfoList) {
		ArrayList<ApplicationInfo> applicationInfoList = new ArrayList<ApplicationInfo>();
		for (PackageInfo info : packageInfoList) {
			applicationInfoList.add(info.applicationInfo);
		}
		startBackupAndUninstall(applicationInfoList, flag);
	}

	/**
	 * Opens DialogActivity with the item count and flag, then starts the work at once. Progress
	 * reaches the dialog through DEAL_PROGRESS messages. Flag 9 gets request code 8 and flag 4
	 * gets 9, which onActivityResult maps back to the uninstall and backup list updates. Any other
	 * flag gets request code 0, which onActivityResult ignores.
	 */
	private void startBackupAndUninstall(
			ArrayList<ApplicationInfo> applicationInfoList, int flag) {
		int size = applicationInfoList.size();
		int resquestCode = 0;
		if (flag == 9) {
			resquestCode = START_UNINSTALL_PROGRESS_CODE;
		} else if (flag == OPT_FAILURE) {
			resquestCode = START_BACKUP_PROGRESS_CODE;
		}

		Intent intent = new Intent(this, DialogActivity.class);
		intent.putExtra("size", size);
		intent.putExtra("flag", flag);
		startActivityForResult(intent, resquestCode);
		uninstallAndBackupProcess(applicationInfoList, flag);
	}

	private void uninstallAndBackupProcess(
			final ArrayList<ApplicationInfo> applicationInfoList, final int flag) {
		// Runs the batch on a new thread. Each listener callback posts DEAL_PROGRESS with the flag
		// in arg1 and the reported size. Any exception posts OPT_FAILURE, which tells
		// DialogActivity to show the failure.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					if (flag == 9) {
						SysAppManageService.uninstall(applicationInfoList, pre,
								new ProcessListener() {

									@Override
									public void onProcessSize(int size) {
										Message msg = new Message();
										msg.what = SysAppManageActivity.DEAL_PROGRESS;
										msg.arg1 = 9;
										msg.getData().putInt("size", size);
										mHandler.sendMessage(msg);
									}

								});

					} else if (flag == OPT_FAILURE) {
						SysAppManageService.executeBackup(applicationInfoList,
								SysAppManageActivity.this, new ProcessListener() {

									@Override
									public void onProcessSize(int size) {
										Message msg = new Message();
										msg.what = SysAppManageActivity.DEAL_PROGRESS;
										msg.arg1 = OPT_FAILURE;
										msg.getData().putInt("size", size);
										mHandler.sendMessage(msg);
									}

								});
					}

				} catch (Exception ex) {
					Message msg = new Message();
					msg.what = SysAppManageActivity.OPT_FAILURE;
					mHandler.sendMessage(msg);
				}
			}
		};
		new Thread(runnable).start();

	}

	/**
	 * Walks every row the adapter shows, which is mAllAppList after any search. flag 3 unchecks
	 * each row and drops it from checkedData. flag 2 checks each row and adds it once.
	 */
	private void handlerAllCheckedAndClear(int flag) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			PackageInfo f = (PackageInfo) mAdapter.getItem(i);
			AppInfo info = infoCache.get(f.packageName);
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

	/**
	 * Shows a progress dialog and runs the search through runOnUiThread. The finally block always
	 * dismisses the dialog and handles SEARCH_FINISH at once through dispatchMessage, even if the
	 * search threw.
	 */
	private void handlerSearch(final String searchKey) {
		final ProgressDialog mprogressDialog = ProgressDialog.show(this,
				getString(R.string.prompt),
				getString(R.string.dealwith_msg), true);
		// The search changes the list that the adapter shows, so it runs on the UI thread and the
		// finish message, which notifies the adapter, is handled in the same turn.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					executeSearch(searchKey);
				} catch (Exception ex) {
				} finally {
					mprogressDialog.dismiss();
					Message msg = new Message();
					msg.what = SEARCH_FINISH;
					mHandler.dispatchMessage(msg);
				}
			}
		});
	}

	/**
	 * A null or empty key returns early, leaving the rows and checks as they were. Otherwise all
	 * checks are cleared, since checked rows may disappear. mAllAppList is then rebuilt from a
	 * clone of the current rows, so a second search narrows the first result.
	 */
	protected void executeSearch(String searchKey) {
		if (searchKey == null || ("").equals(searchKey)) {
			return;
		}
		tempSearchList = (ArrayList<PackageInfo>) mAllAppList.clone();
		mAllAppList.clear();
		for (PackageInfo f : checkedData) {
			infoCache.get(f.packageName).setChecked(false);
		}
		checkedData.clear();
		if (tempSearchList != null && tempSearchList.size() > 0) {
			for (PackageInfo f : tempSearchList) {
				AppInfo info = infoCache.get(f.packageName);
				String title = info.getTitle();
				// A row matches in one of two ways. Either the trimmed key is a plain substring of
				// the title, or it matches after both sides are cut down to letters and
				// lowercased. A key with no letters is left to the first way.
				if (title.contains(searchKey.trim())) {
					// Example: the title "Google Maps6.1" and the key "maps" fail this
					// case-sensitive test. Cut to letters, they become "googlemaps" and "maps",
					// which match below. The key "6.1" matches here, and its empty letters-only
					// form skips the second test.
					mAllAppList.add(f);
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < title.length(); i++) {
					char temp = title.charAt(i);
					if (Character.isLetter(temp)) {
						char c = Character.toLowerCase(temp);
						sb.append(c);
					}
				}
				StringBuilder sb2 = new StringBuilder();
				for (int i = 0; i < searchKey.length(); i++) {
					char temp = searchKey.charAt(i);
					if (Character.isLetter(temp)) {
						char c = Character.toLowerCase(temp);
						sb2.append(c);
					}
				}
				if (sb2.length() > 0 && sb.toString().contains(sb2.toString())) {
					// The contains check stops a row that matched both ways from being added
					// twice.
					if (!mAllAppList.contains(f)) {
						mAllAppList.add(f);
					}
				}
			}
		}
	}

	/**
	 * Ends a search by going back to the full tempList. The rows are cleared, the adapter and
	 * dialog are rebuilt, the cancel flag is reset, and every package is parsed again.
	 */
	private void refreshList() {
		mAllAppList.clear();
		initView();
		isBreakLoop = false;
		initAppList();
	}

	@Override
	protected void onDestroy() {
		MainService.allActivity.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SysAppManageActivity activity = (SysAppManageActivity) MainService
					.getActivityByName("SysAppManageActivity");
			SoftwareManageHomeActivity home = (SoftwareManageHomeActivity) MainService
					.getActivityByName("SoftwareManageHomeActivity");
			MainService.allActivity.remove(activity);
			MainService.allActivity.remove(home);
			this.finish();
		}
		return false;
	}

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

		/**
		 * Recycles row views through ViewHolder, so views are looked up only when a row is
		 * inflated. Status 0 shows the status text. Status 1 hides the label but keeps its space.
		 * Any other status leaves the label as the recycled view had it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PackageInfo packageInfo = mAllAppList.get(position);
			ViewHolder holder;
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
			holder.mFilecheck.setChecked(info.isChecked());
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
	 * A tap toggles the row's check in its AppInfo and keeps checkedData in step, then redraws.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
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
	 * The request code tells which batch DialogActivity showed; resultCode is not checked.
	 * Uninstall removes the checked rows, and backup marks them as backed up.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case START_UNINSTALL_PROGRESS_CODE:
			refreshUninstallAppList();
			break;
		case START_BACKUP_PROGRESS_CODE:
			refreshBakAppList();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when tempList is null or empty. Otherwise one thread parses each package and
	 * posts it with its 1-based position for the progress text. A package that fails to parse is
	 * skipped. A cancel throws out of the loop. The while loop runs at most once, and its finally
	 * block always posts LOAD_APPS_LIST_FINISH.
	 */
	private void initAppList() {
		if (tempList != null && tempList.size() > 0) {
			final int count = tempList.size();
			new Thread() {
				public void run() {
					boolean isrun = true;
					while (isrun) {
						try {
							for (int i = 0; i < count; i++) {
								if (isBreakLoop) {
									throw new RuntimeException();
								}
								try {
									PackageInfo info = tempList.get(i);
									parserApk(info);
									Message msg = new Message();
									int temp = i + 1;
									msg.obj = tempList.get(i);
									msg.what = LOAD_APPS_LIST;
									msg.getData().putInt("count", temp);
									mHandler.sendMessage(msg);
								} catch (Exception e) {
									continue;
								}
							}
							break;
						} catch (Exception e) {
							break;
						} finally {
							Message mess = new Message();
							mess.what = LOAD_APPS_LIST_FINISH;
							mHandler.sendMessage(mess);
							isrun = false;
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Builds and caches the AppInfo for one package. It falls back to the default activity icon,
	 * the package name as label, and "1.0" as version. The title is label plus version with no
	 * separator, and the date is the APK file's last-modified time.
	 */
	private void parserApk(PackageInfo info) {
		Drawable icon = this.packageManager
				.getApplicationIcon(info.applicationInfo);
		if (icon == null) {
			icon = getPackageManager().getDefaultActivityIcon();
		}
		String path = info.applicationInfo.publicSourceDir;
		File file = new File(path);
		// Bytes go to whole KB by long division before any rounding. Example: 2,621,440 bytes
		// gives 2560, which is 1024 or more, so the value becomes 2.5 and the text "2.5M". 500,000
		// bytes gives 488 and the text "488.0KB".
		float num = file.length() / 1024;
		float filesizeF = (float) Math.round(num * 100) / 100;
		String fileSizeStr;
		if (filesizeF >= 1024) {
			float temp = filesizeF / 1024;
			filesizeF = (float) Math.round(temp * 100) / 100;
			fileSizeStr = String.valueOf(filesizeF) + "M";
		} else {
			fileSizeStr = String.valueOf(filesizeF) + "KB";
		}
		// Backed-up state is found by looking up the APK's file name in the backup folder.
		boolean isBackup = isBackup(path.substring(path.lastIndexOf("/") + 1));
		String statusStr;
		int status;
		if (isBackup) {
			statusStr = getString(R.string.is_backup);
			status = 1;
		} else {
			statusStr = getString(R.string.is_no_backup);
			status = 0;
		}
		CharSequence sequence = this.packageManager
				.getApplicationLabel(info.applicationInfo);
		if (sequence == null) {
			sequence = info.packageName;
		}
		String versionName = info.versionName;
		if (versionName == null) {
			versionName = "1.0";
		}
		String appTitle = sequence + versionName;
		long tempTime = file.lastModified();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = sdf.format(new Date(tempTime));
		AppInfo appInfo = new AppInfo();
		appInfo.setChecked(false);
		appInfo.setTitle(appTitle);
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
	 * The argument is an APK file name, not a package name. It is compared without case against
	 * files in the backup folder and one level of subfolders, such as sys_bak and user_bak. A
	 * missing folder or an empty listing gives false.
	 */
	private boolean isBackup(String packageName) {
		File[] mbackup_file_list = null;
		String bakPath = this.pre.getString("backup_scan_name",
				"/sdcard/.perfectbackup/.apkbackup/");
		File file = new File(bakPath);
		if (file != null && file.exists()) {
			mbackup_file_list = file.listFiles();
		} else {
			return false;
		}
		if (mbackup_file_list != null && mbackup_file_list.length > 0) {
			int length = mbackup_file_list.length;
			for (int i = 0; i < length; i++) {
				File f = mbackup_file_list[i];
				if (f.isDirectory()) {
					File[] files = f.listFiles();
					if (files == null || files.length <= 0) {
						continue;
					}
					for (File ff : files) {
						if (ff.getName().equalsIgnoreCase(packageName)) {
							return true;
						}
					}
				} else {
					if (packageName.equalsIgnoreCase(f.getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds a row once, as the loader posts it, and redraws; duplicates are ignored.
	 */
	public void addApps(PackageInfo file) {
		if (!mAllAppList.contains(file)) {
			mAllAppList.add(file);
		}
		mAdapter.notifyDataSetChanged();
	}

	public void removeApps(ArrayList<PackageInfo> files) {
		if (files != null && files.size() > 0) {
			for (PackageInfo f : files) {
				removeApp(f);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public void removeApp(PackageInfo file) {
		if (mAllAppList.contains(file)) {
			mAllAppList.remove(file);
		}
	}

	/**
	 * Runs on the main thread, and every message that touches the adapter's list comes through
	 * here. Background threads post here instead of changing the views directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_APPS_LIST:
				PackageInfo info = (PackageInfo) msg.obj;
				mProgressDialog.setMessage(SysAppManageActivity.this.getString(
						R.string.retrieve_app_count, msg.getData().getInt(
								"count")));
				addApps(info);
				break;
			case LOAD_APPS_LIST_FINISH:
				// -1 means no sort key has been saved; handlerSort treats it like 0.
				int sortFlag = SysAppManageActivity.this.pre.getInt(
						"sort_flag", -1);
				try {
					// The dialog may already be gone, for example after a cancel, so a failure to
					// dismiss it is ignored.
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				handlerSort(sortFlag);
				BaseActivity home = (BaseActivity) MainService
						.getActivityByName("SoftwareManageHomeActivity");
				if (home != null) {
					home.refresh(mAllAppList.size());
				}
				isBreakLoop = false;
				Toast.makeText(
						SysAppManageActivity.this,
						SysAppManageActivity.this.getString(
								R.string.retrieve_app_count_toast,
								mAllAppList.size()), Toast.LENGTH_LONG).show();
				break;
			case DEAL_PROGRESS:
				// Forwarded as refresh(2, flag, size) to DialogActivity when it is registered in
				// MainService; otherwise the update is dropped.
				int size = msg.getData().getInt("size");
				BaseActivity dialogActivity = (BaseActivity) MainService
						.getActivityByName("DialogActivity");
				if (dialogActivity != null) {
					dialogActivity.refresh(2, msg.arg1, size);
				}

				break;
			case OPT_FAILURE:
				BaseActivity dialogActivity2 = (BaseActivity) MainService
						.getActivityByName("DialogActivity");
				if (dialogActivity2 != null) {
					dialogActivity2.refresh(3);
				}
				break;
			case REFRESH_VIEW:
				handlerSort(SysAppManageActivity.this.pre
						.getInt("sort_flag", -1));
				mAdapter.notifyDataSetChanged();
				break;
			case SEARCH_FINISH:
				// A non-empty result sends the new row count to the home activity and shows it in
				// a toast; an empty result shows a no-match toast instead.
				if (SysAppManageActivity.this.mAllAppList.size() > 0) {
					BaseActivity homeActivity = (BaseActivity) MainService
							.getActivityByName("SoftwareManageHomeActivity");
					homeActivity.refresh(SysAppManageActivity.this.mAllAppList
							.size());
					Toast.makeText(
							SysAppManageActivity.this,
							SysAppManageActivity.this.getString(
									R.string.search_app_count_toast,
									SysAppManageActivity.this.mAllAppList
											.size()), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(SysAppManageActivity.this,
							R.string.no_find_sim_app, Toast.LENGTH_SHORT)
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
	 * Sorts mAllAppList in place with a FileUtils comparator keyed by 0 or -1, 1, 2 or 3; each
	 * comparator reads fields from infoCache. Any other value leaves the order as it is, and the
	 * adapter is still notified.
	 */
	private void handlerSort(int which) {
		switch (which) {
		case -1:
		case 0:
			Collections.sort(mAllAppList, new FileUtils.CompratorByPackageModifyDate(
					infoCache));
			break;
		case 1:
			Collections.sort(mAllAppList,
					new FileUtils.CompratorByPackageSize(infoCache));
			break;
		case 2:
			Collections.sort(mAllAppList,
					new FileUtils.CompratorByPackageTtile(infoCache));
			break;
		case 3:
			Collections.sort(mAllAppList, new FileUtils.CompratorByPackageStatus(infoCache));
			break;
		default:
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflates one row and stores its child views in the holder; getView then sets the holder as
	 * the row's tag.
	 */
	private View loadPackageItems(ViewHolder holder) {
		View convertView = this.mInflater.inflate(
				R.layout.soft_install_app_item, null);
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

	/**
	 * Called after DialogActivity returns from a backup. Every checked row is set to status 1 and
	 * unchecked, then the list is re-sorted and checkedData emptied. It does not check whether
	 * each copy succeeded.
	 */
	private void refreshBakAppList() {
		if (checkedData.size() > 0) {
			for (PackageInfo info : checkedData) {
				AppInfo appInfo = infoCache.get(info.packageName);
				appInfo.setStatusStr(getString(R.string.is_backup));
				appInfo.setStatus(1);
				appInfo.setChecked(false);
			}
			handlerSort(pre.getInt("sort_flag", -1));
			mAdapter.notifyDataSetChanged();
			checkedData.clear();
		}
	}

	/**
	 * Called after DialogActivity returns from an uninstall. Every checked package is dropped from
	 * the shown rows, the cache and the scan list, so a later reload through refreshList leaves it
	 * out. The home activity then gets the new count.
	 */
	private void refreshUninstallAppList() {
		if (checkedData.size() > 0) {
			for (PackageInfo info : checkedData) {
				SysAppManageActivity.this.mAllAppList.remove(info);
				SysAppManageActivity.this.infoCache.remove(info.packageName);
				SysAppManageActivity.this.tempList.remove(info);
			}
			handlerSort(SysAppManageActivity.this.pre.getInt("sort_flag", -1));
			mAdapter.notifyDataSetChanged();
			BaseActivity home = (BaseActivity) MainService
					.getActivityByName("SoftwareManageHomeActivity");
			home.refresh(SysAppManageActivity.this.mAllAppList.size());
			checkedData.clear();
		}
	}

	/**
	 * Holds the child views of one row, looked up once in loadPackageItems.
	 */
	class ViewHolder {
		public ImageView mIconView;
		public TextView mAppNameAndVersion;
		public TextView mFileNameView;
		public TextView mFileSizeView;
		public TextView mDateView;
		public TextView mDateLabel;
		public TextView mSetupView;
		public CheckBox mFilecheck;
	}
}
