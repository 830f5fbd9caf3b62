/*
 * Persists app state in two ways. saveInstanceState writes the global page stack, settings and
 * thread-running flags into the instance Bundle. The save and remove methods store each global
 * object as a JSON string under a fixed key in the APPSTATE table of the OBROVIO SQLite database.
 * restoreInstanceState reloads those objects from the table and then restarts the threads that
 * were flagged as running, while restoreGlobalPrimitives reads the Bundle values back on its own.
 * init must create the table before any read, write or delete, and each database call opens and
 * closes its own connection.
 */
package com.obrovio.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.responses.GetServicesResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

/**
 * Keeps app state in two places: Bundle primitives and thread flags for instance save and restore,
 * and the global objects as JSON rows in the APPSTATE table of the OBROVIO database, one row per
 * key.
 */
public class ApplicationStateManager {
	static final String TAG = "ApplicationStateManager";
	
	/**
	 * Row keys in APPSTATE. KEY is the primary key, so each key holds at most one row and saving
	 * again replaces the earlier JSON.
	 */
	static final String APP_KEY = "APP";
	static final String CREDENTIALS_KEY = "CREDENTIALS";
	static final String ENTITY_KEY = "ENTITY";
	static final String ENTITYWORK_KEY = "ENTITYWORK";
	static final String SERVICES_KEY = "SERVICES";
	static final String SESSION_KEY = "SESSION";
	static final String USER_KEY = "USER";
	static final String NEARBYPOINTS_KEY = "NEARBYPOINTS";

	public static void saveInstanceState(Bundle outState){
		Log.i(TAG,"Guardando estado...");
		// Stack.peek throws EmptyStackException on an empty stack, so at least one page must be
		// pushed before saving; the top page becomes the saved current URL.
		Global._CurrentUrl = Global._PagesStack.peek();
		saveGlobalPrimitives(outState);
		saveThreadStates(outState);
		Log.i(TAG,"Estado guardado");
	}

	/**
	 * Globals are filled from the database first, then the threads whose flags were set in the
	 * Bundle are started; the Bundle primitives are not read here.
	 */
	public static void restoreInstanceState(Context context, Bundle savedInstanceState){
		restoreGlobalObjects(context);
		restoreThreadStates(context,savedInstanceState);
	}
	
	//Permite guardar tipos primitivos en el Bundle del estado de la instancia
	public static void saveGlobalPrimitives(Bundle outState) {
		outState.putString("currentUrl",Global._CurrentUrl);	
		outState.putString("appCode",Global.APP_CODE);

		outState.putBoolean("dbEncrypted",Global.DB_ENCRYPTED);
		outState.putInt("orientation", Global.ORIENTATION);		
		outState.putBoolean("pushEnabled",Global.PUSH_NOTIFICATION_ENABLED);
		outState.putString("backofficeCode", Global.BACKOFFICE_VERSION);
		outState.putString("appDir", Path.getAppDirName());

        // toArray keeps the stack's bottom-to-top order, so pushing the entries back in sequence
        // on restore rebuilds the same top; for example, [home, list, detail] restores with detail
        // on top.
        String[] pages = new String[Global._PagesStack.size()];
        outState.putStringArray("pagesStack",Global._PagesStack.toArray(pages));		
        outState.putStringArray("staticEntities", Global._StaticEntities);
	}
	
	public static void saveThreadStates(Bundle outState){
		// Only the running flags are stored; restoreThreadStates starts each thread again when its
		// flag is true.
		outState.putBoolean("synchroState",SynchroManager.isRunning());
		outState.putBoolean("sendDeviceInfoState",SendDeviceInfoThread.isEnabled());
	}
	
	/**
	 * Crea la tabla de estado si no existe.
	 */
	public static void init(Context context){
		createAppStateTable(context);
	}
	
	/**
	 * Guarda el estado de la aplicacion
	 */
	public static void saveApp(Context context){		
		// A null global is skipped rather than cleared, so any earlier row stays; the matching
		// remove method is what deletes it.
		if(Global._App != null){
			saveState(context,APP_KEY,JsonHelper.toJson(Global._App));
		}
	}	
	
	public static void saveEntity(Context context){
		if(Global._Entity != null){
			saveState(context,ENTITY_KEY,JsonHelper.toJson(Global._Entity));
		}
	}	
	
	
	public static void saveEntityWork(Context context){
		if(Global._EntityWork != null){
			saveState(context,ENTITYWORK_KEY,JsonHelper.toJson(Global._EntityWork));
		}
	}
	public static void saveCredentials(Context context){
		if(Global._Credentials != null){
			saveState(context,CREDENTIALS_KEY,JsonHelper.toJson(Global._Credentials));
		}
	}
	
	public static void saveServices(Context context){
		if(Global._Services != null){
			// The services list is wrapped in a GetServicesResponse so that restoreGlobalObjects
			// can parse that type and unwrap it with getServices().
			saveState(context,SERVICES_KEY,JsonHelper.toJson(new GetServicesResponse(Global._Services)));
		}
	}	
	
	public static void saveSession(Context context){
		if(Global._Session != null){
			saveState(context,SESSION_KEY,JsonHelper.toJson(Global._Session));
		}
	}	
	
	
	
	public static void removeApp(Context context){
		removeState(context,APP_KEY);
	}
	
	public static void removeEntity(Context context){
		removeState(context,ENTITY_KEY);
	}	
	
	
	public static void removeEntityWork(Context context){
		removeState(context,ENTITYWORK_KEY);
	}
	
	public static void removeCredentials(Context context){
		removeState(context, CREDENTIALS_KEY);
	}
	
	public static void removeServices(Context context){
		removeState(context, SERVICES_KEY);
	}
	
	public static void removeSession(Context context){
		removeState(context, SESSION_KEY);
	}	
	
	public static void removeAll(Context context){
		removeAllStates(context); 
	}
	
	/**
	 * Guarda el estado de la aplicacion.
	 */
	@Deprecated
	public static void saveGlobalObjects(Context context){		
		// Writes the same six keys as the individual save methods, each in its own
		// open-write-close cycle.
		if(Global._App != null){
			saveState(context,APP_KEY,JsonHelper.toJson(Global._App));
		}
	
		if(Global._Credentials != null){
			saveState(context,CREDENTIALS_KEY,JsonHelper.toJson(Global._Credentials));
		}
		
		if(Global._Entity != null){
			saveState(context,ENTITY_KEY,JsonHelper.toJson(Global._Entity));
		}	
		
		if(Global._EntityWork != null){
			saveState(context,ENTITYWORK_KEY,JsonHelper.toJson(Global._EntityWork));
		}			
		
		if(Global._Services != null){
			saveState(context,SERVICES_KEY,JsonHelper.toJson(new GetServicesResponse(Global._Services)));
		}
		
		if(Global._Session != null){
			saveState(context,SESSION_KEY,JsonHelper.toJson(Global._Session));
		}		
	}

	public static void restoreGlobalPrimitives(Context context,Bundle savedInstanceState){		
		// currentUrl is taken only when non-empty, and appCode, appDir and backofficeCode only
		// when non-null, so absent keys leave the current globals as they are.
		String currentUrl = savedInstanceState.getString("currentUrl");
	    if (currentUrl!=null && currentUrl.length()>0)
	    	Global._CurrentUrl=currentUrl;
	    String appCode = savedInstanceState.getString("appCode");
	    if(appCode!=null){
	    	Global.APP_CODE=appCode;
	    }	    
	    String appDir = savedInstanceState.getString("appDir");	    
	    if(appDir!=null){
	    		// The saved directory name is applied through Path together with the current
	    		// isInDataDir setting, so its location follows the settings at restore time.
	    		Path.setAppDir(context,appDir,AppSettingsManager.getInstance(context).getSettings().isInDataDir());
	    }	    
	    String backofficeCode = savedInstanceState.getString("backofficeCode");
	    if(backofficeCode!=null)Global.BACKOFFICE_VERSION=backofficeCode;
	    // A missing boolean defaults to false and a missing orientation to
	    // SCREEN_ORIENTATION_USER.
	    Global.DB_ENCRYPTED = savedInstanceState.getBoolean("dbEncrypted", false);
	    Global.ORIENTATION = savedInstanceState.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER);
	    Global.PUSH_NOTIFICATION_ENABLED = savedInstanceState.getBoolean("pushEnabled",false);
	    
	    String[] pages = savedInstanceState.getStringArray("pagesStack");	   
	    // The stack is replaced, not merged, before the saved pages are pushed back in their saved
	    // order.
	    Global._PagesStack = new Stack<String>();
	    for(String page:pages){	
	    	Log.i(TAG, page);
	    	Global._PagesStack.push(page);
	    }	    
	    Global._StaticEntities = savedInstanceState.getStringArray("staticEntities");	    
	}
	
	public static void restoreThreadStates(Context context,Bundle savedInstanceState){
		// Keys absent from the Bundle read as false, so no thread is started for them.
		boolean synchroState = savedInstanceState.getBoolean("synchroState",false);
		boolean sendDeviceInfoState = savedInstanceState.getBoolean("sendDeviceInfoState",false);
		
		if(synchroState){
			SynchroManager.start(context,true);
		}
		if(sendDeviceInfoState){
			// A failure to start SendDeviceInfoThread is printed and swallowed; the SynchroManager
			// start above has no such guard.
			try {
				SendDeviceInfoThread.start(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Carga el estado de la aplicacion.
	 */
	public static void restoreGlobalObjects(Context context){
		Log.i(TAG,"Cargando app");
		// For each key, a missing row (null) or an empty value leaves that global unchanged and
		// only logs it.
		String app = getState(context,APP_KEY);
		if(app != null && !app.equals("")){
			Global._App = JsonHelper.fromJson(app, ApplicationVersion.class);
		}else{
			Log.i(TAG,"APP is null");
		}
  
		Log.i(TAG,"Cargando credentials");
		String credentials = getState(context,CREDENTIALS_KEY);
		if(credentials != null && !credentials.equals("")){
			Global._Credentials = JsonHelper.fromJson(credentials, Credentials.class);
		}else{
			Log.i(TAG,"CREDENTIALS is null");
		}
				

		
		Log.i(TAG,"Cargando entity");
		String entity = getState(context,ENTITY_KEY);
		if(entity != null && !entity.equals("")){
			Global._Entity = JsonHelper.fromJson(entity, EntityVersion.class);
		}else{
			Log.i(TAG,"ENTITY is null");		
		}
		
		
		Log.i(TAG,"Cargando entitywork");
		String entityWork = getState(context,ENTITYWORK_KEY);
		if(entityWork != null && !entityWork.equals("")){
			Global._EntityWork = JsonHelper.fromJson(entityWork, EntityWork.class);
		}else{
			Log.i(TAG,"ENTITYWORK is null");		
		}		
				
		
		Log.i(TAG,"Cargando services");
		String services = getState(context,SERVICES_KEY);
		if(services != null && !services.equals("")){
			Global._Services = JsonHelper.fromJson(services, GetServicesResponse.class).getServices();
		}else{
			Log.i(TAG,"SERVICES is null");
		}
		
		Log.i(TAG,"Cargando session");
		String session = getState(context,SESSION_KEY);
		if(session != null && !session.equals("")){
			// The session JSON is parsed as a raw HashMap and cast without a check to String keys
			// and values.
			Global._Session =  (HashMap<String, String>) JsonHelper.fromJson(session, HashMap.class);
		}else{
			Log.i(TAG,"SESSION is null");
		}			
	}
	
	public static void saveNearbyPoints(Context context){
		// A null list is stored as an empty string, which loadNearbyPoints treats like a missing
		// row, so Global._NearbyPoints keeps its current value.
		saveState(context, NEARBYPOINTS_KEY, (Global._NearbyPoints != null ? JsonHelper.toJson(Global._NearbyPoints) : ""));
	}
	public static void loadNearbyPoints(Context context){
		Log.i(TAG,"Cargando puntos cercanos");
		String nearbyPoints = getState(context, NEARBYPOINTS_KEY);
		if(nearbyPoints != null && !nearbyPoints.equals("")){
			Log.d("NEARBY", nearbyPoints);
			Global._NearbyPoints = JsonHelper.fromJson(nearbyPoints, NearbyPoint[].class);			
		}else{
			Log.i(TAG, "NEARBYPOINTS is null");
		}
	}
		
	/**
	 * The synchronized helpers run one at a time on the class lock, and each one opens, uses and
	 * closes its own connection in finally.
	 */
	private static synchronized void saveState(Context context, String key, String value){
		SQLiteDatabase db = openDatabase(context);
		
        ContentValues values = new ContentValues();
        
        values.put("KEY",key);
        values.put("VALUE",value);
        
        try 
        { 
        	// replaceOrThrow issues an INSERT OR REPLACE, so an existing row for the key is
        	// overwritten; SQLite errors reach the caller after finally has closed the database.
        	db.replaceOrThrow("APPSTATE", null, values); 
        } 
        catch (SQLiteException e) 
        {         	
        	throw e; 
        }      
        
        finally 
        {             
        	db.close(); 
        }   
	}
	
	private static synchronized String getState(Context context, String key){
		SQLiteDatabase db = openDatabase(context);
		String value=null;
        try 
        { 
        	// value holds the VALUE of the first matching row, or stays null when the key has no
        	// row.
        	Cursor cursor = db.query("APPSTATE", new String[] { "VALUE" }, "KEY=?",new String[] {key},null,null,null); 
        	
        	if(cursor.moveToFirst()){
        		value = cursor.getString(0); 
        	}
        	
        	cursor.close();
        } 
        catch (SQLiteException e) 
        {        	
        	throw e; 
        }      
        
        finally 
        {             
        	db.close(); 
        }
        
        return value;
	}
	
	private static synchronized void removeState(Context context, String key){
		SQLiteDatabase db = openDatabase(context);
		
        try 
        { 
        	db.delete("APPSTATE", "KEY=?",new String[] {key});        	
        } 
        catch (SQLiteException e) 
        {     
        	throw e; 
        }      
        
        finally 
        {             
        	db.close(); 
        }
	}
	
	private static synchronized void removeAllStates(Context context){
		SQLiteDatabase db = openDatabase(context);
		
        try 
        { 
        	// A null where clause deletes every row, which clears all keys including NEARBYPOINTS.
        	db.delete("APPSTATE", null ,null);        	
        } 
        catch (SQLiteException e) 
        {   
        	throw e; 
        }      
        
        finally 
        {             
        	db.close(); 
        }
	}	
	
	private static void createAppStateTable(Context context){
		SQLiteDatabase db = openDatabase(context);
		
        try 
        { 
        	// IF NOT EXISTS lets init run on every start without error; VALUE defaults to an empty
        	// string, which the loaders treat as absent.
        	String createTableSql = "CREATE TABLE IF NOT EXISTS [APPSTATE] ("
		 	        + "[KEY] TEXT  NOT NULL PRIMARY KEY,[VALUE] TEXT DEFAULT '' NULL)";
        
        	db.execSQL(createTableSql);
        } 
        catch (SQLiteException e) 
        {   
        	throw e; 
        }     
        
        finally { db.close(); }
	}
	
	private static SQLiteDatabase openDatabase(Context context){
		// The OBROVIO file lives under the app's database path, and its parent directory is
		// created first so that openOrCreateDatabase can create the file.
		File databasePath = context.getDatabasePath("OBROVIO");
		
		FilesUtil.createDirectory(databasePath.getParent(),false);		
       
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        
        return db;
	}
	
}
