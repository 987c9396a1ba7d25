/*
 * Represents one product movement line as a Serializable set of package-private fields, filled
 * either from the constructor's defaults or by LoadDB. LoadDB opens the company database named by
 * MainMod.DB_EmpresaName, which the events service's LoadDados sets from the active configuration,
 * so that name must be loaded before LoadDB is called. The row is selected by NumRegisto and
 * handed to Funcoes.void_LoadCursor2Class together with this object, and that happens only when a
 * row is found.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class CMovPro implements Serializable{

	/**
	 * Kept fixed so that serialized copies stay readable across builds; changing it makes Java
	 * deserialization of existing data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 6531695808150385080L;
	/**
	 * Record number that LoadDB uses as its lookup key; the field is a long, while LoadDB takes an
	 * int.
	 */
	long NumRegisto;
	String Codigo;
	String Descricao;
	String Tipo;
	String Numero;
	String Ano;
	String Data;
	double Preco;
	double QuantNormal;
	double QuantConvert;
	double Cubicagem1;
	double Cubicagem2;
	double Cubicagem3;
	double QuantCubicagem;
	String IvaTabela;
	double IvaTaxa;
	double ValorIva;
	double DescontoPer1;
	double DescontoPer2;
	double DescontoPer3;
	double DescontoPerGeral;
	double ValDescontoGeral;
	double ValDesconto1;
	double ValDesconto2;
	double ValDesconto3;
	double TotalDesconto;
	double ValDespesa;
	double DespesaPer;
	String PVPAplicado;
	double PrecoAplicado;
	double PMCusto;
	double UPCompra;
	double UPCusto;
	double Portes;
	String Terceiro;
	String CliFor;
	String Unidade;
	String Vendedor;
	double ComissaoPer;
	String Armazem;
	String ArmazemDest;
	String AfectaCli;
	String AfectaFor;
	String AfectaStk;
	String Caixa;
	String Aplic;
	String TipoEncomenda;
	String NumEncomenda;
	long RegiEncomenda;
	String TipoGuia;
	String NumGuia;
	String DataGuia;
	String Estacao;
	String Sexo;
	String Referencia;
	String Modelo;
	String Cor;
	String Tamanho;
	String Comprimento;
	String Fornece;
	String Lote;
	String DataValidade;
	String DataFabrico;
	String ObsLinha;
	String Chave;
	String Integrou;
	String ContaContab;	
	String Fechado;	
	String ProdDiversos;
	String Localizacao;
	String OutUniCod;	
	double OutUniQuant;
	String ImpTrans;
	String Cambio;
	double ValCambio;
	int Sinal;
	String VendedorFixo;
	String Utilizador;
	/**
	 * DataSys and Estado_DataSys are the only object fields that the constructor leaves null.
	 */
	GregorianCalendar DataSys;	
	int ConfPassa;	
	String NumOrdemGuias;
	double QtyBase;	
	double ValorIliq;
	double TaxaIRS;
	double IncidIRS; 
	double ValorIRS;	
	int WManut;	
	String NumControlo;
	String Rotura;	
	int SelecFecha;	
	String DocPublicidade;
	String DocAssinatura;
	String NumOrdemAssiPub;
	int Ordem_EDI;	
	String DataDevolucao;	
	String Identifica;
	String CodigoBarras;
	double Paletes;
	double Pecas;
	int Bonus;
	String WUsados;
	double CalculoFacturaDesconto;
	String IGIF_Produto;	
	String IGIF_NumContrato;	
	String Promocao;	
	String ArmazemTemporario;
	double ArmazemTemporario_QtyChecked;	
	String Referencia_Troca;	
	double Armazem_PMCusto;
	double Armazem_UPCompra;
	double Armazem_UPCusto;
	double IvaCustos_Taxa;
	double IvaCustos_Valor;
	String IdentificaRelacionado;
	String Hora;	
	String ProdutoCarregado;	
	double MC_Arm_Perc;
	double MC_Arm_Valor;
	double MC_Farm_Perc;
	double MC_Farm_Valor;
	double MC_Farm_Fee;
	double MC_Farm_INF;
	double MC_PrecoBase;
	double MC_ValorMargem;
	String MC_Escalao;	
	double MC_PVP;
	double MC_Port1041;
	double MC_PVPMax;
	double MC_PVA;
	double MC_IvaTaxaCompra;	
	String GuiaRef;
	String Estado;
	GregorianCalendar Estado_DataSys;
	String Estado_Motivo;
	String Estado_Utilizador;
	String DataDisposicao;
	String ChaveDevolucao;
	double MargemPerc;
	double MargemVal;	
	String NumeroGuiaInt;
	String FitoFarmaceutico_Aplicador;
	double UPCustoFicha;
	
	public CMovPro(){
		// Gives every field a usable default so an object that never passes through LoadDB can
		// still be read without null checks, except for the two date fields.
		NumRegisto = 0;
		Codigo = "";
		Descricao = "";
		Tipo = "";
		Numero = "";
		Ano = "";
		Data = "";
		Preco = 0f;
		QuantNormal = 0f;
		QuantConvert = 0f;
		Cubicagem1 = 0f;
		Cubicagem2 = 0f;
		Cubicagem3 = 0f;
		QuantCubicagem = 0f;
		IvaTabela = "";
		IvaTaxa = 0f;
		ValorIva = 0f;
		DescontoPer1 = 0f;
		DescontoPer2 = 0f;
		DescontoPer3 = 0f;
		DescontoPerGeral = 0f;
		ValDescontoGeral = 0f;
		ValDesconto1 = 0f;
		ValDesconto2 = 0f;
		ValDesconto3 = 0f;
		TotalDesconto = 0f;
		ValDespesa = 0f;
		DespesaPer = 0f;
		PVPAplicado = "";
		PrecoAplicado = 0f;
		PMCusto = 0f;
		UPCompra = 0f;
		UPCusto = 0f;
		Portes = 0f;
		Terceiro = "";
		CliFor = "";
		Unidade = "";
		Vendedor = "";
		ComissaoPer = 0f;
		Armazem = "";
		ArmazemDest = "";
		AfectaCli = "";
		AfectaFor = "";
		AfectaStk = "";
		Caixa = "";
		Aplic = "";
		TipoEncomenda = "";
		NumEncomenda = "";
		RegiEncomenda = 0;
		TipoGuia = "";
		NumGuia = "";
		DataGuia = "";
		Estacao = "";
		Sexo = "";
		Referencia = "";
		Modelo = "";
		Cor = "";
		Tamanho = "";
		Comprimento = "";
		Fornece = "";
		Lote = "";
		DataValidade = "";
		DataFabrico = "";
		ObsLinha = "";
		Chave = "";
		// Integrou is the one String field that starts as N instead of empty.
		Integrou = "N";
		ContaContab = "";	
		Fechado = "";	
		ProdDiversos = "";
		Localizacao = "";
		OutUniCod = "";
		OutUniQuant = 0f;
		ImpTrans = "";
		Cambio = "";
		ValCambio = 0f;
		Sinal = 0;
		VendedorFixo = "";
		Utilizador = "";
		DataSys = null;	
		ConfPassa = 0;	
		NumOrdemGuias = "";
		QtyBase = 0f;	
		ValorIliq = 0f;
		TaxaIRS = 0f;
		IncidIRS = 0f; 
		ValorIRS = 0f;	
		WManut = 0;	
		NumControlo = "";
		Rotura = "";	
		SelecFecha = 0;	
		DocPublicidade = "";
		DocAssinatura = "";
		NumOrdemAssiPub = "";
		Ordem_EDI = 0;	
		DataDevolucao = "";	
		Identifica = "";
		CodigoBarras = "";
		Paletes = 0;
		Pecas = 0;
		Bonus = 0;
		WUsados = "";
		CalculoFacturaDesconto = 0f;
		IGIF_Produto = "";	
		IGIF_NumContrato = "";	
		Promocao = "";	
		ArmazemTemporario = "";
		ArmazemTemporario_QtyChecked = 0f;	
		Referencia_Troca = "";	
		Armazem_PMCusto = 0f;
		Armazem_UPCompra = 0f;
		Armazem_UPCusto = 0f;
		IvaCustos_Taxa = 0f;
		IvaCustos_Valor = 0f;
		IdentificaRelacionado = "";
		Hora = "";	
		ProdutoCarregado = "";	
		MC_Arm_Perc = 0f;
		MC_Arm_Valor = 0f;
		MC_Farm_Perc = 0f;
		MC_Farm_Valor = 0f;
		MC_Farm_Fee = 0f;
		MC_Farm_INF = 0f;
		MC_PrecoBase = 0f;
		MC_ValorMargem = 0f;
		MC_Escalao = "";	
		MC_PVP = 0f;
		MC_Port1041 = 0f;
		MC_PVPMax = 0f;
		MC_PVA = 0f;
		MC_IvaTaxaCompra = 0f;	
		GuiaRef = "";
		Estado = "";
		Estado_DataSys = null;
		Estado_Motivo = "";
		Estado_Utilizador = "";
		DataDisposicao = "";
		ChaveDevolucao = "";
		MargemPerc = 0f;
		MargemVal = 0f;	
		NumeroGuiaInt = "";
		FitoFarmaceutico_Aplicador = "";
		UPCustoFicha = 0f;
		
	}
	
    
	/**
	 * Returns true only when a MovProduto row with this NumRegisto exists; when no row matches, or
	 * the cursor is null, it returns false and leaves the fields as they were.
	 */
	public boolean LoadDB(Context ctx,int _NumRegisto){
		boolean ret=false;
		DB_Empresa m_DBEmpresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		m_DBEmpresa.open();
		String sql="Select * from MovProduto Where NumRegisto=? ";
		// The int key is bound as text through String.valueOf, so 42 is passed as "42".
		Cursor cursor = m_DBEmpresa.Database().rawQuery(sql, new String[]{String.valueOf(_NumRegisto)});
		if(cursor != null)
		{
			// Only the first matching row is copied.
			if(cursor.moveToFirst())
			{
				// Passes this object and the positioned cursor to Funcoes.void_LoadCursor2Class to
				// fill the fields from the row.
				Funcoes.void_LoadCursor2Class(this, cursor);
				ret = true;
			}
			else
				ret = false;
			cursor.close();
		}
		// The company database is closed after the cursor, whether or not a row was found.
		m_DBEmpresa.close();
		return ret;
	}

}
