/*
 * Holds the ConfigObras settings as package-visible fields. They stay zero or empty until LoadDB
 * reads the table and passes its first row to Funcoes.void_LoadCursor2Class with this object. The
 * class is serializable, so a loaded copy can be handed on as a whole object.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabConfigObras implements Serializable  {
	private static final long serialVersionUID = 8110764732296851616L;
	int NumRegisto=0; 
	int Processo=0; String TipoResult=""; String TipoSaida=""; String TipoDev="";
	int AgrupaPro=0; int MovimentaReq=0; double percentagem=0;
	String produto1=""; String produto2="";
	String UltGuia=""; String Precario=""; String PapelGuia="";
	int ConfPassa=0; int ControlaValExecucao=0; String PapelFac="";
	int TipoControlo=0; 
	String CaminhoHorariosRelogio=""; 
	int ControlaDevol=0; int PrecoProvisao=0; String PapelAutos="";
	String PapelOrcamentos=""; int PrecoDescontoOrcamento=0; String PapelObra="";
	int IgnoraNumGuiaTransp2Via=0;
	int SeccaoObrigatoria=0; String EncomendasInternas=""; int MaquinaObrigatorio=0;
	int ProcessoAutos=0;
	int PermiteIntegrarRPObraFechada=0;
	int MostraInterfaceServicos=0;

	int OrcamentoAnoPrxNumero=0; 
	String TipoGuiaTransporte=""; 
	int MostrarApenasEmpregadosActivos=0;
	int MaquinaFormatoCodigo=0;
	String ClienteTransp="";
	String TipoGuiaTransporteDEV="";
	int AplicaObsObraProdServicos=0;
	int OmitirContactosPrintOES=0;
	String ControloUtil_Data="";
	String ControloUtil_MovMerc="";
	String ControloUtil_MovServ="";
	String ControloUtil_MovPort="";
	String TextoFinalPrintOES="";
	int VerObservaCliente=0;
	String TipoCustoOrcamento="";
	int ImpGtrEcran=0;
	int Viragem_RGPD=0;
	int EncFor_VerPend=0;
	String EncFor_VerPendPassword="";
	int EncFor_Satisf=0;
	
	/**
	 * The query has no WHERE clause, so only the first row returned is loaded. An empty table
	 * returns false and keeps the defaults. The method opens and closes its own connection, and
	 * callers get nothing back but this boolean and the filled fields.
	 */
	public boolean LoadDB(Context context) {
		boolean lret = false;
		DB_Empresa DBEmpresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		Cursor Curs = DBEmpresa.Database().rawQuery("Select * from ConfigObras", null);
		if (Curs!=null) {
			if(Curs.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, Curs);
				lret=true;
			}
			Curs.close();
		}
		DBEmpresa.close();
		return lret;
	}

}
