package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * General settings read from ParamGeral. Every field keeps its declared default until LoadDB finds
 * a row. Code that reads these before a load sees zeros, empty strings and the few non-zero
 * defaults further down.
 */
public class CTabParamGeral implements Serializable {
    /**
     * Fixed UID: serialized copies stay readable when fields are added or removed, but not when a
     * field's type changes.
     */
    private static final long serialVersionUID = -5329989855244425387L;
    int NumRegisto = 0;
    int ZerarClientes = 0;
    int ZerarFornece = 0;
    int ZerarProduto = 0;
    double LimiteRecapitulativos = 0.0;
    double ImpostoSelo = 0.0;
    double TaxaJuroMora = 0.0;
    String TipoJuroMora = "";
    int MudNumerAno = 0;
    String ProdDiversos = "";
    String ProdDiversos2 = "";
    String CliDiversos = "";
    String FornDiversos = "";
    String TrataVendedor = "";
    /**
     * The Cli, For and Cai blocks share the suffixes MerLin, DescLin, IvaLin, MerGeral, DescGeral,
     * IvaGeral and TotalGeral, each with an Arre and a Dec field. Cli and For also have Valor, Iva
     * and Desc; Cai does not.
     */
    int CliArreValor = 0;
    int CliArreIva = 0;
    int CliArreDesc = 0;
    int CliArreMerLin = 0;
    int CliArreDescLin = 0;
    int CliArreIvaLin = 0;
    int CliArreMerGeral = 0;
    int CliArreDescGeral = 0;
    int CliArreIvaGeral = 0;
    int CliArreTotalGeral = 0;
    int CliDecValor = 0;
    int CliDecIva = 0;
    int CliDecDesc = 0;
    int CliDecMerLin = 0;
    int CliDecDescLin = 0;
    int CliDecIvaLin = 0;
    int CliDecMerGeral = 0;
    int CliDecDescGeral = 0;
    int CliDecIvaGeral = 0;
    int CliDecTotalGeral = 0;
    int ForArreValor = 0;
    int ForArreIva = 0;
    int ForArreDesc = 0;
    int ForArreMerLin = 0;
    int ForArreDescLin = 0;
    int ForArreIvaLin = 0;
    int ForArreMerGeral = 0;
    int ForArreDescGeral = 0;
    int ForArreIvaGeral = 0;
    int ForArreTotalGeral = 0;
    int ForDecValor = 0;
    int ForDecIva = 0;
    int ForDecDesc = 0;
    int ForDecMerLin = 0;
    int ForDecDescLin = 0;
    int ForDecIvaLin = 0;
    int ForDecMerGeral = 0;
    int ForDecDescGeral = 0;
    int ForDecIvaGeral = 0;
    int ForDecTotalGeral = 0;
    String CambioDef = "";
    double ValCambioDef = 0.0;
    String CambioEuro = "";
    double ValCambioEuro = 0.0;
    int BanArre = 0;
    int BanDec = 0;
    int CaiArreMerLin = 0;
    int CaiArreDescLin = 0;
    int CaiArreIvaLin = 0;
    int CaiArreMerGeral = 0;
    int CaiArreDescGeral = 0;
    int CaiArreIvaGeral = 0;
    int CaiArreTotalGeral = 0;
    int CaiDecMerLin = 0;
    int CaiDecDescLin = 0;
    int CaiDecIvaLin = 0;
    int CaiDecMerGeral = 0;
    int CaiDecDescGeral = 0;
    int CaiDecIvaGeral = 0;
    int CaiDecTotalGeral = 0;
    int CasaDec = 0;
    int CasaDecPreco = 0;
    int CasaDecQuant = 0;
    String TipoAvencas = "";
    String TxIvaAvencas = "";
    long ProntoVestir = 0;
    String Ano = "";
    String Mes = "";
    String ControlaAno = "";
    String ControlaMes = "";
    String ControlaQuant = "";
    String GridLine = "";
    String ContinuaAdicionar = "";
    String AfectaDep = "";
    String AfectaLev = "";
    String ImpCabecalhos = "";
    int ControlaProdutoFornecedor = 0;
    int LimpaClientes = 0;
    int LimpaFornecedores = 0;
    int LimpaCaixa = 0;
    int LimpaBancos = 0;
    String TipoSICliD = "";
    String TipoSICliC = "";
    String TipoSIForD = "";
    String TipoSIForC = "";
    String TipoSIBanD = "";
    String TipoSIBanC = "";
    String TipoSIPro = "";
    int ControlEspecifico = 0;
    int Corte1 = 0;
    int Corte2 = 0;
    double Divisao = 0.0;
    int ConfPassa = 0;
    String Server = "";
    String Empresa = "";
    String Login = "";
    String PassWord = "";
    int VencData = 0;
    int Lotes = 0;
    String TipoSICaiD = "";
    String TipoSICaiC = "";
    double RegistosVisualizar = 0.0;
    int converteEuro = 0;
    int CriaClientes = 0;
    int CriaFornece = 0;
    int CriaProdutos = 0;
    String CriaFichasServer = "";
    String CriaFichasEmpresa = "";
    String CriaFichasUID = "";
    String CriaFichasPass = "";
    String NomeEstacao = "";
    String NomeSexo = "";
    String NomeReferencia = "";
    String NomeModelo = "";
    String NomeCor = "";
    String NomeTamanho = "";
    String NomeComprimento = "";
    String FTPServer = "";
    String FTPLogin = "";
    String FTPPWD = "";
    String FTPPath = "";
    String AnoCalculo = "";
    int ActivaItem = 0;
    int ActualizaUPC = 0;
    int ControlOficial = 0;
    int Prefixo1Preco = 0;
    int Prefixo2Preco = 0;
    int Prefixo1Quant = 0;
    int Prefixo2Quant = 0;
    int PrefixoPrecoCorte1 = 0;
    int PrefixoPrecoCorte2 = 0;
    int PrefixoQuantCorte1 = 0;
    int PrefixoQuantCorte2 = 0;
    double PrefixoPrecoDivisor = 0;
    double PrefixoQuantDivisor = 0;
    int ControlOficialNormal = 0;
    double LimiteIvaNdNc = 0;
    String ProdutoDespesa = "";
    double TaxaDespesa = 0.0;
// ---------------------------------------------------------------------------
    int UsaGrelhaRefer = 0;

    // -----------------Anos anteriores----------------------------------------------------------
    String AnoAntServer = "";
    String AnoAntEmpresa = "";
    String AnoAntUID = "";     // nao encrypt
    String AnoAntPass = "";    // nao encrypt
    // -----------------Iva pagas futuras----------------------------------------------------------
    int ControlaIVA_FAF = 0;
    // -----------------Dados internos da Empresa----------------------------------------------------------
    String NomeEmpresa = "";
    String ContribuinteEmpresa = "";
    String MoradaEmpresa = "";
    String LocalidadeEmpresa = "";
    String CodPostEmpresa = "";
    String PaisEmpresa = "";
    // -----------------Controlo de Formulas----------------------------------------------------------
    int FormulaCalcCambioB = 0;
    int FormulaIVACli = 0;
    int FormulaIVAFor = 0;
    // -----------------Integracao Contabilidade QNT ----------------------------------------------------------
    int NaoDelDocIntegraContab = 0;
    // -----------------Transferencias / Acertos----------------------------------------------------------
    String PrecoTranfAcertos = "";
    String ContabAutenticaSQL = "";
    // -----------------Codigo de Barras----------------------------------------------------------
    int CodigoBarras = 0;
    int ConverteuNVARCHAR = 0;
    int Converteuvarchar = 0;
    int LimpaStocks = 0;
    // -----------------eMail----------------------------------------------------------
    String EMail_Assunto = "";
    String EMail_CorpoMensagem = "";
    int TipoCursor_Print = 0; // 2- COM/USB/Serial  ; 1- Bluetooth ; 0- Fabricante

    //--------------------------------------------------------------------------------------------
    String FormulaPrecoMedioCusto = "";
//-------------------------------------------------------------------
//   Informa para enviar vendas perdidas stock negativo ou produtos alternativos
    String WEuroSal_Server = "";
    String WEuroSal_Empresa = "";
    String WEuroSal_Login = "";
    String WEuroSal_Password = "";
    int LancaMesSeguinte = 0; // *** Só activo quando necessário
    int TabDescontosMandaDataVazia = 0;
    int CasaDecQuantOutUni = 0;
// ------------ Produtos usados------------------------------------------------------
//   WUsados
    String WUsados_Server = "";
    String WUsados_Empresa = "";
    String WUsados_Login = "";
    String WUsados_Password = "";
// ----------- Reconciliacao de Bancos dos recebimentos objecto cativo -------------------
    int CtrlBancoReconciliados = 0; // *** Só activo quando necessário
// ----------- Ativa Controlo de Margens -------------------
    String MargemControlo_Activa = "";
    double MargemControlo_Margem = 0.0;
    String MargemControlo_Precario = "";
    String MargemControlo_Password = "";
// ----------- Ativa TRANSFERENCIAS POR TEMPOS -------------------
    String TransferenciasTemporarias_Activa = "";
    String TransferenciasTemporarias_Armazem = "";
// ----------- Viaturas -------------------
    String WViaturas_Server = "";
    String WViaturas_Empresa = "";
    String WViaturas_Login = "";
    String WViaturas_Password = "";
    // -----------------SNC----------------------------------------------------------
    double CapitalSocial = 0;
    String RegistoComercial = "";
    String ServerSNC = "";
    String EmpresaSNC = "";
    String LoginSNC = "";
    String PasswordSNC = "";
    String ContabAutenticaSQLSNC = "";
    String AnoSNC = "";
// -----------------Data em aberto ----------------------------------------------------------
    String DataEmAberto = "";
// -----------------PMC por armazem ----------------------------------------------------------
    int PMCArmazem = 0;
// -----------------NrSerie----------------------------------------------------------
    String Certificacao = "";
// -----------------Manutencao do Codigo de Activacao ----------------------------------------------------------
    int ActivaHashAntes2011 = 0;
// -----------------Dados Envio E-Mail  ----------------------------------------------------------
    String EMail_SMTPServer = "";
    String EMail_SMTPLogin = "";
    String EMail_SMTPPassword = "";
    String EMail_SMTPFrom = "";
    String EMail_SMTPTo = "";
    int EMail_RecebeRecibo = 0;
    String EMail_Recibo = "";
    int EMail_CertificaPDF = 0;
    String EMail_FicheiroCertificadoNome = "";
    String EMail_FicheiroCertificadoData = ""; // Todo em Base64
    String EMail_CertificadoPassword = "";
    String EMail_CertificadoRazao = "";
    String EMail_CertificadoLocalidade = "";
// -----------------Avisar se motivo de cobranca true===>o Produto com MC tem o preco base zero----------------------------------------------------------
    int AvisarProdutoMCPrecoBaseZero = 0;
// -----------------FORMULARIO TOC----------------------------------------------------------
    String DesignaComercialEmpresa = "";
    String RuaEmpresa = "";
    String NumPoliciaEmpresa = "";
    String DistritoEmpresa = "";
    String EstabelecimentoEmpresa = "";
    String TelefoneEmpresa = "";
    String FaxEmpresa = "";
    String EmailEmpresa = "";
    String WebSiteEmpresa = "";
    String ProdutosPatamarEmpresa = "";
    String DescricaoProdutoVaziaEmpresa = "";
    // -----------------Exportacao SAFT Automatica -------------------------------------------------------
    int Saft_ExpAuto = 0;
    String Saft_ExpAutoAnoIni = "";
    int Saft_ExpAutoDiaIni = 0;
    int Saft_ExpAutoDiaFim = 0;
    // -----------------LISTA UTILIZADORES ENVIADOS QUANDO A EMPRESA FOR A TRIBUTACAO AUTONOMA-----------------
    String Saft_ExpAutoListaUtil = "";
    //ZERAR CAMPOS ATE AQUI PARA EQUIPARAR COM OS CAMPOS DO WEB


    // ------------ Dados Contabilidade do PME C ------------------------------------------------------------------------------------
    double FS_LimiteBens = 0.0;
    double FS_LimiteBensServicos = 0.0;
    // Modo de envio - 0--> Sem envio; 1--> Envia informacao ; 2--> Envia informacao  e Cria Clientes e Fornecedores no Webservice *****
    int ModoEnvioAT = 0;
    /// Aplica os limites de documento simplificado *** 0---> Não aplica   1---> Aplica
    //PME C
    int FS_AplicaLimites = 0; //PME C
    //Retalhista *** 0---> Não é   1---> é
    int Retalhista = 0; //PME C
    //Cria cliente para contribuintes ***0---> Não Cria   1---> Cria
    int FS_CriaCliContrib = 0; //PME C
    /// O valro inserido no limite de bens ja tem incorporado o valor de IVA ou é para tirar*** 0---> Não aplica   1---> Aplica

    int FS_LimitesComIVA = 0; //PME C
    int FS_LimiteBensServicosComIVA = 0; //PME C

    // -----------  FATURACAO ON-LINE ----------------
    String Saft_WebSubUtilizador = "";
    //nao encrypt
    String Saft_WebPassword = "";
    ///nao encrypt
    int DesactivaEnvioTempoReal = 0;
    int FS_NaoPermirirFecharComIvaIsento = 0;
    // --- Localiza Campo * Transporte da fatura quando Subcontrac --------
    int ImpSubsContrib = 0;
    String ImpSubsContrib_Origem = "";
    String ImpSubsContrib_Destino = "";
// ----------------------------------------Parametros Faturacao OnLine -----------------------------------------------------------------------------------------------
    int Saft_WebPermiteDocZero = 0;
    int Saft_WebTimeOut = 0;
    int ObrigaSujPassivo = 0;  //Habilita a captura nos Dados de Cliente NumMecanografico e o nome Comercial --> Parametros
    // ----------------------------------------Parametros TRANSPORTES FATURAÇÃO ON-LINE -----------------------------------------------------------------------------------------------
    int Transp_ModoReporte = 0; // --> Indica se a informacao de Trasnportes é transmitida atraves do Reporte Diario (true) ou informacao mensal(false)
    String Transp_DataIniReporte = "";
    int Transp_TipoAviso = 0; // 0 - Nao existe // 1 - Diario // 2 - Semanas // 3- Quinzenas // 4- Meses
    int Transp_TempoAvisos = 0;
    String Transp_ListaUtilAvisos = ""; //*****
    String Transp_WebSubUtilizador = "";
    //nao encrypt
    String Transp_WebPassword = "";
    ///nao encrypt
    int Transp_DesactivaEnvioTempoReal = 0;
    int Transp_WebTimeout = 0;
    String Saft_SistemaFacturacao = ""; // Campo tipo Storage
    String Saft_TercNif = "";
    String Saft_TercNome = "";
    String Saft_TercLocBD = "";
    int Transp_NaoPermiteImpSemCodigo = 0;
    int Transp_ActivaLog = 0;
//-----------------------------------------------------------------------------------------------------------------------------------------------
    int IvaCaixa = 0;
    //------------------------------------------------------------------------------------------------------------------------------------------
    int EMail_SMTPPort = 0;
    int EMail_SMTPSSL = 0;

    //----------------- RETALHO ------------------------------------------------------------------------------------------

    String TipoAvencasIvaCAIXA = "";

    //------------------------------------------------------
    String TipoSIPro_Neg = "";
    int TipoLayout = 0; //0- VIA - 1- VIB
    int MargemControlo_PrecoArmazem = 0;
    int controlaQuant_Diversos = 0;
    int controlaQuant_Servicos = 0;
    int controlaQuant_Portes = 0;
    //------------------------------------------------
    //code	area
    //1	Precario armazem destino
    //2	Codigo ultima entidade movimentada
	/*
	   ||	Arm Ori	     ||	Arm Dest	||	1 PD		   ||	2 Cod UEM				||
	   ||	—---------	 ||    ---------	||	---------	 ||	--------				||
	   ||	ENT		||     SAI        ||    	Arm Dest       ||   	Vendedor de  Orig    	||
	   ||	SAI		||     ENT        ||    	Arm Orig       ||   	Cliente de   Dest    	||
	   ||	SAI		||     SAI        ||    	Arm Dest       ||   	Cliente de   Dest    	||
	   ||	ENT		||     ENT        ||    	Arm Orig	   ||    	vendedor de  origem    	||
        */
    String PrecarioEntMovStk = "";
    int ControloDiasData = 0;
//-----------------------------Documento cliente rapido----------;;
    int DocCliRapidNumDecTotal = 2;
    int ImpContactosEmpresaTalaoRapido = 0;
    String ContactosEmpresa = "";
    int DocCliRapidImpPagaComo = 1;
    int DocCliRapidImpRecS = 0;
    String DesignaComercial = "";
    String DocCliRapidTextoFimDoc = "";
    int DocCliRapidImpSaldoCli = 0;
    int DocCliRapidImpDefere = 1;
    int DocCliRapidImpCarDescFact = 0;

    int DocCliRapidImpLogo = 0;
    String DocCliRapidTextoPago = "";
    int DocCliRapidImpObsLinha = 1;

    //--------------------------------------------------------------------------------------------------------

    public void LoadDB(Context Ctx)
    // -----------------------------
    {
        DB_Empresa DBEmpresa = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
        DBEmpresa.open();

        // No placeholders in the query, so no arguments are passed.
        Cursor CTabParamGeral = DBEmpresa.Database().rawQuery("Select * from ParamGeral ", null);
        if (CTabParamGeral != null) {
            if (CTabParamGeral.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, CTabParamGeral);
            }
            // The cursor is closed before its database.
            CTabParamGeral.close();
        }


        DBEmpresa.close();
    }
}
