package pt.elsif.awvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Adds nothing to CheckBox; each constructor only passes its arguments on.
 */
public class ECheckBox extends CheckBox {

	public ECheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ECheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ECheckBox(Context context) {
		super(context);
	}

}
