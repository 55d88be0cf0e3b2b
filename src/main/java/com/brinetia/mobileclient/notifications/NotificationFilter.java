/*
 * Names the row filter NotificationStore.getMessages applies: all messages, or unread only.
 */
package com.brinetia.mobileclient.notifications;

public enum NotificationFilter {
    Unread,
    All
}
