/*
 * Cancels or removes a stored document in the local company database in two background stages that
 * share this object's fields. DeleteDoc records the document key and starts CheckDeleteClosedDoc,
 * which reads the movement type and the matching rows of the client, cash, bank, order and product
 * tables. Back on the UI thread it then either refuses with an alert or opens a confirmation
 * dialog listing non-blocking warnings. On confirmation, DeleteClosedDoc reverses stock and, in
 * one transaction, either marks the rows with state "A" or deletes them, and unlinks attributed
 * documents, restoring their balances. Because both tasks read and write the same instance fields,
 * a second DeleteDoc call on this instance while one is running overwrites the key the first one
 * is using.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class DelDoc {
    /**
     * Used to open the database and to show the progress dialog, alerts and toasts, so it must
     * stay valid until both tasks finish.
     */
    private Context mctx;
    /**
     * Set to the exception text by either background task and tested in onPostExecute; each
     * onPreExecute clears it so an earlier run's error is not shown again.
     */
    private String mLastErrorMsg = "";
    /**
     * Key of the document being processed, set by DeleteDoc and passed as SQL arguments by both
     * tasks.
     */
    private String mTipo = "", mNumero = "", mAno = "";
    /**
     * Always the same object as DelDoc.this; the inner task classes reach the listener through it.
     */
    private DelDoc thisInstance = null;

    /**
     * Module the deletion was requested from; when it is CA, BA or ST the check refuses in every
     * case.
     */
    private String mModuloOrigem = "";
    /**
     * NumRegisto of the bank row being acted on; it is excluded from the transfer count so that
     * only the other rows sharing the origin are counted.
     */
    private int mNumReg_ST_CA_BA = 0;
    /**
     * mRegistoServer is the sum of the RegistoServer flags of the five joined tables, and any
     * value above zero refuses the deletion; mContaReflex counts other MovBanco rows with the same
     * origin key.
     */
    private int mContaReflex = 0, mRegistoServer = 0;
    /**
     * Module of the movement type from TabTipoMov; it selects which joined columns describe the
     * document and which tables DeleteClosedDoc touches.
     */
    private String mModulo = "";
    /**
     * These flags are compared with "NA"; any other value of AfectaCaixa or AfectaBan makes the
     * cash or bank table part of the deletion.
     */
    private String mAfectaCaixa = "", mAfectaBan = "", mAfectaCli = "", mAfectaFor = "";
    /**
     * GuiaTransp flag of the movement type; only the value 1 triggers the count of product lines
     * that reference this document as their guia.
     */
    private int mGuiaRemessa = 0;

    /**
     * Warning text naming the linked documents; it is cleared and rebuilt on every check and added
     * to the confirmation warnings only when non-empty.
     */
    private StringBuilder mListaAtrib = new StringBuilder();

    /**
     * Number of MovProduto rows not coming from the server whose TipoGuia, NumGuia and DataGuia
     * point at this document; above zero it blocks the deletion when mGuiaRemessa is 1.
     */
    private int mGuiaRemessaCountMovPro = 0;

    /**
     * Cash, bank and account of the movement, each checked for access only when non-empty, plus
     * the origin key recorded on the bank row and the type classification used to tell transport
     * documents apart.
     */
    private String mCaixa = "", mBanco = "", mContaBan = "", mMovBancoNumOrigem = "",
            mMovBancoTipoOrigem = "", mMovBancoAnoOrigem = "", mTipoMovClassifica = "";
    /**
     * Only their sum is used, to set mEliminaMesmo.
     */
    private int mCopiaDocOriginal = 0, mControloHash = 0;

    /**
     * May stay null; every call through it is guarded by a null test.
     */
    private onDeleteCompletedListener onDeleteCompleted;

    /**
     * Entity name shown in the confirmation dialog; the date is validated by VerDatas and also
     * used as DataGuia; only state "N" lets the checks continue.
     */
    private String mNomeEntidade = "", mData = "", mEstado = "";
    /**
     * mEnviou equal to 1 blocks the deletion; mWebS equal to 1 blocks non-transport documents and
     * only adds a warning for transport ones.
     */
    private int mEnviou = 0, mWebS = 0;
    /**
     * mVersao is compared with a minimum version for CL, FC, FO and FF documents; mATDocCodeID is
     * quoted in the warning for transport documents already sent.
     */
    private String mCliFor = "", mVersao = "", mATDocCodeID = "", mHashElsif = "", mEncID = "";

    /**
     * True only when ControloHash plus CopiaDocumentoOriginal is zero; then rows are physically
     * deleted, otherwise they are kept and marked with Estado "A", the time, the user and the
     * reason.
     */
    private boolean mEliminaMesmo = false;

    /**
     * Shown only while CheckDeleteClosedDoc runs and dismissed first thing in its onPostExecute.
     */
    ProgressDialog m_pgdialog;

    /**
     * One document linked to the one being deleted, read from v_Atribui; Valor is added back to
     * that document's SaldoDoc when the link is cancelled or removed.
     */
    private class LinhasAtribui {
        String Tipo = "";
        String Numero = "";
        String Ano = "";
        double Valor = 0;
    }

    /**
     * Snapshot of one MovProduto line holding every stock dimension passed to
     * UpdateProdutosExistencias, plus the quantity and the AfectaStk sign code.
     */
    private class LinhaUpdate {
        String Codigo = "";
        String Localizacao = "";
        String Lote = "";
        String Estacao = "";
        String Sexo = "";
        String Referencia = "";
        String Modelo = "";
        String Cor = "";
        String Tamanho = "";
        String Comprimento = "";
        String Fornece = "";
        double QuantNormal = 0;
        String AfectaStk = "";
    }

    /**
     * Replaced on every check and read by DeleteClosedDoc, so the confirmed deletion uses the
     * links found by the most recent check.
     */
    private ArrayList<LinhasAtribui> mLinhasAtrib = new ArrayList<LinhasAtribui>();

    public DelDoc(Context ctx) {
        mctx = ctx;
        thisInstance = this;
    }

    public void setOnDeleteCompletedListener(onDeleteCompletedListener listener) {
        this.onDeleteCompleted = listener;
    }

    /**
     * Returns at once; the outcome arrives later through alerts and the listener.
     * AsyncTask.execute and the progress dialog require this to be called on the main thread.
     */
    public void DeleteDoc(String ModuloOrigem, String Tipo, String Numero, String Ano, int NumRegBanco) {
        mTipo = Tipo;
        mNumero = Numero;
        mAno = Ano;

        mModuloOrigem = ModuloOrigem;
        mNumReg_ST_CA_BA = NumRegBanco;

        new CheckDeleteClosedDoc().execute();

    }

    /**
     * doInBackground gathers every fact into the outer fields; onPostExecute, on the UI thread,
     * applies the rules and shows the dialogs.
     */
    private class CheckDeleteClosedDoc extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate; it is dismissed in onPostExecute before any alert
            // appears.
            m_pgdialog = ProgressDialog.show(mctx, "Aguarde por Favor !", "Verificações em Curso.", true);
            mLastErrorMsg = "";

        }

        @Override
        protected Boolean doInBackground(Void... f_obj) {

            // Opened inside the try and closed in finally, only if it is still open.
            DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);

            try {
                dbEmpresa.open();

                // Eleven arguments in placeholder order: Numero and Ano for each of the five
                // movement joins, then the type code for the WHERE clause.
                ArrayList<String> arrgs = new ArrayList<>();
                arrgs.add(mNumero);
                arrgs.add(mAno);
                arrgs.add(mNumero);
                arrgs.add(mAno);
                arrgs.add(mNumero);
                arrgs.add(mAno);
                arrgs.add(mNumero);
                arrgs.add(mAno);
                arrgs.add(mNumero);
                arrgs.add(mAno);
                arrgs.add(mTipo);

                // Left outer joins keep the TabTipoMov row even when no movement table holds the
                // document, and IfNull fills those columns with '', 0 or 'N'; Limit 1 keeps a
                // single row if a join matches several.
                Cursor curInfo = dbEmpresa.Database().rawQuery("Select TabTipoMov.TipoMovClassifica, TabTipoMov.ControloHash, TabTipoMov.CopiaDocumentoOriginal, " +
                        "TabTipoMov.Modulo, TabTipoMov.AfectaCaixa, \n" +
                        "TabTipoMov.AfectaBan, TabTipoMov.AfectaCli, TabTipoMov.AfectaFor, IfNull(MovCliente.Descricao,'') as CliDesc, \n" +
                        "IfNull(MovEnc.Descricao,'') as EncCliDesc, TabTipoMov.GuiaTransp, IfNull(MovCaixa.NomeEntidade,'') as CaixaEntidade, \n"+
                        "IfNull(MovBanco.Ordem,'') as BancoOrdem, IfNull(Clientes.Descricao,'')  as MovProEntidade, IfNull(MovCliente.Data,'') as MovCliData, \n"+
                        "IfNull(MovCliente.VersaoApp,'') as MovCliVersao, IfNull(MovEnc.Data,'') as MovEncData, IfNull(MovEnc.VersaoApp,'') as MovEncVersao, \n" +
                        "IfNull(MovEnc.IDEnc,'') as MovEncID, IfNull(MovProduto.Data,'') as MovProData, IfNull(MovCaixa.Data,'') as MovCaixaData,  \n" +
                        "IfNull(MovBanco.Data,'') as MovBancoData, IfNull(MovProduto.CliFor,'') as MovProCliFor, \n" +
                        "IfNull(MovCliente.Estado,'N') as MovCliEstado, IfNull(MovEnc.Estado,'N') as MovEncEstado, \n" +
                        "IfNull(MovCliente.CtrlTFS,0) as MovCliEnviou, IfNull(MovEnc.CtrlTFS,0) as MovEncEnviou, \n" +
                        "IfNull(MovCliente.Saft_Envio,0) as MovCli_AT_Enviou, IfNull(MovCliente.ATDocCodeID,'') as  MovCli_ATDocCodeID, \n" +
                        "IfNull(MovCaixa.Caixa,'') as Caixa, IfNull(MovBanco.Banco,'') as Banco, \n" +
                        "IfNull(MovBanco.Conta,'') as Conta, IfNull(MovBanco.NumeroOrigem,'') as MovBancoNumeroOrigem, \n" +
                        "IfNull(MovBanco.TipoOrigem,'') as MovBancoTipoOrigem, IfNull(MovBanco.AnoOrigem,'') as MovBancoAnoOrigem, \n" +
                        "IfNull(MovCliente.Hash_Elsif, '') as MovCli_HashElsif, IfNull(MovEnc.Hash_Elsif, '') as MovEnc_HashElsif, \n" +
                        "IfNull(MovCliente.RegistoServer,0) as MovCliServer, IfNull(MovCaixa.RegistoServer,0) as MovCaixaServer, \n" +
                        "IfNull(MovEnc.RegistoServer,0) as MovEncServer, IfNull(MovBanco.RegistoServer,0) as MovBancoServer, \n" +
                        "IfNull(MovProduto.RegistoServer,0) as MovProdutoServer, IfNull(MovProduto.Estado,'N') as MovProEstado, \n" +
                        "IfNull(MovCaixa.Estado,'N') as MovCaixaEstado, IfNull(MovBanco.Estado,'N') as MovBancoEstado \n" +
                        "from TabTipoMov \n"+
                        "Left Outer Join MovCliente on MovCliente.Tipo = TabTipoMov.Codigo and MovCliente.Numero=? and MovCliente.Ano=? \n"+
                        "Left Outer Join MovCaixa on MovCaixa.Tipo = TabTipoMov.Codigo and MovCaixa.Numero=? and MovCaixa.Ano=? \n"+
                        "Left Outer Join MovBanco on MovBanco.Tipo = TabTipoMov.Codigo and MovBanco.Numero=? and MovBanco.Ano=? \n"+
                        "Left Outer Join MovEnc on MovEnc.Tipo = TabTipoMov.Codigo and MovEnc.Numero=? and MovEnc.Ano=? \n"+
                        "Left Outer Join MovProduto on MovProduto.Tipo = TabTipoMov.Codigo  and MovProduto.Numero=? and MovProduto.Ano=? \n"+
                        "Left Outer Join Clientes on Clientes.Codigo = MovProduto.Terceiro and MovProduto.CliFor='C' \n" +
                        "Where TabTipoMov.Codigo=? Limit 1 ", arrgs.toArray(new String[arrgs.size()]));
                // If the type code is not in TabTipoMov no row comes back, and every field keeps
                // the value it held before this check, the initial defaults on a fresh instance.
                if (curInfo.moveToNext()) {
                    // For example, flags 0 + 0 + 1 + 0 + 0 give 1, which onPostExecute treats as a
                    // document from the server and refuses.
                    mRegistoServer = curInfo.getInt(curInfo.getColumnIndex("MovCliServer")) +
                            curInfo.getInt(curInfo.getColumnIndex("MovCaixaServer")) +
                            curInfo.getInt(curInfo.getColumnIndex("MovEncServer")) +
                            curInfo.getInt(curInfo.getColumnIndex("MovBancoServer")) +
                            curInfo.getInt(curInfo.getColumnIndex("MovProdutoServer"));

                    mModulo = curInfo.getString(curInfo.getColumnIndex("Modulo"));

                    mAfectaCaixa = curInfo.getString(curInfo.getColumnIndex("AfectaCaixa"));
                    mAfectaBan = curInfo.getString(curInfo.getColumnIndex("AfectaBan"));
                    mAfectaCli = curInfo.getString(curInfo.getColumnIndex("AfectaCli"));

                    mControloHash =  curInfo.getInt(curInfo.getColumnIndex("ControloHash"));
                    mCopiaDocOriginal =  curInfo.getInt(curInfo.getColumnIndex("CopiaDocumentoOriginal"));

                    mCaixa = curInfo.getString(curInfo.getColumnIndex("Caixa"));
                    mBanco = curInfo.getString(curInfo.getColumnIndex("Banco"));
                    mContaBan = curInfo.getString(curInfo.getColumnIndex("Conta"));

                    mGuiaRemessa = curInfo.getInt(curInfo.getColumnIndex("GuiaTransp"));

                    mMovBancoTipoOrigem = curInfo.getString(curInfo.getColumnIndex("MovBancoTipoOrigem"));
                    mMovBancoNumOrigem  = curInfo.getString(curInfo.getColumnIndex("MovBancoNumeroOrigem"));
                    mMovBancoAnoOrigem  = curInfo.getString(curInfo.getColumnIndex("MovBancoAnoOrigem"));
                    mTipoMovClassifica = curInfo.getString(curInfo.getColumnIndex("TipoMovClassifica"));

                    // The describing columns depend on the module; for modules not listed, such as
                    // FO and FF, the name, date, state, version and send flags are not set here.
                    if (mModulo.equals("CL") || mModulo.equals("FC")) {
                        mNomeEntidade = curInfo.getString(curInfo.getColumnIndex("CliDesc"));
                        mData = curInfo.getString(curInfo.getColumnIndex("MovCliData"));
                        mEstado = curInfo.getString(curInfo.getColumnIndex("MovCliEstado"));
                        mEnviou = curInfo.getInt(curInfo.getColumnIndex("MovCliEnviou"));
                        mWebS = curInfo.getInt(curInfo.getColumnIndex("MovCli_AT_Enviou"));
                        mCliFor = "C";
                        mVersao = curInfo.getString(curInfo.getColumnIndex("MovCliVersao"));
                        mATDocCodeID = curInfo.getString(curInfo.getColumnIndex("MovCli_ATDocCodeID"));
                        mHashElsif = curInfo.getString(curInfo.getColumnIndex("MovCli_HashElsif"));
                    } else if (mModulo.equals("ST")) {
                        mNomeEntidade = curInfo.getString(curInfo.getColumnIndex("MovProEntidade"));
                        mData = curInfo.getString(curInfo.getColumnIndex("MovProData"));
                        mCliFor = curInfo.getString(curInfo.getColumnIndex("MovProCliFor"));
                        mEstado = curInfo.getString(curInfo.getColumnIndex("MovProEstado"));
                    } else if (mModulo.equals("CA")) {
                        mNomeEntidade = curInfo.getString(curInfo.getColumnIndex("CaixaEntidade"));
                        mData = curInfo.getString(curInfo.getColumnIndex("MovCaixaData"));
                        mEstado = curInfo.getString(curInfo.getColumnIndex("MovCaixaEstado"));
                        mCliFor = "E";
                    } else if (mModulo.equals("BA")) {
                        mNomeEntidade = curInfo.getString(curInfo.getColumnIndex("BancoOrdem"));
                        mData = curInfo.getString(curInfo.getColumnIndex("MovBancoData"));
                        mEstado = curInfo.getString(curInfo.getColumnIndex("MovBancoEstado"));
                        mCliFor = "E";
                    } else if (mModulo.equals("EC")) {
                        mNomeEntidade = curInfo.getString(curInfo.getColumnIndex("EncCliDesc"));
                        mData = curInfo.getString(curInfo.getColumnIndex("MovEncData"));
                        mEstado = curInfo.getString(curInfo.getColumnIndex("MovEncEstado"));
                        mEnviou = curInfo.getInt(curInfo.getColumnIndex("MovEncEnviou"));
                        mCliFor = "C";
                        mVersao = curInfo.getString(curInfo.getColumnIndex("MovEncVersao"));
                        mEncID = curInfo.getString(curInfo.getColumnIndex("MovEncID"));
                        mHashElsif = curInfo.getString(curInfo.getColumnIndex("MovEnc_HashElsif"));
                    }
                }
                curInfo.close();

                // Counts bank rows sharing the stored origin key other than NumRegisto
                // mNumReg_ST_CA_BA; for a transfer made of two bank rows, excluding the one being
                // acted on leaves 1.
                curInfo = dbEmpresa.Database().rawQuery("Select IfNull(Count(NumRegisto),0) as Contagem from MovBanco Where Tipo=? and Numero=? and Ano=? and NumRegisto <> ?",
                        new String[] { mMovBancoTipoOrigem, mMovBancoNumOrigem, mMovBancoAnoOrigem, String.valueOf(mNumReg_ST_CA_BA) });
                if (curInfo.moveToNext())
                    mContaReflex = curInfo.getInt(curInfo.getColumnIndex("Contagem"));
                curInfo.close();

                // mData was set just above from the module's own table and serves as the guia date
                // in this query.
                if (mGuiaRemessa == 1) {
                    curInfo = dbEmpresa.Database().rawQuery("Select IfNull(Count(NumRegisto),0) as Contagem from MovProduto Where IfNull(RegistoServer,0) = 0 and TipoGuia=? and NumGuia=? and DataGuia=?",
                            new String[] { mTipo, mNumero, mData });
                    if (curInfo.moveToNext())
                        mGuiaRemessaCountMovPro = curInfo.getInt(curInfo.getColumnIndex("Contagem"));

                    curInfo.close();
                }

                // Reset before the query so links from an earlier check on this instance are not
                // reused.
                mLinhasAtrib = new ArrayList<LinhasAtribui>();

                // Keeps only links whose client movement has state 'N' or has no MovCliente row at
                // all; links to documents in any other state are ignored.
                curInfo = dbEmpresa.Database().rawQuery("Select v_Atribui.AtribTipo, v_Atribui.AtribNum, v_Atribui.AtribAno, v_Atribui.Valor, TabTipoMov.TipoMovClassifica, IfNull(MovTerceiro.Estado,'N') \n" +
                        "From v_Atribui \n" +
                        "Left Outer Join TabTipoMov on TabTipoMov.Codigo = v_Atribui.AtribTipo \n" +
                        "Left Outer Join MovCliente as MovTerceiro on MovTerceiro.Tipo = v_Atribui.AtribTipo and MovTerceiro.Numero = v_Atribui.AtribNum and MovTerceiro.Ano = v_Atribui.AtribAno \n" +
                        "Where v_Atribui.Tipo=? and v_Atribui.Numero=? and v_Atribui.Ano=? " +
                        "and IfNull(MovTerceiro.Estado,'N')='N' ", new String[]{mTipo, mNumero, mAno});

                mListaAtrib.setLength(0);
                // The heading is added only when rows exist, so an empty result leaves mListaAtrib
                // empty and produces no warning.
                if (curInfo.getCount() > 0) {
                    mListaAtrib.append("O documento que está a tentar anular já foi atribuido aos seguintes documentos:");
                    while (curInfo.moveToNext()) {
                        // Each linked document appears as type, then year/number, on its own line.
                        mListaAtrib.append("\n" + curInfo.getString(curInfo.getColumnIndex("AtribTipo")) + " " +
                                curInfo.getString(curInfo.getColumnIndex("AtribAno")) + "/" +
                                curInfo.getString(curInfo.getColumnIndex("AtribNum")));

                        LinhasAtribui lnA = new LinhasAtribui();
                        lnA.Tipo = curInfo.getString(curInfo.getColumnIndex("AtribTipo"));
                        lnA.Numero = curInfo.getString(curInfo.getColumnIndex("AtribNum"));
                        lnA.Ano = curInfo.getString(curInfo.getColumnIndex("AtribAno"));
                        lnA.Valor = curInfo.getDouble(curInfo.getColumnIndex("Valor"));

                        mLinhasAtrib.add(lnA);
                    }
                }

                curInfo.close();

                // Example: ControloHash 0 and CopiaDocumentoOriginal 0 give true and a physical
                // delete; ControloHash 1 gives false and a marked cancellation.
                mEliminaMesmo = (mControloHash + mCopiaDocOriginal == 0);


            } catch (SQLException e) {
                // On failure the task returns false, so onPostExecute shows only the error toast
                // and skips every rule and the listener.
                e.printStackTrace();
                mLastErrorMsg = e.getMessage();
                return false;
            } finally {
                if(dbEmpresa.Database().isOpen())
                    dbEmpresa.close();
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed before any alert so the result dialogs are not hidden behind it.
            m_pgdialog.dismiss();

            if (mLastErrorMsg.trim().length() != 0)
                Toast.makeText(mctx, "Ocorreu uma excepção na eliminação do documento\n" + mLastErrorMsg, Toast.LENGTH_LONG).show();

            if (result) {
                // The tests run in this order: server origin, then state, then requesting module,
                // then the accumulated blocking checks.
                if (mRegistoServer > 0) {
                    Alert alrt = new Alert(mctx);
                    alrt.ShowInfoAlert("Eliminação de documentos", "Este documento é proveniente dos dados da sede\nNão pode anular!", "Ok");
                    if (thisInstance.onDeleteCompleted != null)
                        thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);
                } else {
                    if (mEstado.equals("N")) {
                        // Every branch of this block shows a refusal, reports false to the
                        // listener and returns; they differ only in the message, and the transfer
                        // message names the origin document when other rows share it.
                        if(mModuloOrigem.equals("CA") || mModuloOrigem.equals("BA") || mModuloOrigem.equals("ST")) {
                            if (mMovBancoTipoOrigem.equals("")) {
                                new Alert(mctx).ShowInfoAlert("Eliminação de documentos", "O documento selecionado não pode ser eliminado por ser uma reflexão de um documento registado noutro módulo", "Ok").show();
                                if (thisInstance.onDeleteCompleted != null)
                                    thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);
                            } else if (mContaReflex > 0) {
                                new Alert(mctx).ShowInfoAlert("Eliminação de documentos", "O documento indicado não pode ser eliminado por ser parte de uma transferência!\n" +
                                "Para eliminr este documento, elimine a sua origem\n" +
                                "O documento de origem é " + mMovBancoTipoOrigem + " Nº." + mMovBancoNumOrigem + " de " + mMovBancoAnoOrigem + ".", "Ok").show();
                                if (thisInstance.onDeleteCompleted != null)
                                    thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);
                            } else {
                                new Alert(mctx).ShowInfoAlert("Eliminação de documentos", "O documento selecionado não pode ser eliminado por ser uma reflexão de um documento registado noutro módulo", "Ok").show();
                                if (thisInstance.onDeleteCompleted != null)
                                    thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);
                            }
                            return;
                        }
                        // Blocking reasons are joined with newlines; any of them turns boolResult
                        // false and only the alert is shown.
                        StringBuilder ListaErrosPode = new StringBuilder();
                        boolean boolResult = true;

                        // An empty string returned by AcessoCaixaBanco means no access; each check
                        // runs only when its cash, bank or account field is non-empty.
                        if (mCaixa.length() > 0) {
                            String Acesso = FuncoesWEuroGest.AcessoCaixaBanco(mctx, mCaixa, "", "", "caixa", false);
                            if (Acesso.equals("")) {
                                ListaErrosPode.append("Não pode eliminar movimentos para o caixa " + mCaixa + ".");
                                boolResult = false;
                            }
                        }

                        if (mBanco.length() > 0) {
                            String Acesso = FuncoesWEuroGest.AcessoCaixaBanco(mctx, "", mBanco, "", "banco", false);
                            if (Acesso.equals("")) {
                                if (ListaErrosPode.length() > 0)
                                    ListaErrosPode.append("\n");
                                ListaErrosPode.append("Não pode eliminar movimentos para o banco " + mBanco + ".");
                                boolResult = false;
                            }
                        }

                        if (mBanco.length() > 0 && mContaBan.length() > 0) {
                            String Acesso = FuncoesWEuroGest.AcessoCaixaBanco(mctx, "", mBanco, mContaBan, "conta", false);
                            if (Acesso.equals("")) {
                                if (ListaErrosPode.length() > 0)
                                    ListaErrosPode.append("\n");
                                ListaErrosPode.append("Não pode eliminar movimentos para o banco " + mBanco + ", conta " + mContaBan + ".");
                                boolResult = false;
                            }
                        }

                        // VerDatas validates the document date, and on failure its own message
                        // becomes one of the blocking reasons.
                        RetDiversos ret = FuncoesWEuroGest.VerDatas(mData);
                        if (!ret.boolResult) {
                            if (ListaErrosPode.length() > 0)
                                ListaErrosPode.append("\n");
                            ListaErrosPode.append(ret.retMsg);
                            boolResult = false;
                        }

                        // A document with CtrlTFS equal to 1 cannot be deleted.
                        if (mEnviou == 1) {
                            if (ListaErrosPode.length() > 0)
                                ListaErrosPode.append("\n");

                            ListaErrosPode.append("O documento já foi reportado à AT");
                            boolResult = false;
                        }

                        // A non-transport document already sent by web service is blocked here; a
                        // transport document in the same state only gets a warning further below.
                        if(!FuncoesWEuroGest.IsDocTransporte(mTipoMovClassifica) && mWebS == 1) {
                            if (ListaErrosPode.length() > 0)
                                ListaErrosPode.append("\n");

                            ListaErrosPode.append("O documento já foi enviado (WebService) à AT");
                            boolResult = false;
                        }

                        // Applies only to guias; billing lines that point at this guia must be
                        // removed first.
                        if (mGuiaRemessa == 1 && mGuiaRemessaCountMovPro > 0) {
                            if (ListaErrosPode.length() > 0)
                                ListaErrosPode.append("\n");

                            ListaErrosPode.append("Existem documentos de faturação ligados a esta Guia de Remessa");
                            boolResult = false;
                        }

                        // Only cash and bank modules get the extra check on reflected documents,
                        // which receives both modules and the origin key.
                        if (mModulo.equals("CA") || mModulo.equals("BA")) {
                            ret = FuncoesWEuroGest.Pode_Eliminar_Documento_Reflectido(mModuloOrigem, mModulo, mTipo, mNumero, mAno,
                                    mMovBancoTipoOrigem, mMovBancoNumOrigem, mMovBancoAnoOrigem);
                            if (!ret.boolResult) {
                                if (ListaErrosPode.length() > 0)
                                    ListaErrosPode.append("\n");
                                ListaErrosPode.append(ret.retMsg);
                                boolResult = false;
                            }
                        }

                        // Plain string comparison on the fixed-width 12-digit form: "000100000132"
                        // sorts below the threshold and blocks, "000100000140" passes; the test is
                        // skipped when the rows will be physically deleted.
                        if(!mEliminaMesmo && (mModulo.equals("CL") || mModulo.equals("FC") || mModulo.equals("FO") || mModulo.equals("FF")) && mVersao.compareTo("000100000133") < 0){
                            if (ListaErrosPode.length() > 0)
                                ListaErrosPode.append("\n");

                            ListaErrosPode.append("Não pode eliminar documentos produzidos em versões anteriores à versão 1.0.133");
                            boolResult = false;
                        }

                        // Warnings collected here never block; they are shown inside the
                        // confirmation dialog.
                        StringBuilder strMsgHash = new StringBuilder();

                        // Any AfectaCaixa value other than "NA" adds the cash warning.
                        if (!mAfectaCaixa.equals("NA"))
                            strMsgHash.append("Documento com reflexão em Caixa!");

                        // AT - Autoridade Tribuitária
                        if (FuncoesWEuroGest.IsDocTransporte(mTipoMovClassifica) && mWebS == 1) {
                            if (strMsgHash.length() > 0)
                                strMsgHash.append("\n");

                            strMsgHash.append("O documento já foi enviado (WebService) à AT. (Código Retorno: " + mATDocCodeID + ")");
                        }

                        if(mListaAtrib.length() > 0) {
                            if (strMsgHash.length() > 0)
                                strMsgHash.append("\n");
                            strMsgHash.append(mListaAtrib);
                        }

                        // In this branch only the alert is shown and the listener is not called.
                        if (!boolResult) {
                            new Alert(mctx).ShowInfoAlert("Não é possível anular o documento", ListaErrosPode.toString(), "Ok").show();
                        } else {
                            // The dialog receives mEliminaMesmo and returns the typed reason; only
                            // a confirmation starts DeleteClosedDoc, and a cancel runs nothing
                            // more and does not call the listener.
                            Dlg_AlertDelete alrt = new Dlg_AlertDelete(mctx, mTipo, mNumero, mAno, mNomeEntidade, strMsgHash.toString(), mEliminaMesmo);
                            alrt.setOnDeleteAlertListener(new Dlg_AlertDelete.onDeleteAlertListener() {
                                @Override
                                public void onDeleteAlert(boolean Confirm, String Tipo, String Numero, String Ano, String Motivo) {
                                    if (Confirm) {
                                        new DeleteClosedDoc(Motivo).execute();
                                    }
                                }
                            });

                        }
                    } else {
                        // Any state other than "N" ends here and reports false.
                        new Alert(mctx).ShowInfoAlert("Eliminação de documentos", "O documento selecionado já se encontra anulado!", "Ok");
                        if (thisInstance.onDeleteCompleted != null)
                            thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);
                    }

                }

            }

        }
    }


    /**
     * Applies the confirmed deletion using the fields filled by the last check, all inside one
     * database transaction.
     */
    private class DeleteClosedDoc extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written to Estado_Motivo of the main rows when they are marked instead of deleted.
         */
        private String mMotivo = "";

        public DeleteClosedDoc(String Motivo){
            mMotivo = Motivo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the check's message so that only this task's error is shown afterwards.
            mLastErrorMsg = "";
        }

        @Override
        protected Boolean doInBackground(Void... f_obj) {

            DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);

            // Each flag adds one table group to the marking or deletion below.
            boolean Cliente = false, Produto = false, Caixa = false, Banco = false, Encomendas = false, EncomendasLin = false;

            // Passa a verdadeiro só quando a eliminação é gravada
            boolean Gravou = false;

            try {

                // FC covers client and product rows, CA and BA each bring in the other table when
                // the type affects it, and EC covers orders and their lines; FO and FF set nothing
                // in this chain.
                if (mModulo.equals("FC")) {
                    Cliente = true;
                    Produto = true;
                } else {
                    if (mModulo.equals("CL")) {
                        Cliente = true;
                    } else if (mModulo.equals("ST")) {
                        Produto = true;
                    } else if (mModulo.equals("CA")) {
                        Caixa = true;
                        if (!mAfectaBan.equals("NA"))
                            Banco = true;
                    } else if (mModulo.equals("BA")) {
                        Banco = true;
                        if (!mAfectaCaixa.equals("NA"))
                            Caixa = true;
                    } else if (mModulo.equals("EC")) {
                        Encomendas = true;
                        EncomendasLin = true;
                    }
                }

                // Document modules also reach the bank and cash rows when the type affects them;
                // for example, a CL type with AfectaCaixa other than "NA" also processes MovCaixa.
                if (mModulo.equals("CL") || mModulo.equals("FC") || mModulo.equals("FO") || mModulo.equals("FF")) {
                    if (!mAfectaBan.equals("NA"))
                        Banco = true;
                    if (!mAfectaCaixa.equals("NA"))
                        Caixa = true;
                }

                // The transaction starts right after opening, so the stock updates and every table
                // change below commit or roll back together.
                dbEmpresa.open();
                dbEmpresa.Database().beginTransaction();

                // Type, number and year, shared by every single-document WHERE clause below.
                String[] whereArgs = {mTipo, mNumero, mAno};

                if (Produto) {

                    // All lines are copied first and the cursor is closed before any stock update
                    // runs on the same database.
                    ArrayList<LinhaUpdate> arr = new ArrayList<LinhaUpdate>();

                    Cursor curLin = dbEmpresa.Database().rawQuery("Select Codigo, Localizacao, Lote, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece, QuantNormal, AfectaStk from MovProduto Where Tipo=? and Numero=? and Ano=?", whereArgs);
                    while (curLin.moveToNext()) {
                        LinhaUpdate lnU = new LinhaUpdate();

                        lnU.Codigo = curLin.getString(curLin.getColumnIndex("Codigo"));
                        lnU.Localizacao = curLin.getString(curLin.getColumnIndex("Localizacao"));
                        lnU.Lote = curLin.getString(curLin.getColumnIndex("Lote"));
                        lnU.Estacao = curLin.getString(curLin.getColumnIndex("Estacao"));
                        lnU.Sexo = curLin.getString(curLin.getColumnIndex("Sexo"));
                        lnU.Referencia = curLin.getString(curLin.getColumnIndex("Referencia"));
                        lnU.Modelo = curLin.getString(curLin.getColumnIndex("Modelo"));
                        lnU.Cor = curLin.getString(curLin.getColumnIndex("Cor"));
                        lnU.Tamanho = curLin.getString(curLin.getColumnIndex("Tamanho"));
                        lnU.Comprimento = curLin.getString(curLin.getColumnIndex("Comprimento"));
                        lnU.Fornece = curLin.getString(curLin.getColumnIndex("Fornece"));
                        lnU.QuantNormal = curLin.getDouble(curLin.getColumnIndex("QuantNormal"));
                        lnU.AfectaStk = curLin.getString(curLin.getColumnIndex("AfectaStk"));

                        arr.add(lnU);

                    }
                    curLin.close();

                    // The stock movement is reversed: "S+" or "E-" passes +QuantNormal and "S-" or
                    // "E+" passes -QuantNormal, so a line of 5 with "S-" sends -5; any other
                    // AfectaStk value leaves stock untouched.
                    for (LinhaUpdate lnU : arr) {
                        double aWhere;

                        if (lnU.AfectaStk.equals("S+") || lnU.AfectaStk.equals("E-")) {
                            aWhere = lnU.QuantNormal;
                            FuncoesWEuroGest.UpdateProdutosExistencias(dbEmpresa, lnU.Codigo, lnU.Localizacao, lnU.Lote, lnU.Estacao, lnU.Sexo, lnU.Referencia, lnU.Modelo, lnU.Cor, lnU.Tamanho, lnU.Comprimento, lnU.Fornece, aWhere);
                        } else if (lnU.AfectaStk.equals("S-") || lnU.AfectaStk.equals("E+")) {
                            aWhere = lnU.QuantNormal * -1;
                            FuncoesWEuroGest.UpdateProdutosExistencias(dbEmpresa, lnU.Codigo, lnU.Localizacao, lnU.Lote, lnU.Estacao, lnU.Sexo, lnU.Referencia, lnU.Modelo, lnU.Cor, lnU.Tamanho, lnU.Comprimento, lnU.Fornece, aWhere);
                        }

                    }

                }

                // Either marks the rows and keeps them, or physically deletes them, depending on
                // mEliminaMesmo from the check.
                if(!mEliminaMesmo) {
                    // One calendar instance, so the main rows and the attribution rows get the
                    // same timestamp.
                    GregorianCalendar GregCal = new GregorianCalendar();

                    // State, timestamp, associated user and reason applied to every main row of
                    // the selected groups.
                    ContentValues ctValues = new ContentValues();
                    ctValues.put("Estado", "A");
                    ctValues.put("Estado_DataSys", Funcoes.string_getCalendarDate(GregCal, "yyyy-MM-dd HH:mm:ss"));
                    ctValues.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                    ctValues.put("Estado_Motivo", mMotivo);

                    if (Cliente) {
                        dbEmpresa.Database().update("MovCliente", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);
                        dbEmpresa.Database().update("ImpostosMovTerceiro", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);
                    }

                    if (Produto) {
                        dbEmpresa.Database().update("MovProduto", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);
                        dbEmpresa.Database().update("HistoricoGuias", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);
                        dbEmpresa.Database().update("ImpostosMovProduto", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);
                    }

                    if (Caixa)
                        dbEmpresa.Database().update("MovCaixa", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);

                    // A bank document is matched by its own key; for any other module the bank
                    // rows are matched by their origin key, so the ones created from this document
                    // are processed.
                    if (Banco) {
                        if (mModulo.equals("BA"))
                            dbEmpresa.Database().update("MovBanco", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);
                        else
                            dbEmpresa.Database().update("MovBanco", ctValues, "TipoOrigem=? and NumeroOrigem=? and AnoOrigem=?", whereArgs);
                    }

                    if (Encomendas)
                        dbEmpresa.Database().update("MovEnc", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);

                    if (EncomendasLin)
                        dbEmpresa.Database().update("MovEncLin", ctValues, "Tipo=? and Numero=? and Ano=?", whereArgs);

                    if (mModulo.equals("FC") || mModulo.equals("CL") || mModulo.equals("FF") || mModulo.equals("FO")) {

                        // The attribution rows get state, time and user but no reason.
                        ctValues = new ContentValues();
                        ctValues.put("Estado", "A");
                        ctValues.put("Estado_DataSys", Funcoes.string_getCalendarDate(GregCal, "yyyy-MM-dd HH:mm:ss"));
                        ctValues.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);

                        double Valor = 0;

                        for (LinhasAtribui lnA : mLinhasAtrib) {
                            String[] whereArgsAtrib = new String[]{lnA.Tipo, lnA.Numero, lnA.Ano, mTipo, mNumero, mAno};
                            // The same arguments are used with the column roles swapped, so the
                            // first update matches links stored as linked document to this one and
                            // the second matches the reverse orientation; the same holds for
                            // AtribuiIvaCaixa.
                            dbEmpresa.Database().update("Atribui", ctValues, "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", whereArgsAtrib);
                            dbEmpresa.Database().update("Atribui", ctValues, "Tipo1=? and Num1=? and Ano1=? and Tipo0=? and Num0=? and Ano0=?", whereArgsAtrib);
                            dbEmpresa.Database().update("AtribuiIvaCaixa", ctValues, "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", whereArgsAtrib);
                            dbEmpresa.Database().update("AtribuiIvaCaixa", ctValues, "Tipo1=? and Num1=? and Ano1=? and Tipo0=? and Num0=? and Ano0=?", whereArgsAtrib);

                            // The attributed value is added back to the linked document's balance,
                            // for example SaldoDoc 20 with Valor 30 becomes 50; MovCliente is used
                            // for FC and CL and MovFornece for FO and FF.
                            Valor = lnA.Valor;
                            Object[] arrg = new Object[]{Valor, lnA.Tipo, lnA.Numero, lnA.Ano};

                            if (mModulo.equals("FC") || mModulo.equals("CL"))
                                dbEmpresa.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", arrg);
                            else if (mModulo.equals("FO") || mModulo.equals("FF"))
                                dbEmpresa.Database().execSQL("Update MovFornece Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", arrg);
                        }
                    }
                }
                else {
                    // Deletes the same table groups that the marking branch would update.
                    if (Cliente) {
                        dbEmpresa.Database().delete("MovCliente", "Tipo=? and Numero=? and Ano=?", whereArgs);
                        dbEmpresa.Database().delete("ImpostosMovTerceiro", "Tipo=? and Numero=? and Ano=?", whereArgs);
                    }

                    if (Produto) {
                        dbEmpresa.Database().delete("MovProduto", "Tipo=? and Numero=? and Ano=?", whereArgs);
                        dbEmpresa.Database().delete("HistoricoGuias", "Tipo=? and Numero=? and Ano=?", whereArgs);
                        dbEmpresa.Database().delete("ImpostosMovProduto", "Tipo=? and Numero=? and Ano=?", whereArgs);
                    }

                    if (Caixa)
                        dbEmpresa.Database().delete("MovCaixa", "Tipo=? and Numero=? and Ano=?", whereArgs);

                    if (Banco) {
                        if (mModulo.equals("BA"))
                            dbEmpresa.Database().delete("MovBanco", "Tipo=? and Numero=? and Ano=?", whereArgs);
                        else
                            dbEmpresa.Database().delete("MovBanco", "TipoOrigem=? and NumeroOrigem=? and AnoOrigem=?", whereArgs);
                    }

                    if (Encomendas)
                        dbEmpresa.Database().delete("MovEnc", "Tipo=? and Numero=? and Ano=?", whereArgs);

                    if (EncomendasLin)
                        dbEmpresa.Database().delete("MovEncLin", "Tipo=? and Numero=? and Ano=?", whereArgs);

                    if (mModulo.equals("FC") || mModulo.equals("CL") || mModulo.equals("FF") || mModulo.equals("FO")) {

                        double Valor = 0;

                        // Removes both link orientations and restores the linked balances exactly
                        // as the marking branch does, but deletes the links instead of marking
                        // them.
                        for (LinhasAtribui lnA : mLinhasAtrib) {
                            String[] whereArgsAtrib = new String[]{lnA.Tipo, lnA.Numero, lnA.Ano, mTipo, mNumero, mAno};

                            dbEmpresa.Database().delete("Atribui", "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", whereArgsAtrib);
                            dbEmpresa.Database().delete("Atribui", "Tipo1=? and Num1=? and Ano1=? and Tipo0=? and Num0=? and Ano0=?", whereArgsAtrib);
                            dbEmpresa.Database().delete("AtribuiIvaCaixa", "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", whereArgsAtrib);
                            dbEmpresa.Database().delete("AtribuiIvaCaixa", "Tipo1=? and Num1=? and Ano1=? and Tipo0=? and Num0=? and Ano0=?", whereArgsAtrib);

                            Valor = lnA.Valor;

                            Object[] arrg = new Object[]{Valor, lnA.Tipo, lnA.Numero, lnA.Ano};

                            if (mModulo.equals("FC") || mModulo.equals("CL"))
                                dbEmpresa.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", arrg);
                            else if (mModulo.equals("FO") || mModulo.equals("FF"))
                                dbEmpresa.Database().execSQL("Update MovFornece Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", arrg);

                        }
                    }
                }

                // Runs in both modes, so these rows never survive a successful deletion.
                dbEmpresa.Database().delete("Tbc_Movimentos", "Tipo=? and Numero=? and Ano=?", whereArgs);

                // The transaction is committed only when QRCode_Check returns true; otherwise
                // endTransaction rolls back everything, including the stock reversals, and the
                // result is false.
                if(FuncoesWEuroGest.QRCode_Check(mctx, mTipo, mNumero, mAno, false)) {
                    dbEmpresa.Database().setTransactionSuccessful();
                    Gravou = true;
                    // Runs while the transaction is still open, before endTransaction commits it.
                    MainMod.Devolucao(mctx, mTipo, mNumero, mAno);
                }

                dbEmpresa.Database().endTransaction();
                return Gravou;

            } catch (SQLException e) {
                e.printStackTrace();
                mLastErrorMsg = e.getMessage();
                return Gravou;
            } catch (Exception e){
                e.printStackTrace();
                mLastErrorMsg = e.toString();
                return Gravou;
            } finally {
                // After an exception the transaction is still open, and ending it without the
                // success mark rolls back all the writes.
                if (dbEmpresa.Database().inTransaction())
                    dbEmpresa.Database().endTransaction();
                dbEmpresa.close();

                dbEmpresa.Database().isOpen();
            }
        }

        @Override
        protected void onPostExecute(Boolean Result) {
            super.onPostExecute(Result);

            // mLastErrorMsg is set only in the catch blocks, so the toast appears only after an
            // exception.
            if(mLastErrorMsg.trim().length() != 0)
                Toast.makeText(mctx, "Ocorreu uma excepção na eliminação do documento\n"+mLastErrorMsg, Toast.LENGTH_LONG).show();

            // Always called when a listener is set, with true only when the deletion was
            // committed.
            if (thisInstance.onDeleteCompleted != null)
                thisInstance.onDeleteCompleted.onDeleteCompleted(Result, mTipo, mNumero, mAno);

        }

    }

    /**
     * Called on the UI thread with the outcome and the document key; the check reports false for
     * refusals and for documents not in state "N", and the delete task reports whether the
     * transaction committed.
     */
    public interface onDeleteCompletedListener {
        public void onDeleteCompleted(boolean Completed, String Tipo, String Numero, String Ano);
    }

}
