package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints reports to a Bluetooth receipt printer through zprinter. The m_ filter fields are read as
 * they stand, and an empty or blank filter means "no filter".
 */
public class ImprimeDocs {
    CPrestacaoContas m_cpc;
    private BluetoothPrinter zprinter;
    private String m_lastError="";

    String m_cliente = "";
    String m_nomecliente = "";
    String m_dataini = "";
    String m_datafim = "";
    String m_grupo = "";
    String m_familia = "";
    String m_subfamilia = "";
    String m_produto = "";

    Context m_ctx;

    /**
     * Prints the accountability report for the 58mm layout from the totals already held in m_cpc.
     * It always returns true, and no section is skipped when its collection is empty.
     */
    private boolean ImprimePrestacaoContas58mm() {

        // Money amounts use the configured number of decimals. Client counts and tax rates use
        // fixed decimals of 0 and 2.
        int zzCasaDec = MainMod.config_ParamGeral.CasaDec;

        if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1) PrintLogo();

        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);

        zprinter.SetBold(2);
        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
        zprinter.NewLine();

        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
        zprinter.SetBold(0);
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();

        zprinter.SetBold(1);
        zprinter.L("Prestacao de Contas ");
        zprinter.NewLine();

        zprinter.SetBold(0);

        zprinter.L("De "+ Funcoes.string_gData(m_dataini)+" ate "+Funcoes.string_gData(m_datafim));

        String descr="";
        if (m_grupo.trim().length()>0){
            CTabDefault dg = new CTabDefault();
            if(dg._LoadDB(m_ctx,"TabGrupoCli",m_grupo)) descr = dg.Codigo+" "+dg.Descricao;
        }
        else descr="Todos os Grupos";
        zprinter.NewLine();
        zprinter.L("Grupo :");
        zprinter.L(Funcoes.string_TiraAcentos(descr),12);

        if (m_familia.trim().length()>0){
            CTabDefault dg = new CTabDefault();
            if(dg._LoadDB(m_ctx,"TabFamCli", m_familia)) descr = dg.Codigo+" "+dg.Descricao;
        }
        else descr="Todas as Familias";
        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L(Funcoes.string_TiraAcentos(descr),12);

        if (m_subfamilia.trim().length()>0){
            CTabDefault dg = new CTabDefault();
            if(dg._LoadDB(m_ctx,"TabSubFamCli", m_subfamilia)) descr = dg.Codigo+" "+dg.Descricao;
        }
        else descr="Todas as Subfamilias";

        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L(Funcoes.string_TiraAcentos(descr),12);

        zprinter.NewLine();
        zprinter.L("Emissao:   ["+Funcoes.string_getCurrentDateTime()+"]");

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        //TOTAIS_TIPOS_MOV
        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("TIPOS DE MOVIMENTO"); zprinter.NewLine();
        // The header columns 1 and 13 match the positions used for NumeroIni and NumeroFim in the
        // loop below, so both must change together.
        zprinter.L("do Nr.",1);
        zprinter.L("ao Nr.",13);
        zprinter.R("VALOR");

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        for (CPrestacaoContas.CTotTiposMov ct : m_cpc.TotaisTipoMov) {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(ct.TipoMov+" "+ct.TipoMovDesc));
            zprinter.NewLine();
            zprinter.L(ct.NumeroIni,1);
            zprinter.L(ct.NumeroFim,13);
            zprinter.R(Funcoes.string_FDNum(ct.TotalMov, zzCasaDec));
        }

        //TOTAIS POR ENTIDADE
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L("CONTAGENS DE CLIENTES");
        zprinter.R("TOTAL");

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        for (CPrestacaoContas.CCountClientes cc : m_cpc.TotaisClientes) {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(cc.ItemDescAbrev));
            zprinter.R(Funcoes.string_FDNum(cc.Count, 0));
        }

        //TOTAIS_IVA_VALORES_GLOBAIS
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L("T.IVA");
        // The header offsets (cols-22, cols-10, full width) match the offsets in the VAT rows and
        // the TOTAIS line.
        zprinter.R("TX",zprinter.getPrintCols() - 22);
        zprinter.R("INCIDENC.",zprinter.getPrintCols() - 10);
        zprinter.R("MONTANTE");

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        double vTotalIncidencia=0;
        double vTotalDesconto=0;
        double vTotalValoriva=0;
        for (Map.Entry <String,CPrestacaoContas.CResIva> miva: m_cpc.TotaisIva.entrySet()) {
            zprinter.NewLine();
            zprinter.L("("+miva.getValue().Codigo+") ");
            zprinter.R(Funcoes.string_FDNum(miva.getValue().Taxa, 2), zprinter.getPrintCols() - 22);
            // The taxable base is printed net of discount, for example incidence 100.00 and
            // discount 10.00 print as 90.00.
            zprinter.R(Funcoes.string_FDNum(miva.getValue().Incidencia - miva.getValue().Desconto, zzCasaDec), zprinter.getPrintCols() - 10);
            zprinter.R(Funcoes.string_FDNum(miva.getValue().Valor, zzCasaDec));

            // Incidence and discount are summed separately and subtracted only at TOTAIS. That
            // gives the same net total as summing the net row values.
            vTotalIncidencia +=miva.getValue().Incidencia;
            vTotalValoriva += miva.getValue().Valor;
            vTotalDesconto +=miva.getValue().Desconto;
        }

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("TOTAIS");
        zprinter.R(Funcoes.string_FDNum(vTotalIncidencia-vTotalDesconto, zzCasaDec),zprinter.getPrintCols() - 10);
        zprinter.R(Funcoes.string_FDNum(vTotalValoriva,zzCasaDec));
        zprinter.NewLine();
        zprinter.SetBold(0);

        //PagaComo
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("FORMAS PAGAMENTO");
        zprinter.NewLine();
        zprinter.R("PAGAMENTO", zprinter.getPrintCols() - 15);
        zprinter.R("RECEBIMENTO");
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        for (Map.Entry <String,CPrestacaoContas.CResPagaComo> mpa: m_cpc.TotaisPagaComo.entrySet()) {
            zprinter.NewLine();
            zprinter.L("("+mpa.getValue().Codigo+") "+mpa.getValue().Descricao);
            zprinter.NewLine();
            zprinter.R(Funcoes.string_FDNum(mpa.getValue().Pag, zzCasaDec),zprinter.getPrintCols() - 16);
            zprinter.R(Funcoes.string_FDNum(mpa.getValue().Rec, zzCasaDec));
        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L("PRODUTO/TIPO");
        zprinter.NewLine();
        // These offsets (cols-22, cols-12, full width) match the per-movement-type rows in the
        // nested loop.
        zprinter.R("LIQ.",zprinter.getPrintCols() - 22);
        zprinter.R("IVA",zprinter.getPrintCols() - 12);
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        for (Map.Entry <String,CPrestacaoContas.CResProd> mp: m_cpc.TotaisProd.entrySet()) {
            zprinter.NewLine();
            zprinter.L("("+mp.getValue().Codigo+") "+ mp.getValue().Descricao);

            for (Map.Entry <String,CPrestacaoContas.CResProdTipoMov> map: mp.getValue().TiposMov.entrySet()) {
                zprinter.NewLine();
                zprinter.L("(" + map.getValue().Codigo + " - " + map.getValue().Descricao + ")");
                zprinter.NewLine();
                // The net value is ValorIliq minus TotalDesc, for example 50.00 minus 5.00 prints
                // 45.00.
                zprinter.R(Funcoes.string_FDNum(map.getValue().ValorIliq-map.getValue().TotalDesc         , zzCasaDec),zprinter.getPrintCols() - 22);
                zprinter.R(Funcoes.string_FDNum(map.getValue().ValIva         , zzCasaDec),zprinter.getPrintCols() - 12);
                zprinter.R(Funcoes.string_FDNum(map.getValue().Tot            , zzCasaDec));
            }

            zprinter.NewLine();
        }

        // Trailing blank lines leave paper after the last printed line.
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();

        return true;
    }

    /**
     * Builds one query over the synced history table and the local movements not yet sent to the
     * server. Each "?" must receive its value in the same order the placeholders appear. The date
     * pair, then product, then client are added per SELECT, so adding a filter means adding its
     * parameter in the matching position.
     */
    private Cursor getHistoricoProCliCursorSQL(DB_Empresa dbEmp){

        ArrayList<String> pars = new ArrayList<String>();

        pars.add(m_dataini);
        pars.add(m_datafim);

        //registos até ao momento
        StringBuilder sqlds = new StringBuilder();
        sqlds.append(" Select Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3,AfectaStk from MovProdutoHistProCli ");
        // NumRegisto>0 and the inclusive date range apply to both halves of the UNION.
        sqlds.append("Where MovProdutoHistProCli.NumRegisto>0 and MovProdutoHistProCli.Data>=? and MovProdutoHistProCli.Data<=? ");

        if(m_produto.trim().length()>0) {
            pars.add(m_produto);
            sqlds.append(" and MovProdutoHistProCli.Codigo=? ");
        }

        if(m_cliente.trim().length()>0) {
            pars.add(m_cliente);
            sqlds.append(" and MovProdutoHistProCli.Terceiro=? and MovProdutoHistProCli.Clifor='C'  ");
        }

        //registos ainda não sincronizados
        sqlds.append(" UNION ALL  Select Data,Tipo,Numero,Codigo,Descricao,Terceiro,Preco,QuantNormal,DescontoPer1,DescontoPer2,DescontoPer3,AfectaStk from MovProduto  ");
        // Only rows with no server record (RegistoServer null or 0) and Estado other than 'A' are
        // taken here. This keeps rows already copied to the history table from being listed twice.
        sqlds.append("Where MovProduto.NumRegisto>0 and MovProduto.Data>=? and MovProduto.Data<=? and ifnull(MovProduto.RegistoServer,0)=0 and MovProduto.Estado<>'A' ");
        // The second date pair is added only now, after the first SELECT's optional product and
        // client values, to follow placeholder order.
        pars.add(m_dataini);
        pars.add(m_datafim);

        if(m_produto.trim().length()>0) {
            pars.add(m_produto);
            sqlds.append(" and MovProduto.Codigo=? ");
        }

        if(m_cliente.trim().length()>0) {
            pars.add(m_cliente);
            sqlds.append(" and MovProduto.Terceiro=? and MovProduto.Clifor='C'  ");
        }

        // This ORDER BY applies to the combined UNION ALL result, so rows from both tables are
        // interleaved by Data.
        sqlds.append(" Order by Data ");

        return dbEmp.Database().rawQuery(sqlds.toString(), Funcoes.stringarray_ArrayList2Array(pars));

    }

    /**
     * Prints the product history for a client on the 80mm layout. Nothing is printed and false is
     * returned when the query returns no rows. Errors are caught and their message is kept in
     * m_lastError.
     */
    private boolean ImprimeHistoricoProCli80mm(){
        int zzCasaDecPreco = MainMod.config_ParamGeral.CasaDecPreco;
        int zzCasaDecQuant = MainMod.config_ParamGeral.CasaDecQuant;
        boolean result = false;
        Cursor cct=null;
        String zSinal = "";

        DB_Empresa dbEmp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        dbEmp.open();
        try{
            new CTotalizador();
            cct = getHistoricoProCliCursorSQL(dbEmp);
            // Returning here still runs the finally block, which closes the database.
            if(cct == null) return false;

            // result becomes true only once a first row exists. It is not reset if printing fails
            // later.
            if(cct.moveToFirst()){
                result=true;

                if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1) PrintLogo();

                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                zprinter.SetBold(0);

                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Histórico de produtos por cliente ");
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.L("De "+ Funcoes.string_gData(m_dataini)+" até "+Funcoes.string_gData(m_datafim));
                zprinter.NewLine();
                zprinter.L("Cliente :"+m_cliente);
                zprinter.NewLine();
                zprinter.L("Nome    :"+m_nomecliente);
                zprinter.NewLine();
                zprinter.L("Data de emissão :["+Funcoes.string_getCurrentDateTime()+"]" );
                zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                zprinter.NewLine();
                zprinter.L("Data");
                // Header positions 12, 17 and 26 match the per-row Tipo, Numero and Codigo
                // positions below.
                zprinter.L("Tipo",12);
                zprinter.L("Numero",17);
                zprinter.L("Produto",26);

                zprinter.NewLine();
                zprinter.L("Descrição");

                zprinter.NewLine();
                // These are printed right to left. Quantity at cols-31 and price at cols-18 line
                // up with the row values, and the discounts end at full width.
                zprinter.R("Descontos",zprinter.getPrintCols());
                zprinter.R("Preço",zprinter.getPrintCols() - 18);
                zprinter.R("Quant.",zprinter.getPrintCols() - 31);

                zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                do{
                    // The sign is reset for every row so that a "-" from an "S-" row does not
                    // carry over to the next one.
                    zSinal="";
                    // Only AfectaStk "S-" shows the quantity as negative. Any other value prints
                    // the stored quantity as is.
                    if(FuncoesDB.cs(cct,"AfectaStk").equals("S-")) zSinal="-";

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_gData(FuncoesDB.cs(cct,"Data")));
                    zprinter.L(FuncoesDB.cs(cct,"Tipo"),12);
                    zprinter.L(FuncoesDB.cs(cct,"Numero"),17);
                    zprinter.L(FuncoesDB.cs(cct,"Codigo"),26);

                    zprinter.NewLine();
                    zprinter.L(FuncoesDB.cs(cct,"Descricao"));

                    zprinter.NewLine();
                    zprinter.R(zSinal+Funcoes.string_FDNum(cct.getDouble(cct.getColumnIndex("QuantNormal")), zzCasaDecQuant),zprinter.getPrintCols() - 31);
                    zprinter.R(Funcoes.string_FDNum(cct.getDouble(cct.getColumnIndex("Preco")), zzCasaDecPreco),zprinter.getPrintCols() - 18);
                    zprinter.R(Funcoes.DescontosToStringComMais(cct.getDouble(cct.getColumnIndex("DescontoPer1")),cct.getDouble(cct.getColumnIndex("DescontoPer2")),cct.getDouble(cct.getColumnIndex("DescontoPer3"))));

                }while(cct.moveToNext());

                zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                zprinter.SetBold(1);

                zprinter.NewLine();
            }
            cct.close();
            if(result){
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
            }
        }catch (Exception e) {
            e.printStackTrace();
            m_lastError=e.getMessage();
        } finally {
            // The database is closed only while it is still open.
            if (dbEmp.Database().isOpen()) {
                dbEmp.close();
            }
        }

        // true once at least one record was found, even if printing failed afterwards
        return result;
    }
}
