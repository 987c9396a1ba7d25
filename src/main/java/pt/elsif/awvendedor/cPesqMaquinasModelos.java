/*
 * An image button that opens a dialog for picking a machine model from the works database. The
 * dialog reuses the product search layout, lists the distinct trimmed model names matching the
 * typed prefix, and passes the tapped model to the onClicou listener before closing. Each
 * constructor calls Init, which sets the icon and a click handler that builds a new dialog on
 * every tap and keeps its text field and list for Pesquisa. The dialog searches as soon as it is
 * shown, and again from the search button or the keyboard action.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class cPesqMaquinasModelos extends ImageButton {

	/**
	 * Callback that receives the model text of the chosen row.
	 */
	public interface onClicouListener {
		public void onClicou(String valor);
	}

	//--- Objecto de disparo de evento
	private onClicouListener onClicou = null;

	Dialog m_dlg;
	EditText m_txtPesq;
	ListViewManager m_listview;

	//--- Tamanho do ecran
	boolean m_bigscr = false;

	//--- Referência para o próprio objecto
	cPesqMaquinasModelos thisinstance = this;

	Context m_ctx;

	public cPesqMaquinasModelos(Context context) {
		super(context);
		m_ctx = context;
		Init();
	}

	public cPesqMaquinasModelos(Context context,
								AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		Init();
	}

	public cPesqMaquinasModelos(Context context,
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

				TextView title = (TextView) m_dlg.findViewById(android.R.id.title);
				if (title != null) {
					title.setGravity(Gravity.CENTER);
					title.setText("Pesquisa de Modelos de Máquinas");
				}

				//--- Calcula tamanho para o display
				Activity actv = (Activity) m_ctx;
				// The cast requires m_ctx to be an Activity; for an 800x1000 decor view the dialog
				// is 720x700 on a big screen and 800x950 otherwise.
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
				final ImageButton butPesq = (ImageButton) m_dlg.findViewById(R.id.cpesqdescricao_butPesquisar);
				//--- Ao abrir o dialog faz logo a pesquisa
				m_dlg.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface arg0) {
						butPesq.performClick();
					}
				});
				m_txtPesq = (EditText) m_dlg.findViewById(R.id.cpesqdescricao_txtPesq);
				m_listview = (ListViewManager) m_dlg.findViewById(R.id.cpesqdescricao_lvwtabela);

				m_listview._setTextSize(18);
				m_listview._setRowHeight(50);
				m_listview._setCabHeight(50);
				m_listview._setPermanentSelector(false);
				m_listview._addColumn(new ListViewColumn("Modelo","Modelo",700,0,0,"",0));
				m_listview._setDbName(MainMod.DB_ObrasName);
				m_listview._setSorted(false);
				m_listview._setSortkey("Modelo");
				// The model name doubles as the record id, and the Distinct query keeps it unique
				// per row.
				m_listview._setFieldForRecordID("Modelo");
				m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
					public void onLoadFinished(int recordcount) {
					}
				});
				m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
					@Override
					public void onListClick(int recno, long id) {
						// Hands the model of the tapped row to the listener, if one is set, then
						// closes the dialog.
						String c = m_listview._getStringColumnValue(recno, "Modelo");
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

	private void Pesquisa() {
		String s;
		int i;
		ArrayList<String> xwhere = new ArrayList<String>();

		s = m_txtPesq.getText().toString();
		i = s.length();
		if (s.startsWith("%")) i--;
		if (!s.endsWith("%"))
			xwhere.add(s + "%");
		else
			xwhere.add(s);
		// Trim is aliased back to Modelo so that the result column matches the name used by the
		// list column and the row click.
		m_listview._setSQLStatement("Select Distinct Trim(Modelo) as Modelo From TabMaquinas Where Modelo like ? Order by Modelo");
		m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(xwhere));
		m_listview._Load();
	}
}
