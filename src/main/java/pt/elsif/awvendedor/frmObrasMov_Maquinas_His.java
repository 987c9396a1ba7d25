/*
 * Lists, for the obra id passed in the "Id" extra, the TabMaquinas rows with RegistoLocal 1 and an
 * empty NumNota, and lets the user add, edit or delete them. onCreate picks a layout, sizes the
 * list, adds its seven columns and wires the add button and a long-click menu. CarregaLista reads
 * the table on a background thread and posts the outcome to the main looper. Add and edit open
 * frmObrasMov_Maquinas_Criar with request code FRMOBRASMOV_MAQ_CRIAR, and onActivityResult reloads
 * on RESULT_OK. Delete is refused while MaquinaEmUso finds the machine in ObrasServicos.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class frmObrasMov_Maquinas_His extends Activity {

    Context m_ctx;
    /**
     * Static, so it is shared by every instance of this activity. It is set in onStart and cleared
     * only in onDestroy, so it stays true while the activity is stopped but not destroyed.
     */
    private static boolean m_iswindowopen = false;

    ListViewManager m_lvwLista;
    ImageButton m_butAdicionar;

    boolean bigscr;

    /**
     * Obra id read from the intent. It filters NumObra in CarregaLista and is passed on to the
     * creation form.
     */
    private String m_id = "";

    /**
     * Row count of the last load. It is reset and counted on the worker thread and read in the
     * posted runnable, where zero opens the creation form.
     */
    private int totRegs = 0;

    public static boolean IsWindowOpen() {
        return m_iswindowopen;
    }

    /**
     * Builds the intent onCreate expects: the id goes under key "Id", which onCreate reads back
     * with getString.
     */
    public static Intent GetBaseIntent(Context ctx, String id ) {
        Intent intent;

        intent = new Intent(ctx, frmObrasMov_Maquinas_His.class);
        Bundle bd = new Bundle();
        bd.putString("Id", id);

        //anexar estruturas
        intent.putExtras(bd);

        return intent;
    }

    @Override
    protected void onStart() {
        m_iswindowopen = true;
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        m_iswindowopen = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        m_ctx = this;

        // Relies on the intent carrying extras, as GetBaseIntent builds them.
        m_id = getIntent().getExtras().getString("Id");

        setTitle("Histórico de Máquinas");
        bigscr = Funcoes.boolean_IsBigDisplay();

        {
            // Values 2, 0 and 1 of MainMod.displaySize pick the small, medium and large layouts.
            // The findViewById calls below need one of these layouts to be set.
            if (MainMod.displaySize == 2)
                setContentView(R.layout.frmobras_maquinas_his_peq);
            else
            if (MainMod.displaySize == 0)
                setContentView(R.layout.frmobras_maquinas_his_med);
            else
            if (MainMod.displaySize == 1)
                setContentView(R.layout.frmobras_maquinas_his_gra);
        }

        m_butAdicionar = findViewById(R.id.frmobras_maquinas_his_butAdicionar);
        m_butAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mode "N" with record 0 asks the creation form for a new entry in this obra. A
                // RESULT_OK reply reloads the list in onActivityResult.
                Intent intent = frmObrasMov_Maquinas_Criar.GetBaseIntent(m_ctx, "N", m_id,0);
                startActivityForResult(intent, MainMod.FRMOBRASMOV_MAQ_CRIAR);
            }
        });

        // ----------------- lista -------------------------
        m_lvwLista = findViewById(R.id.frmobras_maquinas_his_lvwLista);
        // Header height defaults to 50. Only a display that is not big and has displaySize 2 drops
        // the header and rows to 30.
        m_lvwLista._setCabHeight(50);
        if ( bigscr ) {
            m_lvwLista._setTextSize(20);
            m_lvwLista._setRowHeight(50);
        } else {
            m_lvwLista._setTextSize(15);
            m_lvwLista._setRowHeight(40);
            if (MainMod.displaySize == 2) {
                m_lvwLista._setCabHeight(30);
                m_lvwLista._setRowHeight(30);
            }
        }

        ListViewColumn col = new ListViewColumn("Codigo", "Código", 100, 0, 0, "", 0);
        m_lvwLista._addColumn(col);

        col = new ListViewColumn("Descricao", "Descrição", 300, 0, 0, "", 0);
        m_lvwLista._addColumn(col);

        col = new ListViewColumn("Marca", "Marca", 200, 0, 0, "", 0);
        m_lvwLista._addColumn(col);

        col = new ListViewColumn("Modelo", "Modelo", 200, 0, 0, "", 0);
        m_lvwLista._addColumn(col);

        col = new ListViewColumn("Motor", "NºSérie", 200, 0, 0, "", 0);
        m_lvwLista._addColumn(col);

        // NumRegisto and Codigo1 get width 0. NumRegisto keys edit and delete. Codigo1 always
        // holds the code, even when the Codigo column is left blank.
        col = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
        m_lvwLista._addColumn(col);

        col = new ListViewColumn("Codigo1", "", 0, 0, 0, "", 0);
        m_lvwLista._addColumn(col);

        m_lvwLista._setPermanentSelector(false);
        m_lvwLista._setSorted(false);
        m_lvwLista._setCheckBoxes(false);

        m_lvwLista.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {
            @Override
            public void onListLongClick(int itid, long id) {

                // Read when the long click happens and captured as final, because the dialog
                // callbacks that use it run later.
                final int numreg =
                        m_lvwLista._getIntColumnValue(itid,"NumRegisto");
                Alert alert = new Alert(m_ctx);
                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    @Override
                    public void RetAlert(Context ctx, int context, String retorno, String obs1, String obs2) {
                        // Only context 1 is acted on. retorno is compared to the keys "1" and "2"
                        // of the option string given to ShowSingleSelDialog below.
                        if (context == 1) {
                            if (retorno.equals("1")) {

                                // Mode "A" with the row's NumRegisto opens the same form on the
                                // existing record.
                                Intent intent = frmObrasMov_Maquinas_Criar.GetBaseIntent(m_ctx, "A", m_id,numreg);
                                startActivityForResult(intent, MainMod.FRMOBRASMOV_MAQ_CRIAR);

                            } else
                            if (retorno.equals("2")) {

                                // Uses Codigo1 rather than Codigo, since Codigo is filled only
                                // when CodigoIntroduzido is 1. The query runs synchronously on the
                                // main thread.
                                String idobra =
                                        MaquinaEmUso(m_lvwLista._getStringColumnValue(itid, "Codigo1"));

                                // Any non-blank obra id blocks the delete, and that id is shown to
                                // the user.
                                if (idobra.trim().length() > 0) {
                                    Alert info = new Alert(m_ctx);
                                    VibraSounds.Play_Fail( m_ctx );
                                    info.ShowInfoAlert("Atenção!", "Esta máquina está inserida na obra "+idobra+" e não pode ser eliminada!", "OK").show();
                                } else {

                                    Alert alert = new Alert(m_ctx);
                                    alert.Show2ButtonAlert("ELIMINAR LANÇAMENTO", "Confirma a eliminação do lançamento selecionado?", "Sim", "Não");
                                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                        @Override
                                        public void RetAlert(Context ctx, int context, String retorno, String obs1, String obs2) {

                                            // Context 1 from the yes/no alert leads to the delete.
                                            if (context == 1) {
                                                DB_Obras db = new DB_Obras(m_ctx, MainMod.DB_ObrasName);

                                                try {
                                                    db.open();
                                                    // setTransactionSuccessful is reached only if
                                                    // ExecSQL does not throw, so endTransaction commits
                                                    // or rolls back accordingly. The finally block
                                                    // closes the database either way, and an
                                                    // SQLException then reaches the catch below.
                                                    db.Database().beginTransaction();
                                                    try {
                                                        db.ExecSQL("delete from TabMaquinas where numregisto=" + numreg);
                                                        db.Database().setTransactionSuccessful();
                                                    } finally {
                                                        db.Database().endTransaction();

                                                        db.close();
                                                    }

                                                    // Reloads only after a successful delete. If that
                                                    // removed the last row, totRegs becomes 0 and
                                                    // CarregaLista opens the creation form.
                                                    CarregaLista();
                                                } catch (SQLException ex) {
                                                    VibraSounds.Play_Fail( m_ctx );
                                                    new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não foi possível eliminar o lançamento selecionado!", "OK").show();
                                                }

                                            }
                                        }
                                    });
                                }

                            }
                        }
                    }
                });

                alert.ShowSingleSelDialog("Opções", "Continuar", "Cancelar", "1:Editar Registo;2:Eliminar Registo;", "1");

            }
        });

        // Starts the first load. Rows appear when the posted runnable notifies the adapter.
        CarregaLista();
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the id of the first ObrasServicos row whose Maquina equals codigo, or "" when none
     * matches. It opens and closes its own DB_Obras connection.
     */
    private String MaquinaEmUso(String codigo) {
        String ret ="";

        DB_Obras db = new DB_Obras(m_ctx, MainMod.DB_ObrasName);

        db.open();

        Cursor c = db.Database().rawQuery(
                "Select id from ObrasServicos Where Maquina=? LIMIT 1",
                new String[]{codigo}
        );

        // A null cursor leaves ret as "", so the machine counts as not in use.
        if (c != null) {
            if ( c.moveToFirst() ) {
                ret = c.getString( c.getColumnIndex("id") );
            }
            c.close();
        }

        db.close();

        return ret;

    }


    /**
     * Clears the list on the calling thread, then fills it on a new single-thread executor and
     * reports back through a main-looper Handler.
     */
    private void CarregaLista() {

        final Handler handler = new Handler( Looper.getMainLooper() );
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        // The adapter is reset and emptied before the worker adds items. The adapter is notified
        // later, on the main thread.
        m_lvwLista._InitAdapter();
        m_lvwLista._clearRecords();

        executor.execute(new Runnable() {
            @Override
            public void run() {

                DB_Obras db = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
                Cursor temp = null;
                final boolean[] falhou = {false};

                try {

                    totRegs = 0;

                    db.open();

                    // Keeps rows where NumObra equals m_id, RegistoLocal (null read as 0) is 1,
                    // and NumNota is null or empty, ordered by NumRegisto. For example, NumNota
                    // null becomes '' with length 0 and is kept, while NumNota 'A1' is dropped.
                    temp = db.Database().rawQuery(
                            "Select * from TabMaquinas Where NumObra=? and ifnull(RegistoLocal,0)=1 and length(ifnull(NumNota,''))=0 Order by NumRegisto",
                            new String[]{m_id}
                    );

                    if (temp != null) {
                        String s = "";
                        while (temp.moveToNext()) {

                            int itm = m_lvwLista._addItem( false );
                            int colindex;
                            s = temp.getString( temp.getColumnIndex("Codigo") );
                            int cod = temp.getInt( temp.getColumnIndex("CodigoIntroduzido") );

                            // The visible code appears only when CodigoIntroduzido is 1. A row
                            // with 0 shows a blank Codigo but still fills Codigo1.
                            if ( cod == 1 ) {
                                m_lvwLista._setColumnValue(itm, "Codigo", s, false);
                            }

                            m_lvwLista._setColumnValue(itm, "Codigo1", s, false);

                            s = temp.getString( temp.getColumnIndex("Descricao")).trim();
                            m_lvwLista._setColumnValue(itm, "Descricao", s, false);

                            s = temp.getString( temp.getColumnIndex("Marca")).trim();
                            m_lvwLista._setColumnValue(itm, "Marca", s, false);

                            s = temp.getString( temp.getColumnIndex("Modelo")).trim();
                            m_lvwLista._setColumnValue(itm, "Modelo", s, false);

                            s = temp.getString( temp.getColumnIndex("Motor")).trim();
                            m_lvwLista._setColumnValue(itm, "Motor", s, false);

                            colindex = temp.getColumnIndex("NumRegisto");
                            int s1 = temp.getInt(colindex);
                            // Stored as an Integer so that _getIntColumnValue can read it back on
                            // a long click.
                            m_lvwLista._setColumnValue(itm, "NumRegisto", Integer.valueOf(s1), false);

                            totRegs++;

                        }

                        temp.close();
                    }

                } catch (SQLException ex) {

                    // A one-element array lets the worker set the flag while the posted runnable
                    // reads it through a final reference.
                    falhou[0] = true;

                } finally {
                    // Closes the cursor and the database whether or not the query threw.
                    if (temp != null) {
                        temp.close();
                    }
                    db.close();
                }

                // Alerts, activity starts and adapter notification must run on the main thread, so
                // they are posted there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the adapter is still notified, so the list is shown cleared,
                        // and then an alert explains the error.
                        if (falhou[0]) {
                            m_lvwLista._notifyAdapter();
                            VibraSounds.Play_Fail( m_ctx );
                            new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não foi possível carregar a lista de máquinas!", "OK").show();
                        } else
                        if (totRegs == 0) {

                            // With no matching rows, the creation form opens instead of an empty
                            // list. Returning RESULT_OK reloads, and this repeats until a row
                            // exists or the user leaves without RESULT_OK.
                            Intent intent = frmObrasMov_Maquinas_Criar.GetBaseIntent(m_ctx, "N", m_id,0);
                            startActivityForResult(intent, MainMod.FRMOBRASMOV_MAQ_CRIAR);
                        } else {
                            m_lvwLista._notifyAdapter();
                        }

                    }
                });

            }
        });
        // shutdown lets the task already queued finish and then ends the thread. Each call creates
        // its own executor.
        executor.shutdown();

    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the creation form reloads. A cancel leaves the list as it was.
        if (requestCode == MainMod.FRMOBRASMOV_MAQ_CRIAR) {
            if (resultCode == Activity.RESULT_OK) {
                CarregaLista();
            }
        }
    }

}
