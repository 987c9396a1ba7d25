/*
 * Holds one row of the TabAcoes table, found by its Codigo. Both LoadAcao forms delegate to
 * LoadAcao0, and the short form uses MainMod.DB_ObrasName. LoadAcao0 opens the database chosen by
 * name, runs the query and copies the first matching row into the fields column by column. It then
 * closes the cursor and the database before returning.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabAcoes implements Serializable {

	int NumRegisto = 0;
	String Codigo = "";
	String Descricao = "";
	double HoraQuantMinima = 0;
	String HoraProduto = "";
	int HoraIntegraObra = 0;
	int KmRegista = 0;
	String KmProduto = "";
	int KmIntegraObra = 0;
	int RegistaGPS = 0; 
	int ProcEncerra = 0;
	String Utilizador = "";
	String DataSys = "";
	double HorasFracoes = 0;
	
	
	public boolean LoadAcao(Context ctx, String Codigo) {
		return LoadAcao0(ctx, Codigo, MainMod.DB_ObrasName);
	}
	
	public boolean LoadAcao(Context ctx, String Codigo, String DBName) {
		return LoadAcao0(ctx, Codigo, DBName);
	}
	
	/**
	 * Returns true only when a row was found; otherwise the fields keep their previous values.
	 */
	private boolean LoadAcao0(Context ctx, String Codigo, String DBName) {
		boolean Result = false;
		String SQL = "Select * from TabAcoes Where Codigo=? ";
		Cursor crs;
		
		DB_Transf dbtrans = null;
		DB_Empresa dbempresa = null;
		DB_Obras dbobras = null;
		
		ArrayList<String> vParam = new ArrayList<String>();
		vParam.add(Codigo);
		String[] vsParam = Funcoes.stringarray_ArrayList2Array(vParam);

		
		// Names are compared ignoring case. DB_EmpresaName opens DB_Empresa, DB_ObrasName opens
		// DB_Obras, and any other name falls to DB_Transf, so exactly one helper is created and
		// the other two stay null.
		if (DBName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
			dbempresa = new DB_Empresa(ctx, DBName);
			dbempresa.open();
			crs = dbempresa.Database().rawQuery(SQL, vsParam);
		} else if (DBName.toLowerCase().equals(MainMod.DB_ObrasName.toLowerCase())) {
			dbobras = new DB_Obras(ctx, DBName);
			dbobras.open();
			crs = dbobras.Database().rawQuery(SQL, vsParam);
		} else {
			dbtrans = new DB_Transf(ctx, DBName);
			dbtrans.open();
			crs = dbtrans.Database().rawQuery(SQL, vsParam);
		}
		

	    if (crs != null) {
	    	// Only the first matching row is read.
	    	if (crs.moveToFirst()) {
				NumRegisto = crs.getInt(crs.getColumnIndex("NumRegisto"));
				this.Codigo = crs.getString(crs.getColumnIndex("Codigo"));
				Descricao = crs.getString(crs.getColumnIndex("Descricao"));
				HoraQuantMinima = crs.getDouble(crs.getColumnIndex("HoraQuantMinima"));
				HoraProduto = crs.getString(crs.getColumnIndex("HoraProduto"));
				HoraIntegraObra = crs.getInt(crs.getColumnIndex("HoraIntegraObra"));
				KmRegista = crs.getInt(crs.getColumnIndex("KmRegista"));
				KmProduto = crs.getString(crs.getColumnIndex("KmProduto"));
				KmIntegraObra = crs.getInt(crs.getColumnIndex("KmIntegraObra"));
				RegistaGPS = crs.getInt(crs.getColumnIndex("RegistaGPS"));
				ProcEncerra = crs.getInt(crs.getColumnIndex("ProcEncerra"));	       		
				Utilizador = crs.getString(crs.getColumnIndex("Utilizador"));
				DataSys = crs.getString(crs.getColumnIndex("DataSys"));
				// The field HorasFracoes is filled from the column named HoraFracoes.
				HorasFracoes = crs.getDouble(crs.getColumnIndex("HoraFracoes"));
			    Result = true;	
		    }
	    
	    	crs.close();
	    }
	    
	    // The null checks skip the two helpers that were never created.
	    if (dbempresa != null) dbempresa.close();
	    if (dbtrans != null) dbtrans.close();
	    if (dbobras != null) dbobras.close();

	
	    return Result;
	}


}
