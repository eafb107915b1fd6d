/*
 * Supplies Comparators for sorting the list screens plus a pinyin helper for the name sort. File
 * comparators read lastModified and length directly or look the file up in infoCache by absolute
 * path; package comparators look up AppInfo by package name, so every sorted item must already be
 * in its map or compare throws NullPointerException. Descending orders come from comparing b
 * before a.
 */
package com.altero.perfectbackup.utils;

import android.content.pm.PackageInfo;

import com.altero.perfectbackup.domain.AppInfo;
import com.altero.perfectbackup.domain.MainItem;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

/**
 * Sort orders of the list screens. Files are keyed in infoCache by absolute path, packages by
 * package name. Time and size put the newest and the largest first, name goes by the pinyin
 * title, and status puts 0 (not installed, not backed up) first.
 */
public class FileUtils {

	public static class CompratorByID implements Comparator<MainItem> {
		public int compare(MainItem a, MainItem b) {
			// Ascending by id.
			return a.getId() - b.getId();
		}
	}

	public static class CompratorByLastModified implements Comparator<File> {
		public int compare(File a, File b) {
			// Taking b first puts the newest first; signum keeps the long difference from being
			// cut to int, where a gap of exactly 2^32 ms would read as equal.
			return Long.signum(b.lastModified() - a.lastModified());
		}
	}

	public static class CompratorBySize implements Comparator<File> {
		public int compare(File a, File b) {
			// The same reversal for size: a 3 MB file sorts before a 1 MB one.
			return Long.signum(b.length() - a.length());
		}
	}

	public static class CompratorByFileTtile implements Comparator<File> {
		private Map<String, AppInfo> infoCache;

		public CompratorByFileTtile(Map<String, AppInfo> infoCache) {
			this.infoCache = infoCache;
		}

		public int compare(File a, File b) {
			// Case is ignored, so titles differing only by case compare equal and keep their order
			// in a stable sort.
			return infoCache.get(a.getAbsolutePath()).getTitlePy()
					.compareToIgnoreCase(infoCache.get(b.getAbsolutePath()).getTitlePy());
		}
	}

	public static class CompratorByStatus implements Comparator<File> {
		private Map<String, AppInfo> infoCache;

		public CompratorByStatus(Map<String, AppInfo> infoCache) {
			this.infoCache = infoCache;
		}

		public int compare(File a, File b) {
			// Ascending, so rows with status 0 lead, followed by 1 and higher.
			return infoCache.get(a.getAbsolutePath()).getStatus()
					- infoCache.get(b.getAbsolutePath()).getStatus();
		}
	}

	public static class CompratorByPackageTtile implements Comparator<PackageInfo> {
		private Map<String, AppInfo> infoCache;

		public CompratorByPackageTtile(Map<String, AppInfo> infoCache) {
			this.infoCache = infoCache;
		}

		public int compare(PackageInfo a, PackageInfo b) {
			return infoCache.get(a.packageName).getTitlePy()
					.compareToIgnoreCase(infoCache.get(b.packageName).getTitlePy());
		}
	}

	public static class CompratorByPackageSize implements Comparator<PackageInfo> {
		private Map<String, AppInfo> infoCache;

		public CompratorByPackageSize(Map<String, AppInfo> infoCache) {
			this.infoCache = infoCache;
		}

		public int compare(PackageInfo a, PackageInfo b) {
			// Arguments are reversed so the largest size leads.
			return Float.compare(infoCache.get(b.packageName).getFileSize(),
					infoCache.get(a.packageName).getFileSize());
		}
	}

	public static class CompratorByPackageStatus implements Comparator<PackageInfo> {
		private Map<String, AppInfo> infoCache;

		public CompratorByPackageStatus(Map<String, AppInfo> infoCache) {
			this.infoCache = infoCache;
		}

		public int compare(PackageInfo a, PackageInfo b) {
			return infoCache.get(a.packageName).getStatus()
					- infoCache.get(b.packageName).getStatus();
		}
	}

	public static class CompratorByPackageModifyDate implements Comparator<PackageInfo> {
		private Map<String, AppInfo> infoCache;

		public CompratorByPackageModifyDate(Map<String, AppInfo> infoCache) {
			this.infoCache = infoCache;
		}

		public int compare(PackageInfo a, PackageInfo b) {
			// Newest date first, with signum for the same reason as the file date order.
			return Long.signum(infoCache.get(b.packageName).getDate()
					- infoCache.get(a.packageName).getDate());
		}
	}

	/**
	 * str with each Chinese character written as its pinyin, lower case and without tones; other
	 * characters stay as they are.
	 */
	public static String getPinyin(String str) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			String[] pinyin = null;
			try {
				// A character that fails to convert is kept as it is, like one with no reading.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
			}
			if (pinyin != null && pinyin.length > 0) {
				// Only the first reading of a character with several is used.
				sb.append(pinyin[0]);
			} else {
				// Non-Chinese characters, for which the library gives null, are appended
				// unchanged, so Abc stays Abc.
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
