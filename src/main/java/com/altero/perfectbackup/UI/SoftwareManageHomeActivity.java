/*
 * Runs an app-management screen that hosts three child activities as tabs (user apps, system apps,
 * must-install apps) under one shared header toolbar and one bottom menu. Header buttons, the
 * search field, the sort dialog and the bottom menu all work the same way: they look up the
 * current tab's activity by class name through MainService.getActivityByName and call its refresh
 * with an integer code plus optional arguments. Child screens report item counts back through this
 * activity's refresh, which fills the count badge on the current tab and caches the count per tab.
 * The chosen sort index is saved in shared preferences under "sort_flag" and read again at
 * startup.
 */
package com.altero.perfectbackup.UI;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.MainItem;
import com.altero.perfectbackup.service.MainService;

import java.util.ArrayList;

/**
 * <p>
 * 应用管理
 * </p>
 */
public class SoftwareManageHomeActivity extends TabActivity implements BaseActivity {
	
	/**
	 * Tab tags passed to newTabSpec; onTabChanged receives them as tabId, and refreshCurTabCount
	 * compares against them to pick which cached count to show.
	 */
	private static final String TABSPEC_TAG_USER_APP = "user_app";
	private static final String TABSPEC_TAG_SYS_APP = "sys_app";
	private static final String TABSPEC_TAG_REMOTE_NEEDS_APP = "needs_app";

	// headerToolBar
	private GridView mButtomMenue;
	private ImageButton mHeader_refresh_btn;
	private ImageButton mHeader_search_btn;
	private ImageButton mHeader_sort_btn;

	private TextView mHeader_title;
	private EditText mHeader_search_key;
	private TextView mHeader_sort_key;

	// tabInfo
	private TabHost mTabhost;
	private TabWidget mTabWidget;

	/**
	 * Last count reported for each tab. The badge is hidden on every tab switch and redrawn from
	 * these values, so a tab shows its count again after the user returns to it.
	 */
	private int user_app_count = 0;
	private int sys_app_count = 0;
	private int mustinstall_app_count = 0;

	/**
	 * Sort labels in dialog order, so a dialog position is the same index that addSortKey and
	 * "sort_flag" use.
	 */
	private String[] mSortColoums = null;
	private SharedPreferences pre = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag are applied before setContentView, because
		// Android rejects requestWindowFeature once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_install);
		init();
	}

	@Override
	public void init() {
		setupView();
		initView();
		// Adds this activity to the shared list; onKeyDown removes it again on Back.
		MainService.allActivity.add(this);
	}

	@Override
	public void refresh(Object... param) {
		// param[0] must be an Integer, because the cast fails for any other type.
		refreshAppsCount((Integer) param[0]);
	}

	@SuppressWarnings("deprecation")
	private void refreshAppsCount(int count) {
		// The count is stored against whichever tab is current when refresh is called. For
		// example, a call to refresh(12) while tab 1 is showing sets sys_app_count to 12 and its
		// badge to "12".
		int curTab = mTabhost.getCurrentTab();
		TextView text = (TextView) mTabWidget.getChildAt(curTab).findViewById(R.id.text_apps_count);
		text.setVisibility(View.VISIBLE);
		if (curTab == 0)
			user_app_count = count;
		if (curTab == 1)
			sys_app_count = count;
		if (curTab == 2)
			mustinstall_app_count = count;
		text.setText(count + "");
	}

	private void setupView() {
		setupTabView();
		setupCommonView();
	}

	private void setupCommonView() {
		mButtomMenue = (GridView) findViewById(R.id.soft_bottom_menue);

		mHeader_title = (TextView) findViewById(R.id.soft_header_title);

		mHeader_refresh_btn = (ImageButton) findViewById(R.id.soft_header_refresh_btn);
		mHeader_search_btn = (ImageButton) findViewById(R.id.soft_header_search_btn);
		mHeader_search_key = (EditText) findViewById(R.id.soft_header_search_key);
		mHeader_sort_btn = (ImageButton) findViewById(R.id.soft_header_sort_btn);
		mHeader_sort_key = (TextView) findViewById(R.id.soft_header_sort_key);

		pre = getSharedPreferences("obmedor_shared", MODE_PRIVATE);

	}

	private void setupTabView() {
		mTabhost = getTabHost();
		mTabWidget = mTabhost.getTabWidget();

		TabSpec tabSpec1 = mTabhost.newTabSpec(TABSPEC_TAG_USER_APP).setIndicator(
				makeTabIndicator(R.drawable.ic_soft_top_count_bg, R.string.soft_manage_home_userapp));
		tabSpec1.setContent(new Intent(this, UserAppManageActivity.class));

		TabSpec tabSpec2 = mTabhost.newTabSpec(TABSPEC_TAG_SYS_APP).setIndicator(
				makeTabIndicator(R.drawable.ic_soft_top_count_bg, R.string.soft_manage_home_sysapp));
		tabSpec2.setContent(new Intent(this, SysAppManageActivity.class));

		TabSpec tabSpec3 = mTabhost.newTabSpec(TABSPEC_TAG_REMOTE_NEEDS_APP).setIndicator(
				makeTabIndicator(R.drawable.ic_soft_top_count_bg, R.string.soft_manage_home_mustInstalll));
		tabSpec3.setContent(new Intent(this, MustInstallAppManageActivity.class));

		mTabhost.addTab(tabSpec1);
		mTabhost.addTab(tabSpec2);
		mTabhost.addTab(tabSpec3);

		// After the three addTab calls there are three indicator views, and each one gets the
		// selector background.
		int count = mTabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			mTabWidget.getChildAt(i).setBackgroundResource(R.drawable.ic_soft_tab_title_bg_selector);
		}

		// The third tab still exists and can be selected in code, but its indicator is not drawn.
		mTabWidget.getChildAt(2).setVisibility(View.INVISIBLE);

		mTabhost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Hiding every badge first means a tab whose cached count is 0 stays blank,
				// because refreshCurTabCount only shows counts above zero.
				hideCountView();
				refreshCurTabCount(tabId);
			}
		});
	}

	private void refreshCurTabCount(String tabId) {
		// The badge is looked up on the current tab, while tabId decides which cached count goes
		// into it.
		TextView text = (TextView) mTabWidget.getChildAt(mTabhost.getCurrentTab()).findViewById(R.id.text_apps_count);

		if (tabId.equals(TABSPEC_TAG_USER_APP)) {
			if (user_app_count > 0) {
				text.setText(user_app_count + "");
				text.setVisibility(View.VISIBLE);
			}
		}

		if (tabId.equals(TABSPEC_TAG_SYS_APP)) {
			if (sys_app_count > 0) {
				text.setText(sys_app_count + "");
				text.setVisibility(View.VISIBLE);
			}
		}

		if (tabId.equals(TABSPEC_TAG_REMOTE_NEEDS_APP)) {
			if (mustinstall_app_count > 0) {
				text.setText(mustinstall_app_count + "");
				text.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideCountView() {
		int count = mTabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			// Each indicator is inflated by makeTabIndicator, so each one contains a
			// text_apps_count view.
			TextView text = (TextView) mTabWidget.getChildAt(i).findViewById(R.id.text_apps_count);
			text.setVisibility(View.INVISIBLE);
		}
	}

	private void hideCurCountView(int curTab) {
		// Used before refresh and search so the current tab's badge stays blank until the child
		// reports a new count.
		TextView text = (TextView) mTabWidget.getChildAt(curTab).findViewById(R.id.text_apps_count);
		text.setVisibility(View.INVISIBLE);
	}

	// 初始化各个界面元素
	private void initView() {
		initCommonView();
		initBottomMenue();
	}

	private void initCommonView() {
		mHeader_title.setText(R.string.soft_manage_title);
		mHeader_sort_btn.setOnClickListener(clickListener);
		mHeader_refresh_btn.setOnClickListener(clickListener);
		mHeader_sort_key.setOnClickListener(clickListener);
		mHeader_search_btn.setOnClickListener(clickListener);

		mSortColoums = new String[] { getString(R.string.soft_header_sort_bytime),
				getString(R.string.soft_header_sort_bysize), getString(R.string.soft_header_sort_byname),
				getString(R.string.soft_header_sort_bystatus) };
		// 获取sharepreference中保存的上次排序规则,无:未排序 -1
		addSortKey(pre.getInt("sort_flag", -1));

		mHeader_search_key.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 只在按下时搜索一次
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					handlerSearchOpt(mTabhost.getCurrentTab());
				}
				// Returning false lets the key event go on to the EditText's default handling.
				return false;
			}
		});
	}

	private void initBottomMenue() {
		ArrayList<MainItem> items = new ArrayList<MainItem>();
		items.add(new MainItem(R.drawable.ic_menue_checkall_selector, R.string.bottom_menue_checkall));
		items.add(new MainItem(R.drawable.ic_menue_clearl_selector, R.string.bottom_menue_clear));
		items.add(new MainItem(R.drawable.ic_menue_backup_selector, R.string.bottom_menue_backup));
		items.add(new MainItem(R.drawable.ic_menue_uninstall_selector, R.string.bottom_menue_uninstall));
		BaseAdapter adapter = new BottomMenueAdapter(this, items);
		mButtomMenue.setAdapter(adapter);
		mButtomMenue.setOnItemClickListener(bottomMenueListener);
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int curTab = mTabhost.getCurrentTab();
			// The sort label and the sort button open the same dialog.
			switch (v.getId()) {
			// 刷新
			case R.id.soft_header_refresh_btn:
				handlerRefreshOpt(curTab);
				break;
			// 排序
			case R.id.soft_header_sort_key:
			case R.id.soft_header_sort_btn:
				handlerSortOperation(curTab);
				break;
			// 搜索
			case R.id.soft_header_search_btn:
				handlerSearchOpt(curTab);
				break;
			}
		}
	};

	private void handlerRefreshOpt(int curTab) {
		hideCurCountView(curTab);
		BaseActivity activity = null;
		if (curTab == 0)
			activity = (BaseActivity) MainService.getActivityByName("UserAppManageActivity");
		if (curTab == 1)
			activity = (BaseActivity) MainService.getActivityByName("SysAppManageActivity");
		if (curTab == 2)
			activity = (BaseActivity) MainService.getActivityByName("MustInstallAppManageActivity");
		// Refresh sends code 7 with no argument to the current tab's activity.
		activity.refresh(7);
	}

	private void handlerSearchOpt(int curTab) {
		hideCurCountView(curTab);
		BaseActivity activity = null;
		if (curTab == 0)
			activity = (BaseActivity) MainService.getActivityByName("UserAppManageActivity");
		if (curTab == 1)
			activity = (BaseActivity) MainService.getActivityByName("SysAppManageActivity");
		if (curTab == 2)
			activity = (BaseActivity) MainService.getActivityByName("MustInstallAppManageActivity");
		// The text is read before the field is cleared below, and the query goes out with code 8.
		String searchKey = mHeader_search_key.getText().toString();
		activity.refresh(8, searchKey);
		mHeader_search_key.setText("");
	}

	private void handlerSortOperation(final int curTab) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.soft_header_sort_select);
		// which is the position in mSortColoums (0 to 3); curTab is captured when the dialog
		// opens, not when an item is picked.
		builder.setItems(mSortColoums, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				executeSort(which, curTab);
			}
		});
		builder.create().show();
	}

	private void executeSort(int which, int curTab) {
		BaseActivity activity = null;
		if (curTab == 0)
			activity = (BaseActivity) MainService.getActivityByName("UserAppManageActivity");
		if (curTab == 1)
			activity = (BaseActivity) MainService.getActivityByName("SysAppManageActivity");
		if (curTab == 2)
			activity = (BaseActivity) MainService.getActivityByName("MustInstallAppManageActivity");
		// Sends code 6 with the sort index, updates the header label, then saves the index so the
		// next onCreate restores the same label.
		activity.refresh(6, which);
		addSortKey(which);
		SharedPreferences.Editor edit = pre.edit();
		edit.putInt("sort_flag", which);
		// commit writes the preference synchronously before returning.
		edit.commit();
	}

	private void addSortKey(int which) {
		String sortKey = "";
		// Values from -1 to 3 map to a label, and any other value leaves the label empty. For
		// example, 2 shows the by-name string, matching the third dialog entry.
		switch (which) {
		case -1:
			sortKey = getString(R.string.soft_header_sort_select);
			break;
		case 0:
			sortKey = getString(R.string.soft_header_sort_bytime);
			break;
		case 1:
			sortKey = getString(R.string.soft_header_sort_bysize);
			break;
		case 2:
			sortKey = getString(R.string.soft_header_sort_byname);
			break;
		case 3:
			sortKey = getString(R.string.soft_header_sort_bystatus);
			break;
		}
		mHeader_sort_key.setText(sortKey);
	}

	private AdapterView.OnItemClickListener bottomMenueListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped item is identified by its text resource rather than its position, so
			// reordering the list in initBottomMenue does not change which code is sent.
			MainItem item = (MainItem) mButtomMenue.getItemAtPosition(position);
			BaseActivity activity = null;
			int curTab = mTabhost.getCurrentTab();
			if (curTab == 0)
				activity = (BaseActivity) MainService.getActivityByName("UserAppManageActivity");
			if (curTab == 1)
				activity = (BaseActivity) MainService.getActivityByName("SysAppManageActivity");
			if (curTab == 2)
				activity = (BaseActivity) MainService.getActivityByName("MustInstallAppManageActivity");

			// Maps select all to 2, clear to 3, backup to 4 and uninstall to 9. Each is sent only
			// when an activity was found for the current tab.
			switch (item.getTextRes()) {
			case R.string.bottom_menue_checkall:
				if (activity != null)
					activity.refresh(2);
				break;
			case R.string.bottom_menue_clear:
				if (activity != null)
					activity.refresh(3);
				break;
			case R.string.bottom_menue_backup:
				if (activity != null)
					activity.refresh(4);
				break;
			case R.string.bottom_menue_uninstall:
				if (activity != null)
					activity.refresh(9);
				break;
			}
		}
	};

	/**
	 * Adapts the MainItem list from initBottomMenue to the bottom GridView. Each cell shows the
	 * item's icon and its text.
	 */
	class BottomMenueAdapter extends BaseAdapter {

		private ArrayList<MainItem> items;
		private LayoutInflater inflater;

		public BottomMenueAdapter(Context context, ArrayList<MainItem> mainItems) {
			items = mainItems;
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
			// The position is used as the ID, which matches the fixed list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainItem item = items.get(position);
			// The GridView passes recycled cells back, so a layout is inflated only when none is
			// supplied. The icon and text are reset on every call so a reused cell shows the right
			// item.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_item, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.item_image);
			TextView text = (TextView) convertView.findViewById(R.id.item_text);
			img.setBackgroundResource(item.getImgIconRes());
			text.setText(item.getTextRes());
			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes the user and system tab activities and this one from MainService.allActivity
		// before this activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Each lookup's result is cast to the concrete tab class.
			UserAppManageActivity userapp = (UserAppManageActivity) MainService.getActivityByName("UserAppManageActivity");
			SysAppManageActivity sysapp = (SysAppManageActivity) MainService.getActivityByName("SysAppManageActivity");
			MainService.allActivity.remove(userapp);
			MainService.allActivity.remove(sysapp);
			MainService.allActivity.remove(this);
			this.finish();
		}
		// Back is handled here; other keys, such as volume, reach the default onKeyDown.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds one tab indicator from the shared layout. The count view gets only its background
	 * here; its text and visibility are set later by refreshAppsCount and refreshCurTabCount.
	 */
	private LinearLayout makeTabIndicator(int imgRes, int textRes) {
		LinearLayout llayout = (LinearLayout) getLayoutInflater().inflate(R.layout.soft_manage_tab_indicator, null);
		TextView text = (TextView) llayout.findViewById(R.id.tab_text);
		text.setText(getString(textRes));
		TextView count = (TextView) llayout.findViewById(R.id.text_apps_count);
		count.setBackgroundResource(imgRes);
		return llayout;
	}
}
