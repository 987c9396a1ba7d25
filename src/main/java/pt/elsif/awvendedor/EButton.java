package pt.elsif.awvendedor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that, unless _setAutoResizeImgs(false) is called, scales its compound images down when
 * they do not fit its height: side images fit the inner height, top and bottom images what the text
 * line leaves of it.
 */
public class EButton extends Button {

	Context m_ctx;
	private boolean m_autoresize=true;

	public EButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ctx=context;
	}

	public EButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
	}

	public EButton(Context context) {
		super(context);
		m_ctx=context;
	}

	public void _setAutoResizeImgs(boolean autoresize){
		m_autoresize=autoresize;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (m_autoresize)
			AjustaImagens(h);
	}

	private void AjustaImagens(int h){
		int alt=h-getPaddingTop()-getPaddingBottom();
		if (alt<=0)
			return;
		Drawable[] imgs=getCompoundDrawables();
		boolean mudou=false;
		// 0 esquerda, 1 cima, 2 direita, 3 baixo
		for (int i=0;i<4;i++){
			Drawable d=imgs[i];
			if (d==null || d.getIntrinsicHeight()<=0 || d.getIntrinsicWidth()<=0)
				continue;
			int max=(i%2==0)?alt:alt-getLineHeight()-getCompoundDrawablePadding();
			int ah=Math.min(d.getIntrinsicHeight(), max);
			if (max<=0 || d.getBounds().height()==ah)
				continue;
			d.setBounds(0, 0, Math.round(d.getIntrinsicWidth()*(float)ah/d.getIntrinsicHeight()), ah);
			mudou=true;
		}
		if (mudou)
			setCompoundDrawables(imgs[0], imgs[1], imgs[2], imgs[3]);
	}
}
