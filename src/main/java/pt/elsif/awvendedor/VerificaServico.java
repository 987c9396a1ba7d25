/*
 * Tests in the background whether the SOAP web service answers a test call, then chains a
 * ServiceVersion check and reports through a listener. AT_TestaSrv calls the Teste operation while
 * a progress dialog is shown. onPostExecute stores reachability in isServiceAlive and starts the
 * version check. If that check fails on a reachable service, an alert is shown; in every other
 * case the listener receives the version check's own result.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaServico {

    private Context m_ctx;
    ProgressDialog dialog;
    VerificaServico thisInstance;
    private onVerifiedListener onVerified = null;
    /**
     * Written in onPostExecute before the version check starts, and read inside that check's
     * callback to choose between the alert and the listener.
     */
    public boolean isServiceAlive = false;

    public void setOnVerifiedListener(onVerifiedListener listener){
        this.onVerified=listener;
    }

    public VerificaServico(Context ctx){
        this.m_ctx=ctx;
        thisInstance=this;
    }

    public interface onVerifiedListener {
        /**
         * Called with false only when the service could not be reached. When the version check
         * fails on a reachable service, an alert is shown instead and the listener is not called.
         */
        void onVerified(boolean onsuccess);
    }

    /**
     * Each call starts a new task, so each call brings its own progress dialog and its own version
     * check.
     */
    public void Verifica(){new AT_TestaSrv().execute();  }

    private class AT_TestaSrv extends AsyncTask<Void, Void, Boolean>{
        ProgressDialog dialog = new ProgressDialog(m_ctx);
        @Override
        protected Boolean doInBackground(Void... values) {
            return TestaSrv();
        }

        protected void onPreExecute() {
            dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando Serviço ", true);
            super.onPreExecute();
        }

        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            isServiceAlive = result;
            // The version check is started after the dialog is dismissed, whatever TestaSrv
            // returned.
            ServiceVersion smod = new ServiceVersion(m_ctx);
            smod.setOnVerifiedListener(new ServiceVersion.onVerifiedListener() {
                @Override
                public void onVerified(boolean onsuccess){
                    if(!onsuccess && isServiceAlive){
                        Alert malt = new Alert(m_ctx);
                        malt.ShowInfoAlert("Atenção!","A versão do serviço que está a utilizar encontra-se desatualizada para esta versão da aplicação.\n" +
                                "Por favor atualize o Serviço para a última versão disponível.","OK");
                    }else{
                        if (thisInstance.onVerified != null) {
                            thisInstance.onVerified.onVerified(onsuccess);
                        }
                    }
                }
            });
            smod.Verifica();
            super.onPostExecute(result);
        }

        private boolean TestaSrv(){
            String URL = MainMod.WS_Service_ServerAddress;
            String NAMESPACE = "http://tempuri.org/";
            String METHOD_NAME = "Teste";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo pi = new PropertyInfo();
            pi.setName("aa");
            pi.setValue("ok");
            request.addProperty(pi);

            // This is a process-wide system property, so it turns off HTTP keep-alive for every
            // connection made afterwards, not only this one.
            System.setProperty("http.keepAlive", "false");
            // 110 is the envelope version ksoap2 uses for SOAP 1.1.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            soapEnvelope.implicitTypes = true;
            // The transport timeout is 10000 ms, so a server that does not respond turns into
            // false after about ten seconds.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
            boolean retSrv = false;
            try {
                new MarshalBase64().register(soapEnvelope); // serialization
                androidHttpTransport.debug = true;
                // The SOAP action is the namespace followed by "IAndroidImport/" and the method
                // name, so the server must expose Teste under that contract.
                androidHttpTransport.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, soapEnvelope);
                Object result = soapEnvelope.getResponse();
                // The service counts as alive only when the reply, trimmed, is exactly "ok"; any
                // other answer gives false.
                boolean respostaOk = result.toString().trim().equals("ok");

                try {
                    androidHttpTransport.getConnection().disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                retSrv = respostaOk;
            }catch(ConnectException cne){
                ;
            }catch(Exception e){e.printStackTrace();}
            return retSrv;

        }

    }



}
