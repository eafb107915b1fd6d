/*
 * Shows a title, message and progress bar for install, uninstall, backup or restore work, chosen
 * by the int extra flag, with the bar maximum taken from the extra size. The activity adds itself
 * to MainService.allActivity, and callers report progress through refresh with a code, a flag and
 * a count. The dialog closes itself when the count reaches the maximum or when code 3 arrives.
 */
package com.altero.perfectbackup.UI;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.service.MainService;

/*
 * 安装、备份、删除进度条
 * */
public class DialogActivity extends Activity implements BaseActivity{
	private TextView title;
	private TextView message;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.allActivity.add(this);
		setContentView(R.layout.dialog);
		init();
	}
	@Override
	public void init() {
		this.setupView();
		this.initView();
	}
	
	private void setupView() {
		title = (TextView) this.findViewById(R.id.dialog_title);
		message = (TextView) this.findViewById(R.id.dialog_message);
		progressBar = (ProgressBar) this.findViewById(R.id.dialog_progressbar);
	}
	
	private void initView() {
		title.setText(R.string.title_install);
		message.setText(R.string.installing);
		// A missing size extra gives -1 as the maximum.
		progressBar.setMax(getIntent().getIntExtra("size", -1));
		// Flag 5 is install, 9 uninstall, 4 backup and 10 restore; any other value, including the
		// -1 default, keeps the install texts set above.
		this.handlerDisplayContent(getIntent().getIntExtra("flag", -1));
	}
	/**
	 * code:2 更新进度;3 关闭对话框
	 * */
	@Override
	public void refresh(Object... param) {
		// param[0] is the code; for code 2, param[1] is the flag and param[2] the count. Any value
		// that is not an Integer fails the cast.
		int code = (Integer)param[0];
		switch (code) {
		case 2:
			this.handlerOptProgress(param);
			break;
		case 3:
			this.dismissDialog();
			break;
		}
	}
	
	private void dismissDialog(){
		MainService.allActivity.remove(this);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Closed by BACK or by the system without dismissDialog, it leaves the list here.
		MainService.allActivity.remove(this);
		super.onDestroy();
	}
	
	private void handlerOptProgress(Object... param) {
		int flag = (Integer)param[1];
		int size = (Integer)param[2];
		// E.g. with max 3, refresh(2, 4, 3) sets progress 3, shows the backup text for 3 and then
		// closes the dialog.
		progressBar.setProgress(size);
		if(flag == 5){
			message.setText(getString(R.string.install_progress, size));
		}else if (flag==9) {
			message.setText(getString(R.string.uninstall_progress, size));
		}else if(flag == 4){
			message.setText(getString(R.string.backup_progress, size));
		}else if(flag == 10){
			message.setText(getString(R.string.restore_progress, size));
		}
		if(progressBar.getProgress() == progressBar.getMax()){
			this.dismissDialog();
		}
	}

	private void handlerDisplayContent(int flag){
		if(flag > 0){
			if(flag == 5){
				title.setText(R.string.title_install);
				message.setText(R.string.installing);
			}else if (flag==9) {
				title.setText(R.string.title_uninstall);
				message.setText(R.string.uninstalling);
			}else if(flag == 4){
				title.setText(R.string.title_backup);
				message.setText(R.string.backuping);
			}else if(flag == 10){
				title.setText(R.string.title_restore);
				message.setText(R.string.restoreing);
			}
		}
	}
}
