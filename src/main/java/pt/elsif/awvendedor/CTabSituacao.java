/*
 * Looks up a TabSituacao row by Codigo and loads it into this serializable object. One LoadDB
 * opens and closes its own DB_Empresa and hands it to the other, which works on a connection the
 * caller already holds, so several lookups can share one open database.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabSituacao implements Serializable
    // -----------------------------------------------
{

    private static final long serialVersionUID = 3159796340147862803L;
    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    int Movimenta = 0;
    String Utilizador = "";
    String DataSys = "";
    String NotaBloqueio = "";
    String Observa = "";

    //--------------------------------------------------------------------------------------------------------

    public boolean LoadDB(Context Ctx, String M_Codigo)
    // -----------------------------------------------
    {

        DB_Empresa DBEmpresa = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
        DBEmpresa.open();
        boolean Resultado = LoadDB (DBEmpresa,M_Codigo);

        DBEmpresa.close();
        return Resultado;
    }

    /**
     * The caller owns DBEmpresa: it must be open before the call and is left open afterwards, and
     * only the cursor is closed here. Returns false when no row matches, leaving the fields
     * unchanged.
     */
    public boolean LoadDB(DB_Empresa DBEmpresa, String M_Codigo)
    // -----------------------------------------------
    {

        boolean Resultado = false;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = M_Codigo;

        Cursor TabSituacao = DBEmpresa.Database().rawQuery("Select * from TabSituacao Where Codigo=? ", selectionArgs);
        if (TabSituacao != null) {
            if (TabSituacao.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, TabSituacao);
                Resultado = true;
            }
            TabSituacao.close();
        }

        return Resultado;
    }
}
