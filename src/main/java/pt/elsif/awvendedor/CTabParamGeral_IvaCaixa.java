package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabParamGeral_IvaCaixa implements Serializable {
    private static final long serialVersionUID = 520852032563200795L;
    int NumRegisto = 0;
    String DataInicial = "";
    String DataFinal = "";
    int NumMesesLiquidacao = 0;


    public void LoadDB(Context Ctx, String M_DataDocumento)
    // -----------------------------
    {
        DB_Empresa DBEmpresa = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
        DBEmpresa.open();

        // Matches every row whose DataInicial is on or before the document date and loads only the
        // most recent one (latest DataInicial). The date is bound as text, so it must use the same format as
        // DataInicial.
        Cursor CTabParamGeral = DBEmpresa.Database().rawQuery("Select * from ParamGeral_IvaCaixa Where DataInicial <=? Order By DataInicial Desc", new String[]{M_DataDocumento});
        if (CTabParamGeral != null) {
            if (CTabParamGeral.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, CTabParamGeral);
            }
            CTabParamGeral.close();
        }


        DBEmpresa.close();
    }
}
