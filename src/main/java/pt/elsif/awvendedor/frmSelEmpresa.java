/*
 * Lists the company configurations stored in the Configura table of the config database and lets
 * the user act on each one. onCreate picks a layout by screen size and starts LoadEmpresasClass,
 * which reads the rows on a background thread and hands them to m_empresas and a new
 * EmpresaAdapter on the UI thread. A long press stores the row in mLastEmpresaSelected and routes
 * the chosen item through onContextItemSelected, which activates, edits, deletes, clears settings
 * or exports that company. Each database change ends with RefreshEmpresas, as does a RESULT_OK
 * return from frmConfig.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class frmSelEmpresa extends Activity {
	
	private ListView lvwEmpresas;
	/**
	 * Rows from the last finished load; null until the first onPostExecute, so the adapter and the
	 * context menu depend on a load having completed.
	 */
	private ArrayList<Empresa> m_empresas = null;
	private EmpresaAdapter m_adapter;
	/**
	 * Row under the last long press; every context action and the export task read it, so it must
	 * be set before any of them runs.
	 */
	private Empresa mLastEmpresaSelected;
	Context mctx;
	ProgressDialog dialog;
	/**
	 * Lets an empty list open frmConfig automatically only once per activity instance; later empty
	 * loads, such as after deleting the last company, just show the empty list.
	 */
	private boolean mFirstSel = true;
	/**
	 * Set once in onCreate; selects the tablet layouts and icon sizes in both the activity and the
	 * adapter.
	 */
	private boolean bigscr = false;
	
	
	/**
	 * Item ids compared against MenuItem.getItemId in the options and context handlers.
	 */
	private static int mnuCriar = 1;
	private static int mnuEditar = 2; 
	private static int mnuEliminar = 3;
	private static int mnuActivar = 4;
	private static int mnuLimpaSettings = 5;
	private static int mnuExportar = 6;
	private static int mnuQRCode = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TextView title;
		super.onCreate(savedInstanceState);
		bigscr = Funcoes.boolean_IsBigDisplay();
		mctx = this;
		if (bigscr==true){
			setContentView(R.layout.selempresas_tab);
		} else {
			setContentView(R.layout.selempresas);
		}
		title = (TextView)findViewById(R.id.tvCabID);
		// Appends the device id on a new line after the header's layout text.
		title.setText(title.getText().toString() + "\r\nID: " + MainMod.Device_ID);
		lvwEmpresas = (ListView)findViewById(R.id.selempresas_lvwEmpresas);
		lvwEmpresas.setOnCreateContextMenuListener(new 
				View.OnCreateContextMenuListener(){
							@Override
							public void onCreateContextMenu(ContextMenu menu, View v,
									                        ContextMenu.ContextMenuInfo menuInfo) {
								AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
								int pos = info.position;
								// The list position indexes m_empresas directly, because the
								// adapter serves that list in order and getItemId returns the
								// position.
								mLastEmpresaSelected = m_empresas.get(pos);
								menu.setHeaderTitle("Opções diversas");
								menu.add(0, mnuActivar, 1, "Seleccionar Empresa");
								menu.add(0, mnuEditar, 2, "Alterar Config. Empresa");
								menu.add(0, mnuEliminar, 3, "Eliminar Empresa");
								menu.add(0,mnuLimpaSettings,4,"Limpar Preferências");
								menu.add(0,mnuExportar,5,"Exportar Base de Dados Local");
								// The filled native menu is passed to
								// ContextMenuDialog.PrepareDialog, and its callback sends the
								// chosen item back into onContextItemSelected, so both paths share
								// one handler.
								ContextMenuDialog dlg;
								dlg = new ContextMenuDialog(mctx,"Opções diversas");
								dlg.setonMenuListener(new ContextMenuDialog.onMenuSel() {
									
									@Override
									public void onMenu(MenuItem item) {
										frmSelEmpresa.this.onContextItemSelected(item);
										
									}
								});
								dlg.PrepareDialog(menu);
							}
				
		});
		mFirstSel = true;
		RefreshEmpresas();
	}
	
	private void RefreshEmpresas(){
		// A new task instance is needed on each call, since an AsyncTask can execute only once.
		new LoadEmpresasClass().execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only frmConfig results with RESULT_OK reload; any other result keeps the current list.
		if (requestCode == MainMod.FRMCONFIG){
			if (resultCode == Activity.RESULT_OK){
				RefreshEmpresas();
			}
		}
	}
	
	@SuppressWarnings("unused")
	private class EnviaDBTOSrv extends AsyncTask<String, String, Void>{

		private final ProgressDialog dialog = new ProgressDialog(frmSelEmpresa.this);
		String lasterror = "";
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Keeps the screen awake for the whole upload; onPostExecute clears the flag.
			frmSelEmpresa.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			dialog.setTitle("Exportar DB (" + mLastEmpresaSelected.getNomeEmpresa()+")");
			dialog.setMessage("Enviando Base de Dados Local");
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... filename) {
			long send;
			ServiceConnect service = new ServiceConnect((Activity)mctx,(Context)mctx,MainMod.WS_Service_ServerAddress);
			String fname;
			fname = filename[0];
			service.KillFile(fname);
			publishProgress("Preparando dados para enviar");
			long readed;
			
			String ssc = mctx.getApplicationInfo().dataDir + "/databases/" + fname;
			String ssc_tmp = ssc+"_seg";
			File scfile = new File(ssc);
			try {
				// If copying or decrypting throws, the task returns before any upload and
				// onPostExecute shows the exception message.
				Funcoes.boolean_CopyFile(mctx, ssc, ssc_tmp);
				FuncoesDB.decryptDB(mctx, fname+"_seg", MainMod.Device_ID);
			} catch (Exception e1) {
				e1.printStackTrace();
				lasterror = e1.getMessage();
				return null;
			}
			scfile  = new File(ssc_tmp);
			send = 0;
			FileInputStream scstream = null;
			try {
				byte[] buffer = null;
				// The buffer fits the file when it is no larger than one chunk. With a chunk size
				// of 65536 and a 100000-byte file, reads return 65536 then 34464, and passing
				// readed makes the last chunk carry only valid bytes.
				if (scfile.length()<=MainMod.FileGet_ChunkSize){
					buffer = new byte[(int)scfile.length()];
				} else {
					buffer = new byte[MainMod.FileGet_ChunkSize];
				}
				double perct = 0;
				long FileSize = scfile.length();
				scstream = new FileInputStream(scfile);
				// send is the file offset of the current chunk: 0 for the first, then 65536 in the
				// example above.
				while ((readed = scstream.read(buffer))!=-1) {
					// whole percentage (integer division)
					perct = (double)(scstream.getChannel().position() * 100 / FileSize);
					// perct is a double, so the message reads like "Enviando (34.0%)".
					publishProgress("Enviando (" + perct + "%)");
					lasterror = service.SendFileChuk(fname, send, readed, buffer);
					send = send + readed;
					// A reply with more than one non-blank character counts as an error; it stops
					// the loop and stays in lasterror for onPostExecute.
					if (lasterror.trim().length()>1) {
						break;
					}
				}
				scstream.close();
			} catch (Exception e1) {
				lasterror = e1.getMessage();
			}
			finally{
				try {
					publishProgress("Concluíndo processo de envio!");
					if (scstream != null) {
						scstream.close();
					}
					scfile.delete();
				} catch (Exception e) {
					lasterror = e.getMessage();
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... msg){
			dialog.show();
			dialog.setMessage(msg[0]);
			super.onProgressUpdate(msg);
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			dialog.dismiss();
			frmSelEmpresa.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Uses the send loop's error test; a null message, from an exception without one, is an
			// error too.
			if (lasterror == null || lasterror.trim().length()>1) {
				// Shows the stored message, which is null when the exception carried none.
				new Alert(mctx).ShowInfoAlert("ERRO", lasterror, "OK");
			} 
		}
	}
	
	/**
	 * Reads all Configura rows into mLista off the UI thread; onPostExecute publishes them and
	 * dismisses the progress dialog.
	 */
	private class LoadEmpresasClass extends AsyncTask<Void, Void, Void>{

		  ProgressDialog pgdial;
		  ArrayList<Empresa> mLista;
		    
		    @Override
		    protected void onPreExecute(){
		        super.onPreExecute();
		        pgdial = ProgressDialog.show(mctx,"Aguarde por favor!","Carregando Empresas...");
		    }
		    
		    @Override
		    protected void onPostExecute(Void result){
		        super.onPostExecute(result);
		        // The list is swapped in on the UI thread only after it is fully built, so the
		        // adapter never sees it half filled.
		        m_empresas = mLista;
		        m_adapter = new EmpresaAdapter();
				lvwEmpresas.setAdapter(m_adapter);
				pgdial.dismiss();
				// mLista is created before any query, so a failed load yields an empty or partial
				// list, never null.
				if (m_empresas.size()==0){
					if (mFirstSel == true){
						mFirstSel = false;
						Intent i;
						// Opens frmConfig with the same arguments as the options menu's create
						// item.
						i = frmConfig.GetBaseIntent(mctx, "N", 0);
						startActivityForResult(i,MainMod.FRMCONFIG);
					}
				}
		       
		    }
		    
			@Override
			protected Void doInBackground(Void... arg0) {
				CarregaEmpresas();
				return null;
			}
			
			private void CarregaEmpresas(){
				try {
					mLista = new ArrayList<Empresa>();
					DB_Config db = new DB_Config(mctx,MainMod.DB_ConfigName);
					db.open();
					// rowid is aliased _id; every column is then read by name, so column order
					// does not matter.
					Cursor c = db.Database().rawQuery("Select rowid _id,SQLServer,SQLDatabase,Activo,NomeEmpresa,NumRegisto, FileName, Utilizador from Configura", null);
					while (c.moveToNext()){
						Empresa e = new Empresa();
						e.setSQLServer(c.getString(c.getColumnIndex("SQLServer")));
						e.setSQLDatabase(c.getString(c.getColumnIndex("SQLDatabase")));
						e.setActivo(c.getInt(c.getColumnIndex("Activo")));
						e.setNumRegisto(c.getInt(c.getColumnIndex("NumRegisto")));
						e.setNomeEmpresa(c.getString(c.getColumnIndex("NomeEmpresa")));
						e.setFileName(c.getString(c.getColumnIndex("FileName")));
						e.setUtilizador(c.getString(c.getColumnIndex("Utilizador")));
						mLista.add(e);
					}
					c.close();
					db.close();
				} catch (Exception e){
					
				}
			}
	}
	
	/**
	 * Deletes the selected company inside one transaction on the config database, removes its
	 * database file and the "_Ev" and "_Ob" companions, and keeps exactly one row active when
	 * possible. endTransaction without setTransactionSuccessful rolls back the table changes, but
	 * deleted files are not restored.
	 */
	private void EliminaEmpresa(){
		DB_Config db = new DB_Config(mctx,MainMod.DB_ConfigName);
		db.open();
		db.Database().beginTransaction();
		try {
			// If the deleted row was active, the row remembered as LastActivo by
			// SetEmpresaSeleccionada becomes active again and the marker is cleared on all rows.
			if (mLastEmpresaSelected.getActivo()==1){
				db.ExecSQL("Update Configura Set Activo=1 Where LastActivo=1");
				db.ExecSQL("Update Configura Set LastActivo=0");
			}
			
			File f;
			f = new File(mctx.getApplicationInfo().dataDir + "/databases/" + mLastEmpresaSelected.getFileName());
			try {
				f.delete();
			} catch (Exception e){
				
			}
			// Uses its own DB_Config instance, closed in the finally block whether or not the
			// update succeeds.
			DB_Config db_config = new DB_Config(mctx,MainMod.DB_ConfigName);
			try {
				db_config.open();
				FuncoesDB.ExecStatement(db_config.Database(), "Update Configura Set ImportandoEventos=1 Where NumRegisto=" + mLastEmpresaSelected.getNumRegisto());
			} catch (Exception e){
				
			}
			finally{
				db_config.close();
			}
			
			f = new File(mctx.getApplicationInfo().dataDir + "/databases/" + mLastEmpresaSelected.getFileName() + "_Ev");
			try {
				f.delete();
			} catch (Exception e){
				Log.e("DeleteEmpresa_Eventos", e.getMessage(), e);
			}
			
			f = new File(mctx.getApplicationInfo().dataDir + "/databases/" + mLastEmpresaSelected.getFileName() + "_Ob");
			try {
				f.delete();
			} catch (Exception e){
				Log.e("DeleteEmpresa_Obras", e.getMessage(), e);
			}
			
			String[] pars = new String[1]; 
			pars[0] = ""+mLastEmpresaSelected.getNumRegisto();
			db.Database().delete("Configura", "NumRegisto=?", pars);
			// Counts active rows left after the delete, to decide whether another must be
			// activated.
			Cursor curs = db.Database().rawQuery("Select count(*) as conta from Configura where Activo=1", null);
			int conta = 0;
			if (curs!=null){
				if (curs.moveToFirst()){
					conta = curs.getInt(curs.getColumnIndex("conta"));
				}
				curs.close();
			}
			// With no active row, the first row returned by Limit 1 is activated; if the table is
			// now empty, numreg stays 0 and the update targets NumRegisto=0.
			if (conta==0){
				curs = db.Database().rawQuery("Select NumRegisto from Configura Limit 1", null);
				int numreg = 0;
				if (curs!=null){
					if (curs.moveToFirst()){
						numreg = curs.getInt(curs.getColumnIndex("NumRegisto"));
					}
					curs.close();
					ContentValues values = new ContentValues();
					values.put("Activo", 1);
					String[] pars2 = new String[1];
					pars2[0] = String.valueOf(numreg); 
					db.Database().update("Configura", values, "NumRegisto=?",pars2);
				}
				
			}
			
			db.Database().setTransactionSuccessful();
		} catch (Exception e){
			Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		// Runs on every path; the changes are committed only if setTransactionSuccessful was
		// reached.
		db.Database().endTransaction();
		db.close();
		RefreshEmpresas();
	}
	
	/**
	 * Makes the selected row the only active one and remembers the previous one. The order
	 * matters: with A active and B selected, LastActivo becomes A's old Activo (1), then all
	 * Activo clear, then B gets Activo=1, leaving A LastActivo=1 for EliminaEmpresa to restore.
	 */
	private void SetEmpresaSeleccionada(){
		DB_Config db = new DB_Config(mctx,MainMod.DB_ConfigName);
		db.open();
		try {
			db.Database().beginTransaction();
			db.Database().execSQL("Update Configura Set LastActivo=0");
			db.Database().execSQL("Update Configura Set LastActivo=Activo");
			db.Database().execSQL("Update Configura Set Activo=0");
			db.Database().execSQL("Update Configura Set Activo=1 Where NumRegisto=" + mLastEmpresaSelected.getNumRegisto());
			db.Database().setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.Database().endTransaction();
		db.close();
		RefreshEmpresas();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The only options-menu entry; it opens frmConfig to create a company.
		MenuItem item = menu.add(0,mnuCriar,1,"Criar Nova Empresa");
		item.setIcon(R.drawable.data_48);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		Intent i;
		if (item.getItemId()==mnuCriar){
			i = frmConfig.GetBaseIntent(mctx, "N", 0);
			startActivityForResult(i,MainMod.FRMCONFIG);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		if (item.getItemId()==mnuActivar) {
			SetEmpresaSeleccionada();
		} else if (item.getItemId()==mnuEditar){
			i = frmConfig.GetBaseIntent(mctx, "A", mLastEmpresaSelected.getNumRegisto());
			startActivityForResult(i,MainMod.FRMCONFIG);
		} else if (item.getItemId()==mnuEliminar){
			Alert al = new Alert(mctx);
			al.Show2ButtonAlert("ELIMINAR EMPRESA", "Confirma a eliminação da empresa selecionada?", "Sim", "Não");
			al.setOnRetAlertListener( new Alert.RetAlertListener(){
				@Override
				public void RetAlert(Context c, int button, String title,
						String extra, String buttonLetters) {
					if (button==1) {
						EliminaEmpresa();
					}
				}
			});
		} else if (item.getItemId()==mnuLimpaSettings){
			Alert al = new Alert(mctx);
			al.Show2ButtonAlert("Limpar Preferências", "Confirma a limpeza  das preferências na empresa selecionada?", "Sim", "Não");
			al.setOnRetAlertListener( new Alert.RetAlertListener(){
				@Override
				public void RetAlert(Context c, int button, String title,
						String extra, String buttonLetters) {
					if (button==1) {
						DB_Config db;
						db = new DB_Config(mctx,MainMod.DB_ConfigName);
						db.open();
						// Removes every row of the settings table in the config database.
						db.Database().execSQL("delete from settings");
						db.close();
					}
				}
			});
		} else if (item.getItemId()==mnuExportar){
			Alert al = new Alert(mctx);
			al.Show2ButtonAlert("Exportar Base de Dados", "Confirma a exportação da empresa selecionada?", "Sim", "Não");
			al.setOnRetAlertListener( new Alert.RetAlertListener(){
				@Override
				public void RetAlert(Context c, int button, String title,
						String extra, String buttonLetters) {
					if (button==1) {
						// Passes only the file name; EnviaDBTOSrv resolves it under the app's
						// databases directory.
						new EnviaDBTOSrv().execute(mLastEmpresaSelected.getFileName());
					}
				}
			});
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds one row per entry in m_empresas, showing the display name, the server, database and
	 * user, and an icon that marks the active company.
	 */
	private class EmpresaAdapter extends BaseAdapter{
		
		public View getView(int position,View contactView,ViewGroup parent){
			// Inflates only when the list offers no recycled view; a reused view is fully
			// overwritten below.
			if (contactView==null){
				LayoutInflater inflate = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr==true){
					contactView = inflate.inflate(R.layout.selempresascols_tab, null);
				} else {
					contactView = inflate.inflate(R.layout.selempresascols, null);
				}
			}
			Empresa e = m_empresas.get(position);
			if (e!=null) {
				StringBuilder sb = new StringBuilder();
				try {
					// The label is NomeEmpresa when it is non-null and non-empty, else
					// "SQLServer.SQLDatabase"; with a null name, server "srv" and database "db1",
					// the top line reads "Empresa: srv.db1".
					if (e.getNomeEmpresa()!=null){
						if (e.getNomeEmpresa().length()==0){
							sb.append(e.getSQLServer());
							sb.append(".");
							sb.append(e.getSQLDatabase());
						} else {
							sb.append(e.getNomeEmpresa());
						}
					} else {
						sb.append(e.getSQLServer());
						sb.append(".");
						sb.append(e.getSQLDatabase());
					}
				} catch (Exception ex){
					
				}
				
				TextView top = (TextView)contactView.findViewById(R.id.toptext);
				TextView bottom = (TextView)contactView.findViewById(R.id.bottomtext);
				ImageView icon = (ImageView)contactView.findViewById(R.id.icon);
				
				if (top!=null) {
					top.setText("Empresa: " + sb.toString());
				}
				if (bottom!=null){
					bottom.setText(e.getSQLServer() + "." + e.getSQLDatabase() + " Utilizador: " + e.getUtilizador());
				}
				// Only Activo == 1 gets the marked icon, at the size for the current layout.
				if (e.getActivo()==1) {
					if (icon!=null){
						if (bigscr==true){
							icon.setImageResource(R.drawable.data_ok_48);
						} else {
							icon.setImageResource(R.drawable.data_ok_64);
						}
					}
				} else {
					if (icon!=null){
						if (bigscr==true){
							icon.setImageResource(R.drawable.data_48);
						} else {
							icon.setImageResource(R.drawable.data_64);
						}
					}
				}
			}
			return contactView;
		}

		@Override
		public int getCount() {
			return m_empresas.size();
		}

		@Override
		public Object getItem(int position) {
			return m_empresas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, matching how the context menu indexes m_empresas.
			return position;
		}
	}

}
