/*
 * Gates app start on runtime permissions: onCreate asks for every permission from
 * MainMod.checkPermissions that is not yet granted, and the result callback then opens WMenu, asks
 * again, or shows a blocking alert. The counter conta is raised only when a request is actually
 * sent, so onCreate and the callback together send at most three requests before giving up. When
 * nothing is missing, RequestPermissions opens WMenu and finishes at once.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissions extends Activity  implements ActivityCompat.OnRequestPermissionsResultCallback {

    private Context mctx;
    /**
     * Number of permission requests sent so far; the result callback reads it to cap retries.
     */
    private int conta = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mctx = this;

        RequestPermissions();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String lista[];

        lista = MainMod.checkPermissions(mctx);
        if (lista.length == 0) {
            startActivity(new Intent(getApplicationContext(),WMenu.class));
            finish();
            return;
        }
        // Retry while at most two requests have gone out: onCreate's request makes conta 1, the
        // retries take it to 2 and 3, and the result that arrives with conta at 3 falls through to
        // the alert.
        if(conta <=2 ) {
            RequestPermissions();
            return;
        }

        Alert alert = new Alert(mctx);
        // Any answer to the alert closes this screen without opening WMenu.
        alert.setOnRetAlertListener(new Alert.RetAlertListener() {
            @Override
            public void RetAlert(Context ctx, int Resposta, String titulo, String msg, String erros) {
                finish();
            }
        });
        alert.ShowInfoAlert("Atenção", "Não concedeu todas as permissões\n"+
                "A aplicação não pode funcionar corretamente!\n"+
                "Para resolver, vá a definições e conceda as permissões requisitadas à aplicação!", "Ok");

    }


    private void RequestPermissions()
    {
        String lista[];
        List<String> ListaReqPermissions = new ArrayList<String>();

        lista = MainMod.checkPermissions(mctx);

        for (int i=0; i < lista.length; i++) {
            if (ActivityCompat.checkSelfPermission(mctx, lista[i]) != PackageManager.PERMISSION_GRANTED) {
                ListaReqPermissions.add(lista[i]);
            }
        }

        if(ListaReqPermissions.size()>0) {
            ActivityCompat.requestPermissions(this, ListaReqPermissions.toArray(new String[ListaReqPermissions.size()]), 10);
            conta++;
            return;
        }


        startActivity(new Intent(getApplicationContext(),WMenu.class));
        finish();
    }



}
