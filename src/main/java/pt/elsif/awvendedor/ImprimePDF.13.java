package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import crl.android.pdfwriter.CPrinter;
import java.util.ArrayList;
import java.util.Map;

public class ImprimePDF {

    private Context m_ctx;
    private String m_LastError;
    private CPrinter m_printer;

    private onImprimiuListener onImprimiu = null;

    /**
     * Lets the inner task reach the outer instance's listener.
     */
    ImprimePDF thisInstance = this;

    private class AT_ImpDiario extends AsyncTask<Void, Void, Boolean> {

        String datafim = "";
        String dataini = "";
        String tipo = "";
        /**
         * The file name is fixed when the task is built, so the name passed to EndDoc and the one
         * reported to the listener are the same.
         */
        String filename = "Diario" + DataParaFicheiro() + ".pdf";

        public AT_ImpDiario(String dataini, String datafim, String tipo)
        {
            this.datafim = datafim;
            this.dataini = dataini;
            this.tipo = tipo;
        }

        /**
         * Draws the page header, the column titles and the footer, and returns the y just under
         * the titles. With the steps used here that is 10+7+5+4+2 = 28.
         */
        private float Cab_Diario() {
            float n = 0.0f;
            String prn = "";
            // The time stamp is read on every call, so each page's footer shows when that page was
            // drawn.
            prn = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();

            m_printer.PFont("Helvetica", 14.0f, true, false);
            m_printer.L(MainMod.config_Armazem.Linha1, n, 0);
            n += 10;

            m_printer.PFont("Helvetica", 10.0f, true, true);

            CTabVendedor vendedor = new CTabVendedor();
            vendedor.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

            m_printer.L("Diário de Movimentos do Vendedor ->" + vendedor.Codigo + " - " + vendedor.Descricao, n, 0);
            n += 7;
            m_printer.L("De "+ Funcoes.string_gData(this.dataini) + " até " + Funcoes.string_gData(this.datafim), n, 0);
            n += 5;

            m_printer.PFont("Helvetica", 9.0f, true, true);
            m_printer.pLine(n, 0, n, m_printer.getMX(), 1);

            n += 4;
            m_printer.PFont("Helvetica", 8.0f, true, false);
            m_printer.L("Data", n, 1);
            m_printer.L("Tipo Mov.", n, 15);
            m_printer.L("Número", n, 37);
            m_printer.L("Cliente", n, 50);
            m_printer.L("Descrição", n, 66);

            // Column titles are right-aligned at offsets from getMX(). They line up with the value
            // columns in the row and total loops, so change both together.
            m_printer.R("Ilíquido", n, m_printer.getMX() - 61);
            m_printer.R("Desconto.", n, m_printer.getMX() - 46);
            m_printer.R("IVA", n, m_printer.getMX() - 31);
            m_printer.R("D.Final", n, m_printer.getMX() - 16);
            m_printer.R("Total", n, m_printer.getMX() - 1);
            n += 2;
            m_printer.pLine(n, 0, n, m_printer.getMX(), 1);
            RodapeMapa(prn, false);
            return n;
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on the background thread. onPostExecute then delivers the result on the UI
            // thread.
            return ImprimeDiario0(dataini, datafim, tipo);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (thisInstance.onImprimiu != null) {
                if (result == true) {
                    thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
                } else {
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!","");
                }
            }
            super.onPostExecute(result);
        }

        private boolean ImprimeDiario0(String dataini, String datafim, String movTipo) {

            // Clears any error from a previous run, so the listener only sees this run's message.
            m_LastError = "";
            float n = 0.0f;
            Cursor cur = null;
            DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            db.open();
            m_printer.setMargens(10, 10, 17, 6);

            boolean rc = false;
            try {

                CTotalizador Totalizador = new CTotalizador();

                ArrayList<String> AL_params = new ArrayList<String>();
                AL_params.add(dataini);
                AL_params.add(datafim);

                StringBuilder sb = new StringBuilder();
                sb.append("Select MovCliente.*,  TabTipoMov.Descricao as TipoDesc  from MovCliente  Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo  Where MovCliente.Data>=? and MovCliente.Data<=? ");

                // A blank or whitespace-only movTipo means every movement type. The extra
                // parameter is added only with its placeholder, so the "?" count always matches
                // AL_params.
                if (movTipo.trim().length() > 0) {
                    sb.append(" and MovCliente.Tipo=?");
                    AL_params.add(movTipo);
                }
                // Only rows not yet sent to the server are listed, with a NULL RegistoServer
                // counting as 0, and rows with Estado 'A' are left out.
                sb.append(" and ifnull(MovCliente.RegistoServer,0)=0 and MovCliente.Estado<>'A'  Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ");
                // Parameters bind in append order: dataini, datafim, then the optional tipo.
                cur = db.Database().rawQuery(sb.toString(), Funcoes.stringarray_ArrayList2Array(AL_params));
                if (cur == null) {
                    rc = false;
                } else {

                    // With no rows, rc stays false and the listener gets the "no records" message
                    // with an empty file name.
                    if (cur.moveToFirst() == false) {
                        rc = false;
                    } else {
                        // once printing starts, a failure still returns the document as produced
                        rc = true;
                        n = Cab_Diario();
                        // Each row advances n by 4. Once n reaches 258, a new page is started.
                        m_printer.setJumpLine(258);

                        do {
                            n += 4.0f;
                            // On a page break, the header is redrawn and n restarts just below it.
                            if (n >= m_printer.getJumpLine()) {
                                m_printer.PNP();
                                n = Cab_Diario();
                            } else {
                                m_printer.PFont("Helvetica", 7.0f, false, false);
                                m_printer.L(Funcoes.string_gData(FuncoesDB.cs(cur, "Data")), n, 1);
                                m_printer.L(FuncoesDB.cs(cur, "Tipo"), n,15);
                                m_printer.L(FuncoesDB.cs(cur, "TipoDesc"), n, 22, 14);
                                m_printer.L(FuncoesDB.cs(cur, "Numero"), n, 37);
                                m_printer.L(FuncoesDB.cs(cur, "Codigo"), n, 50);
                                m_printer.L(FuncoesDB.cs(cur, "Descricao"), n, 66);
                                double totalDoc = cur.getDouble(cur.getColumnIndex("TotalDoc"));
                                double iVA = cur.getDouble(cur.getColumnIndex("Iva"));
                                double desconto = cur.getDouble(cur.getColumnIndex("Desconto"));

                                double tValor = cur.getDouble(cur.getColumnIndex("Valor"));
                                double desFinanceiro = cur.getDouble(cur.getColumnIndex("DescontoFinanceiro"));


                                if (FuncoesDB.cs(cur, "Estado").equals("A")) {
                                    totalDoc = 0;
                                    iVA = 0;
                                    desconto = 0;
                                    tValor = 0;
                                    desFinanceiro = 0;
                                }

                                // Totals are keyed by Tipo, so all rows of one movement type add
                                // into the same set of five named sums.
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo")) + ") " + cur.getString(cur.getColumnIndex("TipoDesc")), totalDoc, "total");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo")) + ") " + cur.getString(cur.getColumnIndex("TipoDesc")), desFinanceiro, "descfin");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo"))+ ") "  + cur.getString(cur.getColumnIndex("TipoDesc")), iVA, "iva");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo"))+ ") "  + cur.getString(cur.getColumnIndex("TipoDesc")), desconto, "desconto");
                                Totalizador.setValue(cur.getString(cur.getColumnIndex("Tipo")), "TOTAL de (" + cur.getString(cur.getColumnIndex("Tipo"))+ ") "  + cur.getString(cur.getColumnIndex("TipoDesc")), tValor,"iliquido");

                                m_printer.R(Funcoes.string_FDNum(tValor, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 61);
                                m_printer.R(Funcoes.string_FDNum(desconto, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 46);
                                m_printer.R(Funcoes.string_FDNum(iVA, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 31);
                                m_printer.R(Funcoes.string_FDNum(desFinanceiro, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 15);

                                m_printer.R(Funcoes.string_FDNum(totalDoc, MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 1);


                            }
                        } while (cur.moveToNext());

                        n += 4.0f;
                        m_printer.pLine(n, 0, n, m_printer.getMX(), 1);


                        // Prints one summary line per movement type, using the same right-edge
                        // offsets as the detail rows.
                        for (Map.Entry<String,Map<String,Double>> entry : Totalizador.values().entrySet()) {
                            n += 4.0f;
                            if (n >= m_printer.getJumpLine()) {
                                m_printer.PNP();
                                n = Cab_Diario();
                            } else {
                                m_printer.L(Totalizador.getDesc(entry.getKey()), n, 50);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("iliquido"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 61);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("desconto"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 46);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("iva"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 31);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("descfin"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 15);
                                m_printer.R(Funcoes.string_FDNum(entry.getValue().get("total"), MainMod.config_ParamGeral.CasaDec), n, m_printer.getMX() - 1);
                            }
                        }
                    }


                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Keeps the message for onPostExecute. If printing had already started, rc is
                // still true and the partial file is reported with this error.
                m_LastError = e.getMessage();
            } finally {
                // The database is closed whether the query succeeded, found nothing, or threw.
                if (db.Database().isOpen()) {
                    db.close();
                }
            }

            m_printer.PFont("Helvetica", 7.0f, false, false);

            // EndDoc runs whatever rc is, so a file is written even when the listener is told
            // there are no records.
            m_printer.EndDoc(filename);
            return rc;
        }

    }
}
