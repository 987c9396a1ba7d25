/*
 * A RadioButton subclass that only passes each of the three standard view constructors through to
 * the base class.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class ERadioButton extends RadioButton {

	public ERadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ERadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ERadioButton(Context context) {
		super(context);
	}

}
