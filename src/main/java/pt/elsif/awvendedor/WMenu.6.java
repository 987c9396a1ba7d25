package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class WMenu extends Activity {
	
	LinearLayout lo_RelatorioAtrib;
	
	LinearLayout lo_BotoesImportarDados;
	LinearLayout lo_Botoes1;
	LinearLayout lo_Botoes11;
	LinearLayout lo_Botoes2;
	LinearLayout lo_Botoes3;
	EButton butFaturacao;
	EButton butTabaco;
	EButton butEncomendas;
	EButton butRecibos;
	EButton butClientes;
	EButton but2Vias;
	EButton butListagens;
	EButton butImpRelAtrib;
	EButton butReembolsoVolta;	
	EButton butEventos;	
	LinearLayout lo_Servicos;
	
	private String appname="";
	private String apppackage="";
	private String appversion="";
	private TextView txtEmpresa;
	private TextView txtGuia;
	private TextView txtVendedor;
	private UpdateClient updClient; 
	private boolean abreEventos = false;
			
	private Context mctx;

	private class LoadDados extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pgDial;
		private boolean mNaoExistemEmpresas=false;
		
		private String mNomeEmpresa="";
		private String mtxtGuia="";
		private String mtxtVendedor="";
		private int mTemImagens=0;
		private boolean mcontrolaver;			
		
		/**
		 * Runs on the UI thread after loading, so all view updates happen here.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			GetDevK k = new GetDevK();
			k.execute(getApplicationContext());
			pgDial.dismiss();
			txtEmpresa.setText(mNomeEmpresa);
			txtGuia.setText(mtxtGuia);
			txtVendedor.setText(mtxtVendedor);
			
			String UltRelAtrib=SaveSettings.getStringSetting(mctx, "UltRelAtrib","");
			String UltRelAtribData=SaveSettings.getStringSetting(mctx, "UltRelAtribData","");
			
			
			
			// The report button is shown only when a previous incomplete-assignments report is
			// stored. Its saved date is appended to the button text.
			if (UltRelAtrib.length()>0){
				butImpRelAtrib.setText("Imprimir relatório de passagem de atribuições incompletas\n"+UltRelAtribData);
				lo_RelatorioAtrib.setVisibility(View.VISIBLE);
				
			}else{
				lo_RelatorioAtrib.setVisibility(View.GONE);
			}
			
			if (MainMod.config_ActivaTabaco== 1)
				butTabaco.setVisibility(View.VISIBLE);
			else
				butTabaco.setVisibility(View.GONE);
			
			if (MainMod.config_Servicos == 1)
				lo_Servicos.setVisibility(View.VISIBLE); 
			else
				lo_Servicos.setVisibility(View.GONE); 
						
			// A value of -1 leaves only the import buttons visible. This also hides the services
			// row even when services are enabled, overriding the earlier check.
			if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1){
				lo_BotoesImportarDados.setVisibility(View.VISIBLE);
				lo_Botoes1.setVisibility(View.GONE);
				lo_Botoes2.setVisibility(View.GONE);
				lo_Botoes3.setVisibility(View.GONE);
				lo_Botoes11.setVisibility(View.GONE);
				lo_Servicos.setVisibility(View.GONE);
			}else{
				lo_BotoesImportarDados.setVisibility(View.GONE);
				lo_Botoes1.setVisibility(View.VISIBLE);
				lo_Botoes2.setVisibility(View.VISIBLE);
				lo_Botoes3.setVisibility(View.VISIBLE);
				
				if (MainMod.config_Servicos == 1)
					lo_Servicos.setVisibility(View.VISIBLE);
				
				// The image import row needs both stored images and image import enabled.
				if (mTemImagens>0){
					if (MainMod.config_ImportaImagens==1)
						lo_Botoes11.setVisibility(View.VISIBLE);
					else
						lo_Botoes11.setVisibility(View.GONE);
				}else{
					lo_Botoes11.setVisibility(View.GONE);
				}
			}
			butFaturacao.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Fact));
			butEncomendas.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Enc));
			butRecibos.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Rec));
			butClientes.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Fic));
			but2Vias.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_SegVia));
			butListagens.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_ListDiv));
			butReembolsoVolta.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Volta));
			butEventos.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_Servicos));
			// Tobacco sales follow invoicing access, so the button is disabled whenever invoicing
			// is, even if it is visible.
			if (!butFaturacao.isEnabled())
				butTabaco.setEnabled(false);
			//Actualiza a app
			updClient.InitUpdateClient(((Activity)mctx), MainMod.WS_Service_ServerAddress , MainMod.WS_Service_SQLServer, MainMod.WS_Service_SQLLogin,
											MainMod.WS_Service_SQLPassword , MainMod.WS_Service_SQLDataBase, appname,apppackage,appversion);

			//Verifica se esta e a versão mais recente
			if (mcontrolaver && !MainMod.CheckLastVersion())
			 {
				new Alert(mctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning,"Ok");
			 }
			
			// The early return skips the Bluetooth check, event sync and opening events until a
			// company is configured.
			if (!MainMod.ExisteEmpresaConfig(mctx)){
				final Intent intent = new Intent(mctx, frmSelEmpresa.class);
 	            startActivityForResult(intent, MainMod.FRMSELEMPRESAS);	
 	            return;
			} else  if (mNaoExistemEmpresas){
				Alert alert=new Alert(mctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {					
					@Override
					public void RetAlert(Context ctx, int id, String par1, String par2, String par3) {
						final Intent intent = new Intent(mctx, frmSelEmpresa.class);
		 	            startActivityForResult(intent, MainMod.FRMSELEMPRESAS);										
					}
				});
				alert.ShowInfoAlert("Bem Vindo ao AWVendedor Android", "Para começar a trabalhar, crie uma empresa.", "Ok");
			}else if (!MainMod.ExisteEmpresa(mctx)){
				ImportarDadosServidor();
			}
			
			/*Se o tipo da impressora não for PDF Documento,
			 * activa o Bluetooth*/ 
			if (MainMod.config_PrinterModel!=BluetoothPrinter.modPDFDocument){
				// mctx must be an Activity here, or the cast throws.
				Funcoes.CheckBluetoothEnabled((Activity)mctx);
			}
			
			SetSyncEventos();
			
			// Events open on their own only when services are enabled and abreEventos was set.
			if (MainMod.config_Servicos == 1 && abreEventos) {
				Intent myIntent = frmEventos.GetBaseIntent(mctx, false);
				startActivityForResult(myIntent, MainMod.FRMEVENTOS);
			}
		}
	}
}
