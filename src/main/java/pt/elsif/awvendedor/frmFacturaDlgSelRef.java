/*
 * Lets the user choose which stock record of a document line's product to use: a textile variant,
 * a lot, or a location. It loads the product's ProdutosExistencias rows into a list with a query
 * built in the constructor. A row click is checked in turn for lot expiry, the first-lot rule,
 * stock and the lot month control. The chosen row's fields are then written into the DocLinha, and
 * the stock of that combination goes to the listener set with SetOnSelectListener. In mode "A" the
 * line's original values and quantity are kept, so that the line's own quantity counts back into
 * the stock shown and returned.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The dialog fills the DocLinha passed in directly, so the caller sees the new values on the same
 * object that onSelect hands back.
 */
public class frmFacturaDlgSelRef extends Dialog{
	private Context mctx;
    private boolean bigscr=false;
    private String mTipoAfStk="";
    /**
     * The *_alteracao fields hold the line's original values only when Modo is "A". Otherwise they
     * stay empty strings, and the comparison in clickLista is then never reached.
     */
    private String localizacao_alteracao="", lote_alteracao="",estacao_alteracao="",
    	sexo_alteracao="",referencia_alteracao="",modelo_alteracao="",cor_alteracao="",
    	tamanho_alteracao="",comprimento_alteracao="",fornece_alteracao="",mDocData="",mModo="";
    /**
     * The line's quantity before the edit. In mode "A" it is added to or subtracted from the
     * listed stock and added to the returned stock.
     */
    private double m_quantinicial_altera;
    private DocLinha m_linhadocumento;
    private ListViewManager lvwRefs;
    private onSelectListener mListener;
    /**
     * Set while onLoadFinished removes empty lots, so that a row click that arrives meanwhile is
     * ignored rather than read from a row being removed.
     */
    private boolean mRemovingLotesVazios=false;
	/**
	 * changed is false, with existence 0, when the user cancels. It is true, with the stock of the
	 * chosen combination, when a row is accepted.
	 */
	static public interface onSelectListener{
		void onSelect(boolean changed, DocLinha docLinha, double existence);
	}


    
    public frmFacturaDlgSelRef(Context context, DocLinha pDocLinha, String Modo,
    		String tipo_af_stk,String docData){
		
		super(context);
		mctx=context;
		m_linhadocumento=pDocLinha;
		bigscr=Funcoes.boolean_IsBigDisplay();
		
		mTipoAfStk=tipo_af_stk;
		mDocData=docData;
		mModo=Modo;
		// Only mode "A" captures the original values; every other mode leaves them at their empty
		// defaults.
		if (Modo.equals("A")){
			//Utilizado na alteração da linha
			localizacao_alteracao=m_linhadocumento.getLocalizacao();
			lote_alteracao=m_linhadocumento.getLote();
			estacao_alteracao=m_linhadocumento.getEstacao();
			sexo_alteracao=m_linhadocumento.getSexo();
			referencia_alteracao=m_linhadocumento.getReferencia();
			modelo_alteracao=m_linhadocumento.getModelo();
			cor_alteracao=m_linhadocumento.getCor();
			tamanho_alteracao=m_linhadocumento.getTamanho();
			comprimento_alteracao=m_linhadocumento.getComprimento();
			fornece_alteracao=m_linhadocumento.getFornece();
			
			//Utilizado na alteração da quantidade
			m_quantinicial_altera=m_linhadocumento.getQuantNormal();
		}


		// The title view is looked up before setContentView and may not exist, hence the null
		// check.
		TextView tvTitle = (TextView) findViewById(android.R.id.title);
		if (tvTitle != null) {
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextSize(25f);
		}
		
		
		setContentView(R.layout.frmfacturacli1_ins_ref);
		Funcoes.void_SizeDialog_Perc(this.mctx, this, 0.80f, 1.0f);

		
		EButton btndlgCancel = (EButton) findViewById(R.id.frmFacturaCli1_Ins_Ref_butCancelar);
		btndlgCancel._setAutoResizeImgs(false);
		// Cancelling closes the dialog and reports no change, leaving the DocLinha untouched.
		btndlgCancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
				if (mListener!=null) mListener.onSelect(false, m_linhadocumento, 0);
				
			}
		});

		final CheckBox chkVerSoRefsComExist = (CheckBox) findViewById(R.id.frmFacturaCli1_Ins_Ref_chkVerApenasComExistencia);
		// The checkbox state comes from a stored integer setting, which defaults to 0, meaning
		// unchecked.
		chkVerSoRefsComExist.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(mctx, "chkVerSoRefStockPositivo", 0)));

		lvwRefs = (ListViewManager) findViewById(R.id.frmFacturaCli1_Ins_Ref_lvwReferencias);
		// Large displays get taller header and rows and larger text: 50/50/20 against 30/30/16.
		if (bigscr) {
			lvwRefs._setCabHeight(50);
			lvwRefs._setTextSize(20);    				
			lvwRefs._setRowHeight(50);
		}
		else {
			lvwRefs._setCabHeight(30);
			lvwRefs._setTextSize(16);    				
			lvwRefs._setRowHeight(30);
		}

		ListViewColumn lvwColumn;

		// A Referencia of "1" marks a textile product. Only this branch shows the checkbox and
		// reacts to its clicks.
		if (m_linhadocumento.getProduto().Referencia.equals("1")) {//Textile

			// Each click first stores the new checkbox state, then rebuilds the base query for the
			// product code and reloads the list.
			chkVerSoRefsComExist.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SaveSettings.setIntSetting(mctx, "chkVerSoRefStockPositivo", Funcoes.int_BoolToInt(chkVerSoRefsComExist.isChecked()));
				
					String[] wherepars1={m_linhadocumento.getProduto().Codigo};

					StringBuilder sbSQL=new StringBuilder(
							"Select ProdutosExistencias.NumRegisto as NumRegisto," +
							"ProdutosExistencias.Localizacao as Localizacao,"+
							"Localizacao.Descricao as DescLocalizacao, "+
							"ProdutosExistencias.Codigo as Codigo," +
							"ProdutosExistencias.Lote as Lote," +
							" ProdutosExistencias.Estacao as Estacao," +
							"ProdutosExistencias.Sexo as Sexo," +
							"ProdutosExistencias.Referencia as Referencia," +
							" ProdutosExistencias.Modelo as Modelo," +
							"ProdutosExistencias.Cor as Cor," +
							"ProdutosExistencias.Tamanho as Tamanho," +
							" ProdutosExistencias.Comprimento as Comprimento," +
							"ProdutosExistencias.Fornece as Fornece," +
							" ProdutosExistencias.QuantExiste as QuantExiste, " +
							"ifnull(TabLotes.DataFabrico,'') as DataFabrico, " +
							"ifnull(TabLotes.DataValidade,'') as DataValidade"+
							" from ProdutosExistencias " +
							"Left Outer Join TabLotes on TabLotes.Codigo=ProdutosExistencias.Lote " +
							"and TabLotes.Produto=ProdutosExistencias.Codigo " +
							"Left Outer Join Localizacao on Localizacao.Codigo=ProdutosExistencias.Localizacao "+
							" Where ProdutosExistencias.Codigo=? ");
					// The positive-stock filter is added only when the box is checked and the
					// product has no lot control (Lote==0).
					if (chkVerSoRefsComExist.isChecked())
						if (m_linhadocumento.getProduto().Lote==0) //Lote==1 posso selecionar sempre mesmo sem exist.
							sbSQL.append(" and ProdutosExistencias.QuantExiste>0 ");

					lvwRefs._setSQLStatement(sbSQL.toString());
					lvwRefs._setSQLWherePars(wherepars1);
					lvwRefs._Load();
				}
			});

			setTitle("Controlo de Refer\u00eancias");
			chkVerSoRefsComExist.setVisibility(View.VISIBLE);
			
			
			//===Quantidade Existencia===
			lvwColumn=new ListViewColumn("QuantExiste", "Exist\u00eancia", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
			lvwRefs._addColumn(lvwColumn);

			
			//===Localização==
			lvwColumn=new ListViewColumn("Localizacao", "Localiza\u00e7\u00e3o", 120, 0, 0, "", 0);
			lvwColumn.paddingLeft=10;
			lvwRefs._addColumn(lvwColumn);
			
			//===Estacao==
			lvwColumn=new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 100, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			//===Sexo===
			lvwColumn=new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 100, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			//===Referencia===
			lvwColumn=new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 200, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			//===Modelo===
			lvwColumn=new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 170, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			//===Cor===
			lvwColumn=new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 170, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			//===Tamanho===
			lvwColumn=new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 120, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			//===Comprimento===
			lvwColumn=new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 110, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			//===Fornecedor===
			lvwColumn=new ListViewColumn("Fornece", "Fornecedor", 180, 0, 0, "", 0);
			lvwRefs._addColumn(lvwColumn);

			lvwRefs._setSorted(true);					


		}
		else {
			if (m_linhadocumento.getProduto().Lote==1){

				chkVerSoRefsComExist.setVisibility(View.GONE);
				setTitle("Controlo de Lotes");

				String TipoFormula_Lote="";


				// A FormulaLote of 1 gives " (FIFO)" and 2 gives " (LIFO)"; any other value gives
				// " (Livre)". The suffix is appended to the Lote column header.
				if (m_linhadocumento.getProduto().FormulaLote==1) TipoFormula_Lote=" (FIFO)";
				else
					if (m_linhadocumento.getProduto().FormulaLote==2) TipoFormula_Lote=" (LIFO)";
					else
						TipoFormula_Lote=" (Livre)";


				//===Quantidade Existencia===
				lvwColumn=new ListViewColumn("QuantExiste", "Exist\u00eancia", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant,false,false);
				lvwRefs._addColumn(lvwColumn);

				//===Localização==
				lvwColumn=new ListViewColumn("Localizacao", "Localiza\u00e7\u00e3o", 140, 0, 0, "", 0);
				lvwColumn.paddingLeft=10;
				lvwRefs._addColumn(lvwColumn);

				//===Lote===
				lvwColumn=new ListViewColumn("Lote", "Lote" + TipoFormula_Lote, 150, 0, 0, "", 0);
				lvwRefs._addColumn(lvwColumn);

				//===Dt.Validade==
				lvwColumn=new ListViewColumn("DataValidade", "Dt.Validade", 130, 0, 1, "", 0);
				lvwRefs._addColumn(lvwColumn);

				//===Dt.Fabrico==
				lvwColumn=new ListViewColumn("DataFabrico", "Dt.Fabrico", 130, 0, 1, "", 0);
				lvwRefs._addColumn(lvwColumn);

				// Sorting is off for lots, while the click handler treats row 0 as the first lot
				// in the order built into the query.
				lvwRefs._setSorted(false);					
			}
			else{
				// A product that is neither textile nor lot-controlled shows location columns only
				// when VerLocalizaCli is 1. Otherwise no columns are added here.
				if (MainMod.config_UtilConfGeral.VerLocalizaCli==1){

					chkVerSoRefsComExist.setVisibility(View.GONE);
					setTitle("Sele\u00e7\u00e3o de Localiza\u00e7\u00e3o");
					
					//===Quantidade Existencia===
					lvwColumn=new ListViewColumn("QuantExiste", "Exist.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
					lvwRefs._addColumn(lvwColumn);

					//===Localização==
					lvwColumn=new ListViewColumn("Localizacao", "Localiza\u00e7\u00e3o", 120, 0, 0, "", 0);
					lvwColumn.paddingLeft=10;
					lvwRefs._addColumn(lvwColumn);

					//===DescricaoLocalizacao===
					lvwColumn=new ListViewColumn("DescLocalizacao", "Descri\u00e7\u00e3o", 260, 0, 0, "", 0);
					lvwRefs._addColumn(lvwColumn);
				}
			}

		}
		lvwRefs._setDbName(MainMod.DB_EmpresaName);				

		// The query's single bound parameter is the product code, so only that product's stock
		// rows are listed.
		String[] wherepars={m_linhadocumento.getProduto().Codigo};

		StringBuilder sbSQL=new StringBuilder(
				"Select ProdutosExistencias.NumRegisto as NumRegisto," +
				"ProdutosExistencias.Localizacao as Localizacao,"+
				"Localizacao.Descricao as DescLocalizacao, "+
				"ProdutosExistencias.Codigo as Codigo," +
				"ProdutosExistencias.Lote as Lote," +
				" ProdutosExistencias.Estacao as Estacao," +
				"ProdutosExistencias.Sexo as Sexo," +
				"ProdutosExistencias.Referencia as Referencia," +
				" ProdutosExistencias.Modelo as Modelo," +
				"ProdutosExistencias.Cor as Cor," +
				"ProdutosExistencias.Tamanho as Tamanho," +
				" ProdutosExistencias.Comprimento as Comprimento," +
				"ProdutosExistencias.Fornece as Fornece," +
				" ProdutosExistencias.QuantExiste as QuantExiste, " +
				"ifnull(TabLotes.DataFabrico,'') as DataFabrico, " +
				"ifnull(TabLotes.DataValidade,'') as DataValidade"+
				" from ProdutosExistencias " +
				"Left Outer Join TabLotes on TabLotes.Codigo=ProdutosExistencias.Lote " +
				"and TabLotes.Produto=ProdutosExistencias.Codigo " +
				"Left Outer Join Localizacao on Localizacao.Codigo=ProdutosExistencias.Localizacao "+
				" Where ProdutosExistencias.Codigo=? ");

		// The filter applies only when the checkbox is checked and also visible. The lot and
		// location branches hide it.
		if (chkVerSoRefsComExist.isChecked() && chkVerSoRefsComExist.getVisibility()==View.VISIBLE)
			sbSQL.append(" and ProdutosExistencias.QuantExiste > 0 ");

		CTabProdutos Produto=m_linhadocumento.getProduto();
		// Lot ordering for FIFO: ControlaDataValidade_Fabrico 1 sorts by manufacture date, then
		// validity date; 2 sorts by validity date, then manufacture date. LIFO sorts by one date
		// descending. Any other ControlaDataValidade_Fabrico value under FIFO or LIFO adds no
		// ORDER BY. Other formulas sort by lot, then location.
		if (Produto.Lote==1){
			if (Produto.FormulaLote==1){
				//FIFO
				if (Produto.ControlaDataValidade_Fabrico==1){
					sbSQL.append(" Order By TabLotes.DataFabrico, TabLotes.DataValidade, ProdutosExistencias.Lote, ProdutosExistencias.Localizacao");
				}
				else
					if (Produto.ControlaDataValidade_Fabrico==2){
						sbSQL.append(" Order By TabLotes.DataValidade, TabLotes.DataFabrico, ProdutosExistencias.Lote, ProdutosExistencias.Localizacao");
					}
			}
			else
				if (Produto.FormulaLote==2){
					if (Produto.ControlaDataValidade_Fabrico==1){
						sbSQL.append(" Order By TabLotes.DataFabrico desc, ProdutosExistencias.Lote, ProdutosExistencias.Localizacao");
					}
					else
						if (Produto.ControlaDataValidade_Fabrico==2){
							sbSQL.append(" Order By TabLotes.DataValidade desc, ProdutosExistencias.Lote, ProdutosExistencias.Localizacao");
						}

				}
				else{
					sbSQL.append(" Order By ProdutosExistencias.Lote, ProdutosExistencias.Localizacao");
				}
		}
		else { 
			// Textile products sort by all eight variant fields. Non-lot, non-textile products get
			// no ORDER BY.
			if (Produto.Referencia.equals("1"))
				sbSQL.append(" Order By ProdutosExistencias.Estacao, ProdutosExistencias.Sexo, ProdutosExistencias.Referencia, ProdutosExistencias.Modelo, ProdutosExistencias.Cor, ProdutosExistencias.Tamanho, ProdutosExistencias.Comprimento, ProdutosExistencias.Fornece ");			
		}

		lvwRefs._setSQLStatement(sbSQL.toString());
		lvwRefs._setSQLWherePars(wherepars);
		lvwRefs._setPermanentSelector(true);
		// NumRegisto is the unique id that identifies each list record.
		lvwRefs._setFieldForRecordID("NumRegisto");

		// The checks run in order, and any one that fails returns early. Only after all of them
		// does clickLista commit the row.
		lvwRefs.setOnListClickListener(new ListViewManager.onListClickListener() {

			@Override
			public void onListClick(final int position, long id) {
				if (mRemovingLotesVazios) return;
				
				// In mode "A" this value already includes the adjustment made in onLoadFinished.
				double existence=lvwRefs._getDoubleColumnValue(position, "QuantExiste");

				final String ldataval=lvwRefs._getStringColumnValue(position, "DataValidade");
				int r;		
				if (m_linhadocumento.getProduto().Lote==1) {
					if (MainMod.config_UtilConfGeral.NaoPermiteLanLoteExpirado==1) {
						// Plain string comparison. It is only meaningful when the document date
						// and DataValidade share one lexically ordered format. A lot with no
						// validity date never expires.
						r=mDocData.compareTo(ldataval);
						// A blank validity date skips the check even when the comparison is
						// positive.
						if (r>0 && ldataval.trim().length()>0) {
							VibraSounds.Play_Fail(mctx);
							Alert a1= new Alert(mctx);
							a1.ShowInfoAlert("Aten\u00e7\u00e3o", "Produto fora da validade!", "Ok").show();
							return;
						}
					}
					
					// For any formula other than 3 (Livre), only row 0 may be picked. With FIFO or
					// LIFO, that is the lot placed first by the query's ORDER BY.
					if (m_linhadocumento.getProduto().FormulaLote!=3 && position!=0) {//!=LIVRE
						VibraSounds.Play_Fail(mctx);
						Alert a1= new Alert(mctx);
						a1.ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que selecionar o primeiro lote da lista!", "Ok").show();
	        			return;
	        		
					}
				}
								
				// Stock control blocks rows with zero or negative stock, for example 0 or -2.
				// Products without stock control accept them.
				if ((m_linhadocumento.getProduto().CtrlExistenciaProduto()) && (existence<=0)){
					VibraSounds.Play_Fail(mctx);
					
					Alert a1= new Alert(mctx);
					a1.ShowInfoAlert("Aten\u00e7\u00e3o", "Produto sem exist\u00eancia!\nN\u00e3o pode selecionar.", "OK").show();
					return;
				}
				
				
				
				//Antes verifica o lote nos confs. gerais
		    	if (m_linhadocumento.getProduto().Lote==1){
		    		// The lot and validity date go to the general month control. A Val of 0 asks
		    		// the user, and only an alert ID of 1 goes on to clickLista. Any other answer
		    		// leaves the dialog open.
		    		FuncoesWEuroGest_Val_Msg_RET r1=FuncoesWEuroGest.ControloDataLoteNumMeses(MainMod.config_UtilConfGeral, lvwRefs._getStringColumnValue(position, "Lote"), lvwRefs._getStringColumnValue(position, "DataValidade"));
		    		if (r1.Val==0){
		    			Alert a=new Alert(mctx);
		    			a.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context context, int AlertID, String Btn_1, String rowid, String ListaDados) {
								if (AlertID==1)
									clickLista(position);
								
							}
						});
		    			a.Show2ButtonAlert("Controlo da validade de lotes", r1.Msg, "Continuar", "Voltar");
		    			return;
		    		}
		    		
		    		clickLista(position);
		    	}
		    	else
		    		clickLista(position);
			}
		});
		
			// Runs after every load, including reloads from the checkbox, so the mode "A"
			// adjustment and lot removal are applied again each time.
			lvwRefs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				
				@Override
				public void onLoadFinished(int nRecords) {
					if (mModo.equals("A")) { //faz a selecao na lista por causa da nova quantidade zero/existencia
					
						// Stays -1 when no row matches, or when the product is neither textile,
						// lot-controlled nor shown by location.
						int position=-1;
						
						if (m_linhadocumento.getProduto().Referencia.equals("1")) //Textile
			        		position=ProcuraLvwRefs(lvwRefs,0,1,0,"","",
			        				m_linhadocumento.getEstacao(),
			        				m_linhadocumento.getSexo(),
			        				m_linhadocumento.getReferencia(),
			        				m_linhadocumento.getModelo(),
			        				m_linhadocumento.getCor(),
			        				m_linhadocumento.getTamanho(),
			        				m_linhadocumento.getComprimento(),
			        				m_linhadocumento.getFornece());
			        	else
			        		if (m_linhadocumento.getProduto().Lote==1) //Lote
			        			position=ProcuraLvwRefs(lvwRefs,1,0,0,m_linhadocumento.getLote(),"","","","","","","","","");
			        		else
			        			if (MainMod.config_UtilConfGeral.VerLocalizaCli==1) //Localização
			        				position=ProcuraLvwRefs(lvwRefs,0,0,1,"",m_linhadocumento.getLocalizacao(),"","","","","","","","");
						

						// Example: with an original quantity of 5 and listed stock of 3, "S+"
						// shows 8 and "S-" shows -2. Any other mode leaves 3.
						if (position>=0) {
							double somaExistencia=0;
							if (mTipoAfStk.equals("S+"))
								somaExistencia=m_quantinicial_altera;
							else
								if (mTipoAfStk.equals("S-"))
									somaExistencia=-m_quantinicial_altera;

							lvwRefs._setColumnValue(position, "QuantExiste", lvwRefs._getDoubleColumnValue(position, "QuantExiste")+somaExistencia);
							// Preselects the line's current row so the user sees where it now
							// draws from.
							lvwRefs._setSelectedItemIndex(position, false);
						}					
					}
					
					// Lots with zero or negative stock are removed after the adjustment above. So
					// in mode "A" with "S+", a lot holding only this line's quantity stays listed.
					// Row 0 is then the first lot with stock, which the first-lot rule relies on.
					if (m_linhadocumento.getProduto().Lote==1) {
						mRemovingLotesVazios=true;
						
						boolean myneedtonotify=false;
						// Iterating backwards keeps the indexes still to be visited valid after
						// each removal. The adapter is notified once at the end instead of per
						// row.
						for (int i=lvwRefs._getRecordCount()-1; i>=0; i--){
							 if (lvwRefs._getDoubleColumnValue(i, "QuantExiste")<=0) {
								 lvwRefs._clearRecords(i,false);
								 
								 myneedtonotify=true;
							 }
						}
						
						if (myneedtonotify)
							lvwRefs._notifyAdapter();
						
						mRemovingLotesVazios=false;
					}
				}
			});
		lvwRefs._Load();

	}
	
	
	/**
	 * Replaces any listener set before. With none set, selection and cancel only close the dialog.
	 */
	public void SetOnSelectListener(onSelectListener mListener) {
		this.mListener=mListener;
	}

    
    
    
    /**
     * Returns the index of the first row that matches, checking the flags in order lot, textile,
     * location. Only the first flag set to 1 is used. Search values are trimmed but column values
     * are not, so a column with trailing spaces never matches. Returns -1 when nothing matches.
     */
    private int ProcuraLvwRefs(ListViewManager lvw, int buscaLote, int buscaTextil, int buscaLocalizacao,
    		String lote, String localizacao,String estacao,String sexo,String referencia,String modelo,String
    		cor,String tamanho,String comprimento,String fornece){

		for (int c=0;c<lvw._getRecordCount();c++) {

    		if (buscaLote==1) {
    			if (lote.trim().equals(lvw._getStringColumnValue(c, "Lote")))
    				return c;

    		} else {
    			if (buscaTextil==1) {
    				if (estacao.trim().equals(lvw._getStringColumnValue(c, "Estacao")) &&
					    	sexo.trim().equals(lvw._getStringColumnValue(c, "Sexo")) &&
							referencia.trim().equals(lvw._getStringColumnValue(c, "Referencia")) &&
							modelo.trim().equals(lvw._getStringColumnValue(c, "Modelo")) &&
							cor.trim().equals(lvw._getStringColumnValue(c, "Cor")) &&
							tamanho.trim().equals(lvw._getStringColumnValue(c, "Tamanho")) &&
					    	comprimento.trim().equals(lvw._getStringColumnValue(c, "Comprimento")) &&
							fornece.trim().equals(lvw._getStringColumnValue(c, "Fornece")))
					    return c;
				} else {
					if (buscaLocalizacao==1) {
						if (localizacao.trim().equals(lvw._getStringColumnValue(c, "Localizacao")))
    						return c;
					}
				}
    		}
    	}

		return -1;
	}
    
	
	/**
	 * Copies the chosen row into the line, then reads that combination's stock from the product.
	 * It closes the dialog before notifying the listener.
	 */
	private void clickLista(int position) {
		//Armazena o lote/Ref. 
		if (m_linhadocumento.getProduto().Referencia.equals("1")) {//Textile

			m_linhadocumento.setEstacao(lvwRefs._getStringColumnValue(position, "Estacao"));
			m_linhadocumento.setSexo(lvwRefs._getStringColumnValue(position, "Sexo"));
			m_linhadocumento.setReferencia(lvwRefs._getStringColumnValue(position, "Referencia"));
			m_linhadocumento.setModelo(lvwRefs._getStringColumnValue(position, "Modelo"));
			m_linhadocumento.setCor(lvwRefs._getStringColumnValue(position, "Cor"));
			m_linhadocumento.setTamanho(lvwRefs._getStringColumnValue(position, "Tamanho"));
			m_linhadocumento.setComprimento(lvwRefs._getStringColumnValue(position, "Comprimento"));
			m_linhadocumento.setFornece(lvwRefs._getStringColumnValue(position, "Fornece"));


		} else {
			if (m_linhadocumento.getProduto().Lote==1){ //Lote
				m_linhadocumento.setLote(lvwRefs._getStringColumnValue(position, "Lote"));
				
				m_linhadocumento.setDataValidade(lvwRefs._getStringColumnValue(position, "DataValidade"));
				m_linhadocumento.setDataFabrico(lvwRefs._getStringColumnValue(position, "DataFabrico"));
				// The lot price is looked up from the new lot, with the line's current price
				// passed in as well.
				m_linhadocumento.setPrecoAplicado(FuncoesWEuroGest.Preco_Lote(mctx,m_linhadocumento.getProduto().Codigo,
						m_linhadocumento.getLote(),m_linhadocumento.getPrecoAplicado()),true);

			}
		}

		// Location is copied for every product kind, including textile and lot products.
		m_linhadocumento.setLocalizacao(lvwRefs._getStringColumnValue(position, "Localizacao"));


        //Faz a actualização da existencia
        double existencia=m_linhadocumento.getProduto().get_Existencia(
        		m_linhadocumento.getLocalizacao(), 
        		m_linhadocumento.getLote(), 
        		m_linhadocumento.getEstacao(), 
        		m_linhadocumento.getSexo(), 
        		m_linhadocumento.getReferencia(), 
        		m_linhadocumento.getModelo(), 
        		m_linhadocumento.getCor(), 
        		m_linhadocumento.getTamanho(), 
        		m_linhadocumento.getComprimento(), 
        		m_linhadocumento.getFornece());
        
        //Utilizado na alteração até perde-la
        //Só se estiver no modo alterar
        if (mModo.equals("A")){								
			// The original quantity is added back only when all ten stored values equal the new
			// ones, meaning the same record was chosen again.
			if (estacao_alteracao.equals(m_linhadocumento.getEstacao()) &&
					sexo_alteracao.equals(m_linhadocumento.getSexo()) &&
					referencia_alteracao.equals(m_linhadocumento.getReferencia()) &&
					modelo_alteracao.equals(m_linhadocumento.getModelo()) &&
					cor_alteracao.equals(m_linhadocumento.getCor()) &&
					tamanho_alteracao.equals(m_linhadocumento.getTamanho()) &&
					comprimento_alteracao.equals(m_linhadocumento.getComprimento()) &&
					fornece_alteracao.equals(m_linhadocumento.getFornece()) &&
					lote_alteracao.equals(m_linhadocumento.getLote()) &&
					localizacao_alteracao.equals(m_linhadocumento.getLocalizacao())) {

        		// Example: with an original quantity of 4 and get_Existencia returning 6, the
        		// listener receives 10.
        		existencia+=m_quantinicial_altera;
        	}
        }
        
        dismiss();
        
        if (mListener!=null) 
        	mListener.onSelect(true, m_linhadocumento, existencia);
		
	}
	

    


}
