/*
 * Holds one row of the MovAcoes table from the Obras database and is serializable. Both loaders
 * open the database, run a query and copy the first matching row through LoadFromCursor. When no
 * row matches, the fields keep their current values, which are the empty and zero defaults on a
 * new object.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.Serializable;

public class RegistoMovAcao implements Serializable {
    /**
     * A fixed serialVersionUID keeps already serialized instances readable after the class is
     * recompiled.
     */
    private static final long serialVersionUID = 7988923428133569434L;

    int NumRegisto=0;
    String NumNota="";
    String Acao="";
    String Data="";
    String HoraIni="";
    String HoraFim="";
    double HorasTotal=0;
    double KMIni=0;
    double KMFim=0;
    double KMTotal=0;
    double Latitude=0;
    double Longitude=0;
    int Completo=0;
    String DataSys="";

    public RegistoMovAcao(){

    }

    public RegistoMovAcao(Context ctx, int pNumRegisto){
        LoadRegisto(ctx, pNumRegisto);
    }

    /**
     * Returns false only when the query gives no cursor; it returns true when no row matched, and
     * the fields then stay unchanged.
     */
    public boolean LoadIncompleto(Context ctx, String pId){
        DB_Obras dbob=new DB_Obras(ctx, MainMod.DB_ObrasName);
        boolean result;
        try {
            dbob.open();
            result = true;
            // Ordering by NumRegisto makes the first row the lowest-numbered incomplete one, and
            // ifnull counts a null completo as incomplete.
            Cursor t=dbob.Database().rawQuery("Select * from MovAcoes  Where id=? and ifnull(completo,0)=0 order by NumRegisto", new String[] { pId });
            if (t!=null){
                if (t.moveToFirst()) {
                    LoadFromCursor(t);
                }
                t.close();
            } else {
                result = false;
            }
        }
        catch (SQLException e){
            throw new RuntimeException(e);
        }
        dbob.close();
        return result;
    }

    public void LoadRegisto(Context ctx, int pNumRegisto) {
        DB_Obras dbob = new DB_Obras(ctx, MainMod.DB_ObrasName);
        dbob.open();
        // The number is passed as text, so 42 becomes "42".
        Cursor t = dbob.Database().rawQuery("Select * from MovAcoes  Where NumRegisto=?", new String[]{"" + pNumRegisto});
        if (t != null) {
            if (t.moveToFirst()) {
                LoadFromCursor(t);
            }
            t.close();
        }
        dbob.close();
    }

    /**
     * Expects the cursor to sit on a row that holds every column read here; the cursor is not
     * moved.
     */
    public void LoadFromCursor(Cursor c){
        this.NumRegisto=c.getInt(c.getColumnIndex("NumRegisto"));
        this.NumNota=c.getString(c.getColumnIndex("NumNota"));
        this.Acao=c.getString(c.getColumnIndex("Acao"));
        this.Data=c.getString(c.getColumnIndex("Data"));
        this.HoraIni=c.getString(c.getColumnIndex("HoraIni"));
        this.HoraFim=c.getString(c.getColumnIndex("HoraFim"));
        this.HorasTotal=c.getDouble(c.getColumnIndex("HorasTotal"));
        this.KMIni=c.getDouble(c.getColumnIndex("KMIni"));
        this.KMFim=c.getDouble(c.getColumnIndex("KMFim"));
        this.KMTotal=c.getDouble(c.getColumnIndex("KMTotal"));
        this.Latitude=c.getDouble(c.getColumnIndex("Latitude"));
        this.Longitude=c.getDouble(c.getColumnIndex("Longitude"));
        this.Completo=c.getInt(c.getColumnIndex("Completo"));
        this.DataSys=c.getString(c.getColumnIndex("DataSys"));
    }
}
