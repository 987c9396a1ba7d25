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

public class CTabPesqSituacao extends RelativeLayout {

	/**
	 * Receives the picked record, or a freshly constructed empty CTabSituacao when the selection
	 * is cleared or the dialog is closed, so implementations cannot rely on null to mean "nothing
	 * chosen".
	 */
	public interface onClicouListener {
		void onClicou(CTabSituacao tabela);
	}

	private Context m_ctx = null;
	/**
	 * Assigned only in _Init; _Clear and the dialog handlers reach the listener through it.
	 */
	CTabPesqSituacao thisInstance;
	/**
	 * Stays 0 until _Init chooses the tablet or phone dialog layout, and PrepareDialog passes it
	 * to setContentView.
	 */
	int layout_res_base = 0;
	int layout_cabFoto = 0;
	int layout_listview = R.id.ctab_lvwtabela;
	int layout_butBack = R.id.ctab_back;
	int layout_butAZ = R.id.ctab_az;
	int layout_butFiltros = R.id.ctab_filtros;
	int layout_butClose = R.id.ctab_close;
	int layout_Pagina = R.id.ctab_lo_pagina;

	String m_initialText = "Situação - Clique para selecionar";
	String m_Titulo = "Seleção de Situação";
	/**
	 * Every base query ends with "Where NumRegisto>0 " so that m_aditionalAndSQL and the filter
	 * clauses can be appended directly as " and ..." conditions.
	 */
	String m_SQL_ShowLista = "Select NumRegisto,Codigo,Descricao,Movimenta "
			+ "from TabSituacao Where NumRegisto>0 ";
	String m_Order_ShowLista = "Order by Codigo";
	/**
	 * Yields one row per distinct uppercased first character of the description, each feeding one
	 * button of the letter grid.
	 */
	String m_SQL_ShowAZ = "Select distinct upper(substr(descricao,1,1)) as "
			+ "letra from TabSituacao Where NumRegisto>0 ";
	/**
	 * The single ? is bound to the chosen letter plus "%", so only descriptions beginning with
	 * that letter contribute three-character prefixes.
	 */
	String m_SQL_ShowAAZZ = "Select distinct upper(substr(descricao,1,3)) as"
			+ " letra from TabSituacao Where NumRegisto>0 and Upper(descricao) like ?";
	/**
	 * Appended verbatim right after the base WHERE of the list and both letter queries, so it must
	 * be empty or start with "and".
	 */
	String m_aditionalAndSQL = "";
	EButton butTitulo;
	EButton butClear;
	/**
	 * Null means nothing is chosen; _getConteudo then hands back an empty record rather than null.
	 */
	CTabSituacao m_Selecionado;
	String m_filtroCodigo = "";
	String m_filtroDescricao = "";

	Dialog m_dialog;
	private onClicouListener onClicou = null;
	ImageButton butBack;
	ImageButton butAZ;
	ImageButton butClose;
	ImageButton butFiltros;

	private ProgressDialog m_progress_dialog;

	ListViewManager m_listview;
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	/**
	 * Holds "LISTA", "AZ" or "AAZZ"; the filter form reads it to know which view to return to.
	 */
	String m_show = "";

	/**
	 * These three are added as equality conditions by the letter queries and are counted by
	 * TemFiltros.
	 */
	String m_filtroGru = "";
	String m_filtroFam = "";
	String m_filtroSub = "";
	int m_height = 50;
	boolean m_bigscr = true;
	/**
	 * Chooses whether the dialog opens on the letter grid (true) or straight on the record list
	 * (false).
	 */
	private boolean m_inicialletras = false;
	boolean m_showfoto = false;

	public CTabPesqSituacao(Context ctx) {
		super(ctx);
		m_ctx = ctx;
		DesignView();

	}

	public CTabPesqSituacao(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		m_ctx = ctx;
		DesignView();
	}

	/**
	 * Configure listener, that is triggered when User chooses an item, clears
	 * the selection or closes the search dialog.
	 * 
	 * @param listener
	 *            A listener reference.
	 */
	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/**
	 * At runtime this adds nothing; the real children are created by _Init. In the layout editor
	 * it draws a placeholder button showing the id and tag.
	 */
	private void DesignView() {
		if (isInEditMode()) {

			Button but = new Button(m_ctx);
			but.setText("CTabPesqSituacao " + getId() + " " + getTag());
			addView(but, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));
			return;
		}

	}

	/**
	 * Also calls _Clear, so the new text appears at once and the listener is told the selection is
	 * empty.
	 */
	public void _setInicialText(String text) {
		m_initialText = text;
		_Clear();
	}

	/**
	 * Drops the selection, restores the placeholder text and notifies the listener with an empty
	 * record; needs _Init to have run because butTitulo, butClear and thisInstance are
	 * dereferenced.
	 */
	public void _Clear() {
		m_Selecionado = null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		butTitulo.setCompoundDrawables(null, null, null, null);
		if (thisInstance.onClicou != null) {
			thisInstance.onClicou.onClicou(new CTabSituacao());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling turns on the clear button only when something is selected, while disabling
		// always turns it off, so an empty control never offers to clear.
		if (enabled) {
			if (m_Selecionado != null)
				butClear.setEnabled(enabled);
		} else
			butClear.setEnabled(enabled);
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * True when nothing is selected or the selected code is blank after trimming.
	 */
	public boolean _isVazio() {
		return !(_getConteudo().Codigo.trim().length() > 0);
	}

	public CTabSituacao _getConteudo() {
		if (m_Selecionado == null)
			return new CTabSituacao();
		return m_Selecionado;
	}

	/**
	 * Re-reads the current selection from the database by its code: a blank code or a failed
	 * LoadDB clears the control and fires the listener, otherwise the fresh copy replaces
	 * m_Selecionado.
	 */
	public void _performValidate() {
		if ((m_Selecionado == null) || (m_Selecionado.Codigo.trim().length() == 0)) {
			_Clear();
			return;
		}

		CTabSituacao result = new CTabSituacao();
		boolean bR = result.LoadDB(m_ctx, m_Selecionado.Codigo);

		if (!bR) {
			_Clear();
			return;
		}
		ShowSelecionado(result);

		m_Selecionado = result;
		// The clear button follows the title button, so a disabled control stays fully disabled
		// after validation.
		butClear.setEnabled(butTitulo.isEnabled());
	}

	/**
	 * A blank code is ignored and the current selection kept. For an unknown code such as "X1" the
	 * title reads "O Código (X1) não foi encontrado!" and the clear button is disabled, while
	 * m_Selecionado is left as it was and no listener is called.
	 */
	public void _setConteudo(String codigo) {
		if (codigo.trim().length() == 0) {
			return;
		}
		CTabSituacao result = new CTabSituacao();
		boolean bR = result.LoadDB(m_ctx, codigo);

		if (!bR) {
			butClear.setEnabled(false);
			butTitulo.setText("O Código (" + codigo + ") não foi encontrado!");
			return;
		}

		ShowSelecionado(result);

		m_Selecionado = result;
		butClear.setEnabled(butTitulo.isEnabled());

	}

	/**
	 * Padding with spaces keeps the clause separated from the base query, e.g. "and Codigo<>'00'"
	 * becomes " and Codigo<>'00' " after "NumRegisto>0 ".
	 */
	public void _setAdditionalAndSQL(String AditionalAndSQL_Statment) {
		m_aditionalAndSQL = " " + AditionalAndSQL_Statment + " ";

	}

	/**
	 * Opens the same dialog as tapping the title. The progress dialog must exist before the task
	 * runs because ShowAZ shows it in onPreExecute.
	 */
	public void _ShowPesquisa() {

		m_dialog = new Dialog(m_ctx);

		WriteTitulo();

		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if (m_inicialletras) {
			new ShowAZ().execute();
		} else {
			new ShowLista().execute();
		}

	}

	/**
	 * Builds the title and clear buttons and picks sizes and layouts for the screen type; call it
	 * once before using the control.
	 */
	public void _Init(Context ctx, boolean bInicialLetras) {
		m_inicialletras = bInicialLetras;
		m_ctx = ctx;
		thisInstance = this;

		// Large displays get the ctab_tab dialog layout and 22sp title text, others ctab and 14sp.
		m_bigscr = Funcoes.boolean_IsBigDisplay();

		if (m_bigscr) {
			layout_res_base = R.layout.ctab_tab;
		} else {
			layout_res_base = R.layout.ctab;
		}

		layout_listview = R.id.ctab_lvwtabela;
		layout_butBack = R.id.ctab_back;
		layout_butAZ = R.id.ctab_az;
		layout_butFiltros = R.id.ctab_filtros;
		layout_butClose = R.id.ctab_close;
		layout_Pagina = R.id.ctab_lo_pagina;
		layout_cabFoto = 0;

		this.setGravity(Gravity.CENTER_VERTICAL);

		// Unique ids are needed so the LEFT_OF rule below can reference butClear.
		ViewID viewid = new ViewID();

		butTitulo = new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(m_height);
		if (m_bigscr) {
			butTitulo.setTextSize(22);
		} else {
			butTitulo.setTextSize(14);
		}
		butTitulo.setId(viewid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lp_butTitulo = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_butTitulo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butTitulo, lp_butTitulo);

		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64,
				0, 0, 0);

		butClear.setHeight(m_height);
		butClear.setId(viewid.getUniqueId());

		RelativeLayout.LayoutParams lp_butClear = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_butClear.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp_butClear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butClear, lp_butClear);
		butClear.setEnabled(false);

		// Replaces the first layout params so the title fills the width left of the clear button
		// instead of overlapping it.
		RelativeLayout.LayoutParams lp_butTitulo_aux = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_butTitulo_aux.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		lp_butTitulo_aux.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(lp_butTitulo_aux);

		butTitulo.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				m_dialog = new Dialog(m_ctx);

				WriteTitulo();
				m_progress_dialog = new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				if (m_inicialletras) {
					new ShowAZ().execute();
				} else {
					new ShowLista().execute();
				}

			}
		});

		butClear.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				_Clear();
			}
		});
	}

	private void WriteTitulo() {
		m_dialog.setTitle(m_Titulo);
	}

	private void ShowSelecionado(CTabSituacao result) {
		butTitulo.setText(result.Codigo + " - " + result.Descricao);

	}

	/**
	 * Fills the dialog with matching records. The optional parameter is an uppercase prefix chosen
	 * in the three-letter grid; SQL is only built in the background, and ListViewManager loads it
	 * on the UI thread in onPostExecute.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			m_show = "LISTA";
			// PrepareDialog resets the content view, so the list replaces any letter grid or
			// filter form that was showing.
			PrepareDialog();

			// Only the code is read from the row; the full record is reloaded before it is stored,
			// shown, reported and the dialog closed.
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				@Override
				public void onListClick(int position, long rowID) {
					String codigo = m_listview._getStringColumnValue(position,
							"Codigo");

					CTabSituacao result = new CTabSituacao();
					result.LoadDB(m_ctx, codigo);
					m_Selecionado = result;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);

					if (thisInstance.onClicou != null) {
						thisInstance.onClicou.onClicou(m_Selecionado);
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
		protected String doInBackground(String... params) {
			String lookupString = "";

			// Executing with no arguments leaves params empty, and the catch keeps lookupString as
			// "", so no prefix condition is added.
			try {
				lookupString = params[0];
			} catch (Exception e) {
			}

			ArrayList<String> wherepars = new ArrayList<String>();
			StringBuilder Sql = new StringBuilder();
			Sql.append(m_SQL_ShowLista);
			Sql.append(m_aditionalAndSQL);
			if (m_filtroCodigo.trim().length() > 0) {
				Sql.append(" and Codigo like ? ");
				wherepars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				Sql.append(" and Descricao like ? ");
				wherepars.add("%" + m_filtroDescricao.trim() + "%");
			}

			// The substr length tracks the prefix: "ABC" yields "upper(substr(descricao,1,3))=?"
			// bound to "ABC", matching descriptions whose first three characters uppercase to ABC.
			if (lookupString.trim().length() > 0) {

				Sql.append(" and upper(substr(descricao,1," + params[0].length()
						+ "))=?");
				wherepars.add(params[0]);
			}

			// Row count is capped by MainMod.config_MaxRegGrelhas.
			Sql.append(" " + m_Order_ShowLista + " Limit "
					+ String.valueOf(MainMod.config_MaxRegGrelhas));

			// Parameters are added in the same order as their ? placeholders; with no placeholders
			// the list view gets null.
			if (wherepars.size() > 0) {
				m_listview._setSQLWherePars(Funcoes
						.stringarray_ArrayList2Array(wherepars));

			} else
				m_listview._setSQLWherePars(null);
			return Sql.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			m_listview._setSQLStatement(result);
			m_listview._Load();
			// The dialog is shown only when the list reports that loading finished, and the title
			// is rewritten at that point.
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int RecordCount) {
					m_dialog.show();
					WriteTitulo();
				}
			});

			super.onPostExecute(result);
		}
	}

	/**
	 * Rebuilds the dialog content and sizes it from the activity window, so m_ctx must be an
	 * Activity. For a 800x1280 decor view a large screen gets 720x896 (90% width, 70% height);
	 * small screens get full width and 95% height.
	 */
	private void PrepareDialog() {
		m_dialog.setContentView(layout_res_base);
		final Activity a = (Activity) m_ctx;

		TextView title = (TextView) m_dialog.findViewById(android.R.id.title);
		if (title != null) {

			title.setGravity(Gravity.CENTER);
			title.setTextSize(25);

		}
		final Rect viewRect = new Rect();
		final Window win = a.getWindow();
		win.getDecorView().getDrawingRect(viewRect);

		WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();
		if (m_bigscr) {
			lp.height = (int) (viewRect.height() * 0.7f);
			lp.width = (int) (viewRect.width() * 0.9f);
		} else {
			lp.height = (int) (viewRect.height() * 0.95f);
			lp.width = (int) (viewRect.width() * 1f);
		}
		m_dialog.getWindow().setAttributes(lp);

		m_layout_pagina = (LinearLayout) m_dialog
				.findViewById(layout_Pagina);

		butBack = (ImageButton) m_dialog
				.findViewById(layout_butBack);
		// Hidden by default; the letter and filter views make it visible with their own icon and
		// target.
		butBack.setVisibility(View.GONE);

		m_listview = (ListViewManager) m_dialog
				.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);

		ListViewColumn column = new ListViewColumn("Codigo", "Código", 100, 0,
				0, "", 0);

		column.paddingLeft = 10;
		m_listview._addColumn(column);

		column = new ListViewColumn("Descricao", "Descrição", 350, 0, 0, "", 0);
		m_listview._addColumn(column);

		column = new ListViewColumn("Movimenta", "Movimenta", 100, 0, 3,
				MainMod.Lista_SimNao, 2, false, true);
		column.paddingRight = 10;
		m_listview._addColumn(column);

		// The plain base query set here is replaced by the filtered one in
		// ShowLista.onPostExecute.
		m_listview._setDbName(MainMod.DB_EmpresaName);
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");

		butClose = (ImageButton) m_dialog
				.findViewById(layout_butClose);

		butAZ = (ImageButton) m_dialog
				.findViewById(layout_butAZ);

		butFiltros = (ImageButton) m_dialog
				.findViewById(layout_butFiltros);
		// The funnel_preferences icon marks that at least one filter is active.
		butFiltros.setVisibility(View.VISIBLE);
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

		butFiltros.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ShowFiltros().execute();

			}
		});

		// Closing reports an empty record to the listener but, unlike _Clear, leaves the displayed
		// selection untouched.
		butClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (thisInstance.onClicou != null) {
					thisInstance.onClicou.onClicou(new CTabSituacao());
				}
				m_dialog.dismiss();

			}
		});

	}

	/**
	 * True when any of the five filters is non-blank, since the trimmed lengths are summed and
	 * compared with zero.
	 */
	private boolean TemFiltros() {
		return (m_filtroCodigo.trim().length() + m_filtroDescricao.trim()
				.length() + m_filtroGru.trim().length()
				+ m_filtroFam.trim().length() + m_filtroSub.trim().length()) > 0;
	}

	/**
	 * Shows a button for each distinct initial letter; tapping one runs ShowAAZZ with that letter.
	 */
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AZ";

			PrepareDialog();
			// The A-Z button is hidden in this view, and the back button takes the list icon and
			// returns to ShowLista.
			butAZ.setVisibility(View.GONE);
			butBack = (ImageButton) m_dialog
					.findViewById(layout_butBack);

			if (m_bigscr) {
				butBack.setImageResource(R.drawable.list_128);
			} else {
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

			ArrayList<String> letras = new ArrayList<String>();
			// Opens its own database connection on the background thread and closes it after
			// reading the cursor.
			DB_Empresa m_dbEmpresa = new DB_Empresa(m_ctx,
					MainMod.DB_EmpresaName);
			m_dbEmpresa.open();
			StringBuilder Sql = new StringBuilder();
			Sql.append(m_SQL_ShowAZ);
			Sql.append(m_aditionalAndSQL);

			ArrayList<String> wherepars = new ArrayList<String>();
			if (m_filtroCodigo.trim().length() > 0) {
				Sql.append(" and Codigo like ? ");
				wherepars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				Sql.append(" and Descricao like ? ");
				wherepars.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroGru.trim().length() > 0) {
				Sql.append(" and Grupo=? ");
				wherepars.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				Sql.append(" and Familia=? ");
				wherepars.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				Sql.append(" and SubFamilia=? ");
				wherepars.add(m_filtroSub);
			}

			// Sorting by description ahead of DISTINCT gives the letters in roughly alphabetical
			// order.
			Sql.append(" Order by Descricao ");
			Cursor cur = m_dbEmpresa.Database().rawQuery(
					Sql.toString(),
					Funcoes.stringarray_ArrayList2Array(wherepars));
			if (cur != null) {
				while (cur.moveToNext()) {
					letras.add(cur.getString(cur.getColumnIndex("letra")));
				}
				cur.close();
			}
			m_dbEmpresa.close();

			return letras;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// The flow layout sits inside a scroll view so a long run of letters can scroll.
			EFlowLayout fl = new EFlowLayout(m_ctx);
			VerticalScrollView scrolltest = new VerticalScrollView(m_ctx);
			scrolltest.addView(fl);

			m_layout_pagina.addView(scrolltest);

			for (String letra : result) {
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

				but.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Button butAux = (Button) v;
						new ShowAAZZ().execute(butAux.getText().toString());
					}
				});

				fl.addView(but);
			}

			// The dialog becomes visible only after the grid is built, and the progress dialog is
			// dismissed afterwards.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Offers three-character prefixes under one letter. It does not call PrepareDialog, so it
	 * reuses the buttons and page found by the previous ShowAZ; back returns to ShowAZ.
	 */
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AAZZ";

			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr) {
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
		protected ArrayList<String> doInBackground(String... params) {

			ArrayList<String> letras = new ArrayList<String>();
			DB_Empresa m_dbEmpresa = new DB_Empresa(m_ctx,
					MainMod.DB_EmpresaName);
			m_dbEmpresa.open();
			StringBuilder Sql = new StringBuilder();
			Sql.append(m_SQL_ShowAAZZ);
			Sql.append(m_aditionalAndSQL);

			ArrayList<String> wherepars = new ArrayList<String>();
			// The prefix parameter must stay first because its ? sits in m_SQL_ShowAAZZ, before
			// every appended filter placeholder.
			wherepars.add(params[0] + "%");

			if (m_filtroCodigo.trim().length() > 0) {
				Sql.append(" and Codigo like ? ");
				wherepars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				Sql.append(" and Descricao like ? ");
				wherepars.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroGru.trim().length() > 0) {
				Sql.append(" and Grupo=? ");
				wherepars.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				Sql.append(" and Familia=? ");
				wherepars.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				Sql.append(" and SubFamilia=? ");
				wherepars.add(m_filtroSub);
			}

			Sql.append(" Order by Descricao ");
			// the chosen initial itself is offered as the first button
			letras.add(params[0]);

			Cursor cur = m_dbEmpresa.Database().rawQuery(
					Sql.toString(),
					Funcoes.stringarray_ArrayList2Array(wherepars));
			if (cur != null) {
				while (cur.moveToNext()) {
					letras.add(cur.getString(cur.getColumnIndex("letra")));
				}
				cur.close();
			}
			m_dbEmpresa.close();

			return letras;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// A plain ScrollView filling the page hosts the prefix buttons. Each tap runs
			// ShowLista with that text, so "A" lists by first character and "ABA" by first three.
			ScrollView scroll = new ScrollView(m_ctx);
			scroll.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			m_layout_pagina.addView(scroll);

			EFlowLayout fl = new EFlowLayout(m_ctx);
			fl.setVerticalScrollBarEnabled(true);
			scroll.addView(fl);

			for (String letra : result) {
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

				but.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Button butAux = (Button) v;
						new ShowLista().execute(butAux.getText().toString());
					}
				});

				fl.addView(but);
			}
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a filter form for code and description; all work happens in onPreExecute on the UI
	 * thread, so doInBackground does nothing.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void> {
		ETextBox txtCodigo;
		ETextBox txtDescricao;

		@Override
		protected void onPreExecute() {
			m_layout_pagina.removeAllViews();
			// PrepareDialog reloads the content view and rebinds m_layout_pagina, which is why it
			// is cleared again below.
			PrepareDialog();

			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			int txtsize;
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				txtsize = 20;
			} else {
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				txtsize = 15;
			}

			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// m_show is not changed by this task, so it still names the view the user came
					// from; any other value leaves the back button inert.
					if (m_show.equals("AZ")) {
						new ShowAZ().execute();
					} else if (m_show.equals("LISTA")) {
						new ShowLista().execute();
					}
				}
			});

			LinearLayout layout = new LinearLayout(m_ctx);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			ScrollView scroll = new ScrollView(m_ctx);
			scroll.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			m_layout_pagina.removeAllViews();

			TextView colcodigo = new TextView(m_ctx);
			colcodigo.setText("Código :");
			colcodigo.setTextSize(txtsize);
			layout.addView(colcodigo);
			txtCodigo = new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			layout.addView(txtCodigo);

			TextView coldesc = new TextView(m_ctx);
			coldesc.setText("Descrição :");
			coldesc.setTextSize(txtsize);
			layout.addView(coldesc);
			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			layout.addView(txtDescricao);

			TextView col_space = new TextView(m_ctx);
			col_space.setText(" ");
			col_space.setTextSize(txtsize);
			layout.addView(col_space);

			ImageButton butLookup = new ImageButton(m_ctx);
			if (m_bigscr) {
				butLookup.setImageResource(R.drawable.lupa_128);
			} else {
				butLookup.setImageResource(R.drawable.lupa_64);
			}
			layout.addView(butLookup);

			scroll.addView(layout);
			m_layout_pagina.addView(scroll);

			butLookup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Filters are stored untrimmed; the queries trim them into LIKE patterns, e.g.
					// " 12 " becomes "%12%".
					m_filtroCodigo = txtCodigo.getText().toString();
					m_filtroDescricao = txtDescricao.getText().toString();

					if (m_show.equals("AZ")) {
						new ShowAZ().execute();
					} else if (m_show.equals("LISTA")) {
						new ShowLista().execute();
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

}
