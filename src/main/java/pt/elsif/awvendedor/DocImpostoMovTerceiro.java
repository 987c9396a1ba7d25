/*
 * A serializable holder for one tax code with its base, tax and VAT totals, plus DocIva entries
 * keyed by string in insertion order.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class DocImpostoMovTerceiro implements Serializable {
	private static final long serialVersionUID = -8468964499987366698L;
	public String CodigoImposto;
	public double Incidencia;
	public double Imposto;
	public double ValorIva;
	public LinkedHashMap<String, DocIva> Ivas;
	
	public DocImpostoMovTerceiro(){
		CodigoImposto="";
		Incidencia=0;
		Imposto=0;
		ValorIva=0;
		Ivas = new LinkedHashMap<String, DocIva>();
	}
}
