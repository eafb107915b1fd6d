/*
 * Maps the device locale to a language code, and builds one line of text describing free internal
 * and external storage in megabytes or gigabytes, with labels from string resources.
 */
package com.altero.perfectbackup.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.altero.perfectbackup.R;

public class UIUtils
{

	// 获取本地语言
	public static int getLocalLanguage(Context mContext)
	{
		int localLanguage = 0; // 默认为英语

		Configuration conf = mContext.getResources().getConfiguration();
		// 获取当前系统的语言本地语言
		String temString = conf.locale.getLanguage();
		if (temString != null && !"".equals(temString))
		{
			// Any language other than Chinese keeps 0. Chinese variants are told apart only by the
			// locale's display name in its own language, so every other Chinese region gives 2.
			if (temString.equalsIgnoreCase("en"))
			{
				localLanguage = 0; // 英语
			} else if (temString.equalsIgnoreCase("zh"))
			{
				if (conf.locale.getDisplayName(conf.locale).equals("中文 (中国)"))
				{
					localLanguage = 1; // 简体中文

				} else
					localLanguage = 2; // 繁体中文
			}
		}
		return localLanguage;
	}


	// 获取可用空间描述
	public static String getAvailspaces(Context context)
	{
		String result;

		long availInterl = MemoryStatus.getAvailableInternalMemorySize();
		long availExtra = MemoryStatus.getAvailableExternalMemorySize();

		// 获取四舍五入转换为KB后的数字
		float tempInteral = Math.round(availInterl / (1024) * 100.0) / 100f;
		float tempExtra = Math.round(availExtra / (1024) * 100.0) / 100f;
		// 转换为MB
		float tempInteral1 = Math.round(tempInteral / 1024 * 100) / 100f;
		float tempExtra1 = Math.round(tempExtra / 1024 * 100) / 100f;

		// 注入strInternal
		String strInternal = null;
		String strExtra = null;

		// Above 1024 MB the value is divided again, so 2048.0 becomes 2.0 and prints as "2.0G".
		if (tempInteral1 > 1024)
		{
			float tempIntermal2 = Math.round(tempInteral1 / 1024 * 100) / 100f;

			strInternal = context.getString(R.string.avail_internal)
					+ tempIntermal2 + "G " + context.getString(R.string.free_spaces);
		}
		else
		{
			strInternal = context.getString(R.string.avail_internal)
					+ tempInteral1 + "M " + context.getString(R.string.free_spaces);
		}

		// 注入strExtra
		if (tempExtra1 > 1024)
		{
			float tempExtra2 = Math.round(tempExtra1 / 1024 * 100) / 100f;

			strExtra = context.getString(R.string.avail_sd)
					+ tempExtra2 + "G " + context.getString(R.string.free_spaces);
		}
		else
		{
			strExtra = context.getString(R.string.avail_sd) + tempExtra1
					+ "M " + context.getString(R.string.free_spaces);
		}

		// 合并strInternal 和 strExtra
		result = strInternal + " " + strExtra;
		return result;
	}

}
