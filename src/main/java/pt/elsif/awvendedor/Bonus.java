/*
 * Works out quantity bonuses for the sales lines of a document and writes them back as bonus
 * lines. ChamaBonus checks the document lines and the TabBonus rules that have AplicaPercDeduz
 * set, then either stops with an alert or opens the bonus screen through MostraBonus. MostraBonus
 * builds a dialog with a checkbox list and fills it through CalculaBonus_Calcula. The calculation
 * runs in a background task on a manual call, and on the calling thread when the automatic flag is
 * set. ProcessaBonus_Processa reads the checked rows of that same list, first reducing base
 * product lines where a rule deducts and then adding bonus lines to the document. The list, the
 * dialogs and the error text live in fields shared by these steps, so the list must be filled
 * before processing runs.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class Bonus
{
	/**
	 * Context used for every dialog, alert, sound and database helper created here.
	 */
	private Context m_ctx;
	
	private Doc m_documento = null;
	
	/**
	 * Set only by ProcessaBonus_Processa when AddLinhaToDoc fails, and shown by ProcessaBonus in
	 * its failure alert.
	 */
	private String lastError = "";
	/**
	 * Chooses the dialog size in MostraBonus.
	 */
	private boolean bigscr = false;

	public Bonus(Context ctx, Doc documento, boolean _bigscr)
	{		
	    m_ctx = ctx;
	    m_documento = documento;
	    this.bigscr = _bigscr;
	}
	
	/**
	 * When buscar_automatico is true, every alert is suppressed. In that mode an empty document,
	 * or one that already has bonus lines, makes the method return without doing anything.
	 */
	public void ChamaBonus(boolean buscar_automatico)
	{
		// An empty document stops a manual call with an alert; an automatic call simply falls out
		// of the method.
		if (m_documento.getLinhas().size() <= 0)
		{
			if (!buscar_automatico)
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Não tem linhas lançadas no documento!", "OK");
				return;
			}	
		}
		else
		{
			// Counts the bonus rules that deduct from the sold quantity; ifnull makes a null
			// AplicaPercDeduz count as 0. The result decides both the early stop below and whether
			// the screen opens at once.
			int verifica_bonus_deducao = Funcoes.int_GetFieldValue(m_ctx, 
			 				  			"Select count(*) as Conta from TabBonus Where ifnull(AplicaPercDeduz,0)=1 ", 
			 				  			"Conta", null, MainMod.DB_EmpresaName);		 
			// A manual call with no deducting rules stops here. As a result, the code after this
			// check only sees a zero count on automatic calls.
			if (verifica_bonus_deducao == 0 && !buscar_automatico)
			{
				//sem deduçao!
				new Alert(m_ctx).ShowInfoAlert("Atenção!", "A aplicação de bónus será feita no encerramento do documento.", "OK");
				return;
			}
							
			// Existing bonus lines block a manual call. An automatic call ends with nothing added,
			// so no second set of bonus lines is written.
			if (m_documento.TemLinhasBonus())
			{
				if (!buscar_automatico)
				//se não estivermos aplicar bonus no fecho do doc, mostramos o alerta de tem bonus!
				//mas se estiver a processar o fecho do doc. ignoramos este alerta...
				{
					//tem linhas bonus, deve começar por apagar o bónus...					
					
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Aplicação de Bónus", "Já existem bónus aplicados neste documento.\nDeve primeiro eliminar os bónus existentes e reprocessar novamente.", "OK");
					return;  //nao vamos avançar mais...
				}
			}
			else
			{
			
				if (verifica_bonus_deducao > 0)
				{//tem deduçao, vamos já abrir o ecrã do bónus para o operador ir vendo...
					this.MostraBonus(buscar_automatico);
					return;
				}
				
				// Reached only when there are no deducting rules, which after the check above
				// means an automatic call. MostraBonus(true) then fills the list on this thread
				// without showing the dialog.
				if (!m_documento.TemLinhasBonus())
				{						
					this.MostraBonus(buscar_automatico);
					return;
					
				}
				
				if (!buscar_automatico)
				{  
					//pedir para apagar os bonus existentes...
					
					Alert alert = new Alert(m_ctx);
					alert.Show2ButtonAlert("Atenção", "Já tem linhas de bónus lançadas!\nPara continuar é necessário eliminar todas as linhas de bónus lançadas e recalcular novo bónus.\nConfirma?", "OK", "Cancelar");
					alert.setOnRetAlertListener(new Alert.RetAlertListener()
					{				
						@Override
						public void RetAlert(Context thisctx, int AlertResult, String alertTitle, String alertTextButton1, String alertTextButton2)
						{					
							if (AlertResult == 1)
							{				
								//Apagar todas as Linhas de Bonus;
								for (DocLinha l : m_documento.getLinhasBonus())
								{
									m_documento.Delete(m_ctx, l.getNumRegisto(), "F");
								}
								
								MostraBonus(buscar_automatico);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Runs ProcessaBonus_Processa off the UI thread behind a spinner kept in m_dlg_aguarde.
	 * Passing null makes each checked row open its own DB_Empresa.
	 */
	class ProcessaBonus extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Processando Bónus", true);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			m_dlg_aguarde.dismiss();
			if (result)
			{
				// Reloads the document so its line list reflects the deductions and bonus lines
				// just written, then closes the bonus screen.
				m_documento.LoadDoc(m_ctx, "F");
				
				m_dialog_bonus.dismiss();
			}
			else
			{
				Alert alert = new Alert(m_ctx);
				VibraSounds.Play_Fail(m_ctx);
				// Rows written before the failure stay, so the document is reloaded and the dialog
				// closed. A new try starts again from ChamaBonus and its check for bonus lines.
				m_documento.LoadDoc(m_ctx, "F");
				m_dialog_bonus.dismiss();
				alert.ShowInfoAlert("Atenção!", Bonus.this.lastError, "OK");
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return ProcessaBonus_Processa(null);
		}
		
	}
	
	/**
	 * Returns false only when AddLinhaToDoc refuses a bonus line, with lastError set. A row that
	 * throws is skipped, and the method still returns true. A connection passed in as
	 * ret_DB_Empresa is closed by the finally block after each row and reopened by the isOpen
	 * check on the next row, exactly like one created here.
	 */
	public boolean ProcessaBonus_Processa(DB_Empresa ret_DB_Empresa)
	{
		//aplicar deduçao	
		int verifica_bonus_deducao = Funcoes.int_GetFieldValue(m_ctx, 
	 				  			"Select count(*) as Conta from TabBonus Where ifnull(AplicaPercDeduz,0)=1 ", 
	 				  			"Conta", null, MainMod.DB_EmpresaName);
		// Deduction phase: runs before any bonus line is added, and only when at least one
		// deducting rule exists.
		if (verifica_bonus_deducao > 0)
		{
		
			for (int lv = 0; lv < m_lvwBonus._getRecordCount(); lv++)
			{
				// Only ticked rows take part, so unticking a row in the dialog drops both its
				// deduction and its bonus line.
				if (!m_lvwBonus._getItemChecked(lv)) continue;
				
				String strComDeducao = m_lvwBonus._getStringColumnValue(lv, "ComDeducao");
				if (strComDeducao.equals("S"))
				{	
					String strProdutoBase = m_lvwBonus._getStringColumnValue(lv, "ProdutoBase");
					double valor_bonus_deducao = m_lvwBonus._getDoubleColumnValue(lv, "Bonus");			
					
					//deduzimos essa quant. às linhas deste produto
					
					for (int ld = 0; ld < m_documento.getLinhas().size(); ld++)
					{
						DocLinha l = (DocLinha) m_documento.getLinhas().get(ld);
						// Only lines marked for closing and not flagged as bonus are reduced.
						// These are the same lines whose quantities CalculaBonus_Calcula summed.
						if (l.getSelecFecha() == 1 && (l.getBonus() == 0))
						{
							if (l.getProduto().Codigo.equals(strProdutoBase))
							{
								// Example with a line of 10 units: a deduction of 4 leaves 6 and
								// is used up. A deduction of 10 is not less than the quantity, so
								// the line is deleted and the remaining 0 triggers the break. In
								// the first case the quantity is rounded to CasaDecQuant and the
								// changed line is passed back through AddLinhaToDoc.
								if (valor_bonus_deducao < l.getQuantNormal())
								{
									l.setQuantNormal(Funcoes.double_Arredonda(l.getQuantNormal() - valor_bonus_deducao, MainMod.config_ParamGeral.CasaDecQuant), false);
									l.ActValoresLinha();
									m_documento.AddLinhaToDoc(m_ctx, "F", l, false);
									valor_bonus_deducao = 0;
								}
								else
								{
									valor_bonus_deducao = valor_bonus_deducao - l.getQuantNormal();
									m_documento.Delete(m_ctx, l.getNumRegisto(), "F", false);
								}
								
								// Stops walking lines once this row's deduction is used up, so
								// later lines of the same product keep their quantity.
								if (valor_bonus_deducao <= 0)
								{
									break;
								}
							}
						}
						
					}			
				}
			}
		}
	
		// Bonus phase: one pass over the ticked rows, each row possibly becoming one bonus line.
		for (int lv = 0; lv < m_lvwBonus._getRecordCount(); lv++)
		{
			if (!m_lvwBonus._getItemChecked(lv)) continue;
			
			String strProduto = m_lvwBonus._getStringColumnValue(lv, "Produto");
			String strProdutoBase = m_lvwBonus._getStringColumnValue(lv, "ProdutoBase");
			String strLocalizacao = m_lvwBonus._getStringColumnValue(lv, "Localizacao");
			String strLote = m_lvwBonus._getStringColumnValue(lv, "Lote");
			String strDataValidade = m_lvwBonus._getStringColumnValue(lv, "DataValidade");
			String strDataFabrico = m_lvwBonus._getStringColumnValue(lv, "DataFabrico");
			
			// Per-lot or per-line quantity set by CalculaBonus_Calcula in the Bonus column.
			double QuantBonus = m_lvwBonus._getDoubleColumnValue(lv, "Bonus");
			
			DB_Empresa db_empresa = null;
			if (ret_DB_Empresa == null)
			{
				db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			}
			else
				db_empresa = ret_DB_Empresa;
			
			try
			{
				if (!db_empresa.Database().isOpen())
				{
					db_empresa.open();
				}
				
				StringBuilder sb_query_buscar_infocampos = new StringBuilder();
				
				// Finds the newest open line of the base product in this document; its descriptive
				// fields are copied into the bonus line. The arguments below must follow the
				// placeholder order Codigo, Terceiro, Tipo, Ano, Numero, Utilizador. Ano is the
				// first four characters of the document date.
				sb_query_buscar_infocampos.append("Select * from MovProduto Where Codigo=? and NumEncomenda='' and NumGuia='' and "
							+ " CliFor='C' and Terceiro=? and Tipo=? and Ano=? and Numero=? and Fechado<>'S' and Utilizador=? order by numRegisto DESC");
				
				ArrayList<String> campos_args = new ArrayList<String>();
				campos_args.add(strProdutoBase);	
				campos_args.add(m_documento.getCliente().Codigo);
				campos_args.add(m_documento.getTipoMov().Codigo);
				campos_args.add(m_documento.getData().substring(0, 4));
				campos_args.add(m_documento.getNumFechar());		
				campos_args.add(MainMod.config_ExportVendedores.UtilAssoc);
				
				Cursor c = db_empresa.Database().rawQuery(sb_query_buscar_infocampos.toString(), Funcoes.stringarray_ArrayList2Array(campos_args));
				if (c != null)
				{
					// If no such line exists, nothing is added for this row and processing moves
					// on without an error.
					if(c.moveToFirst())
					//existe um doc de venda ja queto, portanto usar os campos dele!
					{
						// Lot, dates and location come from the list row, and descriptive fields
						// from the base line. Price, discounts and tax values are zero.
						DocLinha nova_linha = new DocLinha();
																
						nova_linha.setLote(strLote);
						nova_linha.setDataFabrico(strDataFabrico);
						nova_linha.setDataValidade(strDataValidade);
						
						nova_linha.setIRSIncid(0);
						nova_linha.setPaletes(FuncoesDB.cd(c, "Paletes"));
						nova_linha.setPecas(FuncoesDB.cd(c, "Pecas"));
						
						nova_linha.setIRSTaxa(0, true);
						nova_linha.setValorIliq(0);
						nova_linha.setIRSVal(0);
						nova_linha.setPromocao("");
						nova_linha.setIdentifica(""); 
						nova_linha.setEstacao(FuncoesDB.cs(c, "Estacao"));
						nova_linha.setSexo(FuncoesDB.cs(c, "Sexo"));				
						nova_linha.setReferencia(FuncoesDB.cs(c, "Referencia"));
						nova_linha.setModelo(FuncoesDB.cs(c, "Modelo"));
						nova_linha.setCor(FuncoesDB.cs(c, "Cor"));
						nova_linha.setTamanho(FuncoesDB.cs(c, "Tamanho"));
						nova_linha.setComprimento(FuncoesDB.cs(c, "Comprimento"));
						nova_linha.setFornece(FuncoesDB.cs(c, "Fornece"));				
						
						// Loads the product from the row's Produto column, which can differ from
						// the base product when the rule gives another item.
						CTabProdutos LinhaProduto = new CTabProdutos();
						LinhaProduto.LoadDB(db_empresa, strProduto);						
						nova_linha.setProduto(LinhaProduto);
						// Runs before the bonus-specific setters below, so the bonus flag,
						// quantity, zero price and zero discounts set afterwards are the values
						// that remain.
						nova_linha.LoadValoresProduto(m_ctx, m_documento.getCliente(), m_documento.getData(), m_documento.getTipoMov().Codigo);
						
						// The flag keeps this line out of the IfNull(Bonus,0)=0 queries and the
						// getBonus()==0 test above. A later calculation therefore never sums it or
						// deducts from it.
						nova_linha.setBonus(1);					
						nova_linha.setQuantNormal(QuantBonus, false);
						
						nova_linha.setPVPAplicado(FuncoesDB.cs(c, "PVPAplicado"));
						nova_linha.setPrecoAplicado(0, false);
				
						nova_linha.setDescPer1(0, false);				
						nova_linha.setDescPer2(0, false);
						nova_linha.setDescPer3(0, false);	
						
						nova_linha.setArmazem(MainMod.config_ExportVendedores.Armazem);
						
						nova_linha.setObsLinha(FuncoesDB.cs(c, "ObsLinha"));
						nova_linha.setLocalizacao(strLocalizacao);
						// Recomputes the line totals after all setters have run.
						nova_linha.ActValoresLinha();
						
						// The failure path closes the cursor and the database itself before
						// returning; the finally block then finds the database already closed.
						if (m_documento.AddLinhaToDoc(m_ctx, "F", nova_linha, false) < 0)
						{
							lastError = m_documento.LastErrorMsg;								
							
							c.close();
							db_empresa.close();							
							return false;
						}
					}
					c.close();		
				}				
			}
			catch(Exception e)
			{
				// A row that throws contributes nothing; the loop continues with the next ticked
				// row.
				if (db_empresa.Database().isOpen())
				{
					db_empresa.close();
				}
				continue;				// nesta linha não vamos dar bónus ... passamos para a seguinte...
			}
			finally
			{
				// Also closes a caller-supplied connection, which the next row's isOpen check
				// reopens.
				if (db_empresa.Database().isOpen())
				{
					db_empresa.close();
				}
			}
		} //fim do for lv
				
		return true;
	}
	
	/**
	 * Screen state shared across steps: MostraBonus creates these, CalculaBonus_Calcula fills
	 * m_lvwBonus, and ProcessaBonus_Processa reads it back. Both tasks use m_dlg_aguarde for their
	 * spinner.
	 */
	private Dialog m_dialog_bonus = null;
	private EButton butProcessarBonus = null;
	private EButton butCancelarBonus = null;
	private ListViewManager m_lvwBonus = null;
	private ProgressDialog m_dlg_aguarde = null;
	/**
	 * Creates a new dialog and list on each call, replacing the previous ones in the shared
	 * fields.
	 */
	private void MostraBonus(final boolean buscar_automatico_bonus)
    {
		m_dialog_bonus = new Dialog(m_ctx);
    	m_dialog_bonus.setTitle("Controlo de Bónus (Quantidades)");
    	
    	// The title view may not exist in the dialog, hence the null check before restyling it.
    	TextView title = (TextView) m_dialog_bonus.findViewById(android.R.id.title);
		if (title != null)
		{
			title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			title.setTextSize(25);
		}
    	
    	m_dialog_bonus .setContentView(R.layout.frmfacturacli1_ins_bonus);    	    	
    	
    	// The first fraction is 0.60 on big screens and 0.85 otherwise; the second is 0.95 in both
    	// cases.
    	if (bigscr)
    	{
    		Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_bonus, (float) 0.60, (float) 0.95);	    		
    	}
    	else
    	{    		
    		Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_bonus, (float) 0.85, (float) 0.95);	    		
    	}
    	  
    	    	
    	butProcessarBonus = (EButton) m_dialog_bonus.findViewById(R.id.frmFacturaCli1_Ins_Bonus_butProcessar);
	  	butProcessarBonus._setAutoResizeImgs(false);
	  	butProcessarBonus.setOnClickListener
            (
          		  new View.OnClickListener() 
          		  {
          		      public void onClick(View v) 
          		      {
          		    	// Does nothing when the document has no lines, so no processing task
          		    	// starts.
          		    	if (m_documento.getLinhas().size() == 0) return;
          		    	
          		        new ProcessaBonus().execute();
          		      }
          		  }
            ); 
	  	
    	
    	butCancelarBonus = (EButton) m_dialog_bonus.findViewById(R.id.frmFacturaCli1_Ins_Bonus_butFechar);
	  	butCancelarBonus._setAutoResizeImgs(false);
	  	butCancelarBonus.setOnClickListener
	  	(
	  	  new View.OnClickListener()
	  	  {
	  		  public void onClick(View v)
	  		  {
	  			  m_dialog_bonus.dismiss();
	  		  }
	  	  }
	  	); 
	  	
    	// Each column's first argument is the key that _setColumnValue and the column getters use,
    	// so renaming a column breaks the calculation and the processing.
    	m_lvwBonus = (ListViewManager) m_dialog_bonus.findViewById(R.id.frmFacturaCli1_Ins_Bonus_lvwBonus);
    	m_lvwBonus._setCabHeight(40);
    	m_lvwBonus._setRowHeight(40);
    	
    	m_lvwBonus._addColumn(new ListViewColumn("Produto", "Produto", 160, 0, 0, "",0));
    	
    	ListViewColumn ldescricaoitem = new ListViewColumn("Descricao", "Descrição", 350, 0, 0, "",0);
    	ldescricaoitem.fillToEnd = false;
    	m_lvwBonus._addColumn(ldescricaoitem);
    	
    	// Bonus and Existencia are shown with CasaDecQuant decimals, the same precision used for
    	// rounding deducted quantities.
    	ListViewColumn lc1 = new ListViewColumn("Bonus", "Bónus", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);    	
    	m_lvwBonus._addColumn(lc1);
    	
    	ListViewColumn lc3 = new ListViewColumn("Existencia", "Existencia", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);    	
    	m_lvwBonus._addColumn(lc3);
    	
    	ListViewColumn llocalizacao = new ListViewColumn("Localizacao", "Localização", 150, 0, 0, "",0);
    	llocalizacao.paddingLeft =10; 
    	m_lvwBonus._addColumn(llocalizacao);
    	
    	ListViewColumn llote = new ListViewColumn("Lote", "Lote", 100, 0, 0, "",0);    	
    	m_lvwBonus._addColumn(llote);
    	
    	ListViewColumn ldatafabrico = new ListViewColumn("DataFabrico", "Dt.Fabrico", 100, 0, 1, "",0);    	
    	m_lvwBonus._addColumn(ldatafabrico);
    	
    	ListViewColumn ldatavalidade = new ListViewColumn("DataValidade", "Dt.Validade", 100, 0, 1, "",0);    	
    	m_lvwBonus._addColumn(ldatavalidade);
    	
    	// ProdutoBase and ComDeducao have no caption and size 0. They carry, per row, the sold
    	// product and the deduction flag that ProcessaBonus_Processa reads.
    	ListViewColumn lProdutoBase = new ListViewColumn("ProdutoBase", "", 0, 0, 0, "",0);    	
    	m_lvwBonus._addColumn(lProdutoBase);
    	
    	ListViewColumn lComDeducao = new ListViewColumn("ComDeducao", "", 0, 0, 0, "",0);    	
    	m_lvwBonus._addColumn(lComDeducao);
    	
    	m_lvwBonus._setTextSize(18);
    	m_lvwBonus._setDbName(MainMod.DB_EmpresaName);      		               
    	m_lvwBonus._setPermanentSelector(false);
    	
    	// Checkboxes select the rows to apply; CalculaBonus_Calcula ticks every row it adds.
    	m_lvwBonus._setCheckBoxes(true);    	
    	m_lvwBonus._InitAdapter();
      	    
    	// A manual call calculates in a task that then shows the dialog. An automatic call fills
    	// the list on this thread, and the dialog is neither shown nor its adapter notified.
    	if (!buscar_automatico_bonus)
    	{
    		new CalculaBonus().execute();
    	}
    	else
    	{
    		CalculaBonus_Calcula();
    	}
    }
	
	
	/**
	 * Fills the list off the UI thread, then shows the dialog only if at least one row was
	 * produced.
	 */
	class CalculaBonus extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Calculando Bónus", true);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// The rows were added in the background, so the adapter is refreshed here on the UI
			// thread before the count is checked.
			m_lvwBonus._notifyAdapter();
			
			m_dlg_aguarde.dismiss();
			// With no rows, an alert is shown and the dialog is never displayed.
			if (m_lvwBonus._getRecordCount() <= 0)
			{
				Alert alert = new Alert(m_ctx);
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção!", "Os produtos lançados não contemplam bónus.", "OK");
			}
			else
			{
				m_dialog_bonus.show();
			}			
			super.onPostExecute(result);
			
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			CalculaBonus_Calcula();		
			return null;
		}
	}
	
	/**
	 * Any failure abandons the calculation silently; rows already added stay in the list.
	 */
	private void CalculaBonus_Calcula()
	{
    	//pre calcular os bonus, devemos usar uma estrutura que seja acumulado o bonus para que possamos depois ir colocando esses valores por lotes...
			
		ArrayList<CBonusPrecalc> prebonus = new ArrayList<CBonusPrecalc>();
		{
			
			DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try
			{				
				db_empresa.open();
				
				// Apurar os articulos c/ qtdads (com a exceção dos que nao vamos calcular bonus)
						
				ArrayList<String> campos_args3 = new ArrayList<String>();
				
				// The argument order here is Terceiro, Tipo, Numero, Ano, Utilizador, matching
				// this query's placeholders. It differs from the query in ProcessaBonus_Processa.
				campos_args3.add(m_documento.getCliente().Codigo);
				campos_args3.add(m_documento.getTipoMov().Codigo);
				campos_args3.add(m_documento.getNumFechar());
				campos_args3.add(m_documento.getData().substring(0, 4));
				campos_args3.add(MainMod.config_ExportVendedores.UtilAssoc);
				
				// Sums each product per warehouse over the open, selected, non-bonus lines. For
				// example, 6 units in one warehouse and 4 in another give two GetBonus calls, with
				// 6 and 4, rather than one call with 10.
				Cursor c_qtds = db_empresa.Database().rawQuery("Select Armazem,Codigo,sum(QuantNormal) as QuantNormal from MovProduto " +
																		  		"where " +
																		  		"Terceiro=? and "+																		  		
																		  		" CliFor='C' "+																		  		
																		  		"and Tipo=? and "+
																		  		"Numero=? and Ano=? and "+																		  												
																		  		"Fechado<>'S' and Utilizador=? and SelecFecha=1 "+
																		  		"and NumEncomenda='' "+
																		  		"and NumGuia='' and IfNull(Bonus,0)=0 "+
																		  		"group by Armazem,Codigo order by Armazem,Codigo  "
																		  		, Funcoes.stringarray_ArrayList2Array(campos_args3));
				
				if (c_qtds != null)
				{
					while(c_qtds.moveToNext())
					{
						CBonusPrecalc precalc = new CBonusPrecalc();					
						precalc.Produto = FuncoesDB.cs(c_qtds, "Codigo");
						precalc.Armazem = FuncoesDB.cs(c_qtds, "Armazem");
						precalc.QuantMov = FuncoesDB.cd(c_qtds, "QuantNormal");										
						
						FuncoesWEuroGest_GetBonus_RET bonus = FuncoesWEuroGest.GetBonus(m_ctx, m_documento.getCliente().Codigo, precalc.Produto, m_documento.getData(), precalc.QuantMov);
						precalc.Bonus = bonus.GetBonus_RET;
						precalc.ProdutoBonus = bonus.strProduto_RET;
						precalc.ComDeducao = bonus.strComDeducao_RET;
												
						// Products whose rule gives no bonus are dropped here, so they never reach
						// the list.
						if (precalc.Bonus>0)
						{
								prebonus.add(precalc);
						}
						
					}
					c_qtds.close();
				}
								
				double qtd_Bonus;				
				for (CBonusPrecalc v_pre : prebonus)
				{
					CTabProdutos p = new CTabProdutos();
					// A blank ProdutoBonus means the bonus is paid in the sold product itself.
					if (v_pre.ProdutoBonus.trim().equals(""))
					{
						p.LoadDB(m_ctx, v_pre.Produto);
					}
					else
						p.LoadDB(m_ctx, v_pre.ProdutoBonus);
					
					String ultima_localizacao = p.getUltimaLocalizacao(m_ctx);
					
					// Deducting rules spread the bonus over the document's own lines of the sold
					// product. For example, a bonus of 5 over lines of 3 and 4 gives rows of 3 and
					// 2, and each later line is skipped. Existencia then holds the line quantity,
					// not stock.
					if (v_pre.ComDeducao.equals("S"))
					{
						//nao importa onde temos o item (se não tem deveria trazer uma arrozeira!)
						double qtd_atribuir_bonus = v_pre.Bonus;

						StringBuilder qBuscar_doc = new StringBuilder();
		
						qBuscar_doc.append("Select QuantNormal, Lote, Localizacao, DataFabrico, DataValidade from MovProduto "
				  					   + "where Codigo=? and Armazem=? and "+																							  		
								  "Terceiro=? and "+		
								  " CliFor='C' "+								  		
								  "and Tipo=? and "+
								  "Numero=? and Ano=? and "+												
								  "Fechado<>'S' and Utilizador=? and SelecFecha=1 "+
								  "and NumEncomenda='' "+
								  "and NumGuia='' and IfNull(Bonus,0)=0  "
								  );
						
						ArrayList<String> campos_args = new ArrayList<String>();						
						
						campos_args.add(v_pre.Produto);
						// Uses the configured warehouse rather than the summed group's Armazem.
						campos_args.add(MainMod.config_ExportVendedores.Armazem);
						campos_args.add(m_documento.getCliente().Codigo);
						campos_args.add(m_documento.getTipoMov().Codigo);					
						campos_args.add(m_documento.getNumFechar());
						campos_args.add(m_documento.getData().substring(0, 4));
						campos_args.add(MainMod.config_ExportVendedores.UtilAssoc);				
					
						Cursor c = db_empresa.Database().rawQuery(qBuscar_doc.toString(), Funcoes.stringarray_ArrayList2Array(campos_args));
						
						if (c != null)
						{				
							while(c.moveToNext())
							{
								// Continue rather than break, so the remaining cursor rows are
								// read and ignored.
								if (qtd_atribuir_bonus<=0) //ja atribuimos ou nao tinha bonus p atribuir...
								{
									continue;
								}
								
								if (FuncoesDB.cd(c,"QuantNormal") >= qtd_atribuir_bonus)
								{
									qtd_Bonus = qtd_atribuir_bonus;
									qtd_atribuir_bonus = 0; //acabou de atribuir
								}
								else if (FuncoesDB.cd(c,"QuantNormal") < qtd_atribuir_bonus) //se existe menos que o bonus necessario, atribui aquilo que tem...
								{
									qtd_Bonus = FuncoesDB.cd(c,"QuantNormal");
									qtd_atribuir_bonus = qtd_atribuir_bonus - FuncoesDB.cd(c,"QuantNormal");
								}
								else
									qtd_Bonus = 0;
								
								// The row's location is the product's last location and its lot
								// comes from the document line.
								int idxitem = m_lvwBonus._addItem();
																
								m_lvwBonus._setColumnValue(idxitem, "Produto", p.Codigo, false);
								m_lvwBonus._setColumnValue(idxitem, "Descricao", p.Descricao, false);
								m_lvwBonus._setColumnValue(idxitem, "Existencia", FuncoesDB.cd(c,"QuantNormal"), false);									
								m_lvwBonus._setColumnValue(idxitem, "Bonus", qtd_Bonus, false);
								m_lvwBonus._setColumnValue(idxitem, "Localizacao", ultima_localizacao, false);
								m_lvwBonus._setColumnValue(idxitem, "Lote", FuncoesDB.cs(c, "Lote"), false);
								m_lvwBonus._setColumnValue(idxitem, "ProdutoBase", v_pre.Produto, false);
								m_lvwBonus._setColumnValue(idxitem, "ComDeducao", v_pre.ComDeducao, false);
								m_lvwBonus._setColumnValue(idxitem, "DataValidade", FuncoesDB.cs(c, "DataValidade"), false);
								m_lvwBonus._setColumnValue(idxitem, "DataFabrico", FuncoesDB.cs(c, "DataFabrico"), false);
								
								m_lvwBonus._setItemChecked(idxitem, true);
							}
							c.close();
						}
						
					}
					else
					//CALC lote/localização, a partir de lotes eu tenho a localizaçao
					{
						// Lot-managed products spread the bonus over lot and location stock in the
						// order chosen below.
						if (p.Lote == 1)
						{
							double qtd_atribuir_bonus = v_pre.Bonus;
							
							String qOrderSQL = "";
							// FormulaLote 1 sorts ascending by manufacture or expiry date, 2 sorts
							// descending by that date, and 3 sorts by lot and location. Any other
							// combination, such as FormulaLote 1 with ControlaDataValidade_Fabrico
							// 0, leaves qOrderSQL empty and adds no ORDER BY.
							if (p.FormulaLote == 1)
							{	
								qOrderSQL=(p.ControlaDataValidade_Fabrico==1?" TabLotes.DataFabrico,ProdutosExistencias.Lote,ProdutosExistencias.Localizacao ":"");
								qOrderSQL=(p.ControlaDataValidade_Fabrico==2?" TabLotes.DataValidade,ProdutosExistencias.Lote,ProdutosExistencias.Localizacao ":qOrderSQL);								
							}

							if (p.FormulaLote == 2)
							{
								qOrderSQL=(p.ControlaDataValidade_Fabrico==1?" TabLotes.DataFabrico desc,ProdutosExistencias.Lote asc,ProdutosExistencias.Localizacao asc":"");
								qOrderSQL=(p.ControlaDataValidade_Fabrico==2?" TabLotes.DataValidade desc,ProdutosExistencias.Lote asc, ProdutosExistencias.Localizacao asc":qOrderSQL);	 										
							}	
							
							if (p.FormulaLote == 3)
							{							
								qOrderSQL= "Lote, Localizacao";
							}
							
							ArrayList<String> campos_args2 = new ArrayList<String>();
							campos_args2.add(p.Codigo);
							
							Cursor c2 = db_empresa.Database().rawQuery("Select ProdutosExistencias.Localizacao as Localizacao, ProdutosExistencias.Lote as Lote, TabLotes.DataValidade as DataValidade, TabLotes.DataFabrico as DataFabrico,"+
																	            				" ProdutosExistencias.QuantExiste as QuantExiste From ProdutosExistencias "+
																	       			"Inner Join TabLotes on Tablotes.Codigo=ProdutosExistencias.Lote and TabLotes.Produto=ProdutosExistencias.Codigo "+
																	            				"Where ProdutosExistencias.Codigo=? " + (qOrderSQL.equals("") ? "" : " Order By " + qOrderSQL), Funcoes.stringarray_ArrayList2Array(campos_args2));
							if (c2 != null)
							{
								while(c2.moveToNext())
								{
									String strLocalizacao = FuncoesDB.cs(c2, "Localizacao");
									String strLote = FuncoesDB.cs(c2, "Lote");
									double existencia_atual_lote = FuncoesDB.cd(c2, "QuantExiste");
									
									// Lots with no stock are skipped and allocation stops once the
									// bonus is covered. For example, a bonus of 10 over lots of 4,
									// 0 and 8 gives rows of 4 and 6. If total stock is below the
									// bonus, the shortfall gets no row.
									if (existencia_atual_lote>0 && qtd_atribuir_bonus>0)
									{																
										if (existencia_atual_lote >= qtd_atribuir_bonus)
										{
											qtd_Bonus = qtd_atribuir_bonus;
											qtd_atribuir_bonus = 0; //acabou de atribuir
										}
										else if (existencia_atual_lote < qtd_atribuir_bonus) //se existe menos que o bonus necessario, atribui aquilo que tem...
										{
											qtd_Bonus = existencia_atual_lote;
											qtd_atribuir_bonus = qtd_atribuir_bonus - existencia_atual_lote;
										}
										else
											qtd_Bonus = 0;
										
										int idxitem = m_lvwBonus._addItem();										
										m_lvwBonus._setColumnValue(idxitem, "Produto", p.Codigo, false);
										m_lvwBonus._setColumnValue(idxitem, "Descricao", p.Descricao, false);
										m_lvwBonus._setColumnValue(idxitem, "Existencia", existencia_atual_lote, false);									
										m_lvwBonus._setColumnValue(idxitem, "Bonus", qtd_Bonus, false);
										m_lvwBonus._setColumnValue(idxitem, "Localizacao", strLocalizacao, false);
										m_lvwBonus._setColumnValue(idxitem, "Lote", strLote, false);
										m_lvwBonus._setColumnValue(idxitem, "ProdutoBase", v_pre.Produto, false);								
										m_lvwBonus._setColumnValue(idxitem, "ComDeducao", v_pre.ComDeducao, false);
										m_lvwBonus._setColumnValue(idxitem, "DataValidade", FuncoesDB.cs(c2, "DataValidade"), false);
										m_lvwBonus._setColumnValue(idxitem, "DataFabrico", FuncoesDB.cs(c2, "DataFabrico"), false);																
										
										m_lvwBonus._setItemChecked(idxitem, true);
									}
								}
								c2.close();
							}
						}
						else //produto sem lotes
						{
							// Without lots, stock is read only at the product's last location.
							double existencia_atual_lote = p.get_Existencia(ultima_localizacao, "", "", "", "", "","","","", "");
							
							//se controla materiais e a existencia for 0, nao vamos criar o bonus!...
							{
				  				// When the product controls stock and none is left, continue moves
				  				// to the next product, so no row is created.
				  				if (p.CtrlExistenciaProduto())
				  				{
				  					if (existencia_atual_lote <= 0)
				  					{
				  						continue;
				  					}				  								  						
				  				}							
							}
							
							int idxitem = m_lvwBonus._addItem();							
							
							m_lvwBonus._setColumnValue(idxitem, "Produto", p.Codigo, false);
							m_lvwBonus._setColumnValue(idxitem, "Descricao", p.Descricao, false);
							m_lvwBonus._setColumnValue(idxitem, "Existencia", existencia_atual_lote, false);									
							// The full bonus is listed even when stock is lower; for example,
							// stock 2 with bonus 5 still gives a row of 5.
							m_lvwBonus._setColumnValue(idxitem, "Bonus", v_pre.Bonus, false);
							m_lvwBonus._setColumnValue(idxitem, "Localizacao", ultima_localizacao, false);
							m_lvwBonus._setColumnValue(idxitem, "Lote", "", false);
							m_lvwBonus._setColumnValue(idxitem, "ProdutoBase", v_pre.Produto, false);								
							m_lvwBonus._setColumnValue(idxitem, "ComDeducao", v_pre.ComDeducao, false);
							m_lvwBonus._setColumnValue(idxitem, "DataValidade", "", false);
							m_lvwBonus._setColumnValue(idxitem, "DataFabrico", "", false);
							
							m_lvwBonus._setItemChecked(idxitem, true);
						}
					}
				}		
			
			}
			catch(Exception e)
			{
				// Closes the database and returns; rows added before the failure stay in the list.
				if (db_empresa.Database().isOpen())
				{
					db_empresa.close();
				}
				return;
			}
			finally
			{
				if (db_empresa.Database().isOpen())
				{
					db_empresa.close();
				}
			}
		}
	}
}
