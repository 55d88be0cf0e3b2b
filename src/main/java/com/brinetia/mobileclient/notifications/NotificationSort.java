/*
 * Names the getMessages ordering: newest first, or high priority first and then newest.
 */
package com.brinetia.mobileclient.notifications;

public enum NotificationSort {
    Date,
    Priority
}
