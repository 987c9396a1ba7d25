package pt.elsif.awvendedor;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Formats documents for BluetoothPrinter from the local company and work databases.
 */
public class ImprimeDocs {
    
    /**
     * Used without a null check in every print step. It must be set before ImprimeNotaServico58mm
     * runs, or the outer catch ends printing at the first call.
     */
    private BluetoothPrinter zprinter;
    
    Context m_ctx;
    
    /**
     * Both start empty and are bound as query parameters, so an unset note number matches rows
     * whose NumNota is null or ''.
     */
    private String m_numnota = "", m_numobra = "";
    private String m_lastError = "";

    /**
     * Always returns true, even when printing stopped on an exception; callers must read
     * m_lastError to tell whether the note printed in full.
     */
    private boolean ImprimeNotaServico58mm() {
        
        DB_Empresa DBEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        
        DBEmpresa.open();

        try {

            MainMod.Attach_Obras(m_ctx, DBEmpresa);

            String zDataNota = "", zObserva = "";
            byte[] data = null;
            ObraServicos zObraSVC = new ObraServicos();

            DB_Obras zDB_Obras = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
            zDB_Obras.open();
            MainMod.Attach_Empresa(m_ctx, zDB_Obras);

            Cursor c_sqlmovnota = zDB_Obras.Database().rawQuery(
                    "SELECT NumDocAT, ATCUD,Assinatura,Data,Observacoes from MovNotas"+
                    " WHERE NumNota=? ",
                    new String[] {m_numnota});
            if (c_sqlmovnota != null) {
                if (c_sqlmovnota.moveToFirst()) {

                    c_sqlmovnota.getString(c_sqlmovnota.getColumnIndex("ATCUD"));
                    c_sqlmovnota.getString(c_sqlmovnota.getColumnIndex("NumDocAT"));

                    // Assinatura do cliente guardada em Base64
                    data = Base64.decode(c_sqlmovnota.getString(c_sqlmovnota.getColumnIndex("Assinatura")), Base64.DEFAULT);

                    zDataNota = c_sqlmovnota.getString(c_sqlmovnota.getColumnIndex("Data"));
                    zObserva = c_sqlmovnota.getString(c_sqlmovnota.getColumnIndex("Observacoes"));


                }
                c_sqlmovnota.close();
            }

            zObraSVC.LoadDBObra(m_ctx, m_numobra);

            CTabVendedor zVendedor = new CTabVendedor();
            zVendedor.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

            CTabMaquinas zMaquina = new CTabMaquinas();
            zMaquina.LoadMaquina(m_ctx, zObraSVC.Maquina);

            zDB_Obras.close();

            if (MainMod.config_UtilConfGeral.AWvendedor_NSLogo == null
                    || MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length==0) {
                // Sem logotipo: imprime o cabecalho com as linhas do armazem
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
                    zprinter.L(MainMod.config_Armazem.Linha7);
                    zprinter.NewLine();
                }
                zprinter.SetBold(1);
            } else {
                try {
                    // Any failure decoding or printing the logo is only logged, so the note prints
                    // without a logo or address header.
                    final Bitmap decodedLogo = BitmapFactory.decodeByteArray(MainMod.config_UtilConfGeral.AWvendedor_NSLogo, 0, MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length);
                    // The decoded logo goes through bitmap_getResizedBitmap with 240, the same
                    // value used for the signature.
                    zprinter.PrintImage(Funcoes.bitmap_getResizedBitmap(decodedLogo, 240), 0);
                } catch (Exception V_e) {
                    V_e.printStackTrace();

                }
            }

            zprinter.NewLine();
            zprinter.SetBold(0);
            // A row of '=' as long as the printer's column count, so the rule spans the full paper
            // width for any printer.
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

            // The client code prints only when it is 10 characters or fewer. Values throughout are
            // passed 11 as their second argument, after labels printed at the line start.
            if (zObraSVC.Cliente.length() <= 10) {
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Código:");
                zprinter.L(zObraSVC.Cliente, 11);
            }

            zprinter.NewLine();
            zprinter.SetBold(1);
            zprinter.L("Cliente:");
            zprinter.L(zObraSVC.DesCliente, 11);

            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.L("Contrib.:");
            zprinter.L(GetContribImpDocCliRapid(zObraSVC.ContribCli), 11);

            zprinter.NewLine();
            zprinter.L("Morada:");
            zprinter.L(zObraSVC.MoradaCli, 11);

            zprinter.NewLine();
            zprinter.L(zObraSVC.LocalidadeCli, 11);

            // A postal code of ten zeros counts as absent, and that line is skipped.
            if (!zObraSVC.CodPostalCli.equals("0000000000")) {
                zprinter.NewLine();
                zprinter.L(zObraSVC.CodPostalCli + " " + zObraSVC.CodPostalDescCli, 11);
            }


            zprinter.NewLine();
            zprinter.L("Zona:");
            zprinter.L(zObraSVC.ZDesc, 11);

            zprinter.NewLine();
            zprinter.L("Obra:");
            zprinter.L(zObraSVC.Descricao, 11);


            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.L("Máquina:");
            String zLinHMaquina = "";
            // A machine code longer than 12 characters after trimming prints as "S/COD" followed
            // by the description.
            if (zMaquina.Codigo.trim().length() > 12) {
                zLinHMaquina = "S/COD - " + zMaquina.Descricao;
            } else {
                zLinHMaquina = zMaquina.Codigo + " - " + zMaquina.Descricao;
            }
            zprinter.L(zLinHMaquina, 11);


            //Imprime dados da maquina
            zprinter.NewLine();
            zprinter.L("Modelo:");
            zprinter.L(zMaquina.Modelo, 11);

            zprinter.NewLine();
            zprinter.L("Nº Série:");
            zprinter.L(zMaquina.Motor, 11);

            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();


            //Inicio dos dados do SVC
            zprinter.SetBold(1);
            zprinter.L("Nota de Serviço N. " + m_numnota);

            zprinter.SetBold(0);
            if (zObraSVC.NumRequisicao.trim().length() > 0) {
                zprinter.NewLine();
                zprinter.L("N.Req.:");
                zprinter.L(zObraSVC.NumRequisicao, 11);
            }


            zprinter.NewLine();
            zprinter.L("Técnico:");
            zprinter.L(zVendedor.Descricao, 11);


            zprinter.NewLine();
            zprinter.L("Data:");
            zprinter.L(Funcoes.string_gData(zDataNota), 11);
            zprinter.NewLine();

            // Observations print only when non-blank. Accents are removed first, and the text
            // wraps over several lines.
            if (zObserva.trim().length() > 0) {
                zprinter.L("Observacoes:");
                zprinter.NewLine();
                zprinter.LMultiLine(Funcoes.string_TiraAcentos(zObserva), false);
                zprinter.NewLine();
            }


            //Imprime Produtos
            Cursor c_lancamentos = zDB_Obras.Database().rawQuery("Select * from MovAcoes"
                            + " Where id=? " +
                            "and ifnull(NumNota,'')=? ",
                    new String[]{m_numobra, m_numnota});


            Cursor c_produtos = zDB_Obras.Database().rawQuery("Select * from MovObras"
                            + " Where id=? " +
                            "and ifnull(NumNota,'')=? ",
                    new String[]{m_numobra, m_numnota});

            // Counts are read before iterating, and each section's header and rows print only when
            // its count is above zero.
            int zNumAcoes = c_lancamentos.getCount();
            int zNumProdutos = c_produtos.getCount();

            if (zNumProdutos > 0) {
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); //Linha Atravessada
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.C("PRODUTOS/MATERIAL");
                zprinter.NewLine();
                zprinter.L("Código");
                zprinter.R("Quantidade");
                zprinter.NewLine();
                zprinter.L("Descricao");
                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); //Linha Atravessada
                zprinter.SetBold(0);
                zprinter.NewLine();


                if (c_produtos != null) {
                    while (c_produtos.moveToNext()) {
                        String zCodigo = c_produtos.getString(
                                c_produtos.getColumnIndex("Produto"));
                        String zDescricao = c_produtos.getString(
                                c_produtos.getColumnIndex("DescricaoProduto"));

                        double zQuantidade = c_produtos.getDouble(
                                c_produtos.getColumnIndex("Quantidade"));

                        String zTipoLancamento = c_produtos.getString(
                                c_produtos.getColumnIndex("TipoLancamento"));
                        // Lines of type "D" print with a negated quantity. Every other type prints
                        // as stored.
                        if (zTipoLancamento.equals("D")) {
                            zQuantidade *= -1;
                        }

                        zprinter.L(zCodigo);
                        zprinter.R(Funcoes.string_FDNum(zQuantidade, MainMod.config_ParamGeral.CasaDecQuant));

                        zprinter.NewLine();
                        zprinter.L(zDescricao);
                        zprinter.NewLine();
                    } //while Lancamentos
                    c_produtos.close();
                }


            } //Existem Lancamentos de produtos


            if (zNumAcoes > 0) {
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); //Linha Atravessada
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.C("MÃO DE OBRA");
                zprinter.NewLine();
                // Header offsets: Inicio at 0, Fim at 10, T.Horas at getPrintCols() minus 10,
                // Desloc. at getPrintCols(). The rows below use the same offsets, so a change here
                // must also be made there.
                zprinter.L("Inicio", 0);
                zprinter.L("Fim", 11 - 1);

                zprinter.R("T.Horas", zprinter.getPrintCols() - (11 - 1));

                zprinter.R("Desloc.", zprinter.getPrintCols());

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); //Linha Atravessada
                zprinter.SetBold(0);
                zprinter.NewLine();

                if (c_lancamentos != null) {
                    while (c_lancamentos.moveToNext()) {
                        String zHoraIni = c_lancamentos.getString(
                                c_lancamentos.getColumnIndex("HoraIni"));
                        String zHoraFim = c_lancamentos.getString(
                                c_lancamentos.getColumnIndex("HoraFim"));
                        double zKMTotal = c_lancamentos.getDouble(
                                c_lancamentos.getColumnIndex("KMTotal"));
                        double zHorasTotal = c_lancamentos.getDouble(
                                c_lancamentos.getColumnIndex("HorasTotal"));

                        zprinter.L(zHoraIni, 0);
                        zprinter.L(zHoraFim, 11 - 1);

                        zprinter.R(Funcoes.string_FDNum(zHorasTotal, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - (11 - 1));
                        // Distance prints only when positive, with zero decimals and a " Km"
                        // suffix. Rows with no travel leave that column blank.
                        if (zKMTotal > 0)
                            zprinter.R(Funcoes.string_FDNum(zKMTotal, 0) + " Km", zprinter.getPrintCols());

                        zprinter.NewLine();
                    } //while Lancamentos
                    c_lancamentos.close();
                }
            } //Existem Lancamentos de horas


            zprinter.NewLine();
            zprinter.L("O Cliente", 0);
            zprinter.NewLine();

            //Imprime Assinatura
            try {
                // When no MovNotas row matched, data is still null and this line throws; the catch
                // below only logs it, so the note ends without a signature image instead of
                // failing.
                final Bitmap decodedLogoAss = BitmapFactory.decodeByteArray(data, 0, data.length);
                zprinter.PrintImage(Funcoes.bitmap_getResizedBitmap(decodedLogoAss, 240), 0);
            } catch (Exception V_e) {
                V_e.printStackTrace();

            }
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();

        } catch (Exception V_e) {
            V_e.printStackTrace();
            m_lastError = V_e.getMessage();
        } finally {
            // The company database is closed only if it is still open, so this runs safely whether
            // or not the try reached its end.
            if (DBEmpresa.Database().isOpen()) {
                DBEmpresa.close();
            }
        }
        return true;
    }

   /**
    * Builds the work sheet query with three positional parameters, in order: MovNotas.Tipo,
    * MovNotas.Numero and the first four characters of MovNotas.data. The seller code is
    * concatenated into the join text, not bound.
    */
   private  String getFolhaObraSQL() {
       StringBuilder zSQL = new StringBuilder();

       String zJoinVendedor = "Left Outer Join TabVendedor " +
               " on TabVendedor.Codigo ='"+MainMod.config_UtilConfGeral.VendedorUtil+"' ";

       zSQL.append("Select  MovNotas.Carga_Morada, " +
               "MovNotas.Carga_CodPostal, MovNotas.Carga_Localidade, MovNotas.Data_Inicio, " +
               "MovNotas.Hora_Inicio, MovNotas.Descarga_Morada, MovNotas.Descarga_CodPostal, " +
               "MovNotas.Descarga_Localidade, MovNotas.Data_Fim, MovNotas.Hora_Fim," +
               "ifnull(MovNotas.QRCode,'') as QRCode, ifnull(MovNotas.NumDocAT,'') as NumDocAT, " +
               "MovNotas.NumRegisto, " +
               "MovNotas.DataSys, MovNotas.Cliente as Codigo, " +
                "Clientes.Descricao as Descricao, " +
                "Clientes.Deferencia, "+
                "Clientes.Morada as Morada, Clientes.CondPag as CondPag, TabTipoMov.GuiaTransp, Clientes.Local, " +
                "Clientes.CodPost as CodPostal," +
                " v_TabPostal.Descricao as CodPostalDesc " +
                ", Clientes.Contribuinte, 0 as Entregou, '' as Matricula, MovNotas.Data, MovNotas.Tipo, " +
               "TabTipoMov.Descricao As TipoDesc , " +
                "TabTipoMov.TipoMovClassifica," +
                " TabTipoMov.AutoFacturacao, MovNotas.Numero, MovNotas.Vendedor, " +
               "IfNull(TabVendedor.Descricao,'') as VendedorDesc, " +
                "MovNotas.TabIva1, MovNotas.TabIva2, MovNotas.TabIva3, MovNotas.TabIva4, "+
                "MovNotas.TabIva5, MovNotas.TabIva6, " +
               "'' as Atribuicoes, " +
                "TabTipoMov.AfectaCli as Afecta," +
               "MovNotas.Observacoes as Observa, '' as ATDoccodeID, '' as Expedicao," +
               " '' as ExpedicaoDesc, " +
                "TabTipoMov.IvaCaixa, " +
                "Clientes.Diversos, "+
                "IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, "+
                "IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, "+
                "IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, "+
                "IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, "+
                "IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, "+
                "IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse, "+
                "MovNotas.TaxIva1, MovNotas.TaxIva2, MovNotas.TaxIva3, "+
                "MovNotas.TaxIva4, MovNotas.TaxIva5, MovNotas.TaxIva6, " +
                "\t\t\t\t\t0 as Valor1, 0 as Valor2, 0 as Valor3, 0 as Valor4, 0 as Valor5, 0 as Valor6, " +
                "0 as ValIva1, 0 as ValIva2, 0 as ValIva3, 0 as ValIva4, 0 as ValIva5, 0 as ValIva6, " +
                "0 as Desconto1, 0 as Desconto2, 0 as Desconto3, 0 as Desconto4, 0 as Desconto5, 0 as Desconto6, " +
                "0 as Valor , 0 as Iva, 0 as Desconto, 0 as TotalDoc,0 as ValorIRS,0 as DescontoFinanceiro, " +
                "NotaCertificacao, " +
               "TabTipoMov.AfectaCaixa, '' as PagaComo, '' as PagaComoDesc" +
                ", MovObras.Produto as Produto, " +
               "MovObras.DescricaoProduto as ProdutoDesc, " +
                "MovObras.Quantidade as QuantNormal, '' as Unidade, " +
               "0 as PrecoAplicado, 0 as Preco, '' as GuiaRef, MovObras.TipoLancamento, " +
                "0 as TotDescPro, Produtos.IvaTaxaVenda as IvaTaxa , 0 as ValorIvaPro, 0 as ValorIliq, " +
               "Produtos.IvaTabVenda as IvaTabela,'' as Identifica, 0 as DescontoPer1, " +
               "0 as DescontoPer2, 0 as DescontoPer3, 0 as TotalLinha, " +
               "'' as TipoGuia, '' as NumGuia, " +
               "'' as DataGuia, MovObras.Observacoes as ObsLinha, " +
               "MovObras.Lote, IfNull(TabLotes.DataValidade,'') as DataValidade, " +
               "0 as OutImp, '' as OutrosImpLinha, " +
               "0 as OutImpTotSIva, IfNull(MovNotas.ATCUD,'') as ATCUD ");


        // Each Inner Join drops notes with no match: no MovObras line, no Clientes row, no
        // TabTipoMov row or a postal code missing from v_TabPostal means no rows at all. The Left
        // Outer Joins only leave their columns null.
        zSQL.append("From MovNotas " +

               "Inner Join MovObras " +
                " on MovObras.id = MovNotas.NumObra and MovObras.NumNota = MovNotas.NumNota " +

               "Inner Join v_TabPostal " +
               " on v_TabPostal.Codigo = Clientes.CodPost " +

               "Inner Join TabTipoMov " +
               " on TabTipoMov.Codigo = MovNotas.Tipo " +

               "Inner Join Clientes" +
               " on Clientes.Codigo = MovNotas.Cliente " +

               zJoinVendedor +

               "Left Outer Join Produtos " +
               " on Produtos.Codigo = MovObras.Produto "+

               "Left Outer Join TabMotivosIseIva as MotivoIse1 "+
               "on MotivoIse1.Codigo = MovNotas.TabIva1MotivoIse "+

               "Left Outer Join TabMotivosIseIva as MotivoIse2 "+
               "on MotivoIse2.Codigo = MovNotas.TabIva2MotivoIse "+

               "Left Outer Join TabMotivosIseIva as MotivoIse3 "+
               "on MotivoIse3.Codigo = MovNotas.TabIva3MotivoIse "+

               "Left Outer Join TabMotivosIseIva as MotivoIse4 "+
               "on MotivoIse4.Codigo = MovNotas.TabIva4MotivoIse "+

               "Left Outer Join TabMotivosIseIva as MotivoIse5 "+
               "on MotivoIse5.Codigo = MovNotas.TabIva5MotivoIse "+

               "Left Outer Join TabMotivosIseIva as MotivoIse6 "+
               "on MotivoIse6.Codigo = MovNotas.TabIva6MotivoIse "+

               "Left Outer Join ObrasServicos " +
               "on ObrasServicos.id=MovNotas.NumObra " +

               "Left Outer Join Clientes as CliTransp " +
               "on CliTransp.Codigo=ObrasServicos.ClienteTransp " +

               "Left Outer Join Armazens " +
               "on Armazens.Codigo=MovObras.Armazem " +

               "Left Outer Join TabLotes " +
               "on TabLotes.Produto = MovObras.Produto and TabLotes.Codigo = MovObras.Lote ");

        // substr(MovNotas.data,1,4) compares only the first four characters of the stored date
        // text, so the third parameter must be exactly those four characters.
        zSQL.append("Where MovNotas.Tipo=? and MovNotas.Numero=? and substr(MovNotas.data,1,4)=? " +
               "Order By MovObras.NumRegisto ");


        return zSQL.toString();
    }


}
