/*
 * Lists the action movements of one record id, passed in the launching intent, that have no note
 * number, each shown with its action description. A long press on a row offers to edit or delete
 * it. Edits open the insert form for a result, and a successful return reloads the list. Deletions
 * run in a database transaction and then reload the list directly. A static flag records whether a
 * screen of this type has been started and not yet destroyed.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;

public class frmObrasMov_Acoes_His extends Activity {

	/**
	 * Static, so it is shared by every instance; set true in onStart and false only in onDestroy,
	 * so it stays true while the screen is merely stopped.
	 */
	private static boolean m_iswindowopen=false;
	
	public static boolean IsWindowOpen(){
		return m_iswindowopen;
	};
	
	/**
	 * Build the launch intent here, because onCreate reads the "Id" string from the extras bundle
	 * and expects that bundle to exist.
	 */
	public static Intent GetBaseIntent(
			Context ctx,
			String id){
		
		  Intent intent = new Intent(ctx, frmObrasMov_Acoes_His.class);
		  Bundle params = new Bundle();
		  
		  params.putString("Id", id);
		  
		  intent.putExtras(params);
			
		  return intent;
	};
	
	Context m_ctx;
	ListViewManager m_lvwLista;
	boolean bigscr;
	
	/**
	 * Bound as the only parameter of the list query and passed on to the edit form.
	 */
	private String m_id="";
	
	@Override
	protected void onStart() {
		m_iswindowopen=true;
		super.onStart();
	};
	
	@Override
	protected void onDestroy() {
		m_iswindowopen=false;
	    super.onDestroy();
	};
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {

		m_ctx=this;

		Bundle b = getIntent().getExtras();
		m_id=b.getString("Id");
		
		this.setTitle("Histórico de Ações");
		
		bigscr=Funcoes.boolean_IsBigDisplay();
		
		// Each of the values 2, 0 and 1 selects its own layout resource; any other value sets no
		// layout.
		if (MainMod.displaySize==2){
			setContentView(R.layout.frmobras_mov_acoes_his_peq);
		} else if (MainMod.displaySize==0){
  	    	setContentView(R.layout.frmobras_mov_acoes_his_med);
  	    } else if (MainMod.displaySize==1){
  	    	setContentView(R.layout.frmobras_mov_acoes_his_gra);
  	    };
		
		m_lvwLista=(ListViewManager) findViewById(R.id.frmobras_mov_acoes_his_lvwLista);
		
		// Header height stays 50 unless the display is not big and displaySize is 2, where header
		// and rows drop to 30; other non-big displays get text 15 and rows 40.
		m_lvwLista._setCabHeight(50);
		
		if (bigscr){
			m_lvwLista._setTextSize(20);
			m_lvwLista._setRowHeight(50);
		} else {
			m_lvwLista._setTextSize(15);
			m_lvwLista._setRowHeight(40);
			if (MainMod.displaySize==2){
				m_lvwLista._setCabHeight(30);
				m_lvwLista._setRowHeight(30);
			};
		};
		
		{ListViewColumn col=new ListViewColumn("Data","Data",120,0,1,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("Acao","Ação",60,0,0,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("DescricaoAcao","Descrição",250,0,0,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("HoraIni","H.Ini.",60,0,0,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("HoraFim","H.Fim",60,0,0,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("HorasTotal","H.Total",80,1,2,"",MainMod.config_ParamGeral.CasaDecQuant);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("KMIni","KM Ini.",80,1,2,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("KMFim","KM Fim",80,1,2,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("KMTotal","KM Tot.",80,1,2,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("Latitude","Latitude",130,0,0,"",0);
    	    col.paddingLeft=20;
    	    m_lvwLista._addColumn(col);};
    	{ListViewColumn col=new ListViewColumn("Longitude","Longitude",130,0,0,"",0);
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("Completo","Completo",120,2,3,MainMod.Lista_SimNao,0);
  	      col.paddingLeft=10;
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("NumNota","Nr.Nota",120,0,0,"",0);
  	      col.paddingLeft=10;
  	      m_lvwLista._addColumn(col);};
  	    {ListViewColumn col=new ListViewColumn("NumRegisto","NR",0,0,4,"",0);
  	      m_lvwLista._addColumn(col);};
  	    
  	    m_lvwLista._setPermanentSelector(false);
  	    m_lvwLista._setSorted(false);
  	    m_lvwLista._setCheckBoxes(false);
  	    
  	    m_lvwLista.setOnLongListClickListener(
		    	new ListViewManager.onListLongClickListener() {
					@Override
					public void onListLongClick(int position,long id) {
						// Read before the dialog opens and kept final so the nested listeners can
						// use it.
						final int numreg=m_lvwLista._getIntColumnValue(position, "NumRegisto");
			    		Alert alert=new Alert(m_ctx);
						alert.setOnRetAlertListener(
							new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context ctx,int Button,String BtnValue,String BtnCaption,String itmSel) {
									// Button 1 is "Continuar"; BtnValue is the code of the chosen
									// option, "1" to edit or "2" to delete.
									if (Button==1){
										if (BtnValue.equals("1")){
											// Passing numreg with true opens the insert form on
											// this existing record; its result is handled in
											// onActivityResult.
											Intent intent = frmObrasMov_Acoes_Ins.GetBaseIntent(m_ctx,m_id,numreg,true);
	        							    startActivityForResult(intent,MainMod.FRMOBRASMOV_ACOES_INS);
  	        						    } else if (BtnValue.equals("2")){
											Alert alert=new Alert(m_ctx);
  	        							  	alert.Show2ButtonAlert("ELIMINAR LANÇAMENTO", "Confirma a eliminação do lançamento selecionado?", "Sim", "Não");
											alert.setOnRetAlertListener(
												new Alert.RetAlertListener() {
													@Override
													public void RetAlert(Context ctx,int Button,String BtnValue,String BtnCaption,String itmSel) {
														// Button 1 here is "Sim"; any other answer deletes
														// nothing.
														if (Button==1){
															DB_Obras db=new DB_Obras(m_ctx,MainMod.DB_ObrasName);
														  	try {
														  		db.open(); db.Database().beginTransaction();
														  		// numreg is an int, so the concatenated SQL can hold
														  		// only digits.
														  		db.ExecSQL("delete from MovAcoes where numregisto="+numreg);
														  		db.Database().setTransactionSuccessful();db.Database().endTransaction();
															  	db.close();
															  	// Runs only after commit and close succeed, so the
															  	// reloaded list no longer shows the row.
															  	m_lvwLista._Load();
														  	} catch (SQLException e){
														  		new Alert(m_ctx).ShowInfoAlert("Atenção", "Não foi possível eliminar o lançamento selecionado.", "Ok");
														  	}
														};
												    };
												}
											);
										};
									};
							    }
							}
						 );
		   			     // Options are code:label pairs separated by semicolons, with "1"
		   			     // preselected.
		   			     alert.ShowSingleSelDialog("Opções", "Continuar", "Cancelar", "1:Editar lançamento;2:Eliminar lançamento;", "1");
					};
			    }
			 );
  	    
  	    // The length test keeps only rows whose NumNota is null or empty; the left join keeps
  	    // movements whose action code has no TabAcoes row, leaving DescricaoAcao null.
  	    m_lvwLista._setSQLStatement("Select MovAcoes.*, TabAcoes.Descricao as DescricaoAcao from MovAcoes "+
				                    " left outer join TabAcoes on TabAcoes.Codigo=MovAcoes.Acao "+ 
  	    		                    " Where MovAcoes.id=? and length(ifnull(MovAcoes.NumNota,''))=0 order by MovAcoes.NumRegisto ");
  	    m_lvwLista._setSQLWherePars(new String[]{m_id});
  	    m_lvwLista._setDbName(MainMod.DB_ObrasName);
  	    m_lvwLista._Load();
		
	    // Called last, after all list setup and the first load.
	    super.onCreate(savedInstanceState);
	};
	  
	@Override  
	protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a RESULT_OK return from the edit form reloads the list; a cancelled edit leaves it
    	// unchanged.
    	if (requestCode==MainMod.FRMOBRASMOV_ACOES_INS){
			if (resultCode==RESULT_OK){
				// recarregar listview
				m_lvwLista._Load();
			};
		};
	};
}
