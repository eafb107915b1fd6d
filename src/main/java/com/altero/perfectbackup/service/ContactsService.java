/*
 * Backs up the device's contacts and call log into SQLite files in a fixed external-storage folder
 * through PerfectBackupDB, and restores them into the platform providers. Contact backup writes
 * each contact's id and display name to a "contact" table. It then fans out per contact to helpers
 * that copy notes, emails, IMs, postal addresses, organizations, phones and the photo into
 * per-kind tables keyed by contactId. Restore replays those tables for each old id into a newly
 * created raw contact. All methods share static state: one ContentValues buffer, the resolver and
 * context set by the public entry points, and flags that make each per-kind table be dropped and
 * recreated once per run.
 */
package com.altero.perfectbackup.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.altero.perfectbackup.db.PerfectBackupDB;
import com.altero.perfectbackup.utils.BitmapStringBase64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ContactsService {
	/**
	 * Scratch buffer shared by every method. Callers clear it before filling. Loops that put the
	 * same key set on every row clear it once before the loop, because each row overwrites every
	 * key.
	 */
	private static ContentValues values = new ContentValues();
	/**
	 * Set by each public entry point before any helper runs. The private helpers and
	 * isExistContact/isExistCalls assume it is non-null.
	 */
	private static ContentResolver mContentResolver = null;
	/**
	 * One flag per per-kind table. True means the table has not yet been dropped and recreated in
	 * the current backup run. The first helper that reaches its setup step does that work and
	 * clears the flag. backupContacts sets all flags back to true after its loop, so a later run
	 * in the same process starts with fresh tables.
	 */
	private static boolean isCreatePhone=true;
	private static boolean isCreateNote=true;
	private static boolean isCreateOrg=true;
	private static boolean isCreateemail=true;
	private static boolean isCreateIM=true;
	/**
	 * insertPostalAddress checks this flag before looking at any rows. The postalAddress table is
	 * therefore recreated on the first contact even when nobody has an address.
	 */
	private static boolean isCreatePost=true;
	private static boolean isCreatePhotos=true;
	/**
	 * Used to turn type-label resource ids into display strings at backup time, so stored labels
	 * are in the device's language of that moment.
	 */
	private static Context mContext=null;
	/**
	 * Each helper selects its own table with setTableName before writing. This makes the call
	 * order here free, and leaves db pointing at whichever table was used last.
	 */
	private static void insertInfo2customerDB(int id,PerfectBackupDB db) {
		insertNotes(id,db);
		insertEmails(id,db);
		insertIms(id,db);
		insertPostalAddress(id,db);
		insertOrganizations(id,db);
		insertPhones(id,db);
		insertPhotes(id,db);
	}
	/**
	 * Opens the contact's photo stream, decodes it to a Bitmap and stores the bitmap as base64
	 * text. A contact without a decodable photo yields a null bitmap, so nothing is written and
	 * the photos table is not touched for that contact.
	 */
	private static void insertPhotes(int contactId,PerfectBackupDB db) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactId);
		InputStream iStream = ContactsContract.Contacts.openContactPhotoInputStream(mContentResolver,uri);
		Bitmap ContactPhoto = BitmapFactory.decodeStream(iStream);
		// The stream is closed right after decoding, because the bitmap no longer needs it. A
		// failure to close is ignored.
		if (iStream != null) {
			try {
				iStream.close();
			} catch (IOException e) {
			}
		}
		if (ContactPhoto != null) {
			String strPhoto=BitmapStringBase64.BitmaptoStringBase64(ContactPhoto);
			// Chooses the table that the following createTable and inset calls act on.
			db.setTableName("photos");
			if (isCreatePhotos) {
				delExitstDB(db,"photos");
				db.createTable(new String[]{"contactId","photo"});
				isCreatePhotos=false;
			}
			values.clear();
			values.put("contactId", contactId);
			values.put("photo", strPhoto);
			db.inset(values);
		}
	}
	/**
	 * Copies every phone row of the contact. It stores both the localized label text and the raw
	 * numeric type. Restore only uses inttype; strtype is kept for display.
	 */
	private static void insertPhones(int id,PerfectBackupDB db) {
		Cursor phones = mContentResolver.query(CommonDataKinds.Phone.CONTENT_URI, null,"contact_id = " + id, null,null);
		// moveToFirst places the cursor on row 0, and the loop then walks getCount rows, advancing
		// at the end of each pass. With no phones, no table is selected or created.
		if (phones.moveToFirst()) {
			db.setTableName("phones");
			if (isCreatePhone) {
				delExitstDB(db,"phones");
				db.createTable(new String[]{"contactId","strtype","phoneNumber","inttype"});
				isCreatePhone=false;
			}
			values.clear();
			for (int i = 0; i < phones.getCount(); i++) {
				int typePhone = phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE));
				String phoneNo = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				// The resource id is resolved with mContext.getString. For example, a type of
				// TYPE_MOBILE becomes the device's word for "Mobile".
				int resType = CommonDataKinds.Phone.getTypeLabelResource(typePhone);
				values.put("contactId", id);
				values.put("strtype", mContext.getString(resType));
				values.put("phoneNumber", phoneNo);
				values.put("inttype", typePhone);
				db.inset(values);
				phones.moveToNext();
			}
		}
		if(phones!=null){
			phones.close();
		}
	}
	/**
	 * Copies organization rows from the generic Data table. It filters by contact id and the
	 * Organization MIME type, both passed as bound parameters.
	 */
	private static void insertOrganizations(int id,PerfectBackupDB db) {
		String orgWhere = ContactsContract.Data.CONTACT_ID+ " = ? AND "+ ContactsContract.Data.MIMETYPE+ " = ?";
		String[] orgWhereParams = new String[] {Integer.toString(id),ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
		Cursor orgCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null, orgWhere,orgWhereParams, null);
		if (orgCur.moveToFirst()) {
			values.clear();
			db.setTableName("organizations");
			if (isCreateOrg) {
				delExitstDB(db,"organizations");
				db.createTable(new String[]{"contactId","strtype","inttype","company","title","orgName"});
				isCreateOrg=false;
			}

			for(int i = 0 ;i < orgCur.getCount(); i++){
				try {
					// orgName and company are both read from Organization.DATA, so the two stored
					// columns hold the same text. title is read from DATA4.
					String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)); 
					// 0 ---> TYPE_CUSTOM    1---> TYPE_WORK 2---> TYPE_OTHER
					int orgType = orgCur.getInt(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
					int resType = ContactsContract.CommonDataKinds.Organization.getTypeLabelResource(orgType);
					
					String company= orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
					String title= orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
					
					values.put("contactId", id);
					values.put("strtype", mContext.getString(resType));
					values.put("inttype", orgType);
					values.put("company", company);
					values.put("title", title);
					values.put("orgName", orgName);
					// A row is written only when at least one of title, company or orgName has
					// text. TextUtils.isEmpty counts both null and "" as empty.
					if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(company) || !TextUtils.isEmpty(orgName)){
					             db.inset(values);
					 }
				} catch (Exception e) {
				}
				// The cursor advances outside the try block, so a row that throws is skipped
				// instead of looping on the same position.
				orgCur.moveToNext();
			}
		}
		if(orgCur!=null){
			orgCur.close();
		}
	}
	/**
	 * Copies structured postal rows, one stored row per address. Unlike the other kinds, the table
	 * setup below runs even for a contact with no addresses.
	 */
	private static void insertPostalAddress(int id,PerfectBackupDB db) {
		String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] addrWhereParams = new String[] {Integer.toString(id),ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
		Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null, addrWhere,addrWhereParams, null);

		db.setTableName("postalAddress");
		if (isCreatePost) {
			delExitstDB(db,"postalAddress");
			db.createTable(new String[]{"contactId","strtype","inttype","poBox","street","city","state","postcode","country"});
			isCreatePost=false;
		}
		// A fresh cursor sits before the first row, so this loop visits every row. With zero rows
		// it does nothing.
		while (cursor.moveToNext()) {

			try {
				String poBox = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
				String street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				String city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				String state = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
				String postCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
				// Prints part of each address to standard output as it is copied.
				System.out.println("poBox ="+poBox+" street ="+street+" city"+city);
				int typePostalAddress = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
				int resType = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(typePostalAddress);
				mContext.getString(resType);
				// Cleared per row here because each row rewrites the full key set anyway.
				// Exceptions from any field read are swallowed, and that address is dropped.
				values.clear();
				values.put("contactId", id);
				values.put("strtype", mContext.getString(resType));
				values.put("inttype", typePostalAddress);
				values.put("poBox", poBox);
				values.put("street", street);
				values.put("city", city);
				values.put("state", state);
				values.put("postcode", postCode);
				values.put("country", country);
				db.inset(values);
									
			} catch (Exception e) {
			}
		}
		if(cursor!=null){
			cursor.close();
		}

	}
	/**
	 * Copies IM rows. inttype holds the IM PROTOCOL rather than a TYPE, and the label comes from
	 * getProtocolLabelResource. The restore side writes inttype back as PROTOCOL.
	 */
	private static void insertIms(int id,PerfectBackupDB db) {
		String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE
		+ "= ? ";
		String[] imWhereParams = new String[] {Integer.toString(id),CommonDataKinds.Im.CONTENT_ITEM_TYPE};
		Cursor ims = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null, imWhere, imWhereParams,null);

		if (ims.moveToFirst()) {
			db.setTableName("ims");
			if (isCreateIM) {
				delExitstDB(db,"ims");
				db.createTable(new String[]{"contactId","strtype","im","inttype"});
				isCreateIM=false;
			}
			values.clear();
			for (int i = 0; i < ims.getCount(); ++i) {
				 
				try {
					   int protocolType  =  ims.getInt(ims.getColumnIndex(CommonDataKinds.Im.PROTOCOL)); 
					   String im        =  ims.getString(ims.getColumnIndex(CommonDataKinds.Im.DATA));
					   int resType      =  CommonDataKinds.Im.getProtocolLabelResource(protocolType);  
					   // Skips null and whitespace-only handles. For example, "   " trims to
					   // length 0 and is not stored.
					   if (im != null && im.trim().length() != 0 && im.length() != 0) {
						   values.put("contactId", id);
						   values.put("strtype",mContext.getString(resType)); 
						   values.put("im", im);
						   values.put("inttype", protocolType);
						   if(!"".equals(im)){
							    db.inset(values);
						   }
					    }
				} catch (Exception e) {
				}
				ims.moveToNext();
			}
		}
		if(ims!=null){
			ims.close();
		}
	}
	/**
	 * Copies email rows the same way as phones. The filter concatenates the numeric id directly
	 * into the selection string.
	 */
	private static void insertEmails(int id,PerfectBackupDB db) {
		Cursor emails = mContentResolver.query(CommonDataKinds.Email.CONTENT_URI, null,
				CommonDataKinds.Email.CONTACT_ID + " = " + id, null,
				null);
		if (emails.moveToFirst()) {

			db.setTableName("emails");
			if (isCreateemail) {
				delExitstDB(db,"emails");

				db.createTable(new String[]{"contactId","strtype","email","inttype"});
				isCreateemail=false;
			}
			values.clear();
			for (int i = 0; i < emails.getCount(); ++i) {
				 
				try {
					   int typeEmail = emails.getInt(emails.getColumnIndex(CommonDataKinds.Email.TYPE)); 
					   String email = emails.getString(emails.getColumnIndex(CommonDataKinds.Email.DATA));
					   int emailResType = CommonDataKinds.Email.getTypeLabelResource(typeEmail);
					   // Null or blank addresses are skipped, but the loop still advances past
					   // them below.
					   if (email != null && email.trim().length() != 0 && email.length() != 0) {
						   values.put("contactId", id);
						   values.put("strtype",mContext.getString(emailResType));
						   values.put("email", email);
						   values.put("inttype", typeEmail);
						   if(!"".equals(email)){
							    db.inset(values);
						   }
					    }
				} catch (Exception e) {
				}
				emails.moveToNext();
			}
		}
		if(emails!=null){
			emails.close();
		}
	}
	/**
	 * Stores at most one note per contact: only the row under moveToFirst is read.
	 * StringBuilder.append turns a null note into the text "null", which is then stored. An empty
	 * note still triggers table setup but is not inserted.
	 */
	private static void insertNotes(int id,PerfectBackupDB db) {
		String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] noteWhereParams = new String[]{Integer.toString(id),ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
		Cursor noteCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null, noteWhere,noteWhereParams, null);
		StringBuilder sb =new StringBuilder();
		try{
			if (noteCur.moveToFirst()) {
				String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)); 
				sb.append(note);
				db.setTableName("notes");
				if (isCreateNote) {
				    delExitstDB(db,"notes");
				    db.createTable(new String[]{"contactId","note"});
				    isCreateNote=false;
				}
				values.clear();
				values.put("contactId", id);
				values.put("note", sb.toString());

				if (!sb.toString().equals("")) {
				     db.inset(values);
				}
		     }
			
		}catch(Exception e){
			
		}finally{
		     // Closes the cursor on every path, including when a read throws and the exception is
		     // swallowed.
		     if(noteCur!=null){
			      noteCur.close();
		     	}
		     }
		}
    /**
     * Entry point for contact backup. It must run before any insert helper, because it sets
     * mContext and mContentResolver. Each run replaces the previous contacts.db.
     */
    public static void backupContacts(Context context) {
        
        mContext=context;
    	// The backup directory is fixed. mkdirs creates any missing hidden parent folders.
    	File file=new File("/sdcard/.perfectbackup/.database/.contacts/");
        if(!file.exists()){
        	file.mkdirs();
        }
        // Deletes leftover .db files so the new database starts empty instead of reopening the
        // last backup.
        delExistFile(file);
        
    	mContentResolver = context.getContentResolver();
    	// cols is both the query projection and the column list of the contact table. Cursor
    	// column i therefore maps to the table column named cols[i].
    	String[] cols = new String[] {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME};
    	Cursor cur = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, cols, null,null, null);
    	String dbName="/sdcard/.perfectbackup/.database/.contacts/contacts.db";
    	PerfectBackupDB db=new PerfectBackupDB(context, dbName);
    	
		// With no contacts, the database is never opened or created. The directory has already
		// been emptied of .db files, so no contact backup remains.
		if (cur.getCount() > 0) {
			db.openDB();
			db.setTableName("contact");
			delExitstDB(db,"contact");
			db.createTable(cols);
			while (cur.moveToNext()) {
				try {
					values.clear();
					// Copies every projected column as a string. For example, an _id of 42 is
					// stored as "42".
					for(int i=0;i<cols.length;i++){
						String type=cols[i];
						values.put(type, cur.getString(i));
					}
					// Re-selected each iteration because the helpers for the previous contact left
					// db pointing at one of their own tables.
					db.setTableName("contact");
					
					db.inset(values);
					int contacId=cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));
					// Exceptions for one contact are caught below, so the loop goes on to the next
					// contact.
					insertInfo2customerDB(contacId, db);
				}catch (Exception e) {
				}
			}
			// Reset so the next backup run drops and recreates every per-kind table again.
			isCreatePhotos=true;
			isCreatePost=true;
			isCreatePhone=true;
			isCreateOrg=true;
			isCreateNote=true;
			isCreateIM=true;
			isCreateemail=true;
			db.closeDB();
		}
		if(cur!=null){
			cur.close();
		}
    }
    /**
     * Returns true when any raw contact has exactly this display name. restoreContacts uses it to
     * avoid duplicating people already on the device.
     */
    private static boolean isExistContact(String name){
        Cursor cur =mContentResolver.query(RawContacts.CONTENT_URI, null, " display_name = ? ", new String[]{name},null);
        int count=cur.getCount();
        cur.close();
        return count>0;
    }
    /**
     * Entry point for contact restore. It reads the contact table and, for each name not already
     * on the device, creates a raw contact with its details.
     */
    public static void restoreContacts(Context context){
    	mContext=context;
        mContentResolver=context.getContentResolver();	
        String dbName="/sdcard/.perfectbackup/.database/.contacts/contacts.db";
         PerfectBackupDB db=null;
         Cursor contactCur = null;
         // A single try wraps the whole loop. An exception escaping one contact ends the restore
         // of all remaining contacts, while the finally still closes the cursor and database.
         try{
	         db=new PerfectBackupDB(context, dbName);
	    	 db.openReadableDB();
	    	 db.setTableName("contact");
	    	 contactCur = db.getAllContents();
	    	 if(contactCur.getCount()>0){
	    		 while (contactCur.moveToNext()) {
	    			 
	    			// This is the contact's id at backup time. It is the only key into the
	    			// per-kind tables, since the new raw contact gets a different id.
	    			int contactId=contactCur.getInt(contactCur.getColumnIndex("_id"));
	    			String name=contactCur.getString(contactCur.getColumnIndex("display_name"));
	    			values.clear();
	    			values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
	    			 // Matching is by exact display name. A contact whose name already exists is
	    			 // skipped completely, details included.
	    			 if (!isExistContact(name)) {
	    					Uri rawContactUri=mContentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
	    					// parseId takes the trailing numeric segment of the returned URI,
	    					// giving the new raw contact's id.
	    					long rawKontactId = ContentUris.parseId(rawContactUri);
	    			
	    					// Adds a StructuredName data row so the new raw contact carries the
	    					// display name as name data.
	    					values.clear();
							values.put(ContactsContract.Data.RAW_CONTACT_ID,rawKontactId);
							values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
							values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,name);
							mContentResolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
									
							//导入联系人头像
							importContactPhoto(db,contactId,rawContactUri);
							//导入联系人电话
							importContactsPhones(db,contactId,rawContactUri);
							//导入联系人邮箱
							importContactsEmails(db,contactId,rawContactUri);
							//导入联系人地址
							importContactsAddress(db,contactId,rawContactUri);
							//导入联系人IM
							importContactsIm(db,contactId,rawContactUri);
							//导入联系人Org
							importContactsOrg(db,contactId,rawContactUri);
							//导入联系人Note
							importContactsNote(db,contactId,rawContactUri);
						}
	    		 }
	    		
	    	 }
		}catch (Exception e) {
		}finally{
			 if(contactCur!=null){
				 contactCur.close();
			 }
			 db.closeDB();
		 }
		
    }
    /**
	 * 导入contact note
	 * @param db
	 * @param id
	 * @param rawContactUri
	 */
    private static void importContactsNote(PerfectBackupDB db,int id,Uri rawContactUri) {
        // Replays stored notes for the old contact id into the new raw contact. Failures on a row
        // are swallowed, and the loop moves to the next row.
        try{
        	Cursor noteCur=db.getCursorById("notes", id);
	        if(noteCur!=null&&noteCur.getCount()>0){
	    		while(noteCur.moveToNext()){
	    			try{
	    				String note=noteCur.getString(noteCur.getColumnIndex("note"));
		    			// Appending "data" to a raw contact URI targets that raw contact's data
		    			// directory. This is why RAW_CONTACT_ID is never put into values here.
		    			Uri contactUri=Uri.withAppendedPath(rawContactUri, "data");
						values.clear();
						values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
						values.put(ContactsContract.CommonDataKinds.Note.NOTE,note);
						mContentResolver.insert(contactUri, values);
	    			}catch (Exception e) {
					}
	    			
	    		}
		    }
		    if(noteCur!=null){
		    	noteCur.close();
		    }
        }catch (Exception e) {
		}
		
	}
    /**
	 * 导入联系人Org
	 * @param db
	 * @param id
	 * @param rawContactUri
	 */
    private static void importContactsOrg(PerfectBackupDB db,int id,Uri rawContactUri) {
    	try{
    		Cursor orgCur=db.getCursorById("organizations", id);
    		if(orgCur!=null&&orgCur.getCount()>0){
    			while(orgCur.moveToNext()){
    				try{
    					// The stored label is read and discarded. Only the numeric type is written
    					// back.
    					orgCur.getString(orgCur.getColumnIndex("strtype"));
    					int inttype=orgCur.getInt(orgCur.getColumnIndex("inttype"));
    					String company=orgCur.getString(orgCur.getColumnIndex("company"));
    					String title=orgCur.getString(orgCur.getColumnIndex("title"));
    					String orgName=orgCur.getString(orgCur.getColumnIndex("orgName"));

    					Uri orguri=Uri.withAppendedPath(rawContactUri, "data");
    					values.clear();
						values.put(ContactsContract.CommonDataKinds.Organization.TYPE,inttype);

						values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
						// Empty or null fields are left out of values rather than inserted as
						// empty strings.
						if(company!=null && !"".equals(company)){
						          values.put(ContactsContract.CommonDataKinds.Organization.COMPANY,company);
					      }
						if(title!=null && !"".equals(title)){
						         values.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
					     }
						if(orgName!=null && !"".equals(orgName)){
						  // Organization.DATA is the same column as COMPANY, so when both are
						  // present the later put wins. Backup stored identical text in both.
						  values.put(ContactsContract.CommonDataKinds.Organization.DATA,orgName);
					}
						mContentResolver.insert(orguri, values);
    				}catch (Exception e) {
					}
    				
    				
    			}
    		}
    		if(orgCur!=null){
    			orgCur.close();
    		}
    	}catch (Exception e) {
		}
		
	}
    /**
	 * 导入联系人IM
	 * @param db
	 * @param id
	 * @param rawContactUri
	 */
    private static void importContactsIm(PerfectBackupDB db,int id,Uri rawContactUri) {
		try{
			Cursor imCur=db.getCursorById("ims", id);
			if(imCur!=null&&imCur.getCount()>0){
				while(imCur.moveToNext()){
					try{
						imCur.getString(imCur.getColumnIndex("strtype"));
						int inttype=imCur.getInt(imCur.getColumnIndex("inttype"));
						String im =imCur.getString(imCur.getColumnIndex("im"));
						values.clear();
						Uri imUri = Uri.withAppendedPath(rawContactUri, "data");
						// inttype holds the protocol stored at backup, so it goes back into
						// PROTOCOL.
						values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL,inttype);
						values.put(ContactsContract.CommonDataKinds.Im.DATA, im);
						values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
						mContentResolver.insert(imUri, values);
					}catch(Exception e){
						
					}
				}
			}
			if(imCur!=null){
				imCur.close();
			}
		}catch(Exception e){
			
		}
	}
    /**
	 * 导入联系人地址
	 * @param db
	 * @param id
	 * @param rawContactUri
	 */
	private static void importContactsAddress(PerfectBackupDB db,
			int id, Uri rawContactUri) {
		try{
			Cursor addressCur=db.getCursorById("postalAddress", id);
			if(addressCur!=null&&addressCur.getCount()>0){
				while(addressCur.moveToNext()){
					try{
						addressCur.getString(addressCur.getColumnIndex("strtype"));
						
						int inttype=addressCur.getInt(addressCur.getColumnIndex("inttype"));
						String poBox=addressCur.getString(addressCur.getColumnIndex("poBox"));
						String street=addressCur.getString(addressCur.getColumnIndex("street"));
						String city=addressCur.getString(addressCur.getColumnIndex("city"));
						String state=addressCur.getString(addressCur.getColumnIndex("state"));
						String postcode=addressCur.getString(addressCur.getColumnIndex("postcode"));
						String country=addressCur.getString(addressCur.getColumnIndex("country"));
						
						values.clear();

						Uri addressUri=Uri.withAppendedPath(rawContactUri, "data");
						values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
						
						// Each address part is added only when it has text, so missing parts stay
						// absent in the new row.
						if(city!=null && !"".equals(city)){
						             values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
						    }
						if(country!=null && !"".equals(country)){
						values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
					}
						if(poBox!=null && !"".equals(poBox)){
						    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, poBox);
					}
						if(postcode!=null && !"".equals(postcode)){
						       values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
					}
						if(state!=null && !"".equals(state)){
						     values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
					}
						if(street!=null && !"".equals(street)){
						        values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
					}
						// The numeric type is always written, even when every text part was empty.
						values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, inttype);
						mContentResolver.insert(addressUri, values);
					}catch(Exception e){
						
					}
				
				}
			}
			if(addressCur!=null){
				addressCur.close();
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * 导入联系人邮箱
	 * @param db
	 * @param id
	 * @param rawContactUri
	 */
	private static void importContactsEmails(PerfectBackupDB db,int id,Uri rawContactUri) {
		try{
			Cursor emailCur=db.getCursorById("emails", id);
			if(emailCur!=null && emailCur.getCount()>0){
				while(emailCur.moveToNext()){
					try{
						emailCur.getString(emailCur.getColumnIndex("strtype"));
						String email=emailCur.getString(emailCur.getColumnIndex("email"));
						int inttype=emailCur.getInt(emailCur.getColumnIndex("inttype"));
						values.clear();
						Uri emailUri = Uri.withAppendedPath(rawContactUri, "data");
						// The numeric email type is restored as stored, and the label is left to
						// the type.
						values.put(ContactsContract.CommonDataKinds.Email.TYPE, inttype);
						values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
						values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
						mContentResolver.insert(emailUri, values);
					}catch(Exception e){
						
					}
					
				}
			}
			if(emailCur!=null){
				emailCur.close();
			}
		}catch(Exception e){
			
		}
	}
      /*
      * 导入联系人电话
      */ 
	private static void importContactsPhones(PerfectBackupDB db,int id,Uri rawContactUri) {
		try{
			Cursor phoneCur=db.getCursorById("phones", id);
			
			if(phoneCur!=null && phoneCur.getCount()>0){
				while(phoneCur.moveToNext()){
					try{
						phoneCur.getString(phoneCur.getColumnIndex("strtype"));
						int inttype=phoneCur.getInt(phoneCur.getColumnIndex("inttype"));
						String phoneNumber=phoneCur.getString(phoneCur.getColumnIndex("phoneNumber"));
						Uri phoneUri = Uri.withAppendedPath(rawContactUri, "data");
						values.clear();
						values.put(ContactsContract.CommonDataKinds.Phone.TYPE, inttype);
						// Every restored phone row is marked IS_SUPER_PRIMARY, including when a
						// contact has several numbers.
						values.put(ContactsContract.Data.IS_SUPER_PRIMARY,1);
						values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
						mContentResolver.insert(phoneUri, values);
					}catch(Exception e){
						
					}
				}
			}
			if(phoneCur!=null){
				phoneCur.close();
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * 导入联系人头像
	 * @param db
	 * @param id
	 * @param rawContactUri
	 */
    private static void importContactPhoto(PerfectBackupDB db,int id,Uri rawContactUri) {
		
    	try{
    		Cursor photoCur=db.getCursorById("photos", id);
			if(photoCur!=null && photoCur.getCount()>0){
				while(photoCur.moveToNext()){
					try{
						String photo=photoCur.getString(photoCur.getColumnIndex("photo"));
						Uri photoUri = Uri.withAppendedPath(rawContactUri, "data");
						values.clear();
						values.put(ContactsContract.Data.IS_SUPER_PRIMARY,1);
						// Decodes the base64 text written at backup time with BitmapStringBase64
						// before storing it as the photo.
						values.put(ContactsContract.CommonDataKinds.Photo.PHOTO,BitmapStringBase64.StringBase64toBitmap(photo));

						values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
						mContentResolver.insert(photoUri, values);
					}catch(Exception e){
						
					}
				}
				 
			}
			if(photoCur!=null){
				photoCur.close();
			}
		}catch(Exception e){
			
		}
	}
     /**
      * Drops the named table if present. IF EXISTS makes the first run, when the table does not
      * yet exist, succeed too. The name is concatenated into SQL, and every caller here passes a
      * constant.
      */
     public static void delExitstDB(PerfectBackupDB db,String tabName){
    	    String sql = "DROP TABLE IF EXISTS "+tabName;
    	    db.executeSql(sql);
    	
     }
     /**
      * Backs up the call log into a fresh calls.db. It stores name, number, type, date and
      * duration per call.
      */
     public static void backupCalls(Context context){
    	 mContext=context;
    	Cursor callsCur=null;
    	PerfectBackupDB db=null;
		File file=new File("/sdcard/.perfectbackup/.database/.calls/");
        if(!file.exists()){
        	file.mkdirs();
        }
        delExistFile(file);
        try{
        	mContentResolver = context.getContentResolver();
    		String dbName="/sdcard/.perfectbackup/.database/.calls/calls.db";
    		 db=new PerfectBackupDB(context,dbName);
    		db.setTableName("calls");
    		// Serves both as the provider projection and as the calls table's column list, so the
    		// stored column names match CallLog.Calls names.
    		String[] columns = new String[] {CallLog.Calls.CACHED_NAME,CallLog.Calls.NUMBER, 
    				CallLog.Calls.TYPE,CallLog.Calls.DATE,CallLog.Calls.DURATION};
    		db.openDB();
    		delExitstDB(db,"calls");
    		db.createTable(columns);
    		callsCur= mContentResolver.query(CallLog.Calls.CONTENT_URI, columns, null,null,null);
    		if(callsCur.getCount()>0){
    			while(callsCur.moveToNext()){
   				    String number =callsCur.getString(callsCur.getColumnIndex(columns[1]));
   				    long date=callsCur.getLong(callsCur.getColumnIndex(columns[3]));
   				    String displayNmae =callsCur.getString(callsCur.getColumnIndex(columns[0]));
   				    int intType=callsCur.getInt(callsCur.getColumnIndex(columns[2]));
   				    long callTime=callsCur.getLong(callsCur.getColumnIndex(columns[4]));
   				    values.clear();
    			    values.put(columns[1], number);
    				values.put(columns[0], displayNmae);
    				values.put(columns[2], intType);
    				values.put(columns[3], date);
    				values.put(columns[4], callTime);
    				// Any exception ends the loop early. Rows written before it stay in the table.
    				db.inset(values);
    			}
    		}
        }catch (Exception e) {
		}finally{
			 // Runs on every path, including when the query throws.
			 if(callsCur!=null){
				 callsCur.close();
			 }
			 db.closeDB();
			 db.close();
		 }
        
       
      }
     
    /**
     * Deletes only files whose names end in ".db", without descending into subfolders. listFiles
     * returns null when the path is not a readable directory, and then nothing happens.
     */
    private static void delExistFile(File file){
    	File[] files=file.listFiles();
    	
    	if(files!=null && files.length>0){
    		for(File f:files){
        		if(f.getName().endsWith(".db")){
        			f.delete();
        		}
        	}
    	}
    	
    }
    /**
     * Restores calls from calls.db into the call log. It skips any entry whose date and number
     * already exist.
     */
    public static void restoreCalls(Context context){
    	
    		mContext=context;
             mContentResolver=context.getContentResolver();
    		String dbName="/sdcard/.perfectbackup/.database/.calls/calls.db";
    		PerfectBackupDB db =new PerfectBackupDB(context,dbName);
    		db.openReadableDB();
    		db.setTableName("calls");
    		String[] columns = new String[] {CallLog.Calls.CACHED_NAME,CallLog.Calls.NUMBER, 
    				CallLog.Calls.TYPE,CallLog.Calls.DATE,CallLog.Calls.DURATION};
    		Cursor callCursor=null;
    		try{
    			callCursor=db.getAllContents();
    			if(callCursor!=null&&callCursor.getCount()>0){
    				while(callCursor.moveToNext()){
    					try{
    						String number =callCursor.getString(callCursor.getColumnIndex(columns[1]));
        					String displayNmae =callCursor.getString(callCursor.getColumnIndex(columns[0]));
        					int intType=callCursor.getInt(callCursor.getColumnIndex(columns[2]));
        					long date=callCursor.getLong(callCursor.getColumnIndex(columns[3]));
        					long callTime=callCursor.getLong(callCursor.getColumnIndex(columns[4]));
        					values.clear();
        					values.put(columns[0],displayNmae);
        					values.put(columns[1], number);
            				values.put(columns[2], intType);
            				values.put(columns[3], date);
            				values.put(columns[4], callTime);
            				// The date is compared exactly in milliseconds. A re-run therefore
            				// inserts nothing already restored, while a call differing only in
            				// name or duration is still treated as present.
            				if(!isExistCalls(date,number)){
            					mContentResolver.insert(CallLog.Calls.CONTENT_URI, values);	
            				}
    					}catch(Exception e){
    						
    					}
    				}
    			}
    		}catch(Exception e){
    			
    		}finally{
    			if(callCursor!=null){
    				callCursor.close();
    			}
    			db.closeDB();
    		}
    	
    }
    /**
     * Counts call-log rows with this exact date and number, binding the long as text; for example,
     * 1234 becomes "1234".
     */
    public static boolean isExistCalls(long time,String number){
    	String[] args = new String[] {String.valueOf(time),number};
		Cursor c = mContentResolver.query(CallLog.Calls.CONTENT_URI, null, "date = ? AND number = ? ",args, null);
		int count=c.getCount();
		c.close();
		return count>0;
        
    }
}
