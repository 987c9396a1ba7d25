/*
 * Shows a confirmation dialog for the key m_ID, unless the user has opted out, and reports the
 * choice to the listener. ShowAlert first reads the Settings row whose Chave equals m_ID from the
 * config database. An IntValue of 1 there skips the dialog. Otherwise a dialog with a checkbox is
 * shown. Continuar reports 1 and may store the opt-out, and Cancelar reports -1 and stores
 * nothing.
 */
package pt.elsif.awvendedor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;

public class PreviewLaunch {
    public interface onSelectedListener {
        void onSelected(int Result);
    }
    private onSelectedListener onSelected = null;
    private PreviewLaunch thisInstance = this;

    private Context m_ctx;
    private String m_ID;

    public void setOnSelectedListener(onSelectedListener listener){
        this.onSelected = listener;
    }

    public PreviewLaunch(Context ctx, String id){
        this.m_ctx = ctx;
        this.m_ID = id;
    }

    private android.app.AlertDialog.Builder alert;

    public void ShowAlert(String Title, String Msg){
        DB_Config dbc=new DB_Config(m_ctx, MainMod.DB_ConfigName);
        dbc.open();
        Cursor t = dbc.Database().rawQuery("Select * from Settings Where Chave=?", new String[] { m_ID });
        // Stays 0 when no row matches, so a missing setting means the dialog is shown.
        int Result=0;
        if (t!=null) {
            if (t.moveToFirst())
                Result=t.getInt(t.getColumnIndex("IntValue"));
        }
        t.close();
        dbc.close();
        // An earlier opt-out gives the listener 1 at once, the same value Continuar sends, so
        // callers get the same result on both paths.
        if (Result==1){
            if (thisInstance.onSelected!=null)
                thisInstance.onSelected.onSelected(1);
            return;
        }
        alert = new AlertDialog.Builder(m_ctx);
        alert.setMessage(Msg);
        alert.setTitle(Title);
        final CheckBox cb=new CheckBox(m_ctx);
        cb.setText("Não voltar a mostrar esta mensagem !");
        alert.setView(cb);

        alert.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                alert=null;
                if (cb.isChecked()){
                    DB_Config dbc=new DB_Config(m_ctx, MainMod.DB_ConfigName);
                    dbc.open();
                    Cursor c=dbc.Database().rawQuery("Select IntValue from Settings Where Chave=?", new String[] { m_ID });
                    if (c!=null)
                        if (c.getCount()==0) {
                            ContentValues v = new ContentValues();
                            v.put("IntValue", 1);
                            v.put("Chave", m_ID);
                            dbc.Insert("Settings", v);
                        }
                    c.close();
                    dbc.close();
                }
                if (thisInstance.onSelected!=null)
                    thisInstance.onSelected.onSelected(1);
            }
        });

        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                alert=null;
                // The checkbox is ignored on cancel, so the opt-out is saved only through
                // Continuar.
                if (cb.isChecked()){
                    //Do nothing
                }
                if (thisInstance.onSelected!=null)
                    thisInstance.onSelected.onSelected(-1);
            }
        });
        AlertDialog al=alert.create();
        al.show();
    }
}
