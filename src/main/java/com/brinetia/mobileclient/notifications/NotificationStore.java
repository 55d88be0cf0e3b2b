/*
 * Keeps notification messages in the local SQLite table notificationmessages, each stored under
 * its message id with the current user's id, and keeps them in step with the host through the
 * fetch and mark calls inherited from MessageSyncBase. Reads go through getMessages, which builds
 * the WHERE and ORDER BY from a filter and a sort and turns each row into a NotificationMessage.
 * loadMessages caches the user's list, and refreshMessages compares the host's list against that
 * cache. The database field is shared state: methods that don't call openDatabase themselves need
 * it opened first, and closeDatabase closes it.
 */
package com.brinetia.mobileclient.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateUtils;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationStore extends MessageSyncBase {
    /**
     * Static, so every store instance shares it; within this class it is only ever set to true, by
     * checkForNotifications.
     */
    public static boolean hasNotifications;
    private static String dateSortOrder = "time DESC";

    //Code for sorting messages
    private static String prioritySortOrder = "highpriority DESC";
    /**
     * Each where clause has a single placeholder, bound to the user id in getMessages.
     */
    private static String allMessagesWhere = "userid = ? AND NOT status = 'D'";
    private static String unreadMessagesWhere = "userid = ? AND status = 'U'";
    private SQLiteDatabase database;
    private NotificationDbHelper dbHelper;
    /**
     * readMessage reads these columns by index, so reordering this array changes which value lands
     * in which field; the first entry is the key column that the id clauses use.
     */
    private String[] messageColumns = {"", "sender",
            "subject", "text", "status",
            "highpriority", "appname",
            "appdata", "time","promolevel","environment"};
    private List<NotificationMessage> messages;

    /**
     * No database is opened here; the helper only opens one when openDatabase is called.
     */
    public NotificationStore() {
        messages = new ArrayList<>();
        dbHelper = new NotificationDbHelper(AppMain.context);
    }

    private NotificationMessage insertMessage(String messageId, String subject, String text,
                                              boolean highPriority, String appName, String appData,
                                              String sender, String status, long time, String promoLevel, String environment) {
        ContentValues values = new ContentValues();
        values.put("", messageId);
        values.put("userid", AppMain.appRepository.getCurrentUser().getUserId());
        values.put("subject", subject);
        values.put("text", text);
        values.put("status", status);
        values.put("highpriority", highPriority ? 1 : 0);
        values.put("appname", appName);
        values.put("appdata", appData);
        values.put("time", time);
        values.put("sender", sender);
        values.put("promolevel", promoLevel);
        values.put("environment", environment);
        openDatabase();
        // With CONFLICT_REPLACE, a row that clashes on a unique key replaces the existing one
        // instead of failing, so storing a message again overwrites it.
        database.insertWithOnConflict("notificationmessages", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // The row is read back by id, so the returned object holds exactly what the table now
        // stores rather than the arguments as given.
        Cursor cursor = database.query("notificationmessages", messageColumns,
                buildIdClause(messageId), new String[]{messageId}, null, null, null);
        cursor.moveToFirst();
        NotificationMessage message = readMessage(cursor);
        cursor.close();
        return message;
    }

    private boolean deleteMessage(NotificationMessage message) {
        try {
            // Only reports the message to the host; the local row is not touched here. Failures
            // are logged and reported as false rather than thrown.
            markMessage(message.getId(), "", getUserKey());
            return true;
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Error in Deleting message ", ex);
        }
        return false;
    }

    /**
     * A message the host has that this device did not store yet: it counts as pending and is
     * shown as a notification, the same way a pushed message is.
     */
    private void processMessage(NotificationMessage message) {
        AppMain.setPendingCount(AppMain.getPendingCount() + 1);
        new NotificationHelper(AppMain.context, message.getId()).show(message.getSubject(), message.getText());
    }

    private String getUserKey() {
        // Builds the key passed to markMessage from the current time, formatted by DateUtils.
        return DateUtils.formatDate(DateUtils.now(), "");
    }

    public void deleteMessageById(String messageId) {
        openDatabase();
        String[] ids = new String[]{messageId};
        // Physically removes the local row, unlike the discard and remove paths, which only change
        // the status and notify the host.
        database.delete("notificationmessages", buildInClause(ids), ids);
        closeDatabase();
    }

    public void closeDatabase() {
        dbHelper.close();
    }

    public void deleteAllMessages() {
        // Removes the rows of every user, not only the current one; the database must already be
        // open.
        database.delete("notificationmessages", null, null);
    }

    /**
     * Exceptions from the inherited fetch calls propagate to the caller.
     */
    public void refreshMessages() throws Exception {

        // An empty cache means loadMessages found nothing, so everything from the host is stored
        // without being announced as new.
        if (messages.size() == 0) {
            List<NotificationMessage> newMessages;
            newMessages = fetchMessages();

            for (NotificationMessage message : newMessages) {

                insertMessage(message.getId(), message.getSubject(), message.getText(),
                        message.isHighPriority(), message.getAppName(), message.getAppData(), message.getSender(), message.getStatus(), message.getDate(),message.getPromoLevel(),message.getEnvironment());
            }
        } else {
            List<NotificationMessage> newMessages = fetchMessageList();

            for (NotificationMessage message : newMessages) {
                // contains depends on NotificationMessage equality, which decides whether a host
                // message counts as already known.
                if (messages.contains(message)) {
                    updateStatus(message);

                    // Matched messages are removed from the cache, which is the same list object
                    // loadMessages returned, so anything still left after this loop exists only
                    // locally.
                    messages.remove(message);
                } else {
                    processMessage(message);
                    insertMessage(message.getId(), message.getSubject(), message.getText(),
                            message.isHighPriority(), message.getAppName(), message.getAppData(), message.getSender(), message.getStatus(), message.getDate(),message.getPromoLevel(),message.getEnvironment());
                }

            }
            //There are remaining messages which are in the "messages" list but not from server
            // so discard them
            for (NotificationMessage message : messages) {
                discardMessage(message);
            }
        }
    }

    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Sets one status on all the given ids in a single UPDATE; getIds and buildInClause produce
     * ids and placeholders in the same order.
     */
    private void markAsRead(ArrayList<NotificationMessage> messages) {
        String[] ids = getIds(messages);

        ContentValues values = new ContentValues();
        values.put("status", "");
        database.update("notificationmessages", values, buildInClause(ids), ids);
    }

    private void updateStatus(NotificationMessage message) {
        ContentValues values = new ContentValues();
        values.put("status", message.getStatus());
        openDatabase();
        // buildIdClause ignores its argument; the id is bound here as the only selection argument.
        database.update("notificationmessages", values, buildIdClause(message.getId()),
                new String[]{message.getId()});

    }

    private String buildIdClause(String id) {
        StringBuilder builder = new StringBuilder(messageColumns[0]);
        builder.append(" = ?");
        return builder.toString();
    }

    public void discardMessage(NotificationMessage message) {
        // Changes the caller's object as well as the table. The local update runs before the host
        // call, so the local state changes even when that call fails and is only logged.
        message.setStatus("");
        updateStatus(message);
        deleteMessage(message);
    }

    private String[] getIds(ArrayList<NotificationMessage> messages) {
        Iterator<NotificationMessage> messageIterator = messages.iterator();
        // The array size equals the list size, and ids are filled in iteration order.
        String[] messageIds = new String[messages.size()];

        int i = 0;
        while (messageIterator.hasNext()) {
            messageIds[i] = messageIterator.next().getId();
            i++;
        }

        return messageIds;
    }

    private boolean removeMessage(NotificationMessage message) {
        try {
            markMessage(message.getId(), "", getUserKey());
            return true;
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Error in Deleting message ", ex);
        }
        return false;
    }

    public void deleteMessages(ArrayList<NotificationMessage> messages) {
        String[] ids = getIds(messages);

        ContentValues values = new ContentValues();
        values.put("status", "");
        // Requires an open database. Each message is then reported to the host one at a time; a
        // failure is logged and the loop moves on to the next message.
        database.update("notificationmessages", values, buildInClause(ids), ids);

        for (NotificationMessage message : messages) {
            removeMessage(message);
        }
    }

    public void checkForNotifications() {
        try {
            String userId = AppMain.appRepository.getCurrentUser().getUserId();
            openDatabase();
            // A query that fails is logged, and finally always closes the helper, so database must
            // be reopened before it is used again.
            Cursor cursor = database.query("notificationmessages", messageColumns,
                    "userid = ?", new String[]{String.valueOf(userId)}, null, null, dateSortOrder);

            if (cursor.getCount() < 1) {
                database.delete("notificationmessages", "userid = ?", new String[]{String.valueOf(userId)});
            } else {
                hasNotifications = true;
            }
        } catch (Exception ex) {
            Services.fileOptions.logError(1, this.getClass().getName() + ":" + "checkUserNotifications", ex);
        } finally {
            closeDatabase();
        }
    }

    public List<NotificationMessage> getMessages(String userId, NotificationSort sort,
                                                 NotificationFilter filter) {
        // Any filter other than All falls back to the unread clause.
        String clause = filter == NotificationFilter.All ? allMessagesWhere : unreadMessagesWhere;
        // String concatenation binds tighter than the conditional, so Date gives "time DESC" and
        // Priority gives "highpriority DESC , time DESC": high-priority messages first, each group
        // newest first.
        String order = sort == NotificationSort.Date ? dateSortOrder : prioritySortOrder
                + " , " + dateSortOrder;
        // Uses the existing database field without opening it, so openDatabase must have been
        // called.
        Cursor cursor = database.query("notificationmessages", messageColumns, clause,
                new String[]{String.valueOf(userId)}, null, null, order);

        cursor.moveToFirst();
        List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
        // With no matching rows, the loop body never runs and an empty list is returned.
        while (!cursor.isAfterLast()) {
            NotificationMessage message = readMessage(cursor);
            messages.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        return messages;
    }

    public List<NotificationMessage> loadMessages(String userId) {
        // Replaces the cache that refreshMessages compares the host's list against.
        this.messages = getMessages(userId, NotificationSort.Date, NotificationFilter.All);
        return this.messages;
    }

    public void removeMessages(ArrayList<NotificationMessage> messages) {
        markAsRead(messages);
        for (NotificationMessage message : messages) {
            deleteMessage(message);
        }

    }

    /**
     * Indexes follow messageColumns; highpriority becomes true only for the stored value 1.
     */
    private NotificationMessage readMessage(Cursor cursor) {
        NotificationMessage message = new NotificationMessage(cursor.getString(0),
                cursor.getString(2), cursor.getString(3));
        message.setStatus(cursor.getString(4));
        message.setHighPriority(cursor.getInt(5) == 1);
        message.setAppName(cursor.getString(6));
        message.setAppData(cursor.getString(7));
        message.setDate(cursor.getLong(8));
        message.setSender(cursor.getString(1));
        message.setPromoLevel(cursor.getString(9));
        message.setEnvironment(cursor.getString(10));
        return message;
    }


    /**
     * For three ids this builds the key column followed by " IN (?,?,?)", one placeholder per id
     * bound in the same order.
     */
    private String buildInClause(String[] messageIds) {
        StringBuilder builder = new StringBuilder(messageColumns[0]);

        builder.append(" IN (");

        for (int i = 0; i < messageIds.length; ++i) {
            builder.append("?");
            if (i != messageIds.length - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }


}
