/*
 * Builds small unencrypted SQLCipher databases holding rows, an index and a user version, then
 * runs the app's encryption code on them. It reopens each file read-only with MainMod.Device_ID as
 * the key, checking that the rows, the index and the version survived.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statements the code sends for keys (encryptDB's export, cipher_migrate) keep every row. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseKeysTest {

	/**
	 * Uses an empty passphrase, so the file starts unencrypted, with 25 rows, index ixCli and
	 * user_version 29 for the later checks to find again.
	 */
	private static void criaEmpresa(Application ctx, String nome) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(nome).getPath(), "", null, null);
		db.execSQL("Create table Clientes (NumRegisto integer primary key autoincrement, Codigo text, Nome text)");
		db.execSQL("Create index ixCli on Clientes (Codigo)");
		for (int i = 1; i <= 25; i++) db.execSQL("Insert into Clientes (Codigo, Nome) values (?, ?)", new Object[] {"C" + i, "Cliente " + i});
		db.setVersion(29);
		db.close();
	}

	/**
	 * Opening with Device_ID only works on a file keyed with that value; the method returns the
	 * first column of the first row.
	 */
	private static String le(Application ctx, String nome, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(nome).getPath(), MainMod.Device_ID, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String r = c.getString(0);
		c.close();
		db.close();
		return r;
	}

	@Test
	public void dbCryptEncryptsTheConfigAndCompanyDatabasesKeepingTheirRows() {
		AppDriver app = new AppDriver();
		Application ctx = RuntimeEnvironment.getApplication();
		// Device_ID is set before DBCrypt runs because le opens both files with this same value
		// afterwards.
		MainMod.Device_ID = "ABC-123";
		new DB_Config(ctx, MainMod.DB_ConfigName).open().Database()
				.execSQL("Insert into Configura (NomeEmpresa, FileName, Activo) values (?, ?, 1)", new Object[] {"Demo", "AWVendedorTeste"});
		MainMod.dbConfig.close();
		criaEmpresa(ctx, "AWVendedorTeste");
		// fim[0] records that the listener ran and fim[1] the success it reported; the array lets
		// the lambda write them.
		final boolean[] fim = {false, false};
		DBCrypt t = new DBCrypt(Robolectric.setupActivity(android.app.Activity.class));
		t.setOnTerminouListener((ok, erro) -> { fim[0] = true; fim[1] = ok; });
		t.execute();
		app.settle();
		assertTrue(fim[0] && fim[1]);
		assertEquals("AWVendedorTeste", MainMod.DB_EmpresaName);
		// The count of 25 and the name of the last customer, C25, show that no row was dropped or
		// changed.
		assertEquals("25|Cliente 25", le(ctx, "AWVendedorTeste", "Select count(*) || '|' || (Select Nome from Clientes Where Codigo='C25') from Clientes"));
		assertEquals("29", le(ctx, "AWVendedorTeste", "PRAGMA user_version"));
		assertEquals("1", le(ctx, "AWVendedorTeste", "Select count(*) from sqlite_master Where name='ixCli'"));
		assertEquals("Demo", le(ctx, MainMod.DB_ConfigName, "Select NomeEmpresa from Configura"));
	}

	@Test
	public void cipherConvertDBLeavesTheFileWithItsRows() {
		new AppDriver();
		Application ctx = RuntimeEnvironment.getApplication();
		criaEmpresa(ctx, "AWVendedorConv");
		// le succeeding with Device_ID shows the converted file is keyed with it and still has all
		// 25 rows.
		CipherConvertDB.SQLCipherConvertDB(ctx, "AWVendedorConv");
		assertEquals("25", le(ctx, "AWVendedorConv", "Select count(*) from Clientes"));
	}
}
