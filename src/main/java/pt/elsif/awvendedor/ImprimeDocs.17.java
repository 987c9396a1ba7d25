package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Formats documents for a Bluetooth printer through zprinter. The m_ fields, m_ctx and zprinter
 * must be set before a print method runs. Errors are kept as text in m_lastError.
 */
public class ImprimeDocs {
    private BluetoothPrinter zprinter;
    private String m_numnota="";
    private String m_numobra="";
    private String m_lastError="";
    String m_cliente="";
    String m_nomecliente="";
    String m_dataini="";
    String m_datafim="";

    Context m_ctx;

    // histórico por cliente
    private boolean ImprimeHistoricoProCli58mm()
    {
        // Returns true only when the query gave at least one row. With no cursor or no rows
        // nothing is printed and false is returned, while finally still closes the database.
        boolean brc=false;
        DB_Empresa db_Empresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        db_Empresa.open();
        try
        {
            new CTotalizador();
            Cursor cursor=getHistoricoProCliCursorSQL(db_Empresa);
            if(cursor==null)  return(false);
            if(cursor.moveToFirst())
            {
                brc=true;
                // The logo is printed only when DocCliRapidImpLogo is 1.
                if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1) PrintLogo();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                zprinter.SetBold(0);
                // A full-width separator line, with its length taken from the printer's column
                // count.
                zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Histórico de produtos por cliente ");zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.L("De " + Funcoes.string_gData(m_dataini) + " até " + Funcoes.string_gData(m_datafim));zprinter.NewLine();
                zprinter.L("Cliente :" + m_cliente);zprinter.NewLine();
                zprinter.L("Nome    :" + m_nomecliente);zprinter.NewLine();
                zprinter.L("Emissão a: [" + Funcoes.string_getCurrentDateTime() + "]");zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));zprinter.NewLine();
                // The header is two printed lines, matching the two lines each row prints: date,
                // type and number first, then the product description.
                zprinter.L("Data");zprinter.L("Tip",10);zprinter.L("Numero",14);zprinter.NewLine();
                zprinter.L("Produto");zprinter.NewLine();
                zprinter.R("Desc.",zprinter.getPrintCols());
                zprinter.R("Preço",zprinter.getPrintCols()-15);
                zprinter.L("Quant.");
                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
                brc=true;
                String afecta;
                do
                {
                    afecta="";
                    // An AfectaStk value of "S-" gets a leading minus on the quantity; every other
                    // value prints it unsigned.
                    if(FuncoesDB.cs(cursor,"AfectaStk").equals("S-")) afecta="-";
                    zprinter.NewLine(); zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(cursor,"Data"))); zprinter.L(FuncoesDB.cs(cursor,"Tipo"),10);zprinter.L(FuncoesDB.cs(cursor,"Numero"),14);zprinter.NewLine();
                    zprinter.L(FuncoesDB.cs(cursor,"Descricao"));zprinter.NewLine();

                    // These three right-aligned values end at the same columns as the Quant.,
                    // Preço and Desc. headings above (cols-24, cols-15, full width), so change
                    // both places together.
                    zprinter.R(afecta+Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("QuantNormal")),MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-24);
                    zprinter.R(Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("Preco")),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-15);
                    zprinter.R(Funcoes.DescontosToStringComMais(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),cursor.getDouble(cursor.getColumnIndex("DescontoPer3"))));
                }
                while(cursor.moveToNext());
                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
                zprinter.SetBold(1);
                zprinter.NewLine();
            }
            cursor.close();
            // The closing blank lines are only fed when rows were printed, so an empty history
            // prints nothing at all.
            if(brc==true)
            {
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();

            }
        }
        catch (Exception e) { e.printStackTrace(); m_lastError=e.getMessage(); }
        finally
        {
            // Runs on every exit, including the early return when the cursor is null.
            if(db_Empresa.Database().isOpen()) db_Empresa.close();
        }
        return(brc);
    }

    // imprime nota de serviço 80mm
    private boolean ImprimeNotaServico80mm()
    {
        String ATCUD="";
        String NumDocAT="";
        String Data="";
        String Observatacoes="";
        byte[] bImage=null;
        String sImage="";

        DB_Empresa db_Empresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        db_Empresa.open();
        try
        {
            // anexar obras
            MainMod.Attach_Obras(m_ctx,db_Empresa);
            ObraServicos cObraServicos = new ObraServicos();
            DB_Obras db_Obras = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
            db_Obras.open();
            MainMod.Attach_Empresa(m_ctx, db_Obras);

            // obter assinatura digital
            Cursor cursor = db_Obras.Database().rawQuery("SELECT NumDocAT, ATCUD,Assinatura,Data,Observacoes from MovNotas WHERE NumNota=? ", new String[]{m_numnota});
            // Only the first MovNotas row for this note is read. Without a row, the AT fields,
            // date and notes stay empty and bImage stays null.
            if(cursor!=null)
            {
                if (cursor.moveToFirst())
                {
                    ATCUD=cursor.getString(cursor.getColumnIndex("ATCUD"));
                    NumDocAT=cursor.getString(cursor.getColumnIndex("NumDocAT"));
                    sImage=cursor.getString(cursor.getColumnIndex("Assinatura"));
                    // Flag 0 is Base64.DEFAULT.
                    bImage= Base64.decode(sImage,0);
                    Data=cursor.getString(cursor.getColumnIndex("Data"));
                    Observatacoes=cursor.getString(cursor.getColumnIndex("Observacoes"));
                }
                cursor.close();
            }
            // carregar obra
            cObraServicos.LoadDBObra(m_ctx,m_numobra);

            // carregar técnico
            CTabVendedor cTabVendedor=new CTabVendedor();
            cTabVendedor.LoadDB(m_ctx,MainMod.config_ExportVendedores.Vendedor);

            // carregar máquina
            CTabMaquinas cTabMaquinas=new CTabMaquinas();
            cTabMaquinas.LoadMaquina(m_ctx,cObraServicos.Maquina);

            db_Obras.close();

            // imprime logo
            if( MainMod.config_UtilConfGeral.AWvendedor_NSLogo!=null && MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length!=0)
            {
                try
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(MainMod.config_UtilConfGeral.AWvendedor_NSLogo, 0, MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length);
                    bitmap=Funcoes.bitmap_getResizedBitmap(bitmap,240);
                    zprinter.PrintImage(bitmap,0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                zprinter.SetBold(0);
                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
                zprinter.NewLine();
                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
                zprinter.NewLine();
                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
                zprinter.NewLine();
                if(MainMod.config_Armazem.Linha5.trim().length()>0)
                {
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
                    zprinter.NewLine();
                }
                if(MainMod.config_Armazem.Linha6.trim().length()>0)
                {
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
                    zprinter.NewLine();
                }
                if(MainMod.config_Armazem.Linha7.trim().length()>0)
                {
                    zprinter.L(MainMod.config_Armazem.Linha7);
                    zprinter.NewLine();
                }


                zprinter.SetBold(1);

            }

            // imprimir dados do cliente
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
            // The client code is printed only when it is at most 10 characters long.
            if(cObraServicos.Cliente.length()<=10)
            {
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Código:");zprinter.L(cObraServicos.Cliente,11);
            }
            zprinter.NewLine();
            zprinter.SetBold(1);
            zprinter.L("Cliente:");zprinter.L(cObraServicos.DesCliente,11);
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.L("Contrib.:");zprinter.L(GetContribImpDocCliRapid(cObraServicos.ContribCli),11);

            zprinter.NewLine();
            zprinter.L("Morada:");zprinter.L(cObraServicos.MoradaCli,11);
            zprinter.NewLine();
            zprinter.L(cObraServicos.LocalidadeCli,11);
            // A postal code of "0000000000" means none is set, and the postal line is left out.
            if (!cObraServicos.CodPostalCli.equals("0000000000"))
            {
                zprinter.NewLine();
                zprinter.L(cObraServicos.CodPostalCli+" "+cObraServicos.CodPostalDescCli,11);
            }
            zprinter.NewLine();
            zprinter.L("Zona:");zprinter.L(cObraServicos.ZDesc,11);
            zprinter.NewLine();
            zprinter.L("Obra:");zprinter.L(cObraServicos.Descricao,11);
            zprinter.NewLine();

            zprinter.NewLine();
            zprinter.L("Máquina:");
            String sModeloDescricao="";
            // A machine code longer than 12 characters after trimming is printed as "S/COD"
            // followed by the description.
            if (cTabMaquinas.Codigo.trim().length()>12) sModeloDescricao="S/COD - "+cTabMaquinas.Descricao;
            else sModeloDescricao=cTabMaquinas.Codigo+" - "+cTabMaquinas.Descricao;
            zprinter.L(sModeloDescricao,11);
            zprinter.NewLine();
            zprinter.L("Modelo:");zprinter.L(cTabMaquinas.Modelo,11);
            zprinter.NewLine();
            zprinter.L("Nº Série:");zprinter.L(cTabMaquinas.Motor,11);
            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
            zprinter.NewLine();

            // imprimir serviço
            zprinter.SetBold(1);
            zprinter.L("Nota de Serviço N. "+m_numnota);zprinter.SetBold(0);
            if(cObraServicos.NumRequisicao.trim().length()>0){zprinter.NewLine();zprinter.L("N.Req.:");zprinter.L(cObraServicos.NumRequisicao,11);}
            zprinter.NewLine();zprinter.L("Técnico:");zprinter.L(cTabVendedor.Descricao,11);
            zprinter.NewLine();
            zprinter.L("Data:");zprinter.L(Funcoes.string_gData(Data),11);
            zprinter.NewLine();
            if(Observatacoes.trim().length()>0)
            {
                zprinter.L("Observacoes:");zprinter.NewLine();
                zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observatacoes),false);
                zprinter.NewLine();
            }

            // ações e materiais da nota
            Cursor cursorCons=null;
            Cursor cursorObras=null;
            int NumAcoes=0;
            int NumMateriais=0;
            // Both queries select rows of this work (id) that belong to this note. ifnull makes a
            // NULL NumNota compare as an empty string.
            cursorCons=db_Obras.Database().rawQuery("Select * from MovAcoes Where id=? and ifnull(NumNota,'')=? ", new String[]{m_numobra,m_numnota});
            cursorObras=db_Obras.Database().rawQuery("Select * from MovObras Where id=? and ifnull(NumNota,'')=? ", new String[]{m_numobra,m_numnota});
            // The row counts decide whether each section and its header print at all. The cursors
            // start before the first row, so the moveToNext loops below visit every row.
            NumAcoes=cursorCons.getCount();
            NumMateriais=cursorObras.getCount();

            String Produto="";
            String DescricaoProduto="";
            double Quantidade=0;
            String TipoLancamento="";


            if(NumMateriais>0)
            {
                zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.C("PRODUTOS/MATERIAL");zprinter.NewLine();
                zprinter.L("Código");zprinter.R("Quantidade");
                zprinter.NewLine();
                zprinter.L("Descricao");zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
                zprinter.SetBold(0);
                zprinter.NewLine();

                if(cursorObras!=null)
                {
                    while (cursorObras.moveToNext())
                    {
                        Produto=cursorObras.getString(cursorObras.getColumnIndex("Produto"));
                        DescricaoProduto=cursorObras.getString(cursorObras.getColumnIndex("DescricaoProduto"));
                        Quantidade=cursorObras.getDouble(cursorObras.getColumnIndex("Quantidade"));
                        TipoLancamento=cursorObras.getString(cursorObras.getColumnIndex("TipoLancamento"));

                        // Rows of type "D" print with a negative quantity.
                        if(TipoLancamento.equals("D")==true) Quantidade=Quantidade*-1;

                        zprinter.L(Produto);
                        zprinter.R(Funcoes.string_FDNum(Quantidade,MainMod.config_ParamGeral.CasaDecQuant));
                        zprinter.NewLine();
                        zprinter.L(DescricaoProduto);
                        zprinter.NewLine();
                    }
                    cursorObras.close();
                }
            }

            if(NumAcoes>0)
            {
                zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.C("MÃO DE OBRA");
                zprinter.NewLine();
                // Column positions here must match the row output below: start at 0, end at 10,
                // hours ending at cols-10, distance at full width.
                zprinter.L("Inicio",0);zprinter.L("Fim",10);
                zprinter.R("T.Horas",zprinter.getPrintCols()-10);zprinter.R("Desloc.",zprinter.getPrintCols());zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
                zprinter.SetBold(0);
                zprinter.NewLine();

                double HorasTotal = 0.00;
                double KmTotal = 0.00;
                String HoraIni = "";
                String HoraFim = "";

                if(cursorCons!=null)
                {
                    while (cursorCons.moveToNext())
                    {

                        HoraIni = cursorCons.getString(cursorCons.getColumnIndex("HoraIni"));
                        HoraFim = cursorCons.getString(cursorCons.getColumnIndex("HoraFim"));
                        KmTotal = cursorCons.getDouble(cursorCons.getColumnIndex("KMTotal"));

                        HorasTotal = cursorCons.getDouble(cursorCons.getColumnIndex("HorasTotal"));
                        zprinter.L(HoraIni, 0);
                        zprinter.L(HoraFim, 10);
                        zprinter.R(Funcoes.string_FDNum(HorasTotal, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10);
                        // Zero distance leaves the Desloc. column blank.
                        if(KmTotal>0) zprinter.R(Funcoes.string_FDNum(KmTotal, 0) + " Km", zprinter.getPrintCols());
                        zprinter.NewLine();
                    }
                    cursorCons.close();
                }
            }
            zprinter.NewLine();
            zprinter.L("O Cliente",0);zprinter.NewLine();

            // imprime assinatura do cliente
            try
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bImage, 0, bImage.length);
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inSampleSize=4;
                bitmap=Funcoes.bitmap_getResizedBitmap(bitmap,240);
                zprinter.PrintImage(bitmap,0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            m_lastError=e.getMessage();
            return(true);
        }
        finally
        {
            if(db_Empresa.Database().isOpen()) db_Empresa.close();
        }
        return(true);

    }
}
