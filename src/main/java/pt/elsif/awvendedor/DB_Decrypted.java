package pt.elsif.awvendedor;

import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A "_seg" upload copy, plain after FuncoesDB.decryptDB (key ""). Opened directly rather than
 * through a helper: the copy keeps its source's user_version (29 for empresa), which a helper
 * would refuse to downgrade.
 */
public class DB_Decrypted {

	private final Context mCtx;
	private final String mDbName;
	private SQLiteDatabase mDb;

	public DB_Decrypted(Context ctx, String DatabaseName) {
		mCtx = ctx;
		mDbName = DatabaseName;
	}

	public DB_Decrypted open() throws SQLException {
		mDb = SQLiteDatabase.openDatabase(mCtx.getDatabasePath(mDbName).getPath(), "", null, SQLiteDatabase.OPEN_READWRITE);
		return this;
	}

	public SQLiteDatabase Database() {
		return mDb;
	}

	public void close() {
		mDb.close();
	}
}
