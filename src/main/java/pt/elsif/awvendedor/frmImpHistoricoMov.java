/*
 * Shows a form listing a client's product movements over a date range, for one product or all, and
 * then previews or prints it. The caller can preset the client and product through intent extras,
 * which onCreate applies after initialising the search fields. ProcessaListagem validates the
 * dates and the client, then starts the preview activity, or prints to a PDF or a Bluetooth
 * printer behind a non-cancelable progress dialog that the print listener dismisses.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpHistoricoMov extends Activity {

	private boolean bigscr=false;

	Context m_ctx;
	EButton butVer;	
	EButton butImprimir;	
	EButton butCancelar;
	Edata edatDataInicial;
	Edata edatDataFinal;
	CTabPesqClientes ctabCliente;
	CTabPesqProdutos ctabProduto;
	CTabUtilizador m_utilizador;


	ProgressDialog m_dlg=null;
	
	/**
	 * Cliente and Produto are stored as strings under "cliente" and "produto", and onCreate fills
	 * the search fields with them when present.
	 */
	public static Intent GetBaseIntent( Context ctx, CTabUtilizador C,String Cliente, String Produto) {
		Intent i = new Intent(ctx, frmImpHistoricoMov.class);
		Bundle b = new Bundle();
		b.putSerializable("utilizador",C );
		b.putString("cliente",Cliente);
		b.putString("produto",Produto);
		i.putExtras(b);
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.m_ctx=this;
		this.setTitle("Produtos por Cliente");

		// The assignment records the display size in bigscr while choosing between the tablet and
		// phone layouts.
		if (bigscr = Funcoes.boolean_IsBigDisplay()) 
			this.setContentView(R.layout.frm_imp_historicomov_tab);
		else		
			this.setContentView(R.layout.frm_imp_historicomov);		
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
        {
			if (extras.containsKey(("utilizador"))) {
				m_utilizador=(CTabUtilizador)extras.getSerializable("utilizador");
            }
        }
		
		this.butVer=(EButton)this.findViewById(R.id.frmImpHistoricoMov_butVer);
		this.butVer._setAutoResizeImgs(false);
		this.butVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frmImpHistoricoMov.this.ProcessaListagem("V");
			}
		});
		
		this.butImprimir=(EButton)this.findViewById(R.id.frmImpHistoricoMov_butImprimir);
		this.butImprimir._setAutoResizeImgs(false);
		this.butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frmImpHistoricoMov.this.ProcessaListagem("P");
			}
		});
		
		this.butCancelar=(EButton)this.findViewById(R.id.frmImpHistoricoMov_butCancelar);
		this.butCancelar._setAutoResizeImgs(false);
		this.butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frmImpHistoricoMov.this.finish();
			}
		});		
		
		this.edatDataInicial=(Edata)this.findViewById(R.id.frmImpHistoricoMov_edatDataInicial);
		this.edatDataFinal=(Edata)this.findViewById(R.id.frmImpHistoricoMov_edatDataFinal);

		this.ctabProduto=(CTabPesqProdutos)this.findViewById(R.id.frmImpHistoricoMov_ctabProduto);
		// Unlike the client, the product is not required by ProcessaListagem; its placeholder text
		// offers all products.
		this.ctabProduto._Init(m_ctx, true, false, false);
		this.ctabProduto._setInicialText("Todos os Produtos - Clique para selecionar");
		
		this.ctabCliente=(CTabPesqClientes)this.findViewById(R.id.frmImpHistoricoMov_ctabCliente);
		this.ctabCliente._Init(m_ctx, true, false);
		this.ctabCliente._SetInicialText("Cliente - Clique para selecionar");
		
		this.edatDataInicial._setDataAMD(Funcoes.string_getDataIniFimParaMovs("I",Funcoes.int_getCurrentYear(),Funcoes.int_getCurrentMonth()));
		this.edatDataFinal._setDataNow();

		// Applied after the fields are initialised and given their defaults; a null bundle or a
		// missing key leaves the placeholder text.
		if (extras != null && extras.containsKey("cliente"))
			this.ctabCliente._setConteudo(extras.getString("cliente"));
		if (extras != null && extras.containsKey("produto"))
			this.ctabProduto._setConteudo(extras.getString("produto"));
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * Checks run in order (start date, end date, client), and the product may be empty. Mode "V"
	 * opens the preview, "P" prints, and any other value does nothing after validation.
	 */
	private void ProcessaListagem(String modo) {
		
		if (edatDataInicial._getDataAMD().trim().length()==0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção","Tem que selecionar a data inicial","OK");			
			return;
		}//if
		
		if (edatDataFinal._getDataAMD().trim().length()==0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção","Tem que selecionar a data final","OK");			
			return;
		}//if

		if (ctabCliente._getConteudo().Codigo.trim().length()==0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção","Tem que selecionar um cliente","OK");			
			return;
		}//if

		if (modo.equals("V")) {
			// The preview gets the client and product codes and both dates; this form has no extra
			// filter options.
			startActivityForResult(frmImpHistoricoMovPreview.GetBaseIntent(m_ctx, m_utilizador, ctabCliente._getConteudo().Codigo,ctabProduto._getConteudo().Codigo,  this.edatDataInicial._getDataAMD(), this.edatDataFinal._getDataAMD()),MainMod.FRMIMPEXTRATOCLIENTEPREVIEW);
		} else

			if (modo.equals("P")) {
				m_dlg=new ProgressDialog(m_ctx);
				m_dlg.setIndeterminate(true);
				m_dlg.setCancelable(false);
				m_dlg.setTitle("Imprimindo!");
				m_dlg.setMessage("Aguarda por Favor!");
				m_dlg.show();

				// The two paths take their inputs differently: ImprimePDF gets the client and
				// product objects, while ImprimeDocs gets the client code, the client description
				// and the product code.
				if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument) {
				
					ImprimePDF id = new ImprimePDF(m_ctx,m_dlg);
					id.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						@Override
						public void onImprimiu(String resultado,String Ficheiro) {
							m_dlg.dismiss();
							// A non-empty resultado is an error message; otherwise the produced
							// PDF file is sent to another app by its package name.
							if (resultado.trim().length()>0) {
								VibraSounds.Play_Fail(m_ctx);
								new Alert(m_ctx).ShowInfoAlert("Atenção",resultado,"OK");	
							} else {
								Funcoes.void_SendPDF2App((Activity)m_ctx,"com.happy2print.premium", Ficheiro);
							}
						}
					});
					id.ImprimeHistoricoProCli(edatDataInicial._getDataAMD(),edatDataFinal._getDataAMD(),ctabCliente._getConteudo(),ctabProduto._getConteudo());
					
				} else {
					if( Funcoes.CheckBluetoothEnabled((Activity)m_ctx)==true) {
						ImprimeDocs id = new ImprimeDocs(m_ctx,m_dlg);
						id.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
							@Override
							public void onImprimiu(String resultado) {
								// Only closes the dialog; the result text is ignored.
								m_dlg.dismiss();	
							}
						});			
						id.ImprimeHistoricoProCli(edatDataInicial._getDataAMD(),edatDataFinal._getDataAMD(),ctabCliente._getConteudo().Codigo,ctabCliente._getConteudo().Descricao,ctabProduto._getConteudo().Codigo);			
					} else {
						// Bluetooth is off, so TostaBluetooth receives the still-open dialog.
						Funcoes.TostaBluetooth(m_ctx, m_dlg);
					}
				}

			}
	}

}
