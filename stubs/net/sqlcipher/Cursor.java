// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher):
// its native library does not load on the JVM, so the database stand-in hands out Android's own cursors
// through this type.
package net.sqlcipher;

/**
 * A cursor over a query result; the same contract as android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
