package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Thin wrapper over the single shared MainMod.dbEmp, like DB_Config over MainMod.dbConfig; every
 * instance works on the same connection.
 */
public class DB_Empresa {

	/** Name the shared MainMod.dbEmp was built for. */
	private static String m_DbName = null;

	public DB_Empresa(Context ctx, String DbName) {
		synchronized (DB_Empresa.class) {
			// Another company file replaces the shared connection.
			if (MainMod.dbEmp == null || !DbName.equals(m_DbName)) {
				if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
				MainMod.dbEmp = new DB_EmpresaBase(ctx.getApplicationContext(), DbName);
				m_DbName = DbName;
			}
		}
	}

	public DB_Empresa open() throws SQLException {
		if (!MainMod.dbEmp_IsOpen()) MainMod.dbEmp.open();
		return this;
	}

	public SQLiteDatabase Database() {
		return MainMod.dbEmp.Database();
	}

	/**
	 * Does nothing, so the shared connection stays open; MainMod.dbEmp.close() really closes it.
	 */
	public void close() {
	}

	public boolean AttachDatabase(String Ficheiro, String Apelido) {
		return MainMod.dbEmp.AttachDatabase(Ficheiro, Apelido);
	}

	public void ExecSQL(String sql) {
		MainMod.dbEmp.ExecSQL(sql);
	}

	public void Update(String Tabela, ContentValues values, int NumRegisto) {
		MainMod.dbEmp.Update(Tabela, values, NumRegisto);
	}
}
