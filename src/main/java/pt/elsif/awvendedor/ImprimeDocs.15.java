package pt.elsif.awvendedor;

import android.content.Context;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {
    // Contabilização

    private BluetoothPrinter zprinter;
    Context m_ctx;

    String m_dataini="";
    String m_datafim="";

    // Estes parâmetros são utilizados para filtrar se necessário a prestação de contas
    // se estiver vazio não selecionou nada
    // se tiver corresponde ao default

    String m_grupo="";
    String m_familia="";
    String m_subfamilia="";

    // Cabeçalho Contabilização 
    CPrestacaoContas m_cpc;

    // Impressão da prestação de contas em 80 mm
    private boolean ImprimePrestacaoContas80mm() {

        // The logo is printed only when this flag is exactly 1.
        if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
            PrintLogo();
        }

        // Cabecalho da empresa
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
        zprinter.SetBold(2);
        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
        zprinter.NewLine();
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
        zprinter.SetBold(0);

        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();

        zprinter.SetBold(1);
        zprinter.L("Prestacao de Contas ");
        zprinter.NewLine();
        zprinter.SetBold(0);

        String descritor_aux;
        // This date line has no NewLine of its own; the NewLine before "Grupo :" ends it.
        zprinter.L("De " + Funcoes.string_gData(m_dataini)  + " ate " + Funcoes.string_gData(m_datafim) );

        // An empty filter prints the "all" label. A code that is set but not found in the table
        // prints an empty label.
        if(m_grupo.trim().length()>0) {
            CTabDefault cgrup =  new CTabDefault();

            if (cgrup._LoadDB(m_ctx, "TabGrupoCli", m_grupo)) {
                descritor_aux=   cgrup.Codigo + " " + cgrup.Descricao;
            } else {
                descritor_aux= "";
            }
        } else {
            descritor_aux= "Todos os Grupos";
        }

        zprinter.NewLine();
        zprinter.L("Grupo :");
        // The same offset of 15 on the group, family and subfamily lines keeps their values lined
        // up.
        zprinter.L(Funcoes.string_TiraAcentos(descritor_aux), 15);


        if(m_familia.trim().length()>0) {
            CTabDefault cfam =  new CTabDefault();

            if (cfam._LoadDB(m_ctx, "TabFamCli", m_familia)) {
                descritor_aux=   cfam.Codigo + " " + cfam.Descricao;
            } else {
                descritor_aux= "";
            }
        } else {
            descritor_aux= "Todas as Familias";
        }

        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L(Funcoes.string_TiraAcentos(descritor_aux), 15);



        if(m_subfamilia.trim().length()>0) {
            CTabDefault csfam =  new CTabDefault();

            if (csfam._LoadDB(m_ctx, "TabSubFamCli", m_subfamilia)) {
                descritor_aux=   csfam.Codigo + " " + csfam.Descricao;
            } else {
                descritor_aux= "";
            }
        } else {
            descritor_aux= "Todas as Subfamilias";
        }

        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L(Funcoes.string_TiraAcentos(descritor_aux), 15);

        zprinter.NewLine();


        zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("TIPOS DE MOVIMENTO");
        zprinter.L("do Nr.",1);
        zprinter.L("ao Nr.",11);
        zprinter.R("VALOR");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        // Each movement type takes two lines: its code and description, then first number, last
        // number and value.
        for(CPrestacaoContas.CTotTiposMov cttm:  m_cpc.TotaisTipoMov )  {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(cttm.TipoMov + " " + cttm.TipoMovDesc));
            zprinter.NewLine();
            zprinter.L(cttm.NumeroIni,1);
            zprinter.L(cttm.NumeroFim,11);
            zprinter.R(Funcoes.string_FDNum(cttm.TotalMov,MainMod.config_ParamGeral.CasaDec));
        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("CONTAGENS DE CLIENTES");
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        for(CPrestacaoContas.CCountClientes cc: m_cpc.TotaisClientes) {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(cc.ItemDesc));
            // Counts are printed with no decimal places.
            zprinter.R(Funcoes.string_FDNum(cc.Count,0));
        }

        zprinter.NewLine();
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("T.IVA");
        // Four right-aligned columns, each 10 wide, end at width-30, width-20, width-10 and the
        // right edge. With 48 columns they end at 18, 28, 38 and 48.
        zprinter.R("TX",zprinter.getPrintCols()-30);
        zprinter.R("DESCONTO",zprinter.getPrintCols()-20);
        zprinter.R("INCIDENC.",zprinter.getPrintCols()-10);
        zprinter.R("MONTANTE");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        double TDesc=0;
        double TInc=0;
        double TValor=0;

        for (Map.Entry<String, CPrestacaoContas.CResIva> m :m_cpc. TotaisIva.entrySet()) {
            zprinter.NewLine();
            zprinter.L("(" + m.getValue().Codigo + ") ");
            // The tax rate always uses 2 decimals, whatever CasaDec says.
            zprinter.R(Funcoes.string_FDNum(m.getValue().Taxa,2), zprinter.getPrintCols() - 30);
            zprinter.R(Funcoes.string_FDNum(m.getValue().Desconto, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 20);
            zprinter.R(Funcoes.string_FDNum(m.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10);
            zprinter.R(Funcoes.string_FDNum(m.getValue().Valor, MainMod.config_ParamGeral.CasaDec));
            // The totals add up the unrounded doubles, so they can differ in the last decimal from
            // the sum of the printed rows.
            TDesc =TDesc+ m.getValue().Desconto;
            TInc = TInc + m.getValue().Incidencia;
            TValor =TValor+ m.getValue().Valor;
        }

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.SetBold(1);
        // The totals row has no value in the TX column, because adding tax rates together has no
        // meaning.
        zprinter.L("TOTAIS");

        zprinter.R(Funcoes.string_FDNum(TDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 20);
        zprinter.R(Funcoes.string_FDNum(TInc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10);
        zprinter.R(Funcoes.string_FDNum(TValor, MainMod.config_ParamGeral.CasaDec));
        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("FORMAS PAGAMENTO");
        // Payments end 12 columns before the edge, and receipts end at the edge.
        zprinter.R("PAGAMENTO", zprinter.getPrintCols() - 12);
        zprinter.R("RECEBIMENTO");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        for (Map.Entry<String, CPrestacaoContas.CResPagaComo> m :m_cpc. TotaisPagaComo.entrySet()) {
            zprinter.NewLine();
            zprinter.L("(" + m.getValue().Codigo + ") " + m.getValue().Descricao);
            zprinter.R(Funcoes.string_FDNum(m.getValue().Pag, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
            zprinter.R(Funcoes.string_FDNum(m.getValue().Rec, MainMod.config_ParamGeral.CasaDec));
        }
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("PRODUTO/TIPO");
        zprinter.R("ILIQ.",zprinter.getPrintCols()-30);
        zprinter.R("DESC.",zprinter.getPrintCols()-20);
        zprinter.R("IVA",zprinter.getPrintCols()-10);
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        for (Map.Entry<String, CPrestacaoContas.CResProd> m :m_cpc. TotaisProd.entrySet()) {
            zprinter.NewLine();
            zprinter.L("(" + m.getValue().Codigo + ") " + m.getValue().Descricao);
            // Under each product there is one row per movement type, with the same four columns as
            // the header above.
            for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> mptm :m.getValue().TiposMov.entrySet()) {
                zprinter.NewLine();
                zprinter.L("("+ mptm.getValue().Codigo + ")" );
                zprinter.R(Funcoes.string_FDNum(mptm.getValue().ValorIliq,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-30);
                zprinter.R(Funcoes.string_FDNum(mptm.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 20);
                zprinter.R(Funcoes.string_FDNum(mptm.getValue().ValIva , MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10);
                zprinter.R(Funcoes.string_FDNum(mptm.getValue().Tot , MainMod.config_ParamGeral.CasaDec));
            }
            zprinter.NewLine();
        }
        // Ends the last product row and leaves blank lines after the slip.
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        return true;
    }



}
