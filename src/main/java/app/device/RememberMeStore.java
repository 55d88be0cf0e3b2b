/*
 * Keeps a remembered login in the app's SharedPreferences: user name, password, a day count taken
 * from the session status, a passcode taken from the session token, and the save time. Methods
 * that change stored values also update AppMain.appRepository.rememberedUser so memory and storage
 * agree, and isValidPasscode checks against that in-memory copy. Most methods catch and log their
 * own exceptions, so a failure shows up as no change, null or false.
 */
package app.device;

import android.content.SharedPreferences;

import app.login.LoginSession;
import app.scanner.FileStorage;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

public class RememberMeStore {
	/**
	 * Written only by isRememberMeChecked, as a copy of the last value it read.
	 */
	private static boolean rememberMe=false;
	public static void saveRememberUser( LoginSession userData) {
		try{
			SharedPreferences pref = FileStorage.getPreferences();
			
			String tempUserName = pref.getString("remembereduserName", null);
			
			// Saving happens only when no user is stored yet, so an existing remembered user is
			// never overwritten; forgetRememberUser must run first to replace it.
			if(tempUserName == null){
			
				SharedPreferences.Editor editor =pref.edit();
		
				editor.putString("remembereduserName", userData.getUserName());
				editor.putString("remembereduserPassword", userData.getPassword());
				// The session status is stored as the remembered day count that
				// checkRememberMeExpiry compares against.
				editor.putInt("remembereduserDays", userData.getStatus());
				editor.putString("remembereduserPasscode", userData.getToken());
				editor.putLong("remembereduserTimestamp", System.currentTimeMillis());
				editor.putBoolean("rememberMeChecked", true);
				
				editor.commit();
			
				// keep the session's remembered user in sync
				AppMain.appRepository.rememberedUser = userData;  
			}
		}catch(Exception e){
			Services.fileOptions.logError(1, "Error in Saving Remember User data", e);
		}
	}
	
	/**
	 * Leaves rememberMeChecked in place, which only clearRememberMeFlag removes. It also removes
	 * the promo level and environment keys, which this class never writes.
	 */
	public static void forgetRememberUser() {
		try{
			SharedPreferences pref = FileStorage.getPreferences();
			SharedPreferences.Editor editor =pref.edit();
			
			editor.remove("remembereduserName");
			editor.remove("remembereduserPassword");
			editor.remove("remembereduserDays");
			editor.remove("remembereduserPasscode");
			editor.remove("remembereduserTimestamp");
			editor.remove("remembereduserPromoLevel");
			editor.remove("remembereduserEnvironment");		
			
			editor.commit();
			
		}catch(Exception e){
			Services.fileOptions.logError(1, "Error in Forgetting Remember User data", e);
		}
	}
	
	public static LoginSession loadRememberUser() {
		
		
		LoginSession response = null;
		try{
			SharedPreferences pref = FileStorage.getPreferences();
			
			String tempUserName = pref.getString("remembereduserName", null);
			String tempUserPassword = pref.getString("remembereduserPassword", null);
			
			// No stored name means nothing is remembered, and null is returned; a missing day
			// count becomes 0.
			if(tempUserName != null) {
				response = new LoginSession(tempUserName,tempUserPassword);
				
				response.setStatus(pref.getInt("remembereduserDays", 0));
				String passcode =pref.getString("remembereduserPasscode", null); 
				
				response.setToken(passcode);
				
			}
		}catch (Exception e) {
			Services.fileOptions.logError(1, "Error in Retrieving Remember User data", e);
		}
		
		return response;
	}
	
	public static boolean isPasscodeStored() {
		
		try{
			SharedPreferences pref = FileStorage.getPreferences();
			
			String tempUserName = pref.getString("remembereduserName", null);
			String tempPasscode = pref.getString("remembereduserPasscode", null);
			
			// Both name and passcode must exist; a passcode left behind without a name does not
			// count.
			if(tempUserName != null && tempPasscode != null)
				return true;
		}catch(Exception e){
			Services.fileOptions.logError(1, "Error in isPasscodeEnabled", e);
		}
		
		return false;
	}
	
	public static void clearPasscode( ) {
		updatePasscode(null);
	}
	
	public static void clearRememberMeFlag(){
			
		SharedPreferences pref = FileStorage.getPreferences();
		pref.edit().remove("rememberMeChecked").commit();
	}
	
	public static boolean isRememberMeChecked(){
		
		SharedPreferences pref = FileStorage.getPreferences();
		rememberMe =pref.getBoolean("rememberMeChecked", false); 
		return rememberMe;
		
		
	}
	
	
	/**
	 * Does nothing unless a user is stored, and null removes the passcode key instead of storing
	 * null. The in-memory copy is updated after the commit, so if rememberedUser is null the
	 * exception is logged but the preference change stays.
	 */
	public static void updatePasscode( String passcode ) {
		try{
			SharedPreferences pref = FileStorage.getPreferences();

			String tempUserName = pref.getString("remembereduserName", null);
			
			if(tempUserName != null){
				SharedPreferences.Editor editor =pref.edit();
			
				if(passcode != null)
					editor.putString("remembereduserPasscode", passcode);
				else{
					editor.remove("remembereduserPasscode");}
				
				editor.commit();
				
				// keep the session's remembered user in sync
				AppMain.appRepository.rememberedUser.setToken(passcode);
			}
		}catch(Exception e){
			Services.fileOptions.logError(1, "Error in updateDaysToRemember", e);
		}
	}
	
	public static void setDaysToRemember( int numDays) {
		try{
			SharedPreferences pref = FileStorage.getPreferences();

			String tempUserName = pref.getString("remembereduserName", null);
			int tempDays = pref.getInt("remembereduserDays", 0 ); 
			
			// Writes only when a user is stored and the value differs, so setting the same count
			// again causes no commit.
			if(tempUserName != null & tempDays != numDays){
				SharedPreferences.Editor editor =pref.edit();
			
				editor.putInt("remembereduserDays", numDays);
				
				editor.commit();
				if (AppMain.appRepository != null) {
					AppMain.appRepository.rememberedUser.setStatus(numDays);
				}
			}

		}catch(Exception e){
			Services.fileOptions.logError(1, "Error in updateDaysToRemember", e);
		}
	}
	
	public static void checkRememberMeExpiry() {
		
		try{
			SharedPreferences pref = FileStorage.getPreferences();
			int tempSavedDays = pref.getInt("remembereduserDays", 0);
			
			long timeStamp = pref.getLong("remembereduserTimestamp", 0);
			// Whole days since the save time, by integer division. Example: 7 days saved and 8.5
			// days elapsed gives 8, and 7 < 8 forgets the user; at 7.9 days elapsed is 7 and the
			// user is kept. With no saved timestamp the default 0 makes the elapsed count very
			// large.
			int  elapsedDays = (int) ((System.currentTimeMillis() - timeStamp) / (1000L * 60L * 60L * 24L)	);
			
			if(tempSavedDays < elapsedDays){
				forgetRememberUser();
			}
		}catch(Exception e){
			Services.fileOptions.logError(1, "checkRememberMeExpiry", e);
		}
		
	}
	
	public static boolean isValidPasscode(String passcode){
		try{
			// Compares against the in-memory remembered user, not the preferences; a null passcode
			// throws inside the try and yields false.
			if(AppMain.appRepository.rememberedUser != null && passcode.equals(AppMain.appRepository.rememberedUser.getToken()))
				return true;
		}catch (Exception e) {
			Services.fileOptions.logError(1, "Exception in isValidPasscode",e);
		}
		return false;
		
	}

}
