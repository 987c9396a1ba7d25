/*
 * Shows and edits one row of the local Configura table: connection and licensing server details,
 * user code, print and access options, list limits and printer settings. GetBaseIntent packs a
 * mode and a record number, and onCreate binds the views, reads both values back and ends with
 * LoadDados, which fills the form with defaults in mode N or from row NumRegisto otherwise. The
 * save button runs a check for a changed user, then SaveDados0's check for '/' in the SQL server
 * name, then SaveDados. SaveDados validates, rejects a duplicate server/database pair, writes the
 * row in a transaction that first clears Activo on every row, and keeps printer address, screen
 * size and scanner flag in SaveSettings. A successful save closes the activity with RESULT_OK, and
 * a QR scan can fill the connection fields beforehand.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmConfig extends Activity {
	
	/**
	 * The activity itself, kept in a field so the anonymous listeners below can pass it wherever a
	 * Context is needed.
	 */
	private Context mctx;

	private Esel eselModeloImpressora;
	private EditText txtBlueAddr;
	private ImageButton butQRConfig ;
	private Button butPrintersDialog; //dialog com lista de impressoras bluetooth disponíveis
	private EditText txtServerAddress;
	private EditText txtSQLServer ;
	private EditText txtSQLLogin;
	private EditText txtSQLPassword;
	private EditText txtSQLDatabase;
	private EditText txtUtilizador;
	private EditText txtSQLServerLIC ;
	private EditText txtSQLLoginLIC;
	private EditText txtSQLPasswordLIC;

	private CheckBox chkTocaAlertas;
	private CheckBox chkVibraAlertas;
	
	private CheckBox chkImportaImagens;
	private CheckBox chkImpLote;
	private CheckBox chkImpLote_DtValidade;

	private CheckBox chkImpFatura;
	private CheckBox chkImpRecibo;
	private CheckBox chkImpEncomenda;
	private CheckBox chkImpReciboDisc;

	private CheckBox conf_chkAcc_Fact ;
	private CheckBox conf_chkAcc_Enc ;
	private CheckBox conf_chkAcc_Rec ;
	private CheckBox conf_chkAcc_Fic ;
	private CheckBox conf_chkAcc_SegVia ;
	private CheckBox conf_chkAcc_ListDiv ;
	private CheckBox conf_chkAcc_Volta ;
	private CheckBox conf_PesqProTresNiveis ;
	private CheckBox chkTalaoImpCodBarras;
	private CheckBox chkTalaoImpCodBarrasTexto;
	private EditText txtTalaoImpCodBarrasFormato; 
	private CheckBox conf_PermiteTransfExistencia ;
	private CheckBox chkUsaScannerCom;
	private Inteiro eintImgSize;
	private Inteiro eintFontSize;
	
	private EButton butGravar;
	private MinMaxSeekBar mmMaxRegGrelhas;
	private Esel eselTamanhoEcra;
	
	/**
	 * Mode taken from the intent and uppercased. "N" inserts a new row on save and "A" updates row
	 * m_numreg. LoadDados reads the stored row for any mode other than "N".
	 */
	private String m_modo ="";
	/**
	 * NumRegisto of the Configura row to load and update. SaveDados also excludes it from the
	 * duplicate search, so an edited row never clashes with itself.
	 */
	private int m_numreg =0;
	
	/**
	 * Set from Funcoes.boolean_IsBigDisplay in onCreate and used only to choose between the tablet
	 * layout and the normal layout.
	 */
	private boolean bigscr = false;
	
	/**
	 * User code as loaded from the database. The save button compares it with the field to detect
	 * a change, and the warning's second answer restores it.
	 */
	private String temputilizador ="";
	
	private static int mnuGravar=1;
	
                /**
                 * Builds the intent that opens this screen. The mode is uppercased here and again
                 * in onCreate, so "n" and "N" behave the same; a null mode throws
                 * NullPointerException at toUpperCase.
                 */
                public static Intent GetBaseIntent(Context ctx, String modo, int numreg){
                    Intent intent = new Intent(ctx, frmConfig.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("modo", modo.toUpperCase());
                    bundle.putInt( "numreg", numreg );
                    intent.putExtras(bundle);
                    return intent;
                }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bigscr = Funcoes.boolean_IsBigDisplay();
        mctx = this;
        
        // Both layouts must contain every id looked up below, because each findViewById result is
        // used without a null check.
        if (bigscr) {
                    setContentView(R.layout.frmconfig_tab);
                } else {
                    setContentView(R.layout.frmconfig);
                }
        butQRConfig = (ImageButton)  findViewById(R.id.butQRConfig);
        // Opens the scanner screen for a result; onActivityResult matches the reply by the
        // MainMod.FRMSCANNER_0 request code.
        butQRConfig.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent intent = frmScanner_0.GetBaseIntent(mctx);   
	  		    startActivityForResult(intent, MainMod.FRMSCANNER_0);	               
			}
        });
        txtServerAddress = (EditText) findViewById(R.id.conf_txtServerAddress);
        txtSQLServer = (EditText) findViewById(R.id.conf_txtSQLServer) ;
        txtSQLLogin = (EditText) findViewById(R.id.conf_txtSQLLogin);
        txtSQLPassword = (EditText) findViewById(R.id.conf_txtSQLPassword);
        txtSQLDatabase = (EditText) findViewById(R.id.conf_txtSQLDatabase);
        txtSQLServerLIC = (EditText) findViewById(R.id.conf_txtSQLServerLic) ;
        txtSQLLoginLIC = (EditText) findViewById(R.id.conf_txtSQLLoginLic);
        txtSQLPasswordLIC = (EditText) findViewById(R.id.conf_txtSQLPasswordLic);
        txtUtilizador = (EditText) findViewById(R.id.conf_txtUtilizador);
        
        chkImpFatura = (CheckBox) findViewById(R.id.conf_chkImpFatura);
        chkImpRecibo = (CheckBox) findViewById(R.id.conf_chkImpRecibo);
        chkImpEncomenda = (CheckBox) findViewById(R.id.conf_chkImpEncomenda);
        chkImportaImagens = (CheckBox) findViewById(R.id.conf_chkImportaImagens);
        chkImpLote = (CheckBox) findViewById(R.id.conf_chkImpLote);
        // Enables or disables the expiry-date option whenever the lot option changes. The listener
        // reads chkImpLote_DtValidade only when it fires, and LoadDados (which calls setChecked)
        // runs after that field is assigned.
        chkImpLote.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton view, boolean valor) {
				chkImpLote_DtValidade.setEnabled(valor);
			}
        });
        chkImpLote_DtValidade = (CheckBox) findViewById(R.id.conf_chkImpLote_DtValidade);
        
        eselTamanhoEcra = (Esel) findViewById(R.id.conf_eselTamanhoEcra);
        // The list of screen sizes comes from MainMod. Its selected key is later saved to
        // SaveSettings and parsed as an integer into MainMod.displaySize.
        eselTamanhoEcra._setLista(MainMod.Lista_TamanhoEcra);
        eselTamanhoEcra._setTitle("Tamanho do Ecrã", false);
        
        eselModeloImpressora = (Esel) findViewById(R.id.conf_eselModeloImpressora);
        // The two model lists are joined into one selection list. The selected key is what
        // SaveDados stores as PrinterModel.
        eselModeloImpressora._setLista(BluetoothPrinter.ListaModeloImpressora + BluetoothPrinter.ListaModeloImpressora_Adic1 );
        eselModeloImpressora._setTitle("Model de Impressora",false);
        eselModeloImpressora.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record rec) {
				// The chosen key is parsed as an integer and compared with one model constant of
				// BluetoothPrinter; for that model the address field is filled with a fixed
				// address instead of one picked from the dialog.
				if(Integer.valueOf(rec.key) ==  BluetoothPrinter.modSunmiV2 ){
					txtBlueAddr.setText("00:11:22:33:44:55");
				}
			}
        });
        
        eintFontSize = (Inteiro) findViewById(R.id.eintFontSize );
        // Font size is limited to 1..10 and starts at 1. In edit mode LoadDados replaces the value
        // with the stored FontSize.
        eintFontSize._setMinimo(1);
        eintFontSize._setMaximo(10);
        eintFontSize._setValor(1);
       
        eintImgSize = (Inteiro) findViewById(R.id.eintImgSize );
        // Image size is limited to 120..480 and starts at 120. In edit mode LoadDados replaces it
        // with the stored ImgSize.
        eintImgSize._setMinimo(120);
        eintImgSize._setMaximo(480);
        eintImgSize._setValor(120);
        
        chkVibraAlertas = (CheckBox) findViewById(R.id.conf_chkVibraAlertas);
        chkTocaAlertas = (CheckBox) findViewById(R.id.conf_chkTocaAlertas);
        
	    mmMaxRegGrelhas  = (MinMaxSeekBar) findViewById(R.id.conf_MaxRegGrelhas);
	    // Limits the list-size control to 10..2000 and starts it at the current global
	    // MainMod.config_MaxRegGrelhas; a stored row overrides this in LoadDados.
	    mmMaxRegGrelhas._setMinMax(10, 2000);
	    mmMaxRegGrelhas._setTexto("Mostrar o máximo de","registos nas listas.");
	    mmMaxRegGrelhas._setValue(MainMod.config_MaxRegGrelhas);
        
        txtBlueAddr = (EditText) findViewById(R.id.conf_txtBlueAddr);
        chkUsaScannerCom = (CheckBox) findViewById(R.id.conf_chkUsaScannerCom);
        
        butGravar = (EButton) findViewById(R.id.conf_butGravar);
        // Save flow. In edit mode a change of user code first asks for confirmation, because the
        // imported data still belong to the previous user; otherwise it goes straight to
        // SaveDados0.
        butGravar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				//Se o utilizador mudou informar que já só tem efeito a partir da proxima transferencia
				if ( ! temputilizador.equals(txtUtilizador.getText().toString()) &&  ! m_modo.equals("N") ) {
					Alert al = new Alert(mctx);
			        al.Show2ButtonAlert( "Atenção","A alteração de utilizador só terá efeito depois da próxima importação de dados.\n" +
			        		"Até nova importação prevalecem os dados do utilizador que fez a ultima importação!" ,
			        		"Continuar", "Cancelar").show();
			        al.setOnRetAlertListener(new Alert.RetAlertListener() {	
	        			@Override
	        			public void RetAlert(Context ctx, int onde, String ret, String modo, String num) {
	        				// An answer of 1 carries on with the save, and 2 puts the old user
	        				// code back without saving. Any other value does nothing.
	        				if ( onde == 1 )
	        					SaveDados0();
	        				else if (onde == 2 )
	        					txtUtilizador.setText(temputilizador); 
	        			}
	        		});
			        // The dialog answers later through the listener, so the handler must return
			        // here; falling through would save without waiting for the user's choice.
			        return;
			        
				}
				
				SaveDados0();
			   
			}
		});
        
        butPrintersDialog = (Button) findViewById(R.id.butPrintersDialog);
        butPrintersDialog.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				// The dialog receives the current address, and a confirmed choice is written back
				// into txtBlueAddr. The address is persisted only when SaveDados succeeds.
				PrintersDialog pd = new PrintersDialog(mctx, txtBlueAddr.getText().toString() );
		    	pd.setTitle("Dispositivos disponíveis:");
		    	pd.setCancelable(true);
		    	pd.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener(){
					@Override
					public void OnPrintersDialog(Boolean ok, String filtraModelo) {
						if ( ok ) 
							txtBlueAddr.setText(filtraModelo);
					}
		    	});
		    	pd.show();  
			}
        });
        
        chkTalaoImpCodBarras = (CheckBox) findViewById(R.id.chkTalaoImpCodBarras);
        chkTalaoImpCodBarrasTexto = (CheckBox) findViewById(R.id.chkTalaoImpCodBarrasTexto);
        txtTalaoImpCodBarrasFormato = (EditText) findViewById(R.id.txtTalaoImpCodBarrasFormato);

        // The extras are read before LoadDados, because LoadDados picks its branch from m_modo and
        // its row from m_numreg. Without extras the mode stays "" and the row 0, so the load path
        // is taken.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
        	if (extras.containsKey("modo")) 
        		m_modo = extras.getString("modo").toUpperCase();
        	if (extras.containsKey("numreg")) 
        		m_numreg = extras.getInt("numreg");
		}
        
        conf_chkAcc_Fact = (CheckBox) findViewById(R.id.conf_chkAcc_Fact);
        conf_chkAcc_Enc = (CheckBox) findViewById(R.id.conf_chkAcc_Enc);
        conf_chkAcc_Rec = (CheckBox) findViewById(R.id.conf_chkAcc_Rec);
        conf_chkAcc_Fic = (CheckBox) findViewById(R.id.conf_chkAcc_Fic);
        conf_chkAcc_SegVia = (CheckBox) findViewById(R.id.conf_chkAcc_SegVia);
        conf_chkAcc_ListDiv = (CheckBox) findViewById(R.id.conf_chkAcc_ListDiv);
        conf_chkAcc_Volta = (CheckBox) findViewById(R.id.conf_chkAcc_Volta);
        conf_PesqProTresNiveis = (CheckBox) findViewById(R.id.conf_PesqProTresNiveis);
        conf_PermiteTransfExistencia = (CheckBox) findViewById(R.id.conf_PermiteTransfExistencia);
        chkImpReciboDisc = (CheckBox) findViewById(R.id.conf_chkImpReciboDisc);
        
        // Must stay last in onCreate: it fills every view bound above and may call finish() if
        // reading fails.
        LoadDados();
        
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan from the scanner request is handled. A missing data intent or
		// extras throws inside the outer try and is only logged.
		if (resultCode == Activity.RESULT_OK)  {
			try{
		        if (requestCode == MainMod.FRMSCANNER_0){ 
		            String qrcc =data.getExtras().getString("barcode");
		        	QRCodeConfig qrcode = new QRCodeConfig("WEuroGest");
		        	qrcode.Init(qrcc);
		        	try{
		        		txtServerAddress.setText( "http://" +qrcode.getValue("WS_Address") + ":" + qrcode.getValue("WS_Port") + "/AndroidImportService" );
		    	        txtSQLServer.setText(qrcode.getValue("WS_SQLServer")) ;
		    	        txtSQLLogin.setText(qrcode.getValue("WS_SQLLogin"));
		    	        txtSQLPassword.setText(qrcode.getValue("WS_SQLPassword"));
		    	        txtSQLDatabase.setText(qrcode.getValue("WS_SQLDB"));
		    	        txtSQLServerLIC.setText(qrcode.getValue("WS_SQLServerLIC"));
		    	        txtSQLLoginLIC.setText(qrcode.getValue("WS_SQLLoginLIC"));
		    	        txtSQLPasswordLIC.setText(qrcode.getValue("WS_SQLPasswordLIC"));
		        	}catch(Exception e){
		        		Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();		        		
		        	}
		        }
			}catch (Exception e){
				Log.e("Scan", e.getMessage(), e);
		    }
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	private void SaveDados0(){
		// A '/' in the SQL server name is allowed but must be confirmed, since instance names
		// normally use a backslash.
		String  err = txtSQLServer.getText().toString() ;
		if (err.contains("/")){ 
			//Avisar que SQLServer contem "/"
			Alert  al= new Alert(mctx);
	        al.Show2ButtonAlert( "Atenção","A definição do servidor de SQL contêm / no seu nome.\n" +
	        		"O que normalmente é usado para várias instâncias de SQL seria \\" ,
	        		"Continuar", "Cancelar").show();
	        al.setOnRetAlertListener(new Alert.RetAlertListener() {	
	        			@Override
	        			public void RetAlert(Context ctx, int onde, String ret, String modo, String num) {
	        				// Only answer 1 goes on to save. Success closes with RESULT_OK; a
	        				// failed SaveDados leaves the form open with its own error shown.
	        				if ( onde == 1 ) 
	        					if( SaveDados() ) {
	        						setResult(RESULT_OK);
	                                finish();
	        					}
	        			}
    		});
	        // Returns at once because the save runs later from the alert callback.
	        return;
	        
		} else {
			// No '/', so the save runs directly with the same success handling as the confirmed
			// path.
			if( SaveDados() ) {
				setResult(RESULT_OK);
                finish();
			}
		}
		
        
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	private void LoadDados(){
	    // The configuration database is opened here and closed on both the normal path and the
	    // error path below.
	    DB_Config Dbconf = new DB_Config(mctx, MainMod.DB_ConfigName);
	    Cursor c_removidos = null;
	    try {
			Dbconf.open();
			// A new record gets template values: a placeholder service address, a database name
			// starting with "EuroGest" that passes SaveDados' prefix check, model and screen size
			// key "2", and a barcode layout.
			if ( m_modo.equals("N") ) {
				txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
			    txtSQLDatabase.setText("EuroGestXXXX");
			    eselModeloImpressora._setChave("2");
			    eselTamanhoEcra._setChave("2");
			    txtTalaoImpCodBarrasFormato.setText("<T> <A>/<N>");
			} else {
			    // Reads one row by NumRegisto. IFNull turns missing flags and model into 0, so
			    // those checkboxes load unchecked and the model key loads as "0".
			    c_removidos = Dbconf.Database().rawQuery(
			    		"Select ServerAddress, SQLServer, SQLLogin, SQLPassword, SQLDatabase, Utilizador, MaxRegGrelhas, VibraAlertas, TocaAlertas, IFNull(PrinterModel,0) as PrinterModel, IFNull(ImpFatura,0) as ImpFatura, IFNull(ImpRecibo,0) as ImpRecibo, IFNull(ImpEncomenda,0) as ImpEncomenda," +
			    		"SQLServerLic,SQLLoginLic,SQLPasswordLic, IfNull(ImportaImagens,0) as ImportaImagens, IFNull(ImpLote,0) as ImpLote ," +
			    		" Acc_Fact, Acc_Enc, Acc_Rec, Acc_Fic, Acc_SegVia, Acc_ListDiv, PesqProTresNiveis  " +
			    		", TalaoImpCodBarras, TalaoImpCodBarrasTexto, TalaoImpCodBarrasFormato, PermiteTransfExistencia " +
			    		", FontSize, ImgSize " +
			    		", IfNull(ImpLote_DtValidade,0) as ImpLote_DtValidade " +
			    		", IfNull(ImpReciboDisc,0) as ImpReciboDisc, IfNull(Acc_Volta,0) as Acc_Volta " + 
			    		"  From Configura  Where NumRegisto=?", new String[]{String.valueOf( m_numreg )} );
		    	// When no row matches, the views keep the defaults set in onCreate and the cursor
		    	// is still closed.
		    	if ( c_removidos.moveToFirst() ) {
		    		
		    		txtServerAddress.setText(c_removidos.getString( c_removidos.getColumnIndex("ServerAddress") ));
		    		txtSQLServer.setText(c_removidos.getString( c_removidos.getColumnIndex("SQLServer") ));
		    		txtSQLLogin.setText(c_removidos.getString( c_removidos.getColumnIndex("SQLLogin") ));
		    		txtSQLPassword.setText(c_removidos.getString( c_removidos.getColumnIndex("SQLPassword") ));
		    		txtSQLDatabase.setText(c_removidos.getString( c_removidos.getColumnIndex("SQLDatabase") ));
		    		txtSQLServerLIC.setText(c_removidos.getString(c_removidos.getColumnIndex("SQLServerLic") ));
		    		txtSQLLoginLIC.setText(c_removidos.getString(c_removidos.getColumnIndex("SQLLoginLic") ));
		    		txtSQLPasswordLIC.setText(c_removidos.getString(c_removidos.getColumnIndex("SQLPasswordLic") ));
		    		txtUtilizador.setText(c_removidos.getString( c_removidos.getColumnIndex("Utilizador") ));

		    		mmMaxRegGrelhas._setValue(c_removidos.getInt(c_removidos.getColumnIndex("MaxRegGrelhas") ));
		    		
		    		chkVibraAlertas.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("VibraAlertas") )==1 );
		    		chkTocaAlertas.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("TocaAlertas") )==1 );
		    		
		    		// The model is read as text and used as the selector key, matching the keys of
		    		// the joined model list from onCreate.
		    		eselModeloImpressora._setChave (String.valueOf(c_removidos.getString(c_removidos.getColumnIndex("PrinterModel"))));
		    		
		    		chkImpFatura.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("ImpFatura") )==1 );
		    		chkImpRecibo.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("ImpRecibo") )==1 );
		    		chkImpEncomenda.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("ImpEncomenda") )==1 );
		    		chkImportaImagens.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("ImportaImagens") )==1 );
		    		chkImpLote.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("ImpLote") )==1 );
		    		chkImpLote_DtValidade.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("ImpLote_DtValidade") )==1 );
		    		
		    		// Snapshot of the loaded user code, taken after the field is filled, so the
		    		// save button can tell whether it was edited.
		    		temputilizador = txtUtilizador.getText().toString();
		    		
		    		conf_chkAcc_Fact.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("Acc_Fact") ) ));
		    		conf_chkAcc_Enc.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("Acc_Enc") ) ));
		    		conf_chkAcc_Rec.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("Acc_Rec") ) )); 
		    		conf_chkAcc_Fic.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("Acc_Fic") ) )); 
		    		conf_chkAcc_SegVia.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("Acc_SegVia") ) )); 
		    		conf_chkAcc_ListDiv.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("Acc_ListDiv") ) ));
		    		conf_chkAcc_Volta.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("Acc_Volta") ) ));
		    		
		    		conf_PesqProTresNiveis.setChecked( Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("PesqProTresNiveis") ) ));
		    		
		    		chkTalaoImpCodBarras.setChecked(Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("TalaoImpCodBarras") ) ));
		    		chkTalaoImpCodBarrasTexto.setChecked(Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("TalaoImpCodBarrasTexto") ) ));
		    		
		    		txtTalaoImpCodBarrasFormato.setText(c_removidos.getString( c_removidos.getColumnIndex("TalaoImpCodBarrasFormato") ));

		    		conf_PermiteTransfExistencia.setChecked(Funcoes.boolean_IntToBool(c_removidos.getInt(c_removidos.getColumnIndex("PermiteTransfExistencia") ) ));
		    		
		    		eintImgSize._setValor(c_removidos.getInt(c_removidos.getColumnIndex("ImgSize") ));
		    		eintFontSize._setValor(c_removidos.getInt(c_removidos.getColumnIndex("FontSize") ));
		    		
		    		chkImpReciboDisc.setChecked(c_removidos.getInt(c_removidos.getColumnIndex("ImpReciboDisc") )==1 );
		    		
		    	}
		    	c_removidos.close();
			}
	    	Dbconf.close();
	    	
	    	// Printer address, screen size and scanner flag come from SaveSettings, not from the
	    	// row, so they are the same whichever configuration is open.
	    	txtBlueAddr.setText(SaveSettings.getStringSetting(mctx, "zprinter",""));
	    	
	    	// In mode "N" the screen size keeps the "2" set above. Otherwise the stored key is
	    	// used, with "-1" when nothing has been saved.
	    	if ( ! m_modo.equals("N") ) 
		    	eselTamanhoEcra._setChave(SaveSettings.getStringSetting(mctx, "ecra","-1"));
			
	    	chkUsaScannerCom.setChecked( SaveSettings.getIntSetting(mctx,"UsaScannerCom" , 0 )==1 ? true:false );
	    	
	  	} catch (Exception e) {
	  		Log.e("frmConfig", "LoadDados", e);
	  		if (c_removidos != null && !c_removidos.isClosed()) c_removidos.close();
	  		Dbconf.close();
	  		Toast.makeText(mctx, "Não foi possível ler a configuração.", Toast.LENGTH_LONG).show();
	  		finish();
	  		
	  	}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	private boolean SaveDados() {        
        Cursor c_removidos ;
        int tocaalertas, vibraalertas, impfatura, imprecibo , impencomenda, impLote, impLoteDtValidade ,  impReciboDisc, int_dr;
        DB_Config Dbconf = null ;
        boolean gravado = false;
        
        // The text of each field is read once here and reused, so validation and saving see the
        // same values.
        String utilizador = txtUtilizador.getText().toString();
        String database = txtSQLDatabase.getText().toString();
        String sqlserver = txtSQLServer.getText().toString();
        String sqllogin = txtSQLLogin.getText().toString();
        String serveraddress = txtServerAddress.getText().toString();
        String sqlserverlic = txtSQLServerLIC.getText().toString();
        String sqlloginlic = txtSQLLoginLIC.getText().toString();

        //Verificar Dados
        if ( sqlserver.trim().equals("")) {
        	txtSQLServer.requestFocus();
        	VibraSounds.Play_Fail(mctx);
        	Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server!", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if ( sqlserverlic.trim().equals("")) {
        	txtSQLServerLIC.requestFocus();
        	VibraSounds.Play_Fail(mctx);
        	Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server de Licenciamento!", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if ( database.trim().equals("")) {
        	VibraSounds.Play_Fail(mctx);
        	txtSQLDatabase.requestFocus();
        	Toast.makeText(mctx, "Não pode gravar sem indicar o Nome da Base de Dados!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // After trimming, the name must begin with "eurogest" in any case: "EuroGestABC" passes,
        // while "Gest01" fails.
        if ( ! database.trim().toLowerCase().startsWith("eurogest")) {
        	VibraSounds.Play_Fail(mctx);
        	txtSQLDatabase.requestFocus();
        	Toast.makeText(mctx, "A Base de Dados tem que pertencer ao aplicativo WEuroGest !", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if ( sqllogin.trim().equals("")) {
        	VibraSounds.Play_Fail(mctx);
        	txtSQLLogin.requestFocus();
        	Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor!", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if ( sqlloginlic.trim().equals("")) {
        	VibraSounds.Play_Fail(mctx);
        	txtSQLLoginLIC.requestFocus();
        	Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor de Licenciamento!", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if ( serveraddress.trim().equals("")) {
        	VibraSounds.Play_Fail(mctx);
        	txtServerAddress.setText("http://" + sqlserver + ":porta/androidimportservice");
        	Toast.makeText(mctx, "Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!", Toast.LENGTH_SHORT).show();
        	txtServerAddress.requestFocus();
            return false;
        }
        
        if ( utilizador.trim().equals("")) {
        	VibraSounds.Play_Fail(mctx);
        	txtUtilizador.requestFocus();
        	Toast.makeText(mctx, "Não pode gravar sem indicar o Código do Utilizador!", Toast.LENGTH_SHORT).show();
            return false;
        }
        ///////////////////////////////////////////////////////
        tocaalertas = chkTocaAlertas.isChecked()==true?1:0;
        vibraalertas = chkVibraAlertas.isChecked()==true?1:0;
        impfatura = chkImpFatura.isChecked()==true?1:0;
        imprecibo = chkImpRecibo.isChecked()==true?1:0;
        impencomenda = chkImpEncomenda.isChecked()==true?1:0;
        impLote = chkImpLote.isChecked()==true?1:0;
        impLoteDtValidade = chkImpLote_DtValidade.isChecked()==true?1:0;
        
        impReciboDisc = chkImpReciboDisc.isChecked()==true?1:0;
        
        // The selected model key is converted through Funcoes.int_dr before it is stored as
        // PrinterModel.
        int_dr = Funcoes.int_dr(eselModeloImpressora._getChave());
		Dbconf = new DB_Config(mctx, MainMod.DB_ConfigName);
    	// open() is called outside the try block, so an exception from it leaves this method
    	// without passing through the failure handling below.
    	Dbconf.open();
    	try {
    		//Procura existencia de servidor/sqlserver duplicada
    		c_removidos = Dbconf.Database().rawQuery("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and NumRegisto <>?", 
                     								 new String[]{sqlserver, database, String.valueOf(m_numreg)});
            if ( c_removidos.getCount()!=0 ){
            	 c_removidos.close();
            	 Dbconf.close();
            	 txtSQLServer.requestFocus();
                 VibraSounds.Play_Fail(mctx);
                 new Alert(mctx).ShowInfoAlert("Atenção:", "Já existe a empresa " + database + " para o servidor " + sqlserver + "!", "Ok"); 
                 return false;
            }
            c_removidos.close();

        	//Guarda dados
    		Dbconf.Database().beginTransaction();
        	Dbconf.Database().execSQL("Update Configura Set LastActivo=0");
        	Dbconf.Database().execSQL("Update Configura Set LastActivo=Activo");
        	Dbconf.Database().execSQL("Update Configura Set Activo=0");
			
	        ContentValues values = new ContentValues();
	        values.put("Activo", 1);
	        // Only a new row gets an empty company name; an update leaves the stored NomeEmpresa
	        // untouched.
	        if ( m_modo.equals("N")) values.put("NomeEmpresa", "");
	        values.put("ServerAddress",serveraddress);
	        values.put("SQLServer", sqlserver);
	        values.put("SQLLogin", sqllogin);
	        values.put("SQLPassword", txtSQLPassword.getText().toString());
	        values.put("SQLDatabase", database);
	        values.put("Utilizador", utilizador);
	        values.put("SQLServerLic", sqlserverlic);
	        values.put("SQLLoginLic", sqlloginlic);
	        values.put("SQLPasswordLic", txtSQLPasswordLIC.getText().toString());
	        values.put("LastActivo", 0);
	        values.put("VibraAlertas", vibraalertas);
	        values.put("TocaAlertas", tocaalertas);
	        values.put("MaxRegGrelhas", mmMaxRegGrelhas._getValue()  );
	        
	        values.put("ImpFatura", impfatura );
	        values.put("ImpRecibo", imprecibo );
	        values.put("ImpEncomenda", impencomenda );
	        values.put("ImpLote", impLote );
	        values.put("ImpLote_DtValidade", impLoteDtValidade );
	        values.put("PrinterModel", int_dr );
	        
	        values.put("PrinterModel",  int_dr );
	        values.put("ImportaImagens", Funcoes.int_BoolToInt( chkImportaImagens.isChecked() ));
	        values.put("Acc_Fact", Funcoes.int_BoolToInt(conf_chkAcc_Fact.isChecked() ));
	        values.put("Acc_Enc", Funcoes.int_BoolToInt(conf_chkAcc_Enc.isChecked())); 
	        values.put("Acc_Rec", Funcoes.int_BoolToInt(conf_chkAcc_Rec.isChecked())); 
	        values.put("Acc_Fic", Funcoes.int_BoolToInt(conf_chkAcc_Fic.isChecked())); 
	        values.put("Acc_SegVia", Funcoes.int_BoolToInt(conf_chkAcc_SegVia.isChecked())); 
	        values.put("Acc_ListDiv", Funcoes.int_BoolToInt(conf_chkAcc_ListDiv.isChecked())); 
	        values.put("Acc_Volta", Funcoes.int_BoolToInt(conf_chkAcc_Volta.isChecked())); 
	        values.put("PesqProTresNiveis", Funcoes.int_BoolToInt(conf_PesqProTresNiveis.isChecked()));
	        values.put("TalaoImpCodBarras", Funcoes.int_BoolToInt(chkTalaoImpCodBarras.isChecked()));
	        values.put("TalaoImpCodBarrasTexto", Funcoes.int_BoolToInt(chkTalaoImpCodBarrasTexto.isChecked()));
	        values.put("TalaoImpCodBarrasFormato", txtTalaoImpCodBarrasFormato.getText().toString()   );
	        values.put("PermiteTransfExistencia", Funcoes.int_BoolToInt(conf_PermiteTransfExistencia.isChecked()));
	        
	        values.put("ImgSize", eintImgSize._getValor());
	        values.put("FontSize", eintFontSize._getValor());

	        values.put("ImpReciboDisc", impReciboDisc);
	        
	        // A new row gets a file name built from the current date and time with '-' and ':'
	        // removed. Mode "A" updates row m_numreg, and any other mode writes nothing but still
	        // commits the activation changes.
	        if ( m_modo.equals("N")) {
	        	values.put("FileName", "AWVendedor" + Funcoes.string_getCurrentDateAMD().replace("-", "") +  Funcoes.string_getCurrentTimeMS().replace(":", "") + ".db"  );
	        	Dbconf.Insert("Configura", values);
		 	} else if (m_modo.equals("A")) {
		 		Dbconf.Database().update("Configura", values, "numregisto=?", new String[] {String.valueOf(m_numreg)});
			}
	        
	        // Marked successful only after the insert or update returns. Any exception skips this,
	        // so endTransaction rolls back the activation changes as well.
	        Dbconf.Database().setTransactionSuccessful();
	        gravado = true;
	   	} catch (SQLiteException se) {
    		se.printStackTrace();
    	} catch (Exception e) {
			e.printStackTrace();
	      }
		// Checked before ending because an exception in the duplicate query happens before
		// beginTransaction, when there is no transaction to end.
		if (Dbconf.Database().inTransaction()) Dbconf.Database().endTransaction();
    	Dbconf.close();
    	// After a failure none of the SaveSettings values below are written, and the caller keeps
    	// the screen open.
    	if (!gravado) {
    		VibraSounds.Play_Fail(mctx);
    		Toast.makeText(mctx, "Não foi possível gravar a configuração!", Toast.LENGTH_LONG).show();
    		return false;
    	}
    	
    	
    	// These settings live outside the table and are written only after the row is committed.
    	// MainMod.displaySize takes the screen key as an integer, e.g. key "2" gives 2.
    	SaveSettings.setStringSetting(mctx, "zprinter",txtBlueAddr.getText().toString());
    	SaveSettings.setStringSetting(mctx, "ecra",eselTamanhoEcra._getChave().toString());
    	MainMod.displaySize = Integer.valueOf(eselTamanhoEcra._getChave().toString());
    	
    	// The scanner flag is kept as 1 or 0, the form LoadDados reads back with a default of 0.
    	int usaScanner = chkUsaScannerCom.isChecked()?1:0;
    	SaveSettings.setIntSetting(mctx,"UsaScannerCom" , usaScanner);
    	
    	return true;
	}

}
