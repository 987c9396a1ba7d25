package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import crl.android.pdfwriter.CPrinter;

/**
 * Prints documents to PDF.
 */
public class ImprimePDF {

    private String m_LastError;
    private String strVia = "";
    private CPrinter m_printer;
    private Context m_ctx;

    /**
     * Prints one order, identified by Tipo/Numero/Ano, onto m_printer: a header on each page, the
     * lines with carried totals across page breaks, a totals box and the observations. Failures
     * are reported through m_LastError, not thrown.
     */
    private void ImprimeEncomenda0(String Tipo, String Numero, String Ano, int pPrintMode )
    {
        double Valor = 0.0D,Desconto = 0.0D,Iva = 0.0D,OutImpTotSIva = 0.0D,TotalDoc = 0.0D;
        String comando = "", CodAux = "";
        float Y = 0.0F;

        // Runs before the query, which reads ImpDocImpostosMovProduto.StringImprime for each line
        // through the left join below.
        MainMod.PrepImpDocImpostosMovProduto(m_ctx,"E",Tipo,Numero,Ano);

        // Cleared here so that a run without exceptions leaves it empty.
        m_LastError = "";

        m_printer.setMargens(10.0f, 10.0f, 17.0f, 6.0f);

        Y = 0.0F;

        DB_Empresa viewEmpresa = null;
        viewEmpresa = new DB_Empresa( m_ctx, MainMod.DB_EmpresaName);
        viewEmpresa.open();

        try {

            // Returns one row per order line in NumRegisto order, with the header columns repeated
            // on every row, so header values are read from the first row only. The inner joins on
            // v_TabPostal and TabTipoMov mean that an order whose postal code or type has no match
            // returns no rows and prints nothing. TotalLinha is ValorIliq - TotalDesconto +
            // ValorIva plus the line's ImpostosMovProduto taxes and their IVA. For example, 100 -
            // 10 + 20.70 + (5 + 1.15) gives 116.85. OutImpTotSIva is the document's third-party
            // taxes minus their six IVA incidences, or 0 when there are none.
            comando = "Select MovEnc.NumRegisto, MovEnc.DataSys, MovEnc.Codigo, MovEnc.Descricao, " +
                    "MovEnc.Deferencia, MovEnc.Morada,IfNull(MovEnc.ATCUD,'') as ATCUD, ifnull(MovEnc.QRCode,'') as QRCode, " +
                    "ifnull(MovEnc.NumDocAT,'') as NumDocAT,MovEnc.Local, MovEnc.CodPostal, " +
                    "v_TabPostal.Descricao as CodPostalDesc , MovEnc.Contribuinte,MovEnc.Data, MovEnc.Tipo, " +
                    "TabTipoMov.Descricao As TipoDesc, TabTipoMov.TipoMovClassifica," +
                    "TabTipoMov.AutoFacturacao, MovEnc.Numero, MovEnc.DataPrevEntrega, " +

                    "MovEnc.TabIva1, MovEnc.TabIva2, MovEnc.TabIva3, MovEnc.TabIva4, MovEnc.TabIva5, MovEnc.TabIva6," +
                    "MovEnc.TaxIva1, MovEnc.TaxIva2, MovEnc.TaxIva3, MovEnc.TaxIva4, MovEnc.TaxIva5, MovEnc.TaxIva6," +
                    "MovEnc.Valor1, MovEnc.Valor2, MovEnc.Valor3, MovEnc.Valor4, MovEnc.Valor5, MovEnc.Valor6," +
                    "MovEnc.ValIva1, MovEnc.ValIva2, MovEnc.ValIva3, MovEnc.ValIva4, MovEnc.ValIva5, MovEnc.ValIva6," +
                    "MovEnc.Desconto1, MovEnc.Desconto2, MovEnc.Desconto3, MovEnc.Desconto4, MovEnc.Desconto5, MovEnc.Desconto6," +

                    "IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse," +
                    "IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse," +
                    "IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse," +
                    "IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse," +
                    "IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse," +
                    "IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse," +

                    "MovEnc.Valor, MovEnc.Desconto, MovEnc.Iva, MovEnc.TotalDoc, MovEnc.NotaCertificacao, " +
                    "IfNull(TabVendedor.Descricao,'') as VendedorDesc," +
                    "MovEnc.Observa, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, " +

                    "IfNull(DadosTransporte.Carga_Morada,'') as Carga_Morada," +
                    "IfNull(DadosTransporte.Carga_CodPostal,'') as Carga_CodPostal, " +
                    "IfNull(DadosTransporte.Carga_Localidade,'') as Carga_Localidade," +
                    "IfNull(DadosTransporte.Data_Inicio,'') as Data_Inicio," +
                    "IfNull(DadosTransporte.Hora_Inicio,'') as Hora_Inicio," +
                    "IfNull(DadosTransporte.Descarga_Morada,'') as Descarga_Morada, " +
                    "IfNull(DadosTransporte.Descarga_CodPostal,'') as Descarga_CodPostal," +
                    "IfNull(DadosTransporte.Descarga_Localidade,'') as Descarga_Localidade, " +
                    "IfNull(DadosTransporte.Data_Fim,'') as Data_Fim, " +
                    "IfNull(DadosTransporte.Hora_Fim,'') as Hora_Fim," +
                    "MovEncLin.Codigo as Produto, MovEncLin.Descricao as ProdutoDesc, MovEncLin.QuantNormal, " +
                    "MovEncLin.PrecoAplicado," +
                    "MovEncLin.ObsLinha, MovEncLin.Preco, MovEncLin.TotalDesconto as TotDescPro, MovEncLin.IvaTaxa, MovEncLin.ValorIva as ValorIvaPro," +
                    "MovEncLin.ValorIliq , MovEncLin.IvaTabela, " +
                    "MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, " +

                    " MovEncLin.ValorIliq-MovEncLin.TotalDesconto+MovEncLin.ValorIva + IfNull("+
                    "(Select Sum(ImpostosMovProduto.Imposto + ImpostosMovProduto.ValorIva) from ImpostosMovproduto"+
                    " where ImpostosMovProduto.Tipo=MovEncLin.Tipo and ImpostosMovProduto.Numero=MovEncLin.Numero and"+
                    " ImpostosMovProduto.Ano=MovEncLin.Ano and ImpostosMovProduto.Identifica=MovEncLin.Identifica),0) as TotalLinha,"+

                    " IfNull( "+
                    "(Select Sum(ImpostosMovProduto.Imposto) from ImpostosMovproduto"+
                    " where ImpostosMovProduto.Tipo=MovEncLin.Tipo and ImpostosMovProduto.Numero=MovEncLin.Numero and"+
                    " ImpostosMovProduto.Ano=MovEncLin.Ano and ImpostosMovProduto.Identifica=MovEncLin.Identifica),0) as ValImpostosMovProduto, "+

                    " IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, "+

                    " IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4 + " +
                    "IMTerc.IncidIVA5 + IMTerc.IncidIVA6)) " +
                    "from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovEnc.Tipo and IMTerc.Numero = MovEnc.Numero and " +
                    "IMTerc.Ano = MovEnc.Ano ),0) as OutImpTotSIva " +

                    "From MovEnc Inner Join MovEncLin  on (MovEncLin.Tipo = MovEnc.Tipo and MovEncLin.Numero = MovEnc.Numero and " +
                    "MovEncLin.Data = MovEnc.Data) " +

                    "Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovEncLin.Tipo and " +
                    "ImpDocImpostosMovProduto.Numero = MovEncLin.Numero and ImpDocImpostosMovProduto.Ano = MovEncLin.Ano and " +
                    "ImpDocImpostosMovProduto.Identifica = MovEncLin.Identifica " +

                    "Inner Join v_TabPostal on v_TabPostal.Codigo = MovEnc.CodPostal " +

                    "Inner Join TabTipoMov  on TabTipoMov.Codigo = MovEnc.Tipo " +

                    "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovEnc.Tipo and " +
                    "DadosTransporte.Numero = MovEnc.Numero and " +
                    "DadosTransporte.Ano = MovEnc.Ano " +

                    "Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovEnc.TabIva1MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovEnc.TabIva2MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovEnc.TabIva3MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovEnc.TabIva4MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovEnc.TabIva5MotivoIse " +
                    "Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovEnc.TabIva6MotivoIse " +

                    "Left Outer Join TabVendedor on TabVendedor.Codigo = MovEnc.Vendedor " +

                    "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovEnc.Tipo and "+
                    "TabTipoMovSeriesAT.Ano=MovEnc.Ano " +

                    " Where MovEnc.Tipo=? and MovEnc.Numero=? and MovEnc.Ano=? "
                    + " Order By MovEncLin.NumRegisto";

            Cursor cursorDoc  = viewEmpresa.Database().rawQuery(comando, new String[]{Tipo, Numero, Ano});

            // Modes 0 to 4 pick the copy label. Any other value leaves strVia as it was, which is
            // either the label from an earlier call on this instance or empty.
            if (pPrintMode == 0) strVia = "Segunda Via";
            else
                if (pPrintMode == 1) strVia = "Original";
            else
                if (pPrintMode == 2) strVia = "Duplicado";
            else
                if (pPrintMode == 3) strVia = "Triplicado";
            else
                if (pPrintMode == 4) strVia = "Quadriplicado";

            if (cursorDoc != null) {

                // An order with no rows prints nothing and sets no error.
                if (cursorDoc.moveToFirst()) {

                    // The totals box prints these header totals from MovEnc. It never uses
                    // bTotalLinhas, which serves only the carry lines between pages.
                    Valor = FuncoesDB.cd(cursorDoc,"Valor");
                    Desconto = FuncoesDB.cd(cursorDoc,"Desconto");
                    Iva = FuncoesDB.cd(cursorDoc,"Iva");
                    OutImpTotSIva = FuncoesDB.cd(cursorDoc,"OutImpTotSIva");
                    TotalDoc = FuncoesDB.cd(cursorDoc,"TotalDoc");

                    String QRCode = FuncoesDB.cs(cursorDoc,"QRCode");
                    CodAux = FuncoesDB.cs(cursorDoc,"Codigo");
                    String Descricao = FuncoesDB.cs(cursorDoc,"Descricao");

                    String Morada = FuncoesDB.cs(cursorDoc,"Morada");
                    String Local = FuncoesDB.cs(cursorDoc,"Local");
                    String CodPostal = FuncoesDB.cs(cursorDoc,"CodPostal");
                    String CodPostalDesc = FuncoesDB.cs(cursorDoc,"CodPostalDesc");
                    String Contribuinte = FuncoesDB.cs(cursorDoc,"Contribuinte");

                    String TipoDesc = FuncoesDB.cs(cursorDoc,"TipoDesc");
                    String Deferencia = FuncoesDB.cs(cursorDoc,"Deferencia");

                    String Data = FuncoesDB.cs(cursorDoc,"Data");
                    // The certification note always carries the fixed suffix.
                    String NotaCertificacao = FuncoesDB.cs(cursorDoc,"NotaCertificacao")+" - WEuroGest 2000";

                    FuncoesDB.cs(cursorDoc,"TipoMovClassifica");

                    String DataPrevEntrega = FuncoesDB.cs(cursorDoc,"DataPrevEntrega");

                    FuncoesDB.cs(cursorDoc,"Carga_Morada");
                    FuncoesDB.cs(cursorDoc,"Carga_CodPostal");
                    FuncoesDB.cs(cursorDoc,"Carga_Localidade");

                    FuncoesDB.cs(cursorDoc,"Data_Inicio");
                    FuncoesDB.cs(cursorDoc,"Hora_Inicio");

                    FuncoesDB.cs(cursorDoc,"Descarga_Morada");
                    FuncoesDB.cs(cursorDoc,"Descarga_CodPostal");
                    FuncoesDB.cs(cursorDoc,"Descarga_Localidade");

                    FuncoesDB.cs(cursorDoc,"Data_Fim");
                    FuncoesDB.cs(cursorDoc,"Hora_Fim");

                    String Observa = FuncoesDB.cs(cursorDoc,"Observa");

                    String DataSys = cursorDoc.getString(cursorDoc.getColumnIndex("DataSys"));
                    String ATCUD = FuncoesDB.cs(cursorDoc,"ATCUD");        //ATCUD
                    // The prefix is added only when there is a code, so an empty ATCUD prints
                    // nothing.
                    if (ATCUD.trim().length() > 0)
                        ATCUD = "ATCUD:" + ATCUD;
                    String NumDocAT = FuncoesDB.cs(cursorDoc,"NumDocAT");    //NumDocAT

                    // The line list starts 5 below where the header ends.
                    Y = Y + Cab_Encomenda(strVia, CodAux, Deferencia, Descricao,
                            Morada, Local, CodPostal, CodPostalDesc, Contribuinte, DataPrevEntrega,
                            Tipo, TipoDesc, Numero, Data, NotaCertificacao,DataSys,pPrintMode,QRCode,ATCUD,
                            NumDocAT )+5.0F;

                    m_printer.setInicialLine(Y);

                    // Line rows may run down to 210 before a page break, and this limit also
                    // places the totals block below.
                    m_printer.setJumpLine( 210.0F );

                    double bTotalLinhas=0.0D;

                    do {

                        m_printer.PFont("Helvetica", 7.0F, false, false);
                        m_printer.L(FuncoesDB.cs(cursorDoc,"Produto"), Y, 1.0F);
                        m_printer.PFont("Helvetica", 8.0F, false, false);

                        m_printer.L(FuncoesDB.cs(cursorDoc,"ProdutoDesc"), Y, 25.0f, 62.0f);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant), Y, 100.0F);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"Preco"), MainMod.config_ParamGeral.CasaDecPreco), Y, 122.0F);

                        // A zero discount percentage is left out. The non-zero ones are joined
                        // with "+", so 10, 0 and 5 print as the two formatted values 10 and 5 with
                        // a plus between them.
                        String desc1 = "", desc2 = "", desc3 = "";
                        if (FuncoesDB.cd(cursorDoc,"DescontoPer1") == 0.0D)
                            desc1 = "";
                        else
                            desc1 = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"DescontoPer1"), 2).trim();
                        if (FuncoesDB.cd(cursorDoc,"DescontoPer2") == 0.0D)
                            desc2 = "";
                        else
                            desc2 = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"DescontoPer2"), 2).trim();
                        if (FuncoesDB.cd(cursorDoc,"DescontoPer3") == 0.0D)
                            desc3 = "";
                        else
                            desc3 = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"DescontoPer3"), 2).trim();

                        String descontoPer = "";
                        if (desc1.trim().length() > 0)
                            descontoPer = desc1;
                        if (desc2.trim().length() > 0) {
                            if (descontoPer.trim().length() > 0)
                                descontoPer = descontoPer + "+";
                            descontoPer = descontoPer + desc2;
                        }
                        if (desc3.trim().length() > 0) {
                            if (descontoPer.trim().length() > 0)
                                descontoPer = descontoPer + "+";
                            descontoPer = descontoPer + desc3;
                        }

                        m_printer.PFont("Helvetica", 7.0F, false, false);
                        m_printer.C( descontoPer, Y, 130.0f, 142.0f);

                        m_printer.R(Funcoes.string_FDNum(
                                FuncoesDB.cd(cursorDoc,"ValImpostosMovProduto"), 2), Y, 155.0F);

                        m_printer.PFont("Helvetica", 8.0F, false, false);
                        String StrIVa = "";
                        StrIVa = Funcoes.string_FDNum(FuncoesDB.cd(cursorDoc,"IvaTaxa"), 2);
                        m_printer.R(StrIVa, Y, 170.0F);

                        m_printer.R(Funcoes.string_FDNum(
                                FuncoesDB.cd(cursorDoc,"TotalLinha"), MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);

                        // Sums each line total rounded to CasaDec, so the carried figure adds up
                        // the amounts as printed rather than the unrounded ones.
                        bTotalLinhas = bTotalLinhas + Funcoes.double_Arredonda(FuncoesDB.cd(cursorDoc,"TotalLinha"),  MainMod.config_ParamGeral.CasaDec);
                        String PrintIS = "";

                        // Other-tax text comes first, then the line observation, separated by CRLF
                        // when both are present. Either may be empty.
                        if (FuncoesDB.cs(cursorDoc,"OutrosImpLinha").trim().length() > 0)
                            PrintIS = FuncoesDB.cs(cursorDoc,"OutrosImpLinha");
                        if (FuncoesDB.cs(cursorDoc,"ObsLinha").trim().length() > 0) {
                            if (PrintIS.length() > 0) PrintIS = PrintIS + "\r\n";
                            PrintIS = PrintIS + FuncoesDB.cs(cursorDoc,"ObsLinha");
                        }

                        m_printer.PFont("Helvetica", 6.0F, false, false);
                        // The loop ends only once M_Return hands back an empty remainder. Each
                        // pass prints one more piece of the extra text 3 units lower.
                        while (PrintIS.length() > 0)
                        {
                            Y = Y + 3.0F;
                            PrintIS = m_printer.M_Return(PrintIS, Y, 25.0f, 62.0f, 3, false);
                            // A page break inside the extra text prints "a Transportar" with the
                            // running total and starts a new page. It then redraws the header and
                            // prints "Transporte" with the same total 5 below it, so both pages
                            // show one figure.
                            if (Y >= m_printer.getJumpLine())  {
                                Y = Y + 5.0F;
                                m_printer.PFont("Helvetica", 8.0F, true, false);
                                m_printer.R("a Transportar ...", Y, 155.0F);
                                m_printer.R(Funcoes.string_FDNum(bTotalLinhas,
                                        MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);
                                m_printer.PNP();

                                Y = Cab_Encomenda(strVia, CodAux, Deferencia, Descricao,
                                        Morada, Local, CodPostal, CodPostalDesc, Contribuinte,
                                        DataPrevEntrega,Tipo, TipoDesc, Numero, Data, NotaCertificacao,DataSys,pPrintMode,QRCode,ATCUD,
                                        NumDocAT )+5.0F;

                                m_printer.PFont("Helvetica", 8.0F, true, false);
                                m_printer.R("Transporte ...", Y, 155.0F);

                                m_printer.R(Funcoes.string_FDNum(bTotalLinhas,
                                        MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);
                                m_printer.PFont("Helvetica", 6.0F, false, false);
                            }
                        }
                        // Each line takes 4 units after any extra text lines.
                        Y = Y + 4.0F;
                        // The page break after a full line places the "Transporte" line right at
                        // the header's end and adds only 2 before the next line. The break inside
                        // the extra text above adds 5 instead.
                        if (Y >= m_printer.getJumpLine())
                        {
                            Y = Y + 5.0F;
                            m_printer.PFont("Helvetica", 8.0F, true, false);
                            m_printer.R("a Transportar ...", Y, 155.0F);

                            m_printer.R(Funcoes.string_FDNum(bTotalLinhas,
                                    MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);

                            m_printer.PNP();

                            Y = Cab_Encomenda(strVia, CodAux, Deferencia, Descricao,
                                    Morada, Local, CodPostal, CodPostalDesc, Contribuinte,
                                    DataPrevEntrega, Tipo, TipoDesc, Numero, Data, NotaCertificacao,DataSys, pPrintMode,QRCode,ATCUD,
                                    NumDocAT );

                            m_printer.PFont("Helvetica", 8.0F, true, false);
                            m_printer.R("Transporte ...", Y, 155.0F);

                            m_printer.R( Funcoes.string_FDNum(bTotalLinhas, MainMod.config_ParamGeral.CasaDec), Y, m_printer.getMX() - 1.0F);

                            Y = Y + 2.0F;
                        }

                    } while (cursorDoc.moveToNext());

                    // The totals block always starts 5 below the jump line, so it sits in a fixed
                    // place on the last page, whatever height the lines reached.
                    Y = m_printer.getJumpLine() + 5.0F;

                    m_printer.PBox(Y, 0.0F, 90.0F, 40.0F, 1.0F);
                    m_printer.PFont("Helvetica", 8.0F, true, false);
                    m_printer.L("Observações", Y + 3.0F, 1.0F);

                    // All these boxes share the top Y and grow in steps of 8 (8, 16, 24, 32, 40),
                    // so their lower edges draw the row separators. The labels sit at Y+5 plus 8
                    // per row.
                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 8.0F, 1.0F);
                    // This box marks off the value column from x=145 over the full 40 height of
                    // the totals block.
                    m_printer.PBox(Y, 145.0F, m_printer.getMX() - 145.0F, 40.0F, 1.0F);

                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total Ilíquido", Y + 5.0F, m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(Valor, MainMod.config_ParamGeral.CasaDec), Y + 5.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 16.0F, 1.0F);

                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total Desconto", Y + 5.0F + 8.0F, m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec), Y + 5.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 24.0F, 1.0F);

                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total IVA", Y + 5.0F + 8.0F + 8.0F, m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(Iva, MainMod.config_ParamGeral.CasaDec), Y + 5.0F + 8.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 32.0F, 1.0F);
                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total Out. Imp. (n. suj. IVA)", Y + 5.0F + 8.0F + 8.0F + 8.0f,
                            m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 8.0F, false, false);
                    m_printer.R(Funcoes.string_FDNum(OutImpTotSIva, MainMod.config_ParamGeral.CasaDec),
                            Y + 5.0F + 8.0F + 8.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PBox(Y, 93.0F, m_printer.getMX() - 93.0F, 40.0F, 1.0F);
                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.L("Total Geral", Y + 5.0F + 8.0F + 8.0F + 8.0F + 8.0f,
                            m_printer.getMX() - 93.0F + 2.0F);
                    m_printer.PFont("Helvetica", 10.0F, true, false);
                    m_printer.R(Funcoes.string_FDNum(TotalDoc, MainMod.config_ParamGeral.CasaDec),
                            Y + 5.0F + 8.0F + 8.0F + 8.0F + 8.0F, m_printer.getMX() - 1.0F);

                    m_printer.PFont("Helvetica", 8.0F, false, false);

                    // Observations start 8 below the box top, under the "Observações" title at
                    // Y+3.
                    Y = Y + 8.0F;

                    // Prints at most nine observation lines, 4 apart from Y+8, so the ninth lands
                    // at Y+40, the lower edge of the 40-high box. The last M_Return argument is
                    // true from the eighth line on.
                    int cp=0;
                    while(true)
                    {
                        if ( !(Observa.trim().length()>0) ) break;
                        Observa = m_printer.M_Return(Observa, Y, 1.0f, 88.0f, 3, cp>6);
                        cp++;
                        if (cp > 8) break;
                        Y = Y + 4.0F;
                    }

                }
            }
            if (cursorDoc != null)
                cursorDoc.close();
        }
        catch(Exception er)
        {
            er.printStackTrace();
            m_LastError = er.getMessage();
        }

        finally{
            // The company database is closed on every path, but only if it is still open.
            if ((viewEmpresa.Database()).isOpen()) viewEmpresa.close();
        }

    }

}
