/*
 * Holds one row of the Clientes table as package-visible fields, with lookups that fill this
 * object from that table and helpers for the balance and the next generated code. Every lookup
 * runs a parameterised query, passes the cursor on its first row to Funcoes.void_LoadCursor2Class
 * together with this object, and leaves the fields as they were when no row matches. Overloads
 * that take a Context open and close their own connection. Overloads that take a DB_Empresa or
 * DB_Eventos use the caller's open connection and leave closing it to the caller. _getSaldo reads
 * MovCliente, _getProximoCodigo scans Clientes for the highest generated code, and
 * sqlOutrosImpostos turns the Impostos field into a SQL filter.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabClientes implements Serializable {
	private static final long serialVersionUID = 9154971079833745034L;
	/**
	 * Fields start at empty or zero. When a lookup finds no row they keep those values, or the
	 * values of an earlier load, so callers should check the boolean a lookup returns rather than
	 * the fields.
	 */
	int NumRegisto=0; String Codigo=""; String Descricao=""; 
	String Situacao=""; String Grupo=""; String Familia="";
	String Diversos=""; String Subfamilia="";
	String Deferencia=""; String Morada=""; String Local="";
	String CodPost=""; String Contribuinte="";
	String Telefone=""; String Fax="";
	String PrecoStock=""; String Vendedor=""; 
	double LimiteCredito=0; double CondPag=0; 
	double Desconto1=0; double Desconto2=0; double Desconto3=0; 
	String Email=""; String Site="";
	String TipoCli=""; String Observa="";
	int ArreValor=0; int ArreIva=0; int ArreDesc=0;
	int ArreMerLin=0; int ArreDescLin=0; int ArreIvaLin=0;
	int ArreMerGeral=0; int ArreDescGeral=0; int ArreIvaGeral=0; int ArreTotalGeral=0;
	int DecValor=0; int DecIva=0; int DecDesc=0;
	int DecMerLin=0; int DecDescLin=0; int DecIvaLin=0;
	int DecMerGeral=0; int DecDescGeral=0; int DecIvaGeral=0; int DecTotalGeral=0;
	String ContaContabil=""; String Utilizador=""; String DataSys="";
	int CliVendedor=0; String Vendedores="";
	int ConfPassa=0; String PagaComo=""; String CriadoPeloUtilizador="";
	int ClienteIRS=0; String CodigoDevedorHomeFactoring=""; String ProcessoHomeFactoring="";
	int Correspondencia=0;
	int JaImprimiuTalao=0; String Login=""; 
	String Password=""; String Senha=""; String ContraSenha="";
	int ClientePontos=0; int ControlaContaCorrente=0;
	int ValorIliq=0; int ValorDesc=0; int ValorIVA=0; 
	double ValorCarrespondenteSoma=0; double ValorCarrespondenteSubtrai=0;
	int PontosSomaValor=0; int PontosSubtraiValor=0;
    int PedeConfirmacaoLancamentos=0;
    //Controlo De Documentos Vencidos
	String Telemovel="";
	int DocVencDiasControlo=0; 
	int DocVencRecebeAviso=0; 
	int DocVencBloqueiaFacturas=0; 
	int DocVencBloqueiaDevolucoes=0; 
	int DocVencVPronto_NA=0;
	int DocVencRecebimentos=0;
	String DocVencUtilizador="";
	int FormulaIVA=0;
	/**
	 * Holds codes separated by "§". sqlOutrosImpostos splits on that character and ignores blank
	 * pieces.
	 */
	String Impostos="";
	String ContaContabilB="";
	String ContaContabilC="";
	String ContaContabilD="";
	double ValorMinimoPontos=0;
	String Cambio="";
	String PedidosEspeciais="";
	String ClienteAgencia="";
	String ClienteSujeitoCaucao="";
	String ID_ElsifComNet="";
    int RecebePorEMail=0; 
    int TipoControloSoma=0; 
    int TipoControloSubtrai=0; 
    int TipoControloDevolve=0; 
    String Cobrador="";
    String DescricaoOutra="";
    int Template=0;
    String TemplateDescricao="";
    String Policia="";
    String Rua="";
    String Distrito="";
    
    String Expedicao_Morada="";
    String Expedicao_Local="";
    String Expedicao_CodPost="";
    String Expedicao_Rua="";
    String Expedicao_Policia="";
    String Expedicao_Distrito="";
    
    String Contacto="";
    String Pais="";
    String Expedicao_Pais="";
    
    int ExportaFicheiroTXT=0;
    double DescontoPP=0.0;
    String Lav_NumCartao=""; 
    String DataCriacao="";
    double DescontoFinanceiroPerc=0.0;
    int EnviarEstadoEncomendaEncoECN=0;
    double TaxaAgravamento=0.0;
    String DescontoTabelado="";
    String NumeroReparadorIndependente="";
    String Latitude="";
    String Longitude="";
    String Altitude="";
    String ContaContabilSNC="";
    String ContaContabilBSNC="";
    String ContaContabilCSNC="";
    String ContaContabilDSNC="";
    String AssiPub_NumCartao="";
    String AssiPub_PrimeiroNome="";
    String AssiPub_UltimoNome="";
    String AssiPub_DataRegisto="";
    int AutoFacturacao=0;
    String DataNascimento="";

    
    String UltimaDataVencimentoHomeFactoring="";
    int DocVencBloqueiaObras=0; 
    String NumSercla="";
    
    int RecebePorEMailPDF=0;
    
    int AcessoEdicaoOnLine=0;
    
    int DocVencBloqueiaGuias=0;
    int DocVencNumMaxGuias=0;
        
    int LimiteCredito_PermiteGuias=0;
    int LimiteCredito_NumMaxGuias=0;

    String GR_NumAlvaraProdutor="";
    String GR_NumAlvaraEmpreiteiro="";
    String GR_NumAlvaraTransportador="";
    String GR_NumAlvaraOperadorGestaoRed="";
    
    int SujeitoPassivo=0;
    String TipoRetencao="";
    String MotivoRetencao="";
    
    int GR_Excel_ConsideraTodosProdutos=0;
    
    int IVACaixa=0;
    
    String GR_Concelho="";
    int GR_IgnoraExcelSRIR=0;
    
    String ClienteHomeFactoring="";
    
    int ActivaCtrlDescMax=0;
    double DescMaxC1=0;
    double DescMaxC2=0;
    double DescMaxC3=0;
    double DescMaxPP1=0;
    double DescMaxPP2=0;
    double DescMaxPP3=0;
    
    int RegistoServer=0;
    int RGPD=0;
    int DocVencDocs_NA=0;
	
	public CTabClientes(){ 
		
	}
	
	/**
	 * Loads the client whose Codigo equals strCodigo, on a connection it opens itself. A
	 * constructor cannot report failure, so a missing row or a query error only leaves the
	 * defaults in place, and the error is just printed.
	 */
	public CTabClientes(Context context, String strCodigo){
		DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		try {
			// If Codigo is repeated, only the first row returned is loaded.
			Cursor Curs = DBEmpresa.Database().rawQuery("Select * from Clientes Where Codigo=? ", new String[]{strCodigo});
			if (Curs!=null) {
				if(Curs.moveToFirst()) {
					Funcoes.void_LoadCursor2Class(this, Curs);
				}
				Curs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path and closes the connection opened above, whether or not a row was
			// found.
			if (DBEmpresa.Database().isOpen()) DBEmpresa.close();
		}
	}
		
	/**
	 * Opens its own DB_Empresa, and the outer finally closes it on every return, including the
	 * early false returns inside. Returns true only when a row was found. A query error or a null
	 * cursor returns false.
	 */
	public boolean LoadFromContrib(Context context, String strContribuinte) {
		boolean lret = true;
		DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		try {
			Cursor Curs;
			boolean lfound;
			try {
				// Several clients may share a Contribuinte. Only the first row the query yields is
				// loaded.
				Curs = DBEmpresa.Database().rawQuery("Select * from Clientes Where Contribuinte=? ", new String[]{strContribuinte});
				if (Curs==null) return false;
				lfound = Curs.moveToFirst();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// Errors after the read keep the result of the lookup
			try {
				if(lfound) {
					Funcoes.void_LoadCursor2Class(this, Curs);
				} else lret=false;
				Curs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return lret;
		} finally {
			if (DBEmpresa.Database().isOpen()) DBEmpresa.close();
		}
	}

	/**
	 * Runs the same lookup on a connection the caller has already opened. It never closes that
	 * connection, so the caller keeps it open across calls and must close it.
	 */
	public boolean LoadFromContrib(DB_Empresa DBEmpresa, String strContribuinte) {
		boolean lret = true;
		Cursor Curs;
		boolean lfound;
		try {
			Curs = DBEmpresa.Database().rawQuery("Select * from Clientes Where Contribuinte=? ", new String[]{strContribuinte});
			if (Curs==null) return false;
			lfound = Curs.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Errors after the read keep the result of the lookup
		try {
			if(lfound) {
				Funcoes.void_LoadCursor2Class(this, Curs);
			} else lret=false;
			Curs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lret;
	}
	
	/**
	 * Reads from the company database named by MainMod.DB_EmpresaName.
	 */
	public boolean LoadDB(Context context, String strCodigo) {
		return LoadDB(context, strCodigo, MainMod.DB_EmpresaName);
	}
	
	public boolean LoadDB(Context context, String strCodigo, String strDBName) {
		// Only an exact match with MainMod.DB_EventosName selects DB_Eventos. Any other name is
		// opened as a DB_Empresa.
		boolean lec = strDBName.equals(MainMod.DB_EventosName);
		DB_Empresa DBEmpresa = null;
		DB_Eventos DBEventos = null;
		if (lec) {
			DBEventos = new DB_Eventos(context, strDBName);
			DBEventos.open();
		}
		else {
			DBEmpresa = new DB_Empresa(context, strDBName);
			DBEmpresa.open();
		}
		boolean lret = true;
		try {
			// Exactly one of the two helpers is non-null here, and that helper picks which
			// overload is called.
			if (DBEmpresa!=null) lret = LoadDB(DBEmpresa, strCodigo);
			else lret = LoadDB(DBEventos, strCodigo);
		} catch (Exception e) {
			lret = false;
			e.printStackTrace();
		} finally {
			// DB_Eventos is closed without the isOpen check that is used for DB_Empresa.
			if (DBEmpresa!=null) if (DBEmpresa.Database().isOpen()) DBEmpresa.close();
			if (DBEventos!=null) DBEventos.close();
		}
		return lret;
	}

	/**
	 * Looks up by Codigo on the caller's DB_Empresa, which stays open. Returns false for a null
	 * cursor, a query error or no matching row.
	 */
	public boolean LoadDB(DB_Empresa DBEmpresa, String strCodigo) {
		boolean lret = true;
		Cursor Curs;
		boolean lfound;
		try {
			Curs = DBEmpresa.Database().rawQuery("Select * from Clientes Where Codigo=? ", new String[]{strCodigo});
			if (Curs==null) return false;
			lfound = Curs.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Errors after the read keep the result of the lookup
		try {
			if(lfound) {
				Funcoes.void_LoadCursor2Class(this, Curs);
			} else lret=false;
			Curs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lret;
	}

	/**
	 * Runs the same Codigo lookup against the Clientes table inside a DB_Eventos database. The
	 * caller's connection stays open.
	 */
	public boolean LoadDB(DB_Eventos DBEventos, String strCodigo) {
		boolean lret = true;
		Cursor Curs;
		boolean lfound;
		try {
			Curs = DBEventos.Database().rawQuery("Select * from Clientes Where Codigo=? ", new String[]{strCodigo});
			if (Curs==null) return false;
			lfound = Curs.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Errors after the read keep the result of the lookup
		try {
			if(lfound) {
				Funcoes.void_LoadCursor2Class(this, Curs);
			} else lret=false;
			Curs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lret;
	}
	
    /**
     * Uses the caller's connection and leaves it open.
     */
    public double _getSaldo(DB_Empresa DBEmpresa, String strCliente, String strAteADia) {    	
    	return _getSaldo0(DBEmpresa, strCliente, strAteADia);
    }
    
    /**
     * Opens and closes its own connection. A failure on this path returns 0, the same value a
     * client with no movements gets.
     */
    public double _getSaldo(Context context, String strCliente, String strAteADia) {    	
    	DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
    	DBEmpresa.open();
    	try {
			return _getSaldo0(DBEmpresa, strCliente, strAteADia);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (DBEmpresa.Database().isOpen()) DBEmpresa.close();
		}
    }
    
    /**
     * The balance is the sum of TotalDoc over MovCliente rows marked D+ or C-, minus the sum over
     * rows marked C+ or D-. Only rows of this client count whose Estado is not 'A' and whose
     * SoParaAtrib is null or 0. For example, debit rows totalling 150 and credit rows totalling 40
     * give 110. Any exception makes the result 0.
     */
    private double _getSaldo0(DB_Empresa DBEmpresa, String strCliente, String strAteADia) {
		double db = 0, cr = 0;
    	try {
    		ArrayList<String> params = new ArrayList<String>();
    		StringBuilder sql = new StringBuilder("Select sum(TotalDoc) as Deb from MovCliente Where (Afecta='D+' or Afecta='C-') and Codigo=? and Estado<>'A' and IfNull(SoParaAtrib,0) = 0  ");
    		params.add(strCliente);
    		// A blank strAteADia means there is no cut-off. Otherwise only rows whose Data is less
    		// than or equal to the bound text count.
    		if (strAteADia.trim().length()>0) { sql.append(" and Data<=? "); params.add(strAteADia); }
            Cursor cursor = DBEmpresa.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(params));
            if (cursor != null) {
                // A cursor with no row leaves the debit at 0.
                if (cursor.moveToFirst()) db = FuncoesDB.cd(cursor, "Deb"); else db = 0;
                cursor.close();
            }
    		params = new ArrayList<String>();
    		sql = new StringBuilder("Select sum(TotalDoc) as Cred from MovCliente Where (Afecta='C+' or Afecta='D-') and Codigo=? and Estado<>'A' and IfNull(SoParaAtrib,0) = 0 ");
    		params.add(strCliente);
    		if (strAteADia.trim().length()>0) { sql.append(" and Data<=? "); params.add(strAteADia); }
            cursor = DBEmpresa.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(params));
            if (cursor != null) {
                if (cursor.moveToFirst()) cr = FuncoesDB.cd(cursor, "Cred"); else cr = 0;
                cursor.close();
            }
            if (db!=0 || cr!=0) db = db - cr;
		} catch (Exception e) {
			e.printStackTrace();
			db = 0;
		}
		return db;
    }

    public String _getProximoCodigo(Context context) {
		return _getProximoCodigo0(context, null);
    }
    
    public String _getProximoCodigo(DB_Empresa DBEmpresa) {
		return _getProximoCodigo0(null, DBEmpresa);
    }
    
    /**
     * The public overloads pass exactly one non-null argument. When DBEmpresa is null, a
     * connection is opened from context here and closed as soon as the query is done, before the
     * code is parsed.
     */
    private String _getProximoCodigo0(Context context, DB_Empresa DBEmpresa) {
    	DB_Empresa vDBEmpresa;
		if (DBEmpresa==null) {
	    	vDBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
			vDBEmpresa.open();
		} else vDBEmpresa = DBEmpresa;
		String strLastCodigo="0";
		CharSequence grandfather;
		int lnext; 
    	// Only codes starting with "NOVO" and longer than 10 characters count. "NOVO" plus 7 characters is 11, so generated
    	// codes are included and short codes do not move the sequence.
    	Cursor data = vDBEmpresa.Database().rawQuery("select ifnull(max(Codigo),0) as maximo from Clientes where length(Codigo)>10 and substr(Codigo,1,4)='NOVO' ", null);
    	if (data != null){
    		// max compares Codigo as text, which orders equal-length zero-padded codes
    		// numerically. When no row qualifies, ifnull yields 0, which is read here as the
    		// string "0".
    		if(data.moveToFirst())  strLastCodigo=data.getString(data.getColumnIndex("maximo"));
    		data.close();
    	}
    	if (DBEmpresa==null) vDBEmpresa.close();
    	// Example: a maximum of "NOVO0000041" has "NOVO" removed to give "0000041". Funcoes.int_dr
    	// parses it, it is incremented to 42, and Funcoes.string_Zerar pads it to 7 characters
    	// behind the prefix. The "0" fallback skips the prefix removal.
    	if (strLastCodigo.startsWith("NOVO")) {
    		grandfather = strLastCodigo.replaceAll("NOVO", "");
    		lnext = Funcoes.int_dr(String.valueOf(grandfather));
    	} else lnext = Funcoes.int_dr(String.valueOf(strLastCodigo));
    	lnext++;
    	strLastCodigo = String.valueOf(lnext);
    	return "NOVO"+Funcoes.string_Zerar(strLastCodigo,7);
    }
    
    /**
     * Builds a filter to append after an existing WHERE condition. For Impostos "A§B" it returns "
     * and ( ProdutosImpostos.Codigo='A' or  ProdutosImpostos.Codigo='B')". It returns an empty
     * string when Impostos holds no non-blank code. Single quotes inside a code are doubled, so
     * each code stays one SQL string literal.
     */
    public String sqlOutrosImpostos() {
    	String W = "";
    	String[] arImps = this.Impostos.split("§");
    	for (String elem : arImps) {
    		if (elem.trim().length()>0) {
    			if (W.length()>0) W += " or ";
    			W += " ProdutosImpostos.Codigo='" + elem.replace("'", "''") + "'";
    		}
    	}
		W = (W.trim().length()>0 ? " and (" + W + ")" : W);
		return W.toString();
    }
    
}
