/*
 * Mutable key and value string pair, both starting as empty strings.
 */
package pt.elsif.awvendedor;

public class ComboRecord {
    public String  key = "";
    public String  value ="";

}
