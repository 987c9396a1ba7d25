/*
 * Shows the client table in a list and lets the user add, edit, search and reload it. onCreate
 * picks a layout by screen size, defines the list columns, database and base query, then loads the
 * list. Each button changes the statement or where-parameters of that same list and calls _Load
 * again. Adding and editing open frmClientes_Ins for a result. onActivityResult then either
 * refreshes the selected row or reloads everything and selects the last row, through the selLast
 * flag that the load-finished listener reads.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class frmClientes extends Activity {
    /**
     * Set once from Funcoes.boolean_IsBigDisplay; it chooses the tablet layout and the larger text
     * and row sizes.
     */
    private boolean bigscr = false;
    Context m_ctx;
    /**
     * Base query: each search appends one where clause to it, and Refresh restores it unchanged.
     * NumRegisto is selected although no column shows it, because the list uses it as the record
     * ID.
     */
    String m_SQL =
            "Select NumRegisto"
            + ",Codigo"
            + ",Descricao"
            + ",Contribuinte"
            + ",Telefone"
            + ",Telemovel"
            + ",Fax"
            + ",Email"
            + " from Clientes ";
    EButton butAdicionar;
    EButton butAlterar;
    EButton butRefresh;
    EButton butPesquisar;

    EButton butPCodigo;
    EButton butPDescricao;
    EButton butPContribuinte;

    EButton butPTelefone;
    EButton butPTelemovel;
    EButton butPFax;
    EButton butPEmail;

    EButton butPSite;
    EButton butPMorada;
    EButton butPLocal;
    EButton butPDescricaoAlternativa;

    /**
     * The search dialog and its widgets are rebuilt on every Pesquisar click, so these fields
     * refer only to the most recent dialog.
     */
    Dialog m_dialog_pesquisa;
    EditText txtPesquisa;
    EButton butPFechar;

    EButton butFechar;
    ListViewManager m_lvwTabela;
    /**
     * True only after frmClientes_Ins returns result code 1, so that the next load selects the
     * last row instead of the first.
     */
    boolean selLast = false;
    /**
     * Carries an empty extras bundle, since this screen reads no parameters.
     */
    public static Intent GetBaseIntent(Context context)
    {
        Intent intent = new Intent(context, frmClientes.class);
        Bundle params = new Bundle();
        intent.putExtras(params);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        m_ctx = this;
        setTitle("Ficha de Clientes");
        bigscr = Funcoes.boolean_IsBigDisplay();
        if (bigscr) setContentView(R.layout.frmclientes_tab);
        else setContentView(R.layout.frmclientes);

        getIntent().getExtras();
        butAdicionar = findViewById(R.id.frmclientes_butAdicionar);
        butAdicionar._setAutoResizeImgs(false);
        butAdicionar.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v)
            {
                // Mode "N" with an empty code asks frmClientes_Ins for a new client; the outcome
                // arrives in onActivityResult under FRMCLIENTES_INS.
                Intent intent = frmClientes_Ins.GetBaseIntent(m_ctx, "N","");
                startActivityForResult(intent, MainMod.FRMCLIENTES_INS);
            }
        });
        butAlterar = findViewById(R.id.frmclientes_butAlterar);
        butAlterar._setAutoResizeImgs(false);
        butAlterar.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v)
            {
                // Editing is allowed only when AcessoFichaCliente is exactly 1. Any other value
                // shows a denial alert and returns before the selection is read.
                if (MainMod.config_UtilConfGeral.AcessoFichaCliente != 1)
                {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alerta = new Alert(m_ctx);
                    alerta.ShowInfoAlert("Atenção", "Acesso negado à ficha de clientes!", "OK").show();
                    return;
                }
                // The Codigo of the selected row is sent with mode "A" so frmClientes_Ins opens
                // that client.
                int index = m_lvwTabela._getSelectedRecordIndex();
                String P_Codigo = m_lvwTabela._getStringColumnValue(index, "Codigo");
                Intent intent = frmClientes_Ins.GetBaseIntent(m_ctx, "A", P_Codigo);
                startActivityForResult(intent, MainMod.FRMCLIENTES_INS);
            }
        });
        butPesquisar = findViewById(R.id.frmclientes_butPesquisar);
        butPesquisar._setAutoResizeImgs(false);
        butPesquisar.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v)
            {
                // A fresh dialog on each click. Every field button below sets a where clause on
                // one column, binds the typed text wrapped in % wildcards, reloads the list and
                // closes the dialog.
                m_dialog_pesquisa = new Dialog(m_ctx);
                m_dialog_pesquisa.setTitle("Pesquisa de Registos");
                m_dialog_pesquisa.setContentView(R.layout.frmclientes_pesquisar_tab);
                txtPesquisa = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_txtPesquisa);

                butPCodigo = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butCodigo);
                butPCodigo.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        // Typing "91" gives the parameter "%91%", so any code containing 91
                        // matches. An empty box gives "%%", which matches every non-null value.
                        // The text is always bound to the ? placeholder rather than joined into
                        // the SQL.
                        m_lvwTabela._setSQLStatement(m_SQL + " where Codigo like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });

                butPDescricao = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butDescricao);
                butPDescricao.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Descricao like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPContribuinte = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butContribuinte);
                butPContribuinte.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Contribuinte like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPTelefone = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butTelefone);
                butPTelefone.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Telefone like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPTelemovel = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butTelemovel);
                butPTelemovel.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Telemovel like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPFax = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butFax);
                butPFax.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Fax like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                // Site, Morada and Local are filtered on even though m_SQL does not select them; a
                // where clause only needs them to be columns of Clientes.
                butPSite = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butSite);
                butPSite.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Site like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPEmail = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butEmail);
                butPEmail.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Email like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPMorada = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butMorada);
                butPMorada.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Morada like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPLocal = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butLocal);
                butPLocal.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where Local like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                butPDescricaoAlternativa = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butDescricaoAlternativa);
                butPDescricaoAlternativa.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_lvwTabela._setSQLStatement(m_SQL + " where DescricaoOutra like ? ");
                        String w_wpars[] = {""};
                        w_wpars[0] = "%" + txtPesquisa.getText().toString() + "%";
                        m_lvwTabela._setSQLWherePars(w_wpars);
                        m_lvwTabela._Load();
                        m_dialog_pesquisa.dismiss();
                    }
                });
                // This button only closes the dialog and leaves the current list query as it was.
                butPFechar = m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butFechar);
                butPFechar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_128, 0, 0, 0);
                butPFechar.setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v)
                    {
                        m_dialog_pesquisa.dismiss();
                    }
                });
                m_dialog_pesquisa.show();
            }
        });
        butRefresh = findViewById(R.id.frmclientes_butRefresh);
        butRefresh._setAutoResizeImgs(false);
        butRefresh.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v)
            {
                // Clears the last search's where-parameters as well as its statement, so both
                // return to the unfiltered state.
                m_lvwTabela._setSQLWherePars(null);
                m_lvwTabela._setSQLStatement(m_SQL);
                m_lvwTabela._Load();
            }
        });

        butFechar = findViewById(R.id.frmclientes_butFechar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v)
            {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });
        m_lvwTabela = findViewById(R.id.frmclientes_lvwTabela);
        m_lvwTabela._setCabHeight(50);

        // Big displays get text size 20 and row height 50; smaller ones get 12 and 35.
        if (bigscr) {
            m_lvwTabela._setTextSize(20);
            m_lvwTabela._setRowHeight(50);
        }
        else {
            m_lvwTabela._setTextSize(12);
            m_lvwTabela._setRowHeight(35);
        }

        // The first argument is the field name from m_SQL, the same name the Alterar handler
        // passes to _getStringColumnValue to read the code.
        m_lvwTabela._addColumn(new ListViewColumn("Codigo", "Código", 150, 0, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Descricao", "Descrição", 450, 0, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Contribuinte", "Contribuinte", 150, 0, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Telefone", "Telefone", 150, 0, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Telemovel", "Telemóvel", 150, 0, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Fax", "Fax", 150, 0, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Email", "Email", 150, 0, 0, "", 0));
        // Queries run against the company database, sorted by Codigo, with NumRegisto as the
        // record ID.
        m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
        m_lvwTabela._setSQLStatement(m_SQL);
        m_lvwTabela._setSorted(true);
        m_lvwTabela._setSortkey("Codigo");
        m_lvwTabela._setFieldForRecordID("NumRegisto");
        // After each load, selects the last row when selLast is set (for 12 records, index 11) and
        // the first row otherwise. An empty result selects nothing.
        m_lvwTabela.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {@Override
            public void onLoadFinished(int NumRecords)
            {

                if (NumRecords > 0)
                {
                    if (selLast) m_lvwTabela._setSelectedItemIndex( (NumRecords-1) );
                    else         m_lvwTabela._setSelectedItemIndex(0);
                }
            }
        });
        // Row clicks need no handling, because Alterar reads the current selection from the list
        // when pressed.
        m_lvwTabela.setOnListClickListener(new ListViewManager.onListClickListener() {@Override
            public void onListClick(int position, long id) { }
        });
        m_lvwTabela._Load();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reset on every result so that only a result code of 1 makes the next load select the
        // last row.
        selLast = false;
        if (requestCode == MainMod.FRMCLIENTES_INS)
        {
            // RESULT_OK re-reads just the currently selected row from the data source. Code 1,
            // which equals Activity.RESULT_FIRST_USER, reloads the whole list so the load listener
            // selects the final row. Any other code leaves the list untouched.
            if (resultCode == RESULT_OK) {
                m_lvwTabela._update1RecordFromDataSource(m_lvwTabela._getSelectedRecordIndex(), false);
            }
            else if (resultCode == 1)
            {
                selLast = true;
                m_lvwTabela._Load();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
