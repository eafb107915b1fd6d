/*
 * Lists user-installed packages other than this app, and backs up or uninstalls them through root
 * shell sessions. executeBackup copies each APK into a user_bak folder, and when
 * bak_backup_user_data is set it also archives the app's data with a bundled busybox tar.
 * uninstall can back up first, then runs pm uninstall and can wipe data and dex cache.
 * busybox_path is shared static state: loadBusybox must run before RunSu, which backupUserData
 * ensures by calling it first. A failed uninstall throws IOException and a failed archive throws
 * RuntimeException; either one ends the loop.
 */
package com.altero.perfectbackup.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.listener.ProcessListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户程序管理Service类
 * 
 */
public class UserAppManageService {

	/**
	 * 获取手机中全部的用户程序
	 * 
	 * @param context
	 * @return 手机中的用户程序list
	 */
	public static ArrayList<PackageInfo> getAllUserApps(Context context) {
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			// The system bit must be clear, and this app's own package is excluded so it never
			// backs up or removes itself.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
					&& !packageInfo.packageName
							.equalsIgnoreCase("com.altero.perfectbackup")) {
				apps.add(packageInfo);
			}
		}
		return apps;
	}

	/**
	 * 卸载用户程序
	 * 
	 * @param applicationInfoList
	 *            要删除的程序list
	 * @param pm
	 * @param pre
	 * @param processListener
	 */
	public static void uninstall(
			ArrayList<ApplicationInfo> applicationInfoList, PackageManager pm,
			SharedPreferences pre, ProcessListener processListener)
			throws InterruptedException, IOException {
		for (int i = 0; i < applicationInfoList.size(); i++) {
			// 是否清除数据
			boolean clear_data = pre.getBoolean("uninstall_clear_userdata_name", false);
			// 卸载前是否备份应用
			boolean backup_data = pre.getBoolean("before_uninstall_bak_name",
					false);
			// Both preferences are re-read on every pass, and here clearing defaults to false.
			String cmd = "pm uninstall "
					+ applicationInfoList.get(i).packageName;
			// 卸载前备份
			if (backup_data) {
				// backupFile creates user_bak and any missing parents under the preferred path
				// before copying.
				backupFile(
						applicationInfoList.get(i).sourceDir,
						pre.getString(
								"backup_scan_name",
								"/sdcard/.perfectbackup/.apkbackup/"));
			}

			// A failed uninstall throws with the command as its message. Packages handled earlier
			// stay removed, and isUninstall is not written.
			if (!runRootCommand(cmd)) {
				throw new IOException(cmd);
			}
			
			// Data is wiped only after pm uninstall has succeeded.
			if (clear_data) {
				clear_userData(applicationInfoList, i);
			}
			if (processListener != null) {
				processListener.onProcessSize(i + 1);
			}
		}
		SharedPreferences.Editor edit = pre.edit();
		edit.putBoolean("isUninstall", true);
		edit.commit();
	}

	private static void clear_userData(
			ArrayList<ApplicationInfo> applicationInfoList, int i) {

		String sourcedir = applicationInfoList.get(i).sourceDir;
		// apkname 如：com.example.downloadinstall.apk
		String apkname = sourcedir.substring(sourcedir.lastIndexOf("/") + 1);
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append(" rm -rf ");
		stringbuilder.append("/dbdata/databases/");
		stringbuilder.append(applicationInfoList.get(i).packageName);
		String cmd1 = " rm -rf /data/data/"
				+ applicationInfoList.get(i).packageName;
		String cmd2 = stringbuilder.toString();
		runRootCommand(cmd1);
		runRootCommand(cmd2);
		if (applicationInfoList.get(i).sourceDir
						.startsWith("/system/app")) {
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
			 clear_data.append(" rm -rf /data/dalvik-cache/data@app@");
			 clear_data.append(apkname);
			 clear_data.append("@classes.dex");
			 runRootCommand(clear_data.toString());
			}
	}
	/**
	 * Returns true only when su started, took the command and exited with status 0; a thrown
	 * exception is logged and gives false.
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
			// su exits with the status of the last command, so a refusal or failure is false.
			if (process.waitFor() != 0) {
				return false;
			}
			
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
	 * 备份用户程序
	 * 
	 * @param sourcesList
	 *            要备份的程序列表
	 * @param context
	 * @param processListener
	 */
	public static void executeBackup(
			ArrayList<ApplicationInfo> sourcesList,
		 Context context, ProcessListener processListener)
			throws InterruptedException, IOException {
		SharedPreferences pre = context.getSharedPreferences(
				"obmedor_shared", Context.MODE_PRIVATE);
		String newPath = pre.getString(
				"backup_scan_name",
				"/sdcard/.perfectbackup/.apkbackup/");
		// 备份用户程序的同时是否备份用户数据
		boolean isbakuserdata = pre.getBoolean("bak_backup_user_data",false);
		File f = new File(newPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		for (int i = 0; i < sourcesList.size(); i++) {
			backupFile(sourcesList.get(i).sourceDir, f.getAbsolutePath());
			// The data archive runs after the APK copy, and a RuntimeException from RunSu leaves
			// the later entries unprocessed.
			if (isbakuserdata) {
				backupUserData(context,sourcesList.get(i));
			}
			if (processListener != null) {
				processListener.onProcessSize(i + 1);
			}
		}
	}
	/**
	 * Archives one app's data under /sdcard/.perfectbackup/.userdata/. Without /dbdata/databases/,
	 * it archives the package folder in /data/data/, plus the one in /sdcard/Android/data/ when
	 * installLocation is 2. Otherwise it archives the folder in /dbdata/databases/ under the same
	 * archive name. Any older archive is deleted first, and restartPackage stops the package's
	 * processes before tar reads its files.
	 */
	static void backupUserData(Context context, ApplicationInfo packageInfo) {
		loadBusybox(context);
		//先判断下/dbdata目录是否存在，不存在则/data目录存在
				File dbdata_dir = new File("/dbdata/databases/");
				//若/dbdata目录不存在，bakdata_dir、extdata_dir对应/data/data/和/sdcard/Android/data/目录
				if (!dbdata_dir.exists()){
					File bakdata_dir = new File("/sdcard/.perfectbackup/.userdata/data/data/");
					File extdata_dir = new File("/sdcard/.perfectbackup/.userdata/Android/data/");
					//已存在则删除其中该程序的旧备份，否则创建目录
					if (bakdata_dir.exists()) {
					del(bakdata_dir, packageInfo.packageName);
					}else {
					bakdata_dir.mkdirs();
					}
					if (extdata_dir.exists()) {
					del(extdata_dir, packageInfo.packageName);
					}else {
					extdata_dir.mkdirs();
					}
					ActivityManager manage = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					// 关掉所有和包名相关的进程
					manage.restartPackage(packageInfo.packageName);
					
					String cmd1 = createBackupCMD("/sdcard/.perfectbackup/.userdata/data/data/"+packageInfo.packageName+".tar.gz", packageInfo.packageName);
					// RunSu changes into /data/data/ first because the tar command names the
					// package folder by a relative path.
					RunSu(busybox_path, "/data/data/", cmd1);
					//Android2.2之后才支持安装到sd卡里
					if (Build.VERSION.SDK_INT >= 8) {
					int storage = packageInfo.installLocation;
					if (storage == 2) {
					String cmd3 = createBackupCMD("/sdcard/.perfectbackup/.userdata/Android/data/"+packageInfo.packageName+".tar.gz", packageInfo.packageName);
					RunSu(busybox_path,"/sdcard/Android/data/", cmd3);
					}
					}
					} else {
					File bakdata_dir = new File("/sdcard/.perfectbackup/.userdata/data/data/");
					//已存在则删除其中该程序的旧备份，否则创建目录
					if (bakdata_dir.exists()) {
					del(bakdata_dir, packageInfo.packageName);
					}else {
					bakdata_dir.mkdirs();
					}
					ActivityManager manage = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					manage.restartPackage(packageInfo.packageName);
					String cmd1 = createBackupCMD("/sdcard/.perfectbackup/.userdata/data/data/"+packageInfo.packageName+".tar.gz", packageInfo.packageName);
					RunSu(busybox_path, "/dbdata/databases/", cmd1);
					}
	}
	/**
	* 创建备份命令
	* @param des 备份文件所在位置 路径如：/sdcard/.perfectbackup/.userdata/data/data/com.example.downloadinstall.tar.gz
	* @param res 程序包名，如：com.example.downloadinstall
	* @return cmd 备份命令
	*/
	public static String createBackupCMD(String des,String res) {
	// The leading space lets RunSu join the command straight onto the busybox path. With path
	// /x/busybox, des d.tar.gz and res com.a, the line run is /x/busybox tar -czpf d.tar.gz com.a,
	// which creates a gzipped archive and keeps permissions.
	StringBuilder sb = new StringBuilder();
	sb.append(" tar -czpf ");
	sb.append(des).append(" ").append(res);
	String cmd = sb.toString();
	return cmd;
	}

	// 删除目录中该程序的.tar.gz备份文件
	private static void del(File path, String packageName) {
		// listFiles gives null when the path is not a readable directory, and then nothing is
		// deleted.
		File[] files = path.listFiles();
		if (files == null) {
		return;
		}
		if (files.length > 0) {
		for (File f : files) {
		    if (f.getName().equals(packageName + ".tar.gz")) {
			f.delete();
		    }
		}
		}
	}
	/**
	 * Unlike the system copy, the folder is user_bak and is made with mkdirs. For
	 * /data/app/com.x-1.apk the copy is <desPath>/user_bak/com.x-1.apk; false means the source was
	 * missing and nothing was written.
	 */
	public static boolean backupFile(String sourcePath, String desPath)
			throws IOException {
		File use_dir = new File(desPath + "/user_bak/");
		if (!use_dir.exists()) {
			use_dir.mkdirs();
		}
		String newPath = use_dir.getAbsolutePath();
		int byteRead = 0;
		int endindex = sourcePath.lastIndexOf("/");
		String fileName = sourcePath.substring(endindex);
		File apkFile = new File(sourcePath);
		if (apkFile.exists()) {
			// 循环读取源文件的所有信息，并写入到新备份的文件中
			System.out.println(newPath + fileName);
			try (InputStream inStream = new FileInputStream(sourcePath);
					FileOutputStream outStream = new FileOutputStream(newPath
							+ fileName)) {
				byte[] buffer = new byte[1024];
				while ((byteRead = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, byteRead);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Empty until loadBusybox sets it to the app's raw folder plus /busybox; RunSu puts it in
	 * front of every archive command.
	 */
	private static String busybox_path = "";
	// 加载Busybox
	private static void loadBusybox(Context context) {
		try {
			File ff = context.getDir("raw", Context.MODE_PRIVATE);
			// These two calls together remove write access for everyone, then give it back to the
			// owner only.
			ff.setWritable(false, false);
			ff.setWritable(true, true);
			busybox_path = ff.getAbsolutePath() + "/busybox";
			File bb = new File(busybox_path);
			// Returns before chmodDefault, so permissions are set only on the run that first
			// writes the binary.
			if (bb.exists()) {
				return;
			}
			// 将raw中的busybox文件转换为二进制流输出到busybox_path
			InputStream is = context.getResources().openRawResource(
					R.raw.busybox);
			// The buffer is sized by available() and filled with a single read.
			byte buff[] = new byte[is.available()];
			is.read(buff);
			is.close();
			FileOutputStream fos = new FileOutputStream(busybox_path);
			fos.write(buff);
			fos.close();
		} catch (Exception e) {
		}
		// Runs even when the copy threw, since that exception is swallowed; its boolean result is
		// not used.
		chmodDefault(busybox_path);

	}

	// 赋予可执权限
	private static boolean chmodDefault(String path) {
		boolean result = false;
		try {
			Process process = Runtime.getRuntime().exec("su");
			OutputStream outputStream = process.getOutputStream();
			DataOutputStream os = new DataOutputStream(
					outputStream);
			os.writeBytes("chmod 755 " + path + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();
			InputStream inputStream = process.getErrorStream();
			DataInputStream dataInputStream = new DataInputStream(
					inputStream);
			// Only the first line of error output is checked, and no error output counts as
			// success.
			String line = dataInputStream.readLine();
			process.destroy();
			// 依据错误输出的第一行判断是否获取root权限失败
			if (line != null && ((line.contains("not allowed to su"))
					|| (line.contains("denied")))) {
				return false;
			}
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	// 执行shell
	private static void RunSu(String b_path, String path, String cmd) {
		Process process;
		try {
			process = Runtime.getRuntime().exec("su");
			OutputStream outputStream = process.getOutputStream();
			DataOutputStream os = new DataOutputStream(
					outputStream);
			// Each call is a fresh su session, so the cd applies only to this command, and tar's
			// relative package name resolves inside path.
			os.writeBytes("cd " + path + "\n");
			os.writeBytes(b_path + cmd + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			// The exit status follows the last command before exit, which here is the tar run.
			int exitValue = process.waitFor();
			process.destroy();
			if (exitValue != 0) {
				throw new IOException(cmd);
			}
		} catch (Exception e) {
			// A refused or failed command fails the backup rather than passing as done.
			throw new RuntimeException(e);
		}
	}
}
