/*
 * Checks UpdateInfo.IsNewVersion with only the version field set. Parts compare as numbers (1.10
 * beats 1.9), 1.2.1 beats 1.2 but 1.2 is not newer than 1.2.0, and versions with non-numeric parts
 * never count as newer.
 */
package com.altero.perfectbackup.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateInfoTest {

	private static boolean isNewer(String feed, String installed) {
		UpdateInfo info = new UpdateInfo();
		info.version = feed;
		return info.IsNewVersion(installed);
	}

	@Test
	public void comparesVersionsPartByPart() {
		assertTrue(isNewer("1.10", "1.9"));
		assertTrue(isNewer("1.2.1", "1.2"));
		assertFalse(isNewer("1.2", "1.2.0"));
		assertFalse(isNewer("1.2", "1.2.1"));
		assertFalse(isNewer("1.2", "1.2"));
		assertFalse(isNewer("0.9", "1.2"));
		assertFalse(isNewer("1.2beta", "1.2"));
		assertFalse(isNewer("1.3", "1.x"));
	}
}
