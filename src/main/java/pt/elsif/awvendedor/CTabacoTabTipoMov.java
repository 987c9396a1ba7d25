/*
 * Holds one Tbc_TabTipoMov row (a type and its two events) loaded by Tipo. It also checks whether
 * the client of a given document has a non-blank ID in the EO register, or failing that in the
 * installation register. Each method opens and closes its own DB_Empresa connection.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabacoTabTipoMov implements Serializable {


		//##########################
		//propriedades da tabela
		//##########################
		int NumRegisto=0;
		String Tipo="";
		String Evento1="";
		String Evento2="";
		
		

		
		//#####################
		//LOAD of DB
		//######################
		public boolean LoadDB(Context ctx,String xTipo){
			DB_Empresa dbEmpresa = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			dbEmpresa.open();
			boolean iRet=false;
			// The result is true only when a row is found; on a miss the fields keep their earlier
			// values.
			Cursor cur=dbEmpresa.Database().rawQuery("Select * from Tbc_TabTipoMov Where Tipo=? ", new String[] {xTipo});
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

		 
		 public boolean CheckCliente(Context ctx,String xTipo,String xnumero,String xano){
			DB_Empresa dbEmpresa = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			dbEmpresa.open();
			boolean iRet=false;
			Cursor cur;
			// If no document matches, cod_cliente stays "" and the register lookups below search
			// for an empty client code.
			cur=dbEmpresa.Database().rawQuery("Select  Codigo from MovCliente Where tipo=? and numero=? and ano=?", new String[] {xTipo,xnumero,xano});
			String cod_cliente="";
			if(cur!=null){
				if(cur.moveToFirst()){
					cod_cliente=cur.getString(cur.getColumnIndex("Codigo"));
				}	
				cur.close();
			}
			
			cur=dbEmpresa.Database().rawQuery("Select  EO_ID from Tbc_RegistosEO Where EO_Cliente=?", new String[] {cod_cliente});
			if(cur!=null){
				// The check passes when the first EO row for the client has a non-blank EO_ID. A
				// null cursor counts as passing.
				iRet=cur.moveToFirst() && (cur.getString(cur.getColumnIndex("EO_ID")).trim().length()!=0);
				cur.close();
			}else{
				iRet=true;
			}
			
			// The installation register F_ID is consulted only when the EO check fails, so a
			// non-blank ID in either register is enough.
			if(iRet==false){
				cur=dbEmpresa.Database().rawQuery("Select  F_ID from Tbc_RegistosInst Where F_ClienteArm=?", new String[] {cod_cliente});
				if(cur!=null){
					iRet=cur.moveToFirst() && (cur.getString(cur.getColumnIndex("F_ID")).trim().length()!=0);
					cur.close();
				}
			}
			
			dbEmpresa.close();

			return iRet;		
	 
		 }
		 
		
		

	}
