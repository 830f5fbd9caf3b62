package com.obrovio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Reads the whole stream as UTF-8 text. A null stream (as getErrorStream() may give) reads as
	 * an empty string.
	 */
	public static String streamToString(InputStream inputStream) throws IOException{
		if (inputStream == null)
			return "";
		return new String(streamToByteArray(inputStream), "UTF-8");
	}
	
	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] streamToByteArray(InputStream inputStream) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		try {
			while ((read = inputStream.read(buffer)) != -1)
				baos.write(buffer, 0, read);
		} finally {
			inputStream.close();
		}
		return baos.toByteArray();
	}
}
