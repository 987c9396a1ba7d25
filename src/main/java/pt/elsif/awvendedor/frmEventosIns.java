/*
 * Shows a full-screen form for creating or editing one TabEventos row in the events database,
 * keyed by the NumRegisto extra that GetBaseIntent puts in the launching Intent. onCreate wires
 * the widgets and then starts LoadDados, which loads the user list, reads the row in the
 * background and fills the form, using today's registration date and 00:00 hours when no row
 * matches. Pressing save runs field checks, CheckTempoPrevisto and, depending on ControloAgenda in
 * ConfigEventos, VerificaColisoes. GravaEvento then copies the widget values on the UI thread and
 * inserts or updates the row in the background. mNumRegisto and mCliFor are shared by all these
 * steps.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class frmEventosIns extends Activity {
	// Layout
	private TextView tvTitle;
	private EditText txtCodigo, txtAssunto, txtDescricao;
	private CTabPesqClientes pesqTabClientes;
	private CTabPesqFornece pesqTabFornece;
	private CTabPesqObras pesqObras;
	private CTabPesqProdutos pesqTabProdutos;
	private Edata edatRegisto, edatDataEvento, edatDataAviso;
	private Ehora ehorHoraEvento, ehorHoraAviso;
	private EditText txtObservaExe;
	private ListViewManager lvwUtilizadores;
	private CheckBox chkInibirMensagens, chkExecutado;
	private EValor evalDias, evalTempoPrevisto;
	private RadioButton radCli, radFor;
	private Button butGravar, butCancelar;
	// fim Layout

	private int mNumRegisto = 0;
	private Context mctx;
	private boolean bigscr, mNovoEvento = false;
	/**
	 * mCliFor is "C" for client, "F" for supplier or empty; it picks which search widget's code is
	 * saved as Entidade and is written to the CliFor column.
	 */
	private String mCliFor = "", mNumObra = "", mObraDesc = "";
	
	/**
	 * Returns an error message when the forecast hours would run past midnight of the event day,
	 * or an empty string when the check passes or no event hour is set; the save button stops on
	 * any non-empty result.
	 */
	private String CheckTempoPrevisto() {
		if (ehorHoraEvento._getHoraHH_MM().trim().length() == 0)
			return "";
		
		String codigo = txtCodigo.getText().toString();
		String dataevento = edatDataEvento._getDataAMD();
		String horaevento = ehorHoraEvento._getHoraHH_MM();
		double tempoprevisto = evalTempoPrevisto._getValor();

		// Calcula hora inicio / hora final
		GregorianCalendar dtInicio = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(dataevento, horaevento);
		GregorianCalendar dtFinal = (GregorianCalendar) dtInicio.clone();
		dtFinal.add(Calendar.MINUTE, (int) tempoprevisto * 60);

		// Verifica se o tempo previsto do evento não ultrapassa a meia-noite
		// Verifica com base no tempo entre a hora inicio do evento, e a meia
		// noite
		// ex. Evento das 20h00 só pode durar 4 horas (até à meia-noite)
		GregorianCalendar dtMeiaNoite = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(dataevento, "00:00");
		// Moving the event day's 00:00 forward one day gives the midnight that ends the event day,
		// so diffms is the time left from the start hour to that midnight.
		dtMeiaNoite.add(Calendar.DAY_OF_MONTH, 1);
		long diffms = dtMeiaNoite.getTimeInMillis() - dtInicio.getTimeInMillis();
		// Dividing milliseconds by 1000 gives whole seconds, not hours; the conversion to hours
		// follows.
		int horastotaisdiadevento = (int) (diffms / 1000);

		// This value is in hours up to midnight. An event at 20:00 leaves
		// 14400 s, 4 h, so a forecast of exactly 4 passes while 4.01 is rejected.
		double horastotais = horastotaisdiadevento / 60.0 / 60.0;
		if (tempoprevisto > horastotais) {
			// The limit shown is rounded to the configured number of quantity decimals, while the
			// comparison above uses the unrounded value.
			return "O tempo previsto apenas pode ir no máximo até " + Funcoes.double_Arredonda(horastotais, MainMod.config_ParamGeral.CasaDecQuant) + " horas.";
		}
		
		return "";
	}	

	/**
	 * Returns a message naming the first stored, unexecuted event on the same day whose time range
	 * overlaps this one and which shares at least one checked user; returns an empty string when
	 * there is no such event, no event hour, or a SQLException occurs.
	 */
	private String VerificaColisoes() {
		if (ehorHoraEvento._getHoraHH_MM().trim().length() == 0)
			return "";

		String dataevento = edatDataEvento._getDataAMD();
		String horaevento = ehorHoraEvento._getHoraHH_MM();
		double tempoprevisto = evalTempoPrevisto._getValor();
		GregorianCalendar dataeventoinicio = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(dataevento, horaevento);

		GregorianCalendar dataeventofim = (GregorianCalendar) dataeventoinicio.clone();
		// Duration is in hours; multiplying by 60 and rounding to 0 decimals gives whole minutes,
		// so 1.5 h becomes 90 minutes.
		dataeventofim.add(Calendar.MINUTE, (int) Funcoes.double_Arredonda(tempoprevisto * 60, 0));
		// Datas formatadas (depuração)
		Funcoes.string_GetFormatedDateFromCalendar(dataeventoinicio, "yyyy-MM-dd HH:mm:ss");
		Funcoes.string_GetFormatedDateFromCalendar(dataeventofim, "yyyy-MM-dd HH:mm:ss");
		
		String retorno = "";
		DB_Eventos DB_eventos = new DB_Eventos(mctx, MainMod.DB_EventosName);
		try {
			DB_eventos.open();
			
			String rethorainiicioalmoco = "", retfiminiicioalmoco = "";
			
			// Only the first ConfigEventos row is read; if the table is empty both lunch hours
			// stay empty and no lunch adjustment is made.
			Cursor CurConfig = DB_eventos.Database().rawQuery("Select * from ConfigEventos", null);
			if (CurConfig.moveToFirst()) {
				rethorainiicioalmoco = CurConfig.getString(CurConfig.getColumnIndex("HoraIniAlmoco"));
				retfiminiicioalmoco = CurConfig.getString(CurConfig.getColumnIndex("HoraFimAlmoco"));
			}
			CurConfig.close();
			
			// The lunch adjustment applies only when both the start and end of lunch are
			// configured.
			if ((rethorainiicioalmoco.trim().length() > 0) && (retfiminiicioalmoco.trim().length() > 0)) {
				// Se o evento engloba o inicio do periodo de almoço, soma a duração do almoço ao fim do evento
				GregorianCalendar dataalmocoinicio = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(dataevento, rethorainiicioalmoco);
				GregorianCalendar dataalmocofim = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(dataevento, retfiminiicioalmoco);
				
				// An event spans lunch when it starts before the lunch start and ends after it.
				// Example: 11:00 for 2 h ends at 13:00; with lunch 12:30 to 14:00 the end moves by
				// 90 minutes to 14:30.
				if ((dataeventoinicio.getTimeInMillis() < dataalmocoinicio.getTimeInMillis()) && (dataeventofim.getTimeInMillis() > dataalmocoinicio.getTimeInMillis())) {
					dataeventofim.add(Calendar.MILLISECOND, (int)(dataalmocofim.getTimeInMillis() - dataalmocoinicio.getTimeInMillis()));
				}
			}//fim if periodo de almoço
			
			// Candidates are events on the same date that are not executed; NumRegisto<>? keeps
			// the event being edited from matching its own row.
			String sql = "Select * from TabEventos Where DataEvento=? and NumRegisto<>? and Executado='N'";
			String[] whereargs = new String[] { dataevento, String.valueOf(mNumRegisto) };
			Cursor CurFindEvento = DB_eventos.Database().rawQuery(sql, whereargs);
			while (CurFindEvento.moveToNext()) {
				boolean colisao = false, colisaoutilizador = false;
				String retassunto = CurFindEvento.getString(CurFindEvento.getColumnIndex("Assunto"));
				
				String retdataevento = CurFindEvento.getString(CurFindEvento.getColumnIndex("DataEvento"));
				String rethoraevento = CurFindEvento.getString(CurFindEvento.getColumnIndex("HoraEvento"));
				String retcodigo = CurFindEvento.getString(CurFindEvento.getColumnIndex("Codigo"));
				double rettempoprevisto = CurFindEvento.getDouble(CurFindEvento.getColumnIndex("TempoPrevisto"));
				
				GregorianCalendar dataeventoinicio1 = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(retdataevento, rethoraevento);
				GregorianCalendar dataeventofim1 = (GregorianCalendar) dataeventoinicio1.clone();
				dataeventofim1.add(Calendar.MINUTE, (int) Funcoes.double_Arredonda(rettempoprevisto * 60, 0));

				// Datas formatadas (depuração)
				Funcoes.string_GetFormatedDateFromCalendar(dataeventoinicio1, "yyyy-MM-dd HH:mm:ss");
				Funcoes.string_GetFormatedDateFromCalendar(dataeventofim1, "yyyy-MM-dd HH:mm:ss");


				// The same lunch extension is applied to each stored event, using the new event's
				// date, which equals the stored one because the query filters on DataEvento.
				if ((rethorainiicioalmoco.trim().length() > 0) && (retfiminiicioalmoco.trim().length() > 0)) {
					// Se o evento engloba o inicio do periodo de almoço, soma a duração do almoço ao fim do evento
					GregorianCalendar dataalmocoinicio = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(dataevento, rethorainiicioalmoco);
					GregorianCalendar dataalmocofim = Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(dataevento, retfiminiicioalmoco);

					if ((dataeventoinicio1.getTimeInMillis() < dataalmocoinicio.getTimeInMillis()) && (dataeventofim1.getTimeInMillis() > dataalmocoinicio.getTimeInMillis())) {
						dataeventofim1.add(Calendar.MILLISECOND, (int)(dataalmocofim.getTimeInMillis() - dataalmocoinicio.getTimeInMillis()));
					}
				}//fim if periodo de almoço

				// Verifica colisão de horas
				if ((dataeventoinicio.getTimeInMillis() >= dataeventoinicio1.getTimeInMillis())&& (dataeventofim.getTimeInMillis() <= dataeventofim1.getTimeInMillis())) {
					colisao = true;
				}
				if ((dataeventoinicio.getTimeInMillis() <= dataeventoinicio1.getTimeInMillis())&& (dataeventofim.getTimeInMillis() >= dataeventofim1.getTimeInMillis())) {
					colisao = true;
				}
				if ((dataeventoinicio.getTimeInMillis() < dataeventoinicio1.getTimeInMillis())&& (dataeventofim.getTimeInMillis() > dataeventoinicio1.getTimeInMillis())) {
					colisao = true;
				}
				if ((dataeventoinicio.getTimeInMillis() < dataeventofim1.getTimeInMillis())&& (dataeventofim.getTimeInMillis() > dataeventofim1.getTimeInMillis())) {
					colisao = true;
				}
				// A stored event with zero duration is a single instant; it collides when that
				// instant falls in [start, end) of the new event or when both events are that same
				// instant.
				if (rettempoprevisto == 0.0) {
					if (((dataeventoinicio1.getTimeInMillis() >= dataeventoinicio.getTimeInMillis())&& (dataeventoinicio1.getTimeInMillis() < dataeventofim.getTimeInMillis()))
						|| ((dataeventoinicio1.getTimeInMillis() == dataeventoinicio.getTimeInMillis())&& (dataeventofim1.getTimeInMillis() == dataeventofim.getTimeInMillis()))) {
						colisao = true;
					}
				}
				
				// Verifica colisão de utilizador
				String listautilav = CurFindEvento.getString(CurFindEvento.getColumnIndex("UtilizadorAviso"));
				if (listautilav.length() > 0) {
					String[] autari1;
					autari1 = listautilav.split(";");
					
					for (int rc = 0; rc < lvwUtilizadores._getRecordCount(); rc++) {
						if (lvwUtilizadores._getItemChecked(rc)) {
							String codigourilizador = lvwUtilizadores._getStringColumnValue(rc, "Codigo");
							if (Arrays.asList(autari1).contains(codigourilizador)) {
								colisaoutilizador = true;
								break;
							}
						}// fim if (lvwUtilizadores._getItemChecked(rc))
					}// fim for rc
				}// fim if (listautilav.length() > 0)

				// Time overlap alone is not enough, both flags must be set, and the loop stops at
				// the first such event, so only one conflicting code is reported.
				if (colisao && colisaoutilizador) {
					retorno = "Já existe um evento para esta data / hora / utlizador(es).\r\nColisão com o evento " + retcodigo;
					// Termina o Select no primeiro evento que bater
					break;
				}
			}// fim while CurFindEvento
			CurFindEvento.close();
		} catch (SQLException e) {
			// Em caso de erro não reporta colisão
		} finally {
			// The finally block closes the database on every path, including after a query error.
			DB_eventos.close();
		}

		return retorno;
	}	// fim VerificaColisoes
	
	/**
	 * Loads the event row off the UI thread and fills the form; the fields carry the row's values
	 * from doInBackground to onPostExecute, which runs on the UI thread.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;	
		private String mRetLoadDados = "";
		private String codigo = "", assunto = "", descricao = "", cliente = "", fornece = "";
		private String produto = "", dataregisto = "", dataevento = "", horaevento = "";
		private String dataaviso = "", horaaviso = "", obsexecucao = "", listautilaviso = "";
		private String inibirmensagensaviso = "", eventoexecutado = "", clifor = "";
		private double tempoprevisto = 0.0;
			
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando dados", true, false);
	        // The user list is loaded here, on the UI thread and before the query starts, so its
	        // rows exist when onPostExecute marks the users to notify.
	        lvwUtilizadores._Load();
	  	}//fim onPreExecute
	     
	    @Override
	    protected Boolean doInBackground(Void... params) {
			boolean bOK = false;

			DB_Eventos DB_eventos = new DB_Eventos(mctx, MainMod.DB_EventosName);
			try {
				DB_eventos.open();
				String sql = "Select * from TabEventos Where NumRegisto=?";
				Cursor CurEvento = DB_eventos.Database().rawQuery(sql,
						new String[] { String.valueOf(mNumRegisto) });
				// Preenche dados
				if (CurEvento.moveToNext()) {
					codigo = CurEvento.getString(CurEvento.getColumnIndex("Codigo"));
					assunto = CurEvento.getString(CurEvento.getColumnIndex("Assunto"));
					descricao = CurEvento.getString(CurEvento.getColumnIndex("Descricao"));
	
					// CliFor decides whether cliente or fornece receives Entidade; any other value
					// leaves clifor empty, and onPostExecute then falls back to client mode.
					if ((CurEvento.getString(CurEvento.getColumnIndex("CliFor")).equals("C"))) {
						cliente = CurEvento.getString(CurEvento.getColumnIndex("Entidade"));
						clifor = "C";
					} else if ((CurEvento.getString(CurEvento.getColumnIndex("CliFor")).equals("F"))) {
						fornece = CurEvento.getString(CurEvento.getColumnIndex("Entidade"));
						clifor = "F";
					}
					produto = CurEvento.getString(CurEvento.getColumnIndex("Produto"));
					mNumObra = CurEvento.getString(CurEvento.getColumnIndex("NumObra"));
					dataregisto = CurEvento.getString(CurEvento.getColumnIndex("DataRegisto"));
					dataevento = CurEvento.getString(CurEvento.getColumnIndex("DataEvento"));
					horaevento = CurEvento.getString(CurEvento.getColumnIndex("HoraEvento"));
					dataaviso = CurEvento.getString(CurEvento.getColumnIndex("DataAviso"));
					horaaviso = CurEvento.getString(CurEvento.getColumnIndex("HoraAviso"));
					obsexecucao = CurEvento.getString(CurEvento.getColumnIndex("ObservaEXE"));
					listautilaviso = CurEvento.getString(CurEvento.getColumnIndex("UtilizadorAviso"));
					inibirmensagensaviso = CurEvento.getString(CurEvento.getColumnIndex("InibirMensagens"));
					eventoexecutado = CurEvento.getString(CurEvento.getColumnIndex("Executado"));
					tempoprevisto = CurEvento.getDouble(CurEvento.getColumnIndex("TempoPrevisto"));
				} else {
					mNovoEvento = true;
					dataregisto = Funcoes.string_getCurrentDateAMD();
					horaaviso = "00:00";
					horaevento = "00:00";
				}
				CurEvento.close();
				bOK = true;
			} catch (Exception e) {
				// Any exception makes doInBackground return false, and onPostExecute shows its
				// message before the activity closes.
				Log.e("ConfSepCli_2_LoadDados", e.getMessage(), e);
				mRetLoadDados = e.getMessage();
			}finally {
				if (DB_eventos.Database().isOpen())
					DB_eventos.close();
			}
			
			return bOK;
	    }//fim doInBackground
		
	    @Override
	    protected void onPostExecute(Boolean sucesso) {
	        super.onPostExecute(sucesso);
	        pgDial.dismiss();
	        
	        Funcoes.void_setListViewHeightBasedOnChildren(lvwUtilizadores._getListView());
			
	        if (sucesso) {
	        	txtCodigo.setText(codigo);
	    		txtAssunto.setText(assunto);
	    		txtDescricao.setText(descricao);
	    		// mCliFor defaults to "C" and changes only when the row says "F"; in the default
	    		// case no radio button is checked.
	    		mCliFor = "C";
	    		if (clifor.equals("C")) {
	    			mCliFor = "C";
	    			radCli.setChecked(true);
	    			pesqTabClientes._setConteudo(cliente);
	    			pesqObras.m_Cliente = cliente;
	    		} else if (clifor.equals("F")) {
	    			mCliFor = "F";
	    			radFor.setChecked(true);
	    			pesqTabFornece._setConteudo(fornece);
	    		}
	    		pesqTabProdutos._setConteudo(produto);
	    		
	    		// Se tem cliente
	    		if (cliente.trim().length() > 0) {
	    			pesqObras.m_Cliente = cliente;
				} else {
					// Se não tem cliente (ou fornecedor)
					// Envia dados para que a pesquisa dos projetos não carregue nenhum
					// Senão carregaria todos os projetos
					pesqObras.m_Cliente = "99999999999999999999999999999999999999";
				}// fim if (cliente.trim().length() > 0)
	    		pesqObras._setConteudo(mNumObra);
	    		edatRegisto._setDataAMD(dataregisto);
	    		edatDataAviso._setDataAMD(dataaviso);
	    		ehorHoraAviso._setHoraHH_MM(horaaviso);
	    		edatDataEvento._setDataAMD(dataevento);
	    		ehorHoraEvento._setHoraHH_MM(horaevento);
	    		txtObservaExe.setText(obsexecucao);
	    		if (inibirmensagensaviso.equals("S")) {
    				chkInibirMensagens.setChecked(true);
    			}
	    		if (eventoexecutado.equals("S")) {
    				chkExecutado.setChecked(true);
    			}
	    		evalTempoPrevisto._setValor(tempoprevisto);
	    		// Marca na listview os utilizadores a avisar
				listautilaviso = ";" + listautilaviso + ";";
				for (int i = 0; i < lvwUtilizadores._getRecordCount(); i++) {
					String codigo = ";" + lvwUtilizadores._getStringColumnValue(i, "Codigo") + ";";
					// Se está na lista, passa a marcar
					if (listautilaviso.contains(codigo)) {
						lvwUtilizadores._setItemChecked(i, true);
					}// fim if listautilaviso.contains
				}// fim for i
	    		Funcoes.void_FechaTeclado(mctx, txtAssunto);
			} else {
				// On load failure the alert's callback closes the activity, whatever the user
				// answers.
				Alert myalert = new Alert(mctx);
				myalert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int retorno, String titulo, String msg, String userdata) {
						finish();
					}
				});
				myalert.ShowInfoAlert("Atenção", mRetLoadDados, "Ok");
			}// fim if (sucesso)
	  	}//fim onPostExecute
	}// fim  AsyncTask
	
	/**
	 * Saves the form: onPreExecute copies every widget value into the fields on the UI thread,
	 * doInBackground writes them to TabEventos, and onPostExecute closes the form with RESULT_OK
	 * or shows the error and keeps the form open.
	 */
	private class GravaEvento extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;	
		private String mRetMsg = "";
		private String assunto = "", descricao = "", cliente = "", fornece = "", produto = "";
		private String obra = "", dataregisto = "", dataevento = "", horaevento = "";
		private String dataaviso = "", horaaviso = "";
		private String obsexecucao = "", listautilaviso = "";
		private String inibirmensagensaviso = "N";
		private String eventoexecutado = "N";
		private double tempoprevisto = 0.0;
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        pgDial = ProgressDialog.show(mctx, "Aguarde", "Registando Evento", true, false);
			
			assunto = txtAssunto.getText().toString();
			descricao = txtDescricao.getText().toString();

			// Only the search matching mCliFor is read; with mCliFor empty, both cliente and
			// fornece stay empty.
			if (mCliFor.equals("C")) 
				cliente = pesqTabClientes._getConteudo().Codigo;
			if (mCliFor.equals("F")) 
				fornece = pesqTabFornece._getConteudo().Codigo;
			
			produto = pesqTabProdutos._getConteudo().Codigo;
			obra = pesqObras._getConteudo().NumObra;
			
			dataregisto = edatRegisto._getDataAMD();
			dataevento = edatDataEvento._getDataAMD();
			// Se estiver vazio...coloca 00:00
			horaevento = ehorHoraEvento._getHoraHH_MM();
			if (horaevento.equals("")) horaevento = "00:00";
			
			dataaviso = edatDataAviso._getDataAMD();
			// Se estiver vazio...coloca 00:00
			horaaviso = ehorHoraAviso._getHoraHH_MM();
			if (horaaviso.equals("")) horaaviso= "00:00";
			obsexecucao = txtObservaExe.getText().toString();
			
			listautilaviso = "";
			
			if (chkInibirMensagens.isChecked()) {
				inibirmensagensaviso = "S";
			}
			eventoexecutado = "N";
			if (chkExecutado.isChecked()) {
				eventoexecutado = "S";
			}
			tempoprevisto = evalTempoPrevisto._getValor();
			
			// Each checked user's code is followed by ";", so three users give "A;B;C;" and none
			// gives an empty string; LoadDados and VerificaColisoes both parse this format.
			for (int i = 0; i < lvwUtilizadores._getRecordCount(); i++) {
				if (lvwUtilizadores._getItemChecked(i)) {
					listautilaviso = listautilaviso + lvwUtilizadores._getStringColumnValue(i, "Codigo") + ";" ;
				}
			}//fim for i
			// The days value is kept as a setting so onCreate can prefill evalDias next time; the
			// cast to int drops any fraction.
			SaveSettings.setIntSetting(mctx, "dias", (int) evalDias._getValor());
	  	}//fim onPreExecute
	     
	    @Override
	    protected Boolean doInBackground(Void... params) {
			boolean bOK = false;
			
			DB_Eventos DB_eventos = new DB_Eventos(mctx, MainMod.DB_EventosName);
			try {
				DB_eventos.open();
				ContentValues values = new ContentValues();
				// New rows get an empty Codigo; updates leave out Codigo, so the stored code is
				// kept.
				if (mNumRegisto == 0) {
					values.put("Codigo", "");
				}
				values.put("Assunto", assunto);
				values.put("Descricao", descricao);
				values.put("UtilizadorAviso", listautilaviso);
				values.put("DataAviso", dataaviso);
				values.put("DataEvento", dataevento);
				values.put("HoraAviso", horaaviso);
				values.put("HoraEvento", horaevento);
				values.put("InibirMensagens", inibirmensagensaviso);
				values.put("Executado", eventoexecutado);
				values.put("Utilizador", MainMod.config_Utilizador);
				values.put("DataSys", Funcoes.string_getCalendarDate(new GregorianCalendar(), "yyyy-MM-dd HH:mm:ss"));
				values.put("ObservaEXE", obsexecucao);
				values.put("DataRegisto", dataregisto);
				values.put("NumContrato", "");
				values.put("CliFor", mCliFor);
				// Entidade is set only for "C" or "F"; with an empty mCliFor an update keeps the
				// stored Entidade and an insert omits it.
				if (mCliFor.equals("C")) {values.put("Entidade", cliente);}
				if (mCliFor.equals("F")) {values.put("Entidade", fornece);}
				values.put("Produto", produto);
				values.put("NumObra", obra);
				// Every save, updates included, resets Avisou and NumRegOri to 0 and stamps
				// DataSys and Utilizador with the current time and user.
				values.put("Avisou", 0);
				values.put("NumRegOri", 0);
				values.put("TempoPrevisto", tempoprevisto);

				if (mNumRegisto == 0) {
					values.put("UtilizadorCriacao", MainMod.config_Utilizador);
					// insertOrThrow turns an insert failure into an exception, which the catch
					// below reports through mRetMsg.
					DB_eventos.Database().insertOrThrow("TabEventos", null, values);
				} else {
					DB_eventos.Database().update("TabEventos", values, "NumRegisto=?",	new String[] { String.valueOf(mNumRegisto) });
				}// fim if mNumRegisto == 0
				bOK = true;
			} catch (Exception e) {
				Log.e("GravaEvento", e.getMessage(), e);
				mRetMsg = e.getMessage();
			}finally {
				if (DB_eventos.Database().isOpen())
					DB_eventos.close();
			}
			
			return bOK;
	    }//fim doInBackground
		
	    @Override
	    protected void onPostExecute(Boolean sucesso) {
	        super.onPostExecute(sucesso);
	        pgDial.dismiss();
	        
	        if (sucesso) {
	        	// Only a successful save returns RESULT_OK to the caller.
	        	setResult(Activity.RESULT_OK);
		    	finish();
			} else {
				Alert myAlert = new Alert(mctx);
				myAlert.ShowInfoAlert("Falha na gravação do registo", mRetMsg, "Ok");
			}// fim if (sucesso)
	  	}//fim onPostExecute
	}// fim  AsyncTask
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mctx is this activity and serves as the Context for dialogs, alerts, settings and
		// database helpers.
		mctx = this;
		bigscr = Funcoes.boolean_IsBigDisplay();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Larger screens get the tablet layout; both layouts must provide every view id looked up
		// below.
		if (bigscr) {
			setContentView(R.layout.frmeventos_ins_tab);
		} else {
			setContentView(R.layout.frmeventos_ins);
		}
        
        txtCodigo = (EditText) findViewById(R.id.txtCodigo);
        txtAssunto = (EditText) findViewById(R.id.txtAssunto);
        txtDescricao = (EditText) findViewById(R.id.txtDescricao);
        txtObservaExe = (EditText) findViewById(R.id.txtObservaExe);
        butGravar = (Button) findViewById(R.id.butGravar);
        butCancelar = (Button) findViewById(R.id.butCancelar);

		// Starts empty; LoadDados sets it to "C" or "F", and the radio buttons change it later.
		mCliFor = "";
		radCli = (RadioButton) findViewById(R.id.radCli);
		radCli.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Client mode shows the client search, clears any supplier choice and re-enables
				// the project search.
				mCliFor = "C";
				pesqTabClientes.setVisibility(View.VISIBLE);
				pesqTabFornece.setVisibility(View.GONE);
				pesqTabFornece._Clear();
				pesqObras.setEnabled(true);
			}
		});

		radFor = (RadioButton) findViewById(R.id.radFor);
		radFor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCliFor = "F";
				pesqTabClientes.setVisibility(View.GONE);
				pesqTabFornece.setVisibility(View.VISIBLE);
				pesqTabClientes._Clear();

				// Supplier mode disables and clears the project search, since that search is
				// filtered by client through m_Cliente.
				pesqObras.setEnabled(false);
				pesqObras._Clear();
			}
		});

		pesqTabClientes = (CTabPesqClientes) findViewById(R.id.pesqTabClientes);
		pesqTabClientes._Init(mctx, true, true, MainMod.DB_EventosName);
		pesqTabClientes.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			@Override
			public void onClicou(CTabClientes cliente) {
				// Picking a different client clears the chosen project so a project of the
				// previous client is not kept; picking the same client keeps it.
				if (pesqObras._getConteudo() != null) {
					if (!TextUtils.equals(pesqObras.m_Cliente, cliente.Codigo)) {
						pesqObras.m_Cliente = cliente.Codigo;
						pesqObras._Clear();
					}// fim if pesqObras.m_Cliente
				} else {
					pesqObras.m_Cliente = "88888888888888888888888888888888888888";
				}// fim if pesqObras._getConteudo()
			}
		});
		
		pesqTabFornece = (CTabPesqFornece) findViewById(R.id.pesqTabFornece);
		pesqTabFornece._Init(mctx, true, true, MainMod.DB_EventosName);

		pesqTabProdutos = (CTabPesqProdutos) findViewById(R.id.pesqTabProdutos);
		pesqTabProdutos._Init(mctx, true, true, true, MainMod.DB_EventosName);

		pesqObras = (CTabPesqObras) findViewById(R.id.pesqObras);
		pesqObras._Init(mctx, false, "88888888888888888888888888888888",	MainMod.DB_EventosName);

		butGravar = (Button) findViewById(R.id.butGravar);
		butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order and each failure shows an alert and returns without
				// saving: alert date, event date, subject, forecast time, then schedule
				// collisions.
				String retorno = "";
				if (edatDataAviso._getDataAMD().trim().length() == 0) {
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar a data de aviso!", "Ok");
					return;
				}

				if (edatDataEvento._getDataAMD().trim().length() == 0) {
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar a data do evento!", "Ok");
					return;
				}

				if (txtAssunto.getText().toString().trim().length() == 0) {
					new Alert(mctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Assunto!", "Ok");
					return;
				}
				
				// Verifica o tempo previsto, com base no tempo que o evento tem
				retorno = CheckTempoPrevisto();
				if (retorno.length() > 0) {
					new Alert(mctx).ShowInfoAlert("Atenção", retorno, "Ok");
					return;
				}

				DB_Eventos DB_eventos = new DB_Eventos(mctx,	MainMod.DB_EventosName);
				
				// Verifica se tem colisões de eventos
				int controloagenda = 0;
				DB_eventos.open();
				Cursor CurCongif = DB_eventos.Database().rawQuery("Select * from ConfigEventos", null);
				if (CurCongif != null) {
					if (CurCongif.moveToFirst()) {
						controloagenda = CurCongif.getInt(CurCongif.getColumnIndex("ControloAgenda"));
					}
					CurCongif.close();
				}
				DB_eventos.close();
				if (controloagenda > 0) {
					retorno = VerificaColisoes();
					
					if (controloagenda == 2) { // Bloqueia
						if (retorno.length() > 0) {
							new Alert(mctx).ShowInfoAlert("Atenção", retorno, "Ok");
							return;
						}
						
					} else if (controloagenda == 1) { // Avisa
						Alert myAlert = new Alert(mctx);
						myAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context ctx, int retorno, String titulo, String msg, String userdata) {
								// 1 = Continuar
								if (retorno == 1) {
									new GravaEvento().execute();
								}
							}
						});
						// With a conflict, saving waits for the two-button alert and its callback;
						// without one, it saves at once.
						if (retorno.length() > 0) {
							myAlert.Show2ButtonAlert("Atenção", retorno, "Continuar", "Cancelar");
							return;
						} 
						new GravaEvento().execute();
						return;
					}// fim if (controloagenda == 2)
				}// fim if (controloagenda>0)
				new GravaEvento().execute();
			}
		});

		butCancelar = (Button) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		chkInibirMensagens = (CheckBox) findViewById(R.id.chkInibirMensagens);
		chkExecutado = (CheckBox) findViewById(R.id.chkExecutado);
		
		// evalDias is the number of days the alert date is placed before the event date; it starts
		// from the saved "dias" setting, 0 when unset.
		evalDias = (EValor) findViewById(R.id.evalDias);
		evalDias._setNumDec(0);
		evalDias._setValor(SaveSettings.getIntSetting(mctx, "dias", 0));
		
		evalTempoPrevisto = (EValor) findViewById(R.id.evalTempoPrevisto);
		evalTempoPrevisto._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);

		lvwUtilizadores = (ListViewManager) findViewById(R.id.lvwUtilizadores);
		lvwUtilizadores._setCabHeight(45);
		lvwUtilizadores._setCheckBoxes(true);

		// Campo não visivel (NumRegisto)
		ListViewColumn numregisto1 = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwUtilizadores._addColumn(numregisto1);

		ListViewColumn numregisto = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwUtilizadores._addColumn(numregisto);

		ListViewColumn codigo = new ListViewColumn("Codigo", "Código", 80, 2, 0, "", 0);
		lvwUtilizadores._addColumn(codigo);

		ListViewColumn nome = new ListViewColumn("Login", "Login", 200, 0, 0, "", 0, false, true);
		lvwUtilizadores._addColumn(nome);

		lvwUtilizadores._setDbName(MainMod.DB_EventosName);
		// Only users with NumRegisto > 0 are listed, ordered by Login; the Codigo column is what
		// gets saved in UtilizadorAviso.
		lvwUtilizadores._setSQLStatement("Select NumRegisto as NumRegisto, Codigo as Codigo, Login as Login from Utilizador Where Utilizador.NumRegisto > 0 Order By Login ");

		// Ler o numero de registo do caller
		Bundle extras;
		extras = getIntent().getExtras();

		// A missing NumRegisto extra leaves mNumRegisto at 0, so the form opens in insert mode.
		if (extras.containsKey("NumRegisto")) {
			mNumRegisto = extras.getInt("NumRegisto");
		}// fim if (extras.containsKey("NumRegisto"))

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mNumRegisto == 0)
			tvTitle.setText("Eventos - Introdução");
		else
			tvTitle.setText("Eventos - Alteração");

		edatRegisto = (Edata) findViewById(R.id.edatRegisto);
		edatRegisto._setDataAMD(Funcoes.string_getCurrentDateAMD());
		
		edatDataEvento = (Edata) findViewById(R.id.edatDataEvento);
		// When an event date is picked and the alert date is still empty, the alert date is set
		// evalDias days earlier, so 3 gives three days before the event; a zero evalDias or an
		// empty event date changes nothing.
		edatDataEvento.setOnClicouListener(new Edata.onClicouListener() {
			@Override
			public void onClicou(String Data) {
				if (edatDataEvento._getDataAMD().trim().length() == 0)
					return;
				if (evalDias._getValor() == 0.0)
					return;
				if (edatDataAviso._getDataAMD().trim().length() != 0)
					return;
				GregorianCalendar dcalDataAviso = Funcoes.gregoriancalendar_DateAdd("d", (int) evalDias._getValor() * (-1), edatDataEvento._getDataAMD());
				String strDataAviso = Funcoes.string_GetAMDFromCalendar(dcalDataAviso);
				edatDataAviso._setDataAMD(strDataAviso);
			}
		});

		edatDataAviso = (Edata) findViewById(R.id.edatDataAviso);
		
		ehorHoraEvento = (Ehora) findViewById(R.id.ehorHoraEvento);
		// Hours start at 00:00 and are replaced by LoadDados once the row is read.
		ehorHoraEvento._setHoraHH_MM("00:00");
		
		ehorHoraAviso = (Ehora) findViewById(R.id.ehorHoraAviso);
		ehorHoraAviso._setHoraHH_MM("00:00");

		// Started last, after every widget is found and initialised, because LoadDados writes to
		// all of them.
		new LoadDados().execute();
	}	//fim onCreate

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the Intent that opens this form; pass 0 for a new event or an existing NumRegisto to
	 * edit that row.
	 */
	public static Intent GetBaseIntent(Context ctx, int numregisto) {
		Intent myIntent = new Intent(ctx, frmEventosIns.class);
		Bundle b = new Bundle();
		b.putInt("NumRegisto", numregisto);
		myIntent.putExtras(b);
		return myIntent;
	}// fim GetBaseIntent
}// fim frmEventosIns
