/*
 * Lets the user resend a service note by email, to the client's address, another address, or both.
 * onCreate picks a layout by display size, reads the note and work numbers from the launching
 * intent, and calls Carrega, which loads the work and then its client on a background thread.
 * MyRunnable carries that result back to the main thread, fills the client email and ticks its
 * box. Continuar generates the note PDF through ImprimePDF and, when that succeeds, LaunchMail
 * opens an email with the PDF attached before the activity closes with RESULT_OK.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class frmObrasMov_Notas_His_Reenviar extends Activity{

	boolean m_bigscr;

	ETextBox m_txtEmailCliente;
	ETextBox m_txtEmailOutro;
	ECheckBox m_chkEmailCliente;
	ECheckBox m_chkEmailOutro;
	EButton m_butContinuar;
	EButton m_butCancelar;
	/**
	 * Both numbers stay empty strings when the activity is started without extras.
	 */
	String m_NumNota="";
	String m_NumObra="";
	/**
	 * Shared between the Continuar handler, which shows it, and the ImprimePDF callback, which
	 * dismisses it.
	 */
	ProgressDialog m_pgDialog;
	Context m_ctx;


	/**
	 * Uses the same extra keys that onCreate reads, so callers should build the intent here rather
	 * than by hand.
	 */
	public static Intent GetBaseIntent(Context pcontext, String pNumNota, String pNumObra){
        Intent oint =new Intent(pcontext, frmObrasMov_Notas_His_Reenviar.class);
        Bundle obundle=new Bundle();
        //Carrega parametros para instance
        obundle.putString("NumNota", pNumNota);
        obundle.putString("NumObra", pNumObra);

        oint.putExtras(obundle);
        return oint;
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes only when the email screen started under this request code returns OK; other
		// results leave this screen open.
		if((resultCode==RESULT_OK)&&(requestCode==MainMod.FRMOBRASMOV_NOTAS_EMAIL)){
			setResult(RESULT_OK);
			finish();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx=this;
		this.setTitle("Reenvio de Notas de Serviço");
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		  //DefineLayout
		   if(MainMod.displaySize==2) {
		        this.setContentView(R.layout.frmobras_movnotas_his_reenviamail_peq);
		   } else if(MainMod.displaySize==0) {
			   this.setContentView(R.layout.frmobras_movnotas_his_reenviamail_med);
		   } else if(MainMod.displaySize==1) {
			   this.setContentView(R.layout.frmobras_movnotas_his_reenviamail_gra);
		   }
		 // obtem as variaveis do Intent anterior ---------------
		  Bundle mextras = getIntent().getExtras();
		  if(mextras!=null) {
			   m_NumNota=mextras.getString("NumNota");
			   m_NumObra=mextras.getString("NumObra");
		  }
		  m_txtEmailCliente=(ETextBox)findViewById(R.id.frmobras_mov_his_reenvia_txtEmailCliente);
		  m_txtEmailOutro=(ETextBox)findViewById(R.id.frmobras_mov_his_reenvia_txtEmailOutro);
		  m_chkEmailCliente=(ECheckBox)findViewById(R.id.frmobras_mov_his_reenvia_chkEmailCliente);
		  m_chkEmailOutro=(ECheckBox)findViewById(R.id.frmobras_mov_his_reenvia_chkEmailOutro);
		  m_butContinuar=(EButton)findViewById(R.id.frmobras_mov_his_reenvia_butContinuar);
		  m_butContinuar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	             // An address counts only if its box is checked and its trimmed text is non-empty,
	             // but the untrimmed text is what gets added; for example a checked box holding
	             // only spaces is skipped.
	             ArrayList<String> p_emails=new ArrayList<String>();
	             if((m_chkEmailCliente.isChecked())&&(m_txtEmailCliente.getText().toString().trim().length()>0)){
	            	   p_emails.add(m_txtEmailCliente.getText().toString());
	             }
	             if((m_chkEmailOutro.isChecked())&&(m_txtEmailOutro.getText().toString().trim().length()>0)){
	            	   p_emails.add(m_txtEmailOutro.getText().toString());
	             }
	             if(p_emails.size()>0){
	            	 m_pgDialog=ProgressDialog.show(m_ctx, "Gerando PDF!", "Aguarde por Favor!", true);
	            	 ImprimePDF oprint=new ImprimePDF(m_ctx,m_pgDialog);
	            	 oprint.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						@Override
						public void onImprimiu(String perrormsg, String pfileName) {
							if(m_pgDialog!=null) m_pgDialog.dismiss();
							// A non-blank message means generation failed, so the screen stays
							// open with an alert and the user can try again.
							if (perrormsg.trim().length()>0){
								VibraSounds.Play_Fail(m_ctx);
								Alert oalert=new Alert(m_ctx);
								oalert.ShowInfoAlert("Atenção", perrormsg, "OK");
							}else{
			                  LaunchMail(pfileName,m_NumNota);
						      setResult(RESULT_OK);
						      finish();
							}
						}
					});
					// The listener is attached before this call, so it is already in place when
					// ImprimePDF reports its result.
					oprint.ImprimeNotaServico(m_NumObra, m_NumNota);
	             }else{
	            	VibraSounds.Play_Fail(m_ctx);
	            	Alert oalert=new Alert(m_ctx);
	            	oalert.ShowInfoAlert("Atenção", "Não selecionou nenhum email para envio!", "Ok").show();
	             }
			}
	      });
		  m_butCancelar=(EButton)findViewById(R.id.frmobras_mov_his_reenvia_butCancelar);
		  m_butCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            setResult(RESULT_CANCELED);
				finish();
			}
		  });
		  Carrega();
	}


	/**
	 * Runs the database reads on a single-thread executor and posts the outcome to the main
	 * looper, since views may only be touched on the UI thread. shutdown lets the already queued
	 * task finish while refusing new ones.
	 */
	private void Carrega() {
		final CTabClientes m_cliente=new CTabClientes();
		final ObraServicos m_obr=new ObraServicos();
		final ExecutorService mthreadExecutor= Executors.newSingleThreadExecutor();
		final Handler mthreadHandler= new Handler(Looper.getMainLooper());

		mthreadExecutor.execute(new Runnable(){
			@Override
			public void run() {
				String perrormsg="";
				DB_Obras odb=new DB_Obras(m_ctx, MainMod.DB_ObrasName);
				try{
					odb.open();
					// The work must load first because the client code passed to the next call
					// comes from its Cliente field.
					m_obr.LoadDBObra_T(m_ctx, m_NumObra);
					m_cliente.LoadDB(m_ctx, m_obr.Cliente);
				}catch(Exception ex){
				  // Some exceptions carry no message, so toString is used instead to keep the
				  // alert from being blank.
				  perrormsg=(ex.getMessage()!=null)?ex.getMessage():ex.toString();
				}finally{
				  // Closing in finally releases the database whether the loads succeed or throw.
				  odb.close();
				}
				MyRunnable orunnable=new MyRunnable(perrormsg,m_cliente,m_obr);
				// Posted even after an error, so MyRunnable shows the alert and still fills
				// whatever client data was loaded.
				mthreadHandler.post(orunnable);
			}
		});
		mthreadExecutor.shutdown();

	}


	/**
	 * Rebuilds the address list from the same checkbox and text rules as the Continuar handler,
	 * then passes those addresses, Email_Textos entries 1 and 2 for the note, and the PDF as an
	 * attachment URI to MainMod.ComposeEmail.
	 */
	private void LaunchMail(String AttachFileName,String NumNota) {
        ArrayList<String> p_emails=new ArrayList<String>();
        if((m_chkEmailCliente.isChecked())&&(m_txtEmailCliente.getText().toString().trim().length()>0)){
      	   p_emails.add(m_txtEmailCliente.getText().toString());
        }
        if((m_chkEmailOutro.isChecked())&&(m_txtEmailOutro.getText().toString().trim().length()>0)){
       	   p_emails.add(m_txtEmailOutro.getText().toString());
        }
        if(p_emails.size()>0) {
        	if(Build.VERSION.SDK_INT<30) {
    		  MainMod.ComposeEmail((Activity)m_ctx, Funcoes.stringarray_ArrayList2Array(p_emails),null,null, MainMod.Email_Textos(1,NumNota), MainMod.Email_Textos(2,NumNota) , MainMod.getUriArrayList_From_StringFilenameArray(m_ctx,Environment.getExternalStorageDirectory()+"/AWVendedor",new String[]{AttachFileName}) );
        	}else {
        		//API Level 30 ou superior
     		  String mPath=Environment.DIRECTORY_DOWNLOADS+"/AWVendedor";
     		  MainMod.ComposeEmail((Activity)m_ctx, Funcoes.stringarray_ArrayList2Array(p_emails),null,null, MainMod.Email_Textos(1,NumNota), MainMod.Email_Textos(2,NumNota) , MainMod.getUriArrayList_From_StringFilenameArray(m_ctx,mPath,new String[]{AttachFileName}) );
        	}
           
		}
        // The activity finishes with RESULT_OK even when no address was selected and no email was
        // composed.
        setResult(RESULT_OK);
        finish();  
	}

    /**
     * Carries the error text and the loaded client and work from the background thread into a
     * Runnable posted to the main thread.
     */
    private class MyRunnable implements Runnable{
    	String merrors;
    	CTabClientes mcliente;
    	ObraServicos mobr;
    	boolean mgerafo;

		//CONSTRUCTOR
		public MyRunnable(String perrors, CTabClientes pcliente,ObraServicos pobr) {
			 merrors=perrors;
			 mcliente=pcliente;
			 mobr=pobr;
		}



		@Override
		public void run() {
			if((merrors!=null)&&(merrors.trim().length()>0)){
				VibraSounds.Play_Fail(m_ctx);
				Alert oalert=new Alert(m_ctx);
				oalert.ShowInfoAlert("Atenção", merrors, "OK").show();
			}
			// The client email is written even when blank; the box is ticked only for a non-blank
			// address, so an empty one leaves it unchecked.
			m_txtEmailCliente.setText(mcliente.Email);
			if((mcliente.Email!=null)&&(mcliente.Email.trim().length()>0)){
			  m_chkEmailCliente.setChecked(true);
			}
		}

    }



}
