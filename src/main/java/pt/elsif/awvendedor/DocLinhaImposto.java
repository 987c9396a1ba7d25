/*
 * A serializable per-line tax record holding two groups of values. One is a cfg_-prefixed group:
 * unit value, three factors, incidence and conversion settings, an exemption reason, a flag and a
 * last with-VAT value. The other is an unprefixed group with the same unit value, factors and last
 * with-VAT value, plus incidence, tax, VAT figures and quantity. The constructor starts every
 * number at 0, both strings empty and the flag false, so a fresh instance has no null fields until
 * something assigns them.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;

public class DocLinhaImposto implements Serializable {
	private static final long serialVersionUID = -5612739535749212624L;
	public String CodigoImposto;
	
	public double cfg_ValorUnitario;
	public double cfg_Factor1;
	public double cfg_Factor2;
	public double cfg_Factor3;
	public int cfg_Incid_Iliquido;
	public int cfg_Incid_Desconto;
	public int cfg_ValorResulSujeitoIva;
	public int cfg_CalculaPrecoZero;
	public double cfg_ConvertePV1;
	public double cfg_ConvertePV2;
	public double cfg_ConvertePV3;
	public double cfg_ConvertePV4;
	public String cfg_MotivoIseIva;
	public boolean cfg_ActUPC;
	
	public double ValorUnitario;
	public double Incidencia;
	public double Imposto;
	public double IvaVal;
	public double IvaTaxa;
	public String IvaTab;
	
	public double Factor1;
	public double Factor2;
	public double Factor3;
	public double UltValorComIva;
	public double cfg_UltValorComIva;
	public double Quantidade;
	
	public DocLinhaImposto(){
		CodigoImposto="";
		cfg_ValorUnitario=0;
		cfg_Factor1=0;
		cfg_Factor2=0;
		cfg_Factor3=0;
		cfg_Incid_Iliquido=0;
		cfg_Incid_Desconto=0;
		cfg_ValorResulSujeitoIva=0;
		cfg_CalculaPrecoZero=0;
		cfg_ConvertePV1=0;
		cfg_ConvertePV2=0;
		cfg_ConvertePV3=0;
		cfg_ConvertePV4=0;
		cfg_MotivoIseIva="";
		cfg_ActUPC=false;
		
		ValorUnitario=0;
		Incidencia=0;
		Imposto=0;
		IvaVal=0;
		IvaTaxa=0;
		IvaTab="";
		
		Factor1=0;
		Factor2=0;
		Factor3=0;
		UltValorComIva=0;
		cfg_UltValorComIva=0;
		Quantidade=0;
	}
}
