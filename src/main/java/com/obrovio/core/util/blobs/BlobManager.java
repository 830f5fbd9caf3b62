/*
 * Packs a file name and its contents into one Base64 string, and splits such a string back apart.
 * Once decoded, the string holds a fixed 100-byte name field, zero-padded after the name's bytes,
 * followed directly by the raw content bytes. getBase64FromBlob and getBase64FromFile both build
 * this layout. getBlobFromBase64 reverses it into a DataBlob whose data is the content alone,
 * encoded in Base64 again.
 */
package com.obrovio.core.util.blobs;

import android.text.TextUtils;

import com.obrovio.utils.Base64Helper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class BlobManager {
	/// <summary>
	/// Recover a string with file name and file string in base 64
	/// </summary>
	public static DataBlob getBlobFromBase64(String arquive) {
		int dataIndex = 0;
		byte[] arquiveBytes = Base64Helper.decode(arquive);
		// the first 100 bytes hold the zero-padded file name
		byte[] namebyteAll = new byte[100];
		// The decoded input must be at least 100 bytes long, or this copy reads past its end.
		for (int i = 0; i < 100; i++) {
			namebyteAll[i] = arquiveBytes[i];
		}

		// trim drops the zero padding, because NUL sorts below the space character; a 5-byte name
		// such as "a.txt" comes back without its 95 trailing NULs.
		String name = new String(namebyteAll);
		byte[] arquiveBytesAll = new byte[arquiveBytes.length - 100];
		for (int i = 100; i < arquiveBytes.length; i++) {
			arquiveBytesAll[dataIndex] = arquiveBytes[i];
			dataIndex++;
		}

		String dataProvider = Base64Helper.encodeToString(arquiveBytesAll);
		return new DataBlob(name.trim(), dataProvider);
	}

	/// <summary>
	/// Generate a base 64 string con the file
	/// </summary>
	public static String getBase64FromBlob(DataBlob blob) {
		byte[] namebyte = blob.getName().getBytes();
		byte[] namebyteAll = new byte[100];

		// The name's default-charset bytes must fit in 100, or this loop writes past the header.
		for (int i = 0; i < namebyte.length; i++) {
			namebyteAll[i] = namebyte[i];
		}

		for (int i = namebyte.length; i < 100; i++) {
			namebyteAll[i] = 0;
		}

		byte[] binArquive = Base64Helper.decode(blob.getData());

		byte[] data = new byte[namebyteAll.length + binArquive.length];
		System.arraycopy(namebyteAll, 0, data, 0, namebyteAll.length);
		System.arraycopy(binArquive, 0, data, namebyteAll.length, binArquive.length);

		return Base64Helper.encodeToString(data);
	}

	/// <summary>
	/// Generate a base 64 string con the data file path
	/// </summary>
	public static String getBase64FromFile(String arquive, String pName) throws IOException {
		// With no name given, the text after the last '/' is used: "dir/x.pdf" gives "x.pdf", and
		// a path with no slash is used whole, since lastIndexOf returns -1.
		if (TextUtils.isEmpty(pName)) {
			pName = arquive.substring(arquive.lastIndexOf("/") + 1, arquive.length());
		}
		File file = new File(arquive);
		if (file.exists()) {
			byte[] binArquive = FileUtils.readFileToByteArray(file);
			byte[] namebyte = pName.getBytes();
			byte[] namebyteAll = new byte[100];

			for (int i = 0; i < namebyte.length; i++) {
				namebyteAll[i] = namebyte[i];
			}

			for (int i = namebyte.length; i < 100; i++) {
				namebyteAll[i] = 0;
			}

			byte[] data = new byte[namebyteAll.length + binArquive.length];
			System.arraycopy(namebyteAll, 0, data, 0, namebyteAll.length);
			System.arraycopy(binArquive, 0, data, namebyteAll.length, binArquive.length);

			return Base64Helper.encodeToString(data);
		}
		// A path that does not exist yields an empty string; read failures still throw
		// IOException.
		return "";
	}

}
