/*
 * Collects APK files by walking a folder tree, which both the backup list and the SD card scan of
 * MainService build on.
 */
package com.altero.perfectbackup.service;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the backed-up APKs.
 */
public class DataFinishService {

	/**
	 * Every .apk file under dir, at any depth; empty when dir can't be listed.
	 */
	public static ArrayList<File> loadAppFromSD(File dir) {
		ArrayList<File> apks = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// A sub-folder's APKs are inserted where the sub-folder appears in the
					// listing; a folder that can't be listed adds nothing.
					apks.addAll(loadAppFromSD(f));
				} else if (f.getName().endsWith(".apk")) {
					apks.add(f);
				}
			}
		}
		return apks;
	}
}
