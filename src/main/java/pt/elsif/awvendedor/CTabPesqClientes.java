/*
 * Shows the chosen client on a title button next to a clear button, and opens a dialog for
 * searching clients in a SQLite database. _Init must run before any other method, because it
 * creates both buttons that the other methods use. Clicking the title creates a new Dialog and
 * starts one of two screens: ShowLista fills a ListViewManager, and ShowAZ shows first-letter
 * buttons that lead to ShowAAZZ two-letter buttons and then to a list limited by that prefix. All
 * three query builders read the shared m_filtro* fields, mFiltraBloq and m_aditionalAndSQL, and
 * ShowFiltros edits those fields. Picking a row reloads the client through CTabClientes.LoadDB,
 * stores it in m_Selecionado and reports it to onClicou.
 */
package pt.elsif.awvendedor;

import static pt.elsif.awvendedor.Funcoes.stringarray_ArrayList2Array;
import static pt.elsif.awvendedor.MainMod.BAZ_Height;
import static pt.elsif.awvendedor.MainMod.BAZ_HeightBig;
import static pt.elsif.awvendedor.MainMod.BAZ_Width;
import static pt.elsif.awvendedor.MainMod.BAZ_WidthBig;
import static pt.elsif.awvendedor.MainMod.ButPesqAAZZTextSizeBigScr;
import static pt.elsif.awvendedor.MainMod.DB_EmpresaName;
import static pt.elsif.awvendedor.MainMod.Esel_SepField;
import static pt.elsif.awvendedor.MainMod.Esel_SepReg;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabPesqClientes extends RelativeLayout implements
		Serializable {
	private static final long serialVersionUID = -1921939334489694244L;
	private Context m_ctx;
	EButton butTitulo;
	EButton butClear;
	ImageButton butBack;
	ImageButton butClose;
	ImageButton butAZ;
	ImageButton butFiltros;
	Dialog m_dialog;
	ListViewManager m_listview;
	/**
	 * Client currently chosen, or null when nothing is chosen; _getConteudo turns null into a new
	 * CTabClientes so callers never receive null.
	 */
	CTabClientes m_Selecionado;
	/**
	 * Set to this in _Init; the close-button listener built in PrepareDialog reaches onClicou
	 * through it.
	 */
	CTabPesqClientes thisInstance;
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	/**
	 * When true, each query adds TabSituacao.Movimenta=1, so only clients whose situation row has
	 * Movimenta equal to 1 are offered.
	 */
	boolean mFiltraBloq=false;

	/**
	 * Resource ids filled in by _Init; they stay 0 until then, so PrepareDialog can only work
	 * after _Init.
	 */
	int layout_res_base = 0;
	int layout_listview = 0;
	int layout_butBack = 0;
	int layout_butAZ = 0;
	int layout_butFiltros = 0;
	int layout_butClose = 0;
	int layout_Pagina = 0;

	/**
	 * Shown on the title button whenever nothing is selected; _SetInicialText replaces it and
	 * clears the selection at once.
	 */
	String m_initialText = "Clientes - Clique para selecionar";
	String m_Titulo = "Seleção de Clientes";
	
	/**
	 * Base list query. The inner join keeps only clients whose Situacao matches a TabSituacao
	 * code, and the trailing Where lets filters be appended as " and ..." clauses; NumRegisto is
	 * later declared the record id of the list.
	 */
	String m_SQL_ShowLista_ = "Select Clientes.NumRegisto, Clientes.Codigo, Clientes.Descricao, Clientes.Contribuinte, Clientes.Telefone, " +
										   		   				 "Clientes.Telemovel, Clientes.Fax, Clientes.Email from Clientes Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao Where Clientes.NumRegisto>0 ";
	/**
	 * Appended after every filter in ShowLista and followed there by a Limit clause.
	 */
	String m_Order_ShowLista_ = "Order by Clientes.Descricao";
	
	/**
	 * One row per distinct upper-cased first character of the description, read back by its alias
	 * letra; ShowAZ turns each row into a button.
	 */
	String m_SQL_ShowAZ_ = "Select distinct upper(substr(Clientes.descricao,1,1)) as letra from Clientes Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao Where Clientes.NumRegisto>0 ";
	/**
	 * Two-character variant; its ? is bound first to the chosen letter plus "%", e.g. "M" binds
	 * "M%" and may return "MA" and "MO".
	 */
	String m_SQL_ShowAAZZ_ = "Select distinct upper(substr(Clientes.descricao,1,2)) as letra from Clientes Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao Where Clientes.NumRegisto>0 and Upper(Clientes.descricao) like ?";

	
	/**
	 * Raw SQL added after the base Where clause, so it has to begin with a connective such as
	 * "and"; empty means no extra condition.
	 */
	String m_aditionalAndSQL = "";
	/**
	 * Empty filter means no restriction. Code, description and contribuinte match anywhere inside
	 * the field through like '%text%', while group, family and subfamily must match exactly.
	 */
	String m_filtroCodigo = "";
	String m_filtroDescricao = "";
	String m_filtroContribuinte = "";
	String m_filtroGru = "";
	String m_filtroFam = "";
	String m_filtroSub = "";
	/**
	 * Current screen: "LISTA", "AZ" or "AAZZ". The filter form's back and search buttons return to
	 * list or letters from it, and start nothing for any other value.
	 */
	String m_show = "";

	/**
	 * Converted by MainMod.Medidas_Densi before it is used as the height of the title and clear
	 * buttons.
	 */
	int m_height = 50;
	/**
	 * Replaced in _Init by Funcoes.boolean_IsBigDisplay; it chooses the dialog layout, the 128 or
	 * 64 icon sizes and the text sizes.
	 */
	boolean m_bigscr = true;

	/**
	 * Holds the three option strings for the filter selectors; Loaded stays false until
	 * CriaListasEselFiltros copies its results in, so a filter form built before that gets empty
	 * lists.
	 */
	private class ListaGruFamSub {
		String ListaGrupo = "";
		String ListaFam = "";
		String ListaSubFam = "";
		boolean Loaded = false;
	}

	/**
	 * One shared instance per view; once Loaded is true the lists are never rebuilt.
	 */
	ListaGruFamSub m_listaGruFamSub = new ListaGruFamSub();
	/**
	 * Chooses the first screen when the dialog opens: true starts on the letter buttons, false on
	 * the full list.
	 */
	private boolean m_inicialletras = false;

	/**
	 * Database file name; a value equal to MainMod.DB_EventosName opens DB_Eventos, and any other
	 * value opens DB_Empresa.
	 */
	private String mDBName = "";
	
	
    /**
     * Called with the picked client after a row click, and with a new empty CTabClientes after a
     * clear or when the dialog is closed.
     */
    public interface onClicouListener {
        void onClicou(CTabClientes clientes);
    }

    private onClicouListener onClicou = null;
	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/**
	 * Only stores the context; the buttons are created later in _Init.
	 */
	public CTabPesqClientes(Context context) {
		super(context);
		m_ctx = context;
		DesignView();
	}

	public CTabPesqClientes(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		DesignView();
	}

	public CTabClientes _new() {
		return new CTabClientes();
	}

	/**
	 * Adds a placeholder button only for the layout editor preview; at runtime it adds nothing.
	 */
	private void DesignView() {
		if (isInEditMode()) {
			Button b = new Button(m_ctx);
			b.setText("CTabPesqClientes " + this.getId() + " "
					+ this.getTag());
			addView(b, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}

	}

	/**
	 * Also clears the current selection, so the listener fires with an empty client.
	 */
	public void _SetInicialText(String texto) {
		m_initialText = texto;
		_Clear();
	}
	
	/**
	 * Needs _Init first, because butTitulo and butClear are created there. It reports the clear to
	 * the listener with a new empty CTabClientes, not with null.
	 */
	public void _Clear(){
		m_Selecionado = null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if(onClicou != null)
			onClicou.onClicou(new CTabClientes());
	}

	/**
	 * Enabling turns the clear button on only when a client is selected, so an empty field cannot
	 * be cleared; disabling always turns it off.
	 */
	@Override
	public void setEnabled(boolean enable) {
		if (enable) {
			if (m_Selecionado != null)
				butClear.setEnabled(enable);
		} else
			butClear.setEnabled(enable);
		butTitulo.setEnabled(enable);
		super.setEnabled(enable);
	}
	
	/**
	 * Empty when the trimmed Codigo of _getConteudo has no characters, so a code of only spaces
	 * also counts as empty.
	 */
	public boolean _isVazio() {
		return !(_getConteudo().Codigo.trim().length()>0);
	}

	public CTabClientes _getConteudo(){
		if(m_Selecionado==null){
			return new CTabClientes();
		}else{
			return m_Selecionado;
		}
	}
	
	/**
	 * Re-reads the selected client from the database by its code. A missing selection, a blank
	 * code or a failed load clears the field and fires the listener. On success the title is
	 * refreshed and m_Selecionado becomes the fresh copy.
	 */
	public void _performValidate(){
		if(m_Selecionado==null){
			_Clear();
		}else{
			if(m_Selecionado.Codigo.trim().length()==0){
				_Clear();
			}else{
				CTabClientes tab = new CTabClientes();
				if(!tab.LoadDB(m_ctx, m_Selecionado.Codigo, mDBName)){
					_Clear();
					return;
				}
				ShowSelecionado(tab);
				m_Selecionado = tab;
				// The clear button follows the title's enabled state, so a disabled control keeps
				// it disabled.
				butClear.setEnabled(butTitulo.isEnabled());
			}
		}
	}
	
	/**
	 * Selects by key without firing the listener. A blank key changes nothing. An unknown key
	 * writes a message on the title and disables clearing, but leaves m_Selecionado as it was.
	 */
	public void _setConteudo(String chave){
		if(chave.trim().length()==0)
			return;
		CTabClientes tab = new CTabClientes();
		if(!tab.LoadDB(m_ctx, chave, mDBName)){
			butClear.setEnabled(false);
			butTitulo.setText("O Código ("+chave+") não foi encontrado!");
			return;
		}
		ShowSelecionado(tab);
		m_Selecionado = tab;
		butClear.setEnabled(butTitulo.isEnabled());
	}

    /**
     * Padded with spaces so the fragment cannot run into the neighbouring SQL text.
     */
    public void _setAdditionalAndSQL(String sql) {
        m_aditionalAndSQL = " " + sql + " ";
    }

    /**
     * Takes the same steps as a click on the title, creating a new Dialog on each call.
     */
    public void _ShowPesquisa() {
    	m_dialog = new Dialog(m_ctx);
    	WriteTitulo();
    	// Created before the screens start, because ShowAZ and ShowAAZZ show it in onPreExecute.
    	m_progress_dialog = new ProgressDialog(m_ctx);
    	m_progress_dialog.setMessage("Aguarde por favor!");
    	// The filter lists are built only once; the task runs alongside the first screen.
    	if (!m_listaGruFamSub.Loaded) {
			CriaListasEselFiltros act = new CriaListasEselFiltros();
			act.execute();
        }
        if(m_inicialletras){
        	new ShowAZ().execute();
        }else{
        	new ShowLista().execute("");
        }
    }
    
    
    /**
     * Uses the company database named by DB_EmpresaName.
     */
    public void _Init(Context contexto,boolean ii_letras, boolean ii_FiltraBloq) {
    	_Init(contexto,ii_letras,ii_FiltraBloq, DB_EmpresaName);
    }
    
    public void _Init(Context contexto,boolean ii_letras, boolean ii_FiltraBloq,String nomeficheiro) {
    	m_inicialletras = ii_letras;
    	m_ctx = contexto;
    	thisInstance = this;
    	mDBName = nomeficheiro;
    	
    	m_bigscr = Funcoes.boolean_IsBigDisplay();
    	
    	mFiltraBloq = ii_FiltraBloq;

        // The tablet layout ctab_tab or the phone layout ctab; both must contain the ids assigned
        // below.
        if( m_bigscr ){
    		layout_res_base = R.layout.ctab_tab;
    	}
    	else{
    		layout_res_base = R.layout.ctab;
    	}
        layout_listview = R.id.ctab_lvwtabela;
        layout_butBack = R.id.ctab_back;
        layout_butAZ = R.id.ctab_az;
        layout_butFiltros = R.id.ctab_filtros;
        layout_butClose = R.id.ctab_close;
        layout_Pagina = R.id.ctab_lo_pagina;
		setGravity(Gravity.CENTER_VERTICAL);

		// Ids from getUniqueId let the LEFT_OF rule further down refer to butClear.
		ViewID mIDs = new ViewID();
		
		butTitulo = new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if( m_bigscr )
			butTitulo.setTextSize(22);
		else
			butTitulo.setTextSize(14);
		
		butTitulo.setId(mIDs.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams paramsTitulo = new LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		paramsTitulo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butTitulo, paramsTitulo);
		
		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(mIDs.getUniqueId());
		LayoutParams paramsButClear = new LayoutParams(
												LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsButClear.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsButClear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butClear, paramsButClear);
		butClear.setEnabled(false);
		
		// The title was first added at full width; once butClear has its id, the title is re-laid
		// out to end at the clear button's left edge.
		paramsTitulo = new LayoutParams(
											LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsTitulo.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		paramsTitulo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(paramsTitulo);
		
		
		// Same steps as _ShowPesquisa: new dialog, progress dialog, one-time filter lists, then
		// the letters screen or the list.
		butTitulo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	m_dialog = new Dialog(m_ctx);
	        	WriteTitulo();
	        	m_progress_dialog = new ProgressDialog(m_ctx);
	        	m_progress_dialog.setMessage("Aguarde por favor!");
	        	if (!m_listaGruFamSub.Loaded) {
	    			CriaListasEselFiltros act = new CriaListasEselFiltros();
	    			act.execute();
	            }
	            if(m_inicialletras){

	            	new ShowAZ().execute();
	            }else{
	            	new ShowLista().execute("");
	            }
			}
		});
		
		butClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_Clear();				
			}
		});
	}

	private ProgressDialog m_progress_dialog;
	

	
	/**
	 * Also called again from ShowLista once loading finishes, after the dialog has been shown.
	 */
	private void WriteTitulo() {
		String titulo = m_Titulo;
		m_dialog.setTitle(titulo);
	}
	
	private void ShowSelecionado(CTabClientes item){
		butTitulo.setText(item.Codigo+" - "+item.Descricao);
	}
	
	/**
	 * Sets the content view again on every call, which replaces all dialog views, so the buttons,
	 * list columns and m_layout_pagina are looked up anew and listeners must be attached after it.
	 * m_ctx is cast to Activity, so the context passed in must be an Activity.
	 */
	private void PrepareDialog(){
		m_dialog.setContentView(layout_res_base);

		
		Activity m_ac_dialog = (Activity) m_ctx;
		TextView titleView = (TextView) m_dialog.findViewById(android.R.id.title);
		if (titleView != null) {
		    titleView.setGravity(Gravity.CENTER);
			titleView.setTextSize(25);
		}
		// Dialog size comes from the activity's decor view: on a big screen 70% of the height and
		// 90% of the width, e.g. a 1000x1600 rect gives 700x1440; otherwise 95% of the height and
		// the full width.
		Rect displayRectangle = new Rect();
		Window window = m_ac_dialog.getWindow();
		window.getDecorView().getDrawingRect(displayRectangle);
		WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();
		if( m_bigscr ){
			lp.height = (int) (displayRectangle.height() * 0.70f);
			lp.width = (int) (displayRectangle.width() * 0.90f);
		}
		else{
			lp.height = (int) (displayRectangle.height() * 0.95f);
			lp.width = (int) (displayRectangle.width() * 1.00f);
		}
		
		m_dialog.getWindow().setAttributes(lp);

		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);
		
		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		// Hidden by default; each screen shows it with its own icon and target.
		butBack.setVisibility(View.GONE);

		m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
		
		if( m_bigscr )
			m_listview._setTextSize(20);
		else
			m_listview._setTextSize(16);
		
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);

		// Column widths sum to 1395; each column key must match a column name in the SQL.
		ListViewColumn column = new ListViewColumn("Codigo", "Código", 125, 0,
				0, "", 0);
		column.paddingLeft = 10;
		m_listview._addColumn(column);
		m_listview._addColumn(new ListViewColumn("Descricao", "Descrição", 500,
				0, 0, "", 0));
		m_listview._addColumn(new ListViewColumn("Contribuinte", "Contribuinte",
				170, 0, 0, "", 0));
		m_listview._addColumn(new ListViewColumn("Telefone", "Telefone", 150,
				0, 0, "", 0));
		m_listview._addColumn(new ListViewColumn("Telemovel", "Telemóvel", 150,
				0, 0, "", 0));
		m_listview._addColumn(new ListViewColumn("Fax", "Fax", 150, 0, 0, "", 0));
		m_listview.
			_addColumn(new ListViewColumn("Email" ,"Email" ,150 ,0 ,0, "", 0));
		m_listview._setDbName(mDBName);
		// A placeholder statement; ShowLista replaces it with the filtered query before loading.
		m_listview._setSQLStatement(m_SQL_ShowLista_);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		// NumRegisto, the first selected column, serves as the row's record id.
		m_listview._setFieldForRecordID("NumRegisto");

		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
		butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);
		
		butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		// A different funnel icon tells whether any filter is active.
		if( m_bigscr ){
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			} else {
				butFiltros.setImageResource(R.drawable.funnel_128);
			}
		}
		else{
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			} else {
				butFiltros.setImageResource(R.drawable.funnel_64);
			}
		}
		butFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShowFiltros().execute();
			}
		});

		// Reports an empty client to the listener on close even though m_Selecionado is left
		// unchanged.
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(thisInstance.onClicou != null)
					thisInstance.onClicou.onClicou(new CTabClientes());
				m_dialog.dismiss();
			}
		});
	}

	/**
	 * Adds up the trimmed lengths of all six filters; any total above zero means a filter is
	 * active, e.g. only m_filtroFam = "03" gives 2 and returns true.
	 */
	private boolean TemFiltros() {
		int campos_vazios = 0;
		campos_vazios += m_filtroCodigo.trim().length();
		campos_vazios += m_filtroDescricao.trim().length();
		campos_vazios += m_filtroContribuinte.trim().length();
		campos_vazios += m_filtroGru.trim().length();
		campos_vazios += m_filtroFam.trim().length();
		campos_vazios += m_filtroSub.trim().length();
		return campos_vazios > 0;
	}

	/**
	 * Builds the filter form in onPreExecute on the UI thread; doInBackground does no work.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void> {

		ETextBox txtCodigo;
		ETextBox txtDescricao;
		ETextBox txtContribuinte;
		Esel eselGrupo;
		Esel eselFamilia;
		Esel eselSubfamilia;

		@Override
		protected void onPreExecute() {
			// Clears the old page; PrepareDialog then reloads the layout and reassigns
			// m_layout_pagina, which is cleared again below.
			m_layout_pagina.removeAllViews();
			PrepareDialog();
			int textSize = 15;
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if( m_bigscr ){
				textSize = 20;
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The filter button is hidden on the two-letter screen, so m_show here is
					// "LISTA" or "AZ" and back returns to that screen.
					if(m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if(m_show.equals("LISTA")){
						new ShowLista().execute("");
					}
				}
			});
			LinearLayout lLayout = new LinearLayout(m_ctx);
			lLayout.setOrientation(LinearLayout.VERTICAL);
			lLayout.setGravity(Gravity.CENTER_VERTICAL);
			lLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			ScrollView scrollView = new ScrollView(m_ctx);
			scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
									   LayoutParams.MATCH_PARENT));
			
			m_layout_pagina.removeAllViews();
			
			TextView label = new TextView(m_ctx);
			label.setText("Código :");
			label.setTextSize(textSize);
			lLayout.addView(label);
			txtCodigo = new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);			
			lLayout.addView(txtCodigo);

			label = new TextView(m_ctx);
			label.setText("Descrição :");
			label.setTextSize(textSize);
			lLayout.addView(label);
			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lLayout.addView(txtDescricao);

			label = new TextView(m_ctx);
			label.setText("Contribuinte :");
			label.setTextSize(textSize);
			lLayout.addView(label);
			txtContribuinte = new ETextBox(m_ctx);
			txtContribuinte.setText(m_filtroContribuinte);
			txtContribuinte.setSingleLine(true);
			lLayout.addView(txtContribuinte);
			
			label = new TextView(m_ctx);
			label.setText("Grupo :");
			label.setTextSize(textSize);
			lLayout.addView(label);
			eselGrupo = new Esel(m_ctx, null);
			eselGrupo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			eselGrupo._setLista(m_listaGruFamSub.ListaGrupo, Esel_SepField,
					Esel_SepReg);
			// A selector is preset only when its filter is non-empty; otherwise it keeps its own
			// default.
			if (m_filtroGru.trim().length() > 0)
				eselGrupo._setChave(m_filtroGru);
			lLayout.addView(eselGrupo);

			label = new TextView(m_ctx);
			label.setText("Família :");
			label.setTextSize(textSize);
			lLayout.addView(label);
			eselFamilia = new Esel(m_ctx, null);
			eselFamilia.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			eselFamilia._setLista(m_listaGruFamSub.ListaFam, Esel_SepField,
					Esel_SepReg);
			if (m_filtroFam.trim().length() > 0)
				eselFamilia._setChave(m_filtroFam);
			lLayout.addView(eselFamilia);

			label = new TextView(m_ctx);
			label.setText("Subfamília :");
			label.setTextSize(textSize);
			lLayout.addView(label);
			eselSubfamilia = new Esel(m_ctx, null);
			eselSubfamilia.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			eselSubfamilia._setLista(m_listaGruFamSub.ListaSubFam,
					Esel_SepField, Esel_SepReg);
			if (m_filtroSub.trim().length() > 0)
				eselSubfamilia._setChave(m_filtroSub);
			lLayout.addView(eselSubfamilia);
			
			label = new TextView(m_ctx);
			label.setText(" ");
			label.setTextSize(textSize);
			lLayout.addView(label);
			
			ImageButton butFind = new ImageButton(m_ctx);
			if( m_bigscr ){
				butFind.setImageResource(R.drawable.lupa_128);
			}
			else{
				butFind.setImageResource(R.drawable.lupa_64);
			}
			lLayout.addView(butFind);

			scrollView.addView(lLayout);
			m_layout_pagina.addView(scrollView);
			
			// Copies the form into the shared filter fields and reruns the screen that was open,
			// which rebuilds the query with the new values.
			butFind.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_filtroCodigo = txtCodigo.getText().toString();
					m_filtroDescricao = txtDescricao.getText().toString();
					m_filtroContribuinte = txtContribuinte.getText().toString();
					m_filtroGru = eselGrupo._getChave();
					m_filtroFam = eselFamilia._getChave();
					m_filtroSub = eselSubfamilia._getChave();

					if(m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if(m_show.equals("LISTA")){
						new ShowLista().execute("");
					}
				}
			});

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

	}

	/**
	 * The String argument is a description prefix; an empty string lists all clients that pass the
	 * filters.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Set before PrepareDialog so a filter form opened from this screen returns here.
			m_show = "LISTA";
			PrepareDialog();
			m_listview
					.setOnListClickListener(new ListViewManager.onListClickListener() {
						@Override
						public void onListClick(int iid,long row) {
							// Only the code is read from the row; the full client is reloaded from
							// the database, and the result of LoadDB is not checked.
							String ID = m_listview._getStringColumnValue(iid, "Codigo");
							CTabClientes tab = new CTabClientes();
							tab.LoadDB(m_ctx,ID,mDBName);
							m_Selecionado = tab;
							ShowSelecionado(m_Selecionado);
							butClear.setEnabled(true);
							if(onClicou != null)
								onClicou.onClicou(m_Selecionado);
							m_dialog.dismiss();
						}
					});
			// PrepareDialog leaves the letters button visible, and here it switches to the letters
			// screen.
			butAZ.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ShowAZ().execute();					
				}
			});
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... ID) {
			
			// An empty or absent argument means no prefix condition.
			String temp_ID = "";
			if(ID.length>0){
				try {
					temp_ID = ID[0];
				} catch (Exception e) {
				}
			}
			ArrayList<String> qparams = new ArrayList<String>();
			StringBuilder temp_query = new StringBuilder();
			// Clauses are appended in the same order as their values are added to qparams, because
			// the ? markers are bound by position.
			temp_query.append( m_SQL_ShowLista_ );
			temp_query.append( m_aditionalAndSQL );
			
			if (m_filtroCodigo.trim().length() > 0) {
				temp_query.append(" and Clientes.Codigo like ? ");
				qparams.add("%"+m_filtroCodigo.trim()+"%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				temp_query.append(" and Clientes.Descricao like ? ");
				qparams.add("%"+m_filtroDescricao.trim()+"%");
			}
			if (m_filtroContribuinte.trim().length() > 0) {
				temp_query.append(" and Clientes.Contribuinte like ? ");
				qparams.add("%"+m_filtroContribuinte.trim()+"%");
			}
			if (m_filtroGru.trim().length() > 0) {
				temp_query.append(" and Clientes.Grupo=? ");
				qparams.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				temp_query.append(" and Clientes.Familia=? ");
				qparams.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				temp_query.append(" and Clientes.SubFamilia=? ");
				qparams.add(m_filtroSub);
			}
			// The prefix length sets the substring length, e.g. "MA" adds
			// upper(substr(Clientes.descricao,1,2))=? bound to "MA"; prefixes from the letter
			// buttons are already upper-case.
			if(temp_ID.trim().length()>0){
				temp_query.append(" and upper(substr(Clientes.descricao,1,"+temp_ID.length()+"))=?");
				qparams.add(temp_ID);
			}
			// Needs no parameter, so it may follow the bound clauses without shifting qparams.
			if(mFiltraBloq)
				temp_query.append(" and TabSituacao.Movimenta=1 ");
			

			temp_query.append(" ");
			temp_query.append(m_Order_ShowLista_);
			// Rows are capped at MainMod.config_MaxRegGrelhas.
			temp_query.append(" Limit "+MainMod.config_MaxRegGrelhas);
			
			// The bind values are stored on the list view for _Load to use; null when no clause
			// needs one.
			if (qparams.size() > 0)
				m_listview._setSQLWherePars(stringarray_ArrayList2Array(qparams));
			else
				m_listview._setSQLWherePars(null);
			// Only the SQL text is built here; the query itself runs in _Load.
			return temp_query.toString();
		}
		
		@Override
		protected void onPostExecute(String query) {

			// The dialog becomes visible from onLoadFinished, after which the title is written
			// again.
			m_listview._setSQLStatement(query);
			m_listview._Load();
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int nreg) {
					m_dialog.show();
					WriteTitulo();
				}
			});

			super.onPostExecute(query);
		}
	}

	/**
	 * Letters screen: queries the distinct first characters under the current filters and shows
	 * one button for each.
	 */
	private class ShowAZ extends	AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			// Dismissed in onPostExecute once the buttons exist.
			m_progress_dialog.show();
			m_show = "AZ";
			PrepareDialog();
			// The letters button is hidden here, and back shows a list icon and goes to the full
			// list.
			butAZ.setVisibility(View.GONE);
			butBack = (ImageButton) 
							m_dialog.findViewById(layout_butBack);
			if( m_bigscr )
				butBack.setImageResource(R.drawable.list_128);
			else
				butBack.setImageResource(R.drawable.list_64);
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ShowLista().execute("");					
				}
			});
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> AZ = new ArrayList<String>();
			StringBuilder query = new StringBuilder();
			query.append(m_SQL_ShowAZ_);
			// Here the Movimenta clause comes before the additional SQL and the bound filters; it
			// has no ? so the parameter order is unaffected.
			if(mFiltraBloq)
				query.append(" and TabSituacao.Movimenta=1 ");
			query.append( m_aditionalAndSQL );
			ArrayList<String> qparams = new ArrayList<String>();
			if (m_filtroCodigo.trim().length() > 0) {
				query.append(" and Clientes.Codigo like ? ");
				qparams.add("%"+m_filtroCodigo.trim()+"%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				query.append(" and Clientes.Descricao like ? ");
				qparams.add("%"+m_filtroDescricao.trim()+"%");
			}
			if (m_filtroContribuinte.trim().length() > 0) {
				query.append(" and Clientes.Contribuinte like ? ");
				qparams.add("%"+m_filtroContribuinte.trim()+"%");
			}
			if (m_filtroGru.trim().length() > 0) {
				query.append(" and Clientes.Grupo=? ");
				qparams.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				query.append(" and Clientes.Familia=? ");
				qparams.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				query.append(" and Clientes.SubFamilia=? ");
				qparams.add(m_filtroSub);
			}
			// Unlike the list, no Limit is applied, so every distinct letter is returned.
			query.append(" Order by Clientes.Descricao ");

			Cursor cursor;
			DB_Empresa mDBEmpresa = null;
			DB_Eventos mDBEventos = null;

			// Opens the database chosen by name, and the matching helper is closed after the
			// cursor is read.
			if(mDBName.equals(MainMod.DB_EventosName)){
				mDBEventos = new DB_Eventos(m_ctx, mDBName);
				mDBEventos.open();
				cursor = mDBEventos.Database().rawQuery(query.toString(), stringarray_ArrayList2Array(qparams));
			} else {
				mDBEmpresa = new DB_Empresa(m_ctx, mDBName);
				mDBEmpresa.open();
				cursor = mDBEmpresa.Database().rawQuery(query.toString(), stringarray_ArrayList2Array(qparams));
			}

			if (cursor != null) {
				while (cursor.moveToNext()) {
					AZ.add(cursor.getString(cursor.getColumnIndex("letra")));
				}
				cursor.close();
			}
			if (mDBEmpresa != null) {mDBEmpresa.close();}
			if (mDBEventos != null) {mDBEventos.close();}
			return AZ;
		}

		@Override
		protected void onPostExecute(ArrayList<String> AZ) {
			// Each letter becomes a button in a scrollable flow layout; clicking one opens the
			// two-letter screen for that letter.
			EFlowLayout lLayout = new EFlowLayout(m_ctx);
			VerticalScrollView verticalScrollView = new VerticalScrollView(m_ctx);
			verticalScrollView.addView(lLayout);

			m_layout_pagina.addView(verticalScrollView);
			Button button;
			for (String letra : AZ) {
				button = new Button(m_ctx);
				if( m_bigscr ){
					button.setHeight(BAZ_HeightBig);
					button.setWidth(BAZ_WidthBig);
					button.setText(letra);
					button.setTextSize(ButPesqAAZZTextSizeBigScr);
				}
				else{
					button.setHeight(BAZ_Height);
					button.setWidth(BAZ_Width);
					button.setText(letra);
			}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button b = (Button) v;
						new ShowAAZZ().execute(b.getText().toString());
					}
				});
				lLayout.addView(button);
			}
			// Shows the dialog, which may not be visible yet when the dialog opens straight on
			// letters.
			m_dialog.show();
			m_progress_dialog.dismiss();
			
			super.onPostExecute(AZ);
		}
	}

	/**
	 * Two-letter screen. It does not call PrepareDialog, so it reuses the dialog views ShowAZ set
	 * up and only replaces the page content.
	 */
	private class ShowAAZZ extends
			AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AAZZ";
			butAZ.setVisibility(View.GONE);
			// Hidden so the filter form cannot be opened from this screen, whose m_show value the
			// form does not handle.
			butFiltros.setVisibility(View.GONE);
			if( m_bigscr )
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			else
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ShowAZ().execute();
				}
			});
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {

			ArrayList<String> AAZZ = new ArrayList<String>();
			DB_Empresa mDBEmpresa = null;
			DB_Eventos mDBEventos = null;
			if(mDBName.equals(MainMod.DB_EventosName)){
				mDBEventos = new DB_Eventos(m_ctx, mDBName);
				mDBEventos.open();
			} else {
				mDBEmpresa = new DB_Empresa(m_ctx, mDBName);
				mDBEmpresa.open();
			}
			StringBuilder query = new StringBuilder();
			query.append(m_SQL_ShowAAZZ_);
			if(mFiltraBloq)
				query.append(" and TabSituacao.Movimenta=1 ");
			query.append( m_aditionalAndSQL );
			ArrayList<String> qparams = new ArrayList<String>();
			// Must be the first bind value, because the ? in m_SQL_ShowAAZZ_ comes before every
			// appended clause; "M" becomes "M%".
			qparams.add(params[0] + "%");
			
			if (m_filtroCodigo.trim().length() > 0) {
				query.append(" and Clientes.Codigo like ? ");
				qparams.add("%"+m_filtroCodigo.trim()+"%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				query.append(" and Clientes.Descricao like ? ");
				qparams.add("%"+m_filtroDescricao.trim()+"%");
			}
			if (m_filtroContribuinte.trim().length() > 0) {
				query.append(" and Clientes.Contribuinte like ? ");
				qparams.add("%"+m_filtroContribuinte.trim()+"%");
			}
			if (m_filtroGru.trim().length() > 0) {
				query.append(" and Clientes.Grupo=? ");
				qparams.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				query.append(" and Clientes.Familia=? ");
				qparams.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				query.append(" and Clientes.SubFamilia=? ");
				qparams.add(m_filtroSub);
			}

			query.append(" Order by Clientes.Descricao ");
			// The single letter goes first, so the user can also list every client starting with
			// it, e.g. "M" followed by "MA" and "MO".
			AAZZ.add(params[0]);
			Cursor cursor;
			if (mDBEmpresa != null)
				cursor = mDBEmpresa.Database().rawQuery(query.toString(),
					stringarray_ArrayList2Array(qparams));
			else
				cursor = mDBEventos.Database().rawQuery(query.toString(),
					stringarray_ArrayList2Array(qparams));

			if (cursor != null) {
				while (cursor.moveToNext()) {
					AAZZ.add(cursor.getString(cursor.getColumnIndex("letra")));
				}
				cursor.close();
			}
			if (mDBEmpresa != null) {mDBEmpresa.close();}
			if (mDBEventos != null) {mDBEventos.close();}
			return AAZZ;
		}

		@Override
		protected void onPostExecute(ArrayList<String> AAZZ) {
			
			EFlowLayout lLayout = new EFlowLayout(m_ctx);
			VerticalScrollView verticalScrollView = new VerticalScrollView(m_ctx);
			verticalScrollView.addView(lLayout);
			
			m_layout_pagina
					.addView(verticalScrollView);
			Button button;
			for (String letra : AAZZ) {
				button = new Button(m_ctx);
				if( m_bigscr ){
					button.setHeight(BAZ_HeightBig);
					button.setWidth(BAZ_WidthBig);
					button.setText(letra);
					button.setTextSize(ButPesqAAZZTextSizeBigScr);
				}
				else{
					button.setHeight(BAZ_Height);
					button.setWidth(BAZ_Width);
					button.setText(letra);
				}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button b = (Button) v;
						// The button text becomes the ShowLista prefix: "M" compares one
						// character, "MA" compares two.
						new ShowLista().execute(b.getText().toString());
					}
				});
				lLayout.addView(button);
			}
			// The dialog is already showing from the letters screen, so only the progress dialog
			// needs closing.
			m_progress_dialog.dismiss();
			
			super.onPostExecute(AAZZ);
		}
	}

	/**
	 * Builds the group, family and subfamily option strings from TabGrupoCli, TabFamCli and
	 * TabSubFamCli over a single database connection.
	 */
	private class CriaListasEselFiltros extends
			AsyncTask<Void, Void, ListaGruFamSub> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ListaGruFamSub doInBackground(Void... params) {

			ListaGruFamSub teste = new ListaGruFamSub();

			Cursor cursor;

			DB_Empresa mDBEmpresa = null;
			DB_Eventos mDBEventos = null;
			
			if(mDBName.equals(MainMod.DB_EventosName)){
				mDBEventos = new DB_Eventos(m_ctx, mDBName);
				mDBEventos.open();
				cursor = mDBEventos.Database().
					rawQuery("Select Codigo,Descricao from TabGrupoCli order by Descricao", null);
			} else {
				mDBEmpresa = new DB_Empresa(m_ctx, mDBName);
				mDBEmpresa.open();
				cursor = mDBEmpresa.Database().
					rawQuery("Select Codigo,Descricao from TabGrupoCli order by Descricao", null);
			}

			StringBuilder lista = new StringBuilder("");

			lista.append(Esel_SepField);
			lista.append("Todos os Grupos");
			lista.append(Esel_SepReg);
			while (cursor.moveToNext()) {
				lista.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lista.append(Esel_SepField);
				lista.append("[");
				lista.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lista.append("] ");
				lista.append(cursor.getString(cursor
						.getColumnIndex("Descricao")));
				lista.append(Esel_SepReg);
			}
			cursor.close();
			teste.ListaGrupo = lista.toString();

			// The same open helper is reused for the family and subfamily queries.
			lista = new StringBuilder("");
			if (mDBEmpresa != null) {
				cursor = mDBEmpresa.Database().
						rawQuery("Select Codigo,Descricao from TabFamCli order by Descricao", null);
			} else {
				cursor = mDBEventos.Database().
						rawQuery("Select Codigo,Descricao from TabFamCli order by Descricao", null);
			}

			lista.append(Esel_SepField);
			lista.append("Todas as Famílias");
			lista.append(Esel_SepReg);
			while (cursor.moveToNext()) {
				lista.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lista.append(Esel_SepField);
				lista.append("[");
				lista.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lista.append("] ");
				lista.append(cursor.getString(cursor
						.getColumnIndex("Descricao")));
				lista.append(Esel_SepReg);
			}
			cursor.close();
			teste.ListaFam = lista.toString();

			lista = new StringBuilder("");
			if (mDBEmpresa != null) {
				cursor = mDBEmpresa.Database().
						rawQuery("Select Codigo,Descricao from TabSubFamCli order by Descricao", null);
			} else {
				cursor = mDBEventos.Database().
						rawQuery("Select Codigo,Descricao from TabSubFamCli order by Descricao", null);
			}

			lista.append(Esel_SepField);
			lista.append("Todas as Subfamílias");
			lista.append(Esel_SepReg);
			while (cursor.moveToNext()) {
				lista.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lista.append(Esel_SepField);
				lista.append("[");
				lista.append(cursor.getString(cursor.getColumnIndex("Codigo")));
				lista.append("] ");
				lista.append(cursor.getString(cursor
						.getColumnIndex("Descricao")));
				lista.append(Esel_SepReg);
			}
			cursor.close();
			teste.ListaSubFam = lista.toString();
			
			if (mDBEmpresa != null) {mDBEmpresa.close();}
			if (mDBEventos != null) {mDBEventos.close();}

			return teste;
		}
		
		/**
		 * Copies the three strings into the shared instance and sets Loaded, so later dialog
		 * openings skip this task; a filter form built before this point keeps the lists it got.
		 */
		@Override
		protected void onPostExecute(ListaGruFamSub result) {
			m_listaGruFamSub.ListaFam = result.ListaFam;
			m_listaGruFamSub.ListaGrupo = result.ListaGrupo;
			m_listaGruFamSub.ListaSubFam = result.ListaSubFam;
			m_listaGruFamSub.Loaded = true;
			super.onPostExecute(result);
		}
	}
}
