/*
 * Holds one row of the Armazens table of the company database, looked up by Codigo. It is
 * Serializable with a fixed serialVersionUID. LoadDB opens the MainMod.DB_EmpresaName database and
 * binds the code as a query parameter. It then passes the first matching row to
 * Funcoes.void_LoadCursor2Class to fill this object, and closes the cursor and the database.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabArmazens implements Serializable {
	private static final long serialVersionUID = -840053624707014773L;
	
	/**
	 * Every field starts as an empty string or zero, which is what callers see on a fresh object
	 * when LoadDB finds no row.
	 */
	int NumRegisto = 0;
	String Codigo = "";
	String Descricao = "";
	String Linha1 = "";
	String Linha2 = "";
	String Linha3 = "";
	String Linha4 = "";
	String Linha5 = "";
	String Linha6 = "";
	String Linha7 = "";
	String ObsGerais = "";
	String ObsRodape = "";
	String Carga = "";
	String Descarga = "";
	String Utilizador = "";
	String DataSys = "";
	int ConfPassa = 0;
	int ControlaAno = 0;
	int ControlaMes = 0;
	String Ano = "";
	String Mes = "";
	String MoviPesa_PrefixoLote = "";
	String MoviPesa_GLN = "";
	double PercControloAviso = 0;
	String ContaControlo = "";
	String PeriodoControlo = "";
	int ControloActivo = 0; 
	int MostraGrelhaContas = 0; 
	String CaminhoDestinoRAP = "";
	String ExtensaoFicheiroRAP = "";
	String CodigoEntidadeRAP = "";
	
	String GR_DesignacaoEmpresa = "";
	String GR_Endereco = "";
	String GR_CodigoPostal = "";
	String GR_Telefone = "";
	String GR_Fax = "";
	String GR_Contribuinte  = "";
	String GR_NumAlvaraOpGestaoRed  = "";
	String GR_Prefixo = "";
	String GR_LocalCarga = "";
	String GR_LocalDescarga = "";
	String GR_Tipo1 = "";
	String GR_Tipo2 = "";
	String GR_Tipo3 = "";
	String GR_Tipo4 = "";
	String GR_Tipo6 = "";
	String GR_Tipo7 = "";
	String GR_Tipo8 = "";
	String GR_Tipo9 = "";

	//Classificacao IVA Isento
	String ClassificacaoIvaIsento = "";
	int GR_ArmazemDestruicao = 0;
	
	String Carga_EntregaID =""; 
	String Carga_ArmazemDescricao =""; 
	String Carga_Localizacao =""; 
	String Carga_CodPostal =""; 
	String Carga_Rua =""; 
	String Carga_Policia =""; 
	String Carga_Morada =""; 
	String Carga_Localidade =""; 
	String Carga_Distrito =""; 
	String Carga_Pais =""; 
	String GR_Concelho =""; 
	
	//Dispensa controlo exist 
	int IgnoraCtrlExistencia = 0; 
	
	String GR_Tipo5 = ""; 
	
	
	
	/**
	 * Returns true only if a row exists for CodArmazem. With no match, false is returned and the
	 * fields are left as they were. Further rows with the same Codigo are not read.
	 */
	public boolean LoadDB(Context ctx, String CodArmazem) {
		boolean Result = false;
		DB_Empresa dbempresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbempresa.open();

		String SQL = "Select * from Armazens Where Codigo=? ";
		Cursor crs = dbempresa.Database().rawQuery(SQL, new String[] { CodArmazem } );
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
