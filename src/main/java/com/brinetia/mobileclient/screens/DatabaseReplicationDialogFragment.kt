/*
 * Shows a dialog that cannot be cancelled, from which the user starts a database replication. A
 * checkbox can force a full replication. onCreateDialog gets an AlertDialog from
 * ProgressDialogHelper and inflates the database layout into it. It then wires the Replicate
 * button to DbReplicationHelper, passing in the checkbox state.
 */
package com.brinetia.mobileclient.screens

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.marker.Messages
import com.brinetia.mobileclient.appmain.AppMain
import com.brinetia.mobileclient.honeywell.R

class DatabaseReplicationDialogFragment : DialogFragment()
{
    init {
        // Back presses and taps outside the dialog do not dismiss it, so the user leaves through
        // its buttons.
        isCancelable = false
    }
    
    private fun createDialog() : AlertDialog
    {
        var alertDialogBuilder =  ProgressDialogHelper.createDialogBuilder(context).create()

        val content = View.inflate(context, R.layout.database, null)

        val replicationCheckBox = content.findViewById<CheckBox>(R.id.fullDBRepCheckbox)!!

        replicationCheckBox.setText(Messages.get(0, "LocalDB_ForceFullRep"))

        // Users without admin features still see the full-replication option but cannot change it.
        replicationCheckBox.isEnabled = AppMain.appRepository.canUseAdminFeatures()

        replicationCheckBox.setText(Messages.get(0, "LocalDB_ForceFullRep"))

        alertDialogBuilder.setView(content)

        alertDialogBuilder.setTitle("Database Replication")

        // The checkbox is read when the button is pressed, not when the dialog is built.
        alertDialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, Messages.get(0, "Replicate"), { dialog, i -> DbReplicationHelper.startDbReplication(
            replicationCheckBox.isChecked)})

        alertDialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getText(android.R.string.cancel, "Cancel")) { _, _ -> alertDialogBuilder.dismiss() }

        return alertDialogBuilder
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        return createDialog()
    }
    
    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
