package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import crl.android.pdfwriter.CPrinter;
import java.util.ArrayList;

public class ImprimePDF {

	private String m_LastError;
	private Context m_ctx;
	private CPrinter m_printer;
	private onImprimiuListener onImprimiu = null;
	/**
	 * The nested print tasks reach the shared listener through this reference.
	 */
	ImprimePDF thisInstance = this;

	private class AT_ImpHistoricoProCli extends AsyncTask<Void, Void,Boolean> {

        /**
         * The name is fixed when the task is built, not when it runs. The same name goes to EndDoc
         * and to the listener, so both refer to the same file.
         */
        String filename = "HistoricoProCli" + DataParaFicheiro() + ".pdf";
        String dataini,datafim;
		CTabClientes cliente;
		CTabProdutos produto;

        public AT_ImpHistoricoProCli(String dataini,String datafim,CTabClientes cliente, CTabProdutos produto) {
            this.datafim = datafim;
            this.dataini = dataini;
            this.cliente = cliente;
            this.produto = produto;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // cliente and produto must be non-null. A blank Codigo on either means no filter on
            // that column, both in the query and in the header.
            return ImprimeHistoricoProCli0(dataini,datafim,cliente.Codigo,produto.Codigo);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result means no row was read. That includes an exception raised before the
            // first row, so the listener then gets the no-records text rather than m_LastError. On
            // success the first argument is m_LastError, which is empty unless a failure came
            // after rows were printed.
            if (thisInstance.onImprimiu != null)
            {
                if (result) {
                    thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
                }
                else
                {
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
                }
            }

            super.onPostExecute(result);
        }

        private float Cab_HistoricoProCli(){

            String DataEmissao ;

            DataEmissao = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();

            m_printer.PFont("Helvetica",14,true,false);
            m_printer.L(MainMod.config_Armazem.Linha1, 0, 0);

            m_printer.PFont("Helvetica",10,true,true);

            // The seller is read from the database on every call, so once per page.
            CTabVendedor Vendedor = new CTabVendedor();
            Vendedor.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

            m_printer.L("Histórico de produtos por cliente", 10, 0);

            m_printer.L("De " + Funcoes.string_gData(dataini) + " até " + Funcoes.string_gData(datafim), 14, 0);

            m_printer.L("Vendedor: " + Vendedor.Codigo + " - " + Vendedor.Descricao, 18, 0);

            m_printer.L("Cliente: ", 22, 0);
            m_printer.L(cliente.Codigo + " - " + cliente.Descricao, 22, 18);

            m_printer.L("Produto: ", 26, 0);
            if (produto.Codigo.trim().length()>0) {
                m_printer.L(produto.Codigo + " - " + produto.Descricao, 26, 18);
            }
            else {
                m_printer.L("Todos os produtos" , 26, 18);
            }

            m_printer.PFont("Helvetica",9,true,true);

            m_printer.pLine(29, 0, 29, m_printer.getMX(), 1);

            m_printer.PFont("Helvetica",8,true,false);

            m_printer.L("Data", 33, 1);

            m_printer.L("Tipo", 33, 15);

            m_printer.L("Número", 33, 22);

            m_printer.L("Produto", 33, 36);

            m_printer.L("Descrição", 33, 59);

            // These columns are right-aligned at offsets measured back from getMX(), so they stay
            // at the right edge whatever the page width.
            m_printer.R("Quant." , 33, m_printer.getMX() - 61);

            m_printer.R("Preço" , 33, m_printer.getMX() - 46);

            m_printer.R("D1" , 33, m_printer.getMX() - 31);

            m_printer.R("D2" , 33, m_printer.getMX() - 16);

            m_printer.R("D3" , 33, m_printer.getMX() - 1);

            m_printer.pLine(35, 0, 35, m_printer.getMX(), 1);

            // The footer is drawn together with the header, so every page gets one.
            RodapeMapa(DataEmissao,false);

            // 35 is the Y of the rule under the column titles. The caller adds 4 before each row,
            // so the first row lands at 39.
            return(float) (35);
        }

		private boolean ImprimeHistoricoProCli0(String dataini,String datafim, String codigoCli,String codigoProd)
		{
			boolean result = false;

	        StringBuilder Str;
	        String Linha = "";
	        float Y0;
	        Cursor cursor1=null;

			m_LastError = "";

            DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
            db.open();

	        // Margins are set before any header is drawn, since header and rows use them.
	        m_printer.setMargens(10, 10, 17, 6);

            try {

                new CTotalizador();

                // Values must be added in the same order as the ? placeholders appear. For each
                // branch that is dataini, datafim, then the product code if given, then the client
                // code if given.
                ArrayList<String> params = new ArrayList<String>();

                    params.add(dataini);
                    params.add(datafim);

                    Str = new StringBuilder(" Select ");

                    Str.append(" AfectaStk,Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3 from MovProdutoHistProCli");

                    // Both date bounds are inclusive.
                    Str.append(" Where MovProdutoHistProCli.NumRegisto>0 and MovProdutoHistProCli.Data>=? and MovProdutoHistProCli.Data<=?");

                    if (codigoProd.trim().length() > 0) {
                        params.add(codigoProd);
                        Str.append(" and MovProdutoHistProCli.Codigo=? ");
                    }

                    if (codigoCli.trim().length() > 0) {
                        params.add(codigoCli);
                        // Only client documents (Clifor 'C') are kept when filtering by client.
                        Str.append(" and MovProdutoHistProCli.Terceiro=? and MovProdutoHistProCli.Clifor='C'  ");
                    }

                    // The second branch reads local movements whose RegistoServer is null or 0 and
                    // whose Estado is not 'A'. UNION ALL keeps rows that appear in both tables.
                    Str.append(" UNION ALL  Select AfectaStk, Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3 from MovProduto  Where MovProduto.NumRegisto>0 and MovProduto.Data>=? and MovProduto.Data<=? and ifnull(MovProduto.RegistoServer,0)=0 and MovProduto.Estado<>'A' ");

                    params.add(dataini);
                    params.add(datafim);

                    if (codigoProd.trim().length() > 0) {
                        params.add(codigoProd);
                        Str.append(" and MovProduto.Codigo=? ");
                    }

					if (codigoCli.trim().length() > 0) {
						params.add(codigoCli);
						Str.append(" and MovProduto.Terceiro=? and MovProduto.Clifor='C'  ");
					}

					// This ordering applies to the whole union, not only to the second select.
					Str.append(" Order by Data ");

                    cursor1 = db.Database().rawQuery(Str.toString(), Funcoes.stringarray_ArrayList2Array(params));


                    try {

                        if (cursor1 != null) {
                            if (cursor1.moveToFirst()) {
                                result = true;

                                Y0 = Cab_HistoricoProCli();

                                // Rows go every 4 units from 39, and a row reaching 258 starts a
                                // new page. That gives 55 rows per page: 39 + 4*54 = 255 still
                                // fits, and 259 breaks.
                                m_printer.setJumpLine(258);

                                // Imprime movimentos
                                do {
                                    // Y0 advances before the row is drawn, so the value returned
                                    // by the header is the line just above the first row.
                                    Y0 = Y0 + 4;

                                    if (Y0 >= m_printer.getJumpLine()) {

                                        m_printer.PNP();
                                        // After a page break the header is redrawn and this row is
                                        // placed 4 below it.
                                        Y0 = Cab_HistoricoProCli() + 4;

                                    }

                                    m_printer.PFont("Helvetica",7,false,false);

                                    m_printer.L(Funcoes.string_gData(FuncoesDB.cs(cursor1, "Data")), Y0, 1);

                                    m_printer.L(FuncoesDB.cs(cursor1, "Tipo"), Y0, 15);
                                    m_printer.L(FuncoesDB.cs(cursor1, "Numero"), Y0, 22);

                                    m_printer.L(FuncoesDB.cs(cursor1, "Codigo"), Y0, 36);
                                    m_printer.L(FuncoesDB.cs(cursor1, "Descricao"), Y0, 59);

                                    // saídas de stock são impressas com quantidade negativa
                                    Linha = FuncoesDB.cs(cursor1, "AfectaStk").equals("S-") ? "-" : "";
                                    // Only an AfectaStk of exactly "S-" adds the minus sign. Any
                                    // other value prints the quantity as stored.
                                    m_printer.R(Linha + Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant), Y0, m_printer.getMX() - 61);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "Preco"), MainMod.config_ParamGeral.CasaDecPreco), Y0, m_printer.getMX() - 46);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "DescontoPer1"), MainMod.config_ParamGeral.CasaDec), Y0, m_printer.getMX() - 31);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "DescontoPer2"), MainMod.config_ParamGeral.CasaDec), Y0, m_printer.getMX() - 15);

                                    m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor1, "DescontoPer3"), MainMod.config_ParamGeral.CasaDec), Y0, m_printer.getMX() - 1);

                                }
                                while (cursor1.moveToNext());
                            }
                        }
                    }
                    finally
                    {
                        // The cursor is closed even if drawing a row throws. The exception is then
                        // handled by the outer catch.
                        if (cursor1 != null)
                        {
                            cursor1.close();
                        }
                        cursor1 = null;
                    }
            }

            catch (Exception e) {
                e.printStackTrace();
                m_LastError = e.getMessage();
            } finally {
                // The database is closed only if it is still open.
                if (db.Database().isOpen()) db.close();
			}


			m_printer.PFont("Helvetica",7,false,false);

			// This runs whether or not rows were found or the query failed.
			m_printer.EndDoc(filename);

            return result;
        }
    }

	private class AT_ImpExtrato extends AsyncTask<Void, Void,Boolean> {

		String filename = "Extrato" + DataParaFicheiro() + ".pdf";

		public AT_ImpExtrato(String ExtratoCodigoCli, String vendedor, String dataini, String datafim, boolean impsalper, String sqlexcvendpront) {
			   this.cliente = ExtratoCodigoCli;
			   this.vendedor = vendedor;
			   this.dataini = dataini;
			   this.datafim = datafim;
			   this.impsalper = impsalper;
	           this.sqlexcvendpront = sqlexcvendpront;
			}

		String cliente;
		String vendedor;
		String dataini;
		String datafim;
		boolean impsalper;
		String sqlexcvendpront;

		@Override
		protected Boolean doInBackground(Void... voids) {
			return ImprimeExtrato0(cliente, vendedor,dataini, datafim,impsalper, sqlexcvendpront);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (thisInstance.onImprimiu != null)
			{
				if (result) {
					thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
				}
				else
				{
					thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
				}
			}

			super.onPostExecute(result);
		}

		/**
		 * The client and its postal code are reloaded from the database on every call, so once per
		 * page.
		 */
		private float Cab_Extrato(String CodigoCli, String dataini, String datafim){

			String DataEmissao = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();

			CTabClientes Cliente = new CTabClientes();
			Cliente.LoadDB(m_ctx, CodigoCli);

			CTabPostal postal = new CTabPostal();
			postal.LoadDB(m_ctx, Cliente.CodPost);

			m_printer.PFont("Helvetica",14,true,false);

			m_printer.L(MainMod.config_Armazem.Linha1,0,0);

			m_printer.PFont("Helvetica",14,true,true);

			m_printer.PFont("Helvetica",10,false,false);

			m_printer.L(MainMod.config_Armazem.Linha2, 5, 0);

			m_printer.L(MainMod.config_Armazem.Linha3, 10, 0);

			m_printer.L(MainMod.config_Armazem.Linha4, 15, 0);

			m_printer.L(MainMod.config_Armazem.Linha5, 20, 0);

			m_printer.L(MainMod.config_Armazem.Linha6, 25, 0);

			m_printer.L(MainMod.config_Armazem.Linha7, 30, 0);

			m_printer.PFont("Helvetica",6,false,false);

			m_printer.L("<Chamada para a rede fixa nacional> / <Chamada para rede móvel nacional>", 33, 0);

			m_printer.PFont("Helvetica",10,false,false);

			m_printer.PFont("Helvetica",10,true,false);
			m_printer.L("Extrato de Conta de Clientes", 47, 0);

			m_printer.L("de " + Funcoes.string_gData(dataini) + " até " + Funcoes.string_gData(datafim), 52, 0);

			m_printer.PFont("Helvetica",9,false,false);

			m_printer.L("Código de Cliente :", 57, 0);
			m_printer.L("[ " + Cliente.Codigo + " ]", 57, 35);

			m_printer.L("Contribuinte Cliente :", 62, 0);
			m_printer.L("[ " + Cliente.Contribuinte + " ]", 62, 35);

			m_printer.L("Armazém :", 67, 0);
			m_printer.L("[ Todos ]", 67, 35);

			m_printer.L("Data de Emissão :", 72, 0);
			m_printer.L("[" + DataEmissao + "]", 72, 35);

			// cantos da moldura do endereço do cliente
			m_printer.pLine(71, m_printer.getMX()-5,71, m_printer.getMX(), 1);
			m_printer.pLine(71, m_printer.getMX(),68, m_printer.getMX(), 1);

			m_printer.pLine(68, 88,71, 88, 1);
			m_printer.pLine(71, 88,71, 93, 1);

			// The top corners sit at Y 35 and the bottom corners at Y 71, between X 88 and
			// getMX(). The address lines at X 90 fall between Y 41 and 66, inside these corners.
			m_printer.pLine(35, m_printer.getMX()-5,35, m_printer.getMX(), 1);
			m_printer.pLine(35, m_printer.getMX(),38, m_printer.getMX(), 1);

			m_printer.pLine(35, 88, 38, 88, 1);
			m_printer.pLine(35, 88, 35, 93, 1);


			m_printer.PFont("Helvetica",10,false,false);

			m_printer.L(Cliente.Deferencia, 41, 90);

			m_printer.PFont("Helvetica",11,true,false);
			m_printer.L(Cliente.Descricao, 47, 90);

			m_printer.PFont("Helvetica",10,false,false);

			m_printer.L(Cliente.Morada, 56, 90);

			m_printer.L(Cliente.Local, 61, 90);

			m_printer.L(Cliente.CodPost, 66, 90);
			m_printer.L(postal.Descricao, 66, 108);

			m_printer.pLine(76, 0, 76, m_printer.getMX(), 1);

			m_printer.PFont("Helvetica",9,true,false);

			m_printer.L("Data Doc.", 80, 1);

			m_printer.L("Tipo Documento", 80, 18);

			m_printer.L("Número", 80, 55);

			m_printer.L("Ar.", 80, 70);

			m_printer.L("Observações", 80, 75);

			m_printer.R("Val.Débito", 80, m_printer.getMX() - 51);

			m_printer.R("Val.Crédito", 80,m_printer.getMX() - 26);

			m_printer.R("SALDO" , 80,m_printer.getMX() - 1);

			m_printer.pLine(81, 0, 81, m_printer.getMX(), 1);

			RodapeMapa(DataEmissao,true);

			// 82 is one unit below the rule under the column titles at 81.
			return (float) (82);

		}
	}
}
