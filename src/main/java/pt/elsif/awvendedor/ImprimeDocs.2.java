package pt.elsif.awvendedor;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

@SuppressLint("NewApi,DefaultLocale")
@SuppressWarnings("deprecation")
public class ImprimeDocs {

	private String m_tipo, m_numero, m_ano;
	private int m_via;
	private BluetoothPrinter zprinter;
	private String m_modelodoc_R_F_E = "";
	private String m_lastError = "";
	String m_cliente="";
	Context m_ctx;


	

	@SuppressLint("DefaultLocale")
	private boolean ImprimeFatura80mm() {

		// erros antes da impressão propagam-se ao chamador
		try {
			MainMod.PrepImpDocImpostosMovProduto(m_ctx, m_modelodoc_R_F_E, m_tipo, m_numero, m_ano);

			// documento com guias associadas: referência impressa por linha
		boolean Report_Guias = FuncoesWEuroGest.CheckGuiasDocumento(m_ctx,
													m_tipo, m_numero, m_ano,m_cliente,"")
					.trim().length() > 0;

		DB_Empresa empresa;
		empresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		empresa.open();

		try {
			// When DecimaisImpTaloes is 0 the receipt falls back to two different precisions:
			// casasDec (CasaDecPreco) for unit prices and casasDec_1 (CasaDec) for amounts and
			// totals. Otherwise both use the same value.
			int casasDec = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			int casasDec_1= MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			if (casasDec==0) {
				casasDec=MainMod.config_ParamGeral.CasaDecPreco;
				casasDec_1=MainMod.config_ParamGeral.CasaDec;
			}

			String Sqlstmt=getFaturaSQL();

			Cursor cursor = empresa.Database().rawQuery(Sqlstmt,
					new String[] { m_tipo,m_numero,m_ano });


			// Six slots, one for each TabivaN/ValorN/TaxIvaN column group (N = 1..6). The loop
			// below fills them by index l-1, so the count must match the query's columns.
			ArrayList<DocIva> ivaArray = new ArrayList<DocIva>();
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());

			// m_via 0..4 selects the copy label. Any other value leaves TDlinha empty and prints a
			// blank right-aligned line.
			String TDlinha = "";
			if (m_via == 0)
				TDlinha = "Segunda Via";
			if (m_via == 1)
				TDlinha = "Original";
			if (m_via == 2)
				TDlinha = "Duplicado";
			if (m_via == 3)
				TDlinha = "Triplicado";
			if (m_via == 4)
				TDlinha = "Quadruplicado";


			String Texto;

			String ProdutoDesc = "";

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int AutoFacturacao = FuncoesDB
							.ci(cursor, "AutoFacturacao");
					String Atribuicoes = FuncoesDB.cs(cursor, "Atribuicoes");
					String ATDocCodeID = FuncoesDB.cs(cursor, "ATDocCodeID");
					// When the query has no AT code and this is the last guia exported, the code
					// kept in the export configuration is used instead.
					if (m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) &&
							m_numero.equals(MainMod.config_ExportVendedores.LastGuiaNum) &&
							m_ano.equals(MainMod.config_ExportVendedores.LastGuiaAno) &&
							ATDocCodeID.trim().length()==0)
					 	ATDocCodeID=MainMod.config_ExportVendedores.LastGuiaATDocCodeID;

					// A code longer than 20 characters after trimming is dropped, so the "Id. AT"
					// line near the end is not printed.
					if (ATDocCodeID.trim().length()>20)
						ATDocCodeID="";

					
					String ExpedicaoDesc=FuncoesDB.cs(cursor,"ExpedicaoDesc");
					
					// Ler dados de taxas de iva do doc
					for (int l = 1; l <= 6; l++) {
						ivaArray.get(l-1).Codigo = FuncoesDB.cs(cursor,"Tabiva" + String.valueOf(l));
						ivaArray.get(l-1).Desconto = FuncoesDB.cd(cursor,"Desconto" + String.valueOf(l));
						ivaArray.get(l-1).Incidencia = FuncoesDB.cd(cursor,"Valor" + String.valueOf(l));
						ivaArray.get(l-1).Taxa = FuncoesDB.cd(cursor,"TaxIva" + String.valueOf(l));
						ivaArray.get(l-1).ValIva = FuncoesDB.cd(cursor,"ValIva" + String.valueOf(l));
						ivaArray.get(l-1).MotivoIse= FuncoesDB.cs(cursor,"TabIva"+String.valueOf(l)+"MotivoIse");
					}

					// Runs after all six slots are loaded so it sees the document's rates. The
					// ResIvaOutrosImp flag read later, in line notes and in the summary, comes
					// from this slot list.
					FuncoesWEuroGest.AddImpostosToResumoIva(m_ctx,m_tipo, m_numero, m_ano, ivaArray);
					
					String Afecta = FuncoesDB.cs(cursor, "Afecta");
					String PagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "PagaComoDesc"));
					String QRCode = FuncoesDB.cs(cursor, "QRCode");

					double valor = FuncoesDB.cd(cursor, "Valor");
					double desconto = FuncoesDB.cd(cursor, "Desconto");
					double iva = FuncoesDB.cd(cursor, "Iva");
					double outImpTotSIva = FuncoesDB.cd(cursor, "OutImpTotSIva");
					
					
					double totalIva = FuncoesDB.cd(cursor, "TotalDoc");
					double entregou = FuncoesDB.cd(cursor, "Entregou");
					String Matricula = FuncoesDB.cs(cursor, "Matricula");
					double ValorIRS = FuncoesDB.cd(cursor, "ValorIRS");
					double DescontoFinanceiro = FuncoesDB.cd(cursor, "DescontoFinanceiro");

					String odocCodigo = FuncoesDB.cs(cursor, "Codigo");
					String odocDescricao=Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Descricao"));

					String odocMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Morada"));
					String odocCodpostal = FuncoesDB.cs(cursor, "CodPostal");
					String odocCodpostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "CodPostalDesc"));
					String contribuinte = FuncoesDB.cs(cursor, "Contribuinte");
					Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "TipoDesc"));
					String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Deferencia"));
					String data = FuncoesDB.cs(cursor, "Data");
					String NotaCertificacao = FuncoesDB.cs(cursor,"NotaCertificacao");
					
					int IvaCaixa=FuncoesDB.ci(cursor,"IvaCaixa");
					String TipoMovClassifica=FuncoesDB.cs(cursor,"TipoMovClassifica");
				
					


					
					String Carga_Morada=FuncoesDB.cs(cursor,"Carga_Morada");
					String Carga_CodPostal=FuncoesDB.cs(cursor,"Carga_CodPostal");
					String Carga_Localidade=FuncoesDB.cs(cursor,"Carga_Localidade");
					String Carga_DataInicio=FuncoesDB.cs(cursor,"Data_Inicio");
					String Carga_HoraInicio=FuncoesDB.cs(cursor,"Hora_Inicio");
					
					String Carga_Morada_1=FuncoesDB.cs(cursor,"Descarga_Morada");
					String Carga_CodPostal_1=FuncoesDB.cs(cursor,"Descarga_CodPostal");
					String Carga_Localidade_1=FuncoesDB.cs(cursor,"Descarga_Localidade");
					String Carga_DataInicio_1=FuncoesDB.cs(cursor,"Data_Fim");
					String Carga_HoraInicio_1=FuncoesDB.cs(cursor,"Hora_Fim");
					
					
					String Observa = FuncoesDB.cs(cursor, "Observa");
					FuncoesDB.cs(cursor, "AfectaCaixa");
					// The prefixed text is only used as the caption passed with the QR code.
					String ATCUD = FuncoesDB.cs(cursor, "ATCUD");
					if (ATCUD.trim().length() > 0)
						ATCUD = "ATCUD:" + ATCUD;

					
					double oSaldoCliente = 0;
					boolean LerSaldoCliente = false;
					// The customer balance is read only when the setting is on and Diversos is 0.
					// LerSaldoCliente then gates the balance line in the header.
					if ((MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1)
							&& (FuncoesDB.ci(cursor, "Diversos") == 0)) {
						oSaldoCliente = new CTabClientes()._getSaldo(empresa,
								odocCodigo, data);
						LerSaldoCliente = true;
					}

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
						PrintLogo();
				
					
					// The first company line uses the larger font in bold. Font and bold are reset
					// right after, so the other header lines print normally.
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
					if(MainMod.config_Armazem.Linha5.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5)); zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha6.trim().length() > 0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha7.trim().length() > 0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
						zprinter.NewLine();
					}

					zprinter.SetBold( 1);
					zprinter.R(TDlinha); zprinter.NewLine();zprinter.SetBold(0);

					// The separator is as wide as the printer's column count, so it follows the
					// printer model.
					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols())); zprinter.NewLine();
					zprinter.L(deferencia);

					// A customer code over 10 characters is not printed at all. The line break
					// before the name is still emitted below.
					if (odocCodigo.length() <= 10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
                        zprinter.L(odocCodigo,11);
					}

					zprinter.NewLine();
					zprinter.SetBold( 1);
					zprinter.L("NOME :"); zprinter.L(odocDescricao,11);
					zprinter.NewLine();
					
					zprinter.SetBold( 0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contribuinte),11);
					zprinter.NewLine();

					zprinter.L("Morada:"); zprinter.L( odocMorada,11);
					// A postal code of exactly "0000000000" suppresses the postal-code line.
					if (!odocCodpostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L( "C.Post.:");
                        zprinter.L( odocCodpostal + " " + odocCodpostalDesc,11);
					}
							
					if (LerSaldoCliente) {
						zprinter.NewLine();
						zprinter.L( "Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(oSaldoCliente,casasDec_1));
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols())); 
					zprinter.NewLine();
					
				zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "TipoDesc")));
				zprinter.R(FuncoesDB.cs(cursor, "NumDocAT")); zprinter.NewLine();


					Texto = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "VendedorDesc"));
					// The seller name is cut to 25 characters so it fits on the same line as the
					// right-aligned date.
					if (Texto.length() > 25)
						Texto = Texto.substring(0, 25);
					if (MainMod.config_UtilConfGeral.ImpVendedorTalao == 1)
						zprinter.L("Vend.:" + Texto);
					zprinter.R("Data: " + FuncoesDB.cs(cursor, "Data"));

					int ii = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
					if (ii > 0) {
						// The extra text is printed only when Afecta is "S+" or "NA" and the
						// classification is VD, FR or FS.
						if ((Afecta.equals("S+") || Afecta.equals("NA")) &&
								(TipoMovClassifica.equals("VD") ||
										TipoMovClassifica.equals("FR") ||
										TipoMovClassifica.equals("FS")
										)
								) {

							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo),0,zprinter.getPrintCols());
					}
					}

					// The match is a substring search in this list. These classifications print
					// the issue timestamp, and all others may instead get the copy warning.
					if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cursor.getString(cursor.getColumnIndex("TipoMovClassifica")))) {
						zprinter.NewLine();
                        zprinter.L("Emitido em: " + cursor.getString(cursor.getColumnIndex("DataSys")));
					} else {
						// Only copies numbered 4 and up (Quadruplicado) get the circulation
						// warning.
						if (m_via>=4) {
                            zprinter.L("Cópia de Documento não válida para os fins"); zprinter.NewLine();
                            zprinter.L("previstos no Regime de Bens em Circulação"); zprinter.NewLine();
						}
					}						

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
					zprinter.NewLine();

					if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) || (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1)) {
						
						if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) 
                           zprinter.L("Produto               Quanti.   Preço       IVA");
						if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1) 
							zprinter.L("Produto                      IVA          Total");
					} 
					else
                    zprinter.L("Produto  (Quant. x Preco = Total)            IVA");

					zprinter.NewLine(); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();



					// Read from the first row before the loop. Without associated guias it keeps
					// this first-row value and is printed once after the totals. With guias it is
					// refreshed per row and printed under each line.
					String GuiaRef=FuncoesDB.cs(cursor, "GuiaRef").trim();
					// The cursor already sits on the first row, so each pass handles the current
					// row and the loop ends after moveToNext fails on the last one.
					while (true){
						if(Report_Guias)
							GuiaRef=FuncoesDB.cs(cursor, "GuiaRef").trim();

						if(MainMod.config_UtilConfGeral.ImpCodProduto == 1) 
							ProdutoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Produto"))+" "+Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ProdutoDesc"));
                        else
                        	ProdutoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ProdutoDesc"));

							// The description is capped at the printer width before any layout
							// trims it further.
							ProdutoDesc=Funcoes.Mid(ProdutoDesc, 0, zprinter.getPrintCols());

						if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) &&
                            (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1)) {

							zprinter.L(ProdutoDesc,0,zprinter.getPrintCols());
							zprinter.NewLine();
						}



						int m = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "Preco"),casasDec).trim().length();
						 m = 10-m;
						Funcoes.string_repeat(' ',m);

                        m = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "ValorIliq"),casasDec_1).trim().length();
                        m = 10-m;
                        Funcoes.string_repeat(' ', m );

                        CTabIva TabIva = new CTabIva();
                        TabIva.LoadDB(m_ctx, FuncoesDB.cs(cursor, "IvaTabela"));

                        String PrecoString = "";
                        String ValorString = "";
                 
                        
                       
                        // The VAT-inclusive price is used when either the rate table or the
                        // general setting says VAT is included. Only the table flag selects
                        // PrecoAplicado as stored. Otherwise VAT is added to Preco, e.g. 10.00 at
                        // 23% gives 12.30.
                        if ((TabIva.Incluido == 1) || MainMod.config_UtilConfGeral.IvaIncluido.equals("1")) {

                        	double PrecoUnit;
                        	if(TabIva.Incluido==1)
                            	PrecoUnit = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "PrecoAplicado"),casasDec);
                        	else
                        		PrecoUnit = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "Preco")+(FuncoesDB.cd(cursor, "Preco")*(FuncoesDB.cd(cursor, "IvaTaxa")/100)),casasDec);

                        	// The line's other taxes are a total for the line, so they are spread
                        	// per unit by dividing by QuantNormal, e.g. 0.60 over 3 units adds
                        	// 0.20 to the unit price.
                        	PrecoUnit=PrecoUnit+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
    								m_ctx, FuncoesDB.cs(cursor, "Produto"), 
    								FuncoesDB.cs(cursor, "Identifica"), "C", 
    								FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"")/FuncoesDB.cd(cursor, "QuantNormal");
                        	PrecoString=Funcoes.string_FDNum(PrecoUnit,casasDec).trim();

                        	// Right-aligns the price in a 10-character field, e.g. "12.30" gets 5
                        	// leading spaces.
                        	m=10-PrecoString.length();
                        	PrecoString=Funcoes.string_repeat(' ',m)+PrecoString;

                        	// Inclusive total = ValorIliq - TotDescPro + ValorIvaPro, rounded to
                        	// casasDec_1, e.g. 30.00 - 3.00 + 6.21 = 33.21. The line's other taxes
                        	// and the VAT on them are then added.
                        	double TotalValor = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "ValorIliq")-FuncoesDB.cd(cursor, "TotDescPro")+FuncoesDB.cd(cursor, "ValorIvaPro"),casasDec_1);

							TotalValor=TotalValor+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
									m_ctx, FuncoesDB.cs(cursor, "Produto"), 
									FuncoesDB.cs(cursor, "Identifica"), "C", 
									FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"");
							
							TotalValor=TotalValor+FuncoesWEuroGest.Get_IVA_ImpostosMovProduto(
									m_ctx, FuncoesDB.cs(cursor, "Produto"), 
									FuncoesDB.cs(cursor, "Identifica"), "C", 
									FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano);

                        	ValorString=Funcoes.string_FDNum(TotalValor,casasDec_1).trim();

                        } else {

                        	double PrecoUnit = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "Preco"),casasDec);
							PrecoUnit=PrecoUnit+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
    								m_ctx, FuncoesDB.cs(cursor, "Produto"), 
    								FuncoesDB.cs(cursor, "Identifica"), "C", 
    								FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"")/FuncoesDB.cd(cursor, "QuantNormal");
                        	PrecoString=Funcoes.string_FDNum(PrecoUnit,casasDec).trim();

                        	m=10-PrecoString.length();
                        	PrecoString=Funcoes.string_repeat(' ',m)+PrecoString;

                        	// In the VAT-exclusive layout the total is ValorIliq plus other taxes,
                        	// with no discount or VAT applied here.
                        	double TotalValor = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "ValorIliq"),casasDec_1);
							TotalValor=TotalValor+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
									m_ctx, FuncoesDB.cs(cursor, "Produto"), 
									FuncoesDB.cs(cursor, "Identifica"), "C", 
									FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"");

                        	ValorString=Funcoes.string_FDNum(TotalValor,casasDec_1).trim();
  
						}

                        m=10-ValorString.length();
                        ValorString=Funcoes.string_repeat(' ',m)+ValorString;
                        

                        String QuantString=Funcoes.string_FDNum(FuncoesDB.cd(cursor, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim();
                        m = 10-QuantString.length();
                        String Qty0=Funcoes.string_repeat(' ',m)+QuantString;


						// The tax column is the rate with two decimals followed by the rate-table
						// code in brackets, right-aligned to 9 characters.
						String FTaxa = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "IvaTaxa"), 2).trim();
						FTaxa = FTaxa+ "[" + FuncoesDB.cs(cursor, "IvaTabela") + "]";
						m=9-FTaxa.length();
						String Qty1 = Funcoes.string_repeat(' ',m)+FTaxa;

						if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) &&
								(MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1)) {

							if(MainMod.config_UtilConfGeral.ImpUnidade==1) {
								QuantString = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim();
								// With units on, the quantity column becomes the unit padded to 3
								// characters, a space, then the quantity right-aligned in 6.
								QuantString = Funcoes.string_Zerar(FuncoesDB.cs(cursor, "Unidade"), 3, " ") + " " + Funcoes.string_repeat(' ', 6 - QuantString.length()) + QuantString;
								Qty0 = QuantString;
							}
						zprinter.L(Funcoes.string_TiraAcentos(Qty0+" X "+PrecoString+ValorString+"      "+Qty1),0,zprinter.getPrintCols());
						zprinter.NewLine();
						}
						else {
							// Single-line layout: description 20 columns (16 when the unit is
							// printed), quantity 7 (6 plus a 3-character unit), price 7, then the
							// tax column. The 48-character header above assumes these widths.
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) {
								String s2 = ProdutoDesc;
								if (MainMod.config_UtilConfGeral.ImpUnidade == 0) {
									String s3 = Funcoes.Mid(s2, 0, 20);
									s2 = s3 +  Funcoes.string_Zerar("",20-s3.length()," ");
									String Qt0 = Funcoes.string_Right(Qty0, 7);

									Qt0 = Funcoes.string_Zerar("",7-Qt0.length() ," ")+Qt0;
									Qty0 = Qt0;
								}
								else {
									String s3 = Funcoes.Mid(s2, 0, 16);
									s2 = s3 + Funcoes.string_Zerar("", 16-s3.length() ," ");

									String Qt0 = Funcoes.string_Right(Qty0, 6);
									Qty0 = Funcoes.string_Zerar("", 6-Qt0.length() ," ") + Qt0;
									Qty0 += "  " + Funcoes.string_Zerar(FuncoesDB.cs(cursor, "Unidade"), 3);
								}
								String Pr = Funcoes.string_Right(PrecoString, 7);
								PrecoString = Funcoes.string_Zerar("", 7-Pr.length() ," ")+Pr;

								zprinter.L(Funcoes.string_TiraAcentos(s2+" "+Qty0+" "+PrecoString+"  "+Qty1),0,zprinter.getPrintCols());
								zprinter.NewLine();
							}
							
							// Alternative layout: description 26 columns, tax column, total in 10.
							// The "qty X price" line follows only when the quantity is not exactly
							// 1.
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1) {
								String s2 = Funcoes.Mid(ProdutoDesc, 0, 26);
								s2 = s2 + Funcoes.string_Zerar("", 26-s2.length() ," ");

								if (MainMod.config_UtilConfGeral.ImpUnidade == 0) {
									Qty0 = Funcoes.string_Right(Qty0, 10);
									Qty0 = Funcoes.string_Zerar("", 10-Qty0.length() ," ") + Qty0;
								}
								else {
									Qty0 = Funcoes.string_Right(Qty0, 6);
									Qty0 = Funcoes.string_Zerar("", 6-Qty0.length() ," ") + Qty0;
									Qty0 += " " + Funcoes.string_Zerar(FuncoesDB.cs(cursor, "Unidade"), 3, " ");
								}

								PrecoString = Funcoes.string_Right(PrecoString, 10);
								PrecoString = Funcoes.string_Zerar("", 10 - PrecoString.length()," ") + PrecoString;
								ValorString = Funcoes.string_Right(ValorString, 10);
								ValorString = Funcoes.string_Zerar("", 10 - ValorString.length(), " ") + ValorString;

								String lin1=("" + s2 + " " + Qty1 + " " + ValorString);
								zprinter.L(Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols());
								zprinter.NewLine();
								if(FuncoesDB.cd(cursor, "QuantNormal")!=1) {
								lin1=(" " + Qty0 + " X " + PrecoString);
								zprinter.L(Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols());
								zprinter.NewLine();
								}
							}
						}
						

						// Lotes
						if(MainMod.config_ImpLote==1)
							if(!FuncoesDB.cs(cursor, "Lote").trim().equals("")) {
								String lin1  = "(Lote: "+FuncoesDB.cs(cursor, "Lote").trim()+")";
								zprinter.L(" "+Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols() );
								zprinter.NewLine();
							if(MainMod.config_ImpLote_DtValidade==1) {
								 lin1  = "(Validade: "+FuncoesDB.cs(cursor, "DataValidade").trim()+")";
								zprinter.L(" "+Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols() );
								zprinter.NewLine();
							}
						}
						
						double TotPerDesc = 0;
						TotPerDesc = cursor.getDouble(cursor.getColumnIndex("DescontoPer1"))+
								     cursor.getDouble(cursor.getColumnIndex("DescontoPer2"))+
								     cursor.getDouble(cursor.getColumnIndex("DescontoPer3"));
						
						// The sum only tests whether any of the three discounts is set. Each
						// non-zero percentage is then joined with "+", and an empty one leaves no
						// gap, e.g. first and third give "a+c".
						if (TotPerDesc!=0) {
							String Per  = "";
							String Per1 = "";
							String Per2 = "";
							String Per3 = "";
							
							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer1"))!=0) {
								Per1 = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),2);
								Per += Per1;
							}
							
							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer2"))!=0) {
								if (Per.trim().length()>0) Per+= "+";
								
								Per2 = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),2);
								Per += Per2;
							}
							
							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer3"))!=0) {
								if (Per.trim().length()>0) Per+= "+";
								
								Per3 = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),2);
								Per += Per3;
							}
							
							String sLin  = "Desc. % " +Per;
							zprinter.L(sLin,5);
							zprinter.NewLine();
						}

						
						if(FuncoesDB.cs(cursor, "OutrosImpLinha").trim().length()>0) {
							String s1=FuncoesDB.cs(cursor, "OutrosImpLinha");
							// For slots that summarise other taxes, the " IVA: [reason]" fragment
							// is removed from the line text. The blank line this leaves is
							// collapsed, and one trailing CRLF is stripped before printing.
							for (int i=0;i<ivaArray.size();i++) {
								if (ivaArray.get(i).ResIvaOutrosImp) {
									if (ivaArray.get(i).MotivoIse.trim().length()>0) {
										s1=s1.replace(" IVA: ["+ivaArray.get(i).MotivoIse+"]","").replace("\r\n\r\n","\r\n");
									}
								}
							}
							if(s1.endsWith("\r\n")) s1=s1.substring(0,s1.length()-2);
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(s1),false);
						}

						if(FuncoesDB.cs(cursor, "ObsLinha").trim().length()>0) {
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ObsLinha")),false);

						}
						
						// A per-line reference appears only when the document has associated
						// guias, and only for rows whose GuiaRef is not blank.
						if (Report_Guias){
							if(GuiaRef.length()>0) {
								String s1 = Funcoes.string_TiraAcentos(GuiaRef);
								zprinter.L(" -Ref. a "+s1,0);
								zprinter.NewLine();
							}
						}
						
						if(!(cursor.moveToNext()))
							break;
					}
					zprinter.NewLine();

					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					
					zprinter.NewLine();
					zprinter.L("IVA");
					// Columns end at width-32, width-16 and width. At 48 columns they end at 16,
					// 32 and 48, the same positions used for the rows below.
					zprinter.R("Taxa",zprinter.getPrintCols()-32);
					zprinter.R("Incidencia",zprinter.getPrintCols()-16);
					zprinter.R("Valor",zprinter.getPrintCols());

					for ( DocIva s : ivaArray) {
						if (s.Codigo.trim().length() > 0) {
							zprinter.NewLine();
							
							// Other-tax slots show their code in parentheses and only the value.
							// VAT slots show the rate and the incidence net of discount, e.g.
							// 100.00 - 10.00 = 90.00.
							if(!s.ResIvaOutrosImp) {
								zprinter.L("[" + s.Codigo + "]");
								zprinter.R( Funcoes.string_FDNum(s.Taxa,2) + "%",zprinter.getPrintCols()-32 );

								double NewValor = s.Incidencia-s.Desconto;
								zprinter.R( Funcoes.string_FDNum(NewValor,casasDec_1),zprinter.getPrintCols()-16 );
							} else
								zprinter.L("(" + s.Codigo + ")");
							
							zprinter.R( Funcoes.string_FDNum(s.ValIva,casasDec_1));
							
							// An exemption reason is printed only for zero-rate slots that have
							// one.
							if (s.Taxa==0) {
								if(s.MotivoIse.trim().length()>0) {
									zprinter.NewLine();
									zprinter.L( " -"+s.MotivoIse);
								}
							}
				        }
					}

					zprinter.NewLine(); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					

					if(Observa.trim().length()>0) {
						zprinter.NewLine(); zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa),false);
						zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					}

					if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					}
					
						zprinter.NewLine(); zprinter.SetBold(1);
						zprinter.L("Total Iliquido");
						zprinter.R(Funcoes.string_FDNum(valor,casasDec_1));
						zprinter.NewLine();
							
						
						zprinter.L("Total Desconto");
						zprinter.R(Funcoes.string_FDNum(desconto,casasDec_1));

						zprinter.NewLine();
						zprinter.L("Total Iva"); zprinter.R(Funcoes.string_FDNum(iva,casasDec_1));

						if (outImpTotSIva!=0) {
							zprinter.NewLine();
							zprinter.L("Total Out. Imp. (n/ suj. IVA)");
							zprinter.R(Funcoes.string_FDNum(outImpTotSIva,casasDec_1));
						}
							
						if (ValorIRS!=0) {
							zprinter.NewLine();
							zprinter.L("Reten. Fonte");
							zprinter.R(Funcoes.string_FDNum(ValorIRS,casasDec_1));
						}

						if (DescontoFinanceiro!=0) {
							zprinter.NewLine();
							zprinter.L("Desconto Financeiro");
							zprinter.R(Funcoes.string_FDNum(DescontoFinanceiro,casasDec_1));
						}

						zprinter.NewLine();

						// Only the grand total uses the larger font, which is reset immediately
						// after.
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL");
						zprinter.R(Funcoes.string_FDNum(totalIva,casasDec_1));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

						
					// Without associated guias, the first row's reference is printed once here
					// instead of per line.
					if (!(Report_Guias))
						if(GuiaRef.length()>0) {
							zprinter.L(" -Ref. a "+Funcoes.string_TiraAcentos(GuiaRef));
						}

						// "Paid" text applies when Afecta starts with "S" (which includes "S+") or
						// equals "NA".
						if ((Afecta.startsWith("S") || Afecta.equals("NA")) &&
								(MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length() > 0)) {
							zprinter.NewLine();
							zprinter.L( MainMod.config_ParamGeral.DocCliRapidTextoPago);
						}

						// The payment breakdown is skipped for the conference document type.
						if ((MainMod.config_ParamGeral.DocCliRapidImpPagaComo == 1) &&
								 !(m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere))) {
							StringBuilder Sql = new StringBuilder();
							Sql.append(" Select PagaComo.Descricao,ValorTotal from MovCaixa");
				            Sql.append(" Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo");
				            Sql.append(" Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?");
				            
				            ArrayList<String> lv = new ArrayList<>();
							lv.add(m_tipo); lv.add(m_numero); lv.add(m_ano);
							String[] sargs = Funcoes.stringarray_ArrayList2Array(lv);
							Cursor zc=empresa.Database().rawQuery(Sql.toString(), sargs);
							if (zc!=null) {
								boolean p = zc.moveToFirst();
								if (p) {
									zprinter.NewLine();zprinter.L( "Pagamento:");
									while (true) {
										
										zprinter.L(FuncoesDB.cs(zc, "Descricao"),15); 
										zprinter.R( Funcoes.string_FDNum(FuncoesDB.cd(zc, "ValorTotal"),casasDec_1));
										zprinter.NewLine();
										
										if(!zc.moveToNext()) break;
									}
	
									// Change = Entregou - TotalDoc, printed only when more was
									// handed over than the total, e.g. 20.00 - 17.35 = 2.65.
									if (entregou>totalIva) {
										zprinter.L( "Entregou:"); zprinter.R(Funcoes.string_FDNum(entregou,casasDec_1));
										zprinter.NewLine();zprinter.L( "Troco:"); zprinter.R( Funcoes.string_FDNum(entregou-totalIva,casasDec_1));
										zprinter.NewLine();
									}
								}
								else
	
									if ((Afecta.startsWith("S") || Afecta.equals("NA"))) {
										// Fallback when MovCaixa has no rows for this document: a
										// single payment line built from the document's own
										// PagaComoDesc and Entregou.
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
										zprinter.L("Pagamento:");
										zprinter.L(PagaComoDesc,15);
										zprinter.R(Funcoes.string_FDNum(entregou,casasDec_1));
										zprinter.NewLine();

										if (entregou>totalIva) {
											zprinter.L( "Entregou:"); zprinter.R(Funcoes.string_FDNum(entregou,casasDec_1));

											zprinter.NewLine();zprinter.L("Troco:");  zprinter.L(PagaComoDesc,15);
											zprinter.R( Funcoes.string_FDNum(entregou-totalIva,casasDec_1));
											zprinter.NewLine();
										}
									}
								zc.close();
							}
						}

					zprinter.NewLine(); zprinter.SetBold(1);

					zprinter.L(NotaCertificacao); zprinter.NewLine(); zprinter.SetBold(0);
					
					// Loading, unloading, plate and dispatch details are never printed for the
					// conference document type.
					if (!(m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere))) {
			
						 if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact==1) {

				                // Each block (loading, unloading, plate) prints only when its
				                // address or plate is not blank.
				                if (Carga_Morada.trim().length()>0) {

				                	zprinter.NewLine();zprinter.L("Carga:");
				                	zprinter.L(Carga_Morada,13); zprinter.NewLine();
				                	zprinter.L(Carga_CodPostal+" "+Carga_Localidade,13); zprinter.NewLine();
				                	zprinter.L("Data / Hora : "+
				                			Carga_DataInicio+" "+
				                			Carga_HoraInicio,13);

				                }

				                if (Carga_Morada_1.trim().length()>0) {

				                	zprinter.NewLine();zprinter.L("Descarga:");
				                	zprinter.L(Carga_Morada_1,13); zprinter.NewLine();
				                	zprinter.L(Carga_CodPostal_1+" "+Carga_Localidade_1,13); zprinter.NewLine();
				                	zprinter.L("Data / Hora : "+
				                			Carga_DataInicio_1+" "+
				                			Carga_HoraInicio_1,13);

				                }

				                if (Matricula.trim().length()>0) {

				                	zprinter.NewLine();zprinter.L("Matricula: ");
				                	zprinter.L(Funcoes.string_TiraAcentos( Matricula),13);

				                }
						}
					
					if(ExpedicaoDesc.trim().length()>0) {
						
						 zprinter.NewLine();
			                zprinter.L( "Expedicao: ");
			                zprinter.L( Funcoes.string_TiraAcentos(ExpedicaoDesc),13);
					}
					
					}

		            if (MainMod.docNaoServeDeFactura(TipoMovClassifica)) {
		            	zprinter.NewLine();
		            	zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FACTURA");
		            }

					// One extra blank line separates the footer notes when at least one of
					// Obs1..Obs3 is set.
					if (((MainMod.config_UtilConfGeral.Obs1.trim().length()
							+ MainMod.config_UtilConfGeral.Obs2.trim().length()
							+ MainMod.config_UtilConfGeral.Obs3.trim().length()) > 0)) {
						zprinter.NewLine();
					}

					if (MainMod.config_UtilConfGeral.Obs1.trim().length() > 0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs1);
					}
					if (MainMod.config_UtilConfGeral.Obs2.trim().length() > 0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs2);
					}
					if (MainMod.config_UtilConfGeral.Obs3.trim().length() > 0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs3);
					}

					zprinter.NewLine();zprinter.NewLine();

					if (AutoFacturacao == 1) {
						zprinter.NewLine();zprinter.SetBold(0);zprinter.L("Documento de Autofaturacao"); 
					}

					if (Atribuicoes.trim().length() > 0) {
						zprinter.NewLine();zprinter.SetBold(0); zprinter.L("Referente a:" + Atribuicoes);
					}

					if (ATDocCodeID.trim().length() > 0) {
						zprinter.NewLine();zprinter.SetBold(0); zprinter.L("Id. AT: " + ATDocCodeID);
					}

					if (IvaCaixa==1) {
						zprinter.NewLine();zprinter.SetBold(1); zprinter.L("IVA - regime de caixa");

						// The cash-VAT summary table is printed only for receipts (RC). Other
						// cash-VAT documents get only the heading.
						if (TipoMovClassifica.equals("RC")) { //recibo

							Cursor zc=empresa.Database().rawQuery("Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ", new String[] { m_tipo, m_numero, m_ano });
							if(zc!=null) {
								if(zc.moveToFirst()) {
									zprinter.NewLine();zprinter.SetBold(0); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
									zprinter.NewLine();

									zprinter.R("IVA", zprinter.getPrintCols()-32);
									zprinter.R("Incidencia", zprinter.getPrintCols()-16);
									zprinter.R("Valor", zprinter.getPrintCols());

									while (true) {
										zprinter.NewLine();
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(zc,"TaxIva"),2), zprinter.getPrintCols()-32);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(zc,"Incidencia"),casasDec_1), zprinter.getPrintCols()-16);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(zc,"Montante"),casasDec_1), zprinter.getPrintCols());
										if(!zc.moveToNext()) break;
									}
									
									zprinter.NewLine(); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
								}
								zc.close();
							}
						}
					}

					if (MainMod.ImpTalaoCodBarras == 1) {
						// Replaces the <T>, <N> and <A> placeholders with the document type,
						// number and year.
						String Formato = MainMod.ImpTalaoCodBarrasFormato
								.replace("<T>", m_tipo)
								.replace("<N>", m_numero)
								.replace("<A>", m_ano);
						zprinter.printBarCode1D(Formato,  -1,  10,  0.0F,MainMod.ImpTalaoCodBarrasTexto==1);
					}

					if (QRCode.trim().length() > 0) {
						zprinter.printQRCode(QRCode,37,ATCUD );	
					}
					
					// <Pagamento_referencia>
					MainMod.MBRef_Return _rt; 
					// The Multibanco block prints only when the lookup reports ok.
					_rt = MainMod.GetReferencia_2_Imprimir(m_ctx,m_tipo,m_numero,m_ano);
					if (_rt.ok) {
						String s0="Pagamento por Multibanco";
						
						zprinter.C(s0,0,zprinter.getPrintCols());
						zprinter.NewLine();
						zprinter.NewLine();
						
						zprinter.L("Entidade :",2);
						zprinter.L(_rt.entidade,15);
						zprinter.NewLine();
					
						zprinter.L("Referência :",2);
						zprinter.L(_rt.referencia,15);
						zprinter.NewLine();
						
						zprinter.L("Montante :",2);
						zprinter.L(Funcoes.string_FDNum(_rt.valor,2),15);
						zprinter.NewLine();
						
						zprinter.L("Validade :",2);
						zprinter.L(_rt.validade,15);
						zprinter.NewLine();
						zprinter.NewLine();zprinter.NewLine();zprinter.NewLine();

					}
					// </Pagamento_referencia>

				}
				// Closed only when the query returned a cursor, after all printing that reads it.
				cursor.close();
			}// cursor!=null
		} catch (Exception e) {
			e.printStackTrace();
			m_lastError=e.getMessage();
		}
		finally {
			// The database is closed only when still open. This runs on both normal exit and
			// caught errors.
			if (empresa.Database().isOpen()) empresa.close();
		}

		// Reached even after the inner catch, so true means only that nothing failed before the
		// database was opened.
		return true;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

}
