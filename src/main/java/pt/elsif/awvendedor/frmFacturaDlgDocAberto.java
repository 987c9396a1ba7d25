/*
 * Shows a dialog that lists the current seller's open client stock-movement documents that have
 * not yet been sent to the server, with one row for each distinct type, client, user and year.
 * When the user confirms a selected row, the dialog closes and a background task looks up the date
 * of one matching open movement. That task then passes the client, type and date to the registered
 * select listener on the UI thread. The listener must be set before the task finishes, or no
 * callback happens.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class frmFacturaDlgDocAberto extends Dialog
{
	private ListViewManager m_lvwDocsAbertos;
	
	private Context mctx;
	

	/**
	 * Holds the last non-empty date the lookup found; it starts empty, so the listener receives ""
	 * until a date is found.
	 */
	private String mdata="";
	
	private boolean bigscr=false;
	
	public frmFacturaDlgDocAberto(Context ctx,String titulo)
	{
		super(ctx);
		mctx=ctx;
		// Picks the larger text and row sizes set further down.
		bigscr=Funcoes.boolean_IsBigDisplay();
		
		this.setTitle("Documentos em Aberto");
		   TextView textView = (TextView) this.findViewById(android.R.id.title);
		   if (textView!=null)
		   {
			   textView.setGravity(Gravity.CENTER);
			   textView.setTextSize(20);
		   }
		
		this.setContentView(R.layout.frmfacturacli0_verdocabertos);

		Funcoes.void_SizeDialog_Perc(ctx, this,0.6f,0.95f);

		m_lvwDocsAbertos=(ListViewManager)this.findViewById(R.id.frmfacturacli0_verdocabertos_lvwLista);  

		EButton butSelecionar=(EButton)this.findViewById(R.id.frmfacturacli0_verdocabertos_butSelecionar);
		butSelecionar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A negative index means no row is selected; the user gets a fail sound and an
				// alert, and the dialog stays open.
				if (m_lvwDocsAbertos._getSelectedRecordIndex() < 0)
				{
					VibraSounds.Play_Fail(mctx);

					new Alert(mctx).ShowInfoAlert("Atenção", "Não selecionou nenhum documento!","OK");
					return;
				}
				
				frmFacturaDlgDocAberto.this.dismiss();
				
				// Columns are read by the aliases in mSQL, so these names must match those
				// aliases.
				String m_tipo=m_lvwDocsAbertos._getStringColumnValue("Tipo");
				String m_terceiro=m_lvwDocsAbertos._getStringColumnValue("Terceiro");
				String m_ano=m_lvwDocsAbertos._getStringColumnValue("Ano");
				
				new GetDataLancamentoDocAberto(m_tipo,m_ano,m_terceiro).execute();
			}
		});
		butSelecionar._setAutoResizeImgs(false);
		EButton butCancelar=(EButton)this.findViewById(R.id.frmfacturacli0_verdocabertos_butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				frmFacturaDlgDocAberto.this.dismiss();
			}
		});
		butCancelar._setAutoResizeImgs(false);
		
		// The header height is fixed; only text size and row height depend on screen size.
		m_lvwDocsAbertos._setCabHeight(50);
		if (bigscr)
		{
			m_lvwDocsAbertos._setTextSize(20);
			m_lvwDocsAbertos._setRowHeight(50);
		}
		else
		{
			m_lvwDocsAbertos._setTextSize(15);
			m_lvwDocsAbertos._setRowHeight(40);
		}
		//Add columns
		ListViewColumn colTipo=new ListViewColumn("Tipo","Tipo",150,0,0,"",0);
		m_lvwDocsAbertos._addColumn(colTipo);

		ListViewColumn colTipoDesc=new ListViewColumn("TipoDesc","Tipo Descrição",250,0,0,"",0);
		m_lvwDocsAbertos._addColumn(colTipoDesc);
		
		ListViewColumn colTotal=new ListViewColumn("Ano","Ano",130,0,0,"",0);
		m_lvwDocsAbertos._addColumn(colTotal);
		
		
		ListViewColumn colTerceiro=new ListViewColumn("Terceiro","Cliente",150,0,0,"",0);
		m_lvwDocsAbertos._addColumn(colTerceiro);
		
		ListViewColumn colTerceiroDesc=new ListViewColumn("CliNome","Cliente Descrição",250,0,0,"",0);
		m_lvwDocsAbertos._addColumn(colTerceiroDesc);


		m_lvwDocsAbertos._setPermanentSelector(true);
		m_lvwDocsAbertos._setSorted(false);
		m_lvwDocsAbertos._setCheckBoxes(false);
		m_lvwDocsAbertos._setFieldForRecordID("Tipo");
		m_lvwDocsAbertos._setSortkey("Terceiro");
		
		// DISTINCT collapses movement lines into one row per type, client, user and year; Ano is
		// the first four characters of Data, so a date written year first yields just its year.
		String mSQL="select distinct MovProduto.Tipo as Tipo,";
        mSQL+="TabTipoMov.Descricao as TipoDesc,";
        mSQL+="MovProduto.Terceiro as Terceiro ,";
        mSQL+="MovProduto.Utilizador as Utilizador,";
        mSQL+="substr(MovProduto.Data,1,4) as Ano,";
        mSQL+="Clientes.Descricao as CliNome ";
        mSQL+="from MovProduto ";
        // Left outer joins keep a movement even when its client or type has no matching row,
        // leaving that description null.
        mSQL+="left outer join Clientes on Clientes.Codigo=MovProduto.Terceiro ";
        mSQL+="left outer join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo ";
        // Keeps only open (Fechado='N') client movements (CliFor='C') that were never registered
        // on the server (RegistoServer null or 0) and belong to the user bound to the single ?
        // below.
        mSQL+="where MovProduto.Fechado='N' ";
        mSQL+="and MovProduto.Utilizador=? ";
        mSQL+="and MovProduto.CliFor='C' ";
        mSQL+="and IFNull(MovProduto.RegistoServer,0)=0 ";
        mSQL+=" order by MovProduto.Terceiro";
        
        
		m_lvwDocsAbertos._setSQLStatement(mSQL);
		m_lvwDocsAbertos._setSQLWherePars(new String[] {MainMod.config_ExportVendedores.UtilAssoc});
		m_lvwDocsAbertos._setDbName(MainMod.DB_EmpresaName);
		m_lvwDocsAbertos._Load();

    }

	
	private onSelectListener mListener;

	public interface onSelectListener
	{
		/**
		 * Arguments arrive in the order client, type, date.
		 */
		public void onSelect(String Terceiro,String Tipo,String Data);
	}

	public void SetOnSelectListener(onSelectListener Listener)
	{
		mListener=Listener;

	}
	
	
	  /**
	   * Runs the date lookup off the UI thread and delivers the result through onPostExecute.
	   */
	  private class GetDataLancamentoDocAberto extends AsyncTask<Void, Void, String>
	  {
		  String m_tipo;
		  String m_ano;
		  String m_terceiro;

		  
		  public GetDataLancamentoDocAberto(String Tipo,String Ano,String Terceiro)
		  {
			  m_tipo=Tipo;
			  m_ano=Ano;
			  m_terceiro=Terceiro;
		  }
		  
	    @Override
	    protected String doInBackground(Void... params)
	    {
	      // Stays empty when no row matches or the query throws.
	      String mData="";
		   
	      //Open empresa database
		  DB_Empresa dbEmpresa=new DB_Empresa(mctx,MainMod.DB_EmpresaName);

		  try
	      {
			dbEmpresa.open();
        	
        	ArrayList<String> parms=new ArrayList<String>();
        	parms.add(m_tipo);
        	parms.add(m_ano);
        	parms.add(m_terceiro);
        	parms.add(MainMod.config_ExportVendedores.UtilAssoc);
        	
        	
        	
        	// The bound values follow the order of the ? marks: type, year, client, then user;
        	// Limit 1 returns a single matching movement with a non-empty date.
        	Cursor cur=dbEmpresa.Database().rawQuery("Select Data from MovProduto Where Tipo=? and Ano=? and Terceiro=? and CliFor='C' and Fechado='N' and Utilizador=? and IFNull(RegistoServer,0)=0 and Length(Data)>0 Limit 1",Funcoes.stringarray_ArrayList2Array(parms));
        	if (cur!=null)
        	{
        		if (cur.moveToFirst())
        		{
        			mData=FuncoesDB.cs(cur,"Data");
        		}
        		cur.close();
        	}
	      }
	      catch (Exception ex)
	      {
	    	  // Any failure leaves mData empty, and the finally block still runs.
	    	  ;
	      }
		  finally
	      {
		    //Close Database
		    if (dbEmpresa.Database().isOpen()) dbEmpresa.close();
	      }
	     return mData;
	    }
	  
	    @Override
	    protected void onPostExecute(String Data)
	    {
	      super.onPostExecute(Data);
	      
	      // An empty result keeps the previous mdata, so the listener gets the last date found or
	      // "".
	      if (Data.trim().length()>0) {mdata=Data;}
	      //Callback
	      if (mListener!=null) {mListener.onSelect(m_terceiro,m_tipo,mdata);}
	    }
	  }
	  
	  
}
