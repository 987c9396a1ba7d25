/*
 * Holds one TabIva record, loaded by Codigo from the DB_Empresa database: LoadDB opens the
 * database, passes the first matching row with this object to Funcoes.void_LoadCursor2Class and
 * then closes it.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabIva implements Serializable
{
	private static final long serialVersionUID = -328107655836063025L;
	
	int NumRegisto = 0;
	String Codigo = "";
	String Descricao = "";
	double Taxa = 0.0;
	String Zona = "";
	int Incluido = 0;
	String CompraVenda = "";
	String Utilizador = "";
	String DataSys = "";
	String IvaServicos = "";
	String IvaPortes = "";
	double TaxaInerente = 0.0;
	String Situacao = "";
	String Saft_TipoImpostoDescricao = "";
	String Saft_TipoTaxa = "";
	String Saft_TipoTaxaDescricao = "";
	String Saft_TipoImposto = "";
	String Saft_TaxCountryRegion = "";
	String Saft_TaxExpirationDate = "";
	String Saft_TaxType = "";
	String Saft_TaxCode = "";
	String Saft_Description = "";
	String Saft_TaxExemptionReason = "";
	String Equivalencia = "";
	String ELSIF = "";
    String MotivoIseIva = "";
    
	public CTabIva()
	{
		
	}

	/**
	 * Returns true only when a row matched; with none, every field keeps its declared default,
	 * such as 0.0 for Taxa.
	 */
	public boolean LoadDB(Context context, String Codigo)
	{
		boolean Dados = false;
		
        DB_Empresa DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		
        DB_Empresa.open();

        String[] sWhere = {Codigo};
		Cursor Cursor = DB_Empresa.Database().rawQuery("Select * from TabIva Where Codigo=? ", sWhere);
		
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
