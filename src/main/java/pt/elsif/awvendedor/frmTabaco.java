/*
 * Records tobacco traceability reads (scanned codes) as rows of Tbc_Movimentos, either against a
 * sales document (Tipo/Numero/Ano passed in the intent) or on their own when those are empty.
 * Reads arrive either as USB serial bytes (UsbService → MyHandler → DataReceived) or as text typed
 * or wedged into the code box. Either way they are normalised by Retalha, put in m_txtCodigo, and
 * submitted by clicking m_butLancar. In document mode LoadDocDataSys loads the document date and
 * client, then LoadCombos fills the operator and installation selectors and reloads the list.
 * ValidaAntesProcessar checks collected against billed quantities, both before each insert and
 * before closing. LancaReg parses the read, resolves product and code through chained callbacks,
 * inserts the row and reloads the list, whose load callback locks the selectors once rows exist.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the shared screen state used by every handler and async task. The document key is
 * m_Tipo/m_Numero/m_Ano. m_evento selects which event's rows are listed and stored. m_docdatasys
 * and m_doccliente are filled by LoadDocDataSys on a background thread and read later by
 * LoadCombos and LancaReg.
 */
public class frmTabaco extends Activity
{
    Context                 m_ctx;
    boolean                 m_bigscr;
    ListViewManager         m_lvwTabela;
    ETextBox                m_txtCodigo;
    ProgressDialog          m_pgdialog;
    EButton                 m_butEliminar;
    EButton                 m_butFechar;
    EButton                 m_butVerCodigo;
    /**
     * Bound to the frm_tabaco_butVerCodigo view in onCreate. Both read paths, the serial data and
     * the editor Enter key, end with performClick on this button, so its click handler is the
     * single entry point for submitting a code.
     */
    EButton                 m_butLancar;
    EButton                 m_butPesqDoc;
    CheckBox                m_chkDocCorreccao;
    TextView                txtDocumento;
    TextView                lblCapDoc;

    /**
     * m_but1 switches the current event to m_Evento1 and m_but3 switches it to "ERP". Each one
     * reloads the selectors and the list for that event.
     */
    EButton                 m_but1;
    EButton                 m_but3;

    /**
     * Selector keys are stored as F_ID (installation) and EO_ID (operator) in each inserted row.
     * After the first insert they are locked, so all rows of a document share them.
     */
    Esel                    m_eselInst;
    Esel                    m_eselEO;

    /**
     * An empty document key means standalone mode. onCreate, the Fechar button and the Lancar
     * button test all three fields, while onBackPressed tests only m_Tipo.
     */
    String                  m_Tipo = "";
    String                  m_Numero = "";
    String                  m_Ano = "";
    /**
     * m_Evento1 is the event used from the start in document mode. When m_Evento2 is non-blank,
     * LancaReg stores it with ProcVend_Estado "P"; otherwise both columns are stored empty.
     */
    String                  m_Evento1 = "";
    String                  m_Evento2 = "";
    /**
     * Written into the DataSys column of every inserted row. It starts as the current date-time
     * and is replaced by the document's MovCliente.DataSys when LoadDocDataSys finds the document.
     */
    String                  m_docdatasys = "";
    /**
     * Client code of the document from MovCliente. While it is empty, LoadCombos builds selector
     * lists only from entries with an empty EO_Cliente.
     */
    String                  m_doccliente = "";

    /**
     * Fourth parameter of the list query and the Evento column of inserted rows. It starts as "",
     * so the list load set up in onCreate filters on Evento=''. It is then set for documents in
     * onCreate, or by m_but1/m_but3.
     */
    String                  m_evento = "";

    //region Scanner
    private UsbService usbService;
    private TextView display;
    private EditText editText;
    /**
     * Created in onCreate, before onResume binds the service, because onServiceConnected hands
     * this handler to the service.
     */
    private MyHandler mHandler;
    /**
     * Queue of pending codes. When the code box is blank, the Lancar click takes the first
     * non-blank entry and blanks its slot, so each entry is used once.
     */
    private String mCodigosRecolher[] = new String[0];
    //endregion


    //region OnBackPressed
    @Override
    public void onBackPressed()
    {
        // With no document type the normal back action runs. Otherwise the close-mode validation
        // decides: it finishes only when every tobacco product is fully collected, or when the
        // user confirms despite the shortfall.
        if (m_Tipo.trim().length() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            // Close mode (false) ignores the read, so the empty string only feeds the
            // CTabacoLeituras constructor, whose failure is swallowed.
            ValidaAntesProcessar mvalida = new ValidaAntesProcessar(false, "");
            mvalida.execute();
        }
    }
    //endregion

    //region Scanner Code
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            switch (arg1.getAction())
            {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                    Toast.makeText(arg0, "USB Ready", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                    Toast.makeText(arg0, "USB Permission not granted", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.NO_USB":
                    Toast.makeText(arg0, "No USB connected", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED":
                    Toast.makeText(arg0, "USB disconnected", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED":
                    Toast.makeText(arg0, "USB device not supported", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * On connect, passes mHandler to the service so that incoming serial data reaches DataReceived
     * through MyHandler message 0.
     */
    private final ServiceConnection usbConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            usbService = ((UsbService.UsbBinder) arg1).getService();
            usbService.setHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            usbService = null;
        }
    };

    /**
     * Read callback that hands raw serial bytes straight to DataReceived.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback()
    {
        @Override
        public void onReceivedData(byte[] data)
        {
            // Any exception from processing the read is dropped here, so it does not propagate
            // into the serial library's read path.
            try
            {
                DataReceived(data);
            }
            catch (Exception e)
            {

            }
        }
    };

    public StringBuilder Retalha(byte[] pdata)
    {
        StringBuilder mretorno = new StringBuilder();

        try
        {
            int count = pdata.length;
            char nchar;
            String prevchar = "";
            // Letters, digits, punctuation and both CR and LF pass through, so trailing line ends
            // survive this method and are stripped only by the editor path.
            String allowed_lastchars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\\|!\"#£$§%&/{([)]=}?'«»+*¨`´ºª~^<>;,:._-€\n\r";

            for (int i=0; i < count; i++)
            {
                nchar = (char) pdata[i];
                if (allowed_lastchars.contains(""+nchar))
                {
                    mretorno.append(nchar);
                    prevchar = "";
                }
                else
                {
                    // prevchar is "<|>" only while the last appended token was a marker. This
                    // stops consecutive rejected bytes from adding repeated markers.
                    if (!prevchar.equals("<|>")) mretorno.append("<|>");
                    prevchar = "<|>";
                }

            }
        }
        catch (Exception e)
        {

        }

        // The result always starts with a marker. Empty input yields just "<|>", and a null array
        // (whose NullPointerException is caught above) yields the same.
        if (!mretorno.toString().startsWith("<|>")) mretorno.insert(0,"<|>");

        return  mretorno;
    }

    /**
     * Entry point for serial reads delivered by MyHandler on the main thread. It normalises the
     * bytes, shows them in the code box (CR/LF kept) and submits them through the Lancar click. If
     * obj is not a byte array, the cast fails and only the "Input inválido" toast appears.
     */
    public void DataReceived(Object obj) {

        try
        {
            byte[] vbyte = (byte[]) obj;

            StringBuilder mparts = Retalha(vbyte);

            String mdata = mparts.toString();
            m_txtCodigo.setText(mdata);
            m_butLancar.performClick();
        }
        catch (Exception e)
        {
            Toast.makeText(m_ctx, "Input inválido", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only when MainMod.UsaScannerCom is 1: the receiver is registered first so status broadcasts
     * sent while the service starts are caught, and the service is then started if needed and
     * bound.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (MainMod.UsaScannerCom==1) {
            setFilters();  // Start listening notifications from UsbService
            startService(UsbService.class, usbConnection, null); // Start UsbService(if it was not started before) and Bind it
        }
    }

    @Override
    public void onPause()
    {
        // Undoes exactly what onResume did under the same flag, so receiver registration and
        // binding stay paired across pause/resume cycles.
        super.onPause();
        if (MainMod.UsaScannerCom==1) {
            unregisterReceiver(mUsbReceiver);
            unbindService(usbConnection);
        }
    }

    /**
     * Starts the service only while UsbService.SERVICE_CONNECTED is false, but always binds with
     * BIND_AUTO_CREATE so usbConnection receives the binder each time. Extras are copied as
     * strings; Bundle.getString returns null for non-string values. Here the caller passes null,
     * so the copy loop is skipped.
     */
    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {

        if (MainMod.UsaScannerCom==1) {
            if (!UsbService.SERVICE_CONNECTED) {
                Intent startService = new Intent(this, service);
                if (extras != null && !extras.isEmpty()) {
                    Set<String> keys = extras.keySet();
                    for (String key : keys) {
                        String extra = extras.getString(key);
                        startService.putExtra(key, extra);
                    }
                }
                startService(startService);
            }
            Intent bindingIntent = new Intent(this, service);
            bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The five actions here match the cases in mUsbReceiver's switch.
     */
    private void setFilters() {
        if (MainMod.UsaScannerCom==1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
            filter.addAction("com.felhr.usbservice.NO_USB");
            filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
            filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
            filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
            try {
                // From API 33 the overload that takes an export flag is used with
                // RECEIVER_EXPORTED; older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    this.registerReceiver(mUsbReceiver, filter);
                }
            } catch (Exception e) {
                // A registration failure is only logged and does not stop the service from
                // starting.
                Log.e("Register Receiver", e.getMessage(), e);
            }
        }
    }

    /**
     * Generates an intent which can be used to access this form/dialog
     * @param pctx Context
     * @return Returns the intent to pass to startActivityForResult
     */
    public static Intent GetBaseIntent(Context pctx, String ptipo, String pnumero, String pano, String pEvento1, String pEvento2)
    {
        // The extra keys must match those read back in onCreate. Passing an empty Tipo opens
        // standalone mode, where no document is loaded and only the return-event button is shown.
        Intent mRetorno = new Intent(pctx, frmTabaco.class);
        Bundle mextras = new Bundle();

        mextras.putString("Tipo",ptipo);
        mextras.putString("Numero",pnumero);
        mextras.putString("Ano",pano);

        mextras.putString("Evento1",pEvento1);
        mextras.putString("Evento2",pEvento2);

        mRetorno.putExtras(mextras);

        return mRetorno;
    }
    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_bigscr = Funcoes.boolean_IsBigDisplay();
        // Must exist before onResume runs, since the service connection hands it to UsbService.
        mHandler = new MyHandler(this);

        // MainMod.displaySize picks one of three layouts: 2, 0 or 1.
        if (MainMod.displaySize==2 )
        {
            setContentView(R.layout.frm_tabaco_peq);
        }
        else

        if (MainMod.displaySize==0 ) setContentView(R.layout.frm_tabaco);
        else if (MainMod.displaySize==1) setContentView(R.layout.frm_tabaco_tab);

        m_ctx = this;

        // Requires the intent to carry an extras bundle, as GetBaseIntent builds. Keys that are
        // absent leave the fields at their empty-string defaults.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("Tipo"))     m_Tipo       = extras.getString("Tipo");
        if (extras.containsKey("Numero"))   m_Numero     = extras.getString("Numero");
        if (extras.containsKey("Ano"))      m_Ano        = extras.getString("Ano");

        if (extras.containsKey("Evento1"))   m_Evento1    = extras.getString("Evento1");
        if (extras.containsKey("Evento2"))   m_Evento2    = extras.getString("Evento2");

        lblCapDoc =         (TextView) findViewById(R.id.frm_tabaco_lblCapDocumento);
        txtDocumento =      (TextView) findViewById(R.id.frm_tabaco_txtDocumento);
        txtDocumento.setText("");

        m_txtCodigo =       (ETextBox) findViewById(R.id.frm_tabaco_txtCodigo);
        // Any touch on the code box clears it, so a new scan or entry never appends to the
        // previous code. Returning false lets normal focus and cursor handling continue.
        m_txtCodigo.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                m_txtCodigo.setText("");
                return false;
            }
        });
        // Returning false leaves the long click unconsumed after the keyboard is shown.
        m_txtCodigo.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                Funcoes.void_MostraTeclado(m_ctx, m_txtCodigo);
                return  false;
            }
        });

        m_txtCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent event)
            {
                // Reacts only to a real key-down event, such as the Enter sent by a keyboard-wedge
                // scanner. Soft-keyboard editor actions with a null event fall through and return
                // false.
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    try
                    {
                        // Re-encoding as UTF-8 lets typed text go through the same Retalha filter
                        // as serial bytes; each non-ASCII character becomes bytes of 0x80 or above
                        // and so one marker.
                        final byte[] data = m_txtCodigo.getText().toString().getBytes("UTF-8");

                        StringBuilder mparts = Retalha(data);

                        // Strips CR and LF that Retalha keeps. For example, "AB\n" becomes "<|>AB"
                        // before it is submitted.
                        String mdata = mparts.toString().replace("\r","").replace("\n","");
                        m_txtCodigo.setText(mdata);
                        m_butLancar.performClick();
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    // Consuming the key-down stops the Enter from also reaching the text box.
                    return true;
                }
                return false;
            }
        });


        m_chkDocCorreccao =  (CheckBox) findViewById(R.id.frm_tabaco_chkDocCorreccao);
        // Returning focus to the code box after every selector or checkbox change keeps the screen
        // ready for the next scan.
        m_chkDocCorreccao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_txtCodigo.requestFocus();
            }
        });


        m_but1 = (EButton) findViewById(R.id.frm_tabaco_butOpcao1);
        m_but3 = (EButton) findViewById(R.id.frm_tabaco_butOpcao3);
        m_eselEO =          (Esel) findViewById(R.id.frm_tabaco_eselEO);
        m_eselEO._setTextSize(18f);
        m_eselEO.setOnClicouListener(new Esel.onClicouListener()
        {
            @Override
            public void onClicou(Esel.Record pregisto)
            {
                m_txtCodigo.requestFocus();
            }
        });
        m_eselInst =        (Esel) findViewById(R.id.frm_tabaco_eselInst);
        m_eselInst._setTextSize(18f);
        m_eselInst.setOnClicouListener(new Esel.onClicouListener()
        {
            @Override
            public void onClicou(Esel.Record pregisto)
            {
                m_txtCodigo.requestFocus();
            }
        });

        m_butEliminar =     (EButton) findViewById(R.id.frm_tabaco_butEliminar);
        m_butFechar =       (EButton) findViewById(R.id.frm_tabaco_butFechar);
        m_butPesqDoc =      (EButton) findViewById(R.id.frm_tabaco_butPesqDoc);
        // This is the field the read paths click; it is bound to the butVerCodigo view.
        m_butLancar =       (EButton) findViewById(R.id.frm_tabaco_butVerCodigo);
        m_butLancar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_32, 0,0,0);

        m_lvwTabela =       (ListViewManager) findViewById(R.id.frm_tabaco_lvwTabela);

        m_lvwTabela._setTextSize(16);
        m_lvwTabela._setRowHeight(30);
        m_lvwTabela._setCabHeight(30);
        m_lvwTabela._setPermanentSelector(true);

        // Besides the visible columns, NumRegisto is the record ID and the delete key,
        // RegistoServer is checked when loading, and EO_ID/F_ID let setEsels copy the selector
        // keys from row 0.
        ListViewColumn mcolumn1 = new ListViewColumn("EAN","EAN",150,0,0,"",0);
        m_lvwTabela._addColumn(mcolumn1);
        ListViewColumn mcolumn2 = new ListViewColumn("NumSerie","N.Série",180,0,0,"",0);
        m_lvwTabela._addColumn(mcolumn2);
        ListViewColumn mcolumn3 = new ListViewColumn("Palete","Palete",170,0,0,"",0);
        m_lvwTabela._addColumn(mcolumn3);
        ListViewColumn mcolumn4 = new ListViewColumn("ProdutoWEuroGest","Produto",150,0,0,"",0);
        m_lvwTabela._addColumn(mcolumn4);
        ListViewColumn mcolumn6 = new ListViewColumn("ProdutoWEuroGestDescricao","Descrição",350,0,0,"",0);
        m_lvwTabela._addColumn(mcolumn6);
        ListViewColumn mcolumn8 = new ListViewColumn("NumRegisto","NR",0,0,4,"",0);
        m_lvwTabela._addColumn(mcolumn8);
        ListViewColumn mcolumn7 = new ListViewColumn("RegistoServer","RS",0,0,4,"",0);
        m_lvwTabela._addColumn(mcolumn7);

        ListViewColumn mcolumn_EO_ID = new ListViewColumn("EO_ID","",0,0,0,"",0);
        m_lvwTabela._addColumn(mcolumn_EO_ID);

        ListViewColumn mcolumn_F_ID = new ListViewColumn("F_ID","",0,0,0,"",0);
        m_lvwTabela._addColumn(mcolumn_F_ID);




        m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
        // The left outer join keeps reads whose product has no Produtos row; their description is
        // then null. Rows are limited to the document key and current event, in insertion order by
        // NumRegisto.
        m_lvwTabela._setSQLStatement("Select Tbc_Movimentos.*, Produtos.Descricao as ProdutoWEuroGestDescricao from Tbc_Movimentos Left Outer Join Produtos on Produtos.Codigo=Tbc_Movimentos.ProdutoWEuroGest " +
                                     "Where Tbc_Movimentos.Tipo=? and Tbc_Movimentos.Numero=? and Tbc_Movimentos.Ano=? and Tbc_Movimentos.Evento=? " +
                                     "Order By NumRegisto");
        // The array holds the values at this moment, with m_evento still "". Later event changes
        // take effect only because LoadCombos sets the parameters again before reloading.
        m_lvwTabela._setSQLWherePars( new String[]{m_Tipo,m_Numero,m_Ano,m_evento});


        m_lvwTabela._setSorted(false);
        m_lvwTabela._setSortkey("NumRegisto");


        m_lvwTabela._setFieldForRecordID("NumRegisto");
        // Runs after every list load. It first re-enables all inputs, then reapplies the locks
        // that the loaded rows require, so a reload after a delete that empties the list unlocks
        // the selectors again.
        m_lvwTabela.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener()
        {
            @Override
            public void onLoadFinished(int precCount)
            {
                m_butLancar.setEnabled(true);
                m_butEliminar.setEnabled(true);

                m_eselEO.setEnabled(true);
                m_eselInst.setEnabled(true);
                m_chkDocCorreccao.setEnabled(true);

                if (precCount>0)
                {
                    // Only the first row's RegistoServer is checked, and only in document mode. A
                    // value of 1 blocks both adding and deleting for this document.
                    if (m_Tipo.length()>0  &&  m_lvwTabela._getIntColumnValue(0, "RegistoServer")==1)
                    {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert malert = new Alert(m_ctx);
                        malert.ShowInfoAlert("Tabaco","Este documento já foi enviado para o Servidor, como tal não é possível fazer qualquer lançamento para o mesmo!", "OK");
                        m_butLancar.setEnabled(false);
                        m_butEliminar.setEnabled(false);
                    }

                    // Once any row exists, operator, installation and correction flag are fixed to
                    // what the existing rows hold.
                    m_eselEO.setEnabled(false);
                    m_eselInst.setEnabled(false);
                    m_chkDocCorreccao.setEnabled(false);

                    // Selects the last row, the newest by NumRegisto. For example, 5 rows select
                    // index 4.
                    m_lvwTabela._setSelectedItemIndex(precCount-1);
                    setEsels();
                }
                Funcoes.void_FechaTeclado(m_ctx,m_txtCodigo);
            }
        });


        //Fechar o formulário
        m_butFechar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Standalone mode (all three key fields empty) closes at once. A document is first
                // checked in close mode, which finishes only if collection is complete or the user
                // chooses to continue.
                if (m_Tipo.equals("")  && m_Numero.equals("") && m_Ano.equals(""))
                {
                    finish();
                }
                else
                {
                    ValidaAntesProcessar mvalida = new ValidaAntesProcessar(false, "");
                    mvalida.execute();
                }
            }
        });

        //Eliminar registo
        m_butEliminar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deleting needs at least one row and a selected row. Each failed precondition
                // beeps and shows an alert instead of the confirmation.
                if (m_lvwTabela._getRecordCount()==0)
                {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert malert = new Alert(m_ctx);
                    malert.ShowInfoAlert("Tabaco", "Não tem eventos para eliminar!", "OK");
                    return;
                }
                else if (m_lvwTabela._getSelectedRecordIndex()<0)
                {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert malert = new Alert(m_ctx);
                    malert.ShowInfoAlert("Tabaco", "Tem que selecionar o evento a eliminar !", "OK");
                    return;
                }
                else
                {
                    Alert malert;
                    malert = new Alert(m_ctx);
                    malert.setOnRetAlertListener(new Alert.RetAlertListener()
                    {
                        @Override
                        public void RetAlert(Context context, int resultID, String myChave, String resultText, String resultErrormessage)
                        {
                            // Only resultID 1 from the confirmation dialog deletes; any other
                            // result leaves the row.
                            if (resultID==1)
                            {
                                DB_Empresa mdb = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                                try
                                {
                                    // The NumRegisto of the selected row is read before the
                                    // delete. The row is removed by NumRegisto alone, and the
                                    // reload then reruns onLoadFinished, which may unlock the
                                    // selectors if no rows remain.
                                    int vRegisto = m_lvwTabela._getIntColumnValue("NumRegisto");
                                    int mselindex = m_lvwTabela._getSelectedRecordIndex();

                                    mdb.open();
                                    mdb.Database().delete("Tbc_Movimentos","NumRegisto=?",new String[]{""+vRegisto});
                                    m_lvwTabela._Load();
                                }
                                catch (Exception e)
                                {
                                    Toast.makeText(m_ctx,e.getMessage(),Toast.LENGTH_LONG).show();
                                }
                                finally
                                {
                                    if (mdb.Database().isOpen()) mdb.close();
                                }
                            }
                        }
                    });
                    malert.Show2ButtonAlert("Tabaco","Confirma a eliminação do registo?","Sim","Não").show();
                }
            }
        });

        //Pesquisa documento
        m_butPesqDoc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });

        //Lançar código
        m_butLancar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Queued codes are used only when the box is blank. For example, a queue {"", "X",
                // "Y"} puts "X" in the box and leaves {"", "", "Y"}.
                if (mCodigosRecolher.length>0 && m_txtCodigo.getText().toString().trim().length()==0)
                {
                    String mProxCod = "";
                    for (int i = 0;i < mCodigosRecolher.length;i++)
                    {
                        if (mCodigosRecolher[i].trim().length()>0)
                        {
                            mProxCod = mCodigosRecolher[i];
                            mCodigosRecolher[i] = "";
                            break;
                        }
                    }
                    m_txtCodigo.setText(mProxCod);
                }

                // The checks run in a fixed order: operator, installation, then code. The first
                // failure beeps, alerts and stops the submission. The code check uses the
                // untrimmed length.
                if (m_eselEO._getChave().trim().length()==0)
                {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert malert = new Alert(m_ctx);
                    malert.ShowInfoAlert("Tabaco","Tem que recolher o operador económico!","OK");
                    return;
                }

                if (m_eselInst._getChave().trim().length()==0)
                {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert malert = new Alert(m_ctx);
                    malert.ShowInfoAlert("Tabaco","Tem que recolher a instalação / máquina!","OK");
                    return;
                }

                if (m_txtCodigo.getText().toString().length()==0)
                {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert malert = new Alert(m_ctx);
                    malert.ShowInfoAlert("Tabaco","Ainda não recolheu o código!","OK");
                    return;
                }
                // Vai validar se a leitura é possível através de um asynctask só se estiver
                // num documento
                //Vai mostrar o modal de loading
                if (m_Tipo.equals("")  && m_Numero.equals("") && m_Ano.equals(""))
                {
                    // Standalone reads are stored without quantity validation. In document mode,
                    // launch-mode validation runs on the current text and, on success, calls
                    // LancaReg, which reads the box again.
                    LancaReg();
                }
                else
                {
                    new ValidaAntesProcessar(true,m_txtCodigo.getText().toString()).execute();
                }
            }
        });

        m_but1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Highlights the chosen button. LoadCombos then rebuilds the selectors and, in its
                // onPostExecute, resets the list parameters to this event and reloads.
                m_evento = m_Evento1;
                m_but1.setBackgroundColor(Color.YELLOW);
                m_but3.setBackgroundColor(Color.LTGRAY);
                new LoadCombos(m_evento).execute();
            }
        });
        m_but3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // "ERP" is the event that LancaReg stores with ProductReturn 1.
                m_evento = "ERP";
                m_but1.setBackgroundColor(Color.LTGRAY);
                m_but3.setBackgroundColor(Color.YELLOW);
                new LoadCombos(m_evento).execute();
            }
        });
        // Button captions are looked up from MainMod.Lista_EventosTabaco by event key.
        m_but1.setText( Funcoes.string_eselChave(m_Evento1, MainMod.Lista_EventosTabaco));
        m_but3.setText( Funcoes.string_eselChave("ERP",MainMod.Lista_EventosTabaco));

        if (m_Tipo.length()>0)
        {
            // The correction checkbox is offered only when the document's first event is "EIV".
            if (m_Evento1.equals("EIV"))
            {
                m_chkDocCorreccao.setVisibility(View.VISIBLE);
            }
            else
            {
                m_chkDocCorreccao.setVisibility(View.GONE);
            }

            // LoadDocDataSys starts LoadCombos when it finishes. Its onPostExecute runs on the
            // main thread after onCreate returns, so m_evento, set just below, is already in place
            // when LoadCombos captures it.
            LoadDocDataSys mLoadDataSys = new LoadDocDataSys();
            mLoadDataSys.execute();
            m_evento = m_Evento1;
            m_but1.setBackgroundColor(Color.YELLOW);
            m_but3.setBackgroundColor(Color.LTGRAY);
            txtDocumento.setText(m_Tipo +" "+m_Ano+"/"+m_Numero);
            // In document mode the event stays fixed to m_Evento1, so both option buttons are
            // hidden.
            m_but1.setVisibility(View.GONE);
            m_but3.setVisibility(View.GONE);
        }
        else
        {
            // Standalone rows are stamped with the current time. Only the "ERP" button is shown,
            // and no selector lists are loaded until it is pressed.
            m_docdatasys = Funcoes.string_getCurrentDateTime();

            txtDocumento.setText("");
            txtDocumento.setVisibility(View.GONE);
            lblCapDoc.setVisibility(View.GONE);
            m_chkDocCorreccao.setVisibility(View.GONE);
            m_but1.setVisibility(View.GONE);
            m_but3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the code box with CTabacoLeituras. If neither an EAN nor a pallet is found, nothing
     * is stored and no message is shown. Otherwise it chains two callbacks: product conversion of
     * the EAN, then CTabacoGetCode for the row's Code. The insert happens in the innermost
     * callback. A constructor exception shows "Input inválido".
     */
    private void LancaReg()
    {
        //Analisa o código lido através da classe CTabacoLeituras
        String mcodigo = m_txtCodigo.getText().toString();

        try
        {
            // Declared final so the nested callbacks can read the parsed fields after this method
            // has returned.
            final CTabacoLeituras ctl = new CTabacoLeituras(m_ctx, mcodigo);
            if (ctl.EAN().trim().length()>0 || ctl.Palete().trim().length()>0)
            {
                //Converte Código do produto
                ConverteCodigoProduto mconv = new ConverteCodigoProduto(m_ctx, ctl.EAN());
                mconv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener()
                {
                    @Override
                    public void onTerminou(String pproduto)
                    {
                    CTabacoGetCode mGetCode = new CTabacoGetCode(m_ctx);
                    mGetCode.setOnTerminouListener(new CTabacoGetCode.onTerminouListener()
                    {
                        @Override
                        public void onTerminou(String pCodigo, boolean pjatem, boolean pshowMsg, String pMsg)
                        {
                            // When CTabacoGetCode asks for a message, the toast is shown and a
                            // fresh random UUID replaces the returned code, so the row is still
                            // stored.
                            String mcodigo = pCodigo;
                            if (pshowMsg)
                            {
                                Toast.makeText(m_ctx,pMsg,Toast.LENGTH_LONG).show();
                                mcodigo = UUID.randomUUID().toString();
                            }
                            DB_Empresa mdb = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                            try
                            {
                                mdb.open();

                                ContentValues mregistoTabaco = new ContentValues();
                                mregistoTabaco.put("Code", mcodigo);
                                mregistoTabaco.put("Estado", "P");
                                mregistoTabaco.put("Tipo", m_Tipo);
                                mregistoTabaco.put("Numero", m_Numero);
                                mregistoTabaco.put("Ano", m_Ano);
                                mregistoTabaco.put("TipoUI", ctl.TipoUI());
                                mregistoTabaco.put("Leitura", ctl.Leitura());
                                // A pallet read without an EAN gets an empty product. Otherwise
                                // the product comes from the conversion callback.
                                if (ctl.EAN().trim().length()==0) mregistoTabaco.put("ProdutoWEuroGest","");
                                else                              mregistoTabaco.put("ProdutoWEuroGest",pproduto);
                                mregistoTabaco.put("Palete", ctl.Palete());
                                mregistoTabaco.put("EAN", ctl.EAN());
                                mregistoTabaco.put("CProduto", ctl.CProduto());
                                mregistoTabaco.put("NumSerie", ctl.NumSerie());
                                mregistoTabaco.put("Lote", ctl.Lote());
                                mregistoTabaco.put("Evento", m_evento);

                                // A non-blank m_Evento2 marks the row as pending ("P") for that
                                // second event; otherwise both columns are stored empty.
                                if (m_Evento2.trim().length()>0)
                                {
                                    mregistoTabaco.put("ProcVend_Estado", "P");
                                    mregistoTabaco.put("ProcVend_Evento2", m_Evento2);
                                }
                                else
                                {
                                    mregistoTabaco.put("ProcVend_Estado", "");
                                    mregistoTabaco.put("ProcVend_Evento2", "");
                                }

                                mregistoTabaco.put("EO_ID", m_eselEO._getChave());
                                mregistoTabaco.put("F_ID", m_eselInst._getChave());

                                // ProductReturn is 1 only for the "ERP" event. DocCorrecao mirrors
                                // the checkbox, which is locked once the first row exists.
                                if (m_evento.equals("ERP"))
                                {
                                    mregistoTabaco.put("ProductReturn", 1);
                                }
                                else
                                {
                                    mregistoTabaco.put("ProductReturn", 0);
                                }
                                if (m_chkDocCorreccao.isChecked())
                                {
                                    mregistoTabaco.put("DocCorrecao", 1);
                                }
                                else
                                {
                                    mregistoTabaco.put("DocCorrecao", 0);
                                }

                                mregistoTabaco.put("EventoEstado", "");
                                mregistoTabaco.put("TipoDesactivacao", "");

                                mregistoTabaco.put("Status", "");
                                mregistoTabaco.put("Req_Status", "");

                                mregistoTabaco.put("TipoDesactivacaoOutro", "");
                                mregistoTabaco.put("Order_Number", "");
                                mregistoTabaco.put("Order_Date", "");
                                mregistoTabaco.put("Recall_CODE", "");
                                mregistoTabaco.put("Recall_Motivo", "");
                                mregistoTabaco.put("Recall_MotivoOutro", "");

                                // New rows start with RegistoServer 0. onLoadFinished blocks
                                // further changes only when the first row has 1.
                                mregistoTabaco.put("EnviadoServer", 1);
                                mregistoTabaco.put("RegistoServer", 0);
                                mregistoTabaco.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                mregistoTabaco.put("DataSys", m_docdatasys);
                                // insertOrThrow raises the constraint error instead of returning
                                // -1, which lets the catch below tell a repeated read apart from
                                // other failures.
                                mdb.Database().insertOrThrow("Tbc_Movimentos", "", mregistoTabaco);

                                // Locks the selectors right away, before the reload's callback
                                // would, so the next scan in the same document keeps the same
                                // operator and installation.
                                m_eselEO.setEnabled(false);
                                m_eselInst.setEnabled(false);
                                m_chkDocCorreccao.setEnabled(false);

                                // Clears the box, reloads the list and refocuses it, leaving the
                                // screen ready for the next scan.
                                m_txtCodigo.setText("");
                                m_lvwTabela._Load();
                                m_txtCodigo.requestFocus();
                            }
                            catch (Exception e)
                            {
                                // A repeated read is recognised by an exception message containing
                                // both "unique" and "constraint". The user gets an alert whose
                                // dismissal clears the box; any other error is shown as a toast.
                                if (e.getMessage().toLowerCase().contains("unique") && e.getMessage().toLowerCase().contains("constraint"))
                                {
                                    VibraSounds.Play_Fail(m_ctx);
                                    Alert malert = new Alert(m_ctx);
                                    malert.setOnRetAlertListener(new Alert.RetAlertListener()
                                    {
                                        @Override
                                        public void RetAlert(Context context, int resultID, String myChave, String resultText, String resultErrormessage)
                                        {
                                            m_txtCodigo.setText("");
                                            m_txtCodigo.requestFocus();
                                        }
                                    });
                                    malert.ShowInfoAlert("Tabaco", "Esta recolha já foi efetuada!", "OK").show();
                                }
                                else Toast.makeText(m_ctx, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            finally
                            {
                                // Each callback opens and closes its own DB_Empresa connection; it
                                // is closed only if still open.
                                if (mdb.Database().isOpen()) mdb.close();
                            }
                        }
                    });
                    // Starts the code lookup for the current event and document; the listener
                    // above receives the result.
                    mGetCode.GetCode(m_evento, m_Tipo,m_Numero, m_Ano);
                    }
                });

                // Starts the EAN-to-product conversion. Everything that follows runs from its
                // onTerminou callback.
                mconv.Converte();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(m_ctx, "Input inválido", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies operator and installation keys from the first listed row into the selectors. The
     * controls are enabled around the assignment and always left disabled, so while rows exist the
     * selectors show, and cannot change, the values stored with them.
     */
    private void setEsels()
    {
        if (m_lvwTabela._getRecordCount() >0)
        {
            m_eselEO.setEnabled(true);
            m_eselInst.setEnabled(true);
            m_chkDocCorreccao.setEnabled(true);

            String meo_id = m_lvwTabela._getStringColumnValue(0,"EO_ID");
            String mf_id = m_lvwTabela._getStringColumnValue(0,"F_ID");

            m_eselEO._setChave(meo_id);
            m_eselInst._setChave(mf_id);

            m_eselEO.setEnabled(false);
            m_eselInst.setEnabled(false);
            m_chkDocCorreccao.setEnabled(false);
        }
    }

    //region Async
    private class ValidaAntesProcessar extends AsyncTask<Void,Void,Boolean>
    {
        private ProgressDialog      pgDial;
        private String              mMsg = "";
        private CTabacoLeituras     ctl;
        private boolean mModoLanca = false;

        ValidaAntesProcessar(boolean pmodoLanca, String pleitura)
        {
            try
            {
                // If parsing throws, ctl stays null. Close mode never reads it; in launch mode the
                // resulting exception is caught in doInBackground and returns true, so LancaReg
                // then handles the read.
                ctl = new CTabacoLeituras(m_ctx, pleitura);
            }
            catch (Exception e)
            {

            }
            mModoLanca = pmodoLanca;
        }

        @Override
        protected void onPreExecute()
        {
            // Exibe o diálogo de progresso
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, and stays up until onPostExecute
            // dismisses it.
            pgDial = ProgressDialog.show(m_ctx, "Aguarde por favor", "Validando o lançamento", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            DB_Empresa mdb = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            // Em caso de erro a validação não bloqueia o lançamento
            boolean mok = true;
            try
            {
                mdb.open();

                if (mModoLanca)
                {
                    ConverteCodigoProduto mconv = new ConverteCodigoProduto(m_ctx, ctl.m_ean);
                    // Conversion runs synchronously here because this is already the background
                    // thread. The product is stored on ctl for the checks below.
                    ctl.m_produtoweurogest = mconv.ConverteSync();
                }


                // Only the first Tbc_Config row counts. A missing row or ValidaQuant 0 passes
                // every read and every close without further checks.
                String msql = "Select ValidaQuant from Tbc_Config";
                Cursor crs = mdb.Database().rawQuery(msql, null);
                int mvalida = 0;
                if (crs.moveToNext())
                {
                    mvalida = crs.getInt(crs.getColumnIndex("ValidaQuant"));
                }
                crs.close();

                if (mvalida == 0) return true;

                // Produto correspondente ao código lido
                String mproduto = ""; String mean = "";
                if (mModoLanca)
                {
                    mproduto = ctl.m_produtoweurogest;
                    mean = ctl.m_ean;
                    // In launch mode a read whose EAN maps to no product fails straight away.
                    if (mproduto.trim().length() == 0)
                    {
                        mMsg = "Produto não encontrado!";
                        return false;
                    }
                }

                // Per product: MQuantFT sums QuantNormal billed in the document, and MQuantRC sums
                // existing reads weighted by pack quantity. Each read counts the Quantidade of
                // active barcodes of its product whose last Length(EAN) characters equal the EAN,
                // or 1 when none match. For example, EAN "12345" matches barcode "0012345".
                String msqlfast = "Select Distinct MovProduto.Tipo, MovProduto.Numero, MovProduto.Ano, MovProduto.Codigo, Produtos.Descricao, " +
                                  "IfNull((Select sum(MP.QuantNormal) from MovProduto as MP where MP.Tipo=MovProduto.Tipo and MP.Numero=MovProduto.Numero and MP.Ano=MovProduto.Ano and MP.Codigo=MovProduto.Codigo),0) as MQuantFT, " +
                                  "IfNull((Select sum( IfNull(ProdutosCodigosBarras.Quantidade,1)) from Tbc_Movimentos as TB " +
                                  "Left Outer Join ProdutosCodigosBarras on ProdutosCodigosBarras.ProdutoBase=TB.ProdutoWEuroGest and substr(ProdutosCodigosBarras.CodigoBarras, -1*Length(TB.EAN)) = TB.EAN and ProdutosCodigosBarras.ActivaQuantidade=1 " +
                                  "where TB.Tipo=MovProduto.Tipo and TB.Numero=MovProduto.Numero and TB.Ano=MovProduto.Ano and TB.ProdutoWEuroGest=MovProduto.Codigo),0) as MQuantRC ";

                //Analisar a quantidade que está a ser lançada...
                List<String> plist = new ArrayList<String>();
                if (mModoLanca)
                {
                    // The launch variant adds MQuantLanc, the pack quantity of the exact barcode
                    // just read, defaulting to 1. Its two placeholders come first in the SQL text,
                    // so product and EAN must be added to plist before the document parameters.
                    msqlfast = "Select Distinct MovProduto.Tipo, MovProduto.Numero, MovProduto.Ano, MovProduto.Codigo, Produtos.Descricao, " +
                            "IfNull((Select sum(MP.QuantNormal) from MovProduto as MP where MP.Tipo=MovProduto.Tipo and MP.Numero=MovProduto.Numero and MP.Ano=MovProduto.Ano and MP.Codigo=MovProduto.Codigo),0) as MQuantFT, " +
                            "IfNull((Select sum( IfNull(ProdutosCodigosBarras.Quantidade,1)) from Tbc_Movimentos as TB " +
                            "Left Outer Join ProdutosCodigosBarras on ProdutosCodigosBarras.ProdutoBase=TB.ProdutoWEuroGest and substr(ProdutosCodigosBarras.CodigoBarras, -1*Length(TB.EAN)) = TB.EAN and ProdutosCodigosBarras.ActivaQuantidade=1 " +
                            "where TB.Tipo=MovProduto.Tipo and TB.Numero=MovProduto.Numero and TB.Ano=MovProduto.Ano and TB.ProdutoWEuroGest=MovProduto.Codigo),0) as MQuantRC " +
                            ", IfNull((Select ProdutosCodigosBarras.Quantidade from ProdutosCodigosBarras where ProdutosCodigosBarras.ProdutoBase=? and ProdutosCodigosBarras.CodigoBarras=? and  ProdutosCodigosBarras.ActivaQuantidade=1),1) as MQuantLanc ";

                    plist.add(mproduto);    plist.add(mean);
                }


                // The inner join with Tabaco=1 limits the check to products flagged as tobacco.
                msqlfast += "From MovProduto Inner Join Produtos on Produtos.Codigo=MovProduto.Codigo and Produtos.Tabaco=1 Where MovProduto.Tipo=? and MovProduto.Numero=? and MovProduto.Ano=? ";
                plist.add(m_Tipo);
                plist.add(m_Numero);
                plist.add(m_Ano);

                // Launch mode narrows the query to the product just read.
                if (mModoLanca && mproduto.trim().length() > 0)
                {
                    msqlfast += "and MovProduto.Codigo=? ";
                    plist.add(mproduto);
                }

                msqlfast += "Order By MovProduto.Codigo ";

                // Parameter order matches the placeholders. Launch mode gives [product, EAN, Tipo,
                // Numero, Ano, product]; close mode gives [Tipo, Numero, Ano].
                Cursor crs1 = mdb.Database().rawQuery(msqlfast, plist.toArray(new String[0]));


                boolean mentrou = false;
                while (crs1.moveToNext())
                {
                    mentrou = true;

                    String mproduto1 = crs1.getString(crs1.getColumnIndex("Codigo"));
                    String descr1 = crs1.getString(crs1.getColumnIndex("Descricao"));
                    double mquantFt = crs1.getDouble(crs1.getColumnIndex("MQuantFT"));
                    double mquantRc = crs1.getDouble(crs1.getColumnIndex("MQuantRC"));

                    if (mModoLanca)
                    {
                        double mquantLanc = crs1.getDouble(crs1.getColumnIndex("MQuantLanc"));
                        // A read fails when it would pass the billed quantity. For example, billed
                        // 10, already collected 9 and a pack quantity of 2 give 11 > 10, so the
                        // read is blocked.
                        if (mquantRc+mquantLanc > mquantFt)
                        {
                            mMsg = "Ultrapassou a quantidade faturada para o produto \n" + mproduto1 + " - " + descr1 + "\nQuantidade faturada: " + String.valueOf(mquantFt);
                        }
                    }
                    else
                    {
                        // Close mode adds one line per product collected below its billed
                        // quantity. Over-collected products are not reported.
                        if (mquantRc < mquantFt)
                        {
                            if (mMsg.trim().length() > 0) mMsg += "\n";
                            mMsg += "Produto: " + mproduto1 + " - " + descr1 + "\n [Faturado: " + String.valueOf(mquantFt) + "   Recolhido: " + String.valueOf(mquantRc) + "]";
                        }
                    }
                }
                crs1.close();

                // No rows in close mode means the document has no tobacco lines. No rows in launch
                // mode means the product is not in the document or not flagged as tobacco.
                if (!mentrou)
                {
                    if (!mModoLanca)
                    {
                        mMsg = "Não efetuou qualquer recolha!";
                    }
                    else
                    {
                        mMsg = "O produto não foi validado ou não é considerado tabaco!";
                    }
                }

                // Any message means failure in either mode.
                if (mMsg.trim().length() != 0) mok = false;

                return mok;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // mok is still true here, so a database or parsing error lets the launch or the
                // close go ahead.
                return mok;
            }
            finally
            {
                if (mdb.Database().isOpen()) mdb.close();
            }
        }


        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // The dialog is dismissed before any follow-up, so it never stays over LancaReg's
            // alerts or the finished activity.
            pgDial.dismiss();

            // Pass in launch mode stores the read and pass in close mode finishes. Failure in
            // launch mode only informs the user. Failure in close mode offers to continue, and
            // resultID 1 finishes anyway.
            if (aBoolean)
            {
                if (mModoLanca)
                {
                    LancaReg();
                }
                else
                {
                    finish();
                }
            }
            else if (mModoLanca)
            {
                Alert malert = new Alert(m_ctx);
                malert.ShowInfoAlert("Não pode gravar a leitura",mMsg,"Ok");
            }
            else
            {
                Alert malert = new Alert(m_ctx);
                malert.setOnRetAlertListener(new Alert.RetAlertListener()
                {
                    @Override
                    public void RetAlert(Context context, int resultID, String myChave, String resultText, String resultErrormessage)
                    {
                        if (resultID==1) finish();
                    }
                });
                malert.Show2ButtonAlert("Atenção","Existem falhas de recolha\n" + mMsg, "Continuar","Voltar");
            }
        }
    }
    //endregion

    // Esta async task vai buscar a data do DataSys do documento selecionado
    class LoadDocDataSys extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            m_butLancar.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            DB_Empresa mdb = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);

            boolean mretorno = false;
            try
            {

                // Set before the query, so the current time is kept if the document is missing or
                // the query throws.
                m_docdatasys = Funcoes.string_getCurrentDateTime();

                String msql = "";


                mdb.open();
                msql = "Select DataSys, Codigo from MovCliente Where Tipo=? and Numero=? and Ano=? ";

                Cursor c = mdb.Database().rawQuery(msql, new String[]{m_Tipo, m_Numero, m_Ano});
                if (c != null)
                {
                    // Only the first matching MovCliente row is used; no row leaves the client
                    // empty and returns false.
                    if (c.moveToFirst())
                    {
                        m_docdatasys = c.getString(c.getColumnIndex("DataSys"));
                        m_doccliente = c.getString(c.getColumnIndex("Codigo"));
                        mretorno = true;
                    }
                    c.close();
                }

            }
            catch (Exception e)
            {

            }
            finally
            {
                mdb.close();
            }

            return mretorno;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            // Started only now, so LoadCombos sees m_doccliente and can choose client-specific
            // selector queries. Lancar is re-enabled here only when the document was found, though
            // LoadCombos' own onPostExecute enables it as well.
            new LoadCombos(m_evento).execute();

            if (aBoolean) m_butLancar.setEnabled(true);
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Builds the operator and installation selector lists for the current client, then refreshes
     * the selectors and the list for event mevento. Lists are separator-delimited strings made of
     * key and label pairs.
     */
    class LoadCombos extends AsyncTask<Void, Void, Void>
    {
        String mevento;

        int countEO;
        StringBuilder mlistaEO;
        int countInst;
        StringBuilder mlistaInst;

        /**
         * Set to false when no Tbc_RegistosInst row exists with an empty EO_Cliente and
         * TipoRegisto 'Instalação'. Only minstOKAB is read afterwards.
         */
        boolean minstOKAV = true;
        boolean minstOKAB = true;

        String                      msqlOE            ="";
        String                      msqlInst          ="";
        String[]                    margsOE           = null;
        String[]                    margsInst         = null;

        public LoadCombos(String peventoId)
        {
            mevento = peventoId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            DB_Empresa mdb = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);


            try
            {
                mdb.open();

                String msql = "Select numregisto  from Tbc_RegistosInst where EO_Cliente='' and TipoRegisto='Instalação'";
                Cursor crs000 = mdb.Database().rawQuery(msql, null);
                if (crs000!=null)
                {
                    if (!crs000.moveToFirst())
                    {
                        minstOKAB = false;
                        minstOKAV = false;
                    }
                    crs000.close();
                }

                String ceo_idcliente = "";
                String ef_idcliente = "";

                // With a client, the code first looks the client up in Tbc_RegistosEO. Failing
                // that, ef_idcliente falls back to the EO_Cliente of a 'Máquina' row stored at
                // that client, and the EO_ID lookup is repeated with a non-empty EO_Cliente.
                if (m_doccliente.trim().length() > 0)
                {

                    Cursor crs = mdb.Database().rawQuery("Select EO_ID,EO_Cliente from Tbc_RegistosEO Where EO_Cliente=?", new String[]{ m_doccliente});
                    if (crs!=null)
                    {
                        if (crs.moveToFirst())
                        {
                            ceo_idcliente = crs.getString(crs.getColumnIndex("EO_ID"));
                            ef_idcliente = crs.getString(crs.getColumnIndex("EO_Cliente"));
                        }
                        crs.close();
                    }

                    if (ceo_idcliente.trim().length()==0)
                    {
                        Cursor crs1 = mdb.Database().rawQuery("Select EO_Cliente from Tbc_RegistosInst  Where TipoRegisto='Máquina' and F_ClienteArm=?", new String[]{ m_doccliente});
                        if (crs1!=null)
                        {
                            if (crs1.moveToFirst())
                            {
                                ef_idcliente = crs1.getString(crs1.getColumnIndex("EO_Cliente"));
                            }
                            crs1.close();
                        }

                        Cursor crs2 = mdb.Database().rawQuery("Select EO_ID from Tbc_RegistosEO Where EO_Cliente<>'' and EO_Cliente=?", new String[]{m_doccliente});
                        if (crs2!=null)
                        {
                            if (crs2.moveToFirst())
                            {
                                ceo_idcliente = crs2.getString(crs2.getColumnIndex("EO_ID"));
                            }
                            crs2.close();
                        }
                    }

                    // Carrega da tabela Tbc_RegistosEO
                    msqlOE  = " Select EO_ID,EO_Name1 from Tbc_RegistosEO where EO_Cliente=? and EO_ID<>''";
                    // The operator list uses ef_idcliente. If no lookup found anything, it is "",
                    // so the list falls back to entries with an empty EO_Cliente.
                    margsOE = new String[]{ef_idcliente};

                    // If the client is not itself the EO_Cliente, installations are chosen by
                    // F_ClienteArm: with an empty or a non-empty EO_Cliente, depending on whether
                    // a linked operator client was found. If it is, installations are chosen by
                    // EO_Cliente.
                    if (!m_doccliente.equals(ef_idcliente))
                    {
                        // Carrega da tabela Tbc_RegistosInst
                        if (ef_idcliente.trim().length()==0) msqlInst = "Select F_ID,Identifica,F_Address from Tbc_RegistosInst where EO_Cliente='' and F_ClienteArm=? and F_ID<>''";
                        else                                msqlInst = "Select F_ID,Identifica,F_Address from Tbc_RegistosInst where EO_Cliente<>'' and F_ClienteArm=? and F_ID<>''";
                    }
                    else
                    {
                        msqlInst = "Select F_ID,Identifica,F_Address from Tbc_RegistosInst where EO_Cliente<>'' and EO_Cliente=? and F_ID<>''";
                    }
                    margsInst = new String[]{m_doccliente};
                }
                else
                {
                    // Without a client, both lists use only entries with an empty EO_Cliente, and
                    // the argument arrays stay null since these queries have no placeholders.
                    msqlOE   = " Select EO_ID,EO_Name1 from Tbc_RegistosEO where EO_Cliente='' and EO_ID<>''";
                    msqlInst = "Select F_ID,Identifica,F_Address from Tbc_RegistosInst Where EO_Cliente='' and TipoRegisto='Instalação' and F_ID<>'' ";
                }


                countEO = 0;
                mlistaEO = new StringBuilder();

                // Each row becomes key, Esel_SepField, label, Esel_SepReg; countEO counts the
                // rows.
                Cursor c = mdb.Database().rawQuery(msqlOE, margsOE);
                if (c != null)
                {
                    while (c.moveToNext())
                    {
                        countEO +=1;
                        mlistaEO.append(c.getString(c.getColumnIndex("EO_ID")));
                        mlistaEO.append(MainMod.Esel_SepField);
                        mlistaEO.append(c.getString(c.getColumnIndex("EO_Name1")));
                        mlistaEO.append(MainMod.Esel_SepReg);
                    }
                    c.close();
                }
                // With more than one operator, a blank entry is put first, so two rows give three
                // entries. With exactly one row, that row is the only entry.
                if (countEO > 1) mlistaEO.insert(0," " +MainMod.Esel_SepField +" " + MainMod.Esel_SepReg);

                // Máquinas de venda
                countInst = 0;
                mlistaInst = new StringBuilder();
                Cursor crs = mdb.Database().rawQuery(msqlInst, margsInst);
                if (crs != null)
                {
                    while (crs.moveToNext())
                    {
                        countInst +=1;
                        mlistaInst.append(crs.getString(crs.getColumnIndex("F_ID")));
                        mlistaInst.append(MainMod.Esel_SepField);
                        mlistaInst.append(crs.getString(crs.getColumnIndex("Identifica")));
                        // The installation label is "Identifica (F_Address)".
                        mlistaInst.append(" (");
                        mlistaInst.append(crs.getString(crs.getColumnIndex("F_Address")));
                        mlistaInst.append(")");
                        mlistaInst.append(MainMod.Esel_SepReg);
                    }
                    crs.close();
                }
                if (countInst > 1) mlistaInst.insert(0," " + MainMod.Esel_SepField + " "+MainMod.Esel_SepReg);


            }
            catch (Exception e)
            {
                // Errors are only printed. The lists keep whatever was appended before the
                // failure.
                e.printStackTrace();
            }
            finally
            {
                mdb.close();
            }
            return  null;
        }

        @Override
        protected void onPostExecute(Void s)
        {
            // Selector lists are replaced on the main thread and Lancar is enabled. Then each
            // missing prerequisite (no operator, no installation, no standalone installation)
            // beeps and shows an alert, whose listener disables Lancar again when the alert
            // returns.
            m_eselEO._clear();
            m_eselEO._setLista(mlistaEO.toString(),MainMod.Esel_SepField,MainMod.Esel_SepReg);
            m_eselInst._clear();
            m_eselInst._setLista(mlistaInst.toString(),MainMod.Esel_SepField,MainMod.Esel_SepReg);

            m_butLancar.setEnabled(true);


            if (mlistaEO.toString().length() == 0)
            {
                VibraSounds.Play_Fail(m_ctx);
                Alert malert = new Alert(m_ctx);
                malert.ShowInfoAlert("Tabaco","Não pode continuar porque o operador económico não está definido!","OK");
                malert.setOnRetAlertListener(new Alert.RetAlertListener()
                {
                    @Override
                    public void RetAlert(Context context, int resultID, String myChave, String resultText, String resultErrormessage)
                    {
                        m_butLancar.setEnabled(false);
                    }
                });
            }
            if (mlistaInst.toString().length() == 0)
            {
                VibraSounds.Play_Fail(m_ctx);
                Alert malert = new Alert(m_ctx);
                malert.ShowInfoAlert("Tabaco","Não pode continuar porque a instalação/máquina de venda não está definida!","OK");
                malert.setOnRetAlertListener(new Alert.RetAlertListener()
                {
                    @Override
                    public void RetAlert(Context context, int resultID, String myChave, String resultText, String resultErrormessage)
                    {
                        m_butLancar.setEnabled(false);
                    }
                });
            }

            if (!minstOKAB)
            {
                VibraSounds.Play_Fail(m_ctx);
                Alert malert = new Alert(m_ctx);
                malert.ShowInfoAlert("Tabaco","Não pode continuar porque não criou a instalação/máquina !","OK");
                malert.setOnRetAlertListener(new Alert.RetAlertListener()
                {
                    @Override
                    public void RetAlert(Context context, int resultID, String myChave, String resultText, String resultErrormessage)
                    {
                        m_butLancar.setEnabled(false);
                    }
                });
            }


            // setEsels uses the rows from the previous load. The reload below then applies the new
            // event, and its onLoadFinished calls setEsels again for the new rows.
            setEsels();
            m_lvwTabela._setSQLWherePars( new String[]{m_Tipo,m_Numero,m_Ano, m_evento});
            m_lvwTabela._Load();

            super.onPostExecute(s);
        }
    }

    //region Handler
    private static class MyHandler extends Handler {
        private final WeakReference<frmTabaco> mActivity;

        public MyHandler(frmTabaco activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try
            {
                // what 0 carries the serial bytes in obj, 1 and 2 report line changes as toasts,
                // and other values are ignored. Once the activity has been collected, get()
                // returns null and the resulting exception is swallowed, so the message is
                // dropped.
                switch (msg.what) {
                case 0:
                    mActivity.get().DataReceived(msg.obj);
                    break;
                case 1:
                    Toast.makeText(mActivity.get(), "CTS_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(mActivity.get(), "DSR_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                }
            }
            catch (Exception e)
            {

            }
        }
    }
    //endregion
}
