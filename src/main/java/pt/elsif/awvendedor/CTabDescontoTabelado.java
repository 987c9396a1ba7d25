/*
 * Holds one TabDescontosTabelados row, including its three Desconto values, which LoadDB fills by
 * Codigo.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabDescontoTabelado implements Serializable {
	private static final long serialVersionUID = 3978848540223124455L;
	int NumRegisto=0; 
	String Codigo=""; 
	String Descricao="";
	double Desconto1=0; 
	double Desconto2=0; 
	double Desconto3=0; 
	String Utilizador="";
	String DataSys="";
	
	
	/**
	 * Opens and closes its own DB_Empresa. Returns true only when a row matched, and then loads
	 * just the first one. When none matched, the previous field values are kept.
	 */
	public boolean LoadDB(Context context, String strCodigo) {
		boolean lret = false;
		DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		Cursor Curs = DBEmpresa.Database().rawQuery("Select * from TabDescontosTabelados Where Codigo=? ", new String[]{strCodigo});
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
