/*
 * Checks in the background whether the web service reports a version at least as new as
 * m_requiredversion. Verifica starts an AsyncTask that shows a progress dialog on the UI thread
 * and makes the SOAP ServiceVersion call off it. In onPostExecute it dismisses the dialog and
 * passes a yes/no answer to the listener. Any failure comes back as text prefixed "exp_" and
 * counts as not verified. The listener must be set before the task finishes, or the answer is
 * dropped.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceVersion {
	 ProgressDialog dialog;
	 ServiceVersion thisInstance;
	 
	 public interface onVerifiedListener {
			void onVerified( boolean verified );
		}
	 
	  private onVerifiedListener onVerified = null;
	  private Context m_ctx;
	  // Minimum service version accepted (yyyyMMdd)
	  String m_requiredversion = "20160704";
	  
	  
	public ServiceVersion( Context ctx )
	{
		m_ctx = ctx;
		// The task reads the listener through this reference in onPostExecute.
		thisInstance = this;
	}
	
	 public void setOnVerifiedListener(onVerifiedListener listener) {
			onVerified = listener;
	}
	 
	 public void Verifica()
	 {
		 new AT_VerificaServiceVersion().execute();
	 }
	 
	 private class AT_VerificaServiceVersion extends AsyncTask<Void, Void, String>  {
		 /**
		  * This dialog is replaced in onPreExecute by the one ProgressDialog.show returns, and
		  * that one is dismissed later.
		  */
		 ProgressDialog dialog = new ProgressDialog(m_ctx);;
	    	
	    @Override
	    protected String doInBackground(Void... params) {
	    	return VerificaServico();
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando Vers\u00e3o do Servi\u00e7o ", true);

	    	super.onPreExecute();
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	dialog.dismiss();

	    	if (thisInstance.onVerified!=null)
	    	{
	    		// This is a plain string comparison, which orders correctly because both values
	    		// are eight-digit yyyyMMdd text. For example, "20160801" against "20160704" gives
	    		// a positive result, so true; "20150101" gives false; "exp_timeout" is rejected by
	    		// the prefix check first.
	    		boolean vOK = (!result.startsWith("exp_") && result.compareTo(m_requiredversion) >= 0);
	    		thisInstance.onVerified.onVerified(vOK);
	    	}
	    	
	    	super.onPostExecute(result);
	    }
	    
	    // Asks the web service for its version; errors are returned prefixed with "exp_"
	    private String VerificaServico()
	    {
			  String NAMESPACE = "http://tempuri.org/";
			  // The address is read from MainMod each time a check runs.
			  String URL =  MainMod.WS_Service_ServerAddress;
  			  String METHOD_NAME = "ServiceVersion";
  			  String SOAP_ACTION = "http://tempuri.org/IAndroidImport/ServiceVersion";
			
			    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			    String resultTxt="";
			    	   // Disabling keep-alive makes each call open a new HTTP connection instead
			    	   // of reusing a pooled one.
			    	   System.setProperty("http.keepAlive", "false");
				       SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				        // The dotNet flag makes ksoap2 format the request the way .NET SOAP
				        // services expect.
				        envelope.dotNet = true;
				        envelope.implicitTypes = true;
				        envelope.setOutputSoapObject(request);
				        
				         // The timeout is 1*60*1000 = 60000 ms, one minute.
				         HttpTransportSE httpTransport = new HttpTransportSE(URL,1*60*1000);
				         Object response=null;
				         
				         try {
				            new  MarshalBase64().register(envelope);
				            httpTransport.debug = true;
				            httpTransport.call(SOAP_ACTION, envelope);
				            String respString = "";
				            response = (Object)envelope.getResponse();
			                // The response is trimmed so that surrounding whitespace does not
			                // disturb the version comparison.
			                respString = response.toString();
			                respString = respString.trim();
			                
			                resultTxt = respString ;
			                
			                try {
							    httpTransport.getConnection().disconnect();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
			                
				         }        
				         catch (java.net.ConnectException ce)
				         {
				        	 // A null exception message yields "exp_null", which still carries the
				        	 // prefix and so is treated as not verified.
				        	 String x = "exp_" + ce.getMessage();
				        	 resultTxt = x;
				         }
				        
				         catch (Exception exception) {
				        	String Exception = "exp_"+exception.getMessage();
				        	resultTxt = Exception;
				        	exception.printStackTrace();
				        }
			    
			    return resultTxt;
	    }
	 }
	 

	 
}
