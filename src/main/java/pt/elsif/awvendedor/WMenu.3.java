package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Options menu entry points for company setup, data import and export, manual and server guides,
 * and a QR code print test; every action is started from onOptionsItemSelected.
 */
public class WMenu extends Activity {


    ProgressDialog dialog;
    private Context mctx;
    /**
     * Menu item ids checked in onOptionsItemSelected; they must stay distinct from each other and
     * from 999, which that method also handles.
     */
    private static int mnuManutEmpresas = 0x00000001;
    private static int mnuImportaDados = 0x00000002;
    private static int mnuExportaDados = 0x00000003; // Enviar Dados
    private static int mnuImportaDadosReforco = 0x00000004;
    private static int mnuGuiaMan = 0x00000005;
    private static int mnuImpGuiaServer = 0x00000006;
    private static int mnuQRCode = 0x00000007;
    Dialog dlg_Envio;
    private boolean bigscr = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == mnuManutEmpresas) {
            Intent intent2 = new Intent(mctx, frmSelEmpresa.class);
            startActivityForResult(intent2, MainMod.FRMSELEMPRESAS);
        } else if (item.getItemId() == 999) {
            Intent intent = new Intent(mctx, frmTestesAlvaro.class);
            startActivityForResult(intent, 1999);
        } else if (item.getItemId() == mnuQRCode) {

            this.dialog = ProgressDialog.show(mctx, "Imprimindo Teste QRCode!", "", true);

            // PDF printer model builds a file and hands it to another app; any other model prints
            // over Bluetooth, which must be enabled first.
            if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
                ImprimePDF mImprimir = new ImprimePDF(mctx, dialog);
                mImprimir.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                    @Override
                    public void onImprimiu(String result, String filepath) {
                        dialog.dismiss();
                        // A non-empty result is an error message; only an empty result means the
                        // PDF file is ready to send.
                        if (result.trim().length() > 0) {
                            VibraSounds.Play_Fail(mctx);
                            Alert mAlert = new Alert(mctx);
                            mAlert.ShowInfoAlert("Atenção", result, "OK");
                        } else {
                            Funcoes.void_SendPDF2App((Activity)mctx,"com.happy2print.premium",filepath);

                        }
                    }
                });
                mImprimir.ImprimeTesteQRCode();

            }else {
                if (Funcoes.CheckBluetoothEnabled((Activity) mctx)) {
                    ImprimeDocs impdocs = new ImprimeDocs(mctx, dialog);
                    impdocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String result) {
                            dialog.dismiss();
                        }
                    });
                    impdocs.ImprimirTesteQRCode();
                } else {
                    // Bluetooth is off, so nothing is printed; the progress dialog is passed along
                    // rather than dismissed here.
                    Funcoes.TostaBluetooth(mctx, this.dialog);
                }
            }
        } else if (item.getItemId() == mnuImportaDados) {
            ImportarDadosServidor();
        }  else if (item.getItemId() == mnuGuiaMan) {
            // Manual guide, server guide and reinforcement import are all refused until
            // CheckLastVersion passes.
            if (!MainMod.CheckLastVersion()){
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
                return false;
            }
            DlgGuiaManual dlg = new DlgGuiaManual(mctx, MainMod.config_ExportVendedores.LastGuiaTipo,
                    MainMod.config_ExportVendedores.LastGuiaNum,
                    MainMod.config_ExportVendedores.LastGuiaATDocCodeID,
                    MainMod.config_ExportVendedores.LastGuiaAno);
            dlg.setOnGuiaManualListener(new DlgGuiaManual.onGuiaManualDialogListener() {
                @Override
                public void onGuiaManual(boolean result, String GuiaTipo, String GuiaNum, String GuiaATDocCodeID, String GuiaAno) {
                    // Data is reloaded only when the guide dialog reports success.
                    if (result) {
                        new LoadDados().execute();
                    }
                }
            });
            dlg.show();
        } else if (item.getItemId() == mnuImpGuiaServer) {
            if (!MainMod.CheckLastVersion()){
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
                return false;
            }

            printGuiaServer();

        } else if (item.getItemId() == mnuImportaDadosReforco) {
            if (!MainMod.CheckLastVersion()){
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
                return false;
            }
            ImportarDadosServidorReforco();

        } else if (item.getItemId() == mnuExportaDados) {

            // Export needs a configured user; a blank or whitespace-only name stops it before any
            // server call.
            if (MainMod.config_Utilizador.trim().length() == 0) {
                VibraSounds.Play_Fail(mctx);
                Alert mAlert = new Alert(mctx);
                mAlert.ShowInfoAlert("ERRO", "Não tem o utilizador configurado na definição da empresa no dispositivo", "OK").show();
                return false;
            }

            // Export runs as a chain of callbacks: service reachable, then no open launched
            // documents, then an optional prompt about open service notes, then device
            // registration, and only then the confirmation dialog.
            VerificaServico mVerificaServico = new VerificaServico(mctx);
            mVerificaServico.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
                @Override
                public void onVerified(boolean result) {

                    if (result) {

                        VerificaExistenciaMovimentos mVerificaMovimentos = new VerificaExistenciaMovimentos(mctx);
                        mVerificaMovimentos.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener() {
                            @Override
                            public void onVerified(final boolean TemMovimentos, boolean ExistemDocumentosLancadosEmAberto, String Msg) {
                                // Open launched documents block the whole export, whether or not
                                // there are movements.
                                if (ExistemDocumentosLancadosEmAberto) {
                                    VibraSounds.Play_Fail(mctx);
                                    Alert mAlert = new Alert(mctx);
                                    mAlert.ShowInfoAlert("Atenção!", "Não pode enviar os movimentos porque tem documentos em aberto lançados!\nFeche-os ou elimine-os para poder enviar os dados!", "OK").show();

                                } else {
                                    //Verificar se o dispositivo foi registado
                                    final VerificaDeviceReg mVerificaDeviceReg = new VerificaDeviceReg(mctx);
                                    // The listener is attached before either path below calls
                                    // Verifica, so both the prompt path and the direct path reach
                                    // the confirmation dialog.
                                    mVerificaDeviceReg.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
                                        @Override
                                        public void onVerified(boolean result, String msg) {
                                            if (result) {
                                                dlg_Envio = new Dialog(mctx);
                                                dlg_Envio.setTitle("Envio de Dados");
                                                // The framework title view may not exist in the
                                                // current theme, hence the null check before styling
                                                // it.
                                                TextView dialogTitle = (TextView) dlg_Envio.findViewById(android.R.id.title);
                                                if (dialogTitle != null) {
                                                    dialogTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                                    dialogTitle.setTextSize(25);
                                                }

                                                dlg_Envio.setContentView(R.layout.frmtransfere2srv);

                                                // Fractions passed to void_SizeDialog_Perc are
                                                // 0.60/0.95 on big screens and 0.90/1 otherwise.
                                                if (bigscr) {
                                                    Funcoes.void_SizeDialog_Perc(mctx, dlg_Envio, 0.60f, 0.95f);
                                                } else {
                                                    Funcoes.void_SizeDialog_Perc(mctx, dlg_Envio, 0.90f, 1f);
                                                }

                                                TextView txtTitulo = (TextView) dlg_Envio.findViewById(R.id.frmTransfere_txtTitulo);
                                                TextView txtNotasServico = (TextView) dlg_Envio.findViewById(R.id.frmTransfere_txtInfoNotasServico);
                                                txtNotasServico.setVisibility(View.INVISIBLE);
                                                if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == 1) {
                                                    txtTitulo.setText(MainMod.MsgBloqMovDepoisTransf + "\n\n" + "Confirma o envio dos dados para o servidor?");
                                                } else {
                                                    txtTitulo.setText("Confirma o envio dos dados para o servidor?");
                                                }
                                                final ECheckBox chkTransfere = (ECheckBox) dlg_Envio.findViewById(R.id.frmTransfere_chkTransfereTudo);
                                                // Restores the last choice, stored per database
                                                // name, so each service database keeps its own
                                                // setting.
                                                chkTransfere.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(mctx, MainMod.WS_Service_SQLDataBase + "TransfereStock2Srv", 0)));
                                                // These overrides run after the saved value is
                                                // restored so they always win; the stock option is
                                                // forced off when it is not permitted or when work
                                                // movements exist.
                                                if (MainMod.PermiteTransfExistencia == 0) {
                                                    chkTransfere.setEnabled(false);
                                                    chkTransfere.setChecked(false);
                                                }
                                                if (TemMovObra()) {
                                                    chkTransfere.setChecked(false);
                                                    chkTransfere.setEnabled(false);
                                                }
                                                final EButton btnEnviar = (EButton) dlg_Envio.findViewById(R.id.frmTransfere_Enviar);
                                                btnEnviar._setAutoResizeImgs(false);
                                                btnEnviar.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // With stock transfer off and no movements there is
                                                        // nothing to send, so the click does nothing beyond
                                                        // the warning.
                                                        if ((!chkTransfere.isChecked()) && (!TemMovimentos)) {
                                                            Alert mAlert = new Alert(mctx);
                                                            mAlert.ShowInfoAlert("Atenção!", "Não tem nenhum movimento para enviar !", "OK").show();
                                                            return;
                                                        }
                                                        int config_Transfimp = 0;
                                                        if (chkTransfere.isChecked()) {
                                                            config_Transfimp = 1;
                                                        }
                                                        // The choice is saved before sending, so it is kept
                                                        // even if the send later fails.
                                                        SaveSettings.setIntSetting(mctx, MainMod.WS_Service_SQLDataBase + "TransfereStock2Srv", Funcoes.int_BoolToInt(chkTransfere.isChecked()));
                                                        new CheckEventos(chkTransfere, config_Transfimp).execute();
                                                    }

                                                });
                                                EButton btnCancelar = (EButton) dlg_Envio.findViewById(R.id.frmTransfere_Cancelar);
                                                btnCancelar._setAutoResizeImgs(false);
                                                btnCancelar.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dlg_Envio.dismiss();
                                                    }
                                                });
                                                dlg_Envio.show();
                                            } else {
                                                Alert mAlert = new Alert(mctx);
                                                mAlert.ShowInfoAlert("Atenção!", msg, "OK").show();
                                            }
                                        }
                                    });

                                    //Verificar se existem notas de serviço por encerrar
                                    if (MainMod.TemNotasEmAberto(mctx)) {
                                        Alert mAlert = new Alert(mctx);
                                        mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                            @Override
                                            public void RetAlert(Context ctx, int Result, String Title, String Msg, String btnMsg) {
                                                if (Result==1){
                                                    mVerificaDeviceReg.Verifica();
                                                }
                                            }
                                        });
                                        mAlert.Show2ButtonAlert("Atenção", "Existem notas de serviço por encerrar!", "Continuar", "Cancelar");
                                    } else {
                                        mVerificaDeviceReg.Verifica();
                                    }

                                }
                            }
                        });
                        mVerificaMovimentos.Verifica();
                    } else {
                        VibraSounds.Play_Fail(mctx);
                        Alert mAlert = new Alert(mctx);
                        mAlert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\nVerifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.", "OK").show();
                        mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context ctx, int Result, String Title, String Msg, String btnMsg) {

                            }
                        });


                    }
                }
            });
            mVerificaServico.Verifica();
        }

        return false;
    }

    /**
     * Returns true when the service module is on and MovObras holds at least one row; with the
     * module off it never opens the database.
     */
    private boolean TemMovObra() {
        boolean result = false;
        if (MainMod.config_Servicos == 1) {
            DB_Obras msqlObras = new DB_Obras(mctx, MainMod.DB_ObrasName);
            msqlObras.open();
            // LIMIT 1 is enough because only existence is checked: moveToFirst is true when a row
            // came back.
            Cursor cdados = msqlObras.Database().rawQuery("Select NumRegisto from MovObras LIMIT 1", null);
            if (cdados != null) {
                result = cdados.moveToFirst();
                cdados.close();
            }
            msqlObras.close();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning from company selection the data is reloaded whatever the result code.
        if (requestCode == MainMod.FRMSELEMPRESAS) {
            new LoadDados().execute();
        }
    }

    // Replaces locally created machine and obra codes with the codes returned by the server
    private void ActualizaMaquinas_e_Obras_NovosCodigos() {
        DB_Obras mDB_Obras = new DB_Obras(mctx, MainMod.DB_ObrasName);
        mDB_Obras.open();
        // Machine codes longer than 12 characters are treated as locally created; ifnull keeps ret
        // non-null for rows with no mapping so trim() is safe.
        String sql = "Select TabMaquinas.NumRegisto, TabMaquinas.Codigo, ifnull(AndroidImportIDCtrl.Ret,'') as ret " +
                " from TabMaquinas " +
                " Left Outer Join AndroidImportIDCtrl on AndroidImportIDCtrl.id=TabMaquinas.Codigo and AndroidImportIDCtrl.origem='MAQ'" +
                " Where Length(TabMaquinas.Codigo)>12" ;
        Cursor cdados = mDB_Obras.Database().rawQuery(sql, null);
        if (cdados != null) {
            while (cdados.moveToNext()) {

                String NumRegisto = cdados.getString(cdados.getColumnIndex("NumRegisto"));
                String ret = cdados.getString(cdados.getColumnIndex("ret"));
                // An empty ret means the server has not assigned a code yet, so the row is left
                // local.
                if (ret.trim().length()>0){
                    // If a server copy with the new code already exists, it is deleted first so
                    // that after the update only one row carries that code.
                    int NumRegistoExist = ExisteMaquina(mDB_Obras,ret, NumRegisto);
                    if (NumRegistoExist>0){
                        mDB_Obras.Database().execSQL("Delete from TabMaquinas Where NumRegisto=?", new String[]{String.valueOf(NumRegistoExist)});
                    }
                    mDB_Obras.Database().execSQL("Update TabMaquinas Set Codigo=?, RegistoLocal=0 Where NumRegisto=?", new String[]{ret,String.valueOf(NumRegisto)});
                }
            }
            cdados.close();
        }

        // Works ids longer than 10 characters are treated as local; this join does not filter on
        // origem.
        sql=" Select ObrasServicos.NumRegisto, ObrasServicos.Codigo, ifnull(AndroidImportIDCtrl.Ret,'') as ret, ifnull(AndroidImportIDCtrl.id,'') as id_ori " +
                " from ObrasServicos " +
                " Left Outer Join AndroidImportIDCtrl on AndroidImportIDCtrl.id=ObrasServicos.id  " +
                " Where Length(ObrasServicos.id)>10" ;
         cdados = mDB_Obras.Database().rawQuery(sql, null);
        if (cdados != null) {
            while (cdados.moveToNext()) {

                String id_ori = cdados.getString(cdados.getColumnIndex("id_ori"));
                String NumRegisto = cdados.getString(cdados.getColumnIndex("NumRegisto"));
                String ret = cdados.getString(cdados.getColumnIndex("ret"));
                if (ret.trim().length()>0){
                    int NumRegistoExist = ExisteObra(mDB_Obras,ret, NumRegisto);
                    if (NumRegistoExist>0){
                        mDB_Obras.Database().execSQL("Delete from ObrasServicos Where NumRegisto=?", new String[]{String.valueOf(NumRegistoExist)});
                    }
                    // The works row takes the server value as both id and Codigo and stops being
                    // local.
                    mDB_Obras.Database().execSQL("Update ObrasServicos Set id=?, Codigo=?, RegistoLocal=0 Where NumRegisto=?", new String[]{ret,ret,String.valueOf(NumRegisto)});
                    // Dependent tables are re-pointed from the old local id (id_ori) to the new
                    // one in the same iteration, since id_ori is only known from this join;
                    // skipping any of them would orphan its actions, notes, movements or photos.
                    mDB_Obras.Database().execSQL("Update MovAcoes Set id=? Where id=?", new String[]{ret,id_ori});
                    mDB_Obras.Database().execSQL("Update MovNotas Set NumObra=? Where NumObra=?", new String[]{ret,id_ori});
                    mDB_Obras.Database().execSQL("Update MovObras Set id=?, Obra=? Where id=?", new String[]{ret,ret,id_ori});
                    mDB_Obras.Database().execSQL("Update MovObrasFotos Set id=? Where id=?", new String[]{ret,id_ori});
                }
            }
            cdados.close();
        }

        // Third pass: works rows still referencing a local machine code get the server machine
        // code; it reads the mapping table directly, so it does not depend on the machine pass
        // above.
        sql="Select ObrasServicos.NumRegisto, ObrasServicos.Maquina, ifnull(AndroidImportIDCtrl.Ret,'') as ret " +
                " from ObrasServicos " +
                " Left Outer Join AndroidImportIDCtrl on AndroidImportIDCtrl.id=ObrasServicos.Maquina and AndroidImportIDCtrl.origem='MAQ'" +
                " Where Length(ObrasServicos.Maquina)>12" ;
        cdados = mDB_Obras.Database().rawQuery(sql, null);
        if (cdados != null) {
            while (cdados.moveToNext()) {

                cdados.getString(cdados.getColumnIndex("Maquina"));
                String NumRegisto = cdados.getString(cdados.getColumnIndex("NumRegisto"));
                String ret = cdados.getString(cdados.getColumnIndex("ret"));
                if (ret.trim().length()>0){
                    mDB_Obras.Database().execSQL("Update ObrasServicos Set Maquina=?, RegistoLocal=0 Where NumRegisto=?", new String[]{ret,String.valueOf(NumRegisto)});
                }
            }
            cdados.close();
        }
        mDB_Obras.close();
    }

    /**
     * Returns NumRegisto of a non-local works row whose id equals ObraCodigo, or 0 when there is
     * none; a null RegistoLocal counts as non-local.
     */
    private int ExisteObra(DB_Obras mDB_Obras, String ObraCodigo, String CodigoLocal) {
        int result = 0;
        Cursor cdados = mDB_Obras.Database().rawQuery("Select NumRegisto from ObrasServicos Where id=? and ifnull(RegistoLocal,0)=0 "   , new String[]{ObraCodigo});
        if (cdados != null) {
            if (cdados.moveToFirst()) {
                result = cdados.getInt(cdados.getColumnIndex("NumRegisto"));
            }
            cdados.close();
        }
        return result;
    }

    /**
     * Same as ExisteObra for TabMaquinas, matching on Codigo; returns 0 when no non-local row has
     * that code.
     */
    private int ExisteMaquina(DB_Obras mDB_Obras, String MaqCodigo, String CodigoLocal) {
        int result = 0;
        Cursor cdados = mDB_Obras.Database().rawQuery("Select NumRegisto from TabMaquinas Where Codigo=? and ifnull(RegistoLocal,0)=0 "   , new String[]{MaqCodigo});
        if (cdados != null) {
            if (cdados.moveToFirst()) {
                result = cdados.getInt(cdados.getColumnIndex("NumRegisto"));
            }
            cdados.close();
        }
        return result;
    }


}
