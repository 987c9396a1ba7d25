package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import crl.android.pdfwriter.CPrinter;
import java.util.ArrayList;

public class ImprimePDF {
    private Context m_ctx;
    private CPrinter m_printer;
    private String m_LastError;

    private String strVia = "";

    /**
     * Draws one document (Tipo, SubNumero, Ano) into m_printer. Via selects the copy label printed
     * in each page header.
     */
    private void ImprimeFatura0(String Tipo, String SubNumero, String Ano, int Via) {
        String sqStr = "";
        float lInitialLinha = 0.0f;
        double TotalJaLiquido = 0.0;
        int processDocImpostos = 0;

        Cursor imp;

        // This runs before the query, which left-joins ImpDocImpostosMovProduto to get each item's
        // OutrosImpLinha. An exception here or in the next check is outside the try and reaches
        // the caller.
        MainMod.PrepImpDocImpostosMovProduto(m_ctx, "F", Tipo, SubNumero, Ano);

        // When the check returns text, each item prints its own guide reference under it.
        // Otherwise the single reference from the first row goes in the footer.
        if(FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, Tipo, SubNumero,Ano, "", "").trim().length() > 0){
            processDocImpostos = 1;
        }

        // Cleared before drawing, so a non-empty value after the call comes from this run.
        m_LastError = "";
        m_printer.setMargens(10, 10, 17, 6);

        DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        db_empresa.open();
        try {
            // Filled before the query. BuildObsLinha reads it for each item, and its entries are
            // printed after the items as "(Codigo) MotivoIse" with their VAT. An empty list adds
            // no lines.
            ArrayList<DocIva> m_linhas_docImpostos = new ArrayList<>();
            FuncoesWEuroGest.AddImpostosToResumoIva(m_ctx, Tipo, SubNumero, Ano, m_linhas_docImpostos);

            // One row comes back per item, with the document header columns repeated on every row,
            // so header values are read once from the first row. NumRegisto keeps the items in
            // entry order. TotalLinha is the net value plus VAT plus every other tax on that item
            // and that tax's own VAT: ValorIliq 100, TotalDesconto 10, ValorIva 20.70 and one
            // extra tax of 5 carrying 1.15 VAT give 116.85. OutImpTotSIva is the part of the
            // document's other taxes not counted in any VAT incidence: Imposto 8 with IncidIVA1 3
            // gives 5. Because v_TabPostal, TabTipoMov and Clientes are inner joins, a document
            // missing any of them returns no rows.
            String sqlString = " Select  ifnull(MovCliente.QRCode,'') as QRCode, ifnull(MovCliente.NumDocAT,'') as NumDocAT,  MovCliente.NumRegisto, MovCliente.DataSys, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.CondPag, TabTipoMov.GuiaTransp, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc " +
                    ", MovCliente.Contribuinte, MovCliente.Entregou, MovCliente.Matricula, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc " +
                    ", TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovCliente.Numero, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc" +
                    ", MovCliente.TabIva1, MovCliente.TabIva2, MovCliente.TabIva3, MovCliente.TabIva4, MovCliente.TabIva5, MovCliente.TabIva6" +
                    ", IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Afecta" +
                    ",MovCliente.Observa, MovCliente.ATDoccodeID, MovCliente.Expedicao, IfNull(TabExpedicoes.Descricao,'') as ExpedicaoDesc" +
                    ",TabTipoMov.IvaCaixa, Clientes.Diversos " +
                    ", DadosTransporte.Carga_Morada, DadosTransporte.Carga_CodPostal, DadosTransporte.Carga_Localidade, DadosTransporte.Data_Inicio, DadosTransporte.Hora_Inicio, DadosTransporte.Descarga_Morada, DadosTransporte.Descarga_CodPostal, DadosTransporte.Descarga_Localidade, DadosTransporte.Data_Fim, DadosTransporte.Hora_Fim " +
                    ", IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse" +
                    ", MovCliente.TaxIva1, MovCliente.TaxIva2, MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6 " +
                    ", MovCliente.Valor1, MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6 " +
                    ", MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5, MovCliente.ValIva6 " +
                    ", MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4, MovCliente.Desconto5, MovCliente.Desconto6 " +
                    ", MovCliente.Valor , MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc,MovCliente.ValorIRS,MovCliente.DescontoFinanceiro, NotaCertificacao, TabTipoMov.AfectaCaixa, MovCliente.PagaComo, IfNull(PagaComo.Descricao,'') as PagaComoDesc " +
                    ", MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.Unidade, MovProduto.PrecoAplicado, MovProduto.Preco, IfNull(MovProduto.GuiaRef,'') as GuiaRef" +
                    ",  MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa, MovProduto.ValorIva as ValorIvaPro, MovProduto.ValorIliq, MovProduto.IvaTabela " +
                    ",MovProduto.Identifica" +
                    ",  MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer3 " +
                    ",  MovProduto.ValorIliq-MovProduto.TotalDesconto+MovProduto.ValorIva + IfNull((Select Sum(ImpostosMovProduto.Imposto + ImpostosMovProduto.ValorIva) from ImpostosMovproduto where ImpostosMovProduto.Tipo=MovProduto.Tipo and ImpostosMovProduto.Numero=MovProduto.Numero and ImpostosMovProduto.Ano=MovProduto.Ano and ImpostosMovProduto.Identifica=MovProduto.Identifica),0) as TotalLinha " +
                    ",  MovProduto.TipoGuia, MovProduto.NumGuia, MovProduto.DataGuia, MovProduto.ObsLinha, MovProduto.Lote, MovProduto.DataValidade " +
                    ",  IfNull((Select Sum(ImpostosMovProduto.Imposto) from ImpostosMovproduto where ImpostosMovProduto.Tipo=MovProduto.Tipo and ImpostosMovProduto.Numero=MovProduto.Numero and ImpostosMovProduto.Ano=MovProduto.Ano and ImpostosMovProduto.Identifica=MovProduto.Identifica),0) as OutImp " +
                    ",  IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha " +
                    ", IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4 + IMTerc.IncidIVA5 + IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc " +
                    "Where IMTerc.Tipo = MovCliente.Tipo and IMTerc.Numero = MovCliente.Numero and IMTerc.Ano = MovCliente.Ano ),0) as OutImpTotSIva " +
                    ", IfNull(MovCliente.ATCUD,'') as ATCUD " +
                    " From MovCliente Inner Join MovProduto " +
                    " on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data)" +
                    " Inner Join v_TabPostal " +
                    " on v_TabPostal.Codigo = MovCliente.CodPostal" +
                    " Inner Join TabTipoMov " +
                    " on TabTipoMov.Codigo = MovCliente.Tipo" +
                    " Inner Join Clientes on Clientes.Codigo = MovCliente.Codigo " +
                    " Left Outer Join TabVendedor " +
                    " on TabVendedor.Codigo = MovCliente.Vendedor" +
                    " Left Outer Join PagaComo" +
                    " on PagaComo.Codigo = MovCliente.PagaComo" +
                    " Left Outer Join TabExpedicoes" +
                    " on TabExpedicoes.Codigo = MovCliente.Expedicao" +
                    " Left Outer Join DadosTransporte " +
                    " on DadosTransporte.Tipo = MovCliente.Tipo and DadosTransporte.Numero = MovCliente.Numero and DadosTransporte.Ano = MovCliente.Ano " +
                    " Left Outer Join TabMotivosIseIva as MotivoIse1" +
                    " on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse2" +
                    " on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse3" +
                    " on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse4" +
                    " on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse5" +
                    " on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse" +
                    " Left Outer Join TabMotivosIseIva as MotivoIse6" +
                    " on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse" +
                    " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovProduto.Tipo and ImpDocImpostosMovProduto.Numero = MovProduto.Numero and ImpDocImpostosMovProduto.Ano = MovProduto.Ano and ImpDocImpostosMovProduto.Identifica = MovProduto.Identifica " +
                    " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano " +
                    " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=? " +
                    " Order By MovProduto.NumRegisto";

            imp = db_empresa.Database().rawQuery(sqlString, new String[]{Tipo, SubNumero, Ano});

            // Six slots, one for each VAT column on MovCliente; they are filled after moveToFirst.
            ArrayList<DocIva> lINTot = new ArrayList<>();

            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());
            lINTot.add(new DocIva());

            // Via values outside 0 to 4 leave strVia unchanged. Because it is a field, the label
            // from the previous call is reused.
            if (Via == 0) this.strVia = "Segunda Via";
            else if (Via == 1) this.strVia = "Original";
            else if (Via == 2) this.strVia = "Duplicado";
            else if (Via == 3) this.strVia = "Triplicado";
            else if (Via == 4) this.strVia = "Quadriplicado";

            if (imp != null) {
                // With no rows, nothing is drawn, and m_LastError stays empty.
                if (imp.moveToFirst()) {
                    FuncoesDB.ci(imp, "AutoFacturacao");
                    String Atribuicoes = FuncoesDB.cs(imp, "Atribuicoes");
                    String ATDocCodeId = FuncoesDB.cs(imp, "ATDocCodeID");

                    // If this is the guide last recorded in config_ExportVendedores and the row
                    // has no AT code yet, the stored code is used instead.
                    if ((Tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) && (SubNumero.equals(MainMod.config_ExportVendedores.LastGuiaNum)
                            && (Ano.equals(MainMod.config_ExportVendedores.LastGuiaAno)) && ATDocCodeId.trim().length() == 0))) {
                        ATDocCodeId = MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
                    }
                    // A code longer than 20 characters after trimming is dropped, so no AT line is
                    // printed for it.
                    if (ATDocCodeId.trim().length() > 20)
                        ATDocCodeId = "";

                    FuncoesDB.cs(imp, "ExpedicaoDesc");

                    // Slot c-1 holds the header's VAT column c (1 to 6), taken from the first row.
                    for (int c = 1; c <= 6; c++) {
                        lINTot.get(c - 1).Codigo = FuncoesDB.cs(imp, "Tabiva" + String.valueOf(c));
                        lINTot.get(c - 1).Desconto = FuncoesDB.cd(imp, "Desconto" + String.valueOf(c));
                        lINTot.get(c - 1).Incidencia = FuncoesDB.cd(imp, "Valor" + String.valueOf(c));
                        lINTot.get(c - 1).Taxa = FuncoesDB.cd(imp, "TaxIva" + String.valueOf(c));
                        lINTot.get(c - 1).ValIva = FuncoesDB.cd(imp, "ValIva" + String.valueOf(c));
                        lINTot.get(c - 1).MotivoIse = FuncoesDB.cs(imp, "TabIva" + String.valueOf(c) + "MotivoIse");
                    }

                    String lin_QRCode = "";
                    String lin_DataSys = "";
                    String lin_NumDocAt = "";
                    String lin_ATCUD = "";

                    String lin_NotaCertificacao = "";
                    int condPag = 0;

                    String lin_Codigo = "";
                    String lin_Deferencia = "";
                    String lin_PessoaDesc = "";
                    String lin_PessoaMorada = "";
                    String lin_PessoaLocalidade = "";
                    String lin_PessoaCodPostal = "";
                    String lin_PessoaCodPostalDesc = "";

                    String lin_Carga_Morada = "";
                    String lin_Carga_CodPostal = "";
                    String lin_Carga_Localidade = "";
                    String lin_Data_Inicio = "";
                    String lin_Hora_Inicio = "";

                    String lin_Descarga_Morada = "";
                    String lin_Descarga_CodPostal = "";
                    String lin_Descarga_Localidade = "";
                    String lin_Data_Fim = "";
                    String lin_Hora_Fim = "";

                    String lin_Observa = "";

                    double lin_Liq = 0.0;
                    double lin_Iva = 0.0;
                    double lin_Desc = 0.0;
                    double lin_Total_Doc = 0.0;
                    double lin_RetIRS = 0.0;
                    double lin_DescFin = 0.0;

                    double lin_OutImpTotSIva = 0.0;

                    String lin_Matricula = "";

                    String lin_TipoDesc = "";
                    String lin_Contribuinte = "";
                    String lin_Data = "";
                    String lin_TipoMovClassifica = "";
                    String lin_GuiaRef = "";

                    lin_QRCode = FuncoesDB.cs(imp, "QRCode");
                    FuncoesDB.cs(imp, "Afecta");

                    FuncoesDB.cs(imp, "PagaComoDesc");
                    lin_Liq = FuncoesDB.cd(imp, "Valor");
                    lin_Desc = FuncoesDB.cd(imp, "Desconto");
                    lin_Iva = FuncoesDB.cd(imp, "Iva");
                    lin_OutImpTotSIva = FuncoesDB.cd(imp, "OutImpTotSIva");
                    lin_Total_Doc = FuncoesDB.cd(imp, "TotalDoc");
                    FuncoesDB.cd(imp, "Entregou");
                    lin_Matricula = FuncoesDB.cs(imp, "Matricula");
                    lin_RetIRS = FuncoesDB.cd(imp, "ValorIRS");
                    lin_DescFin = FuncoesDB.cd(imp, "DescontoFinanceiro");

                    lin_Codigo = FuncoesDB.cs(imp, "Codigo");
                    lin_PessoaDesc = FuncoesDB.cs(imp, "Descricao");
                    lin_PessoaLocalidade = FuncoesDB.cs(imp, "Local");
                    lin_PessoaMorada = FuncoesDB.cs(imp, "Morada");
                    lin_PessoaCodPostal = FuncoesDB.cs(imp, "CodPostal");
                    lin_PessoaCodPostalDesc = FuncoesDB.cs(imp, "CodPostalDesc");
                    lin_Contribuinte = FuncoesDB.cs(imp, "Contribuinte");
                    lin_TipoDesc = FuncoesDB.cs(imp, "TipoDesc");
                    lin_Deferencia = FuncoesDB.cs(imp, "Deferencia");
                    lin_Data = FuncoesDB.cs(imp, "Data");
                    lin_NotaCertificacao = FuncoesDB.cs(imp, "NotaCertificacao") + " - WEuroGest 2000";
                    FuncoesDB.ci(imp, "IvaCaixa");
                    condPag = FuncoesDB.ci(imp, "CondPag");
                    lin_TipoMovClassifica = FuncoesDB.cs(imp, "TipoMovClassifica");
                    // When processDocImpostos is 0, the loop never refreshes this value, so the
                    // footer shows the first item's GuiaRef only.
                    lin_GuiaRef = FuncoesDB.cs(imp, "GuiaRef").trim();

                    lin_Carga_Morada = FuncoesDB.cs(imp, "Carga_Morada");
                    lin_Carga_CodPostal = FuncoesDB.cs(imp, "Carga_CodPostal");
                    lin_Carga_Localidade = FuncoesDB.cs(imp, "Carga_Localidade");
                    lin_Data_Inicio = FuncoesDB.cs(imp, "Data_Inicio");
                    lin_Hora_Inicio = FuncoesDB.cs(imp, "Hora_Inicio");

                    lin_Descarga_Morada = FuncoesDB.cs(imp, "Descarga_Morada");
                    lin_Descarga_CodPostal = FuncoesDB.cs(imp, "Descarga_CodPostal");
                    lin_Descarga_Localidade = FuncoesDB.cs(imp, "Descarga_Localidade");
                    lin_Data_Fim = FuncoesDB.cs(imp, "Data_Fim");
                    lin_Hora_Fim = FuncoesDB.cs(imp, "Hora_Fim");

                    lin_Observa = FuncoesDB.cs(imp, "Observa");
                    FuncoesDB.cs(imp, "AfectaCaixa");

                    // Unlike the FuncoesDB helpers, this reads the raw value, so a NULL DataSys
                    // reaches Cab_Fatura as null.
                    lin_DataSys = imp.getString(imp.getColumnIndex("DataSys"));

                    lin_ATCUD = FuncoesDB.cs(imp, "ATCUD");
                    // The prefix is added only to a non-blank ATCUD, so a blank one is passed to
                    // the header unchanged.
                    if (lin_ATCUD.trim().length() > 0)
                        lin_ATCUD = "ATCUD:" + lin_ATCUD;

                    lin_NumDocAt = FuncoesDB.cs(imp, "NumDocAT");

                    String strViaFat = this.strVia;

                    // Cab_Fatura draws the page header and returns the y where item rows begin.
                    // The same arguments are repeated at every page break.
                    lInitialLinha = Cab_Fatura(strViaFat, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);

                    lInitialLinha += 5;
                    m_printer.setInicialLine(lInitialLinha);

                    // 200 is the y at which item rows break to a new page. The VAT box and the
                    // transport block are placed from getJumpLine(), so changing this value moves
                    // the footer as well.
                    m_printer.setJumpLine(200);
                    TotalJaLiquido = 0;
                    do {
                        //efectuar a verificacao se tem guia referenciada

                        if (processDocImpostos == 1) {
                            lin_GuiaRef = FuncoesDB.cs(imp, "GuiaRef").trim();
                        }


                        m_printer.PFont("Helvetica", 7, false, false);
                        m_printer.L(FuncoesDB.cs(imp, "Produto"), lInitialLinha, 1);

                        m_printer.PFont("Helvetica", 8, false, false);
                        m_printer.L(FuncoesDB.cs(imp, "ProdutoDesc"), lInitialLinha, 25, 62);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant), lInitialLinha, 100);
                        m_printer.L(FuncoesDB.cs(imp, "Unidade"), lInitialLinha, 102);

                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "Preco"), MainMod.config_ParamGeral.CasaDecPreco), lInitialLinha, 122);

                        // Only non-zero percentages are shown, joined by "+". Discounts of 10, 0
                        // and 5 print two values with one "+" and nothing for the zero.
                        String strDesc = "";
                        if (FuncoesDB.cd(imp, "DescontoPer1") != 0) {
                            strDesc = Funcoes.string_FDNum(FuncoesDB.cd(imp, "DescontoPer1"), 2).trim();
                        }
                        if (FuncoesDB.cd(imp, "DescontoPer2") != 0) {
                            if (strDesc.trim().length() > 0)
                                strDesc = strDesc + "+";
                            strDesc = strDesc + Funcoes.string_FDNum(FuncoesDB.cd(imp, "DescontoPer2"), 2).trim();
                        }
                        if (FuncoesDB.cd(imp, "DescontoPer3") != 0) {
                            if (strDesc.trim().length() > 0)
                                strDesc = strDesc + "+";
                            strDesc = strDesc + Funcoes.string_FDNum(FuncoesDB.cd(imp, "DescontoPer3"), 2).trim();
                        }

                        m_printer.PFont("Helvetica", 7, false, false);
                        m_printer.C(strDesc, lInitialLinha, 125, 143);

                        m_printer.PFont("Helvetica", 8, false, false);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "OutImp"), 2), lInitialLinha, 155);

                        strDesc = Funcoes.string_FDNum(FuncoesDB.cd(imp, "IvaTaxa"), 2) + "[" + FuncoesDB.cs(imp, "IvaTabela") + "]";
                        m_printer.R(strDesc, lInitialLinha, 170);
                        m_printer.R(Funcoes.string_FDNum(FuncoesDB.cd(imp, "TotalLinha"), MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));

                        // The carried total adds each line rounded to CasaDec, the same precision
                        // as the printed column. The "a Transportar" figure therefore matches the
                        // printed lines, not the unrounded sum.
                        TotalJaLiquido += Funcoes.double_Arredonda(FuncoesDB.cd(imp, "TotalLinha"), MainMod.config_ParamGeral.CasaDec);

                        String strTmpObs;
                        strTmpObs = BuildObsLinha(imp, m_linhas_docImpostos);

                        m_printer.PFont("Helvetica", 6, false, false);
                        while (strTmpObs.length() > 0) {
                            lInitialLinha = lInitialLinha + 3;
                            strTmpObs = m_printer.M_Return(strTmpObs, lInitialLinha, 25, 62, 3, false);
                            // The break is checked while an observation is still wrapping, so a
                            // long observation carries on after the new header. The total carried
                            // already includes the current item.
                            if (lInitialLinha >= m_printer.getJumpLine()) {
                                lInitialLinha += 5;
                                m_printer.PFont("Helvetica", 8, true, false);
                                m_printer.R("a Transportar ...", lInitialLinha, 155);
                                m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                                m_printer.PNP();
                                lInitialLinha = Cab_Fatura(this.strVia, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);

                                lInitialLinha += 5;
                                m_printer.PFont("Helvetica", 8, true, false);
                                m_printer.R("Transporte ...", lInitialLinha, 155);
                                m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                                m_printer.PFont("Helvetica", 6, false, false);
                            }
                        }

                        if ((lin_GuiaRef.trim().length() > 0) && (processDocImpostos == 1)) {
                            lInitialLinha += 4;
                            m_printer.L("Referente a :" + lin_GuiaRef, lInitialLinha, 25);
                        }

                        lInitialLinha += 4;

                        // This is checked after every item. The carried total includes the item
                        // just printed, and "Transporte" goes on the header's last line plus 2.
                        if (lInitialLinha >= m_printer.getJumpLine()) {
                            lInitialLinha += 5;
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("a Transportar ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            m_printer.PNP();
                            lInitialLinha = Cab_Fatura(this.strVia, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("Transporte ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            lInitialLinha += 2;
                        }
                    } while (imp.moveToNext());

                    // Each extra tax line of the summary list checks for a page break before
                    // printing, like the items do.
                    for (DocIva docIva : m_linhas_docImpostos) {
                        lInitialLinha = lInitialLinha + 4;
                        if (lInitialLinha >= m_printer.getJumpLine()) {
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("a Transportar ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            m_printer.PNP();
                            lInitialLinha = Cab_Fatura(this.strVia, lin_Codigo, lin_Deferencia, lin_PessoaDesc, lin_PessoaMorada, lin_PessoaLocalidade, lin_PessoaCodPostal, lin_PessoaCodPostalDesc, lin_Contribuinte, condPag, Tipo, lin_TipoDesc, SubNumero, lin_Data, lin_NotaCertificacao, lin_DataSys, lin_TipoMovClassifica, Via, lin_QRCode, lin_ATCUD, lin_NumDocAt);
                            m_printer.PFont("Helvetica", 8, true, false);
                            m_printer.R("Transporte ...", lInitialLinha, 155);
                            m_printer.R(Funcoes.string_FDNum(TotalJaLiquido, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                            lInitialLinha += 2;

                        }

                        m_printer.PFont("Helvetica", 7, true, false);
                        m_printer.L("(" + docIva.Codigo + ") " + docIva.MotivoIse, lInitialLinha, 25, 62);
                        m_printer.R(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 1));
                    }

                    m_printer.PFont("Helvetica", 8, false, false);
                    // The footer always starts at jump line + 5, not just below the last item. It
                    // is drawn only on the page that is current when the items end.
                    lInitialLinha = m_printer.getJumpLine() + 5;
                    // At most two wrapped lines of Observa are printed, and text left after the
                    // second is not shown. An empty Observa advances 6, the same as two lines,
                    // while a one-line Observa advances only 3.
                    if (lin_Observa.trim().length() > 0) {
                        lin_Observa = m_printer.M_Return(lin_Observa, lInitialLinha, 1, (float) (m_printer.getMX() - 2), 3, false);
                        lInitialLinha = lInitialLinha + 3;
                        if (lin_Observa.trim().length() > 0) {
                            lin_Observa = m_printer.M_Return(lin_Observa, lInitialLinha, 1, (float) (m_printer.getMX() - 2), 3, true);
                            lInitialLinha = lInitialLinha + 3;
                        }
                    } else {
                        lInitialLinha = lInitialLinha + 6;
                    }

                    m_printer.PBox(lInitialLinha, (float) 0, 90, 35, 1);

                    m_printer.PFont("Helvetica", 8, false, false);
                    lInitialLinha = lInitialLinha + 3;
                    m_printer.L("Taxa", lInitialLinha, 6);
                    m_printer.R("Incid\u00eancia", lInitialLinha, 48);
                    m_printer.R("Montante/Motivo Isen\u00e7\u00e3o", lInitialLinha, 87);

                    m_printer.PBox(lInitialLinha - 3, (float) 0, 90, 5, 1);
                    m_printer.PBox(lInitialLinha - 3, (float) 93, (float) (m_printer.getMX() - 93), 35, 1);
                    m_printer.PBox(lInitialLinha - 3, (float) 93, (float) (m_printer.getMX() - 93), 30, 1);

                    // After the -4 and +5, the totals sit at box top +4, +9, +14, +19, +23.5, +28
                    // and +33.5. The last is Total Geral, just inside the 35-high box.
                    lInitialLinha = lInitialLinha - 4;

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Total Il\u00edquido", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_Liq, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Total Descontos", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_Desc, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Total IVA", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_Iva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));


                    m_printer.PFont("Helvetica", 10, true, true);
                    lInitialLinha = lInitialLinha + 5;
                    m_printer.L("Outros Impostos", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, true);
                    m_printer.L("(n/ suj. IVA)", lInitialLinha, 127);
                    m_printer.PFont("Helvetica", 8, false, true);
                    m_printer.R(Funcoes.string_FDNum(lin_OutImpTotSIva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 4.5f;
                    m_printer.L("Reten\u00e7\u00e3o na Fonte", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_RetIRS, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 11, true, false);

                    m_printer.PFont("Helvetica", 10, true, false);
                    lInitialLinha = lInitialLinha + 4.5f;
                    m_printer.L("Desconto Financeiro", lInitialLinha, 95);
                    m_printer.PFont("Helvetica", 8, false, false);
                    m_printer.R(Funcoes.string_FDNum(lin_DescFin, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));

                    m_printer.PFont("Helvetica", 11, true, false);
                    lInitialLinha = lInitialLinha + 5.5f;
                    m_printer.L("Total Geral", lInitialLinha, 95);
                    m_printer.R(Funcoes.string_FDNum(lin_Total_Doc, MainMod.config_ParamGeral.CasaDec), lInitialLinha, (float) (m_printer.getMX() - 2));
                    m_printer.PFont("Helvetica", 8, false, false);

                    // volta a linha de "Total Descontos" para o resumo de IVA
                    lInitialLinha = lInitialLinha - 24.5f;

                    // Summary rows start at box top +9 and step 4, so the six slots end at +29,
                    // inside the box. Slots with a blank Codigo take no row.
                    for (DocIva docIva : lINTot) {
                        if (docIva.Codigo.trim().length() > 0) {
                            m_printer.L("[" + docIva.Codigo + "]", lInitialLinha, 3);
                            m_printer.R(Funcoes.string_FDNum(docIva.Taxa, 2) + "%", lInitialLinha, 22);
                            // Incidence is printed net of the slot's discount: 200 with 20
                            // discount prints 180.
                            m_printer.R(Funcoes.string_FDNum((docIva.Incidencia - docIva.Desconto), MainMod.config_ParamGeral.CasaDec), lInitialLinha, 48);
                            // A zero-rate slot prints its exemption reason in place of an amount.
                            // The reason is wrapped in 5-point type, 2 units per line, starting 1
                            // above the row.
                            if (docIva.Taxa == 0) {
                                if (docIva.MotivoIse.trim().length() > 0) {
                                    m_printer.PFont("Helvetica", 5, false, false);
                                    String strTmp = docIva.MotivoIse;
                                    float lLinhaMotivo = lInitialLinha - 1;
                                    while (strTmp.length() > 0) {
                                        strTmp = m_printer.M_Return(strTmp, lLinhaMotivo, 50, 38, 3, false);
                                        lLinhaMotivo = lLinhaMotivo + 2;
                                    }
                                    m_printer.PFont("Helvetica", 8, false, false);
                                }
                            } else {
                                m_printer.R(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec), lInitialLinha, 87);
                            }
                            lInitialLinha = lInitialLinha + 4;

                        }
                    }

                    m_printer.PFont("Helvetica", 7, false, false);

                    // With a jump line of 200, the load line sits at 249 and the unload line at
                    // 253.
                    lInitialLinha = m_printer.getJumpLine() + 49;

                    m_printer.L("Carga:", lInitialLinha, 0);
                    m_printer.L(lin_Data_Inicio, lInitialLinha, 13);
                    m_printer.L(lin_Hora_Inicio, lInitialLinha, 26);
                    m_printer.L(lin_Carga_Morada + " " + lin_Carga_CodPostal + " " + lin_Carga_Localidade, lInitialLinha, 34);

                    // The AT code takes this spot first. The guide reference appears here only
                    // when no AT code is present and references were not printed per item.
                    if (ATDocCodeId.trim().length() > 0) {
                        m_printer.R("C\u00f3digo de Identifica\u00e7\u00e3o AT:" + ATDocCodeId, lInitialLinha, m_printer.getMX());
                    } else if ((lin_GuiaRef.trim().length() > 0) && (processDocImpostos == 0)) {
                        m_printer.R("Referente a :" + lin_GuiaRef, lInitialLinha, m_printer.getMX() - 1);
                    }

                    lInitialLinha = lInitialLinha + 4;
                    m_printer.L("Descarga:", lInitialLinha, 0);
                    m_printer.L(lin_Data_Fim, lInitialLinha, 13);
                    m_printer.L(lin_Hora_Fim, lInitialLinha, 26);
                    m_printer.L(lin_Descarga_Morada + " " + lin_Descarga_CodPostal + " " + lin_Descarga_Localidade, lInitialLinha, 34);
                    if (Atribuicoes.trim().length() > 0) {
                        m_printer.R("Referente a :" + Atribuicoes, lInitialLinha, m_printer.getMX());
                    }

                    // An extra line is skipped when there is an AT code even without a Matricula,
                    // so the lines below keep the same position.
                    if ((lin_Matricula.trim().length() > 0) || (ATDocCodeId.trim().length() > 0)) {
                        lInitialLinha += 4;
                        if (lin_Matricula.trim().length() > 0) {
                            m_printer.L("Matricula:", lInitialLinha, 0);
                            m_printer.L(lin_Matricula, lInitialLinha, 13);
                        }
                    }

                    lInitialLinha += 4;

                    if (MainMod.docNaoServeDeFactura(lin_TipoMovClassifica)) {
                        m_printer.L("ESTE DOCUMENTO N\u00c3O SERVE DE FATURA", lInitialLinha, 0);
                    }


                    lInitialLinha += 6;

                    lInitialLinha += 3;

                    m_printer.setPrintPageNumbers(true, "P\u00e1gina: {#pn}/{#pc}", lInitialLinha, (float) (m_printer.getMX()), 2);

                    //Imprime Informação DC144

                    sqStr = MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao;

                    // M_Return returns the text that did not fit, so this prints the configured
                    // note 3 units per line until nothing is left. The first line shares the row
                    // of the page-number text.
                    while (sqStr.length() > 0) {
                        sqStr = m_printer.M_Return(sqStr, lInitialLinha, 0, 100, 3, false);
                        lInitialLinha = lInitialLinha + 3;
                    }
                }
                // The cursor is closed in its own try, so a failure here is recorded and the
                // database is still closed by finally.
                try {
                    imp.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    m_LastError = e.getMessage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_LastError = e.getMessage();
        } finally {
            // The database is closed on every path once open() has returned.
            if (db_empresa.Database().isOpen()) {
                db_empresa.close();
            }
        }
    }
}
