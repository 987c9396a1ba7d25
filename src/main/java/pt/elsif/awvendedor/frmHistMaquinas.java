/*
 * Shows a searchable list of machines from the local works database and opens the history screen
 * for the machine that is tapped. onCreate reads an optional work number and machine code from the
 * launching intent. It then picks a phone or tablet layout, sizes the list, defines its three
 * columns and loads the list once. The search button calls LoadListView again. LoadListView builds
 * a parameterized query from the stored work number and the search box and hands it to the list
 * manager. Tapping a row passes that row's Codigo to frmHistMaquinasIns.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public class frmHistMaquinas extends Activity {

	private boolean bigscr = false;	
	private Context mctx;
	private ListViewManager lvwMaquinas;
	private EditText txtPesq;
	private Button butPesquisar;
	private String mNumObra = "";
	private String mMaquina = "";
	
	/**
	 * Always puts both extras, even empty ones; onCreate still checks for each key, so a caller
	 * that builds its own intent can leave either one out.
	 */
	public static Intent GetBaseIntent(Context context, String NumObra, String Maquina) {	
		Intent intent = new Intent(context, frmHistMaquinas.class);	    
	    Bundle b = new Bundle();
	    b.putString("NumObra", NumObra);
	    b.putString("Maquina", Maquina);
	    intent.putExtras(b);
	    return intent;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // The assignment inside the condition stores the result in bigscr, which later picks text
        // size, row height and column width.
        if (bigscr = Funcoes.boolean_IsBigDisplay()) {
        	setContentView(R.layout.frmhistmaquinas_tab);
        }
        else {
        	setContentView(R.layout.frmhistmaquinas);
        }
        
        mctx = this;
       
        // A missing key keeps the empty-string default, so neither filter is applied.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("NumObra")) {
        	mNumObra = extras.getString("NumObra");
        }
        if (extras.containsKey("Maquina")) {
        	mMaquina = extras.getString("Maquina");
        }
        
		setTitle("Histórico de Máquinas");
		txtPesq = (EditText)findViewById(R.id.txtPesq);
		// Fills in the search box so the first load is already filtered by the machine that was
		// passed in.
		if (mMaquina.trim().length() > 0) {
			txtPesq.setText(mMaquina);
		}
		
		lvwMaquinas = (ListViewManager)findViewById(R.id.lvwMaquinas);
		lvwMaquinas._setCabHeight(50);
		lvwMaquinas._setPermanentSelector(true);
		if (bigscr) {
			lvwMaquinas._setTextSize(20);					
			lvwMaquinas._setRowHeight(50);			
		} else {
			lvwMaquinas._setTextSize(15);			
			lvwMaquinas._setRowHeight(40);
			// On a non-tablet screen with MainMod.displaySize equal to 2, the header and rows
			// shrink further, to 30.
			if (MainMod.displaySize ==2) {
				lvwMaquinas._setCabHeight(30);
				lvwMaquinas._setRowHeight(30);
			}
		}
		
		ListViewColumn col1 = new ListViewColumn("Codigo", "Código", 100, 0, 0, "", 0);
		lvwMaquinas._addColumn(col1);	
		
		ListViewColumn col2;
		if (bigscr) {
			col2 = new ListViewColumn("Descricao", "Descrição", 550, 0, 0, "", 0);	
		} else {
			col2 = new ListViewColumn("Descricao", "Descrição", 450, 0, 0, "", 0);
		}		
		lvwMaquinas._addColumn(col2);
		
		ListViewColumn col3 = new ListViewColumn("Motor", "Motor / Nº Série", 400, 0, 0, "", 0, false, true);		
		lvwMaquinas._addColumn(col3);
		
		lvwMaquinas.setOnListClickListener(new ListViewManager.onListClickListener() {

			@Override
			public void onListClick(int CursorPosition, long row_id) {				
				// Ignores taps while the list is empty.
				if (lvwMaquinas._getRecordCount() > 0) {
					String _Codigo = lvwMaquinas._getStringColumnValue(CursorPosition, "Codigo");
					Intent mIntent = frmHistMaquinasIns.GetBaseIntent(mctx, _Codigo);
					frmHistMaquinas.this.startActivity(mIntent);					
				}
			}			
		});
		
		butPesquisar = (Button)findViewById(R.id.butPesquisar);
		butPesquisar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoadListView();
			}
        });
		
		LoadListView();
    	
    }    
	private void LoadListView() {
		ArrayList<String> mSelArgs = new ArrayList<String>();
		StringBuilder sBuilder = new StringBuilder();		
		// Distinct is needed because the left join with Obras yields one row for each work that
		// references the same machine.
		sBuilder.append("Select Distinct TabMaquinas.Codigo, TabMaquinas.Descricao, TabMaquinas.Motor, TabMaquinas.NumRegisto ");
		sBuilder.append("From TabMaquinas Left Outer Join Obras on Obras.Maquina = TabMaquinas.Codigo ");
		sBuilder.append("Where TabMaquinas.NumRegisto > 0 ");
		
		if (mNumObra.trim().length() != 0) {
			sBuilder.append(" and Obras.NumObra = ? ");
			mSelArgs.add(mNumObra);
			// The work number is cleared after it is bound, so it filters only the first load;
			// later searches cover every machine.
			mNumObra = "";
		}
		
		// The trimmed text is bound three times, once for each LIKE placeholder; for example "abc"
		// becomes "%abc%" three times.
		if (txtPesq.getText().toString().trim().length() != 0) {
			mSelArgs.add("%" + txtPesq.getText().toString().trim() + "%");
			mSelArgs.add("%" + txtPesq.getText().toString().trim() + "%");
			mSelArgs.add("%" + txtPesq.getText().toString().trim() + "%");
			sBuilder.append(" and (TabMaquinas.Codigo like ? or TabMaquinas.Descricao like ? or TabMaquinas.Motor like ?) ");
		}			
		sBuilder.append("Order by TabMaquinas.Codigo ");
		
		lvwMaquinas._setDbName(MainMod.DB_ObrasName);
		// Argument order must match placeholder order: the work number (if any) first, then the
		// three LIKE values.
		lvwMaquinas._setSQLWherePars((String[]) mSelArgs.toArray(new String[mSelArgs.size()]));		
		lvwMaquinas._setSQLStatement(sBuilder.toString());		
		lvwMaquinas._Load();
	}
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();    
    }

}
