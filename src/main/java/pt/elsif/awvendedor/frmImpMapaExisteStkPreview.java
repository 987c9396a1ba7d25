/*
 * Builds an on-screen preview of a stock report up to a closing date, filtered by product, group,
 * family and subfamily, and lets the user print it. GetBaseIntent packs the filters into an
 * Intent, and onCreate reads them back into fields. onCreate then fills the filter labels on large
 * displays, defines the list columns and starts LoadMapa. LoadMapa runs a parameterized query and
 * computes outflows up to the closing date for each stock row, filling the list before refreshing
 * it on the UI thread. The print button passes the same filter fields to either a PDF or a
 * Bluetooth printing path, chosen by the configured printer model.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaExisteStkPreview extends Activity {

	/**
	 * Picks the tablet layout; the product, group, family and subfamily labels are only looked up
	 * and filled when this is true.
	 */
	private boolean           bigscr=false;
	Context				   m_ctx;
	ProgressDialog m_dialog;
	ListViewManager m_lvwTabela;
	/**
	 * The filters default to empty, and a trimmed empty value means no filter, both for the labels
	 * and for the SQL.
	 */
	String 			   m_datafim="";
	String 			   m_produto="";
	String 			   m_grupo="";
	String 			   m_familia="";
	String 			   m_subfamilia="";
	String 			   m_vendedor="";
	String 			   m_ordenacao="";
	/**
	 * A value of 0 excludes freight and service products from the query; any other value includes
	 * them.
	 */
	int				   m_portes;
	int				   m_servicos;
	TextView		   m_txtDataFim;
	TextView		   m_txtProduto;
	TextView		   m_txtGrupo;
	TextView		   m_txtFamilia;
	TextView		   m_txtSubFamilia;
	CTabUtilizador     m_utilizador;
	CTabClientes   	   m_cliente;
	EButton			   butImprimir;
	EButton			   butFechar;

	/**
	 * The bundle keys written here must match the keys read back in onCreate, or the filters
	 * silently keep their defaults.
	 */
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador utilizador, String DataFim, String Produto, String Grupo, String Familia, String SubFamilia, String Vendedor, String Ordenacao, int Portes, int Servicos){
		Intent frm = new Intent(ctx, frmImpMapaExisteStkPreview.class);
		Bundle params = new Bundle();
		params.putSerializable("utilizador", utilizador);
		params.putString("datafim", DataFim);
		params.putString("produto", Produto);
		params.putString("grupo", Grupo);
		params.putString("familia", Familia);
		params.putString("subfamilia", SubFamilia);
		params.putString("vendedor", Vendedor);
		params.putString("ordenacao", Ordenacao);
		params.putInt("portes", Portes);
		params.putInt("servicos", Servicos);
		frm.putExtras(params);
		return frm;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;
		setTitle("Existências em Stock");
		bigscr=Funcoes.boolean_IsBigDisplay();
		if(bigscr)setContentView(R.layout.frm_imp_mapaexistestk_preview_tab);
		else setContentView(R.layout.frm_imp_mapaexistestk_preview);
		Bundle Parametros=getIntent().getExtras();
		// Missing keys leave the defaults, so the ints stay 0 and both freight and service
		// products are excluded.
		if(Parametros!=null){
			if(Parametros.containsKey("utilizador"))m_utilizador=(CTabUtilizador)Parametros.getSerializable("utilizador");
			if(Parametros.containsKey("datafim"))m_datafim=(String)Parametros.getString("datafim");
			if(Parametros.containsKey("produto"))m_produto=(String)Parametros.getString("produto");
			if(Parametros.containsKey("grupo"))m_grupo=(String)Parametros.getString("grupo");
			if(Parametros.containsKey("familia"))m_familia=(String)Parametros.getString("familia");
			if(Parametros.containsKey("subfamilia"))m_subfamilia=(String)Parametros.getString("subfamilia");
			if(Parametros.containsKey("vendedor"))m_vendedor=(String)Parametros.getString("vendedor");
			if(Parametros.containsKey("ordenacao"))m_ordenacao=(String)Parametros.getString("ordenacao");
			if(Parametros.containsKey("portes"))m_portes=(int)Parametros.getInt("portes");
			if(Parametros.containsKey("servicos"))m_servicos=(int)Parametros.getInt("servicos");
		}
		m_txtDataFim=findViewById(R.id.frmImpMapaExisteStkPreview_txtDataFim);
		m_txtDataFim.setText(Funcoes.string_gData(m_datafim));
		if(bigscr){
			m_txtProduto=findViewById(R.id.frmImpMapaExisteStkPreview_txtProduto);
			// With a product filter, the label shows the code and description loaded from the
			// database; otherwise it shows a catch-all text.
			if(m_produto.trim().length()>0){
				CTabProdutos Produto=new CTabProdutos();
				Produto.LoadDB(m_ctx, m_produto);
				m_txtProduto.setText(Produto.Codigo+" "+Produto.Descricao);
			}else m_txtProduto.setText("Todos os Produtos");
			m_txtGrupo=findViewById(R.id.frmImpMapaExisteStkPreview_txtGrupo);
			if(m_grupo.trim().length()>0){
				CTabDefault Grupo=new CTabDefault();
				Grupo._LoadDB(m_ctx, "TabGrupoPro", m_grupo);
				m_txtGrupo.setText(Grupo.Codigo+" "+Grupo.Descricao);
			}else m_txtGrupo.setText("Todos os Grupos");
			m_txtFamilia=findViewById(R.id.frmImpMapaExisteStkPreview_txtFamilia);
			if(m_familia.trim().length()>0){
				CTabDefault Familia=new CTabDefault();
				Familia._LoadDB(m_ctx, "TabFamPro", m_familia);
				m_txtFamilia.setText(Familia.Codigo+" "+Familia.Descricao);
			}else m_txtFamilia.setText("Todas as Famílias");
			m_txtSubFamilia=findViewById(R.id.frmImpMapaExisteStkPreview_txtSubFamilia);
			if(m_subfamilia.trim().length()>0){
				CTabDefault SubFamilia=new CTabDefault();
				SubFamilia._LoadDB(m_ctx, "TabSubFamPro", m_subfamilia);
				m_txtSubFamilia.setText(SubFamilia.Codigo+" "+SubFamilia.Descricao);
			}else m_txtSubFamilia.setText("Todas as Subfamílias");
		}
		butImprimir=findViewById(R.id.frmImpMapaExisteStkPreview_butImprimir);
		butImprimir._setAutoResizeImgs(false);
		butImprimir.setOnClickListener(new btnImprimirClick());
		butFechar=findViewById(R.id.frmImpMapaExisteStkPreview_butCancelar);
		butFechar._setAutoResizeImgs(false);
		butFechar.setOnClickListener(new btnFecharClick());
		m_lvwTabela=findViewById(R.id.frmImpMapaExisteStkPreview_lvwTabela);
		m_lvwTabela._setTextSize(16);
		m_lvwTabela._setRowHeight(70);
		m_lvwTabela._setCabHeight(50);
		m_lvwTabela._setPermanentSelector(false);
		// Column names are the keys later passed to _setColumnValue in LoadMapa. The three numeric
		// columns use the configured quantity decimal places.
		ListViewColumn column=new ListViewColumn("Codigo", "Código", 160, 0, 0, "", 0);
		m_lvwTabela._addColumn(column);
		column=new ListViewColumn("Descricao", "Descrição", 340, 0, 0, "", 0);
		m_lvwTabela._addColumn(column);
		column=new ListViewColumn("Localizacao", "Loc.", 80, 0, 0, "", 0);
		m_lvwTabela._addColumn(column);
		column=new ListViewColumn("Entradas", "Entradas", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		m_lvwTabela._addColumn(column);
		column=new ListViewColumn("Saidas", "Saídas", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		m_lvwTabela._addColumn(column);
		column=new ListViewColumn("Existencia", "Exist.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		column.paddingRight=10;
		m_lvwTabela._addColumn(column);
		m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
		// Sorting is off so rows keep the order given by the query's ORDER BY clause.
		m_lvwTabela._setSorted(false);
		m_lvwTabela._setSortkey("Codigo");
		m_lvwTabela._setFieldForRecordID("NumRegisto");
		// Loading starts only after the columns and database name are set, since LoadMapa writes
		// rows by column name.
		new LoadMapa().execute();
		super.onCreate(savedInstanceState);
	}

	private class LoadMapa extends AsyncTask<Void, Void, Void>{
		/**
		 * Progress dialog shown while loading and dismissed in onPostExecute.
		 */
		ProgressDialog dlg;
		@Override
		protected void onPreExecute() {
			dlg = new ProgressDialog(m_ctx);
			dlg.setMessage("Aguarde por Favor!");
			dlg.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB_Empresa dbemp=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			dbemp.open();
			ArrayList<String> erpparam =new ArrayList<String>();
			// Ref and Lot are aliases for the product's flags, kept apart from the stock row's own
			// Referencia and Lote columns, which are read later by name.
			StringBuilder sqlstr=new StringBuilder(" Select ProdutosExistencias.*, Produtos.Descricao, Produtos.Referencia as Ref, Produtos.Lote as Lot ");
			sqlstr.append(" from ProdutosExistencias Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo");
			// Provides a base condition so each optional filter can be appended with "and".
			sqlstr.append(" Where ProdutosExistencias.NumRegisto>0 ");
			// Each non-empty filter appends one placeholder and one parameter in the same order.
			// For example, with only a group and a family set, the array is [grupo, familia],
			// matching the two placeholders.
			if(m_produto.trim().length()>0){
				erpparam.add(m_produto);
				sqlstr.append(" and ProdutosExistencias.Codigo=? ");
			}
			if(m_grupo.trim().length()>0){
				erpparam.add(m_grupo);
				sqlstr.append(" and Produtos.Grupo=? ");
			}
			if(m_familia.trim().length()>0){
				erpparam.add(m_familia);
				sqlstr.append(" and Produtos.Familia=? ");
			}
			if(m_subfamilia.trim().length()>0){
				erpparam.add(m_subfamilia);
				sqlstr.append(" and Produtos.SubFamilia=? ");
			}
			// ifnull makes a NULL flag count as '0', so such products stay included when freight
			// is excluded.
			if(m_portes==0)sqlstr.append(" and ifnull(Produtos.Portes,'0')='0' ");
			if(m_servicos==0)sqlstr.append(" and ifnull(Produtos.Servico,'0')='0' ");
			// The sort order is appended as text, not bound, so it must be a non-empty valid ORDER
			// BY expression.
			sqlstr.append(" Order by "+m_ordenacao);
			Cursor cursor=dbemp.Database().rawQuery(sqlstr.toString(), Funcoes.stringarray_ArrayList2Array(erpparam));
			if(cursor!=null){
				while(cursor.moveToNext()){

					String desc2="";
					// When the product's Ref flag is "1", the second description line lists the
					// eight variant fields, each followed by a semicolon.
					if(FuncoesDB.cs(cursor, "Ref").equals("1")){
						desc2=FuncoesDB.cs(cursor, "Estacao")+"; ";
						desc2+=FuncoesDB.cs(cursor, "Sexo")+"; ";
						desc2+=FuncoesDB.cs(cursor, "Referencia")+"; ";
						desc2+=FuncoesDB.cs(cursor, "Modelo")+"; ";
						desc2+=FuncoesDB.cs(cursor, "Cor")+"; ";
						desc2+=FuncoesDB.cs(cursor, "Tamanho")+"; ";
						desc2+=FuncoesDB.cs(cursor, "Comprimento")+"; ";
						desc2+=FuncoesDB.cs(cursor, "Fornece")+";";
					}else{
						// For products tracked by batch, the line shows the batch code. The dates
						// are added only when the loaded batch has a manufacture date.
						if(FuncoesDB.ci(cursor, "Lot")==1){
							desc2="Lote: "+FuncoesDB.cs(cursor, "Lote");
							CTabLotes lotes=new CTabLotes();
							lotes.LoadDB(m_ctx, FuncoesDB.cs(cursor, "Lote"));
							if(lotes.DataFabrico.trim().length()>0)desc2+="\nDt.Fab.: "+Funcoes.string_gData(lotes.DataFabrico)+" Dt.Val.: "+Funcoes.string_gData(lotes.DataValidade);
						}
					}

					String Produto=cursor.getString(cursor.getColumnIndex("Codigo"));
					String Local=cursor.getString(cursor.getColumnIndex("Localizacao"));
					// QuantExiste is used only to decide whether the row is shown, not for the
					// displayed stock.
					double existencia=FuncoesDB.cd(cursor, "QuantExiste");
					double saidas=FuncoesWEuroGest.CalcSaidasAteData(m_ctx, dbemp, Produto, m_datafim, FuncoesDB.cs(cursor, "Localizacao"), FuncoesDB.cs(cursor, "Lote"), FuncoesDB.cs(cursor, "Estacao"), FuncoesDB.cs(cursor, "Sexo"), FuncoesDB.cs(cursor, "Referencia"), FuncoesDB.cs(cursor, "Modelo"), FuncoesDB.cs(cursor, "Cor"), FuncoesDB.cs(cursor, "Tamanho"), FuncoesDB.cs(cursor, "Comprimento"), FuncoesDB.cs(cursor, "Fornece"));
					// Rows with both zero current stock and zero outflows up to the date are
					// skipped.
					if(existencia!=0 || saidas!=0){
						int row=m_lvwTabela._addItem(0, -1, false);
						m_lvwTabela._setColumnValue(row, "Codigo",Produto,false);
						String descr=FuncoesDB.cs(cursor, "Descricao");
						if(desc2.trim().length()>0)descr+="\n"+desc2;
						m_lvwTabela._setColumnValue(row, "Descricao",descr,false);
						m_lvwTabela._setColumnValue(row, "Localizacao",Local,false);
						m_lvwTabela._setColumnValue(row, "Entradas",Double.valueOf(cursor.getDouble(cursor.getColumnIndex("QuantIni"))),false);
						m_lvwTabela._setColumnValue(row, "Saidas",Double.valueOf(saidas),false);
						// The displayed stock is the initial quantity minus outflows up to the
						// closing date. For example, QuantIni 50 and saidas 12 give 38, while
						// Entradas shows 50.
						double calc=cursor.getDouble(cursor.getColumnIndex("QuantIni"))-saidas;
						m_lvwTabela._setColumnValue(row, "Existencia",Double.valueOf(calc),false);
					}
				}
				cursor.close();
			}
			// The database is closed only after the cursor, because CalcSaidasAteData uses the
			// same open connection for each row.
			dbemp.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The adapter is notified once after all rows are added, and then the wait dialog is
			// closed.
			m_lvwTabela._notifyAdapter();
			dlg.dismiss();
			super.onPostExecute(result);
		}
	}
	
	
	private class btnImprimirClick implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// m_dialog is shared with the printing helper, and each path below is responsible for
			// dismissing it.
			m_dialog=ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!", true);
			// The PDF model produces a file instead of sending data over Bluetooth.
			if(MainMod.config_PrinterModel== BluetoothPrinter.modPDFDocument){
				ImprimePDF docs=new ImprimePDF(m_ctx,m_dialog);
				docs.setOnImprimiuListener(new ImprimePDF.onImprimiuListener(){
					@Override
					public void onImprimiu(String Erro, String Caminho) {
						m_dialog.dismiss();
						// An empty error string means success, and the generated file path is then
						// handed to an external printing app.
						if(Erro.trim().length()>0){
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", Erro, "OK");
						}else Funcoes.void_SendPDF2App((android.app.Activity) m_ctx, "com.happy2print.premium", Caminho);
					}
				});
				docs.ImprimeExistencias(m_datafim, m_produto, m_grupo, m_familia, m_subfamilia, m_vendedor, m_ordenacao, m_portes, m_servicos);
			}else{
				// If Bluetooth is off, TostaBluetooth receives the open dialog so it can deal with
				// it.
				if(Funcoes.CheckBluetoothEnabled((Activity) m_ctx)){
					ImprimeDocs docs=new ImprimeDocs(m_ctx,m_dialog);
					docs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener(){
						@Override
						public void onImprimiu(String Erro) {
							// The error text is not shown here; the callback only closes the
							// dialog.
							m_dialog.dismiss();
						}
					});
					docs.ImprimeExistencias(m_datafim, m_produto, m_grupo, m_familia, m_subfamilia, m_vendedor, m_ordenacao, m_portes, m_servicos);
				}else Funcoes.TostaBluetooth(m_ctx, m_dialog);
			}
		}
	}

	private class btnFecharClick implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Closes the preview and returns to the calling screen.
			finish();
		}
	}

}
