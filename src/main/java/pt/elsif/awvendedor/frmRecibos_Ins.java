/*
 * Captures a client receipt: picking a client and a movement type makes LoadDocs fill lvwLista
 * with that client's documents that have an open balance, and the receipt amount is spread over
 * checked rows by hand, by AtribAuto, or reduced by prompt-payment discounts. CalculaTotalRec nets
 * the rows' AAtribuir values into evalTotalRecibo and, when asked, calls butGravar_Click, which
 * validates, may collect transport data and an exemption reason, and reaches GravaRecibo_Mesmo.
 * After the payment dialog succeeds, GravaRecibo writes the receipt, its links and balance updates
 * in one database transaction, then prints or returns a result. The list, dadosTransp,
 * mGravandoRecibo and mLastTotalDescontoPP are state these steps share.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import lombok.SneakyThrows;

import pt.elsif.awvendedor.Alert.RetAlertListener;
import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Screen for entering a client receipt: pick client and movement type, spread the receipt total
 * over the client's open documents, optionally with prompt-payment discounts, then save.
 *
 * Screen for entering a receipt. Gravar validates the input and may first ask for transport data
 * in a dialog.
 *
 * Screen for entering a receipt. GravaRecibo reads its date, total, client, movement type, payment
 * form, transport data and the list of open documents.
 */
public class frmRecibos_Ins extends Activity {

	/**
	 * Buttons of the main layout, wired once in onCreate: butAtribAuto starts AtribAuto,
	 * butDescontosPP applies prompt-payment percentages, butGravar starts the save chain and
	 * butCancelar closes the screen.
	 */
	EButton butAtribAuto;
	EButton butDescontosPP;
	EButton butGravar;
	EButton butCancelar;
	/**
	 * These three belong to the transport dialog and are reassigned each time butGravar_Click
	 * builds it, so they only point at live views while that dialog exists.
	 */
	EButton butTranspInverter;
	EButton butTranspContinuar;
	EButton butTranspCancelar;
	/**
	 * Buttons of the per-row allocation dialog, looked up again on every long click of lvwLista.
	 */
	EButton butAtribGravar;
	EButton butAtribCancelar;
	
	/**
	 * Set once from Funcoes.boolean_IsBigDisplay; it picks the tablet layout, the list's text and
	 * row sizes, the allocation dialog size, and whether LoadDocs adjusts the list height after
	 * loading.
	 */
	boolean bigscr;
	
	ETextBox txtObserva;
	ETextBox txtObsExt;
	/**
	 * Read-only displays filled when a client is picked: the balance as of edatData and the
	 * client's credit limit.
	 */
	EValor evalSaldo;
	EValor evalLimiteCred;
	/**
	 * Receipt total. The user edits it through an alert, CalculaTotalRec overwrites it with the
	 * net of the rows' AAtribuir values, and butGravar_Click requires it to be positive and equal
	 * to the payment forms' total.
	 */
	EValor evalTotalRecibo;
	/**
	 * Fields of the per-row allocation dialog, rebound on each long click; CalculaAtribLinha reads
	 * and writes them while that dialog is open.
	 */
	EValor evalAtribTotalDoc;
	EValor evalAtribPerDescPP;
	EValor evalAtribValDescPP;
	EValor evalAtribPorAtribuir;
	EValor evalAtribAAtribuir;
	
    /**
     * Client, movement type and payment-form pickers plus the receipt date; handlers read their
     * current content when they run, and ctabCliente.m_Selecionado also drives every
     * client-specific rounding call.
     */
    CTabPesqClientes ctabCliente;
    CTabPesqTipoMov ctabTipoMov;
    CTabFormasPagSel ctabFormaPag;
    Edata edatData;

    /**
     * Loading-side widgets of the transport dialog. butGravar_Click looks them up from the dialog
     * and fills them from dadosTransp; they are copied back into dadosTransp only when Continuar
     * is pressed.
     */
    ETextBox m_txtCarga_EntregaID;
    ETextBox m_txtCarga_ArmazemDescricao;
    ETextBox m_txtCarga_Morada;
    ETextBox m_txtCarga_Rua;
    ETextBox m_txtCarga_Localidade;
    ETextBox m_txtCarga_Distrito;
    ETextBox m_txtCarga_Policia;
    ETextBox m_txtCarga_Localizacao;
    Ehora m_ehorHora_Inicio;
    Ehora m_ehorHora_Fim;
    Edata m_edatData_Inicio;
    Edata m_edatData_Fim;
    CTabPesqPostal m_ctabCarga_CodPostal;
    CTabPesqDefault m_ctabCarga_Pais;

    /**
     * Unloading-side widgets of the same dialog, handled the same way; Inverter swaps their
     * address texts with the loading side.
     */
    ETextBox m_txtDescarga_EntregaID;
    ETextBox m_txtDescarga_ArmazemDescricao;
    ETextBox m_txtDescarga_Morada;
    ETextBox m_txtDescarga_Rua;
    ETextBox m_txtDescarga_Localidade;
    ETextBox m_txtDescarga_Distrito;
    ETextBox m_txtDescarga_Policia;
    ETextBox m_txtDescarga_Localizacao;
    Edata m_edatData_Entrega;
    Edata m_edatData_Recepcao;
    CTabPesqPostal m_ctabDescarga_CodPostal;
    CTabPesqDefault m_ctabDescarga_Pais;
    
    /**
     * Transport data for the receipt. LoadDadosTransporte replaces the whole object whenever a
     * client is picked, the transport dialog writes into it on Continuar, and GravaRecibo reads it
     * for the observation texts and the DadosTransporte rows.
     */
    CDadosTransporte dadosTransp;
    
    /**
     * The activity itself, passed as the Context to dialogs, alerts, pickers and database helpers,
     * and cast back to Activity where one is needed.
     */
    Context m_ctx;
	/**
	 * Progress dialog created in GravaRecibo.onPreExecute; onProgressUpdate, onPostExecute and
	 * ImprimeDocs all use it afterwards.
	 */
	ProgressDialog m_pgdialog;
    
	/**
	 * Dialogs built on demand; each build replaces the previous reference.
	 */
	Dialog m_dialogTransp = null;
	Dialog m_dialogAtrib = null;
	
	/**
	 * One row per open document of the selected client. The checked state and the AAtribuir and
	 * DescontoPPAplicado columns are what GravaRecibo saves, and GravaRecibo also lowers AAtribuir
	 * here while offsetting documents against each other.
	 */
	ListViewManager lvwLista;

    /**
     * Result of the last CalculaTotalRec balance checks: true unless D+ is below D-, C+ is below
     * C-, or D+ minus D- is below C+ minus C-. A save-triggered recalculation goes on to
     * butGravar_Click only when it is true.
     */
    private boolean mControloDCMaisMenos = false;
    /**
     * Sum of DescontoPPAplicado over every row, checked or not, refreshed by each CalculaTotalRec
     * run; butGravar_Click validates the discount movement type's series only when it is nonzero.
     */
    private double mLastTotalDescontoPP = 0.0;
    /**
     * Blocks a second save while one is under way. GravaRecibo_Mesmo sets it; it is cleared when
     * the payment dialog reports failure or GravaRecibo reports an error, and is not cleared after
     * a successful write.
     */
    private boolean mGravandoRecibo = false;


    /**
     * Builds an explicit intent for this screen with an empty extras bundle; with the PDF printer
     * model, GravaRecibo answers with NumGerado, TipoGerado and AnoGerado in the result intent.
     */
    public static Intent GetBaseIntent(Context context) {
        Intent i = new Intent(context, frmRecibos_Ins.class);
        
        Bundle data = new Bundle();
        i.putExtras(data);
        return i;
    }

	/**
	 * Picks the layout by screen size, then binds and wires every widget. The client and type
	 * pickers, the total field and the list handlers all lead into LoadDocs, listCheck or
	 * CalculaTotalRec, and the last block preselects a movement type when only one of the two
	 * configured codes is set.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_ctx = this;
	    setTitle("Recibos de Clientes");
	    bigscr = Funcoes.boolean_IsBigDisplay();
	    if(bigscr){
	    	setContentView(R.layout.frmrecibos_ins_tab);
	    }
	    else{
	    	setContentView(R.layout.frmrecibos_ins);
	    }
	    
	    getIntent().getExtras();
	    // Starts with an empty transport record until LoadDadosTransporte replaces it after a
	    // client is picked.
	    dadosTransp = new CDadosTransporte();
	    
	    ctabCliente = (CTabPesqClientes)findViewById(R.id.frmRecibos_Ins_ctabCliente);
	    ctabCliente._Init(m_ctx, true, true);
	    ctabCliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			@Override
			public void onClicou(CTabClientes clienteSel) {
				// Selecting a client resets payments and the total, then loads its settings,
				// transport defaults, balance and documents; a null selection changes nothing.
				if(clienteSel!=null){
					// The tax number is validated only when Diversos is "0", and a failure only
					// warns; the selection still goes ahead.
					if(clienteSel.Diversos.equals("0")){
						String erro = FuncoesWEuroGest.ValidaContribuinte(clienteSel.Pais, clienteSel.Contribuinte);
			    		if(erro.trim().length()>0){
			    			VibraSounds.Play_Fail(m_ctx);
			    			new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "Ok").show();
			    		}
					}
		    		// Payment amounts and the total are cleared first so the previous client's
		    		// figures do not remain.
		    		ctabFormaPag._LimpaValores();
		    		evalTotalRecibo._setValor(0);
		    		// A blank client code empties the list and zeroes the amounts instead of
		    		// loading anything.
		    		if(clienteSel.Codigo.trim().length()>0){
		    			//ajusta configurações com base nas configurações do cliente...
						MainMod.checkIvaCaixa(m_ctx, clienteSel, ctabTipoMov._getConteudo());
						// Runs in the background and reads the client and type pickers when it
						// starts, refreshing dadosTransp for this client.
						new LoadDadosTransporte().execute(m_ctx);
		    			// The balance is computed as of the date currently in edatData and is not
		    			// refreshed if that date changes later.
		    			double saldo = clienteSel._getSaldo(m_ctx, clienteSel.Codigo, edatData._getDataAMD());
		    			evalSaldo._setValor(saldo);
		    			evalLimiteCred._setValor(clienteSel.LimiteCredito);
		    			// Preselects the client's PagaComo payment form.
		    			ctabFormaPag._setSelected(clienteSel.PagaComo);
		    		}
		    		else{
		    			lvwLista._clearRecords();
		    			lvwLista._notifyAdapter();
		    			evalTotalRecibo._setValor(0);
		    			ctabFormaPag._setValor(0);
		    		}
					
			    	// Documents load only once both a movement type and a client code are set;
			    	// LoadDocs also receives the type's AfectaCli and the date.
			    	if(ctabTipoMov._getConteudo().Codigo.trim().length()>0 && clienteSel.Codigo.length()>0){
			    		new LoadDocs().execute(clienteSel.Codigo, ctabTipoMov._getConteudo().AfectaCli, edatData._getDataAMD());
			    	}
				}
			}
		});
	     
	    // Defaults the receipt date to today; the balance, LoadDocs, LoadDadosTransporte and
	    // GravaRecibo all read it from here.
	    edatData = (Edata)findViewById(R.id.frmRecibos_Ins_edatData);
	    edatData._setDataNow();
	    
	    
	    evalLimiteCred = (EValor)findViewById(R.id.frmRecibos_Ins_evalLimCred);
	    evalLimiteCred.setEnabled(false);
	    
	    evalSaldo = (EValor)findViewById(R.id.frmRecibos_Ins_evalSaldo);
	    evalSaldo.setEnabled(false);
	    
	    
	    evalTotalRecibo = (EValor)findViewById(R.id.frmRecibos_Ins_evalTotalRecibo);
	    // Not focusable, so the amount is entered through the edit alert that _setEditOnAlert
	    // enables, with the configured CasaDec decimals.
	    evalTotalRecibo.setFocusable(false);
	    evalTotalRecibo._setNumDec(MainMod.config_ParamGeral.CasaDec);
	    evalTotalRecibo._setEditOnAlert(true);
	    evalTotalRecibo.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double valor) {
				// A zero or negative entry only warns; nothing else is changed here.
				if(valor<=0){
	   			 	VibraSounds.Play_Fail(m_ctx);
	   			 	new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser igual ou inferior a Zero !", "OK");
				}
				else{
					// The whole amount goes into the payment forms so butGravar_Click's equality
					// check between total and payment forms can pass.
					ctabFormaPag._setValor(valor);
					if(ctabCliente._getConteudo().Codigo.trim().length()>0){
						// Reloading the documents clears every row, so any allocation, check or
						// discount made so far is lost when the total is retyped.
						new LoadDocs().execute(ctabCliente._getConteudo().Codigo, ctabTipoMov._getConteudo().AfectaCli, edatData._getDataAMD());
			    	}
				}
				
			}
		});
	    
	    ctabTipoMov = (CTabPesqTipoMov)findViewById(R.id.frmRecibos_Ins_ctabTipoMov);
	    ctabTipoMov._Init(m_ctx, false);
	    // The type picker lists only the CredCli and CredCliB codes from the export configuration;
	    // their values are placed into the search SQL as literals.
	    ctabTipoMov._setAdditionalAndSQL(" and (TabTipoMov.Codigo='"+MainMod.config_ExportVendedores.CredCli+"' or TabTipoMov.Codigo='" +MainMod.config_ExportVendedores.CredCliB +"')");
	    ctabTipoMov.setOnClicouListener(new CTabPesqTipoMov.onClicouListener() {
			@Override
			public void onClicou(CTabTipoMov clienteSel) {
				// Payment selection mode follows the new type before documents reload, and a blank
				// type also zeroes the total.
				SetPagaComo();
				if(clienteSel.Codigo.trim().length()==0) evalTotalRecibo._setValor(0);
				// As with the total field, reloading for the new type discards all current
				// allocations.
				if(ctabCliente._getConteudo().Codigo.trim().length()>0){
					new LoadDocs().execute(ctabCliente._getConteudo().Codigo, clienteSel.AfectaCli, edatData._getDataAMD());
		    	}
			}
		});
	    
	    txtObsExt = (ETextBox)findViewById(R.id.frmRecibos_Ins_txtObsExtrato);
	    
	    txtObserva = (ETextBox)findViewById(R.id.frmRecibos_Ins_txtObserva);
	    
	    
	    ctabFormaPag = (CTabFormasPagSel)findViewById(R.id.frmRecibos_Ins_ctabSelFormaPag);
	    ctabFormaPag._Init(m_ctx, false, 0);

	    butAtribAuto = (EButton)findViewById(R.id.frmRecibos_Ins_butAtribAuto);
	    butAtribAuto._setAutoResizeImgs(false);
	    butAtribAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Automatic allocation needs a positive total to spread; AtribAuto receives it as
				// its only parameter.
				if(evalTotalRecibo._getValor()<=0){
					 VibraSounds.Play_Fail(m_ctx);
					 new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que introduzir um valor maior que zero para atribuição automática!", "OK");
				}
				else{ 
					new AtribAuto().execute(evalTotalRecibo._getValor());
				 }
			}
		});
	    
	    butGravar = (EButton)findViewById(R.id.frmRecibos_Ins_butGravar);
	    butGravar._setAutoResizeImgs(false);
	    butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With checked rows, totals are recomputed first with messages on, and
				// butGravar_Click runs from CalculaTotalRec only if its balance checks pass; with
				// nothing checked it runs at once, and mLastTotalDescontoPP keeps whatever the
				// last recalculation left.
				if(lvwLista._getCheckedCount()>0){
					new CalculaTotalRec(true,true).execute();
					return;
				}
				butGravar_Click();
			}
		});
	    
	    
	    butCancelar = (EButton)findViewById(R.id.frmRecibos_Ins_butCancelar);
	    butCancelar._setAutoResizeImgs(false);
	    butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without setting a result, so nothing is saved.
				finish();
			}
		});
	    
	    butDescontosPP = (EButton)findViewById(R.id.frmRecibos_Ins_butDescontos);
	    butDescontosPP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to discount without rows.
				if(lvwLista._getRecordCount()==0) return;
				// Discounts are saved as a separate document of the type's TipoDesconto, so
				// without one the button only warns.
				if(ctabTipoMov.m_Selecionado.TipoDesconto.trim().length()==0){
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode aplicar descontos de Pronto Pagamento por não existir Tipo de Movimento definido para os mesmos.\r\nTipo de Desconto associado ao Recibo - Tabela de Tipos de Movimento", "Ok");
					return;
				}
				Alert alert = new Alert(m_ctx);
				
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int which, String selitems, String checkitems, String Tag) {
						// which is 1 only for Ok; selitems holds the key of the chosen option, "1"
						// or "2".
						if(which==1){
							// DataVenc is compared with today as a plain string, which orders
							// dates correctly only because both are in the same year-first form.
							String today = Funcoes.string_getCurrentDateAMD();
							for(int i=0;i<lvwLista._getRecordCount();i++){
								// Only D+ rows with a nonzero DescontoPP percentage receive a
								// discount.
								if(lvwLista._getStringColumnValue(i, "Afecta").equals("D+")){
									if(lvwLista._getDoubleColumnValue(i, "DescontoPP")!=0){
										if(selitems.equals("1")){ //continuar só com os não vencidos
											// Option 1 skips rows whose due date is strictly
											// before today, so a document due today still gets the
											// discount.
											if(lvwLista._getStringColumnValue(i, "DataVenc").compareTo(today)<0) continue;
										}
										// Example: PorAtribuir 200 with DescontoPP 2 gives 200 *
										// 0.02 = 4, rounded for the client; DescontoPPAplicado
										// becomes 4, AAtribuir 196, and the row is checked.
										double valordesc = lvwLista._getDoubleColumnValue(i, "PorAtribuir") * (lvwLista._getDoubleColumnValue(i, "DescontoPP")/100);
										valordesc = FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, valordesc, 10);
										// Qualifying rows lose any earlier manual AAtribuir; rows
										// that do not qualify keep their current values and check
										// state.
										lvwLista._setColumnValue(i, "DescontoPPAplicado", valordesc);
										lvwLista._setColumnValue(i, "AAtribuir", lvwLista._getDoubleColumnValue(i, "PorAtribuir")-valordesc);
										lvwLista._setItemChecked(i, true);
									}
								}
								
							}
							//força novo calculo do total
							new CalculaTotalRec(false,false).execute();
							
						}
						
					}
				});
				// Options are given as "key:label;" pairs, with "1" preselected; the listener
				// above must be set before this dialog returns.
				alert.ShowSingleSelDialog(
						"Aplicação de descontos de PP", 
						"Ok",
						"Cancelar", 
						"1:Só a documentos não vencidos;2:A todos os documentos;", 
						"1");
			}
		});

	    
	    lvwLista = (ListViewManager)findViewById(R.id.frmRecibos_Ins_lvwLista);
	    lvwLista._setPermanentSelector(true);
	    lvwLista._setCabHeight(50);
	    if(bigscr){
	    	lvwLista._setTextSize(20);
	    	lvwLista._setRowHeight(50);
	    }
	    else{
	    	lvwLista._setTextSize(15);
	    	lvwLista._setRowHeight(40);
	    }
	    
	    
	    // Column keys below are the names every _getColumnValue and _setColumnValue call in this
	    // class uses, so renaming one means changing it in LoadDocs, the dialogs, the calculations
	    // and GravaRecibo alike.
	    ListViewColumn col1 = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "",0);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("Tipo", "Tipo", 80, 0, 0, "",0);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("Numero", "Número", 100, 0, 0, "",0);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("Ano", "Ano", 100, 0, 0, "",0);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("DataVenc", "Data Venc.", 130, 0, 1, "",0);
	    lvwLista._addColumn(col1);
	    
	    
	    // Amount columns use the configured CasaDec decimals.
	    col1 = new ListViewColumn("TotalDoc", "Total", 120, 1, 2, "",MainMod.config_ParamGeral.CasaDec);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("PorAtribuir", "Saldo", 120, 1, 2, "",MainMod.config_ParamGeral.CasaDec);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("AAtribuir", "A Atribuir", 120, 1, 2, "",MainMod.config_ParamGeral.CasaDec);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("DescontoPP", "Desc. PP %", 130, 1, 2, "",MainMod.config_ParamGeral.CasaDec);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("DescontoPPAplicado", "Desc. PP Ap.", 145, 1, 2, "",MainMod.config_ParamGeral.CasaDec);
	    lvwLista._addColumn(col1);
	    col1 = new ListViewColumn("Afecta", "Af.", 60, 2, 0, "",0);
	    lvwLista._addColumn(col1);
	    
	    col1 = new ListViewColumn("Data", "Data", 0, 0, 0, "",0);
	    lvwLista._addColumn(col1);

	    col1 = new ListViewColumn("TipoMovClassifica", "TipoMovClassifica", 0, 0, 0, "",0);
	    lvwLista._addColumn(col1);
	    
	    col1 = new ListViewColumn("NumDocAT", "NumDocAT", 0, 0, 0, "",0);
	    lvwLista._addColumn(col1);
	    
	    // Rows are identified and sorted by NumRegisto, and checkboxes mark which rows GravaRecibo
	    // will save.
	    lvwLista._setFieldForRecordID("NumRegisto");
	    lvwLista._setSorted(true);
	    lvwLista._setSortkey("NumRegisto");
	    lvwLista._setCheckBoxes(true);
	    lvwLista._InitAdapter();
	    lvwLista.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {
			@Override
			public void onListLongClick(final int Position, final long ID) {
				
				// Builds a fresh allocation dialog for the long-clicked row; every handler inside
				// captures Position and writes the edited values back to that row.
				m_dialogAtrib = new Dialog(m_ctx);
				m_dialogAtrib.setTitle("Atribuição de Documento");
				// findViewById may return null for the title, so it is styled only when found.
				TextView txttitle = (TextView)m_dialogAtrib.findViewById(android.R.id.title);  
				if(txttitle!=null){
					txttitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					txttitle.setTextSize(25);
				}
				m_dialogAtrib.setContentView(R.layout.frmrecibos_ins_atrib);
				if(bigscr){
					Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogAtrib, (float) 0.3, (float) 0.95);
				}
				else{
					Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogAtrib, (float) 0.5, (float) 0.95);
				}
				
				// TotalDoc and PorAtribuir are shown read-only; PorAtribuir is the upper bound the
				// Gravar checks below use.
				evalAtribTotalDoc = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalTotalDoc);
				evalAtribTotalDoc.setFocusable(false);
				evalAtribTotalDoc._setValor(lvwLista._getDoubleColumnValue(Position, "TotalDoc"));
				
				evalAtribPorAtribuir = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalPorAtribuir);
				evalAtribPorAtribuir.setFocusable(false);
				evalAtribPorAtribuir._setValor(lvwLista._getDoubleColumnValue(Position, "PorAtribuir"));
				
				
				// A row with no amount yet proposes its full balance, e.g. PorAtribuir 150 with
				// AAtribuir 0 shows 150.
				double valoratrib = lvwLista._getDoubleColumnValue(Position, "AAtribuir");
				if(valoratrib==0) valoratrib = evalAtribPorAtribuir._getValor();
				evalAtribAAtribuir = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalAAtribuir);
				evalAtribAAtribuir._setValor(valoratrib);
				evalAtribAAtribuir.setFocusable(false);
				evalAtribAAtribuir._setEditOnAlert(true);
				
				
				
				evalAtribPerDescPP = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalPerDescPP);
				// The percentage shows two decimals while the discount value follows CasaDec.
				evalAtribPerDescPP._setNumDec(2);
				evalAtribPerDescPP.setFocusable(false);
				evalAtribPerDescPP._setEditOnAlert(true);
				evalAtribPerDescPP._setValor(lvwLista._getDoubleColumnValue(Position, "DescontoPP"));
				
				
				
				evalAtribValDescPP = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalValDescPP);
				evalAtribValDescPP._setNumDec(MainMod.config_ParamGeral.CasaDec);
				evalAtribValDescPP.setFocusable(false);
				evalAtribValDescPP._setEditOnAlert(true);
				evalAtribValDescPP._setValor(lvwLista._getDoubleColumnValue(Position, "DescontoPPAplicado"));
				
				// Discount fields stay editable only for D+ rows of a movement type that has a
				// TipoDesconto.
				if(ctabTipoMov.m_Selecionado.TipoDesconto.trim().length()==0){
					evalAtribPerDescPP.setEnabled(false);
					evalAtribValDescPP.setEnabled(false);
				}
				
				if(!lvwLista._getStringColumnValue(Position, "Afecta").equals("D+")){
					evalAtribPerDescPP.setEnabled(false);
					evalAtribValDescPP.setEnabled(false);
				}
				
				//depois de ter feito tudo, ligar os eventos do descontos
				evalAtribValDescPP.setOnValorChangedListener(new EValor.onValorChangedListener() {
					// Editing the discount value recomputes the amount from that value; editing
					// the percentage recomputes the value first and then the amount.
					@Override
					public void onValorChanged(View view) {
						CalculaAtribLinha(false);
					}
				});
				
				evalAtribPerDescPP.setOnValorChangedListener(new EValor.onValorChangedListener() {
					@Override
					public void onValorChanged(View view) {
						CalculaAtribLinha(true);
					}
				});
				
				
				butAtribGravar = (EButton)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_butGravar);
				butAtribGravar._setAutoResizeImgs(false);
				butAtribGravar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Checks run in this order and stop at the first failure: amount above
						// balance, discount above balance, negative discount or percentage, then
						// amount plus discount above balance. With balance 100, amount 98 and
						// discount 2 passes; amount 99 and discount 2 fails the last check.
						if(evalAtribAAtribuir._getValor()>evalAtribPorAtribuir._getValor()){
							 Alert alert = new Alert(m_ctx);
							 VibraSounds.Play_Fail(m_ctx);
							 alert.ShowInfoAlert("Atenção", "Não pode atribuir valor superior ao saldo do documento!", "OK");
							 return;
						 }
						 
						 if(evalAtribValDescPP._getValor()>evalAtribPorAtribuir._getValor()){
							 Alert alert = new Alert(m_ctx);
							 VibraSounds.Play_Fail(m_ctx);
							 alert.ShowInfoAlert("Atenção", "O valor do desconto PP não pode ser superior ao saldo do documento!", "OK");
							 return;
						 }
						 
						 if(evalAtribValDescPP._getValor()<0 || evalAtribPerDescPP._getValor()<0){
							 Alert alert = new Alert(m_ctx);
							 VibraSounds.Play_Fail(m_ctx);
							 alert.ShowInfoAlert("Atenção", "O desconto PP não pode ser negativo!", "OK");
							 return;
						 }
						 
						 if(evalAtribAAtribuir._getValor()+evalAtribValDescPP._getValor()>evalAtribPorAtribuir._getValor()){
							 Alert alert = new Alert(m_ctx);
							 VibraSounds.Play_Fail(m_ctx);
							 alert.ShowInfoAlert("Atenção", "O valor a atribuir mais o desconto de pronto pagamento não pode ser superior ao saldo do documento!", "OK");
							 return;
						 }
						 
						 // The percentage is stored as entered, while the discount and amount are
						 // rounded for the client before being written back to the row.
						 lvwLista._setColumnValue(Position, "DescontoPP", evalAtribPerDescPP._getValor(), true);
						 lvwLista._setColumnValue(Position, "DescontoPPAplicado", FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, evalAtribValDescPP._getValor(), 10), true);
						 lvwLista._setColumnValue(Position, "AAtribuir", FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, evalAtribAAtribuir._getValor(), 10), true);
						 // A zero amount unchecks the row and any other amount checks it, so after
						 // this dialog the check state matches whether the row counts.
						 if(evalAtribAAtribuir._getValor()==0){
							 lvwLista._setItemChecked(Position, false, false);
						 }
						 else{
							 lvwLista._setItemChecked(Position, true, false);
						 }
						 // The dialog closes before the totals are recomputed from the updated
						 // row.
						 m_dialogAtrib.dismiss();
						 
						//força novo cálculo dos totais
						 new CalculaTotalRec(false,false).execute();
						
					}
				});
				// Cancel leaves the row untouched.
				butAtribCancelar = (EButton)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_butCancelar);
				butAtribCancelar._setAutoResizeImgs(false);
				butAtribCancelar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						m_dialogAtrib.dismiss();
					}
				});
				m_dialogAtrib.show();
			}
		});
	    
	    
	    
	    // Both the checkbox and a plain click go through listCheck, which toggles the row and
	    // recalculates.
	    lvwLista.setOnCheckListener(new ListViewManager.onListCheckListener() {
			@Override
			public void onListCheck(int Position, long ID, boolean isChecked) {
				listCheck(Position);
			}
		});
	    
	    lvwLista.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int Position, long ID) {
				listCheck(Position);
			}
		});
	    
	    
	    // When one of the two configured type codes is blank, the other is preselected (CredCli if
	    // set, else CredCliB) and the payment selection mode adjusted; with both set the user
	    // chooses.
	    if(MainMod.config_ExportVendedores.CredCli.trim().length()==0 || MainMod.config_ExportVendedores.CredCliB.trim().length()==0){
	    	if(MainMod.config_ExportVendedores.CredCli.trim().length()>0){
	    		ctabTipoMov._setConteudo(MainMod.config_ExportVendedores.CredCli);
	    	}
	    	else{
	    		ctabTipoMov._setConteudo(MainMod.config_ExportVendedores.CredCliB);	
	    	}
			SetPagaComo();
	    }
    }

	/**
	 * Net allocation over every row, checked or not: rounded AAtribuir values are summed per
	 * Afecta code and combined as (D+ - D-) - (C+ - C-), then rounded again. Example: D+ 300, D-
	 * 50, C+ 40, C- 0 gives 250 - 40 = 210. Rows with any other Afecta add nothing.
	 */
	private double TotalAtribuido (){
		double vTotalDebPos = 0;
		double vTotalDebNeg = 0;
		double vTotalCredPos = 0;
		double vTotalCredNeg = 0;
		double vAPag = 0;
		for(int i=0;i<lvwLista._getRecordCount();i++){
			String afecta = lvwLista._getStringColumnValue(i, "Afecta");
			vAPag = lvwLista._getDoubleColumnValue(i, "AAtribuir");
			vAPag = FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, vAPag, 10);
			if(afecta.equals("D+")){
				vTotalDebPos += vAPag;
			}
			else if(afecta.equals("D-")){
				vTotalDebNeg += vAPag;
			}
			else if(afecta.equals("C+")){
				vTotalCredPos += vAPag;
			}
			else if(afecta.equals("C-")){
				vTotalCredNeg += vAPag;
			}
			
			
			lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
		}
		double total = vTotalDebPos-vTotalDebNeg - (vTotalCredPos-vTotalCredNeg);
		return FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, total, 10);
	}

	/**
	 * Applies only when ObrigaAtribuir is 1 and returns an error text or an empty string. Nothing
	 * allocated fails; an allocation that differs from the total fails only while some rows are
	 * unchecked. Example: total 500 with 300 allocated over 3 of 5 rows fails, but 300 with all 5
	 * rows checked passes.
	 */
	private String VerificaObrigaAtrib(){
		double vTotal=0;
		if(MainMod.config_UtilConfGeral.ObrigaAtribuir == 1){
			vTotal = TotalAtribuido();
			if(vTotal==0) return "Não definiu qualquer atribuição!";
			if(vTotal!=evalTotalRecibo._getValor()){
				if(lvwLista._getRecordCount()>lvwLista._getCheckedCount()){
					return "Não definiu o valor total na atribuição!";
				}
			}
		}
		return "";
	}

	/**
	 * Validation chain for Gravar: client, payment form, movement type, date, positive total,
	 * total equal to the payment forms, date rules, numbering series (also the discount type's
	 * when discounts exist) and the mandatory-allocation rule. Each failure alerts and returns.
	 * Then either the transport dialog opens, or the type's date check runs and
	 * VerSePodeGravarRecibo follows.
	 */
	private void butGravar_Click() {
		if (ctabCliente._getConteudo().Codigo.trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o cliente!", "OK");
			return;
		}
		if (ctabFormaPag._getSelecionados().size() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a forma de pagamento!", "OK");
			return;
		}
		if (ctabTipoMov._getConteudo().Codigo.trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o tipo de movimento!", "OK");
			return;
		}
		if (edatData._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que introduzir a data !", "OK");
			return;
		}
		if (evalTotalRecibo._getValor() <= 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser igual ou inferior a Zero !", "OK");
			return;
		}
		// Plain double comparison, so the two totals must be identical values; CalculaTotalRec
		// writes the same figure into both fields.
		if (evalTotalRecibo._getValor() != ctabFormaPag._getValorSelecionados()) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser diferente do total introduzido nas várias formas de pagamento !", "OK");
			return;
		}
		// datas
		RetDiversos ret = FuncoesWEuroGest.Controlo_DiasData(edatData._getDataAMD());
		// Controlo_DiasData and then VerDatas must both accept the receipt date.
		if (!ret.boolResult) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", ret.retMsg, "OK");
			return;
		}
		RetDiversos ret2 = FuncoesWEuroGest.VerDatas(edatData._getDataAMD());
		if (!ret2.boolResult) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", ret2.retMsg, "Ok").show();
			return;
		}

		// valida as séries do tipo de movimento
		FuncoesWEuroGest_Val_Msg_RET ret3 = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD(), false);
		// The receipt type's numbering series must be valid for the date.
		if (!ret3.blnRet) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", ret3.Msg, "Ok").show();
			return;
		}
		// mLastTotalDescontoPP comes from the last CalculaTotalRec run and includes unchecked
		// rows, so the discount type's series is checked whenever any row holds an applied
		// discount.
		if(mLastTotalDescontoPP != 0d) {
			FuncoesWEuroGest_Val_Msg_RET ret4 = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx, ctabTipoMov._getConteudo().TipoDesconto, edatData._getDataAMD(), false);
			if (!ret4.blnRet) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", ret4.Msg, "Ok").show();
				return;
			}
		}

		// An empty result means the allocation rule is met or not enforced.
		String verifiSeGravar = VerificaObrigaAtrib();
		if(verifiSeGravar.trim().length() > 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", verifiSeGravar, "Ok").show();
			return ;
		}
		//
		if (ctabTipoMov._getConteudo().PedeDadosTransp == 1) {
			// With PedeDadosTransp set to 1 the dialog is built and shown and this method returns;
			// the remaining steps run from its Continuar button.
			m_dialogTransp = new Dialog(m_ctx);
			m_dialogTransp.setTitle("Dados de Transporte");
			TextView title = (TextView) m_dialogTransp.findViewById(android.R.id.title);
			if (title != null) {
				title.setGravity(Gravity.CENTER);
				title.setTextSize(25f);
			}
			m_dialogTransp.setContentView(R.layout.frmrecibos_ins_fecha);
			Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogTransp, 0.75f, 0.95f);
			butTranspInverter = (EButton) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butInverter);
			butTranspInverter._setAutoResizeImgs(false);
			butTranspContinuar = (EButton) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butContinuar);
			butTranspContinuar._setAutoResizeImgs(false);
			// Continuar copies the dialog into dadosTransp, closes the dialog, applies the type's
			// date check and continues to VerSePodeGravarRecibo.
			butTranspContinuar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every field is copied, including those disabled by configuration, so
					// disabled fields keep the values LoadDadosTransporte or an earlier Continuar
					// stored.
					dadosTransp.Data_Inicio = m_edatData_Inicio._getDataAMD();
					dadosTransp.Hora_Inicio = m_ehorHora_Inicio._getHoraHH_MM();
					dadosTransp.Data_Recepcao = m_edatData_Recepcao._getDataAMD();
					dadosTransp.Data_Fim = m_edatData_Fim._getDataAMD();
					dadosTransp.Hora_Fim = m_ehorHora_Fim._getHoraHH_MM();
					dadosTransp.Data_Entrega = m_edatData_Entrega._getDataAMD();
					dadosTransp.Carga_ArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
					dadosTransp.Carga_Localizacao = m_txtCarga_Localizacao.getText().toString();
					dadosTransp.Carga_CodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
					dadosTransp.Carga_Rua = m_txtCarga_Rua.getText().toString();
					dadosTransp.Carga_Policia = m_txtCarga_Policia.getText().toString();
					dadosTransp.Carga_Morada = m_txtCarga_Morada.getText().toString();
					dadosTransp.Carga_Localidade = m_txtCarga_Localidade.getText().toString();
					dadosTransp.Carga_Distrito = m_txtCarga_Distrito.getText().toString();
					dadosTransp.Carga_Pais = m_ctabCarga_Pais._getConteudo().Codigo;
					dadosTransp.Carga_EntregaID = m_txtCarga_EntregaID.getText().toString();
					dadosTransp.Descarga_ArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
					dadosTransp.Descarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
					dadosTransp.Descarga_CodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
					dadosTransp.Descarga_Rua = m_txtDescarga_Rua.getText().toString();
					dadosTransp.Descarga_Policia = m_txtDescarga_Policia.getText().toString();
					dadosTransp.Descarga_Morada = m_txtDescarga_Morada.getText().toString();
					dadosTransp.Descarga_Localidade = m_txtDescarga_Localidade.getText().toString();
					dadosTransp.Descarga_Distrito = m_txtDescarga_Distrito.getText().toString();
					dadosTransp.Descarga_Pais = m_ctabDescarga_Pais._getConteudo().Codigo;
					dadosTransp.Descarga_EntregaID = m_txtDescarga_EntregaID.getText().toString();
					//
					m_dialogTransp.dismiss();
					// codigo repetido, validar data tabtipomov
					String str_EX = CTabTipoMov.ValidaData(m_ctx, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD());
					// ValidaData answers with a prefix: "exp" blocks saving and shows the text
					// after the first four characters; "ex1" shows it and asks whether to
					// continue; anything else lets saving proceed.
					if (str_EX.startsWith("exp")) {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!", str_EX.substring(4), "OK");
						return;
					}
					if (str_EX.startsWith("ex1")) {
						Alert alert = new Alert(m_ctx);
						alert.Show2ButtonAlert("Atenção!", str_EX.substring(4) + "\nContinuar?", "Sim", "Não");
						// Sim returns 1 and continues the save; Não ends it here.
						alert.setOnRetAlertListener(new RetAlertListener() {
							@Override
							public void RetAlert(Context arg0, int arg1, String arg2, String arg3, String arg4) {
								if (arg1 == 1) {
									VerSePodeGravarRecibo();
								}
							}
						});
						return;
					}
					// No prefix: the date is accepted and saving continues.
					VerSePodeGravarRecibo();
				}
			});
			// Cancel discards the dialog edits; dadosTransp keeps its previous values.
			butTranspCancelar = (EButton) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butCancelar);
			butTranspCancelar._setAutoResizeImgs(false);
			butTranspCancelar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					m_dialogTransp.dismiss();
				}
			});
			//
			m_edatData_Inicio = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Inicio);
			// The dialog opens with dadosTransp's values, so it shows LoadDadosTransporte's
			// defaults the first time and the last continued values afterwards.
			m_edatData_Inicio._setDataAMD(dadosTransp.Data_Inicio);
			m_edatData_Recepcao = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Recepcao);
			m_edatData_Recepcao._setDataAMD(dadosTransp.Data_Recepcao);
			m_edatData_Fim = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Fim);
			m_edatData_Fim._setDataAMD(dadosTransp.Data_Fim);
			m_edatData_Entrega = (Edata) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Entrega);
			m_edatData_Entrega._setDataAMD(dadosTransp.Data_Entrega);
			m_ehorHora_Inicio = (Ehora) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ehorHora_Inicio);
			m_ehorHora_Inicio._setHoraHH_MM(dadosTransp.Hora_Inicio);
			m_ehorHora_Fim = (Ehora) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ehorHora_Fim);
			m_ehorHora_Fim._setHoraHH_MM(dadosTransp.Hora_Fim);
			m_txtCarga_ArmazemDescricao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_ArmazemDescricao);
			m_txtCarga_ArmazemDescricao.setText(dadosTransp.Carga_ArmazemDescricao);
			m_txtCarga_Localizacao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Localizacao);
			m_txtCarga_Localizacao.setText(dadosTransp.Carga_Localizacao);
			m_txtCarga_Rua = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Rua);
			m_txtCarga_Rua.setText(dadosTransp.Carga_Rua);
			m_txtCarga_Policia = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Policia);
			m_txtCarga_Policia.setText(dadosTransp.Carga_Policia);
			m_txtCarga_Morada = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Morada);
			m_txtCarga_Morada.setText(dadosTransp.Carga_Morada);
			m_txtCarga_Localidade = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Localidade);
			m_txtCarga_Localidade.setText(dadosTransp.Carga_Localidade);
			m_txtCarga_Distrito = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Distrito);
			m_txtCarga_Distrito.setText(dadosTransp.Carga_Distrito);
			m_txtCarga_EntregaID = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_EntregaID);
			m_txtCarga_EntregaID.setText(dadosTransp.Carga_EntregaID);
			m_ctabCarga_CodPostal = (CTabPesqPostal) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabCarga_CodPostal);
			m_ctabCarga_CodPostal._Init(m_ctx, false);
			m_ctabCarga_CodPostal._setConteudo(dadosTransp.Carga_CodPostal);
			m_ctabCarga_Pais = (CTabPesqDefault) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabCarga_Pais);
			m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Países", true);
			m_ctabCarga_Pais._setInicialText("País - Clique para selecionar");
			m_ctabCarga_Pais._setConteudo(dadosTransp.Carga_Pais);
			m_txtDescarga_ArmazemDescricao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_ArmazemDescricao);
			m_txtDescarga_ArmazemDescricao.setText(dadosTransp.Descarga_ArmazemDescricao);
			m_txtDescarga_Localizacao = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Localizacao);
			m_txtDescarga_Localizacao.setText(dadosTransp.Descarga_Localizacao);
			m_txtDescarga_Rua = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Rua);
			m_txtDescarga_Rua.setText(dadosTransp.Descarga_Rua);
			m_txtDescarga_Policia = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Policia);
			m_txtDescarga_Policia.setText(dadosTransp.Descarga_Policia);
			m_txtDescarga_Morada = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Morada);
			m_txtDescarga_Morada.setText(dadosTransp.Descarga_Morada);
			m_txtDescarga_Localidade = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Localidade);
			m_txtDescarga_Localidade.setText(dadosTransp.Descarga_Localidade);
			m_txtDescarga_Distrito = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Distrito);
			m_txtDescarga_Distrito.setText(dadosTransp.Descarga_Distrito);
			m_txtDescarga_EntregaID = (ETextBox) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_EntregaID);
			m_txtDescarga_EntregaID.setText(dadosTransp.Descarga_EntregaID);
			m_ctabDescarga_CodPostal = (CTabPesqPostal) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabDescarga_CodPostal);
			m_ctabDescarga_CodPostal._Init(m_ctx, false);
			m_ctabDescarga_CodPostal._setConteudo(dadosTransp.Descarga_CodPostal);
			m_ctabDescarga_Pais = (CTabPesqDefault) m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabDescarga_Pais);
			m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Países", true);
			m_ctabDescarga_Pais._setInicialText("País - Clique para selecionar");
			m_ctabDescarga_Pais._setConteudo(dadosTransp.Descarga_Pais);
			// permissoes
			if (!MainMod.config_UtilConfGeral.ParaCargas.equals("1")) {
				// Each group of fields is disabled unless its UtilConfGeral flag allows it:
				// ParaCargas is compared with the string "1", ParaDescargas and ParaCargas_DH with
				// the number 1.
				m_txtCarga_ArmazemDescricao.setEnabled(false);
				m_txtCarga_Localizacao.setEnabled(false);
				m_ctabCarga_CodPostal.setEnabled(false);
				m_txtCarga_Rua.setEnabled(false);
				m_txtCarga_Policia.setEnabled(false);
				m_txtCarga_Morada.setEnabled(false);
				m_txtCarga_Localidade.setEnabled(false);
				m_txtCarga_Distrito.setEnabled(false);
				m_ctabCarga_Pais.setEnabled(false);
				m_txtCarga_EntregaID.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaDescargas != 1) {
				m_txtDescarga_ArmazemDescricao.setEnabled(false);
				m_txtDescarga_Localizacao.setEnabled(false);
				m_ctabDescarga_CodPostal.setEnabled(false);
				m_txtDescarga_Rua.setEnabled(false);
				m_txtDescarga_Policia.setEnabled(false);
				m_txtDescarga_Morada.setEnabled(false);
				m_txtDescarga_Localidade.setEnabled(false);
				m_txtDescarga_Distrito.setEnabled(false);
				m_ctabDescarga_Pais.setEnabled(false);
				m_txtDescarga_EntregaID.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaCargas_DH != 1) {
				m_edatData_Inicio.setEnabled(false);
				m_ehorHora_Inicio.setEnabled(false);
				m_edatData_Fim.setEnabled(false);
				m_ehorHora_Fim.setEnabled(false);
				m_edatData_Recepcao.setEnabled(false);
				m_edatData_Entrega.setEnabled(false);
			}
			// Inverter swaps every address field between loading and unloading in the dialog only;
			// dates and hours stay, and dadosTransp changes only on Continuar.
			butTranspInverter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// All values are read before any is written so the swap does not copy one side
					// onto itself.
					String str_Carga_ArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
					String str_Carga_Localizacao = m_txtCarga_Localizacao.getText().toString();
					String str_Carga_CodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
					String str_Carga_Rua = m_txtCarga_Rua.getText().toString();
					String str_Carga_Policia = m_txtCarga_Policia.getText().toString();
					String str_Carga_Morada = m_txtCarga_Morada.getText().toString();
					String str_Carga_Localidade = m_txtCarga_Localidade.getText().toString();
					String str_Carga_Distrito = m_txtCarga_Distrito.getText().toString();
					String str_Carga_Pais = m_ctabCarga_Pais._getConteudo().Codigo;
					String str_Carga_EntregaID = m_txtCarga_EntregaID.getText().toString();
					String str_Descarga_ArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
					String str_Descarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
					String str_Descarga_CodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
					String str_Descarga_Rua = m_txtDescarga_Rua.getText().toString();
					String str_Descarga_Policia = m_txtDescarga_Policia.getText().toString();
					String str_Descarga_Morada = m_txtDescarga_Morada.getText().toString();
					String str_Descarga_Localidade = m_txtDescarga_Localidade.getText().toString();
					String str_Descarga_Distrito = m_txtDescarga_Distrito.getText().toString();
					String str_Descarga_Pais = m_ctabDescarga_Pais._getConteudo().Codigo;
					String str_Descarga_EntregaID = m_txtDescarga_EntregaID.getText().toString();
					//
					m_txtCarga_ArmazemDescricao.setText(str_Descarga_ArmazemDescricao);
					m_txtCarga_Localizacao.setText(str_Descarga_Localizacao);
					m_ctabCarga_CodPostal._setConteudo(str_Descarga_CodPostal);
					m_txtCarga_Rua.setText(str_Descarga_Rua);
					m_txtCarga_Policia.setText(str_Descarga_Policia);
					m_txtCarga_Morada.setText(str_Descarga_Morada);
					m_txtCarga_Localidade.setText(str_Descarga_Localidade);
					m_txtCarga_Distrito.setText(str_Descarga_Distrito);
					m_ctabCarga_Pais._setConteudo(str_Descarga_Pais);
					m_txtCarga_EntregaID.setText(str_Descarga_EntregaID);
					//
					m_txtDescarga_ArmazemDescricao.setText(str_Carga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(str_Carga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(str_Carga_CodPostal);
					m_txtDescarga_Rua.setText(str_Carga_Rua);
					m_txtDescarga_Policia.setText(str_Carga_Policia);
					m_txtDescarga_Morada.setText(str_Carga_Morada);
					m_txtDescarga_Localidade.setText(str_Carga_Localidade);
					m_txtDescarga_Distrito.setText(str_Carga_Distrito);
					m_ctabDescarga_Pais._setConteudo(str_Carga_Pais);
					m_txtDescarga_EntregaID.setText(str_Carga_EntregaID);
				}
			});
			// The save chain pauses here and resumes from Continuar.
			m_dialogTransp.show();
			return;
		} else {
			// codigo repetido, validar data tabtipomov
			String str_EX = CTabTipoMov.ValidaData(m_ctx, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD());
			// Same date check as in Continuar, for types that ask for no transport data.
			if (str_EX.startsWith("exp")) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção!", str_EX.substring(4), "OK");
				return;
			}
			if (str_EX.startsWith("ex1")) {
				Alert alert = new Alert(m_ctx);
				alert.Show2ButtonAlert("Atenção!", str_EX.substring(4) + "\nContinuar?", "Sim", "Não");
				alert.setOnRetAlertListener(new RetAlertListener() {
					@Override
					public void RetAlert(Context arg0, int arg1, String arg2, String arg3, String arg4) {
						if (arg1 == 1) {
							VerSePodeGravarRecibo();
						}
					}
				});
				return;
			}
			VerSePodeGravarRecibo();
		}
	}

	/**
	 * Sums applied discounts over checked rows only. Zero saves straight away with an empty
	 * exemption reason; otherwise Dlg_MotivoIse_DescPP for the type's TipoDesconto must return a
	 * choice, and closing it without one ends the save.
	 */
	private void VerSePodeGravarRecibo() {

		double DescPP_Total = 0;

		for (int i = 0; i < lvwLista._getRecordCount(); i++) {
			if (lvwLista._getItemChecked(i)) {
				DescPP_Total += lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
			}
		}

		if (DescPP_Total == 0) {
			GravaRecibo_Mesmo("");
			return;
		}

		// Com desconto de pronto pagamento, pede o motivo de isencao antes de gravar
		Dlg_MotivoIse_DescPP dlgMotivo = new Dlg_MotivoIse_DescPP(m_ctx, ctabTipoMov.m_Selecionado.TipoDesconto);
		dlgMotivo.setOnSelMotivoIseListener(new Dlg_MotivoIse_DescPP.onSelMotivoIseListener() {

			@Override
			public void onSelMotivoIse(boolean Selecionou, String Motivo) {
				if (Selecionou) {
					GravaRecibo_Mesmo(Motivo);
				}
			}
		});
		dlgMotivo.ShowDialog();
	}

	/**
	 * Entry to the actual save. The flag blocks re-entry; the payment dialog gets the total and
	 * the selected payment forms, and only a positive outcome starts GravaRecibo with the
	 * exemption reason and the transaction reference.
	 */
	private void GravaRecibo_Mesmo(final String MotivoIseDescPP) {

		if (mGravandoRecibo) {
            return;
        }
        mGravandoRecibo = true;
        final Dlg_PagMBWAY dlg = new Dlg_PagMBWAY(m_ctx, "",
                evalTotalRecibo._getValor(), ctabFormaPag._getSelecionados());
        dlg.setOnPagMBWAYAlertListener(new Dlg_PagMBWAY.onPagamentoMBWAYListener() {

            @Override
            public void onPagamentoMBWAY_Alert(boolean MBWay_Positivo, final String Referencia, String Aviso) {

                Alert a = new Alert(m_ctx);

                if (MBWay_Positivo) {

                    new GravaRecibo(MotivoIseDescPP, Referencia).execute();

                } else {
                    // A failed or refused payment re-enables saving; the notice is shown only when
                    // it has text.
                    mGravandoRecibo = false;
                    if (Aviso.trim().length() > 0) {
                        a.ShowInfoAlert("Atenção", Aviso, "OK1");
                    }
                }
            }
        });
        dlg.Processa();
	}

	/**
	 * Recomputes the row dialog from the percentage (isAtrib true: PorAtribuir * percent / 100) or
	 * from the typed discount value (false), rounds it for the client and derives the amount as
	 * the balance minus that discount.
	 */
	private void CalculaAtribLinha(boolean isAtrib) {

        double DescPP_Tot = 0;
        // Example with PorAtribuir 250: a 4 percent entry gives 10 and an amount of 240; typing
        // 12.5 as the value instead gives an amount of 237.5.
        DescPP_Tot = isAtrib ? (evalAtribPorAtribuir._getValor() * (evalAtribPerDescPP._getValor()/100)) : evalAtribValDescPP._getValor();

        double DescPP_Tot_Arr = FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, DescPP_Tot, 10);

        // The value field is written only when rounding changed it.
        if (DescPP_Tot_Arr != evalAtribValDescPP._getValor()) {
            evalAtribValDescPP._setValor(DescPP_Tot_Arr);
        }

        // The amount is overwritten on every recalculation, replacing any figure typed there.
        evalAtribAAtribuir._setValor(FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, (evalAtribPorAtribuir._getValor() - DescPP_Tot_Arr),10));
	}

	/**
	 * Loads the client's open documents into lvwLista. onPreExecute clears the list,
	 * doInBackground queries MovCliente and adds rows, onPostExecute reports errors and refreshes
	 * the view.
	 */
	private class LoadDocs extends AsyncTask<String, Void, Void> {

		private String mErro = "";

		@Override
		protected void onPreExecute() {
			// Rows are cleared before the query runs, so every allocation, check and discount made
			// so far is lost whenever documents reload.
			lvwLista._InitAdapter();
			lvwLista._clearRecords();
			super.onPreExecute();
		}

		/**
		 * Rows are added to lvwLista from the background thread; the adapter is notified only in
		 * onPostExecute.
		 */
		@Override
		protected Void doInBackground(String... sParam) {
			String Cli;
			String Cond;
			String ModoPlano;
			
			Cursor DocsCursor;
			int ind;

			// A connection is opened for each run and closed in finally.
			DB_Empresa DBEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);

			try {
				
				ArrayList<String> Parametros = new ArrayList<String>();

				// sParam holds the client code, the type's AfectaCli and the date, in that order;
				// the query binds only the client code.
				Cli = sParam[0];
				Cond = sParam[1];
				ModoPlano = sParam[2];
				
				DBEmpresa.open();

				Parametros.add(Cli);

				// Lists the client's D+, D-, C+ and C- documents whose movement type is neither
				// IvaCaixa nor Recibo; the left join with Ifnull lets documents without a matching
				// TabTipoMov row pass.
				String sSqlDocsCli =	"Select MovCliente.TipoMovClassifica, MovCliente.NumRegisto, MovCliente.Tipo, MovCliente.Numero, MovCliente.Ano, " +
										"MovCliente.DataVenc, MovCliente.TotalDoc,MovCliente.Saldodoc,MovCliente.Data, " +
										"MovCliente.NumDocAT as NumDocAT, MovCliente.DescontoPP, MovCliente.Afecta " +
							
										" from MovCliente " +
							
										" Left Outer Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +
							
										" Where " +
										"MovCliente.Codigo=? " +
										" and (MovCliente.Afecta='D+' or MovCliente.Afecta='D-' or MovCliente.Afecta='C+' or MovCliente.Afecta='C-') " +
										" and Ifnull(TabTipoMov.IvaCaixa,0)=0 and Ifnull(TabTipoMov.Recibo,0)=0 " +
										"";

				// Only documents whose SaldoDoc, rounded, is above zero and whose Estado is not A
				// are kept, earliest due date first.
				sSqlDocsCli +=	"  and Round(MovCliente.SaldoDoc,4) > 0 " +
								"and MovCliente.Afecta<>'NA' " +
								" and MovCliente.Estado<>'A' " +
								" Order by MovCliente.DataVenc, MovCliente.Tipo, MovCliente.Numero ";

				// The client code goes in as a bound parameter.
				DocsCursor = DBEmpresa.Database().rawQuery(sSqlDocsCli, Funcoes.stringarray_ArrayList2Array(Parametros));

				if (DocsCursor != null) {

					while (DocsCursor.moveToNext()) {

						ind = lvwLista._addItem(false);

						lvwLista._setColumnValue(ind, "NumRegisto", FuncoesDB.ci(DocsCursor, "NumRegisto"), false);
						lvwLista._setColumnValue(ind, "Tipo", FuncoesDB.cs(DocsCursor, "Tipo"), false);
						lvwLista._setColumnValue(ind, "Numero", FuncoesDB.cs(DocsCursor, "Numero"), false);
						lvwLista._setColumnValue(ind, "Ano", FuncoesDB.cs(DocsCursor, "Ano"), false);
						lvwLista._setColumnValue(ind, "Data", FuncoesDB.cs(DocsCursor, "Data"), false);
						lvwLista._setColumnValue(ind, "DataVenc", FuncoesDB.cs(DocsCursor, "DataVenc"), false);
						lvwLista._setColumnValue(ind, "TotalDoc", FuncoesDB.cd(DocsCursor, "TotalDoc"), false);
						// PorAtribuir is the document's open SaldoDoc, not its TotalDoc.
						lvwLista._setColumnValue(ind, "PorAtribuir", FuncoesDB.cd(DocsCursor, "SaldoDoc"), false);
						// Amount and applied discount start at zero; the document's own DescontoPP
						// percentage is loaded for the discount button and the row dialog.
						lvwLista._setColumnValue(ind, "AAtribuir", 0, false);
						lvwLista._setColumnValue(ind, "TipoMovClassifica", FuncoesDB.cs(DocsCursor, "TipoMovClassifica"), false);
						lvwLista._setColumnValue(ind, "NumDocAT", FuncoesDB.cs(DocsCursor, "NumDocAT"), false);
						lvwLista._setColumnValue(ind, "DescontoPP", FuncoesDB.cd(DocsCursor, "DescontoPP"), false);
						lvwLista._setColumnValue(ind, "DescontoPPAplicado", 0, false);
						lvwLista._setColumnValue(ind, "Afecta", FuncoesDB.cs(DocsCursor, "Afecta"), false);

						// Rows other than D+ are shown in red.
						if (!FuncoesDB.cs(DocsCursor, "Afecta").equals("D+")) {
							lvwLista._setItemForeColor(Color.RED, ind);
						}
					}
					DocsCursor.close();
				}
			}

			catch (Exception e) {
				// Keeps the exception message, or its toString when the message is null, for
				// onPostExecute.
				mErro = e.getMessage() != null ? e.getMessage() : e.toString();
			} finally {
				// Closes the connection after success or failure, when it is still open.
				if (DBEmpresa.Database().isOpen()) {
					DBEmpresa.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Errors are reported after the run, and the list is refreshed either way with
			// whatever rows were added.
			if (mErro.trim().length() > 0) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", mErro, "OK");
			}
			lvwLista._notifyAdapter();
			// On small screens the list height follows the number of rows.
			if (!bigscr) {
				lvwLista._setHeightBasedOnNumRecords();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Toggles a row's check and sets its amount to match, then recalculates the totals.
	 */
	private void listCheck(int position) {
		boolean ItemState;
		ItemState = lvwLista._getItemChecked(position);

		lvwLista._setItemChecked(position, !ItemState);
		if (!ItemState) {

			// Checking fills the amount with the balance less any applied discount: PorAtribuir
			// 120 with DescontoPPAplicado 2.4 gives 117.6.
			lvwLista._setColumnValue(position, "AAtribuir", (lvwLista._getDoubleColumnValue(position, "PorAtribuir")-lvwLista._getDoubleColumnValue(position, "DescontoPPAplicado")), true);
		} else {
			// Unchecking zeroes the amount but keeps DescontoPPAplicado, which CalculaTotalRec
			// still counts in mLastTotalDescontoPP while VerSePodeGravarRecibo and GravaRecibo
			// skip it.
			lvwLista._setColumnValue(position, "AAtribuir", 0.0, true);
		}

		new CalculaTotalRec(false,false).execute();

	}

	/**
	 * Several payment forms may be selected unless the movement type's AfectaCaixa is NA.
	 */
	private void SetPagaComo() {
		if (ctabTipoMov._getConteudo().AfectaCaixa.equals("NA")) {
			ctabFormaPag._setSelVarias(false);
		} else {
			ctabFormaPag._setSelVarias(true);
		}
	}

	/**
	 * Builds default transport data for the selected client and movement type: start and end date
	 * and hour from the UtilConfGeral settings, the loading side from the configured warehouse and
	 * the unloading side from the client, swapped for NC and GD classifications.
	 */
	private class LoadDadosTransporte extends AsyncTask<Context, Void, Void> {

		@Override
		protected void onPreExecute() {
			// A date is needed below, so an empty one is set to today.
			if (edatData._getDataAMD().trim().length() == 0) {
				edatData._setDataNow();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Context... sParam) {

			boolean IsDescarga;

			boolean Carga_DH_Data;
			boolean Carga_DH_Hora;
			boolean Carga_LD_Local;

			CTabClientes DadosCli = new CTabClientes();
			// Reads the client record from the database again, using the context passed to
			// execute.
			DadosCli.LoadDB(sParam[0], ctabCliente._getConteudo().Codigo);

			// A new object replaces the old one, dropping anything the transport dialog had
			// stored.
			dadosTransp = new CDadosTransporte();

			// Carga_DH "D" starts transport on the receipt date and "H" on today's date; with any
			// other value the start fields keep CDadosTransporte's defaults.
			Carga_DH_Data = MainMod.config_UtilConfGeral.Carga_DH.equals("D");
			Carga_DH_Hora = MainMod.config_UtilConfGeral.Carga_DH.equals("H");
			
			int Carga_DH_AddHoras = MainMod.config_UtilConfGeral.Carga_DH_AddHora;
			
			Carga_LD_Local = MainMod.config_UtilConfGeral.Carga_LD.equals("F");
			
			int Carga_DH_AddMinutos = MainMod.config_UtilConfGeral.Carga_DH_AddMinutos;
			String Carga_DH_HoraFinal_Fixa = MainMod.config_UtilConfGeral.Carga_DH_HoraFinal_Fixa;
			String Carga_DH_HoraInicial_Fixa = MainMod.config_UtilConfGeral.Carga_DH_HoraInicial_Fixa;

			dadosTransp.CliFor = "C";
			
			// IsDescarga decides below which side gets the warehouse and which the client.
			IsDescarga = ctabTipoMov._getConteudo().TipoMovClassifica.equals("NC") || ctabTipoMov._getConteudo().TipoMovClassifica.equals("GD");
			
			// True when the receipt is dated today: the start hour is then the current time's
			// first five characters and the offsets below apply; otherwise the fixed initial hour
			// is used.
			boolean bDataForaDoAutomatico = Funcoes.string_getCurrentDateAMD().equals(edatData._getDataAMD());

			if (Carga_DH_Data) {
				
				dadosTransp.Data_Inicio = edatData._getDataAMD();

				if (bDataForaDoAutomatico) {
					dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);	
				} else {
					dadosTransp.Hora_Inicio = Carga_DH_HoraInicial_Fixa;	
				}
				
				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
			}

			if (Carga_DH_Hora) {
				
				dadosTransp.Data_Inicio = Funcoes.string_getCurrentDateAMD();
				if (bDataForaDoAutomatico) {
					dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);	
				} else {					
					dadosTransp.Hora_Inicio = Carga_DH_HoraInicial_Fixa;	
				}

				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
			}

			// For transport classifications with a minute or zone offset configured, the start is
			// rebuilt through a calendar. Example: 10:00 with Carga_DH_AddMinutos 15 and
			// Carga_DH_AddFuso 1 becomes 09:15; when the receipt is not dated today the time is
			// only reformatted.
			if (FuncoesWEuroGest.IsDocTransporte(ctabTipoMov._getConteudo().TipoMovClassifica)) {
				
				if (Carga_DH_AddMinutos>0 || MainMod.config_UtilConfGeral.Carga_DH_AddFuso != 0) {
					
					GregorianCalendar CalInicio = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
					
					if (bDataForaDoAutomatico) {
						CalInicio.add(GregorianCalendar.MINUTE, Carga_DH_AddMinutos);
						CalInicio.add(GregorianCalendar.HOUR, MainMod.config_UtilConfGeral.Carga_DH_AddFuso * -1);
					}
					dadosTransp.Data_Inicio=Funcoes.string_GetAMDFromCalendar(CalInicio);
					dadosTransp.Hora_Inicio = Funcoes.string_getCalendarDate(CalInicio, "HH:mm");
					
					dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
					dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
					
				}
			}
			
			// With no fixed end hour and Carga_DH_AddHoras 2, a 23:30 start ends at 01:30 the next
			// day; with a fixed end hour the end stays on the start date.
			if (Carga_DH_HoraFinal_Fixa.equals("")) {

				if (!dadosTransp.Hora_Fim.equals("") && (Carga_DH_AddHoras)>0) {
					GregorianCalendar CalFim=Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
					
					CalFim.add(GregorianCalendar.HOUR, (Carga_DH_AddHoras));
					dadosTransp.Data_Fim=Funcoes.string_GetAMDFromCalendar(CalFim);
					dadosTransp.Hora_Fim = Funcoes.string_getCalendarDate(CalFim, "HH:mm");

				}
				
			} else {
				
				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = Carga_DH_HoraFinal_Fixa;
				
				// Plain string comparison of HH:mm values raises a fixed 08:00 end to the start
				// when the start is 09:15.
				if (dadosTransp.Hora_Fim.compareTo(dadosTransp.Hora_Inicio) < 0) {
					dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
				}
			}

			// The loading address comes from the configured warehouse.
			String sCarga_ArmazemDescricao = MainMod.config_Armazem.Carga_ArmazemDescricao;
			String sCarga_ArmazemLocalizacao = MainMod.config_Armazem.Carga_Localizacao;
			String sCarga_CodPostal = MainMod.config_Armazem.Carga_CodPostal;
			String sCarga_Morada = MainMod.config_Armazem.Carga_Morada;
			String sCarga_Rua = MainMod.config_Armazem.Carga_Rua;
			String sCarga_Policia = MainMod.config_Armazem.Carga_Policia;
			String sCarga_Localidade = MainMod.config_Armazem.Carga_Localidade;
			String sCarga_Distrito = MainMod.config_Armazem.Carga_Distrito;
			String sCarga_Pais = MainMod.config_Armazem.Carga_Pais;

			// The unloading description and location are the literal Desconhecido, and its address
			// fields are the client's.
			String sDescarga_ArmazemDescricao = "Desconhecido";
			String sDescarga_ArmazemLocalizacao = "Desconhecido";
			String sDescarga_CodPostal = DadosCli.CodPost;
			String sDescarga_Rua = DadosCli.Rua;
			String sDescarga_Policia = DadosCli.Policia;
			String sDescarga_Morada = DadosCli.Morada;
			String sDescarga_Localidade = DadosCli.Local;
			String sDescarga_Distrito = DadosCli.Distrito;
			String sDescarga_Pais = DadosCli.Pais;

			if (Carga_LD_Local == true) {
				sDescarga_CodPostal = DadosCli.CodPost;
				sDescarga_Rua = DadosCli.Rua;
				sDescarga_Policia = DadosCli.Policia;
				sDescarga_Morada = DadosCli.Morada;
				sDescarga_Localidade = DadosCli.Local;
				sDescarga_Distrito = DadosCli.Distrito;
				sDescarga_Pais = DadosCli.Pais;
			}

			// Normal case: warehouse on the loading side, client on the unloading side.
			if (!IsDescarga) {

				dadosTransp.Carga_ArmazemDescricao = sCarga_ArmazemDescricao;
				dadosTransp.Carga_Localizacao = sCarga_ArmazemLocalizacao;
				dadosTransp.Carga_CodPostal = sCarga_CodPostal;
				dadosTransp.Carga_Rua = sCarga_Rua;
				dadosTransp.Carga_Policia = sCarga_Policia;
				dadosTransp.Carga_Morada = sCarga_Morada;
				dadosTransp.Carga_Localidade = sCarga_Localidade;
				dadosTransp.Carga_Distrito = sCarga_Distrito;
				dadosTransp.Carga_Pais = sCarga_Pais;

				dadosTransp.Descarga_ArmazemDescricao = sDescarga_ArmazemDescricao;
				dadosTransp.Descarga_Localizacao = sDescarga_ArmazemLocalizacao;
				dadosTransp.Descarga_CodPostal = sDescarga_CodPostal;
				dadosTransp.Descarga_Rua = sDescarga_Rua;
				dadosTransp.Descarga_Policia = sDescarga_Policia;
				dadosTransp.Descarga_Morada = sDescarga_Morada;
				dadosTransp.Descarga_Localidade = sDescarga_Localidade;
				dadosTransp.Descarga_Distrito = sDescarga_Distrito;
				dadosTransp.Descarga_Pais = sDescarga_Pais;
			} else {
				
				// NC or GD classification: client address with Desconhecido labels on the loading
				// side, warehouse on the unloading side.
				dadosTransp.Carga_ArmazemDescricao = "Desconhecido";
				dadosTransp.Carga_Localizacao = "Desconhecido";
				dadosTransp.Carga_CodPostal = sDescarga_CodPostal;
				dadosTransp.Carga_Rua = sDescarga_Rua;
				dadosTransp.Carga_Policia = sDescarga_Policia;
				dadosTransp.Carga_Morada = sDescarga_Morada;
				dadosTransp.Carga_Localidade = sDescarga_Localidade;
				dadosTransp.Carga_Distrito = sDescarga_Distrito;
				dadosTransp.Carga_Pais = sDescarga_Pais;

				dadosTransp.Descarga_ArmazemDescricao = sCarga_ArmazemDescricao;
				dadosTransp.Descarga_Localizacao = sCarga_ArmazemLocalizacao;
				dadosTransp.Descarga_CodPostal = sCarga_CodPostal;
				dadosTransp.Descarga_Rua = sCarga_Rua;
				dadosTransp.Descarga_Policia = sCarga_Policia;
				dadosTransp.Descarga_Morada = sCarga_Morada;
				dadosTransp.Descarga_Localidade = sCarga_Localidade;
				dadosTransp.Descarga_Distrito = sCarga_Distrito;
				dadosTransp.Descarga_Pais = sCarga_Pais;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes the receipt and everything linked to it. onPreExecute shows progress and copies the
	 * observation texts on the UI thread; doInBackground reads the other widgets and lvwLista
	 * directly, writes inside one transaction and reports failure only through LastErrorMsg;
	 * onPostExecute prints, returns a result or closes.
	 */
	public class GravaRecibo extends AsyncTask<Void, String, Boolean> {

		private String mObsExt = "";
		private String mObserva = "";
		/**
		 * Hash of the last document SaveMovCli wrote, passed to ActualizaUltMov right after that
		 * call.
		 */
		private String mLastHash = "";
		private String mMotivoIseDescPP = "";
		private String mTransactionID = "";

		/**
		 * Type and number of the generated receipt and discount documents, set near the end of
		 * doInBackground and read by onPostExecute.
		 */
		String tipoRecGerado = "";
		String numRecGerado = "";
		String tipoDescGerado = "";
		String numDescGerado = "";

		/**
		 * Year of the receipt, the first four characters of edatData's date; set at the start of
		 * doInBackground and used by every Save helper, so those helpers must not run before it.
		 */
		String ano;

		/**
		 * Takes the exemption reason for the discount document, empty when none is needed, and the
		 * payment transaction reference from the payment dialog.
		 */
		public GravaRecibo(String pMotivoIseDescPP, String pTransactionID) {
			mMotivoIseDescPP = pMotivoIseDescPP;
			mTransactionID = pTransactionID;
		}
		/**
		 * A non-empty LastErrorMsg is the only failure signal onPostExecute checks.
		 */
		String LastErrorMsg = "";

		@Override
		protected void onProgressUpdate(String... values) {
			// Shows the text published from doInBackground in the dialog created in onPreExecute.
			m_pgdialog.setMessage(values[0]);

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress dialog stays up through the save and any printing that follows.
			m_pgdialog = ProgressDialog.show(m_ctx, "Fechando Documento!", "",
					true);

			// guardar valores dos EditText para evitar problemas de Threads...
			mObsExt = txtObsExt.getText().toString();
			mObserva = txtObserva.getText().toString();
		}

		// ========================================================
		// Grava Recibo em MovCaixa
		// ========================================================
		private void SaveMovCaixa(DB_Empresa dbEmp, String recData,
				String recNum, CTabClientes pCli, CTabTipoMov tipoMov,
				GregorianCalendar dataSys0,
				CTabFormasPagSel pLstFormasPagSel,
				CTabFormasPagSelRec pRowFormasPagSel) throws Exception {

            // se mudou para cartao, cheque ou deposito bancario...
            if (pLstFormasPagSel != null) {

                // With a payment-form selector, writes one cash line per form currently selected
                // in ctabFormaPag (the activity field, not the parameter), each with its own
                // amount; without one, writes the single line in pRowFormasPagSel, which is how
                // the discount document gets its cash line.
                for (int x=0; x< ctabFormaPag._getSelecionados().size(); x++) {
                    CTabFormasPagSelRec formaPagRec = (CTabFormasPagSelRec) ctabFormaPag._getSelecionados().get(x);

                    publishProgress("Gravando Reflexão em Caixa!");

                    SaveUmaLinhaMovCaixa(dbEmp, recData, recNum, pCli, tipoMov, dataSys0, formaPagRec);
                }
            }
            // se não mudou da forma de pagamento indicada no documento!!
            else  {
                publishProgress("Gravando Reflexão em Caixa!");
                SaveUmaLinhaMovCaixa(dbEmp, recData, recNum, pCli, tipoMov, dataSys0, pRowFormasPagSel);
            }
		}

		/**
		 * Builds a MovCaixa row from CMovCaixa's default columns and fills it from the document,
		 * configuration and payment row; insertOrThrow raises on failure, which aborts the whole
		 * save through doInBackground's catch.
		 */
		private void SaveUmaLinhaMovCaixa(DB_Empresa dbEmp, String recData,
				String recNum, CTabClientes pCli, CTabTipoMov tipoMov,
				GregorianCalendar dataSys0, CTabFormasPagSelRec rowFormasPagSel)
				throws Exception {

			ContentValues pCamposMovCaixa = new ContentValues();
			pCamposMovCaixa = Funcoes.CV_From_Class(new CMovCaixa(), "");

			pCamposMovCaixa.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
			pCamposMovCaixa.put("Data", recData);
			pCamposMovCaixa.put("Tipo", tipoMov.Codigo);
			pCamposMovCaixa.put("Numero", recNum);
			pCamposMovCaixa.put("Ano", ano);
			pCamposMovCaixa.put("PagaComo", rowFormasPagSel.getCodigo());
			pCamposMovCaixa.put("Cambio", MainMod.config_ParamGeral.CambioDef);
			pCamposMovCaixa.put("Armazem",
					MainMod.config_ExportVendedores.Armazem);

			// Cash direction comes from the movement type's AfectaCaixa and the amount from the
			// payment row.
			pCamposMovCaixa.put("Afecta", tipoMov.AfectaCaixa);
			pCamposMovCaixa.put("ValorTotal", rowFormasPagSel.getValor());

			pCamposMovCaixa.put("Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			pCamposMovCaixa.put("DataSys", Funcoes.string_getCalendarDate(
					dataSys0, "yyyy-MM-dd HH:mm:ss"));

			pCamposMovCaixa.put("ValCambio", 1.00d);
			pCamposMovCaixa.put("NomeEntidade", pCli.Descricao);
			pCamposMovCaixa.put("Hora",
					Funcoes.string_getCalendarDate(dataSys0, "HH:mm"));

			pCamposMovCaixa.put("Estado", "N");
			pCamposMovCaixa.put("Estado_DataSys",
					Funcoes.string_getCalendarDate(dataSys0,
							"yyyy-MM-dd HH:mm:ss"));
			pCamposMovCaixa.put("Estado_Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			pCamposMovCaixa.put("Estado_Motivo", "");
			pCamposMovCaixa.put("Integrou", "N");

			pCamposMovCaixa.put("IdentificaMovBanco", "");

			//grava
			dbEmp.Database().insertOrThrow("MovCaixa", null, pCamposMovCaixa);

		}

		/**
		 * Writes one DadosTransporte row from dadosTransp, keyed by type, number, ano and client.
		 * When pbTrocaCargaDescarga is true the loading and unloading columns take the opposite
		 * side's values and SAFT_Afecta is D instead of C; dates and hours are not swapped.
		 */
		private void SaveDadosTransporte(DB_Empresa dbEmp, CTabTipoMov tipoMov,
				String pNumero, String pCodigoCli, boolean pbTrocaCargaDescarga)
				throws Exception {
			ContentValues LinhaPar;

			LinhaPar = new ContentValues();

			LinhaPar.put("Tipo", tipoMov.Codigo);
			LinhaPar.put("Numero", pNumero);
			LinhaPar.put("Ano", ano);
			LinhaPar.put("Terceiro", pCodigoCli);
			LinhaPar.put("CliFor", "C");
			LinhaPar.put("Data_Inicio", dadosTransp.Data_Inicio);
			LinhaPar.put("Hora_Inicio", dadosTransp.Hora_Inicio);
			LinhaPar.put("Data_Fim", dadosTransp.Data_Fim);
			LinhaPar.put("Hora_Fim", dadosTransp.Hora_Fim);
			LinhaPar.put("Data_Recepcao", dadosTransp.Data_Recepcao);
			LinhaPar.put("Data_Entrega", dadosTransp.Data_Entrega);

			// quando se pede para trocar os carregamentos da Carga c/ os da
			// descarga...
			if (pbTrocaCargaDescarga == false) {
				LinhaPar.put("Carga_EntregaID", dadosTransp.Carga_EntregaID);
				LinhaPar.put("Carga_ArmazemDescricao",
						dadosTransp.Carga_ArmazemDescricao);
				LinhaPar.put("Carga_Localizacao",
						dadosTransp.Carga_Localizacao);
				LinhaPar.put("Carga_CodPostal", dadosTransp.Carga_CodPostal);
				LinhaPar.put("Carga_Rua", dadosTransp.Carga_Rua);
				// Policia values pass through Funcoes.Mid before they are stored.
				LinhaPar.put("Carga_Policia",
						Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
				LinhaPar.put("Carga_Morada", dadosTransp.Carga_Morada);
				LinhaPar.put("Carga_Localidade",
						dadosTransp.Carga_Localidade);
				LinhaPar.put("Carga_Distrito", dadosTransp.Carga_Distrito);
				LinhaPar.put("Carga_Pais", dadosTransp.Carga_Pais);

				LinhaPar.put("Descarga_EntregaID",
						dadosTransp.Descarga_EntregaID);
				LinhaPar.put("Descarga_ArmazemDescricao",
						dadosTransp.Descarga_ArmazemDescricao);
				LinhaPar.put("Descarga_Localizacao",
						dadosTransp.Descarga_Localizacao);
				LinhaPar.put("Descarga_CodPostal",
						dadosTransp.Descarga_CodPostal);
				LinhaPar.put("Descarga_Rua", dadosTransp.Descarga_Rua);
				LinhaPar.put("Descarga_Policia",
						Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
				LinhaPar.put("Descarga_Morada",
						dadosTransp.Descarga_Morada);
				LinhaPar.put("Descarga_Localidade",
						dadosTransp.Descarga_Localidade);
				LinhaPar.put("Descarga_Distrito",
						dadosTransp.Descarga_Distrito);
				LinhaPar.put("Descarga_Pais", dadosTransp.Descarga_Pais);

				LinhaPar.put("SAFT_Afecta", "C");
			} else {

				LinhaPar.put("Carga_EntregaID",
						dadosTransp.Descarga_EntregaID);
				LinhaPar.put("Carga_ArmazemDescricao",
						dadosTransp.Descarga_ArmazemDescricao);
				LinhaPar.put("Carga_Localizacao",
						dadosTransp.Descarga_Localizacao);
				LinhaPar.put("Carga_CodPostal",
						dadosTransp.Descarga_CodPostal);
				LinhaPar.put("Carga_Rua", dadosTransp.Descarga_Rua);
				LinhaPar.put("Carga_Policia",
						Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
				LinhaPar.put("Carga_Morada",
						dadosTransp.Descarga_Morada);
				LinhaPar.put("Carga_Localidade",
						dadosTransp.Descarga_Localidade);
				LinhaPar.put("Carga_Distrito",
						dadosTransp.Descarga_Distrito);
				LinhaPar.put("Carga_Pais", dadosTransp.Descarga_Pais);

				LinhaPar.put("Descarga_EntregaID",
						dadosTransp.Carga_EntregaID);
				LinhaPar.put("Descarga_ArmazemDescricao",
						dadosTransp.Carga_ArmazemDescricao);
				LinhaPar.put("Descarga_Localizacao",
						dadosTransp.Carga_Localizacao);
				LinhaPar.put("Descarga_CodPostal",
						dadosTransp.Carga_CodPostal);
				LinhaPar.put("Descarga_Rua", dadosTransp.Carga_Rua);
				LinhaPar.put("Descarga_Policia",
						Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
				LinhaPar.put("Descarga_Morada",
						dadosTransp.Carga_Morada);
				LinhaPar.put("Descarga_Localidade",
						dadosTransp.Carga_Localidade);
				LinhaPar.put("Descarga_Distrito",
						dadosTransp.Carga_Distrito);
				LinhaPar.put("Descarga_Pais", dadosTransp.Carga_Pais);

				LinhaPar.put("SAFT_Afecta", "D");
			}


			dbEmp.Database().insertOrThrow("DadosTransporte", null, LinhaPar);
		}

		/**
		 * Records, for one discounted document, the receipt (Rec_ columns), the discount document
		 * (Des_ columns), the referenced document and the discount amount.
		 */
		private void SaveLinhaAtribuiPP(DB_Empresa dbEmp, String pRecTipo,
				String pRecNum, String pRecAno, String pDesTipo,
				String pDesNumero, String pDesAno, String pRefTipo,
				String pRefNum, String pRefAno, double pDescPP)
				throws Exception {

			ContentValues valoresLinha = new ContentValues();
			valoresLinha.put("Rec_Tipo", pRecTipo);
			valoresLinha.put("Rec_Num", pRecNum);
			valoresLinha.put("Rec_Ano", pRecAno);
			valoresLinha.put("Des_Tipo", pDesTipo);
			valoresLinha.put("Des_Num", pDesNumero);
			valoresLinha.put("Des_Ano", pDesAno);
			valoresLinha.put("Tipo", pRefTipo);
			valoresLinha.put("Num", pRefNum);
			valoresLinha.put("Ano", pRefAno);
			valoresLinha.put("DescontoPP", pDescPP);
			dbEmp.Database().insertOrThrow("AtribuiPP", null, valoresLinha);

		}

		/**
		 * Writes one Atribui link from document 0 to document 1 for pValor, with CliFor C, the
		 * client and the timestamp. Parameters go type, year, number, date for each side, year
		 * before number, and every caller here follows that order.
		 */
		private void SaveLinhaAtribui(DB_Empresa dbEmp, String pTipo0,
				String pAno0, String pNum0, String pData0, String pTipo1,
				String pAno1, String pNum1, String pData1, double pValor,
				String pTerceiro, GregorianCalendar dataSys0) throws Exception {

			ContentValues valoresLinha = new ContentValues();

			valoresLinha.put("Tipo0", pTipo0);
			valoresLinha.put("Ano0", pAno0);
			valoresLinha.put("Num0", pNum0);
			valoresLinha.put("Data0", pData0);

			valoresLinha.put("Tipo1", pTipo1);
			valoresLinha.put("Ano1", pAno1);
			valoresLinha.put("Num1", pNum1);
			valoresLinha.put("Data1", pData1);

			valoresLinha.put("Avalor", pValor);

			valoresLinha.put("CliFor", "C");
			valoresLinha.put("Terceiro", pTerceiro);

			valoresLinha.put("Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			valoresLinha.put("DataSys", Funcoes.string_getCalendarDate(
					dataSys0, "yyyy-MM-dd HH:mm:ss"));

			valoresLinha.put("DocManual", 0);
			valoresLinha.put("Identifica", "");

			dbEmp.Database().insertOrThrow("Atribui", null, valoresLinha);
		}

		/**
		 * Writes one MovCliente header and returns its number. The number is rejected if that
		 * type, number and ano already exist; the hash chains from Mov_UltHash and is left in
		 * mLastHash; a nonblank transMBWAY also links and completes the payment transaction.
		 */
		private String SaveMovCli(DB_Empresa dbEmp, CTabTipoMov pTipoMov,
				CTabClientes pCli, String pData, GregorianCalendar pData0,
				double pValor, double pDesconto, double pTotalDoc,
				double pSaldoDoc, String pDataVenc, String pMatricula,
				String pCarga, String pDescarga, String pExpedicao,
				String motivoIse, String observa, String observaExt, String transMBWAY) throws Exception {

			CTabTipoMov tipoMov = pTipoMov;

			// Taken from the type as LoadDBForMov loaded it, so each type must be loaded for the
			// date before this call.
			String docNum = tipoMov.Mov_ProxNumero;


			// contar se existe algum documento com o mesmo numero e serie!
			Cursor dbRead = dbEmp.Database().rawQuery(
					"Select Count(NumRegisto) as Contagem from MovCliente "
							+ "Where Tipo=? and Numero=? and Ano=?",
							new String[] { tipoMov.Codigo, docNum, ano });
			// A duplicate throws with LastErrorMsg already set, and doInBackground's catch keeps
			// the message and skips the commit.
			if (dbRead.moveToFirst()) {
				if (dbRead.getInt(dbRead.getColumnIndex("Contagem")) > 0) {
					dbRead.close();

					dbEmp.close();
					LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
					throw (new Exception(LastErrorMsg));
				}
			}
			dbRead.close();

			String lstrHash = "";
            // Hash over classification, code, number, date, timestamp, total and the previous
            // hash; the certification note is built from it.
            lstrHash = FuncoesWEuroGest.GeraHash(m_ctx, tipoMov.TipoMovClassifica, tipoMov.Codigo, docNum, pData, pData0,
                            pTotalDoc,
                             0.0, tipoMov.Mov_UltHash);

			String nota = FuncoesWEuroGest.GeraNotaCert(tipoMov, lstrHash, "", "");
			// Read by ActualizaUltMov straight after this call; writing the discount document
			// overwrites it.
			mLastHash = lstrHash;


			ContentValues LinhaPar = new ContentValues();

			// Starts from CMovCliente's default columns, so anything not set below keeps those
			// defaults.
			LinhaPar = Funcoes.CV_From_Class(new CMovCliente(),
					"numregisto;");

			//---------------------------------------
			// cliente
			//---------------------------------------
			LinhaPar.put("Codigo", pCli.Codigo);
			// Client name, address and tax data are copied into the document row itself.
			LinhaPar.put("Descricao", pCli.Descricao);
			LinhaPar.put("Morada", pCli.Morada);
			LinhaPar.put("Local", pCli.Local);
			LinhaPar.put("CodPostal", pCli.CodPost);
			LinhaPar.put("Deferencia", pCli.Deferencia);
			LinhaPar.put("Contribuinte", pCli.Contribuinte);
			//---------------------------------------
			LinhaPar.put("Data", pData);
			//---------------------------------------
			LinhaPar.put("Tipo", tipoMov.Codigo);
			LinhaPar.put("Numero", docNum);
			LinhaPar.put("Ano", ano);
			//---------------------------------------
			LinhaPar.put("Vendedor",
					MainMod.config_ExportVendedores.Vendedor);
			LinhaPar.put("Armazem",
					MainMod.config_ExportVendedores.Armazem);
			//---------------------------------------
			LinhaPar.put("CondPag", pCli.CondPag);
			LinhaPar.put("DataVenc", pDataVenc);
			//---------------------------------------
			LinhaPar.put("Valor", pValor);
			// For the receipt, Valor carries the total plus discounts, Desconto the discount
			// total, TotalDoc the amount received and SaldoDoc the unallocated remainder, all
			// computed in doInBackground.
			LinhaPar.put("Desconto", pDesconto);
			LinhaPar.put("TotalDoc", pTotalDoc);
			LinhaPar.put("SaldoDoc", pSaldoDoc);
			//---------------------------------------
			LinhaPar.put("Afecta", tipoMov.AfectaCli);
			LinhaPar.put("Modulo", tipoMov.Modulo);

			// forma de pagamento: a primeira selecionada
					LinhaPar.put("PagaComo",
							((CTabFormasPagSelRec) ctabFormaPag
									._getSelecionados().get(0)).getCodigo());

			// The receipt gets the texts captured in onPreExecute; the discount document gets an
			// empty Observa and a reference text as ObservaExt.
			LinhaPar.put("ObservaExt", observaExt);
			LinhaPar.put("Observa", observa);

			LinhaPar.put("Cambio", MainMod.config_ParamGeral.CambioDef);
			LinhaPar.put("ValCambio", 1.00d);
			// ---------------------------------------
			LinhaPar.put("Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			LinhaPar.put("DataSys", Funcoes.string_getCalendarDate(pData0,
					"yyyy-MM-dd HH:mm:ss"));
			// ---------------------------------------
			LinhaPar.put("Carga", pCarga);
			LinhaPar.put("Descarga", pDescarga);
			LinhaPar.put("Matricula", pMatricula);
			// ---------------------------------------
			LinhaPar.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
			// ---------------------------------------
			LinhaPar.put("Expedicao", pExpedicao);
			// ---------------------------------------
			LinhaPar.put("Pais", pCli.Pais);
			//-------------------------------------------
			LinhaPar.put("Hash", lstrHash);
			LinhaPar.put("HashControl", 1);
			LinhaPar.put("NotaCertificacao", nota);
			LinhaPar.put("VersaoApp", MainMod.config_Actualiza.Versao);
			LinhaPar.put("Hash_Elsif", "");
			// Exemption reason chosen in Dlg_MotivoIse_DescPP; empty for the receipt itself.
			LinhaPar.put("TabIva1MotivoIse", motivoIse);
			LinhaPar.put("SujeitoPassivo", pCli.SujeitoPassivo);
			//-------------------------------------------
			LinhaPar.put("Atribuicoes", "");
			LinhaPar.put("CAEEmpresa", MainMod.CAEPrinc);
			//-------------------------------------------
			// guarda agora o número ao documento na AT
			String numNaAtDoc = FuncoesWEuroGest.GetNumDocAT(
					tipoMov.TipoMovClassifica, tipoMov.Codigo, docNum,
					pData.substring(0, 4));

			// ATCUD
			String lstrAtCud = FuncoesWEuroGest.GetATCUD(dbEmp,
					tipoMov.Codigo, docNum, pData.substring(0, 4));

			//-------------------------------------------
			LinhaPar.put("QRCode", "");
			// NumDocAt and ATCUD come from the type, number and the year taken from pData.
			LinhaPar.put("NumDocAt", numNaAtDoc);
			LinhaPar.put("ATCUD", lstrAtCud);
			//-------------------------------------------
			// criar alguns estados especiais
			LinhaPar.put("Estado", "N");
			LinhaPar.put("Estado_DataSys", Funcoes.string_getCalendarDate(
					pData0, "yyyy-MM-dd HH:mm:ss"));
			LinhaPar.put("Estado_Utilizador",
					MainMod.config_ExportVendedores.UtilAssoc);
			LinhaPar.put("Estado_Motivo", "");
			//------------------------------------------
			// referencia para MB
			LinhaPar.put("ReferenciaMB", FuncoesWEuroGest
					.GetReferenciaMultibanco(docNum, pTotalDoc,
							pData.substring(0, 4)));

			// Print date and total are set only for types flagged Recibo; other types get blanks.
			if (tipoMov.Recibo == 1) {
				// data que acompanha a impressão
				LinhaPar.put("DataPrint", pData);
				// valor que acompanha a impressão
				LinhaPar.put("TotalDocPrint", pTotalDoc);

			} else {
				// data que acompanha a impressão
				LinhaPar.put("DataPrint", "");
				// valor que acompanha a impressão
				LinhaPar.put("TotalDocPrint", 0d);
			}

			// For Recibo types, a document dated before a fixed cutoff string takes
			// RecClassificaAnt2018 as its classification; the test is a string comparison of the
			// dates.
			if (tipoMov.Recibo == 1)
			{
				String lCodigo = "2018-01-01";
				if (pData.compareTo(lCodigo)<0) {
					LinhaPar.put("TipoMovClassifica", tipoMov.RecClassificaAnt2018);
				}
				else
				{
					// COLOCAR O NOVO CODIGO, DESDE 2018!!!
					LinhaPar.put("TipoMovClassifica", tipoMov.TipoMovClassifica);
				}
			}
			else
			{
				// COLOCAR O NOVO CODIGO, DESDE 2018!!!
				LinhaPar.put("TipoMovClassifica", tipoMov.TipoMovClassifica);
			}

			LinhaPar.put("SAFT_MovementComments", "");

			//Identificador de cobrador
			LinhaPar.put("Cobrador", pCli.Cobrador);

			// insertOrThrow raises on failure, and the whole save rolls back.
			dbEmp.Database().insertOrThrow("MovCliente", null, LinhaPar);

			// Only the receipt passes a transaction reference: the matching
			// ECU4_EPagamentos_Transactions row gets this document's type, number and year, then
			// Final_Pagamento_MBWAY is called with the same keys, before the local commit.
			if(transMBWAY.trim().length() > 0){
				ContentValues valoresLinha = new ContentValues();
				valoresLinha.put("Tipo", tipoMov.Codigo);
				valoresLinha.put("Numero", docNum);
				valoresLinha.put("Ano", ano);
				dbEmp.Database().update("ECU4_EPagamentos_Transactions",valoresLinha, " TransactionID=?",new String[] {transMBWAY});
				// finaliza o pagamento MBWAY no servico
				ServiceConnect sc = new ServiceConnect(((Activity) m_ctx),m_ctx, MainMod.WS_Service_ServerAddress);
				sc.Final_Pagamento_MBWAY(tipoMov.Codigo,docNum,ano,transMBWAY);
			}
			// The caller uses this number for lines, links and the counter update.
			return docNum;

		}

		@Override
		@SneakyThrows
		protected Boolean doInBackground(Void... Filename) {
			//
			CTabTipoMov ctbMov2;
			//
			CTabTipoMov ctabMov = new CTabTipoMov();
			// Uses the picker's current type object and refreshes it with LoadDBForMov for the
			// receipt date, which supplies numbering and the previous hash.
			ctabMov=frmRecibos_Ins.this.ctabTipoMov._getConteudo();
			//
			ctbMov2=new CTabTipoMov();

			String n_data=frmRecibos_Ins.this.edatData._getDataAMD();
			// ano must be set here, before any Save helper runs.
			ano=frmRecibos_Ins.this.edatData._getDataAMD().substring(0,4);

			ctabMov.LoadDBForMov(m_ctx, ctabMov.Codigo,n_data);
			//
			CTabClientes ctabClientes=new CTabClientes();
			//
			ctabClientes=frmRecibos_Ins.this.ctabCliente._getConteudo();
			//
			DB_Empresa empresa=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try
			{
				empresa.open();
				//
				String result1="";
				double DescPP;
				//
				publishProgress("Gravando Documento!");
				//
				String ObsExt=frmRecibos_Ins.this.dadosTransp.Carga_Morada+" - "+
						Funcoes.string_gData(frmRecibos_Ins.this.dadosTransp.Data_Inicio).replace("/", "-")+" "+
						frmRecibos_Ins.this.dadosTransp.Hora_Inicio;
				// ObsExt joins the loading address with the start date and hour, ObsGerais the
				// unloading address with the end date and hour when there is one; the receipt
				// stores them as Carga and Descarga, the discount document swapped.
				String ObsGerais=frmRecibos_Ins.this.dadosTransp.Descarga_Morada;
				if (frmRecibos_Ins.this.dadosTransp.Data_Fim.trim().length()!=0)
					ObsGerais+=" - " +
							Funcoes.string_gData(frmRecibos_Ins.this.dadosTransp.Data_Fim).replace("/", "-")+" "+
							frmRecibos_Ins.this.dadosTransp.Hora_Fim;
				//
				GregorianCalendar dCal;
				//
				dCal=Funcoes.gregoriancalendar_GetCalendarFromDataAMD(n_data);
				// Due date is the receipt date plus the client's CondPag, truncated to whole days;
				// both documents get it.
				String DataVenc=Funcoes.string_GetAMDFromCalendar(
						Funcoes.gregoriancalendar_DateAdd("d", (int)frmRecibos_Ins.this.ctabCliente._getConteudo().CondPag, dCal));
				//
				// Valor total doc atr.
				//
				double TotalRecibo=FuncoesWEuroGest.ArredondaValores_Cli(
						frmRecibos_Ins.this.ctabCliente._getConteudo(),
						frmRecibos_Ins.this.evalTotalRecibo._getValor(), 10);
				//
				//Valor em contas do doc atr.
				//
				double ValorEmContas=TotalRecibo;
				if (ctabMov.AfectaCli.equals("S+") || ctabMov.AfectaCli.equals("S-"))
					ValorEmContas=0;
				//
				// valores atribuidos
				//
				GregorianCalendar Cal = new GregorianCalendar();
				//
				StringBuilder AtribVal=new StringBuilder();
				// AtribVal gathers the NumDocAT values the receipt settles, AtribDoc those the
				// discount document settles.
				StringBuilder AtribDoc=new StringBuilder();
				double TotalAtribPP=0;
				double TotalAtribDebitos=0;
				double TotalAtribCreditos=0;
				double TotalAtribNotasCredito=0;
				double TotalAtribNotasDebito=0;
				//
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					// Sums checked rows only: TotalAtribPP collects applied discounts and the four
					// totals split AAtribuir by Afecta; unchecked rows are ignored even if they
					// hold values.
					if (frmRecibos_Ins.this.lvwLista._getItemChecked(i)){
						//
						double AAtribuir=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
						String Afecta=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
						TotalAtribPP+=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
						//
						if (Afecta.equals("D+"))
							TotalAtribDebitos+=AAtribuir;
						if (Afecta.equals("D-"))
							TotalAtribCreditos+=AAtribuir;
						if (Afecta.equals("C+"))
							TotalAtribNotasCredito+=AAtribuir;
						if (Afecta.equals("C-"))
							TotalAtribNotasDebito+=AAtribuir;
					}
				}
				//
				if (ValorEmContas!=0)
					ValorEmContas=ValorEmContas-(TotalAtribDebitos-TotalAtribCreditos-(TotalAtribNotasCredito-TotalAtribNotasDebito));
				//
				//Grava documento cabeçalho.
				double TotalDoc=TotalRecibo+TotalAtribPP;

				//
				//INICIALIZA A TRANSACÇÃO
				empresa.Database().beginTransaction();
				//
				String ObsGrelha=mObserva;
				//
				//GRAVA O DOCUMENTO NO CABEÇALHO MOVCLIENTES
				//
				String NumRec=SaveMovCli(empresa,ctabMov, ctabClientes, n_data, Cal,
						TotalDoc,TotalAtribPP, TotalRecibo, ValorEmContas, DataVenc,
						"", ObsExt, ObsGerais, "", "", ObsGrelha, mObsExt,mTransactionID);
				//
				FuncoesWEuroGest.GetNumDocAT(ctabMov.TipoMovClassifica, ctabMov.Codigo, NumRec, n_data.substring(0, 4));
				//
				if (!ctabMov.AfectaCaixa.equals("NA"))
					SaveMovCaixa(empresa, n_data, NumRec, ctabClientes, ctabMov, Cal, frmRecibos_Ins.this.ctabFormaPag, null);
				//
				SaveDadosTransporte(empresa, ctabMov, NumRec, ctabClientes.Codigo, false);
				//Grava Contador do doc.

				ctabMov.ActualizaUltMov(empresa, ctabMov.Codigo,ano,mLastHash,n_data,NumRec);
				//
				//INDICA O PROGRESSO
				//
				if (frmRecibos_Ins.this.lvwLista._getCheckedCount()>0)
					publishProgress("Gravando Atribuições!");
				//
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					// Before this loop, inside the transaction, TotalDoc becomes TotalRecibo plus
					// TotalAtribPP (196 + 4 = 200), SaveMovCli writes the header, cash lines
					// follow unless AfectaCaixa is NA, the transport row is written unswapped, and
					// ActualizaUltMov stores number and hash; that call must stay right after
					// SaveMovCli, before the discount document overwrites mLastHash.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					//
					double asAAtribuir=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					String asTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
					String asNumero=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
					String asAno=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
					String asData=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
					String asAfecta=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double asDescontoPPAplicado=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
					String asDataVenc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "DataVenc");
					//
					//Insere Linha REcibo em causa
					ContentValues linhaRec=new ContentValues();
					// One LinRec row ties the receipt to each checked document, with its allocated
					// amount and applied discount.
					linhaRec.put("TipoRec", ctabMov.Codigo);
					linhaRec.put("NumRec", NumRec);
					linhaRec.put("AnoRec", ano);
					linhaRec.put("DataRec", n_data);
					linhaRec.put("Tipo", asTipo);
					linhaRec.put("Num", asNumero);
					linhaRec.put("Ano", asAno);
					linhaRec.put("Data", asData);
					linhaRec.put("DataVenc", asDataVenc);
					linhaRec.put("Afecta", asAfecta);
					linhaRec.put("Valor",asAAtribuir);
					linhaRec.put("CliFor", "C");
					linhaRec.put("Terceiro", ctabClientes.Codigo);
					linhaRec.put("Processado", "S");
					linhaRec.put("Cambio", MainMod.config_ParamGeral.CambioDef);
					linhaRec.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
					// Payment form is the first selected one, as in the header.
					linhaRec.put("PagaComo", frmRecibos_Ins.this.ctabFormaPag._getSelecionados().get(0).getCodigo());
					linhaRec.put("DataFor", "");
					linhaRec.put("NumeroFor", "");
					linhaRec.put("Armazem", MainMod.config_ExportVendedores.Armazem);
					linhaRec.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
					linhaRec.put("ObsExtrato", "");
					linhaRec.put("ObsGerais", "");
					//
					linhaRec.put("DataSys",
							Funcoes.string_getCalendarDate(Cal, "yyyy-MM-dd HH:mm:ss"));
					//
					linhaRec.put("Deferencia", ctabClientes.Deferencia);
					linhaRec.put("NomeTerceiro", ctabClientes.Descricao);
					linhaRec.put("Morada", ctabClientes.Morada);
					linhaRec.put("Local", ctabClientes.Local);
					linhaRec.put("CodPostal", ctabClientes.CodPost);
					linhaRec.put("CodigoMorada", "000");
					linhaRec.put("Cobrador", ctabClientes.Cobrador);
					linhaRec.put("DescontoPP",asDescontoPPAplicado );
					//
					empresa.Database().insertOrThrow("LinRec",
							null, linhaRec);
					//
				}
				//
				// Grava movimentos PP
				//
				DescPP=0;
				// A discount document is written only when the receipt type names a TipoDesconto
				// and checked rows carry discounts; its Valor and TotalDoc equal the discount
				// total, its SaldoDoc is zero, and it carries the exemption reason and a reference
				// to the receipt number.
				if (ctabMov.TipoDesconto.trim().length()>0) {
					if (TotalAtribPP>0) {
						//Carrega doc de PP
						ctbMov2=new CTabTipoMov();
						// Loaded through the open connection for the receipt date, which supplies
						// the discount type's next number and previous hash.
						ctbMov2.LoadDBForMov(empresa, ctabMov.TipoDesconto, n_data);
						// A fresh timestamp for the discount document's DataSys and hash.
						Cal = new GregorianCalendar();
						//
						DescPP=TotalAtribPP;
						//
						result1=SaveMovCli(	empresa,
								ctbMov2, ctabClientes, n_data, Cal, DescPP,
								0, DescPP, 0, DataVenc, "", ObsGerais, ObsExt, "", mMotivoIseDescPP, "",
								"Ref. doc. "+ctabMov.Codigo+" Nº"+NumRec, "");
						//
						boolean InsereIseaoIva = (ctbMov2.TipoMovClassifica.equals("NC") ||
								(ctbMov2.TipoMovClassifica.equals("GD") ||
										(ctbMov2.TipoMovClassifica.equals("CC"))
										));
						//
						if (!ctbMov2.AfectaCaixa.equals("NA")) {
							// Cash for the discount is one line on the first selected payment form
							// for the discount amount. The transport row that follows is swapped,
							// with SAFT_Afecta D, when the discount type is classified NC, GD or
							// CC.
							SaveMovCaixa(empresa, n_data, result1, ctabClientes, ctbMov2, Cal, null,
									new CTabFormasPagSelRec(frmRecibos_Ins.this.ctabFormaPag._getSelecionados().get(0).getCodigo(), DescPP));
						}
						//
						SaveDadosTransporte(empresa, ctbMov2, result1, ctabClientes.Codigo, InsereIseaoIva);
						//
						//Grava Contador do doc.
						ctbMov2.ActualizaUltMov(empresa, ctbMov2.Codigo,ano, mLastHash, n_data, result1);
						//
						//////////////////////////////////////////////////////////////
						//Grava Linhas Atribuicao dos PP EM CASCATA
						//////////////////////////////////////////////////////////////
						for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
							// For each checked row with an applied discount: link the discount
							// document to the original in Atribui, add the original's NumDocAT to
							// AtribDoc, record the AtribuiPP triple, and lower the original's
							// SaldoDoc by the discount.
							if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
								continue;
							//
							double AtrqPP=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
							if (AtrqPP==0)
								continue;
							//
							String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
							String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
							String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
							String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
							String oldNumDocAT=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "NumDocAT");
							//
							SaveLinhaAtribui(	empresa,
									ctbMov2.Codigo, ano,  result1, n_data,
									oldTipoDoc, oldAnoDoc, oldNumDoc, oldDataDoc,
									AtrqPP,ctabClientes.Codigo,Cal);
							//
							if (AtribDoc.length()>0)
								AtribDoc.append(";");
							//
							AtribDoc.append(oldNumDocAT);
							//
							SaveLinhaAtribuiPP(empresa, ctabMov.Codigo, NumRec, ano, ctbMov2.Codigo, result1,
									ano, oldTipoDoc, oldNumDoc, oldAnoDoc, AtrqPP);
							//
							//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO(DEVEDOR)
							String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
							// Example: SaldoDoc 200 with a discount of 4 becomes 196; the receipt
							// link later settles the rest.
							empresa.Database().execSQL(sSQL, new Object[]{AtrqPP,oldTipoDoc,oldNumDoc,oldAnoDoc});
						}
					}
				}
				//
				//UPDATE SALDO LINHAS ATRIBUICAO (D- PARA D+)
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					// Offsets each checked D- row with a positive amount against checked D+ rows.
					// Example: D- 30 with D+ rows of 20 and 50 makes links of 20 and 10, leaves
					// AAtribuir 0, 0 and 40, and lowers SaldoDoc on both sides; the final loop
					// links only the 40 to the receipt.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					String FromTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double FromQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (FromTipo.equals("D-") && FromQtd>0) {
						String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
						String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
						String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
						String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
						//
						for (int n=0;n<frmRecibos_Ins.this.lvwLista._getRecordCount();n++)
						{
							//
							if (n!=i && frmRecibos_Ins.this.lvwLista._getItemChecked(n)==false)
								continue;
							// Row i itself passes this filter but never matches, since its Afecta
							// is D-.
							String ToTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Afecta");
							double ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir");
							if (ToTipo.equals("D+") && ToQtd!=0 && FromQtd!=0)
							{
								String newTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Tipo");
								String newNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Numero");
								String newAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Ano");
								String newDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Data");
								//
								//oldQtdAT: valor atribuido; newQtdAT: resto por atribuir
								double newQtdAT=0;
								double oldQtdAT=0;
								//
								if (FromQtd>ToQtd) { //Atribuo esta a outro de menor
									// Each pairing moves the smaller of the remaining From amount
									// and the target's AAtribuir; FromQtd keeps the remainder for
									// the next target.
									oldQtdAT=ToQtd;
									newQtdAT=FromQtd-ToQtd;
								} else if (FromQtd==ToQtd || FromQtd<ToQtd) {
									//Atribuo tudo a outro de igual ou maior
									oldQtdAT=FromQtd;
									newQtdAT=0;
								} else {
									oldQtdAT=0;
									newQtdAT=FromQtd;
								}
								//
								FromQtd=newQtdAT;
								//
								//ACTUALIZA VALORES POR ATRIBUIR NA LISTA
								frmRecibos_Ins.this.lvwLista._setColumnValue(i, "AAtribuir",
										frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir")-oldQtdAT, false);
								// Both rows' AAtribuir drop by the moved amount, so the later
								// loops and the receipt link see only what is left.
								ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir")-oldQtdAT;
								frmRecibos_Ins.this.lvwLista._setColumnValue(n, "AAtribuir", ToQtd, false);
								//
								SaveLinhaAtribui(	empresa,
										oldTipoDoc, oldAnoDoc,  oldNumDoc, oldDataDoc,
										newTipoDoc, newAnoDoc, newNumDoc, newDataDoc, oldQtdAT,
										ctabClientes.Codigo,Cal);
								//
								//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO
								String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								// Both documents' SaldoDoc drop by the same moved amount.
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,oldTipoDoc,oldNumDoc, oldAnoDoc});
								//
								//ACTUALIZA SALDO DO DEBITO
								sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,newTipoDoc,newNumDoc, newAnoDoc});
							}
						}
					}
				}
				//
				//UPDATE SALDO LINHAS ATRIBUICAO (C- PARA C+)
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++) {
					// Same offset pattern, moving checked C- amounts onto checked C+ rows.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					String FromTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double FromQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (FromTipo.equals("C-") && FromQtd>0) {
						String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
						String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
						String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
						String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
						//
						for (int n=0;n<frmRecibos_Ins.this.lvwLista._getRecordCount();n++)
						{
							//
							if (n!=i && frmRecibos_Ins.this.lvwLista._getItemChecked(n)==false)
								continue;
							String ToTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Afecta");
							double ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir");
							if (ToTipo.equals("C+") && ToQtd!=0 && FromQtd!=0)
							{
								String newTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Tipo");
								String newNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Numero");
								String newAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Ano");
								String newDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Data");
								//
								//oldQtdAT: valor atribuido; newQtdAT: resto por atribuir
								double newQtdAT=0;
								double oldQtdAT=0;
								//
								if (FromQtd>ToQtd) { //Atribuo esta a outro de menor
									oldQtdAT=ToQtd;
									newQtdAT=FromQtd-ToQtd;
								} else if (FromQtd==ToQtd || FromQtd<ToQtd) {
									//Atribuo tudo a outro de igual ou maior
									oldQtdAT=FromQtd;
									newQtdAT=0;
								} else {
									oldQtdAT=0;
									newQtdAT=FromQtd;
								}
								//
								FromQtd=newQtdAT;
								//
								//ACTUALIZA VALORES POR ATRIBUIR NA LISTA
								frmRecibos_Ins.this.lvwLista._setColumnValue(i, "AAtribuir",
										frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir")-oldQtdAT, false);
								ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir")-oldQtdAT;
								frmRecibos_Ins.this.lvwLista._setColumnValue(n, "AAtribuir", ToQtd, false);
								//
								SaveLinhaAtribui(	empresa,
										oldTipoDoc, oldAnoDoc,  oldNumDoc, oldDataDoc,
										newTipoDoc, newAnoDoc, newNumDoc, newDataDoc, oldQtdAT,
										ctabClientes.Codigo,Cal);
								//
								//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO
								String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,oldTipoDoc,oldNumDoc, oldAnoDoc});
								//
								//ACTUALIZA SALDO DO CREDITO
								sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,newTipoDoc,newNumDoc, newAnoDoc});
							}
						}
					}
				}
				//
				//UPDATE SALDO LINHAS ATRIBUICAO (C+ PARA D+)
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++)
				{
					// Runs after the C- to C+ pass, so a C+ row offers only what that pass left;
					// its amount goes onto checked D+ rows.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					String FromTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double FromQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (FromTipo.equals("C+") && FromQtd>0)
					{
						String oldTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
						String oldNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
						String oldAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
						String oldDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
						//
						for (int n=0;n<frmRecibos_Ins.this.lvwLista._getRecordCount();n++)
						{
							//
							if (n!=i && frmRecibos_Ins.this.lvwLista._getItemChecked(n)==false)
								continue;
							String ToTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Afecta");
							double ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir");
							if (ToTipo.equals("D+") && ToQtd!=0 && FromQtd!=0)
							{
								String newTipoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Tipo");
								String newNumDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Numero");
								String newAnoDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Ano");
								String newDataDoc=frmRecibos_Ins.this.lvwLista._getStringColumnValue(n, "Data");
								//
								//oldQtdAT: valor atribuido; newQtdAT: resto por atribuir
								double newQtdAT=0;
								double oldQtdAT=0;
								//
								if (FromQtd>ToQtd) { //Atribuo esta a outro de menor
									oldQtdAT=ToQtd;
									newQtdAT=FromQtd-ToQtd;
								} else if (FromQtd==ToQtd || FromQtd<ToQtd) {
									//Atribuo tudo a outro de igual ou maior
									oldQtdAT=FromQtd;
									newQtdAT=0;
								} else {
									oldQtdAT=0;
									newQtdAT=FromQtd;
								}
								//
								FromQtd=newQtdAT;
								//
								//ACTUALIZA VALORES POR ATRIBUIR NA LISTA
								frmRecibos_Ins.this.lvwLista._setColumnValue(i, "AAtribuir",
										frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir")-oldQtdAT, false);
								ToQtd=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(n, "AAtribuir")-oldQtdAT;
								frmRecibos_Ins.this.lvwLista._setColumnValue(n, "AAtribuir", ToQtd, false);
								//
								SaveLinhaAtribui(	empresa,
										oldTipoDoc, oldAnoDoc,  oldNumDoc, oldDataDoc,
										newTipoDoc, newAnoDoc, newNumDoc, newDataDoc, oldQtdAT,
										ctabClientes.Codigo,Cal);
								//
								//ACTUALIZA SALDO DO movimento ATRIBUIDO
								String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,oldTipoDoc,oldNumDoc, oldAnoDoc});
								//
								//ACTUALIZA SALDO DO DEBITO
								sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
								empresa.Database().execSQL(sSQL, new Object[]{oldQtdAT,newTipoDoc,newNumDoc, newAnoDoc});
							}
						}
					}
				}
				//
				//ATRIBUI AO RECIBO OS VALORES QUE FICARAM POR ATRIBUIR
				for (int i=0;i<frmRecibos_Ins.this.lvwLista._getRecordCount();i++)
				{
					// Whatever amount a checked row still holds after the offset passes, whatever
					// its Afecta, is linked to the receipt, taken off that document's SaldoDoc,
					// and its NumDocAT added to AtribVal.
					if (!frmRecibos_Ins.this.lvwLista._getItemChecked(i))
						continue;
					frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Afecta");
					double asAAtribuir=frmRecibos_Ins.this.lvwLista._getDoubleColumnValue(i, "AAtribuir");
					if (asAAtribuir==0)
						continue;
					//
					String asTipo=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Tipo");
					String asNumero=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Numero");
					String asAno=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Ano");
					String asData=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "Data");
					String asNumDocAT=frmRecibos_Ins.this.lvwLista._getStringColumnValue(i, "NumDocAT");
					//
					SaveLinhaAtribui(	empresa,
							ctabMov.Codigo, ano,  NumRec, n_data,
							asTipo, asAno, asNumero, asData, asAAtribuir,
							ctabClientes.Codigo,Cal);
					//
					//ACTUALIZA SALDO DO MOVIMENTO ATRIBUIDO
					String sSQL="Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?, 4),4) Where Tipo=? and Numero=? and Ano=?";
					empresa.Database().execSQL(sSQL, new Object[]{asAAtribuir,asTipo,asNumero, asAno});
					//
					if (AtribVal.length()>0)
						AtribVal.append(";");
					AtribVal.append(asNumDocAT);
				}
				/////////////////////////////////////
				//COMMIT ALTERAÇÕES
				//////////////////////////////////////
				if (NumRec.trim().length()>0) {
					// The receipt's Atribuicoes lists the NumDocAT of the documents it settled;
					// the generated type and number are kept for onPostExecute.
					tipoRecGerado=ctabMov.Codigo;
					numRecGerado=NumRec;
					//
					ContentValues vals;
					vals= new ContentValues();
					//
					vals.put("Atribuicoes", AtribVal.toString());
					empresa.Database().update("MovCliente", vals,
							" Tipo=? and Numero=? and Ano=?", new String[]{ctabMov.Codigo,NumRec,ano});

				}
				//
				if (result1.trim().length()>0)
				{
					// Likewise for the discount document, with AtribDoc; result1 stays empty when
					// no discount document was written.
					tipoDescGerado=ctbMov2.Codigo;
					numDescGerado=result1;
					//
					ContentValues vals;
					vals= new ContentValues();
					//
					vals.put("Atribuicoes", AtribDoc.toString());
					empresa.Database().update("MovCliente", vals,
							" Tipo=? and Numero=? and Ano=?",
							new String[]{ctbMov2.Codigo,result1,ano});
					//
				}
				//
				////////////////////////////////////////////////////
				//COMMIT A TRANSACCAO
				//
				empresa.Database().setTransactionSuccessful();
				// The commit happens only if every write above succeeded; any exception jumps past
				// it.
				empresa.Database().endTransaction();

			} catch (SQLException sqle) {
				// The message is kept for onPostExecute; the return value carries nothing.
				LastErrorMsg=sqle.getMessage();
				sqle.printStackTrace();
			} catch (Exception e) {
				LastErrorMsg=e.getMessage();
				e.printStackTrace();
			} finally {
				// An open transaction that was not marked successful is ended here, which rolls
				// back every write of this save.
				if (empresa.Database().isOpen() && empresa.Database().inTransaction())
					empresa.Database().endTransaction();
				empresa.close();
			}
			return null;
		}

        /**
         * On error the progress dialog closes, the message is shown and saving is re-enabled while
         * the screen stays; otherwise the configured receipt printing decides how the screen
         * closes.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);

            if(LastErrorMsg.trim().length()>0)
            {
                m_pgdialog.dismiss();

                Alert alert = new Alert(m_ctx);
                VibraSounds.Play_Fail(m_ctx);
                alert.ShowInfoAlert("Atenção", LastErrorMsg, "OK");
                mGravandoRecibo =false;
                return;
            }

            if(MainMod.config_ImpRecibo==1)
            {
                // For the PDF printer model the generated number, type and year go back to the
                // caller with RESULT_OK and the screen finishes.
                if(MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument)
                {
                    m_pgdialog.dismiss();

                    Intent intentBack = new Intent();

                    Bundle extras = new Bundle();
                    extras.putString("NumGerado",numRecGerado);
                    extras.putString("TipoGerado",tipoRecGerado);
                    extras.putString("AnoGerado",ano);

                    intentBack.putExtras(extras);

                    setResult(RESULT_OK,intentBack);
                    finish();
                }
                else
                {
                    m_pgdialog.setMessage("Iniciando Impressão!");
                    // Other models print over Bluetooth through ImprimeDocs and close the screen
                    // once it reports printing; with Bluetooth off the user gets the Bluetooth
                    // notice and the screen stays open with the receipt already saved.
                    if(Funcoes.CheckBluetoothEnabled((Activity)m_ctx)==true)
                    {
                        ImprimeDocs impdocs = new ImprimeDocs(m_ctx,m_pgdialog);
                        impdocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener()
                        {
                            @Override
                            public void onImprimiu(String BTAddress)
                            {
                                m_pgdialog.dismiss();
                                finish();
                            }
                        });
                        impdocs.ImprimeRecibo(tipoRecGerado, numRecGerado, ano, 1);
                    }
                    else
                    {
                        m_pgdialog.dismiss();
                        Funcoes.TostaBluetooth(m_ctx,m_pgdialog);
                    }
                }
            }
            else
            {
                // Printing off: the screen closes without setting a result.
                m_pgdialog.dismiss();
                finish();
            }
        }

	}

    /**
     * Spreads a given amount over the rows in list order, then recalculates the totals from the
     * result.
     */
    private class AtribAuto extends AsyncTask<Double, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // The total is read before unchecking every row and put back after, so the amount to
            // spread is the one the user entered.
            double vTotal = evalTotalRecibo._getValor();
            lvwLista._checkTodos(false);
            evalTotalRecibo._setValor(vTotal);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Double... params)
        {
            double vMontanteParaAtribuir = params[0];

            // All amounts are zeroed first, so rows the budget never reaches end at zero and
            // unchecked.
            for(int i=0;i<lvwLista._getRecordCount();i++)
                lvwLista._setColumnValue(i, "AAtribuir",Double.valueOf(0.0),false);

            // Example with 100 over rows D+ 60, C+ 20, D+ 80: the first takes 60 (40 left), the C+
            // takes 20 and raises the budget to 60, the last D+ takes 60 (0 left); CalculaTotalRec
            // then nets 60 + 60 - 20 = 100.
            int vCursorPos = 0;
            // The walk stops once the budget is used up or the rows run out.
            while(vCursorPos < lvwLista._getRecordCount() && vMontanteParaAtribuir> 0)
            {
                String vAfecta = lvwLista._getStringColumnValue(vCursorPos, "Afecta");
                double vPorAtribuir = lvwLista._getDoubleColumnValue(vCursorPos, "PorAtribuir");

                if(vAfecta.equals("D+") || vAfecta.equals("C-")) // Debitos e Creditos Negativos serao atribuidos consuante os valores a atribuir; podera ficar excendentes que depois sao atribuidos aos Creditos Positivos
                {
                    double v_AAtribuir=0;
                    // A D+ or C- row takes its whole PorAtribuir if the budget covers it,
                    // otherwise just what is left.
                    if(vPorAtribuir<=vMontanteParaAtribuir)
                    {
                        v_AAtribuir = vPorAtribuir;
                        vMontanteParaAtribuir -=v_AAtribuir;
                    }
                    else
                    {
                        v_AAtribuir = vMontanteParaAtribuir;
                        vMontanteParaAtribuir = 0;
                    }

                    lvwLista._setColumnValue(vCursorPos, "AAtribuir", v_AAtribuir);
                    lvwLista._setItemChecked(vCursorPos, true, false);
                }
                else if(vAfecta.equals("C+") || vAfecta.equals("D-")) // Creditos e Cebitos Negativos serao atribuidos automaticamente; o montante atribuido e somado ao montante a atribuir
                {
                    // The budget grows by these rows because CalculaTotalRec subtracts C+ and D-
                    // amounts from the total.
                    double v_AAtribuir = vPorAtribuir;
                    vMontanteParaAtribuir += v_AAtribuir;

                    lvwLista._setColumnValue(vCursorPos, "AAtribuir", v_AAtribuir);
                    lvwLista._setItemChecked(vCursorPos, true, false);
                }

                vCursorPos++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The list is refreshed and the total recomputed from the new amounts, without the
            // save flag.
            lvwLista._notifyAdapter();
            new CalculaTotalRec(false,false).execute();
        }
    }

    /**
     * Recomputes the receipt total from every row's AAtribuir and the applied-discount total, then
     * checks the D and C balance. butGravar creates it with (true, true), where passing checks
     * lead to butGravar_Click; allocation changes create it with (false, false).
     */
    private class CalculaTotalRec extends AsyncTask<Void, Void, Double>
    {
        private boolean mShowMsg=false;
        private boolean mParaGravar=false;

        public CalculaTotalRec(boolean pShowMsg, boolean pParaGravar)
        {
            mShowMsg=pShowMsg;
            mParaGravar=pParaGravar;
        }

        /**
         * Per-instance accumulators filled in doInBackground and read by onPostExecute; each run
         * in this class uses a new instance, so they start at zero.
         */
        private double debMais=0, debMenos=0, creMais=0, creMenos=0;

        @Override
        protected Double doInBackground(Void... params)
        {
            // Reset here and accumulated over every row, checked or not.
            mLastTotalDescontoPP=0;
            for(int i=0;i<lvwLista._getRecordCount();i++)
            {
                String vAfecta = lvwLista._getStringColumnValue(i, "Afecta");
                // Amounts are rounded for the client before summing, as in TotalAtribuido.
                double v_AAtribuir = FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado,lvwLista._getDoubleColumnValue(i, "AAtribuir"),10);

                if(vAfecta.equals("D+"))
                   debMais+=v_AAtribuir;
                else if(vAfecta.equals("D-"))
                    debMenos+=v_AAtribuir;
                else if(vAfecta.equals("C+"))
                    creMais+=v_AAtribuir;
                else if(vAfecta.equals("C-"))
                    creMenos+=v_AAtribuir;

                mLastTotalDescontoPP+=lvwLista._getDoubleColumnValue(i,"DescontoPPAplicado");
            }

            // Example: D+ 500, D- 100, C+ 80, C- 20 gives 400 - 60 = 340.
            double vTotalRecibo = debMais - debMenos - (creMais - creMenos);

            return FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado,vTotalRecibo,10);
        }

        @Override
        protected void onPostExecute(Double aDouble)
        {
            super.onPostExecute(aDouble);
            // The same figure goes into ctabFormaPag, which butGravar_Click later compares with
            // evalTotalRecibo.
            evalTotalRecibo._setValor(aDouble);
            ctabFormaPag._setValor(aDouble);

            // Starts true and is cleared by the first failing check below.
            mControloDCMaisMenos=true;

            // Checks run in order and the first failure decides the message. Example: D+ 100 with
            // D- 150 fails here; D+ 200 with C+ 300 passes the first two but fails the third,
            // since 200 is below 300.
            if(debMais < debMenos)
            {
                mControloDCMaisMenos=false;
                if(mShowMsg)
                    new Alert(m_ctx).ShowInfoAlert("Atenção:","Por normal interna do programa, só é possível atribuid D- a D+ nos casos em que o(s) D+ são superior(es) ao(s) D-.", "Ok");
            }
            else if(creMais < creMenos)
            {
                mControloDCMaisMenos=false;
                if(mShowMsg)
                    new Alert(m_ctx).ShowInfoAlert("Atenção:","Por normal interna do programa, só é possível atribuid C- a C+ nos casos em que o(s) C+ são superior(es) ao(s) C-.", "Ok");
            }
            else if(debMais-debMenos < creMais-creMenos)
            {
                mControloDCMaisMenos=false;
                if(mShowMsg)
                    new Alert(m_ctx).ShowInfoAlert("Atenção:","Por normal interna do programa, só é possível atribuid C+ a C- nos casos em que o(s) D+ são superior(es) ao(s) C+.", "Ok");
            }

            // Saving is triggered here only when the control flag stayed true.
            if(mParaGravar && mControloDCMaisMenos)
                butGravar_Click();
        }
    }
}
