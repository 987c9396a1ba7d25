/*
 * Edits one customer sales document on screen. onCreate reads the customer code, movement type and
 * date from the intent, loads the matching CTabClientes and CTabTipoMov, builds a Doc from them
 * and starts LoadDoc. The Doc reports back through listeners: a finished load runs LoadList, which
 * fills the checkable line list and the totals; value changes refresh the totals; finished deletes
 * either reload the list or end the activity. Buttons open child activities to add, change, print
 * or close the document, and their results either reload the document or return the generated
 * document number to the caller. The fields m_dlg_aguarde, mLoadingDoc and m_inasyncprocess are
 * shared by these flows and decide when dialogs close and when events are ignored.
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

public class frmFacturaCli1 extends Activity {

	/**
	 * True from LoadDoc until LoadList's onPostExecute ends, or until a load fails. While it is
	 * set, clicaLista ignores checkbox events, so check changes made while the list is rebuilt are
	 * never written back to the document lines.
	 */
	private boolean mLoadingDoc = false;
	
	/**
	 * True only while DescontosLinProcessar runs. The Doc value listener skips LoadTotais while it
	 * is set, so the totals labels are not redrawn line by line during the discount loop. They are
	 * refreshed once, when the task's onPostExecute reloads the document.
	 */
	boolean m_inasyncprocess = false;
	
	/**
	 * Set only by the cancel action in the document dialog, just before all lines are deleted. The
	 * onDelete listener reads it after a successful delete and finishes the activity instead of
	 * rebuilding the list.
	 */
	boolean elidocsai = false;
	
	EButton butTratamentoDoc;
	EButton butAdicionarProdutos;
	EButton butBonus;
	EButton butAltProdutos;
	EButton butEliminarProd;
	EButton butEliminarTudo;
	EButton butImpProf;
	EButton butDescValor;
	
	Dialog dlg_trataDoc;
	/**
	 * One progress dialog shared by loading, deleting and closing. Each flow assigns it before
	 * starting, and the load, delete and close listeners dismiss or update whatever dialog the
	 * field holds at that moment.
	 */
	ProgressDialog m_dlg_aguarde;
	
	Edata edatDataMov;
	CTabClientes m_Cliente;
	CTabTipoMov m_TipoMov;
	
	VerticalScrollView vsv_IP_Main;
	ListViewManager lvwLista;
	
	CTabPesqTipoMov ctab_IP_TipoMov;
	TextView lbl_IP_CodigoCliente;
	TextView lbl_IP_NomeCliente;
	
	TextView txtCliente;
	TextView txtTipoMovimento;
	
	ETextBox txt_IP_NumeroIni;
	ETextBox txt_IP_NumeroFim;
	Edata edat_IP_DataIni;
	Edata edat_IP_DataFim;

	/**
	 * Stay empty when the intent has no "Cliente" or "Tipo" extra. m_data stays null when "Data"
	 * is missing, and it is passed unchanged to Doc and to the child activities.
	 */
	String m_scliente = "";
	String m_stipomov = "";
	String m_data;
	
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
	TextView lblDescontoFinanceiro;
	TextView txtTipoRetencao;
	
	// desconto por linha
	Dialog m_dialog_desclin;
	/**
	 * Rebuilt each time the discount dialog opens. The Process handler reads their values, and
	 * whether each one is enabled decides if that discount is applied to the lines or left as it
	 * is.
	 */
	EValor evalDesc1;
	EValor evalDesc2;
	EValor evalDesc3;
	
	// imprimir profactura
	Dialog m_dialog_impProf;
	// imprimir profactura FIM
	
	Doc m_documento;
	
	/**
	 * The activity itself, set before anything else in onCreate, so that the anonymous listeners
	 * and async tasks below can pass it as their Context.
	 */
	Context m_ctx;
	
	/**
	 * Read once in onCreate. It chooses the list text and row sizes, the dialog size fractions and
	 * the length of the document dialog title, and it is passed on to Bonus.
	 */
	boolean bigscr;
	
	/**
	 * Builds the launch intent with the extras "Cliente", "Tipo" and "Data", the same keys
	 * onCreate reads back. Any of these values left out means the matching field keeps its
	 * default.
	 */
	public static Intent GetBaseIntent(Context currctx, String codigo, String tipomov, String data)
	{
		Intent it = new Intent(currctx, frmFacturaCli1.class);
		
		Bundle extras = new Bundle();
		extras.putString("Cliente", codigo);
		
		extras.putString("Tipo", tipomov);
		extras.putString("Data", data);
		
		it.putExtras(extras);
		
		return it;
	}
	
	
	/**
	 * The order of steps matters. Extras are read, views are bound and the list columns are
	 * defined first. Button handlers are wired next, then the customer and movement type are
	 * loaded, the Doc is built and LoadDoc is started. The value, delete and close listeners are
	 * registered last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		setTitle("Faturação de Clientes");
		
		// Computed before the layout is set so that the list sizing and the dialog sizing further
		// down can depend on it.
		bigscr = Funcoes.boolean_IsBigDisplay();
				
		setContentView(R.layout.frmfacturacli1_tab);

		// Extras can be null when the activity is started without GetBaseIntent. Each key is
		// checked on its own, so a partial set of extras still fills what it can.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("Cliente"))
			{
				m_scliente = extras.getString("Cliente");
			}
			
			if (extras.containsKey("Tipo"))
			{
				m_stipomov = extras.getString("Tipo");
			}
			
			if (extras.containsKey("Data"))
			{
				m_data = extras.getString("Data");
			}
		}

		txtTipoRetencao = (TextView) findViewById(R.id.frmFacturaCli1_txtTipoRetencao);
		
		lblTotalIncide = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalIncide);
		lblTotalDesc = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalDesc);
		lblTotalIva = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalIva);
		lblTotalImpostos = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalImpostos);
		lblValorTotal = (TextView) findViewById(R.id.frmFacturaCli1_lblValorTotal);
		
		lblIva1 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIva1);
		lblTaxa1 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTaxa1);
		lblDescontos1 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblDescontos1);
		lblIncidencias1 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIncidencias1);
		lblMontantes1 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblMontantes1);
		
		lblIva2 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIva2);
		lblTaxa2 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTaxa2);
		lblDescontos2 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblDescontos2);
		lblIncidencias2 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIncidencias2);
		lblMontantes2 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblMontantes2);
		
		lblIva3 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIva3);
		lblTaxa3 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTaxa3);
		lblDescontos3 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblDescontos3);
		lblIncidencias3 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIncidencias3);
		lblMontantes3 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblMontantes3);
		
		lblIva4 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIva4);
		lblTaxa4 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTaxa4);
		lblDescontos4 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblDescontos4);
		lblIncidencias4 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIncidencias4);
		lblMontantes4 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblMontantes4);
		
		lblIva5 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIva5);
		lblTaxa5 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTaxa5);
		lblDescontos5 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblDescontos5);
		lblIncidencias5 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIncidencias5);
		lblMontantes5 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblMontantes5);
		
		lblIva6 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIva6);
		lblTaxa6 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTaxa6);
		lblDescontos6 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblDescontos6);
		lblIncidencias6 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblIncidencias6);
		lblMontantes6 = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblMontantes6);
		
		lblTotalIRS = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTotalIRS);
		
		lblDescontoFinanceiro = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblDescontoFinanceiro);
		
		txtCliente = (TextView) findViewById(R.id.frmFacturaCli1_txtCliente);
		txtTipoMovimento = (TextView) findViewById(R.id.frmFacturaCli1_txtTipoMovimento);
		
		// The header height set here is replaced in both branches. Big displays get header and row
		// heights of 50 with text size 20; other displays get 30 and 16.
		lvwLista = (ListViewManager) findViewById(R.id.frmFacturaCli1_lvwLista);
		lvwLista._setCabHeight(50);
		if (bigscr)
		{
			lvwLista._setCabHeight(50);
			lvwLista._setTextSize(20);
			lvwLista._setRowHeight(50);
		}
		else
		{
			lvwLista._setCabHeight(30);
			lvwLista._setTextSize(16);
			lvwLista._setRowHeight(30);
		}
		
		// Each column's first argument is the field key that LoadList sets through _setColumnValue
		// and that the handlers read back. A key renamed here must also be renamed there. Numeric
		// columns take their last argument from the CasaDecQuant, CasaDecPreco or CasaDec
		// settings, or from the fixed values 2 and 4.
		ListViewColumn lcol;
		
		// Width 0, like ChaveDevolucao at the end. It carries the line's record number, which
		// clicaLista and the change and delete buttons read back to find the DocLinha. It is also
		// the record ID field and sort key set below.
		lcol = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Produto", "Produto", 170, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("QuantNormal", "Qty", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista._addColumn(lcol);		
		
		lcol = new ListViewColumn("Preco", "Preço", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("PercIva", "Iva%", 100, 1, 2, "", 2);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Desc1", "Desc.1", 100, 1, 2, "", 4);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Desc2", "Desc.2", 100, 1, 2, "", 4);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Desc3", "Desc.3", 100, 1, 2, "", 4);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("DescGeral", "Desc.Geral", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("IvaTab", "Tb. IVA", 90, 2, 0, "", 0);
		lcol.paddingLeft = 10;
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("PrecoVP", "Preço V.P.", 100, 0, 0, "", 0);
		lvwLista._addColumn(lcol);

		lcol = new ListViewColumn("ValorDesc", "Val. Desc.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("ValorIva", "Val. Iva", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("ValorLinha", "Val. Linha", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Vendedor", "Vend.", 80, 2, 0, "", 0);
		lcol.paddingLeft = 10;
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Unidade", "Unid.", 80, 2, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("ObsLinha", "Obs.Linha", 200, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("ValorDescGeral", "V.Dsc.Geral", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("PrecoAplicado", "Prç.Aplic", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("TipoGuia", "Tp.Guia", 100, 0, 0, "", 0);
		lcol.paddingLeft = 10;
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("NumeroGuia", "Nº.Guia", 100, 0, 0, "", 0);
		lvwLista._addColumn(lcol);

		lcol = new ListViewColumn("DataGuia", "Dt.Guia", 100, 0, 1, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("ValorIliquido", "V.Ilíquido", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("TaxaRet", "Tx.Ret.", 120, 1, 2, "", 2);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("IncRet", "Inc.Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("ValRet", "Val.Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("OutrosImpSujIva", "O.I.Suj.Iva", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("IvaOutrosImp", "Iva O.I.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("OutrosImpNaoSujIva", "O.I.n/S Iva", 140, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Localizacao", "Localização", 150, 0, 0, "", 0);
		lcol.paddingLeft = 10;
		lvwLista._addColumn(lcol);
		
		// The headers of the Estacao through Comprimento columns are taken from configuration
		// names rather than fixed text, so they follow what MainMod.config_ParamGeral holds when
		// the screen opens.
		lcol = new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Fornece", "Fornecedor", 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("Lote", "Lote", 180, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("DataValidade", "Dt.Validade", 120, 0, 1, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("DataFabrico", "Dt.Fabrico", 120, 0, 1, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("DataDisposicao", "Dt.Disp.", 120, 0, 1, "", 0);
		lvwLista._addColumn(lcol);
		
		lcol = new ListViewColumn("ChaveDevolucao", "Chave Devol.", 0, 0, 0, "", 0);
		lvwLista._addColumn(lcol);
		
		// The list is left unsorted and keeps its selection. Checkboxes are on, and every toggle
		// reaches clicaLista with the row index and the new checked state.
		lvwLista._setPermanentSelector(true);
		lvwLista._setFieldForRecordID("NumRegisto");
		lvwLista._setSorted(false);
		lvwLista._setSortkey("NumRegisto");
		lvwLista._setCheckBoxes(true);
		
		lvwLista.setOnCheckListener(new ListViewManager.onListCheckListener() {
			
			public void onListCheck(int index, long recordid, boolean checked) {
				clicaLista(index, checked);
			}
			
		});
		
		butAdicionarProdutos = (EButton) findViewById(R.id.frmFacturaCli1_butAdicionarProdutos);
		butAdicionarProdutos._setAutoResizeImgs(false);
		
		butAltProdutos = (EButton) findViewById(R.id.frmFacturaCli1_butAltProdutos);
		butAltProdutos._setAutoResizeImgs(false);
		
		butEliminarProd = (EButton) findViewById(R.id.frmFacturaCli1_butEliminarProd);
		butEliminarProd._setAutoResizeImgs(false);
				
		butEliminarTudo = (EButton) findViewById(R.id.frmFacturaCli1_butEliminarTudo);
		butEliminarTudo._setAutoResizeImgs(false);
		
		butImpProf = (EButton) findViewById(R.id.frmFacturaCli1_butImpProf);
		butImpProf._setAutoResizeImgs(false);
		
		butDescValor = (EButton) findViewById(R.id.frmFacturaCli1_butDescValor);
		butDescValor._setAutoResizeImgs(false);
		
		// desconto por linha
		butDescValor.setOnClickListener(new View.OnClickListener() {
			
			// Opens the line-discount dialog. It fills three percentage fields from the first
			// document line and disables any field whose value differs between lines. Process
			// sends the values to DescontosLinProcessar, and Cancel closes the dialog without
			// changes.
			public void onClick(View arg0) {

				// The guard counts list rows, and the get(0) calls below rely on the document
				// having a first line whenever the list shows rows.
				if (lvwLista._getRecordCount() <= 0)
				{
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não tem linhas lançadas no documento!", "OK");
					return;
				}
				
				m_dialog_desclin = new Dialog(m_ctx);
				m_dialog_desclin.setTitle("Descontos a Clientes");
				
				// If no title view is found, the title keeps its default styling and the dialog
				// still opens.
				View dv = m_dialog_desclin.findViewById(android.R.id.title);
				if (dv != null)
				{
					TextView tit = (TextView) dv;
					tit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					tit.setTextSize(25);
				}

				m_dialog_desclin.setContentView(R.layout.frmfacturacli1_ins_desclin);
				// The dialog is sized with fractions 0.6 on big displays and 0.95 on others, for
				// both dimensions.
				if (bigscr)
				{
					Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_desclin, 0.6f, 0.6f);
				}
				else
				{
					Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_desclin, 0.95f, 0.95f);
				}
				
				final TextView lblDesconto1 = (TextView) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_lblDesconto1);
				evalDesc1 = (EValor) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_evalDesconto1);
				// With setFocusable(false) the field does not take keyboard focus directly. Values
				// are entered through the EValor's alert editing, which shows the given title.
				evalDesc1._setEditOnAlert(true);
				evalDesc1.setFocusable(false);
				evalDesc1._setTituloDialogEdit("% Desconto 1");
				
				final TextView lblDesconto2 = (TextView) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_lblDesconto2);
				evalDesc2 = (EValor) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_evalDesconto2);
				evalDesc2._setEditOnAlert(true);
				evalDesc2.setFocusable(false);
				evalDesc2._setTituloDialogEdit("% Desconto 2");
				
				final TextView lblDesconto3 = (TextView) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_lblDesconto3);
				evalDesc3 = (EValor) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_evalDesconto3); 
				evalDesc3._setEditOnAlert(true);
				evalDesc3.setFocusable(false);
				evalDesc3._setTituloDialogEdit("% Desconto 3");
				
				// The first line's percentages are the reference values. Every line is compared
				// against them in the loop below.
				double perc1 = m_documento.getLinhas().get(0).getDescPer1();
				double perc2 = m_documento.getLinhas().get(0).getDescPer2();
				double perc3 = m_documento.getLinhas().get(0).getDescPer3();
				
				evalDesc1._setValor(perc1);
				evalDesc2._setValor(perc2);
				evalDesc3._setValor(perc3);
				
				// desconto diferente entre linhas: o campo fica desativado e o aviso visivel
				for (int i = 0; i < m_documento.getLinhas().size(); i++)
				{
					if (evalDesc1.isEnabled())
					{
						if (perc1 != m_documento.getLinhas().get(i).getDescPer1())
						{
							evalDesc1._setValor(0.0);
							evalDesc1.setEnabled(false);
							lblDesconto1.setVisibility(View.VISIBLE);
						}
					}
					
					if (evalDesc2.isEnabled())
					{
						if (perc2 != m_documento.getLinhas().get(i).getDescPer2())
						{
							evalDesc2._setValor(0.0);
							evalDesc2.setEnabled(false);
							lblDesconto2.setVisibility(View.VISIBLE);
						}
					}
					
					if (evalDesc3.isEnabled())
					{
						if (perc3 != m_documento.getLinhas().get(i).getDescPer3())
						{
							evalDesc3._setValor(0.0);
							evalDesc3.setEnabled(false);
							lblDesconto3.setVisibility(View.VISIBLE);
						}
					}
				}
				
				EButton butDescLin_Processar = (EButton) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butProcessar);
				butDescLin_Processar._setAutoResizeImgs(false);
				
				butDescLin_Processar.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {

						// The three values are checked in order, and each must lie in 0 to 100
						// inclusive. The first one out of range plays the fail sound, shows an
						// alert, focuses its field and stops, so nothing is applied.
						final double Perc1;
						final double Perc2;
						final double Perc3;
						
						Perc1 = evalDesc1._getValor();
						Perc2 = evalDesc2._getValor();
						Perc3 = evalDesc3._getValor();
						
						// Example: 100 passes, while 100.5 or -1 is rejected. A disabled field
						// holds 0.0, so it always passes here before it is replaced below.
						if (Perc1 < 0 || Perc1 > 100)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", "O desconto 1 não pode ser negativo ou maior que 100", "Ok").show();
							evalDesc1.requestFocus();
							return;
						}
						
						if (Perc2 < 0 || Perc2 > 100)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", "O desconto 2 não pode ser negativo ou maior que 100", "Ok").show();
							evalDesc2.requestFocus();
							return;
						}
						
						if (Perc3 < 0 || Perc3 > 100)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", "O desconto 3 não pode ser negativo ou maior que 100", "Ok").show();
							evalDesc3.requestFocus();
							return;
						}
						
						double perc1 = Perc1;
						double perc2 = Perc2;
						double perc3 = Perc3;
						
						// -1 indica desconto a nao alterar
						if (!evalDesc1.isEnabled())
						{
							perc1 = -1;
						}
						
						if (!evalDesc2.isEnabled())
						{
							perc2 = -1;
						}
						
						if (!evalDesc3.isEnabled())
						{
							perc3 = -1;
						}
						
						// The three values go in as varargs, in the order doInBackground reads
						// them as parms[0], parms[1] and parms[2].
						new DescontosLinProcessar().execute(perc1, perc2, perc3);					
					}
				});
				
				EButton butRecalcularDesc = (EButton) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butRecalcular);
				butRecalcularDesc._setAutoResizeImgs(false);
				
				// The recalculate button is shown only when the general configuration field
				// Descontos equals "Z"; otherwise it is removed from the layout with GONE.
				String Descontos = MainMod.config_UtilConfGeral.Descontos;
				if (Descontos.equals("Z"))
				{
					butRecalcularDesc.setVisibility(View.VISIBLE);
				}
				else
				{
					butRecalcularDesc.setVisibility(View.GONE);
				}
				
				butRecalcularDesc.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						
					}
				});
				
				// Cancel only dismisses the dialog. No values are sent and no lines change.
				EButton butDescLin_Sair = (EButton) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butCancelar);
				butDescLin_Sair._setAutoResizeImgs(false);
				
				butDescLin_Sair.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						m_dialog_desclin.dismiss();
					}
				});
						
				m_dialog_desclin.show();
			}
		});
		
		// bónus
		butBonus = (EButton) findViewById(R.id.frmFacturaCli1_butBonus);
		butBonus._setAutoResizeImgs(false);
		
		butBonus.setOnClickListener(new View.OnClickListener() {
			
			// Bonus receives the same Doc instance this screen shows, together with the
			// display-size flag.
			public void onClick(View arg0) {

				new Bonus(m_ctx, m_documento, bigscr).ChamaBonus(false);
			}
		});
		
		// bónus FIM

		butTratamentoDoc = (EButton) findViewById(R.id.frmFacturaCli1_butTrataDoc);
		butTratamentoDoc._setAutoResizeImgs(false);
		
		butTratamentoDoc.setOnClickListener(new View.OnClickListener() {
			
			// An empty list ends the activity at once. When PedeConfirmaDoc is not 1, the closing
			// checks run directly without a dialog. When it is 1, a dialog offers the cancel,
			// close, delete-all and leave-open buttons wired below.
			public void onClick(View arg0) {

				if (lvwLista._getRecordCount() <= 0)
				{
					finish();
					return;
				}

				// The direct path needs at least one checked line. It then asks
				// LimiteDebito_Cliente about the current document total, and a Val of 0 or less
				// blocks closing with the returned message. Unlike the dialog's close button, this
				// path does not call CheckLimiteRetencao first.
				if (MainMod.config_UtilConfGeral.PedeConfirmaDoc != 1)
				{
					if (lvwLista._getCheckedCount() == 0)
					{
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhuma linha para fechar!", "OK");
						return;
					}
					
					// vai fechar o documento
					FuncoesWEuroGest_Val_Msg_RET retval = FuncoesWEuroGest.LimiteDebito_Cliente(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov(), m_documento.getTotDoc());
					if (retval.Val <= 0)
					{
						// alerta o vendedor
						Alert MyAlert = new Alert(m_ctx);
						VibraSounds.Play_Fail(m_ctx);
						MyAlert.ShowInfoAlert("Atenção!", retval.Msg, "OK");
						
						return;
					}
					
					// CheckImpostosExclusoes reports back through its listener. If the line count
					// changed, the totals labels are reloaded first. If the check did not fail,
					// the closing activity is opened; if it failed, its message is shown.
					CheckImpostosExclusoes CheckExclusoes = new CheckImpostosExclusoes(m_ctx, m_documento, false);
					CheckExclusoes.setOnCheckCompletedListener(new CheckImpostosExclusoes.onCheckCompletedListener() {
						
						public void onCheckCompleted(boolean countchanged, boolean failed, String msg) {

							if (countchanged)
							{
								LoadTotais();
							}
							
							if (!failed)
							{
								Intent intent;
								// The close screen receives the customer code, the movement type
								// code, an empty string, the date and three totals. The totals are
								// read from the Doc at this point, after the exclusion check has
								// finished.
								intent = frmFacturaCli1_Ins_Fecha.GetBaseIntent(m_ctx, 
										m_documento.getCliente().Codigo, 
										m_documento.getTipoMov().Codigo, 
										"", 
										m_documento.getData(), 
										m_documento.getTotDoc(), 
										m_documento.getTotIliq(), 
										m_documento.getTotDesc());
								// The answer comes back in onActivityResult under
								// FRMFACTURACLI1_INS_FECHA. A generated number there finishes this
								// activity as well.
								startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_FECHA);
							}
							else
							{
								new Alert(m_ctx).ShowInfoAlert("Atenção!", msg, "OK");
							}
						}
					});
					
					CheckExclusoes.Check();
					
					// Returns so that the confirmation dialog below is built only when
					// PedeConfirmaDoc is 1.
					return;
				}
				
				// On smaller displays the dialog gets a shorter title.
				dlg_trataDoc = new Dialog(m_ctx);
				if (bigscr)
				{
					dlg_trataDoc.setTitle("Tratamento do Documento");
				}
				else
				{
					dlg_trataDoc.setTitle("Tratamento do Doc.");
				}
				
				View dv = dlg_trataDoc.findViewById(android.R.id.title);
				if (dv != null)
				{
					TextView tit = (TextView) dv;
					tit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					tit.setTextSize(25);
				}
				
				dlg_trataDoc.setContentView(R.layout.frmtratadoc);
				
				Button cancelar = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_Cancelar);
				cancelar.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dlg_trataDoc.dismiss();
						
					}
				});
				
				Button fechardoc = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_FechaDoc);
				fechardoc.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {

						// Repeats the direct path's checked-line and debit-limit checks. The
						// dialog is dismissed only after both pass, so on failure it stays open
						// for another choice.
						if (lvwLista._getCheckedCount() == 0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhuma linha para fechar!", "OK");
							return;
						}
						
						FuncoesWEuroGest_Val_Msg_RET retval = FuncoesWEuroGest.LimiteDebito_Cliente(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov(), m_documento.getTotDoc());
						if (retval.Val <= 0)
						{
							// alerta o vendedor
							Alert MyAlert = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							MyAlert.ShowInfoAlert("Atenção!", retval.Msg, "OK");
							
							return;
						}
						
						
						dlg_trataDoc.dismiss();
						
						// The listener is registered before CheckLimiteRetencao is called, so a
						// completion reported during that call still reaches it. It runs the
						// debit-limit check again, then the same exclusion check and close-screen
						// launch as the direct path.
						m_documento.setOnCheckLimiteRetencaoListener(new Doc.OnCheckLimiteRetencaoListener() {
							
							public void CheckLimiteRetencaoFinishedListener() {
								FuncoesWEuroGest_Val_Msg_RET retval = FuncoesWEuroGest.LimiteDebito_Cliente(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov(), m_documento.getTotDoc());
								if (retval.Val <= 0)
								{
									// alerta o vendedor
									Alert MyAlert = new Alert(m_ctx);
									VibraSounds.Play_Fail(m_ctx);
									MyAlert.ShowInfoAlert("Atenção!", retval.Msg, "OK");
									
									return;
								}
								
								CheckImpostosExclusoes CheckExclusoes = new CheckImpostosExclusoes(m_ctx, m_documento, false);
								CheckExclusoes.setOnCheckCompletedListener(new CheckImpostosExclusoes.onCheckCompletedListener() {
									
									public void onCheckCompleted(boolean countchanged, boolean failed, String msg) {

										if (countchanged)
										{
											LoadTotais();
										}
										
										if (!failed)
										{
											Intent intent;
											intent = frmFacturaCli1_Ins_Fecha.GetBaseIntent(m_ctx, 
													m_documento.getCliente().Codigo, 
													m_documento.getTipoMov().Codigo, 
													"", 
													m_documento.getData(), 
													m_documento.getTotDoc(), 
													m_documento.getTotIliq(), 
													m_documento.getTotDesc());
											startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_FECHA);
										}
										else
										{
											new Alert(m_ctx).ShowInfoAlert("Atenção!", msg, "OK");
										}
									}
								});
								
								CheckExclusoes.Check();
							}
						});
						
						m_documento.CheckLimiteRetencao(m_ctx);
					}
				});
				
				Button anuladoc = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_AnulaDoc);
				anuladoc.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// Asks for confirmation first. Only a return code of 1 goes on to delete
						// the lines.
						Alert alert = new Alert(m_ctx);
						alert.Show2ButtonAlert("Atenção", "Confirma a eliminação dos produtos lançados?", "Sim", "Não");
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							public void RetAlert(Context ctx, int code, String id, String descr, String number) {
								if (code == 1)
								{
									dlg_trataDoc.dismiss();
									
									// elimina produtos antes de sair
									elidocsai = true;
									m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Produtos", true);
									
									// The same call as the delete-all button: record number 0 and
									// the "F" argument also used by LoadDoc and AddLinhaToDoc.
									m_documento.Delete(m_ctx, 0, "F");
									// elimina produtos antes de sair FIM
								}
							}
						});
					}
				});
				
				Button docaberto = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_DocAberto);
				// Enabled only when the DocAberto setting equals "1". It dismisses the dialog and
				// finishes without calling delete or close on the document.
				docaberto.setEnabled(MainMod.config_UtilConfGeral.DocAberto.equals("1"));
				docaberto.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						dlg_trataDoc.dismiss();
						finish();
						
					}
				});
				
				dlg_trataDoc.show();
			}
		});
		
		butAdicionarProdutos.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				// The add path passes "N" and record number 0, while the change path below passes
				// "A" and the selected row's NumRegisto. After either returns, onActivityResult
				// calls LoadDoc whatever the result code is.
				Intent it = frmFacturaCli1_Ins.GetBaseIntent(m_ctx, "N", m_Cliente.Codigo, m_TipoMov.Codigo, m_data, 0);
				startActivityForResult(it, MainMod.FRMFACTURACLI1_INS);
			}
		});
		
		butAltProdutos.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {

				// A row must be selected. Its NumRegisto column identifies the line that the edit
				// screen opens.
				if (lvwLista._getSelectedRecordIndex() < 0)
				{
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhum produto para alterar!", "OK");
					return;
				}
				
				int recid = lvwLista._getIntColumnValue(lvwLista._getSelectedRecordIndex(), "NumRegisto");
				
				Intent it = frmFacturaCli1_Ins.GetBaseIntent(m_ctx, "A", m_Cliente.Codigo, m_TipoMov.Codigo, m_data, recid);
				startActivityForResult(it, MainMod.FRMFACTURACLI1_INS);
			}
		});
		
		butEliminarProd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {

				// Needs a selected row. The row's NumRegisto is read inside the confirmation
				// callback, so the row selected when the user confirms is the one deleted.
				if (lvwLista._getSelectedRecordIndex() < 0)
				{
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhum produto para eliminar!", "OK");
					return;
				}
				
				Alert alert = new Alert(m_ctx);
				alert.Show2ButtonAlert("Eliminação de linha de produto", "Tem a certeza que quer eliminar a linha selecionada?", "Sim", "Não");
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					public void RetAlert(Context ctx, int code, String id, String descr, String number) {
						
						if (code == 1)
						{
							m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando produto", true);
							m_documento.Delete(m_ctx, lvwLista._getIntColumnValue(lvwLista._getSelectedRecordIndex(), "NumRegisto"), "F");
						}
					}
				}); 
			}
		});
		
		butEliminarTudo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {

				// Refuses when the list has no rows. Otherwise, after confirmation, it shows the
				// progress dialog and deletes with record number 0, and the onDelete listener then
				// reloads the list.
				if (lvwLista._getRecordCount() <= 0)
				{
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não linhas de produtos para eliminar!", "OK");
					return;
				}
				
				Alert alert = new Alert(m_ctx);
				alert.Show2ButtonAlert("Eliminar todas as linhas de produtos", "Tem a certeza que quer eliminar todas as linhas de produtos?", "Sim", "Não");
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					public void RetAlert(Context ctx, int code, String id, String descr, String number) {
						
						if (code == 1)
						{
							m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Produtos", true);
							m_documento.Delete(m_ctx, 0, "F");
						}
					}
				}); 
			}
		});
		
		butImpProf.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				// Opens the print screen with the customer code, the movement type code and the
				// date. Its return also triggers LoadDoc in onActivityResult.
				Intent intent;
				intent = frmFacturaCli1_Ins_ImpProf.GetBaseIntent(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, m_documento.getData());
				startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_IMPPROF);
			}
		});
	
		// The movement type's LoadDB result is not checked. The customer's result only decides
		// whether the retention label text is set, and the Doc is built from both objects either
		// way.
		m_TipoMov = new CTabTipoMov();
		m_TipoMov.LoadDB(m_ctx, m_stipomov);
		
		m_Cliente = new CTabClientes();
		if (m_Cliente.LoadDB(m_ctx, m_scliente))
		{
			txtTipoRetencao.setText("Total " + m_Cliente.TipoRetencao);
		}
		
		m_documento = new Doc(m_TipoMov, m_data, m_Cliente); 
		
		// LoadDoc starts here, before the value, delete and close listeners below are registered.
		LoadDoc();
		
		m_documento.setOnValoresActListener(new Doc.onValoresActListener() {
			
			public void onValoresAct() {
				
				// Totals are redrawn on every value change except while DescontosLinProcessar
				// runs. That task reloads the whole document when it ends.
				if (!m_inasyncprocess)
				{
					LoadTotais();
				}
			}
		});
		
		m_documento.setOnDeleteListener(new Doc.onDeleteListener() {
			
			// A finished delete always dismisses the progress dialog. Only a successful one
			// continues: it finishes the activity when elidocsai is set, otherwise it rebuilds the
			// list with LoadList.
			public void onDelete(boolean finished, boolean success,
					long iddeleted) {

				if (finished)
				{
					m_dlg_aguarde.dismiss();
				}
				
				if (finished && success)
				{
					if (elidocsai)
					{
						finish();
					}
					else
					{
						new LoadList().execute();
					}
				}
			}
		});
		
		m_documento.setOnDocCloseListener(new Doc.onDocCloseListener() {
			
			// Before the close finishes, each message replaces the progress dialog text. When it
			// finishes, the dialog is dismissed, and a failure shows LastErrorMsg in an alert.
			public void onDocClose(boolean finished, boolean success,
					String newdocid, String message) {

				if (finished)
				{
					m_dlg_aguarde.dismiss();
					if (!success)
					{
						new Alert(m_ctx).ShowInfoAlert("Encerramento do documento", "Falha ao encerrar documento\n" + m_documento.LastErrorMsg, "Ok");
					}
				}
				else
				{
					m_dlg_aguarde.setMessage(message);
				}
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Sets mLoadingDoc and shows the waiting dialog, which LoadList later closes. The list is
	 * rebuilt only if loading succeeds; a failed load closes the dialog and shows the error.
	 */
	private void LoadDoc()
	{
		// Called from onCreate, after the add, change and print screens return, and at the end of
		// discount processing. Each call replaces m_dlg_aguarde with a new progress dialog.
		mLoadingDoc = true;
		m_dlg_aguarde = new ProgressDialog(m_ctx);
		m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Carregando Documento", true);
		m_documento.LoadDoc(m_ctx, "F");
		
		m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			
			public void onLoadDoc(boolean success) {

				if (success)
					new LoadList().execute();
				else {
					mLoadingDoc = false;
					m_dlg_aguarde.dismiss();
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Falha ao carregar o documento!\n" + m_documento.LastErrorMsg, "Ok");
				}
			}
		});
	}
	
	/**
	 * Only the close screen's result can end this activity, and only when it carries a non-blank
	 * NumGerado. Add and print results reload the document whatever their result code, and a close
	 * without a number leaves the screen open unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MainMod.FRMFACTURACLI1_INS_FECHA)
		{
			if (data != null)
			{
				Bundle extra = data.getExtras();
				if (extra != null)
				{
					if (extra.containsKey("NumGerado"))
					{
						String g_num = extra.getString("NumGerado");
						// These keys are read without containsKey. A missing key yields null, and
						// null is copied into the result as it is, while MsgAtrib defaults to an
						// empty string.
						String g_tipo = extra.getString("TipoGerado");
						String g_ano = extra.getString("AnoGerado");
						String g_recfs_num = extra.getString("NumGeradoRECFS");
						String g_recfs_tipo = extra.getString("TipoGeradoRECFS");
						String g_recfs_ano = extra.getString("AnoGeradoRECFS");
						String g_msgatrib = "";
						if (extra.containsKey("MsgAtrib"))
						{
							g_msgatrib = extra.getString("MsgAtrib");
						}
						
						// A number made only of spaces counts as no document generated. Example: "
						// " trims to length 0, so nothing is returned and the activity stays open.
						if (g_num.trim().length() > 0)
						{
							Intent result = new Intent();
							
							Bundle res = new Bundle();
							res.putString("NumGerado", g_num);
							res.putString("TipoGerado", g_tipo);
							res.putString("AnoGerado", g_ano);
							res.putString("NumGeradoRECFS", g_recfs_num);
							res.putString("TipoGeradoRECFS", g_recfs_tipo);
							res.putString("AnoGeradoRECFS", g_recfs_ano);
							res.putString("MsgAtrib", g_msgatrib);
							result.putExtras(res);
							
							// The six generated values plus MsgAtrib pass on to whichever activity
							// started this one, and finish() closes this screen.
							setResult(RESULT_OK, result);
							finish();
						}
					}
				}
			}
		}
		
		if (requestCode == MainMod.FRMFACTURACLI1_INS || 
				requestCode == MainMod.FRMFACTURACLI1_INS_IMPPROF)
		{
			LoadDoc();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Fills the totals labels with CasaDec decimals, then up to six VAT summary rows from
	 * getResIva at indexes 0 to 5. Entries past the sixth are not shown. The rate uses 2 decimals,
	 * and the incidence shown is Incidencia minus Desconto: 100.00 and 10.00 give 90.00.
	 */
	private void LoadTotais()
	{
		lblDescontoFinanceiro.setText(Funcoes.string_FDNum(m_documento.getDescontoFinanceiro(), MainMod.config_ParamGeral.CasaDec));
		
		lblTotalIncide.setText(Funcoes.string_FDNum(m_documento.getTotIliq(), MainMod.config_ParamGeral.CasaDec));
		lblTotalDesc.setText(Funcoes.string_FDNum(m_documento.getTotDesc(), MainMod.config_ParamGeral.CasaDec));
		lblTotalIva.setText(Funcoes.string_FDNum(m_documento.getTotIva(), MainMod.config_ParamGeral.CasaDec));
		lblTotalImpostos.setText(Funcoes.string_FDNum(m_documento.getTotImpostosSIva(), MainMod.config_ParamGeral.CasaDec));
		lblValorTotal.setText(Funcoes.string_FDNum(m_documento.getTotDoc(), MainMod.config_ParamGeral.CasaDec));
		lblTotalIRS.setText(Funcoes.string_FDNum(m_documento.getTotIRS(), MainMod.config_ParamGeral.CasaDec));
		
		DocIva iva1 = null;
		DocIva iva2 = null;
		DocIva iva3 = null;
		DocIva iva4 = null;
		DocIva iva5 = null;
		DocIva iva6 = null;
		
		try
		{
			// Any exception, such as an index past the list's end, is swallowed and leaves iva1
			// null. The row then shows an empty code and zeros; the same holds for rows 2 to 6.
			iva1 = m_documento.getResIva().get(0);
		}catch (Exception ex) {}
		if (iva1 != null)
		{
			lblIva1.setText(iva1.Codigo);
			lblTaxa1.setText(Funcoes.string_FDNum(iva1.Taxa, 2));
			lblDescontos1.setText(Funcoes.string_FDNum(iva1.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias1.setText(Funcoes.string_FDNum(iva1.Incidencia - iva1.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(iva1.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva1.setText("");
			lblTaxa1.setText(Funcoes.string_FDNum(0.0, 2));
			lblDescontos1.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias1.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		}
		
		try
		{
			iva2 = m_documento.getResIva().get(1);
		}catch (Exception ex) {}
		if (iva2 != null)
		{
			lblIva2.setText(iva2.Codigo);
			lblTaxa2.setText(Funcoes.string_FDNum(iva2.Taxa, 2));
			lblDescontos2.setText(Funcoes.string_FDNum(iva2.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias2.setText(Funcoes.string_FDNum(iva2.Incidencia - iva2.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(iva2.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva2.setText("");
			lblTaxa2.setText(Funcoes.string_FDNum(0.0, 2));
			lblDescontos2.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias2.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		}
		
		try
		{
			iva3 = m_documento.getResIva().get(2);
		}catch (Exception ex) {}
		if (iva3 != null)
		{
			lblIva3.setText(iva3.Codigo);
			lblTaxa3.setText(Funcoes.string_FDNum(iva3.Taxa, 2));
			lblDescontos3.setText(Funcoes.string_FDNum(iva3.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias3.setText(Funcoes.string_FDNum(iva3.Incidencia - iva3.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(iva3.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva3.setText("");
			lblTaxa3.setText(Funcoes.string_FDNum(0.0, 2));
			lblDescontos3.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias3.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		}
		
		try
		{
			iva4 = m_documento.getResIva().get(3);
		}catch (Exception ex) {}
		if (iva4 != null)
		{
			lblIva4.setText(iva4.Codigo);
			lblTaxa4.setText(Funcoes.string_FDNum(iva4.Taxa, 2));
			lblDescontos4.setText(Funcoes.string_FDNum(iva4.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias4.setText(Funcoes.string_FDNum(iva4.Incidencia - iva4.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(iva4.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva4.setText("");
			lblTaxa4.setText(Funcoes.string_FDNum(0.0, 2));
			lblDescontos4.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias4.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		}
		
		try
		{
			iva5 = m_documento.getResIva().get(4);
		}catch (Exception ex) {}
		if (iva5 != null)
		{
			lblIva5.setText(iva5.Codigo);
			lblTaxa5.setText(Funcoes.string_FDNum(iva5.Taxa, 2));
			lblDescontos5.setText(Funcoes.string_FDNum(iva5.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias5.setText(Funcoes.string_FDNum(iva5.Incidencia - iva5.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(iva5.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva5.setText("");
			lblTaxa5.setText(Funcoes.string_FDNum(0.0, 2));
			lblDescontos5.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias5.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		}
		
		try
		{
			iva6 = m_documento.getResIva().get(5);
		}catch (Exception ex) {}
		if (iva6 != null)
		{
			lblIva6.setText(iva6.Codigo);
			lblTaxa6.setText(Funcoes.string_FDNum(iva6.Taxa, 2));
			lblDescontos6.setText(Funcoes.string_FDNum(iva6.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias6.setText(Funcoes.string_FDNum(iva6.Incidencia - iva6.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(iva6.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva6.setText("");
			lblTaxa6.setText(Funcoes.string_FDNum(0.0, 2));
			lblDescontos6.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias6.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		}
	}

	/**
	 * When DocAberto is not "1", Back acts like the document button. An empty list finishes;
	 * otherwise the checks or the dialog run instead of leaving. With "1", Back leaves with no
	 * checks.
	 */
	@Override
	public void onBackPressed() {
		
		if (!MainMod.config_UtilConfGeral.DocAberto.equals("1"))
		{
			butTratamentoDoc.performClick();
			return;
		}
		
		super.onBackPressed();
	}

	/**
	 * Ignored while a load is in progress. The line is found by the row's NumRegisto and its
	 * SelecFecha flag is set to 1 or 0. LoadList reads this flag back to restore the checkbox, and
	 * the close buttons require at least one checked row.
	 */
	private void clicaLista(int lindex, boolean ischecked)
	{
		if (mLoadingDoc)
			return;
		
		DocLinha linha = m_documento.getLinhaByNumReg(lvwLista._getIntColumnValue(lindex, "NumRegisto"));
		
		lvwLista._setItemChecked(lindex, ischecked, false);
		
		if (ischecked)
		{
			linha.setSelecFecha(m_ctx, 1);
		}
		else
		{
			linha.setSelecFecha(m_ctx, 0);
		}
		
		// Document values are recalculated after each toggle, with the new flag already stored on
		// the line.
		m_documento.CalcValoresDoc();
	}
	
	/**
	 * Rebuilds the list from the Doc. onPreExecute remembers the selected index and clears the
	 * rows; doInBackground adds one row per line and restores its checkbox; onPostExecute redraws,
	 * refreshes the totals and headers, dismisses the progress dialog and clears mLoadingDoc.
	 */
	private class LoadList extends AsyncTask<Void, Void, Void>
	{
		int selindex = 0;
		
		@Override
		protected void onPreExecute() {

			// The selection is restored by position, not by record number. After a delete or
			// reload the same index may point at a different line.
			selindex = lvwLista._getSelectedRecordIndex();
			lvwLista._InitAdapter();
			lvwLista._clearRecords();
			
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			int recid = 0;
			int i = 0;
			
			for (DocLinha linha:m_documento.getLinhas())
			{
				// The value returned by _addItem is the row index that every column setter below
				// uses. The column keys must match the ones defined in onCreate.
				recid = lvwLista._addItem(0, -1, false);
				i = recid;
				
				lvwLista._setColumnValue(i, "NumRegisto", linha.getNumRegisto(), false);
				lvwLista._setColumnValue(i, "Produto", linha.getProduto().Codigo, false);
				lvwLista._setColumnValue(i, "Descricao", linha.getProduto().Descricao, false);
				lvwLista._setColumnValue(i, "QuantNormal", linha.getQuantNormal(), false);
				lvwLista._setColumnValue(i, "Preco", linha.getPreco(), false);
				lvwLista._setColumnValue(i, "PercIva", linha.getIvaTaxa(), false);
				lvwLista._setColumnValue(i, "Desc1", linha.getDescPer1(), false);
				lvwLista._setColumnValue(i, "Desc2", linha.getDescPer2(), false);
				lvwLista._setColumnValue(i, "Desc3", linha.getDescPer3(), false);
				lvwLista._setColumnValue(i, "DescGeral", linha.getDescPerGeral(), false);
				lvwLista._setColumnValue(i, "IvaTab", linha.getIvaTab(), false);
				lvwLista._setColumnValue(i, "PrecoVP", linha.getPVPAplicado(), false);
				lvwLista._setColumnValue(i, "ValorDesc", linha.getDescTotal(), false);
				lvwLista._setColumnValue(i, "ValorIva", linha.getIvaVal(), false);
				lvwLista._setColumnValue(i, "ValorLinha", linha.getTotalLinha(), false);
				lvwLista._setColumnValue(i, "Vendedor", linha.getVendedor(), false);
				lvwLista._setColumnValue(i, "Unidade", linha.getUnidade(), false);
				lvwLista._setColumnValue(i, "ObsLinha", linha.getObsLinha(), false);
				lvwLista._setColumnValue(i, "ValorDescGeral", linha.getDescValGeral(), false);
				lvwLista._setColumnValue(i, "PrecoAplicado", linha.getPrecoAplicado(), false);
				lvwLista._setColumnValue(i, "TipoGuia", linha.getTipoGuia(), false);
				lvwLista._setColumnValue(i, "NumeroGuia", linha.getNumGuia(), false);
				lvwLista._setColumnValue(i, "DataGuia", linha.getDataGuia(), false);
				lvwLista._setColumnValue(i, "ValorIliquido", linha.getValorIliq(), false);
				lvwLista._setColumnValue(i, "TaxaRet", linha.getIRSTaxa(), false);
				lvwLista._setColumnValue(i, "IncRet", linha.getIRSIncid(), false);
				lvwLista._setColumnValue(i, "ValRet", linha.getIRSVal(), false);
				
				lvwLista._setColumnValue(i, "OutrosImpSujIva", linha.getTotalImpostos_ImpostosSujIva(), false);
				lvwLista._setColumnValue(i, "IvaOutrosImp", linha.getTotalImpostos_ImpostosSujIvaValIva(), false);
				lvwLista._setColumnValue(i, "OutrosImpNaoSujIva", linha.getTotalImpostos_ImpostosNSujIva(), false);
				
				lvwLista._setColumnValue(i, "Localizacao", linha.getLocalizacao(), false);
				lvwLista._setColumnValue(i, "Estacao", linha.getEstacao(), false);
				lvwLista._setColumnValue(i, "Sexo", linha.getSexo(), false);
				lvwLista._setColumnValue(i, "Referencia", linha.getReferencia(), false);
				lvwLista._setColumnValue(i, "Modelo", linha.getModelo(), false);
				lvwLista._setColumnValue(i, "Cor", linha.getCor(), false);
				lvwLista._setColumnValue(i, "Tamanho", linha.getTamanho(), false);
				lvwLista._setColumnValue(i, "Comprimento", linha.getComprimento(), false);
				lvwLista._setColumnValue(i, "Fornece", linha.getFornece(), false);
				lvwLista._setColumnValue(i, "Lote", linha.getLote(), false);
				lvwLista._setColumnValue(i, "DataFabrico", linha.getDataFabrico(), false);
				lvwLista._setColumnValue(i, "DataValidade", linha.getDataValidade(), false);
				lvwLista._setColumnValue(i, "DataDisposicao", linha.getDataDisposicao(), false);
				lvwLista._setColumnValue(i, "ChaveDevolucao", linha.getChaveDevolucao(), false);
				
				// A SelecFecha of 1 is shown as checked, and any other value as unchecked.
				lvwLista._setItemChecked(i, linha.getSelecFecha() == 1 ? true:false);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			lvwLista._notifyAdapter();
			LoadTotais();
			
			txtCliente.setText("(" + m_Cliente.Codigo + ") " + m_Cliente.Descricao);
			txtTipoMovimento.setText("(" + m_TipoMov.Codigo + ") " + m_TipoMov.Descricao);
			
			m_dlg_aguarde.dismiss();
			
			lvwLista._setSelectedItemIndex(selindex);

			super.onPostExecute(result);
			
			// Cleared only after the selection is restored, so check events raised while the list
			// is rebuilt are still ignored by clicaLista.
			mLoadingDoc = false;
		}
	}
	
	/**
	 * Applies the three discount percentages to every document line. A negative value leaves that
	 * discount unchanged on all lines. m_falha records any failed save or exception for
	 * onPostExecute to report.
	 */
	private class DescontosLinProcessar extends AsyncTask<Double, Void, Void>
	{
		boolean m_falha = false;
		
		@Override
		protected void onPreExecute() {
			
			m_inasyncprocess = true;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Double... parms) {

			double perc1 = parms[0];
			double perc2 = parms[1];
			double perc3 = parms[2];
			
			DocLinha linha;
			
			// abre bases de dados
			DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			
			try
			{
				// The company database is opened once for the whole loop, and each line's
				// LoadConfigImpostos reads from it.
				db_empresa.open();
				
				int i = 0;
				// Walks from the last line down to index 0. With three lines the order is 2, 1, 0.
				for (i = m_documento.getLinhas().size()-1; i >= 0; i--)
				{
					linha = m_documento.getLinhas().get(i);
					
					// Only the -1 sent for a disabled field is skipped. A value of 0 is written,
					// which sets that discount to zero on every line.
					if (perc1 >= 0)
					{
						linha.setDescPer1(perc1, false);
					}
					
					if (perc2 >= 0)
					{
						linha.setDescPer2(perc2, false);
					}
					
					if (perc3 >= 0)
					{
						linha.setDescPer3(perc3, false);
					}
					
					// Tax settings are loaded before ActValoresLinha, so the line's values are
					// recalculated with the new percentages and the current tax configuration.
					linha.LoadConfigImpostos(db_empresa);
					linha.ActValoresLinha();
					
					// A negative return marks the failure, but the loop still goes on with the
					// remaining lines. An exception, by contrast, stops the loop at the line where
					// it happened.
					if (m_documento.AddLinhaToDoc(m_ctx, "F", linha) < 0)
						m_falha = true;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				m_falha = true;
			}
			finally
			{
				// The database is closed only if it is open, so an open that threw is not followed
				// by a close.
				if (db_empresa.Database().isOpen())
					db_empresa.close();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// m_inasyncprocess is cleared first, so later value changes redraw the totals again.
			// The dialog then closes, the Doc recalculates and LoadDoc reloads the lines. Any
			// failure alert appears after LoadDoc has opened its progress dialog.
			m_inasyncprocess = false;
			m_dialog_desclin.dismiss();
			m_documento.CalcValoresDoc();
			LoadDoc();
			
			if (m_falha)
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Falha ao aplicar os descontos às linhas!", "OK");
			}
			
			super.onPostExecute(result);
		}
	}
}
