/*
 * Shows the home screen: a full-screen grid of four entries, each opening another activity, plus a
 * pop-up menu toggled by the menu key. On creation it loads the "obmedor_shared" preferences,
 * registers itself in MainService.allActivity and starts that service. It then queues one of two
 * startup tasks, depending on whether a first-run flag is still set. The fields flag and
 * temp_count carry the pop-up's open or closed state between key presses, so the back key either
 * closes the pop-up or exits through MainService. One shared listener handles clicks from the
 * pop-up and the login dialog by switching on view id.
 */
package com.altero.perfectbackup.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.MainItem;
import com.altero.perfectbackup.domain.Task;
import com.altero.perfectbackup.service.MainService;
import com.altero.perfectbackup.update.Update;
import com.altero.perfectbackup.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements BaseActivity {
	private GridView mGridView;
	/**
	 * MainAdapter uses this same list, so the order in which addMainOption adds items decides
	 * which screen each grid position opens.
	 */
	private ArrayList<MainItem> items = new ArrayList<MainItem>();
	private PopupWindow mPopWindow;
	private AlertDialog mLoginDialog;
	private EditText mUserName, mPassWord;
	private ImageView mLogo_text;
	private TextView mAvail_spaces;
	private SharedPreferences pre = null;
	/**
	 * 1 means no pop-up is open, so back exits; 2 means the pop-up is open, so back closes it.
	 */
	private int flag = 1;
	/**
	 * Counts menu presses: at 1 the next press opens the pop-up, at 2 it closes it; closeMenue
	 * resets it to 1.
	 */
	private int temp_count = 1;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so these calls come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		init();
	}

	@Override
	public void init() {
		// setupView assigns pre, so it has to run before initView and before the preference read
		// below.
		setupView();
		initView();
		MainService.allActivity.add(this);
		MainService.startService(this);
		// A missing key counts as a first run. The flag is written false and committed before the
		// first-run task is queued, so later launches take the else branch and queue the startup
		// task. Both tasks carry this activity under the "context" key.
		boolean isFirstRun = pre.getBoolean("first_run_name", true);
		if (isFirstRun) {
			SharedPreferences.Editor edit = pre.edit();
			edit.putBoolean("first_run_name", false);
			edit.commit();
			addSendGetQuestTask();
		} else {
			addSendRunQuestTask();
		}
	}

	private void addSendRunQuestTask() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("context", this);
		Task task = new Task(Task.TASK_APP_STARTUP_SEND_GET_REQUEST, data);
		MainService.addNewTask(task);
	}

	private void addSendGetQuestTask() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("context", this);
		Task task = new Task(Task.TASK_FIRST_RUN_SEND_GET_REQUEST, data);
		MainService.addNewTask(task);
	}

	@Override
	public void refresh(Object... param) {

	}

	private void setupView() {
		mAvail_spaces = (TextView) findViewById(R.id.avail_spaces);
		mGridView = (GridView) findViewById(R.id.grid);
		mLogo_text = (ImageView) findViewById(R.id.logo_text);
		inflater = LayoutInflater.from(this);
		// 读取配置文件信息
		pre = getSharedPreferences("obmedor_shared", MODE_PRIVATE);
	}

	private void initView() {
		// All views used here were looked up in setupView, which must already have run.
		setLogoByLocal();
		mAvail_spaces.setText(UIUtils.getAvailspaces(this));
		checkupdate();
		addMainOption();
	}

	private void checkupdate() {
		boolean checkupdate = pre.getBoolean("auto_check_update_name", true);
		if (checkupdate) {
			Update.CheckUpdate(this);
		}
	}

	private void addMainOption() {
		items.add(new MainItem(R.drawable.ic_main_soft_install_selector,
				R.string.soft_install_title));
		items.add(new MainItem(R.drawable.ic_main_soft_manage_selector,
				R.string.soft_manage_title));
		items.add(new MainItem(R.drawable.ic_main_data_backup_selector,
				R.string.data_backup_title));
		items.add(new MainItem(R.drawable.ic_main_data_restore_selector,
				R.string.data_restore_title));

		BaseAdapter adapter = new MainAdapter(this, items);
		mGridView.setAdapter(adapter);
	}

	private void setLogoByLocal() {
		// Any value other than 0, 1 or 2 leaves the image the layout set.
		switch (UIUtils.getLocalLanguage(this)) {
		case 0:
			mLogo_text.setImageResource(R.drawable.ic_language_en);
			break;
		case 1:
			mLogo_text.setImageResource(R.drawable.ic_language_cn);
			break;
		case 2:
			mLogo_text.setImageResource(R.drawable.ic_language_tw);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example: the first menu press shows the pop-up and sets temp_count and flag to 2. A
		// second menu press or a back press then calls closeMenue, which resets both to 1.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (temp_count == 1) {
				alertMenue();
				temp_count++;
				flag = 2;
			} else if (temp_count == 2) {
				closeMenue();
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flag == 1) {
				MainService.exit(this);
			} else if (flag == 2) {
				closeMenue();
			}
		}
		// Returning true consumes every key, including keys not handled above.
		return true;
	}

	private void alertMenue() {
		View menueLayout = inflater.inflate(R.layout.main_menue2, null);
		// The pop-up spans the full display width and is 250 pixels tall.
		mPopWindow = new PopupWindow(menueLayout, getWindowManager()
				.getDefaultDisplay().getWidth(), 250);
		mPopWindow.showAtLocation(menueLayout, Gravity.BOTTOM, 0, 0);
		mPopWindow.showAsDropDown(menueLayout);

		((LinearLayout) menueLayout.findViewById(R.id.main_menue_about))
				.setOnClickListener(clickListener);
		((LinearLayout) menueLayout.findViewById(R.id.main_menue_setting))
				.setOnClickListener(clickListener);
	}

	private void closeMenue() {
		// Resetting both counters makes the next menu press open the pop-up again and the next
		// back press exit.
		flag = 1;
		temp_count = 1;
		mPopWindow.dismiss();
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every click closes the pop-up menu before the chosen action runs.
			closeMenue();
			switch (v.getId()) {
			case R.id.main_menue_login:
				handlerLogin();
				break;
			case R.id.main_menue_register:
				System.out.println("注册");
				break;
			case R.id.main_menue_shared:
				System.out.println("分享");
				break;
			case R.id.main_menue_setting:
				startActivity(new Intent(MainActivity.this,
						SettingActivity.class));
				break;
			case R.id.main_menue_about:
				System.out.println("关于");
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
				break;
			case R.id.main_alert_cancel_btn:
				mLoginDialog.dismiss();
				break;
			case R.id.main_alert_login_btn:
				mLoginDialog.dismiss();
				break;
			}

		}

	};

	/**
	 * Builds a new login dialog on each call; its two buttons route back through clickListener,
	 * where both only dismiss it.
	 */
	private void handlerLogin() {
		View view = inflater.inflate(R.layout.login, null);
		mUserName = (EditText) view.findViewById(R.id.main_username);
		mPassWord = (EditText) view.findViewById(R.id.main_password);
		((Button) view.findViewById(R.id.main_alert_login_btn))
				.setOnClickListener(clickListener);
		((Button) view.findViewById(R.id.main_alert_cancel_btn))
				.setOnClickListener(clickListener);
		mLoginDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.main_menue_login)
				.setIcon(R.drawable.ic_alert_box_ico).setView(view).create();
		mLoginDialog.show();
	}

	/**
	 * Adapter over the activity's items list; each cell shows the item's icon as its background
	 * and its title text below.
	 */
	class MainAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<MainItem> items;

		public MainAdapter(Context context, ArrayList<MainItem> items) {
			this.mInflater = LayoutInflater.from(context);
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The position serves as the id, matching the index setImageBtnClickListener switches
			// on.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MainItem item = items.get(position);

			// A recycled cell is reused as is, and its click listener is set again below, so a
			// reused cell opens the screen for its new position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_item, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.item_text);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.item_image);
			img.setBackgroundResource(item.getImgIconRes());
			text.setText(item.getTextRes());
			setImageBtnClickListener(position, img);
			return convertView;
		}
	}

	private void setImageBtnClickListener(final int position, ImageView img) {
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cases follow the insertion order in addMainOption; any position outside 0 to 3
				// does nothing.
				switch (position) {
				case 0:
					startActivity(new Intent(MainActivity.this,
							SoftwareInstallHomeActivity.class));
					break;
				case 1:
					startActivity(new Intent(MainActivity.this,
							SoftwareManageHomeActivity.class));
					break;
				case 2:
					startActivity(new Intent(MainActivity.this,
							DataBackupActivity.class));
					break;
				case 3:
					startActivity(new Intent(MainActivity.this,
							DataRestoreActivity.class));
					break;
				}
			}
		});
	}

}
