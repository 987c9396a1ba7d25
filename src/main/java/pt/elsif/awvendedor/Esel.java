/*
 * A LinearLayout that shows one Button holding the selected entry of a key/value list, and that
 * opens a Dialog with a ListView of all entries when the button is clicked. Callers load the
 * entries as one delimited string through _setLista, which setLista0 splits into Record objects
 * kept in m_recs; the first entry becomes m_selected. Picking a row in the dialog replaces
 * m_selected, rewrites the button text through ShowSelected and notifies the onClicouListener. The
 * button exists only after Init, so methods that touch m_but must not be called while the layout
 * editor renders the view.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class Esel extends LinearLayout{

	/**
	 * Context passed to the constructor; it is used to build the button, the dialog, its list and
	 * the row views.
	 */
	Context m_ctx;
	
	/**
	 * Self reference set by both constructors; the listener checks read onClicou through it.
	 */
	Esel thisInstance;
	
	/**
	 * Campos de afinação
	 */

	private String m_sepreg="";
	/**
	 * Separators used by setLista0; when blank they are replaced by the MainMod defaults on the
	 * next parse.
	 */
	private String m_sepfield="";
	
	/**
	 * Title given to the dialog each time PrepareDialog builds it.
	 */
	private String m_title="";
	
	/**
	 * Fraction of the display width given to the dialog when it is shown; 0.7 on a 1080-pixel-wide
	 * display gives 756 pixels.
	 */
	private float m_dialogwidth=0.7f;
	
	//Mostrar a chave junto ao texto
	boolean m_show_key=false;
	
	/**
	 * Objectos
	 */
	private Button m_but;
	/**
	 * Receives the chosen Record after a row is picked and on _RaiseSelClick; while null, nobody
	 * is notified.
	 */
	private onClicouListener onClicou=null;
	
    public interface onClicouListener{
    	void onClicou(Record rec);
    }
    
	public void setOnClicouListener(onClicouListener Listener){
		this.onClicou=Listener;
	}
	
	/**
	 * Dados
	 */
	ArrayList<Record> m_recs=new ArrayList<Record>();
	
	/**
	 * Entry shown on the button and returned by _getChave and _getTexto; it stays null until a
	 * list is loaded or a row is picked.
	 */
	Record m_selected;
	
	/*
	 *  Variaveis
	 */
	
	TabelaAdapter m_adapter;
	
    /**
     * One parsed entry: the key is the first field of a record and the value the second, both
     * empty strings by default.
     */
    class Record{
    	public String key="";
    	public String value="";
    }
	
	/**
	 * Both constructors run DesignView and then Init; in the layout editor only the placeholder
	 * button is added and m_but stays null.
	 */
	public Esel(Context context) {
		super(context);
		m_ctx=context;
		thisInstance=this;
		DesignView();
		Init();
	}
	
	public Esel(Context context, AttributeSet attrs){
		super(context,attrs);
		m_ctx=context;
		thisInstance=this;
		DesignView();
		Init();
	}
	
	private void DesignView(){
		
		// Layout-editor preview only: a placeholder button labelled with the view id and tag
		// stands in for the real control.
		if(this.isInEditMode()){
			
			Button btnmsg=new Button(this.m_ctx);
			btnmsg.setText("Esel "+this.getId()+" "+this.getTag());
			this.addView(btnmsg,new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
	} 
	
	/**
	 * Clears the entries and the button text, but m_selected is left as it was, so _getChave and
	 * _getTexto keep returning the last selection.
	 */
	public void _clear(){
		m_recs.clear();
		m_but.setText("");
	}
	
	/**
	 * Fires the listener with the current selection, which is null if no list was loaded and no
	 * row was picked.
	 */
	public void _RaiseSelClick(){
		if(this.thisInstance.onClicou!=null){
			onClicou.onClicou(this.m_selected);
		}
	}
	
	public void _setDialogWidthPerc(float val){
		m_dialogwidth=val;
	}
	
	/**
	 * showkey decides whether the button and the dialog rows both prefix the value with the key in
	 * brackets.
	 */
	public void _setTitle(String Title,boolean showkey){
		this.m_show_key=showkey;
		this.m_title=Title;
	}
	
    public void _setSeparadores(String sepField, String sepReg){
    	m_sepfield=sepField;
    	m_sepreg=sepReg;
    }
    
    /**
     * The separators are passed to String.split, so they are regular expressions: a separator such
     * as "|" or "." must be escaped to be taken literally.
     */
    private void setLista0(String Lista){
    	if(m_sepfield.trim().length()==0){m_sepfield=MainMod.Esel_SepField;}
    	if(m_sepreg.trim().length()==0){m_sepreg=MainMod.Esel_SepReg;}
    	
    	// A blank list returns before anything is cleared, so the previous entries and selection
    	// remain.
    	if (Lista.trim().length()==0){
    		return;
    	}
    	
    	String[] regs;
    	 
    		regs=Lista.split(m_sepreg);
    		
    	
    	if(m_recs!=null){
    		m_recs.clear();
    	}else{
    		m_recs=new ArrayList<Esel.Record>();
    	}
    	
    	//Parse Registos
    	for(int i=0;i<regs.length;i++){
    		
    		// Fields past the second are ignored, and a record with no field separator gets an
    		// empty value. With record separator ";" and field separator "=", the string
    		// "1=Lisboa;2=Porto;3" gives (1, Lisboa), (2, Porto) and (3, "").
    		String[] flds=regs[i].split(m_sepfield);
    		
    		Esel.Record rec=new Esel.Record();
    		
    		//flds[0]=Chave
    		try {
    			// A record made only of field separators splits into an empty array; the exception
    			// is printed and the key stays empty.
    			rec.key=flds[0];
    		}catch (Exception e) {
    			e.printStackTrace();
    		}

    		//flds[1]=value
    		if (flds.length>1){
    			try {
        			rec.value=flds[1];
        		}catch (Exception e) {
        			e.printStackTrace();        		}
    		}else
    			{rec.value="";}

    		m_recs.add(rec);
    	}
    	
    	// The first parsed record becomes the selection; _setChave then finds it by key and writes
    	// its text to the button.
    	m_selected=m_recs.get(0);
    	
    	_setChave(m_selected.key);
    	
    }
	
    public void _setTextSize(float SIZE){
    	m_but.setTextSize(SIZE);
    }
    
	/**
	 * Swaps the button's right-hand icon: the enabled state uses the resource directly, and the
	 * disabled state uses a drawable built from it through the Funcoes bitmap helpers. It then
	 * enables or disables both the button and this layout.
	 */
	@Override
	public void setEnabled(boolean enabled){
		
		if(enabled){
			//On
			m_but.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigate_close_32, 0);
		}else{
			//Off
			Bitmap obmp=Funcoes.bitmap_toGrayscale(Funcoes.bitmap_drawableToBitmap(m_ctx,R.drawable.navigate_close_32));
			Drawable bd2Draw=Funcoes.drawable_bitmap2Drawable(m_ctx,obmp);
			m_but.setCompoundDrawablesWithIntrinsicBounds(null,null,bd2Draw,null);
		}
		
		m_but.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	public void _setLista(String Lista){
		setLista0(Lista);
	}
	
	/**
	 * The separators are set first, so this parse and later ones use them.
	 */
	public void _setLista(String Lista,String sepField, String sepReg){
		_setSeparadores(sepField, sepReg);
		setLista0(Lista);
	}
	
	public String _getChave(){
		if(m_selected!=null)
			return m_selected.key;
		else
			return "";
	}
	
	public String _getTexto(){
		if(m_selected!=null)
			return m_selected.value;
		else
			return "";
	}
	
	/**
	 * Selects the first entry whose key equals chave. If none matches, m_selected and the button
	 * text stay unchanged, and ShowSelected is skipped while nothing has ever been selected.
	 */
	public void _setChave(String chave){
		//Localizar texto descritivo
		for(Iterator<Record> iter=m_recs.iterator(); iter.hasNext();) {
			Record crec=iter.next();
			if(crec.key.equals(chave)){
				this.m_selected=crec;
				break;
			}
		}	
		if(m_selected!=null)
			ShowSelected(m_selected);
	}
	
	boolean m_bigscr=false;
	
	/**
	 * Builds the real button: full size, with the right-hand icon, text size 25 on a big display
	 * and 15 otherwise, and the click handler that opens the list dialog.
	 */
	private void Init(){
		if(super.isInEditMode()){
			return;
		}
		
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		
		ViewID viewId=new ViewID();
		
		m_but=new Button(m_ctx);
		m_but.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigate_close_32, 0);
		
		m_but.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    	m_but.setId(viewId.getUniqueId());
    	if(m_bigscr){
    		m_but.setTextSize((float)25);
    	}else{
    		m_but.setTextSize((float)15);
    	}
    	
    	m_but.setGravity(Gravity.CENTER_VERTICAL);
    	
    	this.addView(m_but);
    	
    	m_but.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				
				m_but.setFocusable(true);
				m_but.requestFocusFromTouch();
				
				// A new dialog, list and adapter are built on every click, so changes to the
				// title, width or entries made since the last click are picked up.
				PrepareDialog();
				m_adapter= new TabelaAdapter(m_ctx, m_recs);
				m_listview.setAdapter(m_adapter);
				// Scrolls the list to the row of the current key; when keys repeat, the first
				// matching row is used.
				if (_getChave().trim().length()!=0){
					for(int i=0;i<m_recs.size();i++){
						Esel.Record rec=m_recs.get(i);
						if(rec.key.equals(_getChave())){
							m_listview.setSelection(i);
							break;
						}
					}
				}
				m_dialog.show();
			}
				
			
		});
    	
	}
	
	/**
	 * The button text is "[key] value" when m_show_key is set and the value alone otherwise; for
	 * example, key 2 with value Porto gives "[2] Porto".
	 */
	private void ShowSelected(Record rec){
		
		String txt;
		
		if (m_show_key){
    		txt="["+rec.key+"] "+rec.value;
    	}else{
    		txt=rec.value;
    	}
		
		m_but.setText(txt);
	}
	
	Dialog m_dialog;
	ListView m_listview;
	
	LinearLayout m_layout_pagina;
	
    ImageButton butClose;
    ImageButton butBack;
    ImageButton butFiltros;
    ImageButton butAZ;
    
    /**
     * Row layout inflated by TabelaAdapter; PrepareDialog sets it to R.layout.gridbase before the
     * adapter is built.
     */
    int layout_res_base_row=0;
    
    private void PrepareDialog(){
		
		m_dialog=new Dialog(m_ctx);

		m_listview=new ListView(m_ctx);
		
		m_dialog.setTitle(m_title);
		m_dialog.addContentView(m_listview, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		 
		// When a title TextView is found it is centred and enlarged; otherwise the title keeps its
		// default style.
		TextView dialogTitle = (TextView) m_dialog.findViewById(android.R.id.title);
		if (dialogTitle != null) {
		    dialogTitle.setGravity(Gravity.CENTER);
			dialogTitle.setTextSize(25);
		} 
		
		layout_res_base_row=R.layout.gridbase;
		
		m_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            	// The size is applied when the dialog is shown: height 90% of the display and
            	// width m_dialogwidth of it. On a 1080 by 1920 display with 0.7, this gives 756
            	// pixels wide by 1728 high.
            	Display display = ((WindowManager) m_ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Rect rect = new Rect(0, 0, display.getWidth(), display.getHeight());
                WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
                params.height = (int) (rect.height() * 0.9f);
                params.width = (int) (rect.width() * m_dialogwidth);
                m_dialog.getWindow().setAttributes(params);
            }
		});
		
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				//Seleccionado
				m_selected=m_recs.get(position);
				
				// The dialog is dismissed and the button updated before the listener runs, so the
				// listener sees the new selection in both m_selected and the button text.
				m_dialog.dismiss();
				
				ShowSelected(m_selected);
				
				if(thisInstance.onClicou!=null){
					onClicou.onClicou(m_selected);
				}
				
			}
		});
		
    }
    
    
	/**
	 * Classe Adapter para Listview
	 */
    public class TabelaAdapter extends BaseAdapter{

		/**
		 * Holds the same list object as m_recs, not a copy; item ids are the positions.
		 */
		private ArrayList<Record> elements;
		private Context context;
		
		public TabelaAdapter(Context context, ArrayList<Record> totalelements) {
			this.elements=totalelements;
			this.context=context;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}
    	
		public void Remove(int position){
    		notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Record current=elements.get(position);
			
			// Rows are inflated from layout_res_base_row only when there is no view to recycle.
			// The root of that layout must be a LinearLayout, because the text view is added to
			// it.
			if (convertView==null){
				LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(layout_res_base_row, null);
			}
			
			ViewID viewId=new ViewID();
			
			TextView txtline;
			
			// A TextView with this id is added only if the row lacks one; otherwise the existing
			// one is reused.
			int id=viewId.getUniqueId();
			if(convertView.findViewById(id)==null){
				txtline=new TextView(m_ctx);
				txtline.setId(id);
				txtline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				LinearLayout layout=(LinearLayout) convertView;
				layout.addView(txtline,new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT)); 
			}
			
			// Each call resets the layout parameters to full size with a 20-pixel left margin and
			// centres the text vertically.
			android.widget.LinearLayout.LayoutParams lparam=new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			lparam.setMargins(20, 0,0,0);
			
			txtline=(TextView) convertView.findViewById(id);
			txtline.setLayoutParams(lparam);
			
			txtline.setGravity(Gravity.CENTER_VERTICAL);
			
			String line="";
			
			if (m_show_key){
	    		line="["+current.key+"] "+current.value;
	    	}else{
	    		line=current.value;
	    	}
			
			txtline.setText(line);
			
			return convertView;
		}
			
	}

}
