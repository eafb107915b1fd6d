/*
 * Lets the user view and change settings kept in the private SharedPreferences file
 * "obmedor_shared": install location, uninstall options, automatic update checks, the scan and
 * backup folders, and a sort index. onCreate binds the views and opens the preferences in
 * setupView, copies the stored values into the widgets in initView, then attaches the listeners,
 * and each listener commits its change at once. The two folder fields open a dialog that browses
 * folders from /sdcard through SettingService.findAll. The fields file, flag and folderList carry
 * that browse state between the dialog, its list listener and the adapter. A confirmed clear
 * request deletes .apk files under the backup folder on a worker thread behind a progress dialog.
 */
package com.altero.perfectbackup.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.IconifiedText;
import com.altero.perfectbackup.service.SettingService;
import com.altero.perfectbackup.update.Update;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *系统设置的主Activity 
 */
public class SettingActivity extends Activity {
	//设置界面的定义的控件
	private RadioGroup mInstall_dir_setting;
	private RadioButton mInstall_extra;
	private RadioButton mInstall_internal;
	/**
	 * Assigned in setupView; initView and every listener read or write through it, so it must be
	 * set before either runs.
	 */
	private SharedPreferences pre = null;
    private EditText mSearch_position_text,mBackup_position_text;
    private RelativeLayout unistall_bak_layout,unistall_clear_layout,clear_bak_dir_layout;
    private CheckBox mUninsatll_bak,mUninsatll_clear_data;
    private RelativeLayout recovery_msg_layout,bakcup_msg_layout,sortLabel,check_update_layout;
    private CheckBox backup_bakdata,recovery_recoverydata;
    /**
     * Labels in the order time, size, name, status; the index picked in the sort dialog is what
     * executeSort stores.
     */
    private String[] mSortColoums = null;//保存软件界面排序的信息
    private Dialog dialog = null;
    private Dialog sortDialog = null;
    /**
     * Set just before showSetting: 1 makes the dialog's OK button save to sd_scan_name and the
     * search field, 2 to backup_scan_name and the backup field; any other value saves nothing but
     * still commits an empty edit.
     */
    private int flag = 0;//用于区分不同的操作，是sd_scan_name中的信息，还是backup_scan_name中的信息
    /**
     * Filled by listFile and read by isExistApk; nothing in this class clears it, so entries from
     * earlier walks stay.
     */
    private List<File> fileList = new ArrayList<File>();  //在sd卡的apk文件
    
    private SettingService settingService;
    private CheckBox auto_check_update;//自动检测更新
    private RelativeLayout auto_check_update_layout;
    //用于文件浏览器
    private ListView mSettingListView;
    private SettingListViewAdapter mSettingAdapter;
    /**
     * Folder the browser dialog is showing; it starts at /sdcard and either dialog button resets
     * it there.
     */
    private File file = new File("/sdcard");    //dialog中显示一些目录
    /**
     * Rows the adapter shows; each navigation replaces the list rather than changing it, which
     * works because the adapter reads this field on every call.
     */
    private ArrayList<IconifiedText> folderList =  new ArrayList<IconifiedText>(); // 设置存放目录下的文件夹
    private ArrayList<IconifiedText> tempList = new ArrayList<IconifiedText>();
    
    /**
     * The folder fields set flag before opening the browser; the layout rows toggle the checkbox
     * inside them, which in turn fires checkBoxCheckedListener and saves the new state.
     */
    private View.OnClickListener viewOnClickListener = new View.OnClickListener() { //点击事件监听
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.search_position:
				flag = 1;
				showSetting();
				break;
			case R.id.unistall_bak_layout:
				
				// v.findViewById searches only the clicked row's subtree, so it finds that row's
				// own checkbox.
				CheckBox bakcheckBox = (CheckBox)v.findViewById(R.id.unistall_bak);
				bakcheckBox.toggle();
				break;
			case R.id.unistall_clear_layout:
				
				CheckBox clearcheckBox = (CheckBox)v.findViewById(R.id.unistall_clear);
				clearcheckBox.toggle();
				break;
			case R.id.backup_position:
				flag = 2;
				showSetting();
				break;
			case R.id.clear_data:
				handlerClearData();
				break;
			case R.id.select_sort_label:
				handlerSortOperation();
				break;
			case R.id.check_update:
				handlerCheckupdate();//手动检测更新：逻辑代码放在update包中
				break;
			case R.id.auto_check_update_layout:
				CheckBox check_update_checkBox = (CheckBox)v.findViewById(R.id.auto_check_update);
				check_update_checkBox.toggle();
				break;
				default:
					break;
			}
		}
	
	};
	
	//复选框事件监听
	private CompoundButton.OnCheckedChangeListener checkBoxCheckedListener = new CheckBox.OnCheckedChangeListener(){
		// Writes isChecked under the key tied to the checkbox; the two branches differ only in the
		// stored value, and an id not listed here commits an empty edit.
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
		{
			if(isChecked)
			{
				
					SharedPreferences.Editor edit = pre.edit();
					switch(buttonView.getId()){	
					case R.id.unistall_bak:
						// 卸载前备份
						edit.putBoolean("before_uninstall_bak_name", true);
						break;
					case R.id.unistall_clear:
						// 卸载后清除数据
						edit.putBoolean("uninstall_clear_userdata_name",true);
						break;
					case R.id.auto_check_update:
						edit.putBoolean("auto_check_update_name", true);
						break;
					}
					// commit writes to storage on the calling UI thread before returning.
					edit.commit();
				
			}
			else
			{
				SharedPreferences.Editor edit = pre.edit();
				switch(buttonView.getId()){
				case R.id.unistall_bak:
					// 卸载前备份
					edit.putBoolean("before_uninstall_bak_name", false);
					break;
				case R.id.unistall_clear:
					// 卸载后清除数据
					edit.putBoolean("uninstall_clear_userdata_name",false);
					break;

				case R.id.auto_check_update:
					edit.putBoolean("auto_check_update_name", false);
					break;
				}
				edit.commit();
			}
		}
		
	};
	
	 //List单元素监听
		private AdapterView.OnItemClickListener itemonClickListener = new ListView.OnItemClickListener() { // 用于文件浏览器中的监听
	        // Takes the clicked row's name from its second child, index 1, and picks the next
	        // folder from it; after any branch the list is refilled and the dialog title shows the
	        // new path.
	        public void onItemClick(AdapterView< ?> parent, View view, int position, long id) {
	        	LinearLayout temp = (LinearLayout) view;
				TextView myTv = (TextView) temp.getChildAt(1);
				String filepath = (String) myTv.getText();
				if(filepath.equals(getString(R.string.up_one_level)))	// 返回上一级
				{
					String p = file.getParent();//返回父目录的路径名字字符串，如果此路径名没有指定父目录，则返回 null。
					System.out.println(p);
					File newfile = null;
					// Going up from /sdcard gives parent "/", which maps back to /sdcard, so
					// browsing cannot climb above it; from /sdcard/Music the parent /sdcard is
					// used as is.
					if(p.equals("/")){//如果是根目录，
						newfile = new File("/sdcard");
					}
					else
					{
						newfile = new File(p);//否则，有父目录，新建一个File对象
					}
						file = newfile;//保存新建的file对象
						folderList = settingService.findAll(file);
				        mSettingAdapter.notifyDataSetChanged();
				}
				else
					if(filepath.equals(getString(R.string.current_dir)))		// 目前所在的目录
 		   	    {
						// Re-reads the same folder, refreshing its contents without moving.
						File newfile = file;
						folderList = settingService.findAll(file);
				        mSettingAdapter.notifyDataSetChanged();
 		   	    }
				else
				{
					// Example: with file at /sdcard, a click on Music gives /sdcard/Music.
					File newfile = new File(file.getAbsolutePath() + "/" + filepath);//当前file对象下再新建一级目录，该目录即点击的item的名字
					file = newfile;//保存新file对象
					folderList = settingService.findAll(file);
			        mSettingAdapter.notifyDataSetChanged();
				}
				// The title always ends in a slash, the same form the OK button saves.
				dialog.setTitle(file.getPath() + "/");
	        }
	    };
	    
	    
	  /*
	   * 单选按钮),主要实现：如果选择了“应用程序安装到SD卡中”这个选项，那么就要相应设置pre文件，给“app_instal_dir_name”赋相应的值
	   */
	    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener(){
		// Maps the two buttons to 1 for external and 0 for internal storage; any other id, such as
		// -1 when the group is cleared, leaves the key unchanged.
		public void onCheckedChanged(RadioGroup group,int checkedId){
			
			SharedPreferences.Editor edit = pre.edit();
			if (checkedId == R.id.install_app_extra) { //选择了安装到外部存储器SD中
				edit.putInt("app_instal_dir_name", 1);//1代表安装到外部存储器中
			}
			if (checkedId == R.id.install_app_internal) { //系统默认安装位置是内部存储器
				edit.putInt("app_instal_dir_name", 0);//0代表安装在内部存储器中
			}
			edit.commit();
		}
	};


	@Override
	  protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除title
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.main_setting);  
	    
	    // Order matters: setupView opens the preferences that initView reads, and listeners are
	    // attached only after initView, so restoring the stored state writes nothing back.
	    setupView(); //初始化控件 
		initView(); //设置控件，若pre文件有数据，则显示

		setListener(); //设置监听事件
	  }
	
	// ui控件初始化
	private void initView()
	{
		// Only 0 and 1 check a button; any other stored value leaves both unchecked. The default 0
		// selects internal storage.
		int position = pre.getInt("app_instal_dir_name", 0);
		if (position == 0) {
			mInstall_internal.setChecked(true);
		}
		if (position == 1) {
			mInstall_extra.setChecked(true);
		}
		
		mUninsatll_bak.setChecked(pre.getBoolean("before_uninstall_bak_name", false));
		mUninsatll_clear_data.setChecked(pre.getBoolean("uninstall_clear_userdata_name", false));
		mSearch_position_text.setText(pre.getString("sd_scan_name", "/sdcard/"));
		mBackup_position_text.setText(pre.getString("backup_scan_name","/sdcard/.perfectbackup/.apkbackup/"));
		// The automatic update check defaults to on when the key has never been written.
		auto_check_update.setChecked(pre.getBoolean("auto_check_update_name", true));

	}
	// ui控件绑定
	private void setupView()
	{
		mInstall_dir_setting = (RadioGroup)findViewById(R.id.setting_install_dir);
		mInstall_extra = (RadioButton)findViewById(R.id.install_app_extra);
		mInstall_internal = (RadioButton)findViewById(R.id.install_app_internal);
		// MODE_PRIVATE keeps this preferences file readable only by this app.
		pre = getSharedPreferences("obmedor_shared",Context.MODE_PRIVATE);
		mSearch_position_text = (EditText)findViewById(R.id.search_position);
		unistall_bak_layout = (RelativeLayout)findViewById(R.id.unistall_bak_layout); 
		unistall_clear_layout = (RelativeLayout)findViewById(R.id.unistall_clear_layout);
		mUninsatll_bak = (CheckBox)findViewById(R.id.unistall_bak);
		mUninsatll_clear_data = (CheckBox)findViewById(R.id.unistall_clear);
		mBackup_position_text = (EditText)findViewById(R.id.backup_position);
		clear_bak_dir_layout = (RelativeLayout)findViewById(R.id.clear_data);
		sortLabel = (RelativeLayout)findViewById(R.id.select_sort_label);
		mSortColoums = new String[]{getString(R.string.soft_header_sort_bytime),
				getString(R.string.soft_header_sort_bysize),
				getString(R.string.soft_header_sort_byname),
				getString(R.string.soft_header_sort_bystatus)
			};
		// Supplies the browser's folderList entries through findAll.
		settingService = new SettingService(this);
		check_update_layout = (RelativeLayout)findViewById(R.id.check_update);
		auto_check_update_layout = (RelativeLayout)this.findViewById(R.id.auto_check_update_layout);
		auto_check_update = (CheckBox)findViewById(R.id.auto_check_update);
	}
	
	private void setListener()//设置监听
	{
		mInstall_dir_setting.setOnCheckedChangeListener(checkedChangeListener);
		sortLabel.setOnClickListener(viewOnClickListener);
		unistall_bak_layout.setOnClickListener(viewOnClickListener);
		unistall_clear_layout.setOnClickListener(viewOnClickListener);
		clear_bak_dir_layout.setOnClickListener(viewOnClickListener);
		mSearch_position_text.setOnClickListener(viewOnClickListener);
		mBackup_position_text.setOnClickListener(viewOnClickListener);
		mUninsatll_bak.setOnCheckedChangeListener(checkBoxCheckedListener);
		mUninsatll_clear_data.setOnCheckedChangeListener(checkBoxCheckedListener);
		check_update_layout.setOnClickListener(viewOnClickListener);
		auto_check_update_layout.setOnClickListener(viewOnClickListener);
		auto_check_update.setOnCheckedChangeListener(checkBoxCheckedListener);
	}	
	
	/**
	 * Builds a new list view and adapter on each call; the adapter reads the activity's folderList
	 * rather than holding its own list.
	 */
	private void showSetting()//展现文件浏览器
	{
		LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);	
		folderList = settingService.findAll(file);//获得该file目录下的所有文件夹，可用于显示
		View view = inflater.inflate(R.layout.setting_list, null);		
		mSettingListView = (ListView) view.findViewById(R.id.setting_ui);
		// 关联文件浏览器信息的listview
		mSettingAdapter = new SettingListViewAdapter(this);
		
		    // Kept in the field so itemonClickListener can retitle it while browsing.
		    dialog = new AlertDialog.Builder(this)
		    					.setView(view)
		    					.setTitle(file.getPath() + "/")	    					
		    					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor edit = pre.edit();
										if(flag == 1)			// 用于区分不同的操作，是sd_scan_name中的信息，还是backup_scan_name中的信息
										{										
											// The saved path gets a trailing slash: browsing to
											// /sdcard/Download stores "/sdcard/Download/".
											edit.putString("sd_scan_name", file.getAbsolutePath() + "/");
											System.out.println(file.getAbsolutePath() + "/");
											mSearch_position_text.setText(file.getAbsolutePath() + "/");
										}
										else if(flag == 2)
										{
											edit.putString("backup_scan_name", file.getAbsolutePath() + "/");
											mBackup_position_text.setText(file.getAbsolutePath() + "/");
										}
										edit.commit();
										
										// Reset so the next browse starts again at /sdcard.
										file = new File("/sdcard");
									}
								})
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
						            public void onClick(DialogInterface dialog, int which) {
						            	file = new File("/sdcard");
						                dialog.cancel();
						            }
								})
								.create();
		    dialog.show();
		    
		    mSettingListView.setOnItemClickListener(itemonClickListener);
		    // 显示listview，显示目录下的所有文件夹
		    mSettingListView.setAdapter(mSettingAdapter);
	}
	
	//手动检测更新的按钮事件，逻辑代码放于Update包中
	protected void handlerCheckupdate() {
		Update.CheckUpdate(this);
	}
	
	//清除备份目录
	private void handlerClearData(){
		// Read at click time, so it follows the latest saved backup folder, with the default used
		// when none was saved.
		final File backupdir = new File(pre.getString("backup_scan_name","/sdcard/.perfectbackup/.apkbackup/"));
		
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle(R.string.prompt);
		builer.setMessage(R.string.confirm_clear_bak_dir);
		
		builer.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Deletion starts only after the user confirms.
		builer.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				showClearBakDirDialog(backupdir);
			}

	
		});
		
		AlertDialog alertDialog = builer.create();
		
		alertDialog.show();		
		
	}
	  
	  /**
	   * Runs listFile on dir, then reports whether fileList holds any file, including entries left
	   * from earlier calls.
	   */
	  private boolean isExistApk(File dir){
		  listFile(dir);
		  int size = fileList.size();
		 
		  if(size > 0)
			  return true;
		  else
			  return false;
	  }
	  
	  /**
	   * Walks the tree depth-first, deleting only regular files whose names end in .apk, while
	   * folders and other files stay; listFiles returns null for a non-folder or unreadable path,
	   * which ends that branch.
	   */
	  private void clearBackupDir(File rootdir)
	  {
		 
			 File[] files = rootdir.listFiles();
			 
			 if(files != null && files.length > 0)
			 {
				 for(File f : files)
				 {
					 if(f.isDirectory())
				     {
						 clearBackupDir(f);
				     }
				     else
				     {
				    	 if(f.getName().endsWith(".apk"))
				    	 {
				    		 f.delete();
				    	 }
				     }
				 }
			 }
	  }
	  
	  private void showClearBakDirDialog(final File file)
	  {
		  
		  // The last argument, true, makes the spinner indeterminate; it stays up until the worker
		  // finishes.
		  final ProgressDialog mprogressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.dealwith_msg), true);
		
		  // Deletion runs off the UI thread, so the screen stays responsive during a large walk.
		  new Thread(){
			  
			  public void run()
			  {
				  try{
					  clearBackupDir(file);
					  // Keeps the dialog up for at least 4000 ms, even when nothing was deleted.
					  sleep(4000);
					  
				  }catch(Exception e)
				  {
					  e.printStackTrace();
				  }finally{
					  // finally dismisses the dialog even when the deletion or the sleep throws.
					  mprogressDialog.dismiss();
				  }
			  }
		  }.start();
	  }
	  
	 /*
	  *递归收集目录下的apk文件到fileList中
	  */
	  private void listFile(File rootDirectry)
	  {
		     
		  
		 // Same walk as clearBackupDir, but it collects files instead; a null result for a plain
		 // file or unreadable folder adds nothing.
		 File[] files = rootDirectry.listFiles();
			 
		 if(files != null && files.length > 0)
		 {
			 for(File item : files)
			 {
				 if(item.isDirectory())
			     {
					 listFile(item);
			     }
			     else
			     {
			    	 if(item.getName().endsWith(".apk")
			    			 && (!fileList.contains(item)
			    					 && !isExistApk(item)))
			    		 fileList.add(item);
			    	 	
			    	 	
			     }
			 }
		 }
	  }
	
	
	/**
	 * Each label tap passes its index, 0 to 3 in mSortColoums order, to executeSort, and the list
	 * dialog closes itself.
	 */
	private void handlerSortOperation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		
		builder.setIcon(R.drawable.ic_alert_box_ico);
		builder.setTitle(R.string.soft_header_sort_select);
		builder.setItems(mSortColoums, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog,int which){
				executeSort(which);
			}
		});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}

	//保存选择的排序类型，which为mSortColoums中的下标
	private void executeSort(int which)
	{
		SharedPreferences.Editor edit = pre.edit();
		// Example: choosing the third label, by name, stores sort_flag 2.
		edit.putInt("sort_flag", which);
		edit.commit();	
	}

	//显示目录，用于文件浏览器
	class SettingListViewAdapter extends BaseAdapter {

		 
		/**
		 * ARGB values with alpha 0x30; even rows take colors[0] and odd rows take colors[1].
		 */
		private int[] colors = new int[] { 0x30FF0000, 0x300000FF };			// listview中有奇数项和偶数项之分
		private Context context;
		

		public SettingListViewAdapter(Context context) {
			this.context = context;
			
		}



		/**
		 * Count and items come straight from the activity's current folderList, so reassigning
		 * that field and then calling notifyDataSetChanged shows the new folder.
		 */
		public int getCount() {
			return folderList.size();
		}

		public Object getItem(int position) {
			return folderList.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across refills.
			return position;
		}

		
		//获得每一个listview的item的视图
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingViewHolder holder;
			// A recycled row keeps its holder in the tag, so the lookups by id run only when a row
			// is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);				
				convertView = inflater.inflate(R.layout.per_setting_item,null);
				
				holder = new SettingViewHolder();
				holder.mIconView = (ImageView)convertView.findViewById(R.id.folder_icon);
				holder.mTextView = (TextView)convertView.findViewById(R.id.file_folder_name);
				
				convertView.setTag(holder);
			} else {
				holder = (SettingViewHolder)convertView.getTag();
			}
			// The background is set on every call because a recycled row may still carry the other
			// color.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(colors[0]);
			} else {
				convertView.setBackgroundColor(colors[1]);
			}
			setData2View(position, holder);			
			return convertView;
		}

		// 设置listview中文件浏览器信息
		private void setData2View(int position, SettingViewHolder holder) {
			// Icon and name come from the IconifiedText; the name shown here is what
			// itemonClickListener reads back as the next path segment.
			IconifiedText iconifiedText = folderList.get(position);
			
			holder.mIconView.setImageDrawable(iconifiedText.getIcon());
			holder.mTextView.setText(iconifiedText.getText());
		}
		
		
		 
	}
	
	/**
	 * Static, so holders keep no reference to the activity.
	 */
	static class SettingViewHolder {
		public ImageView mIconView;
		public TextView mTextView;
	}
   
}
