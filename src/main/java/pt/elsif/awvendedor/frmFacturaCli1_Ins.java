/*
 * Screen where a salesperson enters or edits one line of a customer billing document. It looks up
 * a product that is typed, picked from a list, scanned by camera or read from a USB serial reader,
 * then fills price, IVA, units and discounts from the product and client and saves the line into
 * m_documento. onCreate wires every widget to m_linhadocumento, which Limpatudo recreates and
 * whose update listener refreshes the totals labels. VerProduto loads the product and enables the
 * inputs, and GravaLancamento validates through PodeGravarLancamento before writing. For movement
 * types whose AfectaStk is "S-", the line must first be tied to an earlier billing document
 * checked by VerificaBalancoDevolucao, and USB reader bytes flow from UsbService through MyHandler
 * to DataReceived.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

public class frmFacturaCli1_Ins extends Activity{
	
	/**
	 * Five read-only labels for the line's gross, discount, net, IVA and total amounts. The
	 * listener attached in Limpatudo rewrites them on every DocLinha update, and Limpatudo also
	 * resets them to zero.
	 */
	TextView  lblIliquido;
	TextView  lblDesconto;
	TextView  lblLiquido;
	TextView  lblIva;
	TextView  lblTotal;

	//Leitores de Códigos de Barras/ QRD Code
	private TextView display;
	private EditText editText;
	/**
	 * Handler given to UsbService once the service is bound. It is created first thing in
	 * onCreate, so it exists before onResume can bind the service.
	 */
	private MyHandler mHandler;

	/**
	 * Bound USB serial service. It is set in onServiceConnected and cleared in
	 * onServiceDisconnected, so it is null whenever the service is not bound.
	 */
	private UsbService usbService;
	/**
	 * True when VerProduto, in new mode, counts at least one Composicao row for the product.
	 * GravaLancamento then saves through the composition dialog instead of writing the line
	 * directly.
	 */
	private boolean temComposicao=false;

	/**
	 * Shown only when the product's Saft_SerialNumber setting is NOLANCA, which is the one case
	 * where GravaLancamento takes the serial number from txtSAFT_SerialNumber.
	 */
	private LinearLayout loSerialNumber;
	private ETextBox txtSAFT_SerialNumber;

	/**
	 * Reason for a return, used only for movement types whose AfectaStk is "S-". Saving with it
	 * empty asks the user to confirm first.
	 */
	private ETextBox txtSAFT_Reason;

	/**
	 * Client loaded in onCreate from the Cliente extra. Its Codigo feeds the maximum-discount
	 * checks, quantity-break discounts and the return queries.
	 */
	CTabClientes m_cliente;
	CTabProdutos m_produto;
	CTabTipoMov m_tipomov;
	CTabPesqIva m_ctabPesqIva;
	Esel m_eselPrecos;
	EMaisMenos m_evalOutUniQuant;
	EMaisMenos m_evalQuantidade;
	CTabPesqDefault m_ctabPesqUnidades;
	CTabPesqDefault m_ctabPesqOutrasUnidades;
	EValor m_evalPreco;
	EValor m_evalDesc1;
	EValor m_evalDesc2;
	EValor m_evalDesc3;
	ECheckBox m_chkDataDisponibilizacao;
	Edata m_edatDataDisp;
	ETextBox m_txtObsLinha;
	ImageButton m_butPesqObsLin;
	EButton m_butLancar;
	EButton m_butVoltar;
	ETextBox m_txtProduto;
	ETextBox m_txtDescricaoProduto;
	ImageButton m_butVerProduto;
	ImageButton m_butPesqProduto;
	ImageButton m_butHistCliPro;
	ImageButton m_butPesqDev;
	ImageButton m_butValidDevolucao;
	ImageButton m_butScanner;
	/**
	 * Total stock label and its caption. EnableControls shows them only while inputs are enabled,
	 * and VerProduto or the reference dialog fill the value.
	 */
	TextView m_lblExistenciaTotal,m_lblCapExistenciaTotal;
	String m_scliente="";
	String m_sdata="";
	String m_stipo="";
	/**
	 * "N" inserts a new line and "A" edits the saved line at m_numregisto. onCreate reads it from
	 * the Modo extra and forces m_numregisto to 0 in "N".
	 */
	String m_modo;
	boolean bigscr;
	Dialog m_dialogDevMan;
	Dialog m_dialogPesqDev;
	Context m_ctx;
	int m_numregisto;
	/**
	 * Result code handed back by the Voltar button. It starts at 0, and GravaLancamento sets it to
	 * 1 as soon as a line passes validation.
	 */
	int m_retorno=0;
	LinearLayout m_loOutrasUnidades;
	LinearLayout m_loDevolucoes;
	LinearLayout m_loFitoFarmaceutico;
	ETextBox m_txtIdentificaAplicador;
	/**
	 * Document header built in onCreate from the movement type, date and client. Lines are written
	 * through its AddLinhaToDoc methods, and its LastErrorMsg reports a failed write.
	 */
	Doc m_documento;
	/**
	 * Line being entered. Limpatudo replaces it with a fresh DocLinha, and the listeners read this
	 * field when they fire rather than holding the old object.
	 */
	DocLinha m_linhadocumento;
	ETextBox m_txtTipoDev;
	ETextBox m_txtNumeroDev;
	ETextBox m_txtAnoDev;
	CTabPesqDefault m_ctabPesqLocalizacao; 
	Dialog m_dialog_ref;
	/**
	 * Quantity the line had when it was loaded in edit mode. PodeGravarLancamento adds it back to
	 * stock when the stock attributes are unchanged, and the stock label and return balance also
	 * take it into account.
	 */
	double m_quantinicial_altera=0; 
	/**
	 * Gate for lines of "S-" movement types: the Lançar button refuses to save while it is false.
	 * Quantity changes and Limpatudo reset it to false. Apart from the initial value set in
	 * onCreate for other types, only VerificaBalancoDevolucao sets it true.
	 */
	boolean m_validoudevolucao=true;
	/**
	 * Progress dialog shown by VerificaBalancoDevolucao after its field checks pass, and dismissed
	 * in its onPostExecute.
	 */
	ProgressDialog m_dlg_aguarde;
	
	
	/**
	 * Stock attributes of the line as loaded in edit mode. PodeGravarLancamento compares them with
	 * the current values to decide whether the original quantity still belongs to the same stock
	 * slot.
	 */
	String localizacao_alteracao="";
	String lote_alteracao="";
	String estacao_alteracao="";
	String sexo_alteracao="";
	String referencia_alteracao="";
	String modelo_alteracao="";
	String cor_alteracao="";
	String tamanho_alteracao="";
	String comprimento_alteracao="";
	String fornece_alteracao="";
	TextView m_lblCliente;
	TextView m_lblTipoMovimento;
	VerticalScrollView m_vsv;
	/**
	 * Cubic-measure block, visible only for products whose Cubicagem is "1". While it is visible,
	 * CalculaCubicagens drives the main quantity from these fields.
	 */
	LinearLayout m_loCubicagem; 
	ECombo m_cmbConversao;
	EValor m_evalComprimento;
	EValor m_evalLargura;
	EValor m_evalAltura;
	EValor m_evalQuantidadeCub;
	EValor m_evalPaletes;
	EValor m_evalPecas;
	EValor m_evalTotalPaletes;
	EValor m_evalTotalAreasVolumes;
	EValor m_evalConversao;
	private TextView tvInfoLoteRef;

	/**
	 * On bind, the service receives mHandler, so serial data and port events arrive as messages
	 * handled by MyHandler.
	 */
	private final ServiceConnection usbConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			usbService = ((UsbService.UsbBinder) binder).getService();
			usbService.setHandler(mHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			usbService = null;
		}
	};

	/**
	 * Builds the launch intent. modo is "N" for a new line or "A" to edit record numregisto; the
	 * other values name the client, movement type and document date that onCreate loads.
	 */
	public static Intent GetBaseIntent(Context ctx, String modo, String scliente, String stipo, String sdata, int numregisto){
		Intent in = new   Intent(ctx,frmFacturaCli1_Ins.class);    
		Bundle b = new Bundle();  
		b.putString("Cliente", scliente);
		b.putString("Tipo", stipo);
		b.putString("Data", sdata);
		b.putString("Modo", modo);
		b.putInt("NumRegisto", numregisto);
		in.putExtras(b);	
		return in;
	}

	/**
	 * Always returns result 1 on back press, whereas Voltar returns m_retorno, which is still 0 if
	 * no line passed validation.
	 */
	@Override 
	public void onBackPressed() {
		setResult(1);
		super.onBackPressed(); 
	} 

	/**
	 * Undoes what onResume does, under the same UsaScannerCom flag. The receiver registration and
	 * the service binding must stay paired, because Android throws when a receiver that is not
	 * registered is unregistered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(MainMod.UsaScannerCom==1)
		{
			unregisterReceiver(mUsbReceiver);
			unbindService(usbConnection);
		}
	}

	/**
	 * Only the camera scanner result is handled. The barcode goes into the product field and the
	 * Ver Produto button is clicked, so it follows the same conversion and lookup path as a typed
	 * code. Failures are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			try	{
				if(requestCode==MainMod.FRMSCANNER_0)/*Scanner*/{
					String barcode = intent.getExtras().getString("barcode");
					m_txtProduto.setText(barcode);
					m_txtProduto.requestFocus();
					m_butVerProduto.performClick(); 
				}
			}catch(Exception ex){
				Log.e("Scan", ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Wires the screen in a fixed order. It reads the extras, loads the client and movement type,
	 * builds the document, binds each widget to m_linhadocumento, and then calls Limpatudo, which
	 * creates that line and resets the widgets. In edit mode the saved line is loaded next. All
	 * inputs start disabled until a product is accepted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mHandler = new MyHandler(this);
		m_ctx=this; 
		bigscr=Funcoes.boolean_IsBigDisplay();
		// displaySize values 2, 0 and 1 pick the _peq, plain and _tab layouts respectively.
		if(MainMod.displaySize == 2){
			setContentView(R.layout.frmfacturacli1_ins_peq);
		}else if(MainMod.displaySize == 0){
			setContentView(R.layout.frmfacturacli1_ins);
		}else if(MainMod.displaySize == 1){
			setContentView(R.layout.frmfacturacli1_ins_tab);
		}
		//--Param
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null){
			if(extras.containsKey("Cliente"))
				m_scliente=extras.getString("Cliente");
			if(extras.containsKey("Tipo"))
				m_stipo=extras.getString("Tipo");
			if(extras.containsKey("Data"))
				m_sdata=extras.getString("Data");
			if(extras.containsKey("Modo"))
				m_modo=extras.getString("Modo");
			if(extras.containsKey("NumRegisto"))
				m_numregisto=extras.getInt("NumRegisto"); 
		}
		if(m_modo.equals("N"))
		{
			setTitle("Faturação de Clientes (Inserir)");
			m_numregisto=0;
		}
		else
			setTitle("Faturação de Clientes (Editar)");
		m_cliente=new CTabClientes();
		m_cliente.LoadDB(m_ctx, m_scliente);
		String msgerro = "";
		//--Valida o contribuinte (país, contribuinte)
		if(m_cliente.Diversos.equals("0")) //--Só se não é cliente Diversos
		{
			msgerro = FuncoesWEuroGest.ValidaContribuinte(m_cliente.Pais,m_cliente.Contribuinte);
			if(msgerro.trim().length()>0)
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", msgerro, "Ok").show();
			}
		}
		m_tipomov=new CTabTipoMov();
		m_tipomov.LoadDB(m_ctx, m_stipo);		
		m_documento = new Doc(m_tipomov,m_sdata,m_cliente);
		lblIliquido=(TextView) this.findViewById(R.id.frmFacturaCli1_Ins_lblLinIliquido);
		lblDesconto=(TextView) this.findViewById(R.id.frmFacturaCli1_Ins_lblLinDesconto);
		lblLiquido=(TextView) this.findViewById(R.id.frmFacturaCli1_Ins_lblLinLiquido);
		lblIva=(TextView) this.findViewById(R.id.frmFacturaCli1_Ins_lblLinIva);
		lblTotal=(TextView) this.findViewById(R.id.frmFacturaCli1_Ins_lblLinTotal);
		m_loCubicagem=(LinearLayout) this.findViewById(R.id.frmFacturaCli1_Ins_loCubicagem);
		m_evalQuantidadeCub=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalQuantidadeCub);
		m_evalQuantidadeCub._setTituloDialogEdit("Quantidade:");
		m_evalQuantidadeCub._setEditOnAlert(true);
		m_evalQuantidadeCub.setFocusable(false);
		m_evalQuantidadeCub._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalQuantidadeCub._setValor(1);
		// Each cubic input (quantity, length, width, height, factor, pallets, pieces) stores its
		// value on the line and reruns CalculaCubicagens, which may overwrite the main quantity.
		m_evalQuantidadeCub.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double value) {
				m_linhadocumento.setQuantidadeCub(value);	
				CalculaCubicagens();
			}
		});

		m_evalComprimento=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalComprimento);
		m_evalComprimento._setTituloDialogEdit("Comprimento:");
		m_evalComprimento._setEditOnAlert(true);
		m_evalComprimento.setFocusable(false);
		m_evalComprimento._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalComprimento._setValor(1);
		m_evalComprimento.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double value) {
				m_linhadocumento.setCubicagem1(value);
				CalculaCubicagens();
			}
		});

		m_evalLargura=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalLargura);
		m_evalLargura._setTituloDialogEdit("Largura:");
		m_evalLargura._setEditOnAlert(true);
		m_evalLargura.setFocusable(false);
		m_evalLargura._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalLargura._setValor(1);
		m_evalLargura.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double value) {
				m_linhadocumento.setCubicagem2(value);
				CalculaCubicagens();
			}
		});

		m_evalAltura=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalAltura);
		m_evalAltura._setTituloDialogEdit("Altura:");
		m_evalAltura._setEditOnAlert(true);
		m_evalAltura.setFocusable(false);
		m_evalAltura._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalAltura._setValor(1);
		m_evalAltura.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double value) {
				m_linhadocumento.setCubicagem3(value);
				CalculaCubicagens();
			}
		});

		m_cmbConversao=(ECombo)this.findViewById(R.id.frmFacturaCli1_Ins_cmbConversao);
		m_cmbConversao._setTitle("Factores de Conversão", false);
		m_cmbConversao.setOnClicouListener(new ECombo.onClicouListener() {
			@Override
			public void onClicou(ComboRecord cod)
			{
				// The combo key holds the factor as text and is parsed into m_evalConversao before
				// being stored on the line. LoadFactoresConversao builds those keys from
				// TabMedidas.Medida.
				m_evalConversao._setValor(Funcoes.double_dr(cod.key));
				m_linhadocumento.setConversao(m_evalConversao._getValor());
				CalculaCubicagens();
			}
		});

		m_evalConversao=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalConversao);
		m_evalConversao._setTituloDialogEdit("Conversão:");
		m_evalConversao._setEditOnAlert(true);
		m_evalConversao.setFocusable(false);
		m_evalConversao._setNumDec(10);
		m_evalConversao.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double value) {
				m_linhadocumento.setConversao(value);
				CalculaCubicagens();
			}
		});

		m_evalPaletes=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalPaletes);
		m_evalPaletes._setTituloDialogEdit("Paletes:");
		m_evalPaletes._setEditOnAlert(true);
		m_evalPaletes.setFocusable(false);
		m_evalPaletes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalPaletes._setValor(1);
		m_evalPaletes.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double value) {
				m_linhadocumento.setPaletes(value);
				CalculaCubicagens();
			}
		});
		m_evalPecas=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalPecas);
		m_evalPecas._setTituloDialogEdit("Peças:");
		m_evalPecas._setEditOnAlert(true);
		m_evalPecas.setFocusable(false);
		m_evalPecas._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalPecas._setValor(1);
		m_evalPecas.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double value) {
				m_linhadocumento.setPecas(value);
				CalculaCubicagens();
			}
		});

		// Results of CalculaCubicagens. They are not editable on tap.
		m_evalTotalPaletes=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalTotalPaletes);
		m_evalTotalPaletes.setFocusable(false);
		m_evalTotalPaletes._setEditOnAlert(false);
		m_evalTotalPaletes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);

		m_evalTotalAreasVolumes=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalTotalAreasVolumes);
		m_evalTotalAreasVolumes.setFocusable(false);
		m_evalTotalAreasVolumes._setEditOnAlert(false);
		m_evalTotalAreasVolumes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);

		m_loFitoFarmaceutico = (LinearLayout)this.findViewById(R.id.frmFacturaCli1_Ins_loFitoFarmaceutico);
		m_txtIdentificaAplicador=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtFitoFarmaceutico);
		// The three return-reference fields are display only. They cannot take focus, and a tap
		// opens DevDocManual, where type, number and year are typed.
		m_txtTipoDev=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtTipoDevolucao);
		m_txtTipoDev.setFocusable(false);
		m_txtTipoDev.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DevDocManual();
			}
		});
		m_txtNumeroDev=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtNumeroDevolucao);
		m_txtNumeroDev.setFocusable(false);
		m_txtNumeroDev.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DevDocManual();
			}
		});
		m_txtAnoDev=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtAnoDevolucao);
		m_txtAnoDev.setFocusable(false);
		m_txtAnoDev.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DevDocManual();
			}
		});
		// Opens the client/product movement history for the user named in
		// config_ExportVendedores.UtilAssoc. A product code must be present first.
		m_butHistCliPro=(ImageButton)this.findViewById(R.id.frmFacturaCli1_Ins_butHistCliPro);
		m_butHistCliPro.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//import historico movimentos 
				CTabUtilizador util=new CTabUtilizador();
				util.LoadDB(m_ctx, MainMod.config_ExportVendedores.UtilAssoc);
				if(m_txtProduto.getText().toString().trim().length()==0){
					Alert al=new Alert(m_ctx);
					al.ShowInfoAlert("Atenção", "Tem que selecionar o produto!", "OK");	
					return;
				}
				Intent it=frmImpHistoricoMov.GetBaseIntent(m_ctx, util, m_cliente.Codigo, m_txtProduto.getText().toString());
				startActivityForResult(it,MainMod.FRMIMPMAPAPRODUTOSCLIENTE);
			}
		});

		// Builds, on every tap, a dialog that lists earlier billing documents of this client for
		// the current line's product, so that the return can be tied to one of them.
		m_butPesqDev=(ImageButton)this.findViewById(R.id.frmFacturaCli1_Ins_butPesqDevolucao);
		m_butPesqDev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//Tabela
				m_dialogPesqDev= new Dialog(m_ctx);
				m_dialogPesqDev.setTitle("Documentos de Faturação");

				// The title view may not exist with the dialog's theme, which is why it is
				// null-checked.
				TextView tv = (TextView)m_dialogPesqDev.findViewById(android.R.id.title);
				if(tv!=null)
				{
					tv.setGravity(Gravity.CENTER);		
					tv.setTextSize(25);
				}

				m_dialogPesqDev.setContentView(R.layout.frmfacturacli1_ins_pesqdocdevol);

				Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogPesqDev, 0.6f, 0.95f);
				EButton butCancelar=(EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butCancelar);
				butCancelar._setAutoResizeImgs(false);
				butCancelar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_dialogPesqDev.dismiss();
					}
				});

				final ListViewManager lvwLista=(ListViewManager) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_lvwLista);
				lvwLista._setCabHeight(50);

				if(bigscr){			
					lvwLista._setTextSize(20);
					lvwLista._setRowHeight(50);
				}
				else{
					lvwLista._setTextSize(12);
				}
				/*col,prompt,width,typedata,gravity,mascara,casasdec*/
				ListViewColumn col=new ListViewColumn("Tipo","Tipo",100,0,0,"",0);
				col.fieldWeigth=(float) 1.0;
				lvwLista._addColumn(col);
				col=new ListViewColumn("Numero","Número",100,0,0,"",0);
				col.fieldWeigth=(float) 2.5;
				lvwLista._addColumn(col);
				col=new ListViewColumn("Data","Data",150,0,1,"",0);
				col.fieldWeigth=(float) 2.5;
				lvwLista._addColumn(col);
				col=new ListViewColumn("Terceiro","Cliente",150,0,0,"",0);
				col.fieldWeigth=(float) 2;
				lvwLista._addColumn(col);
				col=new ListViewColumn("QuantNormal","Qty",150,1,2,"",MainMod.config_ParamGeral.CasaDecQuant);
				col.fieldWeigth=(float) 2;
				lvwLista._addColumn(col);
				lvwLista._setDbName(MainMod.DB_EmpresaName);
				lvwLista._setPermanentSelector(true);
				lvwLista._setFieldForRecordID("NumRegisto");
				lvwLista._setSorted(true);

				final Edata edatIni=(Edata)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataIni);
				// Default search window runs from 20 days before today up to today.
				edatIni._setDataAMD(Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d",-20, Funcoes.string_getCurrentDateAMD())));
				final Edata edatFim=(Edata)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataFim);
				edatFim._setDataNow();
				//Sql

				StringBuilder s = new StringBuilder ("Select MovProduto.NumRegisto,MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro,Sum(MovProduto.QuantNormal) as QuantNormal from "+
				" MovProduto Inner Join MovCliente on MovCliente.Tipo=MovProduto.Tipo and MovCliente.Numero=MovProduto.Numero and MovCliente.Ano=MovProduto.Ano "+
				" Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo "+
				" Where MovProduto.Codigo=? and (MovCliente.Codigo=? or MovCliente.Contribuinte='999999990') "+
				" and MovProduto.Data>=? and MovProduto.Data<=? and MovProduto.CliFor='C' and MovCliente.Estado<>'A'"+
				" and (TabTipoMov.TipoMovClassifica <> '' and TabTipoMov.TipoMovClassifica <> '@@@' and TabTipoMov.TipoMovClassifica <> 'GR' and TabTipoMov.TipoMovClassifica <> 'GT' and TabTipoMov.TipoMovClassifica <> 'GA' and TabTipoMov.TipoMovClassifica <> 'GC' and TabTipoMov.TipoMovClassifica <> 'GD' and TabTipoMov.TipoMovClassifica <> 'DC' and TabTipoMov.TipoMovClassifica <> 'RC' and TabTipoMov.TipoMovClassifica <> 'RG' and TabTipomov.TipoMovClassifica <> 'NC' and TabTipoMov.TipoMovClassifica <> 'DA' and TabTipoMov.TipoMovClassifica <> 'TD' )");
				// Narrows the list further to the vendor's configured document types with
				// AfectaStk "S+"; when none match, nothing is added.
				s.append(""+SQLTiposDocumentosVendedor("MovProduto", "S+"));
				s.append(" Group By MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro Order By MovProduto.Data,MovProduto.Tipo");

				EButton butPesquisar=(EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butPesquisar);
				butPesquisar._setAutoResizeImgs(false);
				butPesquisar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Parameters are read when Pesquisar is clicked, so changed dates take
						// effect. Their order must match the four placeholders.
						String[] wp = {m_linhadocumento.getProduto().Codigo,m_documento.getCliente().Codigo,edatIni._getDataAMD(),edatFim._getDataAMD()};
						lvwLista._setSQLStatement(s.toString());
						lvwLista._setSQLWherePars(wp);
						lvwLista._Load();
					}
				});
				EButton butSelecionar=(EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butSelecionar);
				butSelecionar._setAutoResizeImgs(false);
				butSelecionar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//--Se a Qtd do documento < qtd da linha
						if(lvwLista._getDoubleColumnValue("QuantNormal")<m_linhadocumento.getQuantNormal())
						{
							Alert al = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							al.ShowInfoAlert("Atenção!", "O documento de facturação não tem quantidade suficiente para esta devolução!","OK");
							return;
						}
						//Tipo/Nº

						m_txtTipoDev.setText(lvwLista._getStringColumnValue("Tipo"));
						m_txtNumeroDev.setText(lvwLista._getStringColumnValue("Numero"));
						//Ano
						m_txtAnoDev.setText(lvwLista._getStringColumnValue("Data").substring(0,4));
						m_dialogPesqDev.dismiss();
						new VerificaBalancoDevolucao().execute();
					}
				});
				// Runs the first search before showing, so the dialog opens already populated.
				butPesquisar.performClick();
				m_dialogPesqDev.show();



			}
		});

		// Quantity in the alternative unit, shown only for products with OutUnidades "1". It
		// cannot go below zero.
		m_evalOutUniQuant=(EMaisMenos)this.findViewById(R.id.frmFacturaCli1_Ins_evalOutUniQuant);
		m_evalOutUniQuant._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalOutUniQuant._setMinMax(0, Integer.MAX_VALUE);
		m_evalOutUniQuant._setTituloDialogEdit("Quantidade:");

		m_loOutrasUnidades=(LinearLayout)this.findViewById(R.id.frmFacturaCli1_Ins_loOutrasUnidades);
		m_loDevolucoes=(LinearLayout)this.findViewById(R.id.frmFacturaCli1_Ins_loDevolucoes);
		//PesqLocalizacao
		m_ctabPesqLocalizacao=(CTabPesqDefault)this.findViewById(R.id.frmFacturaCli1_Ins_ctabLocalizacao);
		// EnableControls never enables this picker. Its content comes from the line when
		// VerProduto fills the form.
		m_ctabPesqLocalizacao._Init(m_ctx, "Localizacao", "Localização", false);
		m_ctabPesqLocalizacao._setInicialText("Localização");
		m_ctabPesqLocalizacao.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault tm)
			{
				m_linhadocumento.setLocalizacao(tm.Codigo);
			}
		});

		//PesqOutUni 
		m_ctabPesqOutrasUnidades=(CTabPesqDefault)this.findViewById(R.id.frmFacturaCli1_Ins_ctabPesqOutrasUnidades);
		m_ctabPesqOutrasUnidades._Init(m_ctx, "OutUnidades", "Outras Unidades", false);
		m_ctabPesqOutrasUnidades._setInicialText("Outra Unidade");
		m_ctabPesqOutrasUnidades.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault tm) {
				m_linhadocumento.setOutUniCod(tm.Codigo);

			}
		});

		m_vsv=(VerticalScrollView)this.findViewById(R.id.frmFacturaCli1_Ins_vscrollview1);
		//TxtProduto
		m_txtDescricaoProduto=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtDescricaoProduto);
		m_txtDescricaoProduto.setFocusable(false);
		m_lblExistenciaTotal=(TextView)this.findViewById(R.id.frmFacturaCli1_Ins_lblExistenciaTotal);
		m_lblCapExistenciaTotal=(TextView)this.findViewById(R.id.frmFacturaCli1_Ins_lblCapExistenciaTotal);
		m_lblCapExistenciaTotal.setText("Existência");
		m_lblCliente=(TextView)this.findViewById(R.id.frmFacturaCli1_Ins_txtCliente);
		m_lblCliente.setText("("+m_documento.getCliente().Codigo+") "+m_documento.getCliente().Descricao);
		m_lblTipoMovimento=(TextView)this.findViewById(R.id.frmFacturaCli1_Ins_txtTipoMovimento);
		m_lblTipoMovimento.setText("("+m_documento.getTipoMov().Codigo+") "+m_documento.getTipoMov().Descricao);
		// The return block is shown only for movement types whose AfectaStk is "S-", and for these
		// the line starts unvalidated.
		if(m_documento.getTipoMov().AfectaStk.equals("S-"))
		{
			m_loDevolucoes.setVisibility(View.VISIBLE);
			m_validoudevolucao=false;
		}
		else
		{
			m_loDevolucoes.setVisibility(View.GONE);
			m_validoudevolucao=true;
		}
		
		//Scanner de Código de Barras do Telefone
		m_butScanner=(ImageButton)this.findViewById(R.id.frmFacturaCli1_Ins_butPesqScanner);
		m_butScanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it=frmScanner_0.GetBaseIntent(m_ctx);
				startActivityForResult(it,MainMod.FRMSCANNER_0);
			}
		});
		//Validar Devolução
		m_butValidDevolucao=(ImageButton)this.findViewById(R.id.frmFacturaCli1_Ins_butValidDevolucao);
		m_butValidDevolucao.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Manual revalidation of the return reference against the current quantity.
				new VerificaBalancoDevolucao().execute();
			}
		});

		//butLancar
		m_butLancar=(EButton)this.findViewById(R.id.frmFacturaCli1_Ins_butLancar);
		m_butLancar._setAutoResizeImgs(false);
		// Lançar checks, in order, that a product is chosen and the quantity is non-zero. For "S-"
		// types it then requires a validated return and asks for confirmation when the reason is
		// empty. For other types it asks for confirmation when price plus both tax totals is zero.
		// Every path that proceeds ends in GravaLancamento, which runs the full validation.
		m_butLancar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(m_linhadocumento.getProduto()==null){
					VibraSounds.Play_Fail(m_ctx);
					Alert alert=new Alert(m_ctx);
					alert.ShowInfoAlert("Faturação de Clientes", "Ainda não selecionou o produto!", "OK");
					return;
				}
				if(m_linhadocumento.getQuantNormal()==0){
					VibraSounds.Play_Fail(m_ctx);
					Alert alert=new Alert(m_ctx);
					alert.ShowInfoAlert("Faturação de Clientes", "Não pode fazer lançamentos com quantidade zero!", "OK");
					return;
				} 
				if(m_documento.getTipoMov().AfectaStk.equals("S-"))
				{
					if(m_validoudevolucao==false)
					{
						VibraSounds.Play_Fail(m_ctx);
						Alert alert=new Alert(m_ctx);
						alert.ShowInfoAlert("Faturação de Clientes", "Esta devolução não está validada com o documento de faturação a que se refere!", "OK");
						return;
					}

					// An empty reason is allowed after confirmation: result 1 (Continuar) saves,
					// and any other answer returns focus to the reason field.
					if(txtSAFT_Reason.getText().toString().trim().length()==0){

						final Alert ek = new Alert(m_ctx);
						ek.setOnRetAlertListener(new Alert.RetAlertListener() {			
							@Override
							public void RetAlert(Context context, int result, String retVal, String tag, String tipoMsg)
							{
								if(result==1)	GravaLancamento();
								else {txtSAFT_Reason.requestFocus();}
							}
						});
						ek.Show2ButtonAlert ("Não indicou o Motivo da devolução", "Este campo é referenciado no ficheiro SAF-T!", "Continuar","Voltar");
						return;
					}else {
						GravaLancamento();
						return;
					}
				}
				else{
					// Sum of the unit price and both tax totals. Only an exact zero asks for
					// confirmation, so a zero price with a non-zero tax saves without asking.
					if(m_linhadocumento.getPreco()+m_linhadocumento.getTotalImpostos_ImpostosSujIva()+m_linhadocumento.getTotalImpostos_ImpostosNSujIva()==0){
						Alert alert=new Alert(m_ctx);
						alert.Show2ButtonAlert("Faturação de Clientes", "Está a efetuar um lançamento com o preço a zero.\nQuer continuar?", "Sim", "Não");
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {			
							@Override
							public void RetAlert(Context context, int result, String retVal, String tag, String tipoMsg)
							{
								if(result==1){
									GravaLancamento();
									return;
								}
							}
						});                   
						return;	  	  
					}

					GravaLancamento();
					return;
				}
			}
		});
		//Voltar
		m_butVoltar=(EButton)this.findViewById(R.id.frmFacturaCli1_Ins_butVoltar);
		m_butVoltar._setAutoResizeImgs(false);
		m_butVoltar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				setResult(m_retorno);
				finish();
			}
		});
		//butVerProduto
		m_butVerProduto=(ImageButton)this.findViewById(R.id.frmFacturaCli1_Ins_butVerProduto);
		// Runs ConverteCodigoProduto on the typed text first, and only the code it reports back is
		// handed to VerProduto. Empty input does nothing.
		m_butVerProduto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				String codpro=m_txtProduto.getText().toString().trim();

				if (codpro.trim().length()==0)return;
				//Valida 
				ConverteCodigoProduto Fun=new ConverteCodigoProduto(m_ctx,codpro);
				Fun.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {			
					@Override
					public void onTerminou(String codigo) {
						new VerProduto().execute(codigo);
					}
				});
				Fun.Converte(); 		
			}
		});
		//m_butPesqProduto 
		m_butPesqProduto=(ImageButton)this.findViewById(R.id.frmFacturaCli1_Ins_butPesqProduto);
		// Product search dialog. A selection with a blank code is ignored; any other goes straight
		// to VerProduto without the conversion step.
		m_butPesqProduto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final CTabPesqProdutos pesqprodutos=new CTabPesqProdutos(m_ctx);
				pesqprodutos._Init(m_ctx, true, false, true);
				pesqprodutos.setOnClicouListener(new CTabPesqProdutos.onClicouListener() {
					@Override
					public void onClicou(CTabProdutos cod) {
						if(cod.Codigo.trim().length()>0)
						{			
							new VerProduto().execute(cod.Codigo);

						}
					}
				});
				pesqprodutos._ShowPesquisa();
			}
		});

		//txtProduto
		m_txtProduto=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtProduto);
		// Any touch on the product field discards the current line, including the product, and
		// disables the inputs. Returning false lets the field still take focus and show the
		// keyboard as usual.
		m_txtProduto.setOnTouchListener(new android.view.View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Limpatudo(true);//Ao tocar lá
				EnableControls(false);
				return false;
			}
		});
		// Enter or done on the keyboard keeps the typed code but resets everything else, then
		// looks the code up. Returning true consumes the action.
		m_txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				Log.w( "", "onEditorAction ");
				Limpatudo(false);//Não limpa o txt produto 
				m_txtProduto.setText(view.getText());
				m_butVerProduto.performClick();
				return true;
			}
		});
		//DescProduto
		m_txtDescricaoProduto=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtDescricaoProduto); 
		//evalQuantidade 
		m_evalQuantidade=(EMaisMenos)this.findViewById(R.id.frmFacturaCli1_Ins_evalQuantidade);
		m_evalQuantidade._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
		
		m_evalQuantidade._setMinMax(0, Integer.MAX_VALUE);
		m_evalQuantidade._setTituloDialogEdit("Quantidade:"); 
		// Every quantity change invalidates the return check, stores the new quantity, reapplies
		// quantity-break discounts, and reruns VerificaBalancoDevolucao when any return field has
		// text.
		m_evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {	
			@Override
			public void onMaisMenos(double value, boolean editedondue, boolean ismaximus){
				m_validoudevolucao=false;
				m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
				m_linhadocumento.setQuantNormal(value, true);
				CheckDescProQuant();
				//devolucoes
				if(m_txtTipoDev.getText().toString().trim().length()+m_txtNumeroDev.getText().toString().trim().length()+m_txtAnoDev.getText().toString().trim().length()>0){
					new VerificaBalancoDevolucao().execute();
				}
			}
		});
		//EvalPreço
		m_evalPreco=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalPreco);
		m_evalPreco._setTituloDialogEdit("Preço:");
		m_evalPreco._setEditOnAlert(true);
		m_evalPreco.setFocusable(false);//--
		m_evalPreco._setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
		// Rejects a negative price by resetting it to 0. Otherwise, if price table 1 to 7 is
		// selected and the value differs from that table's price, the line is marked PVPAplicado
		// "D"; the value is then stored as the applied price. Exceptions are swallowed, for
		// example when no product is loaded yet.
		m_evalPreco.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				try{
					if(m_evalPreco._getValor()<0){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", "O Preço não pode ser negativo !", "Ok").show();
						//--Default não lança negativa
						m_evalPreco._setValor(0);
						m_evalPreco.requestFocus();
						return;
					}
					EValor val=(EValor)view;

					//Preço diferente do da tabela selecionada: marca como preço alterado
					if(m_eselPrecos._getChave().equals("1")){
						if(val._getValor()!=m_linhadocumento.getProduto().PrecoVenda1){
							m_linhadocumento.setPVPAplicado("D");
						}
					}else if(m_eselPrecos._getChave().equals("2")){
						if(val._getValor()!=m_linhadocumento.getProduto().PrecoVenda2){
							m_linhadocumento.setPVPAplicado("D");
						}
					}else if(m_eselPrecos._getChave().equals("3")){
						if(val._getValor()!=m_linhadocumento.getProduto().PrecoVenda3){
							m_linhadocumento.setPVPAplicado("D");
						}
					}else if(m_eselPrecos._getChave().equals("4")){
						if(val._getValor()!=m_linhadocumento.getProduto().PrecoVenda4){
							m_linhadocumento.setPVPAplicado("D");
						}
					}else if(m_eselPrecos._getChave().equals("5")){
						if(val._getValor()!=m_linhadocumento.getProduto().PrecoVenda5){
							m_linhadocumento.setPVPAplicado("D");
						}
					}else if(m_eselPrecos._getChave().equals("6")){
						if(val._getValor()!=m_linhadocumento.getProduto().PrecoVenda6){
							m_linhadocumento.setPVPAplicado("D");
						}								
					}else if(m_eselPrecos._getChave().equals("7")){
						if(val._getValor()!=m_linhadocumento.getProduto().PrecoVenda7){
							m_linhadocumento.setPVPAplicado("D");
						}									
					}
					m_linhadocumento.setPrecoAplicado(val._getValor(), true);
				}catch(Exception e)
				{}
			}
		});

		//EvalDesc1
		m_evalDesc1=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalDesc1);
		m_evalDesc1._setTituloDialogEdit("Desconto 1:");
		m_evalDesc1._setEditOnAlert(true);
		m_evalDesc1.setFocusable(false);//--
		m_evalDesc1._setNumDec(2);
		// First checks the user's maximum discount through DescontosMax_Utilizador, passing this
		// value in the first of its four discount slots; that check runs only while the field is
		// enabled. A failed check, or a value outside 0 to 100, resets the field to 0 and leaves
		// the line unchanged.
		m_evalDesc1.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				//--Verificar Desconto Máximo
				if(m_evalDesc1.isEnabled()){
					String msgerro=FuncoesWEuroGest.DescontosMax_Utilizador(m_ctx,m_evalDesc1._getValor(),0,0,0,m_cliente.Codigo,m_txtProduto.getText().toString(),m_tipomov.Codigo);
					if(msgerro.trim().length()>0){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", msgerro, "Ok").show();
						m_evalDesc1._setValor(0);
						m_evalDesc1.requestFocus();
						return;
					}
				}
				//--Fim Verificar Desconto Máximo
				try{
					//--não lança negativos
					if((m_evalDesc1._getValor()<0)||(m_evalDesc1._getValor()>100)){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", "O desconto 1 não pode ser negativo ou maior que 100", "Ok").show();
						m_evalDesc1._setValor(0);
						m_evalDesc1.requestFocus();
						return;
					}
					EValor val=(EValor)view;
					m_linhadocumento.setDescPer1(val._getValor(), true);
				}catch(Exception e)
				{
					e.printStackTrace();

				}
			}
		});

		//EvalDesc2
		m_evalDesc2=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalDesc2);
		m_evalDesc2._setTituloDialogEdit("Desconto 2:");
		m_evalDesc2._setEditOnAlert(true);
		m_evalDesc2.setFocusable(false);
		m_evalDesc2._setNumDec(2);
		m_evalDesc2.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				//--Verificar Desconto Máximo
				if(m_evalDesc2.isEnabled()){
					// Same rules as discount 1, with this value in the second slot. Here the range
					// check sits outside the try, so only the line update is guarded.
					String msgerro=FuncoesWEuroGest.DescontosMax_Utilizador(m_ctx,0,m_evalDesc2._getValor(),0,0,m_cliente.Codigo,m_txtProduto.getText().toString(),m_tipomov.Codigo);
					if(msgerro.trim().length()>0){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", msgerro, "Ok").show();
						m_evalDesc2._setValor(0);
						m_evalDesc2.requestFocus();
						return;
					}
				}
				if((m_evalDesc2._getValor()<0)||(m_evalDesc2._getValor()>100)){
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "O desconto 2 não pode ser negativo ou maior que 100", "Ok").show();
					m_evalDesc2._setValor(0);
					m_evalDesc2.requestFocus();
					return;
				}
				try{
					EValor val=(EValor)view;
					m_linhadocumento.setDescPer2(val._getValor(), true);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		//EvalDesc3
		m_evalDesc3=(EValor)this.findViewById(R.id.frmFacturaCli1_Ins_evalDesc3);
		m_evalDesc3._setTituloDialogEdit("Desconto 3:");
		m_evalDesc3._setEditOnAlert(true);
		m_evalDesc3.setFocusable(false);
		m_evalDesc3._setNumDec(2);
		m_evalDesc3.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				try{
					//--Verificar Desconto Máximo
					if(m_evalDesc3.isEnabled()){
						// This value goes in the third slot. The fourth slot is 0 in all three
						// discount checks.
						String msgerro=FuncoesWEuroGest.DescontosMax_Utilizador(m_ctx,0,0,m_evalDesc3._getValor(),0,m_cliente.Codigo,m_txtProduto.getText().toString(),m_tipomov.Codigo);
						if(msgerro.trim().length()>0){
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", msgerro, "Ok").show();
							m_evalDesc3._setValor(0);
							m_evalDesc3.requestFocus();
							return;
						}
					}
					//--Fim Verificar Desconto Máximo
					if((m_evalDesc3._getValor()<0)||(m_evalDesc3._getValor()>100)){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", "O desconto 3 não pode ser negativo ou maior que 100", "Ok").show();
						m_evalDesc3._setValor(0);
						m_evalDesc3.requestFocus();
						return;
					}
					EValor val=(EValor)view;
					m_linhadocumento.setDescPer3(val._getValor(), true);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		//ChkDisponibilizacao
		m_chkDataDisponibilizacao=(ECheckBox)this.findViewById(R.id.frmFacturaCli1_Ins_chkDataDisp);
		// The availability date can be edited only while the box is ticked, and GravaLancamento
		// copies it to the line only when the box is ticked.
		m_chkDataDisponibilizacao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_edatDataDisp.setEnabled(isChecked);
			}
		});
		m_edatDataDisp=(Edata)this.findViewById(R.id.frmFacturaCli1_Ins_edatDataDisp);
		m_edatDataDisp.setEnabled(false);

		//ObsLin
		m_txtObsLinha=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtObsLinha);
		m_butPesqObsLin=(ImageButton)this.findViewById(R.id.frmFacturaCli1_Ins_butPesqObsLinha);
		m_butPesqObsLin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final CTabPesqHistObs lAlt=new CTabPesqHistObs(m_ctx);
				lAlt._Init(m_ctx, false);
				lAlt.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {
					@Override
					public void onClicou(CTabHistObs cod) {
						m_txtObsLinha.setText(cod.Observa);				}
				});	
				lAlt._ShowPesquisa();
			}
		});

		//Preço Unitário 
		m_eselPrecos=(Esel)this.findViewById(R.id.frmFacturaCli1_Ins_eselPreco);

		// Selector keys "1" to "7" map to PrecoVenda1 to PrecoVenda7, and picking one writes that
		// price into m_evalPreco. Any other key, such as the promotion key "P", changes no price
		// here.
		m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
		m_eselPrecos._setTitle("Preço Venda", false);
		m_eselPrecos.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record cod) {

				if(cod.key.equals("1")){
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda1);
				}else if(cod.key.equals("2")){
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda2);
				}else if(cod.key.equals("3")){
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda3);
				}else if(cod.key.equals("4")){
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda4);
				}else if(cod.key.equals("5")){
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda5);
				}else if(cod.key.equals("6")){
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda6);
				}else if(cod.key.equals("7")){
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda7);
				}
			}
		});
		//PesqIva 
		m_ctabPesqIva=(CTabPesqIva)this.findViewById(R.id.frmFacturaCli1_Ins_ctabPesqIva);
		// IVA rows offered are filtered per product in VerProduto. The chosen row is applied to
		// the line.
		m_ctabPesqIva._Init(m_ctx, false);
		m_ctabPesqIva.setOnClicouListener(new CTabPesqIva.onClicouListener() {			
			@Override
			public void onClicou(CTabIva iv) {
				m_linhadocumento.setIvaTab(iv, true);
			}
		});
		//PesqUnidades
		m_ctabPesqUnidades=(CTabPesqDefault)this.findViewById(R.id.frmFacturaCli1_Ins_ctabPesqUnidade);
		m_ctabPesqUnidades._Init(m_ctx, "TabUnidades", "Unidades", false);
		m_ctabPesqUnidades._setInicialText("Unidade - Clique para selecionar.");
		m_ctabPesqUnidades.setOnClicouListener(new CTabPesqDefault.onClicouListener() {						
			@Override
			public void onClicou(CTabDefault tm) {
				m_linhadocumento.setUnidade(tm.Codigo);
			}
		});

		//Ficheiros SAF-T
		loSerialNumber=(LinearLayout) this.findViewById(R.id.frmFacturaCli1Ins_loSerialNumber);

		txtSAFT_SerialNumber=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtSAFT_SerialNumber);
		txtSAFT_Reason=(ETextBox)this.findViewById(R.id.frmFacturaCli1_Ins_txtSAFT_Reason);

		tvInfoLoteRef=(TextView)findViewById(R.id.tvInfoLoteRef);
		tvInfoLoteRef.setVisibility(View.GONE);

		// Must run before anything touches m_linhadocumento. It creates the first DocLinha,
		// attaches the totals listener, and resets every widget set up above.
		Limpatudo(true);

		//Carrega Linha
		if(m_modo.equals("A"))
		{
			//Alterar
			m_linhadocumento.CarregaLinha(m_ctx, "F", m_numregisto);
			m_linhadocumento.setonLoadLinhaListener(new DocLinha.onLoadLinhaListener() {			
				@Override
				public void onLoadLinha(DocLinha linha, boolean carregou, boolean temProduto)
				{
					if((carregou==true)&&(temProduto==true))
					{
						// Applies the client's price surcharge settings to the loaded product, as
						// VerProduto does for new lines.
						m_linhadocumento.getProduto().setAgravamentoPrecos(m_cliente);
						
						m_quantinicial_altera=m_linhadocumento.getQuantNormal(); 
						estacao_alteracao=m_linhadocumento.getEstacao();
						sexo_alteracao=m_linhadocumento.getSexo();
						referencia_alteracao=m_linhadocumento.getReferencia();
						modelo_alteracao=m_linhadocumento.getModelo();
						cor_alteracao=m_linhadocumento.getCor();
						tamanho_alteracao=m_linhadocumento.getTamanho();
						comprimento_alteracao=m_linhadocumento.getComprimento();
						fornece_alteracao=m_linhadocumento.getFornece();
						lote_alteracao=m_linhadocumento.getLote();
						localizacao_alteracao=m_linhadocumento.getLocalizacao();
						
						m_evalOutUniQuant._setValor(m_linhadocumento.getOutUniQuant());
						new VerProduto().execute(m_linhadocumento.getProduto().Codigo);
						// The product cannot be replaced while an existing line is being edited.
						m_butPesqProduto.setEnabled(false); 
						m_butScanner.setEnabled(false);
						m_butVerProduto.setEnabled(false);
					}					
				}
			});
		}
		// Inputs stay disabled until VerProduto accepts a product and enables them.
		EnableControls(false);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Copies the remaining widget values onto the line and derives the return key and SAF-T serial
	 * number, then validates with PodeGravarLancamento. Edit mode, and new lines without a
	 * composition, save synchronously. New composite lines go through frmFacturaTouch_DlgComp and
	 * GravaLinhasComposicao. Every save path reports through VerificacoesGravacao.
	 */
	private void GravaLancamento()
	{
		//Data Dispo
		if(m_chkDataDisponibilizacao.isChecked())
		{
			m_linhadocumento.setDataDisposicao(m_edatDataDisp._getDataAMD());
		}
		m_linhadocumento.setObsLinha(m_txtObsLinha.getText().toString());
		m_linhadocumento.setFitoFarmaceutico_Aplicador(m_txtIdentificaAplicador.getText().toString());
		//Outras unidades
		m_linhadocumento.setOutUniCod(m_ctabPesqOutrasUnidades._getConteudo().Codigo);
		m_linhadocumento.setOutUniQuant(m_evalOutUniQuant._getValor());
		//vendedor 
		m_linhadocumento.setVendedor(MainMod.config_ExportVendedores.Vendedor);
		//DEV
		if(m_documento.getTipoMov().AfectaStk.equals("S-"))
		{
			// The return key is year + number + uppercase type. For example, a four-character
			// year, number "00000123" and type "ABC" give year followed by "00000123ABC".
			// VerProduto slices the key back at offsets 0, 4 and 12, and VerificaBalancoDevolucao
			// builds the same string to find earlier returns.
			m_linhadocumento.setChaveDevolucao(m_txtAnoDev.getText().toString().trim()+m_txtNumeroDev.getText().toString().trim()+m_txtTipoDev.getText().toString().trim().toUpperCase());
			m_linhadocumento.setSAFT_Reason(txtSAFT_Reason.getText().toString());
		}
		else
		{
			m_linhadocumento.setChaveDevolucao("");
		}

		// The product setting picks where the SAF-T serial number comes from: typed text
		// (NOLANCA), the product's fixed text (FIXO), or the line's reference, model, colour or
		// lot. Any other setting stores an empty string. The comparison ignores case because the
		// setting is uppercased first.
		String s = m_linhadocumento.getProduto().Saft_SerialNumber.toUpperCase();
		//NOLANCA, FIXO, Referencia,Modelo,Cor,Lote
		if(s.equals("NOLANCA"))
			m_linhadocumento.setSAFT_SerialNumber(txtSAFT_SerialNumber.getText().toString());
		else if (s.equals("FIXO"))
			m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getProduto().Saft_SerialNumberT);
		else if (s.equals("REFERENCIA"))
			m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getReferencia());
		else if (s.equals("MODELO"))
			m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getModelo());
		else if (s.equals("COR"))
			m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getCor());
		else if (s.equals("LOTE"))
			m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getLote());
		else m_linhadocumento.setSAFT_SerialNumber("");
		//Verificações para a gravação
		String erronogravar=PodeGravarLancamento();
		if(erronogravar.trim().length()==0){
			// Marks the screen result as 1 as soon as validation passes.
			m_retorno=1;
			if(m_modo.equals("A"))
			{
				//--
				long ret=m_documento.AddLinhaToDoc(m_ctx,"F",m_linhadocumento);
				VerificacoesGravacao(ret);
				//--
			}
			else
			{
				// Only new lines consult temComposicao; edit mode always takes the direct path
				// above.
				if(!temComposicao)
				{
					//--
					long ret=m_documento.AddLinhaToDoc(m_ctx,"F",m_linhadocumento);
					VerificacoesGravacao(ret);					
					//--
				}
				else
				{

					// Only OK in the composition dialog continues: the chosen composition is
					// attached to the line and saved in the background. Cancelling leaves the line
					// on screen, unsaved.
					new frmFacturaTouch_DlgComp(m_ctx, m_linhadocumento).setOnDialogResultListener(new frmFacturaTouch_DlgComp.OnDialogComposicaoResultListener() {
						@Override
						public void OnDialogComposicao(boolean btnOkClick, DocLinha linhaDoc, CComposicao compos) {
							if(btnOkClick){
								linhaDoc.setListaProComp(compos);
								new GravaLinhasComposicao().execute(linhaDoc);
							}
						}
					});
				}
			}
		}
		else
		{
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", erronogravar, "OK").show();
		}
	}

	/**
	 * Saves a composite line off the UI thread with its own database connection, under a progress
	 * dialog that cannot be cancelled. ret stays -1 if the write throws, and VerificacoesGravacao
	 * then reports a failure.
	 */
	private class GravaLinhasComposicao extends AsyncTask<DocLinha, Void, Void>{

		private ProgressDialog diag;
		private long ret=-1;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			diag=new ProgressDialog(m_ctx);
			diag.setTitle("Aguarde por favor");
			diag.setMessage("Guardando linhas da composição");
			diag.setIndeterminate(true);
			diag.setCancelable(false);
			diag.show();


		}

		@Override
		protected Void doInBackground(DocLinha... docsCC) {
			DB_Empresa abd=null;
			try {
				abd=new DB_Empresa(m_ctx,	MainMod.DB_EmpresaName);
				abd.open();
				ret=m_documento.AddLinhaToDoc0(abd, "F", docsCC[0], false, true);

			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The null check covers a failure in the DB_Empresa constructor, before abd is
				// assigned.
				if(abd!=null && abd.Database().isOpen()) abd.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			diag.dismiss();
			VerificacoesGravacao(ret);
		}

	}

	/**
	 * Loads every TabMedidas row into combo records, with key = Medida formatted by String.valueOf
	 * (a factor of 2 becomes "2.0") and value = Codigo. One record is then selected on the UI
	 * thread.
	 */
	class LoadFactoresConversao extends AsyncTask<String, Void, Void> {

		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
		 * the UI thread.
		 */
		ArrayList<ComboRecord> rec=new ArrayList<ComboRecord>();
		@Override
		protected Void doInBackground(String... params) {
			DB_Empresa abd=new DB_Empresa(m_ctx,	MainMod.DB_EmpresaName);

			try{
				abd.open();
				Cursor ccur=abd.Database().rawQuery("Select Codigo,Medida from TabMedidas ", null);
				if (ccur != null) {
					while (ccur.moveToNext()) {
						ComboRecord r = new ComboRecord();
						r.key=String.valueOf(FuncoesDB.cd(ccur, "Medida"));
						r.value=FuncoesDB.cs(ccur, "Codigo");
						rec.add(r);
					}
					ccur.close();
					ccur=null;
				}

			}catch (SQLException e) 
			{
				e.printStackTrace();
			}
			finally{
				if(abd.Database().isOpen()){
					abd.close();
				}
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			m_cmbConversao._setData(rec);
			// New line: reselects the measure code saved by GuardaConversoes and raises the
			// selection through _RaiseSelClick.
			if(m_modo.equals("N"))
			{
				String ConversaoTexto=SaveSettings.getStringSetting(m_ctx,MainMod.WS_Service_SQLDataBase+"ConvFactor", "");
				m_cmbConversao._setChaveByValue(ConversaoTexto);
				m_cmbConversao._RaiseSelClick();
			}
			else {
				// Edited line: selects by key using the factor's Double text, which matches the
				// String.valueOf format of the keys; for example, 0.5 gives "0.5".
				Double conv=m_evalConversao._getValor();
				m_cmbConversao._setChave(conv.toString().replace(",",".").replace(" ",""));
			}
			CalculaCubicagens();
			super.onPostExecute(result);
		}
	}

	/**
	 * Applies only when the current promotion allows discount changes. A quantity break with a
	 * blank ChaveDescricao means none applies, and the current discounts are kept. A matching
	 * break overwrites both the line and the three discount fields.
	 */
	private void CheckDescProQuant()
	{
		//Aplica os descontos por quantidade do produto
		if(m_linhadocumento.Promocao_PodeAlterarDescontos==true)
		{
			CTabDescProQuant DescProQuant=m_linhadocumento.getProduto().GetDescProQuant(m_evalQuantidade._getValor());
			if(DescProQuant.ChaveDescricao.trim().length()>0)
			{
				m_linhadocumento.setDescPer1(DescProQuant.PerDesc1, false);
				m_linhadocumento.setDescPer2(DescProQuant.PerDesc2, false);
				m_linhadocumento.setDescPer3(DescProQuant.PerDesc3, true);
				m_evalDesc1._setValor(DescProQuant.PerDesc1);
				m_evalDesc2._setValor(DescProQuant.PerDesc2);
				m_evalDesc3._setValor(DescProQuant.PerDesc3);
			}
		}
	}
	/**
	 * With limpaproduto false, the product code, description, quantity and lot/reference info
	 * stay; Enter on the product field uses this before looking the code up again. The totals
	 * listener must be attached to each new DocLinha because the old one is discarded.
	 */
	private void Limpatudo(boolean limpaproduto)
	{
		m_linhadocumento= new DocLinha();
		m_linhadocumento.setOnLinhaUpdateListener(new DocLinha.onLinhaUpdateListener() {	
			@Override
			public void onLinhaUpdate() {
				lblIliquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorIliq(), MainMod.config_ParamGeral.CasaDec));
				lblDesconto.setText(Funcoes.string_FDNum(m_linhadocumento.getDescTotal(), MainMod.config_ParamGeral.CasaDec));
				lblLiquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorLiquido(), MainMod.config_ParamGeral.CasaDec));
				lblIva.setText(Funcoes.string_FDNum(m_linhadocumento.getIvaVal(), MainMod.config_ParamGeral.CasaDec));
				lblTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
			}
		});

		if(limpaproduto)
		{
			m_txtProduto.setText("");
			m_txtDescricaoProduto.setText("");
			m_evalQuantidade._setValor(0); 
			tvInfoLoteRef.setText("");
			tvInfoLoteRef.setVisibility(View.GONE);
		}
		m_ctabPesqIva._Clear();
		m_ctabPesqUnidades._Clear();
		m_ctabPesqLocalizacao._Clear();
		m_evalPreco._setValor(0);
		m_eselPrecos._setChave("1");
		m_evalDesc1._setValor(0);
		m_evalDesc2._setValor(0);
		m_evalDesc3._setValor(0);
		m_txtObsLinha.setText("");
		m_chkDataDisponibilizacao.setChecked(false);
		m_edatDataDisp._setDataAMD("");

		// Any reset drops the return reference and its validation, so a new product always needs a
		// new check.
		m_validoudevolucao=false;
		m_txtTipoDev.setText("");
		m_txtNumeroDev.setText("");
		m_txtAnoDev.setText("");
		m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);

		// Cubic inputs go back to 1 rather than 0, so CalculaCubicagens multiplies by neutral
		// values until real ones are entered.
		m_evalComprimento._setValor(1);
		m_evalLargura._setValor(1);
		m_evalAltura._setValor(1);
		m_evalQuantidadeCub._setValor(1);
		m_evalPaletes._setValor(1);
		m_evalPecas._setValor(1);
		m_loCubicagem.setVisibility(View.GONE);
		lblIliquido.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblDesconto.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblLiquido.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblIva.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblTotal.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));

		txtSAFT_SerialNumber.setText("");
		txtSAFT_Reason.setText("");
	}
	/**
	 * Works in two passes. Every input is first set to the enable value; then, when enabling, the
	 * quantity, IVA, unit, price, discount and observation inputs are narrowed to what
	 * config_UtilConfGeral allows. The return, other-unit and applicator inputs follow enable
	 * alone.
	 */
	private void EnableControls(boolean enable)
	{
		m_evalQuantidade.setEnabled(enable);
		m_ctabPesqIva.setEnabled(enable);
		m_ctabPesqUnidades.setEnabled(enable);
		// The location picker is disabled in both cases.
		m_ctabPesqLocalizacao.setEnabled(false);
		m_evalPreco.setEnabled(enable);
		m_eselPrecos.setEnabled(enable);
		m_evalDesc1.setEnabled(enable);
		m_evalDesc2.setEnabled(enable);
		m_evalDesc3.setEnabled(enable);
		m_txtObsLinha.setEnabled(enable);
		m_chkDataDisponibilizacao.setEnabled(enable);
		m_butPesqObsLin.setEnabled(enable);
		m_ctabPesqOutrasUnidades.setEnabled(enable);
		m_evalOutUniQuant.setEnabled(enable);
		m_txtIdentificaAplicador.setEnabled(enable);
		m_txtTipoDev.setEnabled(enable);
		m_txtNumeroDev.setEnabled(enable);
		m_txtAnoDev.setEnabled(enable);
		m_butPesqDev.setEnabled(enable);
		m_butValidDevolucao.setEnabled(enable);
		//
		if(enable)
		{
			m_evalQuantidade.setEnabled(MainMod.config_UtilConfGeral.ParaQuant.equals("1"));
			m_ctabPesqIva.setEnabled(MainMod.config_UtilConfGeral.ParaIva.equals("1"));
			m_ctabPesqUnidades.setEnabled(MainMod.config_UtilConfGeral.ParaUniVenda.equals("1"));
			m_evalPreco.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			m_eselPrecos.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			m_evalDesc1.setEnabled(MainMod.config_UtilConfGeral.ParaDesc1.equals("1"));
			m_evalDesc2.setEnabled(MainMod.config_UtilConfGeral.ParaDesc2.equals("1"));
			m_evalDesc3.setEnabled(MainMod.config_UtilConfGeral.ParaDesc3.equals("1"));
			m_txtObsLinha.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));
			m_butPesqObsLin.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));

			//ExistênciaTotal
			m_lblCapExistenciaTotal.setVisibility(View.VISIBLE);
			m_lblExistenciaTotal.setVisibility(View.VISIBLE);
		}
		else
		{
			m_lblCapExistenciaTotal.setVisibility(View.INVISIBLE);
			m_lblExistenciaTotal.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The rules form one else-if chain, so only the first failing rule sets the message, and later
	 * rules are reached only if earlier ones pass. The stock check below runs afterwards on its
	 * own and, when stock is short, overwrites any earlier message.
	 */
	private String PodeGravarLancamento()
	{
		//Devolve a mensagem de erro (vazia se pode gravar)
		String MsgRet="";		
		if(m_linhadocumento.getProduto()==null) MsgRet= "Não tem o produto selecionado!";
		else if(m_linhadocumento.getIvaTab().trim().length()==0) MsgRet= "Não selecionou o código do IVA!";
		else if(m_linhadocumento.getQuantNormal()==0) MsgRet= "Não pode lançar quantidade zero!";
		else if(m_linhadocumento.getPreco()<0) MsgRet="Não pode lançar preços negativos!";
		else if((m_linhadocumento.getDescPer1()<0.0)||(m_linhadocumento.getDescPer2()<0.0)||(m_linhadocumento.getDescPer3()<0.0)) MsgRet="Não pode lançar descontos menores ou iguais a Zero!";
		else if(m_linhadocumento.getUnidade().trim().length()==0) MsgRet= "Não selecionou a unidade !";
		else if(m_linhadocumento.getVendedor().trim().length()==0) MsgRet="Não selecionou o vendedor !";
		else if(m_chkDataDisponibilizacao.isChecked()==true){
			if(m_linhadocumento.getDataDisposicao().trim().length()==0) MsgRet="Não introduziu a data de disponibilização!";
		}
		else if(m_linhadocumento.getProduto().OutUnidades.equals("1")){
			if(m_linhadocumento.getOutUniCod().trim().length()==0) MsgRet="Tem que selecionar as outras unidades!";
			else if(m_linhadocumento.getOutUniQuant()<=0) MsgRet="Tem que selecionar a quantidade das outras unidades!";
		}
		else if(m_linhadocumento.getLocalizacao().trim().length()==0) MsgRet="Tem que selecionar a localização!";

		//Verifica Existência do Produto Se...
		if((m_documento.getTipoMov().AfectaStk.equals("S+"))&&(m_linhadocumento.getProduto().CtrlExistenciaProduto())){
			m_produto=new CTabProdutos();
			m_produto.LoadDB(m_ctx, m_txtProduto.getText().toString());
			double vExist=m_produto.get_Existencia(m_linhadocumento.getLocalizacao(),m_linhadocumento.getLote() ,m_linhadocumento.getEstacao() ,m_linhadocumento.getSexo(),
					m_linhadocumento.getReferencia(),m_linhadocumento.getModelo(),m_linhadocumento.getCor(),m_linhadocumento.getTamanho(),m_linhadocumento.getComprimento(),m_linhadocumento.getFornece());
			//devolvo ao Saldo qtd armazenada
			if(m_modo.equals("A")){
				if(m_linhadocumento.getLocalizacao().equals(localizacao_alteracao)&&
						m_linhadocumento.getLote().equals(lote_alteracao)&&
						m_linhadocumento.getEstacao().equals(estacao_alteracao)&&
						m_linhadocumento.getSexo().equals(sexo_alteracao)&&
						m_linhadocumento.getReferencia().equals(referencia_alteracao)&&
						m_linhadocumento.getModelo().equals(modelo_alteracao)&&
						m_linhadocumento.getCor().equals(cor_alteracao)&&
						m_linhadocumento.getTamanho().equals(tamanho_alteracao)&&
						m_linhadocumento.getComprimento().equals(comprimento_alteracao)&&
						(m_linhadocumento.getFornece().equals(fornece_alteracao)||(!m_produto.Referencia.equals("1")))){
					vExist=vExist+m_quantinicial_altera;
				}	
			}

			if(m_linhadocumento.getQuantNormal()>vExist) MsgRet="O produto não tem existência suficiente ("+vExist+")!";
		}
		return MsgRet; 
	}

	/**
	 * Builds an SQL fragment that limits tabela.Tipo to the vendor's eleven configured document
	 * types whose AfectaStk equals the given value. For example, two matches give " and (
	 * MovProduto.Tipo='X' or MovProduto.Tipo='Y')". With no match it returns an empty string, so
	 * the caller's query stays unfiltered by type.
	 */
	private String SQLTiposDocumentosVendedor(String tabela, String AfectaStock)
	{
		// Params: 
		// (1) Nome Tabela (MovCliente | MovProduto) 
		// (2) Afecta Stock (S+/S-)
		StringBuilder sb=new StringBuilder();  
		CTabTipoMov tm=new CTabTipoMov();
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaCredito);
		if(tm.AfectaStk.equals(AfectaStock))
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaCreditoB);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaPronto);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendaProntoB);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaCredito);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaCreditoB);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaPronto);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.DVendaProntoB);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorVCreditoLoja);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorVCreditoLojaR);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		tm.LoadDB(m_ctx, MainMod.config_ExportVendedores.VendedorDVCreditoLoja);
		if(tm.AfectaStk.equals(AfectaStock))
		{
			if(sb.toString().trim().length()>0) sb.append(" or ");
			sb.append(tabela+".Tipo='"+tm.Codigo+"'");
		}
		if(sb.toString().trim().length()>0)
			return  " and ( "+sb.toString()+")";
		else return "";
	}

	/**
	 * Area or volume is length × width, or length × width × height when height is non-zero. A
	 * positive factor multiplies it, and a zero factor leaves it. That result times QuantidadeCub,
	 * and times pallets × pieces when that product is positive, gives the total, which is stored
	 * as an absolute value. Example: 2 × 3 × 0.5 = 3, factor 0, quantity 4 gives 12, and 2 pallets
	 * × 5 pieces = 10 gives 120.
	 */
	private void CalculaCubicagens(){
		double quantcub=0,QuinConv=0,QtotalPaletes=0,QtotalAreasVolumes=0, total=0;
		if((m_evalComprimento._getValor()!=0)&&(m_evalLargura._getValor()!=0)){
			total=m_evalComprimento._getValor()*m_evalLargura._getValor();
		}
		if(m_evalAltura._getValor()!=0){
			total=(m_evalComprimento._getValor()*m_evalLargura._getValor())*m_evalAltura._getValor();
		}

		if(m_evalConversao._getValor()>0){
			total=total*m_evalConversao._getValor();
		}
		double quantUC;
		// A negative factor divides instead of multiplying: total 6 with factor -2 gives -3, and
		// the Math.abs below makes the final result positive.
		if(m_evalConversao._getValor()<0){
			quantUC=total/m_evalConversao._getValor();
		}else {quantUC=total;}

		quantcub=quantUC*m_evalQuantidadeCub._getValor();


		QtotalPaletes=m_evalPaletes._getValor()*m_evalPecas._getValor();
		m_evalTotalPaletes._setValor(QtotalPaletes);

		// The pallet total is read back from its field. When it is zero or negative, the volume
		// count alone is used.
		if(m_evalTotalPaletes._getValor()>0){
			QtotalAreasVolumes=quantcub*m_evalTotalPaletes._getValor();
		}else {QtotalAreasVolumes=quantcub;}

		m_evalTotalAreasVolumes._setValor(Math.abs(QtotalAreasVolumes));

		// The result replaces the main quantity and the line's quantity only while the cubic block
		// is visible; for other products the figures stay informational.
		if(m_loCubicagem.getVisibility()==View.VISIBLE){
			m_evalQuantidade._setValor(m_evalTotalAreasVolumes._getValor());
			m_linhadocumento.setQuantNormal(m_evalQuantidade._getValor(), true);
		}
	}

	/**
	 * Dialog for typing the return reference by hand, prefilled with the current values. Type,
	 * number and year must be non-empty and the year all digits. The document is then looked up in
	 * MovCliente, and a missing document can still be accepted after confirmation. Accepted values
	 * are stored as uppercase type, number through string_Zerar at width 8 (the width VerProduto
	 * reads back) and year, and are then revalidated.
	 */
	private void DevDocManual()
	{
		m_dialogDevMan= new Dialog(m_ctx);
		m_dialogDevMan.setTitle("Documento de Faturação");

		TextView tv = (TextView)m_dialogDevMan.findViewById(android.R.id.title);
		if(tv!=null)
		{
			tv.setGravity(Gravity.CENTER);		
			tv.setTextSize(25);
		}
		m_dialogDevMan.setContentView(R.layout.frmfacturacli1_ins_docdevolve);
		EButton EDbutCancelar=(EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butCancelar);
		EDbutCancelar._setAutoResizeImgs(false);
		EDbutCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_dialogDevMan.dismiss();
			}
		});
		final ETextBox txtTipo=(ETextBox)m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtTipo);
		txtTipo.setText(m_txtTipoDev.getText().toString());
		final ETextBox txtNumero=(ETextBox)m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtNumero);
		txtNumero.setText(m_txtNumeroDev.getText().toString());
		final ETextBox txtAno=(ETextBox)m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtAno);
		txtAno.setText(m_txtAnoDev.getText().toString());
		EButton butSelecionar=(EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butSelecionar);
		butSelecionar._setAutoResizeImgs(false);
		butSelecionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean diferentevazio_tipo=txtTipo.getText().toString().trim().length()>0;
				if(!diferentevazio_tipo){
					Alert al=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					al.ShowInfoAlert("Atenção!", "O tipo tem que ser preenchido!","OK");
					return;};

					boolean diferentevazio_numero=txtNumero.getText().toString().trim().length()>0;
					if(!diferentevazio_numero){
						Alert al=new Alert(m_ctx);
						VibraSounds.Play_Fail(m_ctx);
						al.ShowInfoAlert("Atenção!", "O número tem que ser preenchido!","OK");
						return;};

						boolean diferentevazio_ano=txtAno.getText().toString().trim().length()>0;
						if(!diferentevazio_ano){
							Alert al=new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							al.ShowInfoAlert("Atenção!", "O ano tem que ser preenchido!","OK");
							return;};

							boolean univalues=txtAno.getText().toString().matches("[0-9]+");
							if(!univalues){
								Alert al=new Alert(m_ctx);
								VibraSounds.Play_Fail(m_ctx);
								al.ShowInfoAlert("Atenção!", "Ano Inválido","OK");
								txtAno.setText("");
								return;
							};

							boolean valido=false;
							DB_Empresa abd=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
							try {
								abd.open();
								ArrayList<String> al=new ArrayList<String>();
								al.add(txtTipo.getText().toString());
								al.add(txtNumero.getText().toString());
								al.add(txtAno.getText().toString());

								// Local lookup only. Any exception leaves valido false, which
								// leads to the "not in the database" prompt rather than an error.
								Cursor c=abd.Database().rawQuery("Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=?",Funcoes.stringarray_ArrayList2Array(al));

								if(c!=null)
								{
									valido=c.moveToFirst();
									c.close();
								}
							} 
							catch (Exception e) {}
							finally
							{
								if(abd.Database().isOpen()){
									abd.close();
								}
							}
							if(!valido)
							{
								Alert al=new Alert(m_ctx);
								VibraSounds.Play_Fail(m_ctx);
								al.Show2ButtonAlert("Atenção", "Este documento não existe na base de dados!", "Continuar","Cancelar");
								al.setOnRetAlertListener(new Alert.RetAlertListener() {
									@Override
									public void RetAlert(Context context, int result, String retdata, String pedido, String tipo) {
										if (result==1)
										{
											m_txtTipoDev.setText(txtTipo.getText().toString().toUpperCase());
											m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(), 8));
											m_txtAnoDev.setText(txtAno.getText().toString());
											m_dialogDevMan.dismiss();
											new VerificaBalancoDevolucao().execute();
										}
									}
								});
							}
							else
							{
								m_txtTipoDev.setText(txtTipo.getText().toString().toUpperCase());
								m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(), 8));
								m_txtAnoDev.setText(txtAno.getText().toString());
								m_dialogDevMan.dismiss();
								new VerificaBalancoDevolucao().execute();
							}
			}
		});
		m_dialogDevMan.show();
	}

	/**
	 * A new line clears the form for the next entry, while editing closes the screen with
	 * m_retorno. When the write failed, m_documento.LastErrorMsg is shown and the form is kept as
	 * it is.
	 */
	private void VerificacoesGravacao(long ret)
	{
		//ret>0: linha gravada
		if(ret>0){
			if(m_modo.equals("A")){
				setResult(m_retorno);
				finish();
			}
			else{

				// Checked before Limpatudo, which hides the cubic block. The conversion factor is
				// saved only for cubic products.
				if(m_loCubicagem.getVisibility()==View.VISIBLE){
					GuardaConversoes();
				}
				Limpatudo(true);
				EnableControls(false);
				m_txtProduto.requestFocus();//focus no produto
				Funcoes.void_MostraTeclado(m_ctx, m_txtProduto);
			}
		}
		else
		{
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", m_documento.LastErrorMsg, "OK").show();
		}
	}

/**
 * Loads a product off the UI thread, then applies the checks and fills the form in onPostExecute.
 * doInBackground returns false only when a new-mode code matches no product.
 */
class VerProduto extends AsyncTask<String, Void, Boolean>{

	/**
	 * Situation of the product, loaded in doInBackground. A Movimenta of 0 blocks the product in
	 * onPostExecute.
	 */
	private CTabSituacao m_situacao=new CTabSituacao();

	@Override
	protected void onPreExecute() {		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// New mode: a code with embedded cuts is reduced to the product code, and the cut is kept
		// on the line. The product, client surcharges, quantity-break discounts and default line
		// values are loaded, and temComposicao is recomputed.
		if(m_modo.equals("N"))
		{
			String par=params[0];
			//Valida código 
			CortesCodigoProduto corcodpro=new CortesCodigoProduto();
			CortesCodigoProduto.CortesCodigoProdutoRet corteret=corcodpro.CheckCorte(par);		
			if(corteret.Cortou) {
				params[0]=corteret.CodigoProduto;
			}

			CTabProdutos prods=new CTabProdutos();
			if(prods.LoadDB(m_ctx, params[0])==true)
			{
				m_situacao.LoadDB(m_ctx, prods.Situacao);
				m_linhadocumento.setProduto(prods);
				m_linhadocumento.getProduto().setAgravamentoPrecos(m_documento.getCliente());
				//Carrega e preenche desconto quantidade
				m_linhadocumento.getProduto().LoadDescProQuant(m_ctx, m_cliente.Codigo);
				m_linhadocumento.LoadValoresProduto(m_ctx, m_documento.getCliente(), m_documento.getData(), m_documento.getTipoMov().Codigo);

				if(corteret.Cortou){
					m_linhadocumento.Cortes=corteret;
				}
				/*Composições*/
				DB_Empresa abd = null;
				// Reset before the query, so a failed count leaves it false.
				temComposicao=false;
				try {
					abd=new DB_Empresa(m_ctx,	MainMod.DB_EmpresaName);
					abd.open();
					Cursor ccur=abd.Database().rawQuery(""
							+ "Select Count(Composicao.NumRegisto) as Contagem"+
							" from Composicao"+				
							" Where Composicao.Produto = ?", new String[]{prods.Codigo});

					int contagem = 0;
					if(ccur.moveToNext())contagem=ccur.getInt(ccur.getColumnIndex("Contagem"));

					ccur.close();ccur=null;
					if(contagem>0)
						temComposicao=true;

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(abd!=null) if(abd.Database().isOpen()) abd.close();
				}

			}
			else return false;
		}
		else
		{
			// Edit mode: the product came with the loaded line, so only its situation and
			// quantity-break discounts are loaded here.
			m_situacao.LoadDB(m_ctx, m_linhadocumento.getProduto().Situacao);
			m_linhadocumento.getProduto().LoadDescProQuant(m_ctx, m_cliente.Codigo);

		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			// Carrega textview com informação sobre produto qd aplicável (se lote ou referência)
			if(result && (m_linhadocumento.getProduto().Lote==1 || m_linhadocumento.getProduto().Referencia.equals("1")))
			{
				tvInfoLoteRef.setVisibility(View.VISIBLE);
				tvInfoLoteRef.setText("");
			}
			else{
				tvInfoLoteRef.setVisibility(View.GONE);
			}
			if (result) {

				// Rejections happen in this order: the client may not move this product; the
				// product situation is blocked (Movimenta 0); or, for new lines of "S+" types with
				// stock control, there is no total stock. Each rejection leaves the inputs
				// disabled.
				if(MainMod.MovimentaProdutoCliente(m_ctx, m_documento.getCliente().Codigo, m_linhadocumento.getProduto().Codigo)){
					//valida bloqueado 
					if(m_situacao.Movimenta==0){
						EnableControls(false);
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção","Produto com Situação Bloqueada!", "OK").show();
						m_txtProduto.requestFocus();
					}
					else{//valida existência
						if(m_modo.equals("N")&&(m_linhadocumento.getProduto().CtrlExistenciaProduto())&&(m_linhadocumento.getProduto().get_ExistenciaTotal()<=0)&&(m_documento.getTipoMov().AfectaStk.equals("S+"))){
							EnableControls(false);
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção","Produto sem existência !", "OK").show();
							m_txtProduto.requestFocus();

						}
						else{
							if(m_linhadocumento.getProduto().FitoFarmaceutico==1){
								m_loFitoFarmaceutico.setVisibility(View.VISIBLE);
								m_txtIdentificaAplicador.setText(m_linhadocumento.getFitoFarmaceutico_Aplicador());
							}
							else
							{
								m_loFitoFarmaceutico.setVisibility(View.GONE);
							}
							//Outras Unidades
							if(m_linhadocumento.getProduto().OutUnidades.equals("1")){
								m_ctabPesqOutrasUnidades._setConteudo(m_linhadocumento.getOutUniCod());
								m_evalOutUniQuant._setValor(m_linhadocumento.getOutUniQuant());
								m_loOutrasUnidades.setVisibility(View.VISIBLE);
							}
							else{
								m_loOutrasUnidades.setVisibility(View.GONE);
							}
							if(m_linhadocumento.getProduto().Cubicagem.equals("1")){
								m_loCubicagem.setVisibility(View.VISIBLE);
								/*Factores de Conversão*/
								new LoadFactoresConversao().execute();
							}
							else{
								m_loCubicagem.setVisibility(View.GONE);
							}

							m_txtProduto.setText(m_linhadocumento.getProduto().Codigo);
							m_txtDescricaoProduto.setText(m_linhadocumento.getProduto().Descricao);
							m_ctabPesqLocalizacao._setConteudo(m_linhadocumento.getLocalizacao());
							// IVA choices are restricted to rows with CompraVenda 'V' whose
							// IvaPortes and IvaServicos equal the product's Portes and Servico
							// values.
							m_ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='"+m_linhadocumento.getProduto().Portes+"' and IvaServicos='"+m_linhadocumento.getProduto().Servico+"'");
							m_ctabPesqIva._setConteudo(m_linhadocumento.getIvaTab());
							m_ctabPesqUnidades._setConteudo(m_linhadocumento.getUnidade());
							m_evalPreco._setValor(m_linhadocumento.getPrecoAplicado());
							m_evalDesc1._setValor(m_linhadocumento.getDescPer1());
							m_evalDesc2._setValor(m_linhadocumento.getDescPer2());
							m_evalDesc3._setValor(m_linhadocumento.getDescPer3());
							m_txtObsLinha.setText(m_linhadocumento.getObsLinha());
							//factor conversão
							m_evalQuantidadeCub._setValor(m_linhadocumento.getQuantidadeCub());
							m_evalComprimento._setValor(m_linhadocumento.getCubicagem1());
							m_evalLargura._setValor(m_linhadocumento.getCubicagem2());
							m_evalAltura._setValor(m_linhadocumento.getCubicagem3());
							m_evalConversao._setValor(m_linhadocumento.getConversao());
							m_evalPaletes._setValor(m_linhadocumento.getPaletes());
							m_evalPecas._setValor(m_linhadocumento.getPecas());		
							/*Devolucao*/
							if(m_linhadocumento.getChaveDevolucao().trim().length()>0){
								m_txtAnoDev.setText(Funcoes.Mid(m_linhadocumento.getChaveDevolucao(), 0, 4));
								m_txtTipoDev.setText(Funcoes.Mid(m_linhadocumento.getChaveDevolucao(), 12, 3));
								m_txtNumeroDev.setText(Funcoes.Mid(m_linhadocumento.getChaveDevolucao(), 4, 8));
								txtSAFT_Reason.setText(m_linhadocumento.getSAFT_Reason().toString());
								new VerificaBalancoDevolucao().execute();
							}
							EnableControls(true);
							//Ve promoção!
							if(!m_linhadocumento.getPromocao().equals("")){
								if(!m_linhadocumento.getPromocao().equals("D")){
									m_eselPrecos.setEnabled(false);
									m_eselPrecos._setLista("P:Promoção("+m_linhadocumento.getPromocaoDatas()+");"+MainMod.Lista_PrecoStock);
									m_eselPrecos._setChave("P");
								}
								else{
									m_eselPrecos.setEnabled(true);
									m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
									if(!m_linhadocumento.getPVP().equals("")){
										m_eselPrecos._setChave(m_linhadocumento.getPVP());
									}
									m_eselPrecos._RaiseSelClick();
								}
								if(m_modo.equals("N")){
									//Ativa/desativa campos promoção
									m_evalPreco.setEnabled(m_linhadocumento.Promocao_PodeAlterarPreco);
									m_evalDesc1.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
									m_evalDesc2.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
									m_evalDesc3.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
								}
								else{
									if((m_linhadocumento.getPromocao().equals("D"))||(m_linhadocumento.getPromocao().equals("T"))){
										m_evalDesc1.setEnabled(false);
										m_evalDesc2.setEnabled(false);
										m_evalDesc3.setEnabled(false);
									}
									if((m_linhadocumento.getPromocao().equals("P"))||(m_linhadocumento.getPromocao().equals("T"))){
										m_evalPreco.setEnabled(false);
									}
								}

							}
							else
							{
								// No promotion: in new mode, unless the price was marked changed
								// ("D"), the stored PVP is selected (otherwise the "1" set by
								// Limpatudo stays) and raised through _RaiseSelClick.
								m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
								if((!m_linhadocumento.getPVPAplicado().equals("D"))&&(m_modo.equals("N"))){
									if(!m_linhadocumento.getPVP().equals("")){
										m_eselPrecos._setChave(m_linhadocumento.getPVP());
									}
									m_eselPrecos._RaiseSelClick();
								}
							}
							// In edit mode the line's original quantity is added to the shown
							// stock, mirroring the add-back in PodeGravarLancamento.
							if(m_modo.equals("A"))
								m_lblExistenciaTotal.setText(Funcoes.string_FDNum((m_linhadocumento.getProduto().get_ExistenciaTotal()+m_quantinicial_altera), MainMod.config_ParamGeral.CasaDecQuant));
							else
								m_lblExistenciaTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getProduto().get_ExistenciaTotal(), MainMod.config_ParamGeral.CasaDecQuant));

							// New lines start at config QuantDef and get quantity-break discounts
							// for it; edited lines keep their own quantity.
							if(m_modo.equals("N"))
							{
								m_evalQuantidade._setValor(MainMod.config_UtilConfGeral.QuantDef);
								CheckDescProQuant();
							}else{
								m_evalQuantidade._setValor(m_linhadocumento.getQuantNormal());
							}
							//Quantidade a partir do corte do código
							if((m_linhadocumento.Cortes!=null)&&(m_linhadocumento.Cortes.Cortou==true))
							{
								double Quant=0;
								if(m_linhadocumento.Cortes.tipoCorteQ_P.equals("Q"))
								{
									Quant=m_linhadocumento.Cortes.Corte2;
								}
								else if (m_linhadocumento.Cortes.tipoCorteQ_P.equals("P"))
								{
									if(m_linhadocumento.getPrecoAplicado()!=0){
										Quant=m_linhadocumento.Cortes.Corte2/m_linhadocumento.getPrecoAplicado();
									}
								}
								m_evalQuantidade._setValor(Quant);
							}
							//Outras Unidades
							m_ctabPesqOutrasUnidades._setConteudo(m_linhadocumento.getOutUniCod());
							m_evalOutUniQuant._setValor(m_linhadocumento.getOutUniQuant());
							m_evalQuantidade.requestFocus();
							// Pushes the final widget quantity to the line so that the totals
							// listener sees it.
							m_linhadocumento.setQuantNormal(m_evalQuantidade._getValor(), true);

							if(m_linhadocumento.getProduto().Saft_SerialNumber.toUpperCase().equals("NOLANCA"))
							{
								loSerialNumber.setVisibility(View.VISIBLE);
								if(m_modo.equals("A"))
								{
									txtSAFT_SerialNumber.setText(m_linhadocumento.getSAFT_SerialNumber());
								}
							}
							else
							{
								loSerialNumber.setVisibility(View.GONE);
							}


							// Products that use a reference or lot, or any product when
							// VerLocalizaCli is 1, open frmFacturaDlgSelRef to choose the stock
							// slot. Confirming updates the stock label and info text. Cancelling
							// clears the product in new mode, or closes the screen with result 0
							// in edit mode.
							if((m_linhadocumento.getProduto().Referencia.equals("1"))||(m_linhadocumento.getProduto().Lote == 1) || MainMod.config_UtilConfGeral.VerLocalizaCli==1){
								frmFacturaDlgSelRef frm =new frmFacturaDlgSelRef(m_ctx, m_linhadocumento, m_modo,m_documento.getTipoMov().AfectaStk,m_documento.getData());
								frm.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
									@Override
									public void onSelect(boolean selecionou, DocLinha linha, double existTotal) {


										if(selecionou){
											m_lblExistenciaTotal.setText(Funcoes.string_FDNum(existTotal,MainMod.config_ParamGeral.CasaDecQuant));
											if(m_linhadocumento.getProduto().Lote==1){
												tvInfoLoteRef.setText("Lote: "+ m_linhadocumento.getLote()
														+" Fab.: "+Funcoes.string_gData(m_linhadocumento.getDataFabrico())
														+" Val.: "+Funcoes.string_gData(m_linhadocumento.getDataValidade()));
											}
											else {
												if(m_linhadocumento.getProduto().Referencia.equals("1")){
													// Builds one line per non-empty attribute, each
													// prefixed with its configured display name.
													StringBuilder strInfo=new StringBuilder();
													if(m_linhadocumento.getEstacao().trim().length()>0)
													{
														if(strInfo.length()>0) strInfo.append("\n");
														strInfo.append(MainMod.config_ParamGeral.NomeEstacao+" "+m_linhadocumento.getEstacao());
													}
													if(m_linhadocumento.getSexo().trim().length()>0)
													{
														if(strInfo.length()>0) strInfo.append("\n");
														strInfo.append(MainMod.config_ParamGeral.NomeSexo+" "+m_linhadocumento.getSexo());
													}
													if(m_linhadocumento.getReferencia().trim().length()>0) {
														if(strInfo.length()>0) strInfo.append("\n");
														strInfo.append(MainMod.config_ParamGeral.NomeReferencia+" "+m_linhadocumento.getReferencia());
													}
													if(m_linhadocumento.getModelo().trim().length()>0)
													{
														if(strInfo.length()>0) strInfo.append("\n");
														strInfo.append(MainMod.config_ParamGeral.NomeModelo+" "+m_linhadocumento.getModelo());
													}
													if(m_linhadocumento.getCor().trim().length()>0)
													{
														if(strInfo.length()>0) strInfo.append("\n");
														strInfo.append(MainMod.config_ParamGeral.NomeCor+" "+m_linhadocumento.getCor());
													}
													if(m_linhadocumento.getTamanho().trim().length()>0)
													{
														if(strInfo.length()>0) strInfo.append("\n");
														strInfo.append(MainMod.config_ParamGeral.NomeTamanho+" "+m_linhadocumento.getTamanho());
													}
													if(m_linhadocumento.getComprimento().trim().length()>0)
													{
														if(strInfo.length()>0) strInfo.append("\n");
														strInfo.append(MainMod.config_ParamGeral.NomeComprimento+" "+m_linhadocumento.getComprimento());
													}
													tvInfoLoteRef.setText(strInfo.toString());

												}
											}
										}else{
											if(!m_modo.equals("A")){
												m_txtProduto.setText("");
												m_txtProduto.requestFocus();
											}
											else
											{
												setResult(0);
												finish();
											}


										}
									}
								});
								frm.show();
							}
							if(m_modo.equals("A"))m_txtProduto.setEnabled(false);
						}
					}//Fim Verifica Bloqueado		  					
				}else{					
					EnableControls(false);
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção","Não pode movimentar este produto para este cliente!!", "OK").show();
					m_txtProduto.setText("");
					m_txtProduto.requestFocus();
				}
			}else {
				EnableControls(false);
				VibraSounds.Play_Fail(m_ctx);
				Alert al=new Alert(m_ctx);
				al.ShowInfoAlert("Atenção","Produto Inexistente!", "OK").show();
				// Product not found: the alert's return listener clears the code.
				al.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int result,final String retdata,final String pedido,final String tipo) {
						m_txtProduto.setText("");
					}
				});
				m_txtProduto.requestFocus();
			}	
		}catch(Exception ew) {} 	    		 
		super.onPostExecute(result);
	}
}

/**
 * Checks that the return reference has enough invoiced quantity left for this line. Number -2
 * means the document is not in MovCliente, and -1 means its largest line quantity is below this
 * one. Otherwise Value is the invoiced quantity minus the already-returned quantity, and
 * getQuant_dev is the already-returned part. onPostExecute turns this into m_validoudevolucao and
 * the button icon.
 */
private class VerificaBalancoDevolucao extends AsyncTask<Void, Void, Erro>
{
	@Override
	protected void onPreExecute() {
		// Empty fields cancel the task before the progress dialog is shown. A task cancelled here
		// gets onCancelled instead of onPostExecute, so the dialog is neither shown nor dismissed.
		if(m_txtTipoDev.getText().toString().length()==0)
		{
			VibraSounds.Play_Fail(m_ctx);
			Alert al=new Alert(m_ctx);
			m_validoudevolucao=false;
			m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
			al.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o tipo do documento de faturação referente a devolução!", "OK");
			this.cancel(true);
			return;
		}
		boolean diferentevazio_numero=m_txtNumeroDev.getText().toString().length()>0;
		if(!diferentevazio_numero){
			Alert al=new Alert(m_ctx);
			VibraSounds.Play_Fail(m_ctx);
			m_validoudevolucao=false;
			m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
			al.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o número do documento de faturação referente a devolução!", "OK");
			this.cancel(true);
			return;
		};
		if(m_txtAnoDev.getText().toString().length()==0){
			Alert al=new Alert(m_ctx);
			VibraSounds.Play_Fail(m_ctx);
			m_validoudevolucao=false;
			m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
			al.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o ano do documento de faturação referente a devolução!", "OK");
			this.cancel(true);
			return;
		};
		m_dlg_aguarde=ProgressDialog.show(m_ctx, "Aguarde por favor", "Validando devolução!", true);
		super.onPreExecute();
	}
	@Override
	protected Erro doInBackground(Void... params){
		/*
		1 Encontra o documento (movcliente)
		2 Valida quantidades
		*/
		Erro ret=new Erro(0,"");

		//Check para ver se o documento existe
		DB_Empresa abd=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		try {
			abd.open();
			ArrayList<String> al=new ArrayList<String>();
			al.add(m_txtTipoDev.getText().toString().trim());
			al.add(m_txtNumeroDev.getText().toString().trim());
			al.add(m_txtAnoDev.getText().toString().trim());

			Cursor c=abd.Database().rawQuery("Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=? ",Funcoes.stringarray_ArrayList2Array(al));


			if(c!=null)
			{
				// The document is missing locally: -2 is returned at once, and the quantity checks
				// are skipped.
				if(!c.moveToFirst())
				{
					c.close();
					ret.Number=-2;
					return ret;
				}
				c.close();
			}
			double quant=0;
			al=new ArrayList<String>();
			al.add(m_linhadocumento.getProduto().Codigo);
			al.add(m_txtTipoDev.getText().toString().trim());
			al.add(m_txtNumeroDev.getText().toString().trim());
			al.add(m_txtAnoDev.getText().toString().trim());
			al.add(m_documento.getCliente().Codigo);
			// Largest single quantity of this product on that document for this client. If it is
			// below the line quantity, the check fails with -1. With no such row, quant stays 0.
			c=abd.Database().rawQuery("Select QuantNormal from MovProduto Where Codigo=? and Tipo=? and Numero=? "+
					"and Ano=? and Terceiro=? and CliFor='C'  Order by QuantNormal Desc Limit 1",Funcoes.stringarray_ArrayList2Array(al));
			if(c!=null)
			{
				if(c.moveToFirst())
				{
					//QuantidadeFornecida
					quant=FuncoesDB.cd(c, "QuantNormal");
					if(FuncoesDB.cd(c, "QuantNormal")<m_linhadocumento.getQuantNormal())
					{
						c.close();
						ret.Description="O documento de facturação não tem quantidade suficiente para esta devolução!";
						ret.Number=-1;
						return ret;
					}
				}
				c.close();
			}
			//Quantidade já devolvida com esta chave
			double tot=0;
			al=new ArrayList<String>();
			al.add(m_linhadocumento.getProduto().Codigo);
			al.add(m_documento.getCliente().Codigo);
			al.add(m_txtAnoDev.getText().toString().trim()+m_txtNumeroDev.getText().toString().trim()+m_txtTipoDev.getText().toString().trim().toUpperCase());
			// Total already returned under the same key, either by this client or on documents
			// whose header has the fixed contribuinte value. Annulled movements are ignored.
			c=abd.Database().rawQuery("Select Sum(MovProduto.QuantNormal) as Soma from MovProduto  "+
					"Left Outer Join MovCliente on MovCliente.Tipo=MovProduto.Tipo and MovCliente.Numero=MovProduto.Numero and MovCliente.Ano=MovProduto.Ano "+
					"Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo "+
					"Where MovProduto.Codigo=? and ((MovProduto.Terceiro=? and MovProduto.CliFor='C') or MovCliente.Contribuinte='999999990') "+
					" and MovProduto.Estado<>'A' and MovProduto.ChaveDevolucao=? ",Funcoes.stringarray_ArrayList2Array(al));
			if(c!=null)
			{
				if(c.moveToFirst())
				{
					tot=FuncoesDB.cd(c, "Soma");
				}
				c.close();
			}
			// When editing a line saved with this key, the quantity it already returned is taken
			// off, so the line is not counted against itself.
			if(m_modo.equals("A") && m_linhadocumento.getChaveDevolucao().equals(al.get(2)))
				tot=tot-m_quantinicial_altera;

			ret.setQuant_dev(tot);
			// For example, 10 invoiced and 4 already returned give Value 6.
			ret.Value=quant-tot;		
		}
		catch (Exception e) {}
		finally
		{
			if(abd.Database().isOpen()){
				abd.close();
			}
		}
		return ret;
	}
	@Override
	protected void onPostExecute(Erro result){
		m_dlg_aguarde.dismiss();
		// -1 means invalid, and the return fields are cleared.
		if(result.Number==-1)
		{
			Alert al=new Alert(m_ctx);
			VibraSounds.Play_Fail(m_ctx);
			al.ShowInfoAlert("Atenção!", result.Description,"OK");
			m_validoudevolucao=false;
			m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
			m_txtTipoDev.setText("");
			m_txtNumeroDev.setText("");
			m_txtAnoDev.setText("");
		}
		else if(result.Number==-2)
		{
			// A missing document is accepted as valid, which matches DevDocManual letting the user
			// continue with a document that is not in the database.
			m_validoudevolucao=true;
			m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
		}
		else
		{
			// Not enough left. If earlier returns used part of the quantity, the check fails and
			// states how much remains; for example, 10 invoiced, 4 returned and a line of 7 allows
			// at most 6. The fields clear only for new lines. If nothing was returned before, the
			// line is accepted even though Value is lower.
			if(result.Value<m_linhadocumento.getQuantNormal())
			{
				if(result.getQuant_dev()!=0)
				{
					if(result.Value<=0)
					{
						Alert al=new Alert(m_ctx);
						VibraSounds.Play_Fail(m_ctx);
						al.ShowInfoAlert("Atenção!", "Este documento não tem quantidade suiciente para efectuar esta devolução!\nJá foi utilizado em outras devoluções.","OK");
					}
					else
					{
						Alert al=new Alert(m_ctx);
						VibraSounds.Play_Fail(m_ctx);
						al.ShowInfoAlert("Atenção!", "Não tem quantidade suficiente faturada neste documento para efectuar esta devolução!\nNo máximo pode devolver "+result.Value,"OK");
					}
					m_validoudevolucao=false;
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
					if(m_modo.equals("N"))
					{
						m_txtTipoDev.setText("");
						m_txtNumeroDev.setText("");
						m_txtAnoDev.setText("");
					}
				}
				else
				{
					m_validoudevolucao=true;
					m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);		
				}
			}
			else
			{
				m_validoudevolucao=true;
				m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
			}
		}
		super.onPostExecute(result);
	}
}

/*Conversao*/

private void GuardaConversoes()
{
	// Stores the chosen measure code in settings for the next new line, and inserts or updates its
	// TabMedidas row with the factor text normalised ("0,5" becomes "0.5", spaces removed).
	// LoadFactoresConversao reads those rows back as combo keys. Errors are ignored.
	String nome=m_evalConversao.getText().toString().replace(",", ".").replace(" ","");
	String medida=m_cmbConversao._getText();
	// The settings key is prefixed with the SQL database name, so each database keeps its own last
	// measure.
	SaveSettings.setStringSetting(m_ctx,MainMod.WS_Service_SQLDataBase+"ConvFactor" , medida);
	DB_Empresa abd=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	try
	{
		abd.open();
		ArrayList<String> al=new ArrayList<String>();
		al.add(medida);
		boolean existe=false;
		Cursor ccur=abd.Database().rawQuery("Select * from TabMedidas Where Codigo=?", 
				Funcoes.stringarray_ArrayList2Array(al));
		if(ccur!=null)
		{
			existe=ccur.moveToFirst();
			ccur.close();
		}		
		if(existe)
		{
			ContentValues editar=new ContentValues();
			editar.put("Medida", nome);	
			abd.Database().update("TabMedidas",editar, "Codigo=?",new String[]{medida});
		}
		else
		{
			ContentValues novo=new ContentValues();
			novo.put("Codigo", medida);	
			novo.put("Medida",nome);	
			abd.Database().insertOrThrow("TabMedidas","",novo);
		}
	}
	catch(Exception e)
	{
	}
	finally
	{
		if(abd.Database().isOpen())
		{
			abd.close();
		}
	}	
}


/**
 * Handler of USB events
 */
private static class MyHandler extends Handler {
	/**
	 * Weak reference, so queued messages do not keep a finished activity alive. A cleared
	 * reference causes an exception that the catch below swallows.
	 */
	private final WeakReference<frmFacturaCli1_Ins> mActivity;

	public MyHandler(frmFacturaCli1_Ins activity) {
		mActivity = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// what 0 carries the raw bytes read from the port; 1 and 2 only show toasts for CTS
			// and DSR changes.
			switch (msg.what) {
				case 0: // dados da porta série
					mActivity.get().DataReceived(msg.obj);
					break;
				case 1: // CTS
					Toast.makeText(mActivity.get(), "CTS_CHANGE", Toast.LENGTH_LONG).show();
					break;
				case 2: // DSR
					Toast.makeText(mActivity.get(), "DSR_CHANGE", Toast.LENGTH_LONG).show();
					break;
			}
		} catch (Exception ignored) {}
	}
}

/**
 * Registers for the service broadcasts and starts and binds UsbService only when UsaScannerCom is
 * 1; onPause undoes both.
 */
@Override
public void onResume() {
	super.onResume();

	if(MainMod.UsaScannerCom==1){
		setFilters();  // Start listening notifications from UsbService
		startService(UsbService.class, usbConnection, null); // Start UsbService(if it was not started before) and Bind it
	}
}

/**
 * Starts the service only while UsbService reports that it is not yet connected, copying string
 * extras (Bundle.getString gives null for non-string values). Binding happens on every call, with
 * BIND_AUTO_CREATE.
 */
private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
	if(MainMod.UsaScannerCom==1){
		if (!UsbService.SERVICE_CONNECTED) {
			Intent startService = new Intent(this, service);
			if (extras != null && !extras.isEmpty()) {
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					String extra = extras.getString(key);
					startService.putExtra(key, extra);
				}
			}
			startService(startService);
		}
		Intent bindingIntent = new Intent(this, service);
		bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
}

private void setFilters() {
	if(MainMod.UsaScannerCom==1){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
		filter.addAction("com.felhr.usbservice.NO_USB");
		filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
		filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");

		try {
			// From TIRAMISU on, a receiver registered at runtime must say whether it is exported;
			// older versions use the two-argument call. Failures are only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mUsbReceiver, filter, RECEIVER_EXPORTED);
			} else {
				registerReceiver(mUsbReceiver, filter);
			}
		}catch (Exception ex){
			Log.e("Register Receiver",ex.getMessage(),ex);
		}
	}
}

//Filtra os caracteres lidos: os válidos são mantidos e cada sequência de inválidos passa a separador "<|>"
public StringBuilder Retalha(byte[] bytes){
	// Characters kept as they are; any other character counts as invalid.
	char[] mask ="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\\|!\"#£$§%&/{([)]=}?'«»+*¨`´ºª~^<>;,:._-€\n\r".toCharArray();
	StringBuilder bux=new StringBuilder();
	String chrAnt="";
	try{
		int x=bytes.length;
		// Example: bytes A, B, two unlisted bytes and then C give "AB<|>C", and the prefix step
		// below turns it into "<|>AB<|>C". chrAnt remembers that the previous byte was already
		// turned into a separator.
		for(int i = 0; i < x; i++){
			char ch = (char)bytes[i];
			if(String.valueOf(mask).contains(""+ch)){
				bux.append(ch);
				chrAnt="";
			}else{
				if(!chrAnt.equals("<|>"))
					bux.append("<|>");
				chrAnt="<|>";
			}

		}
	}catch(Exception ex){}

	// The result always starts with exactly one leading separator, added only if it is not already
	// there.
	if(!bux.toString().startsWith("<|>")) bux.insert(0,"<|>");

	return bux;
}

/**
 * Turns reader bytes into a product code. CTabacoLeituras parses the filtered text, and its m_ean
 * wins when non-empty; otherwise the text with separators removed is used. A non-empty code
 * triggers the Ver Produto lookup. An object that is not a byte[] fails the cast and shows "Input
 * inválido".
 */
public void DataReceived(Object obj) {

	try {
		StringBuilder rt=Retalha((byte[])obj);

		try{
			CTabacoLeituras leitura=new CTabacoLeituras(m_ctx, rt.toString());

			if(leitura.m_ean.trim().length()>0)m_txtProduto.setText(leitura.m_ean);
			else m_txtProduto.setText(rt.toString().replace("<|>", ""));

			if(m_txtProduto.getText().toString().length()>0)
				m_butVerProduto.performClick();

		}catch (Exception ex){Toast.makeText(m_ctx, ex.getMessage() ,Toast.LENGTH_LONG).show();}

	}catch (Exception ex){Toast.makeText(m_ctx , "Input inválido" ,Toast.LENGTH_LONG).show();}

}	


/*
 * Notifications from UsbService will be received here.
 */

private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	// Shows a toast for each service status action; none of them changes the form.
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		switch (action) {
			case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
				Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();
				break;
			case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
				Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show();
				break;
			case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
				Toast.makeText(context, "No USB connected", Toast.LENGTH_SHORT).show();
				break;
			case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
				Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
				break;
			case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
				Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
				break;
		}
	}
};

//Recebe os dados do leitor série e constrói a string
private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback()
{
	// Reads from the serial port arrive here and are passed to DataReceived; exceptions are
	// dropped.
	@Override
	public void onReceivedData(byte[] data) {
		try {
			DataReceived(data);
		} catch (Exception e) {
		}
	}
};

}
