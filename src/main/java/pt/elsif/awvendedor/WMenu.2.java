package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

/**
 * This is the main menu screen. On start it checks the encrypted database, then offers import,
 * top-up, sending and printing through the options menu.
 */
public class WMenu extends Activity {

	private static int mnuManutEmpresas = 1;
	private static int mnuImportaDados = 2;
	private static int mnuExportaDados = 3;
	private static int mnuImportaDadosReforco = 4;
	private static int mnuGuiaMan = 5;
	private static int mnuImpGuiaServer = 6;
	private static int mnuQRCode = 7;
	private Context mctx;
	private boolean bigscr = false;
	private MenuItem mnuImporta;
	private MenuItem mnuImportaReforco;
	private MenuItem mnuExporta;
	private MenuItem mnuGuiaManual;
	private MenuItem mnuTesteQRCode;
	private MenuItem mnuImpGuia;
	private boolean isLoading = false;
	private int temporientation = 0;

	private void CheckBaseDados() {
		DBCrypt dbcrypt = new DBCrypt(mctx);
		dbcrypt.setOnTerminouListener(new DBCrypt.onTerminouListener() {

			@Override
			public void onTerminou(boolean ok, String errormsg) {
				// Both outcomes can lead to LoadDados; a failed open only does so after the user
				// agrees to import new data.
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

	@Override
	public void onBackPressed() {
		Alert alert = new Alert(mctx);
		alert.Show2ButtonAlert("Atenção!", "Confirma a saida da aplicação?",
				"Sim", "Não");
		alert.setOnRetAlertListener(new Alert.RetAlertListener() {

			@Override
			public void RetAlert(Context context, int rst, String bt1,
					String bt2, String bt3) {
				// The activity closes only when the first button (Sim) is chosen; any other answer
				// keeps it open.
				if (rst == 1) {
					finish();
				}

			}

		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// While data loads, the saved orientation is put back on each configuration change, so a
		// rotation cannot restart the activity mid-load.
		if (isLoading) {
			setRequestedOrientation(temporientation);
		}
	}

	// cria menu de opções
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item1 = menu
				.add(1, mnuManutEmpresas, 1, "Manutenção de Empresas");
		// bigscr picks the 64 px icon set over the 48 px one; every item below follows the same
		// rule.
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

	private void ImportarDadosServidor() {
		// An empty or whitespace-only user stops the import before any server contact. A null user
		// would throw here.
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
			// The checks run in a fixed order: service available, then device registration, then
			// pending movements, then confirmation. Each step starts only from the previous one's
			// callback.
			vServ.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {

				@Override
				public void onVerified(boolean isOk) {
					if (isOk) {
						// The listener is attached before Verifica is called in either branch
						// below, so the result is never lost.
						final VerificaDeviceReg verify = new VerificaDeviceReg(mctx);
						verify.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

							@Override
							public void onVerified(boolean isOk, String errorMsg) {
								if (isOk) {
									VerificaExistenciaMovimentos verMovs = new VerificaExistenciaMovimentos(mctx);
									verMovs.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener() {

										@Override
										public void onVerified(boolean isOk, boolean isResult, String errorMsg) {
											// Here isOk set means unsent movements exist, so the
											// import is refused; only when it is not set does the
											// user get asked to confirm the import.
											if (!isOk) {
												Alert dlg = new Alert(mctx);
												dlg.Show2ButtonAlert("Importar Dados", "Confirma a importação dos dados?", "Importar", "Cancelar");
												dlg.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag(){

													@Override
													public void RetAlertWithTag(Context context, int rst, String bt1, String bt2, String bt3, Object tag) {
														if (rst == 1) {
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
						// The device check runs straight away unless there are open service notes,
						// in which case it waits until the user chooses Continuar.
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
	 * Unlike the full import, the stock top-up skips the open-notes warning and the
	 * pending-movements check. It only needs the service and device checks plus a confirmation.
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

	Dialog dlg_Envio;
	
	private void ChamadaEnviaMovsToSQL(int ExportarTipo, CheckBox chkTransfere) {
	
		// chamada para enviar os movimentos
		EnviaMovimentosToSQL sql = new EnviaMovimentosToSQL(mctx, ExportarTipo);
		sql.setOnTerminouListener(new EnviaMovimentosToSQL.onTerminouListener() {

			@Override
			public void onTerminou(boolean ok, String errormsg) {
				// dlg_Envio must already hold a shown dialog before this method runs, because the
				// callback dismisses it unconditionally.
				dlg_Envio.dismiss();
				Alert alert = new Alert(mctx);
				if (ok) {
					
					// Sending is locked either by the company setting or by the user's tick on the
					// transfer checkbox, even when the setting is off.
					if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == 1 || chkTransfere.isChecked()) {						
						// foi enviado tudo corretamente coloco as definições a bloquear o envio
						DB_Empresa dbEmp = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
						dbEmp.open();
						ContentValues cvd = new ContentValues();
						cvd.put("BloqMovDepoisTransf", -1);				
						// A null where clause updates every row of ConfiguraExportVendedores. The
						// in-memory copy below is set to the same -1 so later checks agree with
						// the database.
						dbEmp.Database().update("ConfiguraExportVendedores", cvd, null, null);
						dbEmp.close();
						MainMod.config_ExportVendedores.BloqMovDepoisTransf = -1;
						alert.ShowInfoAlert("Envio dos Dados","Envio dos dados concluído!\r\n"+errormsg, "OK").show();
					}else{
						alert.ShowInfoAlert("Envio dos Dados","Envio dos dados concluído.\r\n"+errormsg, "OK").show();
					}
					// Data is reloaded after every successful send, locked or not.
					new LoadDados(false).execute();

				} else {
					alert.ShowInfoAlert("Atenção", errormsg, "OK").show();
				}

			}

		});
		
		sql.StartEnvio(chkTransfere.isChecked(),true);
	}

}
