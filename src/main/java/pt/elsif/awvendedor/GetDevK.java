/*
 * Background task that requests eight parameters from a SOAP service and stores them in the NK
 * table of the configuration database. doInBackground encrypts MainMod.AssemblyKeyP and the device
 * ID with CryptBlowFish, sends both through WsGetK and splits the reply on "<@>". Only when all
 * eight parts are non-empty and none begins with "exp_" is the NK content replaced and
 * RSASign.ClearKeys called. onPostExecute then starts GetDevK_CRY with the same context, unless
 * WsGetK recorded a transport failure in m_Exc.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetDevK extends AsyncTask<Context, Void,Boolean> {

	private Context m_ctx;
	private String lastErrorMsg;
	/**
	 * Set by WsGetK when the SOAP call throws and read in onPostExecute; a malformed reply does
	 * not set it.
	 */
	private boolean m_Exc=false;
	
	public GetDevK(){
		lastErrorMsg="";
	}
	
	/**
	 * Sends a SOAP 1.1 request in .NET style with the string properties p1 and p2 and a 5000 ms
	 * timeout. Returns the reply as text, or an "exp_"-prefixed message when the call fails, so
	 * errors travel in the same string the caller splits.
	 */
	private String WsGetK(String p1,String p2){

		m_Exc=false;

		String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WEG2_getPars";
		String METHOD_NAME = "WEG2_getPars";
		String NAMESPACE = "http://tempuri.org/";
		String URL = MainMod.WS_Service_ServerAddress;
		String rstring = "";

		SoapObject envelope = new SoapObject(NAMESPACE, METHOD_NAME);

		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("p1");
		pi1.setValue(p1);
		envelope.addProperty(pi1);

		pi1 = new PropertyInfo();
		pi1.setName("p2");
		pi1.setValue(p2);
		envelope.addProperty(pi1);

		// Turns off HTTP keep-alive for the whole process, not just this request.
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(envelope);

		HttpTransportSE transSE = new HttpTransportSE(URL,5000);

		try {

			transSE.call(SOAP_ACTION, soapEnvelope);

			rstring=soapEnvelope.getResponse().toString();

		}catch(ConnectException cex){
			rstring="exp_Verifique se tem ligação ao servidor e se o mesmo tem o serviço de importação disponível";
			lastErrorMsg=cex.getMessage();
			m_Exc=true;
		}catch (Exception e) {
			rstring="exp_"+e.getMessage();
			lastErrorMsg=e.getMessage();
			m_Exc=true;
		}

		return rstring;
	}
	
	@Override
	protected Boolean doInBackground(Context... params) {
		
		try{
			
			// Kept for onPostExecute, which starts the follow-up task with the same context.
			m_ctx=params[0];
			
			String DeviceID=MainMod.Device_ID;
			
			String cryEKey=CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"),new String(MainMod.GlobalCache,"UTF-8"));
			String cryDevID=CryptBlowFish.encrypt(DeviceID,new String(MainMod.GlobalCache,"UTF8"));
			String res=WsGetK(cryEKey,cryDevID);
			
			// A reply with fewer than eight parts, such as a single "exp_" message, makes the
			// indexing below throw; the outer catch prints it and nothing is stored.
			String[] ks=res.split("<@>");
			
			String par1=ks[0];
			String par2=ks[1];
			String par3=ks[2];
			String par4=ks[3];
			
			String par5=ks[4];
			String par6=ks[5];
			String par7=ks[6];
			String par8=ks[7];
			//Limpar todos os dados se houver erro
			if(par1.startsWith("exp_") 
					|| par2.startsWith("exp_")
					|| par3.startsWith("exp_")
					|| par4.startsWith("exp_")
					
					|| par5.startsWith("exp_")
					|| par6.startsWith("exp_")
					|| par7.startsWith("exp_")
					|| par8.startsWith("exp_")){
				par1="";
				par2="";
				par3="";
				par4="";
				
				par5="";
				par6="";
				par7="";
				par8="";
			}
				
			// All eight parts must be non-empty; a reply with any empty part leaves the stored
			// parameters unchanged.
			if(par1.length()!=0
					&& par2.length()!=0
					&& par3.length()!=0
					&& par4.length()!=0
					
					&& par5.length()!=0
					&& par6.length()!=0
					&& par7.length()!=0
					&& par8.length()!=0){	
				DB_Config db=new DB_Config(params[0],MainMod.DB_ConfigName);
						
						try {
							db.open();

							// The existing rows are deleted first, so NK holds only the new set.
							db.Database().execSQL("Delete from NK");
							ContentValues values=new ContentValues();
							values.put("par1", par1);
							values.put("par2", par2);
							values.put("par3", par3);
							values.put("par4", par4);
							
							values.put("par5", par5);
							values.put("par6", par6);
							values.put("par7", par7);
							values.put("par8", par8);
							
							db.Database().insert("NK", null, values);

							
							db.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
				
				RSASign.ClearKeys();
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		// The Boolean result is always null; onPostExecute decides by m_Exc alone.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		
		super.onPostExecute(result);
		
		if(m_Exc==false){
			GetDevK_CRY task=new GetDevK_CRY();
			task.execute(new Context[]{m_ctx});
		}
		
	}
	
	
}
