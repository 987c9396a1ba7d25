// Stand-in for SQLCipher for Android: net.sqlcipher.SQLException.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
	public SQLException(String msg) {
		super(msg);
	}

	public SQLException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
