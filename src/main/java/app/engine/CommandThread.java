/*
 * Passes user-interface and data requests from a background thread to an AppController stored as a
 * plain Object by setTarget. Nearly every method follows the same pattern: check that target is
 * set, cast it, delegate one call, and on no target or an exception return a fixed fallback value.
 * Most exceptions are swallowed, and some are first logged through Services.fileOptions. Logging
 * and saveSetting go through Services.logger instead, so they work before setTarget is called.
 * runAction, initialize, processQueue and commitForm also read the form set by setForm.
 */
package app.engine;

import app.session.AppController;
import app.flow.step.GpsAccuracy;
import app.flow.step.WireHandle;
import app.flow.step.CaptureImageItem;
import app.flow.step.SingleAssignment;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.util.IntHolder;
import app.util.StringHolder;
import app.util.Services;
import app.cache.list.StorageLocation;
import com.brinetia.mobileclient.screens.FormScreen;
import com.brinetia.mobileclient.ui.chatbot.ChatbotTurn;
import com.brinetia.mobileclient.ui.view.BorderedImageView;
import com.brinetia.mobileclient.ui.view.MessageDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public class CommandThread extends Thread
{	
	public CommandThread(Runnable queue)
	{
		super(queue);
	}
	
	public CommandThread()
	{
	}
	
	/**
	 * Held as Object and cast to AppController at each use. A target of another type makes the
	 * cast throw, which most methods catch and turn into their fallback result.
	 */
	Object target;
	public void setTarget(Object target)
	{
		this.target = target;
	}
	
	/**
	 * Any failure in showMessageBox is dropped, and the caller gets no sign of it.
	 */
	public void postMessage(String message)
	{
		try {
			if (target != null) {
				((AppController) target).showMessageBox(message);
			}
		} catch (Exception ex) {
		}
	}
	
	public void release()
	{
		try {
			if(target != null)
			{
				((AppController)target).finishApp();
			}
		}catch(Exception ex) {
		}
	}
	
	/**
	 * Does not use target, so messages are logged even before setTarget.
	 */
	public void logMessage(String text)
	{
		try {
			Services.logger.logMessage(text);
		} catch (Exception ex) {
		}
	}
	
	
	public void refresh()
	{
		try {
			if (target != null) {
				((AppController) target).reset();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Gives null both when no target is set and when getCurrentScreen throws; only the second case
	 * is logged, at level 1.
	 */
	public FormScreen getCurrentFormScreen()
	{
		FormScreen ui = null;
		try {
			if(target != null)
			{
				ui = ((AppController)target).getCurrentScreen();
			}
		}catch(Exception  ex) {
			Services.fileOptions.logError(1, "Error retreiving currentFormSession ", ex);
		}
		return ui;
	}
	
	public BorderedImageView getCurrentScreen()
	{
		try {
			if(target != null)
			{
				return ((AppController)target).getScreenView();
			}
		}catch(Exception ex) {
			Services.fileOptions.logError(1, "Error retreiving currentFormSession ", ex);
		}
		return null;
	}
	
	/**
	 * Delegates to isReady, and returns false both for no target and for a logged exception, so
	 * the caller cannot tell these cases apart.
	 */
	public boolean isSelectionListActive()
	{
		try {
			if(target != null)
				return ((AppController)target).isReady();
		}
		catch(Exception ex) {
			Services.fileOptions.logError(1, "Error retreiving isSelectionListActive ", ex);
		}
		return false;
	}
	
	public boolean isBusy()
	{
		try {
			if(target != null)
				return ((AppController)target).isActive();
		}
		catch(Exception ex) {
		}
		return false;
	}
	
	public void reset()
	{
		try {
			if(target != null)
				((AppController)target).pause();
		}
		catch(Exception ex) {
		}
	}
	
	public void logEntry(String level, String message)
	{
		try {
			Services.logger.showMessage(message, level);
		}catch(Exception ex) {
		}
	}	
	

	public void setPosition(int l, int p)
	{
		try {
			if (target != null) {
				((AppController) target).resize(l, p);
			}
		} catch (Exception ex) {
		}
	}

	public void clearEvents()
	{
		try {
			if (target != null) {
				((AppController) target).stop();
			}

		} catch (Exception ex) {
		}
	}
	
	/**
	 * Forwards to confirm; gives false when target is unset or confirm throws, and only the
	 * exception is logged.
	 */
	public boolean refreshControl(String control, boolean save)
	{
		try {
			if (target != null) {
				return ((AppController) target).confirm(
						control, save);
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "refreshFormControl()", ex);
		}
		return false;
	}
	
	public void setGridCell(int inRow, int inCol, int inCellIntVal)
	{
		try
		{
			if (target != null) {
				((AppController) target).setRange(inRow, inCol, inCellIntVal);
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Starts from a new empty String, so the caller gets "" rather than null when there is no
	 * target or getValue throws.
	 */
	public String getProperty(String control, String property)
	{
		String result = new String();
		try {
			if (target != null) {
				result = ((AppController) target).getValue(control, property);
			}
			
		} catch (Exception ex) {
		}
		return result;
	}	
	public void sendKeyEvent(int row, int column, String text, char attribute)	{
		try {
			if (target != null) {
				((AppController) target).writeField(
						row, column, text, attribute);
			}
		} catch (Exception ex) {
		}
	}
	
	public boolean showForm(Object form)
	{
		try
		{
			if(target != null)
			{
				return ((AppController)target).matches(form);
			}
		}
		catch(Exception ex)		{
		}
		return false;
	}
	
	/**
	 * Reads form.screenNavigation, so setForm must be called first. Otherwise the
	 * NullPointerException is caught and logged, and no screen is shown.
	 */
	public void runAction(int action)
	{
		try {
			if (target != null) {
				
				if (form.screenNavigation)  {
					((AppController) target).showScreen(action);
				}
				else {
					((AppController) target).showScreen(action);
				}
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "ERROR in MCThread: ", ex);
		}
	}
	
	public void setStatus(int state)
	{
		try
		{
			if(target != null)
			{
				((AppController)target).selectItem(state);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Unlike its neighbours, this method has no try block, so any exception from lookupId or from
	 * the cast reaches the caller. It returns -1 only when target is null.
	 */
	public int showHelpUrl(String url)
	{
		if (target != null) {
			return ((AppController) target).lookupId(url);
		}
		return -1;
	}
	
	/**
	 * Gives 0.0 when there is no target or measure throws, which cannot be told apart from a real
	 * zero.
	 */
	public double getNumericValue(String control, String property)
	{
		double result = 0.0;
		try {
			if (target != null) {
				result = ((AppController) target).measure(
						control, property);
			}
		} catch (Exception ex) {
		}
		return result;
	}	
	
	/**
	 * With screenNavigation set it shows screen 1, otherwise it calls save. A missing form or any
	 * other error is swallowed silently.
	 */
	public void initialize()
	{
		try {
			if (target != null) {
				
				if (form.screenNavigation)  {
					((AppController) target).showScreen(1);
				}
				else {
					((AppController) target).save();
				}
			}
		} catch (Exception ex) {
		}		
	}
	
	/**
	 * Gives "" when there is no target or formatValue throws.
	 */
	public String promptFile(String filter, boolean rename)
	{
		try {
			if (target != null) {
				return ((AppController) target).formatValue(filter, rename);
			}
		} catch (Exception ex) {
		}
		return "";
	}
	
	/**
	 * Delegates to Services.logger.checkFileState and does not use target; false on exception.
	 */
	public boolean saveSetting(String key, boolean value)
	{
		boolean result = false;
		try {
			result = Services.logger.checkFileState(key, value);
		} catch (Exception ex) {
		}
		return result;
	}	
	
	/**
	 * Source of the screenNavigation flag for runAction, initialize, processQueue and commitForm.
	 * It is separate from the form parameters of processRecords and processRecordsAt, which shadow
	 * it.
	 */
	ClientSession form;
	public void setForm(ClientSession form)
	{
		this.form = form;
	}
	
	public void closeWire(boolean withError)
	{
		try
		{
			if(target != null)
			{
				((AppController)target).closeWire(withError);
			}
		}
		catch(Exception ex)
		{
		}
	}	

	public boolean setPropertyValue(String control, String property, String value)
	{
		boolean result = false;
		try {
			if (target != null) {
				result = ((AppController) target).storeString(
						control, property, value);
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	public boolean setPropertyNumber(String control, String property, double value)
	{
		boolean result = false;
		try {
			if (target != null) {
				result = ((AppController) target)
						.storeDouble(control, property, value);
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "setPropertyValueNumber", ex);
		}
		return result;
	}	
	
	/**
	 * Falls back to new Date(), the time of the call, rather than null. A caller cannot detect a
	 * failed read from the value alone.
	 */
	public Date getDateValue(String control, String property)
	{
		Date result = new Date();
		try {
			if (target != null) {
				result = ((AppController) target).parseDate(
						control, property);
			}
		} catch (Exception ex) {
		}
		return result;
	}	
	
	public boolean setDateValue(String control, String property, Date value)
	{
		boolean result = false;
		try {
			if (target != null) {
				result = ((AppController) target).storeDate(
						control, property, value);
			}
		} catch (Exception ex) {
		}		
		
		return result;
	}
	
	/**
	 * Checks instanceof before the cast, and swallows exceptions from saveRecordsWithMode. A false
	 * result can therefore mean no target, the wrong target type, a failure, or a real false.
	 */
	public boolean processRecords(ArrayList<SingleAssignment> records, ClientSession form, AppDefinition recordset, StringHolder key)
	{
		if (target != null) {
			if (target instanceof AppController) {
				try {
					return ((AppController) target).saveRecordsWithMode(  records, form, recordset,key);
				} catch (Exception ex) {
				}
			}
		}
	
		return false;
	}
	
	
	/**
	 * Unlike processRecords, this method passes exceptions from saveRecords on to the caller. It
	 * returns false without calling anything only when target is null or not an AppController.
	 */
	public boolean processRecordsAt(ArrayList<SingleAssignment> records, ClientSession form, long position)
	{
		boolean result = false;
		if (target != null) {
			if (target instanceof AppController) {
				try {
					result = ((AppController) target).saveRecords(records, form, position);
				} catch (Exception ex) {
					throw ex;
				}
			}
		}
	
		return result;
	}
	
	/**
	 * Uses the same scheme as processRecordsAt: exceptions from storeMap reach the caller, and a
	 * missing target or a target of the wrong type gives false.
	 */
	public boolean sendRequest(String url, Map<String, String> params)
	{
		boolean result = false;
		if ((target != null) && (target instanceof AppController)) {
			try {
				result = ((AppController) target).storeMap(url, params);
			} catch (Exception ex) {
				throw ex;
			}
		} 
		return result;
	}
	
	

	public void setText(int uiObject, String result)
	{
		try {
			if (target != null) {
				((AppController) target).setLabel(uiObject,
						result);
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * Empty hook; calling it does nothing.
	 */
	public void onStop()
	{
	}
	
	/**
	 * The result starts at 2 and stays 2 when there is no target or submitTask throws; the
	 * exception is logged.
	 */
	public int captureImage(CaptureImageItem.ImageRequest request)
	{
		int result = 2;
		try {
			if (target != null) {
				result = ((AppController) target)
						.submitTask(request);
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "error with MCThread.captureImage - ",  ex);
		}
		return result;		
	}

	public boolean applyAttributes(String sourceId, StorageLocation source)
	{
		try
		{
			if(target != null)
			{
				return ((AppController)target).checkAccess(sourceId, source);
			}
		}
		catch(Exception ex)
		{
		}
		return false;
	}
	
	public boolean launchWire(WireHandle wire)
	{
		try
		{
			if(target != null)
			{
				return ((AppController)target).canHandle(wire);
			}
		}
		catch(Exception ex)
		{
		}
		return false;
	}
	
	/**
	 * Returns 2 when there is no target or submitRequest throws, the same fallback as captureImage
	 * and findRecord.
	 */
	public int captureLocation(int timeoutSeconds, GpsAccuracy accuracy, boolean hasCancel)
	{
		try
		{
			if(target != null)
			{				
				return ((AppController)target).submitRequest(timeoutSeconds, accuracy, hasCancel);
			}
		}
		catch(Exception ex)
		{
		}
		return 2;
	}

	/**
	 * foundIndex is passed to queueTransaction unchanged, so on fallback it keeps whatever value
	 * the caller put in. The return value is then 2.
	 */
	public int findRecord(Map<String, String> filter, String recordSetName, int startIndex, IntHolder foundIndex)
	{
		try
		{		
			if(target != null)
			{
				return ((AppController)target).queueTransaction(filter, recordSetName,startIndex,  foundIndex);
			}
		}
		catch(Exception ex)
		{
		}			
		return 2;
	}
	
	/**
	 * Gives null, not an empty Vector, when there is no target or getList throws.
	 */
	public Vector<String> getList(String path)
	{
		try
		{		
			if(target != null)
			{
				return ((AppController)target).getList(path);
			}
		}
		catch(Exception ex)
		{
		}				

		return null;
	}
	
	/**
	 * Returns -1 when there is no target or handleDialog throws.
	 */
	public int showDialog(MessageDialog ui)
	{
		try {			
			if(target != null)
			{
				return ((AppController)target).handleDialog(ui);
			}
		}catch(Exception ex) {			
		}

		return -1;
	}
	
	/**
	 * The fallback here is 1, unlike the -1 used by showDialog.
	 */
	public int showChatbot(ChatbotTurn turn)
	{
		try {
			if(target != null)
			{
				return ((AppController)target).handleTurn(turn);
			}
		}catch(Exception ex) {			
		}
		
		return 1;
	}
	
	/**
	 * Errors from configure are logged and not rethrown, so the caller cannot tell whether the
	 * event was queued.
	 */
	public void queueWireEvent(String id, boolean status, boolean clearOnFetch)
	{
		try {
			if (target != null) {
				((AppController) target).configure(
						id, status, clearOnFetch);
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "Error queuing WireEvent ",
					ex);
		}
	}
	
	/**
	 * Errors from attachListener are logged and not rethrown.
	 */
	public void queueFormEvent(ProfileItem event)
	{
		try {
			if (target != null) {
				((AppController) target).attachListener(
						event);
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "Error queuing FormEvent ",
					ex);
		}
	}
	
	/**
	 * Reads form like runAction, but a missing form or a failing refresh is swallowed without
	 * logging.
	 */
	public void processQueue()
	{
		try {
			if (target != null) {
				
				if (form.screenNavigation)  {
					((AppController) target).refresh();
				}
				else {
					((AppController) target).refresh();
				}
			}
		} catch (Exception ex) {
		}				
	} 	
	
	public void flushEvents()
	{
		try {
			if (target != null) {
				((AppController) target).start();
			}
		} catch (Exception ex) {
		}				
	}
	
	/**
	 * Gives 0 when there is no target or getCount throws.
	 */
	public int getResultCode()
	{
		int result = 0;
		try {
			if (target != null) {
				result = ((AppController) target).getCount();
			}
		} catch (Exception ex) {
		}				
		return result;
	}
	
	// Gives the thread up to 750 ms to finish on its own before interrupting it.
	public void stopThread()
	{
		// The sleeps run on the calling thread. interrupt() only sets the flag, so the thread may
		// still be alive on return. If the caller is interrupted while sleeping, the wait ends
		// early, this thread is interrupted and the caller's interrupt flag is restored.
		try {
			Thread.yield();
			Thread.sleep(500);

			if (this.isAlive()) {
			
				Thread.yield();
				Thread.sleep(250);
				if (this.isAlive()) {
					interrupt();
				}
			} 
		}

		catch (InterruptedException e) {
			interrupt();
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Reads form.screenNavigation before calling load, so without setForm nothing is loaded and no
	 * error is logged.
	 */
	public void commitForm()
	{
		try {
			if (target != null) {
				
				if (form.screenNavigation)  {
					((AppController) target).load();
				}
				else {
					((AppController) target).load();
				}
			}
		} catch (Exception ex) {
		}						
	}
	
	/**
	 * Calls close but keeps the target reference, so later calls on this thread still reach the
	 * closed controller.
	 */
	public void suspendTarget()
	{
		try {
			if(target != null)
			{
				((AppController)target).close();
			}
		}catch(Exception ex) {			
		}
	}
}
