package pt.elsif.awvendedor;

/**
 * Holds the query that reads one document together with its lines for printing.
 */
public class ImprimeDocs {

    /**
     * Returns one row per document line, ordered by the line's NumRegisto, and the header columns
     * are the same on every row. A document with no lines gives no rows at all, because MovEncLin
     * is joined with an inner join.
     */
    private String getEncomendaSQL() {

        // The inner joins to v_TabPostal and TabTipoMov also drop the whole document when its
        // postal code or type has no match there. Optional data comes through left joins wrapped
        // in IfNull, so it reads as an empty string rather than null. This covers exemption notes,
        // seller, transport and per-line other taxes. OutImpTotSIva is computed once per document
        // and is 0 when no third-party tax rows exist. For example, a tax of 5.00 with 1.20 of VAT
        // incidence adds 3.80.
        String SBS1 = "Select ifnull(MovEnc.QRCode,'') as QRCode, ifnull(MovEnc.NumDocAT,'') as NumDocAT, IfNull(MovEnc.ATCUD,'') as ATCUD, MovEnc.NumRegisto, MovEnc.DataSys, MovEnc.Codigo, MovEnc.Descricao, MovEnc.Deferencia, MovEnc.Morada," +
                "MovEnc.Local, MovEnc.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovEnc.Contribuinte,MovEnc.Data, " +
                "MovEnc.Tipo, TabTipoMov.Descricao As TipoDesc, TabTipoMov.TipoMovClassifica,TabTipoMov.AutoFacturacao, MovEnc.Numero," +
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
                "IfNull(TabVendedor.Descricao,'') as VendedorDesc,MovEnc.Observa, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, " +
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

                "MovEncLin.Codigo as Produto, MovEncLin.Descricao as ProdutoDesc, MovEncLin.QuantNormal, MovEncLin.PrecoAplicado," +
                "MovEncLin.Preco, MovEncLin.TotalDesconto as TotDescPro, MovEncLin.IvaTaxa, MovEncLin.ValorIva as ValorIvaPro," +
                "MovEncLin.ValorIliq , MovEncLin.IvaTabela,MovEncLin.ObsLinha,  MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, " +
                " IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha," +
                " MovEncLin.Unidade, " +

                // Other third-party taxes of the document, minus their VAT incidence parts
                " IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4 + IMTerc.IncidIVA5 + IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovEnc.Tipo and IMTerc.Numero = MovEnc.Numero and IMTerc.Ano = MovEnc.Ano " +
                "),0) as OutImpTotSIva" +

                " From MovEnc " +
                "Inner Join MovEncLin " +
                " on (MovEncLin.Tipo = MovEnc.Tipo and MovEncLin.Numero = MovEnc.Numero and MovEncLin.Data = MovEnc.Data)" +
                " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovEncLin.Tipo and " +
                "ImpDocImpostosMovProduto.Numero = MovEncLin.Numero and " +
                "ImpDocImpostosMovProduto.Ano = MovEncLin.Ano and " +
                "ImpDocImpostosMovProduto.Identifica = MovEncLin.Identifica " +
                "Inner Join v_TabPostal on v_TabPostal.Codigo = MovEnc.CodPostal " +
                "Inner Join TabTipoMov  on TabTipoMov.Codigo = MovEnc.Tipo " +
                "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovEnc.Tipo and DadosTransporte.Numero = MovEnc.Numero " +
                "and DadosTransporte.Ano = MovEnc.Ano " +

                "Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovEnc.TabIva1MotivoIse " +
                "Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovEnc.TabIva2MotivoIse " +
                "Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovEnc.TabIva3MotivoIse " +
                "Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovEnc.TabIva4MotivoIse " +
                "Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovEnc.TabIva5MotivoIse " +
                "Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovEnc.TabIva6MotivoIse " +
                "Left Outer Join TabVendedor on TabVendedor.Codigo = MovEnc.Vendedor Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovEnc.Tipo and TabTipoMovSeriesAT.Ano=MovEnc.Ano " +
                " Where MovEnc.Tipo=? and MovEnc.Numero=? and MovEnc.Ano=? " +
                " Order By MovEncLin.NumRegisto";

        // The three placeholders must be bound in this order: Tipo, Numero, Ano.
        return SBS1;

    }

}
