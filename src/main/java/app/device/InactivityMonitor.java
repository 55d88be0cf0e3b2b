/*
 * Background thread that wakes every ten seconds and checks how long it has been since the last
 * recorded activity. Past the lock timeout it starts a passcode screen, the MCOktaLogin screen or
 * the standard login, chosen in that order by what is stored. Past the logoff timeout it clears
 * web cookies, marks the session timed out, asks the current screen to log off and ends. Screens
 * call recordActivity to reset the idle clock, and stopMonitor ends the loop.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import app.login.UserRole;
import app.marker.Marker;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.MCOktaLogin;
import com.brinetia.mobileclient.screens.PasscodeEntry;

public class InactivityMonitor extends Thread implements Marker {
	
	/**
	 * Volatile because stopMonitor clears it from a different thread than the one running the
	 * loop.
	 */
	private volatile boolean running = false;

	private long lockTimeoutSeconds = 1L; // Defaults
	/**
	 * Starts at 1 second, so until setLogoffTimeoutSeconds changes it, more than one second of
	 * idleness passes the logoff time test.
	 */
	private long logoffTimeoutSeconds = 1L; // Defaults	
	private volatile long lastActivityMillis = System.currentTimeMillis();

	private Thread runnerThread;
	
	/**
	 * Static, so lock state is shared by all monitor instances, and the constructor resets both
	 * flags. While lockShowing is true, recordActivity ignores calls and no second lock screen is
	 * launched.
	 */
	private static boolean lockShowing = false;
	private static volatile boolean lockRequested = false;

	public InactivityMonitor() {
		lockShowing = false;
        lockRequested = false;
        setPriority(MAX_PRIORITY);
		
		// Falls back to 0, which turns off the timeout lock, when no security profile is loaded.
		lockTimeoutSeconds = 0L;
		if ( AppMain.appRepository != null && AppMain.appRepository.securityProfile != null) { 
			lockTimeoutSeconds = AppMain.appRepository.securityProfile.deviceInactivitySeconds;
		}
	}
	
	public void stopMonitor() {
		try {
			running=false; 
			// The interrupt wakes the thread from its ten-second sleep; the loop catches the
			// InterruptedException, and the cleared flag then ends it.
			if (runnerThread != null && runnerThread.isAlive())
			  runnerThread.interrupt();
		}catch(Exception e){}
		
		running=false; 
	}
	
	private void saveLastActivity() {
		
		// Stores PasscodeEntry's class name under lastActivity, so the preference names the lock
		// screen that was just launched.
		SharedPreferences pref =FileStorage.getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("lastActivity", PasscodeEntry.class.getName());
		editor.commit();
	}
	
	
	/**
	 * Call this to inform the monitor you did something on the device. It just
	 * updates the last time the device was used.
	 */
	public void recordActivity() {
		if(!lockShowing)
		this.lastActivityMillis = System.currentTimeMillis();
	}

	@Override
	public void run() {
		runnerThread=Thread.currentThread();
		// Re-reads the timeout from the security profile, so a value given to
		// setLockTimeoutSeconds before the thread starts is replaced here.
		lockTimeoutSeconds = 0L;
		if ( AppMain.appRepository != null && AppMain.appRepository.securityProfile != null) { 
			lockTimeoutSeconds = AppMain.appRepository.securityProfile.deviceInactivitySeconds;
         }
		this.running=true;
		boolean enforceWeblogoff= AppMain.appRepository.securityProfile.enforceWebLogoff;
		// enforce settings from webapp only if flag set or user is Admin
		boolean enforceInactivity = enforceWeblogoff || AppMain.appRepository.getCurrentUser().hasLicenseMode(UserRole.MCAdministrator);
		
		// isAlive is true only after start(), so calling run directly on this object skips the
		// loop.
		while (this.isAlive() && this.running) {
			try{
				if (AppMain.currentActivity != null && ((lockRequested && !lockShowing) || 
						(lockTimeoutSeconds > 0L && !lockShowing && (System.currentTimeMillis() - lastActivityMillis) > (lockTimeoutSeconds * 1000L)))) {
					lockShowing = true;
					Intent intent;
					Context ctx = AppMain.currentActivity.getApplicationContext();
					// A stored passcode takes priority over either login screen.
					if (RememberMeStore.isPasscodeStored()) {
						intent = new Intent(ctx, PasscodeEntry.class);
						intent.putExtra("CHECKPIN", true);
						intent.putExtra("LOCKEDOUT", true);
						AppMain.currentActivity.startActivity(intent);
						saveLastActivity();
					} else {
						String OktaUrl = AppMain.appRepository.oktaUrl;
						String Okastate = AppMain.appRepository.oktaState;
						if (!StringUtils.isEmpty(OktaUrl)&& !StringUtils.isEmpty(Okastate)) {
							intent = new Intent(ctx, MCOktaLogin.class);
							intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeInactivity);
							AppMain.currentActivity.startActivity(intent);
						} else {
							intent = new Intent(ctx, MCLogin.class);
							intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeInactivity);
							AppMain.currentActivity.startActivity(intent);
						}
					}
				}


				// Logoff applies when enforcement is on or the login mode is neither 2 nor 3; with
				// logoffTimeoutSeconds at 0 it never applies.
				if( logoffTimeoutSeconds > 0L && ( enforceInactivity || !( AppMain.appRepository.loginMode == 2 || AppMain.appRepository.loginMode == 3 ) ) ){
					if(logoffTimeoutSeconds > 0L && System.currentTimeMillis() - lastActivityMillis > (logoffTimeoutSeconds * 1000L)) {
						// If a screen other than an MCActivity is in front, running is cleared
						// without a logoff, so the loop exits after its next sleep.
						if(AppMain.currentActivity != null) {
							this.running=false;
							if(AppMain.currentActivity instanceof MCActivity) {
								CookieManager cookieManger = CookieManager.getInstance();
								cookieManger.removeAllCookie();
								this.running=false;
								AppMain.sessionTimedOut = true;
								AppMain.currentActivity.sendLogoffMessage();
								// Leaves at once, so the thread does not sleep or poll again after
								// asking for logoff.
								break;
							}
						}
					}
				}

				Thread.sleep(10000L);
				if (AppMain.deviceInfo.isLoggingEnabled())
					Services.fileOptions.logError( 3,"++++++++++++++++++++++++++++++++++++++ TimeOut still alive++++++++++++++++++++++++++++++++++++", null);

			}
			catch(Exception exc){
				// Any exception, including the interrupt from stopMonitor, is logged only when
				// logging is enabled, and the loop then rechecks running.
				if(AppMain.deviceInfo.isLoggingEnabled())
					Services.fileOptions.logError( 1,Messages.getString(0,"Error")  , exc);
			}
		}

		
	}

	/**
	 * The Long is unboxed on assignment, so a null argument throws NullPointerException.
	 */
	public void setLogoffTimeoutSeconds(Long logoffTimeoutSeconds) {
		this.logoffTimeoutSeconds = logoffTimeoutSeconds;
		
	}
	
	public void setLockTimeoutSeconds(Long lockTimeoutSeconds) {
		this.lockTimeoutSeconds = lockTimeoutSeconds;
		
	}

}
