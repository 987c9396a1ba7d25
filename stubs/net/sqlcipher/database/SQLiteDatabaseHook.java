// Stand-in for SQLCipher for Android: net.sqlcipher.database.SQLiteDatabaseHook, called around the keying of a database.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
