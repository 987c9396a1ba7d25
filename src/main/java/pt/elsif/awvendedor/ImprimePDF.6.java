package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;

import crl.android.pdfwriter.CPrinter;

public class ImprimePDF {
	private CPrinter 	m_printer;
	private String 		m_LastError;
	private Context 	m_ctx;
	private ProgressDialog pgPrint;
	
	public interface onImprimiuListener {
        public void onImprimiu(String LastError,String FileNamePDF);
	};
	private onImprimiuListener onImprimiu = null;
	ImprimePDF thisInstance=this;
	
	/**
	 * Writes the PDF and reports its file name to onImprimiu; early returns only dismiss pgPrint
	 * and never call the listener.
	 */
	public void ImprimeFObra(final String TipoMov,final String Numero,final String Ano, int Vias, final String ODTipoMov,
							 final String ODNumero, final String ODAno) {
		final String filename=
				"FO_"+TipoMov+"_"+Numero + "_"+Ano+"_"+DataParaFicheiro(false)+".pdf";

		if (!FuncoesWEuroGest.QRCode_Check(m_ctx, TipoMov, Numero, Ano, false,true)) {
			Alert a=new Alert(m_ctx);
			pgPrint.dismiss();
			VibraSounds.Play_Fail(m_ctx);
			a.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
			return;
		}

		// The linked document is checked only if any of its three fields is non-blank; none may be
		// null, as trim runs on all three.
		if (ODTipoMov.trim().length()+ODNumero.trim().length()+ODAno.trim().length()>0 ) {
			if (!FuncoesWEuroGest.QRCode_Check(m_ctx, ODTipoMov, ODNumero, ODAno, false)) {
				Alert a=new Alert(m_ctx);
				pgPrint.dismiss();
				VibraSounds.Play_Fail(m_ctx);
				a.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
				return;
			}
		}

		if (Vias != 1) {
			// Ask whether to print the original (1) or a second copy (0)
			Alert a = new Alert(m_ctx);
			a.ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar",
					"1:Original;0:2ª Via;", String.valueOf(Vias));
			a.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int WhichButton, String ValorSel, String CampoInputValor, String obj) {
					// Other buttons only dismiss pgPrint; no PDF is ended and the listener is not
					// called.
					if (WhichButton == 1) {
						ImprimeFObra0(TipoMov, Numero, Ano, Funcoes.int_dr(ValorSel));
						m_printer.PFont("Helvetica", 7, false, false);
						m_printer.EndDoc(filename);
						if (thisInstance.onImprimiu!=null) {
							thisInstance.onImprimiu.onImprimiu(m_LastError,filename);
						}
					} else {
						pgPrint.dismiss();
					}
				}
			});
		}  else {
			CTabTipoMov tipomov=new CTabTipoMov();
			tipomov.LoadDB(m_ctx,TipoMov);
			// The copy count here comes from the movement type, not Vias; a page break separates
			// copies, none follows the last.
			for (int i=1; i<=tipomov.Vias; i++) {
				ImprimeFObra0(TipoMov, Numero, Ano, i);
				if (i < tipomov.Vias) m_printer.PNP(true);					
			}
			m_printer.PFont("Helvetica", 7, false, false);
			m_printer.EndDoc(filename);
			if (thisInstance.onImprimiu!=null) {
				thisInstance.onImprimiu.onImprimiu(m_LastError,filename);
			}
		}

	}
	
}
