/*
 * An image button with a two-state flag, 0 for off and 1 for on, that shows the off or on image
 * for its state. Init picks a larger or smaller pair of scanner images depending on the display
 * check. A click then flips the state, redraws and calls the listener. _setChecked sets the state
 * from code and fires the listener only when asked.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class EToggleButton extends ImageButton {
	
	EToggleButton thisInstance;
	int m_Status=0;
	Context mctx;
	int m_on_res,m_off_res;
	public interface onClicouListener {
		public void onClicou();
	}
	private onClicouListener onClicou = null;


	
	public void setOnClicouListener(onClicouListener listerner) {
		this.onClicou=listerner;
	}
	
	public EToggleButton(Context context) {
		super(context);
		mctx=context;
		thisInstance=this;
		Init();
	}

	public EToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mctx=context;
		thisInstance=this;
		Init();
	}

	public EToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mctx=context;
		thisInstance=this;
		Init();
	}

	private void Init() {
		try {
			// A failure here is only printed; setImagens still runs with whatever resource ids are
			// set.
			if (Funcoes.boolean_IsBigDisplay()) {
				this._setImg(R.drawable.scanner_on_128,
						R.drawable.scanner_off_128);				
			}
			else
				this._setImg(R.drawable.scanner_on_64,
						R.drawable.scanner_off_64);				
		} catch (Exception e) {
			e.printStackTrace();
		}
		setImagens();
		thisInstance.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Muda o Estado
				m_Status=1-m_Status;
				//Muda a imagem
				setImagens();
				
				//Lança o evento
				if (thisInstance.onClicou != null){
					thisInstance.onClicou.onClicou();
				}
			}
		});
	}

	public void _setImg(int imgon,int imgoff){
		m_on_res=imgon;
		m_off_res=imgoff;
		setImagens();
	}
	
	private void setImagens(){
		if (m_Status==0)
			thisInstance.setImageResource(m_off_res);
		else 
			thisInstance.setImageResource(m_on_res);
	}
	
	/**
	 * vai_lancar_evento decides whether the listener is called, and it is called even when the
	 * state did not change.
	 */
	public void _setChecked(boolean checked,boolean vai_lancar_evento) {
		if(checked)
			m_Status=1;
		else
			m_Status=0;
		setImagens();
		if (vai_lancar_evento){
			if (thisInstance.onClicou != null){
				thisInstance.onClicou.onClicou();
			}
		}
	}
	
	public boolean _isChecked(){
		return m_Status==1;
	}
	
}
