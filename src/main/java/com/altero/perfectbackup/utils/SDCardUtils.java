/*
 * Reports whether external storage is currently mounted, comparing its state while ignoring case.
 */
package com.altero.perfectbackup.utils;

import android.os.Environment;

public class SDCardUtils
{
	// 判断SDCard是否存在
	public static boolean isExistSD()
	{
		boolean mExistSDCard = Environment.getExternalStorageState()
				.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED);
		return mExistSDCard;
	}

}
