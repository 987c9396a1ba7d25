/*
 * Shows a report preview for a date range and optional group, family and sub-family filters, and
 * lets the user print the same report. Callers build the launch Intent with GetBaseIntent, and
 * onCreate reads those extras back, fills the header labels, sets up a five-column list and starts
 * a CPrestacaoContas computation. When that computation reports success, LoadPrestacaoContas
 * writes its results into the list as consecutive sections (movement-type totals, client counts,
 * VAT table, payment methods, per-product totals) and closes the wait dialog. Printing passes the
 * same five filter values either to a PDF generator or to a Bluetooth printer, chosen by the
 * configured printer model.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaPrestacaoContasPreview extends Activity {
	/**
	 * Set inside the condition in onCreate, so it records whether the large-display layout was
	 * chosen.
	 */
	private boolean bigscr=false;

    
	/**
	 * Filters default to empty. For group, family and sub-family, empty means no filter, and
	 * onCreate then shows the "all" label instead of looking the code up.
	 */
	String m_grupo="";
	String m_fam="";
	String m_subfam="";	
	String m_dataini="";
	String m_datafim="";	
	
	Context m_ctx;
	/**
	 * Shared wait dialog. onCreate shows one while the report is computed, and the print button
	 * replaces the reference with a new dialog that the print listeners dismiss.
	 */
	ProgressDialog dlg;
	ListViewManager m_lvwTabela;
	EButton butCancelar;
	EButton butImprimir;
	
	
	TextView m_txtDataIni;
	TextView m_txtDataFim;	
	TextView m_txtGrupo;
	TextView m_txtFamilia;	
	TextView m_txtSubfamilia;	
	
	/**
	 * Holds the computed report. LoadPrestacaoContas reads its collections only after the finished
	 * listener reports success.
	 */
	CPrestacaoContas m_cpc;
	
	
	/**
	 * The bundle keys written here are the exact keys onCreate checks for. A renamed key would
	 * silently leave that filter at its empty default.
	 */
	public static Intent GetBaseIntent(Context ctx, String p_DataIni, String p_DataFim, String p_Grupo, String p_Fam, String p_SubFam) {
		Intent iNewActivity = new Intent(ctx, frmImpMapaPrestacaoContasPreview.class);
		Bundle b = new Bundle();				
		
		b.putString("dataini", p_DataIni);			
		b.putString("datafim", p_DataFim);					
		b.putString("grupo", p_Grupo);
		b.putString("fam", p_Fam);
		b.putString("subfam", p_SubFam);		
		
		
		iNewActivity.putExtras(b);
		
		return iNewActivity;		
	}	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		
		this.setTitle("Prestação de Contas");
		
		if ((bigscr=Funcoes.boolean_IsBigDisplay())) {
			setContentView(R.layout.frm_imp_mapaprestacaocontas_preview_tab);		
		}
		else {
			setContentView(R.layout.frm_imp_mapaprestacaocontas_preview);			
		}

		// Each value is copied only when its key is present, so an Intent built without
		// GetBaseIntent still starts with empty filters.
		Bundle bParams = getIntent().getExtras();			
		if (bParams!=null) {
			if (bParams.containsKey("grupo")) {
				m_grupo = bParams.getString("grupo");
			}
			if (bParams.containsKey("fam")) {
				m_fam = bParams.getString("fam");
			}
			if (bParams.containsKey("subfam")) {
				m_subfam = bParams.getString("subfam");
			}			
			if (bParams.containsKey("dataini")) {
				m_dataini = bParams.getString("dataini");
			}
			if (bParams.containsKey("datafim")) {
				m_datafim = bParams.getString("datafim");
			}				
		}
		
		dlg = new ProgressDialog(m_ctx);						 		
		dlg.setMessage("Aguarde por Favor!");				

		// This dialog stays up while the report is computed. It is dismissed at the end of
		// LoadPrestacaoContas, or by the finished listener when the computation fails.
		dlg.show();
		
		m_txtDataIni = (TextView)findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtDataIni);
		// The raw date strings are kept in the fields for the computation and printing, and only
		// their formatted form is displayed.
		m_txtDataIni.setText(Funcoes.string_gData(m_dataini));
		
		m_txtDataFim = (TextView)findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtDataFim);
		m_txtDataFim.setText(Funcoes.string_gData(m_datafim));

		m_txtGrupo = (TextView)findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtGrupo);
		CTabDefault td;
		// A non-empty code is looked up in TabGrupoCli and shown as code plus description. When
		// the lookup returns false, the label keeps the text the layout gives it.
		if (m_grupo.trim().length()>0) {
			td = new CTabDefault();
			if (td._LoadDB(m_ctx,"TabGrupoCli",m_grupo)) {
				m_txtGrupo.setText(td.Codigo+" "+td.Descricao);
			}
		}
		else {
			m_txtGrupo.setText("Todos os Grupos");
		}

		m_txtFamilia = (TextView)findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtFamilia);
		// Same pattern as the group label, against the TabFamCli table.
		if (m_fam.trim().length()>0) {
			td = new CTabDefault();
			if (td._LoadDB(m_ctx,"TabFamCli",m_fam)) {
				m_txtFamilia.setText(td.Codigo+" "+td.Descricao);
			}
		}
		else {
			m_txtFamilia.setText("Todas as Famílias");
		}		
		
		m_txtSubfamilia = (TextView)findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtSubFamilia);
		// Same pattern again, against the TabSubFamCli table.
		if (m_subfam.trim().length()>0) {
			td = new CTabDefault();
			if (td._LoadDB(m_ctx,"TabSubFamCli",m_subfam)) {
				m_txtSubfamilia.setText(td.Codigo+" "+td.Descricao);
			}
		}
		else {
			m_txtSubfamilia.setText("Todas as Subfamílias");
		}			
					
		
		butImprimir = (EButton)findViewById(R.id.frmImpMapaPrestacaoContasPreview_butImprimir);
		butImprimir._setAutoResizeImgs(false);
		butImprimir.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// An indeterminate dialog is created per click and stored in dlg, so each path
				// below dismisses the dialog of this click.
				dlg = ProgressDialog.show(m_ctx,"Imprimindo!","Aguarde por Favor!",true);					
				// The PDF path is taken only when the configured model equals modPDFDocument.
				// Every other model goes through the Bluetooth check.
				if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument) {
					ImprimePDF impdf = new ImprimePDF(m_ctx,dlg);	
					impdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {					
						public void onImprimiu(String ret,String destFile) {
							dlg.dismiss();
							// A non-empty ret is treated as an error message and shown in an
							// alert. An empty ret means destFile holds the generated document.
							if (ret.trim().length()>0) {
								VibraSounds.Play_Fail(m_ctx);
								Alert al = new Alert(m_ctx);
								al.ShowInfoAlert("Atenção", ret, "OK");
							}							
							else {
								// Hand the generated PDF to the external printing app
								Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", destFile);
							}
						}
					});
					
					impdf.ImprimePrestacaoContas(m_dataini, m_datafim, m_grupo, m_fam, m_subfam);					
				}
				else {
					// With Bluetooth disabled, nothing is printed and the dialog is passed to
					// Funcoes.TostaBluetooth.
					if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx)==false) {
						Funcoes.TostaBluetooth(m_ctx, dlg);
					}
					else {
						ImprimeDocs id = new ImprimeDocs(m_ctx,dlg);
						id.ImprimePrestacaoContas(m_dataini, m_datafim, m_grupo, m_fam, m_subfam);
						id.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {					
							// This listener ignores ret and only closes the dialog.
							public void onImprimiu(String ret) {
								dlg.dismiss();
							}
						});							
					}
				}
			}
		});
		
		butCancelar = (EButton)findViewById(R.id.frmImpMapaPrestacaoContasPreview_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// Closes the preview without printing. The computation started in onCreate is not
				// referenced here.
				finish();						
			}
		});
		
		
		
		m_lvwTabela = (ListViewManager)findViewById(R.id.frmImpMapaPrestacaoContasPreview_lvwTabela);
		// Text size, row height and header height are fixed numbers, not derived from bigscr, so
		// both layouts get the same list metrics.
		m_lvwTabela._setTextSize(16);
		m_lvwTabela._setRowHeight(50);
		m_lvwTabela._setCabHeight(20);						
		m_lvwTabela._setPermanentSelector(false);
				
		ListViewColumn lvc;
		
		// Col1 is the 300-wide description column with left padding. Col2 to Col5 are 120 wide and
		// share the same constructor arguments, differing from Col1 only in the fourth one.
		lvc = new ListViewColumn("Col1", "", 300, 0, 0, "",0);
		lvc.paddingLeft=10;
		m_lvwTabela._addColumn(lvc);	
		
		lvc = new ListViewColumn("Col2", "", 120, 1, 0, "",0);				
		m_lvwTabela._addColumn(lvc);	
		
		lvc = new ListViewColumn("Col3", "", 120, 1, 0, "",0);				
		m_lvwTabela._addColumn(lvc);		
		
		lvc = new ListViewColumn("Col4", "", 120, 1, 0, "",0);				
		m_lvwTabela._addColumn(lvc);			
		
		lvc = new ListViewColumn("Col5", "", 120, 1, 0, "",0);				
		m_lvwTabela._addColumn(lvc);
		
		m_lvwTabela._setDbName(MainMod.DB_EmpresaName);				
		m_lvwTabela._setSorted(true);		

		// Col1 is the record ID field, although rows here are filled by index from _addItem rather
		// than looked up by ID.
		m_lvwTabela._setFieldForRecordID("Col1");		

		// The adapter is initialised before the computation starts, so the list is ready when the
		// finished callback fills it.
		m_lvwTabela._InitAdapter();
		
		m_cpc = new CPrestacaoContas(m_ctx,m_dataini,m_datafim,m_grupo,m_fam,m_subfam);
		m_cpc.setonPrestacaoContasListener(new CPrestacaoContas.onPrestacaoContasListener() {		
		    public void onPrestacaoContasFinished(boolean p_Ok) {
		    	// On failure only the wait dialog is closed, leaving the list empty. On success
		    	// LoadPrestacaoContas closes it after filling the rows.
		    	if (p_Ok) LoadPrestacaoContas();
		    	else dlg.dismiss();
		    }
		});
		m_cpc.execute();
						
		super.onCreate(savedInstanceState);				
	}	
	

	/**
	 * Appends every row in display order. Each _addItem returns the index of the new row, which
	 * the following _setColumnValue calls use, so a row's cells must be set before the next
	 * _addItem.
	 */
	private void LoadPrestacaoContas() {
		int ll_res;
		
		ll_res = m_lvwTabela._addItem();
		m_lvwTabela._setColumnValue(ll_res, "Col1","TIPOS DE MOVIMENTO");
		m_lvwTabela._setColumnValue(ll_res, "Col2","do Nr.");
		m_lvwTabela._setColumnValue(ll_res, "Col3","ao Nr.");
		m_lvwTabela._setColumnValue(ll_res, "Col5","VALOR");
		
		// Movement-type rows fill Col1 to Col3 and Col5, with only the total formatted to CasaDec
		// decimals.
		for (CPrestacaoContas.CTotTiposMov Item : m_cpc.TotaisTipoMov) {
			ll_res = m_lvwTabela._addItem();
			m_lvwTabela._setColumnValue(ll_res, "Col1",Item.TipoMov+" "+Item.TipoMovDesc);
			m_lvwTabela._setColumnValue(ll_res, "Col2",Item.NumeroIni);
			m_lvwTabela._setColumnValue(ll_res, "Col3",Item.NumeroFim);	
			m_lvwTabela._setColumnValue(ll_res, "Col5",Funcoes.string_FDNum(Item.TotalMov, MainMod.config_ParamGeral.CasaDec));
		}
		
		// Two calls in a row: the first leaves an empty spacer row and the second receives the
		// section heading. The same pattern opens each later section.
		ll_res = m_lvwTabela._addItem();
		ll_res = m_lvwTabela._addItem();
		m_lvwTabela._setColumnValue(ll_res, "Col1","CONTAGENS DE CLIENTES");
		m_lvwTabela._setColumnValue(ll_res, "Col5","TOTAL");

		for (CPrestacaoContas.CCountClientes Item : m_cpc.TotaisClientes) {
			ll_res = m_lvwTabela._addItem();
			m_lvwTabela._setColumnValue(ll_res, "Col1",Item.ItemDesc);
			// Counts are formatted with zero decimals, unlike the money columns.
			m_lvwTabela._setColumnValue(ll_res, "Col5",Funcoes.string_FDNum(Item.Count, 0));
		}
		
		ll_res = m_lvwTabela._addItem();
		ll_res = m_lvwTabela._addItem();
		m_lvwTabela._setColumnValue(ll_res, "Col1","TAB.IVA");
		m_lvwTabela._setColumnValue(ll_res, "Col2","TAXA");
		m_lvwTabela._setColumnValue(ll_res, "Col3","DESCONTO");
		m_lvwTabela._setColumnValue(ll_res, "Col4","INCIDÊNCIA");
		m_lvwTabela._setColumnValue(ll_res, "Col5","MONTANTE");		
		
		// Totals are summed from the raw doubles, not from the formatted cells. For example, two
		// rates with Incidencia 100.0 and 50.0 give totincid 150.0 before formatting.
		double totincid = 0.0;
		double totmonta = 0.0;
		double totdesc = 0.0;
		for (Map.Entry<String, CPrestacaoContas.CResIva> Item : m_cpc.TotaisIva.entrySet()) {
			ll_res = m_lvwTabela._addItem();
			m_lvwTabela._setColumnValue(ll_res, "Col1","[" + Item.getValue().Codigo +"] " + Item.getValue().Descricao);
			// The rate always uses two decimals, while the amounts use the configured CasaDec.
			m_lvwTabela._setColumnValue(ll_res, "Col2",Funcoes.string_FDNum(Item.getValue().Taxa, 2));
			m_lvwTabela._setColumnValue(ll_res, "Col3",Funcoes.string_FDNum(Item.getValue().Desconto, MainMod.config_ParamGeral.CasaDec));
			m_lvwTabela._setColumnValue(ll_res, "Col4",Funcoes.string_FDNum(Item.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec));
			m_lvwTabela._setColumnValue(ll_res, "Col5",Funcoes.string_FDNum(Item.getValue().Valor, MainMod.config_ParamGeral.CasaDec));
			totincid+=Item.getValue().Incidencia;			
			totmonta+=Item.getValue().Valor;
			totdesc+=Item.getValue().Desconto;
		}		
		// The totals row leaves Col2 empty, because summing rates would be meaningless.
		ll_res = m_lvwTabela._addItem();
		m_lvwTabela._setColumnValue(ll_res, "Col1","TOTAIS");		
		m_lvwTabela._setColumnValue(ll_res, "Col3",Funcoes.string_FDNum(totdesc, MainMod.config_ParamGeral.CasaDec));	
		m_lvwTabela._setColumnValue(ll_res, "Col4",Funcoes.string_FDNum(totincid, MainMod.config_ParamGeral.CasaDec));		
		m_lvwTabela._setColumnValue(ll_res, "Col5",Funcoes.string_FDNum(totmonta, MainMod.config_ParamGeral.CasaDec));		
		
		
		ll_res = m_lvwTabela._addItem();
		ll_res = m_lvwTabela._addItem();
		m_lvwTabela._setColumnValue(ll_res, "Col1","FORMA PAGAMENTO:");
		m_lvwTabela._setColumnValue(ll_res, "Col2","");
		m_lvwTabela._setColumnValue(ll_res, "Col3","");
		m_lvwTabela._setColumnValue(ll_res, "Col4","PAGAM.");
		m_lvwTabela._setColumnValue(ll_res, "Col5","RECEB.");			
		
		// Payment rows fill only Col1, Col4 and Col5, matching the PAGAM. and RECEB. headings.
		for (Map.Entry<String, CPrestacaoContas.CResPagaComo> Item : m_cpc.TotaisPagaComo.entrySet()) {
			ll_res = m_lvwTabela._addItem();
			m_lvwTabela._setColumnValue(ll_res, "Col1","[" + Item.getValue().Codigo +"] " + Item.getValue().Descricao);
			m_lvwTabela._setColumnValue(ll_res, "Col4",Funcoes.string_FDNum(Item.getValue().Pag, MainMod.config_ParamGeral.CasaDec));
			m_lvwTabela._setColumnValue(ll_res, "Col5",Funcoes.string_FDNum(Item.getValue().Rec, MainMod.config_ParamGeral.CasaDec));
		}			
		
		ll_res = m_lvwTabela._addItem();
		ll_res = m_lvwTabela._addItem();
		m_lvwTabela._setColumnValue(ll_res, "Col1","PRODUTO/TIPO");
		m_lvwTabela._setColumnValue(ll_res, "Col2","ILÍQUIDO");
		m_lvwTabela._setColumnValue(ll_res, "Col3","DESCONTO");
		m_lvwTabela._setColumnValue(ll_res, "Col4","IVA");
		m_lvwTabela._setColumnValue(ll_res, "Col5","TOTAL");		
		
		// Each product gets a row with only its code and description, then one row per movement
		// type carrying its amounts, then an empty separator row.
		for (Map.Entry<String, CPrestacaoContas.CResProd> Item : m_cpc.TotaisProd.entrySet()) {
			ll_res = m_lvwTabela._addItem();
			m_lvwTabela._setColumnValue(ll_res, "Col1","[" + Item.getValue().Codigo +"] " + Item.getValue().Descricao);
			
			for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> Item2 : Item.getValue().TiposMov.entrySet()) {
				ll_res = m_lvwTabela._addItem();
				m_lvwTabela._setColumnValue(ll_res, "Col1","[" + Item2.getValue().Codigo +"] " + Item2.getValue().Descricao);
				m_lvwTabela._setColumnValue(ll_res, "Col2",Funcoes.string_FDNum(Item2.getValue().ValorIliq, MainMod.config_ParamGeral.CasaDec));
				m_lvwTabela._setColumnValue(ll_res, "Col3",Funcoes.string_FDNum(Item2.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec));
				m_lvwTabela._setColumnValue(ll_res, "Col4",Funcoes.string_FDNum(Item2.getValue().ValIva, MainMod.config_ParamGeral.CasaDec));				
				m_lvwTabela._setColumnValue(ll_res, "Col5",Funcoes.string_FDNum(Item2.getValue().Tot, MainMod.config_ParamGeral.CasaDec));
			}
			
			ll_res = m_lvwTabela._addItem();			
		}		
		
		// The wait dialog closes only after every section has been added.
		dlg.dismiss();		
	}
	
}
