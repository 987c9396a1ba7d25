/*
 * An Android screen that copies product lines from a client's earlier documents into a new
 * document for a given movement type, date and client. onCreate reads those three values from the
 * intent, builds the grid and buttons, and then loads the movement type, the client and the target
 * Doc that the button handlers rely on. Pesquisar fills the grid with MovProduto rows through a
 * parameterised query whose base filter depends on the movement type. Checking rows and the
 * quantity dialog set QuantTransit per row. Processar runs Processa, which checks stock and then
 * adds one DocLinha per checked row with a positive quantity to m_documento.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Each click handler reads m_TipoMov and m_documento, which onCreate assigns near its end, so no
 * handler can run before onCreate has finished.
 */
public class frmFacturaCli1_Ins_ImpProf  extends android.app.Activity {


    Context m_ctx;
    VerticalScrollView vsv_IP_Main;
    TextView lbl_IP_CodigoCliente,lbl_IP_NomeCliente;
    CTabPesqTipoMov ctab_IP_TipoMov;
    ETextBox txt_IP_NumeroIni,txt_IP_NumeroFim,txt_IP_CodDescPro;
    Edata edat_IP_DataIni,edat_IP_DataFim;
    ListViewManager lvw_IP_Linhas;
    EButton but_IP_AltQuant,but_IP_Processar,but_IP_Pesquisar,but_IP_Fechar;
    boolean bigscr;
    CTabClientes m_Cliente;
    /**
     * Client code and movement type code from the intent extras; they stay empty strings when the
     * keys are absent.
     */
    String m_scliente="";
    String m_stipomov="";
    /**
     * Document date from the intent, passed unchanged to the Doc constructor; null when the extra
     * is missing.
     */
    String m_data;
    CTabTipoMov m_TipoMov;
    CTabProdutos m_produto;
    /**
     * Target document that Processa appends lines to through AddLinhaToDoc.
     */
    Doc m_documento;
    /**
     * Quantity dialog and its widgets, created again on every AltQuant tap and reassigned here
     * each time.
     */
    Dialog m_dialogQuant;
    EValor evalQuantidadeBase,evalQuantidadeTransitar;
    EButton butCancelar,butGravar;
    ProgressDialog m_dlg_aguarde;
    /**
     * Row holding the SAF-T reason text, visible only for movement types whose AfectaStk is "S-".
     */
    LinearLayout loSAFT_Reason;
    ETextBox txtSAFT_Reason;


    /**
     * Builds the intent this activity expects; the keys "Cliente", "Tipo" and "Data" must match
     * the ones onCreate looks up.
     */
    public static Intent GetBaseIntent(Context context,String scliente,String stipo,String sdata){
        Intent ret=new Intent(context, frmFacturaCli1_Ins_ImpProf.class);
        Bundle extras = new Bundle();
        extras.putString("Cliente", scliente);
        extras.putString("Tipo", stipo);
        extras.putString("Data", sdata);
        ret.putExtras(extras);
        return ret;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        m_ctx = this;
        this.setTitle("Importação de Produtos de documentos de Proformas e Outros");
        bigscr = Funcoes.boolean_IsBigDisplay();

        // displaySize 2 uses the compact layout, while 0 and 1 share the regular one; both layouts
        // must define every view id looked up below.
        if (MainMod.displaySize==2) {

            setContentView(R.layout.frmfacturacli1_ins_importdocs_peq);



        } else if (MainMod.displaySize==0) {

            setContentView(R.layout.frmfacturacli1_ins_importdocs);

        } else if (MainMod.displaySize==1) {

            setContentView(R.layout.frmfacturacli1_ins_importdocs);

        }

        //Preparar Param
        Bundle extras = this.getIntent().getExtras();
        // Each extra is read only if present, so a caller may omit any of them and the defaults
        // stay in place.
        if (extras != null) {
            if (extras.containsKey("Cliente")) {
                this.m_scliente =  extras.getString("Cliente");
            }
            if (extras.containsKey("Tipo")) {
                this.m_stipomov =  extras.getString("Tipo");
            }
            if (extras.containsKey("Data")) {
                this.m_data =  extras.getString("Data");
            }

		}

        vsv_IP_Main = (VerticalScrollView) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_vsbMain);
        // Lets the grid scroll inside the outer vertical scroll view.
        vsv_IP_Main._setScrollableListviews(true);

        lbl_IP_CodigoCliente = (TextView) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtCodigoCliente);
        lbl_IP_NomeCliente = (TextView) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtNomeCliente);

        ctab_IP_TipoMov = (CTabPesqTipoMov) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_ctabTipoMov);
        ctab_IP_TipoMov._Init(m_ctx,false);
        ctab_IP_TipoMov._setInicialText("Todos os Tipos de Movimento");

        txt_IP_NumeroIni = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtNumeroInicial);
        txt_IP_NumeroFim = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtNumeroFinal);
        txt_IP_CodDescPro = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtCodDescPro);
        edat_IP_DataIni = (Edata) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_edatDataIni);
        edat_IP_DataFim = (Edata) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_edatDataFim);
        // The end date defaults to today and the start date to 30 days earlier, giving a one-month
        // search window; the start is derived from the end's AMD string, so the end must be set
        // first.
        edat_IP_DataFim._setDataNow();

        edat_IP_DataIni._setDataAMD(Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d",-30,Funcoes.gregoriancalendar_GetCalendarFromDataAMD(this.edat_IP_DataFim._getDataAMD()))));

        lvw_IP_Linhas = (ListViewManager) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_lvwLinhas);
        lvw_IP_Linhas._setCabHeight(30);
        // Large displays get bigger text and taller rows in the grid.
        if (bigscr) {
            lvw_IP_Linhas._setTextSize(18);
            lvw_IP_Linhas._setRowHeight(50);
        } else {
            lvw_IP_Linhas._setTextSize(12);
            lvw_IP_Linhas._setRowHeight(30);
        }

        // Adicionar Cada Coluna
        ListViewColumn lvwCol1 = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol1);

        ListViewColumn lvwCol2 = new ListViewColumn("Tipo", "Tipo", 80, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol2);

        ListViewColumn lvwCol3 = new ListViewColumn("Numero", "Número", 140, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol3);

        ListViewColumn lvwCol4 = new ListViewColumn("Data", "Data", 140, 0, 1, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol4);

        ListViewColumn lvwCol5 = new ListViewColumn("Codigo", "Produto", 200, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol5);

        ListViewColumn lvwCol6 = new ListViewColumn("Descricao", "Descrição", 200, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol6);

        ListViewColumn lvwCol7 = new ListViewColumn("QuantNormal", "Qty Base", 150, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        lvw_IP_Linhas._addColumn(lvwCol7);

        ListViewColumn lvwCol8 = new ListViewColumn("QuantTransit", "Qty.Tran.", 150, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        lvw_IP_Linhas._addColumn(lvwCol8);

        ListViewColumn lvwCol9 = new ListViewColumn("Preco", "Preço", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
        lvw_IP_Linhas._addColumn(lvwCol9);

        ListViewColumn lvwCol10 = new ListViewColumn("IvaTaxa", "Iva%", 100, 1, 2, "", 2);
        lvw_IP_Linhas._addColumn(lvwCol10);

        ListViewColumn lvwCol11 = new ListViewColumn("DescontoPer1", "Desc.1", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        lvw_IP_Linhas._addColumn(lvwCol11);

        ListViewColumn lvwCol12 = new ListViewColumn("DescontoPer2", "Desc.2", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        lvw_IP_Linhas._addColumn(lvwCol12);

        ListViewColumn lvwCol13 = new ListViewColumn("DescontoPer3", "Desc.3", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        lvw_IP_Linhas._addColumn(lvwCol13);

        ListViewColumn lvwCol14 = new ListViewColumn("Localizacao", "Localização", 180, 0, 0, "", 0);
        lvwCol14.paddingLeft=10;
        lvw_IP_Linhas._addColumn(lvwCol14);

        // The headers of the variant columns come from configuration names rather than fixed text.
        ListViewColumn lvwCol15 = new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol15);

        ListViewColumn lvwCol16 = new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol16);

        ListViewColumn lvwCol17 = new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol17);

        ListViewColumn lvwCol18 = new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol18);

        ListViewColumn lvwCol19 = new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol19);

        ListViewColumn lvwCol20 = new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol20);

        ListViewColumn lvwCol21 = new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol21);

        ListViewColumn lvwCol22 = new ListViewColumn("Fornece", "Fornecedor", 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol22);

        ListViewColumn lvwCol23 = new ListViewColumn("Lote", "Lote", 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol23);

        ListViewColumn lvwCol24 = new ListViewColumn("DataValidade", "Dt.Validade", 150, 0, 1, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol24);

        ListViewColumn lvwCol25 = new ListViewColumn("DataFabrico", "Dt.Fabrico", 150, 0, 1, "", 0);
        lvw_IP_Linhas._addColumn(lvwCol25);

        ListViewColumn lvwCol26 = new ListViewColumn("SAFT_SerialNumber", "SerialNumber", 120, 0, 0, "", 0,true);
        lvw_IP_Linhas._addColumn(lvwCol26);


        lvw_IP_Linhas._setPermanentSelector(true);
        // NumRegisto is the record id; Processa uses it to load the original document line it
        // copies.
        lvw_IP_Linhas._setFieldForRecordID("NumRegisto");
        lvw_IP_Linhas._setSorted(false);
        lvw_IP_Linhas._setSortkey("NumRegisto");

        // Checkboxes mark which rows Processa imports; an unchecked row is ignored even if it has
        // a quantity.
        lvw_IP_Linhas._setCheckBoxes(true);

        // Keeps QuantTransit in step with the check state: checking a row with QuantNormal 5 sets
        // QuantTransit to 5, and unchecking sets it back to 0.
        lvw_IP_Linhas.setOnCheckListener(new ListViewManager.onListCheckListener() {
            @Override
            public void onListCheck(int position, long id,boolean value) {

                //Marcou a linha: transita a quantidade base
                if (value){
                    double re_quant=lvw_IP_Linhas._getDoubleColumnValue(position,"QuantNormal");
                    lvw_IP_Linhas._setColumnValue(position,"QuantTransit",re_quant);
                }else {
                    //Desmarcou a linha: limpa a quantidade a transitar
                    lvw_IP_Linhas._setColumnValue(position,"QuantTransit",0.0);
                }

            }
        });

        // Tapping anywhere on a row flips its checkbox, so the whole row acts as the toggle.
        lvw_IP_Linhas.setOnListClickListener(new ListViewManager.onListClickListener() {

            @Override
            public void onListClick(int position, long id) {


                lvw_IP_Linhas._setItemChecked(position,!lvw_IP_Linhas._getItemChecked(position),true);

            }
        });

        but_IP_AltQuant = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butAltQuant);
        but_IP_AltQuant._setAutoResizeImgs(false);
        but_IP_AltQuant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                //Não tem registos
                if (lvw_IP_Linhas._getRecordCount()==0){
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx)
                            .ShowInfoAlert("Atenção!", "Não tem registos para alterar!","OK");
                    return;
                }

                //Não selecionou o registo
                if (lvw_IP_Linhas._getSelectedRecordIndex()<0){
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx)
                            .ShowInfoAlert("Atenção!", "Não tem registo selecionado para alterar!","OK");
                    return;
                }

                //Mostra Dialog de Alterar a quantidade
                m_dialogQuant = new Dialog(m_ctx);
                m_dialogQuant.setTitle("Alterar a Quantidade");

                // The title view may not be found in every theme, so it is styled only when
                // present.
                final TextView alertTitle = (TextView) m_dialogQuant.findViewById(android.R.id.title);
                if (alertTitle != null) {
                    alertTitle.setGravity(Gravity.CENTER);
                    alertTitle.setTextSize(20);
                }

                m_dialogQuant.setContentView(R.layout.frmfacturacli1_ins_impprof_altquant);

                if (bigscr) {
                    Funcoes.void_SizeDialog_Perc(m_ctx,m_dialogQuant,0.3f,0.6f);
                } else{
                    Funcoes.void_SizeDialog_Perc(m_ctx,m_dialogQuant,0.5f,0.95f);
                }


                evalQuantidadeBase = (EValor) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_evalQuantidadeBase);
                // The base quantity is shown for reference only and cannot be edited.
                evalQuantidadeBase.setFocusable(false);

                evalQuantidadeTransitar = (EValor) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_evalQuantidadeTransitar);

                butCancelar = (EButton) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_butCancelar);
                butCancelar._setAutoResizeImgs(false);
                butCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_dialogQuant.dismiss();
                    }
                });

                butGravar = (EButton) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_butGravar);
                butGravar._setAutoResizeImgs(false);
                butGravar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Não permitir quantidades negativas
                        if (evalQuantidadeTransitar._getValor()<0.0){
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx)
                                    .ShowInfoAlert("Atenção!", "Não introduzir quantidades negativas!","OK");
                            return;
                        }

                        // The row is checked before its QuantTransit is written, so the typed
                        // value overwrites whatever checking puts there; for example, base 10 and
                        // typed 4 leaves 4.
                        int recordindex = lvw_IP_Linhas._getSelectedRecordIndex();
                        lvw_IP_Linhas._setItemChecked(recordindex,true);
                        lvw_IP_Linhas._setColumnValue(recordindex,"QuantTransit",evalQuantidadeTransitar._getValor());

                        //Fecha o Dialog
                        m_dialogQuant.dismiss();
                    }
                });

                // Carregar Elementos
                evalQuantidadeBase._setValor(lvw_IP_Linhas._getDoubleColumnValue("QuantNormal"));
                evalQuantidadeTransitar._setValor(lvw_IP_Linhas._getDoubleColumnValue("QuantTransit"));


                m_dialogQuant.show();
                // Selects the field's text after show so that typing replaces the current
                // quantity.
                evalQuantidadeTransitar.selectAll();


            }
        });

        but_IP_Processar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butProcessar);
        but_IP_Processar._setAutoResizeImgs(false);
        but_IP_Processar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Não selecionou linhas
                if (lvw_IP_Linhas._getCheckedCount()==0){
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx)
                            .ShowInfoAlert("Atenção!", "Não selecionou produtos!","OK");
                    return;
                }

                // For "S-" movement types an empty SAF-T reason triggers a two-button
                // confirmation, and processing starts only when the alert returns tagid 1;
                // otherwise the user stays on the form.
                if (m_TipoMov.AfectaStk.equals("S-")){
                    if (txtSAFT_Reason.getText().toString().trim().length()==0) {

                        Alert alertDisplayInfo = new Alert(m_ctx);
                        alertDisplayInfo.setOnRetAlertListener(new Alert.RetAlertListener() {
                            public void RetAlert(Context context, int tagid, String pincode, String result, String inputvalue) {
                                if (tagid == 1){
                                    Processa proc1 = new Processa();
                                    proc1.execute();
                                }
                            }});

                        alertDisplayInfo.Show2ButtonAlert("Atenção:", "Não indicou o motivo da emissão do documento\nEste campo é referenciado no ficheiro SAF-T PT", "Continuar", "Voltar");
                        return;
                    }else {
                        // The reason is present, so processing starts at once; Processa reads the
                        // text again in onPreExecute.
                        Processa proc1 = new Processa();
                        proc1.execute();
                        return;
                    }
                }else{
                    Processa proc1 = new Processa();
                    proc1.execute();
                }
            }
        });

        but_IP_Pesquisar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butPesquisar);
        but_IP_Pesquisar._setAutoResizeImgs(false);
        but_IP_Pesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every branch selects 0 as QuantTransit, so freshly loaded rows start with
                // nothing to import until they are checked or edited.
                StringBuilder query = new StringBuilder();

                // This branch is tested first, so an "S+" stock type takes it even when its client
                // effect would also match the returns branch. It lists FC documents that have a
                // number and add or leave stock, with client effect NA, D+ or S+.
                if (m_TipoMov.AfectaStk.equals("S+") || (m_TipoMov.AfectaStk.equals("S-") && m_TipoMov.AfectaCli.equals("NA"))) {

                    query.append(" Select 0 as QuantTransit,MovProduto.*, IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber  from MovProduto Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo ");
                    query.append(" Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ");
                    query.append(" Where MovProduto.NumRegisto>0 and length(MovProduto.numero)>0 and ifnull(MovProduto.Estado,'N')='N' and MovProduto.Aplic='FC' ");
                    query.append(" and (MovProduto.AfectaSTK='NA' or MovProduto.AfectaSTK='S+') and (MovProduto.AfectaCli='NA' or MovProduto.AfectaCli='D+' or MovProduto.AfectaCli='S+') ");

                }else if (m_TipoMov.AfectaCli.equals("D-") || (m_TipoMov.AfectaCli.equals("S-") || (m_TipoMov.AfectaCli.equals("C+") && (m_TipoMov.AfectaStk.equals("S+") || m_TipoMov.AfectaStk.equals("NA"))))){ //Devoluções

                    query.append(" Select 0 as QuantTransit,MovProduto.*, IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber from MovProduto Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo ");
                    query.append(" Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ");
                    query.append(" Where MovProduto.NumRegisto>0 and length(MovProduto.numero)>0 and ifnull(MovProduto.Estado,'N')='N'  ");
                    query.append(" and MovProduto.AfectaSTK='S+' and ( MovProduto.AfectaCli='D+' or MovProduto.AfectaCli='S+') ");

                }else{

                    // Remaining types use the first filter without the non-empty Numero condition.
                    query.append(" Select 0 as QuantTransit,MovProduto.*, IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber  from MovProduto Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo ");
                    query.append(" Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ");
                    query.append(" Where MovProduto.NumRegisto>0 and ifnull(MovProduto.Estado,'N')='N' and MovProduto.Aplic='FC' ");
                    query.append(" and (MovProduto.AfectaSTK='NA' or MovProduto.AfectaSTK='S+') and (MovProduto.AfectaCli='NA' or MovProduto.AfectaCli='D+' or MovProduto.AfectaCli='S+') ");

                }

                // A "CC" classification restricts the source to movement types classified "FC".
                if (m_TipoMov.TipoMovClassifica.equals("CC")){
                    query.append(" and TabTipoMov.TipoMovClassifica='FC' ");
                }

                // Parameters are appended in the same order as their placeholders; the client code
                // is always the first one.
                ArrayList<String> queryPars = new ArrayList<String>();
                queryPars.add(m_documento.getCliente().Codigo);
                query.append(" and MovProduto.Terceiro=? and clifor='C' ");

                // An empty picker code means all movement types, so no Tipo filter is added.
                if (ctab_IP_TipoMov._getConteudo().Codigo.trim().length()>0) {
                    query.append(" and MovProduto.Tipo=? ");
                    queryPars.add(ctab_IP_TipoMov._getConteudo().Codigo.trim());
                }
                if (edat_IP_DataIni._getDataAMD().trim().length()>0){
                    query.append(" and MovProduto.Data>=? ");
                    queryPars.add(edat_IP_DataIni._getDataAMD().trim());
                }
                if (edat_IP_DataFim._getDataAMD().trim().length()>0){
                    query.append(" and MovProduto.Data<=? ");
                    queryPars.add(edat_IP_DataFim._getDataAMD().trim());
                }
                // Document number bounds are passed through Funcoes.string_Zerar with width 8
                // before the comparison, because Numero is compared as stored text.
                if (txt_IP_NumeroIni.getText().toString().trim().length()>0) {
                    query.append(" and MovProduto.Numero>=? ");
                    queryPars.add(Funcoes.string_Zerar(txt_IP_NumeroIni.getText().toString().trim(), 8));
                }
                if (txt_IP_NumeroFim.getText().toString().trim().length()>0){
                    query.append(" and MovProduto.Numero<=? ");
                    queryPars.add(Funcoes.string_Zerar(txt_IP_NumeroFim.getText().toString().trim(),8));
                }

                // The same pattern fills both placeholders, so the term matches either the product
                // code or the description; for input "abc" both parameters are "%abc%".
                if (txt_IP_CodDescPro.getText().toString().trim().length() > 0) {
                    query.append(" and (MovProduto.Codigo like ? or MovProduto.Descricao like ?)");
                    queryPars.add("%"+ txt_IP_CodDescPro.getText().toString().trim()+"%");
                    queryPars.add("%"+ txt_IP_CodDescPro.getText().toString().trim()+"%");

                }
                // Rows come back ordered by date and then record number.
                query.append(" order by MovProduto.data, MovProduto.numregisto ");

                // The grid runs the query itself against the company database, using the collected
                // parameters as the where arguments.
                lvw_IP_Linhas._setDbName(MainMod.DB_EmpresaName);
                lvw_IP_Linhas._setSQLStatement(" "+ query.toString());
                lvw_IP_Linhas._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(queryPars));
                lvw_IP_Linhas._Load();


            }
        });

        but_IP_Fechar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butFechar);
        but_IP_Fechar._setAutoResizeImgs(false);
        but_IP_Fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //Determinar o Tipo de Movimento
        m_TipoMov = new CTabTipoMov();
        m_TipoMov.LoadDB(m_ctx, m_stipomov);

        //Carregar o Filtro dos Tipos de Movimento
        String additionalAndSQL="";
        if (m_TipoMov.AfectaStk.equals("S+")) {
            additionalAndSQL = " and modulo='FC' and ifnull(DocTranspEnviaAT,0)=0 and (AfectaSTK='NA' or AfectaSTK='S+') and (AfectaCli='NA' or AfectaCli='D+' or AfectaCli='S+')  ";
        }else if (m_TipoMov.AfectaCli.equals("D-") || (m_TipoMov.AfectaCli.equals("S-") || (m_TipoMov.AfectaCli.equals("C+") && (m_TipoMov.AfectaStk.equals("S+") || m_TipoMov.AfectaStk.equals("NA"))))){ //Devoluções
            additionalAndSQL = " and modulo='FC' and ifnull(DocTranspEnviaAT,0)=0 and AfectaSTK='S+' and ( AfectaCli='D+' or AfectaCli='S+') ";
        }

        if (m_TipoMov.TipoMovClassifica.equals("CC")){
            additionalAndSQL = additionalAndSQL+"  and TipoMov.TipoMovClassifica='FC' ";
        }

        ctab_IP_TipoMov._setAdditionalAndSQL(additionalAndSQL);

        //Carregar os dados do Cliente
        m_Cliente = new CTabClientes();

        // The labels are filled only when the client loads, but the Doc below receives m_Cliente
        // either way.
        if (m_Cliente.LoadDB(m_ctx,m_scliente)){
            lbl_IP_CodigoCliente.setText(m_Cliente.Codigo);
            lbl_IP_NomeCliente.setText(m_Cliente.Descricao);
        }

        // The Doc built here is the target Processa appends lines to; its load callback does
        // nothing.
        m_documento = new Doc(m_TipoMov,m_data,m_Cliente);
        m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
            @Override
            public void onLoadDoc(boolean mode) {
            }
        });


        //SAFT_Reason
        loSAFT_Reason = (LinearLayout) findViewById(R.id.loSAFT_Reason);
        txtSAFT_Reason = (ETextBox) findViewById(R.id.txtSAFT_Reason);
        // The reason field is hidden for types other than "S-", matching the check in the
        // Processar handler.
        if (!m_TipoMov.AfectaStk.equals("S-")) {
            loSAFT_Reason.setVisibility(View.GONE);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Runs in two passes over the grid: a stock check that aborts everything with Erro 1 before
     * any line is added, then the import of each checked row. A failure in the second pass does
     * not stop the loop; the last message is kept in lasterror and, for returns, the row index
     * goes into listaVermelhos.
     */
    private class Processa extends AsyncTask<Void, Void, Erro> {

        ArrayList<Integer> listaVermelhos;
        String lasterror="";
        boolean isDevolucao=false;
        String Saft_Reason="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The SAF-T reason is read here so every imported line gets the same text.
            Saft_Reason = txtSAFT_Reason.getText().toString();

        }

        protected Erro doInBackground(Void ... params) {

            listaVermelhos = new ArrayList<Integer>();

            // Any "S-" stock type is handled as a return: it skips the stock check and goes
            // through return control instead.
            if (m_TipoMov.AfectaStk.equals("S-")){
                isDevolucao=true;
            }else{
                isDevolucao=false;
            }

            //Verifica a existência dos produtos das linhas selecionadas
            for (int i = 0; i < lvw_IP_Linhas._getRecordCount(); i++) {

                if (lvw_IP_Linhas._getItemChecked(i)){
                    String codigoprod = lvw_IP_Linhas._getStringColumnValue(i, "Codigo");
                    String localizacao = lvw_IP_Linhas._getStringColumnValue(i, "Localizacao");
                    String lote =lvw_IP_Linhas._getStringColumnValue(i, "Lote");
                    String estacao = lvw_IP_Linhas._getStringColumnValue(i, "Estacao");
                    String sexo = lvw_IP_Linhas._getStringColumnValue(i, "Sexo");
                    String referencia = lvw_IP_Linhas._getStringColumnValue(i, "Referencia");
                    String modelo = lvw_IP_Linhas._getStringColumnValue(i, "Modelo");
                    String cor = lvw_IP_Linhas._getStringColumnValue(i, "Cor");
                    String tamanho = lvw_IP_Linhas._getStringColumnValue(i, "Tamanho");
                    String comprimento = lvw_IP_Linhas._getStringColumnValue(i, "Comprimento");
                    String forneceprod = lvw_IP_Linhas._getStringColumnValue(i, "Fornece");
                    double quant =  lvw_IP_Linhas._getDoubleColumnValue(i,"QuantTransit");


                    //Garantir que tem stock para o transito caso não seja devolução
                    if (!isDevolucao && quant>0){

                        m_produto = new CTabProdutos();	// produto na actual linha
                        m_produto.LoadDB(m_ctx,codigoprod);

                        // Verificar o controlo da existência
                        if (m_produto.CtrlExistenciaProduto()){
                            double existe = m_produto.get_Existencia(localizacao, lote, estacao, sexo, referencia, modelo, cor, tamanho, comprimento, forneceprod);
                            if (existe < quant) {
                                return new Erro(1, "O produto " + codigoprod + " não tem existência suficiente");
                            }
                        }

                    }

                }

            }


            //Processa as linhas selecionadas
            for (int i = 0; i < lvw_IP_Linhas._getRecordCount(); i++) {

                if (lvw_IP_Linhas._getItemChecked(i)){
                    // These values identify the source document for return control and for the
                    // return key set on the new line.
                    double quant = lvw_IP_Linhas._getDoubleColumnValue(i, "QuantTransit");
                    String tipodoc = lvw_IP_Linhas._getStringColumnValue(i,"Tipo");
                    String numerodoc = lvw_IP_Linhas._getStringColumnValue(i,"Numero");
                    // The year is the first four characters of the row's Data value, so Data must
                    // have at least four characters.
                    String ano = lvw_IP_Linhas._getStringColumnValue(i,"Data").substring(0, 4);
                    String codigoprod = lvw_IP_Linhas._getStringColumnValue(i, "Codigo");
                    String SAFT_SerialNumber = lvw_IP_Linhas._getStringColumnValue(i,"SAFT_SerialNumber");

                    //Nova Linha
                    if (quant>0) {

                        boolean passou = true;

                        //Verifica se a devolução deste produto é possível
                        if (isDevolucao) {

                            // Returns are checked against the quantity already returned for this
                            // client, document and product; a failing row is skipped and listed
                            // for red highlighting, and the other rows still go through.
                            passou = FuncoesWEuroGest.VerControloDevolucao(m_ctx, m_Cliente.Codigo, tipodoc, numerodoc, ano, codigoprod, quant);

                            if (!passou){
                                listaVermelhos.add(i);
                                //Não passou marcar a linha
                                lasterror = "A quantidade máxima que é possível devolver já foi ultrapassada.\nNão será registada devolução para o mesmo e foram marcadas a vermelho na grelha.";
                            }

                        }

                        if (passou) {
                            // Loads the original line by its record number, and the listener then
                            // turns it into a new line for the target document.
                            final int numregisto = lvw_IP_Linhas._getIntColumnValue(i,"NumRegisto");
                            final DocLinha linha = new DocLinha();
                            linha.CarregaLinha(m_ctx,"F", numregisto );

                            linha.setonLoadLinhaListener(new DocLinha.onLoadLinhaListener() {
                                @Override
                                public void onLoadLinha(DocLinha linha,boolean mode,boolean errormode) {

                                    // Clearing Identifica and NumRegisto and blanking the guide
                                    // fields makes the copy a new line rather than a reference to
                                    // the source record.
                                    linha.setQuantNormal(quant,true);
                                    linha.setIdentifica("");
                                    linha.setNumRegisto(0);
                                    linha.setTipoGuia("");
                                    linha.setNumGuia("");
                                    linha.setDataGuia("");

                                    //Armazém predefinido do vendedor
                                    linha.setArmazem(MainMod.config_ExportVendedores.Armazem);

                                    linha.setFitoFarmaceutico_Aplicador("");

                                    //SAF-T
                                    linha.setSAFT_Reason(Saft_Reason);
                                    linha.setSAFT_SerialNumber(SAFT_SerialNumber);

                                    //Marca a numeração de devolução

                                    if (isDevolucao) {
                                        // The return key joins year, document number and type with
                                        // no separators, in that order.
                                        linha.setChaveDevolucao(ano+numerodoc+tipodoc);
                                    }else{
                                        linha.setChaveDevolucao("");
                                    }

                                    // A non-positive id means the Doc rejected the line; its
                                    // message is kept, and a later failure overwrites it.
                                    long lin_id = m_documento.AddLinhaToDoc(m_ctx, "F", linha);
                                    if (lin_id <= 0){
                                        lasterror = m_documento.LastErrorMsg;
                                    }
                                }
                            });
                        }

                    }

                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after either pass ends.
         */
        protected void onPostExecute(Erro erro) {

            // Every checkbox is cleared whatever the outcome, so a second Processar needs rows to
            // be checked again.
            for (int i = 0; i < lvw_IP_Linhas._getRecordCount(); i++) {
                lvw_IP_Linhas._setItemChecked(i,false);
            }

            if (erro != null) {
                // Erro 1 comes only from the stock check, which stops processing before any line
                // is added.
                if (erro.Number == 1) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx)
                            .ShowInfoAlert("Atenção!", erro.Description,"OK");
                }
            }else{

                // Any failure in the second pass shows the last message and paints the refused
                // return rows red with white text; the activity stays open, so the user can adjust
                // and retry.
                if (lasterror.trim().length()>0){
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx)
                            .ShowInfoAlert("Atenção!", lasterror,"OK");

                    for (Integer indice : listaVermelhos) {
                        lvw_IP_Linhas._setItemBackColor(Color.RED,indice);
                        lvw_IP_Linhas._setItemForeColor(Color.WHITE,indice);
                    }
                    //Atualiza informação
                    lvw_IP_Linhas._notifyAdapter();

                }else {


                    // On full success the activity sets result 1 and finishes once the alert
                    // returns.
                    Alert alertdlg = new Alert(m_ctx);

                    alertdlg.ShowInfoAlert("Atenção!", "Processamento concluído!", "OK");

                    alertdlg.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context context, int tagid, String pincode, String result, String inputvalue) {

                            setResult(1);
                            finish();
                        }
                    });
                }

            }

            super.onPostExecute(erro);
        }

    }

}
