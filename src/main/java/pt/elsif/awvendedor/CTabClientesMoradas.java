/*
 * Holds one ClientesMoradas row, which LoadDB fills from the company database when Cliente, Codigo
 * and TipoMorada all match.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

public class CTabClientesMoradas {
    int NumRegisto=0; 
    String Cliente=""; 
    String Codigo="";
    String Descricao="";
    String Deferencia=""; 
    String Morada=""; 
    String Local="";
    String CodPost=""; 
    String Telefone="";
    String Fax="";
    String Utilizador="";
    String DataSys="";
    String Observa="";
    String Telemovel="";
    String Rua="";
    String Policia="";
    String Latitude="";
    String Longitude="";
    String Altitude="";
    String TipoMorada="";
	
	/**
	 * Opens and closes its own DB_Empresa. Returns true only when a row matched, and then loads
	 * only the first one. Otherwise the fields stay unchanged.
	 */
	public boolean LoadDB(Context context, String strCliente,String strCodigo, String strTipoMorada) {
		boolean lret = false;
		DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		Cursor Curs = DBEmpresa.Database().rawQuery("Select * from ClientesMoradas Where Cliente=? and Codigo=? and TipoMorada=?", new String[]{strCliente,strCodigo,strTipoMorada});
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
