package pt.elsif.awvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Editable text with a button that lists the records (ComboRecord) in a dialog. Picking one puts
 * its value in the text and notifies the listener; the text can also be typed freely.
 */
public class ECombo extends LinearLayout{

	Context m_ctx;

	ECombo thisInstance;

	private String m_title="";

	//Mostrar a chave junto ao texto na lista
	boolean m_show_key=false;

	private EditText m_txt;
	private Button m_but;
	private onClicouListener onClicou=null;

	public interface onClicouListener{
		void onClicou(ComboRecord rec);
	}

	public void setOnClicouListener(onClicouListener Listener){
		this.onClicou=Listener;
	}

	/**
	 * _addItem may run on a background thread while the dialog reads the list, hence the
	 * copy-on-write list.
	 */
	List<ComboRecord> m_recs=new CopyOnWriteArrayList<ComboRecord>();

	ComboRecord m_selected;

	public ECombo(Context context) {
		super(context);
		m_ctx=context;
		thisInstance=this;
		Init();
	}

	public ECombo(Context context, AttributeSet attrs){
		super(context,attrs);
		m_ctx=context;
		thisInstance=this;
		Init();
	}

	private void Init(){
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		m_txt=new EditText(m_ctx);
		m_txt.setSingleLine(true);
		this.addView(m_txt, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		m_but=new Button(m_ctx);
		m_but.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigate_close_32, 0);
		this.addView(m_but, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		if(this.isInEditMode()){
			return;
		}

		if(Funcoes.boolean_IsBigDisplay()){
			m_txt.setTextSize((float)25);
		}else{
			m_txt.setTextSize((float)15);
		}

		m_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_but.setFocusable(true);
				m_but.requestFocusFromTouch();
				AbreLista();
			}
		});
	}

	/**
	 * The dialog lists a snapshot of the records; with m_show_key each line is "[key] value".
	 */
	private void AbreLista(){
		final ComboRecord[] recs=m_recs.toArray(new ComboRecord[0]);
		String[] linhas=new String[recs.length];
		for(int i=0;i<recs.length;i++){
			linhas[i]=m_show_key ? "["+recs[i].key+"] "+recs[i].value : recs[i].value;
		}
		new AlertDialog.Builder(m_ctx)
			.setTitle(m_title)
			.setItems(linhas, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowSelected(recs[which]);
					if(thisInstance.onClicou!=null){
						onClicou.onClicou(m_selected);
					}
				}
			})
			.setNegativeButton("Cancelar", null)
			.show();
	}

	private void ShowSelected(ComboRecord rec){
		m_selected=rec;
		m_txt.setText(rec.value);
		m_txt.setSelection(m_txt.getText().length());
	}

	public void _setTitle(String Title,boolean showkey){
		this.m_show_key=showkey;
		this.m_title=Title;
	}

	/**
	 * Replaces the records; nothing is selected afterwards and the text stays as it is.
	 */
	public void _setData(ArrayList<ComboRecord> recs){
		m_recs=new CopyOnWriteArrayList<ComboRecord>(recs);
		m_selected=null;
	}

	/**
	 * Only appends to the list, so it can be called from a background thread.
	 */
	public void _addItem(String key, String value){
		ComboRecord rec=new ComboRecord();
		rec.key=key;
		rec.value=value;
		m_recs.add(rec);
	}

	/**
	 * If no key matches, the selection and the text are unchanged.
	 */
	public void _setChave(String chave){
		for(ComboRecord rec : m_recs){
			if(rec.key.equals(chave)){
				ShowSelected(rec);
				break;
			}
		}
	}

	public void _setChaveByValue(String valor){
		for(ComboRecord rec : m_recs){
			if(rec.value.equals(valor)){
				ShowSelected(rec);
				break;
			}
		}
	}

	/**
	 * Fires the listener with the current selection without opening the dialog. With nothing
	 * selected it does nothing.
	 */
	public void _RaiseSelClick(){
		if(m_selected!=null && this.thisInstance.onClicou!=null){
			onClicou.onClicou(m_selected);
		}
	}

	public String _getText(){
		return m_txt.getText().toString();
	}

	public String _getTexto(){
		return _getText();
	}

	public void setMaxLength(int max){
		m_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
	}

	/**
	 * When disabled, a grayscale copy of the button's icon is shown, as in Esel.
	 */
	@Override
	public void setEnabled(boolean enabled){
		if(enabled){
			m_but.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigate_close_32, 0);
		}else{
			Bitmap obmp=Funcoes.bitmap_toGrayscale(Funcoes.bitmap_drawableToBitmap(m_ctx,R.drawable.navigate_close_32));
			Drawable bd2Draw=Funcoes.drawable_bitmap2Drawable(m_ctx,obmp);
			m_but.setCompoundDrawablesWithIntrinsicBounds(null,null,bd2Draw,null);
		}
		m_txt.setEnabled(enabled);
		m_but.setEnabled(enabled);
		super.setEnabled(enabled);
	}
}
