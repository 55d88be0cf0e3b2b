/*
 * Defines the SQLite schema for stored app configuration: one database file at schema version 1
 * with three tables. ConfigItems holds item definitions, ConfigValues holds assigned values, and
 * ConfigValuesVersion holds a version per app. SQLiteOpenHelper calls onCreate the first time the
 * file is opened and onUpgrade when the stored version is lower than the one passed to super. Both
 * paths go through createTables, which gets its SQL from the three private builder methods. An
 * upgrade drops all three tables before recreating them, so every stored row is discarded on a
 * version change.
 */
package com.brinetia.mobileclient.ui.appconfig.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.list.SessionTracer;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

/**
 * SQLiteOpenHelper class for creating Config Database and Tables
 */
public class ConfigDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Create Database Configuration helper
     *
     * @param context Application Context
     */
    public ConfigDatabaseHelper(Context context) {
        // Passes the file name, no cursor factory (so the default cursor is used) and schema
        // version 1. Raising this version is what makes SQLiteOpenHelper call onUpgrade on an
        // existing database.
        super(context, "configuration.db", null, 1);
    }

    /**
     * The unique constraint on AppID makes SQLite reject a second row for the same app under the
     * default conflict handling. A newer version for an app can only be stored by updating or
     * replacing its existing row.
     */
    private String versionTableSql() {
        StringBuilder versionTableSql = new StringBuilder();
        // One row per app holding the version of its config values.
        versionTableSql.append("CREATE TABLE IF NOT EXISTS ").append("ConfigValuesVersion");
        versionTableSql.append("(");
        versionTableSql.append("AppID").append(" text not null unique, ");
        versionTableSql.append("Version").append(" text ");
        versionTableSql.append("); ");
        return versionTableSql.toString();
    }

    /**
     * create tables for configDatabase
     *
     * @param db SQLite DB object
     */
    public void createTables(SQLiteDatabase db) {
        // Every statement uses CREATE TABLE IF NOT EXISTS, so calling this on a database that
        // already has the tables leaves them and their rows unchanged. No table references
        // another, so the order carries no key dependency.
        db.execSQL(configItemsTableSql());
        db.execSQL(configValuesTableSql());
        db.execSQL(versionTableSql());
    }

    /**
     * drop configuration database tables
     *
     * @param db SQLite DB object
     */
    public void dropTables(SQLiteDatabase db) {
        // IF EXISTS lets this run when only some or none of the tables exist, such as after an
        // onCreate that stopped partway.
        db.execSQL(dropTableSql("ConfigItems"));
        db.execSQL(dropTableSql("ConfigValues"));
        db.execSQL(dropTableSql("ConfigValuesVersion"));
    }




    /**
     * Table create function call for ConfigDatabase
     *
     * @param sqLiteDatabase SQLite DB object
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations,"AppConfigSQLiteOpenHelper creating database  table");
        Services.fileOptions.logError(3," creating database  table --------",null);
        // Errors are logged and printed but not rethrown, so opening the database carries on with
        // whatever tables were created before the failure.
        try {
            createTables(sqLiteDatabase);
        } catch (Exception ex) {
            Services.fileOptions.logError(3," creating database  table --------",ex);
            ex.printStackTrace();
        }

    }

    /**
     * drop existing table and create new one
     *
     * @param sqLiteDatabase SQLite DB object
     * @param oldVersion     Old Database Version
     * @param newVersion     New Database Version
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Nothing is caught here, so a failing statement propagates to the call that opened the
        // database. No data is migrated, and the tables come back empty.
        dropTables(sqLiteDatabase);
        createTables(sqLiteDatabase);
    }

    private String dropTableSql(String tableNameVar) {
        return "DROP TABLE IF EXISTS " + tableNameVar;
    }

    /**
     * SQL statement for creating ConfigValues table
     *
     * @return SQL String
     */
    private String configValuesTableSql() {
        // Only ConfigID is required and there is no unique constraint, so several rows can share
        // the same app, user, environment and org unit combination.
        StringBuilder configValuesTableSql = new StringBuilder();

        configValuesTableSql.append("CREATE TABLE IF NOT EXISTS ").append("ConfigValues");
        configValuesTableSql.append("(");
        configValuesTableSql.append("ConfigID").append(" text").append(" not null, ");
        configValuesTableSql.append("AppID").append(" text, ");
        configValuesTableSql.append("UserID").append(" text, ");
        configValuesTableSql.append("Environment").append(" text, ");
        configValuesTableSql.append("OrgUnit").append(" text, ");
        configValuesTableSql.append("OverrideUser").append(" text, ");
        configValuesTableSql.append("Value").append(" text)");

        return configValuesTableSql.toString();
    }

    /**
     * SQL statement for creating ConfigItems table
     *
     * @return SQL String
     */
    private String configItemsTableSql() {
        StringBuilder configItemsTableSql = new StringBuilder();

        configItemsTableSql.append("CREATE TABLE IF NOT EXISTS ").append("ConfigItems");
        configItemsTableSql.append(" (");
        configItemsTableSql.append("ConfigID").append(" text").append(" not null, ");
        configItemsTableSql.append("AppID").append(" text, ");
        configItemsTableSql.append("Environment").append(" text, ");
        // SQLite gives the declared type boolean NUMERIC affinity and double REAL affinity, since
        // it has no separate boolean or double storage class.
        configItemsTableSql.append("EnvSpecific").append(" boolean not null, ");
        configItemsTableSql.append("AppVersion").append(" double not null, ");
        configItemsTableSql.append("MinValue").append(" integer not null, ");
        configItemsTableSql.append("MaxValue").append(" integer not null, ");
        configItemsTableSql.append("Increment").append(" integer not null, ");
        configItemsTableSql.append("DefaultValue").append(" text not null, ");
        configItemsTableSql.append("OnText").append(" text, ");
        configItemsTableSql.append("OffText").append(" text, ");
        configItemsTableSql.append("CategoryName").append(" text not null, ");
        configItemsTableSql.append("CategorySequence").append(" integer not null, ");
        configItemsTableSql.append("Description").append(" text, ");
        configItemsTableSql.append("ControlType").append(" text not null, ");
        configItemsTableSql.append("HelpText").append(" text, ");
        configItemsTableSql.append("ItemSequence").append(" integer not null, ");
        configItemsTableSql.append("UserConfigurable").append(" boolean not null, ");
        configItemsTableSql.append("PromoLevel").append(" text, ");
        configItemsTableSql.append("AccessLevel").append(" text not null, ");
        configItemsTableSql.append("Options").append(" text  ,");
        // An item's identity is ConfigID, AppID, Environment and PromoLevel together. SQLite
        // treats NULLs as distinct in unique constraints, so rows whose Environment or PromoLevel
        // is null never conflict with one another.
        configItemsTableSql.append("UNIQUE (").append("ConfigID").append(",");
        configItemsTableSql.append("AppID").append(",");
        configItemsTableSql.append("Environment").append(",");
        configItemsTableSql.append("PromoLevel").append(")");
        configItemsTableSql.append("); ");

        return configItemsTableSql.toString();
    }
}
