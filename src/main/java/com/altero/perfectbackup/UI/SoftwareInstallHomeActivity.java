/*
 * Builds a full-screen tab screen whose four tabs each host a separate activity started by intent,
 * under a shared header (title, sort, refresh, search) and a three-button bottom menu. Header and
 * menu actions are sent to the child activity of the current tab, which is looked up by class name
 * in MainService and called through BaseActivity.refresh with an integer code plus optional
 * arguments. Incoming refresh calls take a count and show it on the current tab's badge, and the
 * count is cached for tabs 0 and 1 so the badge can be restored when the user switches back. The
 * last chosen sort option is kept in SharedPreferences and restored into the header label at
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
import android.widget.TabWidget;
import android.widget.TextView;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.MainItem;
import com.altero.perfectbackup.service.MainService;

import java.util.ArrayList;

/**
 * 应用软件安装包列表 TAB
 */
public class SoftwareInstallHomeActivity extends TabActivity implements
		BaseActivity {

	/**
	 * TabActivity 标签页容器
	 */
	private TabHost mTabhost;

	/**
	 * tab 上方 总标题
	 */
	private TextView mHeader_title;

	/**
	 * 每页顶端的排序按钮
	 */
	private ImageButton mHeader_sort_btn;

	/**
	 * 顶端刷新按钮
	 */
	private ImageButton mHeader_refresh_btn;

	/**
	 * 顶端排序关键字
	 */
	private TextView mHeader_sort_key;

	/**
	 * 顶端查询关键字
	 */
	private EditText mHeader_search_key;

	/**
	 * 查询按钮
	 */
	private ImageButton mHeader_search_btn;

	/**
	 * 下方功能菜单栏
	 */
	private GridView mButtomMenue;

	/**
	 * 标签页面标题
	 */
	private TabWidget mTabWidget;

	/**
	 * 安装包个数
	 */
	private int sd_card_count = 0;

	/**
	 * 已备份个数
	 */
	private int bak_count = 0;

	/**
	 * 排序选项
	 */
	private String[] mSortColoums = null;

	/**
	 * Opened in setupCommonView; holds "sort_flag", which initCommonView reads and executeSort
	 * writes, so it must be set before initView runs.
	 */
	private SharedPreferences pre = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this comes ahead of
    	// super.onCreate and setContentView; the flag on the next line also hides the status bar.
    	requestWindowFeature(0x00000001);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soft_install);
        init();
    }

    /**
     * 视图初始化工作
     */
	public void init() {
		// Order matters: setupView finds the header views and opens the preferences, and initView
		// then attaches listeners to those views and reads the preferences.
		setupView();
		initView();
		// Registers this screen in the shared activity list; onKeyDown removes it again on Back.
		MainService.allActivity.add(this);
	}

	public void refresh(Object... param) {
		// Expects at least one argument, and the first must be an Integer count.
		Integer appsTotalCount = (Integer) param[0];
		refreshAppsCount(appsTotalCount);
	}

	private void refreshAppsCount(int appsTotalCount) {
		// Writes the count to the badge of whichever tab is showing; for example, refresh(12)
		// while tab 0 is current sets sd_card_count to 12 and shows "12" there. Counts for tabs 2
		// and 3 are shown but not cached.
		int curTab = mTabhost.getCurrentTab(); 
		TextView text_apps_count = (TextView) mTabWidget.getChildAt(curTab).findViewById(R.id.text_apps_count);
		text_apps_count.setVisibility(View.VISIBLE);
		if(curTab == 0) {
			sd_card_count = appsTotalCount;
		}
		if(curTab == 1) {
			bak_count = appsTotalCount;
		}
		text_apps_count.setText(appsTotalCount + "");
	}

	/**
	 * 界面视图
	 */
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
		
		//add all tabs
		TabHost.TabSpec tabSpec1 = mTabhost.newTabSpec(TABSPEC_TAG_SD).setIndicator(
				makeTabIndicator(R.drawable.ic_soft_top_count_bg, R.string.soft_install_home_tab_sd));
		// Tab indexes follow the addTab order below (0 install list, 1 backed up, 2 remote, 3
		// more), and every curTab == 0 / == 1 check in this class relies on that order.
		tabSpec1.setContent(new Intent(this, SoftwareInstallActivity.class)); 

		TabHost.TabSpec tabSpec2 = mTabhost.newTabSpec(TABSPEC_TAG_ISBACKUPED).setIndicator(
						makeTabIndicator(R.drawable.ic_soft_top_count_bg, R.string.soft_install_home_isbackuped));
		tabSpec2.setContent(new Intent(this, DataFinishActivity.class)); 

		TabHost.TabSpec tabSpec3 = mTabhost.newTabSpec(TABSPEC_TAG_REMOTE_BACKUP).setIndicator(makeTabIndicator(R.drawable.ic_soft_top_count_bg,
		        R.string.soft_install_home_remotebackup));
		tabSpec3.setContent(new Intent(this, RemoteBackupActivity.class));

		TabHost.TabSpec tabSpec4 = mTabhost.newTabSpec(TABSPEC_TAG_MORE).setIndicator(
                makeTabIndicator(R.drawable.ic_soft_top_count_bg, R.string.soft_install_home_more));
		tabSpec4.setContent(new Intent(this, MoreActivity.class));

		//add to tabhost
		mTabhost.addTab(tabSpec1); 
		mTabhost.addTab(tabSpec2); 
		mTabhost.addTab(tabSpec3);
		mTabhost.addTab(tabSpec4);

		//设置标签背景
		int tabCount = mTabWidget.getChildCount();
		// Each indicator gets the selector background, so selected and unselected tabs can be
		// drawn differently.
		for (int i = 0; i < tabCount; i++) {
		    mTabWidget.getChildAt(i).setBackgroundResource(R.drawable.ic_soft_tab_title_bg_selector); 
		}
		
		//默认只显示两个标签
        View indicatorView2 = mTabWidget.getChildAt(2);
        View indicatorView3 = mTabWidget.getChildAt(3);
        // INVISIBLE rather than GONE keeps the space of tabs 2 and 3 in the strip; the tabs
        // themselves stay added.
        indicatorView2.setVisibility(View.INVISIBLE);
        indicatorView3.setVisibility(View.INVISIBLE);
		
		//设置标签事件监听器
		mTabhost.setOnTabChangedListener(new OnTabChangeListener(){
			public void onTabChanged(String tabId) {
				// All badges are hidden first, so after the switch at most the new tab's badge is
				// visible.
				hideCountView();
				refreshCurTabCount(tabId);
			}
		});
	}

	/**
	 * Restores the current tab's badge from the cached counts, and only when the count is above
	 * zero; a tab with a count of 0, or the "remotebackup" and "more" tabs, keeps the badge hidden
	 * that hideCountView just set.
	 */
	private void refreshCurTabCount(String tabId) {
		//标签页 child 控制
		int curTab = mTabhost.getCurrentTab(); 
		TextView text_apps_count = (TextView) mTabWidget.getChildAt(curTab).findViewById(R.id.text_apps_count);
		if(tabId.equals(TABSPEC_TAG_SD)){
			if(sd_card_count > 0){
				text_apps_count.setText(new StringBuilder(String.valueOf(sd_card_count)).toString());
				text_apps_count.setVisibility(View.VISIBLE);
			}
		}
		
		if(tabId.equals(TABSPEC_TAG_ISBACKUPED)){
			if(bak_count > 0){
				text_apps_count.setText(new StringBuilder(String.valueOf(bak_count)).toString());
				text_apps_count.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideCountView() {
		int tabCount = mTabWidget.getChildCount();
		for(int i = 0 ; i < tabCount; i ++) {
			TextView text_apps_count = (TextView) mTabWidget.getChildAt(i).findViewById(R.id.text_apps_count);
			text_apps_count.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Used before refresh and search so the old count is not shown while the child works;
	 * refreshAppsCount makes the badge visible again.
	 */
	private void hideCurCountView(int curTab) {
		TextView text_apps_count = (TextView) mTabWidget.getChildAt(curTab).findViewById(R.id.text_apps_count);
		text_apps_count.setVisibility(View.INVISIBLE);
	}

	private void initView() {
		initBottomMenue();
		initCommonView();
	}

	private void initCommonView() {
		mHeader_title.setText(R.string.soft_install_title);
		mHeader_sort_btn.setOnClickListener(clickListener);
		mHeader_refresh_btn.setOnClickListener(clickListener);
		mHeader_sort_key.setOnClickListener(clickListener);
		mHeader_search_btn.setOnClickListener(clickListener);
		// The order here must match cases 0 to 3 in addSortKey, because the dialog passes the
		// chosen row index straight through as the sort key.
		mSortColoums = new String[] { getString(R.string.soft_header_sort_bytime),
			getString(R.string.soft_header_sort_bysize),
			getString(R.string.soft_header_sort_byname),
			getString(R.string.soft_header_sort_bystatus) };
		// When nothing has been saved the default -1 makes the label show the "select sort"
		// prompt.
		addSortKey(pre.getInt("sort_flag", -1));
		mHeader_search_key.setOnKeyListener(new OnKeyListener() {
			@Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 只在按下时搜索一次
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
            		handlerSearchOpt(mTabhost.getCurrentTab());
            	}
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
		});
	}

	private void initBottomMenue() {
		// Three entries laid out in three columns, so the menu is a single row.
		ArrayList<MainItem> menue_01_items = new ArrayList<MainItem>();
		menue_01_items.add(new MainItem(R.drawable.ic_menue_checkall_selector, R.string.bottom_menue_checkall));
		menue_01_items.add(new MainItem(R.drawable.ic_menue_clearl_selector, R.string.bottom_menue_clear));
		menue_01_items.add(new MainItem(R.drawable.ic_menue_install_selector, R.string.bottom_menue_install));
		
		BaseAdapter baAdapter01 = new BottomMenueAdapter(this, menue_01_items);
		mButtomMenue.setAdapter(baAdapter01);
		mButtomMenue.setNumColumns(3);
		mButtomMenue.setOnItemClickListener(bottomMenueListener);
	}
	
	//监听器集合
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sort label and the sort button open the same dialog, so the label can be tapped
			// as well.
			int curTab = mTabhost.getCurrentTab();
			switch (v.getId()) {
			case R.id.soft_header_refresh_btn:
				handlerRefreshOpt(curTab);
				break;
			case R.id.soft_header_search_btn:
				handlerSearchOpt(curTab);
				break;
			case R.id.soft_header_sort_key:
				handlerSortOperation(curTab);
				break;
			case R.id.soft_header_sort_btn:
				handlerSortOperation(curTab);
				break;
			}
		}

	};
	
	private OnItemClickListener bottomMenueListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is matched by its text resource id, so the switch below does not depend on
			// its position in the grid.
			MainItem item = (MainItem)mButtomMenue.getItemAtPosition(position);
			BaseActivity bActivity = null ;
			int curTab = mTabhost.getCurrentTab();
			// Only tabs 0 and 1 resolve to a target; for any other tab bActivity stays null.
			if(curTab == 0){
				bActivity = (BaseActivity)MainService.getActivityByName("SoftwareInstallActivity");
			} 
			if(curTab == 1){
				bActivity = (BaseActivity)MainService.getActivityByName("DataFinishActivity");
			}
			// Check all sends code 2, clear sends 3 and install sends 5; the child activity's
			// refresh interprets these codes.
			switch (item.getTextRes()) {
			case R.string.bottom_menue_checkall:
				bActivity.refresh(2);
				break;
			case R.string.bottom_menue_clear:
				bActivity.refresh(3);
				break;
			case R.string.bottom_menue_install:
				bActivity.refresh(5);
				break;
			}
		}
	};

	private void handlerRefreshOpt(int curTab) {
		hideCurCountView(curTab);
		BaseActivity bActivity = null ;
		if(curTab == 0){
			bActivity = (BaseActivity)MainService.getActivityByName("SoftwareInstallActivity");
		} 
		if(curTab == 1){
			bActivity = (BaseActivity)MainService.getActivityByName("DataFinishActivity");
		}
		// Code 7 asks the current tab's child activity to reload.
		bActivity.refresh(7);
	}

	private void handlerSearchOpt(int curTab) {
		hideCurCountView(curTab);
		BaseActivity bActivity = null ;
		if(curTab == 0){
			bActivity = (BaseActivity)MainService.getActivityByName("SoftwareInstallActivity");
		} 
		if(curTab == 1){
			bActivity = (BaseActivity)MainService.getActivityByName("DataFinishActivity");
		}
		// The text is read before the field is cleared, then sent with code 8; an empty string is
		// passed on unchanged.
		String searchKey = mHeader_search_key.getText().toString();
		bActivity.refresh(8,searchKey);
		mHeader_search_key.setText("");
	}

	private void handlerSortOperation(final int curTab) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.soft_header_sort_select);
		builder.setItems(mSortColoums, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				// which is the row index in mSortColoums (0 to 3), and curTab is the tab captured
				// when the dialog was opened.
				executeSort(which,curTab);
            }
		});
		builder.create().show();
	}

	private void executeSort(final int which,final int curTab) {
		BaseActivity bActivity = null ;
		if(curTab == 0){
			bActivity = (BaseActivity)MainService.getActivityByName("SoftwareInstallActivity");
		} 
		if(curTab == 1){
			bActivity = (BaseActivity)MainService.getActivityByName("DataFinishActivity");
		}
		// The child sorts first with code 6 and the index, then the header label is updated, and
		// the choice is saved with commit, a synchronous write, so the next start shows the same
		// label through addSortKey.
		bActivity.refresh(6,which);
		addSortKey(which);
		SharedPreferences.Editor edit = pre.edit();
	    edit.putInt("sort_flag", which);
	    edit.commit();	
	}

	private void addSortKey(int which) {
		String sortKey = "" ;
		// Values other than -1 to 3 match no case and leave the label empty.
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

	/**
	 * 监听返回键事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Drops the home screen and both list activities from the shared list before finishing, so
	    // later name lookups do not return them.
	    if (keyCode == KeyEvent.KEYCODE_BACK){  
	    	SoftwareInstallActivity softwareInstallActivity = (SoftwareInstallActivity)MainService.getActivityByName("SoftwareInstallActivity");
	    	SoftwareInstallHomeActivity softwareInstallHomeActivity = (SoftwareInstallHomeActivity)MainService.getActivityByName("SoftwareInstallHomeActivity");
	    	DataFinishActivity dataFinishActivity = (DataFinishActivity)MainService.getActivityByName("DataFinishActivity");
	    	MainService.allActivity.remove(softwareInstallActivity);
	    	MainService.allActivity.remove(dataFinishActivity);
	    	MainService.allActivity.remove(softwareInstallHomeActivity);
	        finish();  
	    }  
	    // Back is handled here; other keys, such as volume, get the default handling.
	    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Feeds the bottom menu grid with one icon-and-label cell per MainItem.
	 */
	class BottomMenueAdapter extends BaseAdapter {

		private ArrayList<MainItem> items = null;
		private LayoutInflater inflater = null;

		public BottomMenueAdapter(Context context,
			ArrayList<MainItem> a_items) {
			this.items = a_items;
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
			// The row id is just the position.
			return position;
		}

		@Override
        public View getView(int position, View convertor, ViewGroup parent) {
			MainItem item = items.get(position);
			// A recycled cell is reused and only inflated when none is passed in; the image and
			// text are set every time, because a reused cell may still show another item.
			if (convertor == null) {
				convertor = inflater.inflate(R.layout.main_item, null);
			}
			ImageView image = (ImageView) convertor
					.findViewById(R.id.item_image);
			TextView text = (TextView) convertor.findViewById(R.id.item_text);
			image.setBackgroundResource(item.getImgIconRes());
			text.setText(item.getTextRes());
			return convertor;
		}
	}

	private LinearLayout makeTabIndicator(final int bgRes, final int labelId) {
		// Each indicator holds a label and a count badge with id text_apps_count; the other
		// methods find that badge by tab index through mTabWidget.
		LinearLayout llayout = (LinearLayout) getLayoutInflater().inflate(R.layout.soft_install_tab_indicator, null);
		
		final TextView labelTextView = (TextView)llayout.findViewById(R.id.tab_text);
		labelTextView.setText(getString(labelId));
		
        final TextView countTextView = (TextView)llayout.findViewById(R.id.text_apps_count);
        countTextView.setBackgroundResource(bgRes);
		
		return llayout;
	}

    /**
     * Tab tags; onTabChanged passes them in as tabId, and refreshCurTabCount compares against them
     * to pick which cached count to show.
     */
    private static final String TABSPEC_TAG_SD="sd";
    private static final String TABSPEC_TAG_ISBACKUPED="isbackuped";
    private static final String TABSPEC_TAG_MORE = "more";
    private static final String TABSPEC_TAG_REMOTE_BACKUP = "remotebackup";
}
