/*
 * Shows ten restore options, pre-checks each one whose backup folder already holds files, and lets
 * the user toggle them or use the bottom menu to check all, clear or apply. Apply sorts the
 * checked rows and runs their DataRestoreService calls one after another on a worker thread,
 * marking each row started and then ended. Row state lives in the MainItem objects shared by the
 * list and checkData. The worker reports changes through mHandler, which redraws the list and
 * shows the reboot prompt on the UI thread. The isboolean flag blocks every selection path while
 * the worker runs.
 */
package com.altero.perfectbackup.UI;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.MainItem;
import com.altero.perfectbackup.service.DataRestoreService;
import com.altero.perfectbackup.service.MainService;
import com.altero.perfectbackup.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DataRestoreActivity extends ListActivity {
	/**
	 * Message codes for mHandler: REFRESH redraws the option list, and POMPT_REBOOT opens the
	 * dialog that offers to call DataRestoreService.reBoot.
	 */
	private static final int REFRESH = 1;
	private static final int POMPT_REBOOT = 2;
	private TextView mHeader_title;
	private GridView mBottom_menue;
	private ListView mOpt_list;
	/**
	 * Option rows in display order; each row's position equals its id 0 to 9, which the
	 * items.get(id) lookups in the click listener, addReboot and the worker depend on.
	 */
	private ArrayList<MainItem> items = new ArrayList<MainItem>();
	/**
	 * Rows selected for Apply; holds the same MainItem objects as items, so setChecked and
	 * contains/remove stay in step with the displayed checkboxes.
	 */
	private ArrayList<MainItem> checkData = new ArrayList<MainItem>();
	private BaseAdapter optAdapter = null;
	private SharedPreferences pre = null;
	/**
	 * isBaked is set only by isBackuped; isboolean is true while the Apply worker runs and blocks
	 * list clicks, check-all/clear and a second Apply.
	 */
	private boolean isBaked = false, isboolean=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏设置
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_operation);
		MainService.allActivity.add(this);
		// setupView has to run first, because it loads pre and the view fields that the init
		// methods dereference.
		setupView();
		initView();
	}

	private void initView() {
		this.initCommonView();
		this.initBottomMenueView();
		this.initOperationListView();
	}

	/**
	 * Rows are built in id order so that index matches id; row 9 reads rows 0, 6 and 8, so it has
	 * to be built last.
	 */
	private void initOperationListView() {
		for (int i = 0; i < 10; i++) {
			if (i == 0) {// 系统设置
				MainItem item = new MainItem(R.drawable.ic_data_setting,
						R.string.data_restore_sysetting, i);
				File f = new File("/sdcard/.perfectbackup/.database/.settings/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 1) {// 应用程序
				MainItem item = new MainItem(R.drawable.ic_data_app,
						R.string.data_restore_app, i);
				// Application backups use the folder stored under backup_scan_name in preferences,
				// falling back to the fixed default path.
				File f = new File(pre.getString("backup_scan_name",
						"/sdcard/.perfectbackup/.apkbackup/"));
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 2) {// 短信
				MainItem item = new MainItem(R.drawable.ic_data_sms,
						R.string.data_restore_sms, i);
				File f = new File("/sdcard/.perfectbackup/.database/.sms/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 3) {// 联系人
				MainItem item = new MainItem(R.drawable.ic_data_contacts,
						R.string.data_restore_contacts, i);
				File f = new File("/sdcard/.perfectbackup/.database/.contacts/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 4) {// 通话记录
				MainItem item = new MainItem(R.drawable.ic_data_calls,
						R.string.data_restore_calls, i);
				File f = new File("/sdcard/.perfectbackup/.database/.calls/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 5) {// 浏览器书签
				MainItem item = new MainItem(R.drawable.ic_data_bookmarks,
						R.string.data_restore_bookmarks, i);
				File f = new File("/sdcard/.perfectbackup/.database/.bookmarks/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 6) {// Gmail帐号
				MainItem item = new MainItem(R.drawable.ic_data_gmail,
						R.string.data_restore_gmail, i);
				File f = new File("/sdcard/.perfectbackup/.database/.account/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 7) {// 无线设置
				MainItem item = new MainItem(R.drawable.ic_data_wifi,
						R.string.data_restore_wifi, i);
				File f = new File("/sdcard/.perfectbackup/.database/.wifi/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 8) {// 闹钟设置
				MainItem item = new MainItem(R.drawable.ic_data_alarm,
						R.string.data_restore_alarm, i);
				File f = new File("/sdcard/.perfectbackup/.database/.alarm/");
				isExistBakFile(item, f);
				items.add(item);
			}
			if (i == 9) {// 重启手机
				MainItem item = new MainItem(R.drawable.ic_data_recovery,
						R.string.data_restore_reboot, i);
				// Reboot starts checked when the system settings, account or alarm row was
				// pre-checked; e.g. a non-empty .alarm folder checks row 8 and therefore row 9.
				MainItem settingItem = items.get(0);
				MainItem gmailItem = items.get(6);
				MainItem alarmItem = items.get(8);
				if (settingItem.isChecked() || gmailItem.isChecked()
						|| alarmItem.isChecked()) {
					item.setChecked(true);
					checkData.add(item);
				} else {
					item.setChecked(false);
				}
				items.add(item);
			}

		}
		optAdapter = new OptContentAdapter(this);
		setListAdapter(optAdapter);
		// 设置Item事件
		mOpt_list.setOnItemClickListener(itemOnclickListener);
	}

	/**
	 * Marks the row checked and adds it to checkData when the folder has at least one entry, file
	 * or subfolder. A missing folder is created first, so it lists as empty and the row stays
	 * unchecked. The contains check keeps a row from being added twice.
	 */
	private void isExistBakFile(MainItem item, File f) {
		if (!f.exists()) {
			f.mkdirs();
		}
		if (f != null) {
			File[] files = f.listFiles();
			if (files != null && files.length > 0) {
				item.setChecked(true);
				if (!checkData.contains(item)) {
					checkData.add(item);
				}
			}
		}
	}

	/**
	 * Walks f and its subfolders depth-first and sets isBaked once any file name ends in .tar.gz.
	 * It never sets isBaked back to false, so a fresh scan needs the flag cleared beforehand.
	 * Missing folders are created on the way.
	 */
	public void isBackuped(File f) {
		if (!f.exists()) {
			f.mkdirs();
		}
		File[] files = f.listFiles();
		if (files == null || files.length <= 0) {
			return;
		} else {
			for (File ff : files) {
				if (ff.isDirectory()) {
					isBackuped(ff);
				} else if (ff.getName().endsWith(".tar.gz")) {
					isBaked = true;
				}
			}
		}
	}

	/********************内部类**********************/
	
	/**
	 * Option ListView Item Adapter
	 * 
	 */
	class OptContentAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * ListView构造适配器
		 * 
		 * @param context
		 */
		public OptContentAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainItem item = items.get(position);
			// Reuses the row view the ListView hands back and inflates one only when there is
			// none.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.per_data_opt_item, null);
			}
			ImageView img = (ImageView) convertView
					.findViewById(R.id.data_opt_icon);
			TextView text = (TextView) convertView
					.findViewById(R.id.data_opt_title);
			img.setImageResource(item.getImgIconRes());
			text.setText(item.getTextRes());
			
			TextView finishText = (TextView) convertView.findViewById(R.id.data_opt_prompt);
			ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.data_opt_bar);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.data_opt_check);
			// Every branch sets the visibility of all three widgets, so a recycled convertView
			// carries no state over from another row.
			if (item.isStartexecute()) {// 开始执行操作
				bar.setVisibility(View.VISIBLE);
				check.setVisibility(View.INVISIBLE);
				finishText.setVisibility(View.INVISIBLE);
				
			}else if(item.isEndexecute()){ // 结束执行操作
				bar.setVisibility(View.INVISIBLE);
				check.setVisibility(View.INVISIBLE);
				finishText.setVisibility(View.VISIBLE);
			}else{ // 正常执行操作
				bar.setVisibility(View.INVISIBLE);
				check.setVisibility(View.VISIBLE);
				// Only idle rows show the checkbox, and it mirrors isChecked.
				check.setChecked(item.isChecked());
				finishText.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * 勾选"重启手机"项
	 */
	private void addReboot() {
		// Row 9 is the reboot row. This runs whenever row 0, 6 or 8 is checked, so a reboot
		// follows those restores.
		MainItem it = items.get(9);
		it.setChecked(true);
		if (!checkData.contains(it))
			checkData.add(it);

	}

	// Option ListView Item Click Listener
	private AdapterView.OnItemClickListener itemOnclickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter returns the MainItem held in items, so changes here show up in both
			// items and checkData.
			MainItem item = (MainItem) mOpt_list.getItemAtPosition(position);
			boolean ischecked = item.isChecked(); // true:Check
			int itemId = item.getId();
			// Clicks do nothing while Apply runs, or on a row that has started or finished.
			if (!isboolean && !item.isStartexecute() && !item.isEndexecute()) {
				if (ischecked) {
					// The reboot row can be unchecked only when none of rows 0, 6 and 8 is in
					// checkData; otherwise the click leaves it checked.
					if (itemId == 9) {
						MainItem item0 =  items.get(0);
						MainItem item6 = items.get(6);
						MainItem item8 =  items.get(8);
						if ( !(checkData.contains(item0)||checkData.contains(item6)||checkData.contains(item8))) {
							item.setChecked(false);
							if (checkData.contains(item))
								checkData.remove(item);
						}
					} else {
						item.setChecked(false);
						if (checkData.contains(item))
							checkData.remove(item);
					}
				} else {
					item.setChecked(true);
					if (!checkData.contains(item)) {
						checkData.add(item);
					}
					// Checking system settings, account or alarm also checks reboot; e.g. tapping
					// row 6 puts rows 6 and 9 in checkData.
					if (itemId == 0) {
						addReboot();
					}

					if (itemId == 6) {
						addReboot();
					}
					if (itemId == 8) {
						addReboot();
					}

				}
				optAdapter.notifyDataSetChanged();
			}

		}
	};

	private void initCommonView() {
		mHeader_title.setText(R.string.data_restore_title);
	}

	/**
	 * 初始化底部菜单
	 */
	private void initBottomMenueView() {
		// The two arrays pair by index, and grid positions 0, 1 and 2 map to check all, clear and
		// apply in the listener below.
		int[] imgSource = { R.drawable.ic_menue_checkall_selector,
				R.drawable.ic_menue_clearl_selector,
				R.drawable.ic_menue_apply_selector };

		int[] textSource = { R.string.bottom_menue_checkall,
				R.string.bottom_menue_clear, R.string.bottom_menue_apply };

		// This local list shadows the field items, so the bottom menu gets its own three-entry
		// list and never touches the option rows.
		ArrayList<MainItem> items = new ArrayList<MainItem>();
		for (int i = 0; i < imgSource.length; i++) {
			items.add(new MainItem(imgSource[i], textSource[i]));
		}
		BaseAdapter bottomAdapter = new BottomMenueAdapter(this, items);
		mBottom_menue.setAdapter(bottomAdapter);
		mBottom_menue.setNumColumns(3);
		mBottom_menue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				// 全选
				case 0:
					handlerAllCheckedAndClear(2);
					break;
				// 清空
				case 1:
					handlerAllCheckedAndClear(3);
					break;
				// 执行
				case 2:
					handlerApply();
					break;
				}
			}
		});

	}

	private void handlerApply() {
		// Set before the worker starts and reset when it ends. List clicks, check-all/clear and
		// Apply do nothing meanwhile, so checkData is not changed while the loop reads it.
		if (checkData.size() > 0 && !isboolean) {
			isboolean=true;
			// 根据item ID排序
			Collections.sort(checkData, new FileUtils.CompratorByID());
			// Restores run off the UI thread. The start and end helpers set the row flags here and
			// post REFRESH so mHandler redraws on the UI thread.
			new Thread() {
				public void run() {
					// count is read once; the loop relies on checkData staying unchanged, which
					// the isboolean lock provides.
					int count = checkData.size();
					for (int i = 0; i < count; i++) {
						MainItem it = checkData.get(i);
						// Looks the row up by id in items; this is the same object as it, since
						// checkData holds rows from items and index equals id.
						MainItem itme =items.get(it.getId());
						sendStartExecuteMessage(itme);
						if (it.getId() == 0) {
							handlerRestoreSysetting();
						}
						if(it.getId() == 1){
							handlerRestoreApp();
						}
						if(it.getId() == 2){
							handlerRestoreSMS();
						}
						if(it.getId() == 3){
							handlerRestoreContacts();
						}
						if(it.getId() == 4){
							handlerRestoreCalls();
						}
						if(it.getId() == 5){
							handlerRestoreBookMarks();
						}
						if(it.getId() == 6){
							handlerRestoreGmail();
						}
						if(it.getId() == 7){
							handlerRestoreWifi();
						}
						if(it.getId() == 8){
							handlerRestoreClock();
						}
						// The reboot row does not reboot here; it posts POMPT_REBOOT so the UI
						// thread asks the user first.
						if(it.getId() == 9){
							handlerReboot();
						}

						// A fixed one-second pause per row, so even a fast restore shows its
						// progress bar before the row switches to finished.
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						endExecuteMessage(itme);
					}
					// Finished rows stay flagged as ended and are skipped by clicks and check-all,
					// so a later Apply runs only rows that were not part of this run.
					checkData.clear();
					// Released last, after checkData is cleared, so no click can add a row before
					// the clear.
					isboolean=false;
				}
			}.start();

		}
	}

	

	// 恢复系统设置
	protected void handlerRestoreSysetting() {
		// Called on the worker thread with the activity as context, like the other restore
		// handlers.
		DataRestoreService.restoreSysetting(this);
	}
	// 重启系统
		protected void handlerReboot() {
			// Hands off to mHandler because the AlertDialog has to be built on the UI thread,
			// while this method runs on the worker.
			Message msg = new Message();
			msg.what=POMPT_REBOOT;
			mHandler.sendMessage(msg);
		}

	private void handlerRestoreContacts() {
		DataRestoreService.restoreContacts(this);
	}

	private void handlerRestoreCalls() {
		DataRestoreService.restoreCalls(this);
	}

	private void handlerRestoreBookMarks() {
		DataRestoreService.restoreBookMarks(this);
	}

	private void handlerRestoreGmail() {
		System.out.println("handlerRestoreGmail");
		DataRestoreService.restoreGmail(this);
	}

	private void handlerRestoreWifi() {
		System.out.println("handlerRestoreWifi");
		DataRestoreService.restoreWiFi(this);
	}

	private void handlerRestoreClock() {
		System.out.println("handlerRestoreClock");
		DataRestoreService.restoreAlarm(this);
	}

	private void handlerRestoreSMS() {
		DataRestoreService.restoreSMS(this);
	}

	private void handlerRestoreUserData() {
		System.out.println("handlerRestoreUserData");
		DataRestoreService.restoreUserData(this);
	}

	private void handlerRestoreApp() {
		DataRestoreService.restoreApp(this);
	}

	/**
	 * 执行完了给该Item设置标记
	 * @param it
	 */
	private void endExecuteMessage(MainItem it) {
		// Clears the running flag while setting the ended one, so getView takes the finished
		// branch.
		it.setStartexecute(false);
		it.setEndexecute(true);
		Message msg = new Message();
		msg.obj= it;
		msg.what =REFRESH;
		mHandler.sendMessage(msg);
	}

	/**
	 * 开始执行给Item设置标记
	 * 
	 * @param it
	 */
	private void sendStartExecuteMessage(MainItem it) {
		// Sets running and clears ended, so getView shows the progress bar for this row.
		it.setStartexecute(true);
		it.setEndexecute(false);
		Message msg = new Message();
		msg.obj= it;
		msg.what =REFRESH;
		mHandler.sendMessage(msg);
	}

	/**
	 * @param flag
	 *            2:全选;3:清空
	 */
	private void handlerAllCheckedAndClear(int flag) {
		// Ignored while Apply runs; rows that have started or finished keep their state. A flag
		// other than 2 or 3 changes nothing but still redraws.
		if (!isboolean) {
			for (int i = 0; i < optAdapter.getCount(); i++) {
				MainItem item = (MainItem) optAdapter.getItem(i);
				if (!item.isEndexecute() && !item.isStartexecute()) {
					if (flag == 3) {
						item.setChecked(false);
						if (checkData.contains(item)) {
							checkData.remove(item);
						}
					} else if (flag == 2) {
						item.setChecked(true);
						if (!checkData.contains(item)) {
							checkData.add(item);
						}
					}
				}
			}
			optAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 通过findViewById设置给定的View组件引用
	 */
	private void setupView() {
		// pre supplies the backup_scan_name folder used for the application row.
		pre = this.getSharedPreferences("obmedor_shared", Context.MODE_PRIVATE);
		mHeader_title = (TextView) this.findViewById(R.id.data_header_title);
		// The ListView comes from ListActivity, so the layout must contain a ListView with the
		// android list id.
		mOpt_list = this.getListView();
		mBottom_menue = (GridView) this.findViewById(R.id.soft_bottom_menue);
	}

	/**
	 * Bottom Menue Adapter
	 * 
	 */
	class BottomMenueAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<MainItem> items;

		/**
		 * 构造方法
		 * 
		 * @param context
		 * @param items
		 */
		public BottomMenueAdapter(Context context, ArrayList<MainItem> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainItem item = items.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_item, null);
			}
			ImageView img = (ImageView) convertView
					.findViewById(R.id.item_image);
			TextView text = (TextView) convertView.findViewById(R.id.item_text);
			img.setBackgroundResource(item.getImgIconRes());
			text.setText(item.getTextRes());
			return convertView;
		}
	}
	
	/**
	 * Created while the activity is constructed on the UI thread, so the Handler binds to the main
	 * looper and handleMessage runs there for messages from the worker.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				// Redraws every row from the MainItem flags; msg.obj is not read.
				optAdapter.notifyDataSetChanged();
				break;
			case POMPT_REBOOT:
				AlertDialog.Builder builder = new AlertDialog.Builder(DataRestoreActivity.this);
				builder.setTitle(R.string.prompt);
				builder.setMessage(R.string.data_restore_finish);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes calls DataRestoreService.reBoot; No only closes the dialog.
						DataRestoreService.reBoot(DataRestoreActivity.this);
					}
				});
				
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				
				builder.create().show();
				break;
			
			}
		}
	};
	
}
