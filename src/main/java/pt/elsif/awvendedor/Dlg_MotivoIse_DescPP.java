/*
 * Gets the IVA exemption reason for a PP discount of one movement type. ShowDialog builds the view
 * and starts a background lookup of that type in TabTipoMov, and only that lookup calls show. So
 * the listener can be told the result without the dialog ever appearing. While the dialog is
 * visible, Cancel reports false with an empty code and dismisses. Ok requires a non-blank code and
 * reports it with bApply true.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

/**
 * Asks for the IVA exemption reason of the PP discount. It is shown only when the movement type
 * needs one and has no default, or when the movement type cannot be read.
 */
public class Dlg_MotivoIse_DescPP extends Dialog{

	private Context mctx;
	private CTabPesqMotivosIseIva pesqMotivoIse;
	private TextView tvTipoMovDescPP;
	private EButton butCancelar;
	private EButton butOk;
	private String mTipoDesc = "";
	
	private String mTipo;
	private onSelMotivoIseListener mListener;
	public interface onSelMotivoIseListener
	{
		public void onSelMotivoIse(boolean bApply, String MotivoIse);
	}
	
	public void setOnSelMotivoIseListener(onSelMotivoIseListener l)
	{
		this.mListener = l;
	}
	
	public Dlg_MotivoIse_DescPP(Context context, String Tipo) {
		super(context);
		this.mctx = context;
		this.mTipo = Tipo;
	}
	
	/**
	 * Use this instead of show(), and set the listener first, because the lookup may call the
	 * listener at once without showing anything.
	 */
	public void ShowDialog()
	{
		this.setTitle("Motivo de Isenção do Desconto PP");
		
		// Not cancelable, so the dialog can only close through its buttons, each of which reaches
		// the listener.
		setCancelable(false);
		
		this.setContentView(R.layout.dlg_motivoise_descpp);
		
		pesqMotivoIse = (CTabPesqMotivosIseIva) this.findViewById(R.id.pesqMotivoIse);
		pesqMotivoIse._Init(mctx, false);
		
		tvTipoMovDescPP = (TextView) this.findViewById(R.id.tv_TipoMovDescPP);
		
		
		butCancelar = (EButton) this.findViewById(R.id.butCancelar);
		butOk = (EButton) this.findViewById(R.id.butOk);
		
		butCancelar.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				if(mListener != null) mListener.onSelMotivoIse(false, "");
				Dlg_MotivoIse_DescPP.this.dismiss();
			}
		});
		
		butOk.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Ok does not dismiss the dialog itself; a blank code only raises a warning.
				if(pesqMotivoIse._getConteudo().Codigo.trim().length() == 0)
				{
					new Alert(mctx).ShowInfoAlert("Atenção:", "Não pode continuar sem indicar o Motivo de Isenção!", "Ok");
				}
				else
				{
					if(mListener != null) mListener.onSelMotivoIse(true, pesqMotivoIse._getConteudo().Codigo);
				}				
			}
		});
		
		new VerSeMostraMotivo().execute();
	}
	
	private class VerSeMostraMotivo extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Default exemption reason read in the background and handed to the listener when the
		 * dialog is not shown.
		 */
		private String mMotivoDefault = "";		
		
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();            
        }
 
		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			String MotivoDefault = "";
			String TipoClassifica = "";
			
			boolean Mostra = false;
			
			DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try
			{
				
				Cursor cr = dbEmpresa.Database().rawQuery(
						"Select Descricao, MotivoIseIVA, TipoMovClassifica from TabTipoMov Where Codigo=?", 
						new String[]{mTipo});
				
				// Only the first matching row is read; with no row, TipoClassifica stays empty, so
				// the dialog is hidden and the default reason is empty.
				if(cr.moveToNext())
				{
					MotivoDefault = cr.getString(cr.getColumnIndex("MotivoIseIVA"));
					mTipoDesc = cr.getString(cr.getColumnIndex("Descricao"));
					TipoClassifica = cr.getString(cr.getColumnIndex("TipoMovClassifica"));
				}
				cr.close();
				
				// Types classified RC, RG, "@@@" or empty never ask for a reason; any other type
				// asks only when its MotivoIseIVA is blank.
				if(!TipoClassifica.equals("") && !TipoClassifica.equals("@@@") && !TipoClassifica.equals("RC") && !TipoClassifica.equals("RG"))
				{
					if(MotivoDefault.trim().length() == 0)
					{
						Mostra = true;
					}
				}
				
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				Mostra = true;
			}
			finally
			{
				if(dbEmpresa.Database().isOpen()) dbEmpresa.close();
				
				// Set in finally so it is assigned even after an exception.
				mMotivoDefault = MotivoDefault;
			}
						
			return Mostra;
		}
		
		protected void onPostExecute(Boolean Result)
		{
			super.onPostExecute(Result);
			
			// When hidden, the listener gets the default reason at once with bApply true. Any
			// exception above shows the dialog instead.
			if(Result)
			{
				tvTipoMovDescPP.setText(mTipo + " - " + mTipoDesc);
				Dlg_MotivoIse_DescPP.this.show();
			}
			else
			{
				if(mListener != null) mListener.onSelMotivoIse(true, mMotivoDefault);
			}
		}
	}
	
}
