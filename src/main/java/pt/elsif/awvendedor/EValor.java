/*
 * A numeric text field that holds a double and shows it with locale grouping and a fixed count of
 * decimals while unfocused. While focused it shows plain text with '.' as the decimal separator.
 * Gaining focus converts the text to that input form, then after a delay selects all of it and
 * shows the keyboard. Losing focus parses the text through CheckInput into m_value and redisplays
 * it through FormatValue. With edit-on-alert set, a touch opens a dialog holding a second EValor
 * instead, and its Ok button copies the value back. m_onRetAlert keeps FormatValue from notifying
 * while that copy-back runs.
 */
package pt.elsif.awvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EValor extends EditText
{

	/**
	 * Used by setEnabled and _resetInputType to restore editing; it carries the same flags Init
	 * sets.
	 */
	public static int ValorInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
	
	/**
	 * The held value; the displayed text is always rebuilt from it by getFormatedString.
	 */
	private double m_value=0;
	
	private EValor thisInstance;
	
	/**
	 * Decimals kept, both for rounding in CheckInput and for display; the default of 4 gives text
	 * such as "0.0000" in an en-US locale.
	 */
	private int m_numdec=4;
	/**
	 * Separators taken once from the default locale in Init, e.g. "," and "." in en-US.
	 */
	private String m_decsep = "";
	private String m_thousep = "";
	
	private AlertDialog.Builder alertbuilder ;
	/**
	 * When true, a touch opens a dialog instead of editing in place, and gaining focus only
	 * reformats the text.
	 */
	private boolean m_editonalert;
	/**
	 * Set on the field placed inside the dialog and only read back through _getAlertValue.
	 */
	private boolean m_AlertValue;
	private String m_TituloDlgEdit = "Editar";
	/**
	 * True only while the dialog's Ok handler copies the value back, so FormatValue skips its own
	 * change notification.
	 */
	private boolean m_onRetAlert;
	
	
    public EValor(Context context)
	{
		super(context);
		Init();
	}
	public EValor(Context ctx,AttributeSet attrs)
	{
		super(ctx, attrs);
		Init();
	}
	public EValor(Context ctx,AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		Init();
	}
	public String _getTituloDialogEdit()
	{
		return m_TituloDlgEdit;
	}
	public void _setTituloDialogEdit(String lTitulo)
	{
		m_TituloDlgEdit = lTitulo;
	}
	
	public void setOnValorChangedListener(onValorChangedListener listener)
	{
		this.onValorChange = listener;
	}
	public void setOnValorAlertListener(onValorAlertListener listener)
	{
		this.onValorAlert = listener;
	}
	public void setOnValorAlertWithTagListener(onValorAlertWithTagListener listener)
	{
		this.onValorWithTagAlert = listener;
	}

	
	/**
	 * All three listeners start null and each is checked for null before it is called.
	 */
	private onValorAlertWithTagListener onValorWithTagAlert=null;
	private onValorChangedListener onValorChange=null;
	private onValorAlertListener onValorAlert=null;
	
	public interface onValorChangedListener 
	{
		 void onValorChanged(View source);
	}
	public interface onValorAlertWithTagListener 
	{
		 void onValorAlertWithTag(double valor,Object Tag);
	}
	public interface onValorAlertListener 
	{
		 void onValorAlert(double valor);
	}
	
	private void Init()
	{
		this.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

		this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		m_thousep = String.valueOf(symbols.getGroupingSeparator());
		m_decsep = String.valueOf(symbols.getDecimalSeparator());
		
		if(Funcoes.boolean_IsBigDisplay())
			this.setTextSize(25);
		else
			this.setTextSize(15);
		
		this.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				// Acts only when the text holds both separators, i.e. looks formatted; it converts
				// the text to input form and consumes the long click.
				String ltexto = EValor.this.getEditableText().toString();
				if (ltexto.contains(m_thousep) && ltexto.contains(m_decsep))
				{
					PreparaTextoInput();
					return(true);
				}
				return(false);	
			}
		});
		
		this.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus==true)
				{
					// when edited in a dialog, only show the formatted value
					if (m_editonalert==true)
					{
						setText(getFormatedString());
						return;
					}
					PreparaTextoInput();
					// Runs after a 250 ms delay: it focuses, selects all, then chains ShowKeyboard
					// for a further delay.
					new SelCtrl().execute(EValor.this);
				}
				else
				{
					// on lost focus, parse the typed text and show it formatted
					try
					{
						CheckInput();
						FormatValue();
					}
					catch (Exception ex)
					{
						// If parsing or formatting throws, the last stored value is shown again.
						_setValor(m_value);
					}
				}	
			}
		});
		FormatValue();			
		thisInstance=this;
		
		_Focus(false);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// A disabled field gets TYPE_NULL so no keyboard opens for it.
		if (enabled==false)
			this._setInputTypeToNull();
		else
		    this.setInputType(ValorInputType);
		super.setEnabled(enabled);
	}
	public void _setInputTypeToNull()
	{
		this.setInputType(InputType.TYPE_NULL);
	}
	public void _resetInputType()
	{
	    // Leaves a disabled field at TYPE_NULL.
	    if (this.isEnabled()==false)
	    	return;
		this.setInputType(ValorInputType);
	}

	// shows the soft keyboard after a short delay
	private class ShowKeyboard extends AsyncTask<EValor, Void, Void> 
	{
		private EValor mValorSel;
		   @Override
		   protected Void doInBackground(EValor... params)
		   {
			 // Stored during the background step and read in onPostExecute, which runs on the UI
			 // thread after the 250 ms sleep.
			 mValorSel=params[0];
		     try 
		     {
				  Thread.sleep(250);
			 }catch (Exception e) { }
		     return null;
		   }
		   @Override
		   protected void onPostExecute(Void result) 
		   {
		     super.onPostExecute(result);
			 InputMethodManager inputManager = (InputMethodManager) mValorSel.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
			 inputManager.showSoftInput(mValorSel, InputMethodManager.SHOW_IMPLICIT);
		   }
	}
	// focuses and selects the whole text after a short delay
	private class SelCtrl extends AsyncTask<EValor, Void, Void> 
	{
		private EValor mValorSel;
		   @Override
		   protected Void doInBackground(EValor... params)
		   {
			 mValorSel=params[0];
		     try 
		     {
				 Thread.sleep(250);
			 } catch (Exception e) { }
		     return null;
		   }
		   @Override
		   protected void onPostExecute(Void result) 
		   {
		     super.onPostExecute(result);
			 // Focus and selection happen now; the keyboard waits for a second 250 ms delay.
			 new ShowKeyboard().execute(mValorSel);
			 mValorSel.requestFocus();
			 mValorSel.selectAll();
		   }
	}
	
	/**
	 * Has effect only in edit-on-alert mode, where Init and the dialog handlers call it with false
	 * so the field itself stays unfocusable.
	 */
	public void _Focus(boolean lfoc)
	{
		if (m_editonalert==true)
		{
			this.setFocusableInTouchMode(lfoc);
			this.setFocusable(lfoc);
		}
	}
	
	
    @Override 
    public boolean onTouchEvent(MotionEvent evt) 
    {
    	if (m_editonalert==false)
    	{}
    	else
    	{
    		if (this.isEnabled()==true)
			{
    			// A non-null builder means a dialog is already open; Ok, Cancelar and cancel each
    			// reset it to null so the next touch can open a new one.
    			if (alertbuilder==null)
    			{
    				alertbuilder = new AlertDialog.Builder(this.getContext());
    				// The dialog's field copies the decimals and current value, so the user edits
    				// the same number at the same precision.
    				final EValor val = new EValor(this.getContext());
    				val._setNumDec(m_numdec);
    				alertbuilder.setView(val);
    				val._resetInputType();
    				val._setValor(thisInstance.m_value);
    				val._setAlertValue(true);
    				val._Focus(true);
					// The tag is captured when the dialog opens and handed to the tag listener on
					// Ok.
					final Object tag = thisInstance.getTag();
    				alertbuilder.setTitle(m_TituloDlgEdit);
    				alertbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which) 
    					{
							thisInstance._Focus(false);
    						m_onRetAlert=true;
    						// With m_onRetAlert set, _setValor's FormatValue does not notify; the
    						// three listeners are then called explicitly, in this order.
    						thisInstance.m_value=val._getValor();
    						thisInstance._setValor(val._getValor());
	    					thisInstance.setText(getFormatedString());
				        	if (onValorChange!=null)
	    						onValorChange.onValorChanged(thisInstance);
	    					if (onValorAlert!=null)
	    						onValorAlert.onValorAlert(val._getValor());
	    					if (onValorWithTagAlert!=null)
	    						onValorWithTagAlert.onValorAlertWithTag(val._getValor(),tag);
	    					m_onRetAlert=false;
	    					alertbuilder=null;
    					}
    				});
    				alertbuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						thisInstance._Focus(false);
    						alertbuilder=null;
    						return;	
    					}
    				});
        			alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        			{
    					@Override
    					public void onCancel(DialogInterface arg0)
    					{
    						thisInstance._Focus(false);
    						alertbuilder=null;
    						return;	
    					}
        			});
    				final AlertDialog dial = alertbuilder.create();
					dial.setOnShowListener(new DialogInterface.OnShowListener()
					{
						@Override
						public void onShow(DialogInterface dialog)
						{
							InputMethodManager inputManager = (InputMethodManager) val.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(val, InputMethodManager.SHOW_IMPLICIT);
							new SelCtrl().execute(val);
							new ShowKeyboard().execute(val);	
						}
					});
    				dial.show();
    				// A keyboard action such as Done presses Ok.
    				val.setOnEditorActionListener(new OnEditorActionListener() 
    				{
    					@Override
    					public boolean onEditorAction(TextView v, int actionId,KeyEvent event)
    					{
    						dial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    						return false;
    					}
    				});
    			}
			}
    	}
    	// Every touch selects the whole text; a TYPE_NULL (0) input type is restored unless the
    	// field is disabled.
    	this.selectAll();
		if (this.getInputType()==0)
			this._resetInputType();
        return super.onTouchEvent(evt);
    }
	
	
    /**
     * Parses the text into m_value, rounded half-even to m_numdec places. Empty or unparseable
     * text gives 0. Example with en-US separators and 4 decimals: "1,234.56789" loses the "," and
     * becomes 1234.56789, then 1234.5679. "0.12345" ends in 5 beyond four decimals, so it becomes
     * "0.123451" and rounds to 0.1235.
     */
    private void CheckInput()
    {
    	String ltexto = getEditableText().toString().trim();
    	double lvalor = 0;
    	if (!ltexto.equals(""))
    	{
    		try
    		{
    			// Plain input text uses '.' as its decimal separator, so a '.' grouping separator
    			// is removed only from formatted text.
    			if (ltexto.contains(m_decsep) || !m_thousep.equals(".") || ltexto.equals(getFormatedString()))
    				ltexto = ltexto.replace(m_thousep, "");
				// Double parsing needs '.', so the locale decimal separator is mapped to it.
				ltexto = ltexto.replace(m_decsep, ".");
				if (ltexto.contains("."))
				{
					if (ltexto.length()>1)
					{
						int lposcomma = ltexto.indexOf(".");
						String lfraccoes = ltexto.substring(lposcomma+1);
						int ldec = lfraccoes.length();
						if (ldec > m_numdec)
						{
							// a trailing 5 beyond the kept decimals is nudged so it rounds up
							String lcaraterfin = ltexto.substring(ltexto.length()-1, ltexto.length());
							if (lcaraterfin.equals("5") == true)
							{
								ltexto=ltexto+"1";
							}
						}
					}
				}
				lvalor = new Double(ltexto);
    		}
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    	}
    	// new BigDecimal(double) takes the exact binary value of lvalor before rounding to scale.
    	BigDecimal ldecimal = new BigDecimal(lvalor);
		ldecimal = ldecimal.setScale(m_numdec,RoundingMode.HALF_EVEN);
		m_value = ldecimal.doubleValue();
    }
    /**
     * Converts displayed text to the input form, e.g. "1,234.5000" becomes "1234.5000" in en-US.
     */
    private void PreparaTextoInput()
    {
    	String ltexto = getEditableText().toString();
    	ltexto = ltexto.replace(m_thousep, "");
    	ltexto = ltexto.replace(m_decsep, ".");
		setText(ltexto);
    }
    private String getFormatedString()
    {
		// The "%,.Nf" pattern uses default-locale grouping and decimals, e.g. 1234.5 with 4
		// decimals gives "1,234.5000" in en-US.
		return String.format("%,."+m_numdec+"f",m_value);		
    }
    /**
     * Every call notifies the change listener unless an Ok copy-back is running, so _setValor,
     * _setNumDec and focus loss all report a change.
     */
    private void FormatValue()
    {
		try
		{
			setText(getFormatedString());		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (m_onRetAlert==false)
		{
	        if (onValorChange!=null)
	        	onValorChange.onValorChanged(this);
		}
    }
    
    public void _setEditOnAlert(boolean isonalert)
    {
    	m_editonalert=isonalert;
    }
    public boolean _getEditOnAlert()
    {
    	return(m_editonalert);
    }
    public void _setAlertValue(boolean isAlertValue)
    {
    	m_AlertValue=isAlertValue;
    }
    public boolean _getAlertValue()
    {
    	return(m_AlertValue);
    }
    public int _getNumDec()
    {
    	return m_numdec;
    }
    public void _setNumDec(int num)
    {
    	m_numdec=num;
    	FormatValue();
    }
    public double _getValor()
    {
    	// While focused, the typed text is parsed and reformatted first, so unfinished edits are
    	// included; the result goes through Funcoes.double_Arredonda with m_numdec.
    	if ((this.hasFocus()==true) && (m_onRetAlert==false))
    	{
    		CheckInput();
    		FormatValue();
    	}
    	return(Funcoes.double_Arredonda(m_value, m_numdec));
    }
    public double _getValor(boolean checkBeforeGet)
    {
    	// With true, the text is parsed whatever the focus, without reformatting or notifying.
    	if (checkBeforeGet==true)
    		CheckInput();
    	else
    	{
	    	if ((this.hasFocus()==true) && (m_onRetAlert==false))
	    	{
	    		CheckInput();
	    		FormatValue();
	    	}
    	}
    	return(Funcoes.double_Arredonda(m_value, m_numdec));
    }
	public void _setValor(double value)
	{
		// The value is stored without rounding; only the text is rounded by the format, and a
		// focused field goes back to input form.
		m_value=value;
		FormatValue();
		if (this.hasFocus()==true)
		{
			PreparaTextoInput();
		}
	}
	
}
