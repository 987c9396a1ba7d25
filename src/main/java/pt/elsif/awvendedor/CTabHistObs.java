/*
 * Loads the first HistoricoObs row for a Codigo from the DB_Empresa database into this object
 * through Funcoes.void_LoadCursor2Class, opening and closing the database itself; LoadDB returns
 * true only when a row was found.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabHistObs implements Serializable {
    private static final long serialVersionUID = -6253905172963555166L;

    int NumRegisto = 0;
    String Codigo = "";
    String Observa = "";

    public CTabHistObs() {

    }

    public boolean LoadDB(Context context, String Codigo) {
        DB_Empresa DB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);

        DB_Empresa.open();

        boolean Dados = false;

        String[] sWhere = {Codigo};
        Cursor Cursor = DB_Empresa.Database().rawQuery("Select * from HistoricoObs Where Codigo=? ", sWhere);

        if (Cursor != null) {
            if (Cursor.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, Cursor);
                Dados = true;
            }
            Cursor.close();
        }

        DB_Empresa.close();

        return Dados;
    }
}
