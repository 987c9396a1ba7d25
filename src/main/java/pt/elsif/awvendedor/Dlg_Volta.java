/*
 * A dialog that records a cash movement whose total is quantity times price. The constructor
 * restricts and fixes the movement type and filters the payment methods. It also restores the last
 * payment method and price from SaveSettings. Changes to the price, to the quantity's focus and to
 * the plus/minus control all recompute the total through calculaValores. Save checks the type, the
 * payment method and a positive total, then runs gravaMovCaixa. That task writes the movement and
 * the type's last number inside one database transaction. Afterwards it stores the chosen payment
 * method and price, and it closes the dialog only on success.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Dlg_Volta extends Dialog{
	private Context mctx;
	CTabPesqTipoMov pesqTipoMov;
	CTabPesqDefault  pesqPagaComo;
	EValor evalPreco;
	EMaisMenos evalQuantidade;
	EValor evalTotal;
	
	Button butGravar;
	Button butCancelar;
	
	public Dlg_Volta(Context ctx) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_volta);
		Funcoes.void_SizeDialog_Perc(ctx, this, 0.9f, 1.0f);
		this.setCancelable(false);
		mctx=ctx;
		
		pesqTipoMov = (CTabPesqTipoMov) findViewById(R.id.ctabTipoMov);
		pesqTipoMov._Init(mctx, false);
		// Only types with Modulo 'CA', AfectaCaixa 'P+' or 'R-', and AfectaBan 'NA' can be
		// selected.
		pesqTipoMov._setAdditionalAndSQL(" and TabTipoMov.Modulo='CA' and (TabTipoMov.AfectaCaixa='P+' or TabTipoMov.AfectaCaixa='R-') and TabTipoMov.AfectaBan='NA'");
		pesqTipoMov._setConteudo(MainMod.config_ExportVendedores.TipoCaixa);
		// The type comes from config_ExportVendedores.TipoCaixa and is locked, so the user cannot
		// change it.
		pesqTipoMov.setEnabled(false);

		pesqPagaComo = (CTabPesqDefault) findViewById(R.id.ctabPagaComo);
		pesqPagaComo._Init(mctx, "PagaComo", "Forma de Pagamento", false);
		pesqPagaComo._setAdditionalAndSQL(" and PagaComo.Reembolso=0 ");
		// Restores the payment method saved by the last save attempt, or empty on first use.
		pesqPagaComo._setConteudo(SaveSettings.getStringSetting(mctx, "Volta_PagaComo", ""));
		
		evalPreco = (EValor) findViewById(R.id.evalPreco);
		evalPreco._setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
		// The price defaults to 0.10 until a value has been saved.
		evalPreco._setValor(SaveSettings.getFloatSetting(mctx, "Volta_Preco", 0.10f));
		evalPreco._setEditOnAlert(true);
		evalPreco.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				calculaValores();				
			}
		});
		
		evalQuantidade = (EMaisMenos) findViewById(R.id.evalQuantidade);
		// Quantity is kept between 0 and 100000.
		evalQuantidade._setMinMax(0, 100000);
		evalQuantidade._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
		evalQuantidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean focado) {
				calculaValores();				
			}
		});
		evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {
			
			@Override
			public void onMaisMenos(double new_value, boolean IsPlus, boolean ByUser) {
				calculaValores();				
			}
		}); 
		
		evalTotal = (EValor) findViewById(R.id.evalTotal);
		evalTotal._setNumDec(MainMod.config_ParamGeral.CasaDec);
		// The total is computed and never typed, so focus on it is passed to the quantity.
		evalTotal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean focado) {
				if (focado){
					evalQuantidade.requestFocus();
				}
			}
		});
		
		butGravar = (Button) findViewById(R.id.butGravar);
		butGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The checks run in this order and stop at the first failure, so only one alert is
				// shown.
				if (pesqTipoMov._getConteudo().Codigo.trim().length() == 0){
					Alert mdlg = new Alert(mctx);
					mdlg.ShowInfoAlert("Atenção", "Não definiu o tipo de movimento!", "Ok");
				}else if (pesqPagaComo._getConteudo().Codigo.trim().length() == 0){
					Alert mdlg = new Alert(mctx);
					mdlg.ShowInfoAlert("Atenção", "Não definiu a forma de pagamento!", "Ok");
				}else if (evalTotal._getValor() <=0){
					Alert mdlg = new Alert(mctx);
					mdlg.ShowInfoAlert("Atenção", "O valor tem que ser maior que zero!", "Ok");
				}else{
					new gravaMovCaixa().execute(new Void[] {});
				}
			}
		});
		
		butCancelar = (Button) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();				
			}
		});
	}

	private void calculaValores(){
		// A negative price is clamped to 0 before multiplying, so the total never goes below zero
		// through the price.
		if (evalPreco._getValor()<0)
			evalPreco._setValor(0);
		
		// The product is rounded with the CaiDecTotalGeral and CaiArreTotalGeral settings, so 3 ×
		// 0.10 gives 0.30 and not a floating-point tail such as 0.30000000000000004.
		double TotalGds = Funcoes.double_Arredonda(
			evalQuantidade._getValor() * evalPreco._getValor(), 
				MainMod.config_ParamGeral.CaiDecTotalGeral, MainMod.config_ParamGeral.CaiArreTotalGeral);		
		evalTotal._setValor(TotalGds);
	}
	
	/*Grava Movimento de Caixa*/
	private class gravaMovCaixa extends AsyncTask<Void, Void, Boolean>{
		private ProgressDialog pgDial;
		private CTabTipoMov mTipo =null;
		private double mValTotal =0;
		private String mPagaComo="";
		private String mErrorMsg = "";
		
		@Override
		protected void onPreExecute() {
	   		super.onPreExecute();
	   		// The progress dialog cannot be cancelled while the task runs.
	   		pgDial = ProgressDialog.show(mctx, "Aguarde por favor","Gravando Movimento", true, false );
	   		
	   		//Definir Parametros
	   		mTipo = pesqTipoMov._getConteudo();
	   		mValTotal = evalTotal._getValor();
	   		mPagaComo = pesqPagaComo._getConteudo().Codigo;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean retorno =false;
			// Runs off the UI thread and returns true only when every write below has succeeded.
			DB_Empresa emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			boolean mTrans=false;
			try{
				emp.open();
				emp.Database().beginTransaction();
				mTrans=true;

				//Insere novo Movimento
				GregorianCalendar dtData= new GregorianCalendar();
				String sdata = Funcoes.string_GetAMDFromCalendar(dtData);
				// Asks the movement type for the next number for today's date, and falls back to
				// "00000001" when it gets none.
				String sNumeroMov  =mTipo.proximoNumTabTipoMov(emp, sdata);
				
				if (sNumeroMov.trim().length()==0)
					sNumeroMov="00000001";
				
	    		// Increments the number while a MovCaixa row already has the same type, year and
	    		// number, for example "00000007" taken gives "00000008" through string_Zerar with
	    		// width 8. A non-numeric value makes Integer.valueOf throw, and that is caught
	    		// below.
	    		while (
	    				Funcoes.string_getFieldValue(emp, "Select Numero from MovCaixa Where Tipo=? and Ano=? and Numero=?", 
	    					new String[]{mTipo.Codigo, String.valueOf( dtData.get(Calendar.YEAR)), sNumeroMov}, "Numero").trim().length()>0){
	    			sNumeroMov = Funcoes.string_Zerar(String.valueOf(Integer.valueOf(sNumeroMov) +1), 8);
	    		}

				Doc mCaixa = new Doc();
	    		mCaixa.SaveMovCaixaDirecto(
	    				emp, mTipo, dtData, sNumeroMov, (String.valueOf( dtData.get(Calendar.YEAR))), 
	    				sdata, "", mPagaComo, mValTotal,  "Reembolso de Depósito (VOLTA)");
		    	//Atualiza qual foi o ultimo numero
		    	ContentValues values = new ContentValues();
				// Stores the number actually used as UltNumero on the type row, inside the same
				// transaction as the movement.
				values.put("UltNumero", sNumeroMov);
				emp.Database().update("TabTipoMov", values, "Codigo=?", new String[]{mTipo.Codigo});
								
				//Finalizar tudo bem
				emp.Database().setTransactionSuccessful();
				retorno=true;
			}catch (Exception e){
				// Any failure is logged and its message kept for the alert in onPostExecute.
				Log.e("gravaMovCaixa", e.getMessage(), e);
				mErrorMsg= e.getMessage();
				retorno=false;
			}finally{
			       // The transaction is ended only if it was begun, and the database is closed
			       // only if it is still open.
			       if (emp.Database().isOpen()){
			    	   if (mTrans)
			    		   emp.Database().endTransaction();
			    	   emp.close();
			       }
			}
			return retorno;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgDial.dismiss();
			// The payment method and price are saved whether or not the write succeeded.
			SaveSettings.setStringSetting(mctx, "Volta_PagaComo", mPagaComo);
			SaveSettings.setFloatSetting(mctx, "Volta_Preco", (float) evalPreco._getValor());
			if (result){
				dismiss();
			}else{
				Alert mdlg = new Alert(mctx);
				mdlg.ShowInfoAlert("Falha ao registar movimento", mErrorMsg, "Ok");
			}
		}	
	}
	
}
