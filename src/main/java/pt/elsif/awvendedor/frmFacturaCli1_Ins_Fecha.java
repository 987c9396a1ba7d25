/*
 * Lets the user finish a sale document before it is closed: client, movement type, number, date
 * and totals arrive as intent extras and are loaded into a Doc, and the form edits payment,
 * discounts, client, transport data and VAT exemption reasons. Doc reports back through listeners:
 * LoadDoc leads to onLoadDoc, which starts PreparaDadosTransporte, whose listener fills the
 * transport fields and dismisses the progress dialog. ContinuaGravar validates the form and copies
 * it into the Doc, then FechaDocumento0, FechaDocumento, FechaDocumento_CheckRGPD, FechaDocumento1
 * and FechaDocumento11 add optional dialogs before FechaDoc closes it and the activity returns the
 * generated number. Three AsyncTasks query the company database.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmFacturaCli1_Ins_Fecha extends Activity
{
	/**
	 * Holds this activity and serves as the context for every database load, alert and dialog
	 * here; FechaDocumento11 casts it back to Activity for the Bluetooth check, so it must stay
	 * the activity itself.
	 */
	Context m_ctx;
	/**
	 * Read once in onCreate; it picks the tablet layout and, in FechaDocumento0, the size of the
	 * simplified-invoice dialog (75% by 90% of the screen instead of 95% by 100%).
	 */
	boolean bigscr;
	
	//Variaveis privadas
	String m_scliente;
	String m_stipo;
	String m_snumero;
	String m_sdata;
	/**
	 * Starts as the TotalDoc extra and is replaced by the Doc's total each time onSimulaTotais
	 * runs; actTroco and the Entregou check use it as the reference amount.
	 */
	double m_totaldoc;
	double m_valoriliq;
	double m_valordesc;
	
	/**
	 * Reloaded by the closing-date picker with the new date, so Mov_ProxNumero and the number
	 * field follow the chosen date.
	 */
	CTabTipoMov m_TipoMov;
	/**
	 * Replaced by the Doc's client in setDadosClienteFS and reloaded with another client code when
	 * CarregaDadosUltMov transfers the movements, so later checks such as FechaDocumento_CheckRGPD
	 * see that client.
	 */
	CTabClientes m_Cliente;
	/**
	 * Central state of the screen: every form value is copied into it in ContinuaGravar and its
	 * listeners drive loading, total simulation and closing.
	 */
	Doc m_documento;
	
	/**
	 * Set after the first ten-result warning in LoadContribuintes so that warning appears once per
	 * activity instance.
	 */
	boolean m_msg10registos = false;
	
	//Declaracao de objetos graficos no layout
	LinearLayout m_loTroco;
	LinearLayout m_loFormaPag;
	LinearLayout m_loSujPassivo;
	Esel m_eselSujPassivo;
	CTabPesqCAE cTabPesqCAE;
	LinearLayout loCae;
	ECheckBox m_chkVisualizarDadosTransporte;
	ECheckBox m_chkVerDadosCliente;
	Edata m_edatData_Inicio,m_edatData_Recepcao,m_edatData_Fim,m_edatData_Entrega;
	Ehora m_ehorHora_Inicio,m_ehorHora_Fim;
	ETextBox m_txtCarga_ArmazemDescricao,m_txtCarga_Localizacao,m_txtCarga_Rua,m_txtCarga_Policia,m_txtCarga_Morada,
			 m_txtCarga_Localidade,m_txtCarga_Distrito;
	CTabPesqPostal m_ctabCarga_CodPostal;
	CTabPesqDefault m_ctabCarga_Pais;
	CTabPesqDefault m_ctabCarga_Expedicao;
	ECombo m_cmbCarga_Matricula;
	ETextBox m_txtDescarga_ArmazemDescricao,m_txtDescarga_Localizacao,m_txtDescarga_Rua,m_txtDescarga_Policia,m_txtDescarga_Morada,
    			m_txtDescarga_Localidade,m_txtDescarga_Distrito;
	ETextBox m_txtDescarga_EntregaID;
	CTabPesqPostal m_ctabDescarga_CodPostal;
	CTabPesqDefault m_ctabDescarga_Pais;
	/**
	 * Reused: first the non-cancellable loading dialog created in onCreate, then the closing
	 * dialog created in FechaDocumento11; whichever listener finishes a step dismisses the current
	 * one.
	 */
	ProgressDialog m_dialog;
	EButton m_butCopiarDadosCliente2Descarga;
	ListViewManager m_lvwContribuintes;
	
	/**
	 * True while a LoadContribuintes query is running; a second search started in that time
	 * cancels itself in onPreExecute, and onPostExecute clears the flag.
	 */
	boolean m_isLoading = false;
	boolean m_stopLoad = false;
	
	EButton m_butInverter;
	
	TextView m_lblTipo;
	TextView m_lblDescTipo;
	Edata m_dataencerramento;
	ETextBox m_txtNumero;
	CTabFormasPagSel m_ctabPagaComoSel;
	EMaisMenos m_eintCondPag;
	EValor m_evalDescFinalPerc;
	EValor m_evalDescFinalVal;
	EValor m_evalTotalDocumento;
	EValor m_evalEntregou;
	EValor m_evalTroco;
	
	LinearLayout m_loDadosCliente;
	LinearLayout m_loDadosTransporte;
	
	LinearLayout m_loMotivosIsencao;
	ETextBox m_txtCodigoMotivo1;
	ETextBox m_txtCodigoMotivo2;
	ETextBox m_txtCodigoMotivo3;
	ETextBox m_txtCodigoMotivo4;
	ETextBox m_txtCodigoMotivo5;
	ETextBox m_txtCodigoMotivo6;
	CTabPesqMotivosIseIva m_ctabPesqMotivo1;
	CTabPesqMotivosIseIva m_ctabPesqMotivo2;
	CTabPesqMotivosIseIva m_ctabPesqMotivo3;
	CTabPesqMotivosIseIva m_ctabPesqMotivo4;
	CTabPesqMotivosIseIva m_ctabPesqMotivo5;
	CTabPesqMotivosIseIva m_ctabPesqMotivo6;
	
	ETextBox m_txtObsExtrato;
	ETextBox m_txtObsGeral;
	ImageButton m_butPesqObsGeral;
	ImageButton m_butPesqContribs;
	CTabPesqClientesMoradas m_ctabPesqClientesMoradas_Fact;
	ETextBox m_txtDeferencia;
	ETextBox m_txtMorada;
	ETextBox m_txtLocal;
	CTabPesqClientesMoradas m_ctabPesqClientesMoradas_Descarga;
	
	EButton m_butSelecionar;
	EButton m_butContinuar;
	EButton m_butCancelar;
	
	ECheckBox m_chkCarregaDadosUltMov;
	ETextBox m_txtContribuinte;
	ETextBox m_txtNome;
	ETextBox m_txtNomePesquisa;
	CTabPesqPostal m_ctabPesqCodPostal;
	CTabPesqDefault m_ctabPesqPais;
	
	VerticalScrollView m_vsbMain;
	
	//Dialogo de controlo das faturas simplificadas
	ETextBox txtContribuinte_FS;
	ETextBox txtDeferencia_FS;
	ETextBox txtNome_FS;
	ETextBox txtMorada_FS;
	ETextBox txtLocal_FS;
	CTabPesqPostal ctabPesqPostal_FS;
	CTabPesqDefault ctabPesqPais_FS;
	CTabPesqTipoMov ctabPesqTipoMovVenda_FS,ctabPesqTipoMovRecibo_FS;
	VerticalScrollView m_vsbFS;
	Dialog m_dialog_FS;
	TextView txtMsg_FS;
	EButton butProcessar_FS,butCancelar_FS;
	/**
	 * Kept as a field so the ProcessaFS run started from the simplified-invoice dialog stays
	 * referenced while it works and reports through its finished listener.
	 */
	ProcessaFS pfs;
	
	
	/**
	 * Set to the Doc client's code when the simplified-invoice dialog opens and to the code of the
	 * client found by contributor in that dialog's text watcher.
	 */
	String CodCliFSUsar="";		//Codigo do cliente a usar na FS
	
    /**
     * Guard between the two final-discount fields: each listener clears it while zeroing the other
     * field, so if that _setValor raises the other field's change listener, that listener skips
     * its own simulation and only one SimulaTotaisAssync is started.
     */
    private boolean mCalcTotais = true;
	
	/**
	 * Builds the launch intent with the same seven extra keys that onCreate reads (Cliente, Tipo,
	 * Numero, Data, TotalDoc, ValorIliq, ValorDesc); a renamed key here must be renamed there too,
	 * or the field stays null or zero.
	 */
	public static Intent GetBaseIntent(Context ctx,String scliente,String stipo,String snumero,String sdata,double totaldoc,double valoriliq,double valordesc)
    {
		Intent i = new Intent(ctx, frmFacturaCli1_Ins_Fecha.class);
		Bundle b = new Bundle();
		b.putString("Cliente", scliente);
		b.putString("Tipo", stipo);
		b.putString("Numero", snumero);
		b.putString("Data", sdata);
		b.putDouble("TotalDoc", totaldoc);
		b.putDouble("ValorIliq", valoriliq);
		b.putDouble("ValorDesc", valordesc);
		i.putExtras(b);
		
		return i;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_ctx = this;
		
		//Seta o layout
		bigscr = Funcoes.boolean_IsBigDisplay();
		
		// The two layouts must declare the same view ids, because every findViewById below is
		// shared by both.
		if (bigscr)
			setContentView(R.layout.frmfacturacli1_ins_fecha_tab);
		else setContentView(R.layout.frmfacturacli1_ins_fecha);
		
		//Carrega Parametros
		Bundle extras = getIntent().getExtras();
		// Each extra is read only when present; a missing key leaves the string fields null and
		// the amounts at zero.
		if (extras != null)
		{
			if (extras.containsKey("Cliente"))
				m_scliente = extras.getString("Cliente");
			if (extras.containsKey("Tipo"))
				m_stipo = extras.getString("Tipo");
			if (extras.containsKey("Numero"))
				m_snumero  = extras.getString("Numero");
			if (extras.containsKey("Data"))
				m_sdata  = extras.getString("Data");
			if (extras.containsKey("TotalDoc"))
				m_totaldoc = extras.getDouble("TotalDoc");
			if (extras.containsKey("ValorDesc"))
				m_valordesc = extras.getDouble("ValorDesc");
			if (extras.containsKey("ValorIliq"))
				m_valoriliq = extras.getDouble("ValorIliq");
		}
		
		//Carrega Dados da DB
		m_TipoMov = new CTabTipoMov();
		// The movement type is loaded for the document date before the Doc is built, because the
		// Doc constructor takes the type, the date and the client together.
		m_TipoMov.LoadDBForMov(m_ctx, m_stipo, m_sdata);
		
		m_Cliente = new CTabClientes();
		m_Cliente.LoadDB(m_ctx, m_scliente);
		
		// All Doc listeners are registered before LoadDoc is called further down, so the results
		// of loading and simulating have somewhere to go.
		m_documento = new Doc(m_TipoMov,m_sdata, m_Cliente);
		m_documento.setOnSimulaTotaisListener(new Doc.onSimulaTotaisCompletedListener() {
			
			@Override
			public void onSimulaTotais(boolean success, String Msg) {
				// After an asynchronous total simulation the Doc's new total becomes m_totaldoc,
				// the payment selector is cleared and refilled with that total and the change is
				// recomputed; for example a 10% discount on 100 gives 90, the payment methods
				// reset to 90 and the change becomes the absolute difference between 90 and the
				// amount delivered.
				m_totaldoc = m_documento.getTotDoc();
				m_evalTotalDocumento._setValor(m_totaldoc);
				m_evalDescFinalPerc._setValor(m_documento.getDescFinPer());
				m_ctabPagaComoSel._LimpaValores();
				m_ctabPagaComoSel._setValor(m_totaldoc);
				actTroco();
				// A non-blank message from the simulation is shown as a warning only; the new
				// totals are applied above whether or not a message comes back.
				if (Msg.trim().length()>0)
				{
					Alert al = new Alert(m_ctx);
					al.ShowInfoAlert("Aten\u00e7\u00e3o", Msg,"Ok");
				}
			}
		});
		
		
		//Obtem os objetos gr\u00e1ficos da form
		m_loMotivosIsencao = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_Fecha_loMotivosIsencao);
		m_loFormaPag = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_Fecha_loFormaPag);
		
		m_txtCodigoMotivo1 = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo1);
		m_txtCodigoMotivo2 = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo2);
		m_txtCodigoMotivo3 = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo3);
		m_txtCodigoMotivo4 = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo4);
		m_txtCodigoMotivo5 = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo5);
		m_txtCodigoMotivo6 = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo6);
		// Six exemption-reason pickers, one for each of the first six VAT summary lines by
		// position; MostraEscondeMotivoIseIva shows or hides them and setMotivosIsencao2DOC writes
		// their choices back into the Doc.
		m_ctabPesqMotivo1 = (CTabPesqMotivosIseIva) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo1); m_ctabPesqMotivo1._Init(m_ctx, false);
		m_ctabPesqMotivo2 = (CTabPesqMotivosIseIva) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo2); m_ctabPesqMotivo2._Init(m_ctx, false);
		m_ctabPesqMotivo3 = (CTabPesqMotivosIseIva) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo3); m_ctabPesqMotivo3._Init(m_ctx, false);
		m_ctabPesqMotivo4 = (CTabPesqMotivosIseIva) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo4); m_ctabPesqMotivo4._Init(m_ctx, false);
		m_ctabPesqMotivo5 = (CTabPesqMotivosIseIva) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo5); m_ctabPesqMotivo5._Init(m_ctx, false);
		m_ctabPesqMotivo6 = (CTabPesqMotivosIseIva) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo6); m_ctabPesqMotivo6._Init(m_ctx, false);
		
		m_dataencerramento = (Edata) findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatDataEncerramento);
		// Picking a new closing date reloads the movement type for that date, updates the Doc date
		// and shows that date's next number, so the number field can change with the date.
		m_dataencerramento.setOnClicouListener(new Edata.onClicouListener() {
			
			@Override
			public void onClicou(String sdata) {
				m_TipoMov.LoadDBForMov(m_ctx, m_stipo, sdata);
				m_documento.setData(sdata);
				m_txtNumero.setText(m_TipoMov.Mov_ProxNumero);
			}
		});
		
		m_lblTipo = (TextView) findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblTipo);
		m_lblDescTipo = (TextView) findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblDescTipo);
		
		m_txtNumero = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtNumero);
		
		m_ctabPagaComoSel = (CTabFormasPagSel) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPagaComoSel);
		m_eintCondPag = (EMaisMenos) findViewById(R.id.frmFacturaCli1_Ins_Fecha_eintCondPag);
		m_evalDescFinalPerc = (EValor) findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalDescFinalPerc);
		m_evalDescFinalVal = (EValor) findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalDescFinalVal);
		m_evalTotalDocumento = (EValor) findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalTotalDocumento);
		m_evalEntregou = (EValor) findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalEntregou);
		m_evalTroco = (EValor) findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalTroco);
		
		m_txtObsExtrato = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtObsExtrato);
		m_txtObsGeral = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtObsGeral);
		// Starts disabled; onLoadDoc enables it only for clients whose Diversos is "1".
		m_txtContribuinte = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtContribuinte);m_txtContribuinte.setEnabled(false);
		m_txtNomePesquisa = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtNomePesquisa);
		m_txtDeferencia = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDeferencia);
		m_txtNome = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtNome);
		m_txtMorada = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtMorada);
		m_txtLocal = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtLocal);
		m_butPesqObsGeral = (ImageButton) findViewById(R.id.frmFacturaCli1_Ins_Fecha_butPesqObsGeral);
		m_butPesqContribs = (ImageButton) findViewById(R.id.frmFacturaCli1_Ins_Fecha_butPesqContribs);
		m_chkCarregaDadosUltMov = (ECheckBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_chkCarregaDadosUltMov);
		
		m_lvwContribuintes = (ListViewManager) findViewById(R.id.frmFacturaCli1_Ins_Fecha_lvwContribuintes);
		// Billing-address picker limited to this client's addresses; a chosen record is stored in
		// the Doc and its address parts are copied into the client fields, with the postal code
		// given to the postal picker.
		m_ctabPesqClientesMoradas_Fact = (CTabPesqClientesMoradas) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqClientesMoradas_Fact);m_ctabPesqClientesMoradas_Fact._Init(m_ctx, false, m_scliente, "N");
		m_ctabPesqClientesMoradas_Fact._setInicialText("Morada Alternativa de Fatura\u00e7\u00e3o - Clique para selecionar");
		
		m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {

			@Override
			public void onClicou(CTabClientesMoradas rec) {
				m_documento.setM_ClientesMorada_Fact(rec);
				m_txtDeferencia.setText(rec.Deferencia);
				m_txtMorada.setText(rec.Morada);
				m_txtLocal.setText(rec.Local);
				m_ctabPesqCodPostal._setConteudo(rec.CodPost);
			}
		});
		
		m_ctabPesqClientesMoradas_Descarga = (CTabPesqClientesMoradas) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqClientesMoradas_Descarga);m_ctabPesqClientesMoradas_Descarga._Init(m_ctx, false, m_scliente, "T");
		m_ctabPesqClientesMoradas_Descarga._setInicialText("Morada Alternativa de Descarga - Clique para selecionar");
		m_ctabPesqClientesMoradas_Descarga.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {
			
			@Override
			public void onClicou(CTabClientesMoradas rec) {
				
				// A record with a blank Codigo restores every unload field from the Doc's
				// transport data and clears the stored address code; any other record supplies the
				// postal code, street, number, address and locality, while warehouse description,
				// location, country and delivery id stay as in the transport data.
				if (rec.Codigo.trim().equals(""))
				{
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(m_documento.getDadosTransp().Descarga_CodPostal);
					m_txtDescarga_Rua.setText(m_documento.getDadosTransp().Descarga_Rua);
					m_txtDescarga_Policia.setText(m_documento.getDadosTransp().Descarga_Policia);
					m_txtDescarga_Morada.setText(m_documento.getDadosTransp().Descarga_Morada);
					m_txtDescarga_Localidade.setText(m_documento.getDadosTransp().Descarga_Localidade);
					m_txtDescarga_Distrito.setText(m_documento.getDadosTransp().Descarga_Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
					
					m_documento.setCodigoMoradaTransporte("");
				}else{
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(rec.CodPost);
					m_txtDescarga_Rua.setText(rec.Rua);
					m_txtDescarga_Policia.setText(rec.Policia);
					m_txtDescarga_Morada.setText(rec.Morada);
					m_txtDescarga_Localidade.setText(rec.Local);
					
					// The district is read from the postal picker, so it must come after that
					// picker's _setConteudo call just above.
					m_txtDescarga_Distrito.setText(m_ctabDescarga_CodPostal._getConteudo().Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
					
					m_documento.setCodigoMoradaTransporte(rec.Codigo);//Grava no Doc o Codigo da morada
				}
			}
		});
		
		
		m_butSelecionar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_Fecha_butSelecionar);
		m_butContinuar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_Fecha_butContinuar);
		m_butCancelar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_Fecha_butCancelar);
		
		m_ctabPesqCodPostal = (CTabPesqPostal) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqCodPostal);
		m_ctabPesqPais = (CTabPesqDefault) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqPais);
		
		m_vsbMain = (VerticalScrollView) findViewById(R.id.frmFacturaCli1_Ins_Fecha_vsbMain);
		
		
		m_loTroco = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_Fecha_loTroco);
		m_loDadosCliente = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_Fecha_loDadosCliente);
	
		m_loDadosTransporte = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_Fecha_loDadosTransporte);
		m_loSujPassivo = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_Fecha_loSujPassivo);
		m_eselSujPassivo = (Esel) findViewById(R.id.frmFacturaCli1_Ins_Fecha_eselSujPassivo);
		
		m_butInverter = (EButton) findViewById(R.id.frmFacturaCli1_Ins_Fecha_butInverter);
		
		m_chkVisualizarDadosTransporte = (ECheckBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_chkVerDadosTransporte);
		m_chkVerDadosCliente = (ECheckBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_chkVerDadosCliente);
		m_edatData_Inicio = (Edata) findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Inicio);
		m_edatData_Recepcao = (Edata) findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Recepcao);
		m_edatData_Fim = (Edata) findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Fim);
		m_edatData_Entrega = (Edata) findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Entrega);
		m_ehorHora_Inicio = (Ehora) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ehorHora_Inicio);
		m_ehorHora_Fim = (Ehora) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ehorHora_Fim);
		m_txtCarga_ArmazemDescricao = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_ArmazemDescricao);
		m_txtCarga_Localizacao = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Localizacao);
		m_txtCarga_Rua = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Rua);
		m_txtCarga_Policia = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Policia);
		m_txtCarga_Morada = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Morada);
		m_txtCarga_Localidade = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Localidade);
		m_txtCarga_Distrito = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Distrito);
		m_ctabCarga_CodPostal = (CTabPesqPostal) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCarga_CodPostal);m_ctabCarga_CodPostal._Init(m_ctx, false);
		m_ctabCarga_Pais = (CTabPesqDefault) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCarga_Pais);m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Pa\u00edses", true);m_ctabCarga_Pais._setInicialText("Pa\u00eds - Clique para selecionar");
		m_ctabCarga_Expedicao = (CTabPesqDefault) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCarga_Expedicao);m_ctabCarga_Expedicao._Init(m_ctx, "TabExpedicoes", "Expedi\u00e7\u00f5es", true);m_ctabCarga_Expedicao._setInicialText("Expedi\u00e7\u00e3o - Clique para selecionar");
		m_cmbCarga_Matricula = (ECombo) findViewById(R.id.frmFacturaCli1_Ins_Fecha_cmbCarga_Matricula);m_cmbCarga_Matricula.setMaxLength(30);
		
		m_txtDescarga_ArmazemDescricao = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_ArmazemDescricao);
		m_txtDescarga_Localizacao = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Localizacao);
		m_txtDescarga_Rua = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Rua);
		m_txtDescarga_Policia = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Policia);
		m_txtDescarga_Morada = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Morada);
		m_txtDescarga_Localidade = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Localidade);
		m_txtDescarga_Distrito = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Distrito);
		m_txtDescarga_EntregaID = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_EntregaID);
		m_ctabDescarga_CodPostal = (CTabPesqPostal) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabDescarga_CodPostal);m_ctabDescarga_CodPostal._Init(m_ctx, false);
		m_ctabDescarga_Pais = (CTabPesqDefault) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabDescarga_Pais);m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Pa\u00edses", true);m_ctabDescarga_Pais._setInicialText("Pa\u00eds - Clique para selecionar");
		
		// The CAE row is shown only when ParaCAE is non-zero and MainMod.CAEPrinc is not blank;
		// the blank check runs last, so it hides the row even when ParaCAE asks for it.
		// ContinuaGravar requires a CAE only while the row is visible.
		cTabPesqCAE = (CTabPesqCAE) findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCAE);
		loCae =(LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_Fecha_loCAE);
		cTabPesqCAE._Init(m_ctx, false);
        cTabPesqCAE._setConteudo(m_documento.getCAE());
        if (MainMod.config_UtilConfGeral.ParaCAE == 0)
        {
        	loCae.setVisibility(View.GONE);
        }else{
        	loCae.setVisibility(View.VISIBLE);
        }
        if (MainMod.CAEPrinc.trim().length() == 0)
        {
        	loCae.setVisibility(View.GONE);
        }
		
		
		//Inicializa objetos graficos
		m_eselSujPassivo._setTitle("Sujeito Passivo", false);
		// The choice of list depends on Retalhista being exactly 1; any other value uses the
		// non-retailer list.
		if (MainMod.config_ParamGeral.Retalhista == 1)
			m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		else m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);
		
		// The taxable-person selector appears only for movement types with Mov_PedeSujPass set;
		// its chosen key is still copied into the client in ContinuaGravar even when hidden.
		if (m_TipoMov.Mov_PedeSujPass)
			m_loSujPassivo.setVisibility(LinearLayout.VISIBLE);
		else m_loSujPassivo.setVisibility(LinearLayout.GONE);
		
		// Initial state of the transport section; onLoadDoc sets the same visibility again once
		// the document is loaded.
		if (m_TipoMov.PedeDadosTransp == 1)
		{
			m_loDadosTransporte.setVisibility(LinearLayout.VISIBLE);
			m_chkVisualizarDadosTransporte.setChecked(true);
		}else {
			m_loDadosTransporte.setVisibility(LinearLayout.GONE);
			m_chkVisualizarDadosTransporte.setChecked(false);
		}
		
		m_butCopiarDadosCliente2Descarga = (EButton) findViewById(R.id.frmFacturaCli1_Ins_Fecha_butCopiaDadosCliente2Descarga);
		// The copy is done only after confirmation; button 1 of the two-button alert is the first
		// one, "Sim".
		m_butCopiarDadosCliente2Descarga.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Alert al = new Alert(m_ctx);
				al.Show2ButtonAlert("Aten\u00e7\u00e3o", "Confirma a c\u00f3pia dos dados do cliente para o Local de Descarga?","Sim","N\u00e3o");
				al.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctxalert, int Button, String arg1, String arg2, String arg3) {
						if (Button == 1)
						{
							CopiaDadosCliente2Descarga();
						}
					}
				});
			}
		});
		
		//Iniciaiza objetos graficos
		m_vsbMain._setScrollableListviews(false);
		
		// The document number can be focused and, a few lines below, edited only when the movement
		// type allows it.
		m_txtNumero.setFocusable(m_TipoMov.Mov_PodeMexerNumero);
		// An AfectaCaixa of "NA" initialises the payment selector with false, any other value with
		// true; in both cases the starting amount is the total received in the extras.
		if (m_TipoMov.AfectaCaixa.equals("NA"))
			m_ctabPagaComoSel._Init(m_ctx, false,m_totaldoc);
		else m_ctabPagaComoSel._Init(m_ctx, true,m_totaldoc);
		m_eintCondPag._setDecimais(0);
		// The payment condition is a whole number from 0 to 999.
		m_eintCondPag._setMinMax(0, 999);
		m_eintCondPag._setTituloDialogEdit("Condi\u00e7\u00e3o de Pagamento");
		
		m_evalDescFinalPerc._setNumDec(2);
		m_evalDescFinalPerc._setEditOnAlert(true);
		m_evalDescFinalPerc.setFocusable(false);
		m_evalDescFinalPerc._setTituloDialogEdit("Desconto Final %");
		// Editing the percentage zeroes the fixed-value discount first, then simulates with the
		// percentage alone; for example entering 5 calls SimulaTotaisAssync with 5, 0 and 0.
		// Nothing happens while the field is disabled or a simulation is already running.
		m_evalDescFinalPerc.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				if (m_evalDescFinalPerc.isEnabled() && !m_documento.IsSimulandoTotais() && mCalcTotais)
				{
					mCalcTotais = false;
					m_evalDescFinalVal._setValor(0);
					mCalcTotais = true;
					m_documento.SimulaTotaisAssync(m_ctx, m_evalDescFinalPerc._getValor(), 0,0);
				}
			}
		});
		
		m_evalDescFinalVal._setNumDec(4);
		m_evalDescFinalVal._setEditOnAlert(true);
		m_evalDescFinalVal.setFocusable(false);
		m_evalDescFinalVal._setTituloDialogEdit("Desconto Final $");
		// Mirror of the percentage listener: the percentage is zeroed and the fixed amount alone
		// is simulated, for example 12.5 gives SimulaTotaisAssync with 0, 12.5 and 0.
		m_evalDescFinalVal.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				
				if (m_evalDescFinalVal.isEnabled() && !m_documento.IsSimulandoTotais() && mCalcTotais)
				{
					mCalcTotais = false;
					m_evalDescFinalPerc._setValor(0);
					mCalcTotais = true;
					m_documento.SimulaTotaisAssync(m_ctx, 0, m_evalDescFinalVal._getValor(),0);
				}
			}
		});
		
		// Total, delivered amount and change all use the general decimal places from CasaDec,
		// while the percentage uses 2 and the fixed discount 4.
		m_evalTotalDocumento._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTotalDocumento._setEditOnAlert(true);
		m_evalTotalDocumento.setFocusable(false);
		m_evalTotalDocumento._setTituloDialogEdit("Total Documento");
		// The total starts disabled; onLoadDoc enables it only when ParaDescGeralTotal is 1, and
		// then a typed total is passed as the third argument of SimulaTotaisAssync so the Doc
		// derives the discount from it.
		m_evalTotalDocumento.setEnabled(false);
		m_evalTotalDocumento.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				
				if (m_evalTotalDocumento.isEnabled() && !m_documento.IsSimulandoTotais())
				{
					m_documento.SimulaTotaisAssync(m_ctx, 0, 0,m_evalTotalDocumento._getValor());
				}
			}
		});
		
		m_evalEntregou._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalEntregou._setEditOnAlert(true);
		m_evalEntregou.setFocusable(false);
		m_evalEntregou._setTituloDialogEdit("Entregou");
		m_evalTroco._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTroco.setFocusable(false);
		
		// The column keys defined here are the names that LoadContribuintes writes and the Select
		// button reads, so the three places must keep the same spelling.
		m_lvwContribuintes._setCabHeight(40);
		m_lvwContribuintes._setRowHeight(40);
        m_lvwContribuintes._addColumn(new ListViewColumn("Contribuinte", "Contribuinte", 150, 0, 0, "",0));
        ListViewColumn col;
        col = new ListViewColumn("Nome", "Nome", 500, 0, 0, "",0);col.fillToEnd = false;
        m_lvwContribuintes._addColumn(col);
        m_lvwContribuintes._addColumn(new ListViewColumn("Morada", "Morada", 300, 0, 0, "",0));
        m_lvwContribuintes._addColumn(new ListViewColumn("Local", "Local", 300, 0, 0, "",0));
        m_lvwContribuintes._addColumn(new ListViewColumn("CodPost", "CodPost", 150, 0, 0, "",0));
        m_lvwContribuintes._addColumn(new ListViewColumn("Deferencia", "Deferencia", 100, 0, 0, "",0));
        m_lvwContribuintes._addColumn(new ListViewColumn("Pais", "Pais", 100, 0, 0, "",0));
        m_lvwContribuintes._setTextSize(18);
        m_lvwContribuintes._setDbName(MainMod.DB_EmpresaName);
        m_lvwContribuintes._setPermanentSelector(true);
        m_lvwContribuintes._setCheckBoxes(false);
        m_lvwContribuintes._InitAdapter();
        
        m_butCancelar._setAutoResizeImgs(false);
        m_butContinuar._setAutoResizeImgs(false);
        
		m_ctabPesqCodPostal._Init(m_ctx, false);
		m_ctabPesqPais._Init(m_ctx, "TabPais", "Pa\u00edses", true);
		m_ctabPesqPais._setInicialText("Pa\u00eds - Clique para selecionar");
		
		// The delivered amount starts equal to the total, so the change starts at zero.
		m_evalEntregou._setValor(m_totaldoc);
		
		// The client fields start with the loaded client's data; ContinuaGravar later copies them
		// back into the Doc's client, so edits here become the document's client data.
		m_txtContribuinte.setText(m_Cliente.Contribuinte);
		m_txtDeferencia.setText(m_Cliente.Deferencia);
		m_txtNome.setText(m_Cliente.Descricao);
		m_txtMorada.setText(m_Cliente.Morada);
		m_txtLocal.setText(m_Cliente.Local);
		m_ctabPesqCodPostal._setConteudo(m_Cliente.CodPost);
		m_ctabPesqPais._setConteudo(m_Cliente.Pais);
		
		m_dataencerramento._setDataAMD(m_sdata);
		m_lblTipo.setText(m_stipo);
		m_lblDescTipo.setText(m_TipoMov.Descricao);
		m_txtNumero.setText(m_TipoMov.Mov_ProxNumero);
		
		// The payment condition defaults to the client's own condition.
		m_eintCondPag._setValor(m_Cliente.CondPag);
		
		//Activa ou nao os objetos
		m_txtNumero.setEnabled(m_TipoMov.Mov_PodeMexerNumero);
		
		//Eventos
		m_evalEntregou.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double Valor) {
				// An amount below m_totaldoc is rejected and reset to the total; otherwise the
				// change is recomputed, for example 50 delivered on a total of 47.30 shows 2.70.
				if (m_evalEntregou._getValor() < m_totaldoc)
				{
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", "Valor inferior ao do documento!","OK");
					m_evalEntregou._setValor(m_totaldoc);
					return;
				}else{
					//Actualiza troco
					actTroco();
					return;
				}
			}
		});
		
		// Copies the selected search row into the client fields, offers to copy it to the unload
		// address and starts CarregaDadosUltMov, whose onPreExecute decides whether it really
		// runs.
		m_butSelecionar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With no rows or no selected row the button does nothing.
				if (m_lvwContribuintes._getRecordCount() <= 0) return;
				if (m_lvwContribuintes._getSelectedRecordIndex() < 0) return;
				
				m_txtContribuinte.setText(m_lvwContribuintes._getStringColumnValue("Contribuinte"));
        		m_txtNome.setText(m_lvwContribuintes._getStringColumnValue("Nome"));
        		m_txtMorada.setText(m_lvwContribuintes._getStringColumnValue("Morada"));
        		m_txtLocal.setText(m_lvwContribuintes._getStringColumnValue("Local"));
        		m_txtDeferencia.setText(m_lvwContribuintes._getStringColumnValue("Deferencia"));
        		m_ctabPesqCodPostal._setConteudo(m_lvwContribuintes._getStringColumnValue("CodPost"));
        		m_ctabPesqPais._setConteudo(m_lvwContribuintes._getStringColumnValue("Pais"));
        		
        		//Pergunta se quer copiar os dados para a zona da descarga
        		
        		Alert alt = new Alert(m_ctx);
        		// The question is only shown here; the copy happens in the listener when the
        		// answer arrives.
        		alt.Show2ButtonAlert("Aten\u00e7\u00e3o", "Quer copiar estes novos dados para o Local de Descarga?", "Sim", "N\u00e3o");
        		alt.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctxalert, int Button, String arg1, String arg2, String arg3) {
						if (Button == 1)
						{
							CopiaDadosCliente2Descarga();
						}
					}
				});
        			
        		// Started right after the question is shown, without waiting for the answer, so
        		// the last-movement data can arrive before or after the copy.
        		new CarregaDadosUltMov().execute();
        		
			}
		});
		
		

		// Only shows or hides the transport section; the transport values are still validated and
		// saved when it is hidden.
		m_chkVisualizarDadosTransporte.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (m_chkVisualizarDadosTransporte.isChecked())
				{
					m_loDadosTransporte.setVisibility(LinearLayout.VISIBLE);
					m_txtCarga_ArmazemDescricao.requestFocus();
				}else m_loDadosTransporte.setVisibility(LinearLayout.GONE);	
			}
		});
		
		m_chkVerDadosCliente.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (m_chkVerDadosCliente.isChecked())
				{
					m_loDadosCliente.setVisibility(LinearLayout.VISIBLE);
				}else m_loDadosCliente.setVisibility(LinearLayout.GONE);
			}
		});
		
		m_butContinuar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ContinuaGravar();
				
			}
		});
		
		// Leaves without closing the document and returns RESULT_CANCELED to the caller.
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// All load and unload values are read into locals before any field is written, so neither
		// side overwrites the other during the swap; nine fields per side are swapped and the
		// unload delivery id stays where it is.
		m_butInverter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String staux1;
				String t1_1 = m_txtCarga_ArmazemDescricao.getText().toString();
				String t2_1 = m_txtCarga_Localizacao.getText().toString();
				String t3_1 = m_ctabCarga_CodPostal._getConteudo().Codigo;
				String t4_1 = m_txtCarga_Rua.getText().toString();
				String t5_1 = m_txtCarga_Policia.getText().toString();
				String t6_1 = m_txtCarga_Morada.getText().toString();
				String t7_1 = m_txtCarga_Localidade.getText().toString();
				String t8_1 = m_txtCarga_Distrito.getText().toString();
				String t9_1 = m_ctabCarga_Pais._getConteudo().Codigo;
				
				String t10_1 = m_txtDescarga_ArmazemDescricao.getText().toString();
				String t11_1 = m_txtDescarga_Localizacao.getText().toString();
				String t12_1 = m_ctabDescarga_CodPostal._getConteudo().Codigo;
				String t13_1 = m_txtDescarga_Rua.getText().toString();
				String t14_1 = m_txtDescarga_Policia.getText().toString();
				String t15_1 = m_txtDescarga_Morada.getText().toString();
				String t16_1 = m_txtDescarga_Localidade.getText().toString();
				String t17_1 = m_txtDescarga_Distrito.getText().toString();
				String t18_1 = m_ctabDescarga_Pais._getConteudo().Codigo;
				staux1 = m_txtDescarga_EntregaID.getText().toString();
				
				m_txtCarga_ArmazemDescricao.setText(t10_1);
				m_txtCarga_Localizacao.setText(t11_1);
				m_ctabCarga_CodPostal._setConteudo(t12_1);
				m_txtCarga_Rua.setText(t13_1);
				m_txtCarga_Policia.setText(t14_1);
				m_txtCarga_Morada.setText(t15_1);
				m_txtCarga_Localidade.setText(t16_1);
				m_txtCarga_Distrito.setText(t17_1);
				m_ctabCarga_Pais._setConteudo(t18_1);
				
				m_txtDescarga_ArmazemDescricao.setText(t1_1);
				m_txtDescarga_Localizacao.setText(t2_1);
				m_ctabDescarga_CodPostal._setConteudo(t3_1);
				m_txtDescarga_Rua.setText(t4_1);
				m_txtDescarga_Policia.setText(t5_1);
				m_txtDescarga_Morada.setText(t6_1);
				m_txtDescarga_Localidade.setText(t7_1);
				m_txtDescarga_Distrito.setText(t8_1);
				m_ctabDescarga_Pais._setConteudo(t9_1);
				
			}
		});
		
		 m_butPesqObsGeral.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					
					// A new history picker is built on each click; choosing an entry replaces the
					// general observation text.
					CTabPesqHistObs tab = new CTabPesqHistObs(m_ctx);
					tab._Init(m_ctx, false);
					tab.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {
						
						@Override
						public void onClicou(CTabHistObs rec) {
							m_txtObsGeral.setText(rec.Observa);
						}
					});
					tab._ShowPesquisa();
				}
			});
		 
		 m_butPesqContribs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				// A new task per click, since an AsyncTask can be executed only once.
				LoadContribuintes lc = new LoadContribuintes();
				lc.execute();
			}
		});
		 
		 m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			
			@Override
			public void onLoadDoc(boolean success) {
				// On failure only the loading dialog is dismissed; the form stays as onCreate left
				// it.
				if (success)
				{
					// The payment section is hidden when AfectaCli starts with "D";
					// VerificaCamposPreenchidos uses the same test to skip the payment-method
					// requirement.
					if (!m_documento.getTipoMov().AfectaCli.startsWith("D"))
						m_loFormaPag.setVisibility(LinearLayout.VISIBLE);
					else m_loFormaPag.setVisibility(LinearLayout.GONE);
					
					// The selector is set from the client's SujeitoPassivo number turned into its
					// string key.
					m_eselSujPassivo._setChave(String.valueOf(m_documento.getCliente().SujeitoPassivo));
					
                    // The change row appears only for AfectaCli "S+".
                    if (m_documento.getTipoMov().AfectaCli.equals("S+"))
                    	m_loTroco.setVisibility(LinearLayout.VISIBLE);
                    else m_loTroco.setVisibility(LinearLayout.GONE);
                    
					
					// A Diversos client of "1" gets the client data section opened and the
					// contributor enabled; any other client gets contributor, name and the Select
					// button disabled and the section closed.
					if (m_documento.getCliente().Diversos.equals("1"))
					{
						m_chkVerDadosCliente.setChecked(true);
                        m_loDadosCliente.setVisibility(LinearLayout.VISIBLE);
                        m_txtContribuinte.setEnabled(true);
					}
					else
					{
						m_txtContribuinte.setEnabled(false);
                        m_txtNome.setEnabled(false);
                        m_butSelecionar.setEnabled(false);
                        m_chkVerDadosCliente.setChecked(false);
                        m_loDadosCliente.setVisibility(LinearLayout.GONE);
                    }
					
					//Mostra ou esconde os dados de transporte
                    if (m_documento.getTipoMov().PedeDadosTransp == 0)
                    {
                    	// The checkbox stays visible in both branches, so the user can still open
                    	// or close the section by hand.
                    	m_chkVisualizarDadosTransporte.setChecked(false);
                    	m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
                    	m_loDadosTransporte.setVisibility(LinearLayout.GONE);
                    }
                    else
                    {
                    	m_chkVisualizarDadosTransporte.setChecked(true);
                    	m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
                    	m_loDadosTransporte.setVisibility(LinearLayout.VISIBLE);
                    }
					
					// For simplified-invoice types with a non-Diversos client whose SujeitoPassivo
					// is -1, the client section is opened when CheckSujeitoPassivo returns false;
					// with any other SujeitoPassivo value nothing changes.
					if (m_documento.getTipoMov().TipoMovClassifica.equals("FS"))
					{
						boolean checksujpasssivo;
						if (m_documento.getCliente().Diversos.equals("1"))
						{
							checksujpasssivo = false;
							
						}else{	//Verifica se cliente \u00e9 isento
							if (m_documento.getCliente().SujeitoPassivo == -1)
								checksujpasssivo = !FuncoesWEuroGest.CheckSujeitoPassivo(m_ctx, m_documento.getCliente().Codigo);
							else
								checksujpasssivo = false;
							
							if (checksujpasssivo)
							{
								m_chkVerDadosCliente.setChecked(true);
		                        m_loDadosCliente.setVisibility(LinearLayout.VISIBLE);
							}
						}
					}
					
					//Verifica se for preciso o contribuinte
					if (m_documento.getCliente().Diversos.equals("0"))
					{
						// For Diversos "0" clients a contributor that fails validation against the
						// client's country only raises a warning; closing is not blocked here.
						String sret = FuncoesWEuroGest.ValidaContribuinte(m_documento.getCliente().Pais, m_documento.getCliente().Contribuinte);
						if (sret.trim().length() > 0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00E7\u00E3o", sret, "Ok").show();
						}
					}
					
					
					
					m_evalTotalDocumento._setValor(m_documento.getTotDoc());
					
					// Three discount modes: ParaDescGeralTotal 1 lets only the total be edited;
					// otherwise ParaDescGeral "1" enables percentage and value and prefills the
					// percentage from Desconto1, 2 or 3 as DescGeral says; otherwise all three are
					// locked.
					if (MainMod.config_UtilConfGeral.ParaDescGeralTotal == 1)
					{
						m_evalTotalDocumento.setEnabled(true);
						m_evalDescFinalPerc.setEnabled(false);
                        m_evalDescFinalVal.setEnabled(false);
					}else if (MainMod.config_UtilConfGeral.ParaDescGeral.equals("1"))
					{
						m_evalTotalDocumento.setEnabled(false);
                        m_evalDescFinalPerc.setEnabled(true);
                        if (MainMod.config_UtilConfGeral.DescGeral.equals("1"))
                        	m_evalDescFinalPerc._setValor(m_documento.getCliente().Desconto1);
                        else if (MainMod.config_UtilConfGeral.DescGeral.equals("2"))
                        	m_evalDescFinalPerc._setValor(m_documento.getCliente().Desconto2);
                        else if (MainMod.config_UtilConfGeral.DescGeral.equals("3"))
                        	m_evalDescFinalPerc._setValor(m_documento.getCliente().Desconto3);
                        m_evalDescFinalVal.setEnabled(true);
					}else{
						m_evalTotalDocumento.setEnabled(false);
                        m_evalDescFinalPerc.setEnabled(false);
                        m_evalDescFinalVal.setEnabled(false);
					}
					
					//Se ja houver um desc financeiro bloqueia.
					if (m_documento.getDescontoFinanceiro() > 0)
					{
						// An existing financial discount above zero locks all three fields
						// whatever mode was chosen above.
						m_evalTotalDocumento.setEnabled(false);
                        m_evalDescFinalPerc.setEnabled(false);
                        m_evalDescFinalVal.setEnabled(false);
					}
					
					// Starts transport preparation; its listener fills the transport fields and
					// dismisses the loading dialog.
					m_documento.PreparaDadosTransporte(m_ctx);
				}else m_dialog.dismiss();
			}
		});
		 
		 m_documento.LoadDoc(m_ctx,"F");
		 
		 // Not cancellable; dismissed in onPreparaDadosTransporte, or in onLoadDoc when loading fails.
		 m_dialog = new ProgressDialog(m_ctx);
		 // Shown after LoadDoc has been called and cancellable only by the listeners named above.
		 m_dialog.setCancelable(false);
		 m_dialog.setTitle("Aguarde por favor");
		 m_dialog.setMessage("Carregado dados do documento!");
         m_dialog.show();
		 
         //Preenche os campos com os dados de transporte preparados pelo documento
         m_documento.setOnPreparaDadosTransporteListener(new Doc.onPreparaDadosTransporteListener() {
			
			@Override
			public void onPreparaDadosTransporte(boolean success) {
				// The dialog is dismissed whether preparation succeeds or fails; on failure the
				// fields keep the values set in onCreate.
				m_dialog.dismiss();
				if (success)
				{
					m_txtCarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Carga_ArmazemDescricao);
					m_txtCarga_Localizacao.setText(m_documento.getDadosTransp().Carga_Localizacao);
					m_ctabCarga_CodPostal._setConteudo(m_documento.getDadosTransp().Carga_CodPostal);
					m_txtCarga_Rua.setText(m_documento.getDadosTransp().Carga_Rua);
					m_txtCarga_Policia.setText(m_documento.getDadosTransp().Carga_Policia);
					m_txtCarga_Morada.setText(m_documento.getDadosTransp().Carga_Morada);
					m_txtCarga_Localidade.setText(m_documento.getDadosTransp().Carga_Localidade);
					m_txtCarga_Distrito.setText(m_documento.getDadosTransp().Carga_Distrito);
					m_ctabCarga_Pais._setConteudo(m_documento.getDadosTransp().Carga_Pais);
					
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
			    	m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
			    	m_ctabDescarga_CodPostal._setConteudo(m_documento.getDadosTransp().Descarga_CodPostal);
			    	m_txtDescarga_Rua.setText(m_documento.getDadosTransp().Descarga_Rua);
			    	m_txtDescarga_Policia.setText(m_documento.getDadosTransp().Descarga_Policia);
			    	m_txtDescarga_Morada.setText(m_documento.getDadosTransp().Descarga_Morada);
			    	m_txtDescarga_Localidade.setText(m_documento.getDadosTransp().Descarga_Localidade);
			    	m_txtDescarga_Distrito.setText(m_documento.getDadosTransp().Descarga_Distrito);
			    	m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
			    	m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
					
			    	m_edatData_Inicio._setDataAMD(m_documento.getDadosTransp().Data_Inicio);
					m_ehorHora_Inicio._setHoraHH_MM(m_documento.getDadosTransp().Hora_Inicio);
					m_edatData_Fim._setDataAMD(m_documento.getDadosTransp().Data_Fim);
					m_ehorHora_Fim._setHoraHH_MM(m_documento.getDadosTransp().Hora_Fim);
					m_edatData_Recepcao._setDataAMD(m_documento.getDadosTransp().Data_Recepcao);
					m_edatData_Entrega._setDataAMD(m_documento.getDadosTransp().Data_Entrega);
					// The payment method preselected is the client's PagaComo; the selector is
					// locked unless ParaFormaPag is 1.
					m_ctabPagaComoSel._setSelected(m_documento.getCliente().PagaComo);
					
					 if (MainMod.config_UtilConfGeral.ParaFormaPag != 1)
						 m_ctabPagaComoSel.setEnabled(false);
					
					// ind is the 1-based position of each VAT summary line and picks the matching
					// reason slot; lines past the sixth match no slot and are not shown.
					int ind = 0;
					boolean tem_iseisento=false;
					for(DocIva div : m_documento.getResIva())
					{
						ind++;
						// The flag is tested only on lines with a non-blank code until one has a
						// zero rate, and then stays true; rates 23 then 0 give false then true.
						if (!tem_iseisento && div.Codigo.trim().length() > 0)
						{
							tem_iseisento = div.Taxa==0?true:false;
						}
						
						// Called for every line, so a slot whose line is not exempt is hidden and
						// still gets its VAT code text.
						MostraEscondeMotivoIseIva(ind,div.Codigo);
					}
					
					// The whole reasons section is shown only if at least one coded line has a
					// zero rate.
					if (tem_iseisento)
						m_loMotivosIsencao.setVisibility(LinearLayout.VISIBLE);
					else m_loMotivosIsencao.setVisibility(LinearLayout.GONE);
					
					//Verifica se o documento de venda consta da guia de transporte anteriormente registada
					if (m_documento.getTipoMov().AfectaStk.equals("S+"))
					{
						// For AfectaStk "S+" a non-blank result lists products missing from the
						// last transport guide on the device; it is a warning and closing can
						// continue.
						String sprods = FuncoesWEuroGest.CheckGuiasDocumento(m_ctx, m_documento.getTipoMov().Codigo, "", "", m_documento.getCliente().Codigo, MainMod.config_ExportVendedores.UtilAssoc);
						if (sprods.trim().length() > 0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", "Foram encontrados produtos que n\u00e3o constam da \u00faltima guia de transporte registada no equipamento:\n(" + sprods + ").", "OK");
						}
					}
				}
			}
		});
         
         
         
		//Validacoes dos objetos visuais
		if (!MainMod.config_UtilConfGeral.ParaCargas.equals("1"))
		{
			// These enablement rules run in onCreate after LoadDoc has been started, independently
			// of the loading listeners.
			m_txtCarga_ArmazemDescricao.setEnabled(false);
			m_txtCarga_Localizacao.setEnabled(false);
			m_ctabCarga_CodPostal.setEnabled(false);
			m_txtCarga_Rua.setEnabled(false);
			m_txtCarga_Policia.setEnabled(false);
			m_txtCarga_Morada.setEnabled(false);
			m_txtCarga_Localidade.setEnabled(false);
			m_txtCarga_Distrito.setEnabled(false);
			m_ctabCarga_Pais.setEnabled(false);
			m_ctabCarga_Expedicao.setEnabled(false);
		}
		
		// The plate combo is editable only when ParaMatricula is 1; the plate is still saved in
		// ContinuaGravar.
		if (MainMod.config_UtilConfGeral.ParaMatricula != 1)
			m_cmbCarga_Matricula.setEnabled(false);
		
		// With ParaDescargas not 1 the unload fields are locked but can still be filled by the
		// address pickers, the copy button and the swap button.
		if (MainMod.config_UtilConfGeral.ParaDescargas != 1)
		{
			m_txtDescarga_ArmazemDescricao.setEnabled(false);
	    	m_txtDescarga_Localizacao.setEnabled(false);
	    	m_ctabDescarga_CodPostal.setEnabled(false);
	    	m_txtDescarga_Rua.setEnabled(false);
	    	m_txtDescarga_Policia.setEnabled(false);
	    	m_txtDescarga_Morada.setEnabled(false);
	    	m_txtDescarga_Localidade.setEnabled(false);
	    	m_txtDescarga_Distrito.setEnabled(false);
	    	m_ctabDescarga_Pais.setEnabled(false);
	    	m_txtDescarga_EntregaID.setEnabled(false);
		}
		
		// Transport dates and times are locked unless ParaCargas_DH is 1; they still keep the
		// values from PreparaDadosTransporte and are validated later.
		if (MainMod.config_UtilConfGeral.ParaCargas_DH != 1)
		{
			m_edatData_Inicio.setEnabled(false);
			m_ehorHora_Inicio.setEnabled(false);
			m_edatData_Fim.setEnabled(false);
			m_ehorHora_Fim.setEnabled(false);
			m_edatData_Recepcao.setEnabled(false);
			m_edatData_Entrega.setEnabled(false);
		}
		
		// When the closing date is locked the document keeps the date received in the extras.
		if (!MainMod.config_UtilConfGeral.ParaData.equals("1"))
			m_dataencerramento.setEnabled(false);
		
		if (MainMod.config_UtilConfGeral.paraCondPag != 1)
			m_eintCondPag.setEnabled(false);
		
		if (MainMod.config_UtilConfGeral.ParaObsExtrato != 1)
			m_txtObsExtrato.setEnabled(false);
		
		if (MainMod.config_UtilConfGeral.ParaObsGerais != 1)
		{
			m_txtObsGeral.setEnabled(false);
			m_butPesqObsGeral.setEnabled(false);
		}
		
		// When the general discount is off, both discount fields are disabled; with
		// ParaDescGeralTotal 0 the percentage is still prefilled from the client's discount chosen
		// by DescGeral, for example "2" uses Desconto2.
		if (!MainMod.config_UtilConfGeral.ParaDescGeral.equals("1"))
		{
			m_evalDescFinalPerc.setEnabled(false);
			m_evalDescFinalVal.setEnabled(false);
			// onLoadDoc may run later and set the discount fields again with its own rules.
			String descgeral = MainMod.config_UtilConfGeral.DescGeral;
			
			if (MainMod.config_UtilConfGeral.ParaDescGeralTotal == 0)
			{
				if (descgeral.equals("1"))
					m_evalDescFinalPerc._setValor(m_Cliente.Desconto1);
				else if (descgeral.equals("2"))
					m_evalDescFinalPerc._setValor(m_Cliente.Desconto2);
				else if (descgeral.equals("3"))
					m_evalDescFinalPerc._setValor(m_Cliente.Desconto3);
			}
		}
		
		//Carrega as matriculas ja usadas nos movimentos
		CarregaMatriculas cm = new CarregaMatriculas();
		// The combo is passed as the task's single parameter and filled from the background
		// thread.
		cm.execute(m_cmbCarga_Matricula);
	}
	
	/**
	 * The change is the absolute difference between m_totaldoc and the amount delivered, so it is
	 * never negative; 100 delivered on 90 gives 10. It uses m_totaldoc, not the total field.
	 */
	private void actTroco()
	{
		//Actualiza troco
		m_evalTroco._setValor(Math.abs(m_totaldoc-m_evalEntregou._getValor()));
	}
	
	/**
	 * Each check returns at the first failure with a message; only when all pass are the form
	 * values copied into the Doc and FechaDocumento0 started.
	 */
	private void ContinuaGravar()
	{
		// This check uses the total field, while the Entregou alert uses m_totaldoc.
		if (m_evalEntregou._getValor() < m_evalTotalDocumento._getValor())
		{
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Aten\u00E7\u00E3o", "Valor entregue inferior ao total do documento!","OK");
			m_evalEntregou.requestFocus();
			return;
		}
		// The total must equal the sum of the selected payment values as an exact comparison of
		// the two doubles.
		if (m_evalTotalDocumento._getValor() != m_ctabPagaComoSel._getValorSelecionados())
		{
			new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o:", "O total do documento n\u00e3o corresponde ao valor indicado nas v\u00e1rias formas de pagamento!", "Ok");
			return;
		}

		// A CAE is required only while its row is visible; otherwise whatever the picker holds,
		// even blank, is stored in the Doc.
		if (loCae.getVisibility() == View.VISIBLE && cTabPesqCAE._getConteudo().Codigo.trim().length() == 0)
        {
        	new Alert(m_ctx).ShowInfoAlert("Selec\u00e7\u00e3o de CAE", "N\u00e3o indicou o CAE", "Voltar");
        	return;
        }
        else m_documento.setCAE(cTabPesqCAE._getConteudo().Codigo);
		
		// The series must be valid for the chosen closing date, not the date received in the
		// extras.
		FuncoesWEuroGest_Val_Msg_RET vserie = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx, m_documento.getTipoMov().Codigo, m_dataencerramento._getDataAMD(),false);
		
		if (!vserie.blnRet)
		{
			VibraSounds.Play_Fail(m_ctx);
			Alert alt = new Alert(m_ctx);
			alt.ShowInfoAlert("Aten\u00E7\u00E3o", vserie.Msg,"Ok").show();
			return;
		}
		
		// Reasons are copied into the Doc's VAT lines before the other fields, from the slots'
		// current text and pickers.
		setMotivosIsencao2DOC();	//Acerta os motivos de isencao
        
		
		// The closing date is stored before VerificaCamposPreenchidos and Controlo_DiasData, which
		// read it from the Doc.
		m_documento.setData(m_dataencerramento._getDataAMD());
		m_documento.getCliente().CondPag = m_eintCondPag._getValor();
		
		m_documento.setObservaExt(m_txtObsExtrato.getText().toString());
		m_documento.setObserva(m_txtObsGeral.getText().toString());
		
		// The payment methods chosen here replace any set on the Doc earlier; the discount given
		// is the client's own DescontoPP.
		m_documento.setPagaComo(m_ctabPagaComoSel._getSelecionados());
		m_documento.setDescontoPP(m_documento.getCliente().DescontoPP);
		// The form overwrites the Doc client's contributor, name, salutation, address and
		// locality, so validation and closing see the typed values.
		m_documento.getCliente().Contribuinte = m_txtContribuinte.getText().toString();
		m_documento.getCliente().Descricao = m_txtNome.getText().toString();
		m_documento.getCliente().Deferencia = m_txtDeferencia.getText().toString();
		m_documento.getCliente().Morada = m_txtMorada.getText().toString();
		m_documento.getCliente().Local = m_txtLocal.getText().toString();
		int i222 = 0;
        // The selector key is turned into an int through Funcoes.int_dr and stored as the client's
        // SujeitoPassivo.
        i222 = Funcoes.int_dr(m_eselSujPassivo._getChave());
        m_documento.getCliente().SujeitoPassivo = i222;
		
    	// Postal code and country come from the pickers' current codes.
    	m_documento.getCliente().CodPost = m_ctabPesqCodPostal._getConteudo().Codigo;
    	m_documento.getCliente().Pais = m_ctabPesqPais._getConteudo().Codigo;
    	
    	// Transport dates and times are copied even when the transport section is hidden, because
    	// VerificaCamposPreenchidos always checks them.
    	m_documento.getDadosTransp().Data_Inicio = m_edatData_Inicio._getDataAMD();
    	m_documento.getDadosTransp().Hora_Inicio = m_ehorHora_Inicio._getHoraHH_MM();
    	m_documento.getDadosTransp().Data_Recepcao = m_edatData_Recepcao._getDataAMD();
    	m_documento.getDadosTransp().Data_Fim = m_edatData_Fim._getDataAMD();
    	m_documento.getDadosTransp().Hora_Fim = m_ehorHora_Fim._getHoraHH_MM();
    	m_documento.getDadosTransp().Data_Entrega = m_edatData_Entrega._getDataAMD();
    	
    	m_documento.getDadosTransp().Carga_ArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
		m_documento.getDadosTransp().Carga_Localizacao = m_txtCarga_Localizacao.getText().toString();
		m_documento.getDadosTransp().Carga_CodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
		m_documento.getDadosTransp().Carga_Rua = m_txtCarga_Rua.getText().toString();
		m_documento.getDadosTransp().Carga_Policia = m_txtCarga_Policia.getText().toString();
		m_documento.getDadosTransp().Carga_Morada = m_txtCarga_Morada.getText().toString();
		m_documento.getDadosTransp().Carga_Localidade = m_txtCarga_Localidade.getText().toString();
		m_documento.getDadosTransp().Carga_Distrito = m_txtCarga_Distrito.getText().toString();
		m_documento.getDadosTransp().Carga_Pais = m_ctabCarga_Pais._getConteudo().Codigo;
		
		// The plate is stored in upper case.
		m_documento.setMatricula(m_cmbCarga_Matricula._getText().toUpperCase());
		m_documento.setModoExpedicao(m_ctabCarga_Expedicao._getConteudo().Codigo);
		
		//Matricula (max. 30 caracteres) seguida da descricao da expedicao
		{
			// The load delivery id is the plate text cut to 30 characters, a space and the
			// expedition description, trimmed; plate "12-AB-34" with description "Van" gives
			// "12-AB-34 Van", and a blank plate leaves just "Van".
			String aux1 = m_cmbCarga_Matricula._getTexto().trim();
			if (aux1.length() > 30)
				aux1 = aux1.substring(0, 30);
			aux1 += " " + m_ctabCarga_Expedicao._getConteudo().Descricao;
			m_documento.getDadosTransp().Carga_EntregaID = aux1;
			m_documento.getDadosTransp().Carga_EntregaID = m_documento.getDadosTransp().Carga_EntregaID.trim();
		}
		
		
		// Unload values are copied exactly as shown in the fields, whatever picker or copy filled
		// them.
		m_documento.getDadosTransp().Descarga_ArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
		m_documento.getDadosTransp().Descarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
		m_documento.getDadosTransp().Descarga_CodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
		m_documento.getDadosTransp().Descarga_Rua = m_txtDescarga_Rua.getText().toString();
		m_documento.getDadosTransp().Descarga_Policia = m_txtDescarga_Policia.getText().toString();
		m_documento.getDadosTransp().Descarga_Morada = m_txtDescarga_Morada.getText().toString();
		m_documento.getDadosTransp().Descarga_Localidade = m_txtDescarga_Localidade.getText().toString();
		m_documento.getDadosTransp().Descarga_Distrito = m_txtDescarga_Distrito.getText().toString();
		m_documento.getDadosTransp().Descarga_Pais = m_ctabDescarga_Pais._getConteudo().Codigo;
		m_documento.getDadosTransp().Descarga_EntregaID = m_txtDescarga_EntregaID.getText().toString();
		
		// The delivered amount reaches the Doc only here, after passing the check at the top.
		m_documento.setEntregou(m_evalEntregou._getValor());
		
		//Verifica se esta tudo OK
		Erro er = VerificaCamposPreenchidos();
		// A negative Number means a blocking problem; its Description is shown in a long toast.
		if (er.Number < 0)
		{
			Toast.makeText(m_ctx, er.Description, Toast.LENGTH_LONG).show();
			return;
		}
		
		//Verifica data para controlar dias a mais
		RetDiversos retd = FuncoesWEuroGest.Controlo_DiasData(m_documento.getData());
		// The day-count control runs on the date already stored in the Doc.
		if (retd.boolResult == false)
		{
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Aten\u00E7\u00E3o", retd.retMsg,"OK");
			return;
		}
		
		// Runs when any of address, locality or country is blank. For types that do not ask for
		// transport data only the blank ones are filled, with "Desconhecido" or "PT", and closing
		// continues; otherwise the user picks 0 to go back, 1 to fill all three or 2 to continue
		// as is.
		if (m_documento.getCliente().Morada.trim().length()==0 || m_documento.getCliente().Local.trim().length()==0 || m_documento.getCliente().Pais.trim().length()==0)
		{
			if (m_documento.getTipoMov().PedeDadosTransp == 0)
			{
				if (m_documento.getCliente().Morada.trim().length()==0)
					m_txtMorada.setText("Desconhecido");
				if (m_documento.getCliente().Local.trim().length()==0)
					m_txtLocal.setText("Desconhecido");
				if (m_documento.getCliente().Pais.trim().length()==0)
					m_ctabPesqPais._setConteudo("PT");
				m_documento.getCliente().Morada = m_txtMorada.getText().toString();
				m_documento.getCliente().Local = m_txtLocal.getText().toString();
				m_documento.getCliente().Pais = m_ctabPesqPais._getConteudo().Codigo;
				FechaDocumento0();
				return;
			}
			
			Alert al = new Alert(m_ctx);
    		// The options string lists key and text pairs separated by semicolons, with "0"
    		// preselected.
    		al.ShowSingleSelDialog("Tratamento do Documento\nN\u00e3o preencheu todos os campos referentes \u00e0 morada do cliente.\nEstes campos s\u00e3o obrigat\u00f3rios para efeitos de exporta\u00e7\u00e3o do SAF-T PT!", "OK", "Cancelar", "0:Voltar atr\u00e1s e preencher os campos;1:Continuar preenchendo os campos em falta com 'Desconhecido';2:Continuar sem preencher os campos;", "0");
    		al.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctxalert, int Button, String ButtonName, String btnNome, String Value) {
					// Button 1 is OK; the chosen option's key comes in ButtonName, and option 0 or
					// Cancel leaves the user on the form.
					if (Button == 1)
					{
						// Option 1 overwrites all three fields, even those already filled.
						if (ButtonName.trim().equals("1"))
						{
							m_txtMorada.setText("Desconhecido");
							m_txtLocal.setText("Desconhecido");
							m_ctabPesqPais._setConteudo("PT");
							m_documento.getCliente().Morada = m_txtMorada.getText().toString();
							m_documento.getCliente().Local = m_txtLocal.getText().toString();
							m_documento.getCliente().Pais = m_ctabPesqPais._getConteudo().Codigo;
							FechaDocumento0();
							return;
						}else if (ButtonName.trim().equals("2"))
						{
							FechaDocumento0();
							return;
						}
					}
				}
			});
			return;
		}
		// Reached only when the client address is complete.
		FechaDocumento0();
	}
	
	/**
	 * Copies the client's address, locality, postal code, country and district into the unload
	 * fields and clears street and number; warehouse description, location and delivery id are
	 * left as they are.
	 */
	private void CopiaDadosCliente2Descarga()
	{
		m_txtDescarga_Morada.setText(m_txtMorada.getText().toString());
		m_txtDescarga_Localidade.setText(m_txtLocal.getText().toString());
		m_ctabDescarga_CodPostal._setConteudo(m_ctabPesqCodPostal._getConteudo().Codigo);
		m_ctabDescarga_Pais._setConteudo(m_ctabPesqPais._getConteudo().Codigo);
		m_txtDescarga_Distrito.setText(m_ctabPesqCodPostal._getConteudo().Distrito);
		
		m_txtDescarga_Rua.setText("");
		m_txtDescarga_Policia.setText("");
	}
	
	private void setMotivosIsencao2DOC()
	{
		//Passa os motivos de isencao escolhidos para as linhas de IVA do documento
		for(DocIva div : m_documento.getResIva())
		{
			// Each VAT line is matched against the slot codes in order 1 to 6 and stops at the
			// first match; with two lines of the same code both get the first matching slot's
			// reason.
			if (div.Codigo.equals(m_txtCodigoMotivo1.getText().toString()))
			{
				// The reason is written only when the picker is visible; a hidden slot leaves the
				// line's MotivoIse unchanged, and a line whose code matches no slot also keeps its
				// reason.
				if (m_ctabPesqMotivo1.getVisibility() == View.VISIBLE)
					div.MotivoIse = m_ctabPesqMotivo1._getConteudo().Codigo;
				continue;
			}
			if (div.Codigo.equals(m_txtCodigoMotivo2.getText().toString()))
			{
				if (m_ctabPesqMotivo2.getVisibility() == View.VISIBLE)
					div.MotivoIse = m_ctabPesqMotivo2._getConteudo().Codigo;
				continue;
			}
			if (div.Codigo.equals(m_txtCodigoMotivo3.getText().toString()))
			{
				if (m_ctabPesqMotivo3.getVisibility() == View.VISIBLE)
					div.MotivoIse = m_ctabPesqMotivo3._getConteudo().Codigo;
				continue;
			}
			if (div.Codigo.equals(m_txtCodigoMotivo4.getText().toString()))
			{
				if (m_ctabPesqMotivo4.getVisibility() == View.VISIBLE)
					div.MotivoIse = m_ctabPesqMotivo4._getConteudo().Codigo;
				continue;
			}
			if (div.Codigo.equals(m_txtCodigoMotivo5.getText().toString()))
			{
				if (m_ctabPesqMotivo5.getVisibility() == View.VISIBLE)
					div.MotivoIse = m_ctabPesqMotivo5._getConteudo().Codigo;
				continue;
			}
			if (div.Codigo.equals(m_txtCodigoMotivo6.getText().toString()))
			{
				if (m_ctabPesqMotivo6.getVisibility() == View.VISIBLE)
					div.MotivoIse = m_ctabPesqMotivo6._getConteudo().Codigo;
				continue;
			}
		}
	}
	private void MostraEscondeMotivoIseIva(int posmotivo,String codiva)
	{
		//Configura os campos visiveis ou nao para o motivo de isencao consoante o IVA associado
		CTabIva ctabiva = new CTabIva();
		// The VAT table row is loaded only for a non-blank code; a blank code counts as not
		// exempt.
		boolean hasCodIva = codiva.trim().length()>0;
		if (hasCodIva)	ctabiva.LoadDB(m_ctx, codiva);
		String smsg = "";
		// Exempt means a zero rate in the VAT table.
		boolean isento = hasCodIva?ctabiva.Taxa==0:false;
		// The six branches are identical except for the slot they touch; a position outside 1 to 6
		// changes nothing.
		if (posmotivo==1)
		{
			if (isento)
			{
				m_txtCodigoMotivo1.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo1.setVisibility(View.VISIBLE);
				// If the VAT code has a default reason it is loaded and validated; a valid one
				// locks the picker, an invalid one clears it and its message is collected for the
				// toast.
				if (ctabiva.MotivoIseIva.trim().length() > 0)
				{
					m_ctabPesqMotivo1._setConteudo(ctabiva.MotivoIseIva);
					String sval = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1,true);
					if (sval.length()>0)
					{
						m_ctabPesqMotivo1._Clear();
						if (sval.trim().length()>0 && !smsg.contains(sval)) smsg+=sval;
					}else m_ctabPesqMotivo1.setEnabled(false);
				}else{
					// Without a default reason the picker is cleared and left for the user.
					m_ctabPesqMotivo1._Clear();
					m_ctabPesqMotivo1.setEnabled(true);
				}
			}else{
				// A non-exempt line hides its slot, so setMotivosIsencao2DOC skips it and
				// VerificaCamposPreenchidos does not ask for it.
				m_txtCodigoMotivo1.setVisibility(View.GONE);
				m_ctabPesqMotivo1.setVisibility(View.GONE);
			}
			// The code text is set whether the slot is shown or hidden, because
			// setMotivosIsencao2DOC matches VAT lines against it.
			m_txtCodigoMotivo1.setText(codiva);
		}else if (posmotivo==2)
		{
			if (isento)
			{
				m_txtCodigoMotivo2.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo2.setVisibility(View.VISIBLE);
				if (ctabiva.MotivoIseIva.trim().length() > 0)
				{
					m_ctabPesqMotivo2._setConteudo(ctabiva.MotivoIseIva);
					String sval = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2,true);
					if (sval.length()>0)
					{
						m_ctabPesqMotivo2._Clear();
						if (sval.trim().length()>0 && !smsg.contains(sval)) smsg+=sval;
					}else m_ctabPesqMotivo2.setEnabled(false);
				}else{
					m_ctabPesqMotivo2._Clear();
					m_ctabPesqMotivo2.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo2.setVisibility(View.GONE);
				m_ctabPesqMotivo2.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo2.setText(codiva);
		}else if (posmotivo==3)
		{
			if (isento)
			{
				m_txtCodigoMotivo3.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo3.setVisibility(View.VISIBLE);
				if (ctabiva.MotivoIseIva.trim().length() > 0)
				{
					m_ctabPesqMotivo3._setConteudo(ctabiva.MotivoIseIva);
					String sval = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3,true);
					if (sval.length()>0)
					{
						m_ctabPesqMotivo3._Clear();
						if (sval.trim().length()>0 && !smsg.contains(sval)) smsg+=sval;
					}else m_ctabPesqMotivo3.setEnabled(false);
				}else{
					m_ctabPesqMotivo3._Clear();
					m_ctabPesqMotivo3.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo3.setVisibility(View.GONE);
				m_ctabPesqMotivo3.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo3.setText(codiva);
		}else if (posmotivo==4)
		{
			if (isento)
			{
				m_txtCodigoMotivo4.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo4.setVisibility(View.VISIBLE);
				if (ctabiva.MotivoIseIva.trim().length() > 0)
				{
					m_ctabPesqMotivo4._setConteudo(ctabiva.MotivoIseIva);
					String sval = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4,true);
					if (sval.length()>0)
					{
						m_ctabPesqMotivo4._Clear();
						if (sval.trim().length()>0 && !smsg.contains(sval)) smsg+=sval;
					}else m_ctabPesqMotivo4.setEnabled(false);
				}else{
					m_ctabPesqMotivo4._Clear();
					m_ctabPesqMotivo4.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo4.setVisibility(View.GONE);
				m_ctabPesqMotivo4.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo4.setText(codiva);
		}else if (posmotivo==5)
		{
			if (isento)
			{
				m_txtCodigoMotivo5.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo5.setVisibility(View.VISIBLE);
				if (ctabiva.MotivoIseIva.trim().length() > 0)
				{
					m_ctabPesqMotivo5._setConteudo(ctabiva.MotivoIseIva);
					String sval = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5,true);
					if (sval.length()>0)
					{
						m_ctabPesqMotivo5._Clear();
						if (sval.trim().length()>0 && !smsg.contains(sval)) smsg+=sval;
					}else m_ctabPesqMotivo5.setEnabled(false);
				}else{
					m_ctabPesqMotivo5._Clear();
					m_ctabPesqMotivo5.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo5.setVisibility(View.GONE);
				m_ctabPesqMotivo5.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo5.setText(codiva);
		}else if (posmotivo==6)
		{
			if (isento)
			{
				m_txtCodigoMotivo6.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo6.setVisibility(View.VISIBLE);
				if (ctabiva.MotivoIseIva.trim().length() > 0)
				{
					m_ctabPesqMotivo6._setConteudo(ctabiva.MotivoIseIva);
					String sval = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6,true);
					if (sval.length()>0)
					{
						m_ctabPesqMotivo6._Clear();
						if (sval.trim().length()>0 && !smsg.contains(sval)) smsg+=sval;
					}else m_ctabPesqMotivo6.setEnabled(false);
				}else{
					m_ctabPesqMotivo6._Clear();
					m_ctabPesqMotivo6.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo6.setVisibility(View.GONE);
				m_ctabPesqMotivo6.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo6.setText(codiva);
		}
		
		// smsg is local and only one position runs per call, so at most one toast is shown each
		// call.
		if (smsg.trim().length()>0)
		{
			Toast.makeText(m_ctx, smsg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A return movement (AfectaStk "S-") for country "PT" and contributor "999999990" asks for
	 * confirmation and then goes straight to FechaDocumento; any other case first checks the
	 * simplified-invoice limit and opens its dialog when that check returns a message.
	 */
	private void FechaDocumento0()
	{
		if (m_documento.getTipoMov().AfectaStk.equals("S-") && m_ctabPesqPais._getConteudo().Codigo.equals("PT") && m_txtContribuinte.getText().toString().equals("999999990"))
		{
			Alert alt = new Alert(m_ctx);
			alt.Show2ButtonAlert("Aten\u00e7\u00e3o!", "N\u00e3o deve efetuar uma devolu\u00e7\u00e3o para um contribuinte 999999990!\nContinuar?", "Sim", "N\u00e3o");
			alt.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctxalert, int Button, String arg1, String arg2, String arg3) {
					if (Button == 1)
						FechaDocumento();
				}
			});
		}else{
			// The selected taxable-person key is passed as is to the limit check.
			String cliputaocliente = m_eselSujPassivo._getChave();
			String codiva1="",codiva2="",codiva3="",codiva4="",codiva5="",codiva6="";
			// Up to the first six VAT codes are passed; missing positions stay empty strings, so a
			// two-line document sends two codes and four blanks.
			if (m_documento.getResIva().size() > 0)
				codiva1 = m_documento.getResIva().get(0).Codigo;
			if (m_documento.getResIva().size() > 1)
				codiva2 = m_documento.getResIva().get(1).Codigo;
			if (m_documento.getResIva().size() > 2)
				codiva3 = m_documento.getResIva().get(2).Codigo;
			if (m_documento.getResIva().size() > 3)
				codiva4 = m_documento.getResIva().get(3).Codigo;
			if (m_documento.getResIva().size() > 4)
				codiva5 = m_documento.getResIva().get(4).Codigo;
			if (m_documento.getResIva().size() > 5)
				codiva6 = m_documento.getResIva().get(5).Codigo;
			
			// Cleared before each check so a receipt flag set in an earlier pass through the
			// dialog does not carry over into this close.
			m_documento.setProcessaFSRecibo(false, "");
			String sFSCheckLimit = FuncoesWEuroGest.CheckLimiteFS(m_ctx, m_TipoMov, m_Cliente, codiva1, codiva2, codiva3, codiva4, codiva5, codiva6, m_documento.getTotDoc(), m_documento.getTotIva(), cliputaocliente);
			// A non-blank result is the message shown in the dialog; a blank one closes the
			// document straight away.
			if (sFSCheckLimit.trim().length() > 0)
			{
				(m_dialog_FS = new Dialog(m_ctx)).setTitle("Controlo de Faturas Simplificadas");
				// The platform title view may not exist in this dialog style, hence the null check
				// before styling it.
				TextView alertTitle = (TextView) m_dialog_FS.findViewById(android.R.id.title);
				if (alertTitle != null)
				{
					alertTitle.setGravity(Gravity.CENTER);
					alertTitle.setTextSize(25);
				}
				
				// The content view is set after the title is styled and before any findViewById on
				// the dialog.
				m_dialog_FS.setContentView(R.layout.frmfacturacli1_ins_fsalteratipo);
				if (bigscr){ Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_FS,0.75f , 0.9f); }
				else{ Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_FS,0.95f , 1.0f); }
				m_vsbFS = (VerticalScrollView) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_vsb);m_vsbFS._setScrollableListviews(false);
				txtMsg_FS = (TextView) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtMsg);
				txtContribuinte_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtContribuinte);
				// The watcher refers to the other dialog fields, which are looked up below; they
				// are assigned before the text is set further down, which is when the watcher
				// first runs.
				txtContribuinte_FS.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						//Se o cliente for diversos, verifica se ja existe um cliente com o contribuinte introduzido e usa os seus dados
						
						if (txtContribuinte_FS.isEnabled() && m_documento.getCliente().Diversos.equals("1") && !s.toString().equals("999999990"))
						{
							// Only for a Diversos "1" document, an enabled field and a contributor
							// other than "999999990"; a matching client fills and locks every
							// field, so later edits are ignored because the field is disabled,
							// while no match keeps the fields open.
							CTabClientes cli = new CTabClientes();
							if (cli.LoadFromContrib(m_ctx, s.toString()))
							{
								VibraSounds.Play_Fail(m_ctx);
								Toast.makeText(m_dialog_FS.getContext(), "Foi encontrado um cliente com o contribuinte introduzido!\nNeste caso ser\u00e1 este o cliente a utilizar.", Toast.LENGTH_LONG).show();
								
								txtDeferencia_FS.setText(cli.Deferencia);
								txtNome_FS.setText(cli.Descricao);
								txtMorada_FS.setText(cli.Morada);
								txtLocal_FS.setText(cli.Local);
								ctabPesqPostal_FS._setConteudo(cli.CodPost);
								ctabPesqPais_FS._setConteudo(cli.Pais);
								CodCliFSUsar = cli.Codigo;
								
								txtContribuinte_FS.setEnabled(false);
								txtDeferencia_FS.setEnabled(false);
								txtNome_FS.setEnabled(false);
								txtMorada_FS.setEnabled(false);
								txtLocal_FS.setEnabled(false);
								ctabPesqPostal_FS.setEnabled(false);
								ctabPesqPais_FS.setEnabled(false);
							}else{
								txtContribuinte_FS.setEnabled(true);
								txtDeferencia_FS.setEnabled(true);
								txtNome_FS.setEnabled(true);
								txtMorada_FS.setEnabled(true);
								txtLocal_FS.setEnabled(true);
								ctabPesqPostal_FS.setEnabled(true);
								ctabPesqPais_FS.setEnabled(true);
							}
						}
					}
				});
				// Defaults to the document's client; the watcher replaces it when the contributor
				// belongs to an existing client.
				CodCliFSUsar = m_documento.getCliente().Codigo;
				txtDeferencia_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtDeferencia);
				txtNome_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtNome);
				txtMorada_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtMorada);
				txtLocal_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtLocal);
				ctabPesqPostal_FS = (CTabPesqPostal) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqPostal);
				ctabPesqPostal_FS._Init(m_ctx, false);
				ctabPesqPais_FS = (CTabPesqDefault) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqPais);
				// Unlike the main form, the dialog's country picker is initialised with false as
				// its last argument.
				ctabPesqPais_FS._Init(m_ctx, "TabPais", "Paises", false);
				
				ctabPesqTipoMovVenda_FS = (CTabPesqTipoMov) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqTipoMovVenda);ctabPesqTipoMovVenda_FS._Init(m_ctx, false);
				// Sale types are limited to the VendaCredito or VendedorVCreditoLoja codes from
				// the settings and exclude "FS" types; the default is VendaCredito, or
				// VendaCreditoB when the first is blank.
				ctabPesqTipoMovVenda_FS._setAdditionalAndSQL(" and (TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.VendaCredito + "'  or TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.VendedorVCreditoLoja + "' ) and TabTipoMov.TipoMovClassifica<>'FS'");
				if (MainMod.config_ExportVendedores.VendaCredito.trim().length()>0)
					ctabPesqTipoMovVenda_FS._setConteudo(MainMod.config_ExportVendedores.VendaCredito);
				else if (MainMod.config_ExportVendedores.VendaCreditoB.trim().length()>0)
					ctabPesqTipoMovVenda_FS._setConteudo(MainMod.config_ExportVendedores.VendaCreditoB);
				
				
				ctabPesqTipoMovRecibo_FS = (CTabPesqTipoMov) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqTipoMovRecibo);ctabPesqTipoMovRecibo_FS._Init(m_ctx, false);
				// Receipt types are limited to CredCli or CredCliB, with CredCli preferred as
				// default.
				ctabPesqTipoMovRecibo_FS._setAdditionalAndSQL(" and (TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.CredCli + "' or TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.CredCliB + "')");
				if (MainMod.config_ExportVendedores.CredCli.trim().length()>0)
					ctabPesqTipoMovRecibo_FS._setConteudo(MainMod.config_ExportVendedores.CredCli);
				else if (MainMod.config_ExportVendedores.CredCliB.trim().length()>0)
					ctabPesqTipoMovRecibo_FS._setConteudo(MainMod.config_ExportVendedores.CredCliB);
				
				// The dialog shows the limit-check message and starts with the main form's client
				// data.
				txtMsg_FS.setText(sFSCheckLimit);
				
				txtContribuinte_FS.setText(m_txtContribuinte.getText().toString());
				txtDeferencia_FS.setText(m_txtDeferencia.getText().toString());
				txtNome_FS.setText(m_txtNome.getText().toString());
				txtMorada_FS.setText(m_txtMorada.getText().toString());
				txtLocal_FS.setText(m_txtLocal.getText().toString());
				ctabPesqPostal_FS._setConteudo(m_ctabPesqCodPostal._getConteudo().Codigo);
				ctabPesqPais_FS._setConteudo(m_ctabPesqPais._getConteudo().Codigo);
				
				// For a non-Diversos client the client data is fixed and only the movement types
				// can be chosen.
				if (!m_documento.getCliente().Diversos.equals("1"))
				{
					txtContribuinte_FS.setEnabled(false);
					txtDeferencia_FS.setEnabled(false);
					txtNome_FS.setEnabled(false);
					txtMorada_FS.setEnabled(false);
					txtLocal_FS.setEnabled(false);
					ctabPesqPostal_FS.setEnabled(false);
					ctabPesqPais_FS.setEnabled(false);
				}
				
				butProcessar_FS = (EButton) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_butProcessar);butProcessar_FS._setAutoResizeImgs(false);
				// Validates country, contributor, sale type and receipt type, marks the Doc for a
				// receipt, then either asks to complete a Diversos client's address or checks a
				// regular client's situation before running ProcessaFS.
				butProcessar_FS.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Verifica os dados do cliente.
						
						if (ctabPesqPais_FS._getConteudo().Codigo.trim().length()==0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que indicar o Pa\u00eds!", "OK");
							return;
						}
						
						// Validation uses the dialog's country and contributor, not the main
						// form's.
						String serr = FuncoesWEuroGest.ValidaContribuinte(ctabPesqPais_FS._getConteudo().Codigo, txtContribuinte_FS.getText().toString());
						if (serr.trim().length()>0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", serr, "OK");
							return;
						}
						if (ctabPesqTipoMovVenda_FS._getConteudo().Codigo.trim().length()==0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que indicar Tipo de Movimento para a Venda!", "OK");
							return;
						}
						if (ctabPesqTipoMovRecibo_FS._getConteudo().Codigo.trim().length()==0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que indicar Tipo de Movimento para o Recebimento!", "OK");
							return;
						}
						
						// Set before the remaining checks; if one of them returns, the flag stays
						// set until FechaDocumento0 clears it on the next attempt.
						m_documento.setProcessaFSRecibo(true,ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
						
						// A Diversos client must have a name; a blank address, locality or postal
						// code leads to the fill question, and the run happens from that
						// question's answer.
						if (m_documento.getCliente().Diversos.equals("1"))
						{
							if (txtNome_FS.getText().toString().length()==0)
							{
								VibraSounds.Play_Fail(m_ctx);
								new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que indicar o Nome do Cliente!", "OK");
								return;
							}else if (txtMorada_FS.getText().toString().trim().length()==0 || txtLocal_FS.getText().toString().trim().length()==0 || ctabPesqPostal_FS._getConteudo().Codigo.trim().length()==0)
							{
								Alert alt = new Alert(m_ctx);
								alt.Show2ButtonAlert("Aten\u00e7\u00e3o", "N\u00e3o preencheu todos os campos relevantes para SAF-T PT!\nPreencher com 'Desconhecido'?", "Sim", "N\u00e3o");
								alt.setOnRetAlertListener(new Alert.RetAlertListener() {
									
									@Override
									public void RetAlert(Context ctxalert, int Button, String arg1, String arg2, String arg3) {
										// Anything but Sim leaves the dialog open and the data
										// unchanged.
										if (Button != 1) return;
										txtMorada_FS.setText("Desconhecido");
										txtLocal_FS.setText("Desconhecido");
										// The postal code is replaced with the Doc client's own
										// postal code.
										ctabPesqPostal_FS._setConteudo(m_documento.getCliente().CodPost);
										
							    		pfs = new ProcessaFS(m_documento,m_ctx, m_documento.getCliente().Codigo,txtContribuinte_FS.getText().toString(),txtDeferencia_FS.getText().toString(),txtNome_FS.getText().toString(),txtMorada_FS.getText().toString(),txtLocal_FS.getText().toString(),ctabPesqPostal_FS._getConteudo().Codigo,ctabPesqPais_FS._getConteudo().Codigo,ctabPesqTipoMovVenda_FS._getConteudo().Codigo,ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
							    		pfs.setOnFinishedListener(new ProcessaFS.onFinishedListener() {
											
											@Override
											public void onFinished(boolean success, String ret) {
												// On success the dialog's data becomes the Doc's
												// client data and the normal close continues; on
												// failure the dialog stays open with the error.
												if (success)
												{
													m_dialog_FS.dismiss();
													setDadosClienteFS();
													FechaDocumento();
												}else{
													VibraSounds.Play_Fail(m_ctx);
													new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", ret, "OK");
												}
											}
										});
							    		pfs.Processa();
									}
								});
								return;
							}
						}else{
							// A regular client is blocked when the situation's Movimenta is 0; the
							// block note is shown and nothing is processed.
							CTabSituacao st1 = new CTabSituacao();
							st1.LoadDB(m_ctx, m_documento.getCliente().Situacao);
							if (st1.Movimenta == 0)
							{
								VibraSounds.Play_Fail(m_ctx);
								new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", "Cliente Bloqueado!\n" + st1.NotaBloqueio, "OK");
								return;
							}
						}
						
			    		// Reached directly for regular clients and for Diversos clients whose
			    		// address is already complete.
			    		pfs = new ProcessaFS(m_documento,m_ctx, m_documento.getCliente().Codigo,txtContribuinte_FS.getText().toString(),txtDeferencia_FS.getText().toString(),txtNome_FS.getText().toString(),txtMorada_FS.getText().toString(),txtLocal_FS.getText().toString(),ctabPesqPostal_FS._getConteudo().Codigo,ctabPesqPais_FS._getConteudo().Codigo,ctabPesqTipoMovVenda_FS._getConteudo().Codigo,ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
			    		pfs.setOnFinishedListener(new ProcessaFS.onFinishedListener() {
							
							@Override
							public void onFinished(boolean success, String ret) {
								if (success)
								{
									m_dialog_FS.dismiss();
									setDadosClienteFS();
									FechaDocumento();
								}else{
									VibraSounds.Play_Fail(m_ctx);
									new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o", ret, "OK");
								}
							}
						});
			    		pfs.Processa();
					}
				});
				
				butCancelar_FS = (EButton) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_butCancelar);butCancelar_FS._setAutoResizeImgs(false);
				// Cancel only closes the dialog; the document stays open on the form.
				butCancelar_FS.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						m_dialog_FS.dismiss();
					}
				});
				
				// Hides the keyboard before the dialog is shown.
				Funcoes.void_FechaTeclado(m_ctx, txtContribuinte_FS);
				
				m_dialog_FS.show();
				return;
				//Fim do processo das FS
			}else{
				FechaDocumento();
			}
		}
	}
	
	/**
	 * Copies the dialog's client data into the Doc client, rebuilds the unload address from it and
	 * points m_Cliente at that client, so the RGPD check that follows uses the updated client.
	 */
	private void setDadosClienteFS()
	{
		m_documento.getCliente().Deferencia = txtDeferencia_FS.getText().toString();
		m_documento.getCliente().Morada = txtMorada_FS.getText().toString();
		m_documento.getCliente().Local = txtLocal_FS.getText().toString();
		m_documento.getCliente().CodPost = ctabPesqPostal_FS._getConteudo().Codigo;
		m_documento.getCliente().Pais = ctabPesqPais_FS._getConteudo().Codigo;
		
		// Location, street and number are cleared because the dialog has no such fields.
		m_documento.getDadosTransp().Descarga_Localizacao = "";
		m_documento.getDadosTransp().Descarga_CodPostal = m_documento.getCliente().CodPost;
		m_documento.getDadosTransp().Descarga_Rua = "";
		m_documento.getDadosTransp().Descarga_Policia = "";
		m_documento.getDadosTransp().Descarga_Morada = m_documento.getCliente().Morada;
		m_documento.getDadosTransp().Descarga_Localidade = m_documento.getCliente().Local;
		m_documento.getDadosTransp().Descarga_Distrito = ctabPesqPostal_FS._getConteudo().Distrito;
		m_documento.getDadosTransp().Descarga_Pais = m_documento.getCliente().Pais;
		
		//Atualiza o cliente local com o cliente do documento
		m_Cliente = m_documento.getCliente();
		
		//Acerta os motivos de isencao
		setMotivosIsencao2DOC();
	}
	/**
	 * The movement type checks the document date; a result starting with "exp" blocks, one
	 * starting with "ex1" asks whether to continue, anything else continues to the RGPD step.
	 */
	private void FechaDocumento()
	{
		String svalData = CTabTipoMov.ValidaData(m_ctx,m_documento.getTipoMov().Codigo, m_documento.getData());
		if (svalData.startsWith("exp"))
		{
			VibraSounds.Play_Fail(m_ctx);
			// substring(4) drops the three-letter prefix and one more character, leaving only the
			// message text.
			new Alert(m_ctx).ShowInfoAlert("Aten\u00E7\u00E3o!", svalData.substring(4), "OK");
			return;
		}else if (svalData.startsWith("ex1")){
			Alert al = new Alert(m_ctx);
    		al.Show2ButtonAlert("Aten\u00E7\u00E3o!", svalData.substring(4) + "\nContinuar?", "Sim", "N\u00e3o");
    		al.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctxalert, int Button, String arg1, String arg2, String arg3) {
					if (Button == 1)
					{
						FechaDocumento_CheckRGPD();
					}
				}
			});
    		// The return keeps the RGPD step from running before the user answers.
    		return;
		}else FechaDocumento_CheckRGPD();
	}
	
	/**
	 * Asks for data-processing consent only for a regular client (Diversos "0") with RGPD 0 when
	 * ClassificaRGPD is 1; otherwise it continues without updating the client.
	 */
	private void FechaDocumento_CheckRGPD()
	{
		if (m_Cliente.RGPD == 0 && m_Cliente.Diversos.equals("0") && MainMod.config_ParamGeral_OutrosDados.ClassificaRGPD == 1)
		{
			Alert al = new Alert(m_ctx);
    		al.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctxalert, int Button, String ButtonName, String btnNome, String Value) {
					if (Button == 1)
					{
						// The chosen option key is parsed as an integer and passed with true so
						// FechaDoc updates the client; Cancel stops here.
						FechaDocumento1(true,Integer.valueOf(ButtonName));
					}
				}
			});
			// The listener is attached before the dialog is shown.
			al.ShowSingleSelDialog("Autoriza\u00e7\u00e3o de tratamento de dados - RGPD", "Ok", "Cancelar", MainMod.Lista_RGPD_Fichas, "0");
		}else FechaDocumento1(false,0);
	}
	
	private void FechaDocumento1(boolean atualizardadosemp,int newcodregpd)
	{
		// For AfectaCaixa "R+" the payment dialog must succeed before closing; its transaction id
		// is stored in the Doc. On failure nothing follows and the form stays open.
		if (m_documento.getTipoMov().AfectaCaixa.equals("R+"))
		{
			Dlg_PagMBWAY mbway = new Dlg_PagMBWAY(m_ctx, "", m_documento.getTotDoc(), m_documento.getPagaComo());
			mbway.setOnPagMBWAYAlertListener(new Dlg_PagMBWAY.onPagamentoMBWAYListener() {
				
				@Override
				public void onPagamentoMBWAY_Alert(boolean success, String transID, String MsgRet) {
					Alert al = new Alert(m_ctx);
					if (success)
					{
						m_documento.setM_MBWAY_transactionID(transID);
						FechaDocumento11(atualizardadosemp,newcodregpd);
					}
				}
			});
			mbway.Processa();
		}else FechaDocumento11(atualizardadosemp,newcodregpd);
	}
	/**
	 * Opens the closing progress dialog and registers the close listener before FechaDoc starts,
	 * so the Doc's reports have somewhere to go.
	 */
	private void FechaDocumento11(boolean atualizardadosemp,int newcodregpd)
	{
		m_dialog = ProgressDialog.show(m_ctx, "Fechando Documento!", "", true);
		m_documento.setOnDocCloseListener(new Doc.onDocCloseListener() {
			
			@Override
			public void onDocClose(boolean success, boolean canPrint, final String NumGerado, String msg) {
				// A call with success false only updates the progress message, so the dialog stays
				// open until a call with success true.
				if (success)
				{
					// Success without canPrint shows the Doc's LastErrorMsg and keeps the activity
					// open.
					if (canPrint)
					{
						// Read once so every result path returns the same text.
						final String msgAtrib = m_documento.getMsgAtrib();
						
						// When printing is not allowed the result is still RESULT_OK with
						// NaoImprime set to 1.
						if (MainMod.PodeImprimirDoc(m_ctx, m_documento.getTipoMov(), false))
						{
							//Abre caixa de dinheiro
							if (m_documento.getTipoMov().AbreCaixa.equals("1"))
							{
								// The drawer is opened through the printer stored in the
								// "zprinter" setting, before and independently of printing.
								BluetoothPrinter.OpenCaixa(m_ctx, SaveSettings.getStringSetting(m_ctx, "zprinter",""), MainMod.config_PrinterModel);
							}
							
							// With config_ImpFatura not 1 the activity returns at once without
							// printing.
							if (MainMod.config_ImpFatura == 1)
							{
								m_dialog.setMessage("Iniciando Impress\u00e3o!");
								
								// For the PDF model the caller receives the ids and does the
								// printing, so the receipt ids are added too.
								if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument)
								{
									m_dialog.dismiss();
									Intent it = new Intent();
					            	Bundle b = new Bundle();
					    			b.putString("NumGerado", NumGerado);
					    			b.putString("TipoGerado", m_documento.getTipoMov().Codigo);
					    			// The year is the first four characters of the document date,
					    			// which is kept year first.
					    			b.putString("AnoGerado", m_documento.getData().substring(0,4));
					    			b.putString("MsgAtrib", msgAtrib);
					    			
					    			// The receipt triple is passed only when number, type and year
					    			// are all non-blank; otherwise all three are sent empty, so
					    			// the caller always finds the keys.
					    			if (m_documento.getNumReciboFS().trim().length()>0 && m_documento.getTipoReciboFS().trim().length()>0 && m_documento.getAnoReciboFS().trim().length()>0)
					    			{
					    				b.putString("NumGeradoRECFS", m_documento.getNumReciboFS());
					    				b.putString("TipoGeradoRECFS", m_documento.getTipoReciboFS());
					    				b.putString("AnoGeradoRECFS", m_documento.getAnoReciboFS());
					    			}else{
					    				b.putString("NumGeradoRECFS", "");
					    				b.putString("TipoGeradoRECFS", "");
					    				b.putString("AnoGeradoRECFS", "");
					    			}
					    			
					    			it.putExtras(b);
					    			setResult(RESULT_OK,it);
					    			finish();
								}else{
									// Printing goes through ImprimeDocs only when Bluetooth is on;
									// otherwise TostaBluetooth handles the dialog and the activity
									// stays open.
									if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx))
					    			{
					    				ImprimeDocs id = new ImprimeDocs(m_ctx, m_dialog);
					    				// The activity finishes only after printing reports back.
					    				id.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
											
											@Override
											public void onImprimiu(String msg) {
												
												m_dialog.dismiss();
												Intent it = new Intent();
								            	Bundle b = new Bundle();
								    			b.putString("NumGerado", NumGerado);
								    			b.putString("TipoGerado", m_documento.getTipoMov().Codigo);
								    			b.putString("AnoGerado", m_documento.getData().substring(0,4));
								    			b.putString("MsgAtrib", msgAtrib);
								    			it.putExtras(b);
								    			setResult(RESULT_OK,it);
								    			finish();
											}
										});
					    				
					    				int comfatcopia = 1;
					    				
					    				// Prints with one copy and passes the receipt ids, which
					    				// may be blank.
					    				id.ImprimeFaturacao(m_documento.getTipoMov().Codigo, NumGerado, m_documento.getData().substring(0,4),comfatcopia,m_documento.getTipoReciboFS(),m_documento.getNumReciboFS(),m_documento.getAnoReciboFS());
					    			}else Funcoes.TostaBluetooth(m_ctx, m_dialog);
								}
							}else{
								m_dialog.dismiss();
								Intent it = new Intent();
				            	Bundle b = new Bundle();
				    			b.putString("NumGerado", NumGerado);
				    			b.putString("TipoGerado", m_documento.getTipoMov().Codigo);
				    			b.putString("AnoGerado", m_documento.getData().substring(0,4));
				    			b.putString("MsgAtrib", msgAtrib);
				    			it.putExtras(b);
				    			setResult(RESULT_OK,it);
				    			finish();
							}
						}else{
							m_dialog.dismiss();
							Intent it = new Intent();
			            	Bundle b = new Bundle();
			            	b.putString("NumGerado", NumGerado);
			            	b.putString("TipoGerado", m_documento.getTipoMov().Codigo);
			            	b.putString("AnoGerado", m_documento.getData().substring(0,4));
			            	b.putInt("NaoImprime", 1);
			            	b.putString("MsgAtrib", msgAtrib);
			    			it.putExtras(b);
			    			setResult(RESULT_OK,it);
			    			finish();
						}
					}else{
						m_dialog.dismiss();
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Aten\u00e7\u00e3o!", m_documento.LastErrorMsg, "OK");
					}
				}else{
					m_dialog.setMessage(msg);
				}
			}
		});
		m_documento.FechaDoc(m_ctx, atualizardadosemp, newcodregpd);
	}
	
	/**
	 * Returns Erro -1 with a message when the document cannot close, or 0 with an empty message
	 * when it can; later checks can overwrite an earlier message, so only the last one is shown.
	 */
	private Erro VerificaCamposPreenchidos()
	{
		//Devolve (-1) se n\u00e3o pode continuar  ou um (0) para tudo OK
		
		//Verifica a aplica\u00e7\u00e3o do documento se se aplica a Clientes e Fornecedores
		FuncoesWEuroGest_Val_Msg_RET ret = FuncoesWEuroGest.TipoEntidade_TipoMov(m_ctx, "C", m_Cliente.Codigo, m_TipoMov.Codigo);        
				
        // The movement type must apply to clients for this client code; a failure returns at once.
        if (!ret.blnRet)
        {
        	return new Erro(-1,ret.Msg);
        }
		
		//Valida dados do documento e do cliente
        String info_incompleta;
        info_incompleta = "";
        
        // Only the first missing item in this chain is reported.
        if (m_documento.getData().trim().length() == 0)
        {
        	info_incompleta = "N\u00e3o preencheu a data do documento!";
        }else if (m_documento.getCliente().Contribuinte.trim().length() == 0)
        {
        	info_incompleta = "N\u00e3o preencheu o contribuinte!";
        }else if (m_documento.getCliente().Pais.trim().length() == 0)
        {
        	info_incompleta = "N\u00e3o preencheu o pa\u00eds!";
        }else if (m_documento.getCliente().Descricao.trim().length() == 0)
        {
        	info_incompleta = "N\u00e3o preencheu o nome do cliente!";
        }else if (m_documento.getCliente().CodPost.trim().length() == 0)
        {
        	info_incompleta = "N\u00e3o preencheu o c\u00f3digo postal do cliente!";
        }else if (MainMod.config_ParamGeral.Retalhista == 1 && m_TipoMov.Mov_PedeSujPass && m_eselSujPassivo._getChave().equals("-1"))
        {
        	// The taxable-person answer is required only for retailers on types that ask for it,
        	// and only while the key is still "-1".
        	info_incompleta = "Tem que indicar se o cliente \u00e9 ou n\u00e3o sujeito passivo de IVA!";
        }
        
        RetDiversos retd;
        // A date refused by VerDatas returns at once with its own message.
        retd = FuncoesWEuroGest.VerDatas(m_documento.getData());
        if (retd.boolResult == false)
        {
        	return new Erro(-1,retd.retMsg);
        }
        
        //Relembrar ALTERA\u00c7\u00c3O DO IVA AOS VENDEDORES
		if (m_documento.getData().compareTo(MainMod.config_ExportVendedores.DataAltIva)>=0 && MainMod.config_ExportVendedores.DataAltIva.trim().length()>0)
		{
			// When the document date is on or after DataAltIva, the reminder replaces any earlier
			// message; the string comparison orders year-first dates correctly.
			info_incompleta = MainMod.getMsgIvaAlteracoes();
		}
		
		// Reasons are checked only while the section is visible, and each slot only while its code
		// is visible.
		if (m_loMotivosIsencao.getVisibility() == View.VISIBLE)
		{
			//Validacoes dos motivos
			if (m_txtCodigoMotivo1.getVisibility() == View.VISIBLE)
			{
				// A blank reason replaces the whole message; a validation message is appended on a
				// new line unless already present.
				if (m_ctabPesqMotivo1._getConteudo().Codigo.trim().length()==0)
				{
					info_incompleta = "N\u00e3o preencheu o motivo de isen\u00e7\u00e3o do IVA!";
				}else{
					String sret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1,false);
					if (sret.trim().length()>0 && !info_incompleta.contains(sret))
					{
						if (info_incompleta.length()>0) info_incompleta+="\r\n";
						info_incompleta+=sret;
					}
				}
			}
			if (m_txtCodigoMotivo2.getVisibility() == View.VISIBLE)
			{
				if (m_ctabPesqMotivo2._getConteudo().Codigo.trim().length()==0)
				{
					info_incompleta = "N\u00e3o preencheu o motivo de isen\u00e7\u00e3o do IVA!";
				}else{
					String sret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2,false);
					if (sret.trim().length()>0 && !info_incompleta.contains(sret))
					{
						if (info_incompleta.length()>0) info_incompleta+="\r\n";
						info_incompleta+=sret;
					}
				}
			}
			if (m_txtCodigoMotivo3.getVisibility() == View.VISIBLE)
			{
				if (m_ctabPesqMotivo3._getConteudo().Codigo.trim().length()==0)
				{
					info_incompleta = "N\u00e3o preencheu o motivo de isen\u00e7\u00e3o do IVA!";
				}else{
					String sret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3,false);
					if (sret.trim().length()>0 && !info_incompleta.contains(sret))
					{
						if (info_incompleta.length()>0) info_incompleta+="\r\n";
						info_incompleta+=sret;
					}
				}
			}
			if (m_txtCodigoMotivo4.getVisibility() == View.VISIBLE)
			{
				if (m_ctabPesqMotivo4._getConteudo().Codigo.trim().length()==0)
				{
					info_incompleta = "N\u00e3o preencheu o motivo de isen\u00e7\u00e3o do IVA!";
				}else{
					String sret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4,false);
					if (sret.trim().length()>0 && !info_incompleta.contains(sret))
					{
						if (info_incompleta.length()>0) info_incompleta+="\r\n";
						info_incompleta+=sret;
					}
				}
			}
			if (m_txtCodigoMotivo5.getVisibility() == View.VISIBLE)
			{
				if (m_ctabPesqMotivo5._getConteudo().Codigo.trim().length()==0)
				{
					info_incompleta = "N\u00e3o preencheu o motivo de isen\u00e7\u00e3o do IVA!";
				}else{
					String sret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5,false);
					if (sret.trim().length()>0 && !info_incompleta.contains(sret))
					{
						if (info_incompleta.length()>0) info_incompleta+="\r\n";
						info_incompleta+=sret;
					}
				}
			}
			if (m_txtCodigoMotivo6.getVisibility() == View.VISIBLE)
			{
				if (m_ctabPesqMotivo6._getConteudo().Codigo.trim().length()==0)
				{
					info_incompleta = "N\u00e3o preencheu o motivo de isen\u00e7\u00e3o do IVA!";
				}else{
					String sret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6,false);
					if (sret.trim().length()>0 && !info_incompleta.contains(sret))
					{
						if (info_incompleta.length()>0) info_incompleta+="\r\n";
						info_incompleta+=sret;
					}
				}
			}
		}
		
		
		//Validacoes financeiras
		if (!m_documento.getTipoMov().AfectaCli.startsWith("D"))
		{
			// Payment methods are required unless AfectaCli starts with "D", the same test that
			// hides the payment section.
			if (m_ctabPagaComoSel._getSelecionados().size()==0)
	        {
	        	info_incompleta = "N\u00e3o selecionou a(s) forma(s) de pagamento!";
	        }
		}
		
		// Any message collected so far stops here; the transport checks below start from an empty
		// message.
		if (info_incompleta.trim().length() > 0)
		{
			return new Erro(-1,info_incompleta);
		}
		
		//Validacoes dos dados de transporte
		info_incompleta = "";
        // Transport start date and time are always required, whether or not the type asks for
        // transport data.
        if (m_documento.getDadosTransp().Data_Inicio.trim().length() == 0)
        {
        	info_incompleta = "Data de in\u00edcio do transporte n\u00e3o definida !";
        }else if (m_documento.getDadosTransp().Hora_Inicio.trim().length() == 0)
        {
        	info_incompleta = "Hora de in\u00edcio do transporte n\u00e3o definida !";
        }
        if (info_incompleta.trim().length()>0)
        {
        	return new Erro(-1,info_incompleta);
		}
        
        // End date and end time must be given together or both left blank.
        if (m_documento.getDadosTransp().Data_Fim.trim().length() == 0 && m_documento.getDadosTransp().Hora_Fim.trim().length() > 0)
        {
        	info_incompleta = "Data de fim do transporte n\u00e3o definida !";
        }
        if (m_documento.getDadosTransp().Data_Fim.trim().length() > 0 && m_documento.getDadosTransp().Hora_Fim.trim().length() == 0)
        {
        	info_incompleta = "Hora de fim do transporte n\u00e3o definida !";
        }
        if (info_incompleta.trim().length()>0)
        {
        	return new Erro(-1,info_incompleta);
		}
        
        // Start and end are compared as concatenated date and time strings; on the same date a
        // start of 14:30 and an end of 09:00 compare greater and fail.
        if (m_documento.getDadosTransp().Data_Fim.trim().length() > 0 && m_documento.getDadosTransp().Hora_Fim.trim().length() > 0)
        {
        	if ((m_documento.getDadosTransp().Data_Inicio.trim() + m_documento.getDadosTransp().Hora_Inicio.trim()).compareTo(m_documento.getDadosTransp().Data_Fim.trim() + m_documento.getDadosTransp().Hora_Fim.trim()) > 0)
        		info_incompleta = "Data e hora final n\u00e3o pode ser inferior a inicial!";
        }
        if (info_incompleta.trim().length()>0)
        {
        	return new Erro(-1,info_incompleta);
		}
        
        // Load and unload postal code, address, locality and country are required, and only the
        // first missing one is reported.
        if (m_documento.getDadosTransp().Carga_CodPostal.trim().length() == 0 || m_documento.getDadosTransp().Carga_CodPostal.trim().length() == 0)
        {
        	info_incompleta = "Codigo postal de carga n\u00e3o definido !";
        }else if (m_documento.getDadosTransp().Carga_Morada.trim().length() == 0)
    	{
    		info_incompleta = "Morada de carga n\u00e3o definida !";
    	}else if(m_documento.getDadosTransp().Carga_Localidade.trim().length() == 0)
    	{
    		info_incompleta = "Localidade de carga n\u00e3o definida !";
    	}else if(m_documento.getDadosTransp().Carga_Pais.trim().length() == 0)
    	{
    		info_incompleta = "Pa\u00eds de carga n\u00e3o definido !";
    	}else if (m_documento.getDadosTransp().Descarga_CodPostal.trim().length() == 0)
        {
    		 info_incompleta = "Codigo postal de descarga n\u00e3o definido !";
    	}else if(m_documento.getDadosTransp().Descarga_Morada.trim().length() == 0)
    	{
    		 info_incompleta = "Morada de descarga n\u00e3o definida !";
    	}else if(m_documento.getDadosTransp().Descarga_Localidade.trim().length() == 0)
    	{
    		 info_incompleta = "Localidade de descarga n\u00e3o definida !";
    	}else if(m_documento.getDadosTransp().Descarga_Pais.trim().length() == 0)
    	{
    		 info_incompleta = "Pa\u00eds de descarga n\u00e3o definido !";
    	}
        if (info_incompleta.trim().length()>0)
		{
			return new Erro(-1,info_incompleta);
		}
        
        
        
        // Number 0 lets ContinuaGravar go on.
        return new Erro(0,"");
	}
	
	/**
	 * Searches earlier movements and clients by country, contributor and name, at most ten rows,
	 * and fills the contributor list for the Select button.
	 */
	class LoadContribuintes extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog pgdialog;
		StringBuilder sql;
		ArrayList<String> args;
		/**
		 * Rows read; exactly 10 means the query limit was hit.
		 */
		int conta = 0;
		@Override
		protected void onPreExecute()
		{
			// The list is cleared before anything else, so a cancelled search also leaves it
			// empty.
			m_lvwContribuintes._clearRecords();
			
			// Dismissed on both early returns below, because a task cancelled here does not reach
			// onPostExecute.
			pgdialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!","Carregando Contribuintes ",true);
			
			String pais = m_ctabPesqPais._getConteudo().Codigo;
			String campocontrib = m_txtContribuinte.getText().toString();
			String campodesc = m_txtNomePesquisa.getText().toString();
			
			// A search needs at least three non-blank characters in the contributor or the name.
			if (campocontrib.trim().length()<3 && campodesc.trim().length() < 3)
			{
				m_lvwContribuintes._clearRecords();
				pgdialog.dismiss();
				cancel(true);
				return;
			}
			if (pais.trim().equals("PT") && campocontrib.trim().equals("999999990") && campodesc.trim().length()==0)
			{
				m_lvwContribuintes._clearRecords();
			}
			// Spaces in the name become wildcards, so "ana silva" matches "%ana%silva%".
			if (campodesc.trim().length() > 0)
				campodesc = campodesc.replace(" ", "%");
			
			// A search already running cancels this one before the flag is set, so the running
			// task still owns the flag.
			if (m_isLoading)
			{
				pgdialog.dismiss();
				cancel(true);
				return;
			}
			m_isLoading = true;
			
			sql = new StringBuilder();
			args = new ArrayList<String>();
			
			//Isolar todos os que estiverem na tabela movcliente
			sql.append("Select distinct MovCliente.Pais as Pais,MovCliente.Contribuinte as Contribuinte, MovCliente.Morada as Morada,MovCliente.Local as Local ,MovCliente.Deferencia as Deferencia ,MovCliente.CodPostal as CodPost,");
			// For each country and contributor the name comes from the most recent movement.
			sql.append(" (Select mv.Descricao from MovCliente as mv Where mv.Pais=MovCliente.Pais and mv.Contribuinte=MovCliente.Contribuinte order by mv.Data desc Limit 1) as Descricao");
			sql.append(" From MovCliente");
			sql.append(" Where MovCliente.NumRegisto>0 ");
			
			// Parameters are added in the order of the placeholders: country, contributor and name
			// for the movement half, then the same for the clients half.
			if (pais.trim().length() > 0)
			{
				sql.append(" and MovCliente.Pais=?");
				args.add(pais);
			}
			// The contributor "999999990" is not used as a filter, so that search relies on
			// country and name.
			if (campocontrib.trim().length()>0 && !campocontrib.trim().equals("999999990"))
			{
				sql.append(" and MovCliente.Contribuinte Like ?");
				args.add("%" + campocontrib + "%");
			}
			if (campodesc.trim().length()>0)
			{
				sql.append(" and MovCliente.Descricao Like ?");
				args.add("%" + campodesc + "%");
			}
			
			sql.append(" Union ");
			
			//Junta os que estiverem na tabela Clientes
			sql.append(" Select distinct Clientes.[Pais] as Pais,Clientes.[Contribuinte] as Contribuinte, Clientes.Morada as Morada,Clientes.Local as Local,Clientes.deferencia as Deferencia,Clientes.CodPost as CodPost,");
			// A client without movements keeps its own name; one with movements takes the name of
			// its latest movement with the same country and contributor.
			sql.append(" (Case (Select Count(NumRegisto) from MovCliente  Where MovCliente.Codigo = Clientes.Codigo)");
			sql.append(" When 0 Then Clientes.Descricao");
			sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
			sql.append(" End) as Descricao");
			sql.append(" From Clientes");
			sql.append(" Where Clientes.NumRegisto>0 ");
			
			if (pais.trim().length() > 0)
			{
				sql.append(" and Clientes.Pais=?");
				args.add(pais);
			}
			
			if (campocontrib.trim().length()>0 && !campocontrib.trim().equals("999999990"))
			{
				sql.append(" and Clientes.Contribuinte Like ?");
				args.add("%" + campocontrib + "%");
			}
			if (campodesc.trim().length()>0)
			{
				sql.append(" and ");
				sql.append(" (Case (Select Count(NumRegisto) from MovCliente Where MovCliente.Codigo = Clientes.Codigo) ");
				sql.append(" When 0 Then Clientes.Descricao ");
				sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
				sql.append(" End) Like ?");
				
				args.add("%" + campodesc.trim() + "%");
			}
			
			sql.append(" Order By Pais, Contribuinte");
			// The limit applies to the whole union after sorting by country and contributor.
			sql.append(" Limit 10");
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				
				dbe.open();
				// The parameter list is turned into the array rawQuery expects, in the placeholder
				// order.
				String[] sparams = Funcoes.stringarray_ArrayList2Array(args);
				
				Cursor c = dbe.Database().rawQuery(sql.toString(), sparams);
				
				if (c!=null)
				{
					while (c.moveToNext() && !m_stopLoad)
					{
						conta++;
						// Rows are added without notifying the adapter; onPostExecute notifies
						// once at the end.
						final int s = m_lvwContribuintes._addItem(false);
						m_lvwContribuintes._setColumnValue(s, "Contribuinte", c.getString(c.getColumnIndex("Contribuinte")), false);
						m_lvwContribuintes._setColumnValue(s, "Nome", c.getString(c.getColumnIndex("Descricao")), false);
						m_lvwContribuintes._setColumnValue(s, "Morada", c.getString(c.getColumnIndex("Morada")), false);
						m_lvwContribuintes._setColumnValue(s, "Local", c.getString(c.getColumnIndex("Local")), false);
						m_lvwContribuintes._setColumnValue(s, "CodPost", c.getString(c.getColumnIndex("CodPost")), false);
						m_lvwContribuintes._setColumnValue(s, "Pais", c.getString(c.getColumnIndex("Pais")), false);
						m_lvwContribuintes._setColumnValue(s, "Deferencia", c.getString(c.getColumnIndex("Deferencia")), false);
					}
					c.close();
				}
				
			} catch (Exception e) {
			}finally{
				// Any exception is ignored and the database is closed if it is still open, so the
				// list shows whatever rows were read.
				if (dbe.Database().isOpen())
					dbe.close();
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			m_lvwContribuintes._notifyAdapter();
			m_lvwContribuintes._setHeightBasedOnNumRecords();
			pgdialog.dismiss();
			// The ten-row warning is shown at most once per activity.
			if (conta == 10 && !m_msg10registos)
			{
				Alert al = new Alert(m_ctx);
				al.ShowInfoAlert("Aten\u00E7\u00E3o", "Foram apenas carregado 10 resultados na lista.\nCaso o que pretenda n\u00e3o esteja na lista, refine a pesquisa por favor!\nEsta mensagem n\u00e3o sera mais apresentada nesta sess\u00e3o de fecho deste documento.", "OK");
				m_msg10registos = true;
			}
			// Cleared last so a new search can start.
			m_isLoading = false;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Fills the plate combo with every distinct plate used in earlier movements, sorted.
	 */
	class CarregaMatriculas extends AsyncTask<ECombo, Void, Void>
	{

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(ECombo... params)
		{
			DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				dbe.open();
				
				// No parameters; plates from all movements are listed.
				Cursor c = dbe.Database().rawQuery("Select Distinct Matricula from MovCliente Order By Matricula", null);
				if (c!=null)
				{
					while (c.moveToNext())
					{
						String smat = FuncoesDB.cs(c, "Matricula");
						// Each plate is added with itself as both key and text.
						params[0]._addItem(smat, smat);
					}
					c.close();
				}				
			} catch (Exception e) {
			}finally{
				if (dbe.Database().isOpen())
					dbe.close();
			}
			return null;
		}
		
	}
	
	/**
	 * When a Diversos client's contributor is selected, loads data for that contributor: a regular
	 * client with the same number is offered for transfer, otherwise the latest movement's data is
	 * used.
	 */
	class CarregaDadosUltMov extends AsyncTask<Void, Void, Void>
	{
		String mcontribuinte,mdeferencia,mnomecli,mmorada,mlocal,mcodpost,mpais,msujpassivo;
		/**
		 * transfmov is set in the background when a regular client with this contributor exists;
		 * mtransferecliente holds the user's answer.
		 */
		boolean mtransferecliente,transfmov=false;
		String newcliente;
		@Override
		protected void onPreExecute() {
			// The task runs only with the checkbox ticked, a Diversos "1" client and a non-blank
			// contributor; any other case cancels it before the query.
			if (!m_chkCarregaDadosUltMov.isChecked())
			{
				cancel(true);
				return;
			}
			if (!m_Cliente.Diversos.equals("1"))
			{
				cancel(true);
				return;
			}
			mcontribuinte = m_txtContribuinte.getText().toString();
			if (mcontribuinte.trim().length()==0)
			{
				cancel(true);
				return;
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The checkbox is read again because it may have changed while the query ran.
			if (m_chkCarregaDadosUltMov.isChecked())
			{
				//Pergunta se quer mudar o movimento e cliente associados se o nif desse cliente normal bater certo.
				if (transfmov)
				{
					// The question is asked when a regular client was found; on Sim that client is
					// loaded into m_Cliente and the Doc is moved to it for the same movement type.
					Alert al = new Alert(m_ctx);
					al.Show2ButtonAlert("Fatura\u00e7\u00e3o de Clientes","Foi encontrado um cliente com o contribuinte introduzido.\n\u00c9 poss\u00edvel transferir os lan\u00e7amentos para essa ficha de cliente.\n\nPretende transferir os lan\u00e7amentos?", "Sim", "N\u00e3o");
					al.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context ctxalert, int Button, String arg1, String arg2, String arg3) {
							mtransferecliente = Button==1;
							if (mtransferecliente && m_Cliente.LoadDB(m_ctx, newcliente))
								m_documento.ChangeClienteTipo(m_ctx, m_Cliente, m_TipoMov);
						}
					});
				}
				
				// mnomecli is set only when a row was read, so with no match the fields keep the
				// values from the search list.
				if (mnomecli != null)
				{
					m_txtContribuinte.setText(mcontribuinte);
					m_txtDeferencia.setText(mdeferencia);
					m_txtLocal.setText(mlocal);
					m_txtMorada.setText(mmorada);
					m_txtNome.setText(mnomecli);
					m_eselSujPassivo._setChave(msujpassivo);
					m_ctabPesqCodPostal._setConteudo(mcodpost);
					m_ctabPesqPais._setConteudo(mpais);
				}
				
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try
			{
				dbe.open();
				
				String aux="";
				ArrayList<String> args = new ArrayList<String>();
				int tem_diversos=0;
				
				args.add(mcontribuinte);
				
				// Only the first client with this contributor is used.
				Cursor c = dbe.Database().rawQuery("Select Codigo,Descricao,Diversos from Clientes Where Contribuinte=? ", Funcoes.stringarray_ArrayList2Array(args));
				if (c!=null)
				{
					if (c.moveToFirst())
					{
						tem_diversos = FuncoesDB.ci(c, "Diversos");
						aux = FuncoesDB.cs(c, "Codigo");
					}
					c.close();
				}
				
				// A match that is itself a Diversos client is treated as no match, so Diversos
				// clients are never linked to each other through a shared contributor.
				if (tem_diversos==1)
					aux = "";		//Isto ficara vazio para nao se relacionarem entre si todos os clientes inclusive os que nao tem nada a ver efetivamente!
				
				if (aux.trim().length() == 0)
				{
					// When the contributor equals the current client's own, nothing is loaded and
					// the fields stay as they are.
					if (!m_Cliente.Contribuinte.equals(mcontribuinte))
					{
						//Busca os dados do \u00faltimo movimento deste cliente
						args = new ArrayList<String>();
						args.add(mcontribuinte);
						// Takes the single most recent movement for this contributor.
						c = dbe.Database().rawQuery("Select Contribuinte,Deferencia,Descricao,Morada,Local,CodPostal,Pais, SujeitoPassivo from MovCliente where Contribuinte=? Order by Data DESC Limit 1",Funcoes.stringarray_ArrayList2Array(args));
						{
							if (c!=null)
							{
								if (c.moveToFirst())
								{
									mcontribuinte = FuncoesDB.cs(c, "Contribuinte");
									mdeferencia = FuncoesDB.cs(c, "Deferencia");
									mnomecli = FuncoesDB.cs(c, "Descricao");
									mmorada = FuncoesDB.cs(c, "Morada");
									mlocal = FuncoesDB.cs(c, "Local");
									mcodpost = FuncoesDB.cs(c, "CodPostal");
									mpais = FuncoesDB.cs(c, "Pais");
									msujpassivo = FuncoesDB.cs(c, "SujeitoPassivo");
								}
								c.close();
							}
						}
					}
				}else{
					//Busca os dados do cliente normal encontrado com o mesmo contribuinte
					transfmov = true;
					// Saved so onPostExecute can load that client if the user agrees to the
					// transfer.
					newcliente = aux;
					
					args = new ArrayList<String>();
					args.add(aux);
					// The client's CodPost is read under the alias CodPostal so both branches fill
					// mcodpost the same way.
					c = dbe.Database().rawQuery("Select Contribuinte, Pais, Deferencia, Descricao, Morada, Local, CodPost as CodPostal, Pais, SujeitoPassivo  From Clientes Where Codigo=? ", Funcoes.stringarray_ArrayList2Array(args));
					if (c!=null)
					{
						if (c.moveToFirst())
						{
							mcontribuinte = FuncoesDB.cs(c, "Contribuinte");
							mdeferencia = FuncoesDB.cs(c, "Deferencia");
							mnomecli = FuncoesDB.cs(c, "Descricao");
							mmorada = FuncoesDB.cs(c, "Morada");
							mlocal = FuncoesDB.cs(c, "Local");
							mcodpost = FuncoesDB.cs(c, "CodPostal");
							mpais = FuncoesDB.cs(c, "Pais");
							msujpassivo = FuncoesDB.cs(c, "SujeitoPassivo");
						}
						c.close();
					}
					
				}
				
				
			}catch(Exception ex){
				// The exception message is logged; the fields already read are kept and used by
				// onPostExecute.
				Log.e("CarregaDadosUltMov", ex.getMessage());
			}finally{
				if (dbe.Database().isOpen())
					dbe.close();
			}
			return null;
		}
		
	}
}
