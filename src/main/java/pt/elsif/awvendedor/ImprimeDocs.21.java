package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

// Prints documents and reports on a Bluetooth printer, picking the 80mm or 58mm layout by printer model.
public class ImprimeDocs {

    /**
     * Callback raised on the UI thread when a print run ends, with the last error text.
     */
    public interface onImprimiuListener {
        public abstract void onImprimiu(String msgError);
    }
    private onImprimiuListener onImprimiu = null;

    private BluetoothPrinter zprinter;
    private ProgressDialog pgPrint;
    private String m_tipo, m_numero, m_ano;
    private String m_fs_rec_tipo, m_fs_rec_numero, m_fs_rec_ano;
    /**
     * Starts as "" so the equals checks in doInBackground never meet null on a fresh instance.
     */
    private String m_modelodoc_R_F_E = "";
    private String m_lastError = "";
    private int m_via;

    /**
     * Points to the outer instance so the inner tasks can reach its listener.
     */
    ImprimeDocs thisInstance = this;

    Context m_ctx;

    /**
     * Shows the progress dialog, then calls InitPrinter from onPostExecute on the UI thread. The
     * background step only posts the waiting message.
     */
    private class InitImpressao extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            pgPrint.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {

            pgPrint.setMessage(values[0]);

            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            publishProgress("Aguarde por Favor!");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            zprinter.InitPrinter();
        }
    }

    /**
     * Prints the document chosen by m_modelodoc_R_F_E. Any printer model other than modSunmiV2
     * gets the 80mm layout.
     */
    private class ImprimeClass extends AsyncTask<Void, String, Void> {
        private boolean m_imprimiu = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pgPrint.dismiss();

            // Also shown for an unknown document model and whenever the last copy reports nothing
            // printed.
            if (!m_imprimiu) {
                Toast.makeText(m_ctx, "Não existem registos a imprimir!", Toast.LENGTH_SHORT).show();
            }

            // The listener is called after every run, printed or not, and receives m_lastError.
            if (thisInstance.onImprimiu != null) {
                thisInstance.onImprimiu.onImprimiu(m_lastError);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgPrint.setMessage("Imprimindo!");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                CTabTipoMov tmov = new CTabTipoMov();

                tmov.LoadDB(m_ctx, m_tipo);

                if (m_modelodoc_R_F_E.equals("R")) {
                    // A value of 1 means print every copy. The loop then overwrites m_via with the
                    // copy number so the printers label each copy: with 3 copies, m_via goes 1, 2,
                    // 3 and stays 3 afterwards.
                    if (m_via == 1) { //Todas as vias
                        // Unlike E, NS and FOB, a copy count of 0 prints nothing here, leaving
                        // m_imprimiu false and raising the toast.
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Recibo (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                if (MainMod.config_ImpReciboDisc == 0) {
                                    // m_imprimiu keeps only the result of the last copy printed.
                                    m_imprimiu = ImprimeRecibo80mm();
                                } else {
                                    m_imprimiu = ImprimeRecibo80mmDisc();
                                }
                            } else {
                                if (MainMod.config_ImpReciboDisc == 0) {
                                    m_imprimiu = ImprimeRecibo58mm();
                                } else {
                                    m_imprimiu = ImprimeRecibo58mmDisc();
                                }
                            }
                            // ShowList runs after each copy, so every copy is sent on its own.
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Recibo");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            if (MainMod.config_ImpReciboDisc == 0) {
                                m_imprimiu = ImprimeRecibo80mm();
                            } else {
                                m_imprimiu = ImprimeRecibo80mmDisc();
                            }
                        } else {
                            if (MainMod.config_ImpReciboDisc == 0) {
                                m_imprimiu = ImprimeRecibo58mm();
                            } else {
                                m_imprimiu = ImprimeRecibo58mmDisc();
                            }
                        }
                    }

                } else if (m_modelodoc_R_F_E.equals("F")) {
                    if (m_via == 1) { //Todas as vias
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Doc. de Faturação (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeFatura80mm();
                            } else {
                                m_imprimiu = ImprimeFatura58mm();
                            }
                            zprinter.ShowList(true, true);
                        }

                        // A receipt follows the invoice only when some part of its type, number or
                        // year is non-blank and the QR code check passes for it. Blank fields skip
                        // it with no message.
                        if (m_fs_rec_tipo.trim().length() + m_fs_rec_numero.trim().length() + m_fs_rec_ano.trim().length() > 0) {
                            if (FuncoesWEuroGest.QRCode_Check(m_ctx, m_fs_rec_tipo, m_fs_rec_numero, m_fs_rec_ano, false)) {

                                zprinter.ShowList(true, true);

                                // The receipt printers read m_tipo, m_numero and m_ano, so these
                                // now hold the receipt's key. The instance keeps them after this
                                // run.
                                m_tipo = m_fs_rec_tipo;
                                m_numero = m_fs_rec_numero;
                                m_ano = m_fs_rec_ano;

                                // Reloads the movement type so the loop uses the receipt's copy
                                // count, not the invoice's.
                                tmov.LoadDB(m_ctx, m_fs_rec_tipo);

                                for (int y = 1; y <= tmov.Vias; y++) {
                                    m_via = y;
                                    publishProgress("Imprimindo Recibo (" + y + ")");
                                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                        if (MainMod.config_ImpReciboDisc == 0) {
                                            m_imprimiu = ImprimeRecibo80mm();
                                        } else {
                                            m_imprimiu = ImprimeRecibo80mmDisc();
                                        }
                                    } else {
                                        if (MainMod.config_ImpReciboDisc == 0) {
                                            m_imprimiu = ImprimeRecibo58mm();
                                        } else {
                                            m_imprimiu = ImprimeRecibo58mmDisc();
                                        }
                                    }
                                    zprinter.ShowList(true, true);
                                }
                            }
                        }
                    } else {
                        publishProgress("Imprimindo Doc. de Faturação");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeFatura80mm();
                        } else {
                            m_imprimiu = ImprimeFatura58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("E")) {
                    if (m_via == 1) { //Todas as vias
                        // Forces at least one copy when the movement type sets none.
                        if (tmov.Vias == 0) {
                            tmov.Vias = 1;
                        }
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Encomenda (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeEnc80mm();
                            } else {
                                m_imprimiu = ImprimeEnc58mm();
                            }
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Encomenda");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeEnc80mm();
                        } else {
                            m_imprimiu = ImprimeEnc58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("EXT")) {
                    publishProgress("Imprimindo Extrato");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeExtrato80mm();
                    } else {
                        m_imprimiu = ImprimeExtrato58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("DIA")) {
                    publishProgress("Imprimindo Diário");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeDiario80mm();
                    } else {
                        m_imprimiu = ImprimeDiario58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("EXISTE")) {
                    publishProgress("Imprimindo Existências");
                    // Existences and the QR code and image tests use one layout for every printer
                    // model.
                    m_imprimiu = ImprimeExistencias();
                } else if (m_modelodoc_R_F_E.equals("PRESTCONT")) {
                    publishProgress("Imprimindo Prestação de Contas");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimePrestacaoContas80mm();
                    } else {
                        m_imprimiu = ImprimePrestacaoContas58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("ATR")) {
                    publishProgress("Imprimindo Relatórios de Transferências de Atribuições");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        // Both attribution reports are called with an empty string.
                        m_imprimiu = ImprimeRelAtrib80mm("");
                    } else {
                        m_imprimiu = ImprimeRelAtrib58mm("");
                    }
                } else if (m_modelodoc_R_F_E.equals("HISTPROCLI")) {
                    publishProgress("Imprimindo Histórico");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeHistoricoProCli80mm();
                    } else {
                        m_imprimiu = ImprimeHistoricoProCli58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("NS")) {
                    if (m_via == 1) { //Todas as vias
                        if (tmov.Vias == 0) {
                            tmov.Vias = 1;
                        }
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Nota de Serviço (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeNotaServico80mm();
                            } else {
                                m_imprimiu = ImprimeNotaServico58mm();
                            }
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Nota de Serviço");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeNotaServico80mm();
                        } else {
                            m_imprimiu = ImprimeNotaServico58mm();
                        }
                    }
                }else if (m_modelodoc_R_F_E.equals("FOB")) {
                    if (m_via == 1) { //Todas as vias
                        if (tmov.Vias == 0) {
                            tmov.Vias = 1;
                        }
                        for (int y = 1; y <= tmov.Vias; y++) {
                            m_via = y;
                            publishProgress("Imprimindo Folha de Obra (" + y + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeFolhaObra80mm();
                            } else {
                                m_imprimiu = ImprimeFolhaObra58mm();
                            }
                            zprinter.ShowList(true, true);
                        }
                    } else {
                        publishProgress("Imprimindo Folha de Obra");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeFolhaObra80mm();
                        } else {
                            m_imprimiu = ImprimeFolhaObra58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("TESTEQRCODE")) {
                    publishProgress("Imprimindo Teste de Impressão QRCode");
                    m_imprimiu = ImprimeTesteQRCode();
                } else if (m_modelodoc_R_F_E.equals("TESTEIMAGEM")) {
                    publishProgress("Imprimindo Teste de Impressão de Imagem");
                    m_imprimiu = ImprimeTesteImagem();
                }
                // Runs after any branch, including an unknown model that prints nothing. It is
                // skipped if a printer call throws.
                zprinter.EndPrinterTask();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
