package com.obrovio.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper
{
	static class Size {
		int width;
		int height;
		
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		public int getWidth() {
			return this.width;
		} 
		
		public int getHeight() {
			return this.height;
		}
		
		public void setWidth(int width) {
			this.width = width;
		} 
		
		public void setHeight(int height) {
			this.height = height;
		}		
	}
	
	/***
	 * Compress a image
	 * @param path Path of the image that will be compressed
	 * @param maxSizeToCompressInKb Max size in Kb to compress
	 * @param incrementInPercent Increment in Percentage
	 * @throws Exception 
	 */
    public static void compressImage(String path, int maxSizeToCompressInKb, int incrementInPercent, int minPecentage) throws Exception
    {  
    	try {
	    	if (FilesUtil.exists(path) == false)
	    		throw new Exception(LanguageManager.getText("FileNotExists"));
	    	
	    	// Any failure in this method, including the two checks here, reaches the caller as the
	    	// "CompressImageError" text.
	    	Bitmap.CompressFormat compression = getCompressFormat(path);
	    	if (compression == null) {
	    		throw new Exception(LanguageManager.getText("ImageFormatNotSupported"));
	    	}		    	
	    	
	    	// Decode the photo to re-size it
	    	Bitmap b = BitmapFactory.decodeFile(path);
	    	Bitmap bitmap = Bitmap.createBitmap(b);
	    	
	    	// Get the size of the file
	    	File f = new File(path);
	    	long size = f.length(); 
	    	Log.d("Compressing", "Size: " + size);
	    	
	    	// Start compressing
	    	int sizeToCompress = maxSizeToCompressInKb * 1024;
	    	int quality = 100;
	    	int sizePercent = 90;
	    	ByteArrayOutputStream output;
	    	
	    	// Each pass lowers quality by incrementInPercent. When quality would fall below
	    	// minPecentage, it resets to 100 and the bitmap is scaled. With an increment of 10 and
	    	// a minimum of 50, passes use 90, 80, 70, 60 and 50, then 100 at 90% size. Later
	    	// scalings use 80%, then 70%, and so on, each applied to the already scaled bitmap.
	    	while (size > sizeToCompress) {
	    		quality = quality - incrementInPercent;
	    		
	    		if (quality < minPecentage) {
	    			quality = 100;
	    			int newWidth = (bitmap.getWidth() * sizePercent) / 100;
	    			int newHeight = (bitmap.getHeight() * sizePercent) / 100;
	    			
	    			Log.d("SizePercent", "Size %: " + sizePercent);
	    			
	    			sizePercent = sizePercent - 10;
	    			
	    			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	    			bitmap = scaled;
	    		}		    		
	    		
	    		output = new ByteArrayOutputStream();
	    		bitmap.compress(compression, quality, output); 
	    		
	    		size = output.toByteArray().length;  
	    		Log.d("Compressing", "Size: " + size);
	    		
	    		output.flush();
	    		output.close();
	    		
	    		output = null;
	    	}
	    	
	    	// Save the file
	    	Log.d("Compressing", "Quality: " + quality);
	    	// The file is rewritten only if at least one compression pass ran. An image already
	    	// under the limit is left byte-for-byte unchanged.
	    	if (quality < 100 || sizePercent < 90) {
	    		saveImage(path, bitmap, compression, quality);
	    	}	    	

	    	bitmap.recycle(); 
	    	bitmap = null;	    	
	    	
	    	System.gc();
    	} catch (Exception e) {
    		throw new Exception(LanguageManager.getText("CompressImageError"));
    	}
    } 
    
    /**
     * Returns the compression format of the file according to the extension
     * @param path The path to get the compression format
     * @return Compression format
     */
    public static Bitmap.CompressFormat getCompressFormat(String path) {

    	if (path.toLowerCase().endsWith(".jpg")) {
    		return Bitmap.CompressFormat.JPEG;
    	} else if (path.toLowerCase().endsWith(".png")) {
    		return Bitmap.CompressFormat.PNG;
    	}
    	
    	// Extensions other than .jpg and .png, such as ".jpeg", fall back to JPEG.
    	return Bitmap.CompressFormat.JPEG;
    }
    
    public static void saveImage(String filePath, Bitmap bitmap, Bitmap.CompressFormat compression, int qualityPercent) throws IOException {
    	// A quality of 0 or less writes nothing and leaves any existing file untouched.
    	if (qualityPercent > 0) {
        	FileOutputStream out = new FileOutputStream(filePath); 
	    	bitmap.compress(compression, qualityPercent, out);
	    	out.flush();
	    	out.close(); 
    	}
    }
    
    /**
     * Rotate the picture
     * @param bitmap Image bitmap to rotate
     * @param degrees Angle to rotate
     * @return The rotated bitmap
     * @throws IOException
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) throws IOException {

    	// With 0 degrees, the same bitmap instance is returned. Otherwise a new bitmap is created
    	// and the input is not recycled.
    	if (degrees != 0) {
	    	// Get the picture rotated 
	    	Matrix matrix = new Matrix();
	 
	    	if (degrees == 180)
	    		matrix.setRotate(degrees);
	    	else
	    		matrix.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
	    	 
	    	// Recreate the image to rotate it 
	    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    	} 
    	
    	return bitmap;
    }
    
    /**
     * Get the degrees to rotate the image based in the orientation tag value
     * @param orientation Orientation tag value
     */
    public static int getRotation(String orientation) { 
    	int rotate = 0;
    	 
    	// Throws NumberFormatException for a non-numeric tag. Orientation values other than
    	// normal, 90, 180 and 270, such as flipped variants, give 0.
    	int val = Integer.parseInt(orientation);
    	 
    	if (val == ExifInterface.ORIENTATION_NORMAL) { 
    		rotate = 0;
		} else if (val == ExifInterface.ORIENTATION_ROTATE_90) {
			rotate = 90;
		} else if (val == ExifInterface.ORIENTATION_ROTATE_180) {
			rotate = 180;
		} else if (val == ExifInterface.ORIENTATION_ROTATE_270) {
			rotate = 270;
	    }

    	return rotate;
    }
    
    /**
     * Returns a thumbnail image
     * @param path Path of the image to get the thumbnail
     * @return The image thumbnail
     */
    public static Bitmap getThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // This first pass reads only the dimensions without allocating pixels. A file that does
	    // not decode as an image is treated as a video.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    
	    Bitmap bitmap = null;
	    if (options.outWidth > 0 && options.outHeight > 0) {
	    	options.inJustDecodeBounds = false;
	    	bitmap = BitmapFactory.decodeFile(path, options);
	    	
	    	// The image is centre-cropped to 320x320 only when both sides exceed 320. Otherwise
	    	// the full-size decode is returned.
	    	if (bitmap.getWidth() > 320 && bitmap.getHeight() > 320) {
	    		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 320, 320);
	    	}
	    } else {
	    	// For videos
	    	bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	    	if (null != bitmap) {
	    		bitmap = cropImage(bitmap);
	    	}
	    } 
	    
	    return bitmap;
    }
    
    public static String saveThumbnail(String fullPath) throws IOException {
    	
    	Bitmap thumb = getThumbnail(fullPath);
    	if (thumb != null) {
    		String thumbnailPath = "";
	    	
    		String thumbDir = Path.getThumbnailDirByPath(fullPath);
	    	if (FilesUtil.exists(thumbDir) == false) {
	    		// The thumbnail directory is created with a .nomedia file so thumbnails stay out
	    		// of the gallery.
	    		FilesUtil.createDirectory(thumbDir, false, true);
	    	}  
	    	
	    	thumbnailPath = Path.getThumbnailPath(fullPath);

	    	ImageHelper.saveImage(thumbnailPath, thumb, getCompressFormat(fullPath), 100);
	    	thumb.recycle();
	    	
	    	thumb = null;
    		
	    	return thumbnailPath;
    	} else {
    		// When no thumbnail can be made, the original path is returned, so callers always
    		// receive a usable path.
    		return fullPath;
    	}
    }
    
    /***
     * Resize a image copying the original and setting a max width/height. If actual width or height is smaller than the max size, the original dimensions is kept
     * @param path Full path to the image to resize
     * @param newLength Max size of the width/height
     * @throws IOException 
     */
    @SuppressWarnings("deprecation")
	public static void resizeImage(String path, int newLength) throws IOException {
    	
    	Bitmap b = BitmapFactory.decodeFile(path);   
    	
    	int width = b.getWidth(); 
    	int height = b.getHeight();  
    	    	
    	// Get the size based in the max length
    	Size size = ImageHelper.calculateMaxSize(newLength, width, height); 
    	
    	// Recreate the image with the new dimensions
    	Bitmap scaled = Bitmap.createScaledBitmap(b, size.getWidth(), size.getHeight(), false); 
    	Bitmap.CompressFormat compression = getCompressFormat(path);
    	int qualityPercent = 100; 
    	
    	saveImage(path, scaled, compression, qualityPercent);
    }
    
    /**
     * Fits the larger side to newLength while keeping the aspect ratio. For example, 4000x3000
     * with 1000 gives 1000x750. Images already within the limit keep their size.
     */
    private static Size calculateMaxSize(int newLength, int width, int height) {
    	int w = width, h = height;
    	
    	if (width > newLength || height > newLength) {
	    	// Change the width or height maintaining the ratio
	        if (width > height) { 
	        	h = Math.round(newLength / ((float) width / height));
	        	w = newLength;
	        } else {
	        	w = Math.round(newLength / ((float) height / width)); 
	        	h = newLength;
	        }
    	}

    	return new Size(w, h);
    }
    
    /**
     * Crops a image into a square
     * @param bitmap Bitmap to crop
     * @return Cropped bitmap
     */
	public static Bitmap cropImage(Bitmap bitmap) {
		
		int x = 0, y = 0, length;  
		int width = bitmap.getWidth(); 
		int height = bitmap.getHeight();
		
		if (width > height) { // Is wide landscape
			// Takes a centred square from the shorter side, e.g. 400x300 gives x = 50 and a side
			// of 300.
			x = (width - height) / 2;
			length = height;
		} else { // Is not a wide landscape 
			y = (height - width) / 2;
			length = width;
		}
		
		return Bitmap.createBitmap(bitmap, x, y, length, length);
	}
}
