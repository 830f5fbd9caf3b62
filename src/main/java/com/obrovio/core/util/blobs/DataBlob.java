package com.obrovio.core.util.blobs;

import com.obrovio.utils.Base64Helper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * A file carried as its name and its content in Base64.
 */
public class DataBlob {

	private String mName;
	private String mData;

	public DataBlob() {
	}

	public DataBlob(String name, String data) {
		this.mName = name;
		this.mData = data;
	}

	public String getName() {
		return mName;
	}

	public String getData() {
		return mData;
	}

	/**
	 * Reads the file: the name is the file name without its folder.
	 */
	public void make(String filePath) throws IOException {
		File file = new File(filePath);
		mData = Base64Helper.encodeToString(FileUtils.readFileToByteArray(file));
		mName = file.getName();
	}

	/**
	 * Writes the content to dir/name, replacing a file of that name.
	 */
	public void save(String dir) throws IOException {
		FileUtils.writeByteArrayToFile(new File(dir, mName), Base64Helper.decode(mData));
	}
}
