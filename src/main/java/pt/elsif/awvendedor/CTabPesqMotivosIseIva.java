/*
 * A form widget for choosing a VAT exemption reason from the company database table
 * TabMotivosIseIva. A title button shows the current choice, and a clear button resets it. Tapping
 * the title opens a dialog that runs a chain of AsyncTask screens: a filtered, sorted list
 * (ShowLista), a grid of first letters (ShowAZ), a grid of three-letter prefixes (ShowAAZZ), and a
 * code/description filter form (ShowFiltros). All screens share the dialog, its buttons, the
 * filter fields and m_show, so each screen rewires the buttons for the next step. _Init must run
 * before any other public method, because it inflates the layout and assigns butTitulo, butClear
 * and thisInstance, which the rest of the class uses.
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
import android.view.LayoutInflater;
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
 * The selection lives in m_Selecionado, and every change is reported through onClicou: the chosen
 * record on a list pick, and a fresh empty CTabMotivoIseIva on clear or close.
 */
public  class CTabPesqMotivosIseIva extends RelativeLayout {

    /**
     * Used only as a shared connection by the letter queries; while it is null each query opens
     * and closes its own DB_Empresa.
     */
    private DB_Empresa 			mDbe=null;

    /**
     * Dialog content layout, chosen in _Init from the screen size; it stays 0 until then.
     */
    int layout_res_base=0;

    int layout_listview=R.id.ctab_lvwtabela;
    int layout_butBack=R.id.ctab_back;
    int layout_butAZ=R.id.ctab_az;
    int layout_butFiltros=R.id.ctab_filtros;
    int layout_butClose=R.id.ctab_close;
    int layout_Pagina=R.id.ctab_lo_pagina;

    String m_initialText="Motivo de Isenção de Iva - Clique para selecionar";
    String m_Titulo="Seleção de Motivo de Isenção de Iva";

    /**
     * The fixed NumRegisto>0 condition gives every query a WHERE clause, so the extra SQL and
     * filters can always be appended as "and ..." fragments.
     */
    String m_SQL_ShowLista="Select NumRegisto, Codigo, Mencao, Norma from TabMotivosIseIva Where NumRegisto>0 ";
    String m_Order_ShowLista="Order by Codigo";
    /**
     * Returns the distinct uppercased first letters of Mencao, one row per letter, each in column
     * "letra".
     */
    String m_SQL_ShowAZ="Select distinct upper(substr(Mencao,1,1)) as letra from TabMotivosIseIva Where NumRegisto>0 ";
    /**
     * Returns the distinct uppercased three-character prefixes of Mencao. The single ? is bound to
     * the chosen letter plus "%", so it must stay the first placeholder in the statement.
     */
    String m_SQL_ShowAAZZ="Select distinct upper(substr(Mencao,1,3)) as letra from TabMotivosIseIva Where NumRegisto>0 and Upper(Mencao) like ?";

    /**
     * Raw SQL spliced after the base WHERE in every query; the filters below are bound as
     * parameters instead.
     */
    String m_aditionalAndSQL="";
    String m_filtroCodigo="";
    String m_filtroDescricao="";
    /**
     * Name of the current screen: "LISTA", "AZ" or "AAZZ". The filter screen uses it to return to
     * the screen it was opened from.
     */
    String m_show="";
    /**
     * Base height of both buttons, passed through MainMod.Medidas_Densi before use.
     */
    int m_height=50;
    boolean m_bigscr=true;

    private Context m_ctx;
    CTabMotivoIseIva m_Selecionado;
    Dialog m_dialog;
    LinearLayout m_layout_pagina;
    ImageButton butBack;
    ListViewManager m_listview;
    ImageButton butClose;
    ImageButton butAZ;
    ImageButton butFiltros;
    /**
     * Set to this in _Init; the listener checks go through it, so they depend on _Init having run.
     */
    CTabPesqMotivosIseIva thisInstance;
    private ProgressDialog m_progress_dialog;
    /**
     * When true, the dialog opens on the letter grid instead of the full list.
     */
    private boolean m_inicialletras=false;
    private onClicouListener onClicou=null;

    public interface onClicouListener {
        void onClicou(CTabMotivoIseIva _CTabMotivoIseIva);
    }

    EButton butClear;
    EButton butTitulo;

    public CTabPesqMotivosIseIva(Context context) {
        super(context);
        m_ctx=context;
        DesignView();
    }

    public CTabPesqMotivosIseIva(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx=context;
        DesignView();
    }

    public void setOnClicouListener(onClicouListener _listener) {
        onClicou = _listener;
    }

    /**
     * In the layout editor the real layout is never inflated, so a labelled placeholder button,
     * carrying the view id and tag, stands in for the widget.
     */
    private void DesignView() {
        if (this.isInEditMode()) {
            // No editor de layouts mostramos apenas um botão identificativo
            Button b = new Button(m_ctx);
            b.setText("CTabPesqMotivosIseIva "+this.getId()+" "+this.getTag());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            this.addView(b,params);
        }
    }

    /**
     * Because it calls _Clear, changing the prompt also drops the current selection and notifies
     * the listener.
     */
    public void _setInicialText(String ini) {
        m_initialText=ini;
        _Clear();
    }

    /**
     * Resets to the no-selection state and tells the listener with an empty record, the same
     * signal sent when the dialog is closed without a pick.
     */
    public void _Clear() {
        this.m_Selecionado =null;
        butTitulo.setText(m_initialText);
        butClear.setEnabled(false);
        if (thisInstance.onClicou!=null) {
            thisInstance.onClicou.onClicou(new CTabMotivoIseIva());
        }
    }

    /**
     * The clear button is enabled only when there is a selection to clear. Disabling always
     * disables it, and enabling turns it on only if m_Selecionado is set.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (m_Selecionado!=null) {
                butClear.setEnabled(enabled);
            }
        } else {
            butClear.setEnabled(enabled);
        }
        butTitulo.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Empty means the trimmed Codigo of the current content has length 0. This covers no selection
     * at all, since _getConteudo then returns a fresh CTabMotivoIseIva.
     */
    public boolean _isVazio() {
        return _getConteudo().Codigo.trim().length()==0;
    }

    /**
     * Never returns null: when nothing is selected, callers get a new empty CTabMotivoIseIva.
     */
    public CTabMotivoIseIva _getConteudo() {
        return (m_Selecionado ==null) ? new CTabMotivoIseIva() : m_Selecionado;
    }

    /**
     * Reloads the selected code from the database, so a selection whose row no longer exists is
     * cleared. A blank code is treated the same as no selection.
     */
    public void _performValidate() {
        if (m_Selecionado ==null || m_Selecionado.Codigo.trim().length()==0) {
            _Clear();
            return;
        }
        CTabMotivoIseIva motivo = new CTabMotivoIseIva();
        if (!motivo.LoadDB(m_ctx, m_Selecionado.Codigo)) {
            _Clear();
            return;
        }
        ShowSelecionado(motivo);
        m_Selecionado =motivo;
        // The clear button follows the title button's enabled state, so a disabled widget keeps it
        // off.
        butClear.setEnabled(butTitulo.isEnabled());
    }

    /**
     * Preselects a reason by code. A blank code is ignored and leaves the current state unchanged.
     */
    public void _setConteudo(String CodigoCondPag) {
        if (CodigoCondPag.trim().length()==0) {
            return;
        }
        CTabMotivoIseIva motivo = new CTabMotivoIseIva();
        // When the code is not found, the title shows the error, but m_Selecionado keeps its
        // previous value and the listener is not called.
        if (!motivo.LoadDB(m_ctx, CodigoCondPag)) {
            butClear.setEnabled(false);
            butTitulo.setText("O Código ("+CodigoCondPag+") não foi encontrado!");
            return;
        }
        ShowSelecionado(motivo);
        m_Selecionado =motivo;
        butClear.setEnabled(butTitulo.isEnabled());
    }

    /**
     * Padded with spaces on both sides so it can be concatenated straight after the base WHERE
     * clause. It should therefore start with "and".
     */
    public void _setAdditionalAndSQL(String AdditionalSQL) {
        m_aditionalAndSQL=" "+AdditionalSQL+" ";
    }

    /**
     * Opens the dialog the same way as tapping the title button: a fresh Dialog and
     * ProgressDialog, then the first screen chosen by m_inicialletras.
     */
    public void _ShowPesquisa() {
        m_dialog = new Dialog(m_ctx);
        WriteTitulo();
        m_progress_dialog = new ProgressDialog(m_ctx);
        this.m_progress_dialog.setMessage("Aguarde por favor!");
        if (m_inicialletras) {
            new ShowAZ().execute();
        } else {
            new ShowLista().execute();
        }
    }

    /**
     * Picks the big or small dialog layout and the text size from Funcoes.boolean_IsBigDisplay. It
     * then inflates lo_pesqtab into this view and wires the title and clear buttons.
     */
    public void _Init(Context c_context, boolean _inicialLetras) {
        m_inicialletras = _inicialLetras;
        m_ctx = c_context;
        thisInstance = this;
        m_bigscr = Funcoes.boolean_IsBigDisplay();
        // Se o ecran for grande utilizamos a interface full
        if (m_bigscr) {
            layout_res_base= R.layout.ctab_tab;
        } else {
            layout_res_base= R.layout.ctab;
        }
        // Layout de trabalho
        layout_listview=R.id.ctab_lvwtabela;
        layout_butBack=R.id.ctab_back;
        layout_butAZ=R.id.ctab_az;
        layout_butFiltros=R.id.ctab_filtros;
        layout_butClose=R.id.ctab_close;
        layout_Pagina=R.id.ctab_lo_pagina;
        setGravity(Gravity.CENTER_VERTICAL);
        new ViewID();
        LayoutInflater inflater = LayoutInflater.from(m_ctx);
        // Inflating with this as the root attaches the children to the widget, so the findViewById
        // calls below can find butClear and butTitulo.
        inflater.inflate(R.layout.lo_pesqtab, this);
        butClear = (EButton)findViewById(R.id.butClear);
        butTitulo = (EButton)findViewById(R.id.butTitulo);
        butClear._setAutoResizeImgs(false);
        butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0 , 0 , 0);
        butClear.setHeight(MainMod.Medidas_Densi(m_height));
        butTitulo.setText(m_initialText);
        if (m_bigscr) {
            butTitulo.setTextSize(22);
        } else {
            butTitulo.setTextSize(14);
        }
        butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
        butTitulo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new Dialog, so every search starts from a freshly prepared
                // content view.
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
        String titulo=m_Titulo;
        m_dialog.setTitle(titulo);
    }

    /**
     * Title text is "Codigo - Mencao" of the chosen record.
     */
    private void ShowSelecionado(CTabMotivoIseIva selec) {
        butTitulo.setText(selec.Codigo+" - "+selec.Mencao);
    }

    /**
     * Resets the dialog content to layout_res_base and looks up the page and buttons again. Every
     * screen that calls this gets new button instances, which is why each screen sets its own
     * listeners after the call.
     */
    private void PrepareDialog() {
        m_dialog.setContentView(layout_res_base);
        // The cast requires m_ctx to be an Activity, because the dialog is sized from its window's
        // decor view.
        Activity mActivity = (Activity)m_ctx;
        TextView title = (TextView)m_dialog.findViewById(android.R.id.title);
        if (title!=null) {
            title.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            title.setTextSize(25);
        }
        Rect r = new Rect();
        mActivity.getWindow().getDecorView().getDrawingRect(r);
        WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
        // Sizes the dialog relative to the activity window. For an 800x1000 drawing rect, a big
        // screen gives a height of 560 and a width of 900, and a small screen gives a height of
        // 760 and the full width of 1000.
        if (m_bigscr) {
            float percent_H=0.7f;
            float percent_W=0.9f;
            params.height=(int) (r.height()*percent_H);
            params.width=(int) (r.width()*percent_W);
        } else {
            float percent_H=0.95f;
            float percent_W=1.0f;
            params.height=(int) (r.height()*percent_H);
            params.width=(int) (r.width()*percent_W);
        }
        m_dialog.getWindow().setAttributes(params);

        m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);
        butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
        butBack.setVisibility(View.GONE);
        m_listview=(ListViewManager) m_dialog.findViewById(layout_listview);
        m_listview._setTextSize(18);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50);
        m_listview._setPermanentSelector(false);
        // Three columns are shown: Codigo, Mencao and Norma. The column names must match the
        // aliases in m_SQL_ShowLista.
        ListViewColumn col = new ListViewColumn("Codigo", "Código", 100,0,0,"",0);
        col.paddingLeft=10; m_listview._addColumn(col);
        col = new ListViewColumn("Mencao", "Menção", 550,0,0,"",0);
        m_listview._addColumn(col);
        col = new ListViewColumn("Norma", "Norma", 300,0,0,"",0);
        col.paddingRight=10; m_listview._addColumn(col);
        m_listview._setDbName(MainMod.DB_EmpresaName);
        m_listview._setSQLStatement(m_SQL_ShowLista);
        m_listview._setSorted(true);
        m_listview._setSortkey("Codigo");
        // NumRegisto is selected by the list query so the list can use it as the record id.
        m_listview._setFieldForRecordID("NumRegisto");
        butClose = (ImageButton)m_dialog.findViewById(layout_butClose);
        butAZ = (ImageButton)m_dialog.findViewById(layout_butAZ);
        butFiltros = (ImageButton)m_dialog.findViewById(layout_butFiltros);
        butFiltros.setVisibility(View.VISIBLE);
        if (m_bigscr) {
            // The funnel icon changes when a code or description filter is active, so the user can
            // see that the list is narrowed.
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
        butFiltros.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Vamos chamar os filtros
                new ShowFiltros().execute();
            }
        });
        // Closing without a pick notifies the listener with an empty record before dismissing.
        butClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thisInstance.onClicou!=null) {
                    thisInstance.onClicou.onClicou(new CTabMotivoIseIva());
                }
                m_dialog.dismiss();
            }
        });
    }

    /**
     * Filter form screen. All its work happens in onPreExecute on the UI thread, and
     * doInBackground does nothing. It is reachable only from a prepared dialog, because
     * m_layout_pagina must already exist for the first removeAllViews.
     */
    private class ShowFiltros extends AsyncTask<Void, Void, Void> {
        ETextBox txtCodigo,txtDescricao;

        @Override
        protected void onPreExecute() {
            // PrepareDialog replaces the content view and reassigns m_layout_pagina, so the page
            // is cleared again below on the new instance.
            m_layout_pagina.removeAllViews();
            PrepareDialog();

            // Filtros
            int txtsize=20;
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
                txtsize=20;
            } else {
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
                txtsize=15;
            }
            butBack.setVisibility(View.VISIBLE);
            // Back returns to whichever screen was active before, according to m_show, and leaves
            // the filters unchanged.
            butBack.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (m_show.equals("AZ")) {
                        new ShowAZ().execute();
                    } else if (m_show.equals("LISTA")) {
                        new ShowLista().execute();
                    }
                }
            });

            LinearLayout lo_val=new LinearLayout(m_ctx);
            lo_val.setOrientation(LinearLayout.VERTICAL);
            lo_val.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams param =new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            lo_val.setLayoutParams(param);

            ScrollView layout_sv = new ScrollView(m_ctx);
            LayoutParams param_sv = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            layout_sv.setLayoutParams(param_sv);

            // Limpamos a página dos objectos nela colocados antes
            m_layout_pagina.removeAllViews();

            TextView txtTitulo = new TextView(m_ctx);
            txtTitulo.setText("Código :");
            txtTitulo.setTextSize(txtsize);
            lo_val.addView(txtTitulo);
            txtCodigo = new ETextBox(m_ctx);
            txtCodigo.setText(m_filtroCodigo);
            txtCodigo.setSingleLine(true);
            lo_val.addView(txtCodigo);
            // Descrição
            txtTitulo = new TextView(m_ctx);
            txtTitulo.setText("Descrição :");
            txtTitulo.setTextSize(txtsize);
            lo_val.addView(txtTitulo);
            txtDescricao = new ETextBox(m_ctx);
            txtDescricao.setText(m_filtroDescricao);
            txtDescricao.setSingleLine(true);
            lo_val.addView(txtDescricao);
            // Botão
            txtTitulo = new TextView(m_ctx);
            txtTitulo.setText(" ");
            txtTitulo.setTextSize(txtsize);
            lo_val.addView(txtTitulo);
            ImageButton butOK = new ImageButton(m_ctx);
            if (m_bigscr) {
                butOK.setImageResource(R.drawable.lupa_128);
            } else {
                butOK.setImageResource(R.drawable.lupa_64);
            }
            lo_val.addView(butOK);

            layout_sv.addView(lo_val);
            m_layout_pagina.addView(layout_sv);

            // Filters are stored only when OK is pressed. The screen named by m_show then reruns
            // its query with them, and the next PrepareDialog shows the filtered funnel icon.
            butOK.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    m_filtroCodigo=txtCodigo.getText().toString();
                    m_filtroDescricao=txtDescricao.getText().toString();
                    if (m_show.equals("AZ")) {
                        new ShowAZ().execute();
                    } else if (m_show.equals("LISTA")) {
                        new ShowLista().execute();
                    }
                }});

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * List screen. onPreExecute prepares the dialog and wires row picks, doInBackground builds the
     * SQL and parameters, and onPostExecute loads the list and shows the dialog when loading
     * finishes.
     */
    private class ShowLista extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            m_show="LISTA";
            PrepareDialog();

            // A row pick reloads the full record by its Codigo, stores it as the selection,
            // updates the title, enables clear, notifies the listener and closes the dialog.
            m_listview.setOnListClickListener(new ListViewManager.onListClickListener(){
                @Override
                public void onListClick(int position, long ID) {
                    String CodigoSelec=m_listview._getStringColumnValue(position, "Codigo");
                    CTabMotivoIseIva selec=new CTabMotivoIseIva();
                    selec.LoadDB(m_ctx, CodigoSelec);
                    m_Selecionado =selec;
                    ShowSelecionado(m_Selecionado);
                    butClear.setEnabled(true);
                    if (thisInstance.onClicou!=null) {
                        thisInstance.onClicou.onClicou(m_Selecionado);
                    }
                    m_dialog.dismiss();
                }
            });

            butAZ.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    new ShowAZ().execute();
                }
            });

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... sel_letras)  {
            String selletra="";
            try {
                selletra=sel_letras[0];
            } catch (Exception ignored) {

            }

            ArrayList<String> whereArgs = new ArrayList<>();
            StringBuilder SQL_Statement =new StringBuilder();

            SQL_Statement.append(m_SQL_ShowLista);
            SQL_Statement.append(m_aditionalAndSQL);
            if (m_filtroCodigo.trim().length()>0) {
                // Filters match anywhere in the field: code filter "12" becomes like "%12%".
                SQL_Statement.append(" and Codigo like ? ");
                whereArgs.add("%"+m_filtroCodigo.trim()+"%");
            }
            if (m_filtroDescricao.trim().length()>0) {
                SQL_Statement.append(" and Mencao like ? ");
                whereArgs.add("%"+m_filtroDescricao.trim()+"%");
            }

            // The prefix test compares as many leading characters as the chosen text has. With
            // "ISE", the SQL gets upper(substr(Mencao,1,3))=? bound to "ISE".
            if (selletra.trim().length()>0) {
                SQL_Statement.append(" and upper(substr(Mencao").append(",1,").append(selletra.length()).append("))=?");
                whereArgs.add(selletra);
            }
            // Order and row cap come last. The cap is MainMod.config_MaxRegGrelhas rows.
            SQL_Statement.append(" ").append(m_Order_ShowLista).append(" Limit ").append(MainMod.config_MaxRegGrelhas);

            // Parameters are handed to the list in the same order as the ? placeholders were
            // appended. null is passed when there are none.
            if (whereArgs.size()>0) {
                m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(whereArgs));
            } else {
                m_listview._setSQLWherePars(null);
            }
            return SQL_Statement.toString();
        }
        @Override
        protected void onPostExecute(String SQL) {
            m_listview._setSQLStatement(SQL);
            m_listview._Load();
            // The dialog is shown, and its title rewritten, only from the load-finished callback.
            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener(){
                @Override
                public void onLoadFinished(int numRegisto) {
                    m_dialog.show();
                    WriteTitulo();
                }
            });
            super.onPostExecute(SQL);
        }

    }

    /**
     * First-letter screen. It shows the progress dialog, queries the distinct first letters of
     * Mencao under the current filters, and renders one button per letter. Each button opens
     * ShowAAZZ for that letter.
     */
    private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            m_progress_dialog.show();
            m_show="AZ";
            PrepareDialog();

            // Mostra an grelha as letras relativas ao campo descrição
            butAZ.setVisibility(View.GONE);
            // Back from this screen goes to the full list, so the back button gets the list icon
            // here.
            butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.list_128);
            } else {
                butBack.setImageResource(R.drawable.list_64);
            }
            butBack.setVisibility(View.VISIBLE);
            butBack.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    new ShowLista().execute();
                }
            });

            // Limpamos a página dos objectos nela colocados antes, para colocar o grid de letras
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground( Void... params) {
            ArrayList<String> _letras=new ArrayList<>();
            DB_Empresa dbe;
            // When mDbe is null, a connection is opened here and closed after the query; a shared
            // mDbe is left open.
            if (mDbe==null) {
                dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
                dbe.open();
            } else {
                dbe=mDbe;
            }
            StringBuilder SQL_Statement =new StringBuilder();
            SQL_Statement.append(m_SQL_ShowAZ);
            SQL_Statement.append(m_aditionalAndSQL);
            ArrayList<String> args = new ArrayList<>();

            if (m_filtroCodigo.trim().length()>0) {
                SQL_Statement.append(" and Codigo like ? ");
                args.add("%"+m_filtroCodigo.trim()+"%");
            }
            if (m_filtroDescricao.trim().length()>0) {
                SQL_Statement.append(" and Mencao like ? ");
                args.add("%"+m_filtroDescricao.trim()+"%");
            }
            SQL_Statement.append(" Order by Mencao ");
            // Parameters follow the order of the filter placeholders; the letter query has no
            // other ?.
            Cursor cursor = dbe.Database().rawQuery(SQL_Statement.toString(),Funcoes.stringarray_ArrayList2Array(args));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row holds one distinct letter, in Mencao order.
                    _letras.add(cursor.getString(cursor.getColumnIndex("letra")));
                }
                cursor.close();
            }
            if (mDbe==null) {
                dbe.close();
            }
            return _letras;
        }

        @Override
        protected void onPostExecute(ArrayList<String> _letras) {

            // Letter buttons flow inside a vertical scroll view added to the page cleared in
            // onPreExecute. Sizes come from MainMod and depend on the screen size.
            EFlowLayout MyLayout = new EFlowLayout(m_ctx);
            VerticalScrollView SV = new VerticalScrollView(m_ctx);
            SV.addView(MyLayout);
            m_layout_pagina.addView(SV);
            for (String letra : _letras) {
                Button bt = new Button(m_ctx);

                if (m_bigscr) {
                    bt.setHeight(MainMod.BAZ_HeightBig);
                    bt.setWidth(MainMod.BAZ_WidthBig);
                    bt.setText(letra);
                    bt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                } else {
                    bt.setHeight(MainMod.BAZ_Height);
                    bt.setWidth(MainMod.BAZ_Width);
                    bt.setText(letra);
                }
                bt.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Button x = (Button)v;
                        new ShowAAZZ().execute(x.getText().toString());
                    }
                });

                MyLayout.addView(bt);
            }
            // The dialog becomes visible here, and the progress dialog is dismissed once the grid
            // is built.
            m_dialog.show();
            m_progress_dialog.dismiss();
            super.onPostExecute(_letras);
        }
    }

    /**
     * Prefix screen. It reuses the dialog built by ShowAZ without calling PrepareDialog, replaces
     * only the page contents, and lists the three-character prefixes under the chosen letter.
     */
    private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            m_progress_dialog.show();
            // Mostra an grelha as letras relativas ao campo descrição
            m_show="AAZZ";
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
            } else {
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
            }
            butBack.setVisibility(View.VISIBLE);
            // Back returns to the first-letter grid.
            butBack.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    new ShowAZ().execute();
                }
            });

            // Limpamos a página dos objectos nela colocados antes
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(String... av_letras) {
            ArrayList<String> _letras=new ArrayList<>();
            DB_Empresa dbe;
            if (mDbe==null) {
                dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
                dbe.open();
            } else {
                dbe=mDbe;
            }
            StringBuilder SQL_Statement = new StringBuilder();
            SQL_Statement.append(m_SQL_ShowAAZZ);
            SQL_Statement.append(m_aditionalAndSQL);

            ArrayList<String> whereArgs = new ArrayList<>();
            // The letter pattern is added first because its ? sits inside m_SQL_ShowAAZZ, before
            // the filter placeholders appended below. For letter "A" it binds "A%".
            whereArgs.add(av_letras[0]+"%");
            if (m_filtroCodigo.trim().length()>0) {
                SQL_Statement.append(" and Codigo like ? ");
                whereArgs.add("%"+m_filtroCodigo.trim()+"%");
            }
            if (m_filtroDescricao.trim().length()>0) {
                SQL_Statement.append(" and Mencao like ? ");
                whereArgs.add("%"+m_filtroDescricao.trim()+"%");
            }
            SQL_Statement.append(" Order by Mencao ");

            // The chosen letter itself comes first in the grid, so choosing it lists every Mencao
            // starting with that letter. With "A" the grid could read "A", "ACT", "ART", and
            // picking "ART" runs ShowLista("ART").
            _letras.add(av_letras[0]);
            Cursor cursor = dbe.Database().rawQuery(SQL_Statement.toString(),Funcoes.stringarray_ArrayList2Array(whereArgs));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    _letras.add(cursor.getString(cursor.getColumnIndex("letra")));
                }
                cursor.close();
            }
            if (mDbe==null) {
                dbe.close();
            }
            return _letras;
        }
        @Override
        protected void onPostExecute(ArrayList<String> _letras) {
            ScrollView SV = new ScrollView(m_ctx);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            SV.setLayoutParams(param);
            m_layout_pagina.addView(SV);
            EFlowLayout MyLayout = new EFlowLayout(m_ctx);
            MyLayout.setVerticalScrollBarEnabled(true);
            SV.addView(MyLayout);

            for (String letra : _letras) {
                Button bt = new Button(m_ctx);
                if (m_bigscr) {
                    bt.setHeight(MainMod.BAZ_HeightBig);
                    bt.setWidth(MainMod.BAZ_WidthBig);
                    bt.setText(letra);
                    bt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                } else {
                    bt.setHeight(MainMod.BAZ_Height);
                    bt.setWidth(MainMod.BAZ_Width);
                    bt.setText(letra);
                }
                // Each button runs ShowLista with its text as a prefix, and ShowLista compares as
                // many leading characters as the text has.
                bt.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Button x = (Button)v;
                        new ShowLista().execute(x.getText().toString());
                    }
                });

                MyLayout.addView(bt);
            }
            // The dialog is already showing from ShowAZ, so only the progress dialog is dismissed.
            m_progress_dialog.dismiss();
            super.onPostExecute(_letras);
        }
    }

    /**
     * True when either trimmed filter is non-empty; used only to choose the funnel icon.
     */
    private boolean TemFiltros() {
        return (m_filtroCodigo.trim().length()+m_filtroDescricao.trim().length())>0;
    }
}
