/*
 * Keeps the agenda list in step with the events database. Every reload goes through
 * CarregaEventos, which reads the end date at that moment and runs a LoadEventos task. The task
 * queries on a background thread into its own list; back on the UI thread, it swaps that list into
 * m_eventos and notifies EventosAdapter. Reloads happen on start, on each date pick, on a new
 * intent and when frmEventosIns returns RESULT_OK. The adapter's item id is the event's
 * NumRegisto, which row clicks pass on to frmEventosIns.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Agenda: the user's unexecuted events (TabEventos in the events database) up to the chosen date,
 * plus those whose notice time has already come. A row opens frmEventosIns to edit the event and
 * butNovoEvento creates one; a save there reloads the list.
 */
public class frmEventos extends Activity {
	// Request code for frmEventosIns (MainMod has none for it)
	private static final int FRMEVENTOS_INS = 1;

	/**
	 * The activity itself, used by the anonymous listeners, the adapter and the load task.
	 */
	Context m_ctx;
	/**
	 * Set once in onCreate and used for both the screen layout and the row layout, so the two
	 * always match.
	 */
	boolean bigscr;
	Edata edatEventoAte;
	EButton butNovoEvento;
	ListView lvwEventos;
	/**
	 * Never changed in place: each finished load replaces it with a new list, and the adapter
	 * reads it only on the UI thread.
	 */
	ArrayList<Evento> m_eventos = new ArrayList<Evento>();
	EventosAdapter m_adapter;

	/**
	 * One row of the query; numRegisto becomes the list item id and is passed to frmEventosIns to
	 * open that event.
	 */
	private static class Evento {
		int numRegisto;
		String dataEvento, horaEvento, assunto, descricao;
	}

	/**
	 * fromNotification: started by CEventosNotify's notification, outside any activity, so it needs
	 * a new task; SINGLE_TOP makes a tap while the agenda is on top reload it (onNewIntent).
	 */
	public static Intent GetBaseIntent(Context ctx, boolean fromNotification) {
		Intent intent = new Intent(ctx, frmEventos.class);
		if (fromNotification)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle b = new Bundle();
		intent.putExtras(b);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		setTitle("Agenda de Eventos");
		bigscr = Funcoes.boolean_IsBigDisplay();
		if (bigscr)
			setContentView(R.layout.frmeventos0_tab);
		else
			setContentView(R.layout.frmeventos0);

		// By default the agenda shows the coming week
		edatEventoAte = (Edata) findViewById(R.id.edatEventoAte);
		// Today's AMD text is turned into a calendar, 7 days are added with the "d" unit, and the
		// result goes back to the AMD text that _setDataAMD expects.
		edatEventoAte._setDataAMD(Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", 7, Funcoes.string_getCurrentDateAMD())));
		edatEventoAte.setOnClicouListener(new Edata.onClicouListener() {
			@Override
			public void onClicou(String value) {
				// A new or cleared date reloads at once; the date is read again inside
				// CarregaEventos.
				CarregaEventos();
			}
		});

		butNovoEvento = (EButton) findViewById(R.id.butNovoEvento);
		butNovoEvento._setAutoResizeImgs(false);
		butNovoEvento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 asks frmEventosIns for a new event; row clicks pass an existing NumRegisto
				// instead.
				startActivityForResult(frmEventosIns.GetBaseIntent(m_ctx, 0), FRMEVENTOS_INS);
			}
		});

		lvwEventos = (ListView) findViewById(R.id.lvwEventos);
		m_adapter = new EventosAdapter();
		lvwEventos.setAdapter(m_adapter);
		lvwEventos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id comes from getItemId, so it is the event's NumRegisto, cast to the int that
				// GetBaseIntent takes.
				startActivityForResult(frmEventosIns.GetBaseIntent(m_ctx, (int) id), FRMEVENTOS_INS);
			}
		});

		CarregaEventos();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it rather than the one that first
		// created the activity.
		setIntent(intent);
		CarregaEventos();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// frmEventosIns answers RESULT_OK only after saving
		if (requestCode == FRMEVENTOS_INS && resultCode == RESULT_OK)
			CarregaEventos();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void CarregaEventos() {
		// Each call starts its own task, and each task replaces the list when it finishes, so the
		// list shows the last task to finish.
		new LoadEventos(edatEventoAte._getDataAMD()).execute();
	}

	/**
	 * Reads the events notified to this user (an empty UtilizadorAviso means everyone, as in
	 * CEventosNotify) or created by him. A cleared date shows them all.
	 */
	private class LoadEventos extends AsyncTask<Void, Void, Boolean> {
		private String m_ate, m_erro = "";
		/**
		 * Filled on the background thread, so the adapter's list is never touched off the UI
		 * thread.
		 */
		private ArrayList<Evento> m_lista = new ArrayList<Evento>();

		LoadEventos(String ate) {
			m_ate = ate;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ArrayList<String> args = new ArrayList<String>();
			// The user match wraps the names in ';'. For example, UtilizadorAviso "U1;U2;" becomes
			// ";u1;u2;"; user "u2" gives the probe ";u2;", which is found, while user "u" gives
			// ";u;", which is not.
			String sql = "Select NumRegisto, DataEvento, HoraEvento, Assunto, Descricao from TabEventos"
					+ " Where Executado='N' and (IFNull(UtilizadorAviso,'')='' or Instr(';' || lower(UtilizadorAviso), ';' || lower(?)) > 0 or UtilizadorCriacao=?)";
			// The first parameter is the associated user with ';' added, so the match ends at a
			// separator; the second checks the creator column against config_Utilizador.
			args.add(MainMod.config_ExportVendedores.UtilAssoc + ";");
			args.add(MainMod.config_Utilizador);
			if (m_ate.length() > 0) {
				// The two clauses are ORed: an event is kept when its date is on or before the
				// chosen one, or when its notice date and time, joined as text, are at or before
				// now. The current date-time has its space removed to match the joined columns,
				// and the comparison is textual.
				sql += " and (DataEvento<=? or DataAviso || HoraAviso <=?)";
				args.add(m_ate);
				args.add(Funcoes.string_getCurrentDateTime().replace(" ", ""));
			}
			sql += " Order By DataEvento, HoraEvento";

			// A connection is opened for each load and closed in finally, whether the query
			// succeeds or fails.
			DB_Eventos DB_eventos = new DB_Eventos(m_ctx, MainMod.DB_EventosName);
			try {
				DB_eventos.open();
				Cursor cur = DB_eventos.Database().rawQuery(sql, Funcoes.stringarray_ArrayList2Array(args));
				while (cur.moveToNext()) {
					Evento ev = new Evento();
					ev.numRegisto = cur.getInt(0);
					ev.dataEvento = cur.getString(1);
					ev.horaEvento = cur.getString(2);
					ev.assunto = cur.getString(3);
					ev.descricao = cur.getString(4);
					m_lista.add(ev);
				}
				cur.close();
				return true;
			} catch (Exception e) {
				Log.e("frmEventos", e.getMessage(), e);
				m_erro = e.getMessage();
				return false;
			} finally {
				DB_eventos.close();
			}
		}

		@Override
		protected void onPostExecute(Boolean sucesso) {
			// On failure, m_lista holds only the rows read before the error, possibly none, and
			// those are shown together with the alert.
			m_eventos = m_lista;
			m_adapter.notifyDataSetChanged();
			if (!sucesso)
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Falha ao ler os eventos!\n" + m_erro, "Ok");
		}
	}

	private class EventosAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_eventos.size();
		}

		@Override
		public Object getItem(int position) {
			return m_eventos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The event's NumRegisto, not its position; the row click depends on this.
			return m_eventos.get(position).numRegisto;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Inflates only when no recycled row is offered; every field below is set each time,
			// so a reused row shows no stale data.
			if (view == null)
				view = LayoutInflater.from(m_ctx).inflate(bigscr ? R.layout.frmeventos0_row_tab : R.layout.frmeventos0_row, parent, false);
			Evento ev = m_eventos.get(position);
			// A time of "00:00" or a null time counts as none; otherwise two spaces separate the
			// time from the date.
			String hora = ev.horaEvento == null || ev.horaEvento.equals("00:00") ? "" : "  " + ev.horaEvento;
			((TextView) view.findViewById(R.id.tvDataEvento)).setText(Funcoes.string_gData(ev.dataEvento) + hora);
			((TextView) view.findViewById(R.id.tvAssunto)).setText(ev.assunto);
			String desc = ev.descricao == null ? "" : ev.descricao.trim();
			((TextView) view.findViewById(R.id.tvDescricao)).setText(desc);
			// The description panel is hidden when the description is null or blank.
			view.findViewById(R.id.loDescEvento).setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
