/*
 * Shows a client's chosen alternative address (a ClientesMoradas row) as a title button with a
 * clear button beside it, and opens a dialog to search those rows. _Init must run before the other
 * public methods because it builds both buttons and stores the client, the address type and the
 * screen-size flag that every query and layout choice reads. Clicking the title, or calling
 * _ShowPesquisa, creates a fresh dialog and starts either the letter picker (ShowAZ) or the full
 * list (ShowLista). A letter leads to ShowAAZZ, which offers two-letter prefixes, and a prefix
 * leads to ShowLista filtered on it. A row click loads the record into m_Selecionado, notifies the
 * listener and closes the dialog, while the filter fields and m_show are shared by all screens so
 * each query and the filter screen's back button agree.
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

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extends RelativeLayout so the title and clear buttons can be placed with rules relative to each
 * other and to the bottom edge.
 */
public class CTabPesqClientesMoradas extends RelativeLayout implements Serializable {

    private static final long serialVersionUID = 8468934656349118501L;

    /**
     * Recreated each time the search opens; the letter screens show it in onPreExecute and dismiss
     * it in onPostExecute.
     */
    private ProgressDialog m_progress_dialog;

    /**
     * Receives the loaded record after a row click, and a new empty CTabClientesMoradas when the
     * selection is cleared.
     */
    public interface onClicouListener {
        void onClicou(CTabClientesMoradas tab);
    }

    Dialog m_dialog;
    /**
     * Set in _Init and used by the row-click handler to reach the listener field.
     */
    CTabPesqClientesMoradas thisInstance;

    /**
     * Replaced in _Init with ctab_tab on big displays or ctab otherwise, before any dialog is
     * prepared.
     */
    int layout_res_base = 0;
    int layout_listview = R.id.ctab_lvwtabela;
    int layout_butBack = R.id.ctab_back;
    int layout_butAZ = R.id.ctab_az;
    int layout_butFiltros = R.id.ctab_filtros;
    int layout_butClose = R.id.ctab_close;
    int layout_Pagina = R.id.ctab_lo_pagina;

    ListViewManager m_listview;
    LinearLayout m_layout_cabpagina;
    LinearLayout m_layout_pagina;
    ImageButton butBack;
    ImageButton butAZ;
    ImageButton butFiltros;
    ImageButton butClose;

    EButton butTitulo;
    EButton butClear;

    /**
     * Null means nothing is chosen, and _getConteudo then returns an empty record instead.
     */
    CTabClientesMoradas m_Selecionado;

    /**
     * Shown on the title button whenever there is no selection; _setInicialText replaces it and
     * clears the current selection.
     */
    String m_initialText = "Morada Alternativa do Cliente - Clique para selecionar";
    String m_Titulo = "Seleção de Moradas de Cliente";

    /**
     * The fixed "NumRegisto>0" condition lets every later filter be appended as " and ...", e.g. a
     * code filter "12" adds " and Codigo like ? " with the parameter "%12%".
     */
    String m_SQL_ShowLista = "Select NumRegisto,Codigo,Descricao,Deferencia,Morada,Local,CodPost,Telefone,Fax,Telemovel,Policia,Latitude,Longitude,Altitude from ClientesMoradas Where NumRegisto>0 ";
    String m_Order_ShowLista = "Order by Descricao";
    /**
     * Both letter queries return a column aliased letra: the first one or two characters of
     * Descricao, uppercased.
     */
    String m_SQL_ShowAZ = "Select distinct upper(substr(descricao,1,1)) as letra from ClientesMoradas Where NumRegisto>0 ";
    /**
     * The ? here is bound first, to the chosen letter followed by "%", ahead of any parameters
     * from appended conditions.
     */
    String m_SQL_ShowAAZZ = "Select distinct upper(substr(descricao,1,2)) as letra from ClientesMoradas Where NumRegisto>0 and Upper(descricao) like ?";
    /**
     * Appended verbatim right after the base WHERE clause of all three queries, so it must start
     * with a connective such as "and".
     */
    String m_aditionalAndSQL = "";

    String m_cliente="";
    /**
     * Bound to Cliente=? and TipoMorada=? in every search query and passed to LoadDB whenever a
     * record is loaded.
     */
    String m_tipomorada="N";

    /**
     * Code and description filters are edited on the filter screen and become LIKE %text%
     * conditions; all five fields count in TemFiltros to pick the funnel icon.
     */
    String m_filtroCodigo = "";
    String m_filtroDescricao = "";
    String m_filtroGru = "";
    String m_filtroFam = "";
    String m_filtroSub = "";

    /**
     * Holds "LISTA", "AZ" or "AAZZ", set by each screen's onPreExecute; the filter screen reads it
     * to rerun the letter screen or the list.
     */
    String m_show = "";

    /**
     * Height of the title and clear buttons, converted through MainMod.Medidas_Densi before use.
     */
    int m_height = 50;
    /**
     * Set in _Init; selects the dialog layout, 128 or 64 icon sizes, text sizes and the dialog's
     * share of the window.
     */
    boolean m_bigscr = true;


    private boolean m_inicialletras = false;
    private Context m_ctx;
    private onClicouListener onClicou = null;

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnClicouListener(onClicouListener eventlistener) {
        onClicou = eventlistener;
    }

    public CTabPesqClientesMoradas(Context ctx) {
        super(ctx);
        this.m_ctx = ctx;
        DesignView();
    }
    public CTabPesqClientesMoradas(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.m_ctx = ctx;
        DesignView();
    }
    /**
     * Adds a placeholder only in the layout editor; the real child views are created in _Init.
     */
    private void DesignView() {
        if (isInEditMode()) {
            Button demo = new Button(m_ctx);
            demo.setText("CTabPesqClientesMoradas " + getId() + " " + getTag());
            this.addView(demo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void _setInicialText(String initialText) {
        m_initialText = initialText;
        _Clear();
    }

    /**
     * Needs _Init to have run, since it writes to both buttons; the listener gets a fresh empty
     * record so it can react to the clearing.
     */
    public void _Clear() {
        m_Selecionado = null;
        butTitulo.setText(m_initialText);
        butClear.setEnabled(false);
        if (onClicou !=null)
            onClicou.onClicou(new CTabClientesMoradas());
    }

    /**
     * The clear button is re-enabled only when a record is selected, while disabling turns off
     * both buttons.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (m_Selecionado != null) {
                butClear.setEnabled(enabled);
            }
        }
        else {
            butClear.setEnabled(enabled);
        }
        butTitulo.setEnabled(enabled);

        super.setEnabled(enabled);
    }

    public void _setAdditionalAndSQL(String sql) {
        // Padding with spaces keeps the text apart from the base query and the next " and ", e.g.
        // "and X=1" becomes " and X=1 ".
        m_aditionalAndSQL = " " + sql + " ";
    }

    /**
     * With no selection _getConteudo supplies a new record, so the result then depends on that
     * record's Codigo.
     */
    public boolean _isVazio() {
        return _getConteudo().Codigo.trim().length() == 0;
    }

    public CTabClientesMoradas _getConteudo() {
        return (m_Selecionado != null ? m_Selecionado : new CTabClientesMoradas());
    }
    public void _setConteudo(String codigo) {

        // A blank code leaves the current selection and text untouched.
        if (codigo.trim().length() == 0)
            return;

        CTabClientesMoradas registo = new CTabClientesMoradas();
        // On a miss the title shows an error message but m_Selecionado keeps its previous value.
        if (!registo.LoadDB(m_ctx,m_cliente,codigo,m_tipomorada)) {
            //não encontra...
            butClear.setEnabled(false);
            butTitulo.setText("O Código (" + codigo + ") não foi encontrado!");
            return;
        }
        ShowSelecionado(registo);
        m_Selecionado = registo;
        // The clear button follows the title's enabled state, so a disabled control gets no active
        // clear button.
        butClear.setEnabled(butTitulo.isEnabled());
    }

    /**
     * Does the same as a title click; a new Dialog each time discards the previous dialog's
     * content.
     */
    public void _ShowPesquisa() {
        m_dialog = new Dialog(m_ctx);
        WriteTitulo();
        m_progress_dialog = new ProgressDialog(m_ctx);
        m_progress_dialog.setMessage("Aguarde por favor!");
        if (m_inicialletras) {
            new ShowAZ().execute();
        }
        else {
            new ShowLista().execute();
        }
    }

    /**
     * Must run before any other public call; ctx replaces the constructor's context and must be an
     * Activity, because PrepareDialog casts it to size the dialog.
     */
    public void _Init(Context ctx, boolean inicialletras, String cliente,String tipomorada) {

        m_inicialletras = inicialletras;
        m_ctx = ctx;
        thisInstance = this;
        m_cliente = cliente;
        m_tipomorada = tipomorada;

        m_bigscr = Funcoes.boolean_IsBigDisplay();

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


        this.setGravity(Gravity.CENTER_VERTICAL);

        // Unique ids are needed so the title's LEFT_OF rule can point at the clear button.
        ViewID m_id = new ViewID();

        butTitulo = new EButton(m_ctx);
        butTitulo.setText(m_initialText);
        butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
        if (m_bigscr)
            butTitulo.setTextSize(22);
        else
            butTitulo.setTextSize(14);

        butTitulo.setId(m_id.getUniqueId());
        butTitulo.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lparamstitulo = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lparamstitulo.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(butTitulo,lparamstitulo);

        butClear = new EButton(m_ctx);
        butClear._setAutoResizeImgs(false);
        butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
        butClear.setHeight(MainMod.Medidas_Densi(m_height));
        butClear.setId(m_id.getUniqueId());
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(ALIGN_PARENT_RIGHT);
        params2.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(butClear,params2);
        butClear.setEnabled(false);

        // These params replace lparamstitulo, so the title fills the width left of the clear
        // button and both sit on the bottom edge.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.addRule(LEFT_OF,butClear.getId());
        params.addRule(ALIGN_PARENT_BOTTOM);

        butTitulo.setLayoutParams(params);

        // Opens the search in the same way as _ShowPesquisa.
        butTitulo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_dialog = new Dialog(m_ctx);
                WriteTitulo();
                m_progress_dialog = new ProgressDialog(m_ctx);
                m_progress_dialog.setMessage("Aguarde por favor!");
                if (m_inicialletras) {
                    new ShowAZ().execute();
                }
                else {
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
        m_dialog.setTitle(m_Titulo);
    }

    private void ShowSelecionado(CTabClientesMoradas selecionado) {
        butTitulo.setText(selecionado.Codigo + " - " + selecionado.Descricao);
    }

    /**
     * Each call sets the content view anew, so the list, buttons and their listeners belong to the
     * freshly inflated layout; ShowLista, ShowFiltros and ShowAZ call it, while ShowAAZZ reuses
     * whatever is on screen.
     */
    private void PrepareDialog() {
        m_dialog.setContentView(layout_res_base);

        Activity ac = (Activity)m_ctx;

        TextView dialogTitle = (TextView)m_dialog.findViewById(android.R.id.title);
        if (dialogTitle != null) {
            dialogTitle.setGravity(Gravity.CENTER);
            dialogTitle.setTextSize(25);
        }

        //dimencionar o dialog :
        Rect r = new Rect();
        // The dialog is sized from the activity's visible area: on a big display a 1200 x 800 rect
        // gives a 1080 x 560 dialog (90% of width, 70% of height); otherwise it uses the full
        // width and 95% of the height.
        ac.getWindow().getDecorView().getDrawingRect(r);
        WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();

        if (m_bigscr) {
            lp.height=(int) (r.height() * 0.7f);
            lp.width=(int) (r.width() * 0.9f);
        }
        else {
            lp.height=(int) (r.height() * 0.95f);
            lp.width=(int) (r.width() * 1.0f);
        }
        m_dialog.getWindow().setAttributes(lp);

        m_layout_pagina = (LinearLayout)m_dialog.findViewById(layout_Pagina);

        butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
        // Hidden on the list screen; the letter, prefix and filter screens make it visible with
        // their own targets.
        butBack.setVisibility(View.GONE);

        //listview
        m_listview = (ListViewManager)m_dialog.findViewById(layout_listview);
        m_listview._setTextSize(20);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50);
        m_listview._setPermanentSelector(false);

        //criar colunas
        ListViewColumn col;
        // Each column name must match a column selected by m_SQL_ShowLista; NumRegisto is used as
        // the record id rather than shown.
        col = new ListViewColumn("Codigo", "Código", 100, 0, 0, "", 0);
        col.paddingLeft = 10;
        m_listview._addColumn(col);
        m_listview._addColumn(new ListViewColumn("Descricao", "Descrição", 300, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Deferencia", "Defer.", 100, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Morada", "Morada", 250, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Local", "Local", 200, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("CodPost", "Cod.Post.", 150, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Telefone", "Telefone", 150, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Fax", "Fax", 150, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Telemovel", "Telemóvel", 150, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Policia", "Polícia", 100, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Latitude", "Latitude", 120, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Longitude", "Longitude", 120, 0, 0, "", 0));
        m_listview._addColumn(new ListViewColumn("Altitude", "Altitude", 120, 0, 0, "", 0));
        m_listview._setDbName(MainMod.DB_EmpresaName); //define a connecção base de dados
        // Only a starting statement; ShowLista.onPostExecute replaces it with the filtered query.
        m_listview._setSQLStatement(m_SQL_ShowLista); //define a query
        m_listview._setSorted(true);
        m_listview._setSortkey("Codigo");
        m_listview._setFieldForRecordID("NumRegisto");

        //Botões
        butClose = (ImageButton)m_dialog.findViewById(this.layout_butClose);
        butAZ = (ImageButton)m_dialog.findViewById(this.layout_butAZ);
        butFiltros = (ImageButton)m_dialog.findViewById(layout_butFiltros);
        butFiltros.setVisibility(View.VISIBLE);

        //mudar logo conforme esteja ou não um filtro carregado...
        if (m_bigscr) {
            // The funnel-with-preferences icon marks that a filter is active.
            if (TemFiltros())
                butFiltros.setImageResource(R.drawable.funnel_preferences_128);
            else
                butFiltros.setImageResource(R.drawable.funnel_128);
        }
        else {
            if (TemFiltros())
                butFiltros.setImageResource(R.drawable.funnel_preferences_64);
            else
                butFiltros.setImageResource(R.drawable.funnel_64);
        }


        butFiltros.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShowFiltros().execute();
            }
        });

        butClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();
            }
        });

    }


    /**
     * True if any trimmed filter has text, so a code filter of "  " counts as empty.
     */
    private boolean TemFiltros() {
        return (m_filtroCodigo.trim().length()
                +m_filtroDescricao.trim().length()
                +m_filtroGru.trim().length()
                +m_filtroFam.trim().length()
                +m_filtroSub.trim().length()) > 0;
    }

    /**
     * Show Lista
     */
    private class ShowLista extends AsyncTask<String, String, String>{
        /**
         * Runs on the UI thread: rebuilds the dialog and wires the row click and the letter button
         * before the query is built.
         */
        @Override
        protected void onPreExecute() {

            m_show = "LISTA";

            PrepareDialog();


            m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
                @Override
                public void onListClick(int index, long id) {
                    // Only the code is read from the row; the full record is loaded again from the
                    // database for this client and address type.
                    String codigo = m_listview._getStringColumnValue(index, "Codigo");
                    CTabClientesMoradas morada = new CTabClientesMoradas();
                    morada.LoadDB(m_ctx, m_cliente,codigo,m_tipomorada);
                    m_Selecionado = morada;
                    ShowSelecionado(m_Selecionado);
                    butClear.setEnabled(true);
                    // The listener is told before the dialog is dismissed.
                    if (thisInstance.onClicou !=null) {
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

        /**
         * Only builds the SQL text and its parameters; the list view loads the rows in
         * onPostExecute. The prefix argument is optional: title, back and filter clicks pass none,
         * and the caught exception turns that into "".
         */
        @Override
        protected String doInBackground(String... params) {
            String startswith = "";
            try {
                startswith = params[0];
            }
            catch (Exception e) {
                startswith = "";
            }

            String sql = "";
            ArrayList<String> parametros = new ArrayList<String>();

            StringBuilder query = new StringBuilder();
            query.append(m_SQL_ShowLista);
            query.append(m_aditionalAndSQL);

            if (m_filtroCodigo.trim().length()>0) {
                query.append(" and Codigo like ? ");
                parametros.add("%" + m_filtroCodigo.trim() + "%");
            }

            if (m_filtroDescricao.trim().length()>0) {
                query.append(" and Descricao like ? ");
                parametros.add("%" + m_filtroDescricao.trim() + "%");
            }

            // Parameters must follow the order of the ? marks: code, description, client, type,
            // prefix. With description "rua" and prefix "AB" they are ["%rua%", client, type,
            // "AB"] and the last condition uses substr(descricao,1,2).
            query.append(" and Cliente=? and TipoMorada=? ");
            parametros.add(m_cliente);
            parametros.add(m_tipomorada);

            // The substring length follows the prefix length and is compared with upper(),
            // matching the uppercased letters on the prefix buttons.
            if (startswith.trim().length() > 0) {
                query.append(" and upper(substr(descricao,1,"+startswith.length()+"))=?");
                parametros.add(startswith);
            }

            // The row count is capped by MainMod.config_MaxRegGrelhas.
            query.append(" ").append(m_Order_ShowLista).append(" Limit " + MainMod.config_MaxRegGrelhas);

            sql = query.toString();

            if (parametros.size()>0) {
                m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(parametros));
            }
            else
                m_listview._setSQLWherePars(null);

            return sql;
        }

        @Override
        protected void onPostExecute(String q) {
            m_listview._setSQLStatement(q);
            m_listview._Load();

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int numregistos) {
                    m_dialog.show();
                    WriteTitulo();
                }
            });
            super.onPostExecute(q);
        }
    }

    /**
     * Show Filtros
     */
    private class ShowFiltros extends AsyncTask<Void, Void, Void> {
        /**
         * All of this screen's work happens here on the UI thread; doInBackground does nothing.
         */
        @Override
        protected void onPreExecute() {

            m_layout_pagina.removeAllViews();

            PrepareDialog();
            int fontsize;

            // Hiding the letter and filter buttons keeps this screen from being reopened from
            // itself; back goes to the screen recorded in m_show.
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);

            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
                fontsize = 20;
            }
            else {
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
                fontsize = 15;
            }
            butBack.setVisibility(View.VISIBLE);
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v){
                    if (m_show.equals("AZ"))
                        new ShowAZ().execute();
                    else if (m_show.equals("LISTA"))
                        new ShowLista().execute();
                }
            });

            //preparar o listview para ser substituido...
            RelativeLayout.LayoutParams lparamsdados = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT ,LayoutParams.MATCH_PARENT);

            final LinearLayout LO = new LinearLayout(m_ctx);
            LO.setOrientation(LinearLayout.VERTICAL);
            LO.setGravity(Gravity.CENTER_VERTICAL);
            LO.setLayoutParams(lparamsdados);

            ScrollView scroll = new ScrollView(m_ctx);
            scroll.setLayoutParams(lparamsdados);

            m_layout_pagina.removeAllViews();

            TextView m_lblCodigo = new TextView(m_ctx);
            m_lblCodigo.setText("Código :");
            m_lblCodigo.setTextSize(fontsize);
            LO.addView(m_lblCodigo);

            // The text boxes start with the current filter values, so reopening the screen shows
            // what is active.
            final ETextBox m_txtCodigo = new ETextBox(m_ctx);
            m_txtCodigo.setText(m_filtroCodigo);
            m_txtCodigo.setSingleLine(true);
            LO.addView(m_txtCodigo);

            TextView m_lblDescricao = new TextView(m_ctx);
            m_lblDescricao.setText("Descrição :");
            m_lblDescricao.setTextSize(fontsize);
            LO.addView(m_lblDescricao);

            final ETextBox m_txtDescricao = new ETextBox(m_ctx);
            m_txtDescricao.setText(m_filtroDescricao);
            m_txtDescricao.setSingleLine(true);
            LO.addView(m_txtDescricao);

            //Spacer
            TextView m_lblBreak = new TextView(m_ctx);
            m_lblBreak.setText(" ");
            m_lblBreak.setTextSize(fontsize);
            LO.addView(m_lblBreak);

            //Lupa
            ImageButton m_imgbut = new ImageButton(m_ctx);
            if (m_bigscr) {
                m_imgbut.setImageResource(R.drawable.lupa_128);
            }
            else {
                m_imgbut.setImageResource(R.drawable.lupa_64);
            }
            LO.addView(m_imgbut);

            scroll.addView(LO);

            m_layout_pagina.addView(scroll);

            m_imgbut.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Raw text is stored and trimmed only when a query is built, so "  rua "
                    // filters as "%rua%".
                    m_filtroCodigo = m_txtCodigo.getText().toString();
                    m_filtroDescricao = m_txtDescricao.getText().toString();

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


    /**
     * Show AZ
     */
    private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
        /**
         * Shows the progress dialog, prepares a fresh dialog and turns the back button into a list
         * icon that opens ShowLista without a prefix.
         */
        @Override
        protected void onPreExecute() {

            m_progress_dialog.show();

            m_show = "AZ";

            PrepareDialog();

            butAZ.setVisibility(View.GONE);

            butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
            if (m_bigscr)
                butBack.setImageResource(R.drawable.list_128);
            else
                butBack.setImageResource(R.drawable.list_64);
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

            String sql = "";
            ArrayList<String> items = new ArrayList<String>();

            DB_Empresa m_getData = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            m_getData.open();

            //efectuar pesquisa
            StringBuilder query = new StringBuilder();
            query.append(m_SQL_ShowAZ);
            query.append(m_aditionalAndSQL);
            ArrayList<String> parametros = new ArrayList<String>();

            if (m_filtroCodigo.trim().length()>0) {
                query.append(" and Codigo like ? ");
                parametros.add("%" + m_filtroCodigo.trim() + "%");
            }

            if (m_filtroDescricao.trim().length()>0) {
                query.append(" and Descricao like ? ");
                parametros.add("%" + m_filtroDescricao.trim() + "%");
            }
            // Client and type are appended after the optional filters, matching the order their
            // parameters are added.
            query.append(" and Cliente=? and TipoMorada=?  Order by Descricao ");

            parametros.add(m_cliente);
            parametros.add(m_tipomorada);

            sql = query.toString();

            Cursor crs = m_getData.Database().rawQuery(sql,Funcoes.stringarray_ArrayList2Array(parametros));
            if (crs != null){
                while (crs.moveToNext()) {
                    // Reads the letra alias defined in m_SQL_ShowAZ.
                    String letra = crs.getString(crs.getColumnIndex("letra"));
                    items.add(letra);
                }
                crs.close();
            }

            //fecha..
            m_getData.close();

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<String> items) {
            final EFlowLayout fl;

            fl = new EFlowLayout(m_ctx);

            VerticalScrollView sv = new VerticalScrollView(m_ctx);
            sv.addView(fl);
            m_layout_pagina.addView(sv);

            for (String carac : items) {
                final Button btn = new Button(m_ctx);
                if (m_bigscr) {
                    btn.setHeight(MainMod.BAZ_HeightBig);
                    btn.setWidth(MainMod.BAZ_WidthBig);
                    btn.setText(carac);
                    btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                }
                else {
                    btn.setHeight(MainMod.BAZ_Height);
                    btn.setWidth(MainMod.BAZ_Width);
                    btn.setText(carac);
                }

                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button c = (Button) v;
                        // The button text (one letter) becomes the prefix argument for ShowAAZZ.
                        new ShowAAZZ().execute(c.getText().toString());
                    }
                });
                fl.addView(btn);
            }

            m_dialog.show();

            m_progress_dialog.dismiss();

            super.onPostExecute(items);
        }
    }

    /**
     * Show AAZZ
     */
    private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {

            m_progress_dialog.show();

            m_show = "AAZZ";

            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);

            if (m_bigscr)
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
            else
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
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

            String sql = "";
            ArrayList<String> items = new ArrayList<String>();

            DB_Empresa m_getData = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            m_getData.open();

            //efectuar pesquisa
            StringBuilder query = new StringBuilder();
            query.append(m_SQL_ShowAAZZ);
            query.append(m_aditionalAndSQL);

            ArrayList<String> parametros = new ArrayList<String>();
            // The letter plus "%" binds the LIKE in m_SQL_ShowAAZZ; for "A" it matches
            // descriptions starting with "A", giving letra values such as "AB" or "AL".
            parametros.add(params[0]+"%");

            if (m_filtroCodigo.trim().length()>0) {
                query.append(" and Codigo like ? ");
                parametros.add("%" + m_filtroCodigo.trim() + "%");
            }

            if (m_filtroDescricao.trim().length()>0) {
                query.append(" and Descricao like ? ");
                parametros.add("%" + m_filtroDescricao.trim() + "%");
            }

            query.append(" and Cliente=? and TipoMorada=?  Order by Descricao ");
            parametros.add(m_cliente);
            parametros.add(m_tipomorada);


            // The single letter is the first button, so the user can still list every description
            // starting with it; clicking "A" runs ShowLista("A").
            items.add(params[0]);
            sql = query.toString();

            Cursor crs = m_getData.Database().rawQuery(sql,Funcoes.stringarray_ArrayList2Array(parametros));
            if (crs != null){
                while (crs.moveToNext()) {
                    String letra = crs.getString(crs.getColumnIndex("letra"));
                    items.add(letra);
                }

                crs.close();
            }

            //fecha..
            m_getData.close();

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<String> items) {
            final EFlowLayout fl;

            fl = new EFlowLayout(m_ctx);

            VerticalScrollView sv = new VerticalScrollView(m_ctx);
            sv.addView(fl);
            m_layout_pagina.addView(sv);

            for (String carac : items) {
                final Button btn = new Button(m_ctx);
                if (m_bigscr) {
                    btn.setHeight(MainMod.BAZ_HeightBig);
                    btn.setWidth(MainMod.BAZ_WidthBig);
                    btn.setText(carac);
                    btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                }
                else {
                    btn.setHeight(MainMod.BAZ_Height);
                    btn.setWidth(MainMod.BAZ_Width);
                    btn.setText(carac);
                }
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button c = (Button) v;
                        String codigo = c.getText().toString();
                        // The prefix limits the list to descriptions whose first characters,
                        // uppercased, equal it.
                        new ShowLista().execute(codigo);
                    }
                });
                fl.addView(btn);
            }

            m_progress_dialog.dismiss();

            super.onPostExecute(items);
        }
    }

}
