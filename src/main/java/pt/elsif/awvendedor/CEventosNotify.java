/*
 * Runs as a started Android service that periodically checks a per-company events database and
 * posts a notification when events due for the configured user have not yet been announced. At
 * start-up the service loads the SQLCipher native libraries. onStart then calls LoadDados, which
 * copies the active row of the Configura table into static fields of MainMod and VibraSounds, and
 * a daemon timer is armed only when that succeeds. Each tick calls CheckEventos, which reads those
 * static fields, marks the matching events as announced and posts one notification. The static
 * mOnSync flag keeps a tick from starting a check while another is still running.
 */
package pt.elsif.awvendedor;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

public class CEventosNotify extends Service {
	
/**
 * Application context captured in onStartCommand; onStart and every timer tick use it, so it must
 * be set before onStart runs.
 */
private Context mctx;
/**
 * Static, so it is shared by every instance of the service: it stays true for the whole run of
 * CheckEventos, and ticks that find it set do nothing.
 */
private static boolean mOnSync=false;
private String mUtilAvisos = "";
/**
 * Current schedule; it is replaced on each onStart and cancelled in onDestroy so that no tick
 * outlives the service.
 */
private Timer mTimer;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("CEventosNotify","onBind");
		// Returning null means clients cannot bind; the service is used only through start
		// commands.
		return null;
	}
	
	@Override
	public void onDestroy() {
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		super.onDestroy();
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default Service.onStartCommand calls onStart, so the context is assigned here,
		// before the super call, for onStart and its timer to use.
		mctx=getApplicationContext();
		// MainMod.SQLCipherLoadLibs is a process-wide flag, so once any caller has set it the
		// native libraries are not loaded again.
		if(!MainMod.SQLCipherLoadLibs){
			SQLiteDatabase.loadLibs(mctx);
			MainMod.SQLCipherLoadLibs=true;
		}
		Log.i("CEventosNotify","StartService");
	    return super.onStartCommand(intent, flags, startId);  
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Without an active configuration row there is no events database name, so no timer is
		// armed.
		if(LoadDados(mctx))
		{		
			//Verifica os eventos a cada 30 segundos
	        if(mTimer!=null)
	        	mTimer.cancel();
	        // A new daemon Timer is created each time because a cancelled Timer cannot accept new
	        // tasks; cancelling the old one first keeps repeated start commands from stacking
	        // schedules.
	        Timer timer = new Timer(true);
	        mTimer = timer;
	        // Daemon timer: the first tick comes after 20 seconds, then one every 30 seconds at a
	        // fixed delay. Each tick sleeps another 10 seconds before checking.
	        timer.schedule(new TimerTask() {
	            @Override
	            public void run() {
                   // Skips the tick while a previous check is still running, so a slow check is
                   // not started a second time.
                   if(!mOnSync){	            	
                        try {
                        	Thread.sleep(10000);                        	
				         } catch (InterruptedException e) {    
				            Log.e("CEventosNotify", e.getMessage(),e);
				         }
	            	    // The path is the app data directory, then databases/, then the name built
	            	    // by LoadDados; for a FileName of Emp1 this is dataDir/databases/Emp1_Ev.
	            	    // No check runs until that file exists.
	            	    File file = new File(mctx.getApplicationInfo().dataDir + "/databases/"+MainMod.DB_EventosName);
	                	if(file.exists()){	                		
	                    	CheckEventos(); 
	                	}
                   } 
	            }
	        }, 20000, 30000);			
		}
	}
	
	/**
	 * Returns true only when a row with activo=1 was read without error. It is static, so it can
	 * run without a service instance. Any exception while opening or reading the configuration
	 * makes it return false, and the finally block still closes the configuration database.
	 * Failures in the follow-up loads after the row was read are only logged and do not change the
	 * result.
	 */
	public static boolean LoadDados(Context ctx) {
		SQLiteDatabase m_SQL=null;
		Cursor cursor=null;
		DB_Config dbConfig=null; 
		boolean ret=false; 
		if(!MainMod.SQLCipherLoadLibs){
			SQLiteDatabase.loadLibs(ctx);
			MainMod.SQLCipherLoadLibs=true;
		}
		try{		
			// Opening and closing the device-ID database is done only for its side effects; a
			// failure here is logged and loading continues.
			DB_DeviceID mDevice = new DB_DeviceID(ctx);		
			mDevice.open();
			mDevice.close();
		}catch (Exception e) {
			Log.e("CEventosNotify", e.getMessage(),e);
		}		
		dbConfig = new DB_Config(ctx, MainMod.DB_ConfigName);
		try{
			try{
				dbConfig.open();
				m_SQL = dbConfig.Database();
				cursor = m_SQL.rawQuery("Select * from Configura where activo=1", null);
				//SELECIONA A CONFIGURAçâO SELECIONADA
				if (cursor.moveToNext())
				{
					// Only the first active row is used; if several rows have activo=1, the rest
					// are ignored.
					MainMod.WS_Service_ServerAddress = cursor.getString(cursor.getColumnIndex("ServerAddress"));
					MainMod.WS_Service_SQLServer = cursor.getString(cursor.getColumnIndex("SQLServer"));
					MainMod.WS_Service_SQLLogin = cursor.getString(cursor.getColumnIndex("SQLLogin"));
					MainMod.WS_Service_SQLPassword = cursor.getString(cursor.getColumnIndex("SQLPassword"));
					MainMod.WS_Service_SQLDataBase = cursor.getString(cursor.getColumnIndex("SQLDatabase"));
					MainMod.LastUserSelected = cursor.getString(cursor.getColumnIndex("LastUserSelected"));
					MainMod.DB_EmpresaName = cursor.getString(cursor.getColumnIndex("FileName"));
					// The events database name is the company file name plus _Ev, and both the
					// timer's file check and CheckEventos depend on it.
					MainMod.DB_EventosName = MainMod.DB_EmpresaName + "_Ev";	
					VibraSounds.TocaSonsAlerta = cursor.getInt(cursor.getColumnIndex("TocaAlertas"));
					VibraSounds.VibraAlerta = cursor.getInt(cursor.getColumnIndex("VibraAlertas"));
					MainMod.config_MaxRegGrelhas = cursor.getInt(cursor.getColumnIndex("MaxRegGrelhas"));
					MainMod.config_Utilizador = cursor.getString(cursor.getColumnIndex("Utilizador"));
					MainMod.config_ImpFatura = cursor.getInt(cursor.getColumnIndex("ImpFatura"));
					MainMod.config_ImpRecibo = cursor.getInt(cursor.getColumnIndex("ImpRecibo"));
					MainMod.config_ImpEncomenda = cursor.getInt(cursor.getColumnIndex("ImpEncomenda"));
					MainMod.config_PrinterModel = cursor.getInt(cursor.getColumnIndex("PrinterModel"));
					MainMod.config_ImpLote = cursor.getInt(cursor.getColumnIndex("ImpLote"));
					MainMod.WS_Service_SQLServerLIC = cursor.getString(cursor.getColumnIndex("SQLServerLic"));
					MainMod.WS_Service_SQLLoginLIC = cursor.getString(cursor.getColumnIndex("SQLLoginLic"));
					MainMod.WS_Service_SQLPasswordLIC = cursor.getString(cursor.getColumnIndex("SQLPasswordLic"));
					MainMod.config_ImportaImagens = cursor.getInt(cursor.getColumnIndex("ImportaImagens"));
					MainMod.Acc_Fact = cursor.getInt(cursor.getColumnIndex("Acc_Fact"));		
					MainMod.Acc_Enc = cursor.getInt(cursor.getColumnIndex("Acc_Enc"));
					MainMod.Acc_Rec = cursor.getInt(cursor.getColumnIndex("Acc_Rec"));
					MainMod.Acc_Fic = cursor.getInt(cursor.getColumnIndex("Acc_Fic"));		
					MainMod.Acc_SegVia = cursor.getInt(cursor.getColumnIndex("Acc_SegVia"));
					MainMod.Acc_ListDiv = cursor.getInt(cursor.getColumnIndex("Acc_ListDiv"));
					MainMod.Acc_Volta = cursor.getInt(cursor.getColumnIndex("Acc_Volta"));
					MainMod.PesqProTresNiveis = cursor.getInt(cursor.getColumnIndex("PesqProTresNiveis"));
					MainMod.ImpTalaoCodBarras = cursor.getInt(cursor.getColumnIndex("TalaoImpCodBarras"));
					MainMod.ImpTalaoCodBarrasTexto = cursor.getInt(cursor.getColumnIndex("TalaoImpCodBarrasTexto"));
					MainMod.ImpTalaoCodBarrasFormato = cursor.getString(cursor.getColumnIndex("TalaoImpCodBarrasFormato"));
					MainMod.lastVersion = cursor.getString(cursor.getColumnIndex("LastVersion"));
					MainMod.PermiteTransfExistencia =cursor.getInt(cursor.getColumnIndex("PermiteTransfExistencia"));
					MainMod.config_ImgSize = cursor.getInt(cursor.getColumnIndex("ImgSize"));
					MainMod.config_FontSize = cursor.getInt(cursor.getColumnIndex("FontSize"));
					Log.i("CEventosNotify", "Fim Carregou");		
					ret = true;
				}			
			}catch (Exception e) {
				Log.e("CEventosNotify", e.getMessage(),e);
				// The finally block still runs on this early return and closes the database.
				return false;
			}
			try{
				cursor.close();
				if(ret){
					// ExportVendedores must load first, because its UtilAssoc value is passed into
					// UtilConfGeral and later forms the user filter in CheckEventos.
					MainMod.config_ExportVendedores.LoadDB(ctx);
					MainMod.config_UtilConfGeral.LoadDB(ctx, MainMod.config_ExportVendedores.UtilAssoc);
				}
			}catch (Exception e) {
				Log.e("CEventosNotify", e.getMessage(),e);
			}
			return ret;
		}
		//FECHA BASE DE DADOS
		finally{
			dbConfig.Database().close(); 
		}
	}
	//Avisa o utilizador se existirem eventos pendentes ainda não avisados
	private void  CheckEventos()
	{
		// Set before any database work so that ticks arriving meanwhile are skipped; both the
		// early return while importing and the normal end clear it again.
		mOnSync = true;
		
		// Spaces are removed so the value lines up with the concatenation DataAviso || HoraAviso;
		// a value of the form "date time" becomes "datetime". The <= test is a text comparison, so
		// it orders correctly only when both sides share the same fixed-width layout.
		String dataHoraAtual = Funcoes.string_getCurrentDateTime();
		dataHoraAtual= dataHoraAtual.replace(" ", "");
		
		ArrayList<String> arListDados = new ArrayList<String>();
		// The surrounding ';' make Instr match the user code as a whole ';'-terminated entry in
		// ';' || UtilizadorAviso, lower-cased like the column. An empty UtilizadorAviso matches every user.
		arListDados.add(";"+MainMod.config_ExportVendedores.UtilAssoc.toLowerCase()+";");
		arListDados.add(dataHoraAtual);		
		
		DB_Eventos m_DBEventos = new DB_Eventos(mctx, MainMod.DB_EventosName);
		DB_Config dbConfig = new DB_Config(mctx, MainMod.DB_ConfigName);
		try {
			dbConfig.open();
			//SE IMPORTAR DIRETO NÃO VêEVENTOS
			String str="Select  ImportandoEventos from Configura Where Activo=1";
			Cursor cur = dbConfig.Database().rawQuery(str,null);
			if(cur.moveToNext()){
				// While ImportandoEventos is 1 on the active configuration, the whole check is
				// skipped for this tick without opening the events database.
				if(cur.getInt(cur.getColumnIndex("ImportandoEventos"))==1){
					cur.close();
					Log.i("CEventosNotify", "Importação em curso, não vê nada agora");
					mOnSync = false;
					return;
				}					
			}
			cur.close();
			m_DBEventos.open();
			boolean achou=false;					
			// Counts events that are addressed to this user or to nobody, due at or before now,
			// not yet announced, not executed and not inhibited; the two ? placeholders take
			// arListDados in order.
			String sql="Select count(NumRegisto) as contagem from TabEventos Where (UtilizadorAviso='' or Instr(';' || lower(UtilizadorAviso),?) > 0) and DataAviso || HoraAviso <=? and Avisou = 0 and Executado='N' and InibirMensagens='N' ";
			Cursor cursor=m_DBEventos.Database().rawQuery(sql,arListDados.toArray(new String[arListDados.size()]));
			if(cursor.moveToNext())
				if(cursor.getInt(cursor.getColumnIndex("contagem"))>0)
					achou=true;
			cursor.close();
			// Only one notification is posted per tick, however many events matched.
			if(achou){				
				ContentValues values = new ContentValues();
				values.put("Avisou", 1);				
				// This filter leaves out Avisou and InibirMensagens, so it sets Avisou=1 on every
				// due, unexecuted row for the user, including inhibited ones; after that, later
				// ticks count zero until new events fall due.
				sql="(UtilizadorAviso='' or Instr(';' || lower(UtilizadorAviso),?) > 0) and DataAviso || HoraAviso <=? and Executado='N'";
				m_DBEventos.Database().update("TabEventos", values, sql, arListDados.toArray(new String[arListDados.size()]));

				String message = "Existem novos eventos\nClique para consultar";
				Intent intent = null;
				// If the app is running, the notification uses the events-screen intent from
				// frmEventos; otherwise it opens WMenu with abre_eventos=true in its extras.
				if(IsAppRunning.isAppRunning(mctx, "pt.elsif.awvendedor"))
				{
					intent = frmEventos.GetBaseIntent(mctx, true);
				}else{
					intent = new Intent(mctx, WMenu.class);
					Bundle params = new Bundle();
					params.putBoolean("abre_eventos", true);
					intent.putExtras(params);	
				}
				// Nova mensagem
				CNotification.ShowNotification(mctx, intent, "AWVendedor - Eventos", message);
			}					
		} catch (Exception e) {
			Log.e("CEventosNotify", e.getMessage(),e);
		}finally{
			// Both databases are closed here if they are open, whether the check finished,
			// returned early or threw.
			if(m_DBEventos.Database().isOpen())
				m_DBEventos.Database().close();
			if(dbConfig.Database().isOpen())
				dbConfig.Database().close();
		}
		mOnSync = false;
	}	



}
