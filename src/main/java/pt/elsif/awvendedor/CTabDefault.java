/*
 * Reads Codigo and Descricao from one row of a table chosen at call time.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabDefault implements Serializable {
	private static final long serialVersionUID = 8292278774012873879L;
	String Codigo="";
	String Descricao="";
	
	/**
	 * strTab is placed into the SQL text while strCodigo is bound, so strTab must name a table
	 * that has Codigo and Descricao columns. Returns true only when a row matched, and keeps only
	 * the first row.
	 */
	public boolean _LoadDB(Context context, String strTab, String strCodigo) {
		boolean lret = false;
		DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		Cursor Curs = DBEmpresa.Database().rawQuery("Select * from "+strTab+" Where Codigo=? ", new String[]{strCodigo});
		if (Curs!=null) {
			if(Curs.moveToFirst()) {
				this.Codigo = Curs.getString(Curs.getColumnIndex("Codigo"));
				this.Descricao = Curs.getString(Curs.getColumnIndex("Descricao"));
				lret=true;
			}
			Curs.close();
		}
		DBEmpresa.close();
		return lret;
	}
	
}
