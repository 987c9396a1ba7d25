package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WMenu extends Activity {

    Activity m_activity;
    private Context mctx;
    private String lastErrorMsg = "";
    private boolean isLoading = false;
    private int temporientation = 0;

    /**
     * Asks the service to prepare a transfer database, polls until it is ready, and downloads it
     * in Base64 chunks. It then merges its guide counters, stock and movement tables into the
     * company database, and finally starts LoadDados.
     */
    public class ImportaDados_Reforco extends AsyncTask<Void, String, Boolean> {

        private ProgressDialog pgdial;
        public Context Ctx;
        /**
         * Hides WMenu.lastErrorMsg, so onPostExecute shows this task's message and the outer field
         * is not changed.
         */
        private String lastErrorMsg = "";
        private String m_dbVendasName;

        public ImportaDados_Reforco (String pv_dbVendasName)
        {
            m_dbVendasName = pv_dbVendasName;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgdial.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {

            pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);

            // The current orientation is stored in the outer field temporientation.
            temporientation = getRequestedOrientation();

            // Set on the UI thread before the work starts and cleared in onPostExecute on both
            // outcomes.
            isLoading = true;

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            pgdial.dismiss();

            if (result) {
                // LoadDados runs only after a successful import.
                new LoadDados().execute();
            } else {
                VibraSounds.Play_Fail(mctx);
                new Alert(mctx).ShowInfoAlert("Atenção", MainMod.FiltraMsgExcep(lastErrorMsg), "Ok").show();
            }
            isLoading = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The first five parameter names get this prefix (i_pp, i_ser, i_db, i_l, i_p); the
            // rest are sent as written.
            String prefix = "i_";

            lastErrorMsg = "";

            String _WS_Service_Address = MainMod.WS_Service_ServerAddress;

            String _WS_Service_NameSpace = "http://tempuri.org/";
            String _WS_Service_MethodName = "SQLToSQLite_AWVendedor_Reforco";

            // Must be the namespace followed by the service contract name and
            // _WS_Service_MethodName.
            String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_AWVendedor_Reforco";

            SoapObject SOAPRequest = new SoapObject(_WS_Service_NameSpace, _WS_Service_MethodName);

            PropertyInfo VarSoap = new PropertyInfo();
            VarSoap.setName(prefix +"pp"); VarSoap.setValue("SERVICE_PP_PLACEHOLDER"); SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName(prefix+"ser"); VarSoap.setValue(MainMod.WS_Service_SQLServer); SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName(prefix+"db");
            VarSoap.setValue(MainMod.WS_Service_SQLDataBase); SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName(prefix+"l"); VarSoap.setValue(MainMod.WS_Service_SQLLogin);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName(prefix+"p"); VarSoap.setValue(MainMod.WS_Service_SQLPassword);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName("utilizador"); VarSoap.setValue(MainMod.config_Utilizador);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName("deviceid"); VarSoap.setValue(MainMod.Device_ID);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo(); VarSoap.setName("dbvendasname"); VarSoap.setValue(m_dbVendasName);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName("licsrv");
            VarSoap.setValue(MainMod.WS_Service_SQLServerLIC);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName("licuid");
            VarSoap.setValue(MainMod.WS_Service_SQLLoginLIC);
            SOAPRequest.addProperty(VarSoap);

            VarSoap = new PropertyInfo();
            VarSoap.setName("licpwd");
            VarSoap.setValue(MainMod.WS_Service_SQLPasswordLIC);
            SOAPRequest.addProperty(VarSoap);

            // Turns HTTP keep-alive off for the whole process, not only for this call.
            System.setProperty("http.keepAlive", "false");

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // Encodes the request in the form .NET SOAP services expect.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(SOAPRequest);

            HttpTransportSE Http_ImportDB;

            try {
                // The timeout is 2 × 60 × 1000 = 120000 ms. The transport is built before the
                // other try block, so a failure here returns false and leaves lastErrorMsg empty.
                Http_ImportDB = new HttpTransportSE(_WS_Service_Address, 2 * 60 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            String _Ret;
            long tempLong = 0;
            long fileLength = 0;
            ServiceConnect MYServiceConnects;

            try {

                publishProgress("Preparando dados!");

                Http_ImportDB.call(SOAP_ACTION, soapEnvelope);

                _Ret = soapEnvelope.getResponse().toString();

                // The service reports errors in the response text with an "exp_" prefix, checked
                // case-insensitively, instead of a SOAP fault.
                if (_Ret.toLowerCase().startsWith("exp_")) {
                    lastErrorMsg = _Ret;
                    return false;
                }

                MYServiceConnects = new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);

                // CheckFile returns an empty string on error, one character while the file is not
                // ready, and "name|length" when it is. Polling repeats every two seconds until one
                // of the other two answers arrives.
                do {
                    String TR = MYServiceConnects.CheckFile(_Ret);
                    if (TR.length() == 0) {
                        lastErrorMsg = MYServiceConnects.lastErrorMsg;
                        return false;
                    }

                    if (TR.length() > 1) {
                        // GetFileSize runs before _Ret is replaced below, so it gets the original
                        // name returned by the SOAP call.
                        tempLong = MYServiceConnects.GetFileSize(_Ret);
                        publishProgress("Copiando dados!");

                        // From here on _Ret holds the part before "|", and that name is used for
                        // the chunk reads and KillFile.
                        _Ret = TR.substring(0, TR.indexOf("|"));
                        fileLength = Funcoes.long_Parse(TR.substring(TR.indexOf("|") + 1));
                        break;
                    }
                    // Deixa a respira, e tenta um pouco mais tarde!
                    Thread.sleep(2000);
                } while (true);

            } catch (ConnectException ex) {
                // ConnectException extends SocketException, so it must be caught first to get this
                // message.
                lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                return false;
            } catch (SocketTimeoutException ex) {
                lastErrorMsg = ex.getMessage();
                return false;
            } catch (SocketException e) {
                lastErrorMsg = e.getMessage();
                return false;
            } catch (Exception ex) {
                lastErrorMsg = ex.getMessage();
                return false;
            }

            try {

                // Ficheiro local onde é gravada a BD de transferência
                File mytempDB = new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_TransfName);

                // Opening the stream replaces any transfer database left from an earlier import.
                FileOutputStream saveData = new FileOutputStream(mytempDB);
                String byteArrayasString = "";
                long filePos = 0;
                long bytesRead = 0;
                int retrys = 0;

                // A local copy, because the last request shrinks it without changing the shared
                // setting.
                long ChunkSize = MainMod.FileGet_ChunkSize;

                // filePos only advances when a chunk arrives, so a reply starting with "exp_"
                // makes the next pass ask for the same range again. retrys is never reset, so it
                // counts failures over the whole download, and the fourth failure ends the loop.
                while (bytesRead < tempLong)
                {
                    // Trims the last request to what is left of the file. With fileLength 10000,
                    // chunk size 4096 and filePos 8192, it asks for 1808 bytes.
                    if (filePos + ChunkSize > fileLength)
                        ChunkSize = fileLength - filePos;

                    byteArrayasString = MYServiceConnects.GetFileChuk(_Ret, filePos, ChunkSize);
                    if (!byteArrayasString.trim().startsWith("exp_")){
                        filePos += ChunkSize;
                        byte[] buffer = Base64.decode(byteArrayasString);
                        saveData.write(buffer);
                        // bytesRead counts decoded bytes and is what ends the loop; filePos counts
                        // the requested range and is what is sent to GetFileChuk.
                        bytesRead += buffer.length;
                        // The division is on longs before the cast, so the percentage is whole.
                        // With bytesRead 1500 and tempLong 4000 it shows "37.0%".
                        publishProgress("Copiando dados (" + (double) (100 * bytesRead / tempLong) + "%)");
                    }else{
                        retrys++;
                        if (retrys > 3){
                            lastErrorMsg = byteArrayasString;
                            break;
                        }
                    }
                }

                saveData.close();

                // The server copy is removed before the local merge starts.
                MYServiceConnects.KillFile(_Ret);

                DB_Empresa mydb = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                DB_Transf mydbTransf = new DB_Transf(mctx, MainMod.DB_TransfName);

                try {
                    mydb.open();
                    mydbTransf.open();

                    Cursor cur;
                    String LastGuiaTipo = "";
                    String LastGuiaNum = "";
                    String LastGuiaAno = "";
                    String LastGuiaATDocCodeID = "";

                    // Only the first row of ConfiguraExportVendedores is read.
                    cur = mydbTransf.Database().rawQuery("Select LastGuiaTipo, LastGuiaNum, LastGuiaAno, LastGuiaATDocCodeID from ConfiguraExportVendedores", null);
                    if (cur.moveToFirst()) {
                        LastGuiaTipo = FuncoesDB.cs(cur, "LastGuiaTipo");
                        LastGuiaNum = FuncoesDB.cs(cur, "LastGuiaNum");
                        LastGuiaAno = FuncoesDB.cs(cur, "LastGuiaAno");
                        LastGuiaATDocCodeID = FuncoesDB.cs(cur, "LastGuiaATDocCodeID");

                    }
                    cur.close();

                    ContentValues args = new ContentValues();

                    args.put("LastGuiaTipo", LastGuiaTipo);
                    args.put("LastGuiaNum", LastGuiaNum);
                    args.put("LastGuiaAno", LastGuiaAno);
                    args.put("LastGuiaATDocCodeID", LastGuiaATDocCodeID);

                    // Writes to every row with NumRegisto above 0. If the transfer table had no
                    // row, empty strings are written.
                    mydb.Database().update("ConfiguraExportVendedores", args, "NumRegisto>?", new String[]{String.valueOf(0)});

                    //Recupera o valor das Existências iniciais
                    String _Codigo;
                    String _Localizacao;
                    String _Lote;
                    String _Estacao;
                    String _Sexo;
                    String _Referencia;
                    String _Modelo;
                    String _Cor;
                    String _Tamanho;
                    String _Comprimento;
                    String _Fornece;
                    double _QuantIni;
                    double _ExistNew;

                    cur = mydbTransf.Database().rawQuery("Select * from ProdutosExistencias ", null);
                    // The quantity columns are doubles, while every key column is read as a string
                    // for the WHERE arguments.
                    while (cur.moveToNext()) {

                        _Codigo = FuncoesDB.cs(cur, "Codigo");
                        _Localizacao = FuncoesDB.cs(cur, "Localizacao");
                        _Lote = FuncoesDB.cs(cur, "Lote");
                        _Estacao = FuncoesDB.cs(cur, "Estacao");
                        _Sexo = FuncoesDB.cs(cur, "Sexo");
                        _Referencia = FuncoesDB.cs(cur, "Referencia");
                        _Modelo = FuncoesDB.cs(cur, "Modelo");
                        _Cor = FuncoesDB.cs(cur, "Cor");
                        _Tamanho = FuncoesDB.cs(cur, "Tamanho");
                        _Comprimento = FuncoesDB.cs(cur, "Comprimento");
                        _Fornece = FuncoesDB.cs(cur, "Fornece");
                        _QuantIni = FuncoesDB.cd(cur, "QuantIni");

                        CTabProdutos mydbProdutos = new CTabProdutos();
                        // Only products that LoadDB finds are updated. Rows for other codes in the
                        // transfer file are skipped.
                        if (mydbProdutos.LoadDB(mctx, _Codigo)) {

                            // New stock = new initial quantity − previous initial quantity +
                            // current stock, which keeps the movements made since the last load.
                            // With new initial 50, previous initial 40 and current 35, the result
                            // is 45.
                            _ExistNew = _QuantIni - mydbProdutos.get_ExistenciaInicial(_Localizacao, _Lote, _Estacao, _Sexo, _Referencia, _Modelo, _Cor, _Tamanho, _Comprimento, _Fornece);
                            _ExistNew = _ExistNew + mydbProdutos.get_Existencia(_Localizacao, _Lote, _Estacao, _Sexo, _Referencia, _Modelo, _Cor, _Tamanho, _Comprimento, _Fornece);

                            args = new ContentValues();
                            args.put("QuantIni", _QuantIni);
                            args.put("QuantExiste", _ExistNew);

                            // Guardar a entrada da nova existencia
                            mydb.Database().update("ProdutosExistencias", args,
                                    "Codigo=? and Localizacao=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornece=? ",
                                    new String[]{_Codigo, _Localizacao, _Lote, _Estacao, _Sexo, _Referencia, _Modelo, _Cor, _Tamanho, _Comprimento, _Fornece}
                            );
                        }
                    }
                    cur.close();

                    // FASE Final de Importação...!
                    mydbTransf.close();

                    // Keeps the in-memory configuration the same as the values just stored in the
                    // database.
                    MainMod.config_ExportVendedores.LastGuiaTipo = LastGuiaTipo;
                    MainMod.config_ExportVendedores.LastGuiaNum = LastGuiaNum;
                    MainMod.config_ExportVendedores.LastGuiaAno = LastGuiaAno;
                    MainMod.config_ExportVendedores.LastGuiaATDocCodeID = LastGuiaATDocCodeID;



                    // ***********************************************
                    // Grava la a informação numa tabela definitiva
                    //
                    // Ver que campos devemos usar (todos menos o NumRegisto)
                    // ***********************************************
                    StringBuilder strMovCliente = new StringBuilder("");
                    StringBuilder strMovProduto = new StringBuilder("");
                    StringBuilder strDadosTransporte = new StringBuilder("");
                    StringBuilder strMovProdutoOutrosDados = new StringBuilder("");
                    StringBuilder strImpostosMovProduto = new StringBuilder("");
                    StringBuilder strImpostosMovTerceiro = new StringBuilder("");
                    String strsql;

                    // The column list comes from the destination table, without NumRegisto
                    // (trimmed, case-insensitive), so the destination assigns its own NumRegisto.
                    // The same names must exist in the matching trfDB table. With Limit 1, an
                    // empty destination table gives no row and so no column names, and that
                    // table's copy below is skipped.
                    cur = mydb.Database().rawQuery("Select * from MovCliente Limit 1", null);
                    if (cur.moveToNext()) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strMovCliente.length() > 0)
                                    strMovCliente.append(", ");
                                strMovCliente.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from MovProduto Limit 1", null);
                    if (cur.moveToNext()) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strMovProduto.length() > 0)
                                    strMovProduto.append(", ");
                                strMovProduto.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from DadosTransporte Limit 1", null);
                    if (cur.moveToNext()) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strDadosTransporte.length() > 0)
                                    strDadosTransporte.append(", ");
                                strDadosTransporte.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from MovProdutoOutrosDados Limit 1", null);
                    if (cur.moveToNext()) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strMovProdutoOutrosDados.length() > 0) {
                                    strMovProdutoOutrosDados.append(", ");
                                }
                                strMovProdutoOutrosDados.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from ImpostosMovProduto Limit 1", null);
                    if (cur.moveToNext()) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strImpostosMovProduto.length() > 0) {
                                    strImpostosMovProduto.append(", ");
                                }
                                strImpostosMovProduto.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    cur = mydb.Database().rawQuery("Select * from ImpostosMovTerceiro Limit 1", null);
                    if (cur.moveToNext()) {
                        for (int a = 0, cColCount = cur.getColumnCount(); a < cColCount; a++) {
                            if (!cur.getColumnName(a).trim().toLowerCase().equals("numregisto")) {
                                if (strImpostosMovTerceiro.length() > 0) {
                                    strImpostosMovTerceiro.append(", ");
                                }
                                strImpostosMovTerceiro.append(cur.getColumnName(a));
                            }
                        }
                    }
                    cur.close();

                    // Transferir os dados para as tabelas definitivas...
                    mydb.AttachDatabase(MainMod.DB_TransfName, "trfDB");
                    Log.w("DB_Name", MainMod.DB_TransfName);

                    if (strMovCliente.length() > 0) {
                        strsql = "Insert Into MovCliente (" + strMovCliente.toString() + ") Select " + strMovCliente.toString() + " from trfDB.MovCliente";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strMovProduto.length() > 0) {
                        strsql = "Insert Into MovProduto (" + strMovProduto.toString() + ") Select " + strMovProduto.toString() + " from trfDB.MovProduto";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strDadosTransporte.length() > 0) {
                        strsql = "Insert Into DadosTransporte (" + strDadosTransporte.toString() + ") Select " + strDadosTransporte.toString() + " from trfDB.DadosTransporte";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strMovProdutoOutrosDados.length() > 0) {
                        strsql = "Insert Into MovProdutoOutrosDados (" + strMovProdutoOutrosDados.toString() + ") Select " + strMovProdutoOutrosDados.toString() + " from trfDB.MovProdutoOutrosDados";
                        mydb.Database().execSQL(strsql);
                    }
                    if (strImpostosMovProduto.length() > 0) {
                        strsql = "Insert Into ImpostosMovProduto (" + strImpostosMovProduto.toString() + ") Select " + strImpostosMovProduto.toString() + " from trfDB.ImpostosMovProduto";
                        mydb.Database().execSQL(strsql);
                    }

                    if (strImpostosMovTerceiro.length() > 0) {
                        strsql = "Insert Into ImpostosMovTerceiro (" + strImpostosMovTerceiro.toString() + ") Select " + strImpostosMovTerceiro.toString() + " from trfDB.ImpostosMovTerceiro";
                        mydb.Database().execSQL(strsql);
                    }

                    // Must run before mydb.close(), while the attached name is still in use on
                    // this connection.
                    mydb.Database().execSQL("Detach trfDB");

                    mydb.close();

                } catch (Exception ex) {
                    lastErrorMsg = ex.getMessage();
                }

            } catch (Exception ex) {
                lastErrorMsg = ex.getMessage();
                return false;
            }

            return true;
        }
    }
}
