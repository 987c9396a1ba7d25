/*
 * Edits one document line (DocLinha) in a full-screen dialog. Its values are copied into widgets
 * and written back to that same object only when OK passes its checks. InitDialog builds and wires
 * every widget before show. The show listener then snapshots quantity, location and attributes,
 * and Cancel or the back key put that snapshot back. The returns section is checked by
 * VerificaBalancoDevolucao, whose result in m_validoudevolucao gates OK. For cubicage products
 * CalculaCubicagens turns the dimension fields into the quantity, and OK stores the chosen
 * conversion factor in TabMedidas in the background before the close listener is told.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Used by creating it with the line and the document context, optionally registering a close
 * listener, then calling show(); all setup happens in the constructor.
 */
public class frmFacturaTouch_DlgEditPro extends Dialog {

	/**
	 * OKPremido is true from the OK path and false from Cancel or the back key; linha is the same
	 * object passed to the constructor, so edits arrive already applied to it.
	 */
	public interface onCloseDlgEditProListener {
		void onCloseDlgEditPro(boolean OKPremido, DocLinha linha);
	}
	/**
	 * Null-checked before every call, so a dialog without a listener still closes normally and
	 * simply reports nothing.
	 */
	private onCloseDlgEditProListener mCloseDlg = null;


	private Context mctx;
	private DocLinha mLinha;
	private String mTipo;
	/**
	 * Compared with "S+" to switch on the stock check in OK, and with "S-" (together with
	 * mTipoAfCli not being "NA") to show the returns section.
	 */
	private String mTipoAfStk;
	private String mTipoAfCli;
	/**
	 * Only the values "A" and "N" are tested. "A" adds the line's own quantity back in the stock
	 * check and subtracts it from the returned total. "N" preselects the last saved conversion
	 * factor and clears the return fields after a failed check.
	 */
	private String mModo;
	/**
	 * Client code bound as Terceiro or MovCliente.Codigo in the returns search and balance
	 * queries; the discount table, VAT count and quantity-discount loading use mLinha.getCliente()
	 * instead.
	 */
	private String mCliente;
	
	private ScrollView scrParent;
	private TextView tvCodPro;
	private EditText txtDescPro;
	private LinearLayout loQuant;
	private EMaisMenos evalQuant;
	private LinearLayout loPreco;
	private EValor evalPreco;
	private Esel eselPreco;
	private LinearLayout loDescontos;
	private EValor evalDesc1;
	private EValor evalDesc2;
	private EValor evalDesc3;
	private LinearLayout loIva;
	private CTabPesqIva pesqIva;
	private LinearLayout loUnidade;
	private CTabPesqDefault pesqUnidade;
	private EButton butCancelar;
	private EButton butOk;
	private LinearLayout loObsLinha;
	private EditText txtObsLinha;
	private LinearLayout loFitoFarm;
	private EditText txtFitoFarmaceutico_Aplicador;
	private Edata edatDataDisponibilizacao;

	/**
	 * Built in InitDialog as a copy of the window attributes with full width and height, and
	 * applied in the show listener.
	 */
	private WindowManager.LayoutParams mLayPars;
	/**
	 * Set only when boolean_IsBigDisplay is true, which also selects the
	 * frmfacturatouch_dlgeditpro_tab layout; it picks the _64 or _32 drawables for the return
	 * status icon and the search list's text and row sizes.
	 */
	private boolean mBigDisplay = false;
    private Dialog m_dialogDevMan;
    private Dialog m_dialogPesqDev;
    private LinearLayout m_loDevolucoes;
    private EditText m_txtTipoDev;
    private EditText m_txtNumeroDev;
    private EditText m_txtAnoDev;
    private ImageButton m_butPesqDev;
    private ImageButton m_butValidDevolucao;
    /**
     * True only after VerificaBalancoDevolucao accepted the current document and quantity; any
     * quantity change clears it, and OK refuses to close while the returns section is visible and
     * this is false.
     */
    private boolean m_validoudevolucao=false;
    private ETextBox txtSAFT_SerialNumber;
    private ETextBox txtSAFT_Reason;
    private LinearLayout loSerialNumber;
    /**
     * One-shot flags for the SAF-T prompts: the first OK with an empty reason or serial shows an
     * alert and sets the flag, so pressing Continuar re-runs OK without asking again. They are
     * never reset, so a later OK in the same dialog does not ask either.
     */
    private boolean m_JaPerguntouReason=false;
    private boolean m_JaPerguntouSerial=false;
    /**
     * Shown by VerificaBalancoDevolucao.onPreExecute only when all three return fields are filled,
     * and dismissed in its onPostExecute; the cancelled path never shows it.
     */
    private ProgressDialog m_dlg_aguarde;
    
    /**
     * Snapshot fields filled in the show listener and written back by the Cancel handler. They
     * hold the line's state before frmFacturaDlgSelRef or OK can change it, and the OK stock check
     * compares the current attributes against them.
     */
    private double mQuantIni = 0;
    private String mLocIni = "";
    private String mLoteIni = "";
    private String mEstacaoIni = "";
    private String mSexoIni = "";
    private String mReferenciaIni = "";
    private String mModeloIni = "";
    private String mCorIni = "";
    private String mTamanhoIni = "";
    private String mComprimentoIni = "";
    private String mForneceIni = "";

    
    // Cubicagem
    private LinearLayout m_loCubicagem;
    private EValor m_evalQuantidadeCub;
    private EValor m_evalComprimento;
    private EValor m_evalLargura;
    private EValor m_evalAltura;
    private ECombo m_cmbConversao;
    private EValor m_evalConversao;
    private EValor m_evalPaletes;
    private EValor m_evalTotalPaletes;
    private EValor m_evalTotalAreasVolumes;
    private EValor m_evalPecas;

	// Outras unidades
    private LinearLayout m_loOutUnidades;
    private CTabPesqDefault m_ctabPesqOutrasUnidades;
    private EMaisMenos m_evalOutUniQuant;
    

    /**
     * Stores the context and line, then runs InitDialog at once so every widget field is assigned
     * before the show listener below reads them.
     */
    public frmFacturaTouch_DlgEditPro(Context ctx,DocLinha linha,String Tipo,String TipoAfStk,String Modo, String Cliente, String TipoAfCli)
    {
        super(ctx);
        mctx = ctx;
        mLinha = linha;
        mTipo = Tipo;
        mTipoAfStk = TipoAfStk;
        mTipoAfCli = TipoAfCli;

        mModo = Modo;
        mCliente = Cliente;
		InitDialog();

		// Quando o dlg tiver sido desenhado!
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlgInterface)
			{
				// The window is only showing at this point, so the full-screen parameters prepared
				// in InitDialog are applied here rather than there.
				getWindow().setAttributes(mLayPars);

				txtObsLinha.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				Funcoes.void_FechaTeclado(mctx, txtObsLinha );

				// Focus goes to the quantity, then SetScrollTo0 scrolls the form down and back to
				// the top.
				evalQuant.requestFocus();
				new SetScrollTo0().execute();


				// Guarda o valor da quantidade no inicio da vizualizacao
				mQuantIni = mLinha.getQuantNormal();

				// Guarda o valor da localizacao no inicio da vizualizacao
				mLocIni = mLinha.getLocalizacao();

                // Guarda os atributos no inicio da vizualizacao
                mLoteIni = mLinha.getLote();
                mEstacaoIni = mLinha.getEstacao();
                mSexoIni = mLinha.getSexo();
                mReferenciaIni = mLinha.getReferencia();
                mModeloIni = mLinha.getModelo();
                mCorIni = mLinha.getCor();
                mTamanhoIni = mLinha.getTamanho();
                mComprimentoIni = mLinha.getComprimento();
                mForneceIni = mLinha.getFornece();



				// Dialogo das Referencias
				if (mLinha.getProduto().checkDialogoReferencias()) {
					// The snapshot above is taken before frmFacturaDlgSelRef receives mLinha. If
					// that dialog reports not ok, the Cancel click puts back whatever it may have
					// changed, and the edit dialog closes with false.
					frmFacturaDlgSelRef dlgSelRef = new frmFacturaDlgSelRef(mctx, mLinha, mModo, mTipoAfStk, Funcoes.string_getCurrentDateAMD());
					dlgSelRef.SetOnSelectListener( new frmFacturaDlgSelRef.onSelectListener() {
						@Override
						public void onSelect(boolean ok, DocLinha linha, double quant) {
							if( !ok ) {
								butCancelar.performClick();
							}
						}
					});
					dlgSelRef.show();

				}

				//Carrega os Descontos Promocionais por quantidade
				if(mLinha.getProduto().m_DescProQuant.size() == 0)
					new LoadDescQuant().execute();

				// Tabela de descontos: pode bloquear os descontos e/ou o preço
				VerTabDescontos verTabDescontos =
						new VerTabDescontos(mctx,MainMod.DB_EmpresaName,
								mLinha.getCliente(), mLinha.getProduto(), MainMod.config_ExportVendedores.Armazem,
								Funcoes.string_getCurrentDateAMD(), mTipo, Funcoes.string_getCurrentTime().substring(0,4));
				
				// PrecoValor "T" locks the three discounts and the price, "D" only the discounts,
				// and "P" only the price and its selector; other values keep the enabling set in
				// InitDialog. This runs after InitDialog and only calls setEnabled(false), so it
				// can narrow those permissions but never widen them.
				if(verTabDescontos.PrecoValor.equals("T") || verTabDescontos.PrecoValor.equals("D")) {
					evalDesc1.setEnabled(false);
					evalDesc2.setEnabled(false);
					evalDesc3.setEnabled(false);
				}
				if(verTabDescontos.PrecoValor.equals("T") || verTabDescontos.PrecoValor.equals("P")) {
					evalPreco.setEnabled(false);
					eselPreco.setEnabled(false);
				}
			}


			// Loads the product's quantity-based promotional discounts for the line's client off
			// the main thread. It is started only when m_DescProQuant is empty, so a product that
			// already has them is not reloaded.
			private class LoadDescQuant extends AsyncTask<Void, Void, Void> {

				ProgressDialog diagAguarde;

				@Override
				protected void onPreExecute() {

					super.onPreExecute();
					// Indeterminate and not cancelable, so the user waits until doInBackground
					// finishes and onPostExecute dismisses it.
					diagAguarde = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando dados adicionais", true, false);
				}

				@Override
				protected Void doInBackground(Void... voids) {

					mLinha.getProduto().LoadDescProQuant( mctx, mLinha.getCliente().Codigo);

					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					diagAguarde.dismiss();
				}
			}

		});
    }

    /**
     * Should be called before show(); the listener is read only when OK or Cancel completes.
     */
    public void setOnCloseDlgEditProListener(onCloseDlgEditProListener CloseDlg)
    {
    	mCloseDlg = CloseDlg;
    }


	/**
	 * Chooses the layout, finds and configures every widget, wires all handlers and copies the
	 * line's values in. Permissions from MainMod.config_UtilConfGeral are applied here, and the
	 * show listener may later disable price or discounts further. The returns, cubicage,
	 * other-units, phytopharmaceutical and serial-number sections are shown or hidden according to
	 * the product and document settings.
	 */
	private void InitDialog()
	{
		// Carrega Interface
        if( Funcoes.boolean_IsBigDisplay() )
        {
        	mBigDisplay=true;
        	setContentView(R.layout.frmfacturatouch_dlgeditpro_tab);
        }
        else
        {
        	setContentView(R.layout.frmfacturatouch_dlgeditpro);
        }

		boolean ProdDiverso;
        // A product counts as diverse when CheckProdutoDiversos returns "S". That lets its
        // description be edited and its price be changed even when the price setting forbids it.
        ProdDiverso = (FuncoesWEuroGest.CheckProdutoDiversos(mLinha.getProduto().Codigo)).equals("S");
        
        // Valida se os campos podem ser alterados ou nao
        // Proveniente das configurações da aplicação; nos produtos diversos o preço pode sempre ser alterado
        boolean PodeAlterarPreco = (Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaPreco) || ProdDiverso);

		// Each remaining flag comes straight from its integer setting via boolean_IntToBool and is
		// applied to both the container and the input further down.
		boolean PodeAlterarQuantidade = Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaQuant);
		boolean PodeAlterarObsLin = Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin);
		boolean PodeAlterarTabIva = Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaIva);
		boolean PodeAlterarUnidades = Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaUniVenda);
		boolean PodeAlterarDesc1 = Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaDesc1);
		boolean PodeAlterarDesc2 = Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaDesc2);
		boolean PodeAlterarDesc3 = Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaDesc3);

        // Kept for SetScrollTo0, which scrolls it down and back up when the dialog appears.
        scrParent = (ScrollView)findViewById(R.id.scrParent);
		
		// Define operacionalidade do ecra
		tvCodPro = (TextView)findViewById(R.id.tvCodPro);
		txtDescPro = (EditText)findViewById(R.id.txtDescPro);
		
		// Só nos produtos diversos se pode alterar a descrição
        if( ProdDiverso )
        {
        	txtDescPro.setEnabled(true);
        }
        else
        {
        	txtDescPro.setEnabled(false);
            // Also made non-focusable, so the disabled description cannot take focus or bring up
            // the keyboard.
            txtDescPro.setFocusable(false);
        }
        
        // Onclick para o botao cancelar
		butCancelar = (EButton)findViewById(R.id.butCancelar);
		// Cancel restores the snapshot, reports false and closes. Only the snapshotted values need
		// restoring, because every other field is written to mLinha only by the OK handler.
		butCancelar.setOnClickListener( new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Volta a introduzir o valor inicial da quantidade
				mLinha.setQuantNormal(mQuantIni, false);

				// Volta a introduzir o valor inicial da localizacao
				mLinha.setLocalizacao(mLocIni);

                // Restaura os atributos iniciais
                mLinha.setLote(mLoteIni);
                mLinha.setEstacao(mEstacaoIni);
                mLinha.setSexo(mSexoIni);
                mLinha.setReferencia(mReferenciaIni);
                mLinha.setModelo(mModeloIni);
                mLinha.setCor(mCorIni);
                mLinha.setTamanho(mTamanhoIni);
                mLinha.setComprimento(mComprimentoIni);
                mLinha.setFornece(mForneceIni);



				if( mCloseDlg!=null ) {
					mCloseDlg.onCloseDlgEditPro(false,mLinha);
				}

				dismiss();
			}
		});
		// The back key cancels like the Cancelar button, so the snapshot is restored.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				butCancelar.performClick();
			}
		});
		
		// Onclick para o botao ok
		butOk = (EButton)findViewById(R.id.butOk);
		// OK runs a fixed chain of checks; a failing check shows a Toast or Alert and returns,
		// leaving the dialog open. When every check passes, the widget values are copied into
		// mLinha and the dialog closes, either directly or after SaveConversoes. The SAF-T prompts
		// re-enter this handler through performClick, so all earlier checks run again on
		// Continuar.
		butOk.setOnClickListener( new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validar quantidades
				if( evalQuant._getValor()<=0 )
				{
					// Quantity must be strictly positive. Each discount that follows must lie in
					// 0..100 inclusive, so 100 passes and 100.01 fails. The price may be zero but
					// not negative.
					Toast.makeText(mctx, "A quantidade não pode ser menor ou igual que zero!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Validar DESCONTOS?
				if( evalDesc1._getValor()<0 )
				{
					Toast.makeText(mctx, "O Desconto 1 não pode ser menor que zero!", Toast.LENGTH_SHORT).show();
					return;
					
				}
				if( evalDesc1._getValor()>100 )
				{
					Toast.makeText(mctx, "O Desconto 1 não pode ser superior a 100%", Toast.LENGTH_SHORT).show();
					return;
				}				
				
				if( evalDesc2._getValor()<0 )
				{
					Toast.makeText(mctx, "O Desconto 2 não pode ser menor que zero!", Toast.LENGTH_SHORT).show();
					return;
					
				}
				if( evalDesc2._getValor()>100 )
				{
					Toast.makeText(mctx, "O Desconto 2 não pode ser superior a 100%", Toast.LENGTH_SHORT).show();
					return;
				}				
	
				
				if( evalDesc3._getValor()<0 )
				{
					Toast.makeText(mctx, "O Desconto 3 não pode ser menor que zero!", Toast.LENGTH_SHORT).show();
					return;
					
				}
				if( evalDesc3._getValor()>100 )
				{
					Toast.makeText(mctx, "O Desconto 3 não pode ser superior a 100%", Toast.LENGTH_SHORT).show();
					return;
				}				
				
				// Validar preco
				if( evalPreco._getValor()<0 )
				{
					Toast.makeText(mctx, "Não pode lançar com preços negativos!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Valida as quantidades da existencia?
				if( (mLinha.getProduto().CtrlExistencia).equals("1") && mTipoAfStk.equals("S+") )
				{
					// Reached only when the product has CtrlExistencia "1" and mTipoAfStk is "S+".
					// Products with reference attributes are checked against stock for the exact
					// location and attribute set currently on the line; others use the total
					// stock.
					double SaldoDisponivel;
					// Se o documento tem controlo de atributos, tem que ir verificar a existencia no local definido
					if( mLinha.getProduto().checkDialogoReferencias() ) {
						SaldoDisponivel = mLinha.getProduto().get_Existencia( mLinha.getLocalizacao(), mLinha.getLote(), mLinha.getEstacao(), mLinha.getSexo(),
																			  mLinha.getReferencia(), mLinha.getModelo(), mLinha.getCor(),
																			  mLinha.getTamanho(), mLinha.getComprimento(), mLinha.getFornece() );

					}
					else {
						// Senao tem controlo de atributos, vê a existencia sem localizacao e lote
						SaldoDisponivel = mLinha.getProduto().get_ExistenciaTotal();

					}

					// In mode "A" the quantity still stored on the line, which is only overwritten
					// further down, is added to the available stock. For attribute products this
					// happens only if location and every attribute match the snapshot, so after
					// switching to another lot that lot's stock must cover the full quantity.
					if( mModo.equals("A") )
					{
						if( mLinha.getProduto().checkDialogoReferencias() ) {

                            // Se os atributos nao foram alterados, soma a quantidade ja lancada na linha
                            if( mLocIni.equals(mLinha.getLocalizacao()) && mLoteIni.equals(mLinha.getLote()) && mEstacaoIni.equals(mLinha.getEstacao())
                                    && mSexoIni.equals(mLinha.getSexo()) && mReferenciaIni.equals(mLinha.getReferencia()) && mModeloIni.equals(mLinha.getModelo())
                                    && mCorIni.equals(mLinha.getCor()) && mTamanhoIni.equals(mLinha.getTamanho()) && mComprimentoIni.equals(mLinha.getComprimento())
                                    && mForneceIni.equals(mLinha.getFornece()))
                            {
                                SaldoDisponivel += mLinha.getQuantNormal();
                            }
                        }

						else {
							// Sem controlo de atributos
							SaldoDisponivel += mLinha.getQuantNormal();
						}
					}
				
					// Example: 5 in stock and 3 on the line in mode "A" with unchanged attributes
					// gives 8, so a new quantity of 8 passes and 8.5 fails.
					if( SaldoDisponivel<evalQuant._getValor() )
					{
						Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
						return;
					}	
				}
				
				//Verifica se os descontos estão limitados na configuração
				if(MainMod.config_UtilConfGeral.LimitaDescontos==1)
				{
					// With LimitaDescontos set to 1, each discount is also capped by LimitDesc1,
					// LimitDesc2 or LimitDesc3; a value equal to the cap passes. The cap is shown
					// with two decimals in the message.
					if( evalDesc1._getValor()>MainMod.config_UtilConfGeral.LimitDesc1 )
					{
						Toast.makeText(mctx, "O desconto 1 não pode ser superior a " + Funcoes.string_FDNum(MainMod.config_UtilConfGeral.LimitDesc1,2) + "%!", Toast.LENGTH_SHORT).show();
						return;
					}				

					if( evalDesc2._getValor()>MainMod.config_UtilConfGeral.LimitDesc2 )
					{
						Toast.makeText(mctx, "O desconto 2 não pode ser superior a " + Funcoes.string_FDNum(MainMod.config_UtilConfGeral.LimitDesc2,2) + "%!", Toast.LENGTH_SHORT).show();
						return;
					}				

					if( evalDesc3._getValor()>MainMod.config_UtilConfGeral.LimitDesc3 )
					{
						Toast.makeText(mctx, "O desconto 3 não pode ser superior a " + Funcoes.string_FDNum(MainMod.config_UtilConfGeral.LimitDesc3,2) + "%!", Toast.LENGTH_SHORT).show();
						return;
					}		
				}
				
				// Valida tabela iva
				if( "".equals(pesqIva._getConteudo().Codigo) )
				{
					// The VAT table and sale unit lookups must both have a non-empty Codigo; focus
					// moves to the lookup that failed.
					Toast.makeText(mctx, "A Tabela de IVA não pode ser vazia!", Toast.LENGTH_SHORT).show();
					pesqIva.requestFocus();
					return;
				}
				
				// Validar unidade venda
				if( "".equals(pesqUnidade._getConteudo().Codigo) )
				{
					Toast.makeText(mctx, "A Unidade de Venda não pode ser vazia!", Toast.LENGTH_SHORT).show();
					pesqUnidade.requestFocus();
					return;
				}


				// Nao pode ultrapassar o numero máximo de IVAs diferentes por tipo de documento.
				if( !FuncoesWEuroGest.Check6Ivas(mctx, mTipo, mLinha.getCliente().Codigo, pesqIva._getConteudo().Codigo, "F") )
				{
					// Check6Ivas receives the document type, the line's client, the chosen VAT
					// code and "F"; a false result blocks OK and sends focus back to the VAT
					// lookup.
					Toast.makeText(mctx, "Com a tabela do IVA selecionada seria ultrapassado o número máximo de taxas do IVA permitidas no Documento!\nAltere a Taxa de IVA para poder continuar", Toast.LENGTH_SHORT).show();
					pesqIva.requestFocus();
					return;
				}


				// For products with FitoFarmaceutico 1 the applicator number is mandatory; because
				// of the trim, text made only of spaces counts as empty.
				if(mLinha.getProduto().FitoFarmaceutico==1 && txtFitoFarmaceutico_Aplicador.getText().toString().trim().length()==0  )
				{
					Toast.makeText(mctx, "Não pode continuar sem indicar o número do Aplicador!", Toast.LENGTH_SHORT).show();
					txtFitoFarmaceutico_Aplicador.requestFocus();
					return;
				}

				//Se os documentos afectam clientes que o produto lance obrigatoriamente o chaveDevolução
		        if(m_loDevolucoes.getVisibility()==View.VISIBLE)
		        {

					// The returns section is visible only for "S-" documents that affect clients,
					// as set in InitDialog. There OK needs a successful VerificaBalancoDevolucao
					// since the last quantity change.
					if(!m_validoudevolucao)
					{
						Toast.makeText(mctx, "Não validou a quantidade da devolução!", Toast.LENGTH_SHORT).show();
						return;
					}

					// The return key is year, then number, then uppercased type, all trimmed.
					// InitDialog slices an existing key back at offsets 0, 4 and 12, and
					// VerificaBalancoDevolucao builds the same string to find earlier returns.
					mLinha.setChaveDevolucao(m_txtAnoDev.getText().toString().trim()+m_txtNumeroDev.getText().toString().trim()+m_txtTipoDev.getText().toString().trim().toUpperCase());

		        	mLinha.setSAFT_Reason(txtSAFT_Reason.getText().toString());
		        	// The reason is stored before the prompt. If it is blank the first time, a
		        	// two-button alert asks once: button 1 (Continuar) clicks OK again and, with
		        	// the flag now set, passes this point; the other button focuses the reason
		        	// field.
		        	if(txtSAFT_Reason.getText().toString().trim().length()==0 && !m_JaPerguntouReason)
		        	{
		        		m_JaPerguntouReason = true;
		        		Alert MyAlerta = new Alert(mctx); 
		        		MyAlerta.setOnRetAlertListener( new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context ctx,int buttonPress, String tag, String response, String reponseTag) {
								if(buttonPress==1) //Continuar
									butOk.performClick();
								else
								{
									txtSAFT_Reason.requestFocus();
								}
							}
						});
		        		MyAlerta.Show2ButtonAlert("Não indicou o Motivo da devolução", "Este campo é referenciado no ficheiro SAF-T!", "Continuar", "Voltar");
		        		return;
		        	}

		        }				

		        // Outras unidades
		        if(m_loOutUnidades.getVisibility()==View.VISIBLE)
		        {
					// Visible only when the product has OutUnidades "1"; then a unit code and a
					// non-zero quantity are required before they are copied to the line.
					if(m_ctabPesqOutrasUnidades._getConteudo().Codigo.trim().length()==0)
					{
						Toast.makeText(mctx, "Tem que indicar a outra unidade!", Toast.LENGTH_SHORT).show();
						return;
					}

					if(m_evalOutUniQuant._getValor()==0)
					{
						Toast.makeText(mctx, "A quantidade em outras unidades tem que ser diferente de zero!", Toast.LENGTH_SHORT).show();
						return;						
					}

					mLinha.setOutUniCod(m_ctabPesqOutrasUnidades._getConteudo().Codigo);
					mLinha.setOutUniQuant(m_evalOutUniQuant._getValor());
				}

		       
		        // Valida o Saft SerialNumber
		        if(mLinha.getProduto().Saft_SerialNumber.toUpperCase().equals("NOLANCA"))
		        {
		        	
		        	// Saft_SerialNumber "NOLANCA" (any case) means the serial is typed here; a
		        	// blank serial is questioned once with the same Continuar/Voltar pattern as
		        	// the reason above.
		        	if(txtSAFT_SerialNumber.getText().toString().trim().length()==0 && !m_JaPerguntouSerial)
		        	{
		        		m_JaPerguntouSerial = true;
		        		Alert MyAlerta = new Alert(mctx); 
		        		MyAlerta.setOnRetAlertListener( new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context ctx,int buttonPress, String tag, String response, String reponseTag) {
								if(buttonPress==1) //Continuar
									butOk.performClick();
								else
								{
									txtSAFT_SerialNumber.requestFocus();
								}
							}
						});
		        		MyAlerta.Show2ButtonAlert("Não indicou o Número de série", "Este campo é referenciado no ficheiro SAF-T!", "Continuar", "Voltar");				        		
		        		return;
		        	}
		        	mLinha.setSAFT_SerialNumber(txtSAFT_SerialNumber.getText().toString());
				}
		        else
		        {
					// Otherwise the serial is derived: "FIXO" copies the product's
					// Saft_SerialNumberT, and "REFERENCIA", "MODELO", "COR" or "LOTE" copy that
					// attribute from the line. Any other value leaves the line's serial number as
					// it was.
					String SeriailNumberToGo = mLinha.getProduto().Saft_SerialNumber.toUpperCase();
					//Read the the value form mLinha.getProduto().Saft_SerialNumberT
					if(SeriailNumberToGo.equals("FIXO"))
		        	{
		        		mLinha.setSAFT_SerialNumber(mLinha.getProduto().Saft_SerialNumberT);
		        	}
					else if(SeriailNumberToGo.equals("REFERENCIA")){
						mLinha.setSAFT_SerialNumber(mLinha.getReferencia());
					}
					else if(SeriailNumberToGo.equals("MODELO")){
						mLinha.setSAFT_SerialNumber(mLinha.getModelo());
					}
					else if(SeriailNumberToGo.equals("COR")){
						mLinha.setSAFT_SerialNumber(mLinha.getCor());
					}
					else if(SeriailNumberToGo.equals("LOTE")){
						mLinha.setSAFT_SerialNumber(mLinha.getLote());
					}
				}

				// Tax configuration is loaded onto the line before quantity, discounts, VAT and
				// price are set.
				mLinha.loadConfigImpostos(mctx);
				
				mLinha.setQuantNormal(evalQuant._getValor(),false);				
				mLinha.setDescPer1(evalDesc1._getValor(),false);				
				mLinha.setDescPer2(evalDesc2._getValor(),false);				
				mLinha.setDescPer3(evalDesc3._getValor(),false);				
				mLinha.setIvaTab(pesqIva._getConteudo(),false);				
				mLinha.setUnidade(pesqUnidade._getConteudo().Codigo);				
				mLinha.setDataDisposicao(edatDataDisponibilizacao._getDataAMD());	
				mLinha.setFitoFarmaceutico_Aplicador(txtFitoFarmaceutico_Aplicador.getText().toString());
				mLinha.setObsLinha(txtObsLinha.getText().toString());
				
				// The price is set last and is the only setter in this block passed true.
				mLinha.setPrecoAplicado(evalPreco._getValor(),true);				

				// Cubicagens
				if(m_loCubicagem.getVisibility()==View.VISIBLE)
				{
					// Dimension fields are copied only when the cubicage section is visible; other
					// products keep whatever the line held.
					mLinha.setQuantidadeCub(m_evalQuantidadeCub._getValor());
					mLinha.setCubicagem1(m_evalComprimento._getValor());
					mLinha.setCubicagem2(m_evalLargura._getValor());
					mLinha.setCubicagem3(m_evalAltura._getValor());
					mLinha.setConversao(m_evalConversao._getValor());
					mLinha.setPaletes(m_evalPaletes._getValor());
					mLinha.setPecas(m_evalPecas._getValor());
				}
				
				if(m_loOutUnidades.getVisibility()==View.VISIBLE)
				{
					mLinha.setOutUniCod(m_ctabPesqOutrasUnidades._getConteudo().Codigo);
					mLinha.setOutUniQuant(m_evalOutUniQuant._getValor());
				}

				
				// Guarda os factores de conversão antes de fechar
				if(m_loCubicagem.getVisibility()==View.VISIBLE)
				{
					// For cubicage products, closing waits for SaveConversoes, whose onPostExecute
					// reports true and dismisses, so the factor is stored before the caller
					// continues; other products close at once.
					new SaveConversoes().execute();
				}
				else
				{
					if( mCloseDlg!=null )
						mCloseDlg.onCloseDlgEditPro(true, mLinha);
					dismiss();
				}
			}

			// Stores the factor currently in m_evalConversao under the combo's text in TabMedidas,
			// updating the row when the code exists and inserting it otherwise. It also remembers
			// that code in the settings for the next new line.
			private class SaveConversoes extends AsyncTask<Void, Void, Void> {

				private ProgressDialog pgDial;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					pgDial = new ProgressDialog(mctx);
					pgDial.setIndeterminate(true);
					pgDial.setMessage("Guardando Conversões");
					pgDial.setTitle("Aguarde por favor.");
					pgDial.show();
				}

				@Override
				protected Void doInBackground(Void... voids) {

					DB_Empresa dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					boolean Achou = false;
                    // The factor text is normalized for storage: "1 234,5" becomes "1 234.5" and
                    // then "1234.5".
                    String Valor = m_evalConversao.getText().toString().replace(",", ".").replace(" ", "");
                    // The combo's text is the TabMedidas key and is also saved under
                    // WS_Service_SQLDataBase + "ConvFactor", the setting LoadFactoresConversao
                    // reads back in mode "N".
                    String chave = m_cmbConversao._getText();

                    // Guarda o último factor escolhido nas preferências
                    SaveSettings.setStringSetting(mctx,
                            MainMod.WS_Service_SQLDataBase + "ConvFactor", chave);

                    try{

						dbEmp.open();

						ArrayList<String> SQLWhereParams = new ArrayList<String>();
						SQLWhereParams.add(chave);

						// A bound-parameter lookup decides between update and insert, and the
						// cursor is closed before either write.
						Cursor MyCursor = dbEmp.Database().rawQuery("Select * from TabMedidas Where Codigo=?", Funcoes.stringarray_ArrayList2Array(SQLWhereParams));

						if(MyCursor != null)
						{
							Achou = MyCursor.moveToFirst();
                            MyCursor.close();
                        }

						if(Achou)
						{
							ContentValues UpData = new ContentValues();
							UpData.put("Medida", Valor);
							dbEmp.Database().update("TabMedidas", UpData, "Codigo=?", new String[]{chave});
						}
						else
						{
							ContentValues InsData = new ContentValues();
							InsData.put("Codigo", chave);
							InsData.put("Medida", Valor);

							dbEmp.Database().insertOrThrow("TabMedidas", "", InsData);
						}

					}
					catch(Exception ex) {

					}
					finally
					{
						if(dbEmp.Database().isOpen())
							dbEmp.close();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					// The progress dialog is dismissed before the listener is told true and the
					// edit dialog closes, whatever happened in the database step.
					pgDial.dismiss();
					if( mCloseDlg!=null )
						mCloseDlg.onCloseDlgEditPro(true, mLinha);
					dismiss();
				}
			}
		});
		
		loQuant = (LinearLayout)findViewById(R.id.loQuant);
		loPreco = (LinearLayout)findViewById(R.id.loPreco);
		loDescontos = (LinearLayout)findViewById(R.id.loDescontos);
		loIva = (LinearLayout)findViewById(R.id.loIva);
		loUnidade = (LinearLayout)findViewById(R.id.loUnidade);
		loFitoFarm = (LinearLayout)findViewById(R.id.loFitoFarm);
		loObsLinha = (LinearLayout)findViewById(R.id.loObsLinha);
		
		
		
		// Set nos atributos
		// * CODIGO E DESCRIÇAO
		tvCodPro.setText( mLinha.getProduto().Codigo);	
		txtDescPro.setText( mLinha.getProduto().Descricao);
		// Every quantity change makes the return check stale: the flag is cleared, the icon turns
		// to the stop drawable, and the check runs again if any return field holds text. It can
		// also replace the discounts with a quantity-based promotion.
		evalQuant = (EMaisMenos)findViewById(R.id.evalQuant);
		evalQuant.setOnMaisMenosListener( new EMaisMenos.onMaisMenosListener() {
			@Override
			public void onMaisMenos(double value, boolean tocouteclado, boolean alteracao) {
                m_validoudevolucao=false;
                if(mBigDisplay)
                {

                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                }
                else
                {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
                }
                // Adding the three trimmed lengths tests that at least one field is non-empty. If
                // some are still empty, VerificaBalancoDevolucao.onPreExecute reports the first
                // missing one and cancels.
                if(m_txtTipoDev.getText().toString().trim().length()+m_txtNumeroDev.getText().toString().trim().length()+ m_txtAnoDev.getText().toString().trim().length()>0)
					new VerificaBalancoDevolucao().execute();

				// Validar os descontos
				if(mLinha.Promocao_PodeAlterarDescontos)
				{
					//Para a quantidade inserida valida se possui algum desconto associado
					CTabDescProQuant rec = mLinha.getProduto().GetDescProQuant(value);
					// When promotions may change discounts, the record GetDescProQuant returns for
					// the new quantity is applied only if its ChaveDescricao is not blank;
					// otherwise the discounts stay as typed.
					if(rec.ChaveDescricao.trim().length()>0)
					{
						evalDesc1._setValor(rec.PerDesc1);
						evalDesc2._setValor(rec.PerDesc2);
						evalDesc3._setValor(rec.PerDesc3);
					}
				}
			}
		} );
		
		evalPreco = (EValor)findViewById(R.id.evalPreco);
		evalDesc1 = (EValor)findViewById(R.id.evalDesc1);
		evalDesc2 = (EValor)findViewById(R.id.evalDesc2);
		evalDesc3 = (EValor)findViewById(R.id.evalDesc3);
		pesqIva = (CTabPesqIva) findViewById(R.id.pesqIva);
		pesqIva._Init(mctx, false);
		// Appended to the VAT lookup's SQL, limiting it to sale tables (CompraVenda 'V') whose
		// IvaPortes and IvaServicos equal the product's Portes and Servico values.
		pesqIva._setAdditionalAndSQL( " and CompraVenda='V' and IvaPortes='" + mLinha.getProduto().Portes + "'" + " and IvaServicos='" + mLinha.getProduto().Servico + "'" );
		pesqUnidade = (CTabPesqDefault) findViewById(R.id.pesqUnidade);
		pesqUnidade._Init(mctx, "TabUnidades", "Tabela de Unidades", false);
		edatDataDisponibilizacao = (Edata)findViewById(R.id.edatDataDisponibilizacao);
		txtObsLinha = (EditText)findViewById(R.id.txtObsLinha);		
		eselPreco = (Esel)findViewById(R.id.eselPreco);
		// The price selector lists MainMod.Lista_PrecoStock, and its key starts at the line's
		// PVPAplicado.
		eselPreco._setLista(MainMod.Lista_PrecoStock);
		
		
		txtFitoFarmaceutico_Aplicador = (EditText)findViewById(R.id.txtFitoFarmaceutico_Aplicador);
		
		// The phytopharmaceutical section stays only when FitoFarmaceutico is 1, which is also
		// when OK requires the applicator.
		if(mLinha.getProduto().FitoFarmaceutico != 1)
			loFitoFarm.setVisibility(View.GONE);
		
		
		// preco
		loPreco.setEnabled(PodeAlterarPreco);
		evalPreco.setEnabled(PodeAlterarPreco);

		// Quantidade
		loQuant.setEnabled(PodeAlterarQuantidade);
		evalQuant.setEnabled(PodeAlterarQuantidade);
		
		// Tabela IVA
		loIva.setEnabled(PodeAlterarTabIva);
		pesqIva.setEnabled(PodeAlterarTabIva);
		
		// Unidades
		loUnidade.setEnabled(PodeAlterarUnidades);
		pesqUnidade.setEnabled(PodeAlterarUnidades);

		// Descontos
		// Se não foi definido para alterar nenhum dos descontos, desabilita todos
		loDescontos.setEnabled( PodeAlterarDesc1 || PodeAlterarDesc2 || PodeAlterarDesc3 );
		evalDesc1.setEnabled(PodeAlterarDesc1);
		evalDesc2.setEnabled(PodeAlterarDesc2);
		evalDesc3.setEnabled(PodeAlterarDesc3);

		// Observações Linha
		loObsLinha.setEnabled(PodeAlterarObsLin);
		txtObsLinha.setEnabled(PodeAlterarObsLin);

		
		// Inicializa os atributos
		evalQuant._setDecimais( MainMod.config_ParamGeral.CasaDecQuant);
		evalQuant._setValor(mLinha.getQuantNormal());
		evalPreco._setNumDec( MainMod.config_ParamGeral.CasaDecPreco);
		evalPreco._setValor(mLinha.getPrecoAplicado()); 		
		
		
		// Picking key "1" to "4" copies PrecoVenda1 to PrecoVenda4 into the price field; any other
		// key leaves the price unchanged. Only the widget changes here, and mLinha gets the price
		// on OK.
		eselPreco._setChave(mLinha.getPVPAplicado());
		eselPreco.setOnClicouListener(new Esel.onClicouListener(){			
			@Override
			public void onClicou(Esel.Record rec) {
				
				String PVPEscolhido = eselPreco._getChave();
				if(PVPEscolhido.equals("1"))
				{
					evalPreco._setValor(mLinha.getProduto().PrecoVenda1);
				}
				else if(PVPEscolhido.equals("2"))
				{
					evalPreco._setValor(mLinha.getProduto().PrecoVenda2);
				}
				else if(PVPEscolhido.equals("3"))
				{
					evalPreco._setValor(mLinha.getProduto().PrecoVenda3);
				}
				else if(PVPEscolhido.equals("4"))
				{
					evalPreco._setValor(mLinha.getProduto().PrecoVenda4);
				}						
			}
		});
		
		// Discounts use two decimals, while quantity and price decimals come from
		// MainMod.config_ParamGeral.
		evalDesc1._setNumDec(2); 		
		evalDesc1._setValor(mLinha.getDescPer1());		
		evalDesc2._setNumDec(2); 		
		evalDesc2._setValor(mLinha.getDescPer2());		
		evalDesc3._setNumDec(2); 		
		evalDesc3._setValor(mLinha.getDescPer3());		
		pesqIva._setConteudo(mLinha.getIvaTab());    
		pesqUnidade._setConteudo(mLinha.getUnidade());		
		edatDataDisponibilizacao._setDataAMD(mLinha.getDataDisposicao());
		txtObsLinha.setText(mLinha.getObsLinha());
		
        //Ajusta o tamanho das imagens
        butCancelar._setAutoResizeImgs(false);
        butOk._setAutoResizeImgs(false);
        
        // Inicializa o layoutparams
		mLayPars = new WindowManager.LayoutParams();									// Criar novos parametros
		// Prepared here from the current attributes and sized to fill the parent, but applied in
		// the show listener.
		mLayPars.copyFrom(getWindow().getAttributes());								// Copiar os parametros do ecra ativo para a msgbox
		mLayPars.width = WindowManager.LayoutParams.FILL_PARENT;		// Alterar para largura total
		mLayPars.height = WindowManager.LayoutParams.FILL_PARENT;		// Alterar para altura total
		
		m_loDevolucoes = (LinearLayout) findViewById(R.id.loDevolucoes);

		//Mostra a componente de devolução se os clientes estiverem associados
		if(mTipoAfStk.equals("S-") && !mTipoAfCli.equals("NA"))
		{
			// Returns apply only to "S-" documents whose client effect is not "NA"; elsewhere the
			// section stays hidden and OK skips the return check.
			m_loDevolucoes.setVisibility(View.VISIBLE);
		}
		else
		{
			m_loDevolucoes.setVisibility(View.GONE);
		}
		
		// The three return fields are not focusable and open DevDocManual on tap, so they are
		// filled only by that dialog, the search list or an existing key.
		m_txtTipoDev = (ETextBox)findViewById(R.id.frmFacturaCli1_Ins_txtTipoDevolucao);
		m_txtTipoDev.setFocusable(false);
		m_txtTipoDev.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View Arg0) {
				DevDocManual();
			}
		});
		
		m_txtNumeroDev = (ETextBox)findViewById(R.id.frmFacturaCli1_Ins_txtNumeroDevolucao);
		m_txtNumeroDev.setFocusable(false);
		m_txtNumeroDev.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View Arg0) {
				DevDocManual();
			}
		});		
		
		
		m_txtAnoDev = (ETextBox)findViewById(R.id.frmFacturaCli1_Ins_txtAnoDevolucao);
		m_txtAnoDev.setFocusable(false);
		m_txtAnoDev.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View Arg0) {
				DevDocManual();
			}
		});	
		
		// An existing key is split by position: characters 0-3 give the year, 4-11 the number and
		// 12-14 the type, the same layout OK builds. Any exception while slicing is caught, and
		// the fields keep whatever was set before it.
		if(mLinha.getChaveDevolucao().trim().length()!=0)
		{
			try
			{
				m_txtTipoDev.setText(Funcoes.string_cSubString(mLinha.getChaveDevolucao(), 12, 3, false));
				m_txtNumeroDev.setText(Funcoes.string_cSubString(mLinha.getChaveDevolucao(), 4, 8, false));
				m_txtAnoDev.setText(Funcoes.string_cSubString(mLinha.getChaveDevolucao(), 0, 4, false));
			}
			catch (Exception e) {
			
			}
		}
		
		// Opens a search over this client's earlier invoices for the product; choosing one fills
		// the three return fields and starts VerificaBalancoDevolucao.
		m_butPesqDev = (ImageButton)findViewById(R.id.frmFacturaCli1_Ins_butPesqDevolucao);
		m_butPesqDev.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				//New Dialog
		  		m_dialogPesqDev = new Dialog(mctx);
		      	m_dialogPesqDev.setTitle("Documentos de Faturação");
		      	TextView title = (TextView) m_dialogPesqDev.findViewById(android.R.id.title);
		      	if(title !=null)
		      	{
		      	    title.setGravity(Gravity.CENTER);
		      	    title.setTextSize(25);
		      	}	      	
		      	m_dialogPesqDev.setContentView(R.layout.frmfacturacli1_ins_pesqdocdevol);
		    	Funcoes.void_SizeDialog_Perc(mctx, m_dialogPesqDev,(float) .6,(float) .95);
		    	EButton butCancel = (EButton)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butCancelar);
		    	butCancel._setAutoResizeImgs(false);
				butCancel.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View Arg0) {
						m_dialogPesqDev.dismiss();
					}
				});
				//Lista
		    	final ListViewManager lvwLista = (ListViewManager)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_lvwLista);		    	
				lvwLista._setCabHeight(50);
				if(mBigDisplay)
				{
					lvwLista._setTextSize(20);	
					lvwLista._setRowHeight(50);	
				}
				else
				{
					lvwLista._setTextSize(12);	
				}
				// Column names must match the query aliases Tipo, Numero, Data, Terceiro and
				// QuantNormal, since the select button reads values back by these names.
				ListViewColumn LvC = new ListViewColumn("Tipo", "Tipo", 100, 0, 0, "", 0);
				LvC.fieldWeigth =(float) 1.0;
				lvwLista._addColumn(LvC);
				LvC = new ListViewColumn("Numero", "Número", 100, 0, 0, "", 0);
				LvC.fieldWeigth =(float) 2.5;
				lvwLista._addColumn(LvC);				
				LvC = new ListViewColumn("Data", "Data", 150, 0, 1, "", 0);	
				LvC.fieldWeigth =(float) 2.5;
				lvwLista._addColumn(LvC);				
				LvC = new ListViewColumn("Terceiro", "Cliente", 150, 0, 0, "", 0);
				LvC.fieldWeigth =(float) 2.0;
				lvwLista._addColumn(LvC);							
				LvC = new ListViewColumn("QuantNormal", "Qty", 150, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
				LvC.fieldWeigth =(float) 2.0;				
				lvwLista._addColumn(LvC);  
				lvwLista._setDbName( MainMod.DB_EmpresaName);
				lvwLista._setPermanentSelector(true);
				lvwLista._setFieldForRecordID("NumRegisto");
				lvwLista._setSorted(true);

				//Pesquisa dos documentos de faturação
				//Datas De/Até
				final Edata edatIni = (Edata)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataIni);
				// The date range defaults to the last 20 days up to today.
				edatIni._setDataAMD(Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -20, Funcoes.string_getCurrentDateAMD())));
				final Edata edatFim = (Edata)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataFim);
				edatFim._setDataNow();	
				
				// Built once when the dialog opens and captured by the search button; only the
				// four bound parameters change between searches.
				final StringBuilder mySql = new StringBuilder(); 
				// Sums QuantNormal per document for this product and client within the date range.
				// It keeps client lines (CliFor 'C') whose MovCliente state is not 'A' and whose
				// movement type has a TipoMovClassifica outside the excluded list.
				mySql.append("Select MovProduto.NumRegisto,MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro," +
						"Sum(MovProduto.QuantNormal) as QuantNormal from  MovProduto " +
						"Inner Join MovCliente on MovCliente.Tipo=MovProduto.Tipo " +
						"and MovCliente.Numero=MovProduto.Numero " +
						"and MovCliente.Ano=MovProduto.Ano " +
						"Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo " +
						"Where MovProduto.Codigo=? and " +
						"MovCliente.Codigo=?  and " +
						"MovProduto.Data>=? and " +
						"MovProduto.Data<=? and " +
						"MovProduto.CliFor='C' and MovCliente.Estado<>'A' and " +
						"(TabTipoMov.TipoMovClassifica <> '' and TabTipoMov.TipoMovClassifica <> '@@@' and TabTipoMov.TipoMovClassifica <> 'GR' and " +
						"TabTipoMov.TipoMovClassifica <> 'GT' and TabTipoMov.TipoMovClassifica <> 'GA' and TabTipoMov.TipoMovClassifica <> 'GC' and " +
						"TabTipoMov.TipoMovClassifica <> 'GD' and TabTipoMov.TipoMovClassifica <> 'DC' and TabTipoMov.TipoMovClassifica <> 'RC' and " +
						"TabTipoMov.TipoMovClassifica <> 'RG' and TabTipomov.TipoMovClassifica <> 'NC' and TabTipoMov.TipoMovClassifica <> 'DA' and " +
						"TabTipoMov.TipoMovClassifica <> 'TD' )");


                // Restricts further to the seller's configured document types whose AfectaStk is
                // "S+". When none match, nothing is appended and all types passing the
                // classification filter remain.
                mySql.append(SQLTiposDocumentosVendedor("MovProduto","S+"));

				
				mySql.append(" Group By MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro");
				mySql.append(" Order By MovProduto.Data,MovProduto.Tipo");
		    	
				
				EButton butPesquisar = (EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butPesquisar);
		    	butPesquisar._setAutoResizeImgs(false);
		    	butPesquisar.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) 
					{
						// Parameter order follows the placeholders: product code, client, start
						// date, end date.
						String SQL_Pars[] = {mLinha.getProduto().Codigo,mCliente,edatIni._getDataAMD(),edatFim._getDataAMD()};
						lvwLista._setSQLStatement(mySql.toString());
						lvwLista._setSQLWherePars(SQL_Pars);				
						lvwLista._Load();
					}
				});
		    	
				EButton butSelecionar = (EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butSelecionar);
				butSelecionar._setAutoResizeImgs(false);
				butSelecionar.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) 
					{
						// A document whose summed quantity is below the line's stored quantity is
						// refused with an alert, and the search dialog stays open.
						if(lvwLista._getDoubleColumnValue("QuantNormal")<mLinha.getQuantNormal()) 
						{
			        		Alert MyAlerta = new Alert(mctx);
			        		VibraSounds.Play_Fail(mctx);
			        		MyAlerta.ShowInfoAlert("Atenção!","O documento de facturação não tem quantidade suficiente para esta devolução!","OK");
			        		return;			        
						}
						
						m_txtTipoDev.setText(lvwLista._getStringColumnValue("Tipo"));
						m_txtNumeroDev.setText(lvwLista._getStringColumnValue("Numero"));
						// The year is taken as the first four characters of the Data column.
						m_txtAnoDev.setText(lvwLista._getStringColumnValue("Data").substring(0,4));
						m_dialogPesqDev.dismiss();
						new VerificaBalancoDevolucao().execute();

					}
				});
				
				// The search runs once immediately, so the list is already filled when the dialog
				// appears.
				butPesquisar.performClick();
				m_dialogPesqDev.show();
			}
		});
		
		
		m_butValidDevolucao = (ImageButton)findViewById(R.id.frmFacturaCli1_Ins_butValidDevolucao);
		m_butValidDevolucao.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				// Re-runs the return check on demand; its icon then shows the new result.
				new VerificaBalancoDevolucao().execute();
		
			}
		});
		
		
		// Cubicagens
		m_loCubicagem = (LinearLayout) findViewById(R.id.loCubicagem);
		
		m_evalQuantidadeCub = (EValor) findViewById(R.id.evalQuantidadeCub);
		m_evalComprimento = (EValor) findViewById(R.id.evalComprimento);
		m_evalLargura = (EValor) findViewById(R.id.evalLargura);
		m_evalAltura = (EValor) findViewById(R.id.evalAltura);
		m_cmbConversao = (ECombo) findViewById(R.id.cmbConversao);
		m_evalConversao = (EValor) findViewById(R.id.evalConversao);
		m_evalPaletes= (EValor) findViewById(R.id.evalPaletes);
		m_evalTotalPaletes = (EValor) findViewById(R.id.evalTotalPaletes);		
		m_evalTotalAreasVolumes = (EValor) findViewById(R.id.evalTotalAreasVolumes);
		
		//Quantidade
		m_evalQuantidadeCub._setTituloDialogEdit("Quantidade:");
		// Each cubicage input is edited through an alert rather than by focus, starts at 1 and
		// recalculates on every confirmed change.
		m_evalQuantidadeCub._setEditOnAlert(true);
		m_evalQuantidadeCub.setFocusable(false);
		m_evalQuantidadeCub._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalQuantidadeCub._setValor(1);
		m_evalQuantidadeCub.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				CalculaCubicagens();
			}
		});
		
		//Comprimento
		m_evalComprimento._setTituloDialogEdit("Comprimento:");
		m_evalComprimento._setEditOnAlert(true);
		m_evalComprimento.setFocusable(false);
		m_evalComprimento._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalComprimento._setValor(1);
		m_evalComprimento.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				CalculaCubicagens();
			}
		});
		
		//Largura
		m_evalLargura._setTituloDialogEdit("Largura:");
		m_evalLargura._setEditOnAlert(true);
		m_evalLargura.setFocusable(false);
		m_evalLargura._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalLargura._setValor(1);		
		m_evalLargura.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				CalculaCubicagens();
			}
		});	
		
		//Altura
		m_evalAltura._setTituloDialogEdit("Altura:");
		m_evalAltura._setEditOnAlert(true);
		m_evalAltura.setFocusable(false);
		m_evalAltura._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalAltura._setValor(1);
		m_evalAltura.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				CalculaCubicagens();
			}
		});	
		
		//ComboConversão
		m_cmbConversao._setTitle("Factores de Conversão", false);
		m_cmbConversao.setOnClicouListener(new ECombo.onClicouListener() {
			
			@Override
			public void onClicou(ComboRecord rec) {
				// The record's key holds the factor as text (see LoadFactoresConversao); it is
				// parsed with double_dr before recalculating.
				m_evalConversao._setValor(Funcoes.double_dr(rec.key));
				CalculaCubicagens();								
			}
		});
		
		//Conversão
		m_evalConversao._setTituloDialogEdit("Conversão:");
		m_evalConversao._setEditOnAlert(true);
		m_evalConversao.setFocusable(false);
		m_evalConversao._setNumDec( 10);
		m_evalConversao.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				CalculaCubicagens();
			}
		});	
		
		//Paletes
		m_evalPaletes._setTituloDialogEdit("Paletes:");
		m_evalPaletes._setEditOnAlert(true);
		m_evalPaletes.setFocusable(false);
		m_evalPaletes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalPaletes._setValor(1);
		m_evalPaletes.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				CalculaCubicagens();
			}
		});	

		//Peças
		m_evalPecas = (EValor) findViewById(R.id.evalPecas);
		m_evalPecas._setTituloDialogEdit("Peças:");
		m_evalPecas._setEditOnAlert(true);
		m_evalPecas.setFocusable(false);
		m_evalPecas._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalPecas._setValor(1);
		m_evalPecas.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				CalculaCubicagens();
			}
		});	
		
		//Total Paletes
		m_evalTotalPaletes.setFocusable(false);
		// The two totals are only computed and cannot be edited.
		m_evalTotalPaletes._setEditOnAlert(false);
		m_evalTotalPaletes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		
		//Areas/Volumes
		m_evalTotalAreasVolumes.setFocusable(false);
		m_evalTotalAreasVolumes._setEditOnAlert(false);
		m_evalTotalAreasVolumes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);	
		
		//Show the LoCubicagens
		if(mLinha.getProduto().Cubicagem.equals("1"))
		{
			// For cubicage products the factor list loads in the background. The line's saved
			// dimensions set below are already in the widgets when
			// LoadFactoresConversao.onPostExecute runs, because both run on the main thread and
			// this method finishes first.
			m_loCubicagem.setVisibility(View.VISIBLE);
			
			// carrega as conversoes
			new LoadFactoresConversao().execute();
			
			m_evalQuantidadeCub._setValor(mLinha.getQuantidadeCub());
			m_evalComprimento._setValor(mLinha.getCubicagem1());
			m_evalLargura._setValor(mLinha.getCubicagem2());
			m_evalAltura._setValor(mLinha.getCubicagem3());
			m_evalConversao._setValor(mLinha.getConversao());
			m_evalPaletes._setValor(mLinha.getPaletes());
			//Pecas
			m_evalPecas._setValor(mLinha.getPecas());			
		}
		else
		{
			m_loCubicagem.setVisibility(View.GONE);
		}
           
		// Outras unidades
		m_loOutUnidades = (LinearLayout) findViewById(R.id.loOutrasUnidades);
		m_ctabPesqOutrasUnidades = (CTabPesqDefault) findViewById(R.id.ctabPesqOutrasUnidades);
		m_ctabPesqOutrasUnidades._Init(mctx, "OutUnidades", "Outras Unidades", false);
		m_ctabPesqOutrasUnidades._setInicialText("Outra Unidade");
		
		m_evalOutUniQuant = (EMaisMenos) findViewById(R.id.evalOutUniQuant);
		m_evalOutUniQuant._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
		// Range set to 0 and Integer.MAX_VALUE; OK additionally rejects zero.
		m_evalOutUniQuant._setMinMax(0, Integer.MAX_VALUE);
		m_evalOutUniQuant._setTituloDialogEdit("Quantidade:");
		
		if(mLinha.getProduto().OutUnidades.equals("1"))
		{
			m_loOutUnidades.setVisibility(View.VISIBLE);
			m_ctabPesqOutrasUnidades._setConteudo(mLinha.getOutUniCod());
			m_evalOutUniQuant._setValor(mLinha.getOutUniQuant());
		}
		else
		{
			m_loOutUnidades.setVisibility(View.GONE);
		}
		
		
		// Inicializa o saft serial number
		loSerialNumber = (LinearLayout)findViewById(R.id.loSerialNumber);		
		txtSAFT_SerialNumber = (ETextBox)findViewById(R.id.txtSAFT_SerialNumber);
		// Only "NOLANCA" products show the serial field; for others OK derives the serial from the
		// product setting.
		if(mLinha.getProduto().Saft_SerialNumber.toUpperCase().equals("NOLANCA"))
		{
			txtSAFT_SerialNumber.setText(mLinha.getSAFT_SerialNumber());
		}
		else
		{
			loSerialNumber.setVisibility(View.GONE);
		}

		
		//Inicializa o saft reason
		txtSAFT_Reason = (ETextBox)findViewById(R.id.frmFacturaCli1_Ins_txtSAFT_Reason);
		// The reason field is always filled from the line, though OK only reads it when the
		// returns section is visible.
		txtSAFT_Reason.setText(mLinha.getSAFT_Reason());

		setTitle("Alteração dos Dados da Linha");
	}
	
	
	/**
	 * Manual entry of the return document. The fields start from the current return values, all
	 * three must be filled and the year must be digits only. The document is looked up in
	 * MovCliente, and an unknown one can still be used after Continuar. Either way the fields are
	 * copied back with the type uppercased, and VerificaBalancoDevolucao runs.
	 */
	@SuppressWarnings("deprecation")
	private void DevDocManual() 
	{
  		//New Dialog
  		m_dialogDevMan = new Dialog(mctx);
  		m_dialogDevMan.setTitle("Documento de Faturação");
  		TextView title = (TextView) m_dialogDevMan.findViewById(android.R.id.title);
  		if(title !=null)
  		{
  		    title.setGravity(Gravity.CENTER);
  		      title.setTextSize(25);
  		}
  		m_dialogDevMan.setContentView(R.layout.frmfacturacli1_ins_docdevolve);
  		
  		//Cancelar Dialog
  		EButton butCancel = (EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butCancelar);
  		butCancel._setAutoResizeImgs(false);
  		butCancel.setOnClickListener(new android.view.View.OnClickListener() {

  			@Override
  			public void onClick(View Arg0) {
  				m_dialogDevMan.dismiss();
  			}
  		});
  		
  		//Tipo Documento
  		final ETextBox txtTipo = (ETextBox)m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtTipo);
  		txtTipo.setText(m_txtTipoDev.getText().toString());
  		
  		//Número  		
  		final ETextBox txtNumero = (ETextBox)m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtNumero);
  		txtNumero.setText(m_txtNumeroDev.getText().toString());
  		
  		//Ano
  		final ETextBox txtAno = (ETextBox)m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtAno);
  		txtAno.setText(m_txtAnoDev.getText().toString());
  		
  		
  		//Selecionar Documento
  		EButton butSelecionar = (EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butSelecionar);
  		butSelecionar._setAutoResizeImgs(false);
  		butSelecionar.setOnClickListener(new android.view.View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) 
  			{
  	
  				if(txtTipo.getText().toString().trim().length()==0)
  				{
  					 Alert MyAlerta = new Alert(mctx);
  					 VibraSounds.Play_Fail(mctx);
  					 MyAlerta.ShowInfoAlert("Atenção!","O tipo tem que ser preenchido!","OK");
  					 return;					
  				}
  				
  				if(txtNumero.getText().toString().trim().length()==0)
  				{
  					 Alert MyAlerta = new Alert(mctx);
  					 VibraSounds.Play_Fail(mctx);
  					 MyAlerta.ShowInfoAlert("Atenção!","O número tem que ser preenchido!","OK");
  					 return;					
  				}
  				
  				if(txtAno.getText().toString().trim().length()==0)
  				{
  					 Alert MyAlerta = new Alert(mctx);
  					 VibraSounds.Play_Fail(mctx);
  					 MyAlerta.ShowInfoAlert("Atenção!","O ano tem que ser preenchido!","OK");
  					 return;					
  				}
  				
  				// The year must be one or more digits; anything else clears it and stops here.
  				if(!txtAno.getText().toString().matches("[0-9]+"))
                {
                	Alert MyAlerta = new Alert(mctx);
  					VibraSounds.Play_Fail(mctx);
  					MyAlerta.ShowInfoAlert("Atenção!","Ano Inválido","OK");
                    txtAno.setText("");
                    return;
                    	
                }
  				
  				// Existence is checked with the values as typed, before the type is uppercased and
  				// the number padded.
  				DB_Empresa dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);				
		        boolean achou;
				achou = false;
		        try 
		        {		 
		        	dbEmp.open();		        	
		        	ArrayList<String> SQLWhereParams = new ArrayList<String>();		
		        	SQLWhereParams.add(txtTipo.getText().toString());
		        	SQLWhereParams.add(txtNumero.getText().toString());
		        	SQLWhereParams.add(txtAno.getText().toString());
			        Cursor MyCursor = dbEmp.Database().rawQuery("Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=?", Funcoes.stringarray_ArrayList2Array(SQLWhereParams));
					
			        if(MyCursor != null)
					{
						if (MyCursor.moveToFirst()) achou = true;
						MyCursor.close();
					}
		        } 
		        catch (Exception e) 
		        {
		        } finally 
		        {
		            if (dbEmp.Database().isOpen()) 
		            {
		            	dbEmp.close();
		            }
		        }	 		        
		        // Button 1 (Continuar) accepts a document not found in the database; the other
		        // button leaves the manual dialog open.
		        if(!achou)
                {
                	Alert MyAlerta = new Alert(mctx);
  					VibraSounds.Play_Fail(mctx);
	  				MyAlerta.Show2ButtonAlert("Atenção", "Este documento não existe na base de dados!", "Continuar", "Cancelar");
	  				MyAlerta.setOnRetAlertListener( new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx,int buttonPress, String tag, String response, String reponseTag) 
						{
							if(buttonPress==1) //Continuar
							{													
								m_txtTipoDev.setText(txtTipo.getText().toString().toUpperCase());				
								// The number goes through string_Zerar with width 8, matching the
								// 8-character number segment of the return key sliced in
								// InitDialog.
								m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(),8));				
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
					m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(),8));				
					m_txtAnoDev.setText(txtAno.getText().toString());
					m_dialogDevMan.dismiss();
					new VerificaBalancoDevolucao().execute();
					
		        }
  			}
  		});
  		
  		//Mostra dialogo
  		m_dialogDevMan.show();
	}

    // Filtro SQL pelos tipos de documento de venda configurados que afectam o stock indicado
    private String SQLTiposDocumentosVendedor(String TabelaAux,String AfectaStk)
    {

        // Builds an OR list of the seller's configured document types whose AfectaStk equals the
        // argument. With TabelaAux "MovProduto" and two matching types A and B the result is " and
        // ( MovProduto.Tipo='A' or MovProduto.Tipo='B')"; with no match it is empty.
        StringBuilder MySql = new StringBuilder();

        // One record is reused: each LoadDB loads the next configured type from
        // MainMod.config_ExportVendedores before its AfectaStk is compared.
        CTabTipoMov rec = new CTabTipoMov();
        rec.LoadDB(mctx, MainMod.config_ExportVendedores.VendaCredito);
        if(rec.AfectaStk.equals(AfectaStk))
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");

        rec.LoadDB(mctx, MainMod.config_ExportVendedores.VendaCreditoB);
        if(rec.AfectaStk.equals(AfectaStk)) {
            // The " or " separator is added only once the list already holds a type.
            if(MySql.toString().trim().length()>0)
                MySql.append(" or ");
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");
        }
        rec.LoadDB(mctx, MainMod.config_ExportVendedores.VendaPronto);
        if(rec.AfectaStk.equals(AfectaStk)){
            if(MySql.toString().trim().length()>0)
                MySql.append(" or ");
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");
        }
        rec.LoadDB(mctx, MainMod.config_ExportVendedores.VendaProntoB);
        if(rec.AfectaStk.equals(AfectaStk)){
            if(MySql.toString().trim().length()>0)
                MySql.append(" or ");
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");
        }
        rec.LoadDB(mctx, MainMod.config_ExportVendedores.DVendaCredito);
        if(rec.AfectaStk.equals(AfectaStk)){
            if(MySql.toString().trim().length()>0)
                MySql.append(" or ");
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");
        }
        rec.LoadDB(mctx, MainMod.config_ExportVendedores.DVendaCreditoB);
        if(rec.AfectaStk.equals(AfectaStk)){
            if(MySql.toString().trim().length()>0)
                MySql.append(" or ");
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");
        }
        rec.LoadDB(mctx, MainMod.config_ExportVendedores.DVendaPronto);
        if(rec.AfectaStk.equals(AfectaStk)){
            if(MySql.toString().trim().length()>0)
                MySql.append(" or ");
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");
        }
        rec.LoadDB(mctx, MainMod.config_ExportVendedores.DVendaProntoB);
        if(rec.AfectaStk.equals(AfectaStk)){
            if(MySql.toString().trim().length()>0)
                MySql.append(" or ");
            MySql.append(TabelaAux + ".Tipo='" + rec.Codigo + "'");
        }


        String res = "";
        if(MySql.toString().trim().length()>0){
            res=" and ( "+MySql.toString() +")";
        }
        return res;
    }
		
	/**
	 * Checks how much of the chosen invoice can still be returned. onPreExecute validates the
	 * three fields on the main thread, and doInBackground queries MovCliente and MovProduto and
	 * packs the outcome into Erro. onPostExecute turns that outcome into m_validoudevolucao and
	 * the status icon.
	 */
	private class VerificaBalancoDevolucao extends AsyncTask<Void,Void,Erro>
	{
		
		/**
		 * Copied from evalQuant on the main thread, so the background step never reads the widget.
		 */
		private double quantValidar=0;
		
		@Override
		protected void onPreExecute()
		{
			//Validações
			if( m_txtTipoDev.getText().toString().length()==0 )
			{
				// Each missing field fails the check, shows an alert and cancels the task; a
				// cancelled task does not reach onPostExecute, and the progress dialog is never
				// shown.
				VibraSounds.Play_Fail(mctx);
				Alert MyAlerta = new Alert(mctx);		
				m_validoudevolucao = false;
				if(mBigDisplay)
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
				}
				else
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
				}
				MyAlerta.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o tipo do documento de faturação referente a devolução!", "OK");
				cancel(true);
				return;
			}		
			else if( m_txtNumeroDev.getText().toString().length()==0 )
			{
				Alert MyAlerta = new Alert(mctx);
				VibraSounds.Play_Fail(mctx);
				m_validoudevolucao = false;
				if(mBigDisplay)
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
				}
				else
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
				}		
				MyAlerta.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o número do documento de faturação referente a devolução!", "OK");
				cancel(true);
				return;
			}	
			else if( m_txtAnoDev.getText().toString().length()==0 )
			{				
			
				Alert MyAlerta = new Alert(mctx);
				VibraSounds.Play_Fail(mctx);
				m_validoudevolucao = false;
				if(mBigDisplay)
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
				}
				else
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
				}
				MyAlerta.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o ano do documento de faturação referente a devolução!", "OK");
				cancel(true);
				return;
			}		
			else
			{
			
				// Only a complete set of fields shows the progress dialog and captures the
				// quantity.
				m_dlg_aguarde = ProgressDialog.show(mctx, "Aguarde por favor","Validando devolução!",true);
				quantValidar = evalQuant._getValor();
			}
			
            
			
			super.onPreExecute();
		}
		
		//Open Database connection and confirm if the AnoNumTipo exists
		@Override
		protected Erro doInBackground(Void... params) 
        {
            // Number stays 0 unless the document is missing (-2) or its line is too small (-1).
            Erro ret = new Erro(0, "");
            double QuantDoc=0;
            DB_Empresa dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try 
	        {
	            
				dbEmp.open();				
				ArrayList<String> SQLWhereParams = new ArrayList<String>();						
				SQLWhereParams.add( m_txtTipoDev.getText().toString().trim());
				SQLWhereParams.add( m_txtNumeroDev.getText().toString().trim());
				SQLWhereParams.add( m_txtAnoDev.getText().toString().trim());
				Cursor MyCursor = dbEmp.Database().rawQuery("Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=? ", Funcoes.stringarray_ArrayList2Array(SQLWhereParams));
				
				//Verifica se o documento existe...
				if(MyCursor != null)
				{
					// A document absent from MovCliente ends with -2, which onPostExecute accepts,
					// in line with DevDocManual letting an unknown document through.
					if (!MyCursor.moveToFirst())
					{
						MyCursor.close();
						ret.Number = -2;
						return ret;
					}
					MyCursor.close();
				}
				
				
				//Obtém as quantidades faturadas
				SQLWhereParams = new ArrayList<String>();						
				SQLWhereParams.add( mLinha.getProduto().Codigo);
				SQLWhereParams.add(m_txtTipoDev.getText().toString().trim());
				SQLWhereParams.add( m_txtNumeroDev.getText().toString().trim());
				SQLWhereParams.add( m_txtAnoDev.getText().toString().trim());
				SQLWhereParams.add( mCliente);
			
				// Takes the largest single QuantNormal line of this product on that document for
				// this client, not a sum; if no row matches, QuantDoc stays 0.
				MyCursor = dbEmp.Database().rawQuery("Select QuantNormal from MovProduto Where Codigo=? and Tipo=? and Numero=? and Ano=? and Terceiro=? and CliFor='C' " +
						" Order by QuantNormal Desc Limit 1", Funcoes.stringarray_ArrayList2Array(SQLWhereParams));
				//Verifica se a quantidade do documento chega
				if(MyCursor != null)
				{
					if (MyCursor.moveToFirst())
					{
						QuantDoc = FuncoesDB.cd(MyCursor,"QuantNormal");
						// When that line alone is below the quantity being returned, the result is
						// -1 and onPostExecute clears the fields.
						if((FuncoesDB.cd(MyCursor,"QuantNormal")) < quantValidar )
						{
							MyCursor.close();
							ret.Description = "O documento de facturação não tem quantidade suficiente para esta devolução!";
				    		ret.Number = -1;
				    		return ret;
						}	
					}	
					MyCursor.close();
				}
				
				//Obtém a quantidade devolvida
				SQLWhereParams = new ArrayList<String>();						
				SQLWhereParams.add( mLinha.getProduto().Codigo);
				SQLWhereParams.add( mCliente);
				SQLWhereParams.add((m_txtAnoDev.getText().toString().trim() + m_txtNumeroDev.getText().toString().trim() + m_txtTipoDev.getText().toString().trim().toUpperCase()));
				// Sums the quantity of every non-'A' client movement of this product that already
				// carries the same return key, which is what was returned against this document so
				// far.
				MyCursor = dbEmp.Database().rawQuery("Select Sum(MovProduto.QuantNormal) as Soma from MovProduto " +
						" Left Outer Join MovCliente on MovCliente.Tipo=MovProduto.Tipo " +
						" and MovCliente.Numero=MovProduto.Numero " +
						" and MovCliente.Ano=MovProduto.Ano " +
						" Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo " +
						" Where MovProduto.Codigo=? and ((MovProduto.Terceiro=? and MovProduto.CliFor='C') ) " +
						" and MovProduto.Estado<>'A' and MovProduto.ChaveDevolucao=? ", Funcoes.stringarray_ArrayList2Array(SQLWhereParams));
		
				double QuantDevolvida = 0;
				if(MyCursor != null)
				{
					if (MyCursor.moveToFirst())
					{
						QuantDevolvida = FuncoesDB.cd(MyCursor,"Soma");
					}
					MyCursor.close();
				}			
				
				// In edit mode a line saved with the same key is counted in the sum. Removing it
				// stops the line from blocking its own edit. Example: invoice 10, returned 4 of
				// which this line is 3. Then QuantDevolvida is 1 and Value is 9.
				if(mModo.equals("A") && mLinha.getChaveDevolucao().equals(SQLWhereParams.get(2)))
				{
					QuantDevolvida -= mLinha.getQuantNormal();
				}
				
				
				// Value is what can still be returned. Example: a document line of 10 and earlier
				// returns of 4, none from this line, gives 6.
				ret.Value =QuantDoc-QuantDevolvida;
				ret.setQuant_dev(QuantDevolvida);
				
		   } 
	       catch (Exception e) 
	       {
	    	
	       } finally 
	       {
	            if (dbEmp.Database().isOpen()) 
	            {
	            	dbEmp.close();
	            }
	       }	            
            return ret;
        }
		
        @Override
        protected void onPostExecute(Erro result) 
        {
			// The dialog from onPreExecute is always showing here, because the cancelled path
			// never reaches onPostExecute.
			m_dlg_aguarde.dismiss();
						
			// -1 means the document line is smaller than the quantity, so the check fails and all
			// three fields are emptied.
			if(result.Number == -1)
			{
				Alert MyAlerta = new Alert(mctx);
				VibraSounds.Play_Fail(mctx);
	    		MyAlerta.ShowInfoAlert("Atenção!", result.Description, "OK");	    		
				m_validoudevolucao = false;
				if(mBigDisplay)
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
				}
				else
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
				}
				m_txtTipoDev.setText("");
				m_txtNumeroDev.setText("");
				m_txtAnoDev.setText("");
			}
			else if(result.Number == -2)
			{
				// -2 means an unknown document, which is accepted as valid.
				m_validoudevolucao = true;
				if(mBigDisplay)
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
				}
				else
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_ok_32);
				}
			}			
			else if(result.Value < quantValidar)
			{				
				// A shortfall is refused only when something was already returned. Value 0 or
				// below says the document is used up; otherwise the maximum is shown, e.g. 10
				// invoiced, 4 returned and 7 asked gives a maximum of 6. Fields are cleared only
				// in mode "N".
				if(result.getQuant_dev()!= 0)
				{
					if(result.Value <=0)
					{
						Alert MyAlerta = new Alert(mctx);
						VibraSounds.Play_Fail(mctx);
						MyAlerta.ShowInfoAlert("Atenção!", "Este documento não tem quantidade suiciente para efectuar esta devolução!\nJá foi utilizado em outras devoluções.", "OK");
					}
					else
					{
						Alert MyAlerta = new Alert(mctx);
						VibraSounds.Play_Fail(mctx);
						MyAlerta.ShowInfoAlert("Atenção!", "Não tem quantidade suficiente faturada neste documento para efectuar esta devolução!\nNo máximo pode devolver "+result.Value, "OK");
					}
					m_validoudevolucao=false;
					if(mBigDisplay)
					{
						m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
					}
					else
					{
						m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
					}
					if(mModo.equals("N"))
					{
						m_txtTipoDev.setText("");
						m_txtNumeroDev.setText("");
						m_txtAnoDev.setText("");
					}
				}
				else
				{
					// With nothing returned yet, a shortfall is accepted, for example when no
					// product line matched and Value is 0.
					m_validoudevolucao=true;
					if(mBigDisplay)
					{
						m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
					}
					else
					{
						m_butValidDevolucao.setImageResource(R.drawable.document_ok_32);
					}					
				}
			}
			else
			{
				// Enough remains, so the return is valid.
				m_validoudevolucao=true;
				if(mBigDisplay)
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
				}
				else
				{
					m_butValidDevolucao.setImageResource(R.drawable.document_ok_32);
				}	
			}
            super.onPostExecute(result);
        }
	}

	// Desce até ao fim e volta ao topo do ecrã depois de uma pequena pausa
	private class SetScrollTo0 extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Focus and the downward scroll happen on the main thread. The 200 ms pause sleeps on
			// a background thread so the UI stays responsive, then onPostExecute scrolls back to
			// the top.
			txtFitoFarmaceutico_Aplicador.requestFocus();
			scrParent.fullScroll(View.FOCUS_DOWN);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			scrParent.fullScroll(View.FOCUS_UP);
		}
	}
	
	// Carrega os factores de conversão
	private class LoadFactoresConversao extends AsyncTask<String, Void, Void> {

		/**
		 * Filled in the background and handed to the combo in onPostExecute; the key is Medida as
		 * text and the value is Codigo.
		 */
		ArrayList<ComboRecord> rec = new ArrayList<ComboRecord>();
		
        @Override
        protected Void doInBackground(String... params) 
        {
            DB_Empresa dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);

            try 
            {
                dbEmp.open();
                @SuppressWarnings("deprecation")
				Cursor MyCursor = dbEmp.Database().rawQuery("Select Codigo,Medida from TabMedidas ", null);
                if(MyCursor != null)
                {
                    // moveToNext from the initial position visits every row; an empty table just
                    // leaves the list empty.
                    while (MyCursor.moveToNext()) {

                    	ComboRecord rec1 = new ComboRecord();
                    	// String.valueOf on the double gives the text later matched by _setChave,
                    	// e.g. 0.5 becomes "0.5".
                    	rec1.key = String.valueOf(FuncoesDB.cd(MyCursor,"Medida"));
                    	rec1.value = FuncoesDB.cs(MyCursor,"Codigo");
                    	rec.add(rec1);
                    }
                    MyCursor.close();
                }


            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (dbEmp.Database().isOpen()) {
                	dbEmp.close();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) 
        {
        	m_cmbConversao._setData(rec);
        	
        	//Inicializar o valor do ecrã
        	if(mModo.equals("N"))
        	{
        		// In mode "N" the last factor code saved by SaveConversoes is preselected by
        		// value. _RaiseSelClick then fires the combo's click handler, so m_evalConversao
        		// takes that factor's key and the totals are recalculated.
        		String ConvFactor = SaveSettings.getStringSetting(mctx,
                        MainMod.WS_Service_SQLDataBase + "ConvFactor", "");

        		m_cmbConversao._setChaveByValue(ConvFactor);
        		
        		m_cmbConversao._RaiseSelClick();
        		
        	}
        	else
        	{
        		// Otherwise the combo is positioned on the line's own factor: 0.5 becomes "0.5",
        		// equal to the key stored for a Medida of 0.5.
        		Double FactorAtual = m_evalConversao._getValor();        		
        		m_cmbConversao._setChave(FactorAtual.toString().replace(",", ".").replace(" ", ""));
        		
        	}
        	
        	// Recalculates once the combo is populated, so the totals reflect the line's values.
        	CalculaCubicagens();
        	
			super.onPostExecute(result);
        }

        
    }
	
	//Calcula as cubicagens
	private void CalculaCubicagens()
	{
		// The area comes from length and width, or the volume when height is non-zero; conversion,
		// quantity and total pallets then scale it. The absolute value goes to the total and, when
		// the section is visible, into evalQuant. Example: 2 x 3 x 4 = 24, factor -2 gives 24 / -2
		// = -12, and quantity 1 with pallets 1 x pieces 1 keeps -12, shown as 12.
		double AreaVolume = 0;
		
		if((m_evalComprimento._getValor()!=0) &&(m_evalLargura._getValor()!=0))
		{
			AreaVolume = m_evalComprimento._getValor()*m_evalLargura._getValor();
		}
		else{
			AreaVolume = 0;
		}
		
		if(m_evalAltura._getValor()!=0)
		{
			// A non-zero height replaces the area with the full product, so a zero length or width
			// still gives 0.
			AreaVolume = m_evalComprimento._getValor()*m_evalLargura._getValor()*m_evalAltura._getValor();
		}
		
		if(m_evalConversao._getValor()>0)
		{
			// A positive factor multiplies and a negative one divides; a zero factor leaves the
			// value unscaled.
			AreaVolume *= m_evalConversao._getValor();
		}
		
		if(m_evalConversao._getValor()<0)
		{
			AreaVolume = AreaVolume/m_evalConversao._getValor();
		}
		
		// Quantity multiplies unconditionally, so a quantity of 0 makes the total 0.
		AreaVolume *= m_evalQuantidadeCub._getValor();		
		
		//Total de Paletes
		m_evalTotalPaletes._setValor(m_evalPaletes._getValor()*m_evalPecas._getValor());
		
		// Total pallets is pallets times pieces. It scales the result only when positive, so a
		// zero count does not zero the total.
		if(m_evalTotalPaletes._getValor()>0)
		{
			AreaVolume *= m_evalTotalPaletes._getValor();
		}
		
		// Math.abs removes the sign a negative factor introduces.
		m_evalTotalAreasVolumes._setValor(Math.abs(AreaVolume));
		
		if(m_loCubicagem.getVisibility()==View.VISIBLE)
		{
			// The computed total replaces the quantity, so for cubicage products the quantity
			// follows the dimensions.
			evalQuant._setValor(m_evalTotalAreasVolumes._getValor());
		}
		
	}
}
