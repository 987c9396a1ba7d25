/*
 * Android activity that collects a date range and optional client group, family and subfamily
 * filters, then either previews or prints the vendor's accounts report. On creation it picks a
 * layout by display size, reads the user passed by GetBaseIntent, wires the three buttons and sets
 * the end date to today, and a background task fills the start date from the earliest movement not
 * yet registered on the server. ProcessaListagem with "V" opens the preview activity. With "I" it
 * shows a progress dialog and hands the same filters to a PDF or Bluetooth printer, whose callback
 * dismisses the dialog.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaPrestacaoContas extends Activity {
	Context m_ctx;
	EButton butVer;
	EButton butImprimir;
	EButton butCancelar;
	Edata edatDataInicial;
	Edata edatDataFinal;
	CTabPesqDefault ctabGrupoCli;
	CTabPesqDefault ctabFamCli;
	CTabPesqDefault ctabSubFamCli;
	CTabUtilizador m_utilizador;
	ProgressDialog m_dialog;
	private boolean bigscr=false;
	
	/**
	 * Packs the user under the "utilizador" key, which onCreate reads back, so the object travels
	 * as a Serializable extra.
	 */
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador m_utilizador){
		Intent intent=new Intent(ctx,frmImpMapaPrestacaoContas.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("utilizador", m_utilizador);
		intent.putExtras(bundle);
		return intent;
	}	
	
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;
		this.setTitle("Mapa de Prestação de Contas do Vendedor");
		bigscr=Funcoes.boolean_IsBigDisplay();
		if(bigscr) {
			setContentView(R.layout.frm_imp_mapaprestacaocontas_tab);
		}else{
			setContentView(R.layout.frm_imp_mapaprestacaocontas);
		}				
		// With no extras or no "utilizador" key, m_utilizador stays null.
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			if(extras.containsKey("utilizador")==true){m_utilizador=(CTabUtilizador)extras.getSerializable("utilizador");}
		}
		butVer=(EButton)findViewById(R.id.frmMapaPrestacaoContas_butVer); butVer._setAutoResizeImgs(false);
		butVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessaListagem("V");
			}
		});	
		butImprimir=(EButton)findViewById(R.id.frmMapaPrestacaoContas_butImprimir); butImprimir._setAutoResizeImgs(false);
		butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessaListagem("I");
			}
		});	
		butCancelar=(EButton)findViewById(R.id.frmMapaPrestacaoContas_butCancelar); butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
  			    finish();
			}
		});	
		edatDataInicial=(Edata)findViewById(R.id.frmMapaPrestacaoContas_edatDataInicial);
		edatDataFinal=(Edata)findViewById(R.id.frmMapaPrestacaoContas_edatDataFinal);
		ctabGrupoCli=(CTabPesqDefault)findViewById(R.id.frmMapaPrestacaoContas_ctabGrupoCli); ctabGrupoCli._Init(m_ctx,"TabGrupoCli", "", false); ctabGrupoCli._setInicialText("Todos os Grupos - Clique para selecionar");
		ctabFamCli=(CTabPesqDefault)findViewById(R.id.frmMapaPrestacaoContas_ctabFamCli); ctabFamCli._Init(m_ctx,"TabFamCli", "", false); ctabFamCli._setInicialText("Todas as Famílias - Clique para selecionar");
		ctabSubFamCli=(CTabPesqDefault)findViewById(R.id.frmMapaPrestacaoContas_ctabSubFamCli); ctabSubFamCli._Init(m_ctx,"TabSubFamCli", "", false); ctabSubFamCli._setInicialText("Todas as Subfamílias - Clique para selecionar");
		// The start date is not set here; BuscaDataIniMov fills it once its query finishes.
		edatDataFinal._setDataNow();
		(new BuscaDataIniMov()).execute();
		super.onCreate(savedInstanceState);
	}

	private class BuscaDataIniMov extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... arg0) {
			// This default start date comes from Funcoes with "I" and the current year and month.
			// It is kept when the query finds no row, and also when it throws, since the exception
			// is swallowed.
			String string_DataIni=Funcoes.string_getDataIniFimParaMovs("I",Funcoes.int_getCurrentYear(),Funcoes.int_getCurrentMonth());
			DB_Empresa db=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			try{
				db.open();
				// The union merges the dates of client, product and order-line movements whose
				// registoserver is null or 0, with product movements counted only when Fechado is
				// 'S'. Ascending order with Limit 1 yields the earliest such date.
				Cursor cr=db.Database().rawQuery(" Select Data from MovCliente Where ifnull(registoserver,0)=0 "+
							" union "+
							" Select Data from MovProduto Where ifnull(registoserver,0)=0 and Fechado='S' "+ //Importante só considerar os DocInfo que estão fechados
							" union "+
							" Select Data from MovEncLin Where ifnull(registoserver,0)=0 "+
							" Order By Data"
							+ " Limit 1",null);
				if(cr!=null){
					if(cr.moveToFirst()){
						string_DataIni=FuncoesDB.cs(cr, "Data");
					}
					cr.close(); 
				}
			}catch (Exception e) {
			}finally{
				//Verifica se a base de dados está aberta, e fecha
				if(db.Database().isOpen())db.close(); 
			}					
			return string_DataIni;
		}
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the widget is updated here rather than in doInBackground.
			edatDataInicial._setDataAMD(result);
			super.onPostExecute(result);
		}
	}//..BuscaDataIniMov

	/**
	 * "V" opens the preview and "I" prints; any other value does nothing.
	 */
	private void ProcessaListagem(String FormaListagem){
		if(FormaListagem.equals("V")){
			// Passes both dates in AMD form and the Codigo of each filter's current content, the
			// same arguments both print paths use.
			startActivityForResult(frmImpMapaPrestacaoContasPreview.GetBaseIntent(m_ctx,edatDataInicial._getDataAMD(),edatDataFinal._getDataAMD(),ctabGrupoCli._getConteudo().Codigo,ctabFamCli._getConteudo().Codigo,ctabSubFamCli._getConteudo().Codigo),MainMod.FRMIMPMAPAEXISTESTKPREVIEW);
		}else if(FormaListagem.equals("I")){
			//Diferencia caso o tipo de impressora seja PDFDocument
			m_dialog = ProgressDialog.show(m_ctx,"Imprimindo!","Aguarde por Favor!", true);
			if(MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
				ImprimePDF imprimepdf=new ImprimePDF(m_ctx,m_dialog);
				imprimepdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener(){
					@Override
					public void onImprimiu(String string_Error,String string_PDFFileName) {
						m_dialog.dismiss();
						// A non-blank error plays the fail sound and shows an alert. Otherwise the
						// generated PDF file is sent to the named app package.
						if(string_Error.trim().length()>0){
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção",string_Error,"OK");
						}else{
							Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", string_PDFFileName);
						}
					}
				});
				imprimepdf.ImprimePrestacaoContas(edatDataInicial._getDataAMD(),edatDataFinal._getDataAMD(),ctabGrupoCli._getConteudo().Codigo,ctabFamCli._getConteudo().Codigo,ctabSubFamCli._getConteudo().Codigo);
			}else{
				if(Funcoes.CheckBluetoothEnabled((Activity)m_ctx)==true){
					ImprimeDocs imprimedocs=new ImprimeDocs(m_ctx,m_dialog);
					imprimedocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener(){
						@Override
						public void onImprimiu(String string_Error) {
							// Only the dialog is closed here; string_Error is not shown to the
							// user.
							m_dialog.dismiss();
						}
					});
					imprimedocs.ImprimePrestacaoContas(edatDataInicial._getDataAMD(),edatDataFinal._getDataAMD(),ctabGrupoCli._getConteudo().Codigo,ctabFamCli._getConteudo().Codigo,ctabSubFamCli._getConteudo().Codigo);
				}else{
					Funcoes.TostaBluetooth(m_ctx, m_dialog);
				}	
			}
		}			
	}	
}
