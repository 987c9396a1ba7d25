/*
 * Loads one row of the Obras table, matched on NumObra, into this serializable object and returns
 * whether a row was found. The short LoadDB defaults to the company database named by
 * MainMod.DB_EmpresaName. The long one opens either a DB_Eventos or a DB_Empresa depending on the
 * name given, runs the same query on it, and closes whichever handle it opened.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabObras implements Serializable
    // ---------------------------------------
{
    private static final long serialVersionUID = 3357486434891773295L;
    int NumRegisto = 0;
    String NumObra = "";
    String Descricao = "";
    String DataSys = "";
    String Utilizador = "";
    //------------------------------------------------------------------------------------------------------------------
    public boolean LoadDB(Context Ctx, String M_NumObra)
    //-----------------------------------------
    {
       return LoadDB( Ctx,M_NumObra ,  MainMod.DB_EmpresaName);
    }

    public boolean LoadDB(Context Ctx, String M_NumObra, String Empresa)
    // -----------------------------------------
    {
        DB_Empresa DBEmpresa =null;
        DB_Eventos  DBEventos = null;
        Cursor Tabela ;
        boolean Resultado = false;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = M_NumObra;
        // Empresa must not be null, since equals is called on it; any name other than
        // MainMod.DB_EventosName is treated as the name of a company database.
        if( Empresa.equals(MainMod.DB_EventosName) ) {
            // ******************* Eventos
            DBEventos = new DB_Eventos(Ctx, MainMod.DB_EventosName);
            DBEventos.open();
            Tabela  = DBEventos.Database().rawQuery("Select * from Obras Where NumObra=? ", selectionArgs);
        }else{
            // ******************* Empresa
                DBEmpresa = new DB_Empresa(Ctx, Empresa );
                DBEmpresa.open();
                Tabela  = DBEmpresa.Database().rawQuery("Select * from Obras Where NumObra=? ", selectionArgs);
            }
        if( Tabela !=null ){
            if (Tabela.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, Tabela );
                Resultado = true;
            }
            Tabela.close();
        }

        // Exactly one of the two handles was created above, so the null checks close just that
        // one, and only after the cursor has been closed.
        if( DBEmpresa !=null )DBEmpresa.close();
        if( DBEventos !=null )DBEventos.close();

        return Resultado;
    }

}
