package pt.elsif.awvendedor;

/**
 * The three discount percentages of a product for a client.
 */
public class C3Descontos {
	private double Desconto1 = 0;
	private double Desconto2 = 0;
	private double Desconto3 = 0;

	public C3Descontos(double desconto1, double desconto2, double desconto3) {
		Desconto1 = desconto1;
		Desconto2 = desconto2;
		Desconto3 = desconto3;
	}

	public double getDesconto1() {
		return Desconto1;
	}

	public double getDesconto2() {
		return Desconto2;
	}

	public double getDesconto3() {
		return Desconto3;
	}
}
