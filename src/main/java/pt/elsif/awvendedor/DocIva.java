/*
 * A serializable VAT record whose constructor sets every number to 0, both strings to empty and
 * the flag to false, so no field starts null.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;

public class DocIva implements Serializable{
	private static final long serialVersionUID = 2987657569063441646L;
	public String Codigo;
	public double Incidencia;
	public double Taxa;
	public double Desconto;
	public double ValIva;
	public int Incluido;
	public String MotivoIse;
	public double TaxaInerente;
	/**ValorIntracomunitario**/
	public double ValIntra;
	public boolean ResIvaOutrosImp;
	
	public DocIva(){
		Codigo="";
		Incidencia=0;
		Taxa=0;
		Desconto=0;
		ValIva=0;
		Incluido=0;
		MotivoIse="";
		TaxaInerente=0;
		ValIntra=0;
		ResIvaOutrosImp=false;
	}
}
