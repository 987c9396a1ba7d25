package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

import static pt.elsif.awvendedor.Funcoes.string_FDNum;
import static pt.elsif.awvendedor.Funcoes.string_TiraAcentos;
import static pt.elsif.awvendedor.Funcoes.string_getString;
import static pt.elsif.awvendedor.MainMod.config_Armazem;
import static pt.elsif.awvendedor.MainMod.config_ExportVendedores;

/**
 * Prints a sales document, identified by m_tipo, m_numero and m_ano, to a Bluetooth receipt
 * printer. zprinter and m_ctx must be set before printing.
 */
public class ImprimeDocs {
	private String m_ano;
	private String m_numero;
	private String m_tipo;
	private int m_via;
	private BluetoothPrinter zprinter;
	private String m_modelodoc_R_F_E = "";
	private String m_lastError = "";
	String m_cliente = "";
	Context m_ctx;

	// Imprime o documento em talao de 58 mm
	private boolean ImprimeFatura58mm() {

		MainMod.PrepImpDocImpostosMovProduto(m_ctx, m_modelodoc_R_F_E, m_tipo, m_numero, m_ano);
		// When the guide check returns any non-blank text, the guide reference is printed under
		// each product line. Otherwise the first row's GuiaRef is printed once, after the grand
		// total.
		boolean zImprimir1Linha = FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, m_tipo, m_numero, m_ano, m_cliente,"").trim().length()>0;
		DB_Empresa L_DB_Empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		L_DB_Empresa.open();
		try {

			// DImp sets the decimals for every amount on the receipt except line prices and
			// quantities.
			int DImp = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			int DImpPreco = MainMod.config_UtilConfGeral.DecimaisImpTaloes;

			// A setting of 0 means the receipt has no decimals of its own, and amounts use the
			// general CasaDec.
			if (MainMod.config_UtilConfGeral.DecimaisImpTaloes == 0) {
				DImpPreco = MainMod.config_ParamGeral.CasaDecPreco;

				DImp = MainMod.config_ParamGeral.CasaDec;
			}

			String zsql = getFaturaSQL();
			// Parameters must stay in the order type, number, year to match the query
			// placeholders.
			Cursor cursor = L_DB_Empresa.Database().rawQuery(zsql, new String[]{m_tipo, m_numero, m_ano});
			// Six slots are needed before the loop below, which fills index ic-1 from the columns
			// Tabiva1..Tabiva6. With fewer slots get() throws.
			ArrayList<DocIva> TaxasDocIva = new ArrayList<DocIva>();
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			String zLabelSegunda = "";
			String zAfecta = "";
			String znumdocAT = "";
			String txt = "";
			String zAutoFaturacao = "";
			String zOutbotaoidp = "";
			// Via 0 prints "Segunda Via" and 1-4 print the copy name. Any other value prints an
			// empty label line.
			switch (m_via) {
				case 0:
					zLabelSegunda = "Segunda Via";
					break;
				case 1:
					zLabelSegunda = "Original";
					break;
				case 2:
					zLabelSegunda = "Duplicado";
					break;
				case 3:
					zLabelSegunda = "Triplicado";
					break;
				case 4:
					zLabelSegunda = "Quadruplicado";
					break;
				default:
					zLabelSegunda = "";
					break;
			}
			// An empty result prints no document, but the three trailing line feeds below are
			// still sent.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					zAutoFaturacao = FuncoesDB.ci(cursor,"AutoFacturacao")==1?"Documento de Autofaturacao":"";
					zOutbotaoidp = FuncoesDB.cs(cursor,"Atribuicoes");
					znumdocAT = FuncoesDB.cs(cursor,"ATDocCodeID");
					// Falls back to the AT code stored in the export config only when this is the
					// last exported guide (same type, number and year) and the row has none.
					if (m_tipo.equals(config_ExportVendedores.LastGuiaTipo)) {
						if ((m_numero.equals(config_ExportVendedores.LastGuiaNum)) && (m_ano.equals(config_ExportVendedores.LastGuiaAno)) && (znumdocAT.trim().length() == 0))
							znumdocAT = config_ExportVendedores.LastGuiaATDocCodeID;
					}
					// A code longer than 20 characters after trimming is dropped, so the "Id. AT"
					// line is left out.
					if (znumdocAT.trim().length() > 20) znumdocAT = "";

					String zcomprovativo = FuncoesDB.cs(cursor,"ExpedicaoDesc");

					for (int ic = 1;ic<=6;ic++) {

						TaxasDocIva.get(ic-1).Codigo = FuncoesDB.cs(cursor,"Tabiva"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).Desconto = FuncoesDB.cd(cursor,"Desconto"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).Incidencia = FuncoesDB.cd(cursor,"Valor"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).Taxa = FuncoesDB.cd(cursor,"TaxIva"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).ValIva = FuncoesDB.cd(cursor,"ValIva"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).MotivoIse = FuncoesDB.cs(cursor,"TabIva"+String.valueOf(ic)+"MotivoIse");
					}
					FuncoesWEuroGest.AddImpostosToResumoIva(m_ctx, m_tipo,m_numero,m_ano,TaxasDocIva);

					zAfecta = FuncoesDB.cs(cursor,"Afecta");
					String zPagaComo = string_TiraAcentos(FuncoesDB.cs(cursor,"PagaComoDesc"));
					String zQrcode = FuncoesDB.cs(cursor,"QRCode");
					double zValor = FuncoesDB.cd(cursor,"Valor");
					double zDesconto = FuncoesDB.cd(cursor,"Desconto");
					double zIva = FuncoesDB.cd(cursor,"Iva");
					double zTotalOutImp = FuncoesDB.cd(cursor,"OutImpTotSIva");
					double zTotal = FuncoesDB.cd(cursor,"TotalDoc");
					double zValorOriginalEntregue = FuncoesDB.cd(cursor,"Entregou");
					String zMat = FuncoesDB.cs(cursor,"Matricula");
					double zIRS = FuncoesDB.cd(cursor,"ValorIRS");
					double zDescontoFin = FuncoesDB.cd(cursor,"DescontoFinanceiro");
					String zCodigo = FuncoesDB.cs(cursor,"Codigo");
					String zDescricao = string_TiraAcentos(FuncoesDB.cs(cursor,"Descricao"));
					String zMorada = string_TiraAcentos(FuncoesDB.cs(cursor,"Morada"));
					String zCodPostal = FuncoesDB.cs(cursor,"CodPostal");
					String zRelAtributo = string_TiraAcentos(FuncoesDB.cs(cursor,"CodPostalDesc"));
					String zNIF = FuncoesDB.cs(cursor,"Contribuinte");
					String zDeferencia = string_TiraAcentos(FuncoesDB.cs(cursor,"Deferencia"));
					String zData = FuncoesDB.cs(cursor,"Data");
					String zNotaCertificacao = FuncoesDB.cs(cursor,"NotaCertificacao");
					int zregimeCaixa = FuncoesDB.ci(cursor,"IvaCaixa");
					String zTipoImp = FuncoesDB.cs(cursor,"TipoMovClassifica");
					String zCargaMorada = FuncoesDB.cs(cursor,"Carga_Morada");
					String zCargaCodPostal = FuncoesDB.cs(cursor,"Carga_CodPostal");
					String zCargaLocal = FuncoesDB.cs(cursor,"Carga_Localidade");
					String zCargaDataInicio = FuncoesDB.cs(cursor,"Data_Inicio");
					String zCargaHoraInicio = FuncoesDB.cs(cursor,"Hora_Inicio");
					String zDescargaMorada = FuncoesDB.cs(cursor,"Descarga_Morada");
					String zDescargaCodigoPostal = FuncoesDB.cs(cursor,"Descarga_CodPostal");
					String zDescargaLocal = FuncoesDB.cs(cursor,"Descarga_Localidade");
					String zDescargaDataFim = FuncoesDB.cs(cursor,"Data_Fim");
					String zDescargaHoradFim = FuncoesDB.cs(cursor,"Hora_Fim");
					String zOBSERVA = FuncoesDB.cs(cursor,"Observa");
					double zSaldoCliente = 0;
					String zAtcud = FuncoesDB.cs(cursor,"ATCUD");
					// The prefix is added only when a code exists. The text is printed with the QR
					// code below.
					if (zAtcud.trim().length()>0) zAtcud = "ATCUD:"+zAtcud;

					// The balance is fetched only when the config enables it and the customer is
					// not flagged Diversos. It is computed up to the document date.
					boolean usaSaldoCliente = false;
					if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao==1) {
						if (FuncoesDB.ci(cursor,"Diversos") == 0) {
							CTabClientes cliente = new CTabClientes();
							zSaldoCliente = cliente._getSaldo(L_DB_Empresa, zCodigo, zData);
							usaSaldoCliente = true;
						}
					}

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
						PrintLogo();
					}

					// impressao do cabecalho
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(config_Armazem.Linha1)));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(config_Armazem.Linha3));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(config_Armazem.Linha4));
					zprinter.NewLine();
					if (config_Armazem.Linha5.trim().length()>0) {
						zprinter.L(string_TiraAcentos(config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha6.trim().length()>0) {
						zprinter.L(string_TiraAcentos(config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha7.trim().length()>0) {
						zprinter.L(string_TiraAcentos(config_Armazem.Linha7));
						zprinter.NewLine();
					}

					zprinter.SetBold(1);
					zprinter.R(zLabelSegunda);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(zDeferencia);
					// Codes longer than 10 characters are left out entirely rather than cut. This
					// keeps the value starting at column 11 on one line.
					if (zCodigo.length()<=10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(zCodigo, 11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(zDescricao,11);

					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(zNIF),11);

					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(zMorada,11);

					// An all-zero postal code is treated as empty and its line is skipped.
					if (!zCodPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(zCodPostal+" "+zRelAtributo,11);
					}
					if (usaSaldoCliente) {
						zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(string_FDNum(zSaldoCliente, DImp));
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();

					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor,"TipoDesc")));
					zprinter.NewLine();
					zprinter.L(FuncoesDB.cs(cursor,"NumDocAT"));
					zprinter.NewLine();


					txt = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor,"VendedorDesc"));
					// The seller name is cut to 25 characters so "Vend.:" plus the name stays on
					// one line.
					if (txt.length() > 25) {
						txt = txt.substring(0,25);
					}

					if (MainMod.config_UtilConfGeral.ImpVendedorTalao==1) {
						zprinter.L("Vend.:" + txt);
					}

					zprinter.NewLine();
					zprinter.L("Data: "+FuncoesDB.cs(cursor,"Data"));

					int tamTextSimultaneo = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
					if (tamTextSimultaneo>0) {
						// The extra text applies only to paid or not-applicable documents (Afecta
						// "S+" or "NA") of type VD, FR or FS.
						if ((zAfecta.equals("S+")) || (zAfecta.equals("NA"))) {
							if ((zTipoImp.equals("VD")) || (zTipoImp.equals("FR")) || (zTipoImp.equals("FS"))) {
								zprinter.NewLine();
								zprinter.L(string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo),0,zprinter.getPrintCols());
							}
						}
					}

					// This is a substring test on the joined list, so a fragment such as "C" or
					// ";FC" also matches. Matching types print the issue time; other types print
					// the transport disclaimer only when m_via is 4 or more.
					if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cursor.getString(cursor.getColumnIndex("TipoMovClassifica")))) {
						zprinter.NewLine();
						zprinter.L("Emitido em: "+cursor.getString(cursor.getColumnIndex("DataSys")));
					} else if(m_via>=4) {
						zprinter.L("Cópia de Documento não válida para os fins");
						zprinter.NewLine();
						zprinter.L("previstos no Regime de Bens em Circulação");
						zprinter.NewLine();
					}


					zprinter.NewLine();
					zprinter.L(string_getString("-",zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Produto");
					// "Total" ends 5 columns from the right edge, leaving room for the "[code]"
					// VAT column.
					zprinter.R("Total", zprinter.getPrintCols() - 5);
					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));


					// running detalhe
					String zTextoGuiaRef = FuncoesDB.cs(cursor,"GuiaRef").trim();
					// A do-while is used because moveToFirst already sits on the first row. Header
					// and totals were read from that row, and every row, the first included,
					// prints one product line.
					do {
						zprinter.NewLine();
						if (zImprimir1Linha){
							// Re-read per row only in per-line mode. In single mode the first
							// row's value is kept for the print after the total.
							zTextoGuiaRef = FuncoesDB.cs(cursor,"GuiaRef").trim();
						}
						String Unidade = string_TiraAcentos(FuncoesDB.cs(cursor,"Unidade"));
						// The unit is cut to 4 characters to fit its column on the quantity line.
						if (Unidade.length()>4){
							Unidade = Unidade.substring(0,4);
						}
						txt = string_TiraAcentos(FuncoesDB.cs(cursor,"ProdutoDesc"));
						zprinter.L(txt,0,zprinter.getPrintCols()-18);
						// Line total = (ValorIliq - TotDescPro) + ValorIvaPro, e.g. (10.00 - 1.00)
						// + 2.07 = 11.07. This uses the price decimals, not DImp.
						zprinter.R(string_FDNum((FuncoesDB.cd(cursor,"ValorIliq") - FuncoesDB.cd(cursor,"TotDescPro")) + FuncoesDB.cd(cursor,"ValorIvaPro"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);
						zprinter.R("["+FuncoesDB.cs(cursor,"IvaTabela")+"]");

						// Exact double compare: any quantity other than exactly 1 gets its own
						// line with quantity, unit and unit price.
						if (FuncoesDB.cd(cursor,"QuantNormal")!=1) {
							zprinter.NewLine();
							zprinter.R(string_FDNum(FuncoesDB.cd(cursor,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(),10);
							zprinter.L(Unidade,12,3);
							zprinter.L("Prc:",16);
							zprinter.R(string_FDNum(FuncoesDB.cd(cursor,"PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);
						}

						//Imprime Lote (opcional)
						if (MainMod.config_ImpLote == 1) {
							if (!FuncoesDB.cs(cursor,"Lote").trim().equals("")) { //só imprime o lote caso exista um
								zprinter.NewLine();
								String zlote = "(Lote: " + FuncoesDB.cs(cursor,"Lote").trim() + ")";
								zprinter.L(" " + string_TiraAcentos(zlote),0,zprinter.getPrintCols());

								if (MainMod.config_ImpLote_DtValidade == 1) {
									zprinter.NewLine();
									zlote = "(Validade: " + FuncoesDB.cs(cursor,"DataValidade").trim() + ")";
									zprinter.L(" " + string_TiraAcentos(zlote),0,zprinter.getPrintCols());
								}


							}
						}

						//Imprime descontos % se houverem (desc.1; desc2, desc3)
						if ((cursor.getDouble(cursor.getColumnIndex("DescontoPer1"))
								 + cursor.getDouble(cursor.getColumnIndex("DescontoPer2"))
								 + cursor.getDouble(cursor.getColumnIndex("DescontoPer3"))) != 0) {

							// Non-zero percentages are joined with "+", each with two decimals; 10
							// and 5 give "10.00+5.00" in the FDNum format. Zero ones are skipped.
							String desc = "";

							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer1")) != 0) {
								desc = string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),2);
							}

							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer2")) != 0) {
								if (desc.trim().length()>0)
									desc += "+";

								desc += string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),2);
							}

							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer3")) != 0) {
								if (desc.trim().length()>0)
									desc += "+";

								desc += string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),2);
							}

							desc = "Desc. % " + desc;
							zprinter.NewLine();
							zprinter.L(desc,5);
						}

						if (FuncoesDB.cs(cursor,"OutrosImpLinha").trim().length()>0) {
							zprinter.NewLine();
							String zStr = FuncoesDB.cs(cursor,"OutrosImpLinha");

							// retira a referencia ao IVA dos outros impostos com motivo de isencao
							for (int ir=0;ir<TaxasDocIva.size();ir++) {
								if (TaxasDocIva.get(ir).ResIvaOutrosImp){
									if (TaxasDocIva.get(ir).MotivoIse.trim().length()>0) {
										zStr = zStr.replace(" IVA: ["+TaxasDocIva.get(ir).MotivoIse +"]","").replace("\r\n\r\n","\r\n");
									}
								}
							}

							// Drop one trailing CRLF so LMultiLine does not print an empty last
							// line.
							if (zStr.endsWith("\r\n")) {
								zStr = zStr.substring(0,zStr.length()-2);
							}
							zStr = Funcoes.string_TiraAcentos(zStr);
							zprinter.LMultiLine(zStr,false);
						}


						if  (FuncoesDB.cs(cursor,"ObsLinha").trim().length()>0) {
							zprinter.NewLine();
							zprinter.LMultiLine(string_TiraAcentos(FuncoesDB.cs(cursor,"ObsLinha")),false);

							txt = FuncoesDB.cs(cursor,"OutrosImpLinha");
							for (int ir=0;ir<TaxasDocIva.size();ir++) {
								if (TaxasDocIva.get(ir).ResIvaOutrosImp){
									if (TaxasDocIva.get(ir).MotivoIse.trim().length()>0) {
										txt = txt.replace(" IVA: ["+TaxasDocIva.get(ir).MotivoIse +"]","").replace("\r\n\r\n","\r\n");
									}
								}
							}

							if (txt.endsWith("\r\n")) {
								txt = txt.substring(0,txt.length()-2);
							}
							txt = Funcoes.string_TiraAcentos(txt);
							zprinter.LMultiLine(txt,false);

						}




						if ((zImprimir1Linha) && (zTextoGuiaRef.length()>0)) {
							zprinter.NewLine();
							zprinter.L(" -Ref. a "+string_TiraAcentos(zTextoGuiaRef),0);
							zprinter.NewLine();
						}



					} while(cursor.moveToNext());

					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();

					// Resumo de IVA
					zprinter.L("IVA");
					zprinter.R("Taxa", zprinter.getPrintCols() - 21);
					zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
					zprinter.R("Valor", zprinter.getPrintCols());

					for (DocIva resIva: TaxasDocIva) {
						// Only slots that received a tax code are printed. Entries flagged
						// ResIvaOutrosImp show the code in parentheses and the value only.
						if (resIva.Codigo.trim().length()>0) {
							zprinter.NewLine();
							if (!resIva.ResIvaOutrosImp){
								zprinter.L(String.format("[%s]",resIva.Codigo));
								zprinter.R(string_FDNum(resIva.Taxa, 2)+"%", zprinter.getPrintCols() - 21);
								// The base shown is net of the slot's discount, e.g. 100.00 -
								// 10.00 = 90.00.
								zprinter.R(string_FDNum(resIva.Incidencia-resIva.Desconto, DImp), zprinter.getPrintCols() - 9);
							} else {
								zprinter.L(String.format("(%s)",resIva.Codigo));
							}
							zprinter.R(string_FDNum(resIva.ValIva, DImp));
							// An exemption reason is printed only for a zero rate.
							if (resIva.Taxa==0){
								if (resIva.MotivoIse.trim().length()>0) {
									zprinter.NewLine();
									zprinter.L(" -"+resIva.MotivoIse);
								}
							}
						}
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					if (zOBSERVA.trim().length()>0) {
						zprinter.NewLine();
						zprinter.LMultiLine(string_TiraAcentos(zOBSERVA),false);
						zprinter.L(string_getString("=",zprinter.getPrintCols()));
					}

					if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
						zprinter.NewLine();
						zprinter.L(string_getString("=",zprinter.getPrintCols()));
					}



					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("Total Iliquido");
					zprinter.R(string_FDNum(zValor, DImp));

					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(string_FDNum(zDesconto, DImp));

					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(string_FDNum(zIva, DImp));

					// Other taxes, withholding and financial discount lines appear only when
					// non-zero.
					if (zTotalOutImp!=0) {
						zprinter.NewLine();
						zprinter.L("Total Out.Imp.(n/suj.IVA)");
						zprinter.R(string_FDNum(zTotalOutImp, DImp));
					}

					if (zIRS!=0) {
						zprinter.NewLine();
						zprinter.L("Reten. Fonte");
						zprinter.R(string_FDNum(zIRS, DImp));
					}

					if (zDescontoFin!=0) {
						zprinter.NewLine();
						zprinter.L("Desconto Financeiro");
						zprinter.R(string_FDNum(zDescontoFin, DImp));
					}

					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					zprinter.L("TOTAL GERAL");
					zprinter.R(string_FDNum(zTotal, DImp));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
					if (!zImprimir1Linha){
						if (zTextoGuiaRef.length()>0) {
							zprinter.L(" -Ref. a "+string_TiraAcentos(zTextoGuiaRef));
						}
					}

					if (((zAfecta.startsWith("S")) || (zAfecta.equals("NA"))) && (MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length()>0)){
						zprinter.NewLine();
						zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
					}

					//run na lista de pagamentos

					if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo==1) {
						// excepcao para documentos de conferencia
						if (!m_tipo.equals(config_ExportVendedores.VendedorDocConfere)) {
							zsql = " Select PagaComo.Descricao,ValorTotal from MovCaixa"
									+ " Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo"
									+ " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";

							ArrayList<String> Params = new ArrayList<String>();
							Params.add(m_tipo);
							Params.add(m_numero);
							Params.add(m_ano);
							Cursor zCursor = L_DB_Empresa.Database().rawQuery(zsql, Funcoes.stringarray_ArrayList2Array(Params));
							if (zCursor != null) {
								if (zCursor.moveToFirst()) {
									zprinter.NewLine();
									zprinter.L("Pagamento:");
									do {
										zprinter.L(FuncoesDB.cs(zCursor, "Descricao"), 15);
										zprinter.R(string_FDNum(FuncoesDB.cd(zCursor, "ValorTotal"), DImp));
										zprinter.NewLine();
									} while (zCursor.moveToNext());

									// Change is shown only when the amount handed over exceeds the
									// total, e.g. 20.00 - 17.35 = 2.65.
									if (zValorOriginalEntregue > zTotal) {
										zprinter.L("Entregou:");
										zprinter.R(string_FDNum(zValorOriginalEntregue, DImp));
										zprinter.NewLine();
										zprinter.L("Troco:");
										zprinter.R(string_FDNum(zValorOriginalEntregue - zTotal, DImp));
										zprinter.NewLine();
									}

								} else { // nao tem registo de pagamentos

									if ((zAfecta.startsWith("S")) || (zAfecta.equals("NA"))) {

										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
										zprinter.L("Pagamento:");
										zprinter.L(zPagaComo, 15);
										zprinter.R(string_FDNum(zValorOriginalEntregue, DImp));
										zprinter.NewLine();

										if (zValorOriginalEntregue > zTotal) {
											zprinter.L("Entregou:");
											zprinter.R(string_FDNum(zValorOriginalEntregue, DImp));
											zprinter.NewLine();
											zprinter.L("Troco:");
											zprinter.L(zPagaComo, 15);
											zprinter.R(string_FDNum(zValorOriginalEntregue - zTotal, DImp));
											zprinter.NewLine();
										}

									}
								}
								zCursor.close();
							}
						}
					}




					zprinter.NewLine();
					zprinter.SetBold(1);

					zprinter.L(zNotaCertificacao);
					zprinter.NewLine();
					zprinter.SetBold(0);
					// excepcao para documentos de conferencia
					if (!m_tipo.equals(config_ExportVendedores.VendedorDocConfere)) {

						if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact == 1) {
							if (zCargaMorada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Carga");
								zprinter.L(zCargaMorada, 10);
								zprinter.NewLine();
								zprinter.L(zCargaCodPostal + " " + zCargaLocal, 10);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + zCargaDataInicio + " " + zCargaHoraInicio, 10);
							}

							if (zDescargaMorada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Descarga");
								zprinter.L(zDescargaMorada, 10);
								zprinter.NewLine();
								zprinter.L(zDescargaCodigoPostal + " " + zDescargaLocal, 10);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + zDescargaDataFim + " " + zDescargaHoradFim, 10);
							}

							if (zMat.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Matricula");
								zprinter.L(string_TiraAcentos(zMat), 10);
							}


						}
						if (zcomprovativo.trim().length()>0) {
							zprinter.NewLine();
							zprinter.L("Expedicao");
							zprinter.L(string_TiraAcentos(zcomprovativo), 10);
						}

					}

					if (MainMod.docNaoServeDeFactura(zTipoImp)) {
						zprinter.NewLine();
						zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FACTURA");
					}

					//Imprimir Obs1, Obs2 e Obs3
					if ((MainMod.config_UtilConfGeral.Obs1.trim().length() +
						MainMod.config_UtilConfGeral.Obs2.trim().length() +
						MainMod.config_UtilConfGeral.Obs3.trim().length())>0) {
						zprinter.NewLine();
					}

					if (MainMod.config_UtilConfGeral.Obs1.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs1);
					}

					if (MainMod.config_UtilConfGeral.Obs2.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs2);
					}

					if (MainMod.config_UtilConfGeral.Obs3.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs3);
					}


					zprinter.NewLine();

					zprinter.NewLine();
					if (zAutoFaturacao.trim().length()>0) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L(zAutoFaturacao);
					}

					if (zOutbotaoidp.trim().length()>0) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Referente a:" + zOutbotaoidp);
					}



					if (znumdocAT.trim().length()>0) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Id. AT: " + znumdocAT);
					}

					if (zregimeCaixa==1) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("IVA - regime de caixa");
						// The cash-regime summary table is printed only for RC documents. The
						// regime note itself prints for any document with IvaCaixa = 1.
						if (zTipoImp.equals("RC")) {
							//configura o resumo de iva regime caixa
							zsql = "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo"
									+" Where Tipo0=? and Num0=? and Ano0=?"
									+" Order by TabIva ";

							Cursor cIVACaixa = L_DB_Empresa.Database().rawQuery(zsql, new String[]{m_tipo, m_numero, m_ano});
							if (cIVACaixa != null) {
								if (cIVACaixa.moveToFirst()) {
									zprinter.NewLine();
									zprinter.SetBold(0);
									zprinter.L(string_getString("=",zprinter.getPrintCols()));
									zprinter.NewLine();

									zprinter.R("IVA", zprinter.getPrintCols() - 32);
									zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
									zprinter.R("Valor", zprinter.getPrintCols());
									do {
										zprinter.NewLine();
										zprinter.R(string_FDNum(FuncoesDB.cd(cIVACaixa,"TaxIva"), 2), zprinter.getPrintCols() - 32);
										zprinter.R(string_FDNum(FuncoesDB.cd(cIVACaixa,"Incidencia"), DImp), zprinter.getPrintCols() - 16);
										zprinter.R(string_FDNum(FuncoesDB.cd(cIVACaixa,"Montante"), DImp), zprinter.getPrintCols());
									} while (cIVACaixa.moveToNext());
									zprinter.NewLine();
									zprinter.L(string_getString("=",zprinter.getPrintCols()));

								}
								cIVACaixa.close();
							}


						}
					}


					// --- INICIO CODIGO DE BARRA ---
					if (MainMod.ImpTalaoCodBarras == 1) {
						// Placeholders <T>, <N> and <A> become type, number and year, e.g.
						// "<T>-<N>" with FR and 12 gives "FR-12".
						String CodBar_Valor = MainMod.ImpTalaoCodBarrasFormato;
						CodBar_Valor = CodBar_Valor.replace("<T>",m_tipo);
						CodBar_Valor = CodBar_Valor.replace("<N>",m_numero);
						CodBar_Valor = CodBar_Valor.replace("<A>",m_ano);
						zprinter.printBarCode1D(CodBar_Valor,-1,10,0f,(MainMod.ImpTalaoCodBarrasTexto==1));
					}

					//qrcode
					if (zQrcode.trim().length()>0) {
						zprinter.printQRCode(zQrcode,37,zAtcud);
					}

					// referencia para pagamento por Multibanco
					MainMod.MBRef_Return mbref = MainMod.GetReferencia_2_Imprimir(m_ctx,m_tipo,m_numero,m_ano);
					if (mbref.ok) {
						zprinter.C("Pagamento por Multibanco",0,zprinter.getPrintCols());
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.L("Entidade :",2);
						zprinter.L(mbref.entidade,15);
						zprinter.NewLine();
						zprinter.L("Referência :",2);
						zprinter.L(mbref.referencia,15);
						zprinter.NewLine();
						zprinter.L("Montante :",2);
						zprinter.L(string_FDNum(mbref.valor,2),15);
						zprinter.NewLine();
						zprinter.L("Validade :",2);
						zprinter.L(mbref.validade,15);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}

				}
				cursor.close();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			// The database is closed on every path, including after an exception.
			if (L_DB_Empresa.Database().isOpen()) L_DB_Empresa.close();
		}
		// Always returns true, even when an exception was caught; callers learn of a failure only
		// through m_lastError.
		return true;
	}

}
