/*
 * Two independent lookups for APK handling: one parses an archive on disk with the platform's
 * PackageParser, the other asks the PackageManager for an installed package's versionName.
 */
package com.altero.perfectbackup.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.net.Uri;

import java.io.File;

/**
 * Reads APK files that are not installed and asks whether a package is.
 */
public class PackageUtil {

	/**
	 * The parsed package of the APK file at packageUri, or null when it does not parse.
	 */
	public static PackageParser.Package getPackageInfo(Uri packageUri) {
		try {
			// Only the Uri's path is used, so it must name a local file.
			return new PackageParser().parsePackage(new File(packageUri.getPath()), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when packageName is installed with the same versionName.
	 */
	public static boolean isPackageAlreadyInstalled(Context context, String packageName,
			String versionName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			// A null versionName argument throws here and is caught, giving false, as does a
			// package that isn't installed.
			return versionName.equals(info.versionName);
		} catch (Exception e) {
			return false;
		}
	}
}
