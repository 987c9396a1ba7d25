/*
 * Holds one record from the ObrasServicos table. Two loaders query the works database and copy the
 * matching row into this object through Funcoes.void_LoadCursor2Class. LoadDBObra also joins
 * client, postal-code and zone data. LoadDBObra_T reads only the table and rewrites Extra through
 * ConvLista. VerProdutonoOrcamento uses the loaded NumeroDoc, AnoDoc and Codigo to compare a
 * product against the work's quote, and it may ask the user through an alert before letting the
 * caller continue.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class ObraServicos implements Serializable
{
    private static final long serialVersionUID = -211605637404833151L;
    public String Codigo = "";
    public String id="";
    String NumObra = "";
    String Descricao = "";
    String Cliente = "";
    String DesCliente = "";
    String ContribCli = "";
    String DefereCli = "";
    String LocalidadeCli = "";
    String CodPostalCli = "";
    String CodPostalDescCli = "";
    String DataInicio = "";
    String HoraInicio = "";
    String DataFim = "";
    String DataPrevista = "";
    String HoraPrevista = "";
    String Observa = "";
    double Orcamentado = 0;
    double Revisao = 0;
    String Tipo = "";
    String Numero = "";
    String Cambio = "";
    int ConfPassa = 0;
    double Material = 0;
    double Servico = 0;
    String Maquina = "";
    String MaquinaAno = "";
    String MaquinaDescricao = "";
    String MaquinaMotor = "";
    String TipoObra = "";
    String TipoLista = "";
    String DataLista = "";
    String NumeroLista = "";
    double ValorDebitado = 0;
    double UnidadeFase = 0;
    String Vendedor = "";
    String NumeroDocOrcamento = "";
    String AnoDocOrcamento = "";
    String Matricula = "";
    String LocalCarga = "";
    String LocalCargaDataHora = "";
    String LocalDescarga = "";
    String LocalDescargaDataHora = "";
    String Serie = "";
    int CriadaPeloRP = 0;
    String ObraTotalmenteExecutada = "";
    String PasswordRP = "";
    String Proprietario = "";
    String TipoPrevisto = "";
    String ContaRazaoAnalitica = "";
    String CCusto = "";
    double Franquia = 0;
    String FranquiaTipo = "";
    String FranquiaNumero = "";
    String FranquiaData = "";
    String PocSnc = "";
    int AguardarRequisicao = 0;
    String FacPeloOrcamento = "";
    String LocalCarga_DEV = "";
    String LocalCargaDataHora_DEV = "";
    String LocalDescarga_DEV = "";
    String LocalDescargaDataHora_DEV = "";
    String ClienteTransp = "";
    String UtilizadorCriacao = "";
    String Notas = "";
    String DataSys = "";
    String NumRequisicao = "";
    String NumContrato = "";
    int ProntaFAC = 0;
    String Extra = "";
    String Avisos = "";
    String RelatorioFinal = "";
    String Responsavel = "";
    String Estado = "";
    int AguardarMaterial = 0;
    String Zona="";
    String Utilizadores="";
    public String NumeroDoc = "";
    public String AnoDoc = "";
    public String NomeVendedor = "";
    public String Observacoes = "";
    public String MoradaCli = "";

    /**
     * Filled from the zone alias in LoadDBObra. ifnull makes it an empty string when the work has
     * no matching zone.
     */
    public String ZDesc = "";

    /**
     * Shared between VerProdutonoOrcamento and its alert callback, and the callback can change it
     * after the method has returned.
     */
    boolean ret=true;

    /**
     * Stores the converted list in Extra; ConvLista describes the format.
     */
    public void PrepLista(String lista2load)
    {
        Extra = ConvLista(lista2load);

    }

    /**
     * Reads NumeroDoc, AnoDoc and Codigo from this instance, so a record must be loaded first. It
     * returns true at once when the quote line has CtrlQty 0 or does not exist. When it asks about
     * a product missing from the quote it returns false, and Continuar then runs continuar.
     */
    public boolean VerProdutonoOrcamento(Context ctx, String Produto, double QTY, String Tipo, final Runnable continuar)
    {

        ret = true;
        double tot_QTY_Orc = 0;
        double tot_Qty_MovObras_S = 0;
        double tot_Qty_MovObras_D = 0;
        int CtrlQty = 0;

        // The connection is closed after the CtrlQty lookup and reopened for the totals only when
        // that lookup finds a non-zero CtrlQty.
        DB_Obras db_res = new DB_Obras(ctx, MainMod.DB_ObrasName);
        db_res.open();
        String SQL = "Select CtrlQty from MovOrcamentoProdutos where Produto=? and NumeroDoc=? and AnoDoc=?";
        Cursor c2 = db_res.Database().rawQuery(SQL, new String[]{Produto,NumeroDoc,AnoDoc});

        if(c2 != null)
        {
            if(c2.moveToFirst())
            {
                CtrlQty = c2.getInt(c2.getColumnIndex("CtrlQty"));
            }
            c2.close();
        }
        db_res.close();

        if(CtrlQty == 0)//Se não tiver que verificar a quantidade sai da função
        {
            return ret;
        }

        db_res.open();
        // Reached only after a quote line with non-zero CtrlQty was found for this product and
        // document.
        SQL = "Select Sum(Quantidade) as Tot_QTY_Orc from MovOrcamentoProdutos Where Produto=? and NumeroDoc=? and AnoDoc=? ";
        c2 = db_res.Database().rawQuery(SQL, new String[]{Produto,NumeroDoc,AnoDoc});

        if(c2 != null)
        {
            if(c2.moveToFirst())
            {
                tot_QTY_Orc = c2.getDouble(c2.getColumnIndex("Tot_QTY_Orc"));

                // Totals this work's movements of the product with launch type 'S'. The next query
                // does the same for type 'D'.
                SQL = "Select Sum(Quantidade) as Tot_Qty from MovObras  where Obra=? and Produto =? and TipoLancamento='S' ";
                Cursor c3 = db_res.Database().rawQuery(SQL, new String[]{Codigo,Produto});

                if(c3 != null)
                {
                    if(c3.moveToFirst())
                    {
                        tot_Qty_MovObras_S = c3.getDouble(c3.getColumnIndex("Tot_Qty"));
                    }
                    c3.close();
                }

                SQL = "Select Sum(Quantidade) as Tot_Qty from MovObras  where Obra=? and Produto =? and TipoLancamento='D' ";
                Cursor c4 = db_res.Database().rawQuery(SQL, new String[]{Codigo,Produto});

                if(c4 != null)
                {
                    if(c4.moveToFirst())
                    {
                        tot_Qty_MovObras_D = c4.getDouble(c4.getColumnIndex("Tot_Qty"));
                    }
                    c4.close();
                }

                if (Tipo.equals("S"))
                {
                }


            }
            c2.close();
        }



        db_res.close();

        // Only a total of 0 raises the alert. Button 1 (Continuar) sets ret to true and runs
        // continuar; any other button sets it to false.
        if(tot_QTY_Orc==0)
        {
            ret=false;
            Alert InfoAlert = new Alert(ctx);
            InfoAlert.Show2ButtonAlert("Orçamento","Este Produto não se encontra no Orçamento!","Continuar","Cancelar").show();
            InfoAlert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
                @Override
                public void RetAlertWithTag(Context ctx, int Botao, String RetString1, String RetString2, String RetString3, Object Tag) {

                    if (Botao==1)
                    {
                        ret=true;
                        continuar.run();
                    }else {
                        ret=false;
                    }

                }
            });
        }

        // Returns false while the alert is open, so the user's choice reaches the caller only
        // through continuar.
        return ret;
    }

    /**
     * Reads only the ObrasServicos columns for the given id. If no row matches, every field keeps
     * its current value.
     */
    public void LoadDBObra_T(Context ctx, String idObra)
    {
        DB_Obras db_res = new DB_Obras(ctx, MainMod.DB_ObrasName);
        db_res.open();
        String SQL = "Select ObrasServicos.* from ObrasServicos "
                + "Where ObrasServicos.id=?";
        Cursor c3 = db_res.Database().rawQuery(SQL, new String[]{idObra});

        if (c3 != null) {
            if (c3.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, c3);

                // The row's Extra value is rewritten into the quoted list format before it is
                // kept.
                PrepLista(c3.getString(c3.getColumnIndex("Extra")));

            }

            c3.close();
        }

        // Replaces a null ClienteTransp from the row copy with an empty string.
        if(this.ClienteTransp==null) { this.ClienteTransp = ""; }

        db_res.close();

    }

    /**
     * Loads the record together with client, postal and zone details. Because of the inner joins,
     * a work whose client or client postal code has no match yields no row, and all fields stay
     * unchanged. The column aliases give the joined values the names of this class's fields.
     */
    public void LoadDBObra(Context ctx, String idObra) {
        DB_Obras db_res = new DB_Obras(ctx, MainMod.DB_ObrasName);
        db_res.open();

        // Runs on this open connection before the joined query.
        MainMod.Attach_Empresa(ctx,db_res);

        String SQL = "Select ObrasServicos.*,ifnull(TabZonas.Descricao,'') as ZDesc, Clientes.Morada as MoradaCli, Clientes.Descricao as NomeCli, Clientes.Contribuinte as ContribCli, Clientes.Deferencia as DefereCli, Clientes.CodPost as CodPostalCli, v_TabPostal.Descricao as CodPostalDescCli,Clientes.Local as LocalidadeCli  from ObrasServicos  " +
                "inner Join Clientes on Clientes.Codigo=ObrasServicos.Cliente " +
                " Inner Join v_TabPostal  on v_TabPostal.Codigo = Clientes.CodPost Left Outer Join TabZonas on TabZonas.Codigo=ObrasServicos.Zona "
                + " Where ObrasServicos.id=? ";
        Cursor c3 = db_res.Database().rawQuery(SQL, new String[]{idObra});

        if (c3 != null) {
            if (c3.moveToFirst()) {

                Funcoes.void_LoadCursor2Class(this,c3);

            }

            c3.close();
        }
        db_res.close();
    }

    /**
     * The input passes first through Funcoes.object_isNulo with an empty-string default. Output
     * starts with a quote and a semicolon, then adds item, quote, item, semicolon for each
     * non-empty item. Example: "4;4;" gives "';4'4;4'4;", and an empty list gives "';".
     */
    private String ConvLista(String lista)//4;4;
    {
        //4;4;
        String lista_ant = Funcoes.object_isNulo(lista,"").toString();

        StringBuilder ret = new StringBuilder();

        ret.append("';");

        String[] list = lista_ant.split(";");

        for(String item : list)
        {
            if(item.length()>0)
            {
                ret.append(item);
                ret.append("'");
                ret.append(item);
                ret.append(";");
            }
        }

        return ret.toString();
    }

}
