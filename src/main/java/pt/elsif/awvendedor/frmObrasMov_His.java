/*
 * Shows the movement lines of one record, whose id arrives in the "Id" extra, in a configurable
 * list filled from MovObras by a parameterised query that keeps only rows without a note number.
 * Long-clicking a row that has not been sent offers two actions. Edit opens frmObrasMov_Ins and
 * reloads the list when it returns RESULT_OK. Delete asks for confirmation, removes the row in a
 * transaction, reverses its effect on product stock and then reloads. A static flag tracks whether
 * an instance is between onStart and onDestroy.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

public class frmObrasMov_His extends Activity {
	/**
	 * Static, so it is shared by every instance and reflects only the most recent onStart or
	 * onDestroy call.
	 */
	static private boolean m_iswindowopen=false;	
	/**
	 * Record id taken from the "Id" extra; it binds the query's single parameter and is passed on
	 * to the edit screen.
	 */
	private String m_id="";

	String mcabNumObra="", mcabDescricaoObra="", mcabDataInicio="", mcabCliente="", mcabNomeCliente="";
	String mcabVendedor="",mcabObservacoes="";	
	boolean bigscr=false;
	ListViewManager m_lvwLista;
	Context m_ctx;
	
    //Referencia aos Campos de texto
  	 TextView txtCodigo;
  	 TextView txtDescricao;
  	 TextView txtCliente;
  	 TextView txtNomeCliente;
  	 TextView txtVendedor;
  	 TextView txtObservacoes;  	 
  	 TextView txtData;
  	 TextView txtDescricaoProduto;
  	 	
	/**
	 * Lets other code check whether this screen is currently shown, by reading the static flag.
	 */
	public static boolean IsWindowOpen()
	{
	return m_iswindowopen;
	}		
	
	
	/**
	 * The "Id" key written here must match the key onCreate reads.
	 */
	public static Intent GetBaseIntent(Context context, String id)
	{
	Intent intent=new Intent(context, frmObrasMov_His.class);
	//Passar Parametros
	Bundle bundle = new Bundle();  
	bundle.putString("Id", id);
	//Add this bundle to the intent  
	intent.putExtras(bundle);
	return intent;
	}

	@Override
	protected void onStart() {
	m_iswindowopen=true;
	super.onStart();
	}	
	
	@Override
	protected void onDestroy() {
	m_iswindowopen=false;
	super.onDestroy();
	}	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){	
	m_ctx=this;
		
	  // getExtras is dereferenced directly, so the activity must be started with extras, as
	  // GetBaseIntent does.
	  Bundle extras = getIntent().getExtras();  // Obter Parametros
	  m_id=extras.getString("Id"); // Obter um parametro String

	  this.setTitle("Histórico de produtos");
	  
	  //Deteccao tipo de ecran
	  bigscr=Funcoes.boolean_IsBigDisplay();  
	  // Layout codes are 2 for small, 0 for normal and 1 for large; the list lookup below expects
	  // one of these three layouts to be set.
	  if (MainMod.displaySize==2) // screenLayout é small
	  	this.setContentView(R.layout.frmobras_mov_his_peq);
	  else if (MainMod.displaySize==0)         // normal
		this.setContentView(R.layout.frmobras_mov_his_med);
	  else if (MainMod.displaySize==1)         //large
		this.setContentView(R.layout.frmobras_mov_his_gra);    

	  //ListView		
	  m_lvwLista=(ListViewManager) findViewById(R.id.frmobras_mov_his_lvwLista);
	  // Header height starts at 50. For example, with bigscr true the result is text 20 and rows
	  // 50. With bigscr false and displaySize 2, the result is text 15, rows 30 and header 30.
	  m_lvwLista._setCabHeight(50);	  
	  if (bigscr==true){
	    	m_lvwLista._setTextSize(20);
	    	m_lvwLista._setRowHeight(50);
	    } else{
	    	m_lvwLista._setTextSize(15);
	    	m_lvwLista._setRowHeight(40);
	    	if (MainMod.displaySize==2){
	    		m_lvwLista._setCabHeight(30);
		    	m_lvwLista._setRowHeight(30);
	    	}
	    }   
	  
	  ListViewColumn col;
	  // Each column's first argument is the name used to read the cell back, as the long-click
	  // handler does with "Produto", "Quantidade" and so on.
	  col=new ListViewColumn("Data","Data",120,0,1,"",0);
	  m_lvwLista._addColumn(col);   
	  col=new ListViewColumn("Produto","Produto",180,0,0,"",0);
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("DescricaoProduto","Descrição",250,0,0,"",0);
	  m_lvwLista._addColumn(col);	  
	  col=new ListViewColumn("Quantidade","Quant.",160,1,2,"",MainMod.config_ParamGeral.CasaDecQuant);
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("TipoLancamento","Tipo L.",100,0,3,MainMod.Lista_TipoLancamento_Obras,0); 
	  col.paddingLeft=10;
	  m_lvwLista._addColumn(col);
	  
	  col=new ListViewColumn("Localizacao","Loc.",50,0,0,"",0); 
	  col.paddingLeft=10;
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("Lote","Lote",100,0,0,"",0);	 
	  m_lvwLista._addColumn(col); 
	  
	  // The headers of these product-attribute columns come from configuration names rather than
	  // fixed text.
	  col=new ListViewColumn("Estacao",MainMod.config_ParamGeral.NomeEstacao,100,0,0,"",0);	 
	  m_lvwLista._addColumn(col); 
	  col=new ListViewColumn("Sexo",MainMod.config_ParamGeral.NomeSexo,100,0,0,"",0);	 
	  m_lvwLista._addColumn(col);  
	  col=new ListViewColumn("Referencia",MainMod.config_ParamGeral.NomeReferencia,100,0,0,"",0);	 
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("Modelo",MainMod.config_ParamGeral.NomeModelo,100,0,0,"",0);	 
	  m_lvwLista._addColumn(col); 
	  col=new ListViewColumn("Cor",MainMod.config_ParamGeral.NomeCor,100,0,0,"",0);	 
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("Tamanho",MainMod.config_ParamGeral.NomeTamanho,100,0,0,"",0);	 
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("Comprimento",MainMod.config_ParamGeral.NomeComprimento,120,0,0,"",0);	 
	  m_lvwLista._addColumn(col);  
	  col=new ListViewColumn("Fornecedor","Fornecedor",120,0,0,"",0);	 
	  m_lvwLista._addColumn(col);	  	  

	  // Enviado, NumNota and NumRegisto get width 0. Enviado and NumRegisto are still read by name
	  // in the long-click handler, and Enviado's values map through the "0:Não;1:Sim;" list.
	  col=new ListViewColumn("Enviado","Env.",0,0,3,"0:Não;1:Sim;",0); 	  
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("NumNota", "Nr.Nota",0,0,0,"",0);	 
	  m_lvwLista._addColumn(col);
	  col=new ListViewColumn("NumRegisto", "",0,0,4,"",0);	 
	  m_lvwLista._addColumn(col); 
	  
	  m_lvwLista._setPermanentSelector(false);
	  m_lvwLista._setSorted(false);
	  m_lvwLista._setCheckBoxes(false);	 
	  
	  //Long click
		m_lvwLista.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {
			public void onListLongClick(int position, long id) {	
				
				// Every cell is copied into final locals so the nested dialog listeners keep this
				// row's data, even after the list is reloaded.
				final int numRegisto=m_lvwLista._getIntColumnValue(position, "NumRegisto");	
				final int enviado=m_lvwLista._getIntColumnValue(position, "Enviado");
				final String produto=m_lvwLista._getStringColumnValue(position, "Produto");
				final String localizacao=m_lvwLista._getStringColumnValue(position, "Localizacao");	
				final String lote=m_lvwLista._getStringColumnValue(position, "Lote");
				final String estacao=m_lvwLista._getStringColumnValue(position, "Estacao");
				final String sexo=m_lvwLista._getStringColumnValue(position, "Sexo");
				final String referencia=m_lvwLista._getStringColumnValue(position, "Referencia");	
				final String modelo=m_lvwLista._getStringColumnValue(position, "Modelo");
				final String cor=m_lvwLista._getStringColumnValue(position, "Cor");	
				final String tamanho=m_lvwLista._getStringColumnValue(position, "Tamanho");
				final String comprimento=m_lvwLista._getStringColumnValue(position, "Comprimento");
				final String fornecedor=m_lvwLista._getStringColumnValue(position, "Fornecedor");
				final int numreg=numRegisto;
				final Double quantidade=m_lvwLista._getDoubleColumnValue(position, "Quantidade");
				final String tipolancamento=m_lvwLista._getStringColumnValue(position, "TipoLancamento");
		  	
				// Rows already sent (Enviado other than 0) ignore the long click.
				if (enviado==0){
				Alert alert=new Alert(m_ctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {			
						public void RetAlert(Context context, int id, String valores, String textosel, String sqlwhere) {
							// An id of 1 means the confirm button was pressed; valores then holds
							// the key chosen from the option list shown below, "1" or "2".
							if (id!=1) return;
							//1-Editar lançamento; 2-Apagar lançamento
							if (valores.equals("1")){
								// Opens the editor in mode "A" for this row; onActivityResult
								// reloads the list when the editor returns.
								Intent intent=frmObrasMov_Ins.GetBaseIntent(m_ctx,numRegisto,"A",m_id);
								startActivityForResult(intent,MainMod.FRMOBRASMOVINS);
							} else if (valores.equals("2")){ 
								Alert alert=new Alert(m_ctx);
								alert.Show2ButtonAlert("ELIMINAR LANÇAMENTO", "Confirma a eliminação do lançamento selecionado?", "Sim", "Não");
								alert.setOnRetAlertListener(new Alert.RetAlertListener() {
									public void RetAlert(Context context, int id, String valores, String textosel, String sqlwhere) {
										if(id==1){ 
											DB_Obras DBObras= new DB_Obras(m_ctx, MainMod.DB_ObrasName); 	
											try {															
												DBObras.open();
												// endTransaction in the finally block commits only
												// if setTransactionSuccessful was reached, and the
												// database is closed either way.
												DBObras.Database().beginTransaction();	
												try {
												DBObras.ExecSQL("delete from Movobras where numregisto="+numreg);												
												DBObras.Database().setTransactionSuccessful();								  
												} finally {
												DBObras.Database().endTransaction();
												DBObras.close();
												}
												//Atualiza as existencias por localização/lote
												DB_Empresa DBEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);								
												DBEmpresa.open();
												try {
												double qtd=0;
												// Reverses the deleted movement. A line of type "S"
												// with quantity 5 gives qtd = 5, which adds it back
												// to stock. Any other type with quantity 5 gives -5.
												if (tipolancamento.equals("S")) qtd=quantidade; else qtd=-1*quantidade;									
												FuncoesWEuroGest.UpdateProdutosExistencias(DBEmpresa,produto,localizacao,lote,estacao,sexo,referencia,modelo,cor,tamanho,comprimento,fornecedor,qtd);
												} finally {
												DBEmpresa.close();													
												}
												m_lvwLista._Load();
										 	} catch (SQLException ex) {
										 		Toast.makeText(m_ctx, "Erro ao eliminar o lançamento: "+ex.getMessage(), Toast.LENGTH_LONG).show();
										      }					
										}//if
									}//RetAlert
								});		
							}//if					
						}//RetAlert
					});	
				// Option "1" (edit) is preselected.
				alert.ShowSingleSelDialog("Opções", "Continuar", "Cancelar","1:Editar lançamento;2:Eliminar lançamento;", "1");																									
				}//if enviado				
			}
		});
			
		//Carregar dados	  
	  m_lvwLista._setSQLStatement("Select MovObras.* from MovObras  Where id=?  and length(ifnull(MovObras.NumNota,''))=0 order by NumRegisto ");
	  m_lvwLista._setSQLWherePars(new String[]{m_id});	  

	  m_lvwLista._setDbName(MainMod.DB_ObrasName);
	  m_lvwLista._Load();	      
	  super.onCreate(savedInstanceState);	  
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list reloads only when the editor started from the long-click menu reports
		// RESULT_OK.
		if (requestCode==MainMod.FRMOBRASMOVINS){
			if (resultCode==RESULT_OK) {
				m_lvwLista._Load();				
			}
		}
	}	
	

}
