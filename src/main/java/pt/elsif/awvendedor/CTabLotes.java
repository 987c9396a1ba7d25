/*
 * Holds one TabLotes record and loads it by Codigo from the DB_Empresa database, which LoadDB
 * opens and closes around a single query. The first matching row goes with this object to
 * Funcoes.void_LoadCursor2Class, and the return value says whether a row matched.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabLotes implements Serializable
{
	private static final long serialVersionUID = 5184091476935266100L;
	
	int NumRegisto = 0;
	String Codigo = "";
	String Descricao = "";
	String DataValidade = "";
	String DataFabrico = "";
	String Observa = "";
	String Utilizador = "";
	String DataSys = "";
	String Produto = "";

	public CTabLotes()
	{
		
	}

	public boolean LoadDB(Context context, String Codigo)
	{
		boolean Dados = false;
		
        DB_Empresa DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		
        DB_Empresa.open();
        
		String[] sWhere = {Codigo};

		Cursor Cursor = DB_Empresa.Database().rawQuery("Select * from TabLotes Where Codigo=? ", sWhere);
		
		if (Cursor != null)
		{
			if (Cursor.moveToFirst())
			{
				Funcoes.void_LoadCursor2Class(this, Cursor);
				Dados = true;
			}
			
			Cursor.close();
		}
		
		DB_Empresa.close();

		return Dados;
	}
}
