/*
 * Shows backup tasks as checkable list rows, with a bottom menu to check all, clear all, or apply,
 * and runs the checked tasks one after another on a background thread. The rows live in items, and
 * the checked subset is kept in checkData. While a run is in progress, isboolean stays true, which
 * blocks every edit to the selection. The worker never touches views; it changes row flags and
 * posts REFRESH through mHandler so the list redraws on the main thread. The recovery task posts
 * PROMPT_RECOVERY, which asks whether to start DataBackupService.inRecovery. setupView must run
 * before initView, and items must be filled before Apply looks rows up by id.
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
import com.altero.perfectbackup.service.DataBackupService;
import com.altero.perfectbackup.service.MainService;
import com.altero.perfectbackup.utils.FileUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * @description 数据备份操作界面
 * 
 */
public class DataBackupActivity extends ListActivity {

	/**
	 * Message codes read by mHandler: REFRESH redraws the list, and PROMPT_RECOVERY shows the
	 * recovery dialog.
	 */
	private static final int REFRESH = 1;
	private static final int PROMPT_RECOVERY=2;
	/**
	 * Rows the user has checked. Apply sorts this list, the worker reads it, and it is cleared
	 * once the run ends.
	 */
	private ArrayList<MainItem>checkData=new ArrayList<MainItem>();
	/**
	 * All rows, built by initOperationListView. Each row's id equals its index, so items.get(id)
	 * finds the row for a task id.
	 */
	private ArrayList<MainItem>items=new ArrayList<MainItem>();
	private ArrayList<MainItem>temp=new ArrayList<MainItem>();
	/**
	 * True from the moment Apply starts the worker until the worker has finished its loop.
	 */
	private boolean isboolean=false;
	private TextView mHeader_title;
	private ListView mOpt_list;
	private BaseAdapter optAdapter=null;
	private GridView mBottom_menue;
	/**
	 * Private preferences handed to DataBackupService.backupAllApps.
	 */
	private SharedPreferences pre=null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_operation);
		MainService.allActivity.add(this);
		setupView();
		initView();
	}

	private void initView() {
		initCommonView();
		initOperationListView();
		initBottomMenueView();
	}


	/**
	 * Builds a three-column grid. Position 0 checks all idle rows (flag 2), position 1 clears them
	 * (flag 3), and position 2 starts the run.
	 */
	private void initBottomMenueView() {
		ArrayList<MainItem> items=new ArrayList<MainItem>();
		items.add(new MainItem(R.drawable.ic_menue_checkall_selector, R.string.bottom_menue_checkall));
		items.add(new MainItem(R.drawable.ic_menue_clearl_selector, R.string.bottom_menue_clear));
		items.add(new MainItem(R.drawable.ic_menue_apply_selector, R.string.bottom_menue_apply));
		BaseAdapter bottomAdapter=new BottomMenueAdapter(this, items);
		mBottom_menue.setAdapter(bottomAdapter);
		mBottom_menue.setNumColumns(3);
		mBottom_menue.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case 0:/*全选*/
					handlerAllCheckedAndClear(2);
					break;
				case 1:/*清空*/
					handlerAllCheckedAndClear(3);
					break;
				case 2:/*应用*/
					handlerApply();
					break;
				default:
					break;
				}
			}
		});
	}
	/**
	 * Toggles a row's check mark and its place in checkData. The tap is ignored while a run is
	 * active, and also for rows that are running or already finished, so a finished row cannot be
	 * picked again by tapping.
	 */
	private AdapterView.OnItemClickListener itemOnclickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MainItem it=(MainItem) mOpt_list.getItemAtPosition(position);
			boolean ischecked=it.isChecked();
			if (!isboolean && !it.isStartexecute() && !it.isEndexecute()) {
				if (ischecked) {
					it.setChecked(false);
					if (checkData.contains(it)) {
						checkData.remove(it);
					}
				}else {
					it.setChecked(true);
					if (!checkData.contains(it)) {
						checkData.add(it);
					}
				}
				optAdapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * The handler is created with the activity on the main thread, so these cases run there even
	 * when the worker thread posts them.
	 */
	private Handler mHandler=new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case REFRESH:
				optAdapter.notifyDataSetChanged();
				break;
			case PROMPT_RECOVERY:
				AlertDialog.Builder builder=new AlertDialog.Builder(DataBackupActivity.this);
				builder.setTitle(R.string.prompt);
				builder.setMessage(R.string.data_backup_finish);
				builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataBackupService.inRecovery(DataBackupActivity.this);
					}
				});
				builder.setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {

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

	/**
	 * Marks the row as running and asks for a redraw, so its progress bar replaces the checkbox.
	 */
	private void sendStartExecuteMessage(MainItem it){
		it.setStartexecute(true);
		it.setEndexecute(false);
		Message msg=new Message();
		msg.obj=it;
		msg.what=REFRESH;
		mHandler.sendMessage(msg);
	}
	/**
	 * Marks the row as finished, so it shows the prompt text and becomes untouchable for taps and
	 * for check all or clear.
	 */
	private void endExecuteMessage(MainItem it){
		it.setStartexecute(false);
		it.setEndexecute(true);
		Message msg=new Message();
		msg.obj=it;
		msg.what=REFRESH;
		mHandler.sendMessage(msg);
	}

	private void handlerApply() {
		// Set before the worker starts and reset when it ends. List taps, check-all, clear all and
		// Apply ignore input meanwhile, so checkData is not edited mid-loop.
		if (checkData.size()>0 && !isboolean) {
			isboolean=true;
			// Run order follows FileUtils.CompratorByID, not the order in which rows were tapped.
			Collections.sort(checkData, new FileUtils.CompratorByID());
			new Thread (){
				public void run() {
					// The size is read once. This holds because every path that edits checkData is
					// blocked while isboolean is true.
					int count=checkData.size();
					for (int i = 0; i < count; i++) {
						MainItem it=checkData.get(i);
						MainItem itme=items.get(it.getId());
						sendStartExecuteMessage(itme);
						try {
							// Chooses a task by row id. Ids 0 to 8 call a DataBackupService
							// backup, and id 9 only posts the recovery prompt, so the loop carries
							// on while the dialog is open.
							if (it.getId()==0) {
								handlerBackupSysSetting();
							}
							if (it.getId()==1) {
								handlerBackupApp();
							}
							if (it.getId()==2) {
								handlerBackupSMS();
							}
							if (it.getId()==3) {
								handlerBackupContacts();
							}
							if (it.getId()==4) {
								handlerBackupCalls();
							}
							if (it.getId()==5) {
								handlerBackupBookMarks();
							}
							if (it.getId()==6) {
								handlerBackupGmail();
							}
							if (it.getId()==7) {
								handlerBackupWifi();
							}
							if (it.getId()==8) {
								handlerBackupClock();
							}if (it.getId()==9) {
								handlerInRecovery();
							}
							// Each task is held for at least one second.
							Thread.sleep(1000);
							endExecuteMessage(itme);
						} catch (Exception e) {
							// A failed task goes back to idle and unchecked, so it can be run again.
							itme.setStartexecute(false);
							itme.setChecked(false);
							mHandler.sendEmptyMessage(REFRESH);
						}
					}
					// Clearing here means a failed row, already unchecked in the catch, is not
					// re-run by the next Apply unless it is checked again.
					checkData.clear();
					isboolean=false;

				}
			}.start();

		}


	}

	/**
	 * 备份联系人
	 */
	private void handlerBackupContacts() {
		System.out.println("handlerBackupContacts");
		DataBackupService.backupContacts(this);
	}

	/**
	 * 备份通话记录
	 */
	private void handlerBackupCalls() {
		System.out.println("handlerBackupCalls");
		DataBackupService.backupCalls(this);
	}

	/**
	 * 备份书签
	 */
	private void handlerBackupBookMarks() {
		System.out.println("handlerBackupBookMarks");
		DataBackupService.backupBookMarks(this);
	}

	private void handlerBackupSysSetting() {
		DataBackupService.backupSysettings(this);
	}

	/**
	 * 备份Gmail
	 */
	private void handlerBackupGmail() {
		System.out.println("handlerBackupGmail");
		DataBackupService.backupGmail(this);
	}

	/**
	 * 备份Wifi
	 */
	private void handlerBackupWifi() {
		System.out.println("handlerBackupWifi");
		DataBackupService.backupWiFi(this);
	}

	/**
	 * 备份闹钟
	 */
	private void handlerBackupClock() {
		System.out.println("handlerBackupClock");
		DataBackupService.backupAlarm(this);
	}
	/**
	 * 提示一键还原
	 */
	private void handlerInRecovery() {
		// The dialog has to be built on the main thread, so this worker-side step only posts a
		// message and leaves the dialog to mHandler.
		Message msg=new Message();
		msg.what=PROMPT_RECOVERY;
		mHandler.sendMessage(msg);
	}


	/**
	 * 备份SMS
	 */

	private void handlerBackupSMS() {
		System.out.println("handlerBackupSMS");
		DataBackupService.backupSms(this);
	}

	/**
	 * 备份用户数据
	 */

	private void handlerBackupUserData() {
		System.out.println("handlerBackupUserData");
		DataBackupService.backupUserData(this);
	}
	/**
	 * 备份应用程序
	 */

	private void handlerBackupApp() {
		System.out.println("handlerBackupApp");
		DataBackupService.backupAllApps(this,pre);
	}

	private void initOperationListView() {
		// The loop runs i from 0 to 10, but only 0 to 9 add a row, so there are ten rows and each
		// id matches its index. For example, index 9 is the recovery prompt.
		for (int i = 0; i < 11 ; i++) {
			if (i==0) {
				items.add(new MainItem(R.drawable.ic_data_setting, R.string.data_backup_sysetting,i));
			}
			if (i==1) items.add(new MainItem(R.drawable.ic_data_app, R.string.data_backup_app,i));
			if (i==2) items.add(new MainItem(R.drawable.ic_data_sms, R.string.data_backup_sms,i));
			if (i==3) items.add(new MainItem(R.drawable.ic_data_contacts, R.string.data_backup_contacts,i));
			if (i==4) items.add(new MainItem(R.drawable.ic_data_calls, R.string.data_backup_calls,i));
			if (i==5) items.add(new MainItem(R.drawable.ic_data_bookmarks, R.string.data_backup_bookmarks,i));
			if (i==6) items.add(new MainItem(R.drawable.ic_data_gmail, R.string.data_backup_gmail,i));
			if (i==7) items.add(new MainItem(R.drawable.ic_data_wifi, R.string.data_backup_wifi,i));
			if (i==8) items.add(new MainItem(R.drawable.ic_data_alarm, R.string.data_backup_alarm,i));
			if (i==9) items.add(new MainItem(R.drawable.ic_data_recovery, R.string.data_backup_recovery,i));
		}

		optAdapter=new OptContentAdapter(this);
		mOpt_list.setAdapter(optAdapter);
		mOpt_list.setOnItemClickListener(itemOnclickListener);

	}

	/**
	 * Flag 2 checks every idle row and adds it to checkData, while flag 3 unchecks it and removes
	 * it. Any other flag only redraws the list. Running or finished rows are skipped, and nothing
	 * happens at all during a run.
	 */
	private void handlerAllCheckedAndClear(int flag) {
		if (!isboolean) {
			for (int i=0;i<optAdapter.getCount();i++) {
				MainItem item=(MainItem) optAdapter.getItem(i);
				if (!item.isEndexecute() && !item.isStartexecute()) {
					if (flag==3) {
						item.setChecked(false);
						if (checkData.contains(item)) {
							checkData.remove(item);
						}
					}else if (flag==2) {
						item.setChecked(true);
						if (!checkData.contains(item)) {

							checkData.add(item);
						}
					}
				}
			}
			optAdapter.notifyDataSetChanged();
		}}

	private void initCommonView() {
		mHeader_title.setText(R.string.data_backup_title);
	}

	/**
	 * Looks up the views that initView writes to, and opens the preferences passed to the app
	 * backup.
	 */
	private void setupView() {
		mHeader_title=(TextView)findViewById(R.id.data_header_title);
		mOpt_list=getListView();
		mBottom_menue=(GridView)findViewById(R.id.soft_bottom_menue);
		pre=getSharedPreferences("obmedor_shared", MODE_PRIVATE); 
	}

	
	/**
	 * Reads the activity's items list directly, so flag changes made by the worker appear after
	 * any notifyDataSetChanged.
	 */
	class OptContentAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		public OptContentAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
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
			// Reuses a recycled row view when one is given, and inflates a new one only when there
			// is none.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.per_data_opt_item, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.data_opt_icon);
			TextView text = (TextView) convertView.findViewById(R.id.data_opt_title);
			img.setImageResource(item.getImgIconRes());
			text.setText(item.getTextRes());
			TextView finishText=(TextView)convertView.findViewById(R.id.data_opt_prompt);
			ProgressBar bar=(ProgressBar)convertView.findViewById(R.id.data_opt_bar);
			CheckBox check=(CheckBox) convertView.findViewById(R.id.data_opt_check);
			// A running item shows the bar, a finished one the prompt text, and an idle one its
			// checkbox.
			if (item.isStartexecute()) {
				bar.setVisibility(View.VISIBLE);
				check.setVisibility(View.INVISIBLE);
				finishText.setVisibility(View.INVISIBLE);
			}else if (item.isEndexecute()) {
				bar.setVisibility(View.INVISIBLE);
				check.setVisibility(View.INVISIBLE);
				finishText.setVisibility(View.VISIBLE);
			}else {
				bar.setVisibility(View.INVISIBLE);
				check.setVisibility(View.VISIBLE);
				// The checkbox is reset from the item every time, because a recycled view may
				// still show another row's state.
				check.setChecked(item.isChecked());
				finishText.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}
	/**
	 * Serves the fixed three-entry bottom menu from its own list, which hides the activity's items
	 * field.
	 */
	class BottomMenueAdapter extends BaseAdapter{
		private ArrayList<MainItem> items;
		private LayoutInflater inflater;
		public BottomMenueAdapter(Context context,ArrayList<MainItem> items) {
			this.items=items;
			this.inflater = LayoutInflater.from(context);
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
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.main_item, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.item_image);
			TextView text = (TextView) convertView.findViewById(R.id.item_text);
			img.setBackgroundResource(item.getImgIconRes());
			text.setText(item.getTextRes());
			return convertView;
		}

	}
}
