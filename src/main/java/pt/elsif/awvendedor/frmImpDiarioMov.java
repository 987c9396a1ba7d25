/*
 * Lets the user pick a date range and an optional movement type, then either preview or print a
 * daily movements listing. GetBaseIntent packs the user into the launching intent, and onCreate
 * reads it back, wires the three buttons and sets default dates. The View and Print buttons both
 * go through ProcessaListagem. Printing builds a PDF for an external app when the PDF printer
 * model is configured, and otherwise prints over Bluetooth, with a progress dialog shown until the
 * print callback fires.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpDiarioMov extends Activity{

	private boolean bigscr=false;
	
	Context m_ctx;
	ProgressDialog m_dialog;
	CTabUtilizador m_utilizador;
	Edata edatDataInicial;
	Edata edatDataFinal;

	EButton butVer;
	EButton butImprimir;
	EButton butCancelar;
	
	CTabPesqTipoMov ctabTipoMov;
	
	/**
	 * The user is stored under the key utilizador, the same key onCreate checks, so the two must
	 * stay in step.
	 */
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador pUtilizador){

		Intent intent = new Intent(ctx, frmImpDiarioMov.class);
		Bundle params = new Bundle();
		params.putSerializable("utilizador", pUtilizador);

		intent.putExtras(params);

		return intent;
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle iSavedInstanceState) {
        m_ctx=this;
        setTitle("Diário de Movimentos");


        // The assignment inside the condition stores the big-display flag in bigscr and also picks
        // the tablet or phone layout. Every view looked up below must exist in whichever layout is
        // loaded.
        if (bigscr=Funcoes.boolean_IsBigDisplay()){
        	setContentView(R.layout.frm_imp_diariomov_tab);
        }else{
        	setContentView(R.layout.frm_imp_diariomov);
        }
        
		// get de parameters
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, or without that key, m_utilizador stays null and is passed on as null to
		// the preview.
		if (bundle != null) {
			if (bundle.containsKey("utilizador")){
				m_utilizador = (CTabUtilizador)bundle.getSerializable("utilizador");
			}
		}
        
        
		butVer=(EButton)findViewById(R.id.frmImpDiarioMov_butVer);
		butVer._setAutoResizeImgs(false);
		butVer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProcessaListagem("V");
			}
		});


        butImprimir=(EButton)findViewById(R.id.frmImpDiarioMov_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    ProcessaListagem("I");
            }
        });

        butCancelar=(EButton)findViewById(R.id.frmImpDiarioMov_butCancelar);
        butCancelar._setAutoResizeImgs(false);
        butCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });


        edatDataInicial=(Edata)findViewById(R.id.frmImpDiarioMov_edatDataInicial);
        edatDataFinal=(Edata)findViewById(R.id.frmImpDiarioMov_edatDataFinal);
		// tipo de movimento
        ctabTipoMov=(CTabPesqTipoMov)findViewById(R.id.frmImpDiarioMov_ctabTipoMov);
        // The type picker opens with a prompt meaning all types. Its extra SQL condition comes
        // from the vendor export configuration, built for the Codigo column of TabTipoMov.
        ctabTipoMov._Init(m_ctx,false);
		ctabTipoMov._setInicialText("Todos os Tipos - Clique para selecionar");
        ctabTipoMov._setAdditionalAndSQL(MainMod.config_ExportVendedores.sqlTiposMov("TabTipoMov", "Codigo"));

        edatDataInicial._setDataAMD( Funcoes.string_getDataIniFimParaMovs("I", Funcoes.int_getCurrentYear(), Funcoes.int_getCurrentMonth()) );
        edatDataFinal._setDataNow();
        


        super.onCreate(iSavedInstanceState);
    }



    private void ProcessaListagem(String pOpcao){

    	// Both dates are checked before either action. A blank date plays the failure sound, shows
    	// an alert and returns, so no preview or print starts without a full range.
    	if (edatDataInicial._getDataAMD().trim().length()==0){
    		VibraSounds.Play_Fail(m_ctx);
    		new Alert(this.m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a data inicial", "OK");
    		return;
    	}
    	if (edatDataFinal._getDataAMD().trim().length()==0){
    		VibraSounds.Play_Fail(m_ctx);
    		new Alert(this.m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a data final", "OK");
    		return;
    	}
    	
    	
		if (pOpcao.equals("V")){
			startActivityForResult(frmImpDiarioMovPreview.GetBaseIntent(m_ctx, m_utilizador, edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(),
					ctabTipoMov._getConteudo().Codigo),
					MainMod.FRMIMPEXTRATOCLIENTEPREVIEW);
			
    	}else if (pOpcao.equals("I")){
    		
			// The progress dialog is shown before the branch and is dismissed by the print
			// callbacks. The same dialog is also handed to the printing helpers and to
			// TostaBluetooth.
			m_dialog=ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!", true);

			// With the PDF document printer model, a PDF is built instead of printing over
			// Bluetooth. On success the resulting file name goes to Funcoes.void_SendPDF2App
			// together with a fixed app package, and a non-blank error is shown in an alert
			// instead.
			if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
				
				// documento pdf
				final ImprimePDF aImpPDF = new ImprimePDF(m_ctx, m_dialog);
	            aImpPDF.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
					@Override
					public void onImprimiu(String pErro, String pNomeFinal) {
						m_dialog.dismiss();
						if (pErro.trim().length()>0){
				    		VibraSounds.Play_Fail(m_ctx);
				    		new Alert(m_ctx).ShowInfoAlert("Atenção", pErro, "OK");
						}else{
							Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", pNomeFinal);
						}
					}
	            });
				aImpPDF.ImprimeDiario(edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(),
						ctabTipoMov._getConteudo().Codigo);

			}else{
    		
	    		// Bluetooth printing only starts when CheckBluetoothEnabled returns true. Its
	    		// callback dismisses the progress dialog whatever message comes back. When
	    		// Bluetooth is not enabled, the dialog goes to TostaBluetooth instead.
	    		if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx)){
					final ImprimeDocs aImpDocs = new ImprimeDocs(m_ctx, m_dialog);
		            aImpDocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
						@Override
						public void onImprimiu(String pMensagem) {
							m_dialog.dismiss();
						}
		            });
					aImpDocs.ImprimeDiario(edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(),
							ctabTipoMov._getConteudo().Codigo);
	    		}else{
					Funcoes.TostaBluetooth(m_ctx, m_dialog);
	    		}
	    	
			}
    	}

    }
}
