/*
 * Sends the company database from the device to a server and then asks a SOAP web service to
 * integrate it, reporting the outcome through onTerminouListener. StartEnvio launches
 * EnviaDBTOSrv, which copies the database file, strips rows from the copy and uploads it in chunks
 * while a ProgressDialog shows progress. Its onPostExecute starts AWVendedor_DeviceToSQL only when
 * lastErrorMsg is empty or a single character, the value the upload treats as success. That second
 * task calls the web service, remaps client codes and flags unsent rows as sent through
 * ActualizaRegistosComoEnviados_AWVend_Fact_sync, and, when MainMod.config_Servicos is 1, also
 * exports events and sends service notes. Both tasks share m_dialog, lastErrorMsg and the context,
 * which must be an Activity because each task casts it to one.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * One instance drives one send. The tasks read onTerminou only when they finish, so the listener
 * can be set before or just after StartEnvio.
 */
public class EnviaMovimentosToSQL {
    /**
     * Created in EnviaDBTOSrv.onPreExecute and reused by AWVendedor_DeviceToSQL for its messages
     * and its final dismiss, so the second task relies on the first having created and shown it.
     */
    private ProgressDialog m_dialog;
    /**
     * Set by StartEnvio and sent to the web service as the transferepda2sql parameter, converted
     * to an int by Funcoes.int_BoolToInt.
     */
    private boolean TransfereExistPDA2SQL = false;
    /**
     * Doubles as the success signal. The upload stores each chunk reply here, and
     * EnviaDBTOSrv.onPostExecute reads null, or more than one non-blank character, as failure. It
     * is public, so a caller can read it after onTerminou fires.
     */
    public String lastErrorMsg = "";
    private boolean m_show_progress = true;
    private onTerminouListener onTerminou = null;
    private onProgressUpdateListener onProgressUpdate = null;
    private Context m_ctx;
    /**
     * Refers to this object. The tasks and runnables read onTerminou through it at the moment they
     * finish.
     */
    EnviaMovimentosToSQL thisInstance;
    /**
     * With 0 the upload copy loses its Produtos, ProdutosExistencias and TabLotes rows. Any other
     * value keeps those rows, though product images are blanked either way.
     */
    private int mTransfereExistToServer;

    /**
     * ctx must be an Activity: the tasks cast it to set window flags and to post callbacks with
     * runOnUiThread.
     */
    public EnviaMovimentosToSQL(Context ctx, int pTransfereExistToServer) {
        m_ctx = ctx;
        thisInstance = this;
        mTransfereExistToServer = pTransfereExistToServer;
    }

    ;

    /**
     * The listener is told the outcome with a success flag and a message. Every call site in this
     * class runs on the UI thread, either in onPostExecute or through runOnUiThread.
     */
    public void setOnTerminouListener(onTerminouListener listener) {
        this.onTerminou = listener;
    }

    public interface onTerminouListener {
        void onTerminou(boolean terminouComSucesso, String msg);
    }

    ;

    public void setOnPublishProgressListener(onProgressUpdateListener listener) {
        this.onProgressUpdate = listener;
    }

    public interface onProgressUpdateListener {
        void onProgressUpdate(String msg);
    }

    /**
     * Stores both flags and starts the upload task with MainMod.DB_EmpresaName, which arrives as
     * strings[0] in doInBackground. As an AsyncTask launch this must be called on the UI thread.
     * It returns at once, and the result arrives later through onTerminou.
     */
    public void StartEnvio(boolean transferePDA2SQL, boolean pShow_Progress) {
        m_show_progress = pShow_Progress;
        TransfereExistPDA2SQL = transferePDA2SQL;
        new EnviaDBTOSrv().execute(MainMod.DB_EmpresaName);
    }


    /**
     * First stage. It prepares and uploads a trimmed copy of the database on a worker thread,
     * then, if lastErrorMsg shows success, chains into AWVendedor_DeviceToSQL from onPostExecute.
     */
    private class EnviaDBTOSrv extends AsyncTask<String, String, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //----------------------------------------------------------//
            ((Activity) m_ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The screen-on flag added just above is cleared in onPostExecute. The dialog cannot
            // be cancelled, so it stays until one of the tasks dismisses it.
            m_dialog = new ProgressDialog(m_ctx);
            m_dialog.setTitle("Enviando DB (" + MainMod.config_ParamGeral.NomeEmpresa + ")");
            m_dialog.setMessage("Enviando Informação");
            m_dialog.setCancelable(false);
            m_dialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {

            String dbSegName = "";
            String dbSegFullPath = "";
            // The open company database is closed before its file is copied, so the copy is not
            // taken while this process holds a connection to it.
            if (MainMod.dbEmp_IsOpen())
                MainMod.dbEmp.close();

            // One ServiceConnect serves KillFile and every chunk, all addressed to
            // MainMod.WS_Service_ServerAddress.
            ServiceConnect RSrv = new ServiceConnect((Activity) m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
            String DB_EmpresaName = strings[0];
            // Called with the same name the chunks are later sent under, before any chunk goes
            // out.
            RSrv.KillFile(DB_EmpresaName);
            publishProgress("Preparando dados para enviar");
            // Path of the live database file in the app's databases directory. The working copy
            // sits beside it with the suffix _seg, so only the copy is trimmed and later deleted.
            String DBFullPath = m_ctx.getApplicationInfo().dataDir + "/databases/" + DB_EmpresaName;
            dbSegName = DB_EmpresaName + "_seg";
            dbSegFullPath = DBFullPath + "_seg";
            File f = new File(DBFullPath);
            try {
                // After copying, the copy is passed by its own name to FuncoesDB.decryptDB
                // together with MainMod.Device_ID. It is then opened through DB_Decrypted rather
                // than DB_Empresa.
                Funcoes.boolean_CopyFile(m_ctx, DBFullPath, dbSegFullPath);
                FuncoesDB.decryptDB(m_ctx, dbSegName, MainMod.Device_ID);
                //---------------------------------------------------------------------------------------------------//
                //---------------------------------------------------------------------------------------------------//
                //-------------    LIMPA INFORMAÇÃO DESNECESSÁRIA NA DB    ------------------------------------------//
                //---------------------------------------------------------------------------------------------------//
                //---------------------------------------------------------------------------------------------------//

                DB_Decrypted dbSeg = new DB_Decrypted(m_ctx, MainMod.DB_EmpresaName + "_seg");
                // Trims the copy before upload. Deletes filtered on registoserver=1 remove only
                // rows already flagged as sent, so unsent rows with 0 or NULL stay. Deletes
                // without a filter empty the whole table.
                try {
                    dbSeg.open();
                    ContentValues cv = new ContentValues();
                    // Blanking Img and ImgHi with empty byte arrays on every product row (no where
                    // clause) keeps the rows but drops their image data from the upload.
                    cv.put("Img", new byte[0]);
                    cv.put("ImgHi", new byte[0]);
                    dbSeg.Database().update("Produtos", cv, null, null);

                    dbSeg.Database().delete("ImgAux", null, null);

                    dbSeg.Database().delete("clienteprodutovalores", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("clientes", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("clientesmoradas", null, null);
                    dbSeg.Database().delete("clientestabiva", null, null);
                    //-----------------------------------------------//
                    dbSeg.Database().delete("composicao", null, null);
                    dbSeg.Database().delete("configenc", null, null);
                    dbSeg.Database().delete("configsibs", null, null);
                    dbSeg.Database().delete("dadostransporte", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("doctranspatret", null, null);
                    dbSeg.Database().delete("ecu4_epagamentos_configura", null, null);
                    dbSeg.Database().delete("historicoguias", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("historicoobs", null, null);
                    dbSeg.Database().delete("imgaux", null, null);
                    dbSeg.Database().delete("impdocimpostosmovproduto", null, null);
                    dbSeg.Database().delete("impostosmovproduto", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("impostosmovterceiro", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("LinRec", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("MovBanco", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("MovCaixa", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("movcliente", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("MovEnc", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("MovEncLin", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("MovProduto", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("MovProdutoOutrosDados", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("MovProduto_Ligacoes", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("Obras", null, null);
                    dbSeg.Database().delete("OutUnidades", null, null);
                    dbSeg.Database().delete("OutUnidadesConverte", null, null);
                    dbSeg.Database().delete("PagaComo", null, null);
                    //------------------------------------------------------//
                    if (mTransfereExistToServer == 0) {
                        dbSeg.Database().delete("Produtos", null, null);
                    }

                    dbSeg.Database().delete("ProdutosCliente", null, null);
                    dbSeg.Database().delete("ProdutosCodigosBarras", null, null);
                    dbSeg.Database().delete("ProdutosEquivalentes", null, null);
                    //------------------------------------------------------//
                    if (mTransfereExistToServer == 0) {
                        dbSeg.Database().delete("ProdutosExistencias", null, null);
                    }

                    dbSeg.Database().delete("ProdutosImpostos", null, null);
                    dbSeg.Database().delete("ProdutosLocalizacoes", null, null);
                    dbSeg.Database().delete("SubClientes", null, null);
                    dbSeg.Database().delete("TabBonus", null, null);
                    dbSeg.Database().delete("TabBonusPatamares", null, null);
                    //------------------------------------------------------//
                    dbSeg.Database().delete("TabCae", null, null);
                    dbSeg.Database().delete("TabCobradores", null, null);
                    dbSeg.Database().delete("TabDescontos", null, null);
                    dbSeg.Database().delete("TabDescontosCliMax", null, null);
                    dbSeg.Database().delete("TabDescontosTabelados", null, null);
                    dbSeg.Database().delete("TabDescProQuant", null, null);
                    dbSeg.Database().delete("TabExpedicoes", null, null);
                    dbSeg.Database().delete("TabFamCli", null, null);
                    dbSeg.Database().delete("TabFamPro", null, null);
                    dbSeg.Database().delete("TabGrupoCli", null, null);
                    dbSeg.Database().delete("TabGrupoPro", null, null);
                    dbSeg.Database().delete("TabIva", null, null);
                    dbSeg.Database().delete("TabIva_Alteracoes", null, null);
                    //------------------------------------------------------//
                    if (mTransfereExistToServer == 0) {
                        dbSeg.Database().delete("TabLotes", null, null);
                    }
                    //------------------------------------------------------//
                    dbSeg.Database().delete("TabMedidas", null, null);
                    dbSeg.Database().delete("TabmotivosIseIva", null, null);
                    dbSeg.Database().delete("TabPais", null, null);
                    dbSeg.Database().delete("tabPostal", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("TabProdutoLotePreco", null, null);
                    dbSeg.Database().delete("TabSituacao", null, null);
                    dbSeg.Database().delete("TabSubFamCli", null, null);
                    dbSeg.Database().delete("TabSubFamPro", null, null);
                    dbSeg.Database().delete("TabTipBanConta", null, null);
                    dbSeg.Database().delete("TabTipoMov", null, null);
                    dbSeg.Database().delete("TabTipoMovSeriesAT", null, null);
                    dbSeg.Database().delete("TabUnidades", null, null);
                    dbSeg.Database().delete("TabVendedor", null, null);
                    dbSeg.Database().delete("TabVendedorProduto", null, null);
                    //------------------------------------------------------//
                    dbSeg.Database().delete("TabVendedorTipos", null, null);
                    dbSeg.Database().delete("Tbc_Config", null, null);
                    dbSeg.Database().delete("Tbc_EventType", null, null);
                    dbSeg.Database().delete("Tbc_Movimentos", "registoserver=?", new String[]{"1"});
                    dbSeg.Database().delete("Tbc_RegistosEO", null, null);
                    dbSeg.Database().delete("Tbc_RegistosInst", null, null);
                    dbSeg.Database().delete("tbc_TabTipoMov", null, null);
                    // VACUUM rebuilds the SQLite file without the pages freed by the deletions, so
                    // the file read for upload below is smaller. It must come after all the
                    // deletes to reclaim their space.
                    dbSeg.Database().execSQL("VACUUM");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    lastErrorMsg = ex.getMessage();
                    return null;
                } finally {
                    if (dbSeg.Database().isOpen()) {
                        dbSeg.Database().close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                lastErrorMsg = ex.getMessage();
                return null;
            }

            // The trimmed copy is read back from disk by its path. The finally below deletes it
            // once the upload ends, whether the upload succeeded or failed.
            File file = new File(dbSegFullPath);
            FileInputStream filein = null;
            try {
                long totalBytesRead = 0;
                byte[] buf;
                // Chunks are a tenth of MainMod.FileGet_ChunkSize. For example, 1,000,000 gives
                // 100,000-byte reads, and a 250,000-byte file is then sent as 100,000, 100,000 and
                // 50,000 bytes.
                int ChunkSize = MainMod.FileGet_ChunkSize / 10;
                long bytesRead;
                double percent;
                // A file no larger than one chunk gets a buffer of its exact length. That length
                // is at most ChunkSize, so the int cast below cannot overflow.
                if (file.length() > ChunkSize) {
                    buf = new byte[ChunkSize];
                } else {
                    buf = new byte[(int) file.length()];
                }
                long fileLen = file.length();

                filein = new FileInputStream(file);

                String ret = "";

                // ---- ------------------------------------------------------------ ----
                // ---- Começa processo de Envio ao servidor dos dados do ficheiro   ----
                // ---- ------------------------------------------------------------ ----
                while ((bytesRead = filein.read(buf)) != -1) {
                    // The channel position after a read is the number of bytes consumed so far.
                    // The multiply and divide use long arithmetic before the result becomes a
                    // double, so the percent is whole: 100,000 of 250,000 gives 40, shown as
                    // 40.0%.
                    percent = (filein.getChannel().position() * 100) / fileLen;
                    publishProgress("Enviando (" + percent + "%)");
                    // totalBytesRead is this chunk's offset in the file and is advanced only after
                    // the call: 0, then 100,000, then 200,000 in the example above. The whole
                    // buffer is passed with bytesRead, and on the shorter last chunk only the
                    // first bytesRead bytes come from this read.
                    ret = RSrv.SendFileChuk(DB_EmpresaName, totalBytesRead, bytesRead, buf);
                    totalBytesRead += bytesRead;
                    // Each reply overwrites lastErrorMsg, so after the loop it holds the last
                    // reply. A reply with more than one non-blank character stops the upload and
                    // stays as the error text.
                    lastErrorMsg = ret;
                    if (ret.trim().length() > 1) {
                        break;
                    }
                }

                filein.close();
            } catch (Exception ex) {
                // A read or send exception replaces lastErrorMsg with its message. Returning here
                // still runs the finally below.
                lastErrorMsg = ex.getMessage();
                return null;
            } finally {
                try {
                    // Runs on every exit from the upload: it closes the stream and deletes the
                    // _seg copy. Closing an already closed FileInputStream has no effect. An
                    // exception here overwrites lastErrorMsg.
                    publishProgress("Concluíndo processo de envio!");
                    if (filein != null) filein.close();
                    file.delete();
                } catch (Exception ex) {
                    lastErrorMsg = ex.getMessage();
                }
            }
            // The outcome is carried by lastErrorMsg, not by the return value.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            //----------------------------------------------------------//
            m_dialog.show();
            // Runs on the UI thread for each publishProgress call and puts the text into the
            // shared dialog.
            m_dialog.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //----------------------------------------------------------//
            ((Activity) m_ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Same rule as the upload loop. Null, or two or more visible characters such as an
            // exception message or a server reply, is a failure. An empty string or a single
            // character counts as success.
            if (lastErrorMsg == null || lastErrorMsg.trim().length() > 1) {
                m_dialog.dismiss();
                if (thisInstance.onTerminou != null) {
                    thisInstance.onTerminou.onTerminou(false, lastErrorMsg);
                }
            } else {
                // On success the dialog is left showing and is reused by the next task, which
                // dismisses it when done.
                m_dialog.setMessage("Integrando movimentos.");
                new AWVendedor_DeviceToSQL().execute();
            }
        }
    }


    // ---------------------------------------------------------------------------- //
    // -------   Logo que conclui envio da DB para o Servidor Chama o metodo       --//
    // -------------  AWVendedor_DeviceToSQL no WS Import     ------------------------ //
    // ---------------------------------------------------------------------------- //
    private class AWVendedor_DeviceToSQL extends AsyncTask<Void, String, Boolean> {
        /**
         * Filled from the web service reply. listaNovosClientes holds old,new client code pairs
         * joined by ';'. listaErrosAtrib holds the decoded attribution error report.
         */
        String listaNovosClientes = "";
        String listaErrosAtrib = "";

        /**
         * Writes into the shared dialog that EnviaDBTOSrv left showing.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            m_dialog.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // The screen-on flag is added again because EnviaDBTOSrv.onPostExecute has just
            // cleared it.
            super.onPreExecute();
            //----------------------------------------------------------//
            ((Activity) m_ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The outcome is reported to onTerminou inside AWVendedor_DeviceToSQL1 through
            // runOnUiThread. onPostExecute only clears the flag and dismisses the dialog.
            return AWVendedor_DeviceToSQL1();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            ((Activity) m_ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                // Any exception from dismiss is printed and otherwise ignored.
                m_dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Builds and sends one SOAP request, then parses the reply. On success it updates the
         * local database and, if configured, runs events and service notes. Before each return it
         * posts the result to onTerminou on the UI thread.
         */
        private boolean AWVendedor_DeviceToSQL1() {
            listaNovosClientes = "";
            listaErrosAtrib = "";
            String URL = MainMod.WS_Service_ServerAddress;
            // Request body for the AWVendedor_DeviceToSQL operation in the tempuri.org namespace.
            // Properties are added one by one by name.
            SoapObject output = new SoapObject("http://tempuri.org/", "AWVendedor_DeviceToSQL");
            PropertyInfo _Temp = new PropertyInfo();
            _Temp.setName("pp");
            _Temp.setValue(451263);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("assembly");
            _Temp.setValue(new String(MainMod.AssemblyKeyP));
            output.addProperty(_Temp);

            // s, db, u and p carry MainMod's SQL server settings, while ls, lu and lp carry the
            // corresponding LIC settings.
            _Temp = new PropertyInfo();
            _Temp.setName("s");
            _Temp.setValue(MainMod.WS_Service_SQLServer);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("db");
            _Temp.setValue(MainMod.WS_Service_SQLDataBase);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("u");
            _Temp.setValue(MainMod.WS_Service_SQLLogin);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("p");
            _Temp.setValue(MainMod.WS_Service_SQLPassword);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("ls");
            _Temp.setValue(MainMod.WS_Service_SQLServerLIC);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("lu");
            _Temp.setValue(MainMod.WS_Service_SQLLoginLIC);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("lp");
            _Temp.setValue(MainMod.WS_Service_SQLPasswordLIC);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("did");
            _Temp.setValue(MainMod.Device_ID);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("db_filename");
            // Same name the chunks were sent under in EnviaDBTOSrv.
            _Temp.setValue(MainMod.DB_EmpresaName);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("utilizador");
            _Temp.setValue(MainMod.config_ExportVendedores.UtilAssoc);
            output.addProperty(_Temp);

            _Temp = new PropertyInfo();
            _Temp.setName("transferepda2sql");
            // Sent as an int, converted from the flag stored by StartEnvio.
            _Temp.setValue(Funcoes.int_BoolToInt(TransfereExistPDA2SQL));
            output.addProperty(_Temp);


            // Sets a process-wide system property, so HTTP keep-alive is turned off for every
            // connection in the app, not only this call.
            System.setProperty("http.keepAlive", "false");
            SoapSerializationEnvelope soapEnveloper = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // With dotNet true, ksoap2 serializes the request in the form a .NET service uses.
            soapEnveloper.dotNet = true;
            soapEnveloper.setOutputSoapObject(output);
            // The timeout is 10 * 60 * 1000 = 600,000 ms, ten minutes.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10 * 60 * 1000);

            String msg = "";
            boolean retOK = false;
            try {
                // The SOAP action is the tempuri.org interface path for the same operation. The
                // call blocks this worker thread until a reply arrives or the timeout expires.
                androidHttpTransport.call("http://tempuri.org/IAndroidImport/AWVendedor_DeviceToSQL", soapEnveloper);
                String message = soapEnveloper.getResponse().toString();
                // There are three reply shapes. Exactly ok after trimming is success with no
                // lists. A reply starting with clientes or atribuic is success carrying Base64
                // lists. Anything else is an error message.
                if (!message.trim().equals("ok")) {
                    if (message.trim().startsWith("clientes") || message.trim().startsWith("atribuic")) {
                        retOK = true;
                        // A reply of the form clientes + A + atribuic + B splits into
                        // ["clientes"+A, B]. A reply starting with atribuic gives an empty first
                        // element, which means no client list.
                        String[] stringArray = message.split("atribuic");
                        if (stringArray[0].length() > 0) {
                            // substring(8) drops the 8-character clientes prefix before Base64
                            // decoding.
                            byte[] bytesDecodedByte = org.kobjects.base64.Base64.decode(stringArray[0].substring(8));
                            listaNovosClientes = new String(bytesDecodedByte);
                        } else {
                            listaNovosClientes = "";
                        }
                        // split drops trailing empty strings, so a reply ending in atribuic gives
                        // one element and listaErrosAtrib stays empty.
                        if (stringArray.length > 1) {
                            if (stringArray[1].length() > 0) {
                                byte[] bytesDecodedByte = org.kobjects.base64.Base64.decode(stringArray[1]);
                                listaErrosAtrib = new String(bytesDecodedByte);
                            } else {
                                listaErrosAtrib = "";
                            }
                        }
                    } else {
                        retOK = false;
                        lastErrorMsg = message;
                        // A leading exp_ of 4 characters is removed, so exp_X becomes X.
                        if (lastErrorMsg.startsWith("exp_")) {
                            lastErrorMsg = lastErrorMsg.substring(4);
                        }
                    }
                } else {
                    retOK = true;
                }

                // On an error reply, msg becomes the service message. On success, lastErrorMsg
                // still holds the last upload reply, and the call below replaces msg with an empty
                // string or the attribution warning.
                msg = lastErrorMsg;
                if (retOK) {
                    // Runs before events and service notes, so local rows are flagged as sent even
                    // if those later steps fail.
                    msg = ActualizaRegistosComoEnviados_AWVend_Fact_sync(listaNovosClientes, listaErrosAtrib);
                }

                //-----------------------------------------------------------//
                if (retOK && MainMod.config_Servicos == 1) {
                    CEventosImportExport ev = new CEventosImportExport(m_ctx, (Activity) m_ctx);
                    // Progress from the event export is relayed to the shared dialog through this
                    // task's publishProgress.
                    ev.setOnPublishProgressListener(new CEventosImportExport.onProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(String msg) {
                            publishProgress(msg);
                        }
                    });
                    retOK = ev.ExportaEventos(false, true);
                    if (retOK) {
                        msg += "\r\nEventos exportados com sucesso!";
                    } else {
                        msg += "\r\nFalha na exportação dos eventos!";
                        msg += "\r\n" + ev.lastErrorMsg;
                    }

                }
                // With config_Servicos 1, the run reports failure only if integration or event
                // export failed. A service-note failure inside this branch is appended to msg but
                // still reported with success true.
                if (MainMod.config_Servicos == 1) {
                    if (retOK) {
                        EnviaServicosToSQL servicos = new EnviaServicosToSQL(m_ctx);
                        servicos.setOnPublishProgressListener(new EnviaServicosToSQL.onProgressUpdateListener() {
                            @Override
                            public void onProgressUpdate(String msg) {
                                publishProgress(msg);
                            }
                        });
                        final String finalMsg;
                        try {
                            publishProgress("Enviando Notas de Serviço");
                            // Because of the && below, Integra_DB runs only if Prepara_Envia_DB
                            // returned true. The servicos records are flagged as sent only after
                            // both succeed.
                            boolean enviado = servicos.Prepara_Envia_DB(MainMod.DB_ObrasName);
                            publishProgress("Integrando Notas de Serviço");
                            if (enviado && servicos.Integra_DB()) {
                                publishProgress("Finalizando Notas de Serviço");
                                servicos.ActualizaRegistosComoEnviados();
                                msg += "\r\nNotas de Serviço integradas com sucesso!";

                                // MainMod.msg_conv_cod_maq is appended as it stands, with no
                                // separator added here.
                                if (servicos.ShowMsg_ConvMaq) {
                                    msg += MainMod.msg_conv_cod_maq;
                                }
                            } else {
                                msg += "\r\nFalha na integração da Notas de Serviço!";
                                // Same exp_ stripping as for the main reply, applied to the
                                // service-notes error.
                                if (servicos.lastErrorMsg.startsWith("exp_")) {
                                    msg += "\r\n" + servicos.lastErrorMsg.substring(4);
                                } else {
                                    msg += "\r\n" + servicos.lastErrorMsg;
                                }
                            }
                            // Copied into a final local because msg is reassigned above, and the
                            // Runnable can only capture effectively final variables.
                            finalMsg = msg;
                            ((Activity) m_ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (thisInstance.onTerminou != null)
                                        thisInstance.onTerminou.onTerminou(true, finalMsg);
                                }
                            });
                        } catch (final Exception ex) {
                            ((Activity) m_ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (thisInstance.onTerminou != null)
                                        thisInstance.onTerminou.onTerminou(false, ex.getMessage());
                                }
                            });
                        }

                        return retOK;
                    } else {
                        // Reached when integration or event export failed with services enabled.
                        // msg holds the collected text.
                        final String finalMsg2 = msg;
                        ((Activity) m_ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thisInstance.onTerminou != null)
                                    thisInstance.onTerminou.onTerminou(false, finalMsg2);
                            }
                        });

                        return retOK;
                    }
                } else {
                    // Without services, the listener gets retOK and msg directly. For an error
                    // reply, msg is the service message with any exp_ prefix removed.
                    final boolean finalRetOK = retOK;
                    final String finalMsg3 = msg;
                    ((Activity) m_ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (thisInstance.onTerminou != null)
                                thisInstance.onTerminou.onTerminou(finalRetOK, finalMsg3);
                        }
                    });
                    return retOK;
                }
            } catch (ConnectException exCon) {
                // The fixed message is stored in lastErrorMsg before posting, and the Runnable
                // reads the field when it runs.
                lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                ((Activity) m_ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thisInstance.onTerminou != null)
                            thisInstance.onTerminou.onTerminou(false, lastErrorMsg);
                    }
                });
                return false;
            } catch (final Exception ex) {
                //----------------------------------------------------//
                ((Activity) m_ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thisInstance.onTerminou != null)
                            thisInstance.onTerminou.onTerminou(false, ex.getMessage());
                    }
                });
                lastErrorMsg = ex.getMessage();
                ex.printStackTrace();
                return false;
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------------

    private class ActualizaRegistosComoEnviados extends AsyncTask<Void,Void,Void> {
        String m_msg="";
        String m_listaNovosClientes="";
        String m_listaErrosAtrib="";
        public ActualizaRegistosComoEnviados(String listaNovosClientes, String listaErrosAtrib,String msg){
            this.m_msg=msg;
            this.m_listaNovosClientes=listaNovosClientes;
            this.m_listaErrosAtrib=listaErrosAtrib;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Clears the saved attribution report first. onPostExecute writes it again if error
            // text was supplied.
            SaveSettings.setStringSetting(m_ctx, "UltRelAtrib", "");
            SaveSettings.setStringSetting(m_ctx, "UltRelAtribData", "");
            //---------------------------------------------------------------//

            //---- Após a exportação os novos códigos de clientes devem ser substituídos no resto das tabelas ----//
            //---- nos registos ainda não enviados ---------------------//
            DB_Empresa m_dbEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            try {
                m_dbEmp.open();
                // For example, C10,1001;C11,1002 gives two pairs, and each old code is replaced by
                // the new one in Clientes and in client-side rows (CliFor='C') of the movement
                // tables. A piece of one character or less after trimming is skipped.
                if (m_listaNovosClientes.trim().length() > 0) {
                    String[] separated = m_listaNovosClientes.split(";");
                    for (String vals : separated) {
                        if (vals.trim().length() > 1) {
                            String[] campos = vals.split(",");
                            String oldCode = campos[0];
                            String newCode = campos[1];
                            String query = "";

                            //====================================
                            query = "Update Clientes Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 ";
                            // Only rows with RegistoServer 0 or NULL are renamed, so rows already
                            // sent keep the codes they were sent with.
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update Atribui Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update DadosTransporte Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update HistoricoGuias Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C'  ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update ImpostosMovProduto Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update ImpostosMovTerceiro Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update MovBanco Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update MovCliente Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update MovEnc Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 and Clifor='C'  ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update MovEncLin Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and Clifor='C'  ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                            //=====================================
                            query = "Update MovProduto Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                            m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});
                        }
                    }
                }
                // After remapping, each unsent row in these tables gets RegistoServer=1. The next
                // upload copy then removes them through its registoserver=1 deletes.
                m_dbEmp.Database().execSQL("Update Clientes Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovCliente Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovProduto Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovEnc Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovEncLin Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovBanco Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovCaixa Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovProduto_Ligacoes Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update DadosTransporte Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update HistoricoGuias Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update ImpostosMovTerceiro Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update ImpostosMovProduto Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update MovProdutoOutrosDados Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update Atribui Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
                m_dbEmp.Database().execSQL("Update Tbc_Movimentos Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");


                // Removes Tbc_Movimentos rows whose tipo, numero and ano are all empty strings. In
                // SQLite length(NULL) is NULL, so rows with NULL in those columns are not matched.
                m_dbEmp.Database().execSQL("Delete from Tbc_Movimentos Where length(tipo)=0 and length(numero)=0 and length(ano)=0 ");
            }catch(Exception ex) {

            }finally {
                if (m_dbEmp.Database().isOpen())
                    m_dbEmp.close();
            }

            //-------------------------------------------------------------------------------//


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A non-empty error report triggers a failure sound and an alert, and the report is
            // saved with the current date-time under UltRelAtrib and UltRelAtribData. Otherwise
            // both settings are cleared.
            if (m_listaErrosAtrib.length() > 0) {
                Alert AlertBox = new Alert(m_ctx);
                VibraSounds.Play_Fail(m_ctx);
                AlertBox.ShowInfoAlert("Atenção!", "Foram registadas falhas na transferência de atribuições de recibos.\nConsulte o relatório de passagem de atribuições!", "OK");

                SaveSettings.setStringSetting(m_ctx, "UltRelAtrib", m_listaErrosAtrib);
                SaveSettings.setStringSetting(m_ctx, "UltRelAtribData", Funcoes.string_getCurrentDateTime());
            } else {
                SaveSettings.setStringSetting(m_ctx, "UltRelAtrib", "");
                SaveSettings.setStringSetting(m_ctx, "UltRelAtribData", "");
            }
            // Reports success with the message passed to the constructor, after the report has
            // been saved.
            if(thisInstance.onTerminou!=null)
                thisInstance.onTerminou.onTerminou(true,m_msg);

            super.onPostExecute(aVoid);
        }
    }

    /**
     * This is the synchronous variant called from the worker thread. It remaps new client codes,
     * marks unsent rows as sent, saves the attribution report, and returns either an empty string
     * or the attribution warning. A database error is thrown, so the send ends as failed.
     */
    private String ActualizaRegistosComoEnviados_AWVend_Fact_sync(String listaNovosClientes, String listaErrosAtrib) {
        String msg = "";
        // Cleared up front, so a run that throws below leaves no report from an earlier run.
        SaveSettings.setStringSetting(m_ctx, "UltRelAtrib", "");
        SaveSettings.setStringSetting(m_ctx, "UltRelAtribData", "");
        //---------------------------------------------------------------//
        //---- Após a exportação os novos códigos de clientes devem ser substituídos no resto das tabelas ----//
        //---- nos registos ainda não enviados ---------------------//
        DB_Empresa m_dbEmp = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        try {
            m_dbEmp.open();
            // Same pair format as the asynchronous variant. An entry with no comma makes campos[1]
            // throw, which ends in the RuntimeException below.
            if (listaNovosClientes.trim().length() > 0) {
                String[] separated = listaNovosClientes.split(";");
                for (String vals : separated) {
                    if (vals.trim().length() > 1) {
                        String[] campos = vals.split(",");
                        String oldCode = campos[0];
                        String newCode = campos[1];
                        String query = "";

                        //====================================
                        query = "Update Clientes Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 ";
                        // Only rows still unsent (RegistoServer 0 or NULL) take the new code. The
                        // other tables follow with CliFor='C' where the table has that column.
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update Atribui Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update DadosTransporte Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update HistoricoGuias Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C'  ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update ImpostosMovProduto Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update ImpostosMovTerceiro Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update MovBanco Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update MovCliente Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update MovEnc Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 and Clifor='C'  ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update MovEncLin Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and Clifor='C'  ";
                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});

                        //=====================================
                        query = "Update MovProduto Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";

                        m_dbEmp.Database().execSQL(query, new Object[]{newCode, oldCode});
                        //=====================================
                        if(FuncoesDB.Table_Exists(m_dbEmp,"ObrasMovSer")) {
                            DB_Obras dbObr=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
                            try
                            {
                                dbObr.open();
                                // Sets Enviado=1 on every ObrasServicos row still 0 or NULL. After
                                // the first pass, later passes match no rows.
                                query="Update ObrasServicos Set Enviado=1 Where ifnull(Enviado, 0)=0 ";
                                dbObr.Database().execSQL(query);
                            }
                            catch (Exception ex){
                            }finally {
                                if(dbObr.Database().isOpen())
                                    dbObr.Database().close();
                            }
                        }
                    }
                }
            }
            // Flags unsent rows in the same tables as the asynchronous variant. It runs whether or
            // not any codes were remapped.
            m_dbEmp.Database().execSQL("Update Clientes Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovCliente Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovProduto Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovEnc Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovEncLin Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovBanco Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovCaixa Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovProduto_Ligacoes Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update DadosTransporte Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update HistoricoGuias Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update ImpostosMovTerceiro Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update ImpostosMovProduto Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update MovProdutoOutrosDados Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update Atribui Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Update Tbc_Movimentos Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ");
            m_dbEmp.Database().execSQL("Delete from Tbc_Movimentos Where length(tipo)=0 and length(numero)=0 and length(ano)=0 ");
        } catch (Exception ex) {
            // The message falls back to ex.toString() when getMessage() is null, so the text
            // passed on is not null. The original exception is kept as the cause.
            throw new RuntimeException("Falha ao marcar os registos como enviados!\r\n" + ((ex.getMessage() != null) ? ex.getMessage() : ex.toString()), ex);
        } finally {
            // The company database is closed on success and on failure before the report is saved.
            if (m_dbEmp.Database().isOpen())
                m_dbEmp.close();
        }

        //-------------------------------------------------------------------------------//

        if (listaErrosAtrib.length() > 0) {
            // msg stays empty when no attribution errors came back. The caller uses this return
            // value as the success message for onTerminou.
            msg = "Foram registadas falhas na transferência de atribuições de recibos.\nConsulte o relatório de passagem de atribuições!";

            // The report is saved together with the current date-time.
            SaveSettings.setStringSetting(m_ctx, "UltRelAtrib", listaErrosAtrib);
            SaveSettings.setStringSetting(m_ctx, "UltRelAtribData", Funcoes.string_getCurrentDateTime());
        } else {
            SaveSettings.setStringSetting(m_ctx, "UltRelAtrib", "");
            SaveSettings.setStringSetting(m_ctx, "UltRelAtribData", "");
        }

        return msg;
    }
}
