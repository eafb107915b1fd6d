/*
 * Encodes bitmaps as Base64 text through JPEG, and decodes Base64 text back to raw bytes.
 */
package com.altero.perfectbackup.utils;

import android.graphics.Bitmap;

import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapStringBase64
{

	// 将Bitmap转换成字符串
	public static String BitmaptoStringBase64(Bitmap bitmap)
	{
		String string = null;
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// Quality 90 is lossy, so decoding the string gives JPEG bytes, not the original pixels.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bStream);
		byte[] bytes = bStream.toByteArray();
		string = Base64.encodeBytes(bytes);
		return string;
	}

	// 将Base64字符串解码为字节数组
	public static byte[] StringBase64toBitmap(String string)
	{
		byte[] mBitmap = null;
		try
		{
			// On an IOException the stack trace is printed and null is returned.
			mBitmap = Base64.decode(string);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return mBitmap;
	}
}
