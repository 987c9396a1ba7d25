/*
 * Asks a SOAP web service, on a background thread, whether this device is registered, and shows a
 * blocking progress dialog while it waits. Verifica starts an AsyncTask. Its background step
 * builds a CheckReg request from MainMod settings and returns either the trimmed response text or
 * an "exp_"-prefixed error message. Back on the UI thread, the dialog is dismissed and the
 * listener, if one is set, gets a flag and the text passed through MainMod.FiltraMsgExcep. The
 * listener is read only when the task finishes, so it must be set before then to be notified.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaDeviceReg {

	VerificaDeviceReg  thisInstance;
	private Context m_ctx;
	ProgressDialog dialog;
	/**
	 * When this stays null, the result is dropped once the dialog is dismissed.
	 */
	private onVerifiedListener onVerified=null; 

	public VerificaDeviceReg(Context ctx){
		m_ctx = ctx;
		thisInstance = this;
	}

	public interface onVerifiedListener { 
		// Declara apenas cabeçalhos do método a ser invocado      
		void onVerified(boolean Verificado, String Descr); 
	} 


	public void setOnVerifiedListener(onVerifiedListener _listener){ 
		onVerified = _listener;
	}

	public void Verifica() {
		// Each call creates and starts a new task, so repeated calls run separate checks, each
		// with its own dialog.
		new AT_VerificaDeviceReg().execute();
	}
	
	private class AT_VerificaDeviceReg extends AsyncTask<Void, Void, String> {

		/**
		 * ProgressDialog.show in onPreExecute replaces this instance, so the dialog dismissed
		 * later is the one actually shown.
		 */
		ProgressDialog dialog= new ProgressDialog(m_ctx);

		@Override
		protected String doInBackground(Void... params) {
			return VerificaDevReg();
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando Registo ", true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			if(thisInstance.onVerified!=null){
				// Only an exact "1" counts as verified; an empty response or any "exp_" error
				// yields false.
				boolean Verificado = result.equals("1");
				thisInstance.onVerified.onVerified(Verificado, MainMod.FiltraMsgExcep(result) );
			}

			super.onPostExecute(result);
		}

		private String VerificaDevReg() {
			String NAMESPACE, METHOD_NAME, WS_URL, WS_METHOD_URL ;
			 NAMESPACE = "http://tempuri.org/"; //Namespace do webservice  
			     METHOD_NAME = "CheckReg"; //Método que vamos chamar  
			     WS_URL = MainMod.WS_Service_ServerAddress; //Endereço do servidor do webservice  
			     WS_METHOD_URL = "http://tempuri.org/IAndroidImport/CheckReg"; //SOAP action do método  
			  

			String Resp ="";

			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

		       //PARAMETROS
		       PropertyInfo pi1 = new PropertyInfo();
		       pi1.setName("s");
		       pi1.setValue(MainMod.WS_Service_SQLServerLIC);
		       Request.addProperty(pi1);
		       PropertyInfo pi2 = new PropertyInfo();
		       pi2.setName("u");
		       pi2.setValue(MainMod.WS_Service_SQLLoginLIC);
		       Request.addProperty(pi2);
		       PropertyInfo pi3 = new PropertyInfo();
		       pi3.setName("p");
		       pi3.setValue(MainMod.WS_Service_SQLPasswordLIC);
		       Request.addProperty(pi3);
		       PropertyInfo pi4 = new PropertyInfo();
		       pi4.setName("did");
		       pi4.setValue(MainMod.Device_ID);
		       Request.addProperty(pi4);
		       PropertyInfo pi5 = new PropertyInfo();
		       pi5.setName("aid");
		       pi5.setValue("YOUR_APP_ID");
		       Request.addProperty(pi5);
			       
		    //Apontamos para o webservice
		       System.setProperty("http.keepAlive", "false");
		       
		       // 110 is the SOAP 1.1 envelope version, and dotNet makes ksoap2 serialize the
		       // request the way .NET services expect.
		       SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(110);
		       Envelope.dotNet = true;
		       
		       Envelope.setOutputSoapObject(Request);
		       		       
		       Envelope.implicitTypes = true;
		       HttpTransportSE transbase; 
		       
				transbase = new HttpTransportSE(WS_URL , 60000);
			try {
				new MarshalBase64().register(Envelope); //serialization
				
	            
	            transbase.debug = true;
				transbase.call(WS_METHOD_URL, Envelope); //chamada
				
				Resp =Envelope.getResponse().toString().trim();
				
				try{
					// A failure to disconnect is only printed and leaves the response already read
					// in Resp.
					transbase.getConnection().disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch (ConnectException e) {
				// Both handlers prefix the message with "exp_", so the result passed on is never
				// "1". A null message gives "exp_null".
				Resp = "exp_" + e.getMessage();
			}catch (Exception e) {
				Resp = "exp_" + e.getMessage();
				e.printStackTrace();
			}
			
		return Resp;	
		}
		
	}

}
