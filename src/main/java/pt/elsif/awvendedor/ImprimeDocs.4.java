package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints a customer receipt on a Bluetooth printer, reading the movement identified by m_tipo,
 * m_numero and m_ano. m_via picks the copy caption.
 */
public class ImprimeDocs {

	private String m_lastError = "";
	private BluetoothPrinter zprinter;
	Context m_ctx;
	private String m_tipo;
	private String m_numero;
	private String m_ano;
	private int m_via;

	// get do ReciboMov
	private String getReciboSQL() {
		// The three placeholders are bound in the order Tipo, Numero, Ano. The inner joins on
		// v_TabPostal and TabTipoMov mean a movement with no matching postal code or type returns
		// no row at all.
		String LXsql = "";
		LXsql = "Select IfNull(MovCliente.ATCUD,'') as ATCUD, ";
		LXsql = LXsql + " ifnull(MovCliente.QRCode,'') as QRCode,";
		LXsql = LXsql + " ifnull(MovCliente.NumDocAT,'') as NumDocAT,";
		LXsql = LXsql + " IfNull(MovCliente.RegistoServer,0) as RegistoServer,";
		LXsql += " MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Carga, MovCliente.Descarga, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, MovCliente.Numero, MovCliente.DataSys, MovCliente.Observa, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc, NotaCertificacao, MovCliente.Afecta, IfNull(PagaComo.Descricao,'') as PagaComoDesc";
		LXsql += " From MovCliente";
		LXsql += " Inner Join v_TabPostal ";
		LXsql += " on v_TabPostal.Codigo = MovCliente.CodPostal";
		LXsql += " Inner Join TabTipoMov ";
		LXsql += " on TabTipoMov.Codigo = MovCliente.Tipo";
		LXsql += " Left Outer Join TabVendedor ";
		LXsql += " on TabVendedor.Codigo = MovCliente.Vendedor";

		LXsql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo";
		LXsql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";

		LXsql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?";

		return LXsql;
	}

	// get do ReciboMov com as linhas dos documentos liquidados
	private String getReciboSQLDisc() {
		// Returns one row per settled document, with the receipt header columns repeated on each
		// row. Because the LinRec joins are left joins, a receipt with no lines still yields a
		// single row whose line columns are null.
		String LXsql = "";
		LXsql = "Select IfNull(MovCliente.ATCUD,'') as ATCUD, ";
		LXsql = LXsql + " ifnull(MovCliente.QRCode,'') as QRCode,";
		LXsql = LXsql + " ifnull(MovCliente.NumDocAT,'') as NumDocAT,";
		LXsql = LXsql + " IfNull(MovCliente.RegistoServer,0) as RegistoServer,";
		LXsql += " MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Carga, MovCliente.Descarga, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, MovCliente.Numero, MovCliente.DataSys, MovCliente.Observa, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc, MovCliente.NotaCertificacao, MovCliente.Afecta, IfNull(PagaComo.Descricao,'') as PagaComoDesc,";
		LXsql += " LinRec.Tipo as Tipo1, ifnull(TM.Descricao,'') as FaturaDesc, LinRec.Num as Num1, LinRec.Ano as Ano1, Round(LinRec.Valor,4) as Avalor, ";
		LXsql += " Round(MC.SaldoDoc,4) as SaldoDoc, Round(MC.TotalDoc,4) as TotalFatura, MC.Data as DataFatura, MC.NumDocAt as NumDocAtFatura ";

		LXsql += " From MovCliente";
		LXsql += " Inner Join v_TabPostal ";
		LXsql += " on v_TabPostal.Codigo = MovCliente.CodPostal";
		LXsql += " Inner Join TabTipoMov ";
		LXsql += " on TabTipoMov.Codigo = MovCliente.Tipo";
		LXsql += " Left Outer Join TabVendedor ";
		LXsql += " on TabVendedor.Codigo = MovCliente.Vendedor";

		LXsql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo";
		LXsql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";

		LXsql += " Left Outer Join LinRec on LinRec.TipoRec = MovCliente.Tipo and LinRec.NumRec = MovCliente.Numero and LinRec.AnoRec = MovCliente.Ano ";
		LXsql += " Left Outer Join MovCliente as MC on MC.Tipo = LinRec.Tipo and MC.Numero = LinRec.Num and MC.Ano=LinRec.Ano ";
		LXsql += " Left Outer Join TabTipoMov as TM on TM.Codigo=LinRec.Tipo ";

		LXsql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?";

		return LXsql;
	}

	// get dos pagamentos do recibo ( MovCaixa )
	private String getReciboPagaComoSQL() {
		// A receipt with several payment methods yields one row per MovCaixa entry. Movements with
		// no MovCaixa rows yield none.
		String LXsql;

		LXsql = "Select PagaComo.Descricao, ValorTotal ";
		LXsql += " From MovCaixa Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo ";
		LXsql += " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=? ";
		return LXsql;
	}

	// get do resumo IVA Regime Caixa
	private String getReciboIvaCaixaSQL() {
		String LXsql;

		// Rows come back ordered by TabIva so the summary table prints in a stable order.
		LXsql = "Select TaxIva, Incidencia, Montante";
		LXsql += " from V_AtribuiIvaCaixa_Resumo";
		LXsql += " Where Tipo0=? and Num0=? and Ano0=?";
		LXsql += " Order by TabIva ";

		return LXsql;
	}

	/**
	 * Returns true on every path, including errors. Callers must check m_lastError to tell whether
	 * printing failed.
	 */
	private boolean ImprimeRecibo80mm() {
		Cursor LXcursor;
		int LXautofac = 0;
		String LXpagaComo = "";
		int LXIvaCaixa = 0;
		String LXTipoMovClassifica = "";
		double LXtotaldoc = 0;
		double LXdesconto = 0;
		String LXatribuicoes = "";
		String LXqrcode = "";
		String LXatcud = "";
		String LXviatext="";

		String LXnota = "";
		String LXafecta = "";

		// ABRE BASE DE DADOS
		DB_Empresa LXappo = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		// The database is opened before the try block, so the finally block is what closes it on
		// every exit, including the early returns.
		LXappo.open();

		try {

			// ***DOCS CLIENTES
			LXcursor = LXappo.Database().rawQuery(getReciboSQL(), new String[] { m_tipo, m_numero, m_ano });

			LXviatext="";
			// Only values 0 to 4 get a caption. Any other m_via prints an empty copy line.
			if (m_via==0) LXviatext="Segunda Via";
			if (m_via==1) LXviatext="Original";
			if (m_via==2) LXviatext="Duplicado";
			if (m_via==3) LXviatext="Triplicado";
			if (m_via==4) LXviatext="Quadruplicado";



			// A null cursor ends the job silently, with nothing printed and no error recorded.
			if (LXcursor == null)
				return true;

			if (LXcursor.moveToFirst()) {

				LXautofac = FuncoesDB.ci(LXcursor, "AutoFacturacao");

				LXatribuicoes = FuncoesDB.cs(LXcursor, "Atribuicoes");

				// Reprinting (via 0) a receipt already registered on the server is refused when
				// attributions are enabled and this receipt has none. The cursor is closed here
				// because the later close is skipped.
				if (FuncoesDB.ci(LXcursor, "RegistoServer") == 1) {
					if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) {
						if (m_via==0 && LXatribuicoes.trim().length()==0) {
							LXcursor.close();
							m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
							return true;
						}
					}
				}


				LXqrcode=FuncoesDB.cs(LXcursor, "QRCode");


				LXafecta=FuncoesDB.cs(LXcursor, "Afecta");
					LXpagaComo=Funcoes.string_TiraAcentos( FuncoesDB.cs(LXcursor, "PagaComoDesc"));
					LXtotaldoc = FuncoesDB.cd(LXcursor, "TotalDoc");
					LXdesconto = FuncoesDB.cd(LXcursor, "Desconto");

				String cod=FuncoesDB.cs(LXcursor, "Codigo");
				String nome=Funcoes.string_TiraAcentos(FuncoesDB.cs(LXcursor, "Descricao"));
				String morada=Funcoes.string_TiraAcentos(FuncoesDB.cs(LXcursor, "Morada"));
				String codpostal=FuncoesDB.cs(LXcursor, "CodPostal");
				String codpostaldesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(LXcursor, "CodPostalDesc"));
				String contrib=FuncoesDB.cs(LXcursor, "Contribuinte");
				String tipo=Funcoes.string_TiraAcentos( FuncoesDB.cs(LXcursor, "TipoDesc"));
				String deferencia=Funcoes.string_TiraAcentos( FuncoesDB.cs(LXcursor, "Deferencia"));
				String data=FuncoesDB.cs(LXcursor, "Data");
				LXnota=FuncoesDB.cs(LXcursor, "NotaCertificacao");
				String vendedor=FuncoesDB.cs(LXcursor, "VendedorDesc");
				String observa=FuncoesDB.cs(LXcursor, "Observa");
				double saldocli=0;
				LXatcud=FuncoesDB.cs(LXcursor, "ATCUD");

				LXIvaCaixa=FuncoesDB.ci(LXcursor, "IvaCaixa");
				LXTipoMovClassifica=FuncoesDB.cs(LXcursor, "TipoMovClassifica");

				int imprimesaldo=0;
				if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) {
					// The customer balance is only looked up and printed when Afecta neither
					// starts with "S" nor equals "NA". Those same values trigger the fallback
					// payment line further down.
					if (!LXafecta.startsWith("S")&&!LXafecta.equals("NA")) {

						CTabClientes LXCli = new CTabClientes();
						saldocli=LXCli._getSaldo(LXappo, cod, data);
						imprimesaldo=1;
					}
				}

				vendedor=Funcoes.string_TiraAcentos(vendedor);
				// Truncated to 25 characters so that "Vend.:" plus the name leaves room for the
				// right-aligned date on the same line.
				if (vendedor.length()>25) vendedor=vendedor.substring(0,25);

				// The prefix is added only when an ATCUD exists. The result is later passed as the
				// caption of the QR code.
				if (LXatcud.trim().length()>0) LXatcud="ATCUD:"+LXatcud;

				if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) { PrintLogo(); }


				// linhas do cabecalho do recibo
				zprinter.PFont(zprinter.ZFONT_Warwick_P4,1);
				zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));

				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
				zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
				zprinter.NewLine();

				if (MainMod.config_Armazem.Linha4.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
					zprinter.NewLine();
				}
				if (MainMod.config_Armazem.Linha5.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
					zprinter.NewLine();
				}
				if (MainMod.config_Armazem.Linha6.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
					zprinter.NewLine();
				}
				if (MainMod.config_Armazem.Linha7.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
					zprinter.NewLine();
				}
				zprinter.SetBold(1);
					zprinter.R(LXviatext);
				zprinter.NewLine();
				zprinter.SetBold(0);

			   	zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(deferencia);

				// Codes longer than 10 characters are left off the receipt entirely rather than
				// being cut.
				if (cod.length()<=10) {
					zprinter.NewLine();
					zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(cod,11);
				}


				zprinter.NewLine();
				zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(nome,11);

				zprinter.NewLine();
				zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contrib),11);
				zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(morada,11);

				// "0000000000" is treated as "no postal code", so that line is skipped.
				if (!codpostal.equals("0000000000")) {
					zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(codpostal+" "+codpostaldesc,11);
				}

				if (imprimesaldo!=0) {
					zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(saldocli,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}

			    zprinter.NewLine();
			   	zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();

				zprinter.L(tipo);
				String aux=FuncoesDB.cs(LXcursor, "NumDocAT");
				zprinter.R(aux );

				zprinter.NewLine();
				zprinter.L("Vend.:"+vendedor);
				zprinter.R("Data: "+FuncoesDB.cs(LXcursor, "Data"));
				zprinter.NewLine();

			   	zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
				// The amount in words comes from TotalDoc, the same value printed as TOTAL GERAL.
				aux="Recebemos de V. Exas. o montante de "+Funcoes.string_Extenso(LXtotaldoc, "EUROS" , "M")  ;
				zprinter.NewLine();
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(aux)));
				zprinter.NewLine();
		   		zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

				if (observa.trim().length() > 0) {
					zprinter.NewLine();
					zprinter.LMultiLine(Funcoes.string_TiraAcentos(observa),false);
					zprinter.NewLine();
		   			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				}

			}
			// If moveToFirst failed, the header is skipped but the footer still prints, using the
			// default values set above.
			LXcursor.close();

			zprinter.NewLine();
			zprinter.SetBold(0);
			// **** LINHAS DE PAGAMENTO ****
			Cursor LXcursor1 = null;
			// ***DOCS CLIENTES MOVIMENTOS PAGA COMO
			LXcursor1 = LXappo.Database().rawQuery(getReciboPagaComoSQL(), new String[] { m_tipo, m_numero, m_ano });
			if (LXcursor1 != null) {
				if (LXcursor1.moveToFirst()) {
					zprinter.L("Pagamento :");
					do {

						zprinter.L(FuncoesDB.cs(LXcursor1, "Descricao"),15);
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursor1, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					zprinter.NewLine();

					} while (LXcursor1.moveToNext());
				} else {
					// With no MovCaixa rows, a single payment line is built from the header's
					// PagaComoDesc and TotalDoc, but only for these Afecta values. Otherwise no
					// payment line is printed.
					if (LXafecta.startsWith("S")||LXafecta.equals("NA")) {

							zprinter.L("Pagamento :");
							zprinter.L(LXpagaComo,15);
							zprinter.R(Funcoes.string_FDNum(LXtotaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();

					}
				}
				LXcursor1.close();
			}
			// **** FIM LINHAS DE PAGAMENTO ****

   			zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
			zprinter.NewLine();

			// linhas de rodape: Caso exista nota de certificacao
			// imprime
			zprinter.SetBold(1);
				// Printed even when empty, in which case only the bold setting and an empty line
				// result.
				zprinter.L(LXnota);

			// linhas de rodape: total de iva, totais gerais...
			zprinter.NewLine();


				// The early payment discount line appears only for a non-zero discount.
				if (LXdesconto != 0) {
				    zprinter.NewLine();
				    zprinter.NewLine();
					zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
					zprinter.L("Desconto PP");
					zprinter.R(Funcoes.string_FDNum(LXdesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}

			zprinter.NewLine();
			    zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,1);
					zprinter.L( "TOTAL GERAL");
					zprinter.R(Funcoes.string_FDNum(LXtotaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));


			// ***DOCS DE FATURAS QUE SE CONSIGAN AUTO FACTURAR

			if (LXautofac == 1) {
				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
			}
			// ***DOCS CLIENTES MOVIMENTOS ATRIBUI
			if (LXatribuicoes.trim().length() > 0) {

				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L("Referente a:" + LXatribuicoes);
				zprinter.NewLine();
			}
			// ***DOCS CLIENTES MOVIMENTOS IVA REGIME CAIXA
			if (LXIvaCaixa == 1) {

				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
				// Only movements classified "RC" get the per-rate table. Others show just the
				// caption.
				if (LXTipoMovClassifica.equals("RC")) {

					Cursor LXcursorAux = null;
					LXcursorAux = LXappo.Database().rawQuery(getReciboIvaCaixaSQL(),
							new String[] { m_tipo, m_numero, m_ano });
					if (LXcursorAux != null) {
						if (LXcursorAux.moveToFirst()) {

							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							// The three headers are right-aligned to end at cols-32, cols-16 and
							// cols. For example, with 48 columns they end at 16, 32 and 48. The
							// value rows below use the same end positions so the columns line up.
							zprinter.R("IVA",zprinter.getPrintCols()-32);
							zprinter.R("Incidencia",zprinter.getPrintCols()-16);
							zprinter.R("Valor",zprinter.getPrintCols());
							do {
								zprinter.NewLine();



								// The tax rate always shows 2 decimals, while the amounts use
								// CasaDec.
								zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursorAux, "TaxIva"), 2),zprinter.getPrintCols()-32);

								zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursorAux, "Incidencia"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
								zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursorAux, "Montante"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols());

							} while (LXcursorAux.moveToNext());
							zprinter.NewLine();
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						}
						LXcursorAux.close();
					}
				}
			}


				if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
					zprinter.SetBold(0);
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
				}



			// Without a QR code, four blank lines feed the paper past the tear bar. When a QR code
			// is present, it takes that space instead.
			if (LXqrcode.trim().length()==0) {
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}

			// Imprime QRCode
			if (LXqrcode.trim().length()>0) {

				zprinter.printQRCode(LXqrcode,30,LXatcud);
			}





		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();
		} finally {
			// Closes the database only if it is still open, so a close that already happened
			// elsewhere does not run again.
			if (LXappo.Database().isOpen()) {
				LXappo.close();
			}
		}

		return true;
	}
}
