/*
 * Looks up one row of TabMotivosIseIva by its Codigo and fills this serializable object from it,
 * returning whether a row was found. LoadDB opens its own DB_Empresa on MainMod.DB_EmpresaName and
 * closes it before returning.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabMotivoIseIva implements Serializable {
    private static final long serialVersionUID = -2594395759279373275L;
    int NumRegisto = 0;
    String Codigo = "";
    String Mencao = "";
    String MotivoOficial = "";
    String Norma = "";
    String DataSys = "";
    String Utilizador = "";


//--------------------------------------------------------------------------------------------------------

    public boolean LoadDB(Context Ctx, String M_Codigo)
    // -------------------------------------------------
    {

        DB_Empresa DBEmpresa = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
        DBEmpresa.open();
        boolean Resultado = false;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = M_Codigo;

        // The code is bound as a query parameter rather than joined into the SQL text. When
        // several rows share it, only the first row the cursor returns is loaded.
        Cursor CTabMotivoIseIva = DBEmpresa.Database().rawQuery("Select * from TabMotivosIseIva Where Codigo=? ", selectionArgs);
        if (CTabMotivoIseIva != null) {
            if (CTabMotivoIseIva.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, CTabMotivoIseIva );
                Resultado = true;
            }
            CTabMotivoIseIva.close();
        }


        DBEmpresa.close();
        return Resultado;
    }
}
