/*
 * Shows a horizontal strip of buttons, one per row of the PagaComo table, so the user can put the
 * amount m_valor on one row or split it across several rows. _Init must run first: it creates the
 * inner layout and starts LoadBotoes, which reads the rows on a background thread and builds the
 * buttons on the UI thread. A plain button marks a single row through SelFP. The optional first
 * button switches to a split mode, where ShowDialogVarias stores each row's share in
 * Registo.valor. m_registos and m_variasselected are the shared state, and both getters read them
 * to choose between the single amount and the per-row shares.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabFormasPagSel
    extends HorizontalScrollView
{

    /**
     * Replaced by the context passed to _Init, which the later database, button and dialog code
     * uses.
     */
    private Context m_ctx;
    /**
     * The total to distribute. In single mode the selected row is reported with this whole amount;
     * in split mode the row shares must add up to it before Continue closes the dialog.
     */
    private double m_valor;
    private boolean m_selVarias;
    private ArrayList<Registo> m_registos = new ArrayList<>();
    /**
     * Stays null until LoadBotoes.onPostExecute builds it, so any code that uses it earlier hits a
     * null reference.
     */
    EButton m_butVarias;
    /**
     * Set by a click on the split button. Cleared by a click on a single button or by
     * _LimpaValores.
     */
    private boolean m_variasselected = false;
    /**
     * These defaults only hold in edit mode, because DesignView replaces the selected colour at
     * run time. A colour set later affects only buttons painted after that.
     */
    private int m_colorSelected = Color.YELLOW;
    private int m_colorUnselected = Color.LTGRAY;
    /**
     * A new dialog is built on every opening of the split mode.
     */
    private Dialog m_dialog;
    private boolean m_bigscr;
    private LinearLayout m_lo_Main;

    public CTabFormasPagSel(Context context)
    {
        super(context);
        m_ctx = context;
        DesignView();
    }

    public CTabFormasPagSel(Context context, AttributeSet attr)
    {
        super(context, attr);
        m_ctx = context;
        DesignView();
    }

    public CTabFormasPagSel(Context context, AttributeSet attr, int DefStyle)
    {
        super(context, attr, DefStyle);
        m_ctx = context;
        DesignView();
    }

    /**
     * In the layout editor a labelled placeholder button stands in for the real strip. At run time
     * only the selected colour is taken from the app resources.
     */
    private void DesignView()
    {
        if (this.isInEditMode())
        {
            Button _but = new Button(m_ctx);
            _but.setText("CTabFormasPagSel " + this.getId() + " " + this.getTag());
            addView(_but, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        else
        {
            m_colorSelected = this.getResources().getColor(R.color.orange);
            m_colorUnselected = Color.LTGRAY;
        }
    }

    /**
     * Zeroes the total. Row shares are cleared only while split mode is active, and the sel flags
     * of single mode are left as they are.
     */
    public void _LimpaValores()
    {
        m_valor = 0;
        if (m_variasselected)
        {
            for (Registo reg : m_registos)
            {
                if (reg.valor > 0)
                {
                    reg.valor = 0;
                }
            }
        }
        // Dereferences m_butVarias, so with m_selVarias true this expects LoadBotoes to have
        // finished.
        if (m_selVarias)
        {
            m_variasselected = false;
            m_butVarias.setBackgroundColor(m_colorUnselected);
        }
    }

    /**
     * Sums the positive row shares in split mode, otherwise returns m_valor, rounded to 4 places.
     * For example, shares 10.00005 and 5 give 15.0001.
     */
    public double _getValorSelecionados()
    {
        double  _aux = 0;
        if (m_variasselected)
        {
            for (Registo _reg : m_registos)
            {
                if (_reg.valor > 0)
                {
                    _aux += _reg.valor;
                }
            }
        }
        else
        {
            _aux = m_valor;
        }
        return Funcoes.double_Arredonda(_aux, 4);
    }

    /**
     * Single mode returns at most one record: the first row with sel set, paired with m_valor.
     * Split mode returns every row with a positive share. With nothing selected the list is empty.
     */
    public ArrayList<CTabFormasPagSelRec> _getSelecionados()
    {
        ArrayList<CTabFormasPagSelRec> _aux = new ArrayList<CTabFormasPagSelRec>();
        if (!m_variasselected)
        {
            for (Registo _reg : m_registos)
            {
                if (_reg.sel)
                {
                    _aux.add(new CTabFormasPagSelRec(_reg.Codigo, m_valor));
                    break;
                }
            }
        }
        else
        {
            for (Registo _reg : m_registos)
            {
                if (_reg.valor > 0)
                {
                    _aux.add(new CTabFormasPagSelRec(_reg.Codigo, _reg.valor));
                }
            }
        }
        return _aux;
    }

    /**
     * Before the buttons load, m_registos is empty and this has no effect; an unknown code leaves
     * every row unselected.
     */
    public void _setSelected(String codfp)
    {
        SelFP(codfp);
    }

    public void _setColorSelected(int _color)
    {
        m_colorSelected = _color;
    }

    public void _setColorUnSelected(int _color)
    {
        m_colorUnselected = _color;
    }

    /**
     * The flag is stored even when m_butVarias does not exist yet, and the catch absorbs that
     * failure; onPostExecute then applies the stored flag once the button exists.
     */
    public void _setSelVarias(boolean selvarias)
    {
        m_selVarias = selvarias;
        try
        {
            if (selvarias)
            {
                m_butVarias.setVisibility(View.VISIBLE);
            }
            else
            {
                m_butVarias.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void _setValor(double valor)
    {
        m_valor = valor;
    }

    /**
     * Adds one LinearLayout as the scroll view's child. A second call would add a second child,
     * which HorizontalScrollView does not accept.
     */
    public void _Init(Context ctx, boolean selvarias, double valor)
    {
        m_ctx = ctx;
        m_valor = valor;
        m_selVarias = selvarias;
        m_bigscr = Funcoes.boolean_IsBigDisplay();

        LinearLayout.LayoutParams _pars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        m_lo_Main = new LinearLayout(m_ctx);
        m_lo_Main.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(m_lo_Main, _pars);

        // AsyncTask.execute is called from the UI thread here, so onPostExecute builds the buttons
        // on that thread.
        final LoadBotoes _lb = new LoadBotoes();
        _lb.execute();
    }

    /**
     * One table row. but is set when the strip is built, and eval is set only once the split
     * dialog has been opened.
     */
    private class Registo
    {
        String Codigo = "";
        String Descricao = "";
        byte[] Pic = null;
        boolean sel = false;
        double valor = 0;
        EButton but;
        EValor eval;
    }

    class LoadBotoes
        extends AsyncTask<Void, Void, Void>
    {
        /**
         * Filled on the worker thread and handed to m_registos only in onPostExecute, so the UI
         * thread never iterates a list that is still growing.
         */
        private final ArrayList<Registo> m_lista = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... arg0)
        {

            DB_Empresa _db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            try
            {
                _db.open();

                // Ordering by Descricao sets the left-to-right order of the buttons.
                Cursor _c = _db.Database().rawQuery("Select * from PagaComo Order by Descricao", null);
                if (_c != null)
                {
                    while (_c.moveToNext())
                    {
                        Registo _fp = new Registo();
                        _fp.Codigo = _c.getString(_c.getColumnIndex("Codigo"));
                        _fp.Descricao = _c.getString(_c.getColumnIndex("Descricao"));
                        _fp.Pic = _c.getBlob(_c.getColumnIndex("Foto"));
                        m_lista.add(_fp);
                    }
                    _c.close();
                }
            }
            catch (Exception ex)
            {

            }
            finally
            {
                try
                {
                    // If the read fails part way, the rows read so far are kept, and the database
                    // is closed only while it is still open.
                    if (_db.Database().isOpen())
                    {
                        _db.close();
                    }
                }
                catch (Exception ex)
                {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Swaps in the new list. Selections and shares held by the previous list are dropped.
            m_registos = m_lista;
            ViewID _vid = new ViewID();

            // Added before the row buttons, so it is the leftmost child even when hidden.
            m_butVarias = new EButton(m_ctx);
            m_butVarias.setText("Várias Formas");
            m_butVarias.setId(_vid.getUniqueId());
            m_butVarias.setTextSize(18);
            m_butVarias.setBackgroundColor(m_colorUnselected);
            m_butVarias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inverte_64, 0, 0, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            m_lo_Main.addView(m_butVarias, lp);
            m_butVarias.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Clears every single selection so the split button is the only highlighted
                    // one. The getters then follow the row shares.
                    unselAll();
                    EButton _but = (EButton)v;
                    _but.setBackgroundColor(m_colorSelected);
                    m_variasselected = true;
                    ShowDialogVarias();
                }
            });
            if (m_selVarias)
            {
                m_butVarias.setVisibility(View.VISIBLE);
            }
            else
            {
                m_butVarias.setVisibility(View.GONE);
            }

            for (Registo _fp : m_registos)
            {
                EButton but = new EButton(m_ctx);
                but.setText(_fp.Descricao);
                but.setCompoundDrawables(Funcoes.drawable_bytearray2Drawable(m_ctx, _fp.Pic), null, null, null);
                but.setId(_vid.getUniqueId());
                but.setMinWidth(120);
                but.setTextSize(18);
                // Each button carries its Registo in the tag, and the click handler reads the row
                // back from there.
                but.setTag(_fp);

                but.setBackgroundColor(m_colorUnselected);

                _fp.but = but;

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(10, 0, 0, 0);
                m_lo_Main.addView(but, lp);

                but.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Leaving split mode keeps the row shares in memory, but the getters
                        // ignore them while m_variasselected is false.
                        if (m_selVarias)
                        {
                            m_variasselected = false;
                            m_butVarias.setBackgroundColor(m_colorUnselected);
                        }
                        EButton _but = (EButton)v;
                        Registo _reg = (Registo)_but.getTag();
                        SelFP(_reg.Codigo);
                    }
                });
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Assumes every row already has its button, which onPostExecute guarantees once loading is
     * done.
     */
    private void unselAll()
    {
        for (Registo _reg : m_registos)
        {
            _reg.sel = false;
            _reg.but.setBackgroundColor(m_colorUnselected);
        }
    }

    /**
     * Sets sel on every row whose Codigo matches, so duplicate codes would all light up, while
     * _getSelecionados reports only the first of them.
     */
    private void SelFP(String codfp)
    {
        for (Registo _reg : m_registos)
        {
            _reg.sel = (_reg.Codigo.equals(codfp));
            if (_reg.sel)
            {
                _reg.but.setBackgroundColor(m_colorSelected);
            }
            else
            {
                _reg.but.setBackgroundColor(m_colorUnselected);
            }
        }
    }

    /**
     * Each row is rebuilt from its stored share, so amounts typed in a previous opening reappear.
     */
    private void ShowDialogVarias()
    {
        m_dialog = new Dialog(m_ctx);

        m_dialog.setContentView(R.layout.frmformapagselvarias);
        m_dialog.setTitle("Definição de várias formas de pagamento");
        TextView _TitleText = (TextView)(m_dialog.findViewById(android.R.id.title));
        if (_TitleText != null)
        {
            _TitleText.setGravity(Gravity.CENTER);
            _TitleText.setTextSize(20);
        }

        TextView _lbltotal = (TextView)m_dialog.findViewById(R.id.frmFormaPagSelVarias_lblTotalDocumento);
        _lbltotal.setText(Funcoes.string_FDNum(m_valor, MainMod.config_ParamGeral.CasaDec));
        final TextView _lblAtribuir = (TextView)m_dialog.findViewById(R.id.frmFormaPagSelVarias_lblPorAtribuir);
        // The amount still unassigned is m_valor minus the rounded sum of all shares.
        _lblAtribuir.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));

        EButton _butcont = (EButton)m_dialog.findViewById(R.id.frmFormaPagSelVarias_butContinuar);
        _butcont._setAutoResizeImgs(false);
        _butcont.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Compares the rounded sum of shares with m_valor exactly, so the dialog closes
                // only when the full total has been assigned.
                if (SomaAtribuido() != m_valor)
                {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não atribuiu o total do documento!", "OK");
                    return;
                }

                m_dialog.dismiss();
            }
        });

        if (m_bigscr)
        {
            // Large displays get a dialog at 60% of the screen, others 95%.
            Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog, 0.6f, 0.6f);
        }
        else
        {
            Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog, 0.95f, 0.95f);
        }

        LinearLayout _lo = (LinearLayout)m_dialog.findViewById(R.id.frmFormaPagSelVarias_loValores);

        ViewID _vid = new ViewID();
        for (Registo _reg : m_registos)
        {
            LinearLayout _ll = new LinearLayout(m_ctx);
            _ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _ll.setLayoutParams(_lp);

            EButton _but = new EButton(m_ctx);
            _but.setText(_reg.Descricao);
            _but.setId(_vid.getUniqueId());
            _but.setWidth(200);
            _but.setHeight(80);
            _but.setTag(_reg);
            _but.setTextSize(20);
            _but.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            _but.setCompoundDrawables(null, null, Funcoes.drawable_bytearray2Drawable(m_ctx, _reg.Pic), null);
            // The row button takes 0.7 of the row width and the value field 0.3.
            LinearLayout.LayoutParams _parsbut = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f);
            _ll.addView(_but, _parsbut);
            _but.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Nothing assigned yet: the whole amount goes to this payment form
                    if (SomaAtribuido() == 0)
                    {
                        // All value fields exist by the time of a click, so every row and its
                        // field can be reset before the whole total goes to the tapped row.
                        for (Registo _reg : m_registos)
                        {
                            _reg.valor = 0;
                            _reg.eval._setValor(0);
                        }
                        Registo _rg = (Registo)v.getTag();
                        _rg.valor = m_valor;
                        _rg.eval._setValor(m_valor);
                    }
                    else
                    {
                        Registo _rg = (Registo)v.getTag();
                        double ant = _rg.valor;
                        // Gives the tapped row whatever the other rows leave. For example, with a
                        // total of 100, other shares of 30 and this row at 10, the row becomes 100
                        // − (40 − 10) = 70.
                        _rg.valor = m_valor - (SomaAtribuido() - ant);
                        _rg.eval._setValor(_rg.valor);
                    }
                    _lblAtribuir.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));
                    // This closes the dialog right after the share is assigned, without passing
                    // through the Continue check.
                    m_dialog.dismiss();
                }
            });

            EValor _eval = new EValor(m_ctx);
            _eval._setEditOnAlert(true);
            _eval._setNumDec(MainMod.config_ParamGeral.CasaDec);
            _eval._setValor(_reg.valor);
            _eval.setWidth(150);
            _eval._setTituloDialogEdit(_reg.Descricao + " :");
            _eval.setTag(_reg);
            _eval.setFocusable(false);

            _reg.eval = _eval;

            LinearLayout.LayoutParams _parseval = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f);
            _ll.addView(_eval, _parseval);
            _eval.setOnValorAlertWithTagListener(new EValor.onValorAlertWithTagListener()
            {
                public void onValorAlertWithTag(double valor, Object tag)
                {
                    Registo _r = (Registo)tag;

                    // A negative entry resets the row to 0 and refreshes the remaining amount
                    // before the alert is shown.
                    if (valor < 0)
                    {
                        _r.valor = 0;
                        _r.eval._setValor(_r.valor);
                        _lblAtribuir.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));

                        VibraSounds.Play_Fail(m_ctx);
                        new Alert(m_ctx).ShowInfoAlert("Atenção!", "O valor não pode ser negativo!", "OK");
                    }
                    else
                    {
                        double atribuido = SomaAtribuido();
                        // The new sum would be atribuido minus the old share plus the typed value.
                        // For example, with a total of 100, assigned 80 and this row at 20, typing
                        // 50 gives 110, so the row is capped at 100 − 60 = 40.
                        if (atribuido + valor - _r.valor > m_valor)
                        {
                            double _aux = _r.valor;
                            _r.valor = m_valor - (atribuido - _aux);
                            _r.eval._setValor(_r.valor);
                            _lblAtribuir.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));
                        }
                        else
                        {
                            // Within the total, the typed value is stored as entered and the
                            // remaining label is recomputed.
                            _r.valor = valor;
                            atribuido = SomaAtribuido();
                            _lblAtribuir.setText(Funcoes.string_FDNum(m_valor - atribuido, MainMod.config_ParamGeral.CasaDec));
                        }
                    }
                }
            });
            _lo.addView(_ll);
        }
        m_dialog.show();
    }

    /**
     * Adds every row's share, zero shares included, rounded to 4 places, the same rounding that
     * the Continue check compares against m_valor.
     */
    private double SomaAtribuido()
    {
        double _aux = 0;
        for (Registo _reg : m_registos)
        {
            _aux += _reg.valor;
        }
        return Funcoes.double_Arredonda(_aux, 4);
    }

    /**
     * The buttons do not take the enabled state from this view, so it is pushed to the inner
     * layout, the split button and each row button. Any of these that are not built yet are
     * skipped.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (m_lo_Main != null)
        {
            m_lo_Main.setEnabled(enabled);
        }
        if (m_butVarias != null)
        {
            m_butVarias.setEnabled(enabled);
        }
        for (Registo _reg : m_registos)
        {
            if (_reg.but != null)
            {
                _reg.but.setEnabled(enabled);
            }
        }
        super.setEnabled(enabled);
    }
}
