/*
 * Finds, on a background task, the Code already stored in Tbc_Movimentos for an
 * event/type/number/year key, or makes a random UUID when none exists. GetCode copies the four
 * keys into fields that doInBackground then reads. onPostExecute hands the code, a new-code flag
 * and any error to the onTerminou listener on the UI thread. The listener must be set before the
 * task finishes, or the result is dropped.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.UUID;

public class CTabacoGetCode {

	CTabacoGetCode thisInstance;
	
	
	Context m_ctx;
	String m_evento;
	String m_tipo;
	String m_numero;
	String m_ano;
	
	String m_code;
	String m_errmsg="";
	boolean m_newcode;
	boolean m_error=false;
	
	

	//#####################
	//Events
	//#####################
	public interface onTerminouListener {
		public void onTerminou(String xcode,boolean xNewCode,boolean error,String errmsg);
	}
	private onTerminouListener onTerminou =null;
	public void setOnTerminouListener(onTerminouListener toutListener){
		onTerminou=toutListener;
	}

	//######################
	//Constructor
	//######################	
	public CTabacoGetCode(Context ctx){
		thisInstance=this;
		m_ctx=ctx;
	}	

	//##########################
	public void GetCode(String xevento, String xtipo, String xnumero,String xano){
		m_evento=xevento;
		m_tipo=xtipo;
		m_numero=xnumero;
		m_ano=xano;
		new AT_GetCode().execute();
	}
	
	private class AT_GetCode extends AsyncTask<Void, Void, Void> {
		public AT_GetCode(){}

		protected Void doInBackground(Void... params) {
			DB_Empresa dbEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			 					
			
			try {
				dbEmpresa.open();
				
				//Procurar CODE na tabela de movimentos
				String mSQL="Select Code from Tbc_Movimentos Where evento=? and tipo=? and numero=? and ano=? Limit 1";
				Cursor curCode=dbEmpresa.Database().rawQuery(mSQL, new String[] {m_evento,m_tipo,m_numero,m_ano});
				if (curCode!=null){
					if(curCode.moveToFirst()){
						m_code=curCode.getString(curCode.getColumnIndex("Code"));
						m_newcode=false;
					}else{
						// No stored row means this key has no code yet. A fresh UUID is made, and
						// m_newcode tells the caller it still has to be saved.
						m_code = UUID.randomUUID().toString();
						m_newcode=true;
					}
					curCode.close();
				}
				m_error=false;
			} catch (Exception e) {
				m_error=true;
				m_errmsg=e.getMessage();
				m_code = UUID.randomUUID().toString();
				m_newcode=true;
			}finally{
					dbEmpresa.close();
			}
			return null;
		}//doInBackground
		protected void onPostExecute(Void result) {
			if(thisInstance.onTerminou!=null){
				thisInstance.onTerminou.onTerminou(m_code,m_newcode, m_error, m_errmsg);
			}
			super.onPostExecute(result);
		}		
	}
	
}
