/*
 * Provides a record picker: a title button shows the chosen row as "Codigo - Descricao", and a
 * clear button sits to its right. Tapping the title opens a dialog that reads rows from one of two
 * databases. The user can browse the full list, pick a first letter and then a two-letter prefix,
 * or set code and description filters. _Init must run before anything else, because it builds both
 * buttons, the SQL strings and the thisInstance reference; the constructors only draw a preview
 * placeholder. Four AsyncTask classes each swap the dialog page, and m_show remembers which page
 * the filter screen returns to. The selection is kept in m_Selecionado and reported through
 * onClicouListener.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabPesqDefault extends RelativeLayout {
	/**
	 * Assigned only in _Init; every listener notification goes through it, so _Clear and the
	 * dialog callbacks depend on _Init having run.
	 */
	CTabPesqDefault thisInstance;
	ImageButton butFiltros, butClose, butAZ, butBack;
	/**
	 * Current selection; null means nothing chosen, and _getConteudo turns that into an empty
	 * CTabDefault for callers.
	 */
	CTabDefault m_Selecionado;
	EButton butTitulo, butClear;
	
	/**
	 * Filled in _Init according to screen size; both branches use the same view ids and differ
	 * only in the dialog layout resource.
	 */
	int layout_res_base = 0;
	int layout_listview = 0;
	int layout_butBack = 0;
	int layout_butAZ = 0;
	int layout_butFiltros = 0;
	int layout_butClose = 0;
	int layout_Pagina = 0;
	

	String m_TableName = "";
	String m_TableDescription = "";
	String m_initialText = "";
	String m_Titulo="";
	
	/**
	 * Built in _Init; each base query already ends in a WHERE clause (NumRegisto>0), so later
	 * pieces are appended as " and ..." conditions.
	 */
	String m_SQL_ShowLista = "";
	/**
	 * Appended only to the list query in ShowLista; the letter queries add their own ordering.
	 */
	String m_Order_ShowLista = "Order by Descricao";
	String m_SQL_ShowAZ = "";
	String m_SQL_ShowAAZZ = "";
	/**
	 * Stored padded with spaces by _setAdditionalAndSQL and appended right after every base WHERE
	 * clause and in _LoadDB, so it has to read as a continuation such as "and X=1".
	 */
	String m_aditionalAndSQL = "";
	/**
	 * Empty means the company database; _LoadDB, ShowAZ and ShowAAZZ write MainMod.DB_EmpresaName
	 * back here, while PrepareDialog only passes the default to the list.
	 */
	String m_DB_Name = "";
	
	/**
	 * Set from the filter page and applied as "%text%" LIKE conditions; nothing resets them, so
	 * they persist across openings of the dialog.
	 */
	String m_filtroCodigo = "";
	String m_filtroDescricao ="";
	/**
	 * Page currently shown: "LISTA", "AZ" or "AAZZ"; the filter page reads it to decide which page
	 * to rebuild.
	 */
	String m_show = "";
	
	/**
	 * Passed through MainMod.Medidas_Densi for both the title and clear buttons.
	 */
	int m_height = 50;
	Dialog m_dialog;

	LinearLayout m_layout_pagina;
	ListViewManager m_listview;

	private ProgressDialog m_progress_dialog;

	private Context m_ctx;
	
	
	/**
	 * Set in _Init from Funcoes.boolean_IsBigDisplay(); selects dialog size, text sizes and the
	 * 128 or 64 icon variants.
	 */
	boolean m_bigscr = true;
	
	/**
	 * When true, opening the dialog starts on the first-letter page instead of the list.
	 */
	private boolean m_inicialletras = false;
	
	
	/**
	 * Looks up one row by exact Codigo in the given table, with the extra condition applied, and
	 * returns a new CTabDefault holding its Codigo and Descricao, or null when no row matches. If
	 * m_DB_Name matches neither known name, no query runs, C stays null and the result is null.
	 */
	public CTabDefault _LoadDB(String tabela, String codigo){
		CTabDefault Retorno = new CTabDefault();
		boolean LoadOK = false;
		
		if (m_DB_Name.trim().length()==0){
			m_DB_Name = MainMod.DB_EmpresaName;
		}
		
		DB_Empresa DBEmpresa = null;
		DB_Obras DBObras = null;
		Cursor C = null;
		
		
		// Only the company and works database names are recognised; each uses its own helper
		// class.
		if (m_DB_Name.equals(MainMod.DB_EmpresaName)){
			DBEmpresa = new DB_Empresa(m_ctx, m_DB_Name);
			DBEmpresa.open();
			C = DBEmpresa.Database().rawQuery("Select NumRegisto,Codigo,Descricao from "+tabela+" Where Codigo=? " + m_aditionalAndSQL, new String[] {codigo});
		}
		else
		if (m_DB_Name.equals(MainMod.DB_ObrasName)){
			DBObras = new DB_Obras(m_ctx, m_DB_Name);
			DBObras.open();
			C = DBObras.Database().rawQuery("Select NumRegisto,Codigo,Descricao from "+tabela+" Where Codigo=? " + m_aditionalAndSQL, new String[] {codigo});
		}
		
		if (C != null){
			// moveToFirst is false on an empty result, leaving LoadOK false; only the first row is
			// read if codes repeat.
			if (C.moveToFirst()){
				LoadOK = true;
				Retorno.Codigo = C.getString(C.getColumnIndex("Codigo"));
				Retorno.Descricao = C.getString(C.getColumnIndex("Descricao"));
			}
			C.close();
		}
		
		// Closing repeats the opening comparison, so it closes the same helper that was opened.
		if (m_DB_Name.equals(MainMod.DB_EmpresaName)){
			DBEmpresa.close();
		}
		else
		if (m_DB_Name.equals(MainMod.DB_ObrasName)){
			DBObras.close();
		}
		
		
		if (LoadOK){
			return Retorno;
		}
		else
		{
			return null;	
		}
		
		
	}
	
	
	/**
	 * Layout is built later by _Init; DesignView only adds something in the layout editor.
	 */
	public CTabPesqDefault(Context context) {
		super(context);
		m_ctx=context;
		DesignView();
	}


	public CTabPesqDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		DesignView();
	}

	public void _setDBName(String db_name){
		m_DB_Name = db_name;
	}
	

	private onClicouListener onClicou=null;
	
	public interface onClicouListener{
		public void onClicou(CTabDefault Conteudo);
	}
	
	public void setOnClicouListener(onClicouListener listener){
		onClicou = listener;
	}


	/**
	 * In the layout editor preview, a single button labelled with the class name, id and tag
	 * stands in for the real content.
	 */
	private void DesignView() {

		if (isInEditMode()) {
			Button b = new Button(m_ctx);

			b.setText("CTabPesqDefault " + getId() + " " + getTag());
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(b, param);

		}
	}
	
	/**
	 * Resets the label to the initial text and disables clear. It then notifies the listener with
	 * an empty CTabDefault rather than null, so listeners must treat a blank Codigo as no
	 * selection.
	 */
	public void _Clear(){
			m_Selecionado = null;
			butTitulo.setText(m_initialText);
			butClear.setEnabled(false);
			
			if (thisInstance.onClicou != null){
				thisInstance.onClicou.onClicou(new CTabDefault());
			}
		
	}
	
	/**
	 * The clear button is enabled only when a selection exists; disabling always disables it.
	 */
	@Override
	public void setEnabled(boolean enabled){
		
		if (enabled){
			if (m_Selecionado != null){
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
	 * True when there is no selection or the selected code is blank.
	 */
	public boolean _isVazio(){
		return (_getConteudo().Codigo.trim().length()==0);
	}
	
	
	public CTabDefault _getConteudo(){
		if (m_Selecionado==null){
			return new CTabDefault();
		}
		else{
			return 	m_Selecionado;
		}
	}
	
	/**
	 * Re-reads the current selection under the current table and extra condition. If the row no
	 * longer matches, or nothing is selected, _Clear runs and the listener fires; otherwise only
	 * the label is refreshed and no listener is called.
	 */
	public void _performValidate(){
		if (m_Selecionado != null && m_Selecionado.Codigo.trim().length()!=0){
			CTabDefault Selecionado = _LoadDB(m_TableName, m_Selecionado.Codigo);
			
			if (Selecionado == null){
				_Clear();
			}
			else {
				ShowSelecionado(Selecionado);				
				m_Selecionado = Selecionado;
				// Clear follows the title's enabled state, so a disabled control stays fully
				// disabled.
				butClear.setEnabled(butTitulo.isEnabled());				
			}			
		}
		else
		{
			_Clear();
		}
	}
	
	/**
	 * Selects by code without notifying the listener. A blank code is ignored, keeping the
	 * previous selection. An unknown code writes a message on the title and disables clear, but
	 * m_Selecionado keeps its earlier value.
	 */
	public void _setConteudo(String codigo){
		if (codigo.trim().length()==0){
			return;
		}
		
		CTabDefault Selecionado = _LoadDB(m_TableName, codigo);
		if (Selecionado==null){
			butClear.setEnabled(false);
			butTitulo.setText("O Código (" +codigo + ") não foi encontrado!");
			return;
		}
		ShowSelecionado(Selecionado);
		m_Selecionado = Selecionado;
		butClear.setEnabled(butTitulo.isEnabled());
	}
	
	/**
	 * Goes through _Clear so the new text appears at once, which also sends the listener an empty
	 * selection.
	 */
	public void _setInicialText(String texto){
		m_initialText = texto;		
		_Clear();
	}
	
	
	/**
	 * Same steps as tapping the title; a new Dialog and ProgressDialog are created each time.
	 */
	public void _ShowPesquisa(){
		m_dialog = new Dialog(m_ctx);
		WriteTitulo();

		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		
		if (m_inicialletras){
			new ShowAZ().execute();
		}
		else
		{
			new ShowLista().execute();
		}		
	}
	

	
	/**
	 * Must be called once before the control is used; it records the table, builds the queries and
	 * creates and places the title and clear buttons.
	 */
	public void _Init(Context ctx, String tabela, String tabela_descricao, 
				boolean iniciar_pesquisa_letras){
		
		
		m_inicialletras = iniciar_pesquisa_letras;
		
		
		m_ctx = ctx;
		thisInstance = this;
		m_TableName = tabela;
		m_TableDescription = tabela_descricao;
		// For example, a description of "Clientes" gives "Clientes - Clique para selecionar" here
		// and "Seleção Clientes" as the dialog title.
		m_initialText = m_TableDescription + " - Clique para selecionar";
		
		m_Titulo = "Seleção " + tabela_descricao;
		m_SQL_ShowLista = "Select NumRegisto,Codigo,Descricao from " + tabela + " Where NumRegisto>0 ";
		// The AZ query returns each distinct uppercased first character; the AAZZ query returns
		// distinct two-character prefixes and takes one parameter, the chosen letter plus "%",
		// matched against the uppercased description.
		m_SQL_ShowAZ = "Select distinct upper(substr(descricao,1,1)) as letra from "+tabela +" Where NumRegisto>0 ";
		m_SQL_ShowAAZZ = "Select distinct upper(substr(descricao,1,2)) as letra from "+tabela+" Where NumRegisto>0 and Upper(descricao) like ?";
		
		
		// The assignment inside the condition both stores the screen-size result and tests it.
		if (m_bigscr = Funcoes.boolean_IsBigDisplay()){
			layout_res_base = R.layout.ctab_tab;
			
			layout_listview = R.id.ctab_lvwtabela;
			layout_butBack = R.id.ctab_back;
			layout_butAZ = R.id.ctab_az;
			layout_butFiltros = R.id.ctab_filtros;
			layout_butClose = R.id.ctab_close;
			layout_Pagina = R.id.ctab_lo_pagina;
		}
		else
		{
			layout_res_base = R.layout.ctab;
			layout_listview = R.id.ctab_lvwtabela;
			layout_butBack = R.id.ctab_back;
			layout_butAZ = R.id.ctab_az;
			layout_butFiltros = R.id.ctab_filtros;
			layout_butClose = R.id.ctab_close;
			layout_Pagina = R.id.ctab_lo_pagina;
		}
		
		

		this.setGravity(Gravity.CENTER_VERTICAL);
		
		
		// ViewID supplies unique ids so that the LEFT_OF rule below can reference butClear.
		ViewID vid = new ViewID();
		butTitulo = new EButton(m_ctx);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if (m_bigscr){
			butTitulo.setTextSize(22);
		}
		else
		{
			butTitulo.setTextSize(14);
		}
		butTitulo.setId(vid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		butTitulo.setText(m_initialText);
		
		RelativeLayout.LayoutParams param_butTitulo = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These first params are replaced below once butClear exists and has an id to anchor to.
		param_butTitulo.addRule(ALIGN_PARENT_BOTTOM);
		
		addView(butTitulo,param_butTitulo);

		
		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		
		
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(vid.getUniqueId());
		
		RelativeLayout.LayoutParams param_butClear = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param_butClear.addRule(ALIGN_PARENT_RIGHT);
		param_butClear.addRule(ALIGN_PARENT_BOTTOM);
		
		addView(butClear,param_butClear);
		
		butClear.setEnabled(false);
		
		
		// o título fica à esquerda do botão de limpar
		RelativeLayout.LayoutParams param_butTitulo2 = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param_butTitulo2.addRule(LEFT_OF, butClear.getId());
		param_butTitulo2.addRule(ALIGN_PARENT_BOTTOM);
		
		butTitulo.setLayoutParams(param_butTitulo2);
		
		
		// Repeats the work of _ShowPesquisa after taking focus from touch.
		butTitulo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				butTitulo.setFocusable(true);
				butTitulo.requestFocusFromTouch();
				
				m_dialog = new Dialog(m_ctx);
				WriteTitulo();

				m_progress_dialog = new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				
				if (m_inicialletras){
					new ShowAZ().execute();
				}
				else
				{
					new ShowLista().execute();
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
	
	
	

	/**
	 * Called when the dialog is created and again after the list finishes loading.
	 */
	private void WriteTitulo(){
		String s = m_Titulo;			
		m_dialog.setTitle(s);
	}
	
	/**
	 * For example, code "C01" and description "Lisboa" show as "C01 - Lisboa".
	 */
	private void ShowSelecionado(CTabDefault Selecionado){
		String text2show = Selecionado.Codigo + " - " + Selecionado.Descricao;		
		butTitulo.setText(text2show);
	}
	
	
	/**
	 * For example, "and Ativo=1" is stored as " and Ativo=1 " and used by every later query.
	 */
	public void _setAdditionalAndSQL(String condicaoAdicionalAnd){
		m_aditionalAndSQL = " " + condicaoAdicionalAnd +  " ";
	}
	
		
	
	/**
	 * Rebuilds the dialog content on each page switch. setContentView replaces all views, so every
	 * button is looked up again and its listener reattached. The window is sized from the
	 * activity's decor rect: on a big screen, 1280x800 gives 1152 wide by 560 high; small screens
	 * use 100% width and 95% height.
	 */
	private void PrepareDialog(){
		
		
		m_dialog.setContentView(layout_res_base);
		
		
		
		// The context must be an Activity; its window supplies the size reference.
		Activity act = (Activity) m_ctx;  
		TextView title = (TextView) m_dialog.findViewById(android.R.id.title);
		if(title != null){
			title.setGravity(Gravity.CENTER);
			title.setTextSize(25);
		}
		
		
		Rect rect = new Rect();
		Window window = act.getWindow();
		window.getDecorView().getDrawingRect(rect);		

		WindowManager.LayoutParams wlp = m_dialog.getWindow().
				getAttributes();
		
		if (m_bigscr){
			wlp.height = (int) (rect.height() * 0.70f);
			wlp.width = (int) (rect.width() * 0.90f);
		}
		else
		{
			wlp.height = (int) (rect.height() * 0.95f);
			wlp.width = (int) (rect.width() * 1f);
		}
		
		
		m_dialog.getWindow().setAttributes(wlp);


		
		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);

		
		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		// Back is hidden by default; each page decides whether and how to show it.
		butBack.setVisibility(View.GONE);		
		
		m_listview = (ListViewManager) m_dialog
				.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		
		
		// Code column 130 wide with left padding; description column 450 wide.
		ListViewColumn colCodigo = new ListViewColumn("Codigo", "Código", 130, 0, 0, "", 0);
		colCodigo.paddingLeft = 10;
		m_listview._addColumn(colCodigo);
		
		
		m_listview._addColumn(new ListViewColumn("Descricao", "Descrição", 450, 0, 0, "", 0, false, true));

		if (m_DB_Name.trim().length() == 0){
			m_listview._setDbName(MainMod.DB_EmpresaName);
		}
		else
		{
			m_listview._setDbName(m_DB_Name);
		}

		
		// Initial unfiltered statement; ShowLista replaces it with the filtered one before
		// loading.
		m_listview._setSQLStatement(m_SQL_ShowLista);

		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");
		

		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
		
		
		butAZ = (ImageButton)m_dialog.findViewById(layout_butAZ);
		
		butFiltros = (ImageButton)m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		
		// The funnel icon changes to show whether any filter text is active.
		if (m_bigscr){
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			}
			else
			{
				butFiltros.setImageResource(R.drawable.funnel_128);
			}
		}
		else
		{
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			}
			else
			{
				butFiltros.setImageResource(R.drawable.funnel_64);
			}
		}
		
		
		butFiltros.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShowFiltros().execute();				
			}
		});
		
		// Close reports an empty selection, like _Clear, but leaves m_Selecionado and the title
		// unchanged.
		butClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if (thisInstance.onClicou != null){
					thisInstance.onClicou.onClicou(new CTabDefault());
				}
				
				m_dialog.dismiss();
			}
		});
		
		
		
		
	}
	
	/**
	 * Shows the row list; its optional string argument is a one- or two-character description
	 * prefix coming from the letter pages.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			m_show = "LISTA";

			PrepareDialog();
			

			m_listview
					.setOnListClickListener(new ListViewManager.onListClickListener() {
						@Override
						public void onListClick(int position, long id) {
							// The clicked row's code is reloaded through _LoadDB so m_Selecionado
							// holds fresh values under the same table and extra condition.
							String Codigo = m_listview._getStringColumnValue(position,"Codigo");
							
							
							m_Selecionado = _LoadDB(m_TableName, Codigo);
							
							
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
				public void onClick(View arg0) {
					new ShowAZ().execute();					
				}
			});
			

			
			
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			
			String filtroLetra = "";
			
			
			// Executing with no argument makes args[0] throw; the catch leaves filtroLetra empty,
			// so no prefix condition is added.
			try {
				filtroLetra = args[0];		
			} catch (Exception E) {
				
			}
			

			// Parameters are added in the same order as their ? placeholders are appended, which
			// binding relies on.
			ArrayList<String> Params = new ArrayList<String>();
			
			StringBuilder sb = new StringBuilder();
			sb.append(m_SQL_ShowLista);
			sb.append(m_aditionalAndSQL);
			
			
			if (m_filtroCodigo.trim().length()>0){
				sb.append(" and Codigo like ? ");
				Params.add("%" + m_filtroCodigo.trim() + "%");
				
			}
			if (m_filtroDescricao.trim().length()>0){
				sb.append(" and Descricao like ? ");
				Params.add("%" + m_filtroDescricao.trim() + "%");
			}
			
			if (filtroLetra.trim().length()>0){
				// The prefix length sets the substring length: "MA" produces
				// substr(descricao,1,2)=? bound to "MA". Prefixes come from uppercased query
				// output, so comparing with upper(...) matches.
				sb.append(" and upper(substr(descricao,1," + filtroLetra.length() + "))=?");
				Params.add(filtroLetra);
			}
			
			
			sb.append(" ");
			sb.append(m_Order_ShowLista);
			// Rows are capped at MainMod.config_MaxRegGrelhas.
			sb.append(" Limit " + MainMod.config_MaxRegGrelhas);
			
			// Null is passed when no placeholder was added, matching a statement with no
			// parameters.
			if (Params.size()>0){
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(Params));
			}
			else
			{
				m_listview._setSQLWherePars(null);
			}

			return sb.toString();
		}
		

		@Override
		protected void onPostExecute(String result) {
			// The background step only builds the SQL text; the list runs the query in _Load, and
			// the dialog is shown once the load-finished callback arrives.
			m_listview._setSQLStatement(result);
			m_listview._Load();
			m_listview
				.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
					@Override
					public void onLoadFinished(int count) {						
						m_dialog.show();	
						WriteTitulo();
											
					}
				});
			super.onPostExecute(result);
		}
	}
	
	/**
	 * True when either filter has non-blank text.
	 */
	private boolean TemFiltros(){
		int l = m_filtroCodigo.trim().length() + m_filtroDescricao.trim().length();
		return (l>0);
	}
	
	
	/**
	 * Shows the filter form. All work happens in onPreExecute; doInBackground does nothing.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void>{

		ETextBox txtCodigo;
		ETextBox txtDescricao;
		
		@Override
		protected void onPreExecute() {
			
			// This clears the page of the previous content; PrepareDialog then points
			// m_layout_pagina at a new page, which is cleared again further down.
			m_layout_pagina.removeAllViews();
			PrepareDialog();
			
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			
			int tamanhoLabels = 0;
			
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				tamanhoLabels = 20;
			}
			else
			{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				tamanhoLabels = 15;
			}
			
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Returns to the page that was showing without saving the typed text; only
					// butFiltrar copies the fields into the filters.
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}
					else
					if (m_show.equals("LISTA")){
						new ShowLista().execute();
					}
				}
			});
			
			
			LinearLayout lo = new LinearLayout(m_ctx);
			lo.setOrientation(LinearLayout.VERTICAL);
			lo.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams param = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			lo.setLayoutParams(param);
			
			ScrollView sw = new ScrollView(m_ctx);
			RelativeLayout.LayoutParams paramSW = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			sw.setLayoutParams(paramSW);
			
			
			m_layout_pagina.removeAllViews();
			
			
			TextView LabCodigo = new TextView(m_ctx);
			LabCodigo.setText("Código :");
			LabCodigo.setTextSize(tamanhoLabels);
			lo.addView(LabCodigo);
			
			txtCodigo = new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			lo.addView(txtCodigo);
			
			
			TextView LabDescricao = new TextView(m_ctx);
			LabDescricao.setText("Descrição :");
			LabDescricao.setTextSize(tamanhoLabels);
			lo.addView(LabDescricao);
			
			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lo.addView(txtDescricao);
			
			TextView Vazio = new TextView(m_ctx);
			Vazio.setText(" ");
			Vazio.setTextSize(tamanhoLabels);
			lo.addView(Vazio);
			
			ImageButton butFiltrar = new ImageButton(m_ctx);
			if (m_bigscr){
				butFiltrar.setImageResource(R.drawable.lupa_128);
			}
			else
			{
				butFiltrar.setImageResource(R.drawable.lupa_64);
			}
			lo.addView(butFiltrar);
			
			sw.addView(lo);
			
			m_layout_pagina.addView(sw);
			
			butFiltrar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Stored untrimmed; the query builders trim when testing and when building the
					// LIKE values.
					m_filtroCodigo = txtCodigo.getText().toString();					
					m_filtroDescricao = txtDescricao.getText().toString();
					
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}
					else
					if (m_show.equals("LISTA")){
						new ShowLista().execute();
					}
					
				}
			});
			
		
			
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
	}

	
	/**
	 * Shows one button per distinct first letter; the progress dialog opens in onPreExecute and
	 * closes in onPostExecute after the dialog is shown.
	 */
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
		

		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AZ";
			
			PrepareDialog();
			
			butAZ.setVisibility(View.GONE);
			// Looked up again because PrepareDialog replaced the dialog content.
			butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
			
			if (m_bigscr){
				butBack.setImageResource(R.drawable.list_128);
			}
			else
			{
				butBack.setImageResource(R.drawable.list_64);
			}
			
			
			
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// From the letter page, the back button (shown with a list icon) switches to
					// the full list.
					new ShowLista().execute();
					
				}
			});
		
			
			m_layout_pagina.removeAllViews();
			
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			
			
			ArrayList<String> ArrayRetorno = new ArrayList<String>();
			
			// Abrir DB's
			DB_Empresa DBEmpresa = null;
			DB_Obras DBObras = null;
			Cursor C = null;
			
			if (m_DB_Name.trim().length() == 0){
				m_DB_Name = MainMod.DB_EmpresaName;
			}
			
			
			StringBuilder sb = new StringBuilder();
			sb.append(m_SQL_ShowAZ);
			sb.append(m_aditionalAndSQL);
			
			ArrayList<String> Params = new ArrayList<String>();
			
			if (m_filtroCodigo.trim().length()>0){
				sb.append(" and Codigo like ? ");
				Params.add("%" + m_filtroCodigo.trim() + "%");
				
			}
			if (m_filtroDescricao.trim().length()>0){
				sb.append(" and Descricao like ? ");
				Params.add("%" + m_filtroDescricao.trim() + "%");
			}
			
			
			sb.append(" Order by Descricao ");
			
			
			
			if (m_DB_Name.equals(MainMod.DB_EmpresaName)){
				DBEmpresa = new DB_Empresa(m_ctx, m_DB_Name);
				DBEmpresa.open();
				// Params may be empty, giving an empty argument array for a statement without
				// placeholders.
				C = DBEmpresa.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array(Params));
			}
			else
			if (m_DB_Name.equals(MainMod.DB_ObrasName)){
				DBObras = new DB_Obras(m_ctx, m_DB_Name);
				DBObras.open();
				C = DBObras.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array(Params));
			}
			
			if (C != null){
				while(C.moveToNext()){
					ArrayRetorno.add(C.getString(C.getColumnIndex("letra")));
				}
				C.close();
			}
			
			if (m_DB_Name.equals(MainMod.DB_EmpresaName)){
				DBEmpresa.close();
			}
			else
			if (m_DB_Name.equals(MainMod.DB_ObrasName)){
				DBObras.close();
			}
			
	
			return ArrayRetorno;
		}

		
		@Override
		protected void onPostExecute(ArrayList<String> result) {

			EFlowLayout efl = new EFlowLayout(m_ctx);
			
			VerticalScrollView va = new VerticalScrollView(m_ctx);
			va.addView(efl);
			
			m_layout_pagina.addView(va);

			Button b;
			
			// Each result becomes a button whose text is sent to ShowAAZZ as the chosen letter.
			for (String s : result) {

				b = new Button(m_ctx);
				
				if (m_bigscr){
					b.setHeight(MainMod.BAZ_HeightBig);
					b.setWidth(MainMod.BAZ_WidthBig);
					b.setText(s);
					b.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}
				else
				{
					b.setHeight(MainMod.BAZ_Height);
					b.setWidth(MainMod.BAZ_Width);					
					b.setText(s);
				}
				
				
				
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button b1;
						b1 = (Button) v;					
						new ShowAAZZ().execute(b1.getText().toString());						
					}
				});
				
				efl.addView(b);
				
				
				
			}
			
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}

	}
	
	
	
	/**
	 * Shows the two-letter prefixes for a chosen letter. It does not call PrepareDialog; it reuses
	 * the dialog already open from ShowAZ and only swaps the page and back button.
	 */
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {
		
		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AAZZ";
			
			butAZ.setVisibility(View.GONE);
			
			butFiltros.setVisibility(View.GONE);
			
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}
			else
			{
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
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> ArrayRetorno = new ArrayList<String>();
			
			StringBuilder sb = new StringBuilder();
			sb.append(m_SQL_ShowAAZZ);
			sb.append(m_aditionalAndSQL);
			ArrayList<String> filtrosParams = new ArrayList<String>();
			// Binds the LIKE ? in m_SQL_ShowAAZZ, which comes before the extra condition and
			// filter placeholders. For example, "B" becomes "B%".
			filtrosParams.add(params[0] + "%");
			
			if (m_filtroCodigo.trim().length()>0){
				sb.append(" and Codigo like ? ");
				filtrosParams.add("%" + m_filtroCodigo.trim() + "%");
				
			}
			if (m_filtroDescricao.trim().length()>0){
				sb.append(" and Descricao like ? ");
				filtrosParams.add("%" + m_filtroDescricao.trim() + "%");
			}
			
			
			
			sb.append(" Order by Descricao ");
			// The chosen single letter is listed first, so the user can list every row with that
			// initial; ShowLista then compares a one-character substring.
			ArrayRetorno.add(params[0]);
			
		
			// Abrir DB's
			DB_Empresa DBEmpresa = null;
			DB_Obras DBObras = null;
			Cursor C = null;
			
			
			// Defaults to the company database and writes it back, as in ShowAZ.
			if (m_DB_Name.trim().length() == 0){
				m_DB_Name = MainMod.DB_EmpresaName;
			}
			
			
			
			if (m_DB_Name.equals(MainMod.DB_EmpresaName)){
				DBEmpresa = new DB_Empresa(m_ctx, m_DB_Name);
				DBEmpresa.open();
				C = DBEmpresa.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array(filtrosParams));
			}
			else
			if (m_DB_Name.equals(MainMod.DB_ObrasName)){
				DBObras = new DB_Obras(m_ctx, m_DB_Name);
				DBObras.open();
				C = DBObras.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array(filtrosParams));
			}
			
			if (C != null){
				while(C.moveToNext()){
					ArrayRetorno.add(C.getString(C.getColumnIndex("letra")));
				}
				C.close();
			}
			
			if (m_DB_Name.equals(MainMod.DB_EmpresaName)){
				DBEmpresa.close();
			}
			else
			if (m_DB_Name.equals(MainMod.DB_ObrasName)){
				DBObras.close();
			}
			
			
			return ArrayRetorno;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			EFlowLayout efl = new EFlowLayout(m_ctx);
			
			VerticalScrollView va = new VerticalScrollView(m_ctx);
			va.addView(efl);
			
			
			m_layout_pagina.addView(va);

		
			Button b;
			for (String s : result) {

				b = new Button(m_ctx);
								
				if (m_bigscr){
					b.setHeight(MainMod.BAZ_HeightBig);
					b.setWidth(MainMod.BAZ_WidthBig);
					b.setText(s);
					b.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}
				else
				{
					b.setHeight(MainMod.BAZ_Height);
					b.setWidth(MainMod.BAZ_Width);					
					b.setText(s);
				}
				
								
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button b1;
						b1 = (Button) v;					
						// The button text, one or two characters, becomes ShowLista's prefix
						// filter.
						new ShowLista().execute(b1.getText().toString());								
					}
				});
				
				efl.addView(b);
				
			}
			
			// The dialog is already showing from the letter page, so only the progress dialog is
			// dismissed.
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
		
	}
	
	
	
	

}
