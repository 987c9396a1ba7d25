package pt.elsif.awvendedor;

import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The machine history database (MainMod.DB_HistMaquinasName), downloaded whole from the server;
 * keyed with MainMod.Device_ID. The schema comes with the file, so the helper creates nothing.
 */
public class DB_HistMaquina {

	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper mDbHelper;

	public DB_HistMaquina(Context ctx, String DatabaseName) {
		mDbHelper = new DatabaseHelper(ctx, DatabaseName);
	}

	public DB_HistMaquina open() throws SQLException {
		mDbHelper.getWritableDatabase(MainMod.Device_ID);
		return this;
	}

	public SQLiteDatabase Database() {
		return mDbHelper.getWritableDatabase(MainMod.Device_ID);
	}

	public void close() {
		mDbHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
