/*
 * Shows an AboutDialog stretched to the full screen width. The IS_INVOKED_FROM_APP argument tells
 * the dialog whether it was opened from the app.
 */
package com.brinetia.mobileclient.screens

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

public class FullWidthDialogFragment : DialogFragment()
{
    private var invokedFromApp: Boolean = false
    
    override fun onStart()
    {
        super.onStart()
        
        //set dialog with full width
        dialog!!.window?.apply {
           // On a display 1080 pixels wide, the dialog window becomes 1080 pixels wide.
           attributes = attributes.apply {
                width = resources.displayMetrics.widthPixels
            }
        }
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        arguments?.let {
            // This defaults to false when the key or the whole bundle is absent.
            invokedFromApp = it.getBoolean("IS_INVOKED_FROM_APP", false)
        }
        
        return AboutDialog(context, invokedFromApp)
    }
    
    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
