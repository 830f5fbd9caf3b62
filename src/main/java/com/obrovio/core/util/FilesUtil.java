/*
 * Static helpers for local files and folders on Android: creating, deleting, copying, moving,
 * reading and writing files, measuring sizes and free space, downloading a URL into a folder, and
 * building a shareable Uri. Most methods come in pairs where a String-path overload wraps the path
 * in a File and delegates to the File version. Writes go through saveFile or copyToFile, which
 * copy in 4096-byte chunks, and downloadFile feeds an HTTP stream to saveFile and relays its
 * running byte count to a progress callback. No state is kept between calls; a few methods are
 * synchronized on the class, so they exclude each other but not the unsynchronized ones.
 */
package com.obrovio.core.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FilesUtil
{
	/**
	 * Unit selectors for getFileSize; each value is the power of 1024 that the byte count is
	 * divided by, so SIZE_MB divides by 1024 squared.
	 */
	public static final int SIZE_BYTES = 0;
	public static final int SIZE_KB = 1;
	public static final int SIZE_MB = 2;
	public static final int SIZE_GB = 3;
	
    public static String getExternalPath() 
    {
		// The result stays empty unless storage is mounted read-write; a read-only mount also
		// gives an empty result, so callers must check before building paths from it.
		String root = "";  
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) { // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else { // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			// The trailing slash lets callers append a file name directly.
			root = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/";
		}
		return root;
    }
    
    /**
     * Only makes sure the file exists; no stream is opened. With append false an existing file is
     * deleted and recreated so it ends up empty, and with append true its contents are kept.
     * createNewFile throws IOException when the parent folder is missing.
     */
    public static File openFile(String fileName, boolean append) throws IOException {
    	
    	File file = new File(fileName);
    	if (file.exists()) {
    		if (!append) {
    			file.delete();
    			file.createNewFile();
    		}
    	} else {
    		file.createNewFile(); 
    	}
    	
    	return file;
    }
    
    public static boolean createDirectory(String path, boolean override) { 
    	return createDirectory(new File(path), override);
    }
    
    /**
     * The .nomedia file is added only when the folder step succeeded, and a failure creating it
     * turns the result false even though the folder exists.
     */
    public static boolean createDirectory(String path, boolean override, boolean addNoMedia) {
    	File fileDir = new File(path);
    	boolean result = createDirectory(fileDir, override);
    	if (result && addNoMedia) {
    		// Create the .nomedia file to avoid the thumb nail to be shown in the gallery
    		
    		File noMedia = new File(path.concat("/.nomedia"));
    		try {
				noMedia.createNewFile();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}
    	}
    	
    	return result;
    }
    
    /**
     * Synchronized on the class so two callers cannot wipe and recreate a folder at the same time.
     * With override an existing folder is deleted recursively and recreated empty; without it an
     * existing path returns true unchanged. mkdirs also builds any missing parent folders.
     */
    public static synchronized boolean createDirectory(File file, boolean override) { 

    	if (file.exists()) {
    		// it does exist
    		if (override) {
    			// Delete it
    			FilesUtil.deleteDirectory(file);
    			
    			// And create a new one
    			return file.mkdirs();
    		} else {
    			return true;
    		}
    		
    	} else {
    		// Doesnt exists, create it
    		return file.mkdirs();
    	}
    }
    
    /**
     * A missing file counts as success, unlike deleteDirectory, which returns false for a missing
     * path.
     */
    public static boolean deleteFile(String fullpath) {  

    	File file = new File(fullpath);
    	if (file.exists()) {
    		return file.delete();
    	}
    	return true;
    } 
    
    public static boolean deleteFiles(String path, final String filter) {
    	return deleteFiles(new File(path), filter);
    }
    
    /**
     * The filter is a regular expression that must match the whole file name, because
     * String.matches anchors it; for example .*\.tmp selects a.tmp but not a.tmp.bak. After the
     * first failed delete no further files are tried and false is returned. A missing folder
     * returns true.
     */
    public static boolean deleteFiles(File path, final String filter) {
    	boolean succeeded = true;
    	
        if(path.exists()) {
        	
            File[] files = path.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {

                	return name.matches(filter);
                }
            });
	      	
	      	for(File ch : files) {
	      		if (succeeded) {
	      			if (!ch.delete()) {
	      				succeeded = false;
	      			}
	      		}
	      	} 
        } 
        
        return succeeded;
    }
    
    public static boolean deleteDirectory(String path) {
    	return deleteDirectory(new File(path));
    }
    
    /**
     * Recurses depth first so the folder is empty before its own delete; the results of deleting
     * children are ignored, so only the final delete of path decides the return value.
     */
    public static boolean deleteDirectory(File path) {

    	if(path.exists()) {
	      File[] files = path.listFiles();
	
	      for(int i=0; i<files.length; i++) {
		         if(files[i].isDirectory()) {
		        	 deleteDirectory(files[i].getPath()); 
		         }
		         else {
		        	 files[i].delete();
		         }
	      	} 
	      
	      return(path.delete());
      	}
      
    	return false;
    }
    
    /**
     * Writes with the platform default charset and replaces any previous contents, since
     * FileOutputStream truncates the file when opened.
     */
    public synchronized static void saveTextFile(File file, String text) throws IOException {
    	 
	    FileOutputStream out = new FileOutputStream(file);
	    OutputStreamWriter ow = new OutputStreamWriter(out);
	    BufferedWriter bw = new BufferedWriter(ow);
	    	    
    	bw.write(text);    	
	    bw.flush();
	    bw.close();
	    
	    out.flush(); 
	    out.close();
    } 
    
    public static void saveTextFile(String filename, String text) throws IOException {  
    	File file = openFile(filename, false);  
    	saveTextFile(file, text); 
    } 
    
    /**
     * Copies in 4096-byte chunks until read returns -1. The callback gets the running total rather
     * than the chunk size: chunks of 4096, 4096 and 100 bytes report 4096, 8192 and 8292. The
     * input stream is left open for the caller to close.
     */
    public static void saveFile(File file, InputStream is, SaveFileProgress callback) throws IOException {
    	  
	    FileOutputStream os = new FileOutputStream(file);
	    byte[] buffer = new byte[4096]; 	      
	    int len, bytesCopied = 0;
	      
	    while ( (len = is.read(buffer)) != -1) {
	        os.write(buffer, 0, len);
	        if (callback != null) {
		        bytesCopied += len;
		        callback.onProgress(bytesCopied);
	        }
	    }
	    
	    os.flush();
	    os.close();
    }
    
    public static void saveFile(File file, InputStream is) throws IOException {
    	saveFile(file, is, null);
    }
    
    public static void saveFile(String filename, InputStream is) throws IOException {  
    	File file = openFile(filename, false);  
    	saveFile(file, is); 
    } 
    
    /**
     * Called after each chunk with the cumulative number of bytes written so far.
     */
    public static interface SaveFileProgress {
    	public void onProgress(long downloadedBytes);
    } 
    
    public static boolean exists(String filename) {
    	return (new File(filename)).exists();
    }
    
    /**
     * renameTo is a plain rename and may fail between file systems; false is also returned when
     * the source does not exist.
     */
    public static boolean move(File infile, File outfile) {

    	if (infile.exists()) {
    		return infile.renameTo(outfile);
    	}
    	return false;
    }
    
    public static boolean move(String inputPath, String outputPath) { 
        return move(new File(inputPath), new File(outputPath));
    } 
    
    public static boolean copyFile(String inputPath, String outputPath) { 
        return copyFile(new File(inputPath), new File(outputPath));
    } 

	/**
	 * Closes the input stream it opens itself; any IOException, including a missing source,
	 * becomes false.
	 */
	public static boolean copyFile(File src, File dst) {
	
		try {
		    InputStream in = new FileInputStream(src);
		    try {
		    	return copyToFile(in, dst); 
		    } finally {
		        in.close(); 
		    }
		} catch (IOException e) {
		    return false;
		}
	}
	
	/**
	 * @param inputStream The input stream to copy from.
	 * @param destFile The file to copy to.
	 * @return True if the copy was successful, or false if something
	 * went wrong.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) {
	    try {
	        if (destFile.exists()) {
	        	destFile.delete();
	        }
	        
	        destFile.createNewFile();
	        
	        FileOutputStream out = new FileOutputStream(destFile);
	        try {
	            byte[] buffer = new byte[4096];
	            int bytesRead;
	            // The loop continues on a read of 0 bytes and stops only at end of stream, when
	            // read returns -1.
	            while ((bytesRead = inputStream.read(buffer)) >= 0) {
	                out.write(buffer, 0, bytesRead);
	            }
	        } finally {
	            out.flush();
	            try {
	                // sync pushes the written bytes to the storage device before close; a failure
	                // here is ignored so it cannot turn a finished copy into false.
	                out.getFD().sync();
	            } catch (IOException e) {
	            }
	            out.close();
	        }
	        
	        return true;
	    } catch (IOException e) {
	        return false;
	    }
	}
	
	/**
	 * Get the free amount of memory in the path specified
	 * @param path The path to get memory information from
	 */
	public static int getAvailableSize(String path) {
	 
		StatFs stat = new  StatFs(path); 
		int blockSize = stat.getBlockSize(); 
		int availableBlocks = stat.getAvailableBlocks(); 
		return availableBlocks * blockSize; 
	}
	   
	/**
	 * Reads line by line with the default charset and joins the lines with no separator, so a file
	 * holding the lines a and b comes back as ab.
	 */
	public synchronized static String readTextFile(String filename) throws IOException {  
	 
		FileInputStream fis = new FileInputStream(filename);
		InputStreamReader isw = new InputStreamReader(fis);
		BufferedReader br = new BufferedReader(isw); 
		
		StringBuilder strBuilder = new StringBuilder();
		
		String data;
		while ((data = br.readLine()) != null) {
			strBuilder.append(data);
		}   
		
		br.close();
		isw.close();
		fis.close();
		 
		return strBuilder.toString(); 
	} 
	
	/**
	 * Reads 1024-byte chunks and ends the loop at the first read that returns fewer than 1024
	 * bytes; a 2500-byte file is read as 1024, 1024 and 452. Bytes are decoded with the default
	 * charset.
	 */
	public synchronized static String readTextFile(File file) throws IOException {  
	    InputStream fIn = new FileInputStream(file);
	    BufferedInputStream isr = new BufferedInputStream(fIn);
	    
	    try {
	        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int len;
	        do {
	            len = isr.read(buffer);
	            if (len > 0) {
	                outstr.write(buffer, 0, len);
	            }
	        } while (len == buffer.length);
	        return outstr.toString();
	    } finally {
	    	isr.close();
	    	fIn.close();
	    }
	} 
	
	/**
	 * Free bytes on the system root directory, not on external storage.
	 */
	public static int getFileSystemSize() { 
		return getAvailableSize(Environment.getRootDirectory().getAbsolutePath());  
	}
	
	public static long getFileSize(String file) { 
		return getFileSize(file, SIZE_BYTES); 
	}
	
	public static long getFileSize(File file) { 
		return getFileSize(file, SIZE_BYTES); 
	}
	
	public static long getFileSize(String file, int sizeFormat) { 
		return getFileSize(new File(file), sizeFormat); 
	}
	
	/**
	 * Divides the byte length by 1024 raised to sizeFormat and rounds to the nearest whole number:
	 * 1536 bytes with SIZE_KB gives 1.5, rounded to 2. A sizeFormat outside 0 to 3 returns the
	 * plain byte count, and a missing file has length 0.
	 */
	public static long getFileSize(File file, int sizeFormat) {
		long size = file.length();
		
		if (sizeFormat >= SIZE_BYTES && sizeFormat <= SIZE_GB) {
			double base = Math.pow(1024, sizeFormat);
			size = Math.round(size / base);
		}
		
		return size;
	}
	
	/**
	 * The extension is the text after the last dot, but only when that dot comes after the last
	 * slash: a.tar.gz gives gz, while dir.v1/readme gives an empty result because the dot is in a
	 * folder name.
	 */
	public static String getFileExtension(String filename) {

		String result = "";
		
		int posSlash = filename.lastIndexOf('/');  
		int posDot = filename.lastIndexOf('.');   
		

		if (posDot > posSlash) {
			String extension = filename.substring(posDot + 1);
			
			result = extension;
		}
		
		return result;
	}
	
	public static String getFileNameWithoutExtension(String filename) {
		File file = new File(filename); 
		String name = file.getName();
		String extension = getFileExtension(filename);
		
		// String.replace removes every occurrence of the dotted extension, so x.png.png becomes x;
		// with an empty extension the target is a lone dot and every dot is removed.
		return name.replace("." + extension, "");
	}
	
	public static File downloadFile(String url, File directory, String newFileName, final DownloadFileProgress downloadFileProgress) throws IOException {
		if (TextUtils.isEmpty(newFileName)) {
			newFileName = url.substring(url.lastIndexOf("/"));
			if (TextUtils.isEmpty(newFileName)) {
				newFileName = String.valueOf(System.currentTimeMillis());
			}
		}
		
		if (directory.exists() == false) {
			directory.mkdirs();
		}
		
	    // Create the URL to download from.
	    URL conn = new URL(url);
	    InputStream input;		
	    
	    // Retrieve the size of the file, if needed for the progress dialog.
	    final long total;
	    // Only when a progress callback is given does a separate HEAD request read Content-Length
	    // for the total; total stays 0 when there is no callback or the header is absent, so
	    // listeners must accept a zero total.
	    if (downloadFileProgress != null) {
		    HttpURLConnection httpConn = (HttpURLConnection)conn.openConnection();
		    httpConn.setRequestMethod("HEAD");
		    httpConn.getInputStream().close();            
		    
		    String sizeStr = httpConn.getHeaderField("content-length");
		    if (sizeStr != null) {
		        total = Long.parseLong(sizeStr);
		    } else {
		    	total = 0;
		    }
	    } else {
	    	total = 0;
	    }
	    
	    // Get the input stream from the new connection.
	    input = conn.openStream();
	    
	    final File localFile = new File(directory, newFileName);
	    
	    try {
		    saveFile(localFile, input, new SaveFileProgress() {
				
				@Override
				public void onProgress(long downloadedBytes) {
					if (downloadFileProgress != null) {
						downloadFileProgress.onProgress(downloadedBytes, total);
					}
				} 
			});
	    	
	    	input.close();
	    	
	    	return localFile;
	    } catch (IOException e) {
	        // A failed save deletes the partial file before rethrowing, so no half-written file is
	        // left behind.
	        localFile.delete();
	        
	        throw e;
	    }
	}
	
	public static File downloadFile(String url, File directory, String newFileName) throws IOException {
		return downloadFile(url, directory, newFileName, null);
	}
	
	public static File downloadFile(String url, String directory, DownloadFileProgress downloadFileProgress) throws IOException {
		return downloadFile(url, new File(directory), null, downloadFileProgress);
	}
	
	public static File downloadFile(String url, String directory) throws IOException {
		return downloadFile(url, new File(directory), null);
	}
	
    /**
     * Receives the bytes written so far and the Content-Length total, which is 0 when unknown.
     */
    public static interface DownloadFileProgress {
    	public void onProgress(long downloadedBytes, long totalBytes);
    } 
    
    /**
     * From API 24 a file Uri cannot be handed to other apps, so a content Uri is built through a
     * FileProvider whose authority must be declared as the package name plus .fileprovider; older
     * versions get a plain file Uri.
     */
    public static Uri getUriForFile(Context context, File file) {
    	Uri result;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		String authority = context.getPackageName() + ".fileprovider";
    		result = FileProvider.getUriForFile(context, authority, file);
    	} else {
    		result = Uri.fromFile(file);
    	}
    	
    	return result;
    }
}
