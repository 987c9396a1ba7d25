/*
 * A compound view that shows one chosen HistoricoOBS record (code and observation) on a title
 * button, with a clear button beside it, and opens a dialog for picking a record. `_Init` must run
 * before the other methods: it builds both buttons and sets `thisInstance`, which `_Clear` and the
 * dialog listeners read. Tapping the title, or calling `_ShowPesquisa`, creates a fresh Dialog and
 * ProgressDialog, then runs `ShowLista` (full list) or `ShowAZ` (first-letter grid). `ShowAZ`
 * leads to `ShowAAZZ` (three-character prefixes), which leads back to `ShowLista`, and
 * `ShowFiltros` swaps in a filter form. These AsyncTasks share `m_dialog`, `m_layout_pagina`, the
 * dialog buttons, the filter strings and `m_show`. A pick is stored in `m_Selecionado` and
 * reported through `onClicouListener`; clearing, or closing the dialog with its close button,
 * reports a new empty `CTabHistObs` instead.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabPesqHistObs extends RelativeLayout {

    /**
     * Callback for the chosen record; on clear and on the dialog's close button it gets a newly
     * built empty `CTabHistObs` rather than null.
     */
    public static interface onClicouListener
    {
        public void onClicou(CTabHistObs tabobs);
    }

    /**
     * Layout inflated into the dialog by `PrepareDialog`; it stays 0 until `_Init` picks
     * `ctab_tab` for big displays or `ctab` otherwise, so no dialog page can be built before
     * `_Init`.
     */
    int layout_res_base = 0;
    /**
     * Ids of the views looked up inside the dialog layout on each `PrepareDialog`; `_Init` assigns
     * the same values again.
     */
    int layout_listview = R.id.ctab_lvwtabela;
    int layout_butBack= R.id.ctab_back;
    int layout_butAZ= R.id.ctab_az;
    int layout_butFiltros= R.id.ctab_filtros;
    int layout_butClose = R.id.ctab_close;
    int layout_Pagina = R.id.ctab_lo_pagina;

    String m_initialText="Histórico de Observações - Clique para selecionar";
    String m_Titulo="Seleção de Observações";

    /**
     * Base list query; `WHERE NumRegisto>0` lets every appended clause start with "and".
     * `ShowLista` adds, in order, `m_aditionalAndSQL`, the filters, the prefix test, the order and
     * the limit.
     */
    String m_SQL_ShowLista="Select NumRegisto,Codigo,Observa from HistoricoOBS Where NumRegisto>0 ";
    String m_Order_ShowLista="Order by Codigo";
    /**
     * `ShowAZ` query: distinct upper-cased first character of `Observa`, read back from the column
     * alias "letra".
     */
    String m_SQL_ShowAZ="Select distinct upper(substr(Observa,1,1)) as letra from HistoricoOBS Where NumRegisto>0 ";
    /**
     * `ShowAAZZ` query: its `?` gets the chosen letter plus "%", e.g. "A%". It returns the
     * distinct upper-cased first three characters of each matching `Observa`, again as "letra".
     */
    String m_SQL_ShowAAZZ="Select distinct upper(substr(Observa,1,3)) as letra from HistoricoOBS Where NumRegisto>0 and Upper(Observa) like ?";
    /**
     * Appended unchanged after each base query and before the filter clauses;
     * `_setAdditionalAndSQL` pads it with spaces, so it has to begin with "and" to form valid SQL.
     */
    String m_aditionalAndSQL="";

    /**
     * Text typed into the `ShowFiltros` form. A non-blank value adds "and Codigo like ?" or "and
     * Observa like ?" to every query, bound to the trimmed text wrapped in %, e.g. " 12 " binds
     * "%12%".
     */
    String m_filtroCodigo="";
    String m_filtroDescricao="";
    String m_filtroGru="";
    String m_filtroFam="";
    String m_filtroSub="";

    /**
     * Page the dialog last built: "LISTA" from `ShowLista`, "AZ" from `ShowAZ`, "AAZZ" from
     * `ShowAAZZ`. `ShowFiltros` reopens AZ or LISTA from it and does nothing for any other value.
     */
    String m_show = "";

    /**
     * Height of the title and clear buttons, passed through `MainMod.Medidas_Densi` before
     * `setHeight`.
     */
    int m_height=50;
    boolean m_bigscr=true;
    // controlo
    ImageButton butBack;
    ImageButton butAZ;
    ImageButton butFiltros;
    ImageButton butClose;
    EButton butTitulo;
    EButton butClear;

    private boolean m_inicialletras = false;

    boolean m_showfoto=false;

    private onClicouListener onClicou=null;

    private Context m_ctx;
    Dialog m_dialog;
    LinearLayout m_layout_cabpagina;
    LinearLayout m_layout_pagina;
    ListViewManager m_listview;
    CTabHistObs m_Selecionado;
    private ProgressDialog m_progress_dialog;

    /**
     * Set to this by `_Init`; `_Clear` and the dialog listeners reach the listener through it, so
     * they need `_Init` to have run first.
     */
    CTabPesqHistObs thisInstance;

    /**
     * Constructors only store the context and add the editor placeholder; the real children are
     * created in `_Init`.
     */
    public CTabPesqHistObs(Context ctx) {
        super(ctx);
        m_ctx=ctx;
        DesignView();
    }

    public CTabPesqHistObs(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        m_ctx=ctx;
        DesignView();
    }

    public void setOnClicouListener(onClicouListener listener)
    {
        this.onClicou = listener;
    }

    /**
     * Acts only inside the layout editor, where it fills the control with a button showing its id
     * and tag so the view is visible in previews; at run time it adds nothing.
     */
    private void DesignView()
    {
        if (isInEditMode())
        {
            Button butDesign=new Button(m_ctx);
            butDesign.setText("CTabPesqHistObs " + getId() + " "+getTag());
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
            addView(butDesign,lp);
        }
    }

    /**
     * Changing the placeholder text also clears the selection, and through `_Clear` notifies the
     * listener with an empty record.
     */
    public void _setInicialText(String initialText)
    {
        m_initialText = initialText;
        _Clear();
    }

    /**
     * Drops the selection, restores the placeholder text, removes any drawables and disables the
     * clear button. It then notifies the listener with a new empty `CTabHistObs` so callers see a
     * blank value; it uses `butTitulo` and `thisInstance`, both set by `_Init`.
     */
    public void _Clear()
    {
        m_Selecionado=null;
        butTitulo.setText(m_initialText);
        butClear.setEnabled(false);
        butTitulo.setCompoundDrawables(null,null,null,null);
        if(thisInstance.onClicou!=null)
            thisInstance.onClicou.onClicou(new CTabHistObs());
    }

    /**
     * The clear button is re-enabled only when a record is selected, so enabling an empty control
     * leaves it disabled; disabling always turns off both buttons.
     */
    @Override
    public void setEnabled(boolean bEnableControl)
    {
        if(bEnableControl)
        {
            if(m_Selecionado!=null)
                butClear.setEnabled(bEnableControl);
        }else{
            butClear.setEnabled(bEnableControl);
        }
        butTitulo.setEnabled(bEnableControl);
        super.setEnabled(bEnableControl);
    }

    /**
     * True when nothing is selected, because `_getConteudo` then returns a new `CTabHistObs`, or
     * when the selected `Codigo` is blank after trimming.
     */
    public boolean _isVazio()
    {
        CTabHistObs campanhaVazio = _getConteudo();
        return (campanhaVazio.Codigo.trim().length()==0);
    }

    /**
     * Never returns null. With no selection each call returns a new object, so changes made to it
     * are not kept by the control.
     */
    public CTabHistObs _getConteudo()
    {
        if(m_Selecionado==null)
            return new CTabHistObs();
        else
            return m_Selecionado;
    }

    /**
     * Reloads the current selection from the database by its `Codigo`. A blank code or a false
     * `LoadDB` result clears the control, which also notifies the listener; otherwise
     * `m_Selecionado` is replaced by the fresh copy and the clear button follows the title's
     * enabled state.
     */
    public void _performValidate()
    {
        if((m_Selecionado==null) || (m_Selecionado.Codigo.trim().length()==0))
        {
            _Clear();
        }else{
            CTabHistObs campanha = new CTabHistObs();
            if(!campanha.LoadDB(m_ctx, m_Selecionado.Codigo))
            {
                _Clear();
            }else{
                ShowSelecionado(campanha);
                m_Selecionado=campanha;
                butClear.setEnabled(butTitulo.isEnabled());
            }
        }
    }

    /**
     * Selects a record by code without calling the listener. Blank input is ignored and the
     * current selection stays. If `LoadDB` fails, `m_Selecionado` is left as it was, the title
     * shows the not-found text and the clear button is disabled.
     */
    public void _setConteudo(String Campanha)
    {
        if(Campanha.trim().length()==0)
            return;
        CTabHistObs campanha = new CTabHistObs();
        if(!campanha.LoadDB(m_ctx, Campanha))
        {
            butClear.setEnabled(false);
            butTitulo.setText("O Código ("+Campanha+") não foi encontrado!");
        }else{
            ShowSelecionado(campanha);
            m_Selecionado=campanha;
            butClear.setEnabled(butTitulo.isEnabled());
        }
    }

    /**
     * Replaces any earlier fragment; the added spaces keep it apart from the base query and from
     * the clauses appended after it.
     */
    public void _setAdditionalAndSQL(String strsql)
    {
        m_aditionalAndSQL=" "+strsql+" " ;
    }

    /**
     * Same steps as tapping the title. A new Dialog is made each time because `PrepareDialog` sets
     * its content view and binds fresh button references.
     */
    public void _ShowPesquisa()
    {
        m_dialog = new Dialog(m_ctx);
        WriteTitulo();
        m_progress_dialog=new ProgressDialog(m_ctx);
        m_progress_dialog.setMessage("Aguarde por favor!");
        if(m_inicialletras)
        {
            ShowAZ az = new ShowAZ();
            az.execute();
        }else{
            ShowLista lista = new ShowLista();
            lista.execute();
        }
    }

    /**
     * Builds the title and clear buttons. `bInicialLetras` picks whether the dialog opens on the
     * first-letter grid (`ShowAZ`) or on the full list (`ShowLista`).
     */
    public void _Init(Context ctx,boolean bInicialLetras)
    {
        m_inicialletras=bInicialLetras;
        m_ctx=ctx;
        thisInstance=this;

        // Display size chooses the dialog layout here, and later the text sizes, icon sizes and
        // window proportions.
        m_bigscr= Funcoes.boolean_IsBigDisplay();

        if(m_bigscr)
            layout_res_base = R.layout.ctab_tab;
        else
            layout_res_base = R.layout.ctab;

        layout_listview = R.id.ctab_lvwtabela;
        layout_butBack= R.id.ctab_back;
        layout_butAZ= R.id.ctab_az;
        layout_butFiltros= R.id.ctab_filtros;
        layout_butClose = R.id.ctab_close;
        layout_Pagina = R.id.ctab_lo_pagina;

        setGravity(Gravity.CENTER_VERTICAL);
        // Supplies unique ids so the `RelativeLayout` rule `LEFT_OF` can refer to the clear
        // button.
        ViewID ViewID1=new ViewID();

        // painel de título do controlo
        butTitulo=new EButton(m_ctx);
        butTitulo.setText(m_initialText);
        butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
        if(m_bigscr)
        {
            butTitulo.setTextSize(22);
        }else{
            butTitulo.setTextSize(14);
        }
        butTitulo.setId(ViewID1.getUniqueId());
        butTitulo.setGravity(Gravity.CENTER_VERTICAL);
        // Provisional full-width params anchored at the bottom; they are replaced below once
        // `butClear` has an id.
        RelativeLayout.LayoutParams lp01 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp01.addRule(ALIGN_PARENT_BOTTOM);
        addView(butTitulo,lp01);

        // botão de limpar o conteudo do controlo
        butClear=new EButton(m_ctx);
        butClear._setAutoResizeImgs(false);
        butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
        butClear.setHeight(MainMod.Medidas_Densi(m_height));
        butClear.setId(ViewID1.getUniqueId());
        RelativeLayout.LayoutParams lp02 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp02.addRule(ALIGN_PARENT_RIGHT);
        lp02.addRule(ALIGN_PARENT_BOTTOM);
        addView(butClear,lp02);
        // Stays disabled until a record is selected.
        butClear.setEnabled(false);

        // Reajustar tamanho do titulo do controlo
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Replaces the title's params so it ends left of the clear button instead of running
        // underneath it.
        lp0.addRule(LEFT_OF,butClear.getId());
        lp0.addRule(ALIGN_PARENT_BOTTOM);
        butTitulo.setLayoutParams(lp0);

        // definição de eventos onClick para os botões

        butTitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap makes a new dialog and progress dialog, because the page tasks rebuild
                // the dialog content and bind fresh button references.
                m_dialog = new Dialog(m_ctx);
                WriteTitulo();
                m_progress_dialog=new ProgressDialog(m_ctx);
                m_progress_dialog.setMessage("Aguarde por favor!");
                if(m_inicialletras)
                {
                    ShowAZ az = new ShowAZ();
                    az.execute();
                }else{
                    ShowLista lista = new ShowLista();
                    lista.execute();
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

    private void WriteTitulo()
    {
        String t=m_Titulo;
        m_dialog.setTitle(t);
    }

    /**
     * Title shows "Codigo - Observa", e.g. code "12" with observation "Entregar cedo" gives "12 -
     * Entregar cedo".
     */
    private void ShowSelecionado(CTabHistObs campanha)
    {
        butTitulo.setText(campanha.Codigo + " - "+campanha.Observa);
    }

    /**
     * Called at the start of the `ShowLista`, `ShowFiltros` and `ShowAZ` pages. `setContentView`
     * discards the previous page, so every button field and `m_listview` is re-fetched and
     * re-wired here. The cast requires `m_ctx` to be an Activity.
     */
    private void PrepareDialog() {
        m_dialog.setContentView(layout_res_base);
        Activity a=(Activity)m_ctx;

        TextView title = (TextView) m_dialog.findViewById(android.R.id.title);
        if (title != null) {
            title.setGravity(Gravity.CENTER);
            title.setTextSize(25);
        }

        // ajustar tamanho da janela
        Rect rec=new Rect();
        // The dialog is sized from the activity's visible rect: 70% of its height and 90% of its
        // width on big displays, 95% by 100% otherwise. For example, a 1000×1600 rect gives a
        // 700×1440 dialog on a big display.
        a.getWindow().getDecorView().getDrawingRect(rec);
        WindowManager.LayoutParams global_params = m_dialog.getWindow().getAttributes();
        if(m_bigscr)
        {
            global_params.height=(int)((float)rec.height()*(float)0.70);
            global_params.width=(int)((float)rec.width()*(float)0.90);
        }else{
            global_params.height=(int)((float)rec.height()*(float)0.95);
            global_params.width=(int)((float)rec.width()*(float)1.00);
        }
        m_dialog.getWindow().setAttributes(global_params);

        // - - - - - - Criar componentes para UI - - - - - - - - - - - - - - - -

        m_layout_pagina = (LinearLayout)m_dialog.findViewById(layout_Pagina);

        // The back button is hidden on the list page; the other pages show it with their own
        // target.
        butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
        butBack.setVisibility(View.GONE);
        m_listview = (ListViewManager) m_dialog
                .findViewById(layout_listview);
        m_listview._setTextSize(20);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50);

        m_listview._setPermanentSelector(false);

        // The column keys match the SQL column names "Codigo" and "Observa", and `onListClick`
        // reads "Codigo" by that key; the second column stretches to the dialog edge.
        ListViewColumn col1 = new ListViewColumn("Codigo", "Código", 100,
                0, 0, "", 0);
        col1.paddingLeft = 10;
        m_listview._addColumn(col1);
        ListViewColumn col2 = new ListViewColumn("Observa", "Descrição", 350,
                0, 0, "", 0);
        col2.fillToEnd = true;
        m_listview._addColumn(col2);
        // The base query set here is replaced in `ShowLista.onPostExecute` by the fully built
        // statement before loading.
        m_listview._setDbName(MainMod.DB_EmpresaName);
        m_listview._setSQLStatement(m_SQL_ShowLista);
        m_listview._setSorted(true);
        m_listview._setSortkey("Codigo");
        m_listview._setFieldForRecordID("NumRegisto");

        butClose = (ImageButton) m_dialog
                .findViewById(layout_butClose);
        butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);
        butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
        butFiltros.setVisibility(View.VISIBLE);
        // The funnel icon takes its "preferences" variant whenever any filter text is non-blank,
        // so reopening a page shows that filters apply; 128 or 64 px by display size.
        if(m_bigscr)
        {
            if(TemFiltros())
            {
                butFiltros.setImageResource(R.drawable.funnel_preferences_128);
            }else{
                butFiltros.setImageResource(R.drawable.funnel_128);
            }
        }else{
            if(TemFiltros())
            {
                butFiltros.setImageResource(R.drawable.funnel_preferences_64);
            }else{
                butFiltros.setImageResource(R.drawable.funnel_64);
            }
        }


        butFiltros.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                ShowFiltros filtros = new ShowFiltros();
                filtros.execute();
            }
        });
        // Closing reports an empty record to the listener but leaves `m_Selecionado` and the title
        // unchanged.
        butClose.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(thisInstance.onClicou!=null)
                    thisInstance.onClicou.onClicou(new CTabHistObs());
                m_dialog.dismiss();
            }
        });

    }

    /**
     * Shows the record list. It can take one optional argument, the prefix chosen in `ShowAAZZ`;
     * without it the list is filtered only by the extra SQL and the filter texts.
     */
    private class ShowLista extends AsyncTask<String,String,String> {

        /**
         * Rebuilds the dialog and re-attaches the row and AZ listeners each time, since
         * `PrepareDialog` created new views.
         */
        protected void onPreExecute()
        {
            m_show = "LISTA";
            PrepareDialog();
            m_listview.setOnListClickListener(new ListViewManager.onListClickListener()
            {
                @Override
                public void onListClick(int pos, long recordid) {
                    // Loads the full record for the tapped row's `Codigo`, stores and shows it,
                    // enables clearing, notifies the listener and closes the dialog.
                    String codigo = m_listview._getStringColumnValue(pos, "Codigo");
                    CTabHistObs cliente = new CTabHistObs();
                    cliente.LoadDB(m_ctx, codigo);
                    m_Selecionado = cliente;
                    ShowSelecionado(m_Selecionado);
                    butClear.setEnabled(true);
                    if (thisInstance.onClicou != null)
                        thisInstance.onClicou.onClicou(m_Selecionado);
                    m_dialog.dismiss();
                }
            });
            butAZ.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAZ aaz = new ShowAZ();
                    aaz.execute();
                }
            });
            super.onPreExecute();
        }

        protected String doInBackground(String... p) {

            // preparar SQL Statement

            String campoLetra;

            // With no argument, reading `p[0]` throws and the prefix becomes empty, giving the
            // unrestricted list.
            try
            {
                campoLetra=p[0];
            }catch(Exception e)
            {
                campoLetra="";
            }

            // Bind values are added in the same order as the `?` placeholders they fill.
            ArrayList<String> strsqls = new ArrayList<>();
            StringBuilder SQLStatement1=new StringBuilder("");
            SQLStatement1.append(m_SQL_ShowLista);
            SQLStatement1.append(m_aditionalAndSQL);
            if(m_filtroCodigo.trim().length()>0)
            {
                SQLStatement1.append(" and Codigo like ? ");
                strsqls.add("%" + m_filtroCodigo.trim()+"%");
            }
            if(m_filtroDescricao.trim().length()>0)
            {
                SQLStatement1.append(" and Observa like ? ");
                strsqls.add("%" + m_filtroDescricao.trim()+"%");
            }
            // Compares as many upper-cased leading characters of `Observa` as the prefix has, e.g.
            // "ABC" gives `substr(Observa,1,3)=?` bound to "ABC", and "A" gives
            // `substr(Observa,1,1)=?`.
            if(campoLetra.trim().length()>0)
            {
                String str=campoLetra;
                SQLStatement1.append(" and upper(substr(Observa,1,"+str.length()+"))=?");
                strsqls.add(campoLetra);
            }
            // Order and limit must come after all WHERE clauses; `MainMod.config_MaxRegGrelhas`
            // caps the number of rows loaded.
            SQLStatement1.append(" ").append(m_Order_ShowLista);
            SQLStatement1.append(" ").append("Limit "+MainMod.config_MaxRegGrelhas);
            // With no bind values the list gets null parameters instead of an empty array.
            if(strsqls.size()>0)
            {
                m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(strsqls));
            }else{
                m_listview._setSQLWherePars(null);
            }
            return SQLStatement1.toString();
        }

        /**
         * The dialog is shown, and its title rewritten, only when the list reports that loading
         * finished.
         */
        protected void onPostExecute(String statement)
        {
            m_listview._setSQLStatement(statement);
            m_listview._Load();
            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int records) {
                    m_dialog.show();
                    WriteTitulo();
                }
            });
            super.onPostExecute(statement);
        }

    }

    /**
     * Replaces the page with a form editing the code and description filters; nothing runs in the
     * background.
     */
    private class ShowFiltros extends AsyncTask<Void,Void,Void> {

        ETextBox txtCodigo;
        ETextBox txtDescricao;

        /**
         * `m_show` is not changed here, so the back and search buttons return to the page (AZ or
         * LISTA) from which the funnel was pressed.
         */
        protected void onPreExecute() {
            m_layout_pagina.removeAllViews();
            PrepareDialog();
            // Label text size: 20 on big displays, 15 otherwise.
            int ts=20;
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
                ts=20;
            } else {
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
                ts=15;
            }
            butBack.setVisibility(View.VISIBLE);
            // Back rebuilds the previous page without saving any edits to the filter boxes.
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_show.equals("AZ")) {
                        ShowAZ aaz = new ShowAZ();
                        aaz.execute();
                    } else if (m_show.equals("LISTA")) {
                        ShowLista lista = new ShowLista();
                        lista.execute();
                    }
                }
            });
            LinearLayout myll = new LinearLayout(m_ctx);
            myll.setOrientation(LinearLayout.VERTICAL);
            myll.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            myll.setLayoutParams(lp);
            ScrollView scr = new ScrollView(m_ctx);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            scr.setLayoutParams(lp2);
            m_layout_pagina.removeAllViews();
            TextView t;
            t=new TextView(m_ctx);
            t.setText("Código :");
            t.setTextSize(ts);
            myll.addView(t);
            txtCodigo = new ETextBox(m_ctx);
            txtCodigo.setText(m_filtroCodigo);
            txtCodigo.setSingleLine(true);
            myll.addView(txtCodigo);
            t=new TextView(m_ctx);
            t.setText("Descrição :");
            t.setTextSize(ts);
            myll.addView(t);
            txtDescricao = new ETextBox(m_ctx);
            txtDescricao.setText(m_filtroDescricao);
            txtDescricao.setSingleLine(true);
            myll.addView(txtDescricao);
            TextView txtpaddingbottom = new TextView(m_ctx);
            txtpaddingbottom.setText(" ");
            txtpaddingbottom.setTextSize(ts);
            myll.addView(txtpaddingbottom);
            ImageButton btnPesquisar=new ImageButton(m_ctx);
            if (m_bigscr)
            {
                btnPesquisar.setImageResource(R.drawable.lupa_128);
            }else{
                btnPesquisar.setImageResource(R.drawable.lupa_64);
            }
            myll.addView(btnPesquisar);
            scr.addView(myll);
            m_layout_pagina.addView(scr);

            btnPesquisar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Stores the typed text as is (trimming happens when queries are built) and
                    // reruns the previous page, so the new filters and funnel icon apply at once.
                    m_filtroCodigo = ShowFiltros.this.txtCodigo.getText().toString();
                    m_filtroDescricao = ShowFiltros.this.txtDescricao.getText().toString();

                    if (m_show.equals("AZ"))
                    {
                        ShowAZ aaz = new ShowAZ();
                        aaz.execute();
                    } else if (m_show.equals("LISTA")) {
                        ShowLista lista = new ShowLista();
                        lista.execute();
                    }
                }
            });
            super.onPreExecute();
        }

        protected void onPostExecute(Void nothing){
            super.onPostExecute(nothing);
        }

        @Override
        protected Void doInBackground(Void... p) {
            return null;
        }
    }

    /**
     * Shows one button for each distinct first letter among the matching records.
     */
    private class ShowAZ extends AsyncTask<Void,Void,ArrayList<String>> {

        /**
         * The progress dialog shown here is dismissed in `onPostExecute` once the grid is built.
         * The back button becomes a list icon that opens the full list.
         */
        protected void onPreExecute() {
            m_progress_dialog.show();
            m_show = "AZ";
            PrepareDialog();
            butAZ.setVisibility(View.GONE);
            butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
            if(m_bigscr)
            {
                butBack.setImageResource(R.drawable.list_128);
            }else{
                butBack.setImageResource(R.drawable.list_64);
            }
            butBack.setVisibility(View.VISIBLE);
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowLista lista = new ShowLista();
                    lista.execute();
                }
            });
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }

        /**
         * Runs on the worker thread with its own `DB_Empresa` connection. It applies the same
         * extra SQL and filters as the list, so only letters of rows that would be listed appear;
         * with no filters the bind array is empty.
         */
        protected ArrayList<String> doInBackground(Void... p) {
            ArrayList<String> lstletras = new ArrayList<String>();
            DB_Empresa sqlDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            sqlDB.open();
            StringBuilder SQLStatement1=new StringBuilder("");
            SQLStatement1.append(m_SQL_ShowAZ);
            SQLStatement1.append(m_aditionalAndSQL);
            ArrayList<String> strsqls = new ArrayList<>();
            if(m_filtroCodigo.trim().length()>0)
            {
                SQLStatement1.append(" and Codigo like ? ");
                strsqls.add("%" + m_filtroCodigo.trim()+"%");
            }
            if(m_filtroDescricao.trim().length()>0)
            {
                SQLStatement1.append(" and Observa like ? ");
                strsqls.add("%" + m_filtroDescricao.trim()+"%");
            }
            // Each row's value is read through the "letra" alias defined in `m_SQL_ShowAZ`.
            Cursor c = sqlDB.Database().rawQuery(SQLStatement1.toString(),Funcoes.stringarray_ArrayList2Array(strsqls));
            if (c != null)
            {
                while (c.moveToNext())
                {
                    lstletras.add(c.getString(c.getColumnIndex("letra")));
                }
                c.close();
            }
            sqlDB.close();
            return lstletras;
        }

        /**
         * The dialog is shown here because `ShowAZ` can be the first page opened by
         * `_ShowPesquisa` or the title tap.
         */
        protected void onPostExecute(ArrayList<String> letras)
        {
            EFlowLayout fl = new EFlowLayout(m_ctx);
            VerticalScrollView sc = new VerticalScrollView(m_ctx);
            sc.addView(fl);
            m_layout_pagina.addView(sc);
            for (String letra : letras)
            {
                // Button size comes from the `MainMod.BAZ_*` values, with a larger text size on
                // big displays; tapping one runs `ShowAAZZ` with its letter.
                Button b = new Button(m_ctx);
                if(m_bigscr)
                {
                    b.setHeight(MainMod.BAZ_HeightBig);
                    b.setWidth(MainMod.BAZ_WidthBig);
                    b.setText(letra);
                    b.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                }else{
                    b.setHeight(MainMod.BAZ_Height);
                    b.setWidth(MainMod.BAZ_Width);
                    b.setText(letra);
                }
                b.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        Button btnPressed = (Button) v;
                        ShowAAZZ aazz = new ShowAAZZ();
                        aazz.execute(btnPressed.getText().toString());
                    }
                });
                fl.addView(b);
            }
            m_dialog.show();
            m_progress_dialog.dismiss();
            super.onPostExecute(letras);
        }
    }

    /**
     * Second level of the letter search: shows the chosen letter and the three-character prefixes
     * that start with it. It keeps the dialog content already built by `ShowAZ`, emptying only the
     * page area.
     */
    private class ShowAAZZ extends AsyncTask<String,Void,ArrayList<String>> {

        /**
         * Back returns to the first-letter grid; the AZ and funnel buttons are hidden on this
         * page.
         */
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
                    ShowAZ az = new ShowAZ();
                    az.execute();
                }
            });
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }

        /**
         * `p[0]` is the letter tapped in `ShowAZ`.
         */
        protected ArrayList<String> doInBackground(String... p) {
            ArrayList<String> lstletras = new ArrayList<String>();
            DB_Empresa sqlDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            sqlDB.open();
            StringBuilder SQLStatement1=new StringBuilder("");
            SQLStatement1.append(m_SQL_ShowAAZZ);
            SQLStatement1.append(m_aditionalAndSQL);
            ArrayList<String> strsqls = new ArrayList<>();
            // This bind goes first because its `?` sits inside the base query, ahead of any
            // appended filter placeholders.
            strsqls.add(p[0]+"%");
            if(m_filtroCodigo.trim().length()>0)
            {
                SQLStatement1.append(" and Codigo like ? ");
                strsqls.add("%" + m_filtroCodigo.trim()+"%");
            }
            if(m_filtroDescricao.trim().length()>0)
            {
                SQLStatement1.append(" and Observa like ? ");
                strsqls.add("%" + m_filtroDescricao.trim()+"%");
            }

            // The letter itself is the first button, so the user can list every row starting with
            // it, e.g. "A" followed by "ABC" and "ACE".
            lstletras.add(p[0]);
            Cursor c = sqlDB.Database().rawQuery(SQLStatement1.toString(),Funcoes.stringarray_ArrayList2Array(strsqls));
            if (c != null) {
                while (c.moveToNext()) {
                    lstletras.add(c.getString(c.getColumnIndex("letra")));
                }
                c.close();
            }
            sqlDB.close();
            return lstletras;
        }

        /**
         * The dialog is already showing from `ShowAZ`, so only the progress dialog is dismissed
         * here.
         */
        protected void onPostExecute(ArrayList<String> letras) {
            ScrollView scr = new ScrollView(m_ctx);
            LinearLayout.LayoutParams scrlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            scr.setLayoutParams(scrlp);
            m_layout_pagina.addView(scr);
            EFlowLayout fl = new EFlowLayout(m_ctx);
            fl.setVerticalScrollBarEnabled(true);
            scr.addView(fl);
            for (String letra : letras) {
                Button b = new Button(m_ctx);
                if(m_bigscr)
                {
                    b.setHeight(MainMod.BAZ_HeightBig);
                    b.setWidth(MainMod.BAZ_WidthBig);
                    b.setText(letra);
                    b.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                }else{
                    b.setHeight(MainMod.BAZ_Height);
                    b.setWidth(MainMod.BAZ_Width);
                    b.setText(letra);
                }
                // Tapping any button runs `ShowLista` with its text as the prefix; one letter
                // tests one leading character, three letters test three.
                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button b = (Button) v;
                        ShowLista lista = new ShowLista();
                        lista.execute(b.getText().toString());
                    }
                });
                fl.addView(b);
            }
            m_progress_dialog.dismiss();
            super.onPostExecute(letras);
        }
    }

    /**
     * True when the combined trimmed length of the five filter strings is above zero, e.g. code "
     * 12 " adds 2 and makes it true; it decides which funnel icon `PrepareDialog` shows.
     */
    private boolean TemFiltros()
    {
        int l=0;
        l += m_filtroCodigo.trim().length();
        l += m_filtroDescricao.trim().length();
        l += m_filtroGru.trim().length();
        l += m_filtroFam.trim().length();
        l += m_filtroSub.trim().length();
        return l>0;
    }

}
