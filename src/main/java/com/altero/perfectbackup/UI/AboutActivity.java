/*
 * Shows an about screen whose title joins the app name with the installed package's version name,
 * and closes itself when its OK button is tapped. onCreate must call setupView before initView,
 * because initView writes to the views that setupView looks up.
 */
package com.altero.perfectbackup.UI;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.perfectbackup.R;

public class AboutActivity extends Activity {

	private TextView mTitle;
	private TextView mCopyright;
	private TextView mContent1;
	private TextView mContent2;
	private Button okBtn;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setupView();
		initView();
	}


	private void initView() {
		// Fallback shown if the package lookup throws NameNotFoundException, which is caught and
		// ignored; the title then reads app name plus "  v 1.0".
		String str_version ="1.0";
		try {
			str_version=this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		mTitle.setText(getString(R.string.app_name)+"  v "+str_version);

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();

			}
		});

	}


	/**
	 * Binds every field from the about layout; only mTitle and okBtn are used afterwards.
	 */
	private void setupView() {
		mTitle = (TextView)findViewById(R.id.about_title);
		mCopyright = (TextView)findViewById(R.id.about_copyright);
		mContent1 = (TextView)findViewById(R.id.about_cotent1);
		mContent2 = (TextView)this.findViewById(R.id.about_cotent2);
		okBtn = (Button)this.findViewById(R.id.about_ok_btn);
	}


}
