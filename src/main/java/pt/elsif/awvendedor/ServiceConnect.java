package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * File transfer with the import service: the server prepares a file behind a token, tells when it
 * is ready ("name|length") and hands it out in Base64 chunks; uploads go in chunks at their
 * offsets. Errors come back as text starting with "exp_".
 */
public class ServiceConnect {

	private static final String NAMESPACE = "http://tempuri.org/";
	private static final int TIMEOUT = 120000;

	private Activity m_activity;
	private Context m_ctx;
	private String m_url;
	private onConnectSrvListener onConnectSrv = null;
	public String lastErrorMsg = "";

	public interface onConnectSrvListener {
		void onConnectStatus(boolean Success);
	}

	public ServiceConnect(Activity activity, Context ctx, String url) {
		m_activity = activity;
		m_ctx = ctx;
		m_url = url;
	}

	public void setOnConnectSrvListener(onConnectSrvListener listener) {
		onConnectSrv = listener;
	}

	/** One call: name/value pairs in, the reply text out (never null). */
	private String Chama(String metodo, Object... pares) throws Exception {
		SoapObject request = new SoapObject(NAMESPACE, metodo);
		for (int i = 0; i + 1 < pares.length; i += 2) {
			PropertyInfo pi = new PropertyInfo();
			pi.setName((String) pares[i]);
			pi.setValue(pares[i + 1]);
			request.addProperty(pi);
		}
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = new HttpTransportSE(m_url, TIMEOUT);
		transporte.call(NAMESPACE + "IAndroidImport/" + metodo, envelope);
		Object resp = envelope.getResponse();
		return resp == null ? "" : resp.toString().trim();
	}

	private static boolean Erro(String resp) {
		return resp.length() == 0 || resp.regionMatches(true, 0, "exp_", 0, 4);
	}

	/** 1 char while the file is being prepared, "name|length" when ready, "" on error (see lastErrorMsg). */
	public String CheckFile(String token) {
		try {
			String resp = Chama("CheckFile", "token", token);
			if (!Erro(resp)) return resp;
			lastErrorMsg = resp;
		} catch (Exception e) {
			lastErrorMsg = "exp_" + e.getMessage();
		}
		return "";
	}

	/** The exact size of the file behind the token; 0 on error. */
	public long GetFileSize(String token) {
		try {
			String resp = Chama("GetFileSize", "token", token);
			if (!Erro(resp)) return Long.parseLong(resp);
			lastErrorMsg = resp;
		} catch (Exception e) {
			lastErrorMsg = "exp_" + e.getMessage();
		}
		return 0;
	}

	/** Base64 of the bytes [offset, offset+len), or an "exp_" text. */
	public String GetFileChuk(String name, long offset, long len) {
		try {
			return Chama("GetFileChunk", "name", name, "offset", String.valueOf(offset), "len", String.valueOf(len));
		} catch (Exception e) {
			return "exp_" + e.getMessage();
		}
	}

	/** Removes the file from the server; "" when done or absent. */
	public String KillFile(String name) {
		try {
			String resp = Chama("KillFile", "name", name);
			return Erro(resp) ? resp : "";
		} catch (Exception e) {
			return "exp_" + e.getMessage();
		}
	}

	/** Writes count bytes of buf at offset (offset 0 starts the file anew); "" when done, else the error. */
	public String SendFileChuk(String name, long offset, long count, byte[] buf) {
		try {
			String resp = Chama("SendFileChunk", "name", name, "offset", String.valueOf(offset),
					"data", Base64.encode(Arrays.copyOf(buf, (int) count)));
			if (!Erro(resp)) return "";
			return resp.length() > 1 ? resp : "exp_Sem resposta do servidor";
		} catch (Exception e) {
			return "exp_" + e.getMessage();
		}
	}

	/** Tells the service that the paid MB WAY transaction belongs to the document. */
	public String Final_Pagamento_MBWAY(String tipo, String numero, String ano, String transactionId) {
		try {
			return Chama("Final_Pagamento_MBWAY", "tipo", tipo, "numero", numero, "ano", ano, "transactionid", transactionId);
		} catch (Exception e) {
			return "exp_" + e.getMessage();
		}
	}

	/** Asks the service's Teste in the background; the listener hears the outcome on the UI thread. */
	public void TestaServico() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return Chama("Teste", "aa", "ok").equals("ok");
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (onConnectSrv != null) onConnectSrv.onConnectStatus(ok);
			}
		}.execute();
	}
}
