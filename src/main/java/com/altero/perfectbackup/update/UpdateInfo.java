/*
 * Holds the version string and download URL read from an update feed, and compares dotted version
 * numbers.
 */
package com.altero.perfectbackup.update;

import java.util.ArrayList;
import java.util.List;

public class UpdateInfo
{
	public String version = "1.0";
	public String url = "";

	UpdateInfo()
	{
	}

	public static <T> List<T> makeList(T... items)
	{
		List<T> list = new ArrayList<T>();
		for (T item : items)
		{
			list.add(item);
		}
		return list;
	}

	/**
	 * Compares dot-separated parts as integers from the left, with missing parts counted as zero:
	 * "1.10" against "1.9" gives 10 > 9, so true, while "1.0" against "1" ends equal, so false.
	 * Any non-numeric part also gives false.
	 */
	boolean IsNewVersion(String oldVersion)
	{
		try
		{
			List<String> nversions = makeList(version.replace(".", " ").split(
					" "));
			List<String> oversions = makeList(oldVersion.replace(".", " ")
					.split(" "));

			int osize = oversions.size();
			int nsize = nversions.size();

			int time = Math.max(nsize, osize);
			for (int i = 0; i < time; i++)
			{
				int nver = 0;
				int over = 0;
				if (osize > i)
					over = Integer.valueOf(oversions.get(i));

				if (nsize > i)
					nver = Integer.valueOf(nversions.get(i));

				if (nver > over)
					return true;
				else if (nver < over)
					return false;
			}
		} catch (Exception e)
		{
		}
		return false;
	}
}
