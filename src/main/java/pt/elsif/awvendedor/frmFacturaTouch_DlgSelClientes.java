/*
 * Full-screen dialog for choosing a client, either through a search popup or by drilling down from
 * group to family to client list. Background tasks read the groups and then the families from the
 * company database, and each task's post-execute step builds image radio buttons. Checking a group
 * loads its families, and checking a family loads the matching clients into lvClientes. The shared
 * flags mLoadingGrupos and mLoadingFamilias make family work back off while a rebuild runs.
 * mLastGrupo and mLastFam carry the current choice into the next query. Picking a client from
 * either path passes its code to the listener and closes the dialog, but only when a listener is
 * set.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class frmFacturaTouch_DlgSelClientes extends Dialog {

    private Context mctx;
    private RadioGroup radGrupos;
    private RadioGroup radFamilias;
    private CT_ButListView lvClientes;
    private EButton butPesqCli;
    private onSelClienteResultListener mListener;


    /**
     * Code of the last checked group, and the group parameter of the family and client queries.
     * While it is empty, loadGrupos auto-checks the first group.
     */
    private String mLastGrupo = "";
    /**
     * True from loadGrupos.onPreExecute until its onPostExecute ends. While it is set,
     * loadFamilias skips its clearing, its query and its button building.
     */
    private boolean mLoadingGrupos = false;
    /**
     * Code of the last checked family, bound as the family parameter of the client query.
     */
    private String mLastFam = "";
    /**
     * True while family buttons are rebuilt, so a family check fired in that window records
     * mLastFam but does not load clients.
     */
    private boolean mLoadingFamilias = false;

    /**
     * Full-size window attributes, reused by the show listener.
     */
    private WindowManager.LayoutParams mLayPars;

    private boolean mBigDisplay = false;
    private String mCliDivConf = "";
    /**
     * When true, construction opens the client search directly instead of loading groups.
     */
    private boolean mSemCliDiv;


    public interface onSelClienteResultListener {
        /**
         * Receives the Codigo of the chosen client.
         */
        void OnSelCliente(String Codigo);
    }

    public frmFacturaTouch_DlgSelClientes(Context context, boolean SemCliDiv, String CliDivConf) {
        super(context);
        mctx = context;
        mSemCliDiv = SemCliDiv;
        InitDialog();
    }

    /**
     * The listener is read only when a client is picked, so setting it after construction still
     * takes effect.
     */
    public void setOnSelClienteResultListner(onSelClienteResultListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Chooses the tablet or phone layout from mBigDisplay, wires both pick paths to report a code
     * and close, and finally starts either the search or the group load.
     */
    private void InitDialog() {
        mBigDisplay = Funcoes.boolean_IsBigDisplay();
        mLayPars = new WindowManager.LayoutParams();
        // Copies the current attributes so that only width and height change.
        mLayPars.copyFrom(getWindow().getAttributes());
        mLayPars.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayPars.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(mLayPars);
        if (mBigDisplay)
            setContentView(R.layout.frmfacturatouch_dlgselclientes_tab);
        else setContentView(R.layout.frmfacturatouch_dlgselclientes);
        setTitle("Seleção de Clientes");


        butPesqCli = (EButton) findViewById(R.id.butPesqCli);
        butPesqCli._setAutoResizeImgs(false);
        butPesqCli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new search popup is built on each click. A null pick, or a pick with no
                // listener set, leaves this dialog open.
                final CTabPesqClientes pesq = new CTabPesqClientes(mctx);
                pesq._Init(mctx, true,true);
                pesq.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
                    @Override
                    public void onClicou(CTabClientes cliente) {
                        if (cliente != null) {
                            if (mListener != null) {
                                mListener.OnSelCliente(cliente.Codigo);
                                dismiss();
                            }
                        }
                    }
                });
                pesq._ShowPesquisa();
            }
        });
        radGrupos = (RadioGroup) findViewById(R.id.radGrupos);
        radFamilias = (RadioGroup) findViewById(R.id.radFamilias);

        lvClientes = (CT_ButListView) findViewById(R.id.lvClientes);
        lvClientes.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener() {
            @Override
            public void onListImageClick(String id, String descricao, String TituloOutro) {
                // The clicked entry's id is forwarded as the client code. Without a listener the
                // click is ignored and the dialog stays open.
                if (mListener != null) {
                    mListener.OnSelCliente(id);
                    dismiss();
                }
            }
        });

        this.setOnShowListener(
                new OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Reapplies the full-size attributes each time the dialog is shown, not
                        // only at construction.
                        getWindow().setAttributes(mLayPars);
                    }
                });

        // With SemCliDiv the search opens from the constructor, and the group and family lists are
        // never filled.
        if (mSemCliDiv)
            butPesqCli.performClick();
        else new loadGrupos().execute();


    }


    /**
     * Reads the groups that have at least one client with Diversos='1' linked to the current user
     * in UtilConfGeralCliDiv, then turns each group into an image radio button.
     */
    private class loadGrupos extends AsyncTask<Void, Void, Void> {

        ArrayList<CodDesc> mGrupos;

        public loadGrupos() {
            mGrupos = new ArrayList<CodDesc>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the views are cleared, so a family task running now skips its work until
            // the new groups exist.
            mLoadingGrupos = true;
            radGrupos.removeAllViews();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DB_Empresa mDB = null;
            Cursor c = null;
            try {
                try {
                    mDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    mDB.open();
                    mGrupos = new ArrayList<>();
                    // Distinct collapses the repeated rows the client joins give, one per matching
                    // client. Ordering by Descricao makes child 0 the alphabetically first group.
                    String Sql = "Select distinct TabGrupoCli.Codigo as Codigo, TabGrupoCli.Descricao as Descricao, TabGrupoCli.Img, TabGrupoCli.ImgHi From TabGrupoCli " +
                            "Inner Join Clientes on Clientes.Grupo = TabGrupoCli.Codigo " +
                            "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=? and UtilConfGeralCliDiv.Cliente=Clientes.Codigo " +
                            "Where Clientes.Diversos='1' Order By Descricao ";

                    c = mDB.Database().rawQuery(Sql, new String[]{
                            MainMod.config_ExportVendedores.UtilAssoc});

                    while (c.moveToNext()) {
                        // A null blob makes bl.length throw here. The catch below then ends the
                        // loop, keeping the groups read so far.
                        byte[] bl = c.getBlob(c.getColumnIndex("Img"));
                        Bitmap mImg = BitmapFactory.decodeByteArray(bl, 0, bl.length);
                        byte[] bl2 = c.getBlob(c.getColumnIndex("ImgHi"));
                        Bitmap mImgHi = BitmapFactory.decodeByteArray(bl2, 0, bl2.length);
                        mGrupos.add(new CodDesc(
                                c.getString(c.getColumnIndex("Codigo")),
                                c.getString(c.getColumnIndex("Descricao")),
                                mImg,
                                mImgHi,
                                null));
                    }

                } catch (Exception ex) {
                    // Errors are only printed. onPostExecute still runs and builds buttons for
                    // whatever was collected.
                    System.out.println(ex.getMessage());
                } finally {
                    // The cursor and the database are closed whether or not the read failed.
                    if (c != null)
                        c.close();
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

            // The pressed, focused and checked states use getImg_pressed. The empty state set is
            // added last because a StateListDrawable takes the first match, and an empty set
            // matches everything, so getImg_nor shows only when no other state applies.
            for (int i = 0; i < mGrupos.size(); i++) {

                StateListDrawable st = new StateListDrawable();
                st.addState(new int[]{android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
                st.addState(new int[]{android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
                st.addState(new int[]{android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
                st.addState(new int[]{}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_nor()));

                RadioButton rad = new RadioButton(mctx);
                rad.setButtonDrawable(st);
                // The tag holds the group code, which the checked listener reads back.
                rad.setTag(mGrupos.get(i).getCodigo());

                // The button takes the pressed image's pixel size plus a 4-pixel left margin.
                RadioGroup.LayoutParams pars = new RadioGroup.LayoutParams(
                        mGrupos.get(i).getImg_pressed().getWidth(),
                        mGrupos.get(i).getImg_pressed().getHeight());
                pars.setMargins(4, 0, 0, 0);
                radGrupos.addView(rad, pars);

                rad.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Storing the code before starting the task lets loadFamilias bind the
                            // newly checked group.
                            mLastGrupo = buttonView.getTag().toString();
                            new loadFamilias().execute();

                        }
                    }

                });

            }

            mGrupos.clear();
            // Cleared before the auto-check below, so the family load that check starts is not
            // skipped.
            mLoadingGrupos = false;

            // The first group is auto-checked only while no group was ever chosen, which starts
            // the first family load. An empty result checks nothing and leaves families empty.
            if (mLastGrupo.trim().length() == 0 && radGrupos.getChildCount() > 0) {
                RadioButton rad = (RadioButton) radGrupos.getChildAt(0);
                rad.setChecked(true);
            }


        }
    }

    /**
     * Same pattern as loadGrupos, for the families of clients in group mLastGrupo.
     */
    private class loadFamilias extends AsyncTask<Void, Void, Void> {

        ArrayList<CodDesc> mFamilias;

        public loadFamilias() {
            mFamilias = new ArrayList<CodDesc>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // During a group reload the old family buttons are kept, and with the checks below
            // this task does nothing.
            if (mLoadingGrupos) {
                return;
            }
            mLoadingFamilias = true;
            radFamilias.removeAllViews();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DB_Empresa mDB = null;
            Cursor c = null;
            try {
                try {
                    // Checked again because a group reload may have begun after onPreExecute.
                    // Returning here leaves mFamilias empty.
                    if (mLoadingGrupos) return null;
                    mDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    mDB.open();
                    mFamilias = new ArrayList<>();

                    // mLastGrupo, bound as the second parameter, limits families to the checked
                    // group.
                    String Sql = "Select distinct TabFamCli.Codigo as Codigo, TabFamCli.Descricao as Descricao, TabFamCli.Img, TabFamCli.ImgHi From TabFamCli " +
                            "Inner Join Clientes on Clientes.Familia = TabFamCli.Codigo " +
                            "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=? and UtilConfGeralCliDiv.Cliente = Clientes.Codigo " +
                            "Where Clientes.Diversos='1' and Clientes.Grupo=? Order By Descricao ";

                    c = mDB.Database().rawQuery(Sql, new String[]{
                            MainMod.config_ExportVendedores.UtilAssoc, mLastGrupo});

                    while (c.moveToNext()) {
                        byte[] bl = c.getBlob(c.getColumnIndex("Img"));
                        Bitmap mImg = BitmapFactory.decodeByteArray(bl, 0, bl.length);
                        byte[] bl2 = c.getBlob(c.getColumnIndex("ImgHi"));
                        Bitmap mImgHi = BitmapFactory.decodeByteArray(bl2, 0, bl2.length);
                        mFamilias.add(new CodDesc(
                                c.getString(c.getColumnIndex("Codigo")),
                                c.getString(c.getColumnIndex("Descricao")),
                                mImg,
                                mImgHi,
                                null));
                    }

                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                } finally {
                    if (c != null)
                        c.close();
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
            // When this returns early, mLoadingFamilias stays as onPreExecute left it until a
            // later family load completes.
            if (mLoadingGrupos) return;
            for (int i = 0; i < mFamilias.size(); i++) {

                StateListDrawable st = new StateListDrawable();
                st.addState(new int[]{android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                st.addState(new int[]{android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                st.addState(new int[]{android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                st.addState(new int[]{}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_nor()));

                RadioButton rad = new RadioButton(mctx);
                rad.setButtonDrawable(st);
                rad.setTag(mFamilias.get(i).getCodigo());

                RadioGroup.LayoutParams pars = new RadioGroup.LayoutParams(
                        mFamilias.get(i).getImg_pressed().getWidth(),
                        mFamilias.get(i).getImg_pressed().getHeight());
                pars.setMargins(4, 0, 0, 0);
                radFamilias.addView(rad, pars);

                rad.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Recorded before the loading check, so mLastFam always holds the
                            // latest checked family.
                            mLastFam = buttonView.getTag().toString();
                            if (mLoadingGrupos || mLoadingFamilias) return;

                            // Loads the clients of the current user, group and family, ordered by
                            // UtilConfGeralCliDiv.Ordem. Descricao falls back to
                            // Clientes.Descricao when DescricaoOutra is empty, and PoeCaption is
                            // always 1.
                            lvClientes.LoadCtrls(
                                    "Codigo",
                                    "Descricao",
                                    "PoeCaption",
                                    "Img",
                                    "ImgHi",
                                    "",
                                    "Clientes",
                                    "Carregando Clientes",
                                    MainMod.config_ImgSize,
                                    MainMod.config_ImgSize,
                                    "Select Clientes.Codigo as Codigo, (Case Clientes.DescricaoOutra When '' Then Clientes.Descricao Else Clientes.DescricaoOutra End) as Descricao, 1 as PoeCaption, ImgAux.Img as Img, ImgAux.ImgHi as ImgHi from Clientes " +
                                            "Inner Join v_ClientesImgUsar on V_ClientesImgUsar.Cliente = Clientes.Codigo " +
                                            "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Cliente = Clientes.Codigo " +
                                            "Inner Join ImgAux on ImgAux.Chave = v_ClientesImgUsar.ImgUse " +
                                            "Where UtilConfGeralCliDiv.Utilizador=? and Clientes.Diversos='1' and Clientes.Grupo=? and Clientes.Familia = ? " +
                                            "Order By UtilConfGeralCliDiv.Ordem ",
                                    new String[]{MainMod.config_ExportVendedores.UtilAssoc,
                                            mLastGrupo, mLastFam},
                                    ""

                            );

                        }
                    }

                });

            }
            mFamilias.clear();
            mLoadingFamilias = false;

            // Auto-checks the first family only while mLastFam is empty, that is, before any
            // family was chosen. After a group change mLastFam keeps the old code, so no family is
            // checked and clients are not reloaded until the user picks one.
            if (mLastFam.trim().length() == 0 && radFamilias.getChildCount() > 0) {
                RadioButton rad = (RadioButton) radFamilias.getChildAt(0);
                rad.setChecked(true);
            }


        }
    }

}
