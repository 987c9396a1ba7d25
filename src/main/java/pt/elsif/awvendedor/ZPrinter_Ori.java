/*
 * Declares an empty class in this package, with no fields or methods.
 */
package pt.elsif.awvendedor;

public class ZPrinter_Ori{
}
