/*
 * Closes a service note for a work order in a single activity. A background load reads the order,
 * its client, the configured warehouse and whether unbilled product rows need a work sheet, then
 * fills the form on the UI thread. The user picks a closing action, adjusts hours and kilometres,
 * and signs. The signature result drives the rest: number the note, optionally build the certified
 * work-sheet fields, write and stamp everything in one transaction, then print as PDF or over
 * Bluetooth, and finally open an email composer and finish. Fields set by the load step are read
 * later by the save step.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmObrasMov_Encerra extends Activity {
	Context m_ctx;

	boolean bigscr;

	EButton m_butCancelar;
	EButton m_butContinuar;

	CTabPesqAcoes m_ctabpesqAcoes;

	Edata m_edatData;
	
	EValor m_evalTotalHoras;
	EValor m_evalTotalKM;

	ETextBox m_txtEmailCliente;
	ETextBox m_txtEmailOutro;
	ETextBox m_txtObservacoes;

	ECheckBox m_chkEmailCliente;
	ECheckBox m_chkEmailOutro;
	ECheckBox m_chkImprimeNota;
	ECheckBox m_chkImprimeFObra;

	ImageButton m_butTotalHorasMais;
	ImageButton m_butTotalHorasMenos;
	ImageButton m_butTotalKMMais;
	ImageButton m_butTotalKMMenos;

	VerticalScrollView vscv;

	/**
	 * Set just before a PDF is handed to an external app, so that onResume opens the email
	 * composer after the user returns.
	 */
	boolean m_encerrando=false;

	/**
	 * Makes onResume ignore the first resume after m_encerrando is set. It is never cleared, so
	 * any later resume with m_encerrando set goes straight to mail.
	 */
	boolean m_send2app=false;
	/**
	 * Sent to the signature screen as its starting value and replaced by the "signature" extra it
	 * returns.
	 */
	String m_assinatura="";
	String m_id="";

	ProgressDialog m_pgDialog;

	EGPS m_gps=null;
	/**
	 * Filled asynchronously by the GPS listener when the chosen action has RegistaGPS==1; it can
	 * still be null when the note is saved.
	 */
	Location m_location=null;

	String m_contribuinte="";
	String m_pais="";

	/**
	 * Assigned only in MyRunnable on the UI thread; Carrega declares a local with the same name
	 * that it fills in the background.
	 */
	CTabClientes m_cliente=null;
	/**
	 * Loaded only when the order read from the database has a ClienteTransp, and otherwise stays
	 * null.
	 */
	CTabClientes m_clientetransp=null;

	/**
	 * Written from the background thread in Carrega and read in onActivityResult, so the load must
	 * have finished before the user can save.
	 */
	CTabArmazens m_ctabarmazem=null;
	ObraServicos m_obra;

	/**
	 * Type, number and year of the generated work sheet, passed to the printers; all three are
	 * empty when no work sheet is generated.
	 */
	String m_Tipo="";
	String m_Numero="";
	String m_Ano="";

	/**
	 * PDF file name kept so that onResume can attach it once the external app returns.
	 */
	String m_pdf_email="";
	String m_numeronota="";

	String m_doc_ns="";
	String m_doc_fo="";

	/**
	 * Packs the order id as "Id" and the serialized order as "obra"; onCreate reads them back
	 * under the same keys.
	 */
	public static Intent GetBaseIntent(Context ctx, String id, ObraServicos obr)
	{
		Intent myIntent = new Intent(ctx, frmObrasMov_Encerra.class );
		Bundle b = new Bundle();
		b.putString("Id",id);
		b.putSerializable("obra",obr);
		myIntent.putExtras(b);
		return myIntent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_encerrando)
		{
			// The first resume after the PDF hand-off only arms m_send2app; mail launches on the
			// next resume.
			if (!m_send2app) { m_send2app=true; return;}
			m_encerrando=false;
			LaunchMail(m_pdf_email,m_numeronota);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		m_ctx=this;

		setTitle("Encerramento de Nota de Servi\u00e7o");

		bigscr=Funcoes.boolean_IsBigDisplay();

		// Chooses the layout resource from MainMod.displaySize (2, 0 or 1). Every layout must
		// define all the view ids looked up below.
		if (MainMod.displaySize==2)
		{
			setContentView(R.layout.frmobras_mov_encerra_peq);
		}
		else if (MainMod.displaySize==0)
		{
			setContentView(R.layout.frmobras_mov_encerra_med);
		}
		else if (MainMod.displaySize==1)
		{
			setContentView(R.layout.frmobras_mov_encerra_gra);
		}

		Bundle extras = getIntent().getExtras();
		// With no extras, m_id stays "" and m_obra stays null.
		if(extras != null)
		{
			m_id=extras.getString("Id");
			m_obra=(ObraServicos) extras.getSerializable("obra");
		}
		
		vscv=(VerticalScrollView) findViewById(R.id.frmobras_mov_encerra_scrollview1);	
		vscv._setScrollableListviews(false);
		
		m_gps=new EGPS(m_ctx);
	
		//######################################################################
		//######BOTOES
		//######################################################################

		m_butTotalHorasMais=(ImageButton) findViewById(R.id.frmobras_mov_encerra_butTotalHorasMais);
		m_butTotalHorasMais.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// VerificaHoras then snaps the new value, so one click can move it by more than
				// one. With minimum 1 and fractions 0.5: 1.2+1=2.2, then 2.2/0.5=4.4, ceil gives
				// 5, and the result is 2.5.
				m_evalTotalHoras._setValor(m_evalTotalHoras._getValor()+1);
				VerificaHoras(m_evalTotalHoras._getValor());
			}});
		
		m_butTotalHorasMenos=(ImageButton) findViewById(R.id.frmobras_mov_encerra_butTotalHorasMenos);
		m_butTotalHorasMenos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				m_evalTotalHoras._setValor(m_evalTotalHoras._getValor()-1);
				// Clamps at zero and skips VerificaHoras, so reaching zero is not pushed back up
				// to the action's minimum. With minimum 1, going from 1.5 to 0.5 does call
				// VerificaHoras and lands on 1.
				if (m_evalTotalHoras._getValor()<=0) 
				{
					m_evalTotalHoras._setValor(0);
					return;
				}
				VerificaHoras(m_evalTotalHoras._getValor());
			}});

		m_butTotalKMMais=(ImageButton) findViewById(R.id.frmobras_mov_encerra_butTotalKMMais);
		m_butTotalKMMais.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				m_evalTotalKM._setValor(m_evalTotalKM._getValor()+1);
			}});

		m_butTotalKMMenos=(ImageButton) findViewById(R.id.frmobras_mov_encerra_butTotalKMMenos);
		m_butTotalKMMenos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Stops at zero instead of clamping afterwards.
				if (m_evalTotalKM._getValor()<=0) return;
				m_evalTotalKM._setValor(m_evalTotalKM._getValor()-1);
			}});

		m_butContinuar=(EButton) findViewById(R.id.frmobras_mov_encerra_butContinuar);
		m_butContinuar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Only validation happens here. The note is actually closed in onActivityResult
				// when the signature screen returns RESULT_OK for FRMASSINATURA.
				if (PodeContinuar())
				{
					Intent myIntent = frmAssinatura.GetBaseIntent(m_ctx,m_assinatura);
					startActivityForResult(myIntent, MainMod.FRMASSINATURA );
				}
			}});

		m_butCancelar=(EButton) findViewById(R.id.frmobras_mov_encerra_butCancelar);
		m_butCancelar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				finish();
			}});

		m_ctabpesqAcoes=(CTabPesqAcoes) findViewById(R.id.frmobras_mov_encerra_ctabPesqAcoes);
		m_ctabpesqAcoes._Init(m_ctx,false);
		// Restricts the action picker to actions flagged ProcEncerra=1.
		m_ctabpesqAcoes._setAdditionalAndSQL(" and ifnull(ProcEncerra,0)=1");
		m_ctabpesqAcoes.setOnClicouListener(new CTabPesqAcoes.onClicouListener(){
			@Override public void onClicou(CTabAcoes tabAcoes) 
			{
				if (tabAcoes.Codigo.trim().length()>0)
				{
					// EnabledControls(true) also enables the KM field; the next check disables it
					// again unless KmRegista==1. PodeContinuar then demands positive kilometres
					// only when the field stays enabled.
					EnabledControls(true);
					
					if (m_ctabpesqAcoes._getConteudo().KmRegista==1)
					{
						m_evalTotalKM.setEnabled(true);
					}
					else
					{
						m_evalTotalKM.setEnabled(false);
					}
					
					if (m_ctabpesqAcoes._getConteudo().RegistaGPS==1)
					{
						// The location arrives asynchronously; saving before it arrives leaves
						// Latitude and Longitude out of the action row.
						m_gps.setOnLocationReadListener(new EGPS.onLocationReadListener(){
							@Override public void onLocationRead(Location location) 
							{
								m_location=location;
							}});
						m_gps.getLocation();
					}
					
					// Passing 0 sets hours to the action's HoraQuantMinima whenever that minimum
					// is zero or more.
					VerificaHoras(0);
				}
				else
				{
					EnabledControls(false);
				}
			}});

		m_edatData=(Edata) findViewById(R.id.frmobras_mov_encerra_edatData);
		m_txtEmailCliente=(ETextBox) findViewById(R.id.frmobras_mov_encerra_txtEmailCliente);
		m_txtEmailOutro=(ETextBox) findViewById(R.id.frmobras_mov_encerra_txtEmailOutro);
		m_txtObservacoes=(ETextBox) findViewById(R.id.frmobras_mov_encerra_txtObservacoes);
		
		m_chkEmailCliente=(ECheckBox) findViewById(R.id.frmobras_mov_encerra_chkEmailCliente);
		m_chkEmailOutro=(ECheckBox) findViewById(R.id.frmobras_mov_encerra_chkEmailOutro);
		m_chkImprimeNota=(ECheckBox) findViewById(R.id.frmobras_mov_encerra_chkImprimeNota);
		m_chkImprimeFObra=(ECheckBox) findViewById(R.id.frmobras_mov_encerra_chkImprimeFObra);
		
		//######################################################################
		//######VALORES
		//######################################################################

		m_evalTotalHoras=(EValor) findViewById(R.id.frmobras_mov_encerra_evalTotalHoras);
		// Hours take the configured quantity decimals. A typed value goes through VerificaHoras,
		// so it gets the minimum and fraction rounding.
		m_evalTotalHoras._setEditOnAlert(true);
		m_evalTotalHoras._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalTotalHoras.setOnValorAlertListener(new EValor.onValorAlertListener(){
			@Override public void onValorAlert(double valor) 
			{
				VerificaHoras(valor);
			}});

		m_evalTotalKM=(EValor) findViewById(R.id.frmobras_mov_encerra_evalTotalKM);
		m_evalTotalKM._setEditOnAlert(true);
		// Kilometres are whole numbers, and a negative typed value is reset to 0.
		m_evalTotalKM._setNumDec(0);
		m_evalTotalKM.setOnValorChangedListener(new EValor.onValorChangedListener(){
			@Override public void onValorChanged(View view) 
			{
				if (m_evalTotalKM._getValor()<0) m_evalTotalKM._setValor(0);}
			});
		
		//############################################################
		
		EnabledControls(false);
		// The form stays disabled and zeroed until an action is picked. Carrega returns at once
		// and fills the rest later.
		Carrega();
	}

	/**
	 * Disabling also zeroes hours and kilometres, so values from a previous action are not saved.
	 * PodeContinuar skips its checks for disabled fields.
	 */
	private void EnabledControls(boolean ena)
	{
		m_evalTotalHoras.setEnabled(ena);
		m_evalTotalKM.setEnabled(ena);
		m_butTotalHorasMais.setEnabled(ena);
		m_butTotalHorasMenos.setEnabled(ena);
		m_butTotalKMMais.setEnabled(ena);
		m_butTotalKMMenos.setEnabled(ena);
		if (!ena)
		{
			m_evalTotalHoras._setValor(0);
			m_evalTotalKM._setValor(0);
		}
	}
	
	/**
	 * Returns with no change when no action is selected. A value at or below HoraQuantMinima
	 * becomes the minimum; above it, the value is rounded up to a whole multiple of HorasFracoes.
	 * Example: minimum 1, fractions 0.25, value 1.1 gives 1.1/0.25=4.4, ceil 5, result 1.25. With
	 * HorasFracoes 0 the value stays as typed.
	 */
	private void VerificaHoras(double valor)
	{
		if (m_ctabpesqAcoes._getConteudo()==null) return;
		if ("".equals(m_ctabpesqAcoes._getConteudo().Codigo)) return;

		if (valor<=m_ctabpesqAcoes._getConteudo().HoraQuantMinima)
		{
			valor=m_ctabpesqAcoes._getConteudo().HoraQuantMinima;
		}
		else
		{
			if (m_ctabpesqAcoes._getConteudo().HorasFracoes!=0)
			{
				// rounds up to the next whole fraction of hours
				double frac=valor/m_ctabpesqAcoes._getConteudo().HorasFracoes;
				frac=(int) Math.ceil(frac);
				valor=m_ctabpesqAcoes._getConteudo().HorasFracoes*frac;
			}
		}

		m_evalTotalHoras._setValor(valor);
	}
	
	/**
	 * Hours and kilometres are checked only when an action is loaded and the field is enabled. The
	 * series check then runs for the configured work-sheet movement type using today's date, not
	 * the picked date.
	 */
	private boolean PodeContinuar()
	{
		if ((m_ctabpesqAcoes._getConteudo()!=null))
		{
			if ((m_evalTotalHoras.isEnabled()) && (m_evalTotalHoras._getValor()<=0))
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","Tem que preencher  o total de horas!","OK").show();
				return false;
			}

			if ((m_evalTotalKM.isEnabled()) && (m_evalTotalKM._getValor()<=0))
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","Tem que preencher  o total de kil\u00f3metros!","OK").show();
				return false;
			}
		}
	
		if (!FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx,MainMod.config_UtilConfGeral.VendedorFObra,Funcoes.string_getCurrentDateAMD(),true).blnRet) return false;
		
		return true;
	}
	
	//#########CARREGA
	private void Carrega() 
	{
		final CTabClientes m_cliente=new CTabClientes();
		final ObraServicos m_obr=new ObraServicos();
		
		ExecutorService pool = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		pool.execute(new Runnable() 
		{
			@Override public void run() 
			{
				boolean gerafo=false;
				final DB_Obras dbobra=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
				String merrors="";
				try
				{
					dbobra.open();

					// This copy of the order is read from the database by m_id. It is separate
					// from the m_obra passed in the intent, which onActivityResult uses.
					m_obr.LoadDBObra_T(m_ctx,m_id);
					m_cliente.LoadDB(m_ctx,m_obr.Cliente);
					gerafo=GeraFolhaObra();

		    		m_ctabarmazem=new CTabArmazens();
		    		m_ctabarmazem.LoadDB(m_ctx,MainMod.config_UtilConfGeral.Armazem);
				}
				catch(Exception ex)
				{
					// Falls back to toString, so every exception yields a non-empty message and
					// MyRunnable takes its error path.
					merrors=(ex.getMessage()!=null) ? ex.getMessage() : ex.toString();
				}
				finally
				{
					dbobra.close();
				}      

				MyRunnable myRunnable;
				myRunnable=new MyRunnable(merrors,m_cliente,m_obr,gerafo);
	
				handler.post(myRunnable);
			}});
		pool.shutdown();
	}	

    /**
     * Carries the results of the background load onto the UI thread, where the fields and views
     * are updated.
     */
    private class MyRunnable implements Runnable {
    	String merrors;
    	CTabClientes mcliente;
		ObraServicos mobr;
		boolean mgerafo;

        public MyRunnable(String merrors, CTabClientes cli,ObraServicos obr, boolean gerafo){
        	this.merrors=merrors;
        	this.mcliente=cli;
        	this.mobr=obr;
        	this.mgerafo=gerafo;
        }
        public void run() 
        {
    		//#####RETOMA MOVIMENTO
			if ((merrors!=null) && (merrors.trim().length()>0))
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o",merrors,"Ok").show();
				m_butContinuar.setEnabled(false);
				return;
			}
			m_cliente=mcliente;
			if (mobr.ClienteTransp.trim().length()>0)
			{
				m_clientetransp=new CTabClientes();
				m_clientetransp.LoadDB(m_ctx,mobr.ClienteTransp);
			}
			
			//#####CHECKBOXES
			
			m_chkImprimeNota.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx,"chkImprimeNota",0)));
			m_chkImprimeFObra.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx,"chkImprimeFObra",0)));
			m_chkEmailCliente.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx,"m_chkEmailCliente",0)));
			m_chkEmailOutro.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx,"m_chkEmailOutro",0)));
			m_txtEmailOutro.setText(SaveSettings.getStringSetting(m_ctx,"m_txtEmailOutro",""));
			m_edatData._setDataNow();
			
			m_contribuinte=mcliente.Contribuinte;
			m_pais=mcliente.Pais;

			m_txtEmailCliente.setText(mcliente.Email);
			mcliente.Email.trim().length();
			
			// Shows the work-sheet print option only when pending product rows exist. It also
			// warns if no movement type is configured for the work sheet.
			if (mgerafo)
			{
				m_chkImprimeFObra.setVisibility(View.VISIBLE);
				
				if (MainMod.config_UtilConfGeral.VendedorFObra.trim().length()==0)
				{
					VibraSounds.Play_Fail(m_ctx);
		    		new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","Esta Nota de Servi\u00e7o tem produtos lan\u00e7ados mas n\u00e3o existe tipo de movimento configurado para gerar Folha de Obra!","Ok").show();
				}
			}
			else
			{
				// Unchecked as well as hidden, so the print steps never request a work sheet that
				// will not exist.
				m_chkImprimeFObra.setChecked(false);
				m_chkImprimeFObra.setVisibility(View.INVISIBLE);
			}
        }
    }

	/**
	 * Returns true when at least one MovObras row of this order has FO=1 and no note number yet;
	 * LIMIT 1 is enough because only existence matters. Errors are printed and count as false.
	 */
	private boolean GeraFolhaObra() 
	{
		boolean gerafo=false;
		final DB_Obras dbobra=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
		try 
		{
			dbobra.open();

        	MainMod.Attach_Empresa(m_ctx,dbobra);

        	Cursor cins=dbobra.Database().rawQuery(" SELECT MovObras.NumRegisto from MovObras "+
				                                   " Left Outer Join Produtos on MovObras.Produto=Produtos.Codigo "+
        			   						  " Where MovObras.id=? and length(ifnull(MovObras.NumNota,''))=0 and MovObras.FO=1 "+
											  " LIMIT 1 ",
											  new String[] {m_id});
        	
        	if (cins!=null) 
			{
				if (cins.moveToFirst()) gerafo=true;
				cins.close();
        	}           	
        	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			dbobra.close();
		}
		
		return gerafo;
	}

	/**
	 * Collects the distinct VAT code, rate and exemption reason of the pending FO rows, ordered by
	 * VAT code. After reading the cursor it pads the list with empty entries up to six, so callers
	 * can read indexes 0 to 5. More than six codes are returned as is, and the caller rejects
	 * them.
	 */
	private ArrayList<DocIva> ResumoIvas(String m_id,String numnota)
	{
		ArrayList<DocIva> listaiva =new ArrayList<DocIva>();
			
		final DB_Obras dbobra=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
		try 
		{
			dbobra.open();
        	MainMod.Attach_Empresa(m_ctx,dbobra);

			Cursor cins=dbobra.Database().rawQuery(" SELECT Distinct Produtos.IvaTabVenda, Produtos.IvaTaxaVenda, TabIva.MotivoIseIva from MovObras " +
					" Left Outer Join Produtos on MovObras.Produto=Produtos.Codigo " +
					" Left Outer Join TabIva on Produtos.IvaTabVenda=TabIva.Codigo " +
					" Where MovObras.id=? and length(ifnull(MovObras.NumNota,''))=0 " +
					" and MovObras.FO=1 Order by Produtos.IvaTabVenda ",
						new String[] {m_id});

		   	if (cins!=null) 
		   	{
		    	while (cins.moveToNext())
		    	{
		    		DocIva iva=new DocIva();
		
		    		iva.Codigo=cins.getString(cins.getColumnIndex("IvaTabVenda"));
		    		iva.Taxa=cins.getDouble(cins.getColumnIndex("IvaTaxaVenda"));
		    		iva.MotivoIse=cins.getString(cins.getColumnIndex("MotivoIseIva"));

		    		listaiva.add(iva);
		    	}
		    	cins.close();
		    	while (listaiva.size()<6) listaiva.add(new DocIva());
		   	}
		}
      	catch (Exception e) 
      	{
      		e.printStackTrace();
      	}
		finally
		{
			dbobra.close();
		}
		return listaiva;
	}
	
	/**
	 * Takes the highest NumNota in MovNotas, or the company's UltNumNota when the notes table is
	 * empty. It drops the first two characters, adds one, pads to six with "0" and prefixes
	 * VendedorUtil. Example: highest "XY000041" gives 41, then 42, then "000042". Stored values
	 * must have a two-character prefix followed by digits, or substring or parseInt throws, and
	 * nothing here catches it.
	 */
	private String getProximoNumeroNota()
	{
		String ProxNumEmpresa="";
		String ProxNumObras="";
		
		//ULTIMO NUM NOTA  EMPRESA
		final DB_Empresa dbempresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		dbempresa.open();
    	Cursor c=dbempresa.Database().rawQuery("Select ifnull(UltNumNota,'') as UltNumNota from ObrasMovSer ",null);
   		if (c!=null)
    	{
			if (c.moveToFirst()) ProxNumEmpresa=c.getString(c.getColumnIndex("UltNumNota"));
    		c.close();
    	}
   		dbempresa.close();
    	
   		//ULTIMO NUM NOTA  OBRAS
    	final DB_Obras dbobra=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
    	dbobra.open();
    	// MAX on this text column compares strings, which ranks numbers correctly only while they
    	// share a prefix and padded length.
    	c=dbobra.Database().rawQuery("Select ifnull(MAX(NumNota),'') as UltNumNota from MovNotas ",null);
       		if (c!=null)
        	{
    			if (c.moveToFirst()) ProxNumObras=c.getString(c.getColumnIndex("UltNumNota"));
        		c.close();
        	}
    	dbobra.close();

		int maxnumnota=0;
		if (ProxNumObras.trim().length()==0) 
			maxnumnota=Integer.parseInt(ProxNumEmpresa.substring(2));
		else
			maxnumnota=Integer.parseInt(ProxNumObras.substring(2));
		maxnumnota++;

		String strnumnota=String.valueOf(maxnumnota).trim();
		strnumnota=Funcoes.string_Zerar(strnumnota,6,"0");

		return MainMod.config_UtilConfGeral.VendedorUtil+strnumnota;
	}

	/**
	 * Returns false when the picked date is earlier than the latest Data in MovNotas. The dates
	 * are compared as strings, so both must use the same year-month-day layout. An empty notes
	 * table allows any date.
	 */
	private boolean VerificaDataEncerramentoFobra()
	{
		String ultimadata="";
		final DB_Obras dbobra=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
		dbobra.open();
    	Cursor c=dbobra.Database().rawQuery("Select ifnull(Data,'') as Data from MovNotas Order By Data DESC LIMIT 1",null);
   		if (c!=null)
    	{
			if (c.moveToFirst()) ultimadata=c.getString(c.getColumnIndex("Data"));
    		c.close();
    	}
    	dbobra.close();
		if (ultimadata.trim().length()>0)
    	{
    	   	if (m_edatData._getDataAMD().compareTo(ultimadata)<0) return false;
    	}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ) 
	{
    	super.onActivityResult( requestCode, resultCode, data);

    	if ((requestCode==MainMod.FRMASSINATURA) && (resultCode==RESULT_OK))
    	{
    //#############################################################################    		
    		m_assinatura=data.getStringExtra("signature");
    		// Defaults to true, so a result without the "vazio" flag counts as a blank signature.
    		Boolean assinaturavazia=data.getBooleanExtra("vazio",true);
    		
    		CTabTipoMov ctm=new CTabTipoMov();
    		String dataemissao=m_edatData._getDataAMD();

    		if (assinaturavazia) 
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","Assinatura est\u00e1 em branco !","Ok").show();
				return;
			}

    		//#######MEMORIZA OPCOES
    		SaveSettings.setIntSetting(m_ctx,"chkImprimeNota",Funcoes.int_BoolToInt(m_chkImprimeNota.isChecked()));
			SaveSettings.setIntSetting(m_ctx,"chkImprimeFObra",Funcoes.int_BoolToInt(m_chkImprimeFObra.isChecked()));
			SaveSettings.setIntSetting(m_ctx,"m_chkEmailCliente",Funcoes.int_BoolToInt(m_chkEmailCliente.isChecked()));
			SaveSettings.setIntSetting(m_ctx,"m_chkEmailOutro",Funcoes.int_BoolToInt(m_chkEmailOutro.isChecked()));
			SaveSettings.setStringSetting(m_ctx,"m_txtEmailOutro",m_txtEmailOutro.getText().toString());
		
			// Numbered before any validation; nothing is reserved, because the number only becomes
			// taken once MovNotas is inserted.
			String notanumero=getProximoNumeroNota();

			ContentValues cv;
			String atassinat;
			String anodoc;

			// Checked again at save time rather than reusing the result from Carrega, so rows
			// changed since then are counted.
			boolean gerafo=GeraFolhaObra();

			if (gerafo)
			{
		   		if (!VerificaDataEncerramentoFobra())
		   		{
	    			VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","N\u00e3o pode encerrar a nota com data anterior \u00e0 \u00faltima nota encerrada!","Ok").show();
					return;
		   		}
				
				final DB_Empresa dbempresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				dbempresa.open();
				
		//#################################################################################		
				String tipodoc=MainMod.config_UtilConfGeral.VendedorFObra;
				ctm= new CTabTipoMov();
				// Loads the work-sheet movement type valid on the emission date, including its
				// next number and last hash, which the ATCUD and the new hash build on.
				ctm.LoadDBForMov(dbempresa,tipodoc,dataemissao);
					
				GregorianCalendar GregCalData = new GregorianCalendar();
				
				String m_atcud=FuncoesWEuroGest.GetATCUD(dbempresa,ctm.Codigo,ctm.Mov_ProxNumero,dataemissao);

				dbempresa.close();
				
				String m_atassinat="";
	        	try
	        	{
	        		// The hash is chained from the type's previous hash, with both totals passed
	        		// as zero. If it fails, the close aborts before anything is written.
	        		m_atassinat=FuncoesWEuroGest.GeraHash(m_ctx,ctm.TipoMovClassifica,ctm.Codigo, ctm.Mov_ProxNumero, dataemissao, GregCalData, 0d, 0d, ctm.Mov_UltHash);
	        	}
	   	        catch (Exception ex)
	   	        {
	   	        	VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","N\u00e3o foi poss\u00edvel gerar assinatura AT!","Ok").show();
					return;
	   	        }				
				atassinat=m_atassinat;

				anodoc=dataemissao.substring(0,4);
				final String atcud=m_atcud;

				final String notacertificacao=FuncoesWEuroGest.GeraNotaCert(ctm, m_atassinat,"","");
				final String numdocat=FuncoesWEuroGest.GetNumDocAT(ctm.TipoMovClassifica, ctm.Codigo, ctm.Mov_ProxNumero,anodoc);

				final String TipoMovClassifica=ctm.TipoMovClassifica;
				final String Contrib=m_contribuinte;
				final String Pais=m_pais;
				
				// Assumes the date takes the first ten characters and hour:minute sits at
				// positions 11 to 15, so start and end of transport both get this one moment.
				String strdataehora=Funcoes.string_getCurrentDateTime();
				final String data_sys=strdataehora;
				final String datamov=strdataehora.substring(0,10);
				final String hora=strdataehora.substring(11,11+5);
		//#################################################################################		
				String destmorada="";
				String destCodPost="";
				String destLocal="";
				String destPais="";

				// The test uses the intent's m_obra, while m_clientetransp was loaded from the
				// database copy, so both copies must agree on ClienteTransp.
				if (m_obra.ClienteTransp.trim().length()>0)
				{
					destmorada=m_clientetransp.Morada;
					destCodPost=m_clientetransp.CodPost;
					destLocal=m_clientetransp.Local;
					destPais=m_clientetransp.Pais;
				}
				else
				{
					destmorada=m_cliente.Morada;
					destCodPost=m_cliente.CodPost;
					destLocal=m_cliente.Local;
					destPais=m_cliente.Pais;
				}

				// After the padding in ResumoIvas, any size other than six here means more than
				// six codes.
				ArrayList<DocIva> listaiva=ResumoIvas(m_id,notanumero);
		    	if (listaiva.size()>6) 
		    	{
	    			VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","N\u00e3o pode encerrar porque tem mais de 6 codigos de iva na folha de obra!","Ok").show();
					return;
		    	}
		    	
		    	cv = new ContentValues();
				
				// Loading address fields come from the warehouse read in Carrega.
				cv.put("Carga_Armazem", m_ctabarmazem.Codigo);
				cv.put("Carga_CodPostal", m_ctabarmazem.Carga_CodPostal);
				cv.put("Carga_Policia", m_ctabarmazem.Carga_Policia);
				cv.put("Carga_Morada", m_ctabarmazem.Carga_Morada);
				cv.put("Carga_Localidade", m_ctabarmazem.Carga_Localidade);
				cv.put("Carga_Pais", m_ctabarmazem.Carga_Pais);
				
				cv.put("Data_Inicio",datamov);
				cv.put("Hora_Inicio",hora);
				
				cv.put("Descarga_CodPostal",destCodPost);
				cv.put("Descarga_Morada",destmorada);
				cv.put("Descarga_Localidade",destLocal);
				cv.put("Descarga_Pais",destPais);
				
				cv.put("Data_Fim",datamov);
				cv.put("Hora_Fim",hora);
				
				cv.put("TipoMovClassifica", TipoMovClassifica);
				cv.put("Contribuinte", Contrib);
				cv.put("Pais", Pais);
				
				cv.put("TabIva1", listaiva.get(0).Codigo);
				cv.put("TabIva2", listaiva.get(1).Codigo);
				cv.put("TabIva3", listaiva.get(2).Codigo);
				cv.put("TabIva4", listaiva.get(3).Codigo);
				cv.put("TabIva5", listaiva.get(4).Codigo);
				cv.put("TabIva6", listaiva.get(5).Codigo);

				cv.put("TaxIva1", listaiva.get(0).Taxa);
				cv.put("TaxIva2", listaiva.get(1).Taxa);
				cv.put("TaxIva3", listaiva.get(2).Taxa);
				cv.put("TaxIva4", listaiva.get(3).Taxa);
				cv.put("TaxIva5", listaiva.get(4).Taxa);
				cv.put("TaxIva6", listaiva.get(5).Taxa);
				
				cv.put("TabIva1MotivoIse", listaiva.get(0).MotivoIse);
				cv.put("TabIva2MotivoIse", listaiva.get(1).MotivoIse);
				cv.put("TabIva3MotivoIse", listaiva.get(2).MotivoIse);
				cv.put("TabIva4MotivoIse", listaiva.get(3).MotivoIse);
				cv.put("TabIva5MotivoIse", listaiva.get(4).MotivoIse);
				cv.put("TabIva6MotivoIse", listaiva.get(5).MotivoIse);

				// Amounts, discounts and VAT values are all zero, matching the zero TotalDoc and
				// the zero totals given to the hash.
				cv.put("Valor1",0);
				cv.put("Valor2",0);
				cv.put("Valor3",0);
				cv.put("Valor4",0);
				cv.put("Valor5",0);
				cv.put("Valor6",0);
				
				cv.put("Desconto1",0);
				cv.put("Desconto2",0);
				cv.put("Desconto3",0);
				cv.put("Desconto4",0);
				cv.put("Desconto5",0);
				cv.put("Desconto6",0);
				
				cv.put("ValIva1",0);
				cv.put("ValIva2",0);
				cv.put("ValIva3",0);
				cv.put("ValIva4",0);
				cv.put("ValIva5",0);
				cv.put("ValIva6",0);

				// Data and Ano come from the picked date, while Data_Inicio, Data_Fim and DataSys
				// use the system clock.
				cv.put("NumNota",notanumero);
				cv.put("Tipo",ctm.Codigo);
				cv.put("Numero",ctm.Mov_ProxNumero);
				cv.put("Data",m_edatData._getDataAMD());
				cv.put("Ano",m_edatData._getDataAMD().substring(0,4));
				cv.put("TotalDoc",0);
				cv.put("Cliente", m_obra.Cliente);
				cv.put("NotaCertificacao", notacertificacao);
				cv.put("Hash", atassinat);
				cv.put("ATCUD",atcud);
				cv.put("NumDocAT",numdocat);
				cv.put("NumObra",m_id);
				cv.put("Assinatura",m_assinatura);
				cv.put("Observacoes",m_txtObservacoes.getText().toString());
				cv.put("Armazem",MainMod.config_UtilConfGeral.Armazem);
				cv.put("DataSys",data_sys);
				cv.put("MaquinaObra",m_obra.Maquina);
			}
			else
			{
				// Without a work sheet the note gets no Tipo, Numero, Hash or ATCUD. Here ctm
				// stays an empty CTabTipoMov, anodoc is "" and atassinat is null, and these are
				// still passed to ActualizaUltMov below.
				cv = new ContentValues();
				cv.put("NumNota",notanumero);
				cv.put("Data",m_edatData._getDataAMD());
				cv.put("Ano",m_edatData._getDataAMD().substring(0,4));
				cv.put("TotalDoc",0);
				cv.put("NumObra",m_id);
				cv.put("Assinatura",m_assinatura);
				cv.put("Observacoes",m_txtObservacoes.getText().toString());
				cv.put("DataSys",Funcoes.string_getCurrentDateTime());
				cv.put("TipoMovClassifica", "");
				cv.put("Contribuinte", m_contribuinte);
				cv.put("Pais", m_pais);
				cv.put("Armazem", MainMod.config_UtilConfGeral.Armazem);
				cv.put("MaquinaObra",m_obra.Maquina);

				cv.put("Valor1", 0);
				cv.put("Valor2", 0);
				cv.put("Valor3", 0);
				cv.put("Valor4", 0);
				cv.put("Valor5", 0);
				cv.put("Valor6", 0);
				
				cv.put("Desconto1", 0);
				cv.put("Desconto2", 0);
				cv.put("Desconto3", 0);
				cv.put("Desconto4", 0);
				cv.put("Desconto5", 0);
				cv.put("Desconto6", 0);
				
				cv.put("ValIva1", 0);
				cv.put("ValIva2", 0);
				cv.put("ValIva3", 0);
				cv.put("ValIva4", 0);
				cv.put("ValIva5", 0);
				cv.put("ValIva6", 0);

				anodoc="";
				atassinat=null;
			}
			
			//Inserir Em mov acoes
			ContentValues cv2 = null;
			// The action row is written only when a picked action has a non-blank code.
			if ((m_ctabpesqAcoes._getConteudo()!=null) && (m_ctabpesqAcoes._getConteudo().Codigo.trim().length()>0))
			{
				cv2 = new ContentValues();
				cv2.put("id",m_id);
				cv2.put("Acao",m_ctabpesqAcoes._getConteudo().Codigo);
				cv2.put("Data",dataemissao);
				cv2.put("HoraIni","");
				cv2.put("HoraFim","");
				cv2.put("KMIni",0);
				cv2.put("KMFim",0);
				cv2.put("KMTotal",m_evalTotalKM._getValor());
				cv2.put("HorasTotal",m_evalTotalHoras._getValor());
				// With GPS required but no fix yet, the coordinates are left out; actions without
				// GPS get explicit zeros.
				if (m_ctabpesqAcoes._getConteudo().RegistaGPS == 1)
			      {
			        if (m_location != null)
			        {
			          cv2.put("Latitude", Double.valueOf(m_location.getLatitude()));
			          cv2.put("Longitude", Double.valueOf(m_location.getLongitude()));
			  		}
			    }
				else
				{
					cv2.put("Latitude", 0);
			        cv2.put("Longitude", 0);
				}
				cv2.put("Completo",1);
				cv2.put("DataSys",Funcoes.string_getCurrentDateTime());
			}

			boolean sucesso=true;
			final DB_Obras dbobra=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
			try 
			{
				dbobra.open();
				// The action insert, note insert and the four NumNota stamps commit together.
				// insertOrThrow sends any failure to the catch, where the transaction ends without
				// success and everything rolls back.
				dbobra.Database().beginTransaction();
				if (cv2 != null)
				{
					if (m_ctabpesqAcoes._getConteudo().Codigo.trim().length()>0)
					{
						dbobra.Database().insertOrThrow("MovAcoes","",cv2);
					}
				}
				dbobra.Database().insertOrThrow("MovNotas","",cv);				

				// Only rows with no note yet are stamped, so rows closed by earlier notes keep
				// their numbers.
				String sql="Update MovObras Set NumNota=? WHERE id=? and length(ifnull(NumNota,''))=0 ";
				dbobra.Database().execSQL(sql,new String[]{notanumero,m_id});
				
				sql="Update MovAcoes Set NumNota=? WHERE id=? and length(ifnull(NumNota,''))=0 ";
				dbobra.Database().execSQL(sql,new String[]{notanumero,m_id});
				
				sql="Update MovObrasFotos Set NumNota=? WHERE id=? and length(ifnull(NumNota,''))=0 ";
				dbobra.Database().execSQL(sql,new String[]{notanumero,m_id});

				sql="Update TabMaquinas Set NumNota=? WHERE NumObra=? and length(ifnull(NumNota,''))=0 ";
				dbobra.Database().execSQL(sql,new String[]{notanumero,m_id});

				dbobra.Database().setTransactionSuccessful();
				dbobra.Database().endTransaction();
				dbobra.close();

				final DB_Empresa dbempresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				dbempresa.open();

				// Runs after the commit, outside the transaction. If it throws, the notes stay
				// committed but the failure alert shows and printing is skipped.
				CTabTipoMov.ActualizaUltMov(dbempresa,ctm.Codigo, anodoc, atassinat, dataemissao,ctm.Mov_ProxNumero);

		    	dbempresa.close();
			}
			catch (Exception ex)
			{
				sucesso=false;
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o","N\u00e3o foi poss\u00edvel encerrar a nota de servi\u00e7o!\n\n"+ex.getMessage(),"Ok").show();
				// Ending without setTransactionSuccessful rolls back whatever this attempt wrote.
				if (dbobra.Database().isOpen() && dbobra.Database().inTransaction()) dbobra.Database().endTransaction();
			}
			finally 
			{
				// The success path already closed the database, hence the isOpen check.
				if (dbobra.Database().isOpen()) dbobra.close();
			}
			
			if (!sucesso) return;
			
			if (gerafo)
			{
				final String vmtipo=ctm.Codigo;
				final String vmnumero=ctm.Mov_ProxNumero;
				final String vmano=m_edatData._getDataAMD().substring(0,4);
		    	
		    	m_Tipo=vmtipo;
		    	m_Numero=vmnumero;
		    	m_Ano=vmano;
			}
			else
			{
				m_Tipo="";
		    	m_Ano="";
		    	m_Numero="";
			}
		    
			final String NumeroNota=notanumero;
			m_numeronota=NumeroNota;
			// This one dialog is passed to every printer, and each completion callback dismisses
			// it.
			m_pgDialog=ProgressDialog.show(m_ctx,"Imprimindo!","Aguarde por Favor!",true);

			ImprimePDF pdf=new ImprimePDF(m_ctx,m_pgDialog);
			pdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener(){
				@Override public void onImprimiu(String erro, String filename) 
				{
					if (m_pgDialog!=null) m_pgDialog.dismiss();
					if (erro.trim().length()>0) 
					{
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o",erro,"OK").show();
						return;
					}
		    		// Kept in the field because the PDF path may finish the mail step later, in
		    		// onResume.
		    		m_pdf_email=filename;
					// In PDF-document printer mode, any checked print option sends one combined
					// PDF to an external app and defers mail. With nothing checked, mail opens at
					// once. Other printer models take the Bluetooth chain: note, then work sheet,
					// then mail.
					if(MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument)
					{
						if ((m_chkImprimeNota.isChecked()) || (m_chkImprimeFObra.isChecked()))
						{
							Finaliza_Encerramento_ImpNota_e_Fobra(m_id,NumeroNota,m_Tipo,m_Numero,m_Ano);
						}
						else
						{
							LaunchMail(filename,NumeroNota);
						}
						
						return;
					}
					else
					{
					 	FinalizaEncerramento_ImpNota(m_id,NumeroNota,m_Tipo,m_Numero,m_Ano,filename);
					}
				}});

			pdf.ImprimeNotaServico(m_id, NumeroNota);
//#############################################################################    		
    	} 
	}

	/**
	 * Builds one PDF holding the note and/or the work sheet according to the two check boxes.
	 * m_encerrando is set before the hand-off, so returning to this screen triggers the mail step.
	 */
	private void Finaliza_Encerramento_ImpNota_e_Fobra(String numobra,String numnota,String docnstipo,String docnsnumero,String docnsano) 
	{
		ImprimePDF pdf=new ImprimePDF(m_ctx,m_pgDialog);
		pdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener(){
			@Override public void onImprimiu(String erro, String pdfFile) 
			{
				if (m_pgDialog!=null) m_pgDialog.dismiss();
				if (erro.trim().length()>0) 
				{
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o",erro,"OK").show();
					return;
				}
				
				m_encerrando=true;
				Funcoes.void_SendPDF2App((Activity)m_ctx,"com.happy2print.premium",pdfFile);
			}});

	 	pdf.Imprime_NS_e_FObra(numobra, numnota, docnstipo, docnsnumero, docnsano, 1, m_chkImprimeNota.isChecked(), m_chkImprimeFObra.isChecked());
	}
	
	/**
	 * Prints the work sheet over Bluetooth when its box is checked, then opens mail. The
	 * parameters shadow the fields of the same names. If Bluetooth is off, it shows the notice and
	 * stops, so mail never opens and the screen stays open.
	 */
	private void FinalizaEncerramento_ImpFobra(String m_Tipo, String m_Numero, String m_Ano,String NumObra,final String NumeroNota,final String nota_pdf_filename)
	{
		if (m_chkImprimeFObra.isChecked())
		{
			if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx))
			{
				ImprimeDocs impdoc=new ImprimeDocs(m_ctx,m_pgDialog);
				impdoc.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener(){
					@Override public void onImprimiu(String erro) 
					{
						if (m_pgDialog!=null) m_pgDialog.dismiss();
						if (erro.trim().length()>0) 
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o",erro,"OK").show();
							return;
						}
						else
						{
							LaunchMail(nota_pdf_filename,NumeroNota);
						}
					}});
				impdoc.ImprimeFolhaObra(m_Tipo,m_Numero,m_Ano,1);
			}
			else
			{
				Funcoes.TostaBluetooth(m_ctx,m_pgDialog);
				return;
			}
		}
		else
		{
			LaunchMail(nota_pdf_filename,NumeroNota);
		}
	}

	/**
	 * First step of the Bluetooth chain: print the note if checked, and on success continue to the
	 * work sheet. A print error stops the chain, but the note is already saved by then.
	 */
	private void FinalizaEncerramento_ImpNota(final String NumObra, final String NumeroNota, String m_Tipo, String m_Numero, final String m_Ano, final String nota_pdf_filename)
	{
		if (m_chkImprimeNota.isChecked())
		{
			if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx))
			{
				ImprimeDocs impdoc=new ImprimeDocs(m_ctx,m_pgDialog);
				impdoc.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener(){
					@Override public void onImprimiu(String erro) 
					{
						if (m_pgDialog!=null) m_pgDialog.dismiss();
						if (erro.trim().length()>0) 
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o",erro,"OK").show();
							return;
						}
						else
						{
							FinalizaEncerramento_ImpFobra(m_Tipo, m_Numero, m_Ano,NumObra,NumeroNota,nota_pdf_filename);
						}
					}});
				impdoc.ImprimeNotaServico(NumObra,NumeroNota,1);
			}
			else
			{
				Funcoes.TostaBluetooth(m_ctx,m_pgDialog);
				return;
			}
		}
		else
		{
			FinalizaEncerramento_ImpFobra(m_Tipo, m_Numero, m_Ano,NumObra,NumeroNota,nota_pdf_filename);
		}
	}

	/**
	 * Adds each address whose box is checked and whose text is not blank. With no recipients no
	 * composer opens, but the activity still returns RESULT_OK and finishes.
	 */
	private void LaunchMail(String nota_pdf,String NumeroNota)
	{
		ArrayList<String> m_Email=new ArrayList<String>();
		
		if ((m_chkEmailCliente.isChecked()) && (m_txtEmailCliente.getText().toString().trim().length()>0)) 
			m_Email.add(m_txtEmailCliente.getText().toString());

		if ((m_chkEmailOutro.isChecked()) && (m_txtEmailOutro.getText().toString().trim().length()>0)) 
			m_Email.add(m_txtEmailOutro.getText().toString());
		
		if (m_Email.size()>0)
		{
			// Below Android R the attachment path is under the external storage root. From R on it
			// is built from DIRECTORY_DOWNLOADS, which is only the folder name, so the path is
			// relative.
			if (android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.R) 
			{
				MainMod.ComposeEmail((Activity)m_ctx,
						 Funcoes.stringarray_ArrayList2Array(m_Email), null, null, 
						 MainMod.Email_Textos(1,NumeroNota),
						 MainMod.Email_Textos(2,NumeroNota),
						 MainMod.getUriArrayList_From_StringFilenameArray(m_ctx,Environment.getExternalStorageDirectory()+"/AWVendedor",
								 				new String[]{	nota_pdf}));
			}
			else
			{
				MainMod.ComposeEmail((Activity)m_ctx,
						 Funcoes.stringarray_ArrayList2Array(m_Email), null, null, 
						 MainMod.Email_Textos(1,NumeroNota),
						 MainMod.Email_Textos(2,NumeroNota),
						 MainMod.getUriArrayList_From_StringFilenameArray(m_ctx,Environment.DIRECTORY_DOWNLOADS+"/AWVendedor",
								 				new String[]{	nota_pdf}));
			}
		}
		
		setResult(RESULT_OK);
		finish();
	}
	
}
