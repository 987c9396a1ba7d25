package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Main menu screen. It picks the layout from the "ecra" setting, wires each menu button to its
 * screen and offers the in-app update. Most buttons run the same checks before opening anything.
 */
public class WMenu extends Activity {

	Activity m_activity;

	LinearLayout lo_BotoesImportarDados;
	LinearLayout lo_Botoes1;
	LinearLayout lo_Botoes2;
	LinearLayout lo_Botoes3;
	LinearLayout lo_RelatorioAtrib;
	LinearLayout lo_Botoes11;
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

	private UpdateClient updClient;

	ProgressDialog dialog;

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
	 */
	private static int mnuManutEmpresas = 1;
	private static int mnuImportaDados = 2;
	private static int mnuExportaDados = 3;
	private static int mnuImportaDadosReforco = 4;
	private static int mnuGuiaMan = 5;
	private static int mnuImpGuiaServer = 6;
	private static int mnuQRCode = 7;

	private boolean bigscr = false;

	private boolean isLoading = false;

	private int temporientation = 0;

	private TextView txtEmpresa;
	private TextView txtVendedor;
	private TextView txtGuia;

	private String lastErrorMsg = "";

	Dialog dlg_mnuList;

	Dialog dlg_Envio;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each database is closed in its own try block, so a failure on the first one still lets
		// the second one close. Errors during shutdown are swallowed.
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
		super.onCreate(savedInstanceState);

		mctx = this;

		// Base sizes are reassigned before each conversion, so a recreated activity converts fresh
		// values. It never converts an already converted size a second time.
		MainMod.Densidade_Display = getResources().getDisplayMetrics().density;
		MainMod.BAZ_HeightBig = 60;
		MainMod.BAZ_WidthBig = 70;
		MainMod.BAZ_Height = 60;
		MainMod.BAZ_Width = 70;

		MainMod.BAZ_HeightBig = MainMod.Medidas_Densi(MainMod.BAZ_HeightBig);
		MainMod.BAZ_WidthBig = MainMod.Medidas_Densi(MainMod.BAZ_WidthBig);
		MainMod.BAZ_Height = MainMod.Medidas_Densi(MainMod.BAZ_Height);
		MainMod.BAZ_Width = MainMod.Medidas_Densi(MainMod.BAZ_Width);

		// When permissions are still pending, the rest of onCreate must not run, because no layout
		// has been set yet. Control passes to CheckPermissions and this activity finishes.
		if (MainMod.checkPermissions(mctx).length > 0) {
			Intent intnt = new Intent(mctx, CheckPermissions.class);
			startActivity(intnt);
			finish();
			return;
		}

		Intent in = getIntent();
		// Only the presence of the extra counts; its value is never read.
		if (in.hasExtra("abre_eventos")) {
			abreEventos = true;
		}

		CNotification.createNotificationChannel(this);

		m_activity = this;

		apppackage = mctx.getPackageName();
		appversion = "";

		MainMod.MsgAvisoAlteraClientesServer = false;

		// The static flag makes the SQLCipher native libraries load once per process, however
		// often the menu is recreated. A DB_DeviceID database is opened and then closed in
		// finally, only if it actually opened.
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
			appversion = pi.versionName;

			String version = appversion;
			// The major part is everything before the first dot and the minor part is everything
			// after it. For example, "3.12" gives "3" and "12", and "3.12.1" gives "3" and "12.1".
			// A versionName with no dot makes substring throw, and so does a null one. The catch
			// below then leaves Mov_AppVersion unchanged.
			String majversion = version.substring(0, version.indexOf("."));
			String minversion = version.substring(version.indexOf(".") + 1);

			minversion = Funcoes.string_Zerar(minversion, 4);

			// major (4 digits) + "0000" + minor (4 digits)
			MainMod.Mov_AppVersion = Funcoes.string_Zerar(majversion, 4) + "0000" + minversion;

		} catch (Exception ex) {
			// On any failure the title ends in " - v" with no number.
			appversion = "";
		}

		appname = getResources().getString(R.string.app_name);
		setTitle(appname + " - v" + appversion);

		// -1 marks a setting that could not be parsed. In that case "2" is written back, so later
		// launches read a valid value.
		int tmpEcra = -1;

		try {
			tmpEcra = Integer.valueOf(SaveSettings.getStringSetting(mctx, "ecra", "2"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (tmpEcra == -1) {
			SaveSettings.setStringSetting(mctx, "ecra", "2");
			tmpEcra = 2;
		}
		MainMod.displaySize = tmpEcra;

		// 2 selects the small layout, 0 the normal one and 1 the tablet one, which also sets the
		// big-display flag. Only these three values set a layout.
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

		// Read after SetIsBigDisplay_ so it matches the layout just chosen. It selects the 128 or
		// 64 pixel icons below.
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

		butTabaco = (EButton) findViewById(R.id.WMenu_butTabaco);
		// Automatic image resizing is off because the icon size is chosen explicitly from bigscr.
		butTabaco._setAutoResizeImgs(false);
		if (bigscr) {
			butTabaco.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cigarettes_128, 0, 0);
		} else {
			butTabaco.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cigarettes_64, 0, 0);
		}

		butServicos = (EButton) findViewById(R.id.WMenu_butServicos);
		butServicos._setAutoResizeImgs(false);

		butServicos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guard order shared by the business buttons: an outdated version stops
				// everything, even the import. With no company loaded, the click goes to the
				// server import instead. BloqMovDepoisTransf == -1 blocks new movements after a
				// transfer.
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

				// Events can only open once their database file exists in the app's databases
				// folder. The file is created by an events import.
				if (!new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_EventosName).exists()) {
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
				if (!MainMod.CheckLastVersion()) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}
				// The progress dialog is shown before branching. It is dismissed by the PDF
				// callback, the printer callback, or TostaBluetooth when Bluetooth is off.
				dialog = ProgressDialog.show(mctx, "Imprimindo!", "Aguarde por Favor!", true);
				if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
					ImprimePDF impPDF = new ImprimePDF(mctx, dialog);
					impPDF.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						@Override
						public void onImprimiu(String msgErro, String filepath) {
							dialog.dismiss();
							// Any non-blank message means the PDF failed. Whitespace alone counts
							// as success.
							if (msgErro.trim().length() > 0) {
								VibraSounds.Play_Fail(mctx);
								Alert alert = new Alert(mctx);
								alert.ShowInfoAlert("Atenção", msgErro, "OK");
								return;
							}
							// The generated PDF is handed to this fixed external app package for
							// printing.
							String packageName = "com.happy2print.premium";
							Funcoes.void_SendPDF2App((Activity) mctx, packageName, filepath);
						}
					});
					// Both values default to empty when no report has been stored yet.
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

		butImportarDados = (EButton) findViewById(R.id.WMenu_butImportarDados);
		butImportarDados._setAutoResizeImgs(false);
		// This icon is always the 128 version, whatever the screen size.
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

				// A new dialog is built on every click. The field keeps the latest one so that
				// Cancel dismisses the dialog actually on screen.
				dlg_mnuList = new Dialog(mctx);
				dlg_mnuList.setTitle("Listagens do Vendedor");
				// The title view may not exist on every platform theme, hence the null check.
				TextView title = (TextView) dlg_mnuList.findViewById(android.R.id.title);
				if (title != null) {
					title.setGravity(Gravity.CENTER);
					title.setTextSize(20);
				}
				// Sizes 0 and 1 share the same list layout; only size 2 has its own.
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
						// The associated user is reloaded on every click, so a change to UtilAssoc
						// after an import is picked up.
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
						Intent intnt = frmImpHistoricoMov.GetBaseIntent(mctx, utilizador, "", "");
						startActivityForResult(intnt, MainMod.FRMIMPMAPAPRODUTOSCLIENTE);
					}
				});

				EButton butMnuListCancelar = ((EButton) dlg_mnuList.findViewById(R.id.frmmenuListagens_Cancelar));
				butMnuListCancelar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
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
				Intent intnt = frmFacturaTouch_0.getBaseIntent(mctx);
				startActivityForResult(intnt, MainMod.FRMFACTURATOUCH_0);
			}
		});

		butReembolsoVolta = (EButton) findViewById(R.id.WMenu_butReembolsoVolta);
		// This button opens Dlg_Volta directly, without the version, company or block checks used
		// by the other buttons.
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
				// An update is started only when no documents are open and nothing is waiting to
				// go to the server. Otherwise the reasons are appended one per line to the message
				// from the check.
				VerificaExistenciaMovimentos tmpVerifica = new VerificaExistenciaMovimentos(mctx);
				tmpVerifica.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener() {
					@Override
					public void onVerified(boolean haExistenciasPorEnviar, boolean haDocumentosEmUso, String msgSobreDocumentos) {
						if (!haDocumentosEmUso && !haExistenciasPorEnviar) {
							updClient.BeginUpdate();
						} else {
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

		// Runs after every view and listener is bound, so anything it changes on screen already
		// exists.
		CheckBaseDados();

		vsc._setScrollableListviews(false);
	}

}
