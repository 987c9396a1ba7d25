/*
 * Closes an order-type document. The screen gets the customer, document type, number, date, time
 * and totals through its intent, loads the movement type and customer from the local database, and
 * builds a Doc that it loads asynchronously. Loading goes through two Doc callbacks: the document
 * load, then the transport-data preparation, which fills the transport and VAT-exemption fields
 * and dismisses the wait dialog. The user can edit customer, delivery and transport data, search
 * contributors, or reuse data from earlier movements; these searches run as AsyncTasks that share
 * the list view and loading flags. Continuar copies every field back into the Doc, validates it
 * and calls FechaDoc, whose callback prints or returns the generated number as the activity
 * result.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Every widget is kept as a field because the click listeners, the two Doc callbacks and the inner
 * AsyncTasks all read and write the same widgets and the shared m_documento.
 */
public class frmEncomendas1_Ins_Fecha extends Activity {
	
	/**
	 * Set to the activity itself in onCreate, so anonymous listeners and inner tasks can pass a
	 * Context where this would refer to the inner object.
	 */
	Context m_ctx;
	
	LinearLayout loCae;	
	CTabPesqCAE cTabPesqCAE;
	
	Esel m_eselSujPassivo;
	Edata m_dataencerramento;
	
	CTabTipoMov m_TipoMov;
	CTabClientes m_Cliente;
	Doc m_documento;
	/**
	 * True when Funcoes reports a big display; it picks the tab layout and turns off scrollable
	 * list views inside m_vsbMain.
	 */
	boolean bigscr;
	
	TextView m_lblTipo;
	TextView m_lblDescTipo;
	LinearLayout m_loMotivosIsencao, m_loSujPassivo;
	ETextBox m_txtNumero;
	ETextBox m_txtObsInterna;
	ECheckBox m_chkCarregaDadosUltMov;
	ETextBox m_txtObsGeral;
	ETextBox m_txtContribuinte;
	ETextBox m_txtNomePesquisa;
	ETextBox m_txtDeferencia;
	ETextBox m_txtTelefone;
	ETextBox m_txtTelemovel;
	ETextBox m_txtNome;
	ETextBox m_txtMorada;
	ETextBox m_txtLocal;
	/**
	 * Rows 1 to 6 of the VAT-exemption panel. Each text box holds the VAT code of the summary line
	 * at the same position, written by MostraEscondeMotivoIseIva. setMotivosIsencao2DOC matches on
	 * that text to put the chosen reason back into the Doc.
	 */
	ETextBox m_txtCodigoMotivo1;
	ETextBox m_txtCodigoMotivo2;
	ETextBox m_txtCodigoMotivo3;
	ETextBox m_txtCodigoMotivo4;
	ETextBox m_txtCodigoMotivo5;
	ETextBox m_txtCodigoMotivo6;
	/**
	 * Reason pickers paired by number with the code boxes above; only a visible picker contributes
	 * a reason to the Doc.
	 */
	CTabPesqMotivosIseIva m_ctabPesqMotivo1;
	CTabPesqMotivosIseIva m_ctabPesqMotivo2;
	CTabPesqMotivosIseIva m_ctabPesqMotivo3;
	CTabPesqMotivosIseIva m_ctabPesqMotivo4;
	CTabPesqMotivosIseIva m_ctabPesqMotivo5;
	CTabPesqMotivosIseIva m_ctabPesqMotivo6;
	CTabPesqPostal m_ctabPesqCodPostal;
	CTabPesqDefault m_ctabPesqPais;
	ListViewManager m_lvwContribuintes;
	EButton m_butContinuar;
	EButton m_butCancelar;
	EButton m_butSelecionar;
	ImageButton m_butPesqObsGeral;
	ImageButton m_butPesqContribs;
	EButton m_butInverter;
	ECheckBox m_chkVisualizarDadosTransporte;
	LinearLayout m_loDadosTransporte;
	Ehora m_ehorHora_EntregaEnc;
	Edata m_edatData_EntregaEnc;	
	
	
	Edata m_edatData_Inicio;
	Edata m_edatData_Recepcao;
	Edata m_edatData_Fim;
	Edata m_edatData_Entrega;
	Ehora m_ehorHora_Inicio;
	Ehora m_ehorHora_Fim;	
	
	ETextBox m_txtCarga_ArmazemDescricao;
	ETextBox m_txtCarga_Localizacao;
	ETextBox m_txtCarga_Rua;
	ETextBox m_txtCarga_Policia;
	ETextBox m_txtCarga_Morada;
	ETextBox m_txtCarga_Localidade;
	ETextBox m_txtCarga_Distrito;
	ETextBox m_txtCarga_EntregaID;
	CTabPesqPostal m_ctabCarga_CodPostal;
	CTabPesqDefault m_ctabCarga_Pais;
	CTabPesqDefault m_ctabCarga_Expedicao;
	ECombo m_cmbCarga_Matricula;
	
	ETextBox m_txtDescarga_ArmazemDescricao;
	ETextBox m_txtDescarga_Localizacao;
	ETextBox m_txtDescarga_Rua;
	ETextBox m_txtDescarga_Policia;
	ETextBox m_txtDescarga_Morada;
	ETextBox m_txtDescarga_Localidade;
	ETextBox m_txtDescarga_Distrito;
	ETextBox m_txtDescarga_EntregaID;
	CTabPesqPostal m_ctabDescarga_CodPostal;	
	CTabPesqDefault m_ctabDescarga_Pais;
	
	EButton m_butCopiarDadosCliente2Descarga;
	
	CTabFormasPagSel m_ctabPagaComoSel;
	VerticalScrollView m_vsbMain;
	/**
	 * Document total from the intent; here it is used only to initialise the payment-form
	 * selector.
	 */
	double m_totaldoc;
	double m_valordesc;
	double m_valoriliq;
	String m_snumero;
	String m_stipo;
	String m_sdata;
	String m_shora;
	/**
	 * Set once the ten-row warning has been shown, so each instance of this screen shows it at
	 * most once.
	 */
	boolean m_msg10registos = false;
	String m_scliente;
	/**
	 * True while a LoadContribuintes task is between onPreExecute and onPostExecute; a search
	 * started meanwhile dismisses its dialog and cancels itself.
	 */
	boolean m_isLoading = false;
	/**
	 * Checked on every row of the contributor search; when true, the loop stops adding rows.
	 */
	boolean m_stopLoad = false;
	/**
	 * Set just before FechaDoc is called and cleared only when the close reports not closed, so
	 * Continuar taps made while a close is running return at once.
	 */
	private boolean m_isFechandoDoc = false;

	/**
	 * Shared wait dialog. It is first the load dialog from onCreate and is later replaced by the
	 * closing dialog in FechaDocumento1; the Doc callbacks dismiss whichever is current.
	 */
	ProgressDialog m_dialog;
	
	/**
	 * Builds the intent that starts this screen. The bundle keys must match the ones onCreate
	 * reads. The screen ends with RESULT_OK carrying NumGerado, or with RESULT_CANCELED from
	 * Cancelar.
	 */
	public static Intent GetBaseIntent(Context packageContext, String cli, String tipodoc, String numero, String data, String hora, double totalDoc, double valoriLiq, double valorDesc) {
        Intent intent = new Intent(packageContext, frmEncomendas1_Ins_Fecha.class);
        Bundle b = new Bundle();
        b.putString("Cliente", cli);
        b.putString("Tipo", tipodoc);
        b.putString("Numero", numero);
        b.putString("Data", data);
        b.putString("Hora", hora);
        b.putDouble("TotalDoc", totalDoc);
        b.putDouble("ValorIliq", valoriLiq);
        b.putDouble("ValorDesc", valorDesc);
        intent.putExtras(b);
        return intent;        
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		

		super.onCreate(savedInstanceState);
		
		m_ctx = this;
		
		// The tab layout is used on big displays and the plain one otherwise; both must define
		// every id looked up below.
		bigscr = Funcoes.boolean_IsBigDisplay();
		if (bigscr){
			setContentView(R.layout.frmencomendas1_ins_fecha_tab);
		}else{
			setContentView(R.layout.frmencomendas1_ins_fecha);
		}
		
		// Each value is read only when its key is present. A missing key leaves the field null or
		// 0.0, and m_stipo and m_sdata then go to LoadDBForMov as they are.
		Bundle extras = getIntent().getExtras();
		if(extras !=null){
			if (extras.containsKey("Cliente")) m_scliente= extras.getString("Cliente");
			if (extras.containsKey("Tipo")) 	m_stipo= extras.getString("Tipo");
			if (extras.containsKey("Numero"))	m_snumero= extras.getString("Numero");	
			if (extras.containsKey("Data"))		m_sdata= extras.getString("Data");
			if (extras.containsKey("Hora"))		m_shora= extras.getString("Hora");	
			if (extras.containsKey("TotalDoc")) m_totaldoc= extras.getDouble("TotalDoc");
			if (extras.containsKey("ValorDesc")) m_valordesc= extras.getDouble("ValorDesc");
			if (extras.containsKey("ValorIliq")) m_valoriliq= extras.getDouble("ValorIliq");
		}
		// Movement type for the given type code and date. Its flags decide below whether the
		// taxable-person row and the transport data are offered and whether the number can be
		// edited.
		m_TipoMov = new CTabTipoMov();
		m_TipoMov.LoadDBForMov(m_ctx,m_stipo,m_sdata);
			
		// Customer loaded by code; it pre-fills the customer fields and is handed to the Doc built
		// further down.
		m_Cliente = new CTabClientes();
		m_Cliente.LoadDB(m_ctx, m_scliente);
		

		m_loMotivosIsencao = (LinearLayout)findViewById(R.id.frmEncomendas1_Ins_Fecha_loMotivosIsencao);
		
		m_txtCodigoMotivo1 = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo1);
		m_txtCodigoMotivo2 = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo2);
		m_txtCodigoMotivo3 = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo3);
		m_txtCodigoMotivo4 = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo4);
		m_txtCodigoMotivo5 = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo5);
		m_txtCodigoMotivo6 = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo6);
		
		m_ctabPesqMotivo1 = (CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo1);
		// Each of the six reason pickers is initialised with false before
		// MostraEscondeMotivoIseIva shows or fills any of them.
		m_ctabPesqMotivo1._Init(m_ctx,false);
		m_ctabPesqMotivo2 = (CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo2);
		m_ctabPesqMotivo2._Init(m_ctx,false);
		m_ctabPesqMotivo3 = (CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo3);
		m_ctabPesqMotivo3._Init(m_ctx,false);
		m_ctabPesqMotivo4 = (CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo4);
		m_ctabPesqMotivo4._Init(m_ctx,false);
		m_ctabPesqMotivo5 = (CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo5);
		m_ctabPesqMotivo5._Init(m_ctx,false);
		m_ctabPesqMotivo6 = (CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo6);
		m_ctabPesqMotivo6._Init(m_ctx,false);
		
		m_eselSujPassivo = (Esel) findViewById(R.id.frmEncomendas1_Ins_Fecha_eselSujPassivo);
		m_loSujPassivo = (LinearLayout)findViewById(R.id.frmEncomendas1_Ins_Fecha_loSujPassivo);
		m_dataencerramento = (Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatDataEncerramento);
		m_lblTipo = (TextView)findViewById(R.id.frmEncomendas1_Ins_Fecha_lblTipo);
		m_lblDescTipo = (TextView)findViewById(R.id.frmEncomendas1_Ins_Fecha_lblDescTipo);
		m_txtNumero = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtNumero);
		m_ctabPagaComoSel = (CTabFormasPagSel)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPagaComoSel);
		m_txtObsInterna = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtObsInterna);		
		m_txtObsGeral = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtObsGeral);
		m_txtContribuinte = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtContribuinte);	
		// The contributor box stays disabled; its value comes from the customer and from rows
		// picked in the search list.
		m_txtContribuinte.setEnabled(false);
		m_txtNomePesquisa = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtNomePesquisa);
		m_txtDeferencia = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDeferencia);
		m_txtTelefone = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtTelefone);
		m_txtTelemovel = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtTelemovel);
		m_txtNome = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtNome);	
		m_txtMorada = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtMorada);	
		m_txtLocal = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtLocal);
		m_butPesqObsGeral = (ImageButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butPesqObsGeral);
		m_butPesqContribs = (ImageButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butPesqContribs);
		m_chkCarregaDadosUltMov = (ECheckBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_chkCarregaDadosUltMov);
		m_lvwContribuintes = (ListViewManager)findViewById(R.id.frmEncomendas1_Ins_Fecha_lvwContribuintes);
		m_butSelecionar = (EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butSelecionar);
		m_butContinuar = (EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butContinuar);
		m_butCancelar = (EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butCancelar);
		m_ctabPesqCodPostal = (CTabPesqPostal)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqCodPostal);
		m_ctabPesqPais = (CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqPais);
		m_vsbMain = (VerticalScrollView)findViewById(R.id.frmEncomendas1_Ins_Fecha_vsbMain);
		m_loDadosTransporte = (LinearLayout)findViewById(R.id.frmEncomendas1_Ins_Fecha_loDadosTransporte);
		m_butInverter = (EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butInverter);
		m_edatData_EntregaEnc = (Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatDataEntregaEnc);
		m_ehorHora_EntregaEnc = (Ehora)findViewById(R.id.frmEncomendas1_Ins_Fecha_ehorHoraEntregaEnc);
		
		m_chkVisualizarDadosTransporte = (ECheckBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_chkVerDadosTransporte);
		
		m_edatData_Inicio = (Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Inicio);
		m_edatData_Recepcao = (Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Recepcao);
		m_edatData_Fim = (Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Fim);
		m_edatData_Entrega = (Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Entrega);
		m_ehorHora_Inicio = (Ehora)findViewById(R.id.frmEncomendas1_Ins_Fecha_ehorHora_Inicio);
		m_ehorHora_Fim = (Ehora)findViewById(R.id.frmEncomendas1_Ins_Fecha_ehorHora_Fim);
		
		m_txtCarga_ArmazemDescricao = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_ArmazemDescricao);
		m_txtCarga_Localizacao = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Localizacao);
		m_txtCarga_Rua = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Rua);
		m_txtCarga_Policia = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Policia);
		m_txtCarga_Morada = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Morada);
		m_txtCarga_Localidade = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Localidade);
		m_txtCarga_Distrito = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Distrito);
		m_txtCarga_EntregaID = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_EntregaID);
		m_ctabCarga_CodPostal = (CTabPesqPostal)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCarga_CodPostal);
		m_ctabCarga_CodPostal._Init(m_ctx, false);
		m_ctabCarga_Pais = (CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCarga_Pais);
		// Country and shipping pickers are bound to their lookup tables here, and _setInicialText
		// gives the text shown before a value is chosen.
		m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Países", true);
		m_ctabCarga_Pais._setInicialText("País - Clique para selecionar");
		m_ctabCarga_Expedicao = (CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCarga_Expedicao);
		m_ctabCarga_Expedicao._Init(m_ctx, "TabExpedicoes", "Expedições", true);
		m_ctabCarga_Expedicao._setInicialText("Expedição - Clique para selecionar");
		m_cmbCarga_Matricula = (ECombo)findViewById(R.id.frmEncomendas1_Ins_Fecha_cmbCarga_Matricula);
		// The plate combo takes up to 30 characters. Its items come from CarregaMatriculas at the
		// end of onCreate, and the text is upper-cased when Continuar copies it into the Doc.
		m_cmbCarga_Matricula.setMaxLength(30);
		m_cmbCarga_Matricula._setTitle("Matricula", false);
		
		m_txtDescarga_ArmazemDescricao = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_ArmazemDescricao);
		m_txtDescarga_Localizacao = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Localizacao);
		m_txtDescarga_Rua = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Rua);
		m_txtDescarga_Policia = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Policia);
		m_txtDescarga_Morada = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Morada);
		m_txtDescarga_Localidade = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Localidade);
		m_txtDescarga_Distrito = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Distrito);
		m_txtDescarga_EntregaID = (ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_EntregaID);
		m_ctabDescarga_CodPostal = (CTabPesqPostal)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabDescarga_CodPostal);
		m_ctabDescarga_CodPostal._Init(m_ctx, false);
		m_ctabDescarga_Pais = (CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabDescarga_Pais);
		m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Países", true);
		m_ctabDescarga_Pais._setInicialText("País - Clique para selecionar");
		
		m_eselSujPassivo._setTitle("Sujeito Passivo", false);
		// Retalhista equal to 1 selects the retail taxable-person list; any other value selects
		// the other list.
		if (MainMod.config_ParamGeral.Retalhista == 1){
			m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		}else{
			m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);
		}
		
		// The taxable-person row is shown only when the movement type asks for it.
		// VerificaCamposPreenchidos demands a choice only in that case and only when Retalhista is
		// 1.
		if (m_TipoMov.Mov_PedeSujPass){
			m_loSujPassivo.setVisibility(View.VISIBLE);
		}else{
			m_loSujPassivo.setVisibility(View.GONE);
		}
		
		m_butCopiarDadosCliente2Descarga = (EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butCopiaDadosCliente2Descarga);
		m_butCopiarDadosCliente2Descarga.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies only after the user confirms; button 1 is the first label, Sim.
				final Alert alert = new Alert(m_ctx);
				alert.Show2ButtonAlert("Atenção", "Confirma a cópia dos dados do cliente para o Local de Descarga?","Sim","Não");	
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context p_ctx, int Button, String Sel, String Tit_Msg,String Num_Cliente) {
						if (Button == 1){
							CopiaDadosCliente2Descarga();
						}
						
					}
				});
			}
		});
		
		// Se necessario esconde os dados de transporte
		if (m_TipoMov.PedeDadosTransp==1){
			m_loDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVisualizarDadosTransporte.setChecked(true);
		}else{
			m_loDadosTransporte.setVisibility(View.GONE);
			m_chkVisualizarDadosTransporte.setChecked(false);
		}
		
		
		// On big displays the list views inside the main scroll view are told not to scroll by
		// themselves.
		if (bigscr){
			m_vsbMain._setScrollableListviews(false);	
		}
		
		// Whether the number can be edited follows Mov_PodeMexerNumero, applied both to focus here
		// and to enabled state further down.
		m_txtNumero.setFocusable(m_TipoMov.Mov_PodeMexerNumero);
		// The payment-form selector receives the document total from the intent.
		m_ctabPagaComoSel._Init(m_ctx, false, m_totaldoc);
		
		
		m_lvwContribuintes._setCabHeight(40);
		m_lvwContribuintes._setRowHeight(40);
		
		// The column keys are the names used by _setColumnValue in LoadContribuintes and by
		// _getStringColumnValue in the Selecionar handler, so renaming a key means changing it in
		// all three places.
		ListViewColumn col = new ListViewColumn("Contribuinte","Contribuinte",150,0,0,"",0);
        m_lvwContribuintes._addColumn(col);
        col = new ListViewColumn("Nome","Nome",500,0,0,"",0);
        m_lvwContribuintes._addColumn(col);
        col = new ListViewColumn("Morada","Morada",300,0,0,"",0);
        m_lvwContribuintes._addColumn(col);
        col = new ListViewColumn("Local","Local",300,0,0,"",0);
        m_lvwContribuintes._addColumn(col);
        col = new ListViewColumn("CodPost","CodPost",150,0,0,"",0);
        m_lvwContribuintes._addColumn(col);
        col = new ListViewColumn("Deferencia","Deferencia",100,0,0,"",0);
        m_lvwContribuintes._addColumn(col);        
        col = new ListViewColumn("Pais","Pais",100,0,0,"",0);
        m_lvwContribuintes._addColumn(col);
        m_lvwContribuintes._setTextSize(18);
        m_lvwContribuintes._setDbName(MainMod.DB_EmpresaName);
        m_lvwContribuintes._setPermanentSelector(true);
        m_lvwContribuintes._setCheckBoxes(false); 
       
		// _InitAdapter runs only after every column and list setting above is in place.
		m_lvwContribuintes._InitAdapter();
		
		m_butCancelar._setAutoResizeImgs(false);	
		m_butContinuar._setAutoResizeImgs(false);
		
		m_ctabPesqCodPostal._Init(m_ctx, false);
		m_ctabPesqPais._Init(m_ctx, "TabPais", "Países", true);
		m_ctabPesqPais._setInicialText("País - Clique para selecionar");
		
		// Customer fields start from the loaded customer record; Continuar later writes the edited
		// values back into the Doc's customer.
		m_txtContribuinte.setText(m_Cliente.Contribuinte);
		m_txtDeferencia.setText(m_Cliente.Deferencia);
		m_txtNome.setText(m_Cliente.Descricao);
		m_txtMorada.setText(m_Cliente.Morada);
		m_txtLocal.setText(m_Cliente.Local);
		m_ctabPesqCodPostal._setConteudo(m_Cliente.CodPost);
		m_txtTelefone.setText(m_Cliente.Telefone);
		m_txtTelemovel.setText(m_Cliente.Telemovel);
		m_ctabPesqPais._setConteudo(m_Cliente.Pais);
		
		// The closing date defaults to today, not to the intent's date; m_sdata and m_shora feed
		// the delivery date and time below instead. The Doc is built with today's date and gets
		// the edited date again on Continuar.
		m_dataencerramento._setDataAMD(Funcoes.string_getCurrentDateAMD());
		m_documento = new Doc(m_TipoMov,m_dataencerramento._getDataAMD(),m_Cliente);
		m_lblTipo.setText(m_stipo);
		m_lblDescTipo.setText(m_TipoMov.Descricao);		
		// The proposed number comes from the movement type.
		m_txtNumero.setText(m_TipoMov.Mov_ProxNumero);
		m_txtNumero.setEnabled(m_TipoMov.Mov_PodeMexerNumero);
		m_edatData_EntregaEnc._setDataAMD(m_sdata);
		m_ehorHora_EntregaEnc._setHoraHH_MM(m_shora);
		
		cTabPesqCAE = (CTabPesqCAE)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCAE);
		loCae = (LinearLayout)findViewById(R.id.frmEncomendas1_Ins_Fecha_loCAE);
		cTabPesqCAE._Init(m_ctx, false);
		// The CAE picker starts with the CAE the Doc already holds.
		cTabPesqCAE._setConteudo(m_documento.getCAE());
		// The CAE row is hidden when ParaCAE is 0, and also whenever CAEPrinc is blank, whatever
		// ParaCAE says. Continuar requires a CAE only while the row is visible.
		if (MainMod.config_UtilConfGeral.ParaCAE==0)
		{
			loCae.setVisibility(View.GONE);
		}
		else 
		{
			loCae.setVisibility(View.VISIBLE);
		}
		
		if (MainMod.CAEPrinc.trim().length()==0){
			loCae.setVisibility(View.GONE);
		}
		
        
		m_butSelecionar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tap does nothing unless the list has rows and one of them is selected (index
				// 0 or more).
				if (m_lvwContribuintes._getRecordCount()>0)
                {
                    if (m_lvwContribuintes._getSelectedRecordIndex() >= 0) {
                        // Copies contributor, name, address, locality, Deferencia and postal code
                        // from the selected row. Country and phone numbers keep their current
                        // values.
                        m_txtContribuinte.setText(m_lvwContribuintes._getStringColumnValue("Contribuinte"));
                        m_txtNome.setText(m_lvwContribuintes._getStringColumnValue("Nome"));
                        m_txtMorada.setText(m_lvwContribuintes._getStringColumnValue("Morada"));
                        m_txtLocal.setText(m_lvwContribuintes._getStringColumnValue("Local"));
                        m_txtDeferencia.setText(m_lvwContribuintes._getStringColumnValue("Deferencia"));
                        m_ctabPesqCodPostal._setConteudo(m_lvwContribuintes._getStringColumnValue("CodPost"));
                        
                      //Copia para o Local de Desrcarga	
                		final Alert alert = new Alert(m_ctx);
                		// The copy question and the CarregaDadosUltMov task below start
                		// independently. The task may rewrite the customer fields while the
                		// question is open, and answering Sim copies whatever the fields hold at
                		// that moment.
                		alert.Show2ButtonAlert("Atenção", "Quer copiar estes novos dados para o Local de Descarga?","Sim","Não");	
                		alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                			
                			@Override
                			public void RetAlert(Context p_ctx, int Button, String Sel, String Tit_Msg,String Num_Cliente) {
                				if (Button == 1){
                					CopiaDadosCliente2Descarga();
                				}
                				
                			}
                		});
                	
                        // Carrega Dados da última encomenda
                        new CarregaDadosUltMov().execute();
                        
                    }
                }					
			}
		});
		
		//Mostra ou esconde os dados de transporte
		m_chkVisualizarDadosTransporte.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checkbox only shows or hides the panel; when it opens the panel, focus moves
				// to the first loading field.
				if (m_chkVisualizarDadosTransporte.isChecked())
				{
					m_loDadosTransporte.setVisibility(View.VISIBLE);
					m_txtCarga_ArmazemDescricao.requestFocus();
				}else{
					m_loDadosTransporte.setVisibility(View.GONE);
				}
				
			}
		});
		
		//Botão Continuar
		m_butContinuar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores taps while a close started by an earlier tap is still running.
				if (m_isFechandoDoc)
					return;
				// A visible CAE row with a blank code stops the close before anything is copied
				// into the Doc.
				if ((loCae.getVisibility()==View.VISIBLE) && (cTabPesqCAE._getConteudo().Codigo.trim().length()==0)){
					Alert al = new Alert(m_ctx);
		        	al.ShowInfoAlert("Selecção de CAE", "Não indicou o CAE", "Voltar");
					return;
				}
				
				m_documento.setCAE(cTabPesqCAE._getConteudo().Codigo);
				
				// When the type does not ask for transport data, the unloading address is
				// overwritten with the customer address before the transport fields are read, so
				// the Doc still gets an unloading place.
				if (m_documento.getTipoMov().PedeDadosTransp !=1) {
					CopiaDadosCliente2Descarga();
				}
				
				// Puts the reasons shown by MostraEscondeMotivoIseIva into the Doc's VAT lines.
				// This relies on the transport callback having already written the row codes.
				setMotivosIsencao2DOC();
				m_documento.setData(m_dataencerramento._getDataAMD());	
				m_documento.setEnc_ObservaInt(m_txtObsInterna.getText().toString());
				
				
				m_documento.setEnc_DataEntrega(m_edatData_EntregaEnc._getDataAMD());
				m_documento.setEnc_HoraEntrega(m_ehorHora_EntregaEnc._getHoraHH_MM());				
				m_documento.setObserva(m_txtObsGeral.getText().toString());
				// The early-payment discount is taken from the Doc's customer record, not from any
				// field on this screen.
				m_documento.setDescontoPP(m_documento.getCliente().DescontoPP);
			
				// The customer object inside the Doc is updated in place before validation. A
				// failed check therefore leaves these edits in the Doc until the next tap writes
				// them again.
				m_documento.getCliente().Descricao=m_txtNome.getText().toString();
				m_documento.getCliente().Deferencia=m_txtDeferencia.getText().toString();
				m_documento.getCliente().Telefone=m_txtTelefone.getText().toString();
				m_documento.getCliente().Telemovel=m_txtTelemovel.getText().toString();
				m_documento.getCliente().Morada=m_txtMorada.getText().toString();
				m_documento.getCliente().Local=m_txtLocal.getText().toString();
				m_documento.getCliente().CodPost=m_ctabPesqCodPostal._getConteudo().Codigo;
				m_documento.getCliente().Pais=m_ctabPesqPais._getConteudo().Codigo;
					
				// The selected key is converted with Funcoes.int_dr. The key -1 is the value
				// VerificaCamposPreenchidos treats as no choice.
				m_documento.getCliente().SujeitoPassivo = Funcoes.int_dr(m_eselSujPassivo._getChave());
				
				// Transport dates and times are copied as entered, even when the panel is hidden
				// or the fields are disabled by configuration.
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
				// Plate and shipping mode are stored on the Doc itself rather than in its
				// transport data.
				m_documento.setMatricula(m_cmbCarga_Matricula._getText().toUpperCase());
				m_documento.setModoExpedicao(m_ctabCarga_Expedicao._getConteudo().Codigo);
				m_documento.getDadosTransp().Carga_EntregaID = m_txtCarga_EntregaID.getText().toString();
				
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

				// Checks run in this order: required fields and reasons, the days control on the
				// document date, then the series of the movement type. The first failure shows its
				// message and stops, and FechaDocumento is called only when all of them pass.
				Erro err = VerificaCamposPreenchidos();
				if (err.Number < 0){
					Toast.makeText(m_ctx,err.Description,Toast.LENGTH_LONG).show();
					return;
				}

				RetDiversos resDia = FuncoesWEuroGest.Controlo_DiasData(m_documento.getData());
				if (!resDia.boolResult){
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", resDia.retMsg, "OK");
					return;				
				}
				
				//Valida a série do tipo de movimento
				FuncoesWEuroGest_Val_Msg_RET resVal = FuncoesWEuroGest.ValidaSeriesTabTipoMov(m_ctx, m_documento.getTipoMov().Codigo, m_documento.getData(), false);
				if (!resVal.blnRet) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", resVal.Msg, "Ok").show(); 
					return;				
				}
				
				FechaDocumento();
			}
		});
		
		//Butão Cancelar
		m_butCancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves without saving; the caller receives RESULT_CANCELED and no extras.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		m_butInverter._setAutoResizeImgs(false);
		m_butInverter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Swaps the loading and unloading places field by field.
				String cargaArmazemDescricao;
				String cargaLocalizacao;
				String cargaCodPostal;
				String cargaRua;
				String cargaPolicia;
				String cargaMorada;
				String cargaLocalidade;
				String cargaDistrito;
				String cargaPais;
				String cargaEntregaID;
				
				String descargaArmazemDescricao;
				String descargaLocalizacao;
				String descargaCodPostal;
				String descargaRua;
				String descargaPolicia;
				String descargaMorada;
				String descargaLocalidade;
				String descargaDistrito;
				String descargaPais;
				String descargaEntregaID;
				
				// All ten loading values and all ten unloading values are read before any is
				// written, so neither side is lost. Shipping mode and plate are not swapped.
				cargaArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
				cargaLocalizacao = m_txtCarga_Localizacao.getText().toString();
				cargaCodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
				cargaRua = m_txtCarga_Rua.getText().toString();
				cargaPolicia = m_txtCarga_Policia.getText().toString();
				cargaMorada = m_txtCarga_Morada.getText().toString();
				cargaLocalidade = m_txtCarga_Localidade.getText().toString();
				cargaDistrito = m_txtCarga_Distrito.getText().toString();
				cargaPais = m_ctabCarga_Pais._getConteudo().Codigo;
				cargaEntregaID = m_txtCarga_EntregaID.getText().toString();
				
				descargaArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
				descargaLocalizacao = m_txtDescarga_Localizacao.getText().toString();
				descargaCodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
				descargaRua = m_txtDescarga_Rua.getText().toString();
				descargaPolicia = m_txtDescarga_Policia.getText().toString();
				descargaMorada = m_txtDescarga_Morada.getText().toString();
				descargaLocalidade = m_txtDescarga_Localidade.getText().toString();
				descargaDistrito = m_txtDescarga_Distrito.getText().toString();
				descargaPais = m_ctabDescarga_Pais._getConteudo().Codigo;
				descargaEntregaID = m_txtDescarga_EntregaID.getText().toString();
				
				
				m_txtCarga_ArmazemDescricao.setText(descargaArmazemDescricao);
				m_txtCarga_Localizacao.setText(descargaLocalizacao);
				m_ctabCarga_CodPostal._setConteudo(descargaCodPostal);
				m_txtCarga_Rua.setText(descargaRua);
				m_txtCarga_Policia.setText(descargaPolicia);
				m_txtCarga_Morada.setText(descargaMorada);
				m_txtCarga_Localidade.setText(descargaLocalidade);
				m_txtCarga_Distrito.setText(descargaDistrito);
				m_ctabCarga_Pais._setConteudo(descargaPais);
				m_txtCarga_EntregaID.setText(descargaEntregaID);

				m_txtDescarga_ArmazemDescricao.setText(cargaArmazemDescricao);
				m_txtDescarga_Localizacao.setText(cargaLocalizacao);
				m_ctabDescarga_CodPostal._setConteudo(cargaCodPostal);
				m_txtDescarga_Rua.setText(cargaRua);
				m_txtDescarga_Policia.setText(cargaPolicia);
				m_txtDescarga_Morada.setText(cargaMorada);
				m_txtDescarga_Localidade.setText(cargaLocalidade);
				m_txtDescarga_Distrito.setText(cargaDistrito);
				m_ctabDescarga_Pais._setConteudo(cargaPais);
				m_txtDescarga_EntregaID.setText(cargaEntregaID);
				
			}
		});
		
		
		
		m_butPesqObsGeral.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the observation history search; the chosen entry's text replaces the
				// general observation.
				CTabPesqHistObs s_obs = new CTabPesqHistObs(m_ctx);
				s_obs._Init(m_ctx, false);
				s_obs.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {
					
					@Override
					public void onClicou(CTabHistObs obs) {
						m_txtObsGeral.setText(obs.Observa);
						
					}
				});
				s_obs._ShowPesquisa();
			}
		});
		
		m_butPesqContribs.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts a contributor search using the current country, contributor and name
				// fields.
				new LoadContribuintes().execute();
				
			}
		});
		
		// First loading stage. After LoadDoc succeeds, this sets the checkbox and the
		// taxable-person key and calls PreparaDadosTransporte to start the second stage. On
		// failure only the wait dialog is dismissed.
		m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			
			@Override
			public void onLoadDoc(boolean sucesso) {
				if (sucesso){
					
					// Com dados de transporte pedidos, esconde a opção de os ver
					if (m_documento.getTipoMov().PedeDadosTransp==1){
						// Unchecking here does not close m_loDadosTransporte, because the panel is
						// toggled only in the checkbox click listener. With PedeDadosTransp equal
						// to 1, the panel set open earlier stays open and the checkbox is hidden.
						m_chkVisualizarDadosTransporte.setChecked(false);
						m_chkVisualizarDadosTransporte.setVisibility(View.GONE);
					}else{
						m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
					}
					
					// Selects the customer's taxable-person value, turned into text to match the
					// list keys.
					m_eselSujPassivo._setChave(String.valueOf(m_documento.getCliente().SujeitoPassivo));
					
					m_documento.PreparaDadosTransporte(m_ctx);
				}else{
					m_dialog.dismiss();
				}
			}
		});
		
		m_documento.LoadDoc(m_ctx,"E");
		
		// The wait dialog is created after LoadDoc starts and cannot be cancelled. It stays until
		// onLoadDoc reports failure or onPreparaDadosTransporte runs.
		m_dialog = new ProgressDialog(m_ctx);
		m_dialog.setCancelable(false);
		m_dialog.setTitle("Aguarde por favor");
		m_dialog.setMessage("Carregado dados do documento!");
		m_dialog.show();
		
		// Second loading stage. It fills every transport field from the Doc's transport data,
		// selects the customer's payment form and lays out the VAT-exemption rows. The dialog is
		// dismissed whether or not preparation succeeded.
		m_documento.setOnPreparaDadosTransporteListener(new Doc.onPreparaDadosTransporteListener() {
			
			@Override
			public void onPreparaDadosTransporte(boolean sucesso) {
				m_dialog.dismiss();
				if (sucesso){
					m_txtCarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Carga_ArmazemDescricao);
					m_txtCarga_Localizacao.setText(m_documento.getDadosTransp().Carga_Localizacao);
					m_ctabCarga_CodPostal._setConteudo(m_documento.getDadosTransp().Carga_CodPostal);
					m_txtCarga_Rua.setText(m_documento.getDadosTransp().Carga_Rua);
					m_txtCarga_Policia.setText(m_documento.getDadosTransp().Carga_Policia);
					m_txtCarga_Morada.setText(m_documento.getDadosTransp().Carga_Morada);
					m_txtCarga_Localidade.setText(m_documento.getDadosTransp().Carga_Localidade);
					m_txtCarga_Distrito.setText(m_documento.getDadosTransp().Carga_Distrito);
					m_ctabCarga_Pais._setConteudo(m_documento.getDadosTransp().Carga_Pais);
					m_txtCarga_EntregaID.setText(m_documento.getDadosTransp().Carga_EntregaID);
					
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
					
					//inicializa formas de pagamento como
					m_ctabPagaComoSel._setSelected(m_documento.getCliente().PagaComo);
					
					
					boolean mostramotiso=false;
					int linnum=0;
					for (DocIva docIva : m_documento.getResIva()) {
						linnum++;
						if ((!mostramotiso) && (docIva.Codigo.trim().length()>0)) {
							if (docIva.Taxa==0) { 
								mostramotiso=true;
							}else {
								mostramotiso=false;
							}
						}
						// linnum counts every VAT line, including lines with an empty code, so
						// line N always maps to row N. Lines past the sixth match no row in
						// MostraEscondeMotivoIseIva.
						MostraEscondeMotivoIseIva(linnum,docIva.Codigo);
					}	
					
					if (mostramotiso){
						m_loMotivosIsencao.setVisibility(View.VISIBLE);
					} else {
						m_loMotivosIsencao.setVisibility(View.GONE);
					}
				}				
			}
		});
		
		//Bloqueia a edição dos dados não parametrizados
		if (!MainMod.config_UtilConfGeral.ParaCargas.equals("1"))
		{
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
			m_txtCarga_EntregaID.setEnabled(false);			
		}
		
		// The plate has its own switch, separate from the loading fields.
		if (MainMod.config_UtilConfGeral.ParaMatricula!=1)
		{
			
			m_cmbCarga_Matricula.setEnabled(false);			
		}
		
		// When ParaDescargas is not 1, the unloading fields are read-only, but
		// CopiaDadosCliente2Descarga and the swap button can still change them.
		if (MainMod.config_UtilConfGeral.ParaDescargas!=1)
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
		
		// When ParaCargas_DH is not 1, the transport dates and times are read-only.
		if (MainMod.config_UtilConfGeral.ParaCargas_DH!=1)
		{
			m_edatData_Inicio.setEnabled(false);
			m_ehorHora_Inicio.setEnabled(false);
			m_edatData_Fim.setEnabled(false);
			m_ehorHora_Fim.setEnabled(false);
			m_edatData_Recepcao.setEnabled(false);
			m_edatData_Entrega.setEnabled(false);			
		}
		
		// Fills the plate combo with every distinct plate from earlier customer movements; the
		// combo is passed as the task's first parameter.
		new CarregaMatriculas().execute(m_cmbCarga_Matricula);
	}	
	
	/**
	 * Copies address, locality, postal code and country from the customer fields into the
	 * unloading fields, and the district from the customer's postal-code picker. Other unloading
	 * fields keep their values. It runs on confirmation from two buttons, and without asking from
	 * Continuar when the type asks no transport data.
	 */
	private void CopiaDadosCliente2Descarga() {
		
		m_txtDescarga_Morada.setText(m_txtMorada.getText().toString());
		m_txtDescarga_Localidade.setText(m_txtLocal.getText().toString());
		m_ctabDescarga_CodPostal._setConteudo(m_ctabPesqCodPostal._getConteudo().Codigo);
		m_ctabDescarga_Pais._setConteudo(m_ctabPesqPais._getConteudo().Codigo);
		m_txtDescarga_Distrito.setText(m_ctabPesqCodPostal._getConteudo().Distrito);		
	}

	/**
	 * Searches contributors in past customer movements and in the customer table, showing at most
	 * 10 rows. onPreExecute builds the SQL on the UI thread from the search fields, doInBackground
	 * adds the list rows, and onPostExecute refreshes the list and clears m_isLoading.
	 */
	class LoadContribuintes extends AsyncTask<Void, Void, Void>{
		StringBuilder 		  sql;
		ArrayList<String> args;
        ProgressDialog pgdialog;
		/**
		 * Counts the rows read, so onPostExecute can tell whether the LIMIT of 10 was reached.
		 */
		int conta=0;
		@Override
		protected void onPreExecute() {
			pgdialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Carregando Contribuintes ", true);

			String pais = m_ctabPesqPais._getConteudo().Codigo;
			String contribuinte = m_txtContribuinte.getText().toString();
			String nome = m_txtNomePesquisa.getText().toString();
			 
			
			// Needs at least three non-blank characters in either the contributor or the name. For
			// example, contributor 12 with an empty name clears the list and cancels the task
			// before m_isLoading is touched.
			if ((contribuinte.trim().length()<3) && (nome.trim().length()<3)){
				m_lvwContribuintes._clearRecords();
                pgdialog.dismiss();

				cancel(true);
				return;
			}
			
			// Spaces become SQL wildcards: abc def becomes abc%def and, once wrapped below,
			// %abc%def%, which matches both words in that order with anything in between.
			if (nome.trim().length()>0) nome = nome.replace(" ", "%");
			
			// A second search while one is running cancels itself; the running task resets the
			// flag in its onPostExecute.
			if (m_isLoading){
				pgdialog.dismiss();
				cancel(true);
				return;
			}else{
				m_isLoading = true;
			}
			
			m_lvwContribuintes._clearRecords();
			
			sql = new StringBuilder();
			args = new ArrayList<String>();
										
            // First half of a UNION: distinct country, contributor and address rows from past
            // customer movements. Each row is named by the description of the most recent movement
            // for that country and contributor.
            sql.append("Select distinct MovCliente.Pais as Pais,MovCliente.Contribuinte as Contribuinte, MovCliente.Morada as Morada,MovCliente.Local as Local ,MovCliente.Deferencia as Deferencia ,MovCliente.CodPostal as CodPost,");
            sql.append(" (Select mv.Descricao from MovCliente as mv Where mv.Pais=MovCliente.Pais and mv.Contribuinte=MovCliente.Contribuinte order by mv.Data desc Limit 1) as Descricao");
            sql.append(" From MovCliente");
            sql.append(" Where MovCliente.NumRegisto>0 ");

            // Each optional filter appends its placeholder and its argument together, so args
            // stays in placeholder order. The second half repeats the same three filters in the
            // same order.
            if (pais.trim().length() > 0) {
                sql.append(" and MovCliente.Pais=?");
                args.add(pais);
            }

            // The contributor filter is skipped for an empty value and for the exact value
            // 999999990, so that value searches by country and name only.
            if (contribuinte.trim().length()>0 && !contribuinte.trim().equals("999999990"))
            {
            	sql.append(" and MovCliente.Contribuinte Like ?");
            	args.add("%"+contribuinte+"%");
            }

            if (nome.trim().length()>0)
            {
            	sql.append(" and MovCliente.Descricao Like ?");
            	args.add("%"+nome+"%");
            }                   

            sql.append(" Union ");

            // Second half: customers from the customer table. Each is named by its own description
            // when it has no movements, and otherwise by the latest movement description for its
            // country and contributor; the name filter below applies the same CASE expression.
            sql.append(" Select distinct Clientes.[Pais] as Pais,Clientes.[Contribuinte] as Contribuinte,Clientes.Morada as Morada,Clientes.Local as Local,Clientes.deferencia as Deferencia,Clientes.CodPost as CodPost,");
            sql.append(" (Case (Select Count(NumRegisto) from MovCliente  Where MovCliente.Codigo = Clientes.Codigo)");
            sql.append(" When 0 Then Clientes.Descricao"); 
            sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
            sql.append(" End) as Descricao");
            sql.append(" From Clientes");
            sql.append(" Where Clientes.NumRegisto>0 ");

            if (pais.trim().length() > 0) {
                sql.append(" and Clientes.Pais=?");
                args.add(pais);
            }
            if (contribuinte.trim().length()>0 && !contribuinte.trim().equals("999999990"))
            {
            	sql.append(" and Clientes.Contribuinte Like ?");
            	args.add("%"+contribuinte+"%");
            }
            if (nome.trim().length()>0)
            {
            	sql.append(" and ");
                sql.append(" (Case (Select Count(NumRegisto) from MovCliente Where MovCliente.Codigo = Clientes.Codigo) ");
                sql.append(" When 0 Then Clientes.Descricao ");
                sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
                sql.append(" End) Like ?");
            	args.add("%"+nome.trim()+"%");
            }
            
            // UNION drops duplicate rows across both halves, and the ordering and LIMIT 10 apply
            // to the combined result.
            sql.append(" Order By Pais, Contribuinte Limit 10");  
            
            
            super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
		    // Opens its own database connection and closes it in finally when it is still open.
		    DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		    try {
                db.open();
			    Cursor cursor = db.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(args));		    
                if ( cursor != null) {
                    // Rows are added without notifying the adapter (last argument false); the list
                    // is refreshed once in onPostExecute.
                    while (cursor.moveToNext() && (m_stopLoad == false)){
                    	conta ++;
                        int pos = m_lvwContribuintes._addItem(false);
                        m_lvwContribuintes._setColumnValue(pos, "Contribuinte", cursor.getString(cursor.getColumnIndex("Contribuinte")),false);
                        m_lvwContribuintes._setColumnValue(pos, "Nome", cursor.getString(cursor.getColumnIndex("Descricao")),false);
                        m_lvwContribuintes._setColumnValue(pos, "Morada", cursor.getString(cursor.getColumnIndex("Morada")),false);
                        m_lvwContribuintes._setColumnValue(pos, "Local", cursor.getString(cursor.getColumnIndex("Local")),false);
                        m_lvwContribuintes._setColumnValue(pos, "CodPost", cursor.getString(cursor.getColumnIndex("CodPost")),false);
                        m_lvwContribuintes._setColumnValue(pos, "Pais", cursor.getString(cursor.getColumnIndex("Pais")),false);
                        m_lvwContribuintes._setColumnValue(pos, "Deferencia", cursor.getString(cursor.getColumnIndex("Deferencia")),false);
                    }
                    
                    cursor.close();
                }
                			    
            } catch (Exception ex) {
            	// On any exception the rows already added remain, and onPostExecute still shows
            	// them and clears the loading flag.
            	return null;
            } finally {
                if ( db.Database().isOpen())
                    db.close();
            }
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			m_lvwContribuintes._notifyAdapter();
			m_lvwContribuintes._setHeightBasedOnNumRecords();
			// Exactly 10 rows means the LIMIT may have cut results, so a warning asks the user to
			// refine the search, at most once per screen instance.
			if ((conta==10) && (m_msg10registos==false)){
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Foram apenas carregado 10 resultados na lista.\n" +
						                                                       "Caso o que pretenda não esteja na lista, refine a pesquisa por favor!\n" +
						                                                       "Esta mensagem não sera mais apresentada nesta sessão de fecho deste documento.", "OK");
				m_msg10registos = true;
			}
			pgdialog.dismiss();
			m_isLoading = false;
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Loads the distinct plates from MovCliente, ordered by plate, into the combo given as the
	 * first parameter. Exceptions are caught and leave the combo with whatever was already added.
	 */
	class CarregaMatriculas extends AsyncTask<ECombo, Void, Void>
	{

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(ECombo... params) {
			 DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	         try {
	                db.open();
	                
	                Cursor cursor = db.Database().rawQuery("Select Distinct Matricula from MovCliente Order By Matricula", null);
	                
	                if (cursor != null)
	                {
	                	while (cursor.moveToNext())
	                	{
	                		String mat = FuncoesDB.cs(cursor, "Matricula");
	                		params[0]._addItem(mat, mat);
	                	}
	                	cursor.close();
	                }
	         } catch (Exception ex) {
	         } finally {
	             if (db.Database().isOpen()) db.close();
	         }
			return null;
		}
		
	}
		
	/**
	 * Fills the customer fields with existing data for the contributor now in m_txtContribuinte.
	 * It also offers to move the document to a customer record with that contributor.
	 */
	class CarregaDadosUltMov extends AsyncTask<Void, Void, Void>{
		
		String mcontribuinte;
		String mdeferencia;
		String mnomecli;
		String mmorada;
		String mlocal;
		String mpais;
		String mcodpost;
		String mtelefone;
		String mtelemovel;
		String msujpassivo;
		/**
		 * Becomes true when a customer record that is not Diversos has this contributor, which
		 * makes onPostExecute offer the transfer.
		 */
		boolean transfmov = false;
		String newcliente;
		boolean mtransferecliente;
		/**
		 * True when either lookup found a row; only then are the customer fields overwritten.
		 */
		boolean encontrou = false;
		
		@Override
		protected void onPreExecute() {
			
			// Runs only when the checkbox is checked, the current customer's Diversos is 1 and a
			// contributor is present. Otherwise it cancels before touching the database.
			if (m_chkCarregaDadosUltMov.isChecked()==false) {
				cancel(true);
				return;
			}	
			
			if (m_Cliente.Diversos.equals("1") == false){
				cancel(true);
				return;
			}
			
			mcontribuinte = m_txtContribuinte.getText().toString();
			if (mcontribuinte.trim().length()==0) {
				cancel(true);
				return;
			}			

			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
                db.open();
                String codcliente ="";
                String cdcli = "";
                String dsccli = "";
                boolean isDiversos =false;
                ArrayList<String> args = new ArrayList<String>();
            	args.add(mcontribuinte);
     		   // Only the first customer row with this contributor is read.
     		   Cursor   cursor = db.Database().rawQuery("Select Codigo,Descricao,Diversos from Clientes Where Contribuinte=? ",Funcoes.stringarray_ArrayList2Array(args));
     		   if ( cursor != null) { 		   
     			   if (cursor.moveToFirst()) {
     				   isDiversos = FuncoesDB.ci(cursor, "Diversos")==1;
     				   cdcli = FuncoesDB.cs(cursor, "Codigo");
     				   dsccli = FuncoesDB.cs(cursor, "Descricao");
     			   }
     			   cursor.close();
     		   }
     		   
     		   // A Diversos match is discarded, so only a customer record that is not Diversos can
     		   // be a transfer target.
     		   if (isDiversos) {	
     			   cdcli="";
     		   }
     		   
     		   
     			// Existe um cliente com este contribuinte: carrega os seus dados
     			if (cdcli.trim().length()>0)  {
     				codcliente=cdcli;
     				transfmov = true;	
     				newcliente = codcliente;
     				args = new ArrayList<String>();
                	args.add(codcliente);
         		   cursor = db.Database().rawQuery("Select Contribuinte, Pais, Deferencia, Descricao, Morada, Local, CodPost, Pais, Telefone, Telemovel,SujeitoPassivo From Clientes Where Codigo=? ",Funcoes.stringarray_ArrayList2Array(args));
         		   if ( cursor != null) { 		   
         			   if (cursor.moveToFirst()) {
         				   mcontribuinte=FuncoesDB.cs(cursor, "Contribuinte");
     	     			   mdeferencia=FuncoesDB.cs(cursor, "Deferencia");
     	     			   mnomecli=FuncoesDB.cs(cursor, "Descricao");
     	     			   mmorada=FuncoesDB.cs(cursor, "Morada");
     	     			   mlocal=FuncoesDB.cs(cursor, "Local");
     	     			   mcodpost=FuncoesDB.cs(cursor, "CodPost");
     	     			   mpais= FuncoesDB.cs(cursor, "Pais");
     	     			   mtelefone=FuncoesDB.cs(cursor, "Telefone");
     	     			   mtelemovel = FuncoesDB.cs(cursor, "Telemovel"); 
     	     			   msujpassivo = FuncoesDB.cs(cursor, "SujeitoPassivo");
     	     			   encontrou = true;
         			   }
         			   cursor.close();
         		   }  
     			}else{
     				
     				// With no such customer, the latest MovEnc row for the contributor is used,
     				// unless the contributor is still the current customer's own, in which case
     				// nothing is loaded.
     				if (m_Cliente.Contribuinte.equals(mcontribuinte)==false){
     					args = new ArrayList<String>();
                    	args.add(mcontribuinte);
             		   cursor = db.Database().rawQuery("Select Contribuinte,Deferencia,Descricao,Morada,Local,CodPostal,Pais,Telefone,Telemovel from MovEnc where Contribuinte=? Order by Data DESC Limit 1",Funcoes.stringarray_ArrayList2Array(args));
             		   if ( cursor != null) { 		   
             			   if (cursor.moveToFirst()) {
         	     			   mcontribuinte=FuncoesDB.cs(cursor, "Contribuinte");
         	     			   mdeferencia=FuncoesDB.cs(cursor, "Deferencia");
         	     			   mnomecli=FuncoesDB.cs(cursor, "Descricao");
         	     			   mmorada=FuncoesDB.cs(cursor, "Morada");
         	     			   mlocal=FuncoesDB.cs(cursor, "Local");
         	     			   mcodpost=FuncoesDB.cs(cursor, "CodPostal");
         	     			   mpais=FuncoesDB.cs(cursor, "Pais");
         	     			   mtelefone=FuncoesDB.cs(cursor, "Telefone");
         	     			   mtelemovel = FuncoesDB.cs(cursor, "Telemovel");      	     			   
         	     			   encontrou = true;
             			   }
             			   cursor.close();
             		   }  
     				}     				
     			}
     		   
				
			} catch (Exception ex) {
				// Errors are only logged; onPostExecute then works with whatever flags and values
				// were set before the failure.
				Log.e("CarregaDadosUltMov", ex.getMessage());
			} finally {
				if (db.Database().isOpen()) db.close();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			
			// Checks the checkbox again, since it may have been unchecked while the query ran.
			if (m_chkCarregaDadosUltMov.isChecked()){
				if (transfmov) {
					final Alert alert = new Alert(m_ctx);
	    			alert.Show2ButtonAlert("Faturação de Clientes", "Foi encontrado um cliente com o contribuinte introduzido.\nÉ possível transferir os lançamentos para essa ficha de cliente.\n\nPretende transferir os lançamentos?", "Sim", "Não");				
	    			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
	    				
	    				@Override
	    				public void RetAlert(Context p_ctx, int Button, String Sel, String Tit_Msg,String Num_Cliente) {
	    					switch (Button) {
	    						//1- YES/SIM
							case 1:
								mtransferecliente = true;
								// On Sim the current customer is reloaded as the found record, and
								// the Doc is switched to it with ChangeClienteTipo. If LoadDB
								// returns false, the Doc is not switched.
								boolean bCli = m_Cliente.LoadDB(m_ctx, newcliente);
								if (bCli)
								{
									m_documento.ChangeClienteTipo(m_ctx, m_Cliente, m_TipoMov);
								}
								break;
							//Qualquer outro Cancela
							default:
								mtransferecliente = false;
								break;
							}
	    				}
	    			 });
				}
				// The fields are filled at once, without waiting for the answer to the transfer
				// question.
				if (encontrou) {
					m_txtContribuinte.setText(mcontribuinte);
					m_txtDeferencia.setText(mdeferencia);
					m_txtLocal.setText(mlocal);
					m_txtMorada.setText(mmorada);
					m_txtNome.setText(mnomecli);
					m_txtTelefone.setText(mtelefone);
					m_txtTelemovel.setText(mtelemovel);
					m_ctabPesqCodPostal._setConteudo(mcodpost);
					m_ctabPesqPais._setConteudo(mpais);
				}
	 			
	 		}			
			super.onPostExecute(result);
		}
		
	}
	
	
	/**
	 * For each VAT line, finds the first of rows 1 to 6 whose code text equals the line's code; if
	 * that row's picker is visible, its reason code goes into MotivoIse. For example, with code A
	 * in row 1 and B in row 2, a line with B takes picker 2. Lines with no matching row, or whose
	 * row is hidden, keep their MotivoIse.
	 */
	private void setMotivosIsencao2DOC() {
		for (DocIva docIva : m_documento.getResIva()) {
			if (docIva.Codigo.equals(m_txtCodigoMotivo1.getText().toString())){
				if (m_ctabPesqMotivo1.getVisibility() ==  View.VISIBLE){
					docIva.MotivoIse = m_ctabPesqMotivo1._getConteudo().Codigo;
				}
			}else
				if (docIva.Codigo.equals(m_txtCodigoMotivo2.getText().toString())) {
					if (m_ctabPesqMotivo2.getVisibility() ==  View.VISIBLE){
						docIva.MotivoIse = m_ctabPesqMotivo2._getConteudo().Codigo;
					}
				}else
					if (docIva.Codigo.equals(m_txtCodigoMotivo3.getText().toString())) {
						if (m_ctabPesqMotivo3.getVisibility() ==  View.VISIBLE){
							docIva.MotivoIse = m_ctabPesqMotivo3._getConteudo().Codigo;
						}
					}else
						if (docIva.Codigo.equals(m_txtCodigoMotivo4.getText().toString())) {
							if (m_ctabPesqMotivo4.getVisibility() ==  View.VISIBLE){
								docIva.MotivoIse = m_ctabPesqMotivo4._getConteudo().Codigo;
							}
						}else
							if (docIva.Codigo.equals(m_txtCodigoMotivo5.getText().toString())) {
								if (m_ctabPesqMotivo5.getVisibility() ==  View.VISIBLE){
									docIva.MotivoIse = m_ctabPesqMotivo5._getConteudo().Codigo;
								}
							}else
								if (docIva.Codigo.equals(m_txtCodigoMotivo6.getText().toString())) {
									if (m_ctabPesqMotivo6.getVisibility() ==  View.VISIBLE){
										docIva.MotivoIse = m_ctabPesqMotivo6._getConteudo().Codigo;
									}
								}
		}
		
	}



	/**
	 * Shows or hides exemption row LinNum for VAT code CodIva, using the rate from the VAT table.
	 * Rate 0 shows the row; any other rate or an empty code hides it. A visible row gets the
	 * table's default reason and is locked when that reason validates. An invalid default is
	 * cleared and its message shown as a toast, and no default leaves the picker empty and
	 * editable.
	 */
	private void MostraEscondeMotivoIseIva(int LinNum, String CodIva) {
		boolean MostraMotIse = false;
		String msg = "";
		String msgErro = "";
		CTabIva ctabIva = new CTabIva();
		double taxa = 0;
		// The VAT table is read only for a non-empty code; an empty code leaves the rate at 0 but
		// still hides the row.
		if (CodIva.trim().length()>0){
			ctabIva.LoadDB(m_ctx, CodIva);			
			taxa = ctabIva.Taxa;			
			if (taxa==0){
				MostraMotIse=true;
			}else{
				MostraMotIse=false;
			}	
		}else{
			MostraMotIse=false;
		}
		
		
		// IVA 1
		if (LinNum==1) {			
			if (MostraMotIse){
				m_txtCodigoMotivo1.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo1.setVisibility(View.VISIBLE);
				if (ctabIva.MotivoIseIva.trim().length()>0){
					m_ctabPesqMotivo1._setConteudo(ctabIva.MotivoIseIva);
					msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1,true);
					if (msgErro.length()>0){
						m_ctabPesqMotivo1._Clear();
						if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
							msg +=   msgErro;
						}
					}else {
						m_ctabPesqMotivo1.setEnabled(false);
					}
				}else{
					m_ctabPesqMotivo1._Clear();
					m_ctabPesqMotivo1.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo1.setVisibility(View.GONE);
				m_ctabPesqMotivo1.setVisibility(View.GONE);
			}
			// The code is written even when the row is hidden, so setMotivosIsencao2DOC can still
			// match it; its visibility check then keeps a hidden row from setting a reason.
			m_txtCodigoMotivo1.setText(CodIva);
		}else {
			if(LinNum==2) {				
				if (MostraMotIse){
					m_txtCodigoMotivo2.setVisibility(View.VISIBLE);
					m_ctabPesqMotivo2.setVisibility(View.VISIBLE);
					if (ctabIva.MotivoIseIva.trim().length()>0){
						m_ctabPesqMotivo2._setConteudo(ctabIva.MotivoIseIva);
						msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2,true);
						if (msgErro.length()>0){
							m_ctabPesqMotivo2._Clear();
							if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
								msg +=   msgErro;
							}
						}else {
							m_ctabPesqMotivo2.setEnabled(false);
						}
					}else{
						m_ctabPesqMotivo2._Clear();
						m_ctabPesqMotivo2.setEnabled(true);
					}
				}else{
					m_txtCodigoMotivo2.setVisibility(View.GONE);
					m_ctabPesqMotivo2.setVisibility(View.GONE);
				}
				m_txtCodigoMotivo2.setText(CodIva);
			}else{
				if(LinNum==3) {
					if (MostraMotIse){
						m_txtCodigoMotivo3.setVisibility(View.VISIBLE);
						m_ctabPesqMotivo3.setVisibility(View.VISIBLE);
						if (ctabIva.MotivoIseIva.trim().length()>0){
							m_ctabPesqMotivo3._setConteudo(ctabIva.MotivoIseIva);
							msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3,true);
							if (msgErro.length()>0){
								m_ctabPesqMotivo3._Clear();
								if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
									msg +=   msgErro;
								}
							}else {
								m_ctabPesqMotivo3.setEnabled(false);
							}
						}else{
							m_ctabPesqMotivo3._Clear();
							m_ctabPesqMotivo3.setEnabled(true);
						}
					}else{
						m_txtCodigoMotivo3.setVisibility(View.GONE);
						m_ctabPesqMotivo3.setVisibility(View.GONE);
					}
					m_txtCodigoMotivo3.setText(CodIva);
				}else{
					if(LinNum==4) {
						if (MostraMotIse){
							m_txtCodigoMotivo4.setVisibility(View.VISIBLE);
							m_ctabPesqMotivo4.setVisibility(View.VISIBLE);
							if (ctabIva.MotivoIseIva.trim().length()>0){
								m_ctabPesqMotivo4._setConteudo(ctabIva.MotivoIseIva);
								msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4,true);
								if (msgErro.length()>0){
									m_ctabPesqMotivo4._Clear();
									if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
										msg +=   msgErro;
									}
								}else {
									m_ctabPesqMotivo4.setEnabled(false);
								}
							}else{
								m_ctabPesqMotivo4._Clear();
								m_ctabPesqMotivo4.setEnabled(true);
							}
						}else{
							m_txtCodigoMotivo4.setVisibility(View.GONE);
							m_ctabPesqMotivo4.setVisibility(View.GONE);
						}
						m_txtCodigoMotivo4.setText(CodIva);
					}else {
						if(LinNum==5) {
							if (MostraMotIse){
								m_txtCodigoMotivo5.setVisibility(View.VISIBLE);
								m_ctabPesqMotivo5.setVisibility(View.VISIBLE);
								if (ctabIva.MotivoIseIva.trim().length()>0){
									m_ctabPesqMotivo5._setConteudo(ctabIva.MotivoIseIva);
									msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5,true);
									if (msgErro.length()>0){
										m_ctabPesqMotivo5._Clear();
										if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
											msg +=   msgErro;
										}
									}else {
										m_ctabPesqMotivo5.setEnabled(false);
									}
								}else{
									m_ctabPesqMotivo5._Clear();
									m_ctabPesqMotivo5.setEnabled(true);
								}
							}else{
								m_txtCodigoMotivo5.setVisibility(View.GONE);
								m_ctabPesqMotivo5.setVisibility(View.GONE);
							}
							m_txtCodigoMotivo5.setText(CodIva);
						}else{
							if(LinNum==6) {
								if (MostraMotIse){
									m_txtCodigoMotivo6.setVisibility(View.VISIBLE);
									m_ctabPesqMotivo6.setVisibility(View.VISIBLE);
									if (ctabIva.MotivoIseIva.trim().length()>0){
										m_ctabPesqMotivo6._setConteudo(ctabIva.MotivoIseIva);
										msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6,true);
										if (msgErro.length()>0){
											m_ctabPesqMotivo6._Clear();
											if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
												msg +=   msgErro;
											}
										}else {
											m_ctabPesqMotivo6.setEnabled(false);
										}
									}else{
										m_ctabPesqMotivo6._Clear();
										m_ctabPesqMotivo6.setEnabled(true);
									}
								}else{
									m_txtCodigoMotivo6.setVisibility(View.GONE);
									m_ctabPesqMotivo6.setVisibility(View.GONE);
								}
								m_txtCodigoMotivo6.setText(CodIva);
							}	
						}
					}
				}				
			}	
		}	
		
		// At most one row is handled per call, so the toast shows at most that row's validation
		// message.
		if (msg.trim().length()>0){
			Toast.makeText(m_ctx, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks the closing date for the movement type. A result starting with exp blocks the close
	 * and shows the text after its first four characters. One starting with ex1 shows that text,
	 * asks for confirmation and closes only on Sim. Any other result closes directly.
	 */
	private void FechaDocumento() {
		String retmsg = CTabTipoMov.ValidaData(m_ctx, m_documento.getTipoMov().Codigo, m_documento.getData());
		if (retmsg.startsWith("exp")){
			VibraSounds.Play_Fail(m_ctx);
			Alert alert = new Alert(m_ctx);
			alert.ShowInfoAlert("Atenção!", retmsg.substring(4), "OK");
			return;
		}
		
		if (retmsg.startsWith("ex1")){
			Alert alert = new Alert(m_ctx);
			alert.Show2ButtonAlert("Atenção!", retmsg.substring(4) +"\nContinuar?", "Sim", "Não");
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context p_ctx, int Button, String Sel, String Tit_Msg, String Num_Cliente) {
					switch (Button) {
					//1- YES
					case 1:
						FechaDocumento1();
						break;
					//0 - NO e outros
					default:
						break;
					}					
				}
			});
		}else{
			FechaDocumento1();
		}		
	}
	
	/**
	 * Shows the closing dialog, registers the close callback and then asks the Doc to close. The
	 * callback finishes the activity with the generated number, or reports why the document was
	 * not closed.
	 */
	private void FechaDocumento1() {
		m_dialog = ProgressDialog.show(m_ctx, "Fechando Documento!", "", true);
		m_documento.setOnDocCloseListener(new Doc.onDocCloseListener() {
			
			@Override
			public void onDocClose(boolean sucesso, boolean fechado, final String NumGerado,String mensagem) {
				// A call with sucesso false is treated as progress: only the dialog message
				// changes and the screen keeps waiting.
				if (sucesso){
					if (fechado){
						// With order printing on and the PDF printer model selected, the screen
						// returns at once and adds TipoGerado and AnoGerado beside NumGerado. No
						// other path includes those two keys.
						if (MainMod.config_ImpEncomenda==1){
							if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument){
								
								m_dialog.dismiss();
								
								Intent intent=new Intent();
								Bundle b = new Bundle();
								b.putString("NumGerado", NumGerado);  
								b.putString("TipoGerado", m_documento.getTipoMov().Codigo);
								// The year is the first four characters of the document date,
								// which is kept in year-month-day order.
								b.putString("AnoGerado", m_documento.getData().substring(0,4));
								intent.putExtras(b);
								setResult(Activity.RESULT_OK,intent);
								finish();
								return;
								
							}
							
							// With Bluetooth enabled, the order is printed and the activity
							// finishes only when ImprimeDocs reports through onImprimiu.
							if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx)){
								ImprimeDocs impdocs = new ImprimeDocs(m_ctx, m_dialog);
								impdocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
									
									@Override
									public void onImprimiu(String mensagem) {
										m_dialog.dismiss();
										Intent intent=new Intent();
										Bundle b = new Bundle();
										b.putString("NumGerado", NumGerado);  
										intent.putExtras(b);
										setResult(Activity.RESULT_OK,intent);
										finish();										
									}
								});
								
								impdocs.ImprimeEncomenda(m_documento.getTipoMov().Codigo, NumGerado, m_documento.getData().substring(0,4),1);
							} else {
								// With Bluetooth off, the dialog is handed to
								// Funcoes.TostaBluetooth and the activity does not finish here.
								Funcoes.TostaBluetooth(m_ctx, m_dialog);								 
							}							
						} else{
							m_dialog.dismiss();
							Intent intent=new Intent();
							Bundle b = new Bundle();
							b.putString("NumGerado", NumGerado);  
							intent.putExtras(b);
							setResult(Activity.RESULT_OK,intent);
							finish();
						}						
					}else{
						// Not closed: the Doc's last error is shown and the guard is cleared so
						// Continuar can be tried again.
						m_dialog.dismiss();
						VibraSounds.Play_Fail(m_ctx);
						Alert alert = new Alert(m_ctx);
						alert.ShowInfoAlert("Atenção!", m_documento.LastErrorMsg, "OK");
						m_isFechandoDoc = false;
					}
				}else{
					m_dialog.setMessage(mensagem);	
				}
			}
		});
		// The guard is set before FechaDoc starts, so taps arriving while it runs are ignored.
		m_isFechandoDoc = true;
		m_documento.FechaDoc(m_ctx, false, 0);		
	}



	/**
	 * Returns an Erro with Number -1 and a message when something is missing or invalid, otherwise
	 * Number 0 and an empty message. Continuar shows a failing message as a toast.
	 */
	private Erro VerificaCamposPreenchidos() {
		String msg = "";
		
		RetDiversos retdatas;
		
		// Required fields are checked in one else-if chain, so only the first missing one is
		// reported; for example, an empty country hides a missing name.
		if (m_documento.getData().trim().length()==0) msg= "Não preencheu a data do documento!"; else
		if (m_documento.getCliente().Contribuinte.trim().length()==0)  msg= "Não preencheu o contribuinte!"; else
		if (m_documento.getCliente().Pais.trim().length()==0) 	msg= "Não preencheu o país!"; else
		if (m_documento.getCliente().Descricao.trim().length()==0) msg= "Não preencheu o nome do cliente!"; else
		if (m_documento.getCliente().CodPost.trim().length()==0) msg= "Não preencheu o código postal do cliente!"; else
		if ((MainMod.config_ParamGeral.Retalhista ==1) && (m_TipoMov.Mov_PedeSujPass) && (m_eselSujPassivo._getChave().equals("-1"))) msg= "Tem que indicar se o cliente é ou não sujeito passivo de IVA!";
		
        // Dates are compared as text. When DataAltIva is set, any document date on or after it
        // replaces msg with the VAT-change message, overriding a missing-field message.
        if (m_documento.getData().compareTo(MainMod.config_ExportVendedores.DataAltIva)>=0){
            if (MainMod.config_ExportVendedores.DataAltIva.trim().length()>0) //Enquanto não tem os dados da data de alteração do IVA carregadas não assume as alterações de IVA 
            	msg= MainMod.getMsgIvaAlteracoes(); 
        }
		
		//Verifica datas lançamento do documento validas
		retdatas = FuncoesWEuroGest.VerDatas(m_documento.getData());
		// A failed date check returns at once with its own message, ahead of anything already
		// collected in msg.
		if (retdatas.boolResult==false)
			return new Erro(-1, retdatas.retMsg);

		
		//Valida motivos isenção	
		String msgErro="";
		// Each visible row must have a reason. An empty one replaces msg with the missing-reason
		// text, and a filled one that fails validation adds its message on a new line unless msg
		// already contains it.
		if (m_loMotivosIsencao.getVisibility() ==  View.VISIBLE){
			if (m_txtCodigoMotivo1.getVisibility() == View.VISIBLE){
				if (m_ctabPesqMotivo1._getConteudo().Codigo.trim().length()==0){
					msg= "Não preencheu o motivo de isenção do IVA!";
				}else{					
					msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1,false); 
					if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
						if (msg.length() > 0 ) {
							msg +=   "\r\n" +msgErro;
						}else{
							msg +=   msgErro;
						}
					}
				}
			}
			
			if (m_txtCodigoMotivo2.getVisibility() == View.VISIBLE){
				if (m_ctabPesqMotivo2._getConteudo().Codigo.trim().length()==0){
					msg= "Não preencheu o motivo de isenção do IVA!";
				}else{					
					msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2,false); 
					if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
						if (msg.length() > 0 ) {
							msg +=   "\r\n" +msgErro;
						}else{
							msg +=   msgErro;
						}
					}
				}
			}
			
			if (m_txtCodigoMotivo3.getVisibility() == View.VISIBLE){
				if (m_ctabPesqMotivo3._getConteudo().Codigo.trim().length()==0){
					msg= "Não preencheu o motivo de isenção do IVA!";
				}else{					
					msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3,false); 
					if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
						if (msg.length() > 0 ) {
							msg +=   "\r\n" +msgErro;
						}else{
							msg +=   msgErro;
						}
					}
				}
			}
			
			if (m_txtCodigoMotivo4.getVisibility() == View.VISIBLE){
				if (m_ctabPesqMotivo4._getConteudo().Codigo.trim().length()==0){
					msg= "Não preencheu o motivo de isenção do IVA!";
				}else{					
					msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4,false); 
					if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
						if (msg.length() > 0 ) {
							msg +=   "\r\n" +msgErro;
						}else{
							msg +=   msgErro;
						}
					}
				}
			}
			
			if (m_txtCodigoMotivo5.getVisibility() == View.VISIBLE){
				if (m_ctabPesqMotivo5._getConteudo().Codigo.trim().length()==0){
					msg= "Não preencheu o motivo de isenção do IVA!";
				}else{					
					msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5,false); 
					if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
						if (msg.length() > 0 ) {
							msg +=   "\r\n" +msgErro;
						}else{
							msg +=   msgErro;
						}
					}
				}
			}
			
			if (m_txtCodigoMotivo6.getVisibility() == View.VISIBLE){
				if (m_ctabPesqMotivo6._getConteudo().Codigo.trim().length()==0){
					msg= "Não preencheu o motivo de isenção do IVA!";
				}else{					
					msgErro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6,false); 
					if((msgErro.trim().length() > 0) && (!msg.contains(msgErro)) ){
						if (msg.length() > 0 ) {
							msg +=   "\r\n" +msgErro;
						}else{
							msg +=   msgErro;
						}
					}
				}
			}			
		}	
		// Any collected message makes the whole check fail with Number -1.
		if (msg.trim().length()>0)
			return new Erro(-1, msg);

		if (msg.trim().length() > 0) {
			return new Erro(-1, msg);
		}
		return new Erro(0, "");
		
	}
	
	

}
