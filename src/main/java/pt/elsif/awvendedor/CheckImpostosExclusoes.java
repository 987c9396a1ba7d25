/*
 * Checks, on a background task, whether the open lines of the current client document carry taxes
 * configured for exclusion (ImpostosConfig.ExclusaoNoMov=1 with a positive unit value). If they
 * do, it opens Dlg_ImpostosExclusoes listing them. Check starts VerImpostosExclusoes.
 * doInBackground rebuilds mImpostosExc and fills a RetDiversos result, and onPostExecute decides
 * on the UI thread what to do with it. The onCheckCompleted listener is told found-and-closed once
 * the dialog closes, the error text when the query failed, or that nothing was found.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class CheckImpostosExclusoes{
	private Context mctx;
	private Doc mDocumento;
	private List<ImpostosExc> mImpostosExc;
	private String mDBName=""; 
	/**
	 * This flag is only passed through to the exclusions dialog.
	 */
	private boolean mTouchLoadImgs=false;
	
	ProgressDialog pgDial;
	//###################
	//Eventos
	//##################
	public interface onCheckCompletedListener{
		void onCheckCompleted(boolean foundExclusoes,boolean temerro,String msgerro);
	}
	private onCheckCompletedListener mCompleted=null;
	public void setOnCheckCompletedListener(onCheckCompletedListener tlistener){
		mCompleted=tlistener;
	}
	
	//###################################
	//Construtor
	//###################################
	public CheckImpostosExclusoes(Context ctx, Doc aDoc,boolean aTouchLoadImgs){
		mctx=ctx;
		mDocumento=aDoc;
		mDBName=MainMod.DB_EmpresaName;
		mTouchLoadImgs=aTouchLoadImgs;
	}
	
	//#######################
	//Public methods
	//######################
	public void Check(){
		new VerImpostosExclusoes().execute();
	}
	
	//############################
	//ASync Task de VER IMPOSTOS EXCLUIDOS
	//###########################
	private class VerImpostosExclusoes extends AsyncTask<Void, Void, RetDiversos> {
		public VerImpostosExclusoes(){}
		
		protected void onPreExecute() { 
			super.onPreExecute();
		}

		protected RetDiversos doInBackground(Void... params) {
			//----------------------------
			//Lê os produtos excluídos do documento para poder preparar o modal
			//----------------------------
			mImpostosExc=new ArrayList<ImpostosExc>();
			RetDiversos dv=new RetDiversos();
			DB_Empresa dbEmpresa = new DB_Empresa(mctx,mDBName);
			try {
				dbEmpresa.open();
				SQLiteDatabase db=dbEmpresa.Database();
				// The query selects product lines with no number yet, the given type and client,
				// CliFor 'C', the current user, SelecFecha=1 and Fechado='N'. Each line is paired
				// with its tax rows whose code is marked for exclusion. Results are ordered by tax
				// code, description and NumRegisto.
				String mSQL="Select MovProduto.Identifica,MovProduto.Codigo,MovProduto.Descricao,MovProduto.QuantNormal \n" +
							",ImpostosMovproduto.CodigoImposto as mImp_Codigo, ImpostosMovproduto.ValorUnitario as mImp_ValorUnitario \n" +
							",ImpostosMovproduto.Imposto as mImp_Imposto \n" +
							",ImpostosMovproduto.ValorIVA as mImp_ValorIVA, ifnull(ImpostosMovproduto.Quantidade,0) as mImp_Quantidade \n" +
							",ImpostosMovProduto.TabIVA, ImpostosMovProduto.TaxaIVA, ImpostosMovProduto.UltValorComIVA \n" +
							"from MovProduto \n" +
							"Inner Join ImpostosMovproduto on ImpostosMovproduto.Identifica=MovProduto.Identifica and ImpostosMovproduto.ValorUnitario>0 \n" +
							"Inner Join ImpostosConfig on ImpostosConfig.Codigo=ImpostosMovproduto.CodigoImposto and ImpostosConfig.ExclusaoNoMov=1 \n" +
							"Where MovProduto.Tipo=? and MovProduto.Numero='' and MovProduto.Ano=MovProduto.Ano \n" +
							"and MovProduto.Terceiro=? and MovProduto.CliFor='C' \n" +
							"and MovProduto.Utilizador=?  and MovProduto.SelecFecha=1 \n" +
							"and MovProduto.Fechado='N' \n" +
							"Order by ImpostosMovproduto.CodigoImposto,MovProduto.Descricao, MovProduto.NumRegisto";

				// The bound values follow the order of the placeholders: document type code,
				// client code, then current user.
				Cursor cur=db.rawQuery(mSQL, new String[] {mDocumento.getTipoMov().Codigo,mDocumento.getCliente().Codigo,MainMod.config_UtilConfGeral.Utilizador});
				while (cur.moveToNext()) {
					ImpostosExc oImp = new ImpostosExc();
					oImp.Identifica = cur.getString(cur.getColumnIndex("Identifica"));
					oImp.CodigoImposto=cur.getString(cur.getColumnIndex("mImp_Codigo"));
					oImp.Produto=cur.getString(cur.getColumnIndex("Codigo"));
					oImp.ProdutoDescricao=cur.getString(cur.getColumnIndex("Descricao"));
					
					double puquant=cur.getDouble(cur.getColumnIndex("QuantNormal"));
					double orimpquant=cur.getDouble(cur.getColumnIndex("mImp_Quantidade"));
					// A tax quantity that is null or 0 (ifnull maps null to 0) falls back to the
					// line quantity. For example, QuantNormal 12 with tax Quantidade 0 gives
					// QuantImposto 12.
					if(orimpquant==0){ orimpquant=puquant;}
					
					oImp.QuantNormal=puquant;
					oImp.QuantImposto=orimpquant;
					
					oImp.TabIva=cur.getString(cur.getColumnIndex("TabIVA"));
					oImp.TaxaIva=cur.getDouble(cur.getColumnIndex("TaxaIVA"));
					oImp.ValorIva=cur.getDouble(cur.getColumnIndex("mImp_ValorIVA"));
					oImp.ValorUnitario = cur.getDouble(cur.getColumnIndex("mImp_ValorUnitario"));
					oImp.UltValorComIva=cur.getDouble(cur.getColumnIndex("UltValorComIVA"));					
					
					mImpostosExc.add(oImp);
				}//while
				cur.close();
				// boolResult is true only when at least one row was read, and that alone decides
				// whether the dialog opens.
				dv.boolResult=(mImpostosExc.size()>0);

			} //try
			catch (Exception e) {
				Log.e("VerImpostosExclusoes", e.getMessage(), e);
				// When getMessage is null, the exception text is used instead, so onPostExecute
				// sees a non-empty strResult and reports an error.
				dv.strResult=(e.getMessage()!=null) ? e.getMessage() : e.toString();
			}finally {
				if(dbEmpresa.Database().isOpen() ) {  dbEmpresa.close();}
			}
			return dv;
		}//doinBAckground  
			

		//onPostExecute
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			//-----------------------
			//abrir modal informativo de excluídos
			//-----------------------
			if(result.boolResult){
				Dlg_ImpostosExclusoes oExc = new Dlg_ImpostosExclusoes(mctx,mDocumento,mImpostosExc,mTouchLoadImgs);
				oExc.setOnCloseListener(new Dlg_ImpostosExclusoes.dlgImpostosExclusoesCloseListener() {
					public void dlgImpostosExclusoesClose(boolean confirmed,boolean changedline)
					{
						// The dialog's confirmed and changedline flags are not passed on; the
						// listener only learns that exclusions were found.
						if (mCompleted!=null) { mCompleted.onCheckCompleted(true,false,"");}
					}
				});
				oExc.show();
			}else if(result.strResult.length()>0){
				if (mCompleted!=null) { mCompleted.onCheckCompleted(false, true,result.strResult);}
			} else{
				if (mCompleted!=null) { mCompleted.onCheckCompleted(false, false,result.strResult);}
			}	
		}		
		
		
	} //private class VerImpostosExclusoes
	//################################################################
	
	
	
}
