/*
 * Provides a widget for picking one postal-code row from the TabPostal table of the company
 * database. _Init builds a title button that shows the current choice and an eraser button that
 * clears it. Clicking the title opens a dialog whose content is filled by AsyncTasks: ShowLista
 * shows a filtered list, ShowAZ shows first-letter buttons, ShowAAZZ shows three-letter prefix
 * buttons and ShowFiltros shows a filter form, with an extra sub-dialog for inserting a new code.
 * The tasks share the dialog, the filter fields, m_Selecionado and m_show, which records the page
 * to return to. Selecting, clearing, closing or adding a code reports to the onClicou listener,
 * and _Init must run before the other public methods because they dereference the buttons and
 * thisInstance it creates.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class CTabPesqPostal extends RelativeLayout {
	private Context m_ctx;
	/**
	 * Selection dialog, replaced by a new Dialog each time the search is opened; every task reuses
	 * the current instance to swap its page.
	 */
	Dialog m_dialog;
	ImageButton butAZ;
	ImageButton butClose;
	ImageButton butBack;
	ImageButton butFiltros;
	ImageButton		butAdicionar;
    LinearLayout m_layout_pagina;
    LinearLayout m_layout_cabpagina;
    ListViewManager m_listview;
    EButton butTitulo;
    EButton butClear;
    /**
     * Set to this in _Init; inner listeners and _Clear reach onClicou through it, so calling
     * _Clear before _Init fails with a null dereference.
     */
    CTabPesqPostal thisInstance;
    /**
     * Current selection; null means nothing chosen, and _getConteudo then hands out a fresh empty
     * CTabPostal instead.
     */
    CTabPostal m_Selecionado;
    Dialog 			m_dialogAdicionar;
    /**
     * Fields of the "add postal code" sub-dialog, rebound every time that sub-dialog is built;
     * PesquisaCodigoPost writes its result into txtDescricao. ShowFiltros declares its own fields
     * with the same names that shadow these.
     */
    ETextBox		txtCodigo;
    ETextBox		txtDescricao;
    ETextBox		txtRua;
    ETextBox		txtDistrito;
    
    // opçoes
    int layout_res_base 	= 0;
    /**
     * Default view ids inside the dialog layout; _Init assigns the same ids again, while
     * layout_res_base stays 0 until _Init picks the tablet or phone layout.
     */
    int layout_listview 	= R.id.ctab_lvwtabela;
    int layout_butBack  	= R.id.ctab_back;
    int layout_butAZ    	= R.id.ctab_az;
    int layout_butFiltros   = R.id.ctab_filtros;
    int layout_butAdicionar   = R.id.ctab_adicionar;
    int layout_butClose		= R.id.ctab_close;
    int layout_Pagina		= R.id.ctab_lo_pagina;
    /**
     * Text shown on the title button while nothing is selected.
     */
    String m_initialText = "Codigos Postais - Clique para selecionar";
    String m_Titulo = "Seleção de Código Postal";
    /**
     * Base list query; it already ends inside a WHERE clause, so every later fragment is appended
     * as " and ...", followed by the order and limit.
     */
    String m_SQL_ShowLista = "Select NumRegisto,Codigo,Descricao,Rua from TabPostal Where NumRegisto>0 ";
    String m_Order_ShowLista = "Order by Codigo";
    /**
     * Distinct uppercase first letters of Descricao, returned under the alias letra that ShowAZ
     * reads.
     */
    String m_SQL_ShowAZ = "Select distinct upper(substr(descricao,1,1)) as letra from TabPostal Where NumRegisto>0 ";
    /**
     * Distinct uppercase three-character prefixes; the ? is bound by ShowAAZZ to the chosen letter
     * plus "%", so letter "B" returns prefixes like those starting with "B".
     */
    String m_SQL_ShowAAZZ = "Select distinct upper(substr(descricao,1,3)) as letra from TabPostal Where NumRegisto>0 and Upper(descricao) like ?";
    /**
     * Raw SQL fragment appended after every base query and before the bound filters; because it
     * follows an open WHERE clause it has to start with a conjunction such as "and".
     */
    String m_aditionalAndSQL = "";
    /**
     * User filters; code, description and street are edited in ShowFiltros and matched with like
     * '%value%' after trimming.
     */
    String m_filtroCodigo = "";
    String m_filtroDescricao = "";
    String m_filtroRua = "";
    /**
     * These three filters are applied by ShowAZ, ShowAAZZ and TemFiltros but not by the ShowLista
     * query.
     */
    String m_filtroGru = "";
    String m_filtroFam = "";
    String m_filtroSub = "";
    /**
     * Name of the page last built: "LISTA", "AZ" or "AAZZ"; ShowFiltros uses it to choose where
     * its back and search buttons return.
     */
    String m_show = "";
    private ProgressDialog 	m_progress_dialog ; 	        
    /**
     * Height in density-independent units, converted through MainMod.Medidas_Densi for both bottom
     * buttons.
     */
    int m_height = 50;
    /**
     * Chosen in _Init; selects the layout resources, icon sizes, text sizes and the dialog's share
     * of the screen.
     */
    boolean m_bigscr = true;
    /**
     * When true, opening the search starts on the letters page instead of the full list.
     */
    private boolean m_inicialletras = false;
    private onClicouListener onClicou = null;
    /**
     * Receives the chosen CTabPostal, or a new empty CTabPostal when the selection is cleared or
     * the dialog is closed.
     */
    public static interface onClicouListener {
        public abstract void onClicou(CTabPostal m_Sel);
    }    

    /**
     * Keeps a single listener; a second call replaces the first.
     */
    public void setOnClicouListener( onClicouListener l ) {
        onClicou = l;
    }

    
	/**
	 * Constructors only store the context and draw the editor preview; the real child views appear
	 * only when _Init is called.
	 */
	public CTabPesqPostal(Context context) {
		super(context); 
		m_ctx = context;
		DesignView();
	}
 
	public CTabPesqPostal(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context; 
		DesignView();
	}
	
	/**
	 * In the layout editor only, fills the view with a placeholder button labelled with the class
	 * name, id and tag; at run time it adds nothing.
	 */
	private void DesignView() {
		if(isInEditMode()){
			Button but = new Button(m_ctx);
			but.setText("CTabPesqPostal" + " " + this.getId() + " " + this.getTag());
			RelativeLayout.LayoutParams rlp = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			this.addView(but, rlp);
		}
		
	}	

	/**
	 * Also clears the current selection, which shows the new text and fires the listener with an
	 * empty postal code.
	 */
	public void _setInicialText(String pInicial) {
		m_initialText = pInicial;
		_Clear();
	}
	
	/**
	 * Resets the selection, restores the initial text and disables the eraser, then notifies the
	 * listener with an empty CTabPostal.
	 */
	public void _Clear() {
		this.m_Selecionado = null;
		butTitulo.setText(this.m_initialText);
		butClear.setEnabled(false);
		if(thisInstance.onClicou != null){
		   	thisInstance.onClicou.onClicou(new CTabPostal());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling re-enables the eraser only when something is selected, so it is never active
		// over an empty choice; disabling always turns it off.
		if(enabled){
			if(this.m_Selecionado!=null){
				butClear.setEnabled(enabled);				
			}
		}else{
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * Empty when nothing is selected (the empty object from _getConteudo) or when the selected
	 * code is only whitespace.
	 */
	public boolean _isVazio(){
		CTabPostal dados = _getConteudo();
		return dados.Codigo.trim().length()==0;
	}
	
	public CTabPostal _getConteudo() {
		if(m_Selecionado==null){
			return new CTabPostal();
		}
		return m_Selecionado;
	}

	/**
	 * Re-reads the selected code from the database: a blank or vanished code clears the widget and
	 * notifies the listener, otherwise the fresh row replaces m_Selecionado. The eraser copies the
	 * title's enabled state so a disabled widget stays disabled. No listener call happens on
	 * success.
	 */
	public void _performValidate() {
		if( (m_Selecionado==null) || (m_Selecionado.Codigo.trim().length()==0) ){
			_Clear();
		}else{
			CTabPostal dados = new CTabPostal();
			if( !dados.LoadDB(this.m_ctx,m_Selecionado.Codigo)){
				_Clear();
			}else{
				ShowSelecionado(dados);
				this.m_Selecionado = dados;
				butClear.setEnabled(butTitulo.isEnabled());
			}
		}
	}
	
	/**
	 * A blank code is ignored and the old selection kept. If the code is not found the title shows
	 * an error message and the eraser is disabled, but m_Selecionado keeps its previous value;
	 * neither branch calls the listener.
	 */
	public void _setConteudo(String pCodigo) {
		if(pCodigo.trim().length()==0){
			return;
		}
		CTabPostal dados = new CTabPostal();
		if(!dados.LoadDB(m_ctx, pCodigo)){
			butClear.setEnabled(false);
			butTitulo.setText("O Código (" + pCodigo + ") não foi encontrado!");
		}else{
			ShowSelecionado(dados);
			
			this.m_Selecionado = dados;
			butClear.setEnabled(butTitulo.isEnabled());
		}
	}


	/**
	 * Surrounds the fragment with spaces so it can be concatenated directly, e.g. "and
	 * Distrito='X'" becomes " and Distrito='X' "; it is inserted as text, not bound.
	 */
	public void _setAdditionalAndSQL(String pName) {
		m_aditionalAndSQL = " " + pName + " ";
	}

	/**
	 * Same steps as a click on the title button; the dialog itself is shown later by the task's
	 * onPostExecute, and the progress dialog is created here for the letter tasks to use.
	 */
	public void _ShowPesquisa() {
    	m_dialog = new Dialog(m_ctx);
    	WriteTitulo();
    	
    	m_progress_dialog = new ProgressDialog(m_ctx); 	        
        m_progress_dialog.setMessage("Aguarde por favor!");    
        if(m_inicialletras){
        	ShowAZ showaz = new ShowAZ();
        	showaz.execute();        	
        }else{
        	ShowLista showlista = new ShowLista();
        	showlista.execute();        	
        }		
	}
	
	/**
	 * Builds the two bottom buttons and wires them; the context replaces the one given to the
	 * constructor and must be an Activity, since PrepareDialog casts it.
	 */
	public void _Init(Context context,boolean pInicialLetras) {
		m_inicialletras = pInicialLetras;
		m_ctx = context;
		thisInstance = this;
		m_bigscr = Funcoes.boolean_IsBigDisplay();
		if(m_bigscr){
			layout_res_base 		= R.layout.ctab_tab;
	    }else{
	        layout_res_base 		= R.layout.ctab;
	    }
		layout_listview 	= R.id.ctab_lvwtabela;
	    layout_butBack  	= R.id.ctab_back;
	    layout_butAZ    	= R.id.ctab_az;
		layout_butFiltros   = R.id.ctab_filtros;
	    layout_butClose		= R.id.ctab_close;
	    layout_Pagina		= R.id.ctab_lo_pagina;
		this.setGravity(Gravity.CENTER_VERTICAL); 
    	ViewID      viewid  = new ViewID(); 
    	butTitulo = new EButton(m_ctx);
		butTitulo.setText(this.m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if(m_bigscr){
			butTitulo.setTextSize(22);			
		}else{
			butTitulo.setTextSize(14);
		}		
		butTitulo.setId(viewid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		// Temporary parameters; they are replaced below once butClear has an id, because the
		// LEFT_OF rule needs that id, so the eraser has to be created before this rule is built.
		RelativeLayout.LayoutParams rlpBut = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpBut.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo,rlpBut);
		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(viewid.getUniqueId());
		RelativeLayout.LayoutParams rlpButAlt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpButAlt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlpButAlt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear,rlpButAlt);
		// Stays disabled until a selection exists.
		butClear.setEnabled(false);
		RelativeLayout.LayoutParams rlpButLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpButLeft.addRule(RelativeLayout.LEFT_OF,butClear.getId());
		rlpButLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(rlpButLeft);
		// Each click creates a new dialog and progress dialog, then starts on the letters page or
		// on the list depending on m_inicialletras.
		butTitulo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_dialog = new Dialog(m_ctx);
				WriteTitulo();            	
            	m_progress_dialog = new ProgressDialog(m_ctx); 	    
		        m_progress_dialog.setMessage("Aguarde por favor!");   		
		        if(m_inicialletras){
                	ShowAZ showaz = new ShowAZ();
                	showaz.execute();        	
                }else{
                	ShowLista showlista = new ShowLista();
                	showlista.execute();        	
                }				
			}
		});
		butClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Clear();
			}
		});
	}	
	
	private void WriteTitulo() {
		m_dialog.setTitle(m_Titulo);
	}

    /**
     * setContentView replaces everything in the dialog, so each call re-finds the list, page area
     * and buttons and attaches fresh listeners; anything a task added to the old page is
     * discarded.
     */
    private void PrepareDialog() {
	    m_dialog.setContentView(layout_res_base);
	    Activity act = ((Activity)m_ctx);
	    // The title view exists only with some dialog themes, hence the null check before styling
	    // it.
	    TextView myMsg = (TextView) m_dialog.findViewById(android.R.id.title);
		if(null!= myMsg){
		     myMsg.setGravity(Gravity.CENTER);
		     myMsg.setTextSize(25);           
		}
		Rect displayRectangle = new Rect();
	    Window window = act.getWindow();
	    window.getDecorView().getDrawingRect(displayRectangle);
	    // Sizes the dialog from the activity's decor view, e.g. a 1000x800 area gives 900x560 on a
	    // big screen (0.9 width, 0.7 height) and 1000x760 otherwise.
	    WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
		if(m_bigscr){
			 params.height = (int)(displayRectangle.height() * 0.7f); 
		     params.width = (int)(displayRectangle.width() * 0.9f);
		}else{
			 params.height = (int)(displayRectangle.height() * 0.95f); 
		     params.width = (int)(displayRectangle.width() * 1.0f);	     
		}	
		m_dialog.getWindow().setAttributes(params);	 
		m_layout_pagina = (LinearLayout)m_dialog.findViewById(layout_Pagina);
		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
        butBack.setVisibility(View.GONE);
        // Three columns of 140, 500 and 600 width; rows are sorted by Codigo and identified by
        // NumRegisto.
        m_listview = (ListViewManager) m_dialog.findViewById(layout_listview); 
        
        m_listview._setTextSize(20);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50); 
        m_listview._setPermanentSelector(false);
        ListViewColumn columcodigo = new ListViewColumn("Codigo", "Código", 140, 0, 0, "", 0);
        columcodigo.paddingLeft = 10;
        m_listview._addColumn(columcodigo); 
        m_listview._addColumn(new ListViewColumn("Descricao","Descrição", 500, 0, 0, "", 0));
        ListViewColumn columrua = new ListViewColumn("Rua", "Rua", 600, 0, 0, "", 0);
        columrua.paddingRight = 10;
        m_listview._addColumn(columrua); 
        m_listview._setDbName(MainMod.DB_EmpresaName);
		// Base statement only; ShowLista.onPostExecute replaces it with the filtered, ordered and
		// limited query.
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");    		
		butClose 	= (ImageButton) m_dialog.findViewById(layout_butClose);
		butAZ 		= (ImageButton) m_dialog.findViewById(layout_butAZ);
		butFiltros  = (ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		butAdicionar = (ImageButton) m_dialog.findViewById(layout_butAdicionar);
		butAdicionar.setVisibility(View.VISIBLE); 
		// A different funnel icon marks that at least one filter is active.
		if(m_bigscr){
			if(TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			}else{	
	        	butFiltros.setImageResource(R.drawable.funnel_128);
			}
		}else{
			if(TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			}else{
				butFiltros.setImageResource(R.drawable.funnel_64);
			}
		}
		butFiltros.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	ShowFiltros showfiltros = new ShowFiltros();
            	showfiltros.execute();        	
            }
		});				
		// Closing reports an empty postal code to the listener but leaves m_Selecionado and the
		// title unchanged.
		butClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(thisInstance.onClicou != null){
                	thisInstance.onClicou.onClicou(new CTabPostal());
                }
                m_dialog.dismiss();
            }
		});		
		// Builds a new insert sub-dialog on each click, picking the tablet or phone layout.
		butAdicionar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	m_dialogAdicionar = new Dialog(m_ctx);
            	m_dialogAdicionar.setTitle("Adicionar Código Postal");
        	    TextView myMsg = (TextView) m_dialogAdicionar.findViewById(android.R.id.title);
        		if(null!= myMsg){
        		     myMsg.setGravity(Gravity.CENTER);
        		     myMsg.setTextSize(25);           
        		}                	
            	if(m_bigscr){
            		m_dialogAdicionar.setContentView(R.layout.ctab_codpost_add_tab);
            	}else{
            		m_dialogAdicionar.setContentView(R.layout.ctab_codpost_add);
            	}
            	EButton butGravarAdicionar;
            	EButton butCancelarAdicionar;
            	butGravarAdicionar = (EButton)m_dialogAdicionar.findViewById(R.id.ctabPostal_butGravar);
            	butGravarAdicionar._setAutoResizeImgs(false);
            	butCancelarAdicionar = (EButton)m_dialogAdicionar.findViewById(R.id.ctabPostal_butCancelar);
            	butCancelarAdicionar._setAutoResizeImgs(false);
            	txtCodigo = (ETextBox) m_dialogAdicionar.findViewById(R.id.ctabPostal_txtCodigo);
            	// Runs on both gaining and losing focus; whenever the code is not blank it looks
            	// up an existing description for it in the background.
            	txtCodigo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	    	@Override
        	    	public void onFocusChange(View v, boolean hasFocus) {
        	    		if(txtCodigo.getText().toString().trim().length()>0){
        	    			// pesquisar
        	    			new PesquisaCodigoPost().execute(txtCodigo.getText().toString());
        	    		}
        	    	}
        	    });
            	txtDescricao = (ETextBox) m_dialogAdicionar.findViewById(R.id.ctabPostal_txtDescricao);
            	txtRua 		 = (ETextBox) m_dialogAdicionar.findViewById(R.id.ctabPostal_txtRua);
            	txtDistrito  = (ETextBox) m_dialogAdicionar.findViewById(R.id.ctabPostal_txtDistrito);
            	// Code and description are required, street and district may be empty; the texts
            	// are captured at click time, before the confirmation alert is shown.
            	butGravarAdicionar.setOnClickListener(new View.OnClickListener() {
            		@Override
                    public void onClick(View v) {
            			final String codigo = 		txtCodigo.getText().toString();
            			final String descricao = 	txtDescricao.getText().toString();
            			final String rua = 			txtRua.getText().toString();
            			final String distrito = 	txtDistrito.getText().toString();
            			Alert alerta = new Alert(m_ctx);
            			if(codigo.trim().length()==0){
            				VibraSounds.Play_Fail(m_ctx);
            				alerta.ShowInfoAlert("Atenção", "Tem que preencher o código!", "OK");            				
            			}else if(descricao.trim().length()==0){
            				VibraSounds.Play_Fail(m_ctx);
            				alerta.ShowInfoAlert("Atenção", "Tem que preencher a descrição!", "OK");            				            				
            			}else{
            				alerta = new Alert(m_ctx);
            				// Only the first option (iRetID 1) writes to the database; any other
            				// answer leaves both dialogs open.
            				alerta.Show2ButtonAlert("Gravar", "Confirma a criação do código postal?", "Sim", "Não");
            				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
            					@Override
            					public void RetAlert(Context ctx, int iRetID, String Tag, String Op1, String Op2) {
            						// grava postal na db
            						if(iRetID==1){
            							// Creation timestamp and the associated user are stored
            							// with the new row.
            							String data = Funcoes.string_getCalendarDate(new GregorianCalendar(), "yyyy-MM-dd HH:mm:ss");
            							String user = MainMod.config_ExportVendedores.UtilAssoc;
            							ContentValues Registo = new ContentValues();
            							Registo.put("Codigo",codigo);
            							Registo.put("Descricao",descricao);
            							Registo.put("Rua",rua);
            							Registo.put("Distrito",distrito);
            							Registo.put("Utilizador",user);
            							Registo.put("DataSys",data);
            							DB_Empresa db_empresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
            							try{
            								db_empresa.open();
            								// insertOrThrow raises on any insert failure, so the
            								// catch below shows the message and both dialogs stay
            								// open.
            								db_empresa.Database().insertOrThrow("TabPostal", null, Registo);
            								// The selection is built from the typed values rather
            								// than read back from the table.
            								m_Selecionado = new CTabPostal();
            								m_Selecionado.Codigo = codigo;
            								m_Selecionado.Descricao = descricao;
            								m_Selecionado.Rua= rua;
            								m_Selecionado.Distrito = distrito;
            								m_Selecionado.DataSys = data;
            								m_Selecionado.Utilizador = user;
            								ShowSelecionado(m_Selecionado);
            								butClear.setEnabled(true);
            		                		if(thisInstance.onClicou!=null){
            		                			thisInstance.onClicou.onClicou(m_Selecionado);
            		                		}							
            								m_dialogAdicionar.dismiss();
            				    			m_dialog.dismiss();
            							}catch(Exception ex){
            								 Alert alerta = new Alert(m_ctx);
            								 VibraSounds.Play_Fail(m_ctx);
            								 alerta.ShowInfoAlert("Atenção", ex.getMessage(), "OK");            								 
            							}finally{
            								// Closes only an open database, so the finally block
            								// works whether or not the insert succeeded.
            								if(db_empresa.Database().isOpen()){
            									db_empresa.close(); 
            								}
            								
            							}
            						}
            					}
            				});
            			}
            		}
            	});            		
            	butCancelarAdicionar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						m_dialogAdicionar.dismiss();
					}
				});
			   m_dialogAdicionar.show();
			}
		});
    }
	
	/**
	 * Builds the list page: onPreExecute rebuilds the dialog, doInBackground only assembles the
	 * SQL and its parameters without touching the database, and onPostExecute loads the list and
	 * shows the dialog. An optional argument carries a description prefix chosen on the AAZZ page.
	 */
	private class ShowLista extends AsyncTask<String, String, String>{
		@Override
	    protected void onPreExecute() {
			m_show = "LISTA";
            PrepareDialog();
            m_listview.setOnListClickListener(new ListViewManager.onListClickListener(){
                @Override
                public void onListClick(int position, long id) {
                    // A row click reloads the full record by its code, ignoring the LoadDB result,
                    // then updates the title, enables the eraser, notifies the listener and closes
                    // the dialog.
                    String selecionado = m_listview._getStringColumnValue(position, "Codigo");
                    CTabPostal dados = new CTabPostal();
                    dados.LoadDB(m_ctx, selecionado);
                    m_Selecionado = dados;
                    ShowSelecionado(m_Selecionado);
                    butClear.setEnabled(true);
            		if(thisInstance.onClicou!=null){
            			thisInstance.onClicou.onClicou(m_Selecionado);
            		}
        			m_dialog.dismiss();
                }
            });
		    butAZ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAZ showaz = new ShowAZ();
		        	showaz.execute();
				}
			});    		
            super.onPreExecute();
        }
    	@Override
    	protected String doInBackground(String... pFiltro) {
        	// Without an argument the index access throws, the exception is swallowed, and filtro
        	// stays empty, so no prefix condition is added.
        	String filtro = "";
        	try{
        		filtro = pFiltro[0];
        	}catch(Exception ex){
        		
        	}
        	// Parameters are added in the same order as their ? placeholders are appended.
        	ArrayList<String> where_pars = new ArrayList<String>();
    		StringBuilder sBuilder = new StringBuilder();
    		sBuilder.append(m_SQL_ShowLista);
    		sBuilder.append(m_aditionalAndSQL);
        	if(m_filtroCodigo.trim().length()>0){
        		sBuilder.append(" and Codigo like ? ");
        		where_pars.add("%" + m_filtroCodigo.trim() + "%");
        	}        	
        	if(m_filtroDescricao.trim().length()>0){
        		sBuilder.append(" and Descricao like ? ");
        		where_pars.add("%" + m_filtroDescricao.trim() + "%");
        	}
        	if(m_filtroRua.trim().length()>0){
        		sBuilder.append(" and Rua like ? ");
        		where_pars.add("%" + m_filtroRua.trim() + "%");
        	}
        	if(filtro.trim().length()>0){
        		// The prefix length comes from the argument, e.g. "BAR" gives
        		// upper(substr(descricao,1,3))=? bound to "BAR"; prefixes come from an uppercase
        		// query, so they compare equal.
        		sBuilder.append(" and upper(substr(descricao,1," + filtro.length() + "))=?");
        		where_pars.add(filtro);
        	}
        	// Rows are capped at MainMod.config_MaxRegGrelhas.
        	sBuilder.append(" " + m_Order_ShowLista + " Limit " + MainMod.config_MaxRegGrelhas);
        	// Null instead of an empty array when no condition needs a parameter.
        	if(where_pars.size()>0){
        		m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(where_pars));
        	}else{
        		m_listview._setSQLWherePars(null);
        	}
        	String sql = sBuilder.toString();
  
    		return sql; 	
    	}

    	@Override
    	protected void onPostExecute(String pSQL) {
    		// The dialog is shown only once the list reports its load finished, so it never
    		// appears half filled.
    		m_listview._setSQLStatement(pSQL);
    		m_listview._Load();
    		m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int n) {
					m_dialog.show();
    				WriteTitulo();
				}
			});
    		super.onPostExecute(pSQL);
    		
    	}		
	}	
	
	/**
	 * Builds the first-letter page: queries distinct initials with all filters and turns each into
	 * a button that opens ShowAAZZ; the back button is repurposed as a list icon that returns to
	 * ShowLista.
	 */
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>>{
		@Override
	    protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AZ";
            PrepareDialog();
        	// The letter page has no A-Z button; the back button now leads to the full list.
        	butAZ.setVisibility(View.GONE);
        	butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
        	if(m_bigscr){
        		butBack.setImageResource(R.drawable.list_128);
        	}else{
        		butBack.setImageResource(R.drawable.list_64);
        	}
        	butBack.setVisibility(View.VISIBLE);	
        	butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ShowLista showlista = new ShowLista();
                    showlista.execute();
                }
            });		
        	// Empties the freshly inflated page area before letter buttons are added after the
        	// query.
        	m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }
    	@Override
    	protected ArrayList<String> doInBackground(Void... params) {
    		ArrayList<String> retorno = new ArrayList<String>(); 
    		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName); 
    		db.open();
    		StringBuilder sBuilder = new StringBuilder();
    		sBuilder.append(m_SQL_ShowAZ);
    		sBuilder.append(m_aditionalAndSQL);
    		final ArrayList<String> where_pars = new ArrayList<String>();
        	if(m_filtroCodigo.trim().length()>0){
        		sBuilder.append(" and Codigo like ? ");
        		where_pars.add("%" + m_filtroCodigo.trim() + "%");
        	}        	
        	if(m_filtroDescricao.trim().length()>0){
        		sBuilder.append(" and Descricao like ? ");
        		where_pars.add("%" + m_filtroDescricao.trim() + "%");
        	}
        	if(m_filtroRua.trim().length()>0){
        		sBuilder.append(" and Rua like ? ");
        		where_pars.add("%" + m_filtroRua.trim() + "%");
        	}
        	if(m_filtroGru.trim().length()>0){
        		sBuilder.append(" and Grupo=? ");
        		where_pars.add(m_filtroGru);
        	}
        	if(m_filtroFam.trim().length()>0){
        		sBuilder.append(" and Familia=? ");
        		where_pars.add(m_filtroFam);
        	}
        	if(m_filtroSub.trim().length()>0){
        		sBuilder.append(" and SubFamilia=? ");
        		where_pars.add(m_filtroSub);
        	}
        	sBuilder.append(" Order by Descricao ");
    		String sql = sBuilder.toString();
    		// Parameters follow placeholder order; an empty array is passed when there are no
    		// filters.
    		Cursor cursor = db.Database().rawQuery(sql, Funcoes.stringarray_ArrayList2Array(where_pars));
    		if(cursor!=null){
    			while (cursor.moveToNext()) {
    				// One entry per distinct initial, in description order.
    				retorno.add(cursor.getString(cursor.getColumnIndex("letra")));	
    			}
    			cursor.close();
    		}
    		db.close();
        	return retorno;
    	}

    	@Override
    	protected void onPostExecute(ArrayList<String> retorno) {
    		// Letter buttons wrap inside a flow layout so the page scrolls vertically when there
    		// are many.
    		EFlowLayout layout = new EFlowLayout(m_ctx);
    		VerticalScrollView scroll = new VerticalScrollView(m_ctx);
    		scroll.addView(layout);
    		m_layout_pagina.addView(scroll);
        	Iterator<String> it = retorno.iterator();
        	while (it.hasNext()) {
        	    Button testButton = new Button(m_ctx);
        	    String s = (String)it.next();
        	    if(m_bigscr){
        	    	testButton.setHeight(MainMod.BAZ_HeightBig);
        	    	testButton.setWidth(MainMod.BAZ_WidthBig);
        	    	testButton.setText(s);
            	    testButton.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);        	    	
        	    }else{
        	    	testButton.setHeight(MainMod.BAZ_Height);
        	    	testButton.setWidth(MainMod.BAZ_Width);
        	    	testButton.setText(s);
        	    }
        	    // Each button passes its own text to ShowAAZZ.
        	    testButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button btaux = (Button)v;
			        	ShowAAZZ showaazz = new ShowAAZZ();
			        	showaazz.execute(btaux.getText().toString());
					}
				});
        	    layout.addView(testButton);        	    
        	}
    		// The dialog is shown here, after the buttons exist, and then the progress dialog is
    		// dismissed.
    		m_dialog.show();
    		m_progress_dialog.dismiss();
    		super.onPostExecute(retorno);
    	}		
	}	
	
	/**
	 * Builds the three-letter page without calling PrepareDialog, so it reuses the dialog content
	 * left by ShowAZ, including butBack and the page area.
	 */
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>>{
		@Override
	    protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AAZZ";
        	// Filters are hidden here; the back button returns to the letters page.
        	butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);
        	if(m_bigscr){
        		butBack.setImageResource(R.drawable.arrow_left_blue_128);
        	}else{
        		butBack.setImageResource(R.drawable.arrow_left_blue_64);
        	}
        	butBack.setVisibility(View.VISIBLE);	
        	butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	ShowAZ showaz = new ShowAZ();
                	showaz.execute();
                }
            });		
        	m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }
    	@Override
    	protected ArrayList<String> doInBackground(String... params) {
    		ArrayList<String> retorno = new ArrayList<String>(); 
    		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName); 
    		db.open();
    		StringBuilder sBuilder = new StringBuilder();
    		sBuilder.append(m_SQL_ShowAAZZ);
    		sBuilder.append(m_aditionalAndSQL);
    		final ArrayList<String> where_pars = new ArrayList<String>();
    		// The letter parameter must be first because its placeholder is in the base query,
    		// before every filter placeholder appended below.
    		where_pars.add(params[0] + "%");
        	if(m_filtroCodigo.trim().length()>0){
        		sBuilder.append(" and Codigo like ? ");
        		where_pars.add("%" + m_filtroCodigo.trim() + "%");
        	}        	
        	if(m_filtroDescricao.trim().length()>0){
        		sBuilder.append(" and Descricao like ? ");
        		where_pars.add("%" + m_filtroDescricao.trim() + "%");
        	}
        	if(m_filtroRua.trim().length()>0){
        		sBuilder.append(" and Rua like ? ");
        		where_pars.add("%" + m_filtroRua.trim() + "%");
        	}
        	if(m_filtroGru.trim().length()>0){
        		sBuilder.append(" and Grupo=? ");
        		where_pars.add(m_filtroGru);
        	}
        	if(m_filtroFam.trim().length()>0){
        		sBuilder.append(" and Familia=? ");
        		where_pars.add(m_filtroFam);
        	}
        	if(m_filtroSub.trim().length()>0){
        		sBuilder.append(" and SubFamilia=? ");
        		where_pars.add(m_filtroSub);
        	}
        	sBuilder.append(" Order by Descricao ");
        	// The chosen letter itself becomes the first button, e.g. "B" followed by prefixes
        	// beginning with "B"; clicking "B" lists every description whose first character is B.
        	retorno.add(params[0]);
    		String sql = sBuilder.toString();
    		Cursor cursor = db.Database().rawQuery(sql, Funcoes.stringarray_ArrayList2Array(where_pars));
    		if(cursor!=null){
    			while (cursor.moveToNext()) {
    				retorno.add(cursor.getString(cursor.getColumnIndex("letra")));	
    			}
    			cursor.close();
    		}
    		db.close();
    		return retorno;
    	}

    	@Override
    	protected void onPostExecute(ArrayList<String> retorno) {
        	ScrollView scroll = new ScrollView(m_ctx);
        	scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        	m_layout_pagina.addView(scroll);
        	EFlowLayout layout = new EFlowLayout(m_ctx);
        	layout.setVerticalScrollBarEnabled(true);
        	scroll.addView(layout);
            Iterator<String> it = retorno.iterator();
            while (it.hasNext()) {
                Button testButton = new Button(m_ctx);
                String s = (String)it.next();
                if(m_bigscr){
                	testButton.setHeight(MainMod.BAZ_HeightBig);
                    // Buttons are 1.3 times wider than letter buttons to fit three characters.
                    testButton.setWidth((int) (MainMod.BAZ_WidthBig * 1.3));
                	testButton.setText(s);
                	testButton.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);                	
                }else{
                	testButton.setHeight(MainMod.BAZ_Height);
                    testButton.setWidth((int) (MainMod.BAZ_Width * 1.3));
                	testButton.setText(s);
                }
                testButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the button text as the prefix argument of ShowLista.
						Button btaux = (Button)v;
						ShowLista showlista = new ShowLista();
			        	showlista.execute(btaux.getText().toString());
					}
				});
                layout.addView(testButton);
            }	    		
    		m_progress_dialog.dismiss();
    		super.onPostExecute(retorno);
    	}		
	}	
	
	/**
	 * Title shows "code - description".
	 */
	private void ShowSelecionado(CTabPostal pDados) {
		butTitulo.setText(pDados.Codigo + " - " + pDados.Descricao);
	}
	
	/**
	 * True when any of the six filters has non-blank text, since the trimmed lengths are summed.
	 */
	private boolean TemFiltros() {
		return ((m_filtroCodigo.trim().length() + m_filtroDescricao.trim().length() + m_filtroRua.trim().length() + m_filtroGru.trim().length() + m_filtroFam.trim().length() + m_filtroSub.trim().length() ) > 0);
	}
	
	/**
	 * All work happens in onPreExecute: it rebuilds the dialog and adds a form pre-filled with the
	 * current filters; the background and post steps do nothing.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void>{
    	ETextBox txtCodigo;	
    	ETextBox txtDescricao;	
    	ETextBox txtRua;
		@Override
	    protected void onPreExecute() {
			// This clears the page of the old layout; PrepareDialog then binds a new
			// m_layout_pagina, which is cleared again below.
			m_layout_pagina.removeAllViews();
            PrepareDialog();
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);
        	int textSize = 20;
        	if(m_bigscr){
        		butBack.setImageResource(R.drawable.arrow_left_blue_128);
        	}else{
        		butBack.setImageResource(R.drawable.arrow_left_blue_64);
        		textSize = 15;
        	}
        	butBack.setVisibility(View.VISIBLE);	
        	butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	// Back returns to the page named by m_show without applying the typed filters.
                	if(m_show.equals("AZ")){
                		ShowAZ showaz = new ShowAZ();
                		showaz.execute();
                	}else if(m_show.equals("LISTA")){
                		ShowLista showlista = new ShowLista();
                		showlista.execute();
                	}
                }
            });        	
            LinearLayout layconteudo = new LinearLayout(m_ctx);
            layconteudo.setOrientation(LinearLayout.VERTICAL);
            layconteudo.setGravity(Gravity.CENTER_VERTICAL);
            layconteudo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            ScrollView scroll = new ScrollView(m_ctx);
            scroll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            // Clears the page area bound by PrepareDialog before the form is attached.
            m_layout_pagina.removeAllViews();
            TextView txtCampo1 = new TextView(m_ctx);
            txtCampo1.setText("Código :");
            txtCampo1.setTextSize(textSize);
            layconteudo.addView(txtCampo1);
            txtCodigo = new ETextBox(m_ctx);
            txtCodigo.setText(m_filtroCodigo);
            txtCodigo.setSingleLine(true);
            layconteudo.addView(txtCodigo);
            TextView txtCampo2 = new TextView(m_ctx);
            txtCampo2.setText("Descrição :");
            txtCampo2.setTextSize(textSize);
            layconteudo.addView(txtCampo2);
            txtDescricao = new ETextBox(m_ctx);
            txtDescricao.setText(m_filtroDescricao);
            txtDescricao.setSingleLine(true);
            layconteudo.addView(txtDescricao);
            TextView txtCampo3 = new TextView(m_ctx);
            txtCampo3.setText("Rua :");
            txtCampo3.setTextSize(textSize);
            layconteudo.addView(txtCampo3);
            txtRua = new ETextBox(m_ctx);
            txtRua.setText(m_filtroRua);
            txtRua.setSingleLine(true);
            layconteudo.addView(txtRua);
            
    		TextView txtCampo4 = new TextView(m_ctx);
            txtCampo4.setText(" ");
            txtCampo4.setTextSize(textSize);
            layconteudo.addView(txtCampo4);            
            ImageButton butok = new ImageButton(m_ctx);
            if(m_bigscr){
            	butok.setImageResource(R.drawable.lupa_128);
            }else{
            	butok.setImageResource(R.drawable.lupa_64);
            }
            layconteudo.addView(butok);
            scroll.addView(layconteudo);
            m_layout_pagina.addView(scroll);
            butok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Stores the typed texts unchanged (queries trim them later) and reruns the
                    // page named by m_show with the new filters.
                    m_filtroCodigo = txtCodigo.getText().toString();
                    m_filtroDescricao = txtDescricao.getText().toString();
                    m_filtroRua = txtRua.getText().toString();
                    
                    if(m_show.equals("AZ")){
                		ShowAZ showaz = new ShowAZ();
                		showaz.execute();
                	}else if(m_show.equals("LISTA")){
                		ShowLista showlista = new ShowLista();
                		showlista.execute();
                	}
                }
            });			
            super.onPreExecute();
        }
    	@Override
    	protected Void doInBackground(Void... params) {
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    	}		
	}
	
	/**
	 * Looks up the description already stored for a typed code to help fill the insert form;
	 * returns an empty string when there is no row or any exception occurs.
	 */
	private class PesquisaCodigoPost extends AsyncTask<String, Void, String>{
		
		@Override
    	protected String doInBackground(String... codigo) {
			String descricao = "";
        	DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        	try{
        		db.open();
        		ArrayList <String> where_pars = new ArrayList<String>();
        		where_pars.add(codigo[0]);
        		Cursor cursor =  db.Database().rawQuery("Select Descricao from TabPostal Where Codigo=? Limit 1 ",Funcoes.stringarray_ArrayList2Array(where_pars));
        		if(cursor!=null){
        			// Only the first matching row is read, as the query is limited to one.
        			if(cursor.moveToFirst()){
        				descricao = FuncoesDB.cs(cursor, "Descricao");
        			}
        			cursor.close();
        		}
        	}catch(Exception ex){
        	
        	}finally{
        		if(db.Database().isOpen()){
        			db.close();
        		}
        	}       	
	        return descricao;
        }
		@Override
    	protected void onPostExecute(String descricao) {
    		// Fills the description only when the user has not typed one, then focuses and selects
    		// it so typing replaces the suggestion.
    		if(txtDescricao.getText().toString().trim().length()==0){
    			txtDescricao.setText(descricao);
        		txtDescricao.requestFocus();
        		txtDescricao.selectAll();
    		}
    		super.onPostExecute(descricao);
    	}		
	}
}
