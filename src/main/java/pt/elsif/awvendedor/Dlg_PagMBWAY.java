/*
 * A dialog that takes a phone number and runs a Pagamento_MBWAY task for the amount, then reports
 * the outcome to the one registered onPagamentoMBWAYListener. Callers set the listener and then
 * call Processa. When MainMod.PagaComo_MBWAY accepts the selected payment lines, Processa tests
 * the web service and shows the dialog only if it answers. Otherwise it reports true straight
 * away. Inside the dialog, OK locks the controls and starts the task, while Cancel reports false
 * with empty strings and closes.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Dlg_PagMBWAY extends Dialog{
	/**
	 * Callback receiving the outcome: a success flag, the number returned by the payment task and
	 * its error text.
	 */
	public interface onPagamentoMBWAYListener {
		public void onPagamentoMBWAY_Alert(boolean pagamentomultiplo, String num_mbway,String error_msg);
	}
	private onPagamentoMBWAYListener onPagMBWAYAlert;
	/**
	 * Reference to the outer dialog so the anonymous listeners below can reach the callback field.
	 */
	private Dlg_PagMBWAY thisInstance;
	private Context mctx;
	private double mValor = 0;
	private String mTipo = "";
	private String mNumero = "";
	private String mAno = "";
	private ArrayList<CTabFormasPagSelRec> mPagacomo;
	
	private ETextBox mtxtTelemovel;
	private ProgressBar mpgb;
	private EButton butCancelar;
	private EButton butOk;
	LinearLayout loAguarde; 
	private TextView lblTempoRestante;
	private TextView tvValor;
	
	public Dlg_PagMBWAY(Context ctx, String Telemovel, double Valor,
						ArrayList<CTabFormasPagSelRec> PagaCom) {
		super(ctx);
		mctx = ctx;
		thisInstance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(View.inflate(mctx, R.layout.frmmbwaypag,null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		mtxtTelemovel= (ETextBox) findViewById(R.id.frmmbwaypag_txtTelemovel);
		mpgb = (ProgressBar) findViewById(R.id.frmmbwaypag_progressBar);
		butCancelar = (EButton) findViewById(R.id.frmmbwaypag_butCancelar);
		butOk = (EButton) findViewById(R.id.frmmbwaypag_butContinuar);
		lblTempoRestante = (TextView) findViewById(R.id.frmmbwaypag_lblTempoRestante);
		loAguarde=(LinearLayout) findViewById(R.id.frmmbwaypag_loAguarde);
		tvValor=(TextView) findViewById(R.id.frmmbwaypag_Valor);
		
		butCancelar._setAutoResizeImgs(false);
		butOk._setAutoResizeImgs(false);
		mValor = Valor;
		mPagacomo = PagaCom;
		mtxtTelemovel.setText(Telemovel);
		tvValor.setText("Valor: " +Funcoes.string_FDNum(mValor, 2));
		
		mpgb.setIndeterminate(true);

		butOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Deadline shown to the user: current time plus
				// MainMod.MBWay_Timeout_Pagamento_Secs seconds, so 10:00:00 with a 300 second
				// timeout shows 10:05:00.
				GregorianCalendar TempoRestante=Funcoes.gregoriancalendar_DateAdd("s",
						MainMod.MBWay_Timeout_Pagamento_Secs, 
						Funcoes.gregoriancalendar_FromTime(Funcoes.string_getCurrentTime("HH:mm:ss")));
				lblTempoRestante.setText(Funcoes.string_getCalendarDate(TempoRestante,"HH:mm:ss"));
				loAguarde.setVisibility(View.VISIBLE);
				// Buttons and phone field stay disabled while the task runs, so a second payment
				// cannot be started.
				butOk.setEnabled(false);
				butCancelar.setEnabled(false);
				mtxtTelemovel.setEnabled(false);
	
				Pagamento_MBWAY PayMBWAY= new Pagamento_MBWAY(
						mctx, mtxtTelemovel.getText().toString(), mValor, mPagacomo);
				PayMBWAY.setOnTerminouListener(new Pagamento_MBWAY.onTerminouListener() {
					
					@Override
					public void onTerminou(boolean pagamentoOK, String num_mbway, String error_msg) {
						
						// Controls are re-enabled on both outcomes, so a failed attempt can be
						// retried with another number.
						butOk.setEnabled(true);
						butCancelar.setEnabled(true);
						mtxtTelemovel.setEnabled(true);
						
						if (pagamentoOK){
							if (thisInstance.onPagMBWAYAlert!=null){
								// On success the listener is called before dismiss, with the
								// number and message from the task.
								thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(pagamentoOK, num_mbway, error_msg);
							}
							dismiss();
							
						}else{
							// On failure the dialog stays open, and the waiting panel and deadline
							// are reset before the error is shown.
							loAguarde.setVisibility(View.GONE);
							lblTempoRestante.setText("--:--:--");
		    				Alert mdlg = new Alert(mctx);
		    				mdlg.ShowInfoAlert("Atenção", error_msg, "OK");
						}
					}
				});
				
				PayMBWAY.execute(new Void[] {});

			}
		});
		
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (thisInstance.onPagMBWAYAlert!=null){
					thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(false, "", "");
				}				
				dismiss();
			}
		});
		
		// Back and outside touches cannot close the dialog, so the listener is always reached
		// through one of the paths above.
		setCancelable(false);
	}
	
	public void setOnPagMBWAYAlertListener(onPagamentoMBWAYListener callback){
		thisInstance.onPagMBWAYAlert=callback;
	}
	
	public void Processa(){
		if (MainMod.PagaComo_MBWAY(mctx, mPagacomo)){
			// mctx is cast to Activity, so this dialog must be built with an Activity context.
			ServiceConnect srv = new ServiceConnect((Activity)mctx, mctx, MainMod.WS_Service_ServerAddress);
			srv.setOnConnectSrvListener(new ServiceConnect.onConnectSrvListener() {
				
				@Override
				public void onConnectStatus(boolean Success) {
					if (Success){
						// The dialog only becomes visible once the service test succeeds.
						show();
					}else{
	    				Alert mdlg = new Alert(mctx);
	    				mdlg.ShowInfoAlert("Atenção!", 
	    						"O Serviço não está disponível!" +"\n"+"Escolha outra forma de pagamento.", "OK");
	    				
						if (thisInstance.onPagMBWAYAlert!=null){
							thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(false, "", "");
						}	    				
					}
				}
			});
			srv.TestaServico();
			
		}else{
			if (thisInstance.onPagMBWAYAlert!=null){
				// When PagaComo_MBWAY returns false, no dialog is shown and the listener gets true
				// with empty strings.
				thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(true, "", "");
			}
		}
	}
}
