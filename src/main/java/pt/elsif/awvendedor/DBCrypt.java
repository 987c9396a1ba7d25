/*
 * Makes sure the configuration database and the company database are encrypted with
 * MainMod.Device_ID, behind a progress dialog that cannot be cancelled. The background step
 * encrypts each file whose FuncoesDB.getDatabaseState is 0. It first reads the company file name
 * from Configura if MainMod.DB_EmpresaName is blank, and it reports true only when both steps
 * succeed. onPostExecute dismisses the dialog, then calls the listener with the result and
 * lastError. As an AsyncTask, an instance runs only once, so each check needs a new DBCrypt.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import net.sqlcipher.Cursor;

public class DBCrypt extends AsyncTask<Void, Void, Boolean>  {

    /**
     * Message of the last caught failure; it is passed to the listener and stays empty when
     * nothing failed.
     */
    String lastError ="";

    private onTerminouListener onTerminou = null;
    private ProgressDialog m_dialog;
    private Context mctx;
    private boolean m_skipcrypt = false ;
    DBCrypt thisInstance = this;


    public DBCrypt(Context ctx) {
        mctx = ctx;
    }

    public static interface onTerminouListener {
        public abstract void onTerminou(boolean sucesso,String Erro);
    }

    public void setOnTerminouListener(DBCrypt.onTerminouListener listener ) {
        onTerminou = listener;
    }

    @Override
    protected void onPreExecute() {
        m_dialog = new ProgressDialog(mctx );
        m_dialog.setTitle("Verificando base de dados ! ");
        m_dialog.setMessage("Aguarde por Favor!");
        m_dialog.setCancelable(false);
        m_dialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean retorno = false;
        boolean retornoConfig = false;

        // Only state 0 triggers encryption; any other state counts as fine.
        int st = FuncoesDB.getDatabaseState(mctx ,MainMod.DB_ConfigName);
        if(st==0) {
                try {
                    FuncoesDB.encryptDB(mctx, MainMod.DB_ConfigName, MainMod.Device_ID);
                    retornoConfig = true;
                } catch (IOException e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                }
        }else
            retornoConfig= true;

        // A failed name lookup ends the task with false before the company database is checked.
        if(MainMod.DB_EmpresaName.trim().length()==0 && !IniDBEmpresaName())
            return false;


        // o resultado final só é positivo se ambas as bases estiverem bem
        st = FuncoesDB.getDatabaseState(mctx,MainMod.DB_EmpresaName);
        // Example: if the config encryption threw, retornoConfig is false, so even an already
        // encrypted company database yields false.
        if(st==0) {
                try {
                    FuncoesDB.encryptDB(mctx,  MainMod.DB_EmpresaName, MainMod.Device_ID);
                    retorno = retornoConfig;
                } catch (IOException e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                } catch (Exception e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                }


        }else
            retorno= retornoConfig;


        return retorno;
    }

    @Override
    protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         // The dialog is dismissed before the callback, so the listener can show its own UI.
         m_dialog.dismiss();
        if(thisInstance.onTerminou!=null)   thisInstance.onTerminou.onTerminou(result,lastError);
    }

    public void Processa() {
        m_skipcrypt =false;
        thisInstance.execute();
    }

    /**
     * With skipCrypt the task never runs: any dialog is dismissed and the listener gets success
     * with an empty error at once.
     */
    public void Processa(boolean skipCrypt) {
        m_skipcrypt = skipCrypt;

        if(m_skipcrypt) {
            if (m_dialog != null) m_dialog.dismiss();
            if (thisInstance.onTerminou != null) thisInstance.onTerminou.onTerminou(true,""); // assume q não ocorreu problemas
        }else {
            thisInstance.execute();
        }
      }

    /**
     * Takes the first active row. Errors are kept in lastError, leave DB_EmpresaName blank and
     * give false; with no active row the name stays blank and true is returned.
     */
    private boolean IniDBEmpresaName() {
       DB_Config dbConfig = new DB_Config(mctx,MainMod.DB_ConfigName );
        try {
            dbConfig.open();
            String sql = "Select Filename  From Configura  where activo=1 ";
            Cursor c = dbConfig.Database().rawQuery(sql, null);
           if (c.moveToNext())
            {
               MainMod.DB_EmpresaName = c.getString(c.getColumnIndex("FileName"));
             }
            c.close();
        } catch (Exception e) {
            lastError = e.getMessage();
            e.printStackTrace();
            return false;
        } finally {
            dbConfig.close();
        }
        return true;

    }



}
