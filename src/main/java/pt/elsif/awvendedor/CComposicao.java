package pt.elsif.awvendedor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The kit chosen for a document line: how its price is set and the components it launches.
 */
public class CComposicao implements Serializable {
	private static final long serialVersionUID = 1L;

	public int PrecoVigora = 0;
	public double ValorFinal = 0;
	public ArrayList<CComposicaoProd> ProdLanca = new ArrayList<CComposicaoProd>();
}
