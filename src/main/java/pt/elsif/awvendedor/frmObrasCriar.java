/*
 * Screen that opens a new work order or edits an existing one, saving it as a row of ObrasServicos
 * in the works database. Clicking Gravar checks the fields in a fixed order, builds a
 * ContentValues from every control and then inserts the row (mode "N") or updates it by id (any
 * other mode). In mode "A", the saved row is read by the LoadObra task, which starts only after
 * the user list has loaded. That way the stored user codes can be ticked against rows that already
 * exist. m_modo and m_id come from the launching intent and steer both the load and the save.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.UUID;

public class frmObrasCriar extends Activity {

	Context mctx;
	boolean bigscr=false;
	
	ETextBox m_txtDescricao;
	CTabPesqClientes m_ctabclientes;
	ETextBox m_txtNomeCli;
	LinearLayout m_lo_clidiv;
	CTabPesqMaquinas m_ctabMaquinas;
	ECheckBox m_chkAguardaRequisicao;
	ETextBox m_txtNumRequisicao;
	ETextBox m_txtObservacoes;
	CTabPesqDefault m_ctabTipoObra;
	CTabPesqDefault m_ctabEstado;
	CTabPesqDefault m_ctabResponsaveis;
	CTabPesqDefault m_ctabVendedores;
	Edata m_edatData;
	Edata m_edatDataPrevista;
	Ehora m_horInicio;
	Ehora m_horPrevista;
	Button m_butGravar;
	Button m_butCancelar;
	
	ListViewManager lvwUtilizadores;
	
	String m_modo="";
	String m_id="";
	
	LinearLayout m_lo_NumObra;
	
	/**
	 * Builds the intent that launches this screen. Modo goes to m_modo, where "N" means insert and
	 * "A" means load then update. id goes to m_id, which is the key used to read and update the
	 * row.
	 */
	public static Intent GetBaseIntent(Context ctx, String Modo,String id) {
		Intent m_intent = new Intent(ctx, frmObrasCriar.class);
		Bundle bundleRet = new Bundle();
		bundleRet.putString("Modo",Modo);
		bundleRet.putString("Id",id);
		m_intent.putExtras(bundleRet);
		return m_intent;
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx=this;
		bigscr = Funcoes.boolean_IsBigDisplay();
		
		// Picks the layout from MainMod.displaySize: 2 gives the small layout, 0 the medium one
		// and 1 the large one.
		if (MainMod.displaySize==2) {
			setContentView(R.layout.frmobras_criar_peq);
		} else if (MainMod.displaySize==0) {
			setContentView(R.layout.frmobras_criar_med);
		} else if (MainMod.displaySize==1) {
			setContentView(R.layout.frmobras_criar_gra);
		}
		
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, m_modo and m_id keep their empty defaults, so the screen neither inserts
		// on save nor loads a row.
		if (bundle != null) {
			m_modo = bundle.getString("Modo");
			m_id = bundle.getString("Id");
		}
		
		m_ctabclientes = (CTabPesqClientes)findViewById(R.id.frmobras_criar_ctabCliente);
		m_ctabclientes._Init(mctx, true, true);
		// The free-text client name row is shown only for a client whose Diversos flag is "1".
		// Save later reads this visibility to decide where DesCliente comes from.
		m_ctabclientes.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			@Override
			public void onClicou(CTabClientes reg) {
				boolean cliDiversos=reg.Diversos.equals("1");
				//---------------------------> Cliente Diversos
				if (cliDiversos) m_lo_clidiv.setVisibility(LinearLayout.VISIBLE); else m_lo_clidiv.setVisibility(LinearLayout.GONE);
			}
		});
		
		lvwUtilizadores = (ListViewManager)findViewById(R.id.lvwUtilizadores);
		lvwUtilizadores._setCabHeight(45);
		lvwUtilizadores._setCheckBoxes(true);
		
		ListViewColumn col9 = new ListViewColumn("NumRegisto","NR", 0,0, 4, "", 0);
		lvwUtilizadores._addColumn(col9);
		ListViewColumn col10 = new ListViewColumn("NumRegisto","NR", 0,0, 4, "", 0);
		lvwUtilizadores._addColumn(col10);
		ListViewColumn col2 = new ListViewColumn("Codigo","Código", 80,2, 0, "",0);
		lvwUtilizadores._addColumn(col2);
		ListViewColumn col3 = new ListViewColumn("Login","Login", 200,0, 0, "", 0,false,true);
		lvwUtilizadores._addColumn(col3);
		
		lvwUtilizadores._setDbName(MainMod.DB_EventosName);
		// Lists users with NumRegisto above zero, ordered by Login. The checkbox column marks
		// which of them are assigned to the work order.
		lvwUtilizadores._setSQLStatement("Select NumRegisto as NumRegisto, Codigo as Codigo, Login as Login from Utilizador Where Utilizador.NumRegisto > 0 Order By Login ");
		
		m_lo_clidiv = (LinearLayout)findViewById(R.id.frmobras_criar_loCliDiv);
		m_lo_NumObra = (LinearLayout)findViewById(R.id.frmobras_criar_loNumObra);
		
		m_ctabEstado = (CTabPesqDefault)findViewById(R.id.frmobras_criar_ctabEstado);
		m_ctabEstado._setDBName(MainMod.DB_ObrasName);
		m_ctabEstado._Init(mctx, "TabEstadosObras", "Estado Obras", false);
		
		m_ctabMaquinas = (CTabPesqMaquinas)findViewById(R.id.frmobras_criar_ctabMaquinas);
		m_ctabMaquinas._Init(mctx, false);
		
		m_ctabTipoObra = (CTabPesqDefault)findViewById(R.id.frmobras_criar_ctabTipoObra);
		m_ctabTipoObra._setDBName(MainMod.DB_ObrasName);
		m_ctabTipoObra._Init(mctx, "TabTipoObra", "Tipos de Obra", false);
		
		m_ctabVendedores = (CTabPesqDefault)findViewById(R.id.frmobras_criar_ctabVendedor);
		m_ctabVendedores._setDBName(MainMod.DB_EmpresaName);
		m_ctabVendedores._Init(mctx, "TabVendedor", "Vendedores", false);
		
		m_ctabResponsaveis = (CTabPesqDefault)findViewById(R.id.frmobras_criar_ctabResponsaveis);
		m_ctabResponsaveis._setDBName(MainMod.DB_ObrasName);
		m_ctabResponsaveis._Init(mctx, "TabResponsaveis", "Responsáveis", false);
		
		m_edatData = (Edata)findViewById(R.id.frmobras_criar_edatDataInicio);
		m_edatData._setDataNow();
		
		m_edatDataPrevista = (Edata)findViewById(R.id.frmobras_criar_edatDataPrevista);
		m_edatDataPrevista._setDataNow();
		
		m_horInicio = (Ehora)findViewById(R.id.frmobras_criar_edatHoraInicio);
		
		m_horPrevista = (Ehora)findViewById(R.id.frmobras_criar_eHoraPrevista);
		
		m_txtDescricao = (ETextBox)findViewById(R.id.frmobras_criar_txtDescricao);
		
		m_txtNomeCli = (ETextBox)findViewById(R.id.frmobras_criar_txtNomeCli);
		
		m_txtNumRequisicao = (ETextBox)findViewById(R.id.frmobras_criar_txtNumRequisicao);
		
		m_txtObservacoes = (ETextBox)findViewById(R.id.frmobras_criar_txtObservacoes);
		
		m_chkAguardaRequisicao = (ECheckBox)findViewById(R.id.frmobras_criar_chkAguardaReguisicao);
		
		m_butGravar = (Button)findViewById(R.id.frmobras_criar_butGravar);
		m_butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Checks run in order and stop at the first failure, which shows an alert and
				// plays the fail sound. Nothing is written to the database until every check
				// passes.
				if ( m_txtDescricao.getText().toString().trim().length()==0 ) {
					Alert a = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					a.ShowInfoAlert("Atenção!", "Tem que introduzir a descrição da obra !", "OK").show();
					return;
				}
				if ( m_ctabclientes._getConteudo().Codigo.trim().length()==0 ) {
					Alert a = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					a.ShowInfoAlert("Atenção!", "Tem que selecionar o Cliente !", "OK").show();
					return;
				}
				// For a Diversos client, a typed name is required, because the catalogue
				// description is not stored for that client.
				if ( m_ctabclientes._getConteudo().Diversos.equals("1")){
					if ( m_txtNomeCli.getText().toString().trim().length()==0 ) {
						Alert a = new Alert(mctx);
						VibraSounds.Play_Fail(mctx);
						a.ShowInfoAlert("Atenção!", "Tem que introduzir o nome do cliente !", "OK").show();
						return;
					}
				}
				if ( m_ctabVendedores._getConteudo().Codigo.trim().length()==0 ) {
					Alert a = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					a.ShowInfoAlert("Atenção!", "Tem que selecionar o vendedor !", "OK").show();
					return;
				}
				// The machine is required only when the config value is exactly 1.
				if (MainMod.config_MaquinaObrigatorio==1){
					if ( m_ctabMaquinas._getConteudo().Codigo.trim().length()==0 ) {
						Alert a = new Alert(mctx);
						VibraSounds.Play_Fail(mctx);
						a.ShowInfoAlert("Atenção!", "Tem que selecionar a Máquina !", "OK").show();
						return;
					}
				}
				if ( m_edatData._getDataAMD().trim().length()==0 ) {
					Alert a = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					a.ShowInfoAlert("Atenção!", "Tem que selecionar a Data !", "OK").show();
					return;
				}
				if ( m_edatDataPrevista._getDataAMD().trim().length()==0 ) {
					Alert a = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					a.ShowInfoAlert("Atenção!", "Tem que selecionar a Data Prevista de Encerramento !", "OK").show();
					return;
				}
				
				// Validar se Data de abertura é superior à de encerramento.
				if (m_edatDataPrevista._getDataAMD().compareTo(m_edatData._getDataAMD())<0) {
					Alert a = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					a.ShowInfoAlert("Atenção!", "A data de abertura não pode ser superior à de encerramento !", "OK").show();
					return;
				}

				
				
				DB_Obras db = new DB_Obras(mctx,MainMod.DB_ObrasName);
				
				try {
					db.open();
					
					ContentValues cv = new ContentValues();
					
					// A blank hour control is stored as "00:00" rather than as an empty string.
					String HoraInicio="00:00";
					String HoraPrevista="00:00";
					if ( m_horPrevista._getHoraHH_MM().trim().length()!=0 ) HoraPrevista = m_horPrevista._getHoraHH_MM();
					if ( m_horInicio._getHoraHH_MM().trim().length()!=0 ) HoraInicio = m_horInicio._getHoraHH_MM();
					
					// Códigos dos utilizadores selecionados, separados por ";"
					String utis="";
					// For example, with users A1 and B2 ticked, utis becomes "A1;B2;". Every code,
					// the last one included, is followed by the separator, and LoadObra relies on
					// that trailing separator when it matches codes.
					for (int i=0;i<lvwUtilizadores._getRecordCount();i++) {
						String cod = lvwUtilizadores._getStringColumnValue(i, "Codigo");
						if ( lvwUtilizadores._getItemChecked(i) ) {							
							utis +=  cod + ";";
						}
					}
					
					// A new id is made only for an insert: a random UUID, upper-cased and wrapped
					// in braces. An update leaves the existing id alone and matches on m_id.
					if (m_modo.equals("N")) {
						UUID uid = UUID.randomUUID();
						String id = "{"+uid.toString().toUpperCase()+"}";
						cv.put("id", id);
					}
					
					// These columns are written on every save, so an update also sets Codigo,
					// ClienteTransp, SyncStatus, NumeroDoc and AnoDoc to empty strings.
					cv.put("Codigo", "");
					cv.put("Descricao", m_txtDescricao.getText().toString());
					cv.put("DataInicio", m_edatData._getDataAMD());
					cv.put("DataPrevista", m_edatDataPrevista._getDataAMD());
					cv.put("HoraInicio", HoraInicio);
					cv.put("HoraPrevista", HoraPrevista);
					cv.put("Vendedor", m_ctabVendedores._getConteudo().Codigo);
					cv.put("TipoObra", m_ctabTipoObra._getConteudo().Codigo);
					cv.put("Maquina", m_ctabMaquinas._getConteudo().Codigo);
					cv.put("MaquinaAno", m_ctabMaquinas._getConteudo().Ano);
					cv.put("NumRequisicao", m_txtNumRequisicao.getText().toString());
					cv.put("AguardarRequisicao", Funcoes.int_BoolToInt(m_chkAguardaRequisicao.isChecked()));
					cv.put("Observacoes", m_txtObservacoes.getText().toString());
					cv.put("Cliente", m_ctabclientes._getConteudo().Codigo);
					cv.put("ClienteTransp", "");
					
					// A visible name row means the client is Diversos, so the typed name is
					// stored. Otherwise the description from the client catalogue is stored.
					if (m_lo_clidiv.getVisibility()==LinearLayout.VISIBLE)
						cv.put("DesCliente", m_txtNomeCli.getText().toString());
					else
						cv.put("DesCliente", m_ctabclientes._getConteudo().Descricao);


					cv.put("SyncStatus", "");
					cv.put("NumeroDoc", "");
					cv.put("AnoDoc", "");
					cv.put("Estado",m_ctabEstado._getConteudo().Codigo);
					cv.put("Responsavel",m_ctabResponsaveis._getConteudo().Codigo);
					cv.put("Utilizadores",utis);
					
					
					// These two flags are set in the same way on both insert and update.
					cv.put("RegistoLocal", 1);
					cv.put("Enviado", 0);
					
					if (m_modo.equals("N")) {
						// insertOrThrow raises an exception on failure instead of returning -1.
						// The catch block then shows that message and the screen stays open with
						// the input kept.
						db.Database().insertOrThrow("ObrasServicos", "",cv);
					} else {
						db.Update("ObrasServicos", cv, "id=?", m_id);
					}
					
					// The result is set only after a successful write. Because the catch returns
					// early, finish below is reached only on success.
					setResult(Activity.RESULT_OK);
					
				} catch (Exception e) {
					Alert a = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					a.ShowInfoAlert("Atenção!", e.getMessage(), "OK").show();
					return;
				} finally {
					// The handle is closed in both the success and failure paths, but only if it
					// is still open.
					if (db.Database().isOpen()) db.Database().close();
				}

				finish();
			}
		});
		
		m_butCancelar = (Button)findViewById(R.id.frmobras_criar_butCancelar);
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Closes without setting a result, so the caller receives the default cancelled
				// result.
				finish();
			}
		});
		
		lvwUtilizadores._Load();
		lvwUtilizadores.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
	    	public void onLoadFinished(int recordCount) {
	    		if (recordCount>0) lvwUtilizadores._setHeightBasedOnNumRecords();
	    		// In edit mode the row is loaded only after the user list has finished loading, so
	    		// LoadObra can tick the saved users against rows that exist.
	    		if (m_modo.equals("A")) {
	    			setTitle("Editar Obra");
	    			new LoadObra().execute();
	    		} else {
	    			setTitle("Abertura de Obra");
	    		}
	    	}
	    });
	}
	
	
	/**
	 * Loads the row whose id is m_id and copies its columns onto the form. If no row is found, it
	 * returns a fresh ObraServicos, and the form is filled from that object's field values. If the
	 * read throws, it returns null, the form is not filled and saving is disabled.
	 */
	private class LoadObra extends AsyncTask<String,Void,ObraServicos> {

		/**
		 * Created along with the task from the activity context, shown before the background work
		 * starts and dismissed in onPostExecute on both the success and failure paths.
		 */
		private final ProgressDialog dialog = new ProgressDialog(mctx);
		
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			
			
			super.onPreExecute();
		}

		
		@Override
		protected ObraServicos doInBackground(String... params) {
			// Runs off the UI thread. The id is passed as a bound query parameter, not
			// concatenated into the SQL.
			ObraServicos res = new ObraServicos();
			try {
				DB_Obras db = new DB_Obras(mctx,MainMod.DB_ObrasName);
				db.open();
				String sql = "Select * from ObrasServicos  where id=? ";
				String[] where = {m_id};
				Cursor cursor = db.Database().rawQuery(sql, where);
				if (cursor != null) {
					if (cursor.getCount() > 0) { // Linhas
						
						// Only the first matching row is copied into the result.
						if (cursor.moveToFirst()) {
							
							res.Codigo			=cursor.getString(cursor.getColumnIndex("Codigo"));
							res.id				=cursor.getString(cursor.getColumnIndex("id"));
							res.Descricao		=cursor.getString(cursor.getColumnIndex("Descricao"));
							res.Cliente			=cursor.getString(cursor.getColumnIndex("Cliente"));
							res.DesCliente		=cursor.getString(cursor.getColumnIndex("DesCliente"));
							res.TipoObra		=cursor.getString(cursor.getColumnIndex("TipoObra"));
							res.DataInicio		=cursor.getString(cursor.getColumnIndex("DataInicio"));
							res.HoraInicio		=cursor.getString(cursor.getColumnIndex("HoraInicio"));
							res.DataPrevista	=cursor.getString(cursor.getColumnIndex("DataPrevista"));
							res.HoraPrevista	=cursor.getString(cursor.getColumnIndex("HoraPrevista"));
							res.Maquina			=cursor.getString(cursor.getColumnIndex("Maquina"));
							res.MaquinaAno		=cursor.getString(cursor.getColumnIndex("MaquinaAno"));
							res.Observacoes		=cursor.getString(cursor.getColumnIndex("Observacoes"));
							res.NumRequisicao	=cursor.getString(cursor.getColumnIndex("NumRequisicao"));
							res.AguardarRequisicao		=cursor.getInt(cursor.getColumnIndex("AguardarRequisicao"));
							res.Estado			=cursor.getString(cursor.getColumnIndex("Estado"));
							res.Responsavel		=cursor.getString(cursor.getColumnIndex("Responsavel"));
							res.Vendedor		=cursor.getString(cursor.getColumnIndex("Vendedor"));
							res.Utilizadores		=cursor.getString(cursor.getColumnIndex("Utilizadores"));
							
						}
					}
					cursor.close();
				}
				
				db.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			return res;
		}


		@Override
		protected void onPostExecute(ObraServicos result) {
			super.onPostExecute(result);
			// A null result disables Gravar, so a row that could not be read cannot be overwritten
			// by the blank form.
			if (result == null) {
				this.dialog.dismiss();
				m_butGravar.setEnabled(false);
				Alert a = new Alert(mctx);
				VibraSounds.Play_Fail(mctx);
				a.ShowInfoAlert("Atenção!", "Não foi possível carregar a obra !", "OK").show();
				return;
			}
			
			m_txtDescricao.setText(result.Descricao);
			// The client is set first, and the Diversos flag is then read back from the catalogue
			// entry it selected. This decides whether the stored free-text name is shown.
			m_ctabclientes._setConteudo(result.Cliente);
			boolean cliDiversos = m_ctabclientes._getConteudo().Diversos.equals("1");
			if (cliDiversos)
				m_lo_clidiv.setVisibility(LinearLayout.VISIBLE); 
			else
				m_lo_clidiv.setVisibility(LinearLayout.GONE);
			m_txtNomeCli.setText(result.DesCliente);
			m_ctabTipoObra._setConteudo(result.TipoObra);
			m_edatData._setDataAMD(result.DataInicio);
			m_horInicio._setHoraHH_MM(result.HoraInicio);
			m_edatDataPrevista._setDataAMD(result.DataPrevista);
			m_horPrevista._setHoraHH_MM(result.HoraPrevista);
			m_ctabMaquinas._setConteudo(result.Maquina);
			m_chkAguardaRequisicao.setChecked(result.AguardarRequisicao==1);
			m_txtNumRequisicao.setText(result.NumRequisicao);
			m_txtObservacoes.setText(result.Observacoes);
			m_ctabEstado._setConteudo(result.Estado);
			m_ctabResponsaveis._setConteudo(result.Responsavel);
			m_ctabVendedores._setConteudo(result.Vendedor);
			// Marcar os utilizadores gravados (lista separada por ";")
			String utis = ";" + result.Utilizadores;
			for (int i=0;i<lvwUtilizadores._getRecordCount();i++) {
				String cod = lvwUtilizadores._getStringColumnValue(i, "Codigo");
				if ( utis.contains(";" + cod + ";") ) {						
					lvwUtilizadores._setItemChecked(i, true);
				}
			}
			// Refreshes the list so the checks set above become visible.
			lvwUtilizadores._notifyAdapter();
			
			this.dialog.dismiss();
		}

	}

	
}
