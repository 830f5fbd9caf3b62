/*
 * Converts bitmaps, input streams and byte arrays to and from Base64 text. Base64Helper does the
 * encoding and decoding, and IOUtil reads a stream into bytes. Each method is static and stands
 * alone.
 */
package com.obrovio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Util {
	public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format){
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		// Quality 100 asks for the least lossy output; lossless formats such as PNG ignore the
		// value.
		bitmap.compress(format, 100, byteArrayOS);
		return Base64Helper.encodeToString(byteArrayOS.toByteArray());
	}
	
	public static Bitmap base64ToBitmap(String base64Input){
		byte[] decodedByte = Base64Helper.decode(base64Input);
		// BitmapFactory returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	
	public static String streamToBase64(InputStream inputStream)  throws IOException{
		return Base64Helper.encodeToString(IOUtil.streamToByteArray(inputStream));
	}
	
	public static InputStream base64ToStream(String base64Input){
		byte[] decodedByte = base64ToByteArray(base64Input);
		return new ByteArrayInputStream(decodedByte);
	}
	
	public static byte[] base64ToByteArray(String base64Input){
		return Base64Helper.decode(base64Input);
	}
}
