// Stand-in for SQLCipher for Android: net.sqlcipher.database.SQLiteException.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
	public SQLiteException(String msg) {
		super(msg);
	}

	public SQLiteException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
