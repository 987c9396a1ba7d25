/*
 * Loads the first row of the Actualiza table from the MainMod.DB_EmpresaName database into this
 * object through Funcoes.void_LoadCursor2Class. With an empty table the fields keep their current
 * values.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabActualiza implements Serializable {
	private static final long serialVersionUID = 8414285578832068141L;
	
	int NumRegisto = 0;
	String Versao = "";

	
	public void LoadDB(Context ctx) {
		DB_Empresa dbempresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbempresa.open();

		String SQL = "Select * from Actualiza ";
		Cursor crs = dbempresa.Database().rawQuery(SQL, null);
		if (crs != null) {
	    	if (crs.moveToFirst())
	    		Funcoes.void_LoadCursor2Class(this, crs);
	    	crs.close();
	    }
	    dbempresa.close();
		
	}
	
}
