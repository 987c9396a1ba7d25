/*
 * Full-screen dialog that shows the movement types of module FC as buttons, ordered by
 * v_TipoMovVendedor.Ordem. A background task started during construction reads the types behind a
 * progress dialog and then adds one full-width button per type, labelled code and description.
 * When a listener is set, clicking a button calls MainMod.PodeImprimirDoc with that code, passes
 * the code to the listener, and closes the dialog.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class frmFacturaTouch_DlgSelTipos extends Dialog {

    private Context mctx;
    private int mCliDiv = 0;
    private LinearLayout loSelTipo;
    private onSelTipoResultListener mListener;

    private WindowManager.LayoutParams mLayPars;

    /**
     * When true, button text is drawn at twice its default size.
     */
    private boolean mBigDisplay = false;

    public interface onSelTipoResultListener {
        void OnSelTipo(String Codigo);
    }

    public frmFacturaTouch_DlgSelTipos(Context context,
                                       int CliDiv) {
        super(context);
        mctx = context;
        mCliDiv = CliDiv;
        mBigDisplay = Funcoes.boolean_IsBigDisplay();
        InitDialog();
    }

    /**
     * The listener is read at click time. Without one, clicks do nothing and the dialog stays
     * open.
     */
    public void setOnSelTipoResultListner(onSelTipoResultListener mListener) {
        this.mListener = mListener;
    }

    private void InitDialog() {
        mLayPars = new WindowManager.LayoutParams();
        // Copies the current attributes so that only width and height change.
        mLayPars.copyFrom(getWindow().getAttributes());
        mLayPars.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayPars.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(mLayPars);
        setContentView(R.layout.frmfacturatouch_dlgseltipos);

        loSelTipo = (LinearLayout) findViewById(R.id.loSelTipo);

        setTitle("Seleção de Tipo de Movimento");

        this.setOnShowListener(
                new OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Reapplies the full-size attributes each time the dialog is shown.
                        getWindow().setAttributes(mLayPars);
                    }
                });

        // Started from the constructor, so each instance loads the types once.
        new LoadButTipo().execute();
    }


    private class LoadButTipo extends AsyncTask<Void, Void, Void> {

        ProgressDialog pg;
        ArrayList<CodDesc> mTipos;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Old buttons and the list are cleared so each run rebuilds from scratch.
            loSelTipo.removeAllViews();
            mTipos = new ArrayList<CodDesc>();
            pg = new ProgressDialog(mctx);
            pg.setIndeterminate(true);
            // Cancelling only hides the progress dialog. Nothing in the task reacts to it, and the
            // buttons still appear.
            pg.setCancelable(true);
            pg.setTitle("Aguarde por favor");
            pg.setMessage("Carregando Tipos de Movimento");
            pg.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DB_Empresa mDB = null;
            try {
                try {
                    mDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    mDB.open();

                    String Sql = "Select TabTipoMov.Codigo as Codigo, TabTipoMov.Descricao as Descricao from TabTipoMov " +
                            "Inner Join v_TipoMovVendedor on v_TipoMovVendedor.Codigo = TabTipoMov.Codigo " +
                            "Where TabTipoMov.Modulo='FC' "+
                            " Order By v_TipoMovVendedor.Ordem ";
                    // The query binds no parameters.
                    Cursor c = mDB.Database().rawQuery(Sql,  null);


                    while (c.moveToNext()) {
                        mTipos.add(new CodDesc(
                                c.getString(c.getColumnIndex("Codigo")),
                                c.getString(c.getColumnIndex("Descricao"))));
                    }
                    c.close();

                } catch (Exception ex) {
                    // Errors are only printed. onPostExecute still builds buttons for the types
                    // read so far.
                    System.out.println(ex.getMessage());
                } finally {
                    if (mDB != null)
                        mDB.close();
                }
                return null;
            } catch (Throwable throwable) {
                throw throwable;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // An empty result leaves loSelTipo empty, but the progress dialog is still dismissed.
            for (CodDesc item : mTipos) {
                Button b = new Button(mctx);
                if (mBigDisplay) {
                    // getTextSize returns pixels, so the doubled size is set in pixels as well.
                    b.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.getTextSize() * 2);
                }
                ViewGroup.LayoutParams pars = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                b.setLayoutParams(pars);
                b.setText(item.getCodigo() + " - " + item.getDescricao());
                // The tag holds the type code, read back on click.
                b.setTag(item.getCodigo());
                loSelTipo.addView(b);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {

                            // Runs with the chosen code before the listener is told. Its result is
                            // not used here.
                            MainMod.PodeImprimirDoc(mctx, view.getTag().toString(), true);
                            mListener.OnSelTipo(view.getTag().toString());
                            dismiss();
                        }
                    }
                });
            }

            // Dismissed only after every button has been added.
            pg.dismiss();
        }
    }

}
