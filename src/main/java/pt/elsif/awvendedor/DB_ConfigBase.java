/*
 * Opens the configuration database through an SQLCipher helper keyed with MainMod.Device_ID, so
 * DB_DeviceID.open must have run first. open and Database both ask the helper for the writable
 * database. The helper builds the tables on a new file and runs the same script again on an
 * upgrade.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The configuration database (one Configura row per company, the NK keys and the Settings
 * flags), keyed with MainMod.Device_ID. Shared through MainMod.dbConfig, used via DB_Config.
 */
public class DB_ConfigBase {

	/** Bumping this replays CreateAlterTables through onUpgrade. */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Each DB_ConfigBase owns its own helper, so every instance holds its own connection to the
	 * file.
	 */
	private final DatabaseHelper mDbHelper;

	public DB_ConfigBase(Context ctx, String DataBaseName) {
		mDbHelper = new DatabaseHelper(ctx, DataBaseName);
	}

	/**
	 * Getting the writable database here makes the file open (running onCreate or onUpgrade when
	 * needed) at this point, so a wrong key or schema error shows up in open rather than at the
	 * first query.
	 */
	public DB_ConfigBase open() throws SQLException {
		mDbHelper.getWritableDatabase(MainMod.Device_ID);
		return this;
	}

	/**
	 * The helper keeps the database it opened and returns it again, so calling this repeatedly
	 * does not reopen the file each time.
	 */
	public SQLiteDatabase Database() {
		return mDbHelper.getWritableDatabase(MainMod.Device_ID);
	}

	/**
	 * Closes the helper's connection; a SQLiteDatabase obtained from Database() must not be used
	 * after this.
	 */
	public void close() {
		mDbHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name) {
			// No cursor factory; DATABASE_VERSION compared with the file's version decides whether
			// onUpgrade runs.
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CreateAlterTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The old and new version numbers are ignored: the whole repeatable script runs again.
			CreateAlterTables(db);
		}

		/**
		 * Runs on a new file and on every upgrade, so each step must be repeatable: later columns
		 * go in with FuncoesDB.AlterTable below the CREATEs.
		 */
		private void CreateAlterTables(SQLiteDatabase db) {
			// COLLATE NOCASE makes comparisons on these text columns (company, file name, server,
			// user) ignore ASCII case, so lookups match regardless of case; the password columns
			// keep exact comparison.
			FuncoesDB.ExecStatement(db, "CREATE TABLE IF NOT EXISTS Configura (NumRegisto integer primary key autoincrement, "
					+ "Activo integer null, LastActivo integer null, NomeEmpresa text null COLLATE NOCASE, FileName text null COLLATE NOCASE, "
					+ "ServerAddress text null COLLATE NOCASE, SQLServer text null COLLATE NOCASE, SQLLogin text null COLLATE NOCASE, "
					+ "SQLPassword text null, SQLDatabase text null COLLATE NOCASE, SQLServerLic text null COLLATE NOCASE, "
					+ "SQLLoginLic text null COLLATE NOCASE, SQLPasswordLic text null, Utilizador text null COLLATE NOCASE, "
					+ "LastUserSelected text null COLLATE NOCASE, LastVersion text null COLLATE NOCASE, ImportandoEventos integer null, "
					+ "MaxRegGrelhas integer null, VibraAlertas integer null, TocaAlertas integer null, PrinterModel integer null, "
					+ "ImpFatura integer null, ImpRecibo integer null, ImpReciboDisc integer null, ImpEncomenda integer null, "
					+ "ImpLote integer null, ImpLote_DtValidade integer null, ImportaImagens integer null, "
					+ "Acc_Fact integer null, Acc_Enc integer null, Acc_Rec integer null, Acc_Fic integer null, Acc_SegVia integer null, "
					+ "Acc_ListDiv integer null, Acc_Volta integer null, PesqProTresNiveis integer null, TalaoImpCodBarras integer null, "
					+ "TalaoImpCodBarrasTexto integer null, TalaoImpCodBarrasFormato text null COLLATE NOCASE, "
					+ "PermiteTransfExistencia integer null, ImgSize integer null, FontSize integer null)");
			// NK rows are eight untyped text slots with no NOCASE collation, so comparisons on
			// them are case-sensitive.
			FuncoesDB.ExecStatement(db, "CREATE TABLE IF NOT EXISTS NK (NumRegisto integer primary key autoincrement, "
					+ "par1 text null, par2 text null, par3 text null, par4 text null, par5 text null, par6 text null, par7 text null, par8 text null)");
			// Settings is a key/value table: each Chave has an integer, a text and a real slot.
			// Chave compares without case, and no constraint stops the same Chave from appearing
			// twice.
			FuncoesDB.ExecStatement(db, "CREATE TABLE IF NOT EXISTS Settings (NumRegisto integer primary key autoincrement, "
					+ "Chave text null COLLATE NOCASE, IntValue integer null, StrValue text null, FloatValue real null)");
		}
	}
}
