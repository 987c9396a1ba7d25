package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.GregorianCalendar;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WMenu extends Activity {

	Activity m_activity;
	// Common Components
	private Context mctx;
	EButton butEventos;

	// Vars
	private String lastErrorMsg = "";
	private boolean isLoading = false;
	private int temporientation = 0;

	// ClassImporta
	public class ImportaDados extends AsyncTask<Void, String, Boolean> {
		public Context Ctx;
		private ProgressDialog pgdial;
		private String lastErrorMsg = "";
		private String relatInconsist = "";

		@Override
		protected void onProgressUpdate(String... values) {
			pgdial.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Keeps the screen on during the long import. onPostExecute clears the flag.
			WMenu.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);

			temporientation = WMenu.this.getRequestedOrientation();
			isLoading = true;

			// ////////////////////////////////////////////////////////////////////////////////////////////
			// Vamos garantir que os eventos não arrancam em segundo plano!//
			if (Funcoes.boolean_isServiceRunning(mctx, CEventosNotify.class)) {
				CancelSyncEventos();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			pgdial.dismiss();
			WMenu.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// On failure, CheckBaseDados runs only after the user closes the error alert. On
			// success it runs at once, without waiting for the inconsistency alert.
			if (result==false) {
				// Vibra som
				VibraSounds.Play_Fail(mctx);

				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
				a.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context Ctx, int Action, String valReturn, String otherarg1, String otherarg2) {
						CheckBaseDados();
					}
				});

			} else {
				if (relatInconsist.length() > 0) {
					// Vibra som
					VibraSounds.Play_Fail(mctx);

					Alert b = new Alert(mctx);
					b.ShowInfoAlert("ALERTA IMPORTANTE!", "Foram detetadas as inconsistências seguintes: \r\n"
							+ relatInconsist, "Ok").show();
				}
				CheckBaseDados();
			}

			isLoading = false;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			lastErrorMsg = "";
			Boolean isOk = false;
			final String theNAMESPACE = "http://tempuri.org/";
			String theServer = MainMod.WS_Service_ServerAddress;
			String theSOAP_ACTION = theNAMESPACE + "IAndroidImport" + "/" + "SQLToSQLite_AWVendedor";

			// ///
			HttpTransportSE androidHttpTransport;
			String sResponse = "";

			SoapObject request = new SoapObject(theNAMESPACE, "SQLToSQLite_AWVendedor");

			PropertyInfo thei_pp = new PropertyInfo();
			thei_pp.setName("i_pp");
			thei_pp.setValue("SERVICE_PIN_PLACEHOLDER");
			request.addProperty(thei_pp);
			// ///

			PropertyInfo thei_ser = new PropertyInfo();
			thei_ser.setName("i_ser");
			thei_ser.setValue(MainMod.WS_Service_SQLServer);
			request.addProperty(thei_ser);
			// ///

			PropertyInfo thei_db = new PropertyInfo();
			thei_db.setName("i_db");
			thei_db.setValue(MainMod.WS_Service_SQLDataBase);
			request.addProperty(thei_db);
			// ///

			PropertyInfo thei_l = new PropertyInfo();
			thei_l.setName("i_l");
			thei_l.setValue(MainMod.WS_Service_SQLLogin);
			request.addProperty(thei_l);
			// //

			PropertyInfo thei_p = new PropertyInfo();
			thei_p.setName("i_p");
			thei_p.setValue(MainMod.WS_Service_SQLPassword);
			request.addProperty(thei_p);
			// //

			PropertyInfo theUtilizador = new PropertyInfo();
			theUtilizador.setName("utilizador");
			theUtilizador.setValue(MainMod.config_Utilizador);
			request.addProperty(theUtilizador);
			// //

			PropertyInfo thedeviceid = new PropertyInfo();
			thedeviceid.setName("deviceid");
			thedeviceid.setValue(MainMod.Device_ID);
			request.addProperty(thedeviceid);
			// //

			PropertyInfo thels = new PropertyInfo();
			thels.setName("ls");
			thels.setValue(MainMod.WS_Service_SQLServerLIC);
			request.addProperty(thels);
			// //

			PropertyInfo thelu = new PropertyInfo();
			thelu.setName("lu");
			thelu.setValue(MainMod.WS_Service_SQLLoginLIC);
			request.addProperty(thelu);
			// //

			PropertyInfo thelp = new PropertyInfo();
			thelp.setName("lp");
			thelp.setValue(MainMod.WS_Service_SQLPasswordLIC);
			request.addProperty(thelp);
			// //

			PropertyInfo theimg = new PropertyInfo();
			theimg.setName("img");
			theimg.setValue(MainMod.config_ImportaImagens);
			request.addProperty(theimg);
			// //

			PropertyInfo theimgsz = new PropertyInfo();
			theimgsz.setName("imgSize");
			theimgsz.setValue(MainMod.config_ImgSize);
			request.addProperty(theimgsz);
			// //

			PropertyInfo thesz = new PropertyInfo();
			thesz.setName("ftSize");
			thesz.setValue(MainMod.config_FontSize);
			request.addProperty(thesz);
			// //

			PropertyInfo theappvers = new PropertyInfo();
			theappvers.setName("appversion");
			theappvers.setValue(Funcoes.String_getManifestVersion(mctx));
			request.addProperty(theappvers);
			// //

			PropertyInfo theandvers = new PropertyInfo();
			theandvers.setName("androidversion");
			theandvers.setValue(Funcoes.String_getAndroidVersion());
			request.addProperty(theandvers);
			// //

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 format the envelope the way a .NET SOAP service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			try {
				// The timeout is 120000 ms, or two minutes per call.
				androidHttpTransport = new HttpTransportSE(theServer, 120000);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			// the call
			try {
				publishProgress("Preparando dados!");
				androidHttpTransport.call(theSOAP_ACTION, envelope);

				sResponse = envelope.getResponse().toString();
				// The server signals an error with a reply starting "exp_", in any case. Any other
				// reply is the file identifier used by CheckFile and GetFileSize.
				if (sResponse.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = sResponse;
				} else {

					ServiceConnect sc = new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);
					String invoiceFilename;
					String fileGetFull = "";
					long totalFileSize;
					// CheckFile answers in three ways. An empty string is an error and stops the
					// import. A single character means the server is still building the file, so
					// poll again every 2 seconds; this loop has no upper bound. Anything longer is
					// taken to mean the file is ready.
					while (true) {// Check if File is OK
						fileGetFull = sc.CheckFile(sResponse);
						if ("".equals(fileGetFull)) {
							// Erro, não prosseguir
							lastErrorMsg = sc.lastErrorMsg;
							return false;
						} else if (fileGetFull.length() > 1) {
							break;
						} else {
							// Aguarda que o ficheiro seja criado
							Thread.sleep(2000);
						}
					}
					totalFileSize = sc.GetFileSize(sResponse);

					publishProgress("Copiando dados!");

					// The open company database is closed before its file is overwritten below.
					if (MainMod.dbEmp_IsOpen()) {
						MainMod.dbEmp.close();
					}
					// //
					invoiceFilename = fileGetFull.substring(0, fileGetFull.indexOf("|"));
					// The ready reply is split at the first "|" into file name and byte size. For
					// example, "abc|250000" gives the name "abc" and a filesize of 250000.
					long filesize = Funcoes.long_Parse(fileGetFull.substring(fileGetFull.indexOf("|") + 1));

					String fname;
					// The download is written straight over the company database file.
					fname = "//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_EmpresaName;

					try {
						File fDwn = new File(fname);
						FileOutputStream fo = new FileOutputStream(fDwn);

						int totalpartes = 0;
						long chkSize = MainMod.FileGet_ChunkSize;
						long offset = 0;
						long bytesCopiados = 0;

						// The loop ends on the size from GetFileSize, while chunks are clamped
						// with the size parsed from CheckFile. The two values are expected to
						// agree.
						while (bytesCopiados < totalFileSize) {
							// The last request is shrunk to the bytes that remain. With a filesize
							// of 250000 and a chunk size of 100000, the offsets are 0, 100000 and
							// 200000, and the last chunk is 50000.
							if (offset + chkSize > filesize) {
								chkSize = filesize - offset;
							}
							String chunk64 = sc.GetFileChuk(invoiceFilename, offset, chkSize);
							if (chunk64.trim().startsWith("exp_")) {
								// Erro, tentar de novo; ao fim de demasiadas
								// falhas desiste
								totalpartes++;
								// This counts failed chunks over the whole download, not failures
								// in a row. A failed chunk is requested again at the same offset,
								// and the fourth failure leaves the loop.
								if (totalpartes > 3) {
									lastErrorMsg = chunk64;
									break;
								}
							} else {
								// The offset moves by the requested size, but progress moves by
								// the decoded length.
								offset += chkSize;
								// write file
								byte[] chkdata = Base64.decode(chunk64);
								fo.write(chkdata);

								bytesCopiados += chkdata.length;
								// The integer division happens before the value becomes a double,
								// so the percentage is always whole. For example,
								// 150000*100/250000 shows "60.0%".
								double percent = ((bytesCopiados * 100 / totalFileSize));
								publishProgress("Copiando dados (" + percent + "%)");
							}
						}

						fo.close();

						// ////////////////////////////////////////////
						// Limpar o ficheiro no servidor!
						sc.KillFile(invoiceFilename);

						// //Encrypt! the DB
						try {
							FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);
						} catch (IOException e2) {
							throw e2;
						}

						// /Ler a empresa
						DB_Empresa empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						String nomeempresa = "";
						try {
							empresa.open();
							Cursor cEmp = empresa.Database().rawQuery("Select NomeEmpresa from ParamGeral", null);
							if (cEmp.moveToFirst()) {
								nomeempresa = cEmp.getString(cEmp.getColumnIndex("NomeEmpresa"));
							}
							cEmp.close();
							empresa.close();

						} catch (Exception e) {
							lastErrorMsg = e.getMessage();
						}
						// Actualizar o nome da Empresa na configuração
						DB_Config dbConfig = new DB_Config(mctx, MainMod.DB_ConfigName);
						dbConfig.open();
						GregorianCalendar gc = new GregorianCalendar();
						Funcoes.string_getCalendarDate(gc);

						ContentValues values = new ContentValues();
						values.put("NomeEmpresa", nomeempresa);
						values.put("LastVersion", MainMod.Mov_AppVersion);

						// Only the configuration row with activo=1 receives the new company name
						// and version.
						dbConfig.Database().update("Configura", values, "activo=1", null);
						dbConfig.close();

						// Limpar as obras
						empresa.open();
						// Whether the company database has the ObrasMovSer table decides services
						// mode. That sets config_Servicos to 1 or 0.
						if (FuncoesDB.Table_Exists(empresa, "ObrasMovSer")) {
							DB_Obras obras = new DB_Obras(mctx, MainMod.DB_ObrasName);
							obras.open();
							// //Limpar as MovObras antigas, tudo que estiver
							// marcado como Enviado
							try {
								// Rows already marked as sent are removed before fresh server data
								// arrives. Unsent rows stay on the device.
								obras.Database().execSQL("Delete from MovObras Where ifNull(Enviado,0)=1");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}

							// //Limpar as MovNotas antigas, tudo que estiver marcado como Enviado
							try {
								obras.Database().execSQL("Delete from MovNotas Where ifNull(Enviado,0)=1");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}

							// //Limpar as MovAcoes antigas, tudo que estiver marcado como Enviado
							try {
								obras.Database().execSQL("Delete from MovAcoes Where ifNull(Enviado,0)=1");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}

							// //Máquinas, apagar as já enviadas
							try {
								obras.Database().execSQL("Delete from TabMaquinas Where ifNull(Enviado,0)=1");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}

							// //Apagar os ObrasServicos que não são registos locais
							try {
								// Only rows not created on the device are removed. Rows with
								// RegistoLocal=1 survive the copy that follows.
								obras.Database().execSQL("Delete from ObrasServicos Where ifNull(RegistoLocal,0)=0");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
							FuncoesDB.CopiaTabela(empresa, obras, "ObrasServicos", false);

							// //Limpar a Mov Orcamentos
							try {
								obras.Database().execSQL("delete from MovOrcamentoProdutos");
							} catch (SQLException e) {
								throw new RuntimeException(e);
							}

							FuncoesDB.CopiaTabela(empresa, obras, "MovOrcamentoProdutos", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabAutos", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabEstadosObras", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabFasesObra", true);

							// //Máquinas, apagar as que não são registos locais
							try {
								// This must run before TabMaquinas is copied, so the server rows
								// replace the old non-local ones.
								obras.Database().execSQL("Delete from TabMaquinas Where ifNull(RegistoLocal,0)=0");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}

							FuncoesDB.CopiaTabela(empresa, obras, "AndroidImportIDCtrl", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabMaquinas", false);
							FuncoesDB.CopiaTabela(empresa, obras, "TabResponsaveis", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabSeccoesObra", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabTipoObra", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabAcoes", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabZonas", true);

							// These drops must come after every CopiaTabela above, because the
							// copies read from these company tables.
							FuncoesDB.DropTabela(empresa, "ObrasServicos");
							FuncoesDB.DropTabela(empresa, "MovObras");
							FuncoesDB.DropTabela(empresa, "MovOrcamentoProdutos");
							FuncoesDB.DropTabela(empresa, "TabAutos");
							FuncoesDB.DropTabela(empresa, "TabEstadosObras");
							FuncoesDB.DropTabela(empresa, "TabFasesObra");
							FuncoesDB.DropTabela(empresa, "TabMaquinas");
							FuncoesDB.DropTabela(empresa, "TabResponsaveis");
							FuncoesDB.DropTabela(empresa, "TabSeccoesObra");
							FuncoesDB.DropTabela(empresa, "TabTipoObra");
							FuncoesDB.DropTabela(empresa, "TabAcoes");
							FuncoesDB.DropTabela(empresa, "TabZonas");
							FuncoesDB.DropTabela(empresa, "AndroidImportIDCtrl");

							ActualizaMaquinas_e_Obras_NovosCodigos();
							// ------------------------------------------------
							// Marca os Registos Inconsistentes
							relatInconsist = MarcaRegistosComTabelasInconsistentes(obras);

							obras.close();

							try {
								FuncoesDB.encryptDB(mctx, MainMod.DB_ObrasName, "");
								MainMod.config_Servicos = 1;
							} catch (IOException e1) {
								throw e1;
							}

						} else {
							MainMod.config_Servicos = 0;

							// Apagar DBs de Serviços
							File fEventos = new File("//data/data/" + mctx.getPackageName() + "/databases/"
									+ MainMod.DB_EmpresaName + "_Ev");
							try {
								fEventos.delete();
							} catch (Exception e4) {
								Log.e("DeleteEmpresa_Eventos", e4.getMessage(), e4);
							}

							File fObras = new File("//data/data/" + mctx.getPackageName() + "/databases/"
									+ MainMod.DB_EmpresaName + "_Ob");
							try {
								fObras.delete();
							} catch (Exception e4) {
								Log.e("DeleteEmpresa_Obras", e4.getMessage(), e4);
							}
						}
						empresa.close();
						isOk = true;

					} catch (Exception e) {
						lastErrorMsg = e.getMessage();
						isOk = false;
					}

				}

			} catch (ConnectException esocket) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				isOk = false;
			} catch (SocketTimeoutException esocket) {
				lastErrorMsg = esocket.getMessage();
				isOk = false;
			} catch (SocketException esocket) {
				lastErrorMsg = esocket.getMessage();
				isOk = false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				isOk = false;
			}

			try {
				// Events are imported only after a successful import in services mode. A failure
				// here turns the whole result into a failure.
				if (isOk && MainMod.config_Servicos == 1) {
					// The cast needs mctx to be an Activity.
					CEventosImportExport eventosimp = new CEventosImportExport(mctx, (Activity) mctx);
					eventosimp.setOnPublishProgressListener(new CEventosImportExport.onProgressUpdateListener() {

						@Override
						public void onProgressUpdate(String message) {
							publishProgress(message);
						}
					});
					eventosimp.ImportaEventos();
				}
			} catch (Exception e) {
				// Eventos não importados para o telemóvel
				lastErrorMsg = e.getMessage();
				isOk = false;
			}

			return isOk;
		}
	}

	// ////////////////////////////////////////////////////////////////
	// CheckEventos
	public class CheckEventos extends AsyncTask<Void, String, Boolean> {

		private ProgressDialog pgDial;
		private String mLastErrorMsg = "";
		private boolean mIsToCheck = false;
		private CheckBox mchkTransfere;
		private int mtransfereExist;

		public CheckEventos(CheckBox chkTransfere, int transfereExist) {
			mchkTransfere = chkTransfere;
			mtransfereExist = transfereExist;
			// The button state is captured when the task is built. When it is disabled, no dialog
			// or export happens and the result is true, so the transfer proceeds directly.
			mIsToCheck = butEventos.isEnabled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mIsToCheck) {
				// The last argument makes the dialog impossible to cancel, so the user must wait
				// for the export.
				pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "VerificandoEventos", true, false);
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean res = true;

			if (mIsToCheck) {
				CEventosImportExport eventosexp = new CEventosImportExport(mctx, (Activity) mctx);
				try {
					// Este Check obriga a que os eventos estejam todos
					// enviados para iniciar a importação.
					res = eventosexp.ExportaEventos(true, false);
				} catch (Exception e) {
					res = false;
					mLastErrorMsg = e.getMessage();
					return res;
				}

				// The exporter's message is kept even on success. onPostExecute reads it only when
				// the result is false.
				mLastErrorMsg = eventosexp.lastErrorMsg;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (mIsToCheck) {
				// The dialog exists only when mIsToCheck was true.
				pgDial.dismiss();
			}
			if (result == false) {
				// An "exi_" message lets the user choose to continue the transfer anyway. Action 1
				// is the "Continuar" button.
				if (mLastErrorMsg.startsWith("exi_")) {
					Alert a = new Alert(mctx);
					a.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context Ctx, int Action, String valReturn, String otherarg1,
								String otherarg2) {
							if (Action == 1) {
								// Continuar a emissão da transferência
								ChamadaEnviaMovsToSQL(mtransfereExist, mchkTransfere);
							}
						}
					});
					a.Show2ButtonAlert("Atenção", mLastErrorMsg.replace("exi_", ""), "Continuar", "Cancelar");
				} else {
					Alert b = new Alert(mctx);
					// Drops the first four characters, which are the message prefix.
					b.ShowInfoAlert("Atenção", mLastErrorMsg.substring(4), "OK");
				}

			} else {
				ChamadaEnviaMovsToSQL(mtransfereExist, mchkTransfere);
			}
		}
	}

}
