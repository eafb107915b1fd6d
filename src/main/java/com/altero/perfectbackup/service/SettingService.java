/*
 * Builds the rows of a folder browser: two fixed navigation rows followed by the folders inside
 * the given directory, each paired with an icon from the app's resources. The Context is held for
 * resource and string lookups on every call.
 */
package com.altero.perfectbackup.service;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.IconifiedText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists folders for the settings screen's folder browser.
 */
public class SettingService {
	private Context context;

	public SettingService(Context context) {
		this.context = context;
	}

	/**
	 * The current_dir and up_one_level rows, then the sub-folders of dir by name. Files are left
	 * out.
	 */
	public ArrayList<IconifiedText> findAll(File dir) {
		ArrayList<IconifiedText> list = new ArrayList<IconifiedText>();
		Drawable folder = context.getResources().getDrawable(R.drawable.ic_folder);
		list.add(new IconifiedText(context.getString(R.string.current_dir), folder));
		list.add(new IconifiedText(context.getString(R.string.up_one_level),
				context.getResources().getDrawable(R.drawable.ic_up_one_level)));
		// listFiles gives null when dir is missing or unreadable; the two fixed rows are still
		// returned.
		File[] files = dir.listFiles();
		if (files != null) {
			// File ordering compares pathnames, which here share one parent, so folders come out
			// by name, case-sensitive on Linux.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					list.add(new IconifiedText(f.getName(), folder));
				}
			}
		}
		return list;
	}
}
