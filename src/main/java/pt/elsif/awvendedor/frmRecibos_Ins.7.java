package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmRecibos_Ins extends Activity {
    /* Objectos */
    Context m_ctx;

    CTabPesqClientes ctabCliente;
    EValor evalTotalRecibo;
    ListViewManager lvwLista;
    CTabFormasPagSel ctabFormaPag;

    private boolean mControloDCMaisMenos=false;
    private double mLastTotalDescontoPP=0;
    private boolean mGravandoRecibo = false;

    ProgressDialog m_pgdialog;

    private class AtribAuto extends AsyncTask<Double, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // The typed total is read before every row is unchecked and written back afterwards,
            // so the amount to distribute survives the reset.
            double vTotal = evalTotalRecibo._getValor();
            lvwLista._checkTodos(false);
            evalTotalRecibo._setValor(vTotal);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Double... params)
        {
            // params[0] is the amount to distribute over the rows in list order.
            double vMontanteParaAtribuir = params[0];

            // Every row's AAtribuir is zeroed first, so rows the loop never reaches end with
            // nothing assigned.
            for(int i=0;i<lvwLista._getRecordCount();i++)
                lvwLista._setColumnValue(i, "AAtribuir",Double.valueOf(0.0),false);

            int vCursorPos = 0;
            // The loop stops as soon as the remaining amount reaches 0. Later rows, including C+
            // and D- rows, then stay at 0 and unchecked.
            while(vCursorPos < lvwLista._getRecordCount() && vMontanteParaAtribuir> 0)
            {
                String vAfecta = lvwLista._getStringColumnValue(vCursorPos, "Afecta");
                double vPorAtribuir = lvwLista._getDoubleColumnValue(vCursorPos, "PorAtribuir");

                if(vAfecta.equals("D+") || vAfecta.equals("C-")) // Debitos e Creditos Negativos serao atribuidos consuante os valores a atribuir; podera ficar excendentes que depois sao atribuidos aos Creditos Positivos
                {
                    double v_AAtribuir=0;
                    // A D+ or C- row takes the smaller of its open amount and what remains. For
                    // example, 100 to distribute over D+ 60, C+ 20, D+ 70 gives 60, then 20
                    // (leaving 60), then 60.
                    if(vPorAtribuir<=vMontanteParaAtribuir)
                    {
                        v_AAtribuir = vPorAtribuir;
                        vMontanteParaAtribuir -=v_AAtribuir;
                    }
                    else
                    {
                        v_AAtribuir = vMontanteParaAtribuir;
                        vMontanteParaAtribuir = 0;
                    }

                    lvwLista._setColumnValue(vCursorPos, "AAtribuir", v_AAtribuir);
                    lvwLista._setItemChecked(vCursorPos, true, false);
                }
                else if(vAfecta.equals("C+") || vAfecta.equals("D-")) // Creditos e Cebitos Negativos serao atribuidos automaticamente; o montante atribuido e somado ao montante a atribuir
                {
                    // A C+ or D- row is always taken in full, and its amount is added back to what
                    // remains. Rows with any other Afecta are skipped.
                    double v_AAtribuir = vPorAtribuir;
                    vMontanteParaAtribuir += v_AAtribuir;

                    lvwLista._setColumnValue(vCursorPos, "AAtribuir", v_AAtribuir);
                    lvwLista._setItemChecked(vCursorPos, true, false);
                }

                vCursorPos++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            lvwLista._notifyAdapter();
            // The total is recalculated silently and without saving after the list is refreshed.
            new CalculaTotalRec(false,false).execute();
        }
    }

    private class CalculaTotalRec extends AsyncTask<Void, Void, Double>
    {
        private boolean mShowMsg=false;
        private boolean mParaGravar=false;

        public CalculaTotalRec(boolean pShowMsg, boolean pParaGravar)
        {
            mShowMsg=pShowMsg;
            mParaGravar=pParaGravar;
        }

        private double debMais=0, debMenos=0, creMais=0, creMenos=0;

        @Override
        protected Double doInBackground(Void... params)
        {
            // The discount total is reset here so that each run sums it afresh.
            mLastTotalDescontoPP=0;
            for(int i=0;i<lvwLista._getRecordCount();i++)
            {
                String vAfecta = lvwLista._getStringColumnValue(i, "Afecta");
                // Each row is rounded before summing so the total matches the per-row figures.
                double v_AAtribuir = FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado,lvwLista._getDoubleColumnValue(i, "AAtribuir"),10);

                if(vAfecta.equals("D+"))
                   debMais+=v_AAtribuir;
                else if(vAfecta.equals("D-"))
                    debMenos+=v_AAtribuir;
                else if(vAfecta.equals("C+"))
                    creMais+=v_AAtribuir;
                else if(vAfecta.equals("C-"))
                    creMenos+=v_AAtribuir;

                mLastTotalDescontoPP+=lvwLista._getDoubleColumnValue(i,"DescontoPPAplicado");
            }

            // Net total is (D+ - D-) - (C+ - C-). For example, D+ 100, D- 10, C+ 30 and C- 5 give
            // 90 - 25 = 65.
            double vTotalRecibo = debMais - debMenos - (creMais - creMenos);

            return FuncoesWEuroGest.ArredondaValores_Cli(ctabCliente.m_Selecionado,vTotalRecibo,10);
        }

        @Override
        protected void onPostExecute(Double aDouble)
        {
            super.onPostExecute(aDouble);
            evalTotalRecibo._setValor(aDouble);
            ctabFormaPag._setValor(aDouble);

            // The flag stays true only if D+ ≥ D-, C+ ≥ C- and net debits ≥ net credits. Only the
            // first failing check shows its message.
            mControloDCMaisMenos=true;

            if(debMais < debMenos)
            {
                mControloDCMaisMenos=false;
                if(mShowMsg)
                    new Alert(m_ctx).ShowInfoAlert("Atenção:","Por normal interna do programa, só é possível atribuid D- a D+ nos casos em que o(s) D+ são superior(es) ao(s) D-.", "Ok");
            }
            else if(creMais < creMenos)
            {
                mControloDCMaisMenos=false;
                if(mShowMsg)
                    new Alert(m_ctx).ShowInfoAlert("Atenção:","Por normal interna do programa, só é possível atribuid C- a C+ nos casos em que o(s) C+ são superior(es) ao(s) C-.", "Ok");
            }
            else if(debMais-debMenos < creMais-creMenos)
            {
                mControloDCMaisMenos=false;
                if(mShowMsg)
                    new Alert(m_ctx).ShowInfoAlert("Atenção:","Por normal interna do programa, só é possível atribuid C+ a C- nos casos em que o(s) D+ são superior(es) ao(s) C+.", "Ok");
            }

            // Saving is triggered here even when the control flag was just set to false.
            if(mParaGravar)
                butGravar_Click();
        }
    }

    public class GravaRecibo extends AsyncTask<Void,String,Boolean>
    {
        String LastErrorMsg="";
        String ano;
        String tipoRecGerado="";
        String numRecGerado="";

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return null;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);

            // On error the dialog is closed and mGravandoRecibo is cleared so saving can be
            // attempted again.
            if(LastErrorMsg.trim().length()>0)
            {
                m_pgdialog.dismiss();

                Alert alert = new Alert(m_ctx);
                VibraSounds.Play_Fail(m_ctx);
                alert.ShowInfoAlert("Atenção", LastErrorMsg, "OK");
                mGravandoRecibo =false;
                return;
            }

            if(MainMod.config_ImpRecibo==1)
            {
                // For PDF, the new receipt's number, type and year go back to the caller and
                // nothing is printed here.
                if(MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument)
                {
                    m_pgdialog.dismiss();

                    Intent intentBack = new Intent();

                    Bundle extras = new Bundle();
                    extras.putString("NumGerado",numRecGerado);
                    extras.putString("TipoGerado",tipoRecGerado);
                    extras.putString("AnoGerado",ano);

                    intentBack.putExtras(extras);

                    setResult(RESULT_OK,intentBack);
                    finish();
                }
                else
                {
                    // The dialog stays open during printing and is closed in onImprimiu.
                    m_pgdialog.setMessage("Iniciando Impressão!");
                    if(Funcoes.CheckBluetoothEnabled((Activity)m_ctx)==true)
                    {
                        ImprimeDocs impdocs = new ImprimeDocs(m_ctx,m_pgdialog);
                        impdocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener()
                        {
                            @Override
                            public void onImprimiu(String BTAddress)
                            {
                                m_pgdialog.dismiss();
                                finish();
                            }
                        });
                        impdocs.ImprimeRecibo(tipoRecGerado, numRecGerado, ano, 1);
                    }
                    else
                    {
                        // If Bluetooth is off, the activity stays open.
                        m_pgdialog.dismiss();
                        Funcoes.TostaBluetooth(m_ctx,m_pgdialog);
                    }
                }
            }
            else
            {
                m_pgdialog.dismiss();
                finish();
            }
        }
    }
}
