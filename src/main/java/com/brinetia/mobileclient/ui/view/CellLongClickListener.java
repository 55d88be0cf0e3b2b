/*
 * Handles a long press on an editable cell's text view by clearing any active edit cell, then
 * either selecting the row and posting a task to enter edit mode later, or, when the row is
 * already selected, opening the cell's editor at once and recording its row and column.
 */
package com.brinetia.mobileclient.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ViewSwitcher;

import app.flow.step.InputMode;

import java.util.List;

class CellLongClickListener implements View.OnLongClickListener {

        final FormTableAdapter outer;
        final int row;
        final ViewSwitcher switcher;
        final InputMode inputMode;
        final int column;

        CellLongClickListener(FormTableAdapter outer, int row, ViewSwitcher switcher, InputMode inputMode, int column) {
            this.outer = outer;
            this.row = row;
            this.switcher = switcher;
            this.inputMode = inputMode;
            this.column = column;
        }

        @Override
        public boolean onLongClick(View v) {
            // Cleared first so that a rebind during the refresh does not reopen an earlier editor,
            // since styleCell shows the editor for the cell matching editRow and editColumn.
            outer.editRow = -1;
            outer.editColumn = -1;

            List<String> currentRow = outer.model.getRows().get(row);
            // was row already selected?
            boolean rowAlreadySelected = (currentRow.get(0).equals(outer.model.selectedValue) && row == outer.model.selectedRow);
            if (!rowAlreadySelected) {
                // select the row first, then start editing once the list has been refreshed
                outer.model.selectedValue = currentRow.get(0);
                outer.model.selectedRow = row;
                outer.notifyDataSetChanged();
                // Posting defers startEditMode to a later main-thread message instead of running
                // it inside this callback.
                Handler h = new Handler(Looper.getMainLooper());
                PostSelectRunnable runnable = new PostSelectRunnable(this);
                h.post(runnable);
            } else {
                outer.startEditMode(switcher, inputMode);
                // Set after startEditMode, so its log line prints -1 for both values.
                outer.editRow = row;
                outer.editColumn = column;
            }

            // Returning true consumes the long press.
            return true;
        }
    }
