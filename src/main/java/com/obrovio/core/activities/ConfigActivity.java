/*
 * Shows a settings screen in one of two layouts, chosen by the short "type" extra of the launching
 * intent. With 0 it shows the login screen: service URL, language, offline login, smart download,
 * sending log reports, and an export/import section that stays hidden until unlocked. With any
 * other value it shows the application-list screen: sync mode and frequency, pending data,
 * password change, data deletion, disenrolment and the fleet vehicle, state and alarm pickers.
 * Edits go into mConfig, a clone of Global._Config, which saveConfig publishes back; onDestroy
 * calls saveConfig every time. Slow work runs on AsyncTasks or plain threads, and their results
 * return to preferences through onPostExecute, mHandler or runOnUiThread.
 */
package com.obrovio.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.core.R;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.LastSynchroDateManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.LocaleHelper;
import com.obrovio.webservice.objects.SoapException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Preferences are bound by initPreferences and filled by loadConfig, and anonymous listener fields
 * react to user changes. Which preference fields are non-null depends on mType: the URL, language,
 * login and report fields exist only on the login screen, and the sync and fleet fields exist only
 * on the application-list screen.
 */
public class ConfigActivity extends PreferenceActivity
{
	/**
	 * Tag used only by the android.util.Log calls in the lifecycle methods; the other logging goes
	 * through AMPLogManager.
	 */
	final String TAG = "ConfigActivity"; 
	
    /**
     * SharedPreferences key for the direct-authentication switch, read and written through
     * PreferencesManager. It is forced to false when data is deleted, when saveConfig sees a
     * different service URL, and on a language change with re-synchronisation.
     */
    public static final String LOGIN_OFFLINE_PREFERENCE = "loginOffline";
	
    /**
     * Entry value of the last item in the URL list, the one that opens the free-text URL dialog.
     * checkUrls drops any configured URL whose name equals this value, so a real entry can never
     * be mistaken for the custom one.
     */
    final String CUSTOM_URL_ENTRY_VALUE = "$CUSTOM";
    
    /**
     * Sync frequency editor; exists only on the application-list screen, and its summary mirrors
     * the stored value so mOnFrequencyChanged can detect a real change.
     */
    EditTextPreference mFrequency;
    
    /**
     * mDeleteDB is bound on both screens, from a different preference key on each.
     */
    Preference   mDeleteDB, mPendingData, mSendReport;
    
    /**
     * mUrl and mLanguages belong to the login screen; the three vehicle lists belong to the fleet
     * category of the application-list screen.
     */
    ListPreference mUrl, mLanguages, mVehicles, mVehicleStates, mVehicleAlarms;
    
    SwitchPreference mSynchroType, mSmartDownload, mLoginOffline;
    
    Resources mRes;
    
    Preference mPassword;
    
    Preference mSendData;
    
    /**
     * Working copy of the global configuration. saveConfig assigns this same object to
     * Global._Config, so after the first save any later edit to mConfig also changes the global
     * until the next save persists it.
     */
    Configuration mConfig;
    
    /**
     * Holds at most one progress dialog; showProgressDialog replaces the reference, and
     * dismissProgressDialog clears it so a second dismiss does nothing.
     */
    ProgressDialog mProgressDlg;
    
    /**
     * Kept after hideAdministration removes the category from the screen, so showAdministration
     * can add the same object back.
     */
    PreferenceCategory mAdminCategory;
    
    /**
     * Set to this in onCreate; AsyncFireAlarmTask uses it as the context for its starting toast.
     */
    PreferenceActivity mContext;
    
	/**
	 * Each of these three download tasks is kept so that a second click does not start another
	 * download while the first still reports RUNNING.
	 */
	AsyncGetVehiclesClientTask     mAsyncGetVehiclesClientTask;
	
	AsyncGetVehicleStatesClientTask mAsyncGetVehicleStatesClientTask;
	
	AsyncGetVehicleAlarmsClientTask mAsyncGetVehicleAlarmsClientTask;
    
	/**
	 * Countdown thread for the next automatic send. It runs only while the sync mode is automatic,
	 * and start/stopUpdatePendingSynchroTime keep at most one alive.
	 */
	UpdatePendingSynchroTimeThread  mUpdatePendingSynchroTimeThread = null;
    
    /**
     * Screen selector read from the intent in onCreate: 0 is the login screen, and any other value
     * is the application-list screen.
     */
    short mType = 0;
    
    /**
     * Created with no arguments while the activity is being built on the main thread, so its
     * Looper is the main one and posted runnables may touch preferences.
     */
    Handler mHandler = new Handler();
    
    /**
     * In-memory tracking selection (vehicle and state) that the fleet listeners edit and write to
     * the database. The alarm download and the alarm firing read the vehicle UID from it.
     */
    TrackingInfo mTrackingInfoTemp = null;
    
    /**
     * Language id picked in the list and waiting for the confirmation dialog; mChangeLanguageOK
     * applies it.
     */
    String mLanguageId = "0";
    
    /**
     * Count of quick consecutive taps on the version item; mOnAppVersionClick unlocks
     * administration when it passes 5.
     */
    int mAppVersionClickCount = 0;
    
    /**
     * Time in milliseconds of the last tap on the version item; it starts at 0, so the first tap
     * always falls outside the 500 ms window.
     */
    long mAppVersionDatetime = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate"); 
        this.setContentView(R.layout.config);
      
        // After recreation, the global values are restored before initPreferences and loadConfig
        // read Global._Credentials and Global._Config.
        if (savedInstanceState != null)
			ApplicationStateManager.restoreGlobalPrimitives(this.getApplicationContext(), savedInstanceState);
        
    	this.setTitle(LanguageManager.getText("Configuration"));
    	
    	mContext = this;
    	
    	// The launching intent must carry extras; a Bundle without "type" yields 0 from getShort,
    	// which selects the login screen.
    	mType = this.getIntent().getExtras().getShort("type");
    	
    	// The XML loaded here decides which preference keys exist, and initPreferences looks them
    	// up with the same mType test.
    	if (mType == 0)
    	{
    		this.addPreferencesFromResource(R.xml.preferences_login);
    		AMPLogManager.info("Configuración - Login");
    	}	
        else 
        {
            this.addPreferencesFromResource(R.xml.preferences_applist);
            AMPLogManager.info("Configuración - Lista de aplicaciones");
        }
    	
    	mRes = this.getResources();
    	
    	// initPreferences must run before loadConfig, because loadConfig fills the fields that
    	// initPreferences binds.
    	initPreferences();
    	
    	loadConfig();
    	
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with LocaleHelper so resources resolve in the app's chosen
		// locale; changeLanguage(String) updates that locale before finishing.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) 
    {
		Log.e(TAG, "onSaveInstanceState");
    	// Global state is written into the bundle before super, which adds the view hierarchy
    	// state.
    	ApplicationStateManager.saveInstanceState(outState);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		Log.e(TAG, "RestoreInstanceState");
		// Global._Restored makes the full restore run only while the flag is unset; once it is
		// true, later recreations skip it.
		if (Global._Restored == false)
		{
			ApplicationStateManager.restoreInstanceState(this.getApplicationContext(), savedInstanceState);	
			Global._Restored = true;
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		// Removes the send-data listener that initPreferences registered for the application-list
		// screen.
		if (mType == 1)
			SynchroManager.removeOnSendDataListener(mOnSendDataListener);
		
        // Stops the countdown thread, whose interrupt also posts a blank summary.
        stopUpdatePendingSynchroTime();
        
        // Every destruction commits mConfig. For example, a sync-mode change that did not call
        // saveConfig itself is persisted here.
        this.saveConfig();
        
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		this.finish();
		// Plays the slide-down transition as the screen closes.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	private void initPreferences()
	{
        // Each key looked up below must exist in the XML that onCreate loaded for the same mType;
        // a missing key returns null and the following calls fail.
        if (mType == 0)
        {
        	PreferenceCategory prefServiciosCategory = (PreferenceCategory) this.findPreference("prefServiciosCategory");
        	PreferenceCategory prefUsuarioCategory   = (PreferenceCategory) this.findPreference("prefUsuarioCategory");
        	PreferenceCategory prefDatosCategory     = (PreferenceCategory) this.findPreference("prefDatosCategory");
        	PreferenceCategory prefReportCategory    = (PreferenceCategory) this.findPreference("prefReportCategory");

            Preference identifier = this.findPreference("prefIMEI");
            Preference version = this.findPreference("prefVersionAplicacion");

            prefServiciosCategory.setTitle(LanguageManager.getText("Services"));
            prefUsuarioCategory.setTitle(LanguageManager.getText("User"));
            prefDatosCategory.setTitle(LanguageManager.getText("Data"));
            prefReportCategory.setTitle(LanguageManager.getText("Report"));

            identifier.setTitle(LanguageManager.getText("ViewIdentifier"));
            // The summary shows the device identifier as a read-only value.
            identifier.setSummary(DeviceUtil.getDeviceID(this));

            version.setTitle(LanguageManager.getText("ViewVersion"));
            version.setSummary(Global.getApplicationVersionName(this.getApplicationContext()));

            // The admin category is removed first, and mOnAppVersionClick (set at the end of this
            // branch) can bring it back.
            hideAdministration();

            mUrl = (ListPreference) this.findPreference("prefUrl");
            mLanguages = (ListPreference) this.findPreference("prefIdioma");
            mDeleteDB = this.findPreference("prefBorrarDatos");
            mLoginOffline = (SwitchPreference) this.findPreference("prefLoginOffline");
            mSmartDownload = (SwitchPreference) this.findPreference("prefSmartDownload");
            mSendReport = this.findPreference("prefSendReport");

            mUrl.setTitle(LanguageManager.getText("URL"));
            mUrl.setDialogTitle(LanguageManager.getText("URL"));
            // The click listener opens the free-text URL dialog directly when the list holds only
            // the custom item; the change listener handles picks from a longer list.
            mUrl.setOnPreferenceClickListener(mOnUrlClick);
            mLanguages.setTitle(LanguageManager.getText("Language"));
            mLanguages.setDialogTitle(LanguageManager.getText("Language"));
            mUrl.setOnPreferenceChangeListener(mOnUrlChanged);
            mLanguages.setOnPreferenceChangeListener(mOnLanguageChanged);
            mDeleteDB.setOnPreferenceClickListener(mOnDeleteDBClick);
            mDeleteDB.setTitle(LanguageManager.getText("DeleteData"));
            mDeleteDB.setSummary(LanguageManager.getText("DeleteDataSubtitle"));
            mLoginOffline.setTitle(LanguageManager.getText("DirectAuthentication"));
            mLoginOffline.setSummary(LanguageManager.getText("DirectAuthenticationSummary"));
            // Only the stored preference changes here; loadConfig disables the switch when no
            // credentials are stored.
            mLoginOffline.setOnPreferenceChangeListener(mOnLoginOfflineChanged);

            mSmartDownload.setTitle(LanguageManager.getText("SmartDownloadTitle"));
            mSmartDownload.setSummary(LanguageManager.getText("SmartDownloadSummary"));
            mSmartDownload.setOnPreferenceChangeListener(mOnSmartDownloadChanged);

            mSendReport.setTitle(LanguageManager.getText("SendReport"));
            mSendReport.setSummary(LanguageManager.getText("SendReportSubtitle"));
            mSendReport.setOnPreferenceClickListener(mOnSendReportClick);

            // Version taps count toward the hidden administration unlock.
            version.setOnPreferenceClickListener(mOnAppVersionClick);
        }
        else
        {
            PreferenceCategory prefComunicacionesCategory = (PreferenceCategory) this.findPreference("prefComunicacionesCategory");
            PreferenceCategory prefUsuarioCategory = (PreferenceCategory) this.findPreference("prefUsuarioCategory");
            PreferenceCategory prefAccionesCategory = (PreferenceCategory) this.findPreference("prefAccionesCategory");
            PreferenceCategory prefFlotasCategory = (PreferenceCategory) this.findPreference("prefFlotasCategory");

            Preference userData = this.findPreference("prefUserData");
            Preference idDevice = this.findPreference("prefIMEI");

            Preference disenrollDevice = this.findPreference("prefDisenrollDevice");

            prefComunicacionesCategory.setTitle(LanguageManager.getText("Services"));
            prefUsuarioCategory.setTitle(LanguageManager.getText("User"));
            prefAccionesCategory.setTitle(LanguageManager.getText("Data"));
            prefFlotasCategory.setTitle(LanguageManager.getText("FleetTitle"));
            userData.setTitle(LanguageManager.getText("Data"));
            // Shows "login (client)" and needs Global._Credentials to be set by the time this
            // screen opens.
            userData.setSummary(String.format("%s (%s)", Global._Credentials.getLogin(), Global._Credentials.getClient()));
            idDevice.setTitle(LanguageManager.getText("ViewIdentifier"));
            idDevice.setSummary(DeviceUtil.getDeviceID(this));
            disenrollDevice.setTitle(LanguageManager.getText("DisenrollTitle"));
            disenrollDevice.setSummary(LanguageManager.getText("DisenrollSummary"));
            disenrollDevice.setOnPreferenceClickListener(mOnDisenrollDeviceClick);

            // Drops the disenrol item from the user category unless the device is marked as
            // enrolled.
            checkDisenrollVisibility();

            mFrequency = (EditTextPreference) this.findPreference("prefFrecuencia");
            mSynchroType = (SwitchPreference) this.findPreference("prefTipoEnvio");
            mPendingData = this.findPreference("prefPendientes");
            mPassword = this.findPreference("prefPassword");
            mDeleteDB = this.findPreference("prefBorrarBDD");
            mSendData = this.findPreference("prefEnviarDatos");
            mVehicles = (ListPreference) this.findPreference("prefVehiculo");
            mVehicleStates = (ListPreference) this.findPreference("prefEstadoVehiculo");
            mVehicleAlarms = (ListPreference) this.findPreference("prefAlarmaVehiculo");

            mFrequency.setOnPreferenceChangeListener(mOnFrequencyChanged);
            mSynchroType.setOnPreferenceChangeListener(mOnSynchroTypeChanged);
            mPassword.setOnPreferenceClickListener(mOnPasswordClick);
            mDeleteDB.setOnPreferenceClickListener(mOnDeleteDBClick);
            mSendData.setOnPreferenceClickListener(mOnSendDataClick);
            mVehicles.setOnPreferenceChangeListener(mOnVehicleChanged);
            mVehicleStates.setOnPreferenceChangeListener(mOnVehicleStateChanged);
            mVehicles.setOnPreferenceClickListener(mOnVehicleClick);
            mVehicleStates.setOnPreferenceClickListener(mOnVehicleStateClick);
            mVehicleAlarms.setOnPreferenceClickListener(mOnVehicleAlarmClick);
            mVehicleAlarms.setOnPreferenceChangeListener(mOnAlarmSelected);

            mPassword.setTitle(LanguageManager.getText("Password"));
            mPassword.setSummary(LanguageManager.getText("PasswordSubtitle"));
            mSynchroType.setTitle(LanguageManager.getText("ModeAutomatic"));
            mFrequency.setTitle(LanguageManager.getText("FrecuencySecs"));
            mFrequency.setDialogTitle(LanguageManager.getText("FrecuencySecs"));
            mFrequency.setPositiveButtonText(LanguageManager.getText("OK"));
            mFrequency.setNegativeButtonText(LanguageManager.getText("Cancel"));
            // Limits the keyboard to digits; mOnFrequencyChanged still parses the value and checks
            // its range.
            mFrequency.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            mPendingData.setTitle(LanguageManager.getText("PendingData"));
            mDeleteDB.setTitle(LanguageManager.getText("DeleteData"));
            mDeleteDB.setSummary(LanguageManager.getText("DeleteDataSubtitle"));
            mSendData.setTitle(LanguageManager.getText("SendData"));
            mSendData.setSummary(LanguageManager.getText("SendDataSubtitle"));
            mVehicles.setTitle(LanguageManager.getText("Vehicle"));
            mVehicles.setDialogTitle(LanguageManager.getText("Vehicle"));
            mVehicleStates.setTitle(LanguageManager.getText("VehicleState"));
            mVehicleStates.setDialogTitle(LanguageManager.getText("VehicleState"));
            mVehicleAlarms.setTitle(LanguageManager.getText("VehicleAlarm"));
            mVehicleAlarms.setDialogTitle(LanguageManager.getText("VehicleAlarm"));
            mVehicleAlarms.setSummary(LanguageManager.getText("GenerateAlarm"));

            // Sync progress callbacks refresh the pending count and the send button; onDestroy
            // removes this listener.
            SynchroManager.addOnSendDataListener(mOnSendDataListener);
        }
	}
	
	private void loadConfig()
	{
		// Edits are made on a clone, so Global._Config stays untouched until saveConfig swaps in
		// mConfig.
		mConfig = Global._Config.clone(); 
		
		if (mType == 0)
		{
			// The reserved custom name is purged before the entry arrays are built from the same
			// list.
			checkUrls();
			
			mUrl.setTitle(LanguageManager.getText("URL"));
            // Summary and value show the configured entry's name when the current URL matches one
            // ignoring case; otherwise the summary shows the raw URL and the value selects the
            // custom item.
            mUrl.setSummary(getInitialUrlSummary());
			mUrl.setEntries(getUrlEntries());
			mUrl.setEntryValues(getUrlEntryValues());
            mUrl.setValue(getInitialUrlValue());
			mLanguages.setSummary(LanguageManager.getName());
			mLanguages.setEntries(LanguageManager.getLanguagesNames());
			mLanguages.setEntryValues(LanguageManager.getLanguagesIds());
			// The list value is the language id as a string, matching the ids from
			// getLanguagesIds.
			mLanguages.setValue(String.valueOf(LanguageManager.getId()));
			
			// Direct authentication is offered only when credentials are stored; otherwise the
			// switch is disabled and the saved flag is not read.
			if (areCredentialsStored())
			{
				boolean loginOffline = PreferencesManager.getBooleanPreference(this, LOGIN_OFFLINE_PREFERENCE, false);
				mLoginOffline.setChecked(loginOffline);
			}
			else
				mLoginOffline.setEnabled(false);

            mSmartDownload.setChecked(mConfig.isSmartDownload());
		}//Login
		else
		{
			mFrequency.setSummary(String.valueOf(mConfig.getSynchronization().getFrequency()));
			mFrequency.setText(String.valueOf(mConfig.getSynchronization().getFrequency()));
			
			// Manual sending is enabled only when at least one pending item exists;
			// mOnSendDataListener keeps this in step while a sync runs.
			int dataPending = EntityManager.getDataPendingCount();
			
			mPendingData.setSummary(String.valueOf(dataPending));
			
			if (dataPending > 0)
				mSendData.setEnabled(true);
			else
				mSendData.setEnabled(false);
			
			// The frequency applies only to automatic mode, so the editor is enabled only then.
			boolean isAutomatic = mConfig.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic;
			
			mSynchroType.setChecked(isAutomatic);
			mFrequency.setEnabled(isAutomatic);
			
			// The countdown runs only in automatic mode, matching mOnSynchroTypeChanged.
			if (isAutomatic)
				startUpdatePendingSynchroTime();
			
			// The fleet section is kept only when a tracking configuration exists, its mode is not
			// None and the configuration asks for a vehicle; otherwise the whole category is
			// removed.
			if ((Global._Config.getTrackingConfig() != null) &&
				(Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None) && 
				(Global._Config.isAskForVehicle() == true))
			{
				// The stored vehicle and state are what the changes made here start from
				mTrackingInfoTemp = Global.getDatabaseManager().getTrackingInfo();
				// The three list loads run as independent AsyncTasks, each filling its own
				// preference from the database.
				setVehiclesList(); 
				setVehicleStatesList();
				setVehicleAlarmsList();
			}
			else
			{
		    	PreferenceCategory prefFlotasCategory = (PreferenceCategory) this.findPreference("prefFlotasCategory");
		    	prefFlotasCategory.setEnabled(false);
		    	this.getPreferenceScreen().removePreference(prefFlotasCategory);
			}
		}//App
	}
	
	private void createConfirmationPasswordDialog()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// The layout holds three inputs: the current password, the new one and its confirmation.
		View layout = inflater.inflate(R.layout.confirm_password_dialog, (ViewGroup) findViewById(R.id.layoutDialogoPassword));
		
		final EditText inpuntPassword  = (EditText) layout.findViewById(R.id.editPassword);
		final EditText inputPassword1 = (EditText) layout.findViewById(R.id.editNuevaPassword1);
		final EditText inputPassword2 = (EditText) layout.findViewById(R.id.editNuevaPassword2);
		
		TextView txtPassword  = (TextView) layout.findViewById(R.id.textoPassword);
		TextView txtPassword1 = (TextView) layout.findViewById(R.id.textoNuevaPassword1);
		TextView txtPassword2 = (TextView) layout.findViewById(R.id.textoNuevaPassword2);
		TextView txtConfirm   = (TextView) layout.findViewById(R.id.textoComprobarPassword);
		
		txtPassword.setText(LanguageManager.getText("Current"));
		txtPassword1.setText(LanguageManager.getText("NewPassword"));
		txtPassword2.setText(LanguageManager.getText("ConfirmPassword"));
		txtConfirm.setText("");
		
		AlertDialog.Builder builder = UIHelper.createDialog(this);
		builder.setTitle(LanguageManager.getText("ShortTitleChangePassword"));
		builder.setView(layout);
		
	    builder.setNegativeButton(LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) 
	        {
	        }
	    });
		
	    builder.setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id)
        	{
	        	ChangePasswordTask task = new ChangePasswordTask();
	        	// Only the new password goes to the server call; the current password is checked
	        	// locally against Global._Credentials by isPassworChangeCorrect.
	        	task.execute(inputPassword1.getText().toString());
        	}
		});
	    
	    // The dialog is created before the watchers are added so they can capture it and reach its
	    // OK button.
	    final AlertDialog passwordDialog = builder.create();
	    
	    // Habilitar el botón Aceptar solo si el cambio de contraseña es válido
	    inpuntPassword.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s)
	        {
	        	// Each watcher re-checks all three fields, so the fields can be typed in any order
	        	// and OK tracks the latest state.
	        	boolean validPassword = isPassworChangeCorrect(inpuntPassword.getText().toString(), inputPassword1.getText().toString(), inputPassword2.getText().toString()); 
	        	
	        	Button btnAceptar = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	        	
	        	btnAceptar.setEnabled(validPassword);
            }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    });
	    
	    inputPassword1.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s)
	        {
	        	boolean validPassword = isPassworChangeCorrect(inpuntPassword.getText().toString(), inputPassword1.getText().toString(), inputPassword2.getText().toString()); 
	        	
	        	Button btnAceptar = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	        	
	        	btnAceptar.setEnabled(validPassword);
            }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    });
	    
	    inputPassword2.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s)
	        {
	        	boolean validPassword = isPassworChangeCorrect(inpuntPassword.getText().toString(), inputPassword1.getText().toString(), inputPassword2.getText().toString()); 
	        	
	        	Button btnAceptar = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	        	
	        	btnAceptar.setEnabled(validPassword);
            }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    });
	    
	    // getButton returns null until the dialog is shown, so the initial disabling of OK happens
	    // in onShow.
	    passwordDialog.setOnShowListener(new DialogInterface.OnShowListener()
	    {
            public void onShow(DialogInterface dialog)
            {
            	Button btnAceptar = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            	btnAceptar.setEnabled(false);
            }
	    });
    	
	    passwordDialog.show();
	}
		
	/**
	 * True only when the current password equals the stored one exactly (case-sensitive), the new
	 * one is non-empty and the confirmation matches it. With stored "abc", the inputs
	 * ("abc","x","x") pass, ("abc","","") fails and ("ABC","x","x") fails.
	 */
	private boolean isPassworChangeCorrect(String passwordActual, String password1, String password2)
	{
		return (passwordActual.equals(Global._Credentials.getPassword()) && 
				(password1.length() > 0) && password1.equals(password2)); 
	}

	/**
	 * Not cancelable, so the dialog closes only through OK, which runs the given listener.
	 */
	private void showAlertDialog(String title, String message, DialogInterface.OnClickListener onClickListener)
	{
		AlertDialog.Builder dialog = UIHelper.createDialog(this);
		dialog.setMessage(message);
		dialog.setTitle(title);
		dialog.setPositiveButton(LanguageManager.getText("OK"), onClickListener);
		dialog.setCancelable(false);
		dialog.create();
		dialog.show();
	}
	
	/**
	 * Convenience form whose OK only dismisses.
	 */
	private void showAlertDialog(String title, String message)
	{
		showAlertDialog(title, message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}		
		});
	}
	
	/**
	 * Convenience form whose Cancel only dismisses.
	 */
	private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onClickListener)
	{
		this.showConfirmDialog(title, message, onClickListener, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}		
		});
	}
	
	/**
	 * Not cancelable, so one of the two buttons must be pressed and one of the two listeners
	 * always runs.
	 */
	private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener)
	{
		AlertDialog.Builder dialog = UIHelper.createDialog(this);
		dialog.setMessage(message);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		dialog.setPositiveButton(LanguageManager.getText("OK"), positiveClickListener);
		dialog.setNegativeButton(LanguageManager.getText("Cancel"), negativeClickListener); 
		dialog.create();
		dialog.show();
	}

    private void showReportDialog()
    {
        // One item per log file whose name parsed as a date; with none, a short "NoReport" message
        // is shown instead.
        final String[] items = getReportItems();

        if (items != null && items.length > 0)
        {
            final AlertDialog alert = UIHelper.createDialog(this)
                    .setTitle(LanguageManager.getText("ChooseDates"))
                    .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            // Unchecking leaves a position in the SparseBooleanArray with false,
                            // so every value is scanned rather than only the size.
                            AlertDialog x = (AlertDialog) dialog;

                            ListView list = x.getListView();
                            SparseBooleanArray checked = list.getCheckedItemPositions();

                            boolean disableButton = true;
                            for (int i = 0; i < checked.size(); i++)
                            {
                                int key = checked.keyAt(i);
                                if (checked.get(key))
                                    disableButton = false;
                            }
                            x.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!disableButton);
                        }
                    })
                    .setPositiveButton(LanguageManager.getText("SendReport"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AlertDialog x = (AlertDialog) dialog;

                            ListView list = x.getListView();
                            SparseBooleanArray checked = list.getCheckedItemPositions();

                            // Checked positions are handed over as they are; sendReport maps them
                            // onto the log file array by index.
                            sendReport(checked);

                            dialog.dismiss();
                        }
                    }).create();
            alert.show();

            // Nothing is checked at first, so the send button is disabled right after show, once
            // it exists.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        else
        {
            UIHelper.showShortMessage(this.getApplicationContext(), LanguageManager.getText("NoReport"));
        }
    }

    private String[] getReportItems()
    {
        String[] logFiles = AMPLogManager.getLogFileNames();
        SimpleDateFormat df;

        if (logFiles != null && logFiles.length > 0)
        {
            // The language's date-time mask with its "HH:mm:ss" part removed, so items show only
            // the date.
            String dateTimeMask = LanguageManager.getDateTimeMask().replaceAll("HH:mm:ss","");

            ArrayList<String> logDates = new ArrayList<String>();

            for (String file : logFiles)
            {
                // Drops the extension after the last dot, leaving a name of the form dd_MM_yyyy
                // that the parser below reads.
                String date = file.substring(0, file.lastIndexOf("."));

                df = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH);

                // A file whose name does not parse is left out of the items.
                try
                {
                    Date dt = df.parse(date);
                    df = new SimpleDateFormat(dateTimeMask);

                    String fecha = df.format(dt);

                    logDates.add(fecha);
                }
                catch(ParseException ex)
                {

                }
            }

            String[] items = new String[logDates.size()];
            logDates.toArray(items);

            return items;
        }

        // Null when there are no log files; showReportDialog treats null and empty the same way.
        return null;
    }

    private void sendReport(SparseBooleanArray checked)
    {
        // Positions checked in the dialog index into this newest-to-oldest array, so the dialog
        // items are taken to be in this same order.
        File[] logFilesToNewer = AMPLogManager.getLogFilesFromNewerToOlder();

        if (logFilesToNewer != null && logFilesToNewer.length > 0)
        {
            ArrayList<File> selectedFiles = new ArrayList<File>();
            for (int i=0; i < checked.size(); i++)
            {
                int key = checked.keyAt(i);

                // Only keys whose value is still true are sent.
                if (checked.get(key))
                    selectedFiles.add(logFilesToNewer[key]);
            }

            File[] files = new File[selectedFiles.size()];
            selectedFiles.toArray(files);

            // The upload runs on an AsyncTask that shows progress and reports errors by type.
            AsyncSendReport asr = new AsyncSendReport();
            asr.execute(files);
        }
    }

	/**
	 * Puts the list back on the active language. The change listener returned true, so the list
	 * had already stored the rejected value.
	 */
	private void resetLanguage()
	{
		mLanguages.setValue(String.valueOf(LanguageManager.getId()));
		mLanguages.setSummary(LanguageManager.getName());
	}
	
	/**
	 * Earlier language-change flow. When full credentials are stored and data is pending, it
	 * offers to send first. OK sends through AsyncSendData when a network is available and
	 * otherwise alerts and resets the list. Cancel changes the language with re-synchronisation
	 * anyway.
	 */
	@Deprecated
	private void beginChangeLanguage()
	{
		DatabaseManager dbm = Global.getDatabaseManager();
		
		final Credentials credentials = dbm.getCredentials();

        // All three credential parts must be non-null and non-empty for the pending-data question
        // to be asked.
        if (credentials != null &&
				credentials.getLogin() != null && credentials.getLogin().length() > 0 &&
				credentials.getPassword() != null && credentials.getPassword().length() > 0 &&
				credentials.getClient() != null && credentials.getClient().length() > 0)
		{
			if (EntityManager.getDataPendingCount() > 0)
			{
				this.showConfirmDialog(LanguageManager.getText("LanguageChange"),
						LanguageManager.getText("LanguagePendingDataAlert"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (NetworkManager.isNetworkAvailable(getApplicationContext()))
						{
							AsyncSendData task = new AsyncSendData(mLanguageId);
							task.execute(credentials);
						}
						else
						{
							showAlertDialog(LanguageManager.getText("LanguageChange"), LanguageManager.getText("NoInternetConnection"));
							resetLanguage();
						}
					}//onClick
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeLanguage(mLanguageId, true);
					}//onClick
				});//showConfirmDialog
			}//if
			else
				changeLanguage(mLanguageId, true);
		}
		else
		{
			changeLanguage(mLanguageId, true);
		}
	}
	
	@Deprecated
	private void changeLanguage(String languageId, boolean reSync)
	{
		// Applies the language, stores it in the config copy and in the saved profile's locale.
		LanguageManager.setLanguage(languageId);
		mConfig.setConfigLanguage(languageId);
		
		Global._Profile.setLocale(LanguageManager.getCode());
		
		try
		{
			// A failed profile save is only logged; the language change still goes ahead.
			FilesManager.saveProfile(Global._Profile);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
		}
		
		// Re-synchronisation turns direct authentication off and clears synced entities, so the
		// next login must go online.
		if (reSync)
		{
			PreferencesManager.putBooleanPreference(this, LOGIN_OFFLINE_PREFERENCE, false);
			Global.cleanEntitiesFromDatabase(false);
		}
		
		// Clears the application sync dates, so the next sync does not start from the old ones.
		LastSynchroDateManager.deleteLastSynchroDateForApplications();
		
		saveConfig();
		
		// The caller learns of the change through the result code after this screen finishes.
		setResult(Common.ResultCodes.CHANGE_LANGUAGE);
		
		finish();
		
		AMPLogManager.info("Configuración - Cambio de idioma " + (reSync ? "con" : "sin") + " re-sincronización. " +
                "Id: " + LanguageManager.getId() + ", Code: " + LanguageManager.getCode() + ", Name: " + LanguageManager.getName());
	}

    /**
     * Current language path: it also updates LocaleHelper, so attachBaseContext uses the new
     * locale from then on, and it keeps all data.
     */
    private void changeLanguage(String languageId)
    {
        LanguageManager.setLanguage(languageId);
		mConfig.setConfigLanguage(languageId);
		
		LocaleHelper.setLocale(this.getApplicationContext(), LanguageManager.getLang());
		Global._Profile.setLocale(LanguageManager.getCode());
		
		try
		{
			FilesManager.saveProfile(Global._Profile);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
		}
		
		saveConfig();
		// As in the other overload, saveConfig runs before finish and the caller sees
		// CHANGE_LANGUAGE.
		setResult(Common.ResultCodes.CHANGE_LANGUAGE);
		finish();
		
		AMPLogManager.info("Configuración - Cambio de idioma. " +
                "Id: " + LanguageManager.getId() + ", Code: " + LanguageManager.getCode() + ", Name: " + LanguageManager.getName());
    }
	
	/**
	 * Not cancelable; each call replaces mProgressDlg, so only the newest dialog can be dismissed
	 * through dismissProgressDialog.
	 */
	private void showProgressDialog(String title, String text)
	{
		mProgressDlg = UIHelper.createProgressDialog(this);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setTitle(title);
		mProgressDlg.setMessage(text);
		mProgressDlg.show();
	}
	
	private void dismissProgressDialog()
	{
        // A dismiss without a shown dialog, or a second dismiss, does nothing.
        if(mProgressDlg != null)
        {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
	}
	
	private void deleteDB()
	{
        // Offline login is turned off first, because it would rely on the data being removed.
        PreferencesManager.putBooleanPreference(this, LOGIN_OFFLINE_PREFERENCE, false);

		Global.cleanDatabase(false);
		
		// In-memory credentials are preferred, and the database copy is the fallback; with
		// neither, no client-specific data is removed.
		Credentials credentials = Global._Credentials;
		if(credentials == null)
			credentials = Global.getDatabaseManager().getCredentials();
		
		if (credentials != null)
			Global.deleteClientData(credentials.getClient());
	}

    private void setPositiveButtonEnabled(Preference preference, boolean enabled)
    {
        // Works on the dialog that the DialogPreference is currently showing, and does nothing
        // when there is none.
        setPositiveButtonEnabled(((AlertDialog) ((DialogPreference) preference).getDialog()), enabled);
    }

    private void setPositiveButtonEnabled(AlertDialog dialog, boolean enabled)
    {
        // Both null checks cover a dialog not yet shown and a button not yet created.
        if (dialog != null)
        {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            if (positiveButton != null)
            {
                positiveButton.setEnabled(enabled);
            }
        }
    }
	
	private void sendData()
	{
		// With nothing pending the method does nothing; otherwise the button is disabled first so
		// a second tap cannot start another send.
		if (EntityManager.getDataPendingCount() > 0)
		{
			mSendData.setEnabled(false);
			try
			{
				SynchroManager.start(this.getApplicationContext(), false);
				// The listener is registered here only when SynchroManager reports that it is not
				// running after the start call.
				if (SynchroManager.isRunning() == false)
					SynchroManager.addOnSendDataListener(mOnSendDataListener);
                AMPLogManager.info("Configuración - Envío de datos iniciado");
			}
			catch (Exception ex)
			{
                AMPLogManager.error("Configuración -  Envío de datos fallido. Error: " + ex.getMessage());
			}
			
			UIHelper.showLongMessage(this.getApplicationContext(), LanguageManager.getText("PendingDataProgress"));
		}		
	}
	
	private void saveConfig()
	{
		// A service URL that differs ignoring case turns direct authentication off, so the stored
		// flag never carries over to another server.
		if(!mConfig.getURLServices().toLowerCase().equals(Global._Config.getURLServices().toLowerCase()))
		{
			PreferencesManager.putBooleanPreference(this, LOGIN_OFFLINE_PREFERENCE, false);
		}
		
		// Global._Config now refers to the same object as mConfig, and Global.saveConfig persists
		// it.
		Global._Config = mConfig;
		
		Global.saveConfig(getApplicationContext());
	}
	
	private void setVehiclesList()
	{
		SetVehiclesListTask task = new SetVehiclesListTask();
		// Above API 10, execute() runs AsyncTasks one at a time, so the thread pool is used to let
		// the three fleet loads run side by side.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	private void setVehicleStatesList()
	{
		SetVehiclesStatesListTask task = new SetVehiclesStatesListTask();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	private void setVehicleAlarmsList()
	{
		SetVehiclesAlarmsListTask task = new SetVehiclesAlarmsListTask();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
	
	/**
	 * Finds the position of key among the entry values and returns the label at that same
	 * position; it returns null when the list has no values. With values {"7","9"} and entries
	 * {"AB","CD"}, key "9" stops at index 1 and returns "CD".
	 */
	private String getEntry(ListPreference preference, String key)
	{
		String entry = null;
		
		String[] values = (String[]) preference.getEntryValues();
		
		if (values != null && values.length > 0)
		{
			int index = 0; 
			
			for (String value : values)
			{
				if (value.equals(key))
					break;
				
				index++;
			}
			
			CharSequence[] entries = preference.getEntries();
			
			entry = (String) entries[index];
		}//Búsqueda de la entrada seleccionada
			
		return entry;
	}
	
	private void startUpdatePendingSynchroTime()
	{
		// A live countdown is interrupted (which blanks the summary) before a new one starts, so
		// only one thread posts times.
		if (mUpdatePendingSynchroTimeThread != null && mUpdatePendingSynchroTimeThread.isAlive())
			mUpdatePendingSynchroTimeThread.interrupt();

		mUpdatePendingSynchroTimeThread = new UpdatePendingSynchroTimeThread();
		mUpdatePendingSynchroTimeThread.start();
	}

	private void stopUpdatePendingSynchroTime()
	{
		// The field is cleared after interrupting, so calling this again or before any start does
		// nothing.
		if (mUpdatePendingSynchroTimeThread != null)
			mUpdatePendingSynchroTimeThread.interrupt();
		
		mUpdatePendingSynchroTimeThread = null;
	}
	
	private void checkDisenrollVisibility()
	{
        PreferenceCategory prefUsuarioCategory = (PreferenceCategory) findPreference("prefUsuarioCategory");
        Preference disenrollDevice = findPreference("prefDisenrollDevice");

        // "isEnroll" is removed after a successful disenrolment, so the item does not come back on
        // later openings.
        boolean isEnroll = PreferencesManager.getBooleanPreference(this, "isEnroll", false);

        if (!isEnroll)
        {
            prefUsuarioCategory.removePreference(disenrollDevice);
        }
	}

    private void showUrlDialog(Context context)
    {
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        String text = mConfig.getURLServices();
        text = TextUtils.isEmpty(text) ? "http://" : text;
        input.setText(text);
        input.setSelection(text.length());

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(LanguageManager.getText("URL"))
                .setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String url = input.getText().toString();
                        // Typing the same URL in a different case counts as no change, and nothing
                        // happens.
                        if (!mConfig.getURLServices().toLowerCase().equals(url.toLowerCase()))
                        {
                            showConfirmDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInner, int whichInner) {
                                            // A typed URL that matches a configured one shows that
                                            // entry's name; otherwise the raw URL is used for both
                                            // value and summary.
                                            UrlConfig config = tryGetUrlConfig(url);
                                            if (config != null)
                                            {
                                                mUrl.setSummary(config.getName());
                                                mUrl.setValue(config.getName());
                                            }
                                            else
                                            {
                                                mUrl.setValue(url);
                                                mUrl.setSummary(url);
                                            }

                                            mConfig.setURLServices(url);
                                            // The new URL is set in the config copy and the global
                                            // service, and the confirmation then falls through to
                                            // mDeleteDBOK, which saves, wipes data and returns to
                                            // login.
                                            Global.changeServiceUrl(url);

                                            AMPLogManager.info("Configuración - Cambio de url. Url: " + url);

                                            mDeleteDBOK.onClick(dialogInner, whichInner);
                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton(LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the list value that matches the unchanged URL.
                        mUrl.setValue(getInitialUrlValue());

                        dialog.dismiss();
                    }
                })
                .setView(input).create();
        dialog.show();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setPositiveButtonEnabled(dialog, s.toString().startsWith("http://") || s.toString().startsWith("https://"));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Returns the configured entry's name when the current URL matches one ignoring case, else the
     * URL itself, for use as the list summary.
     */
    private String getInitialUrlSummary()
    {
        String url = mConfig.getURLServices();

        if (mConfig.getUrls() != null && mConfig.getUrls().size() > 0)
        {
            for (UrlConfig urlConfig : mConfig.getUrls())
            {
                if (urlConfig.getUrl().toLowerCase().equals(url.toLowerCase()))
                {
                    url = urlConfig.getName();
                    break;
                }
            }
        }

        return url;
    }

    /**
     * Same case-insensitive match, but an unmatched URL maps to the custom entry value, so the
     * list selects its last item.
     */
    private String getInitialUrlValue()
    {
        String url = mConfig.getURLServices();

        if (mConfig.getUrls() != null && mConfig.getUrls().size() > 0)
        {
            for (UrlConfig urlConfig : mConfig.getUrls())
            {
                if (urlConfig.getUrl().toLowerCase().equals(url.toLowerCase()))
                {
                    return urlConfig.getName();
                }
            }
        }

        return CUSTOM_URL_ENTRY_VALUE;
    }

    /**
     * Returns the configured entry whose URL equals the given one ignoring case, or null when
     * there is none or no list.
     */
    private UrlConfig tryGetUrlConfig(String url)
    {
        if (mConfig.getUrls() != null && mConfig.getUrls().size() > 0)
        {
            for (UrlConfig urlConfig : mConfig.getUrls())
            {
                if (urlConfig.getUrl().toLowerCase().equals(url.toLowerCase()))
                {
                    return urlConfig;
                }
            }
        }

        return null;
    }

    /**
     * Labels for the URL list: each configured name in order, then the localized custom label. Two
     * configured URLs give three entries, with the custom item at index 2.
     */
    private String[] getUrlEntries()
    {
        ArrayList<String> urls = new ArrayList<String>();

        if (mConfig.getUrls() != null && mConfig.getUrls().size() > 0)
        {
            for (UrlConfig urlConfig : mConfig.getUrls())
                urls.add(urlConfig.getName());
        }

        urls.add(LanguageManager.getText("CustomUrlKey"));

        String[] entries = new String[urls.size()];
        urls.toArray(entries);

        return entries;
    }

    /**
     * Values that line up with getUrlEntries: the same names, then the reserved custom value
     * instead of the label.
     */
    private String[] getUrlEntryValues()
    {
        ArrayList<String> urls = new ArrayList<String>();

        if (mConfig.getUrls() != null && mConfig.getUrls().size() > 0)
        {
            for (UrlConfig urlConfig : mConfig.getUrls())
                urls.add(urlConfig.getName());
        }

        urls.add(CUSTOM_URL_ENTRY_VALUE);

        String[] entries = new String[urls.size()];
        urls.toArray(entries);

        return entries;
    }

    private void checkUrls()
    {
        if (mConfig.getUrls() != null && mConfig.getUrls().size() > 0)
        {
            ArrayList<Integer> toRemove = new ArrayList<Integer>();
            for (int i=0; i < mConfig.getUrls().size(); i++)
            {
                UrlConfig urlConfig = mConfig.getUrls().get(i);

                // Only exact, case-sensitive matches of the reserved name are collected.
                if (urlConfig.getName().equals(CUSTOM_URL_ENTRY_VALUE))
                    toRemove.add(i);
            }

            // Removed from the last one back, so the earlier indices stay valid
            if (toRemove.size() > 0)
            {
                // intValue() selects remove(int index); passing the Integer would call
                // remove(Object) and remove nothing.
                for (int i = toRemove.size() - 1; i >= 0; i--)
                    mConfig.getUrls().remove(toRemove.get(i).intValue());
            }
        }
    }

    private boolean areCredentialsStored()
    {
        DatabaseManager dbm = Global.getDatabaseManager();

        // Only the presence of a credentials row is checked, not its content.
        return dbm.getCredentials() != null;
    }

	private void hideAdministration()
	{
		// The category object is kept in mAdminCategory before removal so it can be re-added.
		mAdminCategory = (PreferenceCategory) this.findPreference("prefAdminCategory");
		
		this.getPreferenceScreen().removePreference(mAdminCategory);
	}

	private void showAdministration()
	{
		// The category is added back, and its titles and listeners are set each time
		// administration is shown.
		this.getPreferenceScreen().addPreference(mAdminCategory);
		
		Preference exportar = mAdminCategory.findPreference("prefExportDb");
		Preference importar = mAdminCategory.findPreference("prefImportDb");

		exportar.setTitle(LanguageManager.getText("ExportTitle"));
		exportar.setSummary(LanguageManager.getText("ExportSummary"));
		
		importar.setTitle(LanguageManager.getText("ImportTitle"));
		importar.setSummary(LanguageManager.getText("ImportSummary"));
		
		exportar.setOnPreferenceClickListener(mOnExportClick);
		importar.setOnPreferenceClickListener(mOnImportClick);
		
		Toast.makeText(this, LanguageManager.getText("AdministrationEnabled"), Toast.LENGTH_SHORT).show();
	}

	private void showAuthDialog(final Runnable callback)
	{
		// The dialog has no negative button; the builder's default lets back or an outside tap
		// close it without running the callback.
		final View layout = createAuthView();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText textLogin = (EditText) layout.findViewById(R.id.editUser);
				EditText textPassword = (EditText) layout.findViewById(R.id.editPassword);
				
				// The login is compared in lower case on both sides, and the password must match
				// exactly.
				String login = textLogin.getText().toString().toLowerCase();
				String password = textPassword.getText().toString();
				
				if (areCredentialsStored())
				{
					DatabaseManager dbm = Global.getDatabaseManager(getApplicationContext());
					
					Credentials credentials = dbm.getCredentials();
					
					// The callback runs only when a stored credentials row matches; every other
					// case ends in an "InvalidCredentials" toast.
					if (credentials != null && credentials.getLogin().toLowerCase().equals(login) && credentials.getPassword().equals(password))
						callback.run();
					else
						Toast.makeText(getApplicationContext(), LanguageManager.getText("InvalidCredentials"), Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(getApplicationContext(), LanguageManager.getText("InvalidCredentials"), Toast.LENGTH_SHORT).show();
			}				
		})
		.setView(layout);
		builder.show();
	}//showAuthDialog
	
	private View createAuthView()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				
		View layout = inflater.inflate(R.layout.auth_dialog, (ViewGroup) findViewById(R.id.layoutAuth));
		
		TextView txtUser = (TextView) layout.findViewById(R.id.textUser);
		TextView txtPassword = (TextView) layout.findViewById(R.id.textoPassword);

		txtUser.setText(LanguageManager.getText("User"));
		txtPassword.setText(LanguageManager.getText("Password"));
		
		return layout;
	}

	/**
	 * Always returns false, so the ListPreference never stores the picked value by itself; the
	 * value is set by hand only after the user confirms. Picking a configured name whose URL
	 * differs asks to delete data; picking the same URL does nothing; the custom item opens the
	 * free-text dialog.
	 */
	Preference.OnPreferenceChangeListener mOnUrlChanged = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
            final String url = newValue.toString();

            boolean found = false;
            if (mConfig.getUrls() != null && mConfig.getUrls().size() > 0)
            {
                for (final UrlConfig urlConfig : mConfig.getUrls())
                {
                    if (urlConfig.getName().equals(url))
                    {
                        if (!mConfig.getURLServices().toLowerCase().equals(urlConfig.getUrl().toLowerCase()))
                        {
                            showConfirmDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mUrl.setValue(url);
                                            mUrl.setSummary(url);

                                            mConfig.setURLServices(urlConfig.getUrl());
                                            Global.changeServiceUrl(urlConfig.getUrl());

                                            // Switching to another configured server also drops
                                            // the push token before the data wipe.
                                            PushManager.removeToken(getApplicationContext());

                                            AMPLogManager.info("Configuración - Cambio de url. Nombre: " + urlConfig.getName() + ", Url: " + urlConfig.getUrl());

                                            // The confirmation's dialog and button are passed on
                                            // to mDeleteDBOK.
                                            mDeleteDBOK.onClick(dialog, which);
                                        }
                                    });
                        }
                        found = true;
                        break;
                    }
                }
            }

            // No configured name matched, which is the case for the custom entry value.
            if (!found)
            {
                showUrlDialog(preference.getContext());
            }
			
			return false;
		}
	};

    Preference.OnPreferenceClickListener mOnUrlClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ListPreference lp = (ListPreference) preference;

            // With at most one entry (only the custom item), the list is skipped. The
            // DialogPreference has already opened its dialog when this listener runs, so that
            // dialog is dismissed and the text dialog shown instead.
            if (lp.getEntries().length <= 1) {
                showUrlDialog(lp.getContext());
                lp.getDialog().dismiss();
                return false;
            }

            return true;
        }
    };

	Preference.OnPreferenceChangeListener mOnLanguageChanged = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object newValue)
        {
            String newId = newValue.toString();

            // Picking the active language again changes nothing and shows no dialog.
            boolean hasChanged = (!newId.equals(String.valueOf(LanguageManager.getId())));

            if(hasChanged)
            {
                mLanguageId = newId;
                showConfirmDialog(LanguageManager.getText("Language"),
                                  LanguageManager.getText("LanguageChangedMessageQuestion"),
                                  mChangeLanguageOK, mChangeLanguageCancel);
            }
        	
        	// Returns true, so the list keeps the new value while the question is open;
        	// mChangeLanguageCancel puts it back.
        	return true;
		}
	};
    
	Preference.OnPreferenceClickListener mOnDeleteDBClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref)
		{
			// The confirmation's OK runs mDeleteDBOK.
			showConfirmDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData"), mDeleteDBOK);
			return true;
		}
	};

	Preference.OnPreferenceClickListener mOnSendDataClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref)
		{
            // Without a network, only an alert is shown and no confirmation is asked.
            if (NetworkManager.isNetworkAvailable(getApplicationContext()))
                showConfirmDialog(LanguageManager.getText("SendData"), LanguageManager.getText("ConfirmSendData"), mSenDataOK);
            else
                showAlertDialog(LanguageManager.getText("NoInternetConnection"),
                        LanguageManager.getText("CannotSendData"));

			return true;
		}
	};	

	Preference.OnPreferenceChangeListener mOnFrequencyChanged = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			// The summary holds the last accepted frequency, so an unchanged value returns false
			// and does nothing.
			String summary = newValue.toString();
			
			if (preference.getSummary().toString().equals(summary) == false)
			{
	            try
	            {
                    // A non-numeric or empty text throws NumberFormatException and is rejected
                    // with the "InvalidFrequency" message.
                    long frequency = Long.parseLong(summary);
                    
	                // Accepted range is 1 to 60 inclusive: "0" or "61" shows the warning and
	                // returns false, so the stored text stays as it was.
	                if (frequency < 1 || frequency > 60)
	                {
	                	UIHelper.showShortMessage(getBaseContext(), LanguageManager.getText("FrequencyWarning"));
	                	return false;
	                }
	                
					// A valid value such as "15" is saved at once, sync is restarted, the listener
					// is registered again, and the countdown restarts so it uses the new period.
					mConfig.getSynchronization().setFrequency(frequency);
					saveConfig();
		            preference.setSummary(summary);
		            
		            SynchroManager.stop();
		            SynchroManager.start(getApplicationContext(), true);
		    		SynchroManager.addOnSendDataListener(mOnSendDataListener);
		    		stopUpdatePendingSynchroTime();
		            startUpdatePendingSynchroTime();

                    AMPLogManager.info("Configuración - Cambio en la frecuencia de envío: " + String.valueOf(frequency));
				}
				catch (NumberFormatException e)
				{
                	UIHelper.showShortMessage(getBaseContext(), LanguageManager.getText("InvalidFrequency"));
                	return false;
				}
			}
			else
				return false;
			
			return true;
		}
	};

	Preference.OnPreferenceChangeListener mOnSynchroTypeChanged = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			boolean isAutomatic = Boolean.parseBoolean(newValue.toString());
			// Acting only on a real change avoids restarting sync when the same state is reported
			// again.
			boolean hasChanged = ((SwitchPreference) preference).isChecked() != isAutomatic;

			if (hasChanged)
			{
				Synchronization.SyncronizationType newType = isAutomatic ? Synchronization.SyncronizationType.Automatic : Synchronization.SyncronizationType.Manual;
				// The new type stays in mConfig until saveConfig runs, at the latest from
				// onDestroy.
				mConfig.getSynchronization().setType(newType);
				mFrequency.setEnabled(isAutomatic);
				
				if (isAutomatic)
				{
					// Automatic mode starts sync, listens to it and restarts the countdown; manual
					// mode stops both.
					SynchroManager.start(getApplicationContext(), true);
					SynchroManager.addOnSendDataListener(mOnSendDataListener);
					stopUpdatePendingSynchroTime();
					startUpdatePendingSynchroTime();
				}
				else
				{
					SynchroManager.stop();
					stopUpdatePendingSynchroTime();
				}
                AMPLogManager.info("Configuración - Cambio en el envío automático: " + String.valueOf(isAutomatic));
			}
			return true;
		}
	};	

	Preference.OnPreferenceClickListener mOnPasswordClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref)
		{
			createConfirmationPasswordDialog();
			return true;
		}
	};

	Preference.OnPreferenceClickListener mOnDisenrollDeviceClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
            showConfirmDialog(LanguageManager.getText("DisenrollingTitle"),
                              LanguageManager.getText("DisenrollWarningMessage"),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // Disenrolment runs only after the warning is confirmed.
                                      AsyncDisenrollDeviceTask task = new AsyncDisenrollDeviceTask();
                                      task.execute();
                                  }
                              }, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                  }
                              });

            return true;
        }
	};

	/**
	 * Shared by the delete-data confirmation and both URL-change confirmations. It shows progress,
	 * then on a worker thread saves the config, wipes data, sets BACK_TO_LOGIN and closes both
	 * this screen and any child started with request code 1.
	 */
	DialogInterface.OnClickListener mDeleteDBOK = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			showProgressDialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("DeletingDataMessage"));
			
			new Thread(new Runnable() {
				public void run() {
					try 
					{
						// The config is saved before the wipe, so a URL chosen in the URL flows is
						// already stored when data is removed.
						saveConfig();
						deleteDB();
						
						setResult(Common.ResultCodes.BACK_TO_LOGIN);
						
						dismissProgressDialog();
						
		                finishActivity(1);
						
		                ConfigActivity.this.finish();
		                
		                AMPLogManager.info("Configuración - Borrado de datos");
					} 
					catch (Exception e) 
					{
						AMPLogManager.error("Configuración - Borrado de datos fallido. Error: " + e.getMessage());
						dismissProgressDialog();
					}
				}//run
			}).start();
		}
    };//DialogInterface.OnClickListener
    
	/**
	 * Applies the pending language through the overload that keeps data.
	 */
	DialogInterface.OnClickListener mChangeLanguageOK = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			changeLanguage(mLanguageId);
		}
	};
	
	DialogInterface.OnClickListener mChangeLanguageCancel = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			resetLanguage();
		}
	};
	
	/**
	 * Runs the manual send and closes the confirmation.
	 */
	DialogInterface.OnClickListener mSenDataOK = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			sendData();
			dialog.dismiss();
		}
	};
	
	/**
	 * These callbacks come from the sync thread, so each posts its preference update to mHandler
	 * on the main thread.
	 */
	SynchroThread.OnSendDataListener mOnSendDataListener = new SynchroThread.OnSendDataListener() {
		
		@Override
		public void onStartSend() 
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Disables manual sending only while something is still pending.
					if (EntityManager.getDataPendingCount() > 0)
					{
						mSendData.setEnabled(false);
				        UIHelper.showLongMessage(getApplicationContext(), LanguageManager.getText("PendingDataProgress"));
					}
				}
			});
		}
		
		@Override
		public void onSendData() 
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Refreshes the pending count after each send.
					mPendingData.setSummary(String.valueOf(EntityManager.getDataPendingCount()));
				}
			});
		}
		
		@Override
		public void onStopSend() 
		{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// When sending ends, manual send is re-enabled only if data remains.
					if (EntityManager.getDataPendingCount() > 0)
						mSendData.setEnabled(true);
					else
						mSendData.setEnabled(false);
				}
			});
		}
	};
	
	Preference.OnPreferenceChangeListener mOnVehicleChanged = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The list value is the vehicle UID as a string, set by SetVehiclesListTask.
			long vehicleUid = Long.parseLong(newValue.toString());
			
			String entry = getEntry((ListPreference)preference, String.valueOf(vehicleUid));
			
			// Without a loaded tracking record, a new one is started from this choice.
			if (mTrackingInfoTemp == null)
				mTrackingInfoTemp = new TrackingInfo();
			
			// Re-picking the same vehicle leaves the stored record and alarms alone.
			if (mTrackingInfoTemp.getVehicleUID() != vehicleUid)
			{
				mTrackingInfoTemp.setVehicleUID(vehicleUid);
				mTrackingInfoTemp.setVehicleRegistration(entry);

				DatabaseManager dbm = Global.getDatabaseManager();
				// The updated selection is written to the database at once, so SetVehiclesListTask
				// shows it on reload.
				dbm.insertTrackingInfo(mTrackingInfoTemp);
				
				preference.setSummary(entry);
				
				// Stored alarms were downloaded for the previous vehicle, so they are cleared and
				// the alarm list reloads empty until the next download.
				dbm.deleteVehicleAlarms();
				setVehicleAlarmsList();
				mVehicleAlarms.setEnabled(true);
				
				AMPLogManager.info("Configuración - Cambio de vehículo. Matrícula: " + entry);
			}
			
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mOnVehicleStateChanged = new Preference.OnPreferenceChangeListener() {
		
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String stateId = newValue.toString();
			
			String entry = getEntry((ListPreference)preference, stateId);
			
			if (mTrackingInfoTemp == null)
				mTrackingInfoTemp = new TrackingInfo();
			
			// Every pick is written, including "Auto" with id -1; SetVehiclesStatesListTask shows
			// any id of 0 or less as Auto on reload.
			mTrackingInfoTemp.setVehicleStateId(Integer.parseInt(stateId));
			mTrackingInfoTemp.setVehicleStateName(entry);

			DatabaseManager dbm = Global.getDatabaseManager();
			dbm.insertTrackingInfo(mTrackingInfoTemp);
			
			preference.setSummary(entry);
			
			AMPLogManager.info("Configuracion - Cambio de estado de vehículo. Estado: " + entry);
			
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mOnAlarmSelected = new Preference.OnPreferenceChangeListener() {
		
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			int alarmId = Integer.parseInt(newValue.toString());
			
			// The stored tracking record is loaded when none is in memory; if there is none, no
			// alarm is sent.
			if (mTrackingInfoTemp == null)
			{
				DatabaseManager dbm = Global.getDatabaseManager();
				mTrackingInfoTemp = dbm.getTrackingInfo();
			}
			
			if (mTrackingInfoTemp != null)
			{
				// Only the alarm id is carried to the task, which builds the full log entry
				// itself.
				AlarmLogList list = new AlarmLogList();
				
				AlarmLog alarm = new AlarmLog();
				alarm.setAlarm(alarmId);
				
				list.add(alarm);
				
				AsyncFireAlarmTask task = new AsyncFireAlarmTask();
				task.execute(list);
			}
			
			return true;
		}
	};
	
	Preference.OnPreferenceClickListener mOnVehicleClick = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			// With a network, the summary shows a download message, and a new download starts
			// unless one is still RUNNING, in which case the method returns early.
			if (NetworkManager.isNetworkAvailable(getApplicationContext()))
			{
				preference.setSummary(LanguageManager.getText("DownloadingVehiclesList"));
				
				if (mAsyncGetVehiclesClientTask != null && mAsyncGetVehiclesClientTask.getStatus() == AsyncTask.Status.RUNNING)
					return true;
				
				mAsyncGetVehiclesClientTask = new AsyncGetVehiclesClientTask();
				mAsyncGetVehiclesClientTask.execute();
			}
			
			// The dialog has already opened with the entries loaded so far; an empty list makes it
			// close at once, and freshly downloaded entries appear on a later open.
			ListPreference lp = (ListPreference) preference;
			
			if (lp.getEntries().length <= 0)
			{
				lp.getDialog().dismiss();
				return false;
			}
			else
				return true;
		}
	};

	Preference.OnPreferenceClickListener mOnVehicleStateClick = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			// Same pattern for vehicle states: download if online and not already running, then
			// close the dialog if there are no entries.
			if (NetworkManager.isNetworkAvailable(getApplicationContext()))
			{
				preference.setSummary(LanguageManager.getText("DownloadingVehicleStateList"));
				
				if (mAsyncGetVehicleStatesClientTask != null && mAsyncGetVehicleStatesClientTask.getStatus() == AsyncTask.Status.RUNNING)
					return true;
				
				mAsyncGetVehicleStatesClientTask = new AsyncGetVehicleStatesClientTask();
				mAsyncGetVehicleStatesClientTask.execute();
			}
			
			ListPreference lp = (ListPreference) preference;
			
			if (lp.getEntries().length <= 0)
			{
				lp.getDialog().dismiss();
				return false;
			}
			else
				return true;
		}
	};
	
	Preference.OnPreferenceClickListener mOnVehicleAlarmClick = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			// Same pattern for alarms; the download itself does nothing unless a vehicle is
			// selected.
			if (NetworkManager.isNetworkAvailable(getApplicationContext()))
			{
				preference.setSummary(LanguageManager.getText("DownloadingVehicleAlarmList"));
				
				if (mAsyncGetVehicleAlarmsClientTask != null && mAsyncGetVehicleAlarmsClientTask.getStatus() == AsyncTask.Status.RUNNING)
					return true;
				
				mAsyncGetVehicleAlarmsClientTask = new AsyncGetVehicleAlarmsClientTask();
				mAsyncGetVehicleAlarmsClientTask.execute();
			}
			
			ListPreference lp = (ListPreference) preference;
			
			if (lp.getEntries().length <= 0)
			{
				lp.getDialog().dismiss();
				return false;
			}
			else
				return true;
		}
	};

	Preference.OnPreferenceChangeListener mOnLoginOfflineChanged = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean value = Boolean.parseBoolean(newValue.toString());
			// Writes the flag only on a real change.
			boolean hasChanged = ((SwitchPreference) preference).isChecked() != value;

			if (hasChanged)
			{
				PreferencesManager.putBooleanPreference(ConfigActivity.this, LOGIN_OFFLINE_PREFERENCE, value);
				AMPLogManager.info("Configuración - Cambio en la autenticación directa. Valor: " + String.valueOf(value));
			}

			return true;
		}
	};

    Preference.OnPreferenceChangeListener mOnSmartDownloadChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = Boolean.parseBoolean(newValue.toString());
            boolean hasChanged = ((SwitchPreference) preference).isChecked() != value;

            if (hasChanged)
            {
                // Smart download is saved at once rather than only in onDestroy.
                mConfig.setSmartDownload(value);
                saveConfig();
                AMPLogManager.info("Configuración - Cambio en la descarga optimizada. Valor: " + String.valueOf(value));
            }

            return true;
        }
    };

	Preference.OnPreferenceClickListener mOnSendReportClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			showReportDialog();

			return true;
		}
	};

	Preference.OnPreferenceClickListener mOnAppVersionClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// A tap within 500 ms of the previous one adds to the count, and a slower tap resets
			// it. The first tap only sets the time, so seven quick taps raise the count to 6 and
			// show administration, after which the count returns to 0.
			if ((System.currentTimeMillis() - mAppVersionDatetime) < 500)
			{
				mAppVersionClickCount++;

				if (mAppVersionClickCount > 5)
				{
					mAppVersionClickCount = 0;

					showAdministration();
				}
			}
			else
				mAppVersionClickCount = 0;

			mAppVersionDatetime = System.currentTimeMillis();

			// Returns false, so the tap is not treated as handled.
			return false;
		}
	};

	Preference.OnPreferenceClickListener mOnExportClick = new Preference.OnPreferenceClickListener() {
		
		@Override 
		public boolean onPreferenceClick(Preference preference) {
			// Export runs only after the credentials dialog matches the stored login and password.
			showAuthDialog(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), LanguageManager.getText("ExportingMessage"), Toast.LENGTH_SHORT).show();
					
					// The copy runs on its own thread, and results are shown through runOnUiThread
					// because toasts need the main thread.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try
							{
								boolean exported = FilesManager.exportDatabase(getApplicationContext());
								
								if (exported)
								{
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(), LanguageManager.getText("ExportSuccess"), Toast.LENGTH_SHORT).show();
										}
									});
                                    AMPLogManager.warn("Configuración - Exportar - Exportación OK");

									// The exported copy is removed one minute after a successful
									// export, from a single-thread scheduler created per export and
									// shut down once that removal has run.
									ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
									scheduler.schedule(new Runnable() {								
										@Override
										public void run() {
											FilesManager.deleteExternalDatabaseDir();
										}
									}, 1, TimeUnit.MINUTES);
									scheduler.shutdown();
								}
								else
								{
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(), LanguageManager.getText("ExportFail"), Toast.LENGTH_SHORT).show();
										}
									});
                                    AMPLogManager.warn("Configuración - Exportar - Exportación fallida");
								}
							}
							catch (IOException e)
							{
								// An IOException is reported like a failed export.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), LanguageManager.getText("ExportFail"), Toast.LENGTH_SHORT).show();
									}
								});
                                AMPLogManager.warn("Configuración - Exportar - Exportación fallida: " + (e.getMessage() != null ? e.getMessage() : ""));
							}
						}//run
					});
					
					thread.start();					
				}//run
			});
			
			return false;
		}
	};

	Preference.OnPreferenceClickListener mOnImportClick = new Preference.OnPreferenceClickListener() {
		
		@Override 
		public boolean onPreferenceClick(Preference preference) {
			// Import follows the same auth, worker thread and main-thread toast pattern as export.
			showAuthDialog(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), LanguageManager.getText("ImportingMessage"), Toast.LENGTH_SHORT).show();
					
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try
							{
								// The import result decides which toast is shown; an IOException
								// shows the failure toast.
								final boolean imported = FilesManager.importDatabase(getApplicationContext());
								
								if (imported)
								{
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(), LanguageManager.getText("ImportSuccess"), Toast.LENGTH_SHORT).show();
										}
									});
                                    AMPLogManager.warn("Configuración - Importar - Exportación OK");
								}
								else
								{
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(), LanguageManager.getText("ImportFail"), Toast.LENGTH_SHORT).show();
										}
									});
                                    AMPLogManager.warn("Configuración - Importar - Importación fallida");
								}
							}
							catch (IOException e)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), LanguageManager.getText("ImportFail"), Toast.LENGTH_SHORT).show();
									}
								});
                                AMPLogManager.warn("Configuración - Importar - Importación fallida: " + (e.getMessage() != null ? e.getMessage() : ""));
							}
						}//run
					});
					
					thread.start();					
				}//run
			});
			
			return false;
		}
	};
   
	class SetVehiclesAlarmsListTask extends AsyncTask<Void, Void, Object[]>
	{
		@Override
		protected void onPreExecute()
		{
			// The list stays disabled while loading so it cannot be opened half-filled.
			mVehicleAlarms.setEnabled(false);
		}
		
		@Override
		protected Object[] doInBackground(Void... params)
		{
			DatabaseManager dbm = Global.getDatabaseManager();
			
			ArrayList<VehicleAlarm> list = dbm.getVehicleAlarmsAuto(false);
			
			// A null list is treated as empty and gives zero-length arrays.
			int size = list != null ? list.size() : 0;
			
			String[] entries = new String[size];
			String[] entryValues = new String[size];
			
			if (size > 0)
			{
				for (int i=0; i < size; i++)
				{
					// Entries and entry values are parallel arrays: alarm names as labels, alarm
					// ids as values.
					entries[i] = list.get(i).getName();
					entryValues[i] = String.valueOf(list.get(i).getId());
				}
			}			
			
			return new Object[] { entries, entryValues };
		}
		
		@Override
		protected void onPostExecute(Object[] result)
		{
			String[] entries = (String[]) result[0];
			String[] entryValues = (String[]) result[1];
			
			mVehicleAlarms.setEntries(entries);
			mVehicleAlarms.setEntryValues(entryValues);
			// The summary shows the alarm count, for example "(3)" after three alarms.
			mVehicleAlarms.setSummary(LanguageManager.getText("GenerateAlarm") + " (" + String.valueOf(entries.length) + ")");
			mVehicleAlarms.setEnabled(true);
		}
	}

	class SetVehiclesStatesListTask extends AsyncTask<Void, Void, Object[]>
	{
		@Override
		protected void onPreExecute()
		{
			mVehicleStates.setEnabled(false);
		}
		
		@Override
		protected Object[] doInBackground(Void... params)
		{
			DatabaseManager dbm = Global.getDatabaseManager();
			
			ArrayList<VehicleState> list = dbm.getVehicleStatesAuto(false);
			
			// One extra slot is kept for the leading "Auto" item: two stored states give three
			// entries, "Auto" with value "-1" followed by the two states.
			int size = (list != null ? list.size() : 0) + 1;
			
			String[] entries = new String[size];
			String[] entryValues = new String[size];

			entries[0] = "Auto";
			entryValues[0] = String.valueOf(-1);
			
			if (size > 0)
			{
				for (int i=0; i < size-1; i++)
				{
					entries[i+1] = list.get(i).getName();
					entryValues[i+1] = String.valueOf(list.get(i).getId());
				}
			}			
			
			// The stored tracking record is read here as well, so onPostExecute can preselect
			// without touching the database on the main thread.
			TrackingInfo trackingInfo = dbm.getTrackingInfo();
			
			return new Object[] { entries, entryValues, trackingInfo };
		}
		
		@Override
		protected void onPostExecute(Object[] result)
		{
			String[] entries = (String[]) result[0];
			String[] entryValues = (String[]) result[1];
			TrackingInfo trackingInfo = (TrackingInfo) result[2];

			mVehicleStates.setEntries(entries);
			mVehicleStates.setEntryValues(entryValues);
			
			// A state id above 0 preselects that state; any other id, or no record, selects
			// "Auto".
			if (trackingInfo != null && trackingInfo.getVehicleStateId() > 0)
			{
				mVehicleStates.setSummary(trackingInfo.getVehicleStateName());
				mVehicleStates.setValue(String.valueOf(trackingInfo.getVehicleStateId()));
			}
			else
			{
				mVehicleStates.setSummary("Auto");
				mVehicleStates.setValue(String.valueOf(-1));
			}
			
			mVehicleStates.setEnabled(true);
		}
	}

	class SetVehiclesListTask extends AsyncTask<Void, Void, Object[]>
	{
		@Override
		protected void onPreExecute()
		{
			mVehicles.setEnabled(false);
		}
		
		@Override
		protected Object[] doInBackground(Void... params)
		{
			DatabaseManager dbm = Global.getDatabaseManager();
			
			ArrayList<Vehicle> vehicles = dbm.getVehicles();
			
			int size = vehicles != null ? vehicles.size() : 0;
			
			String[] entries = new String[size];
			String[] entryValues = new String[size];
			
			if (size > 0)
			{
				for (int i=0; i < size; i++)
				{
					// Registrations are the labels and vehicle UIDs are the values, matching what
					// mOnVehicleChanged parses.
					entries[i] = vehicles.get(i).getRegistration();
					entryValues[i] = String.valueOf(vehicles.get(i).getVehicleUID());
				}
			}			

			TrackingInfo trackingInfo = dbm.getTrackingInfo();
			
			return new Object[] { entries, entryValues, trackingInfo };
		}
		
		@Override
		protected void onPostExecute(Object[] result)
		{
			String[] entries = (String[]) result[0];
			String[] entryValues = (String[]) result[1];
			TrackingInfo trackingInfo = (TrackingInfo) result[2];
			
			mVehicles.setEntries(entries);
			mVehicles.setEntryValues(entryValues);
			
			// A UID above 0 preselects the stored vehicle. Otherwise the summary asks for a
			// vehicle and shows the count, the value is cleared, and alarms are disabled because
			// they depend on a vehicle.
			if (trackingInfo != null && trackingInfo.getVehicleUID() > 0)
			{
				mVehicles.setSummary(trackingInfo.getVehicleRegistration());
				mVehicles.setValue(String.valueOf(trackingInfo.getVehicleUID()));
			}
			else
			{
				mVehicles.setSummary(LanguageManager.getText("SelectVehicle") + " (" + String.valueOf(entries.length) + ")");
				mVehicles.setValue("");
				mVehicleAlarms.setEnabled(false);
			}
			
			mVehicles.setEnabled(true);
		}
	}
	
	class ChangePasswordTask extends AsyncTask<String, Integer, Exception>
	{
		ProgressDialog mDlg;
		@Override
		protected Exception doInBackground(String... passwords) 
		{
			String password = passwords[0];
			
			// publishProgress hands control to onProgressUpdate on the main thread, so the
			// progress dialog appears before the network call.
			publishProgress();

			try 
			{
				// Only a true result counts as success. A false result and any exception both
				// return the same localized exception.
				boolean result = ServiceManager.changePassword(password);
				
				if (result == true)
				{
					// On success, both the in-memory credentials and the stored row get the new
					// password, so later checks in isPassworChangeCorrect and showAuthDialog use
					// it.
					Global._Credentials.setPassword(password);
					
					Global.getDatabaseManager().insertCredentials(
							Global._Credentials.getLogin(), Global._Credentials.getPassword(), Global._Credentials.getClient());
					
					return null;
				}
			} catch (Exception e) 
			{
				return new Exception(LanguageManager.getText("OperationCouldNotBePerformed"));
			}
			
			return new Exception(LanguageManager.getText("OperationCouldNotBePerformed"));
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// The dialog is created once per task and reused if progress is published again.
			if (mDlg == null)
				mDlg = UIHelper.createProgressDialog(ConfigActivity.this);
			
			mDlg.setMessage("Cambio de contraseña...");
			
			mDlg.show();
		}
	
		@Override
		protected void onPostExecute(Exception exception)
		{
			if (mDlg != null)
			{
				mDlg.dismiss();
				mDlg = null;
			}
			
			if (exception == null)
			{
				UIHelper.showShortMessage(ConfigActivity.this, LanguageManager.getText("PasswordChanged")); 
                AMPLogManager.info("Configuración - Cambio de contraseña satisfactorio");
			}
			else
			{
				UIHelper.showShortMessage(ConfigActivity.this, exception.getMessage());
                AMPLogManager.info("Configuración - Cambio de contraseña fallido. Error: " + exception.getMessage());
            }

			// The screen closes after the outcome message, whether or not the change succeeded.
			ConfigActivity.this.finish();
		}
	}

    private class AsyncGetVehiclesClientTask extends AsyncTask<Void, Void, ArrayList<Vehicle>>
    {
        @Override
        protected ArrayList<Vehicle> doInBackground(Void... params)
        {
            try
            {
                // Downloaded vehicles replace the stored ones (delete, then insert) inside the
                // same try, so a failed download leaves the old list in place.
                ArrayList<Vehicle> vehicles = ServiceManager.getVehiclesClient(true);
                DatabaseManager dbm = Global.getDatabaseManager();
                dbm.deleteVehicles();
                dbm.insertVehicles(vehicles);

                AMPLogManager.info("Configuración -  Descarga de vehículos. Nº de vehículos: " + String.valueOf(vehicles.size()));

                return vehicles;
            }
            catch (Exception ex)
            {
                AMPLogManager.error("Configuración -  Descarga de vehículos fallida. Error: " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Vehicle> result)
        {
            // The list is reloaded from the database even after a failure, which also replaces the
            // downloading message in the summary.
            setVehiclesList();
        }
    }

    private class AsyncGetVehicleStatesClientTask extends AsyncTask<Void, Void, ArrayList<VehicleState>>
    {
        @Override
        protected ArrayList<VehicleState> doInBackground(Void... params)
        {
            try
            {
                // The states download replaces the stored states the same way the vehicle download
                // does.
                ArrayList<VehicleState> vehicleStates = ServiceManager.getVehicleStatesClient();
                DatabaseManager dbm = Global.getDatabaseManager();
                dbm.deleteVehicleStates();
                dbm.insertVehicleStates(vehicleStates);

                AMPLogManager.info("Configuración -  Descarga de estados vehículos. Nº de estados: " + String.valueOf(vehicleStates.size()));

                return vehicleStates;
            }
            catch (Exception ex)
            {
                AMPLogManager.error("Configuración -  Descarga de estados de vehículos fallida. Error: " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<VehicleState> result)
        {
            // The reload from the database runs whatever the download returned.
            setVehicleStatesList();
        }
    }

    private class AsyncGetVehicleAlarmsClientTask extends AsyncTask<Void, Void, ArrayList<VehicleAlarm>>
    {
        @Override
        protected ArrayList<VehicleAlarm> doInBackground(Void... params)
        {
            try
            {
                // Alarms are per vehicle, so nothing is downloaded until a vehicle UID above 0 is
                // selected; mTrackingInfoTemp is read here off the main thread.
                if (mTrackingInfoTemp != null && mTrackingInfoTemp.getVehicleUID() > 0)
                {
                    ArrayList<VehicleAlarm> vehicleAlarms = ServiceManager.getAlarmsByVehicle(mTrackingInfoTemp.getVehicleUID());
                    DatabaseManager dbm = Global.getDatabaseManager();
                    dbm.deleteVehicleAlarms();
                    dbm.insertVehicleAlarms(vehicleAlarms);

                    AMPLogManager.info("Configuración -  Descarga de alarmas de vehículos. Nº de alarmas: " + String.valueOf(vehicleAlarms.size()));

                    return vehicleAlarms;
                }

                return null;
            }
            catch (Exception ex)
            {
                AMPLogManager.error("Configuración -  Descarga de alarmas de vehículos fallida. Error: " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<VehicleAlarm> result)
        {
            // The reload runs even when no download happened, so the summary count is brought up
            // to date.
            setVehicleAlarmsList();
        }
    }
	
	// Hilo calcular tiempo de próximo envío
	private class UpdatePendingSynchroTimeThread extends Thread
	{
		/**
		 * Loop flag cleared by interrupt(); together with the thread interrupt it ends the loop
		 * even while run is sleeping.
		 */
		boolean mEnabled = false;

		public void run() 
		{
			try
			{
				// The frequency is read once as minutes and turned into milliseconds, which is why
				// a frequency change restarts this thread.
				long time = mConfig.getSynchronization().getFrequency() * 60000L; //ms 

				mEnabled = true;

				while (mEnabled)
				{
					// Remaining time to the next send. With a frequency of 5 the period is 300000
					// ms; 70 s after the last sync 230000 ms remain and "03:50" is shown.
					Calendar difTime = getDifTime(time);

					// Whole minutes and seconds of the remaining time, so 60 minutes shows 60:00
					final String strTime = String.format("%02d:%02d", difTime.getTimeInMillis() / 60000, difTime.getTimeInMillis() / 1000 % 60);

					// The text is posted to the main thread once per second.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mSynchroType.setSummary(strTime);
						}
					});

					sleep(1000);
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		/**
		 * Clears the flag, posts a blank summary, then interrupts so a pending sleep throws and
		 * run returns.
		 */
		public void interrupt()
		{
			mEnabled = false;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mSynchroType.setSummary("");
				}
			});
			super.interrupt();
		}

		private Calendar getDifTime(long syncTime)
		{
			// Period minus the time elapsed since the last sync. An overdue send gives a negative
			// value and shows the full period instead, for example "05:00" with a frequency of 5.
			long dif = syncTime - (System.currentTimeMillis() - SynchroManager.getLastSynchroDate());

			dif = (dif >= 0) ? dif : syncTime;

			Calendar cal = Calendar.getInstance(); 
			// Only getTimeInMillis is read back, so the Calendar just carries the millisecond
			// count.
			cal.setTimeInMillis(dif);

			return cal;
		}		
	}

	private class AsyncFireAlarmTask extends AsyncTask<AlarmLogList, Void, Boolean>
	{
		@Override
		protected void onPreExecute() 
		{
			Toast.makeText(mContext, LanguageManager.getText("SendingAlarm"), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Boolean doInBackground(AlarmLogList... params) 
		{
			try 
			{
				AlarmLogList alarms = new AlarmLogList();
				
				AlarmLog alarm = new AlarmLog();
				// Only the alarm id is taken from the first item of the passed list; level 1 and
				// the selected vehicle UID are set here.
				alarm.setAlarm(params[0].get(0).getAlarm());
				alarm.setLevel(1);
				alarm.setUIDVehicle(mTrackingInfoTemp.getVehicleUID());
				
				// When a location is returned, its longitude becomes X, its latitude Y and its fix
				// time the fire date; without one, the alarm is sent without coordinates or date.
				Location location = GeoLocationHelper.getLocationManager(getApplicationContext()).getLocation(10);
				
				if (location != null)
				{
					alarm.setXCoord(location.getLongitude());
					alarm.setYCoord(location.getLatitude());
					alarm.setFireDate(DateTime.getAMPlusDateTime(new Date(location.getTime())));
				}
				
				alarms.add(alarm);
				
				ServiceManager.fireAlarms(alarms);

                AMPLogManager.info("Configuración - Envío de log de alarmas realizado");

                // Any exception, including an unset vehicle selection, yields false and the error
                // toast.
                return true;
			} catch (Exception ex)
			{
                AMPLogManager.info("Configuración - Envío de log de alarmas fallido. Error: " + ex.getMessage());

                return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			String message = result ? LanguageManager.getText("AlarmSent") : LanguageManager.getText("AlarmSentError");
			
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	class AsyncSendData extends AsyncTask<Credentials, Void, Exception>
	{
		/**
		 * Shadows the activity's field, so the language id fixed when the task was built is the
		 * one applied.
		 */
		String mLanguageId;
		
		public AsyncSendData(String languageId)
		{
			mLanguageId = languageId;
		}
		
		@Override
		protected void onPreExecute()
		{
			showProgressDialog(LanguageManager.getText("LanguageChange"), LanguageManager.getText("PendingDataProgress"));
		}
		
		@Override
		protected Exception doInBackground(Credentials... params)
		{
			Exception exception = null;
			
			try
			{
				Credentials credentials = params[0];
				// Sends pending data synchronously with the credentials passed to execute.
				SynchroManager.syncSend(getApplicationContext(), credentials);
			}
			catch (Exception ex)
			{
				exception = ex;
			}
			
			return exception;
		}
		
		@Override
		protected void onPostExecute(Exception exception)
		{
			// Default message. Each instanceof check below can overwrite it, so when several
			// match, the last one checked wins.
			String message = LanguageManager.getText("CannotSendAllData");
			
			if (exception != null)
			{
				if (exception instanceof SendDataException)
					message = exception.getMessage();
				
				if (exception instanceof TokenException)
					message = LanguageManager.getText("CannotValidateCredentials");
				
				if (exception instanceof IOException)
					message = LanguageManager.getText("CannotSendBecauseOfConnection");
				
				if (exception instanceof SoapException)
					message = LanguageManager.getText("CannotSendBecauseOfServer");
				
			}
			
			dismissProgressDialog();
			
			// The pending count, not the exception, decides the outcome: with nothing left the
			// language changes with re-synchronisation; otherwise the chosen message is shown.
			if (EntityManager.getDataPendingCount() == 0)
				changeLanguage(mLanguageId, true);
			else
				showAlertDialog(LanguageManager.getText("LanguageChange"), message);
		}
	}

    class AsyncDisenrollDeviceTask extends AsyncTask<Void, Void, Exception>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog(LanguageManager.getText("DisenrollingTitle"), LanguageManager.getText("DisenrollingMessage"));
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            try
            {
                // Any exception from the server call is returned and turned into a message on the
                // main thread.
                ServiceManager.disenrollDevice();

                AMPLogManager.info("Configuración - Desvinculación de vehículo realizada");

                return null;
            }
            catch (Exception e)
            {
                AMPLogManager.error("Configuración - Desvinculación de vehículo fallida. Error: " + e.getMessage());

                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            // Generic failure text, replaced for token, connection or server errors.
            String message = LanguageManager.getText("DisenrollingErrorMessage");

            dismissProgressDialog();

            if (result != null)
            {
                if (result instanceof TokenException)
                    message = LanguageManager.getText("CannotValidateCredentials");

                if (result instanceof IOException)
                    message = LanguageManager.getText("CannotDisenrollBecauseOfConnection");

                if (result instanceof SoapException)
                    message = LanguageManager.getText("CannotDisenrollBecauseOfServer");

                AMPLogManager.error(result.getMessage());

                showAlertDialog(LanguageManager.getText("DisenrollingTitle"), message);
            }
            else
            {
                // The enrolment flag is cleared only on success, so the disenrol item is hidden
                // the next time the screen is built.
                PreferencesManager.removePreference(ConfigActivity.this, "isEnroll");

                showAlertDialog(LanguageManager.getText("DisenrollingTitle"),
                                LanguageManager.getText("DisenrollingSuccessMessage"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // OK sends BACK_TO_LOGIN, closes any child started with
                                        // request code 1, then this screen.
                                        setResult(Common.ResultCodes.BACK_TO_LOGIN);
                                        finishActivity(1);
                                        finish();
                                        dialog.dismiss();
                                    }
                                });
            }
        }
    }

    class AsyncSendReport extends AsyncTask<File[], Void, Exception>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog(LanguageManager.getText("SendReport"), LanguageManager.getText("SendReportProgress"));
        }

        @Override
        protected Exception doInBackground(File[]... params)
        {
            Exception exception = null;

            try
            {
                File[] files = params[0];
                // The chosen log files are uploaded together, and any exception is returned for
                // onPostExecute.
                AMPLogManager.sendLogFiles(getApplicationContext(), files);
            }
            catch (Exception ex)
            {
                exception = ex;
            }

            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception)
        {
            // The progress dialog closes first; an alert follows only on error, and success shows
            // nothing more.
            dismissProgressDialog();

            String message = LanguageManager.getText("CannotSendAllData");

            if (exception != null)
            {
                // The same exception-to-message mapping as AsyncSendData, where a later match
                // overwrites an earlier one.
                if (exception instanceof SendDataException)
                    message = exception.getMessage();

                if (exception instanceof TokenException)
                    message = LanguageManager.getText("CannotValidateCredentials");

                if (exception instanceof IOException)
                    message = LanguageManager.getText("CannotSendBecauseOfConnection");

                if (exception instanceof SoapException)
                    message = LanguageManager.getText("CannotSendBecauseOfServer");

                AMPLogManager.error(exception.getMessage());

                showAlertDialog(LanguageManager.getText("SendReport"), message);
            }
        }
    }
	
}
