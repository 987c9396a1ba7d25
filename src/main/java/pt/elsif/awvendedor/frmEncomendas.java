/*
 * Shows customer orders from the company database and lets the user add, edit, delete and print
 * them. The list combines numbered orders from MovEnc with open order lines in movenclin that have
 * no Numero or IDEnc yet. CarregaEncomendas rebuilds the SQL from the search text, the selected
 * client and the situation key, then reloads the list. The search button, the situation selector,
 * the client picker, the initial load and every return from frmEncomendas1 all call it again. Add
 * and edit open frmEncomendas1 for a result. Delete goes through Doc for open rows or DelDoc for
 * numbered ones, and printing uses either ImprimePDF or ImprimeDocs; these flows share the
 * m_dlg_aguarde progress dialog.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmEncomendas extends Activity {
	Context m_ctx;

	ListViewManager lvwLista;
	EButton butImprimir, butAlterar, butAdicionar,
			butEliminar, butCancelar, butFechar;
	EImageButton butPesquisa;
	Edata edatDataPedido, edatDataEntrega;
	EMaisMenos eintDiasParaEntrega;
	ETextBox txtPesquisa;
	Esel eselSituacaoEncomenda;
	/**
	 * Set once in onCreate; it picks the tablet or phone layout and the list's header, text and
	 * row sizes (50/20/50 versus 30/16/30).
	 */
	boolean bigscr;
	CTabPesqClientes ctabCliente;
	
	/**
	 * Holds the most recently shown progress dialog. The delete and print callbacks dismiss
	 * whichever instance this field holds when they run.
	 */
	ProgressDialog m_dlg_aguarde;

	boolean m_firstLoad = true;

	/**
	 * Set by the delete handler before the confirmation alert; the alert's "yes" branch deletes
	 * through this object.
	 */
	Doc m_documento;
	/**
	 * Puts an empty Bundle into the extras, so getExtras in onCreate gets a bundle rather than
	 * null when the activity is started through this intent.
	 */
	public static Intent GetBaseIntent(Context ctx){
		Intent intent = new Intent( ctx, frmEncomendas.class );
		Bundle b = new Bundle();
		intent.putExtras( b );
		return intent;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The activity itself; listeners, alerts and the nested task use it as their context.
		m_ctx = this;
		setTitle("Encomendas de Clientes");
		bigscr = Funcoes.boolean_IsBigDisplay();
		if(bigscr){
			setContentView(R.layout.frmencomendas_tab); 		
		}else{
			setContentView(R.layout.frmencomendas);
		}
			
		this.getIntent().getExtras();
		edatDataEntrega = (Edata)findViewById(R.id.frmencomendas_edatDataParaEntrega);
		edatDataEntrega._setDataNow();
		edatDataPedido = (Edata)findViewById(R.id.frmencomendas_edatDataPedido);
		edatDataPedido._setDataNow();
		eintDiasParaEntrega = (EMaisMenos)findViewById(R.id.frmencomendas_eintDiasParaEntrega);
		// A minimum of 0 keeps the delivery date computed below from falling before the order
		// date.
		eintDiasParaEntrega._setMinMax(0, Integer.MAX_VALUE);
		eintDiasParaEntrega.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {
			
			@Override
			public void onMaisMenos(double NewValue, boolean obrigatorio,
					boolean extra) {
				// Adds the counter value in days to the order date and writes the result into the
				// delivery date. For example, a counter of 3 sets the delivery date to three days
				// after the order date.
				GregorianCalendar dataentrega = Funcoes.gregoriancalendar_DateAdd("d", (int) NewValue, edatDataPedido._getDataAMD());
				edatDataEntrega._setDataAMD(Funcoes.string_GetAMDFromCalendar(dataentrega));
			}
		});
		
		txtPesquisa= (ETextBox)findViewById(R.id.frmencomendas_txtPesquisa);
		
		butPesquisa = (EImageButton)findViewById(R.id.frmencomendas_butPesquisa);
		butPesquisa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CarregaEncomendas();
			}
		});
		
		eselSituacaoEncomenda= (Esel)findViewById(R.id.frmencomendas_eselSituacaoEncomenda);
		eselSituacaoEncomenda._setLista(MainMod.Lista_SituacaoEncomenda);
		// "T" is the key CarregaEncomendas treats as no situation filter; it also adds the union
		// of open lines.
		eselSituacaoEncomenda._setChave("T");
		eselSituacaoEncomenda._setTitle("Situação de Encomenda", false);
		eselSituacaoEncomenda.setOnClicouListener(new Esel.onClicouListener() {
			
			@Override
			public void onClicou(Esel.Record record) {
				CarregaEncomendas();
			}
		});
		
		lvwLista = (ListViewManager)findViewById(R.id.frmEncomendas_lvwLista);
		if(bigscr){
			lvwLista._setCabHeight(50);
			lvwLista._setTextSize(20);
			lvwLista._setRowHeight(50);
		}else{
			lvwLista._setCabHeight(30);
			lvwLista._setTextSize(16);
			lvwLista._setRowHeight(30);
		}

		// NumRegisto is used below as the record id and the sort key. Rows from the open-lines
		// part of the query carry 0 in this column.
		ListViewColumn lvc_NomeFicheiro = new ListViewColumn("NumRegisto",
				"NR", 0, 0, 4, "", 0);
		lvwLista._addColumn(lvc_NomeFicheiro);

		ListViewColumn lvc_Tipo = new ListViewColumn("Tipo", "Tipo", 0, 0,
				0, "", 0);
		lvwLista._addColumn(lvc_Tipo);
		
		ListViewColumn lvc_Numero = new ListViewColumn("Numero", "Número", 130, 0,
				0, "", 0);
		lvwLista._addColumn(lvc_Numero);

		ListViewColumn lvc_Data = new ListViewColumn("Data", "Data Ped.", 140, 0,
				1, "", 0);
		lvwLista._addColumn(lvc_Data);

		ListViewColumn lvc_Codigo = new ListViewColumn("Codigo", "Cliente", 150, 0,
				0, "", 0);		
		lvwLista._addColumn(lvc_Codigo);

		ListViewColumn lvc_Descricao = new ListViewColumn("Descricao", "Nome", 350, 0,
				0, "", 0); 
		lvwLista._addColumn(lvc_Descricao);

		
		ListViewColumn lvc_DataPrevEntrega = new ListViewColumn("DataPrevEntrega", "Data Ent.",
				130, 0, 1, "", 0); 
		lvwLista._addColumn(lvc_DataPrevEntrega);
		
		ListViewColumn lvc_TotalDoc = new ListViewColumn("TotalDoc", "Total", 
				120, 1, 2, "", MainMod.config_ParamGeral.CasaDec); 
		lvwLista._addColumn(lvc_TotalDoc);


		ListViewColumn lvc_Situacao = new ListViewColumn("Situacao", "Situacao", 150, 0,
				3, MainMod.Lista_SituacaoEncomenda, 0);
		lvc_Situacao.paddingLeft = 10;
		lvwLista._addColumn(lvc_Situacao);
		
		ListViewColumn lvc_Anulado = new ListViewColumn("Estado", "Estado Anulação", 200, 0,
				3, MainMod.Lista_EstadoDoc, 0);
		lvwLista._addColumn(lvc_Anulado);		

		lvwLista._setPermanentSelector(true);
		// Selection and record lookups use NumRegisto, so every open-line row shares the id 0.
		lvwLista._setFieldForRecordID("NumRegisto");

		lvwLista._setSorted(true);
		lvwLista._setSortkey("NumRegisto");
		lvwLista._setCheckBoxes(false);
		lvwLista._setDbName(MainMod.DB_EmpresaName);

		butAdicionar = (EButton) this.findViewById(R.id.frmEncomendas_butAdicionar);

		butAdicionar._setAutoResizeImgs(false);
		butAdicionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loads the movement type configured in config_ExportVendedores.Encomenda. A blank
				// Codigo means no type is configured, and the add is refused.
				CTabTipoMov config_tipomov = new CTabTipoMov();
				config_tipomov.LoadDB(m_ctx, MainMod.config_ExportVendedores.Encomenda); 
				if(config_tipomov.Codigo.trim().length()==0){
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou o tipo de movimento!", "Ok").show();
					return; //sai se não selecionou o tipo de movimento
				}
								
				// The checks run in a fixed order: movement type, client, blocked client, order
				// date, then the document series for that date. The first check that fails stops
				// the add before frmEncomendas1 is opened.
				if (ctabCliente._getConteudo().Codigo.trim().length()==0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou o cliente!", "Ok").show();
					return; //sai se não selecionou o cliente
				}
								
				//valida se  cliente está bloqueado
				if (FuncoesWEuroGest.isClienteBloqueadoEncomendas(m_ctx, ctabCliente._getConteudo().Codigo, true)) {
					return;
				}
				
				//valida as datas da encomenda
				RetDiversos VerifData = FuncoesWEuroGest.VerDatas(edatDataPedido._getDataAMD());
				if (VerifData.boolResult == false) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", VerifData.retMsg, "Ok").show();
					return;
				}				
				
				//valida as datas da serie do tipo de documento
				FuncoesWEuroGest_Val_Msg_RET VerifSeried = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx,config_tipomov.Codigo,edatDataPedido._getDataAMD(),false);
				if (VerifSeried.blnRet == false) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", VerifSeried.Msg, "Ok").show();
					return;
				}				
				// A new order passes an empty string as the last argument, where edit passes the
				// row's HoraPrevEntrega.
				Intent intent = frmEncomendas1.GetBaseIntent(m_ctx, ctabCliente._getConteudo().Codigo,config_tipomov.Codigo,edatDataPedido._getDataAMD(),edatDataEntrega._getDataAMD(),"");
				startActivityForResult(intent, MainMod.FRMENCOMENDAS1);
			}
		});
		
		butAlterar = (EButton) this.findViewById(R.id.frmEncomendas_butAlterar);

		butAlterar._setAutoResizeImgs(false);
		butAlterar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A null Tipo is how this handler detects that no row is selected.
				String tipo = lvwLista._getStringColumnValue("Tipo");
				if (tipo == null) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhum registo para alterar !", "Ok").show();
					return;

				} else {
					String numero = lvwLista._getStringColumnValue("Numero");
					String data = lvwLista._getStringColumnValue("DataPrevEntrega");
					String dataDoc = lvwLista._getStringColumnValue("Data");
					String horaentrega = lvwLista._getStringColumnValue("HoraPrevEntrega");
					String Codigo = lvwLista._getStringColumnValue("Codigo");
					
					// Only rows with an empty Numero can be edited, which means the open-line rows
					// from the union. A numbered order from MovEnc is rejected here.
					if(numero.trim().length()>0){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode alterar encomendas que não estejam em Aberto !", "Ok").show();
						return;
					}
					

					// The open lines are identified by client, type, order date, delivery date and
					// hour taken from the selected row. For union rows, DataPrevEntrega equals
					// movenclin.Data.
					Intent intent = frmEncomendas1.GetBaseIntent(m_ctx,Codigo,tipo,dataDoc,data,horaentrega);
					startActivityForResult(intent, MainMod.FRMENCOMENDAS1);

				}
			}
		});

		
		butEliminar = (EButton) this.findViewById(R.id.frmEncomendas_butEliminar);

		butEliminar._setAutoResizeImgs(false);
		butEliminar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//
				// valida permissoes para eliminar encomendas
				// 
				if (MainMod.config_ExportVendedores.EliEncomendas == 0) {					
					new Alert(m_ctx).ShowInfoAlert("Eliminação de Encomendas", "Não dispõe de permissões para eliminar encomendas!", "Ok");
					return;
				}
				String tipo = lvwLista._getStringColumnValue("Tipo");
				if (tipo == null) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhum registo para eliminar !", "Ok").show();
					return;
				} else {					
					lvwLista._getStringColumnValue("Numero");
					String data = lvwLista._getStringColumnValue("DataPrevEntrega");
					String ClienteID = lvwLista._getStringColumnValue("Codigo");

					CTabClientes ctabCliente = new CTabClientes();
					ctabCliente.LoadDB(m_ctx, ClienteID);
					CTabTipoMov ctabTipo = new CTabTipoMov();
					ctabTipo.LoadDB(m_ctx,tipo);
					// The Doc is built from the row's type, delivery date and client, then loaded
					// with the "E" mode before the user confirms.
					m_documento = new Doc(ctabTipo, data, ctabCliente);
					m_documento.LoadDoc(m_ctx,"E");
					
					// After a local delete, the list is reloaded and the progress dialog opened in
					// the "yes" branch is dismissed.
					m_documento.setOnDeleteListener(new Doc.onDeleteListener() {
						
						@Override
						public void onDelete(boolean Success, boolean local,
								long NrRegWeb) {
							CarregaEncomendas();
							m_dlg_aguarde.dismiss();
						}
					});				
					Alert alert = new Alert(m_ctx);
					alert.Show2ButtonAlert("Eliminar Encomenda",
							"Tem a certeza que quer eliminar a encomenda ?",
							"Sim", "Não");
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context ctx, int ButtonID,
								String extra, String value1, String value2) {

							// ButtonID 1 is "Sim" (yes) and 0 is "Não" (no); "no" does nothing.
							switch (ButtonID) {
							case 0: // nao
								break;
							case 1: // sim 
								// An empty Numero means an open row, which is deleted locally
								// through m_documento with a progress dialog. Otherwise DelDoc
								// deletes the numbered order of kind "EC", passing type, number
								// and the first four characters of Data as the year. For example,
								// "20240315" gives "2024".
								if(lvwLista._getStringColumnValue("Numero").equals("")){
								m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Encomenda", true); 
								m_documento.Delete(m_ctx,0L,"E");
								}else{
								DelDoc dDoc= new DelDoc(m_ctx);
								dDoc.DeleteDoc("EC",lvwLista._getStringColumnValue("Tipo"),lvwLista._getStringColumnValue("Numero"),lvwLista._getStringColumnValue("Data").substring(0, 4),0);									
								dDoc.setOnDeleteCompletedListener(new DelDoc.onDeleteCompletedListener() {									 
									// In the DelDoc branch no progress dialog is opened;
									// completion only reloads the list.
									@Override public void onDeleteCompleted(boolean succcess, String Code, String Global, String Filial) { CarregaEncomendas(); } });
								}			
								break;
							}
						}
					});					
				}
			}
		});			
		
		butImprimir = (EButton) this.findViewById(R.id.frmEncomendas_butImprimir);

		butImprimir._setAutoResizeImgs(false);
		butImprimir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A negative index means nothing is selected. The null Tipo check below covers the
				// case where a row is selected but has no type.
				if (lvwLista._getSelectedRecordIndex() < 0) {
					Toast.makeText(m_ctx, "Não existe nunhuma encomenda selecionada para imprimir!",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					String TipoDoc = lvwLista._getStringColumnValue("Tipo");
					if (TipoDoc == null) {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhum registo para imprimir !", "Ok").show();
						return;
					} else {
						String DocNum = lvwLista._getStringColumnValue("Numero");
						// Open rows have no number, so they cannot be printed; rows whose Estado
						// is "A" are refused as well.
						if(DocNum.trim().length()==0){
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode imprimir encomendas em aberto!", "OK");
							return;
						}
						
						if(lvwLista._getStringColumnValue("Estado").equals("A")){
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode imprimir encomendas anuladas!", "OK");
							return;
						}						
						
						// The year is taken as the first four characters of the order date, the
						// same way the delete handler takes it.
						String Ano = lvwLista._getStringColumnValue("Data").substring(0, 4);
						
						m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Imprimindo", true);
						// The printer model decides the route. The PDF model builds a file and
						// hands it to another app with Funcoes.void_SendPDF2App; any other model
						// prints over Bluetooth.
						if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument){
							ImprimePDF pdfObj = new ImprimePDF(m_ctx, m_dlg_aguarde);
							pdfObj.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
								
								@Override
								public void onImprimiu(String erro, String FicheiroPdf) {
									m_dlg_aguarde.dismiss();
									// A non-empty error text stops the flow after the dialog is
									// dismissed, so no file is sent.
									if(erro.trim().length()>0){
										VibraSounds.Play_Fail(m_ctx);
										new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "OK");
										return;
									}
									Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", FicheiroPdf);
								}
							});
							pdfObj.ImprimeEncomenda(TipoDoc, DocNum, Ano, 0);
							
						}else{
							// If Bluetooth is off, the progress dialog already shown is handed to
							// Funcoes.TostaBluetooth and printing does not start.
							if (!Funcoes.CheckBluetoothEnabled((Activity) m_ctx)){
								Funcoes.TostaBluetooth(m_ctx,m_dlg_aguarde);
								return;
							}
							ImprimeDocs docs = new ImprimeDocs(m_ctx, m_dlg_aguarde);
							docs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
								
								@Override
								public void onImprimiu(String erro) {
									m_dlg_aguarde.dismiss();
								}
							});
							docs.ImprimeEncomenda(TipoDoc, DocNum, Ano, 0);
							
						}
					}
				}
			}
		});
		
		// Cancela Encomenda
		butCancelar = (EButton) this.findViewById(R.id.frmEncomendas_butCancelarEnc);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		
		butFechar = (EButton) this.findViewById(R.id.frmEncomendas_butFechar);
		butFechar._setAutoResizeImgs(false);
		butFechar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				frmEncomendas.this.finish();
			}
		});
		
		ctabCliente = (CTabPesqClientes)findViewById(R.id.frmencomendas_ctabCliente);
		ctabCliente._Init(frmEncomendas.this.m_ctx, true, true);
		ctabCliente._SetInicialText("Todos os Clientes");
		ctabCliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {

			@Override
			public void onClicou(CTabClientes record) {
				CarregaEncomendas();				
			}

		});

		lvwLista.setOnLoadStartedListener(new ListViewManager.onLoadStartedListener() {

			@Override
			public void onLoadStarted() {
			}
		});

	    lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
		@Override
		public void onLoadFinished(int arg0) {
			// Runs after each reload. Rows are passed to MainMod.PoeEliminadosAVermelho using the
			// Estado and Descricao columns.
			MainMod.PoeEliminadosAVermelho(-1,lvwLista,"Estado","Descricao");
			
			// Only on normal-size screens is the list height fitted to its rows.
			if (MainMod.displaySize == Configuration.SCREENLAYOUT_SIZE_NORMAL) { // medio
				Funcoes.void_setListViewHeightBasedOnChildren(lvwLista._getListView());
			}
		}
	});

	// First load with the defaults set above: today's dates, situation "T" and the client picker's
	// initial state.
	CarregaEncomendas();
		
		super.onCreate(savedInstanceState);
	}

	private void CarregaEncomendas() {
		// The first SELECT reads MovEnc rows whose RegistoServer is null or 0.
		StringBuilder sql = new StringBuilder("Select MovEnc.Situacao as Situacao, MovEnc.NumRegisto as NumRegisto, ");
		sql.append("MovEnc.Tipo as Tipo, MovEnc.Data as Data, MovEnc.IDEnc as IDEnc, MovEnc.Numero as Numero, ");
		sql.append("MovEnc.Codigo as Codigo, MovEnc.Descricao as Descricao, MovEnc.TotalDoc as TotalDoc, ");
		sql.append("MovEnc.DataPrevEntrega as DataPrevEntrega, MovEnc.HoraPrevEntrega as HoraPrevEntrega, ");
		sql.append("MovEnc.Tecnico as Tecnico, MovEnc.Estado as Estado,");
		// Joins delivery date and hour into EntregaOrder so the final ORDER BY sorts by date
		// first, then by hour within the same date.
		sql.append(" MovEnc.DataPrevEntrega || MovEnc.HoraPrevEntrega as EntregaOrder");
		sql.append(" from MovEnc Where  IFNull(MovEnc.RegistoServer,0)=0 ");


		edatDataEntrega._getDataAMD();
		edatDataPedido._getDataAMD();
		
		// aspas duplicadas para os valores inseridos no SQL
		String cliente = ctabCliente._getConteudo().Codigo.replace("'", "''");
		String situacao = eselSituacaoEncomenda._getChave();

		
		String pesquisa = txtPesquisa.getText().toString().replace("'", "''");
		if(pesquisa.trim().length()>0){
			// The search matches name, tax number, both phones, both notes fields, the number, and
			// a composed "Tipo Ano/Numero" text, so a value typed in that form finds the order.
			sql.append(" and ( MovEnc.Descricao Like '%" + pesquisa + "%' or MovEnc.Contribuinte Like '%");
			sql.append(pesquisa+ "%' or MovEnc.Telefone Like '%" + pesquisa + "%' or MovEnc.Telemovel Like '%" + pesquisa + "%'"
							+ "  or MovEnc.Observa Like '%");
			sql.append(pesquisa + "%' or MovEnc.ObservaInt Like '%"+ pesquisa + "%' or MovEnc.Numero Like '%"+ pesquisa);
			sql.append("%'  or MovEnc.Tipo || ' ' || MovEnc.Ano || '/' || MovEnc.Numero Like '%"+ pesquisa + "%') ");
		}
		
		if(cliente.trim().length()>0){
			sql.append(" and MovEnc.Codigo='" + cliente + "'");
		}
		
		// This situation filter is appended to the MovEnc part only, before any UNION.
		if(!situacao.equals("T")){
			sql.append(" and MovEnc.Situacao='" + situacao + "'");
		}
		
		// The open-line rows are added for "T" (all) or "N", and each is labelled with situation
		// and Estado "N". Both SELECTs list 14 columns in the same order. SQLite names result
		// columns after the first SELECT, so Terceiro appears under Codigo.
		if(situacao.equals("T") || situacao.equals("N")){
			sql.append(" union  Select distinct 'N' as Situacao, 0 as NumRegisto, ");
			sql.append("movenclin.[Tipo] as Tipo,movenclin.Data as Data, ");
			sql.append("movenclin.IDEnc as IDEnc, movenclin.Numero as Numero,");
			sql.append("movenclin.Terceiro as Terceiro,Clientes.Descricao as Descricao , ");
			// TotalDoc for an open group is the sum over its lines of Valoriliq minus
			// TotalDesconto plus ValorIva minus ValorIRS.
			sql.append("Sum(movenclin.Valoriliq-movenclin.TotalDesconto+movenclin.ValorIva-movenclin.ValorIRS) as TotalDoc, ");
			sql.append("movenclin.Data as DataPrevEntrega, '' as HoraPrevEntrega,'' as Tecnico, 'N' as Estado, ");
			sql.append("movenclin.Data as EntregaOrder from movenclin Left Outer Join Clientes on ");
			sql.append("Clientes.Codigo=movenclin.Terceiro Where movenclin.Numero='' and idenc='' and IFNull(movenclin.RegistoServer,0)=0 ");
			if(cliente.trim().length()>0){
				// With a client selected, the open lines are also restricted to CliFor 'C'.
				sql.append(" and movenclin.CliFor='C' and movenclin.Terceiro='" + cliente + "'");
			}
			// Produces one row per Tipo, Numero, Data and Terceiro; since Numero is empty here,
			// this means one row per type, date and client.
			sql.append(" Group by Tipo,Numero,Data,Terceiro");
		}
		
		// This ORDER BY applies to the whole compound query, not only to the second SELECT.
		sql.append(" Order By EntregaOrder, MovEnc.NumRegisto ");
		
		lvwLista._setSQLStatement(sql.toString());
		lvwLista._Load();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from frmEncomendas1 reloads the list, whatever the result code.
		if (requestCode == MainMod.FRMENCOMENDAS1) {
			CarregaEncomendas();
			if (data != null) {
				Bundle ext = data.getExtras();
				if (ext != null) {
					// When the edit screen reports a generated document, it is printed here only
					// when the printer model is PDF and config_ImpEncomenda is 1. Otherwise
					// nothing is printed on return.
					if (ext.containsKey("TipoGerado")) {
						String novoDocNum = ext.getString("NumGerado");
						String novoDocTP = ext.getString("TipoGerado");
						String novoDocAno = ext.getString("AnoGerado");
						// imprime doc gerado
						if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
							if (MainMod.config_ImpEncomenda == 1) {
								m_dlg_aguarde = ProgressDialog.show(m_ctx,"Imprimindo !","", true);
								ImprimePDF pdf = new ImprimePDF(m_ctx, m_dlg_aguarde);
								pdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
									
									@Override
									public void onImprimiu(String erro,String FicheiroPdf) {
										m_dlg_aguarde.dismiss();
										if(erro.trim().length()>0){
											VibraSounds.Play_Fail(m_ctx);
											new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "OK");
											return;
										}
										Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", FicheiroPdf);
										
									}
								});
								pdf.ImprimeEncomenda(novoDocTP, novoDocNum, novoDocAno, 1);
	
							}
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Runs a cancellation in the background: onPreExecute validates, doInBackground writes the
	 * reversing lines, and onPostExecute reports an error or reloads the list.
	 */
	private class CancelaEncomenda extends AsyncTask<Void, Void, Integer> {

		String m_idenc;
		/**
		 * Compared in onPreExecute only with 2 and 3; the messages there treat 2 as fully invoiced
		 * and 3 as already cancelled.
		 */
		int m_estadoenc;
		String m_lasterror = "";
		String m_numero;
		
		public CancelaEncomenda(String idenc,int estadoenc, String numero) {
			m_idenc = idenc;
			m_estadoenc = estadoenc;
			m_numero = numero;
		}
		
		@Override
		protected void onPreExecute() {
			Alert alert = new Alert(m_ctx);
			
			// An order without a number or IDEnc is still open and cannot be cancelled. Calling
			// cancel(true) here means AsyncTask will not call onPostExecute, so no reload follows.
			if(m_numero.trim().length()==0 || m_idenc.trim().length()==0){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Não é possível cancelar encomendas em aberto!\nEncerre-a ou anule-a", "OK");
				this.cancel(true);
				return;
			}else{
				if(m_estadoenc==2){
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "A encomenda encontra-se totalmente faturada!", "OK");
					this.cancel(true);
					return;					
				}else if(m_estadoenc==3){
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "A encomenda já foi cancelada!", "OK");
					this.cancel(true);
					return;					
				}
			}
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
	
			Cursor cr = null;
			DB_Empresa EmpresaDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				EmpresaDB.open();
				
				ArrayList<String> args = new ArrayList<String>();
				args.add(m_idenc);
				// Reads every line of the order with RegistoServer null or 0, binding IDEnc as a
				// parameter.
				String sql="Select * from MovEncLin Where IDEnc=? and IFNull(RegistoServer,0)=0 ";
				cr= EmpresaDB.Database().rawQuery(sql,Funcoes.stringarray_ArrayList2Array(args));
				if(cr!=null){
					// insere uma cópia de cada linha com sinal negativo e marcada como cancelada
					while(cr.moveToNext()){
						ContentValues linha = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cr,linha);
						// NumRegisto is removed so the inserted copy does not reuse the original
						// row's key. Sinal and Cancelada are replaced with -1 and 1. For example,
						// an order with three lines gains three negated, cancelled copies, and the
						// original lines are kept.
						linha.remove("NumRegisto");
						linha.remove("Sinal");
						linha.remove("Cancelada");
						
						linha.put("Sinal", -1);
						linha.put("Cancelada", 1);
						
						EmpresaDB.Database().insertOrThrow("MovEncLin", null, linha);
					}
					cr.close();
				}
				// Returns 1 even when no lines match.
				return 1;
	
			} catch (Exception e) {
				// The exception message is kept for onPostExecute, which shows it when the result
				// is negative.
				m_lasterror = e.getMessage();
				return -1;
			} finally {
				// Closes the database whether or not the work failed, but only if it is still
				// open.
				if (EmpresaDB.Database().isOpen()) {
					EmpresaDB.close();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Alert alert = new Alert(m_ctx);
			if(result<0){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", m_lasterror, "OK");
				
			}else{
				
				CarregaEncomendas();
			}
			
			super.onPostExecute(result);
		}
	}
}
