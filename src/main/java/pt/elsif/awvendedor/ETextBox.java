/*
 * An EditText that treats null text as empty and swaps every apostrophe, typed or set from code,
 * for a backtick, leaving the cursor at the end after a swap.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class ETextBox extends EditText {

	public ETextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
				
	}

	public ETextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
		
	}

	public ETextBox(Context context) {
		super(context);
		Init();
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (text==null)
			text="";
		super.setText(text, type);
	}

	private void Init(){
		this.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Example: "O'Neil" becomes "O`Neil". The inner setText triggers this watcher
				// again, but the second pass finds no apostrophe, so it stops; the cursor moves to
				// the end even when the edit was mid-text.
				if (getText().toString().contains("'")) {
					setText(getText().toString().replace("'", "`"));
					setSelection(getText().toString().length());				
				}				
			}
		});
		
		
		
	}
	
	
}
