/*
 * Plain serializable record of public fields with no methods: three text fields, QuantIni and
 * QuantFim, and three PerDesc values, all starting at empty or zero.
 */
package pt.elsif.awvendedor;

import java.io.Serializable;

public class CTabDescProQuant implements Serializable {
	public static final long serialVersionUID = 9206267484499463481L;
	public String ChaveDescricao="";
	public String TipoReg="";
	public String Agrup="";
    public double QuantIni =0.00;
    public double QuantFim =0.00;
    public double PerDesc1 =0.00;
    public double PerDesc2 =0.00;
    public double PerDesc3 =0.00;
    
}
