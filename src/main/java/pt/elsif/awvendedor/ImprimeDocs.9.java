package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints customer documents on a Bluetooth printer. The document is identified by m_tipo, m_numero
 * and m_ano, and m_via chooses the copy label printed under the header.
 */
public class ImprimeDocs {
	Context m_ctx;
	
	private String m_lastError = "";

	private String m_numero;
	private String m_ano;
	private String m_tipo;
	private int m_via;

	private BluetoothPrinter zprinter;

	/**
	 * Imprime a encomenda de cliente numa impressora de 80 mm.
	 */
	private boolean ImprimeEnc80mm() {
		// Carrega dados para imprimir
        MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E", m_tipo, m_numero, m_ano);
                                                                                
        DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        dbEmpresa.open();

		Cursor cursor = null;
		
		String via;

		try {
			SQLiteDatabase database = dbEmpresa.Database();
			String encomendaSQL = getEncomendaSQL();

			// Ler dados do cursor para string ou array de impostos
		    cursor = database.rawQuery(encomendaSQL, new String[]{m_tipo, m_numero, m_ano});

			// Carrega dados impostos
			ArrayList<DocIva> arrDocIva = new ArrayList<DocIva>();  
        	// There is one slot for each VAT table TabIva1..TabIva6. The loop below fills slot
        	// idx-1, so exactly six must exist before it runs.
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
                                                                                                                                    
        	// Tipo de Via
        	via = "";
        	// Any m_via outside 0 to 4 leaves the copy label empty.
        	if (m_via == 0) { via = "Segunda Via";}
        	else if (m_via == 1) { via = "Original"; }
        	else if (m_via == 2) { via = "Duplicado"; }
        	else if (m_via == 3) { via = "Triplicado"; }
        	else if (m_via == 4) { via = "Quadruplicado"; }
        	
		    // When the query returns no rows, nothing is printed. The finally block still closes
		    // the database.
		    if (cursor!= null && cursor.moveToFirst()) {
		    	// Header, customer and total columns are read once from the first row. The
		    	// do-while further down starts on this same row, so the first product line still
		    	// gets printed.
		    	int autoFacturacao = FuncoesDB.ci(cursor, "AutoFacturacao");

		    	// Tabelas de IVA 1 a 6
		    	for (int idx = 1; idx <= 6; idx++) {
		    		DocIva docIva = arrDocIva.get(idx - 1);
		    		docIva.Codigo = FuncoesDB.cs(cursor, "TabIva" + String.valueOf(idx));
		    		docIva.Desconto = FuncoesDB.cd(cursor, "Desconto" + String.valueOf(idx));
		    		docIva.Incidencia = FuncoesDB.cd(cursor, "Valor" + String.valueOf(idx));
		    		docIva.Taxa = FuncoesDB.cd(cursor, "TaxIva" + String.valueOf(idx));
		    		docIva.ValIva = FuncoesDB.cd(cursor, "ValIva" + String.valueOf(idx));
		    		docIva.MotivoIse = FuncoesDB.cs(cursor, "TabIva" + String.valueOf(idx) + "MotivoIse");
		    	}
		
				double valorGeral = FuncoesDB.cd(cursor, "Valor");
		        double descontoGeral = FuncoesDB.cd(cursor, "Desconto");
		        double ivaGeral = FuncoesDB.cd(cursor, "Iva");
		        double outrosImpSemIva = FuncoesDB.cd(cursor, "OutImpTotSIva");
		        double totalGeral = FuncoesDB.cd(cursor, "TotalDoc");
		        String qRCodeStr = FuncoesDB.cs(cursor, "QRCode");
		        String docCliCodigo = FuncoesDB.cs(cursor, "Codigo");
		        String docCliNome = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Descricao"));
		        String docCliMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Morada"));
		        String docCliCodPostal = FuncoesDB.cs(cursor, "CodPostal");
		        String docCliLocalidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "CodPostalDesc"));
		        String docContribuinte = FuncoesDB.cs(cursor, "Contribuinte");
		        String docCliTipo = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "TipoDesc"));
		        String docRef = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Deferencia"));
		        String docData = FuncoesDB.cs(cursor, "Data");
				String docCertificacao = FuncoesDB.cs(cursor, "NotaCertificacao");
		        String docTIPMClassificacao = FuncoesDB.cs(cursor, "TipoMovClassifica");
		        String docCargaMorada = FuncoesDB.cs(cursor, "Carga_Morada");
		        String docCargaCodPostal = FuncoesDB.cs(cursor, "Carga_CodPostal");
		        String docCargaLocalidade = FuncoesDB.cs(cursor, "Carga_Localidade");
		        String docCargaData = FuncoesDB.cs(cursor, "Data_Inicio");
		        String docCargaHora = FuncoesDB.cs(cursor, "Hora_Inicio");
		        String docDescargaMorada = FuncoesDB.cs(cursor, "Descarga_Morada");
		        String docDescargaCodPostal = FuncoesDB.cs(cursor, "Descarga_CodPostal");
		        String docDescargaLocalidade = FuncoesDB.cs(cursor, "Descarga_Localidade");
		        String docDescargaData = FuncoesDB.cs(cursor, "Data_Fim");
		        String docDescargaHora = FuncoesDB.cs(cursor, "Hora_Fim");
		        String docObservacoes = FuncoesDB.cs(cursor, "Observa");
		        String docATCUD = FuncoesDB.cs(cursor, "ATCUD");
		        // The prefix is added only when a code exists. An empty ATCUD stays empty as the
		        // QR caption.
		        if(docATCUD.trim().length()>0) docATCUD = "ATCUD:"+docATCUD;
		
		    	// Imprimir Logotipo do Armazem
		    	if(MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
		        	PrintLogo();
		        }
		    	
		        // Cabecalho do Armazem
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
		
		        // Imprimir apenas se tem texto nas linhas
		        if(MainMod.config_Armazem.Linha5.trim().length()>0) {
			    	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
					zprinter.NewLine();
		        }
				if(MainMod.config_Armazem.Linha6.trim().length()>0) {
		        	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
					zprinter.NewLine();
		        }
		        if(MainMod.config_Armazem.Linha7.trim().length()>0) {
					zprinter.L(MainMod.config_Armazem.Linha7);
					zprinter.NewLine();
		        }
		
				// Via
				zprinter.SetBold(1);
			    zprinter.R(via);
			    zprinter.NewLine();
			    zprinter.SetBold(0);
			    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
		
				// Cabecalho Cliente
				zprinter.L(docRef);
			    // Apenas imprime o código se tiver até 10 caracteres
			    if(docCliCodigo.length()<=10) {
			        zprinter.NewLine();
			        zprinter.SetBold(1);
			        zprinter.L("C\u00f3digo :");
			        zprinter.L(docCliCodigo,11);
			    } 
		        zprinter.NewLine();
			    // Nome do cliente
			    zprinter.SetBold(1);
		        zprinter.L("NOME :");
		        zprinter.L(docCliNome,11);
			    zprinter.NewLine();
			    zprinter.SetBold(0);
			    // Contribuinte
			    zprinter.L("Contrib.:");
			    zprinter.L(GetContribImpDocCliRapid(docContribuinte),11);
			    zprinter.NewLine();
			    zprinter.L("Morada:");
			    zprinter.L(docCliMorada, 11);
			    zprinter.NewLine();
			    // A postal code of all zeros is treated as missing, and the postal line is
			    // skipped.
			    if(!docCliCodPostal.equals("0000000000")) {
			        zprinter.L("C.Post.:");
			        zprinter.L(docCliCodPostal+" "+docCliLocalidade,11);
			        zprinter.NewLine();
			    }
				
			    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
			    zprinter.L("Encomenda Cliente");
				zprinter.R(FuncoesDB.cs(cursor, "NumDocAT"));
				zprinter.NewLine();
                String VendedorDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "VendedorDesc"));
                // The seller name is cut to 25 characters so it shares the line with the
                // right-aligned date.
                if (VendedorDesc.length() > 25) VendedorDesc = VendedorDesc.substring(0,25);
                zprinter.L("Vend.:" + VendedorDesc);                                
				zprinter.R("Data: "+FuncoesDB.cs(cursor, "Data"));
			    zprinter.NewLine();
			    zprinter.L("Emitido em: "+cursor.getString(cursor.getColumnIndex("DataSys")));
			    zprinter.NewLine();
			    zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
			    zprinter.NewLine();
			    zprinter.SetBold(1);
			    zprinter.L(docCertificacao);
			    zprinter.SetBold(0);
			    zprinter.NewLine();
		
			    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
				zprinter.NewLine();
			    zprinter.L("Produto");
				zprinter.NewLine();
			    // These column offsets are counted back from the printer width. The product rows
			    // below use the same offsets, so change both together. On a 48-column printer, Qt
			    // ends at 9, Uni starts at 11, P.U. ends at 24 and Total ends at 37.
			    zprinter.R("Qt.",zprinter.getPrintCols()-39);
			    zprinter.L("Uni.",zprinter.getPrintCols()-37);
			    zprinter.R("P.U.",zprinter.getPrintCols()-24);
			    zprinter.R("Total",zprinter.getPrintCols()-11);
			    zprinter.R("IVA");
		        zprinter.NewLine();
			    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		        // This is a do-while because moveToFirst already placed the cursor on a row. A
		        // plain while on moveToNext would skip the first product.
		        do {
			      zprinter.NewLine();
			      zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ProdutoDesc")),0,zprinter.getPrintCols());
			      zprinter.NewLine();
				  // Quantidade
			      zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim() ,zprinter.getPrintCols()-39);
				  // Unidade
			      zprinter.L(FuncoesDB.cs(cursor, "Unidade"),zprinter.getPrintCols()-37);
				  // Preco Unitario
				  zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor, "PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);
				  // Total
			      zprinter.R(Funcoes.string_FDNum(((FuncoesDB.cd(cursor, "ValorIliq")-FuncoesDB.cd(cursor, "TotDescPro"))+FuncoesDB.cd(cursor, "ValorIvaPro")), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-11);
				  // Iva
				  zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor, "IvaTaxa"),2)+"%["+FuncoesDB.cs(cursor, "IvaTabela")+"]");
				  // Percentagens de Descontos
				  Double tmpDescPer1 = cursor.getDouble(cursor.getColumnIndex("DescontoPer1"));
				  Double tmpDescPer2 = cursor.getDouble(cursor.getColumnIndex("DescontoPer2"));
				  Double tmpDescPer3 = cursor.getDouble(cursor.getColumnIndex("DescontoPer3"));
					// The discount line appears only when some percentage is non-zero. Only the
					// non-zero ones are joined with "+", so 10, 0 and 5 print as "Desc. % "
					// followed by the two values.
					if(tmpDescPer1+tmpDescPer2+tmpDescPer3 != 0) {
						String texto = "";
						if(tmpDescPer1 != 0) texto = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),2);
						if(tmpDescPer2 != 0) {
							if(texto.trim().length()>0) texto = texto +"+";
							texto = texto + Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),2);
						}
						if(tmpDescPer3 != 0) {
							if(texto.trim().length()>0) texto = texto +"+";
							texto = texto + Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),2);
						}
						texto = "Desc. % "+texto;
				        zprinter.NewLine();
				        zprinter.L(texto,5);
					}
					// Outros impostos
					if(FuncoesDB.cs(cursor, "OutrosImpLinha").trim().length() > 0) {
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "OutrosImpLinha")), true);
				    }
					if((MainMod.config_ParamGeral.DocCliRapidImpObsLinha) == 1) {
				    	if(FuncoesDB.cs(cursor, "ObsLinha").trim().length() > 0) {
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ObsLinha")), true);
				    	}
				    }
				} while (cursor.moveToNext());
		        
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
		        zprinter.L("IVA");
		        zprinter.R("Taxa",zprinter.getPrintCols()-32);
		        zprinter.R("Incidencia",zprinter.getPrintCols()-16);
		        zprinter.R("Valor",zprinter.getPrintCols());
				for (DocIva i : arrDocIva) {
					 // Only VAT slots that have a table code are listed. The incidence column
					 // shows the value after that table's discount.
					 if(i.Codigo.trim().length()>0) {
						 zprinter.NewLine();
						 zprinter.L("["+i.Codigo+"]");
						 zprinter.R(Funcoes.string_FDNum(i.Taxa,2)+"%",zprinter.getPrintCols()-32);
						 zprinter.R(Funcoes.string_FDNum((i.Incidencia - i.Desconto),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
						 zprinter.R(Funcoes.string_FDNum(i.ValIva,MainMod.config_ParamGeral.CasaDec));
						 // An exemption reason is printed only for a zero rate.
						 if(i.Taxa == 0 && i.MotivoIse.trim().length() > 0) {
						        zprinter.NewLine();
						        zprinter.L(" -"+i.MotivoIse);
						 }
					 }
				}
		        zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				
				if(docObservacoes.trim().length() > 0) {
					  zprinter.NewLine();
					  zprinter.LMultiLine(Funcoes.string_TiraAcentos(docObservacoes), false);
					  zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				}
		        zprinter.NewLine();
			    zprinter.SetBold(1);
		        zprinter.L("Total Iliquido");
		        zprinter.R(Funcoes.string_FDNum(valorGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
			    zprinter.NewLine();
		        zprinter.L("Total Desconto");
		        zprinter.R(Funcoes.string_FDNum(descontoGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				zprinter.NewLine();
		        zprinter.L("Total Iva");
		        zprinter.R(Funcoes.string_FDNum(ivaGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
		        // This line appears only when there are other taxes not subject to VAT.
		        if(outrosImpSemIva != 0) {
					zprinter.NewLine();
		        	zprinter.L("Total Out. Imp. (n/ suj. IVA)");
		        	zprinter.R(Funcoes.string_FDNum(outrosImpSemIva,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
		        }
		        zprinter.NewLine();
		        // The grand total uses the larger font, which is reset afterwards so the closing
		        // text prints at normal size.
		        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
		        zprinter.L("TOTAL GERAL");
		        zprinter.R(Funcoes.string_FDNum(totalGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
		        zprinter.NewLine();
		        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
		        
		        if(autoFacturacao == 1) {
		            zprinter.NewLine();
		        	zprinter.SetBold(0);
		        	zprinter.L("Documento de Autofaturacao");
		        	zprinter.NewLine();
		        }
		        // Imprimir texto fim documento?
		        if(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
					zprinter.NewLine();
		        	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
		        }
		
		        // Without a QR code, three blank lines feed the paper instead.
		        if(qRCodeStr.trim().length() != 0) {
					zprinter.NewLine();
		        	zprinter.printQRCode(qRCodeStr,37,docATCUD);
		        } else {
		        	zprinter.NewLine();
		        	zprinter.NewLine();
		        	zprinter.NewLine();
		        }
		    }
		} catch (Exception e) {
			// The error text is kept in m_lastError. Whatever was already sent to the printer
			// stays printed.
			e.printStackTrace();
			m_lastError = e.getMessage();
		} finally {
			// Fechar/Libertar BD
            if(dbEmpresa.Database().isOpen()){
            	dbEmpresa.close();
            }
		}
		return true;
	}
}
