/*
 * Carries a call's outcome: a success flag, a message, and a numeric or text result.
 */
package pt.elsif.awvendedor;

public class RetDiversos {
    public boolean boolResult=false;
    public String  retMsg="";
    public double dblResult=0;
    public String strResult="";
}
