package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import crl.android.pdfwriter.CPrinter;
import java.util.ArrayList;

public class ImprimePDF {

    private CPrinter m_printer;
    private Context  m_ctx ;

    private onImprimiuListener onImprimiu = null;
    ImprimePDF thisInstance = this;

    private String m_LastError;

    // Relatorio de Existencias
    private class AT_ImpExistencias extends AsyncTask<Void, Void, Boolean> {

        /**
         * The name is fixed when the task is created, so the file written by EndDoc and the name
         * reported in onPostExecute always match.
         */
        String filename = "Existencias"+DataParaFicheiro()+".pdf";

        String datafim;
        String produto;
        String grupo ;
        String familia ;
        String subfamilia ;
        String vendedor ;
        int    portes;
        int    servicos;
        String ordenacao;

        public AT_ImpExistencias( String datafim,String produto, String grupo, String familia, String subfamilia, String vendedor, String ordenacao, int portes, int servicos ) {

            this.datafim = datafim;
            this.produto = produto;
            this.grupo   = grupo;
            this.familia = familia;
            this.subfamilia     = subfamilia;
            this.vendedor       = vendedor;
            this.ordenacao      = ordenacao;
            this.portes         = portes;
            this.servicos       = servicos;


        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return ImprimeExistencias0(datafim,produto,grupo,familia,subfamilia,vendedor,ordenacao,portes,servicos);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (thisInstance.onImprimiu != null) {
                // True can still come with a non-empty m_LastError if an exception hit after rows
                // were printed. The listener then gets that message together with the file name.
                if (result)
                    thisInstance.onImprimiu.onImprimiu( m_LastError, filename);
                else
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
            }
            super.onPostExecute(result);
        }

        private float Cab_Existencias( ) {
            float LinhaY=0;

            String HoraActual = (Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime());

            m_printer.PFont("Helvetica", 14, true, false);
            m_printer.L(MainMod.config_Armazem.Linha1, LinhaY, 0);

            m_printer.PFont("Helvetica", 10, true, true);
            CTabVendedor rowVen = new CTabVendedor();
            rowVen.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);
            m_printer.L("Existências em Stock do Vendedor -> " + MainMod.config_ExportVendedores.Vendedor + " - " + rowVen.Descricao, 10, 0);

            m_printer.L("Vendas até " + Funcoes.string_gData(datafim), 17, 0);

            m_printer.PFont("Helvetica", 9, true, true);
            if ( produto.trim().length() == 0)
                m_printer.L("Todos os Produtos", 21, 0);
            else {
               CTabProdutos rowPro = new CTabProdutos();
               rowPro.LoadDB( m_ctx, produto);

               m_printer.L("Produto :"   , 21, 0 );
               m_printer.L(rowPro.Codigo + " " + rowPro.Descricao, 21, 25);
            }

            if ( grupo.trim().length() == 0)
                m_printer.L("Todos os Grupos", 25, 0);
            else
            {
                CTabDefault rowTab = new CTabDefault();
                rowTab._LoadDB( m_ctx, "TabGrupoPro", grupo);
                m_printer.L("Grupo :"   , 25, 0 );
                m_printer.L(rowTab.Codigo + " " + rowTab.Descricao, 25, 25);
             }

            if ( familia.trim().length() == 0)
                m_printer.L("Todos as Famílias", 29, 0);
            else {
                CTabDefault rowTab = new CTabDefault();
                rowTab._LoadDB( m_ctx, "TabFamPro", familia);
                m_printer.L("Família :"   , 29, 0 );
                m_printer.L(rowTab.Codigo + " " + rowTab.Descricao, 29, 25);
            }

            if ( subfamilia.trim().length() == 0)
                m_printer.L("Todas as Subfamílias", 33, 0);
            else {
                CTabDefault rowTab = new CTabDefault();
                rowTab._LoadDB( m_ctx, "TabSubFamPro", subfamilia);
                m_printer.L("Subfamília :"   , 33, 0 );
                m_printer.L(rowTab.Codigo + " " + rowTab.Descricao, 33, 25);
            }


            m_printer.pLine(39,0,39, m_printer.getMX(), 1);

            m_printer.PFont("Helvetica", 9, true, false);

            LinhaY= 43; float DescY=1;
            m_printer.L("Código", LinhaY,  DescY);
            m_printer.L("Produto", LinhaY, DescY +24);
            m_printer.L("Loc.", LinhaY, DescY +71);
            m_printer.L("Lotes/Ref..", LinhaY, DescY +79);
            // These right-edge offsets (51, 26, 1) must stay the same as the ones used for the row
            // values.
            m_printer.R("Qty Entrada", LinhaY , m_printer.getMX() -51);
            m_printer.R("Qty Saída",   LinhaY , m_printer.getMX() -26);
            m_printer.R("Qty Existente", LinhaY, m_printer.getMX() -1 );

            LinhaY= 45;
            m_printer.pLine(LinhaY,0,LinhaY, m_printer.getMX(), 1);

            // The footer is drawn with every header, so each page carries the time taken when its
            // header was built.
            RodapeMapa(HoraActual, false);

            // Returns 45, the y of the rule under the column titles, so the first row prints at
            // 49.
            return LinhaY;
        }

        private boolean ImprimeExistencias0(String datafim, String produto, String grupo, String familia, String subfamilia, String vendedor, String ordenacao, int portes, int servicos) {
            // Reset so an error from an earlier run is not reported again.
            m_LastError = "";
            DB_Empresa database = new DB_Empresa (m_ctx, MainMod.DB_EmpresaName);
            database.open();

            m_printer.setMargens( 10, 10, 17, 6);

            boolean result=false;
            try {
                ArrayList<String> args = new ArrayList<String>();
                StringBuilder builder = new StringBuilder();

                builder.append(" Select ProdutosExistencias.*, Produtos.Descricao, Produtos.Referencia as pref, Produtos.Lote as Lot  from ProdutosExistencias " +
                        " Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo " +
                        " Where ProdutosExistencias.NumRegisto>0 ");

                if (produto.trim().length() > 0) {
                    args.add(produto);
                    builder.append(" and ProdutosExistencias.Codigo=? ");
                }

                if (grupo.trim().length() > 0) {
                    args.add(grupo);
                    builder.append(" and Produtos.Grupo=? ");
                }
                if (familia.trim().length() > 0) {
                    args.add(familia);
                    builder.append(" and Produtos.Familia=? ");
                }
                if (subfamilia.trim().length() > 0) {
                    args.add(subfamilia);
                    builder.append(" and Produtos.SubFamilia=? ");
                }

                // With portes 0, products flagged Portes are left out, and a null flag counts as
                // '0'. Any other value keeps them.
                if (portes == 0)
                    builder.append(" and ifnull(Produtos.Portes,'0')='0' ");

                if (servicos == 0)
                    builder.append(" and ifnull(Produtos.Servico,'0')='0' ");

                // ordenacao is placed into the SQL as text, not as a bound argument, so it must be
                // a valid ORDER BY expression for this query. append returns the same builder.
                StringBuilder ordemby = builder.append(" Order by " + ordenacao); // definir a ordem do relatorios

                Cursor mCursor;

                mCursor = database.Database().rawQuery(ordemby.toString(), Funcoes.stringarray_ArrayList2Array(args));
                if (mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        // The header, and with it the first page, is produced only when the query
                        // returns at least one row.
                        float LinhaY = Cab_Existencias();
                        // a partir daqui ha registos impressos, mesmo que surja um erro
                        result = true;
                        // Rows advance 4 units each, and a new page starts once the next row would
                        // reach 258.
                        m_printer.setJumpLine(258);
                        do {

                            String      Codigo     = FuncoesDB.cs(mCursor, "Codigo");
                            double quantSaidas = FuncoesWEuroGest.CalcSaidasAteData(m_ctx, database, Codigo ,datafim, FuncoesDB.cs(mCursor, "Localizacao"), FuncoesDB.cs(mCursor, "Lote"), FuncoesDB.cs(mCursor, "Estacao"), FuncoesDB.cs(mCursor, "Sexo"), FuncoesDB.cs(mCursor, "Referencia"), FuncoesDB.cs(mCursor, "Modelo"), FuncoesDB.cs(mCursor, "Cor"), FuncoesDB.cs(mCursor, "Tamanho"), FuncoesDB.cs(mCursor, "Comprimento"), FuncoesDB.cs(mCursor, "Fornece"));

                            // Rows where both the stock and the outputs up to datafim are zero are
                            // not listed.
                            if (FuncoesDB.cd(mCursor, "QuantExiste") != 0 || quantSaidas != 0) {
                                m_printer.PFont("Helvetica", 8, false, false);
                                LinhaY += 4;
                                if (LinhaY >= m_printer.getJumpLine()) {
                                    m_printer.PNP();
                                    LinhaY = Cab_Existencias();
                                }
                                else {
                                    m_printer.L(Codigo, LinhaY, 0);

                                    String linha3="";
                                    String linha1 = FuncoesDB.cs(mCursor, "Descricao");
                                    m_printer.L(linha1, LinhaY, 25,45);

                                    linha1= FuncoesDB.cs(mCursor, "Localizacao");
                                    m_printer.L(linha1, LinhaY, 72);

                                    linha1 = FuncoesDB.cs(mCursor, "pref");
                                    // pref "1" shows the eight reference fields separated by
                                    // semicolons. Otherwise, a Lot flag of 1 shows the lot, plus
                                    // its manufacture/expiry dates when a manufacture date exists.
                                    if (linha1.equals("1"))
                                    {
                                        // **  1.Referencia
                                        linha1 = FuncoesDB.cs(mCursor, "Estacao") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Sexo") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Referencia") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Modelo") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Cor") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Tamanho") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Comprimento") + "; ";
                                        linha1 = linha1 + FuncoesDB.cs(mCursor, "Fornece") + ";";
                                        linha3 = linha1;
                                    } else {
                                        if (FuncoesDB.ci(mCursor, "Lot") == 1)
                                        {
                                            // **  Lote
                                            linha3 = "Lt: " + FuncoesDB.cs(mCursor, "Lote");
                                            CTabLotes rowLote = new CTabLotes();
                                            rowLote.LoadDB(m_ctx, FuncoesDB.cs(mCursor, "Lote"));
                                            if (rowLote.DataFabrico.trim().length() > 0)
                                                linha3 += "-" + Funcoes.string_gData(rowLote.DataFabrico) + "/" + Funcoes.string_gData(rowLote.DataValidade);

                                        }
                                    }
                                    if (linha3.trim().length() > 0) {
                                        // The smaller font applies to this column only and goes
                                        // back to 8 so the quantity columns keep size 8.
                                        m_printer.PFont("Helvetica", 6, false, false);
                                        m_printer.L(linha3.trim(), LinhaY, 80);
                                        m_printer.PFont("Helvetica", 8, false, false);
                                    }

                                    double quant = FuncoesDB.cd(mCursor,"QuantIni");
                                    m_printer.R(Funcoes.string_FDNum(quant, MainMod.config_ParamGeral.CasaDecQuant), LinhaY, m_printer.getMX() - 51);

                                    m_printer.R(Funcoes.string_FDNum(quantSaidas, MainMod.config_ParamGeral.CasaDecQuant), LinhaY, m_printer.getMX() - 26);

                                    // Existing quantity = QuantIni minus outputs up to datafim,
                                    // e.g. 10 − 3 prints 7.
                                    m_printer.R(Funcoes.string_FDNum(quant - quantSaidas, MainMod.config_ParamGeral.CasaDecQuant), LinhaY, m_printer.getMX() - 1);
                                }
                            }
                        }
                        while (mCursor.moveToNext());
                    }
                    mCursor.close();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                m_LastError = ex.getMessage();
            }
            finally
            {
                // Closes only if the database is still open, whether the query succeeded or threw.
                if (database.Database().isOpen())
                    database.close();
            }

            m_printer.PFont("Helvetica", 7, false, false);
            // The document is ended and written on every path, including an empty query or an
            // exception. Only the listener message depends on result.
            m_printer.EndDoc(filename);

            return result;
        }
    }
}
