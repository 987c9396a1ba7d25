/*
 * An Android screen that gathers filters for a stock-on-hand report: final date, product, group,
 * family, subfamily, seller, ordering and two checkbox flags. It then either opens a preview
 * screen or prints. onCreate picks a layout by display size, reads the user from the intent
 * extras, wires the three buttons and restores both checkboxes from saved settings.
 * ProcessaListagem first checks the date, then builds the same filter values from the controls.
 * For printing it shows a progress dialog, and the dialog is dismissed from the printer's
 * callback.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaExisteStk extends Activity {

	/**
	 * User received through the launching intent; it stays null if the "utilizador" extra is
	 * absent and is passed on to the preview screen.
	 */
	CTabUtilizador m_utilizador;

	Context m_ctx;

	// Set Controles
	Edata edatDataFinal;

	CTabPesqProdutos ctabProduto;

	CTabPesqDefault ctabGrupoPro, ctabFamPro, ctabSubFamPro, ctabVendedor;

	Esel eselOrdenacao;

	ECheckBox chkPortes;

	ECheckBox chkServicos;

	EButton butVer, butImprimir, butCancelar;

	/**
	 * Shared between ProcessaListagem and the print callbacks, which dismiss it once printing
	 * reports back.
	 */
	ProgressDialog m_dialog;

	/**
	 * Set once in onCreate and used only to choose between the two layouts.
	 */
	private boolean bigscr = false;

	/**
	 * Stores the user under the "utilizador" key, which is the same key onCreate looks for when
	 * reading the extras.
	 */
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador util) {
		Intent Frame = new android.content.Intent(ctx,
				frmImpMapaExisteStk.class);
		Bundle param = new Bundle();
		param.putSerializable("utilizador", util);
		Frame.putExtras(param);

		return (Frame);

	}

	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;

		// Set Title
		setTitle("Mapa de Existências em Stock");

		// Both layouts need the same view IDs, because the findViewById casts below run whichever
		// layout was chosen.
		this.bigscr = Funcoes.boolean_IsBigDisplay();
		if (this.bigscr) {
			setContentView(R.layout.frm_imp_mapaexistestk_tab);
		} else {
			setContentView(R.layout.frm_imp_mapaexistestk);
		}

		// Extras trazidos com a INTEN
		Bundle param = getIntent().getExtras();
		// Without extras or without the key, m_utilizador is left null rather than failing here.
		if (param != null) {
			if (param.containsKey("utilizador"))
				m_utilizador = (CTabUtilizador) param
						.getSerializable("utilizador");
		}

		// Set Controles
		// =========================================================
		butVer = (EButton) findViewById(R.id.frmMapaExisteStk_butVer);
		butVer._setAutoResizeImgs(false);
		butVer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// "V" and "I" are the action codes ProcessaListagem compares against; any other
				// string would do nothing beyond the date check.
				ProcessaListagem("V");

			}
		});

		// =========================================================
		butImprimir = (EButton) findViewById(R.id.frmMapaExisteStk_butImprimir);
		butImprimir._setAutoResizeImgs(false);
		butImprimir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ProcessaListagem("I");

			}
		});

		// =========================================================
		butCancelar = (EButton) findViewById(R.id.frmMapaExisteStk_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel closes the screen without producing a report.
				finish();

			}
		});

		// =========================================================
		eselOrdenacao = (Esel) findViewById(R.id.frmMapaExisteStk_eselOrdenacao);
		eselOrdenacao._setTitle("Ordenação dos Produtos", false);
		// Each entry pairs a key with its label, separated by a colon, and each entry ends with a
		// semicolon; the selected key is what _getChave later passes on as the ordering.
		eselOrdenacao._setLista("Codigo:Por Código;Descricao:Por Descrição;");

		edatDataFinal = (Edata) findViewById(R.id.frmMapaExisteStk_edatDataFinal);

		// =========================================================
		ctabProduto = (CTabPesqProdutos) findViewById(R.id.frmMapaExisteStk_ctabProduto);
		ctabProduto._Init(m_ctx, true, false, false);
		ctabProduto
				._setInicialText("Todos os Produtos - Clique para selecionar");

		// =========================================================
		ctabGrupoPro = (CTabPesqDefault) findViewById(R.id.frmMapaExisteStk_ctabGrupoPro);
		// Each lookup is bound to its own table name; the initial text tells the user that nothing
		// selected means all records.
		ctabGrupoPro._Init(m_ctx, "TabGrupoPro", "", false);
		ctabGrupoPro
				._setInicialText("Todos os Grupos - Clique para selecionar");

		// =========================================================
		ctabFamPro = (CTabPesqDefault) findViewById(R.id.frmMapaExisteStk_ctabFamPro);
		ctabFamPro._Init(m_ctx, "TabFamPro", "", false);
		ctabFamPro
				._setInicialText("Todas as Famílias - Clique para selecionar");

		// =========================================================
		ctabSubFamPro = (CTabPesqDefault) findViewById(R.id.frmMapaExisteStk_ctabSubFamPro);
		ctabSubFamPro._Init(m_ctx, "TabSubFamPro", "", false);
		ctabSubFamPro
				._setInicialText("Todas as Subfamílias - Clique para selecionar");

		// =========================================================
		ctabVendedor = (CTabPesqDefault) findViewById(R.id.frmMapaExisteStk_ctabVendedor);
		ctabVendedor._Init(m_ctx, "TabVendedor", "", false);
		ctabVendedor
				._setInicialText("Todos os Vendedores - Clique para selecionar");

		// =========================================================
		chkPortes = (ECheckBox) findViewById(R.id.frmMapaExisteStk_chkPortes);
		chkPortes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores the checked state as an int under the "chkPortes" key on every click, so
				// the choice is kept for the next time the screen opens.
				SaveSettings.setIntSetting(m_ctx, "chkPortes", Funcoes
						.int_BoolToInt(chkPortes.isChecked()));
			}
		});
		// Reads the stored value with a default of 0, so the box starts unchecked the first time.
		chkPortes.setChecked(Funcoes.boolean_IntToBool(SaveSettings
				.getIntSetting(m_ctx, "chkPortes", 0)));

		// =========================================================
		chkServicos = (ECheckBox) findViewById(R.id.frmMapaExisteStk_chkServicos);
		chkServicos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SaveSettings.setIntSetting(m_ctx, "chkServicos", Funcoes
						.int_BoolToInt(chkServicos.isChecked()));
			}
		});
		chkServicos.setChecked(Funcoes.boolean_IntToBool(SaveSettings
				.getIntSetting(m_ctx, "chkServicos", 0)));

		// =========================================================
		edatDataFinal._setDataNow();

		super.onCreate(savedInstanceState);

	}

	private void ProcessaListagem(String Acao) {

		// An empty date in AMD form after trimming stops both actions: the fail sound plays, an
		// alert is shown, and nothing is opened or printed.
		if (edatDataFinal._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção",
					"Tem que selecionar a data final", "OK");
		} else {
			// Ver Listagem
			// ================================================
			if (Acao.equals("V")) {
				// Every filter is read straight from the controls at click time, and the two
				// checkboxes are converted to ints, as in both print paths.
				startActivityForResult(frmImpMapaExisteStkPreview.GetBaseIntent(
								m_ctx,
								m_utilizador,
								edatDataFinal._getDataAMD(),
								ctabProduto._getConteudo().Codigo,
								ctabGrupoPro._getConteudo().Codigo,
								ctabFamPro._getConteudo().Codigo,
								ctabSubFamPro._getConteudo().Codigo,
								ctabVendedor._getConteudo().Codigo,
								eselOrdenacao._getChave(),
								Funcoes.int_BoolToInt(chkPortes.isChecked()),
								Funcoes.int_BoolToInt(chkServicos.isChecked())),
						MainMod.FRMIMPMAPAEXISTESTKPREVIEW);

				// Imprimir Listagem
				// ================================================
			} else if (Acao.equals("I")) {
				// Abre ProgressDialog
				m_dialog = ProgressDialog.show(m_ctx, "Imprimindo!",
						"Aguarde por Favor!", true);

				// Trata a Impressão consoante a Stampante (Bluetooth ou PDF)
				if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
					// PDF
					// ============================================================================

					// Print Doc
					ImprimePDF ImpDoc = new ImprimePDF(m_ctx, m_dialog);
					// The PDF callback dismisses the dialog first. A non-empty error message is
					// then shown as an alert; otherwise the generated file path is handed to an
					// external app package through Funcoes.void_SendPDF2App.
					ImpDoc.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {

						@Override
						public void onImprimiu(String error_msg,
								String pdfFilePath) {
							m_dialog.dismiss();
							// Error msg
							if (error_msg.trim().length() > 0) {
								VibraSounds.Play_Fail(m_ctx);
								new Alert(m_ctx).ShowInfoAlert("Atenção",
										error_msg, "OK");
							} else {
								Funcoes.void_SendPDF2App(
										(Activity) m_ctx,
										"com.happy2print.premium", pdfFilePath);
							}

						}
					});

					// Printing starts only after the listener is registered, so the callback is in
					// place when the result arrives.
					ImpDoc.ImprimeExistencias(edatDataFinal._getDataAMD(),
							ctabProduto._getConteudo().Codigo,
							ctabGrupoPro._getConteudo().Codigo,
							ctabFamPro._getConteudo().Codigo,
							ctabSubFamPro._getConteudo().Codigo,
							ctabVendedor._getConteudo().Codigo,
							eselOrdenacao._getChave(), Funcoes
									.int_BoolToInt(chkPortes.isChecked()),
							Funcoes.int_BoolToInt(chkServicos.isChecked()));

				} else {
					// BT
					// ============================================================================

					// Verifica se o Bluetooth está ligado
					if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
						// Imprime Existencias
						ImprimeDocs Imp = new ImprimeDocs(m_ctx, m_dialog);
						// The Bluetooth callback only dismisses the dialog; error_msg is not shown
						// to the user on this path.
						Imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {

							@Override
							public void onImprimiu(String error_msg) {
								m_dialog.dismiss();
							}

						});

						Imp.ImprimeExistencias(edatDataFinal._getDataAMD(),
								ctabProduto._getConteudo().Codigo,
								ctabGrupoPro._getConteudo().Codigo,
								ctabFamPro._getConteudo().Codigo,
								ctabSubFamPro._getConteudo().Codigo,
								ctabVendedor._getConteudo().Codigo,
								eselOrdenacao._getChave(), Funcoes
										.int_BoolToInt(chkPortes.isChecked()),
								Funcoes.int_BoolToInt(chkServicos.isChecked()));
					} else {
						// With Bluetooth off, no print call is made and no callback will run, so
						// the already shown dialog is passed to TostaBluetooth.
						Funcoes.TostaBluetooth(m_ctx, m_dialog);
					}
				}
			}
		}

	}

}
