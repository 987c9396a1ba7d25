/*
 * Shows the chosen machine on a title button with a clear button beside it, and opens a search
 * dialog to pick a machine from the TabMaquinas table. _Init must run first: it builds both
 * buttons, sets thisInstance and picks the large or small layout, and the other public methods
 * rely on those fields. Clicking the title or calling _ShowPesquisa creates a new Dialog and runs
 * either ShowAZ or ShowLista. From there ShowAZ, ShowAAZZ, ShowLista and ShowFiltros replace one
 * another inside the same dialog, and m_show records which view is current so filters and back
 * buttons can return to it. Filter fields and the extra SQL fragment are kept on the instance and
 * appended to the queries, and selections, clears and closes are reported to the onClicou
 * listener.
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

public class CTabPesqMaquinas extends RelativeLayout {

	private Context m_ctx;
	Dialog m_dialog = null;

	private ProgressDialog m_progress_dialog;
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	EButton butTitulo;
	EButton butClear;
	ImageButton butBack;
	ImageButton butAZ;
	ImageButton butFiltros;
	ImageButton butClose;
	ListViewManager m_listview;
	CTabPesqMaquinas thisInstance;

	/**
	 * Dialog layout resource, set in _Init to the big-screen or small-screen variant; the id
	 * fields below are looked up inside whichever layout it names.
	 */
	int layout_res_base = 0;
	int layout_cabFoto = 0;
	int layout_listview = R.id.ctab_lvwtabela;
	int layout_butBack = R.id.ctab_back;
	int layout_butAZ = R.id.ctab_az;
	int layout_butFiltros = R.id.ctab_filtros;
	int layout_butClose = R.id.ctab_close;
	int layout_Pagina = R.id.ctab_lo_pagina;

	/**
	 * Machine currently shown on the title button, or null when nothing is chosen; _getConteudo
	 * returns an empty CTabMaquinas in place of the null.
	 */
	CTabMaquinas m_Selecionado;
	String m_initialText = "Máquinas - Clique para selecionar";
	String m_Titulo = "Seleção de Máquina";
	/**
	 * Each base statement ends inside its WHERE clause, so m_aditionalAndSQL and the filter
	 * conditions are appended straight after it, each starting with and.
	 */
	String m_SQL_ShowLista = "Select NumRegisto,Codigo,Descricao,Ano,Motor from TabMaquinas Where ifnull(RegistoLocal,0)=0 ";
	String m_Order_ShowLista = "Order by Codigo";
	String m_SQL_ShowAZ = "Select distinct upper(substr(descricao,1,1)) as letra from TabMaquinas Where ifnull(RegistoLocal,0)=0 ";
	/**
	 * The trailing ? is bound to the prefix chosen in the letter view, so in ShowAAZZ that value
	 * must be the first parameter added, before any filter values.
	 */
	String m_SQL_ShowAAZZ = "Select distinct upper(substr(descricao,1,3)) as letra from TabMaquinas Where ifnull(RegistoLocal,0)=0 and Upper(descricao) like ?";
	String m_aditionalAndSQL = "";
	/**
	 * Filter text kept across dialog openings; _Clear resets the selection but leaves these as
	 * they are.
	 */
	String m_filtroCodigo = "";
	String m_filtroDescricao = "";
	String m_filtroNumSer = "";
	String m_filtroGru = "";
	String m_filtroFam = "";
	String m_filtroSub = "";
	/**
	 * Name of the view on screen in the dialog: LISTA, AZ or AAZZ, set in each task's
	 * onPreExecute; ShowFiltros reads it to know which view to go back to.
	 */
	String m_show = "";
	/**
	 * Height passed to setHeight on both the title and the clear button.
	 */
	int m_height = 50;

	boolean m_bigscr = true;
	private boolean m_inicialletras = false;
	boolean m_showfoto = false;

	/**
	 * Receives the chosen machine; on clear or dialog close it gets a new empty CTabMaquinas
	 * rather than null.
	 */
	public interface onClicouListener {
		void onClicou(CTabMaquinas data);
	}

	private onClicouListener onClicou = null;
	public void setOnClicouListener(onClicouListener l) {
		onClicou = l;
	}

	public CTabPesqMaquinas(Context context) {
		super(context);
		m_ctx = context;
		DesignView();
	}
	public CTabPesqMaquinas(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		DesignView();
	}
	/**
	 * Only in the layout editor is anything drawn here: a placeholder button labelled with the id
	 * and tag, since the real buttons are built by _Init at run time.
	 */
	private void DesignView() {
		if (isInEditMode())
		{
			Button but = new Button(m_ctx);
			but.setText("CTabPesqSituacao " + getId() + " " + getTag());
			LayoutParams lp;
			lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			addView(but, lp);
		}
	}

	/**
	 * Replacing the prompt goes through _Clear, so it also drops the current selection and fires
	 * the listener.
	 */
	public void _setInicialText(String ini) {
		m_initialText = ini;
		_Clear();
	}

	/**
	 * Needs _Init first, because butTitulo, butClear and thisInstance are only set there.
	 */
	public void _Clear() {
		m_Selecionado = null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		butTitulo.setCompoundDrawables(null, null, null, null);
		// Avisar ouvinte se existir
		if (thisInstance.onClicou !=null) {
			thisInstance.onClicou.onClicou(new CTabMaquinas());
		}
	}

	/**
	 * Enabling turns on the clear button only when a machine is selected, so an empty control
	 * never offers clear; disabling always turns it off.
	 */
	@Override
	public void setEnabled(boolean v) {
		if (v) {
			if (m_Selecionado != null)
				butClear.setEnabled(v);
		} else {
			butClear.setEnabled(v);
		}
		butTitulo.setEnabled(v);
		super.setEnabled(v);
	}

	/**
	 * With nothing selected the test runs against the new CTabMaquinas returned by _getConteudo.
	 */
	public boolean _isVazio() {
		return (_getConteudo().Codigo.trim().length() == 0);
	}

	public CTabMaquinas _getConteudo() {
		if (m_Selecionado == null)
			return new CTabMaquinas();
		else
			return m_Selecionado;
	}

	/**
	 * Reloads the selected machine by its code so the title shows current database values. A blank
	 * code or a failed load falls back to _Clear, which also notifies the listener. The clear
	 * button follows the title's enabled state, so a disabled control keeps it off.
	 */
	public void _performValidate() {
		if (m_Selecionado == null || m_Selecionado.Codigo.trim().length() == 0) {
			_Clear();
			return;
		}
		// Ler a informacao pelo codigo
		CTabMaquinas tmp = new CTabMaquinas();
		if (!tmp.LoadMaquina(m_ctx, m_Selecionado.Codigo)) {
			_Clear();
			return;
		}
		// Mostrar informacao lida da base de dados
		ShowSelecionado(tmp);
		m_Selecionado = tmp;
		butClear.setEnabled(butTitulo.isEnabled());
	}

	/**
	 * Selects a machine by code without notifying the listener. A blank code is ignored and leaves
	 * any earlier selection; an unknown code puts a not-found message on the title and keeps
	 * m_Selecionado as it was.
	 */
	public void _setConteudo(String codigo) {
		if (codigo.trim().length() == 0) return;
		// Ler a informacao pelo codigo
		CTabMaquinas tmp = new CTabMaquinas();
		if (!tmp.LoadMaquina(m_ctx, codigo)) {
			// Codigo nao encontrado
			butClear.setEnabled(false);
			butTitulo.setText("O Código (" + codigo + ") não foi encontrado!");
			return;
		}
		// Mostrar informacao lida da base de dados
		ShowSelecionado(tmp);
		m_Selecionado = tmp;
		butClear.setEnabled(butTitulo.isEnabled());
	}

	/**
	 * The fragment is padded with spaces and appended after the base WHERE clause of every query,
	 * so it should start with and.
	 */
	public void _setAdditionalAndSQL(String sql) {
		m_aditionalAndSQL = " " + sql + " ";
	}

	/**
	 * Same steps as the title button's click: a new Dialog and progress dialog each time, then the
	 * letter view or the list depending on the flag given to _Init.
	 */
	public void _ShowPesquisa() {
		m_dialog = new Dialog(m_ctx);
		WriteTitulo();
		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if (m_inicialletras)
			new ShowAZ().execute();
		else
			new ShowLista().execute();
	}

	/**
	 * Builds the two buttons and must be called before any other public method. inicialletras
	 * selects whether the search opens on the A-Z letter buttons or straight on the list.
	 */
	public void _Init(Context context, boolean inicialletras) {
		m_inicialletras = inicialletras;
		m_ctx = context;
		thisInstance = this;

		m_bigscr = Funcoes.boolean_IsBigDisplay();
		// Definir o layout
		if (m_bigscr)
			layout_res_base = R.layout.ctab_tab;
		else
			layout_res_base = R.layout.ctab;
		layout_listview = R.id.ctab_lvwtabela;
		layout_butBack = R.id.ctab_back;
		layout_butAZ = R.id.ctab_az;
		layout_butFiltros = R.id.ctab_filtros;
		layout_butClose = R.id.ctab_close;
		layout_Pagina = R.id.ctab_lo_pagina;
		layout_cabFoto = 0;

		this.setGravity(Gravity.CENTER_VERTICAL);

		// Botao de Titulo
		ViewID viewid = new ViewID();
		butTitulo = new EButton(context);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(m_height);
		if (m_bigscr)
			butTitulo.setTextSize(22);
		else
			butTitulo.setTextSize(14);
		butTitulo.setId(viewid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo, lp);
		// Botao de Clear
		butClear = new EButton(context);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(m_height);
		butClear.setId(viewid.getUniqueId());
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear, lp);
		butClear.setEnabled(false);

		// Dimensionar o botao principal
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The title was first added at full width; once butClear exists with its id, these params
		// replace the first ones so the title stops at the clear button's left edge.
		lp.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(lp);

		// Eventos
		// Abrir dialogo
		butTitulo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_dialog = new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog = new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				if (m_inicialletras)
					new ShowAZ().execute();
				else
					new ShowLista().execute();
			}
		});
		// Clear
		butClear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_Clear();
			}
		});
	}

	private void WriteTitulo() {
		String tit = m_Titulo;
		m_dialog.setTitle(tit);
	}

	/**
	 * Codes longer than 12 characters after trimming are replaced by S/COD; a 13-character code
	 * shows as S/COD - followed by the description.
	 */
	private void ShowSelecionado(CTabMaquinas item) {
		if (item.Codigo.trim().length() > 12) {
			// Codigos longos sao mostrados como S/COD
			butTitulo.setText("S/COD - " + item.Descricao);
		}
		else {
			butTitulo.setText(item.Codigo + " - " + item.Descricao);
		}
	}

	/**
	 * Rebuilds the dialog content from layout_res_base and sets up the list columns again each
	 * time a view calls it. m_ctx must be an Activity, since its window size is read.
	 */
	private void PrepareDialog() {
		m_dialog.setContentView(layout_res_base);
		Activity act = (Activity)m_ctx;

		TextView title = (TextView) m_dialog.findViewById(android.R.id.title);
		if (title != null) {
			title.setGravity(Gravity.CENTER);
			title.setTextSize(25);
		}

		Rect displayRectangle = new Rect();
		Window window = act.getWindow();
		window.getDecorView().getDrawingRect(displayRectangle);

		// Sizes the dialog from the activity's drawing rect: on a 1280x800 big screen it becomes
		// 1152 wide by 560 high; on small screens it takes the full width and 95% of the height.
		WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
		if (m_bigscr) {
			params.height = (int) (displayRectangle.height() * 0.7f);
			params.width = (int) (displayRectangle.width() * 0.9f);
		}
		else {
			params.height = (int) (displayRectangle.height() * 0.95f);
			params.width = (int) (displayRectangle.width() * 1.0f);
		}
		m_dialog.getWindow().setAttributes(params);

		// Layout de pagina
		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);

		// BackBut
		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		// Back is hidden by default; ShowAZ, ShowAAZZ and ShowFiltros make it visible and give it
		// their own target.
		butBack.setVisibility(View.GONE);

		m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);

		ListViewColumn col;

		col = new ListViewColumn("Codigo", "Código", 180, 0, 0, "", 0);
		col.paddingLeft = 10;
		m_listview._addColumn(col);
		col = new ListViewColumn("Descricao", "Descrição", 350, 0, 0, "", 0);
		m_listview._addColumn(col);
		col = new ListViewColumn("Ano", "Ano", 100, 0, 0, "", 2);
		col.paddingRight = 10;
		m_listview._addColumn(col);
		col = new ListViewColumn("Motor", "Nº Série", 200, 0, 0, "", 2);
		col.paddingRight = 10;
		m_listview._addColumn(col);
		m_listview._setDbName(MainMod.DB_ObrasName);
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		// Rows are keyed by NumRegisto, which the list passes as id to the click listener.
		m_listview._setFieldForRecordID("NumRegisto");

		// Botao Close Dialog
		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);

		// Botão Filtros
		butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);
		butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		// The funnel icon changes when any filter field is non-blank, so the user can see that
		// results are narrowed.
		if (m_bigscr) {
			if (TemFiltros())
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			else
				butFiltros.setImageResource(R.drawable.funnel_128);
		} else {
			if (TemFiltros())
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			else
				butFiltros.setImageResource(R.drawable.funnel_64);
		}
		// Eventos
		// Filtros
		butFiltros.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new ShowFiltros().execute();
			}
		});
		// Close Dialog
		butClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Avisar ouvinte se existir
				if (thisInstance.onClicou !=null) {
					thisInstance.onClicou.onClicou(new CTabMaquinas());
				}
				m_dialog.dismiss();
			}
		});
	}

	/**
	 * True when at least one of the six filter fields has non-blank text; summing the trimmed
	 * lengths works as an any-non-empty test.
	 */
	private boolean TemFiltros() {
		return (m_filtroCodigo.trim().length() + m_filtroDescricao.trim().length() +
				m_filtroNumSer.trim().length() +
				m_filtroGru.trim().length() + m_filtroFam.trim().length() + m_filtroSub.trim().length()) > 0;
	}

	/**
	 * Shows the machine grid, executed either with a prefix from ShowAAZZ or with no argument. The
	 * SQL is built in doInBackground, and the list is loaded and the dialog shown in
	 * onPostExecute.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			m_show = "LISTA";
			PrepareDialog();
			// A row click loads the machine by code and year, shows it on the title, enables
			// clear, reports it and closes the dialog.
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				@Override
				public void onListClick(int position, long id) {
					// Save item selected
					String cod = m_listview._getStringColumnValue(position, "Codigo");
					String ano = m_listview._getStringColumnValue(position, "Ano");
					CTabMaquinas tmp = new CTabMaquinas();
					tmp.LoadMaquina(m_ctx, cod, ano);
					m_Selecionado = tmp;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					// Avisar ouvinte se existir
					if (thisInstance.onClicou !=null) thisInstance.onClicou.onClicou(m_Selecionado);
					// Fim do Dialog
					m_dialog.dismiss();
				}
			});
			// Click do Butao Letras
			butAZ.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new ShowAZ().execute();
				}
			});
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String letra = "";
			// Executing with no arguments makes params[0] throw, which is caught, so letra stays
			// empty and no prefix condition is added.
			try { letra = params[0]; } catch (Exception e) {}
			ArrayList<Object> pars = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder();
			sql.append(m_SQL_ShowLista);
			sql.append(m_aditionalAndSQL);
			// Adicionar Filtros
			if (m_filtroCodigo.trim().length() > 0) {
				sql.append(" and Codigo like ? ");
				pars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				sql.append(" and Descricao like ? ");
				pars.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroNumSer.trim().length() > 0) {
				sql.append(" and Motor like ? ");
				pars.add("%" + m_filtroNumSer.trim() + "%");
			}
			// The prefix length sets the substring size: for BOM the condition is
			// upper(substr(descricao,1,3))=? bound to BOM.
			if (letra.trim().length() > 0) {
				sql.append(" and upper(substr(descricao,1," + letra.length() + "))=?");
				pars.add(letra);
			}
			sql.append(" ");
			sql.append(m_Order_ShowLista);
			// The row count is capped by the configured grid limit.
			sql.append(" Limit " + MainMod.config_MaxRegGrelhas);
			// Parameters are bound in the same order their ? marks were appended; with no
			// parameters the list gets null rather than an empty array.
			if (pars.size() > 0 ) m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(pars));
			else m_listview._setSQLWherePars(null);
			return sql.toString();
		}
		@Override
		protected void onPostExecute(String result) {
			m_listview._setSQLStatement(result);
			m_listview._Load();
			// The dialog is shown and retitled from the load-finished callback, so it opens with
			// the rows in place.
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int r) {
					m_dialog.show();
					WriteTitulo();
				}
			});
			super.onPostExecute(result);
		}
	}

	/**
	 * Shows one button per distinct uppercase first letter of the description, limited by the same
	 * base SQL, extra fragment and filters as the list.
	 */
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AZ";
			PrepareDialog();
			// Letras
			butAZ.setVisibility(View.GONE);
			butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
			if (m_bigscr)
				butBack.setImageResource(R.drawable.list_128);
			else
				butBack.setImageResource(R.drawable.list_64);
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new ShowLista().execute();
				}
			});

			// Limpar LinearLayout
			m_layout_pagina.removeAllViews();

			super.onPreExecute();
		}
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> items = new ArrayList<String>();
			DB_Obras db;
			// Each task opens and closes its own database handle within doInBackground.
			db = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
			db.open();
			StringBuilder sql = new StringBuilder();
			sql.append(m_SQL_ShowAZ);
			sql.append(m_aditionalAndSQL);
			// Adicionar Filtros
			ArrayList<Object> pars = new ArrayList<Object>();
			if (m_filtroCodigo.trim().length() > 0) {
				sql.append(" and Codigo like ? ");
				pars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				sql.append(" and Descricao like ? ");
				pars.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroNumSer.trim().length() > 0) {
				sql.append(" and Motor like ? ");
				pars.add("%" + m_filtroNumSer.trim() + "%");
			}
			// Group, family and subfamily are exact matches, unlike the contains matches above.
			if (m_filtroGru.trim().length() > 0) {
				sql.append(" and Grupo=? ");
				pars.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				sql.append(" and Familia=? ");
				pars.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				sql.append(" and SubFamilia=? ");
				pars.add(m_filtroSub);
			}
			sql.append(" ");
			sql.append("Order by Descricao ");
			Cursor cursor = db.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(pars));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					items.add(cursor.getString(cursor.getColumnIndex("letra")));
				}
				cursor.close();
			}
			db.close();
			return items;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			EFlowLayout lo;
			lo = new EFlowLayout(m_ctx);

			// Vertical Scroll
			VerticalScrollView vsc = new VerticalScrollView(m_ctx);
			vsc.addView(lo);
			m_layout_pagina.addView(vsc);

			// Each button's text is its letter, and clicking it passes that text to ShowAAZZ.
			for (String letra: result) {
				// Criar botoes dinamicamente
				Button but = new Button(m_ctx);
				if (m_bigscr) {
					but.setHeight(MainMod.BAZ_HeightBig);
					but.setWidth(MainMod.BAZ_WidthBig);
					but.setText(letra);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				} else {
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth(MainMod.BAZ_Width);
					but.setText(letra);
				}
				// Click do Butao Letra
				but.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Button b = (Button) v;
						String data = b.getText().toString();
						new ShowAAZZ().execute(data);
					}
				});
				// Adicionar botao a lista
				lo.addView(but);
			}
			// The progress dialog shown in onPreExecute is dismissed only after the search dialog
			// is up.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
	}


	/**
	 * Second level of the letter search: for a chosen letter, lists the distinct three-character
	 * uppercase description prefixes. For example, choosing B binds B% and might return BOM and
	 * BRI, giving buttons B, BOM and BRI. The chosen letter comes first so the user can still list
	 * everything under B.
	 */
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			// Unlike the other views it does not call PrepareDialog; it reuses the open dialog and
			// only swaps the page content and buttons.
			m_progress_dialog.show();
			m_show = "AAZZ";
			butAZ.setVisibility(View.GONE);
			// Filters are hidden here, so ShowFiltros is only reached from the list or the A-Z
			// view.
			butFiltros.setVisibility(View.GONE);

			if (m_bigscr)
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			else
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new ShowAZ().execute();
				}
			});
			// Limpar LinearLayout
			m_layout_pagina.removeAllViews();

			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> items = new ArrayList<String>();
			DB_Obras db;
			db = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
			db.open();
			StringBuilder sql = new StringBuilder();
			sql.append(m_SQL_ShowAAZZ);
			sql.append(m_aditionalAndSQL);
			// Adicionar Filtros
			ArrayList<Object> pars = new ArrayList<Object>();
			// Added before the filters to match the ? already in m_SQL_ShowAAZZ.
			pars.add(params[0] + "%");
			if (m_filtroCodigo.trim().length() > 0) {
				sql.append(" and Codigo like ? ");
				pars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				sql.append(" and Descricao like ? ");
				pars.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroNumSer.trim().length() > 0) {
				sql.append(" and Motor like ? ");
				pars.add("%" + m_filtroNumSer.trim() + "%");
			}
			if (m_filtroGru.trim().length() > 0) {
				sql.append(" and Grupo=? ");
				pars.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				sql.append(" and Familia=? ");
				pars.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				sql.append(" and SubFamilia=? ");
				pars.add(m_filtroSub);
			}
			sql.append(" ");
			sql.append("Order by Descricao ");
			// The chosen letter is placed in front of the query results.
			items.add(params[0]);
			Cursor cursor = db.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(pars));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					items.add(cursor.getString(cursor.getColumnIndex("letra")));
				}
				cursor.close();
			}
			db.close();
			return items;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {

			ScrollView vsc = new ScrollView(m_ctx);
			vsc.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_layout_pagina.addView(vsc);
			EFlowLayout lo = new EFlowLayout(m_ctx);
			lo.setVerticalScrollBarEnabled(true);
			vsc.addView(lo);

			for (String letra: result) {
				// Criar botoes dinamicamente
				Button but = new Button(m_ctx);
				if (m_bigscr) {
					but.setHeight(MainMod.BAZ_HeightBig);
					but.setWidth(MainMod.BAZ_WidthBig);
					but.setText(letra);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				} else {
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth(MainMod.BAZ_Width);
					but.setText(letra);
				}
				// Click do Butao Letra: mostrar lista filtrada
				but.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Button b = (Button) v;
						String data = b.getText().toString();
						new ShowLista().execute(data);
					}
				});
				// Adicionar botao a lista
				lo.addView(but);
			}
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}

	}
	

	/**
	 * Shows a filter form. All work happens in onPreExecute on the UI thread, and doInBackground
	 * does nothing.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void> {
		ETextBox txtCodigo;
		ETextBox txtDescricao;
		ETextBox txtNumSer;

		@Override
		protected void onPreExecute() {
			int sizetxt;

			// Limpar LinearLayout
			m_layout_pagina.removeAllViews();

			PrepareDialog();

			// Letras
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				sizetxt = 20;
			} else {
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				sizetxt = 15;
			}
			butBack.setVisibility(View.VISIBLE);
			// m_show is not changed by this form, so it still names the view the form was opened
			// from, and back returns to it.
			butBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (m_show.equals("AZ")) {
						new ShowAZ().execute();
					} else if (m_show.equals("LISTA")) {
						new ShowLista().execute();
					}
				}
			});

			LinearLayout lo = new LinearLayout(m_ctx);
			lo.setOrientation(android.widget.LinearLayout.VERTICAL);
			lo.setGravity(Gravity.CENTER_VERTICAL);
			lo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			ScrollView vsc = new ScrollView(m_ctx);
			vsc.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_layout_pagina.removeAllViews();

			// Codigo
			TextView txtPar = new TextView(m_ctx);
			txtPar.setText("Código :");
			txtPar.setTextSize(sizetxt);
			lo.addView(txtPar);
			txtCodigo = new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			lo.addView(txtCodigo);

			// Descricao
			txtPar = new TextView(m_ctx);
			txtPar.setText("Descrição :");
			txtPar.setTextSize(sizetxt);
			lo.addView(txtPar);
			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lo.addView(txtDescricao);

			// Num Serie / Motor
			txtPar = new TextView(m_ctx);
			txtPar.setText("NºSérie/Motor :");
			txtPar.setTextSize(sizetxt);
			lo.addView(txtPar);
			txtNumSer = new ETextBox(m_ctx);
			txtNumSer.setText(m_filtroNumSer);
			txtNumSer.setSingleLine(true);
			lo.addView(txtNumSer);

			txtPar = new TextView(m_ctx);
			txtPar.setText(" ");
			txtPar.setTextSize(sizetxt);
			lo.addView(txtPar);
		
			ImageButton btnRun = new ImageButton(m_ctx);
			if (m_bigscr)
				btnRun.setImageResource(R.drawable.lupa_128);
			else
				btnRun.setImageResource(R.drawable.lupa_64);
			lo.addView(btnRun);
		
			vsc.addView(lo);
			m_layout_pagina.addView(vsc);

			// Copies the three text boxes into the filter fields and reruns the view the form came
			// from; the fields keep these values for later openings.
			btnRun.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					m_filtroCodigo = txtCodigo.getText().toString();
					m_filtroDescricao = txtDescricao.getText().toString();
					m_filtroNumSer = txtNumSer.getText().toString();

					if (m_show.equals("AZ"))
						new ShowAZ().execute();
					else if (m_show.equals("LISTA"))
						new ShowLista().execute();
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


}
