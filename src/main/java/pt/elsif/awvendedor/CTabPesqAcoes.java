/*
 * A compound view that shows the chosen action as "Codigo - Descricao" on a title button, with an
 * eraser button beside it, and opens a dialog to pick a row from TabAcoes. _Init builds both
 * buttons and sets thisInstance, so it has to run before _Clear, setEnabled, _setConteudo or a
 * search. The dialog moves between four AsyncTask screens: first letters (ShowAZ), three-letter
 * prefixes (ShowAAZZ), the row grid (ShowLista) and a filter form (ShowFiltros). They share the
 * two filter strings, the extra SQL clause and m_show, which tells the filter form where to
 * return. The pick is kept in m_Selecionado and reported through onClicouListener, and a clear
 * reports a new empty CTabAcoes.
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

import java.util.ArrayList;

public class CTabPesqAcoes extends RelativeLayout {
	private Context m_ctx;
	/**
	 * Dialog content layout; it stays 0 until _Init picks the tablet or phone layout.
	 */
	int layout_res_base=0;
	int layout_cabFoto=0;
	/**
	 * Ids looked up inside the dialog's content view each time PrepareDialog runs; _Init assigns
	 * the same values again.
	 */
	int layout_listview=R.id.ctab_lvwtabela;
	int layout_butBack=R.id.ctab_back;
	int layout_butAZ=R.id.ctab_az;
	int layout_butFiltros=R.id.ctab_filtros;
	int layout_butClose=R.id.ctab_close;
	int layout_Pagina=R.id.ctab_lo_pagina;
	EButton butTitulo;
	EButton butClear;
	Dialog m_dialog;
	ImageButton butBack;
	ImageButton butClose;
	ListViewManager m_listview;
	private ProgressDialog m_progress_dialog;
	ImageButton butAZ;
	ImageButton butFiltros;
	LinearLayout m_layout_pagina;
	CTabPesqAcoes thisInstance;
	/**
	 * Text on butTitulo while nothing is selected; _setInicialText replaces it and clears the
	 * selection.
	 */
	String m_initialText="Ações - Clique para selecionar";
	String m_Titulo="Seleção de Ação";
	/**
	 * Every filter is appended as " and ...", so the base query has to end inside a WHERE;
	 * ShowLista then adds the order and the row limit.
	 */
	String m_SQL_ShowLista="Select NumRegisto,Codigo,Descricao from TabAcoes Where NumRegisto>0  ";
	String m_Order_ShowLista="Order by Codigo";
	/**
	 * Feeds the first-letter screen with one distinct uppercase initial of Descricao per row.
	 */
	String m_SQL_ShowAZ="Select distinct upper(substr(descricao,1,1)) as letra from TabAcoes Where NumRegisto>0 ";
	/**
	 * Feeds the prefix screen with the first three letters of each description; the ? is bound to
	 * the chosen letter plus "%".
	 */
	String m_SQL_ShowAAZZ="Select distinct upper(substr(descricao,1,3)) as letra from TabAcoes Where NumRegisto>0 and Upper(descricao) like ?";
	/**
	 * Raw SQL inserted right after "NumRegisto>0" in all three queries, so a caller's clause needs
	 * its own leading "and" to stay valid.
	 */
	String m_aditionalAndSQL="";
	/**
	 * Filter text typed in ShowFiltros, matched as %text% after trimming in every query.
	 */
	String m_filtroCodigo="";
	String m_filtroDescricao="";
	String m_filtroGru="";
	String m_filtroFam="";
	String m_filtroSub="";
	/**
	 * "AZ", "AAZZ" or "LISTA", set by each screen's onPreExecute and read by the filter screen's
	 * back and search buttons.
	 */
	String m_show="";
	/**
	 * Null means nothing selected; _getConteudo returns an empty CTabAcoes instead of null.
	 */
	CTabAcoes m_Selecionado;
	int m_height=50;
	boolean m_bigscr=true;
	/**
	 * When true, opening the search starts on the letter screen instead of the full list.
	 */
	private boolean m_inicialletras=false;
	boolean m_showfoto=false;

	private onClicouListener onClicou=null;

	/**
	 * Receives the chosen action, or a new empty CTabAcoes when the selection is cleared or a code
	 * is not found.
	 */
	public interface onClicouListener{
		void onClicou(CTabAcoes obj);
	}
	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}
	
	/**
	 * Both constructors only draw the editor placeholder; the working buttons are created in
	 * _Init.
	 */
	public CTabPesqAcoes(Context context) {
		super(context);
		m_ctx=context;
		DesignView();
	}
	
	public CTabPesqAcoes(Context context,AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
		DesignView();
	}

	private void DesignView(){
		// Only in the layout editor is a placeholder button added, labelled with this view's id
		// and tag.
		if(isInEditMode()){
			Button but=new Button(m_ctx);
			StringBuilder sb=new StringBuilder();
			sb.append("CTabPesqAcoes ");
			sb.append(this.getId());
			sb.append(" ");
			sb.append(this.getTag());
			but.setText(sb.toString());
			this.addView(but,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Goes through _Clear, so any current selection is dropped and the listener is notified.
	 */
	public void _setInicialText(String txt){
		m_initialText=txt;
		_Clear();
	}
	
	/**
	 * Resets the title, icons and eraser, then notifies the listener with an empty object; it
	 * depends on thisInstance, which only _Init assigns.
	 */
	public void _Clear(){
		m_Selecionado=null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		butTitulo.setCompoundDrawables(null, null, null, null);
		
		if (thisInstance.onClicou != null) {
			CTabAcoes tmp = new CTabAcoes();
			thisInstance.onClicou.onClicou(tmp);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		
		// Enabling turns the eraser back on only when something is selected, while disabling
		// always turns it off.
		if (enabled) {
			if (m_Selecionado != null) {
				butClear.setEnabled(enabled);	
			}
		} else {
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	/**
	 * Empty means the Codigo of the current content is blank after trimming; _getConteudo never
	 * returns null.
	 */
	public boolean _isVazio(){
		CTabAcoes obj=_getConteudo();
		if(obj.Codigo.trim().length()==0){
			return true;
		}
		return false;
	}
	
	public CTabAcoes _getConteudo(){
		CTabAcoes retorno=m_Selecionado;
		if(retorno==null){
			retorno=new CTabAcoes();
		}
		return retorno;
	}
	
	/**
	 * Reloads the current code from the database and replaces m_Selecionado with the fresh record,
	 * so edited descriptions show up; a blank or missing code clears the view and notifies the
	 * listener.
	 */
	public void _performValidate(){
		if(m_Selecionado==null||m_Selecionado.Codigo.trim().length()==0)
		{
			_Clear();
			return;
		}
		CTabAcoes obj=m_Selecionado;
		CTabAcoes tmp=new CTabAcoes();
		if(tmp.LoadAcao(m_ctx,obj.Codigo)==false){
			_Clear();
			return;
		}
		ShowSelecionado(tmp);
		m_Selecionado=tmp;
		// The eraser follows the title button, so a disabled control does not get an active
		// eraser.
		butClear.setEnabled(butTitulo.isEnabled());
	}
		
	public void _setConteudo(String obj){
		_setConteudo(obj,false);
	}
	
	/**
	 * A blank code returns with nothing changed. For a code that is not found, for example "X1",
	 * the title reads "O Código (X1) não foi encontrado!" and the eraser is disabled, while
	 * m_Selecionado keeps its previous value.
	 */
	public void _setConteudo(String obj,boolean notificar){
		String Codigo="";
		if(obj.trim().length()==0)
		{
			return;
		}
		Codigo=obj;
		CTabAcoes tmp=new CTabAcoes();
		if(tmp.LoadAcao(m_ctx,Codigo)==false){
			butClear.setEnabled(false);
			StringBuilder sb=new StringBuilder();
			sb.append("O Código (");
			sb.append(Codigo);
			sb.append(") não foi encontrado!");
			butTitulo.setText(sb.toString());
		}
		else{
			ShowSelecionado(tmp);
			m_Selecionado=tmp;
			butClear.setEnabled(butTitulo.isEnabled());
		}
		
		if(notificar){
			if (thisInstance.onClicou != null) {
				// m_Selecionado equals tmp only when LoadAcao succeeded above, so a failed lookup
				// reports an empty object instead.
				CTabAcoes tmpEve = (m_Selecionado == tmp) ? tmp : new CTabAcoes();
				thisInstance.onClicou.onClicou(tmpEve);
			}
		}
	}
	
	/**
	 * Pads the clause with spaces, e.g. "and Tipo=1" becomes " and Tipo=1 ", so it does not run
	 * into the neighbouring SQL tokens.
	 */
	public void _setAdditionalAndSQL(String clause){
		StringBuilder sb=new StringBuilder();
		sb.append(" ");
		sb.append(clause);
		sb.append(" ");
		m_aditionalAndSQL=sb.toString();
	}
	
	/**
	 * Opens the search exactly as a click on the title does. A new Dialog is made each time, and
	 * the progress dialog is created before the task because ShowAZ shows it in onPreExecute.
	 */
	public void _ShowPesquisa(){
		m_dialog=new Dialog(m_ctx);

		WriteTitulo();
		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if(m_inicialletras){
			new ShowAZ().execute();
		}
		else{
			new ShowLista().execute();
		}
	}
	
	/**
	 * Picks the layout and title text size (22 or 14) from the display size and assigns the layout
	 * ids, then builds the title and eraser buttons.
	 */
	public void _Init(Context ctx,boolean inicialletras){
		m_inicialletras=inicialletras;
		m_ctx=ctx;
		thisInstance=this;
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		if(m_bigscr){
			layout_res_base=R.layout.ctab_tab;
		}
		else{
			layout_res_base=R.layout.ctab;
		}
		layout_listview=R.id.ctab_lvwtabela;
		layout_butBack=R.id.ctab_back;
		layout_butAZ=R.id.ctab_az;
		layout_butFiltros=R.id.ctab_filtros;
		layout_butClose=R.id.ctab_close;
		layout_Pagina=R.id.ctab_lo_pagina;
		layout_cabFoto=0;
	
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		ViewID vid=new ViewID();
		butTitulo=new EButton(ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(m_height);
		if(m_bigscr){
			butTitulo.setTextSize(22);
		}
		else{
			butTitulo.setTextSize(14);
		}
		// Generated ids are needed because the title's layout rule below refers to the eraser by
		// id.
		butTitulo.setId(vid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams rlpbtn1=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		rlpbtn1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo,rlpbtn1);
		
		butClear=new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(m_height);
		butClear.setId(vid.getUniqueId());
		RelativeLayout.LayoutParams rlpbtnDel=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlpbtnDel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlpbtnDel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear,rlpbtnDel);
		butClear.setEnabled(false);
		
		// The title was first added at full width, and these params place it left of the eraser,
		// which must already have its id.
		RelativeLayout.LayoutParams rlpbtn2=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		rlpbtn2.addRule(RelativeLayout.LEFT_OF,butClear.getId());
		rlpbtn2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(rlpbtn2);
		//Eventos
		butTitulo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Same sequence as _ShowPesquisa.
				m_dialog=new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog = new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				if(m_inicialletras){
					new ShowAZ().execute();
				}
				else{
					new ShowLista().execute();
				}
			}
		});

		butClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				_Clear();
			}
		});
		
		
	}

	/**
	 * Runs again after the list finishes loading so the title is in place when the dialog appears.
	 */
	private void WriteTitulo(){
		String title=m_Titulo;
		m_dialog.setTitle(title);
	}
	
	/**
	 * Shows code and description joined by " - ", e.g. "A01 - Visita".
	 */
	private void ShowSelecionado(CTabAcoes obj){
		StringBuilder sb=new StringBuilder();
		sb.append(obj.Codigo);
		sb.append(" - ");
		sb.append(obj.Descricao);
		butTitulo.setText(sb.toString());
		
	}

	/**
	 * Calls setContentView again on every use, so all dialog views and their listeners start
	 * fresh. m_ctx has to be an Activity for the cast. Size is taken from the activity's decor
	 * view: on big screens a 1000x1600 view gives a 700 by 1440 dialog (70% height, 90% width),
	 * and on phones 95% height and full width.
	 */
	private void PrepareDialog(){
		m_dialog.setContentView(layout_res_base);
		
		Activity act=(Activity)m_ctx;
        TextView tv = (TextView) m_dialog.findViewById(android.R.id.title);          
        // The platform title view may not exist in this dialog theme, hence the null check.
        if (tv != null) {
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(25);
        }
		Rect rc=new Rect();
		act.getWindow().getDecorView().getDrawingRect(rc);
	
		WindowManager.LayoutParams wlp= m_dialog.getWindow().getAttributes();
		
		if(m_bigscr){
			wlp.height=(int) (rc.height()*0.7f);
			wlp.width=(int) (rc.width()*0.9f);
		}
		else{
			wlp.height=(int) (rc.height()*0.95f);
			wlp.width=(int) (rc.width()*1.0f);
		}
		
		m_dialog.getWindow().setAttributes(wlp);
		
		// Container that the letter, prefix and filter screens fill with their own views.
		m_layout_pagina=(LinearLayout)m_dialog.findViewById(layout_Pagina);
		
		//Definir butBack
		butBack=(ImageButton)m_dialog.findViewById(layout_butBack);
		// Back starts hidden, so the list screen has none; the other screens show it with their
		// own target.
		butBack.setVisibility(View.GONE);
		
		//Definir lvwTabela
		m_listview=(ListViewManager)m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		ListViewColumn col;
		int col_padding=10;
		// Code column is 80 wide with 10 of left padding; description is 500.
		col=new ListViewColumn("Codigo","Cód.",80,0,0,"",0);
		col.paddingLeft=col_padding;
		m_listview._addColumn(col);		
		m_listview._addColumn(new ListViewColumn("Descricao","Descrição",500,0,0,"",0));
		m_listview._setDbName(MainMod.DB_ObrasName);
		// Only a starting statement; ShowLista replaces it with the filtered query before loading.
		m_listview._setSQLStatement(this.m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");
		
		//Definir butClose
		butClose=(ImageButton)m_dialog.findViewById(layout_butClose);
		
		//Definir butAZ
		butAZ=(ImageButton)m_dialog.findViewById(layout_butAZ);
		
		//Definir butFiltros
		butFiltros=(ImageButton)m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		// The funnel icon marks whether any filter is active, sized to the screen.
		if(m_bigscr){
			if(TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			}
			else{
				butFiltros.setImageResource(R.drawable.funnel_128);
			}
		}
		else{
			if(TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			}
			else{
				butFiltros.setImageResource(R.drawable.funnel_64);
			}
		}
		
		//Definir eventos
		butFiltros.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				new ShowFiltros().execute(null,null,null);
			}
		});
		
		butClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				m_dialog.dismiss();
			}
		});	
	}
	
	/**
	 * Adds the trimmed lengths of both filters, e.g. "" and " ab " give 0 + 2 = 2, so any
	 * non-blank filter returns true.
	 */
	private boolean TemFiltros(){
		int len=0;
		int resultado=0;
		String txt;
		
		txt=m_filtroCodigo.trim();
		len=txt.length();
		resultado=resultado+len;
		
		txt=m_filtroDescricao.trim();
		len=txt.length();
		resultado=resultado+len;

		if(resultado>0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Letter screen: onPreExecute rebuilds the dialog on the UI thread, doInBackground reads the
	 * distinct initials, and onPostExecute turns each one into a button and shows the dialog.
	 */
	private class ShowAZ extends AsyncTask<Void,Void,ArrayList<String>>{

		@Override
		protected void onPreExecute() {
			// The progress dialog stays up from here until onPostExecute has built the buttons.
			m_progress_dialog.show();
			m_show="AZ";
			
			PrepareDialog();
			
			//Escondendo butAZ primario
			butAZ.setVisibility(View.GONE);
			
			//Colocar a vissivel o butBack
			butBack=(ImageButton)m_dialog.findViewById(layout_butBack);
			if(m_bigscr){
				butBack.setImageResource(R.drawable.list_128);
			}
			else{
				butBack.setImageResource(R.drawable.list_64);
			}
			butBack.setVisibility(View.VISIBLE);
			
			butBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					new ShowLista().execute();
				}
			});
			
			//Limpar layout_pagina de controles
			m_layout_pagina.removeAllViews();

			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... arg0) {
			ArrayList<String> lista=new ArrayList<String>();
			
			{
				// Each run opens its own DB_Obras and closes it after reading the cursor.
				DB_Obras db1=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
				db1.open();
			
				StringBuilder sb=new StringBuilder();
				sb.append(m_SQL_ShowAZ);
				sb.append(m_aditionalAndSQL);
				ArrayList<String> lparm=new ArrayList<String>();
				// Parameters are added in the same order as their ? markers: code first, then
				// description.
				if(m_filtroCodigo.trim().length()>0){
					sb.append(" and Codigo like ? ");
					lparm.add("%"+m_filtroCodigo.trim()+"%");
				}
				if(m_filtroDescricao.trim().length()>0){
					sb.append(" and Descricao like ? ");
					lparm.add("%"+m_filtroDescricao.trim()+"%");
				}
				sb.append(" Order by Descricao ");
				String SQL=sb.toString();
				String params[]=Funcoes.stringarray_ArrayList2Array(lparm);
				Cursor cr=db1.Database().rawQuery(SQL,params);
				if(cr!=null){
					while(cr.moveToNext()){
						// Each distinct initial becomes one button whose text is passed to
						// ShowAAZZ.
						String val=cr.getString(cr.getColumnIndex("letra"));
						lista.add(val);
					}
					cr.close();
				}
				db1.close();
			}
			
			return lista;
		}

		@Override
		protected void onPostExecute(ArrayList<String> lista) {

			EFlowLayout fl=new EFlowLayout(m_ctx);
			VerticalScrollView vsv=new VerticalScrollView(m_ctx);
			vsv.addView(fl);
			m_layout_pagina.addView(vsv);
			
			for (String letra : lista) {
				Button btn=new Button(m_ctx);
				if(m_bigscr){
					btn.setHeight(MainMod.BAZ_HeightBig);
					btn.setWidth(MainMod.BAZ_WidthBig);
					btn.setText(letra);
					btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}
				else{
					btn.setHeight(MainMod.BAZ_Height);
					btn.setWidth(MainMod.BAZ_Width);
					btn.setText(letra);
				}
				
				//Criando e incorporando evento onClick no botão
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button button = (Button)v;
						String letra = button.getText().toString();
						new ShowAAZZ().execute(letra);
					}
				});
				
				fl.addView(btn);
			}
			
			// Only shown here, after the buttons exist; the list screen shows it once its load
			// finishes.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(lista);
		}
	}

	/**
	 * Prefix screen: it does not call PrepareDialog or show the dialog, so it works on the views
	 * of the already open letter screen.
	 */
	private class ShowAAZZ extends AsyncTask<String,Void,ArrayList<String>>{

		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show="AAZZ";
			
			//Escondendo AZ e Filtros
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			
			//Desenhar Back
			if(m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}
			else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			
			butBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					new ShowAZ().execute(null,null,null);
				}
			});
			
			//Limpar layout_pagina de controles
			m_layout_pagina.removeAllViews();
			
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> lista=new ArrayList<String>();
			
			DB_Obras db1=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
			db1.open();
		
			StringBuilder sb=new StringBuilder();
			sb.append(m_SQL_ShowAAZZ);
			sb.append(m_aditionalAndSQL);
			ArrayList<String> lparm=new ArrayList<String>();
			// Binds the LIKE ? in m_SQL_ShowAAZZ, which comes before the filter markers, so it
			// must be added first; "M" becomes "M%".
			lparm.add(params[0]+"%");
			if(m_filtroCodigo.trim().length()>0){
				sb.append(" and Codigo like ? ");
				lparm.add("%"+m_filtroCodigo.trim()+"%");
			}
			if(m_filtroDescricao.trim().length()>0){
				sb.append(" and Descricao like ? ");
				lparm.add("%"+m_filtroDescricao.trim()+"%");
			}
			sb.append(" Order by Descricao ");
			
			String SQL=sb.toString();
			// The letter itself is put first, so the user can still list everything starting with
			// just "M" ahead of prefixes like "MAN" or "MAT".
			lista.add(params[0]);
			String aparams[]=Funcoes.stringarray_ArrayList2Array(lparm);
			Cursor cr=db1.Database().rawQuery(SQL,aparams);
			if(cr!=null){
				while(cr.moveToNext()){
					String val=cr.getString(cr.getColumnIndex("letra"));
					lista.add(val);
				}
				cr.close();
			}
			
			db1.close();
			
			return lista;
		}

		@Override
		protected void onPostExecute(ArrayList<String> lista) {
			ScrollView sv=new ScrollView(m_ctx);
			LinearLayout.LayoutParams lpsv=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			sv.setLayoutParams(lpsv);
			m_layout_pagina.addView(sv);
			
			EFlowLayout fl=new EFlowLayout(m_ctx);
			fl.setVerticalScrollBarEnabled(true);
			sv.addView(fl);
			
			for (String letra : lista) {
				Button btn=new Button(m_ctx);
				if(m_bigscr){
					btn.setHeight(MainMod.BAZ_HeightBig);
					btn.setWidth(MainMod.BAZ_WidthBig);
					btn.setText(letra);
					btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}
				else{
					btn.setHeight(MainMod.BAZ_Height);
					btn.setWidth(MainMod.BAZ_Width);
					btn.setText(letra);
				}
				
				//Criando e incorporando evento onClick no botão
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button button = (Button)v;
						String letra = button.getText().toString();
						// The button text becomes the prefix for ShowLista, and its length sets
						// the substr length there.
						new ShowLista().execute(letra);
					}
				});
				fl.addView(btn);
				
			}
			
			m_progress_dialog.dismiss();
			super.onPostExecute(lista);
		}

	}
	
	/**
	 * Filter form: all the work happens on the UI thread in onPreExecute, and the background step
	 * does nothing; the text boxes are fields so the search click can read them.
	 */
	private class ShowFiltros extends AsyncTask<Void,Void,Void>{
		ETextBox txtCodigo;
		ETextBox txtDescricao;
		ETextBox txtNumSer;
		
		@Override
		protected void onPreExecute() {
			//Limpar layout_pagina de controles
			m_layout_pagina.removeAllViews();
			
			// Rebuilds the dialog content, which also brings back the filter and AZ buttons hidden
			// below.
			PrepareDialog();
			
			//Escondendo AZ e Filtros
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			//Desenhar Back
			int skin_text_size=15;
			if(m_bigscr){
				skin_text_size=20;
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}
			else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			
			butBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Returns to the screen recorded in m_show without changing the filters.
					if(m_show.equals("AZ")){
						new ShowAZ().execute(null,null,null);	
					}
					else if(m_show.equals("LISTA")){
						new ShowLista().execute();
					}
				}
			});
			
			LinearLayout HorzBase=new LinearLayout(m_ctx);
			HorzBase.setOrientation(LinearLayout.VERTICAL);
			HorzBase.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams rlpBase=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			HorzBase.setLayoutParams(rlpBase);
			
			ScrollView sv=new ScrollView(m_ctx);
			RelativeLayout.LayoutParams rlpSV=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			sv.setLayoutParams(rlpSV);
			
			//Limpar layout_pagina de controles
			m_layout_pagina.removeAllViews();	
			
			//Criar Codigo
			TextView lblCodigo=new TextView(m_ctx);
			lblCodigo.setText("Código :");
			lblCodigo.setTextSize(skin_text_size);
			HorzBase.addView(lblCodigo);		
			
			txtCodigo=new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			HorzBase.addView(txtCodigo);	
			
			//Criar Descricao
			TextView lblDescricao=new TextView(m_ctx);
			lblDescricao.setText("Descrição :");
			lblDescricao.setTextSize(skin_text_size);
			HorzBase.addView(lblDescricao);	
			
		
			
			txtDescricao=new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			HorzBase.addView(txtDescricao);
			
			TextView lblEspaco=new TextView(m_ctx);
			lblEspaco.setText(" ");
			lblEspaco.setTextSize(skin_text_size);
			HorzBase.addView(lblEspaco);	
			
			ImageButton butLupa=new ImageButton(m_ctx);
			if(m_bigscr){
				butLupa.setImageResource(R.drawable.lupa_128);
			}
			else{
				butLupa.setImageResource(R.drawable.lupa_64);
			}			
			HorzBase.addView(butLupa);
			
			
			sv.addView(HorzBase);

			m_layout_pagina.addView(sv);
	
			//Eventos
			
			butLupa.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Stores the text untrimmed, since the queries trim on use, then reruns the
					// last screen; its PrepareDialog call also refreshes the funnel icon.
					m_filtroCodigo=txtCodigo.getText().toString();
					m_filtroDescricao=txtDescricao.getText().toString();
					
					if(m_show.equals("AZ")){
						new ShowAZ().execute(null,null,null);	
					}
					else if(m_show.equals("LISTA")){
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

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
		}

	}
	
	/**
	 * List screen: onPreExecute rebuilds the dialog and sets the row and AZ listeners,
	 * doInBackground builds the SQL and its parameters, and onPostExecute loads the grid.
	 */
	private class ShowLista extends AsyncTask<String,String,String>{
		@Override
		protected void onPreExecute() {
			m_show="LISTA";

			PrepareDialog();


			//Tratar evento onListClick
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener(){
				@Override
				public void onListClick(int position,long id) {
					// The row only supplies Codigo; the full record is loaded through LoadAcao,
					// stored, shown and reported before the dialog closes.
					String Codigo=m_listview._getStringColumnValue(position,"Codigo");
		   	    	m_listview._getStringColumnValue(position,"Ano");
		   	    		   	    		   	    				
		   	    	CTabAcoes tmp=new CTabAcoes();
		   	    	tmp.LoadAcao(m_ctx,Codigo);
		   	    	m_Selecionado=tmp;
		   	    	ShowSelecionado(m_Selecionado);
		   	    	butClear.setEnabled(true);
		   	    	
		   	    	if (thisInstance.onClicou != null) {
		   	    		thisInstance.onClicou.onClicou(m_Selecionado);
		   	    	}		   	    	
		   	    	m_dialog.dismiss();
				}
			});

			butAZ.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					new ShowAZ().execute(null,null,null);
				}
			});

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Run without arguments, params[0] throws and is caught, so letter stays empty and no
			// prefix condition is added.
			String letter="";
			try{
				letter=params[0];
			}
			catch(Exception exep){
			}
			
			String SQL="";
			String pSQL="";
			String[] pars=null;
			ArrayList<String> alpars=new ArrayList<String>();
			
			StringBuilder bSQL=new StringBuilder();
			bSQL.append(m_SQL_ShowLista);
			bSQL.append(m_aditionalAndSQL);
			if(m_filtroCodigo.trim().length()>0){
				bSQL.append(" and Codigo like ? ");
				alpars.add("%"+m_filtroCodigo.trim()+"%");
			}
			if(m_filtroDescricao.trim().length()>0){
				bSQL.append(" and Descricao like ? ");
				alpars.add("%"+m_filtroDescricao.trim()+"%");
			}
			// The substr length follows the prefix, e.g. "MAN" gives
			// upper(substr(descricao,1,3))=? bound to "MAN"; the letter and prefix buttons already
			// hold uppercase text, so case in the data does not matter.
			if(letter.trim().length()>0){
				bSQL.append(" and upper(substr(descricao,1,");
				bSQL.append(letter.length());
				bSQL.append("))=?");
				alpars.add(letter);
			}
			bSQL.append(" ");
			bSQL.append(m_Order_ShowLista);
			
			// Caps the rows loaded into the grid at MainMod.config_MaxRegGrelhas.
			bSQL.append(" Limit ");
			bSQL.append(MainMod.config_MaxRegGrelhas);

			SQL=bSQL.toString();

			//Dados para clausula ? do SQL
			if(alpars.size()>0){
				pars=Funcoes.stringarray_ArrayList2Array(alpars);
				m_listview._setSQLWherePars(pars);
			}
			else{
				m_listview._setSQLWherePars(null);
			}
			
			pSQL=SQL;
			return pSQL;
		}

		@Override
		protected void onPostExecute(String SQL) {
			m_listview._setSQLStatement(SQL);
			m_listview._Load();
			
			// When the grid reports its load finished, the dialog is shown and the title is
			// written again.
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener(){
				@Override
				public void onLoadFinished(int totalregs) {
					m_dialog.show();
					WriteTitulo();
				}
			});
			super.onPostExecute(SQL);
		}
	}
}
