/*
 * Records one product movement line against the record named by the Id extra: it inserts or
 * updates a row in MovObras, adjusts product stock, and can add component lines. onCreate reads
 * the Modo, Id and NumRegisto extras, loads the record and configuration, and wires the widgets.
 * Every way of entering a product (typing, scanning, searching or description pick) ends in the
 * butVerProduto handler. That handler validates the product and fills m_produto and item_umso,
 * sometimes through a lot/reference dialog. butGravar then checks the form and calls
 * butGravar_click, which builds a ContentValues and passes it to InsertUpdateMovObra; that method
 * may ask for extra unit and price data before InsertUpdateMovObra1 writes the row. In mode "A",
 * LoadLancamento replays the stored row onto the widgets and then runs the same product check, so
 * later saves see the same state as a new entry.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class frmObrasMov_Ins extends Activity
{	
	/**
	 * The activity itself, passed as context to every DB helper, dialog and alert in this class.
	 */
	private Context m_ctx;
	/**
	 * Set from Funcoes.boolean_IsBigDisplay in onCreate; when false, the scroll view's scrollable
	 * list views are turned off.
	 */
	boolean bigscr;
	CTabPesqDefault m_ctabArmazens,m_ctabFasesObra,m_ctabAutoObra,m_ctabSeccaoObra;
	/**
	 * Static, so it is shared by all instances: it is set in onStart and cleared in onDestroy, and
	 * IsWindowOpen reports it.
	 */
	private static boolean m_iswindowopen=false;
	/**
	 * Flags that are 0 or 1, recomputed at the start of every InsertUpdateMovObra call and read
	 * later by that method's dialog listener when it writes PDiversos, POutUni and PRequisitado.
	 */
	int pdiversos=0,poutuni=0,prequisitados=0; 
	/**
	 * In mode "A" this is the stored row's quantity, read in onCreate; in other modes it stays 0.
	 * It is passed to ValidaProdutoProducao and pre-fills the lot dialog's DocLinha.
	 */
	double mQuantAlterar=0;
	/**
	 * Created only by LoadLancamento, so in new mode it stays null and onDestroy skips the
	 * shutdown.
	 */
	ExecutorService execsrv;
	
	public static boolean IsWindowOpen()
	{
		// Reflects the last onStart/onDestroy of any instance, not of a particular one.
		return m_iswindowopen;
	}
	
	public static Intent GetBaseIntent(Context ctx,int numregisto, String modo,String id)
	{
		// Packs the three extras that onCreate reads back; modo "N" inserts a new row and "A"
		// edits the MovObras row numbered numregisto, with id selecting the record loaded by
		// ObraServicos.
		Intent intent =new Intent(ctx, frmObrasMov_Ins.class);
		Bundle binte=new Bundle();		
		binte.putString("Modo", modo);
		binte.putString("Id", id);
		binte.putInt("NumRegisto", numregisto);
		intent.putExtras(binte);
		return intent;
	}	
	@Override
	protected void onStart() {				
		// Set before super.onStart, so callers of IsWindowOpen see true once the activity is
		// starting.
		m_iswindowopen=true;
		super.onStart();
	}

	
	@Override
	protected void onDestroy() {
		m_iswindowopen=false;
		// shutdown lets an already queued LoadLancamento task finish but accepts no new tasks; the
		// executor exists only in edit mode.
		if (execsrv!=null)
			execsrv.shutdown();
		super.onDestroy();
	}
	

// -------------------------------------------------------------------------------
// Variáveis do form
// -------------------------------------------------------------------------------		
	int esel_item_layout;
	/**
	 * Only "N" (insert) and "A" (update) are acted on by InsertUpdateMovObra1; onCreate also
	 * branches on these two values.
	 */
	String m_modo="";
	int m_numregisto=0;
	String m_id="";
	
	/**
	 * Holds the stock keys of the line to save (product, lot, location, reference and so on) plus
	 * Existencia. The product check sets it, the lot/reference dialog replaces it, and LimpaTudo
	 * clears it; butGravar_click refuses to save while it is null.
	 */
	Inventario item_umso=null;
	TextView txtNomeCliente;
	LinearLayout lo_SerialNumber=null;
	EditText txtSerialNumber;
	TextView txtVendedor,txtDescricaoProduto,txtData,txtObservacoes;
	TextView txtCodigo,txtDescricao,txtCliente;
	TextView lblDescProduto;
	ETextBox txtProduto;
	EValor evalQuantidade;	
	ETextBox txtObservacoesLinha;	
	Edata edatData;
	Esel eselTipo,eselExtra;
	ImageButton butGravar,butPesquisaProduto,butMais,butMenos,butVerProduto;
	/**
	 * Assigned a new object only when the product query finds the code, and set back to null when
	 * the check fails; butGravar uses null to mean the product is not validated yet.
	 */
	CTabProdutos m_produto;
	cPesqDescricao m_pesqdescpro;	
	/**
	 * The line last returned by the lot/reference dialog.
	 */
	DocLinha m_linhaRefLotes;
	/**
	 * In mode "A" this is built in onCreate from m_numregisto; its Quantidade and keys describe
	 * the row as it was before the edit, and InsertUpdateMovObra1 uses them to reverse the old
	 * stock effect.
	 */
	RegistoMovObra m_regMovObra;
	
	CTabConfigObras cfg_Obras;
	ObraServicos m_obraServicos;
	String mcabNumObra="",mcabDescricaoObra="",mcabDataInicio="",mcabCliente="";
	String mcabNomeCliente="",mcabVendedor="",mcabObservacoes="";
	CTabClientes m_cliente;
	/**
	 * True only while a save re-entered from the budget confirmation is running, so that nested
	 * call skips VerProdutonoOrcamento.
	 */
	boolean m_orcamentoConfirmado = false;
	String m_vendedor;
	
	private void LimpaTudo()
	{
		// Resets only the per-line state after a successful insert. Warehouse, phase, auto,
		// section, type and date are kept, so the next line reuses them; quantity returns to 1.
		item_umso=null;
		m_produto=null;
		m_regMovObra=null;
		txtProduto.setText("");
		lblDescProduto.setText("");
		txtObservacoesLinha.setText("");
		evalQuantidade._setValor(1);
		m_linhaRefLotes=null;
		txtObservacoesLinha.setText("");
	}	
	

// -------------------------------------------------------------------------------
// ON CREATE
// -------------------------------------------------------------------------------		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{				
		m_ctx = this;
		// Expects the extras set by GetBaseIntent; the bundle values decide the mode, the record
		// id and the row number used throughout.
		Bundle bundle=this.getIntent().getExtras();	
	 	m_modo=(String) bundle.getString("Modo");
	 	m_numregisto=(int) bundle.getInt("NumRegisto");	
	 	m_id=bundle.getString("Id");
	 	m_obraServicos=new ObraServicos();
	 	// Loads the record by Id; its Cliente builds m_cliente, and the product check later uses
	 	// m_cliente.Codigo in MovimentaProdutoCliente.
	 	m_obraServicos.LoadDBObra_T(m_ctx, m_id);	 	
	 	m_cliente=new CTabClientes(m_ctx,m_obraServicos.Cliente);	
	 	cfg_Obras=new CTabConfigObras();
	 	cfg_Obras.LoadDB(m_ctx);
	 	// In edit mode the stored row is read here synchronously, so mQuantAlterar is known before
	 	// any save or dialog runs; LoadLancamento later reloads it to fill the widgets.
	 	if (m_modo.equals("A"))	
	 	{
	 		m_regMovObra=new RegistoMovObra(m_ctx,m_numregisto);
	 		mQuantAlterar=m_regMovObra.Quantidade;
			setTitle("Lançamento de produtos (Editar)");
	 	}
	 	else
	 		setTitle("Lançamento de produtos (Inserir)");
	 	bigscr=Funcoes.boolean_IsBigDisplay();	 	
		// MainMod.displaySize values 2, 0 and 1 each pick a layout; only value 2 also sets a
		// custom Esel item layout.
		if (MainMod.displaySize==2)
		{
			esel_item_layout=R.layout.eselcustomitem_15;
			this.setContentView(R.layout.frmobras_mov_ins_peq);			
		}		
		else if (MainMod.displaySize==0)	
		{
			this.setContentView(R.layout.frmobras_mov_ins_med);
			esel_item_layout=0;
		}
		else if  (MainMod.displaySize==1)
		{
			this.setContentView(R.layout.frmobras_mov_ins_gra);
			esel_item_layout=0;
		}		
		
	    VerticalScrollView vsv=(VerticalScrollView)this.findViewById(R.id.frmobrasmov_ins_vsv);
	    // On smaller displays the list views inside the vertical scroll view are made
	    // non-scrollable.
	    if (bigscr==false)
	    	vsv._setScrollableListviews(false);	    
	    
//	Conteudo	    
	    lo_SerialNumber=(LinearLayout)findViewById(R.id.frmobrasmov_ins_LOSerialNumber);
	    txtSerialNumber=(EditText)findViewById(R.id.frmobrasmov_ins_txtNumeroSerie);	    	    
	    
	    txtObservacoesLinha=(ETextBox)findViewById(R.id.frmobrasmov_ins_txtObservacoesLinha);
	    
	    txtProduto=(ETextBox)findViewById(R.id.frmobrasmov_ins_txtProduto);
	    evalQuantidade=(EValor)findViewById(R.id.frmobrasmov_ins_evalQuantidade);	    
	    
	    lblDescProduto=(TextView)findViewById(R.id.frmobrasmov_ins_txtDescricaoProduto);
	    edatData=(Edata)findViewById(R.id.frmobrasmov_ins_edatData);
	    
//	Props    
	    txtProduto.setHint("Código do Produto");	   
	    evalQuantidade.setHint("Quantidade");	    
	    evalQuantidade.setEnabled(true);
	    evalQuantidade._setEditOnAlert(true);
	    evalQuantidade._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
	    m_pesqdescpro = (cPesqDescricao)findViewById(R.id.frmobrasmov_ins_PesqProDesc);
	    // A pick from the description search writes the code into the product field and runs the
	    // same check as typing it.
	    m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {
  			@Override
  			public void onClicou(String codigo) {
  				txtProduto.setText(codigo);
  				butVerProduto.performClick();
  			}
  		});
        eselExtra=(Esel)findViewById(R.id.frmobrasmov_ins_eselExtra);        
        // The Extra selector is filled from the record's own Extra list, using ' and ; as
        // separators.
        eselExtra._setLista(m_obraServicos.Extra, "'", ";");
	    if (m_obraServicos.Extra.trim().length()==2)
	    	eselExtra.setEnabled(false);    		    
	    
	    eselTipo=(Esel)findViewById(R.id.frmobrasmov_ins_eselTipo);
	    // The type selector's keys drive later branches: "S" enables the production check, the S+
	    // dialog mode, the stock limit and the negative stock sign, while "D" enables the
	    // return-balance check.
	    eselTipo._setLista(MainMod.Lista_TipoLancamento_Obras,":",";");
	    
	    // The warehouse table is created in code with no view of its own and reads the company
	    // database; the phase, auto and section tables come from the layout and read the obras
	    // database.
	    m_ctabArmazens=new CTabPesqDefault(m_ctx);
	    m_ctabArmazens._Init(m_ctx,"Armazens","Armazéns",false);	    
	    m_ctabArmazens._setDBName(MainMod.DB_EmpresaName);
	    
	    m_ctabFasesObra=(CTabPesqDefault)findViewById(R.id.frmobrasmov_ins_ctabFases);		    
	    m_ctabFasesObra._Init(m_ctx, "TabFasesObra", "Fases da Obra", false);
	    m_ctabFasesObra._setDBName(MainMod.DB_ObrasName);
	    
	    m_ctabAutoObra=(CTabPesqDefault)findViewById(R.id.frmobrasmov_ins_ctabAutos);		    
	    m_ctabAutoObra._Init(m_ctx, "TabAutos", "Autos da Obra", false);
	    m_ctabAutoObra._setDBName(MainMod.DB_ObrasName);
	    
	    m_ctabSeccaoObra=(CTabPesqDefault)findViewById(R.id.frmobrasmov_ins_ctabSeccoes);		    
	    m_ctabSeccaoObra._Init(m_ctx, "TabSeccoesObra", "Secções da Obra", false);
	    m_ctabSeccaoObra._setDBName(MainMod.DB_ObrasName);
	    
	    
	//	CTAB  	    
	    if (m_modo.equals("N"))
	    {
		    m_ctabArmazens._setConteudo(MainMod.config_UtilConfGeral.Armazem);
		    edatData._setDataNow();
	    }
		    	
		
//	Botões
	    butVerProduto=(ImageButton)findViewById(R.id.frmobrasmov_ins_butVerProduto);
	    butVerProduto.setOnClickListener(new View.OnClickListener() 
	    {
    		@Override
    		public void onClick(View v) 
    		{ 
			   // The typed code is cleaned of special characters first; a blank result does
			   // nothing, so an empty field never opens an alert.
			   String sprod=Funcoes.string_LimpaStringsChrEsp(txtProduto.getText().toString());
			   if (sprod.trim().length()==0)
				   return;
			   
			   // When ZerarProduto is 1, the code passes through Funcoes.string_Zerar with 15 and
			   // is written back, so the field shows the exact code that is looked up.
			   if (MainMod.config_ParamGeral.ZerarProduto==1)
			   {
				    sprod=Funcoes.string_Zerar(sprod, 15);
				    txtProduto.setText(sprod);	
			   }				    
			   
			   // Outside edit mode a warehouse must be chosen before the check runs; after the
			   // alert is dismissed, focus returns to the product field.
			   if (!m_modo.equals("A"))
			   {
			   		if (m_ctabArmazens._getConteudo().Codigo.length()==0)
			   		{
			   			Alert a=new Alert(m_ctx);
			   			VibraSounds.Play_Fail(m_ctx);
			   			a.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK");
			   			a.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
							@Override
							public void RetAlertWithTag(Context C, int Alert_ID, String Btn_ID, String Msg_ID, String Data,
									Object tag) {
								txtProduto.requestFocus();								
							}
						});
			   			return;
			   		}
			   }			   						
			   // The rest of the check runs in onTerminou with the converted code, which is also
			   // written back into the field; cc.Converte() below starts it.
			   ConverteCodigoProduto cc=new ConverteCodigoProduto(m_ctx,sprod);			   
			   cc.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {				
				@Override
				public void onTerminou(String codigoconvertido) {
					txtProduto.setText(codigoconvertido); 
					CTabProdutos pp=new CTabProdutos();
					pp.LoadDB(m_ctx, codigoconvertido);
					// A product whose Situacao row has Movimenta of 0 or less is blocked and the
					// field cleared. An unknown code leaves pp.Codigo blank and falls through to
					// the query below, which reports it as missing.
					if (pp.Codigo.trim().length()>0)
					{
						CTabSituacao crsp=new CTabSituacao();
						crsp.LoadDB(m_ctx, pp.Situacao);
						if (crsp.Movimenta<=0)
						{
							Funcoes.void_FechaTeclado(m_ctx, txtProduto);
							VibraSounds.Play_Fail(m_ctx);
				   			new Alert(m_ctx).ShowInfoAlert("Atenção", "Produto bloqueado !","Ok").show();
				   			txtProduto.setText("");
				   			return;
						}
					}					
					DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				    db.open();
				    
				    Inventario io = new Inventario();
				    io.Produto=codigoconvertido;
				    						    	
			 		CTabArmazens ap=new CTabArmazens();
				    ap.LoadDB(m_ctx, m_ctabArmazens._getConteudo().Codigo);
				    if (m_modo.equals("A"))
				    {				    	
				    	io.Armazem=ap.Codigo;
				    }				    
				    else				    
				    	io.Armazem=ap.Codigo;	
				    
				    
				    db.close();      		
					// A second company connection serves the client rule and the product query; it
					// is closed at the end of onTerminou on every path.
					db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				    db.open();
				    
				    // This check uses m_cliente, the work's client loaded in onCreate.
				    if (MainMod.MovimentaProdutoCliente(db, m_cliente.Codigo, codigoconvertido)==false)
				    {
				    	// Clearing m_produto here makes butGravar stop at its "not validated"
				    	// check if the user tries to save anyway.
				    	m_produto=null;
						lblDescProduto.setText("");
						Alert a=new Alert(m_ctx);
						VibraSounds.Play_Fail(m_ctx);
						txtProduto.setText("");
						a.ShowInfoAlert("Atenção!", "Não pode movimentar este produto para este cliente !", "OK").show();
						txtProduto.requestFocus(); 
				    }
				    else
				    {					    	 
					    
					    // Products with Medic equal to 1 are excluded, so they are reported as
					    // missing like unknown codes.
					    String query
					    ="Select * from Produtos Where Codigo=? and ifnull(Medic,0)<>1 ";			    						        
				        String[] args= new String[]
			        	{
						     codigoconvertido
						};	
						Cursor cursor = db.Database().rawQuery(query,args);    	   	        
				   	    if (cursor != null)
				   	    {
					   	    if (cursor.moveToFirst()) 
					   	    {	
					   	    	m_produto=new CTabProdutos(); 
					   	    	m_produto.LoadDB(m_ctx, codigoconvertido);
					   	    	StringBuilder sb=new StringBuilder();	
					   	    	String unvenda=cursor.getString(cursor.getColumnIndex("UnidadeVenda"));
					   	    	sb.append(m_produto.Descricao);
								// The label shows the description plus the sale unit in brackets
								// when UnidadeVenda is not blank, for example description ABC with
								// unit UN gives "ABC [UN]".
								if (unvenda.trim().length()>0)
						   	    	 sb.append(" [" + unvenda+"]");							   
						   		
					   	    	lblDescProduto.setText(sb.toString());
					   	    	lblDescProduto.setTextColor(Color.YELLOW);
					   	    	// The serial number row is shown and focused only when
					   	    	// Saft_SerialNumber equals "NoLanca"; otherwise it is hidden,
					   	    	// although its text is saved either way.
					   	    	if (m_produto.Saft_SerialNumber.equals("NoLanca"))
					   	    	{
					   	    		lo_SerialNumber.setVisibility(View.VISIBLE);					   	    		
					   	    		txtSerialNumber.requestFocus();
					   	    	}
					   	    	else
					   	    		lo_SerialNumber.setVisibility(View.GONE);
					   	    	
					   	    	// Default line with only product and description set; it is used
					   	    	// as is when no lot/reference dialog is needed.
					   	    	item_umso=new Inventario();					   	    	
					   	    	item_umso.Produto=codigoconvertido;
					   	    	item_umso.ProdutoDescricao=m_produto.Descricao;   
					   	    	
					   	    	// The lot/reference dialog opens when the product has Referencia
					   	    	// "1", Lote 1, or the configuration has VerLocalizaCli 1.
					   	    	if (m_produto.Referencia.equals("1")  
					   	    	|| m_produto.Lote==1  
					   	    	|| MainMod.config_UtilConfGeral.VerLocalizaCli==1)
						   		{    
					   	    		DocLinha dl=new DocLinha();
							   	    dl.setProduto(m_produto);
							   	    // When editing, the dialog's line starts from the stored
							   	    // quantity and keys so the user can keep or change the stored
							   	    // lot, location and the other keys.
							   	    if (m_modo.equals("A"))
							   	    {									   	    
								   	    dl.setQuantNormal(mQuantAlterar, false);
								   	    dl.setLote(m_regMovObra.Lote);
								   	    dl.setEstacao(m_regMovObra.Estacao);
								   	    dl.setSexo(m_regMovObra.Sexo);
								   	    dl.setReferencia(m_regMovObra.Referencia);
								   	    dl.setModelo(m_regMovObra.Modelo);
								   	    dl.setCor(m_regMovObra.Cor);
								   	    dl.setTamanho(m_regMovObra.Tamanho);
								   	    dl.setComprimento(m_regMovObra.Comprimento);
								   	    dl.setFornece(m_regMovObra.Fornecedor);
								   	    dl.setLocalizacao(m_regMovObra.Localizacao);	
							   	    }
							   	    // The dialog gets "S+" for type S and "S-" for every other
							   	    // type, together with the mode and the form date.
							   	    String ls="S+";
							   	    
							   	    if (eselTipo._getChave().equals("S"))
							   	    	ls="S+";
							   	    else
							   	    	ls="S-";		
									frmFacturaDlgSelRef dlg=new frmFacturaDlgSelRef(m_ctx,dl,m_modo,ls,edatData._getDataAMD());
									dlg.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
										
										@Override
										public void onSelect(boolean seleccionou, DocLinha linharef,double existencia) {
											
											// A selection rebuilds item_umso from the returned
											// line's keys and takes the returned existencia, which
											// butGravar_click uses for its stock limit.
											if (seleccionou)
							   				{
												m_linhaRefLotes=linharef;
							   					item_umso=new Inventario();					   	    	
							   					item_umso.Produto=linharef.getProduto().Codigo;
							   					item_umso.ProdutoDescricao=linharef.getProduto().Descricao;   
							   			   	    item_umso.Cor= linharef.getCor();                  
							   			   	    item_umso.Estacao= linharef.getEstacao();                
							   			   	    item_umso.Fornecedor=linharef.getFornece();            
							   			   	    item_umso.Localizacao=linharef.getLocalizacao();           
							   			   	    item_umso.Lote= linharef.getLote();                   
							   			   	    item_umso.Modelo=linharef.getModelo();                
							   			   	    item_umso.Referencia= linharef.getReferencia();          
							   			   	    item_umso.Sexo=linharef.getSexo();                   
							   			   	    item_umso.Tamanho=linharef.getTamanho();                
							   			   	    item_umso.Comprimento=linharef.getComprimento();           
							   			   	    item_umso.Existencia=existencia;			   					
							   				}
											else 
											{
												// On cancel, new mode just clears the field. Edit
												// mode closes the activity with RESULT_CANCELED,
												// because the stored line cannot be saved without
												// its keys.
												if (!m_modo.equals("A"))
												{
													txtProduto.setText("");												
													txtProduto.requestFocus();
												}		
												else
												{	
													setResult(RESULT_CANCELED);
													finish();
													
												}
											}											
										}
									});
									dlg.show();	
						   		}
					   	    	Funcoes.void_FechaTeclado(m_ctx, txtProduto);
					   	    		   	    	
					   	    }
				            else
				            {
				            	m_produto=null;
				    	    	lblDescProduto.setText("");
				            	Alert a=new Alert(m_ctx);
								VibraSounds.Play_Fail(m_ctx);
								txtProduto.setText("");
								a.ShowInfoAlert("Atenção!", "Produto Inexistente !\n("+codigoconvertido+")", "OK").show();
								txtProduto.requestFocus(); 
				            } 
				   	    	// The cursor is closed only when it is non-null, while the database is
				   	    	// closed on every path.
				   	    	cursor.close();
				   	    } 
				   	    }
				        db.close();         
					
				}//onterminou
			});
			   // Starts the conversion; everything after the code lookup happens in onTerminou
			   // above.
			   cc.Converte();
			   
			   return;
			   				
    		}
	    });
	    
	    butGravar=(ImageButton)findViewById(R.id.frmobrasmov_ins_butGravar);
	    butGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Checks run in this order and stop at the first failure: warehouse, section (only
				// when SeccaoObrigatoria is 1), product text, validated product, closed auto, then
				// the production message.
				if (m_ctabArmazens._getConteudo().Codigo.length()==0)
		   		{
		   			Alert a=new Alert(m_ctx);
		   			VibraSounds.Play_Fail(m_ctx);
		   			a.ShowInfoAlert("Atenção!", "Tem que preencher o armazém !", "OK").show();	   				   
		   			txtProduto.requestFocus();
		   			return;
		   		}
				int sg=cfg_Obras.SeccaoObrigatoria;
				if (sg==1 && m_ctabSeccaoObra._getConteudo().Codigo.trim().length()==0)
				{
					Alert a=new Alert(m_ctx);
		   			VibraSounds.Play_Fail(m_ctx);
		   			a.ShowInfoAlert("Atenção!", "Tem que preencher a secção !", "OK").show();
		   			return;
				}
				
					
				if (txtProduto.getText().toString().trim().length()==0)
				{
					Alert a=new Alert(m_ctx);
		   			VibraSounds.Play_Fail(m_ctx);
		   			a.ShowInfoAlert("Atenção!", "Tem que preencher o produto !", "OK").show();			   			
		   			txtProduto.requestFocus();
		   			return;
				}
				
				if (m_produto==null)
				{
					Alert a=new Alert(m_ctx);
		   			VibraSounds.Play_Fail(m_ctx);
		   			a.ShowInfoAlert("Atenção!", "Ainda não validou o produto !", "OK").show();		   		
		   			txtProduto.requestFocus();
		   			return;
				}
				
				boolean pode_efectuar_lancamentos=true;
				
				DB_Obras db_obras=new DB_Obras(m_ctx, MainMod.DB_ObrasName);
				db_obras.open();					
				
				// A blank auto is looked up as "0000", the same value InsertUpdateMovObra stores
				// for a blank Auto, so rows saved without an auto are matched.
				String scodauto=m_ctabAutoObra._getConteudo().Codigo;
				if (scodauto.trim().length()==0)
					scodauto="0000";
				String query="Select AutoFechado from MovObras Where Id=? and Auto=?";
				String[] args= new String[]
					{
					m_obraServicos.id,
					scodauto
					};		
				// Only the first matching row is read; with no rows fechado stays 0 and
				// lançamentos are allowed.
				int fechado=0;
				Cursor cursor = db_obras.Database().rawQuery(query,args);    	   	        
				if (cursor != null)
				{
				     if (cursor.moveToFirst()) 
				     {
				    	fechado=cursor.getInt(cursor.getColumnIndex("AutoFechado"));
				    	
				     }
				     cursor.close();
				}	
				if (fechado==1)				
					pode_efectuar_lancamentos=false;				
				
				db_obras.close();
					
				FuncoesWEuroGest_Val_Msg_RET vmret;
				DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			    db.open();
			    
			    // Only type "S" runs ValidaProdutoProducao, passing the typed quantity and
			    // mQuantAlterar so that an edit can count its stored amount; other types use a
			    // fresh result object.
			    if (eselTipo._getChave().equals("S"))
			    {			    	
			    	vmret=MainMod.ValidaProdutoProducao(db, m_obraServicos.Codigo, txtProduto.getText().toString(), evalQuantidade._getValor(),mQuantAlterar);
			    }
			    else
			    {
			    	vmret=new FuncoesWEuroGest_Val_Msg_RET();
			    }
			    
			    // A line with a blank location takes the product's last known location from
			    // getUltimaLocalizacao before it is saved.
			    if (item_umso.Localizacao.trim().length()==0)
			    {
			    	CTabProdutos prod=new CTabProdutos();
			    	prod.LoadDB(db, item_umso.Produto);
					item_umso.Localizacao=prod.getUltimaLocalizacao(m_ctx);
			    }
			    db.close();
			    
				// The closed-auto refusal is reported only after the company connection is closed,
				// and it stops the save.
				if (pode_efectuar_lancamentos==false)
				{
					Alert a=new Alert(m_ctx);
		   			VibraSounds.Play_Fail(m_ctx);
		   			a.ShowInfoAlert("Atenção!", "Não pode efectuar lançamentos para este Auto porque este já se encontra encerrado !", "OK").show();		   		
		   			
		   			return;
				}
				
				// A non-empty message is shown as a question with two buttons; only Alert_ID 1
				// continues to butGravar_click, and any other answer drops the save.
				if (vmret.Msg.trim().length()>0)
				{
					Alert a=new Alert(m_ctx);
					a.setOnRetAlertListener(new Alert.RetAlertListener() {						
						@Override
						public void RetAlert(Context C, int Alert_ID, String Btn_ID,String Msg_ID, String Data) {
							if (Alert_ID==1)
								butGravar_click(m_ctabArmazens._getConteudo());
						}
					});
		   			a.Show2ButtonAlert("Atenção", vmret.Msg, "Ok", "Cancelar");
		   			return;
				}
				else
					butGravar_click(m_ctabArmazens._getConteudo());	
					
			}
		});
	    
	    butPesquisaProduto=(ImageButton)findViewById(R.id.frmobrasmov_ins_butPesqProd);
	    butPesquisaProduto.setOnClickListener(new View.OnClickListener() 
	    {	
			@Override
			public void onClick(View v) 
			{	
				
				// A product chosen in the search dialog is written into the field and goes through
				// the full check; a blank code is ignored.
				CTabPesqProdutos pp=new CTabPesqProdutos(m_ctx);
				pp._Init(m_ctx, true, false, true);
				pp.setOnClicouListener(new CTabPesqProdutos.onClicouListener() {
					@Override
					public void onClicou(CTabProdutos produto) 
					{
						if (produto.Codigo.trim().length()>0)
						{
							txtProduto.setText(produto.Codigo);
							butVerProduto.performClick();
							
						}								
					}
				});
				pp._ShowPesquisa();				
										
				
			}
		});
	    
//	    
		butMais=(ImageButton)findViewById(R.id.frmobrasmov_ins_butMais);
		butMais.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
	
				// Each press adds exactly 1 whatever the number of decimals configured.
				double vlr=evalQuantidade._getValor()+1;
				evalQuantidade._setValor(vlr);
	
			}
	
		});
	
//	    
		butMenos=(ImageButton)findViewById(R.id.frmobrasmov_ins_butMenos);
		butMenos.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) 
			{	
				// The quantity goes down by 1 only while it is above zero.
				double vlr=evalQuantidade._getValor();
				if (vlr>0)
					evalQuantidade._setValor(vlr-1);
				else
					evalQuantidade._setValor(evalQuantidade._getValor());			
				
			}
	
		});
		
		evalQuantidade=(EValor)findViewById(R.id.frmobrasmov_ins_evalQuantidade);
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView prod, int actionId, KeyEvent event) {
			
				// Pressing the keyboard action runs the product check; returning false leaves the
				// default editor action handling in place.
				txtProduto.setText(prod.getText());
				butVerProduto.performClick();
				txtProduto.requestFocus();
				return false;
			}
		});
		
		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View prod) {
				
				// A long press opens the scanner only when the field is empty; the scanned code
				// comes back through onActivityResult under MainMod.FRMSCANNER_0.
				if (txtProduto.getText().toString().trim().length()==0)
				{
					Intent intent=frmScanner_0.GetBaseIntent(m_ctx);
					startActivityForResult(intent, MainMod.FRMSCANNER_0);
				}
				return false;
			}
		});
		
		
		// Edit mode fills the widgets from the stored row in the background; new mode starts at
		// quantity 1 with focus on the product.
		if (m_modo.equals("A"))
			LoadLancamento();
		else
		{		
			
			evalQuantidade._setValor(1);
			txtProduto.requestFocus();
		}		
		super.onCreate(savedInstanceState);
		
	}
	
	
// -------------------------------------------------------------------------------
// END ON CREATE
// -------------------------------------------------------------------------------	
	
	
	private void InsertUpdateMovObra(ContentValues vals,boolean sirc)
	{
		// Works on a copy so the caller's values stay unchanged; the dialog listener below writes
		// into this copy before saving it.
		ContentValues cv=new ContentValues();
		cv.putAll(vals);
		
		// The flags are reset on each call, so a previous line's values never carry into this one.
		poutuni=0;
		pdiversos=0;
		prequisitados=0;		
				
		// Blank Fase and Auto are stored as "0000"; butGravar looks up closed autos with the same
		// value.
		if (cv.getAsString("Fase").trim().length()==0)
		{
			cv.remove("Fase");
			cv.put("Fase","0000");
		}			
		if (cv.getAsString("Auto").trim().length()==0)
		{
			cv.remove("Auto");
			cv.put("Auto","0000");
		}			
			

		// Verificar se este produto é diverso/requisitado/tem outras unidades
		String sprod=cv.getAsString("Produto");
		String sarm=cv.getAsString("Armazem");
		
		DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	    db.open();
		// poutuni becomes 1 only when the product row has OutUnidades=1, and ouniCod then
		// preselects its unit in the dialog.
		String query="Select OutUnidades, OutUniCod from Produtos Where Codigo=? and OutUnidades=1";
		String[] args= new String[]{sprod};
		
		Cursor cursor = db.Database().rawQuery(query,args);
		String ouniCod="";	
   	    if (cursor != null)
   	    {
	   	    if (cursor.moveToFirst()) 
	   	    {	
	   	    	ouniCod=cursor.getString(cursor.getColumnIndex("OutUniCod"));
	   	    	poutuni=cursor.getInt(cursor.getColumnIndex("OutUnidades"));		
	   	    }
	   	    cursor.close();
   	    }
   	    // pdiversos marks the two configured ProdDiversos codes, and prequisitados marks
   	    // cfg_Obras.produto1 and produto2.
   	    if (sprod.equals(MainMod.config_ParamGeral.ProdDiversos) || sprod.equals(MainMod.config_ParamGeral.ProdDiversos2))
   	    	pdiversos=1;   	    	
   	    else
   	    	pdiversos=0;
   	    
   	    if (sprod.equals(cfg_Obras.produto1) || sprod.equals(cfg_Obras.produto2))
   	    	prequisitados=1;   	    	
   	    else
   	    	prequisitados=0;
   	    
	    db.close();
		
	
	    
		// Composition lines pass sirc true, which clears pdiversos and prequisitados so that they
		// need no observation and hide the price section; poutuni still applies to them.
		if (sirc)
	   	{
	   		pdiversos=0;
	   		prequisitados=0;
	   	}
	   	
	   	
		// These products need a non-blank observation, which is read from the form's line
		// observation field even for composition lines.
		if (pdiversos==1 || prequisitados==1)
	   	{
	   		if (txtObservacoesLinha.getText().toString().trim().length()==0)
	    	{
	    		Alert a=new Alert(m_ctx);
	    		VibraSounds.Play_Fail(m_ctx);
	    		a.ShowInfoAlert("Atenção!", "Tem que preencher a observação !", "OK").show();
	    		return;
	    	}
	   	}
		
		// With any flag set, the row is saved only from the dialog's Continuar button; otherwise
		// it is written directly.
		if (pdiversos==1 || poutuni==1 || prequisitados==1)
		{
			
			final Dialog dlg=new Dialog(m_ctx);
			dlg.setContentView(R.layout.frmobrasmov_ins_outuni_pmcdiv);
			
			
			Esel eselOutUni=(Esel)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_eselOutUni);
			
			// This local quantity shadows the form field: it only fills OutUniQuant, while
			// Quantidade in cv keeps the form's value.
			EValor evalQuantidade=(EValor)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_evalQuantidade);
			evalQuantidade._setEditOnAlert(true);
			evalQuantidade._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
			evalQuantidade._setValor(0);
			

			EValor evalPVenda=(EValor)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_evalPVenda);
			evalPVenda._setEditOnAlert(true);
			evalPVenda._setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
			evalPVenda._setValor(0);
			
			
			final EValor evalPCusto=(EValor)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_evalPCusto);
			evalPCusto._setEditOnAlert(true);
			evalPCusto._setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
			evalPCusto._setValor(0);
			
			final EValor evalPCompra=(EValor)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_evalPCompra);
			evalPCompra._setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
			
			evalPCompra._setEditOnAlert(true);
			evalPCusto._setValor(0);
					
			
			LinearLayout LayPMC=(LinearLayout)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_layPMC);
			// The price section is hidden unless the product is diversos or requisitados, and the
			// extra unit section is hidden unless poutuni is 1.
			if (pdiversos+prequisitados==0)
				LayPMC.setVisibility(View.GONE);
			
			LinearLayout LayOutUni=(LinearLayout)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_layOutUni);
			if (poutuni==0)
				LayOutUni.setVisibility(View.GONE);
			
			// The dialog stays disabled until LoadEselOutUni has filled the unit list, then that
			// task enables it again.
			LinearLayout loutr=(LinearLayout)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_layOutMain);
			loutr.setEnabled(false);
			
			LoadEselOutUni leu=new LoadEselOutUni(loutr,eselOutUni,ouniCod);
			leu.execute();
			
			eselOutUni.requestFocus();
			ImageButton vi=(ImageButton)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_butContinuar);
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					double qtd= evalQuantidade._getValor();
					String skeoutuni=eselOutUni._getChave();
					double pcusto=evalPCusto._getValor();
					double pcompra=evalPCompra._getValor();
					double pvenda=evalPVenda._getValor();
					// Unit and quantity are checked only for products with extra units; otherwise
					// the values are saved as entered, zeros included.
					if (poutuni==1)
					{
						if (skeoutuni.trim().length()==0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("ATENÇÃO", "Tem que preencher as outras unidades!", "OK").show();
							return;
						}
						
						if (qtd<=0)
						{
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("ATENÇÃO", "A quantidade não pode ser igual ou inferior a Zero!", "OK").show();
							return;
						}							
					}
					// The dialog's values and the three flags are added to cv and the row is
					// saved; the dialog is closed after the save returns.
					cv.put("OutUniCod", skeoutuni);
					cv.put("OutUniQuant", qtd);
					
					cv.put("OutUniCod",skeoutuni);
					cv.put("OutUniQuant",qtd);
					cv.put("UPCusto",pcusto);
					cv.put("UPCompra",pcompra);
					cv.put("PVendaDiv",pvenda);
					cv.put("ActualizaCustosDiversos",1);
					
					cv.put("PDiversos",pdiversos);
					cv.put("PRequisitado",prequisitados);
					cv.put("POutUni",poutuni);
					
					
					InsertUpdateMovObra1(cv);
					dlg.dismiss();					
				}
			});			
			
			// Cancel closes the dialog without saving; the form keeps its values so the user can
			// try again.
			ImageButton vc=(ImageButton)dlg.findViewById(R.id.frmobrasmov_ins_outuni_pmcdiv_butCancelar);
			vc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlg.dismiss();											
				}				
			});
			
			dlg.show();
		}
		else
	    InsertUpdateMovObra1(cv);
	}	
	
	
	/**
	 * Writes the row to MovObras, applies its stock effect, then either closes the activity (edit)
	 * or resets the form for the next line (new).
	 */
	private void InsertUpdateMovObra1(ContentValues vals)
	{		    
		DB_Obras db=new DB_Obras(m_ctx, MainMod.DB_ObrasName);
	    db.open();
	    
	    if (m_modo.equals("N"))
	    {	    	 
	    	// New rows get a fresh braced upper-case UUID as recid plus Enviado 0 and RegistoLocal
	    	// 1; the recid is passed to LoadComposicao so component rows can point back to this
	    	// row.
	    	vals.put("recid", "{"+ UUID.randomUUID().toString().toUpperCase()+"}");
	    	vals.put("Enviado", 0);
	    	vals.put("RegistoLocal", 1);
	    	db.Insert("MovObras", vals);	    	
	    }		    	
	    else if (m_modo.equals("A"))
	    {
	    	// Edits update the row numbered m_numregisto in place, keeping its existing recid.
	    	db.Update("MovObras", vals, m_numregisto);	    	
	    }	    	
	    db.close();
	    
	    DB_Empresa dbemp=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	    dbemp.open();
	    
			    
	    double quant=vals.getAsDouble("Quantidade");
	    double quantAlt=0;
	    if (m_modo.equals("A"))
	    	quantAlt=m_regMovObra.Quantidade;
	     
	    // Type "S" lowers stock and every other type raises it: a quantity of 5 with type S is
	    // applied as -5.
	    if (vals.getAsString("TipoLancamento").equals("S"))
	    {
	    	quant=quant*(double)-1;
	    	quantAlt=quantAlt*(double)-1;
	    }
	    
	    // When editing, the quantity stored before the edit is first put back into stock and then
	    // the new quantity is applied. For example, type S with 4 before and 6 now gives quantAlt
	    // -4, so the first call adds +4 and the second adds -6. The first call uses the stored
	    // line's product, location and lot keys, and the second uses the new line's.
	    if (m_modo.equals("A"))
	    {
	    	FuncoesWEuroGest.UpdateProdutosExistencias
	    	(
	    			dbemp,
	    			m_regMovObra.Produto,
	    			m_regMovObra.Localizacao,
	    			m_regMovObra.Lote,
	    			m_regMovObra.Estacao,
	    			m_regMovObra.Sexo,
	    			m_regMovObra.Referencia,
	    			m_regMovObra.Modelo,
	    			m_regMovObra.Cor,
	    			m_regMovObra.Tamanho,
	    			m_regMovObra.Comprimento,
	    			m_regMovObra.Fornecedor,
	    			quantAlt*(double)-1		    			
	    	);	    	
	    	FuncoesWEuroGest.UpdateProdutosExistencias
		    (
		    			dbemp,
		    			vals.getAsString("Produto"),
		    			vals.getAsString("Localizacao"),
		    			vals.getAsString("Lote"),
		    			vals.getAsString("Estacao"),
		    			vals.getAsString("Sexo"),
		    			vals.getAsString("Referencia"),
		    			vals.getAsString("Modelo"),
		    			vals.getAsString("Cor"),
		    			vals.getAsString("Tamanho"),
		    			vals.getAsString("Comprimento"),
		    			vals.getAsString("Fornecedor"),
		    			quant		    			
		    );  
	    }	    
	    else
	    {
	    	// New rows need only one stock update, keyed by the values just saved.
	    	FuncoesWEuroGest.UpdateProdutosExistencias
		    (
		    			dbemp,
		    			vals.getAsString("Produto"),
		    			vals.getAsString("Localizacao"),
		    			vals.getAsString("Lote"),
		    			vals.getAsString("Estacao"),
		    			vals.getAsString("Sexo"),
		    			vals.getAsString("Referencia"),
		    			vals.getAsString("Modelo"),
		    			vals.getAsString("Cor"),
		    			vals.getAsString("Tamanho"),
		    			vals.getAsString("Comprimento"),
		    			vals.getAsString("Fornecedor"),
		    			quant		    			
		    );  
	    }	    
		    
	    dbemp.close();
	    
	    // Composição
	    if (m_modo.equals("N"))
	    {	    	
	    	// Component lines are looked up only for new rows, using the unsigned quantity, the
	    	// row's warehouse and date, and the recid set above.
	    	new LoadComposicao(vals.getAsString("Produto"),vals.getAsString("Armazem"), vals.getAsDouble("Quantidade"), vals.getAsString("Data"),vals.getAsString("recid")).execute();	    	
	    }
	    
	    if (m_modo.equals("A"))
    	{
			// Edit mode returns RESULT_OK and closes; new mode stays open with the header fields
			// kept for the next line.
			setResult(RESULT_OK);
	    	finish();
    	}
	    else
	    {
			txtProduto.setText("");
		    lblDescProduto.setText("");
		    txtSerialNumber.setText("");
			lo_SerialNumber.setVisibility(View.GONE);			
			txtProduto.requestFocus();
	    	Toast.makeText(m_ctx, "Registo gravado com sucesso!", Toast.LENGTH_SHORT).show();	    	
		    LimpaTudo();
			txtProduto.requestFocus();
	    }		    
    	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try{
			if(resultCode == RESULT_OK) { 
				if(requestCode == MainMod.FRMSCANNER_0) { 
					// The scanner result is treated like a typed code and checked at once; any
					// exception, such as missing extras, is only logged.
					String barCode = intent.getExtras().getString("barcode"); 	
					txtProduto.setText(barCode);
					txtProduto.requestFocus();
					butVerProduto.performClick();
				} 
			} 
		}
		catch(Exception e){ 
			Log.e("Scan", e.getMessage(),e); 
		} 
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private double SaldoProdutoObra(String sCodProd)
	{
		// Returns the total of type "S" rows minus the total of type "D" rows for this record and
		// product. For example, S rows of 10 and 4 with a D row of 3 give 11.
		double tot=0;
		DB_Obras db=new DB_Obras(m_ctx, MainMod.DB_ObrasName);
		db.open();

		String selquery="Select sum(Quantidade) as soma from MovObras Where TipoLancamento='S' and id=? and Produto=?";			    						        
		String[] args= new String[]
		{
				m_id,
				sCodProd
		};	
		Cursor cursor;
		cursor = db.Database().rawQuery(selquery,args);
		if (cursor != null)
		{
			if (cursor.moveToFirst()) 
			{				
				tot+=cursor.getDouble(cursor.getColumnIndex("soma"));				
			}
			cursor.close();	
		}
		
		selquery="Select sum(Quantidade) as soma from MovObras Where TipoLancamento='D' and id=? and Produto=?";			    						        
		args= new String[]
		{
				m_id,
				sCodProd
		};			
		cursor = db.Database().rawQuery(selquery,args);
		if (cursor != null)
		{
			if (cursor.moveToFirst()) 
			{				
				tot-=cursor.getDouble(cursor.getColumnIndex("soma"));				
			}
			cursor.close();	
		}
   	    db.close();
   	    return tot;   	
	}
	
	private String GetArmazem(String num)
	{
		// Returns the Armazem of the highest NumRegisto row in MovObras for the given Obra, or ""
		// when there is none.
		String sarmazem="";	    
    	DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	   	db.open();	    		   	
	   	String query="Select Armazem From MovObras  Where Obra=? Order By NumRegisto Desc";		    						        
	   	String[] args= new String[]{num};
	   		
	   	Cursor cursor = db.Database().rawQuery(query,args);    	   	            	   	    
	   	if (cursor != null)
	    {   
		    if (cursor.moveToFirst()) 
		    {			    	    		    
		    	sarmazem=cursor.getString(cursor.getColumnIndex("Armazem"));
		    }
		    cursor.close();
	    }	    
	   	db.close();
	   	return sarmazem;
	}
	
	
	// -------------------------------------------------------------------------------
	// Botões
	// -------------------------------------------------------------------------------		
		
		private void butGravar_click(final CTabDefault defArmazem)
		{
			// Final checks before building the row: a chosen line, a positive quantity, the stock
			// limit, the return balance and the budget. defArmazem is only passed on when the
			// budget confirmation re-runs this method.
			if (item_umso==null)
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o Localização/Lote/Referência!", "Ok").show();
				return;
			}
			
			if (evalQuantidade._getValor()<=0)
			{
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade inválida!", "Ok").show();
				return;
			}
			
			// The stock limit applies only to type "S" lines whose item_umso has CtrlExistencia 1.
			// When editing, the stored quantity is added back because it is reversed first:
			// Existencia 2 with a stored 5 allows up to 7, and 8 is refused.
			if (item_umso.CtrlExistencia==1)
			{   
				if (eselTipo._getChave().equals("S"))
				{
					double quant_existe=evalQuantidade._getValor();	
					double limite=item_umso.Existencia;
					if (m_modo.equals("N")==false)
						limite+=m_regMovObra.Quantidade;
					if (quant_existe > limite)
					{
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente (ex:" + item_umso.Existencia + ") !", "Ok").show();
						return;								
					}
				}			
			}  
			
			
			// With ControlaDevol on, a return may not exceed what was issued minus returned; when
			// editing, the stored quantity is added back. For example, S total 10 and D total 3
			// give 7, and editing a stored D of 3 allows up to 10.
			if (cfg_Obras.ControlaDevol==1 && eselTipo._getChave().equals("D"))
		    {
		    	double sald=SaldoProdutoObra(item_umso.Produto);
		    	if (m_modo.equals("A"))
		    		sald+=m_regMovObra.Quantidade;
		    	if (sald<evalQuantidade._getValor())
		    	{
			    	VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode lançar esta quantidade porque ultrapassou a quantidade lançada (" + sald + ") !", "Ok").show();
					return;
		    	}
		    }				
		    
			// The budget check shows its own messages, so a false result just stops the save. After
			// Continuar on its question, the save runs again past this check.
			if (!m_orcamentoConfirmado && m_obraServicos.VerProdutonoOrcamento(m_ctx, item_umso.Produto, evalQuantidade._getValor(), eselTipo._getChave(), new Runnable() {
				@Override
				public void run() {
					// The flag is set only around the nested call and cleared afterwards, so the
					// next save asks about the budget again.
					m_orcamentoConfirmado = true;
					butGravar_click(defArmazem);
					m_orcamentoConfirmado = false;
				}
			})==false)
				return;
			
			CTabProdutos prod=new CTabProdutos();
			prod.LoadDB(m_ctx, item_umso.Produto);
			
			ContentValues vals=new ContentValues();
			// FO is 0 for products with Portes or Servico equal to "1", and 1 otherwise.
			if (prod.Portes.equals("1") 
			|| prod.Servico.equals("1"))
				vals.put("FO", 0);
			else
				vals.put("FO", 1);
			
			vals.put("id", m_obraServicos.id);
			vals.put("obra", m_obraServicos.Codigo);
			vals.put("Armazem",m_ctabArmazens._getConteudo().Codigo);
			vals.put("Localizacao",item_umso.Localizacao);
			vals.put("TipoLancamento",eselTipo._getChave());
				vals.put("Produto",item_umso.Produto);
				vals.put("DescricaoProduto",item_umso.ProdutoDescricao);
				vals.put("Lote",item_umso.Lote);
				vals.put("Estacao",item_umso.Estacao);
				vals.put("Sexo",item_umso.Sexo);
				vals.put("Referencia",item_umso.Referencia);
				vals.put("Modelo",item_umso.Modelo);
				vals.put("Cor",item_umso.Cor);
				vals.put("Tamanho",item_umso.Tamanho);
				vals.put("Comprimento",item_umso.Comprimento);
				vals.put("Fornecedor",item_umso.Fornecedor);
			vals.put("Quantidade",evalQuantidade._getValor());
			vals.put("Data",edatData._getDataAMD());
			vals.put("Fase",m_ctabFasesObra._getConteudo().Codigo);
			vals.put("Auto",m_ctabAutoObra._getConteudo().Codigo);			
			vals.put("Seccao",m_ctabSeccaoObra._getConteudo().Codigo);
			vals.put("Observacoes",txtObservacoesLinha.getText().toString());
			vals.put("SyncStatus","");
			vals.put("Utilizador",MainMod.config_Utilizador); 
			vals.put("Vendedor",MainMod.config_ExportVendedores.Vendedor);
			
			// Extra unit fields start blank and at zero; InsertUpdateMovObra's dialog overwrites
			// them when it is shown.
			vals.put("OutUniCod","");
			vals.put("OutUniQuant",0);
			
			vals.put("SAFT_SerialNumber",  txtSerialNumber.getText().toString());
			
			vals.put("Extra",  eselExtra._getChave());
			
			// false marks a main line, so the diversos and requisitados rules apply in
			// InsertUpdateMovObra.
			InsertUpdateMovObra(vals,false);
		}
		
	
		/**
		 * Reads the composicao rules of a newly saved product, works out which component stock
		 * rows and quantities it consumes, then lets the user confirm them or saves them directly.
		 */
		private class LoadComposicao extends AsyncTask<String, Void, Boolean> {
		    
		    ArrayList<Composicao> m_Composicao;
		    private ComposicaoAdapterOFFL m_adapterComposicao;
		    ListView m_lvwComposicao;
		    int m_inibirmsgaviso=0;
		    String m_produto, m_armazem, m_data, m_pbase_recid;
		    double m_quantidade;
		    
		    /**
		     * All values are captured when the task is built, so later changes to the form do not
		     * affect the lookup.
		     */
		    public LoadComposicao(String vProduto, String vArmazem, double vQtd, String vdata, String vRecid) 
		    {
		    	m_produto=""; m_armazem=""; m_quantidade=0; m_data="";m_pbase_recid="";
		        m_produto=vProduto; m_armazem=vArmazem; m_quantidade=vQtd; m_data=vdata;m_pbase_recid=vRecid;
		    }
		    
		    /**
		     * Shown in onPreExecute and dismissed in onPostExecute, whatever the outcome.
		     */
		    private final ProgressDialog m_dialog = new ProgressDialog(frmObrasMov_Ins.this);

		    @Override
		    protected void onPreExecute() 
		    {
		        m_dialog.setMessage("Aguarde por Favor");
		        m_dialog.show();
		        	
		        super.onPreExecute();
		    }
		    
		    @Override
		    protected Boolean doInBackground(final String... args) 
		    {
		    	boolean ret=false;
		    	m_Composicao=new ArrayList<Composicao>();
		              
		        DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				db.open();
				
				// Rules apply when the date falls within DataInicial and Datafinal, or when both
				// are blank; the dates are compared as strings against the saved row's Data.
				String tquery="Select composicao.*, produtos.FormulaLote, produtos.ControlaDataValidade_Fabrico " +
						      " from composicao " +
						      " inner join produtos on produtos.Codigo=composicao.Produto " +
						      " where produto=? " +
						      " and ((DataInicial<=? and Datafinal>=?) or (DataInicial='' and Datafinal='')) ";
			    String[] targs= new String[] {m_produto, m_data, m_data};
				
			    Cursor tcursor = db.Database().rawQuery(tquery,targs);					
				if (tcursor != null)
				{
					while (tcursor.moveToNext())
					{
						// Overwritten for each rule row read, so the last rule processed decides
						// whether the confirmation dialog is skipped.
						m_inibirmsgaviso=tcursor.getInt(tcursor.getColumnIndex("InibirMensagemAviso"));
						// se QtyCtrl>0 e a quantidade a lançar for inferior a QtyCtrl, então não faz as componentes; caso a QtyCtrl<=0 
						//faz sempre as componentes, independentemente da quantidade que se esteja a lançar do Produto APlicar.
						double qtyctrl=tcursor.getDouble(tcursor.getColumnIndex("QtyCtrl"));
						
						if (qtyctrl>0 && qtyctrl>m_quantidade)
						{
							// This break ends the loop over all remaining rules, not just the
							// current one.
							break;
						}
						else
						{
							// A non-blank ArmazensConsiderar is matched by substring against the
							// warehouse; no match also ends the rule loop.
							String sarmcons=tcursor.getString(tcursor.getColumnIndex("ArmazensConsiderar"));
							if (sarmcons.trim().length()>0)
							{
								if (sarmcons.contains(m_armazem)==false)
								{
									break;										
								}
							}
							
						}
						
						
						// se a QtyCtrl>0 e este for menor ou igual à Quantidade a lançar, então fazer o produto "repetido" conforme o m_quantidade/qtyctrl, 
						//truncado, isto é sem decimal; caso contrário multiplica pela quantidade a lançar
						double multi=m_quantidade;
						// Example: quantity 7 with QtyCtrl 3 gives multi floor(7/3)=2, and a rule
						// Quantidade of 1.5 then needs 3. With QtyCtrl 0, multi is 7 and 10.5 are
						// needed.
						if (qtyctrl>0 && m_quantidade >= qtyctrl) multi=Math.floor(m_quantidade/qtyctrl);
						double QuantNec=multi*tcursor.getDouble(tcursor.getColumnIndex("Quantidade"));
						
						int formulalotes=tcursor.getInt(tcursor.getColumnIndex("FormulaLote"));
						int ctrldatalote=tcursor.getInt(tcursor.getColumnIndex("ControlaDataValidade_Fabrico"));
						String prodcompor=tcursor.getString(tcursor.getColumnIndex("ProdutoComp"));
					    String orderlotes="";
						// Combinations of FormulaLote and ControlaDataValidade_Fabrico not listed
						// here leave orderlotes empty, so the stock rows come back in no set
						// order.
						if (formulalotes==1){//lote FIFO..
							if (ctrldatalote==1){//lote FIFO c/data fabrico..
								orderlotes=" Order by TabLotes.DataFabrico,TabLotes.DataValidade, ProdutosInventario.Lote,TabLotes.DataValidade";
							}															
							if (ctrldatalote==2){//lote FIFO c/data validade..
								orderlotes=" Order by TabLotes.DataValidade,TabLotes.DataFabrico,ProdutosInventario.Lote,TabLotes.DataFabrico";
							}
						}
						if (formulalotes==2){//lote LIFO..
							if (ctrldatalote==1){//lote LIFO c/data fabrico..
								orderlotes=" Order by TabLotes.DataFabrico Desc,ProdutosInventario.Lote,TabLotes.DataValidade";
							}															
							if (ctrldatalote==2){//lote LIFO c/data validade..
								orderlotes=" Order by TabLotes.DataValidade Desc,ProdutosInventario.Lote,TabLotes.DataFabrico";
							}
						}
						if (formulalotes==3){//lote niveis de validade..
							if (ctrldatalote==1){//lote niveis data fabrico..
								orderlotes=" Order by TabLotes.DataFabrico ,TabLotes.DataValidade, ProdutosInventario.Lote";
							}															
							if (ctrldatalote==2){//lote niveis data validade..
								orderlotes=" Order by TabLotes.DataValidade ,TabLotes.DataFabrico, ProdutosInventario.Lote";
							}
						}
						
						String lquery="";
						// Candidate stock rows are the component's existences in the same
						// warehouse as the saved line, with lot dates when TabLotes has them.
						lquery=" select ProdutosExistencias.NumRegisto,ProdutosExistencias.Codigo,Produtos.Descricao,ProdutosExistencias.Localizacao, "+
				    	   	           "ProdutosExistencias.Armazem,ProdutosExistencias.Lote,"+					    	   	           
							           "ProdutosExistencias.QuantExiste as Existencia, "+						           						           
							           " TabLotes.DataFabrico, TabLotes.DataValidade  ";
							           					    	   	           
			    	   	lquery+=" from ProdutosExistencias" +
		                    " left outer join TabLotes on TabLotes.Codigo=ProdutosExistencias.Lote and TabLotes.Produto=ProdutosExistencias.Codigo "+
		                    " left outer join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo "+
		                    " Where ProdutosExistencias.Codigo=? and ProdutosExistencias.Armazem=? ";
						lquery+=orderlotes;
						
						String[] margs= new String[] {prodcompor,m_armazem};
						Cursor cursor=db.Database().rawQuery(lquery,margs);																		
				   	    if (cursor != null)
				   	    {	
				   	    	while (cursor.moveToNext()) 
					   	    {							   	    							   	    	
				   	    		Inventario ip=new Inventario();
								ip.LoadDBRegisto(db, cursor.getInt(cursor.getColumnIndex("NumRegisto")));
								
								double existe=cursor.getDouble(cursor.getColumnIndex("Existencia"));
								

								String lote= cursor.getString(cursor.getColumnIndex("Lote"));
								// The price mode comes from the rule row, not the stock row, so
								// every stock row of one rule uses the same price mode.
								int preco_baseado_vigora=tcursor.getInt(tcursor.getColumnIndex("PrecoVigora_Comp"));
								
								// Lotes sem existência são ignorados
								if (existe<=0 && lote.trim().length()>0)
								{
									continue;
								}
								
								// Rows without a lot are kept even when their existence is zero or
								// negative.
								Composicao prodr=new Composicao();
								prodr.Produto_Relacionado=ip;
								prodr.Selecionado=1;									
								prodr.Codigo=cursor.getString(cursor.getColumnIndex("Codigo"));
							    prodr.Descricao=cursor.getString(cursor.getColumnIndex("Descricao"));
							    prodr.Existencia=existe;
							    prodr.Quantidade=tcursor.getDouble(tcursor.getColumnIndex("Quantidade"))*multi;
							    prodr.Armazem=m_armazem;
							    prodr.Lote=cursor.getString(cursor.getColumnIndex("Lote"));
							    prodr.Localizacao=cursor.getString(cursor.getColumnIndex("Localizacao"));
							    prodr.DataFabrico=cursor.getString(cursor.getColumnIndex("DataFabrico"));
							    prodr.DataValidade=cursor.getString(cursor.getColumnIndex("DataValidade"));								    
							    // With PrecoVigora_Comp 1, the price type is "PrecoVenda" followed
							    // by the rule's Preco column and the price is 0; otherwise it is
							    // "PrecoComp" with the rule's PrecoValor.
							    if (preco_baseado_vigora==1)
							    {
								    prodr.TipoPrecoAplicar="PrecoVenda"+tcursor.getString(tcursor.getColumnIndex("Preco"));
								    prodr.Preco=0;
							    }
							    else
							    {
							    	prodr.TipoPrecoAplicar="PrecoComp";
								    prodr.Preco=tcursor.getDouble(tcursor.getColumnIndex("PrecoValor"));
							    }
							   
							    // Se é um produto com Lote, a quantidade fica limitada à existência do lote
								if (prodr.Lote.trim().length()>0)
							    {
							    	// Example: 3 needed and the first lot holds 2, so this row
							    	// takes 2 and 1 is left for the next row.
							    	if (prodr.Existencia>=QuantNec)
							    		prodr.Quantidade=QuantNec;
							    	else
							    	{										    	
							    		prodr.Quantidade=prodr.Existencia;
							    	}									    
							    }	
							    
							    
								m_Composicao.add(prodr);
								
								// True once at least one component line is listed; with none,
								// onPostExecute shows and saves nothing.
								ret=true;
																	
								QuantNec-=prodr.Quantidade;
								
								// The stock rows stop once the need is covered: 3 needed with lots
								// of 2 and 5 takes 2 and then 1. A row without a lot takes the
								// whole amount at once.
								if (QuantNec<=0)
								{
									break;								    	
								}							    				    
							    						    
					   	    }
				   	    	cursor.close();
				   	    }
			   	    						   		
					}  
					tcursor.close();						
				}		
				db.close();
		        return ret;
		    }

		    
		    /**
		     * Binds each Composicao to one list row; the checkbox writes Selecionado back into the
		     * shared list, which GravaComposicao then reads.
		     */
		    private class ComposicaoAdapterOFFL extends BaseAdapter 
		    {
		        private ArrayList<Composicao> elements;
		        private Context context;

		        public ComposicaoAdapterOFFL(final Context m_ctx,final ArrayList<Composicao> Composicao) 
		        {
		            super();
		            this.elements = Composicao;		            
		            this.context = m_ctx;
		        }
		        
		        @Override
		        public int getCount() {
		            return elements.size();
		        }

		        @Override
		        public Object getItem(int position) {
		            return elements.get(position);
		        }
		       
		        public void Remove(int pindex)
		        {	        	
		        	notifyDataSetChanged();		        	
		        }

		       
				@Override
		        public View getView(final int position, View v, final ViewGroup parent) 
		        {
		            final Composicao t = elements.get(position);
		            
		            if (v == null) {
		                final LayoutInflater inflater = (LayoutInflater) context
		                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                
		                if (bigscr)		                
		                    v = inflater.inflate(R.layout.frmobrasmov_ins_adicionar_composicao_row, null);		                
		                else 
		                	v = inflater.inflate(R.layout.frmobrasmov_ins_adicionar_composicao_row, null);		                	
		            } 
		            
		            CheckBox cProd=((CheckBox)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_Sel));
		            if (t.Selecionado == 1) 
		            	cProd.setChecked(true);					            						
		            else 								
		            	cProd.setChecked(false);
		            
		            // The listener is set again on every bind, so a recycled row always updates
		            // the element currently shown.
		            cProd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {	       
			            	if(((CheckBox)v).isChecked()) 
			            	{
			            		t.Selecionado = 1;
			            	}
			            	else 
			            	{
			            		t.Selecionado = 0;
			            	}	            	
						}
		            });		           		            

		            TextView codigo =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtCodigo); 
		            TextView descricao =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtDescricao); 
		            TextView quantidade =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtQuantidade); 
		            TextView armazem =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtArmazem); 
		            TextView localizacao =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtLocalizacao); 
		            TextView lote =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtLote); 
		            
		            TextView ctrllote =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtCtrlLote); 
		            TextView existencia =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtExistencia); 
		           		            
		            TextView datafabrico =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtDataFabrico); 
		            TextView datavalidade =(TextView)v.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_row_txtDataValidade); 
		            
		            codigo.setText(t.Codigo);
		        	descricao.setText(t.Descricao);
		            quantidade.setText(Funcoes.string_FDNum(t.Quantidade,MainMod.config_ParamGeral.CasaDecQuant));
		           
		            armazem.setText(t.Armazem);
		            localizacao.setText(t.Localizacao);
		            lote.setText(t.Lote);		            		            
		            
		            ctrllote.setText(t.CtrlLote);
		            existencia.setText(Funcoes.string_FDNum(t.Existencia,MainMod.config_ParamGeral.CasaDecQuant));
		            
		            datafabrico.setText(Funcoes.string_gData(t.DataFabrico));
		            datavalidade.setText(Funcoes.string_gData(t.DataValidade));		            
		            
		            return v;
		        }
		        
		        @Override
		        public long getItemId(int position) {
		            // Items have no own ids, so the position is used.
		            return position;
		        }
		    }
		    
		    
		    @Override
		    protected void onPostExecute(final Boolean success) 
		    {        	
		    	super.onPostExecute(success);
		        m_dialog.dismiss();
		        if(success)   
		        {		        	
		        	
		        	// When the last rule read has InibirMensagemAviso 1, all lines are saved
		        	// without asking, since each one starts with Selecionado 1.
		        	if (m_inibirmsgaviso==1)
		        	{
		        		GravaComposicao();
		        	}
		        	else
		        	{
			        	final Dialog dlg=new Dialog(m_ctx);
			        	dlg.setContentView(R.layout.frmobrasmov_ins_adicionar_composicao);
						dlg.setTitle("Composição do Produto");
						
						// Dimensões da janela
						Rect rectangle = new Rect();
					    Window window = dlg.getWindow();
					    frmObrasMov_Ins.this.getWindow().getDecorView().getDrawingRect(rectangle);
					    WindowManager.LayoutParams params = window.getAttributes();
					    
					    // The dialog takes 95% of the activity's visible height and its full
					    // width.
					    params.height=(int) (rectangle.height() * 0.95f);
					    params.width=(int) (rectangle.width() * 1f);
					    window.setAttributes(params);
						
					    
					    
						m_lvwComposicao = (ListView)dlg.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_lvwTabela);
						
						m_adapterComposicao = new ComposicaoAdapterOFFL(m_ctx, m_Composicao);
						m_lvwComposicao.setAdapter(m_adapterComposicao);
						
						Button butCancelar=(Button)dlg.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_butCancelar);
						butCancelar.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v){
								dlg.dismiss();
							}
						});
						// Continuar saves the checked lines, and Cancelar discards them all; the
						// main row is saved in both cases.
						Button continuar=(Button)dlg.findViewById(R.id.frmObrasMov_Ins_adicionar_composicao_butContinuar);
						continuar.setOnClickListener(new View.OnClickListener() 
						{	
							@Override
							public void onClick(final View v) 
							{
								GravaComposicao();
								dlg.dismiss();
							}	
						});
			        	
						dlg.show();   		        	
		        	}   	
		        }	        
		    }		    
		    
		    private void GravaComposicao()
		    {
		    	// Each checked line goes through InsertUpdateMovObra with sirc true and, in new
		    	// mode, becomes its own new row with its own stock update and its own composition
		    	// lookup. Lines with extra units still open the unit dialog.
		    	for (Composicao com:m_Composicao)
	        	{

		    		if (com.Selecionado==1)
		    		{	
		    			ContentValues vals=new ContentValues();
						vals.put("id", m_obraServicos.id);
						vals.put("obra", m_obraServicos.Codigo);
						vals.put("Armazem",com.Armazem);
						vals.put("Localizacao",com.Localizacao);
						// The type is read when the lines are saved, so a type change made while
						// the dialog is open applies to the components.
						vals.put("TipoLancamento",eselTipo._getChave());
							vals.put("Produto",com.Codigo);
							vals.put("Lote",com.Lote);
							vals.put("Estacao",com.Produto_Relacionado.Estacao);
							vals.put("Sexo",com.Produto_Relacionado.Sexo);
							vals.put("Referencia",com.Produto_Relacionado.Referencia);
							vals.put("Modelo",com.Produto_Relacionado.Modelo);
							vals.put("Cor",com.Produto_Relacionado.Cor);
							vals.put("Tamanho",com.Produto_Relacionado.Tamanho);
							vals.put("Comprimento",com.Produto_Relacionado.Comprimento);
							vals.put("Fornecedor",com.Produto_Relacionado.Fornecedor);
						vals.put("Quantidade",com.Quantidade);
						vals.put("Data",edatData._getDataAMD());
						vals.put("Fase",m_ctabFasesObra._getConteudo().Codigo);
						vals.put("Auto",m_ctabAutoObra._getConteudo().Codigo);
						vals.put("Seccao",m_ctabSeccaoObra._getConteudo().Codigo);
						vals.put("Observacoes","");
						vals.put("SyncStatus","");
						vals.put("Utilizador",MainMod.config_Utilizador); 
						vals.put("RComposicao",1);
						vals.put("TipoPrecoAplicar", com.TipoPrecoAplicar);
						vals.put("Preco", com.Preco);
						vals.put("Vendedor",MainMod.config_ExportVendedores.Vendedor);
						// Links the component row to the main row's recid created in
						// InsertUpdateMovObra1.
						vals.put("pbase_recid", m_pbase_recid);
						
						InsertUpdateMovObra(vals,true);
		    		}	        		
	        	}
		    }
		}
		
		
		private void LoadLancamento()
		{
			final RegistoMovObra doclin=new RegistoMovObra();			
			// A single background thread reads the row, and the widgets are filled through a
			// Handler on the main looper, since views may only be touched there.
			execsrv=Executors.newSingleThreadExecutor();


			final Handler handler = new Handler(Looper.getMainLooper());
			
			execsrv.execute(new Runnable() {
				@Override
				public void run() 
				{
					try
					{						
						m_regMovObra.LoadRegisto(m_ctx, m_numregisto);
						
					} 
					catch (Exception e) 
					{
						// A failed load is only printed; the widgets are still filled from
						// whatever m_regMovObra holds.
						e.printStackTrace();
					}		
				
				handler.post(new Runnable() {

				@Override
				public void run() 
				{	
					m_ctabArmazens._setConteudo(m_regMovObra.Armazem);
					m_ctabAutoObra._setConteudo(m_regMovObra.Auto);
					m_ctabFasesObra._setConteudo(m_regMovObra.Fase);
					m_ctabSeccaoObra._setConteudo(m_regMovObra.Seccao);
					evalQuantidade._setValor(m_regMovObra.Quantidade);		    	    
					txtObservacoesLinha.setText(m_regMovObra.Observacoes);
					txtSerialNumber.setText(m_regMovObra.SAFT_SerialNumber);
					
					txtProduto.setText(m_regMovObra.Produto);
					edatData._setDataAMD(m_regMovObra.Data);			
					
					
					// Type and Extra are set before the product check runs, because the check
					// reads the type to choose the dialog mode.
					eselTipo._setChave(m_regMovObra.TipoLancamento);
					eselExtra._setChave(m_regMovObra.Extra);
					
					// Runs the product check on the stored code, which may open the lot dialog
					// pre-filled from m_regMovObra; cancelling that dialog closes the activity.
					butVerProduto.performClick();
					}
				});									
				}				
			});
			
		}
		
		
		/**
		 * Fills the extra unit selector from the OutUnidades table off the main thread, then
		 * preselects the product's unit and enables the dialog.
		 */
		private class LoadEselOutUni extends AsyncTask<Void, Void, String> {
			
			String m_chave;
			Esel m_esel;
			LinearLayout m_lo;
			
			public LoadEselOutUni(LinearLayout vlo,Esel esel,String vchave)
			{
				m_chave=vchave;
				m_esel=esel;
				m_lo=vlo;
			}
			
			
			@Override
			protected void onPostExecute(String result) 
			{				
				
				// The list string holds one Codigo and Descricao pair per unit, joined by
				// MainMod's field and record separators.
				m_esel._setLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
				
				try
				{	
					// A blank key leaves no unit selected; an exception while selecting is only
					// printed, and the layout is still enabled.
					if (m_chave.trim().length()>0)
						m_esel._setChave(m_chave);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}	
				m_lo.setEnabled(true);
				super.onPostExecute(result);
			}
			
			@Override
			protected String doInBackground(Void... params) 
			{
				DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				db.open();
				StringBuilder sb=new StringBuilder();
				Cursor cursor=null;
				// Units are listed in description order, and the query has no filter.
				String query=" Select Codigo,Descricao from OutUnidades order by descricao";
				cursor = db.Database().rawQuery(query,null);
				while (cursor.moveToNext())
				{
					sb.append(cursor.getString(cursor.getColumnIndex("Codigo")));
					sb.append(MainMod.Esel_SepField);
					sb.append(cursor.getString(cursor.getColumnIndex("Descricao")));
					sb.append(MainMod.Esel_SepReg);
				}
				cursor.close();				
				db.close();			
				return sb.toString();
			}
		}	
		
}
