/*
 * Gives the installation a stable id kept in its own small file: open reads the stored ID,
 * generates and stores a random UUID when none is usable, and publishes it in MainMod.Device_ID.
 * DB_ConfigBase, DB_Eventos, DB_HistMaquina and DB_Transf pass that value as their key, so open
 * must run before they are opened.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Keeps the id of this installation in a small plain database. open() creates it the first time
 * (a random UUID) and loads it into MainMod.Device_ID, the key of the other databases.
 */
public class DB_DeviceID {

	private static final String DATABASE_NAME = "DeviceID.db";
	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper mDbHelper;

	public DB_DeviceID(Context ctx) {
		mDbHelper = new DatabaseHelper(ctx);
	}

	public DB_DeviceID open() throws SQLException {
		SQLiteDatabase db = mDbHelper.getWritableDatabase("");
		String id = "";
		Cursor c = db.rawQuery("Select ID from DeviceID", null);
		// Only the first row is read; a NULL ID counts as no id at all and leads to a new UUID.
		if (c.moveToFirst() && c.getString(0) != null) id = c.getString(0);
		c.close();
		// The insert runs only when no usable id was read, so later opens keep the same id.
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			ContentValues values = new ContentValues();
			values.put("ID", id);
			// insertOrThrow turns a failed write into an exception from open, and Device_ID is
			// then left unchanged.
			db.insertOrThrow("DeviceID", null, values);
		}
		MainMod.Device_ID = id;
		return this;
	}

	public SQLiteDatabase Database() {
		return mDbHelper.getWritableDatabase("");
	}

	public void close() {
		mDbHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE DeviceID (ID text null)");
		}

		/**
		 * Nothing to migrate: version 1 is the only schema this helper knows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
