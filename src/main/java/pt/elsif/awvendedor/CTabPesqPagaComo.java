/*
 * Provides a selector control for payment methods stored in the PagaComo table. A title button
 * shows the current choice, a clear button resets it, and clicking the title opens a browsing
 * dialog. _Init must run before any other method, because it builds both buttons and sets
 * thisInstance. The dialog moves between screens run as AsyncTasks: ShowLista fills a
 * ListViewManager from a filtered query, ShowAZ offers first letters, ShowAAZZ offers
 * three-character prefixes for one letter, and ShowFiltros edits the code and description filters.
 * m_show records the last list or letter screen so the filter screen can return to it, and a row
 * click loads the record, shows it on the title button and hands it to the onClicou listener.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

/**
 * A RelativeLayout holding the title and clear buttons; the constructors only add a placeholder in
 * layout editor mode, so the real children come from _Init.
 */
public class CTabPesqPagaComo extends RelativeLayout {

	/**
	 * Callback for the dialog result: it receives the loaded record after a row click, or a newly
	 * constructed empty CTabPagaComo when the dialog is closed with its close button.
	 */
	public interface onClicouListener {
		public abstract void onClicou(CTabPagaComo response);
	}

	/**
	 * Layout inflated into the dialog; it stays 0 until _Init picks the big or small display
	 * layout, so PrepareDialog needs _Init to have run.
	 */
	int layout_res_base = 0;
	int layout_listview = R.id.ctab_lvwtabela;
	int layout_butBack = R.id.ctab_back;
	int layout_butAZ = R.id.ctab_az;
	int layout_butFiltros = R.id.ctab_filtros;
	int layout_butClose = R.id.ctab_close;
	int layout_Pagina = R.id.ctab_lo_pagina;

	Dialog m_dialog;
	private Context m_ctx;

	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;

	EButton butTitulo;
	EButton butClear;
	 
	ImageButton butBack;
	ImageButton butAZ;
	ImageButton butFiltros;
	ImageButton butClose;

	ListViewManager m_listview;
	private ProgressDialog m_progress_dialog;

	/**
	 * Current selection; null means nothing is chosen, and _getConteudo then returns a new empty
	 * object instead.
	 */
	CTabPagaComo m_Selecionado;

	String m_initialText = "Forma de Pagamento - Clique para selecionar";
	String m_Titulo = "Seleção de Forma de Pagamento";
	/**
	 * The base query already ends in a WHERE condition, so every clause appended later, including
	 * m_aditionalAndSQL, must start with "and".
	 */
	String m_SQL_ShowLista = "Select NumRegisto,Codigo,Descricao,Reembolso from PagaComo Where NumRegisto>0 ";
	String m_Order_ShowLista = "Order by Codigo";
	String m_SQL_ShowAZ = "Select distinct upper(substr(descricao,1,1)) as letra from PagaComo Where NumRegisto>0 ";
	/**
	 * The single placeholder takes a prefix pattern such as "B%", so this query yields the
	 * distinct upper-cased first three characters of descriptions starting with that letter.
	 */
	String m_SQL_ShowAAZZ = "Select distinct upper(substr(descricao,1,3)) as letra from PagaComo Where NumRegisto>0 and Upper(descricao) like ?";
	String m_aditionalAndSQL = "";
	String m_filtroCodigo = "";
	String m_filtroDescricao = "";
	String m_filtroGru = "";
	String m_filtroFam = "";
	String m_filtroSub = "";

	/**
	 * Name of the screen last built: "LISTA", "AZ" or "AAZZ"; the filter screen reads it to know
	 * which screen to rebuild.
	 */
	String m_show = "";

	/**
	 * Height of both buttons before conversion by MainMod.Medidas_Densi.
	 */
	int m_height = 50;
	boolean m_bigscr = true;

	private boolean m_inicialletras = false;
	boolean m_showfoto = false;

	private onClicouListener onClicou = null;
	/**
	 * Set in _Init; the dialog listeners reach onClicou through it.
	 */
	CTabPesqPagaComo thisInstance;

	public CTabPesqPagaComo(Context context) {
		super(context);
		m_ctx = context;
		DesignView();
	}

	public CTabPesqPagaComo(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		DesignView();
	}

	public void setOnClicouListener(onClicouListener listener) {
		this.onClicou = listener;
	}

	/**
	 * The constructors only call this method; outside edit mode it adds nothing.
	 */
	private void DesignView() {
		if (this.isInEditMode()) {
			Button Bot = new Button(m_ctx);
			Bot.setText("CTabPesqPagaComo " + this.getId() + " "
					+ this.getTag());
			this.addView(Bot, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public void _setInicialText(String text) {
		m_initialText = text;
		_Clear();
	}

	/**
	 * Depends on _Init having created butTitulo and butClear. It drops the selection, restores the
	 * prompt text and removes any photo drawable.
	 */
	public void _Clear() {
		m_Selecionado = null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		butTitulo.setCompoundDrawables(null, null, null, null);

	}

	@Override
	public void setEnabled(boolean enabled) {
		// The clear button is enabled only when there is a selection to clear, while disabling the
		// control always disables it.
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
	 * Goes through _getConteudo, so with no selection it tests the code of a newly constructed
	 * empty object.
	 */
	public boolean _isVazio() {
		return (_getConteudo().Codigo.trim().length() == 0);
	}

	public CTabPagaComo _getConteudo() {
		if (m_Selecionado == null) {
			return new CTabPagaComo();
		} else {
			return m_Selecionado;
		}
	}

	/**
	 * Reloads the selection by code so the shown text and photo match the database; a blank code,
	 * or a code no longer found, clears the control. The clear button follows the title's enabled
	 * state, so a disabled control does not gain an active clear button.
	 */
	public void _performValidate() {
		if (m_Selecionado == null
				|| m_Selecionado.Codigo.trim().length() == 0) {
			_Clear();
		} else {
			CTabPagaComo temp = new CTabPagaComo();
			if (temp.LoadDB(m_ctx, m_Selecionado.Codigo)) {
				ShowSelecionado(temp);
				m_Selecionado = temp;
				butClear.setEnabled(butTitulo.isEnabled());
			} else {
				_Clear();
			}
		}
	}

	/**
	 * A blank id leaves everything untouched. When the code is not found, the title shows a
	 * not-found message and the clear button is disabled, while m_Selecionado keeps whatever it
	 * held before.
	 */
	public void _setConteudo(String id) {
		if (id.trim().length() == 0) {
			return;
		}
		CTabPagaComo temp = new CTabPagaComo();
		if (temp.LoadDB(m_ctx, id)) {
			ShowSelecionado(temp);
			m_Selecionado = temp;
			butClear.setEnabled(butTitulo.isEnabled());
		} else {
			butClear.setEnabled(false);
			butTitulo.setText("O Código (" + id + ") não foi encontrado!");
		}
	}

	/**
	 * The text is wrapped in spaces and appended right after the base WHERE conditions of the
	 * list, letter and prefix queries, so it must begin with "and".
	 */
	public void _setAdditionalAndSQL(String additionalSQL) {
		m_aditionalAndSQL = " " + additionalSQL + " ";
	}

	/**
	 * Runs the same flow as a click on the title button: it builds a fresh dialog and progress
	 * dialog each time, then shows the letter screen or the full list depending on
	 * m_inicialletras.
	 */
	public void _ShowPesquisa() {
		m_dialog = new Dialog(m_ctx);
		WriteTitulo();

		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");

		if (m_inicialletras) {
			new ShowAZ().execute();
		} else {
			new ShowLista().execute("");
		}
	}

	/**
	 * Must be called before the control is used: it builds and positions the two buttons, chooses
	 * the dialog layout for big or small displays and wires the click listeners.
	 */
	public void _Init(Context context, boolean InicialLetras, boolean showFoto) {
		m_showfoto = showFoto;
		m_inicialletras = InicialLetras;
		m_ctx = context;
		thisInstance = this;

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
		ViewID Newid = new ViewID();

		butTitulo = new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight((int) MainMod.Medidas_Densi(m_height));
		if (m_bigscr) {
			butTitulo.setTextSize(22);
		} else {
			butTitulo.setTextSize(14);
		}
		butTitulo.setId(Newid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams Ln = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		Ln.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo, Ln);

		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight((int) MainMod.Medidas_Densi(m_height));
		butClear.setId(Newid.getUniqueId());
		Ln = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		Ln.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Ln.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butClear, Ln);
		butClear.setEnabled(false);

		// The title is laid out again to the left of butClear; this needs butClear's id, so it
		// runs after butClear is created.
		Ln = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		Ln.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		Ln.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(Ln);

		// ***********************************************************************************************
		// Listeners
		// ***********************************************************************************************
		butTitulo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click builds a new Dialog whose content PrepareDialog sets later; the
				// progress dialog is shown only by the letter screens.
				m_dialog = new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog = new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");

				if (m_inicialletras) {
					new CTabPesqPagaComo.ShowAZ().execute();
				} else {
					new CTabPesqPagaComo.ShowLista().execute("");
				}

			}
		});
		// ***********************************************************************************************
		butClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				_Clear();
			}
		});
		// ***********************************************************************************************

	}

	private void WriteTitulo() {
		String Titulo = m_Titulo;
		m_dialog.setTitle(Titulo);
	}

	/**
	 * Touches the drawables only when m_showfoto is set. They are cleared first, so if decoding or
	 * resizing yields null the left slot stays empty. The photo is scaled to the button height
	 * minus 20 and the button width, and an exception leaves the text set but no image.
	 */
	private void ShowSelecionado(CTabPagaComo Selecionado) {
		butTitulo.setText(Selecionado.Codigo + " - " + Selecionado.Descricao);
		if (m_showfoto) {
			if (Selecionado.Foto != null) {
				try {
					butTitulo.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
					Drawable[] Icons = butTitulo.getCompoundDrawables();
					Bitmap bm = BitmapFactory.decodeByteArray(Selecionado.Foto,
							0, Selecionado.Foto.length);
					if (bm != null) {
						bm = Funcoes.bitmap_getResizedBitmap(bm,
								butTitulo.getHeight() - 20,
								butTitulo.getWidth());
						if (bm != null) {
							Icons[0] = new BitmapDrawable(getResources(), bm);
						}
					}
					butTitulo.setCompoundDrawablePadding(20);
					butTitulo.setCompoundDrawablesWithIntrinsicBounds(Icons[0],
							Icons[1], Icons[2], Icons[3]);
				} catch (Exception Err) {
					Err.printStackTrace();
				}

			} else {
				butTitulo.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}
		}
	}

	/**
	 * ShowLista, ShowFiltros and ShowAZ call this to rebuild the dialog content from scratch, so
	 * every screen finds the buttons again and attaches its own listeners. m_ctx must be an
	 * Activity or the cast fails.
	 */
	private void PrepareDialog() {
		m_dialog.setContentView(layout_res_base);
		Activity myact = (Activity) m_ctx;

		TextView dialogTitle = (TextView) m_dialog
				.findViewById(android.R.id.title);
		if (dialogTitle != null) {
			dialogTitle.setGravity(Gravity.CENTER);
			dialogTitle.setTextSize(25);
		}

		Rect rect = new Rect();
		myact.getWindow().getDecorView().getDrawingRect(rect);
		WindowManager.LayoutParams p = m_dialog.getWindow().getAttributes();
		// Sizes the dialog against the activity's decor view: a 1000 by 800 big screen gives a
		// dialog 700 high and 720 wide, and small screens use 95% of the height and the full
		// width.
		if (m_bigscr) {
			p.height = (int) (rect.height() * .70f);
			p.width = (int) (rect.width() * .90f);
		} else {
			p.height = (int) (rect.height() * .95f);
			p.width = (int) (rect.width() * 1.0f);
		}
		m_dialog.getWindow().setAttributes(p);

		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);

		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		butBack.setVisibility(View.GONE);

		// The list gets only the base SQL here; ShowLista replaces it with the filtered statement
		// before loading.
		m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		ListViewColumn tempcol = new ListViewColumn("Codigo", "Código", 100, 0,
				0, "", 0);
		tempcol.paddingLeft = 10;
		m_listview._addColumn(tempcol);
		m_listview._addColumn(new ListViewColumn("Descricao", "Descrição", 350,
				0, 0, "", 0));
		tempcol = new ListViewColumn("Reembolso", "Reembolso", 100, 0, 3,
				MainMod.Lista_SimNao, 2, false, true);
		tempcol.paddingRight = 10;
		m_listview._addColumn(tempcol);
		m_listview._setDbName(MainMod.DB_EmpresaName);
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");

		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
		butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);
		butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		// The funnel icon variant shows whether any filter is active, as reported by TemFiltros.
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

		butFiltros.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new CTabPesqPagaComo.ShowFiltros().execute();
			}
		});

		// Closing reports a newly constructed empty record to the listener but leaves
		// m_Selecionado and the title unchanged.
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (thisInstance.onClicou != null) {
					thisInstance.onClicou.onClicou(new CTabPagaComo());
				}
				m_dialog.dismiss();
			}
		});

	}

	/**
	 * True when any of the five filter fields has non-blank text, which is exactly when the sum of
	 * trimmed lengths is positive.
	 */
	private boolean TemFiltros() {
		return (m_filtroCodigo.trim().length()
				+ m_filtroDescricao.trim().length()
				+ m_filtroGru.trim().length() + m_filtroFam.trim().length() + m_filtroSub
					.trim().length()) > 0;
	}

	/**
	 * Shows the list screen. The optional argument is a description prefix; an empty string or no
	 * argument lists every record the filters allow.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			m_show = "LISTA";
			PrepareDialog();

			// A row click loads the full record by its Codigo column, shows it, enables clearing,
			// notifies the listener and closes the dialog.
			m_listview
					.setOnListClickListener(new ListViewManager.onListClickListener() {

						@Override
						public void onListClick(int idx, long rowid) {
							String id = m_listview._getStringColumnValue(idx,
									"Codigo");
							CTabPagaComo temp = new CTabPagaComo();
							temp.LoadDB(m_ctx, id);
							m_Selecionado = temp;
							ShowSelecionado(m_Selecionado);
							butClear.setEnabled(true);
							if (thisInstance.onClicou != null) {
								thisInstance.onClicou
										.onClicou(m_Selecionado);
							}
							m_dialog.dismiss();

						}
					});

			butAZ.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new CTabPesqPagaComo.ShowAZ().execute();

				}
			});

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// A call with no arguments, as from the letter screen's list button, makes params[0]
			// throw; the catch leaves Where empty, so that case lists without a prefix.
			String Where = "";
			try {
				Where = params[0];
			} catch (Exception e3) {
			}

			// construir *******************************************************
			ArrayList<String> parametros = new ArrayList<String>();
			StringBuilder sSQL = new StringBuilder();
			sSQL.append(m_SQL_ShowLista);
			sSQL.append(m_aditionalAndSQL);
			// Placeholders bind by position, so values are added to parametros in the same order
			// as their ? marks are appended.
			if (m_filtroCodigo.trim().length() > 0) {
				sSQL.append(" and Codigo like ? ");
				parametros.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				sSQL.append(" and Descricao like ? ");
				parametros.add("%" + m_filtroDescricao.trim() + "%");
			}

			// The prefix length decides the substring that is compared: Where "BAN" appends
			// upper(substr(descricao,1,3))=? bound to "BAN". Where is used exactly as given, and
			// the prefix buttons supply upper-cased text.
			if (Where.trim().length() > 0) {
				sSQL.append(" and upper(substr(descricao,1," + Where.length()
						+ "))=?");
				parametros.add(Where);
			}
			sSQL.append(" ");
			sSQL.append(m_Order_ShowLista);
			// The row count is capped at MainMod.config_MaxRegGrelhas.
			sSQL.append(" Limit " + MainMod.config_MaxRegGrelhas);

			if (parametros.size() > 0) {
				m_listview._setSQLWherePars(Funcoes
						.stringarray_ArrayList2Array(parametros));
			} else {
				m_listview._setSQLWherePars(null);
			}
			return sSQL.toString();
		}

		/**
		 * The dialog is shown only from the load-finished callback, and the title is written again
		 * at that point.
		 */
		@Override
		protected void onPostExecute(String result) {
			m_listview._setSQLStatement(result);

			m_listview._Load();

			m_listview
					.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {

						@Override
						public void onLoadFinished(int Origem) {
							m_dialog.show();
							WriteTitulo();
						}
					});
			super.onPostExecute(result);
		}
	}

	/**
	 * Filter form. All the work runs on the UI thread in onPreExecute, and doInBackground does
	 * nothing; the form edits only the code and description filters.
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
			int labelsize = 0;
			if (m_bigscr) {
				labelsize = 20;
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			} else {
				labelsize = 15;
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			// Back returns to the screen named in m_show without saving the typed values; this
			// screen never changes m_show.
			butBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (m_show.equals("AZ")) {
						new CTabPesqPagaComo.ShowAZ().execute();
					} else if (m_show.equals("LISTA")) {
						new CTabPesqPagaComo.ShowLista().execute("");
					}
				}
			});

			// Construir
			// ---------------------------------------------------------------------------
			LinearLayout ln = new LinearLayout(m_ctx);
			ln.setOrientation(LinearLayout.VERTICAL);
			ln.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams par = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ln.setLayoutParams(par);

			ScrollView scr = new ScrollView(m_ctx);
			par = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			scr.setLayoutParams(par);
			m_layout_pagina.removeAllViews();

			// txtCodigo
			TextView view = new TextView(m_ctx);
			view.setText("Código :");
			view.setTextSize(labelsize);
			ln.addView(view);

			txtCodigo = new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			ln.addView(txtCodigo);

			// txtDescricao
			view = new TextView(m_ctx);
			view.setText("Descrição :");
			view.setTextSize(labelsize);
			ln.addView(view);

			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			ln.addView(txtDescricao);

			view = new TextView(m_ctx);
			view.setText(" ");
			view.setTextSize(labelsize);
			ln.addView(view);

			ImageButton but = new ImageButton(m_ctx);
			if (m_bigscr) {
				but.setImageResource(R.drawable.lupa_128);
			} else {
				but.setImageResource(R.drawable.lupa_64);
			}
			ln.addView(but);

			scr.addView(ln);
			m_layout_pagina.addView(scr);

			// The search button stores the raw text, which is trimmed only when queries are built,
			// and then rebuilds the previous screen with the new filters.
			but.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_filtroCodigo = txtCodigo.getText().toString();
					m_filtroDescricao = txtDescricao.getText().toString();

					if (m_show.equals("AZ")) {
						new CTabPesqPagaComo.ShowAZ().execute();
					} else if (m_show.equals("LISTA")) {
						new CTabPesqPagaComo.ShowLista().execute("");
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
	 * Letter screen: it queries the distinct upper-cased first letters of descriptions and shows
	 * one button per letter, each opening ShowAAZZ for that letter.
	 */
	private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AZ";
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.list_128);
			} else {
				butBack.setImageResource(R.drawable.list_64);
			}
			butBack.setVisibility(View.VISIBLE);
			// The list icon leads to the full list; ShowLista treats execute() with no argument as
			// no prefix.
			butBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new CTabPesqPagaComo.ShowLista().execute();

				}
			});

			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}

		/**
		 * Unlike ShowLista, this query also applies the group, family and subfamily filters.
		 */
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> mLista = new ArrayList<String>();

			// vai buscar a lista e constroi as tags !

			DB_Empresa Empresa = new DB_Empresa(m_ctx,
					MainMod.DB_EmpresaName);
			// Opens its own DB_Empresa connection, which is closed before returning.
			Empresa.open();

			StringBuilder sSQL = new StringBuilder();
			sSQL.append(m_SQL_ShowAZ);
			sSQL.append(m_aditionalAndSQL);

			// construir ***************************************************
			ArrayList<String> parametros = new ArrayList<String>();
 
			if (m_filtroCodigo.trim().length() > 0) {
				sSQL.append(" and Codigo like ? ");
				parametros.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				sSQL.append(" and Descricao like ? ");
				parametros.add("%" + m_filtroDescricao.trim() + "%");
			}

			if (m_filtroGru.trim().length() > 0) {
				sSQL.append(" and Grupo=? ");
				parametros.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				sSQL.append(" and Familia=? ");
				parametros.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				sSQL.append(" and SubFamilia=? ");
				parametros.add(m_filtroSub);
			}
 
			// The letra column of each row becomes one button label, in query order.
			Cursor lc = Empresa.Database().rawQuery(sSQL.toString(),
					Funcoes.stringarray_ArrayList2Array(parametros));
			if (lc != null) {
				while (lc.moveToNext()) {
					mLista.add(lc.getString(lc.getColumnIndex("letra")));
				}
				lc.close();
			}
			Empresa.close();
			return mLista;
		}

		@Override
		protected void onPostExecute(ArrayList<String> Lista) {
			// The letter buttons go straight into the page layout, without a ScrollView.
			EFlowLayout ColLayout = new EFlowLayout(m_ctx);
			m_layout_pagina.addView(ColLayout);
			Button mBut;
 

			for (String Letra : Lista) {

				mBut = new Button(m_ctx);
				
				if (m_bigscr) {
					mBut.setHeight(MainMod.BAZ_HeightBig);
					mBut.setWidth(MainMod.BAZ_WidthBig);
					mBut.setText(Letra);
					mBut.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				} else {
					mBut.setHeight(MainMod.BAZ_Height);
					mBut.setWidth(MainMod.BAZ_Width);
					mBut.setText(Letra);
				}

				mBut.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Button But = (Button) v;

						new CTabPesqPagaComo.ShowAAZZ()
								.execute(But.getText().toString());
					}
				});
				ColLayout.addView(mBut);
			}
			// The dialog becomes visible only after the buttons are built, and the progress dialog
			// opened in onPreExecute is dismissed here.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(Lista);
		}

	}

	/**
	 * Prefix screen for one letter. It does not call PrepareDialog, so it reuses the dialog,
	 * buttons and m_layout_pagina set up by ShowAZ, and only that screen's letter buttons start
	 * it.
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
			// Back goes to the letter screen, which rebuilds the dialog.
			butBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new CTabPesqPagaComo.ShowAZ().execute();

				}
			});

			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> mLista = new ArrayList<String>();

			// vai buscar a lista e constroi as tags !

			DB_Empresa Empresa = new DB_Empresa(m_ctx,
					MainMod.DB_EmpresaName);
			Empresa.open();

			StringBuilder sSQL = new StringBuilder();
			sSQL.append(m_SQL_ShowAAZZ);
			sSQL.append(m_aditionalAndSQL);

			// construir ***************************************************
			ArrayList<String> parametros = new ArrayList<String>();
			// The prefix pattern goes first because the ? in m_SQL_ShowAAZZ comes before every
			// appended filter placeholder.
			parametros.add(params[0] + "%");
			if (m_filtroCodigo.trim().length() > 0) {
				sSQL.append(" and Codigo like ? ");
				parametros.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				sSQL.append(" and Descricao like ? ");
				parametros.add("%" + m_filtroDescricao.trim() + "%");
			}

			if (m_filtroGru.trim().length() > 0) {
				sSQL.append(" and Grupo=? ");
				parametros.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length() > 0) {
				sSQL.append(" and Familia=? ");
				parametros.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length() > 0) {
				sSQL.append(" and SubFamilia=? ");
				parametros.add(m_filtroSub);
			}

			// The letter itself becomes the first button: for "B" the buttons are "B" followed by
			// prefixes such as "BAN". Clicking "B" lists every description starting with B, while
			// a prefix lists only those starting with those three characters.
			mLista.add(params[0]);
			Cursor lc = Empresa.Database().rawQuery(sSQL.toString(),
					Funcoes.stringarray_ArrayList2Array(parametros));
			if (lc != null) {
				while (lc.moveToNext()) {
					mLista.add(lc.getString(lc.getColumnIndex("letra")));
				}
				lc.close();
			}
			Empresa.close();
			return mLista;
		}

		@Override
		protected void onPostExecute(ArrayList<String> Lista) {
			// Prefixes can be many, so the flow layout sits inside a ScrollView.
			ScrollView scr = new ScrollView(m_ctx);
			scr.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_layout_pagina.addView(scr);

			EFlowLayout ColLayout = new EFlowLayout(m_ctx);
			ColLayout.setVerticalScrollBarEnabled(true);
			scr.addView(ColLayout);

			Button mBut;
			for (String Letra : Lista) {

				mBut = new Button(m_ctx);

				if (m_bigscr) {
					mBut.setHeight(MainMod.BAZ_HeightBig);
					mBut.setWidth(MainMod.BAZ_WidthBig);
					mBut.setText(Letra);
					mBut.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				} else {
					mBut.setHeight(MainMod.BAZ_Height);
					mBut.setWidth(MainMod.BAZ_Width);
					mBut.setText(Letra);
				}
				
				mBut.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Button But = (Button) v;

						new CTabPesqPagaComo.ShowLista()
								.execute(But.getText().toString());
					}
				});
				ColLayout.addView(mBut);
			}
			// There is no m_dialog.show() here, because the dialog is already visible from ShowAZ.
			m_progress_dialog.dismiss();
			super.onPostExecute(Lista);
		}

	}

}
