package app.session;

import app.device.FileOpener;

public interface Session {
   FileOpener getStore();

   void setLanguage(String language);

   String getUserName();
}
