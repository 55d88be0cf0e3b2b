/*
 * Runs one location capture. It listens to the network and GPS providers, keeps the fix with the
 * smallest accuracy radius, and ends the capture when that fix is accurate enough, the timer
 * expires, the user cancels or starting fails. Each ending goes through stopAndReport, which
 * unregisters the listener, stops the timer, dismisses the dialog and posts a numeric result to
 * ClientAppScreenImpl; only a success stores the fix in the app repository. setDialog must be
 * called before cancel, because the cancel path dismisses the dialog without a null check.
 */
package app.device;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.cache.list.SessionTracer;
import app.flow.step.GpsAccuracy;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.LocationCaptureDialog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {

	private  LocationManager locationManager;
	private  Location bestLocation=null;
	private  Timer timeoutTimer;
	/**
	 * Zero or less starts no timer, so the capture then ends only on enough accuracy or on cancel.
	 */
	private int timeoutSeconds=0;
	private  boolean capturing=false;
	private  LocationCaptureDialog dialog=null;
	private boolean timedOut=false;
	private boolean cancelled = false;
	/**
	 * Only stored and exposed through isAllowStale; the capture logic never reads it.
	 */
	private boolean allowStale = false;
	
	private GpsAccuracy accuracyLimit;
	
	public LocationFinder(int secondsToTimeout, GpsAccuracy accuracy,  boolean stale, LocationManager locmgr){
		timeoutSeconds=secondsToTimeout;
		accuracyLimit=accuracy;
		allowStale=stale;
		locationManager=locmgr;
	}
	
	//Use this helper method to determine if we make further attempts to acquire a more accurate location
	private boolean isAccurateEnough(Location aLocation) {
		// With no limit, no fix counts as accurate enough. Example: a max distance of 50 and a fix
		// accuracy of 35 m stop the capture.
		if(accuracyLimit != null)
			return aLocation.getAccuracy() <= accuracyLimit.getMaxDistance();
		return false;
	}
	
	
	/**
	 * Runs on the Timer's own thread; setting timedOut before stopAndReport makes a capture that
	 * still holds a fix report 1 instead of 0.
	 */
	private class TimeoutTask extends TimerTask {

		@Override
		public void run() {
	
			timedOut=true;
			stopAndReport();
			
		}
		
	}
	
	private LocationListener locationListener = new LocationListener() {
		   public void onLocationChanged(Location loc){
					   	 // The first fix is kept as it is; later ones replace it only when their
					   	 // accuracy radius is smaller or equal.
					   	 if (bestLocation == null)
				             bestLocation = loc;
				    else 
				    	bestLocation = betterLocation(bestLocation, loc);
				            
			            if(isAccurateEnough(bestLocation))
                            stopAndReport();
			}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	  };
	
	
	/**
	 * Synchronized and guarded by capturing, so when the timer, a fix and a cancel race, only the
	 * first call reports; later calls post nothing unless cancelled is set.
	 */
	private  synchronized void stopAndReport() {

		if(capturing) {
			capturing = false;
	
			locationManager.removeUpdates(locationListener);
		
			if(timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer.purge();
				}
				
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
				
			// Result codes are checked in this order: 3 cancelled, 2 no fix at all, 1 timer
			// expired, 0 success. A timeout that holds a fix still reports 1, and that fix is not
			// saved.
			if(cancelled) {
				dialog.dismiss();
				ClientAppScreenImpl.postResult(Integer.valueOf(3)); // cancelled
			}else if (bestLocation == null){
				ClientAppScreenImpl.postResult(Integer.valueOf(2)); // no location
			}else if(timedOut){
				ClientAppScreenImpl.postResult(Integer.valueOf(1)); // timed out
			}else {		
			if(bestLocation != null)
				saveLocation(bestLocation);
			ClientAppScreenImpl.postResult(Integer.valueOf(0)); // success
			}
		}else {  //Just in case cancel pressed before we kick off the listener...
			if(cancelled) {
				dialog.dismiss();
				ClientAppScreenImpl.postResult(Integer.valueOf(3)); // cancelled
			}
		}
		
	}
	
	public void startUpdates() {
		
		// Set before the listener is registered so that stopAndReport acts on a fix that arrives
		// at once.
		capturing = true;
		
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);		

		
		try {
			// Both providers feed the same listener with no minimum time or distance, so every
			// update is compared. A disabled provider is skipped; if both are disabled, only the
			// timer or cancel can end the capture.
			if( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ){
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);
			}
			if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
			}

			//Kick off a timer to cancel the capture after the requested time
			if(timeoutSeconds > 0) {
				timeoutTimer = new Timer();
				// Example: 30 seconds schedules the task once, after 30000 ms.
				timeoutTimer.schedule(new TimeoutTask(), timeoutSeconds*1000);
			}
		}catch(SecurityException se) {
			Services.fileOptions.logError( 1, "Security Exception in starting GPS", se);
			AppMain.appRepository.tracer.traceFormatted( SessionTracer.TraceCategory.Operations, "Security Exception in starting GPS : %s",se.getLocalizedMessage());
			stopAndReport();
		} 

	}
	
    /**
     * Example: fixes with accuracy 25 m and 10 m give the 10 m one; on a tie the second argument,
     * the newer fix, wins.
     */
    private static Location betterLocation(Location location1, Location location2) {
    	   if(location1.getAccuracy() < location2.getAccuracy()){
    		   return location1;
    	   }else{
    		   return location2;
    	   }
    }

	public  boolean isAllowStale() {
		return allowStale;
	}

	private  void saveLocation(  Location location) {
		// Capture time is the current moment and location time is the fix's own timestamp, both
		// formatted in local time with the same pattern.
		AppMain.appRepository.location.setCaptureTime(Services.dateFormatter.formatLocalWith(new Date(), "yyyy-MM-dd'T'HH:mm:ssz"));
		AppMain.appRepository.location.setAccuracy(String.valueOf(location.getAccuracy()));
		AppMain.appRepository.location.setAltitude(String.valueOf(location.getAltitude()));
		AppMain.appRepository.location.setLatitude(location.getLatitude());
		AppMain.appRepository.location.setLongitude(location.getLongitude());			
		AppMain.appRepository.location.setLocationTime(Services.dateFormatter.formatLocalWith(new Date(location.getTime()), "yyyy-MM-dd'T'HH:mm:ssz"));
	}

	public  void cancel() {
		
		// Setting the flag first makes stopAndReport post 3 whether or not a capture is running.
		cancelled = true; 
		stopAndReport();

	}

	public  void setDialog(LocationCaptureDialog dlg) {
     this.dialog = dlg;
	}

}
