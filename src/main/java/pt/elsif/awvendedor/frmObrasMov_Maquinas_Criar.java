/*
 * Creates a machine in TabMaquinas (mode "N") or edits an existing one (mode "A"), linking it to a
 * record id. In mode "A" the machine is loaded by NumRegisto on a background thread, and the
 * fields are filled on the main thread. Saving first rejects a code already used by another
 * machine, then builds the row values. A dialog then asks whether to only save or also assign the
 * machine to the ObrasServicos row. Confirming writes the data, returns RESULT_OK and finishes.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class frmObrasMov_Maquinas_Criar extends Activity {

	Context mctx;		
	boolean bigscr=false;	
	/**
	 * "N" for new, "A" for edit. If there are no extras it stays "", which takes the edit branches
	 * when saving.
	 */
	String m_modo="";
	String m_id="";
	String m_maq_uid="";
	/**
	 * TabMaquinas key of the machine being edited; it excludes that row from the duplicate check
	 * and targets the update.
	 */
	int m_numregisto=0;
	
	
	ETextBox m_txtCodigo; 
	ETextBox m_txtDescricao; 
	ETextBox m_txtMarca; 
	ETextBox m_txtModelo; 
	ETextBox m_txtNumSerie;
	
	cPesqMaquinasMarcas m_pesqMarca;
	cPesqMaquinasModelos m_pesqModelo;
	Button m_butGravar; 
	Button m_butCancelar; 

	//Ref a maquina
	CTabMaquinas m_maquina=null;
	
	String tt="";
	
	/**
	 * The keys "Modo", "id" and "NumRegisto" must match those read in onCreate.
	 */
	public static Intent GetBaseIntent(Context context, String modo, String id, int numregisto) {
		Intent intent = new Intent(context, frmObrasMov_Maquinas_Criar.class);
		// Passar Parametros
		Bundle bundle = new Bundle();
		bundle.putString("Modo", modo);
		bundle.putString("id", id);
		bundle.putInt("NumRegisto", numregisto);
		// Add this bundle to the intent
		intent.putExtras(bundle);		
		return intent;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mctx = this;		
		// Deteccao tipo de ecran
		bigscr = Funcoes.boolean_IsBigDisplay();

		if (MainMod.displaySize == 2) // screenLayout é small 
			setContentView(R.layout.frmobras_maquinas_criar_peq);
		else if (MainMod.displaySize == 0) // normal 
			setContentView(R.layout.frmobras_maquinas_criar_med);
		else if (MainMod.displaySize == 1) // large 
			setContentView(R.layout.frmobras_maquinas_criar_gra);		

		//Passagem de parâmetros
	 	Bundle extras = getIntent().getExtras();
	 	if (extras != null) {
	 		m_modo=extras.getString("Modo"); // Obter um parametro String
	 		m_id=extras.getString("id"); // Obter um parametro String
	 		m_numregisto=extras.getInt("NumRegisto");
	 	}
	 		

		// Objectos		
		m_txtCodigo = (ETextBox) findViewById(R.id.frmObras_Maquinas_Criar_txtCodigo);		
		// Limits a typed machine code to 12 characters.
		m_txtCodigo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		m_txtDescricao = (ETextBox) findViewById(R.id.frmObras_Maquinas_Criar_txtDescricao);
		m_txtModelo = (ETextBox) findViewById(R.id.frmObras_Maquinas_Criar_txtModelo);
		m_txtMarca = (ETextBox) findViewById(R.id.frmObras_Maquinas_Criar_txtMarca);
		
		//Pesquisa de marcas de máquinas
		m_pesqMarca = (cPesqMaquinasMarcas) findViewById(R.id.frmObras_Maquinas_Criar_butPesquisar_Marca);
		// Each search control copies the chosen text into its field.
		m_pesqMarca.setOnClicouListener(new cPesqMaquinasMarcas.onClicouListener() {
			public void onClicou(String txtPesq) {
				m_txtMarca.setText(txtPesq);
			}
		});
		//Pesquisa de modelos de máquinas
		m_pesqModelo = (cPesqMaquinasModelos) findViewById(R.id.frmObras_Maquinas_Criar_butPesquisar_Modelo);
		m_pesqModelo.setOnClicouListener(new cPesqMaquinasModelos.onClicouListener() {
			public void onClicou(String txtPesq) {
				m_txtModelo.setText(txtPesq);
			}
		});

		
		m_txtNumSerie = (ETextBox) findViewById(R.id.frmObras_Maquinas_Criar_txtNrSerie);
		m_butGravar = (Button) findViewById(R.id.frmObras_Maquinas_Criar_butGravar);
		
		m_butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DB_Obras db= new DB_Obras(mctx,MainMod.DB_ObrasName);
				try{
					db.open();
					String codigo= m_txtCodigo.getText().toString();
					//Verificar se já existe o código inserido
					boolean rval=false;
					Cursor cursor=null;
					// A new machine conflicts with any row that has the same code. An edited
					// machine ignores its own row: editing NumRegisto 7 with code "X" does not
					// match row 7 itself.
					if (m_modo.equals("N")){
						cursor = db.Database().rawQuery("Select Codigo from TabMaquinas where Codigo=? LIMIT 1", new String[]{codigo});
					} else{
						cursor = db.Database().rawQuery("Select Codigo from TabMaquinas where Codigo=? and NumRegisto<>? LIMIT 1", 
								new String[]{codigo, String.valueOf(m_numregisto)});
					}
					if (cursor!=null){								
						rval=cursor.moveToFirst();	
						cursor.close();
					} 
					if (rval){
						db.close();
						Alert alert=new Alert(mctx);
						VibraSounds.Play_Fail(mctx);
						alert.ShowInfoAlert("Atenção!", "Já existe uma máquina com este código!", "OK").show();
						return;
					}
					//Gravar as alterações na DB_Tabel TabMaquinas				
					final ContentValues cv=new ContentValues();
					int CodigoIntroduzido=0;
					if (m_modo.equals("N")) {
						// A blank or whitespace-only code gets a generated uppercase UUID in
						// braces with CodigoIntroduzido 0. A typed code such as "ABC" is stored as
						// given, with flag 1.
						if (codigo.trim().length()==0){
							//Atribuir uid à máquina
							m_maq_uid="{"+UUID.randomUUID().toString().toUpperCase()+"}";
							CodigoIntroduzido=0;
						} else{
							CodigoIntroduzido=1;
							m_maq_uid=codigo;
						}
						cv.put("Codigo", m_maq_uid);
						cv.put("CodigoIntroduzido", CodigoIntroduzido);
					} else{
						// In edit mode the stored code is kept and Codigo is not put into the
						// values, so the update leaves it unchanged.
						if (m_maquina==null){
							db.close();
							return;
						}
						codigo=m_maquina.Codigo;						
						m_maq_uid=m_maquina.Codigo;
					}					
					cv.put("Descricao", m_txtDescricao.getText().toString());
					cv.put("Marca", m_txtMarca.getText().toString());
					cv.put("Modelo", m_txtModelo.getText().toString());
					cv.put("Motor", m_txtNumSerie.getText().toString());
					
					cv.put("NumObra", m_id);
					//Dados locais
					cv.put("RegistoLocal", 1);
					cv.put("Enviado", 0);
					// The connection is closed before the dialog, and the listener reopens the
					// same object for each write.
					db.close(); 
					
					final DB_Obras db1=db;
					Alert alert=new Alert(mctx);
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						public void RetAlert(Context context, int id, String valor, String textosel, String sqlwhere) {
						// Only the confirm button (id 1) writes; Cancel leaves everything
						// unchanged and the screen open.
						if (id==1){
							db1.open();
							if (m_modo.equals("N")){
								db1.Database().insertOrThrow("TabMaquinas","",cv);	
							} else {
								db1.Database().update("TabMaquinas",  cv, "NumRegisto=?", new String[]{String.valueOf(m_numregisto)});
							}
							db1.close();
							//Colocar máquina na obra
							if (valor.equals("1")){
								db1.open();
								//Actualiza tabela de obras
								ContentValues values = new ContentValues();
								values.put("Maquina", m_maq_uid);
								values.put("MaquinaAno","");
								values.put("RegistoLocal", 1);		
								values.put("Enviado", 0);		
								String[] args = {m_id};									
								db1.Update("ObrasServicos", values,"id=?", args);
								db1.close();
							}
							
							setResult(RESULT_OK);
							finish();
						}						
					}});	
					//Por defeito apenas adiciona/altera a máquina
					if (m_modo.equals("N")){
						alert.ShowSingleSelDialog("Atenção!", "Continuar", "Cancelar", "1:Substituir a máquina existente na obra;2:Apenas adicionar máquina;", "2").show();
					} else{
						alert.ShowSingleSelDialog("Atenção!", "Continuar", "Cancelar", "1:Substituir a máquina existente na obra;2:Apenas alterar máquina;", "2").show();
					}				
				} catch (Exception e) {
					db.close();
					Alert alert=new Alert(mctx);
					VibraSounds.Play_Fail(mctx);
					alert.ShowInfoAlert("Atenção!", e.getMessage(), "OK").show();
				}					
			}
		});
		
		m_butCancelar = (Button) findViewById(R.id.frmObras_Maquinas_Criar_butCancelar);
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});			

		
		if (m_modo.equals("A")){
			//Carregar máquina a partir do número de registo
			CarregaMaquina();
		}	

	}

	
	/**
	 * LoadMaquina runs on a single-thread executor, and the field updates are posted to the main
	 * looper because views may only be changed there. Calling shutdown after execute lets the
	 * queued task finish before the thread ends.
	 */
	private void CarregaMaquina(){
		//Carrega a máquina numa thread separada
		ExecutorService service=Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		service.execute(new Runnable() {
		@Override
		public void run() {
			CTabMaquinas maquina=new CTabMaquinas();
			maquina.LoadMaquina(mctx,m_numregisto);
			m_maquina=maquina;
			
			handler.post(new Runnable() {
				   @Override
				   public void run() {
					tt=m_maquina.Codigo;
					
					// The code box is filled only for a typed code, leaving generated codes
					// hidden. It is disabled in both cases so the code cannot change during an
					// edit.
					if (m_maquina.CodigoIntroduzido==1){
						m_txtCodigo.setText(m_maquina.Codigo);						
					}
					m_txtDescricao.setText(m_maquina.Descricao);	
					m_txtMarca.setText(m_maquina.Marca);
					m_txtModelo.setText(m_maquina.Modelo);
					m_txtNumSerie.setText(m_maquina.Motor);
					m_txtCodigo.setEnabled(false);
				  }
			}); 
		}
		});
		service.shutdown();
	}
	
}
