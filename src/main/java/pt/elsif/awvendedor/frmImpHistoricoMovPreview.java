/*
 * Shows a preview table of product movements for a client and optional product between two dates,
 * and prints that history either as a PDF or on a Bluetooth printer. GetBaseIntent packs the user,
 * client code, product code and dates into extras, and onCreate unpacks them, loads the client and
 * product records and fills the header fields. onCreate then builds the table columns and starts
 * LoadMapa, which queries two movement tables off the UI thread and fills the table row by row.
 * Only after the query finishes does onPostExecute refresh the list and close its dialog.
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

public class frmImpHistoricoMovPreview extends Activity{

	// Context
	Context m_ctx;

	// Campos multirregisto	
	ListViewManager m_lvwTabela;
	
	// Campos
	TextView m_txtDataIni;
	TextView m_txtDataFim;
	TextView m_txtProduto;
	TextView m_txtCliente;
	TextView m_txtDescricao;
	TextView m_txtNome;

	private boolean bigscr=false;
	
	// Botões
	EButton	butImprimir;
	EButton butFechar;

	/**
	 * Stay empty strings when no date extra arrives; LoadMapa binds them straight into the date
	 * filters.
	 */
	String m_dataini="";
	String m_datafim="";
	String m_sqlvendaspronto = "";	
	ProgressDialog m_dialog;
	boolean m_impsaldoperiodo = false;
	
    /**
     * Filled from the extras in onCreate and read later by the print handlers and by LoadMapa.
     */
    CTabUtilizador 			m_utilizador;
    CTabClientes 			m_cliente;
    CTabProdutos        	m_produto;

    /**
     * Shared between the print click and its listeners, which dismiss it when printing reports
     * back.
     */
    ProgressDialog m_dlg;
    
    /**
     * The bundle keys here must match the ones onCreate checks, or that value is silently left at
     * its default.
     */
    public static Intent GetBaseIntent(Context context, 
    		CTabUtilizador utilizador, String cliente, String produto, String dataini, String datafim) {			
	
		Intent intent = new Intent(context, frmImpHistoricoMovPreview.class);		
		Bundle bundle = new Bundle();
		bundle.putSerializable("utilizador" , utilizador);
		bundle.putString("cliente", cliente);
		bundle.putString("produto", produto);
		bundle.putString("dataini", dataini);
		bundle.putString("datafim", datafim);
		intent.putExtras(bundle);
		return intent;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		m_ctx=this;

		if (bigscr=Funcoes.boolean_IsBigDisplay())
			{
				setContentView(R.layout.frm_imp_historicomov_preview_tab);
			}			
			else
			{
				setContentView(R.layout.frm_imp_historicomov_preview_tab);				
			}
		
		// The client and product extras are needed in practice, because m_cliente and m_produto
		// are read without a null check further down and in LoadMapa.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) 
			{				
				if (extras.containsKey("utilizador"))
					{	
						m_utilizador = (CTabUtilizador)extras.getSerializable("utilizador");
					}				
				
				if (extras.containsKey("cliente"))
					{	
						this.m_cliente = new CTabClientes();
	            		this.m_cliente.LoadDB(m_ctx,extras.getString("cliente"));
					}	
				
				if (extras.containsKey("produto"))
					{	
						this.m_produto = new CTabProdutos();
						this.m_produto.LoadDB(m_ctx, extras.getString("produto"));
					}
				
				if (extras.containsKey("dataini"))
					{							
						m_dataini = extras.getString("dataini");
					}
				
				if (extras.containsKey("datafim"))
					{							
						m_datafim = extras.getString("datafim");
					}
			}
			
		// TextViews	
		
		m_txtDataIni=(TextView) findViewById(R.id.frmImpHistoricomov_preview_txtDataIni);		
		m_txtDataIni.setText(Funcoes.string_gData(m_dataini));

		m_txtDataFim=(TextView) findViewById(R.id.frmImpHistoricomov_preview_txtDataFim);		
		m_txtDataFim.setText(Funcoes.string_gData(m_datafim));	
		
		m_txtCliente=(TextView) findViewById(R.id.frmImpHistoricomov_preview_txtCliente);
		m_txtCliente.setText(this.m_cliente.Codigo);		

		m_txtNome=(TextView) findViewById(R.id.frmImpHistoricomov_preview_txtNome);
		m_txtNome.setText(this.m_cliente.Descricao);
		
		m_txtProduto=(TextView) findViewById(R.id.frmImpHistoricomov_preview_txtProduto);
		m_txtDescricao=(TextView) findViewById(R.id.frmImpHistoricomov_preview_txtDescricao);
		
		// A blank product code means no product filter; LoadMapa skips the product condition in
		// the same case, so the header and the data agree.
		if(m_produto.Codigo.trim().length() > 0){			
			m_txtProduto.setText(this.m_produto.Codigo);	
			m_txtDescricao.setText(this.m_produto.Descricao);
		}else{
			m_txtProduto.setText("");
			m_txtDescricao.setText("Todos os Produtos");
		}
		
		//Botão Imprimir Mapa
		
		butImprimir=(EButton) findViewById(R.id.frmImpHistoricomov_preview_butImprimir);
		butImprimir._setAutoResizeImgs(false);
		         
		butImprimir.setOnClickListener(new View.OnClickListener() {
		 	public void onClick(View v) {		 		
			 		
			 		  // The dialog is modal-indeterminate and stays up until one of the print
			 		  // listeners or the Bluetooth fallback deals with it.
			 		  m_dlg = ProgressDialog.show(m_ctx, "Imprimindo!","Aguarde por Favor", true);
			    	 
			    	 // The configured printer model picks the output path: PDF generation needs no
			    	 // Bluetooth check, while every other model goes through the Bluetooth
			    	 // printer.
			    	 if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument){
			    		 
			    		 ImprimePDF m_PDF = new ImprimePDF(m_ctx, m_dlg);
			    		 m_PDF.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
				    		  public void onImprimiu(String Msg, String arquivo) {
				    			  m_dlg.dismiss();
				    			Activity act = (Activity)m_ctx;
				    			
				    			
				    			// An empty message means the PDF was produced, so the file is
				    			// handed to another app; any text is an error and is shown with a
				    			// failure sound instead.
				    			if(Msg.trim().length() > 0){
				    				VibraSounds.Play_Fail(m_ctx);

				    			new Alert(m_ctx).ShowInfoAlert("Atenção", Msg, "OK");
				    			}else
								Funcoes.void_SendPDF2App(act, "com.happy2print.premium", arquivo);
				    		  }
				    	 });
			    		 m_PDF.ImprimeHistoricoProCli(m_dataini, m_datafim, m_cliente, m_produto);
			    	 }else{
			    		 // When Bluetooth is off, no printing starts and the open dialog is passed
			    		 // to Funcoes.TostaBluetooth.
			    		 if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx))
							{
					
			    	      ImprimeDocs mn_Mapas=new ImprimeDocs(m_ctx, m_dlg);
			    	      mn_Mapas.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
			    	    	  public void onImprimiu(String Msg) {
			    	    		      m_dlg.dismiss();
			    	          }});
					
			    	      // The Bluetooth path receives plain codes and the client name instead of
			    	      // the record objects used by the PDF path.
			    	      mn_Mapas.ImprimeHistoricoProCli(m_dataini, m_datafim, m_cliente.Codigo , m_cliente.Descricao,  m_produto.Codigo);
							}
							else
								Funcoes.TostaBluetooth(m_ctx,m_dlg);
			    	 }
			}});
			      
		//Botão Fechar		
		butFechar=(EButton) findViewById(R.id.frmImpHistoricomov_preview_butCancelar);
		butFechar._setAutoResizeImgs(false);
	 		
		butFechar.setOnClickListener(new View.OnClickListener() {
		 		public void onClick(View v) {
		 			finish();
			}});
			      			
		//Campos Multiregisto - Tabela		
		
		m_lvwTabela = (ListViewManager) findViewById(R.id.frmImpHistoricomov_preview_lvwTabela);
		m_lvwTabela._setTextSize(16);		
		m_lvwTabela._setRowHeight(50);
		m_lvwTabela._setCabHeight(50);
		m_lvwTabela._setPermanentSelector(false);
		
		//Data
		ListViewColumn mcol = new ListViewColumn("Data", "Data", 120, 0, 1,"",0);
		mcol.paddingLeft = 10;
		m_lvwTabela._addColumn(mcol);
		
		//Tipo
		mcol = new ListViewColumn("Tipo", "Tipo", 50, 0, 0,"",0);		
		m_lvwTabela._addColumn(mcol);
		
		//Número
		mcol = new ListViewColumn("Numero", "Número", 100, 0, 0,"",0);				
		m_lvwTabela._addColumn(mcol);
		
		//Codigo Produto
		mcol = new ListViewColumn("Codigo", "Produto", 160, 0, 0,"",0);
		m_lvwTabela._addColumn(mcol);
			
		//Descrição Produto
		mcol = new ListViewColumn("Descricao", "Descrição", 250, 0, 0,"",0);
		m_lvwTabela._addColumn(mcol);
		
		//Quantidade
		mcol = new ListViewColumn("QuantNormal", "Quant.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);				
		m_lvwTabela._addColumn(mcol);
		
		//Preço
		mcol = new ListViewColumn("Preco", "Preço", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);		
		m_lvwTabela._addColumn(mcol);

		//Desconto1
		mcol = new ListViewColumn("DescontoPer1", "D1", 60, 1, 2, "", MainMod.config_ParamGeral.CasaDec);		
		m_lvwTabela._addColumn(mcol);
		
		//Desconto2
		mcol = new ListViewColumn("DescontoPer2", "D2", 60, 1, 2, "", MainMod.config_ParamGeral.CasaDec);		
		m_lvwTabela._addColumn(mcol);
		
		//Desconto3
		mcol = new ListViewColumn("DescontoPer3", "D3", 60, 1, 2, "", MainMod.config_ParamGeral.CasaDec);		
		m_lvwTabela._addColumn(mcol);			
				
		m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
		m_lvwTabela._setSorted(false);
		m_lvwTabela._setSortkey("Data");
		m_lvwTabela._setFieldForRecordID("NumRegisto");

		//Carrega Tabela
		new LoadMapa().execute();	
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Runs the history query in the background while a plain progress dialog covers the screen.
	 */
	private class LoadMapa extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog dlg;
		
		protected void onPreExecute() {
			
			dlg = new ProgressDialog(m_ctx);				
			dlg.setMessage("Aguarde por Favor!");
			dlg.show();
			
			super.onPreExecute();
		}
		
		/**
		 * Every row is added with its last argument false, and the adapter is notified only once
		 * in onPostExecute.
		 */
		protected Void doInBackground(Void... params) {
			
			DB_Empresa db_empresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			db_empresa.open();
			
			ArrayList<String> mArgList = new ArrayList<String>();
						
			// The first half reads the history table. Each ? is bound from mArgList in the order
			// it is appended, so conditions and arguments must always be added together.
			StringBuilder mbuilder = new StringBuilder(" Select AfectaStk, Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3 from MovProdutoHistProCli Where MovProdutoHistProCli.NumRegisto>0 and MovProdutoHistProCli.Data>=? and MovProdutoHistProCli.Data<=? ");
			mArgList.add(m_dataini);
			mArgList.add(m_datafim);
			
			// Each optional filter adds one argument. With product P1 and client C1 the list
			// becomes dataini, datafim, P1, C1, then the same four again for the second half,
			// eight in all; with neither filter it holds four.
			if (m_produto.Codigo.trim().length() > 0)
			{
				mArgList.add(m_produto.Codigo);
				mbuilder.append(" and MovProdutoHistProCli.Codigo=? ");
			}
						
			if (m_cliente.Codigo.trim().length() > 0)
				{
					mArgList.add(m_cliente.Codigo);
					// Clifor='C' keeps only client-side movements whenever a client code is given.
					mbuilder.append(" and MovProdutoHistProCli.Terceiro=? and MovProdutoHistProCli.Clifor='C'  ");
				}
			// The second half adds local movements from MovProduto: only rows whose RegistoServer
			// is null or 0 and whose Estado is not 'A' are taken. UNION ALL keeps duplicates
			// between the two sources.
			mbuilder.append( " UNION ALL  Select AfectaStk, Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3 from MovProduto  Where MovProduto.NumRegisto>0 and MovProduto.Data>=? and MovProduto.Data<=? and ifnull(MovProduto.RegistoServer,0)=0 and MovProduto.Estado<>'A' ");
			mArgList.add(m_dataini);
			mArgList.add(m_datafim);
			
			if (m_produto.Codigo.trim().length() > 0)
			{
				mArgList.add(m_produto.Codigo);
				mbuilder.append(" and MovProduto.Codigo=? ");
			}
			
			if (m_cliente.Codigo.trim().length() > 0)
				{
					mArgList.add(m_cliente.Codigo);
					mbuilder.append(" and MovProduto.Terceiro=? and MovProduto.Clifor='C'  ");
				}
	
			// In SQLite this ORDER BY sorts the combined result of both selects, not just the
			// second one.
			mbuilder.append(" Order by Data ");
						
			// The argument list is turned into the String array rawQuery expects; its length must
			// equal the number of ? markers.
			Cursor m_Cursor= db_empresa.Database().rawQuery(mbuilder.toString(),Funcoes.stringarray_ArrayList2Array(mArgList) );
	
			if (m_Cursor != null) {		
		        while (m_Cursor.moveToNext()){
		        	
		        	// _addItem returns the index of the new row, and every following
		        	// _setColumnValue call writes into that row.
		        	int row=m_lvwTabela._addItem(0, -1, false);													
		        							
					m_lvwTabela._setColumnValue(row,"Data",m_Cursor.getString(m_Cursor.getColumnIndex("Data")),false);
					m_lvwTabela._setColumnValue(row,"Tipo",m_Cursor.getString(m_Cursor.getColumnIndex("Tipo")),false);
					m_lvwTabela._setColumnValue(row,"Numero",m_Cursor.getString(m_Cursor.getColumnIndex("Numero")),false);					
					m_lvwTabela._setColumnValue(row,"Codigo",m_Cursor.getString(m_Cursor.getColumnIndex("Codigo")),false);
					m_lvwTabela._setColumnValue(row,"Descricao",m_Cursor.getString(m_Cursor.getColumnIndex("Descricao")),false);
					// Saídas de stock ("S-") mostram a quantidade negativa
					if (m_Cursor.getString(m_Cursor.getColumnIndex("AfectaStk")).equals("S-"))
						m_lvwTabela._setColumnValue(row,"QuantNormal",m_Cursor.getDouble(m_Cursor.getColumnIndex("QuantNormal")) * (-1),false);					
					else
						m_lvwTabela._setColumnValue(row,"QuantNormal",m_Cursor.getDouble(m_Cursor.getColumnIndex("QuantNormal")),false);					
						
					// Price and the three discount percentages are read as doubles and shown with
					// the decimals set on their columns.
					m_lvwTabela._setColumnValue(row,"Preco",m_Cursor.getDouble(m_Cursor.getColumnIndex("Preco")),false);
					m_lvwTabela._setColumnValue(row,"DescontoPer1",m_Cursor.getDouble(m_Cursor.getColumnIndex("DescontoPer1")),false);
					m_lvwTabela._setColumnValue(row,"DescontoPer2",m_Cursor.getDouble(m_Cursor.getColumnIndex("DescontoPer2")),false);
					m_lvwTabela._setColumnValue(row,"DescontoPer3",m_Cursor.getDouble(m_Cursor.getColumnIndex("DescontoPer3")),false);

	       }			
        		// The cursor is closed before the database connection that produced it.
        		m_Cursor.close();         
			}          
			
			db_empresa.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {				
			// Rows were added without refreshing, so the list only shows them after this notify on
			// the UI thread.
			m_lvwTabela._notifyAdapter();
			
			dlg.dismiss();
			super.onPostExecute(result);
		}
	}
}
