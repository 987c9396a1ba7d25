package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

/**
 * Runs prepare, upload and integration off the UI thread and reports the outcome through
 * onTerminou on the UI thread.
 */
public class EnviaServicosToSQL1 {
	
	// Mensagem do último erro
	public String lastErrorMsg = "";
	// Valores
	boolean m_showprogress = false;
	// Propriedades
	private Context m_ctx;
	private ProgressDialog m_dialog;
	// Instancia da Classe
	EnviaServicosToSQL1 thisInstance;
	
	// Interface para tratamento do resultado do evento onTerminou
	public interface onTerminouListener{
		public abstract void onTerminou(boolean Sucesso, String returnmsg);
	}
	private onTerminouListener onTerminou = null;
	
	// Metodo a atribuir valor ao evento
	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}
	
	// Construtor
	public EnviaServicosToSQL1(Context ctx) {
		// ctx must be an Activity, because it is cast to Activity here and in EnviaServicosToSQL.
		m_ctx = ctx;
		thisInstance=this;
	}
		
	// I n i c i a   E n v i o 
	public void StartEnvio(boolean bshowprogress) {
		// Inicia o Envio
		m_showprogress=bshowprogress;
		lastErrorMsg = "";
		EnviaDBTOSrv enviadbtosrv=new EnviaDBTOSrv();
		// The live works database name is the source that gets copied and sent.
		enviadbtosrv.execute(MainMod.DB_ObrasName);
	}
	
	// Classe de Envio
	private class EnviaDBTOSrv extends AsyncTask<String, String, Void> {
		/**
		 * Set only when the server returned machine code replacements.
		 */
		private boolean tem_msg_conv_maq = false;  // Quando existem substituições de mequinas por novos códigos!
		// Corre antes de execução da tarefa!
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Mantém o ecrã ligado durante o envio
			((Activity) m_ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Instancia a caixa de progresso
			m_dialog = new ProgressDialog(m_ctx);
			m_dialog.setTitle("Notas de Serviço");
        	m_dialog.setMessage("Enviando Informação");
	        m_dialog.setCancelable(false);
	        // The dialog is always created but shown only on request.
	        if (m_showprogress) { m_dialog.show(); }
		}
		// Corre durante a execução da tarefa!
	    @Override
	    protected Void doInBackground(String... params) {
	    	// Any exception during the steps ends in lastErrorMsg, which onPostExecute checks.
	    	String SQLiteDB_FileName = params[0];
	    	EnviaServicosToSQL EnviaDB =  new EnviaServicosToSQL(m_ctx);
	    	try {
	    		boolean enviado = EnviaDB.Prepara_Envia_DB(SQLiteDB_FileName);
            	// Faz Integração da Base de Dados no Servidor
            	if (enviado && EnviaDB.Integra_DB()) {
            		// Actualiza os registos como Enviados
            		if (EnviaDB.ShowMsg_ConvMaq) {
            			tem_msg_conv_maq=true;
            		}
            		EnviaDB.ActualizaRegistosComoEnviados();
            	} else {
            		// Se ocorreu erro
            		// Define Mensagem de Erro
                	lastErrorMsg = EnviaDB.lastErrorMsg;
            	}
	    	} catch (Exception ex) {
	    		// Em caso de erro nesta fase define a mensagem da exceção
        		lastErrorMsg = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
        	}
        	return null;
	    }
	    // Actualização do progresso
	    @Override
	    protected void onProgressUpdate(String... progress) {
	    	// Progress text is shown only when the dialog was requested.
	    	if (m_showprogress) {
        		m_dialog.show();
        		m_dialog.setMessage(progress[0]);
	    	}
	        super.onProgressUpdate(progress);
	    }
	    // Corre no final da tarefa
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Deixa de manter o ecrã ligado
            ((Activity) m_ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Uses the same rule as the upload: more than one character in lastErrorMsg means
            // failure.
            if (lastErrorMsg.trim().length()>1) {
            	// Fecha a caixa de progresso
            	if (m_showprogress) { m_dialog.dismiss(); }
            	if (thisInstance.onTerminou != null) {
            		thisInstance.onTerminou.onTerminou(false, lastErrorMsg);
            	}
            } else {
            	// Fecha a caixa de progresso
        		m_dialog.dismiss();
            	if (thisInstance.onTerminou != null) {
            		String rmsg="";
            		// Success reports an empty message unless machine codes were replaced.
            		if (tem_msg_conv_maq) {
            			rmsg=MainMod.msg_conv_cod_maq;
            		}
            		thisInstance.onTerminou.onTerminou(true, rmsg);
            	}
            }
	    } //onPostExecute
	}
} //class
