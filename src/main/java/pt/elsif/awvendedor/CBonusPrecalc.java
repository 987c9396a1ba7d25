package pt.elsif.awvendedor;

/**
 * Bonus worked out for one product and warehouse before it becomes document lines.
 */
public class CBonusPrecalc {
	public String Produto = "";
	public String Armazem = "";
	public double QuantMov = 0;
	public double Bonus = 0;
	public String ProdutoBonus = "";
	public String ComDeducao = "";
}
