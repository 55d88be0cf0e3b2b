package com.brinetia.mobileclient.screens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.comm.status.ServerStatus;
import app.login.ClientSession;
import app.marker.Marker;
import app.marker.Messages;
import app.cache.list.SessionTracer.TraceCategory;
import app.cache.list.SessionTracer.TraceFileOption;
import app.util.Services;
import app.util.StringUtils;
import app.scanner.FileStorage;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.NotificationMessage;

import java.util.ArrayList;

/**
 * Preference screen that mirrors the session tracer's settings. While it is resumed, every
 * preference change is pushed back to the tracer.
 */
public class TracePreferences extends PreferenceActivity implements Marker, SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference traceOptionsPref;
	private EditTextPreference howManyPref;
	private CheckBoxPreference traceAppExecPref;
	private CheckBoxPreference traceCommPref;
	private CheckBoxPreference traceFilePref;
	private CheckBoxPreference traceMiscPref;
	private CheckBoxPreference traceSqlPref;
	private ListPreference traceFileOptionsPref;
	private CheckBoxPreference suspendTracingPref;
	
	/**
	 * Check if we are launched from a status bar notification.
	 */
	private void handleNotificationLaunch()
	{
		// Only a notification launch redirects. The screen then hands off to the message screens
		// and closes itself.
		if ( getIntent().getBooleanExtra("LAUNCH_FROM_NOTIFICATION", false) )
		{
			AppMain.setPendingCount(0);
			
			// try to set up the intent to open the new message, if the id is in the intent:
			Intent intent =  new Intent(this, NotificationMessageCenterScreen.class);

			// With no id, or if loading fails or throws, the message center intent built above is
			// used.
			String nid = getIntent().getStringExtra("NOTIF_ID");
			if ( ! StringUtils.isEmpty(nid) ) {
				NotificationMessage msg = new NotificationMessage(nid, "U");
				try {
					ServerStatus status = AppMain.appRepository.client.getNotification(msg);
					if ( status == ServerStatus.OK ) {
						// set up the message detail screen intent, if we got the msg from the server:
						intent = new Intent(this, NotificationMessageDetailScreen.class);
						intent.putExtra("NOTIFICATION_MSG", msg);
					}
				} catch (Exception x) {
					Services.fileOptions.logError(1, TracePreferences.class.getName() + ":launchActivityCenter " , x);						
				}
			}
			
			startActivity(intent);
			finish(); 
		}
	}
	
	/**
	 * Attach the private vars to their actual preferences.
	 */
	private void bindPreferences() {
		suspendTracingPref = (CheckBoxPreference)findPreference("suspend_tracing_key");
		traceAppExecPref= (CheckBoxPreference)findPreference("trace_app_exec_key");
    	traceCommPref = (CheckBoxPreference)findPreference("trace_comm_oper_key");
    	traceFilePref = (CheckBoxPreference)findPreference("trace_file_oper_key");
    	traceMiscPref = (CheckBoxPreference)findPreference("trace_misc_oper_key");
    	traceSqlPref  = (CheckBoxPreference)findPreference("trace_sql_oper_key");
    	howManyPref   = (EditTextPreference)findPreference("trace_how_many_key");
    	traceOptionsPref = (ListPreference) findPreference("trace_options_key");
    	traceFileOptionsPref = (ListPreference)findPreference("trace_file_options_key");
	}
	
	/**
	 * Set preference titles from the translations table.
	 */
	private void setPreferenceTitles()
	{
        suspendTracingPref.setTitle(Messages.getScopedText(0,"SuspendTracing"));
        traceAppExecPref.setTitle(Messages.getScopedText(0,"AppExec"));
        traceCommPref.setTitle(Messages.getScopedText(0,"Communications"));
        traceFilePref.setTitle(Messages.getScopedText(0,"FileOperations"));
        traceMiscPref.setTitle(Messages.getScopedText(0,"MiscOperations"));
        traceSqlPref.setTitle(Messages.getScopedText(0,"SqlOperations2"));
        traceOptionsPref.setTitle(Messages.getScopedText(0,"OptionsText"));
        traceFileOptionsPref.setTitle(Messages.getScopedText(0,"TraceFileOption"));
        howManyPref.setTitle(Messages.getScopedText(0,"HowMany"));
        
        // Need to set entries here.
        CharSequence[] fileOps = { Messages.getScopedText(0,"OverwriteText"), Messages.getScopedText(0,"AppendText"), Messages.getScopedText(0,"NextNumber"), Messages.getScopedText(0,"RenameOld")};
        traceFileOptionsPref.setEntries(fileOps);
        // Index 0 is the write-to-file option that loadTraceSettings selects when the tracer's
        // count is 0.
        CharSequence[] traceOps = {Messages.getScopedText(0,"TraceWriteToFile"), Messages.getScopedText(0,"KeepOnlyFinalEvents")};
        traceOptionsPref.setEntries(traceOps);

	}
	
	
	/**
	 * Attach a sharedpreferences listener (this activity) so we get a callback whenever settings change.
	 */
	private void registerPrefListener()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Save current activity to prefs file, so it will show up with the next app start.
	 */
	private void saveLastActivity() {	
		SharedPreferences.Editor editor = FileStorage.getPreferences().edit();
	    editor.putString("lastActivity",  TracePreferences.class.getName());
	    editor.commit();		
	}

	/**
	 * Load trace settings into the preferences from current session.
	 */
	private void loadTraceSettings()
	{
		ClientSession appRep = AppMain.appRepository;
		// load up settings from the tracer
		suspendTracingPref.setChecked( ! appRep.tracer.isEnabled());
		traceAppExecPref.setChecked(appRep.tracer.isTypeEnabled(TraceCategory.Application));
		traceCommPref.setChecked(appRep.tracer.isTypeEnabled(TraceCategory.Comm));
		traceFilePref.setChecked(appRep.tracer.isTypeEnabled(TraceCategory.File));
		traceMiscPref.setChecked(appRep.tracer.isTypeEnabled(TraceCategory.Operations));
		traceSqlPref.setChecked(appRep.tracer.isTypeEnabled(TraceCategory.SQL));
		
		// A count of 0 means trace to file. A non-zero count means keep only that many final
		// events, so the count is editable.
		int howMany = appRep.tracer.getLines();		
		if ( howMany == 0 )
		{
			traceOptionsPref.setValueIndex(0); // write to file
			howManyPref.setEnabled(false);
		} else {
			traceOptionsPref.setValueIndex(1); // keep only final events
			howManyPref.setEnabled(true);
			howManyPref.setText(String.valueOf(howMany));
		}
		
		traceOptionsPref.setSummary(traceOptionsPref.getEntry());
		// Selects the list value by the tracer's file option ordinal. This relies on the entry
		// order set in setPreferenceTitles.
		traceFileOptionsPref.setValueIndex(appRep.tracer.getFileOption().ordinal()); 
		traceFileOptionsPref.setSummary(traceFileOptionsPref.getEntry());
	}

	/**
	 * Unregister the shared preference listener. (Can be called if the user backpresses out or home key.)
	 */
	private void unregisterPrefListener()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Update the session tracer with the current trace options.
	 */
	private void applyTraceSettings()
	{
		ArrayList<TraceCategory> categoryList = new ArrayList<TraceCategory>();

		if ( traceAppExecPref.isChecked() )
		categoryList.add(TraceCategory.Application);
		
		if ( traceCommPref.isChecked() )
		categoryList.add(TraceCategory.Comm);
		
		if ( traceFilePref.isChecked() )
		categoryList.add(TraceCategory.File);
		
		if ( traceMiscPref.isChecked() )
		categoryList.add(TraceCategory.Operations);
		
		if ( traceSqlPref.isChecked() )
		categoryList.add(TraceCategory.SQL);
		
		// Inverted again: suspended tracing is passed to the tracer as enabled = false.
		boolean enabled = ! suspendTracingPref.isChecked();

		int howMany = 0;
		String selectedValue = traceOptionsPref.getValue();
		// A "FILE" value (any case) leaves howMany at 0. A null value falls into the else branch.
		if (selectedValue != null && traceOptionsPref.getValue().equalsIgnoreCase("FILE"))
		{
			// If "trace to file" selected, how many = 0, cannot edit how many
			howManyPref.setEnabled(false);
		}
		else 
		{
			// "only final messages" selected, how many is editable.
			howManyPref.setEnabled(true);
			// An unset or non-numeric count leaves howMany at 0.
			if (howManyPref.getText() != null) {
				try {
					howMany = Integer.parseInt(howManyPref.getText());
				} catch (NumberFormatException x) {
					howMany = 0;
				}
			}
		}
		traceOptionsPref.setSummary(traceOptionsPref.getEntry());
		traceFileOptionsPref.setSummary(traceFileOptionsPref.getEntry());

		TraceCategory [] categoryArray = new TraceCategory[categoryList.size()];
		categoryList.toArray(categoryArray);

		// The stored list value is parsed as an index into TraceFileOption.values(), so "2"
		// selects the third constant.
		AppMain.appRepository.tracer.configure(enabled, categoryArray, howMany, TraceFileOption.values()[Integer.parseInt(traceFileOptionsPref.getValue())]);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The XML must be inflated before binding, and binding must come before titles and
	    // loading, which use the bound fields.
	    addPreferencesFromResource(R.xml.tracepreferences);
	    bindPreferences();
	    setPreferenceTitles();
	    // Runs before onResume registers the listener, so the values set while loading do not
	    // trigger applyTraceSettings.
	    loadTraceSettings();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the notification check in onResume reads the newest
		// extras.
		setIntent(intent);		// make sure they're consistent
	}

	@Override
	public void onPause() {
		super.onPause();
		// Changes made while paused are not applied to the tracer until the listener is registered
		// again.
		unregisterPrefListener();
		saveLastActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// If we are no longer connected/logged on, just finish and return to the connect screen.
		if ( ClientSession.pendingCommConfig != null || ClientSession.urlLaunchApp != null ) {
			finish();		// connection lost, bail out
			return;
		}
		
		handleNotificationLaunch();
		registerPrefListener();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change reapplies the whole set of settings, whichever key changed.
		applyTraceSettings();
	}

	
	
}
