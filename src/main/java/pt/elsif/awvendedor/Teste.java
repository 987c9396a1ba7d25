/*
 * Declares an empty public class with no members.
 */
package pt.elsif.awvendedor;

public class Teste {
}
