/*
 * Carries an error number and description with an optional numeric value; both constructors start
 * quant_dev at zero, so it must be set afterwards through setQuant_dev.
 */
package pt.elsif.awvendedor;

public class Erro {
	int Number;
	String Description;
	double Value;
	double quant_dev; // Valor para Devoluções
    
	/**
	 * Use this form when there is no value to report; Value starts at zero.
	 */
	public Erro(int number, String description) {
		Number = number;
		Description = description;
		Value = 0.0;
		quant_dev=0.0;
	}
	
	public Erro(int number, String description, double value) {
		Number = number;
		Description = description;
		Value = value;
		quant_dev=0.0;
	}
	
	public double getQuant_dev() {
		return quant_dev;
	}

	public void setQuant_dev(double quant_dev) {
		this.quant_dev = quant_dev;
	}
}
