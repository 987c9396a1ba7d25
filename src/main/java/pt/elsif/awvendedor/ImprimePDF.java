/*
 * Draws sales documents and reports into PDF files through one CPrinter per instance. Faturas,
 * recibos, encomendas and obra faturas first pass a QR-Code check and, for a via other than 1, an
 * Original/2ª Via dialog; they and the notas de serviço are drawn on the calling thread. The
 * extract, diário, product history, stock, prestação de contas and atribuições reports are drawn
 * in AsyncTasks. Each body resets m_LastError, sets margins, reads its rows and draws a header
 * method that returns the Y of the first row; at the jump line it breaks the page and redraws the
 * header, with carried totals on documents and the extract. Copies and linked documents share the
 * printer until a single EndDoc, after which the onImprimiu listener gets the error text and the
 * file name.
 */
package pt.elsif.awvendedor;

import static pt.elsif.awvendedor.Funcoes.string_FDNum;
import static pt.elsif.awvendedor.Funcoes.string_gData;
import static pt.elsif.awvendedor.Funcoes.string_getCurrentDateDMA;
import static pt.elsif.awvendedor.Funcoes.string_getCurrentTime;
import static pt.elsif.awvendedor.MainMod.DB_EmpresaName;
import static pt.elsif.awvendedor.MainMod.config_Armazem;
import static pt.elsif.awvendedor.MainMod.config_ExportVendedores;
import static pt.elsif.awvendedor.MainMod.config_ParamGeral;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import crl.android.pdfwriter.CPrinter;

/**
 * Prints documents to PDF.
 */
public class ImprimePDF {
    // context
    private Context m_ctx;
    // Reference CPrinter
    private CPrinter m_printer;
    /**
     * Error text of the last body drawn. Every document body, the QR-Code test and every report
     * task set it to "" first. It is then replaced by an exception message, or by the printer's
     * message when EndDoc fails, and it reaches the listener as the error argument. An exception
     * without a message stores null here, which FimPDF turns into "".
     */
    private String m_LastError;

    /**
     * Copy label printed as the header title. The fatura, recibo, encomenda and obra-fatura bodies
     * map via 0 to "Segunda Via", 1 "Original", 2 "Duplicado", 3 "Triplicado" and 4
     * "Quadriplicado"; any other number keeps the label left by the previous body. The nota de
     * serviço header prints it too, but only those four bodies assign it.
     */
    private String strVia = "";

    /**
     * The nested print tasks reach the shared listener through this reference.
     *
     * Lets the inner task reach the outer instance's listener.
     */
    ImprimePDF thisInstance = this;

    /**
     * Eight-by-eight marker images built at the start of ImprimeExtrato0 and recycled at its end.
     * The extract draws them beside settled or partly allocated lines, and RodapeMapa draws them
     * as legends inside a catch. All three stay null until an extract has run.
     */
    private Bitmap docDebSald = null;
    private Bitmap docCredSald = null;
    private Bitmap docParcAtrib = null;

	/**
	 * Dialog owned by the caller. The only calls to dismiss here are on the early exits: a missing
	 * QR-Code, a cancelled via dialog, or prestação de contas totals that reported false.
	 */
	private ProgressDialog pgPrint;
	/**
	 * Receives (error, file name) once a file has been ended. The document paths call it right
	 * after EndDoc. The report tasks call it from onPostExecute, and they send a fixed no-records
	 * message with an empty name when nothing was printed. Every call site checks it for null
	 * first.
	 */
	private onImprimiuListener onImprimiu = null;

    /**
     * Totals source for the prestação de contas. It is created in ImprimePrestacaoContas, and
     * AT_ImpPrestacaoContas reads its lists while printing. That task is started only from this
     * object's finished callback, after it reported true.
     */
    CPrestacaoContas m_cpc;

	/**
	 * error is "" when nothing failed; ficheiro is the PDF file name, or "" together with a
	 * message when a report found no rows.
	 */
	public interface onImprimiuListener { public abstract void onImprimiu(String error, String ficheiro); }

	/**
	 * Each instance writes one PDF; pgPrint is the caller's dialog, which the listener or an early
	 * return dismisses.
	 */
	public ImprimePDF(Context ctx, ProgressDialog progressDialogImprimir) {
		m_ctx = ctx;
		pgPrint = progressDialogImprimir;
		// One CPrinter per instance, and every document and report method draws into it. Copies of
		// a document, a fatura with its recibo, or a nota with its obra fatura end up in one file
		// because they share this printer until EndDoc.
		m_printer = new CPrinter(ctx);
		m_LastError = "";
	}

	/**
	 * The report tasks read the listener through thisInstance only in onPostExecute, so for them
	 * it must be set before the task finishes. The document paths read it right after EndDoc.
	 */
	public void setOnImprimiuListener(onImprimiuListener listener) { this.onImprimiu = listener; }

	/** Date and time for unique file names: "20240131_143005", with a leading "_" when comSeparador. */
	private String DataParaFicheiro(boolean comSeparador) {
		return (comSeparador ? "_" : "") + Funcoes.string_getCurrentDate("yyyyMMdd_HHmmss");
	}

	/**
	 * Variant with the leading "_", giving names such as "Extrato_<stamp>.pdf". The document
	 * methods call DataParaFicheiro(false) instead, because the name they build already ends in
	 * "_".
	 */
	private String DataParaFicheiro() { return DataParaFicheiro(true); }

	/** Writes the PDF through CPrinter.EndDoc and hands the error text and the file name to the listener. */
	private void FimPDF(String ficheiro) {
		// Sets the font in force when EndDoc runs. The report tasks set the same 7-point Helvetica
		// before their own EndDoc calls.
		m_printer.PFont("Helvetica", 7, false, false);
		try {
			// A false return stores the printer's own message. A true return leaves whatever error
			// the body recorded, so a body failure is still reported even though the file was
			// ended.
			if (!m_printer.EndDoc(ficheiro)) m_LastError = m_printer.getLastErrorMsg();
		} catch (RuntimeException e) {
			// Only RuntimeException is caught here. Its toString keeps the exception class name in
			// the reported text, whereas the bodies store getMessage() alone.
			m_LastError = e.toString();
		}
		// A null m_LastError, left by an exception with no message, is passed as "", so the
		// listener never receives null from this path.
		if (onImprimiu != null) onImprimiu.onImprimiu(m_LastError == null ? "" : m_LastError, ficheiro);
	}

	/**
	 * The last three arguments name the recibo that is printed after the fatura's copies when via
	 * is 1, the fatura-recibo case. Pass empty strings when there is no recibo.
	 */
	public void ImprimeFatura(String tipo, String numero, String ano, int via, String fatura_tipo, String fatura_numero, String fatura_ano) {
		ImprimeDoc("F", tipo, numero, ano, via, fatura_tipo, fatura_numero, fatura_ano);
	}

	/**
	 * A recibo has no second document to follow, so the recibo slot is left empty.
	 */
	public void ImprimeRecibo(String tipo, String numero, String ano, int via) {
		ImprimeDoc("R", tipo, numero, ano, via, "", "", "");
	}

	/**
	 * Orders go through the same QR-Code check and via choice as faturas and recibos. Any modo
	 * other than "F" or "R" ends up in ImprimeEncomenda0.
	 */
	public void ImprimeEncomenda(String tipo, String numero, String ano, int via) {
		ImprimeDoc("E", tipo, numero, ano, via, "", "", "");
	}

	/**
	 * As ImprimeDocs: the QR-Code must exist; via 1 prints every copy of the type, any other via
	 * asks Original (1) or 2ª Via (0) first. modo: F fatura, R recibo, E encomenda.
	 */
	private void ImprimeDoc(final String modo, final String tipo, final String numero, final String ano, int via,
			final String recTipo, final String recNumero, final String recAno) {
		// QRCode_Check is called with false as its fourth argument. A failed check ends here after
		// dismissing the dialog, playing the fail sound and showing an alert. The listener is not
		// called, so a caller waiting for it gets no answer on this path.
		if (!FuncoesWEuroGest.QRCode_Check(m_ctx, tipo, numero, ano, false)) {
			pgPrint.dismiss();
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
			return;
		}
		// Via 1 skips the dialog and prints every copy of the movement type. For example, a type
		// with Vias 3 yields Original, Duplicado and Triplicado in one file.
		if (via == 1) {
			ImprimeDocVias(modo, tipo, numero, ano, 1, recTipo, recNumero, recAno);
			return;
		}
		Alert a = new Alert(m_ctx);
		// The choices are "1" Original and "0" 2ª Via, with String.valueOf(via) preselected, so
		// via 0 opens with 2ª Via marked. Drawing happens later, in the callback, so this method
		// returns before anything is drawn.
		a.ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(via));
		a.setOnRetAlertListener(new Alert.RetAlertListener() {
			@Override
			public void RetAlert(Context ctx, int RetCode, String RetValue1, String RetValue2, String RetValue3) {
				// RetCode 1 is the Continuar button. RetValue1 carries the chosen key, which
				// int_dr turns into via 1 or 0 for ImprimeDocVias. Any other code dismisses the
				// dialog and the listener is never called.
				if (RetCode == 1) ImprimeDocVias(modo, tipo, numero, ano, Funcoes.int_dr(RetValue1), recTipo, recNumero, recAno);
				else pgPrint.dismiss();
			}
		});
	}

	// via 1: all copies, and after a fatura the copies of its recibo (fatura-recibo); other vias: that copy only
	private void ImprimeDocVias(String modo, String tipo, String numero, String ano, int via, String recTipo, String recNumero, String recAno) {
		// The name is fixed before drawing as "<tipo>_<numero>_<ano>_<stamp>.pdf".
		// DataParaFicheiro(false) adds no separator because the "_" is already there; for example
		// tipo "FT" and numero "12" give "FT_12_<ano>_<stamp>.pdf". The recibo of a fatura-recibo
		// lands in this same file.
		String ficheiro = tipo + "_" + numero + "_" + ano + "_" + DataParaFicheiro(false) + ".pdf";
		// A via chosen in the dialog prints a single copy under that label, for example "Segunda
		// Via" after the 0 choice. ImprimeTodasVias is bypassed, and so is the recibo that follows
		// a fatura.
		if (via != 1) {
			Imprime0(modo, tipo, numero, ano, via);
		} else {
			ImprimeTodasVias(modo, tipo, numero, ano);
			// The recibo follows only for modo "F", when its key is not blank and its own QR-Code
			// check passes. When that check fails, this code shows no alert and the file holds
			// only the fatura copies.
			if (modo.equals("F") && (recTipo + recNumero + recAno).trim().length() > 0
					&& FuncoesWEuroGest.QRCode_Check(m_ctx, recTipo, recNumero, recAno, false)) {
				// ImprimeTodasVias overwrites m_LastError with the recibo's result. The fatura's
				// error is saved now and restored below when non-empty, so it takes precedence
				// over the recibo's.
				String erro = m_LastError;
				// The same PNP(true) that ImprimeTodasVias places between copies, issued here
				// before the recibo's first copy so it does not share a page with the last fatura
				// copy.
				m_printer.PNP(true);
				ImprimeTodasVias("R", recTipo, recNumero, recAno);
				if (erro.length() > 0) m_LastError = erro;
			}
		}
		// One EndDoc per call: all copies, and the recibo when present, end up in the file named
		// above, and then the listener fires from FimPDF.
		FimPDF(ficheiro);
	}

	// one copy per via of the movement type (at least one), each copy numbering its own pages
	private void ImprimeTodasVias(String modo, String tipo, String numero, String ano) {
		// The movement type is loaded only to read its copy count, Vias.
		CTabTipoMov tmov = new CTabTipoMov();
		tmov.LoadDB(m_ctx, tipo);
		String erro = "";
		// Math.max keeps at least one copy: a Vias of 0 or less prints via 1 only, while a Vias of
		// 3 prints vias 1, 2 and 3.
		for (int y = 1; y <= Math.max(1, tmov.Vias); y++) {
			// The break comes before every copy except the first, so the first copy starts on the
			// page that is already open.
			if (y > 1) m_printer.PNP(true);
			Imprime0(modo, tipo, numero, ano, y);
			// Each body resets m_LastError to "" when it starts, so the error of copy y has to be
			// read right after it. Only the first non-empty error is kept, and a null message from
			// an exception without text is skipped by the null check.
			if (erro.length() == 0 && m_LastError != null) erro = m_LastError;
		}
		// Leaves the first copy's error, or "", for ImprimeDocVias and FimPDF to report.
		m_LastError = erro;
	}

	private void Imprime0(String modo, String tipo, String numero, String ano, int via) {
		// Dispatch on modo: "F" goes to the fatura body, "R" to the recibo body, and anything else
		// to the encomenda body.
		if (modo.equals("F")) ImprimeFatura0(tipo, numero, ano, via);
		else if (modo.equals("R")) ImprimeRecibo0(tipo, numero, ano, via);
		else ImprimeEncomenda0(tipo, numero, ano, via);
	}

	/**
	 * Draws a test page from MainMod.String_Teste_QRCode and ends it at once through FimPDF on the
	 * caller's thread, with no QR-Code check and no via.
	 */
	public void ImprimeTesteQRCode() {
		m_LastError = "";
		m_printer.setMargens(10, 10, 17, 6);
		m_printer.PFont("Helvetica", 12, true, false);
		m_printer.L("Conteúdo representado pelo QR-Code", 0, 0);
		m_printer.PFont("Helvetica", 9, false, false);
		float y = 8;
		// Each "*"-separated field of the test string gets its own row, 4 apart starting at y 8.
		// For example, three fields land at 8, 12 and 16 and leave y at 20.
		for (String campo : MainMod.String_Teste_QRCode.split("\\*")) {
			m_printer.L(campo, y, 0);
			y += 4;
		}
		// The sample ATCUD row goes 2 below the final y and the QR image 4 below it; with three
		// fields these are 22 and 24.
		m_printer.L("ATCUD 1234567", y + 2, 0);
		// The QR image encodes the whole unsplit string, at the 106 by 106 size the document
		// headers also use.
		m_printer.PrintImage(y + 4, 0, Funcoes.GeraQRCode(MainMod.String_Teste_QRCode, 106, 106, 0, 0));
		// Page numbers go at 268, the row Cab_Fatura and Cab_Recibo also use.
		m_printer.setPrintPageNumbers(true, "Página: {#pn}/{#pc}", 268, m_printer.getMX(), 2);
		// The file is ended right away, so the listener fires before this method returns.
		FimPDF("TesteQRCode" + DataParaFicheiro() + ".pdf");
	}

	/**
	 * This and the report starters below only queue an AsyncTask. The PDF is drawn and ended in
	 * doInBackground and the listener runs in onPostExecute, so the call returns before anything
	 * is drawn. Every task draws into this instance's single printer.
	 */
	public void ImprimeExtrato(String cliente, String vendedor, String dataini, String datafim, boolean impsaldoper, String excvendasprontas) {
		new AT_ImpExtrato(cliente, vendedor, dataini, datafim, impsaldoper, excvendasprontas).execute();
	}

	/**
	 * tipo may be empty, which lists every movement type in the date range.
	 */
	public void ImprimeDiario(String dataini, String datafim, String tipo) {
		new AT_ImpDiario(dataini, datafim, tipo).execute();
	}

	/**
	 * cliente and produto must be non-null objects, because the task reads their Codigo fields. An
	 * empty Codigo drops that filter from the query.
	 */
	public void ImprimeHistoricoProCli(String dataini, String datafim, CTabClientes cliente, CTabProdutos produto) {
		new AT_ImpHistoricoProCli(dataini, datafim, cliente, produto).execute();
	}

	/**
	 * ordenacao is appended verbatim after "Order by", so it must be an ordering valid for
	 * ProdutosExistencias joined to Produtos. A portes or servicos of 0 keeps only products whose
	 * Portes or Servico flag is null or '0'.
	 */
	public void ImprimeExistencias(String datafim, String artid, String grupo, String familia, String subfamilia, String vendedor, String ordenacao, int portes, int servicos) {
		new AT_ImpExistencias(datafim, artid, grupo, familia, subfamilia, vendedor, ordenacao, portes, servicos).execute();
	}

	/** As ImprimeDocs: CPrestacaoContas gathers the totals first; printing starts when it reports true. */
	public void ImprimePrestacaoContas(final String datainicio, final String datafim, final String grupo, final String familia, final String subfamilia) {
		// Kept in m_cpc because AT_ImpPrestacaoContas reads TotaisTipoMov, TotaisClientes,
		// TotaisIva, TotaisPagaComo and TotaisProd from it while drawing.
		m_cpc = new CPrestacaoContas(m_ctx, datainicio, datafim, grupo, familia, subfamilia);
		m_cpc.setonPrestacaoContasListener(new CPrestacaoContas.onPrestacaoContasListener() {
			@Override
			public void onPrestacaoContasFinished(boolean result) {
				// false dismisses the dialog and the listener is never called. true starts the
				// print task, which calls the listener itself.
				if (result) new AT_ImpPrestacaoContas(datainicio, datafim, grupo, familia, subfamilia).execute();
				else pgPrint.dismiss();
			}
		});
		m_cpc.execute();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

    /**
     * The first argument is the report text itself, split on ";" into one row per entry; the
     * second is printed after "De " in the header. The work runs in AT_ImpRelAtrib.
     */
    public void ImprimeRelAtrib(String DataInicial,String DataFinal) {
    	AT_ImpRelAtrib AT=new AT_ImpRelAtrib(DataInicial,DataFinal);
    	AT.execute();
    }   

    public void ImprimeNotaServico(String pIDObra,String pNumNota){
    	String FicheiroPDF="";
    	
    	// No QR-Code check and no via choice on this path, and the file is drawn and ended on the
    	// caller's thread.
    	FicheiroPDF="NS_" + pNumNota + "_" + DataParaFicheiro(false) + ".pdf";
    	// The body resets m_LastError, so a failure inside it is what the listener sees, unless
    	// EndDoc also fails and replaces it.
    	ImprimeNotaServico0(pIDObra,pNumNota);
    	
        // Here the font in force at EndDoc is 10-point bold, unlike the 7-point font FimPDF sets.
        m_printer.PFont("Helvetica", 10, true, false);
    	if (!m_printer.EndDoc(FicheiroPDF)) m_LastError = m_printer.getLastErrorMsg();

		// Called after EndDoc; m_LastError is empty when no exception was caught and the file was written.
		if(thisInstance.onImprimiu!=null) thisInstance.onImprimiu.onImprimiu(m_LastError,FicheiroPDF);
    }

   /**
    * Builds one file with the nota de serviço, the obra fatura, or both, and ends it on the
    * caller's thread. No QR-Code check is made on this path.
    */
   public void Imprime_NS_e_FObra(String pIDObra,String pNumNota,String pNumRequisicao,
					   			  String pSerieFObra, String pNumFObra,
					   			  int Copias,boolean ImprimirNS,boolean ImprimirFObra) {
	   
    	String FicheiroPDF="";
    	
    	FicheiroPDF="NS_" + pNumNota + "_";
    	// The name has no timestamp. Nota "7", requisição "R1", série "A" and number "3" give
    	// "NS_7_FO_R1_A_3.pdf"; with a blank requisição the name is "NS_7_.pdf".
    	if(pNumRequisicao.trim().length()>0) FicheiroPDF+="FO_" + pNumRequisicao + "_" + pSerieFObra + "_" + pNumFObra + ".pdf";
    	else FicheiroPDF+=".pdf";

    	
    	if(ImprimirNS) ImprimeNotaServico0(pIDObra,pNumNota);
        m_printer.PFont("Helvetica", 10, true, false);
        
        
        if(ImprimirFObra) {
	    	// The fatura prints only when requisição, série and number are all non-blank after
	    	// trimming. Otherwise ImprimirFObra has no effect and the file holds the nota alone.
	    	if(pNumRequisicao.trim().length()>0 && pSerieFObra.trim().length()>0 && pNumFObra.trim().length()>0) {
	    		// Break with true before the fatura's first page, the same call used between
	    		// copies elsewhere.
	    		m_printer.PNP(true);
	    		// The three values fill ImprimeFObra0's type, number and year parameters in that
	    		// order. Copias arrives as its via number, so it picks one label (1 Original, 2
	    		// Duplicado, 0 Segunda Via) and a single copy is drawn.
	    		ImprimeFObra0(pNumRequisicao,pSerieFObra,pNumFObra,Copias);		
	    	}
        }
    	
    	// Each body resets m_LastError, so when both are printed the listener gets the fatura
    	// body's error, or EndDoc's message if ending failed.
    	if (!m_printer.EndDoc(FicheiroPDF)) m_LastError = m_printer.getLastErrorMsg();
		if(thisInstance.onImprimiu!=null) thisInstance.onImprimiu.onImprimiu(m_LastError,FicheiroPDF);
    }

	public void ImprimeFObra(final String TipoMov,final String Numero,final String Ano, int Vias, final String ODTipoMov,
							 final String ODNumero, final String ODAno) {
		// Timestamped name "FO_<tipo>_<numero>_<ano>_<stamp>.pdf", declared final so the dialog
		// callback below can use it.
		final String filename=
				"FO_"+TipoMov+"_"+Numero + "_"+Ano+"_"+DataParaFicheiro(false)+".pdf";

		// The obra fatura is checked with the six-argument QRCode_Check, with a trailing true; the
		// origin document below gets the five-argument check. Either failure dismisses the dialog,
		// plays the fail sound, shows an alert and returns without calling the listener.
		if (!FuncoesWEuroGest.QRCode_Check(m_ctx, TipoMov, Numero, Ano, false,true)) {
			Alert a=new Alert(m_ctx);
			pgPrint.dismiss();
			VibraSounds.Play_Fail(m_ctx);
			a.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
			return;
		}

		// The origin document is checked only when any of its three fields is non-blank after
		// trimming. It is never drawn by this method.
		if (ODTipoMov.trim().length()+ODNumero.trim().length()+ODAno.trim().length()>0 ) {
			if (!FuncoesWEuroGest.QRCode_Check(m_ctx, ODTipoMov, ODNumero, ODAno, false)) {
				Alert a=new Alert(m_ctx);
				pgPrint.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				a.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
				return;
			}
		}

		// A Vias other than 1 asks for Original or 2ª Via first, preselecting
		// String.valueOf(Vias). Everything after that happens in the callback, once this method
		// has returned.
		if (Vias != 1) {
			// Ask whether to print the original (1) or a second copy (0)
			Alert a = new Alert(m_ctx);
			a.ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar",
					"1:Original;0:2ª Via;", String.valueOf(Vias));
			a.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int WhichButton, String ValorSel, String CampoInputValor, String obj) {
					if (WhichButton == 1) {
						// The chosen key, "1" or "0", becomes the via, so one copy is drawn. The
						// file is then ended and the listener is given m_LastError as the body
						// left it.
						ImprimeFObra0(TipoMov, Numero, Ano, Funcoes.int_dr(ValorSel));
						m_printer.PFont("Helvetica", 7, false, false);
						m_printer.EndDoc(filename);
						if (thisInstance.onImprimiu!=null) {
							thisInstance.onImprimiu.onImprimiu(m_LastError,filename);
						}
					} else {
						// Cancel: the dialog is dismissed, and there is no file and no listener
						// call.
						pgPrint.dismiss();
					}
				}
			});
		}  else {
			// Vias 1 prints every copy of the movement type, with copy i drawn as via i, so a type
			// with Vias 2 gives Original then Duplicado. Unlike ImprimeTodasVias there is no
			// minimum of one: a type with Vias 0 draws no body, yet the file is still ended and
			// reported.
			CTabTipoMov tipomov=new CTabTipoMov();
			tipomov.LoadDB(m_ctx,TipoMov);
			for (int i=1; i<=tipomov.Vias; i++) {
				ImprimeFObra0(TipoMov, Numero, Ano, i);
				// The break follows every copy except the last, which gives the same spacing
				// ImprimeTodasVias gets by breaking before every copy except the first.
				if (i < tipomov.Vias) m_printer.PNP(true);					
			}
			// After the loop m_LastError holds only the last copy's result, since each body resets
			// it.
			m_printer.PFont("Helvetica", 7, false, false);
			m_printer.EndDoc(filename);
			if (thisInstance.onImprimiu!=null) {
				thisInstance.onImprimiu.onImprimiu(m_LastError,filename);
			}
		}

	}

    /**
     * Draws one copy of a fatura-type document from MovCliente and MovProduto. It prints the
     * header through Cab_Fatura, one row per product line with carried totals across pages, and
     * the other-tax rows, then the fixed footer with totals, the IVA summary, transport data and
     * page numbers. It does not end the file; callers do.
     */
    private void ImprimeFatura0(String Tipo, String SubNumero, String Ano, int Via) {
        String sqStr = "";
        float lInitialLinha = 0.0f;
        double TotalJaLiquido = 0.0;
        int processDocImpostos = 0;

        Cursor imp;

        // Called before the query, which left-joins ImpDocImpostosMovProduto on each line and
        // prints its StringImprime as the line's other-tax text. "F" names the fatura side.
        MainMod.PrepImpDocImpostosMovProduto(m_ctx, "F", Tipo, SubNumero, Ano);

        // A non-blank result from CheckGuiasDocumento switches guia references to per-line mode:
        // each line's GuiaRef prints under that line and the footer reference is suppressed. With
        // 0, only the first row's GuiaRef prints, in the footer beside Carga, and only when no AT
        // code takes that place.
        if(FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, Tipo, SubNumero,Ano, "", "").trim().length() > 0){
            processDocImpostos = 1;
        }

        m_LastError = "";
        // Margins 10, 10, 17 and 6, the values every body and report sets.
        m_printer.setMargens(10, 10, 17, 6);

        // Opened before the try so the finally below can always test and close it, whatever fails
        // in between.
        DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        db_empresa.open();
        try {
            ArrayList<DocIva> m_linhas_docImpostos = new ArrayList<>();
            // Filled with the document's other-tax IVA entries, which are used twice.
            // BuildObsLinha strips exemption mentions for entries flagged ResIvaOutrosImp, and
            // after the product rows each entry prints as one bold row with its code, its
            // exemption text and its IVA value.
            FuncoesWEuroGest.AddImpostosToResumoIva(m_ctx, Tipo, SubNumero, Ano, m_linhas_docImpostos);

            // One row per product line, with the header columns repeated on every row so they are
            // read once from the first row. The inner joins to v_TabPostal, TabTipoMov and
            // Clientes mean that a document whose postal code, type or client has no match returns
            // no rows and prints nothing, with no error. Lines match the header on Tipo, Numero
            // and Data, and the document is selected on Tipo, Numero and Ano.
            String sqlString = " Select  ifnull(MovCliente.QRCode,'') as QRCode, ifnull(MovCliente.NumDocAT,'') as NumDocAT,  MovCliente.NumRegisto, MovCliente.DataSys, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.CondPag, TabTipoMov.GuiaTransp, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc " +
                    ", MovCliente.Contribuinte, MovCliente.Entregou, MovCliente.Matricula, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc " +
                    ", TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovCliente.Numero, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc" +
                    ", MovCliente.TabIva1, MovCliente.TabIva2, MovCliente.TabIva3, MovCliente.TabIva4, MovCliente.TabIva5, MovCliente.TabIva6" +
                    ", IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Afecta" +
                    ",MovCliente.Observa, MovCliente.ATDoccodeID, MovCliente.Expedicao, IfNull(TabExpedicoes.Descricao,'') as ExpedicaoDesc" +
                    ",TabTipoMov.IvaCaixa, Clientes.Diversos " +
                    ", DadosTransporte.Carga_Morada, DadosTransporte.Carga_CodPostal, DadosTransporte.Carga_Localidade, DadosTransporte.Data_Inicio, DadosTransporte.Hora_Inicio, DadosTransporte.Descarga_Morada, DadosTransporte.Descarga_CodPostal, DadosTransporte.Descarga_Localidade, DadosTransporte.Data_Fim, DadosTransporte.Hora_Fim " +
                    ", IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse" +
                    ", MovCliente.TaxIva1, MovCliente.TaxIva2, MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6 " +
                    ", MovCliente.Valor1, MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6 " +
                    ", MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5, MovCliente.ValIva6 " +
                    ", MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4, MovCliente.Desconto5, MovCliente.Desconto6 " +
                    ", MovCliente.Valor , MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc,MovCliente.ValorIRS,MovCliente.DescontoFinanceiro, NotaCertificacao, TabTipoMov.AfectaCaixa, MovCliente.PagaComo, IfNull(PagaComo.Descricao,'') as PagaComoDesc " +
                    ", MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.Unidade, MovProduto.PrecoAplicado, MovProduto.Preco, IfNull(MovProduto.GuiaRef,'') as GuiaRef" +
                    ",  MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa, MovProduto.ValorIva as ValorIvaPro, MovProduto.ValorIliq, MovProduto.IvaTabela " +
                    ",MovProduto.Identifica" +
                    ",  MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer3 " +
                    ",  MovProduto.ValorIliq-MovProduto.TotalDesconto+MovProduto.ValorIva + IfNull((Select Sum(ImpostosMovProduto.Imposto + ImpostosMovProduto.ValorIva) from ImpostosMovproduto where ImpostosMovProduto.Tipo=MovProduto.Tipo and ImpostosMovProduto.Numero=MovProduto.Numero and ImpostosMovProduto.Ano=MovProduto.Ano and ImpostosMovProduto.Identifica=MovProduto.Identifica),0) as TotalLinha " +
                    ",  MovProduto.TipoGuia, MovProduto.NumGuia, MovProduto.DataGuia, MovProduto.ObsLinha, MovProduto.Lote, MovProduto.DataValidade " +
                    ",  IfNull((Select Sum(ImpostosMovProduto.Imposto) from ImpostosMovproduto where ImpostosMovProduto.Tipo=MovProduto.Tipo and ImpostosMovProduto.Numero=MovProduto.Numero and ImpostosMovProduto.Ano=MovProduto.Ano and ImpostosMovProduto.Identifica=MovProduto.Identifica),0) as OutImp " +
                    ",  IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha " +
                    ", IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4 + IMTerc.IncidIVA5 + IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc " +
                    "Where IMTerc.Tipo = MovCliente.Tipo and IMTerc.Numero = MovCliente.Numero and IMTerc.Ano = MovCliente.Ano ),0) as OutImpTotSIva " +
                    ", IfNull(MovCliente.ATCUD,'') as ATCUD " +
                    " From MovCliente Inner Join MovProduto " +
                    " on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data)" +
                    " Inner Join v_TabPostal " +
                    " on v_TabPostal.Codigo = MovCliente.CodPostal" +
                    " Inner Join TabTipoMov " +
                    " on TabTipoMov.Codigo = MovCliente.Tipo" +
                    " Inner Join Clientes on Clientes.Codigo = MovCliente.Codigo " +
                    " Left Outer Join TabVendedor " +
                    " on TabVendedor.Codigo = MovCliente.Vendedor" +
                    " Left Outer Join PagaComo" +
                    " on PagaComo.Codigo = MovCliente.PagaComo" +
                    " Left Outer Join TabExpedicoes" +
                    " on TabExpedicoes.Codigo = MovCliente.Expedicao" +
                    " Left Outer Join DadosTransporte " +
                    " on DadosTransporte.Tipo = MovCliente.Tipo and DadosTransporte.Numero = MovCliente.Numero and DadosTransporte.Ano = MovCliente.Ano " +
                    " Left Outer Join TabMotivosIseIva as MotivoIse1" +
                    " on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse2" +
                    " on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse3" +
                    " on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse4" +
                    " on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse5" +
                    " on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse6" +
                    " on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse" +
                    " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovProduto.Tipo and ImpDocImpostosMovProduto.Numero = MovProduto.Numero and ImpDocImpostosMovProduto.Ano = MovProduto.Ano and ImpDocImpostosMovProduto.Identifica = MovProduto.Identifica " +
                    " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano " +
                    " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=? " +
                    " Order By MovProduto.NumRegisto";

            // TotalLinha is ValorIliq - TotalDesconto + ValorIva plus the line's other taxes with
            // their IVA: for example 100 - 10 + 20.70 + (5 + 1.15) = 116.85. OutImp keeps only the
            // tax part, here 5. OutImpTotSIva sums, over the document's third-party taxes, each
            // tax minus its six IVA incidences.
            imp = db_empresa.Database().rawQuery(sqlString, new String[]{Tipo, SubNumero, Ano});

            // Six slots, in order, for the header's TabIva1 to TabIva6 columns. A slot whose code
            // stays blank is skipped in the IVA summary.
            ArrayList<DocIva> lINTot = new ArrayList<>();

            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());

            // Via numbers outside 0 to 4 leave strVia at the last value set, and the header prints
            // that as its title.
            if (Via == 0) this.strVia = "Segunda Via";
            else if (Via == 1) this.strVia = "Original";
            else if (Via == 2) this.strVia = "Duplicado";
            else if (Via == 3) this.strVia = "Triplicado";
            else if (Via == 4) this.strVia = "Quadriplicado";

            // A null or empty cursor draws nothing and leaves m_LastError at "", and the caller
            // still ends the file with nothing drawn for this copy.
            if (imp != null) {
                if (imp.moveToFirst()) {
                    FuncoesDB.ci(imp, "AutoFacturacao");
                    String Atribuicoes = FuncoesDB.cs(imp, "Atribuicoes");
                    String ATDocCodeId = FuncoesDB.cs(imp, "ATDocCodeID");

                    // When this document is the guia last exported (type, number and year equal
                    // LastGuiaTipo, LastGuiaNum and LastGuiaAno) and its stored code is empty, the
                    // code saved from that export is used.
                    if ((Tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) && (SubNumero.equals(MainMod.config_ExportVendedores.LastGuiaNum)
                            && (Ano.equals(MainMod.config_ExportVendedores.LastGuiaAno)) && ATDocCodeId.trim().length() == 0))) {
                        ATDocCodeId = MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
                    }
                    // A trimmed code longer than 20 characters is dropped, so the footer shows no
                    // AT code and may show the guia reference in its place.
                    if (ATDocCodeId.trim().length() > 20)
                        ATDocCodeId = "";

                    FuncoesDB.cs(imp, "ExpedicaoDesc");

                    // Slot c-1 takes the c-th group of columns; for example slot 0 reads TabIva1,
                    // Desconto1, Valor1, TaxIva1, ValIva1 and TabIva1MotivoIse.
                    for (int c = 1; c <= 6; c++) {
                        lINTot.get(c - 1).Codigo = FuncoesDB.cs(imp, "Tabiva" + String.valueOf(c));
                        lINTot.get(c - 1).Desconto = FuncoesDB.cd(imp, "Desconto" + String.valueOf(c));
                        lINTot.get(c - 1).Incidencia = FuncoesDB.cd(imp, "Valor" + String.valueOf(c));
                        lINTot.get(c - 1).Taxa = FuncoesDB.cd(imp, "TaxIva" + String.valueOf(c));
                        lINTot.get(c - 1).ValIva = FuncoesDB.cd(imp, "ValIva" + String.valueOf(c));
                        lINTot.get(c - 1).MotivoIse = FuncoesDB.cs(imp, "TabIva" + String.valueOf(c) + "MotivoIse");
                    }

                    String lin_QRCode = "";
                    String lin_DataSys = "";
                    String lin_NumDocAt = "";
                    String lin_ATCUD = "";

                    String lin_NotaCertificacao = "";
                    int condPag = 0;

                    String lin_Codigo = "";
                    String lin_Deferencia = "";
                    String lin_PessoaDesc = "";
                    String lin_PessoaMorada = "";
                    String lin_PessoaLocalidade = "";
                    String lin_PessoaCodPostal = "";
                    String lin_PessoaCodPostalDesc = "";

                    String lin_Carga_Morada = "";
                    String lin_Carga_CodPostal = "";
                    String lin_Carga_Localidade = "";
                    String lin_Data_Inicio = "";
                    String lin_Hora_Inicio = "";

                    String lin_Descarga_Morada = "";
                    String lin_Descarga_CodPostal = "";
                    String lin_Descarga_Localidade = "";
                    String lin_Data_Fim = "";
                    String lin_Hora_Fim = "";

                    String lin_Observa = "";

                    double lin_Liq = 0.0;
                    double lin_Iva = 0.0;
                    double lin_Desc = 0.0;
                    double lin_Total_Doc = 0.0;
                    double lin_RetIRS = 0.0;
                    double lin_DescFin = 0.0;

                    double lin_OutImpTotSIva = 0.0;

                    String lin_Matricula = "";

                    String lin_TipoDesc = "";
                    String lin_Contribuinte = "";
                    String lin_Data = "";
                    String lin_TipoMovClassifica = "";
                    String lin_GuiaRef = "";

                    lin_QRCode = FuncoesDB.cs(imp, "QRCode");
                    FuncoesDB.cs(imp, "Afecta");

                    FuncoesDB.cs(imp, "PagaComoDesc");
                    lin_Liq = FuncoesDB.cd(imp, "Valor");
                    lin_Desc = FuncoesDB.cd(imp, "Desconto");
                    lin_Iva = FuncoesDB.cd(imp, "Iva");
                    lin_OutImpTotSIva = FuncoesDB.cd(imp, "OutImpTotSIva");
                    lin_Total_Doc = FuncoesDB.cd(imp, "TotalDoc");
                    FuncoesDB.cd(imp, "Entregou");
                    lin_Matricula = FuncoesDB.cs(imp, "Matricula");
                    lin_RetIRS = FuncoesDB.cd(imp, "ValorIRS");
                    lin_DescFin = FuncoesDB.cd(imp, "DescontoFinanceiro");

                    lin_Codigo = FuncoesDB.cs(imp, "Codigo");
                    lin_PessoaDesc = FuncoesDB.cs(imp, "Descricao");
                    lin_PessoaLocalidade = FuncoesDB.cs(imp, "Local");
                    lin_PessoaMorada = FuncoesDB.cs(imp, "Morada");
                    lin_PessoaCodPostal = FuncoesDB.cs(imp, "CodPostal");
                    lin_PessoaCodPostalDesc = FuncoesDB.cs(imp, "CodPostalDesc");
                    lin_Contribuinte = FuncoesDB.cs(imp, "Contribuinte");
                    lin_TipoDesc = FuncoesDB.cs(imp, "TipoDesc");
                    lin_Deferencia = FuncoesDB.cs(imp, "Deferencia");
                    lin_Data = FuncoesDB.cs(imp, "Data");
                    // The certification note gets a fixed suffix and prints under "Emitido em" in
                    // the header.
                    lin_NotaCertificacao = FuncoesDB.cs(imp, "NotaCertificacao") + " - WEuroGest 2000";
                    FuncoesDB.ci(imp, "IvaCaixa");
                    condPag = FuncoesDB.ci(imp, "CondPag");
                    lin_TipoMovClassifica = FuncoesDB.cs(imp, "TipoMovClassifica");
                    lin_GuiaRef = FuncoesDB.cs(imp, "GuiaRef").trim();

                    lin_Carga_Morada = FuncoesDB.cs(imp, "Carga_Morada");
                    lin_Carga_CodPostal = FuncoesDB.cs(imp, "Carga_CodPostal");
                    lin_Carga_Localidade = FuncoesDB.cs(imp, "Carga_Localidade");
                    lin_Data_Inicio = FuncoesDB.cs(imp, "Data_Inicio");
                    lin_Hora_Inicio = FuncoesDB.cs(imp, "Hora_Inicio");

                    lin_Descarga_Morada = FuncoesDB.cs(imp, "Descarga_Morada");
                    lin_Descarga_CodPostal = FuncoesDB.cs(imp, "Descarga_CodPostal");
                    lin_Descarga_Localidade = FuncoesDB.cs(imp, "Descarga_Localidade");
                    lin_Data_Fim = FuncoesDB.cs(imp, "Data_Fim");
                    lin_Hora_Fim = FuncoesDB.cs(imp, "Hora_Fim");

                    lin_Observa = FuncoesDB.cs(imp, "Observa");
                    FuncoesDB.cs(imp, "AfectaCaixa");

                    // Read raw with getString, so it may be null; Cab_Fatura then prints "Emitido
                    // em: " with nothing after it.
                    lin_DataSys = imp.getString(imp.getColumnIndex("DataSys"));

                    lin_ATCUD = FuncoesDB.cs(imp, "ATCUD");
                    // The "ATCUD:" prefix is added only to a non-empty code. The result prints at
                    // y 40, just above the QR image in the header.
                    if (lin_ATCUD.trim().length() > 0)
                        lin_ATCUD = "ATCUD:" + lin_ATCUD;

                    lin_NumDocAt = FuncoesDB.cs(imp, "NumDocAT");

                    String strViaFat = this.strVia;

                    // Cab_Fatura returns 107, the column title row, and the +5 below puts the
                    // first product row at 112.
                    lInitialLinha = Cab_Fatura(strViaFat, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);

                    lInitialLinha += 5;
                    m_printer.setInicialLine(lInitialLinha);

                    // Rows stop at 200, where a carry-forward and page break are triggered. This
                    // keeps the band from 205 downward free for the footer on the last page.
                    m_printer.setJumpLine(200);
                    TotalJaLiquido = 0;
                    // Each pass draws one product row at lInitialLinha, then its wrapped
                    // extra-text rows 3 apart, then an optional per-line guia reference 4 below,
                    // and finally advances 4.
                    do {
                        //efectuar a verificacao se tem guia referenciada

                        if (processDocImpostos == 1) {
                            // In per-line mode the reference is reread for every row; otherwise
                            // the first row's value stays for the footer.
                            lin_GuiaRef = FuncoesDB.cs(imp, "GuiaRef").trim();
                        }


                        m_printer.PFont("Helvetica", 7, false, false);
                        m_printer.L(FuncoesDB.cs(imp, "Produto"), lInitialLinha, 1);

                        m_printer.PFont("Helvetica", 8, false, false);
                        m_printer.L(FuncoesDB.cs(imp, "ProdutoDesc"), lInitialLinha, 25, 62);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant), lInitialLinha, 100);
                        m_printer.L(FuncoesDB.cs(imp, "Unidade"), lInitialLinha, 102);

                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "Preco"), MainMod.config_ParamGeral.CasaDecPreco), lInitialLinha, 122);

                        // Builds the discount text from up to three percentages, skipping zeros
                        // and joining the rest with "+". For example 10, 0 and 5 give the
                        // formatted 10 and 5 joined by "+", and all zeros leave the cell empty.
                        String strDesc = "";
                        if (FuncoesDB.cd(imp, "DescontoPer1") != 0) {
                            strDesc = Funcoes.string_FDNum(FuncoesDB.cd(imp, "DescontoPer1"), 2).trim();
                        }
                        if (FuncoesDB.cd(imp, "DescontoPer2") != 0) {
                            if (strDesc.trim().length() > 0)
                                strDesc = strDesc + "+";
                            strDesc = strDesc + Funcoes.string_FDNum(FuncoesDB.cd(imp, "DescontoPer2"), 2).trim();
                        }
                        if (FuncoesDB.cd(imp, "DescontoPer3") != 0) {
                            if (strDesc.trim().length() > 0)
                                strDesc = strDesc + "+";
                            strDesc = strDesc + Funcoes.string_FDNum(FuncoesDB.cd(imp, "DescontoPer3"), 2).trim();
                        }

                        m_printer.PFont("Helvetica", 7, false, false);
                        m_printer.C(strDesc, lInitialLinha, 125, 143);

                        m_printer.PFont("Helvetica", 8, false, false);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "OutImp"), 2), lInitialLinha, 155);

                        // The IVA cell shows the rate with 2 decimals followed by the table code
                        // in brackets, so rate 23 in table 1 shows the formatted 23 followed by
                        // "[1]".
                        strDesc = Funcoes.string_FDNum(FuncoesDB.cd(imp, "IvaTaxa"), 2) + "[" + FuncoesDB.cs(imp, "IvaTabela") + "]";
                        m_printer.R(strDesc, lInitialLinha, 170);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "TotalLinha"), MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));

                        // The carried total sums each line total rounded to CasaDec, so "a
                        // Transportar" matches the sum of the printed line totals rather than the
                        // sum of the raw values.
                        TotalJaLiquido += Funcoes.double_Arredonda(FuncoesDB.cd(imp, "TotalLinha"), MainMod.config_ParamGeral.CasaDec);

                        String strTmpObs;
                        // Combined extra text for the row: the guia origin, the other-tax text,
                        // the line observation and the lot, each separated by CRLF.
                        strTmpObs = BuildObsLinha(imp, m_linhas_docImpostos);

                        m_printer.PFont("Helvetica", 6, false, false);
                        // Wraps the extra text in 6-point under the description column, 3 apart.
                        // The loop feeds back what M_Return returns until nothing is left.
                        while (strTmpObs.length() > 0) {
                            lInitialLinha = lInitialLinha + 3;
                            strTmpObs = m_printer.M_Return(strTmpObs, lInitialLinha, 25, 62, 3, false);
                            // A break can also fall inside the extra text. "a Transportar" goes 5
                            // below, the header is redrawn with "Transporte" at 112, and wrapping
                            // resumes 3 below that, at 115, without the +2 that the row-level
                            // break adds.
                            if (lInitialLinha >= m_printer.getJumpLine()) {
                                lInitialLinha += 5;
                                m_printer.PFont("Helvetica", 8, true, false);
                                m_printer.R("a Transportar ...", lInitialLinha, 155);
                                m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                                m_printer.PNP();
                                lInitialLinha = Cab_Fatura(this.strVia, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);

                                lInitialLinha += 5;
                                m_printer.PFont("Helvetica", 8, true, false);
                                m_printer.R("Transporte ...", lInitialLinha, 155);
                                m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                                m_printer.PFont("Helvetica", 6, false, false);
                            }
                        }

                        // Printed only in per-line mode, 4 below the last extra-text row.
                        if ((lin_GuiaRef.trim().length() > 0) && (processDocImpostos == 1)) {
                            lInitialLinha += 4;
                            m_printer.L("Referente a :" + lin_GuiaRef, lInitialLinha, 25);
                        }

                        lInitialLinha += 4;

                        // This is checked after every item. The carried total includes the item
                        // just printed, and "Transporte" goes 5 below the header's last line.
                        if (lInitialLinha >= m_printer.getJumpLine()) {
                            lInitialLinha += 5;
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("a Transportar ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            m_printer.PNP();
                            lInitialLinha = Cab_Fatura(this.strVia, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);
                            lInitialLinha += 5;
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("Transporte ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            // The +2 after "Transporte" puts the next row at 114. For example, a
                            // row at 196 advances to 200, its carry row prints at 205, and rows on
                            // the next page start at 114.
                            lInitialLinha += 2;
                        }
                    } while (imp.moveToNext());

                    // Other-tax rows follow all products, 4 apart. The break check runs before
                    // each row, and here "a Transportar" prints on the current row itself rather
                    // than 5 below.
                    for (DocIva docIva : m_linhas_docImpostos) {
                        lInitialLinha = lInitialLinha + 4;
                        if (lInitialLinha >= m_printer.getJumpLine()) {
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("a Transportar ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            m_printer.PNP();
                            lInitialLinha = Cab_Fatura(this.strVia, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);
                            lInitialLinha += 5;
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("Transporte ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            lInitialLinha += 2;

                        }

                        m_printer.PFont("Helvetica", 7, true, false);
                        // The code in parentheses and the exemption mention, with the IVA value at
                        // the right edge.
                        m_printer.L("(" + docIva.Codigo + ") " + docIva.MotivoIse, lInitialLinha, 25, 62);
                        m_printer.R(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                    }

                    m_printer.PFont("Helvetica", 8, false, false);
                    // The footer is anchored at the break line plus 5, which is 205, not at the
                    // last row, so it sits at the same place on the last page whatever the number
                    // of rows.
                    lInitialLinha = m_printer.getJumpLine() + 5;
                    // Document observations take at most two wrapped rows, at 205 and 208, and the
                    // second call passes true as its last flag. The boxes below then start at 208
                    // after one row, or at 211 after two rows or with no observations.
                    if (lin_Observa.trim().length() > 0) {
                        lin_Observa = m_printer.M_Return(lin_Observa, lInitialLinha, 1, (float) (m_printer.getMX() - 2), 3, false);
                        lInitialLinha = lInitialLinha + 3;
                        if (lin_Observa.trim().length() > 0) {
                            lin_Observa = m_printer.M_Return(lin_Observa, lInitialLinha, 1, (float) (m_printer.getMX() - 2), 3, true);
                            lInitialLinha = lInitialLinha + 3;
                        }
                    } else {
                        lInitialLinha = lInitialLinha + 6;
                    }

                    // Left box for the IVA summary, 90 wide and 35 tall, starting at the current
                    // line B.
                    m_printer.PBox(lInitialLinha, (float) 0, 90, 35, 1);

                    m_printer.PFont("Helvetica", 8, false, false);
                    lInitialLinha = lInitialLinha + 3;
                    m_printer.L("Taxa", lInitialLinha, 6);
                    m_printer.R("Incid\u00eancia", lInitialLinha, 48);
                    m_printer.R("Montante/Motivo Isen\u00e7\u00e3o", lInitialLinha, 87);

                    m_printer.PBox(lInitialLinha - 3, (float) 0, 90, 5, 1);
                    // Two right boxes from x 93, 35 and 30 tall, form the totals panel with a
                    // bottom band that holds Total Geral.
                    m_printer.PBox(lInitialLinha - 3, (float) 93, (float) (m_printer.getMX() - 93), 35, 1);
                    m_printer.PBox(lInitialLinha - 3, (float) 93, (float) (m_printer.getMX() - 93), 30, 1);

                    // After this -4 the line is B-1, so the totals land at these offsets from the
                    // box top B: Total Ilíquido B+4, Descontos B+9, IVA B+14, Outros Impostos
                    // B+19, Retenção B+23.5, Desconto Financeiro B+28 and Total Geral B+33.5, all
                    // inside the 35-tall panel.
                    lInitialLinha = lInitialLinha - 4;

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Total Il\u00edquido", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_Liq, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Total Descontos", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_Desc, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Total IVA", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_Iva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));


                    m_printer.PFont("Helvetica", 10, true, true);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Outros Impostos", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, true);
                    m_printer.L("(n/ suj. IVA)", lInitialLinha, 127);
                    m_printer.PFont("Helvetica", 8, false, true);
                    m_printer.R(Funcoes.string_FDNum(lin_OutImpTotSIva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 4.5f;
                    m_printer.L("Reten\u00e7\u00e3o na Fonte", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_RetIRS, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 11, true, false);

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 4.5f;
                    m_printer.L("Desconto Financeiro", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_DescFin, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 11, true, false);
                    lInitialLinha = lInitialLinha + 5.5f;
                    m_printer.L("Total Geral", lInitialLinha, 95);
                    m_printer.R(Funcoes.string_FDNum(lin_Total_Doc, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));
                    m_printer.PFont("Helvetica", 8, false, false);

                    // volta a linha de "Total Descontos" para o resumo de IVA
                    lInitialLinha = lInitialLinha - 24.5f;

                    // From B+9, one row per slot with a non-blank code, 4 apart, so six slots
                    // reach B+29 inside the 35-tall box.
                    for (DocIva docIva : lINTot) {
                        if (docIva.Codigo.trim().length() > 0) {
                            m_printer.L("[" + docIva.Codigo + "]", lInitialLinha, 3);
                            m_printer.R(Funcoes.string_FDNum(docIva.Taxa, 2) + "%", lInitialLinha, 22);
                            // The incidence is printed net of the slot discount; for example
                            // incidence 200 with discount 20 shows 180.
                            m_printer.R(Funcoes.string_FDNum((docIva.Incidencia - docIva.Desconto), MainMod.config_ParamGeral.CasaDec), lInitialLinha, 48);
                            // A zero rate shows the exemption mention in 5-point text, wrapped
                            // from x 50 starting 1 above the row with 2 between wrapped rows. Any
                            // other rate shows the IVA amount at 87.
                            if (docIva.Taxa == 0) {
                                if (docIva.MotivoIse.trim().length() > 0) {
                                    m_printer.PFont("Helvetica", 5, false, false);
                                    String strTmp = docIva.MotivoIse;
                                    float lLinhaMotivo = lInitialLinha - 1;
                                    while (strTmp.length() > 0) {
                                        strTmp = m_printer.M_Return(strTmp, lLinhaMotivo, 50, 38, 3, false);
                                        lLinhaMotivo = lLinhaMotivo + 2;
                                    }
                                    m_printer.PFont("Helvetica", 8, false, false);
                                }
                            } else {
                                m_printer.R(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, 87);
                            }
                            lInitialLinha = lInitialLinha + 4;

                        }
                    }

                    m_printer.PFont("Helvetica", 7, false, false);

                    // The transport block is fixed at 249, the break line plus 49: Carga at 249,
                    // Descarga at 253, and Matrícula at 257 when present.
                    lInitialLinha = m_printer.getJumpLine() + 49;

                    m_printer.L("Carga:", lInitialLinha, 0);
                    m_printer.L(lin_Data_Inicio, lInitialLinha, 13);
                    m_printer.L(lin_Hora_Inicio, lInitialLinha, 26);
                    m_printer.L(lin_Carga_Morada + " " + lin_Carga_CodPostal + " " + lin_Carga_Localidade, lInitialLinha, 34);

                    // When present, the AT code takes the right side of the Carga row. Only
                    // without it, and outside per-line mode, does the footer guia reference go
                    // there.
                    if (ATDocCodeId.trim().length() > 0) {
                        m_printer.R("C\u00f3digo de Identifica\u00e7\u00e3o AT:" + ATDocCodeId, lInitialLinha, m_printer.getMX());
                    } else if ((lin_GuiaRef.trim().length() > 0) && (processDocImpostos == 0)) {
                        m_printer.R("Referente a :" + lin_GuiaRef, lInitialLinha, m_printer.getMX() - 1);
                    }

                    lInitialLinha = lInitialLinha + 4;
                    m_printer.L("Descarga:", lInitialLinha, 0);
                    m_printer.L(lin_Data_Fim, lInitialLinha, 13);
                    m_printer.L(lin_Hora_Fim, lInitialLinha, 26);
                    m_printer.L(lin_Descarga_Morada + " " + lin_Descarga_CodPostal + " " + lin_Descarga_Localidade, lInitialLinha, 34);
                    // Atribuicoes fills the right side of the Descarga row when non-blank.
                    if (Atribuicoes.trim().length() > 0) {
                        m_printer.R("Referente a :" + Atribuicoes, lInitialLinha, m_printer.getMX());
                    }

                    // The extra 4 is added when there is a registration or an AT code, though only
                    // the registration prints a row. With an AT code alone, the following note
                    // moves from 257 to 261.
                    if ((lin_Matricula.trim().length() > 0) || (ATDocCodeId.trim().length() > 0)) {
                        lInitialLinha += 4;
                        if (lin_Matricula.trim().length() > 0) {
                            m_printer.L("Matricula:", lInitialLinha, 0);
                            m_printer.L(lin_Matricula, lInitialLinha, 13);
                        }
                    }

                    lInitialLinha += 4;

                    // docNaoServeDeFactura decides from the type classification whether the
                    // disclaimer row prints.
                    if (MainMod.docNaoServeDeFactura(lin_TipoMovClassifica)) {
                        m_printer.L("ESTE DOCUMENTO N\u00c3O SERVE DE FATURA", lInitialLinha, 0);
                    }


                    lInitialLinha += 6;

                    lInitialLinha += 3;

                    // Page numbers go 9 below the disclaimer row, at 266 when there is no extra
                    // row and at 270 with it. This sets them again after Cab_Fatura's 268, and the
                    // DC144 text starts on that same row.
                    m_printer.setPrintPageNumbers(true, "P\u00e1gina: {#pn}/{#pc}", lInitialLinha, (float) (m_printer.getMX()), 2);

                    //Imprime Informação DC144

                    sqStr = MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao;

                    // The configured DC144 information wraps 3 apart from there; empty text prints
                    // nothing.
                    while (sqStr.length() > 0) {
                        sqStr = m_printer.M_Return(sqStr, lInitialLinha, 0, 100, 3, false);
                        lInitialLinha = lInitialLinha + 3;
                    }
                }
                try {
                    // A failure while closing the cursor is also recorded as this copy's error.
                    imp.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    m_LastError = e.getMessage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while drawing keeps what was already drawn; the message goes to
            // m_LastError and the caller still ends the file.
            m_LastError = e.getMessage();
        } finally {
            if (db_empresa.Database().isOpen()) {
                db_empresa.close();
            }
        }
    }

	//
	// Monta o texto de observações de uma linha: guia de referência, outros impostos, observações e lote/validade
	//
	private String BuildObsLinha(Cursor cLin, ArrayList<DocIva> listIva) {
		String strObs;
		// The first part is "Referente à <TipoGuia> n.º <NumGuia> de <DataGuia>" when the line
		// comes from a guia; for example TipoGuia "GR" with NumGuia "5" gives "Referente à GR n.º
		// 5 de <DataGuia>".
		if (!FuncoesDB.cs(cLin,"TipoGuia").trim().equals("")) {
			strObs = "Referente \u00e0 " + FuncoesDB.cs(cLin,"TipoGuia") + " n.\u00ba " + FuncoesDB.cs(cLin,"NumGuia")
					+ " de " + FuncoesDB.cs(cLin,"DataGuia");
		} else {
			strObs = "";
		}
		if (!FuncoesDB.cs(cLin,"OutrosImpLinha").trim().equals("")) {
			// Each later part is preceded by CRLF only when something came before, so the result
			// never starts with a line break.
			if (strObs.trim().length()>0) strObs = strObs + "\r\n";
			String outrosImp = FuncoesDB.cs(cLin,"OutrosImpLinha");
			// retira o motivo de isenção do IVA quando já está resumido nos outros impostos
			for (int n = 0; n < listIva.size(); n++) {
				if (listIva.get(n).ResIvaOutrosImp && listIva.get(n).MotivoIse.trim().length()>0) {
					outrosImp = outrosImp.replace(" IVA: [" + listIva.get(n).MotivoIse + "]", "").replace("\r\n\r\n", "\r\n");
				}
			}
			// A trailing CRLF is cut, so the join with the next part does not leave an empty row.
			strObs = strObs + (outrosImp.endsWith("\r\n") ? outrosImp.substring(0, outrosImp.length() - 2) : outrosImp);
		}
		if (!FuncoesDB.cs(cLin,"ObsLinha").trim().equals("")) {
			if (strObs.trim().length()>0) strObs = strObs + "\r\n";
			strObs = strObs + FuncoesDB.cs(cLin,"ObsLinha").trim();
		}
		// The lot text is added only when config_ImpLote is 1 and the line has a lot. The validity
		// date follows after two spaces only when config_ImpLote_DtValidade is 1 and the date is
		// present. This part always comes last, and the method returns from this branch.
		if (MainMod.config_ImpLote == 1 && !FuncoesDB.cs(cLin,"Lote").trim().equals("")) {
			String strLote = (strObs.trim().length()>0 ? strObs + "\r\n" : strObs) + "Lote: " + FuncoesDB.cs(cLin,"Lote").trim();
			if (MainMod.config_ImpLote_DtValidade == 1 && FuncoesDB.cs(cLin,"DataValidade").trim().length()>0) {
				return strLote + "  Validade: " + FuncoesDB.cs(cLin,"DataValidade").trim();
			}
			return strLote;
		}
		// An empty result means no extra rows, and the callers' wrap loops then do nothing.
		return strObs;
	}

	//
	// Imprime o recibo pelo tipo, num e ano, na via indicada
	//
    private void ImprimeRecibo0(String Tipo, String Num, String Ano, int nVia) {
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
	        // The query below returns one row per settled document. The recibo header is
	        // left-joined to its LinRec lines, and each line to the settled MovCliente (MC) and
	        // its type (TM), with the header columns repeated. The joins are outer, so a recibo
	        // with no lines still returns its header row once. Amounts are rounded to 4 decimals
	        // in SQL.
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
            	// Desconto feeds the early-payment line in the header. TotalDoc, read just above,
            	// is the value received, which Cab_Recibo prints in figures and in words.
            	Desconto =  FuncoesDB.cd(cRec,"Desconto");
            	Codigo =  	FuncoesDB.cs(cRec,"Codigo");
            	// Name, address, postal description, type and attention line pass through
            	// string_TiraAcentos before printing; code, NIF, locality and postal code do not.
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
        		// Cab_Recibo returns 130 and the +1 makes it 131; each row first adds 4, so the
        		// first settled document prints at 135.
        		m_printer.setInicialLine(i);
        		// Rows break at 230, which keeps them above the observations box Cab_Recibo draws
        		// at 246.
        		m_printer.setJumpLine(230f);
        		//
    	       	Double Valor=0.0;
    	       	//
   				do { 
    				// The +4 comes before the break test, so a row that would land at 230 or
    				// beyond triggers the carry-forward instead of printing there.
    				i+=4;
    				// On a break, "a Transportar" prints on the row itself with the total of the
    				// rows already drawn. After the new page's header, +1 and +4 put "Transporte"
    				// at 135, and +4 more puts the pending row at 139.
    				if (i>=m_printer.getJumpLine()) { 
    										m_printer.PFont("Helvetica", 8, true, false);
    										m_printer.R("a Transportar ...", i, 149.0f);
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
						// The columns follow Cab_Recibo's headings: the type description of the
						// settled document, its AT number, its date, its total, its open balance
						// (Por Pagar) and the value this recibo pays.
						m_printer.L(FuncoesDB.cs(cRec,"FaturaDesc"), i, 1f);
				    	m_printer.C(FuncoesDB.cs(cRec,"NumDocAtFatura"), i, 40f, 73f);
				    	m_printer.C(FuncoesDB.cs(cRec,"DataFatura"), i, 73f, 91f);
			 			m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cRec,"TotalFatura"), MainMod.config_ParamGeral.CasaDec), i, 119.0f);
			 			//
			 			m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cRec,"SaldoDoc"), MainMod.config_ParamGeral.CasaDec), i, 149.0f);
			 				    	
   			    	m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cRec,"Avalor"), MainMod.config_ParamGeral.CasaDec), i, m_printer.getMX()-2.0f);

				    // Only a row drawn without an exception adds to the carried total. A failing
				    // row is skipped by the empty catch, may be partly drawn, and leaves Valor
				    // unchanged.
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
			if (DBc.Database().isOpen()) DBc.close();
		}
	}

    /**
     * Draws the invoice header and the item column titles, as Cab_Encomenda does, and returns the
     * Y of the column title row, 107; callers add their own gap before the first item.
     */
    private float Cab_Fatura(
            String pTitulo,
            String pCampo1, // Código do cliente
            String pCampo2, // Deferência
            String pCampo4, // Nome
            String pCampo5, // Morada
            String pCampo6, // Localidade
            String pCampo7, // Código postal
            String pCampo8, // Descrição do código postal
            String pCampo9, // NIF DO CLIENTE
            int pCondPag,   // Condição de pagamento (dias)
            String pCampo11,// Tipo
            String pCampo12,// Tipo de Movimento
            String pCampo13,// Número
            String pCampo14,// Campo com Data
            String pCampo15,// Nota de certificação
            String pCampo16,// Emitido em
            String pTipoMovClassifica,
            int pVia,
            String pQRCode, // Texto do QRCode
            String pQRCond, // Texto impresso junto ao QRCode
            String pCampo20)// Número do documento
    {
        m_printer.PFont("Helvetica", 14, true, false);
        m_printer.L(MainMod.config_Armazem.Linha1, 0, 0);
        m_printer.PFont("Helvetica", 14, true, true);
        m_printer.R(pTitulo, 0, m_printer.getMX());
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(MainMod.config_Armazem.Linha2, 5, 0);
        m_printer.L(MainMod.config_Armazem.Linha3, 10, 0);
        m_printer.L(MainMod.config_Armazem.Linha4, 15, 0);
        m_printer.L(MainMod.config_Armazem.Linha5, 20, 0);
        m_printer.L(MainMod.config_Armazem.Linha6, 25, 0);
        m_printer.L(MainMod.config_Armazem.Linha7, 30, 0);

        // Corner marks around the client address block. pLine takes two (y, x) points, as the
        // horizontal rules such as pLine(263, 0, 263, MX) elsewhere show, so these draw corners at
        // x 88 and at the right edge, at y 35 and y 71.
        m_printer.pLine(71,  m_printer.getMX() - 5, 71,  m_printer.getMX(), 1);
        m_printer.pLine(71,  m_printer.getMX(), 68,  m_printer.getMX(), 1);
        m_printer.pLine(68, 88, 71, 88, 1);//cantos
        m_printer.pLine(71, 88, 71, 93, 1);

        m_printer.pLine(35,   m_printer.getMX() - 5, 35,  m_printer.getMX(), 1);
        m_printer.pLine(35,   m_printer.getMX(), 38,   m_printer.getMX(), 1);
        m_printer.pLine(35, 88,  38, 88, 1);//cantos
        m_printer.pLine(35, 88,  35, 93, 1);

        // The QR image goes at y 42 on the left edge, and pQRCond, the "ATCUD:" text, goes just
        // above it at 40.
        m_printer.PrintImage(42, 0, Funcoes.GeraQRCode(pQRCode, 106, 106, 0, 0));
        m_printer.L(pQRCond, 40, 0);

        m_printer.PFont("Helvetica", 10, false, false);
        // Client block at x 90: attention line at 41, name at 47 in 11-point bold, address at 56,
        // locality at 61, and postal code at 66 with its description at x 108.
        m_printer.L(pCampo2, 41, 90);
        m_printer.PFont("Helvetica", 11, true, false);
        m_printer.L(pCampo4, 47, 90);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(pCampo5, 56, 90);
        m_printer.L(pCampo6, 61, 90);
        m_printer.L(pCampo7, 66, 90);
        m_printer.L(pCampo8, 66, 108);

        m_printer.PFont("Helvetica", 8, false, false);
        // Null-safe, because callers pass DataSys as read with getString.
        m_printer.L("Emitido em: " + (pCampo16 == null ? "" : pCampo16), 83, 0);
        m_printer.L(pCampo15, 86, 0);

        m_printer.PFont("Helvetica", 8, true, false);
        // Three nested full-width boxes from 88, 8, 15 and 20 tall, form the label strip, the
        // value row and a lower strip, and the column boxes split the 15-tall row. Labels print at
        // 93 and values at 101.
        m_printer.PBox(88, 0,  m_printer.getMX(), 8, 1);
        m_printer.PBox(88, 0,  m_printer.getMX(), 15, 1);
        m_printer.PBox(88, 0,  m_printer.getMX(), 20, 1);
        m_printer.PBox(88, 0, 24, 15, 1);
        m_printer.C("Cód. Cliente", 93, 00, 24);
        m_printer.PFont("Helvetica", 8, false, false);
        // A code longer than 10 characters after trimming is masked with ten X's so it stays
        // within the 24-wide box.
        if (pCampo1.trim().length() > 10) {
            m_printer.C("XXXXXXXXXX", 101, 00, 24);
        } else {
            m_printer.C(pCampo1, 101, 00, 24);
        }
        m_printer.PFont("Helvetica", 8, true, false);

        m_printer.PBox(88, 24, 25, 15, 1);
        m_printer.C("Contribuinte", 93, 24, 49);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo9, 101, 24, 49);

        m_printer.PBox(88, 49, 20, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Data", 93, 49, 69);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo14, 101, 49, 69);

        // Same boxes as the order; the payment condition takes the place of the predicted date.
        m_printer.PBox(88, 69, 19, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Cond. Pag.", 93, 69, 88);
        m_printer.PFont("Helvetica", 8, false, false);
        // 0 shows "Pronto" and any other count shows "<n> dias"; for example 30 gives "30 dias".
        m_printer.C(pCondPag == 0 ? "Pronto" : pCondPag + " dias", 101, 69, 88);

        m_printer.PBox(88, 88, 55, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Tipo de Movimento", 93, 88, 143);
        m_printer.C(pCampo12, 101, 88, 143);

        m_printer.PBox(88, 143,  m_printer.getMX() - 143, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Número", 93, 143,  m_printer.getMX());
        m_printer.PFont("Helvetica", 7, false, false);
        // The Número box shows pCampo20, which callers fill with the AT document number, not the
        // internal number.
        m_printer.C(pCampo20, 101, 143,  m_printer.getMX());

        float PosAtualY;
        m_printer.PFont("Helvetica", 9, true, false);
        PosAtualY = 107;
        m_printer.L("Produto", PosAtualY, 1);
        m_printer.L("Descrição", PosAtualY, 25);
        m_printer.R("Quant.", PosAtualY, 100);
        m_printer.R("Preço", PosAtualY, 122);
        m_printer.R("Descontos", PosAtualY, 142);
        m_printer.R("O.Imp.", PosAtualY, 155);
        m_printer.R("% IVA", PosAtualY, 170);
        // Column titles at 107. The x positions match the row printing in ImprimeFatura0 and
        // ImprimeFObra0: quantity at 100, price at 122, other taxes at 155, IVA at 170 and the
        // total at the right edge.
        m_printer.R("Total", PosAtualY,  m_printer.getMX() - 1);

        m_printer.PFont("Helvetica", 10, false, false);
        // Every header sets page numbers at 268; ImprimeFatura0's footer sets them again lower
        // down.
        m_printer.setPrintPageNumbers(true, "Página: {#pn}/{#pc}", 268,  m_printer.getMX(), 2);
        return PosAtualY;
    }

    /**
     * Draws the recibo header, the amount received in figures and in words, the frame of the
     * settled-documents table and the observations box. It returns 130, the column title row when
     * the amount in words fits on one line.
     */
    private float Cab_Recibo(
            String pTitulo,
            String pCampo1, // Código do cliente
            String pCampo2,
            String pCampo4,
            String pCampo5,
            String pCampo6,
            String pCampo7,
            String pCampo8,
            String pCampo9, // NIF DO CLIENTE
            String pCampo10,
            String pCampo11,// Tipo de Movimento
            String pCampo12,
            String pCampo13,// Campo com Data
            String pCampo14,
            double pCampo15,// Valor recebido
            String pCampo16,// Observações
            String pCampo17,// Texto do QRCode
            String pQRCond, // Texto impresso junto ao QRCode
            String pCampo19,// Número do documento
            double pCampo20)// Desconto P.P.
    {
        float PosAtualY = 0;
        m_printer.PFont("Helvetica", 14, true, false);
        m_printer.L(MainMod.config_Armazem.Linha1, 0, 00);
        m_printer.PFont("Helvetica", 14, true, true);
        m_printer.R(pTitulo, PosAtualY, m_printer.getMX());
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(MainMod.config_Armazem.Linha2, 5, 0);
        m_printer.L(MainMod.config_Armazem.Linha3, 10, 0);
        m_printer.L(MainMod.config_Armazem.Linha4, 15, 0);
        m_printer.L(MainMod.config_Armazem.Linha5, 20, 0);
        m_printer.L(MainMod.config_Armazem.Linha6, 25, 0);
        m_printer.L(MainMod.config_Armazem.Linha7, 30, 0);

        m_printer.pLine(71,  m_printer.getMX() - 5, 71,  m_printer.getMX(), 1);
        m_printer.pLine(71,  m_printer.getMX(), 68,  m_printer.getMX(), 1);
        m_printer.pLine( 68, 88,  71, 88, 1); //cantos
        m_printer.pLine(71, 88,  71, 93, 1);

        m_printer.pLine(35,   m_printer.getMX() - 5, 35,  m_printer.getMX(), 1);
        m_printer.pLine(35,   m_printer.getMX(), 38,   m_printer.getMX(), 1);
        m_printer.pLine( 35, 88,  38, 88, 1); //cantos
        m_printer.pLine(35, 88,  35, 93, 1);


        m_printer.PrintImage(42, 0,
                Funcoes.GeraQRCode(
                        pCampo17,
                        106, 106,
                        0,
                        0));
        m_printer.L(pQRCond, 40, 0);

        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.L(pCampo14, 83, 0);

        m_printer.PFont("Helvetica",10, false, false);
        m_printer.L(pCampo2, 41, 90);
        m_printer.PFont("Helvetica",11, true, false);
        m_printer.L(pCampo4, 47, 90);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.L(pCampo5, 56, 90);
        m_printer.L(pCampo6, 61, 90);
        m_printer.L(pCampo7, 66, 90);
        m_printer.L(pCampo8, 66, 108);

        m_printer.PFont("Helvetica",8, true, false);
        m_printer.PBox(88, 0,  m_printer.getMX(), 8, 1);
        m_printer.PBox(88, 0,  m_printer.getMX(), 15, 1);
        m_printer.PBox(88, 0, 24, 15, 1);
        m_printer.C("Cód. Cliente", 93, 00, 24);
        m_printer.PFont("Helvetica",8, false, false);
        // The same 10-character masking as Cab_Fatura, with its own mask text.
        if (pCampo1.trim().length() > 10) {
            m_printer.C("XXXXXXXXXx", 101, 00, 24);
        } else {
            m_printer.C(pCampo1, 101, 00, 24);
        }
        m_printer.PFont("Helvetica",8, true, false);
        m_printer.PBox(88, 24, 25, 15, 1);
        m_printer.C("Contribuinte", 93, 24, 49);
        m_printer.PFont("Helvetica",8, false, false);
        m_printer.C(pCampo9, 101, 24, 49);

        m_printer.PBox(88, 49, 20, 15, 1);
        m_printer.PFont("Helvetica",8, true, false);
        m_printer.C("Data", 93, 49, 69);
        m_printer.PFont("Helvetica",8, false, false);
        m_printer.C(pCampo13, 101, 49, 69);

        // There is no payment-condition box here: the movement type spans 69 to 153 and the number
        // box starts at 153.
        m_printer.PBox(88, 69, 84, 15, 1);
        m_printer.PFont("Helvetica",8, true, false);
        m_printer.C("Tipo de Movimento", 93, 69, 153);
        m_printer.C(pCampo11, 101, 69, 153);

        m_printer.PBox(88, 153,  m_printer.getMX() - 153, 15, 1);
        m_printer.PFont("Helvetica",8, true, false);
        m_printer.C("Número", 93, 153,  m_printer.getMX());
        m_printer.PFont("Helvetica",8, false, false);
        m_printer.C(pCampo19, 101, 153,  m_printer.getMX());

        m_printer.PFont("Helvetica",11, false, false);
        // The received value prints with 2 decimals whatever CasaDec is. The early-payment
        // discount prints only when non-zero, uses CasaDec, and sits at the right edge.
        m_printer.L("Recebemos de V. Exas. o valor de " + Funcoes.string_FDNum(pCampo15, 2) + " EUR ", 110, 1);
        if (pCampo20 != 0) {
            m_printer.R("Desconto P.P.: " + Funcoes.string_FDNum(pCampo20, MainMod.config_ParamGeral.CasaDec), 110, m_printer.getMX());
        }

        String mValorPorextenso;
        PosAtualY = 115;
        // The amount in words comes from string_Extenso and wraps in 8-point, 3 apart, starting at
        // 115.
        mValorPorextenso = Funcoes.string_Extenso(pCampo15, "EUROS", "M");
        m_printer.PFont("Helvetica",8, false, false);
        while (mValorPorextenso.trim().length() > 0) {
            mValorPorextenso = m_printer.M_Return(mValorPorextenso, PosAtualY, 20, m_printer.getMX() - 20, 3, false);
            PosAtualY += 3;
        }

        m_printer.PFont("Helvetica",11, false, false);
        // With one line of words the trace is 115 → 118, heading at 122, table top at 126 and
        // column titles at 130, which matches the returned 130. Each extra line of words moves the
        // table down 3, while the return stays 130.
        PosAtualY += 4;
        m_printer.L("Referente ao(s) seguinte(s) documentos(s)", PosAtualY, 1);
        PosAtualY += 4;
        m_printer.PFont("Helvetica",10, false, false);
        // Each column is a 6-tall title box over a 120-tall body box: Documento 0–40, Número
        // 40–73, Data 73–91, Total Doc. 91–121, Por Pagar 121–151, and Valor Pago from 151 to the
        // right edge.
        m_printer.PBox(PosAtualY, 0, 40, 6, 1);
        m_printer.PBox(PosAtualY, 0, 40, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        PosAtualY += 4;
        m_printer.L("Documento", PosAtualY, 1);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 40, 33, 6, 1);
        m_printer.PBox(PosAtualY - 4, 40, 33, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Número", PosAtualY, 40, 73);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 73, 18, 6, 1);
        m_printer.PBox(PosAtualY - 4, 73, 18, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Data", PosAtualY, 73, 91);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 91, 30, 6, 1);
        m_printer.PBox(PosAtualY - 4, 91, 30, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Total Doc.", PosAtualY, 91, 121);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 121, 30, 6, 1);
        m_printer.PBox(PosAtualY - 4, 121, 30, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Por Pagar", PosAtualY, 121, 151);
        m_printer.PFont("Helvetica",10, false, false);
        m_printer.PBox(PosAtualY - 4, 151,  m_printer.getMX() - 151, 6, 1);
        m_printer.PBox(PosAtualY - 4, 151,  m_printer.getMX() - 151, 120, 1);
        m_printer.PFont("Helvetica",10, true, false);
        m_printer.C("Valor Pago", PosAtualY, 151,  m_printer.getMX());

        m_printer.PFont("Helvetica",10, false, false);
        // Observations box at 246, 16 tall, below the 230 break line that the rows respect.
        m_printer.PBox(246, 00,  m_printer.getMX(), 16, 1);
        m_printer.PFont("Helvetica",9, true, false);
        m_printer.L("Observações", 250, 1);
        m_printer.PFont("Helvetica",9, false, false);
        boolean mPUltLinha = false;
        String mValor = pCampo16;
        int mLinhaAtual = 1;
        PosAtualY = 254;
        // no máximo 4 linhas de observações; a última é marcada como final
        while (mValor.trim().length() > 0) {
            if (mLinhaAtual > 3) {
                mPUltLinha = true;
            }
            mValor = m_printer.M_Return(mValor, PosAtualY, 2, m_printer.getMX() - 1, 3, mPUltLinha);
            PosAtualY += 4;
            if (mPUltLinha) {
                break;
            }
            mLinhaAtual++;
        }

        // Closing rule at 265, and page numbers at 268.
        m_printer.pLine(265, 00, 265,  m_printer.getMX(), 1);
        m_printer.setPrintPageNumbers(true, "Página: {#pn}/{#pc}", 268,  m_printer.getMX(), 2);

        // Fixed return; the table's title row is actually at 130 only when the words fit on one
        // line.
        return 130;
    }

    /**
     * Order header with the same geometry as Cab_Fatura and the same return, 107. Callers pass
     * DataPrevEntrega as pCampo10, shown in the Data Prev. box, the QR text as pQRCond, the ATCUD
     * text as pCampo19 and the AT number as pCampo20.
     */
    private float Cab_Encomenda(
            String pTitulo,
            String pCampo1,// Código do cliente
            String pCampo2,
            String pCampo4,
            String pCampo5,
            String pCampo6,
            String pCampo7,
            String pCampo8,
            String pCampo9,// NIF DO CLIENTE
            String pCampo10,// Data Prevista
            String pCampo11,
            String pCampo12,// Tipo de Movimento
            String pCampo13,
            String pCampo14,// Campo com Data
            String pCampo15,
            String pCampo16,// Emitido em
            int pCampo17,
            String pQRCond, // Texto do QRCode
            String pCampo19,// Texto impresso junto ao QRCode
            String pCampo20)// O numero de Encomenda
    {
        m_printer.PFont("Helvetica", 14, true, false);
        m_printer.L(MainMod.config_Armazem.Linha1, 0, 0);
        m_printer.PFont("Helvetica", 14, true, true);
        m_printer.R(pTitulo, 0, m_printer.getMX());
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(MainMod.config_Armazem.Linha2, 5, 0);
        m_printer.L(MainMod.config_Armazem.Linha3, 10, 0);
        m_printer.L(MainMod.config_Armazem.Linha4, 15, 0);
        m_printer.L(MainMod.config_Armazem.Linha5, 20, 0);
        m_printer.L(MainMod.config_Armazem.Linha6, 25, 0);
        m_printer.L(MainMod.config_Armazem.Linha7, 30, 0);

        m_printer.pLine(71,  m_printer.getMX() - 5, 71,  m_printer.getMX(), 1);
        m_printer.pLine(71,  m_printer.getMX(), 68,  m_printer.getMX(), 1);

        m_printer.pLine(68, 88, 71, 88, 1);//cantos
        m_printer.pLine(71, 88, 71, 93, 1);


        m_printer.pLine(35,   m_printer.getMX() - 5, 35,  m_printer.getMX(), 1);
        m_printer.pLine(35,   m_printer.getMX(), 38,   m_printer.getMX(), 1);
        m_printer.pLine(35, 88,  38, 88, 1);//cantos
        m_printer.pLine(35, 88,  35, 93, 1);

        // Here pQRCond is the text encoded in the QR image and pCampo19 is the text printed above
        // it.
        m_printer.PrintImage(42, 0,
                Funcoes.GeraQRCode(
                        pQRCond,
                        106, 106,
                        0,
                        0));
        m_printer.L(pCampo19, 40, 0);

        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(pCampo2, 41, 90);
        m_printer.PFont("Helvetica", 11, true, false);
        m_printer.L(pCampo4, 47, 90);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(pCampo5, 56, 90);
        m_printer.L(pCampo6, 61, 90);
        m_printer.L(pCampo7, 66, 90);
        m_printer.L(pCampo8, 66, 108);

        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.L("Emitido em: " + pCampo16, 83, 0);
        // For orders the certification line always carries the notice that the document does not
        // serve as a fatura.
        m_printer.L(pCampo15 + " (Este documento não serve de fatura)" , 86, 0);

        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.PBox(88, 0,  m_printer.getMX(), 8, 1);
        m_printer.PBox(88, 0,  m_printer.getMX(), 15, 1);
        m_printer.PBox(88, 0,  m_printer.getMX(), 20, 1);
        m_printer.PBox(88, 0, 24, 15, 1);
        m_printer.C("Cód. Cliente", 93, 00, 24);
        m_printer.PFont("Helvetica", 8, false, false);
        if (pCampo1.trim().length() > 10) {
            m_printer.C("XXXXXXXXXX", 101, 00, 24);
        } else {
            m_printer.C(pCampo1, 101, 00, 24);
        }
        m_printer.PFont("Helvetica", 8, true, false);

        m_printer.PBox(88, 24, 25, 15, 1);
        m_printer.C("Contribuinte", 93, 24, 49);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo9, 101, 24, 49);

        m_printer.PBox(88, 49, 20, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Data", 93, 49, 69);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo14, 101, 49, 69);

        m_printer.PBox(88, 69, 19, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Data Prev.", 93, 69, 88);
        m_printer.PFont("Helvetica", 8, false, false);
        m_printer.C(pCampo10, 101, 69, 88);

        m_printer.PBox(88, 88, 55, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Tipo de Movimento", 93, 88, 143);
        m_printer.C(pCampo12, 101, 88, 143);

        m_printer.PBox(88, 143,  m_printer.getMX() - 143, 15, 1);
        m_printer.PFont("Helvetica", 8, true, false);
        m_printer.C("Número", 93, 143,  m_printer.getMX());
        m_printer.PFont("Helvetica", 7, false, false);
        m_printer.C(pCampo20, 101, 143,  m_printer.getMX());

        float PosAtualY;
        m_printer.PFont("Helvetica", 9, true, false);
        PosAtualY = 107;
        m_printer.L("Produto", PosAtualY, 1);
        m_printer.L("Descrição", PosAtualY, 25);
        m_printer.R("Quant.", PosAtualY, 100);
        m_printer.R("Preço", PosAtualY, 122);
        m_printer.R("Descontos", PosAtualY, 142);
        m_printer.R("O.Imp.", PosAtualY, 155);
        m_printer.R("% IVA", PosAtualY, 170);
        m_printer.R("Total", PosAtualY,  m_printer.getMX() - 1);

        m_printer.PFont("Helvetica", 10, false, false);

        // A rule at 263 above the page numbers at 268, which Cab_Fatura does not draw.
        m_printer.pLine(263, 00, 263,  m_printer.getMX(), 1);
        m_printer.setPrintPageNumbers(true, "Página: {#pn}/{#pc}", 268,  m_printer.getMX(), 2);
        return PosAtualY;
    }

    /**
     * Draws one copy of an order from MovEnc and MovEncLin with the fatura-like layout: rows with
     * carried totals, then a fixed footer with totals and observations. pPrintMode is the via
     * number. It does not end the file.
     */
    private void ImprimeEncomenda0(String Tipo, String Numero, String Ano, int pPrintMode )
    {
        double Valor = 0.0D,Desconto = 0.0D,Iva = 0.0D,OutImpTotSIva = 0.0D,TotalDoc = 0.0D;
        String comando = "", CodAux = "";
        float Y = 0.0F;

        // Runs on the "E" side before the query, which reads
        // ImpDocImpostosMovProduto.StringImprime for each line as OutrosImpLinha.
        MainMod.PrepImpDocImpostosMovProduto(m_ctx,"E",Tipo,Numero,Ano);

        m_LastError = "";

        m_printer.setMargens(10.0f, 10.0f, 17.0f, 6.0f);

        Y = 0.0F;

        DB_Empresa viewEmpresa = null;
        viewEmpresa = new DB_Empresa( m_ctx, MainMod.DB_EmpresaName);
        viewEmpresa.open();

        try {

            // Same shape as the fatura query: one row per order line with the header columns
            // repeated. TotalLinha is the line net plus IVA plus other taxes with their IVA, and
            // ValImpostosMovProduto is the tax part alone. The inner joins to v_TabPostal and
            // TabTipoMov drop the whole document when either lookup misses, and the transport
            // columns are coalesced to ''.
            comando = "Select MovEnc.NumRegisto, MovEnc.DataSys, MovEnc.Codigo, MovEnc.Descricao, " +
                    "MovEnc.Deferencia, MovEnc.Morada,IfNull(MovEnc.ATCUD,'') as ATCUD, ifnull(MovEnc.QRCode,'') as QRCode, " +
                    "ifnull(MovEnc.NumDocAT,'') as NumDocAT,MovEnc.Local, MovEnc.CodPostal, " +
                    "v_TabPostal.Descricao as CodPostalDesc , MovEnc.Contribuinte,MovEnc.Data, MovEnc.Tipo, " +
                    "TabTipoMov.Descricao As TipoDesc, TabTipoMov.TipoMovClassifica," +
                    "TabTipoMov.AutoFacturacao, MovEnc.Numero, MovEnc.DataPrevEntrega, " +

                    "MovEnc.TabIva1, MovEnc.TabIva2, MovEnc.TabIva3, MovEnc.TabIva4, MovEnc.TabIva5, MovEnc.TabIva6," +
                    "MovEnc.TaxIva1, MovEnc.TaxIva2, MovEnc.TaxIva3, MovEnc.TaxIva4, MovEnc.TaxIva5, MovEnc.TaxIva6," +
                    "MovEnc.Valor1, MovEnc.Valor2, MovEnc.Valor3, MovEnc.Valor4, MovEnc.Valor5, MovEnc.Valor6," +
                    "MovEnc.ValIva1, MovEnc.ValIva2, MovEnc.ValIva3, MovEnc.ValIva4, MovEnc.ValIva5, MovEnc.ValIva6," +
                    "MovEnc.Desconto1, MovEnc.Desconto2, MovEnc.Desconto3, MovEnc.Desconto4, MovEnc.Desconto5, MovEnc.Desconto6," +

                    "IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse," +
                    "IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse," +
                    "IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse," +
                    "IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse," +
                    "IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse," +
                    "IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse," +

                    "MovEnc.Valor, MovEnc.Desconto, MovEnc.Iva, MovEnc.TotalDoc, MovEnc.NotaCertificacao, " +
                    "IfNull(TabVendedor.Descricao,'') as VendedorDesc," +
                    "MovEnc.Observa, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, " +

                    "IfNull(DadosTransporte.Carga_Morada,'') as Carga_Morada," +
                    "IfNull(DadosTransporte.Carga_CodPostal,'') as Carga_CodPostal, " +
                    "IfNull(DadosTransporte.Carga_Localidade,'') as Carga_Localidade," +
                    "IfNull(DadosTransporte.Data_Inicio,'') as Data_Inicio," +
                    "IfNull(DadosTransporte.Hora_Inicio,'') as Hora_Inicio," +
                    "IfNull(DadosTransporte.Descarga_Morada,'') as Descarga_Morada, " +
                    "IfNull(DadosTransporte.Descarga_CodPostal,'') as Descarga_CodPostal," +
                    "IfNull(DadosTransporte.Descarga_Localidade,'') as Descarga_Localidade, " +
                    "IfNull(DadosTransporte.Data_Fim,'') as Data_Fim, " +
                    "IfNull(DadosTransporte.Hora_Fim,'') as Hora_Fim," +
                    "MovEncLin.Codigo as Produto, MovEncLin.Descricao as ProdutoDesc, MovEncLin.QuantNormal, " +
                    "MovEncLin.PrecoAplicado," +
                    "MovEncLin.ObsLinha, MovEncLin.Preco, MovEncLin.TotalDesconto as TotDescPro, MovEncLin.IvaTaxa, MovEncLin.ValorIva as ValorIvaPro," +
                    "MovEncLin.ValorIliq , MovEncLin.IvaTabela, " +
                    "MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, " +

                    " MovEncLin.ValorIliq-MovEncLin.TotalDesconto+MovEncLin.ValorIva + IfNull("+
                    "(Select Sum(ImpostosMovProduto.Imposto + ImpostosMovProduto.ValorIva) from ImpostosMovproduto"+
                    " where ImpostosMovProduto.Tipo=MovEncLin.Tipo and ImpostosMovProduto.Numero=MovEncLin.Numero and"+
                    " ImpostosMovProduto.Ano=MovEncLin.Ano and ImpostosMovProduto.Identifica=MovEncLin.Identifica),0) as TotalLinha,"+

                    " IfNull( "+
                    "(Select Sum(ImpostosMovProduto.Imposto) from ImpostosMovproduto"+
                    " where ImpostosMovProduto.Tipo=MovEncLin.Tipo and ImpostosMovProduto.Numero=MovEncLin.Numero and"+
                    " ImpostosMovProduto.Ano=MovEncLin.Ano and ImpostosMovProduto.Identifica=MovEncLin.Identifica),0) as ValImpostosMovProduto, "+

                    " IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, "+

                    " IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4 + " +
                    "IMTerc.IncidIVA5 + IMTerc.IncidIVA6)) " +
                    "from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovEnc.Tipo and IMTerc.Numero = MovEnc.Numero and " +
                    "IMTerc.Ano = MovEnc.Ano ),0) as OutImpTotSIva " +

                    "From MovEnc Inner Join MovEncLin  on (MovEncLin.Tipo = MovEnc.Tipo and MovEncLin.Numero = MovEnc.Numero and " +
                    "MovEncLin.Data = MovEnc.Data) " +

                    "Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovEncLin.Tipo and " +
                    "ImpDocImpostosMovProduto.Numero = MovEncLin.Numero and ImpDocImpostosMovProduto.Ano = MovEncLin.Ano and " +
                    "ImpDocImpostosMovProduto.Identifica = MovEncLin.Identifica " +

                    "Inner Join v_TabPostal on v_TabPostal.Codigo = MovEnc.CodPostal " +

                    "Inner Join TabTipoMov  on TabTipoMov.Codigo = MovEnc.Tipo " +

                    "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovEnc.Tipo and " +
                    "DadosTransporte.Numero = MovEnc.Numero and " +
                    "DadosTransporte.Ano = MovEnc.Ano " +

                    "Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovEnc.TabIva1MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovEnc.TabIva2MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovEnc.TabIva3MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovEnc.TabIva4MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovEnc.TabIva5MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovEnc.TabIva6MotivoIse " +

                    "Left Outer Join TabVendedor on TabVendedor.Codigo = MovEnc.Vendedor " +

                    "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovEnc.Tipo and "+
                    "TabTipoMovSeriesAT.Ano=MovEnc.Ano " +

                    " Where MovEnc.Tipo=? and MovEnc.Numero=? and MovEnc.Ano=? "
                    + " Order By MovEncLin.NumRegisto";

            Cursor cursorDoc  = viewEmpresa.Database().rawQuery(comando, new String[]{Tipo, Numero, Ano});

            // Via labels as in the other bodies; any other number keeps the previous strVia.
            if (pPrintMode == 0) strVia = "Segunda Via";
            else
                if (pPrintMode == 1) strVia = "Original";
            else
                if (pPrintMode == 2) strVia = "Duplicado";
            else
                if (pPrintMode == 3) strVia = "Triplicado";
            else
                if (pPrintMode == 4) strVia = "Quadriplicado";

            if (cursorDoc != null) {

                if (cursorDoc.moveToFirst()) {

                    Valor = FuncoesDB.cd(cursorDoc,"Valor");
                    Desconto = FuncoesDB.cd(cursorDoc,"Desconto");
                    Iva = FuncoesDB.cd(cursorDoc,"Iva");
                    OutImpTotSIva = FuncoesDB.cd(cursorDoc,"OutImpTotSIva");
                    TotalDoc = FuncoesDB.cd(cursorDoc,"TotalDoc");

                    String QRCode = FuncoesDB.cs(cursorDoc,"QRCode");
                    CodAux = FuncoesDB.cs(cursorDoc,"Codigo");
                    String Descricao = FuncoesDB.cs(cursorDoc,"Descricao");

                    String Morada = FuncoesDB.cs(cursorDoc,"Morada");
                    String Local = FuncoesDB.cs(cursorDoc,"Local");
                    String CodPostal = FuncoesDB.cs(cursorDoc,"CodPostal");
                    String CodPostalDesc = FuncoesDB.cs(cursorDoc,"CodPostalDesc");
                    String Contribuinte = FuncoesDB.cs(cursorDoc,"Contribuinte");

                    String TipoDesc = FuncoesDB.cs(cursorDoc,"TipoDesc");
                    String Deferencia = FuncoesDB.cs(cursorDoc,"Deferencia");

                    String Data = FuncoesDB.cs(cursorDoc,"Data");
                    String NotaCertificacao = FuncoesDB.cs(cursorDoc,"NotaCertificacao")+" - WEuroGest 2000";

                    FuncoesDB.cs(cursorDoc,"TipoMovClassifica");

                    String DataPrevEntrega = FuncoesDB.cs(cursorDoc,"DataPrevEntrega");

                    FuncoesDB.cs(cursorDoc,"Carga_Morada");
                    FuncoesDB.cs(cursorDoc,"Carga_CodPostal");
                    FuncoesDB.cs(cursorDoc,"Carga_Localidade");

                    FuncoesDB.cs(cursorDoc,"Data_Inicio");
                    FuncoesDB.cs(cursorDoc,"Hora_Inicio");

                    FuncoesDB.cs(cursorDoc,"Descarga_Morada");
                    FuncoesDB.cs(cursorDoc,"Descarga_CodPostal");
                    FuncoesDB.cs(cursorDoc,"Descarga_Localidade");

                    FuncoesDB.cs(cursorDoc,"Data_Fim");
                    FuncoesDB.cs(cursorDoc,"Hora_Fim");

                    String Observa = FuncoesDB.cs(cursorDoc,"Observa");

                    String DataSys = cursorDoc.getString(cursorDoc.getColumnIndex("DataSys"));
                    String ATCUD = FuncoesDB.cs(cursorDoc,"ATCUD");        //ATCUD
                    if (ATCUD.trim().length() > 0)
                        ATCUD = "ATCUD:" + ATCUD;
                    String NumDocAT = FuncoesDB.cs(cursorDoc,"NumDocAT");    //NumDocAT

                    // Y starts at 0, so the first row is at 107 + 5 = 112.
                    Y = Y + Cab_Encomenda(strVia, CodAux, Deferencia, Descricao,
                            Morada, Local, CodPostal, CodPostalDesc, Contribuinte, DataPrevEntrega,
                            Tipo, TipoDesc, Numero, Data, NotaCertificacao,DataSys,pPrintMode,QRCode,ATCUD,
                            NumDocAT )+5.0F;

                    m_printer.setInicialLine(Y);

                    // Orders break at 210 rather than the fatura's 200, and the footer below is
                    // placed at the break line plus 5, which is 215.
                    m_printer.setJumpLine( 210.0F );

                    double bTotalLinhas=0.0D;

                    do {

                        m_printer.PFont("Helvetica", 7.0F, false, false);
                        m_printer.L(FuncoesDB.cs(cursorDoc,"Produto"), Y, 1.0F);
                        m_printer.PFont("Helvetica", 8.0F, false, false);

                        m_printer.L(FuncoesDB.cs(cursorDoc,"ProdutoDesc"), Y, 25.0f, 62.0f);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant), Y, 100.0F);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"Preco"), MainMod.config_ParamGeral.CasaDecPreco), Y, 122.0F);

                        // Discount text built as in the fatura body, with the non-zero percentages
                        // joined by "+"; here the cell is drawn between 130 and 142.
                        String desc1 = "", desc2 = "", desc3 = "";
                        if (FuncoesDB.cd(cursorDoc,"DescontoPer1") == 0.0D)
                            desc1 = "";
                        else
                            desc1 = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"DescontoPer1"), 2).trim();
                        if (FuncoesDB.cd(cursorDoc,"DescontoPer2") == 0.0D)
                            desc2 = "";
                        else
                            desc2 = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"DescontoPer2"), 2).trim();
                        if (FuncoesDB.cd(cursorDoc,"DescontoPer3") == 0.0D)
                            desc3 = "";
                        else
                            desc3 = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"DescontoPer3"), 2).trim();

                        String descontoPer = "";
                        if (desc1.trim().length() > 0)
                            descontoPer = desc1;
                        if (desc2.trim().length() > 0) {
                            if (descontoPer.trim().length() > 0)
                                descontoPer = descontoPer + "+";
                            descontoPer = descontoPer + desc2;
                        }
                        if (desc3.trim().length() > 0) {
                            if (descontoPer.trim().length() > 0)
                                descontoPer = descontoPer + "+";
                            descontoPer = descontoPer + desc3;
                        }

                        m_printer.PFont("Helvetica", 7.0F, false, false);
                        m_printer.C( descontoPer, Y, 130.0f, 142.0f);

                        m_printer.R(Funcoes.string_FDNum(
                                FuncoesDB.cd(cursorDoc,"ValImpostosMovProduto"), 2), Y, 155.0F);

                        m_printer.PFont("Helvetica", 8.0F, false, false);
                        String StrIVa = "";
                        // The rate only, without the table code the fatura shows.
                        StrIVa = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"IvaTaxa"), 2);
                        m_printer.R(StrIVa, Y, 170.0F);

                        m_printer.R(Funcoes.string_FDNum(
                                FuncoesDB.cd(cursorDoc,"TotalLinha"), MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);

                        // Carried total of the line totals rounded to CasaDec, as in the fatura
                        // body.
                        bTotalLinhas = bTotalLinhas + Funcoes.double_Arredonda(FuncoesDB.cd(cursorDoc,"TotalLinha"),  MainMod.config_ParamGeral.CasaDec);
                        String PrintIS = "";

                        // The extra text here is only the other-tax text and the line observation,
                        // joined by CRLF, without the guia reference and lot that BuildObsLinha
                        // adds for faturas.
                        if (FuncoesDB.cs(cursorDoc,"OutrosImpLinha").trim().length() > 0)
                            PrintIS = FuncoesDB.cs(cursorDoc,"OutrosImpLinha");
                        if (FuncoesDB.cs(cursorDoc,"ObsLinha").trim().length() > 0) {
                            if (PrintIS.length() > 0) PrintIS = PrintIS + "\r\n";
                            PrintIS = PrintIS + FuncoesDB.cs(cursorDoc,"ObsLinha");
                        }

                        m_printer.PFont("Helvetica", 6.0F, false, false);
                        while (PrintIS.length() > 0)
                        {
                            Y = Y + 3.0F;
                            PrintIS = m_printer.M_Return(PrintIS, Y, 25.0f, 62.0f, 3, false);
                            // A break inside the extra text prints the carry row 5 below, redraws
                            // the header, puts "Transporte" at 112, and wrapping resumes at 115.
                            if (Y >= m_printer.getJumpLine())  {
                                Y = Y + 5.0F;
                                m_printer.PFont("Helvetica", 8.0F, true, false);
                                m_printer.R("a Transportar ...", Y, 155.0F);
                                m_printer.R(Funcoes.string_FDNum(bTotalLinhas,
                                        MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);
                                m_printer.PNP();

                                Y = Cab_Encomenda(strVia, CodAux, Deferencia, Descricao,
                                        Morada, Local, CodPostal, CodPostalDesc, Contribuinte,
                                        DataPrevEntrega,Tipo, TipoDesc, Numero, Data, NotaCertificacao,DataSys,pPrintMode,QRCode,ATCUD,
                                        NumDocAT )+5.0F;

                                m_printer.PFont("Helvetica", 8.0F, true, false);
                                m_printer.R("Transporte ...", Y, 155.0F);

                                m_printer.R(Funcoes.string_FDNum(bTotalLinhas,
                                        MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);
                                m_printer.PFont("Helvetica", 6.0F, false, false);
                            }
                        }
                        Y = Y + 4.0F;
                        // The page break after a full line places the "Transporte" line 5 below
                        // the header's end, like the break inside the extra text above, and adds 2
                        // before the next line.
                        if (Y >= m_printer.getJumpLine())
                        {
                            Y = Y + 5.0F;
                            m_printer.PFont("Helvetica", 8.0F, true, false);
                            m_printer.R("a Transportar ...", Y, 155.0F);

                            m_printer.R(Funcoes.string_FDNum(bTotalLinhas,
                                    MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);

                            m_printer.PNP();

                            Y = Cab_Encomenda(strVia, CodAux, Deferencia, Descricao,
                                    Morada, Local, CodPostal, CodPostalDesc, Contribuinte,
                                    DataPrevEntrega, Tipo, TipoDesc, Numero, Data, NotaCertificacao,DataSys, pPrintMode,QRCode,ATCUD,
                                    NumDocAT )+5.0F;

                            m_printer.PFont("Helvetica", 8.0F, true, false);
                            m_printer.R("Transporte ...", Y, 155.0F);

                            m_printer.R( Funcoes.string_FDNum(bTotalLinhas, MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);

                            Y = Y + 2.0F;
                        }

                    } while (cursorDoc.moveToNext());

                    // The footer is anchored at the break line plus 5, which is 215 on the last
                    // page.
                    Y = m_printer.getJumpLine() + 5.0F;

                    // Left box, 90 wide and 40 tall, for observations. The right panel from x 93
                    // is built from stacked boxes 8, 16, 24, 32 and 40 tall, giving five 8-tall
                    // rows, with a divider at x 145 between labels and values.
                    m_printer.PBox(Y, 0.0F, 90.0F, 40.0F, 1.0F);
                    m_printer.PFont("Helvetica", 8.0F, true, false);
                    m_printer.L("Observações", Y + 3.0F, 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 8.0F, 1.0F);
                    m_printer.PBox(Y, 145.0F, m_printer.getMX() - 145.0F, 40.0F, 1.0F);

                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    // Labels sit at x MX - 91 and values at the right edge, on rows Y+5, Y+13,
                    // Y+21, Y+29 and Y+37, so Total Geral lands at 252.
                    m_printer.L("Total Ilíquido", Y + 5.0F, m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(Valor, MainMod.config_ParamGeral.CasaDec), Y + 5.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 16.0F, 1.0F);

                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total Desconto", Y + 5.0F + 8.0F, m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec), Y + 5.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 24.0F, 1.0F);

                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total IVA", Y + 5.0F + 8.0F + 8.0F, m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(Iva, MainMod.config_ParamGeral.CasaDec), Y + 5.0F + 8.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 32.0F, 1.0F);
                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total Out. Imp. (n. suj. IVA)", Y + 5.0F + 8.0F + 8.0F + 8.0f,
                            m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(OutImpTotSIva, MainMod.config_ParamGeral.CasaDec),
                            Y + 5.0F + 8.0F + 8.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 40.0F, 1.0F);
                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total Geral", Y + 5.0F + 8.0F + 8.0F + 8.0F + 8.0f,
                            m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.R(Funcoes.string_FDNum(TotalDoc, MainMod.config_ParamGeral.CasaDec),
                            Y + 5.0F + 8.0F + 8.0F + 8.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PFont("Helvetica", 8.0F, false, false);

                    // Observations start at 223, 4 apart, inside the left box.
                    Y = Y + 8.0F;

                    // At most nine wrapped rows: calls are made for cp 0 to 8, the last two with
                    // the flag true, and then the loop stops. Long text fills rows 223 to 255.
                    int cp=0;
                    while(true)
                    {
                        if ( !(Observa.trim().length()>0) ) break;
                        Observa = m_printer.M_Return(Observa, Y, 1.0f, 88.0f, 3, cp>6);
                        cp++;
                        if (cp > 8) break;
                        Y = Y + 4.0F;
                    }

                }
            }
            if (cursorDoc != null)
                cursorDoc.close();
        }
        catch(Exception er)
        {
            er.printStackTrace();
            m_LastError = er.getMessage();
        }

        finally{
            if ((viewEmpresa.Database()).isOpen()) viewEmpresa.close();
        }

    }

    private void RodapeMapa(String DataEmissao,boolean comLegendas) {
    	// ********************************RODAPE*************************************
        m_printer.PFont("Helvetica", 7, false, false);
        m_printer.pLine(263,0,263,m_printer.getMX(),1);
        m_printer.L("Data Emiss\u00e3o :" + DataEmissao, 268, 1);
        m_printer.L("Processado por Computador - " + MainMod.config_Armazem.Linha1.trim()+" AWVendedores - Elsif, Ld\u00aa", 271, 1);
		m_printer.setPrintPageNumbers(true, "P\u00e1gina: {#pn}/{#pc}", 271, m_printer.getMX(), 2);
	   
		if(comLegendas)	{
			   try {
				    // Markers at x 50, 100 and 150 on y 265, with captions 4 to the right at 267.
				    // Any exception here is swallowed, so the footer text already drawn still
				    // stands.
				    m_printer.PrintImage(265, 50, docDebSald);
				    m_printer.L("- Doc. D\u00e9b. Saldado", 267, 50+4);
				
				    m_printer.PrintImage(265, 100, docCredSald);
				    m_printer.L("- Doc. Cr\u00e9d. Saldado", 267, 100+4);
				
				    m_printer.PrintImage(265, 150, docParcAtrib);
				    m_printer.L("- Doc. Parc. Atrib.", 267, 150+4);
			   }
			   catch (Exception e) {
				   
			   }
		}	   
		
	   m_printer.PFont("Helvetica", 10, false, false);
    }

    private float PixTomm(Context Ctx,int Pix) {
    	float redimfactor;
    	m_ctx.getResources().getDisplayMetrics();
    	redimfactor=92;
    	
    	return (Pix / redimfactor)*25.4F;
    }

    private void SaveBitmapToFile(Bitmap bmp, String NomeFicheiro) {
    	String Caminho=m_ctx.getApplicationInfo().dataDir + "/files/" + NomeFicheiro;
    	try {
    		FileOutputStream out = new FileOutputStream(Caminho);
    		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    		out.close();
    	}
    	catch (Exception e) {
    		
    	}
    }

    /**
     * Draws the nota de serviço page frame: the company block or logo, the row with nota, date,
     * requisição and page numbers, client and machine data, observations, the titles of the
     * materials and labour table, the signature area and the outer frame. It returns the first
     * detail row, 25 below the table top. It reads the jump line, so ImprimeNotaServico0 has to
     * set it first.
     */
    private float Cab_NotaServico(String pVia, String pIDObra,String pNumNota) {
    	float Linha=0;
    	byte[] ImgAssinatura = null;
    	Bitmap AssImg=null;
    	String Observacoes="";
    	String DataNota="";
    	String ATCUD="";
    	
    	Linha=0;
    	
        ObraServicos NS=new ObraServicos();
    	DB_Obras DBObras = new DB_Obras(this.m_ctx,MainMod.DB_ObrasName);
    	DBObras.open();
    	MainMod.Attach_Empresa(this.m_ctx,DBObras);

        // Looks the note up by NumNota alone. When no row is found, the date, observations and
        // signature stay empty, and the date then falls back to today.
        Cursor cur = DBObras.Database().rawQuery("SELECT * from MovNotas WHERE NumNota=? ", new String[]{pNumNota});
        if(cur!=null) {
       	 boolean bExiste=cur.moveToFirst();
       	 if(bExiste) {
       		 ATCUD=cur.getString(cur.getColumnIndex("ATCUD"));
                
       		 // The signature is stored as Base64 text; flag 0 is Base64.DEFAULT.
       		 if(!cur.isNull(cur.getColumnIndex("Assinatura"))) ImgAssinatura=Base64.decode(cur.getString(cur.getColumnIndex("Assinatura")), 0);
       		 DataNota=cur.getString(cur.getColumnIndex("Data"));
			 Observacoes=cur.getString(cur.getColumnIndex("Observacoes"));
       	 }
       	 cur.close();	
       	 cur=null;
        }        
    	
    	// Obra data (client, zone, requisição and machine code) comes from ObraServicos by obra
    	// id, and the machine itself is loaded from that code afterwards.
    	NS.LoadDBObra(m_ctx,pIDObra);

    	CTabVendedor Vend=new CTabVendedor();
    	// The technician shown at the bottom is the device's configured vendedor, not a field of
    	// the note.
    	Vend.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

    	CTabMaquinas Maq=new CTabMaquinas();
    	Maq.LoadMaquina(m_ctx, NS.Maquina);
    	
        DBObras.close();
        DBObras=null;

        if(DataNota.trim().length()==0) DataNota=Funcoes.string_getCurrentDateDMA();
        
        // Without a configured logo, the company lines print at 5 to 35 with the via title, and
        // the data rows start at 65. With a logo, it is decoded, resized and drawn at the top, and
        // the rows start at 55.
        if(MainMod.config_UtilConfGeral.AWvendedor_NSLogo==null || MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length==0) {
	   		 m_printer.PFont("Helvetica", 14, true, false);
	   		 m_printer.L(MainMod.config_Armazem.Linha1,Linha+5,0);
	   		 m_printer.PFont("Helvetica", 14, true, true);
	   		 m_printer.R(pVia,Linha+5,m_printer.getMX());
	   		 m_printer.PFont("Helvetica", 10, false, false);
	   		 m_printer.L(MainMod.config_Armazem.Linha2,Linha+10,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha3,Linha+15,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha4,Linha+20,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha5,Linha+25,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha6,Linha+30,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha7,Linha+35,0);
	
	   		 Linha+=65;
        }
   		 else {   		
   			Bitmap Img1 = null;
   			try {
   				BitmapFactory.decodeByteArray(MainMod.config_UtilConfGeral.AWvendedor_NSLogo, 0, MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length);

   				BitmapFactory.Options options=new BitmapFactory.Options();
   				// Density 5 with target 3 makes BitmapFactory scale the decoded logo to three
   				// fifths, before bitmap_getResizedBitmap is applied with 196.
   				options.inDensity = 5;
   				options.inTargetDensity = 3;
   				
   				Img1 = BitmapFactory.decodeByteArray( MainMod.config_UtilConfGeral.AWvendedor_NSLogo, 0, MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length,options);
   				Img1=Funcoes.bitmap_getResizedBitmap(Img1, 196);
   				m_printer.PrintImage(5, -1, Img1);
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
   			Linha=55;
   		}
   		 
        // Linha do topo do documento, usada na moldura da página
        float LinhaTopo=Linha;
    	
        m_printer.PFont("Helvetica", 10, true, false);
    	m_printer.L("NOTA DE SERVI\u00c7O N\u00ba:",Linha,0);
    	m_printer.L("Data:",Linha,60);
    	m_printer.L("N\u00baRequisi\u00e7\u00e3o:",Linha,92);
    	m_printer.PFont("Helvetica", 10, false, false);
    	m_printer.L(pNumNota,Linha,40);
    	m_printer.L(DataNota,Linha,70);
    	m_printer.L(NS.NumRequisicao,Linha,117);
		// Page numbers share the nota row at the right edge, with the short "Pág" label.
		m_printer.setPrintPageNumbers(true, "P\u00e1g: {#pn}/{#pc}", Linha, m_printer.getMX() - 1,2);
        Linha+=7;
        
       	m_printer.PFont("Helvetica", 10, true, false);
    	m_printer.L("Cliente:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.Cliente+" - "+NS.DesCliente,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("N\u00ba Contrib.:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.ContribCli,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Morada:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.MoradaCli,Linha,20);
        Linha+=5;        

        m_printer.L(NS.LocalidadeCli,Linha,20);
        Linha+=5;        

        m_printer.L(NS.CodPostalCli+"-"+NS.CodPostalDescCli,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Zona:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.ZDesc,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Obra:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.Descricao,Linha,20);
        Linha+=7;

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("M\u00e1quina:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        // A code longer than 12 characters prints as "S/COD" followed by the description, and a
        // locally registered machine (RegistoLocal 1) gets the provisional-code marker.
        if(Maq.Codigo.trim().length()>12) m_printer.L("S/COD - "+Maq.Descricao,Linha,20);
        else if(Maq.RegistoLocal==1) m_printer.L("(C\u00f3digo Provis\u00f3rio) "+Maq.Codigo+" - "+Maq.Descricao,Linha,20);
        else m_printer.L(Maq.Codigo+" - "+Maq.Descricao,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Modelo:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(Maq.Modelo,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("N\u00ba S\u00e9rie:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(Maq.Motor,Linha,20);
        Linha+=7;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Observa\u00e7\u00f5es:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        Linha+=5;

        // Observações em até 5 linhas; a última é cortada no fim do texto
        int nRetornos=1;
        boolean ConsiderarFimTexto=false;

        // The first observations row prints here, then up to five more in the loop, the fifth with
        // the final-line flag; each advances 4 before printing.
        String tLinha=m_printer.M_Return(Observacoes,Linha,0,m_printer.getMX(),3,ConsiderarFimTexto);
        while (tLinha.trim().length()>0 && nRetornos<=5) {
     	   if(nRetornos>4) ConsiderarFimTexto=true;
     	   Linha+=4;
     	   
     	   tLinha=m_printer.M_Return(tLinha,Linha,0,m_printer.getMX(),3,ConsiderarFimTexto);
     	   nRetornos++;
        }        
        Linha+=3;

    	// Table title boxes, 20 tall: Referência from -1, Quant. from 30 to 45, Designação from 45
    	// to MX-60, and a MÃO-DE-OBRA band over the last 60 split into Início, Fim, Tot.Hor. and
    	// Desloc., 15 each.
    	m_printer.PBox(Linha,-1,31,20,1);
    	m_printer.C("Refer\u00eancia",Linha+12,0,30);
    	
    	m_printer.PBox(Linha,30,15,20,1);
    	m_printer.C("Quant.",Linha+12,30,45);
    	
    	m_printer.PBox(Linha,45,m_printer.getMX()-60-45,20,1);
    	m_printer.C("Designa\u00e7\u00e3o",Linha+12,45,m_printer.getMX()-60);
    	
    	m_printer.PBox(Linha,m_printer.getMX()-60,61,10,1);
    	m_printer.C("M\u00c3O - DE - OBRA",Linha+6,m_printer.getMX()-61,m_printer.getMX());
    	
    	m_printer.PBox(Linha+10,m_printer.getMX()-60,15,10,1);
    	m_printer.C("In\u00edcio",Linha+16,m_printer.getMX()-60,m_printer.getMX()-45);
    	
    	m_printer.PBox(Linha+10,m_printer.getMX()-45,15,10,1);
    	m_printer.C("Fim",Linha+16,m_printer.getMX()-45,m_printer.getMX()-30);
    	
    	m_printer.PBox(Linha+10,m_printer.getMX()-30,15,10,1);
    	m_printer.C("Tot.Hor.",Linha+16,m_printer.getMX()-30,m_printer.getMX()-15);

    	m_printer.PBox(Linha+10,m_printer.getMX()-15,16,10,1);
    	m_printer.C("Desloc.",Linha+16,m_printer.getMX()-16,m_printer.getMX());

        // Linha do cabeçalho da tabela, base para a linha de detalhe devolvida
        float LinhaAux=Linha;
        // The bottom area is measured from the jump line. With the jump line at MY-25, Linha is
        // MY-20 and the signature captions print 20 above that, at MY-40.
        Linha=m_printer.getJumpLine()+5;
    	
        try {
    	    // With no stored signature, ImgAssinatura is null, the length access throws, and the
    	    // catch leaves the area blank.
    	    AssImg=BitmapFactory.decodeByteArray(ImgAssinatura,  0, ImgAssinatura.length);
    	   	m_printer.PrintImage(
    	    		m_printer.getMY()-25-3,
    	    		m_printer.getMX()-75,
    	    		AssImg,
    	    		m_printer.getMX()-120,
    	    		20);
    	}
    	catch(Exception ex) {
        	ex.printStackTrace();
    	}        
        
       	m_printer.PFont("Helvetica", 10, true, false);
    	m_printer.L("O T\u00e9cnico :",Linha-20,0);
    	m_printer.C("O Cliente :",Linha-20,m_printer.getMX()-80,m_printer.getMX());
        m_printer.PFont("Helvetica", 10, false, false);
    	m_printer.L(Vend.Descricao,Linha-20,25);
        m_printer.PFont("Helvetica", 9, false, false);
    	// Outer frame: a 7-tall band starting 5 above the first data row, and a box from there to
    	// the page bottom MY.
    	m_printer.PBox(LinhaTopo-5,-1,m_printer.getMX()+2,7,1);
    	m_printer.PBox(LinhaTopo-5,-1,m_printer.getMX()+2,m_printer.getMY()-LinhaTopo,1);
    // Returns the table top + 25, just under the 20-tall title boxes.
    return LinhaAux+25;
    }

   /**
    * Draws the nota de serviço body: materials from MovObras and labour from MovAcoes for one obra
    * and nota, printed side by side, with the header redrawn on each new page. It does not end the
    * file.
    */
   private void ImprimeNotaServico0(String pIDObra,String pNumNota) {
	   float Linha=0;
       int Conta=0;
 	   
      try {
        m_LastError="";
        int totalObras=0;
        int totalAcoes=0;
             	
        m_printer.setMargens(10, 10, 17, 6);
        // The jump line is set before Cab_NotaServico runs, because the header places its
        // signature block from it.
        m_printer.setJumpLine(m_printer.getMY()-25);

        DB_Obras DBObras = new DB_Obras(this.m_ctx,MainMod.DB_ObrasName);
        DBObras.open();

        Cursor curObras=null;
        Cursor curAcoes=null;
        try {
        	// Attach_Empresa is called on the obras database before any query here, as in
        	// ImprimeFObra0, whose query joins company tables such as Clientes.
        	MainMod.Attach_Empresa(this.m_ctx,DBObras);

	        // Both cursors match the obra id and the nota, with a null NumNota compared as '', so
	        // an empty pNumNota selects rows not yet assigned to a nota.
	        curObras=DBObras.Database().rawQuery("Select * from MovObras Where id=? and ifnull(NumNota,'')=? ",new String[]{pIDObra,pNumNota});
	        curAcoes=DBObras.Database().rawQuery("Select * from MovAcoes Where id=? and ifnull(NumNota,'')=? ",new String[]{pIDObra,pNumNota});
	        totalObras =curObras.getCount();
	        totalAcoes =curAcoes.getCount();
	
	        Linha=Cab_NotaServico(strVia,pIDObra,pNumNota);
	        
	        String strProduto = "";
	        String strDescricao = "";
	        String strHoraIni = "";
	        String strHoraFim = "";
	        
	        int  ctAula=0;
	        String strTipo = "";
	        // Row k shows the k-th material on the left and the k-th labour entry on the right,
	        // until both lists run out; 3 materials and 1 labour entry give 3 rows, the first
	        // holding both. The do-while draws at least once, so with no rows at all it only
	        // advances 5.
	        do
	        {
	       	 	// The break test runs before drawing, 20 above the jump line (MY-45), which leaves
	       	 	// room for the signature block.
	       	 	if(Linha>=m_printer.getJumpLine()-20) {
		       		m_printer.PNP();
		       		Linha=Cab_NotaServico(strVia,pIDObra,pNumNota);
	       	 	}
	       	 
	       	 	if(Conta<totalObras)
	       	 	{
		        	curObras.moveToPosition(Conta);
		        	strProduto=curObras.getString(curObras.getColumnIndex("Produto"));
		       	 	strDescricao=curObras.getString(curObras.getColumnIndex("DescricaoProduto"));
		       	 	strTipo=curObras.getString(curObras.getColumnIndex("TipoLancamento"));
		       	 	double fQuant=curObras.getDouble(curObras.getColumnIndex("Quantidade"));
		       
		       	 	m_printer.L(strProduto,Linha,1);
		       
		       	 	// The quantity sign follows TipoLancamento: "S" prints as stored, and any
		       	 	// other type prints negated, so a stored 2 shows as -2.
		       	 	if(strTipo.equals("S")) {
		       		 	m_printer.R(Funcoes.string_FDNum(fQuant,MainMod.config_ParamGeral.CasaDecQuant),Linha,44);
		       	 	}	
		       	 	else {
		       		 	m_printer.R(Funcoes.string_FDNum(fQuant*-1,MainMod.config_ParamGeral.CasaDecQuant),Linha,44);
		       	 	}
		       	 	m_printer.L(strDescricao,Linha,46,80);
	       	 	}
	
	        
	       	 	if(ctAula<totalAcoes)
	       	 	{
			       	curAcoes.moveToPosition(ctAula);
			        strHoraIni=curAcoes.getString(curAcoes.getColumnIndex("HoraIni"));
			        strHoraFim=curAcoes.getString(curAcoes.getColumnIndex("HoraFim"));
			        double km=curAcoes.getDouble(curAcoes.getColumnIndex("KMTotal"));
			        double horas=curAcoes.getDouble(curAcoes.getColumnIndex("HorasTotal"));
			             
					m_printer.C(strHoraIni,Linha,m_printer.getMX()-60,m_printer.getMX()-60+15);
					m_printer.C(strHoraFim,Linha,m_printer.getMX()-45,m_printer.getMX()-45+15);
					// Hours use CasaDec; kilometres show only when positive, with no decimals and
					// a " Km" suffix.
					m_printer.R(Funcoes.string_FDNum(horas,MainMod.config_ParamGeral.CasaDec),Linha,m_printer.getMX()-16);
					if(km>0) m_printer.R(Funcoes.string_FDNum(km,0)+" Km",Linha,m_printer.getMX()-1);
	       	 	}
	       	 	ctAula++;
	       	 	Conta++;
	        
	       	 	// Rows are 5 apart.
	       	 	Linha+=5;
	        } while(Conta<totalObras || ctAula<totalAcoes);
        }
       	catch(Exception e) {
       		e.printStackTrace();
       		// An exception stops the body but keeps what was already drawn, and its message goes
       		// to m_LastError for the caller.
       		m_LastError=e.getMessage();
        }
       	finally {
          		if (curObras!=null) curObras.close();
          		if (curAcoes!=null) curAcoes.close();
          		if (DBObras.Database().isOpen()) DBObras.close();
        }
      } catch (Throwable th) {
          // Anything the inner catch does not handle, including failures while opening the
          // database, leaves unchanged through rethrow$.
          throw rethrow$(th);
      }
    }

////////////////////// IMPRESSÃO DE FACTURAS PARA OBRAS ////////////////////	
		
	 private void ImprimeFObra0(String DocTipo,String DocNumero,String DocAno,int Via) {

		// descobrir se temos guias
		boolean bTemGuiaDoc=false;
		
		// Draws one copy of an obra fatura from the obras database with the fatura layout and the
		// Cab_Fatura header. Prices and totals are selected as 0, so rows show products,
		// quantities, units and IVA rates. A non-blank CheckGuiasDocumento result switches guia
		// references to per-line mode, as in ImprimeFatura0. It does not end the file.
		String strGuiaRef="";
		strGuiaRef=FuncoesWEuroGest.CheckGuiasDocumento(m_ctx,DocTipo, DocNumero, DocAno, "", "");
		
		if (!strGuiaRef.trim().equals("")) 
			bTemGuiaDoc=true;
				
		
		m_LastError="";
		
		m_printer.setMargens(10,10,17,6 );
		DB_Obras TabDB = new DB_Obras(m_ctx,
				MainMod.DB_ObrasName);
		
		TabDB.open();
		try{

		   // Attached before the query, which joins company tables such as Clientes, TabTipoMov,
		   // Produtos and TabLotes from the obras connection.
		   MainMod.Attach_Empresa(m_ctx,TabDB);

				// Note lines (MovObras) joined to their note (MovNotas), with the year matched
				// against the first four characters of MovNotas.data. The constant 0 and ''
				// columns keep the names that this drawing code and BuildObsLinha read, so the
				// fatura layout applies unchanged.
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
				// Six IVA slots whose codes, rates and mentions come from the note; incidence,
				// discount and IVA value stay 0.
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());	
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());
				DocsIVA.add(new DocIva());	
					    
			     // Via labels as elsewhere; any other number keeps the previous strVia.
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

				if (null != CursorDocs) {
					if (CursorDocs.moveToFirst()) {

						String Linha="";
						boolean bLoop=true;
						float nLin=0;

						FuncoesDB.ci(CursorDocs, "AutoFacturacao");

						String DocAutoFacturacaoCliente=FuncoesDB.cs(CursorDocs, "Atribuicoes");
						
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
	
								if(!strATCUD.trim().equals("")) {
									strATCUD="ATCUD:"+strATCUD;
								}
								
								String DocNumDocAT=FuncoesDB.cs(CursorDocs, "NumDocAT");
  
								// The header returns 107 and +5 puts the first row at 112; the
								// break line is 200, as for faturas.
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
								m_printer.setJumpLine(200);
			
								// Tratamento das linhas de documento
								String ObsLinha="";
								double TotalTransporte=0;
								float nLinTransp=0;
								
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
										
										// Same wrap-and-break as the fatura extra text: on a break
										// the carry row prints 5 below, "Transporte" prints at
										// 112, and wrapping resumes at 115.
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
									
									if (DocGuiaRef.trim().length()>0) {
										if (bTemGuiaDoc) {
											nLin=nLin+4;
											m_printer.L("Referente a :"+DocGuiaRef, nLin, 25);		
										}									
									}
									// Each row advances 4 after its extra text and optional
									// reference.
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
										// Like the first header and the break inside the
										// observation loop, this call adds +5. Then +2 is added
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
											)+5;

										// transporte
										m_printer.PFont("Helvetica", 8, true, false);
										Linha="Transporte ...";												
										m_printer.R(Linha, nLin, 155);
										m_printer.R(Funcoes.string_FDNum(TotalTransporte,MainMod.config_ParamGeral.CasaDec), nLin, m_printer.getMX()-1);

										nLin=nLin+2;
									}		
									
									// The loop ends when moveToNext fails; bLoop only carries that
									// result.
									if (!CursorDocs.moveToNext()) {							
										bLoop=false;				
									}										
									
								} while(bLoop);
		    			
								// Rodape de Documento
								m_printer.PFont("Helvetica", 8, false, false);
								// The footer is anchored at the break line plus 5 (205), takes at
								// most two observation rows, and starts its boxes at 208 or 211,
								// as in the fatura body.
								nLin=m_printer.getJumpLine()+5;	
								
								// OBSERVAÇÕES
								if (ObsDoc.trim().length()>0) {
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
								
								m_printer.PBox(nLin, 0, 90, 35, 1);
								
								// LINHA DOS Dados finais
								m_printer.PFont("Helvetica", 8, false, false);
								m_printer.L("Taxa", nLin+3, 6);
								m_printer.R("Incidência", nLin+3, 48);
								m_printer.R("Montante/Motivo Isenção", nLin+3, 87);
									
								m_printer.PBox(nLin, 0, 90, 5, 1);
								m_printer.PBox(nLin, 93, m_printer.getMX()-93, 35, 1);
								m_printer.PBox(nLin, 93, m_printer.getMX()-93, 30, 1);
								
								// After this -1, the labels at +5, +10, +15, +20, +24.5, +29 and
								// +34.5 land at the same offsets from the box top as in
								// ImprimeFatura0, B+4 to B+33.5.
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
								// With incidence forced to 0, each slot shows an incidence of 0;
								// zero-rate slots show their mention and the others an IVA amount
								// of 0.
								for (DocIva Iva : DocsIVA) {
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
								// Transport rows at 249 and 253, as in the fatura body. The
								// Matrícula row does not print here because the query selects it
								// as ''.
								nLin=m_printer.getJumpLine()+49;										
								m_printer.L("Carga:", nLin, 0);
								m_printer.L(DocGuiaCarga, nLin, 13);
								m_printer.L(DocGuiaCargaHora, nLin, 26);
								m_printer.L(DocGuiaCarga_Morada+" "+DocGuiaCarga_Cod+" "+DocGuiaCarga_Local, nLin, 34);
								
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
						
								if(MainMod.docNaoServeDeFactura(DocClassifica)) {
									Linha="ESTE DOCUMENTO NÃO SERVE DE FATURA";
									m_printer.L(Linha, nLin, 0);
								}
								
								nLin=nLin+6;																					   
								nLin=nLin+3;	
								// Page numbers and the DC144 text go 9 below the disclaimer row,
								// as in the fatura body.
								m_printer.setPrintPageNumbers(true,"Página: {#pn}/{#pc}",nLin,m_printer.getMX(),2);     		

								Linha=MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao;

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
		if (TabDB.Database().isOpen())TabDB.close();
	}
	}

	/**
	 * Background task for the atribuições report: it draws and ends the PDF in doInBackground,
	 * then reports to the listener in onPostExecute.
	 */
	private class AT_ImpRelAtrib extends AsyncTask<Void, Void, Boolean> {
		String relatribbuf = "";
		String datarelatrib = "";
		/**
		 * The name is fixed when the task is built, so it matches the file that EndDoc writes
		 * later.
		 */
		String filename = "RelAtrib" + DataParaFicheiro() + ".pdf";

		public AT_ImpRelAtrib(String aRelatrib, String aDataRelAtrib) {
			relatribbuf = aRelatrib;
			datarelatrib = aDataRelAtrib;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return ImpRelAtrib0(relatribbuf, datarelatrib);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// true reports m_LastError with the file name. false sends a fixed no-records message
			// with "", although EndDoc has already run.
			if (thisInstance.onImprimiu != null) {
				if (result)
					thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
				else
					thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
			}
			super.onPostExecute(result);
		}

		/**
		 * Header from 0 to 22 (title at 10, the text after "De " at 17, rule at 22) plus the
		 * report footer. It returns 28, the base for the first row.
		 */
		private float Cab_RelAtrib() {
			float result = 0;
			String datahora = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();
			m_printer.PFont("Helvetica", 14, true, false);
			m_printer.L(MainMod.config_Armazem.Linha1, 0, result);
			m_printer.PFont("Helvetica", 10, true, true);

			CTabVendedor tabvendedor = new CTabVendedor();
			tabvendedor.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

			m_printer.L("Relatório de Transferência de Atribuições Incompletas", result + 10, 0);
			m_printer.L("De " + datarelatrib, result + 17, 0);
			result += 22;

			m_printer.PFont("Helvetica", 9, true, true);
			m_printer.pLine(result, 0, result, m_printer.getMX(), 1);
			result = result + 6;

			m_printer.PFont("Helvetica", 8, true, false);
			RodapeMapa(datahora, false);

			return result;
		}
		
		private boolean ImpRelAtrib0(String relatribbuf, String datarelatrib) {

			boolean result = false;
			m_LastError = "";

			DB_Empresa localDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			localDB.open();

			m_printer.setMargens(10, 10, 17, 6);
			try {
				float lineno = Cab_RelAtrib();
				m_printer.setJumpLine(258);

				// An empty buffer splits into one empty string, so one blank row prints and the
				// result is still true.
				String[] linhasatribuicoes = this.relatribbuf.split(";");
				for (String linha : linhasatribuicoes) {
					// Each entry advances 4 before the test and 4 after printing, so rows are 8
					// apart: 32, 40, 48 and so on, up to 256 on the first page.
					lineno = lineno + 4;
					if (lineno >= m_printer.getJumpLine()) {
						// After the break the header gives 28, and the pending entry prints at 32,
						// the same place as on the first page.
						m_printer.PNP();
						lineno = Cab_RelAtrib();
						// print the line that did not fit on the previous page
						lineno = lineno + 4;
						m_printer.L(linha, lineno, 0);
						lineno = lineno + 4;
						result = true;
					} else {
						m_printer.L(linha, lineno, 0);
						lineno = lineno + 4;
						result = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				m_LastError = e.getMessage();
			} finally {
				if (localDB.Database().isOpen())
					localDB.close();
			}

			m_printer.PFont("Helvetica", 7, false, false);
			// Ended here on the background thread, before onPostExecute runs.
			m_printer.EndDoc(filename);

			return result;
			
		}
		
	}

    /**
     * Background task that draws the prestação de contas from the totals already held in m_cpc:
     * movement types, client counts, the IVA table with totals, payment forms, and products broken
     * down by movement type.
     */
    private class AT_ImpPrestacaoContas extends AsyncTask<Void, Void, Boolean> {

        String dataini;
        String datafim;
        String grupo;
        String fam;
        String subfam;

        public AT_ImpPrestacaoContas(String dataini, String datafim, String grupo, String fam, String subfam) {
            this.datafim = datafim;
            this.dataini = dataini;
            this.grupo = grupo;
            this.fam = fam;
            this.subfam = subfam;
        }

        /**
         * Field initializers run before the constructor body, so the file name is fixed when the
         * task is built.
         */
        String filename = "PrestContas" + DataParaFicheiro() + ".pdf";

        @Override
        protected Boolean doInBackground(Void... unused) {
            return ImprimePrestacaoContas0(dataini, datafim, grupo, fam, subfam);
        }

        @Override
        protected void onPostExecute(Boolean sucess) {
            // true means at least one movement-type total existed. false sends the no-records
            // message even though EndDoc has run.
            if (thisInstance.onImprimiu != null) {
                if (sucess) {
                    thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
                } else {
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
                }
            }
            super.onPostExecute(sucess);
        }

        /**
         * Header: company at 0, title with the vendedor at 10, dates at 17, group, family and
         * subfamily filters at 21, 25 and 29, a rule at 31, and the report footer. It returns 32.
         */
        private float Cab_Prestacao() {
            float Xini, Y;
            Xini = 0;
            Y = 0;
            String Data = string_getCurrentDateDMA() + " " + string_getCurrentTime();
            m_printer.PFont("Helvetica", 14, true, false);
            m_printer.L(config_Armazem.Linha1, Y, Xini);
            m_printer.PFont("Helvetica", 10, true, true);
            CTabVendedor vend = new CTabVendedor();
            vend.LoadDB(m_ctx, config_ExportVendedores.Vendedor);
            Y += 10;
            m_printer.L("Prestação de Contas do Vendedor ->" + vend.Codigo + " - " + vend.Descricao, Y, Xini);
            Y += 7;
            m_printer.L("De " + string_gData(dataini) + " até " + string_gData(datafim), Y, Xini);
            Y += 4;
            m_printer.PFont("Helvetica", 9, true, true);

            if (grupo.trim().length() == 0)
                m_printer.L("Todos os Grupos", Y, Xini);
            else {
                CTabDefault gp = new CTabDefault();
                gp._LoadDB(m_ctx, "TabGrupoCli", grupo);
                m_printer.L("Grupo :", Y, Xini);
                m_printer.L(gp.Codigo + " " + gp.Descricao, Y, Xini + 25);
            }

            if (fam.trim().length() == 0)
                m_printer.L("Todos as Famílias", Y + 4, Xini);
            else {
                CTabDefault f = new CTabDefault();
                f._LoadDB(m_ctx, "TabFamCli", fam);
                m_printer.L("Família :", Y + 4, Xini);
                m_printer.L(f.Codigo + " " + f.Descricao, Y + 4, Xini + 25);
            }

            if (subfam.trim().length() == 0)
                m_printer.L("Todas as Subfamílias", Y + 8, Xini);
            else {
                CTabDefault sf = new CTabDefault();
                sf._LoadDB(m_ctx, "TabSubFamCli", subfam);
                m_printer.L("Subfamília :", Y + 8, Xini);
                m_printer.L(sf.Codigo + " " + sf.Descricao, Y + 8, Xini + 25);
            }
            Y += 10;
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            RodapeMapa(Data, false);
            return Y + 1;
        }

        private boolean ImprimePrestacaoContas0(String dataini, String datafim, String grupo, String fam, String subfam) {
            boolean xRet = false;
            m_LastError = "";
            DB_Empresa Empresa = new DB_Empresa(m_ctx, DB_EmpresaName);
            Empresa.open();
            m_printer.setMargens(10, 10, 17, 6);
            float Y = Cab_Prestacao();
            m_printer.setJumpLine(258);
            // A rule at 32, then the first section title at 36 with its own rule at 37.
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y +=4.0f;
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("TIPOS DE MOVIMENTO", Y, 1);
            m_printer.L("do Número", Y, 90);
            m_printer.L("ao Número", Y, 120);
            m_printer.R("VALOR", Y, m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y += 2;
            // Only this section sets xRet: a report with rows in other sections but no
            // movement-type totals is reported as having no records.
            for (CPrestacaoContas.CTotTiposMov o : m_cpc.TotaisTipoMov) {
                xRet = true;
                Y=Salto(Y,4);
                m_printer.L(o.TipoMov + " " + o.TipoMovDesc, Y, 1);
                m_printer.L(o.NumeroIni, Y, 90);
                m_printer.L(o.NumeroFim, Y, 120);
                m_printer.R(string_FDNum(o.TotalMov, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
            }
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("CONTAGENS DE CLIENTES", Y, 1);
            m_printer.R("TOTAL", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            for (CPrestacaoContas.CCountClientes o : m_cpc.TotaisClientes) {
                Y=Salto(Y,4);
                m_printer.L(o.ItemDesc, Y, 1);
                m_printer.R(String.valueOf(o.Count), Y,m_printer.getMX()-1);
            }
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);

            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("TABELA IVA", Y, 1);
            m_printer.R("TAXA", Y,m_printer.getMX()-76);
            m_printer.R("DESCONTO", Y,m_printer.getMX()-51);
            m_printer.R("INCIDÊNCIA", Y,m_printer.getMX()-26);
            m_printer.R("MONTANTE", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            double TotIncidencia = 0;
            double TotValor = 0;
            double TotDesconto = 0;
            // The column totals are summed while each rate prints and appear in bold in the TOTAIS
            // row; the rate column has no total.
            for (Map.Entry<String, CPrestacaoContas.CResIva> o : m_cpc.TotaisIva.entrySet()) {
                Y=Salto(Y,4);
                m_printer.L("[" + o.getValue().Codigo +"] "+ o.getValue().Descricao, Y, 1);
                m_printer.R(string_FDNum( o.getValue().Taxa, 2), Y,m_printer.getMX()-76);
                m_printer.R(string_FDNum(o.getValue().Desconto, config_ParamGeral.CasaDec), Y,m_printer.getMX()-51);
                m_printer.R(string_FDNum(o.getValue().Incidencia, config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
                m_printer.R(string_FDNum(o.getValue().Valor, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
                TotIncidencia += o.getValue().Incidencia;
                TotValor += o.getValue().Valor;
                TotDesconto += o.getValue().Desconto;
            }
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("TOTAIS", Y, 1);
            m_printer.R(string_FDNum(TotDesconto, config_ParamGeral.CasaDec), Y,m_printer.getMX()-51);
            m_printer.R(string_FDNum(TotIncidencia, config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
            m_printer.R(string_FDNum(TotValor, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("FORMAS DE PAGAMENTO", Y, 1);
            m_printer.R("PAGAMENTO", Y,m_printer.getMX()-26);
            m_printer.R("RECEBIMENTO", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            for (Map.Entry<String, CPrestacaoContas.CResPagaComo> o : m_cpc.TotaisPagaComo.entrySet()) {
                Y=Salto(Y,4);
                m_printer.L("(" + o.getValue().Codigo +") "+ o.getValue().Descricao, Y, 1);
                m_printer.R(string_FDNum(o.getValue().Pag,config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
                m_printer.R(string_FDNum(o.getValue().Rec, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
            }
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("PRODUTO/TIPO", Y, 1);
            m_printer.R("ILÍQUIDO", Y,m_printer.getMX()-76);
            m_printer.R("DESCONTO", Y,m_printer.getMX()-51);
            m_printer.R("IVA", Y,m_printer.getMX()-26);
            m_printer.R("TOTAL", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            // Each product heads a group with its movement types below, indented at x 10, and a
            // 2-unit gap closes the group.
            for (Map.Entry<String, CPrestacaoContas.CResProd> prod : m_cpc.TotaisProd.entrySet()) {
                Y=Salto(Y,4);
                m_printer.L("(" + prod.getValue().Codigo +") "+ prod.getValue().Descricao, Y, 1);
                for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> tipo : prod.getValue().TiposMov.entrySet()) {
                    Y=Salto(Y,4);
                    m_printer.L("(" + tipo.getValue().Codigo +") "+ tipo.getValue().Descricao, Y, 10);
                    m_printer.R(string_FDNum(tipo.getValue().ValorIliq, config_ParamGeral.CasaDec), Y,m_printer.getMX()-76);
                    m_printer.R(string_FDNum(tipo.getValue().TotalDesc,config_ParamGeral.CasaDec), Y,m_printer.getMX()-51);
                    m_printer.R(string_FDNum(tipo.getValue().ValIva, config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
                    m_printer.R(string_FDNum(tipo.getValue().Tot, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
                }
                Y=Salto(Y,2);
            }
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            m_printer.PFont("Helvetica", 7, false, false);
            // Ended on the background thread; the listener call waits for onPostExecute.
            m_printer.EndDoc(filename);
            return xRet;
        }

        //salta linha
        private float Salto(float Y, float Linhas){
            // Adds Linhas; at or past the jump line (258) it breaks the page and returns the
            // header's 32 instead. The row then lands right under the header without the step, so
            // a Y of 256 plus 4 gives 32 on the new page.
            float nY = Y + Linhas;
            if (nY >= m_printer.getJumpLine()) {
                m_printer.PNP();         // nova página
                nY = Cab_Prestacao();
            }
            return nY;

        }

    }

	/**
	 * Background task for the product history of a client. Rows come from the history table and
	 * from local movements not yet sent, in one list ordered by date.
	 */
	private class AT_ImpHistoricoProCli extends AsyncTask<Void, Void,Boolean> {

        String filename = "HistoricoProCli" + DataParaFicheiro() + ".pdf";
        String dataini,datafim;
		CTabClientes cliente;
		CTabProdutos produto;

        public AT_ImpHistoricoProCli(String dataini,String datafim,CTabClientes cliente, CTabProdutos produto) {
            this.datafim = datafim;
            this.dataini = dataini;
            this.cliente = cliente;
            this.produto = produto;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return ImprimeHistoricoProCli0(dataini,datafim,cliente.Codigo,produto.Codigo);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (thisInstance.onImprimiu != null)
            {
                if (result) {
                    thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
                }
                else
                {
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
                }
            }

            super.onPostExecute(result);
        }

        private float Cab_HistoricoProCli(){

            String DataEmissao ;

            DataEmissao = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();

            m_printer.PFont("Helvetica",14,true,false);
            m_printer.L(MainMod.config_Armazem.Linha1, 0, 0);

            m_printer.PFont("Helvetica",10,true,true);

            CTabVendedor Vendedor = new CTabVendedor();
            Vendedor.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

            m_printer.L("Histórico de produtos por cliente", 10, 0);

            m_printer.L("De " + Funcoes.string_gData(dataini) + " até " + Funcoes.string_gData(datafim), 14, 0);

            m_printer.L("Vendedor: " + Vendedor.Codigo + " - " + Vendedor.Descricao, 18, 0);

            m_printer.L("Cliente: ", 22, 0);
            m_printer.L(cliente.Codigo + " - " + cliente.Descricao, 22, 18);

            m_printer.L("Produto: ", 26, 0);
            if (produto.Codigo.trim().length()>0) {
                m_printer.L(produto.Codigo + " - " + produto.Descricao, 26, 18);
            }
            else {
                m_printer.L("Todos os produtos" , 26, 18);
            }

            m_printer.PFont("Helvetica",9,true,true);

            m_printer.pLine(29, 0, 29, m_printer.getMX(), 1);

            m_printer.PFont("Helvetica",8,true,false);

            m_printer.L("Data", 33, 1);

            m_printer.L("Tipo", 33, 15);

            m_printer.L("Número", 33, 22);

            m_printer.L("Produto", 33, 36);

            m_printer.L("Descrição", 33, 59);

            m_printer.R("Quant." , 33, m_printer.getMX() - 61);

            m_printer.R("Preço" , 33, m_printer.getMX() - 46);

            m_printer.R("D1" , 33, m_printer.getMX() - 31);

            m_printer.R("D2" , 33, m_printer.getMX() - 16);

            m_printer.R("D3" , 33, m_printer.getMX() - 1);

            m_printer.pLine(35, 0, 35, m_printer.getMX(), 1);

            RodapeMapa(DataEmissao,false);

            return(float) (35);
        }

		private boolean ImprimeHistoricoProCli0(String dataini,String datafim, String codigoCli,String codigoProd)
		{
			boolean result = false;

	        StringBuilder Str;
	        String Linha = "";
	        float Y0;
	        Cursor cursor1=null;

			m_LastError = "";

            DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
            db.open();

	        m_printer.setMargens(10, 10, 17, 6);

            try {

                new CTotalizador();

                ArrayList<String> params = new ArrayList<String>();

                    // The parameter list must follow the order of the '?' marks: the dates, then
                    // the optional product and client for the history part, then the same again
                    // for the MovProduto part.
                    params.add(dataini);
                    params.add(datafim);

                    Str = new StringBuilder(" Select ");

                    Str.append(" AfectaStk,Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3 from MovProdutoHistProCli");

                    Str.append(" Where MovProdutoHistProCli.NumRegisto>0 and MovProdutoHistProCli.Data>=? and MovProdutoHistProCli.Data<=?");

                    if (codigoProd.trim().length() > 0) {
                        params.add(codigoProd);
                        Str.append(" and MovProdutoHistProCli.Codigo=? ");
                    }

                    if (codigoCli.trim().length() > 0) {
                        params.add(codigoCli);
                        // The client filter applies only to client-side rows (Clifor 'C').
                        Str.append(" and MovProdutoHistProCli.Terceiro=? and MovProdutoHistProCli.Clifor='C'  ");
                    }

                    // The local part keeps rows not yet sent (RegistoServer 0 or null) and not
                    // cancelled (Estado other than 'A'); the history part has neither condition.
                    Str.append(" UNION ALL  Select AfectaStk, Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3 from MovProduto  Where MovProduto.NumRegisto>0 and MovProduto.Data>=? and MovProduto.Data<=? and ifnull(MovProduto.RegistoServer,0)=0 and MovProduto.Estado<>'A' ");

                    params.add(dataini);
                    params.add(datafim);

                    if (codigoProd.trim().length() > 0) {
                        params.add(codigoProd);
                        Str.append(" and MovProduto.Codigo=? ");
                    }

					if (codigoCli.trim().length() > 0) {
						params.add(codigoCli);
						Str.append(" and MovProduto.Terceiro=? and MovProduto.Clifor='C'  ");
					}

					Str.append(" Order by Data ");

                    cursor1 = db.Database().rawQuery(Str.toString(), Funcoes.stringarray_ArrayList2Array(params));


                    try {

                        if (cursor1 != null) {
                            if (cursor1.moveToFirst()) {
                                // The header is drawn only when there is a row. With none, EndDoc
                                // still runs on the undrawn document and the task reports no
                                // records.
                                result = true;

                                Y0 = Cab_HistoricoProCli();

                                m_printer.setJumpLine(258);

                                // Imprime movimentos
                                do {
                                    // Rows are 4 apart from 39; a break redraws the header and
                                    // prints the pending row at 35 + 4 = 39.
                                    Y0 = Y0 + 4;

                                    if (Y0 >= m_printer.getJumpLine()) {

                                        m_printer.PNP();
                                        Y0 = Cab_HistoricoProCli() + 4;

                                    }

                                    m_printer.PFont("Helvetica",7,false,false);

                                    m_printer.L(Funcoes.string_gData(FuncoesDB.cs(cursor1, "Data")), Y0, 1);

                                    m_printer.L(FuncoesDB.cs(cursor1, "Tipo"), Y0, 15);
                                    m_printer.L(FuncoesDB.cs(cursor1, "Numero"), Y0, 22);

                                    m_printer.L(FuncoesDB.cs(cursor1, "Codigo"), Y0, 36);
                                    m_printer.L(FuncoesDB.cs(cursor1, "Descricao"), Y0, 59);

                                    // saídas de stock são impressas com quantidade negativa
                                    Linha = FuncoesDB.cs(cursor1, "AfectaStk").equals("S-") ? "-" : "";
                                    m_printer.R(Linha + Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant), Y0, m_printer.getMX() - 61);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "Preco"), MainMod.config_ParamGeral.CasaDecPreco), Y0, m_printer.getMX() - 46);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "DescontoPer1"), MainMod.config_ParamGeral.CasaDec), Y0, m_printer.getMX() - 31);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "DescontoPer2"), MainMod.config_ParamGeral.CasaDec), Y0, m_printer.getMX() - 15);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "DescontoPer3"), MainMod.config_ParamGeral.CasaDec), Y0, m_printer.getMX() - 1);

                                }
                                while (cursor1.moveToNext());
                            }
                        }
                    }
                    finally
                    {
                        if (cursor1 != null)
                        {
                            cursor1.close();
                        }
                        cursor1 = null;
                    }
            }

            catch (Exception e) {
                e.printStackTrace();
                m_LastError = e.getMessage();
            } finally {
                if (db.Database().isOpen()) db.close();
			}


			m_printer.PFont("Helvetica",7,false,false);

			m_printer.EndDoc(filename);

            return result;
        }
    }

	//region Imprime EXTRATO
	private class AT_ImpExtrato extends AsyncTask<Void, Void,Boolean> {

		/**
		 * The name is fixed at construction, and onPostExecute reports it when lines were printed.
		 */
		String filename = "Extrato" + DataParaFicheiro() + ".pdf";

		public AT_ImpExtrato(String ExtratoCodigoCli, String vendedor, String dataini, String datafim, boolean impsalper, String sqlexcvendpront) {
			   this.cliente = ExtratoCodigoCli;
			   this.vendedor = vendedor;
			   this.dataini = dataini;
			   this.datafim = datafim;
			   this.impsalper = impsalper;
	           this.sqlexcvendpront = sqlexcvendpront;
			}

		String cliente;
		String vendedor;
		String dataini;
		String datafim;
		boolean impsalper;
		String sqlexcvendpront;

		@Override
		protected Boolean doInBackground(Void... voids) {
			return ImprimeExtrato0(cliente, vendedor,dataini, datafim,impsalper, sqlexcvendpront);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (thisInstance.onImprimiu != null)
			{
				if (result) {
					thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
				}
				else
				{
					thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
				}
			}

			super.onPostExecute(result);
		}

		/**
		 * Header for each extract page: company lines, client identification from 47 to 72, the
		 * client's address block at x 90 with corner marks, a rule at 76, column titles at 80, a
		 * rule at 81, and the footer with marker legends. It returns 82. The client and postal
		 * description are reloaded for every page.
		 */
		private float Cab_Extrato(String CodigoCli, String dataini, String datafim){

			String DataEmissao = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();

			CTabClientes Cliente = new CTabClientes();
			Cliente.LoadDB(m_ctx, CodigoCli);

			CTabPostal postal = new CTabPostal();
			postal.LoadDB(m_ctx, Cliente.CodPost);

			m_printer.PFont("Helvetica",14,true,false);

			m_printer.L(MainMod.config_Armazem.Linha1,0,0);

			m_printer.PFont("Helvetica",14,true,true);

			m_printer.PFont("Helvetica",10,false,false);

			m_printer.L(MainMod.config_Armazem.Linha2, 5, 0);

			m_printer.L(MainMod.config_Armazem.Linha3, 10, 0);

			m_printer.L(MainMod.config_Armazem.Linha4, 15, 0);

			m_printer.L(MainMod.config_Armazem.Linha5, 20, 0);

			m_printer.L(MainMod.config_Armazem.Linha6, 25, 0);

			m_printer.L(MainMod.config_Armazem.Linha7, 30, 0);

			m_printer.PFont("Helvetica",6,false,false);

			m_printer.L("<Chamada para a rede fixa nacional> / <Chamada para rede móvel nacional>", 33, 0);

			m_printer.PFont("Helvetica",10,false,false);

			m_printer.PFont("Helvetica",10,true,false);
			m_printer.L("Extrato de Conta de Clientes", 47, 0);

			m_printer.L("de " + Funcoes.string_gData(dataini) + " até " + Funcoes.string_gData(datafim), 52, 0);

			m_printer.PFont("Helvetica",9,false,false);

			m_printer.L("Código de Cliente :", 57, 0);
			m_printer.L("[ " + Cliente.Codigo + " ]", 57, 35);

			m_printer.L("Contribuinte Cliente :", 62, 0);
			m_printer.L("[ " + Cliente.Contribuinte + " ]", 62, 35);

			m_printer.L("Armazém :", 67, 0);
			m_printer.L("[ Todos ]", 67, 35);

			m_printer.L("Data de Emissão :", 72, 0);
			m_printer.L("[" + DataEmissao + "]", 72, 35);

			// cantos da moldura do endereço do cliente
			m_printer.pLine(71, m_printer.getMX()-5,71, m_printer.getMX(), 1);
			m_printer.pLine(71, m_printer.getMX(),68, m_printer.getMX(), 1);

			m_printer.pLine(68, 88,71, 88, 1);
			m_printer.pLine(71, 88,71, 93, 1);

			m_printer.pLine(35, m_printer.getMX()-5,35, m_printer.getMX(), 1);
			m_printer.pLine(35, m_printer.getMX(),38, m_printer.getMX(), 1);

			m_printer.pLine(35, 88, 38, 88, 1);
			m_printer.pLine(35, 88, 35, 93, 1);


			m_printer.PFont("Helvetica",10,false,false);

			m_printer.L(Cliente.Deferencia, 41, 90);

			m_printer.PFont("Helvetica",11,true,false);
			m_printer.L(Cliente.Descricao, 47, 90);

			m_printer.PFont("Helvetica",10,false,false);

			m_printer.L(Cliente.Morada, 56, 90);

			m_printer.L(Cliente.Local, 61, 90);

			m_printer.L(Cliente.CodPost, 66, 90);
			m_printer.L(postal.Descricao, 66, 108);

			m_printer.pLine(76, 0, 76, m_printer.getMX(), 1);

			m_printer.PFont("Helvetica",9,true,false);

			m_printer.L("Data Doc.", 80, 1);

			m_printer.L("Tipo Documento", 80, 18);

			m_printer.L("Número", 80, 55);

			m_printer.L("Ar.", 80, 70);

			m_printer.L("Observações", 80, 75);

			m_printer.R("Val.Débito", 80, m_printer.getMX() - 51);

			m_printer.R("Val.Crédito", 80,m_printer.getMX() - 26);

			m_printer.R("SALDO" , 80,m_printer.getMX() - 1);

			m_printer.pLine(81, 0, 81, m_printer.getMX(), 1);

			// Legends on: the marker bitmaps must already exist, and ImprimeExtrato0 builds them
			// before the first header.
			RodapeMapa(DataEmissao,true);

			return (float) (82);

		}

    // Builds the account statement PDF: loads the bitmap markers, runs the statement query,
    // prints the opening balance, each movement line and the closing balances, then ends the document.
    private boolean ImprimeExtrato0(String codigo, String vendedor, String dataIni, String dataFim, boolean bSaldoPeriodo, String encomOrigFiltro) {

      m_LastError = "";
      boolean blOK = false;

      DB_Empresa mdb_Empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
      mdb_Empresa.open();

      m_printer.setMargens(10, 10, 17, 6);

      try {

        // The markers are built first because every header draws them as legends; each is scaled
        // to 8 by 8, and the full-size decode is recycled right away.
        Bitmap docCheck = BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.checkmark_bw_48);
        Bitmap docTarget = BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.target_bw_48);
        Bitmap docAsterisk = BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.asterisk_bw_48);
        docDebSald = Bitmap.createScaledBitmap(docCheck,8,8,true);
        docCredSald = Bitmap.createScaledBitmap(docTarget,8,8,true);
        docParcAtrib = Bitmap.createScaledBitmap(docAsterisk,8,8,true);
        docCheck.recycle();
        docTarget.recycle();
        docAsterisk.recycle();

        //region Query Detalhes
        StringBuilder s = new StringBuilder("" +
          "Select MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, MovCliente.Armazem,  TabTipoMov.Descricao as TipoDesc, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc, MovCliente.SaldoDoc,   MovCliente.Modulo, IfNull(RegistoServer,0) as RegistoServer,  IfNull((Select Sum(Atribui.AValor) from Atribui Where " +
          " Atribui.Tipo0=MovCliente.Tipo and Atribui.Num0=MovCliente.Numero and Atribui.Ano0=MovCliente.Ano and Atribui.Estado<>'A' ) ,0) +  IfNull((Select Sum(Atribui.AValor) from Atribui Where Atribui.Tipo1=MovCliente.Tipo and Atribui.Num1=MovCliente.Numero and Atribui.Ano1=MovCliente.Ano and Atribui.Estado <> 'A' ) ,0) as AValor " +
          " from MovCliente " +
          " Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo " +
          " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal  Where" +
          " MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 " +
          " and MovCliente.Estado <> 'A' ");
        // The query above takes the client's movements in the range, excluding Afecta 'NA',
        // allocation-only documents and cancelled ones. AValor sums the non-cancelled allocations
        // where the document is on either side. The caller's filter text is appended verbatim, so
        // it must be empty or a complete condition starting with "and". The same text goes to
        // CalcSaldoAnt, so the opening balance uses the same filter.
        s.append(encomOrigFiltro);

        String SQL;
        ArrayList<String> sparms = new ArrayList();
        // Parameters in '?' order: client, start date, end date, then the vendedor when one is
        // given.
        sparms.add(codigo);
        sparms.add(dataIni);
        sparms.add(dataFim);
        if (vendedor.trim().length()>0) {
          s.append(" and MovCliente.Vendedor=?");
          sparms.add(vendedor);
        }
        s.append(" Order By MovCliente.Data, MovCliente.DataSys");
        SQL = s.toString();
        Cursor cDet = mdb_Empresa.Database().rawQuery(SQL,Funcoes.stringarray_ArrayList2Array(sparms));
        //endregion

        m_printer.setJumpLine(258);

        if (cDet != null) {
          if (cDet.moveToFirst()) {
            blOK = true;

            float y = 0;
            double fAcumCred = 0;
            double fAcumDeb=0;
            double fNovoSaldo=0;

            //region Imprime cabecalho
            y = Cab_Extrato(codigo, dataIni, dataFim);
            //endregion

            //region Imprime saldos
            SaldoAnt saldo = FuncoesWEuroGest.CalcSaldoAnt(m_ctx, codigo, dataIni, dataFim, encomOrigFiltro );
            // Opening balance: CA holds credits, DA debits, and Saldo the balance before the
            // range. The running totals start from these values, so the Saldo Final row includes
            // them.
            fAcumCred=saldo.CA;
            fAcumDeb=saldo.DA;
            fNovoSaldo=saldo.Saldo;

            // Saldo Anterior prints at 86, 4 below the header.
            y += 4;
            m_printer.PFont("Helvetica",9,true,false);
            m_printer.L("Saldo Anterior",y,75);
            m_printer.R(Funcoes.string_FDNum(fAcumDeb,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
            m_printer.R(Funcoes.string_FDNum(fAcumCred,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
            m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica",9,false,false);
            // Totals of the movements within the period
            double newDR = 0;
            double newCR = 0;
            double newSaldo = 0;
            //endregion

            do {
              // Rows are 4 apart from 90. On a break the carry row prints on the row itself, then
              // the new header, "Transporte" at 86, and the pending row at 90.
              y += 4;
              if (y >= m_printer.getJumpLine()) {
                //------------------------
                // Imprime transporte
                //------------------------
                m_printer.PFont("Helvetica",9,true,false);
                m_printer.L("a Transportar",y,75);
                m_printer.R(Funcoes.string_FDNum(fAcumDeb,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
                m_printer.R(Funcoes.string_FDNum(fAcumCred,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
                m_printer.PFont("Helvetica",9,false,false);
                m_printer.PNP();
                //------------------------

                //region Imprime Cabecalho
                y = Cab_Extrato(codigo, dataIni, dataFim);
                //endregion

                //region IMPRIME TRANSPORTE
                y += 4;
                m_printer.PFont("Helvetica", 9, true, false);
                m_printer.L("Transporte", y, 75);
                m_printer.R(Funcoes.string_FDNum(fAcumDeb, MainMod.config_ParamGeral.CasaDec), y, m_printer.getMX() - 51);
                m_printer.R(Funcoes.string_FDNum(fAcumCred, MainMod.config_ParamGeral.CasaDec), y, m_printer.getMX() - 26);
                m_printer.R(Funcoes.string_FDNum(fNovoSaldo, MainMod.config_ParamGeral.CasaDec), y, m_printer.getMX() - 1);
                m_printer.PFont("Helvetica", 9, false, false);
                y += 4;
              }
              //endregion

              //region imprime linha de detalhe
              String doc = FuncoesDB.cs(cDet, "Tipo")+" "+FuncoesDB.cs(cDet, "Data").substring(0,4) + "/" +FuncoesDB.cs(cDet, "Numero");

              if (doc.equals("FC4 2021/00000005")) {
                doc = doc;
              }

              String afecta = cDet.getString(cDet.getColumnIndex("Afecta"));
              String estado = FuncoesDB.cs(cDet, "Estado");

              // Open balance t11 is SaldoDoc, unless allocations exist, in which case it is
              // TotalDoc minus AValor; a total of 100 with 40 allocated gives 60.
              double t11 = FuncoesDB.cd(cDet, "SaldoDoc");
              double t13 = FuncoesDB.cd(cDet, "TotalDoc");
              double t9 = FuncoesDB.cd(cDet, "AValor");

              if (t9 != 0) {
                t11 = t13 - t9;
              }

              boolean bLinhaAnulada = estado.equals("A");

              // Marker: settled debit, settled credit or partially allocated document
              if (!bLinhaAnulada) {
                // A balance of 0 is settled: D+, S+ and S- get the debit marker, and D-, C+ and C-
                // the credit marker. A positive balance different from the total gets the partial
                // marker, so 60 open of 100 gets it while 100 open of 100 gets none.
                if (t11 == 0){
                  if (afecta.equals("D+")
                    ||  afecta.equals("S+")
                    ||  afecta.equals("S-"))
                    m_printer.PrintImage(y-2, -4, docDebSald);
                  else if (afecta.equals("D-")
                     || afecta.equals("C+")
                     || afecta.equals("C-"))
                    m_printer.PrintImage(y-2, -4, docCredSald);
                } else if ((t11>0)&&(t11!=t13)) {
                  m_printer.PrintImage(y-2, -4, docParcAtrib);
                }
              }

              m_printer.PFont("Helvetica",9,false,false);

              m_printer.L(Funcoes.string_gData(FuncoesDB.cs(cDet, "Data")),y,1);
              m_printer.L(FuncoesDB.cs(cDet, "Tipo"),y,18);
              m_printer.PFont("Helvetica",7,false,false);
              m_printer.L(FuncoesDB.cs(cDet, "TipoDesc"),y,25,28);
              m_printer.PFont("Helvetica",9,false,false);
              m_printer.L(FuncoesDB.cs(cDet, "Numero"),y,55);
              m_printer.PFont("Helvetica",7,false,false);
              m_printer.L(FuncoesDB.cs(cDet, "Armazem"),y,70);
              m_printer.L(FuncoesDB.cs(cDet, "ObservaExt"),y,75,40);

              m_printer.PFont("Helvetica",9,false,false);

              // Cancelled lines count as 0.
              double f1 = cDet.getDouble(cDet.getColumnIndex("TotalDoc"));
              if (FuncoesDB.cs(cDet, "Estado").equals("A")) f1 = 0;

              int m1 = 0;
              // The sign comes from the last character of Afecta: "+" is 1, "-" is -1, and
              // anything else is 0, which zeroes the amount.
              if (afecta.endsWith("+")) m1 = 1;
              else if (afecta.endsWith("-")) m1 = -1;

              double f100;
              f100 = f1 * m1;
              // Debit types add to the debits and to the balance; a D+ of 100 from zero gives
              // debit 100 and balance 100.
              if (afecta.startsWith("D")) {

                fNovoSaldo = fNovoSaldo + f100;
                newSaldo = newSaldo + f100;
                fAcumDeb = fAcumDeb + f100;
                newDR = newDR + f100;
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);

              } else if (afecta.startsWith("C")) {

                // Credit types add to the credits and subtract from the balance: a following C+ of
                // 30 gives credit 30 and balance 70, while a C- of 20 adds -20 to the credits and
                // raises the balance by 20.
                fNovoSaldo = fNovoSaldo - f100;
                newSaldo = newSaldo - f100;
                fAcumCred = fAcumCred + f100;
                newCR = newCR + f100;
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);

              } else if (afecta.startsWith("S")) {

                // S types add the amount to both the debit and credit columns and leave the
                // balance unchanged.
                fAcumDeb +=  f100;
                fAcumCred +=  f100;
                newDR += f100;
                newCR += f100;
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                m_printer.R(Funcoes.string_FDNum(f100,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);

              }

              // The balance column shows the running balance, including the opening one.
              m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);

              // The last row is detected here, so the closing rows print 6 and then 4 below it,
              // without a break check.
              if (!cDet.moveToNext()) {

                //------------------------
                // Imprime saldo final
                //------------------------
                y+=6;
                m_printer.PFont("Helvetica",9,true,false);
                m_printer.L("Saldo Final",y,75);
                m_printer.R(Funcoes.string_FDNum(fAcumDeb,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
                m_printer.R(Funcoes.string_FDNum(fAcumCred,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                m_printer.R(Funcoes.string_FDNum(fNovoSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
                m_printer.PFont("Helvetica",9,false,false);

                if (bSaldoPeriodo) {
                  //------------------------
                  // Imprime saldo do periodo
                  //------------------------
                  y+=4;
                  m_printer.PFont("Helvetica",9,true,false);
                  // The period figures leave out the opening balance and cover only movements in
                  // the range.
                  m_printer.L("Saldo do Período",y,75);
                  m_printer.R(Funcoes.string_FDNum(newDR,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-51);
                  m_printer.R(Funcoes.string_FDNum(newCR,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-26);
                  m_printer.R(Funcoes.string_FDNum(newSaldo,MainMod.config_ParamGeral.CasaDec),y,m_printer.getMX()-1);
                  m_printer.PFont("Helvetica",9,false,false);
                }
                break;
              }
            } while(true);

          }
          cDet.close();
        }

        // Recycled only when the body finishes without an exception.
        docDebSald.recycle();
        docCredSald.recycle();
        docParcAtrib.recycle();

      } catch (Exception e) {
        e.printStackTrace();
        m_LastError = e.getMessage();
      } finally {
        if (mdb_Empresa.Database().isOpen()) mdb_Empresa.close();
      }

      m_printer.PFont("Helvetica",7,false,false);
      m_printer.EndDoc(filename);

      return blOK;

    }
	}
	//endregion Imprime EXTRATO

    // Relatorio de Existencias
    private class AT_ImpExistencias extends AsyncTask<Void, Void, Boolean> {

        String filename = "Existencias"+DataParaFicheiro()+".pdf";

        String datafim;
        String produto;
        String grupo ;
        String familia ;
        String subfamilia ;
        String vendedor ;
        int    portes;
        int    servicos;
        String ordenacao;

        public AT_ImpExistencias( String datafim,String produto, String grupo, String familia, String subfamilia, String vendedor, String ordenacao, int portes, int servicos ) {

            this.datafim = datafim;
            this.produto = produto;
            this.grupo   = grupo;
            this.familia = familia;
            this.subfamilia     = subfamilia;
            this.vendedor       = vendedor;
            this.ordenacao      = ordenacao;
            this.portes         = portes;
            this.servicos       = servicos;


        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return ImprimeExistencias0(datafim,produto,grupo,familia,subfamilia,vendedor,ordenacao,portes,servicos);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (thisInstance.onImprimiu != null) {
                if (result)
                    thisInstance.onImprimiu.onImprimiu( m_LastError, filename);
                else
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
            }
            super.onPostExecute(result);
        }

        /**
         * Header: company, title with the vendedor at 10, the date limit at 17, the product,
         * group, family and subfamily filters from 21 to 33 (looked up in Produtos, TabGrupoPro,
         * TabFamPro and TabSubFamPro), a rule at 39, column titles at 43, a rule at 45, and the
         * footer. It returns 45.
         */
        private float Cab_Existencias( ) {
            float LinhaY=0;

            String HoraActual = (Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime());

            m_printer.PFont("Helvetica", 14, true, false);
            m_printer.L(MainMod.config_Armazem.Linha1, LinhaY, 0);

            m_printer.PFont("Helvetica", 10, true, true);
            CTabVendedor rowVen = new CTabVendedor();
            rowVen.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);
            m_printer.L("Existências em Stock do Vendedor -> " + MainMod.config_ExportVendedores.Vendedor + " - " + rowVen.Descricao, 10, 0);

            m_printer.L("Vendas até " + Funcoes.string_gData(datafim), 17, 0);

            m_printer.PFont("Helvetica", 9, true, true);
            if ( produto.trim().length() == 0)
                m_printer.L("Todos os Produtos", 21, 0);
            else {
               CTabProdutos rowPro = new CTabProdutos();
               rowPro.LoadDB( m_ctx, produto);

               m_printer.L("Produto :"   , 21, 0 );
               m_printer.L(rowPro.Codigo + " " + rowPro.Descricao, 21, 25);
            }

            if ( grupo.trim().length() == 0)
                m_printer.L("Todos os Grupos", 25, 0);
            else
            {
                CTabDefault rowTab = new CTabDefault();
                rowTab._LoadDB( m_ctx, "TabGrupoPro", grupo);
                m_printer.L("Grupo :"   , 25, 0 );
                m_printer.L(rowTab.Codigo + " " + rowTab.Descricao, 25, 25);
             }

            if ( familia.trim().length() == 0)
                m_printer.L("Todos as Famílias", 29, 0);
            else {
                CTabDefault rowTab = new CTabDefault();
                rowTab._LoadDB( m_ctx, "TabFamPro", familia);
                m_printer.L("Família :"   , 29, 0 );
                m_printer.L(rowTab.Codigo + " " + rowTab.Descricao, 29, 25);
            }

            if ( subfamilia.trim().length() == 0)
                m_printer.L("Todas as Subfamílias", 33, 0);
            else {
                CTabDefault rowTab = new CTabDefault();
                rowTab._LoadDB( m_ctx, "TabSubFamPro", subfamilia);
                m_printer.L("Subfamília :"   , 33, 0 );
                m_printer.L(rowTab.Codigo + " " + rowTab.Descricao, 33, 25);
            }


            m_printer.pLine(39,0,39, m_printer.getMX(), 1);

            m_printer.PFont("Helvetica", 9, true, false);

            LinhaY= 43; float DescY=1;
            m_printer.L("Código", LinhaY,  DescY);
            m_printer.L("Produto", LinhaY, DescY +24);
            m_printer.L("Loc.", LinhaY, DescY +71);
            m_printer.L("Lotes/Ref..", LinhaY, DescY +79);
            m_printer.R("Qty Entrada", LinhaY , m_printer.getMX() -51);
            m_printer.R("Qty Saída",   LinhaY , m_printer.getMX() -26);
            m_printer.R("Qty Existente", LinhaY, m_printer.getMX() -1 );

            LinhaY= 45;
            m_printer.pLine(LinhaY,0,LinhaY, m_printer.getMX(), 1);

            RodapeMapa(HoraActual, false);

            return LinhaY;
        }

        private boolean ImprimeExistencias0(String datafim, String produto, String grupo, String familia, String subfamilia, String vendedor, String ordenacao, int portes, int servicos) {
            m_LastError = "";
            DB_Empresa database = new DB_Empresa (m_ctx, MainMod.DB_EmpresaName);
            database.open();

            m_printer.setMargens( 10, 10, 17, 6);

            boolean result=false;
            try {
                ArrayList<String> args = new ArrayList<String>();
                StringBuilder builder = new StringBuilder();

                // One row per ProdutosExistencias record joined to its product.
                // Produtos.Referencia comes back as pref and Produtos.Lote as Lot, and these two
                // choose the text of the extra column.
                builder.append(" Select ProdutosExistencias.*, Produtos.Descricao, Produtos.Referencia as pref, Produtos.Lote as Lot  from ProdutosExistencias " +
                        " Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo " +
                        " Where ProdutosExistencias.NumRegisto>0 ");

                // Parameters are added in the order of their '?' marks: product, group, family,
                // subfamily.
                if (produto.trim().length() > 0) {
                    args.add(produto);
                    builder.append(" and ProdutosExistencias.Codigo=? ");
                }

                if (grupo.trim().length() > 0) {
                    args.add(grupo);
                    builder.append(" and Produtos.Grupo=? ");
                }
                if (familia.trim().length() > 0) {
                    args.add(familia);
                    builder.append(" and Produtos.Familia=? ");
                }
                if (subfamilia.trim().length() > 0) {
                    args.add(subfamilia);
                    builder.append(" and Produtos.SubFamilia=? ");
                }

                // A portes or servicos of 0 keeps only products whose flag is null or '0'; any
                // other value keeps all products.
                if (portes == 0)
                    builder.append(" and ifnull(Produtos.Portes,'0')='0' ");

                if (servicos == 0)
                    builder.append(" and ifnull(Produtos.Servico,'0')='0' ");

                StringBuilder ordemby = builder.append(" Order by " + ordenacao); // definir a ordem do relatorios

                Cursor mCursor;

                mCursor = database.Database().rawQuery(ordemby.toString(), Funcoes.stringarray_ArrayList2Array(args));
                if (mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        float LinhaY = Cab_Existencias();
                        // a partir daqui ha registos impressos, mesmo que surja um erro
                        result = true;
                        m_printer.setJumpLine(258);
                        do {

                            String      Codigo     = FuncoesDB.cs(mCursor, "Codigo");
                            // Outflows up to datafim for the full stock key: location, lot and the
                            // eight reference fields.
                            double quantSaidas = FuncoesWEuroGest.CalcSaidasAteData(m_ctx, database, Codigo ,datafim, FuncoesDB.cs(mCursor, "Localizacao"), FuncoesDB.cs(mCursor, "Lote"), FuncoesDB.cs(mCursor, "Estacao"), FuncoesDB.cs(mCursor, "Sexo"), FuncoesDB.cs(mCursor, "Referencia"), FuncoesDB.cs(mCursor, "Modelo"), FuncoesDB.cs(mCursor, "Cor"), FuncoesDB.cs(mCursor, "Tamanho"), FuncoesDB.cs(mCursor, "Comprimento"), FuncoesDB.cs(mCursor, "Fornece"));

                            // Rows with no stock and no outflows are skipped. The header and the
                            // result are already set by this point, so a report where every row is
                            // skipped still prints its header and reports success.
                            if (FuncoesDB.cd(mCursor, "QuantExiste") != 0 || quantSaidas != 0) {
                                m_printer.PFont("Helvetica", 8, false, false);
                                LinhaY += 4;
                                if (LinhaY >= m_printer.getJumpLine()) {
                                    m_printer.PNP();
                                    // After a break the row prints at 45 + 4 = 49, the same place
                                    // as the first row.
                                    LinhaY = Cab_Existencias() + 4;
                                    m_printer.PFont("Helvetica", 8, false, false);
                                }
                                {
                                    m_printer.L(Codigo, LinhaY, 0);

                                    String linha3="";
                                    String linha1 = FuncoesDB.cs(mCursor, "Descricao");
                                    m_printer.L(linha1, LinhaY, 25,45);

                                    linha1= FuncoesDB.cs(mCursor, "Localizacao");
                                    m_printer.L(linha1, LinhaY, 72);

                                    linha1 = FuncoesDB.cs(mCursor, "pref");
                                    // pref "1" lists the eight reference fields joined by "; ".
                                    // Otherwise a product with Lot 1 shows "Lt: <lot>", plus the
                                    // manufacture and validity dates when the lot has a
                                    // manufacture date.
                                    if (linha1.equals("1"))
                                    {
                                        // **  1.Referencia
                                        linha1 = FuncoesDB.cs(mCursor, "Estacao") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Sexo") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Referencia") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Modelo") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Cor") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Tamanho") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Comprimento") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Fornece") + ";";
                                        linha3 = linha1;
                                    } else {
                                        if (FuncoesDB.ci(mCursor, "Lot") == 1)
                                        {
                                            // **  Lote
                                            linha3 = "Lt: " + FuncoesDB.cs(mCursor, "Lote");
                                            CTabLotes rowLote = new CTabLotes();
                                            rowLote.LoadDB(m_ctx, FuncoesDB.cs(mCursor, "Lote"));
                                            if (rowLote.DataFabrico.trim().length() > 0)
                                                linha3 += "-" + Funcoes.string_gData(rowLote.DataFabrico) + "/" + Funcoes.string_gData(rowLote.DataValidade);

                                        }
                                    }
                                    if (linha3.trim().length() > 0) {
                                        m_printer.PFont("Helvetica", 6, false, false);
                                        m_printer.L(linha3.trim(), LinhaY, 80);
                                        m_printer.PFont("Helvetica", 8, false, false);
                                    }

                                    double quant = FuncoesDB.cd(mCursor,"QuantIni");
                                    m_printer.R(Funcoes.string_FDNum(quant, MainMod.config_ParamGeral.CasaDecQuant), LinhaY, m_printer.getMX() - 51);

                                    m_printer.R(Funcoes.string_FDNum(quantSaidas, MainMod.config_ParamGeral.CasaDecQuant), LinhaY, m_printer.getMX() - 26);

                                    // Existing stock is computed as QuantIni minus outflows, for
                                    // example 50 - 12 = 38, and is not read from QuantExiste.
                                    m_printer.R(Funcoes.string_FDNum(quant - quantSaidas, MainMod.config_ParamGeral.CasaDecQuant), LinhaY, m_printer.getMX() - 1);
                                }
                            }
                        }
                        while (mCursor.moveToNext());
                    }
                    mCursor.close();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                m_LastError = ex.getMessage();
            }
            finally
            {
                if (database.Database().isOpen())
                    database.close();
            }

            m_printer.PFont("Helvetica", 7, false, false);
            m_printer.EndDoc(filename);

            return result;
        }
    }

    private class AT_ImpDiario extends AsyncTask<Void, Void, Boolean> {

        String datafim = "";
        String dataini = "";
        String tipo = "";
        String filename = "Diario" + DataParaFicheiro() + ".pdf";

        public AT_ImpDiario(String dataini, String datafim, String tipo)
        {
            this.datafim = datafim;
            this.dataini = dataini;
            this.tipo = tipo;
        }

        /**
         * Header: company, title with the vendedor at 10, dates at 17, a rule at 22, column titles
         * at 26, a rule at 28, and the footer. It returns 28.
         */
        private float Cab_Diario() {
            float n = 0.0f;
            String prn = "";
            prn = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();

            m_printer.PFont("Helvetica", 14.0f, true, false);
            m_printer.L(MainMod.config_Armazem.Linha1, n, 0);
            n += 10;

            m_printer.PFont("Helvetica", 10.0f, true, true);

            CTabVendedor vendedor = new CTabVendedor();
            vendedor.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

            m_printer.L("Diário de Movimentos do Vendedor ->" + vendedor.Codigo + " - " + vendedor.Descricao, n, 0);
            n += 7;
            m_printer.L("De "+ Funcoes.string_gData(this.dataini) + " até " + Funcoes.string_gData(this.datafim), n, 0);
            n += 5;

            m_printer.PFont("Helvetica", 9.0f, true, true);
            m_printer.pLine(n, 0, n, m_printer.getMX(), 1);

            n += 4;
            m_printer.PFont("Helvetica", 8.0f, true, false);
            m_printer.L("Data", n, 1);
            m_printer.L("Tipo Mov.", n, 15);
            m_printer.L("Número", n, 37);
            m_printer.L("Cliente", n, 50);
            m_printer.L("Descrição", n, 66);

            m_printer.R("Ilíquido", n, m_printer.getMX() - 61);
            m_printer.R("Desconto.", n, m_printer.getMX() - 46);
            m_printer.R("IVA", n, m_printer.getMX() - 31);
            m_printer.R("D.Final", n, m_printer.getMX() - 16);
            m_printer.R("Total", n, m_printer.getMX() - 1);
            n += 2;
            m_printer.pLine(n, 0, n, m_printer.getMX(), 1);
            RodapeMapa(prn, false);
            return n;
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            return ImprimeDiario0(dataini, datafim, tipo);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (thisInstance.onImprimiu != null) {
                if (result == true) {
                    thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
                } else {
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!","");
                }
            }
            super.onPostExecute(result);
        }

        private boolean ImprimeDiario0(String dataini, String datafim, String movTipo) {

            m_LastError = "";
            float n = 0.0f;
            Cursor cur = null;
            DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            db.open();
            m_printer.setMargens(10, 10, 17, 6);

            boolean rc = false;
            try {

                CTotalizador Totalizador = new CTotalizador();

                ArrayList<String> AL_params = new ArrayList<String>();
                AL_params.add(dataini);
                AL_params.add(datafim);

                StringBuilder sb = new StringBuilder();
                // Documents in the range, optionally of one type, not yet sent and not cancelled,
                // ordered by date, type and number.
                sb.append("Select MovCliente.*,  TabTipoMov.Descricao as TipoDesc  from MovCliente  Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo  Where MovCliente.Data>=? and MovCliente.Data<=? ");

                if (movTipo.trim().length() > 0) {
                    sb.append(" and MovCliente.Tipo=?");
                    AL_params.add(movTipo);
                }
                sb.append(" and ifnull(MovCliente.RegistoServer,0)=0 and MovCliente.Estado<>'A'  Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ");
                cur = db.Database().rawQuery(sb.toString(), Funcoes.stringarray_ArrayList2Array(AL_params));
                if (cur == null) {
                    rc = false;
                } else {

                    if (cur.moveToFirst() == false) {
                        rc = false;
                    } else {
                        // once printing starts, a failure still returns the document as produced
                        rc = true;
                        n = Cab_Diario();
                        m_printer.setJumpLine(258);

                        // Rows are 4 apart from 32; after a break the pending row prints at 28 + 4
                        // = 32.
                        do {
                            n += 4.0f;
                            if (n >= m_printer.getJumpLine()) {
                                m_printer.PNP();
                                n = Cab_Diario() + 4;
                            }
                            {
                                m_printer.PFont("Helvetica", 7.0f, false, false);
                                m_printer.L(Funcoes.string_gData(FuncoesDB.cs(cur, "Data")), n, 1);
                                m_printer.L(FuncoesDB.cs(cur, "Tipo"), n,15);
                                m_printer.L(FuncoesDB.cs(cur, "TipoDesc"), n, 22, 14);
                                m_printer.L(FuncoesDB.cs(cur, "Numero"), n, 37);
                                m_printer.L(FuncoesDB.cs(cur, "Codigo"), n, 50);
                                m_printer.L(FuncoesDB.cs(cur, "Descricao"), n, 66);
                                double totalDoc = cur.getDouble(cur.getColumnIndex("TotalDoc"));
                                double iVA = cur.getDouble(cur.getColumnIndex("Iva"));
                                double desconto = cur.getDouble(cur.getColumnIndex("Desconto"));

                                double tValor = cur.getDouble(cur.getColumnIndex("Valor"));
                                double desFinanceiro = cur.getDouble(cur.getColumnIndex("DescontoFinanceiro"));


                                if (FuncoesDB.cs(cur, "Estado").equals("A")) {
                                    totalDoc = 0;
                                    iVA = 0;
                                    desconto = 0;
                                    tValor = 0;
                                    desFinanceiro = 0;
                                }

                                // The five amounts of each row go to Totalizador under the
                                // movement type as key, with "TOTAL de (<tipo>) <descrição>" as
                                // the description, for the summary rows after the list.
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo")) + ") " + cur.getString(cur.getColumnIndex("TipoDesc")), totalDoc, "total");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo")) + ") " + cur.getString(cur.getColumnIndex("TipoDesc")), desFinanceiro, "descfin");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo"))+ ") "  + cur.getString(cur.getColumnIndex("TipoDesc")), iVA, "iva");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo"))+ ") "  + cur.getString(cur.getColumnIndex("TipoDesc")), desconto, "desconto");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo"))+ ") "  + cur.getString(cur.getColumnIndex("TipoDesc")), tValor,"iliquido");

                                m_printer.R(Funcoes.string_FDNum(tValor, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 61);
                                m_printer.R(Funcoes.string_FDNum(desconto, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 46);
                                m_printer.R(Funcoes.string_FDNum(iVA, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 31);
                                m_printer.R(Funcoes.string_FDNum(desFinanceiro, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 15);

                                m_printer.R(Funcoes.string_FDNum(totalDoc, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 1);


                            }
                        } while (cur.moveToNext());

                        n += 4.0f;
                        m_printer.pLine(n, 0, n, m_printer.getMX(), 1);


                        // One summary row per key that Totalizador returns, 4 apart after a rule,
                        // using the same column positions as the rows; a break here reprints the
                        // header.
                        for (Map.Entry<String,Map<String,Double>> entry : Totalizador.values().entrySet()) {
                            n += 4.0f;
                            if (n >= m_printer.getJumpLine()) {
                                m_printer.PNP();
                                n = Cab_Diario() + 4;
                                m_printer.PFont("Helvetica", 7.0f, false, false);
                            }
                            {
                                m_printer.L(Totalizador.getDesc(entry.getKey()), n, 50);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("iliquido"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 61);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("desconto"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 46);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("iva"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 31);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("descfin"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 15);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("total"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 1);
                            }
                        }
                    }


                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_LastError = e.getMessage();
            } finally {
                if (db.Database().isOpen()) {
                    db.close();
                }
            }

            m_printer.PFont("Helvetica", 7.0f, false, false);

            // Ended on the background thread whatever rc is.
            m_printer.EndDoc(filename);
            return rc;
        }

    }
}
