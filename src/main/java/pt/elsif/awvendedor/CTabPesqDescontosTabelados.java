/*
 * Shows a selected tabulated discount as a title button with a clear button beside it, and lets
 * the user pick one from the TabDescontosTabelados table through a dialog. Tapping the title opens
 * the dialog either on a first-letter grid (ShowAZ), which leads to a two-letter grid (ShowAAZZ)
 * and then to a list (ShowLista), or straight on the list. The code and description filters, the
 * extra SQL and m_show are shared by all pages, so every query and every back or OK button follows
 * the same state. Choosing a row loads the record into m_Selecionado and passes it to the onClicou
 * listener; clearing or closing passes a freshly constructed record instead. _Init must run before
 * _Clear, setEnabled, _setConteudo or _ShowPesquisa, because it creates both buttons and sets
 * thisInstance.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

 public class CTabPesqDescontosTabelados extends RelativeLayout {

	 private Context m_ctx;

	 /**
	  * Filled in by _Init with the tablet or phone dialog layout, depending on the display size.
	  */
	 int layout_res_base 	= 0;
	 int layout_listview 	= R.id.ctab_lvwtabela;
	 int layout_butBack 	= R.id.ctab_back;
	 int layout_butAZ 		= R.id.ctab_az;
	 int layout_butFiltros	= R.id.ctab_filtros;
	 int layout_butClose 	= R.id.ctab_close;
	 int layout_Pagina		= R.id.ctab_lo_pagina;

	  	String m_initialText 	= "Descontos Tabelados - Clique para selecionar";
	 	String m_Titulo  		= "Seleção de Descontos Tabelados";

	 	/**
	 	 * The base query for the list page; the extra SQL, the filters, the prefix test, the
	 	 * ordering and the limit are appended after "NumRegisto>0 " by ShowLista.
	 	 */
	 	String m_SQL_ShowLista 	= "Select NumRegisto,Codigo,Descricao,Desconto1,Desconto2,Desconto3 from TabDescontosTabelados Where NumRegisto>0 ";
	 	String m_Order_ShowLista= "Order by Descricao";
	 	
	 	/**
	 	 * Each row is the upper-cased first character of a description, for example "M" for
	 	 * "Massa", which the letter grid turns into one button.
	 	 */
	 	String m_SQL_ShowAZ 	= "Select distinct upper(substr(descricao,1,1)) as letra from TabDescontosTabelados Where NumRegisto>0 ";
		/**
		 * The one ? takes a prefix such as "M%", so the rows are the distinct upper-cased
		 * two-character starts of descriptions that begin with that letter.
		 */
		String m_SQL_ShowAAZZ	= "Select distinct upper(substr(descricao,1,2)) as letra from TabDescontosTabelados Where NumRegisto>0 and Upper(descricao) like ?";

		String m_aditionalAndSQL = "";	// " and (codigo like '%a%')" (exemplo)

		String m_filtroCodigo 		= "";
		String m_filtroDescricao 	= "";

		CTabDescontoTabelado  m_Selecionado;
		/**
		 * Records which page the dialog last built, so the filter page's back and OK buttons can
		 * rebuild that same page.
		 */
		String 	m_show = "";		// AZ, AAZZ ou LISTA

	 	
	 	ListViewManager m_listview;
	 	Dialog m_dialog;

	 	/**
	 	 * Height of both buttons before MainMod.Medidas_Densi converts it for the screen density.
	 	 */
	 	int m_height = 50;
	 	
		ImageButton butBack;
		ImageButton butAZ;
		ImageButton butClose;
		ImageButton butFiltros;
		
		boolean m_bigscr = true;
		
		private boolean m_inicialletras = false;
		
		private onClicouListener onClicou = null;
		
		private ProgressDialog m_progress_dialog;
		
		EButton butTitulo;
		EButton butClear;

		LinearLayout m_layout_cabpagina;
		LinearLayout m_layout_pagina;
	 	
		CTabPesqDescontosTabelados thisInstance;

		
		/**
		 * Both constructors only draw the edit-mode placeholder; the real child views are built
		 * later by _Init.
		 */
		public CTabPesqDescontosTabelados(Context p_context, AttributeSet attrs) {
			super(p_context, attrs);
			m_ctx = p_context;
			DesignView();
		}
		public CTabPesqDescontosTabelados(Context p_context) {
			super(p_context);
			m_ctx = p_context;
			DesignView();
		}
		
        public void setOnClicouListener(onClicouListener actionlistener) {
            this.onClicou = actionlistener;
        }		
        public interface onClicouListener {
            void onClicou(CTabDescontoTabelado n);
        }
		
		
		 /**
		  * In the layout editor, _Init is not run, so a button carrying the id and tag stands in
		  * for the control.
		  */
		 private void DesignView() {
			 if (isInEditMode()) {
				Button temp = new Button(m_ctx);
				temp.setText("CTabPesqDescontosTabelados " + getId() + " " + getTag());
				addView(temp, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}
		

		/**
		 * Setting the text goes through _Clear, so the current selection is dropped and the
		 * listener is told the field is empty.
		 */
		public void _setInicialText(String text) {
			m_initialText = text;
			_Clear();
		}

		 /**
		  * Reports the cleared state to the listener as a newly constructed record, not as null.
		  */
		 public void _Clear() {
			m_Selecionado = null;
			butTitulo.setText(m_initialText);
			butClear.setEnabled(false);
			if (thisInstance.onClicou!=null) {
				thisInstance.onClicou.onClicou(new  CTabDescontoTabelado());
			}
		}
		@Override
		public void setEnabled(boolean enabled) {
			if (enabled) {
				if (m_Selecionado != null ) {
					butClear.setEnabled(enabled);
				}
			} else {
				butClear.setEnabled(enabled);
			}
			butTitulo.setEnabled(enabled);
			super.setEnabled(enabled);
		}		 
		
		 /**
		  * With no selection, this tests the Codigo of a newly constructed record.
		  */
		 public boolean _isVazio() {
			CTabDescontoTabelado rec = _getConteudo();
			return rec.Codigo.trim().length() == 0;
		 }

		 public CTabDescontoTabelado _getConteudo() {
			 if (m_Selecionado == null) {
				 return (new CTabDescontoTabelado());
			 } else {
				 return (m_Selecionado);
			 }
		 }

		 /**
		  * A blank code is ignored and leaves the current selection as it was.
		  */
		 public void _setConteudo(String codigo) {
			 if (codigo.trim().length() == 0) {
				 return;
			 }
			 CTabDescontoTabelado rec = new CTabDescontoTabelado();
			 boolean flag = rec.LoadDB(m_ctx, codigo);
			 // When the code is not found, the title shows the message and the clear button is
			 // disabled, but m_Selecionado keeps whatever it held before.
			 if (!flag) {
				 butClear.setEnabled(false);
				 String txt = "O Código (" + codigo + ") não foi encontrado!";
				 butTitulo.setText(txt);
				 return;
			 }
			 ShowSelecionado(rec);
			 m_Selecionado=rec;
			 // The clear button follows the title's enabled state, so a disabled control stays
			 // fully disabled after a programmatic load.
			 butClear.setEnabled(butTitulo.isEnabled());
		 }

		 /**
		  * The text is padded with spaces and appended raw after the base WHERE clause in all
		  * three queries, so it must start with its own "and"; it is not bound as a parameter.
		  */
		 public void _setAdditionalAndSQL(String sql) {
			m_aditionalAndSQL = " " + sql + " ";
		 }

		 /**
		  * Each call builds a new Dialog and progress dialog, which the page tasks then fill and
		  * show.
		  */
		 public void _ShowPesquisa() {

			 m_dialog = new Dialog(m_ctx);
			 WriteTitulo();
			 
			 m_progress_dialog = new ProgressDialog(m_ctx);
			 m_progress_dialog.setMessage("Aguarde por favor!");
			 
			if (m_inicialletras) {
				new ShowAZ().execute();
			} else {
				new ShowLista().execute("");
			}

		 }

		 
		 public void _Init(Context p_context,boolean inicialletras) {
			 
			 // Chooses whether the dialog starts on the letter grid (true) or on the full list
			 // (false).
			 this.m_inicialletras = inicialletras;
			 m_ctx = p_context;
			 thisInstance = this;
			 
		 	 m_bigscr = Funcoes.boolean_IsBigDisplay();
		 	 if (m_bigscr) {
		 		layout_res_base 	= R.layout.ctab_tab; 
		 	 } else {
		 		layout_res_base 	= R.layout.ctab;
		 	 }
		 	 layout_listview  	= R.id.ctab_lvwtabela;
			 layout_butBack 	= R.id.ctab_back;
			 layout_butAZ 		= R.id.ctab_az;
			 layout_butFiltros	= R.id.ctab_filtros;
			 layout_butClose 	= R.id.ctab_close;
			 layout_Pagina		= R.id.ctab_lo_pagina;
			 				 
			 
			 setGravity(Gravity.CENTER_VERTICAL);
			 
			 ViewID id = new ViewID();
			 butTitulo = new EButton(m_ctx);
			 butTitulo.setText(this.m_initialText);
			 // The title text size is 22 on large displays and 14 otherwise.
			 butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
			 if (m_bigscr)
			    butTitulo.setTextSize(22);
			 else
				butTitulo.setTextSize(14);
			 butTitulo.setId(id.getUniqueId());
			 butTitulo.setGravity(Gravity.CENTER_VERTICAL);
			                   
			 LayoutParams LP;
			 LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			 LP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			 addView(butTitulo, LP);

			butClear = new EButton(m_ctx);
			butClear._setAutoResizeImgs(false);
			butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
			butClear.setHeight(MainMod.Medidas_Densi(m_height));
			butClear.setId(id.getUniqueId());
			 
			LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			LP.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			LP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(butClear, LP);
			butClear.setEnabled(false);

			LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The title spans the width left of the clear button, so the two never overlap.
			LP.addRule(RelativeLayout.LEFT_OF, butClear.getId() );
			LP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// Replaces the layout params given when the title was added, now that the clear
			// button's id exists to anchor LEFT_OF.
			butTitulo.setLayoutParams(LP);
							
			// Does the same as _ShowPesquisa, so tapping the title opens a fresh dialog each time.
			butTitulo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 m_dialog = new Dialog(m_ctx);
					 WriteTitulo();
					 m_progress_dialog = new ProgressDialog(m_ctx);
					 m_progress_dialog.setMessage("Aguarde por favor!");
					 if (m_inicialletras) {
						new ShowAZ().execute();
					 } else {
						new ShowLista().execute("");
					 }
				}
			});

			butClear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_Clear();
				}
			});
			

			 
		 }
		 
		 private void WriteTitulo() {
			 String text = m_Titulo;
			 m_dialog.setTitle(text);
		 }
		 
		 /**
		  * The title reads as code, " - ", then description, for example "D10 - Desconto cliente".
		  */
		 private void ShowSelecionado(CTabDescontoTabelado rec) {
			 String insert = " - "; 
			 String text =  rec.Codigo + insert + rec.Descricao;  
			 butTitulo.setText(text);
		 }
		 
		 
		 /**
		  * Rebuilds the dialog's content from the layout resource, so every view reference, column
		  * and listener below must be fetched and set again after each call. The context is cast
		  * to Activity, so this control must be created from an Activity.
		  */
		 private void PrepareDialog() {
			m_dialog.setContentView(layout_res_base);
			
			Activity act = (Activity) m_ctx;
			
			// Centra titulo 
			TextView tv = (TextView) m_dialog.findViewById(android.R.id.title);
			if(tv != null) {
			  tv.setGravity(Gravity.CENTER);
			  tv.setTextSize(25);
			}		
			
			 // The dialog is sized from the activity's decor rectangle: on a 1000x800 area, large
			 // displays get 700 high and 720 wide, and small displays get 950 high and the full
			 // 800 wide.
			 Rect rectgle= new Rect();
			 Window window= act.getWindow();
			 window.getDecorView().getDrawingRect(rectgle);
			 WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();
			 if (m_bigscr) {
				 lp.height = (int) (rectgle.height() * 0.7f);
				 lp.width  = (int) (rectgle.width() * 0.9f);
			 } else {
                 lp.height = (int) ((rectgle.height() * (float) 0.95)); 
                 lp.width  = (int) ((rectgle.width() * (float) 1.0));
			 }
			 m_dialog.getWindow().setAttributes(lp);		 

			 m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);
			 
			 butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
			 // Hidden by default; each page that needs a back button sets its icon, its action and
			 // its visibility again.
			 butBack.setVisibility(View.GONE);

			 m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
			 
			 m_listview._setTextSize(20);
			 m_listview._setRowHeight(50);
			 m_listview._setCabHeight(50);
			 m_listview._setPermanentSelector(false);

			 ListViewColumn col;
			 col = new ListViewColumn("Codigo", "Código", 100, 0, 0,"",0);
			 col.paddingLeft = 10;
			 m_listview._addColumn(col);
			 col = new ListViewColumn("Descricao", "Descrição", 350, 0, 0,"",0);
			 m_listview._addColumn(col);
			 col = new ListViewColumn("Desconto1", "Desc.1", 150, 1, 2,"",2,false,false);
			 m_listview._addColumn(col);
			 col = new ListViewColumn("Desconto2", "Desc.2", 150, 1, 2,"",2,false,false);
			 m_listview._addColumn(col);
			 col = new ListViewColumn("Desconto3", "Desc.3", 150, 1, 2,"",2,false,true);
			 col.paddingRight = 10;
			 m_listview._addColumn(col);

			 m_listview._setDbName(MainMod.DB_EmpresaName);
			 m_listview._setSQLStatement(m_SQL_ShowLista);
			 m_listview._setSorted(true);
			 m_listview._setSortkey("Codigo");
			 // NumRegisto identifies each row, matching the first column of the list query.
			 m_listview._setFieldForRecordID("NumRegisto");

			 butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
			 butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);

			 butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
			 butFiltros.setVisibility(View.VISIBLE);
			 // The funnel icon shows whether a code or description filter is currently set, as
			 // reported by TemFiltros.
			 if (m_bigscr) {
				 if (TemFiltros()) {
					 butFiltros.setImageResource(R.drawable.funnel_preferences_128);
				 } else {
					 butFiltros.setImageResource(R.drawable.funnel_128);
				 }
			 } else {
				 if (TemFiltros()) {
					 butFiltros.setImageResource(R.drawable.funnel_preferences_64);
				 } else {
					 butFiltros.setImageResource(R.drawable.funnel_64);
				 }				 
			 }
			 
			 butFiltros.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new CTabPesqDescontosTabelados.ShowFiltros().execute();
					}
			  });
			 
				
			 // Closing counts as cancelling: the listener gets an empty record, while
			 // m_Selecionado and the title stay unchanged.
			 butClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (thisInstance.onClicou!=null) {
							thisInstance.onClicou.onClicou(new  CTabDescontoTabelado());
						}
						m_dialog.dismiss();
					}
			 });

		 }

		 /**
		  * The filter page does no background work; it builds the whole form in onPreExecute
		  * inside the dialog that is already showing. It does not change m_show, so back and OK go
		  * back to the page that opened it.
		  */
		 private class ShowFiltros extends AsyncTask<Void, Void, Void> {
			 ETextBox txtCodigo;
			 ETextBox txtDescricao;
			 
			 @Override
			 protected void onPreExecute() {
			   m_layout_pagina.removeAllViews();

			   // PrepareDialog resets the content view, which brings back a visible filter button;
			   // it is hidden again below.
			   PrepareDialog();

			   butAZ.setVisibility(View.GONE);
			   butFiltros.setVisibility(View.GONE);
			   
			   int fontsize = 20;
			   if (m_bigscr) {
				  butBack.setImageResource(R.drawable.arrow_left_blue_128);
				  fontsize = 20;
			   } else {
					butBack.setImageResource(R.drawable.arrow_left_blue_64);
					fontsize = 15;
			   }
			   butBack.setVisibility(View.VISIBLE);
				
               butBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only "AZ" and "LISTA" are handled, because the filter button is hidden
						// on the two-letter page, so the filter page cannot be reached from there.
						if (m_show.equals("AZ")) {
							new ShowAZ().execute();
						} else if (m_show.equals("LISTA")) {
							new ShowLista().execute("");
						}
					}
			   });

               // MAIN LINEAR ORIENTATION VERTICAL
               LinearLayout mainLayout = new LinearLayout(m_ctx);
               mainLayout.setOrientation(LinearLayout.VERTICAL);
               mainLayout.setGravity(Gravity.CENTER_VERTICAL);
               LayoutParams LPmainLayout = new LayoutParams(
            		   LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
               mainLayout.setLayoutParams(LPmainLayout);

               // SCROLLVIEW
               ScrollView scrollV = new ScrollView(m_ctx);
               LayoutParams LPscroll = new LayoutParams(
            		   LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
               scrollV.setLayoutParams(LPscroll);

               m_layout_pagina.removeAllViews();
               
               TextView tv = new TextView(m_ctx);
               tv.setText("Código :");
               tv.setTextSize(fontsize);
               mainLayout.addView(tv);

               txtCodigo = new ETextBox(m_ctx);
               // Pre-filled with the current filters, because they are kept in the fields across
               // dialog openings.
               txtCodigo.setText(m_filtroCodigo);
               txtCodigo.setSingleLine(true);
               mainLayout.addView(txtCodigo);

               tv = new TextView(m_ctx);
               tv.setText("Descrição :");
               tv.setTextSize(fontsize);
               mainLayout.addView(tv);

               txtDescricao = new ETextBox(m_ctx);
               txtDescricao.setText(m_filtroDescricao);
               txtDescricao.setSingleLine(true);
               mainLayout.addView(txtDescricao);
               
               tv = new TextView(m_ctx);
               tv.setText(" ");
               tv.setTextSize(fontsize);
               mainLayout.addView(tv);
               
               ImageButton butOK = new ImageButton(m_ctx);
               if (m_bigscr) {
            	   butOK.setImageResource(R.drawable.lupa_128);
               } else {
            	   butOK.setImageResource(R.drawable.lupa_64);
               }
               mainLayout.addView(butOK);

               scrollV.addView(mainLayout);
               m_layout_pagina.addView(scrollV);

               // Stores the raw text here; each query trims it later, and blank text means that
               // filter is not applied.
               butOK.setOnClickListener(new View.OnClickListener() {
			  			public void onClick(View v) {
			  				// faz a ligação dos filtros
			  				m_filtroCodigo 		= txtCodigo.getText().toString();
			  				m_filtroDescricao 	= txtDescricao.getText().toString();
			  				if (m_show.equals("AZ")) {
								new ShowAZ().execute();
							} else if (m_show.equals("LISTA")) {
								new ShowLista().execute("");
							}
						
			  			}
			   });

               
			   super.onPreExecute();
			 }

			 @Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			 }
			
			 @Override
			protected Void doInBackground(Void... params) {
				return null;
			 }

		 }
		 
		 
		 
		 /**
		  * Shows the progress dialog, queries the distinct first letters in the background and
		  * then fills a flow of letter buttons. The dialog is shown only once the buttons exist.
		  */
		 private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
			 
			 @Override
			 protected void onPreExecute() {
		 		m_progress_dialog.show();
		 		
				m_show = "AZ";
				PrepareDialog();
				
				butAZ.setVisibility(View.GONE);
				// Fetched again because PrepareDialog has just replaced the dialog's content.
				butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
				if (m_bigscr) {
					butBack.setImageResource(R.drawable.list_128);
				} else {
					butBack.setImageResource(R.drawable.list_64);
				}
				butBack.setVisibility(View.VISIBLE);
				
				butBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// On this page the back button shows a list icon and opens the full list
						// with no prefix.
						new ShowLista().execute("");
					}
				});
				
				m_layout_pagina.removeAllViews();

		 		super.onPreExecute();
			 }
			 
			 protected ArrayList<String> doInBackground(Void... sUrl) {
				 ArrayList<String> itens = new ArrayList<String>();
				 DB_Empresa dbEmp;
				   dbEmp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				   dbEmp.open();
				   	 	
			     StringBuilder SQL = new StringBuilder();
				 
				 SQL.append(m_SQL_ShowAZ);
				 SQL.append(m_aditionalAndSQL);
				 
				 ArrayList<String> Parameters = new ArrayList<String>();

				 // The filters match anywhere in the field: code "10" becomes "%10%". The
				 // parameters are added in the same order as their ? marks.
				 if (m_filtroCodigo.trim().length()>0) {
					 SQL.append(" and Codigo like ? ");
					 String linha = "%" + m_filtroCodigo.trim() + "%";
					 Parameters.add(linha);
				 } 
				 if (m_filtroDescricao.trim().length()>0) {
					 SQL.append(" and Descricao like ? ");
					 String linha = "%" + m_filtroDescricao.trim() + "%";
					 Parameters.add(linha);
				 } 
					 
				 SQL.append(" Order by Descricao ");

				 Cursor mCursor = dbEmp.Database().rawQuery(SQL.toString(), Funcoes.stringarray_ArrayList2Array(Parameters));

			     // Always closes the database, even when the cursor is null.
			     if (mCursor != null) {
			    	while  (mCursor.moveToNext()) {
				  	   String aString = mCursor.getString(mCursor.getColumnIndex("letra"));
				  	   itens.add(aString);
			     	}
			     mCursor.close();
			     }
			     dbEmp.close();
					 
				return itens;
			 }
			 
			 protected void onPostExecute(ArrayList<String> itens) {
				 
				 EFlowLayout Tabela = new EFlowLayout(m_ctx);
				 VerticalScrollView scrlView = new VerticalScrollView(m_ctx);					
				 scrlView.addView(Tabela);
				 m_layout_pagina.addView(scrlView);
				 
				 Button  q;
				 for (String item : itens) {
					q = new Button(m_ctx);
					if (m_bigscr) {
						q.setHeight(MainMod.BAZ_HeightBig);
						q.setWidth(MainMod.BAZ_WidthBig);
						q.setText(item);
						q.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
					} else {
						q.setHeight(MainMod.BAZ_Height);
						q.setWidth(MainMod.BAZ_Width);
						q.setText(item);
					}
					q.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Button b = (Button) v;
							String letra = b.getText().toString();
							// Each letter button passes its own text, for example "M", to the
							// two-letter page.
							new ShowAAZZ().execute(letra);
						}
					});					
					Tabela.addView(q);
				 }
								 
				// The dialog is shown here rather than in onPreExecute, so it first appears with
				// its content already in place.
				m_dialog.show();
				
				m_progress_dialog.dismiss();
				 
				super.onPostExecute(itens);
			 }
		 }
		 
		 
		 
		 /**
		  * Reuses the content PrepareDialog built for the letter page and only swaps out the page
		  * area, so the dialog is not set up again or re-shown.
		  */
		 private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {

			 @Override
			 protected void onPreExecute() {
		 		m_progress_dialog.show();
				m_show = "AAZZ";
				butAZ.setVisibility(View.GONE);
				butFiltros.setVisibility(View.GONE);
				if (m_bigscr) {
					butBack.setImageResource(R.drawable.arrow_left_blue_128);
				} else {
					butBack.setImageResource(R.drawable.arrow_left_blue_64);
				}
				butBack.setVisibility(View.VISIBLE);
				butBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new ShowAZ().execute();
					}
				});
				
				m_layout_pagina.removeAllViews();

		 		super.onPreExecute();

			 }
			 
			 protected ArrayList<String> doInBackground(String... args) {
				 DB_Empresa dbEmp;
				 ArrayList<String> itens = new ArrayList<String>();
				 String letra = args[0];
				 // The chosen letter is put first in the results, so the grid offers, for example,
				 // "M" next to "MA" and "ME", and the single letter lists every description
				 // starting with it.
				 itens.add(letra);
				   dbEmp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				   dbEmp.open();

				 StringBuilder SQL = new StringBuilder();
				 
				 SQL.append(m_SQL_ShowAAZZ);
				 SQL.append(m_aditionalAndSQL);
				 
				 ArrayList<String> Parameters = new ArrayList<String>();

				 // The letter is already upper case, coming from upper() in the letter query, so
				 // "M%" matches against upper(descricao); this ? comes first, matching its place
				 // in the base query.
				 letra = letra + "%";
				 Parameters.add(letra);

				 
				 if (m_filtroCodigo.trim().length()>0) {
					 SQL.append(" and Codigo like ? ");
					 String linha = "%" + m_filtroCodigo.trim() + "%";
					 Parameters.add(linha);
				 } 
				 if (m_filtroDescricao.trim().length()>0) {
					 SQL.append(" and Descricao like ? ");
					 String linha = "%" + m_filtroDescricao.trim() + "%";
					 Parameters.add(linha);
				 } 
				 
				 SQL.append(" Order by Descricao ");
				 
				 Cursor mCursor = dbEmp.Database().rawQuery(SQL.toString(), Funcoes.stringarray_ArrayList2Array(Parameters));
				     
				     if (mCursor != null) {
				    	while  (mCursor.moveToNext()) {
					  	   String itemText = mCursor.getString(mCursor.getColumnIndex("letra"));
					  	   itens.add(itemText);
				     	}
				     mCursor.close();
				     }
				     dbEmp.close();
				 
				return itens;
			 }
			 
			 protected void onPostExecute(ArrayList<String> itens) {
				 
				 EFlowLayout Tabela = new EFlowLayout(m_ctx);
				 VerticalScrollView scrlView = new VerticalScrollView(m_ctx);					
				 scrlView.addView(Tabela);
				 m_layout_pagina.addView(scrlView);
				 Button  q;
				 for (String item : itens) {
					q = new Button(m_ctx);
					if (m_bigscr) {
						q.setHeight(MainMod.BAZ_HeightBig);
						q.setWidth(MainMod.BAZ_WidthBig);
						q.setText(item);
						q.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
					} else {
						q.setHeight(MainMod.BAZ_Height);
						q.setWidth(MainMod.BAZ_Width);
						q.setText(item);
					}
					q.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Button b = (Button) v;
							String letra = b.getText().toString();
							// The chosen one- or two-character prefix becomes the argument of the
							// list page.
							new ShowLista().execute(letra);
						}
					});					
					Tabela.addView(q);
					
				 }
				m_progress_dialog.dismiss();
				 
				super.onPostExecute(itens);
			 }
		 }
		 
				 
				 
		 /**
		  * Lets the list view run the query itself: doInBackground only builds the SQL text and
		  * its parameters, and onPostExecute hands them to the list view and loads it.
		  */
		 private class ShowLista extends AsyncTask<String, String, String> {
			 protected void onPreExecute() {
				m_show = "LISTA";
				PrepareDialog();
				 
				m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
					// no método onListClick vai ligar ao oss métodos da classe 
					// que estiver a usar esta classe de forma a enviar a linha seleccionada
					// para lá
					@Override
					public void onListClick(int position, long id) {
						// faz a ligação da celula a um objecto que depois passa para cliente 
						// ou devolve ao método chamante etc...
						String codigo = m_listview._getStringColumnValue(position, "Codigo");
						CTabDescontoTabelado q = new CTabDescontoTabelado();
						q.LoadDB(m_ctx, codigo);
						m_Selecionado = q;

						ShowSelecionado(m_Selecionado);
						butClear.setEnabled(true);

						if (thisInstance.onClicou!=null) {
							thisInstance.onClicou.onClicou(m_Selecionado);
						}
						m_dialog.dismiss();
					
					}
				});
				 
				 
				// The A-Z button opens the letter grid even when the dialog was started on the
				// list.
				butAZ.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new ShowAZ().execute();
					}
				});
				 
				 
				super.onPreExecute();
			 }
			 
		 	protected String doInBackground(String... letra) {
		 		// Called with no argument, reading letra[0] throws, so a one-element array holding
		 		// "" takes its place and no prefix test is added.
		 		try {
		 			letra[0] = letra[0];
		 		} catch (Exception e) {
		 			letra = new String[1];
		 			letra[0] = "";
		 		}
		 		
		 	     ArrayList<String> Parameters = new ArrayList<String>();
				
			     StringBuilder SQL = new StringBuilder();
				 
				 SQL.append(m_SQL_ShowLista);
				 SQL.append(m_aditionalAndSQL);

				 if (m_filtroCodigo.trim().length()>0) {
					 SQL.append(" and Codigo like ? ");
					 String linha = "%" + m_filtroCodigo.trim() + "%";
					 Parameters.add(linha);
				 } 
				 if (m_filtroDescricao.trim().length()>0) {
					 SQL.append(" and Descricao like ? ");
					 String linha = "%" + m_filtroDescricao.trim() + "%";
					 Parameters.add(linha);
				 } 
		 		
		 		if (letra[0].trim().length()>0) {
		 			// The substring length follows the prefix: "MA" gives
		 			// upper(substr(descricao,1,2))=?, so only descriptions starting with "ma" in
		 			// any case match.
		 			SQL.append(" and upper(substr(descricao,1," + letra[0].length() + "))=?");
				 	Parameters.add(letra[0]);
		 		}

		 		SQL.append(" ");
		 		SQL.append(m_Order_ShowLista);
		 		// Caps the rows shown at MainMod.config_MaxRegGrelhas.
		 		SQL. append(" Limit " + MainMod.config_MaxRegGrelhas);
		 		
		 	    // Passes null when nothing is bound, so an earlier run's parameters are not reused
		 	    // with a query that has no ? marks.
		 	    if (Parameters.size() > 0) {
					 m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(Parameters));
				} else {
					m_listview._setSQLWherePars(null);
				}

		 		
			    return SQL.toString();
		 	}
		 	
		 	protected void onPostExecute(String SQL) {
				 m_listview._setSQLStatement(SQL);
				 m_listview._Load();

				 // The dialog is shown, and its title written again, when the list view reports
				 // that the load has finished.
				 m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {					
					public void onLoadFinished(int NumberRows) {
						m_dialog.show();
						WriteTitulo();
					}
				 });
			
		 		
		 		
				 super.onPostExecute(SQL);
		 	}
			 
		 }
		 
		 /**
		  * True when either filter has text other than spaces; used only to choose the funnel
		  * icon.
		  */
		 private boolean TemFiltros() {
			 boolean Res = (m_filtroCodigo.trim().length() + m_filtroDescricao.trim().length() > 0);
			 return Res;
		 }
	
 }
