package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WMenu extends Activity {

	ProgressDialog dialog;
	private Context mctx;
	private String lastErrorMsg = "";

	/**
	 * Checks with the server whether this user and device may import, uploads the quantities sold
	 * so far, then starts ImportaDados_Reforco with the name of the uploaded file.
	 */
	private class Verifica_AVendedorPodeImportar_Reforco extends AsyncTask<Void, Void, Integer> {
		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);
		private String mDBVendasName = "";

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Integer doInBackground(Void... arg0) {
			// lastErrorMsg belongs to WMenu and is shared by every task, so it is cleared before
			// each check.
			lastErrorMsg = "";
			String SOAP_ADDRESS = MainMod.WS_Service_ServerAddress;

			SoapObject request = new SoapObject("http://tempuri.org/", "AWVendedor_PodeImportar");

			PropertyInfo propServidor = new PropertyInfo();
			propServidor.setName("s");
			propServidor.setValue(MainMod.WS_Service_SQLServer);
			request.addProperty(propServidor);

			PropertyInfo propBaseDeDados = new PropertyInfo();
			propBaseDeDados.setName("db");
			propBaseDeDados.setValue(MainMod.WS_Service_SQLDataBase);
			request.addProperty(propBaseDeDados);

			PropertyInfo propUtilizadorSQL = new PropertyInfo();
			propUtilizadorSQL.setName("u");
			propUtilizadorSQL.setValue(MainMod.WS_Service_SQLLogin);
			request.addProperty(propUtilizadorSQL);

			PropertyInfo propPasswordSQL = new PropertyInfo();
			propPasswordSQL.setName("p");
			propPasswordSQL.setValue(MainMod.WS_Service_SQLPassword);
			request.addProperty(propPasswordSQL);

			PropertyInfo NomeUtilizador = new PropertyInfo();
			NomeUtilizador.setName("utilizador");
			NomeUtilizador.setValue(MainMod.config_Utilizador);
			request.addProperty(NomeUtilizador);

			PropertyInfo Deviceid = new PropertyInfo();
			Deviceid.setName("deviceid");
			Deviceid.setValue(MainMod.Device_ID);
			request.addProperty(Deviceid);

			// This system property applies to the whole process, not just this call.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Serialises the request in the form .NET SOAP services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// The timeout is in milliseconds, so 600000 means 10 minutes.
			HttpTransportSE transporte = new HttpTransportSE(SOAP_ADDRESS, 600000);

			int Ret = -1;

			try {
				String URIACCAO = "http://tempuri.org/IAndroidImport/AWVendedor_PodeImportar";
				transporte.call(URIACCAO, envelope);

				String ResultSOAP = envelope.getResponse().toString();

				// The prefix is matched case-insensitively. "exp_" gives -1 (error), "ex0_" gives
				// 2 (import refused), "ex1_" gives 1 (ask the user) and any other reply gives 0
				// (go ahead). onPostExecute branches on these codes.
				if (ResultSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = ResultSOAP;
					Ret = -1;
				} else if (ResultSOAP.toLowerCase().startsWith("ex0_")) {
					Ret = 2;
					lastErrorMsg = ResultSOAP;
				} else if (ResultSOAP.toLowerCase().startsWith("ex1_")) {
					Ret = 1;
					lastErrorMsg = ResultSOAP;
				} else {
					Ret = 0;
				}
			} catch (ConnectException cpe) {
				lastErrorMsg = "Verifique os par\u00E2metros de Liga\u00E7\u00E3o ao servidor e se o mesmo tem o servi\u00E7o de importa\u00E7\u00E3o dispon\u00EDvel.";
				Ret = -1;
			} catch (Exception e) {
				Ret = -1;
				lastErrorMsg = e.getMessage();
			}

			// The file name is "VEN_", then DB_EmpresaName without its last 4 characters, then the
			// current date-time with spaces and colons removed. DB_EmpresaName must have at least
			// 4 characters, or substring throws before the try below.
			if (Ret == 0) {
				// Gera a base de dados com as quantidades vendidas e envia-a para o servidor
				mDBVendasName = ("VEN_" + MainMod.DB_EmpresaName.substring(0, MainMod.DB_EmpresaName.length() - 4) + Funcoes.string_getCurrentDateTime()).replace(" ", "").replace(":", "");
				DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				DB_EnviaVendas dbVendas = new DB_EnviaVendas(mctx, mDBVendasName);

				try {
					dbEmpresa.open();
					dbVendas.open();

					Cursor mCursor = dbEmpresa.Database().rawQuery("select Codigo, Armazem , Localizacao, Lote, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, "
							+ "Comprimento, Fornece, QuantIni - QuantExiste as QuantVendida from ProdutosExistencias ", null);

					while (mCursor.moveToNext()) {

						// Only rows where QuantIni - QuantExiste is non-zero are copied, so
						// negative differences are sent too.
						if (mCursor.getDouble(mCursor.getColumnIndex("QuantVendida")) != 0 ){
							ContentValues values = new ContentValues();
							values.put("Codigo", mCursor.getString(mCursor.getColumnIndex("Codigo")));
							values.put("Armazem", mCursor.getString(mCursor.getColumnIndex("Armazem")));
							values.put("Localizacao", mCursor.getString(mCursor.getColumnIndex("Localizacao")));
							values.put("Lote", mCursor.getString(mCursor.getColumnIndex("Lote")));
							values.put("Estacao", mCursor.getString(mCursor.getColumnIndex("Estacao")));
							values.put("Sexo", mCursor.getString(mCursor.getColumnIndex("Sexo")));
							values.put("Referencia", mCursor.getString(mCursor.getColumnIndex("Referencia")));
							values.put("Modelo", mCursor.getString(mCursor.getColumnIndex("Modelo")));
							values.put("Cor", mCursor.getString(mCursor.getColumnIndex("Cor")));
							values.put("Tamanho", mCursor.getString(mCursor.getColumnIndex("Tamanho")));
							values.put("Comprimento", mCursor.getString(mCursor.getColumnIndex("Comprimento")));
							values.put("Fornece", mCursor.getString(mCursor.getColumnIndex("Fornece")));			
							values.put("QuantVendida", mCursor.getDouble(mCursor.getColumnIndex("QuantVendida")));
							dbVendas.Database().insertOrThrow("ProdutosVendas", null, values);
						}
					}
					// Any exception from here on is swallowed. Ret stays 0, so
					// ImportaDados_Reforco still runs even if the upload did not happen.
					mCursor.close();
					
					// Faz o envio do Invent\u00E1rio para o Servidor
					sendDatabaseInv(mDBVendasName);
					
				} catch (Exception oe) {
				} finally {
					// Each database is closed only if it is still open.
					if (dbEmpresa.Database().isOpen()) {
						dbEmpresa.close();
					}
					if (dbVendas.Database().isOpen()) {
						dbVendas.close();
					}
				}

			}

			return Ret;
		}

		/**
		 * Uploads the file in chunks. The result is true when the loop ends without an exception,
		 * even if it stopped on a server message, which is left in lastErrorMsg. The local file is
		 * deleted in every case.
		 */
		private boolean sendDatabaseInv(String pFileName) {

			boolean Ret = false;
			ServiceConnect serviceConn = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);

			// Removes any file of the same name on the server, so the chunks written from offset 0
			// build a fresh copy.
			serviceConn.KillFile(pFileName);

			try {
				File file = new File("//data/data/" + mctx.getPackageName() + "/databases/" + pFileName);
				byte[] byteData;

				// The buffer size is the smaller of the file length and FileGet_ChunkSize.
				if (file.length() > MainMod.FileGet_ChunkSize) {
					byteData = new byte[MainMod.FileGet_ChunkSize];
				} else {
					byteData = new byte[(int) file.length()];
				}

				FileInputStream stream = new FileInputStream(file);
				long position = 0;

				while (true) {
					long br = stream.read(byteData);
					if (br == -1) {
						break;
					}

					// A reply longer than one character after trimming is taken as an error and
					// stops the upload.
					lastErrorMsg = serviceConn.SendFileChuk(pFileName, position, br, byteData);
					// position is the byte offset of the next chunk. With a chunk size of 1000 and
					// a 2500-byte file, the chunks go at offsets 0, 1000 and 2000 with lengths
					// 1000, 1000 and 500.
					position += br;

					if (lastErrorMsg.trim().length() > 1) {
						break;
					}
				}
				stream.close();
				Ret = true;

			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				Ret = false;
			}

			// Limpa o ficheiro criado no DeviCE
			File file = new File("//data/data/" + mctx.getPackageName() + "/databases/" + pFileName);

			try {
				file.delete();
			} catch (Exception e) {
			}

			return Ret;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer Res) {

			// Runs on the UI thread, so the message is filtered once here before any dialog shows
			// it.
			lastErrorMsg = MainMod.FiltraMsgExcep(lastErrorMsg);

			if (Res == 0) {
				this.dialog.dismiss();
				new ImportaDados_Reforco(mDBVendasName).execute();

			} else if (Res == 1) {// Pede confirma\u00E7\u00E3o ao utilizador para continuar

				Alert dlgAlert = new Alert(mctx);
				// The progress dialog stays visible until the user answers. ModoAlerta 1 continues
				// the import, and any other value only closes it.
				dlgAlert.Show2ButtonAlert("Aten\u00E7\u00E3o!", lastErrorMsg, "Continuar", "Cancelar");

				dlgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context contexto, int ModoAlerta, String TipoMensagem, String mensagem, String parametros) {
						if (ModoAlerta == 1) {
							// Inside this listener, dialog resolves to the task's own progress
							// dialog, not to WMenu.dialog.
							dialog.dismiss();
							new ImportaDados_Reforco(mDBVendasName).execute();
						} else {
							dialog.dismiss();
						}
					}
				});

			} else if (Res == 2) {

				this.dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlgAlert = new Alert(mctx);
				dlgAlert.ShowInfoAlert("ERRO", lastErrorMsg, "OK").show();

			} else {

				this.dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlgAlert = new Alert(mctx);
				dlgAlert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informa\u00E7\u00E3o no servidor!\n" + lastErrorMsg, "OK").show();

				// The listener is empty, so closing the error alert starts nothing.
				dlgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context contexto, int ModoAlerta, String TipoMensagem, String mensagem, String parametros) {
					}
				});
			}
			super.onPostExecute(Res);
		}

	}

	/**
	 * Same permission check as Verifica_AVendedorPodeImportar_Reforco, but sends no sales and
	 * continues with ImportaDados.
	 */
	private class Verifica_AVendedorPodeImportar extends AsyncTask<Void, Void, Integer> {
		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Integer doInBackground(Void... arg0) {
			lastErrorMsg = "";
			String SOAP_ADDRESS = MainMod.WS_Service_ServerAddress;

			SoapObject request = new SoapObject("http://tempuri.org/", "AWVendedor_PodeImportar");

			PropertyInfo propServidor = new PropertyInfo();
			propServidor.setName("s");
			propServidor.setValue(MainMod.WS_Service_SQLServer);
			request.addProperty(propServidor);

			PropertyInfo propBaseDeDados = new PropertyInfo();
			propBaseDeDados.setName("db");
			propBaseDeDados.setValue(MainMod.WS_Service_SQLDataBase);
			request.addProperty(propBaseDeDados);

			PropertyInfo propUtilizadorSQL = new PropertyInfo();
			propUtilizadorSQL.setName("u");
			propUtilizadorSQL.setValue(MainMod.WS_Service_SQLLogin);
			request.addProperty(propUtilizadorSQL);

			PropertyInfo propPasswordSQL = new PropertyInfo();
			propPasswordSQL.setName("p");
			propPasswordSQL.setValue(MainMod.WS_Service_SQLPassword);
			request.addProperty(propPasswordSQL);

			PropertyInfo NomeUtilizador = new PropertyInfo();
			NomeUtilizador.setName("utilizador");
			NomeUtilizador.setValue(MainMod.config_Utilizador);
			request.addProperty(NomeUtilizador);

			PropertyInfo Deviceid = new PropertyInfo();
			Deviceid.setName("deviceid");
			Deviceid.setValue(MainMod.Device_ID);
			request.addProperty(Deviceid);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transporte = new HttpTransportSE(SOAP_ADDRESS, 600000);

			int Ret = -1;

			try {
				String URIACCAO = "http://tempuri.org/IAndroidImport/AWVendedor_PodeImportar";
				transporte.call(URIACCAO, envelope);

				String ResultSOAP = envelope.getResponse().toString();

				if (ResultSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = ResultSOAP;
					Ret = -1;
				} else if (ResultSOAP.toLowerCase().startsWith("ex0_")) {
					Ret = 2;
					lastErrorMsg = ResultSOAP;
				} else if (ResultSOAP.toLowerCase().startsWith("ex1_")) {
					Ret = 1;
					lastErrorMsg = ResultSOAP;
				} else {
					Ret = 0;
				}
			} catch (ConnectException cpe) {
				lastErrorMsg = "Verifique os par\u00E2metros de Liga\u00E7\u00E3o ao servidor e se o mesmo tem o servi\u00E7o de importa\u00E7\u00E3o dispon\u00EDvel.";
				Ret = -1;
			} catch (Exception e) {
				Ret = -1;
				lastErrorMsg = e.getMessage();
			}

			return Ret;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer Res) {

			lastErrorMsg = MainMod.FiltraMsgExcep(lastErrorMsg);

			if (Res == 0) {
				this.dialog.dismiss();
				new ImportaDados().execute();

			} else if (Res == 1) {// Pede confirma\u00E7\u00E3o ao utilizador para continuar

				Alert dlgAlert = new Alert(mctx);
				dlgAlert.Show2ButtonAlert("Aten\u00E7\u00E3o!", lastErrorMsg, "Continuar", "Cancelar");

				dlgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context contexto, int ModoAlerta, String TipoMensagem, String mensagem, String parametros) {
						if (ModoAlerta == 1) {
							dialog.dismiss();
							new ImportaDados().execute();
						} else {
							dialog.dismiss();
						}
					}
				});

			} else if (Res == 2) {

				this.dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlgAlert = new Alert(mctx);
				dlgAlert.ShowInfoAlert("ERRO", lastErrorMsg, "OK").show();

			} else {

				this.dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert dlgAlert = new Alert(mctx);
				dlgAlert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informa\u00E7\u00E3o no servidor!\n" + lastErrorMsg, "OK").show();

				dlgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context contexto, int ModoAlerta, String TipoMensagem, String mensagem, String parametros) {
					}
				});
			}
			super.onPostExecute(Res);
		}

	}
	/**
	 * Loads the configuration in the background behind a progress dialog that the user cannot
	 * cancel.
	 */
	private class LoadDados extends AsyncTask<Void,  Void, Void> {
		
		private ProgressDialog pgDial;
		private boolean mNaoExistemEmpresas = false;
		private boolean mJaImportouEmpresa 	= false;
		private String  mNomeEmpresa 		= "";
		private String  mtxtGuia 			= "";
		private String  mtxtVendedor 		= "";
		private int mTemImagens = 0;

		private boolean mcontrolaver;

		/**
		 * Without an argument, mcontrolaver defaults to true.
		 */
		public LoadDados() {
			mcontrolaver = true;
		}

		public LoadDados(boolean controlaver) {
			mcontrolaver = controlaver;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = new ProgressDialog(mctx);
			pgDial.setIndeterminate(true);
			pgDial.setCancelable(false);
			pgDial.setTitle("Aguarde por Favor");
			pgDial.setMessage("Carregando Configura\u00E7\u00F5es");
			pgDial.show();

			// Se o servi\u00E7o de Eventos est\u00E1 a correr, cancela a sincroniza\u00E7\u00E3o
			if (Funcoes.boolean_isServiceRunning(mctx, CEventosNotify.class)) {
				CancelSyncEventos();
			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// ActDados runs on the background thread, not on the UI thread.
			ActDados();
			return null;
		}

	}


}
