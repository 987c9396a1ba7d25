/*
 * Shows a grid: Init builds a header row of captions and a ListView inside one horizontal scroll
 * view, and every column set-up call redraws the header through DesenhaCab. Rows live in m_rows
 * under m_lock and are filled either by _Load, whose AsyncTask reads the SQL in the background and
 * swaps the list in on the UI thread, or row by row with _addItem and _setColumnValue. notifica
 * copies m_rows into m_vis on the UI thread, and the adapter only ever reads that copy, so changes
 * appear after the next notify. Values stay raw strings and formata shapes them by column type
 * when a row is drawn.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Grid: a header of captions over a ListView of rows. Rows come from an SQL query (_Load, read in the
 * background) or are added by hand, also from background threads with notify=false followed by
 * _notifyAdapter. Values are kept raw, as read or set, and formatted for display by the column type.
 */
public class ListViewManager extends LinearLayout {

	/**
	 * The context every child view is built with and that le opens databases with.
	 */
	Context m_ctx;
	/**
	 * Same object as ListViewManager.this; the inner classes reach the listeners through it.
	 */
	ListViewManager thisInstance;

	/**
	 * Background of the selected row, used only when the permanent selector is on.
	 */
	private static final int COR_SEL = 0xFFB3D9FF;

	private LinearLayout m_cab;
	private ListView m_lvw;
	/**
	 * One adapter for the lifetime of the view; _InitAdapter attaches this same one again.
	 */
	private final Adaptador m_adapter = new Adaptador();
	/**
	 * Posts adapter updates to the main thread when notifica is called from another thread.
	 */
	private final Handler m_ui = new Handler(Looper.getMainLooper());
	/**
	 * Default text colours of a plain TextView, put back on cells of rows without their own fore
	 * colour, since cells are recycled between rows.
	 */
	private ColorStateList m_corTexto;

	/**
	 * Column order is cell order, both in the header and in each row.
	 */
	private final ArrayList<ListViewColumn> m_cols = new ArrayList<ListViewColumn>();
	/** The data, changed from any thread, always under m_lock. */
	private ArrayList<Row> m_rows = new ArrayList<Row>();
	/** What the adapter shows: a copy of m_rows taken on the UI thread at each notify. */
	private ArrayList<Row> m_vis = new ArrayList<Row>();
	/**
	 * Guards m_rows and the fields of every Row, which other threads may change while the UI
	 * draws.
	 */
	private final Object m_lock = new Object();
	/**
	 * Index into m_rows of the selected row, -1 for none; volatile because it is read outside
	 * m_lock from any thread.
	 */
	private volatile int m_sel = -1;
	/** Changes with the row layout, so recycled rows of an older layout are rebuilt. */
	private int m_versao = 0;

	/**
	 * In sp, applied to header and row text alike.
	 */
	private int m_textSize;
	/**
	 * Minimum row height in px; 0 sets no minimum and rows size to their text.
	 */
	private int m_rowHeight = 0;
	private int m_cabHeight = 0;
	private boolean m_permSel = false;
	private boolean m_checkBoxes = false;
	/**
	 * The images are used only when both are set; otherwise a plain CheckBox draws the tick.
	 */
	private Bitmap m_imgChecked, m_imgUnchecked;
	private boolean m_sorted = false;
	private String m_sortKey = "";
	private String m_idField = "";
	private String m_dbName = "";
	/**
	 * _Load runs this with m_pars; _update1RecordFromDataSource wraps it as a subquery.
	 */
	private String m_sql = "";
	private String[] m_pars = null;

	private onListClickListener onListClick = null;
	private onListLongClickListener onListLongClick = null;
	private onListCheckListener onListCheck = null;
	private onLoadStartedListener onLoadStarted = null;
	private onLoadFinishedListener onLoadFinished = null;

	/**
	 * In these callbacks position is the row index and id is the record id from idOf, not the
	 * adapter's item id.
	 */
	public interface onListClickListener {
		void onListClick(int position, long id);
	}

	public interface onListLongClickListener {
		void onListLongClick(int position, long id);
	}

	public interface onListCheckListener {
		void onListCheck(int position, long id, boolean checked);
	}

	public interface onLoadStartedListener {
		void onLoadStarted();
	}

	public interface onLoadFinishedListener {
		void onLoadFinished(int recordCount);
	}

	public void setOnListClickListener(onListClickListener listener) {
		this.onListClick = listener;
	}

	public void setOnLongListClickListener(onListLongClickListener listener) {
		this.onListLongClick = listener;
	}

	public void setOnCheckListener(onListCheckListener listener) {
		this.onListCheck = listener;
	}

	public void setOnLoadStartedListener(onLoadStartedListener listener) {
		this.onLoadStarted = listener;
	}

	public void setOnLoadFinishedListener(onLoadFinishedListener listener) {
		this.onLoadFinished = listener;
	}

	/**
	 * One record: raw string values keyed by column field, a manual id, the tick, optional fore
	 * and back colours (null keeps the default) and the fields drawn in bold.
	 */
	private static class Row {
		HashMap<String, String> vals = new HashMap<String, String>();
		long id;
		boolean checked;
		Integer fore, back;
		HashSet<String> bold = new HashSet<String>();
	}

	public ListViewManager(Context context) {
		super(context);
		m_ctx = context;
		Init();
	}

	public ListViewManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		Init();
	}

	public ListViewManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ctx = context;
		Init();
	}

	private void Init() {
		thisInstance = this;
		setOrientation(VERTICAL);
		// isInEditMode keeps the layout editor from calling Funcoes; the size is 20 on large
		// displays and 14 otherwise.
		m_textSize = !isInEditMode() && Funcoes.boolean_IsBigDisplay() ? 20 : 14;
		m_corTexto = new TextView(m_ctx).getTextColors();
		// header and rows scroll sideways together when the columns are wider than the screen
		HorizontalScrollView hs = new HorizontalScrollView(m_ctx);
		// fillViewport stretches the content to at least the visible width, so a narrow grid still
		// fills it.
		hs.setFillViewport(true);
		LinearLayout corpo = new LinearLayout(m_ctx);
		corpo.setOrientation(VERTICAL);
		hs.addView(corpo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Zero height with weight 1: the grid takes the height left in this vertical layout.
		addView(hs, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		m_cab = new LinearLayout(m_ctx);
		m_cab.setBackgroundColor(Color.LTGRAY);
		corpo.addView(m_cab, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		m_lvw = new ListView(m_ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// unbounded, as inside a scroll view: as tall as all its rows, not one row
				if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
				// Integer.MAX_VALUE >> 2 keeps the size within the bits a MeasureSpec holds beside
				// its mode.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		m_lvw.setAdapter(m_adapter);
		// Weight 1 lets the rows take the height under the header.
		corpo.addView(m_lvw, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		m_lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clica(position);
			}
		});
		m_lvw.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press selects the row too, before the listener runs.
				m_sel = position;
				notifica();
				// Without a listener the long press is not consumed.
				if (thisInstance.onListLongClick == null) return false;
				thisInstance.onListLongClick.onListLongClick(position, idOf(position));
				return true;
			}
		});
	}

	private void clica(int pos) {
		// Selection is stored and redrawn before the listener runs, so the listener already sees
		// the new selection.
		m_sel = pos;
		notifica();
		if (thisInstance.onListClick != null) thisInstance.onListClick.onListClick(pos, idOf(pos));
	}

	/** A tap on a check box is a row click when the caller listens to clicks (it toggles there). */
	private void clicaCheck(int pos) {
		// With a click listener the tap goes through clica and that listener does the toggling;
		// without one the tick flips here and onListCheck fires.
		if (onListClick != null) clica(pos);
		else _setItemChecked(pos, !_getItemChecked(pos), true);
	}

	// ---------------------------------------------------------------- set-up

	public void _addColumn(ListViewColumn col) {
		// Every set-up change redraws the header and bumps the layout version, so rows already
		// built are rebuilt on their next draw.
		m_cols.add(col);
		DesenhaCab();
	}

	public void _clearColumns() {
		m_cols.clear();
		DesenhaCab();
	}

	public void _setTextSize(int size) {
		m_textSize = size;
		DesenhaCab();
	}

	public void _setRowHeight(int height) {
		m_rowHeight = height;
		DesenhaCab();
	}

	public void _setCabHeight(int height) {
		m_cabHeight = height;
		DesenhaCab();
	}

	/**
	 * Only row colours depend on this, so rows are rebound without redrawing the header.
	 */
	public void _setPermanentSelector(boolean permanent) {
		m_permSel = permanent;
		notifica();
	}

	public void _setCheckBoxes(boolean checkBoxes) {
		m_checkBoxes = checkBoxes;
		DesenhaCab();
	}

	public void _setImgChecked(Bitmap img) {
		m_imgChecked = img;
		DesenhaCab();
	}

	public void _setImgUnchecked(Bitmap img) {
		m_imgUnchecked = img;
		DesenhaCab();
	}

	/** Rows read by _Load are sorted by the sort key column; false keeps the SQL order. */
	public void _setSorted(boolean sorted) {
		// Read when _Load builds its task; changing it afterwards does not re-sort rows already
		// loaded.
		m_sorted = sorted;
	}

	public void _setSortkey(String column) {
		m_sortKey = column == null ? "" : column;
	}

	/**
	 * That column's value, parsed as a number, becomes the record id given to listeners; blank
	 * uses the id passed to _addItem.
	 */
	public void _setFieldForRecordID(String column) {
		m_idField = column == null ? "" : column;
	}

	public void _setDbName(String dbName) {
		m_dbName = dbName;
	}

	public void _setSQLStatement(String sql) {
		m_sql = sql;
	}

	/**
	 * Bound to the ? placeholders of the SQL in order.
	 */
	public void _setSQLWherePars(String[] pars) {
		m_pars = pars;
	}

	public ListView _getListView() {
		return m_lvw;
	}

	/** Sizes the list to its rows, for lists inside a scroll view. */
	public void _setHeightBasedOnNumRecords() {
		// Before layout the width is 0, so rows are measured with an unspecified width instead.
		int w = m_lvw.getWidth();
		int wspec = MeasureSpec.makeMeasureSpec(w, w > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
		int h = 0;
		// Each row is built fresh, without a recycled view, and measured, so the cost grows with
		// the number of rows.
		for (int i = 0; i < m_adapter.getCount(); i++) {
			View v = m_adapter.getView(i, null, m_lvw);
			v.measure(wspec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			h += v.getMeasuredHeight();
		}
		// n rows have n - 1 dividers: 3 rows of 40 px with a 1 px divider give 122 px.
		h += m_lvw.getDividerHeight() * Math.max(0, m_adapter.getCount() - 1);
		// The cast holds because Init adds the list with LinearLayout params.
		LayoutParams lp = (LayoutParams) m_lvw.getLayoutParams();
		lp.height = h;
		// Weight goes back to 0 so the fixed height is not stretched by the weight set in Init.
		lp.weight = 0;
		m_lvw.setLayoutParams(lp);
		ViewGroup.LayoutParams mp = getLayoutParams();
		if (mp != null) {
			m_cab.measure(wspec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// This view's own height becomes rows plus header plus padding; when it has no layout
			// params yet, only the list is sized.
			mp.height = h + m_cab.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			setLayoutParams(mp);
		}
	}

	// ---------------------------------------------------------------- loading

	/** Runs the SQL in the background; onLoadFinished(count) follows on the UI thread. */
	public void _Load() {
		// Each call starts a separate task; when loads overlap, the one finishing last supplies
		// the rows.
		new Carrega().execute();
	}

	private class Carrega extends AsyncTask<Void, Void, ArrayList<Row>> {
		/**
		 * Settings are copied when the task is built, on the calling thread, so later setter calls
		 * do not affect a running load; the sort key stays blank unless sorting is on.
		 */
		private final String bd = m_dbName, sql = m_sql, chave = m_sorted ? m_sortKey : "";
		private final String[] pars = m_pars;
		/**
		 * Chosen from the column list now, before the background thread runs.
		 */
		private final boolean numero = colunaNumerica(chave);

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the query starts.
			if (thisInstance.onLoadStarted != null) thisInstance.onLoadStarted.onLoadStarted();
		}

		@Override
		protected ArrayList<Row> doInBackground(Void... v) {
			ArrayList<Row> l = new ArrayList<Row>();
			try {
				// A failing query leaves the empty list, so the grid is cleared and onLoadFinished
				// receives 0.
				l = le(bd, sql, pars);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sorting happens on the background thread, before the rows reach the UI.
			if (chave.length() > 0) ordena(l, chave, numero);
			return l;
		}

		@Override
		protected void onPostExecute(ArrayList<Row> l) {
			// The loaded list replaces the rows and the selection is dropped, as old indexes no
			// longer point at the same records.
			synchronized (m_lock) {
				m_rows = l;
				m_sel = -1;
			}
			// aplica is called directly because onPostExecute already runs on the UI thread.
			aplica();
			if (thisInstance.onLoadFinished != null) thisInstance.onLoadFinished.onLoadFinished(l.size());
		}
	}

	/** Opens the database by name (company, works or events) and reads every column of every row. */
	private ArrayList<Row> le(String nome, String sql, String[] pars) {
		DB_Empresa emp = null;
		DB_Obras obr = null;
		DB_Eventos eve = null;
		SQLiteDatabase db;
		// A name equal to the company database's name opens the company class even when it also
		// matches obras or events; a name matching none of them falls to the company class too.
		if (!nome.equals(MainMod.DB_EmpresaName) && nome.equals(MainMod.DB_ObrasName)) {
			obr = new DB_Obras(m_ctx, nome).open();
			db = obr.Database();
		} else if (!nome.equals(MainMod.DB_EmpresaName) && nome.equals(MainMod.DB_EventosName)) {
			eve = new DB_Eventos(m_ctx, nome).open();
			db = eve.Database();
		} else {
			emp = new DB_Empresa(m_ctx, nome).open();
			db = emp.Database();
		}
		ArrayList<Row> l = new ArrayList<Row>();
		try {
			// Works queries join company tables (frmObras reads DBEMP.TabVendedor).
			if (obr != null) MainMod.Attach_Empresa(m_ctx, obr);
			// pars may be null when the SQL has no placeholders.
			Cursor c = db.rawQuery(sql, pars);
			try {
				String[] nomes = c.getColumnNames();
				while (c.moveToNext()) {
					Row r = new Row();
					for (int i = 0; i < nomes.length; i++) {
						// Blob columns are not stored, so their field reads back as an empty
						// string.
						if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) continue;
						String s = c.getString(i);
						// SQL NULL is stored as an empty string, which formata draws as nothing.
						r.vals.put(nomes[i], s == null ? "" : s);
					}
					l.add(r);
				}
			} finally {
				c.close();
			}
		} finally {
			// Closes whichever of the three was opened; exactly one of them is non-null.
			if (obr != null) obr.close();
			else if (eve != null) eve.close();
			else emp.close();
		}
		return l;
	}

	private boolean colunaNumerica(String field) {
		// The first column with that field decides: types 2 and 4 compare as numbers, while any
		// other type or no matching column compares as text.
		for (ListViewColumn c : m_cols) if (c.field.equals(field)) return c.type == 2 || c.type == 4;
		return false;
	}

	private static void ordena(ArrayList<Row> l, final String chave, final boolean numero) {
		Collections.sort(l, new Comparator<Row>() {
			@Override
			public int compare(Row a, Row b) {
				String x = val(a, chave), y = val(b, chave);
				// Numbers avoid text order: '10' sorts before '9' as text but after it as a
				// number, and unparsable values count as 0; Collections.sort is stable, so ties
				// keep the SQL order.
				return numero ? Double.compare(num(x), num(y)) : x.compareToIgnoreCase(y);
			}
		});
	}

	/** Reads the row again from the data source by its record id (after an edit). */
	public void _update1RecordFromDataSource(int index, boolean raiseClick) {
		Row r = row(index);
		// Needs an existing row and a record id column; otherwise nothing is read and no click is
		// raised.
		if (r == null || m_idField.length() == 0) return;
		int n = m_pars == null ? 0 : m_pars.length;
		String[] pars = new String[n + 1];
		// The wrapped SQL keeps the original placeholders first and adds the id last: pars ['C1']
		// with id '57' give ['C1', '57'].
		if (n > 0) System.arraycopy(m_pars, 0, pars, 0, n);
		pars[n] = val(r, m_idField);
		try {
			// Runs on the calling thread, not in the background.
			ArrayList<Row> l = le(m_dbName, "Select * from (" + m_sql + ") where " + m_idField + "=?", pars);
			if (l.size() > 0) {
				synchronized (m_lock) {
					// Only the values are replaced; the tick, colours and bold marks stay. If the
					// id no longer matches any record, the row keeps its old values.
					r.vals = l.get(0).vals;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Redrawn even when the read failed.
		notifica();
		if (raiseClick && onListClick != null) onListClick.onListClick(index, idOf(index));
	}

	// ---------------------------------------------------------------- rows

	/** Attaches the adapter for rows added by hand. */
	public void _InitAdapter() {
		// Also copies the current rows into view.
		m_lvw.setAdapter(m_adapter);
		aplica();
	}

	public void _notifyAdapter() {
		notifica();
	}

	public int _addItem() {
		return _addItem(0, -1, true);
	}

	public int _addItem(boolean notify) {
		return _addItem(0, -1, notify);
	}

	/** position -1 appends; returns the index of the new row. */
	public int _addItem(long id, int position, boolean notify) {
		Row r = new Row();
		r.id = id;
		synchronized (m_lock) {
			// Out-of-range positions, -1 included, append; the clamped index is what is returned.
			if (position < 0 || position > m_rows.size()) position = m_rows.size();
			m_rows.add(position, r);
			// Keeps the same record selected: with row 2 selected, inserting at 1 moves the
			// selection to 3.
			if (m_sel >= position) m_sel++;
		}
		// With notify false the row is in m_rows but not shown until the next notify, since the
		// adapter reads its own copy.
		if (notify) notifica();
		return position;
	}

	public void _clearRecords() {
		synchronized (m_lock) {
			m_rows.clear();
			m_sel = -1;
		}
		notifica();
	}

	/** Removes one row. */
	public void _clearRecords(int index, boolean notify) {
		synchronized (m_lock) {
			// Out-of-range index: nothing is removed and nothing is redrawn.
			if (index < 0 || index >= m_rows.size()) return;
			m_rows.remove(index);
			// Removing the selected row clears the selection; removing one above it moves the
			// index up by one.
			if (m_sel == index) m_sel = -1;
			else if (m_sel > index) m_sel--;
		}
		if (notify) notifica();
	}

	public int _getRecordCount() {
		synchronized (m_lock) {
			return m_rows.size();
		}
	}

	// ---------------------------------------------------------------- cells

	public void _setColumnValue(int row, String col, Object value) {
		_setColumnValue(row, col, value, true);
	}

	public void _setColumnValue(int row, String col, Object value, boolean notify) {
		synchronized (m_lock) {
			Row r = row(row);
			if (r == null) return;
			// Stored as text through String.valueOf, so a Double 1.5 becomes '1.5'; formata shapes
			// it when drawn.
			r.vals.put(col, value == null ? "" : String.valueOf(value));
		}
		if (notify) notifica();
	}

	public String _getStringColumnValue(int row, String col) {
		synchronized (m_lock) {
			Row r = row(row);
			return r == null ? "" : val(r, col);
		}
	}

	/** Value of the selected row; null when no row is selected. */
	public String _getStringColumnValue(String col) {
		synchronized (m_lock) {
			// null tells 'no selection' apart from an empty value.
			return row(m_sel) == null ? null : _getStringColumnValue(m_sel, col);
		}
	}

	public double _getDoubleColumnValue(int row, String col) {
		// Empty or unparsable text gives 0.
		return num(_getStringColumnValue(row, col));
	}

	public double _getDoubleColumnValue(String col) {
		// With no selection the value is 0.
		return _getDoubleColumnValue(m_sel, col);
	}

	public int _getIntColumnValue(int row, String col) {
		// The cast drops the fraction toward zero: '2.9' gives 2 and '-2.9' gives -2.
		return (int) num(_getStringColumnValue(row, col));
	}

	public int _getIntColumnValue(String col) {
		return _getIntColumnValue(m_sel, col);
	}

	// ---------------------------------------------------------------- selection and checks

	public int _getSelectedRecordIndex() {
		return m_sel;
	}

	public void _setSelectedItemIndex(int index) {
		_setSelectedItemIndex(index, true);
	}

	public void _setSelectedItemIndex(int index, boolean raiseClick) {
		// An invalid index clears the selection and raises no click.
		if (row(index) == null) {
			m_sel = -1;
			notifica();
			return;
		}
		m_sel = index;
		notifica();
		// Scrolls the list so the selected row comes into view.
		m_lvw.setSelection(index);
		if (raiseClick && onListClick != null) onListClick.onListClick(index, idOf(index));
	}

	public boolean _getItemChecked(int row) {
		synchronized (m_lock) {
			Row r = row(row);
			return r != null && r.checked;
		}
	}

	public void _setItemChecked(int row, boolean checked) {
		_setItemChecked(row, checked, false);
	}

	/** raiseCheck fires onListCheck. */
	public void _setItemChecked(int row, boolean checked, boolean raiseCheck) {
		synchronized (m_lock) {
			Row r = row(row);
			if (r == null) return;
			// Out-of-range rows are ignored, with no redraw and no event.
			r.checked = checked;
		}
		notifica();
		// The listener runs after the lock is released and the redraw has been requested.
		if (raiseCheck && onListCheck != null) onListCheck.onListCheck(row, idOf(row), checked);
	}

	public int _getCheckedCount() {
		int n = 0;
		synchronized (m_lock) {
			for (Row r : m_rows) if (r.checked) n++;
		}
		return n;
	}

	public void _checkTodos(boolean checked) {
		synchronized (m_lock) {
			for (Row r : m_rows) r.checked = checked;
		}
		notifica();
	}

	/** Ticks the rows whose column value is in lista (values separated by sep). */
	public void _checkRecordsFromLista(String lista, String sep, String col) {
		// Pattern.quote makes sep literal, so separators such as '|' or '.' split as typed; empty
		// pieces are dropped so rows with an empty value are not ticked.
		HashSet<String> cods = new HashSet<String>(Arrays.asList(lista.split(Pattern.quote(sep))));
		cods.remove("");
		synchronized (m_lock) {
			// Only ticks: rows already ticked but absent from the list stay ticked.
			for (Row r : m_rows) if (cods.contains(val(r, col))) r.checked = true;
		}
		notifica();
	}

	/** The column values of the checked rows, each prefixed with sep ("§A§B"), leaving out excluir. */
	public String _getListaFromCheckedRecords(String col, String sep, String excluir) {
		StringBuilder sb = new StringBuilder();
		synchronized (m_lock) {
			for (Row r : m_rows) {
				String v = val(r, col);
				// Each value gets the separator in front: ticked A, B and C with excluir 'C' give
				// '§A§B'; nothing ticked gives an empty string.
				if (r.checked && !v.equals(excluir)) sb.append(sep).append(v);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- look (shown at the next notify)

	public void _setItemForeColor(int color, int row) {
		synchronized (m_lock) {
			Row r = row(row);
			if (r != null) r.fore = color;
		}
	}

	public void _setItemBackColor(int color, int row) {
		synchronized (m_lock) {
			Row r = row(row);
			if (r != null) r.back = color;
		}
	}

	public void _setBold(int row, String col, boolean bold) {
		synchronized (m_lock) {
			Row r = row(row);
			if (r == null) return;
			// col is matched against column fields when the cells are drawn.
			if (bold) r.bold.add(col);
			else r.bold.remove(col);
		}
	}

	// ---------------------------------------------------------------- internals

	private Row row(int i) {
		synchronized (m_lock) {
			// null for any index outside the rows, -1 included; the accessors rely on this instead
			// of catching exceptions.
			return i >= 0 && i < m_rows.size() ? m_rows.get(i) : null;
		}
	}

	private static String val(Row r, String col) {
		String s = r.vals.get(col);
		return s == null ? "" : s;
	}

	private static double num(String s) {
		try {
			// null or unparsable text, such as '1,5' with a comma, gives 0.
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The record id: the value of the _setFieldForRecordID column, else the id given to _addItem. */
	private long idOf(int i) {
		synchronized (m_lock) {
			Row r = row(i);
			if (r == null) return -1;
			// The column value is parsed and truncated, '57.0' giving 57 and non-numeric text 0; a
			// row without that key falls back to its manual id.
			if (m_idField.length() > 0 && r.vals.containsKey(m_idField)) return (long) num(val(r, m_idField));
			return r.id;
		}
	}

	private void notifica() {
		// The adapter is only changed on the main thread; from any other thread the update is
		// posted there and runs later, after notifica has returned.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			aplica();
		} else {
			m_ui.post(new Runnable() {
				@Override
				public void run() {
					aplica();
				}
			});
		}
	}

	private void aplica() {
		synchronized (m_lock) {
			// The snapshot is what the adapter counts and draws, so its size stays fixed between
			// notifications even while other threads add or remove rows.
			m_vis = new ArrayList<Row>(m_rows);
		}
		// Comes after the copy so the ListView sees the new count.
		m_adapter.notifyDataSetChanged();
	}

	private String formata(ListViewColumn c, String v) {
		// Null or empty values draw nothing, whatever the column type.
		if (v == null || v.length() == 0) return "";
		switch (c.type) {
			case 1:
				return Funcoes.string_gData(v);
			case 2:
				// Type 2 shows numDec decimals through Funcoes.string_FDNum.
				return Funcoes.string_FDNum(num(v), c.numDec);
			case 3:
				// Looks the raw value up as a key: with '1:Sim;0:Não;' the value '0' shows 'Não';
				// a key missing from the list shows as it is.
				for (String p : c.lista.split(";")) {
					int i = p.indexOf(':');
					if (i >= 0 && p.substring(0, i).equals(v)) return p.substring(i + 1);
				}
				return v;
			case 4:
				// Type 4 truncates: '3.7' shows '3'.
				return String.valueOf((long) num(v));
			default:
				return v;
		}
	}

	private int larguraCheck() {
		// 40 dp in pixels, for example 110 px at density 2.75.
		return (int) (40 * getResources().getDisplayMetrics().density);
	}

	private TextView celula(ListViewColumn c) {
		TextView t = new TextView(m_ctx);
		t.setTextSize(m_textSize);
		t.setSingleLine(true);
		t.setEllipsize(TextUtils.TruncateAt.END);
		t.setPadding(c.paddingLeft, 0, c.paddingRight, 0);
		// align 1 is right, 2 centre and anything else left; text is always centred vertically.
		t.setGravity(Gravity.CENTER_VERTICAL | (c.align == 1 ? Gravity.RIGHT : c.align == 2 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));
		return t;
	}

	private LayoutParams lpCol(ListViewColumn c) {
		// A positive weight wins over width; otherwise width is fixed and fillToEnd adds weight 1
		// so the column also takes any space left over.
		if (c.fieldWeigth > 0) return new LayoutParams(0, LayoutParams.MATCH_PARENT, c.fieldWeigth);
		return new LayoutParams(c.width, LayoutParams.MATCH_PARENT, c.fillToEnd ? 1 : 0);
	}

	private void DesenhaCab() {
		// A new version makes every recycled row fail the tag check in getView, so it is rebuilt
		// with the new columns.
		m_versao++;
		m_cab.removeAllViews();
		// An empty space as wide as the tick column keeps the captions above their cells.
		if (m_checkBoxes) m_cab.addView(new Space(m_ctx), new LayoutParams(larguraCheck(), LayoutParams.MATCH_PARENT));
		for (ListViewColumn c : m_cols) {
			// The same visibility test as novaLinha and getView, so header cells, row children and
			// the binding index k stay aligned.
			if (!c.visivel()) continue;
			TextView t = celula(c);
			t.setText(c.caption);
			t.setTypeface(null, Typeface.BOLD);
			m_cab.addView(t, lpCol(c));
		}
		// 0 sets no minimum.
		m_cab.setMinimumHeight(m_cabHeight);
		m_cab.requestLayout();
		// Rebinds the rows so the new layout shows.
		m_adapter.notifyDataSetChanged();
	}

	private LinearLayout novaLinha() {
		LinearLayout l = new LinearLayout(m_ctx);
		// Version tag that getView reads to decide whether this row can be reused.
		l.setTag(m_versao);
		l.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		l.setMinimumHeight(m_rowHeight);
		if (m_checkBoxes) {
			View v;
			if (m_imgChecked != null && m_imgUnchecked != null) {
				ImageView img = new ImageView(m_ctx);
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				v = img;
			} else {
				v = new CheckBox(m_ctx);
			}
			// A focusable child would take the tap away from the ListView and row clicks would
			// stop arriving.
			v.setFocusable(false);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View cb) {
					// The tag holds the position bound last in getView, since the same view is
					// reused for other rows.
					clicaCheck((Integer) cb.getTag());
				}
			});
			l.addView(v, new LayoutParams(larguraCheck(), LayoutParams.MATCH_PARENT));
		}
		for (ListViewColumn c : m_cols) if (c.visivel()) l.addView(celula(c), lpCol(c));
		return l;
	}

	private class Adaptador extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts the snapshot, never m_rows, so count and reads agree between notifications.
			return m_vis.size();
		}

		@Override
		public Object getItem(int pos) {
			return m_vis.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The adapter id is the position; listeners get the record id from idOf instead.
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// A recycled row is reused only if it was built for the current layout version;
			// otherwise a new one is made.
			LinearLayout l = view != null && Integer.valueOf(m_versao).equals(view.getTag()) ? (LinearLayout) view : novaLinha();
			Row r = m_vis.get(pos);
			// Held while binding because other threads may change the Row's values, colours or
			// tick.
			synchronized (m_lock) {
				// The selection colour wins when the permanent selector is on, then the row's own
				// back colour, then transparent.
				l.setBackgroundColor(m_permSel && pos == m_sel ? COR_SEL : r.back != null ? r.back : Color.TRANSPARENT);
				int k = 0;
				if (m_checkBoxes) {
					// When check boxes are on, the tick view is always the first child.
					View v = l.getChildAt(k++);
					v.setTag(pos);
					if (v instanceof CheckBox) ((CheckBox) v).setChecked(r.checked);
					else ((ImageView) v).setImageBitmap(r.checked ? m_imgChecked : m_imgUnchecked);
				}
				for (ListViewColumn c : m_cols) {
					if (!c.visivel()) continue;
					TextView t = (TextView) l.getChildAt(k++);
					t.setText(formata(c, r.vals.get(c.field)));
					// Set on every bind, back to the default when the row has none, so a recycled
					// cell does not keep another row's colour.
					if (r.fore != null) t.setTextColor(r.fore);
					else t.setTextColor(m_corTexto);
					// Bold is per cell and is reset to normal the same way.
					t.setTypeface(null, r.bold.contains(c.field) ? Typeface.BOLD : Typeface.NORMAL);
				}
			}
			return l;
		}
	}
}
