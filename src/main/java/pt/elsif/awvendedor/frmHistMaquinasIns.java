/*
 * Downloads the work history of one machine from a SOAP service into a local database file. It
 * reads that file into memory and shows one list row per work, with a detail dialog when a row is
 * tapped. onCreate sets up the list and calls Importa_E_Carrega, which runs
 * ImportaHistoricoMaquina on a background thread. In that method a SOAP call returns a file name,
 * the service is polled until the file is ready, and the file is fetched in Base64 chunks and
 * written over the local database. The same thread groups the query rows into records in mRecs and
 * adds list rows. A task posted to the main thread then updates the header labels and refreshes
 * the list, or closes the screen.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmHistMaquinasIns extends Activity {

	private boolean bigscr = false;	
	private Context mctx;
	private ListViewManager lvwHistMaquinas;
	private String mMaquina = "";
	private ProgressDialog mPgDial;
	
	private TextView tvMaquina;
	private TextView tvNs;
	
	/**
	 * Written by the background thread and read by the main-thread task that reports the outcome.
	 */
	private boolean mImportOk = false;
	private String mLastErrorMsg = "";
	private String mLabelMaquina = "";
	private String mNSMaquina = "";
	
	/**
	 * Filled by the background thread; the click handler searches it by NumObra to find the
	 * details for the tapped row.
	 */
	private ArrayList<HistMaquina> mRecs = null;
	
	public static Intent GetBaseIntent(Context context, String Maquina) {	
		Intent intent = new Intent(context, frmHistMaquinasIns.class);	    
	    Bundle b = new Bundle();
	    b.putString("Maquina", Maquina);
	    intent.putExtras(b);
	    return intent;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        if (bigscr = Funcoes.boolean_IsBigDisplay()) {
        	setContentView(R.layout.frmhistmaquinasins_tab);
        }
        else {
        	setContentView(R.layout.frmhistmaquinasins);
        }
        
        mctx = this;
       
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("Maquina")) {
        	mMaquina = extras.getString("Maquina");
        }
        
        tvMaquina = (TextView)findViewById(R.id.tvMaquina);
        tvNs = (TextView)findViewById(R.id.tvNs);
        
		lvwHistMaquinas = (ListViewManager)findViewById(R.id.lvwHistMaquinas);
		lvwHistMaquinas._setCabHeight(50);
		lvwHistMaquinas._setPermanentSelector(true);
		if (bigscr) {
			lvwHistMaquinas._setTextSize(20);					
			lvwHistMaquinas._setRowHeight(50);			
		} else {
			lvwHistMaquinas._setTextSize(15);			
			lvwHistMaquinas._setRowHeight(40);
			if (MainMod.displaySize ==2) {
				lvwHistMaquinas._setCabHeight(30);
				lvwHistMaquinas._setRowHeight(30);
			}
		}

		// Phone and tablet layouts use the same three columns; only the widths differ.
		if (!bigscr) {
			ListViewColumn col1 = new ListViewColumn("InicioObra", "Início", 110, 2, 1, "", 0);
			lvwHistMaquinas._addColumn(col1);
			
			ListViewColumn col2 = new ListViewColumn("NumObra", "Núm. Obra", 120, 2, 0, "", 0);	
			lvwHistMaquinas._addColumn(col2);
			
			ListViewColumn col3 = new ListViewColumn("DescObra", "Descrição", 600, 0, 0, "", 0, false, true);
			lvwHistMaquinas._addColumn(col3);
		} else {		
			ListViewColumn col1 = new ListViewColumn("InicioObra", "Início", 125, 2, 1, "", 0);
			lvwHistMaquinas._addColumn(col1);
			
			ListViewColumn col2 = new ListViewColumn("NumObra", "Núm. Obra", 135, 2, 0, "", 0);	
			lvwHistMaquinas._addColumn(col2);
			
			ListViewColumn col3 = new ListViewColumn("DescObra", "Descrição", 800, 0, 0, "", 0, false, true);
			lvwHistMaquinas._addColumn(col3);
		}
		
		lvwHistMaquinas.setOnListClickListener(new ListViewManager.onListClickListener() {

			@Override
			public void onListClick(int CursorPosition, long row_id) {				
				if (lvwHistMaquinas._getRecordCount() > 0) {
					String _NumObra = lvwHistMaquinas._getStringColumnValue(CursorPosition, "NumObra");					
					// Linear search; the first record whose NumObra matches opens the detail
					// dialog, which shows that work's product rows.
					for (HistMaquina rec : mRecs) {
						if (rec.NumObra.equals(_NumObra)) {
							frmHistMaquinasIns_DlgDetalhe mDial = new frmHistMaquinasIns_DlgDetalhe(mctx, rec.NumObra + " - " + rec.DescObra, rec.Detalhes);
							mDial.show();
							break;
						}
					}
				}				
			}			
		});
		
		setTitle("Histórico de Obras");
		
		Importa_E_Carrega();
		
    }    
	
   private void Importa_E_Carrega() {		
		// A single-thread executor runs the one submitted task; shutdown further down lets that
		// task finish but accepts no new ones.
		ExecutorService executor = Executors.newSingleThreadExecutor();
	    final Handler hnd = new Handler(Looper.getMainLooper());
	    // The progress dialog is indeterminate and cannot be cancelled; only the posted
	    // main-thread task dismisses it.
	    mPgDial = ProgressDialog.show(mctx, "Carregando", "Aguarde...", true, false);	                 
	    executor.execute(new Runnable() {
			@Override
			public void run() {
				
				mRecs = new ArrayList<HistMaquina>();
				
				if (ImportaHistoricoMaquina()) {
					
					DB_HistMaquina mDB = new DB_HistMaquina(mctx, MainMod.DB_HistMaquinasName);
					try {
						mImportOk = true;
						mDB.open();
						
						HistMaquina rec = null;						
						// Sorting keeps the rows of one work next to each other, and the grouping
						// below depends on that. Within each work, movements come newest first.
						Cursor cur = mDB.Database().rawQuery("Select * from HistMaquina Order By InicioObra Desc, NumObra, MovObraData Desc ", null);
						boolean cabCompleto = false;
						while (cur.moveToNext()) {
							
							// The header label and serial number are taken from the first row
							// only; if no row is read they stay empty.
							if (!cabCompleto) {
								mLabelMaquina = cur.getString(cur.getColumnIndex("Codigo")) + " - " + cur.getString(cur.getColumnIndex("Descricao"));
								mNSMaquina = cur.getString(cur.getColumnIndex("Motor"));
								cabCompleto = true;
							}
							
							// A new record starts whenever NumObra changes from the previous row.
							// For example, rows with works A, A, B give two records, and A gets
							// two details.
							if (rec == null || !rec.NumObra.equals(cur.getString(cur.getColumnIndex("NumObra")))) {
								rec = new HistMaquina();
								rec.InicioObra = cur.getString(cur.getColumnIndex("InicioObra"));
								rec.NumObra = cur.getString(cur.getColumnIndex("NumObra"));
								rec.DescObra = cur.getString(cur.getColumnIndex("DescObra"));
								mRecs.add(rec);
							}
							if (rec.Detalhes == null) {
								rec.Detalhes = new ArrayList<HistMaquinaDetalhe>(); 
							}
							HistMaquinaDetalhe det = new HistMaquinaDetalhe();
							det.MovObraData = cur.getString(cur.getColumnIndex("MovObraData"));
							det.Produto = cur.getString(cur.getColumnIndex("Produto"));
							det.DescProduto = cur.getString(cur.getColumnIndex("DescProduto"));
							det.Quantidade = cur.getDouble(cur.getColumnIndex("Quantidade"));	
							rec.Detalhes.add(det);
						}
						cur.close();	
						
						int iRow;
						for (int idx = 0; idx < mRecs.size(); idx++) {
							// Rows are added without notifying the adapter; the main-thread task
							// calls _notifyAdapter once after all rows are added.
							iRow = lvwHistMaquinas._addItem(false);
							lvwHistMaquinas._setColumnValue(iRow, "InicioObra", mRecs.get(idx).InicioObra, false);
							lvwHistMaquinas._setColumnValue(iRow, "NumObra", mRecs.get(idx).NumObra, false);
							lvwHistMaquinas._setColumnValue(iRow, "DescObra", mRecs.get(idx).DescObra, false);
						}														
						
					}
					catch (Exception ex) {
						mImportOk = false;
						Log.e("HistMaquinas", ex.getMessage(), ex);
					}
					finally {
						// Closes the database only if it is still open, whether the read succeeded
						// or failed.
						if (mDB.Database().isOpen()) {
							mDB.close();
						}					
					}
					// mImportOk is set before reading the local database and cleared if that
					// read fails.
				}				
			
				// Views can only be changed on the main thread, so the dialog, labels and list
				// refresh are posted to the main looper.
				hnd.post(new Runnable() {
					@Override
					public void run() {
						
						mPgDial.dismiss();
						
						tvMaquina.setText(mLabelMaquina);
						tvNs.setText(mNSMaquina);
						
						lvwHistMaquinas._notifyAdapter();
						
						
						// A failed download or read shows an alert and closes the screen.
						if (!mImportOk) {
							Alert mAlrt = new Alert(mctx);
							mAlrt.ShowInfoAlert("Atenção:", "Falha ao importar histórico da máquina\r\nVerifique a ligação ao serviço.", "Ok");
							finish();			
						}
						else {							
							// An empty label after a successful import means the query returned no
							// rows.
							if (mLabelMaquina.trim().length() == 0) {	
								Toast.makeText(mctx, "Não existe histórico para a máquina selecionada", Toast.LENGTH_LONG).show();
								finish();
							}
							
						}
						
					}
				});
			}	    	
		});
		executor.shutdown();
	}   
	
   /**
    * Returns true only when the whole file has been downloaded and encrypted. Every failure path
    * returns false and stores its text in mLastErrorMsg, except a failure to create the transport.
    */
   private boolean ImportaHistoricoMaquina() {
		
		String WS_URL =  MainMod.WS_Service_ServerAddress;
		
		SoapObject request = new SoapObject("http://tempuri.org/", "GetHistoricoMaquina");
		
		PropertyInfo _pp = new PropertyInfo();_pp.setName("i_pp");_pp.setValue("WS_PP_PLACEHOLDER");request.addProperty(_pp);
		PropertyInfo _ser = new PropertyInfo();_ser.setName("i_ser");_ser.setValue((MainMod.WS_Service_SQLServer));request.addProperty(_ser);
		PropertyInfo _db = new PropertyInfo();_db.setName("i_db");_db.setValue((MainMod.WS_Service_SQLDataBase));request.addProperty(_db);
		PropertyInfo _l = new PropertyInfo();_l.setName("i_l");_l.setValue((MainMod.WS_Service_SQLLogin));request.addProperty(_l);
		PropertyInfo _p = new PropertyInfo();_p.setName("i_p");_p.setValue((MainMod.WS_Service_SQLPassword));request.addProperty(_p);
		PropertyInfo _deviceid = new PropertyInfo();_deviceid.setName("deviceid");_deviceid.setValue(MainMod.Device_ID);request.addProperty(_deviceid);
		PropertyInfo _ls = new PropertyInfo();_ls.setName("ls");_ls.setValue((MainMod.WS_Service_SQLServerLIC));request.addProperty(_ls);
		PropertyInfo _lu = new PropertyInfo();_lu.setName("lu");_lu.setValue((MainMod.WS_Service_SQLLoginLIC));request.addProperty(_lu);
		PropertyInfo _lp = new PropertyInfo();_lp.setName("lp");_lp.setValue((MainMod.WS_Service_SQLPasswordLIC));request.addProperty(_lp);
		PropertyInfo _maq = new PropertyInfo();_maq.setName("maq");_maq.setValue(mMaquina);request.addProperty(_maq);
		 
	
		// Turns off HTTP keep-alive, process-wide, for connections opened after this point.
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 serialize the request in the style .NET SOAP services expect.
		envelope.dotNet = true;        
	    envelope.setOutputSoapObject(request);
	           
	    HttpTransportSE httpSE = null;
	    try {
	    	// The timeout is 120000 ms, which is 120 seconds.
	    	httpSE = new HttpTransportSE(WS_URL, 120000);
	    } catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	    String FileName = "";
	    try {	    	
	    	httpSE.call("http://tempuri.org/IAndroidImport/GetHistoricoMaquina", envelope);
	        FileName = envelope.getResponse().toString();
	        // A response starting with "exp_", in any letter case, is error text rather than a
	        // file name.
	        if (FileName.toLowerCase().startsWith("exp_")) {
		    	mLastErrorMsg = FileName;
		    	return false;
		    }
	    } catch (Exception ex) {
	    	mLastErrorMsg = ex.getMessage();
	    	return false;
	    }
	    
	    ServiceConnect mConn = new ServiceConnect(this, mctx, MainMod.WS_Service_ServerAddress);    
	    
	    //Aguardar que o ficheiro fique pronto (Disponivel para download)
		String s = "";
		// Polls every 2 seconds. An empty reply is a failure, a one-character reply means the file
		// is not ready yet, and anything longer starts the download.
		while (true) {
			s = mConn.CheckFile(FileName);
			if (s.length() == 0) { 
				mLastErrorMsg = mConn.lastErrorMsg;
				return false;
			}		
			else if (s.length() > 1) {
				
				long mTotalDownload = mConn.GetFileSize(FileName);
				
				// The reply has the form name|number. The part before "|" replaces FileName, and
				// the number becomes mLastby, the upper limit for chunk offsets.
				FileName = s.substring(0, s.indexOf("|"));
				long mLastby = Funcoes.long_Parse(s.substring(s.indexOf("|") + 1)) ;
				long mTotalBytesReaded = 0;
				long mChunk = 0;
				s = "";
				int retries = 0;
				boolean result = false;
				FileOutputStream fileOut = null;
				
				//Crio o ficheiro no cliente e carrego-o por chunks. 
				try {
					
					// Overwrites the local history database file in the app's databases folder.
					File dbFile  = new File(mctx.getApplicationInfo().dataDir + "/databases/" + MainMod.DB_HistMaquinasName);  
					fileOut = new FileOutputStream(dbFile);	
					long i = 0;
					long mlen = 0;
					mChunk = MainMod.FileGet_ChunkSize;
					
					while (mTotalBytesReaded < mTotalDownload) {						
						
						//Ultimo bloco é inferior ao tamanho chunck
						if (i + mChunk > mLastby) {
							mlen = mLastby - i;
							mChunk = mlen;
						}
						
						s = mConn.GetFileChuk(FileName, i, mChunk);
						// A chunk reply starting with "exp_" is retried at the same offset; after
						// more than three such replies the loop stops with the error saved.
						if (s.trim().startsWith("exp_")) {
							retries++;
							if (retries > 3) {
								mLastErrorMsg = s;
								break;	
							}
						} 
						else {
							// The offset grows by the requested chunk size, while the byte count
							// grows by the decoded length that is compared with mTotalDownload.
							i += mChunk;
							byte[] bytes = Base64.decode(s);
							s = "";
							fileOut.write(bytes);
							mTotalBytesReaded += bytes.length;
						}						
					}
					
					//Fecho o ficheiro
					fileOut.close();
					// True only if the bytes received reach the size the service reported;
					// stopping early on errors leaves it false.
					result = mTotalBytesReaded >= mTotalDownload;
					
					//Agora o ficheiro esta carregado, peço ao WS para eliminar/desbloquear o ficheiro
					mConn.KillFile(FileName);
					
					try {
						// The downloaded file is encrypted using Device_ID; an IOException here
						// reaches the outer catch and makes the import fail.
						FuncoesDB.encryptDB(mctx, MainMod.DB_HistMaquinasName, MainMod.Device_ID);
					} catch (IOException ex) {
						throw ex;
					}
					
				} catch (Exception ex) {
					// Closes the stream on the error path as well, ignoring a second failure while
					// closing.
					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (IOException e) {}
					}
					mLastErrorMsg = ex.getMessage();
		    		return false;	
				}
				
				return result;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {}									
		}  	
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();    
    }   
    
    /**
     * One work that used the machine, holding the product movements for that work in Detalhes.
     */
    public class HistMaquina {
    	public String InicioObra;
    	public String NumObra;
    	public String DescObra;
    	public ArrayList<HistMaquinaDetalhe> Detalhes = null;
    }
    /**
     * One movement row from the history table: its date, product and quantity.
     */
    public class HistMaquinaDetalhe {    	
    	public String MovObraData = "";
    	public String Produto = "";
    	public String DescProduto = "";
    	public Double Quantidade = 0.0;
    }
    
}
