/*
 * Manages a local SQLite database, notificationmessages.db, holding one table of notification
 * messages. Creation and upgrade both drop the table and build it again from the same schema.
 */
package com.brinetia.mobileclient.notifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on existing installs, which deletes every stored
	 * message.
	 */
	private static final int VERSION = 1;

	public NotificationDbHelper(Context context) {
		super(context, "notificationmessages.db", null, VERSION);
	}

    private String createTableSql(){
        // _id is the text primary key. Sender, subject, text, time, status and highpriority are
        // required; appname, appdata, promolevel and environment may be null.
        return  new StringBuilder()
                .append("create table ").append("notificationmessages").append("(")
                .append("_id").append(" text primary key, ")
                .append("userid").append(" text not null, ")
                .append("sender").append(" text not null, ")
                .append("subject").append(" text not null, ")
                .append("text").append(" text not null, ")
                .append("time").append(" long not null, ")
                .append("status").append(" text not null, ")
                .append("highpriority").append(" number not null, ")
                .append("appname").append(" text , ")
                .append("appdata").append(" text ,")
                .append("promolevel").append(" text ,")
                .append("environment").append(" text ")
                .append(");").toString();
     }

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println(" creating database  table --------");
		// Dropping first means creation always starts from an empty table of the current schema.
		db.execSQL("DROP TABLE IF EXISTS  notificationmessages");
        db.execSQL(createTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration is done: the old table and its rows are discarded and the table is rebuilt
		// empty.
		db.execSQL("DROP TABLE IF EXISTS  notificationmessages");
        db.execSQL(createTableSql());
	}

  }
