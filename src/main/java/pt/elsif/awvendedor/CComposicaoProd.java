package pt.elsif.awvendedor;

import java.io.Serializable;

/**
 * One component of a kit. Preco holds a price-type name; Lanca is 1 when the component is
 * launched.
 */
public class CComposicaoProd implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Produto = "";
	public int PrecoVigora = 0;
	public String Preco = "";
	public double PrecoValor = 0;
	public double Quantidade = 0;
	public int Lanca = 0;
}
