/*
 * Reports free bytes of the internal data partition and of external storage by asking StatFs for
 * available blocks and block size.
 */
package com.altero.perfectbackup.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space of the phone's data folder and of the SD card, in bytes.
 */
public class MemoryStatus {

	public static long getAvailableInternalMemorySize() {
		return getAvailableSize(Environment.getDataDirectory().getPath());
	}

	/**
	 * 0 when no SD card is mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!SDCardUtils.isExistSD()) {
			return 0;
		}
		return getAvailableSize(Environment.getExternalStorageDirectory().getPath());
	}

	private static long getAvailableSize(String path) {
		StatFs stat = new StatFs(path);
		// The cast comes before the multiply: 1,000,000 blocks of 4096 bytes is 4,096,000,000,
		// past int's range.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
