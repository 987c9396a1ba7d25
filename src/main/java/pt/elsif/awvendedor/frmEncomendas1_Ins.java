/*
 * Builds one line of a customer order, either as a new line (mode "N") or by editing a stored one
 * (mode "A"), and hands it to a Doc for saving. onCreate reads the intent extras, loads the client
 * and movement type, wires every control and creates the shared line object through Limpatudo. The
 * control listeners then write their values into that line. VerProduto loads a product in the
 * background, checks whether it may be moved for this client and fills the controls, and can open
 * a stock-row dialog for reference-controlled products. GravaLancamento validates the line through
 * PodeGravarLancamento and adds it to the document. In edit mode onCreate loads the stored line
 * first and starts VerProduto once the load completes.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class frmEncomendas1_Ins extends Activity
{
	/**
	 * Set to the activity itself as the first step of onCreate; the async tasks, alerts and search
	 * pickers all use it as their context.
	 */
	Context m_ctx;
	/**
	 * "N" inserts a new line and "A" edits a stored one, read from the "Modo" extra; any value
	 * other than "N" gets the edit title.
	 */
	String m_modo;
	
	VerticalScrollView m_vsv;

	/**
	 * Intent extra values; m_sdatapedido becomes the document date handed to Doc, and m_scliente
	 * and m_stipo are the codes loaded in onCreate.
	 */
	String m_scliente = "";
	String m_sdatapedido = "";
	String m_sdataentrega = "";
	String m_stipo = "";

	/**
	 * Record number of the line to edit; onCreate forces it to 0 in "N" mode.
	 */
	int m_numregisto;

	/**
	 * Result code given to the caller: 0 until GravaLancamento accepts a line, then 1.
	 */
	int m_retorno = 0;
	
	/**
	 * m_documento is built once per activity, while m_linhadocumento is replaced by every
	 * Limpatudo call, so listeners must read the field rather than keep a reference to the line.
	 */
	Doc m_documento;
	DocLinha m_linhadocumento;
	
	CTabClientes m_cliente;
	CTabProdutos m_produto;
	CTabTipoMov m_tipomov;

	ETextBox m_txtDescricaoProduto;
	
	/**
	 * Chooses the larger text size and row height in the stock-row dialog.
	 */
	boolean bigscr;

	/**
	 * Quantity of the stored line as it was loaded in edit mode, captured in the onLoadLinha
	 * listener.
	 */
	double m_quantinicial_altera = 0.0;
	
	/**
	 * Snapshot of the stored line's location, lot and reference attributes, captured in edit mode
	 * when the line finishes loading.
	 */
	String	localizacao_alteracao 	= "";
	String lote_alteracao 			= "";
	String estacao_alteracao 		= "";
	String sexo_alteracao 			= "";
	String referencia_alteracao 	= "";
	String modelo_alteracao 		= "";
	String cor_alteracao 			= "";
	String tamanho_alteracao 		= "";
	String comprimento_alteracao 	= "";
	String fornece_alteracao 		= "";
	
	/**
	 * Packs the arguments into the extras that onCreate reads back: sdatadoc goes under
	 * "DataPedido" and sdatapedido under "DataEntrega". numregisto matters only in mode "A",
	 * because onCreate zeroes it for "N".
	 */
	public static Intent GetBaseIntent(Context ctx, String modo, String scliente, String stipo, String sdatadoc, String sdatapedido, int numregisto)
	{
		Intent i;
		Bundle bundle = new Bundle();

		i = new Intent(ctx, frmEncomendas1_Ins.class);

		bundle.putString("Cliente", scliente);
		bundle.putString("Tipo", stipo);
		bundle.putString("DataPedido", sdatadoc);
		bundle.putString("DataEntrega", sdatapedido);
		bundle.putString("Modo", modo);
		bundle.putInt("NumRegisto", numregisto);
		
		i.putExtras(bundle);
		
		return i;
	}

	@Override
	public void onBackPressed() {
		// Reports 1 whether or not a line was saved, so the caller treats a back press like a
		// completed session.
		setResult(1);
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful scanner result is handled; results from the history screen started
		// with FRMIMPMAPAPRODUTOSCLIENTE fall through untouched.
		if (resultCode == RESULT_OK) 
		{
			try 
			{
				//================ Leitura de Codigo de Barras =============================
				if (requestCode == MainMod.FRMSCANNER_0) 
				{
					String conteudo;
					conteudo = data.getExtras().getString("barcode");

					// The scanned code goes through the same path as a typed one: the click
					// converts it and runs VerProduto.
					m_txtProduto.setText(conteudo);
					m_txtProduto.requestFocus();
					m_butVerProduto.performClick();
				}
				//==========================================================================
			}
			catch (Exception e)
			{
				// Any failure here, such as missing extras, is only logged, and the screen stays
				// as it was.
				Log.e("Scan",e.getMessage(),e);
			}
		}
	}

	CTabPesqIva m_ctabPesqIva;
	CTabPesqDefault m_ctabPesqUnidades;
	CTabPesqObras mPesqObras;

	/**
	 * Shows the chosen stock-row attributes of a reference-controlled product, one per line.
	 */
	private TextView tvInfoLoteRef;
	Dialog m_dialog_ref;

	/**
	 * Main quantity control; while the dimensions panel is visible, CalculaCubicagens overwrites
	 * it with the computed total.
	 */
	EMaisMenos m_evalQuantidade;
	ETextBox m_txtProduto;
	EButton m_butLancar;
	ProgressDialog m_dlg_aguarde;
	TextView m_lblExistenciaTotal;
	TextView m_lblCapExistenciaTotal;

	TextView m_lblCliente;
	TextView m_lblTipoMovimento;

	ETextBox m_txtObsLinha;
	ImageButton m_butPesqObsLin;

	Esel m_eselPrecos;

	ImageButton m_butPesqProduto;
	ImageButton m_butScanner;
	ImageButton m_butVerProduto;
	ImageButton m_butHistCliPro;

	EButton m_butVoltar;
	EValor m_evalPreco;
	EValor m_evalDesc1;
	EValor m_evalDesc2;
	EValor m_evalDesc3;

	ECheckBox m_chkPrecoFixo;

	TextView lblIliquido;
	TextView lblDesconto;
	TextView lblLiquido;
	TextView lblIva;
	TextView lblTotal;

	CTabPesqDefault m_ctabPesqLocalizacao;

	LinearLayout m_loCubicagem;

	EValor m_evalQuantidadeCub;
	EValor m_evalComprimento;
	EValor m_evalLargura;
	EValor m_evalAltura;
	ECombo m_cmbConversao;
	EValor m_evalConversao;
	EValor m_evalPaletes;
	EValor m_evalPecas;

	EValor m_evalTotalPaletes;
	EValor m_evalTotalAreasVolumes;
	
	Dialog m_dialogPesqDev;

	//=============== Carrega fatores de conversão ===================
	class LoadFactoresConversao extends AsyncTask<String, Void, Void>
	{
		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background work ends.
		 */
		ArrayList<ComboRecord> rec = new ArrayList<ComboRecord>();
		
		@Override
		protected Void doInBackground(String... params) {
		    DB_Empresa dbHelper = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			try
			{
				dbHelper.open();
				Cursor  m_Cur = dbHelper.Database().rawQuery("Select Codigo,Medida from TabMedidas ", null);
				if (m_Cur != null) 
				{
					ComboRecord cr;
					
					while (m_Cur.moveToNext())
    				{
						cr = new ComboRecord();
						// The combo key is the factor as text and the value is the measure code,
						// so a selection hands the numeric factor to the onClicou listener, which
						// parses it.
						cr.key = String.valueOf(FuncoesDB.cd(m_Cur,"Medida"));
						cr.value = FuncoesDB.cs(m_Cur,"Codigo");
						rec.add(cr);
    				}
					
					m_Cur.close();
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The connection is closed only if it is still open, which also covers a failure
				// inside open().
				if (dbHelper.Database().isOpen()) {
                    dbHelper.close();
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) 
		{
			
			m_cmbConversao._setData(rec);
			
			// A new line starts from the factor stored in settings and raises the click, so
			// m_evalConversao and the line receive it. An edited line keeps its own factor and
			// only selects the matching entry.
			if (m_modo.equals("N"))
			{
				// The settings key is prefixed with MainMod.WS_Service_SQLDataBase, so a separate
				// default factor is kept for each value of that prefix.
				String factor = SaveSettings.getStringSetting(m_ctx, MainMod.WS_Service_SQLDataBase+"ConvFactor", "");
				m_cmbConversao._setChaveByValue(factor);
				m_cmbConversao._RaiseSelClick();
			}
			else
			{
				Double dou = m_evalConversao._getValor();
				// The key is rebuilt from the Double's text with commas turned into dots and
				// spaces removed, to match the String.valueOf text used for the keys; for example
				// 1.0 becomes "1.0" in both places.
				m_cmbConversao._setChave(dou.toString().replace(",", ".").replace(" ", ""));
			}
				
			// Runs even when no factor matched, so the totals always reflect the current field
			// values.
			CalculaCubicagens();
			
			super.onPostExecute(result);
		}
	}
	//===============================================================

	//================== Ver produto ================================
	class VerProduto extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Movimenta value of the product's situation; 0 blocks the product in onPostExecute.
		 */
		private int mSitMovimenta=0;
		/**
		 * Chooses which of the two failure alerts onPostExecute shows when no product was found.
		 */
		boolean moutimpsiva=false;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... productCode) 
		{
			// In edit mode the product already on the loaded line is kept and only its situation
			// and quantity discounts are reloaded. In that mode this method always reports true.
			boolean existe = true;
			
			if (m_modo.equals("N"))
			{
				// The product is set on the line before the surcharge and price loading, because
				// both calls act through m_linhadocumento.getProduto().
				CTabProdutos produto = new CTabProdutos();
				existe = produto.LoadDB(m_ctx, productCode[0]);
				if (existe)
				{
					// Loads the quantity-discount brackets for this client; CheckDescProQuant
					// reads them later.
					produto.LoadDescProQuant(m_ctx, m_cliente.Codigo);
					CTabSituacao sit;
					sit=new CTabSituacao();
					sit.LoadDB(m_ctx, produto.Situacao);
					mSitMovimenta=sit.Movimenta;
					m_linhadocumento.setProduto(produto);
					// Applies the client's price surcharge to the product before
					// LoadValoresProduto fills the line's price, discounts, tax and promotion for
					// this client, date and movement type.
					m_linhadocumento.getProduto().setAgravamentoPrecos(m_documento.getCliente());
					m_linhadocumento.LoadValoresProduto(m_ctx, m_documento.getCliente(), m_documento.getData(), m_documento.getTipoMov().Codigo);
				}
			}
			else
			{
				CTabSituacao sit = new CTabSituacao();
				sit.LoadDB(m_ctx, m_linhadocumento.getProduto().Situacao);
				mSitMovimenta = sit.Movimenta;
				m_linhadocumento.getProduto().LoadDescProQuant(m_ctx, m_cliente.Codigo);
			}
			return existe;
		}
				
		@Override
		protected void onPostExecute(Boolean result) 
		{
			try
			{
				if (result)
				{
					// Reference-controlled products (Referencia "1") show an empty info label
					// until a stock row is picked.
					if (m_linhadocumento.getProduto().Referencia.equals("1")) 
					{
						tvInfoLoteRef.setVisibility(View.VISIBLE);
						tvInfoLoteRef.setText("");
					}
					else 
						tvInfoLoteRef.setVisibility(View.GONE);
				}
				else 
					tvInfoLoteRef.setVisibility(View.GONE);	
				
				if (result)
				{
					// Each of the two gates disables the controls, clears the product code and
					// returns before anything is filled, leaving the line with the rejected
					// product set.
					if (mSitMovimenta==0)
					{
						EnableControls(false);
						VibraSounds.Play_Fail(m_ctx);
						Alert dlg;
						dlg = new Alert(m_ctx);
						dlg.ShowInfoAlert("Atenção","Produto com Situação Bloqueada!", "OK").show();
						m_txtProduto.setText("");
						m_txtProduto.requestFocus();
						return;
					}
					if (!MainMod.MovimentaProdutoCliente(m_ctx,m_documento.getCliente().Codigo,m_linhadocumento.getProduto().Codigo))
					{
						EnableControls(false);
						VibraSounds.Play_Fail(m_ctx);
						Alert dlg;
						dlg = new Alert(m_ctx);
						dlg.ShowInfoAlert("Atenção","Não pode movimentar este produto para este cliente!!", "OK").show();
						m_txtProduto.setText("");
						m_txtProduto.requestFocus();
						return;
					}
					// The dimensions panel is shown only for Cubicagem "1"; its totals are
					// recalculated once the factors arrive from LoadFactoresConversao.
					if (m_linhadocumento.getProduto().Cubicagem.equals("1"))
					{
						m_loCubicagem.setVisibility(LinearLayout.VISIBLE);
						new LoadFactoresConversao().execute();  
					}  
					else
					{
						m_loCubicagem.setVisibility(LinearLayout.GONE);  
					}
					m_txtProduto.setText(m_linhadocumento.getProduto().Codigo);
					m_txtDescricaoProduto.setText(m_linhadocumento.getProduto().Descricao);
					m_ctabPesqLocalizacao._setConteudo(m_linhadocumento.getLocalizacao());
					// Limits the VAT search to sale codes whose IvaPortes and IvaServicos match
					// the product's Portes and Servico flags.
					m_ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='"+m_linhadocumento.getProduto().Portes+"' and IvaServicos='"+m_linhadocumento.getProduto().Servico+"'");
					m_ctabPesqIva._setConteudo(m_linhadocumento.getIvaTab());
					m_ctabPesqUnidades._setConteudo(m_linhadocumento.getUnidade());
					m_evalPreco._setValor(m_linhadocumento.getPrecoAplicado());
					m_evalDesc1._setValor(m_linhadocumento.getDescPer1());
					m_evalDesc2._setValor(m_linhadocumento.getDescPer2());
					m_evalDesc3._setValor(m_linhadocumento.getDescPer3());
					m_txtObsLinha.setText(m_linhadocumento.getObsLinha());
					m_evalQuantidadeCub._setValor(m_linhadocumento.getQuantidadeCub());
					m_evalComprimento._setValor(m_linhadocumento.getCubicagem1());
					m_evalLargura._setValor(m_linhadocumento.getCubicagem2());
					m_evalAltura._setValor(m_linhadocumento.getCubicagem3());
					m_evalConversao._setValor(m_linhadocumento.getConversao());
					m_evalPaletes._setValor(m_linhadocumento.getPaletes());
					m_evalPecas._setValor(m_linhadocumento.getPecas());
					
					mPesqObras._setConteudo(m_linhadocumento.getNumObra());
					
					// Enables controls according to configuration before the promotion rules
					// below, so a promotion can still lock fields that configuration allows.
					EnableControls(true);
					// An empty promotion code means no promotion. Any code other than "D" locks
					// the price list on a "P" entry labelled with the promotion dates. "D" keeps
					// the normal list and reselects the stored price key.
					if (!m_linhadocumento.getPromocao().equals(""))
					{
						if (!m_linhadocumento.getPromocao().equals("D"))
						{
							m_eselPrecos.setEnabled(false);
							m_eselPrecos._setLista("P:Promoção("+m_linhadocumento.getPromocaoDatas()+");"+MainMod.Lista_PrecoStock);
							m_eselPrecos._setChave("P");
						}
						else
						{
							m_eselPrecos.setEnabled(true);
							m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
							if (!m_linhadocumento.getPVP().equals(""))
								m_eselPrecos._setChave(m_linhadocumento.getPVP());
							m_eselPrecos._RaiseSelClick();
						}
						// In new mode the line's permission flags decide which fields may change.
						// In edit mode the promotion code decides: "D" or "T" locks the discounts,
						// and "P" or "T" locks the price.
						if (m_modo.equals("N"))
						{
							m_evalPreco.setEnabled(m_linhadocumento.Promocao_PodeAlterarPreco);
							m_evalDesc1.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
							m_evalDesc2.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
							m_evalDesc3.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
						}
						else
						{
							if (m_linhadocumento.getPromocao().equals("D") || m_linhadocumento.getPromocao().equals("T"))
							{
								m_evalDesc1.setEnabled(false);
								m_evalDesc2.setEnabled(false);
								m_evalDesc3.setEnabled(false);
							}
							if (m_linhadocumento.getPromocao().equals("P") || m_linhadocumento.getPromocao().equals("T"))
							{
								m_evalPreco.setEnabled(false);  								
							}
						}
					}
					else
					{
						// Without a promotion, a new line reselects its stored price key unless
						// PVPAplicado is "D", which marks a price typed by hand; raising the click
						// copies the matching PrecoVendaN into the price field.
						m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
						if (m_modo.equals("N"))
						{
							if (!m_linhadocumento.getPVPAplicado().equals("D"))
							{
								if (!m_linhadocumento.getPVP().equals(""))
									m_eselPrecos._setChave(m_linhadocumento.getPVP());
								m_eselPrecos._RaiseSelClick();
							}
						}
					}
					// A new line starts at the configured default quantity and applies any
					// quantity discount; an edited line gets back its stored quantity.
					if (m_modo.equals("N")) 
					{
						m_evalQuantidade._setValor(MainMod.config_UtilConfGeral.QuantDef);
						CheckDescProQuant();
					}
					else 
						m_evalQuantidade._setValor(m_linhadocumento.getQuantNormal());
					m_evalQuantidade.requestFocus();
					// Writes the shown quantity back into the line with recalculation, which
					// refreshes the totals labels through the onLinhaUpdate listener set in
					// Limpatudo.
					m_linhadocumento.setQuantNormal(m_evalQuantidade._getValor(), true);

					// For reference-controlled products a dialog lists the product's stock rows,
					// and the user must choose one to fix the location and the reference
					// attributes.
					if (m_linhadocumento.getProduto().Referencia.equals("1")) 
					{
						m_dialog_ref = new Dialog(m_ctx);
						
						// The title view is looked up by the platform id and may be null depending
						// on the theme, so it is styled only when present.
						TextView title = (TextView) m_dialog_ref.findViewById(android.R.id.title);
						if (title != null)
						{
							title.setGravity(Gravity.CENTER);
							title.setTextSize(25);
						}
						
						m_dialog_ref.setContentView(R.layout.frmencomendas1_ins_ref);
						// Sizes the dialog with the fractions 0.8 and 0.95 of the screen.
						Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_ref, 0.8f,0.95f);
						
						EButton butCancelar;
						
						butCancelar = (EButton) m_dialog_ref.findViewById(R.id.frmEncomendas1_Ins_Ref_butCancelar);
						
						// Cancelling leaves the whole activity with the current result code, not
						// just the dialog.
						butCancelar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								m_dialog_ref.dismiss();
								setResult(m_retorno);
								finish();
							}
						});
						
						final ListViewManager lvwRefs;
												
						lvwRefs = (ListViewManager) m_dialog_ref.findViewById(R.id.frmEncomendas1_Ins_Ref_lvwReferencias);
						lvwRefs._setCabHeight(50);
						if (bigscr)
						{
							lvwRefs._setTextSize(20);
							lvwRefs._setRowHeight(50);
						}
						else
						{
							lvwRefs._setTextSize(15);
							lvwRefs._setRowHeight(40);
						}
						
						if (m_linhadocumento.getProduto().Referencia.equals("1")) {
							m_dialog_ref.setTitle("Controlo de Referências");
							// Columns are labelled with the names configured in config_ParamGeral;
							// the existence column is numeric with CasaDecQuant decimals.
							lvwRefs._addColumn(new ListViewColumn("Localizacao", "Localizacao", 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("Fornece", "Fornecedor", 180,0,0,"",0));
							lvwRefs._addColumn(new ListViewColumn("QuantExiste", "Exist.", 150, 1, 2,"",MainMod.config_ParamGeral.CasaDecQuant));
						}
						
						lvwRefs._setDbName(MainMod.DB_EmpresaName);
						String[] pars = {m_linhadocumento.getProduto().Codigo};
						// One row per stock record of the product, joined to its lot for the
						// manufacture and expiry dates, which become '' when no lot row matches,
						// and to the location description. The product code is bound to the single
						// placeholder.
						lvwRefs._setSQLStatement("Select ProdutosExistencias.NumRegisto as NumRegisto,"+
												"ProdutosExistencias.Localizacao as Localizacao,"+
												"Localizacao.Descricao as DescLocalizacao, "+
												"ProdutosExistencias.Codigo as Codigo,"+
												"ProdutosExistencias.Lote as Lote, "+
												"ProdutosExistencias.Estacao as Estacao,"+
												"ProdutosExistencias.Sexo as Sexo,"+
												"ProdutosExistencias.Referencia as Referencia, "+
												"ProdutosExistencias.Modelo as Modelo,"+
												"ProdutosExistencias.Cor as Cor,"+
												"ProdutosExistencias.Tamanho as Tamanho, "+
												"ProdutosExistencias.Comprimento as Comprimento,"+
												"ProdutosExistencias.Fornece as Fornece, "+
												"ProdutosExistencias.QuantExiste as QuantExiste, "+
												"ifnull(TabLotes.DataFabrico,'') as DataFabrico, "+
											    "ifnull(TabLotes.DataValidade,'') as DataValidade "+
												"from ProdutosExistencias "+
												"Left Outer Join TabLotes on TabLotes.Codigo=ProdutosExistencias.Lote and TabLotes.Produto=ProdutosExistencias.Codigo "+
												"Left Outer Join Localizacao on Localizacao.Codigo=ProdutosExistencias.Localizacao " +
												" Where ProdutosExistencias.Codigo=? ");
						lvwRefs._setSQLWherePars(pars);
						lvwRefs._setPermanentSelector(true);
						// NumRegisto is the record id of each row, so a click reports the stock
						// record itself.
						lvwRefs._setFieldForRecordID("NumRegisto");
						lvwRefs._setSorted(true);
						lvwRefs.setOnListClickListener(new ListViewManager.onListClickListener() {
							@Override
							public void onListClick(int selidx, long recordid) {
								// When the product controls stock, a row with existence of zero or
								// less cannot be chosen, and the dialog stays open.
								double QuantExiste = lvwRefs._getDoubleColumnValue(selidx, "QuantExiste");
								if ((m_linhadocumento.getProduto().CtrlExistenciaProduto()) && (QuantExiste <= 0))
								{
									VibraSounds.Play_Fail(m_ctx);
									Alert alert = new Alert(m_ctx);
									alert.ShowInfoAlert("Atenção","Produto sem existência!\nNão pode selecionar.", "OK").show();
									return;
								}
								if (m_linhadocumento.getProduto().Referencia.equals("1"))
								{
									m_linhadocumento.setEstacao(lvwRefs._getStringColumnValue(selidx, "Estacao"));
									m_linhadocumento.setSexo(lvwRefs._getStringColumnValue(selidx, "Sexo"));
									m_linhadocumento.setReferencia(lvwRefs._getStringColumnValue(selidx, "Referencia"));
									m_linhadocumento.setModelo(lvwRefs._getStringColumnValue(selidx, "Modelo"));
									m_linhadocumento.setCor(lvwRefs._getStringColumnValue(selidx, "Cor"));
									m_linhadocumento.setTamanho(lvwRefs._getStringColumnValue(selidx, "Tamanho"));
									m_linhadocumento.setComprimento(lvwRefs._getStringColumnValue(selidx, "Comprimento"));
									m_linhadocumento.setFornece(lvwRefs._getStringColumnValue(selidx, "Fornece"));
									
									// Builds the info text from the non-blank attributes, each as
									// its configured name and value on its own line; for example
									// Cor "AZ" and Tamanho "42" give two lines. Fornece is stored
									// on the line but not shown.
									StringBuilder refs = new StringBuilder();
									
									if (m_linhadocumento.getEstacao().trim().length() > 0)
									{
										if (refs.length() > 0) refs.append("\n");
										refs.append(MainMod.config_ParamGeral.NomeEstacao+" "+m_linhadocumento.getEstacao());
									} 
									if (m_linhadocumento.getSexo().trim().length() > 0)
									{
										if (refs.length() > 0) refs.append("\n");
										refs.append(MainMod.config_ParamGeral.NomeSexo+" "+m_linhadocumento.getSexo());
									} 
									if (m_linhadocumento.getReferencia().trim().length() > 0)
									{
										if (refs.length() > 0) refs.append("\n");
										refs.append(MainMod.config_ParamGeral.NomeReferencia+" "+m_linhadocumento.getReferencia());
									} 
									if (m_linhadocumento.getModelo().trim().length() > 0)
									{
										if (refs.length() > 0) refs.append("\n");
										refs.append(MainMod.config_ParamGeral.NomeModelo+" "+m_linhadocumento.getModelo());
									} 
									if (m_linhadocumento.getCor().trim().length() > 0)
									{
										if (refs.length() > 0) refs.append("\n");
										refs.append(MainMod.config_ParamGeral.NomeCor+" "+m_linhadocumento.getCor());
									} 
									if (m_linhadocumento.getTamanho().trim().length() > 0)
									{
										if (refs.length() > 0) refs.append("\n");
										refs.append(MainMod.config_ParamGeral.NomeTamanho+" "+m_linhadocumento.getTamanho());
									} 
									if (m_linhadocumento.getComprimento().trim().length() > 0)
									{
										if (refs.length() > 0) refs.append("\n");
										refs.append(MainMod.config_ParamGeral.NomeComprimento+" "+m_linhadocumento.getComprimento());
									} 
									
									tvInfoLoteRef.setText(refs.toString());
								}
								else if (m_linhadocumento.getProduto().Lote == 1)
								{
									m_linhadocumento.setLote(lvwRefs._getStringColumnValue(selidx, "Lote"));
									m_linhadocumento.setDataValidade(lvwRefs._getStringColumnValue(selidx, "DataValidade"));
									m_linhadocumento.setDataFabrico(lvwRefs._getStringColumnValue(selidx, "DataFabrico"));
									// For lot products the price is recomputed for the chosen lot,
									// with the current price passed in, and shown again in the
									// price field.
									m_linhadocumento.setPrecoAplicado(FuncoesWEuroGest.Preco_Lote(m_ctx, m_linhadocumento.getProduto().Codigo, m_linhadocumento.getLote(), m_linhadocumento.getPrecoAplicado()), true);
									m_evalPreco._setValor(m_linhadocumento.getPrecoAplicado());
								}
								// The location always comes from the chosen row; the location
								// search control itself stays disabled.
								m_linhadocumento.setLocalizacao(lvwRefs._getStringColumnValue(selidx, "Localizacao"));
								m_ctabPesqLocalizacao._setConteudo(m_linhadocumento.getLocalizacao());
								m_dialog_ref.dismiss();
							}
						});
						lvwRefs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
							@Override
							public void onLoadFinished(int recs) {
								// In edit mode, once the rows have loaded, the row matching the
								// stored line is preselected. The match uses all reference
								// attributes, or the lot, or the location when VerLocalizaCli is
								// 1. A result of -1 leaves no row selected.
								if (m_modo.equals("A"))
								{
									int listsel = -1;
									if (m_linhadocumento.getProduto().Referencia.equals("1")) 
										listsel = ProcuraLvwRefs(lvwRefs, 0, 1, 0, "", "", m_linhadocumento.getEstacao(), m_linhadocumento.getSexo(), m_linhadocumento.getReferencia(), m_linhadocumento.getModelo(), m_linhadocumento.getCor(), m_linhadocumento.getTamanho(), m_linhadocumento.getComprimento(), m_linhadocumento.getFornece());
									else if (m_linhadocumento.getProduto().Lote == 1)
										listsel = ProcuraLvwRefs(lvwRefs, 1, 0, 0, m_linhadocumento.getLote(), "", "", "", "", "", "", "", "", "");
									else if (MainMod.config_UtilConfGeral.VerLocalizaCli == 1)
										listsel = ProcuraLvwRefs(lvwRefs, 0, 0, 1, "", m_linhadocumento.getLocalizacao(), "", "", "", "", "", "", "", "");
		
									if (listsel >= 0)
										lvwRefs._setSelectedItemIndex(listsel,false);
								}						
							}
						});
						
						// The listeners are attached before loading, so onLoadFinished sees this
						// load.
						lvwRefs._Load();
						
						m_dialog_ref.show();
					}
					// An edited line keeps its product; only its values can change.
					if (m_modo.equals("A"))
						m_txtProduto.setEnabled(false);
				}
				else
				{
					//Impostos não sujeitos a IVA
					if (moutimpsiva)
					{
						EnableControls(false);
						VibraSounds.Play_Fail(m_ctx);
						Alert dlg;
						dlg = new Alert(m_ctx);
						dlg.ShowInfoAlert("Atenção","O Produto selecionado tem a definição de outros impostos não sujeitos a IVA!\nNão pode utilizar este produto nesta opção.", "OK").show();
						dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context c, int iRetVal,String retVal1, String retVal2, String retTag) {
								m_txtProduto.setText("");
							}
						});
						m_txtProduto.requestFocus();
					}
					else
					{
						//Produto Inexistente
						EnableControls(false);
						VibraSounds.Play_Fail(m_ctx);
						Alert dlg;
						dlg = new Alert(m_ctx);
						dlg.ShowInfoAlert("Atenção","Produto Inexistente!", "OK").show();
						dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context c, int iRetVal,String retVal1, String retVal2, String retTag) {
							m_txtProduto.setText("");
							}
						});
						m_txtProduto.requestFocus();
					}
				}
			}
			catch (Exception e)
			{
				
			}
			super.onPostExecute(result);
		}
	}
	
	//==============================================================

    TextView m_lblPromocao;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		m_ctx = this;
		
		bigscr = Funcoes.boolean_IsBigDisplay();
		// Chooses the layout by MainMod.displaySize: 2 gives the small layout, 0 the normal one
		// and 1 the tablet one.
		if (MainMod.displaySize == 2)
			setContentView(R.layout.frmencomendas1_ins_peq);
		else if (MainMod.displaySize == 0)
			setContentView(R.layout.frmencomendas1_ins);
		else if (MainMod.displaySize == 1) 
			setContentView(R.layout.frmencomendas1_ins_tab);
		
		
		Bundle extras = getIntent().getExtras(); 
		
		// Each field keeps its default when the extra is missing.
		if (extras != null)
		{
			if(extras.containsKey("Cliente")) 
				m_scliente = extras.getString("Cliente");
			
			if(extras.containsKey("Tipo")) 
				m_stipo = extras.getString("Tipo");
			
			if (extras.containsKey("DataPedido")) 
				m_sdatapedido = extras.getString("DataPedido");
			
			if (extras.containsKey("DataEntrega")) 
				m_sdataentrega = extras.getString("DataEntrega");
			
			if (extras.containsKey("Modo"))
				m_modo = extras.getString("Modo");
			
			if (extras.containsKey("NumRegisto")) 
				m_numregisto = extras.getInt("NumRegisto");
		}
		
	  	if (m_modo.equals("N"))
    	{
    		setTitle("Encomendas de Clientes (Inserir)");
    		m_numregisto = 0;
    	}
    	else
    		setTitle("Encomendas de Clientes (Editar)");
		
		// Client and movement type are loaded synchronously, since the Doc and the header labels
		// need them straight away.
		m_cliente = new CTabClientes();
		m_cliente.LoadDB(m_ctx,m_scliente);
 
		m_tipomov = new CTabTipoMov();
		m_tipomov.LoadDB(m_ctx, m_stipo);
		
		m_documento = new Doc(m_tipomov, m_sdatapedido, m_cliente);
		
		m_vsv = (VerticalScrollView) findViewById(R.id.frmEncomendas1_Ins_vscrollview1);
			
		m_txtDescricaoProduto = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtDescricaoProduto);
		// The description is display only; the product is chosen through the code box, the scanner
		// or the search.
		m_txtDescricaoProduto.setFocusable(false);
		m_lblExistenciaTotal = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblExistenciaTotal);
    	m_lblCapExistenciaTotal = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblCapExistenciaTotal);
    	m_lblCapExistenciaTotal.setText("Existência");
    	
    	m_lblCliente = (TextView) findViewById(R.id.frmEncomendas1_Ins_txtCliente);
    	m_lblCliente.setText("(" + m_documento.getCliente().Codigo + ") " + m_documento.getCliente().Descricao);
    	
    	m_lblTipoMovimento = (TextView) findViewById(R.id.frmEncomendas1_Ins_txtTipoMovimento);
    	m_lblTipoMovimento.setText("(" + m_documento.getTipoMov().Codigo + ") " + m_documento.getTipoMov().Descricao);

    	m_chkPrecoFixo = (ECheckBox) findViewById(R.id.frmEncomendas1_Ins_chkPrecoFixo);
    	
    	lblIliquido = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinIliquido);
    	lblDesconto = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinDesconto);
    	lblLiquido = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinLiquido);
    	lblIva = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinIva);
    	lblTotal = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinTotal);

    	m_loCubicagem = (LinearLayout) findViewById(R.id.frmEncomendas1_Ins_loCubicagem);

    	// Each dimension field below is edited in a dialog and starts at 1. A change is stored on
    	// the line and the totals are recalculated.
    	m_evalQuantidadeCub = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalQuantidadeCub);
    	m_evalQuantidadeCub._setTituloDialogEdit("Quantidade:"); 
    	m_evalQuantidadeCub._setEditOnAlert(true);
    	m_evalQuantidadeCub.setFocusable(false);
    	m_evalQuantidadeCub._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	m_evalQuantidadeCub._setValor(1);
    	m_evalQuantidadeCub.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double valor) {
				m_linhadocumento.setQuantidadeCub(valor);
				CalculaCubicagens();
			}
		});
    	m_evalComprimento = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalComprimento);
    	m_evalComprimento._setTituloDialogEdit("Comprimento:");
    	m_evalComprimento._setEditOnAlert(true);
    	m_evalComprimento.setFocusable(false);
    	m_evalComprimento._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	m_evalComprimento._setValor(1);
    	m_evalComprimento.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double valor) {
				m_linhadocumento.setCubicagem1(valor);
				CalculaCubicagens();
			}
		});
    	m_evalLargura = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalLargura);
    	m_evalLargura._setTituloDialogEdit("Largura:");
    	m_evalLargura._setEditOnAlert(true);
    	m_evalLargura.setFocusable(false);
    	m_evalLargura._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	m_evalLargura._setValor(1);
    	m_evalLargura.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double valor) {
				m_linhadocumento.setCubicagem2(valor);
				CalculaCubicagens();
			}
		});
    	m_evalAltura = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalAltura);
    	m_evalAltura._setTituloDialogEdit("Altura:");
    	m_evalAltura._setEditOnAlert(true);
    	m_evalAltura.setFocusable(false);
    	m_evalAltura._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	m_evalAltura._setValor(1);
    	m_evalAltura.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double valor) {
				m_linhadocumento.setCubicagem3(valor);
				CalculaCubicagens();
			}
		});
    	// Choosing a factor copies its key into the conversion field and onto the line, then
    	// recalculates.
    	m_cmbConversao = (ECombo) findViewById(R.id.frmEncomendas1_Ins_cmbConversao);
    	m_cmbConversao._setTitle("Factores de Conversão",false);
    	m_cmbConversao.setOnClicouListener(new ECombo.onClicouListener() {
			
			@Override
			public void onClicou(ComboRecord rec) {
				m_evalConversao._setValor(Funcoes.double_dr(rec.key));
				m_linhadocumento.setConversao(m_evalConversao._getValor());
				CalculaCubicagens();
			}
		});
    	m_evalConversao = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalConversao);
    	m_evalConversao._setTituloDialogEdit("Conversão:"); 
    	m_evalConversao._setEditOnAlert(true);
    	m_evalConversao.setFocusable(false);
    	// Ten decimals, so small factors keep their precision.
    	m_evalConversao._setNumDec(10);
    	m_evalConversao.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double valor) {
				m_linhadocumento.setConversao(valor);
				CalculaCubicagens();
			}
		});
    	m_evalPaletes = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalPaletes);
    	m_evalPaletes._setTituloDialogEdit("Paletes:");
    	m_evalPaletes._setEditOnAlert(true);
    	m_evalPaletes.setFocusable(false);
    	m_evalPaletes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	m_evalPaletes._setValor(1);
    	m_evalPaletes.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double valor) {
				m_linhadocumento.setPaletes(valor);
				CalculaCubicagens();
			}
		});
    	m_evalPecas = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalPecas);
    	m_evalPecas._setTituloDialogEdit("Peças:");
    	m_evalPecas._setEditOnAlert(true);
    	m_evalPecas.setFocusable(false);
    	m_evalPecas._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	m_evalPecas._setValor(1);
    	m_evalPecas.setOnValorAlertListener(new EValor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double valor) {
				m_linhadocumento.setPecas(valor);
				CalculaCubicagens();
			}
		});
    	// Read-only results filled by CalculaCubicagens.
    	m_evalTotalPaletes = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalTotalPaletes);
    	m_evalTotalPaletes.setFocusable(false);
    	m_evalTotalPaletes._setEditOnAlert(false);
    	m_evalTotalPaletes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	m_evalTotalAreasVolumes = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalTotalAreasVolumes);
    	m_evalTotalAreasVolumes.setFocusable(false);
    	m_evalTotalAreasVolumes._setEditOnAlert(false);
    	m_evalTotalAreasVolumes._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
    	
    	m_butLancar = (EButton) findViewById(R.id.frmEncomendas1_Ins_butLancar);
    	m_butLancar._setAutoResizeImgs(false);
    	// Checks the product and the quantity before saving. A zero price needs confirmation, and
    	// only a return value of 1 from the two-button alert saves.
    	m_butLancar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (m_linhadocumento.getProduto() == null)
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert dlg;
					dlg = new Alert(m_ctx);
					dlg.ShowInfoAlert("Encomendas de Clientes", "Ainda não selecionou o produto!","OK");
					return;
				}
				if (m_linhadocumento.getQuantNormal() == 0)
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert dlg;
					dlg = new Alert(m_ctx);
					dlg.ShowInfoAlert("Encomendas de Clientes", "Não pode fazer lançamentos com quantidade zero!","OK");
					return;
				}
				if (m_linhadocumento.getPreco() == 0.0)
				{
					Alert dlg;
					dlg = new Alert(m_ctx);
					dlg.Show2ButtonAlert("Encomendas de Clientes", "Está a efetuar um lançamento com o preço a zero.\nQuer continuar?","Sim", "Não");
					dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context ctx, int retVal, String sNegativo, String sPositivo, String retTag) 
						{
							if (retVal == 1)
								GravaLancamento();
						}
					});
					return;
				}
				GravaLancamento();
			}
		});
    	
    	m_butScanner = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butPesqScanner);
    	m_butScanner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						Intent i = frmScanner_0.GetBaseIntent(m_ctx);
						startActivityForResult(i, MainMod.FRMSCANNER_0);
					}
				}); 
            
		m_butVoltar = (EButton) findViewById(R.id.frmEncomendas1_Ins_butVoltar);
		m_butVoltar._setAutoResizeImgs(false);
		// The caller gets 1 if at least one line was saved in this session, otherwise 0.
		m_butVoltar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				setResult(m_retorno);
				finish();
			}
		});
    	m_butVerProduto = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butVerProduto);
    	// A blank code is ignored. Otherwise ConverteCodigoProduto turns the typed code into a
    	// product code, and VerProduto runs only when its listener reports back.
    	m_butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				String sProd = m_txtProduto.getText().toString().trim();
				if (sProd.trim().length() == 0)
					return;
    		    
    		    ConverteCodigoProduto ccp = new ConverteCodigoProduto(m_ctx, sProd);
    		    ccp.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
    		    	
					@Override
					public void onTerminou(String sProduto) {
						new VerProduto().execute(sProduto);
					}
				});
    		    ccp.Converte();
			}
		});

    	m_butPesqProduto = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butPesqProduto);
    	// Picking a product from the search skips the code conversion and runs VerProduto
    	// directly, provided the code is not blank.
    	m_butPesqProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				CTabPesqProdutos pesprod = new CTabPesqProdutos(m_ctx);
				pesprod._Init(m_ctx, true, false, true);
				pesprod.setOnClicouListener(new CTabPesqProdutos.onClicouListener() {
					
					@Override
					public void onClicou(CTabProdutos prod) {
						if (prod.Codigo.trim().length() > 0)
							new VerProduto().execute(prod.Codigo);
					}
				});
				pesprod._ShowPesquisa();
			}
		});
    	
    	m_txtProduto = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtProduto);
    	// Every touch on the code box discards the current line and disables editing. Returning
    	// false lets the touch go on to the text box as usual.
    	m_txtProduto.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Limpatudo(true);
				EnableControls(false);
				return false;
			}
		});
    	
    	// On the keyboard action the line is reset but the typed code is kept (Limpatudo(false)),
    	// then the view button looks the code up. Returning true consumes the action.
    	m_txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) 
			{
				Limpatudo(false);
				m_txtProduto.setText(v.getText());
				m_butVerProduto.performClick();
				return true;
			}
		});

		m_txtDescricaoProduto = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtDescricaoProduto);
		m_evalQuantidade = (EMaisMenos) findViewById(R.id.frmEncomendas1_Ins_evalQuantidade);
    	
		m_evalQuantidade._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
    	// The minimum of 0 keeps negative quantities out of this control.
    	m_evalQuantidade._setMinMax(0, Integer.MAX_VALUE);
    	m_evalQuantidade._setTituloDialogEdit("Quantidade:");
    	// Every quantity change updates the line and applies the discount bracket for the new
    	// quantity.
    	m_evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() 
		{
			@Override
			public void onMaisMenos(double valor, boolean negativo,
					boolean emedicao) 
			{
				m_linhadocumento.setQuantNormal(valor, true);
				CheckDescProQuant();
			}
		});
    	
    	m_evalPreco = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalPreco);
    	m_evalPreco._setTituloDialogEdit("Preço:");
    	m_evalPreco._setEditOnAlert(true);
    	m_evalPreco.setFocusable(false);
    	// A negative price is refused and never reaches the line. Otherwise, when the typed value
    	// differs from the list price of the selected key 1 to 7, PVPAplicado becomes "D". For
    	// example, with key "2", PrecoVenda2 10.0 and a typed 9.5, the line is marked "D". The
    	// price is then set with recalculation.
    	m_evalPreco.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View sender) 
			{
				try
				{
					if (m_evalPreco._getValor() < 0)
					{
						VibraSounds.Play_Fail(m_ctx);
						Alert dlgalerta = new Alert(m_ctx);
						dlgalerta.ShowInfoAlert("Atenção", "O Preço não pode ser negativo !","Ok").show();
						m_evalPreco.requestFocus();
						return;
					}
					

					EValor evalsender = (EValor) sender;
					if (m_eselPrecos._getChave().equals("1"))
					{
						if (evalsender._getValor() != m_linhadocumento.getProduto().PrecoVenda1)
							m_linhadocumento.setPVPAplicado("D");
					}
					else if (m_eselPrecos._getChave().equals("2"))
					{
						if (evalsender._getValor() != m_linhadocumento.getProduto().PrecoVenda2)
							m_linhadocumento.setPVPAplicado("D");
					}
					else if (m_eselPrecos._getChave().equals("3"))
					{
						if (evalsender._getValor() != m_linhadocumento.getProduto().PrecoVenda3)
							m_linhadocumento.setPVPAplicado("D");
					}
					else if (m_eselPrecos._getChave().equals("4"))
					{
						if (evalsender._getValor() != m_linhadocumento.getProduto().PrecoVenda4)
							m_linhadocumento.setPVPAplicado("D");
					}
					else if (m_eselPrecos._getChave().equals("5"))
					{
						if (evalsender._getValor() != m_linhadocumento.getProduto().PrecoVenda5)
							m_linhadocumento.setPVPAplicado("D");
					}
					else if (m_eselPrecos._getChave().equals("6"))
					{
						if (evalsender._getValor() != m_linhadocumento.getProduto().PrecoVenda6)
							m_linhadocumento.setPVPAplicado("D");
					}
					else if(m_eselPrecos._getChave().equals("7"))
					{
						if (evalsender._getValor() != m_linhadocumento.getProduto().PrecoVenda7)
							m_linhadocumento.setPVPAplicado("D");
					}
					
					m_linhadocumento.setPrecoAplicado(((EValor) sender)._getValor(), true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    	m_evalDesc1 = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalDesc1);
    	m_evalDesc1._setTituloDialogEdit("Desconto 1:");
    	m_evalDesc1._setEditOnAlert(true);
    	m_evalDesc1.setFocusable(false);
    	m_evalDesc1.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View sender) 
			{
				try
				{
					// Each discount must lie between 0 and 100 inclusive; a value outside that
					// range stays in the field but is not copied to the line.
					if (m_evalDesc1._getValor() < 0 || m_evalDesc1._getValor() > 100 )
					{
						VibraSounds.Play_Fail(m_ctx);
						Alert dlgalerta = new Alert(m_ctx);
						dlgalerta.ShowInfoAlert("Atenção", "O desconto 1 não pode ser negativo ou maior que 100","Ok").show();
						m_evalDesc1.requestFocus();
						return;
					}
					EValor evalsender = (EValor) sender;
					m_linhadocumento.setDescPer1(evalsender._getValor(), true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    	m_evalDesc2 = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalDesc2);
    	m_evalDesc2._setTituloDialogEdit("Desconto 2:");
    	m_evalDesc2._setEditOnAlert(true);
    	m_evalDesc2.setFocusable(false);
    	m_evalDesc2.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View sender) 
			{
				// Same 0 to 100 rule as Desconto 1.
				if (m_evalDesc2._getValor() < 0 || m_evalDesc2._getValor() > 100 )
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert dlgalerta = new Alert(m_ctx);
					dlgalerta.ShowInfoAlert("Atenção", "O desconto 2 não pode ser negativo ou maior que 100","Ok").show();
					m_evalDesc2.requestFocus();
					return;
				}
				try
				{
					EValor evalsender = (EValor) sender;
					m_linhadocumento.setDescPer2(evalsender._getValor(), true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    	m_evalDesc3 = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalDesc3);
    	m_evalDesc3._setTituloDialogEdit("Desconto 3:");
    	m_evalDesc3._setEditOnAlert(true);
    	m_evalDesc3.setFocusable(false);
    	m_evalDesc3.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View sender) 
			{
				try
				{
					if (m_evalDesc3._getValor() < 0 || m_evalDesc3._getValor() > 100 )
					{
						VibraSounds.Play_Fail(m_ctx);
						Alert dlgalerta = new Alert(m_ctx);
						dlgalerta.ShowInfoAlert("Atenção", "O desconto 3 não pode ser negativo ou maior que 100","Ok").show();
						m_evalDesc3.requestFocus();
						return;
					}
					EValor evalsender = (EValor) sender;
					m_linhadocumento.setDescPer3(evalsender._getValor(), true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		m_txtObsLinha = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtObsLinha);
		m_butPesqObsLin = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butPesqObsLinha);
		// Fills the line notes from the history of earlier notes; the text is read into the line
		// only when saving.
		m_butPesqObsLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				CTabPesqHistObs pesqobs = new CTabPesqHistObs(m_ctx);
				pesqobs._Init(m_ctx, false);
				pesqobs.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {
					
					@Override
					public void onClicou(CTabHistObs histobs) {
						m_txtObsLinha.setText(histobs.Observa);
					}
				});
				pesqobs._ShowPesquisa();
			}
		});
		m_eselPrecos = (Esel) findViewById(R.id.frmEncomendas1_Ins_eselPreco);
		m_eselPrecos._setTextSize(18);
		m_eselPrecos._setTitle("Preço Venda",false);
		m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
		// Copies the list price of the chosen key 1 to 7 into the price field. Other keys, such as
		// the promotion entry "P", leave the price unchanged.
		m_eselPrecos.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record rec)
			{
				if (rec.key.equals("1"))
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda1);
				else if (rec.key.equals("2"))
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda2);
				else if (rec.key.equals("3"))
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda3);
				else if (rec.key.equals("4"))
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda4);
				else if (rec.key.equals("5"))
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda5);
				else if (rec.key.equals("6"))
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda6);
				else if (rec.key.equals("7"))
					m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda7);
			}
		});
		m_ctabPesqLocalizacao = (CTabPesqDefault) findViewById(R.id.frmEncomendas1_Ins_ctabLocalizacao);
		m_ctabPesqLocalizacao._Init(m_ctx, "Localizacao", "Localização", false);
		m_ctabPesqLocalizacao._setInicialText("Localização");
    	// EnableControls always disables this control, so in practice the location is set from the
    	// stock-row dialog.
    	m_ctabPesqLocalizacao.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault tabdefault) 
			{
				m_linhadocumento.setLocalizacao(tabdefault.Codigo);
			}
		});
    	
		m_ctabPesqIva = (CTabPesqIva) findViewById(R.id.frmEncomendas1_Ins_ctabPesqIva);
		m_ctabPesqIva._Init(m_ctx, false);
		m_ctabPesqIva.setOnClicouListener(new CTabPesqIva.onClicouListener() {
			@Override
			public void onClicou(CTabIva iva) 
			{
				// Changing the VAT code recalculates the line.
				m_linhadocumento.setIvaTab(iva, true);
			}
		});
		
		m_ctabPesqUnidades = (CTabPesqDefault) findViewById(R.id.frmEncomendas1_Ins_ctabPesqUnidade);
		m_ctabPesqUnidades._Init(m_ctx, "TabUnidades", "Unidades", false);
		m_ctabPesqUnidades._setInicialText("Unidade - Clique para selecionar.");
    	m_ctabPesqUnidades.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault tabdefault) 
			{
				m_linhadocumento.setUnidade(tabdefault.Codigo);
			}
		});
    	
		mPesqObras = (CTabPesqObras) findViewById(R.id.frmEncomendas1_Ins_ctabPesqObras);
    	// Jobs are searched only among those of this client; the choice is read in
    	// GravaLancamento.
    	mPesqObras._Init(m_ctx, false,m_cliente.Codigo);		
		
    	m_butHistCliPro = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butHistCliPro);
    	m_butHistCliPro.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v)
			{
				// Loads the user linked to the seller export settings and opens the movement
				// history for this client and the typed product code.
				CTabUtilizador util = new CTabUtilizador();
				util.LoadDB(m_ctx, MainMod.config_ExportVendedores.UtilAssoc);
				
				if (m_txtProduto.getText().toString().trim().length() == 0)
				{
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o produto!","OK");
					return;
				}	
				Intent i = frmImpHistoricoMov.GetBaseIntent(m_ctx, util, m_cliente.Codigo, m_txtProduto.getText().toString());
				startActivityForResult(i, MainMod.FRMIMPMAPAPRODUTOSCLIENTE);

			}
		});
    	// Must be found before Limpatudo runs, because Limpatudo clears and hides it.
    	tvInfoLoteRef = (TextView) findViewById(R.id.tvInfoLoteRef);
    	tvInfoLoteRef.setVisibility(View.GONE);

    	// Creates the first line object; the edit-mode code below and every listener depend on
    	// m_linhadocumento existing.
    	Limpatudo(true);
    	
		// Loads the stored line of type "E". When the load completes with a record, the client
		// surcharge is reapplied, the original values are recorded and VerProduto refills the
		// screen from the loaded product.
		if (m_modo.equals("A"))
		{
			m_linhadocumento.CarregaLinha(m_ctx, "E", m_numregisto);
			m_linhadocumento.setonLoadLinhaListener(new DocLinha.onLoadLinhaListener() {
				
				@Override
				public void onLoadLinha(DocLinha linha, boolean hasrec, boolean iscomplete) 
				{
					if (hasrec && iscomplete)
					{
						m_linhadocumento.getProduto().setAgravamentoPrecos(m_documento.getCliente());
						
						m_quantinicial_altera=m_linhadocumento.getQuantNormal();
						
						estacao_alteracao 	= m_linhadocumento.getEstacao();
						sexo_alteracao		= m_linhadocumento.getSexo();
						referencia_alteracao= m_linhadocumento.getReferencia();
						modelo_alteracao	= m_linhadocumento.getModelo();
						cor_alteracao 		= m_linhadocumento.getCor();
						tamanho_alteracao 	= m_linhadocumento.getTamanho();
						comprimento_alteracao= m_linhadocumento.getComprimento();
						fornece_alteracao	= m_linhadocumento.getFornece();
						lote_alteracao 		= m_linhadocumento.getLote();
						localizacao_alteracao = m_linhadocumento.getLocalizacao();
						new VerProduto().execute(m_linhadocumento.getProduto().Codigo);
				
					}
				}
			});
		}
		
		// Editing stays off until a product passes VerProduto.
		EnableControls(false);
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Copies the values that are not kept live on the line (fixed-price flag, seller, notes, an
	 * empty return key, the chosen job) and then validates. On success a new line clears the
	 * screen for the next entry and an edited line closes the screen. On failure the message is
	 * shown and the screen stays as it is.
	 */
	private void GravaLancamento()
	{
		if(m_chkPrecoFixo.isChecked())
			m_linhadocumento.setPrecoFixo(1);
		else
			m_linhadocumento.setPrecoFixo(0);

		m_linhadocumento.setVendedor(MainMod.config_ExportVendedores.Vendedor);
		m_linhadocumento.setObsLinha(m_txtObsLinha.getText().toString());
		m_linhadocumento.setChaveDevolucao("");
		
		if (mPesqObras.m_Selecionado != null)
		{
			m_linhadocumento.setNumObra(mPesqObras.m_Selecionado.NumObra);
		}	
		
		String erro = PodeGravarLancamento();
		
		if (erro.trim().length() == 0)
		{
			// Set before the add, so it stays 1 even when AddLinhaToDoc then fails.
			m_retorno = 1;
			
			// A result greater than 0 counts as saved; otherwise the document's LastErrorMsg
			// explains the failure.
			if (m_documento.AddLinhaToDoc(m_ctx, "E", m_linhadocumento) > 0)
			{
				if (m_modo.equals("A"))
				{
					setResult(m_retorno);
					finish();
				}
				else
				{
					Limpatudo(true);
					EnableControls(false);
					
					m_txtProduto.requestFocus();
				}
			}
			else
			{
				VibraSounds.Play_Fail(m_ctx);
				Alert dlgAlert;
				dlgAlert = new Alert(m_ctx);
				dlgAlert.ShowInfoAlert("Atenção", m_documento.LastErrorMsg, "OK").show();
			}
		}
		else
		{
			VibraSounds.Play_Fail(m_ctx);
			Alert dlgAlert;
			dlgAlert = new Alert(m_ctx);
			dlgAlert.ShowInfoAlert("Atenção", erro, "OK").show();
		}
		
	}

	/**
	 * Linear search over the loaded rows. The mode is the first flag equal to 1, in the order lot,
	 * references, location. The trimmed search value is compared with the untrimmed column value,
	 * so lote " L1 " matches a column "L1" but not " L1". Returns the first matching index, or -1.
	 */
	private int ProcuraLvwRefs(ListViewManager lvwRefs, int vlotes, int vrefs, int vlocal, String lote, String local, String estacao, String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento, String fornece)
		{
			for (int i = 0; i < lvwRefs._getRecordCount(); i++)
			{
				if (vlotes == 1)
				{
					if (lote.trim().equals(lvwRefs._getStringColumnValue(i, "Lote")))
						return i;
				}
				else if (vrefs == 1)
				{
					if (estacao.trim().equals(lvwRefs._getStringColumnValue(i, "Estacao")) && sexo.trim().equals(lvwRefs._getStringColumnValue(i, "Sexo")) && referencia.trim().equals(lvwRefs._getStringColumnValue(i, "Referencia")) && modelo.trim().equals(lvwRefs._getStringColumnValue(i, "Modelo")) && cor.trim().equals(lvwRefs._getStringColumnValue(i, "Cor")) && tamanho.trim().equals(lvwRefs._getStringColumnValue(i, "Tamanho")) && comprimento.trim().equals(lvwRefs._getStringColumnValue(i, "Comprimento")) && fornece.trim().equals(lvwRefs._getStringColumnValue(i, "Fornece")))
						return i;
				}
				else if (vlocal == 1)
				{
					if (local.trim().equals(lvwRefs._getStringColumnValue(i, "Localizacao")))
						return i;
				}
			}
			
			return -1;
		}
	
	/**
	 * Applies the discount bracket for the current quantity, but only when the promotion allows
	 * discount changes. An empty ChaveDescricao means no bracket applies and the discounts stay.
	 * The first two setters pass false, so the line is recalculated once, by the third. For
	 * example, a bracket of 5, 2 and 0 at quantity 50 puts those values on the line and in the
	 * three fields.
	 */
	private void CheckDescProQuant()
	{
		if (m_linhadocumento.Promocao_PodeAlterarDescontos)
		{
			CTabDescProQuant dproq = m_linhadocumento.getProduto().GetDescProQuant(m_evalQuantidade._getValor());
			if (dproq.ChaveDescricao.trim().length() > 0)
			{
				m_linhadocumento.setDescPer1(dproq.PerDesc1, false);
				m_linhadocumento.setDescPer2(dproq.PerDesc2, false);
				m_linhadocumento.setDescPer3(dproq.PerDesc3, true);
				
				m_evalDesc1._setValor(dproq.PerDesc1);
				m_evalDesc2._setValor(dproq.PerDesc2);
				m_evalDesc3._setValor(dproq.PerDesc3);
			}
		}
	}
	
	/**
	 * Replaces the shared line with a fresh one whose update listener refreshes the five totals
	 * with CasaDec decimals. With limparcontrols false the product code, description, quantity and
	 * info label are kept. Price, discounts, VAT, unit and notes are always reset, the price list
	 * goes back to key "1" and the totals are zeroed, since the fresh line has not fired an update
	 * yet.
	 */
	private void Limpatudo(boolean limparcontrols)
	{
		m_linhadocumento = new DocLinha();
		m_linhadocumento.setOnLinhaUpdateListener(new DocLinha.onLinhaUpdateListener() {
			@Override
			public void onLinhaUpdate() 
			{
				lblIliquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorIliq(), MainMod.config_ParamGeral.CasaDec));
				lblDesconto.setText(Funcoes.string_FDNum(m_linhadocumento.getDescTotal(), MainMod.config_ParamGeral.CasaDec));
				lblLiquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorLiquido(), MainMod.config_ParamGeral.CasaDec));
				lblIva.setText(Funcoes.string_FDNum(m_linhadocumento.getIvaVal(), MainMod.config_ParamGeral.CasaDec));
				lblTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
			}
		});
		if (limparcontrols)
		{
			m_txtProduto.setText("");
			m_txtDescricaoProduto.setText("");
			m_evalQuantidade._setValor(0);
			tvInfoLoteRef.setText("");		    
			tvInfoLoteRef.setVisibility(View.GONE);
		}
		m_ctabPesqIva._Clear();
		m_ctabPesqUnidades._Clear();
		m_evalPreco._setValor(0);
		m_eselPrecos._setChave("1");
		m_evalDesc1._setValor(0);
		m_evalDesc2._setValor(0);
		m_evalDesc3._setValor(0);
		m_txtObsLinha.setText("");
		lblIliquido.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblDesconto.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblLiquido.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblIva.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		lblTotal.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
	}
	
	/**
	 * Sets every editable field on or off. When enabling, each field is then narrowed by its
	 * configuration flag ("1", or a non-zero int for notes), so configuration can only remove
	 * access. The notes search button follows the enable flag alone.
	 */
	private void EnableControls(boolean enable)
	{
		m_evalQuantidade.setEnabled(enable);
		m_ctabPesqIva.setEnabled(enable);
		m_ctabPesqUnidades.setEnabled(enable);
		// Location is disabled in both cases; it comes only from the stock-row dialog.
		m_ctabPesqLocalizacao.setEnabled(false);
		m_evalPreco.setEnabled(enable);
		m_eselPrecos.setEnabled(enable);
		m_evalDesc1.setEnabled(enable);
		m_evalDesc2.setEnabled(enable);
		m_evalDesc3.setEnabled(enable);
		m_txtObsLinha.setEnabled(enable);
		m_butPesqObsLin.setEnabled(enable);
		
		if (enable)
		{
			//Validar os parametrizáveis
			m_evalQuantidade.setEnabled(MainMod.config_UtilConfGeral.ParaQuant.equals("1"));
			m_ctabPesqIva.setEnabled(MainMod.config_UtilConfGeral.ParaIva.equals("1"));
			m_ctabPesqUnidades.setEnabled(MainMod.config_UtilConfGeral.ParaUniVenda.equals("1"));
			m_evalPreco.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			m_eselPrecos.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			m_evalDesc1.setEnabled(MainMod.config_UtilConfGeral.ParaDesc1.equals("1"));
			m_evalDesc2.setEnabled(MainMod.config_UtilConfGeral.ParaDesc2.equals("1"));
							
			m_evalDesc3.setEnabled(MainMod.config_UtilConfGeral.ParaDesc3.equals("1"));
			m_txtObsLinha.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));
		}
	}
	
	/**
	 * Returns the message of the first failed check, in this order: product, VAT code, price,
	 * quantity, discounts, unit, seller. Returns an empty string when the line may be saved, which
	 * GravaLancamento tests after trimming.
	 */
	private String PodeGravarLancamento()
	{
		if (m_linhadocumento.getProduto() == null)
		{
			return "Não tem o produto selecionado!";
		}

		if (m_linhadocumento.getIvaTab().trim().length() == 0)
		{
			return "Não selecionou o código do IVA!";
		}

		if (m_linhadocumento.getPreco() < 0)
		{
			return "Não pode lançar preços negativos!";
		}
		
		if (m_linhadocumento.getQuantNormal() == 0)
		{
			return "Não pode lançar quantidade zero !";
		}
		
		if (m_linhadocumento.getDescPer1() < 0 || m_linhadocumento.getDescPer2() < 0 || m_linhadocumento.getDescPer3() < 0)
		{
			return "Não pode lançar descontos menores ou iguais a Zero!";
		}
		if (m_linhadocumento.getUnidade().trim().length() == 0)
		{
			return "Não selecionou a unidade !";
		}
		
		if (m_linhadocumento.getVendedor().trim().length() == 0)
		{
			return "Não selecionou o vendedor !";
		}

		m_linhadocumento.getProduto().OutUnidades.equals("1");
		
		return "";
	}
	
	/**
	 * Total area or volume: length times width, or times height as well when height is not zero.
	 * This is multiplied by a positive factor or divided by a negative one, then by the quantity,
	 * then by pallets times pieces when that product is positive, and shown as an absolute value.
	 * For example length 2, width 3, height 0, factor 1, quantity 4, 1 pallet and 5 pieces give 6,
	 * then 24, then 120.
	 */
	private void CalculaCubicagens()
	{
		double volume = 0, cubicagem = 0;

		if (m_evalComprimento._getValor() != 0 && m_evalLargura._getValor() != 0)
		{
			volume = m_evalComprimento._getValor() * m_evalLargura._getValor();
		}
		
		if (m_evalAltura._getValor() != 0)
		{
			volume = m_evalComprimento._getValor() * m_evalLargura._getValor() * m_evalAltura._getValor();
		}

		if (m_evalConversao._getValor() > 0)
			volume = volume * (double) m_evalConversao._getValor();
		
		// A negative factor divides, so a factor of -1000 turns 6 into -0.006; the sign is removed
		// by Math.abs below.
		if (m_evalConversao._getValor() < 0)
			volume = volume / m_evalConversao._getValor();

		cubicagem = m_evalQuantidadeCub._getValor() * volume;

		m_evalTotalPaletes._setValor(m_evalPaletes._getValor() * m_evalPecas._getValor());
		if (m_evalTotalPaletes._getValor() > 0)
		{
			cubicagem = cubicagem * (double) m_evalTotalPaletes._getValor();
		}

		m_evalTotalAreasVolumes._setValor(Math.abs(cubicagem));
		
		// Only while the dimensions panel is shown does the total become the line quantity,
		// overriding any quantity typed before.
		if (m_loCubicagem.getVisibility() == View.VISIBLE)
		{
			m_evalQuantidade._setValor(m_evalTotalAreasVolumes._getValor());
			m_linhadocumento.setQuantNormal(m_evalQuantidade._getValor(), true);
		}
	}
}
