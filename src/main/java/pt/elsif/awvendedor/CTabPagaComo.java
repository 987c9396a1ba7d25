/*
 * Reads one row of the PagaComo table by Codigo into this serializable object, including the Foto
 * byte array, and returns true only when a row matched. The method opens and closes its own
 * DB_Empresa connection.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabPagaComo implements Serializable {
    private static final long serialVersionUID = 3623996625428311997L;
    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    String Utilizador = "";
    String DataSys = "";
    byte[] Foto = null;
    String ClassificaSaft = "";
    int Reembolso = 0;

    public boolean LoadDB(Context Ctx, String M_Codigo)
    // -------------------------------------------------
    {

        DB_Empresa DBEmpresa = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
        DBEmpresa.open();
        boolean Resultado = false;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = M_Codigo;

        Cursor CPagaComo = DBEmpresa.Database().rawQuery("Select * from PagaComo Where Codigo=? ", selectionArgs);
        if (CPagaComo != null) {
            if (CPagaComo.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, CPagaComo );
                Resultado = true;
            }
            // The cursor is closed before the database, so no open cursor outlives its connection.
            CPagaComo.close();
        }


        DBEmpresa.close();
        return Resultado;
    }
}
