/*
 * Builds a LocationCaptureDialog linked to a LocationFinder and picks its capture state from which
 * location providers are enabled. Callers must set both the LocationManager and the LocationFinder
 * first, or the plain base dialog is returned. The finder and the dialog then refer to each other:
 * the finder holds the dialog, and the dialog uses the finder as its callback.
 */
package com.brinetia.mobileclient.screens

import android.app.Dialog
import android.location.LocationManager
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.device.LocationFinder

class LocationDialogFragment : DialogFragment()
{
    private lateinit var locationManager : LocationManager
    private lateinit var locationUtil : LocationFinder
    
    fun setLocationManager(locationManager : LocationManager)
    {
        this.locationManager = locationManager
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // These isInitialized checks avoid an UninitializedPropertyAccessException when either
        // setter was skipped.
        if(::locationManager.isInitialized && ::locationUtil.isInitialized)
        {
            val dialog = LocationCaptureDialog(context)
            
            // mode 2 when both providers are off, otherwise mode 1
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                // isAllowStale is passed unchanged in both branches, so only the state number
                // depends on the providers.
                dialog.setCaptureState(2, locationUtil.isAllowStale)
            }
            else
            {
                dialog.setCaptureState(1, locationUtil.isAllowStale)
            }
            
            locationUtil.setDialog(dialog)
            dialog.setCallback(locationUtil)
            
            return dialog
        }
        
        return super.onCreateDialog(savedInstanceState)
    }
    
    fun setLocationUtil(locationUtil : LocationFinder)
    {
        this.locationUtil = locationUtil
    }
    
    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
