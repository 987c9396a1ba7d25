/*
 * Groups three numbers, DA, CA and Saldo, each starting at zero.
 */
package pt.elsif.awvendedor;

public class SaldoAnt {
	double DA=0;
	double CA=0;
	double Saldo=0;
}
