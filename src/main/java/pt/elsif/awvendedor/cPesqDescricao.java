/*
 * An image button that opens a product search dialog when tapped. The user types part of a
 * description, the matching products from the company database are listed, and tapping a row hands
 * its code to the registered onClicou listener and closes the dialog. Init runs from every
 * constructor to pick the icon size and install the click handler that builds the dialog. Each tap
 * builds a fresh dialog and stores its text field and list in fields, so that Pesquisa, run from
 * the search button or the keyboard action, can read the text and reload the list.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class cPesqDescricao extends ImageButton {

	/**
	 * Callback that receives the Codigo value of the product the user picked.
	 */
	public interface onClicouListener {
		public void onClicou(String valor);
	}

	//--- Objecto de disparo de evento
    private onClicouListener onClicou = null;

	/**
	 * Recreated on every tap of the button; m_txtPesq and m_listview point into the most recent
	 * dialog and stay null until the first tap, so Pesquisa must not run before it.
	 */
	Dialog m_dlg;
    EditText m_txtPesq;
    ListViewManager m_listview;

    //--- Tamanho do ecran
    boolean m_bigscr = false;

    //--- Referência para o próprio objecto
    cPesqDescricao thisinstance = this;

    Context m_ctx;

    public cPesqDescricao(Context context) {
        super(context);
        m_ctx = context;
        Init();
    }

    public cPesqDescricao(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        m_ctx = context;
        Init();
    }

    public cPesqDescricao(Context context,
                             AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        m_ctx = context;
        Init();
    }

    //--- Evento onClicou
    public void setOnClicouListener(onClicouListener listener) {
        onClicou = listener;
    }

    /**
     * Inicialização do objecto
     */
    private void Init() {

        //--- Determina se é ecran grande
        m_bigscr = Funcoes.boolean_IsBigDisplay();

        //--- Coloca icon
        try {
            // The icon size follows the display size; a failure to load the drawable is only
            // printed, so the view is still built.
            if (m_bigscr)
                setImageResource(R.drawable.lupa_48);
            else
                setImageResource(R.drawable.lupa_32);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        //--- Definir evento OnClick para chamar o dialog e fazer a pesquisa
        thisinstance.setOnClickListener(new OnClickListener() {
			
            public void onClick(View v) {
            	
            	m_dlg = new Dialog(m_ctx);
				m_dlg.setContentView(R.layout.cpesqdescricao);

                // The title view may be absent for the dialog's theme, hence the null check.
                TextView title = (TextView) m_dlg.findViewById(android.R.id.title);
                if (title != null) {
                    title.setGravity(Gravity.CENTER);
                    title.setText("Pesquisa de Produtos por Descrição");
                }

                //--- Calcula tamanho para o display
                Activity actv = (Activity) m_ctx;
                // Sizes the dialog from the host Activity's decor view, so m_ctx must be an
                // Activity or the cast fails; an 800x1000 decor view gives 720x700 on a big screen
                // and 800x950 otherwise.
                Rect rectgle= new Rect();
                Window window= actv.getWindow();
                window.getDecorView().getDrawingRect(rectgle);
                WindowManager.LayoutParams params = m_dlg.getWindow().getAttributes();
                if (m_bigscr) {
                    params.height = (int)(rectgle.height() * 0.7f);
                    params.width = (int)(rectgle.width() * 0.90f);
                } else {
                    params.height = (int)(rectgle.height() * 0.95f);
                    params.width = (int)(rectgle.width() * 1.0f);
                }
                m_dlg.getWindow().setAttributes(params);

                ImageButton butFechar = (ImageButton) m_dlg.findViewById(R.id.cpesqdescricao_butFechar);
                ImageButton butPesq = (ImageButton) m_dlg.findViewById(R.id.cpesqdescricao_butPesquisar);
                m_txtPesq = (EditText) m_dlg.findViewById(R.id.cpesqdescricao_txtPesq);
                m_listview = (ListViewManager) m_dlg.findViewById(R.id.cpesqdescricao_lvwtabela);

                m_listview._setTextSize(18);
                m_listview._setRowHeight(50);
                m_listview._setCabHeight(50);
                m_listview._setPermanentSelector(false);
                // Codigo is read back on row click and NumRegisto serves as the record id, so both
                // must stay in the select list that Pesquisa sets.
                ListViewColumn lc = new ListViewColumn("Codigo","Código",180,0,0,"",0);
                lc.paddingLeft = 10;
                m_listview._addColumn(lc);
                m_listview._addColumn(new ListViewColumn("Descricao","Descrição",700,0,0,"",0));
                m_listview._setDbName(MainMod.DB_EmpresaName);
                m_listview._setSorted(false);
                m_listview._setSortkey("Descricao");
                m_listview._setFieldForRecordID("NumRegisto");
                m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                    public void onLoadFinished(int recordcount) {
                    }
                });
                m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
                    @Override
                    public void onListClick(int recno, long id) {
                        // Passes the code of the tapped row to the listener, if one is set, and
                        // closes the dialog in either case.
                        String c = m_listview._getStringColumnValue(recno, "Codigo");
                        if (thisinstance.onClicou != null)
                            thisinstance.onClicou.onClicou(c);
                        m_dlg.dismiss();
                    }
                });

                butPesq.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Pesquisa();
					}
				});
                m_txtPesq.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        Pesquisa();
                        // Returning false leaves the action unconsumed, so the keyboard's default
                        // handling for it still runs after the search.
                        return false;
					}
				});
                butFechar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
						m_dlg.dismiss();
					}
				});
                m_dlg.show();
			}
		});
    }
    
    /**
     * Runs a prefix search on product descriptions. The typed text gets a trailing % unless it
     * already ends with one, and is bound as the single LIKE parameter. A leading % is not counted
     * toward the three-character minimum, while a trailing one is: "%ab" counts 2 and is refused
     * with an alert, "ab%" counts 3 and passes, and "abc" becomes "abc%".
     */
    private void Pesquisa() {
    	String s;
    	int i;
    	ArrayList<String> xwhere = new ArrayList<String>();
    	
    	s = m_txtPesq.getText().toString();
    	i = s.length();
    	if (s.startsWith("%")) i--;
    	if (i < 3) {
    		/* Tem de pelo menos 3 caracteres para
    		 * fazer a pesquisa 
    		 */
    		Alert alert = new Alert(m_ctx);
    		alert.ShowInfoAlert("Atenção", "Tem que introduzir pelo menos 3 caracteres para pesquisar!", "Ok");
    		return;
    	}
    	if (!s.endsWith("%"))
    		xwhere.add(s + "%");
    	else
    		xwhere.add(s);
    	m_listview._setSQLStatement("Select NumRegisto,Codigo,Descricao From Produtos Where Descricao like ? Order by Descricao");
		// The list is converted to the array form the list view takes before _Load runs the query
		// with it.
		m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(xwhere));
		m_listview._Load();
    }
}
