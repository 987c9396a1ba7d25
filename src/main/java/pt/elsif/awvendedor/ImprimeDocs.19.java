package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

	private String m_lastError = "";
	private BluetoothPrinter zprinter;
	// 0 -Segunda Via*****; 1-Original; 2-Duplicado; 3-Triplicado; 4-Quadruplicado
	private int m_via;

	Context m_ctx;
	
	private String m_tipo;
	private String m_numero;
	private String m_ano;
	String m_cliente = "";
	
	/**
	 * Prints the work sheet document on the narrow Bluetooth ticket layout. It always returns
	 * true; a caught exception is only recorded in m_lastError.
	 */
	private boolean ImprimeFolhaObra58mm()
	{
		int TemGuias = 0;
		
		// This flag decides where "Ref. a" goes. With linked guias it is printed under each line,
		// otherwise once after TOTAL GERAL.
		if (FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, m_tipo, m_numero, m_ano, m_cliente, "").trim().length() > 0)
			TemGuias = 1;
		
		DB_Empresa DBDocs = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		DBDocs.open();
		
		try
		{
			String Ref = "";
			
			MainMod.Attach_Obras(m_ctx, DBDocs);

			
			Cursor C;
			int Dec = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			
			// A ticket decimals setting of 0 means "not set", so the general decimal places are
			// used instead.
			if (MainMod.config_UtilConfGeral.DecimaisImpTaloes == 0)
				Dec = MainMod.config_ParamGeral.CasaDec;
						
			// Parameters bind in the order tipo, numero, ano.
			C = DBDocs.Database().rawQuery(getFolhaObraSQL(), new String[] {m_tipo, m_numero, m_ano} );
			ArrayList<DocIva> ListaIvas = new ArrayList<DocIva>();
			
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());

			
			String TituloVia = "";
			
			if (m_via == 0)
				TituloVia = "Segunda Via";
			else
			{
				// Any m_via outside 0..4 leaves the copy title empty.
				TituloVia = m_via == 1 ? "Original" : m_via == 2 ? "Duplicado" : m_via == 3 ? "Triplicado" : m_via == 4 ? "Quadruplicado" : "";
			}
			
			if (C != null)
			{
				if (C.moveToFirst())
				{
					int AutoFact = FuncoesDB.ci(C, "AutoFacturacao");
					String Atribuicoes = FuncoesDB.cs(C, "Atribuicoes");
					String ATDocCodeID = "";
					
					// The AT code is only taken when this document is exactly the last exported
					// guia. Tipo, numero and ano must all match.
					if ((m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo)) &&
						(m_numero.equals(MainMod.config_ExportVendedores.LastGuiaNum)) &&
						(m_ano.equals(MainMod.config_ExportVendedores.LastGuiaAno)))
						ATDocCodeID = MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
					
					// A code longer than 20 characters is dropped, and "Id. AT" is then not
					// printed.
					if (ATDocCodeID.trim().length() > 20)
						ATDocCodeID = "";
					
					// The list must already hold six entries, because row columns TabIva1..TabIva6
					// fill slots 0..5 by index. Fewer entries would throw here, and more would
					// print nothing extra.
					for (int Idx1 = 1; Idx1<=6; Idx1++)
					{
						ListaIvas.get(Idx1-1).Codigo = FuncoesDB.cs(C, "TabIva" + String.valueOf(Idx1)); 
						ListaIvas.get(Idx1-1).Desconto = 0;
						ListaIvas.get(Idx1-1).Incidencia = 0;
						ListaIvas.get(Idx1-1).Taxa = FuncoesDB.cd(C, "TaxIva" + String.valueOf(Idx1));
						ListaIvas.get(Idx1-1).ValIva = 0;
						ListaIvas.get(Idx1-1).MotivoIse = FuncoesDB.cs(C, "TabIva" + String.valueOf(Idx1) + "MotivoIse");
					}
					
					String Afecta = FuncoesDB.cs(C, "Afecta");
					String PagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "PagaComoDesc"));
					String QRCode = FuncoesDB.cs(C, "QRCode");
					
					double Valor = FuncoesDB.cd(C, "Valor");
					double Desconto = FuncoesDB.cd(C, "Desconto");
					double Iva = FuncoesDB.cd(C, "Iva");
					double OutImpTotSIva = FuncoesDB.cd(C, "OutImpTotSIva");
					double TotalDoc = FuncoesDB.cd(C, "TotalDoc");
					double Entregou = FuncoesDB.cd(C, "Entregou");
					String Matricula = FuncoesDB.cs(C, "Matricula");
					double RetFonte = FuncoesDB.cd(C, "ValorIRS");
					double DescontoFinanceiro = FuncoesDB.cd(C, "DescontoFinanceiro");
					
					String Codigo = FuncoesDB.cs(C, "Codigo");
					String Descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Descricao"));
					
					String Morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Morada"));
					String CodPostal = FuncoesDB.cs(C, "CodPostal");
					String CodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "CodPostalDesc"));
					String Contribuinte = FuncoesDB.cs(C, "Contribuinte");
					
					String Deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Deferencia"));
					String Desc = FuncoesDB.cs(C, "NotaCertificacao");
					int IvaCaixa = FuncoesDB.ci(C, "IvaCaixa");
					
					String TipoMovClassifica = FuncoesDB.cs(C, "TipoMovClassifica");
					String Carga_Morada = FuncoesDB.cs(C, "Carga_Morada");
					String Carga_CodPostal = FuncoesDB.cs(C, "Carga_CodPostal");
					String Carga_Localidade = FuncoesDB.cs(C, "Carga_Localidade");
					String Data_Inicio = FuncoesDB.cs(C, "Data_Inicio");
					String Hora_Inicio = FuncoesDB.cs(C, "Hora_Inicio");
					
					String Descarga_Morada = FuncoesDB.cs(C, "Descarga_Morada");
					String Descarga_CodPostal = FuncoesDB.cs(C, "Descarga_CodPostal");
					String Descarga_Localidade = FuncoesDB.cs(C, "Descarga_Localidade");
					String Data_Fim = FuncoesDB.cs(C, "Data_Fim");
					String Hora_Fim = FuncoesDB.cs(C, "Hora_Fim");
					
					String Observa = FuncoesDB.cs(C, "Observa");
					
					String ATCUD = FuncoesDB.cs(C, "ATCUD");
					
					// The prefix is added only when a value exists, so the QR caption stays empty
					// otherwise.
					if (ATCUD.trim().length()>0)
						ATCUD = "ATCUD:" + ATCUD;
					
					// Customer block values are passed 11 as their position so they line up after
					// labels such as "Contrib.:".
					int LenColunaDescricao = 11;
					
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
						PrintLogo();
					
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
					zprinter.NewLine();
					
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
					zprinter.NewLine();
					
					if (MainMod.config_Armazem.Linha5.trim().length() > 0)
					{
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
						zprinter.NewLine();
					}
					
					if (MainMod.config_Armazem.Linha6.trim().length() > 0)
					{
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					
					if (MainMod.config_Armazem.Linha7.trim().length() > 0)
					{
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
						zprinter.NewLine();
					}
					
					zprinter.SetBold(1);
					zprinter.R(TituloVia);
					zprinter.NewLine();

					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(Deferencia);
					// Codes longer than 10 characters are not printed at all.
					if (Codigo.length() <= 10)
					{
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(Codigo, LenColunaDescricao);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(Descricao, LenColunaDescricao);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(Contribuinte), LenColunaDescricao);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(Morada, LenColunaDescricao);
					
					// A postal code of all zeros is treated as absent.
					if (CodPostal.equals("0000000000") == false)
					{
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(CodPostal + " " + CodPostalDesc, LenColunaDescricao);
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "TipoDesc")));
					zprinter.NewLine();
					zprinter.L(FuncoesDB.cs(C, "NumDocAT"));
					zprinter.NewLine();
					
					String Vendedor = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "VendedorDesc"));
				
					// The vendor name is cut to 25 characters. The following NewLine still runs
					// when the vendor is not printed.
					if (Vendedor.length() > 25)
						Vendedor = Vendedor.substring(0, 25);
					
					if (MainMod.config_UtilConfGeral.ImpVendedorTalao == 1)
							zprinter.L("Vend.:" + Vendedor);
					
					zprinter.NewLine();
					String DataDoc = FuncoesDB.cs(C, "Data");
					if (DataDoc.trim().length() == 0)
						DataDoc = Funcoes.string_getCurrentDateDMA();
					zprinter.R("Data: " + DataDoc);
					
					// The simultaneous text is printed only for paying movements (S+ or NA)
					// classified as VD, FR or FS.
					if (MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length() > 0)
					{
						if (Afecta.equals("S+") || Afecta.equals("NA"))
						{
							if (TipoMovClassifica.equals("VD") || TipoMovClassifica.equals("FR") || TipoMovClassifica.equals("FS"))
							{
								zprinter.NewLine();
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo), 0, zprinter.getPrintCols());
								
							}
						}
					}
					
					// Matching is by substring of this semicolon list, not by exact code. Any
					// classification text found inside the string counts as a match.
					final String VerificacaoDivergencias = "CM;FC;CC;FO;NE;OU;OR;PF;DC";
					
					if (VerificacaoDivergencias.contains(C.getString(C.getColumnIndex("TipoMovClassifica"))))
					{
						zprinter.NewLine();
						zprinter.L("Emitido em: " + C.getString(C.getColumnIndex("DataSys")));
					}
					else
					{
						// The copy warning is printed only for the fourth copy or higher, and only
						// for types outside the divergence list.
						if (m_via >= 4) //Quadruplicado
						{
							zprinter.L("Cópia de Documento não válida para os fins");
							zprinter.NewLine();
							zprinter.L("previstos no Regime de Bens em Circulação");
							zprinter.NewLine();
						}
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Produto");
					// Quantity is right-aligned to end 5 columns from the edge, leaving the last
					// columns for the "[IVA]" code.
					zprinter.R("Quantidade", zprinter.getPrintCols() - 5);
					
					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					
					// The first row's GuiaRef is kept. Without guias it is printed once after the
					// totals; with guias it is re-read for every row inside the loop.
					Ref = FuncoesDB.cs(C, "GuiaRef").trim();
					
					// This is a do-while because moveToFirst already positioned the cursor. Each
					// row is one document line, and header columns repeat on every row.
					do
					{
						if (TemGuias == 1)
							Ref = FuncoesDB.cs(C, "GuiaRef").trim();
						
						String Unidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Unidade"));
						
						if (Unidade.length() > 4)
							Unidade = Unidade.substring(0, 4);
						
						// The description is limited to the width minus 18 columns so it does not
						// overrun the quantity.
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "ProdutoDesc")), 0, zprinter.getPrintCols() - 18);
						
						double Quantidade = C.getDouble(C.getColumnIndex("QuantNormal"));
						
						// Lines of launch type "D" are printed with their quantity negated.
						if (C.getString(C.getColumnIndex("TipoLancamento")).equals("D"))
							Quantidade *=-1;
						
						zprinter.R(Funcoes.string_FDNum(Quantidade, MainMod.config_ParamGeral.CasaDecQuant), zprinter.getPrintCols() -5);
						
						
						zprinter.R("[" + FuncoesDB.cs(C, "IvaTabela") + "]");
						zprinter.NewLine();
						
						if (MainMod.config_ImpLote == 1)
							if (FuncoesDB.cs(C, "Lote").trim().equals("") == false)
							{
								String LoteImpressao ="(Lote: " + FuncoesDB.cs(C, "Lote").trim() + ")";
								zprinter.L(" " + Funcoes.string_TiraAcentos(LoteImpressao), 0, zprinter.getPrintCols() );
								zprinter.NewLine();
								
								if (MainMod.config_ImpLote_DtValidade == 1)
								{
									String DataValidade = 	FuncoesDB.cs(C, "DataValidade").trim();
									if (DataValidade.trim().length() > 0)
									{
										LoteImpressao = "(Validade: " + DataValidade + ")";
										zprinter.L(" " + Funcoes.string_TiraAcentos(LoteImpressao), 0, zprinter.getPrintCols());
										zprinter.NewLine();
									}
								}
								
							}
						
						// The three percentages are summed only to decide whether the line
						// appears. Values that cancel out, such as 5 and -5, print nothing. Only
						// the non-zero parts are joined with "+", so 10, 0 and 5 give "Desc. %
						// 10+5", each shown with two decimals.
						double Soma_Descontos2N = C.getDouble(C.getColumnIndex("DescontoPer1")) + C.getDouble(C.getColumnIndex("DescontoPer2")) + C.getDouble(C.getColumnIndex("DescontoPer3"));
						if (Soma_Descontos2N != 0)
						{
							String Montante = "";
							if (C.getDouble(C.getColumnIndex("DescontoPer1")) != 0)
								Montante = Funcoes.string_FDNum(C.getDouble(C.getColumnIndex("DescontoPer1")), 2);
							
							if (C.getDouble(C.getColumnIndex("DescontoPer2")) != 0)
							{
								if (Montante.trim().length() >0)
									Montante += "+";
								Montante += Funcoes.string_FDNum(C.getDouble(C.getColumnIndex("DescontoPer2")), 2);
							}
							
							if (C.getDouble(C.getColumnIndex("DescontoPer3")) != 0)
							{
								if (Montante.trim().length() >0)
									Montante += "+";
								Montante += Funcoes.string_FDNum(C.getDouble(C.getColumnIndex("DescontoPer3")), 2);
							}
							
							String Texto = "Desc. % " +  Montante;
							zprinter.NewLine();
							zprinter.L(Texto, 5);
						}
						
						//Outros impostos
						if (FuncoesDB.cs(C, "OutrosImpLinha").trim().length() > 0)
						{
							String Linha = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "OutrosImpLinha"));
							zprinter.LMultiLine(Linha, false);
						}
						
						//Observa
						if (FuncoesDB.cs(C, "ObsLinha").trim().length() > 0)
						{
							String Linha = FuncoesDB.cs(C, "ObsLinha");
							zprinter.LMultiLine(Linha, false);
						}

						if ((TemGuias == 1) && (Ref.length() > 0))
						{
							zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(Ref), 0);
							zprinter.NewLine();
						}

					} while (C.moveToNext() == true);
					
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					

					zprinter.L("IVA");
					// The summary columns end at width-21 (rate), width-9 (base) and the edge
					// (value). The rows below must use the same offsets.
					zprinter.R("Taxa", zprinter.getPrintCols() - 21);
					zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
					zprinter.R("Valor", zprinter.getPrintCols() );

					for (DocIva Linha : ListaIvas)
					{
						// Slots whose TabIva code is empty are skipped. An exemption reason is
						// shown only for a zero rate.
						if (Linha.Codigo.trim().length() > 0)
						{
							zprinter.NewLine();
							zprinter.L("[" + Linha.Codigo + "]");
							zprinter.R(Funcoes.string_FDNum(Linha.Taxa, 2) + "%", zprinter.getPrintCols()- 21);
							// The printed base is Incidencia minus Desconto.
							zprinter.R(Funcoes.string_FDNum(Linha.Incidencia - Linha.Desconto, Dec), zprinter.getPrintCols() - 9);
							zprinter.R(Funcoes.string_FDNum(Linha.ValIva, Dec));
							
							if ((Linha.Taxa == 0) && (Linha.MotivoIse.trim().length() > 0))
							{
								zprinter.NewLine();
								zprinter.L(" -" + Linha.MotivoIse);
							}
						}
					}
					
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					
					if (Observa.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa), false);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
					
					if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}

					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("Total Iliquido");
					
					zprinter.R(Funcoes.string_FDNum(Valor, Dec));
					
					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(Funcoes.string_FDNum(Desconto, Dec));
										
					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(Funcoes.string_FDNum(Iva, Dec));
										
					if (OutImpTotSIva != 0)
					{
						zprinter.NewLine();
						zprinter.L("Total Out. Imp. (n/ suj. IVA)");
						zprinter.R(Funcoes.string_FDNum(OutImpTotSIva, Dec));
					}
						
					if (RetFonte != 0)
					{
						zprinter.NewLine();
						zprinter.L("Reten. Fonte");
						zprinter.R(Funcoes.string_FDNum(RetFonte, Dec));
					}
						
					if (DescontoFinanceiro != 0)
					{
						zprinter.NewLine();
						zprinter.L("Desconto Financeiro");
						zprinter.R(Funcoes.string_FDNum(DescontoFinanceiro, Dec));
					}
					
					zprinter.NewLine();
					
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.L("TOTAL GERAL");
					zprinter.R(Funcoes.string_FDNum(TotalDoc, Dec));
					
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					
					if ((TemGuias == 0) && (Ref.length() > 0))
						zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(Ref));
					
					// Any Afecta starting with "S" qualifies here. The simultaneous text above
					// requires exactly "S+".
					if ((Afecta.startsWith("S") || (Afecta.equals("NA"))) &&
						(MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length() > 0))
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
					}

					
					// Pagamentos
					if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo == 1)
					{
						// Payments are never listed for the VendedorDocConfere document type.
						if ((!m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere)))
						{
							
							// Pagamentos no MovCaixa
							String SQLMovCaixa = " Select PagaComo.Descricao,ValorTotal from MovCaixa" + 
												 " Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo" +
												 " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";

							ArrayList<String> params = new ArrayList<String>();

							params.add(m_tipo);
							params.add(m_numero);
							params.add(m_ano);
							Cursor CustomC;
							CustomC = DBDocs.Database().rawQuery(SQLMovCaixa, Funcoes.stringarray_ArrayList2Array(params));
						
							if (CustomC != null)
							{
								if (CustomC.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.L("Pagamento:");
									do
									{
										zprinter.L(FuncoesDB.cs(CustomC, "Descricao"), 15);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(CustomC, "ValorTotal"), Dec));
										zprinter.NewLine();
									} while (CustomC.moveToNext() == true);
									
									// Change is printed only on overpayment, e.g. Entregou 20 and
									// TotalDoc 17.5 print Troco 2.5.
									if (Entregou>TotalDoc)
									{
										zprinter.L("Entregou:");
										zprinter.R(Funcoes.string_FDNum(Entregou, Dec));
										zprinter.NewLine();
										zprinter.L("Troco:");
										zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, Dec));
										zprinter.NewLine();
									}
								}
								else // sem dados no MovCaixa
								{
									// s+ ou na
									if (Afecta.startsWith("S") || (Afecta.equals("NA")))
									{
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(PagaComoDesc, 15);
										zprinter.R(Funcoes.string_FDNum(Entregou, Dec));
										zprinter.NewLine();
										if (Entregou > TotalDoc) 
										{
											zprinter.L("Entregou:");
											zprinter.R(Funcoes.string_FDNum(Entregou, Dec));
											zprinter.NewLine();
											zprinter.L("Troco:");
											zprinter.L(PagaComoDesc, 15);
											zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, Dec));
											zprinter.NewLine();
										}
									}
								}
								CustomC.close();
							}// SqlMovCaixa
						}
					}// imprime se no params geral tiver a 1
					
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L(Desc);
					zprinter.NewLine();
					
					zprinter.SetBold(0);

					if (!m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere))
					{
						if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact == 1)
						{
							if (Carga_Morada.trim().length() > 0)
							{
								zprinter.NewLine();
								zprinter.L("Carga");
								zprinter.L(Carga_Morada, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L(Carga_CodPostal + " " + Carga_Localidade, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + Data_Inicio + " " + Hora_Inicio, LenColunaDescricao);
							}
							
							if (Descarga_Morada.trim().length() > 0)
							{
								zprinter.NewLine();
								zprinter.L("Descarga");
								zprinter.L(Descarga_Morada, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L(Descarga_CodPostal + " " + Descarga_Localidade, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + Data_Fim + " " + Hora_Fim, LenColunaDescricao);
							}
							
							if (Matricula.trim().length() > 0)
							{
								zprinter.NewLine();
								zprinter.L("Matricula");
								zprinter.L(Funcoes.string_TiraAcentos(Matricula), LenColunaDescricao);
							}
						}
					}
						
					if (MainMod.docNaoServeDeFactura(TipoMovClassifica))
					{
						zprinter.NewLine();
						zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FACTURA");
					}
					
	
					// A single extra blank line separates the observations when at least one of
					// them is set.
					if (MainMod.config_UtilConfGeral.Obs1.trim().length() +
						MainMod.config_UtilConfGeral.Obs2.trim().length() +
						MainMod.config_UtilConfGeral.Obs3.trim().length() > 0 )
						zprinter.NewLine();
					
					if (MainMod.config_UtilConfGeral.Obs1.trim().length() > 0 )
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs1);
					}
		
					if (MainMod.config_UtilConfGeral.Obs2.trim().length() > 0 )
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs2);
					}
						
					if (MainMod.config_UtilConfGeral.Obs3.trim().length() > 0 )
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs3);
					}
						
					zprinter.NewLine();
					zprinter.NewLine();
					

					if (AutoFact == 1)
					{
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Documento de Autofaturacao");
					}
										
					if (Atribuicoes.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Referente a:" + Atribuicoes);
					}
					
					if (ATDocCodeID.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Id. AT: " + ATDocCodeID);
					}

					if (IvaCaixa == 1)
					{
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("IVA - regime de caixa");
						
						// The cash-regime breakdown is queried only for RC classifications.
						if (TipoMovClassifica.equals("RC"))
						{
							Cursor CursorIvaCaixa;
							CursorIvaCaixa = DBDocs.Database().rawQuery("Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ", 
									new String[] {m_tipo, m_numero, m_ano});
	
							if (CursorIvaCaixa != null)
							{
								if (CursorIvaCaixa.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.SetBold(0);
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
									zprinter.NewLine();
									zprinter.R("IVA", zprinter.getPrintCols() - 32);
									zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
									zprinter.R("Valor", zprinter.getPrintCols());
									
									do
									{
										zprinter.NewLine();
										zprinter.R( Funcoes.string_FDNum(FuncoesDB.cd(CursorIvaCaixa, "TaxIva"), 2), zprinter.getPrintCols()  -32);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(CursorIvaCaixa, "Incidencia"), Dec), zprinter.getPrintCols() - 16);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(CursorIvaCaixa, "Montante"), Dec), zprinter.getPrintCols());
									} while (CursorIvaCaixa.moveToNext() == true);
									zprinter.NewLine();
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
								}				

								CursorIvaCaixa.close();
							}
						}
					}
					
					if (MainMod.ImpTalaoCodBarras == 1)
					{
						String BarCode;
						
						// The placeholders <T>, <N> and <A> are replaced by tipo, numero and ano.
						// Format "<T>-<N>" with tipo FA and numero 15 gives "FA-15".
						BarCode = (MainMod.ImpTalaoCodBarrasFormato.replace("<T>", m_tipo)).replace("<N>", m_numero).replace("<A>", m_ano);
						zprinter.printBarCode1D(BarCode, -1, 10, 0, MainMod.ImpTalaoCodBarrasTexto == 1);
					}
					
					// The QR code is printed only when the row carries one, and ATCUD (possibly
					// empty) is its caption.
					if (QRCode.trim().length() > 0)
						zprinter.printQRCode(QRCode, 37, ATCUD);
					
					MainMod.MBRef_Return RetValues;
					RetValues = MainMod.GetReferencia_2_Imprimir(m_ctx, m_tipo, m_numero, m_ano);
					if (RetValues.ok)
					{
						zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols()); 
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.L("Entidade :", 2); zprinter.L(RetValues.entidade, 15);
						zprinter.NewLine();
						zprinter.L("Referência :", 2); zprinter.L(RetValues.referencia, 15);
						zprinter.NewLine();
						zprinter.L("Montante :", 2); zprinter.L(Funcoes.string_FDNum(RetValues.valor, 2), 15);
						zprinter.NewLine();
						zprinter.L("Validade :", 2); zprinter.L(RetValues.validade, 15);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					
					}
				}
			
				// The cursor is closed only on the normal path; the trailing blank lines feed the
				// paper.
				C.close();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}
		}
		catch (Exception ex)
		{
			// The error is kept in m_lastError, and the method still returns true.
			ex.printStackTrace();
			m_lastError = ex.getMessage(); 
		}
		finally
		{
			// The database is closed only if it is still open, whether or not printing failed.
			if (DBDocs.Database().isOpen())
				DBDocs.close();
		}
		
		return true;
	}

}
