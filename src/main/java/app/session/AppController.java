/*
 * Declares the operations a screen controller offers to the rest of the app. These cover screen
 * display and layout, field writes, dialogs, task and transaction queuing, and typed writes to
 * named tables. It extends the AndroidX permission result callback, so an implementer must also
 * handle onRequestPermissionsResult. Lifecycle calls include start, stop, pause, close, load, save
 * and finishApp, but the interface itself fixes no call order.
 */
package app.session;

import app.cache.list.StorageLocation;
import app.engine.AppDefinition;
import app.flow.step.CaptureImageItem;
import app.flow.step.GpsAccuracy;
import app.flow.step.SingleAssignment;
import app.flow.step.WireHandle;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.util.IntHolder;
import app.util.StringHolder;

import com.brinetia.mobileclient.screens.FormScreen;
import com.brinetia.mobileclient.ui.chatbot.ChatbotTurn;
import com.brinetia.mobileclient.ui.view.BorderedImageView;
import com.brinetia.mobileclient.ui.view.MessageDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public interface AppController extends androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
   double measure(String name, String value);

   int submitRequest(int requestId, GpsAccuracy accuracy, boolean force);

   int submitTask(CaptureImageItem.ImageRequest request);

   int handleTurn(ChatbotTurn turn);

   int handleDialog(MessageDialog dialog);

   int lookupId(String name);

   /**
    * Returns an int and also reports a second value through the IntHolder argument.
    */
   int queueTransaction(Map<String, String> values, String name, int mode, IntHolder result);

   String formatValue(String value, boolean flag);

   void refresh();

   void showScreen(int screenId);

   void resize(int width, int height);

   void setRange(int min, int max, int value);

   void writeField(int row, int column, String value, char separator);

   void setLabel(int id, String label);

   void attachListener(ProfileItem item);

   void configure(String name, boolean flag, boolean force);

   void closeWire(boolean withError);

   boolean canHandle(WireHandle handle);

   boolean matches(Object value);

   boolean checkAccess(String path, StorageLocation location);

   boolean storeDouble(String table, String key, double value);

   boolean storeString(String table, String key, String value);

   boolean storeDate(String table, String key, Date value);

   boolean storeMap(String table, Map<String, String> values);

   boolean saveRecords(ArrayList<SingleAssignment> records, ClientSession session, long timeout);

   /**
    * Unlike saveRecords, which takes a long timeout, this variant takes the app definition and
    * reports text through the StringHolder argument.
    */
   boolean saveRecordsWithMode(ArrayList<SingleAssignment> records, ClientSession session, AppDefinition app, StringHolder result);

   Date parseDate(String value, String pattern);

   void reset();

   void selectItem(int index);

   void showMessageBox(String message);

   boolean confirm(String message, boolean defaultValue);

   FormScreen getCurrentScreen();

   String getValue(String key, String defaultValue);

   Vector<String> getList(String key);

   void pause();

   void close();

   int getCount();

   BorderedImageView getScreenView();

   boolean isReady();

   void start();

   void stop();

   boolean isActive();

   void finishApp();

   void load();

   void save();
}
