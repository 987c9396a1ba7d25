/*
 * Holds one row of the TabCAE table from the company database. LoadDB looks it up by Codigo, fills
 * the fields from the first matching row through Funcoes.void_LoadCursor2Class and returns true.
 * When no row matches it returns false and leaves the fields unchanged.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabCAE implements Serializable {
	private static final long serialVersionUID = 2712728511241007671L;
	
	int NumRegisto = 0;
	String Codigo = ""; 
	String Descricao = ""; 
	int CAEPrinc = 0; 
	String DataSys = "";
	String Utilizador = "";
	
	public boolean LoadDB(Context ctx, String CodCAE) {
		boolean Result = false;
		DB_Empresa dbempresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbempresa.open();

		String SQL = "Select * from TabCAE Where Codigo=? ";
		Cursor crs = dbempresa.Database().rawQuery(SQL, new String[] { CodCAE } );
	    if (crs != null) {
	    	if (crs.moveToFirst()) {
	    		Funcoes.void_LoadCursor2Class(this, crs);
	    		Result = true;
	    	}
	    	crs.close();
	    }
	    dbempresa.close();
	    return Result;
	}
}
