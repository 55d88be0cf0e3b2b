/*
 * Wrappers over android.util.Log that emit nothing unless FeatureFlags.featureEnabled is true,
 * writing to the MCError, MCTag or MCDebug tags.
 */
package app.scanner;

import android.util.Log;

public class DiagnosticLog {
	/**
	 * Level 1 logs as an error, 2 as debug and 3 as info; any other level is dropped without
	 * output.
	 */
	public static void log(int level, String m,Throwable t ) {
		if (!FeatureFlags.featureEnabled) return;
		switch (level) {
			case 2:
				Log.d("MCDebug",m, t);
			break;
			case 3:
				Log.i("MCTag", m, t);
			break;
			case 1:
				Log.e("MCError", m, t);
			break;
		
		}
	}
  
  public static void logError(String s) {
      if (!FeatureFlags.featureEnabled) return;
      Log.e("MCError",s);
  }
  
  public static void logTaggedError(String s) {
      if (!FeatureFlags.featureEnabled) return;
      Log.e("MCTag",s);
  }
  
  /**
   * Takes the class and method names from element 2 of the current stack trace; the flag check
   * happens inside logError.
   */
  public static void logWithCaller(String s) {
      String callingMethod = Thread.currentThread().getStackTrace()[2].getMethodName();
      DiagnosticLog.logError(Thread.currentThread().getStackTrace()[2].getClassName()+" "+ callingMethod + " " + s);    
  }
  
  public static void logException(String s,Throwable t) {
      if (!FeatureFlags.featureEnabled) return;
      Log.e("MCError", s, t);
  } 
  
  
	
}
