/*
 * Records one action entry (the MovAcoes table) for the item whose id arrives in the launching
 * Intent: an action, a date, start and end times, start, end and total kilometres, total hours,
 * and optionally a GPS position. onCreate picks a layout, reads the extras, wires every control,
 * disables editing and calls CarregaLancamento. That method reads the database on a worker thread
 * and sets m_modo to "A" (update) or "N" (insert), then fills the widgets on the main thread.
 * Choosing an action enables editing and may start a GPS read; the save button validates the
 * inputs and calls GravaRegisto, which inserts or updates according to m_modo.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class frmObrasMov_Acoes_Ins extends Activity {
	
	Context mctx;

	CTabPesqAcoes m_ctabpesqAcoes;
	
	Ehora m_ehoraIni;
	Edata m_edata;
	EButton m_butGravar;
	EButton m_butCancelar;
	Ehora m_ehoraFim;
	EValor m_evalKMIni;
	EValor m_evalKMFim;
	LinearLayout m_loKilometragem;
	LinearLayout m_loTempos;
	ImageButton m_butKmInI_Mais, m_butKmInI_Menos;
	ImageButton m_butKmFim_Mais, m_butKmFim_Menos;
	ImageButton m_butTotalKm_Mais, m_butTotalKm_Menos;
	
	/**
	 * Set by GravaRegisto from CheckCompleto and read after a successful save, to warn that the
	 * record was stored as incomplete.
	 */
	boolean m_lastcompleto=true;

	EValor m_evalTotalKM;
	EValor m_evalTotalHoras;
	VerticalScrollView vscv;
	boolean bigscr;
	
	/**
	 * Set on the worker thread in CarregaLancamento when an existing row is loaded.
	 */
	boolean m_retorno_carrega_lancamento=false;
	String m_id="";
    ObraServicos m_obraServicos;

    EGPS m_gps=null;
    /**
     * Filled asynchronously by the EGPS listener. It stays null until a fix arrives, and
     * GravaRegisto then writes no coordinates from it.
     */
    Location m_location=null;

    /**
     * "N" means the save inserts a new row and "A" means it updates the row numbered m_NumRegisto.
     * It stays empty until the background load assigns it.
     */
    String m_modo = "";
    /**
     * Starts as the extra passed in and is replaced, on the main thread, by the NumRegisto of the
     * loaded record.
     */
    int m_NumRegisto=0;
    boolean m_edit=false;
    RegistoMovAcao m_RegMovAcao;

    /**
     * Builds the Intent that opens this screen. The keys Id, Edit and NumRegisto must match the
     * ones onCreate reads back.
     */
    public static Intent GetBaseIntent(Context ctx, String iid, int NumRegisto, boolean edit) {
		Intent i_ret = new Intent(ctx, frmObrasMov_Acoes_Ins.class);
		Bundle bu = new Bundle();
		bu.putString("Id", iid);
        bu.putBoolean("Edit", edit);
		bu.putInt("NumRegisto",NumRegisto);
		i_ret.putExtras(bu);
		return i_ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		setTitle("Lançamento de Ações");
		bigscr = Funcoes.boolean_IsBigDisplay();
		// Each displaySize value selects a small (2), medium (0) or large (1) layout. All three
		// must define the same view ids used below.
		if (MainMod.displaySize == 2) {
			setContentView(R.layout.frmobras_mov_acoes_ins_peq);
		} else if (MainMod.displaySize == 0) {
			setContentView(R.layout.frmobras_mov_acoes_ins_med);
		} else if (MainMod.displaySize == 1) {
			setContentView(R.layout.frmobras_mov_acoes_ins_gra);
		}

		Bundle bu = getIntent().getExtras();
		if (bu != null) {
			m_id = bu.getString("Id");
            m_edit = bu.getBoolean("Edit");
			m_NumRegisto = bu.getInt("NumRegisto");
		}

		vscv = (VerticalScrollView) findViewById(R.id.frmobras_mov_acoes_ins_scrollview1);
		vscv._setScrollableListviews(false);

        m_gps=new EGPS(mctx);

		m_butKmInI_Mais = (ImageButton) findViewById(R.id.frmobras_mov_acoes_ins_evalKMIni_butMais);
		m_butKmInI_Mais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Raising the start reading pulls the end reading along, so the end is never below
				// the start. For example, start 100 and end 100 become 101 and 101, and the total
				// becomes 0.
				m_evalKMIni._setValor(m_evalKMIni._getValor() + 1);
				if (m_evalKMFim._getValor() < m_evalKMIni._getValor()) {
					m_evalKMFim._setValor(m_evalKMIni._getValor());
				}
				CalculaTotaisKM();
			}
		});
		m_butKmInI_Menos = (ImageButton) findViewById(R.id.frmobras_mov_acoes_ins_evalKMIni_butMenos);
		m_butKmInI_Menos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start reading cannot go below zero. The total is only recalculated when a
				// change was made.
				if (m_evalKMIni._getValor() > 0) {
					m_evalKMIni._setValor(m_evalKMIni._getValor() - 1);
					CalculaTotaisKM();
				}
			}
		});
		m_butKmFim_Mais = (ImageButton) findViewById(R.id.frmobras_mov_acoes_ins_evalKMfim_butMais);
		m_butKmFim_Mais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_evalKMFim._setValor(m_evalKMFim._getValor() + 1);
				CalculaTotaisKM();
			}
		});
		m_butKmFim_Menos = (ImageButton) findViewById(R.id.frmobras_mov_acoes_ins_evalKMfim_butMenos);
		m_butKmFim_Menos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The end reading cannot be lowered below the start or below zero. With start 50
				// and end 50 the click does nothing.
				if (m_evalKMFim._getValor() <= m_evalKMIni._getValor()) {
					return;
				}
				if (m_evalKMFim._getValor() <= 0) {
					return;
				}
				m_evalKMFim._setValor(m_evalKMFim._getValor() - 1);
				CalculaTotaisKM();
			}
		});
		m_butTotalKm_Mais = (ImageButton) findViewById(R.id.frmobras_mov_acoes_ins_evalTotalKM_butMais);
		m_butTotalKm_Mais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The total can be adjusted by hand without touching start or end. If the three
				// values then disagree, the save handler zeroes start and end.
				m_evalTotalKM._setValor(m_evalTotalKM._getValor() + 1);
			}
		});
		m_butTotalKm_Menos = (ImageButton) findViewById(R.id.frmobras_mov_acoes_ins_evalTotalKM_butMenos);
		m_butTotalKm_Menos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_evalTotalKM._getValor() <= 0) {
					return;
				}
				m_evalTotalKM._setValor(m_evalTotalKM._getValor() - 1);
			}
		});

		m_loKilometragem = (LinearLayout) findViewById(R.id.frmobras_mov_acoes_ins_loKilometragem);
		m_loTempos = (LinearLayout) findViewById(R.id.frmobras_mov_acoes_ins_loTempos);

		m_butGravar = (EButton) findViewById(R.id.frmobras_mov_acoes_ins_butGravar);
		m_butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An incomplete record can only be saved if the same id has no other incomplete
				// record open. A complete record skips this check.
				if (!CheckCompleto()) {
					if (TemIncompletos()) {
						VibraSounds.Play_Fail(mctx);
						Alert al=new Alert(mctx);
						al.ShowInfoAlert("Atenção","Já existe um registo incompleto em aberto!","OK");
						return;
					}
				}

				if (m_evalTotalHoras._getValor() < 0) {
					VibraSounds.Play_Fail(mctx);
					Alert al=new Alert(mctx);
					al.ShowInfoAlert("Atenção","O total de horas tem que ser positivo!","OK");
					return;
				}
				if (m_ehoraIni._getHoraHH_MM().trim().length() > 0) {
					if (m_ehoraFim._getHoraHH_MM().trim().length() > 0) {
						// The two times are compared as text, so the rule relies on the HH:MM
						// format sorting in time order, for example "09:30" before "10:00".
						if (m_ehoraIni._getHoraHH_MM().compareTo(m_ehoraFim._getHoraHH_MM()) > 0) {
							VibraSounds.Play_Fail(mctx);
							Alert al=new Alert(mctx);
							al.ShowInfoAlert("Atenção","A hora inicial tem que ser anterior à hora final!","OK");
							return;
						}
					}
				}
				if (m_evalKMIni._getValor() < 0 || m_evalKMFim._getValor() < 0) {
					VibraSounds.Play_Fail(mctx);
					Alert al=new Alert(mctx);
					al.ShowInfoAlert("Atenção","A quilometragem tem que ser positiva!","OK");
					return;
				}
				// If only a start reading was given, the end is set equal to it, which gives a
				// distance of zero instead of failing the next check.
				if (m_evalKMIni._getValor() > 0) {
					if (m_evalKMFim._getValor() == 0) {
						m_evalKMFim._setValor(m_evalKMIni._getValor());
					}
				}
				if (m_evalKMIni._getValor() > m_evalKMFim._getValor()) {
					VibraSounds.Play_Fail(mctx);
					Alert al=new Alert(mctx);
					al.ShowInfoAlert("Atenção","A quilometragem inicial tem que ser menor que a final!","OK");
					return;
				}

				if (m_ctabpesqAcoes._getConteudo().Codigo.trim().length() == 0) {
					VibraSounds.Play_Fail(mctx);
					Alert al=new Alert(mctx);
					al.ShowInfoAlert("Atenção","Tem que selecionar uma ação!","OK");
					return;
				}
				
				if (m_edata._getDataAMD().trim().length() == 0) {
					VibraSounds.Play_Fail(mctx);
					Alert al=new Alert(mctx);
					al.ShowInfoAlert("Atenção","Tem que selecionar uma data válida!","OK");
					return;
				}
				// A hand-edited total wins over the readings. For example, start 100, end 120 and
				// total 25 are saved as 0, 0 and 25.
				if (((m_evalKMFim._getValor() - m_evalKMIni._getValor()) != (m_evalTotalKM._getValor()))) {
					m_evalKMIni._setValor(0);
					m_evalKMFim._setValor(0);
				}
				// The caller only receives RESULT_OK after the row has been written. On a database
				// error GravaRegisto has already shown the message and the screen stays open.
				if (GravaRegisto()) {
					if (!m_lastcompleto) {
						Toast.makeText(mctx, "Registo ficou incompleto!", Toast.LENGTH_LONG).show();
					}
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		m_butCancelar = (EButton) findViewById(R.id.frmobras_mov_acoes_ins_butCancelar);
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		m_ctabpesqAcoes = (CTabPesqAcoes) findViewById(R.id.frmobras_mov_acoes_ins_ctabPesqAcoes);
		m_ctabpesqAcoes._Init(mctx, false);
		// The lookup lists only actions whose ProcEncerra is 0 or null.
		m_ctabpesqAcoes._setAdditionalAndSQL(" and ifnull(ProcEncerra,0)=0");
		m_ctabpesqAcoes.setOnClicouListener(new CTabPesqAcoes.onClicouListener(){
				@Override
				public void onClicou(CTabAcoes obj){
					// Selecting an action unlocks the fields. SetEnabled also shows or hides the
					// kilometre section according to the new action's KmRegista.
					SetEnabled(true);
					// A position is only requested for actions with RegistaGPS set to 1. It
					// arrives later through the listener, so a save made before the fix arrives
					// has no coordinates.
					if(m_ctabpesqAcoes._getConteudo().RegistaGPS==1){
                        m_gps.setOnLocationReadListener(new EGPS.onLocationReadListener(){
                            @Override
                            public void onLocationRead(Location location){
                                m_location=location;
                            }
                        });
                        m_gps.getLocation();
                    }
				}
		});

		m_edata = (Edata) findViewById(R.id.frmobras_mov_acoes_ins_edatData);
		m_edata._setDataNow();

		m_ehoraIni = (Ehora) findViewById(R.id.frmobras_mov_acoes_ins_ehorIni);
		// Changing either time recalculates the total hours, using the selected action's minimum
		// and fraction rules.
		m_ehoraIni.setOnEhoraAlertListener(new Ehora.onEhoraAlertListener() {
			@Override
			public void onEhoraAlert(String texto) {
				CalculaTotaisHoras();
			}
		});

		m_ehoraFim = (Ehora) findViewById(R.id.frmobras_mov_acoes_ins_ehorFim);
		m_ehoraFim.setOnEhoraAlertListener(new Ehora.onEhoraAlertListener() {
			@Override
			public void onEhoraAlert(String texto) {
				CalculaTotaisHoras();
			}
		});

		m_evalKMIni = (EValor) findViewById(R.id.frmobras_mov_acoes_ins_evalKMIni);
		m_evalKMIni._setEditOnAlert(true);
		m_evalKMIni._setNumDec(0);
		// Typing a start reading applies the same rule as the plus button: the end is raised to
		// the start whenever it is lower.
		m_evalKMIni.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double v) {
				if (m_evalKMFim._getValor() < m_evalKMIni._getValor()) {
					m_evalKMFim._setValor(m_evalKMIni._getValor());
				}
				CalculaTotaisKM();
			}
		});

		m_evalKMFim = (EValor) findViewById(R.id.frmobras_mov_acoes_ins_evalKMfim);
		m_evalKMFim._setNumDec(0);
		m_evalKMFim._setEditOnAlert(true);
		m_evalKMFim.setOnValorAlertListener(new EValor.onValorAlertListener() {
			@Override
			public void onValorAlert(double v) {
				CalculaTotaisKM();
			}
		});

		m_evalTotalKM = (EValor) findViewById(R.id.frmobras_mov_acoes_ins_evalTotalKM);
		m_evalTotalKM._setNumDec(0);
		m_evalTotalKM._setEditOnAlert(true);

		m_evalTotalHoras = (EValor) findViewById(R.id.frmobras_mov_acoes_ins_evalTotalHoras);
		// The number of decimals for the hours total comes from the general quantity-decimals
		// setting, not a fixed value.
		m_evalTotalHoras._setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalTotalHoras._setEditOnAlert(true);

        // Editing stays off until an action is chosen through the lookup listener.
        SetEnabled(false);

        // The load runs in the background. The widgets are filled afterwards by a task posted to
        // the main thread.
        CarregaLancamento(m_id);
	}

    /**
     * Reports whether the same id has another incomplete record, other than the one being edited,
     * in MovAcoes. It only runs the query in "A" mode. In "N" mode the load has already found no
     * open incomplete record for the id, so it returns false. A query error also yields false.
     */
    private boolean TemIncompletos(){
        if(!m_modo.equals("A")){
            return false;
        }
        boolean ret=false;
        DB_Obras dbObras=new DB_Obras(mctx,MainMod.DB_ObrasName);
        try{
            dbObras.open();
            Cursor cursor=dbObras.Database().rawQuery("Select * from MovAcoes "+
                    "where id=? and ifnull(completo,0)=0 and numregisto<>? LIMIT 1",
                    new String[]{m_id,String.valueOf(m_NumRegisto)});
            if(cursor!=null){
                ret=cursor.moveToFirst();
                cursor.close();
            }
        }catch(Exception e){}
        finally{
            dbObras.close();
        }
        return ret;
    }

	/**
	 * Derives the hours total from the date and the two times. The difference in "n" units is
	 * divided by 60. A result at or below the action's HoraQuantMinima becomes that minimum.
	 * Anything above it is rounded up to a whole multiple of HorasFracoes. For example, 10:00 to
	 * 11:20 is 80/60 = 1.333 hours; with a minimum of 1 and a fraction of 0.5 this gives 2.667
	 * fractions, rounded up to 3, which is 1.5 hours. 09:00 to 09:30 is 0.5 hours, which becomes
	 * the minimum of 1.
	 */
	private void CalculaTotaisHoras() {
	    String Ihora=m_ehoraIni._getHoraHH_MM(),Fhora=m_ehoraFim._getHoraHH_MM();
		GregorianCalendar iCal=Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(m_edata._getDataAMD(),Ihora);
		GregorianCalendar fCal=Funcoes.gregoriancalendar_GetCalendarFromDataAMDHHMM(m_edata._getDataAMD(),Fhora);
		// If either time cannot be turned into a calendar, for example because it is blank, the
		// total is reset to zero.
		if(iCal==null || fCal==null){
			m_evalTotalHoras._setValor(0);
			return;
		}
		double totalminutos=Funcoes.int_DateDiff("n",iCal, fCal),totalhoras;
		totalhoras=(totalminutos/60);
		double vcalculado;
		if(totalhoras<=m_ctabpesqAcoes._getConteudo().HoraQuantMinima){
			vcalculado=m_ctabpesqAcoes._getConteudo().HoraQuantMinima;
		}
		else{
			// round up to a whole number of hour fractions
			double fracoes=totalhoras/m_ctabpesqAcoes._getConteudo().HorasFracoes;
			vcalculado=(int)Math.ceil(fracoes);
			Funcoes.double_Arredonda(fracoes,2,3);
			vcalculado=(vcalculado*m_ctabpesqAcoes._getConteudo().HorasFracoes);
		}
		m_evalTotalHoras._setValor(vcalculado);
	}

	/**
	 * Writes the form to MovAcoes and returns false after showing an alert if the database throws.
	 * Completo is stored from CheckCompleto, Enviado is reset to 0, and DataSys is stamped with
	 * the current date and time on every save.
	 */
	private boolean GravaRegisto() {
        m_lastcompleto = CheckCompleto();
        ContentValues args = new ContentValues();
        args.put("id", m_id);
        args.put("Acao", m_ctabpesqAcoes._getConteudo().Codigo);
        args.put("Data", m_edata._getDataAMD());
        args.put("HoraIni", m_ehoraIni._getHoraHH_MM());
        args.put("HoraFim", m_ehoraFim._getHoraHH_MM());
        args.put("KMIni", m_evalKMIni._getValor());
        args.put("KMFim", m_evalKMFim._getValor());
        args.put("KMTotal", m_evalTotalKM._getValor());
        args.put("HorasTotal", m_evalTotalHoras._getValor());
        args.put("Completo", m_lastcompleto);
        args.put("Enviado", 0);
        args.put("DataSys",Funcoes.string_getCurrentDateTime());
        DB_Obras dbObras = new DB_Obras(mctx, MainMod.DB_ObrasName);
        try {
            dbObras.open();
		    if(m_modo.equals("N")){
                // On insert, coordinates are added only when the action asks for GPS and a fix has
                // arrived. Commas are replaced by dots so the stored text uses a dot as separator.
                if(m_ctabpesqAcoes._getConteudo().RegistaGPS==1) {
                    if (m_location != null) {
                        String longitude = String.valueOf(m_location.getLatitude());
                        String latitude = String.valueOf(m_location.getLongitude());
                        longitude = longitude.replace(",", ".");
                        latitude = latitude.replace(",", ".");
                        args.put("Latitude", longitude);
                        args.put("Longitude", latitude);
                    }
                }
                else{
                    args.put("Latitude", "");
                    args.put("Longitude", "");
                }
                // insertOrThrow turns an insert failure into an exception, which the catch block
                // reports to the user.
                dbObras.Database().insertOrThrow("MovAcoes", "", args);
            }else{
                // On update, the main fields are overwritten first. Latitude and Longitude are
                // then each written in a separate update that only matches when the stored value
                // has at most one character, so existing coordinates are kept.
                dbObras.Database().update("MovAcoes", args, "NumRegisto=?", new String[]{String.valueOf(m_NumRegisto)});
                // coordinates are only written where the record has none yet
                ContentValues args2=new ContentValues();
                if(m_ctabpesqAcoes._getConteudo().RegistaGPS==1) {
                        if (m_location != null) {
                            args2.put("Latitude", String.valueOf(m_location.getLatitude()).replace(",", "."));
                        }else{
                            args2.put("Latitude", "");
                        }
                }
                else{
                    args2.put("Latitude", "");
                }
                dbObras.Database().update("MovAcoes", args2, "NumRegisto=? and length(Latitude)<=1 " ,new String[]{String.valueOf(m_NumRegisto)});
                ContentValues args3=new ContentValues();
                if(m_ctabpesqAcoes._getConteudo().RegistaGPS==1) {
                    if (m_location != null) {
                        args3.put("Longitude", String.valueOf(m_location.getLongitude()).replace(",", "."));
                    }else{
                        args3.put("Longitude", "");
                    }
                }
                else{
                    args3.put("Longitude", "");
                }
                dbObras.Database().update("MovAcoes", args3, "NumRegisto=? and length(Longitude)<=1 " ,new String[]{String.valueOf(m_NumRegisto)});
            }
			dbObras.close();
		} catch (Exception ex) {
			Alert alert = new Alert(mctx);
			VibraSounds.Play_Fail(mctx);
			alert.ShowInfoAlert("Atenção!", ex.getMessage(), "OK").show();
			dbObras.close();
			return false;
		}
		return true;
	}

	/**
	 * Sets the total to end minus start. A negative difference leaves the current total unchanged;
	 * for example, start 120 and end 100 keep whatever total was shown.
	 */
	private void CalculaTotaisKM() {
		double v = m_evalKMIni._getValor();
		v = m_evalKMFim._getValor() - v;
		if (v >= 0) {
			m_evalTotalKM._setValor(v);
		}
	}

	/**
	 * Toggles all editable fields and the save button. The AWvendedor_NSBloqTotalHoras setting
	 * keeps the hours total locked even when editing is on.
	 */
	private void SetEnabled(boolean enabled) {
		m_ehoraFim.setEnabled(enabled);
		m_ehoraIni.setEnabled(enabled);
		m_evalKMIni.setEnabled(enabled);
		m_evalKMFim.setEnabled(enabled);
		m_evalTotalKM.setEnabled(enabled);
		m_evalTotalHoras.setEnabled(enabled);
		m_butGravar.setEnabled(enabled);
		m_evalTotalHoras.setEnabled(enabled);
		if (MainMod.config_UtilConfGeral.AWvendedor_NSBloqTotalHoras == 1) {
			m_evalTotalHoras.setEnabled(false);
		}

		// Actions that do not record kilometres hide the section and zero all three readings, so
		// no distance is saved for them.
		if (m_ctabpesqAcoes._getConteudo().KmRegista == 1) {
			m_loKilometragem.setVisibility(View.VISIBLE);
		} else {
			m_loKilometragem.setVisibility(View.GONE);
			m_evalTotalKM._setValor(0);
			m_evalKMIni._setValor(0);
			m_evalKMFim._setValor(0);
		}
	}

	/**
	 * Decides the Completo flag. A record is complete only if it has an action and a date, the
	 * times are both filled or both empty, the readings are both nonzero or both zero, the hours
	 * total is positive, and the total kilometres are positive when the action records kilometres.
	 * For example, a start time of 09:00 with no end time makes the record incomplete.
	 */
	private boolean CheckCompleto() {
		if (m_ctabpesqAcoes._getConteudo().Codigo.trim().length() == 0) {
			return false;
		} else if (m_edata._getDataAMD().trim().length() == 0) {
			return false;
		}
		if (m_ehoraIni._getHoraHH_MM().trim().length() > 0 || m_ehoraFim._getHoraHH_MM().trim().length() > 0) {
			if (m_ehoraIni._getHoraHH_MM().trim().length() == 0) {
				return false;
			} else if (m_ehoraFim._getHoraHH_MM().trim().length() == 0) {
				return false;
			}
		}
		if (m_evalKMIni._getValor() > 0 || m_evalKMFim._getValor() > 0) {
			if (m_evalKMIni._getValor() == 0) {
				return false;
			} else if (m_evalKMFim._getValor() == 0) {
				return false;
			}
		}
		if (m_evalTotalHoras._getValor() <= 0) {
			return false;
		}
		if (m_ctabpesqAcoes._getConteudo().KmRegista == 1 && m_evalTotalKM._getValor() <= 0) {
			return false;
		}
		return true;
	}

    /**
     * Loads the record to edit or resume. The database work runs on a single-thread executor, and
     * the widgets are filled through a Handler on the main looper because views may only be
     * touched from the main thread.
     */
    private boolean CarregaLancamento(final String iid){
        m_retorno_carrega_lancamento=false;
        final RegistoMovAcao m_rmobrasacoes = new RegistoMovAcao();
        ExecutorService es= Executors.newSingleThreadExecutor();
        final Handler handler=new Handler(Looper.getMainLooper());
        es.execute(new Runnable(){
            public void run(){
                DB_Obras dbObras = null;
                Cursor cursor = null;
                try {
                    dbObras = new DB_Obras(mctx, MainMod.DB_ObrasName);
                    dbObras.open();
                    MainMod.Attach_Empresa(mctx, dbObras);
                    StringBuilder sql = new StringBuilder();
                    ArrayList<String> parm = new ArrayList<String>();
                    // In edit mode the row is read by NumRegisto. Otherwise the screen looks for
                    // an incomplete row for the id, and finding one switches the mode to "A" so
                    // that the save updates that row instead of adding another.
                    if(m_edit){
                        m_modo = "A";
                        parm.add(String.valueOf(m_NumRegisto));
                        sql.append("Select * from MovAcoes Where NumRegisto=? ");
                    }else{
                        m_modo = "N";
                        parm.add(m_id);
                        sql.append("Select * from MovAcoes Where ifnull(completo,0)=0 and id=? ");
                    }
                    m_obraServicos = null;
                    cursor = dbObras.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(parm));
                    if (cursor != null) {
                        if ((cursor.getCount() > 0)){
                            if(cursor.moveToFirst()) {
                                m_rmobrasacoes.LoadFromCursor(cursor);
                                m_retorno_carrega_lancamento = true;
                                m_modo = "A";
                            }
                        }
                        cursor.close();
                    }
                    dbObras.close();
                }catch (Exception ex){
                    ex.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dbObras != null) {
                        dbObras.close();
                    }
                }
                // This runs even when nothing was loaded or the query failed, so the widgets then
                // receive the values of a fresh RegistoMovAcao.
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        m_ctabpesqAcoes._setConteudo(m_rmobrasacoes.Acao, true);
                        m_edata._setDataAMD(m_rmobrasacoes.Data);
                        m_ehoraIni._setHoraHH_MM(m_rmobrasacoes.HoraIni);
                        m_ehoraFim._setHoraHH_MM(m_rmobrasacoes.HoraFim);
                        m_evalKMIni._setValor(m_rmobrasacoes.KMIni);
                        m_evalKMFim._setValor(m_rmobrasacoes.KMFim);
                        m_evalTotalKM._setValor(m_rmobrasacoes.KMTotal);
                        m_evalTotalHoras._setValor(m_rmobrasacoes.HorasTotal);
                        m_NumRegisto = m_rmobrasacoes.NumRegisto;
                        // A new entry starts with today's date and the current time as its start
                        // time, overriding the values just copied in.
                        if (m_modo.equals("N")) {
                            m_ehoraIni._setHoraHH_MM(Funcoes.string_getCurrentTime());
                            m_edata._setDataNow();
                        }
                    }
                });
            }
        });
        // shutdown lets the queued task finish and then releases the executor's thread.
        es.shutdown();
        return m_retorno_carrega_lancamento;
    }

	private boolean CheckÎnputs() {
		return true;
	}
}
