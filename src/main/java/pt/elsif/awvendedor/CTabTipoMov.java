/*
 * Holds one movement type read from TabTipoMov, plus runtime numbering state for issuing documents
 * of that type. TipoMovHash keeps the last hash, date and number for each type and year.
 * ValidaData checks a new document date against that row, and ActualizaUltMov writes the row back.
 * Every LoadDB and LoadDBForMov overload ends in LoadDB0, which reads the type and, when given a
 * date, derives Mov_ProxNumero and Mov_UltHash. proximoNumTabTipoMov instead derives a number from
 * UltNumero or from the module's movement table.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabTipoMov implements Serializable  {

	private static final long serialVersionUID = -5017961442115889171L;
	//
	int NumRegisto = 0 ;
	String Codigo  = "";
	String Descricao  = "";
	String Modulo  = "";
	int AfectaIva = 0 ;
	int Devolucao = 0 ;
	int Proforma = 0 ;
	int GuiaTransp = 0 ;
	String AfectaCli  = "";
	String AfectaFor  = "";
	String AfectaBan  = "";
	String AfectaCaixa  = "";
	String AfectaStk  = "";
	String Observa  = "";
	String Situacao  = "";
	String Utilizador  = "";
	String DataSys  = "";
	String UltNumero  = "";
	String ImpDoc  = "";
	String AbreCaixa  = "";
	int ConfPassa = 0 ;
	int Vias = 0 ;
	String AfectaLOJAS  = "";
	int TipoTransit = 0;
	String CodigoEDI  = "";
	int PermiteLancarStkZero = 0 ;
	int EfectuaReconciliacao = 0 ;
	double ValorParaImpressao = (double)0 ;
	int CopiaDocumentoOriginal = 0 ;
	int ControloHash = 0 ;
	String TipoMovClassifica  = "";
	int Autorizacao = 0 ;
	int RecebePorEMailPDF = 0 ;
	int IncrementaMes = 0 ;
	int CopiaDocumentoOriginal_Manual = 0 ;
	int AutoFacturacao = 0 ;
	int Adiantamento = 0 ;
	String MotivoIseIVA  = "";
	String TipoSubstitui  = "";
	int JaExistiaAntesEquivalencias = 0 ;
	int AutoFacturacaoAtribNA = 0 ;
	int CopiaDocumentoOriginal_ConfirmaEnvioWebS = 0 ;
	int PedeDadosTransp = 0 ;
	int DocTranspEnviaAT = 0 ;
	int PedeRefGuia = 0 ;
	int DocContaTerc = 0 ;
	String GtTipoCriar  = "";
	int CopiaDocumentoOriginal_Integrado = 0 ;
	int IvaCaixa = 0 ;
	String IvaCaixaTipoCriar  = "";

	int SNG_PedeDepartamento = 0 ;
	int SNG_ObrigDepartamento = 0 ;
	int SNG_PedePrograma = 0 ;
	int SNG_ObrigPrograma = 0 ;
	int SNG_PedeMeio = 0 ;
	int SNG_ObrigMeio = 0 ;
	int SNG_InibirQuandoCompleto = 0 ;
	String SNG_PrecoEntMov  = "";
	String ImpDoc2Via  = "";
	String TipoDesconto  = "";
	int Recibo = 0 ;
	String ReciboEquiv  = "";
	//
	String Mov_UltHash   = "";
	/**
	 * These Mov_ fields are reset by LoadDB0 before each load and then filled from TipoMovHash for
	 * the year of the date passed in.
	 */
	String Mov_ProxNumero  = "";
	String Mov_UltData  = "";
	boolean Mov_PodeMexerNumero = false ;
	boolean Mov_PedeSujPass = false ;
	String Mov_DataLoad  = "";
	String RecClassificaAnt2018  = "";
	
	String CAE  = "";
	
	// Validar Data do movimento
	public static String ValidaData( Context c, String TipoMov, String vData ) {
		// Function: return string
		//	- "" sem aviso
		//  - "ex1_" excepção tipo 1
		//  - "exp_" excepção programa
		//
		String Ret = "" ;
		String UltData = "" ;
		
		// Dates are compared as strings, which relies on them starting with a four-digit year. For
		// example, vData 2023-05-10 against AnoCalculo 2024 compares 2023 with 2024 and is refused
		// before any database access.
		if (vData.substring(0,4).compareTo( MainMod.config_ParamGeral.AnoCalculo )<0) {
			Ret = "exp_O Ano da data não pode ser inferior a "+MainMod.config_ParamGeral.AnoCalculo+"!" ;
			// Retornar
			return Ret ;
		}
		
		// Opens its own connection, so no open DB_Empresa is needed; the finally block closes it.
		DB_Empresa bdEmp = new DB_Empresa(c, MainMod.DB_EmpresaName);

		try {
			bdEmp.open() ;
			
			SQLiteDatabase db = bdEmp.Database();
			Cursor crs ;
			String sWhere = "Select UltData from TipoMovHash Where Tipo=? and Ano=? " ;
			String sAno = vData.substring(0,4);
			ArrayList<String> lstParams = new ArrayList<String>() ;
			lstParams.add(TipoMov) ;
			lstParams.add(sAno) ;
			crs = db.rawQuery( sWhere , Funcoes.stringarray_ArrayList2Array(lstParams) ) ;
			if (crs != null) {
				// A row means this type already has documents in that year, so a date before
				// UltData is refused with an exp_ result.
				if (crs.moveToFirst()==true) {
					UltData = FuncoesDB.cs(crs, "UltData") ;
					// Validar
					if (vData.compareTo(UltData)<0) {
						Ret = "exp_Data Inválida!\nA data não pode ser anterior à data do último movimento efectuado!\nÚltima Data:"+Funcoes.string_gData(UltData) ;
					}
				} else {
					// With no row for the year, the date is only checked against
					// MainMod.config_ExportVendedores.DataUltExport, and the outcome is the ex1_
					// warning rather than a refusal.
					if (vData.compareTo(MainMod.config_ExportVendedores.DataUltExport)<0) {
						Ret = "ex1_Atenção que está a fazer um movimento com data anterior à da última importação de dados que efectuou!" ;
					}	
				}
				crs.close(); crs = null ;
			}
		} catch (Exception e) {
		} finally {
			// An exception during the query leaves Ret as it was, normally the empty no-warning
			// result.
			if (bdEmp.Database().isOpen()==true) bdEmp.close();
		}
		
		// Retornar
		return Ret ;
		
	}

	/**
	 * Updates or inserts the TipoMovHash row keyed by type and year on the caller's open
	 * connection, which it does not close. It returns false only when an SQLException is raised,
	 * including a failed insertOrThrow.
	 */
	public static boolean ActualizaUltMov( DB_Empresa dbEmp, String vTipo, String vAno, String vUltHash, String vUltData, String vUltNum ) {
		boolean Ret = true ;
		boolean lExiste = false ;
		
		SQLiteDatabase db = dbEmp.Database() ;
		try {
			String sSQL = "Select Tipo from TipoMovHash Where Tipo=? and Ano=?" ;
			String[] sParams = new String[2] ;
			sParams[0] = vTipo ;
			sParams[1] = vAno ;
			
			Cursor crs = db.rawQuery(sSQL, sParams);
			if (crs != null) {
				lExiste = crs.moveToFirst() ;
				crs.close();crs=null;
			}
			
			ContentValues dados = new ContentValues();
			if (lExiste) {
				dados.put("UltHash", vUltHash) ;
				dados.put("UltData", vUltData) ;
				dados.put("UltNum", vUltNum) ;
				db.update("TipoMovHash", dados , "Tipo=? and Ano=?", new String[] { vTipo, vAno });
			} else {
				dados.put("Tipo", vTipo) ;
				dados.put("Ano", vAno) ;
				dados.put("UltHash", vUltHash) ;
				dados.put("UltData", vUltData) ;
				dados.put("UltNum", vUltNum) ;
				db.insertOrThrow("TipoMovHash", null, dados);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			Ret = false ;
		}
		
		// Retornar
		return Ret ;
	}

	
	/**
	 * Shared loader behind every LoadDB and LoadDBForMov overload; bdEmp must already be open. An
	 * empty cData loads the type only; otherwise the first four characters of cData select the
	 * TipoMovHash year.
	 */
	private boolean LoadDB0( DB_Empresa bdEmp, String Codigo, String cData ) {
		boolean Ret = false ;
			
		// Reset first so values from an earlier load of another type or year do not survive.
		Mov_UltHash = "" ;
		Mov_ProxNumero  = "";
		Mov_UltData  = "";
		Mov_PodeMexerNumero = false ;
		Mov_PedeSujPass = false ;
		Mov_DataLoad = cData ;
			
		try {
				String SQL = "Select * from TabTipoMov Where Codigo=? ";
				String Parametros[] = { Codigo  };

				Cursor crs = bdEmp.Database().rawQuery(SQL, Parametros);
				SQL = "" ;
			
				// Ret becomes true here only when a row matches Codigo; with no row the fields
				// keep their previous values.
				if (crs.moveToFirst()==true) {
					Funcoes.void_LoadCursor2Class(this, crs) ;
					Ret = true ;
				}
				// Fechar cursor
				crs.close(); crs = null ;
				// 
				if (cData.equals("")) return true ;
			
				// Ler último hash (usa o código carregado da tabela)
				Mov_PodeMexerNumero = false ;
				// Reached only with a date. An empty cData returned above, which also skips the
				// Mov_PedeSujPass rule at the end.
				String sWhere = "Select UltHash,UltData,UltNum from TipoMovHash Where Tipo=? and Ano=? " ;
			
				crs = bdEmp.Database().rawQuery(sWhere, new String[] { this.Codigo , cData.substring(0,4) });
				if (crs.moveToNext()==true) {
					// The next number is UltNum plus one (UltNum 41 gives 42), passed to
					// Funcoes.string_Zerar with width 10 for the type configured as Encomenda and
					// 8 for all others.
					int nProxNum = Funcoes.int_dr(crs.getString(crs.getColumnIndex("UltNum")))+1 ;
					if (this.Codigo.equals(MainMod.config_ExportVendedores.Encomenda)==true) {
						Mov_ProxNumero  = Funcoes.string_Zerar(String.valueOf(nProxNum), 10)  ;
					} else {
						Mov_ProxNumero  = Funcoes.string_Zerar(String.valueOf(nProxNum), 8)  ;
					}
					Mov_UltHash  = crs.getString(crs.getColumnIndex("UltHash")) ;
					Mov_UltData = crs.getString(crs.getColumnIndex("UltData")) ;
				} else {
					// No row for that year means numbering restarts at 1, with the same widths as
					// above.
					if (this.Codigo.equals(MainMod.config_ExportVendedores.Encomenda)==true) {
						Mov_ProxNumero = "0000000001";
					} else {
						Mov_ProxNumero = "00000001";
					}
				}
				crs.close(); crs= null ;
				Ret = true ;
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			
			// Runs after the try whether or not the reads succeeded: modules FC or CL classified
			// FS set Mov_PedeSujPass.
			if ((Modulo.equals("FC") || Modulo.equals("CL")) && TipoMovClassifica.equals("FS")) {
				Mov_PedeSujPass = true ;
			}
			
			// Retornar
			return Ret ;
	}
	
	
	public boolean LoadDB( DB_Empresa bdEmp, String Codigo ) {
		try {
			return LoadDB0( bdEmp , Codigo , "" ) ;
		} catch (Exception e) {
			e.printStackTrace();
			return false ;
		}
	}
	
	
	/**
	 * Opens its own connection and loads the type only; finally closes the connection even after
	 * LoadDB0 returns, and false is returned when an exception is thrown.
	 */
	public boolean LoadDB(Context c, String Codigo) {
		boolean result = false ;
		DB_Empresa bdEmp = new DB_Empresa(c, MainMod.DB_EmpresaName);
		
		try {
			// Abrir a Empresa
			bdEmp.open() ;
			//
			return LoadDB0( bdEmp , Codigo , "" ) ;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Fechar
			if (bdEmp.Database().isOpen()==true) bdEmp.close();
		}

		// Retornar
		return result ;
	}
	
	public boolean LoadDBForMov(Context c, String Codigo, String cData) {
		boolean result = false ;
		DB_Empresa bdEmp = new DB_Empresa(c, MainMod.DB_EmpresaName);
		
		try {
			// Abrir a Empresa
			bdEmp.open() ;
			
			return LoadDB0( bdEmp , Codigo , cData ) ;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Fechar
			if (bdEmp.Database().isOpen()==true) bdEmp.close();
		}

		// Retornar
		return result ;
	}

	public boolean LoadDBForMov(DB_Empresa bdEmp, String Codigo, String cData) {
		return LoadDB0( bdEmp , Codigo , cData ) ;
	}

	/**
	 * Returns the next number for this type as an 8-character string. It starts from UltNumero
	 * plus one, and a table rule may replace it with one more than the highest Numero already
	 * stored. UltNumero must hold a decimal integer, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public String proximoNumTabTipoMov(DB_Empresa bdEmp, String cData) {
		// Function: PROXIMONUMTIPO
		int Seguinte ;
		String Numero = "" ;
		boolean lActualiza = false ;
		//
		Seguinte = Integer.valueOf(UltNumero)+1 ;
		Numero = Funcoes.string_Zerar(String.valueOf(Seguinte), 8)  ;
		//
		lActualiza = MainMod.config_ParamGeral_OutrosDados.D8632_NaoAltNumerador==1 && (ControloHash+CopiaDocumentoOriginal)>0 ;
		//
		String TabMov="" ;
		Cursor crs ;
		// Any module not listed leaves TabMov empty, so both queries are skipped and the UltNumero
		// result stands.
		if ((Modulo.equals("CL") || Modulo.equals("FC"))) {
			TabMov = "MovCliente" ;
		} else if ((Modulo.equals("FO") || Modulo.equals("FF"))) {
			TabMov = "MovFornece" ;
		} else if (Modulo.equals("ST")) {
			TabMov = "MovProduto" ;
		} else if (Modulo.equals("BA")) {
			TabMov = "MovBanco" ;
		} else if (Modulo.equals("CA")) {
			TabMov = "MovCaixa" ;
		} else if (Modulo.equals("EC")) {
			TabMov = "MovEnc" ;
		}
		//
		if (lActualiza==false) {
			// Monthly numbering needs IncrementaMes 1, a non-blank date and a known table. The
			// filter uses the first seven characters of Data, for example 2024-03.
			if (IncrementaMes==1)
				if (cData.trim().length()>0)
					if (TabMov.trim().length()>0) {
						// The greatest non-empty Numero for this type and month plus one wins; for
						// example, 00000017 yields 18 at width 8.
						crs = bdEmp.Database().rawQuery("Select Numero from "+TabMov+" Where Tipo=? and SubStr(Data, 1,7)=? and Numero <> '' Order By Numero Desc Limit 1", new String[] { Codigo , cData.substring(0,7) });
						if (crs.moveToNext()==true) {
							Numero = Funcoes.string_Zerar(String.valueOf(Integer.valueOf(crs.getString(crs.getColumnIndex("Numero")))+1), 8) ;
						} else {
							Numero = cData.substring(5,6) ;
							Numero = Funcoes.string_Zerar(String.valueOf(Seguinte), 8) ;
						} 
						// Fechar cursor
						crs.close();crs=null;
					}
			// Outro Método
		} else {
			if (TabMov.trim().length()>0) {
				// Same lookup per year on the Ano column, so cData must hold at least four
				// characters here.
				crs = bdEmp.Database().rawQuery("Select Numero from "+TabMov+" Where Tipo=? and Ano=? and Numero <> '' Order By Numero Desc Limit 1", new String[] { Codigo , cData.substring(0,4) });
				if (crs.moveToNext()==true) {
					Numero = Funcoes.string_Zerar(String.valueOf(Integer.valueOf(crs.getString(crs.getColumnIndex("Numero")))+1), 8) ;
				} else {
					Numero = cData.substring(5,6) ;
					Numero = Funcoes.string_Zerar(String.valueOf(Seguinte), 8) ;
				} 
				// Fechar cursor
				crs.close();crs=null;
			}
			
		}
		//
		// FIM
		return Numero ;
	}


}
