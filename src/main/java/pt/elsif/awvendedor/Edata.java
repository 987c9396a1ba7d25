/*
 * A button that holds an optional date as a year, a zero-based month and a day. It shows the date
 * in the locale's short date pattern, or "Não Definida" when unset. A tap opens a DatePickerDialog
 * at the stored date or today, whose set and Limpar buttons update the fields. Each redisplay
 * through FormataData reports the date to the onClicou listener as "yyyy-MM-dd", or "" when unset.
 * _setDataAMD and _setDataNow set the date from that text form.
 */
package pt.elsif.awvendedor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Edata extends Button
{
	Edata thisInstance;
	private Context mctx;
	private onClicouListener onClicou=null;
	/**
	 * A sum of zero across year, month and day is treated as "not set" by FormataData, _getDataAMD
	 * and the click handler.
	 */
	private int m_ano      = 0;
	private int m_mes      = 0;
	private int m_dia      = 0;
	/**
	 * SimpleDateFormat pattern built in Init from the locale's short date.
	 */
	private String m_format = "";

	
	public Edata(Context context)
	{
		super(context);
		mctx=context;
		Init();
	}
	public Edata(Context ctx,AttributeSet attrs)
	{
		super(ctx, attrs);
		mctx=ctx;
		Init();
	}
	public Edata(Context ctx,AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		mctx=ctx;
		Init();
	}

	public void setOnClicouListener(onClicouListener listener)
	{
		this.onClicou = listener;
	}
	
	public interface onClicouListener
	{
		 void onClicou(String value);
	}
	
	
    private void Init()
    {
    	thisInstance=this;
    	// In a layout editor preview, pattern building and the click listener are skipped.
    	if (this.getRootView().isInEditMode())
    		return;
    	// derive the locale's short date pattern from a known date
    	GregorianCalendar d= new GregorianCalendar(1989, 11,31); 
        DateFormat lformat = DateFormat.getDateInstance(DateFormat.SHORT);
        m_format=lformat.format(d.getTime()); 
    	m_format=m_format.replace("31","dd");
    	m_format=m_format.replace("12","MM");
    	m_format=m_format.replace("1989","yyyy");
    	m_format=m_format.replace("89","yyyy");
    	if(Funcoes.boolean_IsBigDisplay())
    		this.setTextSize(25);
    	else
    		this.setTextSize(15);
		this.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				Edata.this.setFocusable(true);
				Edata.this.requestFocusFromTouch();
				int year = m_ano;
				int month = m_mes;
				int day = m_dia;
				// With no date set the picker starts at today; FormataData here only redisplays
				// the unset text and reports "".
				if (year+month+day==0)
				{
					GregorianCalendar rdata= new GregorianCalendar(); 
					year   = rdata.get(Calendar.YEAR);
					month  = rdata.get(Calendar.MONTH);
					day    = rdata.get(Calendar.DAY_OF_MONTH);			
					FormataData();
				}
				DatePickerDialog datePickerDialog =new DatePickerDialog(mctx, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth)
					{
						m_ano = year;
						m_mes = month;
						m_dia = dayOfMonth;
						FormataData();
					}
				}, year, month, day);

				// Cancelar leaves the stored date unchanged.
				datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE,"Cancelar",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				// Limpar clears the date back to unset.
				datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL,"Limpar",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						m_ano=0;
						m_mes=0;
						m_dia=0;
						FormataData();
					}
				});
				datePickerDialog.show();				
			}
		});
		FormataData();
    }
    
    private void FormataData()
    {
    	if ((m_ano + m_mes + m_dia)==0)
    	{
			this.setText("Não Definida");
	    	if (this.onClicou!=null)
	    		this.onClicou.onClicou("");
    		
    	}
    	else
    	{
			try 
	 		{
	 	        GregorianCalendar d= new GregorianCalendar(m_ano, m_mes, m_dia);
	 	        SimpleDateFormat lformat = new SimpleDateFormat(m_format);
	 	        String lstrdata = lformat.format(d.getTime());
				this.setText(lstrdata);
		    	if (this.onClicou!=null)
		    		this.onClicou.onClicou(this._getDataAMD());
			}
			catch (Exception  e) 
			{ 
				// A formatting failure shows the exception text on the button.
				this.setText(e.toString());
			}
    	}
	}

    public String _getDataAMD()
    {
		String ret="";
    	if ((m_ano + m_dia + m_mes)==0)
    		return(ret);
		try
		{
		   GregorianCalendar ldata = new GregorianCalendar(m_ano, m_mes, m_dia);
		   // Calendar months are zero-based, so m_mes 0 prints as "01".
		   String formatou = (String) android.text.format.DateFormat.format("yyyy-MM-dd", ldata);
		   ret = formatou;
		}
		catch (Exception ex)
		{
			ret = ex.toString();
		}
		return ret;
    }
    public void _setDataNow()
    {
    	// gravar data no controle
    	GregorianCalendar rdata= new GregorianCalendar();
    	String year   = String.valueOf(rdata.get(Calendar.YEAR));
    	// Calendar.MONTH is zero-based, hence +1; month and day are padded to two digits so
    	// _setDataAMD's fixed positions line up.
    	String month  = String.valueOf(rdata.get(Calendar.MONTH)+1);
    	String day    = String.valueOf(rdata.get(Calendar.DAY_OF_MONTH));
    	if (month.length()<2) month="0"+month;
    	if (day.length()<2) day="0"+day;
    	String dataamd=year+"-"+month+"-"+day;
    	_setDataAMD(dataamd);
    }
	public void _setDataAMD(String adata)
	{
		// validar data antes de pôr no controle
		try
		{
			// Only checks the text; the fields are set by the substring parse below.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.parse(adata);
		} catch (Exception e)
		{
			m_ano=0;m_mes=0;m_dia=0;
		}
		
		try
		{
			// Agora split para D M A
			String ldyear;
			String ldmonth;
			String ldday;
			// Needs at least 10 characters, with year at 0–3, month at 5–6 and day at 8–9; any
			// failure, including null, clears the date.
			ldyear=adata.substring(0,4);
			ldmonth=adata.substring(5,7);
			ldday=adata.substring(8,10);
			
			m_ano=Integer.parseInt(ldyear);
			// Stored zero-based to match Calendar and DatePicker.
			m_mes=Integer.parseInt(ldmonth)-1;
			m_dia=Integer.parseInt(ldday);
		} catch (Exception ex)
		{
			m_ano=0;m_mes=0;m_dia=0;
		}
		
		FormataData();
	}
}
