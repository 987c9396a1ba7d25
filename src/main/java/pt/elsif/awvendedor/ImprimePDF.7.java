package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import crl.android.pdfwriter.CPrinter;
import java.util.ArrayList;

public class ImprimePDF {

	private String m_LastError;
	private String strVia = "";
	private CPrinter m_printer;
	private Context m_ctx;
	
////////////////////// IMPRESSÃO DE FACTURAS PARA OBRAS ////////////////////	
		
	 private void ImprimeFObra0(String DocTipo,String DocNumero,String DocAno,int Via) {

		// descobrir se temos guias
		boolean bTemGuiaDoc=false;
		
		String strGuiaRef="";
		// A non-blank result means this document has guias; this flag decides whether "Referente
		// a" is printed under each line or once in the footer.
		strGuiaRef=FuncoesWEuroGest.CheckGuiasDocumento(m_ctx,DocTipo, DocNumero, DocAno, "", "");
		
		if (!strGuiaRef.trim().equals("")) 
			bTemGuiaDoc=true;
				
		
		// Cleared on each call so a caller reading m_LastError sees only this run's error.
		m_LastError="";
		
		m_printer.setMargens(10,10,17,6 );
		DB_Obras TabDB = new DB_Obras(m_ctx,
				MainMod.DB_ObrasName);
		
		TabDB.open();
		try{

		   // Runs on the same connection before the query that joins Clientes, TabTipoMov and the
		   // other tables.
		   MainMod.Attach_Empresa(m_ctx,TabDB);

				Cursor CursorDocs=TabDB.Database().rawQuery(
						"Select "						
						+ " MovNotas.Carga_Morada"
						+ ", MovNotas.Carga_CodPostal"
						+ ", MovNotas.Carga_Localidade"
						+ ", MovNotas.Data_Inicio"
						+ ", MovNotas.Hora_Inicio"
						+ ", MovNotas.Descarga_Morada"
						+ ", MovNotas.Descarga_CodPostal"
						+ ", MovNotas.Descarga_Localidade"
						+ ", MovNotas.Data_Fim"
						+ ", MovNotas.Hora_Fim"
						+ ",ifnull(MovNotas.QRCode,'') as QRCode"
						+ ", ifnull(MovNotas.NumDocAT,'') as NumDocAT"
						+ ", MovNotas.NumRegisto"
						+ ", MovNotas.DataSys"						
						+ ", MovNotas.Cliente as Codigo"						
						+ ", Clientes.Descricao as Descricao"
						+ ", Clientes.Deferencia"
						+ ", Clientes.Morada as Morada"
						+ ", Clientes.CondPag as CondPag"
						+ ", TabTipoMov.GuiaTransp"
						+ ", Clientes.Local"
						+ ", Clientes.CodPost as CodPostal"
						+ ", v_TabPostal.Descricao as CodPostalDesc "
						+ ", Clientes.Contribuinte"
						
						+ ", 0 as Entregou"
						+ ", '' as Matricula"
						
						+ ", MovNotas.Data"
						+ ", MovNotas.Tipo"
						+ ", TabTipoMov.Descricao As TipoDesc "
						+ ", TabTipoMov.TipoMovClassifica"
						+ ", TabTipoMov.AutoFacturacao"
						+ ", MovNotas.Numero"						
						+ ", MovNotas.Vendedor"
						+ ", IfNull(TabVendedor.Descricao,'') as VendedorDesc"
						+ ", MovNotas.TabIva1"
						+ ", MovNotas.TabIva2"
						+ ", MovNotas.TabIva3"
						+ ", MovNotas.TabIva4"
						+ ", MovNotas.TabIva5"
						+ ", MovNotas.TabIva6"
						
						//auto facturação
						+ ", '' as Atribuicoes"  
						
						+ ", TabTipoMov.AfectaCli as Afecta" 
						+ ",MovNotas.Observacoes as Observa" 
						+ ", '' as ATDoccodeID"
						+ ", '' as Expedicao"  
						+ ", '' as ExpedicaoDesc"
						+ ", TabTipoMov.IvaCaixa"
						
						+ ", Clientes.Diversos"						
						
						+ ", IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse"
						+ ", IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse"
						+ ", IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse"
						+ ", IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse"
						+ ", IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse"
						+ ", IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse"
						
						+ ", MovNotas.TaxIva1"
						+ ", MovNotas.TaxIva2"
						+ ", MovNotas.TaxIva3"
						+ ", MovNotas.TaxIva4"
						+ ", MovNotas.TaxIva5"
						+ ", MovNotas.TaxIva6"
						
						// os seguintes campos são colocados a zero
						+ ", \t\t\t\t\t0 as Valor1, 0 as Valor2, 0 as Valor3"
						+ ", 0 as Valor4, 0 as Valor5, 0 as Valor6"
						+ ", 0 as ValIva1, 0 as ValIva2, 0 as ValIva3"
						+ ", 0 as ValIva4, 0 as ValIva5, 0 as ValIva6"
						+ ", 0 as Desconto1, 0 as Desconto2, 0 as Desconto3"
						+ ", 0 as Desconto4, 0 as Desconto5, 0 as Desconto6"
						+ ", 0 as Valor , 0 as Iva, 0 as Desconto, 0 as TotalDoc"
						+ ",0 as ValorIRS"
						+ ",0 as DescontoFinanceiro"

						+ ", NotaCertificacao"
						+ ", TabTipoMov.AfectaCaixa"
						+ ", '' as PagaComo"
						+ ", '' as PagaComoDesc"

						// obras
						+ ", MovObras.Produto as Produto"
						+ ", MovObras.DescricaoProduto as ProdutoDesc"
						+ ", MovObras.Quantidade as QuantNormal"
						+ ", Produtos.UnidadeVenda as Unidade"
						+ ", 0 as PrecoAplicado"
						+ ", 0 as Preco"
						+ ", '' as GuiaRef"
						+ ", 0 as TotDescPro"
						+ ", Produtos.IvaTaxaVenda as IvaTaxa "
						+ ", 0 as ValorIvaPro"
						+ ", 0 as ValorIliq"
						+ ", Produtos.IvaTabVenda as IvaTabela"
						
						+ ",'' as Identifica"
						+ ", 0 as DescontoPer1"
						+ ", 0 as DescontoPer2"
						+ ", 0 as DescontoPer3"
						+ ", 0 as TotalLinha"
						+ ", '' as TipoGuia"
						+ ", '' as NumGuia"
						+ ", '' as DataGuia"
						+ ", MovObras.Observacoes as ObsLinha"
		
						+ ", MovObras.Lote"
						+ ", IfNull(TabLotes.DataValidade,'') as DataValidade"
						+ ", 0 as OutImp" 
						+ ", '' as OutrosImpLinha" 
						+ ", 0 as OutImpTotSIva" 
						+ ", IfNull(MovNotas.ATCUD,'') as ATCUD"					
						+ " From"		
						
					    + " MovNotas"	
						
						+ " Inner Join MovObras "
						+ " on MovObras.id = MovNotas.NumObra and MovObras.NumNota = MovNotas.NumNota"
						
					    + " Inner Join v_TabPostal "
				        + " on v_TabPostal.Codigo = Clientes.CodPost"
				  					
				        + " Inner Join TabTipoMov " 
						+ " on TabTipoMov.Codigo = MovNotas.Tipo"

						+ " Inner Join Clientes"
						+ " on Clientes.Codigo = MovNotas.Cliente"
						
						+ " Left Outer Join TabVendedor "
						+ " on TabVendedor.Codigo = MovNotas.Vendedor"
						
						+ " Left Outer Join Produtos "
						+ " on Produtos.Codigo = MovObras.Produto"
						
						+ " Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovNotas.TabIva1MotivoIse"
						+ " Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovNotas.TabIva2MotivoIse"
						+ " Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovNotas.TabIva3MotivoIse"
						+ " Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovNotas.TabIva4MotivoIse"
						+ " Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovNotas.TabIva5MotivoIse"
						+ " Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovNotas.TabIva6MotivoIse"
						
						+ " Left Outer Join ObrasServicos on ObrasServicos.id=MovNotas.NumObra"
					    + " Left Outer Join Clientes as CliTransp on CliTransp.Codigo=ObrasServicos.ClienteTransp"  // transportador
						
					    + " Left Outer Join Armazens on Armazens.Codigo=MovObras.Armazem"
					    + " Left Outer Join TabLotes on TabLotes.Produto = MovObras.Produto and TabLotes.Codigo = MovObras.Lote"
						
						+ " Where"
				    + " MovNotas.Tipo=?"
					+ " and MovNotas.Numero=?"
					+ " and substr(MovNotas.data,1,4)=?"
					
					+ " Order By MovObras.NumRegisto ",
				
			new  String[] {DocTipo,DocNumero,DocAno});

				
				// carregar array de documentos IVA
				ArrayList <DocIva> DocsIVA=new ArrayList<DocIva>();
				// One slot per VAT position; slot i-1 holds the TabIva i, TaxIva i and MotivoIse i
				// columns of the query.
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());	
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());	
					    
			     // strVia is a field and is not reset here, so a Via outside 0 to 4 prints
			     // whatever label an earlier call left.
			     if (1 == Via)
			    	 strVia = "Original";
			     else if (2 == Via)
			    	 strVia = "Duplicado";
			     else if (3 == Via)
			    	 strVia = "Triplicado";
			     else if (4 == Via)
			    	 strVia = "Quadriplicado";
			     else if (0 == Via)
			    	 strVia = "Segunda Via";

				// If the query returns no rows, nothing is printed and no error is recorded.
				if (null != CursorDocs) {
					if (CursorDocs.moveToFirst()) {

						String Linha="";
						boolean bLoop=true;
						float nLin=0;

						FuncoesDB.ci(CursorDocs, "AutoFacturacao");

						String DocAutoFacturacaoCliente=FuncoesDB.cs(CursorDocs, "Atribuicoes");
						
						// Only code, rate and exemption reason come from the row. Incidence,
						// discount and VAT amount start at 0, and the table prints them as they
						// stand.
						for (int loopIVA=1;loopIVA<=6;loopIVA++) {
							DocsIVA.get(loopIVA-1).Codigo=FuncoesDB.cs(CursorDocs, "TabIva" + String.valueOf(loopIVA));
							DocsIVA.get(loopIVA-1).Desconto=0;
							DocsIVA.get(loopIVA-1).Incidencia=0;
							DocsIVA.get(loopIVA-1).Taxa=FuncoesDB.cd(CursorDocs, "TaxIva"+ String.valueOf(loopIVA));
							DocsIVA.get(loopIVA-1).ValIva=0;
							DocsIVA.get(loopIVA-1).MotivoIse=FuncoesDB.cs(CursorDocs, "TabIva" + String.valueOf(loopIVA) + "MotivoIse");
							
						}
								
								String DocQRCode=FuncoesDB.cs(CursorDocs, "QRCode");
								FuncoesDB.cs(CursorDocs, "Afecta");
								FuncoesDB.cs(CursorDocs, "PagaComoDesc");
								
								// The query selects Valor, Desconto, Iva, TotalDoc, ValorIRS,
								// DescontoFinanceiro and OutImpTotSIva as literal 0, so these
								// totals are 0 here.
								double DocValor=FuncoesDB.cd(CursorDocs, "Valor");								
								double DocTotDesc=FuncoesDB.cd(CursorDocs, "Desconto");
								double DocTotalIva=FuncoesDB.cd(CursorDocs, "Iva");

								// obras
								double DocOutImpTotSIva=FuncoesDB.cd(CursorDocs,"OutImpTotSIva");
								double TotalDoc=FuncoesDB.cd(CursorDocs, "TotalDoc");

								FuncoesDB.cd(CursorDocs, "Entregou");
								String DocMatricula=FuncoesDB.cs(CursorDocs, "Matricula");

								double ValorIRS=FuncoesDB.cd(CursorDocs, "ValorIRS");		
								double DescontoFinanceiro=FuncoesDB.cd(CursorDocs, "DescontoFinanceiro");	
								
								String DocCliente=FuncoesDB.cs(CursorDocs, "Codigo");
								String DocClienteNome=FuncoesDB.cs(CursorDocs, "Descricao");
								String DocLocal=FuncoesDB.cs(CursorDocs, "Local");
								String DocMorada=FuncoesDB.cs(CursorDocs, "Morada");
								String DocCodPostal=FuncoesDB.cs(CursorDocs, "CodPostal");
								String DocCodPostalDesc=FuncoesDB.cs(CursorDocs, "CodPostalDesc");
								String DocContribuinte=FuncoesDB.cs(CursorDocs, "Contribuinte");
							
								String DocTipoMov=DocTipo;
								String DocTipoMovDesc=FuncoesDB.cs(CursorDocs, "TipoDesc");
								String DocDeferencia=FuncoesDB.cs(CursorDocs, "Deferencia");
				
								String DocNumFiscal=DocNumero;
								String DocData=FuncoesDB.cs(CursorDocs, "Data");

								String DocCertificacao=FuncoesDB.cs(CursorDocs, "NotaCertificacao")+" - WEuroGest 2000";

								FuncoesDB.ci(CursorDocs, "IvaCaixa");
								int condPag=FuncoesDB.ci(CursorDocs, "CondPag");
								String DocClassifica=FuncoesDB.cs(CursorDocs, "TipoMovClassifica");
														
								//GUIA
								String DocGuiaRef=FuncoesDB.cs(CursorDocs, "GuiaRef").trim();
				
								// guias
								String DocGuiaCarga_Morada=FuncoesDB.cs(CursorDocs, "Carga_Morada");
								String DocGuiaCarga_Cod=FuncoesDB.cs(CursorDocs, "Carga_CodPostal");
								String DocGuiaCarga_Local=FuncoesDB.cs(CursorDocs, "Carga_Localidade");
								String DocGuiaCarga=FuncoesDB.cs(CursorDocs, "Data_Inicio");
								String DocGuiaCargaHora=FuncoesDB.cs(CursorDocs, "Hora_Inicio");
								
								String DocGuiaDescarga_Morada=FuncoesDB.cs(CursorDocs, "Descarga_Morada");
								String DocGuiaDescarga_Cod=FuncoesDB.cs(CursorDocs, "Descarga_CodPostal");
								String DocGuiaDescarga_Local=FuncoesDB.cs(CursorDocs, "Descarga_Localidade");
								String DocGuiaDescarga=FuncoesDB.cs(CursorDocs, "Data_Fim");
								String DocGuiaDescargaHora=FuncoesDB.cs(CursorDocs, "Hora_Fim");
								
								String ObsDoc=FuncoesDB.cs(CursorDocs, "Observa");
								FuncoesDB.cs(CursorDocs, "AfectaCaixa");
								String DocDataSistema=CursorDocs.getString(CursorDocs.getColumnIndex("DataSys"));
								
								String strATCUD=FuncoesDB.cs(CursorDocs, "ATCUD");
	
								// The "ATCUD:" prefix is added only when a code exists, so a blank
								// code prints nothing.
								if(!strATCUD.trim().equals("")) {
									strATCUD="ATCUD:"+strATCUD;
								}
								
								String DocNumDocAT=FuncoesDB.cs(CursorDocs, "NumDocAT");
  
								// Cab_Fatura returns the next free row after the header. The +5
								// leaves a gap before the first document line.
								nLin=Cab_Fatura(strVia, DocCliente, DocDeferencia, DocClienteNome,
								DocMorada,
								DocLocal,
								DocCodPostal,
								DocCodPostalDesc,
								DocContribuinte,
								condPag,
								DocTipoMov,
								DocTipoMovDesc,
								DocNumFiscal
								,DocData
								,DocCertificacao	
								,DocDataSistema
								,DocClassifica
								,Via
								,DocQRCode
								,strATCUD
								,DocNumDocAT
								)+ 5;
								
								m_printer.setInicialLine(nLin);
								// Once nLin reaches 200, a page break with carried-forward totals
								// is triggered.
								m_printer.setJumpLine(200);
			
								// Tratamento das linhas de documento
								String ObsLinha="";
								double TotalTransporte=0;
								float nLinTransp=0;
								
								// The cursor is already on the first row here, so a do-while
								// prints that row before stepping. The header fields above were
								// read from this first row only.
								do{			
									if (bTemGuiaDoc) {
										DocGuiaRef=FuncoesDB.cs(CursorDocs, "GuiaRef").trim();
									}
		
									m_printer.PFont("Helvetica", 7, false, false);
									Linha=FuncoesDB.cs(CursorDocs, "Produto");
									m_printer.L(Linha, nLin, 1);
														
									m_printer.PFont("Helvetica", 8, false, false);
									Linha=FuncoesDB.cs(CursorDocs, "ProdutoDesc") ;										
									m_printer.L(Linha, nLin, 25, 62);									
									
									Linha=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant) ;												
									m_printer.R(Linha, nLin, 100);
									
									Linha=FuncoesDB.cs(CursorDocs, "Unidade");												
									m_printer.L(Linha, nLin, 102);
									
									Linha=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "Preco"),MainMod.config_ParamGeral.CasaDecPreco);									
									m_printer.R(Linha, nLin, 122);										

									// Builds a chain from the nonzero percentages only, joined by
									// "+". For example, 10, 0 and 5 print as the 10 and 5 values
									// with one "+" between them, with no leading or doubled sign.
									Linha="";
									if (FuncoesDB.cd(CursorDocs, "DescontoPer1")!=0) {
										Linha+=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "DescontoPer1"),2).trim();
									}
									
									if (FuncoesDB.cd(CursorDocs, "DescontoPer2")!=0) {
										if (Linha.trim().length()>0) {
											Linha+="+";
									    }
										Linha+=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "DescontoPer2"),2).trim();
									}
									
									if (FuncoesDB.cd(CursorDocs, "DescontoPer3")!=0) {
										if (Linha.trim().length()>0) {
											Linha+="+";
									    }
										Linha+=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "DescontoPer3"),2).trim();
									}
		
									m_printer.PFont("Helvetica", 7, false, false);
									m_printer.C(Linha, nLin, 125,143);
									
									m_printer.PFont("Helvetica", 8, false, false);
									Linha=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "OutImp"),2);														
									m_printer.R(Linha, nLin, 155 );
									
									Linha=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "IvaTaxa"),2) + "[" +FuncoesDB.cs(CursorDocs, "IvaTabela") + "]";
									m_printer.R(Linha, nLin, 170 );
									Linha=Funcoes.string_FDNum(FuncoesDB.cd(CursorDocs, "TotalLinha"),MainMod.config_ParamGeral.CasaDec );
									m_printer.R(Linha, nLin, m_printer.getMX()-1 );

									// arredondamento do total
									TotalTransporte+=Funcoes.double_Arredonda(FuncoesDB.cd(CursorDocs, "TotalLinha"),MainMod.config_ParamGeral.CasaDec);
									
									// obs
									ObsLinha=BuildObsLinha(CursorDocs,new ArrayList<DocIva>());
									
									m_printer.PFont("Helvetica", 6, false, false);
									while(ObsLinha.length()>0) {
										nLin=nLin+3;
										
										// M_Return prints what fits in the 62-wide column and
										// returns the rest. The loop ends when nothing is left,
										// and each wrapped row adds 3 to nLin.
										ObsLinha=m_printer.M_Return(ObsLinha, nLin, 25,  62, 3, false);
										
										// salta de pagina
										if (nLin>=m_printer.getJumpLine()) {
											// transporte
											nLinTransp=nLin+5;
											m_printer.PFont("Helvetica", 8, true, false);
											Linha="a Transportar ...";												
											m_printer.R(Linha, nLinTransp, 155);
											m_printer.R(Funcoes.string_FDNum(TotalTransporte,MainMod.config_ParamGeral.CasaDec), nLinTransp, m_printer.getMX()-1);
											
											// nova pagina adiciona cabeçalho
											m_printer.PNP();
											nLin=Cab_Fatura(strVia, DocCliente, DocDeferencia, DocClienteNome, 
													DocMorada,
													DocLocal,
													DocCodPostal,
													DocCodPostalDesc,
													DocContribuinte,
													condPag,
													DocTipoMov,
													DocTipoMovDesc,
													DocNumFiscal
													,DocData,
														DocCertificacao	
														,DocDataSistema
														,DocClassifica
														,Via
														,DocQRCode
														,strATCUD
														,DocNumDocAT
												)+5;
											
											// transporte
											m_printer.PFont("Helvetica", 8, true, false);
											Linha="Transporte ...";												
											m_printer.R(Linha, nLin, 155);
											m_printer.R(Funcoes.string_FDNum(TotalTransporte,MainMod.config_ParamGeral.CasaDec), nLin, m_printer.getMX()-1);
											m_printer.PFont("Helvetica", 6, false, false);
									
										}										
									}
									
									// With guias, the reference goes under each line. Without
									// them, it is printed once in the footer (see the load row).
									if (DocGuiaRef.trim().length()>0) {
										if (bTemGuiaDoc) {
											nLin=nLin+4;
											m_printer.L("Referente a :"+DocGuiaRef, nLin, 25);		
										}									
									}
									// Every product line takes 4 units of height before the
									// page-break check.
									nLin=nLin+4;
									
									// salta de pagina por linha
									if (nLin>=m_printer.getJumpLine()) {
										// transporte
										nLinTransp=nLin+5;
										m_printer.PFont("Helvetica", 8, true, false);
										Linha="a Transportar ...";												
										m_printer.R(Linha, nLinTransp, 155);
										m_printer.R(Funcoes.string_FDNum(TotalTransporte,MainMod.config_ParamGeral.CasaDec), nLinTransp, m_printer.getMX()-1);
										
										// nova pagina adiciona cabeçalho
										m_printer.PNP();
										// Unlike the first header and the break inside the
										// observation loop, this call adds no +5. Only +2 is added
										// after the "Transporte" row.
										nLin=Cab_Fatura(strVia, DocCliente, DocDeferencia, DocClienteNome, 
												DocMorada,
												DocLocal,
												DocCodPostal,
												DocCodPostalDesc,
												DocContribuinte,
												condPag,
												DocTipoMov,
												DocTipoMovDesc,
												DocNumFiscal
												,DocData,
													DocCertificacao	
													,DocDataSistema
													,DocClassifica
													,Via
													,DocQRCode
													,strATCUD
													,DocNumDocAT
											);

										// transporte
										m_printer.PFont("Helvetica", 8, true, false);
										Linha="Transporte ...";												
										m_printer.R(Linha, nLin, 155);
										m_printer.R(Funcoes.string_FDNum(TotalTransporte,MainMod.config_ParamGeral.CasaDec), nLin, m_printer.getMX()-1);

										nLin=nLin+2;
									}		
									
									// Leaves the loop after the last row. The header values and
									// DocGuiaRef then keep what was read from the rows.
									if (!CursorDocs.moveToNext()) {							
										bLoop=false;				
									}										
									
								} while(bLoop);
		    			
								// Rodape de Documento
								m_printer.PFont("Helvetica", 8, false, false);
								// The footer sits at a fixed position, not after the last line.
								// With a jump line of 200 it starts at 205, and the load and
								// unload block starts at 249.
								nLin=m_printer.getJumpLine()+5;	
								
								// OBSERVAÇÕES
								if (ObsDoc.trim().length()>0) {
									// At most two wrapped rows of document observations are
									// printed. The second call uses the last flag as true for
									// whatever text the first row left over.
									Linha=m_printer.M_Return(ObsDoc, nLin, 1, m_printer.getMX()-2, 3, false);		
									nLin=nLin+3;
									if (Linha.trim().length()>0) {
										Linha=m_printer.M_Return(Linha, nLin, 1, m_printer.getMX()-2, 3, true);																			
										nLin=nLin+3;
									}
									
								}
								else {
									nLin=nLin+6;
								}
								
								// The VAT box (90 wide, 35 high) and the totals box to its right
								// share the same top row. The inner boxes draw the heading band
								// and the last totals row divider.
								m_printer.PBox(nLin, 0, 90, 35, 1);
								
								// LINHA DOS Dados finais
								m_printer.PFont("Helvetica", 8, false, false);
								m_printer.L("Taxa", nLin+3, 6);
								m_printer.R("Incidência", nLin+3, 48);
								m_printer.R("Montante/Motivo Isenção", nLin+3, 87);
									
								m_printer.PBox(nLin, 0, 90, 5, 1);
								m_printer.PBox(nLin, 93, m_printer.getMX()-93, 35, 1);
								m_printer.PBox(nLin, 93, m_printer.getMX()-93, 30, 1);
								
								nLin=nLin-1;
								m_printer.PFont("Helvetica", 10, true, false);
								m_printer.L("Total Ilíquido", nLin+5, 95);
								
								m_printer.PFont("Helvetica", 8, false, false);
								m_printer.R(Funcoes.string_FDNum(DocValor,MainMod.config_ParamGeral.CasaDec), nLin+5, m_printer.getMX()-2);
								
								m_printer.PFont("Helvetica", 10, true, false);
								m_printer.L("Total Descontos", nLin+10, 95);
								
								m_printer.PFont("Helvetica", 8, false, false);
								m_printer.R(Funcoes.string_FDNum(DocTotDesc,MainMod.config_ParamGeral.CasaDec), nLin+10, m_printer.getMX()-2);
								
								m_printer.PFont("Helvetica", 10, true, false);
								m_printer.L("Total IVA", nLin+15, 95);
								
								m_printer.PFont("Helvetica", 8, false, false);
								m_printer.R(Funcoes.string_FDNum(DocTotalIva,MainMod.config_ParamGeral.CasaDec), nLin+15, m_printer.getMX()-2);
								
								// TOTAIS DE OUTROS IMPOSTOS
								m_printer.PFont("Helvetica", 10, true, true);
								m_printer.L("Outros Impostos", nLin+20, 95);
								m_printer.PFont("Helvetica", 8, false, true);
								m_printer.L("(n/ suj. IVA)", nLin+20, 127);
								Linha=Funcoes.string_FDNum(DocOutImpTotSIva,MainMod.config_ParamGeral.CasaDec);
								m_printer.PFont("Helvetica", 8, false, true);
								m_printer.R(Linha, nLin+20, m_printer.getMX()-2);
								
								// TOTAIS DE IRS
								m_printer.PFont("Helvetica", 10, true, false);
								m_printer.L("Retenção na Fonte", nLin+24.5f, 95);
								
								m_printer.PFont("Helvetica", 8, false, false);
								m_printer.R(Funcoes.string_FDNum(ValorIRS,MainMod.config_ParamGeral.CasaDec), nLin+24.5f, m_printer.getMX()-2);
							
								m_printer.PFont("Helvetica", 11, true, false);
								
								// DESCONTO FINANCEIRO
								m_printer.PFont("Helvetica", 10, true, false);
								m_printer.L("Desconto Financeiro", nLin+29, 95);
								
								m_printer.PFont("Helvetica", 8, false, false);
								m_printer.R(Funcoes.string_FDNum(DescontoFinanceiro,MainMod.config_ParamGeral.CasaDec), nLin+29, m_printer.getMX()-2);
								
								m_printer.PFont("Helvetica", 11, true, false);
								m_printer.L("Total Geral", nLin+34.5f, 95);
								Linha=Funcoes.string_FDNum(TotalDoc , MainMod.config_ParamGeral.CasaDec );
								m_printer.R(Linha, nLin+34.5f, m_printer.getMX()-2);
										
								m_printer.PFont("Helvetica", 8, false, false);
								// quadro de IVA começa na linha dos descontos
								nLin=nLin+10;
								Linha="";
								for (DocIva Iva : DocsIVA) {
									// Slots whose TabIva code is blank are skipped, so only rates
									// set on the document take a row.
									if(Iva.Codigo.trim().length()>0) {
										Linha="["+Iva.Codigo+"]";
										m_printer.L(Linha,nLin,3);
										
										Linha=Funcoes.string_FDNum(Iva.Taxa, 2)+"%";
										m_printer.R(Linha, nLin,22);
										
										double TotalIncidencia=0;
										
										TotalIncidencia=Iva.Incidencia-Iva.Desconto;
										Linha=Funcoes.string_FDNum(TotalIncidencia, MainMod.config_ParamGeral.CasaDec );
										m_printer.R(Linha, nLin, 48 );
										
										// mostrar valor ou motivo
										if(Iva.Taxa==0) {	
											if (Iva.MotivoIse.trim().length()>0) {
												m_printer.PFont("Helvetica", 5, false, false);
												
												float nLS=nLin-1;
												Linha=Iva.MotivoIse;
												while(Linha.length()>0) {
													Linha=m_printer.M_Return(Linha, nLS, 50, 38, 3, false);
													nLS=nLS+2;
												}											
												m_printer.PFont("Helvetica", 8, false, false);
											}									
										}else{
											Linha=Funcoes.string_FDNum(Iva.ValIva, MainMod.config_ParamGeral.CasaDec );
											m_printer.R(Linha, nLin, 87 );
										}
										nLin=nLin+4;
									}								
								}
								
								m_printer.PFont("Helvetica", 7, false, false);
								nLin=m_printer.getJumpLine()+49;										
								m_printer.L("Carga:", nLin, 0);
								m_printer.L(DocGuiaCarga, nLin, 13);
								m_printer.L(DocGuiaCargaHora, nLin, 26);
								m_printer.L(DocGuiaCarga_Morada+" "+DocGuiaCarga_Cod+" "+DocGuiaCarga_Local, nLin, 34);
								
								// Only used when the document has no guias; otherwise the
								// reference was already printed per line.
								if(DocGuiaRef.trim().length()>0) {
									if (!bTemGuiaDoc) {	
										Linha="Referente a :" + DocGuiaRef;
										m_printer.R(Linha, nLin, m_printer.getMX()-1);
									}												
								}

								nLin=nLin+4;	
						
								m_printer.L("Descarga:", nLin, 0);		
								m_printer.L(DocGuiaDescarga, nLin, 13);								
								m_printer.L(DocGuiaDescargaHora, nLin, 26);
								m_printer.L(DocGuiaDescarga_Morada+" "+DocGuiaDescarga_Cod+" "+DocGuiaDescarga_Local, nLin, 34);
																
								// auto facturacao
								if(DocAutoFacturacaoCliente.trim().length()>0) {
									Linha="Referente a :" + DocAutoFacturacaoCliente;
									m_printer.R(Linha, nLin, m_printer.getMX());
								}
								
								if (DocMatricula.trim().length()>0) {
									nLin=nLin+4;	
									
									if(DocMatricula.trim().length()>0) {
										m_printer.L("Matricula:", nLin, 0);
										m_printer.L(DocMatricula, nLin, 13);
									}
									
								}
								
								nLin=nLin+4;
						
								// The notice is printed only for classifications that
								// docNaoServeDeFactura accepts; the row is advanced either way.
								if(MainMod.docNaoServeDeFactura(DocClassifica)) {
									Linha="ESTE DOCUMENTO NÃO SERVE DE FATURA";
									m_printer.L(Linha, nLin, 0);
								}
								
								nLin=nLin+6;																					   
								nLin=nLin+3;	
								// Page numbers are placed at the row reached after the footer
								// texts, right-aligned to the page width.
								m_printer.setPrintPageNumbers(true,"Página: {#pn}/{#pc}",nLin,m_printer.getMX(),2);     		

								Linha=MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao;

								// The configured text is wrapped 100 wide in 3-unit rows until
								// M_Return leaves nothing.
								while(Linha.length()>0) {
									Linha=m_printer.M_Return(Linha, nLin, 0, 100, 3, false);
									nLin=nLin+3;
								}
				}	

				CursorDocs.close();
			}
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
		m_LastError=ex.getMessage();
	}
		finally {
		// The database is closed in finally, so it is released on both success and error.
		if (TabDB.Database().isOpen())TabDB.close();
	}
	}
	
}
