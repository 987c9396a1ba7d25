/*
 * Shows a dialog without a title bar that lists the detail lines of a machine history entry in a
 * four-column grid, headed by the work description it is given. The constructor stores the
 * description and the list, then builds everything in InitDialog. The only interaction is the
 * cancel button, which closes the dialog. Dialog size, row heights and column widths depend on
 * whether Funcoes reports a big display.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class frmHistMaquinasIns_DlgDetalhe extends Dialog {
 
	private Context mctx;
	private frmHistMaquinasIns_DlgDetalhe thisInstance;
	private ArrayList<frmHistMaquinasIns.HistMaquinaDetalhe> mDetalhes;
	private boolean mRet = false;
	private String mObraDesc = "";
	
	private TextView tvTitulo;
	private ImageButton butCancelar;
	private ListViewManager lvwGrelhaPro;
	
	public frmHistMaquinasIns_DlgDetalhe(Context owner, String pObraDesc, ArrayList<frmHistMaquinasIns.HistMaquinaDetalhe> pDetalhes) {
		
		super(owner);
		// The no-title feature has to be requested before setContentView runs in InitDialog,
		// because Android rejects window feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mctx=owner;
		thisInstance=this;
		// The list must be non-null: InitDialog loops over it outside any try block, so a null
		// list throws from the constructor.
		this.mDetalhes=pDetalhes;
		this.mObraDesc=pObraDesc;
		
		InitDialog();
	}
	
	private void InitDialog() {
		
		setContentView(R.layout.frmhistmaquinasins_dlgdetalhe);
		
		tvTitulo=(TextView)findViewById(R.id.tvTitulo);
		tvTitulo.setText(mObraDesc);
	
		butCancelar=(ImageButton)findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	thisInstance.dismiss();            	
            }
		});		
		
		// The first sizing fraction is 0.70 on a big display and 0.80 otherwise, and the second
		// stays at 0.95 in both cases.
		if (Funcoes.boolean_IsBigDisplay()){
			Funcoes.void_SizeDialog_Perc(mctx, thisInstance, 0.70f, 0.95f);
		}else{
			Funcoes.void_SizeDialog_Perc(mctx, thisInstance, 0.80f, 0.95f);
		}
		
		// inicializar ListView
		lvwGrelhaPro=(ListViewManager)findViewById(R.id.lvwGrelhaPro);
		if (Funcoes.boolean_IsBigDisplay()){
			lvwGrelhaPro._setCabHeight(55);
			lvwGrelhaPro._setRowHeight(50);
			lvwGrelhaPro._setTextSize(20);
		}else{
			lvwGrelhaPro._setCabHeight(35);
			lvwGrelhaPro._setRowHeight(40);
		}
		// Clearing first ensures the grid holds only the four columns added below, in the order
		// description, quantity, product code, movement date. Their first arguments are the keys
		// that _setColumnValue uses later.
		lvwGrelhaPro._clearColumns();
		
		ListViewColumn colunaItem;
		
		if (!Funcoes.boolean_IsBigDisplay()){
			colunaItem = new ListViewColumn("ProdutoDesc", "Descrição", 300, 0, 0, "", 0, 0);
			lvwGrelhaPro._addColumn( colunaItem );

			// The quantity column takes its number of decimal places from the general
			// configuration (CasaDecQuant).
			colunaItem = new ListViewColumn("Quantidade", "Quant.", 80, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant, 5);
			lvwGrelhaPro._addColumn( colunaItem );

			colunaItem = new ListViewColumn("Produto", "Cód. Produto", 130, 0, 0, "", 0, 6);
			lvwGrelhaPro._addColumn( colunaItem );

			colunaItem = new ListViewColumn("MovObraData", "Dt. Mov.", 100, 2, 1, "", 0, false, true);
			lvwGrelhaPro._addColumn( colunaItem );
		}else{
			// The big-display widths are 350/100/180/125, against 300/80/130/100 on smaller
			// screens.
			colunaItem = new ListViewColumn("ProdutoDesc", "Descrição", 350, 0, 0, "", 0, 0);
			lvwGrelhaPro._addColumn( colunaItem );

			colunaItem = new ListViewColumn("Quantidade", "Quant.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant, 5);
			lvwGrelhaPro._addColumn( colunaItem );

			colunaItem = new ListViewColumn("Produto", "Cód. Produto", 180, 0, 0, "", 0, 6);
			lvwGrelhaPro._addColumn( colunaItem );

			colunaItem = new ListViewColumn("MovObraData", "Dt. Mov.", 125, 2, 1, "", 0, false, true);
			lvwGrelhaPro._addColumn( colunaItem );
		}
		
		int novaLinha;
		
		for(frmHistMaquinasIns.HistMaquinaDetalhe det : mDetalhes){
		
			// Each row is filled inside its own try block. A failure on one detail is logged under
			// the tag HistMaquinas and the loop continues with the next detail, leaving in place
			// any row that _addItem already created.
			try {
				
				 novaLinha = lvwGrelhaPro._addItem(false);
				 
				 lvwGrelhaPro._setColumnValue( novaLinha, "ProdutoDesc", det.DescProduto, false );
				 lvwGrelhaPro._setColumnValue( novaLinha, "Quantidade", det.Quantidade, false );
				 lvwGrelhaPro._setColumnValue( novaLinha, "Produto", det.Produto, false );
				 lvwGrelhaPro._setColumnValue( novaLinha, "MovObraData", det.MovObraData, false );
				 
				} catch (Exception e) {
					Log.e("HistMaquinas", e.getMessage(), e);
				}
			}
		
		// The adapter is notified once, after every detail has been added, so the list refreshes
		// with all rows together.
		lvwGrelhaPro._notifyAdapter();		
		
		
	}
	

	
	
}
