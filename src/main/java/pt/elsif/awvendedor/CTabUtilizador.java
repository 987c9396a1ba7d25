/*
 * Holds one user from the Utilizador table. LoadDB opens the company database, passes the first
 * row with a matching code to Funcoes.void_LoadCursor2Class and closes the connection.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import java.io.Serializable;

public class CTabUtilizador implements Serializable  {

	private static final long serialVersionUID = -6458501285656933049L;
	//
	int NumRegisto = 0 ;
	String Codigo  = "";
	String Login  = "";
	String Password  = "";
	String DataSys  = "";
	int AlteraPwd = 0 ;
	//
	public void LoadDB( Context c, String Codigo ) {
		// Returns nothing, so a missing user shows only as fields left at their defaults or
		// earlier values.
		DB_Empresa bdEmp = new DB_Empresa(c, MainMod.DB_EmpresaName);

		// Abrir a Empresa
		bdEmp.open() ;
		//
		SQLiteDatabase db = bdEmp.Database();
		Cursor crs ;
		String sWhere = "Select * from Utilizador Where Codigo=? " ;
		crs = db.rawQuery( sWhere , new String[] { Codigo  } ) ;
		if (crs != null) {
			if (crs.moveToFirst()==true) {
				Funcoes.void_LoadCursor2Class(this, crs); 
			} 
			crs.close();crs = null ;
		}
		// Fechar
		bdEmp.close() ;
	}

}
