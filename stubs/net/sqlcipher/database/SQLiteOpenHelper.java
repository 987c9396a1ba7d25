// Stand-in for SQLCipher for Android: net.sqlcipher.database.SQLiteOpenHelper. It hands on to the platform
// SQLiteOpenHelper on a plain file, marked as keyed when opened with a key (SQLiteDatabase), and runs
// onCreate/onUpgrade on the wrapped database.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase mDb;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		SQLiteDatabase d = wrap(SQLiteDatabase.call(helper::getWritableDatabase));
		if (password != null && !password.isEmpty()) d.chave();
		return d;
	}

	public synchronized void close() {
		helper.close();
	}

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (mDb == null || mDb.db != db) mDb = new SQLiteDatabase(db);
		return mDb;
	}
}
