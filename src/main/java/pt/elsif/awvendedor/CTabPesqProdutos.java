/*
 * A product picker view: a title button shows the chosen product's code and description, and an
 * eraser button clears it. Tapping the title opens a Dialog that lists products from the database
 * named by mDBName, either directly or by drilling down through one-, two- and optionally
 * three-letter description prefixes, with a filter page on the side. _Init must run first, because
 * it creates both buttons and sets thisInstance, which _Clear, setEnabled and the click handlers
 * dereference. The page tasks share the filter fields, m_show, the dialog and its buttons, and the
 * cached Grupo/Família/Subfamília lists. Selecting a product reports it to the onClicouListener,
 * and clearing or closing reports an empty CTabProdutos.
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

public class CTabPesqProdutos extends RelativeLayout {

	/**
	 * Currently chosen product; null means nothing is selected, and _getConteudo hides that by
	 * returning an empty CTabProdutos.
	 */
	CTabProdutos m_Selecionado;
	Dialog m_dialog;
	EButton butTitulo,butClear;
	ImageButton butBack,butAZ,butFiltros,butClose;
	ListViewManager m_listview;
	private Context m_ctx;
	private onClicouListener onClicou = null;
	/**
	 * Set by _Init; the listener is reached through this field, so any _Clear before _Init throws
	 * a NullPointerException.
	 */
	CTabPesqProdutos thisInstance;
	LinearLayout m_layout_pagina,m_layout_cabpagina;
	/**
	 * Picks the database class: equal to MainMod.DB_EventosName opens DB_Eventos, anything else
	 * opens DB_Empresa.
	 */
	private String mDBName="";
	/**
	 * When true, every product and prefix query adds "TabSituacao.Movimenta = 1".
	 */
	boolean mFiltraBloq=false;

	//LAYOUT IDs
	int layout_res_base=R.layout.ctab;
	/**
	 * These ids are reassigned in _Init; only layout_res_base actually changes there, by screen
	 * size.
	 */
	int layout_listview=R.id.ctab_lvwtabela;
	int layout_butBack=R.id.ctab_back;
	int layout_butAZ=R.id.ctab_az;
	int layout_butFiltros=R.id.ctab_filtros;
	int layout_butClose=R.id.ctab_close;
	int layout_Pagina=R.id.ctab_lo_pagina;

	//CONFIGURACAO POR PROPERTIE

	String m_initialText="Produtos - Clique para selecionar";
	String m_Titulo="Seleção de Produtos";

	/**
	 * Ends in an open Where clause so later fragments can each start with " and"; PrepareDialog
	 * also hands it to the list as a starting statement.
	 */
	String m_SQL_ShowLista_ = "Select Produtos.NumRegisto, Produtos.Codigo, Produtos.Descricao, Produtos.Situacao, Produtos.DescricaoAgeMar from Produtos" +
			" Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao Where Produtos.NumRegisto>0 ";
	String m_Order_ShowLista="Order by Produtos.Descricao";

	String m_SQL_ShowAZ_="Select distinct upper(substr(Produtos.descricao,1,1)) as letra from Produtos " +
			"Inner Join TAbSituacao on TabSituacao.Codigo = Produtos.Situacao Where Produtos.NumRegisto>0 ";

	/**
	 * The single ? here is bound to the prefix plus "%", so the prefix must stay the first
	 * parameter added before any filter parameters.
	 */
	String m_SQL_ShowAAZZ_="Select distinct upper(substr(Produtos.descricao,1,2)) as letra from Produtos " +
			"Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao " +
			"Where Produtos.NumRegisto>0 and Upper(Produtos.descricao) like ?";

	String m_SQL_ShowAAAZZZ_="Select distinct upper(substr(Produtos.descricao,1,3)) as letra from Produtos " +
			"Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao " +
			"Where Produtos.NumRegisto>0 and Upper(Produtos.descricao) like ?";

	/**
	 * Raw SQL appended unchanged to every query right after the Movimenta test, so it must begin
	 * with "and" or be empty.
	 */
	String m_aditionalAndSQL="";

	/**
	 * Empty (after trim) means the filter is off; the filter page fills these and every query
	 * reads them.
	 */
	String m_filtroCodigo="",m_filtroDescricao="",m_filtroGru="",m_filtroFam="",m_filtroSub="";
	int m_height=50;
	boolean m_bigscr=true;
	boolean m_showfoto=false;

	ListaGruFamSub m_listaGruFamSub = new ListaGruFamSub();
	/**
	 * Two-letter prefix remembered so the back button of the three-letter page can rebuild the
	 * two-letter page.
	 */
	private String lastLetraAAAZZZ;

	private boolean m_inicialletras=false;

	private ProgressDialog m_progress_dialog;
	/**
	 * Name of the page last shown ("LISTA", "AZ", "AAZZ", "AAAZZZ"); the filter page's back and
	 * search buttons read it to return to the page it was opened from.
	 */
	String m_show="";




	/**
	 * Constructors build nothing usable; the real subviews are added only in _Init.
	 */
	public CTabPesqProdutos(Context context) {
		super(context);
		m_ctx=context;
		DesignView();
	}
	public CTabPesqProdutos(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
		DesignView();
	}

	public static interface onClicouListener {
		public abstract void onClicou(CTabProdutos pro);
	}
	public void setOnClicouListener(onClicouListener l) {
		onClicou = l;
	}



	/**
	 * Pads with spaces so the text joins the query cleanly; "and X=1" becomes " and X=1 ".
	 */
	public void _setAdditionalAndSQL(String andAditionalText) {
		m_aditionalAndSQL = " " + andAditionalText + " " ;
	}

	//DESIGN VIEW
	private void DesignView(){
		// isInEditMode is true only inside the layout editor, where a labelled placeholder button
		// stands in for the control.
		if (isInEditMode()){

			Button but=new Button(m_ctx);
			but.setText("CTabPesqProdutos "+getId()+" "+getTag());
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			this.addView(but,lp);
		}
	}

	/**
	 * Calls _Clear, so it needs _Init to have run and it also fires the listener with an empty
	 * product.
	 */
	public void _setInicialText(String inicialText){
		m_initialText=inicialText;
		_Clear();
	}


	//FUNCOES PUBLICAS
	public boolean _isVazio(){
		// Relies on _getConteudo never returning null; an unselected control reads as empty
		// because its substitute product's code is checked.
		boolean ret=true;
		ret=(_getConteudo().Codigo.trim().length()==0);
		return ret;
	}
	/**
	 * Resets the selection and tells the listener with a blank product, so listeners see clearing
	 * as choosing an empty product.
	 */
	public void _Clear(){
		m_Selecionado=null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		butTitulo.setCompoundDrawables(null,null,null,null);
		if (thisInstance.onClicou != null){thisInstance.onClicou.onClicou(new CTabProdutos());}
	}
	public CTabProdutos _getConteudo(){
		CTabProdutos ret=m_Selecionado;
		if (m_Selecionado==null){ret=new CTabProdutos();}
		return ret;
	}
	/**
	 * Enabling turns the clear button on only when a product is selected; disabling always turns
	 * it off.
	 */
	@Override
	public void setEnabled(boolean enabled){
		if (enabled){
			if (m_Selecionado!=null)
				butClear.setEnabled(enabled);
		}else{
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	/**
	 * Reloads the selected product by code; a blank code or a failed load clears the control and
	 * fires the listener.
	 */
	public void _performValidate(){
		if (m_Selecionado==null || m_Selecionado.Codigo.trim().length()==0){
			_Clear();
			return;
		}
		CTabProdutos aux=new CTabProdutos();
		if (!aux.LoadDB(m_ctx,m_Selecionado.Codigo,mDBName)){
			this._Clear();
			return;
		}
		ShowSelecionado(aux);
		m_Selecionado=aux;
		// Clear button follows the title's enabled state so a disabled control stays uneditable.
		butClear.setEnabled(butTitulo.isEnabled());
	}
	/**
	 * A blank code returns with nothing changed; an unknown code shows a message but leaves
	 * m_Selecionado as it was and fires no listener.
	 */
	public void _setConteudo(String codigo){
		if (codigo.trim().length()==0)return;
		CTabProdutos aux=new CTabProdutos();
		if (!aux.LoadDB(m_ctx, codigo, mDBName)){
			butClear.setEnabled(false);
			butTitulo.setText("O Código ("+codigo+") não foi encontrado!");
			return;
		}
		ShowSelecionado(aux);
		m_Selecionado=aux;
		butClear.setEnabled(butTitulo.isEnabled());
	}


	/**
	 * Overload that uses MainMod.DB_EmpresaName as the database.
	 */
	public void _Init(Context context, boolean inicialletras,boolean showfoto, boolean filtroBloqueados){
		_Init(context, inicialletras, showfoto, filtroBloqueados, MainMod.DB_EmpresaName);
	}
	/**
	 * Each call adds a new pair of buttons to this layout, so it is meant to run once per
	 * instance.
	 */
	public void _Init(Context context, boolean inicialletras,boolean showfoto, boolean filtroBloqueados, String dbName){
		m_showfoto = showfoto;
		m_inicialletras = inicialletras;
		m_ctx=context;
		thisInstance = this;
		m_bigscr = Funcoes.boolean_IsBigDisplay();
		mFiltraBloq=filtroBloqueados;
		mDBName=dbName;

		// Large displays use the ctab_tab dialog layout, smaller ones use ctab.
		if (m_bigscr) {
			layout_res_base = R.layout.ctab_tab;
		}else{
			layout_res_base=R.layout.ctab;
		}
		layout_listview=R.id.ctab_lvwtabela;
		layout_butBack=R.id.ctab_back;
		layout_butAZ=R.id.ctab_az;
		layout_butFiltros=R.id.ctab_filtros;
		layout_butClose=R.id.ctab_close;
		layout_Pagina = R.id.ctab_lo_pagina;


		this.setGravity(Gravity.CENTER_VERTICAL);
		// Create ViewID Generator
		ViewID vid = new ViewID();

		//ADD SUBVIEWS TO LAYOUT

		//Button Title
		butTitulo=new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if (m_bigscr){butTitulo.setTextSize(22);}else{butTitulo.setTextSize(14);}
		// Unique ids are needed because the title's LEFT_OF rule refers to butClear by id.
		butTitulo.setId(vid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo,lp);

		//Clear Button
		butClear=new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64,0,0,0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(vid.getUniqueId());
		lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear,lp);
		butClear.setEnabled(false);

		// The title's params are replaced after butClear exists so it can sit left of the eraser
		// instead of spanning under it.
		lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(lp);

		//EVENTOS BUT
		butTitulo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as _ShowPesquisa: new dialog, then the filter lists on their first
				// open, then the letter page or the product list.
				m_dialog = new Dialog(m_ctx);
				WriteTitulo();

				m_progress_dialog = new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				// Loaded turns true after the first load finishes, so the three lookup tables are
				// read once per instance.
				if (!m_listaGruFamSub.Loaded) {
					CriaListasEselFiltros aux = new CriaListasEselFiltros();
					aux.execute();
				}
				if (m_inicialletras) {
					ShowAZ a = new ShowAZ();
					a.execute();
				} else {
					ShowLista a = new ShowLista();
					a.execute();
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

	/**
	 * Opens the search dialog programmatically.
	 */
	public void _ShowPesquisa(){
		m_dialog = new Dialog(m_ctx);
		WriteTitulo();

		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");

		if (!m_listaGruFamSub.Loaded) {
			CriaListasEselFiltros aux = new CriaListasEselFiltros();
			aux.execute();
		}
		if (m_inicialletras) {
			ShowAZ a = new ShowAZ();
			a.execute();
		} else {
			ShowLista a = new ShowLista();
			a.execute();
		}
	}

	private void WriteTitulo(){
		String txt = m_Titulo;
		m_dialog.setTitle(txt);
	}
	private void ShowSelecionado(CTabProdutos aux){
		butTitulo.setText(aux.Codigo + " - "+ aux.Descricao);
	}


	//PREPARA A DIALOG
	private void PrepareDialog(){
		// Each page calls this, so the dialog content is rebuilt and m_listview, butBack, butAZ,
		// butFiltros and m_layout_pagina are rebound to the new views.
		m_dialog.setContentView(layout_res_base);

		// The title view may not exist under every theme, hence the null check.
		TextView dialogTitle = (TextView) m_dialog.findViewById(android.R.id.title);
		if (dialogTitle != null) {
			dialogTitle.setGravity(Gravity.CENTER);
			dialogTitle.setTextSize(25);
		}

		Rect rect = new Rect();
		// The cast requires m_ctx to be an Activity; the dialog is sized from its decor view, so a
		// 1280x800 rect gives a 1152x560 dialog on a big screen.
		Window window2 = ((Activity)m_ctx).getWindow();
		window2.getDecorView().getDrawingRect(rect);

		WindowManager.LayoutParams lps = m_dialog.getWindow().getAttributes();
		if (m_bigscr) {
			lps.height = (int) (rect.height() * 0.7f);//this is tablet
			lps.width = (int) (rect.width() * 0.9f);
		}else{
			lps.height = (int) (rect.height() * 0.95f);
			lps.width = (int) (rect.width() * 1.0f);
		}
		m_dialog.getWindow().setAttributes(lps);
		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);

		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		butBack.setVisibility(View.GONE);
		m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(18);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);

		ListViewColumn lvw;
		// Column keys match the names selected by m_SQL_ShowLista_; Codigo is what a row click
		// reads back.
		lvw = new ListViewColumn("Codigo", "Código",180,0,0,"",0);lvw.paddingLeft = 10;m_listview._addColumn(lvw);
		lvw = new ListViewColumn("Descricao", "Descrição",500,0,0,"",0); m_listview._addColumn(lvw);
		lvw = new ListViewColumn("Situacao", "Situação",100,0,0,"",0);m_listview._addColumn(lvw);
		lvw = new ListViewColumn("DescricaoAgeMar", "Descrição Extra",500,0,0,"",0);lvw.paddingRight=10;m_listview._addColumn(lvw);

		m_listview._setDbName(mDBName);
		m_listview._setSQLStatement(m_SQL_ShowLista_);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");
		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
		butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);
		butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);

		butFiltros.setVisibility(View.VISIBLE);

		// The funnel icon switches to its preferences variant whenever any filter is set.
		if (m_bigscr) {
			if (TemFiltros()) {
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			} else {
				butFiltros.setImageResource(R.drawable.funnel_128);
			}
		} else {
			if (TemFiltros()) {
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			} else {
				butFiltros.setImageResource(R.drawable.funnel_64);
			}
		}

		//------ Click buttons --------
		butFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowFiltros aux = new ShowFiltros();
				aux.execute();
			}
		});
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing counts as choosing nothing: the listener gets an empty product.
				if (thisInstance.onClicou != null){thisInstance.onClicou.onClicou(new CTabProdutos());}
				m_dialog.dismiss();
			}
		});
	}

	//--------------------------------------------- Aux SQLLists - CriaListas Classes ------------------------------------
	private class ListaGruFamSub {
		String ListaGrupo="";
		String ListaFam="";
		String ListaSubFam="";
		boolean Loaded=false;
	}
	/**
	 * Reads groups, families and subfamilies on one connection; after the first query, whichever
	 * helper is non-null is reused for the other two.
	 */
	private class CriaListasEselFiltros extends AsyncTask<Void, Void, ListaGruFamSub>{

		@Override
		protected void onPreExecute() {


			super.onPreExecute();
		}

		@Override
		protected ListaGruFamSub doInBackground(Void... params) {

			ListaGruFamSub aux = new ListaGruFamSub();

			//----------- Grupo -----------------------
			String lista="";
			StringBuilder SB_Grupo = new StringBuilder("Select Codigo,Descricao from TabGrupoPro order by Descricao");
			StringBuilder SB_FamPro = new StringBuilder("Select Codigo,Descricao from TabFamPro order by Descricao");
			StringBuilder SB_SubFamPro = new StringBuilder("Select Codigo,Descricao from TabSubFamPro order by Descricao");

			DB_Eventos CDE=null;DB_Empresa CDB=null;
			Cursor C=null;
			if (mDBName.equals(MainMod.DB_EventosName)){
				CDE = new DB_Eventos(m_ctx,mDBName);
				CDE.open();
				C = CDE.Database().rawQuery(SB_Grupo.toString(), null);
			}else{
				CDB = new DB_Empresa(m_ctx,mDBName);
				CDB.open();
				C = CDB.Database().rawQuery(SB_Grupo.toString(),null);
			}

			// The leading record has an empty code, so choosing it on the filter page leaves that
			// filter blank.
			lista = MainMod.Esel_SepField + "Todos os Grupos" + MainMod.Esel_SepReg ;
			while (C.moveToNext()){
				lista = lista + C.getString(C.getColumnIndex("Codigo")) + MainMod.Esel_SepField;
				lista = lista + "["+ C.getString(C.getColumnIndex("Codigo"))+"] " + C.getString(C.getColumnIndex("Descricao"))+MainMod.Esel_SepReg ;
			}
			C.close();
			aux.ListaGrupo=lista;
			//----------- Familia -----------------------
			lista="";
			if (CDE==null){
				C = CDB.Database().rawQuery(SB_FamPro.toString(), null);
			}else{
				C = CDE.Database().rawQuery(SB_FamPro.toString(), null);
			}

			lista = MainMod.Esel_SepField + "Todas as Famílias" + MainMod.Esel_SepReg ;
			while (C.moveToNext()){
				lista = lista + C.getString(C.getColumnIndex("Codigo")) + MainMod.Esel_SepField;
				lista = lista + "["+ C.getString(C.getColumnIndex("Codigo"))+"] " + C.getString(C.getColumnIndex("Descricao"))+MainMod.Esel_SepReg ;
			}
			C.close();
			aux.ListaFam=lista;
			//----------- SubFamilia -----------------------
			lista="";
			if (CDE==null){
				C = CDB.Database().rawQuery(SB_SubFamPro.toString(), null);
			}else{
				C = CDE.Database().rawQuery(SB_SubFamPro.toString(), null);
			}

			lista = MainMod.Esel_SepField + "Todas as Subfamílias" + MainMod.Esel_SepReg ;
			while (C.moveToNext()){
				lista = lista + C.getString(C.getColumnIndex("Codigo")) + MainMod.Esel_SepField;
				lista = lista + "["+ C.getString(C.getColumnIndex("Codigo"))+"] " + C.getString(C.getColumnIndex("Descricao"))+MainMod.Esel_SepReg ;
			}
			C.close();
			aux.ListaSubFam=lista;

			if (CDB!=null)CDB.close();
			if (CDE!=null)CDE.close();


			return aux;
		}

		@Override
		protected void onPostExecute(ListaGruFamSub result) {
			// Copies into the shared instance on the UI thread instead of replacing it, keeping
			// the object the filter page reads.
			m_listaGruFamSub.ListaFam=result.ListaFam;
			m_listaGruFamSub.ListaGrupo=result.ListaGrupo;
			m_listaGruFamSub.ListaSubFam=result.ListaSubFam;
			m_listaGruFamSub.Loaded=true;
			super.onPostExecute(result);
		}
	}

	//--------------------------------------------- SHOW Lista Classes ------------------------------------
	private class ShowLista extends AsyncTask<String ,String,String>{

		@Override
		protected void onPreExecute() {
			m_show = "LISTA";
			PrepareDialog();
			ListViewManager lv = (ListViewManager) m_listview;
			lv.setOnListClickListener(new ListViewManager.onListClickListener() {
				@Override
				public void onListClick(int position, long id) {
					// The full product is reloaded by code before it is stored, reported and the
					// dialog is dismissed.
					String codigo = m_listview._getStringColumnValue(position,"Codigo");
					CTabProdutos aux= new CTabProdutos();
					aux.LoadDB(m_ctx,codigo,mDBName);
					m_Selecionado = aux;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					if (thisInstance.onClicou != null){thisInstance.onClicou.onClicou(m_Selecionado);}
					m_dialog.dismiss();
				}
			});

			// The A-Z button switches the dialog to the first-letter page.
			butAZ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAZ aux = new ShowAZ();
					aux.execute();
				}
			});

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strings) {

			String AZ = "";
			// With no argument strings[0] throws, so AZ falls back to empty and no prefix
			// condition is added.
			try{
				AZ = strings[0].toString();
			}catch(Exception e){
				AZ = "";
			}

			StringBuilder sb = new StringBuilder(m_SQL_ShowLista_);
			ArrayList<String> listPar = new ArrayList<>();
			if (mFiltraBloq){
				sb.append(" and TabSituacao.Movimenta = 1 ");
			}
			sb.append(m_aditionalAndSQL);

			// Each condition appends its ? and its value in the same order, which keeps
			// placeholders and values paired.
			if (m_filtroCodigo.trim().length()>0){
				sb.append(" and Produtos.Codigo like ? ");
				listPar.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				sb.append(" and Produtos.Descricao like ? ");
				listPar.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroGru.trim().length()>0){
				sb.append(" and Produtos.Grupo=? ");
				listPar.add(m_filtroGru);

			}
			if (m_filtroFam.trim().length()>0){
				sb.append(" and Produtos.Familia=? ");
				listPar.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				sb.append(" and Produtos.SubFamilia=? ");
				listPar.add(m_filtroSub);
			}
			// The prefix length sets the substring width; "AB" yields
			// upper(substr(descricao,1,2))=? bound to "AB".
			if (AZ.trim().length()>0){
				sb.append(" and upper(substr(Produtos.descricao,1," + AZ.length() +"))=?");
				listPar.add(AZ);
			}
			sb.append(" " + m_Order_ShowLista);
			// Rows are capped at MainMod.config_MaxRegGrelhas.
			sb.append(" Limit " + MainMod.config_MaxRegGrelhas);
			// Parameters are given to the list before onPostExecute sets the statement and loads
			// it.
			if (listPar.size()>0){
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(listPar));
			}else{
				m_listview._setSQLWherePars(null);
			}
			return sb.toString();
		}

		@Override
		protected void onPostExecute(final String Qry) {
			m_listview._setSQLStatement(Qry);
			m_listview._Load();
			// The dialog is shown only when the list reports its load finished, so the first page
			// appears after its rows are ready.
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int nrRegistos) {
					m_dialog.show();
					WriteTitulo();
				}
			});

			super.onPostExecute(Qry);
		}
	}

	//--------------------------------------------- SHOW Filtros Classes ------------------------------------
	private class ShowFiltros extends AsyncTask<Void, Void, Void>{
		ETextBox txtCodigo,txtDescricao;
		Esel eselGrupo,eselFamilia,eselSubfamilia;

		@Override
		protected void onPreExecute() {
			// Clears the page container of the previous layout before PrepareDialog swaps in a
			// fresh one.
			m_layout_pagina.removeAllViews();
			PrepareDialog();
			float textsize = 18;
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				textsize = 20;
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				textsize = 15;
			}
			butBack.setVisibility(View.VISIBLE);
			// Only AZ and LISTA are handled because the filter button is hidden on the two- and
			// three-letter pages, and this page leaves m_show unchanged.
			butBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_show.equals("AZ")){
						ShowAZ aux = new ShowAZ();
						aux.execute();
					}else if (m_show.equals("LISTA")){
						ShowLista aux = new ShowLista();
						aux.execute();
					}

				}
			});

			//Layout e Scroll
			LinearLayout lo_filtros = new LinearLayout(m_ctx);
			lo_filtros.setOrientation(LinearLayout.VERTICAL);
			lo_filtros.setGravity(Gravity.CENTER_VERTICAL);
			lo_filtros.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));


			ScrollView sv = new ScrollView(m_ctx);
			sv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

			// Clears the container of the freshly prepared layout before the form is added.
			m_layout_pagina.removeAllViews();

			//Codigo
			TextView txt = new TextView(m_ctx);
			txt.setText("Código :");
			txt.setTextSize(textsize);
			lo_filtros.addView(txt);
			txtCodigo = new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			lo_filtros.addView(txtCodigo);
			//Descricao
			txt = new TextView(m_ctx);
			txt.setText("Descrição :");
			txt.setTextSize(textsize);
			lo_filtros.addView(txt);
			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lo_filtros.addView(txtDescricao);
			//Grupo
			txt = new TextView(m_ctx);
			txt.setText("Grupo :");
			txt.setTextSize(textsize);
			lo_filtros.addView(txt);
			eselGrupo = new Esel(m_ctx,null);
			eselGrupo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			eselGrupo._setLista(m_listaGruFamSub.ListaGrupo,MainMod.Esel_SepField,MainMod.Esel_SepReg);
			// A stored key is preselected only when set; otherwise the selector keeps its default
			// entry.
			if (m_filtroGru.trim().length()>0) eselGrupo._setChave(m_filtroGru);
			lo_filtros.addView(eselGrupo);
			//Familia
			txt = new TextView(m_ctx);
			txt.setText("Família :");
			txt.setTextSize(textsize);
			lo_filtros.addView(txt);
			eselFamilia = new Esel(m_ctx,null);
			eselFamilia.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			eselFamilia._setLista(m_listaGruFamSub.ListaFam,MainMod.Esel_SepField,MainMod.Esel_SepReg);
			if (m_filtroFam.trim().length()>0) eselFamilia._setChave(m_filtroFam);
			lo_filtros.addView(eselFamilia);
			//Subfamilia
			txt = new TextView(m_ctx);
			txt.setText("Subfamília :");
			txt.setTextSize(textsize);
			lo_filtros.addView(txt);
			eselSubfamilia = new Esel(m_ctx,null);
			eselSubfamilia.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			eselSubfamilia._setLista(m_listaGruFamSub.ListaSubFam,MainMod.Esel_SepField,MainMod.Esel_SepReg);
			if (m_filtroSub.trim().length()>0) eselSubfamilia._setChave(m_filtroSub);
			lo_filtros.addView(eselSubfamilia);

			txt = new TextView(m_ctx);
			txt.setText(" ");
			txt.setTextSize(textsize);
			lo_filtros.addView(txt);

			ImageButton but = new ImageButton(m_ctx);
			if (m_bigscr){
				but.setImageResource(R.drawable.lupa_128);
			}else{
				but.setImageResource(R.drawable.lupa_64);
			}
			lo_filtros.addView(but);

			sv.addView(lo_filtros);
			m_layout_pagina.addView(sv);

			//------ Click buttons --------
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves the form into the shared filter fields, then reruns the page the
					// filter page was opened from so the new filters apply.
					m_filtroCodigo = txtCodigo.getText().toString();
					m_filtroDescricao = txtDescricao.getText().toString();
					m_filtroGru = eselGrupo._getChave();
					m_filtroFam = eselFamilia._getChave();
					m_filtroSub = eselSubfamilia._getChave();

					if (m_show.equals("AZ")){
						ShowAZ aux = new ShowAZ();
						aux.execute();
					}else if (m_show.equals("LISTA")){
						ShowLista aux = new ShowLista();
						aux.execute();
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

	//--------------------------------------------- SHOW AZ Classes ------------------------------------
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>>{

		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AZ";
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			// Re-read because PrepareDialog replaced the view; its list icon leads back to the
			// full product list.
			butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.list_128);
			}else{
				butBack.setImageResource(R.drawable.list_64);
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowLista aux = new ShowLista();
					aux.execute();
				}
			});

			// Empties the page container so the letter buttons are the only content.
			m_layout_pagina.removeAllViews();

			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... voids) {
			ArrayList<String> ret= new ArrayList<>();
			StringBuilder sb = new StringBuilder(m_SQL_ShowAZ_);
			if (mFiltraBloq){
				sb.append(" and TabSituacao.Movimenta=1 ");
			}
			sb.append(m_aditionalAndSQL);
			ArrayList<String> listPar = new ArrayList<>();
			if (m_filtroCodigo.trim().length()>0){
				sb.append(" and Produtos.Codigo like ? ");
				listPar.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				sb.append(" and Produtos.Descricao like ? ");
				listPar.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroGru.trim().length()>0){
				sb.append(" and Produtos.Grupo=? ");
				listPar.add(m_filtroGru);

			}
			if (m_filtroFam.trim().length()>0){
				sb.append(" and Produtos.Familia=? ");
				listPar.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				sb.append(" and Produtos.SubFamilia=? ");
				listPar.add(m_filtroSub);
			}
			// No Limit here, unlike the product list, so every distinct letter appears.
			sb.append(" Order by Produtos.Descricao ");
			boolean eventos = mDBName.equals(MainMod.DB_EventosName);
			DB_Eventos CDE=null;DB_Empresa CDB=null;
			Cursor C=null;
			if (eventos){
				CDE = new DB_Eventos(m_ctx,mDBName);
				CDE.open();
				// An empty parameter list still produces an array here, to match a query with no
				// placeholders.
				C = CDE.Database().rawQuery(sb.toString(), Funcoes.stringarray_ArrayList2Array(listPar));
			}else{
				CDB = new DB_Empresa(m_ctx,mDBName);
				CDB.open();
				C = CDB.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array(listPar));
			}
			if (C!=null){
				while(C.moveToNext()){
					ret.add(C.getString(C.getColumnIndex("letra")));
				}
				C.close();
			}
			if (CDB!=null)CDB.close();
			if (CDE!=null)CDE.close();
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			EFlowLayout realLayout = new EFlowLayout(m_ctx);
			VerticalScrollView SV = new VerticalScrollView(m_ctx);
			SV.addView(realLayout);
			m_layout_pagina.addView(SV);
			android.widget.Button but;
			for(String item : result){
				but=new Button(m_ctx);

				if (m_bigscr){
					but.setHeight(MainMod.BAZ_HeightBig);
					but.setWidth(MainMod.BAZ_WidthBig);
					but.setText(item);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth(MainMod.BAZ_Width);
					but.setText(item);

				}
				// A letter button opens the two-letter page for that letter.
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button button = (Button)v;
						ShowAAZZ aux = new ShowAAZZ();
						aux.execute(button.getText().toString());
					}
				});
				realLayout.addView(but);
			}
			// The dialog is shown here because in letter mode this is the first page opened.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Second level: lists the two-letter prefixes that start with the chosen letter.
	 */
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			// Does not call PrepareDialog: it reuses the current dialog views and only empties the
			// page container.
			m_progress_dialog.show();
			m_show = "AAZZ";
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAZ aux = new ShowAZ();
					aux.execute();
				}
			});
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... param) {

			ArrayList<String> ret= new ArrayList<>();
			StringBuilder sb = new StringBuilder(m_SQL_ShowAAZZ_);
			if (mFiltraBloq){
				sb.append(" and TabSituacao.Movimenta= 1 ");
			}
			sb.append(m_aditionalAndSQL);
			ArrayList<String> listPar = new ArrayList<>();
			// Prefix plus "%" binds the LIKE placeholder in m_SQL_ShowAAZZ_; "B" becomes "B%".
			listPar.add(param[0] + "%");

			if (m_filtroCodigo.trim().length()>0){
				sb.append(" and Produtos.Codigo like ? ");
				listPar.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				sb.append(" and Produtos.Descricao like ? ");
				listPar.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroGru.trim().length()>0){
				sb.append(" and Produtos.Grupo=? ");
				listPar.add(m_filtroGru);

			}
			if (m_filtroFam.trim().length()>0){
				sb.append(" and Produtos.Familia=? ");
				listPar.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				sb.append(" and Produtos.SubFamilia=? ");
				listPar.add(m_filtroSub);
			}
			sb.append(" Order by Produtos.Descricao ");

			// The chosen letter itself is the first result, so the user can also list every
			// product under that letter; "B" gives "B", "BA", "BE", and so on.
			ret.add(param[0]);
			// Set on the background thread and read later by the three-letter page's back button.
			lastLetraAAAZZZ=param[0];
			boolean eventos = mDBName.equals(MainMod.DB_EventosName);
			DB_Eventos CDE=null;DB_Empresa CDB=null;
			Cursor C=null;
			if (eventos){
				CDE = new DB_Eventos(m_ctx,mDBName);
				CDE.open();
				C = CDE.Database().rawQuery(sb.toString(), Funcoes.stringarray_ArrayList2Array(listPar));
			}else{
				CDB = new DB_Empresa(m_ctx,mDBName);
				CDB.open();
				C = CDB.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array(listPar));
			}
			if (C!=null){
				while(C.moveToNext()){
					ret.add(C.getString(C.getColumnIndex("letra")));
				}
				C.close();
			}
			if (CDB!=null)CDB.close();
			if (CDE!=null)CDE.close();

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			EFlowLayout realLayout = new EFlowLayout(m_ctx);
			VerticalScrollView SV = new VerticalScrollView(m_ctx);
			SV.addView(realLayout);
			m_layout_pagina.addView(SV);
			Button but;
			for(String item : result){
				but=new Button(m_ctx);

				if (m_bigscr){
					but.setHeight(MainMod.BAZ_HeightBig);
					but.setWidth(MainMod.BAZ_WidthBig);
					but.setText(item);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth(MainMod.BAZ_Width);
					but.setText(item);

				}
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With PesqProTresNiveis equal to 0 a prefix goes straight to the product
						// list; otherwise it opens the three-letter page.
						if (MainMod.PesqProTresNiveis==0){
							Button button = (Button)v;
							ShowLista aux = new ShowLista();
							aux.execute(button.getText().toString());
						}else{
							Button button = (Button)v;
							ShowAAAZZZ aux = new ShowAAAZZZ();
							aux.execute(button.getText().toString());
						}
					}
				});
				realLayout.addView(but);
			}
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Third level: three-letter prefixes under a two-letter prefix, whose own entry comes first in
	 * the results.
	 */
	private class ShowAAAZZZ extends AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			m_progress_dialog.show();
			m_show = "AAAZZZ";
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			// Back rebuilds the two-letter page from the remembered prefix.
			butBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAAZZ aux = new ShowAAZZ();
					aux.execute(lastLetraAAAZZZ);
				}
			});
			m_layout_pagina.removeAllViews();

		}

		@Override
		protected ArrayList<String> doInBackground(String... param) {

			ArrayList<String> ret= new ArrayList<>();
			StringBuilder sb = new StringBuilder(m_SQL_ShowAAAZZZ_);
			if (mFiltraBloq){
				sb.append(" and TabSituacao.Movimenta= 1 ");
			}
			sb.append(m_aditionalAndSQL);
			ArrayList<String> listPar = new ArrayList<>();
			// Prefix plus "%" fills the single placeholder in m_SQL_ShowAAAZZZ_ before any filter
			// values.
			listPar.add(param[0] + "%");

			if (m_filtroCodigo.trim().length()>0){
				sb.append(" and Produtos.Codigo like ? ");
				listPar.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				sb.append(" and Produtos.Descricao like ? ");
				listPar.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroGru.trim().length()>0){
				sb.append(" and Produtos.Grupo=? ");
				listPar.add(m_filtroGru);

			}
			if (m_filtroFam.trim().length()>0){
				sb.append(" and Produtos.Familia=? ");
				listPar.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				sb.append(" and Produtos.SubFamilia=? ");
				listPar.add(m_filtroSub);
			}
			sb.append(" Order by Produtos.Descricao ");

			ret.add(param[0]);
			boolean eventos = mDBName.equals(MainMod.DB_EventosName);
			DB_Eventos CDE=null;DB_Empresa CDB=null;
			Cursor C=null;
			if (eventos){
				CDE = new DB_Eventos(m_ctx,mDBName);
				CDE.open();
				C = CDE.Database().rawQuery(sb.toString(), Funcoes.stringarray_ArrayList2Array(listPar));
			}else{
				CDB = new DB_Empresa(m_ctx,mDBName);
				CDB.open();
				C = CDB.Database().rawQuery(sb.toString(),Funcoes.stringarray_ArrayList2Array(listPar));
			}
			if (C!=null){
				while(C.moveToNext()){
					ret.add(C.getString(C.getColumnIndex("letra")));
				}
				C.close();
			}
			if (CDB!=null)CDB.close();
			if (CDE!=null)CDE.close();

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			EFlowLayout realLayout = new EFlowLayout(m_ctx);
			VerticalScrollView SV = new VerticalScrollView(m_ctx);
			SV.addView(realLayout);
			m_layout_pagina.addView(SV);
			Button but;
			for(String item : result){
				but=new Button(m_ctx);

				if (m_bigscr){
					but.setHeight(MainMod.BAZ_HeightBig);
					// Buttons are 1.3 times wider for three-character labels; a base width of 100
					// gives 130.
					but.setWidth((int) (MainMod.BAZ_WidthBig * 1.3));
					but.setText(item);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth((int) (MainMod.BAZ_Width * 1.3 ));
					but.setText(item);

				}
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button button = (Button)v;
						// A prefix button opens the product list limited to descriptions starting
						// with that text.
						ShowLista aux = new ShowLista();
						aux.execute(button.getText().toString());
					}
				});
				realLayout.addView(but);
			}
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * True when any filter has non-blank text; joining the trimmed values makes the length above
	 * zero only then.
	 */
	private boolean TemFiltros(){
		boolean ret=true;
		String F = m_filtroCodigo.trim() + m_filtroDescricao.trim() + m_filtroGru.trim() + m_filtroFam.trim() + m_filtroSub.trim();
		ret = F.length() > 0;
		return ret;
	}
}
