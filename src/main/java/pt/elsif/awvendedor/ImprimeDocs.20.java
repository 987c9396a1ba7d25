package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints a document on the Bluetooth printer in zprinter. The document is keyed by m_tipo,
 * m_numero and m_ano, and m_via selects the copy caption.
 */
public class ImprimeDocs {

    private BluetoothPrinter zprinter;

    private String m_lastError = "";
    String m_cliente = "";

    private String m_numero;
    private String m_tipo;
    private String m_ano;
    private int m_via;

    Context m_ctx;

    /**
     * Prints the work-sheet layout for the current document. It always returns true, even when an
     * exception was caught; a failure shows only as m_lastError being set from the exception
     * message.
     */
    private boolean ImprimeFolhaObra80mm() {

        String QualObra;
        Cursor c1;
        int PrecoCasasDeci, QuantCasasDeci;
        boolean existe_obra;

        // verifica se as linhas do documento referem guias
        QualObra = FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, m_tipo, m_numero, m_ano, m_cliente, "");
        // A non-blank result means the lines refer to guides. In that case the guide reference
        // prints under each product line; otherwise a single reference prints once after the
        // totals.
        existe_obra = QualObra.trim().length() > 0;

        DB_Empresa dbo;
        dbo = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        dbo.open();

        try {
            // Called before any query runs on dbo.
            MainMod.Attach_Obras(m_ctx, dbo);

            // Prices and amounts share the receipt setting when it is nonzero. When it is 0,
            // prices fall back to CasaDecPreco and amounts to CasaDec. Despite its name,
            // QuantCasasDeci formats money values; quantities use CasaDecQuant.
            PrecoCasasDeci = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
            QuantCasasDeci = MainMod.config_UtilConfGeral.DecimaisImpTaloes;

            if (MainMod.config_UtilConfGeral.DecimaisImpTaloes == 0) {
                PrecoCasasDeci = MainMod.config_ParamGeral.CasaDecPreco;
                QuantCasasDeci = MainMod.config_ParamGeral.CasaDec;
            }

            // Bound in the order tipo, numero, ano. Header, customer, totals and IVA-table columns
            // are read once from the first row; the do/while below then walks every row as a
            // product line.
            c1 = dbo.Database().rawQuery(getFolhaObraSQL(),
                    new String[]{m_tipo, m_numero, m_ano});

            // resumo das 6 tabelas de IVA do documento
            ArrayList<DocIva> docIvas = new ArrayList<>();
            // Slot t-1 holds the columns TabIva{t} and TaxIva{t}, for t = 1..6. Only Codigo, Taxa
            // and MotivoIse are read from the row; Desconto, Incidencia and ValIva start at 0.
            for (int n = 0; n < 6; n++) {
                docIvas.add(new DocIva());
            }

            // A value of 0 gives "Segunda Via" and 1 to 4 give Original to Quadruplicado. Any
            // other value prints an empty caption.
            String via_desc = m_via == 0 ? "Segunda Via"
                    : m_via == 1 ? "Original"
                    : m_via == 2 ? "Duplicado"
                    : m_via == 3 ? "Triplicado" : m_via == 4 ? "Quadruplicado" : "";

            // If the query has no rows, nothing at all is printed (not even the header) and the
            // method still returns true.
            if (c1 != null) {
                if (c1.moveToFirst()) {

                    int vAutoFacturacao = FuncoesDB.ci(c1, "AutoFacturacao");
                    String vAtribuicoes = FuncoesDB.cs(c1, "Atribuicoes");

                    String vIdAT;
                    // The stored AT code is reused only when type, number and year all equal the
                    // last exported guide; otherwise the code stays blank.
                    if (m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo)
                            && (m_numero.equals(MainMod.config_ExportVendedores.LastGuiaNum)
                            && m_ano.equals(MainMod.config_ExportVendedores.LastGuiaAno))) {
                        vIdAT = MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
                    } else {
                        vIdAT = "";
                    }
                    // An ID longer than 20 characters after trimming is dropped, so the "Id. AT"
                    // line near the end is skipped.
                    if (vIdAT.trim().length() > 20) {
                        vIdAT = "";
                    }

                    for (int t = 1; t <= 6; t++) {
                        DocIva docIva = docIvas.get(t - 1);
                        docIva.Codigo = FuncoesDB.cs(c1, "TabIva" + String.valueOf(t));
                        docIva.Desconto = 0.0;
                        docIva.Incidencia = 0.0;
                        docIva.Taxa = FuncoesDB.cd(c1, "TaxIva" + String.valueOf(t));
                        docIva.ValIva = 0.0;
                        docIva.MotivoIse = FuncoesDB.cs(c1, "TabIva" + String.valueOf(t) + "MotivoIse");
                    }

                    String vAfecta = FuncoesDB.cs(c1, "Afecta");
                    String vPagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "PagaComoDesc"));
                    String vQRCode = FuncoesDB.cs(c1, "QRCode");
                    double vValor = FuncoesDB.cd(c1, "Valor");
                    double vDesconto = FuncoesDB.cd(c1, "Desconto");
                    double vIva = FuncoesDB.cd(c1, "Iva");
                    double vOutImpTotSIva = FuncoesDB.cd(c1, "OutImpTotSIva");
                    double vTotalDoc = FuncoesDB.cd(c1, "TotalDoc");
                    double vEntregou = FuncoesDB.cd(c1, "Entregou");
                    String vMatricula = FuncoesDB.cs(c1, "Matricula");
                    double vValorIRS = FuncoesDB.cd(c1, "ValorIRS");
                    double vDescontoFinanceiro = FuncoesDB.cd(c1, "DescontoFinanceiro");
                    String vCodigo = FuncoesDB.cs(c1, "Codigo");
                    String vDescricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "Descricao"));
                    String vMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "Morada"));
                    String vCodPostal = FuncoesDB.cs(c1, "CodPostal");
                    String vCodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "CodPostalDesc"));
                    String vContribuinte = FuncoesDB.cs(c1, "Contribuinte");
                    Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "TipoDesc"));
                    String vDeferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "Deferencia"));
                    FuncoesDB.cs(c1, "Data");
                    String vNotaCertificacao = FuncoesDB.cs(c1, "NotaCertificacao");
                    int vIvaCaixa = FuncoesDB.ci(c1, "IvaCaixa");
                    String vTipoMovClassifica = FuncoesDB.cs(c1, "TipoMovClassifica");
                    String vCarga_Morada = FuncoesDB.cs(c1, "Carga_Morada");
                    String vCarga_CodPostal = FuncoesDB.cs(c1, "Carga_CodPostal");
                    String vCarga_Localidade = FuncoesDB.cs(c1, "Carga_Localidade");
                    String vData_Inicio = FuncoesDB.cs(c1, "Data_Inicio");
                    String vHora_Inicio = FuncoesDB.cs(c1, "Hora_Inicio");
                    String vDescarga_Morada = FuncoesDB.cs(c1, "Descarga_Morada");
                    String vDescarga_CodPostal = FuncoesDB.cs(c1, "Descarga_CodPostal");
                    String vDescarga_Localidade = FuncoesDB.cs(c1, "Descarga_Localidade");
                    String vData_Fim = FuncoesDB.cs(c1, "Data_Fim");
                    String vHora_Fim = FuncoesDB.cs(c1, "Hora_Fim");
                    String vObserva = FuncoesDB.cs(c1, "Observa");
                    FuncoesDB.cs(c1, "AfectaCaixa");
                    String vATCUD = FuncoesDB.cs(c1, "ATCUD");
                    // The prefix is added only to a non-blank value, so an empty ATCUD reaches
                    // printQRCode as "" rather than "ATCUD:".
                    if (vATCUD.trim().length() > 0) {
                        vATCUD = "ATCUD:" + vATCUD;
                    }

                    //*** *** *** *** *** ***
                    // INICIO DA IMPRESSAO
                    //*** *** *** *** *** ***

                    if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
                        // The logo goes before everything else, including the first header line.
                        PrintLogo();
                    }

                    // Only the first company line uses font size 1 and bold 2; the lines after it
                    // go back to size 0 and plain.
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.SetBold(2);

                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
                    zprinter.NewLine();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);

                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
                    zprinter.NewLine();
                    if (MainMod.config_Armazem.Linha5.trim().length() > 0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha6.trim().length() > 0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha7.trim().length() > 0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
                        zprinter.NewLine();
                    }

                    zprinter.SetBold(1);
                    zprinter.R(via_desc);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    // dados do cliente
                    zprinter.L(vDeferencia);
                    // A code longer than 10 characters is left out entirely, label included.
                    // Values start at column 11 so that labels of up to 10 characters fit before
                    // them.
                    if (vCodigo.length() <= 10) {
                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("C\u00f3digo :");
                        zprinter.L(vCodigo, 11);
                    }
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(vDescricao, 11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(vContribuinte), 11);
                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(vMorada, 11);
                    // The all-zero postal code means none is set, and the postal line is skipped.
                    if (!vCodPostal.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(vCodPostal + " " + vCodPostalDesc, 11);
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    // identificacao do documento
                    zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "TipoDesc")));
                    zprinter.R(FuncoesDB.cs(c1, "NumDocAT"));
                    zprinter.NewLine();

                    String vendedor = Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "VendedorDesc"));
                    // The seller name is clipped to 25 characters before printing.
                    if (vendedor.length() > 25) {
                        vendedor = vendedor.substring(0, 25);
                    }
                    if (MainMod.config_UtilConfGeral.ImpVendedorTalao == 1) {
                        zprinter.L("Vend.:" + vendedor);
                    }

                    String dataDoc = FuncoesDB.cs(c1, "Data");
                    // A blank document date falls back to the current date.
                    if (dataDoc.trim().length() == 0) {
                        dataDoc = Funcoes.string_getCurrentDateDMA();
                    }
                    zprinter.R("Data: " + dataDoc);

                    // The simultaneous text needs three things: the config text is non-blank,
                    // Afecta is exactly "S+" or "NA", and the class is VD, FR or FS.
                    if (MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length() > 0
                            && ((vAfecta.equals("S+") || vAfecta.equals("NA"))
                            && (vTipoMovClassifica.equals("VD") || (vTipoMovClassifica.equals("FR") || vTipoMovClassifica.equals("FS"))))) {
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo),
                                0, zprinter.getPrintCols());
                    }

                    // This is a substring test on the whole list, not an exact match per code. An
                    // empty classification also matches, because contains("") is true. The warning
                    // about copies in transit applies only outside this list, and only from m_via
                    // 4 upward.
                    if ("CM;FC;CC;FO;NE;OU;OR;PF;DC"
                            .contains(c1.getString(c1.getColumnIndex("TipoMovClassifica")))) {
                        zprinter.NewLine();
                        zprinter.L("Emitido em: " + c1.getString(c1.getColumnIndex("DataSys")));
                    } else if (m_via >= 4) {
                        zprinter.L("C\u00f3pia de Documento n\u00e3o v\u00e1lida para os fins");
                        zprinter.NewLine();
                        zprinter.L("previstos no Regime de Bens em Circula\u00e7\u00e3o");
                        zprinter.NewLine();
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    // cabecalho das linhas conforme o formato configurado
                    if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1
                            && MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) {
                        // In the default layout each product takes two rows: the description, then
                        // "qty X price total IVA". If both one-line flags are set, both one-line
                        // headers print, and so do both line formats below.
                        zprinter.L("Produto  (Quant. x Preco = Total)            IVA");
                    } else {
                        if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) {
                            zprinter.L("Produto               Quanti.   Pre\u00e7o       IVA");
                        }
                        if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1) {
                            zprinter.L("Produto                      IVA          Total");
                        }
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    String guiaRef = FuncoesDB.cs(c1, "GuiaRef").trim();

                    do {
                        double quantidade = FuncoesDB.cd(c1, "QuantNormal");
                        // Returned ("D") lines print a negated quantity. The price and total
                        // columns still use the stored values unchanged.
                        if (c1.getString(c1.getColumnIndex("TipoLancamento")).equals("D")) {
                            quantidade *= -1.0;
                        }
                        // Without guides, guiaRef keeps the first row's value from before the
                        // loop. That single reference is the one printed after the totals.
                        if (existe_obra) {
                            guiaRef = FuncoesDB.cs(c1, "GuiaRef").trim();
                        }

                        String linhaProduto;
                        if (MainMod.config_UtilConfGeral.ImpCodProduto == 1) {
                            linhaProduto = Funcoes.Mid(Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "Produto"))
                                    + " "
                                    + Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "ProdutoDesc")),
                                    0, zprinter.getPrintCols());
                        } else {
                            linhaProduto = Funcoes.Mid(Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "ProdutoDesc")),
                                    0, zprinter.getPrintCols());
                        }
                        if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1
                                && MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) {
                            zprinter.L(linhaProduto, 0, zprinter.getPrintCols());
                            zprinter.NewLine();
                        }

                        Funcoes.string_repeat(' ',
                                10 - Funcoes.string_FDNum(FuncoesDB.cd(c1, "Preco"), PrecoCasasDeci).trim().length());
                        Funcoes.string_repeat(' ',
                                10 - Funcoes.string_FDNum(FuncoesDB.cd(c1, "ValorIliq"), QuantCasasDeci).trim().length());

                        CTabIva TabIva = new CTabIva();
                        TabIva.LoadDB(m_ctx, FuncoesDB.cs(c1, "IvaTabela"));

                        String linhaTotal;
                        String linhaPreco;
                        // Net branch: used when neither the line's tax table nor the general
                        // config has IVA included.
                        if (TabIva.Incluido != 1 && !MainMod.config_UtilConfGeral.IvaIncluido.equals("1")) {
                            // Unit price is the rounded Preco plus the line's other taxes divided
                            // by the unsigned QuantNormal. Example: Preco 2.50 with 0.30 of other
                            // taxes on 3 units gives 2.50 + 0.10 = 2.60.
                            String preco = Funcoes.string_FDNum(Funcoes.double_Arredonda(FuncoesDB.cd(c1, "Preco"), PrecoCasasDeci)
                                    + FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(m_ctx,
                                    FuncoesDB.cs(c1, "Produto"), FuncoesDB.cs(c1, "Identifica"),
                                    "C", FuncoesDB.cs(c1, "Codigo"), m_tipo, m_numero, m_ano, true,
                                    "") / FuncoesDB.cd(c1, "QuantNormal"), PrecoCasasDeci).trim();
                            // Right-aligned in a 10-character field, so a 5-character value gets 5
                            // leading spaces.
                            linhaPreco = Funcoes.string_repeat(' ', 10 - preco.length()) + preco;

                            // In this branch the total is the rounded ValorIliq plus the other
                            // taxes; TotDescPro is not subtracted here.
                            String total = Funcoes.string_FDNum(Funcoes.double_Arredonda(FuncoesDB.cd(c1, "ValorIliq"), QuantCasasDeci)
                                    + FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(m_ctx,
                                    FuncoesDB.cs(c1, "Produto"), FuncoesDB.cs(c1, "Identifica"),
                                    "C", FuncoesDB.cs(c1, "Codigo"), m_tipo, m_numero, m_ano, true,
                                    ""), QuantCasasDeci).trim();
                            linhaTotal = Funcoes.string_repeat(' ', 10 - total.length()) + total;
                        } else {
                            // preco com IVA incluido
                            String preco = Funcoes.string_FDNum((TabIva.Incluido == 1
                                    ? Funcoes.double_Arredonda(FuncoesDB.cd(c1, "PrecoAplicado"), PrecoCasasDeci)
                                    : Funcoes.double_Arredonda(FuncoesDB.cd(c1, "Preco")
                                    + FuncoesDB.cd(c1, "Preco")
                                    * (FuncoesDB.cd(c1, "IvaTaxa") / 100.0), PrecoCasasDeci))
                                    + FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(m_ctx,
                                    FuncoesDB.cs(c1, "Produto"), FuncoesDB.cs(c1, "Identifica"),
                                    "C", FuncoesDB.cs(c1, "Codigo"), m_tipo, m_numero, m_ano, true,
                                    "") / FuncoesDB.cd(c1, "QuantNormal"), PrecoCasasDeci).trim();
                            // When the tax table includes IVA, the gross price is PrecoAplicado.
                            // Otherwise, with the config flag "1", Preco is grossed up by IvaTaxa:
                            // 10.00 at 23 gives 12.30. The per-unit other taxes are then added as
                            // in the net branch.
                            linhaPreco = Funcoes.string_repeat(' ', 10 - preco.length()) + preco;

                            // Gross total equals ValorIliq - TotDescPro + ValorIvaPro (rounded),
                            // plus the other taxes and the IVA charged on those taxes.
                            String total = Funcoes.string_FDNum(Funcoes.double_Arredonda(FuncoesDB.cd(c1, "ValorIliq")
                                    - FuncoesDB.cd(c1, "TotDescPro")
                                    + FuncoesDB.cd(c1, "ValorIvaPro"), QuantCasasDeci)
                                    + FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(m_ctx,
                                    FuncoesDB.cs(c1, "Produto"), FuncoesDB.cs(c1, "Identifica"),
                                    "C", FuncoesDB.cs(c1, "Codigo"), m_tipo, m_numero, m_ano, true,
                                    "") + FuncoesWEuroGest.Get_IVA_ImpostosMovProduto(m_ctx,
                                    FuncoesDB.cs(c1, "Produto"), FuncoesDB.cs(c1, "Identifica"),
                                    "C", FuncoesDB.cs(c1, "Codigo"), m_tipo, m_numero, m_ano), QuantCasasDeci)
                                    .trim();
                            linhaTotal = Funcoes.string_repeat(' ', 10 - total.length()) + total;
                        }

                        // Uses the signed quantidade, so returns show a minus sign.
                        String quant = Funcoes.string_FDNum(quantidade, MainMod.config_ParamGeral.CasaDecQuant).trim();
                        String linhaQuant = Funcoes.string_repeat(' ', 10 - quant.length()) + quant;
                        String ivaDesc = Funcoes.string_FDNum(FuncoesDB.cd(c1, "IvaTaxa"), 2).trim()
                                + "[" + FuncoesDB.cs(c1, "IvaTabela") + "]";
                        // The rate with 2 decimals, followed by the table code in brackets,
                        // right-aligned in 9 columns.
                        String linhaIva = Funcoes.string_repeat(' ', 9 - ivaDesc.length()) + ivaDesc;

                        if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1
                                && MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) {
                            // With units on, the 10-wide quantity field becomes the unit, a space
                            // and a 6-wide quantity. That keeps the line as wide as it is without
                            // units.
                            if (MainMod.config_UtilConfGeral.ImpUnidade == 1) {
                                String quantUn = Funcoes.string_FDNum(quantidade,
                                        MainMod.config_ParamGeral.CasaDecQuant).trim();
                                linhaQuant = Funcoes.string_Zerar(FuncoesDB.cs(c1, "Unidade"), 3, " ")
                                        + " " + Funcoes.string_repeat(' ', 6 - quantUn.length()) + quantUn;
                            }
                            zprinter.L(Funcoes.string_TiraAcentos(linhaQuant + " X " + linhaPreco + linhaTotal
                                    + "      " + linhaIva), 0, zprinter.getPrintCols());
                            zprinter.NewLine();
                        } else {
                            if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) {
                                String colProduto;
                                // One-line layout without units: product 20 + 1 + quantity 7 + 1 +
                                // price 7 + 2 + IVA 9 = 47 columns.
                                if (MainMod.config_UtilConfGeral.ImpUnidade == 0) {
                                    String prod = Funcoes.Mid(linhaProduto, 0, 20);
                                    colProduto = prod + Funcoes.string_Zerar("", 20 - prod.length(), " ");
                                    String qt = Funcoes.string_Right(linhaQuant, 7);
                                    linhaQuant = Funcoes.string_Zerar("", 7 - qt.length(), " ") + qt;
                                } else {
                                    // With units the product shrinks to 16 columns, and the
                                    // quantity takes 6 + 2 spaces + unit. That is 16 + 1 + 11 + 1
                                    // + 7 + 2 + 9 = 47, the same width as without units.
                                    String prod = Funcoes.Mid(linhaProduto, 0, 16);
                                    colProduto = prod + Funcoes.string_Zerar("", 16 - prod.length(), " ");
                                    String qt = Funcoes.string_Right(linhaQuant, 6);
                                    String qtFormatada = Funcoes.string_Zerar("", 6 - qt.length(), " ") + qt;
                                    linhaQuant = qtFormatada + "  "
                                            + Funcoes.string_Zerar(FuncoesDB.cs(c1, "Unidade"), 3);
                                }
                                String pr = Funcoes.string_Right(linhaPreco, 7);
                                linhaPreco = Funcoes.string_Zerar("", 7 - pr.length(), " ") + pr;
                                zprinter.L(Funcoes.string_TiraAcentos(colProduto + " " + linhaQuant + " " + linhaPreco
                                        + "  " + linhaIva), 0, zprinter.getPrintCols());
                                zprinter.NewLine();
                            }
                            if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1) {
                                // Alternative layout, first row: product 26 + 1 + IVA 9 + 1 +
                                // total 10 = 47 columns.
                                String prod = Funcoes.Mid(linhaProduto, 0, 26);
                                String colProduto = prod + Funcoes.string_Zerar("", 26 - prod.length(), " ");
                                String colQuant;
                                if (MainMod.config_UtilConfGeral.ImpUnidade == 0) {
                                    String qt = Funcoes.string_Right(linhaQuant, 10);
                                    colQuant = Funcoes.string_Zerar("", 10 - qt.length(), " ") + qt;
                                } else {
                                    String qt = Funcoes.string_Right(linhaQuant, 6);
                                    String qtFormatada = Funcoes.string_Zerar("", 6 - qt.length(), " ") + qt;
                                    colQuant = qtFormatada + " " + Funcoes.string_Zerar(FuncoesDB.cs(c1,
                                            "Unidade"), 3, " ");
                                }
                                String pr = Funcoes.string_Right(linhaPreco, 10);
                                String colPreco = Funcoes.string_Zerar("", 10 - pr.length(), " ") + pr;
                                String tot = Funcoes.string_Right(linhaTotal, 10);
                                String colTotal = Funcoes.string_Zerar("", 10 - tot.length(), " ") + tot;
                                zprinter.L(Funcoes.string_TiraAcentos(colProduto + " " + linhaIva + " " + colTotal),
                                        0, zprinter.getPrintCols());
                                zprinter.NewLine();
                                // The "qty X price" second row is skipped only when QuantNormal is
                                // exactly 1.0. Because QuantNormal is unsigned, a returned single
                                // unit is skipped too.
                                if (FuncoesDB.cd(c1, "QuantNormal") != 1.0) {
                                    zprinter.L(Funcoes.string_TiraAcentos(" " + colQuant + " X " + colPreco),
                                            0, zprinter.getPrintCols());
                                    zprinter.NewLine();
                                }
                            }
                        }

                        // The lot line needs both the config flag and a non-blank lot. The
                        // validity line is nested inside, so it never prints without a lot line.
                        if (MainMod.config_ImpLote == 1 && FuncoesDB.cs(c1, "Lote").trim().equals("") == false) {
                            String linha_lote = "(Lote: " + FuncoesDB.cs(c1, "Lote").trim() + ")";
                            zprinter.L(" " + Funcoes.string_TiraAcentos(linha_lote), 0, zprinter.getPrintCols());
                            zprinter.NewLine();

                            if (MainMod.config_ImpLote_DtValidade == 1 && FuncoesDB.cs(c1, "DataValidade").trim().trim().length() > 0) {
                                linha_lote = "(Validade: " + FuncoesDB.cs(c1, "DataValidade").trim() + ")";
                                zprinter.L(" " + Funcoes.string_TiraAcentos(linha_lote), 0, zprinter.getPrintCols());
                                zprinter.NewLine();
                            }
                        }

                        // descontos de linha
                        double descPer1 = c1.getDouble(c1.getColumnIndex("DescontoPer1"));
                        double descPer2 = c1.getDouble(c1.getColumnIndex("DescontoPer2"));
                        double descPer3 = c1.getDouble(c1.getColumnIndex("DescontoPer3"));

                        // The line is tested on the sum of the three percentages, so non-zero
                        // values that cancel (5 and -5) print nothing. Zero entries are left out
                        // and "+" joins only non-empty parts: 10, 0 and 5 give "Desc. % " + 10 +
                        // "+" + 5, each with 2 decimals.
                        if (descPer1 + descPer2 + descPer3 != 0.0) {

                            String tst0 = "";

                            if (descPer1 != 0.0) tst0 = Funcoes.string_FDNum(descPer1, 2);

                            if (descPer2 != 0.0) {
                                if (tst0.trim().length() > 0) tst0 += "+";
                                tst0 += Funcoes.string_FDNum(descPer2, 2);
                            }
                            if (descPer3 != 0.0) {
                                if (tst0.trim().length() > 0) tst0 += "+";
                                tst0 += Funcoes.string_FDNum(descPer3, 2);
                            }
                            tst0 = "Desc. % " + tst0;
                            zprinter.L(tst0, 5);
                            zprinter.NewLine();
                        }

                        if (FuncoesDB.cs(c1, "OutrosImpLinha").trim().length() > 0) {
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c1, "OutrosImpLinha")), false);
                            zprinter.NewLine();
                        }

                        if (FuncoesDB.cs(c1, "ObsLinha").trim().length() > 0) {
                            String LinhaObservacoes = FuncoesDB.cs(c1, "ObsLinha");
                            zprinter.LMultiLine(LinhaObservacoes, false);
                        }

                        // The per-line reference prints only in guide mode; guiaRef was refreshed
                        // from this row above.
                        if (existe_obra && guiaRef.length() > 0) {
                            zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(guiaRef), 0);
                            zprinter.NewLine();
                        }

                    } while (c1.moveToNext());

                    //***************************************************
                    //VAI IMPRIMIR O IVA E OS TOTAIS
                    //***************************************************
                    zprinter.NewLine();
                    // The summary lists the six IVA slots read from the first row. Slots with a
                    // blank code are skipped.
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("IVA");
                    zprinter.R("Taxa", zprinter.getPrintCols() - 32);
                    zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                    zprinter.R("Valor", zprinter.getPrintCols());
                    // Columns are right-aligned to end at cols-32 (rate), cols-16 (base) and cols
                    // (value). The same positions are used in the cash-regime table further down.
                    for (DocIva docIva : docIvas) {
                        if (docIva.Codigo.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.L("[" + docIva.Codigo + "]");
                            zprinter.R(Funcoes.string_FDNum(docIva.Taxa, 2) + "%",
                                    zprinter.getPrintCols() - 32);
                            // The base printed is the incidence minus the discount.
                            zprinter.R(Funcoes.string_FDNum(docIva.Incidencia - docIva.Desconto, QuantCasasDeci),
                                    zprinter.getPrintCols() - 16);
                            zprinter.R(Funcoes.string_FDNum(docIva.ValIva, QuantCasasDeci));
                            // The exemption reason prints only for a rate of exactly 0 with a
                            // non-blank reason.
                            if (docIva.Taxa == 0.0 && docIva.MotivoIse.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L(" -" + docIva.MotivoIse);
                            }
                        }
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                    if (vObserva.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(vObserva), false);
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }

                    if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("Total Iliquido");
                    zprinter.R(Funcoes.string_FDNum(vValor, QuantCasasDeci));
                    zprinter.NewLine();
                    zprinter.L("Total Desconto");
                    zprinter.R(Funcoes.string_FDNum(vDesconto, QuantCasasDeci));
                    zprinter.NewLine();
                    zprinter.L("Total Iva");
                    zprinter.R(Funcoes.string_FDNum(vIva, QuantCasasDeci));
                    if (vOutImpTotSIva != 0.0) {
                        zprinter.NewLine();
                        zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                        zprinter.R(Funcoes.string_FDNum(vOutImpTotSIva, QuantCasasDeci));
                    }
                    if (vValorIRS != 0.0) {
                        zprinter.NewLine();
                        zprinter.L("Reten. Fonte");
                        zprinter.R(Funcoes.string_FDNum(vValorIRS, QuantCasasDeci));
                    }
                    if (vDescontoFinanceiro != 0.0) {
                        zprinter.NewLine();
                        zprinter.L("Desconto Financeiro");
                        zprinter.R(Funcoes.string_FDNum(vDescontoFinanceiro, QuantCasasDeci));
                    }
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.L("TOTAL GERAL");
                    zprinter.R(Funcoes.string_FDNum(vTotalDoc, QuantCasasDeci));
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

                    // Without guides, the first row's reference prints once here. In guide mode it
                    // was already printed per line.
                    if (!existe_obra && guiaRef.length() > 0) {
                        zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(guiaRef));
                    }

                    // A "S" prefix covers "S" and "S+"; "NA" is also treated as paid.
                    if ((vAfecta.startsWith("S") || vAfecta.equals("NA"))
                            && MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
                    }

                    // formas de pagamento
                    if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo == 1
                            && !m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere)) {

                        // Payment lines come from MovCaixa for the same document key. The whole
                        // block is skipped for the VendedorDocConfere type or when the config flag
                        // is not 1.
                        String sPaga = " Select PagaComo.Descricao,ValorTotal from MovCaixa";
                        sPaga += " Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo";
                        sPaga += " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";

                        Cursor cPaga = dbo.Database().rawQuery(sPaga, new String[]{m_tipo, m_numero, m_ano});

                        if (cPaga != null) {
                            if (cPaga.moveToFirst()) {
                                zprinter.NewLine();
                                zprinter.L("Pagamento:");
                                do {
                                    zprinter.L(FuncoesDB.cs(cPaga, "Descricao"), 15);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cPaga, "ValorTotal"), QuantCasasDeci));
                                    zprinter.NewLine();
                                } while (cPaga.moveToNext());

                                // Change prints only when more was handed over than the total.
                                // Example: 20.00 handed over on 17.35 prints 2.65.
                                if (vEntregou > vTotalDoc) {
                                    zprinter.L("Entregou:");
                                    zprinter.R(Funcoes.string_FDNum(vEntregou, QuantCasasDeci));
                                    zprinter.NewLine();
                                    zprinter.L("Troco:");
                                    zprinter.R(Funcoes.string_FDNum(vEntregou - vTotalDoc, QuantCasasDeci));
                                    zprinter.NewLine();
                                }
                            } else if (vAfecta.startsWith("S") || vAfecta.equals("NA")) {
                                // With no MovCaixa rows but a paid Afecta, one line prints from
                                // the document itself: its payment description and Entregou.
                                zprinter.NewLine();
                                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                                zprinter.L("Pagamento:");
                                zprinter.L(vPagaComoDesc, 15);
                                zprinter.R(Funcoes.string_FDNum(vEntregou, QuantCasasDeci));
                                zprinter.NewLine();
                                if (vEntregou > vTotalDoc) {
                                    zprinter.L("Entregou:");
                                    zprinter.R(Funcoes.string_FDNum(vEntregou, QuantCasasDeci));
                                    zprinter.NewLine();
                                    zprinter.L("Troco:");
                                    zprinter.L(vPagaComoDesc, 15);
                                    zprinter.R(Funcoes.string_FDNum(vEntregou - vTotalDoc, QuantCasasDeci));
                                    zprinter.NewLine();
                                }
                            }
                            cPaga.close();
                        }
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L(vNotaCertificacao);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    // locais de carga e descarga
                    if (!m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere)
                            && MainMod.config_ParamGeral.DocCliRapidImpCarDescFact == 1) {
                        if (vCarga_Morada.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.L("Carga:");
                            zprinter.L(vCarga_Morada, 13);
                            zprinter.NewLine();
                            zprinter.L(vCarga_CodPostal + " " + vCarga_Localidade, 13);
                            zprinter.NewLine();
                            zprinter.L("Data / Hora : " + vData_Inicio + " " + vHora_Inicio, 13);
                        }
                        if (vDescarga_Morada.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.L("Descarga:");
                            zprinter.L(vDescarga_Morada, 13);
                            zprinter.NewLine();
                            zprinter.L(vDescarga_CodPostal + " " + vDescarga_Localidade, 13);
                            zprinter.NewLine();
                            zprinter.L("Data / Hora : " + vData_Fim + " " + vHora_Fim, 13);
                        }
                        if (vMatricula.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.L("Matricula: ");
                            zprinter.L(Funcoes.string_TiraAcentos(vMatricula), 13);
                        }
                    }

                    // Text printed for any classification that docNaoServeDeFactura flags.
                    if (MainMod.docNaoServeDeFactura(vTipoMovClassifica)) {
                        zprinter.NewLine();
                        zprinter.L("ESTE DOCUMENTO N\u00c3O SERVE DE FACTURA");
                    }

                    // One extra blank line goes before the observation block when at least one of
                    // Obs1 to Obs3 is non-blank.
                    if (MainMod.config_UtilConfGeral.Obs1.trim().length()
                            + MainMod.config_UtilConfGeral.Obs2.trim().length()
                            + MainMod.config_UtilConfGeral.Obs3.trim().length() > 0) {
                        zprinter.NewLine();
                    }
                    if (MainMod.config_UtilConfGeral.Obs1.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.L(MainMod.config_UtilConfGeral.Obs1);
                    }
                    if (MainMod.config_UtilConfGeral.Obs2.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.L(MainMod.config_UtilConfGeral.Obs2);
                    }
                    if (MainMod.config_UtilConfGeral.Obs3.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.L(MainMod.config_UtilConfGeral.Obs3);
                    }
                    zprinter.NewLine();
                    zprinter.NewLine();

                    if (vAutoFacturacao == 1) {
                        zprinter.NewLine();
                        zprinter.SetBold(0);
                        zprinter.L("Documento de Autofaturacao");
                    }
                    if (vAtribuicoes.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.SetBold(0);
                        zprinter.L("Referente a:" + vAtribuicoes);
                    }
                    if (vIdAT.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.SetBold(0);
                        zprinter.L("Id. AT: " + vIdAT);
                    }

                    // resumo do IVA de caixa nos recibos
                    if (vIvaCaixa == 1) {
                        // The cash-regime caption prints whenever IvaCaixa is 1. The per-rate
                        // breakdown follows only for RC documents that have rows in the summary
                        // view.
                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("IVA - regime de caixa");
                        if (vTipoMovClassifica.equals("RC")) {
                            Cursor cIvaCaixa = dbo.Database()
                                    .rawQuery("Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ",
                                            new String[]{m_tipo, m_numero, m_ano});
                            if (cIvaCaixa != null) {
                                if (cIvaCaixa.moveToFirst()) {
                                    zprinter.NewLine();
                                    zprinter.SetBold(0);
                                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                    zprinter.NewLine();
                                    zprinter.R("IVA", zprinter.getPrintCols() - 32);
                                    zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                                    zprinter.R("Valor", zprinter.getPrintCols());
                                    do {
                                        zprinter.NewLine();
                                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIvaCaixa, "TaxIva"), 2),
                                                zprinter.getPrintCols() - 32);
                                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIvaCaixa, "Incidencia"), QuantCasasDeci),
                                                zprinter.getPrintCols() - 16);
                                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIvaCaixa, "Montante"), QuantCasasDeci),
                                                zprinter.getPrintCols());
                                    } while (cIvaCaixa.moveToNext());
                                    zprinter.NewLine();
                                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                }
                                cIvaCaixa.close();
                            }
                        }
                    }

                    if (MainMod.ImpTalaoCodBarras == 1) {
                        // The tokens <T>, <N> and <A> are replaced with type, number and year.
                        // Example: format "<T>-<N>" with type FT and number 12 prints FT-12.
                        String codBarras = MainMod.ImpTalaoCodBarrasFormato.replace("<T>", m_tipo)
                                .replace("<N>", m_numero).replace("<A>", m_ano);
                        zprinter.printBarCode1D(codBarras, -1, 10, 0.0F,
                                MainMod.ImpTalaoCodBarrasTexto == 1);
                    }

                    if (vQRCode.trim().length() > 0) {
                        // The QR code prints only when the document has one; the ATCUD text built
                        // above goes with it.
                        zprinter.printQRCode(vQRCode, 37, vATCUD);
                    }

                    // referencia multibanco
                    MainMod.MBRef_Return mbrr = MainMod.GetReferencia_2_Imprimir(m_ctx, m_tipo, m_numero, m_ano);
                    // The Multibanco block prints only when a reference was found. Its amount
                    // always uses 2 decimals, whatever QuantCasasDeci is.
                    if (mbrr.ok) {
                        zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols());
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.L("Entidade :", 2);
                        zprinter.L(mbrr.entidade, 15);
                        zprinter.NewLine();
                        zprinter.L("Refer\u00eancia :", 2);
                        zprinter.L(mbrr.referencia, 15);
                        zprinter.NewLine();
                        zprinter.L("Montante :", 2);
                        zprinter.L(Funcoes.string_FDNum(mbrr.valor, 2), 15);
                        zprinter.NewLine();
                        zprinter.L("Validade :", 2);
                        zprinter.L(mbrr.validade, 15);
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();
                    }
                    zprinter.NewLine();
                }
                c1.close();
            }

        } catch (Exception ex) {
            // The error is kept in m_lastError for the caller; whatever was already sent to the
            // printer stays sent.
            ex.printStackTrace();
            m_lastError = ex.getMessage();
        }
        finally {
            // Runs on both the normal path and the error path. The isOpen check avoids closing a
            // connection that is already closed.
            if (dbo.Database().isOpen()) {
                dbo.close();
            }
        }

        // This is the only return, reached after success and after a caught exception alike, so
        // the result never signals failure.
        return true;
    }


}
