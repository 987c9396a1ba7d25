/*
 * Fills this serializable object from the TabPostal row whose Codigo equals the given code, and
 * returns true only if such a row exists.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabPostal implements Serializable {
    private static final long serialVersionUID = -5223294415408566598L;
    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    String Utilizador = "";
    String DataSys = "";
    String Rua = "";

    String Distrito = "";


//--------------------------------------------------------------------------------------------------------

    public boolean LoadDB(Context Ctx, String M_Codigo)
    // -----------------------------------------
    {

        DB_Empresa DBEmpresa = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
        DBEmpresa.open();
        boolean Resultado = false;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = M_Codigo;

        // With no matching row, moveToFirst returns false, the fields keep whatever values they
        // had before, and the method returns false. With several matches, only the first row is
        // used.
        Cursor TabPostal = DBEmpresa.Database().rawQuery("Select * from TabPostal Where Codigo=? ", selectionArgs);
        if (TabPostal != null) {
            if (TabPostal.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, TabPostal );
                Resultado = true;
            }
            TabPostal.close();
        }


        DBEmpresa.close();
        return Resultado;
    }
}
