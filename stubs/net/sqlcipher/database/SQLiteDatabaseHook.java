// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook: called around keying
// when a database is opened.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    /** Runs after the file is opened, before the key is applied. */
    void preKey(SQLiteDatabase database);

    /** Runs after the key is applied. */
    void postKey(SQLiteDatabase database);
}
