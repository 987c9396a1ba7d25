package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Screen for entering a client receipt: pick client and movement type, spread the receipt total
 * over the client's open documents, optionally with prompt-payment discounts, then save.
 */
public class frmRecibos_Ins extends Activity {
	Context m_ctx;
	boolean bigscr;
	EButton butGravar;
	EButton butCancelar;
	EButton butAtribAuto;
	EButton butDescontosPP;
	CTabPesqClientes ctabCliente;
	
	EValor evalSaldo;
	EValor evalLimiteCred;
	Edata edatData;
	ListViewManager lvwLista;
	EValor evalTotalRecibo;
	
	CTabPesqTipoMov ctabTipoMov;
	ETextBox txtObsExt;
	ETextBox txtObserva;
	
	CTabFormasPagSel ctabFormaPag;
	
	
	CDadosTransporte dadosTransp;
	
	Dialog m_dialogAtrib;
	EButton butAtribGravar;
	EButton butAtribCancelar;
	EValor evalAtribAAtribuir;
	EValor evalAtribPorAtribuir;
	
	EValor evalAtribValDescPP;
	EValor evalAtribPerDescPP;
	EValor evalAtribTotalDoc;
	
	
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
	    dadosTransp = new CDadosTransporte();
	    
	    ctabCliente = (CTabPesqClientes)findViewById(R.id.frmRecibos_Ins_ctabCliente);
	    ctabCliente._Init(m_ctx, true, true);
	    ctabCliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			@Override
			public void onClicou(CTabClientes clienteSel) {
				if(clienteSel!=null){
					// The taxpayer number is checked only when Diversos is "0". A failed check
					// only warns; the client stays selected and loading goes on.
					if(clienteSel.Diversos.equals("0")){
						String erro = FuncoesWEuroGest.ValidaContribuinte(clienteSel.Pais, clienteSel.Contribuinte);
			    		if(erro.trim().length()>0){
			    			VibraSounds.Play_Fail(m_ctx);
			    			new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "Ok").show();
			    		}
					}
		    		// Changing the client drops the previous payment values and receipt total, so
		    		// amounts from the old client are not carried over.
		    		ctabFormaPag._LimpaValores();
		    		evalTotalRecibo._setValor(0);
		    		if(clienteSel.Codigo.trim().length()>0){
		    			//ajusta configurações com base nas configurações do cliente...
						MainMod.checkIvaCaixa(m_ctx, clienteSel, ctabTipoMov._getConteudo());
						new LoadDadosTransporte().execute(m_ctx);
		    			double saldo = clienteSel._getSaldo(m_ctx, clienteSel.Codigo, edatData._getDataAMD());
		    			evalSaldo._setValor(saldo);
		    			evalLimiteCred._setValor(clienteSel.LimiteCredito);
		    			ctabFormaPag._setSelected(clienteSel.PagaComo);
		    		}
		    		else{
		    			lvwLista._clearRecords();
		    			lvwLista._notifyAdapter();
		    			evalTotalRecibo._setValor(0);
		    			ctabFormaPag._setValor(0);
		    		}
					
			    	// Documents load only when both a movement type and a client with a code are
			    	// chosen. The listener reads edatData at click time, after onCreate has
			    	// assigned it.
			    	if(ctabTipoMov._getConteudo().Codigo.trim().length()>0 && clienteSel.Codigo.length()>0){
			    		new LoadDocs().execute(clienteSel.Codigo, ctabTipoMov._getConteudo().AfectaCli, edatData._getDataAMD());
			    	}
				}
			}
		});
	     
	    edatData = (Edata)findViewById(R.id.frmRecibos_Ins_edatData);
	    edatData._setDataNow();
	    
	    
	    evalLimiteCred = (EValor)findViewById(R.id.frmRecibos_Ins_evalLimCred);
	    evalLimiteCred.setEnabled(false);
	    
	    evalSaldo = (EValor)findViewById(R.id.frmRecibos_Ins_evalSaldo);
	    evalSaldo.setEnabled(false);
	    
	    
	    evalTotalRecibo = (EValor)findViewById(R.id.frmRecibos_Ins_evalTotalRecibo);
	    evalTotalRecibo.setFocusable(false);
	    evalTotalRecibo._setNumDec(MainMod.config_ParamGeral.CasaDec);
	    evalTotalRecibo._setEditOnAlert(true);
	    evalTotalRecibo.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double valor) {
				// A receipt total must be above zero. A valid total is copied to the payment forms
				// and the document list is reloaded for the current client.
				if(valor<=0){
	   			 	VibraSounds.Play_Fail(m_ctx);
	   			 	new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser igual ou inferior a Zero !", "OK");
				}
				else{
					ctabFormaPag._setValor(valor);
					if(ctabCliente._getConteudo().Codigo.trim().length()>0){
						new LoadDocs().execute(ctabCliente._getConteudo().Codigo, ctabTipoMov._getConteudo().AfectaCli, edatData._getDataAMD());
			    	}
				}
				
			}
		});
	    
	    ctabTipoMov = (CTabPesqTipoMov)findViewById(R.id.frmRecibos_Ins_ctabTipoMov);
	    ctabTipoMov._Init(m_ctx, false);
	    // Limits the movement-type lookup to the two codes configured as CredCli and CredCliB.
	    ctabTipoMov._setAdditionalAndSQL(" and TabTipoMov.Codigo='"+MainMod.config_ExportVendedores.CredCli+"' or TabTipoMov.Codigo='" +MainMod.config_ExportVendedores.CredCliB +"'");
	    ctabTipoMov.setOnClicouListener(new CTabPesqTipoMov.onClicouListener() {
			@Override
			public void onClicou(CTabTipoMov clienteSel) {
				SetPagaComo();
				if(clienteSel.Codigo.trim().length()==0) evalTotalRecibo._setValor(0);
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
				// Automatic attribution needs a receipt total above zero to spread over the
				// documents.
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
				// With checked rows, saving goes through CalculaTotalRec(true,true).
				// butGravar_Click is called directly only when no row is checked.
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
				finish();
			}
		});
	    
	    butDescontosPP = (EButton)findViewById(R.id.frmRecibos_Ins_butDescontos);
	    butDescontosPP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing on an empty list. Discounts also need a discount type on the
				// selected movement type.
				if(lvwLista._getRecordCount()==0) return;
				if(ctabTipoMov.m_Selecionado.TipoDesconto.trim().length()==0){
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode aplicar descontos de Pronto Pagamento por não existir Tipo de Movimento definido para os mesmos.\r\nTipo de Desconto associado ao Recibo - Tabela de Tipos de Movimento", "Ok");
					return;
				}
				Alert alert = new Alert(m_ctx);
				
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int which, String selitems, String checkitems, String Tag) {
						if(which==1){
							String today = Funcoes.string_getCurrentDateAMD();
							for(int i=0;i<lvwLista._getRecordCount();i++){
								// Only D+ rows with a non-zero discount percentage get a discount.
								// Option "1" skips rows whose DataVenc comes before today as a
								// string. That only orders correctly while both use the same
								// year-month-day layout.
								if(lvwLista._getStringColumnValue(i, "Afecta").equals("D+")){
									if(lvwLista._getDoubleColumnValue(i, "DescontoPP")!=0){
										if(selitems.equals("1")){ //continuar só com os não vencidos
											if(lvwLista._getStringColumnValue(i, "DataVenc").compareTo(today)<0) continue;
										}
										// Example: PorAtribuir 200 and DescontoPP 2 give a
										// discount of 4, so AAtribuir becomes 196 and the row is
										// checked.
										double valordesc = lvwLista._getDoubleColumnValue(i, "PorAtribuir") * (lvwLista._getDoubleColumnValue(i, "DescontoPP")/100);
										valordesc = FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, valordesc, 10);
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
	    
	    
	    // NumRegisto has zero width but is the record ID and sort key, so it must stay in the
	    // column list.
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
	    
	    lvwLista._setFieldForRecordID("NumRegisto");
	    lvwLista._setSorted(true);
	    lvwLista._setSortkey("NumRegisto");
	    lvwLista._setCheckBoxes(true);
	    lvwLista._InitAdapter();
	    lvwLista.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {
			@Override
			public void onListLongClick(final int Position, final long ID) {
				
				// A new dialog is built on every long click, and the evalAtrib* fields and buttons
				// are reassigned to it each time.
				m_dialogAtrib = new Dialog(m_ctx);
				m_dialogAtrib.setTitle("Atribuição de Documento");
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
				
				evalAtribTotalDoc = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalTotalDoc);
				evalAtribTotalDoc.setFocusable(false);
				evalAtribTotalDoc._setValor(lvwLista._getDoubleColumnValue(Position, "TotalDoc"));
				
				evalAtribPorAtribuir = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalPorAtribuir);
				evalAtribPorAtribuir.setFocusable(false);
				evalAtribPorAtribuir._setValor(lvwLista._getDoubleColumnValue(Position, "PorAtribuir"));
				
				
				double valoratrib = lvwLista._getDoubleColumnValue(Position, "AAtribuir");
				// When nothing has been assigned to the row yet, the dialog proposes the full open
				// balance.
				if(valoratrib==0) valoratrib = evalAtribPorAtribuir._getValor();
				evalAtribAAtribuir = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalAAtribuir);
				evalAtribAAtribuir._setValor(valoratrib);
				evalAtribAAtribuir.setFocusable(false);
				evalAtribAAtribuir._setEditOnAlert(true);
				
				
				
				evalAtribPerDescPP = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalPerDescPP);
				evalAtribPerDescPP._setNumDec(2);
				evalAtribPerDescPP.setFocusable(false);
				evalAtribPerDescPP._setEditOnAlert(true);
				evalAtribPerDescPP._setValor(lvwLista._getDoubleColumnValue(Position, "DescontoPP"));
				
				
				
				evalAtribValDescPP = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalValDescPP);
				evalAtribValDescPP._setNumDec(MainMod.config_ParamGeral.CasaDec);
				evalAtribValDescPP.setFocusable(false);
				evalAtribValDescPP._setEditOnAlert(true);
				evalAtribValDescPP._setValor(lvwLista._getDoubleColumnValue(Position, "DescontoPPAplicado"));
				
				// Discount fields stay disabled when the movement type has no discount type or the
				// row is not D+. This matches the bulk discount rule.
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
						// Checks run in this order and stop at the first failure. Example: balance
						// 100, assigned 98 and discount 3 pass each single check but fail the
						// combined one, 101 > 100.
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
						 
						 lvwLista._setColumnValue(Position, "DescontoPP", evalAtribPerDescPP._getValor(), true);
						 lvwLista._setColumnValue(Position, "DescontoPPAplicado", FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, evalAtribValDescPP._getValor(), 10), true);
						 lvwLista._setColumnValue(Position, "AAtribuir", FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado, evalAtribAAtribuir._getValor(), 10), true);
						 // A row with nothing assigned is unchecked, any other amount checks it.
						 // The discount values are still stored on the row either way.
						 if(evalAtribAAtribuir._getValor()==0){
							 lvwLista._setItemChecked(Position, false, false);
						 }
						 else{
							 lvwLista._setItemChecked(Position, true, false);
						 }
						 m_dialogAtrib.dismiss();
						 
						//força novo cálculo dos totais
						 new CalculaTotalRec(false,false).execute();
						
					}
				});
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
	    
	    
	    
	    // A tap and a checkbox change both go through listCheck.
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
	    
	    
	    // When at most one of CredCli and CredCliB is configured, the movement type is preset from
	    // CredCli if it is filled, otherwise from CredCliB.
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
	 * Signed total assigned over all rows: D+ minus D-, minus (C+ minus C-). Example: D+ 100, D-
	 * 20, C+ 30, C- 0 give 100 - 20 - 30 = 50. Rows with any other Afecta value are ignored. Each
	 * row and the final total are rounded with the client's rounding.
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
	 * Returns an error message, or an empty string when the receipt may be saved. The check
	 * applies only when ObrigaAtribuir is 1.
	 */
	private String VerificaObrigaAtrib(){
		double vTotal=0;
		if(MainMod.config_UtilConfGeral.ObrigaAtribuir == 1){
			vTotal = TotalAtribuido();
			// A zero signed total is rejected even when rows are checked whose amounts cancel out.
			if(vTotal==0) return "Não definiu qualquer atribuição!";
			// A total that differs from the receipt value is accepted only when every row is
			// checked.
			if(vTotal!=evalTotalRecibo._getValor()){
				if(lvwLista._getRecordCount()>lvwLista._getCheckedCount()){
					return "Não definiu o valor total na atribuição!";
				}
			}
		}
		return "";
	}
	
	
}
