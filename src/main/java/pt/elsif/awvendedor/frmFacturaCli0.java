/*
 * Activity for starting a client billing document: the user picks a client, a movement type from
 * up to twelve configured options, and a movement date. The launch button runs a chain of checks
 * and, if they pass, goes through ShowLancamentos, Lancamentos0 and Lancamentos to open
 * frmFacturaCli1; the open-documents button opens that same screen for an existing document. At
 * creation, the background task LoadDescTipos reads each configured movement type. It shows only
 * the options that have a code and pre-checks the one whose code matches the last type that
 * Lancamentos saved under the "UltTipoFac" setting. onActivityResult reads the extras that
 * frmFacturaCli1 returns: it shows messages, resets the client after a document number is
 * generated, and may open the tabaco screen or print a PDF.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmFacturaCli0 extends Activity 
{
	/**
	 * The activity itself, set in onCreate and used as the context by every listener and by the
	 * background task, which runs after this is assigned.
	 */
	Context m_ctx;

	 /**
	  * Client picker; an empty _getConteudo().Codigo is treated as "no client chosen" by the
	  * launch validation.
	  */
	 CTabPesqClientes m_cliente;
	 /**
	  * Each of the twelve option fields stands for one movement-type code held in
	  * MainMod.config_ExportVendedores; LoadDescTipos fills their text and visibility, and the
	  * launch handler reads which one is checked.
	  */
	 ERadioButton optDevVendaCredito1;
	 ERadioButton optDevVendaCredito2;
	 ERadioButton optDevVendaPronto1;
	 ERadioButton optDevVendaPronto2;
	 ERadioButton optVendaCredito1;
	 ERadioButton optVendaCredito2;	
	 ERadioButton optVendaPronto1;
	 ERadioButton optVendaPronto2;	
	 ERadioButton optGuiaRemessa;
	 ERadioButton optVendedorVCreditoLoja;
	 ERadioButton optVendedorVCreditoLojaR;
	 ERadioButton optVendedorDVCreditoLoja;
	 EButton butLancamentos;
	 EButton butDocsAbertos;
	 EButton butFechar;
	 /**
	  * Movement date control; its year-first date string (_getDataAMD) is what every validation
	  * and the next screen receive.
	  */
	 Edata edatData;
	 Dialog m_dialog_docAbertos;
	 boolean bigscr;

	/**
	 * Builds an explicit intent for this activity with an empty extras bundle, so callers pass
	 * nothing beyond the context.
	 */
	public static Intent GetBaseIntent(Context ctx)
	{
		Intent i = new Intent(ctx, frmFacturaCli0.class);

		Bundle b = new Bundle();

		i.putExtras(b);
		return i;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	
        m_ctx = this;
        setTitle("Faturação de Clientes");
        bigscr = Funcoes.boolean_IsBigDisplay();
        // MainMod.displaySize picks the layout: 2 gives the small layout, while 0 and 1 both give
        // the tablet layout.
        if (MainMod.displaySize == 2){
        	setContentView(R.layout.frmfacturacli0_peq);
        }
        else if (MainMod.displaySize == 0){
        	setContentView(R.layout.frmfacturacli0_tab);
       }
        else if (MainMod.displaySize == 1){
        	setContentView(R.layout.frmfacturacli0_tab);
       }
        
        this.getIntent().getExtras();
        m_cliente = (CTabPesqClientes)findViewById(R.id.frmFacturaCli0_ctabCliente);
        m_cliente._Init(m_ctx, true, true);
        // On each client click, clients whose Diversos is "0" get their tax number validated
        // against their country; a non-blank message only raises an alert and leaves the selection
        // in place.
        m_cliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			@Override
			public void onClicou(CTabClientes cliente) {
				if(cliente.Diversos.equals("0")){
					String msg = FuncoesWEuroGest.ValidaContribuinte(cliente.Pais,cliente.Contribuinte);
						if(msg.trim().length() > 0){
							VibraSounds.Play_Fail(m_ctx);
							Alert al = new Alert(m_ctx);
							al.ShowInfoAlert("Atenção", msg, "Ok").show();
						}
				}
				
			}
		});
        
        optVendaCredito1 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optVendaCredito1);
        optVendaCredito2 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optVendaCredito2);
        optVendaPronto1 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optVendaPronto1);
        optVendaPronto2 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optVendaPronto2);
        optDevVendaCredito1 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optDevVendaCredito1);
        optDevVendaCredito2 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optDevVendaCredito2);
        optDevVendaPronto1 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optDevVendaPronto1);
        optDevVendaPronto2 = (ERadioButton)findViewById(R.id.frmFacturaCli0_optDevVendaPronto2);
        optGuiaRemessa = (ERadioButton)findViewById(R.id.frmFacturaCli0_optGuiaRemessa);
        optVendedorVCreditoLoja = (ERadioButton)findViewById(R.id.frmFacturaCli0_optVendedorVCreditoLoja);
        optVendedorVCreditoLojaR = (ERadioButton)findViewById(R.id.frmFacturaCli0_optVendedorVCreditoLojaR);
        optVendedorDVCreditoLoja = (ERadioButton)findViewById(R.id.frmFacturaCli0_optVendedorDVCreditoLoja);



        edatData = (Edata)findViewById(R.id.frmFacturaCli0_edatDataMov);
        // The date starts as today and stays editable only when the general ParaData setting is
        // "1"; otherwise documents are always dated today.
        edatData._setDataNow();
        if (!MainMod.config_UtilConfGeral.ParaData.equals("1"))
        	edatData.setEnabled(false);
        
        butLancamentos = (EButton)findViewById(R.id.frmFacturaCli0_butLancamentos);
        butLancamentos._setAutoResizeImgs(false);
        butLancamentos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The options are tested in this fixed order and only the first checked one loads
				// a type into tempTipo; if none is checked, tempTipo stays as constructed and the
				// Codigo test below decides.
				CTabTipoMov tempTipo = new CTabTipoMov();
				
				if (optVendaCredito1.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaCredito);
				else if (optVendaCredito2.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaCreditoB);
				else if (optVendaPronto1.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaPronto);
				else if (optVendaPronto2.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaProntoB);
				else if (optDevVendaCredito1.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaCredito);
				else if (optDevVendaCredito2.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaCreditoB);
				else if (optDevVendaPronto1.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaPronto);
				else if (optDevVendaPronto2.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaProntoB);
				else if (optGuiaRemessa.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.GuiaRemessa);
				else if (optVendedorVCreditoLoja.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorVCreditoLoja);
				else if (optVendedorVCreditoLojaR.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorVCreditoLojaR);
				else if (optVendedorDVCreditoLoja.isChecked())
					tempTipo.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorDVCreditoLoja);

				// Validations run one after another and each failure shows an alert and returns,
				// so later checks never run once one fails: type, client, date, client/type
				// compatibility, series, VAT change date, debit limit, date rules, credit limit,
				// VAT-cash participants.
				if (tempTipo.Codigo.trim().length() == 0) {
					VibraSounds.Play_Fail(m_ctx);
	        		Alert msg = new Alert(m_ctx);
	        		msg.ShowInfoAlert("Atenção", "Não definiu o tipo de movimento!", "Ok").show();
	        		return;
				}
				else if (m_cliente._getConteudo().Codigo.trim().length() == 0) {
					VibraSounds.Play_Fail(m_ctx);
	        		Alert msg = new Alert(m_ctx);
	        		msg.ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok").show();
	        		return;
				}
				else if (edatData._getDataAMD().trim().length() == 0) {
					VibraSounds.Play_Fail(m_ctx);
	        		Alert msg = new Alert(m_ctx);
	        		msg.ShowInfoAlert("Atenção", "Não definiu a data do movimento!", "Ok").show();
	        		return;
				}


				// The literal "C" is passed with the client code and type code; a false blnRet
				// blocks the document with the returned message.
				FuncoesWEuroGest_Val_Msg_RET ulVal0 = FuncoesWEuroGest.TipoEntidade_TipoMov(m_ctx, "C", m_cliente._getConteudo().Codigo, tempTipo.Codigo);
				if(!ulVal0.blnRet){
					VibraSounds.Play_Fail(m_ctx);
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", ulVal0.Msg, "Ok").show();
					return;
				}

				//check da série do tipo de movimento
				FuncoesWEuroGest_Val_Msg_RET retVal = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx, tempTipo.Codigo, edatData._getDataAMD(), false);
				if (retVal.blnRet == false) {
					VibraSounds.Play_Fail(m_ctx);
	        		Alert msg = new Alert(m_ctx);
	        		msg.ShowInfoAlert("Atenção", retVal.Msg, "Ok").show();
	        		return;
				}

				// The dates are compared as strings, which orders them correctly because both are
				// year-first strings of equal width. Any date on or after DataAltIva is blocked,
				// and an empty DataAltIva disables the block through the second condition.
				if ( (edatData._getDataAMD().compareTo(MainMod.config_ExportVendedores.DataAltIva) >= 0) &&
						(MainMod.config_ExportVendedores.DataAltIva.trim().length() > 0) ) {

					String sMsgAlt = MainMod.getMsgIvaAlteracoes();

					VibraSounds.Play_Fail(m_ctx);
	        		Alert msg = new Alert(m_ctx);
	        		msg.ShowInfoAlert("Atenção", sMsgAlt, "Ok").show();
	        		return;
				}

				// Debit-limit check for this client and type with an amount of 0; a result Val of
				// zero or below stops the flow with the returned message.
				FuncoesWEuroGest_Val_Msg_RET uVal = FuncoesWEuroGest.LimiteDebito_Cliente(m_ctx, m_cliente._getConteudo().Codigo, tempTipo, 0);
				if (uVal.Val <= 0)
				{
					Alert myAlert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					myAlert.ShowInfoAlert("Atenção!", uVal.Msg, "OK");

					return;
				}
				
				// General date rules for the movement date; a false boolResult blocks with retMsg.
				RetDiversos ret1 = FuncoesWEuroGest.VerDatas(edatData._getDataAMD());
        		if (!(ret1.boolResult)) {
        			VibraSounds.Play_Fail(m_ctx);
	        		Alert msg = new Alert(m_ctx);
	        		msg.ShowInfoAlert("Atenção", ret1.retMsg, "Ok").show();
	        		return;
        		}
	        	
	        	// The balance is taken at the current date, not the movement date. Only types
	        	// whose AfectaCli is "D+" are checked, and only a balance strictly above
	        	// LimiteCredito counts. For example, a balance of 1200 against a limit of 1000
	        	// triggers it, while exactly 1000 does not.
	        	double saldo = m_cliente._getConteudo()._getSaldo(m_ctx, m_cliente._getConteudo().Codigo,Funcoes.string_getCurrentDateAMD());
	        	if(tempTipo.AfectaCli.equals("D+") && (saldo > m_cliente._getConteudo().LimiteCredito) ){
	        		// The warning and the block depend on separate settings: with BloqueiaCliente
	        		// 1 and MensagCli not "1", the flow stops without any message.
	        		if(MainMod.config_UtilConfGeral.MensagCli.equals("1")){
 	   					VibraSounds.Play_Fail(m_ctx);
 	   					Toast.makeText(m_ctx,"O cliente selecionado já atingiu o seu Limite de Crédito!", Toast.LENGTH_LONG).show();
 	   				}
 	   				if(MainMod.config_UtilConfGeral.BloqueiaCliente == 1){
 	   					return;
 	   				}
	        	}
			
				
				// Three outcomes: Val 0 blocks issuing, Val -1 warns and lets the user choose, and
				// any other value continues silently.
				FuncoesWEuroGest_Val_Msg_RET ret2 = FuncoesWEuroGest.IvaCaixa_ValidaIntervenientes(m_ctx, m_cliente._getConteudo(), tempTipo);
				if(ret2.Val == 0){
					//Mostra o alert e a mensagem de bloqueio - Não pode emitir documentos
					VibraSounds.Play_Fail(m_ctx);
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", ret2.Msg ,"Ok").show();
					return;
				}
				else if(ret2.Val == -1){
					//Mostra o alert com a msg mas pode emitir
					Alert msg = new Alert(m_ctx);
					msg.Show2ButtonAlert("Atenção", ret2.Msg + "\n\nContinuar?", "OK", "Cancelar");
					msg.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int iRet, String cod, String obs, String extras) {
							// iRet 1 is the "OK" button; "Cancelar" or any other return leaves the
							// screen unchanged.
							if(iRet == 1){
								ShowLancamentos(tempTipo);
							}
						}
					});
				}	
				else{
					//emite documento e nao mostra nenhum alerta
					ShowLancamentos(tempTipo);
				}
			}
		});
        
        // Lists documents still open at the chosen date; picking one opens frmFacturaCli1 with its
        // code, series and number. The request code is the same one used for new documents, so
        // onActivityResult handles both cases alike.
        butDocsAbertos = (EButton)findViewById(R.id.frmFacturaCli0_butDocAbertos);
        butDocsAbertos._setAutoResizeImgs(false);
        butDocsAbertos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				frmFacturaDlgDocAberto dlg = new frmFacturaDlgDocAberto(m_ctx, edatData._getDataAMD());
				
				dlg.SetOnSelectListener(new frmFacturaDlgDocAberto.onSelectListener() {
					@Override
					public void onSelect(String codigo, String serie, String numero) {									
							Intent i = frmFacturaCli1.GetBaseIntent(m_ctx, codigo, serie, numero);
							startActivityForResult(i, MainMod.FRMFACTURACLI1);
					}
				});
				
				dlg.show();
			}
		});
        
        butFechar = (EButton)findViewById(R.id.frmFacturaCli0_butFechar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        //Preenche com o cliente diversos configurado
        if(MainMod.config_UtilConfGeral.MostraCliDiverso == 1){
        	String cliDiv = MainMod.config_ParamGeral.CliDiversos;
        	m_cliente._setConteudo(cliDiv);
        }
        
		// Started last, after every option field is found, because onPostExecute writes to those
		// fields.
		LoadDescTipos loadDescTipos = new LoadDescTipos();
		loadDescTipos.execute();
    }
    
    /**
     * Entry point after validation. A non-receipt type (Recibo 0) whose classification is empty or
     * "@@@" gets a warning that it cannot be printed, and only the "Ok" choice (iRet 1) continues
     * to Lancamentos0.
     */
    private void ShowLancamentos(CTabTipoMov tempTipo) 
    {
 	   //Documento sem classificação SAF-T: avisa antes de continuar
 	   if (tempTipo.Recibo == 0 && (tempTipo.TipoMovClassifica.equals("") || tempTipo.TipoMovClassifica.equals("@@@")) ) {
 		   Alert msgAlert = new Alert(m_ctx);
			msgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
   			@Override
   			public void RetAlert(Context ctx, int iRet, String cod, String obs, String extras) {
   				if(iRet == 1){ //botao ok -> continuo para o documento
   					Lancamentos0(tempTipo);
   				}
   				
   			}
   		});
   		msgAlert.Show2ButtonAlert("Controlo de Impressão de documentos",
   	    		"Este documento não tem classificação para SAF-T PT e, como tal, não poderá ser impresso!",
   	    		"Ok", "Voltar");
 	   }
 	   else{
 		   Lancamentos0(tempTipo);
 	   }
    }
    
    /**
     * Checks the client's overdue documents for this type. With a non-blank message, the flow
     * continues only from the alert's callback, and only when boolResult is true. The early return
     * keeps Lancamentos from also running directly.
     */
    private void Lancamentos0(CTabTipoMov tempTipo)
    {
    	RetDiversos msgvenc= FuncoesWEuroGest.Controlo_Doc_Vencidos(m_ctx, m_cliente._getConteudo().Codigo, tempTipo.Codigo);
   		if(msgvenc.retMsg.trim().length() > 0){
   			final RetDiversos msgvenc1 = msgvenc;
   			Alert msgAlert = new Alert(m_ctx);
   			VibraSounds.Play_Fail(m_ctx);
   			msgAlert.ShowInfoAlert("Atenção",msgvenc.retMsg,"Ok").show();
   			
   			final CTabTipoMov tempTipo1=tempTipo;
   			
   			msgAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
   				@Override
   				public void RetAlert(Context ctx, int iRet, String cod, String obs, String extras) {
   					if(!(msgvenc1.boolResult))
   						return;
   					else
   						Lancamentos(tempTipo1);
   				}
   			});
   			return;
   		}
		
    	Lancamentos(tempTipo);
    	
    }
    
    /**
     * Final step: remembers the chosen type and opens the detail screen for a new document.
     */
    private void Lancamentos(CTabTipoMov tempTipo)
    {
     	//Guarda o último tipo escolhido
     	SaveSettings.setStringSetting(m_ctx, MainMod.WS_Service_SQLDataBase + "UltTipoFac", tempTipo.Codigo);
     	
     	// A new document is opened with client code, type code and movement date, which differs
     	// from the open-document path that passes code, series and number.
     	Intent i = frmFacturaCli1.GetBaseIntent(m_ctx, m_cliente._getConteudo().Codigo, tempTipo.Codigo, edatData._getDataAMD());
    	
     	startActivityForResult(i, MainMod.FRMFACTURACLI1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
    	// Only results from frmFacturaCli1 that carry data are handled; resultCode is not
    	// examined, so the extras decide what happens.
    	if ( (requestCode == MainMod.FRMFACTURACLI1) && (data != null) ){
			Bundle bun = data.getExtras();
			
			if (bun != null){
				// A non-blank "MsgAtrib" from the detail screen is passed to an info alert titled
				// "Atribuições".
				if (bun.containsKey("MsgAtrib")) {
					String msgAtb = bun.getString("MsgAtrib");
					if (msgAtb.trim().length() > 0) {
						Alert msg = new Alert(m_ctx);
						msg.ShowInfoAlert("Atribuições", msgAtb, "Ok");
					}
				}

				// A non-blank generated number means a document was saved, so the client is
				// cleared (and re-preset if configured) for the next one.
				if (bun.containsKey("NumGerado")) {
					if (bun.getString("NumGerado").trim().length() > 0) {
						m_cliente._Clear();
						//Preenche com o cliente diversos configurado
				        if(MainMod.config_UtilConfGeral.MostraCliDiverso == 1){
				        	String cliDiv = MainMod.config_ParamGeral.CliDiversos;
				        	m_cliente._setConteudo(cliDiv);
				        }
					}
				}
				
				// The series of the generated document arrives under "AnoGerado". Missing values
				// become "" before being passed on to the tabaco check and printing.
				if(bun.containsKey("TipoGerado")){
					String numGer = bun.getString("NumGerado");
					String tipoGer = bun.getString("TipoGerado");
					String serieGer = bun.getString("AnoGerado");
					
					if (tipoGer == null)
						tipoGer = "";
					
					if (numGer == null)
						numGer = "";
					
					if (serieGer == null)
						serieGer = "";
					
					// With NaoImprime 1, printing is skipped but the tabaco step may still run.
					// The early return comes after calling super, so super is not called a second
					// time at the end.
					int naoImprime = 0;
					if(bun.containsKey("NaoImprime"))
						naoImprime = bun.getInt("NaoImprime");
						
					//não faz impressão
					if(naoImprime == 1){
						//Código para activar tabaco
						if (MainMod.config_ActivaTabaco == 1) {
							// The tabaco screen opens only when the tabaco feature is on, the
							// generated type loads as a tabaco type and CheckCliente accepts this
							// document.
							CTabacoTabTipoMov gtx = new CTabacoTabTipoMov();
							if(gtx.LoadDB(m_ctx, tipoGer)){
								if(gtx.CheckCliente(m_ctx, tipoGer, numGer, serieGer)){
									Intent i = frmTabaco.GetBaseIntent(m_ctx, tipoGer, numGer, serieGer,gtx.Evento1,gtx.Evento2);
									startActivityForResult(i, MainMod.FRMTABACO);
								}
							}
						}
						
						super.onActivityResult(requestCode, resultCode, data);
						return;
					}
					
					// Values of the linked "RECFS" document, read without null defaults and handed
					// unchanged to ImprimeFatura.
					final String numGera = bun.getString("NumGeradoRECFS");				
					final String tipoGera = bun.getString("TipoGeradoRECFS");
					final String serieGera = bun.getString("AnoGeradoRECFS");
					
					//Código para activar tabaco
					if (MainMod.config_ActivaTabaco == 1) {
						CTabacoTabTipoMov gtx = new CTabacoTabTipoMov();
						if(gtx.LoadDB(m_ctx, tipoGer)){
							if(gtx.CheckCliente(m_ctx, tipoGer, numGer, serieGer)){
								Intent i = frmTabaco.GetBaseIntent(m_ctx, tipoGer, numGer, serieGer,gtx.Evento1,gtx.Evento2);
								startActivityForResult(i, MainMod.FRMTABACO);
							}
						}
					}
					
					// PDF printing runs only for the PDF printer model when invoice printing
					// (ImpFatura 1) is on. The progress dialog goes into m_pgDialog so the
					// asynchronous callback can dismiss it.
					if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument && 
							MainMod.config_ImpFatura == 1){

						m_pgDialog = ProgressDialog.show(m_ctx, "Imprimindo !", "", true);
						ImprimePDF imPDF = new ImprimePDF(m_ctx, m_pgDialog);
						
						imPDF.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
							@Override
							public void onImprimiu(String erroMsg, String pdfFileName) {
								// The dialog is dismissed first in both outcomes. A non-blank
								// error is shown as an alert; otherwise the PDF file is handed to
								// an external app under a fixed package name.
								m_pgDialog.dismiss();
								
								if (erroMsg.trim().length() > 0) {
									VibraSounds.Play_Fail(m_ctx);
									Alert al = new Alert(m_ctx);
									al.ShowInfoAlert("Atenção", erroMsg, "OK");
								}
								else {
									String packageName = "com.happy2print.premium";
									Funcoes.void_SendPDF2App((Activity)m_ctx, packageName, pdfFileName);
								}
							}
						});
						
						
						imPDF.ImprimeFatura(tipoGer, numGer, serieGer, 1, tipoGera, numGera, serieGera);
					}
				}
			}
		}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    
	
	/**
	 * Holds the code and display text for each of the twelve option slots. All fields default to
	 * "", so a type that loads no code leaves its slot blank and onPostExecute hides that option.
	 */
	class ResultLoadTiposDesc
	{
		String CodigoVP1 = "";
		String CodigoVP2 = "";
		String CodigoVC1 = "";
		String CodigoVC2 = "";
		String CodigoDVC1 = "";
		String CodigoDVC2 = "";
		String CodigoDVP1 = "";
		String CodigoDVP2 = "";
		String CodigoGuiaRemessa = "";	
		String CodigoVCreditoLoja = "";
		String CodigoVCreditoLojaR = "";
		String CodigoDVCreditoLoja = "";
		
		String DescricaoVP1 = "";
		String DescricaoVP2 = "";
		String DescricaoVC1 = "";
		String DescricaoVC2 = "";
		String DescricaoDVC1 = "";
		String DescricaoDVC2 = "";
		String DescricaoDVP1 = "";
		String DescricaoDVP2 = "";
		String DescricaoGuiaRemessa = "";	
		String DescricaoVCreditoLoja = "";
		String DescricaoVCreditoLojaR = "";		
		String DescricaoDVCreditoLoja = "";
	}
	
	
	/**
	 * Database reads happen in doInBackground off the UI thread; the option widgets are changed
	 * only in onPostExecute, which runs on the UI thread.
	 */
	class LoadDescTipos extends AsyncTask<Void, Void, ResultLoadTiposDesc>
	{		
		protected void onPreExecute () 
		{
			super.onPreExecute();
		}
		
		protected ResultLoadTiposDesc doInBackground(Void... args) 
		{
			// Each type is loaded into a new CTabTipoMov. The display text is the description,
			// with Observa added on a new line in parentheses when it is not blank, so "Venda"
			// with "balcão" becomes "Venda\n(balcão)".
			ResultLoadTiposDesc ret = new ResultLoadTiposDesc();
			
			CTabTipoMov tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaPronto);
			ret.CodigoVP1 = tt.Codigo;
			ret.DescricaoVP1 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoVP1 = tt.Descricao + "\n(" + tt.Observa + ")";
			
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaProntoB);
			ret.CodigoVP2 = tt.Codigo;
			ret.DescricaoVP2 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoVP2 = tt.Descricao + "\n(" + tt.Observa + ")";

			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaCredito);
			ret.CodigoVC1 = tt.Codigo;
			ret.DescricaoVC1 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoVC1 = tt.Descricao + "\n(" + tt.Observa + ")";
			
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaCreditoB);
			ret.CodigoVC2 = tt.Codigo;
			ret.DescricaoVC2 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoVC2 = tt.Descricao + "\n(" + tt.Observa + ")";

			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaPronto);
			ret.CodigoDVP1 = tt.Codigo;
			ret.DescricaoDVP1 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoDVP1 = tt.Descricao + "\n(" + tt.Observa + ")";
			
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaProntoB);
			ret.CodigoDVP2 = tt.Codigo;
			ret.DescricaoDVP2 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoDVP2 = tt.Descricao + "\n(" + tt.Observa + ")";

			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaCredito);
			ret.CodigoDVC1 = tt.Codigo;
			ret.DescricaoDVC1 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoDVC1 = tt.Descricao + "\n(" + tt.Observa + ")";
				
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaCreditoB);
			ret.CodigoDVC2 = tt.Codigo;
			ret.DescricaoDVC2 = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoDVC2 = tt.Descricao + "\n(" + tt.Observa + ")";
			
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.GuiaRemessa);
			ret.CodigoGuiaRemessa = tt.Codigo;	
			ret.DescricaoGuiaRemessa = tt.Descricao;	
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoGuiaRemessa = tt.Descricao + "\n("+ tt.Observa+ ")";	
			
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorVCreditoLoja);
			ret.CodigoVCreditoLoja = tt.Codigo;	
			ret.DescricaoVCreditoLoja = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoVCreditoLoja = tt.Descricao + "\n(" + tt.Observa + ")";	
			
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorVCreditoLojaR);
			ret.CodigoVCreditoLojaR = tt.Codigo;	
			ret.DescricaoVCreditoLojaR = tt.Descricao;	
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoVCreditoLojaR = tt.Descricao + "\n(" + tt.Observa + ")";
			
			tt = new CTabTipoMov();
			tt.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorDVCreditoLoja);
			ret.CodigoDVCreditoLoja = tt.Codigo;		
			ret.DescricaoDVCreditoLoja = tt.Descricao;
			if (tt.Observa.trim().length() > 0)
				ret.DescricaoDVCreditoLoja = tt.Descricao + "\n(" + tt.Observa + ")";
			
		
			return ret;
		}
		
		protected void onPostExecute(ResultLoadTiposDesc ret) 
		{
			// An empty default means no option is pre-checked when no type has been saved yet.
			// Each option with a non-blank code is shown as "code-description" and checked when
			// its code equals the saved one; a blank code sets it to GONE.
			String sUlt = SaveSettings.getStringSetting(m_ctx, MainMod.WS_Service_SQLDataBase + "UltTipoFac", "");

			if (ret.CodigoVP1.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoVP1))
					optVendaPronto1.setChecked(true);
				
				optVendaPronto1.setVisibility(View.VISIBLE);
				optVendaPronto1.setText(ret.CodigoVP1 + "-" + ret.DescricaoVP1);
			}
			else
				optVendaPronto1.setVisibility(View.GONE);

			if (ret.CodigoVP2.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoVP2))
					optVendaPronto2.setChecked(true);
				
				optVendaPronto2.setVisibility(View.VISIBLE);
				optVendaPronto2.setText(ret.CodigoVP2 + "-" + ret.DescricaoVP2);
			}
			else
				optVendaPronto2.setVisibility(View.GONE);

			if (ret.CodigoVC1.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoVC1))
					optVendaCredito1.setChecked(true);
				
				optVendaCredito1.setVisibility(View.VISIBLE);
				optVendaCredito1.setText(ret.CodigoVC1 + "-" + ret.DescricaoVC1);
			}
			else
				optVendaCredito1.setVisibility(View.GONE);

			if (ret.CodigoVC2.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoVC2))
					optVendaCredito2.setChecked(true);
				
				optVendaCredito2.setVisibility(View.VISIBLE);
				optVendaCredito2.setText(ret.CodigoVC2 + "-" + ret.DescricaoVC2);
			}
			else
				optVendaCredito2.setVisibility(View.GONE);

			if (ret.CodigoDVP1.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoDVP1))
					optDevVendaPronto1.setChecked(true);
				
				optDevVendaPronto1.setVisibility(View.VISIBLE);
				optDevVendaPronto1.setText(ret.CodigoDVP1 + "-" + ret.DescricaoDVP1);
			}
			else
				optDevVendaPronto1.setVisibility(View.GONE);
			
			if (ret.CodigoDVP2.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoDVP2))
					optDevVendaPronto2.setChecked(true);
				
				optDevVendaPronto2.setVisibility(View.VISIBLE);
				optDevVendaPronto2.setText(ret.CodigoDVP2 + "-" + ret.DescricaoDVP2);
			}
			else
				optDevVendaPronto2.setVisibility(View.GONE);

			if (ret.CodigoDVC1.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoDVC1))
					optDevVendaCredito1.setChecked(true);
				
				optDevVendaCredito1.setVisibility(View.VISIBLE);
				optDevVendaCredito1.setText(ret.CodigoDVC1 + "-" + ret.DescricaoDVC1);
			}
			else
				optDevVendaCredito1.setVisibility(View.GONE);
			
			if (ret.CodigoDVC2.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoDVC2))
					optDevVendaCredito2.setChecked(true);

				optDevVendaCredito2.setVisibility(View.VISIBLE);
				optDevVendaCredito2.setText(ret.CodigoDVC2 + "-" + ret.DescricaoDVC2);
			}
			else
				optDevVendaCredito2.setVisibility(View.GONE);
			
			if (ret.CodigoGuiaRemessa.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoGuiaRemessa))
					optGuiaRemessa.setChecked(true);

				optGuiaRemessa.setVisibility(View.VISIBLE);
				optGuiaRemessa.setText(ret.CodigoGuiaRemessa + "-" + ret.DescricaoGuiaRemessa);
			}
			else
				optGuiaRemessa.setVisibility(View.GONE);
			
			
			if (ret.CodigoVCreditoLoja.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoVCreditoLoja))
					optVendedorVCreditoLoja.setChecked(true);

				optVendedorVCreditoLoja.setVisibility(View.VISIBLE);
				optVendedorVCreditoLoja.setText(ret.CodigoVCreditoLoja + "-" + ret.DescricaoVCreditoLoja);
			}
			else
				optVendedorVCreditoLoja.setVisibility(View.GONE);
			
			if (ret.CodigoVCreditoLojaR.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoVCreditoLojaR))
					optVendedorVCreditoLojaR.setChecked(true);

				optVendedorVCreditoLojaR.setVisibility(View.VISIBLE);
				optVendedorVCreditoLojaR.setText(ret.CodigoVCreditoLojaR + "-" + ret.DescricaoVCreditoLojaR);
			}
			else
				optVendedorVCreditoLojaR.setVisibility(View.GONE);
			

			if (ret.CodigoDVCreditoLoja.trim().length() > 0) {
				if (sUlt.equals(ret.CodigoDVCreditoLoja))
					optVendedorDVCreditoLoja.setChecked(true);

				optVendedorDVCreditoLoja.setVisibility(View.VISIBLE);
				optVendedorDVCreditoLoja.setText(ret.CodigoDVCreditoLoja + "-" + ret.DescricaoDVCreditoLoja);
			}
			else
				optVendedorDVCreditoLoja.setVisibility(View.GONE);
			
			super.onPostExecute(ret);
		}
	}
	
	
	//Impressão Pdf
	ProgressDialog m_pgDialog;
}
