package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

/**
 * Unlike the other table classes here, this one is not Serializable, so it cannot be passed where
 * a Serializable is required. Fields keep their defaults when ParamGeral_OutrosDados is empty, and
 * LoadDB reads only the first row.
 */
public class CTabParamGeral_OutrosDados {
    int NumRegisto = 0;
    int OC50001_ObrigaAlteraPass = 0;
    int OC50001_TiposMovTemplate = 0; // ***** 255  -----> preenche campo de faturas de templates
    int OC50001_NaoAltDescricaoProduto = 0;  // ***** 255  -----> Não deixa Alterar a Descricao do produto na altivacao da CPL
    int OC50001_NaoEliminaFtNc = 0;  // ***** 255  -----> Não deixa Eliminar Faturas de Notas de Correcao
    int OC50001_NaoLancaNegativoDoc = 0;
    int OC50001_NaoAltDescricaoProdutoDIV = 0;
    int D8632_NaoAltNumerador = 0;
    String DC1442015_Informacao = ""; // ***** 255  -----> Campo para ser mostrado texto com informacao
    int  ClassificaRGPD= 0; // ***** 255  -----> quando entra a obrigar pede para ir la a config
    //-------------------------------- QR CODE------------------------
    String QRCode_AnoIniValidaSeries= "";
    String QRCode_AnoIniQRCode= "";


    public void LoadDB(Context Ctx)
    // -----------------------------
    {
        DB_Empresa DBEmpresa = new DB_Empresa(Ctx, MainMod.DB_EmpresaName);
        DBEmpresa.open();

        Cursor CTabParamGeral = DBEmpresa.Database().rawQuery("Select * from ParamGeral_OutrosDados ", null);
        if (CTabParamGeral != null) {
            if (CTabParamGeral.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, CTabParamGeral);
            }
            CTabParamGeral.close();
        }


        DBEmpresa.close();
    }


    public CTabParamGeral_OutrosDados() {
    }


}
