/*
 * Runs root shell commands to make /system writable and to restore it, and checks for root access.
 * mountSystemRW starts an su shell, reads the mount output to find the /system line, and records
 * its filesystem type and block device in static fields. If /system was not already read-write, it
 * remounts it that way. When /system is found, that shell stays in rootProcess so that
 * mountSystemRO can restore permissions, remount read-only and exit, so the two must be called in
 * that order.
 */
package com.altero.perfectbackup.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils
{
	private static String sysfs = "";
	private static String sysblock = "";
	private static String klfile = "";
	/**
	 * Set when the /system line already says rw; in that case no remount to rw is sent.
	 */
	private static boolean initRW = false;
	/**
	 * True once a /system line was seen; it gates the chmod steps, keeping the shell open, and all
	 * of mountSystemRO.
	 */
	private static boolean nowRW = false;
	private static Process rootProcess = null;

	public static boolean key_home = false;
	public static boolean key_menu = false;
	public static boolean key_back = false;
	public static boolean key_search = false;
	public static boolean key_call = false;
	public static boolean key_endcall = false;
	public static boolean key_volup = false;
	public static boolean key_voldown = false;

	/**
	 * Parses one mount output line and returns true only if it contains "/system". For example,
	 * "/dev/block/mtdblock3 /system yaffs2 ro 0 0" sets sysfs to yaffs2 and sysblock to
	 * /dev/block/mtdblock3, and leaves initRW false.
	 */
	private static boolean getSysFSInfo(String info)
	{
		try
		{
			if (info.contains("/system"))
			{
				if (info.contains(" rw") || info.contains(",rw"))
				{
					initRW = true;
				}
				if (info.contains(" yaffs2 "))
				{
					sysfs = "yaffs2";
				}
				else if (info.contains(" ext2 "))
				{
					sysfs = "ext2";
				}
				else if (info.contains(" ext3 "))
				{
					sysfs = "ext3";
				}
				else if (info.contains(" ext4 "))
				{
					sysfs = "ext4";
				}
				else if (info.contains(" rfs "))
				{
					sysfs = "rfs";
				}
				int idx1 = info.indexOf("/dev/block/");
				if (idx1 > -1)
				{
					int idx2 = info.indexOf(" ", idx1 + 1);
					if (idx2 > idx1)
					{
						sysblock = info.substring(idx1, idx2);
					}
				}
				return true;
			}
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	public static void mountSystemRW()
	{
		try
		{
			rootProcess = Runtime.getRuntime().exec("su");
			DataOutputStream doStream = new DataOutputStream(
					rootProcess.getOutputStream());
			doStream.writeBytes("mount\n");
			doStream.flush();
			InputStream istream = rootProcess.getInputStream();
			DataInputStream dInStream = new DataInputStream(istream);
			// At most 100 lines are read; the loop stops at the end of output or at the first
			// /system line.
			for (int i = 0; i < 100; i++)
			{
				String info = dInStream.readLine();
				System.out.println(info);
				if (info == null)
				{
					break;
				}
				nowRW = getSysFSInfo(info);
				if (nowRW)
				{
					break;
				}
			}
			if (nowRW)
			{
				if (!initRW)
				{
					// Uses the recorded type and device, which stay empty if the line matched none
					// of the known names.
					String klCmd = "mount -o remount,rw -t " + sysfs + " "
							+ sysblock + " /system\n";
					doStream.writeBytes(klCmd);
					doStream.flush();
				}
			}

			// The modes are opened only when /system was found, since only then does mountSystemRO
			// put them back.
			if (nowRW)
			{
				doStream.writeBytes("chmod 777 /system/app\n");
				doStream.writeBytes("chmod 666 /system/app/*\n");
			}
			doStream.flush();
			// The shell stays open when /system was found, for mountSystemRO to remount it
			// read-only.
			if (!nowRW)
			{
				doStream.close();
			}
			return;
		}
		catch (Exception e)
		{
		}
		return;
	}

	public static void mountSystemRO()
	{
		try
		{
			if (nowRW)
			{
				if (rootProcess != null)
				{
					DataOutputStream os = new DataOutputStream(
							rootProcess.getOutputStream());

					String klCmd = "mount -o remount,ro -t " + sysfs + " "
							+ sysblock + " /system\n";

					os.writeBytes("chmod 644 /system/app/*\n");
					os.writeBytes("chmod 755 /system/app\n");
					os.writeBytes(klCmd);
					os.writeBytes("exit\n");
					os.flush();
					os.close();
					// Waits for the shell to exit, so the remount has run before this returns.
					rootProcess.waitFor();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Runs su, exits at once and reads the first line of its error stream. A line containing "not
	 * allowed to su" or "denied" gives false, no line or any other line gives true, and an
	 * exception gives false.
	 */
	public static boolean getRoot()
	{
		boolean rooted = false;
		try
		{
			//获取root状态
			Process process = Runtime.getRuntime().exec("su");
			OutputStream outputStream = process.getOutputStream();
			DataOutputStream os = new DataOutputStream(outputStream);

			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();

			InputStream linput = process.getErrorStream();
			DataInputStream ldinput = new DataInputStream(linput);
			String line = ldinput.readLine();
			process.destroy();
			if (line != null)
			{
				if (line.contains("not allowed to su") || line.contains("denied")){
					return false;
				}
			}
			rooted = true;
		}
		catch (Exception ex)
		{
		}
		return rooted;

	}
}
