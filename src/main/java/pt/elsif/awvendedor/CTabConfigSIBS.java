/*
 * Holds the ConfigSIBS settings, which LoadDB fills from the first row of that table.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabConfigSIBS implements Serializable {
	private static final long serialVersionUID = 8110764732296851616L;
	int NumRegisto=0; 
	String Entidade=""; 
	String SubEntidade=""; 
	int CortaNumero=0; 
	int CortaAno=0; 
	String DataSys="";
		
	/**
	 * Returns false and keeps the defaults when the table is empty. Opens and closes its own
	 * connection.
	 */
	public boolean LoadDB(Context context) {
		boolean lret = false;
		DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		Cursor Curs = DBEmpresa.Database().rawQuery("Select * from ConfigSIBS", null);
		if (Curs!=null) {
			if(Curs.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, Curs);
				lret=true;
			}
			Curs.close();
		}
		DBEmpresa.close();
		return lret;
	}
}
