/*
 * Lists client receipts that have not yet been sent to the server and offers add, cancel, print
 * and close actions on them. onCreate sets up the columns and a parameterised query over the two
 * configured receipt types and their discount types, then starts the list load behind a progress
 * dialog. Cancelling goes through DelDoc and marks the row locally, and printing either builds a
 * PDF and hands it to an external app or prints over Bluetooth. The add button opens
 * frmRecibos_Ins for a result, and onActivityResult reloads the list and, when a receipt was
 * generated and the configuration asks for it, prints it as a PDF at once.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmRecibos extends Activity {
	ListViewManager m_lvwLista;
	EButton m_butAdicionar;
	EButton m_butEliminar;
	EButton m_butImprimir;
	EButton m_butFechar;
	boolean bigscr;
	ProgressDialog m_pgdialog;
	/**
	 * Holds this activity; it is cast back to Activity for helpers that need one.
	 */
	Context m_ctx;

	/**
	 * The bundle is empty because this screen takes no parameters.
	 */
	public static Intent GetBaseIntent(Context pcontext){
        Intent oint =new Intent(pcontext, frmRecibos.class);
        Bundle obundle=new Bundle();
        oint.putExtras(obundle);
        return oint;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;
		this.setTitle("Recibos de Clientes");
		bigscr=Funcoes.boolean_IsBigDisplay();
		this.setContentView(R.layout.frmrecibos);
		getIntent().getExtras();
		m_butAdicionar=(EButton)findViewById(R.id.frmRecibos_butAdicionar);
		m_butAdicionar._setAutoResizeImgs(false);
		m_butAdicionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			  Intent ointent=frmRecibos_Ins.GetBaseIntent(m_ctx);
			  // onActivityResult reloads the list for any request or result code, so a receipt
			  // created here shows up on return.
			  frmRecibos.this.startActivityForResult(ointent,MainMod.FRMRECIBOS_INS);	
			}
		});
		m_butEliminar=(EButton)findViewById(R.id.frmRecibos_butEliminar);
		m_butEliminar._setAutoResizeImgs(false);
		m_butEliminar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    Alert oalert;
			    // An EliRecibos value of 0 blocks deletion; the checks then run in order: records
			    // exist, a row is selected, and that row is not already cancelled.
			    if (MainMod.config_ExportVendedores.EliRecibos==0){
			    	oalert=new Alert(m_ctx);
			    	oalert.ShowInfoAlert("Eliminação de Documentos", "Não dispõe de permissões para eliminar recibos!", "Ok");
			    	return;
			    }
			    if(m_lvwLista._getRecordCount()<=0){
					oalert=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					oalert.ShowInfoAlert("Atenção", "Não tem registos para eliminar", "OK");
					return;
				}
			    if(m_lvwLista._getSelectedRecordIndex()<0){
			    	oalert=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
			    	oalert.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para eliminar!", "OK");
			    	return;
			    }
			    // An Estado value of "A" marks a cancelled document, and the same test guards
			    // printing below.
			    if(m_lvwLista._getStringColumnValue("Estado").equals("A")){
			        oalert=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
				    oalert.ShowInfoAlert("Atenção", "Este documento já foi anulado!", "OK");
				    return;
			    }else{
			    	// The index is captured now so the callback updates the row that was selected
			    	// when the delete was requested.
			    	final int finalpos=m_lvwLista._getSelectedRecordIndex();
			        DelDoc odeldoc=new DelDoc(m_ctx);
				    odeldoc.DeleteDoc("CL", m_lvwLista._getStringColumnValue("Tipo"), m_lvwLista._getStringColumnValue("Numero"), m_lvwLista._getStringColumnValue("Ano"),0);
				    odeldoc.setOnDeleteCompletedListener(new DelDoc.onDeleteCompletedListener() {
						
						@Override
						public void onDeleteCompleted(boolean resultok,String ptipo,String pnumdoc,String pano) {
						   if(resultok){
							   // On success only the in-memory row is changed to "A" and redrawn
							   // in red; the list is not reloaded.
							   m_lvwLista._setColumnValue(finalpos, "Estado", "A");
							   MainMod.PoeEliminadosAVermelho(finalpos, m_lvwLista, "Estado", "Descricao");
						   }
							
						}
					});
			    }
			}
		});
		m_butImprimir=(EButton)findViewById(R.id.frmRecibos_butImprimir);
		m_butImprimir._setAutoResizeImgs(false);
		m_butImprimir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    Alert oalert;
				if(m_lvwLista._getRecordCount()<=0){
					oalert=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					oalert.ShowInfoAlert("Atenção", "Não tem registos para imprimir", "OK");
					return;
				}
			    if(m_lvwLista._getSelectedRecordIndex()<0){
			    	oalert=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
			    	oalert.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para imprimir!", "OK");
			    	return;
			    }
			    if(m_lvwLista._getStringColumnValue("Estado").equals("A")){
			        oalert=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
				    oalert.ShowInfoAlert("Atenção", "Não pode imprimir documentos anulados!", "OK");
				    return;
			    }
			    String mtipo=m_lvwLista._getStringColumnValue("Tipo");
			    String mnumero=m_lvwLista._getStringColumnValue("Numero");
			    String mano=m_lvwLista._getStringColumnValue("Ano");
			    
			    // The query also lists the discount types linked to each receipt type, and those
			    // rows are refused here; only the two receipt types themselves print.
			    if((!mtipo.equals(MainMod.config_ExportVendedores.CredCli))&&(!mtipo.equals(MainMod.config_ExportVendedores.CredCliB))){
			    	oalert=new Alert(m_ctx);
			    	oalert.ShowInfoAlert("Atenção", "Não pode imprimir o documento de Desconto de Pronto Pagamento!", "OK");
			    	return;
			    }
			    // The dialog is shown before the branch: each print callback dismisses it, and
			    // when Bluetooth is off it is passed to TostaBluetooth instead.
			    m_pgdialog=ProgressDialog.show(m_ctx, "Aguarde por Favor !", "", true);
			    // With the PDF printer model the PDF file name is handed to an external app by
			    // package name; any other model prints directly, but only after Bluetooth is
			    // confirmed enabled.
			    if(MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
					ImprimePDF oprint=new ImprimePDF(m_ctx,m_pgdialog);
					oprint.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						@Override
						public void onImprimiu(String perrormsg, String pfileName) {
							m_pgdialog.dismiss();
							if (perrormsg.trim().length()>0){
								VibraSounds.Play_Fail(m_ctx);
								Alert oalert=new Alert(m_ctx);
								oalert.ShowInfoAlert("Atenção", perrormsg, "OK");
							}else{
								 Funcoes.void_SendPDF2App((Activity)m_ctx,"com.happy2print.premium",pfileName);
							}
						}
					});	

					oprint.ImprimeRecibo(mtipo, mnumero, mano, 0);
			    }else{	
			       if(Funcoes.CheckBluetoothEnabled((Activity)m_ctx)){
				    ImprimeDocs odocs=new ImprimeDocs(m_ctx,m_pgdialog);
				    odocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
						@Override
						public void onImprimiu(String perrormsg) {
							m_pgdialog.dismiss();
							if (perrormsg.trim().length()>0){
								VibraSounds.Play_Fail(m_ctx);
								Alert oalert=new Alert(m_ctx);
								oalert.ShowInfoAlert("Atenção", perrormsg, "OK");
							}
						}
					});
					odocs.ImprimeRecibo(mtipo, mnumero, mano, 0);
			     }else{
			    	 Funcoes.TostaBluetooth(m_ctx,m_pgdialog);
			     }
		     }           
			}
		});
		m_butFechar=(EButton)findViewById(R.id.frmRecibos_butFechar);
		m_butFechar._setAutoResizeImgs(false);
		m_butFechar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			  finish();	
			}
		});
		m_lvwLista=(ListViewManager)findViewById(R.id.frmRecibos_lvwLista);
		// Big displays use text size 20 and rows 50 high, others 15 and 40, with a header height
		// of 50 in both cases.
		m_lvwLista._setCabHeight(50);
		if(bigscr){
		    m_lvwLista._setTextSize(20);
		    m_lvwLista._setRowHeight(50);
		}else{
			m_lvwLista._setTextSize(15);
		    m_lvwLista._setRowHeight(40);
		}
		ListViewColumn ocol=null;
		// NumRegisto and Estado are given width 0; NumRegisto serves as the record ID and sort
		// key, and Estado drives the cancelled checks and red colouring.
		ocol=new ListViewColumn("NumRegisto", "NR",0,0,4, "",0);
		m_lvwLista._addColumn(ocol);
		ocol=new ListViewColumn("Codigo", "Cliente",150,0,0, "",0);
		m_lvwLista._addColumn(ocol);
		ocol=new ListViewColumn("Descricao", "Nome",350,0,0, "",0);
		m_lvwLista._addColumn(ocol);
		ocol=new ListViewColumn("Tipo", "Tipo",80,0,0, "",0);
		m_lvwLista._addColumn(ocol);
		ocol=new ListViewColumn("Numero", "Número",100,0,0, "",0);
		m_lvwLista._addColumn(ocol);
		ocol=new ListViewColumn("Ano", "Ano",100,0,0, "",0);
		m_lvwLista._addColumn(ocol);
		ocol=new ListViewColumn("Data", "Data",120,0,1, "",0);
		m_lvwLista._addColumn(ocol);
		// The total is formatted with the configured number of decimal places.
		ocol=new ListViewColumn("TotalDoc", "Total",120,1,2, "",MainMod.config_ParamGeral.CasaDec);
		m_lvwLista._addColumn(ocol);
		ocol=new ListViewColumn("Estado", "Estado",0,0,0, "",0);
		m_lvwLista._addColumn(ocol);
		m_lvwLista._setPermanentSelector(true);
		m_lvwLista._setFieldForRecordID("NumRegisto");
		//Sort
		 m_lvwLista._setSorted(true);
		 m_lvwLista._setSortkey("NumRegisto");
		 m_lvwLista._setCheckBoxes(false);
		m_lvwLista._setDbName(MainMod.DB_EmpresaName);
		// Both receipt types are loaded so that their Codigo and TipoDesconto values can fill the
		// query's four placeholders in order: receipt A, receipt B, discount A, discount B.
		CTabTipoMov oTipoDoc=new CTabTipoMov();
		oTipoDoc.LoadDB(m_ctx, MainMod.config_ExportVendedores.CredCli);
		CTabTipoMov oTipoDocB=new CTabTipoMov();
		oTipoDocB.LoadDB(m_ctx, MainMod.config_ExportVendedores.CredCliB);
		// ifnull treats a missing RegistoServer like 0, so only records not yet sent to the server
		// appear, newest first.
		m_lvwLista._setSQLStatement("Select NumRegisto,Codigo,Descricao,Tipo,Numero,Ano,Data,TotalDoc,Estado "+
	                                " From MovCliente "+
	                                " Where (MovCliente.Tipo=? or MovCliente.Tipo=? or MovCliente.Tipo=? or MovCliente.Tipo=?) and ifnull(MovCliente.RegistoServer,0)=0 "+
	                                " Order by NumRegisto Desc");
		m_lvwLista._setSQLWherePars(new String[]{oTipoDoc.Codigo,oTipoDocB.Codigo,oTipoDoc.TipoDesconto,oTipoDocB.TipoDesconto});
		m_lvwLista._Load();
		m_pgdialog=ProgressDialog.show(m_ctx, "Aguarde por Favor!", "", true);
		// When loading ends the dialog is closed and every cancelled row is coloured red, passing
		// -1 rather than the single row index used by the cancel callback.
		m_lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int total) {
			   m_pgdialog.dismiss();
			   MainMod.PoeEliminadosAVermelho(-1, m_lvwLista, "Estado", "Descricao");
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   m_lvwLista._Load();
	   if(data!=null){
			Bundle extras=data.getExtras();
		    if(extras!=null){ 
		    	// The TipoGerado key is taken as the sign that the child screen created a
		    	// document; NumGerado and AnoGerado are read alongside it.
		    	if(extras.containsKey("TipoGerado")){
		    	    String mnumero=extras.getString("NumGerado");
		    	    String mtipo=extras.getString("TipoGerado");
		    	    String mano=extras.getString("AnoGerado");
		    	    //Config Params
		    	    //Ver aqui a possibilidade de imprimir logo
				    if((MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument)&&(MainMod.config_ImpRecibo==1)){
						m_pgdialog=ProgressDialog.show(m_ctx, "Imprimindo !", "", true);
						ImprimePDF oprint=new ImprimePDF(m_ctx,m_pgdialog);
						oprint.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
							@Override
							public void onImprimiu(String perrormsg, String pfileName) {
								m_pgdialog.dismiss();
								if (perrormsg.trim().length()>0){
									VibraSounds.Play_Fail(m_ctx);
									Alert oalert=new Alert(m_ctx);
									oalert.ShowInfoAlert("Atenção", perrormsg, "OK");
								}else{
								    Funcoes.void_SendPDF2App((Activity)m_ctx,"com.happy2print.premium",pfileName);
								}
							}
						});	
						oprint.ImprimeRecibo(mtipo,mnumero,mano,1);
				    }
		    	 }
		     }
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
}
