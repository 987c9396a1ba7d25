/*
 * Lets the user pick a VAT rate (a CTabIva row) from the company database and shows the choice on
 * a button. _Init must run before anything else: it builds a title button and an eraser button,
 * and tapping the title opens a Dialog. Four AsyncTask screens fill that dialog: ShowLista shows a
 * grid of rates, ShowAZ shows first-letter buttons, ShowAAZZ shows two-letter buttons and
 * ShowFiltros shows a code/description filter form. The screens share m_dialog, m_layout_pagina,
 * the filter strings and m_show, which records the current screen so the filter and back buttons
 * can return to it. A choice is kept in m_Selecionado, written on the title button and reported
 * through onClicouListener.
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

public class CTabPesqIva extends RelativeLayout {
	/**
	 * Stays 0 until _Init picks the ctab_tab or ctab layout by screen size; PrepareDialog uses it
	 * as the dialog content, so _Init must run before any dialog opens.
	 */
	int layout_res_base=0;
	int layout_listview=R.id.ctab_lvwtabela;
	private Context m_ctx;
	/**
	 * View ids looked up inside the dialog layout by PrepareDialog; _Init assigns the same values
	 * again.
	 */
	int layout_butBack=R.id.ctab_back, layout_butAZ=R.id.ctab_az, layout_butFiltros=R.id.ctab_filtros, layout_butClose=R.id.ctab_close,layout_Pagina=R.id.ctab_lo_pagina;
	EButton butTitulo, butClear;
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	ImageButton butBack, butAZ, butFiltros, butClose;
	ListViewManager m_listview;
	String m_initialText="Taxa de Iva - Clique para selecionar";
	Dialog m_dialog;
	String m_Titulo="Seleção de Taxa de Iva";
	/**
	 * The chosen rate, or null when nothing is chosen; _getConteudo substitutes a new CTabIva for
	 * null.
	 */
	CTabIva m_Selecionado;
	/**
	 * Base grid query: only rows with NumRegisto>0 whose situation has Movimenta=1. Mola is a
	 * constant empty column that feeds the narrow last grid column. ShowLista appends "and"
	 * clauses, then the order and the limit, so this text must end inside the WHERE clause.
	 */
	String m_SQL_ShowLista="Select '' as Mola, TabIva.NumRegisto, TabIva.Codigo, TabIva.Descricao, TabIva.Taxa from TabIva  Left Outer Join TabSituacao on TabSituacao.Codigo=TabIva.Situacao  Where TabIva.NumRegisto>0 and TabSituacao.Movimenta=1";
	String m_Order_ShowLista="Order by TabIva.Descricao";
	/**
	 * Distinct uppercased first letters of the descriptions, under the same row conditions, used
	 * for the letter buttons.
	 */
	String m_SQL_ShowAZ="Select distinct upper(substr(TabIva.descricao,1,1)) as letra from TabIva Left Outer Join TabSituacao on TabSituacao.Codigo=TabIva.Situacao Where TabIva.NumRegisto>0 and TabSituacao.Movimenta=1 ";
	/**
	 * Same as above with two letters, further restricted by a LIKE placeholder that ShowAAZZ binds
	 * to the chosen letter followed by "%".
	 */
	String m_SQL_ShowAAZZ="Select distinct upper(substr(TabIva.descricao,1,2)) as letra from TabIva Left Outer Join TabSituacao on TabSituacao.Codigo=TabIva.Situacao Where Upper(TabIva.descricao) like ? and TabIva.NumRegisto>0 and TabSituacao.Movimenta=1";
	/**
	 * Appended verbatim right after the base WHERE conditions of every query built here.
	 */
	String m_aditionalAndSQL="";
	String m_filtroCodigo="";
	String m_filtroDescricao="";
	/**
	 * Name of the current screen: "LISTA", "AZ" or "AAZZ"; the ShowFiltros handlers branch on it.
	 */
	String m_show="";
	int m_height=75;
	boolean m_bigscr=true;
	CTabPesqIva thisInstance;
	private ProgressDialog m_progress_dialog;
	/**
	 * When true the dialog opens on the first-letter screen instead of the full grid.
	 */
	private boolean m_inicialletras=false;
	private onClicouListener onClicou=null;
	/**
	 * Receives the chosen rate, or a new empty CTabIva when the choice is cleared or the dialog is
	 * closed without choosing.
	 */
	public interface onClicouListener
	{
		 public void onClicou(CTabIva ctabiva);
	}
	public void setOnClicouListener(onClicouListener l)
	{
		onClicou = l;
	}
	
	

	/**
	 * Both constructors only add the editor placeholder; the working children are built later by
	 * _Init.
	 */
	public CTabPesqIva(Context context) {
		super(context);
		m_ctx=context;
		DesignView();
	}
	public CTabPesqIva(Context context, AttributeSet attrs) {
		super(context,attrs);
		m_ctx=context;
		DesignView();
	}
	/**
	 * Inside the layout editor this adds a labelled button so the control is visible; at run time
	 * it adds nothing.
	 */
	private void DesignView() {
		if (isInEditMode())
		{
			Button tv=new Button(m_ctx);
			tv.setText("CTabPesqIva "+this.getId()+" "+this.getTag());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(tv,params);
		}
	}
	/**
	 * Needs _Init to have run, because _Clear writes to butTitulo and butClear.
	 */
	public void _setInicialText(String initialText) {
		m_initialText=initialText;
		_Clear();
	}
	/**
	 * Drops the choice, restores the placeholder text, disables the eraser and tells the listener
	 * with an empty CTabIva so observers also see the deselection.
	 */
	public void _Clear()
	{
		m_Selecionado=null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if(onClicou!=null)
		{
			onClicou.onClicou(new CTabIva());
		}
	}
	@Override
	public void setEnabled(boolean enabled) {
		// Enabling turns the eraser on only when something is chosen; disabling always turns it
		// off.
		if(enabled==true)
		{
			if(m_Selecionado!=null)
			{
				butClear.setEnabled(enabled);
			}
		}else{
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	public boolean _isVazio()
	{
		return _getConteudo().Codigo.trim().length()==0;
	}
	public CTabIva _getConteudo()
	{
		if(m_Selecionado==null)
		{
			return new CTabIva();
		}
		return m_Selecionado;
	}
	/**
	 * Reloads the chosen rate by its code. A blank or unloadable code clears everything and
	 * notifies the listener; on success the title shows the fresh row and the eraser follows the
	 * title's enabled state, with no listener call.
	 */
	public void _performValidate() {
		if(m_Selecionado==null || m_Selecionado.Codigo.trim().length()==0)
		{
			_Clear();
		}else{
			CTabIva g=new CTabIva();
			if(g.LoadDB(m_ctx, m_Selecionado.Codigo)==false)
			{
				_Clear();
			}else{
				ShowSelecionado(g);
				m_Selecionado=g;
				butClear.setEnabled(butTitulo.isEnabled());
			}
		}
	}
	public void _setConteudo(String _Codigo)
	{
		// A blank code is ignored and leaves the current state untouched.
		if(_Codigo.trim().length()==0)
		{
			return;
		}
		CTabIva g=new CTabIva();
		// An unknown code leaves m_Selecionado unchanged but shows a not-found message and
		// disables the eraser; the listener is not called on either branch.
		if(g.LoadDB(m_ctx, _Codigo)==false)
		{
			butClear.setEnabled(false);
			butTitulo.setText("O Código ("+_Codigo+") não foi encontrado!");
		}else{
			ShowSelecionado(g);
			m_Selecionado=g;
			butClear.setEnabled(butTitulo.isEnabled());
		}
	}
	public void _setAdditionalAndSQL(String _Sql)
	{
		// The text is inserted right after "Movimenta=1", so it must begin with a connective such
		// as "and"; for example "and TabIva.Taxa>0" becomes " and TabIva.Taxa>0 ".
		m_aditionalAndSQL= " "+_Sql+" ";
	}
	/**
	 * Does the same as a tap on the title: a new Dialog and progress dialog each time, then the
	 * configured start screen.
	 */
	public void _ShowPesquisa() {
		m_dialog=new Dialog(m_ctx);
		WriteTitulo();
		m_progress_dialog=new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if(m_inicialletras==true)
		{
			new ShowAZ().execute();
		}else{
			new ShowLista().execute("");
		}
	}
	public void _Init(Context ctx,boolean inicio_letras) {
		m_inicialletras=inicio_letras;
		m_ctx=ctx;
		thisInstance=this;
		// A big display selects the tablet layout, larger text, larger icons and a smaller dialog
		// share of the window.
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		if(m_bigscr==true)
		{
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
		this.setGravity(Gravity.CENTER_VERTICAL);
		ViewID vid=new ViewID();
		butTitulo=new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(m_height);
		if(m_bigscr==true)
		{
			butTitulo.setTextSize(22);
		}else{
			butTitulo.setTextSize(14);
		}
		// The eraser needs a unique id so the LEFT_OF rule below can refer to it.
		butTitulo.setId(vid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams paramsTitulo = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsTitulo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo,paramsTitulo);
		butClear=new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(m_height);
		butClear.setId(vid.getUniqueId());
		LayoutParams paramsClear = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsClear.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsClear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear,paramsClear);
		butClear.setEnabled(false);
		// The title was first added across the full width; once the eraser exists its params are
		// replaced so it ends left of the eraser instead of under it.
		LayoutParams paramsTituloAfter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsTituloAfter.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		paramsTituloAfter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(paramsTituloAfter);
		butTitulo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_dialog=new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog=new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				if(m_inicialletras==true)
				{
					new ShowAZ().execute();
				}else{
					new ShowLista().execute("");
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
		String tit=m_Titulo;
		m_dialog.setTitle(tit);
	}
	private void ShowSelecionado(CTabIva sel) {
		butTitulo.setText(sel.Codigo+" - "+sel.Descricao);
	}
	/**
	 * Every screen that calls this resets the dialog content to a fresh copy of the layout, so the
	 * views, columns and listeners of the previous screen are rebuilt here. m_ctx must be an
	 * Activity, or the cast fails.
	 */
	private void PrepareDialog()
	{
		m_dialog.setContentView(layout_res_base);
		Activity activity=(Activity) m_ctx;
		// The dialog may have no title view, hence the null check.
		TextView txtTitulo= (TextView)m_dialog.findViewById(android.R.id.title);
		if(txtTitulo!=null)
		{
			txtTitulo.setGravity(Gravity.CENTER);
			txtTitulo.setTextSize(25);
		}
		Rect rect = new Rect(); 
		Window window = ((Activity)activity).getWindow();
		window.getDecorView().getDrawingRect(rect);
		WindowManager.LayoutParams mParams = m_dialog.getWindow().getAttributes();
		// Sizes are fractions of the activity's decor view: on a big display a 1000×1600 view
		// gives a 700-high, 1440-wide dialog; otherwise 95% of the height and the full width.
		if(m_bigscr==true)
		{
			mParams.height = (int) (0.7f * rect.height());
			mParams.width = (int) (0.9f * rect.width());
		}else{
			mParams.height = (int) (0.95f * rect.height());
			mParams.width = (int) (1.0f * rect.width());
		}
		m_dialog.getWindow().setAttributes(mParams);
		m_layout_pagina=((LinearLayout)m_dialog.findViewById(layout_Pagina));
		butBack=(ImageButton)m_dialog.findViewById(layout_butBack);
		// Back starts hidden; the letter and filter screens show it with their own handler.
		butBack.setVisibility(View.GONE);
		m_listview =(ListViewManager) m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		// Column keys match the column names of the query, and Codigo is read back by name when a
		// row is tapped.
		ListViewColumn lvcol=new  ListViewColumn("Codigo", "Código", 120, 0, 0,"", 0 );
		lvcol.paddingLeft=10;
		m_listview._addColumn(lvcol);
		m_listview._addColumn(new  ListViewColumn("Descricao", "Descrição", 320, 0, 0,"", 0 ));
		lvcol=new  ListViewColumn("Taxa", "Taxa", 150, 1, 2,"", 2,false,false);
		lvcol.paddingRight=10;
		m_listview._addColumn(lvcol);
		m_listview._addColumn(new  ListViewColumn("Mola", "", 20, 0, 0,"", 0,false,true ));
		m_listview._setDbName(MainMod.DB_EmpresaName);
		// Initial statement only; ShowLista replaces it with the filtered version in
		// onPostExecute.
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");
		
		butClose=(ImageButton)m_dialog.findViewById(layout_butClose);
		butAZ=(ImageButton)m_dialog.findViewById(layout_butAZ);
		butFiltros=(ImageButton)m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		// The funnel icon switches to its "preferences" variant whenever any filter text is set.
		if(m_bigscr==true)
		{
			if(TemFiltros()==true)
			{
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			}else{
				butFiltros.setImageResource(R.drawable.funnel_128);				
			}
		}else{
			if(TemFiltros()==true)
			{
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			}else{
				butFiltros.setImageResource(R.drawable.funnel_64);				
			}	
		}
		butFiltros.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				new ShowFiltros().execute();
			}
		});
		butClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Closing without choosing still notifies the listener with an empty rate, while
				// m_Selecionado and the title stay as they were.
				if(onClicou!=null)
				{
					onClicou.onClicou(new CTabIva());
				}
				m_dialog.dismiss();				
			}
		});
	}
	private boolean TemFiltros() {
		// True if either filter has non-blank text; for example "  " and "" give 0 + 0, which is
		// false.
		return m_filtroCodigo.trim().length() + 
				 m_filtroDescricao.trim().length() >0;
	}
	/**
	 * Grid screen. The argument is an uppercase description prefix, or "" for none; doInBackground
	 * only builds the SQL, and ListViewManager does the loading.
	 */
	private class ShowLista extends AsyncTask<String, String, String>
	{
		@Override
        protected void onPreExecute(){
			m_show="LISTA";
			PrepareDialog();
			// On a row tap: reload the rate by code (the LoadDB result is not checked here), store
			// and show it, enable the eraser, notify, and close.
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				
				@Override
				public void onListClick(int position, long id) {
					String cod=m_listview._getStringColumnValue(position, "Codigo");
					CTabIva sel= new CTabIva();
					sel.LoadDB(m_ctx, cod);
					m_Selecionado=sel;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					if(onClicou!=null)
					{
						onClicou.onClicou(m_Selecionado);
					}
					m_dialog.dismiss();
				}
			});
			butAZ.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ShowAZ().execute();					
				}
			});
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... value) {
			String ini="";
			// With no argument value[0] throws, and ini stays "".
			try{ ini=value[0]; }catch(Exception e){}
			ArrayList<String> alString=new ArrayList<String>();
			StringBuilder SQL= new StringBuilder();
			SQL.append(m_SQL_ShowLista);
			SQL.append(m_aditionalAndSQL);
			// Filters are substring matches bound as parameters: code "23" binds "%23%".
			if(m_filtroCodigo.trim().length()>0){
				SQL.append(" and TabIva.Codigo like ? ");
			alString.add("%"+m_filtroCodigo.trim()+"%");
			}
			if(m_filtroDescricao.trim().length()>0){
				SQL.append(" and Descricao like ? ");
			alString.add("%"+m_filtroDescricao.trim()+"%");
			}
			if(ini.trim().length()>0)
			{
				// A prefix from a letter button is compared with the uppercased leading substring
				// of the same length: "AB" adds upper(substr(descricao,1,2))=? and binds "AB".
				SQL.append(" and upper(substr(descricao,1,"+ini.length()+"))=?");
				alString.add(ini);
			}
			// The order and the row cap go last, after every "and" clause.
			SQL.append(" "+m_Order_ShowLista+" Limit "+MainMod.config_MaxRegGrelhas);
			if(alString.size()>0)
			{
				// Values are bound in the order their ? placeholders were appended; null means
				// none.
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(alString));
			}else{
				m_listview._setSQLWherePars(null);
			}
	        return SQL.toString();
		}
		@Override
        protected void onPostExecute(String SQL){
			m_listview._setSQLStatement(SQL);
	        m_listview._Load();
	        // The dialog is shown from the load-finished callback, not here.
	        m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				
				@Override
				public void onLoadFinished(int cursorCount) {
					m_dialog.show();
					WriteTitulo();
				}
			});
	        super.onPostExecute(SQL);
		}
	}
	/**
	 * First-letter screen: it shows the progress dialog, rebuilds the dialog, swaps the A–Z button
	 * for a back-to-list button and reads the letters on a worker thread.
	 */
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>>
	{
		@Override
        protected void onPreExecute(){
			m_progress_dialog.show();
			m_show="AZ";
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			butBack=(ImageButton)m_dialog.findViewById(layout_butBack);
			
			if(m_bigscr==true)
			{
				butBack.setImageResource(R.drawable.list_128);
			}else{
				butBack.setImageResource(R.drawable.list_64);
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new ShowLista().execute("");					
						}
					});
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}
		@Override
		protected ArrayList<String>  doInBackground(Void... unused) {
			
			ArrayList<String> alLetras=new ArrayList<String>();
			// Opens its own database connection and closes it after reading.
			DB_Empresa emp=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			emp.open();
			StringBuilder sql=new StringBuilder();
			sql.append(m_SQL_ShowAZ);
			sql.append(m_aditionalAndSQL);
			ArrayList<String> alString=new ArrayList<String>();
			if(m_filtroCodigo.trim().length()>0){
				sql.append(" and TabIva.Codigo like ? ");
			alString.add("%"+m_filtroCodigo.trim()+"%");
			}
			if(m_filtroDescricao.trim().length()>0){
				sql.append(" and Descricao like ? ");
			alString.add("%"+m_filtroDescricao.trim()+"%");
			}
			sql.append(" Order by Descricao ");
			// Only filter values are bound here; this query has no letter placeholder.
			Cursor cur=emp.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(alString));
			
			if(cur!=null)
			{
				while(cur.moveToNext())
				{
					String Letra=	cur.getString(cur.getColumnIndex("letra"));
					alLetras.add(Letra);
				}
				cur.close();
			}
			emp.close();
			return alLetras;
		}
		@Override
		protected void onPostExecute(ArrayList<String> aletras) {
			EFlowLayout  layout=new EFlowLayout(m_ctx);
			VerticalScrollView vscroll=new VerticalScrollView(m_ctx);
			vscroll.addView(layout);
			m_layout_pagina.addView(vscroll);
			// One button per letter in a scrolling flow layout; each tap opens the two-letter
			// screen for that letter.
			for(String letra:aletras)
			{
				Button but=new Button(m_ctx);
				if (m_bigscr==true)
				{
					but.setHeight(MainMod.BAZ_HeightBig);
					but.setWidth(MainMod.BAZ_WidthBig);
					but.setText(letra);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth(MainMod.BAZ_Width);
					but.setText(letra);
				}
				but.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Button but=(Button) v;
						new ShowAAZZ().execute(but.getText().toString());
					}
				});
				layout. addView(but);
			}
			// The dialog is shown only once the buttons are in place, and the progress dialog is
			// dismissed after it.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(aletras);
		}
	}
	/**
	 * Filter form screen; all work happens in onPreExecute and the background step does nothing.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void>
	{
		ETextBox txtCodigo;
		ETextBox txtDescricao;
		@Override
		protected void onPreExecute(){

			m_layout_pagina.removeAllViews();
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			int sz=15;
			if(m_bigscr==true)
			{
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				sz=20;
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				sz=15;
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Back returns to the screen named in m_show; any other value does
							// nothing.
							if(m_show.equals("AZ"))
							{
								new ShowAZ().execute();									
							}else{
								if(m_show.equals("LISTA"))
								{
									new ShowLista().execute("");
								}
							}
						}
					});

			LinearLayout lineFiltro=new LinearLayout(m_ctx);
			lineFiltro.setOrientation(LinearLayout.VERTICAL);
			lineFiltro.setGravity(Gravity.CENTER_VERTICAL);
			LayoutParams params =new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lineFiltro.setLayoutParams(params);
			ScrollView scroll=new ScrollView(m_ctx);

			LayoutParams params1 =new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			scroll.setLayoutParams(params1);
			m_layout_pagina.removeAllViews();
			
			TextView tvCodigo=new TextView(m_ctx);
			tvCodigo.setText("Código :");
			tvCodigo.setTextSize(sz);
			lineFiltro.addView(tvCodigo);
			txtCodigo=new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			lineFiltro.addView(txtCodigo);
			
			TextView tvDescricao=new TextView(m_ctx);
			tvDescricao.setText("Descrição :");
			tvDescricao.setTextSize(sz);
			lineFiltro.addView(tvDescricao);
			txtDescricao=new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lineFiltro.addView(txtDescricao);

			TextView tvvazio=new TextView(m_ctx);
			tvvazio.setText(" ");
			tvvazio.setTextSize(sz);
			lineFiltro.addView(tvvazio);
			
			ImageButton butFiltrar=new ImageButton(m_ctx);
			if(m_bigscr==true)
			{
				butFiltrar.setImageResource(R.drawable.lupa_128);
			}else{
				butFiltrar.setImageResource(R.drawable.lupa_64);
			}
			lineFiltro.addView(butFiltrar);
			scroll.addView(lineFiltro);
			m_layout_pagina.addView(scroll);

			butFiltrar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Filter text is stored as typed; each query trims it when building its
					// clauses. The screen named in m_show then runs again with the new filters.
					m_filtroCodigo=txtCodigo.getText().toString();
					m_filtroDescricao=txtDescricao.getText().toString();
					if(m_show.equals("AZ"))
					{
						new ShowAZ().execute();									
					}else{
						if(m_show.equals("LISTA"))
						{
							new ShowLista().execute("");
						}
					}		
				}
			});
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... param) {
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
		}

	}
	/**
	 * Two-letter screen for a chosen first letter. It does not call PrepareDialog, so it reuses
	 * the dialog ShowAZ already showed and only replaces the page content and the back handler.
	 */
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>>
	{
		@Override
		protected void onPreExecute(){
			m_progress_dialog.show();
			m_show="AAZZ";
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if(m_bigscr==true)
			{
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new ShowAZ().execute();					
						}
					});
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}
		@Override
		protected ArrayList<String>  doInBackground(String... param) {

			ArrayList<String> aalLetras=new ArrayList<String>();
			DB_Empresa emp=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			emp.open();
			StringBuilder sql=new StringBuilder();
			sql.append(m_SQL_ShowAAZZ);
			sql.append(m_aditionalAndSQL);
			ArrayList<String> alString=new ArrayList<String>();
			// This value fills the LIKE placeholder of m_SQL_ShowAAZZ, which comes before any
			// appended filter, so it must be added first: "A" binds "A%".
			alString.add(param[0]+"%");
			if(m_filtroCodigo.trim().length()>0){
				sql.append(" and TabIva.Codigo like ? ");
			alString.add("%"+m_filtroCodigo.trim()+"%");
			}
			if(m_filtroDescricao.trim().length()>0){
				sql.append(" and Descricao like ? ");
			alString.add("%"+m_filtroDescricao.trim()+"%");
			}
			sql.append(" Order by Descricao ");
			// The chosen letter itself is the first button, so the grid can also be filtered by
			// that letter alone, ahead of each two-letter prefix.
			aalLetras.add(param[0]);
			Cursor cur=emp.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(alString));
			

			if(cur!=null)
			{
				while(cur.moveToNext())
				{
					aalLetras.add(cur.getString(cur.getColumnIndex("letra")));
				}
				cur.close();
			}
			emp.close();
			return aalLetras;
		}
		@Override
		protected void onPostExecute(ArrayList<String> aalletras) {
			EFlowLayout  layout=new EFlowLayout(m_ctx);
			
			VerticalScrollView vscroll=new VerticalScrollView(m_ctx);
			vscroll.addView(layout);
			m_layout_pagina.addView(vscroll);
			for(String letra:aalletras)
			{
				Button but=new Button(m_ctx);
				if (m_bigscr==true)
				{
					but.setHeight(MainMod.BAZ_HeightBig);
					but.setWidth(MainMod.BAZ_WidthBig);
					but.setText(letra);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth(MainMod.BAZ_Width);
					but.setText(letra);
				}
				but.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Button but=(Button) v;
						// Opens the grid limited to this prefix; ShowLista rebuilds the dialog
						// through PrepareDialog.
						new ShowLista().execute(but.getText().toString());
					}
				});
				layout. addView(but);
			}
			m_progress_dialog.dismiss();
			super.onPostExecute(aalletras);
		}
	}
}
