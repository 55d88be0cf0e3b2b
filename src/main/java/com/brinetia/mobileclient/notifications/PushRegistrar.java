/*
 * Gets a Firebase instance-ID token asynchronously and, on success, stores it with the app version
 * in shared preferences and then registers it with the host on a background task. The
 * registrationId field carries the token between these steps; it starts as null, so
 * checkRegistrationStatus needs a completed fetchToken first. The host's reply sets the static
 * isMessagingEnabled flag.
 */
package com.brinetia.mobileclient.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import app.comm.status.ServerStatus;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class PushRegistrar {
   
	String registrationId = null;
    Context context;
    /**
     * Static and shared by all instances; it starts true and is switched off only by the host's
     * reply in checkRegistrationStatus.
     */
    public static boolean isMessagingEnabled = true;

    public PushRegistrar(Context context){
        this.context = context;
    }

    public void fetchToken(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if(!task.isSuccessful()) {
                    // On failure the user sees a toast and the error is logged; nothing is saved
                    // and no registration is attempted.
                    Toast.makeText(context, "Failed to retreive Firebase Messaging Token", Toast.LENGTH_SHORT).show();
                    Services.fileOptions.logError(1,"Failed to retreive Firebase Messaging Token",task.getException());
                } else {
                	registrationId =task.getResult().getToken();
                	// Saving runs before the host registration, so the token is kept even if that
                	// call fails.
                	saveRegistration();
                	checkRegistrationStatus();
                }
            }
        });
    }
    public void checkRegistrationStatus(){
		new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object... params) {
				 // Runs off the main thread. Any result other than UnrecognizedMessage, failures
				 // included, leaves messaging enabled.
				 ServerStatus result = AppMain.appRepository.client.registerNotification(registrationId);
				 if (result == ServerStatus.UnrecognizedMessage) {
					 isMessagingEnabled = false;
				 } else {
					 isMessagingEnabled = true;
				 }
				return null;
			}
		}.execute();
	}
    public void saveRegistration(){
    	final SharedPreferences prefs = getPreferences(context);
    	int appVersion = getAppVersion(context);
	    Services.fileOptions.logError(3, "Saving regId on app version " + appVersion,null);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("registration_id", registrationId);
	    editor.putInt("appVersion", appVersion);
	    // commit writes synchronously; its boolean result is not checked.
	    editor.commit();
    }    
    private static int getAppVersion(Context context) 
    {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Turned into an unchecked exception, so it propagates out of saveRegistration.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
    private SharedPreferences getPreferences(Context context) {
        // The preferences file is named after AppMainScreen, so any code that opens the same name
        // reads the same stored values.
        return context.getSharedPreferences(
                AppMainScreen.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
