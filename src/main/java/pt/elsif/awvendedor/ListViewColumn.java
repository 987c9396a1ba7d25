package pt.elsif.awvendedor;

/**
 * One column of a ListViewManager. field is the SQL column name and the key of the row values.
 * width in px (0 = loaded but not shown); align 0 left, 1 right, 2 centre; type 0 text, 1 date
 * (yyyy-MM-dd), 2 number with numDec decimals, 3 lookup in lista ("key:value;"), 4 integer.
 */
public class ListViewColumn {

	public String field;
	public String caption;
	public int width;
	public int align;
	public int type;
	public String lista;
	public int numDec;
	/** Loaded but not shown, whatever the width. */
	public boolean hidden = false;
	/** The column takes the width left over in the row. */
	public boolean fillToEnd = false;
	public int paddingLeft = 0;
	public int paddingRight = 0;
	/** Above 0 the column shares the row width by this weight instead of using width. */
	public float fieldWeigth = 0;

	public ListViewColumn(String field, String caption, int width, int align, int type, String lista, int numDec) {
		this.field = field;
		this.caption = caption;
		this.width = width;
		this.align = align;
		this.type = type;
		this.lista = lista == null ? "" : lista;
		this.numDec = numDec;
	}

	public ListViewColumn(String field, String caption, int width, int align, int type, String lista, int numDec, boolean hidden) {
		this(field, caption, width, align, type, lista, numDec);
		this.hidden = hidden;
	}

	public ListViewColumn(String field, String caption, int width, int align, int type, String lista, int numDec, boolean hidden, boolean fillToEnd) {
		this(field, caption, width, align, type, lista, numDec, hidden);
		this.fillToEnd = fillToEnd;
	}

	/** The callers' last int (0, 5, 6, 10) has no meaning known from them; it is accepted and unused. */
	public ListViewColumn(String field, String caption, int width, int align, int type, String lista, int numDec, int extra) {
		this(field, caption, width, align, type, lista, numDec);
	}

	boolean visivel() {
		return width > 0 && !hidden;
	}
}
