/*
 * Plain holder for a photo's byte array plus id_foto, DataSys, Obs and Ori.
 */
package pt.elsif.awvendedor;

public class ObrasFoto
{

    byte[]  Foto = null;
    String id_foto = "";
    String DataSys  = "";
    String Obs  = "";
    int Ori=0;
}
