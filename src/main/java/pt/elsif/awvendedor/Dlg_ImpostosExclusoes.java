/*
 * Shows a dialog that lists the tax lines of a document and lets the user lower the quantity each
 * tax applies to, from 0 up to the document quantity. The rows are filled from the records passed
 * in. Button actions change only the selected row's QuantImposto cell. Continuar starts a
 * background task that writes every row to ImpostosMovproduto in one transaction. If anything
 * changed, the task then reloads and recalculates the document, tells the close listener whether
 * that happened, and dismisses the dialog.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.util.List;

public class Dlg_ImpostosExclusoes extends Dialog 
{
	private Context mctx;
	
	private ListViewManager lvwImpostos;
	private EValor evalQuantImposto;
	
	private EButton butAumentar;
	private EButton butDiminuir;
	private EButton butAlterar;
	private EButton butActualizar;
	private EButton butContinuar;
	
	/**
	 * Source of the rows, and the lookup table the save task uses to find unit value and VAT data
	 * for each row by Identifica plus CodigoImposto.
	 */
	private List<ImpostosExc> mRecsImpostos;
	private Doc mDocumento;
	/**
	 * Only passed on to LoadDocDirecto when the document is reloaded after saving.
	 */
	private boolean mTouchLoadImgs;
	
	private dlgImpostosExclusoesCloseListener mCloseListener;
	
	/**
	 * bApplique is true only from the back key; bCarregouDoc tells the caller whether the document
	 * was reloaded.
	 */
	public interface dlgImpostosExclusoesCloseListener
	{
		public void dlgImpostosExclusoesClose(boolean bApplique, boolean bCarregouDoc);
	}
	
	public void setOnCloseListener(dlgImpostosExclusoesCloseListener l)
	{
		this.mCloseListener = l;
	}
	
	
	public Dlg_ImpostosExclusoes(Context context, Doc mDocumento, List<ImpostosExc> mLstImpostos, boolean TouchLoadImgs) 
	{
		super(context);
		this.mctx = context;
		this.mRecsImpostos = mLstImpostos;
		this.mDocumento = mDocumento;
		this.mTouchLoadImgs = TouchLoadImgs;
		
		// Big displays get taller header and rows and larger text; the list is then sized to 90%
		// by 95% of the screen.
		boolean bigdisplay = Funcoes.boolean_IsBigDisplay();
		
		this.setContentView(R.layout.dlg_impostosexclusoes);
		this.setTitle("Exclusão de outros impostos");
		Funcoes.void_SizeDialog_Perc(mctx, this, (float)0.90, (float)0.95);
		
		lvwImpostos = (ListViewManager) this.findViewById(R.id.lvwImpostos);
		if(bigdisplay)
		{
			lvwImpostos._setCabHeight(50);
			lvwImpostos._setTextSize(18);
			lvwImpostos._setRowHeight(50);
		}
		else
		{
			lvwImpostos._setCabHeight(30);
			lvwImpostos._setTextSize(14);
			lvwImpostos._setRowHeight(30);			
		}
		
		lvwImpostos._setPermanentSelector(true);
		
		// Identifica is given width 0 but must stay, because the save task reads it back with
		// CodigoImposto to build the delete and update keys.
		lvwImpostos._addColumn(new ListViewColumn("QuantNormal", "Qt. Doc.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant, false));
		lvwImpostos._addColumn(new ListViewColumn("QuantImposto", "Qt. Imp.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant, false));
		lvwImpostos._addColumn(new ListViewColumn("CodigoImposto", "Cód. Imp", 100, 0, 0, "", 0, 10));
		lvwImpostos._addColumn(new ListViewColumn("Produto", "Cód. Produto", 0, 0, 0, "", 0, true));
		lvwImpostos._addColumn(new ListViewColumn("ProdutoDescricao", "Desc. Produto", 220, 0, 0, "", 0, false, true));
		lvwImpostos._addColumn(new ListViewColumn("Identifica", "Identifica", 0, 0, 0, "", 0, true));
		
		butAumentar = (EButton) this.findViewById(R.id.butAumentar);
		butAumentar.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// A step of one up or down, clamped by IncrementaQuant to the 0..QuantNormal
				// range.
				IncrementaQuant(1, false);
			}
		});
		
		butDiminuir = (EButton) this.findViewById(R.id.butDiminuir);
		butDiminuir.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				IncrementaQuant(-1, false);
			}
		});

		butAlterar = (EButton) this.findViewById(R.id.butAlterar);
		butAlterar.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				final Dialog dlgVal = new Dialog(mctx);
				
				dlgVal.setContentView(R.layout.dlg_impostosexclusoesval);
				dlgVal.setTitle("Quantidade do Imposto");
				
				final EValor evalQuantImposto = (EValor)  dlgVal.findViewById(R.id.evalQuantImposto);
				evalQuantImposto._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
				evalQuantImposto._setEditOnAlert(false);
				// The value dialog starts from the selected row's current tax quantity.
				double iQuantImposto = lvwImpostos._getDoubleColumnValue("QuantImposto");
				evalQuantImposto._setValor(iQuantImposto);
				
				EButton butOk = (EButton) dlgVal.findViewById(R.id.butOk);
				butOk.setOnClickListener(new View.OnClickListener() 
				{			
					@Override
					public void onClick(View v) 
					{
						double newVal = evalQuantImposto._getValor();
						
						double iQuantNormal = lvwImpostos._getDoubleColumnValue("QuantNormal");
						
						// Unlike the step buttons, a typed value out of range is rejected with a
						// message rather than clamped, and the value dialog stays open.
						if(newVal > iQuantNormal)
						{
							Alert alerta = new Alert(mctx);
							alerta.ShowInfoAlert("Atenção", "A quantidade máxima é " + Funcoes.string_FDNum(iQuantNormal, MainMod.config_ParamGeral.CasaDecQuant) + ".", "Ok");
							return;
						}
						else
						{
							if(newVal < 0)
							{
								Alert alerta = new Alert(mctx);
								alerta.ShowInfoAlert("Atenção", "A quantidade não pode ser negativa.", "Ok");
								return;								
							}							
							else
							{
								// Definir true makes IncrementaQuant replace the quantity instead
								// of adding to it.
								IncrementaQuant(newVal, true);
								dlgVal.dismiss();
							}
						}
					}
				});
				
				EButton butCancelar = (EButton) dlgVal.findViewById(R.id.butCancelar);
				butCancelar.setOnClickListener(new View.OnClickListener() 
				{			
					@Override
					public void onClick(View v) 
					{
						dlgVal.dismiss();
					}
				});
				
				dlgVal.show();
				
			}
		});
		
		butActualizar = (EButton) this.findViewById(R.id.butAtualizar);
		butActualizar.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Rebuilds the rows from the records passed in, so every edited quantity returns
				// to its starting value.
				loadListView();
			}
		});
		
		butContinuar = (EButton) this.findViewById(R.id.butContinuar);
		butContinuar.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				new CalculaImpostosExclusoes().execute();				
			}
		});
		
		
		
		// Fills the list once and selects the first row, so the buttons have a selected row to act
		// on.
		loadListView();
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back reports bApplique and bCarregouDoc as true even when nothing was saved.
		if(this.mCloseListener != null)	this.mCloseListener.dlgImpostosExclusoesClose(true, true);
		this.dismiss();
	}
	
	/**
	 * With Definir false, newVal is a delta added to the current value; either way the result is
	 * clamped. Example: QuantNormal 3 and QuantImposto 3 plus 1 gives 4, stored as 3; QuantImposto
	 * 0 minus 1 gives -1, stored as 0.
	 */
	private void IncrementaQuant(double newVal, boolean Definir)
	{
		double iQuantImposto = lvwImpostos._getDoubleColumnValue("QuantImposto");
		double iQuantNormal = lvwImpostos._getDoubleColumnValue("QuantNormal");
		
		if(!Definir)
		{
			newVal = iQuantImposto + newVal;
		}
				
		if(newVal > iQuantNormal) newVal = iQuantNormal;
		else if(newVal < 0) newVal = 0;
		
		lvwImpostos._setColumnValue(lvwImpostos._getSelectedRecordIndex(), "QuantImposto", newVal);
	}
	
	
	/**
	 * Rows are added without refreshing the view, then a single adapter refresh redraws them all.
	 */
	private void loadListView()
	{
		lvwImpostos._clearRecords();
		int linha;
		ImpostosExc grelha;		
		for(int i = 0; i < mRecsImpostos.size(); i++)
		{
			grelha = mRecsImpostos.get(i);		
			linha = lvwImpostos._addItem(false);
			
			lvwImpostos._setColumnValue(linha, "Identifica", grelha.Identifica, false);
			lvwImpostos._setColumnValue(linha, "CodigoImposto", grelha.CodigoImposto, false);
			lvwImpostos._setColumnValue(linha, "Produto", grelha.Produto, false);
			lvwImpostos._setColumnValue(linha, "ProdutoDescricao", grelha.ProdutoDescricao, false);
			lvwImpostos._setColumnValue(linha, "QuantNormal", grelha.QuantNormal, false);
			lvwImpostos._setColumnValue(linha, "QuantImposto", grelha.QuantImposto, false);
		}
		
		lvwImpostos._notifyAdapter();
		if(lvwImpostos._getRecordCount() > 0)
		{
			lvwImpostos._setSelectedItemIndex(0);
		}
	}
	
	
	
	
	/**
	 * Saves the edited rows off the UI thread; the progress dialog blocks input until
	 * onPostExecute.
	 */
	private class CalculaImpostosExclusoes extends AsyncTask<Void, Void, RetDiversos>
	{
		/**
		 * Set when any row is deleted or updated; it decides whether the document is reloaded and
		 * is passed on to the close listener.
		 */
		private boolean mCarregouDoc = false;
		
		
        ProgressDialog pgDial;
		
		
		
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();
	        pgDial = ProgressDialog.show(mctx, "Aguarde", "Aplicando impostos", true, false);	        
	    }
	    
		@Override
		protected RetDiversos doInBackground(Void... arg0) 
		{
			RetDiversos ret = new RetDiversos();
			
			DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			// Tracks an open transaction so that finally can end it without
			// setTransactionSuccessful, which rolls back every delete and update if an exception
			// is thrown first.
			boolean InTransaction = false;
			try
			{
				dbEmpresa.open();
				dbEmpresa.Database().beginTransaction();
				InTransaction = true;
				
				// identifica - código de imposto
				String identifica;
				String codigoImposto;
				double impostoNormal;
				double impostoQuant;
				
				ImpostosExc impostosExc;
				ContentValues cvUpdate;
				
				for(int posCab = 0; posCab < lvwImpostos._getRecordCount(); posCab++)
				{
					identifica = lvwImpostos._getStringColumnValue(posCab, "Identifica");
					codigoImposto = lvwImpostos._getStringColumnValue(posCab, "CodigoImposto");
					impostoNormal = lvwImpostos._getDoubleColumnValue(posCab, "QuantNormal");
					impostoQuant = lvwImpostos._getDoubleColumnValue(posCab, "QuantImposto");
										
					// A tax quantity of zero removes that tax from the product line entirely
					// instead of storing zero amounts.
					if(impostoQuant == 0)
					{
						dbEmpresa.Database().delete("ImpostosMovproduto", "Identifica=? and CodigoImposto=?", new String[]{identifica, codigoImposto});
						mCarregouDoc = true;
					}
					else
					{
						impostosExc = null;
						// Linear search for the matching record; impostosExc is reset after each
						// miss, so it stays null when no record matches.
						int cntIndic = mRecsImpostos.size();
						for(int i = 0; i < cntIndic; i++)
						{
							impostosExc = mRecsImpostos.get(i);
							if(impostosExc.Identifica.equals(identifica) && impostosExc.CodigoImposto.equals(codigoImposto)) break;
							impostosExc = null;
						}
						
						if(impostosExc != null)
						{
							// Rows with no matching record, or with a unit value of zero or less,
							// are left unchanged in the database.
							if(impostosExc.ValorUnitario > 0)
							{
								mCarregouDoc = true;
								double valorInt, valorIva, ValorTotal;
								
								// The stored price with VAT is scaled by the new quantity and
								// rounded to 6 decimals by the client's rounding; it is written as
								// 0 when no such price is stored.
								if(impostosExc.UltValorComIva > 0)
								{
									ValorTotal = FuncoesWEuroGest.ArredondaValores_Cli(mDocumento.getCliente(), impostosExc.UltValorComIva * impostoQuant, 6);
								}
								else
								{
									ValorTotal = 0;
								}
								
								// Example: ValorUnitario 0.5 and quantity 4 give 2.0; with TaxaIva
								// 23 the VAT is 0.23 times 2.0, which is 0.46. VAT is taken from
								// the unrounded amount, and the amount itself is rounded
								// afterwards.
								valorInt = impostosExc.ValorUnitario * impostoQuant;
	                            		 
								valorIva = 0;
								
								if(impostosExc.TabIva.trim().length() > 0)
								{
									if(impostosExc.TaxaIva > 0)
									{
										valorIva = (impostosExc.TaxaIva/100) * valorInt;
										valorIva = FuncoesWEuroGest.ArredondaValores_Cli(mDocumento.getCliente(), valorIva, 6);
									}
								}
								
								valorInt = FuncoesWEuroGest.ArredondaValores_Cli(mDocumento.getCliente(), valorInt, 6);
								
								cvUpdate = new ContentValues();
								cvUpdate.put("Imposto", valorInt);
								cvUpdate.put("ValorIVA", valorIva);
								cvUpdate.put("UltValorComIVA", ValorTotal);
								cvUpdate.put("Quantidade", impostoQuant);
								
								dbEmpresa.Database().update("ImpostosMovproduto", cvUpdate, "Identifica=? and CodigoImposto=?", new String[]{identifica, codigoImposto});								
							}
						}
					}
				}
				
				dbEmpresa.Database().setTransactionSuccessful();
				dbEmpresa.Database().endTransaction();
				// transaction already closed; the finally block must not end it again
				InTransaction = false;
				
				// The reload runs after the commit, so the document is rebuilt from the saved tax
				// rows, and only when something was changed.
				if(mCarregouDoc) 
				{
					mDocumento.LoadDocDirecto(mctx, "F", mTouchLoadImgs);
					mDocumento.CalcValoresDoc();
				}
				ret.boolResult = true;
			}
			catch(Exception e)
			{
				ret.boolResult = false;
				// The exception message is shown to the user in onPostExecute, and the dialog
				// stays open so the save can be retried.
				ret.strResult = e.getMessage();
			}
			finally
			{
				if(InTransaction)
				{
					dbEmpresa.Database().endTransaction();
					InTransaction = false;
				}
				if(dbEmpresa.Database().isOpen()) dbEmpresa.close(); 
			}
		
			return ret;
		}
	
		protected void onPostExecute(RetDiversos ret)
		{
			super.onPostExecute(ret);
			
			pgDial.dismiss();
			
			if(!ret.boolResult)
			{
				new Alert(mctx).ShowInfoAlert("Atenção", ret.strResult, "Ok");
			}
			else
			{
				// On success bApplique is false; a failure never calls the listener.
				if(mCloseListener != null) mCloseListener.dlgImpostosExclusoesClose(false, mCarregouDoc);
				Dlg_ImpostosExclusoes.this.dismiss();
			}
		}
		
	}


	
}
