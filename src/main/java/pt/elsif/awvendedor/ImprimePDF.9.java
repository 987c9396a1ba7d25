package pt.elsif.awvendedor;
import android.content.Context;
import android.os.AsyncTask;

import crl.android.pdfwriter.CPrinter;
import java.util.Map;

import static pt.elsif.awvendedor.Funcoes.string_FDNum;
import static pt.elsif.awvendedor.Funcoes.string_gData;
import static pt.elsif.awvendedor.Funcoes.string_getCurrentDateDMA;
import static pt.elsif.awvendedor.Funcoes.string_getCurrentTime;
import static pt.elsif.awvendedor.MainMod.DB_EmpresaName;
import static pt.elsif.awvendedor.MainMod.config_Armazem;
import static pt.elsif.awvendedor.MainMod.config_ExportVendedores;
import static pt.elsif.awvendedor.MainMod.config_ParamGeral;

public class ImprimePDF {

    private onImprimiuListener onImprimiu = null;

    ImprimePDF thisInstance = this;
    private String m_LastError;
    private Context m_ctx;
    private CPrinter m_printer;
    CPrestacaoContas m_cpc;

    private class AT_ImpPrestacaoContas extends AsyncTask<Void, Void, Boolean> {

        String dataini;
        String datafim;
        String grupo;
        String fam;
        String subfam;

        public AT_ImpPrestacaoContas(String dataini, String datafim, String grupo, String fam, String subfam) {
            this.datafim = datafim;
            this.dataini = dataini;
            this.grupo = grupo;
            this.fam = fam;
            this.subfam = subfam;
        }

        /**
         * A field initializer runs before the constructor body, so the name is fixed when the task
         * is created, not when the background work starts.
         */
        String filename = "PrestContas" + DataParaFicheiro() + ".pdf";

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Runs off the UI thread and fills the shared m_printer, so m_printer and m_cpc must
            // be ready before execute() and must not be used by anything else until onPostExecute.
            return ImprimePrestacaoContas0(dataini, datafim, grupo, fam, subfam);
        }

        @Override
        protected void onPostExecute(Boolean sucess) {
            if (thisInstance.onImprimiu != null) {
                if (sucess) {
                    thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
                } else {
                    thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
                }
            }
            super.onPostExecute(sucess);
        }

        /**
         * Page header, drawn on the first page and again by Salto on every new page. From Y = 0
         * the steps are 10, 17 and 21, the filter rows sit at 21, 25 and 29, the rule at 31, and
         * it returns 32.
         */
        private float Cab_Prestacao() {
            float Xini, Y;
            Xini = 0;
            Y = 0;
            String Data = string_getCurrentDateDMA() + " " + string_getCurrentTime();
            m_printer.PFont("Helvetica", 14, true, false);
            m_printer.L(config_Armazem.Linha1, Y, Xini);
            m_printer.PFont("Helvetica", 10, true, true);
            CTabVendedor vend = new CTabVendedor();
            vend.LoadDB(m_ctx, config_ExportVendedores.Vendedor);
            Y += 10;
            m_printer.L("Prestação de Contas do Vendedor ->" + vend.Codigo + " - " + vend.Descricao, Y, Xini);
            Y += 7;
            m_printer.L("De " + string_gData(dataini) + " até " + string_gData(datafim), Y, Xini);
            Y += 4;
            m_printer.PFont("Helvetica", 9, true, true);

            // Empty or blank filters print the "all" wording. Each filter must be non-null,
            // because trim() is called on it.
            if (grupo.trim().length() == 0)
                m_printer.L("Todos os Grupos", Y, Xini);
            else {
                CTabDefault gp = new CTabDefault();
                gp._LoadDB(m_ctx, "TabGrupoCli", grupo);
                m_printer.L("Grupo :", Y, Xini);
                m_printer.L(gp.Codigo + " " + gp.Descricao, Y, Xini + 25);
            }

            if (fam.trim().length() == 0)
                m_printer.L("Todos as Famílias", Y + 4, Xini);
            else {
                CTabDefault f = new CTabDefault();
                f._LoadDB(m_ctx, "TabFamCli", fam);
                m_printer.L("Família :", Y + 4, Xini);
                m_printer.L(f.Codigo + " " + f.Descricao, Y + 4, Xini + 25);
            }

            if (subfam.trim().length() == 0)
                m_printer.L("Todas as Subfamílias", Y + 8, Xini);
            else {
                CTabDefault sf = new CTabDefault();
                sf._LoadDB(m_ctx, "TabSubFamCli", subfam);
                m_printer.L("Subfamília :", Y + 8, Xini);
                m_printer.L(sf.Codigo + " " + sf.Descricao, Y + 8, Xini + 25);
            }
            Y += 10;
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            RodapeMapa(Data, false);
            return Y + 1;
        }

        private boolean ImprimePrestacaoContas0(String dataini, String datafim, String grupo, String fam, String subfam) {
            boolean xRet = false;
            m_LastError = "";
            DB_Empresa Empresa = new DB_Empresa(m_ctx, DB_EmpresaName);
            Empresa.open();
            // Margins are set before the first header so that getMX() already reflects them when
            // the header rules are drawn.
            m_printer.setMargens(10, 10, 17, 6);
            float Y = Cab_Prestacao();
            // Set after the first header. From here Salto starts a new page once the next row
            // would reach 258.
            m_printer.setJumpLine(258);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y +=4.0f;
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("TIPOS DE MOVIMENTO", Y, 1);
            m_printer.L("do Número", Y, 90);
            m_printer.L("ao Número", Y, 120);
            m_printer.R("VALOR", Y, m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            // Plain addition instead of Salto, so no page break can happen between the column
            // titles and the first row.
            Y += 2;
            for (CPrestacaoContas.CTotTiposMov o : m_cpc.TotaisTipoMov) {
                // Only this section sets the result, so an empty TotaisTipoMov is reported as "no
                // records" even if later sections have data.
                xRet = true;
                Y=Salto(Y,4);
                m_printer.L(o.TipoMov + " " + o.TipoMovDesc, Y, 1);
                m_printer.L(o.NumeroIni, Y, 90);
                m_printer.L(o.NumeroFim, Y, 120);
                m_printer.R(string_FDNum(o.TotalMov, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
            }
            // Section close: a double rule 1 unit apart, a 4 unit gap, a single rule, then another
            // 4 unit gap before the next title.
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("CONTAGENS DE CLIENTES", Y, 1);
            m_printer.R("TOTAL", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            for (CPrestacaoContas.CCountClientes o : m_cpc.TotaisClientes) {
                Y=Salto(Y,4);
                m_printer.L(o.ItemDesc, Y, 1);
                m_printer.R(String.valueOf(o.Count), Y,m_printer.getMX()-1);
            }
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);

            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("TABELA IVA", Y, 1);
            // The numeric columns are right-aligned at MX-76, MX-51, MX-26 and MX-1, which makes
            // them 25 units wide. Titles and values must use the same offsets to line up.
            m_printer.R("TAXA", Y,m_printer.getMX()-76);
            m_printer.R("DESCONTO", Y,m_printer.getMX()-51);
            m_printer.R("INCIDÊNCIA", Y,m_printer.getMX()-26);
            m_printer.R("MONTANTE", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            double TotIncidencia = 0;
            double TotValor = 0;
            double TotDesconto = 0;
            for (Map.Entry<String, CPrestacaoContas.CResIva> o : m_cpc.TotaisIva.entrySet()) {
                Y=Salto(Y,4);
                m_printer.L("[" + o.getValue().Codigo +"] "+ o.getValue().Descricao, Y, 1);
                // The rate always shows 2 decimals, while amounts use the configured CasaDec.
                m_printer.R(string_FDNum( o.getValue().Taxa, 2), Y,m_printer.getMX()-76);
                m_printer.R(string_FDNum(o.getValue().Desconto, config_ParamGeral.CasaDec), Y,m_printer.getMX()-51);
                m_printer.R(string_FDNum(o.getValue().Incidencia, config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
                m_printer.R(string_FDNum(o.getValue().Valor, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
                TotIncidencia += o.getValue().Incidencia;
                TotValor += o.getValue().Valor;
                TotDesconto += o.getValue().Desconto;
            }
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            // The totals row leaves the TAXA column blank, because summing rates is meaningless.
            m_printer.L("TOTAIS", Y, 1);
            m_printer.R(string_FDNum(TotDesconto, config_ParamGeral.CasaDec), Y,m_printer.getMX()-51);
            m_printer.R(string_FDNum(TotIncidencia, config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
            m_printer.R(string_FDNum(TotValor, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("FORMAS DE PAGAMENTO", Y, 1);
            m_printer.R("PAGAMENTO", Y,m_printer.getMX()-26);
            m_printer.R("RECEBIMENTO", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            for (Map.Entry<String, CPrestacaoContas.CResPagaComo> o : m_cpc.TotaisPagaComo.entrySet()) {
                Y=Salto(Y,4);
                m_printer.L("(" + o.getValue().Codigo +") "+ o.getValue().Descricao, Y, 1);
                m_printer.R(string_FDNum(o.getValue().Pag,config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
                m_printer.R(string_FDNum(o.getValue().Rec, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
            }
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            Y=Salto(Y,4);
            m_printer.PFont("Helvetica", 9, true, false);
            m_printer.L("PRODUTO/TIPO", Y, 1);
            m_printer.R("ILÍQUIDO", Y,m_printer.getMX()-76);
            m_printer.R("DESCONTO", Y,m_printer.getMX()-51);
            m_printer.R("IVA", Y,m_printer.getMX()-26);
            m_printer.R("TOTAL", Y,m_printer.getMX()-1);
            m_printer.PFont("Helvetica", 9, false, false);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            Y=Salto(Y,2);
            for (Map.Entry<String, CPrestacaoContas.CResProd> prod : m_cpc.TotaisProd.entrySet()) {
                Y=Salto(Y,4);
                m_printer.L("(" + prod.getValue().Codigo +") "+ prod.getValue().Descricao, Y, 1);
                for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> tipo : prod.getValue().TiposMov.entrySet()) {
                    Y=Salto(Y,4);
                    // Movement types are indented to x = 10 under their product, with a 2 unit gap
                    // after each product's group.
                    m_printer.L("(" + tipo.getValue().Codigo +") "+ tipo.getValue().Descricao, Y, 10);
                    m_printer.R(string_FDNum(tipo.getValue().ValorIliq, config_ParamGeral.CasaDec), Y,m_printer.getMX()-76);
                    m_printer.R(string_FDNum(tipo.getValue().TotalDesc,config_ParamGeral.CasaDec), Y,m_printer.getMX()-51);
                    m_printer.R(string_FDNum(tipo.getValue().ValIva, config_ParamGeral.CasaDec), Y,m_printer.getMX()-26);
                    m_printer.R(string_FDNum(tipo.getValue().Tot, config_ParamGeral.CasaDec), Y,m_printer.getMX()-1);
                }
                Y=Salto(Y,2);
            }
            Y=Salto(Y,2);
            m_printer.pLine(Y, 0, Y, m_printer.getMX(), 1);
            m_printer.pLine(Y + 1, 0, Y + 1, m_printer.getMX(), 1);
            m_printer.PFont("Helvetica", 7, false, false);
            m_printer.EndDoc(filename);
            return xRet;
        }

        //salta linha
        private float Salto(float Y, float Linhas){
            float nY = Y + Linhas;
            if (nY >= m_printer.getJumpLine()) {
                m_printer.PNP();         // nova página
                nY = Cab_Prestacao();
            }
            return nY;

        }

    }

}
