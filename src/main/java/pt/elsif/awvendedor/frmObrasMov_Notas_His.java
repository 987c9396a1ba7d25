/*
 * Android screen that lists the history of service notes stored in the local works database and
 * offers printing, PDF export, sending to the server and email re-sending for them. onCreate picks
 * a layout by display size, wires the four buttons, defines the list columns and then calls
 * Carrega. Carrega runs the query on a one-off background thread and posts a MyRunnable to the
 * main thread, which refreshes the adapter, reports any error and selects the first row. The
 * button handlers read their arguments from m_lvwLista by column name, and a successful send calls
 * Carrega again so the list is reloaded.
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
import android.view.View;
import android.widget.ImageButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the service-note history and launches the print, PDF, send and re-send flows for the row
 * read from the list.
 */
public class frmObrasMov_Notas_His extends Activity {
	
	ImageButton 			m_butImprimir, 
							m_butEnviar,
							m_butReenviarEmail,
							m_butPdf;
	Context 				m_ctx;
	String 					m_id="";
	String 					m_assinatura="";
	boolean					m_bigscr;
	ProgressDialog				m_pgDialog;
	int		 				lastNR=0;
	
	ListViewManager			m_lvwLista;

	/**
	 * Builds the launch intent with an empty extras bundle, so onCreate finds no "Id" extra in it.
	 */
	public static Intent GetBaseIntent(Context context) {
        // intent used to start this activity
        Intent baseIntent = new Intent(context, frmObrasMov_Notas_His.class);
        // add any arguments
        Bundle b = new Bundle();
        baseIntent.putExtras(b);
        return baseIntent;
     }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_ctx=this;
		
		setTitle("Histórico de Notas de Serviço");
		
		// Chooses the text size and row heights set on the list later in onCreate.
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		
		// Each of the values 2, 0 and 1 of MainMod.displaySize picks its own layout; the buttons
		// and list below are looked up in whichever layout was set.
		if (MainMod.displaySize==2)
			setContentView(R.layout.frmobras_movnotas_his_peq);
		else if (MainMod.displaySize==0)
			setContentView(R.layout.frmobras_movnotas_his_med);
		else if (MainMod.displaySize==1)
			setContentView(R.layout.frmobras_movnotas_his_gra);
		
		Bundle extras = getIntent().getExtras();		
		if (extras != null) {
			m_id=extras.getString("Id");
		}

		m_butImprimir= ((ImageButton) findViewById(R.id.frmObras_movnotas_butImprimirFolhaNota));
		m_butImprimir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Tipo and Numero decide below whether the user is offered a choice between a
				// service note and a work sheet.
				final String tipomov=m_lvwLista._getStringColumnValue("Tipo");
				final String numero=m_lvwLista._getStringColumnValue("Numero");
				String data=m_lvwLista._getStringColumnValue("Data").toString();
				// The year passed for the work sheet is the first four characters of Data, so Data
				// must have at least four characters or substring throws.
				final String ano=data.substring(0,4);
				final String numnota=m_lvwLista._getStringColumnValue("NumNota");
				final String idobra=m_lvwLista._getStringColumnValue("idobra");
				
				// With no Tipo or no Numero there is no work sheet to print, so the service note
				// is printed directly without asking.
				if (tipomov.trim().length()==0 ||
					numero.trim().length()==0) {
					
					MainMod.ImprimeDocumentos(m_ctx, m_pgDialog,"NS","","","",idobra,numnota);
					
					return;
				}
				
				VibraSounds.Play_Fail(m_ctx);
				
				final Alert alt=new Alert(m_ctx);
				alt.setOnRetAlertListener(new Alert.RetAlertListener() {
					
				@Override
				public void RetAlert(Context context, int alertrequestcode, String Value1, String Value2, String Value3) {
					
					// Any request code other than 1 ignores the choice and prints nothing.
					if (alertrequestcode!=1)
						return;
					
					if (Value1.equals("1")) {//Nota de Serviço
						
						MainMod.ImprimeDocumentos(m_ctx, m_pgDialog,"NS","","","",idobra,numnota);
						
					}else if (Value1.equals("2")) {//Folha de Obra
						
						MainMod.ImprimeDocumentos(m_ctx, m_pgDialog,"FO",tipomov,numero,ano,"","");
		
					}
				}
				});
				
				// Options are given as "value:label;" pairs, and the last argument "1" is passed
				// as the default choice, which selects the service note.
				alt.ShowSingleSelDialog("Imprimir", "Imprimir", "Cancelar", "1:Imprimir Nota de Serviço;2:Imprimir Folha de Obra;", "1");
				
			}
		});

		m_butPdf= ((ImageButton) findViewById(R.id.frmObras_movnotas_butPDFNota));
		m_butPdf.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final String numNota=m_lvwLista._getStringColumnValue("NumNota");
					final String idobra=m_lvwLista._getStringColumnValue("idobra");
				
					// ImprimePDF reports its outcome through onImprimiu: a non-blank error text is
					// shown as an alert, otherwise the generated file is handed to the external
					// app named by the package string.
					ImprimePDF pdfc=new ImprimePDF(m_ctx,m_pgDialog);
					pdfc.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						
						@Override
						public void onImprimiu(String merrors, String filename) {
							if (merrors.trim().length()>0) {
								VibraSounds.Play_Fail(m_ctx);
								Alert alt=new Alert(m_ctx);
								alt.ShowInfoAlert("Atenção", merrors, "OK");
							}else {
								Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", filename);
							
							}
						}
					});
					
					pdfc.ImprimeNotaServico(idobra, numNota);
				}
		});
		
		m_butEnviar= ((ImageButton) findViewById(R.id.frmObras_movnotas_butEnviarServer));
		m_butEnviar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Nothing else is checked when there are no pending notes: no server or device
				// check runs and the user is only warned.
				if(!MainMod.TemNotasParaEnviar(m_ctx)) {
					
					VibraSounds.Play_Fail(m_ctx);
					Alert alt=new Alert(m_ctx);
					alt.ShowInfoAlert("Atenção", "Não existem notas para enviar !", "Ok").show();		
					return;
					
				}
				
				//Se ligado ao servidor
				VerificaServico vs= new VerificaServico(m_ctx);
				// Send flow runs as a chain of callbacks: server reachable, then device
				// registered, then user confirmation, then EnviaServicosToSQL1 does the sending.
				vs.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
					
					@Override
					public void onVerified(boolean exists) {

						if (exists) {
							//Verifica o registo do dispositivo
							VerificaDeviceReg vdr= new VerificaDeviceReg(m_ctx);
							vdr.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
								
							@Override
							public void onVerified(boolean exists, String merrors) {

								if (exists) {
									
										final EnviaServicosToSQL1  ems=new EnviaServicosToSQL1(m_ctx);
										ems.setOnTerminouListener(new EnviaServicosToSQL1.onTerminouListener() {
										
										@Override
										public void onTerminou(boolean success, String msg) {
											
											// Retirar o exp_ do inicio das Informações (se existir)
											// Das mensagens a retornar no fim do envio
											if (msg.startsWith("exp_")) {
												// For example a message "exp_3 notas" becomes "3
												// notas" before being shown.
												msg=msg.substring(4);
											}
									
											Alert alt=new Alert(m_ctx);
											if(success){
												String msgok="Notas de Serviço enviadas com sucesso!\r\n" + msg;
												alt.ShowInfoAlert("Atenção!", msgok,"OK").show();
												// Only a successful send reloads the list, so the
												// Enviado column shows the new state; a failure
												// leaves the list as it was.
												Carrega();
											}else{
												alt.ShowInfoAlert("Atenção!", msg,"OK").show();
											}
												
										}
									});

									Alert altA=new Alert(m_ctx);
									altA.setOnRetAlertListener(new Alert.RetAlertListener() {
										
										@Override
										public void RetAlert(Context context,
												int alertrequestcode,
												String Value1, String Value2,
												String Value3) {
											
											// The send starts only after the user confirms with
											// request code 1; cancelling leaves ems unused.
											if (alertrequestcode==1) 
												ems.StartEnvio(true);
		
										}
									});
									
									// The confirmation text gains an extra warning when MainMod
									// reports notes that are still open, but the user may still
									// confirm and send.
									if(MainMod.TemNotasEmAberto(m_ctx)) {
										altA.Show2ButtonAlert("Envio",
												"ATENÇÃO!\r\nExistem Notas de Serviço por Encerrar!\r\n\r\n" +
												"Confirma o envio das notas de serviço para o servidor?", 
												"Ok", "Cancelar");
										
									}else {
										altA.Show2ButtonAlert("Envio",
												"Confirma o envio das notas de serviço para o servidor?", 
												"Ok", "Cancelar");
									}


								}else {

									Alert alt=new Alert(m_ctx);
									// The error text shown here comes from the device-registration
									// check.
									alt.ShowInfoAlert("Atenção!", merrors,"OK").show();
										
								}
							}
						});
							
						vdr.Verifica();
						
						}
						else {
							
							VibraSounds.Play_Fail(m_ctx);
							Alert alt=new Alert(m_ctx);
							alt.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" +
									"Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível."
									,"OK").show();
							// The listener is attached after the alert is shown and does nothing.
							alt.setOnRetAlertListener(new Alert.RetAlertListener() {
								
								@Override
								public void RetAlert(Context context,
										int alertrequestcode, String Value1,
										String Value2, String Value3) {
									
								}
							});
						}	
							
					}
				});

				vs.Verifica();
					
			}
		});

		m_butReenviarEmail= ((ImageButton) findViewById(R.id.frmObras_movnotas_butReenviarEmail));
		m_butReenviarEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// NumNota and idobra identify the note for the re-send screen.
				final String numNota=m_lvwLista._getStringColumnValue("NumNota");
				m_lvwLista._getStringColumnValue("NumObra");
				final String idobra=m_lvwLista._getStringColumnValue("idobra");
				Intent intent = frmObrasMov_Notas_His_Reenviar.GetBaseIntent(m_ctx, numNota, idobra);
			    // onActivityResult only calls super, so returning from the re-send screen does not
			    // reload the list.
			    startActivityForResult(intent,MainMod.FRMOBRASMOV_NOTAS_HIS_REENVIAR);
			}
		});
		
		// Define a listView
		m_lvwLista= (ListViewManager) findViewById(R.id.frmObras_movnotas_lvwLista);
		
		// The header height is 50 unless the small-display branch below lowers it to 30.
		m_lvwLista._setCabHeight(50);
		
		if(m_bigscr) {
			m_lvwLista._setTextSize(20);
			m_lvwLista._setRowHeight(50);
		}
		else {
			m_lvwLista._setTextSize(15);
			m_lvwLista._setRowHeight(40);
			if (MainMod.displaySize==2) {
				m_lvwLista._setCabHeight(30);
				m_lvwLista._setRowHeight(30);
			}
		}
		
		ListViewColumn lvc;
		
		// Column arguments are key, header text, width and further settings; the key is the name
		// used by _setColumnValue and _getStringColumnValue.
		lvc=new ListViewColumn("Data", "Data", 120, 0, 1, "",0);
		m_lvwLista._addColumn(lvc);
		
		lvc=new ListViewColumn("NumNota", "Nr.Nota", 100, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);
		
		lvc=new ListViewColumn("ClientesDesc", "Descrição", 350, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);
		
		lvc=new ListViewColumn("Cliente", "Cliente", 120, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);
		
		lvc=new ListViewColumn("NumObra", "Nr.Obra", 120, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);
		lvc=new ListViewColumn("DescObra", "Descrição Obra", 350, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);
		
		lvc=new ListViewColumn("Tipo", "Tipo", 50, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);
		
		lvc=new ListViewColumn("Numero", "Número", 100, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);

		// Enviado1 comes from ifnull(Enviado,0) in the query, so a note with no Enviado value
		// shows as 0; this column uses MainMod.Lista_SimNao as its value list.
		lvc=new ListViewColumn("Enviado1", "Enviado", 100, 0, 3, MainMod.Lista_SimNao, 0);
		m_lvwLista._addColumn(lvc);
		
		// NumRegisto and idobra have width 0, so they are not visible and carry data that the
		// button handlers read back.
		lvc=new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		m_lvwLista._addColumn(lvc);
		
		lvc=new ListViewColumn("idobra", "", 0, 0, 0, "", 0);
		m_lvwLista._addColumn(lvc);

		m_lvwLista._setPermanentSelector(true);
		// Sorting is turned off so rows keep the query order by Data and NumNota.
		m_lvwLista._setSorted(false);
		m_lvwLista._setCheckBoxes(false);
		// The adapter is set up after all columns are added and before Carrega fills rows.
		m_lvwLista._InitAdapter();
		
		Carrega();
	
	}
	
	private void Carrega() {
		
		// A new single-thread executor is created on every call; shutdown after execute lets the
		// queued task finish and then ends the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
		// Existing rows are cleared on the calling thread before the background query adds new
		// ones.
		m_lvwLista._clearRecords();
        executor.execute(new Runnable() {

            @Override
                public void run() {
                String merrors="";
                
                // The database is opened, queried and closed entirely on the background thread;
                // the finally block closes it even if the query throws.
                DB_Obras db_obras= new DB_Obras(m_ctx,MainMod.DB_ObrasName);
		
		 		try {
		 				
		 			db_obras.open();
					MainMod.Attach_Empresa(m_ctx, db_obras);

					// LEFT OUTER JOIN keeps notes whose work or client is missing; their Cliente,
					// ClienteDesc, DescObra and idobra values are then null.
					String sSql = " SELECT MovNotas.*, ifnull(MovNotas.Enviado,0) as Enviado1, " +
							" Clientes.Descricao AS ClienteDesc, ObrasServicos.Cliente AS Cliente, " +
							" ObrasServicos.Descricao as DescObra, ObrasServicos.Id as idobra " +
		 					" FROM MovNotas " +
		 					" LEFT OUTER JOIN ObrasServicos ON ObrasServicos.id=MovNotas.NumObra " +
		 					" LEFT OUTER JOIN Clientes ON Clientes.Codigo=ObrasServicos.Cliente " +
		 					" ORDER BY MovNotas.Data, MovNotas.NumNota ";
		 			
		 			
		 			Cursor c = db_obras.Database().rawQuery(sSql, null);
		 			
		 			// A null cursor adds no rows, and the main-thread step still runs with an
		 			// empty error.
		 			if (c != null) {
		 				try {
		 				// Rows are added with false as the last argument to _addItem and
		 				// _setColumnValue; the adapter is notified once afterwards in MyRunnable.
		 				while (c.moveToNext()) {
		 					// Prepara o Adapter pela nova linha
		 					int idx = m_lvwLista._addItem(false);

		 					m_lvwLista._setColumnValue(idx, "DescObra", c.getString(
		 	                		c.getColumnIndex("DescObra")), false);

		 	                m_lvwLista._setColumnValue(idx, "Data", c.getString(
		 	                		c.getColumnIndex("Data")), false);
		 	                
		 	                m_lvwLista._setColumnValue(idx, "Tipo", c.getString(
		 	                		c.getColumnIndex("Tipo")), false);
		 	                
		 	                m_lvwLista._setColumnValue(idx, "Numero", c.getString(
		 	                		c.getColumnIndex("Numero")), false);
		 	               
		 	                String numObra=c.getString(c.getColumnIndex("NumObra"));
		 	                
		 	                // A NumObra longer than 10 characters after trimming, or a null NumObra,
		 	                // is shown empty.
		 	                if (numObra == null || numObra.trim().length()>10)
		 	                	m_lvwLista._setColumnValue(idx, "NumObra", "", false);
		 	                else
		 	                	m_lvwLista._setColumnValue(idx, "NumObra", numObra, false);
		 	                
		 	                m_lvwLista._setColumnValue(idx, "NumNota", c.getString(
		 	                		c.getColumnIndex("NumNota")), false);
		 	                
		 	                m_lvwLista._setColumnValue(idx, "Cliente", c.getString(
		 	                		c.getColumnIndex("Cliente")), false);
		 	                
		 	               // The query alias ClienteDesc is stored under the list key
		 	               // ClientesDesc.
		 	               m_lvwLista._setColumnValue(idx, "ClientesDesc", c.getString(
		 	                		c.getColumnIndex("ClienteDesc")), false);
		 	                
		 	                m_lvwLista._setColumnValue(idx, "NumRegisto", c.getInt(
		 	                		c.getColumnIndex("NumRegisto")), false);
		 	               
		 	                int enviado=c.getInt(c.getColumnIndex("Enviado1"));
		 	               m_lvwLista._setColumnValue(idx,"Enviado1", String.valueOf(enviado),  false);
		 	                
		 	               m_lvwLista._setColumnValue(idx, "idobra", c.getString(
		 	               		c.getColumnIndex("idobra")), false);
		 	                
		 				}
		 				} finally {
		 					c.close();
		 				}
		 			} 

            } catch (Exception e) {
            	// Any exception ends the row loop early; its message, which may be null, is handed
            	// to MyRunnable, and rows added before the failure stay in the list.
            	merrors=e.getMessage();
		 	} finally {
		 		db_obras.close();
		 	}
		 		// Posting to the main-looper handler makes the adapter refresh and any alert
		 		// happen on the UI thread.
		 		MyRunnable mr=new MyRunnable(merrors,"");
				handler.post(mr);
             } // run
         });// executor 
        executor.shutdown();
	}
	
	/**
	 * Carries the background query's error message to the main thread; marg1 is stored but not
	 * read in run.
	 */
	private class  MyRunnable implements Runnable {
		
		String merrors,marg1;
		
		public MyRunnable(String Errors, String Arg1) {
			
			merrors=Errors;
			marg1=Arg1;
		}
		
		@Override
		public void run() {
			
			// The adapter is notified first so the rows added in the background appear before any
			// alert is shown.
			m_lvwLista._notifyAdapter();
		
			// A null or blank message means the load succeeded, and no alert is shown.
			if (merrors != null && merrors.trim().length()>0) {
				VibraSounds.Play_Fail(m_ctx);
				Alert alt=new Alert(m_ctx);
				alt.ShowInfoAlert("Atenção", merrors, "OK").show();
			}
		
			// Selecting row 0 when rows exist gives the button handlers a selected row; an empty
			// list selects nothing.
			if (m_lvwLista._getRecordCount()>0) {
				
				m_lvwLista._setSelectedItemIndex(0);
				
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

}
