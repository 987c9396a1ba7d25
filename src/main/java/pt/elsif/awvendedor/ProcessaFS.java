/*
 * Assigns a customer and a movement type to a document. Processa looks up a customer by
 * contributor number and uses its code. Otherwise it copies the document's current customer row,
 * overwrites the identity and address fields with the constructor values, gives it a new code from
 * _getProximoCodigo and inserts it into Clientes. It then loads the movement type m_tipovenda and
 * that customer. If both load, it passes them to m_documento.ChangeClienteTipo and relays that
 * outcome through onFinished; otherwise it reports failure at once.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.util.ArrayList;

public class ProcessaFS {
    private onFinishedListener onFinished = null;
    ProcessaFS thisInstance = this;

    Doc m_documento;
    Context m_ctx;
    String m_codcli;
    String m_contribuinte;
    String m_deferencia;
    String m_nome;
    String m_morada;
    String m_local;
    String m_codpost;
    String m_pais;
    String m_tipovenda;
    String m_tiporec;

    public ProcessaFS(Doc documento, Context ctx, String codcli, String contribuinte, String deferencia, String nome, String morada,
                      String local, String codpost, String pais, String tipovenda, String tiporec) {

        this.m_documento = documento;
        this.m_ctx = ctx;
        this.m_codcli = codcli;
        this.m_contribuinte = contribuinte;
        this.m_deferencia = deferencia;
        this.m_nome = nome;
        this.m_morada = morada;
        this.m_local = local;
        this.m_codpost = codpost;
        this.m_pais = pais;
        this.m_tipovenda = tipovenda;
        this.m_tiporec = tiporec;
    }

    public void setOnFinishedListener(onFinishedListener listener) {
        this.onFinished = listener;
    }

    public void Processa() {
        String codcli = m_codcli;
        Cursor tabCl = null;
        DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        try {
            boolean tabtmovok = false;
            boolean clientdocok = false;
            ContentValues cv = new ContentValues();
            final CTabClientes clCliente;
            final CTabTipoMov tpMovimento = new CTabTipoMov();
            CTabClientes cv_cli = new CTabClientes();

            dbe.open();
            // LoadFromContrib runs before the literal check, so a contributor of "999999990"
            // always takes the else branch and creates a new customer, even when one with that
            // number exists.
            if (cv_cli.LoadFromContrib(dbe, this.m_contribuinte) && (!this.m_contribuinte.equals("999999990")))
                codcli = cv_cli.Codigo;
            else {
                ArrayList<String> ql;
                ql = new ArrayList<String>();
                // The new customer starts as a copy of the document's current customer row, so
                // columns not overwritten below keep that customer's values; if no row is found,
                // only the fields put below are inserted.
                ql.add(m_documento.getCliente().Codigo);
                String qry = "Select * from Clientes Where Codigo=?";
                tabCl = dbe.Database().rawQuery(qry, Funcoes.stringarray_ArrayList2Array(ql));
                if (tabCl != null) {
                    if (tabCl.moveToFirst())
                        DatabaseUtils.cursorRowToContentValues(tabCl, cv);
                    tabCl.close();
                    tabCl = null;
                }
                // NumRegisto is dropped so the copied row's value is not inserted again.
                cv.remove("NumRegisto");
                codcli = cv_cli._getProximoCodigo(dbe);
                cv.put("Codigo", codcli);
                cv.put("Descricao", m_nome);
                cv.put("Morada", m_morada);
                cv.put("Contribuinte", m_contribuinte);
                cv.put("Deferencia", m_deferencia);
                cv.put("Local", m_local);
                cv.put("CodPost", m_codpost);
                cv.put("Pais", m_pais);
                cv.put("Diversos", "0");
                cv.put("Template", 0);
                cv.put("RGPD", 0);
                cv.put("RegistoServer", 0);
                // insertOrThrow raises SQLException on failure; the catch below prints it and
                // onFinished is not called on that path.
                dbe.Database().insertOrThrow("Clientes", null, cv);
            }
            tabtmovok = tpMovimento.LoadDB(dbe, m_tipovenda);
            // Loads the customer by codcli, which is either the matched code or the newly inserted
            // one.
            clientdocok = cv_cli.LoadDB(dbe, codcli);
            // The database is closed before ChangeClienteTipo runs; the finally closes it again
            // only if an exception left it open.
            dbe.close();

            // If either load fails, onFinished reports failure.
            if (tabtmovok && clientdocok) {
                clCliente = cv_cli;
                // The listener is set before ChangeClienteTipo so the outcome of that call is
                // reported.
                this.m_documento.setOnChangeClienteTipoMovListener(new Doc.onChangeClienteTipoMovListener() {
                    @Override
                    public void onChangeClienteTipoMov(boolean clientValid, boolean tipomovValid, String Msg) {
                        // Either flag being false sends false with Msg; only both true sends true
                        // with an empty message.
                        if (clientValid){
                            if (tipomovValid){
                                if (thisInstance.onFinished!=null)
                                    thisInstance.onFinished.onFinished(true, "");
                            }else{
                                if (thisInstance.onFinished!=null)
                                    thisInstance.onFinished.onFinished(false, Msg);
                            }
                        }else{
                            if (thisInstance.onFinished!=null)
                                thisInstance.onFinished.onFinished(false, Msg);
                        }
                    }
                });

                this.m_documento.ChangeClienteTipo(this.m_ctx, clCliente, tpMovimento);

            } else {
                if (this.onFinished!=null)
                    this.onFinished.onFinished(false, "Erro ao carregar cliente ou tipo de movimento");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbe.Database().isOpen())
                dbe.close();
        }
    }

    public interface onFinishedListener {
        void onFinished(boolean Result, String Msg);
    }

}
