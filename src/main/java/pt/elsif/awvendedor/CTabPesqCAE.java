/*
 * Provides a form control for picking a CAE record from the TabCAE table of the company database.
 * A title button shows the current choice, an eraser button clears it, and clicking the title
 * opens a search dialog. The dialog moves between pages tracked in m_show: a full list
 * (ShowLista), a grid of description initials (ShowAZ), a grid of three-letter prefixes for one
 * initial (ShowAAZZ), and a filter form (ShowFiltros) whose code and description values narrow the
 * list, initials and prefix queries. A chosen or cleared value is stored in m_Selecionado and
 * reported through the onClicouListener. _Init must run before any other public method, since it
 * creates the buttons and sets thisInstance.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Built in two stages: the constructors only handle the layout editor preview, and _Init creates
 * the real child views, so the component has no buttons until _Init runs.
 */
public class CTabPesqCAE extends RelativeLayout {
	EButton butTitulo;
	EButton butClear;
	ImageButton butBack;
	ImageButton butAZ;
	ImageButton butFiltros;
	ImageButton butClose;

	/**
	 * Currently chosen CAE, or null when nothing is chosen; _getConteudo turns null into a fresh
	 * CTabCAE so callers never receive null.
	 */
	CTabCAE m_Selecionado = null;
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	Dialog m_dialog;

	ListViewManager m_listview;
	private ProgressDialog m_progress_dialog;
	/**
	 * Set to this by _Init; the inner listeners and tasks reach the callback through it, so it is
	 * null before _Init.
	 */
	CTabPesqCAE thisInstance;

	/**
	 * Dialog layout resource, chosen in _Init from the screen size; PrepareDialog inflates it each
	 * time it rebuilds a page.
	 */
	int layout_res_base = 0;
	int layout_listview = R.id.ctab_lvwtabela;
	int layout_butBack = R.id.ctab_back;
	int layout_butAZ = R.id.ctab_az;
	int layout_butFiltros = R.id.ctab_filtros;
	int layout_butClose = R.id.ctab_close;
	int layout_Pagina = R.id.ctab_lo_pagina;

	String m_initialText = "CAE - Clique para selecionar";
	String m_Titulo = "Seleção de CAE";

	/**
	 * Base query for the list page; ShowLista appends the extra SQL, filter clauses, an optional
	 * prefix test and the ordering, so each added piece must start with "and".
	 */
	String m_SQL_ShowLista = "Select NumRegisto,Codigo,Descricao, CAEPrinc from TabCAE Where NumRegisto>0 ";
	String m_Order_ShowLista = "Order by Codigo";

	/**
	 * Distinct upper-cased first letters of descriptions, one button each on the initials page;
	 * for example "Agricultura" and "abate" both give "A".
	 */
	String m_SQL_ShowAZ = "Select distinct upper(substr(Descricao,1,1)) as letra from TabCAE Where NumRegisto>0 ";

	/**
	 * Distinct upper-cased three-character prefixes; its placeholder comes before any filter
	 * placeholder, so ShowAAZZ adds the prefix parameter first to keep the argument order aligned.
	 */
	String m_SQL_ShowAAZZ = "Select distinct upper(substr(Descricao,1,3)) as letra from TabCAE Where NumRegisto>0 and Upper(Descricao) like ?";

	/**
	 * Extra condition appended right after "Where NumRegisto>0" by the list, initials and prefix
	 * queries; _setAdditionalAndSQL pads it with spaces so it never runs into the surrounding
	 * text.
	 */
	String m_aditionalAndSQL = "";

	/**
	 * Filter texts from the filter page, stored as typed and trimmed only when the queries use
	 * them; a blank value adds no clause.
	 */
	String m_filtroCodigo = "";
	String m_filtroDescricao = "";

	/**
	 * Page on screen ("LISTA", "AZ" or "AAZZ"), empty until a page is drawn; the filter page reads
	 * it to know which page its back and search buttons return to.
	 */
	String m_show = "";

	/**
	 * Height given to both buttons, passed through MainMod.Medidas_Densi before use.
	 */
	int m_height = 50;
	boolean m_bigscr = true;

	/**
	 * When true, opening the search starts at the initials page instead of the full list.
	 */
	private boolean m_inicialletras = false;

	private Context m_ctx;

	private onClicouListener onClicou = null;

	public CTabPesqCAE(Context context) {
		super(context);
		m_ctx = context;
		DesignView();
	}

	public CTabPesqCAE(Context c, AttributeSet attrs) {
		super(c, attrs);
		m_ctx = c;
		DesignView();
	}

	public void setOnClicouListener(onClicouListener l) {
		onClicou = l;
	}

	/**
	 * Only acts inside the layout editor, where it shows a placeholder button with the view id and
	 * tag; at run time the view stays empty until _Init.
	 */
	private void DesignView() {
		if (this.isInEditMode()) {
			Button b = new Button(m_ctx);
			String txt = "CTabPesqCAE ".concat(String.valueOf(this.getId()))
					+ " "
					+ this.getTag();
			b.setText(txt);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			this.addView(b, lp);

		}
	}

	// Propriedades Publicas
	public void _setInicialText(String text) {
		// Replacing the prompt also drops the current choice, because _Clear resets the title to
		// the new text and notifies the listener.
		m_initialText = text;
		_Clear();
	}

	/**
	 * Returns to the nothing-chosen state and reports an empty CTabCAE to the listener, so the
	 * eraser button and the validation paths notify it the same way.
	 */
	public void _Clear() {
		m_Selecionado = null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);

		if (thisInstance.onClicou != null)
			thisInstance.onClicou.onClicou(new CTabCAE());
	}

	/**
	 * The clear button is only re-enabled when a value is chosen, while disabling always turns it
	 * off; the title button simply follows the flag.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			if (m_Selecionado != null)
				butClear.setEnabled(enabled);

		} else
			butClear.setEnabled(enabled);

		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * Empty means the chosen code, trimmed, has no characters; with nothing chosen it checks the
	 * fresh CTabCAE from _getConteudo.
	 */
	public boolean _isVazio() {
		return _getConteudo().Codigo.trim().length() == 0;
	}

	public CTabCAE _getConteudo() {
		if (m_Selecionado == null) {
			return new CTabCAE();
		} else {
			return m_Selecionado;
		}
	}

	/**
	 * Re-reads the chosen code from the database so the shown text matches the stored record; a
	 * missing choice, a blank code or a failed load all fall back to _Clear, which also notifies
	 * the listener.
	 */
	public void _performValidate() {
		if (m_Selecionado == null) {
			_Clear();
			return;
		}
		if (m_Selecionado.Codigo.trim().length() == 0) {
			_Clear();
			return;
		}

		CTabCAE aux = new CTabCAE();

		if (!aux.LoadDB(m_ctx, m_Selecionado.Codigo)) {
			_Clear();
			return;
		}

		ShowSelecionado(aux);

		// The reloaded record replaces the old object, so later reads see the database values.
		m_Selecionado = aux;

		// Clearing is offered only when the title button is enabled, so a disabled control stays
		// locked.
		butClear.setEnabled(butTitulo.isEnabled());
	}

	/**
	 * Sets the choice from a code without notifying the listener. A blank code changes nothing; a
	 * failed load shows a not-found message and disables clearing but leaves m_Selecionado as it
	 * was, so _getConteudo still returns the previous value.
	 */
	public void _setConteudo(String Codigo) {
		if (Codigo.trim().length() == 0)
			return;

		CTabCAE aux = new CTabCAE();

		if (!aux.LoadDB(m_ctx, Codigo)) {
			butClear.setEnabled(false);
			butTitulo.setText("O Código (" + Codigo + ") não foi encontrado!");
			return;
		}

		ShowSelecionado(aux);

		m_Selecionado = aux;

		butClear.setEnabled(butTitulo.isEnabled());
	}

	/**
	 * For example "and CAEPrinc=1" is stored as " and CAEPrinc=1 " and later appended to the list,
	 * initials and prefix queries.
	 */
	public void _setAdditionalAndSQL(String sql) {
		m_aditionalAndSQL = " " + sql + " ";
	}

	/**
	 * Opens the search from code exactly as a click on the title button does; needs _Init to have
	 * run so the context and layout are set.
	 */
	public void _ShowPesquisa() {
		m_dialog = new Dialog(m_ctx);
		WriteTitulo();

		// The progress dialog is created for each search but only shown by the initials and prefix
		// tasks.
		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if (m_inicialletras) {
			new ShowAZ().execute();
		} else {
			new ShowLista().execute();
		}
	}

	// Auxiliares
	public void _Init(Context context, boolean inicialletras) {
		// Call once after construction with an Activity context, since PrepareDialog casts m_ctx
		// to Activity.
		m_inicialletras = inicialletras;
		m_ctx = context;
		thisInstance = this;

		// Screen size drives the dialog layout, text sizes, icon sizes and button sizes throughout
		// the class.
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

		this.setGravity(Gravity.CENTER_VERTICAL);

		ViewID iVM = new ViewID();

		// The title button fills the width at first; it is laid out again below to sit left of the
		// clear button once that button has an id.
		butTitulo = new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if (m_bigscr)
			butTitulo.setTextSize(22);
		else
			butTitulo.setTextSize(14);
		// Unique ids are needed because RelativeLayout rules such as LEFT_OF refer to views by id.
		butTitulo.setId(iVM.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams params0 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		this.addView(butTitulo, params0);

		// Button borracha
		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(iVM.getUniqueId());

		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear, params);
		// Starts disabled because nothing is chosen yet.
		butClear.setEnabled(false);

		// Botton de titulo ajustado ao butClear
		params0 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Replaces the first layout so the title fills only the space left of the clear button
		// instead of covering it.
		params0.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		params0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		butTitulo.setLayoutParams(params0);

		// Atribuiçao de click
		butTitulo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new Dialog is made on every click, so each search starts from a fresh dialog.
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
			@Override
			public void onClick(View v) {
				_Clear();
			}
		});
	}

	private void WriteTitulo() {
		String titulo = m_Titulo;
		m_dialog.setTitle(titulo);
	}

	/**
	 * Title text format, e.g. code "01110" with description "Cereais" shows "01110 - Cereais".
	 */
	private void ShowSelecionado(CTabCAE aux) {
		butTitulo.setText(aux.Codigo + " - " + aux.Descricao);
	}

	public interface onClicouListener {
		void onClicou(CTabCAE m_Conteudo);
	}

	/**
	 * Inflates the dialog layout, sizes the window and wires the list and toolbar; every page
	 * except the prefix page calls it, which rebuilds the content from the layout and rebinds
	 * every view field to the new views.
	 */
	private void PrepareDialog() {
		m_dialog.setContentView(layout_res_base);

		// m_ctx must be an Activity here, as its window gives the area the dialog is scaled from.
		Activity act = (Activity) m_ctx;

		TextView dlgTitle = (TextView) m_dialog
				.findViewById(android.R.id.title);
		if (dlgTitle != null) {
			dlgTitle.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			dlgTitle.setTextSize(25);
		}

		// Define o tamanho
		Rect r0 = new Rect();
		Window wind = act.getWindow();
		wind.getDecorView().getDrawingRect(r0);

		WindowManager.LayoutParams params = m_dialog.getWindow()
				.getAttributes();
		// Dialog size is a share of the activity's visible area; for an area 1600 wide and 1000
		// high, a big screen gives 700 high by 1440 wide, a small one 950 high by 1600 wide.
		if (m_bigscr) {
			params.height = (int) (r0.height() * 0.7f);
			params.width = (int) (r0.width() * 0.9f);
		} else {
			params.height = (int) (r0.height() * 0.95f);
			params.width = (int) (r0.width() * 1f);
		}
		m_dialog.getWindow().setAttributes(params);

		// Procura os objetos

		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);

		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		// Back is hidden by default; the pages that need it make it visible again.
		butBack.setVisibility(View.GONE);

		// Preenche o cabeçalho
		m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);

		m_listview._setTextSize(18);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		// The first argument of each column matches a field selected by m_SQL_ShowLista.
		ListViewColumn col = new ListViewColumn("Codigo", "Código", 100, 0, 0,
				"", 0);
		col.paddingLeft = 10;
		m_listview._addColumn(col);

		col = new ListViewColumn("Descricao", "Descrição", 550, 0, 0, "", 0);
		m_listview._addColumn(col);

		col = new ListViewColumn("CAEPrinc", "At. Princ.", 300, 0,
				3, MainMod.Lista_NaoSim, 0);
		col.paddingRight = 10;
		m_listview._addColumn(col);

		m_listview._setDbName(MainMod.DB_EmpresaName);
		// A provisional statement; ShowLista replaces it with the full query in onPostExecute.
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		// Row ids come from NumRegisto, which the list query keeps above zero.
		m_listview._setFieldForRecordID("NumRegisto");

		// Preenche os aparelhos de controlo
		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
		butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);
		butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);

		if (m_bigscr) {
			// The funnel icon changes when a filter is active, so the user can see that results
			// are narrowed.
			if (TemFiltros()) {
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			} else {
				butFiltros.setImageResource(R.drawable.funnel_128);
			}
		} else {
			if (TemFiltros()) {
				butFiltros
						.setImageResource(R.drawable.funnel_preferences_64);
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

		// Atribui procedimento de saida
		butClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fechar sem selecionar devolve um CAE vazio
				if (thisInstance.onClicou != null)
					thisInstance.onClicou.onClicou(new CTabCAE());
				m_dialog.dismiss();
			}
		});
	}

	/**
	 * True when either filter has text after trimming, e.g. code " " and description "agr" gives 0
	 * + 3 > 0.
	 */
	private boolean TemFiltros() {
		return m_filtroCodigo.trim().length() + m_filtroDescricao.trim().length() > 0;
	}

	/**
	 * Shows the full or prefix-limited list; execute with a prefix string to keep only
	 * descriptions starting with it, or with no argument for all rows.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			m_show = "LISTA";
			PrepareDialog();

			// Picking a row reloads the CAE by its code, stores and shows it, enables clearing,
			// reports it and closes the dialog.
			m_listview
					.setOnListClickListener(new ListViewManager.onListClickListener() {
						@Override
						public void onListClick(int pos, long RecNum) {
							String Codigo = m_listview._getStringColumnValue(
									pos, "Codigo");
							CTabCAE aux = new CTabCAE();
							aux.LoadDB(m_ctx, Codigo);
							m_Selecionado = aux;
							ShowSelecionado(m_Selecionado);
							butClear.setEnabled(true);

							// Retorna o valor selecionado
							if (thisInstance.onClicou != null)
								thisInstance.onClicou
										.onClicou(m_Selecionado);
							m_dialog.dismiss();

						}
					});

			// The A-Z button switches this dialog to the initials page.
			butAZ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new ShowAZ().execute();
				}
			});

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			// With no argument param[0] throws and the catch leaves Inicial empty, so no prefix
			// test is added.
			String Inicial = "";
			try {
				Inicial = param[0];
			} catch (Exception e) {
			}

			ArrayList<String> pars = new ArrayList<String>();

			StringBuilder s_sql = new StringBuilder();
			s_sql.append(m_SQL_ShowLista);
			s_sql.append(m_aditionalAndSQL);

			// Filters match anywhere in the field: the code filter "011" becomes "%011%".
			if (m_filtroCodigo.trim().length() > 0) {
				s_sql.append(" and Codigo like ? ");
				pars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				s_sql.append(" and Descricao like ? ");
				pars.add("%" + m_filtroDescricao.trim() + "%");
			}

			// Compares the upper-cased start of the description of the same length, e.g. "AGR"
			// adds upper(substr(Descricao,1,3))=? with "AGR"; prefix buttons are already
			// upper-cased by their SQL, so they match.
			if (Inicial.trim().length() > 0) {
				s_sql.append(" and upper(substr(Descricao,1," + Inicial.length()
						+ "))=?");
				pars.add(Inicial);
			}
			s_sql.append(" ");
			s_sql.append(m_Order_ShowLista);

			// Parameters go to the list in the same order as the placeholders added above; null
			// means the query has none.
			if (pars.size() > 0)
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(pars));
			else
				m_listview._setSQLWherePars(null);
			return s_sql.toString();
		}

		@Override
		protected void onPostExecute(String sql) {
			// Preenche a lista
			m_listview._setSQLStatement(sql);
			// The dialog is shown only from the load-finished callback, so it appears after the
			// list has its rows.
			m_listview._Load();
			m_listview
					.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
						@Override
						public void onLoadFinished(int nlinhas) {
							m_dialog.show();
							WriteTitulo();
						}
					});

			super.onPostExecute(sql);
		}
	}

	/**
	 * Filter page: builds the form on the UI thread in onPreExecute, and the background step does
	 * nothing. It leaves m_show unchanged so it returns to the page it was opened from.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void> {
		ETextBox txtCodigo;
		ETextBox txtDescricao;

		@Override
		protected void onPreExecute() {
			m_layout_pagina.removeAllViews();
			PrepareDialog();

			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			int TextSize;

			if (m_bigscr) {
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				TextSize = 20;
			} else {
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				TextSize = 15;
			}
			butBack.setVisibility(View.VISIBLE);
			// Back returns to the calling page without saving the edited filters.
			butBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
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
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			ScrollView sv = new ScrollView(m_ctx);
			sv.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// Runs after PrepareDialog, which inflated a new layout and rebound m_layout_pagina,
			// so this clears the new page.
			m_layout_pagina.removeAllViews();

			TextView texto = new TextView(m_ctx);
			texto.setText("Código :");
			texto.setTextSize(TextSize);
			layout.addView(texto);

			txtCodigo = new ETextBox(m_ctx);

			// Fields start with the current filters so they can be edited or erased; emptying both
			// removes the filtering.
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			layout.addView(txtCodigo);

			texto = new TextView(m_ctx);
			texto.setText("Descrição :");
			texto.setTextSize(TextSize);
			layout.addView(texto);

			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			layout.addView(txtDescricao);

			texto = new TextView(m_ctx);
			texto.setText(" ");
			texto.setTextSize(TextSize);
			layout.addView(texto);

			ImageButton but_ok = new ImageButton(m_ctx);
			if (m_bigscr) {
				but_ok.setImageResource(R.drawable.lupa_128);
			} else {
				but_ok.setImageResource(R.drawable.lupa_64);
			}
			layout.addView(but_ok);

			sv.addView(layout);
			m_layout_pagina.addView(sv);

			// Search stores both texts, then redraws the calling page so its query uses them.
			but_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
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

	/**
	 * Initials page: lists distinct first letters of the filtered descriptions as buttons; each
	 * opens the prefix page for that letter.
	 */
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			// The progress dialog covers the query and is dismissed in onPostExecute once the
			// buttons are added.
			m_progress_dialog.show();
			m_show = "AZ";
			PrepareDialog();

			butAZ.setVisibility(View.GONE);
			butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.list_128);
			} else
				butBack.setImageResource(R.drawable.list_64);

			butBack.setVisibility(View.VISIBLE);
			// On this page the back button, with a list icon, returns to the full list.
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
		protected ArrayList<String> doInBackground(Void... x) {
			ArrayList<String> inicias = new ArrayList<String>();

			// Opens its own database connection on the background thread and closes it after
			// reading.
			DB_Empresa DB_seccao = new DB_Empresa(m_ctx,
					MainMod.DB_EmpresaName);
			DB_seccao.open();

			StringBuilder s_sql = new StringBuilder();
			s_sql.append(m_SQL_ShowAZ);
			s_sql.append(m_aditionalAndSQL);
			ArrayList<String> pars = new ArrayList<String>();

			if (m_filtroCodigo.trim().length() > 0) {
				s_sql.append(" and Codigo like ? ");
				pars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				s_sql.append(" and Descricao like ? ");
				pars.add("%" + m_filtroDescricao.trim() + "%");
			}

			s_sql.append(" Order by Descricao ");

			// Each cursor row gives one initial from the letra column.
			Cursor cursor = DB_seccao.Database().rawQuery(s_sql.toString(),
					Funcoes.stringarray_ArrayList2Array(pars));

			if (cursor != null) {
				int col_letra = cursor.getColumnIndex("letra");

				while (cursor.moveToNext()) {
					inicias.add(cursor.getString(col_letra));
				}
				cursor.close();
			}

			DB_seccao.close();
			return inicias;
		}

		@Override
		protected void onPostExecute(ArrayList<String> inicias) {
			EFlowLayout aux = new EFlowLayout(m_ctx);
			m_layout_pagina.addView(aux);
			// Start values are overwritten on every pass; big screens use 95 by 95 buttons with
			// size 36 text, small ones 72 wide by 45 high with size 15.
			int h = 80;
			int w = 100;
			for (String s : inicias) {
				Button but = new Button(m_ctx);

				if (m_bigscr) {
					h = 95;
					w = 95;
					but.setHeight(h);
					but.setWidth(w);
					but.setText(s);
					but.setTextSize(36);
				} else {
					h = 45;
					w = 72;
					but.setHeight(h);
					but.setWidth(w);
					but.setText(s);
					but.setTextSize(15);
				}
				// The button text is the letter, which becomes the prefix for ShowAAZZ.
				but.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button b = (Button) v;
						new ShowAAZZ().execute(b.getText().toString());
					}
				});
				aux.addView(but);
			}
			// The initials page can be the first page of a search, so it shows the dialog itself.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(inicias);
		}
	}

	/**
	 * Prefix page: for a chosen letter lists the distinct three-character prefixes after a button
	 * for the letter alone; any button opens the list limited to that prefix.
	 */
	private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {

			// Does not call PrepareDialog, so it reuses the views the initials page set up and
			// only swaps the page contents.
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
			// Back returns to the initials page.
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
		protected ArrayList<String> doInBackground(String... param) {
			ArrayList<String> inicias = new ArrayList<String>();

			DB_Empresa DB_seccao = new DB_Empresa(m_ctx,
					MainMod.DB_EmpresaName);
			DB_seccao.open();

			StringBuilder s_sql = new StringBuilder();
			s_sql.append(m_SQL_ShowAAZZ);
			s_sql.append(m_aditionalAndSQL);

			ArrayList<String> pars = new ArrayList<String>();
			// The letter becomes a LIKE pattern: "A" gives "A%", matched against the upper-cased
			// description.
			pars.add(param[0] + "%");

			if (m_filtroCodigo.trim().length() > 0) {
				s_sql.append(" and Codigo like ? ");
				pars.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				s_sql.append(" and Descricao like ? ");
				pars.add("%" + m_filtroDescricao.trim() + "%");
			}

			s_sql.append(" Order by Descricao ");

			// The letter itself is the first entry, so its button lists every description starting
			// with it; for "A" with descriptions "Abate" and "Agricultura" the buttons are "A",
			// "ABA" and "AGR".
			inicias.add(param[0]);

			Cursor cursor = DB_seccao.Database().rawQuery(s_sql.toString(),
					Funcoes.stringarray_ArrayList2Array(pars));

			if (cursor != null) {
				int col_letra = cursor.getColumnIndex("letra");

				while (cursor.moveToNext()) {
					inicias.add(cursor.getString(col_letra));
				}
				cursor.close();
			}

			DB_seccao.close();
			return inicias;
		}

		@Override
		protected void onPostExecute(ArrayList<String> inicias) {

			// Prefixes can be many, so the flow of buttons sits in a scroll view.
			ScrollView aux_scr = new ScrollView(m_ctx);
			aux_scr.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			m_layout_pagina.addView(aux_scr);

			EFlowLayout aux = new EFlowLayout(m_ctx);
			aux.setVerticalScrollBarEnabled(true);
			aux_scr.addView(aux);

			for (String s : inicias) {
				Button but = new Button(m_ctx);
				if (m_bigscr) {
					but.setHeight(85);
					but.setWidth(85);
					but.setText(s);
					but.setTextSize(26);
				} else {
					but.setHeight(45);
					but.setWidth(72);
					but.setText(s);
					but.setTextSize(15);
				}

				but.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button b = (Button) v;
						new ShowLista().execute(b.getText().toString());
					}
				});
				aux.addView(but);
			}

			// Unlike the initials page this does not call show, because the dialog is already
			// visible from the page that started it.
			m_progress_dialog.dismiss();
			super.onPostExecute(inicias);
		}
	}

}
