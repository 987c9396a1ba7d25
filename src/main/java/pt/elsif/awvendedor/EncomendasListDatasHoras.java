/*
 * Shows a horizontal strip of seven day buttons and a second strip of half-hour time buttons for
 * the selected day, and reports selections through onClicouListener. After construction, _Init
 * must run: it inflates the layout, wires the previous-week, next-week and today buttons, and
 * loads the week that starts today. Day loading runs LoadIniDatas, then LoadBotoesData, then
 * LoadHoras, then LoadBotoesHoras. Each step rebuilds m_registos or m_registosHoras and their
 * buttons, and the last step picks the selected hour and calls the listener. Each Registo keeps
 * its own button, so a selection change only recolours buttons that already exist.
 */
package pt.elsif.awvendedor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EncomendasListDatasHoras extends LinearLayout {

	Context m_ctx;
	/**
	 * Set in _Init before the first load, because every listener call reads onClicou through this
	 * reference.
	 */
	EncomendasListDatasHoras thisInstance;
	boolean m_bigscr;
	/**
	 * Day records, rebuilt as exactly seven consecutive days on each LoadIniDatas call, with the
	 * first one selected.
	 */
	private ArrayList<Registo> m_registos;
	/**
	 * Hour records for the selected day, replaced on every LoadHoras call; null until the first
	 * day list has been loaded.
	 */
	private ArrayList<Registo> m_registosHoras;
	private int m_colorSelected = Color.YELLOW, m_colorUnselected = Color.LTGRAY;
	/**
	 * The default of 120 equals the fixed 120-pixel step used when scrolling the hour strip to the
	 * selected slot.
	 */
	private int m_minwidth = 120;
	private float m_textsize = 18;
	private int m_margin = 10;
	private LinearLayout m_lo_MainHoras, m_lo_Main;
	private HorizontalScrollView m_hsv;
	private HorizontalScrollView m_hsv1;
	private onClicouListener onClicou = null;;
	private Button m_butMenos, m_butMais, m_butToday;
	Dialog m_dlgcalendario;

	public EncomendasListDatasHoras(Context ctx) {
		super(ctx);
		m_ctx = ctx;
		DesignView();
	}

	public EncomendasListDatasHoras(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		DesignView();
	}

	/***
	 * Define onClicou listener para quando clickar num botão
	 * 
	 * @param lstener
	 */
	public void setonClicouListener(onClicouListener lstener) {
		this.onClicou = lstener;
	}

	/**
	 * Adds a placeholder button only in the layout editor preview; at runtime the view stays empty
	 * until _Init inflates the real layout.
	 */
	private void DesignView() {
		if (isInEditMode()) {
			Button tv = new Button(m_ctx);
			tv.setText("EncomendasListDatas " + getId() + " " + getTag());
			addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public ArrayList<Registo> _getItemsDatas() {
		return m_registos;
	}

	public ArrayList<Registo> _getItemsHoras() {
		return m_registosHoras;
	}

	/**
	 * Must run once before any getter or PerformTodayClick, since m_registos and the buttons only
	 * exist afterwards. The first load passes true, so the hour slot nearest the current time is
	 * selected.
	 */
	public void _Init(Context ctx, boolean lazyLoading) {
		m_ctx = ctx;

		thisInstance = this;
		m_bigscr = Funcoes.boolean_IsBigDisplay();

		inflate(m_ctx, R.layout.enclistdatashoras, this);

		m_lo_Main = (LinearLayout) findViewById(R.id.enclistdatas_loMain);
		m_lo_MainHoras = (LinearLayout) findViewById(R.id.enclistdatas_loMainHoras);
		m_hsv = (HorizontalScrollView) findViewById(R.id.enclistdatas_hsv);
		m_hsv1 = (HorizontalScrollView) findViewById(R.id.enclistdatas_hsv1);

		m_butMenos = (Button) findViewById(R.id.enclistdatas_butMenos);
		m_butMenos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts from the first day shown minus seven days, so the strip moves back one
				// full week.
				String day = m_registos.get(0).Key;
				GregorianCalendar gc = Funcoes.gregoriancalendar_DateAdd("d", -7, day);
				day = Funcoes.string_GetAMDFromCalendar(gc);
				LoadIniDatas(day, false);
			}
		});

		m_butMais = (Button) findViewById(R.id.enclistdatas_butMais);
		m_butMais.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new week starts on the last day shown, so that day becomes the first and
				// selected button of the next list.
				String day = m_registos.get(m_registos.size() - 1).Key;
				LoadIniDatas(day, false);
			}
		});

		m_butToday = (Button) findViewById(R.id.enclistdatas_butToday);
		m_butToday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String day = Funcoes.string_getCurrentDateAMD();
				LoadIniDatas(day, true);

				// Scrolls the hour strip after this click handler has finished building the new
				// buttons.
				new ScrollToday().execute();
			}
		});

		m_butToday.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {

				//
				// ano
				//
				GregorianCalendar cal = new GregorianCalendar();
				int ano = cal.get(GregorianCalendar.YEAR);
				int mes = cal.get(GregorianCalendar.MONTH);
				int dia = cal.get(GregorianCalendar.DAY_OF_MONTH);

				DatePickerDialog dlgverhoras = new DatePickerDialog(m_ctx, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int ano, int mes, int dia) {
						
						// DatePicker reports months from 0, so one is added before the calendar is
						// built.
						GregorianCalendar cal = Funcoes.gregoriancalendar_FromParts(ano, mes + 1, dia, 0, 0, 0);
						String day = Funcoes.string_GetAMDFromCalendar(cal);
						LoadIniDatas(day, false);
					}
				}, ano, mes, dia);

				dlgverhoras.show();
				return false;
			}
		});

		//
		// Datas
		//
		m_registos = new ArrayList<Registo>();
		String day = Funcoes.string_getCurrentDateAMD();
		LoadIniDatas(day, true);
	}

	/**
	 * Returns the empty string when no day is selected.
	 */
	public String _getSelectedKeyDatas() {
		for (Registo rec : m_registos) {
			if (rec.sel)
				return rec.Key;
		}
		return "";
	}

	/**
	 * Checks for null because the hour list does not exist before the first hours load.
	 */
	public String _getSelectedKeyHoras() {
		if (m_registosHoras != null)
			for (Registo rec : m_registosHoras) {
				if (rec.sel)
					return rec.Key;
			}
		return "";
	}

	public String _getSelectedDescricaoDatas() {
		for (Registo rec : m_registos) {
			if (rec.sel)
				return rec.Descricao;
		}
		return "";
	}

	public String _getSelectedDescricaoHoras() {
		for (Registo rec : m_registosHoras) {
			if (rec.sel)
				return rec.Descricao;
		}
		return "";
	}

	/**
	 * Returns -1 when no record has sel set.
	 */
	public int _getSelectedIndexDatas() {
		for (int i = 0; i < m_registos.size(); i++) {
			Registo rec = m_registos.get(i);
			if (rec.sel) {
				return i;
			}
		}
		return -1;
	}

	public int _getSelectedIndexHoras() {
		for (int i = 0; i < m_registosHoras.size(); i++) {
			Registo rec = m_registosHoras.get(i);
			if (rec.sel) {
				return i;
			}
		}
		return -1;
	}

	public void _setColorSelected(int color) {
		m_colorSelected = color;
	}

	public void _setColorUnSelected(int color) {
		m_colorUnselected = color;
	}

	public void PerformTodayClick() {
		m_butToday.performClick();
	}

	/**
	 * Sets the flag and colour of every record from the key match, so selecting one day also
	 * clears the previous selection.
	 */
	private void SelRec(String Key) {
		// seleciona
		for (Registo rec : m_registos) {
			rec.sel = rec.Key.equals(Key);
			if (rec.sel) {
				rec.but.setBackgroundColor(m_colorSelected);
			} else {
				rec.but.setBackgroundColor(m_colorUnselected);
			}
		}
	}

	/**
	 * When no key matches, only the first button is coloured as selected; its sel flag stays
	 * false, so _getSelectedIndexHoras still returns -1.
	 */
	private void SelRecHoras(String Key) {
		// seleciona
		boolean achou = false;
		for (Registo rec : m_registosHoras) {
			rec.sel = rec.Key.equals(Key);
			if (rec.sel) {
				achou = true;
				rec.but.setBackgroundColor(m_colorSelected);
			} else {
				rec.but.setBackgroundColor(m_colorUnselected);
			}
		}

		if (!achou) {
			if (m_registosHoras.size() > 0)
				m_registosHoras.get(0).but.setBackgroundColor(m_colorSelected);
		}
	}

	/**
	 * Clears both strips, creates one button per day record, stores the record as the button tag
	 * and the button in the record, then loads the hours of the selected day.
	 */
	private void LoadBotoesData(boolean lazyLoading) {

		ViewID vid = new ViewID();
		m_lo_Main.removeAllViews();
		m_lo_MainHoras.removeAllViews();

		// cria botões das datas
		for (int i = 0; i < m_registos.size(); i++) {
			Registo item = m_registos.get(i);

			EButton butGrupo = new EButton(m_ctx);
			butGrupo.setText(item.Descricao);
			butGrupo.setId(vid.getUniqueId());
			butGrupo.setMinWidth(m_minwidth);
			butGrupo.setTextSize(m_textsize);
			butGrupo.setTag(item);
			if (item.sel)
				butGrupo.setBackgroundColor(m_colorSelected);
			else
				butGrupo.setBackgroundColor(m_colorUnselected);
			item.but = butGrupo;

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(m_margin, 0, 0, 0);
			m_lo_Main.addView(butGrupo, lp);

			butGrupo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EButton but = (EButton) v;
					Registo item = (Registo) but.getTag();
					// seleciona
					SelRec(item.Key);

					// Cleared here because LoadHoras appends its buttons straight into this strip.
					m_lo_MainHoras.removeAllViews();

					// carrega lista de horas
					LoadHoras(item.Key, false);

				}
			});
		}

		LoadHoras(_getSelectedKeyDatas(), lazyLoading);
	}

	private void LoadBotoesHoras(boolean lazyLoading) {
		ViewID vid = new ViewID();

		// With lazyLoading the slot that matches the current time is selected; otherwise the first
		// slot is.
		if (lazyLoading) {
			String hora = Funcoes.string_getCurrentDate("HH:mm");
			int pos = getPosHoraLista(hora);

			try {
				SelRecHoras(m_registosHoras.get(pos).Key);
				// Scrolls so that one 120-pixel slot shows before the selected one, for example
				// index 3 gives an offset of 240.
				m_hsv1.scrollTo(_getSelectedIndexHoras() * 120 - 120, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (m_registosHoras.size() > 0)
				try {
					SelRecHoras(m_registosHoras.get(0).Key);
					m_hsv1.scrollTo(_getSelectedIndexHoras() * 120 - 120, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		// Runs after every hours load, including the first load from _Init and each day click.
		if (thisInstance.onClicou != null) {
			try {
				thisInstance.onClicou.onClicou(_getSelectedIndexDatas(), _getSelectedKeyDatas(), _getSelectedKeyHoras(), lazyLoading);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reselects the slot for the current time and scrolls to it, without reloading days or calling
	 * the listener.
	 */
	public void selToday() {

		String hora = Funcoes.string_getCurrentDate("HH:mm");
		int pos = getPosHoraLista(hora);
		// Nothing is selected when the hour list is empty.
		if (m_registosHoras.size() > 0) {
			SelRecHoras(m_registosHoras.get(pos).Key);
			m_hsv1.scrollTo((_getSelectedIndexHoras()) * 120 - 120, 0);
		}

	}

	/**
	 * Returns the last index above 0 whose non-empty key is not later than hora, or 0. For keys
	 * 09:00, 09:30, 10:00 and hora 09:45, it returns 1.
	 */
	private int getPosHoraLista(String hora) {
		int pos = 0;
		for (int i = 0; i < m_registosHoras.size(); i++) {
			Registo rec = m_registosHoras.get(i);
			if (rec.Key.trim().length() > 0)
				// compara pela hora
				if (hora.compareTo(rec.Key) >= 0) {
					if (i > 0)
						pos = i;
				}
		}
		return pos;
	}

	public void _setMargin(int margin) {
		this.m_margin = margin;
	}

	public void _setTextSize(float sz) {
		m_textsize = sz;
	}

	public void _setMinWidth(int width) {
		m_minwidth = width;
	}

	/**
	 * Adds only to the day list; LoadIniDatas calls it once per day.
	 */
	private void _addItem(String Key, String Descricao, boolean sel, boolean horas) {
		Registo rec = new Registo();
		rec.Key = Key;
		rec.Descricao = Descricao;
		rec.sel = sel;
		m_registos.add(rec);
	}

	/**
	 * With dynamicLoad the button is created at once and appended to the hour strip, unselected;
	 * LoadHoras always passes true.
	 */
	public void _addItemHoras(String Key, String Descricao, boolean sel, boolean dynamicLoad) {
		Registo rec = new Registo();
		rec.Key = Key;
		rec.Descricao = Descricao;
		rec.sel = sel;

		m_registosHoras.add(rec);

		// dinâmico cria já botão na tela
		if (dynamicLoad) {
			ViewID vid = new ViewID();

			EButton butGrupo = new EButton(m_ctx);
			butGrupo.setText(rec.Descricao);
			butGrupo.setId(vid.getUniqueId());
			butGrupo.setMinWidth(m_minwidth);
			butGrupo.setTextSize(m_textsize);
			butGrupo.setTag(rec);
			butGrupo.setBackgroundColor(m_colorUnselected);
			rec.but = butGrupo;

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(m_margin, 0, 0, 0);
			m_lo_MainHoras.addView(butGrupo, lp);

			butGrupo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EButton but = (EButton) v;
					Registo r = (Registo) but.getTag();
					// seleciona
					SelRecHoras(r.Key);
					if (thisInstance.onClicou != null) {
						// Passes the selected date index, the date key and the hour key, with
						// lazyLoading false.
						thisInstance.onClicou.onClicou(_getSelectedIndexDatas(), _getSelectedKeyDatas(), r.Key, false);
					}
				}
			});
		}

	}

	/***
	 * Load itens
	 */
	public void _loadItens() {
		LoadBotoesData(true);
	}

	/**
	 * Builds seven records for consecutive days from day onward and then rebuilds the buttons;
	 * getHoras is passed on as the lazyLoading flag.
	 */
	private void LoadIniDatas(String day, boolean getHoras) {

		m_registos = new ArrayList<EncomendasListDatasHoras.Registo>();
		GregorianCalendar cal = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(day);
		for (int i = 0; i < 7; i++) {
			day = Funcoes.string_GetAMDFromCalendar(cal);
			String data = Funcoes.string_gData(day);
			String semana = cal.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.getDefault());
			// The label is the formatted date, a line break and the weekday name in the default
			// locale in parentheses.
			_addItem(day, data + "\n(" + semana + ")", i == 0, false);
			cal = Funcoes.gregoriancalendar_DateAdd("d", 1, cal);
		}

		LoadBotoesData(getHoras);
	}

	private void LoadHoras(String day, boolean movescroll) {
		ArrayList<PeriodoTrabalho> listaPeriodos = new ArrayList<PeriodoTrabalho>();

		// dia da semana em numeração VB
		GregorianCalendar calData = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(day);
		// DAY_OF_WEEK still follows Calendar numbering, Sunday 1 to Saturday 7, whatever the first
		// day of the week is; AndroidWeekDay2VB converts it.
		calData.setFirstDayOfWeek(GregorianCalendar.MONDAY);
		int week_day = calData.get(GregorianCalendar.DAY_OF_WEEK);
		int wdayVB = AndroidWeekDay2VB(week_day);

		{
			String[] horariodefault = "".split("<@>");
			// Each entry has the form weekday;start;end. Entries for other weekdays are skipped,
			// and an entry whose weekday is not a number is logged and skipped.
			for (String period : horariodefault) {
				String[] horariodia = period.split(";");

				try {
					if (Integer.valueOf(horariodia[0]) == wdayVB) {
						//
						// preenche item definição de horário de atendimento deste dia
						//
						PeriodoTrabalho p = new PeriodoTrabalho();
						p.Inicio = horariodia[1];
						p.Fim = horariodia[2];
						listaPeriodos.add(p);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		// carrega horas

		m_registosHoras = new ArrayList<EncomendasListDatasHoras.Registo>();
		// Counts periods, so a rest entry is added only between periods and never after the last
		// one.
		int cont = 1;
		for (PeriodoTrabalho p : listaPeriodos) {
			String horaAtual = p.Inicio;
			String horaFim = p.Fim;

			// Adds a slot every 30 minutes up to and including the end, for example 09:00 to 10:00
			// gives 09:00, 09:30 and 10:00.
			while (horaAtual.compareTo(horaFim) <= 0) {
				String descr = horaAtual;
				_addItemHoras(horaAtual, descr, false, true);

				horaAtual = Funcoes.string_getCalendarDate(Funcoes.gregoriancalendar_DateAdd("n", 30, Funcoes.gregoriancalendar_FromTime(horaAtual)), "HH:mm");

				// passou da meia-noite
				if (descr.compareTo(horaAtual) > 0)
					break;
			}

			cont++;
			// verifica se ainda tem período vindo, entre eles deve ter um período de descanso
			if (cont <= listaPeriodos.size()) {
				// The separator has an empty key, so getPosHoraLista ignores it.
				_addItemHoras("", "Período de Descanso", false, true);
			}
		}

		// carrega botões da lista de horas
		LoadBotoesHoras(movescroll);
	}

	private class PeriodoTrabalho {
		String Inicio = "";
		String Fim = "";
	}

	/**
	 * Maps Calendar numbering to Monday 1 through Sunday 7, for example Sunday 1 becomes 7 and
	 * Monday 2 becomes 1.
	 */
	private int AndroidWeekDay2VB(int weekday) {

		// 1 Segunda-feira
		// 2 Terça-feira
		// 3 Quarta-feira
		// 4 Quinta-feira
		// 5 Sexta-feira
		// 6 Sábado
		// 7 Domingo

		if (weekday == 1) {
			return 7;
		} else if (weekday == 2) {
			return 1;
		} else if (weekday == 3) {
			return 2;
		} else if (weekday == 4) {
			return 3;
		} else if (weekday == 5) {
			return 4;
		} else if (weekday == 6) {
			return 5;
		} else if (weekday == 7) {
			return 6;
		}
		// Any value outside 1 to 7 gives 0, which matches no schedule weekday.
		return 0;
	}

	/**
	 * One button entry, a day or a time slot; Key identifies it in selection and in listener
	 * calls, and but is set when its button is created.
	 */
	public class Registo {
		String Key = "";
		String Descricao = "";
		boolean sel = false;
		EButton but;
	}

	/**
	 * Every call passes the selected day index, the day key and the selected hour key as the third
	 * argument.
	 */
	public interface onClicouListener {
		/***
		 * When any button is clicked
		 * 
		 * @param viewindex
		 *            index of the date (0= 1st, 1= 2nd,...)
		 * @param lazyLoading true if lazyloading in place
		 */
		void onClicou(int viewindex, String skey, String Descricao, boolean lazyLoading);
	}

	/**
	 * The background step does nothing; onPostExecute runs later on the UI thread, so the scroll
	 * uses the hour selection made by the reload.
	 */
	class ScrollToday extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			m_hsv1.scrollTo((_getSelectedIndexHoras()) * 120 - 120, 0);
			super.onPostExecute(result);
		}

	}
}
