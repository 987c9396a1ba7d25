/*
 * Resolves a typed or scanned code to a product's main Codigo. It looks the code up first as a
 * product code or either supplier code in Produtos, then as a barcode in ProdutosCodigosBarras,
 * and otherwise returns the input unchanged. Converte runs ConverteSync on an AsyncTask and hands
 * the result to the listener on the UI thread. ConverteSync can also be called directly, and then
 * it blocks the caller while the database is queried. The code to resolve is fixed at
 * construction.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class ConverteCodigoProduto   {

    private onTerminouListener onTerminou = null;
    Context m_ctx;
    String  m_produto;
    ConverteCodigoProduto thisInstance = this;

    public ConverteCodigoProduto(Context ctx, String produto) {
        this.m_ctx = ctx;

        // With ZerarProduto at 1, the code first goes through Funcoes.string_Zerar with width 15,
        // and that form is used in every lookup and as the fallback result.
        if(MainMod.config_ParamGeral.ZerarProduto==1)
            this.m_produto = Funcoes.string_Zerar(produto,15);
        else
            this.m_produto = produto;

    }


    public static interface onTerminouListener {
        public abstract void onTerminou(String Produto);
    }

    public void setOnTerminouListener(ConverteCodigoProduto.onTerminouListener listener ) {
        onTerminou = listener;
    }

    public void Converte() {
        new AT_Converte().execute(m_produto);
    }


    private class AT_Converte extends AsyncTask<String, Void, String> {

        public AT_Converte() {
        }

        @Override
        protected void onPostExecute(String result) {
         // If no listener is set by the time the task finishes, the result is dropped.
         if(thisInstance.onTerminou!=null)   thisInstance.onTerminou.onTerminou(result);
         super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return ConverteSync();
        }
    }


    public String ConverteSync() {
        String produto = "";
        String sql = "";
        Cursor c;

        DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        dbEmpresa.open();

        sql = "Select Codigo from Produtos Where Codigo=? or CodigoProForneceExterno=? or CodigoProForneceLocal=? ";
        c = dbEmpresa.Database().rawQuery(sql, new String[]{m_produto,m_produto,m_produto });
        if (c != null) {
            if (c.moveToFirst()) {
                produto = c.getString(c.getColumnIndex("Codigo"));
            }
            c.close();
        }

        // A whitespace-only Codigo counts as no match, so the barcode table is tried next.
        if(produto.trim().length()==0) {
            sql = "Select ProdutoBase from ProdutosCodigosBarras Where CodigoBarras=? ";
            c = dbEmpresa.Database().rawQuery(sql, new String[]{m_produto });
            if (c != null) {
                if (c.moveToFirst()) {
                    produto = c.getString(c.getColumnIndex("ProdutoBase"));
                }
                c.close();
            }

        }

        if(produto.trim().length()==0) //Se é vazio devolve o codigo original
            produto =m_produto;


        dbEmpresa.close();
        return produto;
    }



}
