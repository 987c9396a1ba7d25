package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {
	private String m_tipo;
	private String m_numero;
	private String m_ano;
	
	Context m_ctx;

	private BluetoothPrinter zprinter;
	
	private int m_via;
	private String m_lastError = "";

	String m_cliente="";
	String m_vendedor="";
	String m_dataini="";
	String m_datafim="";
	String m_sqlexcvendpront="";
	
	
	/**
	 * Prints one customer order on the 58 mm layout. The cursor is expected to have one row per
	 * product line, with the header, tax and total columns repeated on each row. The tax and
	 * movement preparation runs before the database is opened and queried.
	 */
	private boolean ImprimeEnc58mm() {
		MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E",m_tipo, m_numero, m_ano);
		DB_Empresa DBEmp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		DBEmp.open();

		String viaDesc="";
		Cursor cmv;
		try{
			// The three bound values go in the order tipo, numero, ano, and must match the
			// placeholders of getEncomendaSQL.
			cmv = DBEmp.Database().rawQuery(getEncomendaSQL(), new String[]{m_tipo,m_numero,m_ano});
			
			// Six slots, one per tax group, filled from the columns suffixed 1 to 6 (suffix i goes
			// to index i-1).
			ArrayList<DocIva> DocIvas = new ArrayList<DocIva>();
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			
			// Only 0 to 4 are named. Any other value leaves viaDesc empty, so a blank
			// right-aligned line is printed.
			if (m_via==0) {
                viaDesc="Segunda Via";
            }
            else if (m_via==1) {
                viaDesc="Original";
            }
            else if (m_via==2) {
                viaDesc="Duplicado";
            }
            else if (m_via==3) {
                viaDesc="Triplicado";
            }
            else if (m_via==4) {
                viaDesc="Quadruplicado";
            }

			// A null or empty cursor prints nothing, and the method still returns true.
			if (cmv!=null) {
				if (cmv.moveToFirst()) {
					// Header, tax summary and totals are taken from the first row only. The
					// product loop below then starts on that same row.
					for (int i = 1; i <= 6; i++) {
						DocIvas.get(i-1).Codigo = FuncoesDB.cs(cmv, "TabIva"+String.valueOf(i));
						DocIvas.get(i-1).Desconto = FuncoesDB.cd(cmv, "Desconto"+String.valueOf(i));
						DocIvas.get(i-1).Incidencia = FuncoesDB.cd(cmv, "Valor"+String.valueOf(i));
						DocIvas.get(i-1).Taxa = FuncoesDB.cd(cmv, "TaxIva"+String.valueOf(i));
						DocIvas.get(i-1).ValIva = FuncoesDB.cd(cmv, "ValIva"+String.valueOf(i));
						DocIvas.get(i-1).MotivoIse = FuncoesDB.cs(cmv, "TabIva"+String.valueOf(i)+"MotivoIse");
					}

					double vTotalIliq = FuncoesDB.cd(cmv, "Valor");
					double vTotalDesc = FuncoesDB.cd(cmv, "Desconto");
					double vTotalIva = FuncoesDB.cd(cmv, "Iva");
					double vOutImpTotSIva = FuncoesDB.cd(cmv, "OutImpTotSIva");
					double vTotalDoc = FuncoesDB.cd(cmv, "TotalDoc");

					String QRCodeStr = FuncoesDB.cs(cmv, "QRCode");
					String CodCliente = FuncoesDB.cs(cmv, "Codigo");
					String desCliente = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Descricao"));
					String Morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Morada"));
					String CodPostal = FuncoesDB.cs(cmv, "CodPostal");
					String CodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "CodPostalDesc"));
					String contribuinte = FuncoesDB.cs(cmv, "Contribuinte");
					String TipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "TipoDesc"));
					String Deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Deferencia"));
					String m_Data = FuncoesDB.cs(cmv, "Data");
					String NotaCertificacao = FuncoesDB.cs(cmv, "NotaCertificacao");
					String TipoMovClassifica = FuncoesDB.cs(cmv, "TipoMovClassifica");
					String CargaMorada = FuncoesDB.cs(cmv, "Carga_Morada");
					String CargaCodPostal = FuncoesDB.cs(cmv, "Carga_CodPostal");
					String CargaLocalidade = FuncoesDB.cs(cmv, "Carga_Localidade");
					String CargaDataInicio = FuncoesDB.cs(cmv, "Data_Inicio");
					String CargaHoraInicio = FuncoesDB.cs(cmv, "Hora_Inicio");
					String DescargaMorada = FuncoesDB.cs(cmv, "Descarga_Morada");
					String DescargaCodPostal = FuncoesDB.cs(cmv, "Descarga_CodPostal");
					String DescargaLocalidade = FuncoesDB.cs(cmv, "Descarga_Localidade");
					String DescargaDataInicio = FuncoesDB.cs(cmv, "Data_Fim");
					String DescargaHoraInicio = FuncoesDB.cs(cmv, "Hora_Fim");
					String Observa = FuncoesDB.cs(cmv, "Observa");
					String m_ATCUD = FuncoesDB.cs(cmv, "ATCUD");

					int m_AutoFacturacao = FuncoesDB.ci(cmv, "AutoFacturacao");

					// The prefix is added only when there is a value, so an empty ATCUD stays
					// empty as the QR caption.
					if (m_ATCUD.trim().length() > 0) {
						m_ATCUD = "ATCUD:" + m_ATCUD;
					}

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
						PrintLogo();
					}

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
					zprinter.NewLine();
					if (!MainMod.config_Armazem.Linha5.trim().isEmpty()) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (!MainMod.config_Armazem.Linha6.trim().isEmpty()) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (!MainMod.config_Armazem.Linha7.trim().isEmpty()) {
						zprinter.L(MainMod.config_Armazem.Linha7);
						zprinter.NewLine();
					}


					zprinter.SetBold(1);
					zprinter.R(viaDesc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(Deferencia);
					// Codes longer than 10 characters are left out rather than wrapped.
					if (CodCliente.length()<=10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(CodCliente,11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(desCliente,11);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contribuinte),11);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(Morada,11);
					// An all-zero postal code means none is set, so the line is skipped.
					if (!CodPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(CodPostal+" "+CodPostalDesc,11);
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Encomenda Cliente");
					zprinter.NewLine();
					zprinter.L(FuncoesDB.cs(cmv,"NumDocAT"));
					zprinter.NewLine();

					String VendDes = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "VendedorDesc"));
					// Cut to 25 characters so "Vend.:" plus the name fits on one line.
					if (VendDes.length()>25) {
						VendDes = VendDes.substring(0,25);
					}
					zprinter.L("Vend.:"+VendDes);
					zprinter.NewLine();

					zprinter.L("Data: "+FuncoesDB.cs(cmv, "Data"));
					zprinter.NewLine();
					zprinter.L("Emitido em: "+cmv.getString(cmv.getColumnIndex("DataSys")));
					zprinter.NewLine();
					zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L(NotaCertificacao);
					zprinter.SetBold(0);
					zprinter.NewLine();

					zprinter.L(Funcoes.string_getString("-",	zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Produto");
					// The total column ends 5 columns from the right edge, and the tax code takes
					// the last columns.
					zprinter.R("Total",zprinter.getPrintCols()-5);

					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));

					do {
						zprinter.NewLine();
						String m_unidadedesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Unidade"));
						if (m_unidadedesc.length() > 4) {
							m_unidadedesc = m_unidadedesc.substring(0, 4);
						}
						// The description is limited to the first getPrintCols()-18 columns so the
						// total and tax code fit on the same line.
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "ProdutoDesc")),0, zprinter.getPrintCols()-18);
						// Line total = net value - line discount + line tax, e.g. 10.00 - 1.00 +
						// 2.07 = 11.07.
						zprinter.R(Funcoes.string_FDNum(((FuncoesDB.cd(cmv, "ValorIliq") - FuncoesDB.cd(cmv, "TotDescPro"))+FuncoesDB.cd(cmv, "ValorIvaPro")),
								MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-5);
						zprinter.R("["+FuncoesDB.cs(cmv, "IvaTabela")+"]");
						// The quantity/price line appears only when the quantity is not exactly 1.
						if (FuncoesDB.cd(cmv, "QuantNormal") != 1) {
							zprinter.NewLine();
							zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cmv, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim(),8);
							zprinter.L(m_unidadedesc,10);
							zprinter.L("Prc:",15);
							zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cmv, "PrecoAplicado"),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-5);
						}

						//Desconto
						if (cmv.getDouble(cmv.getColumnIndex("DescontoPer1"))+cmv.getDouble(cmv.getColumnIndex("DescontoPer2"))+cmv.getDouble(cmv.getColumnIndex("DescontoPer3"))!=0) {
							String dp="";
							if (cmv.getDouble(cmv.getColumnIndex("DescontoPer1"))!=0) {
								dp = Funcoes.string_FDNum(cmv.getDouble(cmv.getColumnIndex("DescontoPer1")),2);
							}
							if (cmv.getDouble(cmv.getColumnIndex("DescontoPer2"))!=0) {
								if (dp.trim().length()>0) {
									dp=dp+"+";
								}
								dp=dp+Funcoes.string_FDNum(cmv.getDouble(cmv.getColumnIndex("DescontoPer2")),2);
							}
							if (cmv.getDouble(cmv.getColumnIndex("DescontoPer3"))!=0) {
								if (dp.trim().length()>0) {
									dp=dp+"+";
								}
								dp=dp+Funcoes.string_FDNum(cmv.getDouble(cmv.getColumnIndex("DescontoPer3")),2);
							}

							dp = "Desc. % "+dp;
							zprinter.NewLine();
							zprinter.L(dp,5);
						}
						//Outros Impostos
						if (FuncoesDB.cs(cmv, "OutrosImpLinha").trim().length() > 0) {
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv,"OutrosImpLinha")), true);
						}
						if (MainMod.config_ParamGeral.DocCliRapidImpObsLinha==1) {
							if (FuncoesDB.cs(cmv, "ObsLinha").trim().length() > 0) {
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv,"ObsLinha")), true);
							}
						}
					} while (cmv.moveToNext());

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));

					// Demonstracao do iva
					zprinter.NewLine();
					zprinter.L("IVA");
					zprinter.R("Taxa",zprinter.getPrintCols()-21);
					zprinter.R("Incidencia",zprinter.getPrintCols()-9);
					zprinter.R("Valor",zprinter.getPrintCols());
					// Only slots with a tax code are printed. Incidence is shown net of discount,
					// e.g. 100.00 - 10.00 = 90.00.
					for (DocIva item : DocIvas) {
						if (item.Codigo.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L("["+item.Codigo+"]");
							zprinter.R(Funcoes.string_FDNum(item.Taxa,2)+"%",zprinter.getPrintCols()-21);
							zprinter.R(Funcoes.string_FDNum(
									item.Incidencia-item.Desconto,
									MainMod.config_ParamGeral.CasaDec)
									,zprinter.getPrintCols()-9);
							zprinter.R(Funcoes.string_FDNum(item.ValIva, MainMod.config_ParamGeral.CasaDec));
							// The exemption reason is printed only for a zero rate.
							if (item.Taxa==0 && item.MotivoIse.trim().length()>0	) {
								zprinter.NewLine();
								zprinter.L(" -"+item.MotivoIse);
							}
						}
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));
					// Observacoes/Notas
					if (Observa.trim().length()>0) {
						zprinter.NewLine();
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa), false);
						zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));

					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("Total Iliquido");
					zprinter.R(Funcoes.string_FDNum(vTotalIliq,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(Funcoes.string_FDNum(vTotalDesc,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(Funcoes.string_FDNum(vTotalIva,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					if (vOutImpTotSIva != 0) {
						zprinter.NewLine();
						zprinter.L("Total Out.Imp.(n/suj.IVA)");
						zprinter.R(Funcoes.string_FDNum(vOutImpTotSIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}

					zprinter.NewLine();

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					zprinter.L("TOTAL GERAL");
					zprinter.R(Funcoes.string_FDNum(vTotalDoc,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

					if (m_AutoFacturacao == 1) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Documento de Autofaturacao");
						zprinter.NewLine();
					}

					if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
					}
					// Without a QR code, three blank lines take its place.
					if (QRCodeStr.trim().length()==0) {
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}else{
						zprinter.NewLine();
						zprinter.printQRCode(QRCodeStr,37,m_ATCUD);
					}
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();
		}finally {
			// The database is closed only if it is still open.
			if (DBEmp.Database().isOpen()) {
				DBEmp.close();
			}
		}
		// Errors are reported through m_lastError; the result is always true
		return true;
	}
	
	/**
	 * String.replace changes every occurrence, including inside words: "porta" becomes "p/ta".
	 */
	private String ShrinkNotaCert(String NotaCert) {
		NotaCert = NotaCert.replace("Processado", "Proc.");
		NotaCert = NotaCert.replace("por", "p/");

		return NotaCert;
	}

	/**
	 * The configured replacement applies only when substitution is on and the number matches the
	 * origin exactly. Any other number is returned unchanged.
	 */
	private String GetContribImpDocCliRapid (String strContrib) {
		if (MainMod.config_ParamGeral.ImpSubsContrib==1) {
			if (MainMod.config_ParamGeral.ImpSubsContrib_Origem.equals(strContrib)) {
				strContrib = MainMod.config_ParamGeral.ImpSubsContrib_Destino;
			}
		}
		return strContrib;
	}

	/**
	 * Movements of m_cliente dated from m_dataini to m_datafim, both inclusive. Those with Afecta
	 * 'NA' are excluded, as are those with SoParaAtrib set (null counts as 0). The inner join also
	 * drops movements whose postal code has no match in v_TabPostal.
	 */
	private Cursor getExtratoCursorSQL (DB_Empresa DBEmp) {
		StringBuilder sql = new StringBuilder("");
		ArrayList<String> prm = new ArrayList<String>();

		sql.append("Select MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, TabTipoMov.Descricao as TipoDesc, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc  from MovCliente  Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo  Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal  Where MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 ");
		// Appended as SQL text, not bound, so it must be empty or a valid continuation of the
		// WHERE clause.
		sql.append(m_sqlexcvendpront);

		// Bound in placeholder order: client, start date, end date, then the salesman only when
		// one is given.
		prm.add(m_cliente);
		prm.add(m_dataini);
		prm.add(m_datafim);

		if (m_vendedor.trim().length()>0) {
			sql.append(" and MovCliente.Vendedor=?");
			prm.add(m_vendedor);
		}


		// Data alone does not order movements within the same day, so DataSys breaks the tie.
		sql.append(" Order By MovCliente.Data, MovCliente.DataSys");

		return  DBEmp.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(prm));
	}
	
}
