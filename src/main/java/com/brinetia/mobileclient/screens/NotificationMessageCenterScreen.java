/*
 * Shows the current user's notification messages in a list. Checking rows starts a contextual
 * action mode for deleting them or marking them read, and tapping a row opens a detail screen or a
 * linked application. onCreate builds the list view and an adapter over the shared `messages`
 * list. onResume reopens the store's database and reloads, first directly and then through a
 * background refresh that applies the current sort and filter; onPause closes the database. The
 * checkbox handler, the action-mode callback and onActivityResult together keep `selectedMessages`
 * and the action mode's "N Selected" title in step, while store writes run on AsyncTasks and
 * ClientSession.unreadCount is adjusted on the UI thread.
 */
package com.brinetia.mobileclient.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.marker.Messages;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.MessageLookup;
import com.brinetia.mobileclient.notifications.NotificationFilter;
import com.brinetia.mobileclient.notifications.NotificationMessage;
import com.brinetia.mobileclient.notifications.NotificationMessageAdapter;
import com.brinetia.mobileclient.notifications.NotificationSort;
import com.brinetia.mobileclient.notifications.NotificationStore;
import com.brinetia.mobileclient.ui.ScreenDimensions;
import com.brinetia.mobileclient.ui.drawer.DrawerController;
import com.brinetia.mobileclient.ui.drawer.MenuCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationMessageCenterScreen extends MCActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MenuCallback {

	/**
	 * Created and opened in initAdapter, closed in onPause and reopened in onResume; every load,
	 * delete and status update goes through it.
	 */
	private NotificationStore messageManager = null;

	private ListView messageList = null;

	/**
	 * Messages whose row checkbox is checked; created in initAdapter and emptied by
	 * onDestroyActionMode whenever the action mode ends.
	 */
	private ArrayList<NotificationMessage> selectedMessages = null;

	/**
	 * Backing list of messageAdapter; it is cleared and refilled in place, never reassigned after
	 * initAdapter, so the adapter keeps seeing the same list object.
	 */
	private List<NotificationMessage> messages = null;

	private NotificationMessageAdapter messageAdapter = null;

	private ScreenDimensions displayHelper = null;

	private final CharSequence sortByDateLabel = Messages.getLabel(0, "SortByDate");
	private final CharSequence sortByPriorityLabel = Messages.getLabel(0, "SortByPriority");
	private final CharSequence unreadFilterLabel = Messages.getLabel(0, "UnreadFilter");
	private final CharSequence allFilterLabel = Messages.getLabel(0, "AllFilter");

	/**
	 * Order must match the ordinal order of NotificationSort and NotificationFilter, because the
	 * dialogs preselect with ordinal() and map the choice back through values()[which].
	 */
	private final CharSequence[] sortLabels = { sortByDateLabel, sortByPriorityLabel };
	private final CharSequence[] filterLabels = { unreadFilterLabel, allFilterLabel };

	/**
	 * Current sort and filter, read by the background query in loadFilteredMessages and changed
	 * only by the sort and filter dialogs.
	 */
	private NotificationSort sortOrder = NotificationSort.Date;
	private NotificationFilter messageFilter = NotificationFilter.All;

	/**
	 * Non-null while the contextual bar is shown; assigned in onCreateActionMode and from
	 * startActionMode in onClick, cleared in onDestroyActionMode.
	 */
	protected ActionMode actionMode;

	

	/**
	 * Sent with the detail screen intent and matched in onActivityResult to recognise its result.
	 */
	private int detailRequestCode = 10;
	private DrawerController sideMenu;

	/**
	 * Contextual action bar for checked rows; ending it in any way clears both the adapter's
	 * selection and selectedMessages.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Delete path: the store deletion is queued on a background copy, the unread count is
			// lowered from the still-intact selection, then the rows leave the visible list; the
			// action mode finishes when the deletion task completes. With an empty selection it
			// falls through and returns false.
			if (item.getItemId() == R.id.messageDelete) {
				if (selectedMessages.size() > 0) {
					deleteSelectedMessages(selectedMessages);
					decrementUnreadCount(selectedMessages);

					messages.removeAll(selectedMessages);

					messageAdapter.notifyDataSetChanged();

					showToast("Message Deleted");

					return true;
				}
			} else if (item.getItemId() == R.id.markAsRead) {
				markSelectedAsRead();
				messageAdapter.notifyDataSetChanged();

				return true;
			}

			return false;

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.notification_contextmenu, menu);
			actionMode = mode;

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			actionMode = null;
			if (selectedMessages.size() > 0) {
				messageAdapter.clearSelection();
				selectedMessages.clear();
			}

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

	};

	private void initListView() {
		messageList = findViewById(R.id.notification_list);

	}

	/**
	 * Loads the user's messages straight from the store into the shared list, then always calls
	 * loadFilteredMessages(true), even after a failure, which refreshes the store and replaces the
	 * list with the sorted and filtered result.
	 */
	private void loadMessages() {

		try {
			Log.d("NotificationMessageCent", "loadMessages: is Called 1");
			String userKey = AppMain.appRepository.getCurrentUser().getUserId();
			messages.clear();
			messages.addAll(messageManager.loadMessages(userKey));
			messageAdapter.notifyDataSetChanged();
			Log.d("NotificationMessageCent", "loadMessages: is Called 2");

		} catch (Exception ex) {

			Services.fileOptions.logError(1,"Error in loading messages", ex);
		}
		loadFilteredMessages(true);
	}

	/**
	 * Works on a copy so that dropping non-unread entries leaves selectedMessages intact. Only
	 * status "U" messages are kept and switched to "R". Example: three selected with two unread
	 * and unreadCount 5 gives 3; with unreadCount 1 it stays 1, since 1 is less than 2.
	 */
	private void markSelectedAsRead() {
		ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>(selectedMessages);
		Iterator<NotificationMessage> iter = messages.iterator();

		while (iter.hasNext()) {

			NotificationMessage message = iter.next();
			if (!message.getStatus().equals("U")) {
				iter.remove();
			} else {
				message.setStatus("R");
			}

		}

		if (ClientSession.unreadCount >= messages.size()) {
			ClientSession.unreadCount -= messages.size();

		}

		updateMessageStatus(messages);

	}

	/**
	 * Must run after initListView because it sets the adapter on messageList, and before any load
	 * because it creates messages, selectedMessages and the opened store.
	 */
	private void initAdapter() {
		displayHelper = new ScreenDimensions();
		messageManager = new NotificationStore();
		messageManager.openDatabase();
		try {

			messages = new ArrayList<NotificationMessage>();
			messageAdapter = new NotificationMessageAdapter(this, R.layout.notification_listactivity_row, messages);

			messageList.setAdapter(messageAdapter);
			messageList.setOnItemClickListener(this);
			selectedMessages = new ArrayList<NotificationMessage>();
		} catch (Exception e) {

			System.out.println("Exception occured in retrieve messages" + e);
			e.printStackTrace();
		}
	}
	
	
	public void menuIconClicked(View v) {
		sideMenu.toggleDrawer();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code or result code leaves the selection untouched.
		if (requestCode == detailRequestCode) {

			// RESULT_FIRST_USER with a DELETED_MESSAGE extra means the detail screen deleted that
			// message. It must also leave the selection and the count title.
			if (resultCode == RESULT_FIRST_USER) {

				if (data != null) {

					Bundle b = data.getExtras();
					NotificationMessage mess = (NotificationMessage) b.get("DELETED_MESSAGE");
					// contains and remove match the returned extra by NotificationMessage.equals.
					if (!selectedMessages.isEmpty() && selectedMessages.contains(mess)) {

						selectedMessages.remove(mess);
						if (actionMode != null) {
							// Finishing the mode on the last removal runs onDestroyActionMode,
							// which clears the adapter's selection as well.
							if (selectedMessages.isEmpty()) {
								actionMode.finish();
							} else {
								MenuItem countSelectedItem = actionMode.getMenu().findItem(R.id.countSelected);
								if (countSelectedItem != null) {
									countSelectedItem.setTitle(selectedMessages.size() + " Selected ");
								}

							}
						}
					}
				}

			}

		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getString(R.string.is_notification_multipane).equals("Yes")) {
			Window window = getWindow();

			View decorView = window.getDecorView();
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
			lp.gravity = Gravity.TOP | Gravity.RIGHT;

			// Sets the x and y coordinates of the view.

			lp.x = 10;
			lp.y = 10;
			// displayHelper is created in onCreate, which runs before the window is attached. The
			// multipane window sits top-right, offset 10 px each way, at half of getWidth.
			lp.width = displayHelper.getWidth() / 2;
			getWindowManager().updateViewLayout(decorView, lp);
		}

	}

	@Override
	public void onClick(View v) {

		// The view is taken to be a row CheckBox whose tag holds the row position as an Integer.
		CheckBox check = (CheckBox) v;
		Integer index = (Integer) check.getTag();

		NotificationMessage selectedMessage = (NotificationMessage) messageList.getItemAtPosition(index);

		if (check.isChecked()) {

			check.setChecked(true);
			check.setSelected(true);
			// setRead follows the checkbox here, and loadFilteredMessages reapplies setRead(true)
			// to rows still selected after a reload.
			selectedMessage.setRead(true);
			if (actionMode == null) {

				actionMode = startActionMode(actionModeCallback);

			}

			// The message joins the selection and the title count only when the action mode's menu
			// holds countSelected.
			MenuItem countSelectedItem = actionMode.getMenu().findItem(R.id.countSelected);
			if (countSelectedItem != null) {

				selectedMessages.add(selectedMessage);
				countSelectedItem.setTitle(selectedMessages.size() + " Selected ");
			}

		} else {
			// Unchecking removes the message from the selection and clears its read flag again.
			selectedMessages.remove(selectedMessage);
			check.setSelected(false);
			selectedMessage.setRead(false);
			if (actionMode != null) {

				if (selectedMessages.size() == 0) {
					// no items selected so exit selection mode
					actionMode.finish();

				} else {

					MenuItem countSelectedItem = actionMode.getMenu().findItem(R.id.countSelected);
					if (countSelectedItem != null) {
						countSelectedItem.setTitle(selectedMessages.size() + " Selected ");
					}

				}

			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate to take effect, and the no-title feature
		// must be requested before setContentView.
		if(!getString(R.string.is_notification_multipane).equals("Yes"))
			setTheme(R.style.NotificationMessageCenter);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_listactivitylayout);
		this.sideMenu = new DrawerController(this, this);
		TextView nameLabel = findViewById(R.id.title_text);
		nameLabel.setText(Messages.getLabel(0, "ActivityCenter"));

		// Order matters: initAdapter needs the list view that initListView looks up.
		initListView();
		initLayout();
		initAdapter();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (fillMenu(menu)) {
			return true;
		}

		return false;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();

		NotificationMessage notificationMessage = (NotificationMessage) adapter.getItem(position);
		// Messages with text always open the detail screen; those without text open their linked
		// application when an app name is present, otherwise the detail screen.
		if(StringUtils.isEmpty(notificationMessage.getText())){
			if(StringUtils.isEmpty(notificationMessage.getAppName()))
				openDetail(notificationMessage);
			else 
				openApplication(notificationMessage);
			
		}
		else
		openDetail(notificationMessage);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the drawer; Back only closes an open drawer and is otherwise passed to the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			sideMenu.toggleDrawer();
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (sideMenu.isDrawerOpen()) {
				sideMenu.toggleDrawer();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// showSortFilterDialog returns true for every item, so this always reports the selection
		// as handled.
		if (showSortFilterDialog(item)) {
			return true;
		}

		return false;

	}

	@Override
	public void onPause() {
		// Closes the store's database and shuts an open drawer before the screen leaves the
		// foreground.
		this.messageManager.closeDatabase();
		if (sideMenu != null && sideMenu.isDrawerOpen()) sideMenu.toggleDrawer();
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		doThisOnResume();

		// Reopens the database closed in onPause before loadMessages reads from it.
		messageManager.openDatabase();

		loadMessages();

	}

	private void initLayout() {
	}

	private void openDetail(NotificationMessage mess) {
		Intent intent = new Intent(NotificationMessageCenterScreen.this, NotificationMessageDetailScreen.class);

		// putExtra accepts the message only because NotificationMessage is Parcelable or
		// Serializable.
		intent.putExtra("NOTIFICATION_MSG", mess);
		startActivityForResult(intent, detailRequestCode);

	}

	private void showAlert(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(Messages.getLabel(0,"OK"), null);
		builder.setIcon(R.drawable.dsilogo);
		builder.show();
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	private void updateMessageStatus(ArrayList<NotificationMessage> itemsToUpdate) {

		// The items are copied before being handed to the background thread; onPostExecute
		// finishes the action mode, which empties selectedMessages through onDestroyActionMode.
		final ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>(itemsToUpdate);
		new AsyncTask<ArrayList<NotificationMessage>, Object, Object>() {

			@Override
			protected Object doInBackground(ArrayList<NotificationMessage>... messageToUpdate) {
				try {
					messageManager.removeMessages(messageToUpdate[0]);
				} catch (Exception ex) {
					Services.fileOptions.logError(1,"Error in updateMessageStatus", ex);

				}

				return null;
			}

			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (actionMode != null) {
					actionMode.finish();
				}
			}

		}.execute(messages, null, null);

	}

	/**
	 * Lowers the shared count once per unread message, never below zero: with count 2 and three
	 * unread messages it goes 1, 0, 0.
	 */
	private void decrementUnreadCount(ArrayList<NotificationMessage> messages) {
		for (NotificationMessage message : messages) {
			if (isUnread(message)) {
				int currentCount = ClientSession.unreadCount;
				if (currentCount > 0) {
					ClientSession.unreadCount = currentCount - 1;

				}
			}
		}

	}

	/**
	 * refresh is true only from loadMessages; the sort and filter dialogs pass false and just
	 * requery the store.
	 */
	private void loadFilteredMessages(final boolean refresh) {

		new AsyncTask<Object, Object, List<NotificationMessage>>() {

			// Looked up when the task is constructed, on the UI thread, so both onPreExecute and
			// onPostExecute can toggle it.
			ProgressBar progBar = findViewById(R.id.messagelist_progress);

			@Override
			protected void onPostExecute(List<NotificationMessage> result) {
				progBar.setVisibility(View.GONE);
				// A null result means the background query threw; the list keeps its old contents,
				// the adapter's selection is cleared and a toast is shown.
				if (result != null) {

					messages.clear();
					messages.addAll(result);

					// Freshly loaded objects replace the old ones, so rows still in the selection
					// are found through indexOf, using equals, and marked again.
					if (!selectedMessages.isEmpty()) {
						for (NotificationMessage message : selectedMessages) {
							int index = messages.indexOf(message);
							if (index != -1) {
								messages.get(index).setRead(true);
							}
						}
					}
					messageAdapter.notifyDataSetChanged();
				} else {
					messageAdapter.clearSelection();
					showToast(Messages.getLabel(0, "UnableToRetrieveMsg"));
				}

			}

			@Override
			protected void onPreExecute() {
				progBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<NotificationMessage> doInBackground(Object... params) {
				try {
					if (refresh) {
						messageManager.refreshMessages();

					}

					String userKey = AppMain.appRepository.getCurrentUser().getUserId();
					return messageManager.getMessages(userKey, sortOrder, messageFilter);

				} catch (Exception e) {
					Services.fileOptions.logError(1,"Error in filterMessages", e);
				}
				return null;
			}
		}.execute(null, null, null);

	}

	private boolean isUnread(NotificationMessage message) {
		// Null-safe check; "U" is the unread status, which markSelectedAsRead turns into "R".
		return message != null && message.getStatus().equals("U");
	}

	private void deleteSelectedMessages(ArrayList<NotificationMessage> deleteitems) {
		// The selection is copied because finishing the action mode clears selectedMessages while
		// this task may still be running.
		final ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>(deleteitems);

		new AsyncTask<ArrayList<NotificationMessage>, Void, String>() {

			@Override
			protected String doInBackground(ArrayList<NotificationMessage>... msgToDelete) {
				try {
					messageManager.deleteMessages(msgToDelete[0]);
				} catch (Exception ex) {
					Services.fileOptions.logError(1, "Error in deleteSelectedMessages", ex);
				}
				return null;

			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (actionMode != null) {
					actionMode.finish();
				}
			}

		}.execute(messages, null, null);

	}

	private void openApplication(NotificationMessage message) {

		// Builds a lookup key from the message's app name, promotion level and environment, and
		// MessageLookup resolves it to an installed application.
		AppInfo appInfo = new AppInfo(message.getAppName(), message.getPromoLevel(), message.getEnvironment(), "");

		AppInfo resolvedApp = new MessageLookup().findMatch(appInfo);
		
		
		if (resolvedApp == null) {
			// When nothing matches, the AppInfo id is formatted into the not-found text and shown
			// in an alert.
			showAlert(Messages.getString("ProgramName"), StringUtils.formatString(Messages.getString("AppNameNotFound"), appInfo.getId()));	
		} else {
			
			// The matched app receives the message's parsed app data and id, becomes the
			// repository's current app, and this screen's intent is flagged as having an
			// application in progress.
			resolvedApp.setSettings(message.parseAppData());
			resolvedApp.setNotificationId(message.getId());

			AppMain.appRepository.currentApp = new AppInfoWrapper(resolvedApp);

			NotificationMessageCenterScreen.this.getIntent().putExtra("ApplicationInProgress", true);
			
			AppMainScreen.finishRequested = true;
			Intent intent = new Intent(NotificationMessageCenterScreen.this, ClientAppScreenImpl.class);
			intent.putExtra("NOTIF_ID", message.getId());
			// With FLAG_ACTIVITY_CLEAR_TOP, an instance of ClientAppScreenImpl already in the task
			// is brought forward and the activities above it are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
		}
		
	}

	@Override
	public boolean prepareMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean fillMenu(Menu menu) {
		// Item ids 1 and 2 are the cases that showSortFilterDialog switches on.
		menu.add(0, 1, 0, Messages.getLabel(0, "SortMsg")).setIcon(R.drawable.menu_sort_black);
		menu.add(0, 2, 1, Messages.getLabel(0, "Filter")).setIcon(R.drawable.menu_filter_black);
		return true;
	}
	
	public boolean showSortFilterDialog(MenuItem selectedMenuItem) {

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,	android.R.style.Theme_Holo_Light_Dialog));
		builder.setIcon(R.drawable.dsilogo);
		switch (selectedMenuItem.getItemId()) {

		case 1:
			sideMenu.toggleDrawer();
			builder.setTitle(Messages.getLabel(0, "SortMsg"));
			// The current sort is preselected; a choice stores the new order and requeries without
			// refreshing the store.
			builder.setSingleChoiceItems(sortLabels, sortOrder.ordinal(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					sortOrder = NotificationSort.values()[which];
					loadFilteredMessages(false);

					dialog.dismiss();
				}
			});
			builder.create().show();

			break;
		case 2:
			sideMenu.toggleDrawer();
			builder.setTitle(Messages.getLabel(0, "Filter"));
			// Same pattern as the sort dialog, with the filter values in the same order as
			// filterLabels.
			builder.setSingleChoiceItems(filterLabels, messageFilter.ordinal(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					messageFilter = NotificationFilter.values()[which];
					loadFilteredMessages(false);
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;

		default:
			break;
		}

		return true;
	}
}
