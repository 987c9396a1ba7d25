/*
 * Holds every value of one document movement line so it can be serialized and passed around:
 * description, document number and date, prices, quantities, VAT, three stacked discounts plus a
 * general discount, IRS, guide references, lot and variant data, unit conversion, and a list of
 * per-line taxes. It has no methods. Each field starts at zero or an empty string, so a new
 * instance holds no nulls.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;
import java.util.ArrayList;

public class CMovProAjudas implements Serializable {
	
	/**
	 * Fixed serial id; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 4846249914177409813L;

	public int NumRegisto=0;
	public String Descricao="";
	public String Tipo="";
	public String Numero="";
	public String Data="";
	/**
	 * Preco and QuantNormal have package access, unlike most of the other fields, so only classes
	 * in this package can read or set them.
	 */
	double Preco=0;
	public String PVPAplicado="";
	public double PrecoAplicado=0;
	double QuantNormal=0;
	public String IvaTabela="";
	public double IvaTaxa=0;
	public double ValorIva=0;
	public double DescontoPer1=0;
	public double DescontoPer2=0;
	public double DescontoPer3=0;
	public double DescontoPerGeral=0;
	public double ValDescontoGeral=0;
	public double ValDesconto1=0;
	public double ValDesconto2=0;
	public double ValDesconto3=0;
	public double TotalDesconto=0;
	public double ValorIliq=0;
	public double TaxaIRS=0;
	public double IncidIRS=0;
	public double ValorIRS=0;
	
	public String Identifica="";
	public String Promocao="";
	public String Terceiro="";
	public String CliFor="";
	public String Vendedor="";
	public String Unidade="";
	public String TipoGuia="";
	public String NumGuia="";
	public String DataGuia="";
	public String NumOrdemGuias="";
	
	public String ObsLinha="";
	public String Localizacao="";
	public String Armazem="";
	public int SelecFecha=0;
	
	public String IdentificaRelacionado="";
	
	public String Lote="";
	public String DataFabrico="";
	public String DataValidade="";
	public String Estacao="";
	public String Sexo="";
	
	public String Referencia="";
	public String Modelo="";
	public String Cor="";
	public String Tamanho="";
	public String Comprimento="";
	
	public String Fornece="";
	
	public String Fechado="";
	public String ProdDiversos="";
	
	public String DataDisposicao="";
	
	public double QuantidadeCub=0;
	public double Cubicagem1=0;
	public double Cubicagem2=0;
	public double Cubicagem3=0;
	public double Paletes=0;
	public double Pecas=0;
	public double Conversao=0;
	public String OutUniCod="";
	public double OutUniQuant=0;
	
	public int LancadoObs=0;
	public String CodigoBarras="";
	
	public String ChaveDevolucao="";
	public String FitoFarmaceutico_Aplicador="";
	
	public int Bonus = 0;
	public int PrecoFixo = 0;
	/**
	 * Starts as an empty list rather than null; its elements must also be Serializable for this
	 * object to serialize.
	 */
	public ArrayList<DocLinhaImposto> Impostos = new ArrayList<DocLinhaImposto>();
	public String SAFT_SerialNumber = "";
	public String SAFT_Reason = "";
	public String NumObra="";
}
