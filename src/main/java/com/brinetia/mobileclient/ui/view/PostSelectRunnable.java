/*
 * Runs the deferred half of a long press that first had to select the row, on the main thread. It
 * opens the editor for the listener's switcher, then records that cell's row and column.
 */
package com.brinetia.mobileclient.ui.view;

    class PostSelectRunnable implements Runnable {
        final CellLongClickListener listener;

        PostSelectRunnable(CellLongClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.outer.startEditMode(listener.switcher, listener.inputMode);
            listener.outer.editRow = listener.row;
            listener.outer.editColumn = listener.column;
        }
    }
