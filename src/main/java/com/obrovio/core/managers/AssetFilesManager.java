/*
 * At startup, first checks that the external storage path exists and is readable; if not, it shows
 * a dialog whose OK button closes the activity. When storage is available, a background thread
 * loads two XML lists of asset names from the APK assets and merges them. After an update, it
 * deletes files under the lib directory that no listed asset maps to. It then copies the listed
 * assets into the data directory and switches to AmplusActivity. The instance is held through a
 * WeakReference, and the activity is kept in a static field shared by all calls.
 */
package com.obrovio.core.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.data.AssetFilesCollection;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class AssetFilesManager {
	private static final String TAG = "AssetFilesManager";
	/**
	 * Through the weak reference the manager can be collected once no caller holds it, and
	 * getInstance then builds a new one.
	 */
	private static WeakReference<AssetFilesManager> INSTANCE = null;
	private static Activity mActivity;
	private static final String ASSETFILESCOLLECTION_NAME = "assetFilesCollection.xml";
	private static final String CUSTOM_ASSETFILESCOLLECTION_NAME = "custom_files.xml";	
	
	private AssetFilesManager(Activity activity){
		mActivity = activity;
	}
	
	/**
	 * A live instance is reused; it then starts AmplusActivity from, and closes, the activity given
	 * last.
	 */
	public static AssetFilesManager getInstance(Activity activity){
		if (INSTANCE == null || INSTANCE.get() == null){
			INSTANCE = new WeakReference<AssetFilesManager>(new AssetFilesManager(activity));
		}
		mActivity = activity;
		return INSTANCE.get();
	}
	
	public void init(){
		if(isExternalPathAvailable()){
			new Thread(InitApp).start();
		}else{
			showExternalPathNotAvailableDialog();
		}
	}

	private Runnable InitApp = new Runnable() {		
		@Override
		public void run() {
			try{
				// Entries from custom_files.xml are appended to the main list; if that asset is
				// missing it contributes nothing.
				AssetFilesCollection assets = getAssetFiles(ASSETFILESCOLLECTION_NAME);
				assets.addFiles(getAssetFiles(CUSTOM_ASSETFILESCOLLECTION_NAME));
				
				if (Global.UPDATED) {
					deleteDeprecatedLibFiles(assets);
				}
				
				copyFiles(assets);
					
				Intent intent = new Intent(mActivity,AmplusActivity.class);	
				mActivity.startActivity(intent);
				mActivity.finish();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private AssetFilesCollection getAssetFiles(String name) {
		AssetFilesCollection assets = new AssetFilesCollection();		
		
		InputStream isAssetFiles = null;
		// An IOException, such as a missing asset, returns the empty collection instead of
		// failing.
		try {
			isAssetFiles = mActivity.getAssets().open(name);
			FilesManager.loadObjectFromStream(isAssetFiles, assets);
			isAssetFiles.close();
	    } catch (IOException e) {}
		
		return assets;
	}
	
	private boolean isExternalPathAvailable(){
		File externalDirectory = new File(FilesUtil.getExternalPath());		
		
		return externalDirectory.exists() && externalDirectory.canRead();	
	}
	
	private void copyFiles(AssetFilesCollection assets) {
		if(assets.getFiles() != null){
			AssetManager assetManager = mActivity.getAssets();
			
			InputStream in = null;
			OutputStream out = null;
			
			for(String filename : assets.getFiles()) {	
				String localPath = getLocalFilePath(filename);
			    // The directory is everything before the last '/'; when it cannot be created, this
			    // asset is skipped and the loop moves on.
			    String dir = localPath.substring(0, localPath.lastIndexOf('/'));
			    if( !FilesUtil.createDirectory(dir,false,true)) {
			    	continue;
			    }
			    File file = new File(localPath);
			   
			    try {						    	
			        in = assetManager.open(filename);
			        
			        // A file is written when it is absent or, only after an update, when its
			        // length differs from in.available(); otherwise the existing copy is kept.
			        if(!file.exists() || 
							(file.exists() && (file.length() != in.available() && Global.UPDATED))
						  ){	
			        	Log.d(TAG,filename);
			            out = new FileOutputStream(localPath);
			            byte[] buffer = new byte[1024];
			            int read;
			            while((read = in.read(buffer)) != -1){
			              out.write(buffer, 0, read);
			            }			            
			            
			            out.flush();
			            out.close();			            
			        }	
			        in.close();
			    } catch(Exception e) {
			        Log.e("tag", String.valueOf(e.getMessage()));
			    } finally {
			        IOUtils.closeQuietly(in);
			        IOUtils.closeQuietly(out);
			    }
			    
			}
		}
	}
	
	private void deleteDeprecatedLibFiles(AssetFilesCollection assets) throws IOException {
		File lib = new File(Path.getLibDir());
	    if (lib.exists() && lib.isDirectory()) {    		  
		    // Files are listed recursively through all subdirectories, and paths ending in
		    // .nomedia are left out of the list, so they are never deleted.
		    Collection<File> files = FileUtils.listFiles(lib,  new IOFileFilter() {    
				@Override
				public boolean accept(File file, String name) {
					return false;
				}
				
				@Override
				public boolean accept(File file) {
					return !file.getPath().endsWith(".nomedia");
				}
			},TrueFileFilter.INSTANCE);	    
	    
	    if(assets != null && assets.getFiles() != null){	
		    for(File f:files){
		    	String filePath = f.getPath();
		    	boolean found = false;
				for(String filename : assets.getFiles()) {
					// A file is kept only if its path equals the local path that getLocalFilePath
					// gives for some listed asset.
					if(filePath.equals(getLocalFilePath(filename))){
						found = true;
					}
				}
				if(!found){
					f.delete();		
					Log.d(TAG,"Delete: "+filePath);
				}
		    }
	    }	    
	   } 
	}
	
	private String getLocalFilePath(String filename){
		// Only a leading "www/" is dropped; for example, "www/js/app.js" becomes Path.getDataDir()
		// followed directly by "js/app.js", with no separator added, and other names are appended
		// unchanged.
		String localFilename = filename.startsWith("www/") ? filename.replaceFirst("www/", "") : filename; 
		String localPath = Path.getDataDir().concat(localFilename);
		
		return localPath;
	}
	
	/*
	 * Avisa al usuario de que no hay tarjeta insertada
	 * y se cierra la aplicacion
	 */
	private void showExternalPathNotAvailableDialog(){
		AlertDialog dialog = UIHelper.createDialog(mActivity).create();
		dialog.setTitle("Aviso de almacenamiento");
		dialog.setMessage("El telÃ©fono no tiene ninguna tarjeta SD insertada.");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the activity here ends startup, since the asset copy is never attempted
				// without external storage.
				mActivity.finish();
			}
		});
		dialog.show();
	}
}
