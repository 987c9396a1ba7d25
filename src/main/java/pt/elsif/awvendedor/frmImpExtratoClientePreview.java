/*
 * Shows a customer's account statement for a date range, with totals and a per-document
 * drill-down, and lets the user print it. GetBaseIntent packs the customer and seller codes,
 * dates, an extra SQL filter and a flag into extras. onCreate reads them, builds the statement
 * grid and starts LoadExtrato, which fills the grid in the background from the company database.
 * Long-pressing a document row opens a dialog whose product lines LoadListaProdutos fetches using
 * the hidden raw-date column. The print button either builds a PDF and hands it to another app or
 * prints over Bluetooth, passing both the same parameters the grid was built from.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpExtratoClientePreview extends Activity {

    /**
     * Loaded in onCreate from the "cliente" extra; onCreate, the print paths and LoadExtrato read
     * its Codigo without a null check, so callers must always supply that extra.
     */
    CTabClientes m_cliente;

    /**
     * A blank Codigo here means LoadExtrato adds no seller filter, so movements from every seller
     * are listed.
     */
    CTabVendedor m_vendedor;
    CTabUtilizador m_utilizador;
    /**
     * Chosen once in onCreate; on big displays it switches grid columns to weighted widths and
     * shrinks the detail dialog to 70% by 90% of the window.
     */
    private boolean bigscr=false;



    ListViewManager m_lvwTabela;
    TextView m_txtCodigo, m_txtDataIni,m_txtDataFim;
    TextView m_txtNome;
    EButton butImprimir,butFechar;

    Context m_ctx;
    ProgressDialog m_dialog;

    /**
     * Progress dialog shown when printing starts; the print listeners dismiss it, or
     * TostaBluetooth receives it when Bluetooth is off.
     */
    ProgressDialog m_dlg;

    /**
     * Kept in their raw stored form because the SQL compares them directly; they are only
     * reformatted with string_gData for display.
     */
    String m_dataini="",m_datafim="";
    /**
     * Appended verbatim right after a WHERE condition, so it must be empty or begin with a
     * conjunction such as " and ..."; it is also passed to the opening-balance calculation and to
     * both printers so all three agree.
     */
    String m_sqlvendaspronto="";
    /**
     * When true, LoadExtrato adds a "Saldo do Período" row holding only the movement inside the
     * date range.
     */
    boolean m_impsaldoperiodo=false;

    /**
     * The extra keys written here are the exact keys onCreate looks for; customer and seller
     * travel as codes and are reloaded from the database on the other side.
     */
    public static Intent GetBaseIntent(Context context, CTabUtilizador tabUtilizador, String cliente,String vendedor, String dataini,String datafim,String sqlvendaspronto,boolean impsaldoperiodo)
    {
        Intent out_intent = new Intent(context, frmImpExtratoClientePreview.class);
        Bundle extras = new Bundle();
        extras.putSerializable("utilizador", tabUtilizador);
        extras.putString("cliente", cliente);
        extras.putString("vendedor", vendedor);
        extras.putString("dataini", dataini);
        extras.putString("datafim", datafim);
        extras.putString("vendaspronto", sqlvendaspronto);
        extras.putBoolean("impsaldoperiodo", impsaldoperiodo);
        out_intent.putExtras(extras);
        return out_intent;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        m_ctx =this;
        setTitle("Extrato de Conta");

        bigscr=Funcoes.boolean_IsBigDisplay();
        if (bigscr) setContentView(R.layout.frm_imp_extratocli_preview_tab);
        else setContentView(R.layout.frm_imp_extratocli_preview_tab);



        Intent intent=getIntent();
        Bundle extras=intent.getExtras();
        // Every extra is optional here; a missing date stays "" and a missing seller leaves
        // m_vendedor null.
        if (extras != null)
        {
            if (extras.containsKey("utilizador")) {
                m_utilizador = (CTabUtilizador) extras.getSerializable("utilizador");
            }
            if (extras.containsKey("cliente")) {
                m_cliente = new CTabClientes();
                m_cliente.LoadDB(m_ctx, extras.getString("cliente"));
            }
            if (extras.containsKey("vendedor")) {
                m_vendedor = new CTabVendedor();
                m_vendedor.LoadDB(m_ctx, extras.getString("vendedor"));
            }
            if (extras.containsKey("dataini"))
            {
                m_dataini=extras.getString("dataini");
            }
            if (extras.containsKey("datafim"))
            {
                m_datafim=extras.getString("datafim");
            }
            if (extras.containsKey("vendaspronto"))
                m_sqlvendaspronto=extras.getString("vendaspronto");
            if (extras.containsKey("impsaldoperiodo"))
            {
                m_impsaldoperiodo=extras.getBoolean("impsaldoperiodo");
            }
        }


        m_txtDataIni= (TextView) findViewById(R.id.frmExtratoCli_Preview_txtDataIni);
        m_txtDataIni.setText(Funcoes.string_gData(m_dataini));
        m_txtDataFim= (TextView) findViewById(R.id.frmExtratoCli_Preview_txtDataFim);
        m_txtDataFim.setText(Funcoes.string_gData(m_datafim));
        m_txtCodigo= (TextView) findViewById(R.id.frmExtratoCli_Preview_txtCodigo);
        // Needs m_cliente, which exists only if the "cliente" extra was present.
        m_txtCodigo.setText(m_cliente.Codigo);
        m_txtNome= (TextView) findViewById(R.id.frmExtratoCli_Preview_txtNome);
        m_txtNome.setText(m_cliente.Descricao);

        butImprimir = (EButton) findViewById(R.id.frmImpExtratoclipreview_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Shown before choosing the print path, so every path below must end up dismissing
                // it.
                m_dlg= ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor", true);

                // The configured printer model decides between PDF output and a Bluetooth printer.
                if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument)
                {
                    ImprimePDF inst_impdocs=new ImprimePDF(m_ctx,m_dlg);
                    inst_impdocs.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String strStatus, String in_CaminhoDoDocPDF) {

                            m_dlg.dismiss();

                            // An empty status means success; any text is an error message shown to
                            // the user, and the PDF is sent only on success.
                            if(strStatus.trim().length()>0)
                            {
                                VibraSounds.Play_Fail(m_ctx);
                                new Alert(m_ctx).ShowInfoAlert("Atenção", strStatus, "OK");
                                return;
                            }
                            else
                            {
                                String appID="com.happy2print.premium";
                                // Hands the generated PDF path to an external app, identified by
                                // its package ID, which does the actual printing.
                                Funcoes.void_SendPDF2App((Activity) m_ctx,appID,in_CaminhoDoDocPDF);
                                return;
                            }

                        }
                    });
                    inst_impdocs.ImprimeExtrato(m_cliente.Codigo,m_vendedor.Codigo,m_dataini,m_datafim,m_impsaldoperiodo,m_sqlvendaspronto);

                }
                else
                {
                    // Printing goes ahead only if Bluetooth is on; otherwise TostaBluetooth gets
                    // the open progress dialog.
                    if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx))
                    {
                        ImprimeDocs inst_impdocs=new ImprimeDocs(m_ctx,m_dlg);
                        inst_impdocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                            @Override
                            public void onImprimiu(String strStatus) {

                                m_dlg.dismiss();

                                // Only failures are reported; on success the dialog is simply
                                // dismissed.
                                if(strStatus.trim().length()>0)
                                {
                                    VibraSounds.Play_Fail(m_ctx);
                                    new Alert(m_ctx).ShowInfoAlert("Atenção", strStatus, "OK");
                                }
                            }
                        });
                        inst_impdocs.ImprimeExtrato(m_cliente.Codigo,m_vendedor.Codigo,m_dataini,m_datafim,m_impsaldoperiodo,m_sqlvendaspronto);
                    }
                    else
                    {
                        Funcoes.TostaBluetooth(m_ctx,m_dlg);
                    }


                }




            }
        });

        butFechar = (EButton) findViewById(R.id.frmImpExtratoclipreview_butCancelar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

        // Columns are addressed by their first constructor argument; LoadExtrato and the
        // long-click handler read and write cells by these exact names.
        m_lvwTabela=(ListViewManager)findViewById(R.id.frmExtratoCli_Preview_lvwTabela);

        m_lvwTabela._setTextSize(16);
        m_lvwTabela._setRowHeight(50);
        m_lvwTabela._setCabHeight(50);
        m_lvwTabela._setPermanentSelector(false);



        ListViewColumn Column1 = new ListViewColumn("Data","Data",130,0,0,"",0);
        // Weights apply only on big displays; small displays keep the fixed widths given in the
        // constructor.
        if (bigscr) Column1.fieldWeigth=1.3f;
        Column1.paddingLeft=10;
        m_lvwTabela._addColumn(Column1);

        ListViewColumn Column12 = new ListViewColumn("Tipo","Tipo Doc.",120,0,0,"",0);
        if (bigscr) Column12.fieldWeigth=1.3f;
        m_lvwTabela._addColumn(Column12);

        ListViewColumn Column13 = new ListViewColumn("Numero","Número",100,0,0,"",0);
        if (bigscr) Column13.fieldWeigth=1f;
        m_lvwTabela._addColumn(Column13);

        ListViewColumn Column5 =new ListViewColumn("Observacoes","Observações",150,0,0,"",0);
        if (bigscr) Column5.fieldWeigth=1.4f;
        m_lvwTabela._addColumn(Column5);

        // Amount columns are built with the same CasaDec setting that LoadExtrato uses when
        // rounding, so displayed and computed values agree.
        ListViewColumn Column6 =new ListViewColumn("Debito","Débito",110,1,2,"",MainMod.config_ParamGeral.CasaDec);
        if (bigscr) Column6.fieldWeigth=1.5f;
        m_lvwTabela._addColumn(Column6);

        ListViewColumn Column7 =new ListViewColumn("Credito","Crédito",110,1,2,"",MainMod.config_ParamGeral.CasaDec);
        if (bigscr) Column7.fieldWeigth=1.5f;
        m_lvwTabela._addColumn(Column7);

        // Hidden column holding the raw date, used to look up the document year
        ListViewColumn Column77 =new ListViewColumn("DataH","DataH",0,0,0,"",0, true);
        if (bigscr) Column77.fieldWeigth=1.3f;
        Column77.paddingLeft=10;
        m_lvwTabela._addColumn(Column77);


        ListViewColumn Column8 =new ListViewColumn("Saldo","Saldo",150,1,2,"",MainMod.config_ParamGeral.CasaDec);
        if (bigscr) Column8.fieldWeigth=1.5f;
        Column8.paddingRight=10;
        m_lvwTabela._addColumn(Column8);


        m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
        // Sorting is off, so rows keep the order the task adds them: opening balance, movements,
        // then closing rows, which the running Saldo column depends on.
        m_lvwTabela._setSorted(false);
        m_lvwTabela._setSortkey("Data");
        m_lvwTabela._setFieldForRecordID("NumRegisto");


        m_lvwTabela.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {
            @Override
            public void onListLongClick(int position, long recID) {

                // Summary rows set only Observacoes and amounts, never Tipo, Numero or Data.
                String tipo=m_lvwTabela._getStringColumnValue(position,"Tipo");
                String numero=m_lvwTabela._getStringColumnValue(position,"Numero");
                String data=m_lvwTabela._getStringColumnValue(position,"Data");
                double valor1d=m_lvwTabela._getDoubleColumnValue(position,"Debito");
                double valor1c=m_lvwTabela._getDoubleColumnValue(position,"Credito");
                String valor="";
                // Shows whichever side carries the amount: debit if nonzero, else credit. For
                // example, Debito 0 and Credito 25.5 gives 25.5; an "S" row has both equal, so its
                // debit is shown.
                if (valor1d!=0.0) valor=Funcoes.string_FDNum(valor1d,MainMod.config_ParamGeral.CasaDec);
                else valor=Funcoes.string_FDNum(valor1c,MainMod.config_ParamGeral.CasaDec);

                boolean pTipo=true;
                boolean pNumero=true;
                boolean pData=true;

                pTipo=tipo.trim().length()>0;
                pNumero=numero.trim().length()>0;
                pData=data.trim().length()>0;

                // The detail dialog opens only when type, number and date are all non-blank; the
                // non-short-circuit & gives the same result as && here.
                if(pTipo&pNumero&pData)
                {

                    final Dialog dlg = new Dialog(m_ctx);
                    dlg.setTitle("Documento Discriminado");
                    dlg.setContentView(R.layout.frm_imp_extratocli_preview_discriminado);

                    TextView textView = (TextView) dlg.findViewById(android.R.id.title);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                        textView.setTextSize(20);
                    }


                    TextView txtTipNumAno= (TextView) dlg.findViewById(R.id.frmImpExtratoCliDiscriminado_txtTipNumAno);
                    txtTipNumAno.setText(tipo+" Nº:"+numero+" de "+Funcoes.string_gData(data)+" com o valor de "+valor + "€");
                    txtTipNumAno.setTextSize(17);


                    Activity activity=(Activity)m_ctx;
                    Rect rectgle = new Rect();
                    Window window= activity.getWindow();
                    // Sizes the dialog from the activity's decor view. For a 1000×800 rectangle,
                    // big screens get 700 high by 720 wide, other screens 950 high by 800 wide.
                    window.getDecorView().getDrawingRect(rectgle);

                    WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();

                    if (bigscr) {
                        lp.height = (int) (rectgle.height() * 0.7f);
                        lp.width = (int) (rectgle.width() * 0.9f);
                    }
                    else
                    {
                        lp.height = (int) (rectgle.height() * 0.95f);
                        lp.width = (int) (rectgle.width() * 1f);
                    }

                    dlg.getWindow().setAttributes(lp);


                    ListViewManager lvwTabela=(ListViewManager)dlg.findViewById(R.id.frmImpExtratoCliDiscriminado_lvwTabela);

                    // Passes the hidden raw DataH rather than the formatted Data, because
                    // LoadListaProdutos takes the year from the first four characters of the raw
                    // value.
                    LoadListaProdutos(m_ctx,tipo,numero,m_lvwTabela._getStringColumnValue(position,"DataH"),lvwTabela);
                    lvwTabela._notifyAdapter();


                    EButton butFechar = (EButton) dlg.findViewById(R.id.frmImpExtratoCliDiscriminado_butFechar);
                    butFechar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_64, 0,0, 0);

                    butFechar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dlg.dismiss();
                        }
                    });

                    dlg.show();
                }
            }
        });

        // Started last so that every column exists before the task begins adding rows.
        LoadExtrato task=new LoadExtrato();
        task.execute();

        super.onCreate(savedInstanceState);
    }


    /**
     * Fills m_lvwTabela off the UI thread with cell writes that do not notify, then refreshes the
     * adapter once in onPostExecute on the UI thread.
     */
    private class LoadExtrato extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog dlg;

        @Override
        protected void onPreExecute() {

            dlg=new ProgressDialog(m_ctx);
            dlg.setMessage("Aguarde por Favor!");
            dlg.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {


            // Opening figures for the customer before the range: Saldo, plus accumulated credit CA
            // and debit DA, which seed the running totals below.
            SaldoAnt saldoant= FuncoesWEuroGest.CalcSaldoAnt(m_ctx,m_cliente.Codigo,m_dataini,m_datafim,m_sqlvendaspronto);

            // Placeholders are bound in list order: customer, start date, end date, then
            // optionally seller. Movements marked Afecta 'NA' or flagged SoParaAtrib are excluded,
            // with a NULL flag counted as 0. The left join keeps movements that have no TabTipoMov
            // row.
            StringBuilder query=new StringBuilder("Select MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, TabTipoMov.Descricao as TipoDesc " +
                    " from MovCliente " +
                    " Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo " +
                    " Where MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 ");

            // Goes after the fixed conditions but before the optional seller condition and ORDER
            // BY, so the clause stays well formed.
            query.append(m_sqlvendaspronto);


            ArrayList<String> listParams=new ArrayList<String>();
            listParams.add(m_cliente.Codigo);
            listParams.add(m_dataini);
            listParams.add(m_datafim);

            // A blank seller code adds no condition and no parameter, keeping placeholders and
            // values matched.
            if(m_vendedor.Codigo.trim().length()>0)
            {
                query.append(" and MovCliente.Vendedor=?");
                listParams.add(m_vendedor.Codigo);
            }

            // DataSys orders same-day documents by when they were recorded, so the running balance
            // follows entry order.
            query.append(" Order By MovCliente.Data, MovCliente.DataSys");


            DB_Empresa db_ent=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
            db_ent.open();


            Cursor cursor = db_ent.Database().rawQuery(query.toString(), Funcoes.stringarray_ArrayList2Array(listParams));
            if (cursor != null)
            {

                double credito=0.0f;
                double debito=0.0f;
                double saldo=0.0f;


                int nlinha=0;

                saldo= saldoant.Saldo;
                credito= saldoant.CA;
                debito= saldoant.DA;

                // The first row carries the opening balance with no date, type or number, which
                // also keeps it out of the long-click detail.
                nlinha=m_lvwTabela._addItem(0L, -1,false);
                m_lvwTabela._setColumnValue(nlinha,"Observacoes","Saldo Anterior",false);
                m_lvwTabela._setColumnValue(nlinha,"Debito",debito,false);
                m_lvwTabela._setColumnValue(nlinha,"Credito",credito,false);
                m_lvwTabela._setColumnValue(nlinha,"Saldo",saldo,false);


                while(cursor.moveToNext())
                {

                    nlinha=m_lvwTabela._addItem(0L,-1,false);
                    m_lvwTabela._setColumnValue(nlinha,"Data", Funcoes.string_gData(cursor.getString(cursor.getColumnIndex("Data"))),false);
                    m_lvwTabela._setColumnValue(nlinha,"DataH",cursor.getString(cursor.getColumnIndex("Data")),false);
                    String showtipo=cursor.getString(cursor.getColumnIndex("Tipo"))+" "+cursor.getString(cursor.getColumnIndex("TipoDesc"));
                    m_lvwTabela._setColumnValue(nlinha,"Tipo",showtipo,false);
                    m_lvwTabela._setColumnValue(nlinha,"Numero",cursor.getString(cursor.getColumnIndex("Numero")),false);
                    m_lvwTabela._setColumnValue(nlinha,"Observacoes",cursor.getString(cursor.getColumnIndex("ObservaExt")),false);

                    double total=cursor.getDouble(cursor.getColumnIndex("TotalDoc"));
                    // Rows with Estado "A" stay listed but count as zero in every total.
                    if (FuncoesDB.cs(cursor,"Estado").equals("A")) total=0.0f;


                    // The last character of Afecta gives the sign and the first chooses the
                    // column. "D+" with total 100 adds 100 to debit and saldo; "C+" with 40 adds
                    // 40 to credit and subtracts 40 from saldo; "S+" with 10 adds 10 to both
                    // sides, leaving saldo unchanged. Any other suffix yields 0.
                    String afecta=cursor.getString(cursor.getColumnIndex("Afecta"));
                    int sinal=0;
                    if (afecta.endsWith("+")) sinal=1;
                    else if (afecta.endsWith("-")) sinal=-1;

                    double valorsinal=0.0f;
                    valorsinal=sinal*total;


                    if (afecta.startsWith("D"))
                    {
                        debito=debito+valorsinal;
                        saldo=saldo+valorsinal;
                        m_lvwTabela._setColumnValue(nlinha,"Debito",valorsinal,false);
                    }
                    else if (afecta.startsWith("C"))
                    {
                        credito=credito+valorsinal;
                        saldo=saldo-valorsinal;
                        m_lvwTabela._setColumnValue(nlinha,"Credito",valorsinal,false);
                    }
                    else if (afecta.startsWith("S"))
                    {
                        debito=debito+valorsinal;
                        credito=credito+valorsinal;
                        m_lvwTabela._setColumnValue(nlinha,"Debito",valorsinal,false);
                        m_lvwTabela._setColumnValue(nlinha,"Credito",valorsinal,false);
                    }

                    // Only saldo is rounded per row so that each displayed running balance is
                    // exact to CasaDec; debit and credit are rounded once after the loop.
                    saldo= Funcoes.double_Arredonda(saldo, MainMod.config_ParamGeral.CasaDec);
                    m_lvwTabela._setColumnValue(nlinha,"Saldo",saldo,false);



                }

                credito= Funcoes.double_Arredonda(credito, MainMod.config_ParamGeral.CasaDec);
                debito= Funcoes.double_Arredonda(debito, MainMod.config_ParamGeral.CasaDec);
                saldo= Funcoes.double_Arredonda(saldo, MainMod.config_ParamGeral.CasaDec);

                // The closing row shows the accumulated totals, including the opening amounts.
                nlinha=m_lvwTabela._addItem(0L, -1,false);
                m_lvwTabela._setColumnValue(nlinha,"Observacoes","Saldo Final",false);
                m_lvwTabela._setColumnValue(nlinha,"Debito",debito,false);
                m_lvwTabela._setColumnValue(nlinha,"Credito",credito,false);
                m_lvwTabela._setColumnValue(nlinha,"Saldo",saldo,false);

                // Removes the opening accumulations to leave only in-period movement. With DA 500,
                // CA 300, debito 700 and credito 450, the row shows 200, 150 and a balance of 50.
                if (m_impsaldoperiodo)
                {
                    double a=debito-saldoant.DA;
                    a= Funcoes.double_Arredonda(a, MainMod.config_ParamGeral.CasaDec);
                    double b=credito-saldoant.CA;
                    b= Funcoes.double_Arredonda(b, MainMod.config_ParamGeral.CasaDec);
                    double c=debito-saldoant.DA-(credito-saldoant.CA);
                    c= Funcoes.double_Arredonda(c, MainMod.config_ParamGeral.CasaDec);
                    int nlinha2=m_lvwTabela._addItem(0L, -1,false);
                    m_lvwTabela._setColumnValue(nlinha2,"Observacoes","Saldo do Período",false);
                    m_lvwTabela._setColumnValue(nlinha2,"Debito",a,false);
                    m_lvwTabela._setColumnValue(nlinha2,"Credito",b,false);
                    m_lvwTabela._setColumnValue(nlinha2,"Saldo",c,false);
                }



                // The cursor is closed only when one was returned, but the database is closed in
                // either case below.
                cursor.close();
            }


            db_ent.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A single refresh after all rows are added, on the UI thread where adapter changes
            // belong.
            m_lvwTabela._notifyAdapter();

            dlg.dismiss();


            super.onPostExecute(aVoid);
        }
    }

    /**
     * Sets up the columns of a fresh list view inside the detail dialog, then adds one row per
     * MovProduto line of the chosen document, in DataSys order. It runs synchronously on the UI
     * thread each time a dialog opens.
     */
    private void LoadListaProdutos(Context ctx, String tipo, String numero, String ano, ListViewManager lvwTabela)
    {
        lvwTabela._setTextSize(16);
        lvwTabela._setRowHeight(50);
        lvwTabela._setCabHeight(50);
        lvwTabela._setPermanentSelector(false);


        ListViewColumn Column2 =new ListViewColumn("Codigo","Código",170,0,0,"",0);
        Column2.paddingLeft=10;
        lvwTabela._addColumn(Column2);


        ListViewColumn Column3 =new ListViewColumn("Descricao","Descrição",250,0,0,"",0);
        lvwTabela._addColumn(Column3);

        ListViewColumn Column4 =new ListViewColumn("QuantNormal","Qty",100,1,2,"",MainMod.config_ParamGeral.CasaDecQuant);
        lvwTabela._addColumn(Column4);

        ListViewColumn Column7 =new ListViewColumn("Preco","Preço",120,1,2,"",MainMod.config_ParamGeral.CasaDec);
        lvwTabela._addColumn(Column7);

        ListViewColumn Column8 =new ListViewColumn("TotalDesconto","Desconto",120,1,2,"",MainMod.config_ParamGeral.CasaDec);
        lvwTabela._addColumn(Column8);

        ListViewColumn Column9 =new ListViewColumn("ValorIva","IVA",120,1,2,"",MainMod.config_ParamGeral.CasaDec);
        lvwTabela._addColumn(Column9);

        ListViewColumn Column10 =new ListViewColumn("Total","Total",140,1,2,"",MainMod.config_ParamGeral.CasaDec);
        Column10.fillToEnd=false;
        Column10.paddingRight=10;
        lvwTabela._addColumn(Column10);


        DB_Empresa db_ent=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        db_ent.open();

        // Tipo arrives as "code description" from the statement grid, so its first three
        // characters are used as the type code. The first four characters of the raw date are
        // compared with Ano, which requires stored dates to start with the year.
        tipo=tipo.substring(0,3);
        ano=ano.substring(0,4);

        String query="Select Codigo,Descricao,QuantNormal,Preco,TotalDesconto,ValorIva,ValorIliq from MovProduto Where Tipo=? and Numero=? and Ano=? order by DataSys";

        Cursor cursor = db_ent.Database().rawQuery(query,new String[]{tipo,numero,ano});
        if (cursor != null)
        {

            int nlinha=0;
            while(cursor.moveToNext())
            {

                // Line total is net value minus discount plus VAT; for example 100 − 10 + 20.7
                // gives 110.7. Preco is shown but not used in this sum.
                double total=cursor.getDouble(cursor.getColumnIndex("ValorIliq"))-cursor.getDouble(cursor.getColumnIndex("TotalDesconto"))+cursor.getDouble(cursor.getColumnIndex("ValorIva"));



                nlinha=lvwTabela._addItem(0L,-1,false);
                lvwTabela._setColumnValue(nlinha,"Codigo",cursor.getString(cursor.getColumnIndex("Codigo")),false);
                lvwTabela._setColumnValue(nlinha,"Descricao",cursor.getString(cursor.getColumnIndex("Descricao")),false);
                lvwTabela._setColumnValue(nlinha,"QuantNormal",cursor.getDouble(cursor.getColumnIndex("QuantNormal")),false);
                lvwTabela._setColumnValue(nlinha,"Preco",cursor.getDouble(cursor.getColumnIndex("Preco")),false);
                lvwTabela._setColumnValue(nlinha,"TotalDesconto",cursor.getDouble(cursor.getColumnIndex("TotalDesconto")),false);
                lvwTabela._setColumnValue(nlinha,"ValorIva",cursor.getDouble(cursor.getColumnIndex("ValorIva")),false);
                lvwTabela._setColumnValue(nlinha,"Total",total,false);


            }


            cursor.close();
        }


        // The connection is closed even when no cursor was returned.
        db_ent.close();

    }

}
