/*
 * Holds one seller from TabVendedor, including five Limite and five Comissao values. LoadDB opens
 * the company database itself, hands the first row matching the code to
 * Funcoes.void_LoadCursor2Class with this instance, and closes the connection before returning.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import java.io.Serializable;

public class CTabVendedor implements Serializable  {

	private static final long serialVersionUID = -250642052598562635L;
	//
	int NumRegisto = 0 ;
	String Codigo  = "";
	String Descricao  = "";
	String Utilizador  = "";
	String DataSys  = "";
	double Limite_1 = (double)0 ;
	double Limite_2 = (double)0 ;
	double Limite_3 = (double)0 ;
	double Limite_4 = (double)0 ;
	double Limite_5 = (double)0 ;
	double Comissao_1 = (double)0 ;
	double Comissao_2 = (double)0 ;
	double Comissao_3 = (double)0 ;
	double Comissao_4 = (double)0 ;
	double Comissao_5 = (double)0 ;
	String Limite  = "";
	String Acumulado  = "";
	String Quantidade  = "";
	String Valores  = "";
	String Contactos  = "";
	String Sexo  = "";
	int Acumulativo = 0 ;
	
	/**
	 * Returns true only when a row exists for Codigo; otherwise the fields keep their defaults or
	 * values from an earlier load.
	 */
	public boolean LoadDB(Context c, String Codigo) {
		// Variaveis lócais
		boolean Ret = false ;
		DB_Empresa bdEmp = new DB_Empresa(c, MainMod.DB_EmpresaName);
		SQLiteDatabase db ;
		
		// Abrir
		bdEmp.open() ;
		// Ler
		db = bdEmp.Database() ;
		String SQL = "Select * from TabVendedor Where Codigo=? ";
		String Parametros[] = { Codigo  };

		Cursor crs = db.rawQuery(SQL, Parametros);
		if (crs != null) {
			if (crs.moveToFirst()==true) {
				Funcoes.void_LoadCursor2Class(this, crs) ;
				Ret = true ;
			}
			crs.close();crs = null ;
		}
		// Fechar
		bdEmp.close();
		
		// Retorno
		return Ret ;
	}

}
