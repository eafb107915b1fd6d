/*
 * Lists, backs up and removes preinstalled packages. getAllSysApps filters the installed packages
 * by the system flag. Callers pass chosen entries to executeBackup, which copies each APK into a
 * sys_bak folder under the configured backup path, or to uninstall. uninstall deletes APKs under
 * /system/app and can also wipe each package's data and dex cache through root shell commands.
 * Both loops report a 1-based count to the listener after each item, and uninstall writes
 * isUninstall to the preferences only after the whole list is done.
 */
package com.altero.perfectbackup.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.altero.perfectbackup.listener.ProcessListener;
import com.altero.perfectbackup.utils.IOUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统程序管理Service类
 * 
 */
public class SysAppManageService {

	/**
	 * 获取手机中全部的系统程序
	 * 
	 * @param context  上下文
	 * @return 手机中的系统程序list
	 */
	public static ArrayList<PackageInfo> getAllSysApps(Context context) {
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			// FLAG_SYSTEM is a single bit, so a nonzero result means the package came with the
			// system image.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				apps.add(packageInfo);
			}
		}
		return apps;
	}

	/**
	 * 卸载系统程序
	 * 
	 * @param applicationInfoList  要删除的程序list
	 * @param processListener 
	 * @param pre 
	 */
	public static void uninstall(ArrayList<ApplicationInfo> applicationInfoList,SharedPreferences pre, ProcessListener processListener)
			throws InterruptedException, IOException {
		// Clearing is on unless the preference says otherwise, and the value is read once for the
		// whole list.
		boolean clear_data = pre.getBoolean("uninstall_clear_userdata_name", true);
		for (int i = 0; i < applicationInfoList.size(); i++) {
			
			// 判断是不是放在/system/app/中的应用,若是，先删除该文件
			if (applicationInfoList.get(i).sourceDir.startsWith("/system/app")) {
				// 以读写方式挂载/system
				IOUtils.mountSystemRW();
				// The read-write remount must come before the delete and the read-only remount
				// after it; the delete result is not checked.
				File file = new File(applicationInfoList.get(i).sourceDir);
				if (file.exists()) {
					file.delete();
				}
				IOUtils.mountSystemRO();
			}
			
			if (clear_data) {
				clear_userData(applicationInfoList, i);
			}
			if (processListener != null) {
				processListener.onProcessSize(i + 1);
			}
		}
		// Reached only when the loop finishes, so an exception thrown partway leaves the flag
		// unset.
		SharedPreferences.Editor edit = pre.edit();
		edit.putBoolean("isUninstall", true);
		edit.commit();
	}
	private static void clear_userData(ArrayList<ApplicationInfo> applicationInfoList, int i){
		// sourcedir 如：/system/app_bak/com.example.downloadinstall.apk
		String sourcedir = applicationInfoList.get(i).sourceDir;
		// apkname 如：com.example.downloadinstall.apk
		String apkname = sourcedir.substring(sourcedir.lastIndexOf("/")+1);
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append(" rm -rf ");
		stringbuilder.append("/dbdata/databases/");
		stringbuilder.append(applicationInfoList.get(i).packageName);
		String cmd1 = " rm -rf /data/data/" + applicationInfoList.get(i).packageName;
		String cmd2 = stringbuilder.toString();
		runRootCommand(cmd1);
		runRootCommand(cmd2);
		if (applicationInfoList.get(i).sourceDir.startsWith("/system/app")) {
			StringBuilder sys_data = new StringBuilder();
			sys_data.append(" rm -rf /data/dalvik-cache/system@app@");
			StringBuilder clear_data = new StringBuilder();
			clear_data.append(" rm -rf /cache/dalvik-cache/system@app@");
			sys_data.append(apkname);
			sys_data.append("@classes.dex");
			clear_data.append(apkname);
			clear_data.append("@classes.dex");
			runRootCommand(sys_data.toString());
			runRootCommand(clear_data.toString());
			} else {
			 StringBuilder clear_data = new StringBuilder();
			 clear_data.append("busybox rm -rf /data/dalvik-cache/data@app@");
			 clear_data.append(apkname);
			 clear_data.append("@classes.dex");
			 runRootCommand(clear_data.toString());
			}
	}
	
	
	/**
	 * Starts a new su process, writes the command and exit, then waits. It returns false only when
	 * one of these steps throws; su's exit status is not read, so a refused command still returns
	 * true.
	 */
	public static boolean runRootCommand(String command) {
		Process process = null;
		 DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			
		} catch (Exception e) {
			Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: "+e.getMessage());
			return false;
		} finally {
			try {
			if (os != null) {
			os.close();
			}
			process.destroy();
			} catch (Exception e) {
			
			}
		}
		return true;
		}

	/**
	 * 备份系统程序
	 * @param sourcesList 要备份的程序列表
	 * @param context 上下文
	 * @param processListener 
	 */
	public static void executeBackup(ArrayList<ApplicationInfo> sourcesList, Context context,
			ProcessListener processListener) throws InterruptedException,IOException {
    	   
	// Same preference file and key as the user-app service, so both kinds of backup share one root
	// folder.
	SharedPreferences pre = context.getSharedPreferences("obmedor_shared",
	Context.MODE_PRIVATE);
	String newPath = pre.getString("backup_scan_name","/sdcard/.perfectbackup/.apkbackup/");
	File f = new File(newPath);
	if (!f.exists()) {
	f.mkdirs();
	}
	for (int i = 0; i < sourcesList.size(); i++) {
	backupFile(sourcesList.get(i).sourceDir,f.getAbsolutePath());
	if (processListener != null) {
	processListener.onProcessSize(i + 1);
	}
	}
	}
	   /**
	    * Copies one file into sys_bak under desPath in 1 KB chunks, and returns false when the
	    * source is missing. The name keeps its slash: /system/app/Foo.apk gives /Foo.apk, which
	    * joins the folder path directly. mkdir makes only the last folder, so desPath must already
	    * exist, as executeBackup ensures.
	    */
	   public static boolean backupFile(String sourcePath,String desPath) throws IOException {
	    	File use_dir = new File(desPath+"/sys_bak/");
	    	if(!use_dir.exists()){
	    		use_dir.mkdir();
	    	}
	    	String newPath = use_dir.getAbsolutePath();
	    	int byteRead = 0;
	    	int endindex = sourcePath.lastIndexOf("/");
	    	String fileName = sourcePath.substring(endindex);
	    	File apkFile = new File(sourcePath);
	    	if(apkFile.exists()){
	//循环读取源文件的所有信息，并写入到新备份的文件中
	System.out.println(newPath+fileName);
	try (InputStream inStream = new FileInputStream(sourcePath);
			FileOutputStream outStream = new FileOutputStream(newPath + fileName)) {
	byte[] buffer = new byte[1024];
	while ((byteRead = inStream.read(buffer)) != -1) {
	outStream.write(buffer, 0, byteRead);
	}
	}
	return true;

	}
	return false;
	}

}
