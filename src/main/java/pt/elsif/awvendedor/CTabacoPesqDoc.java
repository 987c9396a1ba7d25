/*
 * Dialog that lists client documents from MovCliente not yet sent to the server (NumRegisto>0 and
 * RegistoServer null or 0), limited to the movement types chosen by config_ExportVendedores.
 * Selecionar passes the selected row's type, number and year to the onClicou listener and closes
 * the dialog. The layout is set in the constructor, while the columns, SQL, load callback and
 * button handlers are wired in onCreate when the dialog is created.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class CTabacoPesqDoc extends Dialog {


	//############################
	//Membros publicos
	//############################
	public interface onClicouListener{
		public void onClicou(String tipo,String numero,String ano);
	}
	private onClicouListener onClicou =null;
	public void setOnClicouListener(onClicouListener tListener){
		onClicou=tListener;
	}
	
	//##################
	//var membros
	//##################
	boolean m_bigscr=false;
	
	EButton butCancelar;
	EButton butSel;
	
	ListViewManager lvwTabela;
	
	
	
	CTabacoPesqDoc thisInstance;
	//#################################################
	//constructor
	//#################################################
	public CTabacoPesqDoc(Context context) {
		super(context);
		setContentView(R.layout.frm_tabaco_pesqdoc);
		thisInstance=this;
	}//contructor

	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
		
		lvwTabela = (ListViewManager) findViewById(R.id.frm_tabaco_pesqdoc_lvwTabela);
		lvwTabela._setCabHeight(50);
		
		// Text size and row height follow the display size: 20/50 on big displays, 15/40
		// otherwise.
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		
		if (m_bigscr){
			lvwTabela._setTextSize(20);
			lvwTabela._setRowHeight(50);
		}
		else{
			lvwTabela._setTextSize(15);
			lvwTabela._setRowHeight(40);
		}


		
		
		// ---- objectos visuais dentro do listview ----
		ListViewColumn colAux;
		// The first argument of each column matches a column name or alias produced by the SQL
		// below, such as TipoDesc and CliNome.
		colAux = new ListViewColumn("Tipo","Tipo",150, 0, 0, "", 0);
		lvwTabela._addColumn(colAux); 
		colAux = new ListViewColumn("TipoDesc","Tipo Descrição",250, 0, 0, "", 0);
		lvwTabela._addColumn(colAux); 
		colAux = new ListViewColumn("Numero","Número",150, 0, 0, "", 0);
		lvwTabela._addColumn(colAux);
		colAux = new ListViewColumn("Data","Data",130, 0, 1, "", 0);
		lvwTabela._addColumn(colAux);
		
		colAux = new ListViewColumn("Codigo","Cliente",150, 0, 0, "", 0);
		lvwTabela._addColumn(colAux);
		colAux = new ListViewColumn("CliNome","Cliente Descrição",250, 0, 0, "", 0);
		lvwTabela._addColumn(colAux); 
		
		colAux = new ListViewColumn("TotalDoc","Total Doc.",160, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwTabela._addColumn(colAux); 
		// The Estado column has zero width but still holds the state value that the load-finished
		// callback reads.
		colAux = new ListViewColumn("Estado","Estado",0, 0, 0, "", 0);
		lvwTabela._addColumn(colAux); 

		lvwTabela._setPermanentSelector(true);
		lvwTabela._setSorted(false);
		lvwTabela._setCheckBoxes(false);
		lvwTabela._setFieldForRecordID("Tipo");
		lvwTabela._setSortkey("Terceiro");

		// The returned fragment is appended straight after "=0 " in the Where clause. So it must
		// be empty or start with a condition joiner such as "and".
		String sqlTiposMov=MainMod.config_ExportVendedores.sqlTiposMov("MovCliente","Tipo");
		lvwTabela._setDbName(MainMod.DB_EmpresaName);
		lvwTabela._setSQLStatement("Select ifnull(MovCliente.RegistoServer,0) as RegistoServer, MovCliente.NumRegisto, MovCliente.Tipo,MovCliente.Numero,MovCliente.Data,MovCliente.TotalDoc," +
				"MovCliente.Codigo, Clientes.descricao as CliNome," +
				" TabTipoMov.Descricao as TipoDesc, MovCliente.Estado " +
				" from movcliente left outer join Clientes on Clientes.codigo=Movcliente.Codigo " +
				" left outer join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +

				"Where MovCliente.NumRegisto>0 and IFNull(MovCliente.RegistoServer,0)=0 " 
				+ sqlTiposMov + " Order by MovCliente.Tipo,MovCliente.Numero, MovCliente.Data ");
		
		lvwTabela._Load();
		lvwTabela.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			
			@Override
			public void onLoadFinished(int totalReg) {
				// After loading, the Estado and TipoDesc columns of the loaded rows are passed to
				// PoeEliminadosAVermelho.
				MainMod.PoeEliminadosAVermelho(-1, lvwTabela, "Estado", "TipoDesc");
			}
		});
		
		butSel=(EButton)findViewById(R.id.frm_tabaco_pesqdoc_butSelecionar);
		butSel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no listener set, Selecionar does nothing and the dialog stays open.
				if(thisInstance.onClicou!=null){
					String ltipo=lvwTabela._getStringColumnValue("Tipo");
					String lnumero=lvwTabela._getStringColumnValue("Numero");
					// Data is stored as YYYY-MM-DD, so its first four characters give the year. A
					// null or shorter value throws here.
					String lano=lvwTabela._getStringColumnValue("Data").substring(0,4) ; //YYYY-MM-DD
					
					thisInstance.onClicou.onClicou(ltipo, lnumero, lano);

					//desliga
					thisInstance.dismiss();

				}
				
			}
		});
		
		

		butCancelar=(EButton)findViewById(R.id.frm_tabaco_pesqdoc_butFechar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Cancelling only closes the dialog; the listener is never called.
				thisInstance.dismiss();
				
			}
		});
		
		
	}
	
	
	
	

}
