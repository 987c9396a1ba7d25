/*
 * Shows the records of ObrasServicos from the MainMod.DB_ObrasName database in a filterable list
 * and lets the user create, edit, delete or open a selected record, or open the note and machine
 * histories. onCreate picks a layout by screen size, wires every button and defines the list
 * columns, then starts CarregaFiltros; when that background task has filled the responsible
 * filter, it calls CarregaObras for the first load. CarregaObras turns the four filters into a
 * parameterised query, loads the list, then recolours rows and restores the selection when loading
 * finishes. Deletes, searches and returns from the create or movement screens all reload the list
 * by clicking the search button in code.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class frmObras extends Activity {
	
	ImageButton m_butHistNotas;
	ImageButton m_butHistMaquina;
	
	Esel m_eselresponsavel;
	CTabPesqClientes m_cliente;
	CTabPesqDefault m_eselzona;
	
	ETextBox m_txtNumObra;
	
	ImageButton m_butCriaObra;
	ImageButton m_butAlteraObra;
	ImageButton m_butEliminaObra;
	ImageButton m_butSelObra;
	ImageButton m_butLimpaFiltros;
	ImageButton m_butPesquisar;
	
	ListViewManager m_lvwObras;
	
	boolean bigscr = false;
	VerticalScrollView vscv;
	
	Context mctx;
	// ****************************************************************************
	public static Intent GetBaseIntent(Context ctx){
		// Builds an explicit intent for this activity and attaches an empty Bundle as extras, so
		// getExtras() in onCreate has a bundle to return.
		Intent intent = null;
		intent = new Intent(ctx, frmObras.class);
		Bundle savedInstanceState = new Bundle();
		intent.putExtras(savedInstanceState);
		return intent;
	}
	// ****************************************************************************
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the activity as mctx so the anonymous listeners and the async task below can open
		// alerts, databases and intents with it.
		super.onCreate(savedInstanceState);
		mctx = this;
		// **************************************
		// Cabecalho
		setTitle("Notas de Serviço");
		// **************************************
		bigscr = Funcoes.boolean_IsBigDisplay();
		// **************************************
		// PREPARA VISTAS
		// **************************************
		if(MainMod.displaySize==2){
			// Values 2, 0 and 1 of displaySize select the small, medium and large layouts; every
			// findViewById below depends on one of these layouts having been set.
			setContentView(R.layout.frmobras_peq);
		}else if(MainMod.displaySize==0){
			setContentView(R.layout.frmobras_med);
		}else if(MainMod.displaySize==1){
			setContentView(R.layout.frmobras_gra);
		}
		vscv = (VerticalScrollView) findViewById(R.id.frmObras_scrollview1);
		vscv._setScrollableListviews(false);
		// ****************************************************************************
		// **************************************
		// Argumentos
		Bundle parametros;
		parametros = getIntent().getExtras();
		// **************************************
		// **************************************************************
		// BOTAO HISTORICO NOTAS
		m_butHistNotas = (ImageButton) findViewById(R.id.frmObras_butHistNotas);		
		m_butHistNotas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without any service notes, the history screen is not opened; the user gets the
				// fail sound and an alert instead.
				if(!MainMod.TemNotas(mctx)){
					VibraSounds.Play_Fail(mctx);
					Alert a = new Alert(mctx);
					a.ShowInfoAlert("Atenção", "Não existem notas de serviço!", "Ok").show();
					return;
				}
				
				Intent intent = frmObrasMov_Notas_His.GetBaseIntent(mctx);
				// onActivityResult has no branch for this request code, so coming back from the
				// notes history does not reload the list.
				startActivityForResult(intent, MainMod.FRMOBRASMOV_NOTAS_HIS);				
			}
		});
		// ****************************************************************************
		// BOTAO HISTORICO MAQUINA
		m_butHistMaquina = (ImageButton) findViewById(R.id.frmObras_butHistMaquina);
		m_butHistMaquina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Verifica existe ligacao ao servidor
				final VerificaServico ver = new VerificaServico(mctx);
				// The machine history opens only inside this callback, and only when the check
				// succeeded and the service reports itself alive; ver is final so the callback can
				// read isServiceAlive.
				ver.setOnVerifiedListener(new VerificaServico.onVerifiedListener(){
					@Override
					public void onVerified(boolean sucess){
						if(sucess && ver.isServiceAlive){
							String nome_maquina = "";
							String cod_maquina = "";
							// With an empty list both values stay empty strings and the history
							// screen still opens with them.
							if(m_lvwObras._getRecordCount()>0){
								// Maquinax is the alias computed in CarregaObras, so a machine
								// code longer than 12 characters arrives here as 'S/COD'; for
								// example a 13-character code gives nome_maquina 'S/COD'.
								nome_maquina = m_lvwObras._getStringColumnValue(m_lvwObras._getSelectedRecordIndex(), "Maquinax");
								cod_maquina = m_lvwObras._getStringColumnValue(m_lvwObras._getSelectedRecordIndex(), "Codigo");								
							}								
							
							Intent intent = frmHistMaquinas.GetBaseIntent(mctx, cod_maquina, nome_maquina);
							// FRMHISTMAQUINAS
							startActivityForResult(intent, MainMod.FRMHISTMAQUINAS);
							
							return;
						}else{
							Alert a = new Alert(mctx);
							a.ShowInfoAlert("Atenção", "Esta funcionalidade só se encontra disponível quando existe ligação com o servidor.", "Ok").show();
						}
					}
				});
				// Starts the check; the listener has to be registered before this call, as it is
				// above.
				ver.Verifica();							
			}
		});
		// ****************************************************************************
		// FILTRO RESPONSAVEL
		m_eselresponsavel = (Esel) findViewById(R.id.frmObras_eselResponsavel);
		// ****************************************************************************
		// FILTRO ZONA
		m_eselzona = (CTabPesqDefault) findViewById(R.id.frmObras_eselZona);
		// Binds the zone filter to TabZonas and then points it at the obras database instead of
		// the default one.
		m_eselzona._Init(mctx, "TabZonas", "Zonas", false);
		m_eselzona._setDBName(MainMod.DB_ObrasName);
		
		// ****************************************************************************
		// FILTRO NUMERO OBRA
		m_txtNumObra = (ETextBox) findViewById(R.id.frmObras_txtNumObra);
		// ****************************************************************************
		// BOTAO NOVO
		m_butCriaObra = (ImageButton) findViewById(R.id.frmObras_butCriaObra);
		m_butCriaObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				int pos = m_lvwObras._getSelectedRecordIndex();
				String id = m_lvwObras._getStringColumnValue(pos, "id");
				
				// Nova Obra
				// FRMOBRASCRIAR
				Intent intent = frmObrasCriar.GetBaseIntent(mctx, "N", "");
				// Mode "N" with an empty id opens the creation screen; a RESULT_OK on return
				// reloads the list through onActivityResult.
				startActivityForResult(intent, MainMod.FRMOBRASCRIAR);
			}
		});
		// ****************************************************************************
		// BOTAO ALTERA
		m_butAlteraObra = (ImageButton) findViewById(R.id.frmObras_butAlteraObra);
		m_butAlteraObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				int pos = m_lvwObras._getSelectedRecordIndex();
				String id = m_lvwObras._getStringColumnValue(pos, "id");
				
				// Only ids longer than 10 characters after trimming count as records opened on
				// this device; an id such as "12345" (5 characters) is refused with an alert.
				if(id.trim().length()>10){

					// LocEnviado comes from ifnull(Enviado,0) in the list query, so a record never
					// marked as sent reads 0 and can still be edited.
					if(m_lvwObras._getIntColumnValue("LocEnviado")==0){
						// FRMOBRASCRIAR
						Intent intent = frmObrasCriar.GetBaseIntent(mctx, "A", id);
						// Mode "A" opens the same creation screen in edit mode for the selected
						// id.
						startActivityForResult(intent, MainMod.FRMOBRASCRIAR);
					}else{
						VibraSounds.Play_Fail(mctx);
						Alert a = new Alert(mctx);
						a.ShowInfoAlert("Atenção", "Esta obra já foi enviada para o servidor.\nSolicite a alteração da mesma na sede.", "Ok").show();
						return;
					}
				}else{
					VibraSounds.Play_Fail(mctx);
					Alert a = new Alert(mctx);
					a.ShowInfoAlert("Atenção", "Não é possível alterar obras que não tenham sido abertas localmente.", "Ok").show();
					return;
				}
				
			}
		});
		// ****************************************************************************
		// BOTAO ELIMINA
		m_butEliminaObra = (ImageButton) findViewById(R.id.frmObras_butEliminaObra);
		m_butEliminaObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			
				int pos = m_lvwObras._getSelectedRecordIndex();
				final String id = m_lvwObras._getStringColumnValue(pos, "id");
				
				// Same rule as for editing: ids of 10 characters or fewer are refused before any
				// database work.
				if(id.trim().length()<=10){
					VibraSounds.Play_Fail(mctx);
					Alert a = new Alert(mctx);
					a.ShowInfoAlert("Atenção", "Não é possível eliminar obras que não tenham sido abertas localmente.", "Ok").show();
					return;
				}
								
				// Movements in any of the five tables checked by ObraComMov block the delete
				// before the confirmation dialog is shown.
				if(ObraComMov(id)){
					VibraSounds.Play_Fail(mctx);
					Alert a = new Alert(mctx);
					a.ShowInfoAlert("Atenção", "Não é possível eliminar obras com lançamentos efetuados.", "Ok").show();
					return;
				}
								
				Alert a = new Alert(mctx);
				a.Show2ButtonAlert("ELIMINAR OBRA", "Confirma a eliminação da obra selecionada?", "Sim", "Não");
				// Button 1 is taken as the confirmation; any other button value closes without
				// touching the database.
				a.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int Button, String message,
							String value, String value2) {
						if(Button == 1){
							// Eliminar
							DB_Obras db = new DB_Obras(mctx, MainMod.DB_ObrasName);
							boolean ok = false;
							try{
								db.open();
								// Both deletes run in one transaction: setTransactionSuccessful is
								// only reached when both statements succeed, so endTransaction
								// commits both or neither.
								db.Database().beginTransaction();
								String strSql = "";
								strSql = "delete from ObrasServicos where id=?";
								db.Database().execSQL(strSql, new Object[]{id});
								strSql = "delete from Movobras where id=?";
								db.Database().execSQL(strSql, new Object[]{id});
								db.Database().setTransactionSuccessful();
								ok = true;
							}catch(SQLException er){};
							// endTransaction and close run on both paths, after a success or after
							// a caught SQLException.
							db.Database().endTransaction();
							db.close();
							// ok stays false when an SQLException was caught, which shows the
							// failure alert; on success the list is reloaded by clicking the
							// search button in code.
							if(!ok){
								VibraSounds.Play_Fail(mctx);
								Alert aerr = new Alert(mctx);
								aerr.ShowInfoAlert("Atenção", "Não foi possível eliminar a obra selecionada.", "Ok").show();
								return;
							}
							// Recarregar lista
							m_butPesquisar.performClick();
						}
					}
				});
								
			}
		});
		// ****************************************************************************
		// BOTAO SELECCIONA OBRA
		m_butSelObra = (ImageButton) findViewById(R.id.frmObras_butSelObra);
		m_butSelObra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				int pos = m_lvwObras._getSelectedRecordIndex();
				String cod = m_lvwObras._getStringColumnValue(pos, "Codigo");
				String id = m_lvwObras._getStringColumnValue(pos, "id");
				// BLOQUEADO and RELATINC are hidden list columns; a value of 1 stops the record
				// from opening and the RELATINC text is appended to the alert.
				int bloqueado = m_lvwObras._getIntColumnValue(pos, "BLOQUEADO");
				String relatInc = m_lvwObras._getStringColumnValue(pos, "RELATINC");
				
				// Dados inconsistentes
				if(bloqueado==1){
					Alert a = new Alert(mctx);
					a.ShowInfoAlert("Atenção", "Esta obra está bloqueada porque existem inconsistências nos dados.\n" + relatInc, "Ok").show();
					return;
				}
				
				// FRMOBRASMOV
				Intent intent = frmObrasMov.GetBaseIntent(mctx, id);
				// Returning from this screen always reloads the list, whatever the result code.
				startActivityForResult(intent, MainMod.FRMOBRASMOV);
				
			}
		});
		// ****************************************************************************
		// BOTAO LIMPAR FILTROS
		m_butLimpaFiltros = (ImageButton) findViewById(R.id.frmObras_butLimparFiltros);
		m_butLimpaFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears all four filters before reloading, so the query keeps only its fixed
				// NumRegisto>0 condition.
				m_cliente._Clear();
				m_eselresponsavel._setChave("");
				m_eselzona._Clear();
				m_txtNumObra.setText("");
				
				CarregaObras(false);
			}
		});
		// ****************************************************************************
		// BOTAO PESQUISAR
		m_butPesquisar = (ImageButton) findViewById(R.id.frmObras_butPesquisar);
		m_butPesquisar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CarregaObras(false);
			}
		});
		// ****************************************************************************
		// FILTRO CLIENTE
		m_cliente = (CTabPesqClientes) findViewById(R.id.frmObras_ctabCliente);
		m_cliente._Init(mctx, true, true);
		// Picking a client does not reload the list; the client filter applies on the next search
		// or reload.
		m_cliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			
			@Override
			public void onClicou(CTabClientes cliente) {
			}
		});
		
		// ****************************************************************************
		// LISTA OBRAS
		m_lvwObras = (ListViewManager) findViewById(R.id.frmObras_lvwObras);
		// Defaults to a 50 header; large displays use text 20 and rows 50, others text 15 and rows
		// 40, and displaySize 2 shrinks header and rows to 30.
		m_lvwObras._setCabHeight(50);
		if(bigscr){
			m_lvwObras._setTextSize(20);
			m_lvwObras._setRowHeight(50);
		}else{
			m_lvwObras._setTextSize(15);
			m_lvwObras._setRowHeight(40);
			// PEQUENO
			if(MainMod.displaySize==2){
				m_lvwObras._setCabHeight(30);
				m_lvwObras._setRowHeight(30);
			}
		}
		// Column codes must match the names and aliases returned by the CarregaObras query
		// (Codigo, ZDesc, Maquinax, VendedorD, ContaA, ContaP, LocEnviado), because the handlers
		// and the load listener read row values by these codes.
		ListViewColumn lvc;		
		String strCodigo = "Codigo";
		String strDescricao = "Nº Obra";
		lvc = new ListViewColumn(strCodigo, strDescricao,120, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "Descricao";
		strDescricao = "Descrição";		
		lvc = new ListViewColumn(strCodigo, strDescricao,400, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "ZDesc";
		strDescricao = "Zona";		
		lvc = new ListViewColumn(strCodigo, strDescricao,250, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);

		strCodigo = "Cliente";
		strDescricao = "Cliente";		
		lvc = new ListViewColumn(strCodigo, strDescricao,120, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);

		strCodigo = "DesCliente";
		strDescricao = "Nome do Cliente";		
		lvc = new ListViewColumn(strCodigo, strDescricao,250, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);

		strCodigo = "DataInicio";
		strDescricao = "Data Ini.";		
		lvc = new ListViewColumn(strCodigo, strDescricao,120, 0, 1,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "VendedorD";
		strDescricao = "Vendedor";		
		lvc = new ListViewColumn(strCodigo, strDescricao,150, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "TipoObra";
		strDescricao = "Tp.Obra";		
		lvc = new ListViewColumn(strCodigo, strDescricao,150, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "Maquinax";
		strDescricao = "Maquina";		
		lvc = new ListViewColumn(strCodigo, strDescricao,200, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "MaquinaAno";
		strDescricao = "Ano Maq.";		
		lvc = new ListViewColumn(strCodigo, strDescricao,100, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "id";
		strDescricao = "";		
		lvc = new ListViewColumn(strCodigo, strDescricao,0, 0, 0,"",0);
		// The columns from here on get width 0; they carry id, BLOQUEADO, RELATINC, ContaA, ContaP
		// and LocEnviado for the handlers and the load listener.
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "BLOQUEADO";
		strDescricao = "";		
		lvc = new ListViewColumn(strCodigo, strDescricao,0, 0, 4,"",0);
		m_lvwObras._addColumn(lvc);

		strCodigo = "RELATINC";
		strDescricao = "";		
		lvc = new ListViewColumn(strCodigo, strDescricao,0, 0, 0,"",0);
		m_lvwObras._addColumn(lvc);

		strCodigo = "ContaA";
		strDescricao = "";		
		lvc = new ListViewColumn(strCodigo, strDescricao,0, 0, 4,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "ContaP";
		strDescricao = "";		
		lvc = new ListViewColumn(strCodigo, strDescricao,0, 0, 4,"",0);
		m_lvwObras._addColumn(lvc);
		
		strCodigo = "LocEnviado";
		strDescricao = "Enviado";		
		lvc = new ListViewColumn(strCodigo, strDescricao,0, 0, 4,"",0);
		m_lvwObras._addColumn(lvc);
		// *****************************************************
				
		m_lvwObras._setPermanentSelector(true);
		m_lvwObras._setSorted(false);
		m_lvwObras._setCheckBoxes(false);
		
		// Carregar Filtros Async.
		CarregaFiltros cf = new CarregaFiltros();
		// The first list load is started from onPostExecute of this task, not here, so the
		// responsible filter is filled before the list appears.
		cf.execute();
	}
	// ****************************************************************************
	
	private class CarregaFiltros extends AsyncTask<Void, Void, Void>{

		/**
		 * Created in onPreExecute on the UI thread, filled in doInBackground and read in
		 * onPostExecute.
		 */
		StringBuilder m_listaResponsavel;
		StringBuilder m_listaZona;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_listaResponsavel = new StringBuilder();
			m_listaZona = new StringBuilder();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			DB_Obras db_obras = new DB_Obras(mctx, MainMod.DB_ObrasName);
			db_obras.open();
			Cursor records;
			String strSql = "";
			String separador_campos = ":";
			String separador_records = ";";
			// RESPONSÁVEL
			strSql = "Select Distinct Responsavel, TabResponsaveis.Descricao as Desc from ObrasServicos Inner Join TabResponsaveis on TabResponsaveis.Codigo=ObrasServicos.Responsavel ORDER BY Responsavel "; 
			records = db_obras.Database().rawQuery(strSql, null);
			if(records!=null){
				m_listaResponsavel.append(":Todos;");
				while(records.moveToNext()){
					m_listaResponsavel.append(records.getString(records.getColumnIndex("Responsavel")) + separador_campos + records.getString(records.getColumnIndex("Desc")) + separador_records);
				}
				records.close();
			}
			// **********************
			db_obras.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The ":" and ";" separators here must match those used to build the string in
			// doInBackground.
			m_eselresponsavel._setLista(m_listaResponsavel.toString(), ":", ";");
						
			CarregaObras(false);
		}
		
	}
	
	// ****************************************************************************
	private void CarregaObras(boolean impvazias){
		// Builds the list query from the current filters, hands the statement and its parameters
		// to the list, then recolours rows and restores the selection in the load-finished
		// listener.
		String strSql = "";
		
		// Taken before reloading so the same row index can be selected again; it is an index, so
		// with changed filters it can land on a different record.
		int posini = m_lvwObras._getSelectedRecordIndex();
		
		// ContaA and ContaP count MovAcoes and MovObras rows of the same id whose NumNota is null
		// or empty; the inner join on Clientes drops records whose client is not in that table,
		// and the fixed NumRegisto>0 lets each filter simply append an "and" clause.
		strSql = " Select  " 
				+ "(Select count(*) from movacoes where length(ifnull(MovAcoes.NumNota,''))==0  and MovAcoes.id=ObrasServicos.id) as ContaA, "
				+ "(Select count(*) from MovObras where length(ifnull(MovObras.NumNota,''))==0  and MovObras.id=ObrasServicos.id) as ContaP, "
				+ "ObrasServicos.*, TabZonas.Descricao as ZDesc, (case when length(ObrasServicos.maquina)>12 then 'S/COD' else ObrasServicos.maquina end) as Maquinax, ifnull(Vendedores.Descricao,'') as VendedorD " 
				+ ", ifNull(ObrasServicos.Enviado,0) as LocEnviado "				
				+ " from ObrasServicos " 
				+ " Left Outer Join DBEMP.TabVendedor as Vendedores on Vendedores.Codigo=ObrasServicos.Vendedor "
				+ " Inner Join Clientes on Clientes.Codigo=ObrasServicos.Cliente "   
				+ " Left Outer Join TabZonas on TabZonas.Codigo=ObrasServicos.Zona "
				+ " WHERE ObrasServicos.NumRegisto>0 ";

		String codigo = "";
		String cond = "";

		ArrayList<String> pars = new ArrayList<String>();
		// **************************************************************
		codigo = m_cliente._getConteudo().Codigo;
		// Each filter appends its placeholder and its value in the same order, so the positions in
		// pars match the ? markers in cond.
		if(codigo.trim().length()>0){
			cond += " and ObrasServicos.Cliente=? ";
			pars.add(codigo);
		}
		// **************************************************************
		codigo = m_eselresponsavel._getChave();
		if(codigo.trim().length()>0){
			cond += " and ObrasServicos.Responsavel=? ";
			pars.add(codigo);
		}
		// **************************************************************
		codigo = m_eselzona._getConteudo().Codigo;
		if(codigo.length()>0){
			cond += " and ObrasServicos.Zona=? ";
			pars.add(codigo);
		}
		// **************************************************************
		codigo = m_txtNumObra.getText().toString();
		if(codigo.trim().length()>0){
			cond += " and ObrasServicos.Codigo LIKE ? ";
			// The number filter is wrapped in % on both sides, so typing "12" matches codes such
			// as "A120" or "12B".
			pars.add("%" + codigo + "%");
		}
		
		strSql += cond;
		strSql += " Order by ObrasServicos.Codigo ";
		
		m_lvwObras._setDbName(MainMod.DB_ObrasName);
		m_lvwObras._setSQLStatement(strSql);
		// With no filters the list gets null rather than an empty parameter array.
		if(pars.size()>0){
			m_lvwObras._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(pars));
		}else{
			m_lvwObras._setSQLWherePars(null);
		}
		
		m_lvwObras._Load();
		
		m_lvwObras.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener(){
			@Override
			public void onLoadFinished(int records){
				
				// Resizes the list to its row count before recolouring.
				m_lvwObras._setHeightBasedOnNumRecords();
				
				boolean mudou = false;
				int contaA = 0;
				int contaP = 0;
				String codigo  = "";				
				// COR LETRA
				for(int i=0;i<m_lvwObras._getRecordCount();i++){
					
					contaA = m_lvwObras._getIntColumnValue(i, "ContaA");
					contaP = m_lvwObras._getIntColumnValue(i, "ContaP");
					codigo = m_lvwObras._getStringColumnValue(i, "Codigo");
					
					// An empty code paints the row yellow; pending counts then paint it red, so a
					// row with an empty code and ContaA of 1 ends up red.
					if(codigo.trim().length()==0){
						m_lvwObras._setItemForeColor(Color.YELLOW, i);
						mudou = true;
					}
					
					if(contaA>0 || contaP>0){
						m_lvwObras._setItemForeColor(Color.RED, i);
						mudou = true;
					}
					
				}
				// **********************************
				if(mudou){
					// The adapter is only notified when at least one row colour was set.
					m_lvwObras._notifyAdapter();
				}
				
				// SELECAO
				if(records>0){
					// When rows exist, the earlier index is selected again if there was one,
					// otherwise the first row; an empty result selects nothing.
					if(posini>=0){
						m_lvwObras._setSelectedItemIndex(posini);
					}else{
						m_lvwObras._setSelectedItemIndex(0);
					}
				}
			}
		});
	}
	// ****************************************************************************
	private boolean ObraComMov(String IdObra){
		// Checks five tables in turn and returns true at the first count above zero, closing the
		// database before every return; MovObras, MovAcoes and MovObrasFotos are matched on id,
		// MovNotas and TabMaquinas on NumObra, all with the same IdObra.
		boolean retorno = false;
		DB_Obras db_obras = new DB_Obras(mctx, MainMod.DB_ObrasName);
		db_obras.open();
		String strSql = "";
		Cursor records;
		// **********************************
		// Tabela MOVOBRAS
		strSql = "Select count(*) as cnt from MovObras where id=? ";
		records = db_obras.Database().rawQuery(strSql, new String[]{IdObra});
		if(records!=null){
			if(records.moveToFirst()){
				if(records.getInt(records.getColumnIndex("cnt"))>0){
					retorno = true;
				}
			}
			records.close();
		}
		if(retorno){db_obras.close(); return retorno;}
		// **********************************
		// Tabela MOVACOES
		strSql = "Select count(*) as cnt from MovAcoes where id=? ";
		records = db_obras.Database().rawQuery(strSql, new String[]{IdObra});
		if(records!=null){
			if(records.moveToFirst()){
				if(records.getInt(records.getColumnIndex("cnt"))>0){
					retorno = true;
				}
			}
			records.close();
		}
		if(retorno){db_obras.close(); return retorno;}
		// **********************************
		// Tabela MOVNOTAS
		strSql = "Select count(*) as cnt from MovNotas where NumObra=? ";
		records = db_obras.Database().rawQuery(strSql, new String[]{IdObra});
		if(records!=null){
			if(records.moveToFirst()){
				if(records.getInt(records.getColumnIndex("cnt"))>0){
					retorno = true;
				}
			}
			records.close();
		}
		if(retorno){db_obras.close(); return retorno;}
		// **********************************
		// Tabela Fotos
		strSql = "Select count(*) as cnt from MovObrasFotos where id=? ";
		records = db_obras.Database().rawQuery(strSql, new String[]{IdObra});
		if(records!=null){
			if(records.moveToFirst()){
				if(records.getInt(records.getColumnIndex("cnt"))>0){
					retorno = true;
				}
			}
			records.close();
		}
		if(retorno){db_obras.close(); return retorno;}
		// **********************************
		// Tabela MaquinasObra
		strSql = "Select count(*) as cnt from TabMaquinas where NumObra=? ";
		records = db_obras.Database().rawQuery(strSql, new String[]{IdObra});
		if(records!=null){
			if(records.moveToFirst()){
				if(records.getInt(records.getColumnIndex("cnt"))>0){
					retorno = true;
				}
			}
			records.close();
		}
		// **********************************
		db_obras.close();
		
		return retorno;
	}
	// ****************************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The creation screen reloads the list only on RESULT_OK, the movement screen reloads it
		// on any result, and other request codes leave the list as it is.
		super.onActivityResult(requestCode, resultCode, data);
		
		// FRMOBRASCRIAR
		if(requestCode == MainMod.FRMOBRASCRIAR){
			if(resultCode == Activity.RESULT_OK){
				m_butPesquisar.performClick();
			}
		}

		// FRMOBRASMOV
		if(requestCode == MainMod.FRMOBRASMOV){
			m_butPesquisar.performClick();
		}
		
	}
}
