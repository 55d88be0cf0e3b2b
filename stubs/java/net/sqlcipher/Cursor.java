// Stand-in for SQLCipher's net.sqlcipher.Cursor: SQLCipher's native library cannot load on the
// build host (Robolectric), so this interface only names android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
