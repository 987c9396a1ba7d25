/*
 * Shows a form for a client account statement: the user picks a date range, a client, an optional
 * seller that narrows the client search, and two options, then either previews or prints. onCreate
 * wires the buttons and fields, and both Ver and Imprimir go through ProcessaListagem with a mode
 * letter. ProcessaListagem validates the inputs, builds the extra SQL filter in sqlVendasPronto
 * and saves the period-balance option. It then starts the preview activity, or shows a blocking
 * progress dialog and prints to a PDF or a Bluetooth printer, depending on the configured printer
 * model.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpExtratoCliente extends Activity {

	/**
	 * Set in onCreate from the big-display check, where it selects the tablet layout.
	 */
	private boolean bigscr=false;

	Context m_ctx;
	EButton butVer;	
	EButton butImprimir;	
	EButton butCancelar;
	Edata edatDataInicial;
	Edata edatDataFinal;
	CTabPesqClientes ctabCliente;
	CTabPesqDefault ctabVendedor;
	CTabUtilizador m_utilizador;
	ECheckBox chkImpSaldoPeriodo;
	ECheckBox chkExcluirVendasPronto;
	/**
	 * Extra SQL condition on the Afecta column, rebuilt on each ProcessaListagem call and passed
	 * to both the preview and the printers.
	 */
	String sqlVendasPronto="";
	

	/**
	 * Progress dialog shown while printing; each print run creates a new one, and the print
	 * listener dismisses it.
	 */
	ProgressDialog m_dlg=null;
	ProgressDialog m_dialog=null;
	
	/**
	 * The user object travels as a serializable extra under the key that onCreate reads back.
	 */
	public static Intent GetBaseIntent( Context ctx, CTabUtilizador C) {
		Intent i = new Intent(ctx, frmImpExtratoCliente.class);
		Bundle b = new Bundle();
		b.putSerializable("utilizador",C );
		i.putExtras(b);
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.m_ctx=this;
		this.setTitle("Extrato de Conta");

		// The assignment inside the condition both records the display size in bigscr and picks
		// the layout, so the views looked up below must exist under the same ids in both layouts.
		if (bigscr = Funcoes.boolean_IsBigDisplay()) 
			this.setContentView(R.layout.frm_imp_extratocli_tab);
		else		
			this.setContentView(R.layout.frm_imp_extratocli);		
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
        {
			// Without this extra, m_utilizador stays null and is passed on as null to the preview.
			if (extras.containsKey(("utilizador")))
				m_utilizador=(CTabUtilizador)extras.getSerializable("utilizador");
        }
		
		this.butVer=(EButton)this.findViewById(R.id.frmExtratoCli_butVer);
		this.butVer._setAutoResizeImgs(false);
		this.butVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frmImpExtratoCliente.this.ProcessaListagem("V");
			}
		});
		
		this.butImprimir=(EButton)this.findViewById(R.id.frmExtratoCli_butImprimir);
		this.butImprimir._setAutoResizeImgs(false);
		this.butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frmImpExtratoCliente.this.ProcessaListagem("P");
			}
		});
		
		this.butCancelar=(EButton)this.findViewById(R.id.frmExtratoCli_butCancelar);
		this.butCancelar._setAutoResizeImgs(false);
		this.butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frmImpExtratoCliente.this.finish();
			}
		});		
		
		this.chkExcluirVendasPronto=(ECheckBox)this.findViewById(R.id.frmExtratoCli_chkExcluirVendasPronto);
		this.chkImpSaldoPeriodo=(ECheckBox)this.findViewById(R.id.frmExtratoCli_chkImpSaldoPeriodo);
		this.edatDataInicial=(Edata)this.findViewById(R.id.frmExtratoCli_edatDataInicial);
		this.edatDataFinal=(Edata)this.findViewById(R.id.frmExtratoCli_edatDataFinal);
		this.ctabCliente=(CTabPesqClientes)this.findViewById(R.id.frmExtratoCli_ctabCliente);
		this.ctabCliente._Init(m_ctx, true, false);
		this.ctabCliente._SetInicialText("Cliente - Clique para selecionar");
		this.ctabVendedor=(CTabPesqDefault)this.findViewById(R.id.frmExtratoCli_ctabVendedor);
		this.ctabVendedor._Init(this.m_ctx, "TabVendedor", "",false);
		this.ctabVendedor._setInicialText("Todos os Vendedores");
		// Picking a seller narrows the client search to that seller's clients; a blank code clears
		// the filter.
		this.ctabVendedor.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault Produto) {
				//filtra os clientes por vendedor.
				if (Produto.Codigo.trim().length()>0) {
					// Single quotes are doubled so the code can sit inside an SQL string literal,
					// e.g. A'B becomes A''B.
					String codigo = Produto.Codigo.replace("'", "''");
					// Matches clients whose Vendedor is the code, or whose Vendedores text
					// contains the code right after a § character.
					ctabCliente._setAdditionalAndSQL(" and (Vendedor='" + codigo + "' or Vendedores like '%§" + codigo  + "%') ");
				} else
					ctabCliente._setAdditionalAndSQL("");				
				// Asks the client field to validate again now that its filter has changed.
				ctabCliente._performValidate();
				
			}
		});
		
		// The start date defaults to what the helper returns for "I" with the current year and
		// month; the end date defaults to today.
		this.edatDataInicial._setDataAMD(Funcoes.string_getDataIniFimParaMovs("I",Funcoes.int_getCurrentYear(),Funcoes.int_getCurrentMonth()));
		this.edatDataFinal._setDataNow();
		// Restores the last saved state of the period-balance option, unchecked (0) when nothing
		// is saved.
		this.chkImpSaldoPeriodo.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_GetSettings(this.m_ctx, "chkImpSaldoPeriodo", 0)));
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * Mode "V" opens the preview and "P" prints; any other value only validates, builds the filter
	 * and saves the setting. Checks run in order (start date, end date, client), and the first one
	 * that fails stops the call with a fail sound and an alert.
	 */
	private void ProcessaListagem(String modo) {

		if (edatDataInicial._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção",
					"Tem que selecionar a data inicial", "OK");
			return;
		}

		if (edatDataFinal._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção",
					"Tem que selecionar a data final", "OK");
			return;
		}

		if (ctabCliente._getConteudo().Codigo.trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção",
					"Tem que selecionar um cliente", "OK");
			return;
		}
		
		// Checked excludes rows with Afecta S+, S- or NA; unchecked excludes only NA.
		if (chkExcluirVendasPronto.isChecked()) {
			sqlVendasPronto=" and (Afecta<>'S+' and Afecta<>'S-' and Afecta<>'NA') ";
		} else {		
			sqlVendasPronto=" and afecta<>'NA' ";
		}

		// Saved only after validation passes, so onCreate restores it next time.
		Funcoes.void_SaveSetting_Int(m_ctx, "chkImpSaldoPeriodo", Funcoes.int_BoolToInt(this.chkImpSaldoPeriodo.isChecked()));

		if (modo.equals("V")) {
			// The preview gets the same client, seller, dates, filter and option that the printers
			// get.
			startActivityForResult(frmImpExtratoClientePreview.GetBaseIntent(m_ctx, m_utilizador, ctabCliente._getConteudo().Codigo, ctabVendedor._getConteudo().Codigo, this.edatDataInicial._getDataAMD(),
					this.edatDataFinal._getDataAMD(),sqlVendasPronto , this.chkImpSaldoPeriodo.isChecked()), MainMod.FRMIMPEXTRATOCLIENTEPREVIEW);
			return;
		}

		if (modo.equals("P")) {
			// The dialog cannot be cancelled, so the screen stays blocked until a print listener
			// dismisses it or the Bluetooth branch hands it to TostaBluetooth.
			m_dlg = new ProgressDialog(m_ctx);
			m_dlg.setIndeterminate(true);
			m_dlg.setCancelable(false);
			m_dlg.setTitle("Imprimindo!");
			m_dlg.setMessage("Aguarda por Favor!");
			m_dlg.show();

		
			if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
			
				ImprimePDF id = new ImprimePDF(m_ctx, m_dlg);
				id.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
					@Override
					public void onImprimiu(String resultado,String Ficheiro) {	
						m_dlg.dismiss();
						// A non-empty resultado is an error text shown to the user; an empty one
						// means Ficheiro holds the produced PDF, which is sent to another app by
						// its package name.
						if (resultado.trim().length() > 0) {
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção",
									resultado, "OK");
						} else {
							Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", Ficheiro);
						}
					}
				});
				id.ImprimeExtrato(ctabCliente._getConteudo().Codigo, ctabVendedor._getConteudo().Codigo, edatDataInicial._getDataAMD(),edatDataFinal._getDataAMD(), this.chkImpSaldoPeriodo.isChecked(),this.sqlVendasPronto);				
				
			} else {
				if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
					ImprimeDocs id = new ImprimeDocs(m_ctx, m_dlg);
					id.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
						@Override
						public void onImprimiu(String resultado) {
							// The Bluetooth callback only closes the dialog; resultado is not
							// shown.
							m_dlg.dismiss();
						}
					});
					id.ImprimeExtrato(ctabCliente._getConteudo().Codigo, ctabVendedor._getConteudo().Codigo, edatDataInicial._getDataAMD(),edatDataFinal._getDataAMD(), this.chkImpSaldoPeriodo.isChecked(),this.sqlVendasPronto);
				} else {
					// Bluetooth is off, so the open dialog is passed to TostaBluetooth instead of
					// being dismissed here.
					Funcoes.TostaBluetooth(m_ctx, m_dlg);
				}
			}
		}
	}

}
