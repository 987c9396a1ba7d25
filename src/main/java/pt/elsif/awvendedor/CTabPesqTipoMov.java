/*
 * A compound view that shows the chosen movement type on a title button and lets the user pick one
 * from the TabTipoMov table in a dialog. _Init builds the title and eraser buttons, and it must
 * run before the other public methods, since those buttons and thisInstance are only assigned
 * there. A click on the title, or _ShowPesquisa, creates a fresh Dialog and runs either ShowAZ or
 * ShowLista, depending on the flag given to _Init. ShowAZ, ShowAAZZ and ShowLista narrow the list
 * by the first one or two letters of the description, and ShowFiltros edits the code and
 * description filters before returning to the screen recorded in m_show. Picking a row, clearing,
 * or closing the dialog fires onClicou; clearing and closing pass an empty CTabTipoMov.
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

public class CTabPesqTipoMov extends RelativeLayout implements Serializable {
	private static final long serialVersionUID = 8468934656349118501L;
    /**
     * Context used for views, dialogs and database access; PrepareDialog casts it to Activity, so
     * it must be one.
     */
    private Context m_ctx;
	/**
	 * Progress dialog created with each new search dialog; ShowAZ and ShowAAZZ show it before work
	 * and dismiss it after.
	 */
	private ProgressDialog m_progress_dialog;
	EButton butTitulo;
	EButton butClear;
	/**
	 * Current selection; null means nothing is selected, and _getConteudo then returns a new empty
	 * record.
	 */
	CTabTipoMov m_Selecionado;
	Dialog m_dialog;
	ImageButton butClose;
	ImageButton butFiltros;
	ImageButton butBack;
	ImageButton butAZ;
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	ListViewManager m_listview;
	//LO
	int layout_res_base=0;
	int layout_listview=R.id.ctab_lvwtabela;
	int layout_butBack=R.id.ctab_back;
	int layout_butAZ=R.id.ctab_az;
	int layout_butFiltros=R.id.ctab_filtros;
	int layout_butClose=R.id.ctab_close;
	int layout_Pagina=R.id.ctab_lo_pagina;
	/**
	 * Set to this in _Init; _Clear and the dialog handlers read the listener through it.
	 */
	CTabPesqTipoMov thisInstance;

	String m_initialText     ="Tipos de Movimento - Clique para selecionar";
	String m_Titulo          ="Seleção de Tipo de Movimento";
	/**
	 * Base query; extra conditions are appended after "NumRegisto>0 ", so every added piece must
	 * start with its own "and".
	 */
	String m_SQL_ShowLista   ="Select NumRegisto,Codigo,Descricao,Observa,Modulo,AfectaCli,AfectaFor,AfectaStk,AfectaCaixa,AfectaBan,AfectaIva from TabTipoMov Where NumRegisto>0 "; 
	String m_Order_ShowLista ="Order by Descricao";
	String m_SQL_ShowAZ      ="Select distinct upper(substr(descricao,1,1)) as letra from TabTipoMov Where NumRegisto>0 ";
	/**
	 * The single parameter is the chosen first letter plus "%", so only descriptions starting with
	 * that letter produce two-letter prefixes.
	 */
	String m_SQL_ShowAAZZ    ="Select distinct upper(substr(descricao,1,2)) as letra from TabTipoMov Where NumRegisto>0 and Upper(descricao) like ?";
	/**
	 * Raw SQL appended after each base query; _setAdditionalAndSQL pads it with spaces.
	 */
	String m_aditionalAndSQL = "";
	/**
	 * Title and eraser height in density units, passed through MainMod.Medidas_Densi.
	 */
	int m_height=50;
	// Variaveis de Filtros
	String m_filtroCodigo="";
	String m_filtroDescricao="";
	String m_filtroGru="";
	String m_filtroFam="";
	String m_filtroSub="";
	/**
	 * Last screen built: "AZ", "LISTA" or "AAZZ"; the back and search buttons of the filter screen
	 * only act on "AZ" and "LISTA".
	 */
	String m_show="";
	boolean m_bigscr = true;
	/**
	 * Chooses the first screen: letter picker when true, full list when false.
	 */
	private boolean m_inicialletras=false;
	// Interface para disparar o evento onClicou
	public interface onClicouListener {
		public abstract void onClicou(CTabTipoMov _conteudo);
	}
	private onClicouListener onClicou = null;
	public CTabPesqTipoMov(Context context) {
		super(context);
		m_ctx=context;
		DesignView();
	}
	public CTabPesqTipoMov(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
		DesignView();
	}		
	public void setOnClicouListener(onClicouListener listener){
		onClicou=listener;
	}
	/**
	 * In the layout editor only a placeholder button is added; the real controls are built by
	 * _Init.
	 */
	private void DesignView(){
		if (isInEditMode()) {
			Button txtButton = new Button(m_ctx);
			txtButton.setText("CTabPesqTipoMov " + this.getId() + " " + this.getTag());
			RelativeLayout.LayoutParams noPar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(txtButton,noPar);
		}
	}
	//	Funcoes especiais
	public void _setInicialText(String texto)    {m_initialText=texto;_Clear();}
	/**
	 * Resets the selection, shows the placeholder text and disables the eraser, then notifies the
	 * listener with an empty record.
	 */
	public void _Clear(){
		m_Selecionado=null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if (thisInstance.onClicou!=null) {
			thisInstance.onClicou.onClicou(new CTabTipoMov());//Enviar conteudo vazio
		}
	}
	@Override
	public void  setEnabled (boolean enabled){
		if (enabled) {
			if (m_Selecionado!=null) {
				butClear.setEnabled(enabled);
			}
		}
		else{
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	/**
	 * Example: "and Modulo='V'" becomes " and Modulo='V' ", which then follows "Where NumRegisto>0
	 * " in every query.
	 */
	public void _setAdditionalAndSQL(String sql){m_aditionalAndSQL= " "+sql+" ";}
	/**
	 * True when the current record, or the empty one returned with no selection, has a blank
	 * trimmed code.
	 */
	public boolean _isVazio(){return _getConteudo().Codigo.trim().length()==0;}
	public CTabTipoMov _getConteudo(){
		if (m_Selecionado==null) return new CTabTipoMov();else return m_Selecionado;
	}
	/**
	 * Blank codes are ignored. When LoadDB fails, the title shows a not-found message and the
	 * eraser is disabled, but the previous m_Selecionado is kept.
	 */
	public void _setConteudo(String _codigo){
		if (_codigo.trim().length()==0) return;
		CTabTipoMov _tmp=new CTabTipoMov();
		if (_tmp.LoadDB(m_ctx,_codigo)){
			ShowSelecionado(_tmp);
			m_Selecionado=_tmp;
			// The eraser follows the title's enabled state, so a disabled control stays fully
			// disabled after loading.
			butClear.setEnabled(butTitulo.isEnabled());
		}
		else{butClear.setEnabled(false);butTitulo.setText("O Código ("+_codigo+") não foi encontrado!");}
	}
	/**
	 * Does the same as a click on the title button: new dialog, new progress dialog, then the
	 * first screen.
	 */
	public void _ShowPesquisa()                  {m_dialog=new Dialog(m_ctx);WriteTitulo();m_progress_dialog = new ProgressDialog( m_ctx );m_progress_dialog.setMessage("Aguarde por favor!");if (m_inicialletras ){new CTabPesqTipoMov.ShowAZ().execute();} else{new CTabPesqTipoMov.ShowLista().execute();}}
	//****************************************************************************************************************************
	//Carregar Layout Inicial
	//****************************************************************************************************************************
	public void _Init(Context context,boolean inicialletras){
		m_inicialletras=inicialletras;
		m_ctx = context;
		thisInstance=this;
		// The screen size picks the layout resource here and the text sizes, icons and dialog
		// proportions later.
		m_bigscr=Funcoes.boolean_IsBigDisplay(); 
		if (m_bigscr){
			layout_res_base=R.layout.ctab_tab;
		}
		else{
			layout_res_base=R.layout.ctab;
		}
		layout_listview=R.id.ctab_lvwtabela;
		layout_butBack =R.id.ctab_back;
		layout_butAZ   =R.id.ctab_az;
		layout_butFiltros   =R.id.ctab_filtros;
		layout_butClose=R.id.ctab_close;
		layout_Pagina  =R.id.ctab_lo_pagina;
		
		this.setGravity(Gravity.CENTER_VERTICAL);
		//Criar Controlos
		ViewID vId=new ViewID(); 
		// Titulo
		butTitulo=new EButton(context);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if (m_bigscr){
			butTitulo.setTextSize(22);
		}
		else{
			butTitulo.setTextSize(14);
		}
		// Criar ID
		butTitulo.setId(vId.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lpcl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lpcl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo,lpcl);
		// Borracha
		butClear=new EButton(context);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		// Criar ID
		butClear.setId(vId.getUniqueId());
		
		RelativeLayout.LayoutParams lpcl2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpcl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpcl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear,lpcl2);
		//Ajustar tamanho do titulo(Deixa espaço para o butClear)
		butClear.setEnabled(false);
		RelativeLayout.LayoutParams lpcl3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lpcl3.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		lpcl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// These parameters replace lpcl once the eraser has an id, so the title fills the width
		// left of the eraser instead of lying under it.
		butTitulo.setLayoutParams(lpcl3);
		butTitulo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new Dialog, so the previous content is discarded and
				// PrepareDialog rebuilds the layout and list columns.
				m_dialog=new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog = new ProgressDialog( m_ctx );
				m_progress_dialog.setMessage("Aguarde por favor!");
				if (m_inicialletras){new CTabPesqTipoMov.ShowAZ().execute();}
				else                {new CTabPesqTipoMov.ShowLista().execute();}
				}
		});
		butClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Clear();
				}
		});
	}
	
	//****************************************************************************************************************************
	//Privadas
	//****************************************************************************************************************************
	private void WriteTitulo(){
		String _Titulo=m_Titulo;
		m_dialog.setTitle(_Titulo);
	}
	private void ShowSelecionado(CTabTipoMov _tmp){
		String _texto=_tmp.Codigo+" - "+_tmp.Descricao;
		butTitulo.setText(_texto);
	}
	/**
	 * Sets the dialog layout and size, then finds and configures the list and header buttons. Each
	 * screen task calls it, apart from ShowAAZZ, which reuses the current content.
	 */
	private void PrepareDialog(){
		// Preparar Dialog
		m_dialog.setContentView(layout_res_base);
		Activity actTemp=(Activity)m_ctx;
		// The standard title view may be absent, so it is only styled when found.
		TextView tv = (TextView) m_dialog.findViewById(android.R.id.title);
		if (tv!=null){
		    tv.setGravity(Gravity.CENTER);
		    tv.setTextSize(25f);}
		Rect r = new Rect();
		// Sizes the dialog relative to the activity's visible area; for example, an 800x1000 area
		// gives 560x900 on big screens and 760x1000 on phones.
		actTemp.getWindow().getDecorView().getDrawingRect(r);
		WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
		if (m_bigscr){
			params.height    = (int) (r.height() * 0.7f);
			params.width     = (int) (r.width() *  0.9f);
		}
		else{
			//Telemovel
			params.height    = (int) (r.height() * 0.95f);
			params.width     = (int) (r.width() *  1.0f);
		}
		//Fim Telemovel
		m_dialog.getWindow().setAttributes(params);
		m_layout_pagina  =(LinearLayout) m_dialog.findViewById(layout_Pagina);
		
		//Configurar ListView
		butBack=(ImageButton) m_dialog.findViewById(layout_butBack);
		// Back starts hidden on each preparation; the AZ and filter screens show it again with
		// their own icon and action.
		butBack.setVisibility(Button.GONE);
		m_listview=(ListViewManager)m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		ListViewColumn cC;
		// Ten columns in query order; the first and last get padding on their outer edges.
		cC=new ListViewColumn("Codigo","Código",100,0,0,"",Gravity.NO_GRAVITY);cC.paddingLeft=10;m_listview._addColumn(cC);
		m_listview._addColumn(new ListViewColumn("Descricao","Descrição",300,0,0,"",Gravity.NO_GRAVITY));
		m_listview._addColumn(new ListViewColumn("Observa","Observações",250,0,0,"",Gravity.NO_GRAVITY));
		m_listview._addColumn(new ListViewColumn("Modulo","Módulo",150,0,0,"",Gravity.NO_GRAVITY));
		m_listview._addColumn(new ListViewColumn("AfectaCli","Af.Cli",150,0,0,"",Gravity.NO_GRAVITY));
		m_listview._addColumn(new ListViewColumn("AfectaFor","Af.For",150,0,0,"",Gravity.NO_GRAVITY));
		m_listview._addColumn(new ListViewColumn("AfectaStk","Af.Stk",150,0,0,"",Gravity.NO_GRAVITY));
		m_listview._addColumn(new ListViewColumn("AfectaCaixa","Af.Cx",150,0,0,"",Gravity.NO_GRAVITY));
		m_listview._addColumn(new ListViewColumn("AfectaBan","Af.Ban",150,0,0,"",Gravity.NO_GRAVITY));
		cC=new ListViewColumn("AfectaIva","Af.IVA",150,0,3,MainMod.Lista_SimNao,2,false,true);cC.paddingRight=10;m_listview._addColumn(cC);
		m_listview._setDbName(MainMod.DB_EmpresaName);
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		// NumRegisto is given as the row id, so it must stay in m_SQL_ShowLista.
		m_listview._setFieldForRecordID("NumRegisto");
		//! Configurar ListView
		//Configurar botões
		// Botão Close
		butClose  =(ImageButton) m_dialog.findViewById(layout_butClose);
		butAZ     =(ImageButton) m_dialog.findViewById(layout_butAZ);
		butFiltros=(ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(Button.VISIBLE);
		if (m_bigscr){
			// The funnel icon shows whether any filter is active, in two sizes matching the screen
			// size.
			if (TemFiltros()){butFiltros.setImageResource(R.drawable.funnel_preferences_128);}
			else             {butFiltros.setImageResource(R.drawable.funnel_128);}
		}
		else{
			if (TemFiltros()){butFiltros.setImageResource(R.drawable.funnel_preferences_64);}
			else             {butFiltros.setImageResource(R.drawable.funnel_64);}
		}
		//Prepara procedimento do botão Filtros
		butFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CTabPesqTipoMov.ShowFiltros().execute();
			}
		});
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing notifies the listener with an empty record but leaves m_Selecionado and
				// the title unchanged.
				if(thisInstance.onClicou!=null){thisInstance.onClicou.onClicou(new CTabTipoMov());}
				m_dialog.dismiss();
			}
		});
		
		//! Configurar botões
	}
	private boolean TemFiltros(){
		// Sums the trimmed lengths of all five filters; for example, only a group filter of " x "
		// gives 1, so the result is true.
		return m_filtroCodigo.trim().length()+m_filtroDescricao.trim().length()+m_filtroGru.trim().length()+m_filtroFam.trim().length()+m_filtroSub.trim().length()>0;
	}
	
	//****************************************************************************************************************************
	//AsyncTasks
	//****************************************************************************************************************************
	//Mostrar Filtros
	private class ShowFiltros extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			m_layout_pagina.removeAllViews();
			// All UI work happens here on the main thread; doInBackground does nothing.
			PrepareDialog();
			butAZ.setVisibility(Button.GONE);
			butFiltros.setVisibility(Button.GONE);
			int textSize=15; 
			if (m_bigscr){
				textSize=20;
				butBack.setImageResource(R.drawable.arrow_left_blue_128);}
			else{
				textSize=15;
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(Button.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			// Back returns to the letter screen or the list without saving the typed
	    			// filters.
	    			if (m_show.equals("AZ"))   {new CTabPesqTipoMov.ShowAZ().execute();}
	    			else if (m_show.equals("LISTA")){new CTabPesqTipoMov.ShowLista().execute();}
	    			}
	    		});	
			//Construir ListFiltros
			LinearLayout lotmpOuter=new LinearLayout(m_ctx);
			lotmpOuter.setOrientation(LinearLayout.VERTICAL);
			lotmpOuter.setGravity(Gravity.CENTER_VERTICAL);
			lotmpOuter.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			ScrollView loScroll=new ScrollView(m_ctx);
			loScroll.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			m_layout_pagina.removeAllViews();
			//Código
			TextView txtCab=new TextView(m_ctx);
			txtCab.setText("Código :");txtCab.setTextSize(textSize);
			lotmpOuter.addView(txtCab);
			txtCodigo=new ETextBox(m_ctx);txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			lotmpOuter.addView(txtCodigo);
			// Descrição
			txtCab=new TextView(m_ctx);
			txtCab.setText("Descrição :");txtCab.setTextSize(textSize);
			lotmpOuter.addView(txtCab);
			txtDescricao=new ETextBox(m_ctx);txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lotmpOuter.addView(txtDescricao);
			txtCab=new TextView(m_ctx);
			txtCab.setText(" ");txtCab.setTextSize(textSize);
			lotmpOuter.addView(txtCab);
			//Botão Lupa
			ImageButton butLupa=new ImageButton(m_ctx);
			if (m_bigscr){
				butLupa.setImageResource(R.drawable.lupa_128);
			}
			else    {
				butLupa.setImageResource(R.drawable.lupa_64);
			}
			lotmpOuter.addView(butLupa);
			loScroll.addView(lotmpOuter);
			m_layout_pagina.addView(loScroll);
			butLupa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The search button stores the typed text untrimmed; the queries trim it and
					// wrap it in % for a contains match.
					m_filtroCodigo     =txtCodigo.getText().toString();
					m_filtroDescricao     =txtDescricao.getText().toString();
					if (m_show.equals("AZ"))   {new CTabPesqTipoMov.ShowAZ().execute();}
	    			else if (m_show.equals("LISTA")){new CTabPesqTipoMov.ShowLista().execute();}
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


		//Controlos de Filtros
		ETextBox txtCodigo;
		ETextBox txtDescricao;
	}
	//Mostrar Lista
	private class ShowLista extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Recorded so the filter screen can return to the list.
			m_show="LISTA";
			PrepareDialog();
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				@Override
				public void onListClick(int selectedIndex,long selectedRecID) {
					// The code is read from the clicked row and the full record is reloaded with
					// LoadDB before it is reported.
					String _codigoSelecionado=m_listview._getStringColumnValue(selectedIndex, "Codigo");
					CTabTipoMov _tmp=new CTabTipoMov();
					_tmp.LoadDB(m_ctx,_codigoSelecionado);
					m_Selecionado=_tmp;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					// The listener receives the same object stored in m_Selecionado.
					if (thisInstance.onClicou!=null){thisInstance.onClicou.onClicou(m_Selecionado);} //Dispara evento onClicou
					m_dialog.dismiss();
				}
			});
			butAZ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CTabPesqTipoMov.ShowAZ().execute();
				}
			}); 
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... FiltroA) {
			String _filtroSMMQ="";
			// When run without arguments, FiltroA is empty, indexing it throws, and the prefix
			// stays empty, so the whole list is shown.
			try{_filtroSMMQ=FiltroA[0];}catch(Exception e){;}

			ArrayList<String> arpars=new ArrayList<String>();
			StringBuilder sb =new StringBuilder();
            sb.append(m_SQL_ShowLista).append(m_aditionalAndSQL);
            
            // Example: code filter "ab" and prefix "CO" add " and Codigo like ? " and " and
            // upper(substr(descricao,1,2))=?" with parameters "%ab%" and "CO".
            if (m_filtroCodigo.trim().length()>0){sb.append(" and Codigo like ? ");arpars.add("%"+m_filtroCodigo.trim()+"%");}
            if (m_filtroDescricao.trim().length()>0){sb.append(" and Descricao like ? ");arpars.add("%"+m_filtroDescricao.trim()+"%");}
            // The prefix length goes into the SQL text, while the prefix itself is bound as a
            // parameter, so one-letter and two-letter prefixes both match.
            if (_filtroSMMQ.trim().length()>0){sb.append(" and upper(substr(descricao,1,"+_filtroSMMQ.length()+"))=?");arpars.add(_filtroSMMQ);}
            // The row count is capped by MainMod.config_MaxRegGrelhas.
            sb.append(" ").append(m_Order_ShowLista).append(" Limit "+MainMod.config_MaxRegGrelhas);
		    // Parameters are set on the list here and the statement in onPostExecute, so both are
		    // in place before _Load.
		    if (arpars.size()>0){m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array (arpars));}
		    else{m_listview._setSQLWherePars(null);}
			return sb.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			m_listview._setSQLStatement(result);
			// The dialog is shown in the load-finished callback, not here, so it appears with its
			// rows filled in.
			m_listview._Load();
			//Mostrar o dialog quando a listview acabar de carregar
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int nAnswers) {
					m_dialog.show();
					WriteTitulo();
				}
			});
			super.onPostExecute(result);
		}
	}

	//Mostrar AA
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			// Shown before the query and dismissed in onPostExecute once the dialog is visible.
			m_progress_dialog.show();
			m_show="AZ";
			PrepareDialog();
			butAZ.setVisibility(Button.GONE);
			// The back button here shows the list icon and opens the full unfiltered list.
			butBack=(ImageButton) m_dialog.findViewById(layout_butBack);
			
			if (m_bigscr){
				butBack.setImageResource(R.drawable.list_128);
			}
			else{
				butBack.setImageResource(R.drawable.list_64);
			}
			butBack.setVisibility(Button.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			new CTabPesqTipoMov.ShowLista().execute();
	    			}
	    		});
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> ar_AZ=new ArrayList<String>();
			DB_Empresa myDB = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			myDB.open();
			ArrayList<String> arpars=new ArrayList<String>();
			//Select distinct upper(substr(descricao,1,1)) as letra
			StringBuilder sb =new StringBuilder();
            // Uses the same conditions as the list, plus group, family and subfamily filters, so
            // only letters with matching rows appear.
            sb.append(m_SQL_ShowAZ).append(m_aditionalAndSQL);
            if (m_filtroCodigo.trim().length()>0)   {sb.append(" and Codigo like ? ");                arpars.add("%"+m_filtroCodigo.trim()+"%");   }
            if (m_filtroDescricao.trim().length()>0){sb.append(" and Descricao like ? ");             arpars.add("%"+m_filtroDescricao.trim()+"%"); }
            if (m_filtroGru.trim().length()>0)      {sb.append(" and Grupo=? ");                      arpars.add(m_filtroGru);                    }
            if (m_filtroFam.trim().length()>0)      {sb.append(" and Familia=? ");                    arpars.add(m_filtroFam);                    }
            if (m_filtroSub.trim().length()>0)      {sb.append(" and SubFamilia=? ");                 arpars.add(m_filtroSub);                    }
            sb.append(" Order by Descricao ");
		    // An empty parameter array is passed when no filter is set.
		    Cursor cursor = myDB.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array (arpars));
		    if (cursor != null){
		    	while (cursor.moveToNext()){
					String letra=cursor.getString(cursor.getColumnIndex("letra"));
					ar_AZ.add(letra);
				}
		    	cursor.close();
		    }
		    myDB.close();
		    return ar_AZ;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
	        EFlowLayout fl1=new EFlowLayout(m_ctx);
	        VerticalScrollView vScroll=new VerticalScrollView(m_ctx);
	        vScroll.addView(fl1);
	        m_layout_pagina.addView(vScroll);
			// One button per distinct letter; its text is passed to ShowAAZZ when pressed.
			for(final String ltr : result){
				Button butLetra=new Button(m_ctx);
				if (m_bigscr){
					butLetra.setHeight(MainMod.BAZ_HeightBig);
					butLetra.setWidth(MainMod.BAZ_WidthBig);
					butLetra.setText(ltr);
					butLetra.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);	
				}
				else{
					butLetra.setHeight(MainMod.BAZ_Height);
					butLetra.setWidth(MainMod.BAZ_Width);
					butLetra.setText(ltr);
				}
				butLetra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button butLetra=(Button) v;
			    		new CTabPesqTipoMov.ShowAAZZ().execute(butLetra.getText().toString());
					}		
				});
				fl1.addView(butLetra);
			}
			// This screen shows the dialog itself, because no list load runs here.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
	}
	//Mostrar 2ª Letras
		private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {
			/**
			 * Reuses the current dialog without calling PrepareDialog; it only switches the
			 * buttons and replaces the page content.
			 */
			@Override
			protected void onPreExecute() {
				m_progress_dialog.show();
				m_show="AAZZ";
				butAZ.setVisibility(Button.GONE);
				// Filters are hidden here, so the filter screen is never opened from this screen.
				butFiltros.setVisibility(Button.GONE);
				if (m_bigscr){
					butBack.setImageResource(R.drawable.arrow_left_blue_128);
				}
				else{
					butBack.setImageResource(R.drawable.arrow_left_blue_64);
				}
				butBack.setVisibility(Button.VISIBLE);
				butBack.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			// Back rebuilds the first-letter screen.
		    			new CTabPesqTipoMov.ShowAZ().execute();
		    			}
		    		});	
				m_layout_pagina.removeAllViews();
				super.onPreExecute();
			}
			@Override
			protected ArrayList<String> doInBackground(String... LetraZ) {
				ArrayList<String> ar_AZ=new ArrayList<String>();
				
				DB_Empresa myDB = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				myDB.open();
				StringBuilder sb =new StringBuilder();
	            sb.append(m_SQL_ShowAAZZ).append(m_aditionalAndSQL);
	            ArrayList<String> arpars=new ArrayList<String>();
	            // The first parameter binds the chosen letter, for example "C" becomes "C%", to
	            // the like placeholder in m_SQL_ShowAAZZ.
	            arpars.add(LetraZ[0]+"%");
	            if (m_filtroCodigo.trim().length()>0){sb.append(" and Codigo like ? ");arpars.add("%"+m_filtroCodigo.trim()+"%");}
	            if (m_filtroDescricao.trim().length()>0){sb.append(" and Descricao like ? ");arpars.add("%"+m_filtroDescricao.trim()+"%");}
	            if (m_filtroGru.trim().length()>0){sb.append(" and Grupo=? ");arpars.add(m_filtroGru);}
	            if (m_filtroFam.trim().length()>0){sb.append(" and Familia=? ");arpars.add(m_filtroFam);}
	            if (m_filtroSub.trim().length()>0){sb.append(" and SubFamilia=? ");arpars.add(m_filtroSub);}
	            sb.append(" Order by Descricao ");
	            // The chosen letter itself is added first, so pressing "C" lists every description
	            // starting with C, while "CA" or "CO" narrow it further.
	            ar_AZ.add(LetraZ[0]);
			    Cursor cursor = myDB.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array (arpars));
			    if (cursor != null){
			    	while (cursor.moveToNext()){
						String letra=cursor.getString(cursor.getColumnIndex("letra"));
						ar_AZ.add(letra);
					}
			    	cursor.close();
			    }
			    myDB.close();
			    return ar_AZ;
			}
			@Override
			protected void onPostExecute(ArrayList<String> result) {
		        
		        EFlowLayout fl1=new EFlowLayout(m_ctx);
		        VerticalScrollView vScroll=new VerticalScrollView(m_ctx);
		        vScroll.addView(fl1);
		        m_layout_pagina.addView(vScroll);
				    
				for(final String ltr : result){
					Button butLetra=new Button(m_ctx);
					if (m_bigscr){
						butLetra.setHeight(MainMod.BAZ_HeightBig);
						butLetra.setWidth(MainMod.BAZ_WidthBig);
						butLetra.setText(ltr);
						butLetra.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);	
					}
					else{
						butLetra.setHeight(MainMod.BAZ_Height);
						butLetra.setWidth(MainMod.BAZ_Width);
						butLetra.setText(ltr);
					}
					butLetra.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Button butLetra=(Button) v;
				    		// The button text becomes the ShowLista prefix, whose length sets the
				    		// substr compared in the query.
				    		new CTabPesqTipoMov.ShowLista().execute(butLetra.getText().toString());
						}		
					});
					fl1.addView(butLetra);
				}
				// The dialog is already visible from the letter screen, so only the progress
				// dialog is dismissed.
				m_progress_dialog.dismiss();
				super.onPostExecute(result);
			}
		}
	
}
