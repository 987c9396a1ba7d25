/*
 * Holds one user's general configuration, read from the UtilConfGeral row whose Utilizador
 * matches. LoadDB opens the company database itself, queries the row, passes it to
 * Funcoes.void_LoadCursor2Class together with this instance and closes the connection again.
 * Callers then read the package-visible fields directly.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import java.io.Serializable;

public class CTabUtilConfGeral implements Serializable  {

	/**
	 * The explicit value keeps earlier serialized instances readable only while it stays
	 * unchanged.
	 */
	private static final long serialVersionUID = -4425711451197508696L;
	//
	int AWvendedor_NSBloqTotalHoras ;
	byte[] AWvendedor_NSLogo ;
	/**
	 * The other fields default to empty strings or 0, which is what callers see when no row exists
	 * for the user.
	 */
	int NumRegisto = 0 ;
	String Utilizador  = "";
	String Armazem  = "";
	String Caixa  = "";
	String AltArmazem  = "";
	String AltCaixa  = "";
	String TipoFac  = "";
	String AbreCaixa  = "";
	String Utiliz  = "";
	String DataSys  = "";
	String OnLine  = "";
	String VendaPronto  = "";
	String VendaCredito  = "";
	String DVendaPronto  = "";
	String DVendaCredito  = "";
	String Guia  = "";
	String ParaQuant  = "";
	String ParaPreco  = "";
	String Precario  = "";
	String PVP  = "";
	String Descontos  = "";
	String Desconto1  = "";
	String Desconto2  = "";
	String Desconto3  = "";
	String ParaDesc1  = "";
	String ParaDesc2  = "";
	String ParaDesc3  = "";
	String ParaDescGeral  = "";
	String DescGeral  = "";
	String ParaIva  = "";
	String ParaUniVenda  = "";
	int ParaObsLin = 0 ;
	String ParaData  = "";
	String ParaNum  = "";
	String ParaVend  = "";
	String VendDef  = "";
	String VendedorUtil  = "";
	int ParaObsExtrato = 0 ;
	int ParaObsGerais = 0 ;
	String ParaCargas  = "";
	String AltTipoMov  = "";
	String Impressora  = "";
	String Obs1  = "";
	String Obs2  = "";
	String Obs3  = "";
	String ImpTotal  = "";
	String ImpIvas  = "";
	String ClientesDiv  = "";
	String TipoImpTalao  = "";
	String VerAvencas  = "";
	String ActivaPreDatados  = "";
	String ActivaAtribuicoes  = "";
	String IvaIncluido  = "";
	String GuiaTransp  = "";
	int Excepcao = 0 ;
	double QuantDef = (double)0 ;
	String ParaObsLinha  = "";
	String AltDescritPro  = "";
	String MensagCli  = "";
	String MensagFor  = "";
	String MensagPro  = "";
	String MensagProPMC  = "";
	String DocAberto  = "";
	String MensagDocVencFor  = "";
	int ConfPassa = 0 ;
	String BloqProduto  = "";
	String AltPVP  = "";
	int LimitaDescontos = 0 ;
	double LimitDesc1 = (double)0 ;
	double LimitDesc2 = (double)0 ;
	double LimitDesc3 = (double)0 ;
	double LimitDescFinanc = (double)0 ;
	int paraCondPag = 0 ;
	int paraCambio = 0 ;
	int VerSaldoCliente = 0 ;
	int GuardaVendedor = 0 ;
	int ProdutosArmazemUtilizador = 0 ;
	int ImpChequeD = 0 ;
	int ImpChequeC = 0 ;
	int ParaDescGeralTotal = 0 ;
	int PesquisaPro = 0 ;
	int PermiteDocZero = 0 ;
	
	int ParaLocalizacao = 0 ;
	int DescFFPro = 0 ;
	int DescFFFor = 0 ;
	int UltPrecoFacturaFornece = 0 ;
	int VerLocalizaCli = 0 ;
	String ArmazemOrigem  = "";
	
	int ActivaLetras = 0 ;
	int AltPVPIgualZero = 0 ;
	int UsaDisplay = 0 ;
	String CodigoDisplay  = "";

	int ActivaPVFaF = 0 ;
	String PrecarioFaF  = "";
	int ParaMatricula = 0 ;

	String CaminhoOrigem  = "";
	
	String VendedorVPronto  = "";
	String VendedorVCredito  = "";
	String VendedorDVPronto  = "";
	String VendedorDVCredito  = "";
	String VendedorGTransp  = "";
	String VendedorQuebras  = "";
	
	String VendedorVCreditoLoja  = "";
	String VendedorVCreditoLojaR  = "";
	String VendedorDVCreditoLoja  = "";
	String VendedorRecibos  = "";
	String VendedorFObra  = "";
	
	String ArmazemVendedor  = "";

	/**
	 * Número último encomenda
	 */
	String NumUltEnc  = "";
	
	String PapelImpEnc  = "";
	
	int ParaFormaPag = 0 ;

	int PedeConfirmaDoc = 0 ;
	int SuperRapido = 0 ;

	int MostraCliDiverso = 0 ;
	int ImpTalaoEuros = 0 ;
	String PortaTalao  = "";
	
	int PredatadoUtil = 0 ;
	String IvaVendas  = "";
	int ImpCodProduto = 0 ;
	int SaltaLinhas = 0 ;
	
	int MostrarFormFechaDoc = 0 ;
	int MostrarFormCliDiversos = 0 ;
	
	String Bancos  = "";
	int NaoLancLocZero = 0 ;
	int ImprimeTalao = 0 ;

	int ImpTalaoVias = 0 ;
	int BloqueiaCliente = 0 ;
	int PausaImpressao = 0 ;
	
	int ImpTalaoViasTipoMov = 0 ;

	String CaixaCOM  = "";
	int RecebeMensagemEDI = 0 ;
	int MostraDocumentosMovCli = 0 ;
	int ImpProdutoNumaSoLinha = 0 ;
	int ImpProdutoNumaSoLinhaAlternativa = 0 ;
	int ImpTalaoResumo = 0 ;
	int ActivaLogGeral = 0 ;
	int PermiteEliminarMovBancoReflectidos = 0 ;
	int PermiteEliminarMovCaixaReflectidos = 0 ;
	int MensagemCompara_Numero_Data = 0 ;
	String ImpTaloesFonte  = "";
	String ImpTaloesFonteTamanho  = "";
	String MoviPesa_EtiquetaUnidade  = "";
	String MoviPesa_EtiquetaPalete  = "";
	String MoviPesa_PrefixoLote  = "";

	int MoviPesa_PermiteCriarParcela = 0 ;
	int IntegraFAF = 0 ;
	int IntegraFAC = 0 ;
	int IntegraTRA = 0 ;
	int IntegraABT = 0 ;
	int IntegraDFF = 0 ;
	int IntegraDFC = 0 ;
	int IntegraACR = 0 ;
	int IntegraPEI = 0 ;
	int AbrirMovimentos = 0 ;
	String MoviPesa_EtiquetaEmbalagem  = "";
	String ConfirmacaoEncerramento  = "";
	int DecimaisImpTaloes = 0 ;
	int ControlaEDI_Timer = 0 ;
	int VerBonus = 0 ;
	int VerBonusProduto = 0 ;
	String DescontoPontos  = "";
	int UltDescontoFacturaFornece = 0 ;
	int ImprimeAtribuiTalao = 0 ;
	int IgnoraPassosPOS = 0 ;
	int VariosPagaComo  = 0 ;
	String ParaCobrador  = "";
	String VendaProntoB  = "";
	String VendaCreditoB  = "";
	int InibirPrecosWEuroObras = 0 ;
	int VerObservaCliente  = 0 ;
	int AltDescritProActualizaFicha = 0 ;
	int TipoStkNaObsLote = 0 ;
	int AssumirSemprePrimeiroLote = 0 ;
	int TrataMedicamentoIvaIncluido = 0 ;
	int ParaProdutoDiversos = 0 ;
	int ActualizaFichaProFAF = 0 ;
	int PermiteDefPrecarioCAB = 0 ;
	int AplicaReembolsos = 0 ;
	int LancaSemContribuinte = 0 ;
	int ImpVendedorTalao = 0 ;

	String MoviPesa_EtiquetaUnidadeCompra  = "";
	String MoviPesa_EtiquetaEmbalagemCompra  = "";
	String MoviPesa_EtiquetaPaleteCompra  = "";
	int TemBalanca = 0 ;
	String DisplayOffLine  = "";
	int NaoPermiteLanLoteExpirado = 0 ;
	int NaoPermiteLanLoteExpiradoMeses = 0 ;
	int CaixaDinheiroPorDrive = 0 ;
	String ArmazemFornecedor  = "";
	int VerificaValorIliq = 0 ;
	int BeepLancMovPro = 0 ;
	
	String ListaTeclasPersonalizadas  = "";
	int VerAvisoEncPenCli = 0 ;
	int ImpSaldoClienteTalao = 0 ;
	String VendedorGRemessa  = "";
	String ArmazensAcessos  = "";
	int NaoCarregaFichasCliNaAbertura = 0 ;
	int NaoCarregaFichasForNaAbertura = 0 ;
	String ImpTexto_Simultaneo  = "";
	String Carga_DH  = "";
	int Carga_DH_AddMinutos = 0;
	int Carga_DH_AddFuso = 0;
	int Carga_DH_AddHora = 0;
	String Carga_LD  = "";
	int ParaCargas_DH = 0 ;
	int ParaDescargas = 0 ;
	int AplicaBonusEncMedic = 0;
	String Carga_DH_HoraFinal_Fixa  = "";
	String Carga_DH_HoraInicial_Fixa  = "";
	int AltArmazemTRA = 0;
	String ArmazensAcessosTRA  = "";
	int PedirNumGuia = 0 ;
	int DefVendedorAbreDoc = 0 ;
	int CriaCliente = 0 ;
	int ImpUnidade = 0 ;
	int AcessoFichaCliente = 0 ;
	int PermiteDefPrecoDescCliPro = 0 ;
	int ParaCAE = 0 ;
	int ObrigaAtribuir = 0;

	//
	public boolean LoadDB(Context c, String Utilizador) {
		// Returns true only when a row was found; otherwise every field keeps its current value.
		// The parameter Utilizador shadows the field of the same name, and the query uses the
		// parameter.
		boolean result = false ;
		DB_Empresa bdEmp = new DB_Empresa(c, MainMod.DB_EmpresaName);

		// Abrir a Empresa
		bdEmp.open() ;
		//
		SQLiteDatabase db = bdEmp.Database();
		Cursor crs ;
		String sWhere = "Select * from UtilConfGeral Where Utilizador=? " ;
		// The user code is bound as a query parameter, not concatenated into the SQL.
		crs = db.rawQuery( sWhere , new String[] { Utilizador  } ) ;
		if (crs != null) {
			// Only the first matching row is used if several share the user code.
			if (crs.moveToFirst()==true) {
				Funcoes.void_LoadCursor2Class(this, crs); 
				result = true ; 
			} 
			crs.close();crs = null ;
		}
		// Fechar
		bdEmp.close() ;

		return result ;
	}
}
