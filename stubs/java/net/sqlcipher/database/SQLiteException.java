// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: SQLCipher's native library
// cannot load on the build host (Robolectric); the stand-in database raises this where
// android.database.sqlite raises its own SQLiteException.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
