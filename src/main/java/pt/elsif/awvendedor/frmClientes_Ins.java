/*
 * Form for creating or editing one row of the Clientes table in the company database. onCreate
 * binds every widget. In edit mode ("A") a LoadCliente task reads the row and fills the form;
 * otherwise a new code and configured defaults are proposed, and LoadTemplates offers existing
 * template clients whose values can be copied in. Saving runs in three steps: the Gravar click
 * looks for a duplicate taxpayer number, gravacliente0 validates that number against the country,
 * and GravaCliente checks the required fields, builds ContentValues, then updates or inserts the
 * row in the background and finishes with a result code. The fields m_cliente_altera and
 * cli_template are shared by the loaders and by the two list views' load callbacks, which tick the
 * stored vendors and taxes once each list has loaded.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Activity whose behaviour comes from the "Modo" extra: "A" edits the client named by the
 * "Cliente" extra, and any other value takes the creation path in onCreate, while several save
 * checks test for "N" specifically.
 */
public class frmClientes_Ins extends Activity {
	/**
	 * Stays empty until onCreate reads the extra. An intent without "Modo" therefore takes the
	 * creation path in onCreate but skips the checks below that compare against "N".
	 */
	String m_modo="";
	CTabUtilizador 		m_utilizador;
	/**
	 * Set once from Funcoes.boolean_IsBigDisplay; it picks the tablet layout and the icon size of
	 * the save and cancel buttons.
	 */
	boolean 			m_bigscr=false; // Display normal			
	/**
	 * Key chosen in the missing-address dialog. While it is null or "0", every save runs the
	 * address check; once it is "1" or "2", later saves skip that check for the rest of this
	 * activity's life.
	 */
	String m_opcaoselecionadaeselmoradas;
	/**
	 * Row read by LoadCliente in edit mode. Its NumRegisto is the update target, and its
	 * Vendedores and Impostos lists decide which list rows get ticked.
	 */
	CTabClientes m_cliente_altera;

	//Buttons
	EButton butSite;
	EButton butEmail;
	EButton butGravar;
	EButton butCancelar;
	
	ETextBox txtCodigo;
	ETextBox txtDescricao;
	ETextBox txtDescricaoOutra;
	ETextBox txtContribuinte;
	Edata edatDataNascimento;
	ETextBox txtDeferencia;
	CTabPesqPostal ctabPostal;
	ETextBox txtRua;
	ETextBox txtPolicia;
	ETextBox txtMorada;
	ETextBox txtLocal;
	ETextBox txtContacto;
	ETextBox txtDistrito;
	CTabPesqDefault ctabPais;
	ETextBox txtTelefone;
	ETextBox txtTelemovel;
	ETextBox txtFax;
	ETextBox txtSite;
	ETextBox txtEmail;
	ETextBox txtObserva;
	CTabPesqSituacao ctabSituacao;
	CTabPesqDefault ctabGrupo;
	CTabPesqDefault ctabFamilia;
	CTabPesqDefault ctabSubFamilia;
	CTabPesqDefault ctabVendedor;
	CTabPesqPagaComo	ctabPagaComo;
	EValor evalCondpag;
	EValor evalLimiteCredito;
	Esel 	eselTipoCli;
	Esel 	eselPrecoStock;

	EValor evalDesconto1;
	EValor evalDesconto2;
	EValor evalDesconto3;
	EValor evalTaxaAgravamento;
	CTabPesqDescontosTabelados 	ctabDescontoTabelado;
	EValor evalDescontoPP;
	Esel 	eselSujeitoPassivo;
	Esel 	eselIvaCaixa;
	
	ECheckBox chkDiversos;	
	ECheckBox chkTemplate;
	ETextBox txtTemplateDescricao;
	ECheckBox chkClienteIRS;
	Esel eselTipoRetencao;
	ETextBox txtMotivoRetencao;
	
	//Array Vendedores
	ECheckBox chkCliVendedor; //Permite mais do que um vendedor neste cliente
	/**
	 * Extra vendors for the client; the ticked codes are saved as one string joined by "§".
	 */
	ListViewManager lvwListaVend;
	
	ListViewManager lvwImpostos;
	
	//Cobrador
	CTabPesqDefault ctabCobrador;
	
	/**
	 * Each Esel/EMaisMenos pair from here down holds a rounding-type key and a decimal count for
	 * one kind of amount, and is saved to the matching ArreX and DecX columns.
	 */
	Esel eselArreValor;
	EMaisMenos eintDecValor;

	Esel eselArreIva;
	EMaisMenos eintDecIva;
	
	Esel eselArreDesc;
	EMaisMenos eintDecDesc;
	
	Esel eselArreMerLin;
	EMaisMenos eintDecMerLin;
	
	Esel eselArreDescLin;
	EMaisMenos eintDecDescLin;
	
	Esel eseLArreIvaLin;
	EMaisMenos eintDecIvaLin;
	
	Esel eselArreMerGeral;
	EMaisMenos eintDecMerGeral;
	
	Esel eselArreDescGeral;
	EMaisMenos eintDecDescGeral;
	
	Esel eselArreIvaGeral;
	EMaisMenos eintDecIvaGeral;
	
	Esel eselArreTotalGeral;
	EMaisMenos eintDecTotalGeral;
	
	Esel eselFormulaCalcIVA;
	
	Esel eselTemplate;
	/**
	 * Client picked as a creation template. It stays null until a template with a non-empty key is
	 * chosen, which is how the load callbacks decide whether to tick its vendors and taxes.
	 */
	CTabClientes cli_template;
	
	VerticalScrollView vscv ;
	Esel eselRGPD;

	/**
	 * Builds the launch intent for this form. Pass "A" with a client code to edit; in creation
	 * mode codigo_cliente is never read.
	 */
	public static Intent GetBaseIntent(Context ctx,String modo, String codigo_cliente){
		Intent i = new Intent(ctx,frmClientes_Ins.class);

		final Bundle bundle = new Bundle();
		bundle.putString("Modo", modo); 
		bundle.putString("Cliente", codigo_cliente); 
		i.putExtras(bundle);
		
		return i;
	}
	Context m_ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// get local ctx and pass to other methods in this class
		m_ctx = this;  		

		setTitle("Ficha de Clientes");		

		// The layout is chosen before any findViewById, so both layouts must carry every id looked
		// up below, or the later widget calls fail on a null view.
		m_bigscr = Funcoes.boolean_IsBigDisplay();
		if (m_bigscr){
			setContentView(R.layout.frmclientes_ins_tab);
		}
		else{
			setContentView(R.layout.frmclientes_ins); // Display normal
		}
		final Bundle extras = getIntent().getExtras();

		if (extras != null){
			if (extras.containsKey("Utilizador")){
				m_utilizador =(CTabUtilizador) extras.getSerializable("Utilizador");
			}
			if (extras.containsKey("Modo")){
				m_modo = extras.getString("Modo");
			}
		}
		vscv = (VerticalScrollView) findViewById(R.id.frmclientes_ins_vscrollview1);
		vscv._setScrollableListviews(false); //Tem dois listviews	
		
		eselTemplate = (Esel) findViewById(R.id.frmclientes_ins_eselTemplate);
		// Picking a template copies its values into the form but leaves the code, the template
		// flags and the RGPD choice untouched. The first list entry has an empty key, so choosing
		// "Não usar Templates" leaves the form as it is.
		eselTemplate.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record record) {
				if (record.key.trim().length()>0){
					// cli_template is replaced before loading so that the list load callbacks read
					// the template just chosen.
					cli_template = new CTabClientes();
					if(cli_template.LoadDB(m_ctx,record.key)){
						txtDescricao.setText(cli_template.Descricao);
						txtDescricaoOutra.setText(cli_template.DescricaoOutra);
						txtContribuinte.setText(cli_template.Contribuinte);
						edatDataNascimento._setDataAMD(cli_template.DataNascimento);
						txtDeferencia.setText(cli_template.Deferencia);
						ctabPostal._setConteudo(cli_template.CodPost);
						txtRua.setText(cli_template.Rua);
						txtPolicia.setText(cli_template.Policia);
						txtMorada.setText(cli_template.Morada);
						txtLocal.setText(cli_template.Local);
						txtContacto.setText(cli_template.Contacto);
						txtDistrito.setText(cli_template.Distrito);
						ctabPais._setConteudo(cli_template.Pais);
						txtTelefone.setText(cli_template.Telefone);
						txtTelemovel.setText(cli_template.Telemovel);
						txtFax.setText(cli_template.Fax);
						txtSite.setText(cli_template.Site);
						txtEmail.setText(cli_template.Email);
						txtObserva.setText(cli_template.Observa);
						ctabSituacao._setConteudo(cli_template.Situacao);
						ctabGrupo._setConteudo(cli_template.Grupo);
						ctabFamilia._setConteudo(cli_template.Familia);
						ctabSubFamilia._setConteudo(cli_template.Subfamilia);
						ctabVendedor._setConteudo(cli_template.Vendedor);
						ctabPagaComo._setConteudo(cli_template.PagaComo);
						evalCondpag._setValor(cli_template.CondPag);
						evalLimiteCredito._setValor(cli_template.LimiteCredito);
						eselTipoCli._setChave(cli_template.TipoCli);
						eselPrecoStock._setChave(cli_template.PrecoStock);
						evalDesconto1._setValor(cli_template.Desconto1);
						evalDesconto2._setValor(cli_template.Desconto2);
						evalDesconto3._setValor(cli_template.Desconto3);
						evalTaxaAgravamento._setValor(cli_template.TaxaAgravamento);
						ctabDescontoTabelado._setConteudo(cli_template.DescontoTabelado);
						evalDescontoPP._setValor(cli_template.DescontoPP);
						// Appending "" turns the numeric field into the string key that Esel
						// matches; for example, SujeitoPassivo 1 selects the entry with key "1".
						eselSujeitoPassivo._setChave(cli_template.SujeitoPassivo + "");
						eselIvaCaixa._setChave(cli_template.IVACaixa + "");
						// The stored integer is read with Funcoes.int_dr and turned into a
						// checkbox state with boolean_IntToBool.
						chkDiversos.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(cli_template.Diversos)));
						chkClienteIRS.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(cli_template.ClienteIRS)));
						eselTipoRetencao._setChave(cli_template.TipoRetencao);
						txtMotivoRetencao.setText(cli_template.MotivoRetencao);
						ctabCobrador._setConteudo(cli_template.Cobrador);
						eselArreValor._setChave(cli_template.ArreValor + "");
						eintDecValor._setValor(cli_template.DecValor);
						eselArreIva._setChave(cli_template.ArreIva + "");
						eintDecIva._setValor(cli_template.DecIva);
						eselArreDesc._setChave(cli_template.ArreDesc + "");
						eintDecDesc._setValor(cli_template.DecDesc);
						eselArreMerLin._setChave(cli_template.ArreMerLin + "");
						eintDecMerLin._setValor(cli_template.DecMerLin);
						eselArreDescLin._setChave(cli_template.ArreDescLin + "");
						eintDecDescLin._setValor(cli_template.DecDescLin);
						eseLArreIvaLin._setChave(cli_template.ArreIvaLin + "");
						eintDecIvaLin._setValor(cli_template.DecIvaLin);
						eselArreMerGeral._setChave(cli_template.ArreMerGeral + "");
						eintDecMerGeral._setValor(cli_template.DecMerGeral);
						eselArreDescGeral._setChave(cli_template.ArreDescGeral + "");
						eintDecDescGeral._setValor(cli_template.DecDescGeral);
						eselArreIvaGeral._setChave(cli_template.ArreIvaGeral + "");
						eintDecIvaGeral._setValor(cli_template.DecIvaGeral);						
						eselArreTotalGeral._setChave(cli_template.ArreTotalGeral + "");
						eintDecTotalGeral._setValor(cli_template.DecTotalGeral);	
						eselFormulaCalcIVA._setChave(cli_template.FormulaIVA + "");

						// When the template has extra vendors, the list is shown again and limited
						// to vendors other than its main one. Reloading reruns the onLoadFinished
						// callback, which ticks the stored codes.
						if (cli_template.Vendedores.trim().length()>0){
							chkCliVendedor.setChecked(true);
							lvwListaVend.setVisibility(View.VISIBLE);
							// Doubling each apostrophe keeps the vendor code a valid SQL string
							// literal; for example, O'N becomes 'O''N'.
							lvwListaVend._setSQLStatement("Select * from TabVendedor Where Codigo<>'" + cli_template.Vendedor.replace("'", "''") + "'");
							lvwListaVend._Load();
						}	
						else{
							chkCliVendedor.setChecked(false);
							lvwListaVend.setVisibility(View.GONE);
						}

						// Taxes are reloaded only when the template lists some; the reload lets
						// the callback apply cli_template.Impostos.
						if (cli_template.Impostos.trim().length()>0){
							lvwImpostos._Load();	
						}		
					}
				}
			}
		});

		butSite = (EButton) findViewById(R.id.frmclientes_ins_butSite);
		butSite._setAutoResizeImgs(false);
		butSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = null;
				if (txtSite.getText().toString().startsWith("http://") || txtSite.getText().toString().startsWith("https://")){
					uri = Uri.parse(txtSite.getText().toString());
				}
				else{
					uri = Uri.parse("https://" + txtSite.getText().toString());
				}
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				// startActivity throws when no app can open the URI; that case shows an "invalid
				// address" alert instead of ending the activity.
				try{
					startActivity(it);     	
				}
				catch(Exception ex){
					Alert a = new Alert(m_ctx);
					a.ShowInfoAlert("Atenção", "Endereço Inválido!", "OK" );
					ex.printStackTrace();
				}
			}
		});

		butEmail= (EButton) findViewById(R.id.frmclientes_ins_butEmail);
		butEmail._setAutoResizeImgs(false);
		butEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends to a single recipient taken from the email box, and lets the user pick the
				// mail app through a chooser with an empty title.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{txtEmail.getText().toString()});
				startActivity(Intent.createChooser(emailIntent, ""));
			}
		});

		butGravar= (EButton) findViewById(R.id.frmclientes_ins_butGravar);
		butGravar._setAutoResizeImgs(false);
		if (m_bigscr){
			butGravar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.save_as_64,0,0,0);
		}
		else{
			butGravar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.save_as_48,0,0,0);
		}
		butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks for another client with the same taxpayer number before saving. For a new
				// client any match counts; otherwise the client's own code is excluded, so editing
				// client 0007 does not match its own row. Any exception during the query is
				// swallowed and counts as no match, so the save goes on.
				DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				boolean achou_contribuinte = false;
				try{
					db.open();
					String sql="Select Contribuinte from Clientes Where Contribuinte=?";
					ArrayList<String> sql_param = new ArrayList<String>();
					sql_param.add(txtContribuinte.getText().toString());
					if (!m_modo.equals("N")){
						sql+=" and Codigo<>? ";
						sql_param.add(txtCodigo.getText().toString());
					}
					Cursor crs  = db.Database().rawQuery(sql,Funcoes.stringarray_ArrayList2Array(sql_param));
					if (crs != null){
						// moveToFirst returns true when at least one row matched; the cursor is
						// closed right after.
						achou_contribuinte = crs.moveToFirst();
						crs.close();
					}	
				}
				catch(Exception ex){
					
				}
				finally{
					if(db.Database().isOpen()) db.close();
				}
				// A duplicate only warns and does not block: button 1 (Continuar) carries on to
				// gravacliente0, and any other choice drops the save.
				if (achou_contribuinte){
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx); 
					alert.Show2ButtonAlert("Atenção", "Já existe este contribuinte!", "Continuar", "Cancelar");
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {						
						@Override
						public void RetAlert(Context context, int whichBtn, String message, String data1,
								String data2) {
							switch (whichBtn) {
							case 1:
								gravacliente0();
								break;
							default:
								break;
							}							
						}
					});
				}
				else{
					gravacliente0();
				}
			}
		});


		butCancelar= (EButton) findViewById(R.id.frmclientes_ins_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		if (m_bigscr){
			butCancelar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_48,0,0,0);
		}
		else{
			butCancelar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_64,0,0,0);
		}
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without calling setResult, so the caller gets the default cancelled
				// result.
				finish();
			}
		});

		txtCodigo= (ETextBox) findViewById(R.id.frmclientes_ins_txtCodigo);
		// The code is never typed by hand; it is proposed in creation mode or loaded in edit mode,
		// and the box stays disabled.
		txtCodigo.setEnabled(false);

		txtDescricao= (ETextBox) findViewById(R.id.frmclientes_ins_txtDescricao);

		txtDescricaoOutra= (ETextBox) findViewById(R.id.frmclientes_ins_txtOutraDescricao);

		txtContribuinte= (ETextBox) findViewById(R.id.frmclientes_ins_txtContribuinte);

		edatDataNascimento= (Edata) findViewById(R.id.frmclientes_ins_edatDataNasc);

		txtDeferencia = (ETextBox) findViewById(R.id.frmclientes_ins_txtDeferencia);

		// Only address boxes that are still empty get filled, so typed values survive a change of
		// postal code; Rua and Morada both receive the postal street. The handler runs only after
		// a user pick, and by then txtRua and the other boxes below have been assigned.
		ctabPostal = (CTabPesqPostal) findViewById(R.id.frmclientes_ins_ctabPostal); 
		ctabPostal._Init(m_ctx,true);
		ctabPostal.setOnClicouListener(new CTabPesqPostal.onClicouListener() {			
			@Override
			public void onClicou(CTabPostal posta) {
				if (txtRua.getText().toString().length()==0) txtRua.setText(posta.Rua);
				if (txtMorada.getText().toString().length()==0) txtMorada.setText(posta.Rua);
				if (txtLocal.getText().toString().length()==0) txtLocal.setText(posta.Descricao);
				if (txtDistrito.getText().toString().length()==0) txtDistrito.setText(posta.Distrito);
			}
		});

		txtRua= (ETextBox) findViewById(R.id.frmclientes_ins_txtRua);
		txtPolicia= (ETextBox) findViewById(R.id.frmclientes_ins_txtPolicia);
		txtMorada= (ETextBox) findViewById(R.id.frmclientes_ins_txtMorada);
		txtLocal= (ETextBox) findViewById(R.id.frmclientes_ins_txtLocal);
		txtContacto= (ETextBox) findViewById(R.id.frmclientes_ins_txtContacto);
		txtDistrito= (ETextBox) findViewById(R.id.frmclientes_ins_txtDistrito);

		ctabPais = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabPais);
		// The click handlers here and on the other lookups do nothing. Each selection is read back
		// only at save time through _getConteudo().Codigo.
		ctabPais._Init(m_ctx, "TabPais", "Países",false);
		ctabPais._setInicialText("País");
		ctabPais.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault record) {
			}
		});

		txtTelefone= (ETextBox) findViewById(R.id.frmclientes_ins_txtTelefone);

		txtTelemovel= (ETextBox) findViewById(R.id.frmclientes_ins_txtTeleMovel);

		txtFax= (ETextBox) findViewById(R.id.frmclientes_ins_txtFax);

		txtSite= (ETextBox) findViewById(R.id.frmclientes_ins_txtSite);
		txtSite.setHint("ex: http://www.site.com");

		txtEmail= (ETextBox) findViewById(R.id.frmclientes_ins_txtEmail);
		txtEmail.setHint("ex: nome@site.com");

		txtObserva= (ETextBox) findViewById(R.id.frmclientes_ins_txtObserva);
		
		ctabSituacao = (CTabPesqSituacao) findViewById(R.id.frmclientes_ins_ctabSituacao);
		ctabSituacao._Init(m_ctx,false);
		ctabSituacao.setOnClicouListener(new CTabPesqSituacao.onClicouListener() {			
			@Override
			public void onClicou(CTabSituacao situacao) {
			}
		});

		ctabGrupo = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabGrupo);
		ctabGrupo._Init(m_ctx, "TabGrupoCli", "Grupo de Clientes", false);
		ctabGrupo._setInicialText("Grupo - Clique para selecionar");
		ctabGrupo.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault record) {
			}
		});


		ctabFamilia= (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabFamilia);
		ctabFamilia._Init(m_ctx, "TabFamCli", "Família de Clientes", false);
		ctabFamilia._setInicialText("Família - Clique para selecionar");
		ctabFamilia.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault record) {
			}
		});

		ctabSubFamilia = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabSubFamilia);
		ctabSubFamilia._Init(m_ctx, "TabSubFamCli", "Subfamília de Clientes", false);
		ctabSubFamilia._setInicialText("Subfamília - Clique para selecionar");
		ctabSubFamilia.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault record) {
			}
		});

		ctabVendedor = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabVendedor);
		ctabVendedor._Init(m_ctx,"TabVendedor", "Vendedor",false);
		ctabVendedor._setInicialText("Vendedor - Clique para selecionar");

		ctabVendedor.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault ctab) {
			}
		});


		ctabPagaComo= (CTabPesqPagaComo) findViewById(R.id.frmclientes_ins_ctabPagaComo);
		ctabPagaComo._Init(m_ctx,false,true);
		ctabPagaComo.setOnClicouListener(new CTabPesqPagaComo.onClicouListener() {			
			@Override
			public void onClicou(CTabPagaComo record) {
			}
		});

		evalCondpag= (EValor) findViewById(R.id.frmclientes_ins_evalCondpag);
		// Payment terms take whole numbers; the credit limit, discount and surcharge fields take
		// two decimals.
		evalCondpag._setNumDec(0);

		evalLimiteCredito= (EValor) findViewById(R.id.frmclientes_ins_evalLimiteCredito);
		evalLimiteCredito._setNumDec(2);

		eselTipoCli= (Esel) findViewById(R.id.frmclientes_ins_eselTipoCli);
		eselTipoCli._setTitle("Tipo de CTabClientes",false);
		eselTipoCli._setLista(MainMod.Lista_TipoCli);

		eselPrecoStock= (Esel) findViewById(R.id.frmclientes_ins_eselPrecoStock);
		eselPrecoStock._setLista(MainMod.Lista_PrecoStock);
		eselPrecoStock._setTitle("Preçário", false);

		evalDesconto1= (EValor) findViewById(R.id.frmclientes_ins_evalDesconto1);
		evalDesconto1._setNumDec(2);	

		evalDesconto2= (EValor) findViewById(R.id.frmclientes_ins_evalDesconto2);
		evalDesconto2._setNumDec(2);

		evalDesconto3= (EValor) findViewById(R.id.frmclientes_ins_evalDesconto3);
		evalDesconto3._setNumDec(2);

		evalTaxaAgravamento= (EValor) findViewById(R.id.frmclientes_ins_evalTaxaAgravamento);
		evalTaxaAgravamento._setNumDec(2);

		evalDescontoPP= (EValor) findViewById(R.id.frmclientes_ins_evalDescontoPP);
		evalDescontoPP._setNumDec(2);


		ctabDescontoTabelado = (CTabPesqDescontosTabelados) findViewById(R.id.frmclientes_ins_ctabDescontoTabelado);
		ctabDescontoTabelado._Init(m_ctx,false);
		ctabDescontoTabelado._setInicialText("Descontos Tabelados - Clique para selecionar");
		ctabDescontoTabelado.setOnClicouListener(new CTabPesqDescontosTabelados.onClicouListener() {			
			@Override
			public void onClicou(CTabDescontoTabelado record) {

			}
		});

		eselSujeitoPassivo = (Esel) findViewById(R.id.frmclientes_ins_eselSujeitoPassivo);
		eselSujeitoPassivo._setTitle("Sujeito Passivo", false);
		// Which list of taxable-person options is offered depends on whether the company is
		// configured as a retailer (Retalhista 1).
		if (MainMod.config_ParamGeral.Retalhista == 1) eselSujeitoPassivo._setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		else eselSujeitoPassivo._setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);


		eselIvaCaixa = (Esel) findViewById(R.id.frmclientes_ins_eselIvaCaixa);
		eselIvaCaixa._setTitle("CTabIva Caixa", false);
		eselIvaCaixa._setLista(MainMod.Lista_NaoSim);

		chkDiversos = (ECheckBox) findViewById(R.id.frmclientes_ins_chkDiversos);

		chkTemplate = (ECheckBox) findViewById(R.id.frmclientes_ins_chkTemplate);
		txtTemplateDescricao = (ETextBox) findViewById(R.id.frmclientes_ins_txtTemplateDescricao);

		chkClienteIRS = (ECheckBox) findViewById(R.id.frmclientes_ins_chkClienteIRS);

		eselTipoRetencao= (Esel) findViewById(R.id.frmclientes_ins_eselTipoRetencao);
		eselTipoRetencao._setTitle("Tipo de Retenção", false);
		eselTipoRetencao._setLista(MainMod.Lista_TipoRetencao);

		txtMotivoRetencao = (ETextBox) findViewById(R.id.frmclientes_ins_txtMotivoRetencao);

		chkCliVendedor = (ECheckBox) findViewById(R.id.frmclientes_ins_chkCliVendedor);
		chkCliVendedor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unchecking only hides the list; the save then stores no extra vendors.
				if (chkCliVendedor.isChecked()){
					lvwListaVend.setVisibility(View.VISIBLE);
				}
				else{
					lvwListaVend.setVisibility(View.GONE);
				}
			}
		});

		// Lists every vendor with a checkbox. In edit or template mode, the query is narrowed to
		// exclude the client's main vendor whenever extra vendors are stored.
		lvwListaVend = (ListViewManager) findViewById(R.id.frmclientes_ins_lvwListaVend);
		lvwListaVend._addColumn(new ListViewColumn("Codigo","Cód.",70,0,0,"",0));
		ListViewColumn col = new ListViewColumn("Descricao","Descrição",600,0,0,"",0);
		col.fillToEnd=true;
		lvwListaVend._addColumn(col);
		lvwListaVend._setTextSize(18);
		lvwListaVend._setDbName(MainMod.DB_EmpresaName);
		lvwListaVend._setSQLStatement("Select * from TabVendedor");
		lvwListaVend._setPermanentSelector(false);	
		lvwListaVend._setImgChecked(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_64));
		lvwListaVend._setImgUnchecked(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_unchecked_64));
		lvwListaVend._setCheckBoxes(true);				
		// Tapping anywhere on a row flips its checkbox; the same toggle is used for the taxes
		// list.
		lvwListaVend.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long RowID) {
				boolean checked = lvwListaVend._getItemChecked(position);
				lvwListaVend._setItemChecked(position, !checked );
			}
		});	
		
		// Lists every row of ImpostosConfig with checkboxes. The ticked codes are saved as one
		// string joined by "§".
		lvwImpostos = (ListViewManager) findViewById(R.id.frmclientes_ins_lvwImpostos);
		lvwImpostos._addColumn(new ListViewColumn("Codigo","Cód.",70,0,0,"",0));
		col = new ListViewColumn("Descricao","Descrição",600,0,0,"",0);
		col.fillToEnd=true;
		lvwImpostos._addColumn(col);
		lvwImpostos._setTextSize(18);
		lvwImpostos._setPermanentSelector(false);	
		lvwImpostos._setDbName(MainMod.DB_EmpresaName);
		lvwImpostos._setSQLStatement("Select * from ImpostosConfig ");		
		lvwImpostos._setImgChecked(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_64));
		lvwImpostos._setImgUnchecked(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_unchecked_64));
		lvwImpostos._setCheckBoxes(true);		
		lvwImpostos.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long RowID) {
				boolean checked = lvwImpostos._getItemChecked(position);
				lvwImpostos._setItemChecked(position, !checked );
			}
		});

		ctabCobrador = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabCobrador);
		ctabCobrador._Init(m_ctx, "TabCobradores", "Cobradores", false);
		ctabCobrador.setOnClicouListener(new CTabPesqDefault.onClicouListener() {			
			@Override
			public void onClicou(CTabDefault record) {
			}
		});
		
		eselArreValor= (Esel) findViewById(R.id.frmclientes_ins_eselArreValor);
		eselArreValor._setLista(MainMod.Lista_TipoArred);
		eintDecValor= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecValor);
		// The decimal count of each of the ten rounding pairs is limited to the range 0 to 4.
		eintDecValor._setMinMax(0, 4);

		eselArreIva= (Esel) findViewById(R.id.frmclientes_ins_eselArreIva);
		eselArreIva._setLista(MainMod.Lista_TipoArred);
		eintDecIva= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecIva);
		eintDecIva._setMinMax(0, 4);
		
		eselArreDesc= (Esel) findViewById(R.id.frmclientes_ins_eselArreDesc);
		eselArreDesc._setLista(MainMod.Lista_TipoArred);
		eintDecDesc= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecDesc);
		eintDecDesc._setMinMax(0, 4);
		
		eselArreMerLin= (Esel) findViewById(R.id.frmclientes_ins_eselArreMerLin);
		eselArreMerLin._setLista(MainMod.Lista_TipoArred);
		eintDecMerLin= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecMerLin);
		eintDecMerLin._setMinMax(0, 4);
		
		eselArreDescLin= (Esel) findViewById(R.id.frmclientes_ins_eselArreDescLin);
		eselArreDescLin._setLista(MainMod.Lista_TipoArred);
		eintDecDescLin= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecDescLin);
		eintDecDescLin._setMinMax(0, 4);

		eseLArreIvaLin= (Esel) findViewById(R.id.frmclientes_ins_eseLArreIvaLin);
		eseLArreIvaLin._setLista(MainMod.Lista_TipoArred);
		eintDecIvaLin= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecIvaLin);
		eintDecIvaLin._setMinMax(0, 4);
		
		eselArreMerGeral= (Esel) findViewById(R.id.frmclientes_ins_eselArreMerGeral);
		eselArreMerGeral._setLista(MainMod.Lista_TipoArred);
		eintDecMerGeral= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecMerGeral);
		eintDecMerGeral._setMinMax(0, 4);
		
		eselArreDescGeral= (Esel) findViewById(R.id.frmclientes_ins_eselArreDescGeral);
		eselArreDescGeral._setLista(MainMod.Lista_TipoArred);
		eintDecDescGeral= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecDescGeral);
		eintDecDescGeral._setMinMax(0, 4);
		
		eselArreIvaGeral= (Esel) findViewById(R.id.frmclientes_ins_eselArreIvaGeral);
		eselArreIvaGeral._setLista(MainMod.Lista_TipoArred);
		eintDecIvaGeral= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecIvaGeral);
		eintDecIvaGeral._setMinMax(0, 4);
		
		eselArreTotalGeral= (Esel) findViewById(R.id.frmclientes_ins_eselArreTotalGeral);
		eselArreTotalGeral._setLista(MainMod.Lista_TipoArred);
		eintDecTotalGeral= (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecTotalGeral);
		eintDecTotalGeral._setMinMax(0, 4);
		
		eselFormulaCalcIVA= (Esel) findViewById(R.id.frmclientes_ins_eselFormulaCalcIVA);
		eselFormulaCalcIVA._setLista(MainMod.Lista_FormulaCalcIva);
		
		eselRGPD = (Esel) findViewById(R.id.frmclientes_ins_eselRGPD);
		eselRGPD._setLista(MainMod.Lista_RGPD_Fichas);
		
		
		// Edit mode hides the template picker and reads the row in the background; the form is
		// filled in LoadCliente.onPostExecute.
		if(m_modo.equals("A")){
			eselTemplate.setVisibility(View.GONE);
			String cliente = extras.getString("Cliente");
			new LoadCliente().execute(cliente);
		}
		else{
			// Any other mode proposes a code from _getProximoCodigo and seeds defaults: country
			// "PT", a greeting, a credit limit of 999999999 and every rounding pair from the Cli
			// settings in config_ParamGeral.
			CTabClientes cliente = new CTabClientes();
			txtCodigo.setText(cliente._getProximoCodigo(m_ctx));
			txtDescricao.requestFocus();	
			eselTemplate.setVisibility(View.VISIBLE);
			ctabPais._setConteudo("PT");
			txtDeferencia.setText("Exmº. Senhor");
			evalLimiteCredito._setValor(999999999d);
			eselArreValor._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreValor));
			eintDecValor._setValor(MainMod.config_ParamGeral.CliDecValor);
			eselArreIva._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreIva));
			eintDecIva._setValor(MainMod.config_ParamGeral.CliDecIva);
			eselArreDesc._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreDesc));
			eintDecDesc._setValor(MainMod.config_ParamGeral.CliDecDesc);			
			eselArreMerLin._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreMerLin));
			eintDecMerLin._setValor(MainMod.config_ParamGeral.CliDecMerLin);						
			eselArreDescLin._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreDescLin));
			eintDecDescLin._setValor(MainMod.config_ParamGeral.CliDecDescLin);
			eseLArreIvaLin._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreIvaLin));
			eintDecIvaLin._setValor(MainMod.config_ParamGeral.CliDecIvaLin);
			eselArreMerGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreMerGeral));
			eintDecMerGeral._setValor(MainMod.config_ParamGeral.CliDecMerGeral);
			eselArreDescGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreDescGeral));
			eintDecDescGeral._setValor(MainMod.config_ParamGeral.CliDecDescGeral);						
			eselArreIvaGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreIvaGeral));
			eintDecIvaGeral._setValor(MainMod.config_ParamGeral.CliDecIvaGeral);
			eselArreTotalGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreTotalGeral));
			eintDecTotalGeral._setValor(MainMod.config_ParamGeral.CliDecTotalGeral);
			eselFormulaCalcIVA._setChave(String.valueOf(MainMod.config_ParamGeral.FormulaIVACli));
			

			// Templates are offered only when creating a client.
			new LoadTemplates().execute();
		}
		
		// Registered before the first _Load so that the first load already resizes the list and
		// ticks stored codes. The codes come from the edited client in mode "A" and from the
		// chosen template otherwise; they are split on "§" and matched against the Codigo column,
		// so "IS1§IS2" ticks the rows whose Codigo is IS1 or IS2.
		lvwImpostos.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {			
			@Override
			public void onLoadFinished(int numcount) {
				lvwImpostos._setHeightBasedOnNumRecords();
				// LoadCliente.onPostExecute calls _Load again after m_cliente_altera is set,
				// whenever the stored list is non-empty, which reruns this callback with the
				// loaded values.
				if (m_modo.equals("A")){
					if (m_cliente_altera.Impostos.trim().length()>0)
						lvwImpostos._checkRecordsFromLista(
								m_cliente_altera.Impostos,
								"§",
								"Codigo");
				}
				else{
					if(cli_template != null){
						if (cli_template.Impostos.trim().length()>0){
							lvwImpostos._checkRecordsFromLista(
									cli_template.Impostos,
									"§",
									"Codigo");
						}		
					}
				}
			}
		});
		lvwImpostos._Load();
		
		lvwListaVend.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {			
			@Override
			public void onLoadFinished(int numcount) {
				lvwListaVend._setHeightBasedOnNumRecords();
				if (m_modo.equals("A")){
					if (m_cliente_altera.Vendedores != null){
						if (m_cliente_altera.Vendedores.trim().length()>0)
							lvwListaVend._checkRecordsFromLista(
									m_cliente_altera.Vendedores,
									"§",
									"Codigo");
					}
				}
				else{
					if(cli_template != null){
						if (cli_template.Vendedores.trim().length()>0){
							lvwListaVend._checkRecordsFromLista(
									cli_template.Vendedores,
									"§",
									"Codigo");
						}		
					}
				}
			}
		});
		lvwListaVend._Load();
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Second save step. ValidaContribuinte returns an error text for the country code and taxpayer
	 * number, empty when they are accepted. On an error the user is asked, and only button 1
	 * (Continuar) still starts GravaCliente.
	 */
	private void gravacliente0(){		
		String contrib_erro = FuncoesWEuroGest.ValidaContribuinte(ctabPais._getConteudo().Codigo, txtContribuinte.getText().toString());
		if (contrib_erro.trim().length()>0){
			VibraSounds.Play_Fail(m_ctx);
			Alert alert = new Alert(m_ctx); 
			alert.Show2ButtonAlert("Atenção",contrib_erro,"Continuar","Cancelar");
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context context, int whichBtn, String message, String data1, String data2) {
					switch (whichBtn) {
					case 1:
						new GravaCliente().execute();
						break;
					default:
						break;
					}					
				}
			});
		}
		else{
			new GravaCliente().execute();
		}		
	}
	/**
	 * Builds the template picker list off the UI thread as one string of records, each made of a
	 * key and a text separated by Esel_SepField and ended by Esel_SepReg. The first record has an
	 * empty key and the "Não usar Templates" text; then comes Codigo plus TemplateDescricao for
	 * each client with Template=1. A query error is swallowed, leaving only the first record.
	 */
	private class LoadTemplates extends AsyncTask <Void,Void,String> {		
		@Override
		protected String doInBackground(Void... v) {
			StringBuilder ret = new StringBuilder();
			ret.append(MainMod.Esel_SepField);
			ret.append("Não usar Templates");
			ret.append(MainMod.Esel_SepReg);
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try{
				db.open();				
				StringBuilder sql = new StringBuilder();

				sql.append("Select Codigo,TemplateDescricao ");
				sql.append("from Clientes ");				
				sql.append("Where Template=1 ");											
				Cursor crs  = db.Database().rawQuery(sql.toString(),null);
				if (crs != null){
					while (crs.moveToNext()) {
						ret.append( (FuncoesDB.cs(crs, "Codigo")));
						ret.append(MainMod.Esel_SepField);
						ret.append( (FuncoesDB.cs(crs, "TemplateDescricao")));
						ret.append(MainMod.Esel_SepReg);
					}
					crs.close();
				}		
			}
			catch(Exception ex){

			}
			finally{
				if(db.Database().isOpen()) db.close();
			}
			return ret.toString();
		}		
		@Override
		protected void onPostExecute(String str_lista) {
			eselTemplate._setTitle("Templates de Criação",false);
			eselTemplate._setLista(str_lista, MainMod.Esel_SepField, MainMod.Esel_SepReg);			
			super.onPostExecute(str_lista);
		}		
	}

	/**
	 * Reads the client in doInBackground and fills every widget in onPostExecute on the UI thread.
	 * The loaded row is passed between the two through m_cliente_altera.
	 */
	class LoadCliente extends AsyncTask <String,Void,Void> {

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
		}		
		@Override
		protected void onPostExecute(Void result) {
			txtCodigo.setText(m_cliente_altera.Codigo);
			txtCodigo.setEnabled(false);
			txtDescricao.setText(m_cliente_altera.Descricao);
			txtDescricaoOutra.setText(m_cliente_altera.DescricaoOutra);
			txtContribuinte.setText(m_cliente_altera.Contribuinte);
			edatDataNascimento._setDataAMD(m_cliente_altera.DataNascimento);
			txtDeferencia.setText(m_cliente_altera.Deferencia);
			ctabPostal._setConteudo(m_cliente_altera.CodPost);
			txtRua.setText(m_cliente_altera.Rua);
			txtPolicia.setText(m_cliente_altera.Policia);
			txtMorada.setText(m_cliente_altera.Morada);
			txtLocal.setText(m_cliente_altera.Local);
			txtContacto.setText(m_cliente_altera.Contacto);
			txtDistrito.setText(m_cliente_altera.Distrito);
			ctabPais._setConteudo(m_cliente_altera.Pais);
			txtTelefone.setText(m_cliente_altera.Telefone);
			txtTelemovel.setText(m_cliente_altera.Telemovel);
			txtFax.setText(m_cliente_altera.Fax);
			txtSite.setText(m_cliente_altera.Site);
			txtEmail.setText(m_cliente_altera.Email);
			txtObserva.setText(m_cliente_altera.Observa);
			ctabSituacao._setConteudo(m_cliente_altera.Situacao);
			ctabGrupo._setConteudo(m_cliente_altera.Grupo);
			ctabFamilia._setConteudo(m_cliente_altera.Familia);
			ctabSubFamilia._setConteudo(m_cliente_altera.Subfamilia);
			ctabVendedor._setConteudo(m_cliente_altera.Vendedor);
			ctabPagaComo._setConteudo(m_cliente_altera.PagaComo);
			evalCondpag._setValor(m_cliente_altera.CondPag);
			evalLimiteCredito._setValor(m_cliente_altera.LimiteCredito);
			eselTipoCli._setChave(m_cliente_altera.TipoCli);
			eselPrecoStock._setChave(m_cliente_altera.PrecoStock);
			evalDesconto1._setValor(m_cliente_altera.Desconto1);
			evalDesconto2._setValor(m_cliente_altera.Desconto2);
			evalDesconto3._setValor(m_cliente_altera.Desconto3);
			evalTaxaAgravamento._setValor(m_cliente_altera.TaxaAgravamento);
			ctabDescontoTabelado._setConteudo(m_cliente_altera.DescontoTabelado);
			evalDescontoPP._setValor(m_cliente_altera.DescontoPP);
			eselSujeitoPassivo._setChave(m_cliente_altera.SujeitoPassivo + "");
			eselIvaCaixa._setChave(m_cliente_altera.IVACaixa + "");
			chkDiversos.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(m_cliente_altera.Diversos)));
			// Unlike the template path, edit mode also shows the stored Template flag and its
			// description.
			chkTemplate.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(m_cliente_altera.Template)));
			txtTemplateDescricao.setText(m_cliente_altera.TemplateDescricao);
			chkClienteIRS.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(m_cliente_altera.ClienteIRS)));
			eselTipoRetencao._setChave(m_cliente_altera.TipoRetencao);
			txtMotivoRetencao.setText(m_cliente_altera.MotivoRetencao);			
			
			ctabCobrador._setConteudo(m_cliente_altera.Cobrador);
			eselArreValor._setChave(m_cliente_altera.ArreValor + "");
			eintDecValor._setValor(m_cliente_altera.DecValor);
			eselArreIva._setChave(m_cliente_altera.ArreIva + "");
			eintDecIva._setValor(m_cliente_altera.DecIva);
			eselArreDesc._setChave(m_cliente_altera.ArreDesc + "");
			eintDecDesc._setValor(m_cliente_altera.DecDesc);
			eselArreMerLin._setChave(m_cliente_altera.ArreMerLin + "");
			eintDecMerLin._setValor(m_cliente_altera.DecMerLin);
			eselArreDescLin._setChave(m_cliente_altera.ArreDescLin + "");
			eintDecDescLin._setValor(m_cliente_altera.DecDescLin);
			eseLArreIvaLin._setChave(m_cliente_altera.ArreIvaLin + "");
			eintDecIvaLin._setValor(m_cliente_altera.DecIvaLin);
			eselArreMerGeral._setChave(m_cliente_altera.ArreMerGeral + "");
			eintDecMerGeral._setValor(m_cliente_altera.DecMerGeral);
			eselArreDescGeral._setChave(m_cliente_altera.ArreDescGeral + "");
			eintDecDescGeral._setValor(m_cliente_altera.DecDescGeral);
			eselArreIvaGeral._setChave(m_cliente_altera.ArreIvaGeral + "");
			eintDecIvaGeral._setValor(m_cliente_altera.DecIvaGeral);						
			eselArreTotalGeral._setChave(m_cliente_altera.ArreTotalGeral + "");
			eintDecTotalGeral._setValor(m_cliente_altera.DecTotalGeral);	
			eselFormulaCalcIVA._setChave(m_cliente_altera.FormulaIVA + "");
			
			
			// Same vendor-list handling as for a template: extra vendors show the list without the
			// main vendor and reload it so the stored codes are ticked.
			if (m_cliente_altera.Vendedores.trim().length()>0){
				chkCliVendedor.setChecked(true);			
				lvwListaVend.setVisibility(View.VISIBLE);
				lvwListaVend._setSQLStatement("Select * from TabVendedor Where Codigo<>'" + m_cliente_altera.Vendedor.replace("'", "''") + "'");
				lvwListaVend._Load();
			}	
			else{
				chkCliVendedor.setChecked(false);
				lvwListaVend.setVisibility(View.GONE);
			}
			
			if (m_cliente_altera.Impostos.trim().length()>0){					
				lvwImpostos._Load();	
			}	
			
			// Clients with RegistoServer 1 are read-only here, so the save button is hidden. The
			// warning appears only the first time, because the static
			// MainMod.MsgAvisoAlteraClientesServer flag stays true afterwards.
			if(m_cliente_altera.RegistoServer==1){
				if (!MainMod.MsgAvisoAlteraClientesServer){
					MainMod.MsgAvisoAlteraClientesServer = true;
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção!", 
							"Apenas pode alterar clientes criados no dispositivo e não enviados.\n" +
							"Todos os restantes só podem ser consultados.", "OK");						
				}
				//Não permite gravar
				butGravar.setVisibility(View.INVISIBLE);
			}
			else{
				butGravar.setVisibility(View.VISIBLE);
			}
			// Once FuncoesWEuroGest.ClienteComMovCliente reports movements for this client, its
			// taxpayer number can no longer be edited.
			if (FuncoesWEuroGest.ClienteComMovCliente(m_ctx, m_cliente_altera.Codigo)){
				txtContribuinte.setEnabled(false);
			}		
			else{
				txtContribuinte.setEnabled(true);
			}
			eselRGPD._setChave(String.valueOf(m_cliente_altera.RGPD));
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(String... params) {
			String cliente = params[0];
			CTabClientes sql = new CTabClientes();
			sql.LoadDB(m_ctx, cliente);
			m_cliente_altera = sql;
			return null;
		}
	}
	/**
	 * Final save step. onPreExecute runs on the UI thread, so it can read every widget: it checks
	 * the required fields in a fixed order, stops at the first failure with an alert, then copies
	 * the form into m_cliente_grava. doInBackground writes the row and onPostExecute reports the
	 * outcome.
	 */
	class GravaCliente extends AsyncTask <String,Void,CTabClientes> {
		ContentValues m_cliente_grava = new ContentValues();
		/**
		 * Empty means success; doInBackground stores the exception message here for onPostExecute.
		 */
		String m_error="";
		@Override
		protected void onPreExecute() {
			Alert alert = new Alert(m_ctx);
			// Each failed check calls cancel(true) and returns, which drops this attempt; the user
			// fixes the field and presses save again.
			if (txtCodigo.getText().toString().length()==0){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o código do cliente!", "OK").show();;
				cancel(true);
				return;
			}//Ver com Código existe 
			// In creation mode, a code already in use is replaced by a new proposal and the save
			// stops, so the next press saves under the new code.
			if (m_modo.equals("N")){
				CTabClientes c = new CTabClientes();
				if (c.LoadDB(m_ctx,txtCodigo.getText().toString() )){
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert(	"Atenção",
							"Este Código de Cliente Já Existe!\nSerá proposto o próximo código",
							"OK").show();
					txtCodigo.setText(c._getProximoCodigo(m_ctx));
					cancel(true);
					return;
				}
			}
			if (txtDescricao.getText().toString().length()==0){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a descrição do cliente!", "OK").show();
				cancel(true);
				return;
			}
			if (txtContribuinte.getText().toString().length()==0){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o contribuinte do cliente!", "OK").show();
				cancel(true);
				return;
			}
			if (ctabPais._isVazio()){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o país!", "OK").show();
				cancel(true);
				return;
			}
			if (ctabPostal._isVazio()){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o código postal!", "OK").show();
				cancel(true);
				return;
			}
			if (ctabSituacao._isVazio()){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a situação!", "OK").show();
				cancel(true);
				return;
			}
			if (ctabGrupo._isVazio()){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o grupo de cliente!", "OK").show();
				cancel(true);
				return;
			}
			if (ctabFamilia._isVazio()){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a família!", "OK").show();
				cancel(true);
				return;
			}
			if (ctabSubFamilia._isVazio()){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a Subfamília!", "OK").show();
				cancel(true);
				return;
			}
			if (ctabVendedor._isVazio()){
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o vendedor!", "OK").show();
				cancel(true);
				return;
			}
			// Key "-1" means no choice was made. The check applies when the company is a retailer
			// or the setting makes the choice mandatory: with ObrigaSujPassivo 1 the save stops,
			// and otherwise the retailer case only shows a long toast and the save goes on.
			if (MainMod.config_ParamGeral.Retalhista == 1 || MainMod.config_ParamGeral.ObrigaSujPassivo == 1){
				if (eselSujeitoPassivo._getChave().equals("-1")){
					if (MainMod.config_ParamGeral.ObrigaSujPassivo == 1){
						VibraSounds.Play_Fail(m_ctx);
						alert.ShowInfoAlert("Atenção", "Não indicou se o cliente é ou não considerado sujeito passivo em termos de IVA.\n" +
								"De acordo com as configurações em uso, esta definição é obrigatória!", "OK").show();
						cancel(true);
						return;
					}
					else{
						Toast.makeText(m_ctx, "Não indicou se o cliente é ou não considerado sujeito passivo em termos de IVA.\n" +
								"Esta definição é importante tendo em conta os limites máximos para emissão de Faturas Simplificadas!", Toast.LENGTH_LONG).show();
					}
				}
			}
			//Ver se deixa continuar sem preencher algum campo
			if (m_opcaoselecionadaeselmoradas==null || m_opcaoselecionadaeselmoradas.equals("0")){
				// Address check, skipped once option 1 or 2 has been chosen. If any of the five
				// address boxes is empty, an alert opens, and closing it offers a choice: 0
				// returns to the form, 1 fills the empty boxes with "Desconhecido" (and an empty
				// country with "PT") and starts a new GravaCliente, and 2 only records the choice
				// so that the next press of save passes.
				if (txtRua.getText().toString().length()==0 ||
						txtPolicia.getText().toString().length()==0 ||
						txtMorada.getText().toString().length()==0 ||
						txtLocal.getText().toString().length()==0 ||
						txtDistrito.getText().toString().length()==0 ){

					alert.ShowInfoAlert("Ficha de Clientes - Campos em Falta", 					
							"Não preencheu todos os campos referentes à morada do cliente.\n" +
									"Estes campos são obrigatórios para efeitos de exportação do SAF-T PT!", "OK").show();;
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {					
						@Override
						public void RetAlert(Context context, int whichBtn, String message,
								String data1, String data2) {
							Alert a2 = new Alert(m_ctx);
							a2.ShowSingleSelDialog("Indique a ação a tomar:", "Selecionar","Cancelar",
									"0:Voltar atrás e preencher os campos;" +
									"1:Continuar preenchendo os campos em falta com 'Desconhecido';" +
									"2:Continuar sem preencher os campos;",
									"0");
							a2.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context context, int whichBtn, String button, String data1,
										String data2) {

									m_opcaoselecionadaeselmoradas = button;

									if(!button.equals("0")){
										if(button.equals("1") ){
											if (txtRua.getText().toString().trim().length()==0)
												txtRua.setText("Desconhecido");
											if (txtPolicia.getText().toString().trim().length()==0)
												txtPolicia.setText("Desconhecido");
											if (txtMorada.getText().toString().trim().length()==0)
												txtMorada.setText("Desconhecido");
											if (txtLocal.getText().toString().trim().length()==0)
												txtLocal.setText("Desconhecido");
											if (txtDistrito.getText().toString().trim().length()==0)
												txtDistrito.setText("Desconhecido");
											if (ctabPais._isVazio())
												ctabPais._setConteudo("PT");
											// The new task finds "1" in
											// m_opcaoselecionadaeselmoradas and so passes this
											// check.
											new GravaCliente().execute();											
										}
									}
								}
							});								
						}
					});
					// This attempt is dropped whenever an address box was empty; a retry comes
					// from option 1 or from a later press of save.
					cancel(true);
				}
			}	
			
			// Starts from values built by Funcoes.CV_From_Class from an empty CTabClientes, with
			// numregisto and codigo named in its second argument. Each put below replaces any
			// entry with the same key.
			m_cliente_grava = Funcoes.CV_From_Class(new CTabClientes(),"numregisto;codigo;");
			// Codigo is written only on creation, so an update never changes the key of an
			// existing row. With ZerarClientes 1 the typed code goes through Funcoes.string_Zerar
			// with a length of 10.
			if (m_modo.equals("N")){
				if (MainMod.config_ParamGeral.ZerarClientes == 1){
					m_cliente_grava.put("Codigo", Funcoes.string_Zerar( txtCodigo.getText().toString(),10));					
				}
				else{
					m_cliente_grava.put("Codigo", txtCodigo.getText().toString());	
				}
			}
			m_cliente_grava.put("Descricao",  txtDescricao.getText().toString());
			m_cliente_grava.put("DescricaoOutra",  txtDescricaoOutra.getText().toString());
			m_cliente_grava.put("Contribuinte",  txtContribuinte.getText().toString());	
			m_cliente_grava.put("DataNascimento",  edatDataNascimento._getDataAMD());		
			m_cliente_grava.put("Deferencia", txtDeferencia.getText().toString());
			m_cliente_grava.put("CodPost",  ctabPostal._getConteudo().Codigo); 
			m_cliente_grava.put("Rua", txtRua.getText().toString());
			m_cliente_grava.put("Policia", txtPolicia.getText().toString());
			m_cliente_grava.put("Morada", txtMorada.getText().toString());
			m_cliente_grava.put("Local", txtLocal.getText().toString());	
			m_cliente_grava.put("Contacto", txtContacto.getText().toString());
			m_cliente_grava.put("Distrito", txtDistrito.getText().toString());		
			m_cliente_grava.put("Pais",  ctabPais._getConteudo().Codigo);
			m_cliente_grava.put("Telefone", txtTelefone.getText().toString());
			m_cliente_grava.put("Telemovel", txtTelemovel.getText().toString());
			m_cliente_grava.put("Fax", txtFax.getText().toString());
			m_cliente_grava.put("Site", txtSite.getText().toString());
			m_cliente_grava.put("Email", txtEmail.getText().toString());
			m_cliente_grava.put("Observa", txtObserva.getText().toString());
			m_cliente_grava.put("Situacao",  ctabSituacao._getConteudo().Codigo);
			m_cliente_grava.put("Grupo",  ctabGrupo._getConteudo().Codigo);
			m_cliente_grava.put("Familia", ctabFamilia._getConteudo().Codigo );
			m_cliente_grava.put("Subfamilia",  ctabSubFamilia._getConteudo().Codigo);
			m_cliente_grava.put("Vendedor",  ctabVendedor._getConteudo().Codigo);
			m_cliente_grava.put("PagaComo",  ctabPagaComo._getConteudo().Codigo);
			// Values from EValor and EMaisMenos widgets are stored as Double, and selector keys
			// are parsed to integers with Funcoes.int_dr.
			m_cliente_grava.put("CondPag", Double.valueOf(evalCondpag._getValor()));
			m_cliente_grava.put("LimiteCredito", Double.valueOf(evalLimiteCredito._getValor()));
			m_cliente_grava.put("TipoCli",  eselTipoCli._getChave());
			m_cliente_grava.put("PrecoStock",  eselPrecoStock._getChave());
			m_cliente_grava.put("Desconto1", Double.valueOf(evalDesconto1._getValor()));
			m_cliente_grava.put("Desconto2", Double.valueOf(evalDesconto2._getValor()));
			m_cliente_grava.put("Desconto3", Double.valueOf(evalDesconto3._getValor()));
			m_cliente_grava.put("TaxaAgravamento", Double.valueOf(evalTaxaAgravamento._getValor()));
			m_cliente_grava.put("DescontoTabelado", ctabDescontoTabelado._getConteudo().Codigo);
			m_cliente_grava.put("DescontoPP", Double.valueOf(evalDescontoPP._getValor()));
			m_cliente_grava.put("SujeitoPassivo", Funcoes.int_dr(eselSujeitoPassivo._getChave()));
			m_cliente_grava.put("IVACaixa", Funcoes.int_dr(eselIvaCaixa._getChave()));
			// Diversos, Template and TemplateDescricao are written as fixed values, so the
			// checkboxes and the description box shown for them do not reach the saved row.
			m_cliente_grava.put("Diversos", 0);
			m_cliente_grava.put("Template", 0);
			m_cliente_grava.put("TemplateDescricao", "");
			m_cliente_grava.put("ClienteIRS", Funcoes.int_BoolToInt(chkClienteIRS.isChecked()));
			m_cliente_grava.put("TipoRetencao", eselTipoRetencao._getChave());
			m_cliente_grava.put("MotivoRetencao", txtMotivoRetencao.getText().toString());
			m_cliente_grava.put("Cobrador", ctabCobrador._getConteudo().Codigo);
			m_cliente_grava.put("ArreValor", Funcoes.int_dr(eselArreValor._getChave()));
			m_cliente_grava.put("DecValor", Double.valueOf(eintDecValor._getValor()));
			m_cliente_grava.put("ArreIva", Funcoes.int_dr(eselArreIva._getChave()));
			m_cliente_grava.put("DecIva", Double.valueOf(eintDecIva._getValor()));
			m_cliente_grava.put("ArreDesc", Funcoes.int_dr(eselArreDesc._getChave()));
			m_cliente_grava.put("DecDesc", Double.valueOf(eintDecDesc._getValor()));
			m_cliente_grava.put("ArreMerLin", Funcoes.int_dr(eselArreMerLin._getChave()));
			m_cliente_grava.put("DecMerLin", Double.valueOf(eintDecMerLin._getValor()));
			m_cliente_grava.put("ArreDescLin", Funcoes.int_dr(eselArreDescLin._getChave()));
			m_cliente_grava.put("DecDescLin", Double.valueOf(eintDecDescLin._getValor()));
			m_cliente_grava.put("ArreIvaLin", Funcoes.int_dr(eseLArreIvaLin._getChave()));
			m_cliente_grava.put("DecIvaLin", Double.valueOf(eintDecIvaLin._getValor()));
			m_cliente_grava.put("ArreMerGeral", Funcoes.int_dr(eselArreMerGeral._getChave()));
			m_cliente_grava.put("DecMerGeral", Double.valueOf(eintDecMerGeral._getValor()));
			m_cliente_grava.put("ArreDescGeral", Funcoes.int_dr(eselArreDescGeral._getChave()));
			m_cliente_grava.put("DecDescGeral", Double.valueOf(eintDecDescGeral._getValor()));
			m_cliente_grava.put("ArreIvaGeral", Funcoes.int_dr(eselArreIvaGeral._getChave()));
			m_cliente_grava.put("DecIvaGeral", Double.valueOf(eintDecIvaGeral._getValor()));
			m_cliente_grava.put("ArreTotalGeral", Funcoes.int_dr(eselArreTotalGeral._getChave()));
			m_cliente_grava.put("DecTotalGeral", Double.valueOf(eintDecTotalGeral._getValor()));	
			m_cliente_grava.put("FormulaIVA", Funcoes.int_dr(eselFormulaCalcIVA._getChave()));
			//Vendedores do Cliente; with the option unchecked the client keeps no extra vendors
			m_cliente_grava.put("Vendedores", !chkCliVendedor.isChecked() ? "" : lvwListaVend._getListaFromCheckedRecords("Codigo", "§",
					ctabVendedor._getConteudo().Codigo));	
			//Impostos do cliente
			m_cliente_grava.put("Impostos", lvwImpostos._getListaFromCheckedRecords("Codigo", "§",""));
			// Each save stamps the current date-time and the user associated with the vendor
			// export settings.
			m_cliente_grava.put("DataSys", Funcoes.string_getCurrentDateTime());
			m_cliente_grava.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
			
			//campos que não são preenchidos diretamente por ninguém, ou por nào comercialistas
			m_cliente_grava.put("CliVendedor", 0);	
			// These DocVenc fields, CliVendedor and DescontoFinanceiroPerc are reset to 0 on every
			// save, edits included.
			m_cliente_grava.put("DocVencDiasControlo",0);
			m_cliente_grava.put("DocVencRecebeAviso",0);
			m_cliente_grava.put("DocVencBloqueiaFacturas",0);
			m_cliente_grava.put("DocVencBloqueiaDevolucoes",0);
			m_cliente_grava.put("DocVencVPronto_NA",0);
			m_cliente_grava.put("DocVencRecebimentos",0);
			m_cliente_grava.put("DocVencUtilizador",0);
			m_cliente_grava.put("DocVencBloqueiaGuias",0);
			// DataCriacao is written on every save, so an edit also rewrites it with today's date.
			m_cliente_grava.put("DataCriacao",Funcoes.string_getCurrentDateAMD());
			m_cliente_grava.put("DescontoFinanceiroPerc",0);

			// The shipping address is a copy of the main postal code and address boxes.
			m_cliente_grava.put("Expedicao_CodPost", ctabPostal._getConteudo().Codigo);
			m_cliente_grava.put("Expedicao_Rua", txtRua.getText().toString());
			m_cliente_grava.put("Expedicao_Policia", txtPolicia.getText().toString());
			m_cliente_grava.put("Expedicao_Morada", txtMorada.getText().toString());
			m_cliente_grava.put("Expedicao_Local", txtLocal.getText().toString());				
			m_cliente_grava.put("Expedicao_Distrito", txtDistrito.getText().toString());
			// The RGPD selector key is stored as an integer.
			m_cliente_grava.put("RGPD", Integer.valueOf(eselRGPD._getChave()));
			
			super.onPreExecute();
		}
		/**
		 * Edit mode updates the row found by m_cliente_altera.NumRegisto. Otherwise insertOrThrow
		 * raises an exception on an insert error instead of returning -1, and the message lands in
		 * m_error. The database is closed either way and the result is always null.
		 */
		@Override
		protected CTabClientes doInBackground(String... params) {
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();
			try{				
				if (m_modo.equals("A")){
					db.Update("Clientes",m_cliente_grava, m_cliente_altera.NumRegisto);
				}
				else{
					db.Database().insertOrThrow("Clientes", null, m_cliente_grava);
				}
			}
			catch(Exception ex){
				m_error = ex.getMessage();
				ex.printStackTrace();
			}
			db.close();
			return null;
		}
		@Override
		protected void onPostExecute(CTabClientes r) {
			// On success the result code tells the caller which kind of save happened: RESULT_OK
			// (-1) after an edit, 1 after a creation. On error the form stays open and shows the
			// message.
			if (m_error.trim().length()>0){
				Alert a = new Alert(m_ctx);
				VibraSounds.Play_Fail(m_ctx);
				a.ShowInfoAlert("Atenção", m_error, "OK").show();
			}
			else{
				if(m_modo.equals("A")){
					setResult(RESULT_OK);
				}
				else{
					setResult(1);
				}
				finish();
			}
			super.onPostExecute(r);
		}
	}
}
