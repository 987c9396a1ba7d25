/*
 * An ImageButton that shows a grayscale copy of its image while disabled and puts back the last
 * image set while enabled. The image setters remember an image only while the button is enabled,
 * so the gray copy that setEnabled(false) installs never replaces the stored original.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class EImageButton extends ImageButton {

	Context m_ctx;
	Drawable m_img_original;
	public EImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ctx=context;
	}

	public EImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
	}

	public EImageButton(Context context) {
		super(context);
		m_ctx=context;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled==false)
		{
			Bitmap gray=Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(getDrawable()));
			this.setImageDrawable(new BitmapDrawable(getResources(),gray));
			
		}
		else
			this.setImageDrawable(m_img_original);

		
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (isEnabled()) {
			m_img_original=getDrawable();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (isEnabled()) {
			m_img_original=getDrawable();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (isEnabled()){
			m_img_original=drawable;
		}
		super.setImageDrawable(drawable);
	}

	
}
