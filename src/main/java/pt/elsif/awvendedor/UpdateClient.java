package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The menu's update bar: a text and a button. The button asks the listener (WMenu checks that no
 * documents are open or unsent), which then calls BeginUpdate: the service tells the latest
 * version of the app, and the text shows whether an update exists.
 */
public class UpdateClient extends LinearLayout {

	private String m_url = "", m_sqlServer = "", m_login = "", m_pwd = "", m_db = "";
	private String m_appName = "", m_appPackage = "", m_appVersion = "";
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

	private class AT_UltimaVersao extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			m_but.setEnabled(false);
			m_tv.setText("A verificar a versão...");
		}

		@Override
		protected String doInBackground(Void... params) {
			SoapObject request = new SoapObject("http://tempuri.org/", "AWVendedor_UltimaVersao");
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
			try {
				new HttpTransportSE(m_url, 60000).call("http://tempuri.org/IAndroidImport/AWVendedor_UltimaVersao", envelope);
				return envelope.getResponse().toString().trim();
			} catch (Exception e) {
				return "exp_" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String versao) {
			m_but.setEnabled(true);
			if (versao.regionMatches(true, 0, "exp_", 0, 4) || versao.length() == 0) {
				m_tv.setText("Não foi possível verificar a versão: " + MainMod.FiltraMsgExcep(versao));
			} else if (ComparaVersoes(versao, m_appVersion) > 0) {
				m_tv.setText("Existe uma nova versão (" + versao + "). A versão instalada é a " + m_appVersion + ".");
			} else {
				m_tv.setText("A aplicação está atualizada (versão " + m_appVersion + ").");
			}
		}
	}
}
