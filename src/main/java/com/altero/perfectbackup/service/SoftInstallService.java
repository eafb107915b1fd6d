/*
 * Builds one pm install command per APK path and runs it as root, one after another on the calling
 * thread, updating the caller's AppInfo cache and progress listener as it goes.
 */
package com.altero.perfectbackup.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.domain.AppInfo;
import com.altero.perfectbackup.listener.ProcessListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Installs APK files through the root shell.
 */
public class SoftInstallService {

	/**
	 * Sends "pm install" for each path, to the SD card when app_instal_dir_name is 1 and to the
	 * phone otherwise, marks its entry of infoCache installed and reports the count done.
	 * infoCache and listener may be null.
	 */
	public static void install(ArrayList<String> paths, Context context,
			Map<String, AppInfo> infoCache, ProcessListener listener) {
		SharedPreferences pre = context.getSharedPreferences("obmedor_shared",
				Context.MODE_PRIVATE);
		// The preference lives in obmedor_shared; any value but 1, including the default 0,
		// installs to the phone with -f.
		String location = pre.getInt("app_instal_dir_name", 0) == 1 ? " -s " : " -f ";
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			// The path is single-quoted for the shell, and each quote inside becomes '\'' to
			// close, escape and reopen it: it's.apk is sent as 'it'\''s.apk'.
			UserAppManageService.runRootCommand("pm install -r" + location + "'"
					+ path.replace("'", "'\\''") + "'");
			if (infoCache != null && infoCache.get(path) != null) {
				infoCache.get(path).setStatus(1);
				infoCache.get(path).setStatusStr(context.getString(R.string.is_setup));
			}
			if (listener != null) {
				// The count is one-based, so three paths report 1, 2 and 3.
				listener.onProcessSize(i + 1);
			}
		}
	}
}
