package pt.elsif.awvendedor;

import java.io.Serializable;

/**
 * One selected payment method and the amount paid with it.
 */
public class CTabFormasPagSelRec implements Serializable {
	private static final long serialVersionUID = 1L;

	private String Codigo = "";
	private double Valor = 0;

	public CTabFormasPagSelRec(String codigo, double valor) {
		Codigo = codigo;
		Valor = valor;
	}

	public String getCodigo() {
		return Codigo;
	}

	public double getValor() {
		return Valor;
	}
}
