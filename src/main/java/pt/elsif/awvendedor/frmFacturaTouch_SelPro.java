/*
 * Runs a touch screen for building a sales document's lines: the user picks a product group, then
 * a family, then taps product tiles, and each tap adds or increments a line in the shared Doc
 * after stock and client checks. onCreate loads the client and movement type into mDocumento,
 * wires every button, and starts LoadGrupos; its onPostExecute starts LoadFamilias, whose
 * onPostExecute calls ActProdutos to fill the tile list, with mLoading shared across these steps.
 * The ViewFlipper's second page lists the lines for review through lvwConfAdapter. The back key
 * saves the lines asynchronously, and the save listener then finishes the activity.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.UUID;

public class frmFacturaTouch_SelPro extends Activity {
	
	private Context mctx;
	/**
	 * Set once the back key has started the asynchronous save; from then on onKeyDown consumes
	 * every key, so the save cannot be started twice.
	 */
	private boolean mBack = false;
	/**
	 * Child 0 is the product-selection page and child 1 is the review list; switchFlipper moves
	 * between them.
	 */
	private ViewFlipper vFlip;
	private EButton butFlipToConf;
	private TextView tvTitle;
	/**
	 * Chosen once in onCreate; it selects the tablet layouts both for the activity and for the
	 * review rows inflated in lvwConfAdapter.
	 */
	private boolean mBigDisplay = false;
	/**
	 * True while LoadGrupos or LoadFamilias reads the database. ActProdutos then returns at once and
	 * leaves the product list to that load.
	 */
	private volatile boolean mLoading = false;
	/**
	 * Code of the checked group, used as the first query argument by LoadFamilias and ActProdutos;
	 * the empty string means no group is chosen yet.
	 */
	private String mLastGrupoSel = "";
	/**
	 * Code of the checked family; LoadFamilias resets it to the empty string before each load, and
	 * the first family button it builds takes that slot.
	 */
	private String mLastFamSel = "";
	/**
	 * Left margin, in pixels, given to every group and family radio button so the image buttons do
	 * not touch.
	 */
	private int mMarginLeft = 4;
	
	private RadioGroup radGrupos;
	private RadioGroup radFamilias;
	private CT_ButListView lvwProdutos;
	
	private String mCliente = "";
	private String mTipoMov = "";
	/**
	 * Stock movement sign of the document: "S+" turns on the stock check in CtrlExistencia, and
	 * "S-" together with AfectaCli other than "NA" marks a return (see isDevolucao).
	 */
	private String mTipoAfStk = "";
	private ListView lvwConf;
	/**
	 * Rebuilt each time the review page is shown, and detached again when the product page
	 * returns.
	 */
	private lvwConfAdapter mAdapter = null;
	
	private Doc mDocumento;
	/**
	 * Created only by the save listener when it is told the save is not yet active, and dismissed
	 * by the later call, so the two calls must come in that order.
	 */
	private ProgressDialog pgSave;
	
	/**
	 * Panel that shows the most recently touched line; it is hidden whenever that line's quantity
	 * reaches zero.
	 */
	private RelativeLayout loProdSel;
	
	private ImageButton butProdSel;
	private EButton butProdSelDiminuir;
	private EButton butProdSelAumentar;
	private EButton butProdSelCancelar;
	
	private TextView tvProdSelDescricao;
	private TextView tvProdSelQuant;
	private TextView tvProdSelObs;
	
	/**
	 * Tag of the line shown in loProdSel; the panel buttons look the line up by this tag, and
	 * Cancelar clears it.
	 */
	private String mLastChaveProSel = "";
	
	/**
	 * Packs the client code, movement type and stock sign under the keys that onCreate reads back.
	 */
	public static Intent getBaseIntent(final Context context, final String cliente, final String tipomov, final String tipoafstk) {
		
		Intent intent = new Intent(context, frmFacturaTouch_SelPro.class);
		Bundle bundle = new Bundle();
		bundle.putString("cliente", cliente);
		bundle.putString("tipomov", tipomov);
		bundle.putString("tipoafstk", tipoafstk);
		intent.putExtras(bundle);
		return intent;
		
	}
	
	/**
	 * Order matters here: the Doc must exist before any listener touches it, and the views must be
	 * found before LoadGrupos runs, because its callbacks write into radGrupos, radFamilias and
	 * lvwProdutos.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The assignment stores the display test in mBigDisplay and also picks the layout in one
		// step.
		if(this.mBigDisplay = Funcoes.boolean_IsBigDisplay()) {
			
			setContentView(R.layout.frmfacturatouch_selpro_tab);
			
		} else {
			
			setContentView(R.layout.frmfacturatouch_selpro);
			
		}
		
		mctx = this;
		
		// Each key is read only if present, so a missing extra leaves the field as the empty
		// string.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("cliente")) { mCliente = extras.getString("cliente"); }
		if (extras.containsKey("tipomov")) { mTipoMov = extras.getString("tipomov"); }
		if (extras.containsKey("tipoafstk")) { mTipoAfStk = extras.getString("tipoafstk"); }
		
		//Carrega o Tipo de Movimento que suporta este Documento
		CTabTipoMov TabMov = new CTabTipoMov();
		// The movement type is loaded before the Doc is built, because isDevolucao and the edit
		// dialogs read its AfectaCli through mDocumento.
		TabMov.LoadDB(mctx, mTipoMov);
		
		CTabClientes TabCli = new CTabClientes();
		TabCli.LoadDB(mctx, mCliente);
		
		mDocumento = new Doc();
		mDocumento.setCliente(TabCli);
		mDocumento.setTipoMov(TabMov);
		mDocumento.setData(Funcoes.string_getCurrentDateAMD());
		// The save reports twice: once with active false, which opens a non-cancelable progress
		// dialog, and once with active true, which closes it, shows any error text and ends the
		// activity with RESULT_OK.
		mDocumento.setOnGravaLinhasAsyncListener(new Doc.onGravaLinhasAsyncListener() {
			
			@Override
			public void onGravaLinhasAsync(boolean active, String msgResult) {
				
				if(!active) {
					
					pgSave = new ProgressDialog(mctx);
					pgSave.setIndeterminate(true);
					pgSave.setCancelable(false);
					pgSave.setTitle("Aguarde por favor!");
					pgSave.setMessage("Guardando linhas do documento.");
					pgSave.show();
					
				} else {
					
					pgSave.dismiss();
					
					// A non-empty message is shown as an alert, but the result is still RESULT_OK
					// and the activity still finishes.
					if(msgResult.trim().length() > 0) {
						
						new Alert(mctx).ShowInfoAlert("Ocorreu uma excepção ao guardar o Documento!", msgResult, "Ok");
						
					}
					
					setResult(Activity.RESULT_OK);
					finish();
					
				}
				
			}
			
		});
		
		this.radGrupos = (RadioGroup) this.findViewById(R.id.radGrupos);
		this.radFamilias = (RadioGroup) this.findViewById(R.id.radFamilias);
		this.lvwProdutos = (CT_ButListView) this.findViewById(R.id.lvProdutos);
		this.tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		
		// Each time the tile list finishes loading, the quantity badges are written again from the
		// document lines, so a family change keeps the counts visible.
		this.lvwProdutos.setOnLoadFinishedListener(new CT_ButListView.OnLoadListFinishedListener() {
			
			@Override
			public void onLoadFinished() {
				
				actTextAboveProdutos();
				
			}
			
		});
		
		// Decides how a tapped product enters the document: products that need per-line details go
		// through the edit dialog, simple products are added or incremented at once, and products
		// with a composition or references go through their own dialogs.
		this.lvwProdutos.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener() {
			
			@Override
			public void onListImageClick(String prod, String desc, String extra) {
				
				String cod = prod;
				
				// extra has the dash-separated layout built as CompRef in ActProdutos, and its
				// indexes follow that expression's order. For example "0-1-0-0-0-0-" becomes six
				// elements, because String.split drops the trailing empty string.
				String[] arrayComp = extra.split("-");
				
				int composicao = Integer.valueOf(arrayComp[0]);
				int modo = Integer.valueOf(arrayComp[1]) + Integer.valueOf(arrayComp[2]);
				int controlofitofarmag = Integer.valueOf(arrayComp[3]);
				int outrasunidades = Integer.valueOf(arrayComp[4]);
				int lote = Integer.valueOf(arrayComp[5]);
				// The length check supplies an empty serial-number field when split returns only
				// six elements, as in the example above.
				String saft_serialnumber = arrayComp.length > 6 ? arrayComp[6] : "";
				
				//1 quando o produto usa lote ou referência, 0 caso contrário
				if(modo > 1) { modo = 1; }
				
				//Devolução: S- na AfectaSTK e AfectaCli diferente de NA
				boolean isDevolucao =  isDevolucao();
				
				//Nestes casos a linha é sempre editada no diálogo antes de entrar no documento
				if(  ((lote == 1) ||
					 	(outrasunidades == 1) ||
					 	(controlofitofarmag == 1) ||
					 	(isDevolucao) || 
					 	(saft_serialnumber.toUpperCase().equals("NOLANCA")))
				) {
					
					// Forced-dialog path: the line is built with quantity 1 and client quantity
					// discounts, checked, then handed to the edit dialog, and it joins the
					// document only if the user confirms.
					CTabProdutos tpro = null;		
					DB_Empresa dbempresa = null;
					
					try {
						
						tpro = new CTabProdutos();							
						dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						dbempresa.open();
						
						// The product and its quantity-discount table are loaded on one open
						// connection, which the finally block closes on every exit, including the
						// early returns.
						tpro.LoadDB(dbempresa, cod, true);
						tpro.LoadDescProQuant(dbempresa, mCliente);
						
						DocLinha lin = new DocLinha();
						lin.setProduto(tpro);
						lin.setQuantNormal(1, false);
						
						//Controla se pode movimentar ou não o artigo para o cliente!
						if(MainMod.MovimentaProdutoCliente(dbempresa, mDocumento.getCliente().Codigo, lin.getProduto().Codigo) == false) {
							
							dbempresa.close();
							
							Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
							
							return;
							
						}
						
						//Com lote/referência ou devolução cria uma tag única para a linha
						if((modo == 1) || isDevolucao) { 
							// modo is clamped to 0 or 1 above, so Lote 1 plus Referencia 1 gives
							// 2, which becomes 1. A lot, reference or return line gets a random
							// tag, so each tap creates a separate line instead of matching an
							// earlier one by product code.
							cod = UUID.randomUUID().toString(); 
						}
						
						//Controla a existência atual do artigo
						if( (modo  == 0)
							&&
						    (!CtrlExistencia(lin, 1)) ) {
							
							Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
							
							return;
							
						}
						
						// Plain products keep the product code as their tag, which is what
						// Linhas_ContainsTag(prod) matches on a later tap.
						lin.setTag(cod);
						lin.LoadValoresProduto(dbempresa, mDocumento.getCliente(), mDocumento.getData(), mDocumento.getTipoMov().Codigo);
						
						// The dialog edits this same DocLinha instance; its callback receives the
						// line to check and add.
						frmFacturaTouch_DlgEditPro dlg = new frmFacturaTouch_DlgEditPro(mctx, lin, mTipoMov, mTipoAfStk, "N", mDocumento.getCliente().Codigo, mDocumento.getTipoMov().AfectaCli);
						dlg.setOnCloseDlgEditProListener(new frmFacturaTouch_DlgEditPro.onCloseDlgEditProListener() {
							
							@Override
							public void onCloseDlgEditPro(boolean confirmado, DocLinha linha) {
								
								if(confirmado) {
									
									// Checked again with an increment of 0, because the dialog may
									// have changed the quantity or the stock channel fields.
									if(!CtrlExistencia(linha, 0)) {
										
										Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
										
										return;
										
									}
									
									// A negative return means the Doc refused the line, and its
									// LastErrorMsg is shown.
									long ret = mDocumento.AddLinhaToDoc(mctx, "F", linha, false, false);
									
									if(ret < 0) {
										
										Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n" + mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();

										return;
										
									}
									
									// The panel is made visible before UpdateProdSel, which may
									// hide it again if the quantity is zero.
									loProdSel.setVisibility(View.VISIBLE);
									
									UpdateProdSel(linha);
																			
								}
								
							}
						});
						
						dlg.show();
						
					} catch(Exception ex) {
						
						System.out.println(ex.getMessage());
						
					} finally {
						
						if(dbempresa != null) {
							
							dbempresa.close();
							
						}
						
					}
					
				} else {
					
					// Simple product: no composition and no lot or reference, so the tag is the
					// product code and a repeat tap increments that line instead of adding
					// another.
					if((composicao == 0) && (modo == 0)) {
						
						//Somente incrementa caso o produto já exista uma linha para o mesmo
						if(mDocumento.Linhas_ContainsTag(prod)) {
							
							// The stock check passes 1 as the increment, so it tests the quantity
							// the line will have after this tap.
							DocLinha lin = mDocumento.getLinhaByTag(prod);
							
							//Controla a existência atual do artigo
							if(!CtrlExistencia(lin, 1)) {
								
								Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
								
								return;
								
							}

							//Controla se pode movimentar ou não o artigo para o cliente!
							if(MainMod.MovimentaProdutoCliente(mctx, mDocumento.getCliente().Codigo, lin.getProduto().Codigo) == false) {
								
								Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
								
								return;
								
							}
							
							// Every quantity change in this activity follows the same pattern:
							// check the stock, change the quantity by one, then apply any quantity
							// discount for the new amount.
							lin.setQuantNormal(lin.getQuantNormal() + 1, false);
							
							// Discounts are replaced only when the line allows it and
							// GetDescProQuant finds a tier for the new quantity, shown by a
							// non-empty ChaveDescricao. The first two setters pass false and the
							// last passes true.
							if(lin.Promocao_PodeAlterarDescontos) {
								CTabDescProQuant descQuant = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
								if(descQuant.ChaveDescricao.trim().length() > 0) {
									lin.setDescPer1(descQuant.PerDesc1, false);
									lin.setDescPer2(descQuant.PerDesc2, false);
									lin.setDescPer3(descQuant.PerDesc3, true);
								}
							}
							
							loProdSel.setVisibility(View.VISIBLE);
							
							UpdateProdSel(lin);
							
						} else {
							
							// First tap on a simple product: the line is built at quantity 1 and,
							// after the client and stock checks, added directly without a dialog.
							CTabProdutos tpro = null;		
							DB_Empresa dbempresa = null;
							
							try {
								
								tpro = new CTabProdutos();							
								dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								dbempresa.open();
								
								tpro.LoadDB(dbempresa, prod, true);
								tpro.LoadDescProQuant(dbempresa, mCliente);
								
								DocLinha lin = new DocLinha();
								lin.setProduto(tpro);
								lin.setQuantNormal(1, false);
								
								//Controla se pode movimentar ou não o artigo para o cliente!
								if(MainMod.MovimentaProdutoCliente(dbempresa, mDocumento.getCliente().Codigo, lin.getProduto().Codigo) == false) {
									
									dbempresa.close();
									
									Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
									
									return;
									
								}
								
								//Controla a existência atual do artigo
								if(!CtrlExistencia(lin, 0)) {
									
									dbempresa.close();
									
									Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
									
									return;
									
								}
								
								// The tag is set to the product code only after the checks pass,
								// so a rejected product never leaves a line the increment branch
								// could find.
								lin.setTag(prod);
								lin.LoadValoresProduto(dbempresa, mDocumento.getCliente(), mDocumento.getData(), mDocumento.getTipoMov().Codigo);
								
								long ret = mDocumento.AddLinhaToDoc(mctx, "F", lin, false, false);
								
								if(ret < 0) {
									
									dbempresa.close();
									
									Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n" + mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();

									return;
									
								}
								
								loProdSel.setVisibility(View.VISIBLE);
								
								UpdateProdSel(lin);
								
							} catch(Exception ex) {
								
								System.out.println(ex.getMessage());
								
							} finally {
								
								if(dbempresa != null) {
									
									dbempresa.close();
									
								}
								
							}
							
						}
						
					} else {
						
						// Composition or reference path: the line is loaded without the
						// quantity-discount table, and the stock is checked up front only when the
						// product has no lot or reference.
						CTabProdutos tpro = null;		
						DB_Empresa dbempresa = null;
						
						try {
							
							tpro = new CTabProdutos();							
							dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
							dbempresa.open();
							
							tpro.LoadDB(dbempresa, prod, true);
							
							DocLinha lin = new DocLinha();
							lin.setProduto(tpro);
							lin.setQuantNormal(1, false);
							
							//Controla a existência atual do artigo
							if( (modo  == 0)
								&&
							    (!CtrlExistencia(lin, 1)) ) {
								
								dbempresa.close();
								
								Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
								
								return;
								
							}
							
							//Controla se pode movimentar ou não o artigo para o cliente!
							if(MainMod.MovimentaProdutoCliente(dbempresa, mDocumento.getCliente().Codigo, lin.getProduto().Codigo) == false) {
								
								dbempresa.close();
								
								Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
								
								return;
								
							}

							lin.setTag(prod);
							lin.LoadValoresProduto(dbempresa, mDocumento.getCliente(), mDocumento.getData(), mDocumento.getTipoMov().Codigo);
							
							// A composition count above zero opens the composition dialog;
							// otherwise, when modo is 1, the reference dialog opens. A product
							// that reaches this branch with neither adds nothing.
							if(composicao > 0) {
								
								frmFacturaTouch_DlgComp dlg = new frmFacturaTouch_DlgComp(mctx, lin);
								dlg.setOnDialogResultListener(new frmFacturaTouch_DlgComp.OnDialogComposicaoResultListener() {
									
									@Override
									public void OnDialogComposicao(boolean confirmado, DocLinha linha, CComposicao comp) {
										
										if(confirmado) {
											
											// The chosen composition is stored on the line before
											// any reference dialog, so the reference step sees the
											// complete line.
											linha.setListaProComp(comp);
											
											// Products that need a reference choice go on to the
											// reference dialog after the composition; the others
											// are added straight away.
											if(linha.getProduto().checkDialogoReferencias()) {

												// The line is added only if the reference dialog is
												// confirmed; cancelling there drops the composition
												// choice as well.
												final frmFacturaDlgSelRef dlg = new frmFacturaDlgSelRef(mctx, linha, "N", mTipoAfStk, mDocumento.getData());
												dlg.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
													
													@Override
													public void onSelect(boolean confirmado, DocLinha linha, double quant) {
														
														if(confirmado) {
															
															long ret = mDocumento.AddLinhaToDoc(mctx, "F", linha, false, false);
															
															if(ret < 0) {
																
																Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n" + mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();

																return;
																
															}

															// The line gets a random tag after it is added, so
															// it is distinct from the product code that the
															// simple increment branch looks up, and
															// UpdateProdSel stores this new tag.
															linha.setTag(UUID.randomUUID().toString());
															
															loProdSel.setVisibility(View.VISIBLE);
															
															UpdateProdSel(linha);
															
														}
														
													}
												});
												dlg.show();
												
											} else {
												
												long ret = mDocumento.AddLinhaToDoc(mctx, "F", linha, false, false);
												
												if(ret < 0) {
													
													Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n" + mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();

													return;
													
												}
												
												loProdSel.setVisibility(View.VISIBLE);
												
												UpdateProdSel(linha);
												
											}
											
										}
										
									}
								});
								dlg.show();
								
							} else {
								
								// modo 1 here means the product uses a lot or reference, so the
								// user must pick the stock channel before the line can be checked
								// and added.
								if(modo == 1) {
									
									final frmFacturaDlgSelRef dlg = new frmFacturaDlgSelRef(mctx, lin, "N", mTipoAfStk, mDocumento.getData());
									dlg.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
										
										@Override
										public void onSelect(boolean confirmado, DocLinha linha, double quant) {
											
											if(confirmado) {
												
												// The check can only run now, after the reference
												// dialog has filled in the channel fields it
												// compares.
												if(!CtrlExistencia(linha, 0)) {
													
													Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
													
													return;
													
												}
												
												long ret = mDocumento.AddLinhaToDoc(mctx, "F", linha, false, false);
												
												// The random tag is given before the add result is
												// tested, so it is set even when the add fails.
												linha.setTag(UUID.randomUUID().toString());
												
												if(ret < 0) {
													
													Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n" + mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();

													return;
													
												}

												loProdSel.setVisibility(View.VISIBLE);
												
												UpdateProdSel(linha);
												
											}
											
										}
									});
									dlg.show();
									
								}
								
							}
							
						} catch(Exception ex) {
							
							System.out.println(ex.getMessage());
							
						} finally {
							
							if(dbempresa != null) {
								
								dbempresa.close();
								
							}
							
						}
						
					}
					
				}
				
			}
			
		});
		
		// Fade animations are set once here and used by both showNext and showPrevious in
		// switchFlipper.
		this.vFlip = (ViewFlipper) this.findViewById(R.id.vFlipper);
		this.vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
		this.vFlip.setInAnimation(mctx, android.R.anim.fade_in);
		
		this.butFlipToConf = (EButton) this.findViewById(R.id.butFlip);
		this.butFlipToConf._setAutoResizeImgs(false);
		this.butFlipToConf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The argument -1 matches no child index, so the guard in switchFlipper never
				// stops this call and the button always toggles pages.
				switchFlipper(-1);
				
			}
			
		});
		
		this.loProdSel = (RelativeLayout) this.findViewById(R.id.loProdSel);
		// Starts hidden until a tap creates or increments a line.
		this.loProdSel.setVisibility(View.GONE);
		
		this.butProdSel = (ImageButton) this.findViewById(R.id.butProdSel);
		this.butProdSel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The panel acts on the line whose tag UpdateProdSel stored last.
				DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);
				
				// The quantity and every stock channel field are saved before the dialog, so a
				// confirmed edit that fails the stock check can be rolled back field by field.
				double quant_ini = lin.getQuantNormal();
				String loc_ini = lin.getLocalizacao();
				String lote_ini = lin.getLote();
				String estacao_ini = lin.getEstacao();
				String sexo_ini = lin.getSexo();
				String referencia_ini = lin.getReferencia();
				String modelo_ini = lin.getModelo();
				String cor_ini = lin.getCor();
				String tamanho_ini = lin.getTamanho();
				String comprimento_ini = lin.getComprimento();
				String fornece_ini = lin.getFornece();

				frmFacturaTouch_DlgEditPro dlg = new frmFacturaTouch_DlgEditPro(mctx, lin, mTipoMov, mTipoAfStk, "N", mDocumento.getCliente().Codigo, mDocumento.getTipoMov().AfectaCli);
				dlg.setOnCloseDlgEditProListener(new frmFacturaTouch_DlgEditPro.onCloseDlgEditProListener() {
					
					@Override
					public void onCloseDlgEditPro(boolean confirmado, DocLinha linha) {
						if(confirmado) {
							
							if(!CtrlExistencia(linha, 0)) {
								
								// Restores the values from before the dialog, because the dialog
								// changed the line itself and the new values exceed the stock.
								linha.setQuantNormal(quant_ini, false);
								linha.setLocalizacao(loc_ini);
								linha.setLote(lote_ini);
								linha.setEstacao(estacao_ini);
								linha.setSexo(sexo_ini);
								linha.setReferencia(referencia_ini);
								linha.setModelo(modelo_ini);
								linha.setCor(cor_ini);
								linha.setTamanho(tamanho_ini);
								linha.setComprimento(comprimento_ini);
								linha.setFornece(fornece_ini);
								
								Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
								
							}
							
							// Runs whether or not the rollback happened, so the panel always shows
							// the line's current values.
							UpdateProdSel(linha);
							
						}
					}
				});
				
				dlg.show();
				
			}
			
		});
		
		this.butProdSelDiminuir = (EButton) this.findViewById(R.id.butProdSelDiminuir);
		this.butProdSelDiminuir._setAutoResizeImgs(false);
		this.butProdSelDiminuir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					
					DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);
					
					// Below 1 nothing happens, so the quantity never goes negative from this
					// button.
					if(lin.getQuantNormal() >= 1) {
						
						//Controla a existência atual do artigo
						if(!CtrlExistencia(lin, -1)) {
							
							Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
							
							return;
							
						}
						
						// The stock check above passes -1, so it tests the lowered quantity; with
						// stock control off it always passes.
						lin.setQuantNormal(lin.getQuantNormal() - 1, false);
						
						if(lin.Promocao_PodeAlterarDescontos) {
							CTabDescProQuant desc = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
							if(desc.ChaveDescricao.trim().length() > 0) {
								lin.setDescPer1(desc.PerDesc1, false);
								lin.setDescPer2(desc.PerDesc2, false);
								lin.setDescPer3(desc.PerDesc3, true);
							}
						}

						UpdateProdSel(lin);
						
						// A line that drops to zero leaves the document right away. UpdateProdSel
						// has already run, so the panel is hidden and the badge cleared before the
						// removal.
						if(lin.getQuantNormal() == 0) {
							
							// Only the first line whose tag matches is removed; the index loop
							// stops at the break.
							for(int i=0; i< mDocumento.getLinhas().size(); i++) {
								
								if(mDocumento.getLinhas().get(i).getTag().equals(lin.getTag())) {
									
									mDocumento.getLinhas().remove(i);
									break;
									
								}
								
							}
							
						}
						
					}
					
				} catch(Exception ex) {
					
					Toast.makeText(mctx, "Não foi possível localizar o Lançamento indicado!", Toast.LENGTH_SHORT).show();
					
				}
				
			}
			
		});
		
		this.butProdSelAumentar = (EButton) this.findViewById(R.id.butProdSelAumentar);
		this.butProdSelAumentar._setAutoResizeImgs(false);
		this.butProdSelAumentar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					
					// If the stored tag finds no line, the resulting exception is caught and
					// reported with the toast below.
					DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);
					
					//Controla a existência atual do artigo
					if(!CtrlExistencia(lin, 1)) {
						
						Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
						
						return;
						
					}

					// The increment happens only after the stock check has accepted the new
					// quantity, one more than the current value.
					lin.setQuantNormal(lin.getQuantNormal() + 1, false);
					
					if(lin.Promocao_PodeAlterarDescontos) {
						CTabDescProQuant desc = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
						if(desc.ChaveDescricao.trim().length() > 0) {
							lin.setDescPer1(desc.PerDesc1, false);
							lin.setDescPer2(desc.PerDesc2, false);
							lin.setDescPer3(desc.PerDesc3, true);
						}
					}
					
					UpdateProdSel(lin);
					
				} catch(Exception ex) {
					
					Toast.makeText(mctx, "Não foi possível localizar o Lançamento indicado!", Toast.LENGTH_SHORT).show();
					
				}
				
			}
			
		});
		
		this.butProdSelCancelar = (EButton) this.findViewById(R.id.butProdSelCancelar);
		this.butProdSelCancelar._setAutoResizeImgs(false);
		this.butProdSelCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					
					DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);
					// The quantity goes to zero, but the line stays in the document until
					// switchFlipper drops zero-quantity lines.
					lin.setQuantNormal(0, false);
					
					UpdateProdSel(lin);
					
					// Cleared after UpdateProdSel, which had just stored this line's tag, so later
					// panel clicks find no line.
					mLastChaveProSel = "";
					
				} catch(Exception ex) {
					
					Toast.makeText(mctx, "Não foi possível localizar o Lançamento indicado!", Toast.LENGTH_SHORT).show();
					
				}
				
			}
			
		});
		
		this.tvProdSelDescricao = (TextView) this.findViewById(R.id.tvProdSelDescricao);
		this.tvProdSelQuant = (TextView) this.findViewById(R.id.tvProdSelQuant);
		this.tvProdSelObs = (TextView) this.findViewById(R.id.tvProdSelObs);
		
		this.lvwConf = (ListView) this.findViewById(R.id.lvwConf);
		
		new LoadGrupos().execute();
		
	}
	
	/**
	 * Only the back key's ACTION_DOWN is handled. Any other key, and a back press with no lines
	 * after it finishes, falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Once the save has started, every key is consumed so the user cannot leave or save again
		// while it runs.
		if(mBack) {
			
			return true;
			
		}
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				
				// With lines the activity stays open until the save listener finishes it; with no
				// lines it ends at once with RESULT_CANCELED.
				if (mDocumento.getLinhas().size() > 0) {
					
					for (DocLinha linha : mDocumento.getLinhas()) {
						// Every line's record number is set to 0 before the save is started.
						linha.setNumRegisto(0);
					}
					
					mDocumento.GravaLinhasAsync(mctx, "F");
					mBack = true;
					return true;
					
				} else {
					
					setResult(Activity.RESULT_CANCELED);
					finish();
					
				}
				
			}
			
		}
		
		return super.onKeyDown(keyCode, event);
		
	}

	/**
	 * Moves between the product page and the review page, dropping zero-quantity lines first so
	 * neither page shows them.
	 */
	private void switchFlipper(int MarginLeft) {
		
		// Returns early only when the argument equals the displayed child index.
		if(this.vFlip.getDisplayedChild() == MarginLeft) { return; }
		
		// Zero lines are collected first and removed afterwards, because removing from getLinhas()
		// while the for-each loop walks it would throw ConcurrentModificationException.
		ArrayList<DocLinha> removerlinhas = new ArrayList<DocLinha>();
		for(DocLinha linha : this.mDocumento.getLinhas()) {
			
			if(linha.getQuantNormal() == 0) {
				
				removerlinhas.add(linha);
				
			}
			
		}
		
		for(DocLinha linha : removerlinhas) {
			
			this.mDocumento.getLinhas().remove(linha);
			
		}
		
		// From the product page a new adapter is built, so the review list reads the lines as they
		// are after the removal above.
		if(this.vFlip.getDisplayedChild() == 0) {
			
			this.vFlip.showNext();
			this.tvTitle.setText("Conferência de Lançamentos");
			mAdapter = new lvwConfAdapter();
			this.lvwConf.setAdapter(mAdapter);
			
		} else {
			
			this.vFlip.showPrevious();
			this.tvTitle.setText("Lançamento de Produtos");
			
			CTabClientes tabcli = new CTabClientes();
			tabcli.LoadDB(mctx, mCliente);
			
			//Recarrega o Tipo de Movimento que suporta este Documento
			CTabTipoMov tabmov = new CTabTipoMov();
			tabmov.LoadDB(mctx, mTipoMov);
			
			// Back on the product page the review list is detached, and the badges are cleared and
			// rebuilt from the lines that are left, which may have changed on the review page.
			this.lvwConf.setAdapter(null);
			
			this.lvwProdutos.ResetTextAbove();
			this.actTextAboveProdutos();
			
			this.loProdSel.setVisibility(View.GONE);
			
		}
		
	}
	
	/**
	 * Fills the tile list with the products of the checked group and family whose situation allows
	 * movement, ordered by description.
	 */
	private void ActProdutos() {
		
		String sqlcmd = "";
		ArrayList<String> sqlargs = new ArrayList<String>();
		
		// A load in progress ends by calling ActProdutos again (LoadFamilias from its
		// onPostExecute, LoadGrupos through LoadFamilias), so this call is left to it rather than
		// waiting on the UI thread.
		if(this.mLoading) {
			
			return;
			
		}
		
		// CompRef joins the composition count with the Lote, Referencia, Cubicagem, OutUnidades,
		// FitoFarmaceutico and SAFT_SerialNumber columns, separated by dashes; onListImageClick
		// splits it in this order.
		sqlcmd += "Select Produtos.Codigo, Produtos.Descricao, Produtos.Img, Produtos.ImgHi, Produtos.PoeCaption, (Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) ";
		sqlcmd += "|| '-' || Produtos.Lote || '-' || Produtos.Referencia || '-' || Produtos.Cubicagem || '-' || Produtos.OutUnidades || '-' || Produtos.FitoFarmaceutico || '-' ||  Produtos.SAFT_SerialNumber as CompRef ";
		sqlcmd += "From Produtos ";

		sqlcmd += "Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao ";
		sqlcmd += "Where TabSituacao.Movimenta = 1 ";

		// Group and family are bound as query parameters. For the PROFAV and PRODIA groups the
		// family is the empty string that LoadFamilias set.
		sqlcmd += "and Produtos.Grupo=?  and Produtos.Familia=? ";
		sqlargs.add(this.mLastGrupoSel);
		sqlargs.add(this.mLastFamSel);
		
		sqlcmd += "Order By Produtos.Descricao ";
		
		// The CompRef column name is passed last, and the extra string that onListImageClick
		// parses has the same dash-separated layout.
		this.lvwProdutos.LoadCtrls("Codigo", "Descricao", "PoeCaption", "Img", "ImgHi", "", "Produtos", "Carregando Produtos", MainMod.config_ImgSize, MainMod.config_ImgSize, sqlcmd, sqlargs.toArray(new String[sqlargs.size()]), "CompRef");
		
	}
	
	/**
	 * Writes an "x quantity" badge over each product that has a non-zero line, formatted with the
	 * configured number of quantity decimals, and then refreshes the list once.
	 */
	private void actTextAboveProdutos() {
		
		for(DocLinha linha : this.mDocumento.getLinhas()) {
			
			if(linha.getQuantNormal() != 0) {
				
				// Passes false here, unlike UpdateProdSel; a single NotifyDataSetChanged after the
				// loop refreshes the list.
				this.lvwProdutos.ChangeTextAbove(linha.getProduto().Codigo, "x " + Funcoes.string_FDNum(linha.getQuantNormal(), MainMod.config_ParamGeral.CasaDecQuant), false);
				
			}
			
		}
		
		this.lvwProdutos.NotifyDataSetChanged();
		
	}
	
	/**
	 * Shows the line in the panel and mirrors its quantity in the product badge. The line's tag
	 * becomes mLastChaveProSel, which the panel buttons use.
	 */
	private void UpdateProdSel(DocLinha linha) {
		
		this.butProdSel.setBackgroundColor(getResources().getColor(R.color.transparent));
		this.butProdSel.setImageBitmap(linha.getProduto().Imagens.Img);
		this.tvProdSelDescricao.setText(linha.getProduto().Descricao);
		this.tvProdSelQuant.setText(Funcoes.string_FDNum(linha.getQuantNormal(), MainMod.config_ParamGeral.CasaDecQuant));
		this.tvProdSelObs.setText(linha.getObsLinha());
		
		// A positive quantity updates the badge; zero clears it and hides the panel.
		if(linha.getQuantNormal() > 0) {
			
			this.lvwProdutos.ChangeTextAbove(linha.getProduto().Codigo, "x " + Funcoes.string_FDNum(linha.getQuantNormal(), MainMod.config_ParamGeral.CasaDecQuant), true);
			
			// On a return the panel's plus and minus buttons are disabled, so the quantity can
			// only change through the edit dialog.
			if(this.isDevolucao()) {
				
				this.butProdSelAumentar.setEnabled(false);
				this.butProdSelDiminuir.setEnabled(false);
				
			}
			
		} else {
			
			this.lvwProdutos.ChangeTextAbove(linha.getProduto().Codigo, "", true);
			
			this.loProdSel.setVisibility(View.GONE);
			
		}
		
		this.mLastChaveProSel = linha.getTag();
		
	}
	
	/**
	 * Returns whether the stock can cover this line's quantity plus novavalor (1 to add, -1 to
	 * remove, 0 to test as is) after subtracting the other document lines that draw on the same
	 * stock.
	 */
	private boolean CtrlExistencia(DocLinha linha, double novavalor) {
		
		//Somente controla a existência para os casos em que é uma saída (S+) e c/ controlo ativo na BD
		if( (!linha.getProduto().CtrlExistencia.equals("1")) || (!mTipoAfStk.equals("S+")) ) {
			
			//Desativa o controlo contínuo
			return true;
			
		}
		
		double existpro = 0;
		double quantporlinha = 0;
		
		// Products with a reference dialog are checked per stock channel, with all eleven fields
		// matching; the others are checked against the product's total stock.
		if(linha.getProduto().checkDialogoReferencias()) {
			
			//Tem de controlar por canal
			existpro = linha.getProduto().get_Existencia(linha.getLocalizacao(), linha.getLote(), linha.getEstacao(), linha.getSexo(), linha.getReferencia(), linha.getModelo(), linha.getCor(), linha.getTamanho(), linha.getComprimento(), linha.getFornece());
			
			// The line being tested is skipped by tag, so its own quantity is counted only once,
			// through linha.getQuantNormal() in the final comparison.
			for(DocLinha item : this.mDocumento.getLinhas()) {
				
				//Não controla a quantidade em função da linha atual, comparamos com o tag
				if(!item.getTag().equals(linha.getTag())) {
					
					//Soma apenas a quantidade dos que são iguais ao canal
					if( (item.getProduto().Codigo.equals(linha.getProduto().Codigo)) &&
						(item.getLocalizacao().equals(linha.getLocalizacao())) &&
						(item.getLote().equals(linha.getLote())) &&
						(item.getEstacao().equals(linha.getEstacao())) &&
						(item.getSexo().equals(linha.getSexo())) &&
						(item.getReferencia().equals(linha.getReferencia())) &&
						(item.getModelo().equals(linha.getModelo())) &&
						(item.getCor().equals(linha.getCor())) &&
						(item.getTamanho().equals(linha.getTamanho())) &&
						(item.getComprimento().equals(linha.getComprimento())) &&
						(item.getFornece().equals(linha.getFornece()))

					) {
						
						quantporlinha += item.getQuantNormal();
						
					}
					
				}
				
			}
			
		} else {
			
			//Controla pela existência total do produto
			existpro = linha.getProduto().get_ExistenciaTotal();
			
			// Here every other line of the same product counts against the total, whatever its lot
			// or reference.
			for(DocLinha item : this.mDocumento.getLinhas()) {
				
				//Não controla a quantidade em função da linha atual, comparamos com o tag
				if(!item.getTag().equals(linha.getTag())) {
					
					//Soma apenas a quantidade das linhas do mesmo produto
					if((item.getProduto().Codigo.equals(linha.getProduto().Codigo))) {
						
						quantporlinha += item.getQuantNormal();
						
					}
					
				}
				
			}
			
		}
		
		// The test is strict, so a quantity exactly equal to the stock left is allowed.
		if(((existpro - quantporlinha) < (novavalor + linha.getQuantNormal()))) {
			
			return false;
			
		}
		
		return true;
		
	}
	
	/**
	 * A return means the stock sign is "S-" and the movement type's AfectaCli is anything except
	 * "NA"; every other combination is not a return.
	 */
	private boolean isDevolucao() {
		
		return (!mTipoAfStk.equals("S-") || mDocumento.getTipoMov().AfectaCli.equals("NA")) ? false : true;
		
	}
	
	/**
	 * Loads the product groups off the UI thread and builds one image radio button per group. Its
	 * onPostExecute always starts LoadFamilias, and this is the only way the first product list is
	 * produced.
	 */
	private class LoadGrupos extends AsyncTask<Void, Void, Void> {
		
		private ArrayList<CodDesc> mGrupos = new ArrayList<CodDesc>();
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// Runs on the UI thread before the query, clearing old group buttons and disabling the
			// family row until the groups are ready.
			radGrupos.removeAllViews();
			
			radFamilias.setEnabled(false);
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// If another load holds mLoading, this run reads nothing and onPostExecute builds no
			// group buttons.
			if(mLoading) { return null; }
			
			mLoading = true;
			
			// Cleared so that onPostExecute checks the first group it builds.
			mLastGrupoSel = "";
			
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			try {
				
				dbempresa.open();
				
				mGrupos = new ArrayList<CodDesc>();
				
				String sqlcmd = "";
				ArrayList<String> sqlargs = new ArrayList<String>();
				
				sqlargs.clear();
				
				// Only groups that have at least one product in a situation with Movimenta = 1 are
				// listed, once each, ordered by description.
				sqlcmd += "Select distinct TabGrupoPro.Codigo as Codigo, TabGrupoPro.Descricao as Descricao, TabGrupoPro.Img, TabGrupoPro.ImgHi ";
				sqlcmd += "From TabGrupoPro ";

				sqlcmd += "Inner Join Produtos on Produtos.Grupo = TabGrupoPro.Codigo ";
				sqlcmd += "Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao ";
				sqlcmd += "Where TabSituacao.Movimenta =  1 ";

				sqlcmd += "Order By TabGrupoPro.Descricao ";
				
				Cursor c = dbempresa.Database().rawQuery(sqlcmd, sqlargs.toArray(new String[sqlargs.size()]));
				
				try {
				while(c.moveToNext()) {
					
					// Img is kept as the normal image and ImgHi as the pressed image, as the
					// StateListDrawable in onPostExecute uses them.
					byte[] imgsrc = c.getBlob(c.getColumnIndex("Img"));
					Bitmap bmpsrc = BitmapFactory.decodeByteArray(imgsrc, 0, imgsrc.length);
					byte[] imgsrchi = c.getBlob(c.getColumnIndex("ImgHi"));
					Bitmap bmpsrchi = BitmapFactory.decodeByteArray(imgsrchi, 0, imgsrchi.length);
					
					mGrupos.add(new CodDesc(
										c.getString(c.getColumnIndex("Codigo")), 
										c.getString(c.getColumnIndex("Descricao")), 
										bmpsrc,
										bmpsrchi,
										null
							    )
					);
					
				}
				} finally {
					// The cursor is closed before the connection, which the outer finally closes
					// only if it is still open.
					c.close();
				}
				
			} catch(Exception ex) {
				
				ex.printStackTrace();
				
			} finally {
				
				if(dbempresa.Database().isOpen()) {
					dbempresa.close();
				}
				
			}
			
			// Cleared only after the database work, so an ActProdutos call during the query
			// returns at once.
			mLoading = false;
			
			return null;
			
		}
		
		/**
		 * Runs on the UI thread after the query, so it alone touches the views and builds the
		 * buttons from mGrupos.
		 */
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			for(int i=0; i< this.mGrupos.size(); i++) {
				
				// StateListDrawable uses the first state set that matches, so the pressed, focused
				// and checked images come first and the empty set, which matches any state, must
				// stay last as the normal image.
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, Funcoes.drawable_bitmap2Drawable(mctx ,this.mGrupos.get(i).getImg_pressed()));
				stateListDrawable.addState(new int[] { android.R.attr.state_focused }, Funcoes.drawable_bitmap2Drawable(mctx ,this.mGrupos.get(i).getImg_pressed()));
									
				stateListDrawable.addState(new int[] { android.R.attr.state_checked }, Funcoes.drawable_bitmap2Drawable(mctx ,this.mGrupos.get(i).getImg_pressed()));
				
				
				// The normal image also sets the button size through the LayoutParams below.
				stateListDrawable.addState(new int[] { }, Funcoes.drawable_bitmap2Drawable(mctx, this.mGrupos.get(i).getImg_nor()));
				
				RadioButton radioButton = new RadioButton(mctx);
				radioButton.setButtonDrawable(stateListDrawable);
				
				radioButton.setTag(this.mGrupos.get(i).getCodigo());
				
				// Each button is sized to its normal image, so groups with larger images take more
				// room in the row.
				RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(this.mGrupos.get(i).getImg_nor().getWidth(),  this.mGrupos.get(i).getImg_nor().getHeight());
				lp.setMargins(mMarginLeft, 0, 0, 0);
				
				radGrupos.addView(radioButton, lp);
				
				// The first group is checked before the listener is attached, so this check does
				// not start a LoadFamilias; the call after the loop loads that group's families
				// instead.
				if(mLastGrupoSel.trim().length() == 0) {
					radioButton.setChecked(true); 
					mLastGrupoSel = this.mGrupos.get(i).getCodigo();
				}
				
				// Checking a group starts a new family load for it; the RadioGroup unchecks the
				// previous button, whose callback ignores the false state.
				radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						if(isChecked) {
							
							mLastGrupoSel = buttonView.getTag().toString();
							
							new LoadFamilias().execute();
							
						}
						
					}
				});
				
			}
				
			// Families are loaded for the first group, the one checked in the loop above.
			radFamilias.setEnabled(true);
			
			//Carrega as famílias para o grupo em vista!
			new LoadFamilias().execute();
			
			// The bitmaps are now held by the drawables, so the list is no longer needed.
			this.mGrupos.clear();
			
		}
		
	}
	
	/**
	 * Loads the families of mLastGrupoSel and builds their image buttons, then fills the product
	 * list through ActProdutos. It starts from LoadGrupos and from each group click.
	 */
	private class LoadFamilias extends AsyncTask<Void, Void, Void> {
		
		private ArrayList<CodDesc> mFamilias = new ArrayList<CodDesc>();
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// The tiles, family buttons and family choice are cleared before the query, so no
			// stale product list stays on screen while it runs.
			lvwProdutos.Clear();
			radFamilias.removeAllViews();
			// The empty family makes the loop in onPostExecute check the first family it builds.
			mLastFamSel = "";
			
			radFamilias.setEnabled(false);
			lvwProdutos.setEnabled(false);
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if(mLoading) { return null; }
			
			mLoading = true;
			
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			try {
				
				dbempresa.open();
				
				mFamilias = new ArrayList<CodDesc>();
				
				String sqlcmd = "";
				ArrayList<String> sqlargs = new ArrayList<String>();
				
				// The group is read when the task runs, so a group clicked later starts its own
				// task with its own value.
				sqlargs.add(mLastGrupoSel);
				
				sqlcmd += "Select distinct TabFamPro.Codigo as Codigo, TabFamPro.Descricao as Descricao, TabFamPro.Img, TabFamPro.ImgHi ";
				sqlcmd += "From TabFamPro ";

				sqlcmd += "Inner Join Produtos on Produtos.Familia = TabFamPro.Codigo ";
				
				sqlcmd += "Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao ";
				
				sqlcmd += "Where Produtos.Grupo=?  and TabSituacao.Movimenta = 1 ";
				
				sqlcmd += "Order By TabFamPro.Descricao ";
				
				Cursor c = dbempresa.Database().rawQuery(sqlcmd, sqlargs.toArray(new String[sqlargs.size()]));
				
				try {
				while(c.moveToNext()) {
					
					byte[] imgsrc = c.getBlob(c.getColumnIndex("Img"));
					Bitmap bmpsrc = BitmapFactory.decodeByteArray(imgsrc, 0, imgsrc.length);
					byte[] imgsrchi = c.getBlob(c.getColumnIndex("ImgHi"));
					Bitmap bmpsrchi = BitmapFactory.decodeByteArray(imgsrchi, 0, imgsrchi.length);
					
					mFamilias.add(new CodDesc(
										c.getString(c.getColumnIndex("Codigo")), 
										c.getString(c.getColumnIndex("Descricao")), 
										bmpsrc,
										bmpsrchi,
										null
							      )
					);
					
				}
				} finally {
					c.close();
				}
				
			} catch(Exception ex) {
				
				ex.printStackTrace();
				
			} finally {
				
				if(dbempresa.Database().isOpen()) {
					dbempresa.close();
				}
				
			}
			
			mLoading = false;
			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			// For these two group codes the family row is hidden and the products are queried with
			// the empty family code.
			if( (mLastGrupoSel.equals("PROFAV")) || (mLastGrupoSel.equals("PRODIA")) ) {
				
				radFamilias.setVisibility(View.INVISIBLE);
				
				ActProdutos();
				
				lvwProdutos.setEnabled(true);
				
			} else {
				
				radFamilias.setVisibility(View.VISIBLE);
				
				// Built like the group buttons, with the pressed image for the pressed, focused
				// and checked states and the normal image last.
				for(int i=0; i< mFamilias.size(); i++) {
						
						StateListDrawable stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
						stateListDrawable.addState(new int[] { android.R.attr.state_focused }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
						
						stateListDrawable.addState(new int[] { android.R.attr.state_checked }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));

						
						stateListDrawable.addState(new int[] { }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_nor()));

						RadioButton radioButton = new RadioButton(mctx);
						radioButton.setButtonDrawable(stateListDrawable);
						
						radioButton.setTag(mFamilias.get(i).getCodigo());
						
						RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(mFamilias.get(i).getImg_nor().getWidth(),  mFamilias.get(i).getImg_nor().getHeight());
						lp.setMargins(mMarginLeft, 0, 0, 0);
						
						radFamilias.addView(radioButton, lp);
						
						// Attached before the button is checked, so checking the first family
						// already calls ActProdutos with it; the call after the loop runs again
						// with the same group and family.
						radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								
								if(isChecked) {
									
									mLastFamSel = buttonView.getTag().toString();
									
									ActProdutos();

								}
								
							}
						});
						
						
						// Only the first family built is checked, because after this mLastFamSel
						// is no longer empty.
						if(mLastFamSel.trim().length() == 0) {
							mLastFamSel = mFamilias.get(i).getCodigo();
							radioButton.setChecked(true);
						}
						
					}

						
				// The list and family row are re-enabled only after the product load has been
				// requested.
				ActProdutos();
				
				lvwProdutos.setEnabled(true);
				radFamilias.setEnabled(true);
				mFamilias.clear();
				
			}
			
		}
		
	}
	
	/**
	 * Review list of the document lines. Each row shows the product, quantity and notes, with
	 * edit, minus, delete and plus buttons that find their line by tag.
	 */
	private class lvwConfAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			
			return mDocumento.getLinhas().size();
			
		}
		
		@Override
		public Object getItem(int position) {
			
			return mDocumento.getLinhas().get(position);
			
		}
		
		@Override
		public long getItemId(int position) {
			
			// The id is the position, since lines have no numeric id here.
			return position;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reused rows skip inflation; every listener and tag below is set again on each call,
			// so a reused row acts on the line now at its position.
			if(convertView == null) {
				
				LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if(mBigDisplay) {
					
					convertView = vi.inflate(R.layout.frmfacturatouch_selpro_lstver_list_tab, null);
					
				} else {
					
					convertView = vi.inflate(R.layout.frmfacturatouch_selpro_lstver_list, null);
					
				}
				
				convertView.setId(position);
				
			}
			
			// The line is read fresh from the document each time, so changes made by the row
			// buttons show after notifyDataSetChanged.
			final DocLinha linha = mDocumento.getLinhas().get(position);
			
			TextView tvProdDesc = (TextView) convertView.findViewById(R.id.tvProdDesc);
			tvProdDesc.setText(linha.getProduto().Descricao);
			
			ImageButton butEditProduto = (ImageButton) convertView.findViewById(R.id.butEditProduto);
			butEditProduto.setImageBitmap(linha.getProduto().Imagens.Img);
			butEditProduto.setTag(linha.getTag());
			// Same edit-and-rollback flow as the panel's image button: the stock channel and
			// quantity are saved first and restored if the confirmed edit fails the stock check.
			butEditProduto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DocLinha lin = mDocumento.getLinhaByTag(v.getTag().toString());
					
					double quant_ini = lin.getQuantNormal();
					String loc_ini = lin.getLocalizacao();
					String lote_ini = lin.getLote();
					String estacao_ini = lin.getEstacao();
					String sexo_ini = lin.getSexo();
					String referencia_ini = lin.getReferencia();
					String modelo_ini = lin.getModelo();
					String cor_ini = lin.getCor();
					String tamanho_ini = lin.getTamanho();
					String comprimento_ini = lin.getComprimento();
					String fornece_ini = lin.getFornece();

					frmFacturaTouch_DlgEditPro dlg = new frmFacturaTouch_DlgEditPro(mctx, lin, mTipoMov, mTipoAfStk, "N", mDocumento.getCliente().Codigo, mDocumento.getTipoMov().AfectaCli);
					dlg.setOnCloseDlgEditProListener(new frmFacturaTouch_DlgEditPro.onCloseDlgEditProListener() {
						
						@Override
						public void onCloseDlgEditPro(boolean confirmado, DocLinha linha) {
							if(confirmado) {
								
								if(!CtrlExistencia(linha, 0)) {
									
									linha.setQuantNormal(quant_ini, false);
									linha.setLocalizacao(loc_ini);
									linha.setLote(lote_ini);
									linha.setEstacao(estacao_ini);
									linha.setSexo(sexo_ini);
									linha.setReferencia(referencia_ini);
									linha.setModelo(modelo_ini);
									linha.setCor(cor_ini);
									linha.setTamanho(tamanho_ini);
									linha.setComprimento(comprimento_ini);
									linha.setFornece(fornece_ini);
									
									Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
									
								}
								
								// The list is refreshed whether or not the rollback happened, so
								// the row shows the line as it now is.
								notifyDataSetChanged();
								
							}
						}
					});
					
					dlg.show();
					
				}
			});
			
			TextView tvQuant = (TextView) convertView.findViewById(R.id.tvQuant);
			tvQuant.setText(Funcoes.string_FDNum(linha.getQuantNormal(), MainMod.config_ParamGeral.CasaDecQuant));

			TextView tvObsLinha = (TextView) convertView.findViewById(R.id.tvObsLinha);
			tvObsLinha.setText(linha.getObsLinha());
			
			EButton butMenos = (EButton) convertView.findViewById(R.id.butMenos);
			butMenos._setAutoResizeImgs(false);
			butMenos.setTag(linha.getTag());
			butMenos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DocLinha lin = mDocumento.getLinhaByTag(v.getTag().toString());
					
					// Unlike the panel's minus button, this one stops at 1; deleting is left to
					// the delete button.
					if(lin.getQuantNormal() <= 1) {
						
						Toast.makeText(mctx, "A quantidade não pode ser zero!", Toast.LENGTH_SHORT).show();
						
						return;
						
					}
					
					//Controla a existência atual do artigo
					if(!CtrlExistencia(lin, -1)) {
						
						Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
						
						return;
						
					}
					
					// The stock check passes -1, so it tests the lowered quantity, and a tier
					// discount for the new quantity is applied after.
					lin.setQuantNormal(lin.getQuantNormal() - 1, false);
					
					if(lin.Promocao_PodeAlterarDescontos) {
						CTabDescProQuant desc = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
						if(desc.ChaveDescricao.trim().length() > 0) {
							lin.setDescPer1(desc.PerDesc1, false);
							lin.setDescPer2(desc.PerDesc2, false);
							lin.setDescPer3(desc.PerDesc3, true);
						}
					}
					
					notifyDataSetChanged();
					
				}
			});
			
			EButton butDel = (EButton) convertView.findViewById(R.id.butDel);
			butDel._setAutoResizeImgs(false);
			butDel.setTag(linha.getTag());
			butDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String tag = (String) v.getTag().toString();
					
					DocLinha lin = mDocumento.getLinhaByTag(tag);
					
					// The line is removed from the document at once, whatever its quantity.
					mDocumento.getLinhas().remove(lin);
					
					notifyDataSetChanged();
					
				}
			});
			
			EButton butMais = (EButton) convertView.findViewById(R.id.butMais);
			butMais._setAutoResizeImgs(false);
			butMais.setTag(linha.getTag());
			butMais.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Goes up by one only after CtrlExistencia accepts one more unit, then applies
					// any discount tier for the new quantity.
					DocLinha lin = mDocumento.getLinhaByTag(v.getTag().toString());
					
					//Controla a existência atual do artigo
					if(!CtrlExistencia(lin, 1)) {
						
						Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
						
						return;
						
					}
					
					lin.setQuantNormal(lin.getQuantNormal() + 1, false);
					
					if(lin.Promocao_PodeAlterarDescontos) {
						CTabDescProQuant desc = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
						if(desc.ChaveDescricao.trim().length() > 0) {
							lin.setDescPer1(desc.PerDesc1, false);
							lin.setDescPer2(desc.PerDesc2, false);
							lin.setDescPer3(desc.PerDesc3, true);
						}
					}
					
					notifyDataSetChanged();
					
				}
			});
			
			// On a return the row's plus and minus buttons are disabled, so the quantity can only
			// change through the edit dialog.
			boolean isDevolucao = isDevolucao();
			if(isDevolucao) {
				
				butMais.setEnabled(false);
				butMenos.setEnabled(false);
				
			}
			
			return convertView;
			
		}
		
	}
	
}
