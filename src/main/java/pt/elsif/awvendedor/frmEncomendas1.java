/*
 * Shows one customer order being edited: its product lines in a scrolling grid, its totals, and a
 * per-rate IVA summary, with buttons to add, change or delete lines and to close, cancel or leave
 * the order. The caller passes customer code, movement type, order date, delivery date and hour as
 * extras; onCreate loads customer and movement type, builds a Doc from them and loads its lines.
 * Each change ends in a Doc callback (load, delete, values changed, close). Those callbacks run
 * LoadList to refill the grid or LoadTotais to refresh the totals. Editing and closing are done in
 * child activities, and onActivityResult either reloads the document or finishes with the
 * generated document number.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class frmEncomendas1 extends Activity {

	/**
	 * Single wait dialog shared by every long operation: LoadDoc, the three delete paths and
	 * document close all assign it, and LoadList.onPostExecute or the Doc callbacks dismiss it, so
	 * only one of these may run at a time.
	 */
	ProgressDialog m_dlg_aguarde;

	/**
	 * Set once in onCreate from Funcoes.boolean_IsBigDisplay and used to pick grid row sizes and
	 * the wording of the document dialog title.
	 */
	boolean bigscr;
	Context m_ctx;

	ListViewManager lvwLista;
	ListViewManager lvw_IP_Linhas;
	
	EButton butAdicionarProdutos;
	EButton butAltProdutos;
	EButton butEliminarProd;
	EButton butEliminarTudo;
	EButton butTratamentoDoc;
	EButton but_IP_AltQuant;
	EButton but_IP_Fechar;
	EButton but_IP_Pesquisar;
	EButton but_IP_Processar;
	/**
	 * Set to true only by the cancel-document option, so that onDelete finishes the activity
	 * instead of reloading the grid once every line is gone.
	 */
	boolean elidocsai = false;

	CTabPesqTipoMov ctab_IP_TipoMov;
	Edata edatDataMov;
	Edata edat_IP_DataFim;
	Edata edat_IP_DataIni;
	EValor evalDesc1;
	EValor evalDesc2;
	EValor evalDesc3;
	TextView lbl_IP_CodigoCliente;
	TextView lbl_IP_NomeCliente;
	ETextBox txt_IP_NumeroFim;
	ETextBox txt_IP_NumeroIni;
	VerticalScrollView vsv_IP_Main;

	Dialog m_dialog_desclin;
	Dialog m_dialog_impProf;
	Dialog dlg_trataDoc;

	/**
	 * Order being edited; built in onCreate from m_TipoMov, m_datapedido and m_Cliente, and the
	 * source of all lines and totals shown.
	 */
	Doc m_documento;
	CTabTipoMov m_TipoMov;
	CTabClientes m_Cliente;

	/**
	 * Customer and movement-type codes keep "" when the caller omits the extra; the three
	 * date/hour strings below stay null in that case.
	 */
	String m_scliente = "";
	String m_stipomov = "";
	String m_datapedido;
	String m_dataentrega;
	String m_hora;

	TextView txtCliente;
	TextView txtTipoMovimento;
	TextView txtTipoRetencao;
	TextView lblTotalIncide;
	TextView lblTotalDesc;
	TextView lblTotalIva;
	TextView lblTotalImpostos;
	TextView lblValorTotal;
	
	TextView lblIva1;
	TextView lblTaxa1;
	TextView lblDescontos1;
	TextView lblIncidencias1;
	TextView lblMontantes1;
	TextView lblIva2;
	TextView lblTaxa2;
	TextView lblDescontos2;
	TextView lblIncidencias2;
	TextView lblMontantes2;
	TextView lblIva3;
	TextView lblTaxa3;
	TextView lblDescontos3;
	TextView lblIncidencias3;
	TextView lblMontantes3;
	TextView lblIva4;
	TextView lblTaxa4;
	TextView lblDescontos4;
	TextView lblIncidencias4;
	TextView lblMontantes4;
	TextView lblIva5;
	TextView lblTaxa5;
	TextView lblDescontos5;
	TextView lblIncidencias5;
	TextView lblMontantes5;
	TextView lblIva6;
	TextView lblTaxa6;
	TextView lblDescontos6;
	TextView lblIncidencias6;
	TextView lblMontantes6;
	TextView lblTotalIRS;

	public frmEncomendas1() {

	}

	/**
	 * Builds the Intent that opens this screen; the five Bundle keys must match exactly the keys
	 * onCreate reads, or the value is silently left at its default.
	 */
	public static Intent GetBaseIntent(Context ctx, String cliente, String tipomov, String dataPed, String dataEntrega, String hora) {

		Intent i = new Intent(ctx, frmEncomendas1.class);
		Bundle params = new Bundle();
		params.putString("Cliente", cliente);
		params.putString("Tipo", tipomov);
		params.putString("DataPedido", dataPed);
		params.putString("DataEntrega", dataEntrega);
		params.putString("Hora", hora);
		i.putExtras(params);
		return i;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept as a field so the anonymous listeners and the AsyncTask can reach the activity as a
		// Context for dialogs, alerts and Doc calls.
		m_ctx = this;
		setTitle("Encomendas de Clientes");
		bigscr = Funcoes.boolean_IsBigDisplay();

		setContentView(R.layout.frmencomendas1);

		// Extras may be null when the activity is started without GetBaseIntent, so each read is
		// guarded first by the null check and then by containsKey.
		Bundle extras = getIntent().getExtras();

		// ler parametros recebidos
		if (extras != null) {
			if (extras.containsKey("Cliente"))
				m_scliente = extras.getString("Cliente");
			if (extras.containsKey("Tipo"))
				m_stipomov = extras.getString("Tipo");
			if (extras.containsKey("DataPedido"))
				m_datapedido = extras.getString("DataPedido");
			if (extras.containsKey("DataEntrega"))
				m_dataentrega = extras.getString("DataEntrega");
			if (extras.containsKey("Hora"))
				m_hora = extras.getString("Hora");

		}

		// Header totals and the six IVA summary rows (code, rate, discount, incidence, amount)
		// that LoadTotais fills.
		txtTipoRetencao = (TextView) findViewById(R.id.frmEncomendas1_txtTipoRetencao);
		lblTotalIncide = (TextView) findViewById(R.id.frmEncomendas1_lblTotalIncide);
		lblTotalDesc = (TextView) findViewById(R.id.frmEncomendas1_lblTotalDesc);
		lblTotalIva = (TextView) findViewById(R.id.frmEncomendas1_lblTotalIva);
		lblTotalImpostos = (TextView) findViewById(R.id.frmEncomendas1_lblTotalImpostos);
		lblValorTotal = (TextView) findViewById(R.id.frmEncomendas1_lblValorTotal);
		lblIva1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva1);
		lblTaxa1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa1);
		lblDescontos1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos1);
		lblIncidencias1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias1);
		lblMontantes1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes1);
		lblIva2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva2);
		lblTaxa2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa2);
		lblDescontos2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos2);
		lblIncidencias2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias2);
		lblMontantes2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes2);
		lblIva3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva3);
		lblTaxa3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa3);
		lblDescontos3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos3);
		lblIncidencias3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias3);
		lblMontantes3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes3);
		lblIva4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva4);
		lblTaxa4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa4);
		lblDescontos4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos4);
		lblIncidencias4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias4);
		lblMontantes4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes4);
		lblIva5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva5);
		lblTaxa5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa5);
		lblDescontos5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos5);
		lblIncidencias5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias5);
		lblMontantes5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes5);
		lblIva6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva6);
		lblTaxa6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa6);
		lblDescontos6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos6);
		lblIncidencias6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias6);
		lblMontantes6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes6);
		lblTotalIRS = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTotalIRS);

		txtCliente = (TextView) findViewById(R.id.frmEncomendas1_txtCliente);
		txtTipoMovimento = (TextView) findViewById(R.id.frmEncomendas1_txtTipoMovimento);
		lvwLista = (ListViewManager) findViewById(R.id.frmEncomendas1_lvwLista);
		// Big displays get 50-pixel header and rows with text size 20; others get 30 and 16.
		if (bigscr) {
			lvwLista._setCabHeight(50);
			lvwLista._setTextSize(20);
			lvwLista._setRowHeight(50);
		} else {
			lvwLista._setCabHeight(30);
			lvwLista._setTextSize(16);
			lvwLista._setRowHeight(30);
		}
		// NumRegisto is given width 0 and is later made the record ID field and the sort key, so
		// each row carries the line's database record number for the change and delete buttons.
		ListViewColumn col = new ListViewColumn("NumRegisto", "NR", 0,
				0, 4, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Produto", "Produto", 170,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Descricao", "Descrição", 250,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("QuantNormal", "Qty", 100,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Preco", "Preço", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(col);
		col = new ListViewColumn("PercIva", "Iva%", 100,
				1, 2, "", 2);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Desc1", "Desc.1", 100,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Desc2", "Desc.2", 100,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Desc3", "Desc.3", 100,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("DescGeral", "Desc.Geral", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		// IvaTab, Vendedor and Estacao get a left padding of 10 so they stand apart from the
		// numeric column before them.
		col = new ListViewColumn("IvaTab", "Iva Tab.", 90,
				2, 0, "", 0);
		col.paddingLeft = 10;
		lvwLista._addColumn(col);
		col = new ListViewColumn("PrecoVP", "Preço V.P.", 100,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorDesc", "Valor Desc.", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorIva", "Valor Iva", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorLinha", "Valor Linha", 130,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Vendedor", "Vend.", 80,
				2, 0, "", 0);
		col.paddingLeft = 10;
		lvwLista._addColumn(col);
		col = new ListViewColumn("Unidade", "Unid.", 80,
				2, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ObsLinha", "Obs.Linha", 200,
				0, 0, "", 0);
		lvwLista._addColumn(col);

		col = new ListViewColumn("ValorDescGeral", "V.Desc.Geral", 130,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("PrecoAplicado", "Prç.Aplic", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorIliquido", "V.Ilíquido", 130,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("TaxaRet", "Tx.Ret.", 120,
				1, 2, "", 2);
		lvwLista._addColumn(col);
		col = new ListViewColumn("IncRet", "Inc.Ret.", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValRet", "Val.Ret.", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("OutrosImpSujIva", "O.Imp.Suj.Iva", 130,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("IvaOutrosImp", "Iva O.Imp.", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("OutrosImpNaoSujIva", "O.I.n/Suj.Iva", 140,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		// The headers of these seven columns come from configuration, so their captions follow
		// MainMod.config_ParamGeral rather than fixed text.
		col = new ListViewColumn("Estacao",
				MainMod.config_ParamGeral.NomeEstacao, 180,
				0, 0, "", 0);
		col.paddingLeft = 10;
		lvwLista._addColumn(col);
		col = new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo,
				180, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Referencia",
				MainMod.config_ParamGeral.NomeReferencia, 180,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Modelo",
				MainMod.config_ParamGeral.NomeModelo, 180,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 180,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Tamanho",
				MainMod.config_ParamGeral.NomeTamanho, 180,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Comprimento",
				MainMod.config_ParamGeral.NomeComprimento, 180,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Fornecedor", "Fornecedor", 180,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Lote", "Lote", 180,
				0, 0, "", 0);
		lvwLista._addColumn(col);
		// Both date columns pass 1 in the position where the numeric columns pass 2 and text
		// columns pass 0.
		col = new ListViewColumn("DataValidade", "Dt.Validade", 120,
				0, 1, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("DataFabrico", "Dt.Fabrico", 120,
				0, 1, "", 0);
		lvwLista._addColumn(col);

		// The selection stays visible, so the change and delete buttons can read the selected row
		// by index.
		lvwLista._setPermanentSelector(true); // coloca na vista os itens
												// selecionados
		lvwLista._setFieldForRecordID("NumRegisto");
		// Sorting is off, so rows stay in the order LoadList adds them, which is the order of
		// m_documento.getLinhas().
		lvwLista._setSorted(false);
		lvwLista._setSortkey("NumRegisto");
		lvwLista._setCheckBoxes(false);

		butAdicionarProdutos = (EButton) findViewById(R.id.frmEncomendas1_butAdicionarProdutos);
		butAdicionarProdutos._setAutoResizeImgs(false);
		butAltProdutos = (EButton) findViewById(R.id.frmEncomendas1_butAltProdutos);
		butAltProdutos._setAutoResizeImgs(false);
		butEliminarProd = (EButton) findViewById(R.id.frmEncomendas1_butEliminarProd);
		butEliminarProd._setAutoResizeImgs(false);
		butEliminarTudo = (EButton) findViewById(R.id.frmEncomendas1_butEliminarTudo);
		butEliminarTudo._setAutoResizeImgs(false);
		butTratamentoDoc = (EButton) findViewById(R.id.frmEncomendas1_butTrataDoc);
		butTratamentoDoc._setAutoResizeImgs(false);

		// Document handling button: opens a dialog with four choices (cancel the dialog, close the
		// order, cancel the order, leave it open).
		butTratamentoDoc
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						// se não houver produtos lançados, sair
						if (lvwLista._getRecordCount() <= 0) {
							finish();
							return;
						}

						dlg_trataDoc = new Dialog(m_ctx);

						// título do dialog
						if (bigscr)
							dlg_trataDoc.setTitle("Tratamento do Documento");
						else
							dlg_trataDoc.setTitle("Tratamento do Doc.");

						// The title view may not exist for this dialog style, so it is centred and
						// enlarged only when found; the title is set before setContentView
						// replaces the body.
						TextView lblTitle = (TextView) dlg_trataDoc
								.findViewById(android.R.id.title);
						if (lblTitle != null) {
							lblTitle.setGravity(Gravity.CENTER);
							lblTitle.setTextSize(25);
						}

						// The buttons below are looked up after setContentView, because they live
						// in the frmtratadoc layout.
						dlg_trataDoc.setContentView(R.layout.frmtratadoc);

						// eventos
						Button but = (Button) dlg_trataDoc
								.findViewById(R.id.frmtrataDoc_Cancelar);
						but.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View arg0) {
								dlg_trataDoc.dismiss();
							}
						});
						but = (Button) dlg_trataDoc
								.findViewById(R.id.frmtrataDoc_FechaDoc);
						// Close-order option: passes customer, movement type, date, delivery hour
						// and the three totals to the closing screen; the empty string fills the
						// parameter between movement type and date.
						but.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View v) {

								dlg_trataDoc.dismiss();
								Intent i = frmEncomendas1_Ins_Fecha.GetBaseIntent(
										m_ctx, 
										m_documento.getCliente().Codigo,
										m_documento.getTipoMov().Codigo,
										"",
										m_documento.getData(),
										m_documento.getEnc_HoraEntrega(),
										m_documento.getTotDoc(), 
										m_documento.getTotIliq(),
										m_documento.getTotDesc());
										
							
								// The result comes back in onActivityResult under
								// FRMENCOMENDAS1_INS_FECHA, where a non-empty generated number
								// makes this screen finish too.
								startActivityForResult(i,
										MainMod.FRMENCOMENDAS1_INS_FECHA);

							}
						});
						but = (Button) dlg_trataDoc
								.findViewById(R.id.frmtrataDoc_AnulaDoc);
						// Cancel-order option: asks for confirmation before deleting every line of
						// the order.
						but.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View arg0) {

								Alert alert = new Alert(m_ctx);
								alert.Show2ButtonAlert("Atenção",
										"Confirma a eliminação dos produtos lançados?",
										"Sim", "Não");
								alert.setOnRetAlertListener(new Alert.RetAlertListener() {

									public void RetAlert(Context ctx,
											int button, String btnText,
											String alert, String data) {
										// Button 1 is the first button passed to Show2ButtonAlert,
										// "Sim"; any other answer leaves the order untouched.
										if (button == 1) {
											dlg_trataDoc.dismiss();
											// Must be set before Delete starts, because the
											// onDelete callback reads it to decide between
											// finish() and a reload.
											elidocsai = true; // indica que é
																// para sair a
																// seguir
											m_dlg_aguarde = ProgressDialog
													.show(m_ctx,
													"Aguarde por favor",
													"Eliminando Produtos", true);
											// Passes 0 as the record number, the same value the
											// delete-all button uses, while the single-line delete
											// passes the selected row's NumRegisto.
											m_documento.Delete(m_ctx, (long)0,
													"E");
										}
									}
								});

							}
						});
						but = (Button) dlg_trataDoc
								.findViewById(R.id.frmtrataDoc_DocAberto);
						// Keep-open option: closes the dialog and the screen without changing the
						// order.
						but.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View arg0) {
								dlg_trataDoc.dismiss();
								finish();

							}
						});
						dlg_trataDoc.show();

					}
				});

		// Add button opens the line editor in mode "N" with record number 0; a result code of 1
		// makes onActivityResult reload the document.
		butAdicionarProdutos
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {

						// m_Cliente and m_TipoMov are assigned later in onCreate, but this
						// listener only runs on a click, after onCreate has finished.
						Intent i = frmEncomendas1_Ins.GetBaseIntent(m_ctx,
								"N", m_Cliente.Codigo, m_TipoMov.Codigo,
								m_datapedido, m_dataentrega, 0);
						startActivityForResult(i,
								MainMod.FRMENCOMENDAS1_INS);

					}
				});

		butAltProdutos
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						// A negative index means no row is selected; the user gets the fail sound
						// and an alert and no editor opens.
						int selindex = lvwLista._getSelectedRecordIndex();
						if (selindex < 0) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alert = new Alert(m_ctx);
							alert.ShowInfoAlert("Atenção",
									"Não selecionou nenhum produto para alterar!",
									"OK");
							return;
						}
						int idx = lvwLista._getSelectedRecordIndex();
						// The editor is identified by the line's NumRegisto, not by its grid
						// position, so it opens the same line whatever the row order.
						int numreg = lvwLista._getIntColumnValue(idx,
								"NumRegisto");

						// Same editor as the add button but in mode "A" with the selected line's
						// record number.
						Intent i = frmEncomendas1_Ins.GetBaseIntent(m_ctx,
								"A", m_Cliente.Codigo, m_TipoMov.Codigo,
								m_datapedido, m_dataentrega, numreg);
						
						startActivityForResult(i,
								MainMod.FRMENCOMENDAS1_INS);

					}
				});
		butEliminarProd
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						// Same no-selection guard as the change button, before any confirmation is
						// shown.
						int selindex = lvwLista._getSelectedRecordIndex();
						if (selindex < 0) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alert = new Alert(m_ctx);
							alert.ShowInfoAlert("Atenção",
									"Não selecionou nenhum produto para eliminar!",
									"OK");
							return;
						}

						// The deletion only starts in the alert callback, after the user picks
						// "Sim".
						Alert alert = new Alert(m_ctx);
						alert.Show2ButtonAlert(
								"Eliminação de linha de produto",
								"Tem a certeza que quer eliminar a linha selecionada?",
								"Sim", "Não");
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {

							public void RetAlert(Context ctx, int button,
									String btnText, String alert, String data) {
								if (button == 1) {
									m_dlg_aguarde = ProgressDialog.show(m_ctx,
											"Aguarde por favor",
											"Eliminando produto", true);

									// The selection is read again at confirmation time, since it
									// is only in the callback that the record number is needed.
									int selindex = lvwLista
											._getSelectedRecordIndex();
									int numregistoDB = lvwLista
											._getIntColumnValue(selindex,
													"NumRegisto");

									// Doc reports the end of the delete through onDelete, which
									// dismisses the wait dialog and reloads the grid on success.
									m_documento.Delete(m_ctx, numregistoDB,
											"E");
								}
							}
						});

					}
				});

		// Delete-all button: refuses with an alert when the grid is empty, otherwise confirms and
		// deletes every line while staying on this screen, since elidocsai stays false.
		butEliminarTudo
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {

						if (lvwLista._getRecordCount() <= 0) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alert = new Alert(m_ctx);
							alert.ShowInfoAlert("Atenção",
									"Não tem produtos para eliminar!", "OK");
							return;
						}

						Alert alert = new Alert(m_ctx);
						alert.Show2ButtonAlert(
								"Eliminar todas as linhas de produtos",
								"Tem a certeza que quer eliminar todas as linhas de produtos?",
								"Sim", "Não");
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {

							public void RetAlert(Context ctx, int button,
									String btnText, String alert, String data) {
								if (button == 1) {
									m_dlg_aguarde = ProgressDialog.show(m_ctx,
											"Aguarde por favor",
											"Eliminando Produtos", true);
									m_documento.Delete(m_ctx, (long)0,
											"E");
								}
							}
						});

					}
				});

		// Movement type and customer are loaded from the codes received; the Doc built below uses
		// these objects.
		m_TipoMov = new CTabTipoMov();
		m_TipoMov.LoadDB(m_ctx, m_stipomov);

		// carregar cliente
		m_Cliente = new CTabClientes();
		// The retention label is filled only when the customer was found; otherwise it keeps its
		// layout text.
		if (m_Cliente.LoadDB(m_ctx, m_scliente)) {
			txtTipoRetencao.setText("Total " + m_Cliente.TipoRetencao);

		}

		// The document takes the order date at construction, while delivery date and hour are set
		// afterwards.
		m_documento = new Doc(m_TipoMov, m_datapedido, m_Cliente);
		m_documento.setEnc_DataEntrega(m_dataentrega);
		m_documento.setEnc_HoraEntrega(m_hora);

		// Starts the first load and the wait dialog; the listeners below are registered after this
		// call.
		LoadDoc();

		// Called by Doc when its values change, so the header totals and IVA rows follow without
		// rebuilding the grid.
		m_documento
				.setOnValoresActListener(new pt.elsif.awvendedor.Doc.onValoresActListener() {

					public void onValoresAct() {

						LoadTotais();

					}
				});

		m_documento
				.setOnDeleteListener(new pt.elsif.awvendedor.Doc.onDeleteListener() {

					// terminado marks the end of the delete, whatever its outcome, and retorno
					// marks success; the wait dialog closes on every end.
					public void onDelete(boolean terminado, boolean retorno,
							long linhaeliminada) {
						// terminou de eliminar
						if (terminado)
							m_dlg_aguarde.dismiss();

						// A failed delete only closes the wait dialog, and the grid keeps its
						// rows.
						if (terminado && retorno) {
							// After the cancel-order option the screen closes; after a line delete
							// or delete-all the grid and totals are rebuilt from the document.
							if (elidocsai) {
								finish();
							} else {
								LoadList ldl = new LoadList();
								ldl.execute();
							}
						}

					}
				});

		// Progress and end of document closing: messages during the work update the wait dialog,
		// and the end closes it.
		m_documento
				.setOnDocCloseListener(new pt.elsif.awvendedor.Doc.onDocCloseListener() {

					public void onDocClose(boolean terminado, boolean retorno,
							String numdoc, String msg) {
						if (terminado) {
							// fechar a caixa de espera
							m_dlg_aguarde.dismiss();

							// On failure the reason comes from Doc.LastErrorMsg; success shows
							// nothing here.
							if (!retorno) {

								Alert alert = new Alert(m_ctx);
								alert.ShowInfoAlert("Encerramento do documento",
										"Falha ao encerrar documento\n"
												+ m_documento.LastErrorMsg,
										"Ok");
							}
						} else {
							m_dlg_aguarde.setMessage(msg);
						}
					}
				});

		// base
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows a wait dialog and asks Doc to load the document. On a successful load, LoadList
	 * refills the list and its onPostExecute dismisses the dialog; a failed load dismisses it and
	 * shows the error.
	 */
	private void LoadDoc() {
		// criar a caixa de espera
		m_dlg_aguarde = new ProgressDialog(m_ctx);
		// The listener is registered on each call, so reloading after the line editor again routes
		// the result to LoadList or to the error alert.
		m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por Favor!",
				"Carregando Documento", true);

		// carregar o documento
		m_documento.LoadDoc(m_ctx, "E");
		m_documento
				.setOnLoadDocListener(new pt.elsif.awvendedor.Doc.onLoadDocListener() {

					public void onLoadDoc(boolean bEstado) {
						// On success the wait dialog stays open until LoadList.onPostExecute
						// dismisses it after the grid is filled.
						if (bEstado) {
							LoadList ldl = new LoadList();
							ldl.execute();
						} else {
							m_dlg_aguarde.dismiss();
							new Alert(m_ctx).ShowInfoAlert("Atenção", "Falha ao carregar o documento!\n" + m_documento.LastErrorMsg, "Ok");
						}

					}
				});
	}

	/**
	 * Handles results from the closing screen (FRMENCOMENDAS1_INS_FECHA) and from the line editor
	 * (FRMENCOMENDAS1_INS).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Closing-screen data is read whatever the result code; only the presence and content of
		// NumGerado decide what happens.
		if (requestCode == MainMod.FRMENCOMENDAS1_INS_FECHA
				&& data != null) {
			Bundle bParams = data.getExtras();
			if (bParams != null) {
				if (bParams.containsKey("NumGerado")) {
					String numGerado = bParams.getString("NumGerado");
					String tipoGerado = bParams.getString("TipoGerado");
					String anoGerado = bParams.getString("AnoGerado");

					// A blank number leaves this screen open; for example, " " trims to length 0
					// and nothing is returned.
					if (numGerado.trim().length() > 0) {
						Intent it = new Intent();
						Bundle params = new Bundle();
						params.putString("NumGerado", numGerado);
						params.putString("TipoGerado", tipoGerado);
						params.putString("AnoGerado", anoGerado);
						it.putExtras(params);
						// Passes the generated number, type and year up with RESULT_OK, so the
						// screen that started this one learns which document was created.
						setResult(RESULT_OK, it);
						finish();
					}
				}
			}
		}

		//quando fecha produto
		if (requestCode == MainMod.FRMENCOMENDAS1_INS
				&& resultCode == 1) {
			// Result code 1 (Activity.RESULT_FIRST_USER) from the line editor means a line
			// changed, so the document is reloaded with a wait dialog and the grid is rebuilt.
			LoadDoc();
		}

		// Runs for every request, after the handling above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds the grid from m_documento: onPreExecute clears the rows, doInBackground adds one
	 * row per DocLinha, onPostExecute shows the rows and totals and closes the wait dialog.
	 */
	private class LoadList extends AsyncTask<Void, Void, Void> {

		/**
		 * Index of the selected row before the rebuild, put back at the end so the user keeps
		 * roughly the same place in the list.
		 */
		int selindex = 0;

		@Override
		protected void onPreExecute() {
			// Saved before _clearRecords empties the grid, since after that no row is selected.
			selindex = lvwLista._getSelectedRecordIndex();
			lvwLista._InitAdapter();
			lvwLista._clearRecords();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// carrega as linhas
			for (DocLinha linha : m_documento.getLinhas()) {
				// Each line gets a new row, and its index is used for every value of that line;
				// the false arguments are passed the same way to _addItem and each
				// _setColumnValue.
				int idx = lvwLista._addItem(0, -1, false);
				lvwLista._setColumnValue(idx, "NumRegisto",
						linha.getNumRegisto(), false);
				lvwLista._setColumnValue(idx, "Produto",
						linha.getProduto().Codigo, false);
				lvwLista._setColumnValue(idx, "Descricao",
						linha.getProduto().Descricao, false);
				lvwLista._setColumnValue(idx, "QuantNormal",
						linha.getQuantNormal(), false);
				lvwLista._setColumnValue(idx, "Preco", linha.getPreco(), false);
				lvwLista._setColumnValue(idx, "PercIva", linha.getIvaTaxa(),
						false);
				lvwLista._setColumnValue(idx, "Desc1", linha.getDescPer1(),
						false);
				lvwLista._setColumnValue(idx, "Desc2", linha.getDescPer2(),
						false);
				lvwLista._setColumnValue(idx, "Desc3", linha.getDescPer3(),
						false);
				lvwLista._setColumnValue(idx, "DescGeral",
						linha.getDescPerGeral(), false);
				lvwLista._setColumnValue(idx, "IvaTab", linha.getIvaTab(),
						false);
				lvwLista._setColumnValue(idx, "PrecoVP", linha.getPVPAplicado(),
						false);
				lvwLista._setColumnValue(idx, "ValorDesc",
						linha.getDescTotal(), false);
				lvwLista._setColumnValue(idx, "ValorIva", linha.getIvaVal(),
						false);
				lvwLista._setColumnValue(idx, "ValorLinha",
						linha.getTotalLinha(), false);
				lvwLista._setColumnValue(idx, "Vendedor", linha.getVendedor(),
						false);
				lvwLista._setColumnValue(idx, "Unidade", linha.getUnidade(),
						false);
				lvwLista._setColumnValue(idx, "ObsLinha", linha.getObsLinha(),
						false);
				
				lvwLista._setColumnValue(idx, "ValorDescGeral",
						linha.getDescValGeral(), false);
				lvwLista._setColumnValue(idx, "PrecoAplicado",
						linha.getPrecoAplicado(), false);

				// These keys are written to the row like the others, although no column with these
				// names is added in onCreate.
				lvwLista._setColumnValue(idx, "TipoGuia", linha
						.getTipoGuia(), false);
				lvwLista._setColumnValue(idx, "NumeroGuia", linha
						.getNumGuia(), false);
				lvwLista._setColumnValue(idx, "DataGuia",
						linha.getDataGuia(), false);
				lvwLista._setColumnValue(idx, "ValorIliquido",
						linha.getValorIliq(), false);
				lvwLista._setColumnValue(idx, "TaxaRet",
						linha.getIRSTaxa(), false);
				lvwLista._setColumnValue(idx, "IncRet",
						linha.getIRSIncid(), false);
				lvwLista._setColumnValue(idx, "ValRet", linha
						.getIRSVal(), false);

				lvwLista._setColumnValue(idx, "OutrosImpSujIva", linha
						.getTotalImpostos_ImpostosSujIva(), false);
				lvwLista._setColumnValue(idx, "IvaOutrosImp",
						linha.getTotalImpostos_ImpostosSujIvaValIva(), false);
				lvwLista._setColumnValue(idx, "OutrosImpNaoSujIva", linha
						.getTotalImpostos_ImpostosNSujIva(), false);
				
				
				lvwLista._setColumnValue(idx, "Estacao",
						linha.getEstacao(), false);
				lvwLista._setColumnValue(idx, "Sexo",
						linha.getSexo(), false);
				lvwLista._setColumnValue(idx, "Referencia",
						linha.getReferencia(), false);
				lvwLista._setColumnValue(idx, "Modelo",
						linha.getModelo(), false);
				lvwLista._setColumnValue(idx, "Cor",
						linha.getCor(), false);
				lvwLista._setColumnValue(idx, "Tamanho",
						linha.getTamanho(), false);
				lvwLista._setColumnValue(idx, "Comprimento",
						linha.getComprimento(), false);
				lvwLista._setColumnValue(idx, "Fornecedor",
						linha.getFornece(), false);				
				lvwLista._setColumnValue(idx, "Lote",
						linha.getLote(), false);
				lvwLista._setColumnValue(idx, "DataFabrico",
						linha.getDataFabrico(), false);				
				lvwLista._setColumnValue(idx, "DataValidade",
						linha.getDataValidade(), false);
				lvwLista._setColumnValue(idx, "DtDisposicao",
						linha.getDataDisposicao(), false);
				
				// Rows whose line has getSelecFecha() equal to 1 are shown checked, though
				// checkboxes were turned off in onCreate.
				lvwLista._setItemChecked(idx, linha.getSelecFecha() == 1);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The adapter is notified only here, once, after all rows are added in the background.
			lvwLista._notifyAdapter();
			LoadTotais();
			txtCliente.setText("(" + m_Cliente.Codigo + ") "+m_Cliente.Descricao);
			txtTipoMovimento.setText("(" + m_TipoMov.Codigo + ") "+m_TipoMov.Descricao);

			// This dismiss ends the wait dialog opened by LoadDoc or by a delete.
			m_dlg_aguarde.dismiss();
			// Positions shift when a line is removed, so the saved index may now select the next
			// row; for example, deleting the row at index 2 of five leaves index 2 on the former
			// fourth row.
			lvwLista._setSelectedItemIndex(selindex);

			super.onPostExecute(result);
		}

	}

	/**
	 * Writes the document totals and up to six IVA summary rows, all formatted with the configured
	 * decimal places except rates, which always use 2.
	 */
	private void LoadTotais() {
		lblTotalIncide.setText(Funcoes.string_FDNum(m_documento.getTotIliq(),
				MainMod.config_ParamGeral.CasaDec));
		lblTotalDesc.setText(Funcoes.string_FDNum(m_documento.getTotDesc(),
				MainMod.config_ParamGeral.CasaDec));
		lblTotalIva.setText(Funcoes.string_FDNum(m_documento.getTotIva(),
				MainMod.config_ParamGeral.CasaDec));
		lblTotalImpostos.setText(Funcoes.string_FDNum(m_documento
				.getTotImpostosSIva(), MainMod.config_ParamGeral.CasaDec));
		lblValorTotal.setText(Funcoes.string_FDNum(m_documento.getTotDoc(),
				MainMod.config_ParamGeral.CasaDec));

		lblTotalIRS.setText(Funcoes.string_FDNum(m_documento.getTotIRS(),
				MainMod.config_ParamGeral.CasaDec));

		// ivas
		DocIva iva1 = null;
		// The list may hold fewer than six entries; a failed get leaves the slot null and the row
		// shows zeros below.
		try {
			iva1 = m_documento.getResIva().get(0);
		} catch (Exception ex) {

		}
		// Each IVA row shows code, rate, discount, incidence after discount and IVA amount for one
		// entry of getResIva.
		if (iva1 != null) {
			lblIva1.setText(iva1.Codigo);
			lblTaxa1.setText(Funcoes.string_FDNum(iva1.Taxa, 2));
			lblDescontos1.setText(Funcoes.string_FDNum(iva1.Desconto,
					MainMod.config_ParamGeral.CasaDec));
			// Incidence is shown net of discount: for Incidencia 100 and Desconto 10 the label
			// shows 90.
			lblIncidencias1.setText(Funcoes.string_FDNum(iva1.Incidencia
					- iva1.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(iva1.ValIva,
					MainMod.config_ParamGeral.CasaDec));
		} else {
			// With no entry the code is blank and the four numbers show zero, clearing values left
			// from an earlier load with more rates.
			lblIva1.setText("");
			lblTaxa1.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos1.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias1.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
		}
		// Second IVA entry (index 1); the same rules as the first row apply to rows 2 to 6.
		DocIva iva2 = null;
		try {
			iva2 = m_documento.getResIva().get(1);
		} catch (Exception ex) {

		}
		if (iva2 != null) {
			lblIva2.setText(iva2.Codigo);
			lblTaxa2.setText(Funcoes.string_FDNum(iva2.Taxa, 2));
			lblDescontos2.setText(Funcoes.string_FDNum(iva2.Desconto,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias2.setText(Funcoes.string_FDNum(iva2.Incidencia
					- iva2.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(iva2.ValIva,
					MainMod.config_ParamGeral.CasaDec));
		} else {
			lblIva2.setText("");
			lblTaxa2.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos2.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias2.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
		}
		DocIva iva3 = null;
		try {
			iva3 = m_documento.getResIva().get(2);
		} catch (Exception ex) {

		}
		if (iva3 != null) {
			lblIva3.setText(iva3.Codigo);
			lblTaxa3.setText(Funcoes.string_FDNum(iva3.Taxa, 2));
			lblDescontos3.setText(Funcoes.string_FDNum(iva3.Desconto,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias3.setText(Funcoes.string_FDNum(iva3.Incidencia
					- iva3.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(iva3.ValIva,
					MainMod.config_ParamGeral.CasaDec));
		} else {
			lblIva3.setText("");
			lblTaxa3.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos3.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias3.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
		}
		// Fourth IVA entry (index 3).
		DocIva iva4 = null;
		try {
			iva4 = m_documento.getResIva().get(3);
		} catch (Exception ex) {

		}
		if (iva4 != null) {
			lblIva4.setText(iva4.Codigo);
			lblTaxa4.setText(Funcoes.string_FDNum(iva4.Taxa, 2));
			lblDescontos4.setText(Funcoes.string_FDNum(iva4.Desconto,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias4.setText(Funcoes.string_FDNum(iva4.Incidencia
					- iva4.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(iva4.ValIva,
					MainMod.config_ParamGeral.CasaDec));
		} else {
			lblIva4.setText("");
			lblTaxa4.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos4.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias4.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
		}
		DocIva iva5 = null;
		try {
			iva5 = m_documento.getResIva().get(4);
		} catch (Exception ex) {

		}
		if (iva5 != null) {
			lblIva5.setText(iva5.Codigo);
			lblTaxa5.setText(Funcoes.string_FDNum(iva5.Taxa, 2));
			lblDescontos5.setText(Funcoes.string_FDNum(iva5.Desconto,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias5.setText(Funcoes.string_FDNum(iva5.Incidencia
					- iva5.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(iva5.ValIva,
					MainMod.config_ParamGeral.CasaDec));
		} else {
			lblIva5.setText("");
			lblTaxa5.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos5.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias5.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
		}

		// Sixth and last IVA row; a document with more than six rates shows only the first six
		// here.
		DocIva iva6 = null;
		try {
			iva6 = m_documento.getResIva().get(5);
		} catch (Exception ex) {

		}
		if (iva6 != null) {
			lblIva6.setText(iva6.Codigo);
			lblTaxa6.setText(Funcoes.string_FDNum(iva6.Taxa, 2));
			lblDescontos6.setText(Funcoes.string_FDNum(iva6.Desconto,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias6.setText(Funcoes.string_FDNum(iva6.Incidencia
					- iva6.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(iva6.ValIva,
					MainMod.config_ParamGeral.CasaDec));
		} else {
			// Clears the last row when the document has five or fewer rates.
			lblIva6.setText("");
			lblTaxa6.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos6.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblIncidencias6.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(0,
					MainMod.config_ParamGeral.CasaDec));
		}
	}

}
