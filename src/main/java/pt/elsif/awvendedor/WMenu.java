/*
 * Drives the seller's main menu. It picks a layout from the saved "ecra" setting, binds the menu
 * buttons and the options menu, and keeps the MainMod globals in step with the active company
 * through the LoadDados task. Startup runs CheckBaseDados, whose DBCrypt callback starts
 * LoadDados; LoadDados.onPostExecute then sets which buttons are shown and enabled, and may route
 * to company selection or to data import. Import, stock top-up and sending are chains of verifier
 * callbacks (service, device registration, pending movements, open service notes) ending in
 * AsyncTasks, and successful tasks reload through LoadDados or CheckBaseDados. Background tasks
 * report through lastErrorMsg, and most screens stay blocked while
 * config_ExportVendedores.BloqMovDepoisTransf is -1.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.GregorianCalendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Main menu screen. It picks the layout from the "ecra" setting, wires each menu button to its
 * screen and offers the in-app update. Most buttons run the same checks before opening anything.
 *
 * This is the main menu screen. On start it checks the encrypted database, then offers import,
 * top-up, sending and printing through the options menu.
 *
 * Options menu entry points for company setup, data import and export, manual and server guides,
 * and a QR code print test; every action is started from onOptionsItemSelected.
 */
public class WMenu extends Activity {

	/**
	 * Same object as mctx. It is handed to ServiceConnect by both import tasks, which need an
	 * Activity rather than a plain Context.
	 */
	Activity m_activity;

	/**
	 * LoadDados.onPostExecute shows this group on its own when BloqMovDepoisTransf is -1, hiding
	 * lo_Botoes1/2/3, lo_Botoes11 and lo_Servicos; in every other state it is hidden and those
	 * groups follow their own rules.
	 */
	LinearLayout lo_BotoesImportarDados;
	LinearLayout lo_Botoes1;
	LinearLayout lo_Botoes2;
	LinearLayout lo_Botoes3;
	/**
	 * Visible only when the "UltRelAtrib" setting is non-empty; LoadDados also rewrites
	 * butImpRelAtrib's text with the stored report date.
	 */
	LinearLayout lo_RelatorioAtrib;
	/**
	 * Shown only when the company database's ImgAux table has at least one row and
	 * config_ImportaImagens is 1, and only while movements are not blocked.
	 */
	LinearLayout lo_Botoes11;
	/**
	 * Follows MainMod.config_Servicos (1 shows it), which ActDados sets from whether the company
	 * database has an ObrasMovSer table.
	 */
	LinearLayout lo_Servicos;

	EButton butFaturacao;
	EButton butFaturacaoTouch;
	EButton butEventos;
	EButton butListagens;
	EButton butServicos;
	EButton butClientes;
	EButton butEncomendas;
	EButton butRecibos;
	EButton but2Vias;
	EButton butTabaco;
	EButton butReembolsoVolta;
	EButton butImportarDados;
	EButton butImpRelAtrib;

	/**
	 * Bound in onCreate but only given server parameters in LoadDados.onPostExecute. Its update
	 * button first runs VerificaExistenciaMovimentos, so BeginUpdate is never reached while
	 * documents are open or still unsent.
	 */
	private UpdateClient updClient;

	/**
	 * Progress dialog shared by the report print and the QR code test; each print listener
	 * dismisses it. The Verifica_* tasks declare their own dialog field, which hides this one
	 * inside them.
	 */
	ProgressDialog dialog;

	/**
	 * Set from the starting intent in onCreate. LoadDados.onPostExecute then opens the events
	 * screen only if config_Servicos is also 1.
	 */
	private boolean abreEventos = false;

	private MenuItem mnuExporta;

	private MenuItem mnuTeste;
	private MenuItem mnuTesteQRCode;

	private Context mctx;

	private MenuItem mnuGuiaManual;
	private MenuItem mnuImporta;
	private MenuItem mnuImportaReforco;
	private MenuItem mnuImpGuia;

	private String appname = "";
	private String appversion = "";
	private String apppackage = "";

	ListView m_lvwCodigosPostais;

	ProgressDialog m_pgDialog;

	Esel eselVendedores;

	Esel eselUtilizadores;

	VerticalScrollView vsc;

	ImageView imgTeste;

	ListViewManager lvwTeste;

	/**
	 * Item ids for the options menu. They are distinct small integers, so the ids themselves tell
	 * the items apart.
	 *
	 * Menu item ids checked in onOptionsItemSelected; they must stay distinct from each other and
	 * from 999, which that method also handles.
	 */
	private static int mnuManutEmpresas = 1;
	private static int mnuImportaDados = 2;
	// Enviar Dados
	private static int mnuExportaDados = 3;
	private static int mnuImportaDadosReforco = 4;
	private static int mnuGuiaMan = 5;
	private static int mnuImpGuiaServer = 6;
	private static int mnuQRCode = 7;

	/**
	 * Copy of Funcoes.boolean_IsBigDisplay(), taken after the layout is chosen. It selects 128
	 * against 64 px button icons, 64 against 48 px menu icons, and the send dialog's size.
	 */
	private boolean bigscr = false;

	/**
	 * True from the start of an import task until its onPostExecute, so onConfigurationChanged
	 * knows to restore the orientation saved in temporientation.
	 */
	private boolean isLoading = false;

	/**
	 * Orientation requested before an import task started; only read while isLoading is true.
	 */
	private int temporientation = 0;

	private TextView txtEmpresa;
	private TextView txtVendedor;
	private TextView txtGuia;

	/**
	 * Written in the Verifica_* tasks' doInBackground and read in their onPostExecute after
	 * MainMod.FiltraMsgExcep. ImportaDados and ImportaDados_Reforco declare their own
	 * lastErrorMsg, so their messages never land here.
	 */
	private String lastErrorMsg = "";

	/**
	 * Rebuilt on every Listagens click; kept as a field so the Cancel button's listener can
	 * dismiss the current instance.
	 */
	Dialog dlg_mnuList;

	/**
	 * Kept as a field because ChamadaEnviaMovsToSQL's finish listener dismisses it after the send,
	 * well after the click handler that built it has returned.
	 */
	Dialog dlg_Envio;

	@Override
	protected void onDestroy() {
		// Closes the two shared MainMod databases only if they report open. When either handle is
		// null the NullPointerException is caught and ignored, so destroying the activity never
		// fails here.
		super.onDestroy();

		try {
			if (MainMod.dbEmp.Database().isOpen()) {
				MainMod.dbEmp.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (MainMod.dbConfig.Database().isOpen()) {
				MainMod.dbConfig.close();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Startup order: density-scaled sizes, permission gate, SQLCipher libraries, version code,
		// layout, view binding and listeners, then CheckBaseDados, which starts the asynchronous
		// configuration load.
		super.onCreate(savedInstanceState);

		mctx = this;

		// The static sizes are reset to their raw values before Medidas_Densi converts them in
		// place, so a second onCreate in the same process scales 60 and 70 again instead of
		// scaling an already-converted value.
		MainMod.Densidade_Display = getResources().getDisplayMetrics().density;
		MainMod.BAZ_HeightBig = 60;
		MainMod.BAZ_WidthBig = 70;
		MainMod.BAZ_Height = 60;
		MainMod.BAZ_Width = 70;

		MainMod.BAZ_HeightBig = MainMod.Medidas_Densi(MainMod.BAZ_HeightBig);
		MainMod.BAZ_WidthBig = MainMod.Medidas_Densi(MainMod.BAZ_WidthBig);
		MainMod.BAZ_Height = MainMod.Medidas_Densi(MainMod.BAZ_Height);
		MainMod.BAZ_Width = MainMod.Medidas_Densi(MainMod.BAZ_Width);

		// Any missing permission hands control to CheckPermissions and finishes this activity; the
		// return skips setContentView and all view binding, so nothing below may run in that case.
		if (MainMod.checkPermissions(mctx).length > 0) {
			Intent intnt = new Intent(mctx, CheckPermissions.class);
			startActivity(intnt);
			finish();
			return;
		}

		Intent in = getIntent();
		// Only the presence of the "abre_eventos" extra matters; its value is never read.
		if (in.hasExtra("abre_eventos")) {
			abreEventos = true;
		}

		CNotification.createNotificationChannel(this);

		m_activity = this;

		apppackage = mctx.getPackageName();
		appversion = "";

		MainMod.MsgAvisoAlteraClientesServer = false;

		// SQLiteDatabase.loadLibs runs once per process, guarded by the static flag. The
		// DB_DeviceID open and close that follow are attempted only on that first pass, and a
		// failure there is printed, not raised.
		if (!MainMod.SQLCipherLoadLibs) {
			SQLiteDatabase.loadLibs(mctx);
			MainMod.SQLCipherLoadLibs = true;

			DB_DeviceID inputsql = new DB_DeviceID(mctx);
			try {
				inputsql.open();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputsql.Database().isOpen()) {
					inputsql.close();
				}
			}
		}

		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// The code is built from versionName by taking the text before the first dot as major
			// and everything after it as minor. For "3.12" that gives "3" and "12"; for "3.12.1"
			// the minor part is "12.1". A name without a dot makes substring throw, which the
			// catch turns into an empty appversion.
			appversion = pi.versionName;

			String version = appversion;
			String majversion = version.substring(0, version.indexOf("."));
			String minversion = version.substring(version.indexOf(".") + 1);

			minversion = Funcoes.string_Zerar(minversion, 4);

			// major (4 digits) + "0000" + minor (4 digits)
			MainMod.Mov_AppVersion = Funcoes.string_Zerar(majversion, 4) + "0000" + minversion;

		} catch (Exception ex) {
			appversion = "";
		}

		// The title shows the app name and versionName, so it reads " - v" with nothing after it
		// when the version could not be parsed.
		appname = getResources().getString(R.string.app_name);
		setTitle(appname + " - v" + appversion);

		int tmpEcra = -1;

		try {
			// A non-numeric setting throws, leaving -1; that resets the setting to "2" and uses
			// the small layout. Only the values 0, 1 and 2 choose a layout below.
			tmpEcra = Integer.valueOf(SaveSettings.getStringSetting(mctx, "ecra", "2"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (tmpEcra == -1) {
			SaveSettings.setStringSetting(mctx, "ecra", "2");
			tmpEcra = 2;
		}
		MainMod.displaySize = tmpEcra;

		// Mapping: 2 gives frmwmenu_peq, 0 gives frmwmenu, both marked as not a big display; 1
		// gives frmwmenu_tab and marks a big display. bigscr is read only after this call so it
		// matches the layout.
		if (MainMod.displaySize == 2) {
			Funcoes.SetIsBigDisplay_(false);
			setContentView(R.layout.frmwmenu_peq);
		} else if (MainMod.displaySize == 0) {
			Funcoes.SetIsBigDisplay_(false);
			setContentView(R.layout.frmwmenu);
		} else if (MainMod.displaySize == 1) {
			Funcoes.SetIsBigDisplay_(true);
			setContentView(R.layout.frmwmenu_tab);
		}

		// Read after SetIsBigDisplay_ above, so bigscr reflects the layout chosen from
		// displaySize.
		bigscr = Funcoes.boolean_IsBigDisplay();
		txtEmpresa = (TextView) findViewById(R.id.WMenu_txtEmpresa);
		txtVendedor = (TextView) findViewById(R.id.WMenu_txtVendedor);
		txtGuia = (TextView) findViewById(R.id.WMenu_txtGuia);

		lo_BotoesImportarDados = (LinearLayout) findViewById(R.id.WMenu_loImportarDados);
		lo_Botoes1 = (LinearLayout) findViewById(R.id.WMenu_loBotes1);
		lo_Botoes2 = (LinearLayout) findViewById(R.id.WMenu_loBotes2);
		lo_Botoes3 = (LinearLayout) findViewById(R.id.WMenu_loBotes3);
		lo_RelatorioAtrib = (LinearLayout) findViewById(R.id.WMenu_loRelatorioAtrib);
		lo_Botoes11 = (LinearLayout) findViewById(R.id.WMenu_loBotes11);
		lo_Servicos = (LinearLayout) findViewById(R.id.WMenu_loServicos);
		vsc = (VerticalScrollView) findViewById(R.id.scrollview1);

		// The tobacco button is bound here but its click listener is attached further down, after
		// the 2-vias button.
		butTabaco = (EButton) findViewById(R.id.WMenu_butTabaco);
		butTabaco._setAutoResizeImgs(false);
		if (bigscr) {
			butTabaco.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cigarettes_128, 0, 0);
		} else {
			butTabaco.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cigarettes_64, 0, 0);
		}

		butServicos = (EButton) findViewById(R.id.WMenu_butServicos);
		butServicos._setAutoResizeImgs(false);

		// Gate shared by most menu buttons, checked in this order: the version must be current
		// (otherwise a warning); a company must exist (otherwise the import flow starts instead);
		// and BloqMovDepoisTransf must not be -1. Only then does the target screen open for a
		// result.
		butServicos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				// -1 is written by ChamadaEnviaMovsToSQL after a send that had to lock movements,
				// so every gated screen stays closed until a new import reloads the configuration.
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				Intent intnt = frmObras.GetBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMOBRAS);
			}
		});

		butEventos = (EButton) findViewById(R.id.WMenu_butEventos);
		butEventos._setAutoResizeImgs(false);

		butEventos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				// The events database path is the app's databases folder plus DB_EventosName,
				// which ActDados sets to the company file name with "_Ev" appended. A missing file
				// means events were never imported.
				if (!new File(mctx.getApplicationInfo().dataDir + "/databases/" + MainMod.DB_EventosName).exists()) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", "Ainda não importou os eventos!", "OK");
					return;

				}

				Intent intnt = frmEventos.GetBaseIntent(mctx, false);
				startActivityForResult(intnt, MainMod.FRMEVENTOS);
			}
		});

		butImpRelAtrib = (EButton) findViewById(R.id.WMenu_butImpRelatorioAtrib);
		butImpRelAtrib._setAutoResizeImgs(false);
		butImpRelAtrib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the version gate applies here; reprinting the allocation report works
				// without a company check and while movements are blocked.
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}
				dialog = ProgressDialog.show(mctx, "Imprimindo!", "Aguarde por Favor!", true);
				// With the PDF printer model the report becomes a file: a non-empty error message
				// is shown, otherwise the file is passed to a fixed external PDF app package.
				// Other models print over Bluetooth, or TostaBluetooth receives the dialog when
				// Bluetooth is off.
				if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
					ImprimePDF impPDF = new ImprimePDF(mctx, dialog);
					impPDF.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						@Override
						public void onImprimiu(String msgErro, String filepath) {
							dialog.dismiss();
							if (msgErro.trim().length() > 0) {
								VibraSounds.Play_Fail(mctx);
								Alert alert = new Alert(mctx);
								alert.ShowInfoAlert("Atenção", msgErro, "OK");
								return;
							}
							String packageName = "com.happy2print.premium";
							Funcoes.void_SendPDF2App((Activity) mctx, packageName, filepath);
						}
					});
					// The report id and its date come from the settings that LoadDados also reads
					// to decide whether this button's group is visible.
					String ultRel = SaveSettings.getStringSetting(mctx, "UltRelAtrib", "");
					String ultData = SaveSettings.getStringSetting(mctx, "UltRelAtribData", "");
					impPDF.ImprimeRelAtrib(ultRel, ultData);
				} else {
					if (Funcoes.CheckBluetoothEnabled((Activity) mctx)) {
						ImprimeDocs impdc = new ImprimeDocs(mctx, dialog);
						impdc.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
							@Override
							public void onImprimiu(String tmpPrinter) {
								dialog.dismiss();
							}
						});
						impdc.ImprimeRelAtrib();
					} else {
						Funcoes.TostaBluetooth(mctx, dialog);
					}
				}
			}
		});

		// Always uses the 128 px icon whatever bigscr says. The click goes straight to
		// ImportarDadosServidor with no version gate, because this is the only button shown while
		// movements are blocked.
		butImportarDados = (EButton) findViewById(R.id.WMenu_butImportarDados);
		butImportarDados._setAutoResizeImgs(false);
		butImportarDados.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pda_into_128, 0, 0);

		butImportarDados.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImportarDadosServidor();
			}
		});

		butFaturacao = (EButton) findViewById(R.id.WMenu_butFaturas);
		butFaturacao._setAutoResizeImgs(false);
		butFaturacao = (EButton) findViewById(R.id.WMenu_butFaturas);
		if (bigscr) {
			butFaturacao.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fatura_128, 0, 0);
		} else {
			butFaturacao.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fatura_64, 0, 0);
		}
		butFaturacao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				Intent intnt = frmFacturaCli0.GetBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMFACTURACLI0);

			}
		});

		butClientes = (EButton) findViewById(R.id.WMenu_butClientes);
		butClientes._setAutoResizeImgs(false);
		butClientes._setAutoResizeImgs(false);
		if (bigscr) {
			butClientes.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.clientes_128, 0, 0);
		} else {
			butClientes.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.clientes_64, 0, 0);
		}
		butClientes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				Intent intnt = frmClientes.GetBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMCLIENTES);
			}
		});

		butListagens = (EButton) findViewById(R.id.WMenu_butListagens);
		butListagens._setAutoResizeImgs(false);
		butListagens._setAutoResizeImgs(false);
		if (bigscr) {
			butListagens.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.printer_128, 0, 0);
		} else {
			butListagens.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.printer_64, 0, 0);
		}
		butListagens.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				// A new dialog is built on every click after the same three gates. Each report
				// button loads the CTabUtilizador matching config_ExportVendedores.UtilAssoc and
				// opens its screen for a result.
				dlg_mnuList = new Dialog(mctx);
				dlg_mnuList.setTitle("Listagens do Vendedor");
				// The title view is looked up by the platform id and may be null; centring and
				// resizing are skipped in that case.
				TextView title = (TextView) dlg_mnuList.findViewById(android.R.id.title);
				if (title != null) {
					title.setGravity(Gravity.CENTER);
					title.setTextSize(20);
				}
				// displaySize 0 and 1 share the full-size listing layout; only 2 uses the compact
				// one.
				if (MainMod.displaySize == 2) {
					dlg_mnuList.setContentView(R.layout.frmmenulistagens_peq);
				} else if (MainMod.displaySize == 0) {
					dlg_mnuList.setContentView(R.layout.frmmenulistagens);
				} else if (MainMod.displaySize == 1) {
					dlg_mnuList.setContentView(R.layout.frmmenulistagens);
				}

				Button butExtratoCliente = ((Button) dlg_mnuList.findViewById(R.id.frmmenuListagens_Extrato));
				butExtratoCliente.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CTabUtilizador utilizador = new CTabUtilizador();
						utilizador.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent intnt = frmImpExtratoCliente.GetBaseIntent(mctx, utilizador);
						startActivityForResult(intnt, MainMod.FRMIMPEXTRATOCLIENTE);
					}
				});

				Button butMapaExisteStk = ((Button) dlg_mnuList.findViewById(R.id.frmmenuListagens_ExisteStk));
				butMapaExisteStk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CTabUtilizador utilizador = new CTabUtilizador();
						utilizador.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent intnt = frmImpMapaExisteStk.GetBaseIntent(mctx, utilizador);
						startActivityForResult(intnt, MainMod.FRMIMPMAPAEXISTESTK);
					}
				});

				Button butDiarioMove = ((Button) dlg_mnuList.findViewById(R.id.frmmenuListagens_DiarioMov));
				butDiarioMove.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CTabUtilizador utilizador = new CTabUtilizador();
						utilizador.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent intnt = frmImpDiarioMov.GetBaseIntent(mctx, utilizador);
						startActivityForResult(intnt, MainMod.FRMIMPDIARIOMOV);
					}
				});

				Button butMapaPrestContas = ((Button) dlg_mnuList.findViewById(R.id.frmmenuListagens_PrestCont));
				butMapaPrestContas.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CTabUtilizador utilizador = new CTabUtilizador();
						utilizador.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent intnt = frmImpMapaPrestacaoContas.GetBaseIntent(mctx, utilizador);
						startActivityForResult(intnt, MainMod.FRMIMPMAPAPRESTACAOCONTAS);
					}
				});

				Button butMapaProdCli = ((Button) dlg_mnuList.findViewById(R.id.frmmenuListagens_ProdCli));
				butMapaProdCli.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CTabUtilizador utilizador = new CTabUtilizador();
						utilizador.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						// The historic-movements screen is opened with two empty strings for its
						// extra parameters, so it starts unfiltered by them.
						Intent intnt = frmImpHistoricoMov.GetBaseIntent(mctx, utilizador, "", "");
						startActivityForResult(intnt, MainMod.FRMIMPMAPAPRODUTOSCLIENTE);
					}
				});

				EButton butMnuListCancelar = ((EButton) dlg_mnuList.findViewById(R.id.frmmenuListagens_Cancelar));
				butMnuListCancelar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only closes the dialog; report screens opened from it are separate
						// activities and stay open.
						dlg_mnuList.dismiss();
					}
				});

				dlg_mnuList.show();
			}
		});

		butEncomendas = (EButton) findViewById(R.id.WMenu_butEncomendas);
		butEncomendas._setAutoResizeImgs(false);
		butEncomendas._setAutoResizeImgs(false);
		if (bigscr) {
			butEncomendas.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.package_128, 0, 0);
		} else {
			butEncomendas.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.package_64, 0, 0);
		}
		butEncomendas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				Intent intnt = frmEncomendas.GetBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMENCOMENDAS);
			}
		});

		butRecibos = (EButton) findViewById(R.id.WMenu_butRecibos);
		butRecibos._setAutoResizeImgs(false);
		butRecibos._setAutoResizeImgs(false);
		if (bigscr) {
			butRecibos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.payment2_128, 0, 0);
		} else {
			butRecibos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.payment2_64, 0, 0);
		}
		butRecibos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				Intent intnt = frmRecibos.GetBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMRECIBOS);
			}
		});

		but2Vias = (EButton) findViewById(R.id.WMenu_but2Vias);
		but2Vias._setAutoResizeImgs(false);
		if (bigscr) {
			but2Vias.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vias2_128, 0, 0);
		} else {
			but2Vias.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vias2_64, 0, 0);
		}
		but2Vias.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				Intent intnt = frmFacturaCli_2Via.GetBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMFACTURAS_2VIAS);
			}
		});

		butTabaco.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}

				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}

				// Opened with five empty strings, so the tobacco screen starts with no preselected
				// values.
				Intent intnt = frmTabaco.GetBaseIntent(mctx, "", "", "", "", "");
				startActivityForResult(intnt, MainMod.FRMTABACO);
			}
		});

		butFaturacaoTouch = (EButton) findViewById(R.id.WMenu_butFaturasTouch);
		butFaturacaoTouch._setAutoResizeImgs(false);
		if (bigscr) {
			butFaturacaoTouch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fatura_touch_128, 0, 0);
		} else {
			butFaturacaoTouch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fatura_touch_64, 0, 0);
		}
		butFaturacaoTouch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				if (!MainMod.ExisteEmpresa(mctx)) {
					ImportarDadosServidor();
					return;
				}
				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == -1) {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.MsgBloqMovDepoisTransf, "OK");
					return;
				}
				// Note the lower-case getBaseIntent here, unlike the GetBaseIntent used by the
				// other screens.
				Intent intnt = frmFacturaTouch_0.getBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMFACTURATOUCH_0);
			}
		});

		butReembolsoVolta = (EButton) findViewById(R.id.WMenu_butReembolsoVolta);
		// No version, company or block gate applies; whether this button can be pressed is set
		// only by MainMod.Acc_Volta in LoadDados.
		butReembolsoVolta.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dlg_Volta dlg = new Dlg_Volta(mctx);
				dlg.show();

			}
		});

		updClient = (UpdateClient) findViewById(R.id.updClientMenu);
		updClient.setButUpdateClickedListener(new UpdateClient.ButUpdateClickedListener() {
			@Override
			public void onButUpdate(Context context) {
				// Runs the pending-movement check before updating. Only when both flags come back
				// false is BeginUpdate called; otherwise the reasons are appended to the checker's
				// own message.
				VerificaExistenciaMovimentos tmpVerifica = new VerificaExistenciaMovimentos(mctx);
				tmpVerifica.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener() {
					@Override
					public void onVerified(boolean haExistenciasPorEnviar, boolean haDocumentosEmUso, String msgSobreDocumentos) {
						if (!haDocumentosEmUso && !haExistenciasPorEnviar) {
							updClient.BeginUpdate();
						} else {
							// Example: with open documents but nothing unsent, the alert reads the
							// checker's message, then the "not possible" line, then "Tem
							// documentos em aberto", each on its own line.
							String msg = msgSobreDocumentos;
							msg = msg + "\r\n" + "A actualização não é possível neste momento";
							if (haDocumentosEmUso) {
								msg = msg + "\r\n" + "Tem documentos em aberto";
							}
							if (haExistenciasPorEnviar) {
								msg = msg + "\r\n" + " Tem documentos por enviar para o servidor";
							}
							Alert alert = new Alert(mctx);
							alert.ShowInfoAlert("Atenção", msg, "OK");
						}
					}
				});
				tmpVerifica.Verifica();
			}
		});

		// Called last so that every view LoadDados.onPostExecute touches (txtEmpresa, the button
		// groups, updClient) is already bound when the asynchronous load finishes.
		CheckBaseDados();

		// Tells the custom scroll view that nested list views do not scroll on their own.
		vsc._setScrollableListviews(false);
	}

	@Override
	public void onBackPressed() {
		// Exit needs confirmation: rst 1 is the first button ("Sim"), and anything else leaves the
		// activity running.
		Alert alert = new Alert(mctx);
		alert.Show2ButtonAlert("Atenção!", "Confirma a saida da aplicação?",
				"Sim", "Não");
		alert.setOnRetAlertListener(new Alert.RetAlertListener() {

			@Override
			public void RetAlert(Context context, int rst, String bt1,
					String bt2, String bt3) {
				if (rst == 1) {
					finish();
				}

			}

		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// While an import is running, any configuration change re-requests the orientation saved
		// when the task started.
		if (isLoading) {
			setRequestedOrientation(temporientation);
		}
	}

	// cria menu de opções
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item is added to group 1 with its order value; the re-import and send items both
		// use order 3. Icon size follows bigscr.
		MenuItem item1 = menu
				.add(1, mnuManutEmpresas, 1, "Manutenção de Empresas");
		if (bigscr) {
			item1.setIcon(R.drawable.data_64);
		} else {
			item1.setIcon(R.drawable.data_48);
		}
		mnuImporta = menu.add(1, mnuImportaDados, 2, "Importação de Dados");
		if (bigscr) {
			mnuImporta.setIcon(R.drawable.pda_into_64);
		} else {
			mnuImporta.setIcon(R.drawable.pda_into_48);
		}
		mnuImportaReforco = menu.add(1, mnuImportaDadosReforco, 3, "Efetuar Reforço de Stock");
		if (bigscr) {
			mnuImportaReforco.setIcon(R.drawable.pda_into_64);
		} else {
			mnuImportaReforco.setIcon(R.drawable.pda_into_48);
		}
		mnuExporta = menu.add(1, mnuExportaDados, 3,
				"Enviar os Dados para o Servidor");
		if (bigscr) {
			mnuExporta.setIcon(R.drawable.pda_out_64);
		} else {
			mnuExporta.setIcon(R.drawable.pda_out_48);
		}
		mnuImpGuia = menu
				.add(1, mnuImpGuiaServer, 5, "Impressão da Guia Global");
		if (bigscr) {
			mnuImpGuia.setIcon(R.drawable.printer_64);
		} else {
			mnuImpGuia.setIcon(R.drawable.printer_48);
		}
		mnuGuiaManual = menu.add(1, mnuGuiaMan, 6, "Guia Manual");
		if (bigscr) {
			mnuGuiaManual.setIcon(R.drawable.document_connection_64);
		} else {
			mnuGuiaManual.setIcon(R.drawable.document_connection_48);
		}
		mnuTesteQRCode = menu.add(1, mnuQRCode, 7, "Teste Impressão QRCode");
		if (bigscr) {
			mnuTesteQRCode.setIcon(R.drawable.printer_64);
		} else {
			mnuTesteQRCode.setIcon(R.drawable.printer_48);
		}

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch opens its flow and falls through; every path, early or not, returns false.
        if (item.getItemId() == mnuManutEmpresas) {
            Intent intent2 = new Intent(mctx, frmSelEmpresa.class);
            startActivityForResult(intent2, MainMod.FRMSELEMPRESAS);
        } else if (item.getItemId() == 999) {
            Intent intent = new Intent(mctx, frmTestesAlvaro.class);
            startActivityForResult(intent, 1999);
        } else if (item.getItemId() == mnuQRCode) {

            // Same print split as the allocation report: a PDF file sent to the external app, or a
            // Bluetooth print that just dismisses the dialog when done.
            this.dialog = ProgressDialog.show(mctx, "Imprimindo Teste QRCode!", "", true);

            if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
                ImprimePDF mImprimir = new ImprimePDF(mctx, dialog);
                mImprimir.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                    @Override
                    public void onImprimiu(String result, String filepath) {
                        dialog.dismiss();
                        if (result.trim().length() > 0) {
                            VibraSounds.Play_Fail(mctx);
                            Alert mAlert = new Alert(mctx);
                            mAlert.ShowInfoAlert("Atenção", result, "OK");
                        } else {
                            Funcoes.void_SendPDF2App((Activity)mctx,"com.happy2print.premium",filepath);

                        }
                    }
                });
                mImprimir.ImprimeTesteQRCode();

            }else {
                if (Funcoes.CheckBluetoothEnabled((Activity) mctx)) {
                    ImprimeDocs impdocs = new ImprimeDocs(mctx, dialog);
                    impdocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String result) {
                            dialog.dismiss();
                        }
                    });
                    impdocs.ImprimirTesteQRCode();
                } else {
                    Funcoes.TostaBluetooth(mctx, this.dialog);
                }
            }
        } else if (item.getItemId() == mnuImportaDados) {
            ImportarDadosServidor();
        }  else if (item.getItemId() == mnuGuiaMan) {
            // The manual guide dialog starts from the last guide's type, number, AT code and year
            // stored in config_ExportVendedores. A confirmed result reloads everything through
            // LoadDados so the header shows the new guide.
            if (!MainMod.CheckLastVersion()){
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
                return false;
            }
            DlgGuiaManual dlg = new DlgGuiaManual(mctx, MainMod.config_ExportVendedores.LastGuiaTipo,
                    MainMod.config_ExportVendedores.LastGuiaNum,
                    MainMod.config_ExportVendedores.LastGuiaATDocCodeID,
                    MainMod.config_ExportVendedores.LastGuiaAno);
            dlg.setOnGuiaManualListener(new DlgGuiaManual.onGuiaManualDialogListener() {
                @Override
                public void onGuiaManual(boolean result, String GuiaTipo, String GuiaNum, String GuiaATDocCodeID, String GuiaAno) {
                    if (result) {
                        new LoadDados().execute();
                    }
                }
            });
            dlg.show();
        } else if (item.getItemId() == mnuImpGuiaServer) {
            // The version gate is repeated per item, and the early return false leaves the menu
            // handling as for any other item.
            if (!MainMod.CheckLastVersion()){
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
                return false;
            }

            printGuiaServer();

        } else if (item.getItemId() == mnuImportaDadosReforco) {
            // The version gate also applies to the stock top-up, unlike the plain import item,
            // which goes straight to ImportarDadosServidor.
            if (!MainMod.CheckLastVersion()){
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
                return false;
            }
            ImportarDadosServidorReforco();

        } else if (item.getItemId() == mnuExportaDados) {

            // Sending requires a configured user. The chain is then: VerificaServico,
            // VerificaExistenciaMovimentos, an optional prompt about open service notes,
            // VerificaDeviceReg, the confirmation dialog, CheckEventos, and finally
            // ChamadaEnviaMovsToSQL.
            if (MainMod.config_Utilizador.trim().length() == 0) {
                VibraSounds.Play_Fail(mctx);
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("ERRO", "Não tem o utilizador configurado na definição da empresa no dispositivo", "OK").show();
                return false;
            }

            VerificaServico mVerificaServico = new VerificaServico(mctx);
            mVerificaServico.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
                @Override
                public void onVerified(boolean result) {

                    if (result) {

                        VerificaExistenciaMovimentos mVerificaMovimentos = new VerificaExistenciaMovimentos(mctx);
                        mVerificaMovimentos.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener() {
                            @Override
                            public void onVerified(final boolean TemMovimentos, boolean ExistemDocumentosLancadosEmAberto, String Msg) {
                                // Open documents block the send outright; nothing further in the
                                // chain runs.
                                if (ExistemDocumentosLancadosEmAberto) {
                                    VibraSounds.Play_Fail(mctx);
                                    Alert mAlert = new Alert(mctx);
                                    mAlert.ShowInfoAlert("Atenção!", "Não pode enviar os movimentos porque tem documentos em aberto lançados!\nFeche-os ou elimine-os para poder enviar os dados!", "OK").show();

                                } else {
                                    //Verificar se o dispositivo foi registado
                                    final VerificaDeviceReg mVerificaDeviceReg = new VerificaDeviceReg(mctx);
                                    // The listener is attached here, before any path below can
                                    // call Verifica, so the registration result always has
                                    // somewhere to go.
                                    mVerificaDeviceReg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
                                        @Override
                                        public void onVerified(boolean result, String msg) {
                                            if (result) {
                                                dlg_Envio = new Dialog(mctx);
                                                dlg_Envio.setTitle("Envio de Dados");
                                                TextView dialogTitle = (TextView) dlg_Envio.findViewById(android.R.id.title);
                                                if (dialogTitle != null) {
                                                    dialogTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                                    dialogTitle.setTextSize(25);
                                                }

                                                // The content view is set after the title is styled,
                                                // and the dialog is then sized to 60 % by 95 % of
                                                // the screen on a big display or 90 % by 100 %
                                                // otherwise.
                                                dlg_Envio.setContentView(R.layout.frmtransfere2srv);

                                                if (bigscr) {
                                                    Funcoes.void_SizeDialog_Perc(mctx, dlg_Envio, 0.60f, 0.95f);
                                                } else {
                                                    Funcoes.void_SizeDialog_Perc(mctx, dlg_Envio, 0.90f, 1f);
                                                }

                                                TextView txtTitulo = (TextView) dlg_Envio.findViewById(R.id.frmTransfere_txtTitulo);
                                                TextView txtNotasServico = (TextView) dlg_Envio.findViewById(R.id.frmTransfere_txtInfoNotasServico);
                                                txtNotasServico.setVisibility(View.INVISIBLE);
                                                // When BloqMovDepoisTransf is 1 the block message is
                                                // shown above the question, because a successful
                                                // send will then set the value to -1 and lock
                                                // movements.
                                                if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == 1) {
                                                    txtTitulo.setText(MainMod.MsgBloqMovDepoisTransf + "\n\n" + "Confirma o envio dos dados para o servidor?");
                                                } else {
                                                    txtTitulo.setText("Confirma o envio dos dados para o servidor?");
                                                }
                                                final ECheckBox chkTransfere = (ECheckBox) dlg_Envio.findViewById(R.id.frmTransfere_chkTransfereTudo);
                                                // The checkbox remembers its last state under a key
                                                // built from the server database name plus
                                                // "TransfereStock2Srv", so each server database has
                                                // its own saved choice.
                                                chkTransfere.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(mctx, MainMod.WS_Service_SQLDataBase + "TransfereStock2Srv", 0)));
                                                // Stock transfer is forced off when
                                                // PermiteTransfExistencia is 0 or when TemMovObra
                                                // finds any work movement; both cases also disable
                                                // the box.
                                                if (MainMod.PermiteTransfExistencia == 0) {
                                                    chkTransfere.setEnabled(false);
                                                    chkTransfere.setChecked(false);
                                                }
                                                if (TemMovObra()) {
                                                    chkTransfere.setChecked(false);
                                                    chkTransfere.setEnabled(false);
                                                }
                                                final EButton btnEnviar = (EButton) dlg_Envio.findViewById(R.id.frmTransfere_Enviar);
                                                btnEnviar._setAutoResizeImgs(false);
                                                btnEnviar.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Example: box unchecked and no movements to send
                                                        // gives the "nothing to send" alert; a checked box
                                                        // sends even with no movements, since the stock
                                                        // itself is sent.
                                                        if ((!chkTransfere.isChecked()) && (!TemMovimentos)) {
                                                            Alert mAlert = new Alert(mctx);
                                                            mAlert.ShowInfoAlert("Atenção!", "Não tem nenhum movimento para enviar !", "OK").show();
                                                            return;
                                                        }
                                                        // The checkbox state is passed twice: as 0/1 into
                                                        // EnviaMovimentosToSQL's export type, and as the
                                                        // CheckBox itself, whose isChecked is read again
                                                        // after the send.
                                                        int config_Transfimp = 0;
                                                        if (chkTransfere.isChecked()) {
                                                            config_Transfimp = 1;
                                                        }
                                                        SaveSettings.setIntSetting(mctx, MainMod.WS_Service_SQLDataBase + "TransfereStock2Srv", Funcoes.int_BoolToInt(chkTransfere.isChecked()));
                                                        new CheckEventos(chkTransfere, config_Transfimp).execute();
                                                    }

                                                });
                                                EButton btnCancelar = (EButton) dlg_Envio.findViewById(R.id.frmTransfere_Cancelar);
                                                btnCancelar._setAutoResizeImgs(false);
                                                btnCancelar.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dlg_Envio.dismiss();
                                                    }
                                                });
                                                dlg_Envio.show();
                                            } else {
                                                Alert mAlert = new Alert(mctx);
                                                mAlert.ShowInfoAlert("Atenção!", msg, "OK").show();
                                            }
                                        }
                                    });

                                    //Verificar se existem notas de serviço por encerrar
                                    if (MainMod.TemNotasEmAberto(mctx)) {
                                        // Open service notes only need confirmation: "Continuar"
                                        // (result 1) resumes with the device registration check,
                                        // and cancelling ends the chain.
                                        Alert mAlert = new Alert(mctx);
                                        mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                            @Override
                                            public void RetAlert(Context ctx, int Result, String Title, String Msg, String btnMsg) {
                                                if (Result==1){
                                                    mVerificaDeviceReg.Verifica();
                                                }
                                            }
                                        });
                                        mAlert.Show2ButtonAlert("Atenção", "Existem notas de serviço por encerrar!", "Continuar", "Cancelar");
                                    } else {
                                        mVerificaDeviceReg.Verifica();
                                    }

                                }
                            }
                        });
                        // Starts the chain; everything above runs inside this check's listener.
                        mVerificaMovimentos.Verifica();
                    } else {
                        VibraSounds.Play_Fail(mctx);
                        Alert mAlert = new Alert(mctx);
                        // When the service check fails, only this alert appears and its listener
                        // does nothing.
                        mAlert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\nVerifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.", "OK").show();
                        mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context ctx, int Result, String Title, String Msg, String btnMsg) {

                            }
                        });


                    }
                }
            });
            mVerificaServico.Verifica();
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the company-selection screen triggers a reload, whatever its result code; results
        // from every other screen are ignored.
        if (requestCode == MainMod.FRMSELEMPRESAS) {
            new LoadDados().execute();
        }
    }

	private void CheckBaseDados() {
		// DBCrypt.Processa reports through onTerminou. On success LoadDados runs. On failure the
		// user is asked, and "Sim" also just runs LoadDados, whose post-step reaches
		// ImportarDadosServidor when MainMod.ExisteEmpresa is false.
		DBCrypt dbcrypt = new DBCrypt(mctx);
		dbcrypt.setOnTerminouListener(new DBCrypt.onTerminouListener() {

			@Override
			public void onTerminou(boolean ok, String errormsg) {
				if (ok) {
					new LoadDados().execute();
				} else {
					String msg = errormsg
							+"\n\nNão foi possível abrir a base de dados.\nProvavelmente está danificada!\nPretende Importar Novos Dados?";
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.Show2ButtonAlert("Atenção!", msg, "Sim", "Não");
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context context, int rst,
								String bt1, String bt2, String bt3) {
							if (rst == 1) {
										new LoadDados().execute();

							}

						}

					});
				}
			}

		});
		dbcrypt.Processa();
	}

	private void ImportarDadosServidor() {
		// Full import chain: a configured user, VerificaServico, an optional confirmation about
		// open service notes, VerificaDeviceReg, VerificaExistenciaMovimentos, the user's
		// confirmation, then Verifica_AVendedorPodeImportar, which starts ImportaDados.
		if (MainMod.config_Utilizador.trim().length() == 0) {
			VibraSounds.Play_Fail(mctx);
			(new Alert(mctx))
					.ShowInfoAlert(
							"ERRO",
							"Não tem o utilizador configurado na definição da empresa no dispositivo",
							"OK").show();
		} else {

			// Verifico se este utilizador pode importar dados de acordo com as
			// regras no servidor

			final VerificaServico vServ = new VerificaServico(mctx);
			vServ.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {

				@Override
				public void onVerified(boolean isOk) {
					if (isOk) {
						final VerificaDeviceReg verify = new VerificaDeviceReg(mctx);
						verify.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

							@Override
							public void onVerified(boolean isOk, String errorMsg) {
								if (isOk) {
									VerificaExistenciaMovimentos verMovs = new VerificaExistenciaMovimentos(mctx);
									verMovs.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener() {

										@Override
										public void onVerified(boolean isOk, boolean isResult, String errorMsg) {
											// Import goes ahead only when the checker's first flag
											// is false; the other listeners here treat that flag
											// as movements still to send, and a true value shows
											// its message asking to send them first.
											if (!isOk) {
												Alert dlg = new Alert(mctx);
												dlg.Show2ButtonAlert("Importar Dados", "Confirma a importação dos dados?", "Importar", "Cancelar");
												dlg.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag(){

													@Override
													public void RetAlertWithTag(Context context, int rst, String bt1, String bt2, String bt3, Object tag) {
														if (rst == 1) {
															// The server permission check runs only after the
															// user picks "Importar" (result 1).
															new Verifica_AVendedorPodeImportar().execute();
														}
													}
													
												});
												
											}else{
												Alert dlg = new Alert(mctx);
												VibraSounds.Play_Fail(mctx);
												dlg.ShowInfoAlert("Atenção!", errorMsg+"\nNão pode Importar.\nEnvie primeiro os movimentos para o servidor e tente novamente a importação.", "OK");
											}
										}
										
									});
									verMovs.Verifica();
								} else {
									(new Alert(mctx)).ShowInfoAlert("Atenção!",errorMsg, "OK").show();
								}
							}

						});
						// The notes check runs after the registration listener is set, so both the
						// prompt path and the direct path reach the same verify.Verifica().
						boolean isNotasAberto = MainMod.TemNotasEmAberto(mctx);
						if (isNotasAberto) {
							Alert dialogo = new Alert(mctx);
							dialogo.setOnRetAlertListener(new Alert.RetAlertListener() {
	
								@Override
								public void RetAlert(Context context, int rst, String bt1, String bt2, String bt3) {
									if (rst == 1) {
										verify.Verifica();
									}
								}
								
							});
							dialogo.Show2ButtonAlert("Atenção", "Existem notas de serviço por encerrar!", "Continuar", "Cancelar");
						}else{
							verify.Verifica();
						}
				} else {
					VibraSounds.Play_Fail(mctx);
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert(
							"ERRO",
							"Ocorreu um erro ao tentar aceder a informação no servidor!\n"
									+ "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.",
							"OK").show();
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context context, int rst,
								String bt1, String bt2, String bt3) {

						}

					});
				}
			}

		});
			vServ.Verifica();

		}
	}

	/**
	 * Same as ImportarDadosServidor except that it skips both the pending-movement check and the
	 * open-notes prompt, and ends in Verifica_AVendedorPodeImportar_Reforco.
	 */
	private void ImportarDadosServidorReforco() {
		if (MainMod.config_Utilizador.trim().length() == 0) {
			VibraSounds.Play_Fail(mctx);
			(new Alert(mctx))
					.ShowInfoAlert(
							"ERRO",
							"Não tem o utilizador configurado na definição da empresa no dispositivo",
							"OK").show();
		} else {

			// Verifico se este utilizador pode importar dados de acordo com as
			// regras no servidor

			final VerificaServico vServ = new VerificaServico(mctx);
			vServ.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {

				@Override
				public void onVerified(boolean isOk) {
					if (isOk) {
						final VerificaDeviceReg verify = new VerificaDeviceReg(mctx);
						verify.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
	
							@Override
							public void onVerified(boolean isOk, String errorMsg) {
								if (isOk) {
									Alert dlg = new Alert(mctx);
									dlg.Show2ButtonAlert("Reforço de Stock", "Confirma a importação dos reforço de Stock?", "Importar", "Cancelar");
									dlg.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag(){
	
										@Override
										public void RetAlertWithTag(Context context, int rst, String bt1, String bt2, String bt3, Object tag) {
											if (rst == 1) {
												new Verifica_AVendedorPodeImportar_Reforco().execute();
											}
										}
										
									});
									
								} else {
									(new Alert(mctx)).ShowInfoAlert("Atenção!",errorMsg, "OK").show();
								}
							}
	
						});
						verify.Verifica();
					} else {
						VibraSounds.Play_Fail(mctx);
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert(
								"ERRO",
								"Ocorreu um erro ao tentar aceder a informação no servidor!\n"
										+ "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.",
								"OK").show();
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {
	
							@Override
							public void RetAlert(Context context, int rst,
									String bt1, String bt2, String bt3) {
	
							}
	
						});
					}
				}

			});
			vServ.Verifica();

		}
	}

	private void ChamadaEnviaMovsToSQL(int ExportarTipo, CheckBox chkTransfere) {
	
		// chamada para enviar os movimentos
		EnviaMovimentosToSQL sql = new EnviaMovimentosToSQL(mctx, ExportarTipo);
		// On completion dlg_Envio is dismissed, so this must only run after the send dialog was
		// built in onOptionsItemSelected.
		sql.setOnTerminouListener(new EnviaMovimentosToSQL.onTerminouListener() {

			@Override
			public void onTerminou(boolean ok, String errormsg) {
				dlg_Envio.dismiss();
				Alert alert = new Alert(mctx);
				if (ok) {
					
					// A successful send locks movements when the company is set to lock after
					// transfer (1) or when stock was transferred: -1 is written to every
					// ConfiguraExportVendedores row and mirrored in memory so the gates act at
					// once.
					if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == 1 || chkTransfere.isChecked()) {						
						// foi enviado tudo corretamente coloco as definições a bloquear o envio
						DB_Empresa dbEmp = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
						dbEmp.open();
						ContentValues cvd = new ContentValues();
						cvd.put("BloqMovDepoisTransf", -1);				
						dbEmp.Database().update("ConfiguraExportVendedores", cvd, null, null);
						dbEmp.close();
						MainMod.config_ExportVendedores.BloqMovDepoisTransf = -1;
						alert.ShowInfoAlert("Envio dos Dados","Envio dos dados concluído!\r\n"+errormsg, "OK").show();
					}else{
						alert.ShowInfoAlert("Envio dos Dados","Envio dos dados concluído.\r\n"+errormsg, "OK").show();
					}
					// Reloads with the version warning turned off, refreshing the button groups so
					// the blocked state shows the import-only group.
					new LoadDados(false).execute();

				} else {
					alert.ShowInfoAlert("Atenção", errormsg, "OK").show();
				}

			}

		});
		
		sql.StartEnvio(chkTransfere.isChecked(),true);
	}

    private boolean TemMovObra() {
        // False unless services are active; otherwise true exactly when MovObras has at least one
        // row, which is all the LIMIT 1 query needs to know.
        boolean result = false;
        if (MainMod.config_Servicos == 1) {
            DB_Obras msqlObras = new DB_Obras(mctx, MainMod.DB_ObrasName);
            msqlObras.open();
            Cursor cdados = msqlObras.Database().rawQuery("Select NumRegisto from MovObras LIMIT 1", null);
            if (cdados != null) {
                result = cdados.moveToFirst();
                cdados.close();
            }
            msqlObras.close();
        }
        return result;
    }

    // Replaces locally created machine and obra codes with the codes returned by the server
    private void ActualizaMaquinas_e_Obras_NovosCodigos() {
        // Three passes over the works database, each joined to AndroidImportIDCtrl, whose Ret
        // column holds the server's code for a local id: machines with codes over 12 characters,
        // works with ids over 10 characters, then machine references inside works. Rows with an
        // empty Ret are left unchanged.
        DB_Obras mDB_Obras = new DB_Obras(mctx, MainMod.DB_ObrasName);
        mDB_Obras.open();
        String sql = "Select TabMaquinas.NumRegisto, TabMaquinas.Codigo, ifnull(AndroidImportIDCtrl.Ret,'') as ret " +
                " from TabMaquinas " +
                " Left Outer Join AndroidImportIDCtrl on AndroidImportIDCtrl.id=TabMaquinas.Codigo and AndroidImportIDCtrl.origem='MAQ'" +
                " Where Length(TabMaquinas.Codigo)>12" ;
        Cursor cdados = mDB_Obras.Database().rawQuery(sql, null);
        if (cdados != null) {
            while (cdados.moveToNext()) {

                String NumRegisto = cdados.getString(cdados.getColumnIndex("NumRegisto"));
                String ret = cdados.getString(cdados.getColumnIndex("ret"));
                if (ret.trim().length()>0){
                    // If a server-origin machine (RegistoLocal 0) already carries the returned
                    // code, that row is deleted first so the renamed local row is the only one
                    // with it. Example: local code mapped to "M7" while a server row "M7" exists
                    // gives delete, then rename with RegistoLocal 0.
                    int NumRegistoExist = ExisteMaquina(mDB_Obras,ret, NumRegisto);
                    if (NumRegistoExist>0){
                        mDB_Obras.Database().execSQL("Delete from TabMaquinas Where NumRegisto=?", new String[]{String.valueOf(NumRegistoExist)});
                    }
                    mDB_Obras.Database().execSQL("Update TabMaquinas Set Codigo=?, RegistoLocal=0 Where NumRegisto=?", new String[]{ret,String.valueOf(NumRegisto)});
                }
            }
            cdados.close();
        }

        // This join has no origem filter, unlike the machine passes. After renaming the work, the
        // old id is replaced in MovAcoes, MovNotas, MovObras (id and Obra) and MovObrasFotos so
        // the movements follow it.
        sql=" Select ObrasServicos.NumRegisto, ObrasServicos.Codigo, ifnull(AndroidImportIDCtrl.Ret,'') as ret, ifnull(AndroidImportIDCtrl.id,'') as id_ori " +
                " from ObrasServicos " +
                " Left Outer Join AndroidImportIDCtrl on AndroidImportIDCtrl.id=ObrasServicos.id  " +
                " Where Length(ObrasServicos.id)>10" ;
         cdados = mDB_Obras.Database().rawQuery(sql, null);
        if (cdados != null) {
            while (cdados.moveToNext()) {

                String id_ori = cdados.getString(cdados.getColumnIndex("id_ori"));
                String NumRegisto = cdados.getString(cdados.getColumnIndex("NumRegisto"));
                String ret = cdados.getString(cdados.getColumnIndex("ret"));
                if (ret.trim().length()>0){
                    int NumRegistoExist = ExisteObra(mDB_Obras,ret, NumRegisto);
                    if (NumRegistoExist>0){
                        mDB_Obras.Database().execSQL("Delete from ObrasServicos Where NumRegisto=?", new String[]{String.valueOf(NumRegistoExist)});
                    }
                    mDB_Obras.Database().execSQL("Update ObrasServicos Set id=?, Codigo=?, RegistoLocal=0 Where NumRegisto=?", new String[]{ret,ret,String.valueOf(NumRegisto)});
                    mDB_Obras.Database().execSQL("Update MovAcoes Set id=? Where id=?", new String[]{ret,id_ori});
                    mDB_Obras.Database().execSQL("Update MovNotas Set NumObra=? Where NumObra=?", new String[]{ret,id_ori});
                    mDB_Obras.Database().execSQL("Update MovObras Set id=?, Obra=? Where id=?", new String[]{ret,ret,id_ori});
                    mDB_Obras.Database().execSQL("Update MovObrasFotos Set id=? Where id=?", new String[]{ret,id_ori});
                }
            }
            cdados.close();
        }

        // Runs after the machine pass, so machine references are set to the same returned codes
        // the machines themselves received.
        sql="Select ObrasServicos.NumRegisto, ObrasServicos.Maquina, ifnull(AndroidImportIDCtrl.Ret,'') as ret " +
                " from ObrasServicos " +
                " Left Outer Join AndroidImportIDCtrl on AndroidImportIDCtrl.id=ObrasServicos.Maquina and AndroidImportIDCtrl.origem='MAQ'" +
                " Where Length(ObrasServicos.Maquina)>12" ;
        cdados = mDB_Obras.Database().rawQuery(sql, null);
        if (cdados != null) {
            while (cdados.moveToNext()) {

                // The value read here is discarded; only NumRegisto and ret are used.
                cdados.getString(cdados.getColumnIndex("Maquina"));
                String NumRegisto = cdados.getString(cdados.getColumnIndex("NumRegisto"));
                String ret = cdados.getString(cdados.getColumnIndex("ret"));
                if (ret.trim().length()>0){
                    mDB_Obras.Database().execSQL("Update ObrasServicos Set Maquina=?, RegistoLocal=0 Where NumRegisto=?", new String[]{ret,String.valueOf(NumRegisto)});
                }
            }
            cdados.close();
        }
        mDB_Obras.close();
    }

    private int ExisteObra(DB_Obras mDB_Obras, String ObraCodigo, String CodigoLocal) {
        // Returns the NumRegisto of the first server-origin work (RegistoLocal 0 or null) whose id
        // equals the given code, or 0 when none exists, which the caller reads as "nothing to
        // delete".
        int result = 0;
        Cursor cdados = mDB_Obras.Database().rawQuery("Select NumRegisto from ObrasServicos Where id=? and ifnull(RegistoLocal,0)=0 "   , new String[]{ObraCodigo});
        if (cdados != null) {
            if (cdados.moveToFirst()) {
                result = cdados.getInt(cdados.getColumnIndex("NumRegisto"));
            }
            cdados.close();
        }
        return result;
    }

    private int ExisteMaquina(DB_Obras mDB_Obras, String MaqCodigo, String CodigoLocal) {
        // Same lookup as ExisteObra for TabMaquinas by Codigo: the first non-local row's
        // NumRegisto, or 0.
        int result = 0;
        Cursor cdados = mDB_Obras.Database().rawQuery("Select NumRegisto from TabMaquinas Where Codigo=? and ifnull(RegistoLocal,0)=0 "   , new String[]{MaqCodigo});
        if (cdados != null) {
            if (cdados.moveToFirst()) {
                result = cdados.getInt(cdados.getColumnIndex("NumRegisto"));
            }
            cdados.close();
        }
        return result;
    }

	private String MarcaRegistosComTabelasInconsistentes(DB_Obras dbObras) {
		/*
		Verifica se existe algum registo na tabela de Obras e Serviços, incluindo os movimentos, que se deparam com Tabelas/ficheiros em
		que o registo não se encontra devidamente verificado.
		Se tal acontecer, o registo ficará "bloqueado" e sem poder a ser enviado para o server e será marcado um registo com informação sobre
		as tabelas que impedem o envio dos dados para o Server.
		*/
		
		StringBuilder StrMensagem = new StringBuilder("");
		Cursor rst=null, rst2=null;
		String StrSQL="";
		String StrObraCod="", StrArmazemCod="", StrLocalizacaoCod="", StrProdutoCod="", StrLoteCod="", StrFaseCod="",
				StrAutoCod="", StrSeccaoCod="", StrVendedorCod="", StrTabUnidadesCod="";
		String StrMovID="", StrMovArmazem="", StrMovLocalizacao="", StrMovProduto="", StrMovLote="", StrMovFase="", StrMovAuto="",
				StrMovSeccao="", StrMovVendedor="", StrMovOutUni="";
		String StrNumRegisto="", StrClientesCod="", StrTipoObraCod="", StrMaquinaCod="", StrEstadoCod="", StrResponsavelCod="";
		String StrMoviCliente="", StrMoviVendedor="", StrMoviTipoObra="", StrMoviMaquina="", StrMoviEstado="", StrMoviResponsavel="";
		Integer bloqueado=1;
		Boolean bloquear=false;
		StringBuilder strMarcarRegisto;
		ContentValues updateValues = new ContentValues();
		
		
		/** Limpa clivagens/episódios anteriores de identificação de tabelas Inc. **/
		StrSQL="Update ObrasServicos Set BLOQUEADO=0, RELATINC='' ";
		// All flags are cleared first, so only problems found in this pass stay marked.
		dbObras.Database().execSQL(StrSQL);
		
		
		/** Obras e Serviços **/
		MainMod.Attach_Empresa(mctx, dbObras); // Necessário para Attach da BD Empresa
		// One row per MovObras line where at least one referenced code has no match; an unmatched
		// left join gives a null code column while the m* columns keep the value actually stored
		// in the movement.
		StrSQL=" Select ObrasServicos.Codigo as ObraCodigo, Armazens.Codigo as ArmazemCodigo, Localizacao.Codigo as LocalizacaoCodigo, Produtos.Codigo as ProdutoCodigo, TabLotes.Codigo as LoteCodigo, TabFasesObra.Codigo as FaseCodigo, "
			+ " TabAutos.Codigo as AutoCodigo, TabSeccoesObra.Codigo as SeccaoCodigo, TabVendedor.Codigo as VendedorCodigo, TabUnidades.Codigo as TabUnidadesCodigo, "
			+ " MovObras.id as mid, MovObras.Armazem as marmazem, MovObras.Localizacao as mlocalizacao, MovObras.Produto as mproduto, "
			+ " MovObras.Lote as mlote, MovObras.Fase as mfase, MovObras.Auto as mauto, MovObras.Seccao as mseccao, MovObras.Vendedor as mvendedor, MovObras.OutUniCod as moutuni "
			+ " from MovObras "
			+ " Left Outer Join ObrasServicos on ObrasServicos.Id=MovObras.Id "
			+ " Left Outer Join Armazens on Armazens.Codigo=MovObras.Armazem "
			+ " Left Outer Join Localizacao on Localizacao.Codigo=MovObras.Localizacao "
			+ " Left Outer Join Produtos on Produtos.Codigo=MovObras.Produto "
			+ " Left Outer Join TabLotes on TabLotes.Codigo=MovObras.Lote and TabLotes.Produto=MovObras.Produto "
			+ " Left Outer Join TabFasesObra on TabFasesObra.Codigo=MovObras.Fase "
			+ " Left Outer Join TabAutos on TabAutos.Codigo=MovObras.Auto "
			+ " Left Outer Join TabSeccoesObra on TabSeccoesObra.Codigo=MovObras.Seccao "
			+ " Left Outer Join TabVendedor on TabVendedor.Codigo=MovObras.Vendedor "
			+ " Left Outer Join TabUnidades on TabUnidades.Codigo=MovObras.OutUniCod "
			+ " Where (ObrasServicos.Codigo is null or Armazens.Codigo is null or Localizacao.Codigo is null or Produtos.Codigo is null or TabLotes.Codigo is null or "
			+ " TabFasesObra.Codigo is null or TabAutos.Codigo is null or TabSeccoesObra.Codigo is null or TabVendedor.Codigo is null or TabUnidades.Codigo is null) ";
		rst = dbObras.Database().rawQuery(StrSQL, null);
		
		if (rst!=null) {
			while (rst.moveToNext()) {
				strMarcarRegisto = new StringBuilder();
				bloquear = false;


				
				StrObraCod = rst.getString(rst.getColumnIndex("ObraCodigo"));
				StrArmazemCod = rst.getString(rst.getColumnIndex("ArmazemCodigo"));
				StrLocalizacaoCod = rst.getString(rst.getColumnIndex("LocalizacaoCodigo"));
				StrProdutoCod = rst.getString(rst.getColumnIndex("ProdutoCodigo"));
				StrLoteCod = rst.getString(rst.getColumnIndex("LoteCodigo"));
				StrFaseCod = rst.getString(rst.getColumnIndex("FaseCodigo"));
				StrAutoCod = rst.getString(rst.getColumnIndex("AutoCodigo"));
				StrSeccaoCod = rst.getString(rst.getColumnIndex("SeccaoCodigo"));
				StrVendedorCod = rst.getString(rst.getColumnIndex("VendedorCodigo"));
				StrTabUnidadesCod = rst.getString(rst.getColumnIndex("TabUnidadesCodigo"));
				
				StrMovID = rst.getString(rst.getColumnIndex("mid"));
				StrMovArmazem = rst.getString(rst.getColumnIndex("marmazem"));
				StrMovLocalizacao = rst.getString(rst.getColumnIndex("mlocalizacao"));
				StrMovProduto = rst.getString(rst.getColumnIndex("mproduto"));
				StrMovLote = rst.getString(rst.getColumnIndex("mlote"));
				StrMovFase = rst.getString(rst.getColumnIndex("mfase"));
				StrMovAuto = rst.getString(rst.getColumnIndex("mauto"));
				StrMovSeccao = rst.getString(rst.getColumnIndex("mseccao"));
				StrMovVendedor = rst.getString(rst.getColumnIndex("mvendedor"));
				StrMovOutUni = rst.getString(rst.getColumnIndex("moutuni"));
				
				
				// The work reference is reported only for ids of exactly 10 characters; ids of
				// other lengths are not checked here.
				if (StrMovID.trim().length()>0) {
					// StrObraCod -> StrMovID
					if (StrMovID.trim().length()==10) {
						if (StrObraCod==null) {
							strMarcarRegisto.append("Obra:" + StrMovID + "\r\n");
							bloquear = true;
						}
					}
				}
					
				// Same pattern for each reference: a non-empty stored value whose lookup came back
				// null appends "Label:value" and a line break and marks the row. Example:
				// warehouse "A1" missing gives "Armazém:A1".
				if (StrMovArmazem.trim().length()>0) {
					// StrArmazemCod -> StrMovArmazem
					if (StrArmazemCod==null) {
						strMarcarRegisto.append("Armazém:" + StrMovArmazem + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovLocalizacao.trim().length()>0) {
					// StrLocalizacaoCod -> StrMovLocalizacao
					if (StrLocalizacaoCod==null) {
						strMarcarRegisto.append("Localização:" + StrMovLocalizacao + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovProduto.trim().length()>0) {
					// StrProdutoCod -> StrMovProduto
					if (StrProdutoCod==null) {
						strMarcarRegisto.append("Produto:" + StrMovProduto + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovLote.trim().length()>0) {
					// StrLoteCod -> StrMovLote
					if (StrLoteCod==null) {
						strMarcarRegisto.append("Lote:" + StrMovLote + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovFase.trim().length()>0) {
					// StrFaseCod -> StrMovFase
					if (StrFaseCod==null) {
						strMarcarRegisto.append("Fase da Obra:" + StrMovFase + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovAuto.trim().length()>0) {
					// StrAutoCod -> StrMovAuto
					if (StrAutoCod==null) {
						strMarcarRegisto.append("Auto da Obra:" + StrMovAuto + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovSeccao.trim().length()>0) {
					// StrSeccaoCod -> StrMovSeccao
					if (StrSeccaoCod==null) {
						strMarcarRegisto.append("Secção da Obra:" + StrMovSeccao + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovVendedor.trim().length()>0) {
					// StrVendedorCod -> StrMovVendedor
					if (StrVendedorCod==null) {
						strMarcarRegisto.append("Vendedor:" + StrMovVendedor + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMovOutUni.trim().length()>0) {
					// StrTabUnidadesCod -> StrMovOutUni
					if (StrTabUnidadesCod==null) {
						strMarcarRegisto.append("O.Unidade:" + StrMovOutUni + "\r\n");
						bloquear = true;
					}
				}
				
				if (strMarcarRegisto.length()>0) {
					StrMensagem.append(strMarcarRegisto);
				}
				
				// The block mark goes on the ObrasServicos row whose id matches the movement's id,
				// carrying only this row's problem lines.
				if (bloquear) {
					updateValues = new ContentValues();
					updateValues.put("BLOQUEADO", bloqueado);
					updateValues.put("RELATINC", strMarcarRegisto.toString());
	
					dbObras.Database().update("ObrasServicos", updateValues, "id=?", new String[]{String.valueOf(StrMovID)}); // Marca as Obras e Serviços
				}
			}
			rst.close();
		}
		
		

		/** Registos **/
		StrSQL="Select ObrasServicos.NumRegisto as NumRegisto, Clientes.Codigo as ClientesCodigo, TabVendedor.Codigo as VendedorCodigo, "
			+ " TabTipoObra.Codigo as TipoObraCodigo, TabMaquinas.Codigo as MaquinaCodigo, TabEstadosObras.Codigo as EstadoCodigo, TabResponsaveis.Codigo as ResponsavelCodigo, "
			+ " ifnull(ObrasServicos.Cliente,'') as mcliente, ifnull(ObrasServicos.Vendedor,'') as mVendedor, ifnull(ObrasServicos.TipoObra,'') as mtipoobra, "
			+ " ifnull(ObrasServicos.Maquina,'') as mmaquina, ifnull(ObrasServicos.Estado,'') as mestado, ifnull(ObrasServicos.Responsavel,'') as mresponsavel  "
			+ " from ObrasServicos "
			+ " Left Outer Join Clientes on Clientes.Codigo=ObrasServicos.Cliente "
			+ " Left Outer Join TabVendedor on TabVendedor.Codigo=ObrasServicos.Vendedor "
			+ " Left Outer Join TabTipoObra on TabTipoObra.Codigo=ObrasServicos.TipoObra "
			+ " Left Outer Join TabMaquinas on TabMaquinas.Codigo=ObrasServicos.Maquina "
			+ " Left Outer Join TabEstadosObras on TabEstadosObras.Codigo=ObrasServicos.Estado "
			+ " Left Outer Join TabResponsaveis on TabResponsaveis.Codigo=ObrasServicos.Responsavel "
			+ " Where ifnull(ObrasServicos.RegistoLocal,0)=1 and (Clientes.Codigo is null or VendedorCodigo is null or TipoObraCodigo is null or MaquinaCodigo is null or EstadoCodigo is null or ResponsavelCodigo is null) ";
		rst2 = dbObras.Database().rawQuery(StrSQL, null);
		
		if (rst2!=null) {
			while (rst2.moveToNext()) {
				strMarcarRegisto = new StringBuilder();
				bloquear = false;

				
				// Updates in this pass key on NumRegisto because local works are matched by record
				// number rather than by id.
				StrNumRegisto = String.valueOf(rst2.getInt(rst2.getColumnIndex("NumRegisto")));
				StrClientesCod = rst2.getString(rst2.getColumnIndex("ClientesCodigo"));
				StrVendedorCod = rst2.getString(rst2.getColumnIndex("VendedorCodigo"));
				StrTipoObraCod = rst2.getString(rst2.getColumnIndex("TipoObraCodigo"));
				StrMaquinaCod = rst2.getString(rst2.getColumnIndex("MaquinaCodigo"));
				StrEstadoCod = rst2.getString(rst2.getColumnIndex("EstadoCodigo"));
				StrResponsavelCod = rst2.getString(rst2.getColumnIndex("ResponsavelCodigo"));
				
				StrMoviCliente = rst2.getString(rst2.getColumnIndex("mcliente"));
				StrMoviVendedor = rst2.getString(rst2.getColumnIndex("mVendedor"));
				StrMoviTipoObra = rst2.getString(rst2.getColumnIndex("mtipoobra"));
				StrMoviMaquina = rst2.getString(rst2.getColumnIndex("mmaquina"));
				StrMoviEstado = rst2.getString(rst2.getColumnIndex("mestado"));
				StrMoviResponsavel = rst2.getString(rst2.getColumnIndex("mresponsavel"));
				
				
				if (StrMoviCliente.trim().length()>0) {
					// StrClientesCod -> StrMoviCliente
					if (StrClientesCod==null) {
						strMarcarRegisto.append("Cliente:" + StrMoviCliente + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviVendedor.trim().length()>0) {
					// StrVendedorCod -> StrMoviVendedor
					if (StrVendedorCod==null) {
						strMarcarRegisto.append("Vendedor:" + StrMoviVendedor + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviTipoObra.trim().length()>0) {
					// StrTipoObraCod -> StrMoviTipoObra
					if (StrTipoObraCod==null) {
						strMarcarRegisto.append("Tipo de Obra:" + StrMoviTipoObra + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviMaquina.trim().length()>0) {
					// StrMaquinaCod -> StrMoviMaquina
					if (StrMaquinaCod==null) {
						strMarcarRegisto.append("Máquina:" + StrMoviMaquina + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviEstado.trim().length()>0) {
					// StrEstadoCod -> StrMoviEstado
					if (StrEstadoCod==null) {
						strMarcarRegisto.append("Estado:" + StrMoviEstado + "\r\n");
						bloquear = true;
					}
				}
				
				if (StrMoviResponsavel.trim().length()>0) {
					// StrResponsavelCod -> StrMoviResponsavel
					if (StrResponsavelCod==null) {
						strMarcarRegisto.append("Responsável:" + StrMoviResponsavel + "\r\n");
						bloquear = true;
					}
				}
				
				if (strMarcarRegisto.length()>0) {
					StrMensagem.append(strMarcarRegisto);
				}
				
				if (bloquear) {
					updateValues = new ContentValues();
					updateValues.put("BLOQUEADO", bloqueado);
					updateValues.put("RELATINC", strMarcarRegisto.toString());
	
					dbObras.Database().update("ObrasServicos", updateValues, "NumRegisto=?", new String[]{StrNumRegisto}); // Marca registo
				}
			}
			rst2.close();
		}
		
		
		
		/** Ações **/
		StrSQL="Select MovAcoes.id as id, TabAcoes.Codigo as AcaoCodigo, MovAcoes.Acao as mAcao "
			+ " from MovAcoes "
			+ " Left Outer Join TabAcoes on TabAcoes.Codigo=MovAcoes.Acao "
			+ " Where (TabAcoes.Codigo is null )";
		rst2 = dbObras.Database().rawQuery(StrSQL, null);
		
		if (rst2!=null) {
			while (rst2.moveToNext()) {
				strMarcarRegisto = new StringBuilder();
				bloquear = false;
				
				
				StrMovID = rst2.getString(rst2.getColumnIndex("id"));
				StrAutoCod = rst2.getString(rst2.getColumnIndex("AcaoCodigo"));
				StrMovAuto = rst2.getString(rst2.getColumnIndex("mAcao"));
				
				
				if (StrMovAuto.trim().length()>0) {
					// StrAutoCod -> StrMovAuto
					if (StrAutoCod==null) {
						strMarcarRegisto.append("Ação:" + StrMovAuto + "\r\n");
						bloquear = true;
					}
				}
				
				if (strMarcarRegisto.length()>0) {
					StrMensagem.append(strMarcarRegisto);
				}
				
				if (bloquear) {
					updateValues = new ContentValues();
					updateValues.put("BLOQUEADO", bloqueado);
					updateValues.put("RELATINC", strMarcarRegisto.toString());
	
					dbObras.Database().update("ObrasServicos", updateValues, "id=?", new String[]{StrMovID}); // Marca as Obras e Serviços
				}
			}
			rst2.close();
		}
		
		
		return StrMensagem.toString();
	}

	private void printGuiaServer() {
		// Tipo de Documento e Número da Guia
		String StrTipoDoc=MainMod.config_ExportVendedores.LastGuiaTipo;
		String StrNumero=MainMod.config_ExportVendedores.LastGuiaNum;
		String StrAno=MainMod.config_ExportVendedores.LastGuiaAno;
		String dt;
		DB_Empresa dbEmp;
		Cursor rst=null;
		int i=0;
		
		dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		try {
			dbEmp.open();	 // Abre a base de Dados e tabelas
			
			rst = dbEmp.Database().rawQuery("Select count(NumRegisto) as Contagem from MovProduto Where Tipo=? and Numero=? and Ano=? and Estado='N'", new String[] {StrTipoDoc,StrNumero,StrAno});
			if (rst.moveToNext()) {
				i = rst.getInt(rst.getColumnIndex("Contagem"));
			}
			rst.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (dbEmp.Database().isOpen()) {
				dbEmp.close();
			}
		}
		
		
		if (i==0) {
			// Info
			Alert al = new Alert(mctx);
			al.ShowInfoAlert("Atenção:", "A Impressão da guia não é possível por a mesma não se encontrar no equipamento ou se encontrar no estado anulado!", "Ok");
		}
		else {
			// MainMod.PodeImprimirDoc must allow the document type before the progress dialog
			// opens; the print then splits by printer model as elsewhere.
			if (MainMod.PodeImprimirDoc(mctx, StrTipoDoc, true)) {
				m_pgDialog = ProgressDialog.show(mctx, "Imprimindo !", "", true);	 // Animação
			
				if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument) {
					ImprimePDF imprimepdf = new ImprimePDF(mctx,m_pgDialog);
					imprimepdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
				 		public void onImprimiu(String Resultado, String FileName) {
				 			m_pgDialog.dismiss();
				 			if (Resultado.trim().length()>0) {
				 				VibraSounds.Play_Fail(mctx);
								Alert al = new Alert(mctx);
								al.ShowInfoAlert("Atenção", Resultado, "OK");
				 			}
				 			else {
				        		Funcoes.void_SendPDF2App((android.app.Activity) mctx, "com.happy2print.premium", FileName);
							}
					 	}
					});
			    	dt="";
			    	// The guide is printed as an ordinary invoice-type document, with 0, an empty
			    	// string and two empty strings for the remaining arguments.
			    	imprimepdf.ImprimeFatura(StrTipoDoc, StrNumero, StrAno, 0, "", dt, dt);
				}
				else {
					if (Funcoes.CheckBluetoothEnabled((android.app.Activity) mctx)) {
						dt="";
						ImprimeDocs imprime = new ImprimeDocs(mctx,m_pgDialog);
						imprime.ImprimeFaturacao(StrTipoDoc, StrNumero, StrAno, 0, "", dt, dt);
						imprime.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
					 		public void onImprimiu(String Resultado) {
					 			m_pgDialog.dismiss();
					 		}
					 	});
					}
					else {Funcoes.TostaBluetooth(mctx,m_pgDialog);}
				}
			}
		}
	}

    private void CancelSyncEventos() {
    	// Cancela o lançamento do Serviço de Sincronização Automática de Eventos ao Server
    	Intent i = new Intent(mctx, CEventosNotify.class);
    	mctx.stopService(i);
    }

    private void SetSyncEventos() {
    	// Coloca em funcionamento o Serviço de Sincronização Automática de Eventos ao Server
    	try {
	        // Starts the events service only if it is not already running, so calling this on
	        // every reload does not start a second one. Errors are printed and ignored.
	        if (!Funcoes.boolean_isServiceRunning(mctx, CEventosNotify.class)) {
				// Se Eventos NÃO estiver em execução -> inicializa a verificação e sincronização
				Intent i = new Intent(mctx, CEventosNotify.class);
				mctx.startService(i);
	        }
    	}
    	catch(Exception ex) {ex.printStackTrace();}
    }

	private class Verifica_AVendedorPodeImportar_Reforco extends AsyncTask<Void, Void, Integer> {
		/**
		 * Top-up permission check: the same server call as the full import, but on approval it
		 * first builds and uploads a database of sold quantities, whose name ImportaDados_Reforco
		 * then sends to the server.
		 */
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

			// Sets the process-wide http.keepAlive property to false so each SOAP call opens a
			// fresh connection.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// Allows up to 600000 ms (10 minutes) for the permission call.
			HttpTransportSE transporte = new HttpTransportSE(SOAP_ADDRESS, 600000);

			int Ret = -1;

			try {
				String URIACCAO = "http://tempuri.org/IAndroidImport/AWVendedor_PodeImportar";
				transporte.call(URIACCAO, envelope);

				String ResultSOAP = envelope.getResponse().toString();

				// Reply prefixes, compared in lower case: "exp_" is an error (-1), "ex0_" is a
				// refusal (2), "ex1_" needs user confirmation (1), and anything else is permission
				// (0). A ConnectException maps to a fixed settings message.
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

			if (Ret == 0) {
				// Gera a base de dados com as quantidades vendidas e envia-a para o servidor
				mDBVendasName = ("VEN_" + MainMod.DB_EmpresaName.substring(0, MainMod.DB_EmpresaName.length() - 4) + Funcoes.string_getCurrentDateTime()).replace(" ", "").replace(":", "");
				DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				DB_EnviaVendas dbVendas = new DB_EnviaVendas(mctx, mDBVendasName);

				try {
					dbEmpresa.open();
					dbVendas.open();

					// Sold quantity is QuantIni minus QuantExiste, and only non-zero rows are
					// copied. Example: initial 10, existing 7 copies 3; 10 and 10 is skipped; a
					// negative result is copied too.
					Cursor mCursor = dbEmpresa.Database().rawQuery("select Codigo, Armazem , Localizacao, Lote, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, "
							+ "Comprimento, Fornece, QuantIni - QuantExiste as QuantVendida from ProdutosExistencias ", null);

					while (mCursor.moveToNext()) {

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
					// Any failure from here on sets Ret to -1, so
					// ImportaDados_Reforco does not run without the upload.
					mCursor.close();
					
					// Faz o envio do Invent\u00E1rio para o Servidor
					if (!sendDatabaseInv(mDBVendasName)) {
						Ret = -1;
					}
					
				} catch (Exception oe) {
					lastErrorMsg = oe.getMessage();
					Ret = -1;
				} finally {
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
		 * Uploads the file in chunks. The result is true only when every chunk is accepted; a
		 * server message that stops the upload is left in lastErrorMsg and gives false. The local
		 * file is deleted in every case.
		 */
		private boolean sendDatabaseInv(String pFileName) {

			boolean Ret = false;
			// KillFile runs first so a server file with the same name does not collect the new
			// chunks as well.
			ServiceConnect serviceConn = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);

			serviceConn.KillFile(pFileName);

			try {
				File file = new File(mctx.getApplicationInfo().dataDir + "/databases/" + pFileName);
				byte[] byteData;

				// The buffer is the smaller of the chunk size and the file length. Example: chunk
				// size 65536 and a 150000-byte file give reads of 65536, 65536 and 18928 bytes,
				// each sent with its running offset.
				if (file.length() > MainMod.FileGet_ChunkSize) {
					byteData = new byte[MainMod.FileGet_ChunkSize];
				} else {
					byteData = new byte[(int) file.length()];
				}

				FileInputStream stream = new FileInputStream(file);
				long position = 0;

				try {
					while (true) {
						long br = stream.read(byteData);
						if (br == -1) {
							break;
						}

						lastErrorMsg = serviceConn.SendFileChuk(pFileName, position, br, byteData);
						position += br;

						// The server answers each chunk with text. Anything longer than one
						// character after trimming is treated as an error and stops the loop, and
						// the same test decides the return value.
						if (lastErrorMsg.trim().length() > 1) {
							break;
						}
					}
				} finally {
					stream.close();
				}
				Ret = lastErrorMsg.trim().length() <= 1;

			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				Ret = false;
			}

			// Limpa o ficheiro criado no DeviCE
			File file = new File(mctx.getApplicationInfo().dataDir + "/databases/" + pFileName);

			try {
				file.delete();
			} catch (Exception e) {
			}

			return Ret;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer Res) {

			// Message filtering happens once here, before any branch shows lastErrorMsg.
			lastErrorMsg = MainMod.FiltraMsgExcep(lastErrorMsg);

			// 0 dismisses the wait dialog and starts the download task. 1 keeps the dialog up
			// until the user answers, and "Continuar" starts it too. 2 shows the server's refusal
			// text. -1 shows the generic server error plus the message.
			if (Res == 0) {
				this.dialog.dismiss();
				new ImportaDados_Reforco(mDBVendasName).execute();

			} else if (Res == 1) {// Pede confirma\u00E7\u00E3o ao utilizador para continuar

				Alert dlgAlert = new Alert(mctx);
				dlgAlert.Show2ButtonAlert("Aten\u00E7\u00E3o!", lastErrorMsg, "Continuar", "Cancelar");

				dlgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context contexto, int ModoAlerta, String TipoMensagem, String mensagem, String parametros) {
						if (ModoAlerta == 1) {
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

				dlgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {

					@Override
					public void RetAlert(Context contexto, int ModoAlerta, String TipoMensagem, String mensagem, String parametros) {
					}
				});
			}
			super.onPostExecute(Res);
		}

	}

	private class Verifica_AVendedorPodeImportar extends AsyncTask<Void, Void, Integer> {
		/**
		 * Same server permission call as the top-up variant, with no sales database; approval
		 * starts ImportaDados.
		 */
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

			// Same outcome mapping as the top-up variant, except that both paths to approval start
			// ImportaDados.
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
	 *
	 * Reads the active company's configuration into the MainMod globals. The fields keep the
	 * results, such as the name, guide text, seller text and image count.
	 */
	private class LoadDados extends AsyncTask<Void,  Void, Void> {
		
		private ProgressDialog pgDial;
		/**
		 * Starts false and is reset in ActDados: true whenever no active Configura row was read,
		 * including when the config database could not be opened.
		 */
		private boolean mNaoExistemEmpresas = false;
		private boolean mJaImportouEmpresa 	= false;
		private String  mNomeEmpresa 		= "";
		private String  mtxtGuia 			= "";
		private String  mtxtVendedor 		= "";
		private int mTemImagens = 0;

		/**
		 * False only from ChamadaEnviaMovsToSQL; it suppresses just the outdated-version warning
		 * after a send.
		 */
		private boolean mcontrolaver;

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
			// Non-cancellable so the user cannot act on the menu while the globals are being
			// replaced in the background.
			pgDial.show();

			// Se o servi\u00E7o de Eventos est\u00E1 a correr, cancela a sincroniza\u00E7\u00E3o
			if (Funcoes.boolean_isServiceRunning(mctx, CEventosNotify.class)) {
				CancelSyncEventos();
			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// All database reads run off the UI thread; onPostExecute then applies the results to
			// the views.
			ActDados();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			GetDevK k = new GetDevK();
			k.execute(getApplicationContext());
			pgDial.dismiss();
			// The header texts come from the fields ActDados filled, so they are empty strings
			// when no company was read.
			txtEmpresa.setText(mNomeEmpresa);
			txtGuia.setText(mtxtGuia);
			txtVendedor.setText(mtxtVendedor);
			
			String UltRelAtrib=SaveSettings.getStringSetting(mctx, "UltRelAtrib","");
			String UltRelAtribData=SaveSettings.getStringSetting(mctx, "UltRelAtribData","");
			
			
			
			if (UltRelAtrib.length()>0){
				butImpRelAtrib.setText("Imprimir relatório de passagem de atribuições incompletas\n"+UltRelAtribData);
				lo_RelatorioAtrib.setVisibility(View.VISIBLE);
				
			}else{
				lo_RelatorioAtrib.setVisibility(View.GONE);
			}
			
			// The tobacco button is shown only when Tbc_Config's ActivaTabaco is 1, and then
			// enabled only when invoicing is.
			if (MainMod.config_ActivaTabaco== 1)
				butTabaco.setVisibility(View.VISIBLE);
			else
				butTabaco.setVisibility(View.GONE);
			
			if (MainMod.config_Servicos == 1)
				lo_Servicos.setVisibility(View.VISIBLE); 
			else
				lo_Servicos.setVisibility(View.GONE); 
						
			// Locked state (-1) leaves only the import group; otherwise the three main groups
			// show, services follow config_Servicos, and the images group needs both images
			// present and image import on.
			if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1){
				lo_BotoesImportarDados.setVisibility(View.VISIBLE);
				lo_Botoes1.setVisibility(View.GONE);
				lo_Botoes2.setVisibility(View.GONE);
				lo_Botoes3.setVisibility(View.GONE);
				lo_Botoes11.setVisibility(View.GONE);
				lo_Servicos.setVisibility(View.GONE);
			}else{
				lo_BotoesImportarDados.setVisibility(View.GONE);
				lo_Botoes1.setVisibility(View.VISIBLE);
				lo_Botoes2.setVisibility(View.VISIBLE);
				lo_Botoes3.setVisibility(View.VISIBLE);
				
				if (MainMod.config_Servicos == 1)
					lo_Servicos.setVisibility(View.VISIBLE);
				
				if (mTemImagens>0){
					if (MainMod.config_ImportaImagens==1)
						lo_Botoes11.setVisibility(View.VISIBLE);
					else
						lo_Botoes11.setVisibility(View.GONE);
				}else{
					lo_Botoes11.setVisibility(View.GONE);
				}
			}
			// Each button's enabled state comes from its Acc_ permission flag converted to
			// boolean; events depend on config_Servicos and tobacco mirrors invoicing.
			butFaturacao.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Fact));
			butEncomendas.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Enc));
			butRecibos.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Rec));
			butClientes.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Fic));
			but2Vias.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_SegVia));
			butListagens.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_ListDiv));
			butReembolsoVolta.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Volta));
			butEventos.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_Servicos));
			butTabaco.setEnabled(butFaturacao.isEnabled());
			//Actualiza a app
			updClient.InitUpdateClient(((Activity)mctx), MainMod.WS_Service_ServerAddress , MainMod.WS_Service_SQLServer, MainMod.WS_Service_SQLLogin,
											MainMod.WS_Service_SQLPassword , MainMod.WS_Service_SQLDataBase, appname,apppackage,appversion);

			//Verifica se esta e a versão mais recente
			if (mcontrolaver && !MainMod.CheckLastVersion())
			 {
				// Shown only when mcontrolaver is true and MainMod.CheckLastVersion reports an
				// older version.
				new Alert(mctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning,"Ok");
			 }
			
			// With no company configured, the company screen opens and the return skips the
			// Bluetooth check, the events restart and the auto-open of events. A configured but
			// inactive company gets a welcome alert first; a company without data starts the
			// import flow.
			if (!MainMod.ExisteEmpresaConfig(mctx)){
				final Intent intent = new Intent(mctx, frmSelEmpresa.class);
 	            startActivityForResult(intent, MainMod.FRMSELEMPRESAS);	
 	            return;
			} else  if (mNaoExistemEmpresas){
				Alert alert=new Alert(mctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {					
					@Override
					public void RetAlert(Context ctx, int id, String par1, String par2, String par3) {
						final Intent intent = new Intent(mctx, frmSelEmpresa.class);
		 	            startActivityForResult(intent, MainMod.FRMSELEMPRESAS);										
					}
				});
				alert.ShowInfoAlert("Bem Vindo ao AWVendedor Android", "Para começar a trabalhar, crie uma empresa.", "Ok");
			}else if (!MainMod.ExisteEmpresa(mctx)){
				ImportarDadosServidor();
			}
			
			/*Se o tipo da impressora não for PDF Documento,
			 * activa o Bluetooth*/ 
			if (MainMod.config_PrinterModel!=BluetoothPrinter.modPDFDocument){
				// Bluetooth is checked only for physical printers; the PDF model never needs it.
				Funcoes.CheckBluetoothEnabled((Activity)mctx);
			}
			
			SetSyncEventos();
			
			// The events screen opens automatically only when services are active and the activity
			// was started with "abre_eventos".
			if (MainMod.config_Servicos == 1 && abreEventos) {
				Intent myIntent = frmEventos.GetBaseIntent(mctx, false);
				startActivityForResult(myIntent, MainMod.FRMEVENTOS);
			}
		}

		private void ActDados() {
			try {

				// The server parameters are blanked before reading, so if the config database
				// fails or has no active row they stay empty rather than keeping the previous
				// company's values.
				mNaoExistemEmpresas = true;
				mJaImportouEmpresa = false;
				DB_Config dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
				MainMod.WS_Service_ServerAddress = "";
				MainMod.WS_Service_SQLServer = "";
				MainMod.WS_Service_SQLLogin = "";
				MainMod.WS_Service_SQLPassword = "";
				MainMod.WS_Service_SQLDataBase = "";
				MainMod.LastUserSelected = "";
				try {

					dbconfig.open();
					// resseta import de eventos
					try {
						// Clears the ImportandoEventos marker on the active row at every load; any
						// error here is ignored and the load continues.
						ContentValues cv = new ContentValues();
						cv.put("ImportandoEventos", "0");
						dbconfig.Database().update("Configura", cv, "Activo=1", null);
					} catch (Exception e) {
					}
					mNaoExistemEmpresas = false;
					String S_Empresa = "";

					Cursor tabelas = dbconfig.Database().rawQuery("Select NomeEmpresa, ServerAddress, SQLServer, SQLLogin, SQLPassword, SQLDatabase, LastUserSelected, FileName, Utilizador, MaxRegGrelhas, VibraAlertas, TocaAlertas, IFNull(PrinterModel,0) as PrinterModel, IFNull(ImpFatura,0) as ImpFatura, IFNull(ImpRecibo,0) as ImpRecibo, IFNull(ImpEncomenda,0) as ImpEncomenda, SQLServerLic, SQLLoginLic, SQLPasswordLic, IfNull(ImportaImagens,0) as ImportaImagens, IfNull(ImpLote,0) as ImpLote "
							+ ", Acc_Fact, Acc_Enc, Acc_Rec, Acc_Fic, Acc_SegVia, Acc_ListDiv, PesqProTresNiveis "
							+ ", TalaoImpCodBarras, TalaoImpCodBarrasTexto, TalaoImpCodBarrasFormato, LastVersion, PermiteTransfExistencia "
							+ ", ImgSize, FontSize,ImpLote_DtValidade, ImpReciboDisc, IfNull(Acc_Volta,0) as Acc_Volta "
							+ " From Configura  where activo=1 ", null);
					// Only the first active row is used. Every company-dependent database name
					// (_Ev, _Ob, _Hm) is derived from its FileName.
					if (tabelas.moveToNext()) {
						S_Empresa = tabelas.getString(tabelas.getColumnIndex("NomeEmpresa"));

						MainMod.WS_Service_ServerAddress = tabelas.getString(tabelas.getColumnIndex("ServerAddress"));
						MainMod.WS_Service_SQLServer = tabelas.getString(tabelas.getColumnIndex("SQLServer"));
						MainMod.WS_Service_SQLLogin = tabelas.getString(tabelas.getColumnIndex("SQLLogin"));
						MainMod.WS_Service_SQLPassword = tabelas.getString(tabelas.getColumnIndex("SQLPassword"));
						MainMod.WS_Service_SQLDataBase = tabelas.getString(tabelas.getColumnIndex("SQLDatabase"));
						MainMod.LastUserSelected = tabelas.getString(tabelas.getColumnIndex("LastUserSelected"));
						MainMod.DB_EmpresaName = tabelas.getString(tabelas.getColumnIndex("FileName"));
						MainMod.DB_EventosName = MainMod.DB_EmpresaName + "_Ev";
						MainMod.DB_ObrasName = MainMod.DB_EmpresaName + "_Ob";
						MainMod.DB_HistMaquinasName = MainMod.DB_EmpresaName + "_Hm";
						VibraSounds.TocaSonsAlerta = tabelas.getInt(tabelas.getColumnIndex("TocaAlertas"));
						VibraSounds.VibraAlerta = tabelas.getInt(tabelas.getColumnIndex("VibraAlertas"));
						MainMod.config_MaxRegGrelhas = tabelas.getInt(tabelas.getColumnIndex("MaxRegGrelhas"));
						MainMod.config_Utilizador = tabelas.getString(tabelas.getColumnIndex("Utilizador"));
						MainMod.config_ImpFatura = tabelas.getInt(tabelas.getColumnIndex("ImpFatura"));
						MainMod.config_ImpRecibo = tabelas.getInt(tabelas.getColumnIndex("ImpRecibo"));
						MainMod.config_ImpReciboDisc = tabelas.getInt(tabelas.getColumnIndex("ImpReciboDisc"));
						MainMod.config_ImpEncomenda = tabelas.getInt(tabelas.getColumnIndex("ImpEncomenda"));
						MainMod.config_PrinterModel = tabelas.getInt(tabelas.getColumnIndex("PrinterModel"));
						MainMod.config_ImpLote = tabelas.getInt(tabelas.getColumnIndex("ImpLote"));
						MainMod.config_ImpLote_DtValidade = tabelas.getInt(tabelas.getColumnIndex("ImpLote_DtValidade"));
						MainMod.WS_Service_SQLServerLIC = tabelas.getString(tabelas.getColumnIndex("SQLServerLic"));
						MainMod.WS_Service_SQLLoginLIC = tabelas.getString(tabelas.getColumnIndex("SQLLoginLic"));
						MainMod.WS_Service_SQLPasswordLIC = tabelas.getString(tabelas.getColumnIndex("SQLPasswordLic"));
						MainMod.config_ImportaImagens = tabelas.getInt(tabelas.getColumnIndex("ImportaImagens"));

						MainMod.Acc_Fact = tabelas.getInt(tabelas.getColumnIndex("Acc_Fact"));
						MainMod.Acc_Enc = tabelas.getInt(tabelas.getColumnIndex("Acc_Enc"));
						MainMod.Acc_Rec = tabelas.getInt(tabelas.getColumnIndex("Acc_Rec"));
						MainMod.Acc_Fic = tabelas.getInt(tabelas.getColumnIndex("Acc_Fic"));
						MainMod.Acc_SegVia = tabelas.getInt(tabelas.getColumnIndex("Acc_SegVia"));
						MainMod.Acc_ListDiv = tabelas.getInt(tabelas.getColumnIndex("Acc_ListDiv"));
						MainMod.PesqProTresNiveis = tabelas.getInt(tabelas.getColumnIndex("PesqProTresNiveis"));

						MainMod.ImpTalaoCodBarras = tabelas.getInt(tabelas.getColumnIndex("TalaoImpCodBarras"));

						MainMod.ImpTalaoCodBarrasTexto = tabelas.getInt(tabelas.getColumnIndex("TalaoImpCodBarrasTexto"));
						MainMod.ImpTalaoCodBarrasFormato = tabelas.getString(tabelas.getColumnIndex("TalaoImpCodBarrasFormato"));

						MainMod.lastVersion = tabelas.getString(tabelas.getColumnIndex("LastVersion"));
						MainMod.PermiteTransfExistencia = tabelas.getInt(tabelas.getColumnIndex("PermiteTransfExistencia"));

						// size for images
						MainMod.config_ImgSize = tabelas.getInt(tabelas.getColumnIndex("ImgSize"));
						// font size
						MainMod.config_FontSize = tabelas.getInt(tabelas.getColumnIndex("FontSize"));
						MainMod.Acc_Volta = tabelas.getInt(tabelas.getColumnIndex("Acc_Volta"));
					} else {
						// não há empresa activa
						mNaoExistemEmpresas = true;
					}
					tabelas.close();

					dbconfig.close();

					// Without a stored company name the header shows server and database joined by
					// a dot, for example "SRV.VENDAS".
					if (S_Empresa.trim().length() == 0) {
						mNomeEmpresa = MainMod.WS_Service_SQLServer + "." + MainMod.WS_Service_SQLDataBase;
					} else {
						mNomeEmpresa = S_Empresa;
					}

					// The shared company handle is closed and cleared so later code reopens the
					// file named in this configuration.
					if (MainMod.dbEmp_IsOpen())// se "dados da empresa" estiverem abertos fecha
					{
						MainMod.dbEmp.close(); // fecha tabelas para reabrir com ligação nova
						MainMod.dbEmp = null;
					}
					// Zero means not set: font size defaults to 1 and image size to 120. These are
					// the values ImportaDados sends as ftSize and imgSize.
					if (MainMod.config_FontSize == 0)
						MainMod.config_FontSize = 1;
					if (MainMod.config_ImgSize == 0)
						MainMod.config_ImgSize = 120;

					MainMod.config_ActivaTabaco = 0;
					// This query and the ConfigObras one below are not wrapped separately, so a
					// missing table jumps to the outer catch and skips the rest of the load,
					// including the config_* LoadDB calls.
					DB_Empresa DBEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					DBEmp.open();
					String S = "Select ActivaTabaco from Tbc_Config ";
					Cursor Res = DBEmp.Database().rawQuery(S, null);
					if (Res != null) {
						if (Res.moveToFirst()) {
							MainMod.config_ActivaTabaco = Res.getInt(Res.getColumnIndex("ActivaTabaco"));
						}
						Res.close();
					}

					// CAE atual
					MainMod.CAEPrinc = "";
					// The main CAE code is read in its own try, so a missing table leaves CAEPrinc
					// empty without stopping the load.
					try {
						String SCAE = "Select Codigo from TabCAE Where CAEPrinc=1";
						Cursor RsCAE = DBEmp.Database().rawQuery(SCAE, null);
						if (RsCAE.moveToNext()) {
							MainMod.CAEPrinc = RsCAE.getString(RsCAE.getColumnIndex("Codigo"));
						}
						RsCAE.close();
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}

					// timeout pagamento mbway
					MainMod.MBWay_Timeout_Pagamento_Secs = 0;
					// The payment timeout depends on the provider: 1 reads the SIBS column, 2 the
					// IFTP column, and any other value, or a read error, leaves 0.
					try {
						String SCAE = "Select Provider,Payment_Timeout_Secs_SIBS,Payment_Timeout_Secs_IFTP from ECU4_EPagamentos_Configura Where Chave=''";
						Cursor RsCAE = DBEmp.Database().rawQuery(SCAE, null);
						if (RsCAE.moveToNext()) {
							int Provider = RsCAE.getInt(RsCAE.getColumnIndex("Provider"));
							if (Provider == 1) {
								MainMod.MBWay_Timeout_Pagamento_Secs = RsCAE.getInt(RsCAE.getColumnIndex("Payment_Timeout_Secs_SIBS"));
							} else if (Provider == 2) {
								MainMod.MBWay_Timeout_Pagamento_Secs = RsCAE.getInt(RsCAE.getColumnIndex("Payment_Timeout_Secs_IFTP"));
							}
						}
						RsCAE.close();
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}

					// máquina obrigatória
					MainMod.config_MaquinaObrigatorio = 0;
					Res = DBEmp.Database().rawQuery("Select MaquinaObrigatorio from ConfigObras ", null);
					if (Res != null) {
						if (Res.moveToFirst()) {
							MainMod.config_MaquinaObrigatorio = Res.getInt(Res.getColumnIndex("MaquinaObrigatorio"));
						}
						Res.close();
					}

					// verifica se tem servicos
					if (FuncoesDB.Table_Exists(DBEmp, "ObrasMovSer"))
						MainMod.config_Servicos = 1;
					else
						MainMod.config_Servicos = 0;

					// Services are on (config_Servicos 1) only if the company database has an
					// ObrasMovSer table; this drives the services group, the events button and the
					// obras handling during import.
					DBEmp.close();

					// Order matters: config_ExportVendedores must load before UtilConfGeral and
					// Armazem, since they are loaded with its UtilAssoc and Armazem values.
					MainMod.config_ParamGeral.LoadDB(mctx);
					MainMod.config_ParamGeral_OutrosDados.LoadDB(mctx);
					MainMod.config_ExportVendedores.LoadDB(mctx); // le configuração do vendedor
					MainMod.config_UtilConfGeral.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc); // le configuração
					MainMod.config_UtilConfGeral.DocAberto = MainMod.config_UtilConfGeral.DocAberto.trim();
					MainMod.config_SIBS.LoadDB(mctx);
					MainMod.config_Actualiza.LoadDB(mctx);
					MainMod.config_Armazem.LoadDB(mctx, MainMod.config_ExportVendedores.Armazem);
					try {
						// le lista de eventos tabaco
						MainMod.Lista_EventosTabaco = MainMod.config_Tbc_EventType.Lista(mctx);
					} catch (Exception e) {
						Log.e("LoadConfig", e.getMessage(), e);
					}

					// A total-decimals setting of 0 falls back to the general decimal places; the
					// three print flags below are then forced to 1 whatever the database holds.
					if (MainMod.config_ParamGeral.DocCliRapidNumDecTotal == 0) {
						MainMod.config_ParamGeral.DocCliRapidNumDecTotal = MainMod.config_ParamGeral.CasaDec;
					}

					// valores fixos de impressão
					MainMod.config_ParamGeral.DocCliRapidImpCarDescFact = 1;
					MainMod.config_ParamGeral.DocCliRapidImpDefere = 1;
					MainMod.config_ParamGeral.DocCliRapidImpRecS = 1;

					// The guide line is "Guia de Transporte :" followed by type, year "/" number,
					// plus an AT registration line when that code is non-empty. Both are skipped
					// when no guide type is stored.
					S = "";
					try {
						if (MainMod.config_ExportVendedores.LastGuiaTipo.trim().length() > 0) {
							S = "Guia de Transporte : " + MainMod.config_ExportVendedores.LastGuiaTipo + " " + MainMod.config_ExportVendedores.LastGuiaAno + "/"
									+ MainMod.config_ExportVendedores.LastGuiaNum;
						}
						if (MainMod.config_ExportVendedores.LastGuiaATDocCodeID.trim().length() > 0) {
							S += "\nRegisto AT: " + MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mtxtGuia = S;

					// informacao do vendedor
					S = "";
					// The seller line appears only if the seller record loads; the last import
					// date and time are appended when a date is stored.
					CTabVendedor Vend = new CTabVendedor();
					if (Vend.LoadDB(mctx, MainMod.config_ExportVendedores.Vendedor)) {
						S = "Vendedor: [" + Vend.Codigo + "] " + Vend.Descricao;
					}
					if (MainMod.config_ExportVendedores.DataUltExport.trim().length() > 0) {
						S += "\nImportado em " + Funcoes.string_gData(MainMod.config_ExportVendedores.DataUltExport) + " às "
								+ MainMod.config_ExportVendedores.HoraUltExport;
					}
					mtxtVendedor = S;

					// se for a primeira vez que se entra não irá tentar executar o sql para ler o num de imagens
					if (MainMod.DB_EmpresaName.trim().length() != 0) {
						// ler imagens
						DB_Empresa db_emp = null;
						// The image count is read in its own try, so any failure leaves
						// mTemImagens at 0 and hides the images group.
						try {
							try {
								db_emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								db_emp.open();

								Cursor Rs = db_emp.Database().rawQuery("Select Count(NumRegisto) as Contagem from ImgAux", null);
								if (Rs.moveToNext()) {
									mTemImagens = Rs.getInt(Rs.getColumnIndex("Contagem"));
								}
								Rs.close();
							} catch (Exception e) {
							}
						} finally {
							if (db_emp != null) {
								try {
									db_emp.close();
								} catch (Exception e) {
								}
							}
						}

						// cria tabela se não existir
						DB_Empresa S_dbEmp = null;
						// Probes MovProdutoOutrosDados with a count; if the query fails the table
						// is created with this column set. The top-up import later copies into
						// this table by its column names.
						try {
							try {
								S_dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								S_dbEmp.open();

								Cursor Rs = S_dbEmp.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovProdutoOutrosDados", null);
								if (Rs.moveToNext()) {
									Rs.getInt(Rs.getColumnIndex("Contagem"));
								}
								Rs.close();
							} catch (Exception e) {
								// se der erro cria tabela
								try {
									S_dbEmp.ExecSQL("CREATE TABLE MovProdutoOutrosDados (NumRegisto integer primary key autoincrement, Tipo text null COLLATE NOCASE " + ", "
											+ "Numero text null COLLATE NOCASE " + ", " + "Ano text null COLLATE NOCASE " + ", " + "IdentificaMP text null COLLATE NOCASE " + ", "
											+ "DaaDic text null COLLATE NOCASE " + ", " + "Departamento text null COLLATE NOCASE " + ", " + "Programa text null COLLATE NOCASE " + ", "
											+ "Meio text null COLLATE NOCASE " + ", " + "Utilizador text null COLLATE NOCASE " + ", " + "DataSys datetime null  " + ", "
											+ "Saft_SerialNumber text null COLLATE NOCASE " + ", " + "Saft_Reason text null COLLATE NOCASE " + "," + "RegistoServer integer null " + ");");
								} catch (Exception ee) {
								}
							}
						} finally {
							if (S_dbEmp != null) {
								try {
									S_dbEmp.close();
								} catch (Exception e) {
								}
							}
						}

					}

				} catch (Exception e) {
					// Any failure closes the config database if still open and is only printed;
					// the null-to-empty defaults below still run.
					if (dbconfig.Database().isOpen()) {
						dbconfig.close();
					}
					e.printStackTrace();
				}

				// Each warehouse load and header text field that came back null is replaced with
				// an empty string, so later string handling of these fields gets text.
				if (MainMod.config_Armazem.Carga_ArmazemDescricao == null)
					MainMod.config_Armazem.Carga_ArmazemDescricao = "";
				if (MainMod.config_Armazem.Carga_Localizacao == null)
					MainMod.config_Armazem.Carga_Localizacao = "";
				if (MainMod.config_Armazem.Carga_CodPostal == null)
					MainMod.config_Armazem.Carga_CodPostal = "";
				if (MainMod.config_Armazem.Carga_Morada == null)
					MainMod.config_Armazem.Carga_Morada = "";
				if (MainMod.config_Armazem.Carga_Rua == null)
					MainMod.config_Armazem.Carga_Rua = "";
				if (MainMod.config_Armazem.Carga_Policia == null)
					MainMod.config_Armazem.Carga_Policia = "";
				if (MainMod.config_Armazem.Carga_Localidade == null)
					MainMod.config_Armazem.Carga_Localidade = "";
				if (MainMod.config_Armazem.Carga_Distrito == null)
					MainMod.config_Armazem.Carga_Distrito = "";
				if (MainMod.config_Armazem.Carga_Pais == null)
					MainMod.config_Armazem.Carga_Pais = "";
				if (MainMod.config_Armazem.Linha1 == null)
					MainMod.config_Armazem.Linha1 = "";
				if (MainMod.config_Armazem.Linha2 == null)
					MainMod.config_Armazem.Linha2 = "";
				if (MainMod.config_Armazem.Linha3 == null)
					MainMod.config_Armazem.Linha3 = "";
				if (MainMod.config_Armazem.Linha4 == null)
					MainMod.config_Armazem.Linha4 = "";
				if (MainMod.config_Armazem.Linha5 == null)
					MainMod.config_Armazem.Linha5 = "";
				if (MainMod.config_Armazem.Linha6 == null)
					MainMod.config_Armazem.Linha6 = "";
				if (MainMod.config_Armazem.Linha7 == null)
					MainMod.config_Armazem.Linha7 = "";

				// Read from the app settings rather than the config database, so it survives
				// company changes.
				MainMod.UsaScannerCom = SaveSettings.getIntSetting(mctx, "UsaScannerCom", 0);

			} finally {

			}
		}

	}

    public class ImportaDados_Reforco extends AsyncTask<Void, String, Boolean> {

        private ProgressDialog pgdial;
        public Context Ctx;
        private String lastErrorMsg = "";
        private String m_dbVendasName;

        public ImportaDados_Reforco (String pv_dbVendasName)
        {
            // The name of the uploaded sales database, sent so the server can build the top-up
            // against it; it is an empty string when the user continued after an "ex1_" reply.
            m_dbVendasName = pv_dbVendasName;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgdial.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {

            pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);

            // Saved together with isLoading so onConfigurationChanged can keep the orientation
            // while the task runs.
            temporientation = getRequestedOrientation();

            isLoading = true;

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            pgdial.dismiss();

            if (result) {
                new LoadDados().execute();
            } else {
                VibraSounds.Play_Fail(mctx);
                new Alert(mctx).ShowInfoAlert("Atenção", MainMod.FiltraMsgExcep(lastErrorMsg), "Ok").show();
            }
            isLoading = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Connection parameters carry the "i_" prefix, while the user, device and licence
            // parameters do not.
            String prefix = "i_";

            lastErrorMsg = "";

            String _WS_Service_Address = MainMod.WS_Service_ServerAddress;

            String _WS_Service_NameSpace = "http://tempuri.org/";
            String _WS_Service_MethodName = "SQLToSQLite_AWVendedor_Reforco";

            String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_AWVendedor_Reforco";

            SoapObject SOAPRequest = new SoapObject(_WS_Service_NameSpace, _WS_Service_MethodName);

            PropertyInfo VarSoap = new PropertyInfo();
            VarSoap.setName(prefix +"pp"); VarSoap.setValue("SERVICE_PP_PLACEHOLDER"); SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName(prefix+"ser"); VarSoap.setValue(MainMod.WS_Service_SQLServer); SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName(prefix+"db");
            VarSoap.setValue(MainMod.WS_Service_SQLDataBase); SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName(prefix+"l"); VarSoap.setValue(MainMod.WS_Service_SQLLogin);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName(prefix+"p"); VarSoap.setValue(MainMod.WS_Service_SQLPassword);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName("utilizador"); VarSoap.setValue(MainMod.config_Utilizador);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName("deviceid"); VarSoap.setValue(MainMod.Device_ID);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName("dbvendasname"); VarSoap.setValue(m_dbVendasName);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName("licsrv");
            VarSoap.setValue(MainMod.WS_Service_SQLServerLIC);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName("licuid");
            VarSoap.setValue(MainMod.WS_Service_SQLLoginLIC);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName("licpwd");
            VarSoap.setValue(MainMod.WS_Service_SQLPasswordLIC);
            SOAPRequest.addProperty(VarSoap);

            System.setProperty("http.keepAlive", "false");

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(SOAPRequest);

            HttpTransportSE Http_ImportDB;

            try {
                // The top-up allows 2 * 60 * 1000 ms (2 minutes) for the prepare call, against 10
                // minutes for the permission check.
                Http_ImportDB = new HttpTransportSE(_WS_Service_Address, 2 * 60 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            String _Ret;
            long tempLong = 0;
            long fileLength = 0;
            ServiceConnect MYServiceConnects;

            try {

                publishProgress("Preparando dados!");

                Http_ImportDB.call(SOAP_ACTION, soapEnvelope);

                _Ret = soapEnvelope.getResponse().toString();

                if (_Ret.toLowerCase().startsWith("exp_")) {
                    lastErrorMsg = _Ret;
                    return false;
                }

                MYServiceConnects = new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);

                // Polls every 2 s until the server file is ready. An empty reply is an error, one
                // character means still preparing, and a longer reply is "name|length". Example:
                // "t.db|150000" gives name "t.db" and fileLength 150000.
                do {
                    String TR = MYServiceConnects.CheckFile(_Ret);
                    if (TR.length() == 0) {
                        lastErrorMsg = MYServiceConnects.lastErrorMsg;
                        return false;
                    }

                    if (TR.length() > 1) {
                        tempLong = MYServiceConnects.GetFileSize(_Ret);
                        publishProgress("Copiando dados!");

                        _Ret = TR.substring(0, TR.indexOf("|"));
                        fileLength = Funcoes.long_Parse(TR.substring(TR.indexOf("|") + 1));
                        break;
                    }
                    // Deixa a respira, e tenta um pouco mais tarde!
                    Thread.sleep(2000);
                } while (true);

            } catch (ConnectException ex) {
                lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                return false;
            } catch (SocketTimeoutException ex) {
                lastErrorMsg = ex.getMessage();
                return false;
            } catch (SocketException e) {
                lastErrorMsg = e.getMessage();
                return false;
            } catch (Exception ex) {
                lastErrorMsg = ex.getMessage();
                return false;
            }

            try {

                // Ficheiro local onde é gravada a BD de transferência
                File mytempDB = new File(mctx.getApplicationInfo().dataDir + "/databases/" + MainMod.DB_TransfName);

                FileOutputStream saveData = new FileOutputStream(mytempDB);
                String byteArrayasString = "";
                long filePos = 0;
                long bytesRead = 0;
                int retrys = 0;

                long ChunkSize = MainMod.FileGet_ChunkSize;

                // filePos only advances when a chunk arrives, so a reply starting with "exp_"
                // makes the next pass ask for the same range again. retrys is never reset, so it
                // counts failures over the whole download, and the fourth failure ends the import with an error.
                try {
                    while (bytesRead < tempLong)
                    {
                        // The last request is shortened to fit the file. Example: length 150000,
                        // chunk 65536 asks for offsets 0, 65536 and 131072, the last for 18928
                        // bytes.
                        if (filePos + ChunkSize > fileLength)
                            ChunkSize = fileLength - filePos;

                        byteArrayasString = MYServiceConnects.GetFileChuk(_Ret, filePos, ChunkSize);
                        if (!byteArrayasString.trim().startsWith("exp_")){
                            filePos += ChunkSize;
                            byte[] buffer = Base64.decode(byteArrayasString);
                            saveData.write(buffer);
                            bytesRead += buffer.length;
                            // The percentage uses long division before converting. Example: 65536
                            // of 150000 bytes gives 6553600 / 150000 = 43, shown as "43.0%".
                            publishProgress("Copiando dados (" + (double) (100 * bytesRead / tempLong) + "%)");
                        }else{
                            retrys++;
                            if (retrys > 3){
                                lastErrorMsg = byteArrayasString;
                                return false;
                            }
                        }
                    }
                } finally {
                    saveData.close();
                }

                MYServiceConnects.KillFile(_Ret);

                DB_Empresa mydb = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                DB_Transf mydbTransf = new DB_Transf(mctx, MainMod.DB_TransfName);

                try {
                    mydb.open();
                    mydbTransf.open();

                    Cursor cur;
                    String LastGuiaTipo = "";
                    String LastGuiaNum = "";
                    String LastGuiaAno = "";
                    String LastGuiaATDocCodeID = "";

                    cur = mydbTransf.Database().rawQuery("Select LastGuiaTipo, LastGuiaNum, LastGuiaAno, LastGuiaATDocCodeID from ConfiguraExportVendedores", null);
                    // Reads the last guide from the first row of the downloaded configuration;
                    // each value stays empty if the table has no rows, and all of them are written
                    // to every company row with NumRegisto above 0.
                    if (cur.moveToFirst()) {
                        LastGuiaTipo = FuncoesDB.cs(cur, "LastGuiaTipo");
                        LastGuiaNum = FuncoesDB.cs(cur, "LastGuiaNum");
                        LastGuiaAno = FuncoesDB.cs(cur, "LastGuiaAno");
                        LastGuiaATDocCodeID = FuncoesDB.cs(cur, "LastGuiaATDocCodeID");

                    }
                    cur.close();

                    ContentValues args = new ContentValues();

                    args.put("LastGuiaTipo", LastGuiaTipo);
                    args.put("LastGuiaNum", LastGuiaNum);
                    args.put("LastGuiaAno", LastGuiaAno);
                    args.put("LastGuiaATDocCodeID", LastGuiaATDocCodeID);

                    mydb.Database().update("ConfiguraExportVendedores", args, "NumRegisto>?", new String[]{String.valueOf(0)});

                    //Recupera o valor das Existências iniciais
                    String _Codigo;
                    String _Localizacao;
                    String _Lote;
                    String _Estacao;
                    String _Sexo;
                    String _Referencia;
                    String _Modelo;
                    String _Cor;
                    String _Tamanho;
                    String _Comprimento;
                    String _Fornece;
                    double _QuantIni;
                    double _ExistNew;

                    // New stock adds the top-up on top of local sales: server initial minus local
                    // initial plus local current. Example: server 20, local initial 10, current 7
                    // (3 sold) gives 17, with QuantIni set to 20. Unknown products are skipped.
                    cur = mydbTransf.Database().rawQuery("Select * from ProdutosExistencias ", null);
                    while (cur.moveToNext()) {

                        _Codigo = FuncoesDB.cs(cur, "Codigo");
                        _Localizacao = FuncoesDB.cs(cur, "Localizacao");
                        _Lote = FuncoesDB.cs(cur, "Lote");
                        _Estacao = FuncoesDB.cs(cur, "Estacao");
                        _Sexo = FuncoesDB.cs(cur, "Sexo");
                        _Referencia = FuncoesDB.cs(cur, "Referencia");
                        _Modelo = FuncoesDB.cs(cur, "Modelo");
                        _Cor = FuncoesDB.cs(cur, "Cor");
                        _Tamanho = FuncoesDB.cs(cur, "Tamanho");
                        _Comprimento = FuncoesDB.cs(cur, "Comprimento");
                        _Fornece = FuncoesDB.cs(cur, "Fornece");
                        _QuantIni = FuncoesDB.cd(cur, "QuantIni");

                        CTabProdutos mydbProdutos = new CTabProdutos();
                        if (mydbProdutos.LoadDB(mctx, _Codigo)) {

                            _ExistNew = _QuantIni - mydbProdutos.get_ExistenciaInicial(_Localizacao, _Lote, _Estacao, _Sexo, _Referencia, _Modelo, _Cor, _Tamanho, _Comprimento, _Fornece);
                            _ExistNew = _ExistNew + mydbProdutos.get_Existencia(_Localizacao, _Lote, _Estacao, _Sexo, _Referencia, _Modelo, _Cor, _Tamanho, _Comprimento, _Fornece);

                            args = new ContentValues();
                            args.put("QuantIni", _QuantIni);
                            args.put("QuantExiste", _ExistNew);

                            // Guardar a entrada da nova existencia
                            mydb.Database().update("ProdutosExistencias", args,
                                    "Codigo=? and Localizacao=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornece=? ",
                                    new String[]{_Codigo, _Localizacao, _Lote, _Estacao, _Sexo, _Referencia, _Modelo, _Cor, _Tamanho, _Comprimento, _Fornece}
                            );
                        }
                    }
                    cur.close();

                    // FASE Final de Importação...!
                    mydbTransf.close();

                    // The in-memory configuration is updated only after the database write
                    // succeeded, so the header and gates see the new guide at the next reload.
                    MainMod.config_ExportVendedores.LastGuiaTipo = LastGuiaTipo;
                    MainMod.config_ExportVendedores.LastGuiaNum = LastGuiaNum;
                    MainMod.config_ExportVendedores.LastGuiaAno = LastGuiaAno;
                    MainMod.config_ExportVendedores.LastGuiaATDocCodeID = LastGuiaATDocCodeID;



                    // ***********************************************
                    // Grava la a informação numa tabela definitiva
                    //
                    // Ver que campos devemos usar (todos menos o NumRegisto)
                    // ***********************************************
                    StringBuilder strMovCliente = new StringBuilder("");
                    StringBuilder strMovProduto = new StringBuilder("");
                    StringBuilder strDadosTransporte = new StringBuilder("");
                    StringBuilder strMovProdutoOutrosDados = new StringBuilder("");
                    StringBuilder strImpostosMovProduto = new StringBuilder("");
                    StringBuilder strImpostosMovTerceiro = new StringBuilder("");
                    String strsql;

                    // The column list comes from the destination table, without NumRegisto
                    // (trimmed, case-insensitive), so the destination assigns its own NumRegisto.
                    // The same names must exist in the matching trfDB table. The names come
                    // from the cursor's columns, so an empty destination table still gives
                    // them.
                    cur = mydb.Database().rawQuery("Select * from MovCliente Limit 1", null);
                    if (cur.getColumnCount() > 0) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strMovCliente.length() > 0)
                                    strMovCliente.append(", ");
                                strMovCliente.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    // Same column-list build as above for each remaining table; a table whose only
                    // column is NumRegisto yields an empty list and its copy is skipped.
                    cur = mydb.Database().rawQuery("Select * from MovProduto Limit 1", null);
                    if (cur.getColumnCount() > 0) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strMovProduto.length() > 0)
                                    strMovProduto.append(", ");
                                strMovProduto.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from DadosTransporte Limit 1", null);
                    if (cur.getColumnCount() > 0) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strDadosTransporte.length() > 0)
                                    strDadosTransporte.append(", ");
                                strDadosTransporte.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from MovProdutoOutrosDados Limit 1", null);
                    if (cur.getColumnCount() > 0) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strMovProdutoOutrosDados.length() > 0) {
                                    strMovProdutoOutrosDados.append(", ");
                                }
                                strMovProdutoOutrosDados.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from ImpostosMovProduto Limit 1", null);
                    if (cur.getColumnCount() > 0) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strImpostosMovProduto.length() > 0) {
                                    strImpostosMovProduto.append(", ");
                                }
                                strImpostosMovProduto.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from ImpostosMovTerceiro Limit 1", null);
                    if (cur.getColumnCount() > 0) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strImpostosMovTerceiro.length() > 0) {
                                    strImpostosMovTerceiro.append(", ");
                                }
                                strImpostosMovTerceiro.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    // Transferir os dados para as tabelas definitivas...
                    mydb.AttachDatabase(MainMod.DB_TransfName, "trfDB");
                    Log.w("DB_Name", MainMod.DB_TransfName);

                    if (strMovCliente.length() > 0) {
                        strsql = "Insert Into MovCliente (" + strMovCliente.toString() + ") Select " + strMovCliente.toString() + " from trfDB.MovCliente";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strMovProduto.length() > 0) {
                        strsql = "Insert Into MovProduto (" + strMovProduto.toString() + ") Select " + strMovProduto.toString() + " from trfDB.MovProduto";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strDadosTransporte.length() > 0) {
                        strsql = "Insert Into DadosTransporte (" + strDadosTransporte.toString() + ") Select " + strDadosTransporte.toString() + " from trfDB.DadosTransporte";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strMovProdutoOutrosDados.length() > 0) {
                        strsql = "Insert Into MovProdutoOutrosDados (" + strMovProdutoOutrosDados.toString() + ") Select " + strMovProdutoOutrosDados.toString() + " from trfDB.MovProdutoOutrosDados";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strImpostosMovProduto.length() > 0) {
                        strsql = "Insert Into ImpostosMovProduto (" + strImpostosMovProduto.toString() + ") Select " + strImpostosMovProduto.toString() + " from trfDB.ImpostosMovProduto";
                        mydb.Database().execSQL(strsql);
                    }

                    if (strImpostosMovTerceiro.length() > 0) {
                        strsql = "Insert Into ImpostosMovTerceiro (" + strImpostosMovTerceiro.toString() + ") Select " + strImpostosMovTerceiro.toString() + " from trfDB.ImpostosMovTerceiro";
                        mydb.Database().execSQL(strsql);
                    }

                    // Detached before closing so the attachment does not outlive this connection.
                    mydb.Database().execSQL("Detach trfDB");

                    mydb.close();

                } catch (Exception ex) {
                    lastErrorMsg = ex.getMessage();
                    return false;
                }

            } catch (Exception ex) {
                lastErrorMsg = ex.getMessage();
                return false;
            }

            return true;
        }
    }

	// ClassImporta
	public class ImportaDados extends AsyncTask<Void, String, Boolean> {
		public Context Ctx;
		/**
		 * Created in onPreExecute and updated through publishProgress, including the event import
		 * messages forwarded at the end of doInBackground.
		 */
		private ProgressDialog pgdial;
		private String lastErrorMsg = "";
		/**
		 * Filled by MarcaRegistosComTabelasInconsistentes during the obras step; shown as an alert
		 * after a successful import.
		 */
		private String relatInconsist = "";

		@Override
		protected void onProgressUpdate(String... values) {
			pgdial.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The screen stays on for the whole download and rebuild, and the flag is cleared in
			// onPostExecute whatever the result.
			WMenu.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);

			temporientation = WMenu.this.getRequestedOrientation();
			isLoading = true;

			// ////////////////////////////////////////////////////////////////////////////////////////////
			// Vamos garantir que os eventos não arrancam em segundo plano!//
			if (Funcoes.boolean_isServiceRunning(mctx, CEventosNotify.class)) {
				// Events sync is stopped here; the CheckBaseDados and LoadDados that follow the
				// task start it again through SetSyncEventos.
				CancelSyncEventos();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			pgdial.dismiss();
			WMenu.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Both outcomes end in CheckBaseDados: after a failure only once the error alert is
			// closed, after success straight away with the inconsistency alert shown on top.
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
			// Image import flag and the image and font sizes settled in ActDados are sent so the
			// server builds the database to match.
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
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			try {
				// Allows 120000 ms (2 minutes) for the prepare call.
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
				// An "exp_" reply keeps isOk false and skips the download; that reply text becomes
				// the error shown.
				if (sResponse.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = sResponse;
				} else {

					ServiceConnect sc = new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);
					String invoiceFilename;
					String fileGetFull = "";
					long totalFileSize;
					// Same polling contract as the top-up: an empty check result is an error, one
					// character waits 2 s, a longer one ends the wait.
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

					// The shared company handle is closed because the download below writes
					// directly over the company database file.
					if (MainMod.dbEmp_IsOpen()) {
						MainMod.dbEmp.close();
					}
					// //
					invoiceFilename = fileGetFull.substring(0, fileGetFull.indexOf("|"));
					long filesize = Funcoes.long_Parse(fileGetFull.substring(fileGetFull.indexOf("|") + 1));

					String fname;
					fname = mctx.getApplicationInfo().dataDir + "/databases/" + MainMod.DB_EmpresaName;

					try {
						File fDwn = new File(fname);
						FileOutputStream fo = new FileOutputStream(fDwn);

						int totalpartes = 0;
						long chkSize = MainMod.FileGet_ChunkSize;
						long offset = 0;
						long bytesCopiados = 0;

						try {
							while (bytesCopiados < totalFileSize) {
								// Requests shrink to fit the last part of the file, as in the
								// top-up download.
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
									// and the fourth failure ends the import with an error.
									if (totalpartes > 3) {
										lastErrorMsg = chunk64;
										throw new IOException(chunk64);
									}
								} else {
									offset += chkSize;
									// write file
									byte[] chkdata = Base64.decode(chunk64);
									fo.write(chkdata);

									bytesCopiados += chkdata.length;
									// Example: 150000 of 400000 bytes gives 15000000 / 400000 = 37
									// by long division, shown as "37.0%".
									double percent = ((bytesCopiados * 100 / totalFileSize));
									publishProgress("Copiando dados (" + percent + "%)");
								}
							}
						} finally {
							fo.close();
						}

						// ////////////////////////////////////////////
						// Limpar o ficheiro no servidor!
						sc.KillFile(invoiceFilename);

						// //Encrypt! the DB
						try {
							// The freshly downloaded plain file is encrypted with
							// MainMod.Device_ID as the key argument before anything opens it as
							// DB_Empresa.
							FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);
						} catch (IOException e2) {
							throw e2;
						}

						// /Ler a empresa
						DB_Empresa empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						String nomeempresa = "";
						try {
							empresa.open();
							// A failure reading the company name leaves it empty and sets
							// lastErrorMsg, but the import goes on; since isOk is set true later,
							// that message is not shown.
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
						// LastVersion receives the version code built in onCreate, marking the
						// version that made this import.
						values.put("LastVersion", MainMod.Mov_AppVersion);

						dbConfig.Database().update("Configura", values, "activo=1", null);
						dbConfig.close();

						// Limpar as obras
						empresa.open();
						// With ObrasMovSer present, the obras database is rebuilt: sent movements
						// and non-local rows are removed, reference tables are copied from the
						// company database and then dropped there, codes are remapped, and
						// inconsistencies are marked before the file is encrypted.
						if (FuncoesDB.Table_Exists(empresa, "ObrasMovSer")) {
							DB_Obras obras = new DB_Obras(mctx, MainMod.DB_ObrasName);
							obras.open();
							// //Limpar as MovObras antigas, tudo que estiver
							// marcado como Enviado
							try {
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
								obras.Database().execSQL("Delete from ObrasServicos Where ifNull(RegistoLocal,0)=0");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
							// ObrasServicos and TabMaquinas are copied only after their non-local
							// rows are deleted, so locally created rows survive next to the fresh
							// server rows.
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
								obras.Database().execSQL("Delete from TabMaquinas Where ifNull(RegistoLocal,0)=0");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}

							// AndroidImportIDCtrl must be copied before
							// ActualizaMaquinas_e_Obras_NovosCodigos runs, because every remapping
							// pass joins on it.
							FuncoesDB.CopiaTabela(empresa, obras, "AndroidImportIDCtrl", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabMaquinas", false);
							FuncoesDB.CopiaTabela(empresa, obras, "TabResponsaveis", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabSeccoesObra", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabTipoObra", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabAcoes", true);
							FuncoesDB.CopiaTabela(empresa, obras, "TabZonas", true);

							// The works tables are dropped from the company database once copied,
							// so they exist only in the obras database.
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

							// Runs before the inconsistency check so references are tested against
							// the server codes, not the local ones.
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
							// Without services the company's _Ev and _Ob files are deleted; delete
							// errors are only logged.
							MainMod.config_Servicos = 0;

							// Apagar DBs de Serviços
							File fEventos = new File(mctx.getApplicationInfo().dataDir + "/databases/"
									+ MainMod.DB_EmpresaName + "_Ev");
							try {
								fEventos.delete();
							} catch (Exception e4) {
								Log.e("DeleteEmpresa_Eventos", e4.getMessage(), e4);
							}

							File fObras = new File(mctx.getApplicationInfo().dataDir + "/databases/"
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
				// Events are imported only after a successful data import with services on; a
				// failure here turns the whole result into an error.
				if (isOk && MainMod.config_Servicos == 1) {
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
		/**
		 * Holds the events exporter's message; onPostExecute reads its prefix to choose between a
		 * continue prompt and a plain alert.
		 */
		private String mLastErrorMsg = "";
		private boolean mIsToCheck = false;
		private CheckBox mchkTransfere;
		private int mtransfereExist;

		public CheckEventos(CheckBox chkTransfere, int transfereExist) {
			mchkTransfere = chkTransfere;
			mtransfereExist = transfereExist;
			// Taken from the events button's enabled state, which LoadDados sets from
			// config_Servicos, so events are only checked when services are active.
			mIsToCheck = butEventos.isEnabled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mIsToCheck) {
				// Shown only when checking, and not cancellable, so the user cannot act on the
				// send dialog while events export.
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

				mLastErrorMsg = eventosexp.lastErrorMsg;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (mIsToCheck) {
				pgDial.dismiss();
			}
			if (result == false) {
				// An "exi_" message lets the user continue the send anyway, with the prefix
				// removed. Any other failure shows the message from its fifth character on,
				// dropping a four-character prefix such as "exp_".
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
					b.ShowInfoAlert("Atenção", mLastErrorMsg.substring(4), "OK");
				}

			} else {
				// All events exported, or no check needed, so the send starts with the stored
				// export type and checkbox.
				ChamadaEnviaMovsToSQL(mtransfereExist, mchkTransfere);
			}
		}
	}

}
