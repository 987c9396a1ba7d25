/*
 * Shows the currently chosen supplier on a title button, with a clear button beside it, and opens
 * a Dialog for picking a supplier from the Fornece table. _Init must run before the other public
 * methods: it builds both buttons, chooses the dialog layout and sets thisInstance, which _Clear
 * and several listeners dereference. Inside the dialog, AsyncTask screens replace one another:
 * ShowLista shows the grid of rows, ShowAZ the distinct first letters, ShowAAZZ the two-letter
 * prefixes and ShowFiltros the filter form, and m_show records which screen to return to. All
 * query screens share the m_filtro* fields, m_aditionalAndSQL and mFiltraBloq.
 * CriaListasEselFiltros fills m_listaGruFamSub once for the filter dropdowns, and the chosen row
 * ends up in m_Selecionado and is reported through onClicouListener.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabPesqFornece extends RelativeLayout implements Serializable{
	
	private static final long serialVersionUID = 1397702799004516052L;
	
	private Context m_ctx;
	private ProgressDialog m_progress_dialog;
	/**
	 * When true, each opening of the picker starts on the letter screen (ShowAZ) instead of the
	 * full list; set by _Init.
	 */
	private boolean   m_inicialletras = false;
	/**
	 * Receives the chosen supplier, or a new empty CTabFornece on clear or close; when null,
	 * nothing is notified.
	 */
	private onClicouListener onClicou = null;
	
	/**
	 * Assigned only in _Init, so _Clear and the close and row listeners need _Init to have run
	 * first.
	 */
	CTabPesqFornece thisInstance; 

	/**
	 * Called with the loaded CTabFornece after a row is picked, or with a fresh empty CTabFornece
	 * when the selection is cleared or the dialog is closed.
	 */
	public interface onClicouListener {
        public void onClicou(CTabFornece envelope);
    }

    public void setOnClicouListener(onClicouListener l) {
    	this.onClicou = l;
    }

    /**
     * The constructors only store the context and, in the layout editor, add a placeholder; the
     * real buttons are created by _Init.
     */
    public CTabPesqFornece(Context context) {
        super(context);
        this.m_ctx = context;
        DesignView();
    }

    public CTabPesqFornece(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.m_ctx = context;
        DesignView();
    }

    /**
     * Returns a fresh empty CTabFornece, the same kind of value the listener receives on clear or
     * close.
     */
    public CTabFornece _new(){
    	return new CTabFornece();
    }

    /**
     * The fragment is padded with spaces and appended right after the base WHERE clause of the
     * list, AZ and AAZZ queries, so it must begin with its own connective. For example, passing
     * "and X" stores " and X ". Each call replaces the previous fragment.
     */
    public void _setAdditionalAndSQL(String SQL_AND){
    	m_aditionalAndSQL  = " " + SQL_AND + " ";
    }
    
	/**
	 * Only in the layout editor does this add a button that shows the view id and tag; at runtime
	 * it adds nothing.
	 */
	private void DesignView() {
		if (this.isInEditMode()) {
			Button texto = new Button(m_ctx);
			texto.setText("CTabPesqFornece " + Integer.toString(this.getId())
					+ " " + this.getTag());
			this.addView(texto, new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Layout resource inflated into the dialog by PrepareDialog; _Init picks the tablet or phone
	 * variant from m_bigscr.
	 */
	int      layout_res_base = 0;
	/**
	 * When this equals MainMod.DB_EventosName, queries open DB_Eventos; any other value opens
	 * DB_Empresa with this name.
	 */
	private String mDBName = "";
	
	// Layout (LinearLayout) que se tem de subst. pelos Buttons de A a Z, 
	// para depois trabalhar com ele...
	LinearLayout m_layout_pagina;
	LinearLayout m_layout_cabpagina;

	// Ids dos Controlos do Layout
	int layout_listview    = 0;
	/**
	 * Set in _Init to fixed R.id values and looked up in the dialog again on every PrepareDialog,
	 * because each screen re-inflates the content.
	 */
	int layout_butBack     = 0;
	int layout_butAZ       = 0;
	int layout_butFiltros  = 0;
	int layout_butClose    = 0;
	int layout_Pagina      = 0;
	
	// Controlos ListView
	ListViewManager m_listview;
	
	// Controlos para o Layout "Principal"
    ImageButton    butBack;
    ImageButton    butAZ;
	ImageButton    butClose;
	/**
	 * Enabled only while a supplier is selected and the widget itself is enabled (see setEnabled
	 * and _performValidate).
	 */
	EButton        butClear;
	ImageButton    butFiltros;
	/**
	 * Shows m_initialText when nothing is selected, or "Codigo - Descricao" of the selection;
	 * clicking it opens the picker.
	 */
	EButton        butTitulo;
	
	/**
	 * Recreated on every opening of the picker; the screen tasks swap its content by calling
	 * setContentView again.
	 */
	Dialog         m_dialog;
	
	// Titulo a apresentar na Dialog
	String    m_initialText = "Fornecedores - Clique para selecionar";
	String    m_Titulo = "Seleção de Fornecedores";
	/**
	 * The base query ends inside its WHERE clause, so every filter is appended as " and ...". The
	 * join on TabSituacao lets mFiltraBloq test TabSituacao.Movimenta, and NumRegisto is selected
	 * because the grid uses it as the record id.
	 */
	String    m_SQL_ShowLista_ = "Select Fornece.NumRegisto, Fornece.Codigo, Fornece.Descricao, Fornece.Contribuinte, Fornece.Telefone, Fornece.Telemovel, Fornece.Fax, Fornece.Email from Fornece Inner Join TabSituacao on TabSituacao.Codigo = Fornece.Situacao Where Fornece.NumRegisto>0 ";
	String    m_Order_ShowLista_ = "Order by Fornece.Descricao";
    /**
     * Returns one row per distinct upper-cased first character of the description, in a column
     * aliased letra, which ShowAZ reads.
     */
    String    m_SQL_ShowAZ_ = "Select distinct upper(substr(Fornece.descricao,1,1)) as letra from Fornece Inner Join TabSituacao on TabSituacao.Codigo = Fornece.Situacao Where Fornece.NumRegisto>0 ";
    /**
     * The single placeholder is bound first, to the chosen letter plus "%". For example, letter
     * "B" binds "B%", which returns two-character prefixes such as "BA" or "BE".
     */
    String    m_SQL_ShowAAZZ_ = "Select distinct upper(substr(Fornece.descricao,1,2)) as letra from Fornece Inner Join TabSituacao on TabSituacao.Codigo = Fornece.Situacao Where Fornece.NumRegisto>0 and Upper(Fornece.descricao) like ?";
    String    m_aditionalAndSQL = "";
    
    /**
     * Chooses text sizes, icon sizes (128 or 64 drawables) and the dialog proportions.
     */
    boolean   m_bigscr = true;
    
    /**
     * An empty or blank value adds no condition. The three text filters use like '%value%', while
     * the group, family and subfamily filters hold codes chosen in the Esel controls and use
     * equality.
     */
    String    m_filtroCodigo = "";
    String    m_filtroDescricao = "";
    String    m_filtroContribuinte = "";
    String    m_filtroGru = "";
    String    m_filtroFam = "";
    String    m_filtroSub = "";

    /**
     * Holds "LISTA", "AZ" or "AAZZ"; the back and search buttons of the filter form use it to
     * return to the list or to the letter screen.
     */
    String    m_show = "";
    /**
     * Height in dp for both buttons, converted through MainMod.Medidas_Densi.
     */
    int       m_height = 50;
    
    /**
     * Null means nothing is selected; _getConteudo then returns a new empty supplier.
     */
    CTabFornece   m_Selecionado;
    
    ListaGruFamSub m_listaGruFamSub = new ListaGruFamSub();//Criação do objecto 

    /**
     * When true, every query also requires TabSituacao.Movimenta=1.
     */
    boolean mFiltraBloq = false;
        
    /**
     * Besides storing the text, this clears the selection and notifies the listener, so it needs
     * _Init to have run.
     */
    public void _SetInicialText(String p_InicialText){
    	m_initialText = p_InicialText;
    	_Clear();
    }
    
    /**
     * Drops the selection, restores the initial text, disables clearing and hands the listener a
     * new empty CTabFornece; it uses butTitulo and thisInstance, both created in _Init.
     */
    public void _Clear(){
    	m_Selecionado = null;
    	butTitulo.setText(m_initialText);
    	butClear.setEnabled(false);
    	if (thisInstance.onClicou != null){
    		// Retornar CTabFornece vazio.
    		thisInstance.onClicou.onClicou(new CTabFornece()); 
    	}
    }

	// Sobrepor o método para desativar o Botão Limpa
	@Override
	public void setEnabled(boolean enabled) {
		// Enabling re-enables the clear button only if something is selected, while disabling
		// always turns it off. Both buttons must already exist, so call this after _Init.
		if (enabled){
			if (m_Selecionado != null){
				butClear.setEnabled(enabled);
			}
		} else {
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
	    super.setEnabled(enabled);
	}

	public boolean _isVazio(){
		// Blank codes count as empty: with no selection, the new empty CTabFornece is checked; "
		// " trims to length 0, so the result is true.
		return (_getConteudo()).Codigo.trim().length() == 0;
	}

	public CTabFornece _getConteudo(){
		// A new empty object is returned on each call, so two calls with no selection do not
		// return the same instance.
		if (m_Selecionado == null){
			// Devolver um fornecedor vazio (Novo)
			return new CTabFornece();
		} else {
			return m_Selecionado;
		}
	}
	
	/**
	 * Reloads the current selection by its Codigo. A missing selection, a blank code or a failed
	 * LoadDB clears everything and notifies the listener with an empty supplier. On success,
	 * m_Selecionado is replaced by the freshly loaded record and the clear button follows the
	 * title button's enabled state.
	 */
	public void _performValidate() {
		/*
		 * Validar O Fornecedor.
		 */
		if ((m_Selecionado == null) || (m_Selecionado.Codigo.trim().length() == 0)){
			_Clear();
			return;
		}
		
		// Obter o CTabFornece validado!
    	CTabFornece Fornecedor = new CTabFornece(); 
		if (Fornecedor.LoadDB(m_ctx,m_Selecionado.Codigo,mDBName) == false) {
			_Clear();
			return;
		}
		
		// Validado com sucesso!
		ShowSelecionado(Fornecedor);
		m_Selecionado = Fornecedor;
		// Editável... (Ativar o Botão Limpar)
		butClear.setEnabled(butTitulo.isEnabled());
		return;
	}
	
	/**
	 * A blank code returns at once and leaves the current state untouched. If the code is not
	 * found, only the text and the clear button change: m_Selecionado keeps its old value and the
	 * listener is not called. A successful load does not call the listener either.
	 */
	public void _setConteudo(String Codigo){
		
		if (Codigo.trim().length() == 0) return;
		
		// Obter o CTabFornece validado!
    	CTabFornece Fornecedor = new CTabFornece(); 
		if (Fornecedor.LoadDB(m_ctx,Codigo,mDBName) == false) {
			butClear.setEnabled(false);
			butTitulo.setText("O Código ("+Codigo+") não foi encontrado!");
			return;
		}
		// Validado com sucesso!
		ShowSelecionado(Fornecedor);
		m_Selecionado = Fornecedor;
		// Editável... (Ativar o Botão Limpar)
		butClear.setEnabled(butTitulo.isEnabled());
		return;
	}

	/**
	 * Does the same as a click on the title button: it builds a new dialog and progress dialog,
	 * starts the filter-list load if it has not finished yet, and opens either the letter screen
	 * or the unfiltered list.
	 */
	public void _ShowPesquisa(){

		m_dialog = new Dialog(m_ctx);
		WriteTitulo();

		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");

		// The filter-list task runs alongside the screen task; Loaded only becomes true in its
		// onPostExecute.
		if (m_listaGruFamSub.Loaded == false){
	 		new CriaListasEselFiltros().execute();
		} 
		if (m_inicialletras){
			new ShowAZ().execute();	
		} else {
			new ShowLista().execute("");
		}
	}

	public void _Init(Context context,boolean InicialLetras,boolean _FiltraBloq){
		// Uses the company database named by MainMod.DB_EmpresaName.
		_Init(context,InicialLetras,_FiltraBloq,MainMod.DB_EmpresaName);
	}
	
	/**
	 * Every call adds a new title and clear button pair to this layout, and it resets the context,
	 * database name and flags used by all later queries.
	 */
	public void _Init(Context context,boolean InicialLetras,boolean _FiltraBloq, String DB_Name){

	  m_inicialletras = InicialLetras;
	  m_ctx = context;
	  thisInstance = this;
	  
	  mDBName = DB_Name;
	  
	  m_bigscr = Funcoes.boolean_IsBigDisplay();
	  mFiltraBloq = _FiltraBloq;
	  
	  if (m_bigscr){
		  layout_res_base  = R.layout.ctab_tab;  
	  } else {
		  layout_res_base  = R.layout.ctab;
	  }
	  layout_listview     = R.id.ctab_lvwtabela;
	  layout_butBack      = R.id.ctab_back;
	  layout_butAZ        = R.id.ctab_az;
	  layout_butFiltros   = R.id.ctab_filtros;
	  layout_butClose     = R.id.ctab_close;
	  layout_Pagina       = R.id.ctab_lo_pagina;

      this.setGravity(Gravity.CENTER_VERTICAL);
	  
	  // Unique ids are needed so that the LEFT_OF rule below can refer to butClear.
	  ViewID viewid = new ViewID();
	  
	  // Desenho por código...
	  
	  butTitulo = new EButton(context);
	  butTitulo.setText(m_initialText);
	  butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
	  if (m_bigscr){
		  butTitulo.setTextSize(22);  
	  } else {
		  butTitulo.setTextSize(14);
	  }
	  butTitulo.setId(viewid.getUniqueId());
      butTitulo.setGravity(Gravity.CENTER_VERTICAL);
	  RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	  lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	  this.addView(butTitulo,lparam);
	  
	  butClear  = new EButton(context);
	  butClear._setAutoResizeImgs(false);
	  butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64,0,0,0);
	  butClear.setHeight(MainMod.Medidas_Densi(m_height));
	  butClear.setId(viewid.getUniqueId());

	  RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	  lparam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	  lparam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	  this.addView(butClear,lparam2);
	  
	  // Starts disabled because nothing is selected yet.
	  butClear.setEnabled(false);
	  
	  // Alterar o alinhamento do butTitulo para considerar o butClear.
	  lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	  lparam.addRule(RelativeLayout.LEFT_OF,butClear.getId());
	  lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	  butTitulo.setLayoutParams(lparam);
	  
	  butTitulo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  m_dialog = new Dialog(m_ctx);
			  WriteTitulo();

			  m_progress_dialog = new ProgressDialog(m_ctx);
			  m_progress_dialog.setMessage("Aguarde por favor!");

			  if (m_listaGruFamSub.Loaded == false){
		 		new CriaListasEselFiltros().execute();
			  } 
			  if (m_inicialletras){
		         new ShowAZ().execute();	
			  } else {
		    	 new ShowLista().execute("");
			  }
			}
	    });

	  butClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Limpar
				_Clear();
			}
	    });
		
	}

	private void WriteTitulo(){
		String Titulo = m_Titulo;
		m_dialog.setTitle(Titulo);
	}
	
	/**
	 * Formats the text as code, dash and description; for example, Codigo "F001" and Descricao
	 * "Norte" give "F001 - Norte".
	 */
	private void ShowSelecionado(CTabFornece Forn){
		String Texto = Forn.Codigo + " - " + Forn.Descricao;
		butTitulo.setText(Texto);
	}
	
	/**
	 * Every screen except ShowAAZZ calls this. setContentView inflates the layout again, so every
	 * view field and listener below is fetched or attached anew, and earlier screens' controls are
	 * discarded. m_ctx must be an Activity because of the cast. On a large screen with a 1280x800
	 * decor rect, the dialog becomes 1152 wide and 560 high; on a small screen it is 1280 by 760.
	 */
	private void PrepareDialog(){
		  m_dialog.setContentView(layout_res_base);
		  Activity act = (Activity)m_ctx;
		  // The platform title view may not be found, so it is only styled when present.
		  TextView title = (TextView)m_dialog.findViewById(android.R.id.title);
		  if (title != null){
			  title.setGravity(Gravity.CENTER);
			  title.setTextSize(25);
		  }
		  Rect rect = new Rect();
		  act.getWindow().getDecorView().getDrawingRect(rect);
		  WindowManager.LayoutParams lp;
		  lp = m_dialog.getWindow().getAttributes();	  
		  if (m_bigscr){
			  lp.height  = (int) ((rect.height()*0.7F));
			  lp.width   = (int) ((rect.width() *0.9F));
		  } else {
			  lp.height  = (int) ((rect.height()*0.95F));
			  lp.width   = (int) ((rect.width() *1.0F));
		  }		  
		  m_dialog.getWindow().setAttributes(lp);
		  
		  m_layout_pagina = (LinearLayout)m_dialog.findViewById(layout_Pagina);
		  
		  butBack = (ImageButton)m_dialog.findViewById(layout_butBack); 
		  butBack.setVisibility(View.GONE);
		  m_listview = (ListViewManager)m_dialog.findViewById(layout_listview);
		  if (m_bigscr){
			  m_listview._setTextSize(20);  
		  } else {
			  m_listview._setTextSize(16);
		  }
		  
		  m_listview._setRowHeight(50);
		  m_listview._setCabHeight(50);
		  m_listview._setPermanentSelector(false);
		  //Definicao colunas da lista.
		  ListViewColumn colCod = new ListViewColumn("Codigo","Código",125,0,0,"",0);
		  colCod.paddingLeft = 10;
		  m_listview._addColumn(colCod);
		  m_listview._addColumn(new ListViewColumn("Descricao","Descrição",500,0,0,"",0));
		  m_listview._addColumn(new ListViewColumn("Contribuinte","Contribuinte",170,0,0,"",0));
		  m_listview._addColumn(new ListViewColumn("Telefone","Telefone",150,0,0,"",0));
		  m_listview._addColumn(new ListViewColumn("Telemovel","Telemóvel",150,0,0,"",0));
		  m_listview._addColumn(new ListViewColumn("Fax","Fax",150,0,0,"",0));
		  m_listview._addColumn(new ListViewColumn("Email","Email",150,0,0,"",0));
		  
		  m_listview._setDbName(mDBName);
		  m_listview._setSQLStatement(m_SQL_ShowLista_);
		  m_listview._setSorted(true);
		  m_listview._setSortkey("Codigo");
		  m_listview._setFieldForRecordID("NumRegisto");

		  butClose   = (ImageButton)m_dialog.findViewById(layout_butClose);
		  butAZ      = (ImageButton)m_dialog.findViewById(layout_butAZ);
		  butFiltros = (ImageButton)m_dialog.findViewById(layout_butFiltros);
		  // The filter button is made visible again on every inflate, with the
		  // funnel-with-preferences icon whenever TemFiltros reports an active filter.
		  butFiltros.setVisibility(View.VISIBLE);
		  if (m_bigscr){
			  if (TemFiltros()==true){
			      butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			  }else{
			      butFiltros.setImageResource(R.drawable.funnel_128);
			  }
		  } else {
			  if (TemFiltros()==true){
				  butFiltros.setImageResource(R.drawable.funnel_preferences_64);	
			  } else {
			      butFiltros.setImageResource(R.drawable.funnel_64);
			  }
		  }
				  
		  butFiltros.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ShowFiltros().execute((Void) null);
				}
			});
		  
		  // Closing sends the listener an empty supplier even when m_Selecionado still holds a
		  // selection, and the widget itself is left unchanged.
		  butClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
                if (thisInstance.onClicou != null){
	        		// Retornar CTabFornece vazio.
	        		thisInstance.onClicou.onClicou(new CTabFornece());
	        	}
				m_dialog.dismiss();
			}
		});
		  
	}//PrepareDialog

	private boolean TemFiltros(){
		// Adds up the trimmed lengths, so any non-blank filter makes this true. For example, if
		// only m_filtroFam is "03", count is 2 and the result is true.
		int count = 0;
		count += m_filtroCodigo.trim().length();
		count += m_filtroDescricao.trim().length();
		count += m_filtroContribuinte.trim().length();
		count += m_filtroGru.trim().length();
		count += m_filtroFam.trim().length();
		count += m_filtroSub.trim().length();
		
		return (count > 0);
	}//TemFiltros

	/**
	 * The single argument is an upper-case description prefix; "" lists every supplier that passes
	 * the filters.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {	
	
		@Override
	    protected void onPreExecute(){
		     // This runs on the UI thread before the SQL is built: it marks the list screen,
		     // re-inflates the dialog and attaches the row and letter-button listeners.
		     m_show = "LISTA";
		     PrepareDialog();
		     m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				
				@Override
				public void onListClick(int position, long selectedRowID) {
	       	    	// The record is reloaded from the database by the Codigo of the clicked row.
	       	    	// It becomes the selection and is passed to the listener before the dialog
	       	    	// closes.
	       	    	String codigo = m_listview._getStringColumnValue(position,"Codigo");
	        		CTabFornece Fornecedor = new CTabFornece();
	        		Fornecedor.LoadDB(m_ctx,codigo,mDBName);
	        		m_Selecionado = Fornecedor;
	         		ShowSelecionado(m_Selecionado);
	        		butClear.setEnabled(true);
	        		
	        		if (thisInstance.onClicou != null){
		        		thisInstance.onClicou.onClicou(m_Selecionado);
		        	}
	 	          	m_dialog.dismiss();
				}
			});
		     
		     butAZ.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			       	new ShowAZ().execute((Void) null);
				}
			});
		     
	         super.onPreExecute();
	    }
	    
	    @Override
	    protected String doInBackground(String... strings) {
	    	// The guard handles a call without arguments, which leaves the prefix empty.
	    	String filtroLetra = "";
	    	try {
	    		filtroLetra = strings[0];
	    	} catch (Exception e) {}
	    	
	    	// Parameters are added in the same order as their placeholders are appended; the two
	    	// must stay aligned.
	    	ArrayList<String> sqlPars = new ArrayList<String>();
	    	StringBuilder SQL_sb = new StringBuilder();
	    	SQL_sb.append(m_SQL_ShowLista_);
	    	SQL_sb.append(m_aditionalAndSQL);
			if(m_filtroCodigo.trim().length()>0){
			    SQL_sb.append(" and Fornece.Codigo like ? ");	
		        sqlPars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				SQL_sb.append(" and Fornece.Descricao like ? ");
				sqlPars.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroContribuinte.trim().length()>0){
				SQL_sb.append(" and Fornece.Contribuinte like ? ");
				sqlPars.add("%" + m_filtroContribuinte.trim() + "%");
			}
			if (m_filtroGru.trim().length()>0){
				SQL_sb.append(" and Fornece.Grupo=? ");
				sqlPars.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length()>0){
				SQL_sb.append(" and Fornece.Familia=? ");
				sqlPars.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				SQL_sb.append(" and Fornece.SubFamilia=? ");
				sqlPars.add(m_filtroSub);
			}
	    	if (filtroLetra.trim().length()>0){
	    		// The substr length follows the prefix length. For example, "BA" appends
	    		// upper(substr(Fornece.descricao,1,2))=? bound to "BA"; prefixes from ShowAZ and
	    		// ShowAAZZ are already upper case because those queries use upper.
	    		String newsql = " and upper(substr(Fornece.descricao,1," + filtroLetra.length() + "))=?";
	    		SQL_sb.append(newsql);
	    		sqlPars.add(filtroLetra);
	    	}
	    	if (mFiltraBloq){
	    		SQL_sb.append(" and TabSituacao.Movimenta=1 ");
	    	}
	    	// The result is capped at MainMod.config_MaxRegGrelhas rows.
	    	SQL_sb.append(" ").append(m_Order_ShowLista_).append(" Limit " + MainMod.config_MaxRegGrelhas);
	    	if (sqlPars.size()>0){
	    		// When there are no parameters, null is passed instead of an empty array.
	    		m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(sqlPars));	
	    	} else {
	    		m_listview._setSQLWherePars(null);
	    	}	
	    	
	    	return SQL_sb.toString();
	    }
	    
	    @Override
		protected void onPostExecute(String m_SQLgrid){
		    // The dialog is shown only from onLoadFinished, once the grid has loaded.
		    m_listview._setSQLStatement(m_SQLgrid);
		    m_listview._Load();
		    
		    m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				
				@Override
				public void onLoadFinished(int nRegistos) {
					m_dialog.show();
				    //Muda o nome da DIALOG
				    WriteTitulo();
				}
			});
		    
		    super.onPostExecute(m_SQLgrid); 
	    }
	}

	/**
	 * All the work happens in onPreExecute on the UI thread; doInBackground does nothing. The form
	 * is filled from the current filters. The back button returns to the previous screen without
	 * saving, while the search button saves the values first.
	 */
	private class ShowFiltros extends AsyncTask<Void,Void,Void>{

		ETextBox txtCodigo;
	    ETextBox txtDescricao;
	    ETextBox txtContribuinte;
	    
	    Esel eselGrupo;
	    Esel eselFamilia;
	    Esel eselSubfamilia;
		
		@Override
		protected void onPreExecute(){
			 m_layout_pagina.removeAllViews();
			 PrepareDialog();
		     butAZ.setVisibility(View.GONE);
			 butFiltros.setVisibility(View.GONE);
			 int textsize = 0;
			 if (m_bigscr){
			    butBack.setImageResource(R.drawable.arrow_left_blue_128);
			    textsize = 20;
			 } else {
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				textsize = 15;
			 }
			 butBack.setVisibility(View.VISIBLE);
			 butBack.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (m_show.equals("AZ")){
							new ShowAZ().execute();
						}else if (m_show.equals("LISTA")){
							new ShowLista().execute("");
						}	
					}
						});
			 LinearLayout m_pagina_cima = new LinearLayout(m_ctx);
			 m_pagina_cima.setOrientation(LinearLayout.VERTICAL);
			 m_pagina_cima.setGravity(Gravity.CENTER_VERTICAL);
			 m_pagina_cima.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	         
			 ScrollView m_scroll = new ScrollView(m_ctx);
			 m_scroll.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

			 // This empties the page of the newly inflated layout before the form is added to it.
			 m_layout_pagina.removeAllViews();
			 
			 TextView lblCodigo = new TextView(m_ctx);
			 lblCodigo.setText("Código :");
			 lblCodigo.setTextSize(textsize);
			 m_pagina_cima.addView(lblCodigo);
			 
		     txtCodigo = new ETextBox(m_ctx); 
		     txtCodigo.setText(m_filtroCodigo);
		     txtCodigo.setSingleLine(true);
		     m_pagina_cima.addView(txtCodigo); 
		     
		     TextView lblDescricao = new TextView(m_ctx);
		     lblDescricao.setText("Descrição :");
		     lblDescricao.setTextSize(textsize);
		     m_pagina_cima.addView(lblDescricao);
			 
		     txtDescricao = new ETextBox(m_ctx);
		     txtDescricao.setText(m_filtroDescricao);
		     txtDescricao.setSingleLine(true);
		     m_pagina_cima.addView(txtDescricao);
		     
		     TextView lblContribuinte = new TextView(m_ctx);
		     lblContribuinte.setText("Contribuinte :");
		     lblContribuinte.setTextSize(textsize);
		     m_pagina_cima.addView(lblContribuinte);
			 
		     txtContribuinte = new ETextBox(m_ctx);
		     txtContribuinte.setText(m_filtroContribuinte);
		     txtContribuinte.setSingleLine(true);
		     m_pagina_cima.addView(txtContribuinte);
		     
		     TextView lblGru = new TextView(m_ctx);
		     lblGru.setText("Grupo :");
		     lblGru.setTextSize(textsize);
		     m_pagina_cima.addView(lblGru);
		     
		     eselGrupo = new Esel(m_ctx,null); 
		     eselGrupo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		     // These strings come from CriaListasEselFiltros; if that task has not finished, they
		     // are still empty.
		     eselGrupo._setLista(m_listaGruFamSub.ListaGrupo, MainMod.Esel_SepField, MainMod.Esel_SepReg);
		     // Preselects the saved code, so reopening the form shows the active filter.
		     if (m_filtroGru.trim().length() > 0) eselGrupo._setChave(m_filtroGru);
		     m_pagina_cima.addView(eselGrupo);
		     
		     TextView lblFam = new TextView(m_ctx);
		     lblFam.setText("Família :");
		     lblFam.setTextSize(textsize);
		     m_pagina_cima.addView(lblFam);
		     
		     eselFamilia = new Esel(m_ctx,null);
		     eselFamilia.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		     eselFamilia._setLista(m_listaGruFamSub.ListaFam, MainMod.Esel_SepField, MainMod.Esel_SepReg);
		     if (m_filtroFam.trim().length() > 0) eselFamilia._setChave(m_filtroFam);
		     m_pagina_cima.addView(eselFamilia);
		     
		     TextView lblSubFam = new TextView(m_ctx);
		     lblSubFam.setText("Subfamília :");
		     lblSubFam.setTextSize(textsize);
		     m_pagina_cima.addView(lblSubFam);
		     
		     eselSubfamilia = new Esel(m_ctx,null);
		     eselSubfamilia.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		     eselSubfamilia._setLista(m_listaGruFamSub.ListaSubFam, MainMod.Esel_SepField, MainMod.Esel_SepReg);
		     if (m_filtroSub.trim().length() > 0) eselSubfamilia._setChave(m_filtroSub);
			 m_pagina_cima.addView(eselSubfamilia);
			 
			 // An empty line of the same text size, used as spacing above the search button.
			 TextView etc/*empty text control*/ = new TextView(m_ctx);
			 etc.setText(" ");
			 etc.setTextSize(textsize);
			 m_pagina_cima.addView(etc);
			 
			 ImageButton butLupa = new ImageButton(m_ctx);
			 if (m_bigscr){
			     butLupa.setImageResource(R.drawable.lupa_128);
			 } else {
			     butLupa.setImageResource(R.drawable.lupa_64);	 
			 }
			 m_pagina_cima.addView(butLupa);
			 m_scroll.addView(m_pagina_cima);	
			 m_layout_pagina.addView(m_scroll);
			
			 butLupa.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {	
						m_filtroCodigo = txtCodigo.getText().toString();
						m_filtroDescricao = txtDescricao.getText().toString();
						m_filtroContribuinte = txtContribuinte.getText().toString();
						
						// The first entry of each Esel list is written with an empty key; an empty
						// code adds no condition to the queries.
						m_filtroGru = eselGrupo._getChave();
						m_filtroFam = eselFamilia._getChave();
						m_filtroSub = eselSubfamilia._getChave();
						//volta de onde vinha
						if (m_show.equals("AZ")){
							new ShowAZ().execute();
						}else if (m_show.equals("LISTA")){
							new ShowLista().execute("");
						}	
					}
				});
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void voids){
			super.onPostExecute(voids);
		}
	}
	
	/**
	 * This screen shows the progress dialog, marks "AZ" and re-inflates the content. Its back
	 * button, with a list icon, returns to the unfiltered list.
	 */
	private class ShowAZ extends AsyncTask<Void,Void,ArrayList<String>>{
	    @Override
		protected void onPreExecute(){
	    	 m_progress_dialog.show();
		     m_show = "AZ";
		     PrepareDialog();
		     butAZ.setVisibility(View.GONE);
		     butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
		     if (m_bigscr){
		         butBack.setImageResource(R.drawable.list_128);
		     } else {
			     butBack.setImageResource(R.drawable.list_64);
		     }
		     butBack.setVisibility(View.VISIBLE);
			 
			 butBack.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
							new ShowLista().execute("");
					}
						});
			 m_layout_pagina.removeAllViews();
	    	 super.onPreExecute();
	     }
	     
	     @Override
		protected ArrayList<String> doInBackground(Void... Voids) {
		    ArrayList<String> res = new ArrayList<String>();
		    
			StringBuilder SQLsb = new StringBuilder();
			SQLsb.append(m_SQL_ShowAZ_);
			if (mFiltraBloq){
				SQLsb.append(" and TabSituacao.Movimenta=1 ");
			}
			SQLsb.append(m_aditionalAndSQL);
			
			ArrayList<String> sqlPars = new ArrayList<String>(); 
			if (m_filtroCodigo.trim().length()>0){
			    SQLsb.append(" and Fornece.Codigo like ? ");	
				sqlPars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				SQLsb.append(" and Fornece.Descricao like ? ");
				sqlPars.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroContribuinte.trim().length()>0){
				SQLsb.append(" and Fornece.Contribuinte like ? ");
				sqlPars.add("%" + m_filtroContribuinte.trim() + "%");
			}
			if (m_filtroGru.trim().length()>0){
				SQLsb.append(" and Fornece.Grupo=? ");
				sqlPars.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length()>0){
				SQLsb.append(" and Fornece.Familia=? ");
				sqlPars.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				SQLsb.append(" and Fornece.SubFamilia=? ");
				sqlPars.add(m_filtroSub);
			}
			 SQLsb.append(" Order by Fornece.Descricao ");
			 Cursor c = null;
			 DB_Empresa db = null;
			 DB_Eventos db_evento = null;
			 
			 // The event database is used only when mDBName matches its name; any other name is
			 // opened as a company database.
			 if (mDBName.equals(MainMod.DB_EventosName)){
				 db_evento = new DB_Eventos(m_ctx, MainMod.DB_EventosName);
				 db_evento.open();
				 c = db_evento.Database().rawQuery(SQLsb.toString(), Funcoes.stringarray_ArrayList2Array(sqlPars));
			 }else {
				 db = new DB_Empresa(m_ctx, mDBName);
				 db.open();
				 c = db.Database().rawQuery(SQLsb.toString(), Funcoes.stringarray_ArrayList2Array(sqlPars));
			 }
			 		    
		     // Each row holds one upper-case letter in the letra column.
		     if (c != null) {
		    	// Obter as letras escolhidas...
		    	while (c.moveToNext()) {
		    	     res.add(c.getString(c.getColumnIndex("letra")));
		    	}
		    	c.close(); 
		      }
		    
		      // Only one of the two connections was opened; the other is still null.
		      if (db != null){
		    	  db.close();
		      }
		      if (db_evento != null){
		    	  db_evento.close();
		      }
		      
		      return res;
		}
		
	    @Override
		protected void onPostExecute(ArrayList<String> res){
	    	 
	        EFlowLayout m_flowlayout = new EFlowLayout(m_ctx);
	        VerticalScrollView m_scroll = new VerticalScrollView(m_ctx);
	        m_scroll.addView(m_flowlayout);
	        m_layout_pagina.addView(m_scroll);
	    	
		    //Layout flow por escala
		    for(String s : res) {
		    	Button myButton = new Button(m_ctx);
		    	if (m_bigscr){
		    	    myButton.setHeight(MainMod.BAZ_HeightBig);
		    	    myButton.setWidth(MainMod.BAZ_WidthBig);
		    	    myButton.setText(s);
		    	    myButton.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
		    	} else {
		    		myButton.setHeight(MainMod.BAZ_Height);
		    	    myButton.setWidth(MainMod.BAZ_Width);
		    	    myButton.setText(s);
		    	}
		    	
		    	myButton.setOnClickListener(new OnClickListener() {
			       
					@Override
					public void onClick(View v) {
						//recebe a letra...
						Button b = (Button)v;
						new ShowAAZZ().execute(b.getText().toString());
					}
				});
		    	
		    	m_flowlayout.addView(myButton);
		    }
		    
			m_dialog.show();
			m_progress_dialog.dismiss();

	    	super.onPostExecute(res);
		}
	}//ShowAZ
	
	/**
	 * This screen does not call PrepareDialog: it reuses the current dialog, hides the letter and
	 * filter buttons and empties the page. Its back button returns to ShowAZ.
	 */
	private class ShowAAZZ extends AsyncTask<String,Void,ArrayList<String>>{
	    @Override
		protected void onPreExecute(){
	    	 m_progress_dialog.show();
		     m_show = "AAZZ";
		     butAZ.setVisibility(View.GONE);
		     butFiltros.setVisibility(View.GONE);
		     
		     if (m_bigscr){
		         butBack.setImageResource(R.drawable.arrow_left_blue_128);
		     } else {
			      butBack.setImageResource(R.drawable.arrow_left_blue_64);
		     }
		     butBack.setVisibility(View.VISIBLE);

			 butBack.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
							new ShowAZ().execute();
					}
						});
	        
		     m_layout_pagina.removeAllViews();
	    	 super.onPreExecute();
	     }
	     
	     @Override
		protected ArrayList<String> doInBackground(String... strings) {
		    ArrayList<String> res = new ArrayList<String>();
			    
		     StringBuilder SQLsb = new StringBuilder();
		     SQLsb.append(m_SQL_ShowAAZZ_);
		     if (mFiltraBloq){
					SQLsb.append(" and TabSituacao.Movimenta=1 ");
				}
		     SQLsb.append(m_aditionalAndSQL);
		     
			 ArrayList<String> sqlPars = new ArrayList<String>(); 
			 // The letter parameter comes first because its placeholder is part of
			 // m_SQL_ShowAAZZ_, ahead of the appended filters; "B" binds "B%".
			 sqlPars.add(strings[0] + "%");
			
			 if (m_filtroCodigo.trim().length()>0){
			    SQLsb.append(" and Fornece.Codigo like ? ");	
				sqlPars.add("%" + m_filtroCodigo.trim() + "%");

			 }
			 if (m_filtroDescricao.trim().length()>0){
				SQLsb.append(" and Fornece.Descricao like ? ");
				sqlPars.add("%" + m_filtroDescricao.trim() + "%");
			 }
			 if (m_filtroContribuinte.trim().length()>0){
				SQLsb.append(" and Fornece.Contribuinte like ? ");
				sqlPars.add("%" + m_filtroContribuinte.trim() + "%");
			 }
			 if (m_filtroGru.trim().length()>0){
				SQLsb.append(" and Fornece.Grupo=? ");
				sqlPars.add(m_filtroGru);
			 }
			 if (m_filtroFam.trim().length()>0){
				SQLsb.append(" and Fornece.Familia=? ");
				sqlPars.add(m_filtroFam);
			 }
			 if (m_filtroSub.trim().length()>0){
				SQLsb.append(" and Fornece.SubFamilia=? ");
				sqlPars.add(m_filtroSub);
			 }
			 
			 SQLsb.append(" Order by Fornece.Descricao ");
			 
		     // The letter itself is the first button, so choosing "B" lists every description
		     // starting with B, while "BA" narrows the list further.
		     res.add(strings[0]);
		     DB_Empresa db = null;
		     DB_Eventos db_evento = null;
		     Cursor c = null;
		     
		     if (mDBName.equals(MainMod.DB_EventosName)){
		    	 db_evento = new DB_Eventos(m_ctx, MainMod.DB_EventosName);
		    	 db_evento.open(); 
		    	 c = db_evento.Database().rawQuery(SQLsb.toString(), Funcoes.stringarray_ArrayList2Array(sqlPars));
		     }else{
		    	 db = new DB_Empresa(m_ctx, mDBName);
		    	 db.open();
		    	 c = db.Database().rawQuery(SQLsb.toString(), Funcoes.stringarray_ArrayList2Array(sqlPars));
		     }
		     
		     if (c != null) {
		    	// Obter as letras escolhidas...
		    	while (c.moveToNext()) {
                     res.add(c.getString(c.getColumnIndex("letra")));
		    	}
		    	c.close(); 
		      }
		     
		      // Exactly one connection was opened above, so the branch closes that one.
		      if (db != null){
		    	  db.close();
		      }else{
		    	  db_evento.close();
		      }
		      
		      return res;
		}
		
	    @Override
		protected void onPostExecute(ArrayList<String> res){
	    	EFlowLayout m_flowlayout = new EFlowLayout(m_ctx);
	        VerticalScrollView m_scroll = new VerticalScrollView(m_ctx);
	        m_scroll.addView(m_flowlayout);
	        m_layout_pagina.addView(m_scroll);
	        //Layout flow por escala
		    for(String s : res) {
		    	Button myButton = new Button(m_ctx);
		    	if (m_bigscr){
		    	    myButton.setHeight(MainMod.BAZ_HeightBig);
		    	    myButton.setWidth(MainMod.BAZ_WidthBig);
		    	    myButton.setText(s);
		    	    myButton.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
		    	} else {
		    		myButton.setHeight(MainMod.BAZ_Height);
		    	    myButton.setWidth(MainMod.BAZ_Width);
		    	    myButton.setText(s);
		    	}
		    	
		    	myButton.setOnClickListener(new OnClickListener() {
			       
					@Override
					public void onClick(View v) {
						//recebe a letra...
						Button b = (Button)v;
						new ShowLista().execute(b.getText().toString());
					}
				});
		    	
		    	m_flowlayout.addView(myButton);
		    }
		    
		    m_progress_dialog.dismiss();
	    	super.onPostExecute(res);
		}
	}//ShowAAZZ

	/**
	 * Holds the group, family and subfamily lists in the Esel string format. Loaded prevents the
	 * database from being read again on later openings.
	 */
	private class ListaGruFamSub{//Classe básica com os campos inerentes ao comando Esel 
		String ListaGrupo     = "";
		String ListaFam 	  = "";
		String ListaSubFam    = "";

		boolean Loaded = false;
	}
	
	/**
	 * Reads TabGrupoFor, TabFamFor and TabSubFamFor through a single connection, opened for the
	 * group query and reused for the other two.
	 */
	private class CriaListasEselFiltros extends AsyncTask<Void,Void,ListaGruFamSub>{
		
		@Override
		protected void onPreExecute(){	
			super.onPreExecute();
		}

		@Override
		protected ListaGruFamSub doInBackground(Void... arg0) {
			ListaGruFamSub dd = new ListaGruFamSub();	
			
			/* Esel Grupo */
			StringBuilder sb_grupo = new StringBuilder("");
			StringBuilder SQL_grupo = new StringBuilder("Select Codigo,Descricao from TabGrupoFor order by Descricao");
			Cursor curGrupo = null;
	        DB_Eventos db_eventos = null;
	        DB_Empresa db_empresa = null;
	        
			if (mDBName.equals(MainMod.DB_EventosName)){
				db_eventos = new DB_Eventos(m_ctx,MainMod.DB_EventosName);
				db_eventos.open();
				curGrupo = db_eventos.Database().rawQuery(SQL_grupo.toString(),null);
			}else {
				db_empresa = new DB_Empresa(m_ctx,mDBName);
				db_empresa.open();
				curGrupo = db_empresa.Database().rawQuery(SQL_grupo.toString(),null);
			}
			
			//Preencher com todos (valor vazio)
			sb_grupo.append(MainMod.Esel_SepField);
			sb_grupo.append("Todos os Grupos");
			sb_grupo.append(MainMod.Esel_SepReg);

			//WHILE no cursor da EmpBD escreve novo Grupo na StringBuilder
			while(curGrupo.moveToNext()){
				// Each record is key, field separator, label, record separator, with the label
				// built as "[Codigo] Descricao". For example, Codigo "01" and Descricao "Norte"
				// produce key "01" and label "[01] Norte".
				sb_grupo.append(curGrupo.getString(curGrupo.getColumnIndex("Codigo")));
				sb_grupo.append(MainMod.Esel_SepField);
				sb_grupo.append("[");
				sb_grupo.append(curGrupo.getString(curGrupo.getColumnIndex("Codigo")));
				sb_grupo.append("] ");
				sb_grupo.append(curGrupo.getString(curGrupo.getColumnIndex("Descricao")));
				sb_grupo.append(MainMod.Esel_SepReg);
			}
			curGrupo.close();
			dd.ListaGrupo = sb_grupo.toString();
			
			/***** Esel Familia *******/ 
			StringBuilder sb_familia = new StringBuilder("");
			StringBuilder SQL_familia = new StringBuilder("Select Codigo,Descricao from TabFamFor order by Descricao");
			Cursor curFamilia = null;
	        
			// Reuses whichever connection the group query opened.
			if (db_empresa != null){
				curFamilia = db_empresa.Database().rawQuery(SQL_familia.toString(),null);
			}else {
				curFamilia = db_eventos.Database().rawQuery(SQL_familia.toString(),null);
			}
			
			//Preencher com todos (valor vazio)
			sb_familia.append(MainMod.Esel_SepField);
			sb_familia.append("Todas as Famílias");
			sb_familia.append(MainMod.Esel_SepReg);
			
			while(curFamilia.moveToNext()){
				sb_familia.append(curFamilia.getString(curFamilia.getColumnIndex("Codigo")));
				sb_familia.append(MainMod.Esel_SepField);
				sb_familia.append("[");
				sb_familia.append(curFamilia.getString(curFamilia.getColumnIndex("Codigo")));
				sb_familia.append("] ");
				sb_familia.append(curFamilia.getString(curFamilia.getColumnIndex("Descricao")));
				sb_familia.append(MainMod.Esel_SepReg);
			}
			curFamilia.close();
			dd.ListaFam = sb_familia.toString();

			/****** Esel SubFamilia *******/ 
			StringBuilder sb_subfamilia = new StringBuilder("");
			StringBuilder SQL_subfamilia = new StringBuilder("Select Codigo,Descricao from TabSubFamFor order by Descricao");
			Cursor curSubFamilia = null;
	        
			if (db_empresa != null){
				curSubFamilia = db_empresa.Database().rawQuery(SQL_subfamilia.toString(),null);
			}else {
				curSubFamilia = db_eventos.Database().rawQuery(SQL_subfamilia.toString(),null);
			}
			
			//Preencher com todos (valor vazio)
			sb_subfamilia.append(MainMod.Esel_SepField);
			sb_subfamilia.append("Todas as Subfamílias");
			sb_subfamilia.append(MainMod.Esel_SepReg);

			//WHILE no cursor da EmpBD escreve nova SubFamilia na StringBuilder
			while(curSubFamilia.moveToNext()){
				sb_subfamilia.append(curSubFamilia.getString(curSubFamilia.getColumnIndex("Codigo")));
				sb_subfamilia.append(MainMod.Esel_SepField);
				sb_subfamilia.append("[");
				sb_subfamilia.append(curSubFamilia.getString(curSubFamilia.getColumnIndex("Codigo")));
				sb_subfamilia.append("] ");
				sb_subfamilia.append(curSubFamilia.getString(curSubFamilia.getColumnIndex("Descricao")));
				sb_subfamilia.append(MainMod.Esel_SepReg);
			}
			curSubFamilia.close();
			dd.ListaSubFam = sb_subfamilia.toString();
			
			// Closes the single connection only after all three cursors are closed.
			if (db_empresa != null){
				db_empresa.close();
			}else {
				db_eventos.close();
			}
			return dd;
		}
		
		@Override
		protected void onPostExecute(ListaGruFamSub dd){
			// Runs on the UI thread, copies the lists into the shared instance and sets Loaded, so
			// later openings skip this task.
			m_listaGruFamSub.ListaFam     = dd.ListaFam;
			m_listaGruFamSub.ListaGrupo	  = dd.ListaGrupo;
			m_listaGruFamSub.ListaSubFam  = dd.ListaSubFam;
			
			m_listaGruFamSub.Loaded = true;
			
			super.onPostExecute(dd);
		}
	}

}
