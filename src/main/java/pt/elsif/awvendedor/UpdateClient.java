package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The menu's update bar: a text and a button. The button asks the listener (WMenu checks that no
 * documents are open or unsent), which then calls BeginUpdate: the service tells the latest
 * version of the app; a newer one is downloaded and handed to the system's installer, and the
 * text shows the progress or why there is nothing to install.
 */
public class UpdateClient extends LinearLayout {

	private String m_url = "", m_sqlServer = "", m_login = "", m_pwd = "", m_db = "";
	private String m_appName = "", m_appPackage = "", m_appVersion = "";
	private Activity m_activity;
	private TextView m_tv;
	private Button m_but;
	private ButUpdateClickedListener onButUpdate = null;

	public interface ButUpdateClickedListener {
		void onButUpdate(Context context);
	}

	public UpdateClient(Context context) {
		super(context);
		Init();
	}

	public UpdateClient(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		LayoutInflater.from(getContext()).inflate(R.layout.updateclientbase, this, true);
		m_tv = (TextView) findViewById(R.id.updClientTv);
		m_but = (Button) findViewById(R.id.updClientButon);
		m_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onButUpdate != null) onButUpdate.onButUpdate(getContext());
			}
		});
	}

	public void setButUpdateClickedListener(ButUpdateClickedListener listener) {
		onButUpdate = listener;
	}

	public void InitUpdateClient(Activity activity, String url, String sqlServer, String login, String pwd, String db,
			String appName, String appPackage, String appVersion) {
		m_activity = activity;
		m_url = url;
		m_sqlServer = sqlServer;
		m_login = login;
		m_pwd = pwd;
		m_db = db;
		m_appName = appName;
		m_appPackage = appPackage;
		m_appVersion = appVersion;
		m_tv.setText(appName + " " + appVersion);
		m_but.setEnabled(url != null && url.trim().length() > 0);
	}

	public void BeginUpdate() {
		new AT_UltimaVersao().execute();
	}

	/** Dotted versions compared number by number: "1.10" is after "1.9". */
	static int ComparaVersoes(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Funcoes.int_dr(i < x.length ? x[i] : "0") - Funcoes.int_dr(i < y.length ? y[i] : "0");
			if (d != 0) return d;
		}
		return 0;
	}

	private static boolean Erro(String resp) {
		return resp.length() == 0 || resp.regionMatches(true, 0, "exp_", 0, 4);
	}

	/** One call of the service with the connection and the app's name, package and version; the reply text. */
	private String Chama(String metodo) throws Exception {
		SoapObject request = new SoapObject("http://tempuri.org/", metodo);
		String[] pares = { "s", m_sqlServer, "db", m_db, "u", m_login, "p", m_pwd, "appname", m_appName,
				"apppackage", m_appPackage, "appversion", m_appVersion };
		for (int i = 0; i < pares.length; i += 2) {
			PropertyInfo pi = new PropertyInfo();
			pi.setName(pares[i]);
			pi.setValue(pares[i + 1]);
			request.addProperty(pi);
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		new HttpTransportSE(m_url, 60000).call("http://tempuri.org/IAndroidImport/" + metodo, envelope);
		Object resp = envelope.getResponse();
		return resp == null ? "" : resp.toString().trim();
	}

	/**
	 * Asks the service for the latest version; when it is newer, has the service prepare its install
	 * file and downloads it in chunks (ServiceConnect) into the app's files, then hands it to the
	 * system's installer.
	 */
	private class AT_UltimaVersao extends AsyncTask<Void, String, String> {
		private String versao = "";
		private boolean nova = false;
		private File apk;

		@Override
		protected void onPreExecute() {
			m_but.setEnabled(false);
			m_tv.setText("A verificar a versão...");
		}

		/** The version when there is no newer one, the install file's path once downloaded, else the "exp_" error. */
		@Override
		protected String doInBackground(Void... params) {
			try {
				versao = Chama("AWVendedor_UltimaVersao");
				if (Erro(versao) || ComparaVersoes(versao, m_appVersion) <= 0) return versao;
				nova = true;
				publishProgress("A preparar a versão " + versao + "...");
				String token = Chama("AWVendedor_PreparaVersao");
				if (Erro(token)) return token;
				ServiceConnect sc = new ServiceConnect(m_activity, getContext(), m_url);
				// CheckFile: empty on error, one character while the file is being prepared, "name|length" when ready
				String pronto;
				while ((pronto = sc.CheckFile(token)).length() == 1) Thread.sleep(2000);
				if (pronto.length() == 0) return sc.lastErrorMsg;
				long total = sc.GetFileSize(token);
				if (total == 0) return sc.lastErrorMsg;
				String nome = pronto.substring(0, pronto.indexOf("|"));
				long tamanho = Funcoes.long_Parse(pronto.substring(pronto.indexOf("|") + 1));
				apk = new File(getContext().getFilesDir(), m_appPackage + ".apk");
				long lidos = 0;
				int falhas = 0;
				try (FileOutputStream fo = new FileOutputStream(apk)) {
					while (lidos < total) {
						String parte = sc.GetFileChuk(nome, lidos, Math.min(MainMod.FileGet_ChunkSize, tamanho - lidos));
						// a failed chunk is asked for again; the fourth failure ends the download
						if (Erro(parte)) {
							if (++falhas > 3) return parte;
							continue;
						}
						byte[] b = Base64.decode(parte);
						fo.write(b);
						lidos += b.length;
						publishProgress("A transferir a versão " + versao + " (" + (lidos * 100 / total) + "%)");
					}
				}
				sc.KillFile(nome);
				return apk.getPath();
			} catch (Exception e) {
				return "exp_" + e.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(String... texto) {
			m_tv.setText(texto[0]);
		}

		@Override
		protected void onPostExecute(String r) {
			m_but.setEnabled(true);
			if (Erro(r)) {
				m_tv.setText((nova ? "Não foi possível transferir a versão " + versao + ": " : "Não foi possível verificar a versão: ")
						+ MainMod.FiltraMsgExcep(r));
			} else if (!nova) {
				m_tv.setText("A aplicação está atualizada (versão " + m_appVersion + ").");
			} else {
				m_tv.setText("A instalar a versão " + versao + " (a versão instalada é a " + m_appVersion + ").");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".GenericFileProvider", apk),
						"application/vnd.android.package-archive");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				m_activity.startActivity(i);
			}
		}
	}
}
