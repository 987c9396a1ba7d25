package pt.elsif.awvendedor;

import static pt.elsif.awvendedor.Funcoes.string_Extenso;
import static pt.elsif.awvendedor.Funcoes.string_FDNum;
import static pt.elsif.awvendedor.Funcoes.string_TiraAcentos;
import static pt.elsif.awvendedor.Funcoes.string_getString;
import static pt.elsif.awvendedor.FuncoesDB.cd;
import static pt.elsif.awvendedor.FuncoesDB.ci;
import static pt.elsif.awvendedor.FuncoesDB.cs;
import static pt.elsif.awvendedor.MainMod.config_Armazem;
import static pt.elsif.awvendedor.MainMod.config_ExportVendedores;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

// Prints documents and reports on a Bluetooth printer, picking the 80mm or 58mm layout by printer model.
/**
 * Prints a sales document, identified by m_tipo, m_numero and m_ano, to a Bluetooth receipt
 * printer. zprinter and m_ctx must be set before printing.
 *
 * Prints a customer receipt on a Bluetooth printer, reading the movement identified by m_tipo,
 * m_numero and m_ano. m_via picks the copy caption.
 *
 * Prints documents on the Bluetooth printer zprinter. The document is selected by m_tipo, m_numero
 * and m_ano, and m_via chooses the copy label.
 *
 * Holds the query that reads one document together with its lines for printing.
 *
 * Prints customer documents on a Bluetooth printer. The document is identified by m_tipo, m_numero
 * and m_ano, and m_via chooses the copy label printed under the header.
 *
 * Prints reports to a Bluetooth printer through zprinter. The filter fields must be set before a
 * print method is called.
 *
 * Prints reports to a Bluetooth receipt printer through zprinter. The m_ filter fields are read as
 * they stand, and an empty or blank filter means "no filter".
 *
 * Formats documents for a Bluetooth printer through zprinter. The m_ fields, m_ctx and zprinter
 * must be set before a print method runs. Errors are kept as text in m_lastError.
 *
 * Formats documents for BluetoothPrinter from the local company and work databases.
 *
 * Prints a document on the Bluetooth printer in zprinter. The document is keyed by m_tipo,
 * m_numero and m_ano, and m_via selects the copy caption.
 */
@SuppressLint("NewApi,DefaultLocale")
@SuppressWarnings("deprecation")
public class ImprimeDocs {

    /**
     * Callback raised on the UI thread when a print run ends, with the last error text.
     */
    public interface onImprimiuListener {
        void onImprimiu(String text);
    }

    private onImprimiuListener onImprimiu = null;
    /**
     * Both start empty and are bound as query parameters, so an unset note number matches rows
     * whose NumNota is null or ''.
     */
    private String m_numnota = "";
    private String m_numobra = "";

    /**
     * Besides the codes listed on this field, the entry points also set FOB, TESTEQRCODE,
     * TESTEIMAGEM, EXT, DIA, HISTPROCLI, ATR, EXISTE and PRESTCONT. Each entry point overwrites
     * only the fields it uses, so the other fields keep values from earlier calls on this
     * instance.
     *
     * Starts as "" so the equals checks in doInBackground never meet null on a fresh instance.
     */
    private String m_modelodoc_R_F_E = ""; // Tipo do documento que se deseja imprimir.
                                           // R-Recibo, F-Fatura, E-Encomenda, NS-Nota de Servico
    //0=Segunda, 1=Original, 2=Duplicado, 3=Triplicado, 4=Quadruplicado
    // 0 -Segunda Via*****; 1-Original; 2-Duplicado; 3-Triplicado; 4-Quadruplicado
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
    /**
     * Used without a null check in every print step. It must be set before ImprimeNotaServico58mm
     * runs, or the outer catch ends printing at the first call.
     */
    private BluetoothPrinter zprinter = null;
    /**
     * Starts as "". It is set with a message when printing is refused or an exception is caught.
     */
    private String m_lastError = "";
    private ProgressDialog pgPrint;

    String m_cliente="";
    String m_nomecliente="";
    String m_vendedor="";
    String m_dataini="";
    String m_datafim="";
    // Estes parâmetros são utilizados para filtrar se necessário a prestação de contas
    // se estiver vazio não selecionou nada
    // se tiver corresponde ao default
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

    /**
     * Points to the outer instance so the inner tasks can reach its listener.
     */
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
     *
     * Shows the progress dialog, then calls InitPrinter from onPostExecute on the UI thread. The
     * background step only posts the waiting message.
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
                } else {
                    pgPrint.dismiss();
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
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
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

	@SuppressLint("DefaultLocale")
	private boolean ImprimeFatura80mm() {

		// erros antes da impressão propagam-se ao chamador
		try {
			MainMod.PrepImpDocImpostosMovProduto(m_ctx, m_modelodoc_R_F_E, m_tipo, m_numero, m_ano);

			// documento com guias associadas: referência impressa por linha
		boolean Report_Guias = FuncoesWEuroGest.CheckGuiasDocumento(m_ctx,
													m_tipo, m_numero, m_ano,m_cliente,"")
					.trim().length() > 0;

		DB_Empresa empresa;
		empresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		empresa.open();

		try {
			// When DecimaisImpTaloes is 0 the receipt falls back to two different precisions:
			// casasDec (CasaDecPreco) for unit prices and casasDec_1 (CasaDec) for amounts and
			// totals. Otherwise both use the same value.
			int casasDec = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			int casasDec_1= MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			if (casasDec==0) {
				casasDec=MainMod.config_ParamGeral.CasaDecPreco;
				casasDec_1=MainMod.config_ParamGeral.CasaDec;
			}

			String Sqlstmt=getFaturaSQL();

			Cursor cursor = empresa.Database().rawQuery(Sqlstmt,
					new String[] { m_tipo,m_numero,m_ano });


			// Six slots, one for each TabivaN/ValorN/TaxIvaN column group (N = 1..6). The loop
			// below fills them by index l-1, so the count must match the query's columns.
			ArrayList<DocIva> ivaArray = new ArrayList<DocIva>();
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());
			ivaArray.add(new DocIva());

			// m_via 0..4 selects the copy label. Any other value leaves TDlinha empty and prints a
			// blank right-aligned line.
			String TDlinha = "";
			if (m_via == 0)
				TDlinha = "Segunda Via";
			if (m_via == 1)
				TDlinha = "Original";
			if (m_via == 2)
				TDlinha = "Duplicado";
			if (m_via == 3)
				TDlinha = "Triplicado";
			if (m_via == 4)
				TDlinha = "Quadruplicado";


			String Texto;

			String ProdutoDesc = "";

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int AutoFacturacao = FuncoesDB
							.ci(cursor, "AutoFacturacao");
					String Atribuicoes = FuncoesDB.cs(cursor, "Atribuicoes");
					String ATDocCodeID = FuncoesDB.cs(cursor, "ATDocCodeID");
					// When the query has no AT code and this is the last guia exported, the code
					// kept in the export configuration is used instead.
					if (m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) &&
							m_numero.equals(MainMod.config_ExportVendedores.LastGuiaNum) &&
							m_ano.equals(MainMod.config_ExportVendedores.LastGuiaAno) &&
							ATDocCodeID.trim().length()==0)
					 	ATDocCodeID=MainMod.config_ExportVendedores.LastGuiaATDocCodeID;

					// A code longer than 20 characters after trimming is dropped, so the "Id. AT"
					// line near the end is not printed.
					if (ATDocCodeID.trim().length()>20)
						ATDocCodeID="";

					
					String ExpedicaoDesc=FuncoesDB.cs(cursor,"ExpedicaoDesc");
					
					// Ler dados de taxas de iva do doc
					for (int l = 1; l <= 6; l++) {
						ivaArray.get(l-1).Codigo = FuncoesDB.cs(cursor,"Tabiva" + String.valueOf(l));
						ivaArray.get(l-1).Desconto = FuncoesDB.cd(cursor,"Desconto" + String.valueOf(l));
						ivaArray.get(l-1).Incidencia = FuncoesDB.cd(cursor,"Valor" + String.valueOf(l));
						ivaArray.get(l-1).Taxa = FuncoesDB.cd(cursor,"TaxIva" + String.valueOf(l));
						ivaArray.get(l-1).ValIva = FuncoesDB.cd(cursor,"ValIva" + String.valueOf(l));
						ivaArray.get(l-1).MotivoIse= FuncoesDB.cs(cursor,"TabIva"+String.valueOf(l)+"MotivoIse");
					}

					// Runs after all six slots are loaded so it sees the document's rates. The
					// ResIvaOutrosImp flag read later, in line notes and in the summary, comes
					// from this slot list.
					FuncoesWEuroGest.AddImpostosToResumoIva(m_ctx,m_tipo, m_numero, m_ano, ivaArray);
					
					String Afecta = FuncoesDB.cs(cursor, "Afecta");
					String PagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "PagaComoDesc"));
					String QRCode = FuncoesDB.cs(cursor, "QRCode");

					double valor = FuncoesDB.cd(cursor, "Valor");
					double desconto = FuncoesDB.cd(cursor, "Desconto");
					double iva = FuncoesDB.cd(cursor, "Iva");
					double outImpTotSIva = FuncoesDB.cd(cursor, "OutImpTotSIva");
					
					
					double totalIva = FuncoesDB.cd(cursor, "TotalDoc");
					double entregou = FuncoesDB.cd(cursor, "Entregou");
					String Matricula = FuncoesDB.cs(cursor, "Matricula");
					double ValorIRS = FuncoesDB.cd(cursor, "ValorIRS");
					double DescontoFinanceiro = FuncoesDB.cd(cursor, "DescontoFinanceiro");

					String odocCodigo = FuncoesDB.cs(cursor, "Codigo");
					String odocDescricao=Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Descricao"));

					String odocMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Morada"));
					String odocCodpostal = FuncoesDB.cs(cursor, "CodPostal");
					String odocCodpostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "CodPostalDesc"));
					String contribuinte = FuncoesDB.cs(cursor, "Contribuinte");
					Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "TipoDesc"));
					String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Deferencia"));
					String data = FuncoesDB.cs(cursor, "Data");
					String NotaCertificacao = FuncoesDB.cs(cursor,"NotaCertificacao");
					
					int IvaCaixa=FuncoesDB.ci(cursor,"IvaCaixa");
					String TipoMovClassifica=FuncoesDB.cs(cursor,"TipoMovClassifica");
				
					


					
					String Carga_Morada=FuncoesDB.cs(cursor,"Carga_Morada");
					String Carga_CodPostal=FuncoesDB.cs(cursor,"Carga_CodPostal");
					String Carga_Localidade=FuncoesDB.cs(cursor,"Carga_Localidade");
					String Carga_DataInicio=FuncoesDB.cs(cursor,"Data_Inicio");
					String Carga_HoraInicio=FuncoesDB.cs(cursor,"Hora_Inicio");
					
					String Carga_Morada_1=FuncoesDB.cs(cursor,"Descarga_Morada");
					String Carga_CodPostal_1=FuncoesDB.cs(cursor,"Descarga_CodPostal");
					String Carga_Localidade_1=FuncoesDB.cs(cursor,"Descarga_Localidade");
					String Carga_DataInicio_1=FuncoesDB.cs(cursor,"Data_Fim");
					String Carga_HoraInicio_1=FuncoesDB.cs(cursor,"Hora_Fim");
					
					
					String Observa = FuncoesDB.cs(cursor, "Observa");
					FuncoesDB.cs(cursor, "AfectaCaixa");
					// The prefixed text is only used as the caption passed with the QR code.
					String ATCUD = FuncoesDB.cs(cursor, "ATCUD");
					if (ATCUD.trim().length() > 0)
						ATCUD = "ATCUD:" + ATCUD;

					
					double oSaldoCliente = 0;
					boolean LerSaldoCliente = false;
					// The customer balance is read only when the setting is on and Diversos is 0.
					// LerSaldoCliente then gates the balance line in the header.
					if ((MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1)
							&& (FuncoesDB.ci(cursor, "Diversos") == 0)) {
						oSaldoCliente = new CTabClientes()._getSaldo(empresa,
								odocCodigo, data);
						LerSaldoCliente = true;
					}

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
						PrintLogo();
				
					
					// The first company line uses the larger font in bold. Font and bold are reset
					// right after, so the other header lines print normally.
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
					if(MainMod.config_Armazem.Linha5.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5)); zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha6.trim().length() > 0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha7.trim().length() > 0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
						zprinter.NewLine();
					}

					zprinter.SetBold( 1);
					zprinter.R(TDlinha); zprinter.NewLine();zprinter.SetBold(0);

					// The separator is as wide as the printer's column count, so it follows the
					// printer model.
					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols())); zprinter.NewLine();
					zprinter.L(deferencia);

					// A customer code over 10 characters is not printed at all. The line break
					// before the name is still emitted below.
					if (odocCodigo.length() <= 10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
                        zprinter.L(odocCodigo,11);
					}

					zprinter.NewLine();
					zprinter.SetBold( 1);
					zprinter.L("NOME :"); zprinter.L(odocDescricao,11);
					zprinter.NewLine();
					
					zprinter.SetBold( 0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contribuinte),11);
					zprinter.NewLine();

					zprinter.L("Morada:"); zprinter.L( odocMorada,11);
					// A postal code of exactly "0000000000" suppresses the postal-code line.
					if (!odocCodpostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L( "C.Post.:");
                        zprinter.L( odocCodpostal + " " + odocCodpostalDesc,11);
					}
							
					if (LerSaldoCliente) {
						zprinter.NewLine();
						zprinter.L( "Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(oSaldoCliente,casasDec_1));
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols())); 
					zprinter.NewLine();
					
				zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "TipoDesc")));
				zprinter.R(FuncoesDB.cs(cursor, "NumDocAT")); zprinter.NewLine();


					Texto = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "VendedorDesc"));
					// The seller name is cut to 25 characters so it fits on the same line as the
					// right-aligned date.
					if (Texto.length() > 25)
						Texto = Texto.substring(0, 25);
					if (MainMod.config_UtilConfGeral.ImpVendedorTalao == 1)
						zprinter.L("Vend.:" + Texto);
					zprinter.R("Data: " + FuncoesDB.cs(cursor, "Data"));

					int ii = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
					if (ii > 0) {
						// The extra text is printed only when Afecta is "S+" or "NA" and the
						// classification is VD, FR or FS.
						if ((Afecta.equals("S+") || Afecta.equals("NA")) &&
								(TipoMovClassifica.equals("VD") ||
										TipoMovClassifica.equals("FR") ||
										TipoMovClassifica.equals("FS")
										)
								) {

							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo),0,zprinter.getPrintCols());
					}
					}

					// The match is a substring search in this list. These classifications print
					// the issue timestamp, and all others may instead get the copy warning.
					if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cursor.getString(cursor.getColumnIndex("TipoMovClassifica")))) {
						zprinter.NewLine();
                        zprinter.L("Emitido em: " + cursor.getString(cursor.getColumnIndex("DataSys")));
					} else {
						// Only copies numbered 4 and up (Quadruplicado) get the circulation
						// warning.
						if (m_via>=4) {
                            zprinter.L("Cópia de Documento não válida para os fins"); zprinter.NewLine();
                            zprinter.L("previstos no Regime de Bens em Circulação"); zprinter.NewLine();
						}
					}						

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
					zprinter.NewLine();

					if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) || (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1)) {
						
						if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) 
                           zprinter.L("Produto               Quanti.   Preço       IVA");
						if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1) 
							zprinter.L("Produto                      IVA          Total");
					} 
					else
                    zprinter.L("Produto  (Quant. x Preco = Total)            IVA");

					zprinter.NewLine(); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();



					// Read from the first row before the loop. Without associated guias it keeps
					// this first-row value and is printed once after the totals. With guias it is
					// refreshed per row and printed under each line.
					String GuiaRef=FuncoesDB.cs(cursor, "GuiaRef").trim();
					// The cursor already sits on the first row, so each pass handles the current
					// row and the loop ends after moveToNext fails on the last one.
					while (true){
						if(Report_Guias)
							GuiaRef=FuncoesDB.cs(cursor, "GuiaRef").trim();

						if(MainMod.config_UtilConfGeral.ImpCodProduto == 1) 
							ProdutoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Produto"))+" "+Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ProdutoDesc"));
                        else
                        	ProdutoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ProdutoDesc"));

							// The description is capped at the printer width before any layout
							// trims it further.
							ProdutoDesc=Funcoes.Mid(ProdutoDesc, 0, zprinter.getPrintCols());

						if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) &&
                            (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1)) {

							zprinter.L(ProdutoDesc,0,zprinter.getPrintCols());
							zprinter.NewLine();
						}



						int m = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "Preco"),casasDec).trim().length();
						 m = 10-m;
						Funcoes.string_repeat(' ',m);

                        m = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "ValorIliq"),casasDec_1).trim().length();
                        m = 10-m;
                        Funcoes.string_repeat(' ', m );

                        CTabIva TabIva = new CTabIva();
                        TabIva.LoadDB(m_ctx, FuncoesDB.cs(cursor, "IvaTabela"));

                        String PrecoString = "";
                        String ValorString = "";
                 
                        
                       
                        // The VAT-inclusive price is used when either the rate table or the
                        // general setting says VAT is included. Only the table flag selects
                        // PrecoAplicado as stored. Otherwise VAT is added to Preco, e.g. 10.00 at
                        // 23% gives 12.30.
                        if ((TabIva.Incluido == 1) || MainMod.config_UtilConfGeral.IvaIncluido.equals("1")) {

                        	double PrecoUnit;
                        	if(TabIva.Incluido==1)
                            	PrecoUnit = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "PrecoAplicado"),casasDec);
                        	else
                        		PrecoUnit = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "Preco")+(FuncoesDB.cd(cursor, "Preco")*(FuncoesDB.cd(cursor, "IvaTaxa")/100)),casasDec);

                        	// The line's other taxes are a total for the line, so they are spread
                        	// per unit by dividing by QuantNormal, e.g. 0.60 over 3 units adds
                        	// 0.20 to the unit price.
                        	PrecoUnit=PrecoUnit+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
    								m_ctx, FuncoesDB.cs(cursor, "Produto"), 
    								FuncoesDB.cs(cursor, "Identifica"), "C", 
    								FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"")/FuncoesDB.cd(cursor, "QuantNormal");
                        	PrecoString=Funcoes.string_FDNum(PrecoUnit,casasDec).trim();

                        	// Right-aligns the price in a 10-character field, e.g. "12.30" gets 5
                        	// leading spaces.
                        	m=10-PrecoString.length();
                        	PrecoString=Funcoes.string_repeat(' ',m)+PrecoString;

                        	// Inclusive total = ValorIliq - TotDescPro + ValorIvaPro, rounded to
                        	// casasDec_1, e.g. 30.00 - 3.00 + 6.21 = 33.21. The line's other taxes
                        	// and the VAT on them are then added.
                        	double TotalValor = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "ValorIliq")-FuncoesDB.cd(cursor, "TotDescPro")+FuncoesDB.cd(cursor, "ValorIvaPro"),casasDec_1);

							TotalValor=TotalValor+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
									m_ctx, FuncoesDB.cs(cursor, "Produto"), 
									FuncoesDB.cs(cursor, "Identifica"), "C", 
									FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"");
							
							TotalValor=TotalValor+FuncoesWEuroGest.Get_IVA_ImpostosMovProduto(
									m_ctx, FuncoesDB.cs(cursor, "Produto"), 
									FuncoesDB.cs(cursor, "Identifica"), "C", 
									FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano);

                        	ValorString=Funcoes.string_FDNum(TotalValor,casasDec_1).trim();

                        } else {

                        	double PrecoUnit = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "Preco"),casasDec);
							PrecoUnit=PrecoUnit+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
    								m_ctx, FuncoesDB.cs(cursor, "Produto"), 
    								FuncoesDB.cs(cursor, "Identifica"), "C", 
    								FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"")/FuncoesDB.cd(cursor, "QuantNormal");
                        	PrecoString=Funcoes.string_FDNum(PrecoUnit,casasDec).trim();

                        	m=10-PrecoString.length();
                        	PrecoString=Funcoes.string_repeat(' ',m)+PrecoString;

                        	// In the VAT-exclusive layout the total is ValorIliq plus other taxes,
                        	// with no discount or VAT applied here.
                        	double TotalValor = Funcoes.double_Arredonda(FuncoesDB.cd(cursor, "ValorIliq"),casasDec_1);
							TotalValor=TotalValor+FuncoesWEuroGest.Get_Imposto_ImpostosMovProduto(
									m_ctx, FuncoesDB.cs(cursor, "Produto"), 
									FuncoesDB.cs(cursor, "Identifica"), "C", 
									FuncoesDB.cs(cursor, "Codigo"), m_tipo, m_numero, m_ano,true,"");

                        	ValorString=Funcoes.string_FDNum(TotalValor,casasDec_1).trim();
  
						}

                        m=10-ValorString.length();
                        ValorString=Funcoes.string_repeat(' ',m)+ValorString;
                        

                        String QuantString=Funcoes.string_FDNum(FuncoesDB.cd(cursor, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim();
                        m = 10-QuantString.length();
                        String Qty0=Funcoes.string_repeat(' ',m)+QuantString;


						// The tax column is the rate with two decimals followed by the rate-table
						// code in brackets, right-aligned to 9 characters.
						String FTaxa = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "IvaTaxa"), 2).trim();
						FTaxa = FTaxa+ "[" + FuncoesDB.cs(cursor, "IvaTabela") + "]";
						m=9-FTaxa.length();
						String Qty1 = Funcoes.string_repeat(' ',m)+FTaxa;

						if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) &&
								(MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1)) {

							if(MainMod.config_UtilConfGeral.ImpUnidade==1) {
								QuantString = Funcoes.string_FDNum(FuncoesDB.cd(cursor, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim();
								// With units on, the quantity column becomes the unit padded to 3
								// characters, a space, then the quantity right-aligned in 6.
								QuantString = Funcoes.string_Zerar(FuncoesDB.cs(cursor, "Unidade"), 3, " ") + " " + Funcoes.string_repeat(' ', 6 - QuantString.length()) + QuantString;
								Qty0 = QuantString;
							}
						zprinter.L(Funcoes.string_TiraAcentos(Qty0+" X "+PrecoString+ValorString+"      "+Qty1),0,zprinter.getPrintCols());
						zprinter.NewLine();
						}
						else {
							// Single-line layout: description 20 columns (16 when the unit is
							// printed), quantity 7 (6 plus a 3-character unit), price 7, then the
							// tax column. The 48-character header above assumes these widths.
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha == 1) {
								String s2 = ProdutoDesc;
								if (MainMod.config_UtilConfGeral.ImpUnidade == 0) {
									String s3 = Funcoes.Mid(s2, 0, 20);
									s2 = s3 +  Funcoes.string_Zerar("",20-s3.length()," ");
									String Qt0 = Funcoes.string_Right(Qty0, 7);

									Qt0 = Funcoes.string_Zerar("",7-Qt0.length() ," ")+Qt0;
									Qty0 = Qt0;
								}
								else {
									String s3 = Funcoes.Mid(s2, 0, 16);
									s2 = s3 + Funcoes.string_Zerar("", 16-s3.length() ," ");

									String Qt0 = Funcoes.string_Right(Qty0, 6);
									Qty0 = Funcoes.string_Zerar("", 6-Qt0.length() ," ") + Qt0;
									Qty0 += "  " + Funcoes.string_Zerar(FuncoesDB.cs(cursor, "Unidade"), 3);
								}
								String Pr = Funcoes.string_Right(PrecoString, 7);
								PrecoString = Funcoes.string_Zerar("", 7-Pr.length() ," ")+Pr;

								zprinter.L(Funcoes.string_TiraAcentos(s2+" "+Qty0+" "+PrecoString+"  "+Qty1),0,zprinter.getPrintCols());
								zprinter.NewLine();
							}
							
							// Alternative layout: description 26 columns, tax column, total in 10.
							// The "qty X price" line follows only when the quantity is not exactly
							// 1.
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa == 1) {
								String s2 = Funcoes.Mid(ProdutoDesc, 0, 26);
								s2 = s2 + Funcoes.string_Zerar("", 26-s2.length() ," ");

								if (MainMod.config_UtilConfGeral.ImpUnidade == 0) {
									Qty0 = Funcoes.string_Right(Qty0, 10);
									Qty0 = Funcoes.string_Zerar("", 10-Qty0.length() ," ") + Qty0;
								}
								else {
									Qty0 = Funcoes.string_Right(Qty0, 6);
									Qty0 = Funcoes.string_Zerar("", 6-Qty0.length() ," ") + Qty0;
									Qty0 += " " + Funcoes.string_Zerar(FuncoesDB.cs(cursor, "Unidade"), 3, " ");
								}

								PrecoString = Funcoes.string_Right(PrecoString, 10);
								PrecoString = Funcoes.string_Zerar("", 10 - PrecoString.length()," ") + PrecoString;
								ValorString = Funcoes.string_Right(ValorString, 10);
								ValorString = Funcoes.string_Zerar("", 10 - ValorString.length(), " ") + ValorString;

								String lin1=("" + s2 + " " + Qty1 + " " + ValorString);
								zprinter.L(Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols());
								zprinter.NewLine();
								if(FuncoesDB.cd(cursor, "QuantNormal")!=1) {
								lin1=(" " + Qty0 + " X " + PrecoString);
								zprinter.L(Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols());
								zprinter.NewLine();
								}
							}
						}
						

						// Lotes
						if(MainMod.config_ImpLote==1)
							if(!FuncoesDB.cs(cursor, "Lote").trim().equals("")) {
								String lin1  = "(Lote: "+FuncoesDB.cs(cursor, "Lote").trim()+")";
								zprinter.L(" "+Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols() );
								zprinter.NewLine();
							if(MainMod.config_ImpLote_DtValidade==1) {
								 lin1  = "(Validade: "+FuncoesDB.cs(cursor, "DataValidade").trim()+")";
								zprinter.L(" "+Funcoes.string_TiraAcentos(lin1),0,zprinter.getPrintCols() );
								zprinter.NewLine();
							}
						}
						
						double TotPerDesc = 0;
						TotPerDesc = cursor.getDouble(cursor.getColumnIndex("DescontoPer1"))+
								     cursor.getDouble(cursor.getColumnIndex("DescontoPer2"))+
								     cursor.getDouble(cursor.getColumnIndex("DescontoPer3"));
						
						// The sum only tests whether any of the three discounts is set. Each
						// non-zero percentage is then joined with "+", and an empty one leaves no
						// gap, e.g. first and third give "a+c".
						if (TotPerDesc!=0) {
							String Per  = "";
							String Per1 = "";
							String Per2 = "";
							String Per3 = "";
							
							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer1"))!=0) {
								Per1 = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),2);
								Per += Per1;
							}
							
							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer2"))!=0) {
								if (Per.trim().length()>0) Per+= "+";
								
								Per2 = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),2);
								Per += Per2;
							}
							
							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer3"))!=0) {
								if (Per.trim().length()>0) Per+= "+";
								
								Per3 = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),2);
								Per += Per3;
							}
							
							String sLin  = "Desc. % " +Per;
							zprinter.L(sLin,5);
							zprinter.NewLine();
						}

						
						if(FuncoesDB.cs(cursor, "OutrosImpLinha").trim().length()>0) {
							String s1=FuncoesDB.cs(cursor, "OutrosImpLinha");
							// For slots that summarise other taxes, the " IVA: [reason]" fragment
							// is removed from the line text. The blank line this leaves is
							// collapsed, and one trailing CRLF is stripped before printing.
							for (int i=0;i<ivaArray.size();i++) {
								if (ivaArray.get(i).ResIvaOutrosImp) {
									if (ivaArray.get(i).MotivoIse.trim().length()>0) {
										s1=s1.replace(" IVA: ["+ivaArray.get(i).MotivoIse+"]","").replace("\r\n\r\n","\r\n");
									}
								}
							}
							if(s1.endsWith("\r\n")) s1=s1.substring(0,s1.length()-2);
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(s1),false);
						}

						if(FuncoesDB.cs(cursor, "ObsLinha").trim().length()>0) {
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ObsLinha")),false);

						}
						
						// A per-line reference appears only when the document has associated
						// guias, and only for rows whose GuiaRef is not blank.
						if (Report_Guias){
							if(GuiaRef.length()>0) {
								String s1 = Funcoes.string_TiraAcentos(GuiaRef);
								zprinter.L(" -Ref. a "+s1,0);
								zprinter.NewLine();
							}
						}
						
						if(!(cursor.moveToNext()))
							break;
					}
					zprinter.NewLine();

					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					
					zprinter.NewLine();
					zprinter.L("IVA");
					// Columns end at width-32, width-16 and width. At 48 columns they end at 16,
					// 32 and 48, the same positions used for the rows below.
					zprinter.R("Taxa",zprinter.getPrintCols()-32);
					zprinter.R("Incidencia",zprinter.getPrintCols()-16);
					zprinter.R("Valor",zprinter.getPrintCols());

					for ( DocIva s : ivaArray) {
						if (s.Codigo.trim().length() > 0) {
							zprinter.NewLine();
							
							// Other-tax slots show their code in parentheses and only the value.
							// VAT slots show the rate and the incidence net of discount, e.g.
							// 100.00 - 10.00 = 90.00.
							if(!s.ResIvaOutrosImp) {
								zprinter.L("[" + s.Codigo + "]");
								zprinter.R( Funcoes.string_FDNum(s.Taxa,2) + "%",zprinter.getPrintCols()-32 );

								double NewValor = s.Incidencia-s.Desconto;
								zprinter.R( Funcoes.string_FDNum(NewValor,casasDec_1),zprinter.getPrintCols()-16 );
							} else
								zprinter.L("(" + s.Codigo + ")");
							
							zprinter.R( Funcoes.string_FDNum(s.ValIva,casasDec_1));
							
							// An exemption reason is printed only for zero-rate slots that have
							// one.
							if (s.Taxa==0) {
								if(s.MotivoIse.trim().length()>0) {
									zprinter.NewLine();
									zprinter.L( " -"+s.MotivoIse);
								}
							}
				        }
					}

					zprinter.NewLine(); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					

					if(Observa.trim().length()>0) {
						zprinter.NewLine(); zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa),false);
						zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					}

					if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
					}
					
						zprinter.NewLine(); zprinter.SetBold(1);
						zprinter.L("Total Iliquido");
						zprinter.R(Funcoes.string_FDNum(valor,casasDec_1));
						zprinter.NewLine();
							
						
						zprinter.L("Total Desconto");
						zprinter.R(Funcoes.string_FDNum(desconto,casasDec_1));

						zprinter.NewLine();
						zprinter.L("Total Iva"); zprinter.R(Funcoes.string_FDNum(iva,casasDec_1));

						if (outImpTotSIva!=0) {
							zprinter.NewLine();
							zprinter.L("Total Out. Imp. (n/ suj. IVA)");
							zprinter.R(Funcoes.string_FDNum(outImpTotSIva,casasDec_1));
						}
							
						if (ValorIRS!=0) {
							zprinter.NewLine();
							zprinter.L("Reten. Fonte");
							zprinter.R(Funcoes.string_FDNum(ValorIRS,casasDec_1));
						}

						if (DescontoFinanceiro!=0) {
							zprinter.NewLine();
							zprinter.L("Desconto Financeiro");
							zprinter.R(Funcoes.string_FDNum(DescontoFinanceiro,casasDec_1));
						}

						zprinter.NewLine();

						// Only the grand total uses the larger font, which is reset immediately
						// after.
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL");
						zprinter.R(Funcoes.string_FDNum(totalIva,casasDec_1));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

						
					// Without associated guias, the first row's reference is printed once here
					// instead of per line.
					if (!(Report_Guias))
						if(GuiaRef.length()>0) {
							zprinter.L(" -Ref. a "+Funcoes.string_TiraAcentos(GuiaRef));
						}

						// "Paid" text applies when Afecta starts with "S" (which includes "S+") or
						// equals "NA".
						if ((Afecta.startsWith("S") || Afecta.equals("NA")) &&
								(MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length() > 0)) {
							zprinter.NewLine();
							zprinter.L( MainMod.config_ParamGeral.DocCliRapidTextoPago);
						}

						// The payment breakdown is skipped for the conference document type.
						if ((MainMod.config_ParamGeral.DocCliRapidImpPagaComo == 1) &&
								 !(m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere))) {
							StringBuilder Sql = new StringBuilder();
							Sql.append(" Select PagaComo.Descricao,ValorTotal from MovCaixa");
				            Sql.append(" Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo");
				            Sql.append(" Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?");
				            
				            ArrayList<String> lv = new ArrayList<>();
							lv.add(m_tipo); lv.add(m_numero); lv.add(m_ano);
							String[] sargs = Funcoes.stringarray_ArrayList2Array(lv);
							Cursor zc=empresa.Database().rawQuery(Sql.toString(), sargs);
							if (zc!=null) {
								boolean p = zc.moveToFirst();
								if (p) {
									zprinter.NewLine();zprinter.L( "Pagamento:");
									while (true) {
										
										zprinter.L(FuncoesDB.cs(zc, "Descricao"),15); 
										zprinter.R( Funcoes.string_FDNum(FuncoesDB.cd(zc, "ValorTotal"),casasDec_1));
										zprinter.NewLine();
										
										if(!zc.moveToNext()) break;
									}
	
									// Change = Entregou - TotalDoc, printed only when more was
									// handed over than the total, e.g. 20.00 - 17.35 = 2.65.
									if (entregou>totalIva) {
										zprinter.L( "Entregou:"); zprinter.R(Funcoes.string_FDNum(entregou,casasDec_1));
										zprinter.NewLine();zprinter.L( "Troco:"); zprinter.R( Funcoes.string_FDNum(entregou-totalIva,casasDec_1));
										zprinter.NewLine();
									}
								}
								else
	
									if ((Afecta.startsWith("S") || Afecta.equals("NA"))) {
										// Fallback when MovCaixa has no rows for this document: a
										// single payment line built from the document's own
										// PagaComoDesc and Entregou.
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
										zprinter.L("Pagamento:");
										zprinter.L(PagaComoDesc,15);
										zprinter.R(Funcoes.string_FDNum(entregou,casasDec_1));
										zprinter.NewLine();

										if (entregou>totalIva) {
											zprinter.L( "Entregou:"); zprinter.R(Funcoes.string_FDNum(entregou,casasDec_1));

											zprinter.NewLine();zprinter.L("Troco:");  zprinter.L(PagaComoDesc,15);
											zprinter.R( Funcoes.string_FDNum(entregou-totalIva,casasDec_1));
											zprinter.NewLine();
										}
									}
								zc.close();
							}
						}

					zprinter.NewLine(); zprinter.SetBold(1);

					zprinter.L(NotaCertificacao); zprinter.NewLine(); zprinter.SetBold(0);
					
					// Loading, unloading, plate and dispatch details are never printed for the
					// conference document type.
					if (!(m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere))) {
			
						 if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact==1) {

				                // Each block (loading, unloading, plate) prints only when its
				                // address or plate is not blank.
				                if (Carga_Morada.trim().length()>0) {

				                	zprinter.NewLine();zprinter.L("Carga:");
				                	zprinter.L(Carga_Morada,13); zprinter.NewLine();
				                	zprinter.L(Carga_CodPostal+" "+Carga_Localidade,13); zprinter.NewLine();
				                	zprinter.L("Data / Hora : "+
				                			Carga_DataInicio+" "+
				                			Carga_HoraInicio,13);

				                }

				                if (Carga_Morada_1.trim().length()>0) {

				                	zprinter.NewLine();zprinter.L("Descarga:");
				                	zprinter.L(Carga_Morada_1,13); zprinter.NewLine();
				                	zprinter.L(Carga_CodPostal_1+" "+Carga_Localidade_1,13); zprinter.NewLine();
				                	zprinter.L("Data / Hora : "+
				                			Carga_DataInicio_1+" "+
				                			Carga_HoraInicio_1,13);

				                }

				                if (Matricula.trim().length()>0) {

				                	zprinter.NewLine();zprinter.L("Matricula: ");
				                	zprinter.L(Funcoes.string_TiraAcentos( Matricula),13);

				                }
						}
					
					if(ExpedicaoDesc.trim().length()>0) {
						
						 zprinter.NewLine();
			                zprinter.L( "Expedicao: ");
			                zprinter.L( Funcoes.string_TiraAcentos(ExpedicaoDesc),13);
					}
					
					}

		            if (MainMod.docNaoServeDeFactura(TipoMovClassifica)) {
		            	zprinter.NewLine();
		            	zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FACTURA");
		            }

					// One extra blank line separates the footer notes when at least one of
					// Obs1..Obs3 is set.
					if (((MainMod.config_UtilConfGeral.Obs1.trim().length()
							+ MainMod.config_UtilConfGeral.Obs2.trim().length()
							+ MainMod.config_UtilConfGeral.Obs3.trim().length()) > 0)) {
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

					zprinter.NewLine();zprinter.NewLine();

					if (AutoFacturacao == 1) {
						zprinter.NewLine();zprinter.SetBold(0);zprinter.L("Documento de Autofaturacao"); 
					}

					if (Atribuicoes.trim().length() > 0) {
						zprinter.NewLine();zprinter.SetBold(0); zprinter.L("Referente a:" + Atribuicoes);
					}

					if (ATDocCodeID.trim().length() > 0) {
						zprinter.NewLine();zprinter.SetBold(0); zprinter.L("Id. AT: " + ATDocCodeID);
					}

					if (IvaCaixa==1) {
						zprinter.NewLine();zprinter.SetBold(1); zprinter.L("IVA - regime de caixa");

						// The cash-VAT summary table is printed only for receipts (RC). Other
						// cash-VAT documents get only the heading.
						if (TipoMovClassifica.equals("RC")) { //recibo

							Cursor zc=empresa.Database().rawQuery("Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ", new String[] { m_tipo, m_numero, m_ano });
							if(zc!=null) {
								if(zc.moveToFirst()) {
									zprinter.NewLine();zprinter.SetBold(0); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
									zprinter.NewLine();

									zprinter.R("IVA", zprinter.getPrintCols()-32);
									zprinter.R("Incidencia", zprinter.getPrintCols()-16);
									zprinter.R("Valor", zprinter.getPrintCols());

									while (true) {
										zprinter.NewLine();
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(zc,"TaxIva"),2), zprinter.getPrintCols()-32);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(zc,"Incidencia"),casasDec_1), zprinter.getPrintCols()-16);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(zc,"Montante"),casasDec_1), zprinter.getPrintCols());
										if(!zc.moveToNext()) break;
									}
									
									zprinter.NewLine(); zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
								}
								zc.close();
							}
						}
					}

					if (MainMod.ImpTalaoCodBarras == 1) {
						// Replaces the <T>, <N> and <A> placeholders with the document type,
						// number and year.
						String Formato = MainMod.ImpTalaoCodBarrasFormato
								.replace("<T>", m_tipo)
								.replace("<N>", m_numero)
								.replace("<A>", m_ano);
						zprinter.printBarCode1D(Formato,  -1,  10,  0.0F,MainMod.ImpTalaoCodBarrasTexto==1);
					}

					if (QRCode.trim().length() > 0) {
						zprinter.printQRCode(QRCode,37,ATCUD );	
					}
					
					// <Pagamento_referencia>
					MainMod.MBRef_Return _rt; 
					// The Multibanco block prints only when the lookup reports ok.
					_rt = MainMod.GetReferencia_2_Imprimir(m_ctx,m_tipo,m_numero,m_ano);
					if (_rt.ok) {
						String s0="Pagamento por Multibanco";
						
						zprinter.C(s0,0,zprinter.getPrintCols());
						zprinter.NewLine();
						zprinter.NewLine();
						
						zprinter.L("Entidade :",2);
						zprinter.L(_rt.entidade,15);
						zprinter.NewLine();
					
						zprinter.L("Referência :",2);
						zprinter.L(_rt.referencia,15);
						zprinter.NewLine();
						
						zprinter.L("Montante :",2);
						zprinter.L(Funcoes.string_FDNum(_rt.valor,2),15);
						zprinter.NewLine();
						
						zprinter.L("Validade :",2);
						zprinter.L(_rt.validade,15);
						zprinter.NewLine();
						zprinter.NewLine();zprinter.NewLine();zprinter.NewLine();

					}
					// </Pagamento_referencia>

				}
				// Closed only when the query returned a cursor, after all printing that reads it.
				cursor.close();
			}// cursor!=null
		} catch (Exception e) {
			e.printStackTrace();
			m_lastError=e.getMessage();
		}
		finally {
			// The database is closed only when still open. This runs on both normal exit and
			// caught errors.
			if (empresa.Database().isOpen()) empresa.close();
		}

		// Reached even after the inner catch, so true means only that nothing failed before the
		// database was opened.
		return true;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	// Imprime o documento em talao de 58 mm
	private boolean ImprimeFatura58mm() {

		MainMod.PrepImpDocImpostosMovProduto(m_ctx, m_modelodoc_R_F_E, m_tipo, m_numero, m_ano);
		// When the guide check returns any non-blank text, the guide reference is printed under
		// each product line. Otherwise the first row's GuiaRef is printed once, after the grand
		// total.
		boolean zImprimir1Linha = FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, m_tipo, m_numero, m_ano, m_cliente,"").trim().length()>0;
		DB_Empresa L_DB_Empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		L_DB_Empresa.open();
		try {

			// DImp sets the decimals for every amount on the receipt except line prices and
			// quantities.
			int DImp = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			int DImpPreco = MainMod.config_UtilConfGeral.DecimaisImpTaloes;

			// A setting of 0 means the receipt has no decimals of its own, and amounts use the
			// general CasaDec.
			if (MainMod.config_UtilConfGeral.DecimaisImpTaloes == 0) {
				DImpPreco = MainMod.config_ParamGeral.CasaDecPreco;

				DImp = MainMod.config_ParamGeral.CasaDec;
			}

			String zsql = getFaturaSQL();
			// Parameters must stay in the order type, number, year to match the query
			// placeholders.
			Cursor cursor = L_DB_Empresa.Database().rawQuery(zsql, new String[]{m_tipo, m_numero, m_ano});
			// Six slots are needed before the loop below, which fills index ic-1 from the columns
			// Tabiva1..Tabiva6. With fewer slots get() throws.
			ArrayList<DocIva> TaxasDocIva = new ArrayList<DocIva>();
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			TaxasDocIva.add(new DocIva());
			String zLabelSegunda = "";
			String zAfecta = "";
			String znumdocAT = "";
			String txt = "";
			String zAutoFaturacao = "";
			String zOutbotaoidp = "";
			// Via 0 prints "Segunda Via" and 1-4 print the copy name. Any other value prints an
			// empty label line.
			switch (m_via) {
				case 0:
					zLabelSegunda = "Segunda Via";
					break;
				case 1:
					zLabelSegunda = "Original";
					break;
				case 2:
					zLabelSegunda = "Duplicado";
					break;
				case 3:
					zLabelSegunda = "Triplicado";
					break;
				case 4:
					zLabelSegunda = "Quadruplicado";
					break;
				default:
					zLabelSegunda = "";
					break;
			}
			// An empty result prints no document, but the three trailing line feeds below are
			// still sent.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					zAutoFaturacao = FuncoesDB.ci(cursor,"AutoFacturacao")==1?"Documento de Autofaturacao":"";
					zOutbotaoidp = FuncoesDB.cs(cursor,"Atribuicoes");
					znumdocAT = FuncoesDB.cs(cursor,"ATDocCodeID");
					// Falls back to the AT code stored in the export config only when this is the
					// last exported guide (same type, number and year) and the row has none.
					if (m_tipo.equals(config_ExportVendedores.LastGuiaTipo)) {
						if ((m_numero.equals(config_ExportVendedores.LastGuiaNum)) && (m_ano.equals(config_ExportVendedores.LastGuiaAno)) && (znumdocAT.trim().length() == 0))
							znumdocAT = config_ExportVendedores.LastGuiaATDocCodeID;
					}
					// A code longer than 20 characters after trimming is dropped, so the "Id. AT"
					// line is left out.
					if (znumdocAT.trim().length() > 20) znumdocAT = "";

					String zcomprovativo = FuncoesDB.cs(cursor,"ExpedicaoDesc");

					for (int ic = 1;ic<=6;ic++) {

						TaxasDocIva.get(ic-1).Codigo = FuncoesDB.cs(cursor,"Tabiva"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).Desconto = FuncoesDB.cd(cursor,"Desconto"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).Incidencia = FuncoesDB.cd(cursor,"Valor"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).Taxa = FuncoesDB.cd(cursor,"TaxIva"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).ValIva = FuncoesDB.cd(cursor,"ValIva"+String.valueOf(ic));
						TaxasDocIva.get(ic-1).MotivoIse = FuncoesDB.cs(cursor,"TabIva"+String.valueOf(ic)+"MotivoIse");
					}
					FuncoesWEuroGest.AddImpostosToResumoIva(m_ctx, m_tipo,m_numero,m_ano,TaxasDocIva);

					zAfecta = FuncoesDB.cs(cursor,"Afecta");
					String zPagaComo = string_TiraAcentos(FuncoesDB.cs(cursor,"PagaComoDesc"));
					String zQrcode = FuncoesDB.cs(cursor,"QRCode");
					double zValor = FuncoesDB.cd(cursor,"Valor");
					double zDesconto = FuncoesDB.cd(cursor,"Desconto");
					double zIva = FuncoesDB.cd(cursor,"Iva");
					double zTotalOutImp = FuncoesDB.cd(cursor,"OutImpTotSIva");
					double zTotal = FuncoesDB.cd(cursor,"TotalDoc");
					double zValorOriginalEntregue = FuncoesDB.cd(cursor,"Entregou");
					String zMat = FuncoesDB.cs(cursor,"Matricula");
					double zIRS = FuncoesDB.cd(cursor,"ValorIRS");
					double zDescontoFin = FuncoesDB.cd(cursor,"DescontoFinanceiro");
					String zCodigo = FuncoesDB.cs(cursor,"Codigo");
					String zDescricao = string_TiraAcentos(FuncoesDB.cs(cursor,"Descricao"));
					String zMorada = string_TiraAcentos(FuncoesDB.cs(cursor,"Morada"));
					String zCodPostal = FuncoesDB.cs(cursor,"CodPostal");
					String zRelAtributo = string_TiraAcentos(FuncoesDB.cs(cursor,"CodPostalDesc"));
					String zNIF = FuncoesDB.cs(cursor,"Contribuinte");
					String zDeferencia = string_TiraAcentos(FuncoesDB.cs(cursor,"Deferencia"));
					String zData = FuncoesDB.cs(cursor,"Data");
					String zNotaCertificacao = FuncoesDB.cs(cursor,"NotaCertificacao");
					int zregimeCaixa = FuncoesDB.ci(cursor,"IvaCaixa");
					String zTipoImp = FuncoesDB.cs(cursor,"TipoMovClassifica");
					String zCargaMorada = FuncoesDB.cs(cursor,"Carga_Morada");
					String zCargaCodPostal = FuncoesDB.cs(cursor,"Carga_CodPostal");
					String zCargaLocal = FuncoesDB.cs(cursor,"Carga_Localidade");
					String zCargaDataInicio = FuncoesDB.cs(cursor,"Data_Inicio");
					String zCargaHoraInicio = FuncoesDB.cs(cursor,"Hora_Inicio");
					String zDescargaMorada = FuncoesDB.cs(cursor,"Descarga_Morada");
					String zDescargaCodigoPostal = FuncoesDB.cs(cursor,"Descarga_CodPostal");
					String zDescargaLocal = FuncoesDB.cs(cursor,"Descarga_Localidade");
					String zDescargaDataFim = FuncoesDB.cs(cursor,"Data_Fim");
					String zDescargaHoradFim = FuncoesDB.cs(cursor,"Hora_Fim");
					String zOBSERVA = FuncoesDB.cs(cursor,"Observa");
					double zSaldoCliente = 0;
					String zAtcud = FuncoesDB.cs(cursor,"ATCUD");
					// The prefix is added only when a code exists. The text is printed with the QR
					// code below.
					if (zAtcud.trim().length()>0) zAtcud = "ATCUD:"+zAtcud;

					// The balance is fetched only when the config enables it and the customer is
					// not flagged Diversos. It is computed up to the document date.
					boolean usaSaldoCliente = false;
					if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao==1) {
						if (FuncoesDB.ci(cursor,"Diversos") == 0) {
							CTabClientes cliente = new CTabClientes();
							zSaldoCliente = cliente._getSaldo(L_DB_Empresa, zCodigo, zData);
							usaSaldoCliente = true;
						}
					}

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
						PrintLogo();
					}

					// impressao do cabecalho
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(config_Armazem.Linha1)));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(config_Armazem.Linha3));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(config_Armazem.Linha4));
					zprinter.NewLine();
					if (config_Armazem.Linha5.trim().length()>0) {
						zprinter.L(string_TiraAcentos(config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha6.trim().length()>0) {
						zprinter.L(string_TiraAcentos(config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha7.trim().length()>0) {
						zprinter.L(string_TiraAcentos(config_Armazem.Linha7));
						zprinter.NewLine();
					}

					zprinter.SetBold(1);
					zprinter.R(zLabelSegunda);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(zDeferencia);
					// Codes longer than 10 characters are left out entirely rather than cut. This
					// keeps the value starting at column 11 on one line.
					if (zCodigo.length()<=10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(zCodigo, 11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(zDescricao,11);

					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(zNIF),11);

					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(zMorada,11);

					// An all-zero postal code is treated as empty and its line is skipped.
					if (!zCodPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(zCodPostal+" "+zRelAtributo,11);
					}
					if (usaSaldoCliente) {
						zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(string_FDNum(zSaldoCliente, DImp));
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();

					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor,"TipoDesc")));
					zprinter.NewLine();
					zprinter.L(FuncoesDB.cs(cursor,"NumDocAT"));
					zprinter.NewLine();


					txt = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor,"VendedorDesc"));
					// The seller name is cut to 25 characters so "Vend.:" plus the name stays on
					// one line.
					if (txt.length() > 25) {
						txt = txt.substring(0,25);
					}

					if (MainMod.config_UtilConfGeral.ImpVendedorTalao==1) {
						zprinter.L("Vend.:" + txt);
					}

					zprinter.NewLine();
					zprinter.L("Data: "+FuncoesDB.cs(cursor,"Data"));

					int tamTextSimultaneo = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
					if (tamTextSimultaneo>0) {
						// The extra text applies only to paid or not-applicable documents (Afecta
						// "S+" or "NA") of type VD, FR or FS.
						if ((zAfecta.equals("S+")) || (zAfecta.equals("NA"))) {
							if ((zTipoImp.equals("VD")) || (zTipoImp.equals("FR")) || (zTipoImp.equals("FS"))) {
								zprinter.NewLine();
								zprinter.L(string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo),0,zprinter.getPrintCols());
							}
						}
					}

					// This is a substring test on the joined list, so a fragment such as "C" or
					// ";FC" also matches. Matching types print the issue time; other types print
					// the transport disclaimer only when m_via is 4 or more.
					if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cursor.getString(cursor.getColumnIndex("TipoMovClassifica")))) {
						zprinter.NewLine();
						zprinter.L("Emitido em: "+cursor.getString(cursor.getColumnIndex("DataSys")));
					} else if(m_via>=4) {
						zprinter.L("Cópia de Documento não válida para os fins");
						zprinter.NewLine();
						zprinter.L("previstos no Regime de Bens em Circulação");
						zprinter.NewLine();
					}


					zprinter.NewLine();
					zprinter.L(string_getString("-",zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Produto");
					// "Total" ends 5 columns from the right edge, leaving room for the "[code]"
					// VAT column.
					zprinter.R("Total", zprinter.getPrintCols() - 5);
					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));


					// running detalhe
					String zTextoGuiaRef = FuncoesDB.cs(cursor,"GuiaRef").trim();
					// A do-while is used because moveToFirst already sits on the first row. Header
					// and totals were read from that row, and every row, the first included,
					// prints one product line.
					do {
						zprinter.NewLine();
						if (zImprimir1Linha){
							// Re-read per row only in per-line mode. In single mode the first
							// row's value is kept for the print after the total.
							zTextoGuiaRef = FuncoesDB.cs(cursor,"GuiaRef").trim();
						}
						String Unidade = string_TiraAcentos(FuncoesDB.cs(cursor,"Unidade"));
						// The unit is cut to 4 characters to fit its column on the quantity line.
						if (Unidade.length()>4){
							Unidade = Unidade.substring(0,4);
						}
						txt = string_TiraAcentos(FuncoesDB.cs(cursor,"ProdutoDesc"));
						zprinter.L(txt,0,zprinter.getPrintCols()-18);
						// Line total = (ValorIliq - TotDescPro) + ValorIvaPro, e.g. (10.00 - 1.00)
						// + 2.07 = 11.07. This uses the price decimals, not DImp.
						zprinter.R(string_FDNum((FuncoesDB.cd(cursor,"ValorIliq") - FuncoesDB.cd(cursor,"TotDescPro")) + FuncoesDB.cd(cursor,"ValorIvaPro"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);
						zprinter.R("["+FuncoesDB.cs(cursor,"IvaTabela")+"]");

						// Exact double compare: any quantity other than exactly 1 gets its own
						// line with quantity, unit and unit price.
						if (FuncoesDB.cd(cursor,"QuantNormal")!=1) {
							zprinter.NewLine();
							zprinter.R(string_FDNum(FuncoesDB.cd(cursor,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(),10);
							zprinter.L(Unidade,12,3);
							zprinter.L("Prc:",16);
							zprinter.R(string_FDNum(FuncoesDB.cd(cursor,"PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);
						}

						//Imprime Lote (opcional)
						if (MainMod.config_ImpLote == 1) {
							if (!FuncoesDB.cs(cursor,"Lote").trim().equals("")) { //só imprime o lote caso exista um
								zprinter.NewLine();
								String zlote = "(Lote: " + FuncoesDB.cs(cursor,"Lote").trim() + ")";
								zprinter.L(" " + string_TiraAcentos(zlote),0,zprinter.getPrintCols());

								if (MainMod.config_ImpLote_DtValidade == 1) {
									zprinter.NewLine();
									zlote = "(Validade: " + FuncoesDB.cs(cursor,"DataValidade").trim() + ")";
									zprinter.L(" " + string_TiraAcentos(zlote),0,zprinter.getPrintCols());
								}


							}
						}

						//Imprime descontos % se houverem (desc.1; desc2, desc3)
						if ((cursor.getDouble(cursor.getColumnIndex("DescontoPer1"))
								 + cursor.getDouble(cursor.getColumnIndex("DescontoPer2"))
								 + cursor.getDouble(cursor.getColumnIndex("DescontoPer3"))) != 0) {

							// Non-zero percentages are joined with "+", each with two decimals; 10
							// and 5 give "10.00+5.00" in the FDNum format. Zero ones are skipped.
							String desc = "";

							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer1")) != 0) {
								desc = string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),2);
							}

							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer2")) != 0) {
								if (desc.trim().length()>0)
									desc += "+";

								desc += string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),2);
							}

							if (cursor.getDouble(cursor.getColumnIndex("DescontoPer3")) != 0) {
								if (desc.trim().length()>0)
									desc += "+";

								desc += string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),2);
							}

							desc = "Desc. % " + desc;
							zprinter.NewLine();
							zprinter.L(desc,5);
						}

						if (FuncoesDB.cs(cursor,"OutrosImpLinha").trim().length()>0) {
							zprinter.NewLine();
							String zStr = FuncoesDB.cs(cursor,"OutrosImpLinha");

							// retira a referencia ao IVA dos outros impostos com motivo de isencao
							for (int ir=0;ir<TaxasDocIva.size();ir++) {
								if (TaxasDocIva.get(ir).ResIvaOutrosImp){
									if (TaxasDocIva.get(ir).MotivoIse.trim().length()>0) {
										zStr = zStr.replace(" IVA: ["+TaxasDocIva.get(ir).MotivoIse +"]","").replace("\r\n\r\n","\r\n");
									}
								}
							}

							// Drop one trailing CRLF so LMultiLine does not print an empty last
							// line.
							if (zStr.endsWith("\r\n")) {
								zStr = zStr.substring(0,zStr.length()-2);
							}
							zStr = Funcoes.string_TiraAcentos(zStr);
							zprinter.LMultiLine(zStr,false);
						}


						if  (FuncoesDB.cs(cursor,"ObsLinha").trim().length()>0) {
							zprinter.NewLine();
							zprinter.LMultiLine(string_TiraAcentos(FuncoesDB.cs(cursor,"ObsLinha")),false);

							txt = FuncoesDB.cs(cursor,"OutrosImpLinha");
							for (int ir=0;ir<TaxasDocIva.size();ir++) {
								if (TaxasDocIva.get(ir).ResIvaOutrosImp){
									if (TaxasDocIva.get(ir).MotivoIse.trim().length()>0) {
										txt = txt.replace(" IVA: ["+TaxasDocIva.get(ir).MotivoIse +"]","").replace("\r\n\r\n","\r\n");
									}
								}
							}

							if (txt.endsWith("\r\n")) {
								txt = txt.substring(0,txt.length()-2);
							}
							txt = Funcoes.string_TiraAcentos(txt);
							zprinter.LMultiLine(txt,false);

						}




						if ((zImprimir1Linha) && (zTextoGuiaRef.length()>0)) {
							zprinter.NewLine();
							zprinter.L(" -Ref. a "+string_TiraAcentos(zTextoGuiaRef),0);
							zprinter.NewLine();
						}



					} while(cursor.moveToNext());

					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();

					// Resumo de IVA
					zprinter.L("IVA");
					zprinter.R("Taxa", zprinter.getPrintCols() - 21);
					zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
					zprinter.R("Valor", zprinter.getPrintCols());

					for (DocIva resIva: TaxasDocIva) {
						// Only slots that received a tax code are printed. Entries flagged
						// ResIvaOutrosImp show the code in parentheses and the value only.
						if (resIva.Codigo.trim().length()>0) {
							zprinter.NewLine();
							if (!resIva.ResIvaOutrosImp){
								zprinter.L(String.format("[%s]",resIva.Codigo));
								zprinter.R(string_FDNum(resIva.Taxa, 2)+"%", zprinter.getPrintCols() - 21);
								// The base shown is net of the slot's discount, e.g. 100.00 -
								// 10.00 = 90.00.
								zprinter.R(string_FDNum(resIva.Incidencia-resIva.Desconto, DImp), zprinter.getPrintCols() - 9);
							} else {
								zprinter.L(String.format("(%s)",resIva.Codigo));
							}
							zprinter.R(string_FDNum(resIva.ValIva, DImp));
							// An exemption reason is printed only for a zero rate.
							if (resIva.Taxa==0){
								if (resIva.MotivoIse.trim().length()>0) {
									zprinter.NewLine();
									zprinter.L(" -"+resIva.MotivoIse);
								}
							}
						}
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));
					if (zOBSERVA.trim().length()>0) {
						zprinter.NewLine();
						zprinter.LMultiLine(string_TiraAcentos(zOBSERVA),false);
						zprinter.L(string_getString("=",zprinter.getPrintCols()));
					}

					if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
						zprinter.NewLine();
						zprinter.L(string_getString("=",zprinter.getPrintCols()));
					}



					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("Total Iliquido");
					zprinter.R(string_FDNum(zValor, DImp));

					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(string_FDNum(zDesconto, DImp));

					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(string_FDNum(zIva, DImp));

					// Other taxes, withholding and financial discount lines appear only when
					// non-zero.
					if (zTotalOutImp!=0) {
						zprinter.NewLine();
						zprinter.L("Total Out.Imp.(n/suj.IVA)");
						zprinter.R(string_FDNum(zTotalOutImp, DImp));
					}

					if (zIRS!=0) {
						zprinter.NewLine();
						zprinter.L("Reten. Fonte");
						zprinter.R(string_FDNum(zIRS, DImp));
					}

					if (zDescontoFin!=0) {
						zprinter.NewLine();
						zprinter.L("Desconto Financeiro");
						zprinter.R(string_FDNum(zDescontoFin, DImp));
					}

					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					zprinter.L("TOTAL GERAL");
					zprinter.R(string_FDNum(zTotal, DImp));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
					if (!zImprimir1Linha){
						if (zTextoGuiaRef.length()>0) {
							zprinter.L(" -Ref. a "+string_TiraAcentos(zTextoGuiaRef));
						}
					}

					if (((zAfecta.startsWith("S")) || (zAfecta.equals("NA"))) && (MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length()>0)){
						zprinter.NewLine();
						zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
					}

					//run na lista de pagamentos

					if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo==1) {
						// excepcao para documentos de conferencia
						if (!m_tipo.equals(config_ExportVendedores.VendedorDocConfere)) {
							zsql = " Select PagaComo.Descricao,ValorTotal from MovCaixa"
									+ " Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo"
									+ " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";

							ArrayList<String> Params = new ArrayList<String>();
							Params.add(m_tipo);
							Params.add(m_numero);
							Params.add(m_ano);
							Cursor zCursor = L_DB_Empresa.Database().rawQuery(zsql, Funcoes.stringarray_ArrayList2Array(Params));
							if (zCursor != null) {
								if (zCursor.moveToFirst()) {
									zprinter.NewLine();
									zprinter.L("Pagamento:");
									do {
										zprinter.L(FuncoesDB.cs(zCursor, "Descricao"), 15);
										zprinter.R(string_FDNum(FuncoesDB.cd(zCursor, "ValorTotal"), DImp));
										zprinter.NewLine();
									} while (zCursor.moveToNext());

									// Change is shown only when the amount handed over exceeds the
									// total, e.g. 20.00 - 17.35 = 2.65.
									if (zValorOriginalEntregue > zTotal) {
										zprinter.L("Entregou:");
										zprinter.R(string_FDNum(zValorOriginalEntregue, DImp));
										zprinter.NewLine();
										zprinter.L("Troco:");
										zprinter.R(string_FDNum(zValorOriginalEntregue - zTotal, DImp));
										zprinter.NewLine();
									}

								} else { // nao tem registo de pagamentos

									if ((zAfecta.startsWith("S")) || (zAfecta.equals("NA"))) {

										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
										zprinter.L("Pagamento:");
										zprinter.L(zPagaComo, 15);
										zprinter.R(string_FDNum(zValorOriginalEntregue, DImp));
										zprinter.NewLine();

										if (zValorOriginalEntregue > zTotal) {
											zprinter.L("Entregou:");
											zprinter.R(string_FDNum(zValorOriginalEntregue, DImp));
											zprinter.NewLine();
											zprinter.L("Troco:");
											zprinter.L(zPagaComo, 15);
											zprinter.R(string_FDNum(zValorOriginalEntregue - zTotal, DImp));
											zprinter.NewLine();
										}

									}
								}
								zCursor.close();
							}
						}
					}




					zprinter.NewLine();
					zprinter.SetBold(1);

					zprinter.L(zNotaCertificacao);
					zprinter.NewLine();
					zprinter.SetBold(0);
					// excepcao para documentos de conferencia
					if (!m_tipo.equals(config_ExportVendedores.VendedorDocConfere)) {

						if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact == 1) {
							if (zCargaMorada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Carga");
								zprinter.L(zCargaMorada, 10);
								zprinter.NewLine();
								zprinter.L(zCargaCodPostal + " " + zCargaLocal, 10);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + zCargaDataInicio + " " + zCargaHoraInicio, 10);
							}

							if (zDescargaMorada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Descarga");
								zprinter.L(zDescargaMorada, 10);
								zprinter.NewLine();
								zprinter.L(zDescargaCodigoPostal + " " + zDescargaLocal, 10);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + zDescargaDataFim + " " + zDescargaHoradFim, 10);
							}

							if (zMat.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Matricula");
								zprinter.L(string_TiraAcentos(zMat), 10);
							}


						}
						if (zcomprovativo.trim().length()>0) {
							zprinter.NewLine();
							zprinter.L("Expedicao");
							zprinter.L(string_TiraAcentos(zcomprovativo), 10);
						}

					}

					if (MainMod.docNaoServeDeFactura(zTipoImp)) {
						zprinter.NewLine();
						zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FACTURA");
					}

					//Imprimir Obs1, Obs2 e Obs3
					if ((MainMod.config_UtilConfGeral.Obs1.trim().length() +
						MainMod.config_UtilConfGeral.Obs2.trim().length() +
						MainMod.config_UtilConfGeral.Obs3.trim().length())>0) {
						zprinter.NewLine();
					}

					if (MainMod.config_UtilConfGeral.Obs1.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs1);
					}

					if (MainMod.config_UtilConfGeral.Obs2.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs2);
					}

					if (MainMod.config_UtilConfGeral.Obs3.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs3);
					}


					zprinter.NewLine();

					zprinter.NewLine();
					if (zAutoFaturacao.trim().length()>0) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L(zAutoFaturacao);
					}

					if (zOutbotaoidp.trim().length()>0) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Referente a:" + zOutbotaoidp);
					}



					if (znumdocAT.trim().length()>0) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Id. AT: " + znumdocAT);
					}

					if (zregimeCaixa==1) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("IVA - regime de caixa");
						// The cash-regime summary table is printed only for RC documents. The
						// regime note itself prints for any document with IvaCaixa = 1.
						if (zTipoImp.equals("RC")) {
							//configura o resumo de iva regime caixa
							zsql = "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo"
									+" Where Tipo0=? and Num0=? and Ano0=?"
									+" Order by TabIva ";

							Cursor cIVACaixa = L_DB_Empresa.Database().rawQuery(zsql, new String[]{m_tipo, m_numero, m_ano});
							if (cIVACaixa != null) {
								if (cIVACaixa.moveToFirst()) {
									zprinter.NewLine();
									zprinter.SetBold(0);
									zprinter.L(string_getString("=",zprinter.getPrintCols()));
									zprinter.NewLine();

									zprinter.R("IVA", zprinter.getPrintCols() - 32);
									zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
									zprinter.R("Valor", zprinter.getPrintCols());
									do {
										zprinter.NewLine();
										zprinter.R(string_FDNum(FuncoesDB.cd(cIVACaixa,"TaxIva"), 2), zprinter.getPrintCols() - 32);
										zprinter.R(string_FDNum(FuncoesDB.cd(cIVACaixa,"Incidencia"), DImp), zprinter.getPrintCols() - 16);
										zprinter.R(string_FDNum(FuncoesDB.cd(cIVACaixa,"Montante"), DImp), zprinter.getPrintCols());
									} while (cIVACaixa.moveToNext());
									zprinter.NewLine();
									zprinter.L(string_getString("=",zprinter.getPrintCols()));

								}
								cIVACaixa.close();
							}


						}
					}


					// --- INICIO CODIGO DE BARRA ---
					if (MainMod.ImpTalaoCodBarras == 1) {
						// Placeholders <T>, <N> and <A> become type, number and year, e.g.
						// "<T>-<N>" with FR and 12 gives "FR-12".
						String CodBar_Valor = MainMod.ImpTalaoCodBarrasFormato;
						CodBar_Valor = CodBar_Valor.replace("<T>",m_tipo);
						CodBar_Valor = CodBar_Valor.replace("<N>",m_numero);
						CodBar_Valor = CodBar_Valor.replace("<A>",m_ano);
						zprinter.printBarCode1D(CodBar_Valor,-1,10,0f,(MainMod.ImpTalaoCodBarrasTexto==1));
					}

					//qrcode
					if (zQrcode.trim().length()>0) {
						zprinter.printQRCode(zQrcode,37,zAtcud);
					}

					// referencia para pagamento por Multibanco
					MainMod.MBRef_Return mbref = MainMod.GetReferencia_2_Imprimir(m_ctx,m_tipo,m_numero,m_ano);
					if (mbref.ok) {
						zprinter.C("Pagamento por Multibanco",0,zprinter.getPrintCols());
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.L("Entidade :",2);
						zprinter.L(mbref.entidade,15);
						zprinter.NewLine();
						zprinter.L("Referência :",2);
						zprinter.L(mbref.referencia,15);
						zprinter.NewLine();
						zprinter.L("Montante :",2);
						zprinter.L(string_FDNum(mbref.valor,2),15);
						zprinter.NewLine();
						zprinter.L("Validade :",2);
						zprinter.L(mbref.validade,15);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}

				}
				cursor.close();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			// The database is closed on every path, including after an exception.
			if (L_DB_Empresa.Database().isOpen()) L_DB_Empresa.close();
		}
		// Always returns true, even when an exception was caught; callers learn of a failure only
		// through m_lastError.
		return true;
	}

	// get do ReciboMov
	private String getReciboSQL() {
		// The three placeholders are bound in the order Tipo, Numero, Ano. The inner joins on
		// v_TabPostal and TabTipoMov mean a movement with no matching postal code or type returns
		// no row at all.
		String LXsql = "";
		LXsql = "Select IfNull(MovCliente.ATCUD,'') as ATCUD, ";
		LXsql = LXsql + " ifnull(MovCliente.QRCode,'') as QRCode,";
		LXsql = LXsql + " ifnull(MovCliente.NumDocAT,'') as NumDocAT,";
		LXsql = LXsql + " IfNull(MovCliente.RegistoServer,0) as RegistoServer,";
		LXsql += " MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Carga, MovCliente.Descarga, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, MovCliente.Numero, MovCliente.DataSys, MovCliente.Observa, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc, NotaCertificacao, MovCliente.Afecta, IfNull(PagaComo.Descricao,'') as PagaComoDesc";
		LXsql += " From MovCliente";
		LXsql += " Inner Join v_TabPostal ";
		LXsql += " on v_TabPostal.Codigo = MovCliente.CodPostal";
		LXsql += " Inner Join TabTipoMov ";
		LXsql += " on TabTipoMov.Codigo = MovCliente.Tipo";
		LXsql += " Left Outer Join TabVendedor ";
		LXsql += " on TabVendedor.Codigo = MovCliente.Vendedor";

		LXsql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo";
		LXsql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";

		LXsql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?";

		return LXsql;
	}

	// get do ReciboMov com as linhas dos documentos liquidados
	private String getReciboSQLDisc() {
		// Returns one row per settled document, with the receipt header columns repeated on each
		// row. Because the LinRec joins are left joins, a receipt with no lines still yields a
		// single row whose line columns are null.
		String LXsql = "";
		LXsql = "Select IfNull(MovCliente.ATCUD,'') as ATCUD, ";
		LXsql = LXsql + " ifnull(MovCliente.QRCode,'') as QRCode,";
		LXsql = LXsql + " ifnull(MovCliente.NumDocAT,'') as NumDocAT,";
		LXsql = LXsql + " IfNull(MovCliente.RegistoServer,0) as RegistoServer,";
		LXsql += " MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Carga, MovCliente.Descarga, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, MovCliente.Numero, MovCliente.DataSys, MovCliente.Observa, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc, MovCliente.NotaCertificacao, MovCliente.Afecta, IfNull(PagaComo.Descricao,'') as PagaComoDesc,";
		LXsql += " LinRec.Tipo as Tipo1, ifnull(TM.Descricao,'') as FaturaDesc, LinRec.Num as Num1, LinRec.Ano as Ano1, Round(LinRec.Valor,4) as Avalor, ";
		LXsql += " Round(MC.SaldoDoc,4) as SaldoDoc, Round(MC.TotalDoc,4) as TotalFatura, MC.Data as DataFatura, MC.NumDocAt as NumDocAtFatura ";

		LXsql += " From MovCliente";
		LXsql += " Inner Join v_TabPostal ";
		LXsql += " on v_TabPostal.Codigo = MovCliente.CodPostal";
		LXsql += " Inner Join TabTipoMov ";
		LXsql += " on TabTipoMov.Codigo = MovCliente.Tipo";
		LXsql += " Left Outer Join TabVendedor ";
		LXsql += " on TabVendedor.Codigo = MovCliente.Vendedor";

		LXsql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo";
		LXsql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";

		LXsql += " Left Outer Join LinRec on LinRec.TipoRec = MovCliente.Tipo and LinRec.NumRec = MovCliente.Numero and LinRec.AnoRec = MovCliente.Ano ";
		LXsql += " Left Outer Join MovCliente as MC on MC.Tipo = LinRec.Tipo and MC.Numero = LinRec.Num and MC.Ano=LinRec.Ano ";
		LXsql += " Left Outer Join TabTipoMov as TM on TM.Codigo=LinRec.Tipo ";

		LXsql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?";

		return LXsql;
	}

	// get dos pagamentos do recibo ( MovCaixa )
	private String getReciboPagaComoSQL() {
		// A receipt with several payment methods yields one row per MovCaixa entry. Movements with
		// no MovCaixa rows yield none.
		String LXsql;

		LXsql = "Select PagaComo.Descricao, ValorTotal ";
		LXsql += " From MovCaixa Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo ";
		LXsql += " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=? ";
		return LXsql;
	}

	// get do resumo IVA Regime Caixa
	private String getReciboIvaCaixaSQL() {
		String LXsql;

		// Rows come back ordered by TabIva so the summary table prints in a stable order.
		LXsql = "Select TaxIva, Incidencia, Montante";
		LXsql += " from V_AtribuiIvaCaixa_Resumo";
		LXsql += " Where Tipo0=? and Num0=? and Ano0=?";
		LXsql += " Order by TabIva ";

		return LXsql;
	}

	/**
	 * Returns true on every path, including errors. Callers must check m_lastError to tell whether
	 * printing failed.
	 */
	private boolean ImprimeRecibo80mm() {
		Cursor LXcursor;
		int LXautofac = 0;
		String LXpagaComo = "";
		int LXIvaCaixa = 0;
		String LXTipoMovClassifica = "";
		double LXtotaldoc = 0;
		double LXdesconto = 0;
		String LXatribuicoes = "";
		String LXqrcode = "";
		String LXatcud = "";
		String LXviatext="";

		String LXnota = "";
		String LXafecta = "";

		// ABRE BASE DE DADOS
		DB_Empresa LXappo = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		// The database is opened before the try block, so the finally block is what closes it on
		// every exit, including the early returns.
		LXappo.open();

		try {

			// ***DOCS CLIENTES
			LXcursor = LXappo.Database().rawQuery(getReciboSQL(), new String[] { m_tipo, m_numero, m_ano });

			LXviatext="";
			// Only values 0 to 4 get a caption. Any other m_via prints an empty copy line.
			if (m_via==0) LXviatext="Segunda Via";
			if (m_via==1) LXviatext="Original";
			if (m_via==2) LXviatext="Duplicado";
			if (m_via==3) LXviatext="Triplicado";
			if (m_via==4) LXviatext="Quadruplicado";



			// A null cursor ends the job silently, with nothing printed and no error recorded.
			if (LXcursor == null)
				return true;

			if (LXcursor.moveToFirst()) {

				LXautofac = FuncoesDB.ci(LXcursor, "AutoFacturacao");

				LXatribuicoes = FuncoesDB.cs(LXcursor, "Atribuicoes");

				// Reprinting (via 0) a receipt already registered on the server is refused when
				// attributions are enabled and this receipt has none. The cursor is closed here
				// because the later close is skipped.
				if (FuncoesDB.ci(LXcursor, "RegistoServer") == 1) {
					if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) {
						if (m_via==0 && LXatribuicoes.trim().length()==0) {
							LXcursor.close();
							m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
							return true;
						}
					}
				}


				LXqrcode=FuncoesDB.cs(LXcursor, "QRCode");


				LXafecta=FuncoesDB.cs(LXcursor, "Afecta");
					LXpagaComo=Funcoes.string_TiraAcentos( FuncoesDB.cs(LXcursor, "PagaComoDesc"));
					LXtotaldoc = FuncoesDB.cd(LXcursor, "TotalDoc");
					LXdesconto = FuncoesDB.cd(LXcursor, "Desconto");

				String cod=FuncoesDB.cs(LXcursor, "Codigo");
				String nome=Funcoes.string_TiraAcentos(FuncoesDB.cs(LXcursor, "Descricao"));
				String morada=Funcoes.string_TiraAcentos(FuncoesDB.cs(LXcursor, "Morada"));
				String codpostal=FuncoesDB.cs(LXcursor, "CodPostal");
				String codpostaldesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(LXcursor, "CodPostalDesc"));
				String contrib=FuncoesDB.cs(LXcursor, "Contribuinte");
				String tipo=Funcoes.string_TiraAcentos( FuncoesDB.cs(LXcursor, "TipoDesc"));
				String deferencia=Funcoes.string_TiraAcentos( FuncoesDB.cs(LXcursor, "Deferencia"));
				String data=FuncoesDB.cs(LXcursor, "Data");
				LXnota=FuncoesDB.cs(LXcursor, "NotaCertificacao");
				String vendedor=FuncoesDB.cs(LXcursor, "VendedorDesc");
				String observa=FuncoesDB.cs(LXcursor, "Observa");
				double saldocli=0;
				LXatcud=FuncoesDB.cs(LXcursor, "ATCUD");

				LXIvaCaixa=FuncoesDB.ci(LXcursor, "IvaCaixa");
				LXTipoMovClassifica=FuncoesDB.cs(LXcursor, "TipoMovClassifica");

				int imprimesaldo=0;
				if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) {
					// The customer balance is only looked up and printed when Afecta neither
					// starts with "S" nor equals "NA". Those same values trigger the fallback
					// payment line further down.
					if (!LXafecta.startsWith("S")&&!LXafecta.equals("NA")) {

						CTabClientes LXCli = new CTabClientes();
						saldocli=LXCli._getSaldo(LXappo, cod, data);
						imprimesaldo=1;
					}
				}

				vendedor=Funcoes.string_TiraAcentos(vendedor);
				// Truncated to 25 characters so that "Vend.:" plus the name leaves room for the
				// right-aligned date on the same line.
				if (vendedor.length()>25) vendedor=vendedor.substring(0,25);

				// The prefix is added only when an ATCUD exists. The result is later passed as the
				// caption of the QR code.
				if (LXatcud.trim().length()>0) LXatcud="ATCUD:"+LXatcud;

				if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) { PrintLogo(); }


				// linhas do cabecalho do recibo
				zprinter.PFont(zprinter.ZFONT_Warwick_P4,1);
				zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));

				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha2));
				zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha3));
				zprinter.NewLine();

				if (MainMod.config_Armazem.Linha4.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha4));
					zprinter.NewLine();
				}
				if (MainMod.config_Armazem.Linha5.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
					zprinter.NewLine();
				}
				if (MainMod.config_Armazem.Linha6.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
					zprinter.NewLine();
				}
				if (MainMod.config_Armazem.Linha7.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
					zprinter.NewLine();
				}
				zprinter.SetBold(1);
					zprinter.R(LXviatext);
				zprinter.NewLine();
				zprinter.SetBold(0);

			   	zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(deferencia);

				// Codes longer than 10 characters are left off the receipt entirely rather than
				// being cut.
				if (cod.length()<=10) {
					zprinter.NewLine();
					zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(cod,11);
				}


				zprinter.NewLine();
				zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(nome,11);

				zprinter.NewLine();
				zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contrib),11);
				zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(morada,11);

				// "0000000000" is treated as "no postal code", so that line is skipped.
				if (!codpostal.equals("0000000000")) {
					zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(codpostal+" "+codpostaldesc,11);
				}

				if (imprimesaldo!=0) {
					zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(saldocli,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}

			    zprinter.NewLine();
			   	zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();

				zprinter.L(tipo);
				String aux=FuncoesDB.cs(LXcursor, "NumDocAT");
				zprinter.R(aux );

				zprinter.NewLine();
				zprinter.L("Vend.:"+vendedor);
				zprinter.R("Data: "+FuncoesDB.cs(LXcursor, "Data"));
				zprinter.NewLine();

			   	zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
				// The amount in words comes from TotalDoc, the same value printed as TOTAL GERAL.
				aux="Recebemos de V. Exas. o montante de "+Funcoes.string_Extenso(LXtotaldoc, "EUROS" , "M")  ;
				zprinter.NewLine();
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(aux)));
				zprinter.NewLine();
		   		zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

				if (observa.trim().length() > 0) {
					zprinter.NewLine();
					zprinter.LMultiLine(Funcoes.string_TiraAcentos(observa),false);
					zprinter.NewLine();
		   			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				}

			}
			// If moveToFirst failed, the header is skipped but the footer still prints, using the
			// default values set above.
			LXcursor.close();

			zprinter.NewLine();
			zprinter.SetBold(0);
			// **** LINHAS DE PAGAMENTO ****
			Cursor LXcursor1 = null;
			// ***DOCS CLIENTES MOVIMENTOS PAGA COMO
			LXcursor1 = LXappo.Database().rawQuery(getReciboPagaComoSQL(), new String[] { m_tipo, m_numero, m_ano });
			if (LXcursor1 != null) {
				if (LXcursor1.moveToFirst()) {
					zprinter.L("Pagamento :");
					do {

						zprinter.L(FuncoesDB.cs(LXcursor1, "Descricao"),15);
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursor1, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					zprinter.NewLine();

					} while (LXcursor1.moveToNext());
				} else {
					// With no MovCaixa rows, a single payment line is built from the header's
					// PagaComoDesc and TotalDoc, but only for these Afecta values. Otherwise no
					// payment line is printed.
					if (LXafecta.startsWith("S")||LXafecta.equals("NA")) {

							zprinter.L("Pagamento :");
							zprinter.L(LXpagaComo,15);
							zprinter.R(Funcoes.string_FDNum(LXtotaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();

					}
				}
				LXcursor1.close();
			}
			// **** FIM LINHAS DE PAGAMENTO ****

   			zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
			zprinter.NewLine();

			// linhas de rodape: Caso exista nota de certificacao
			// imprime
			zprinter.SetBold(1);
				// Printed even when empty, in which case only the bold setting and an empty line
				// result.
				zprinter.L(LXnota);

			// linhas de rodape: total de iva, totais gerais...
			zprinter.NewLine();


				// The early payment discount line appears only for a non-zero discount.
				if (LXdesconto != 0) {
				    zprinter.NewLine();
				    zprinter.NewLine();
					zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
					zprinter.L("Desconto PP");
					zprinter.R(Funcoes.string_FDNum(LXdesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}

			zprinter.NewLine();
			    zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,1);
					zprinter.L( "TOTAL GERAL");
					zprinter.R(Funcoes.string_FDNum(LXtotaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));


			// ***DOCS DE FATURAS QUE SE CONSIGAN AUTO FACTURAR

			if (LXautofac == 1) {
				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
			}
			// ***DOCS CLIENTES MOVIMENTOS ATRIBUI
			if (LXatribuicoes.trim().length() > 0) {

				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L("Referente a:" + LXatribuicoes);
				zprinter.NewLine();
			}
			// ***DOCS CLIENTES MOVIMENTOS IVA REGIME CAIXA
			if (LXIvaCaixa == 1) {

				zprinter.NewLine();

				zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
				// Only movements classified "RC" get the per-rate table. Others show just the
				// caption.
				if (LXTipoMovClassifica.equals("RC")) {

					Cursor LXcursorAux = null;
					LXcursorAux = LXappo.Database().rawQuery(getReciboIvaCaixaSQL(),
							new String[] { m_tipo, m_numero, m_ano });
					if (LXcursorAux != null) {
						if (LXcursorAux.moveToFirst()) {

							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							// The three headers are right-aligned to end at cols-32, cols-16 and
							// cols. For example, with 48 columns they end at 16, 32 and 48. The
							// value rows below use the same end positions so the columns line up.
							zprinter.R("IVA",zprinter.getPrintCols()-32);
							zprinter.R("Incidencia",zprinter.getPrintCols()-16);
							zprinter.R("Valor",zprinter.getPrintCols());
							do {
								zprinter.NewLine();



								// The tax rate always shows 2 decimals, while the amounts use
								// CasaDec.
								zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursorAux, "TaxIva"), 2),zprinter.getPrintCols()-32);

								zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursorAux, "Incidencia"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
								zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(LXcursorAux, "Montante"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols());

							} while (LXcursorAux.moveToNext());
							zprinter.NewLine();
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						}
						LXcursorAux.close();
					}
				}
			}


				if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(zprinter.ZFONT_Warwick_P4,0);
					zprinter.SetBold(0);
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
				}



			// Without a QR code, four blank lines feed the paper past the tear bar. When a QR code
			// is present, it takes that space instead.
			if (LXqrcode.trim().length()==0) {
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}

			// Imprime QRCode
			if (LXqrcode.trim().length()>0) {

				zprinter.printQRCode(LXqrcode,30,LXatcud);
			}





		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();
		} finally {
			// Closes the database only if it is still open, so a close that already happened
			// elsewhere does not run again.
			if (LXappo.Database().isOpen()) {
				LXappo.close();
			}
		}

		return true;
	}

    /**
     * Every path returns true, including the blocked reprint and a caught exception, so callers
     * can only detect a failure through m_lastError.
     */
    private boolean ImprimeRecibo80mmDisc( ) {

        String cSQL      = "";
        Cursor cur = null;
        DB_Empresa db    = new DB_Empresa(this.m_ctx, MainMod.DB_EmpresaName);

        db.open();
        try {

            cSQL =  getReciboSQLDisc(); //obtem a sentenca

            // The three parameters are bound in the order type, number, year. The payment and VAT
            // queries below reuse the same order.
            cur     = db.Database().rawQuery( cSQL, new String[] { m_tipo, m_numero, m_ano });
            // Any m_via outside 0..4 prints an empty copy header.
            String cViaCab = m_via == 0 ? "Segunda Via" :
                             (m_via == 1 ? "Original" :
                             (m_via == 2 ? "Duplicado" :
                             (m_via == 3 ? "Triplicado" :
                             (m_via == 4 ? "Quadruplicado" : ""))));


            if (cur != null){

                String cQRCode         = "";
                String cATCUD          = "";
                String cAfecta         = "";
                String cPagaComo       = "";
                String cNotaCert       = "";
                String cIvaCaixa       = "";
                double nTotal          = 0;
                double nDesconto       = 0;
                int    nAutoFacturacao = 0;
                int    nIvaCaixa       = 0;

                // Each row of this query carries the receipt header plus one settled document. The
                // header fields are read from the first row, and the do-while below prints that
                // same first row before advancing.
                if (cur.moveToFirst()) {

                    nAutoFacturacao        = FuncoesDB.ci( cur, "AutoFacturacao");
					String cAtribuicoes    = FuncoesDB.cs( cur, "Atribuicoes");

                    // A reprint (m_via 0) of a server-registered document is refused when
                    // attributions are active and Atribuicoes is blank. Nothing is printed, and
                    // the error goes to m_lastError.
                    if (FuncoesDB.ci( cur, "RegistoServer") == 1){  //Tem que ser documento do servidor
						if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1") &&  //Activo as atribuicoes
					    (m_via == 0 && cAtribuicoes.trim().length() == 0)){  // nao existem atribuicoes e e a segunda via
							m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
							// This path closes the cursor and database itself, which is why the
							// finally block checks isOpen before closing.
							cur.close();
							db.close();
							return true;
						}
					}

                    cQRCode               = FuncoesDB.cs( cur, "QRCode");
                    cAfecta               = FuncoesDB.cs( cur, "Afecta");
                    cPagaComo             = Funcoes.string_TiraAcentos(  FuncoesDB.cs( cur, "PagaComoDesc") );
                    nTotal                = FuncoesDB.cd( cur, "TotalDoc");
                    nDesconto             = FuncoesDB.cd( cur, "Desconto");
                    String cCodigo        = FuncoesDB.cs( cur, "Codigo");
                    String cNome          = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "Descricao"));
                    String cMorada        = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "Morada"));
                    String cCodPost       = FuncoesDB.cs( cur, "CodPostal");
                    String cCodPostDesc   = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "CodPostalDesc"));
                    String cContribuinte  = FuncoesDB.cs( cur, "Contribuinte");
                    String cTipo          = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "TipoDesc"));
                    String cDeferencia    = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "Deferencia"));
                    String cData          = FuncoesDB.cs( cur, "Data");
                    String cObserva       = FuncoesDB.cs( cur, "Observa");
                    cATCUD                = FuncoesDB.cs( cur, "ATCUD");
                    double nSaldoCli      = 0;
                    int    showSaldoCli   = 0;

                    // The prefix is added only when ATCUD is non-blank, so an empty value reaches
                    // printQRCode as "".
                    if (cATCUD.trim().length() > 0) {
                        cATCUD = "ATCUD:" + cATCUD ;
                    }

                    nAutoFacturacao = FuncoesDB.ci( cur, "AutoFacturacao");

                    if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1){
                        // The customer balance, as at the document date, is shown only when
                        // enabled in config and when Afecta neither starts with "S" nor equals
                        // "NA". This is the same test that allows the fallback payment line below.
                        if (!(cAfecta.startsWith("S") || cAfecta.equals("NA"))) {
                            CTabClientes c = new CTabClientes();
                            nSaldoCli    = c._getSaldo(db, cCodigo,cData);
                            showSaldoCli = 1;
                        }
                    }

                    cNotaCert  = FuncoesDB.cs( cur, "NotaCertificacao");
                    cIvaCaixa  = FuncoesDB.cs( cur, "TipoMovClassifica");

                    nIvaCaixa = FuncoesDB.ci( cur, "IvaCaixa");

                    if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1){ // Imprime logo

                        PrintLogo();

                    }

                    // Only the first warehouse line uses font size 1 and bold 2, and only it goes
                    // through JustNaoCorta. Both font and bold are reset right after it.
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                    zprinter.SetBold(2);
                    zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1) ));
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                    zprinter.SetBold(0);
                    zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha2) );
                    zprinter.NewLine();
                    zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha3) );
                    zprinter.NewLine();
                    if (MainMod.config_Armazem.Linha4.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha4) );
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha5.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha5) );
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha6.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha6) );
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha7.trim().length() > 0){
                        zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_Armazem.Linha7) );
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.R( cViaCab );
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L(cDeferencia);
                    // Codes longer than 10 characters are left out entirely. Values in this block
                    // start at column 11, after the labels.
                    if (cCodigo.length() <= 10) {
                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Código :");
                        zprinter.L(cCodigo, 11);
                    }
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(cNome, 11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(cContribuinte), 11);
                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(cMorada, 11);
                    // A postal code of "0000000000" is treated as absent, and its line is skipped.
                    if (!cCodPost.equals("0000000000")){
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(cCodPost + " " + cCodPostDesc, 11);
                    }
                    if (showSaldoCli != 0){
                        zprinter.NewLine();
                        zprinter.L("Saldo do Cliente (a Data):");
                        zprinter.R(Funcoes.string_FDNum(nSaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L(cTipo);
                    zprinter.R( FuncoesDB.cs( cur, "NumDocAT") );
                    zprinter.NewLine();

                    String vendedorDesc = Funcoes.string_TiraAcentos( FuncoesDB.cs( cur, "VendedorDesc") );
                    // The seller name is cut to 25 characters, so "Vend.:" plus the name takes at
                    // most 31 columns on the line shared with the date.
                    if( vendedorDesc.length() > 25 ) vendedorDesc = vendedorDesc.substring(0,25);

                    zprinter.L( "Vend.:" + vendedorDesc);
                    zprinter.R("Data: "  + FuncoesDB.cs( cur, "Data"));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));

                    String cRecebemos = "Recebemos de V. Exas. o montante de " + Funcoes.string_Extenso(nTotal, "EUROS", "M");

                    zprinter.NewLine();
                    zprinter.L(zprinter.JustNaoCorta( Funcoes.string_TiraAcentos(cRecebemos) ));
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("Documento(s) atribuído(s)");
                    zprinter.R("Data");
                    zprinter.NewLine();

                    // The three amount columns sit at offsets cols-32, cols-16 and cols. For
                    // example, 48 columns gives 16, 32 and 48. The rows below and the VAT table
                    // use the same offsets so the values line up with these headings.
                    zprinter.R("Total"    , zprinter.getPrintCols() - 32);
                    zprinter.R("Por Pagar", zprinter.getPrintCols() - 16);
                    zprinter.R("Pago"     , zprinter.getPrintCols());
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    //Movimentos
                    do{

                        //linha 1
                        zprinter.L(cur.getString(cur.getColumnIndex("NumDocAtFatura")));
                        zprinter.R(cur.getString(cur.getColumnIndex("DataFatura")));
                        zprinter.NewLine();
                        zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("TotalFatura")), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 32);
                        zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("SaldoDoc"))   , MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                        zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("Avalor"))     , MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
                        zprinter.NewLine();

                    }while (cur.moveToNext() );

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                    if (cObserva.trim().length() > 0){
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(cObserva), false );
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    }

                }

                // If the first query returned no rows, the header and document lines are skipped.
                // The payment, totals and footer below still print, with nTotal, nDesconto and the
                // flags left at 0.
                cur.close();
                zprinter.NewLine();
                zprinter.SetBold(0);
                cur = db.Database().rawQuery( getReciboPagaComoSQL(), new String[] { m_tipo, m_numero, m_ano });

                if (cur != null){

                    if (cur.moveToFirst()) {
                        zprinter.L("Pagamento :");
                        do {

                            zprinter.L( FuncoesDB.cs( cur, "Descricao"),15);
                            zprinter.R( Funcoes.string_FDNum( FuncoesDB.cd( cur, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal) );
                            zprinter.NewLine();
                        } while (cur.moveToNext() );
                    } else {
                        if (cAfecta.startsWith("S") || cAfecta.equals("NA")) {
                            zprinter.L("Pagamento :");
                            zprinter.L( cPagaComo, 15);
                            zprinter.R( Funcoes.string_FDNum( nTotal, MainMod.config_ParamGeral.DocCliRapidNumDecTotal) );
                            zprinter.NewLine();
                        }
                    }
                    cur.close();
                }

                //Totais
                zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold (1);
                zprinter.L( cNotaCert );
                zprinter.NewLine();

                // The discount line appears only when the discount is non-zero.
                if (nDesconto != 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0 );
                    zprinter.L("Desconto PP");
                    zprinter.R(Funcoes.string_FDNum(nDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                }
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.L("TOTAL GERAL");
                zprinter.R(Funcoes.string_FDNum(nTotal, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

                zprinter.NewLine();
                if (nAutoFacturacao == 1) {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L("Documento de Autofaturacao");
                }

                if (nIvaCaixa == 1) {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L("IVA - regime de caixa");
                    // The VAT cash-basis table prints only when IvaCaixa is 1 and
                    // TipoMovClassifica is exactly "RC". Otherwise only the caption is printed.
                    if (cIvaCaixa.equals("RC")){
                        cur = db.Database().rawQuery( getReciboIvaCaixaSQL(), new String[] { m_tipo, m_numero, m_ano });
                        if( cur!=null ) {
                            if (cur.moveToFirst()) {
                                zprinter.NewLine();
                                zprinter.SetBold(0);
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                zprinter.NewLine();
                                zprinter.R("IVA"       , zprinter.getPrintCols() - 32);
                                zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                                zprinter.R("Valor"     , zprinter.getPrintCols());
                                do {
                                    zprinter.NewLine();
                                    // The rate always uses 2 decimals, while base and amount use
                                    // CasaDec.
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
                                } while (cur.moveToNext());
                                zprinter.NewLine();
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                            }
                            cur.close();
                        }
                    }
                }

                if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0){
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0 );
                    zprinter.SetBold(0);

                    zprinter.L( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.DocCliRapidTextoFimDoc) );
                }
                // Without a QR code, four blank lines are fed instead.
                if (cQRCode.trim().length() == 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                }

                if (cQRCode.trim().length() > 0) {
                    zprinter.printQRCode(cQRCode, 30, cATCUD);
                }

            }



        } catch (Exception t){
            // getMessage may be null for some exceptions, so m_lastError can end up null here.
            t.printStackTrace();
            m_lastError = t.getMessage();
        }
        finally {
            if (db.Database().isOpen()) { db.close(); }
        }
        return true;

    }

	/**
	 * Prints the receipt identified by m_tipo, m_numero and m_ano to zprinter. The result is
	 * always true, even on error, so callers must read m_lastError to detect failure.
	 */
	private boolean ImprimeRecibo58mm()
	{
		boolean lOK = true;
		DB_Empresa oDBEmp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		
		Cursor lcurRecibo = null;
		Cursor lcurRecebido = null;
		Cursor lcurIva = null;
		
		oDBEmp.open();
		try 
		{
			// All three queries bind the same parameters in the order tipo, numero, ano.
			lcurRecibo = oDBEmp.Database().rawQuery(getReciboSQL(),new String[]{m_tipo, m_numero, m_ano});
			
			String auxViaStr = "";
			
			// 0 is the reprint heading and 1 to 4 are the numbered copies. Any other value leaves
			// the heading empty.
			if (m_via == 0)
			{
				auxViaStr = "Segunda Via";
			}
			else if (m_via == 1)
				 {
					 auxViaStr = "Original";
				 }
				 else if (m_via == 2)
				 	  {
					 	  auxViaStr = "Duplicado";
				 	  }
				 	  else if (m_via == 3)
				 	  	   {
				 		   	   auxViaStr = "Triplicado";
				 	  	   }
					 	   else if (m_via == 4)
					 		    {
					 			    auxViaStr = "Quadruplicado";
					 		    }				
			
			if (lcurRecibo != null)
			{
				double   Desconto     = 0;
				double   TotalDoc     = 0;
				double   SaldoCli     = 0;
				boolean  lCalculoSaldo = false;
				String	 qr = ""; 
				String  Afecta       = "";
				String  PagaComoDesc = "";
				String  atcud = "";
				int		autoFacturacao = 0;
				String  Atribuicoes = "";
				int     ivaCaixa = 0;
				int     registoServer = 0;
				String tipoMovClassifica = "";
				String NotaCertificacao = "";
				
				if (lcurRecibo.moveToFirst())
				{
					autoFacturacao = FuncoesDB.ci(lcurRecibo, "AutoFacturacao");
					
					Atribuicoes = FuncoesDB.cs(lcurRecibo, "Atribuicoes");
					registoServer = FuncoesDB.ci(lcurRecibo, "RegistoServer");
										
					// A server-registered second copy (m_via 0) with attributions enabled but none
					// recorded prints nothing. It sets m_lastError, closes the cursor and database
					// itself, and returns true.
					if (registoServer == 1)
						if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1"))
							if (m_via == 0 )	
								if (Atribuicoes.trim().length() == 0)
								{
									m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
									lcurRecibo.close();
									oDBEmp.close();
									return lOK;	
								}
					
					qr = FuncoesDB.cs(lcurRecibo, "QRCode");
					Afecta       = FuncoesDB.cs(lcurRecibo, "Afecta");
					PagaComoDesc = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"PagaComoDesc"));
					TotalDoc     = FuncoesDB.cd(lcurRecibo,"TotalDoc");	
					Desconto     = FuncoesDB.cd(lcurRecibo,"Desconto");	
					
					String Cliente = FuncoesDB.cs(lcurRecibo,"Codigo");
					String Nome    = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"Descricao"));
					String Morada  = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"Morada"));
					String CodPostal = FuncoesDB.cs(lcurRecibo,"CodPostal");
					String CodPostalDesc = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"CodPostalDesc"));
					String Contrib = FuncoesDB.cs(lcurRecibo,"Contribuinte");
					String Titulo = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"TipoDesc"));
					String Descricao = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"Deferencia"));
					String Data = FuncoesDB.cs(lcurRecibo,"Data");
					NotaCertificacao = FuncoesDB.cs(lcurRecibo, "NotaCertificacao");
					
					ivaCaixa = FuncoesDB.ci(lcurRecibo, "IvaCaixa");
					tipoMovClassifica = FuncoesDB.cs(lcurRecibo,"TipoMovClassifica");
					String Observa   = FuncoesDB.cs(lcurRecibo, "Observa");		
					atcud = FuncoesDB.cs(lcurRecibo,"ATCUD");
					// The prefix is added only when a code exists, so an empty ATCUD gives the QR
					// code an empty caption.
					if (atcud.trim().length() > 0)
						atcud = "ATCUD:" + atcud;
					
					// The client balance is only computed when this option is on and Afecta
					// neither starts with "S" nor equals "NA".
					if ((MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) && (!Afecta.startsWith("S") && !Afecta.equals("NA")))
					{
						CTabClientes oCli = new CTabClientes();
						SaldoCli = oCli._getSaldo(oDBEmp, Cliente, Data);
						lCalculoSaldo = true;
					}
					
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
					{
						PrintLogo();
					}

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(config_Armazem.Linha1)));
					zprinter.NewLine();
					
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(config_Armazem.Linha3));
					zprinter.NewLine();
					
					if (config_Armazem.Linha4.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha4));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha5.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha6.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (config_Armazem.Linha7.trim().length() > 0)
					{
						zprinter.L(string_TiraAcentos(config_Armazem.Linha7));
						zprinter.NewLine();
					}
					
					zprinter.SetBold(1);
			        zprinter.R(auxViaStr);
			        zprinter.NewLine();
			        zprinter.SetBold(0);
			        zprinter.L(string_getString("=",zprinter.getPrintCols()));
					zprinter.NewLine();

			        zprinter.L(Descricao);
			                 
		            // Client codes longer than 10 characters are left off the receipt entirely.
		            if (Cliente.length() <= 10)
		            {
		            	zprinter.NewLine();
			            zprinter.SetBold(1);
		            	zprinter.L("Código :");
		            	zprinter.L(Cliente,11);
		            }
		            
		            zprinter.NewLine();
		            zprinter.SetBold(1);
	            	zprinter.L("NOME :");
	            	zprinter.L(Nome,11);
	            	
	            	zprinter.NewLine();
		            zprinter.SetBold(0);
	            	zprinter.L("Contrib.:");
	            	zprinter.L(GetContribImpDocCliRapid(Contrib),11);
		        	
	            	zprinter.NewLine();
	                zprinter.L("Morada:");
	                zprinter.L(Morada,11);

	                // A postal code of exactly "0000000000" suppresses the whole postal line.
	                if (!CodPostal.equals("0000000000"))
	                {
		                zprinter.NewLine();
		                zprinter.L("C.Post.:");
		                zprinter.L(CodPostal + " " + CodPostalDesc,11);
	                }
	                
	                if (lCalculoSaldo)
	                {
	                	zprinter.NewLine();
		                zprinter.L("Saldo do Cliente (a Data):");
		                zprinter.R(string_FDNum(SaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
	                }	
	                
	                zprinter.NewLine();
	                zprinter.L(string_getString("=",zprinter.getPrintCols()));

	                zprinter.NewLine();
	                zprinter.L(Titulo);
	                
					zprinter.NewLine();
		            zprinter.L(FuncoesDB.cs(lcurRecibo,"NumDocAT"));
	                    
	                zprinter.NewLine();
	                String VendedorDesc = string_TiraAcentos(FuncoesDB.cs(lcurRecibo,"VendedorDesc"));
	                
	                // Truncating to 25 characters keeps the "Vend.:" line at 31 characters at
	                // most.
	                if (VendedorDesc.length() > 25)
	                	VendedorDesc = VendedorDesc.substring(0, 25);
	                
	                zprinter.L("Vend.:" + VendedorDesc);
	                
	                zprinter.NewLine();
	                zprinter.L("Data: " + FuncoesDB.cs(lcurRecibo,"Data"));

	                zprinter.NewLine();
	                zprinter.L(string_getString("-",zprinter.getPrintCols()));

	                String recebemos = "Recebemos de V. Exas. o montante de " + string_Extenso(TotalDoc,"EUROS","M");
	                
	            	zprinter.NewLine();
	            	zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(recebemos)));

	            	zprinter.NewLine();
	                zprinter.L(string_getString("=",zprinter.getPrintCols()));
	                
	                if (Observa.trim().length() > 0)
	                {
	                	zprinter.NewLine();
	                	zprinter.LMultiLine(string_TiraAcentos(Observa), false);
	                	zprinter.NewLine();
	                	zprinter.L(string_getString("=",zprinter.getPrintCols()));
	                }
				}
				else
				{
					TotalDoc   = 0;
					PagaComoDesc = "";
				}
				// Closed here because the cursor is not needed for the payment section, and the
				// finally block does not close it.
				lcurRecibo.close();				
	
				zprinter.NewLine();
				zprinter.SetBold(0);
				lcurRecebido = oDBEmp.Database().rawQuery(getReciboPagaComoSQL(),new String[]{m_tipo, m_numero, m_ano});
				if (lcurRecebido != null)
				{
					if (lcurRecebido.moveToFirst())
					{
						zprinter.L("Pagamento");
						do 
						{	
							zprinter.L(FuncoesDB.cs(lcurRecebido, "Descricao"),12);
							zprinter.R(string_FDNum(FuncoesDB.cd(lcurRecebido, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						} while (lcurRecebido.moveToNext()); 
					}
					else
					{
						// With no payment rows, a single line built from PagaComoDesc and TotalDoc
						// is printed instead. This happens only for the same Afecta values that
						// skip the balance calculation above.
						if (Afecta.startsWith("S") || Afecta.equals("NA"))
						{
							zprinter.L("Pagamento");
							zprinter.L(PagaComoDesc,12);
							zprinter.R(string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						}
					}
					lcurRecebido.close();
				}
				zprinter.L(string_getString("-",zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(NotaCertificacao);
				zprinter.NewLine();
				
				// The prompt-payment discount line appears only when the discount is non-zero.
				if (Desconto != 0)
				{
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.L("Desconto PP");
					zprinter.R(string_FDNum(Desconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.L("TOTAL GERAL");
				zprinter.R(string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				
				if (autoFacturacao == 1)
				{
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
				}	
				
				if (Atribuicoes.trim().length() > 0)
				{
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Referente a:" + Atribuicoes);
					zprinter.NewLine();			
				}
				
				if (ivaCaixa == 1)
				{
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
					
					// The VAT breakdown is printed only for movement class "RC", and only under
					// cash-basis VAT.
					if (tipoMovClassifica.equals("RC"))
					{		
						lcurIva = oDBEmp.Database().rawQuery(getReciboIvaCaixaSQL(), new String[] {m_tipo, m_numero, m_ano});                   			
				    	if (lcurIva != null)
				    	{
				    		if (lcurIva.moveToFirst())
				    		{
				    			zprinter.NewLine();
				    			zprinter.SetBold(0);
				                zprinter.L(string_getString("=",zprinter.getPrintCols()));
				                zprinter.NewLine();
				                // Each column is right-aligned to its end position. For example,
				                // with 48 print columns the rate ends at 16, the base at 32 and
				                // the amount at 48. Fewer than 32 columns gives a negative end
				                // position.
				                zprinter.R("IVA",zprinter.getPrintCols() - 32);
				                zprinter.R("Incidencia",zprinter.getPrintCols() - 16);
				                zprinter.R("Valor",zprinter.getPrintCols());
				    			
				    			do 
				    			{
				    				zprinter.NewLine();
				    				// The tax rate always uses 2 decimals, while base and amount
				    				// follow CasaDec.
				    				zprinter.R(string_FDNum(FuncoesDB.cd(lcurIva, "TaxIva"),2),zprinter.getPrintCols() - 32);
				    				zprinter.R(string_FDNum(FuncoesDB.cd(lcurIva, "Incidencia"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols() - 16);
					    			zprinter.R(string_FDNum(FuncoesDB.cd(lcurIva, "Montante"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols());
				    			} while(lcurIva.moveToNext());
				    			
				    			zprinter.NewLine();
				                zprinter.L(string_getString("=",zprinter.getPrintCols()));
				    		}
				    		lcurIva.close();
				    		lcurIva = null;
				    	}
					}
				}
								
				if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0)
				{
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
				}
				
				// Without a QR code, four blank lines take the place of the code before the final
				// feed.
				if (qr.trim().length() == 0)
				{
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
				
				if (qr.trim().length() > 0)
				{
					zprinter.printQRCode(qr, 30, atcud);
				}
				
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}
			
		} 
		catch (Exception e) 
		{
				e.printStackTrace();
				m_lastError = e.getMessage();
		}
		finally
		{
			// The isOpen check matters because the early return above has already closed the
			// database.
			if (oDBEmp.Database().isOpen())
			 oDBEmp.close();
		}

		return lOK;
	}

	//--------------------------------------------------------------------------

	private boolean ImprimeRecibo58mmDisc() {

		// Abre DB Empresa  -------------------------------------------------
		DB_Empresa bd_empresa;
		bd_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		bd_empresa.open();

		try {
			// The same three parameters, in the order tipo, numero, ano, bind every query in this
			// method.
			Cursor c = bd_empresa.Database().rawQuery(getReciboSQLDisc(), new String[]{m_tipo, m_numero, m_ano});
			// Via a emitir --------------------------------------------------
			String esViaDoc = "";
			// Any m_via outside 0 to 4 prints an empty copy label.
			esViaDoc = (m_via == 0) ? "Segunda Via"
					: (m_via == 1) ? "Original"
					: (m_via == 2) ? "Duplicado"
					: (m_via == 3) ? "Triplicado"
					: (m_via == 4) ? "Quadruplicado"
					: "";
			if (c != null) {
				String qrCodeText = "";
				String afecta = "";
				String pagaComoDesc = "";
				double TotalDoc = 0;
				double descontoPP = 0;
				String codigo = "";
				String descricao = "";
				String morada = "";
				String codPostal = "";
				String codPostalDesc = "";
				String contribuinte = "";
				String tipoDesc = "";
				String mensagemNoDoc = "";
				String data = "";
				String NotaCertificacao = "";
				boolean ivaCaixa = false;
				boolean autoFaturacao = false;
				String tipoMovClassifica = "";
				String observa = "";
				String m_ATCUD = "";

				// Activo registoServer
				boolean registoServer = false;
				// Header fields are read from the first row only. If the query returns no rows,
				// this block is skipped, yet the payment and total section below still prints,
				// with TotalDoc 0 and empty texts.
				if (c.moveToFirst()) {
					// Activa autofacturacao
					autoFaturacao = (ci(c, "AutoFacturacao") == 1) ? true : false;
					// Atribuicoes
					// verifica se tem atribuições definidas
					String m_Atribuicoes = cs(c, "Atribuicoes");
					registoServer = (ci(c,"RegistoServer")==1)?true:false;
					if (registoServer && MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) {
						if (m_via == 0 && m_Atribuicoes.trim().length() == 0) {
							m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
							// fecha o cursor
							c.close();
							// Fecha Base de Dados-----------------------------------------------
							bd_empresa.close();
							// This exit skips all printing. It is reached only for a second copy
							// (m_via 0) with server registration and ActivaAtribuicoes "1" both
							// on, when Atribuicoes is blank. The cursor and database are closed
							// here, so the finally block has to check isOpen before closing again.
							return true;
						}
					}

					qrCodeText = cs(c, "QRCode");
					afecta = cs(c, "Afecta");
					pagaComoDesc = string_TiraAcentos(cs(c, "PagaComoDesc"));

					TotalDoc = cd(c, "TotalDoc");
					descontoPP = cd(c, "Desconto");
					codigo = cs(c, "Codigo");
					descricao = string_TiraAcentos(cs(c, "Descricao"));
					morada = string_TiraAcentos(cs(c, "Morada"));
					codPostal = cs(c, "CodPostal");
					codPostalDesc = string_TiraAcentos(cs(c, "CodPostalDesc"));
					contribuinte = cs(c, "Contribuinte");
					tipoDesc = string_TiraAcentos(cs(c, "TipoDesc"));
					mensagemNoDoc = string_TiraAcentos(cs(c, "Deferencia"));
					data = cs(c, "Data");
					NotaCertificacao = cs(c, "NotaCertificacao");
					ivaCaixa = (ci(c, "IvaCaixa") == 1) ? true : false;
					tipoMovClassifica = cs(c, "TipoMovClassifica");
					observa = cs(c, "Observa");
					m_ATCUD = cs(c,"ATCUD");
					// The "ATCUD:" prefix is added only when a code exists, so the QR caption
					// stays empty otherwise.
					m_ATCUD = (m_ATCUD.trim().length()>0)?"ATCUD:"+m_ATCUD:m_ATCUD;


					// Mostra saldo do cliente
					double saldoCliente = 0;
					boolean mostraSaldo = false;
					if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) {
						// verifica se è stock
						if (afecta.startsWith("S") || (afecta.equals("NA"))) {
							mostraSaldo = false;
						} else {
							// marca para mostrar o saldo mas apenas ocorre não for stock
							mostraSaldo = true;
							CTabClientes cCli = new CTabClientes();
							saldoCliente = cCli._getSaldo(bd_empresa, codigo, data);
						}
					}
					// ---------------------------------------------------------------------------------------------
					//  Imprime logo
					// ---------------------------------------------------------------------------------------------
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
						PrintLogo();
					}
					// ---------------------------------------------------------------------------------------------

					// Cabecalho
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(MainMod.config_Armazem.Linha1)));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);

					zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha3));
					zprinter.NewLine();
					if (MainMod.config_Armazem.Linha4.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha4));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha5.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha6.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha7.trim().length() > 0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha7));
						zprinter.NewLine();
					}

					zprinter.SetBold(1);
					zprinter.R(esViaDoc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(mensagemNoDoc);
					// The code line is printed only when the code fits in 10 characters, because
					// its value starts at column 11.
					if (codigo.length()<=10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(codigo, 11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(descricao, 11);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(morada, 11);
					// The postal code line is skipped when the code is the all-zero placeholder
					// "0000000000".
					if (!codPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(codPostal + " " + codPostalDesc, 11);
					}
					if (mostraSaldo)
					{
						zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(string_FDNum(saldoCliente, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(tipoDesc);
					zprinter.NewLine();
					zprinter.L(cs(c,"NumDocAT"));
					zprinter.NewLine();
					String m_VendedorDesc = string_TiraAcentos(cs(c,"VendedorDesc"));
					// The seller name is cut to 25 characters; "Vend.:" plus 25 gives 31
					// characters on one line.
					m_VendedorDesc = (m_VendedorDesc.length()>25)? m_VendedorDesc.substring(0,25):m_VendedorDesc;
					zprinter.L("Vend.:"+m_VendedorDesc);
					zprinter.NewLine();
					zprinter.L("Data: " + cs(c, "Data"));
					zprinter.NewLine();
					String nomeDoc = "";
					zprinter.L(string_getString("-", zprinter.getPrintCols()));
					zprinter.NewLine();
					nomeDoc = "Recebemos de V. Exas. o montante de "
							+ string_Extenso(TotalDoc, "EUROS", "M");
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(nomeDoc)));
					zprinter.NewLine();
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Doc. atribuído");
					zprinter.R("Data");
					zprinter.NewLine();
					// The two amounts are right-aligned to end at cols-16 and at cols. With 48
					// columns, "Por Pagar" ends at column 32 and "Pago" at column 48.
					zprinter.R("Por Pagar", zprinter.getPrintCols()-16);
					zprinter.R("Pago", zprinter.getPrintCols());
					zprinter.NewLine();
					zprinter.L(string_getString("-", zprinter.getPrintCols()));
					zprinter.NewLine();
					// The cursor already sits on the first row after moveToFirst, so do/while is
					// needed to print that row too. There is one line pair per document in the
					// receipt.
					do
					{
						zprinter.L(c.getString(c.getColumnIndex("NumDocAtFatura")));
						zprinter.R(c.getString(c.getColumnIndex("DataFatura")));
						zprinter.NewLine();
						zprinter.R(string_FDNum(c.getDouble(c.getColumnIndex("SaldoDoc")), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols()-16);
						zprinter.R(string_FDNum(c.getDouble(c.getColumnIndex("Avalor")), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
						zprinter.NewLine();
					} while (c.moveToNext());
					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					// Afixa a Observação ----------------
					if (observa.trim().length() > 0) {
						zprinter.NewLine();
						zprinter.LMultiLine(string_TiraAcentos(observa),false);
						zprinter.NewLine();
						zprinter.L(string_getString("=", zprinter.getPrintCols()));
					}

				}
				// The main cursor is closed before the payment query runs. No header field may be
				// read from it after this point.
				c.close();
				// Mostra o tipo de pagamento
				zprinter.NewLine();
				zprinter.SetBold(0);
				// Carrega Os pagamentos feitos as Faturas ----------------------------------
				Cursor cPagam;
				cPagam = bd_empresa.Database().rawQuery(getReciboPagaComoSQL(), new String[]{m_tipo, m_numero, m_ano});
				if (cPagam != null) {
					double valor = 0;
					if (cPagam.moveToFirst()) {
						zprinter.L("Pagamento");
						do {
							zprinter.L(cs(cPagam, "Descricao"), 12);
							valor = cd(cPagam, "ValorTotal");
							zprinter.R(string_FDNum(valor, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						} while (cPagam.moveToNext());

					} else {
						// If there are no payment rows, a single line built from PagaComoDesc and
						// TotalDoc is printed, but only when afecta starts with "S" or equals
						// "NA". Otherwise no payment line is printed at all.
						if (afecta.startsWith("S") || (afecta.equals("NA"))) {
							zprinter.L("Pagamento");
							zprinter.L(pagaComoDesc, 12);
							valor = TotalDoc;
							zprinter.R(string_FDNum(valor, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
						}
					}
					cPagam.close();
				}
				zprinter.L(string_getString("-", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(NotaCertificacao);
				zprinter.NewLine();
				// The prompt-payment discount line appears only when the discount is non-zero.
				if (descontoPP != 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.L("Desconto PP");
					zprinter.R(string_FDNum(descontoPP, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				}
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.L("TOTAL GERAL");
				zprinter.R(string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

				// Autofacturacao
				if (autoFaturacao) {
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
				}

				//Iva CAIXA
				if (ivaCaixa) {
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
					// The IVA breakdown table is printed only for movements classified "RC". Other
					// cash-basis documents get just the heading line.
					if (tipoMovClassifica.equals("RC")) {
						Cursor cIva;
						cIva = bd_empresa.Database().rawQuery(getReciboIvaCaixaSQL(), new String[]{m_tipo, m_numero, m_ano});
						if (cIva != null) {
							if (cIva.moveToFirst()) {
								// Imprime iva de caixa
								zprinter.NewLine();
								zprinter.SetBold(0);
								zprinter.L(string_getString("=",zprinter.getPrintCols()));
								zprinter.NewLine();
								// The three IVA columns end at cols-32, cols-16 and cols. With 48
								// columns that is 16, 32 and 48.
								zprinter.R("IVA", zprinter.getPrintCols()-32);
								zprinter.R("Incidencia", zprinter.getPrintCols()-16);
								zprinter.R("Valor", zprinter.getPrintCols());
								do {
									zprinter.NewLine();
									zprinter.R(string_FDNum(cd(cIva,"TaxIva"), 2), zprinter.getPrintCols()-32);
									zprinter.R(string_FDNum(cd(cIva,"Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols()-16);
									zprinter.R(string_FDNum(cd(cIva,"Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
								} while (cIva.moveToNext());
								zprinter.NewLine();
								zprinter.L(string_getString("=",zprinter.getPrintCols()));

							}
							cIva.close();
						}
					}
				}
				// Texto para o fim do documento
				if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
				}
				// Espaço para o corte
				if (qrCodeText.trim().length() == 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
				if (qrCodeText.trim().length() > 0) {
					zprinter.printQRCode(qrCodeText,30,m_ATCUD);
				}
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();

			}
		} catch (Exception e)
		{
			// Any exception stops printing at that point. Its message is stored in m_lastError,
			// and whatever was already sent to the printer stays printed.
			e.printStackTrace();
			m_lastError = e.getMessage();
		}
		finally {
			// fecha base de dados
			if (bd_empresa.Database().isOpen()) 		bd_empresa.close();
		}
		// The method returns true on every path, including the early exit and a caught exception;
		// callers have to read m_lastError to tell whether the receipt was printed.
		return true;
	}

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

	/**
	 * Imprime a encomenda de cliente numa impressora de 80 mm.
	 */
	private boolean ImprimeEnc80mm() {
		// Carrega dados para imprimir
        MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E", m_tipo, m_numero, m_ano);
                                                                                
        DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        dbEmpresa.open();

		Cursor cursor = null;
		
		String via;

		try {
			SQLiteDatabase database = dbEmpresa.Database();
			String encomendaSQL = getEncomendaSQL();

			// Ler dados do cursor para string ou array de impostos
		    cursor = database.rawQuery(encomendaSQL, new String[]{m_tipo, m_numero, m_ano});

			// Carrega dados impostos
			ArrayList<DocIva> arrDocIva = new ArrayList<DocIva>();  
        	// There is one slot for each VAT table TabIva1..TabIva6. The loop below fills slot
        	// idx-1, so exactly six must exist before it runs.
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
        	arrDocIva.add(new DocIva());
                                                                                                                                    
        	// Tipo de Via
        	via = "";
        	// Any m_via outside 0 to 4 leaves the copy label empty.
        	if (m_via == 0) { via = "Segunda Via";}
        	else if (m_via == 1) { via = "Original"; }
        	else if (m_via == 2) { via = "Duplicado"; }
        	else if (m_via == 3) { via = "Triplicado"; }
        	else if (m_via == 4) { via = "Quadruplicado"; }
        	
		    // When the query returns no rows, nothing is printed. The finally block still closes
		    // the database.
		    if (cursor!= null && cursor.moveToFirst()) {
		    	// Header, customer and total columns are read once from the first row. The
		    	// do-while further down starts on this same row, so the first product line still
		    	// gets printed.
		    	int autoFacturacao = FuncoesDB.ci(cursor, "AutoFacturacao");

		    	// Tabelas de IVA 1 a 6
		    	for (int idx = 1; idx <= 6; idx++) {
		    		DocIva docIva = arrDocIva.get(idx - 1);
		    		docIva.Codigo = FuncoesDB.cs(cursor, "TabIva" + String.valueOf(idx));
		    		docIva.Desconto = FuncoesDB.cd(cursor, "Desconto" + String.valueOf(idx));
		    		docIva.Incidencia = FuncoesDB.cd(cursor, "Valor" + String.valueOf(idx));
		    		docIva.Taxa = FuncoesDB.cd(cursor, "TaxIva" + String.valueOf(idx));
		    		docIva.ValIva = FuncoesDB.cd(cursor, "ValIva" + String.valueOf(idx));
		    		docIva.MotivoIse = FuncoesDB.cs(cursor, "TabIva" + String.valueOf(idx) + "MotivoIse");
		    	}
		
				double valorGeral = FuncoesDB.cd(cursor, "Valor");
		        double descontoGeral = FuncoesDB.cd(cursor, "Desconto");
		        double ivaGeral = FuncoesDB.cd(cursor, "Iva");
		        double outrosImpSemIva = FuncoesDB.cd(cursor, "OutImpTotSIva");
		        double totalGeral = FuncoesDB.cd(cursor, "TotalDoc");
		        String qRCodeStr = FuncoesDB.cs(cursor, "QRCode");
		        String docCliCodigo = FuncoesDB.cs(cursor, "Codigo");
		        String docCliNome = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Descricao"));
		        String docCliMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Morada"));
		        String docCliCodPostal = FuncoesDB.cs(cursor, "CodPostal");
		        String docCliLocalidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "CodPostalDesc"));
		        String docContribuinte = FuncoesDB.cs(cursor, "Contribuinte");
		        String docCliTipo = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "TipoDesc"));
		        String docRef = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "Deferencia"));
		        String docData = FuncoesDB.cs(cursor, "Data");
				String docCertificacao = FuncoesDB.cs(cursor, "NotaCertificacao");
		        String docTIPMClassificacao = FuncoesDB.cs(cursor, "TipoMovClassifica");
		        String docCargaMorada = FuncoesDB.cs(cursor, "Carga_Morada");
		        String docCargaCodPostal = FuncoesDB.cs(cursor, "Carga_CodPostal");
		        String docCargaLocalidade = FuncoesDB.cs(cursor, "Carga_Localidade");
		        String docCargaData = FuncoesDB.cs(cursor, "Data_Inicio");
		        String docCargaHora = FuncoesDB.cs(cursor, "Hora_Inicio");
		        String docDescargaMorada = FuncoesDB.cs(cursor, "Descarga_Morada");
		        String docDescargaCodPostal = FuncoesDB.cs(cursor, "Descarga_CodPostal");
		        String docDescargaLocalidade = FuncoesDB.cs(cursor, "Descarga_Localidade");
		        String docDescargaData = FuncoesDB.cs(cursor, "Data_Fim");
		        String docDescargaHora = FuncoesDB.cs(cursor, "Hora_Fim");
		        String docObservacoes = FuncoesDB.cs(cursor, "Observa");
		        String docATCUD = FuncoesDB.cs(cursor, "ATCUD");
		        // The prefix is added only when a code exists. An empty ATCUD stays empty as the
		        // QR caption.
		        if(docATCUD.trim().length()>0) docATCUD = "ATCUD:"+docATCUD;
		
		    	// Imprimir Logotipo do Armazem
		    	if(MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
		        	PrintLogo();
		        }
		    	
		        // Cabecalho do Armazem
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
		
		        // Imprimir apenas se tem texto nas linhas
		        if(MainMod.config_Armazem.Linha5.trim().length()>0) {
			    	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
					zprinter.NewLine();
		        }
				if(MainMod.config_Armazem.Linha6.trim().length()>0) {
		        	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
					zprinter.NewLine();
		        }
		        if(MainMod.config_Armazem.Linha7.trim().length()>0) {
					zprinter.L(MainMod.config_Armazem.Linha7);
					zprinter.NewLine();
		        }
		
				// Via
				zprinter.SetBold(1);
			    zprinter.R(via);
			    zprinter.NewLine();
			    zprinter.SetBold(0);
			    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
		
				// Cabecalho Cliente
				zprinter.L(docRef);
			    // Apenas imprime o código se tiver até 10 caracteres
			    if(docCliCodigo.length()<=10) {
			        zprinter.NewLine();
			        zprinter.SetBold(1);
			        zprinter.L("C\u00f3digo :");
			        zprinter.L(docCliCodigo,11);
			    } 
		        zprinter.NewLine();
			    // Nome do cliente
			    zprinter.SetBold(1);
		        zprinter.L("NOME :");
		        zprinter.L(docCliNome,11);
			    zprinter.NewLine();
			    zprinter.SetBold(0);
			    // Contribuinte
			    zprinter.L("Contrib.:");
			    zprinter.L(GetContribImpDocCliRapid(docContribuinte),11);
			    zprinter.NewLine();
			    zprinter.L("Morada:");
			    zprinter.L(docCliMorada, 11);
			    zprinter.NewLine();
			    // A postal code of all zeros is treated as missing, and the postal line is
			    // skipped.
			    if(!docCliCodPostal.equals("0000000000")) {
			        zprinter.L("C.Post.:");
			        zprinter.L(docCliCodPostal+" "+docCliLocalidade,11);
			        zprinter.NewLine();
			    }
				
			    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
			    zprinter.L("Encomenda Cliente");
				zprinter.R(FuncoesDB.cs(cursor, "NumDocAT"));
				zprinter.NewLine();
                String VendedorDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "VendedorDesc"));
                // The seller name is cut to 25 characters so it shares the line with the
                // right-aligned date.
                if (VendedorDesc.length() > 25) VendedorDesc = VendedorDesc.substring(0,25);
                zprinter.L("Vend.:" + VendedorDesc);                                
				zprinter.R("Data: "+FuncoesDB.cs(cursor, "Data"));
			    zprinter.NewLine();
			    zprinter.L("Emitido em: "+cursor.getString(cursor.getColumnIndex("DataSys")));
			    zprinter.NewLine();
			    zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
			    zprinter.NewLine();
			    zprinter.SetBold(1);
			    zprinter.L(docCertificacao);
			    zprinter.SetBold(0);
			    zprinter.NewLine();
		
			    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
				zprinter.NewLine();
			    zprinter.L("Produto");
				zprinter.NewLine();
			    // These column offsets are counted back from the printer width. The product rows
			    // below use the same offsets, so change both together. On a 48-column printer, Qt
			    // ends at 9, Uni starts at 11, P.U. ends at 24 and Total ends at 37.
			    zprinter.R("Qt.",zprinter.getPrintCols()-39);
			    zprinter.L("Uni.",zprinter.getPrintCols()-37);
			    zprinter.R("P.U.",zprinter.getPrintCols()-24);
			    zprinter.R("Total",zprinter.getPrintCols()-11);
			    zprinter.R("IVA");
		        zprinter.NewLine();
			    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		        // This is a do-while because moveToFirst already placed the cursor on a row. A
		        // plain while on moveToNext would skip the first product.
		        do {
			      zprinter.NewLine();
			      zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ProdutoDesc")),0,zprinter.getPrintCols());
			      zprinter.NewLine();
				  // Quantidade
			      zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim() ,zprinter.getPrintCols()-39);
				  // Unidade
			      zprinter.L(FuncoesDB.cs(cursor, "Unidade"),zprinter.getPrintCols()-37);
				  // Preco Unitario
				  zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor, "PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);
				  // Total
			      zprinter.R(Funcoes.string_FDNum(((FuncoesDB.cd(cursor, "ValorIliq")-FuncoesDB.cd(cursor, "TotDescPro"))+FuncoesDB.cd(cursor, "ValorIvaPro")), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-11);
				  // Iva
				  zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursor, "IvaTaxa"),2)+"%["+FuncoesDB.cs(cursor, "IvaTabela")+"]");
				  // Percentagens de Descontos
				  Double tmpDescPer1 = cursor.getDouble(cursor.getColumnIndex("DescontoPer1"));
				  Double tmpDescPer2 = cursor.getDouble(cursor.getColumnIndex("DescontoPer2"));
				  Double tmpDescPer3 = cursor.getDouble(cursor.getColumnIndex("DescontoPer3"));
					// The discount line appears only when some percentage is non-zero. Only the
					// non-zero ones are joined with "+", so 10, 0 and 5 print as "Desc. % "
					// followed by the two values.
					if(tmpDescPer1+tmpDescPer2+tmpDescPer3 != 0) {
						String texto = "";
						if(tmpDescPer1 != 0) texto = Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),2);
						if(tmpDescPer2 != 0) {
							if(texto.trim().length()>0) texto = texto +"+";
							texto = texto + Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),2);
						}
						if(tmpDescPer3 != 0) {
							if(texto.trim().length()>0) texto = texto +"+";
							texto = texto + Funcoes.string_FDNum(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),2);
						}
						texto = "Desc. % "+texto;
				        zprinter.NewLine();
				        zprinter.L(texto,5);
					}
					// Outros impostos
					if(FuncoesDB.cs(cursor, "OutrosImpLinha").trim().length() > 0) {
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "OutrosImpLinha")), true);
				    }
					if((MainMod.config_ParamGeral.DocCliRapidImpObsLinha) == 1) {
				    	if(FuncoesDB.cs(cursor, "ObsLinha").trim().length() > 0) {
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor, "ObsLinha")), true);
				    	}
				    }
				} while (cursor.moveToNext());
		        
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
		        zprinter.L("IVA");
		        zprinter.R("Taxa",zprinter.getPrintCols()-32);
		        zprinter.R("Incidencia",zprinter.getPrintCols()-16);
		        zprinter.R("Valor",zprinter.getPrintCols());
				for (DocIva i : arrDocIva) {
					 // Only VAT slots that have a table code are listed. The incidence column
					 // shows the value after that table's discount.
					 if(i.Codigo.trim().length()>0) {
						 zprinter.NewLine();
						 zprinter.L("["+i.Codigo+"]");
						 zprinter.R(Funcoes.string_FDNum(i.Taxa,2)+"%",zprinter.getPrintCols()-32);
						 zprinter.R(Funcoes.string_FDNum((i.Incidencia - i.Desconto),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
						 zprinter.R(Funcoes.string_FDNum(i.ValIva,MainMod.config_ParamGeral.CasaDec));
						 // An exemption reason is printed only for a zero rate.
						 if(i.Taxa == 0 && i.MotivoIse.trim().length() > 0) {
						        zprinter.NewLine();
						        zprinter.L(" -"+i.MotivoIse);
						 }
					 }
				}
		        zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				
				if(docObservacoes.trim().length() > 0) {
					  zprinter.NewLine();
					  zprinter.LMultiLine(Funcoes.string_TiraAcentos(docObservacoes), false);
					  zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				}
		        zprinter.NewLine();
			    zprinter.SetBold(1);
		        zprinter.L("Total Iliquido");
		        zprinter.R(Funcoes.string_FDNum(valorGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
			    zprinter.NewLine();
		        zprinter.L("Total Desconto");
		        zprinter.R(Funcoes.string_FDNum(descontoGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
				zprinter.NewLine();
		        zprinter.L("Total Iva");
		        zprinter.R(Funcoes.string_FDNum(ivaGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
		        // This line appears only when there are other taxes not subject to VAT.
		        if(outrosImpSemIva != 0) {
					zprinter.NewLine();
		        	zprinter.L("Total Out. Imp. (n/ suj. IVA)");
		        	zprinter.R(Funcoes.string_FDNum(outrosImpSemIva,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
		        }
		        zprinter.NewLine();
		        // The grand total uses the larger font, which is reset afterwards so the closing
		        // text prints at normal size.
		        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
		        zprinter.L("TOTAL GERAL");
		        zprinter.R(Funcoes.string_FDNum(totalGeral,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
		        zprinter.NewLine();
		        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
		        
		        if(autoFacturacao == 1) {
		            zprinter.NewLine();
		        	zprinter.SetBold(0);
		        	zprinter.L("Documento de Autofaturacao");
		        	zprinter.NewLine();
		        }
		        // Imprimir texto fim documento?
		        if(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
					zprinter.NewLine();
		        	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
		        }
		
		        // Without a QR code, three blank lines feed the paper instead.
		        if(qRCodeStr.trim().length() != 0) {
					zprinter.NewLine();
		        	zprinter.printQRCode(qRCodeStr,37,docATCUD);
		        } else {
		        	zprinter.NewLine();
		        	zprinter.NewLine();
		        	zprinter.NewLine();
		        }
		    }
		} catch (Exception e) {
			// The error text is kept in m_lastError. Whatever was already sent to the printer
			// stays printed.
			e.printStackTrace();
			m_lastError = e.getMessage();
		} finally {
			// Fechar/Libertar BD
            if(dbEmpresa.Database().isOpen()){
            	dbEmpresa.close();
            }
		}
		return true;
	}

	/**
	 * Prints one customer order on the 58 mm layout. The cursor is expected to have one row per
	 * product line, with the header, tax and total columns repeated on each row. The tax and
	 * movement preparation runs before the database is opened and queried.
	 */
	private boolean ImprimeEnc58mm() {
		MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E",m_tipo, m_numero, m_ano);
		DB_Empresa DBEmp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		DBEmp.open();

		String viaDesc="";
		Cursor cmv;
		try{
			// The three bound values go in the order tipo, numero, ano, and must match the
			// placeholders of getEncomendaSQL.
			cmv = DBEmp.Database().rawQuery(getEncomendaSQL(), new String[]{m_tipo,m_numero,m_ano});
			
			// Six slots, one per tax group, filled from the columns suffixed 1 to 6 (suffix i goes
			// to index i-1).
			ArrayList<DocIva> DocIvas = new ArrayList<DocIva>();
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			DocIvas.add(new DocIva());
			
			// Only 0 to 4 are named. Any other value leaves viaDesc empty, so a blank
			// right-aligned line is printed.
			if (m_via==0) {
                viaDesc="Segunda Via";
            }
            else if (m_via==1) {
                viaDesc="Original";
            }
            else if (m_via==2) {
                viaDesc="Duplicado";
            }
            else if (m_via==3) {
                viaDesc="Triplicado";
            }
            else if (m_via==4) {
                viaDesc="Quadruplicado";
            }

			// A null or empty cursor prints nothing, and the method still returns true.
			if (cmv!=null) {
				if (cmv.moveToFirst()) {
					// Header, tax summary and totals are taken from the first row only. The
					// product loop below then starts on that same row.
					for (int i = 1; i <= 6; i++) {
						DocIvas.get(i-1).Codigo = FuncoesDB.cs(cmv, "TabIva"+String.valueOf(i));
						DocIvas.get(i-1).Desconto = FuncoesDB.cd(cmv, "Desconto"+String.valueOf(i));
						DocIvas.get(i-1).Incidencia = FuncoesDB.cd(cmv, "Valor"+String.valueOf(i));
						DocIvas.get(i-1).Taxa = FuncoesDB.cd(cmv, "TaxIva"+String.valueOf(i));
						DocIvas.get(i-1).ValIva = FuncoesDB.cd(cmv, "ValIva"+String.valueOf(i));
						DocIvas.get(i-1).MotivoIse = FuncoesDB.cs(cmv, "TabIva"+String.valueOf(i)+"MotivoIse");
					}

					double vTotalIliq = FuncoesDB.cd(cmv, "Valor");
					double vTotalDesc = FuncoesDB.cd(cmv, "Desconto");
					double vTotalIva = FuncoesDB.cd(cmv, "Iva");
					double vOutImpTotSIva = FuncoesDB.cd(cmv, "OutImpTotSIva");
					double vTotalDoc = FuncoesDB.cd(cmv, "TotalDoc");

					String QRCodeStr = FuncoesDB.cs(cmv, "QRCode");
					String CodCliente = FuncoesDB.cs(cmv, "Codigo");
					String desCliente = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Descricao"));
					String Morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Morada"));
					String CodPostal = FuncoesDB.cs(cmv, "CodPostal");
					String CodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "CodPostalDesc"));
					String contribuinte = FuncoesDB.cs(cmv, "Contribuinte");
					String TipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "TipoDesc"));
					String Deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Deferencia"));
					String m_Data = FuncoesDB.cs(cmv, "Data");
					String NotaCertificacao = FuncoesDB.cs(cmv, "NotaCertificacao");
					String TipoMovClassifica = FuncoesDB.cs(cmv, "TipoMovClassifica");
					String CargaMorada = FuncoesDB.cs(cmv, "Carga_Morada");
					String CargaCodPostal = FuncoesDB.cs(cmv, "Carga_CodPostal");
					String CargaLocalidade = FuncoesDB.cs(cmv, "Carga_Localidade");
					String CargaDataInicio = FuncoesDB.cs(cmv, "Data_Inicio");
					String CargaHoraInicio = FuncoesDB.cs(cmv, "Hora_Inicio");
					String DescargaMorada = FuncoesDB.cs(cmv, "Descarga_Morada");
					String DescargaCodPostal = FuncoesDB.cs(cmv, "Descarga_CodPostal");
					String DescargaLocalidade = FuncoesDB.cs(cmv, "Descarga_Localidade");
					String DescargaDataInicio = FuncoesDB.cs(cmv, "Data_Fim");
					String DescargaHoraInicio = FuncoesDB.cs(cmv, "Hora_Fim");
					String Observa = FuncoesDB.cs(cmv, "Observa");
					String m_ATCUD = FuncoesDB.cs(cmv, "ATCUD");

					int m_AutoFacturacao = FuncoesDB.ci(cmv, "AutoFacturacao");

					// The prefix is added only when there is a value, so an empty ATCUD stays
					// empty as the QR caption.
					if (m_ATCUD.trim().length() > 0) {
						m_ATCUD = "ATCUD:" + m_ATCUD;
					}

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
						PrintLogo();
					}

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
					if (!MainMod.config_Armazem.Linha5.trim().isEmpty()) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
						zprinter.NewLine();
					}
					if (!MainMod.config_Armazem.Linha6.trim().isEmpty()) {
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					if (!MainMod.config_Armazem.Linha7.trim().isEmpty()) {
						zprinter.L(MainMod.config_Armazem.Linha7);
						zprinter.NewLine();
					}


					zprinter.SetBold(1);
					zprinter.R(viaDesc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(Deferencia);
					// Codes longer than 10 characters are left out rather than wrapped.
					if (CodCliente.length()<=10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(CodCliente,11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(desCliente,11);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(contribuinte),11);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(Morada,11);
					// An all-zero postal code means none is set, so the line is skipped.
					if (!CodPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(CodPostal+" "+CodPostalDesc,11);
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Encomenda Cliente");
					zprinter.NewLine();
					zprinter.L(FuncoesDB.cs(cmv,"NumDocAT"));
					zprinter.NewLine();

					String VendDes = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "VendedorDesc"));
					// Cut to 25 characters so "Vend.:" plus the name fits on one line.
					if (VendDes.length()>25) {
						VendDes = VendDes.substring(0,25);
					}
					zprinter.L("Vend.:"+VendDes);
					zprinter.NewLine();

					zprinter.L("Data: "+FuncoesDB.cs(cmv, "Data"));
					zprinter.NewLine();
					zprinter.L("Emitido em: "+cmv.getString(cmv.getColumnIndex("DataSys")));
					zprinter.NewLine();
					zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L(NotaCertificacao);
					zprinter.SetBold(0);
					zprinter.NewLine();

					zprinter.L(Funcoes.string_getString("-",	zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Produto");
					// The total column ends 5 columns from the right edge, and the tax code takes
					// the last columns.
					zprinter.R("Total",zprinter.getPrintCols()-5);

					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));

					do {
						zprinter.NewLine();
						String m_unidadedesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "Unidade"));
						if (m_unidadedesc.length() > 4) {
							m_unidadedesc = m_unidadedesc.substring(0, 4);
						}
						// The description is limited to the first getPrintCols()-18 columns so the
						// total and tax code fit on the same line.
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv, "ProdutoDesc")),0, zprinter.getPrintCols()-18);
						// Line total = net value - line discount + line tax, e.g. 10.00 - 1.00 +
						// 2.07 = 11.07.
						zprinter.R(Funcoes.string_FDNum(((FuncoesDB.cd(cmv, "ValorIliq") - FuncoesDB.cd(cmv, "TotDescPro"))+FuncoesDB.cd(cmv, "ValorIvaPro")),
								MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-5);
						zprinter.R("["+FuncoesDB.cs(cmv, "IvaTabela")+"]");
						// The quantity/price line appears only when the quantity is not exactly 1.
						if (FuncoesDB.cd(cmv, "QuantNormal") != 1) {
							zprinter.NewLine();
							zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cmv, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim(),8);
							zprinter.L(m_unidadedesc,10);
							zprinter.L("Prc:",15);
							zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cmv, "PrecoAplicado"),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-5);
						}

						//Desconto
						if (cmv.getDouble(cmv.getColumnIndex("DescontoPer1"))+cmv.getDouble(cmv.getColumnIndex("DescontoPer2"))+cmv.getDouble(cmv.getColumnIndex("DescontoPer3"))!=0) {
							String dp="";
							if (cmv.getDouble(cmv.getColumnIndex("DescontoPer1"))!=0) {
								dp = Funcoes.string_FDNum(cmv.getDouble(cmv.getColumnIndex("DescontoPer1")),2);
							}
							if (cmv.getDouble(cmv.getColumnIndex("DescontoPer2"))!=0) {
								if (dp.trim().length()>0) {
									dp=dp+"+";
								}
								dp=dp+Funcoes.string_FDNum(cmv.getDouble(cmv.getColumnIndex("DescontoPer2")),2);
							}
							if (cmv.getDouble(cmv.getColumnIndex("DescontoPer3"))!=0) {
								if (dp.trim().length()>0) {
									dp=dp+"+";
								}
								dp=dp+Funcoes.string_FDNum(cmv.getDouble(cmv.getColumnIndex("DescontoPer3")),2);
							}

							dp = "Desc. % "+dp;
							zprinter.NewLine();
							zprinter.L(dp,5);
						}
						//Outros Impostos
						if (FuncoesDB.cs(cmv, "OutrosImpLinha").trim().length() > 0) {
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv,"OutrosImpLinha")), true);
						}
						if (MainMod.config_ParamGeral.DocCliRapidImpObsLinha==1) {
							if (FuncoesDB.cs(cmv, "ObsLinha").trim().length() > 0) {
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cmv,"ObsLinha")), true);
							}
						}
					} while (cmv.moveToNext());

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));

					// Demonstracao do iva
					zprinter.NewLine();
					zprinter.L("IVA");
					zprinter.R("Taxa",zprinter.getPrintCols()-21);
					zprinter.R("Incidencia",zprinter.getPrintCols()-9);
					zprinter.R("Valor",zprinter.getPrintCols());
					// Only slots with a tax code are printed. Incidence is shown net of discount,
					// e.g. 100.00 - 10.00 = 90.00.
					for (DocIva item : DocIvas) {
						if (item.Codigo.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L("["+item.Codigo+"]");
							zprinter.R(Funcoes.string_FDNum(item.Taxa,2)+"%",zprinter.getPrintCols()-21);
							zprinter.R(Funcoes.string_FDNum(
									item.Incidencia-item.Desconto,
									MainMod.config_ParamGeral.CasaDec)
									,zprinter.getPrintCols()-9);
							zprinter.R(Funcoes.string_FDNum(item.ValIva, MainMod.config_ParamGeral.CasaDec));
							// The exemption reason is printed only for a zero rate.
							if (item.Taxa==0 && item.MotivoIse.trim().length()>0	) {
								zprinter.NewLine();
								zprinter.L(" -"+item.MotivoIse);
							}
						}
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));
					// Observacoes/Notas
					if (Observa.trim().length()>0) {
						zprinter.NewLine();
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa), false);
						zprinter.L(Funcoes.string_getString("=",	zprinter.getPrintCols()));

					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("Total Iliquido");
					zprinter.R(Funcoes.string_FDNum(vTotalIliq,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(Funcoes.string_FDNum(vTotalDesc,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(Funcoes.string_FDNum(vTotalIva,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					if (vOutImpTotSIva != 0) {
						zprinter.NewLine();
						zprinter.L("Total Out.Imp.(n/suj.IVA)");
						zprinter.R(Funcoes.string_FDNum(vOutImpTotSIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}

					zprinter.NewLine();

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					zprinter.L("TOTAL GERAL");
					zprinter.R(Funcoes.string_FDNum(vTotalDoc,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

					if (m_AutoFacturacao == 1) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Documento de Autofaturacao");
						zprinter.NewLine();
					}

					if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
					}
					// Without a QR code, three blank lines take its place.
					if (QRCodeStr.trim().length()==0) {
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}else{
						zprinter.NewLine();
						zprinter.printQRCode(QRCodeStr,37,m_ATCUD);
					}
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();
		}finally {
			// The database is closed only if it is still open.
			if (DBEmp.Database().isOpen()) {
				DBEmp.close();
			}
		}
		// Errors are reported through m_lastError; the result is always true
		return true;
	}

	/**
	 * String.replace changes every occurrence, including inside words: "porta" becomes "p/ta".
	 */
	private String ShrinkNotaCert(String NotaCert) {
		NotaCert = NotaCert.replace("Processado", "Proc.");
		NotaCert = NotaCert.replace("por", "p/");

		return NotaCert;
	}

	/**
	 * The configured replacement applies only when substitution is on and the number matches the
	 * origin exactly. Any other number is returned unchanged.
	 */
	private String GetContribImpDocCliRapid (String strContrib) {
		if (MainMod.config_ParamGeral.ImpSubsContrib==1) {
			if (MainMod.config_ParamGeral.ImpSubsContrib_Origem.equals(strContrib)) {
				strContrib = MainMod.config_ParamGeral.ImpSubsContrib_Destino;
			}
		}
		return strContrib;
	}

	/**
	 * Movements of m_cliente dated from m_dataini to m_datafim, both inclusive. Those with Afecta
	 * 'NA' are excluded, as are those with SoParaAtrib set (null counts as 0). The inner join also
	 * drops movements whose postal code has no match in v_TabPostal.
	 */
	private Cursor getExtratoCursorSQL (DB_Empresa DBEmp) {
		StringBuilder sql = new StringBuilder("");
		ArrayList<String> prm = new ArrayList<String>();

		sql.append("Select MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, TabTipoMov.Descricao as TipoDesc, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc  from MovCliente  Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo  Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal  Where MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 ");
		// Appended as SQL text, not bound, so it must be empty or a valid continuation of the
		// WHERE clause.
		sql.append(m_sqlexcvendpront);

		// Bound in placeholder order: client, start date, end date, then the salesman only when
		// one is given.
		prm.add(m_cliente);
		prm.add(m_dataini);
		prm.add(m_datafim);

		if (m_vendedor.trim().length()>0) {
			sql.append(" and MovCliente.Vendedor=?");
			prm.add(m_vendedor);
		}


		// Data alone does not order movements within the same day, so DataSys breaks the tie.
		sql.append(" Order By MovCliente.Data, MovCliente.DataSys");

		return  DBEmp.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(prm));
	}

    /**
     * Prints the customer account statement on the 80mm printer. It returns false when there is no
     * cursor or no rows. On an exception the message is kept in m_lastError.
     */
    private boolean ImprimeExtrato80mm(){
        boolean result=false;
        DB_Empresa DB_Empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        DB_Empresa.open();
        try{
            Cursor extcur = getExtratoCursorSQL(DB_Empresa);
            if (extcur != null) {
                result = extcur.moveToFirst();
                if (result) {
                    String codpost="";
                    String codpostdsc="";
                    codpost = FuncoesDB.cs(extcur,"CodPostal");
                    codpostdsc = Funcoes.string_TiraAcentos(FuncoesDB.cs(extcur,"CodPostalDesc"));
                    CTabClientes mcli = new CTabClientes();
                    mcli.LoadDB(DB_Empresa, m_cliente);
                    CTabVendedor mven = new CTabVendedor();
                    mven.LoadDB(m_ctx, m_vendedor);
                    double saldoperiodo=0;
                    double saldo=0;
                    double credito=0;
                    double debito=0;
                    SaldoAnt m_saldoant = FuncoesWEuroGest.CalcSaldoAnt(m_ctx,m_cliente,m_dataini,m_datafim,m_sqlexcvendpront);

                    // Imprime o Cabeçalho
                    if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
                        PrintLogo();
                    }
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
                    if (MainMod.config_Armazem.Linha5.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha6.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_Armazem.Linha7.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
                        zprinter.NewLine();
                    }
                    zprinter.L("<Chamada para a rede fixa nacional>");
                    zprinter.NewLine();
                    zprinter.L("<Chamada para rede móvel nacional>");
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();

                    // Imprime o Cliente
                    if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1){
                        zprinter.L(mcli.Deferencia);
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(mcli.Descricao,11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(mcli.Contribuinte),11);
                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(mcli.Morada,11);
                    // A postal code of all zeros counts as none, so its line is left out.
                    if (!mcli.CodPost.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(codpost+" "+codpostdsc,11);
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    // An empty seller code means the statement covers all sellers.
                    if (m_vendedor.trim().length()>0) {zprinter.L("Vendedor:" + Funcoes.string_TiraAcentos(mven.Descricao));}
                    else {zprinter.L("Vendedor: Todos");}
                    zprinter.NewLine();
                    zprinter.L("Extrato de Conta de Clientes");
                    zprinter.NewLine();
                    zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                    zprinter.NewLine();
                    zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    // imprime o cabeçalho da tabela
                    zprinter.NewLine();
                    zprinter.L("Data");
                    zprinter.L("Tp.",12);
                    zprinter.L("Numero",16);
                    // The header is placed with the same column offsets as the rows at 136-138 and
                    // 174-175, so changes must be made in both places.
                    zprinter.R("Valor",zprinter.getPrintCols()-11);
                    zprinter.R("Saldo");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    // imprime o Saldo anterior
                    saldo = m_saldoant.Saldo;
                    credito = m_saldoant.CA;
                    debito = m_saldoant.DA;
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("Saldo anterior");
                    zprinter.R(Funcoes.string_FDNum(saldo,MainMod.config_ParamGeral.CasaDec));
                    saldoperiodo=0;

                    // This is a do-while because moveToFirst has already placed the cursor on the
                    // first row, which would otherwise be skipped.
                    do{
                        // imprime as linhas do extrato
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_gData(FuncoesDB.cs(extcur,"Data")));
                        zprinter.L(FuncoesDB.cs(extcur,"Tipo"),12);
                        zprinter.L(FuncoesDB.cs(extcur,"Numero"),16);
                        double total = extcur.getDouble(extcur.getColumnIndex("TotalDoc"));
                        // documentos anulados nao afectam o saldo
                        double valsaldo = total;
                        // Annulled documents (Estado "A") still print their full value below, but
                        // add 0 to the balances.
                        if (FuncoesDB.cs(extcur,"Estado").equals("A")){valsaldo=0;}
                        // The Afecta code's first letter picks the direction (D adds to the
                        // running balance, C subtracts) and its last character the sign. For
                        // example, "C-" on a total of 50 gives finalTotal -50, so saldo rises by
                        // 50. Any other first letter, such as S, leaves both balances unchanged.
                        String sinal_doc = extcur.getString(extcur.getColumnIndex("Afecta"));
                        int sinal_fct=0;
                        if (sinal_doc.endsWith("+")) sinal_fct=1;
                        else if (sinal_doc.endsWith("-")) sinal_fct=-1;
                        double finalTotal = valsaldo * sinal_fct;
                        if (sinal_doc.startsWith("D")) {
                            saldo+=finalTotal;
                            saldoperiodo+=finalTotal;
                        }
                        else if (sinal_doc.startsWith("C")) {
                            saldo-=finalTotal;
                            saldoperiodo-=finalTotal;
                        }
                        // The printed value's sign is separate from the balance: D+, C- and S+
                        // show as positive (debit), and C+, D- and S- as negative (credit). Any
                        // other code prints as 0.
                        boolean isCred=false;
                        boolean isDeb=false;
                        if (sinal_doc.startsWith("D+")) isDeb=true;
                        else if (sinal_doc.startsWith("C-")) isDeb=true;
                        else if (sinal_doc.startsWith("S+")) isDeb=true;
                        if (sinal_doc.startsWith("C+")) isCred=true;
                        else if (sinal_doc.startsWith("D-")) isCred=true;
                        else if (sinal_doc.startsWith("S-")) isCred=true;
                        int sinal_saldo=0;
                        if (isDeb){
                            //debito
                            sinal_saldo=1;
                        }else if (isCred){
                            //credito
                            sinal_saldo=-1;
                        }
                        // The running balance is rounded to CasaDec on every row, so the figure
                        // carried forward matches the one printed. The period balance is rounded
                        // only once, after the loop.
                        saldo = Funcoes.double_Arredonda(saldo,MainMod.config_ParamGeral.CasaDec);
                        // This uses total rather than valsaldo, so annulled documents still show
                        // their amount.
                        finalTotal = total * sinal_saldo;
                        zprinter.R(Funcoes.string_FDNum(finalTotal,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-11);
                        zprinter.R(Funcoes.string_FDNum(saldo,MainMod.config_ParamGeral.CasaDec));
                    }while (extcur.moveToNext());
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.NewLine();
                    zprinter.L("Saldo Final");
                    zprinter.R(Funcoes.string_FDNum(saldo,MainMod.config_ParamGeral.CasaDec));
                    saldoperiodo = Funcoes.double_Arredonda(saldoperiodo,MainMod.config_ParamGeral.CasaDec);
                    // The period balance is printed only when m_impsalper is set. It is still
                    // computed either way.
                    if (m_impsalper){
                        zprinter.NewLine();
                        zprinter.L("Saldo do Periodo");
                        zprinter.R(Funcoes.string_FDNum(saldoperiodo,MainMod.config_ParamGeral.CasaDec));
                    }
                    result = true;
                }
                else{
                    result = false;
                }
                extcur.close();
                // The trailing blank lines are fed only when a statement was printed.
                if (result){
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    // imprime linhas em branco no fim do documento
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                }
            }
            else {
                result=false;
            }
        }catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        }finally {
            // The database is closed only if it is still open, whatever path led here, including
            // exceptions.
            if (DB_Empresa.Database().isOpen()) {DB_Empresa.close();}
        }
        return result;
    }

	private boolean ImprimeExtrato58mm() {
		boolean IsOk=false;

		DB_Empresa m_DBEmpresa = null;
		Cursor m_extratCursor=null;

		m_DBEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_DBEmpresa.open();

		try{
			m_extratCursor= getExtratoCursorSQL(m_DBEmpresa);
			// A null cursor leaves IsOk false without setting m_lastError.
			if (m_extratCursor!=null) {
				if (m_extratCursor.moveToFirst()) {
					//--GLobais--------------------------------------------------------------------------
					double m_SaldoAnt=0;
					double m_SaldoPer=0;

					//-----------------------------------------------------------------------------------

					String zCodPostal="";
					String zCodPostalDesc="";

					String mTipoMov="";

					try {
						// The postal code and its description are read from the first extract row,
						// not from the loaded client.
						zCodPostal = FuncoesDB.cs(m_extratCursor, "CodPostal");
						zCodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(m_extratCursor, "CodPostalDesc"));
						CTabClientes l_Cliente = new CTabClientes();
						l_Cliente.LoadDB(m_DBEmpresa, m_cliente);

						CTabVendedor l_Vendedor = new CTabVendedor();
						l_Vendedor.LoadDB(m_ctx, m_vendedor);

						//calcula saldo Anterior.
						SaldoAnt m_saldoant = FuncoesWEuroGest.CalcSaldoAnt(m_ctx,m_cliente, m_dataini, m_datafim, m_sqlexcvendpront);
						m_SaldoAnt = m_saldoant.Saldo;

						//Imprime Logo.
						if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
							PrintLogo();
						}
						//Armazem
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
						//Imprime DADOS DO RODAPÉ
						zprinter.L("<Chamada para a rede fixa nacional>");
						zprinter.NewLine();
						zprinter.L("<Chamada para rede móvel nacional>");
						zprinter.NewLine();

						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1){
							zprinter.L(l_Cliente.Deferencia);
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(l_Cliente.Descricao, 11);
						zprinter.NewLine();
						zprinter.SetBold(0);

						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(l_Cliente.Contribuinte), 11);

						zprinter.NewLine();

						zprinter.L("Morada:");
						zprinter.L(l_Cliente.Morada, 11);

						if (!l_Cliente.CodPost.equals("0000000000")) {
							zprinter.NewLine();
							zprinter.L("C.Post.:");
							zprinter.L(zCodPostal + " " + zCodPostalDesc, 11);
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						zprinter.NewLine();
						if (m_vendedor.trim().length()>0) {
							zprinter.L("Vendedor:" + Funcoes.string_TiraAcentos(l_Vendedor.Descricao));
						}else{
							zprinter.L("Vendedor: Todos");
						}

						zprinter.NewLine();
						zprinter.L("Extrato de Conta de Clientes");
						zprinter.NewLine();
						zprinter.L("De "+ Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
						zprinter.NewLine();
						//Data de Impressão
						zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
						zprinter.NewLine();

						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						zprinter.L("Data");
						// These column offsets (10, 14) must match the ones used for each row in
						// the loop below.
						zprinter.L("Tp.", 10);
						zprinter.L("Numero", 14);
						zprinter.R("Valor");
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));


						double m_DA, m_CA,m_Valor,m_TotalDoc;
						m_DA=0;
						m_CA=0;

						m_Valor=0;
						m_TotalDoc=0;
						int m_Sinal;
						m_Sinal=0;


						// The period balance starts at zero, while m_SaldoAnt carries on from the
						// opening balance.
						m_SaldoPer=0;
						m_DA = m_saldoant.DA;
						m_CA = m_saldoant.CA;

						zprinter.NewLine();

						zprinter.SetBold(1);
						zprinter.L("Saldo anterior");
						zprinter.R(Funcoes.string_FDNum(m_SaldoAnt, MainMod.config_ParamGeral.CasaDec));


						// This loop is only entered after moveToFirst succeeded. It leaves only
						// through the break once moveToNext fails, so the closing totals are
						// printed inside that branch.
						do{
							zprinter.NewLine();
							zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(m_extratCursor, "Data")));
							zprinter.L(FuncoesDB.cs(m_extratCursor, "Tipo"), 10);

							zprinter.L(FuncoesDB.cs(m_extratCursor, "Numero"), 14);
							m_TotalDoc=m_extratCursor.getDouble(m_extratCursor.getColumnIndex("TotalDoc"));
							m_Valor=m_TotalDoc;

							// An annulled document (Estado "A") counts as zero towards both
							// balances but is still listed.
							if (FuncoesDB.cs(m_extratCursor,"Estado").equals("A")) {
								m_Valor = 0;
							}
							m_Sinal = 0;
							mTipoMov = m_extratCursor.getString(m_extratCursor.getColumnIndex("Afecta"));
							if (mTipoMov.endsWith("+")) {//debito
								m_Sinal = 1;
							} else if (mTipoMov.endsWith("-")) {//credito
								m_Sinal = -1;
							}
							m_Valor=m_Valor*m_Sinal;

							// The suffix of Afecta gives the sign and the prefix says whether the
							// row is added (D) or subtracted (C). With TotalDoc 50, "C-" gives -50
							// and the balance rises by 50, while "C+" lowers it by 50. Rows
							// starting with S leave both balances unchanged.
							if (mTipoMov.startsWith("D")) {//debito
								m_SaldoAnt=m_SaldoAnt+m_Valor;
								m_SaldoPer=m_SaldoPer+m_Valor;
							}else if(mTipoMov.startsWith("C")){//credito
								m_SaldoAnt=m_SaldoAnt-m_Valor;
								m_SaldoPer=m_SaldoPer-m_Valor;
							}else if (mTipoMov.startsWith("S")) {//Saldo Inicial
							}
							// The printed sign is worked out separately from the balance. D+, C-
							// and S+ print positive, C+, D- and S- print negative, and any other
							// Afecta prints zero.
							m_Sinal = 0;
							if (mTipoMov.startsWith("D+") || mTipoMov.startsWith("C-") || mTipoMov.startsWith("S+")) {
								m_Sinal = 1;
							}
							if (mTipoMov.startsWith("C+") || mTipoMov.startsWith("D-") || mTipoMov.startsWith("S-")) {
								m_Sinal = -1;
							}
							// Rounding to CasaDec on every row keeps float error from building up
							// in the printed running balance. m_SaldoPer is only rounded once,
							// after the last row.
							m_SaldoAnt=Funcoes.double_Arredonda(m_SaldoAnt, MainMod.config_ParamGeral.CasaDec);
							zprinter.NewLine();
							//Imprime o total do documento, mesmo que anulado
							zprinter.R(Funcoes.string_FDNum(m_TotalDoc*m_Sinal, MainMod.config_ParamGeral.CasaDec));
							//Le Proximo Registo.
							if(!m_extratCursor.moveToNext()) {
								zprinter.NewLine();
								zprinter.SetBold(1);
								zprinter.NewLine();
								zprinter.L("Saldo Final");
								zprinter.R(Funcoes.string_FDNum(m_SaldoAnt, MainMod.config_ParamGeral.CasaDec));
								m_SaldoPer=Funcoes.double_Arredonda(m_SaldoPer, MainMod.config_ParamGeral.CasaDec);

								if (m_impsalper) {
									zprinter.NewLine();
									zprinter.L("Saldo do Periodo");
									zprinter.R(Funcoes.string_FDNum(m_SaldoPer, MainMod.config_ParamGeral.CasaDec));
								}

								IsOk = true;
								break ;//Termina o loop
							}
						}while (true);
					}catch (Exception ex){
						ex.printStackTrace();
						IsOk=true;
						m_lastError = ex.getMessage();
						return IsOk;
					}


					//Fim DO Documento
					m_extratCursor.close();
					if (IsOk) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
				} else {
					//não existe Linhas Definidas
					m_extratCursor.close();
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			//---------------------------------------------------
			if (m_DBEmpresa.Database().isOpen()){
				m_DBEmpresa.close();
			}
		}
		return IsOk;
	}

	/**
	 * Constroi o cursor do diario de movimentos de clientes.
     */
	private Cursor getDiarioCursorSQL(DB_Empresa m_DBEmpresa){
		String mSQLstmt="";

		ArrayList<String> mstring=new ArrayList<>();
		mstring.add(m_dataini);
		mstring.add(m_datafim);

		// The placeholders are bound in list order: start date, end date, then the optional type.
		// Any new condition must add its value to mstring in the same position as its placeholder.
		mSQLstmt ="Select MovCliente.*,  TabTipoMov.Descricao as TipoDesc  from MovCliente  Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +
				" Where MovCliente.Data>=? and MovCliente.Data<=? ";
		// An empty or blank m_tipo lists every movement type.
		if (m_tipo.trim().length()>0){
			mSQLstmt+=" and MovCliente.Tipo=?";
			mstring.add(m_tipo);
		}
		// Only rows with no RegistoServer flag (null or 0) and not annulled are returned, ordered
		// by date, type and number.
		mSQLstmt+=" and ifnull(MovCliente.RegistoServer,0)=0 and MovCliente.Estado<>'A' " + " Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ";
		Cursor dCursor=null;
		dCursor=m_DBEmpresa.Database().rawQuery(mSQLstmt,Funcoes.stringarray_ArrayList2Array(mstring));


		return dCursor;
	}

	/**
	 * Imprimi o diarios movimentos Janela de 80mm
     */
	private boolean ImprimeDiario80mm() {
		boolean IsOk=false;

		DB_Empresa m_DBEmpresa = null;
		Cursor m_DiarioCursor=null;

		m_DBEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_DBEmpresa.open();

		try{
			CTotalizador mtotalizador = new CTotalizador();
			m_DiarioCursor= getDiarioCursorSQL(m_DBEmpresa);
			if (m_DiarioCursor!=null) {
				if (m_DiarioCursor.moveToFirst()) {
					//--GLobais--------------------------------------------------------------------------
					double mTotalDoc=0;

					//-----------------------------------------------------------------------------------

					try {


						//Imprime Logo.
						if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
							PrintLogo();
						}
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);

						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Diario de Movimentos ");
						zprinter.NewLine();

						zprinter.SetBold(0);
						zprinter.L("De "+ Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
						zprinter.NewLine();
						//Data de Impressão
						zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
						zprinter.NewLine();

						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						zprinter.L("Data");
						// These column offsets (12, 17, 26) must match the ones used for each row
						// in the loop below.
						zprinter.L("Tipo", 12);
						zprinter.L("Numero", 17);
						zprinter.L("Cliente", 26);
						zprinter.R("Total");
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						do{
							zprinter.NewLine();
							zprinter.L(Funcoes.string_gData(FuncoesDB.cs(m_DiarioCursor, "Data")));
							zprinter.L(FuncoesDB.cs(m_DiarioCursor, "Tipo"), 12);
							zprinter.L(FuncoesDB.cs(m_DiarioCursor, "Numero"), 17);
							zprinter.L(FuncoesDB.cs(m_DiarioCursor, "Codigo"), 26);
							mTotalDoc = m_DiarioCursor.getDouble(m_DiarioCursor.getColumnIndex("TotalDoc"));

							if (FuncoesDB.cs(m_DiarioCursor,"Estado").equals("A")) {
								mTotalDoc = 0;
							}
							zprinter.R(Funcoes.string_FDNum(mTotalDoc, MainMod.config_ParamGeral.CasaDec));
							///CalcTotal--------------------------------------------------------------------------------------
							mtotalizador.setValue(m_DiarioCursor.getString(m_DiarioCursor.getColumnIndex("Tipo")),"TOTAL de ("+m_DiarioCursor.getString(m_DiarioCursor.getColumnIndex("Tipo"))+ ") "+m_DiarioCursor.getString(m_DiarioCursor.getColumnIndex("TipoDesc")), m_DiarioCursor.getDouble(m_DiarioCursor.getColumnIndex("TotalDoc")),"total");
							//-----------------------------------------------------------------------------------------------
							//Le Proximo Registo.
							if(!m_DiarioCursor.moveToNext()) {
								IsOk = true;
								zprinter.NewLine();
								zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

								zprinter.SetBold(1);
								zprinter.NewLine();


								Map<String,Map<String,Double>> v1=mtotalizador.values();
								String mDesc="";

								double ValTotal=0;
								for (Map.Entry<String,Map<String,Double>> entry : v1.entrySet()){

									mDesc=mtotalizador.getDesc(entry.getKey());
									// The key "total" must match the one passed to setValue,
									// otherwise the lookup gives null and unboxing it throws.
									ValTotal=entry.getValue().get("total");
									zprinter.L(mDesc);
									zprinter.R(Funcoes.string_FDNum(ValTotal, MainMod.config_ParamGeral.CasaDec));
									zprinter.NewLine();
								}
								break ;//Termina o loop
							}
						}while (true);
					}catch (Exception ex){
						ex.printStackTrace();
						IsOk=true;
						m_lastError = ex.getMessage();
						return IsOk;
					}


					//Fim DO Documento
					m_DiarioCursor.close();
					if (IsOk) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
				} else {
					//não existe Linhas Definidas
					IsOk = false;
					m_DiarioCursor.close();
				}
			}else{
				IsOk=false;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			//---------------------------------------------------
			if (m_DBEmpresa.Database().isOpen()){
				m_DBEmpresa.close();
			}
		}
		return IsOk;
	}

	/**
	 * Prints the movement journal for m_dataini to m_datafim, one line per document, then a total
	 * for each Tipo. Returns true only if at least one row was printed.
	 */
	private boolean ImprimeDiario58mm() {
		final DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			boolean ok;
			ok=false;
			try {
				// totalizador dos totais
				CTotalizador ot = new CTotalizador();
				Cursor C = getDiarioCursorSQL(db);
				// A null cursor returns false before anything is sent to the printer.
				if (C == null) {
					return ok;
				}
				// An empty result prints nothing, not even the header, and the method returns
				// false.
				ok = C.moveToFirst();
				if (ok) {
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
						PrintLogo();
					}
					this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
					this.zprinter.SetBold(2);
					this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					this.zprinter.NewLine();
					this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
					this.zprinter.SetBold(0);
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					this.zprinter.NewLine();
					this.zprinter.SetBold(1);
					this.zprinter.L("Diario de Movimentos ");
					this.zprinter.NewLine();
					this.zprinter.SetBold(0);
					this.zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
					this.zprinter.NewLine();

					this.zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
					this.zprinter.NewLine();
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					this.zprinter.NewLine();

					this.zprinter.L("Data");
					this.zprinter.L("Tipo",10);
					this.zprinter.L("Numero",14);
					this.zprinter.R("Total");
					this.zprinter.NewLine();
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					do {
						this.zprinter.NewLine();


						double docTotal = 0;
						this.zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(C,"Data")));
						this.zprinter.L(FuncoesDB.cs(C,"Tipo"),10);
						this.zprinter.L(FuncoesDB.cs(C,"Numero"),14);
						docTotal = C.getDouble(C.getColumnIndex("TotalDoc"));
						// documentos anulados contam como zero
						if (FuncoesDB.cs(C,"Estado").equals("A")) docTotal=0;
						this.zprinter.R(Funcoes.string_FDNum(docTotal,MainMod.config_ParamGeral.CasaDec));
						ot.setValue(C.getString(C.getColumnIndex("Tipo")),"TOTAL de (" + C.getString(C.getColumnIndex("Tipo")) + ") " + C.getString(C.getColumnIndex("TipoDesc")), C.getDouble(C.getColumnIndex("TotalDoc")), "total");

					} while (C.moveToNext());
					this.zprinter.NewLine();
					this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
					this.zprinter.SetBold(1);
					this.zprinter.NewLine();

					// One block is printed for each Tipo collected in ot, each with its
					// description and its summed "total".
					for(Map.Entry<String,Map<String,Double>> l_value : ot.values().entrySet())
					{
						this.zprinter.L(ot.getDesc(l_value.getKey()));
						this.zprinter.NewLine();
						this.zprinter.R(Funcoes.string_FDNum(l_value.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
						this.zprinter.NewLine();
					}
				} else {
					ok = false;
				}
				C.close();
				// The final blank lines and bold reset are only sent when a report was printed.
				if (ok) {
					this.zprinter.NewLine();
					this.zprinter.SetBold(0);
					this.zprinter.NewLine();
					this.zprinter.NewLine();
					this.zprinter.NewLine();
					this.zprinter.NewLine();
				}
			} catch (Exception ex) {
				// The error is kept in m_lastError and not rethrown; the method returns whatever
				// ok held when the error occurred.
				ex.printStackTrace();
				this.m_lastError = ex.getMessage();

			}
			return ok;
		} finally
		{
			// This runs on every exit path, including the early return on a null cursor, so the
			// database is closed each time.
			if (db.Database().isOpen()) db.close();
		}
	}

	private boolean ImprimeRelAtrib80mm(String docs) {
		final DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			boolean ok = false;
			try {
				// The report comes from the last saved settings, not from the docs argument.
				String lastRel = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib","");
				String lastRelData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData","");
				ok = true;
				if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
					PrintLogo();
				}
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
				this.zprinter.SetBold(2);
				this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
				this.zprinter.NewLine();
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
				this.zprinter.SetBold(0);
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.NewLine();
				this.zprinter.SetBold(1);
				this.zprinter.L("Relatorio de Transferencia de atribui\u00e7\u00f5es incompletas ");
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.L("De " + lastRelData);
				this.zprinter.NewLine();
				this.zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				// The list is separated by ";". An empty setting splits into one empty string, so
				// a single blank line is printed.
				String[] docssList = lastRel.split(";");
				for (String docNum:docssList)
				{
					this.zprinter.NewLine();
					this.zprinter.L(docNum);
				}
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.SetBold(1);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
			} catch (Exception ex) {
				ex.printStackTrace();
				this.m_lastError = ex.getMessage();
				return ok;
			}
			return true;
		} finally
		{
			if (db.Database().isOpen()) db.close();
		}
	}

	private boolean ImprimeRelAtrib58mm(String docs) {
		final DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			boolean ok = false;
			try {
				String lastRel = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib","");
				String lastRelData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData","");
				ok = true;
				if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
					PrintLogo();
				}
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
				this.zprinter.SetBold(2);
				this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
				this.zprinter.NewLine();
				this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
				this.zprinter.SetBold(0);
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.NewLine();
				this.zprinter.SetBold(1);
				this.zprinter.L("Relatorio de Transferencia de atribui\u00e7\u00f5es incompletas ");
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.L("De " + lastRelData);
				this.zprinter.NewLine();
				this.zprinter.L("Emissao [" + Funcoes.string_getCurrentDateTime() + "]");
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				String[] docssList = lastRel.split(";");
				for (String docNum:docssList)
				{
					this.zprinter.NewLine();
					this.zprinter.L(docNum);
				}
				this.zprinter.NewLine();
				this.zprinter.L(Funcoes.string_getString("=",this.zprinter.getPrintCols()));
				this.zprinter.SetBold(1);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.SetBold(0);
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
				this.zprinter.NewLine();
			} catch (Exception ex) {
				ex.printStackTrace();
				this.m_lastError = ex.getMessage();
				return ok;
			}
			return true;
		} finally
		{
			if (db.Database().isOpen()) db.close();
		}
	}

	/**
	 * Builds the product stock query from the filter fields. Blank filters are left out. The
	 * caller owns the returned cursor.
	 */
	private Cursor getExistenciasCursorSQL(DB_Empresa db) {
		Cursor C = null;
		String SQL = "";
		ArrayList<String> _args = new ArrayList<>();
		// Each filter adds its value to _args in the same order as its ? placeholder, so a new
		// filter must be added in the same way or the bound values will shift.
		SQL = " Select ProdutosExistencias.*, Produtos.Descricao, Produtos.Referencia as pref, Produtos.Lote as Lot  from ProdutosExistencias ";
		SQL += "Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo";
		if (m_produto.trim().length()>0)
		{
			_args.add(m_produto);
			// The filters extend the Inner Join's On condition rather than the Where clause, so
			// they must all be appended before the Where below.
			SQL += " and ProdutosExistencias.Codigo=? ";
		}
		if (m_grupo.trim().length()>0)
		{
			_args.add(m_grupo);
			SQL += " and Produtos.Grupo=? ";
		}
		if (m_familia.trim().length()>0)
		{
			_args.add(m_familia);
			SQL += " and Produtos.Familia=? ";
		}
		if (m_subfamilia.trim().length()>0)
		{
			_args.add(m_subfamilia);
			SQL += " and Produtos.SubFamilia=? ";
		}
		// IGNORA PORTES E SERVICOS
		if (m_portes == 0) SQL += " and ifnull(Produtos.Portes,'0')='0' ";
		if (m_servicos == 0) SQL += " and ifnull(Produtos.Servico,'0')='0' ";
		SQL += " Where ProdutosExistencias.NumRegisto>0 ";
		// m_ordenacao is inserted into the SQL as is and must hold a column list; if it is empty,
		// the query ends in "Order by " and is not valid SQL.
		SQL += " Order by " + m_ordenacao;
		C = db.Database().rawQuery(SQL, Funcoes.stringarray_ArrayList2Array(_args));
		return C;
	}

	/**
	 * Prints the stock report for the m_datafim, m_grupo, m_familia, m_subfamilia and m_produto
	 * filters. It returns true once the cursor has at least one row, even if printing fails later.
	 * Exceptions are caught and their message is kept in m_lastError.
	 */
	private boolean ImprimeExistencias()
	{
	      boolean retorno=false;
	      
	      Cursor cx;
	      boolean primeira=false;

	      String codigo="",des1="";
	      double saidas=0;

		  DB_Empresa DAEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		  DAEmpresa.open();
		  try
		  {

			  cx=getExistenciasCursorSQL(DAEmpresa);
		      if(cx!=null)
		      {
		    	  primeira = cx.moveToFirst();
		      }

		      if(primeira)
		      {
		    	  // A partir daqui o documento conta como iniciado, mesmo que a impressao falhe
		    	  retorno=true;

		    	// Logotipo
		    	  if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1)
		    	  {
		    		  PrintLogo();
		    	  }

		    	  // Cabecalho
		    	  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
		    	  zprinter.SetBold(2);
		    	  zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha1)));
		    	  zprinter.NewLine();
		    	  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
		    	  
		    	  zprinter.SetBold(0);
		    	  zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		    	  zprinter.NewLine();
		    	  zprinter.SetBold(1);
		    	  zprinter.L("Existencias em Stock ");
		    	  zprinter.NewLine();
		    	  zprinter.SetBold(0);
		    	  zprinter.L("Vendas ate "+Funcoes.string_gData(m_datafim));
		    	  zprinter.NewLine();

			    	// Produto
			    	if(m_produto.trim().length()==0)
			    	{
			    		zprinter.L("Todos os Produtos");
			    	}
			    	else
			    	{
			    		CTabProdutos TabProduto=new CTabProdutos();
			    		TabProduto.LoadDB(m_ctx, m_produto);
			    		zprinter.L("Produto:"+TabProduto.Descricao);
			    	}
			    	zprinter.NewLine();

			    	// Grupo
			    	if(m_grupo.trim().length()==0)
			    	{
			    		zprinter.L("Todos os Grupos");
			    	}
			    	else
			    	{
			    		CTabDefault TabGrupo=new CTabDefault();
			    		TabGrupo._LoadDB(m_ctx,"TabGrupoPro",m_grupo);
			    		zprinter.L("Grupo:"+TabGrupo.Descricao);
			    	}
			    	zprinter.NewLine();

			    	// Familia
			    	if(m_familia.trim().length()==0)
			    	{
			    		zprinter.L("Todas as Familias");
			    	}
			    	else
			    	{
			    		CTabDefault TabFamilia=new CTabDefault();
			    		TabFamilia._LoadDB(m_ctx,"TabFamPro",m_familia);
			    		zprinter.L("Familia:"+TabFamilia.Descricao);
			    	}
			    	zprinter.NewLine();
			    	
			    	// SubFamilia
			    	if(m_subfamilia.trim().length()==0)
			    	{
			    		zprinter.L("Todas as Subfamilias");
			    	}
			    	else
			    	{
			    		CTabDefault TabSubFamilia=new CTabDefault();
			    		TabSubFamilia._LoadDB(m_ctx,"TabSubFamPro",m_subfamilia);
			    		zprinter.L("Subfamilia:"+TabSubFamilia.Descricao);
			    	}
			    	zprinter.NewLine();
			    	
				  	zprinter.L("Data de emissao :["+Funcoes.string_getCurrentDateTime()+"]");
					zprinter.NewLine();

		      	    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		      	    zprinter.NewLine();

		      	    zprinter.L("Codigo");
		      	    zprinter.L("Descricao",17);
		      	    zprinter.NewLine();
		      	    // These column positions, getPrintCols()-20, getPrintCols()-10 and the line
		      	    // end, must match the value lines below, or headers and numbers will not
		      	    // align.
		      	    zprinter.R("Entradas",zprinter.getPrintCols()-20);
		      	    zprinter.R("Saidas",zprinter.getPrintCols()-10);
		      	    zprinter.R("Exist.");
		      	    zprinter.NewLine();
		            zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

		      	    do
		      	    {
					    codigo=FuncoesDB.cs(cx,"Codigo");
		      	        // Outflows are computed per cursor row, matching every dimension field as
		      	        // well as location and lot, so each dimension combination gets its own
		      	        // line.
		      	        saidas=FuncoesWEuroGest.CalcSaidasAteData(m_ctx,
		      	        		 DAEmpresa,
			      	        	 codigo, 
			    	      	     m_datafim,
			    	      	     FuncoesDB.cs(cx,"Localizacao"),
			    	      	     FuncoesDB.cs(cx,"Lote"),
			    	      	     FuncoesDB.cs(cx,"Estacao"),
			    	      	     FuncoesDB.cs(cx,"Sexo"),
			    	      	     FuncoesDB.cs(cx,"Referencia"),
			    	      	     FuncoesDB.cs(cx,"Modelo"),
			    	      	     FuncoesDB.cs(cx,"Cor"),
			    	      	     FuncoesDB.cs(cx,"Tamanho"),
			    	      	     FuncoesDB.cs(cx,"Comprimento"),
			    	      	     FuncoesDB.cs(cx,"Fornece")
		    	      	        );

		      	        // Rows with no stock and no outflows up to the end date are skipped
		      	        // entirely.
		      	        if(FuncoesDB.cd(cx,"QuantExiste")!=0 ||
		      	           saidas!=0)
		      	        {

			    	      	zprinter.NewLine();
			    	      	zprinter.L(codigo);

		      	        	des1=Funcoes.string_TiraAcentos(FuncoesDB.cs(cx,"Descricao"));
		      	        	zprinter.L(des1,17);

		      	        	// Verifica as dimensoes (se tiverem preenchidas)
			 				des1="";
				  			// When pref is "1", all dimension fields are listed. Otherwise the lot
				  			// is shown only for lot-managed products, and its dates only when a
				  			// manufacturing date is filled in.
				  			if(FuncoesDB.cs(cx,"pref").equals("1"))
				  			{
			 				  des1 = FuncoesDB.cs(cx,"Estacao")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Sexo")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Referencia")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Modelo")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Cor")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Tamanho")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Comprimento")+"; ";
			 				  des1 +=FuncoesDB.cs(cx,"Fornece")+";";
				  			}
				  			else
				  			{
				  			  if(FuncoesDB.ci(cx,"Lot")==1)
				  			  {
				  			      des1 +="Lt: "+FuncoesDB.cs(cx,"Lote");
				  				  CTabLotes TabL=new CTabLotes();
				  				  TabL.LoadDB(m_ctx, FuncoesDB.cs(cx,"Lote"));
						 		  if(TabL.DataFabrico.trim().length()>0)
						 		  {
						 			des1 +=Funcoes.string_gData(TabL.DataFabrico)+"/"+	Funcoes.string_gData(TabL.DataValidade);
						 		  }
				  			  }
				  			}

				    	    // The extra line is printed only when dimensions or lot text exist.
				    	    if(des1.trim().length()>0)
				    	    {
						    	zprinter.NewLine();
						    	zprinter.L(des1);
				    	    }
				    	      
			    	      	zprinter.NewLine();
			    	      	double quantini=FuncoesDB.cd(cx,"QuantIni");
 						    zprinter.R(Funcoes.string_FDNum(quantini,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-20);
						    zprinter.R(Funcoes.string_FDNum(saidas,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-10);
						    // The existence column is QuantIni minus the computed outflows, not
						    // QuantExiste. For example, QuantIni 10 and saidas 3 print 7.
						    zprinter.R(Funcoes.string_FDNum(quantini-saidas,MainMod.config_ParamGeral.CasaDecQuant));
						    zprinter.NewLine();

		      	        	// A dash separator goes between rows, but not after the cursor's last
		      	        	// row.
		      	        	if(!cx.isLast())
			      	        {
						    	zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
			      	        }
		      	        }
		      	        
		      	    } while(cx.moveToNext());

	    		    zprinter.NewLine();
	    		    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
	    		    zprinter.SetBold(1);
		      	    zprinter.NewLine();
		      }
		      if(cx!=null)
		      {
		    	  cx.close();
		      }

			  if (retorno)
			  {
 				// The bold reset and paper feed are sent only when a report was started.
 				zprinter.NewLine();
 				zprinter.SetBold(0);
 				zprinter.NewLine();
 				zprinter.NewLine();
 				zprinter.NewLine();
 				zprinter.NewLine();
			  }

		  } catch (Exception ex) {
		        ex.printStackTrace();
		        m_lastError=ex.getMessage();
		  }
		  finally
		  {
			  // The database is closed only if it is still open.
			  if(DAEmpresa.Database().isOpen()) { DAEmpresa.close(); }
		  }
		  return retorno;
	}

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
                    if (sImage != null) bImage= Base64.decode(sImage,0);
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
                    if (!c_sqlmovnota.isNull(c_sqlmovnota.getColumnIndex("Assinatura"))) data = Base64.decode(c_sqlmovnota.getString(c_sqlmovnota.getColumnIndex("Assinatura")), Base64.DEFAULT);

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

	/**
	 * Prints the work sheet document on the narrow Bluetooth ticket layout. It always returns
	 * true; a caught exception is only recorded in m_lastError.
	 */
	private boolean ImprimeFolhaObra58mm()
	{
		int TemGuias = 0;
		
		// This flag decides where "Ref. a" goes. With linked guias it is printed under each line,
		// otherwise once after TOTAL GERAL.
		if (FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, m_tipo, m_numero, m_ano, m_cliente, "").trim().length() > 0)
			TemGuias = 1;
		
		DB_Empresa DBDocs = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		DBDocs.open();
		
		try
		{
			String Ref = "";
			
			MainMod.Attach_Obras(m_ctx, DBDocs);

			
			Cursor C;
			int Dec = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			
			// A ticket decimals setting of 0 means "not set", so the general decimal places are
			// used instead.
			if (MainMod.config_UtilConfGeral.DecimaisImpTaloes == 0)
				Dec = MainMod.config_ParamGeral.CasaDec;
						
			// Parameters bind in the order tipo, numero, ano.
			C = DBDocs.Database().rawQuery(getFolhaObraSQL(), new String[] {m_tipo, m_numero, m_ano} );
			ArrayList<DocIva> ListaIvas = new ArrayList<DocIva>();
			
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());
			ListaIvas.add(new DocIva());

			
			String TituloVia = "";
			
			if (m_via == 0)
				TituloVia = "Segunda Via";
			else
			{
				// Any m_via outside 0..4 leaves the copy title empty.
				TituloVia = m_via == 1 ? "Original" : m_via == 2 ? "Duplicado" : m_via == 3 ? "Triplicado" : m_via == 4 ? "Quadruplicado" : "";
			}
			
			if (C != null)
			{
				if (C.moveToFirst())
				{
					int AutoFact = FuncoesDB.ci(C, "AutoFacturacao");
					String Atribuicoes = FuncoesDB.cs(C, "Atribuicoes");
					String ATDocCodeID = "";
					
					// The AT code is only taken when this document is exactly the last exported
					// guia. Tipo, numero and ano must all match.
					if ((m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo)) &&
						(m_numero.equals(MainMod.config_ExportVendedores.LastGuiaNum)) &&
						(m_ano.equals(MainMod.config_ExportVendedores.LastGuiaAno)))
						ATDocCodeID = MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
					
					// A code longer than 20 characters is dropped, and "Id. AT" is then not
					// printed.
					if (ATDocCodeID.trim().length() > 20)
						ATDocCodeID = "";
					
					// The list must already hold six entries, because row columns TabIva1..TabIva6
					// fill slots 0..5 by index. Fewer entries would throw here, and more would
					// print nothing extra.
					for (int Idx1 = 1; Idx1<=6; Idx1++)
					{
						ListaIvas.get(Idx1-1).Codigo = FuncoesDB.cs(C, "TabIva" + String.valueOf(Idx1)); 
						ListaIvas.get(Idx1-1).Desconto = 0;
						ListaIvas.get(Idx1-1).Incidencia = 0;
						ListaIvas.get(Idx1-1).Taxa = FuncoesDB.cd(C, "TaxIva" + String.valueOf(Idx1));
						ListaIvas.get(Idx1-1).ValIva = 0;
						ListaIvas.get(Idx1-1).MotivoIse = FuncoesDB.cs(C, "TabIva" + String.valueOf(Idx1) + "MotivoIse");
					}
					
					String Afecta = FuncoesDB.cs(C, "Afecta");
					String PagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "PagaComoDesc"));
					String QRCode = FuncoesDB.cs(C, "QRCode");
					
					double Valor = FuncoesDB.cd(C, "Valor");
					double Desconto = FuncoesDB.cd(C, "Desconto");
					double Iva = FuncoesDB.cd(C, "Iva");
					double OutImpTotSIva = FuncoesDB.cd(C, "OutImpTotSIva");
					double TotalDoc = FuncoesDB.cd(C, "TotalDoc");
					double Entregou = FuncoesDB.cd(C, "Entregou");
					String Matricula = FuncoesDB.cs(C, "Matricula");
					double RetFonte = FuncoesDB.cd(C, "ValorIRS");
					double DescontoFinanceiro = FuncoesDB.cd(C, "DescontoFinanceiro");
					
					String Codigo = FuncoesDB.cs(C, "Codigo");
					String Descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Descricao"));
					
					String Morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Morada"));
					String CodPostal = FuncoesDB.cs(C, "CodPostal");
					String CodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "CodPostalDesc"));
					String Contribuinte = FuncoesDB.cs(C, "Contribuinte");
					
					String Deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Deferencia"));
					String Desc = FuncoesDB.cs(C, "NotaCertificacao");
					int IvaCaixa = FuncoesDB.ci(C, "IvaCaixa");
					
					String TipoMovClassifica = FuncoesDB.cs(C, "TipoMovClassifica");
					String Carga_Morada = FuncoesDB.cs(C, "Carga_Morada");
					String Carga_CodPostal = FuncoesDB.cs(C, "Carga_CodPostal");
					String Carga_Localidade = FuncoesDB.cs(C, "Carga_Localidade");
					String Data_Inicio = FuncoesDB.cs(C, "Data_Inicio");
					String Hora_Inicio = FuncoesDB.cs(C, "Hora_Inicio");
					
					String Descarga_Morada = FuncoesDB.cs(C, "Descarga_Morada");
					String Descarga_CodPostal = FuncoesDB.cs(C, "Descarga_CodPostal");
					String Descarga_Localidade = FuncoesDB.cs(C, "Descarga_Localidade");
					String Data_Fim = FuncoesDB.cs(C, "Data_Fim");
					String Hora_Fim = FuncoesDB.cs(C, "Hora_Fim");
					
					String Observa = FuncoesDB.cs(C, "Observa");
					
					String ATCUD = FuncoesDB.cs(C, "ATCUD");
					
					// The prefix is added only when a value exists, so the QR caption stays empty
					// otherwise.
					if (ATCUD.trim().length()>0)
						ATCUD = "ATCUD:" + ATCUD;
					
					// Customer block values are passed 11 as their position so they line up after
					// labels such as "Contrib.:".
					int LenColunaDescricao = 11;
					
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
						PrintLogo();
					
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
					
					if (MainMod.config_Armazem.Linha5.trim().length() > 0)
					{
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha5));
						zprinter.NewLine();
					}
					
					if (MainMod.config_Armazem.Linha6.trim().length() > 0)
					{
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha6));
						zprinter.NewLine();
					}
					
					if (MainMod.config_Armazem.Linha7.trim().length() > 0)
					{
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_Armazem.Linha7));
						zprinter.NewLine();
					}
					
					zprinter.SetBold(1);
					zprinter.R(TituloVia);
					zprinter.NewLine();

					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(Deferencia);
					// Codes longer than 10 characters are not printed at all.
					if (Codigo.length() <= 10)
					{
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(Codigo, LenColunaDescricao);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(Descricao, LenColunaDescricao);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(Contribuinte), LenColunaDescricao);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(Morada, LenColunaDescricao);
					
					// A postal code of all zeros is treated as absent.
					if (CodPostal.equals("0000000000") == false)
					{
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(CodPostal + " " + CodPostalDesc, LenColunaDescricao);
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "TipoDesc")));
					zprinter.NewLine();
					zprinter.L(FuncoesDB.cs(C, "NumDocAT"));
					zprinter.NewLine();
					
					String Vendedor = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "VendedorDesc"));
				
					// The vendor name is cut to 25 characters. The following NewLine still runs
					// when the vendor is not printed.
					if (Vendedor.length() > 25)
						Vendedor = Vendedor.substring(0, 25);
					
					if (MainMod.config_UtilConfGeral.ImpVendedorTalao == 1)
							zprinter.L("Vend.:" + Vendedor);
					
					zprinter.NewLine();
					String DataDoc = FuncoesDB.cs(C, "Data");
					if (DataDoc.trim().length() == 0)
						DataDoc = Funcoes.string_getCurrentDateDMA();
					zprinter.R("Data: " + DataDoc);
					
					// The simultaneous text is printed only for paying movements (S+ or NA)
					// classified as VD, FR or FS.
					if (MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length() > 0)
					{
						if (Afecta.equals("S+") || Afecta.equals("NA"))
						{
							if (TipoMovClassifica.equals("VD") || TipoMovClassifica.equals("FR") || TipoMovClassifica.equals("FS"))
							{
								zprinter.NewLine();
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo), 0, zprinter.getPrintCols());
								
							}
						}
					}
					
					// Matching is by substring of this semicolon list, not by exact code. Any
					// classification text found inside the string counts as a match.
					final String VerificacaoDivergencias = "CM;FC;CC;FO;NE;OU;OR;PF;DC";
					
					if (VerificacaoDivergencias.contains(C.getString(C.getColumnIndex("TipoMovClassifica"))))
					{
						zprinter.NewLine();
						zprinter.L("Emitido em: " + C.getString(C.getColumnIndex("DataSys")));
					}
					else
					{
						// The copy warning is printed only for the fourth copy or higher, and only
						// for types outside the divergence list.
						if (m_via >= 4) //Quadruplicado
						{
							zprinter.L("Cópia de Documento não válida para os fins");
							zprinter.NewLine();
							zprinter.L("previstos no Regime de Bens em Circulação");
							zprinter.NewLine();
						}
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Produto");
					// Quantity is right-aligned to end 5 columns from the edge, leaving the last
					// columns for the "[IVA]" code.
					zprinter.R("Quantidade", zprinter.getPrintCols() - 5);
					
					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					
					// The first row's GuiaRef is kept. Without guias it is printed once after the
					// totals; with guias it is re-read for every row inside the loop.
					Ref = FuncoesDB.cs(C, "GuiaRef").trim();
					
					// This is a do-while because moveToFirst already positioned the cursor. Each
					// row is one document line, and header columns repeat on every row.
					do
					{
						if (TemGuias == 1)
							Ref = FuncoesDB.cs(C, "GuiaRef").trim();
						
						String Unidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "Unidade"));
						
						if (Unidade.length() > 4)
							Unidade = Unidade.substring(0, 4);
						
						// The description is limited to the width minus 18 columns so it does not
						// overrun the quantity.
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "ProdutoDesc")), 0, zprinter.getPrintCols() - 18);
						
						double Quantidade = C.getDouble(C.getColumnIndex("QuantNormal"));
						
						// Lines of launch type "D" are printed with their quantity negated.
						if (C.getString(C.getColumnIndex("TipoLancamento")).equals("D"))
							Quantidade *=-1;
						
						zprinter.R(Funcoes.string_FDNum(Quantidade, MainMod.config_ParamGeral.CasaDecQuant), zprinter.getPrintCols() -5);
						
						
						zprinter.R("[" + FuncoesDB.cs(C, "IvaTabela") + "]");
						zprinter.NewLine();
						
						if (MainMod.config_ImpLote == 1)
							if (FuncoesDB.cs(C, "Lote").trim().equals("") == false)
							{
								String LoteImpressao ="(Lote: " + FuncoesDB.cs(C, "Lote").trim() + ")";
								zprinter.L(" " + Funcoes.string_TiraAcentos(LoteImpressao), 0, zprinter.getPrintCols() );
								zprinter.NewLine();
								
								if (MainMod.config_ImpLote_DtValidade == 1)
								{
									String DataValidade = 	FuncoesDB.cs(C, "DataValidade").trim();
									if (DataValidade.trim().length() > 0)
									{
										LoteImpressao = "(Validade: " + DataValidade + ")";
										zprinter.L(" " + Funcoes.string_TiraAcentos(LoteImpressao), 0, zprinter.getPrintCols());
										zprinter.NewLine();
									}
								}
								
							}
						
						// The three percentages are summed only to decide whether the line
						// appears. Values that cancel out, such as 5 and -5, print nothing. Only
						// the non-zero parts are joined with "+", so 10, 0 and 5 give "Desc. %
						// 10+5", each shown with two decimals.
						double Soma_Descontos2N = C.getDouble(C.getColumnIndex("DescontoPer1")) + C.getDouble(C.getColumnIndex("DescontoPer2")) + C.getDouble(C.getColumnIndex("DescontoPer3"));
						if (Soma_Descontos2N != 0)
						{
							String Montante = "";
							if (C.getDouble(C.getColumnIndex("DescontoPer1")) != 0)
								Montante = Funcoes.string_FDNum(C.getDouble(C.getColumnIndex("DescontoPer1")), 2);
							
							if (C.getDouble(C.getColumnIndex("DescontoPer2")) != 0)
							{
								if (Montante.trim().length() >0)
									Montante += "+";
								Montante += Funcoes.string_FDNum(C.getDouble(C.getColumnIndex("DescontoPer2")), 2);
							}
							
							if (C.getDouble(C.getColumnIndex("DescontoPer3")) != 0)
							{
								if (Montante.trim().length() >0)
									Montante += "+";
								Montante += Funcoes.string_FDNum(C.getDouble(C.getColumnIndex("DescontoPer3")), 2);
							}
							
							String Texto = "Desc. % " +  Montante;
							zprinter.NewLine();
							zprinter.L(Texto, 5);
						}
						
						//Outros impostos
						if (FuncoesDB.cs(C, "OutrosImpLinha").trim().length() > 0)
						{
							String Linha = Funcoes.string_TiraAcentos(FuncoesDB.cs(C, "OutrosImpLinha"));
							zprinter.LMultiLine(Linha, false);
						}
						
						//Observa
						if (FuncoesDB.cs(C, "ObsLinha").trim().length() > 0)
						{
							String Linha = FuncoesDB.cs(C, "ObsLinha");
							zprinter.LMultiLine(Linha, false);
						}

						if ((TemGuias == 1) && (Ref.length() > 0))
						{
							zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(Ref), 0);
							zprinter.NewLine();
						}

					} while (C.moveToNext() == true);
					
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					

					zprinter.L("IVA");
					// The summary columns end at width-21 (rate), width-9 (base) and the edge
					// (value). The rows below must use the same offsets.
					zprinter.R("Taxa", zprinter.getPrintCols() - 21);
					zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
					zprinter.R("Valor", zprinter.getPrintCols() );

					for (DocIva Linha : ListaIvas)
					{
						// Slots whose TabIva code is empty are skipped. An exemption reason is
						// shown only for a zero rate.
						if (Linha.Codigo.trim().length() > 0)
						{
							zprinter.NewLine();
							zprinter.L("[" + Linha.Codigo + "]");
							zprinter.R(Funcoes.string_FDNum(Linha.Taxa, 2) + "%", zprinter.getPrintCols()- 21);
							// The printed base is Incidencia minus Desconto.
							zprinter.R(Funcoes.string_FDNum(Linha.Incidencia - Linha.Desconto, Dec), zprinter.getPrintCols() - 9);
							zprinter.R(Funcoes.string_FDNum(Linha.ValIva, Dec));
							
							if ((Linha.Taxa == 0) && (Linha.MotivoIse.trim().length() > 0))
							{
								zprinter.NewLine();
								zprinter.L(" -" + Linha.MotivoIse);
							}
						}
					}
					
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					
					if (Observa.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa), false);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
					
					if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}

					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("Total Iliquido");
					
					zprinter.R(Funcoes.string_FDNum(Valor, Dec));
					
					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(Funcoes.string_FDNum(Desconto, Dec));
										
					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(Funcoes.string_FDNum(Iva, Dec));
										
					if (OutImpTotSIva != 0)
					{
						zprinter.NewLine();
						zprinter.L("Total Out. Imp. (n/ suj. IVA)");
						zprinter.R(Funcoes.string_FDNum(OutImpTotSIva, Dec));
					}
						
					if (RetFonte != 0)
					{
						zprinter.NewLine();
						zprinter.L("Reten. Fonte");
						zprinter.R(Funcoes.string_FDNum(RetFonte, Dec));
					}
						
					if (DescontoFinanceiro != 0)
					{
						zprinter.NewLine();
						zprinter.L("Desconto Financeiro");
						zprinter.R(Funcoes.string_FDNum(DescontoFinanceiro, Dec));
					}
					
					zprinter.NewLine();
					
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.L("TOTAL GERAL");
					zprinter.R(Funcoes.string_FDNum(TotalDoc, Dec));
					
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					
					if ((TemGuias == 0) && (Ref.length() > 0))
						zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(Ref));
					
					// Any Afecta starting with "S" qualifies here. The simultaneous text above
					// requires exactly "S+".
					if ((Afecta.startsWith("S") || (Afecta.equals("NA"))) &&
						(MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length() > 0))
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
					}

					
					// Pagamentos
					if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo == 1)
					{
						// Payments are never listed for the VendedorDocConfere document type.
						if ((!m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere)))
						{
							
							// Pagamentos no MovCaixa
							String SQLMovCaixa = " Select PagaComo.Descricao,ValorTotal from MovCaixa" + 
												 " Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo" +
												 " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";

							ArrayList<String> params = new ArrayList<String>();

							params.add(m_tipo);
							params.add(m_numero);
							params.add(m_ano);
							Cursor CustomC;
							CustomC = DBDocs.Database().rawQuery(SQLMovCaixa, Funcoes.stringarray_ArrayList2Array(params));
						
							if (CustomC != null)
							{
								if (CustomC.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.L("Pagamento:");
									do
									{
										zprinter.L(FuncoesDB.cs(CustomC, "Descricao"), 15);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(CustomC, "ValorTotal"), Dec));
										zprinter.NewLine();
									} while (CustomC.moveToNext() == true);
									
									// Change is printed only on overpayment, e.g. Entregou 20 and
									// TotalDoc 17.5 print Troco 2.5.
									if (Entregou>TotalDoc)
									{
										zprinter.L("Entregou:");
										zprinter.R(Funcoes.string_FDNum(Entregou, Dec));
										zprinter.NewLine();
										zprinter.L("Troco:");
										zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, Dec));
										zprinter.NewLine();
									}
								}
								else // sem dados no MovCaixa
								{
									// s+ ou na
									if (Afecta.startsWith("S") || (Afecta.equals("NA")))
									{
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(PagaComoDesc, 15);
										zprinter.R(Funcoes.string_FDNum(Entregou, Dec));
										zprinter.NewLine();
										if (Entregou > TotalDoc) 
										{
											zprinter.L("Entregou:");
											zprinter.R(Funcoes.string_FDNum(Entregou, Dec));
											zprinter.NewLine();
											zprinter.L("Troco:");
											zprinter.L(PagaComoDesc, 15);
											zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, Dec));
											zprinter.NewLine();
										}
									}
								}
								CustomC.close();
							}// SqlMovCaixa
						}
					}// imprime se no params geral tiver a 1
					
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L(Desc);
					zprinter.NewLine();
					
					zprinter.SetBold(0);

					if (!m_tipo.equals(MainMod.config_ExportVendedores.VendedorDocConfere))
					{
						if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact == 1)
						{
							if (Carga_Morada.trim().length() > 0)
							{
								zprinter.NewLine();
								zprinter.L("Carga");
								zprinter.L(Carga_Morada, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L(Carga_CodPostal + " " + Carga_Localidade, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + Data_Inicio + " " + Hora_Inicio, LenColunaDescricao);
							}
							
							if (Descarga_Morada.trim().length() > 0)
							{
								zprinter.NewLine();
								zprinter.L("Descarga");
								zprinter.L(Descarga_Morada, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L(Descarga_CodPostal + " " + Descarga_Localidade, LenColunaDescricao);
								zprinter.NewLine();
								zprinter.L("Dt/Hr " + Data_Fim + " " + Hora_Fim, LenColunaDescricao);
							}
							
							if (Matricula.trim().length() > 0)
							{
								zprinter.NewLine();
								zprinter.L("Matricula");
								zprinter.L(Funcoes.string_TiraAcentos(Matricula), LenColunaDescricao);
							}
						}
					}
						
					if (MainMod.docNaoServeDeFactura(TipoMovClassifica))
					{
						zprinter.NewLine();
						zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FACTURA");
					}
					
	
					// A single extra blank line separates the observations when at least one of
					// them is set.
					if (MainMod.config_UtilConfGeral.Obs1.trim().length() +
						MainMod.config_UtilConfGeral.Obs2.trim().length() +
						MainMod.config_UtilConfGeral.Obs3.trim().length() > 0 )
						zprinter.NewLine();
					
					if (MainMod.config_UtilConfGeral.Obs1.trim().length() > 0 )
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs1);
					}
		
					if (MainMod.config_UtilConfGeral.Obs2.trim().length() > 0 )
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs2);
					}
						
					if (MainMod.config_UtilConfGeral.Obs3.trim().length() > 0 )
					{
						zprinter.NewLine();
						zprinter.L(MainMod.config_UtilConfGeral.Obs3);
					}
						
					zprinter.NewLine();
					zprinter.NewLine();
					

					if (AutoFact == 1)
					{
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Documento de Autofaturacao");
					}
										
					if (Atribuicoes.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Referente a:" + Atribuicoes);
					}
					
					if (ATDocCodeID.trim().length() > 0)
					{
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Id. AT: " + ATDocCodeID);
					}

					if (IvaCaixa == 1)
					{
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("IVA - regime de caixa");
						
						// The cash-regime breakdown is queried only for RC classifications.
						if (TipoMovClassifica.equals("RC"))
						{
							Cursor CursorIvaCaixa;
							CursorIvaCaixa = DBDocs.Database().rawQuery("Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ", 
									new String[] {m_tipo, m_numero, m_ano});
	
							if (CursorIvaCaixa != null)
							{
								if (CursorIvaCaixa.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.SetBold(0);
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
									zprinter.NewLine();
									zprinter.R("IVA", zprinter.getPrintCols() - 32);
									zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
									zprinter.R("Valor", zprinter.getPrintCols());
									
									do
									{
										zprinter.NewLine();
										zprinter.R( Funcoes.string_FDNum(FuncoesDB.cd(CursorIvaCaixa, "TaxIva"), 2), zprinter.getPrintCols()  -32);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(CursorIvaCaixa, "Incidencia"), Dec), zprinter.getPrintCols() - 16);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(CursorIvaCaixa, "Montante"), Dec), zprinter.getPrintCols());
									} while (CursorIvaCaixa.moveToNext() == true);
									zprinter.NewLine();
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
								}				

								CursorIvaCaixa.close();
							}
						}
					}
					
					if (MainMod.ImpTalaoCodBarras == 1)
					{
						String BarCode;
						
						// The placeholders <T>, <N> and <A> are replaced by tipo, numero and ano.
						// Format "<T>-<N>" with tipo FA and numero 15 gives "FA-15".
						BarCode = (MainMod.ImpTalaoCodBarrasFormato.replace("<T>", m_tipo)).replace("<N>", m_numero).replace("<A>", m_ano);
						zprinter.printBarCode1D(BarCode, -1, 10, 0, MainMod.ImpTalaoCodBarrasTexto == 1);
					}
					
					// The QR code is printed only when the row carries one, and ATCUD (possibly
					// empty) is its caption.
					if (QRCode.trim().length() > 0)
						zprinter.printQRCode(QRCode, 37, ATCUD);
					
					MainMod.MBRef_Return RetValues;
					RetValues = MainMod.GetReferencia_2_Imprimir(m_ctx, m_tipo, m_numero, m_ano);
					if (RetValues.ok)
					{
						zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols()); 
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.L("Entidade :", 2); zprinter.L(RetValues.entidade, 15);
						zprinter.NewLine();
						zprinter.L("Referência :", 2); zprinter.L(RetValues.referencia, 15);
						zprinter.NewLine();
						zprinter.L("Montante :", 2); zprinter.L(Funcoes.string_FDNum(RetValues.valor, 2), 15);
						zprinter.NewLine();
						zprinter.L("Validade :", 2); zprinter.L(RetValues.validade, 15);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					
					}
				}
			
				// The cursor is closed only on the normal path; the trailing blank lines feed the
				// paper.
				C.close();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}
		}
		catch (Exception ex)
		{
			// The error is kept in m_lastError, and the method still returns true.
			ex.printStackTrace();
			m_lastError = ex.getMessage(); 
		}
		finally
		{
			// The database is closed only if it is still open, whether or not printing failed.
			if (DBDocs.Database().isOpen())
				DBDocs.close();
		}
		
		return true;
	}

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

    /**
     * Prints the document chosen by m_modelodoc_R_F_E. Any printer model other than modSunmiV2
     * gets the 80mm layout.
     */
    private class ImprimeClass extends AsyncTask<Void, String, Void> {
        private boolean m_imprimiu = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pgPrint.dismiss();

            // Also shown for an unknown document model and whenever the last copy reports nothing
            // printed.
            if (!m_imprimiu) {
                Toast.makeText(m_ctx, "Não existem registos a imprimir!", Toast.LENGTH_SHORT).show();
            }

            // The listener is called after every run, printed or not, and receives m_lastError.
            if (thisInstance.onImprimiu != null) {
                thisInstance.onImprimiu.onImprimiu(m_lastError);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgPrint.setMessage("Imprimindo!");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                CTabTipoMov tmov = new CTabTipoMov();

                tmov.LoadDB(m_ctx, m_tipo);

                if (m_modelodoc_R_F_E.equals("R")) {
                    // A value of 1 means print every copy. The loop then overwrites m_via with the
                    // copy number so the printers label each copy: with 3 copies, m_via goes 1, 2,
                    // 3 and stays 3 afterwards.
                    if (m_via == 1) { //Todas as vias
                        // Unlike E, NS and FOB, a copy count of 0 prints nothing here, leaving
                        // m_imprimiu false and raising the toast.
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Recibo (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                if (MainMod.config_ImpReciboDisc == 0) {
                                    // m_imprimiu keeps only the result of the last copy printed.
                                    m_imprimiu = ImprimeRecibo80mm();
                                } else {
                                    m_imprimiu = ImprimeRecibo80mmDisc();
                                }
                            } else {
                                if (MainMod.config_ImpReciboDisc == 0) {
                                    m_imprimiu = ImprimeRecibo58mm();
                                } else {
                                    m_imprimiu = ImprimeRecibo58mmDisc();
                                }
                            }
                            // ShowList runs after each copy, so every copy is sent on its own.
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Recibo");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            if (MainMod.config_ImpReciboDisc == 0) {
                                m_imprimiu = ImprimeRecibo80mm();
                            } else {
                                m_imprimiu = ImprimeRecibo80mmDisc();
                            }
                        } else {
                            if (MainMod.config_ImpReciboDisc == 0) {
                                m_imprimiu = ImprimeRecibo58mm();
                            } else {
                                m_imprimiu = ImprimeRecibo58mmDisc();
                            }
                        }
                    }

                } else if (m_modelodoc_R_F_E.equals("F")) {
                    if (m_via == 1) { //Todas as vias
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Doc. de Faturação (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeFatura80mm();
                            } else {
                                m_imprimiu = ImprimeFatura58mm();
                            }
                            zprinter.ShowList(true, true);
                        }

                        // A receipt follows the invoice only when some part of its type, number or
                        // year is non-blank and the QR code check passes for it. Blank fields skip
                        // it with no message.
                        if (m_fs_rec_tipo.trim().length() + m_fs_rec_numero.trim().length() + m_fs_rec_ano.trim().length() > 0) {
                            if (FuncoesWEuroGest.QRCode_Check(m_ctx, m_fs_rec_tipo, m_fs_rec_numero, m_fs_rec_ano, false)) {

                                zprinter.ShowList(true, true);

                                // The receipt printers read m_tipo, m_numero and m_ano, so these
                                // now hold the receipt's key. The instance keeps them after this
                                // run.
                                m_tipo = m_fs_rec_tipo;
                                m_numero = m_fs_rec_numero;
                                m_ano = m_fs_rec_ano;

                                // Reloads the movement type so the loop uses the receipt's copy
                                // count, not the invoice's.
                                tmov.LoadDB(m_ctx, m_fs_rec_tipo);

                                for (int y = 1; y <= tmov.Vias; y++) {
                                    m_via = y;
                                    publishProgress("Imprimindo Recibo (" + y + ")");
                                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                        if (MainMod.config_ImpReciboDisc == 0) {
                                            m_imprimiu = ImprimeRecibo80mm();
                                        } else {
                                            m_imprimiu = ImprimeRecibo80mmDisc();
                                        }
                                    } else {
                                        if (MainMod.config_ImpReciboDisc == 0) {
                                            m_imprimiu = ImprimeRecibo58mm();
                                        } else {
                                            m_imprimiu = ImprimeRecibo58mmDisc();
                                        }
                                    }
                                    zprinter.ShowList(true, true);
                                }
                            }
                        }
                    } else {
                        publishProgress("Imprimindo Doc. de Faturação");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeFatura80mm();
                        } else {
                            m_imprimiu = ImprimeFatura58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("E")) {
                    if (m_via == 1) { //Todas as vias
                        // Forces at least one copy when the movement type sets none.
                        if (tmov.Vias == 0) {
                            tmov.Vias = 1;
                        }
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Encomenda (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeEnc80mm();
                            } else {
                                m_imprimiu = ImprimeEnc58mm();
                            }
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Encomenda");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeEnc80mm();
                        } else {
                            m_imprimiu = ImprimeEnc58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("EXT")) {
                    publishProgress("Imprimindo Extrato");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeExtrato80mm();
                    } else {
                        m_imprimiu = ImprimeExtrato58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("DIA")) {
                    publishProgress("Imprimindo Diário");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeDiario80mm();
                    } else {
                        m_imprimiu = ImprimeDiario58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("EXISTE")) {
                    publishProgress("Imprimindo Existências");
                    // Existences and the QR code and image tests use one layout for every printer
                    // model.
                    m_imprimiu = ImprimeExistencias();
                } else if (m_modelodoc_R_F_E.equals("PRESTCONT")) {
                    publishProgress("Imprimindo Prestação de Contas");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimePrestacaoContas80mm();
                    } else {
                        m_imprimiu = ImprimePrestacaoContas58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("ATR")) {
                    publishProgress("Imprimindo Relatórios de Transferências de Atribuições");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        // Both attribution reports are called with an empty string.
                        m_imprimiu = ImprimeRelAtrib80mm("");
                    } else {
                        m_imprimiu = ImprimeRelAtrib58mm("");
                    }
                } else if (m_modelodoc_R_F_E.equals("HISTPROCLI")) {
                    publishProgress("Imprimindo Histórico");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeHistoricoProCli80mm();
                    } else {
                        m_imprimiu = ImprimeHistoricoProCli58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("NS")) {
                    if (m_via == 1) { //Todas as vias
                        if (tmov.Vias == 0) {
                            tmov.Vias = 1;
                        }
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Nota de Serviço (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeNotaServico80mm();
                            } else {
                                m_imprimiu = ImprimeNotaServico58mm();
                            }
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Nota de Serviço");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeNotaServico80mm();
                        } else {
                            m_imprimiu = ImprimeNotaServico58mm();
                        }
                    }
                }else if (m_modelodoc_R_F_E.equals("FOB")) {
                    if (m_via == 1) { //Todas as vias
                        if (tmov.Vias == 0) {
                            tmov.Vias = 1;
                        }
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Folha de Obra (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeFolhaObra80mm();
                            } else {
                                m_imprimiu = ImprimeFolhaObra58mm();
                            }
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Folha de Obra");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeFolhaObra80mm();
                        } else {
                            m_imprimiu = ImprimeFolhaObra58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("TESTEQRCODE")) {
                    publishProgress("Imprimindo Teste de Impressão QRCode");
                    m_imprimiu = ImprimeTesteQRCode();
                } else if (m_modelodoc_R_F_E.equals("TESTEIMAGEM")) {
                    publishProgress("Imprimindo Teste de Impressão de Imagem");
                    m_imprimiu = ImprimeTesteImagem();
                }
                // Runs after any branch, including an unknown model that prints nothing. It is
                // skipped if a printer call throws.
                zprinter.EndPrinterTask();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
