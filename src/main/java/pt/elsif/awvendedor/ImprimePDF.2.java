package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import crl.android.pdfwriter.CPrinter;
import java.util.ArrayList;

public class ImprimePDF {
	//
	// Rotina para imprimir os documentos através do CPrinter
	//
	private Context m_ctx;   	// context
	private CPrinter m_printer;	// Reference CPrinter
	/**
	 * Label of the last copy printed; an nVia outside 0 to 4 leaves the previous label in place.
	 */
	private String strVia = "";
	/**
	 * Empty after a run that succeeds, otherwise holds the message of the exception that stopped
	 * printing.
	 */
	private String m_LastError;

	//
	// Monta o texto de observações de uma linha: guia de referência, outros impostos, observações e lote/validade
	//
	private String BuildObsLinha(Cursor cLin, ArrayList<DocIva> listIva) {
		String strObs;
		if (!FuncoesDB.cs(cLin,"TipoGuia").trim().equals("")) {
			strObs = "Referente \u00e0 " + FuncoesDB.cs(cLin,"TipoGuia") + " n.\u00ba " + FuncoesDB.cs(cLin,"NumGuia")
					+ " de " + FuncoesDB.cs(cLin,"DataGuia");
		} else {
			strObs = "";
		}
		if (!FuncoesDB.cs(cLin,"OutrosImpLinha").trim().equals("")) {
			// A line break is added only when text already exists, so the block never starts with
			// an empty line.
			if (strObs.trim().length()>0) strObs = strObs + "\r\n";
			String outrosImp = FuncoesDB.cs(cLin,"OutrosImpLinha");
			// retira o motivo de isenção do IVA quando já está resumido nos outros impostos
			for (int n = 0; n < listIva.size(); n++) {
				// Only VAT rates flagged ResIvaOutrosImp that have a non-empty exemption reason
				// are removed from the line text.
				if (listIva.get(n).ResIvaOutrosImp && listIva.get(n).MotivoIse.trim().length()>0) {
					// Drop the " IVA: [reason]" fragment, then merge the blank line its removal
					// can leave, so no empty line shows between the other taxes.
					outrosImp = outrosImp.replace(" IVA: [" + listIva.get(n).MotivoIse + "]", "").replace("\r\n\r\n", "\r\n");
				}
			}
			// Cut one trailing CRLF so later parts joined with "\r\n" don't leave an empty line in
			// between.
			strObs = strObs + (outrosImp.endsWith("\r\n") ? outrosImp.substring(0, outrosImp.length() - 2) : outrosImp);
		}
		if (!FuncoesDB.cs(cLin,"ObsLinha").trim().equals("")) {
			if (strObs.trim().length()>0) strObs = strObs + "\r\n";
			strObs = strObs + FuncoesDB.cs(cLin,"ObsLinha").trim();
		}
		if (MainMod.config_ImpLote == 1 && !FuncoesDB.cs(cLin,"Lote").trim().equals("")) {
			// The lot goes on its own line only when earlier text exists, and it is always the
			// last part of the block.
			String strLote = (strObs.trim().length()>0 ? strObs + "\r\n" : strObs) + "Lote: " + FuncoesDB.cs(cLin,"Lote").trim();
			// The expiry date is printed only together with a lot, never alone.
			if (MainMod.config_ImpLote_DtValidade == 1 && FuncoesDB.cs(cLin,"DataValidade").trim().length()>0) {
				return strLote + "  Validade: " + FuncoesDB.cs(cLin,"DataValidade").trim();
			}
			return strLote;
		}
		return strObs;
	}

	//
	// Imprime o recibo pelo tipo, num e ano, na via indicada
	//
    private void ImprimeRecibo0(String Tipo, String Num, String Ano, int nVia) {
    	// Cleared first so a caller sees only this run's error.
    	m_LastError = "";
		m_printer.setMargens(10f,10f,17f,6f);
		float i=0;
		DB_Empresa DBc;
		Cursor cRec = null;
		//
		DBc = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		DBc.open();
		try {
			//
			double 	TotalDoc=0, Desconto=0; 
	        String  Codigo,Descricao, Morada, Local,CodPostal, CodPostalDesc, Contribuinte, TipoDesc, Deferencia, Data, TipoMovClassifica, Observa, NotaCertificacao, QRCode="", NumDocAT="", ATCUD="";	        
			//
            cRec = DBc.Database().rawQuery("Select IfNull(MovCliente.ATCUD,'') as ATCUD, "+
            " ifnull(MovCliente.QRCode,'') as QRCode, "+
            " ifnull(MovCliente.NumDocAT,'') as NumDocAT, "+
            " LinRec.Tipo as Tipo1, " +
            " ifnull(TM.Descricao,'') as FaturaDesc, "+
            " LinRec.Num as Num1, LinRec.Ano as Ano1, Round(LinRec.Valor,4) as Avalor, "+
            " Round(MC.SaldoDoc,4) as SaldoDoc, Round(MC.TotalDoc,4) as TotalFatura, MC.Data as DataFatura, MC.NumDocAt as NumDocAtFatura, "+
            " IfNull(MovCliente.RegistoServer,0) as RegistoServer,MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Carga, MovCliente.Descarga, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc " +
            " , MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc "+
            " , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, "+
            " MovCliente.Numero, MovCliente.DataSys, MovCliente.ObservaExt, MovCliente.Observa, "+ 
            " MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, "+
            " MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc, MovCliente.NotaCertificacao, MovCliente.Afecta, IfNull(PagaComo.Descricao,'') as PagaComoDesc "+
            " From MovCliente "+
            " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal "+
            " Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo "+
            " Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor "+
            " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo "+
            " Left Outer Join LinRec on LinRec.TipoRec = MovCliente.Tipo and LinRec.NumRec = MovCliente.Numero and LinRec.AnoRec = MovCliente.Ano "+
            " Left Outer Join MovCliente as MC on MC.Tipo = LinRec.Tipo and MC.Numero = LinRec.Num and MC.Ano=LinRec.Ano "+
            " Left Outer Join TabTipoMov as TM on TM.Codigo=LinRec.Tipo "+
            " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano "+
            " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?", new String[]{ Tipo,Num,Ano });
			//
			if (nVia==0) strVia = "Segunda Via"; 
			else if (nVia==1) strVia = "Original"; 
			else if (nVia==2) strVia = "Duplicado"; 
			else if (nVia==3) strVia = "Triplicado"; 
			else if (nVia==4) strVia = "Quadriplicado"; 
			//
            if (cRec==null) return; //Erro
            //
            if (cRec.moveToFirst()) {
            	//
            	TotalDoc =	FuncoesDB.cd(cRec,"TotalDoc");
            	Desconto =  FuncoesDB.cd(cRec,"Desconto");
            	Codigo =  	FuncoesDB.cs(cRec,"Codigo");
            	Descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(cRec,"Descricao"));
            	Morada = 	Funcoes.string_TiraAcentos(FuncoesDB.cs(cRec,"Morada"));
            	Local = 	FuncoesDB.cs(cRec,"Local");
            	CodPostal = FuncoesDB.cs(cRec,"CodPostal"); 
            	CodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cRec,"CodPostalDesc"));
            	Contribuinte= FuncoesDB.cs(cRec,"Contribuinte");
            	TipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cRec,"TipoDesc"));
            	Deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cRec,"Deferencia"));
            	Data=FuncoesDB.cs(cRec,"Data");
            	TipoMovClassifica = FuncoesDB.cs(cRec,"TipoMovClassifica");
            	Observa = FuncoesDB.cs(cRec,"Observa");
            	NotaCertificacao = FuncoesDB.cs(cRec,"NotaCertificacao")+" - WEuroGest 2000";
            	QRCode = FuncoesDB.cs(cRec,"QRCode");
            	NumDocAT = FuncoesDB.cs(cRec,"NumDocAT");
            	ATCUD = FuncoesDB.cs(cRec,"ATCUD");
    			// The "ATCUD:" prefix is added only to a non-empty code, so an empty one prints
    			// nothing.
    			if (ATCUD.trim().length()>0) ATCUD = "ATCUD:"+ATCUD;
    			//
            	i=Cab_Recibo(strVia,
            		Codigo,
            		Deferencia, 
            		Descricao, 
            		Morada, 
            		Local, 
            		CodPostal, 
            		CodPostalDesc, 
            		Contribuinte,
            		Tipo,
            		TipoDesc,
            		Num,
            		Data, 
	        		NotaCertificacao, //Certificação 
            		TotalDoc,
            		Observa,
					QRCode,
					ATCUD,
					NumDocAT,
					Desconto);
            	//
            	i+=1;
        		m_printer.setInicialLine(i);
        		// Page-break threshold: a line whose position reaches 230 is moved to a new page.
        		m_printer.setJumpLine(230f);
        		//
    	       	Double Valor=0.0;
    	       	//
   				do { 
    				// Each line takes 4 units and the break is checked before drawing, so no line
    				// is drawn at or past the threshold.
    				i+=4;
    				if (i>=m_printer.getJumpLine()) { 
    										m_printer.PFont("Helvetica", 8, true, false);
    										m_printer.R("a Transportar ...", i, 149.0f);
    										// The carried total covers only the lines already
    										// printed on this page and earlier ones, not the
    										// current line.
    										m_printer.R(Funcoes.string_FDNum(Valor, MainMod.config_ParamGeral.CasaDec), i, m_printer.getMX()-2.0f);
    										m_printer.PNP(); // adiciona uma página nova
    										//
    										i=Cab_Recibo(strVia,
    						            		Codigo,
    						            		Deferencia, 
    						            		Descricao, 
    						            		Morada, 
    						            		Local, 
    						            		CodPostal, 
    						            		CodPostalDesc, 
    						            		Contribuinte,
    						            		Tipo,
    						            		TipoDesc,
    						            		Num,
    						            		Data, 
    							        		NotaCertificacao,
    											TotalDoc,
    											Observa,
												QRCode,
												ATCUD,
												NumDocAT,
												Desconto);
						            		// Same offsets as the first page: 1 after the header,
						            		// then 4 for the "Transporte" line.
						            		i+=1;
									    	i+=4;
    										m_printer.PFont("Helvetica", 8, true, false);
    										m_printer.R("Transporte ...", i, 149.0f);
    										m_printer.R(Funcoes.string_FDNum(Valor, MainMod.config_ParamGeral.CasaDec), i, m_printer.getMX()-2.0f );
    										i+=4;
    									    m_printer.PFont("Helvetica", 6, false, false);
    				} //Se i maior
    				//
    			    m_printer.PFont("Helvetica", 8, false, false);
    				//
					try {
						// With no linked lines, the outer join still returns one row, so the loop
						// runs once with null linked columns.
						m_printer.L(FuncoesDB.cs(cRec,"FaturaDesc"), i, 1f);
				    	m_printer.C(FuncoesDB.cs(cRec,"NumDocAtFatura"), i, 40f, 73f);
				    	m_printer.C(FuncoesDB.cs(cRec,"DataFatura"), i, 73f, 91f);
			 			m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cRec,"TotalFatura"), MainMod.config_ParamGeral.CasaDec), i, 119.0f);
			 			//
			 			m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cRec,"SaldoDoc"), MainMod.config_ParamGeral.CasaDec), i, 149.0f);
			 				    	
   			    	m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cRec,"Avalor"), MainMod.config_ParamGeral.CasaDec), i, m_printer.getMX()-2.0f);

				    // Each amount is rounded to CasaDec decimals before it is added, so the
				    // carried total matches the printed figures. If the line fails earlier, its
				    // amount is not added.
				    Valor+=Funcoes.double_Arredonda(FuncoesDB.cd(cRec,"Avalor"), MainMod.config_ParamGeral.CasaDec);//soma o valor e arredonda às casas decimais
					} catch (Exception ex) {} // erros numa linha são ignorados
				} while (cRec.moveToNext()); 
			} //cRec.moveToFirst()
            //
            cRec.close();
		} catch (Exception ex) {
            ex.printStackTrace();
            m_LastError = ex.getMessage();
		} finally {
			// The connection is closed here on every path, including after an exception.
			if (DBc.Database().isOpen()) DBc.close();
		}
	}

}
