/*
 * Provides a field for picking one work (an Obras row), shown as a title button plus a clear
 * button, with the search run inside a Dialog. Opening the dialog starts either a letter index
 * (ShowAZ) or the full list (ShowLista), depending on the flag given to _Init. A letter leads to
 * ShowAAZZ, which offers three-character prefixes, and a prefix leads to ShowLista filtered by
 * that prefix. ShowFiltros edits the number and description filters, which stay in fields between
 * openings. Every view task rebuilds the dialog content, uses m_show to remember which view to
 * return to, and sends the chosen CTabObras, or a blank one on clear or close, to the onClicou
 * listener. _Init must run before any other public method, because it creates the buttons and sets
 * thisInstance.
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
import android.util.Log;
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

public class CTabPesqObras extends RelativeLayout {
		
	/**
	 * PrepareDialog casts this context to Activity, so it must be an Activity whenever the dialog
	 * is opened.
	 */
	private Context m_ctx;
		
	//useful resources
	CTabPesqObras thisInstance;
	/**
	 * A new Dialog is created on each opening, and every view task then replaces its content
	 * through PrepareDialog.
	 */
	Dialog m_dialog;
	/**
	 * Only ShowAZ and ShowAAZZ show this; each dismisses it in its onPostExecute once its buttons
	 * are built.
	 */
	private ProgressDialog m_progress_dialog;
		
	//layout resources
	int layout_res_base=0;
	/**
	 * These ids are assigned again, with the same values, in _Init.
	 */
	int layout_listview=R.id.ctab_lvwtabela;
	int layout_butBack=R.id.ctab_back;
	int layout_butAZ=R.id.ctab_az;
	int layout_butFiltros=R.id.ctab_filtros;
	int layout_butClose=R.id.ctab_close;
	int layout_Pagina=R.id.ctab_lo_pagina;
	
	//controls
	EButton butTitulo;
	EButton butClear;
	ImageButton butBack;
	ImageButton butAZ;
	ImageButton butFiltros;
	ImageButton butClose;
	LinearLayout m_layout_pagina;
	LinearLayout m_layout_cabpagina;
	ListViewManager m_listview;
	
	//global vars
	String m_initialText="Obra - Clique para selecionar";
	String m_Titulo="Seleção de Obra";
	/**
	 * Null means no work is selected; _getConteudo and _isVazio treat that as an empty selection.
	 */
	CTabObras m_Selecionado;
	/**
	 * The trailing space lets the extra conditions and the Order by clause be appended directly.
	 */
	String m_SQL_ShowLista="Select NumRegisto,NumObra,Descricao from Obras Where NumRegisto>0 ";
	String m_Order_ShowLista="Order by NumObra";
	String m_SQL_ShowAZ="Select distinct upper(substr(Descricao,1,1)) as letra from Obras Where NumRegisto>0 ";
	/**
	 * The only placeholder here is the prefix pattern, so its value must be the first entry in the
	 * bind list ShowAAZZ builds.
	 */
	String m_SQL_ShowAAZZ="Select distinct upper(substr(Descricao,1,3)) as letra from Obras Where NumRegisto>0 and Upper(Descricao) like ?";
	/**
	 * This is inserted verbatim into every query and gets no bind values, so it must not contain ?
	 * placeholders.
	 */
	String m_aditionalAndSQL="";
	String m_filtroNumObra="";
	String m_filtroDescricao="";
	String m_Cliente="";
	/**
	 * Holds "LISTA", "AZ" or "AAZZ" for the current view; the filter screen's back and search
	 * buttons read it to reopen the view it came from.
	 */
	String m_show="";
	int m_height=50;
	boolean m_bigscr=true;
	private boolean m_inicialletras=false;
	private String mDBName="";
	
	//listener
	private onClicouListener onClicou=null;	
	/**
	 * Receives the selected CTabObras, or a newly constructed one when the field is cleared or the
	 * dialog is closed.
	 */
	public interface onClicouListener{
		public void onClicou(CTabObras p_CTabObras);
	}
	public void setOnClicouListener(onClicouListener listener){
		onClicou=listener;
	}
		
	//standard constructors
	public CTabPesqObras(Context context) {
		// Neither constructor builds the buttons, so _Init must be called before the control is
		// used.
		super(context);
		m_ctx=context;
		
		//executa as acções de desenho
		DesignView();
	
	}
	public CTabPesqObras(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
		
		//executa as acções de desenho
		DesignView();
	}
	
	//Design the view
	private void DesignView(){
		// In the layout editor only a placeholder button labelled with the id and tag is drawn.
		if (this.isInEditMode()){
			//design mode code here
			Button myButton = new Button(m_ctx);
			myButton.setText("CTabPesqObras "+this.getId()+" "+getTag());
			this.addView(myButton,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}
		
	//public methods
	public void _setInicialText(String Initialtext){
		// This goes through _Clear, so it also drops the selection and notifies the listener;
		// _Init must have run first.
		m_initialText=Initialtext;
		_Clear();
	}
	/**
	 * This needs _Init to have run, because butTitulo, butClear and thisInstance are only assigned
	 * there.
	 */
	public void _Clear(){
		m_Selecionado=null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if (thisInstance.onClicou!=null){
			CTabObras vazio=new CTabObras();
			thisInstance.onClicou.onClicou(vazio);
		}
	}
	/**
	 * When enabling, the clear button is enabled again only if there is a selection, so an empty
	 * field never gets an active eraser.
	 */
	@Override
	public void setEnabled(boolean enabled){
		if (enabled){
			if (m_Selecionado!=null){
				butClear.setEnabled(enabled);
			}
		}else{
			//obrigatóriamente incondicional para tintar o botão!!
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}
			
	/**
	 * With no selection this checks the NumObra of a freshly constructed CTabObras returned by
	 * _getConteudo.
	 */
	public boolean _isVazio(){
		return (_getConteudo().NumObra.trim().length()==0);
	}
	/**
	 * A new object is returned when nothing is selected, so callers never get null.
	 */
	public CTabObras _getConteudo(){
		CTabObras result;
		if (m_Selecionado==null){
			result=new CTabObras();
		}else{
			result=m_Selecionado;
		}
		return result;
	}
	/**
	 * This reloads the current work from the database by NumObra. If the work is gone it clears
	 * the field; otherwise it replaces the selection with the fresh copy and lets the clear button
	 * follow the title button's enabled state.
	 */
	public void _performValidate(){
		if (m_Selecionado==null || m_Selecionado.NumObra.trim().length()==0){
			_Clear();
		}else{
			CTabObras m_aux=new CTabObras();
			if (m_aux.LoadDB(m_ctx, m_Selecionado.NumObra,this.mDBName)==false){
				_Clear();
			}else{
				ShowSelecionado(m_aux);
				m_Selecionado=m_aux;
				butClear.setEnabled(butTitulo.isEnabled());
			}
		}
	}
	/**
	 * A blank number is ignored and leaves the current state as it is. An unknown number only
	 * writes a message on the title and disables clear; m_Selecionado keeps its previous value.
	 * p_NumObra must not be null, because it is trimmed first.
	 */
	public void _setConteudo(String p_NumObra){
		if (p_NumObra.trim().length()==0){
			return;
		}
		//verifica se existe na base de dados
		CTabObras conteudo=new CTabObras();
		if (conteudo.LoadDB(m_ctx, p_NumObra, this.mDBName)==false){
			butClear.setEnabled(false);
			butTitulo.setText("A Obra ("+p_NumObra+") não foi encontrada!");
			return;
		}
		ShowSelecionado(conteudo);
		this.m_Selecionado=conteudo;
		butClear.setEnabled(butTitulo.isEnabled());
		return;
	}
	/**
	 * Spaces are added on both sides so the fragment can be placed between the base WHERE clause
	 * and the filter conditions.
	 */
	public void _setAdditionalAndSQL(String sql){
		this.m_aditionalAndSQL=" "+sql+" ";
	}
	
	/**
	 * Same steps as the title button's click handler, so the search can be opened from code.
	 */
	public void _ShowPesquisa(){
		m_dialog=new Dialog(m_ctx);
		WriteTitulo();
		//a m_progress_dialog será o meu controlo de abertura e fecho do form!
		m_progress_dialog=new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		//corre a inicialização consoante a definição
		if (this.m_inicialletras){
			new ShowAZ().execute();
		}else{
			new ShowLista().execute();
		}
	}
	
	//methods inits
	public void _Init(Context context,boolean p_inicialletras,String p_Cliente) {
		// Uses MainMod.DB_EmpresaName as the database.
		_Init(context, p_inicialletras, p_Cliente,MainMod.DB_EmpresaName);
	}
	/**
	 * Saves the options and database name, chooses the dialog layout by screen size, then builds
	 * the title and clear buttons inside this RelativeLayout.
	 */
	public void _Init(Context context,boolean p_inicialletras,String p_Cliente,String p_dbname) {
		//guarda instancias!
		m_inicialletras=p_inicialletras;
		m_ctx=context;
		thisInstance=this;
		
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		//cliente filtro
		m_Cliente=p_Cliente;
		mDBName=p_dbname;
		// Large displays get the ctab_tab layout; the rest get ctab.
		if (m_bigscr){
			layout_res_base=R.layout.ctab_tab;
		}else{
			layout_res_base=R.layout.ctab;
		}
		layout_listview=R.id.ctab_lvwtabela;
		layout_butBack=R.id.ctab_back;
		layout_butAZ=R.id.ctab_az;
		layout_butFiltros=R.id.ctab_filtros;
		layout_butClose=R.id.ctab_close;
		layout_Pagina=R.id.ctab_lo_pagina;
		
		//inicializar o componente
		setGravity(Gravity.CENTER_VERTICAL);
		// Ids from VID let the RelativeLayout rules below refer to the buttons.
		ViewID VID=new ViewID();
		//botão de texto
		butTitulo=new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if (m_bigscr){
			butTitulo.setTextSize(22.0F);
		}else{
			butTitulo.setTextSize(14.0F);
		}
		butTitulo.setId(VID.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo,lp);
		
		//botão de limpar
		butClear=new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(VID.getUniqueId());
		RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear,param);
		// Clear stays disabled until a work is selected.
		butClear.setEnabled(false);
		//set layout params para o botão de TEXTO
		lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The title's final params can only be set after butClear has an id, because they place
		// the title to the left of the clear button.
		lp.addRule(RelativeLayout.LEFT_OF,butClear.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(lp);
		
		//listener do botão TITULO
		butTitulo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click builds a new dialog and starts the view chosen by m_inicialletras.
				m_dialog=new Dialog(m_ctx);
				WriteTitulo();
				//a m_progress_dialog será o meu controlo de abertura e fecho do form!
				m_progress_dialog=new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				//corre a inicialização consoante a definição
				if (m_inicialletras){
					new ShowAZ().execute();
				}else{
					new ShowLista().execute();
				}
			}
		});
		//listener do botão CLEAR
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
		
	private void ShowSelecionado(CTabObras selecionado){
		String str=selecionado.NumObra+" - "+selecionado.Descricao;
		butTitulo.setText(str);
	}
	
	//TASK 1 InitDialog
	private void PrepareDialog(){
		// setContentView rebuilds every child view, so listeners set by an earlier view are lost;
		// each task binds its own listeners again after this call.
		m_dialog.setContentView(layout_res_base);
		Activity myactivity=((Activity)m_ctx);
		TextView tv = (TextView) (m_dialog.findViewById(android.R.id.title));
        if (tv != null) 
        {
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(25);
        }
		//set new size of dialog
		Rect rect = new Rect();
		Window window = myactivity.getWindow();
		window.getDecorView().getDrawingRect(rect);
		WindowManager.LayoutParams lp=m_dialog.getWindow().getAttributes();
		// The size is a share of the activity's decor rect. For a 1280x800 rect, a large screen
		// gets 1152x560 and a small screen gets 1280x760.
		if (m_bigscr){
			lp.height=(int)(rect.height()*0.70F);
			lp.width=(int)(rect.width()*0.90F);
		}else{
			lp.height=(int)(rect.height()*0.95F);
			lp.width=(int)(rect.width()*1.00F);
		}
		m_dialog.getWindow().setAttributes(lp);
		
		m_layout_pagina=(LinearLayout)m_dialog.findViewById(layout_Pagina);
		butBack=(ImageButton)m_dialog.findViewById(layout_butBack);
		// Back is hidden by default; ShowAZ, ShowAAZZ and ShowFiltros show it with their own icon
		// and action.
		butBack.setVisibility(View.GONE);
		m_listview=(ListViewManager)m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(18);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		// Two columns are added, number and description, and rows are keyed by NumRegisto.
		ListViewColumn lvc=new ListViewColumn("NumObra","Número",120,0,0,"",0);
		lvc.paddingLeft=10;
		m_listview._addColumn(lvc);
		lvc=new ListViewColumn("Descricao","Descrição",530,0,0,"",0);
		m_listview._addColumn(lvc);
		m_listview._setDbName(this.mDBName);
		m_listview._setSQLStatement(m_SQL_ShowLista);
		// ShowLista.doInBackground replaces these bind values with its own before the list is
		// loaded.
		String[] wherepars={m_Cliente};
		m_listview._setSQLWherePars(wherepars);
		m_listview._setSorted(true);
		m_listview._setSortkey("NumObra");
		m_listview._setFieldForRecordID("NumRegisto");
		
		butClose=(ImageButton)m_dialog.findViewById(layout_butClose);
		butAZ=(ImageButton)m_dialog.findViewById(layout_butAZ);
		butFiltros=(ImageButton)m_dialog.findViewById(layout_butFiltros);
		// The funnel icon with preferences marks that a number or description filter is active.
		butFiltros.setVisibility(View.VISIBLE);
		if (m_bigscr){
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			}else{
				butFiltros.setImageResource(R.drawable.funnel_128);
			}
		}else{
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			}else{
				butFiltros.setImageResource(R.drawable.funnel_64);
			}
		}
		
		//listenner do botao FILTROS
		butFiltros.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShowFiltros().execute();
			}
		});
		//listenner do botão FECHAR
		butClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing sends a blank CTabObras to the listener but leaves m_Selecionado and the
				// title unchanged.
				if (thisInstance.onClicou!=null){
					CTabObras vazio=new CTabObras();
					thisInstance.onClicou.onClicou(vazio);
				}
				m_dialog.dismiss();
			}
		});
	}
	
	private boolean TemFiltros(){
		// True when either filter has any text besides spaces.
		String str=m_filtroNumObra.trim()+m_filtroDescricao.trim();
		return (str.trim().length()>0);
	}
	
	//TASK1 - ShowLista
	private class ShowLista extends AsyncTask<String, String, String>{
		
		/**
		 * Marks the view as LISTA, rebuilds the dialog content and binds the list's row click and
		 * the A–Z button.
		 */
		@Override
		protected void onPreExecute() {
			m_show="LISTA";
			PrepareDialog();
		
			//eventos
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				@Override
				public void onListClick(int position, long id) {
					// The row's NumObra is loaded again from the database, set as the selection,
					// shown on the title and passed to the listener before the dialog closes.
					String Cod=m_listview._getStringColumnValue(position, "NumObra");
					CTabObras cont=new CTabObras();
					cont.LoadDB(m_ctx, Cod,mDBName);
					m_Selecionado=cont;
					ShowSelecionado(m_Selecionado);
					// Clear is enabled here without checking whether the title button is enabled.
					butClear.setEnabled(true);
					if (thisInstance.onClicou!=null){
						thisInstance.onClicou.onClicou(m_Selecionado);
					}
					m_dialog.dismiss();
				}
			});
		
			//ao clicar botao AZ
			butAZ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new ShowAZ().execute();	
				}
			});
		
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// When execute() is called with no arguments, params is empty, the index throws, and
			// letra stays "", so no prefix condition is added.
			String letra="";
			try{
				letra=params[0];
			}catch(Exception ex){
				//Nao foi passado parametro pois vem de click! ok!				
			}
			StringBuilder myquery=new StringBuilder();
			ArrayList<String> lstaux=new ArrayList<String>();
			myquery.append(m_SQL_ShowLista);
			myquery.append(m_aditionalAndSQL);
			// Placeholders and bind values are appended in the same order. For example, filter
			// description "ponte", client "C1" and prefix "AB" give "... and Descricao like ? and
			// Cliente=? and upper(substr(Descricao,1,2))=? Order by NumObra" with values
			// ["%ponte%","C1","AB"].
			if (m_filtroNumObra.trim().length()>0){
				myquery.append(" and NumObra like ? ");
				lstaux.add("%"+m_filtroNumObra.trim()+"%");
			}
			if (m_filtroDescricao.trim().length()>0){
				myquery.append(" and Descricao like ? ");
				lstaux.add("%"+m_filtroDescricao.trim()+"%");
			}
			if (m_Cliente.trim().length()>0){
				myquery.append(" and Cliente=?");
				lstaux.add(m_Cliente);
			}
			if (letra.trim().length()>0){
				// The prefix length decides how many characters are compared, so both a one-letter
				// and a three-letter prefix work.
				myquery.append(" and upper(substr(Descricao,1,"+letra.length()+"))=?");
				lstaux.add(letra);
			}
			myquery.append(" ").append(m_Order_ShowLista);
			// With no conditions, null is passed so the query has no bind values.
			if (lstaux.size()>0){
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(lstaux));
			}else{
				m_listview._setSQLWherePars(null);
			}
			return myquery.toString();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is only shown, with its title set again, when the list reports that
			// loading has finished.
			m_listview._setSQLStatement(result);
			m_listview._Load();
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int records) {
					m_dialog.show();
					WriteTitulo();
				}
			});
			super.onPostExecute(result);
		}
	}
	//TASK2 - ShowFiltros
	private class ShowFiltros extends AsyncTask<Void, Void, Void>{
		
		/**
		 * These text boxes hold the filter values until the search button copies them into the
		 * fields.
		 */
		ETextBox txtNumObra;
		ETextBox txtDescricao;
		
		@Override
		protected void onPreExecute() {
			// The page is cleared here and again after PrepareDialog, because PrepareDialog swaps
			// the content view.
			m_layout_pagina.removeAllViews();
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			int mysize=0;
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				mysize=20;
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				mysize=15;
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The filter button is hidden in the AAZZ view, so m_show is AZ or LISTA when
					// this screen is open.
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if(m_show.equals("LISTA")){
						new ShowLista().execute();
					}
				}
			});
			LinearLayout lo = new LinearLayout(m_ctx);
			lo.setOrientation(LinearLayout.VERTICAL);
			lo.setGravity(Gravity.CENTER_VERTICAL);
			lo.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			ScrollView sv = new ScrollView(m_ctx);
			sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			m_layout_pagina.removeAllViews();
			TextView txt = new TextView(m_ctx);
			txt.setText("Código:");
			txt.setTextSize(mysize);
			lo.addView(txt);
			txtNumObra=new ETextBox(m_ctx);
			txtNumObra.setText(m_filtroNumObra);
			txtNumObra.setSingleLine(true);
			lo.addView(txtNumObra);
			txt = new TextView(m_ctx);
			txt.setText("Descrição:");
			txt.setTextSize(mysize);
			lo.addView(txt);
			txtDescricao=new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lo.addView(txtDescricao);
			txt = new TextView(m_ctx);
			txt.setText(" ");
			txt.setTextSize(mysize);
			lo.addView(txt);
			ImageButton btn = new ImageButton(m_ctx);
			if (m_bigscr){
				btn.setImageResource(R.drawable.lupa_128);
			}else{
				btn.setImageResource(R.drawable.lupa_64);
			}
			lo.addView(btn);
			sv.addView(lo);
			m_layout_pagina.addView(sv);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Filters are saved only when search is pressed; going back discards any
					// edits.
					m_filtroNumObra=txtNumObra.getText().toString();
					m_filtroDescricao=txtDescricao.getText().toString();
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if(m_show.equals("LISTA")){
						new ShowLista().execute();
					}
				}
			});
			super.onPreExecute();
		}
		
		/**
		 * All the work of this task is done on the UI thread in onPreExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
	
	//TASK3 - ShowAZ
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>>{

		/**
		 * Shows the progress dialog, rebuilds the content and turns Back into a list button that
		 * switches to ShowLista.
		 */
		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show="AZ";
			//Por acção
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
	
			butBack=(ImageButton)m_dialog.findViewById(layout_butBack);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.list_128);
			}else{
				butBack.setImageResource(R.drawable.list_64);
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ShowLista().execute();
				}
			});
			m_layout_pagina.removeAllViews();
			
			super.onPreExecute();
		}
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			
			//trata dos clientes
			ArrayList<String> lst=new ArrayList<String>();
			// Bind values must follow the order of the placeholders: client first, then number,
			// then description.
			ArrayList<String> lstaux=new ArrayList<String>();
			StringBuilder query=new StringBuilder();
			query.append(m_SQL_ShowAZ);
			if (m_Cliente.trim().length()>0){
				query.append(" and Cliente=?");
			}
			query.append(m_aditionalAndSQL);
			if (m_Cliente.trim().length()>0){
				lstaux.add(m_Cliente);
			}
			if (m_filtroNumObra.trim().length()>0){
				query.append(" and NumObra like ? ");
				lstaux.add("%"+m_filtroNumObra.trim()+"%");
			}
			if (m_filtroDescricao.trim().length()>0){
				query.append(" and Descricao like ? ");
				lstaux.add("%"+m_filtroDescricao.trim()+"%");
			}
			query.append(" Order by Descricao ");
			DB_Empresa database=null;
			DB_Eventos database2=null;
			Cursor c=null;
			try{
				// The Eventos database class is used when the name equals MainMod.DB_EventosName;
				// any other name is opened with DB_Empresa.
				if (mDBName.equals(MainMod.DB_EventosName)){
					database2=new DB_Eventos(m_ctx,mDBName);
					database2.open();
					c=database2.Database().rawQuery(query.toString(),Funcoes.stringarray_ArrayList2Array(lstaux));
				}else{
					database=new DB_Empresa(m_ctx,mDBName);
					database.open();
					c=database.Database().rawQuery(query.toString(),Funcoes.stringarray_ArrayList2Array(lstaux));
				}
				if (c!=null){
					while (c.moveToNext()) {
						lst.add(c.getString(c.getColumnIndex("letra")));
					}
					c.close();
				}
			}catch(Exception ex){
				// On a failure the error is logged and the letters read so far, possibly none, are
				// returned.
				Log.e("SQLException",ex.getMessage(),ex);
			}
			finally{
				// Whichever database was opened is closed, whether or not the query succeeded.
				if (database!=null){
					database.close();
				}
				if (database2!=null){
					database2.close();
				}
			}
			return lst;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// One button per letter is placed in a flow layout, and each button starts ShowAAZZ
			// with its own text.
			EFlowLayout efl=new EFlowLayout(m_ctx);
			m_layout_pagina.addView(efl);
			for (String letra : result) {
				Button btn = new Button(m_ctx);
				if (m_bigscr){
					btn.setHeight(MainMod.BAZ_HeightBig);
					btn.setWidth(MainMod.BAZ_WidthBig);
					btn.setText(letra);
					btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{
					btn.setHeight(MainMod.BAZ_Height);
					btn.setWidth(MainMod.BAZ_Width);
					btn.setText(letra);	
				}
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button aux = (Button) v;
						new ShowAAZZ().execute(aux.getText().toString());
					}
				});
				(efl).addView(btn);
			}
			// The dialog is shown only now, after the letter buttons exist, and then the progress
			// dialog is closed.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
		
	}
	
	//TASK4 - ShowAAZZ
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>>{

		/**
		 * This task does not call PrepareDialog; it reuses the dialog content left by ShowAZ and
		 * only empties the page area.
		 */
		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show="AAZZ";
			//Por acção
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else{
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
			//trata dos clientes
			ArrayList<String> lst=new ArrayList<String>();
			// Bind order follows the query: the letter pattern for the base placeholder, then
			// client, number and description.
			ArrayList<String> lstaux=new ArrayList<String>();
			StringBuilder where=new StringBuilder();
			where.append(m_SQL_ShowAAZZ);
			if (m_Cliente.trim().length()>0){
				where.append(" and Cliente=? ");
			}
			where.append(m_aditionalAndSQL);
			//Trata do parse Letra
			lstaux.add(params[0]+"%");
			if (m_Cliente.trim().length()>0){
				lstaux.add(m_Cliente);
			}
			if (m_filtroNumObra.trim().length()>0){
				where.append(" and NumObra like ? ");
				lstaux.add("%"+m_filtroNumObra.trim()+"%");
			}
			if (m_filtroDescricao.trim().length()>0){
				where.append(" and Descricao like ? ");
				lstaux.add("%"+m_filtroDescricao.trim()+"%");
			}
			where.append(" Order by Descricao ");
			// The letter itself is the first button. For letter "A" with prefixes "ABC" and "ARM",
			// the buttons are "A", "ABC" and "ARM", and "A" lists every work starting with A.
			lst.add(params[0]);
			
			DB_Empresa database=null;
			DB_Eventos database2=null;
			Cursor c=null;
			// The database is chosen by name in the same way as in ShowAZ.
			if (mDBName.equals(MainMod.DB_EventosName)){
				database2=new DB_Eventos(m_ctx,mDBName);
				database2.open();
				c=database2.Database().rawQuery(where.toString(),Funcoes.stringarray_ArrayList2Array(lstaux));
			}else{
				database=new DB_Empresa(m_ctx,mDBName);
				database.open();
				c=database.Database().rawQuery(where.toString(),Funcoes.stringarray_ArrayList2Array(lstaux));
			}
			if (c!=null){
				while (c.moveToNext()) {
					lst.add(c.getString(c.getColumnIndex("letra")));
				}
				c.close();
			}
			if (database!=null){
				database.close();
			}
			if (database2!=null){
				database2.close();
			}
			return lst;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// The prefixes are wrapped in a ScrollView because there can be more of them than fit
			// on the page.
			ScrollView sv=new ScrollView(m_ctx);
			sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			m_layout_pagina.addView(sv);
			EFlowLayout efl=new EFlowLayout(m_ctx);
			efl.setVerticalScrollBarEnabled(true);
			sv.addView(efl);
			for (String letra : result) {
				Button btn = new Button(m_ctx);
				if (m_bigscr){
					btn.setHeight(MainMod.BAZ_HeightBig);
					btn.setWidth(MainMod.BAZ_WidthBig);
					btn.setText(letra);
					btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{	
					btn.setHeight(MainMod.BAZ_Height);
					btn.setWidth(MainMod.BAZ_Width);
					btn.setText(letra);
				}
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button aux = (Button) v;
						// The button text becomes ShowLista's prefix, which it compares with the
						// same number of leading characters of Descricao in upper case.
						new ShowLista().execute(aux.getText().toString());
					}
				});
				efl.addView(btn);
			}
			// There is no show call because the dialog is already visible from the ShowAZ view
			// that started this task.
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
		
	}
}
