package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

    public interface onImprimiuListener {
        void onImprimiu(String text);
    }

    private onImprimiuListener onImprimiu = null;
    private String m_numnota = "";
    private String m_numobra = "";

    /**
     * Besides the codes listed on this field, the entry points also set FOB, TESTEQRCODE,
     * TESTEIMAGEM, EXT, DIA, HISTPROCLI, ATR, EXISTE and PRESTCONT. Each entry point overwrites
     * only the fields it uses, so the other fields keep values from earlier calls on this
     * instance.
     */
    private String m_modelodoc_R_F_E = ""; // Tipo do documento que se deseja imprimir.
                                           // R-Recibo, F-Fatura, E-Encomenda, NS-Nota de Servico
    private int m_via;
    private String m_tipo;
    private String m_numero;
    private String m_ano;
    private String m_fs_rec_tipo;
    private String m_fs_rec_numero;
    private String m_fs_rec_ano;

    /**
     * Static, so every instance shares the address read by the most recently built ImprimeDocs.
     */
    public static String m_printeraddr = "";
    private BluetoothPrinter zprinter = null;
    private String m_lastError = "";
    private ProgressDialog pgPrint;

    String m_cliente="";
    String m_nomecliente="";
    String m_vendedor="";
    String m_dataini="";
    String m_datafim="";
    String m_grupo="";
    String m_familia="";
    String m_subfamilia="";
    String m_ordenacao="";
    String m_produto="";
    String m_relatrib="";
    boolean m_impsalper=false;
    String m_sqlexcvendpront="";

    int m_portes=0;
    int m_servicos=0;

    ImprimeDocs thisInstance = this;
    Context m_ctx;

    CPrestacaoContas m_cpc;

    /**
     * The printer is created here, so zprinter is set before any InitImpressao can reach
     * onPostExecute. pgPrint belongs to the caller; this class shows and dismisses it.
     */
    public ImprimeDocs(Context ctx, ProgressDialog progressDialogImprimir) {
        m_ctx = ctx;
        // An unset "zprinter" setting leaves the address as an empty string.
        m_printeraddr = SaveSettings.getStringSetting(ctx,"zprinter", "");
        pgPrint=progressDialogImprimir;
        SetZPrinter();
    }
    public void setOnImprimiuListener(onImprimiuListener listener) {this.onImprimiu = listener;}

    /**
     * The background step only posts the wait message. InitPrinter runs in onPostExecute, on the
     * UI thread, after the dialog is shown. The printer-ready listener set in SetZPrinter takes
     * over from there. An AsyncTask runs only once, so every print starts a new instance.
     */
    private class InitImpressao extends AsyncTask<Void, String, Void> {
        @Override
        protected void onPreExecute() {
            pgPrint.show();
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(String... values) {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }
        @Override
        protected Void doInBackground(Void... params) {
            publishProgress("Aguarde por Favor!");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            zprinter.InitPrinter();
        }
    }

    // Fatura
    public void ImprimeFaturacao(String tipo,String numero,String ano, int via, String fatura_tipo, String fatura_numero, String fatura_ano) {
        m_modelodoc_R_F_E="F";
        m_tipo=tipo;
        m_numero=numero;
        m_ano=ano;
        m_via=via;
        m_fs_rec_tipo=fatura_tipo;
        m_fs_rec_numero=fatura_numero;
        m_fs_rec_ano=fatura_ano;
        if(!FuncoesWEuroGest.QRCode_Check(m_ctx ,m_tipo,m_numero,m_ano,false)) {
            Alert al = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            al.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }
        // Via 1 prints straight away. Any other value asks the user to choose between Original (1)
        // and 2ª Via (0), with the passed via preselected.
        if(via==1) {
            new InitImpressao().execute();
        }
        else {
            Alert alert=new Alert(m_ctx);
            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ª Via;",String.valueOf(via));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int RetCode, String RetValue1, String RetValue2, String RetValue3) {
                    // On Continuar, m_via is replaced by the choice read from RetValue1. On
                    // Cancelar, the progress dialog is closed and nothing prints.
                    if(RetCode==1) {
                        m_via = Funcoes.int_dr(RetValue1);
                        new InitImpressao().execute();
                    } else {
                        pgPrint.dismiss();
                    }
                }
            });
        }
    }

    // Folha de Obra
    public void ImprimeFolhaObra(String tipo,String numero,String ano, int via) {
        m_modelodoc_R_F_E="FOB";
        m_tipo=tipo;
        m_numero=numero;
        m_ano=ano;
        m_via=via;
        // Unlike the other document types, this QR-Code check takes an extra true argument.
        if(!FuncoesWEuroGest.QRCode_Check(m_ctx ,m_tipo,m_numero,m_ano,false,true)) {
            Alert al = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            al.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }
        if(via==1) {
            new InitImpressao().execute();
        }
        else {
            Alert alert=new Alert(m_ctx);
            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ª Via;",String.valueOf(via));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int RetCode, String RetValue1, String RetValue2, String RetValue3) {
                    if(RetCode==1) {
                        m_via = Funcoes.int_dr(RetValue1);
                        new InitImpressao().execute();
                    } else {
                        pgPrint.dismiss();
                    }
                }
            });
        }
    }

    public void ImprimirTesteQRCode() {
        m_modelodoc_R_F_E="TESTEQRCODE";
        new InitImpressao().execute();
    }
    public void ImprimirTesteImagem() {
        m_modelodoc_R_F_E="TESTEIMAGEM";
        new InitImpressao().execute();
    }

    // Encomenda
    public void ImprimeEncomenda(String tipo,String numero,String ano, int via) {
        m_modelodoc_R_F_E="E";
        m_tipo=tipo;
        m_numero=numero;
        m_ano=ano;
        m_via=via;
        if(!FuncoesWEuroGest.QRCode_Check(m_ctx ,m_tipo,m_numero,m_ano,false)) {
            Alert al = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            al.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }
        if(via==1) {
            new InitImpressao().execute();
        }
        else {
            Alert alert=new Alert(m_ctx);
            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ª Via;",String.valueOf(via));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int RetCode, String RetValue1, String RetValue2, String RetValue3) {
                    if(RetCode==1) {
                        m_via = Funcoes.int_dr(RetValue1);
                        new InitImpressao().execute();
                    } else {
                        pgPrint.dismiss();
                    }
                }
            });
        }
    }

    // Recibo
    public void ImprimeRecibo(String tipo,String numero,String ano, int via) {
        m_modelodoc_R_F_E="R";
        m_tipo=tipo;
        m_numero=numero;
        m_ano=ano;
        m_via=via;

        if(!FuncoesWEuroGest.QRCode_Check(m_ctx ,m_tipo,m_numero,m_ano,false)) {
            pgPrint.dismiss();
            Alert al = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            al.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }
        if(m_via==1) {
            new InitImpressao().execute();
        }
        else {
            Alert alert=new Alert(m_ctx);
            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ª Via;",String.valueOf(m_via));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int RetCode, String RetValue1, String RetValue2, String RetValue3) {
                    if(RetCode==1) {
                        m_via = Funcoes.int_dr(RetValue1);
                        new InitImpressao().execute();
                    } else {
                        pgPrint.dismiss();
                    }
                }
            });
        }
    }
    public void ImprimeExtrato(String cliente, String vendedor, String dataini, String datafim, boolean impsaldoper, String excvendasprontas) {
        m_modelodoc_R_F_E="EXT";
        m_cliente=cliente;
        m_vendedor=vendedor;
        m_dataini=dataini;
        m_datafim=datafim;
        m_impsalper=impsaldoper;
        m_sqlexcvendpront=excvendasprontas;
        new InitImpressao().execute();
    }
    public void ImprimeDiario(String dataini, String datafim, String tipo) {
        m_modelodoc_R_F_E="DIA";
        m_dataini = dataini;
        m_datafim = datafim;
        m_tipo=tipo;
        new InitImpressao().execute();
    }
    public void ImprimeHistoricoProCli(String dataini, String datafim,String cliid,String clinome,String artid) {
        m_modelodoc_R_F_E="HISTPROCLI";
        m_dataini = dataini;
        m_datafim = datafim;
        m_produto = artid;
        m_cliente = cliid;
        m_nomecliente = clinome;
        new InitImpressao().execute();
    }
    public void ImprimeRelAtrib() {
        m_modelodoc_R_F_E="ATR";
        new InitImpressao().execute();
    }
    /**
     * The date given as dataini is stored in m_datafim, and armazem is not stored.
     */
    public void ImprimeExistencias(String dataini, String artid, String grupo, String familia, String subfamilia, String armazem, String ordenacao, int clicgravaportes, int clicgravaservicos) {
        m_modelodoc_R_F_E="EXISTE";
        m_produto = artid;
        m_datafim = dataini;
        m_grupo=grupo;
        m_familia=familia;
        m_subfamilia=subfamilia;
        m_ordenacao=ordenacao;
        m_portes=clicgravaportes;
        m_servicos=clicgravaservicos;
        new InitImpressao().execute();
    }
    /**
     * The report data is prepared first by CPrestacaoContas. Printing starts only when it reports
     * true. On false, nothing is started from here.
     */
    public void ImprimePrestacaoContas(String datainicio, String datafim, String grupo, String familia, String subfamilia) {
        m_modelodoc_R_F_E="PRESTCONT";
        m_dataini=datainicio;
        m_datafim=datafim;
        m_grupo=grupo;
        m_familia=familia;
        m_subfamilia=subfamilia;
        m_cpc=new CPrestacaoContas(m_ctx, m_dataini, m_datafim, m_grupo, m_familia, m_subfamilia);
        m_cpc.setonPrestacaoContasListener(new CPrestacaoContas.onPrestacaoContasListener() {
            @Override
            public void onPrestacaoContasFinished(boolean result) {
                if(result) {
                    new InitImpressao().execute();
                }
            }
        });
        m_cpc.execute();
    }
    /**
     * Service notes skip the QR-Code check. tipo, numero and ano are cleared so values from an
     * earlier document do not carry over.
     */
    public void ImprimeNotaServico(String numobra, String numnota, int via) {
        m_modelodoc_R_F_E="NS";
        m_tipo="";
        m_numero="";
        m_ano="";
        m_numnota=numnota;
        m_numobra=numobra;
        m_via=via;
        if(m_via==1)
            new InitImpressao().execute();
        else {
            Alert alert = new Alert(m_ctx);
            alert.ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(m_via));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int RetCode, String RetValue1, String RetValue2, String RetValue3) {
                    if (RetCode == 1) {
                        m_via = Funcoes.int_dr(RetValue1);
                        new InitImpressao().execute();
                    } else {
                        pgPrint.dismiss();
                    }
                }
            });
        }
    }
 
    /**
     * The ready callback drives the real print: success starts ImprimeClass. Failure closes the
     * dialog, shows the printer's last error in a toast and notifies the listener with a fixed
     * failure text.
     */
    private void SetZPrinter() {
            zprinter=null;
            zprinter = new BluetoothPrinter(this.m_ctx,MainMod.config_PrinterModel,m_printeraddr);
            zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
                @Override
                public void onPrinterReady(boolean preparado, int erro, String mensagem) {
                    if(preparado) {
                        new ImprimeClass().execute();
                    }
                    else {
                        pgPrint.dismiss();
                        Toast.makeText(m_ctx, "Não foi possível inicializar a impressora\n" + zprinter.getLastErrorMessage(), Toast.LENGTH_LONG).show();
                        // thisInstance reaches the outer object from inside the anonymous
                        // listener.
                        if(thisInstance.onImprimiu!=null) thisInstance.onImprimiu.onImprimiu("Falha ao inicializar a impressora");
                    }
                }
            });
    }
    private void PrintLogo() {
        try {
            zprinter.getPaperWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Always returns true. EndPrinterTask is called once all content is queued.
     */
    private boolean ImprimeTesteQRCode() {
        boolean rbool=true;
        zprinter.L("Conteúdo representado pelo QR-Code");
        zprinter.NewLine();
        zprinter.NewLine();
        int imodelo = zprinter.getPrinterModel();
        // Na Sunmi V2 usa-se um QR-Code com texto mais curto.
        if(imodelo !=BluetoothPrinter.modSunmiV2) {
            zprinter.LMultiLine(MainMod.String_Teste_QRCode,false);
            zprinter.printQRCode(MainMod.String_Teste_QRCode, 57, "ATCUD 1234567");
        } else {
            zprinter.LMultiLine(MainMod.String_Teste_QRCode_small,false);
            zprinter.printQRCode(MainMod.String_Teste_QRCode_small, 37, "ATCUD 1234567");
        }
        zprinter.EndPrinterTask();
        return rbool;
    }
    /**
     * Decodes the bundled testes_256 drawable and prints it, then ends the printer task. Always
     * returns true.
     */
    private boolean ImprimeTesteImagem() {
        zprinter.L("Teste de impressão de uma imagem");
        zprinter.NewLine();
        zprinter.NewLine();
        Bitmap cimg=BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.testes_256);
        zprinter.PrintImage(cimg, 0);

        zprinter.EndPrinterTask();
        return true;
    }

    /**
     * Binds three parameters in order: Tipo, Numero, Ano. Each row is one product line, ordered by
     * MovProduto.NumRegisto. The document header columns repeat on every row.
     */
    private String getFaturaSQL() {
        // The inner joins to v_TabPostal, TabTipoMov and Clientes mean a document with no matching
        // postal code, movement type or client returns no rows. The IfNull wrappers turn missing
        // left-joined values into '' or 0 rather than null.
        String SQL="Select IfNull(MovCliente.ATCUD,'') as ATCUD," +
                "  ifnull(MovCliente.QRCode,'') as QRCode," +
                " ifnull(MovCliente.NumDocAT,'') as NumDocAT," +
                " MovCliente.NumRegisto, MovCliente.DataSys, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, TabTipoMov.GuiaTransp, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Entregou, MovCliente.Matricula, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovCliente.Numero, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, MovCliente.TabIva1, MovCliente.TabIva2, MovCliente.TabIva3, MovCliente.TabIva4, MovCliente.TabIva5, MovCliente.TabIva6, IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Afecta,MovCliente.Observa, MovCliente.ATDoccodeID," +
                " MovCliente.Expedicao, IfNull(TabExpedicoes.Descricao,'') as ExpedicaoDesc," +
                "TabTipoMov.IvaCaixa, Clientes.Diversos, " +
                " DadosTransporte.Carga_Morada, DadosTransporte.Carga_CodPostal, DadosTransporte.Carga_Localidade, DadosTransporte.Data_Inicio, DadosTransporte.Hora_Inicio, DadosTransporte.Descarga_Morada, DadosTransporte.Descarga_CodPostal, DadosTransporte.Descarga_Localidade, DadosTransporte.Data_Fim, DadosTransporte.Hora_Fim," +
                " IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse,"+
                " MovCliente.TaxIva1, MovCliente.TaxIva2, MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6, MovCliente.Valor1, MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6, MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5, MovCliente.ValIva6, MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4, MovCliente.Desconto5, MovCliente.Desconto6, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc,MovCliente.ValorIRS,MovCliente.DescontoFinanceiro, NotaCertificacao, TabTipoMov.AfectaCaixa, MovCliente.PagaComo, IfNull(PagaComo.Descricao,'') as PagaComoDesc," +
                " MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.PrecoAplicado, MovProduto.Preco, IfNull(MovProduto.GuiaRef,'') as GuiaRef, MovProduto.ObsLinha, MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa, MovProduto.ValorIva as ValorIvaPro, MovProduto.ValorIliq, MovProduto.IvaTabela,MovProduto.Identifica, MovProduto.Lote, MovProduto.DataValidade, " +
                " MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer3, " +
                " IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha," +
                " MovProduto.Unidade, " +
                " IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovCliente.Tipo and IMTerc.Numero = MovCliente.Numero and IMTerc.Ano = MovCliente.Ano ),0) as OutImpTotSIva" +
                " From MovCliente Inner Join MovProduto  on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data)" +
                " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal" +
                " Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo" +
                " Inner Join Clientes on Clientes.Codigo = MovCliente.Codigo " +
                " Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor" +
                " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo" +
                " Left Outer Join TabExpedicoes on TabExpedicoes.Codigo = MovCliente.Expedicao" +
                " Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovCliente.Tipo and DadosTransporte.Numero = MovCliente.Numero and DadosTransporte.Ano = MovCliente.Ano" +
                " Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse" +
                " Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse" +
                " Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse" +
                " Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse" +
                " Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse" +
                " Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse" +
                " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovProduto.Tipo and ImpDocImpostosMovProduto.Numero = MovProduto.Numero and ImpDocImpostosMovProduto.Ano = MovProduto.Ano and ImpDocImpostosMovProduto.Identifica = MovProduto.Identifica" +
                " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano " +
                " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=? " +
                " Order By MovProduto.NumRegisto";
	return SQL;
    }
}
