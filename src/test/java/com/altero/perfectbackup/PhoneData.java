/*
 * Fills the content providers with a fixed phone: two text messages, and two contacts with phone,
 * email, note, organization, im and postal rows. It also adds one call and one bookmark with an
 * icon blob. The backup and restore tests assert these exact values, ids and counts, so changing
 * any of them means changing those expectations too. values() turns alternating keys and values
 * into the ContentValues for each insert.
 */
package com.altero.perfectbackup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

/**
 * A phone's messages, contacts (one without a phone number), calls and bookmarks, put into the
 * providers' stand-in.
 */
public class PhoneData {
	static final Uri SMS = Uri.parse("content://sms");
	/**
	 * Compared as raw bytes after a restore, and as the text [1, 2, 3, 4] in the backup's bookmark
	 * table.
	 */
	static final byte[] FAVICON = { 1, 2, 3, 4 };

	static void put(ContentResolver resolver) {
		resolver.insert(SMS, values("address", "5550101", "body", "Hello it's me", "date", 1700000000000L,
				"type", 1, "read", 1));
		resolver.insert(SMS, values("address", "5550102", "body", "Call me", "date", 1700000500000L,
				"type", 2, "read", 0));

		// The ids are given explicitly because the contact_id of every data row below, and the
		// restore test's loop over ids 1 and 2, depend on them.
		resolver.insert(ContactsContract.Contacts.CONTENT_URI, values("_id", 1, "display_name", "Ann Lee"));
		resolver.insert(ContactsContract.Contacts.CONTENT_URI, values("_id", 2, "display_name", "Bob Ray"));
		// Only the first contact gets a phone number, which is why the backup's phones table has a
		// single data row.
		resolver.insert(CommonDataKinds.Phone.CONTENT_URI, values("contact_id", 1,
				CommonDataKinds.Phone.NUMBER, "5550101", CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE));
		resolver.insert(CommonDataKinds.Email.CONTENT_URI, values("contact_id", 1,
				CommonDataKinds.Email.DATA, "ann@example.org", CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK));
		resolver.insert(CommonDataKinds.Email.CONTENT_URI, values("contact_id", 2,
				CommonDataKinds.Email.DATA, "bob@example.org", CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME));
		resolver.insert(Data.CONTENT_URI, values("contact_id", 1, Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE,
				CommonDataKinds.Note.NOTE, "Met at work"));
		resolver.insert(Data.CONTENT_URI, values("contact_id", 1, Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
				CommonDataKinds.Organization.COMPANY, "Acme", CommonDataKinds.Organization.TITLE, "Engineer",
				CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK));
		resolver.insert(Data.CONTENT_URI, values("contact_id", 2, Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE,
				CommonDataKinds.Im.DATA, "bobray", CommonDataKinds.Im.PROTOCOL, CommonDataKinds.Im.PROTOCOL_JABBER));
		// The null POBOX takes the String branch of values() and is stored as a null.
		resolver.insert(Data.CONTENT_URI, values("contact_id", 2, Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				CommonDataKinds.StructuredPostal.STREET, "1 Main St", CommonDataKinds.StructuredPostal.CITY, "Springfield",
				CommonDataKinds.StructuredPostal.POBOX, null, CommonDataKinds.StructuredPostal.REGION, "IL",
				CommonDataKinds.StructuredPostal.POSTCODE, "62701", CommonDataKinds.StructuredPostal.COUNTRY, "USA",
				CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME));

		resolver.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.CACHED_NAME, "Ann Lee", CallLog.Calls.NUMBER,
				"5550101", CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.DATE, 1700000900000L,
				CallLog.Calls.DURATION, 42));

		// The icon is added with its own put because values() handles only strings, null and
		// numbers.
		ContentValues bookmark = values("title", "Example", "url", "http://example.org/", "visits", 3,
				"date", 1700000000000L, "created", 1690000000000L, "bookmark", 1);
		bookmark.put("favicon", FAVICON);
		resolver.insert(Browser.BOOKMARKS_URI, bookmark);
	}

	/**
	 * Pairs alternate key and value. Numbers of any kind are stored as long, so 1 becomes 1L. A
	 * value that is neither String, null nor Number throws ClassCastException, and an odd number
	 * of arguments throws ArrayIndexOutOfBoundsException at the last key.
	 */
	static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] == null || pairs[i + 1] instanceof String) {
				values.put((String) pairs[i], (String) pairs[i + 1]);
			} else {
				values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
			}
		}
		return values;
	}
}
