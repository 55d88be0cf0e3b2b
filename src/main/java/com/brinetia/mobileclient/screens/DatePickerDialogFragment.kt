/*
 * Hosts a CustomDatePickerDialog that starts on the date given by the YEAR, MONTH and DAY
 * arguments. Callers set the listener and the min/max range only in fields, not in the arguments,
 * so they must set them before onCreateDialog runs.
 */
package com.brinetia.mobileclient.screens

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.brinetia.mobileclient.ui.CustomDatePickerDialog
import com.brinetia.mobileclient.ui.CustomDatePickerDialog.OnDateSetListener
import java.util.Calendar

class DatePickerDialogFragment : DialogFragment()
{
    private var year : Int = 0
    private var month : Int = 0
    private var day : Int = 0
    
    private var dateSetListener : OnDateSetListener? = null
    private var minDate : Calendar? = null
    private var maxDate : Calendar? = null
    
    fun setOnDateSetListener(listener : OnDateSetListener?)
    {
        dateSetListener = listener
    }
    
    init
    {
        // Style 0 is the normal dialog style, combined here with the platform dialog theme.
        super.setStyle(0, android.R.style.Theme_Dialog)
    }
    
    override fun onCreate(savedInstanceState : Bundle?)
    {
        // Bundle.getInt returns 0 for a missing key, and with no bundle at all the fields stay 0.
        arguments?.apply {
            year = getInt("YEAR")
            month = getInt("MONTH")
            day = getInt("DAY")
        }

        super.onCreate(savedInstanceState)
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        return CustomDatePickerDialog(context, dateSetListener, year, month, day).apply {
            // Both bounds are still null if setDateRange was never called.
            setDateRange(minDate, maxDate)
        }
    }
    
    fun setDateRange(minDate : Calendar, maxDate : Calendar)
    {
        this.minDate = minDate
        this.maxDate = maxDate
    }
    
    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
