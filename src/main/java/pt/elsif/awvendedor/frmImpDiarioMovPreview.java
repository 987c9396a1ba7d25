/*
 * Shows a preview table of client movements between two dates, optionally limited to one movement
 * type, and lets the user print it. GetBaseIntent packs the user, the date range and the type into
 * the Intent extras. onCreate reads them back into m_dataini, m_datafim and m_tipo, fills the
 * header labels and list columns, and then starts LoadMapa. LoadMapa queries MovCliente off the UI
 * thread, adds one list row per movement and hands amounts to a CTotalizador; it then appends one
 * bold row per type key. The print button passes the same three filter values to either a PDF path
 * or a Bluetooth path, depending on MainMod.config_PrinterModel.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpDiarioMovPreview extends Activity
{
	private boolean bigscr=false; 
	Context m_ctx;
	
	CTabUtilizador m_utilizador;
	CTabClientes m_cliente;
	
	EButton butFechar;
	EButton butImprimir;
	ListViewManager m_lvwTabela;
	
	TextView m_txtDataIni;
	TextView m_txtDataFim;
	TextView m_txtTipo;

	/**
	 * Empty defaults let the trim() checks in onCreate and LoadMapa run when an extra is absent;
	 * an empty m_tipo means every movement type.
	 */
	String m_dataini="";
	String m_datafim="";
	String m_tipo="";
	
	/**
	 * Shared between the print click handler and the print listeners, which dismiss it when
	 * printing reports back.
	 */
	ProgressDialog m_dialog;
	
	/*** Base Intent Data ***/
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador utilizador, String dataini, String datafim, String tipo) {
		// These keys are the ones onCreate checks with containsKey, so renaming one here leaves
		// the matching field at its default.
		Intent intent = new Intent(ctx, frmImpDiarioMovPreview.class);

		Bundle mBundle = new Bundle();
		mBundle.putSerializable("utilizador", utilizador);
 
		mBundle.putString("dataini", dataini);
		mBundle.putString("datafim", datafim);
		mBundle.putString("tipo", tipo);
		
		intent.putExtras(mBundle);
		return intent;
	} 

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;
		
		setTitle("Diário de Movimentos");

		if ((bigscr = Funcoes.boolean_IsBigDisplay()))
			setContentView(R.layout.frm_imp_diariomov_preview_tab);
		else
			setContentView(R.layout.frm_imp_diariomov_preview_tab);
 		
		// Each extra is read only if its key is present, so a missing date or type keeps the empty
		// string set at the field.
		Bundle bParams = getIntent().getExtras();
		if (bParams != null) {
			if (bParams.containsKey("utilizador"))
				m_utilizador = (CTabUtilizador) bParams.getSerializable("utilizador");
			
			if (bParams.containsKey("dataini"))
				m_dataini = bParams.getString("dataini");
			
			if (bParams.containsKey("datafim"))
				m_datafim = bParams.getString("datafim");
			
			if (bParams.containsKey("tipo"))
				m_tipo = bParams.getString("tipo");
		}
		
		m_txtDataIni=(TextView)findViewById(R.id.frmImpDiarioMovPreview_txtDataIni);
		// Only the displayed text is formatted by Funcoes.string_gData; the raw strings stay in
		// the fields for the query and for printing.
		m_txtDataIni.setText(Funcoes.string_gData(m_dataini));
		m_txtDataFim=(TextView)findViewById(R.id.frmImpDiarioMovPreview_txtDataFim);
		m_txtDataFim.setText(Funcoes.string_gData(m_datafim));

		m_txtTipo=(TextView)findViewById(R.id.frmImpDiarioMovPreview_txtTipo);
		// A non-blank type code is loaded from CTabTipoMov so the label shows its code and
		// description; a blank one shows the all-types label instead.
		if(m_tipo.trim().length()>0) {
			CTabTipoMov c_tip=new CTabTipoMov();
			c_tip.LoadDB(m_ctx,m_tipo);
			m_txtTipo.setText(c_tip.Codigo+" "+c_tip.Descricao);
		}
		else 
			m_txtTipo.setText("Todos os Tipos de Movimento");
		
		butImprimir = (EButton) findViewById(R.id.frmImpDiarioMovPreview_butImprimir);
		butImprimir._setAutoResizeImgs(false);

		butImprimir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog stays open until a print listener dismisses it or TostaBluetooth
				// receives it.
				m_dialog=ProgressDialog.show(m_ctx,"Imprimindo!","Aguarde por Favor!",true);
				
				// The PDF route is chosen only when the configured printer model equals
				// BluetoothPrinter.modPDFDocument; any other model uses the Bluetooth printer path
				// below.
				if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument) {
					ImprimePDF imPdfDoc=new ImprimePDF(m_ctx,m_dialog);
					imPdfDoc.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						@Override
						public void onImprimiu(String errorstr,String fullpdfname) {
							
							m_dialog.dismiss();
							
							// A non-blank error string plays the fail sound and shows an alert; a
							// blank one hands the file at fullpdfname to an external app through
							// Funcoes.void_SendPDF2App.
							if(errorstr.trim().length()>0) {
								VibraSounds.Play_Fail(m_ctx);
								new Alert(m_ctx).ShowInfoAlert("Atenção",errorstr, "OK");
							}
							else
								Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", fullpdfname);
						}
					});
					imPdfDoc.ImprimeDiario(m_dataini, m_datafim, m_tipo);
				}
				else {
					// Printing starts only when CheckBluetoothEnabled returns true; otherwise the
					// still-open dialog is passed to TostaBluetooth.
					if(Funcoes.CheckBluetoothEnabled((Activity)m_ctx)) {
						ImprimeDocs imDoc=new ImprimeDocs(m_ctx,m_dialog);
						imDoc.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
							@Override
							public void onImprimiu(String errorstr) {
								m_dialog.dismiss();
							}
						});
						imDoc.ImprimeDiario(m_dataini, m_datafim, m_tipo);
					}
					else
						Funcoes.TostaBluetooth(m_ctx, m_dialog);
				}
				
			}			
		});

		butFechar = (EButton) findViewById(R.id.frmImpDiarioMovPreview_butCancelar);
		butFechar._setAutoResizeImgs(false);

		butFechar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes the preview without printing anything.
				finish();
			}			
		});
		
		
		m_lvwTabela = (ListViewManager) findViewById(R.id.frmImpDiarioMovPreview_lvwTabela);
		m_lvwTabela._setTextSize(16);
		m_lvwTabela._setRowHeight(50);
		m_lvwTabela._setCabHeight(50);
		m_lvwTabela._setPermanentSelector(false);

		// The first argument of each column is the key that later _setColumnValue and _setBold
		// calls must use exactly, for example "ClienteDesc" or "TotalDoc".
		ListViewColumn colData=new ListViewColumn("Data", "Data", 120, 0, 0, "",0);
		colData.paddingLeft=10;
		m_lvwTabela._addColumn(colData);		
		ListViewColumn colTipo=new ListViewColumn("Tipo", "Tipo", 80, 0, 0, "",0);
		m_lvwTabela._addColumn(colTipo);		
		ListViewColumn colTipoDesc=new ListViewColumn("TipoDesc", "Descrição Tipo", 200, 0, 0, "",0);
		m_lvwTabela._addColumn(colTipoDesc);
		
		ListViewColumn colNumero=new ListViewColumn("Numero", "Número", 110, 0, 0, "",0);
		m_lvwTabela._addColumn(colNumero);		
		ListViewColumn colCliente=new ListViewColumn("Codigo", "Cliente", 120, 0, 0, "",0);
		m_lvwTabela._addColumn(colCliente);		
		ListViewColumn colClienteDesc=new ListViewColumn("ClienteDesc", "Descrição Cliente", 300, 0, 0, "",0);
		m_lvwTabela._addColumn(colClienteDesc);
		
		// The five amount columns take their last argument from MainMod.config_ParamGeral.CasaDec,
		// while the text columns pass 0.
		ListViewColumn colIliquido=new ListViewColumn("ILiquido", "Ilíquido", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		m_lvwTabela._addColumn(colIliquido);
		
		ListViewColumn colDesc=new ListViewColumn("Desconto", "Desconto", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		m_lvwTabela._addColumn(colDesc);

		ListViewColumn liw_coliva=new ListViewColumn("Iva", "Iva", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		m_lvwTabela._addColumn(liw_coliva);

		ListViewColumn liw_coldescf=new ListViewColumn("DescFinanc", "Desc.Fin.", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		m_lvwTabela._addColumn(liw_coldescf);

		ListViewColumn colTotal=new ListViewColumn("TotalDoc", "Total", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		m_lvwTabela._addColumn(colTotal);
		
		ListViewColumn colEstado=new ListViewColumn("Estado", "Estado", 0, 0, 0, "",0);
		m_lvwTabela._addColumn(colEstado);
				
		m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
		m_lvwTabela._setSorted(true);
		m_lvwTabela._setSortkey("Data");
		m_lvwTabela._setFieldForRecordID("NumRegisto");

		// Started last, so the columns, database name and sort key above are set before any row is
		// added.
		new LoadMapa().execute();
			
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds the table rows from the database and then adds the type total rows; onPreExecute
	 * shows its own progress dialog and onPostExecute dismisses it.
	 */
	private class LoadMapa extends AsyncTask<Void, Void, Void> {

		ProgressDialog dlg;
		/**
		 * Keyed by movement type code, with amounts stored under the names total, iliq, desc,
		 * descf and iva, which onPostExecute reads back.
		 */
		CTotalizador totais=new CTotalizador();

		@Override
		protected void onPreExecute() {
			
			dlg=new ProgressDialog(m_ctx);
			dlg.setMessage("Aguarde por Favor!");
			dlg.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			dbEmpresa.open();	
			
			ArrayList<String> args=new ArrayList<String>();
			
			StringBuilder sqlCab = new StringBuilder();

			// Argument order matches the placeholders: start date, end date, then the type code
			// only when the Tipo filter is appended.
			args.add(m_dataini);
			args.add(m_datafim);
			
			sqlCab.append("Select MovCliente.*, ");
			sqlCab.append(" TabTipoMov.Descricao as TipoDesc ");
			sqlCab.append(" from MovCliente ");
			// The inner join drops any movement whose Tipo has no matching Codigo in TabTipoMov.
			sqlCab.append(" Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo ");
			// Both ends of the date range are inclusive.
			sqlCab.append(" Where MovCliente.Data>=? and MovCliente.Data<=? ");

			if(m_tipo.trim().length()>0) {
				sqlCab.append(" and MovCliente.Tipo=?");
				args.add(m_tipo);
			}

			// Rows are kept only when RegistoServer is null or 0.
			sqlCab.append(" and ifnull(RegistoServer,0)=0 ");

			//a ideia foi esquecer registos eliminados
			sqlCab.append(" and ifnull(MovCliente.Estado,'')<>'A' ");

			// Rows arrive ordered by date, then type, then number.
			sqlCab.append(" Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ");
			
			Cursor cursorCab= dbEmpresa.Database().rawQuery(sqlCab.toString(), Funcoes.stringarray_ArrayList2Array(args));
			if(cursorCab!=null) {
				while(cursorCab.moveToNext()) {
					// Each cursor row adds one list item, and the returned index addresses every
					// column value set for that row.
					int it=m_lvwTabela._addItem(0, -1, false);
					m_lvwTabela._setColumnValue(it, "Estado", cursorCab.getString(cursorCab.getColumnIndex("Estado")), false);
					m_lvwTabela._setColumnValue(it, "Data", Funcoes.string_gData(cursorCab.getString(cursorCab.getColumnIndex("Data"))), false);
					m_lvwTabela._setColumnValue(it, "Tipo", cursorCab.getString(cursorCab.getColumnIndex("Tipo")), false);
					m_lvwTabela._setColumnValue(it, "TipoDesc", cursorCab.getString(cursorCab.getColumnIndex("TipoDesc")), false);
					m_lvwTabela._setColumnValue(it, "Numero", cursorCab.getString(cursorCab.getColumnIndex("Numero")), false);
					m_lvwTabela._setColumnValue(it, "Codigo", cursorCab.getString(cursorCab.getColumnIndex("Codigo")), false);
					// ClienteDesc comes from MovCliente's own Descricao column, because the
					// TabTipoMov description is selected under the alias TipoDesc.
					m_lvwTabela._setColumnValue(it, "ClienteDesc", cursorCab.getString(cursorCab.getColumnIndex("Descricao")), false);
					
					m_lvwTabela._setColumnValue(it, "ILiquido", cursorCab.getDouble(cursorCab.getColumnIndex("Valor")), false);
					m_lvwTabela._setColumnValue(it, "Desconto", cursorCab.getDouble(cursorCab.getColumnIndex("Desconto")), false);
					m_lvwTabela._setColumnValue(it, "Iva", cursorCab.getDouble(cursorCab.getColumnIndex("Iva")), false);
					m_lvwTabela._setColumnValue(it, "DescFinanc", cursorCab.getDouble(cursorCab.getColumnIndex("DescontoFinanceiro")), false);
					m_lvwTabela._setColumnValue(it, "TotalDoc", cursorCab.getDouble(cursorCab.getColumnIndex("TotalDoc")), false);
					
					// Rows with Estado 'A' get the red marking and are not passed to totais; all
					// other rows are.
					if(FuncoesDB.cs(cursorCab, "Estado").equals("A")){						
						MainMod.PoeEliminadosAVermelho(it, m_lvwTabela, "","TipoDesc", false);						
					}
					else{
						// Only this call passes a label. For example, type FT with description
						// Fatura gives "TOTAL de (FT) Fatura", which onPostExecute later reads
						// back through getDesc.
						totais.setValue(cursorCab.getString(cursorCab.getColumnIndex("Tipo")), 
								"TOTAL de ("+cursorCab.getString(cursorCab.getColumnIndex("Tipo"))+") "+cursorCab.getString(cursorCab.getColumnIndex("TipoDesc"))
								, cursorCab.getDouble(cursorCab.getColumnIndex("TotalDoc")), "total");
						totais.setValue(cursorCab.getString(cursorCab.getColumnIndex("Tipo")), "", cursorCab.getDouble(cursorCab.getColumnIndex("Valor")), "iliq");
						totais.setValue(cursorCab.getString(cursorCab.getColumnIndex("Tipo")), "", cursorCab.getDouble(cursorCab.getColumnIndex("Desconto")), "desc");
						totais.setValue(cursorCab.getString(cursorCab.getColumnIndex("Tipo")), "", cursorCab.getDouble(cursorCab.getColumnIndex("DescontoFinanceiro")), "descf");
						totais.setValue(cursorCab.getString(cursorCab.getColumnIndex("Tipo")), "", cursorCab.getDouble(cursorCab.getColumnIndex("Iva")), "iva");
					}

				}				
				cursorCab.close();				
			}			
			
			dbEmpresa.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {		
			// One extra row per type key in totais.values(). It is added after all movement rows
			// and fills only the description and the five amount columns, each set in bold.
			for (Map.Entry<String, Map<String, Double>> entry : totais.values().entrySet()) {
				int it=m_lvwTabela._addItem(0, -1, false);
				m_lvwTabela._setColumnValue(it, "ClienteDesc", totais.getDesc(entry.getKey()), false);
				m_lvwTabela._setColumnValue(it, "TotalDoc", entry.getValue().get("total"), false);
				m_lvwTabela._setColumnValue(it, "Iva", entry.getValue().get("iva"), false);
				m_lvwTabela._setColumnValue(it, "Desconto", entry.getValue().get("desc"), false);
				m_lvwTabela._setColumnValue(it, "DescFinanc", entry.getValue().get("descf"), false);
				m_lvwTabela._setColumnValue(it, "ILiquido", entry.getValue().get("iliq"), false);	
				m_lvwTabela._setBold(it, "ClienteDesc", true);
				m_lvwTabela._setBold(it, "TotalDoc", true);
				m_lvwTabela._setBold(it, "Iva", true);
				m_lvwTabela._setBold(it, "Desconto", true);
				m_lvwTabela._setBold(it, "DescFinanc", true);
				m_lvwTabela._setBold(it, "ILiquido", true);
			}
			// Rows were added with false as their last argument, and the adapter is refreshed once
			// here after all movement and total rows are in place.
			m_lvwTabela._notifyAdapter();
			dlg.dismiss();
			super.onPostExecute(result);
		}
	}	
	
}
