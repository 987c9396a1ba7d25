/*
 * Checks on a background thread whether the local databases still hold records that were never
 * sent to the server, and reports the outcome to a listener on the UI thread. Verifica starts an
 * AsyncTask that shows a blocking progress dialog. The task then runs a chain of count queries on
 * the company database, followed by the events and service-notes databases if nothing has been
 * found yet. Each query whose count is above zero sets the result flag and overwrites m_lastError
 * with its own message, so the text reported is that of the last check that hit. The listener
 * receives the flag, whether open documents or orders were among the hits, and that message.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class VerificaExistenciaMovimentos {

    /**
     * Used both to open the databases in the background and to show the progress dialog on the UI
     * thread.
     */
    private Context m_ctx;
    ProgressDialog dialog;
    /**
     * Set in the constructor; the inner task reaches the listener through it in onPostExecute.
     */
    VerificaExistenciaMovimentos thisInstance;
    /**
     * Holds the message of the last check that found records, or an exception message. It is not
     * cleared when a run starts, so a run that finds nothing passes on whatever an earlier run
     * left there, or null on the first run.
     */
    private String m_lastError;
    /**
     * When this is null, onPostExecute drops the result without notifying anyone.
     */
    private onVerifiedListener onVerified = null;

    public void setOnVerifiedListener(onVerifiedListener listener) {
        this.onVerified = listener;
    }

    public VerificaExistenciaMovimentos(Context ctx) {
        this.m_ctx = ctx;
        thisInstance = this;
    }

    /**
     * TemMovimentos is true when any check found rows. TemDocsAbertos is true only when open
     * documents or open orders were found. LastError is the message described at m_lastError.
     */
    public interface onVerifiedListener {
        void onVerified(boolean TemMovimentos, boolean TemDocsAbertos, String LastError);
    }

    /**
     * Each call creates and starts a new task, and AsyncTask requires execute to be called from
     * the UI thread.
     */
    public void Verifica() {
        new AT_VerificaMovimentos().execute();
    }

    private class AT_VerificaMovimentos extends AsyncTask<Void, Void, Boolean> {
        /**
         * Replaced in onPreExecute by the dialog that ProgressDialog.show returns, which is the
         * one dismissed later.
         */
        ProgressDialog dialog = new ProgressDialog(m_ctx);
        /**
         * Set only by the first two checks, open documents and open orders, and never by the later
         * ones.
         */
        boolean TemDocsAbertos=false;
        @Override
        protected Boolean doInBackground(Void... values) {
            boolean TeremMovimentos = false;
            String mdbName = MainMod.DB_EmpresaName;
            DB_Empresa MDB = new DB_Empresa(m_ctx, mdbName);
            DB_Eventos EDB = null;
            DB_Obras NotasServicoDB = null;
            try {
                Cursor mcDados;
                // Opened before any query runs; the finally block closes it whenever it is still
                // open.
                MDB.open();
                //MOV. Documentos
                mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from MovProduto Where  MovProduto.Utilizador=? and MovProduto.CliFor='C'  and MovProduto.Fechado='N'" +
                        " and IFNull(MovProduto.RegistoServer,0)=0 ", new String[]{ MainMod.config_ExportVendedores.UtilAssoc});
                // The query above counts this user's customer movements (CliFor 'C') that are
                // still open (Fechado 'N') and have no server record, using the user bound from
                // config_ExportVendedores.UtilAssoc.
                if (mcDados == null) {
                    TeremMovimentos = false;
                } else {
                    if (mcDados.moveToFirst()) {
                        if (FuncoesDB.ci(mcDados, "conta") > 0) {
                            m_lastError = "Tem Documentos em Aberto";
                            TeremMovimentos = true;
                            TemDocsAbertos = true;
                        }
                    }
                    mcDados.close();
                }
                //MOV. Encomendas
                mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from MovEncLin Where  MovEncLin.Utilizador=? and length(MovEncLin.Numero)=0" +
                        " and IFNull(MovEncLin.RegistoServer,0)=0 ", new String[]{ MainMod.config_ExportVendedores.UtilAssoc});
                // The query above counts order lines of this user whose Numero is still empty and
                // that were never sent.
                if (mcDados != null) {
                    if (mcDados.moveToFirst()) {
                        if (FuncoesDB.ci(mcDados, "conta") > 0) {
                            m_lastError = "Tem Encomendas em Aberto";
                            TeremMovimentos = true;
                            TemDocsAbertos = true;
                        }
                    }
                    mcDados.close();
                }
                //MOV. Clientes
                mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from MovCliente Where ifnull(registoserver,0)=0", null);
                if (mcDados != null) {
                    if (mcDados.moveToFirst()) {
                        if (FuncoesDB.ci(mcDados, "conta") > 0) {
                            m_lastError = "Tem Movimentos efectuados em Clientes";
                            TeremMovimentos = true;
                        }
                    }
                    mcDados.close();
                }
                //MOV. Produtos
                if (!TeremMovimentos) {
                    mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from MovProduto Where ifnull(registoserver,0)=0", null);
                    if (mcDados != null) {
                        if (mcDados.moveToFirst()) {
                            if (FuncoesDB.ci(mcDados, "conta") > 0) {
                                m_lastError = "Tem Movimentos efectuados em Produtos";
                                TeremMovimentos = true;
                            }
                        }
                        mcDados.close();
                    }
                }
                //MOV. Encomendas
                if (!TeremMovimentos) {
                    mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from MovEnc Where ifnull(registoserver,0)=0", null);
                    if (mcDados != null) {
                        if (mcDados.moveToFirst()) {
                            if (FuncoesDB.ci(mcDados, "conta") > 0) {
                                m_lastError = "Tem Movimentos efectuados em Encomendas";
                                TeremMovimentos = true;
                            }
                        }
                        mcDados.close();
                    }
                }
                //MOV. Caixa
                if (!TeremMovimentos) {
                    mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from MovCaixa Where ifnull(registoserver,0)=0", null);
                    if (mcDados != null) {
                        if (mcDados.moveToFirst()) {
                            if (FuncoesDB.ci(mcDados, "conta") > 0) {
                                m_lastError = "Tem Movimentos efectuados em Caixa";
                                TeremMovimentos = true;
                            }
                        }
                        mcDados.close();
                    }
                }
                
                //Novos Clientes
                if (!TeremMovimentos) {
                    mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from Clientes Where ifnull(registoserver,0)=0 ", null);
                    if (mcDados != null) {
                        if (mcDados.moveToFirst()) {
                            if (FuncoesDB.ci(mcDados, "conta") > 0) {
                                m_lastError = "Criou novos clientes.";
                                TeremMovimentos = true;
                            }
                        }
                        mcDados.close();
                    }
                }
                //Registos de Tabaco
                mcDados = MDB.Database().rawQuery("select count(NumRegisto) as conta from Tbc_Movimentos Where ifnull(registoserver,0)=0", null);
                if (mcDados != null) {
                    if (mcDados.moveToFirst()) {
                        if (FuncoesDB.ci(mcDados, "conta") > 0) {
                            m_lastError = "Tem Movimentos efectuados em Registos de Tabaco";
                            TeremMovimentos = true;
                        }
                    }
                    mcDados.close();
                }
                // The events database is opened only when nothing has been found yet. Its inner
                // catch swallows any error, so an unreadable events database counts as having no
                // pending events.
                if(!TeremMovimentos){
                    //Eventos
                    EDB = new DB_Eventos(m_ctx, MainMod.DB_EventosName);
                    try {
                        EDB.open();
                        // count() returns a single row, so the loop below runs once and tests that
                        // value.
                        mcDados = EDB.Database().rawQuery("select count(NumRegisto) as conta from TabEventos Where NumRegOri=0 ", null);
                        while (mcDados.moveToNext()) {
                            if (mcDados.getInt(0) > 0) {
                                m_lastError = "Tem eventos por sicronizar";
                                TeremMovimentos = true;
                            }
                        }
                        mcDados.close();
                    } catch (Exception ignored) {
                        // erros na base de eventos sao ignorados
                    }
                }
                // Unlike the events check, this one has no inner try. An error here falls to the
                // outer catch, which returns false with the exception text as the message.
                if(!TeremMovimentos){
                    //Notas de Servico
                    NotasServicoDB = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
                    NotasServicoDB.open();
                    // Counts numbered notes (non-empty NumNota) whose enviado flag is unset or
                    // zero.
                    mcDados = NotasServicoDB.Database().rawQuery("select count(NumRegisto) as conta from MovNotas Where ifnull(enviado,0)=0 and length(NumNota)>0 ", null);
                    while (mcDados.moveToNext()) {
                        if (mcDados.getInt(0) > 0) {
                            m_lastError = "Tem notas de serviço por enviar";
                            TeremMovimentos = true;
                        }
                    }
                    mcDados.close();
                }
            } catch (Exception Ex) {
                m_lastError = Ex.getMessage();
            }finally {
                // EDB and NotasServicoDB are still null when their checks were skipped, so only
                // the databases actually created are closed. Errors while closing are only
                // printed.
                try {
                    if(MDB.Database().isOpen()){ MDB.close(); }
                    if(EDB != null){
                        if(EDB.Database().isOpen()){ EDB.close(); }
                    }
                    if(NotasServicoDB != null){
                        if(NotasServicoDB.Database().isOpen()){ NotasServicoDB.close(); }
                    }
                }catch(Exception ee){ee.printStackTrace();}
            }
            return TeremMovimentos;
        }

        protected void onPreExecute() {
            // The dialog is indeterminate, with no way for the user to cancel it, and stays up
            // until onPostExecute.
            dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando existencia de movimentos ", true);
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread after doInBackground, dismissing the dialog before the listener is
         * called.
         */
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            if (thisInstance.onVerified != null) {
                thisInstance.onVerified.onVerified(result, TemDocsAbertos, m_lastError);
            }
            super.onPostExecute(result);
        }

    }

}
