/*
 * Handles the delete action, which removes either a file or a container. A `file` attribute is
 * resolved through FileUtils and deleted from disk. Otherwise a `target` attribute is resolved to
 * a container, and with neither attribute the container the action is running in is deleted.
 * Container deletion goes through the wire, and the action is completed in the finally block on
 * every path.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.File;
import java.util.Map;

public class DeleteAction extends Action {
    public DeleteAction(ActionManager mgr, final Action parent, final Map<String, String> attributes) {
        super(mgr, parent, attributes);
    }

    @Override
    public void run2(final Container currentContainer) {
        try {
            this.loadAttributes();
            Container target = null;

            // The `file` attribute takes precedence, so when both `file` and `target` are present
            // only the file is deleted.
            if (this.getProperties().hasAttribute("file")) {
                // delete file
                final FileUtils fu = new FileUtils();
                final File f = fu.resolveFile(this.getAttribute("file"));

                // A null resolution and a failed delete both fall through to the same info log, so
                // nothing is thrown for a missing file.
                if ((f != null) && (f.delete())) {
                    Logger2.info("Delete", "Delete File: " + f.getAbsolutePath());
                }
                else {
                    Logger2.info("Delete", "No file to delete: " + this.getAttribute("file"));
                }

                this.complete(currentContainer);
                target = null;
            } else if (this.getProperties().hasAttribute("target")) {
                // perform a standard delete
                target = this.resolveTarget();
            }
            else {
                // we delete this instead
                Logger2.debug("Delete", "Deleting active container '%s'.", currentContainer);
                target = currentContainer;
            }

            if (target != null) {
                // Wire errors are logged and swallowed, so the finally block still completes the
                // action.
                try {
                    ApplicationContext.getInstance().getWire().deleteContainer(target);
                }
                catch (final Exception exc) {
                    Logger2.error("Delete", exc, "There was an error deleting a container: %s: %s.", target.getPath(), exc.getMessage());
                }
            }
            else {
                Logger2.warn("Delete", "WARNING: 'delete' tag target (%s) did not evaluate to a valid container.  This could leave memory leaks!", this.getAttribute("target"));
            }
        } // end of try
        finally {
            this.complete(currentContainer);
        } // end of finally
    } // end of run
}
