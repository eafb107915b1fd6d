/*
 * Reports events to a server from a background thread. When the device has a connected network, it
 * reads oemid and softid attributes from "setting" tags in a given XML resource and the app's
 * version code. It then posts a single "data" form field, built by native code, to a URI that
 * native code also supplies. Every failure is swallowed, so callers see no result or error.
 */
package com.obmedor.Utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

public class JNILIB {
	static {
		// The native methods below fail to link unless this library is loaded first; the static
		// block runs once, when the class is initialized.
		System.loadLibrary("ObmedorUtility");
	}

	public static native String encString(String str);

	public static native String decString(String str);
	
	private static native String getURI();

	private static native String getData(Object context, String oemid, String softid, int version_code, int action);
	
	/**
	 * Returns at once, since all work runs on a new thread; atcion is passed unchanged to the
	 * native getData, as 0, 1 or 2 from the public wrappers.
	 */
	private static void logData(final Context context, final int xml_id, final int atcion) {
		
		new Thread(){

			@Override
			public void run() {
				// check net 
				try {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo i = cm.getActiveNetworkInfo();
					// No active network, or one that is not connected, ends the thread before the
					// XML is read; if the check itself throws, the thread goes on anyway.
					if(i == null) {
						return;
					}
					
					if(!i.isConnected()) {
						return;
					}
				} catch ( Exception e) {
				}
				
				
				try {
		 			XmlResourceParser parser=context.getResources().getXml(xml_id);
		 			int eventType = -1;
		 			
		 			String Soft_ID = "", OEM_ID = "";
		 			
		 			// Ends only at END_DOCUMENT, so every setting tag is scanned and a later tag's
		 			// oemid or softid overwrites an earlier one.
		 			while ( true ) {
		 				eventType=parser.next();
		 				
		 				if(eventType == XmlPullParser.START_TAG) {	 
		 					String tagName = parser.getName();
		 					if(tagName.equals(TAG_SETTING)) {
		 						int attrb_count = parser.getAttributeCount();
		 						for(int j=0; j < attrb_count ; ++j) {
		 							String attrb_name= parser.getAttributeName(j);
		 							String attrb_vlaue = parser.getAttributeValue(j);
		 						    if(attrb_name.equals(TAG_OEMID)) {
		 						    	OEM_ID = attrb_vlaue;
		 						    } else if(attrb_name.equals(TAG_SOFTID)) {
		 						    	Soft_ID = attrb_vlaue;
		 						    }
				 					
			 					}
				 					
		 					}
		 				} else if(eventType == XmlPullParser.END_DOCUMENT) {
		 					break;
		 				}	 				 				
		 			}
		 			parser.close();
		 			
		 			// Both IDs must be non-empty; for example, XML with only an oemid sends
		 			// nothing.
		 			if(OEM_ID.length() >= 1 && Soft_ID.length() >= 1) {
		 				int versionCode = 0;
						// If the package lookup fails, versionCode stays 0 and the report is still
						// sent.
						try {
							PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
							versionCode = pi.versionCode;
						} catch (Exception e) {
						}
						
		 				HttpClient httpclient = new DefaultHttpClient();
		    			HttpPost httppost = new HttpPost(getURI());
		    			
		    			String data = getData(context, OEM_ID, Soft_ID, versionCode, atcion);
		    			
		    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    			nameValuePairs.add(new BasicNameValuePair("data", data));
		    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    			
		    			// The response is never read, and any exception from parsing or sending is
		    			// dropped by the outer catch.
		    			httpclient.execute(httppost);
		 			}
		    			
		 			return;
				} catch ( Exception e) {
				}
				
			}
			
		}.start();
	
	}
	
	public static void reportInstall(Context context, int xml_id) {
		logData(context, xml_id, 0);
	}
	
	public static void reportRun(Context context, int xml_id) {
		logData(context, xml_id, 1);
	}
	
	public static void reportOnTime(Context context, int xml_id) {
		logData(context, xml_id, 2);
	}
	
	private static final String TAG_SETTING= "setting";
	private static final String TAG_OEMID = "oemid";
	private static final String TAG_SOFTID = "softid";
}
