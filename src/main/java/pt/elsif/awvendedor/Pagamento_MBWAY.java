/*
 * Runs an MB WAY payment request off the UI thread. The constructor stores the phone, the amount
 * and the payment-method list. doInBackground passes them to MainMod.Pagamento_MBWAY, and
 * onPostExecute hands the result's ok flag, transaction id and error text to the listener on the
 * UI thread. Set the listener before execute so the result is not dropped.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class Pagamento_MBWAY extends AsyncTask<Void, Void, MainMod.MBWAY_Return> {

    ArrayList<CTabFormasPagSelRec> m_listaPagacomo_doc;
    Context m_ctx;
    String m_telemovel;
    double m_valor;
    Pagamento_MBWAY thisInstance = this;

    public interface onTerminouListener
    {
        void onTerminou(boolean ok,String transaction_id,String error_descript);
    }

    public void setOnTerminouListener(onTerminouListener listener)
    {
        this.onTerminou = listener;
    }

    private onTerminouListener onTerminou = null;

    public Pagamento_MBWAY(Context ctx,String telemovel, double valor, ArrayList<CTabFormasPagSelRec> listaPagacomo_doc)
    {
        m_listaPagacomo_doc = listaPagacomo_doc;
        m_telemovel=telemovel;
        m_valor=valor;
        m_ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected MainMod.MBWAY_Return doInBackground(Void... voids) {

       return MainMod.Pagamento_MBWAY(m_ctx,m_telemovel,m_valor,m_listaPagacomo_doc);
    }

    @Override
    protected void onPostExecute(MainMod.MBWAY_Return mbway_obj) {
        super.onPostExecute(mbway_obj);

        // With no listener set, the result is discarded without being read.
        if(thisInstance.onTerminou != null)
        {
            thisInstance.onTerminou.onTerminou(mbway_obj.ok,mbway_obj.transaction_id,mbway_obj.error);
        }

    }
}
