/*
 * Lists a client's saved sales documents and lets the user reprint, annul or open a tobacco entry
 * screen for the one selected. Two filter pickers, one for client and one for movement type, each
 * start a fresh CarregaDocs run when they fire; that task builds the SQL text and its parameters
 * and gives them to the list manager, which loads the rows. The Print, Delete and Tobacco button
 * handlers all read the selected row's Tipo, Numero, Data and Estado columns from the list. A row
 * whose Estado is "A" is treated as annulled and refused by every action; a successful delete sets
 * that value on the row itself.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmFacturaCli_2Via extends Activity{

    Context m_ctx;
    ListViewManager m_lvwDocs;
    CTabPesqClientes m_cliente;
    CTabPesqTipoMov m_TipoMov;
    EButton butImprimir,butFechar;
    EButton butEliminar;
    EButton butTabaco;
    /**
     * Progress dialog shown while a reprint runs; the print helper receives it and the completion
     * callbacks dismiss it.
     */
    ProgressDialog m_pgDialog;

    /**
     * True when Funcoes reports a large display; it picks larger text and row sizes for the list.
     */
    boolean bigscr;

    /**
     * Builds the launch intent with an empty extras bundle, because this screen needs no start
     * arguments.
     */
    public static Intent GetBaseIntent(Context ctx)
    {
        Intent intent = new Intent(ctx, frmFacturaCli_2Via.class);
        Bundle b = new Bundle();
        intent.putExtras(b);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_ctx = this;

        setTitle("Emissão de 2ª Vias de Documentos");
        bigscr = Funcoes.boolean_IsBigDisplay();
        // A displaySize of 2 uses the compact layout; 0 and 1 both use the standard one.
        if(MainMod.displaySize==2)
            this.setContentView(R.layout.frmfacturacli_2via_peq);
        else if(MainMod.displaySize==0)
            this.setContentView(R.layout.frmfacturacli_2via);
        else if(MainMod.displaySize==1)
            this.setContentView(R.layout.frmfacturacli_2via);

        getIntent().getExtras();

        m_cliente = (CTabPesqClientes) findViewById(R.id.frmFacturaCli_2via_ctabCliente);
        // The client picker's initial text stands for "all clients", so until one is picked its
        // Codigo is blank and CarregaDocs adds no client filter.
        m_cliente._Init(m_ctx,true,false);
        m_cliente._SetInicialText("Todos os Clientes");

        m_TipoMov = (CTabPesqTipoMov) findViewById(R.id.frmFacturaCli_2via_ctabTipoMov);
        m_TipoMov._Init(m_ctx,false);
        m_TipoMov._setInicialText("Todos os Tipos de Movimento");
        // The movement-type picker's choices get the same restriction that CarregaDocs appends to
        // the document query when no type is selected.
        m_TipoMov._setAdditionalAndSQL(MainMod.config_ExportVendedores.sqlTiposMov("TabTipoMov","Codigo"));

        m_lvwDocs = (ListViewManager) findViewById(R.id.frmFacturaCli_2via_lvwLista);

        // Header height defaults to 50; large screens use text 20 and rows 50, others text 15 and
        // rows 40, and the compact display shrinks the header and rows to 30.
        m_lvwDocs._setCabHeight(50);
        if(bigscr)
        {
            m_lvwDocs._setTextSize(20);
            m_lvwDocs._setRowHeight(50);
        }
        else
        {
            m_lvwDocs._setTextSize(15);
            m_lvwDocs._setRowHeight(40);
            if(MainMod.displaySize==2)
            {
                m_lvwDocs._setCabHeight(30);
                m_lvwDocs._setRowHeight(30);
            }
        }

        ListViewColumn col = new ListViewColumn("Tipo","Tipo",150, 0, 0,"", 0);
        m_lvwDocs._addColumn(col);

        col = new ListViewColumn("TipoDesc","Tipo Descrição",250, 0, 0,"", 0);
        m_lvwDocs._addColumn(col);

        col = new ListViewColumn("Numero","Número",150, 0, 0,"", 0);
        m_lvwDocs._addColumn(col);

        col = new ListViewColumn("Data","Data",130, 0, 1,"", 0);
        m_lvwDocs._addColumn(col);

        col = new ListViewColumn("Codigo","Cliente",150, 0, 0,"", 0);
        m_lvwDocs._addColumn(col);

        col = new ListViewColumn("CliNome","Cliente Descrição",250, 0, 0,"", 0);
        m_lvwDocs._addColumn(col);

        // The total is shown with the company's configured number of decimal places (CasaDec).
        col = new ListViewColumn("TotalDoc","Total Doc.",160, 1, 2,"", MainMod.config_ParamGeral.CasaDec);
        m_lvwDocs._addColumn(col);

        // Estado gets zero width but stays in each row, since the buttons test it for "A" and the
        // delete callback writes to it.
        col = new ListViewColumn("Estado","Estado",0, 0, 0,"", 0);
        m_lvwDocs._addColumn(col);

        m_lvwDocs._setPermanentSelector(true);
        m_lvwDocs._setSorted(false);
        m_lvwDocs._setCheckBoxes(false);
        m_lvwDocs._setFieldForRecordID("Tipo");
        m_lvwDocs._setSortkey("Terceiro");
        // Tapping a row does nothing extra; the selector is permanent, so the buttons act on the
        // last selected row.
        m_lvwDocs.setOnListClickListener(new ListViewManager.onListClickListener() {
            @Override
            public void onListClick(int recordIndex, long id) {

            }
        });



        // Both pickers reload the list whenever a new value is chosen, so the two filters always
        // apply together.
        m_cliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
            @Override
            public void onClicou(CTabClientes conteudo) {
                new CarregaDocs().execute();
            }
        });

        m_TipoMov.setOnClicouListener(new CTabPesqTipoMov.onClicouListener() {
            @Override
            public void onClicou(CTabTipoMov conteudo) {
                new CarregaDocs().execute();
            }
        });


        butEliminar = (EButton) findViewById(R.id.frmFacturaCli_2via_butEliminar);
        butEliminar._setAutoResizeImgs(false);
        butEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting is refused outright when the vendor export config has EliFacturas set
                // to 0.
                if(MainMod.config_ExportVendedores.EliFacturas==0) {
                    new Alert(m_ctx).ShowInfoAlert("Eliminação de Documentos", "Não dispõe de permissões para eliminar documentos de faturação!", "Ok");
                }
                else  {
                    // The guards run in order: empty list, then no selection, then already
                    // annulled, each with a fail sound and a message.
                    if (m_lvwDocs._getRecordCount() <= 0) {
                        Alert alrt = new Alert(m_ctx);
                        VibraSounds.Play_Fail(m_ctx);
                        alrt.ShowInfoAlert("Atenção", "Não tem registos para eliminar", "OK");
                    } else if (m_lvwDocs._getSelectedRecordIndex() < 0) {
                        Alert alrt = new Alert(m_ctx);
                        VibraSounds.Play_Fail(m_ctx);
                        alrt.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para eliminar!", "OK");
                    } else {
                        if (m_lvwDocs._getStringColumnValue("Estado").equals("A")) {
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx).ShowInfoAlert("Atenção", "Este documento já foi anulado!", "OK");
                        } else {
                            // The index is captured now so the callback updates the row that was
                            // selected at click time, even if the user selects another row while
                            // the delete is still in progress.
                            final int position = m_lvwDocs._getSelectedRecordIndex();
                            String Tipo = m_lvwDocs._getStringColumnValue("Tipo");
                            String Numero = m_lvwDocs._getStringColumnValue("Numero");
                            // Only the first four characters of Data go to DelDoc; a Data value
                            // shorter than four characters would throw
                            // StringIndexOutOfBoundsException.
                            String Data = m_lvwDocs._getStringColumnValue("Data").substring(0, 4);

                            DelDoc dd = new DelDoc(m_ctx);
                            // The document is deleted under the "CL" prefix with a final argument
                            // of 0; the same Tipo, Numero and four-character Data triple is used
                            // by the print and tobacco actions.
                            dd.DeleteDoc("CL", Tipo, Numero, Data, 0);
                            dd.setOnDeleteCompletedListener(new DelDoc.onDeleteCompletedListener() {
                                @Override
                                public void onDeleteCompleted(boolean anulou, String tipo, String numero, String data) {
                                    // The row is not removed on success. Its Estado becomes "A",
                                    // which blocks further actions on it, and
                                    // PoeEliminadosAVermelho restyles just that row, keyed on the
                                    // Estado and TipoDesc columns.
                                    if (anulou) {
                                        m_lvwDocs._setColumnValue(position, "Estado", "A");
                                        MainMod.PoeEliminadosAVermelho(position,m_lvwDocs,"Estado","TipoDesc");
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        butFechar = (EButton) findViewById(R.id.frmFacturaCli_2via_butFechar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        butImprimir = (EButton) findViewById(R.id.frmFacturaCli_2via_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same guard order as Delete, but with no permission check; the only
                // print-specific gate is PodeImprimirDoc below.
                if(m_lvwDocs._getRecordCount()<=0)
                {
                    Alert alrt = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alrt.ShowInfoAlert("Atenção","Não tem registos para imprimir","OK");
                }
                else if(m_lvwDocs._getSelectedRecordIndex()<0)
                {
                    Alert alrt = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alrt.ShowInfoAlert("Atenção","Não selecionou nenhum registo para imprimir!","OK");
                }
                else {
                    if (m_lvwDocs._getStringColumnValue("Estado").equals("A")) {
                        VibraSounds.Play_Fail(m_ctx);
                        new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode imprimir documentos anulados!", "OK");
                    } else {
                        String Tipo = m_lvwDocs._getStringColumnValue("Tipo");
                        String Numero = m_lvwDocs._getStringColumnValue("Numero");
                        String Data = m_lvwDocs._getStringColumnValue("Data").substring(0, 4);

                        // MainMod.PodeImprimirDoc decides from the document type whether
                        // reprinting is allowed; when it returns false, no dialog is opened and
                        // nothing else happens here.
                        if(MainMod.PodeImprimirDoc(m_ctx,Tipo,true)) {
                            // The dialog opens before the printer branch, so every path below must
                            // close it: each listener calls dismiss, and the Bluetooth-off path
                            // passes it to TostaBluetooth.
                            m_pgDialog = ProgressDialog.show(m_ctx, "Imprimindo !", "", true);
                            // When the configured printer model is the PDF document mode,
                            // ImprimePDF builds a file; every other model prints over Bluetooth
                            // through ImprimeDocs.
                            if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
                                ImprimePDF impdf = new ImprimePDF(m_ctx, m_pgDialog);
                                impdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                                    @Override
                                    public void onImprimiu(String erro, String pdffilename) {
                                        m_pgDialog.dismiss();
                                        // A non-blank error string means the PDF was not produced,
                                        // so the error is shown; an empty string means pdffilename
                                        // is ready to send on.
                                        if (erro.trim().length() > 0) {
                                            VibraSounds.Play_Fail(m_ctx);
                                            new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "OK");
                                        } else {
                                            // The generated PDF file is passed to another app on
                                            // the device, named by its package, through
                                            // Funcoes.void_SendPDF2App.
                                            Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", pdffilename);
                                        }
                                    }
                                });
                                impdf.ImprimeFatura(Tipo, Numero, Data, 0, "", "", "");
                            } else {
                                // Bluetooth is checked before ImprimeDocs is created, so no print
                                // job starts while the adapter is off.
                                if(Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
                                    ImprimeDocs imp = new ImprimeDocs(m_ctx, m_pgDialog);
                                    imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                                        @Override
                                        public void onImprimiu(String erro) {
                                            // On the Bluetooth path the erro string is ignored;
                                            // the callback only closes the progress dialog.
                                            m_pgDialog.dismiss();
                                        }
                                    });
                                    imp.ImprimeFaturacao(Tipo, Numero, Data, 0, "", "", "");
                                }
                                else Funcoes.TostaBluetooth(m_ctx,m_pgDialog);
                            }
                        }
                    }
                }
            }
        });

        butTabaco= (EButton) findViewById(R.id.frmFacturaCli_2via_butTabaco);
        butTabaco._setAutoResizeImgs(false);
        butTabaco.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             if (m_lvwDocs._getRecordCount() <= 0) {
                                                 Alert alrt = new Alert(m_ctx);
                                                 VibraSounds.Play_Fail(m_ctx);
                                                 alrt.ShowInfoAlert("Atenção", "Não tem registos para continuar", "OK");
                                             } else if (m_lvwDocs._getSelectedRecordIndex() < 0) {
                                                 Alert alrt = new Alert(m_ctx);
                                                 VibraSounds.Play_Fail(m_ctx);
                                                 alrt.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para continuar!", "OK");
                                             } else {

                                                 if (m_lvwDocs._getStringColumnValue("Estado").equals("A")) {
                                                     VibraSounds.Play_Fail(m_ctx);
                                                     new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode continuar em documentos anulados!", "OK");
                                                 } else {
                                                     String Tipo = m_lvwDocs._getStringColumnValue("Tipo");
                                                     String Numero = m_lvwDocs._getStringColumnValue("Numero");
                                                     String Data = m_lvwDocs._getStringColumnValue("Data").substring(0, 4);

                                                     // Tobacco entry needs a tobacco-specific setup for
                                                     // the document's movement type; when LoadDB returns
                                                     // false for this Tipo, the user is told it is not
                                                     // configured.
                                                     CTabacoTabTipoMov tiposmov = new CTabacoTabTipoMov();
                                                     if (!tiposmov.LoadDB(m_ctx, Tipo)) {
                                                         VibraSounds.Play_Fail(m_ctx);
                                                         new Alert(m_ctx).ShowInfoAlert("Atenção", "O tipo de movimento selecionado não está configurado para lançamentos de tabaco!", "OK");
                                                     } else {
                                                         // The next screen opens only when CheckCliente
                                                         // accepts the document. It receives the document key
                                                         // plus the Evento1 and Evento2 values loaded by
                                                         // LoadDB, and is started for a result under the
                                                         // FRMTABACO request code.
                                                         if(tiposmov.CheckCliente(m_ctx,Tipo,Numero,Data)) {
                                                             Intent i = frmTabaco.GetBaseIntent(m_ctx, Tipo, Numero, Data, tiposmov.Evento1, tiposmov.Evento2);
                                                             startActivityForResult(i, MainMod.FRMTABACO);
                                                         }
                                                     }
                                                 }
                                             }
                                         }
                                     }
        );

        // The tobacco button is shown only when config_ActivaTabaco is non-zero.
        if(MainMod.config_ActivaTabaco==0)
        {
            butTabaco.setVisibility(View.GONE);
        }
        else butTabaco.setVisibility(View.VISIBLE);


        // Loads the list once on open, with both filters blank, so it shows every document the
        // query allows.
        new CarregaDocs().execute();

        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the filters on the UI thread, builds the SQL text and its parameter list off it, then
     * hands both to the list manager on the UI thread.
     */
    private class CarregaDocs extends AsyncTask<Void,Void,String> {
        String mcodcli = "";
        String mcodtipo = "";
        /**
         * Holds the values for the ? placeholders. It is filled in doInBackground and read in
         * onPostExecute, so their order must match the order in which the placeholders are
         * appended.
         */
        ArrayList<String> args;

        /**
         * The picker contents are read here because views must be accessed on the UI thread, not
         * in doInBackground.
         */
        @Override
        protected void onPreExecute() {
            this.mcodcli = m_cliente._getConteudo().Codigo;
            this.mcodtipo = m_TipoMov._getConteudo().Codigo;

            super.onPreExecute();
        }

        // Builds the query for documents not yet sent to the server, filtered by client and movement type
        @Override
        protected String doInBackground(Void... voids) {
            args= new ArrayList<String>();
            StringBuilder sql = new StringBuilder("Select ifnull(MovCliente.RegistoServer,0) as RegistoServer, MovCliente.NumRegisto, MovCliente.Tipo,MovCliente.Numero,MovCliente.Data,MovCliente.TotalDoc,MovCliente.Codigo, Clientes.descricao as CliNome, TabTipoMov.Descricao as TipoDesc, MovCliente.Estado  ");
            sql.append("from movcliente left outer join Clientes on Clientes.codigo=Movcliente.Codigo left outer join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo ");
            sql.append("Where MovCliente.NumRegisto>0 and IFNull(MovCliente.RegistoServer,0)=0 ");

            // A blank or whitespace-only code means no filter. For example, client "C1" with no
            // type gives one placeholder and args ["C1"].
            if(this.mcodcli.trim().length()>0) {
                sql.append(" and MovCliente.Codigo=?");
                args.add(this.mcodcli);
            }

            // Picking a type replaces the configured type restriction with an exact match. With no
            // type picked, the sqlTiposMov clause is appended as a SQL fragment and adds nothing
            // to args.
            if(this.mcodtipo.trim().length()>0) {
                sql.append(" and MovCliente.Tipo=?");
                args.add(this.mcodtipo);
            }
            else sql.append(MainMod.config_ExportVendedores.sqlTiposMov("MovCliente","Tipo"));

            // Sorting by type, number and date keeps each type's documents together in numeric
            // order, because _setSorted(false) leaves the list in query order.
            sql.append(" Order by MovCliente.Tipo,MovCliente.Numero, MovCliente.Data ");
            return sql.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // Database name, SQL text and parameters must all be set before _Load, since the list
            // runs the query itself.
            m_lvwDocs._setDbName(MainMod.DB_EmpresaName);
            m_lvwDocs._setSQLStatement(s);
            m_lvwDocs._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(args));
            m_lvwDocs._Load();
            // Once loading finishes, PoeEliminadosAVermelho is called with index -1 and the same
            // Estado and TipoDesc columns, which restyles the annulled rows across the whole
            // loaded list rather than a single row.
            m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int records) {
                    MainMod.PoeEliminadosAVermelho(-1,m_lvwDocs,"Estado","TipoDesc");
                }
            });

            super.onPostExecute(s);
        }
    }
}
