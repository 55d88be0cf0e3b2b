/*
 * Exposes a FileOpener store and a root path that can be set and read.
 */
package app.session;

import app.device.FileOpener;

public interface Session {
   FileOpener getStore();

   void setRootPath(String rootPath);

   String getRootPath();
}
