package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Button that shows a time chosen in a dialog with a TimePicker (layout ehoradlg). An hour below
 * zero means no time is set; it shows "Não Definida" and reads as "".
 */
public class Ehora extends Button
{
	Ehora thisInstance;
	private Context mctx;
	private onEhoraAlertListener onEhoraAlert=null;
	private int m_hora = -1;
	private int m_min  = 0;
	private Dialog m_dlg;

	public Ehora(Context context)
	{
		super(context);
		mctx=context;
		Init();
	}
	public Ehora(Context ctx,AttributeSet attrs)
	{
		super(ctx, attrs);
		mctx=ctx;
		Init();
	}
	public Ehora(Context ctx,AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		mctx=ctx;
		Init();
	}

	public interface onEhoraAlertListener
	{
		void onEhoraAlert(String texto);
	}

	public void setOnEhoraAlertListener(onEhoraAlertListener listener)
	{
		this.onEhoraAlert = listener;
	}

	private void Init()
	{
		thisInstance=this;
		if (this.getRootView().isInEditMode())
			return;
		if(Funcoes.boolean_IsBigDisplay())
			this.setTextSize(25);
		else
			this.setTextSize(15);
		this.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Ehora.this.setFocusable(true);
				Ehora.this.requestFocusFromTouch();
				AbreDialogo();
			}
		});
		FormataHora();
	}

	/**
	 * An unset time opens the picker on the current time. OK and Limpar change the time and
	 * notify the listener; Cancelar only closes.
	 */
	private void AbreDialogo()
	{
		m_dlg=new Dialog(mctx);
		m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dlg.setContentView(R.layout.ehoradlg);
		final TimePicker tp=(TimePicker) m_dlg.findViewById(R.id.ehora_TimePick);
		tp.setIs24HourView(true);
		int hora=m_hora, min=m_min;
		if (hora<0)
		{
			Calendar agora=Calendar.getInstance();
			hora=agora.get(Calendar.HOUR_OF_DAY);
			min=agora.get(Calendar.MINUTE);
		}
		tp.setCurrentHour(hora);
		tp.setCurrentMinute(min);
		((Button) m_dlg.findViewById(R.id.ehora_butOK)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// clearFocus commits a value typed into the picker's fields
				tp.clearFocus();
				m_hora=tp.getCurrentHour();
				m_min=tp.getCurrentMinute();
				Fecha();
			}
		});
		((Button) m_dlg.findViewById(R.id.ehora_butLimpar)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_hora=-1;
				m_min=0;
				Fecha();
			}
		});
		((Button) m_dlg.findViewById(R.id.ehora_butCancelar)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_dlg.dismiss();
			}
		});
		m_dlg.show();
	}

	private void Fecha()
	{
		m_dlg.dismiss();
		FormataHora();
		if (this.onEhoraAlert!=null)
			this.onEhoraAlert.onEhoraAlert(_getHoraHH_MM());
	}

	private void FormataHora()
	{
		if (m_hora<0)
			this.setText("Não Definida");
		else
			this.setText(_getHoraHH_MM());
	}

	public String _getHoraHH_MM()
	{
		if (m_hora<0)
			return "";
		return String.format(Locale.US, "%02d:%02d", m_hora, m_min);
	}

	/**
	 * Takes "HH:MM" or "HH:MM:SS" (seconds are dropped). "", null or an invalid time unsets it.
	 */
	public void _setHoraHH_MM(String hora)
	{
		m_hora=-1;
		m_min=0;
		try
		{
			String[] partes=hora.trim().split(":");
			int h=Integer.parseInt(partes[0].trim());
			int m=Integer.parseInt(partes[1].trim());
			if (h>=0 && h<24 && m>=0 && m<60)
			{
				m_hora=h;
				m_min=m;
			}
		}
		catch (Exception e)
		{
		}
		FormataHora();
	}
}
