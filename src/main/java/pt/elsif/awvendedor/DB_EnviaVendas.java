/*
 * Builds a new database file with one ProdutosVendas table: one row per stock line (product,
 * warehouse, location, lot and variant fields) with the quantity sold. open and Database both go
 * through the helper, which runs onCreate only when the file does not exist yet.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * A new plain database (key "") holding the quantities sold per stock line, built to be uploaded
 * to the server.
 */
public class DB_EnviaVendas {

	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper mDbHelper;

	public DB_EnviaVendas(Context ctx, String DatabaseName) {
		mDbHelper = new DatabaseHelper(ctx, DatabaseName);
	}

	public DB_EnviaVendas open() throws SQLException {
		// Opening here creates the file and its table at once, before the caller starts inserting.
		mDbHelper.getWritableDatabase("");
		return this;
	}

	public SQLiteDatabase Database() {
		return mDbHelper.getWritableDatabase("");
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
			// A plain CREATE without IF NOT EXISTS is enough, because onCreate runs only on a file
			// that has no schema yet.
			db.execSQL("CREATE TABLE ProdutosVendas (NumRegisto integer primary key autoincrement, Codigo text null, Armazem text null, "
					+ "Localizacao text null, Lote text null, Estacao text null, Sexo text null, Referencia text null, Modelo text null, "
					+ "Cor text null, Tamanho text null, Comprimento text null, Fornece text null, QuantVendida real null)");
		}

		/**
		 * Empty, so raising DATABASE_VERSION without code here would leave an existing file's
		 * table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
