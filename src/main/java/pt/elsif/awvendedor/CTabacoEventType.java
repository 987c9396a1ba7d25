/*
 * Loads one Tbc_EventType row into the fields below by its Codigo, and builds a text list of every
 * event type as "code:description;" pairs in NumRegisto order. Each method opens its own
 * DB_Empresa connection on the company database and closes it before returning, so the two calls
 * need no set order.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

public class CTabacoEventType {


	String m_Lista="";

	//##########################
	//propriedades da tabela
	//##########################
	int NumRegisto=0;
	String Codigo="";
	String Descricao="";
	int Facturacao=0;
	int Prioridade=0;
	int PedeDadosEncerra=0;
	
	//#####################
	//LOAD of DB
	//######################
	public boolean LoadDB(Context ctx,String xCodigo){
		DB_Empresa dbEmpresa = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		dbEmpresa.open();
		boolean iRet=false;
		// The result is true only when the cursor exists and has a first row. On no match the
		// fields keep whatever values they already held.
		Cursor cur=dbEmpresa.Database().rawQuery("Select * from Tbc_EventType Where Codigo=? ", new String[] {xCodigo});
		if(cur!=null){
			iRet=true;
			if(cur.moveToFirst()){
				Funcoes.void_LoadCursor2Class(this, cur);
			}else{
				iRet=false;
			}
			cur.close();
		}
		dbEmpresa.close();
		return iRet;		
 
	 }	
	
	
	public String Lista(Context ctx){
		StringBuilder oStr=new StringBuilder("");
		DB_Empresa dbEmpresa = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		dbEmpresa.open();
		Cursor cur=dbEmpresa.Database().rawQuery("Select * from Tbc_EventType Order By Numregisto ", null);
		if(cur!=null){
			while (cur.moveToNext()){
				// ';' and ':' are the separators of the returned list, so they are replaced inside
				// the description. For example "A;B:C" becomes "A.B C", and the item appended is
				// "X1:A.B C;".
				String item=cur.getString(cur.getColumnIndex("DescricaoAbreviada")).replace(";", ".").replace(":", " ");
				oStr.append(cur.getString(cur.getColumnIndex("Codigo")) +":" + item +";");
			}
			cur.close();
		}
		dbEmpresa.close();
		return oStr.toString();
		
	}
				
		 
}
