package pt.elsif.awvendedor;

/**
 * One tax of a document line that may be excluded when the document is closed.
 */
public class ImpostosExc {
	public String Identifica = "";
	public String CodigoImposto = "";
	public String Produto = "";
	public String ProdutoDescricao = "";
	public double QuantNormal = 0;
	public double QuantImposto = 0;
	public String TabIva = "";
	public double TaxaIva = 0;
	public double ValorIva = 0;
	public double ValorUnitario = 0;
	public double UltValorComIva = 0;
}
