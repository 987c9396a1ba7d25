/*
 * Builds a compound control with a caption above a SeekBar and an edit button that opens a dialog
 * for typing the number. The seek bar always runs from 0, so _getValue, _setValue and the progress
 * callback add or subtract m_min to map its progress onto min..max. The caption is rewritten as
 * prefix, value and suffix each time. Init builds the child views, so setters that touch m_cap or
 * m_seek work only after a constructor has run outside edit mode. Progress and touch events go to
 * an optional listener, and progress is reported as the shifted value.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MinMaxSeekBar  extends  RelativeLayout
{
    TextView m_cap;
    EButton butEdit;
    SeekBar m_seek;
    Dialog m_dlgEdit;
    RelativeLayout.LayoutParams lp;
    Context m_ctx;
    MinMaxSeekBar thisInstance;

     /**
      * Optional; while it is null, seek events only update the caption.
      */
     private OnMinMaxSeekBarChangeListener onMinMaxSeekBarChangeListener = null;


     /**
      * After _setMinMax, m_max holds the span max - min, not the upper bound itself. With the
      * defaults the range is 0..100.
      */
     int m_min=0;
     int m_max = 100;
     int m_textSize=0;
     String m_textoPre="";
     String m_textoPost="";
     String m_dialog_title="Editar:";
    /**
     * Set in Init from Funcoes.boolean_IsBigDisplay. It picks the caption size (25 or 15) and the
     * button icon, and decides whether the edit button is pinned to the bottom.
     */
    boolean m_bigscr = true;
    /**
     * Read only once, in Init, to set the edit button's visibility, so changing it later does not
     * affect the built view.
     */
    boolean m_withedit=false;

     public void setOnMinMaxSeekBarChangeListener(OnMinMaxSeekBarChangeListener l){
         onMinMaxSeekBarChangeListener = l;
     }

    public MinMaxSeekBar(Context context) {
        super(context);
        m_ctx = context;
        Init();
    }

     public MinMaxSeekBar(Context context, AttributeSet attrs) {
         super(context, attrs);
         m_ctx = context;
         Init();
     }

    /**
     * onMinMaxSeekProgressChanged receives the value already shifted by the minimum, while the
     * SeekBar passed with it still reports raw progress.
     */
    public interface OnMinMaxSeekBarChangeListener
    {
        void onMinMaxSeekProgressChanged(SeekBar seekBar, int progress,boolean fromUser);
        void onStartTrackingTouch(SeekBar seekBar);
        void onStopTrackingTouch(SeekBar seekBar);
    }

    public void _setTextSize(int size)
    {
        m_cap.setTextSize(size);
    }

     /**
      * Rescales the seek bar but refreshes neither progress nor caption, so call it before
      * _setValue. Example: min 10 and max 50 give m_max 40, a seek range of 0..40 and values
      * 10..50.
      */
     public void _setMinMax(int min,int max)
    {
        m_min=min;
        m_max = max - m_min;
        m_seek.setMax(m_max);
    }

     public void _setEditDialogTitle(String dialogtitle)
    {
        m_dialog_title = dialogtitle;
    }

     /**
      * Rewrites the caption at once with the current value, in the form prefix, space, value,
      * space, suffix.
      */
     public void _setTexto(String antes,String depois)
    {
        m_textoPre = antes;
        m_textoPost = depois;
        m_cap.setText(m_textoPre + " " + _getValue() + " " + m_textoPost);
    }

    /**
     * Passes the state on to the seek bar and the edit button, because disabling the layout alone
     * does not stop its children from taking input.
     */
    @Override
    public void setEnabled(boolean enable) {
        m_seek.setEnabled(enable);
        butEdit.setEnabled(enable);
        super.setEnabled(enable);
    }

    /**
     * With min 10, _setValue(25) sets progress 15, and SeekBar clamps values outside 0..m_max. The
     * caption is also written here because onProgressChanged fires only when the progress actually
     * changes.
     */
    public void _setValue(int value)
    {
        m_seek.setProgress(value-m_min);
        m_cap.setText(m_textoPre + " " + _getValue() + " " + m_textoPost);
    }

    public int _getValue()
    {
        return m_seek.getProgress() + m_min;
    }

    private void Init()
    {
        // In the layout editor only a labelled placeholder button is shown and Init returns early,
        // so the child views stay null.
        if(isInEditMode())
        {
            Button b = new Button(m_ctx);
            b.setText("MinMaxSeekBar " + getId() + " " + getTag());
            this.addView(b, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return;
        }

        thisInstance = this;

        m_bigscr = Funcoes.boolean_IsBigDisplay();

        if (m_bigscr)
        {
            m_textSize = 25;
        }
        else
        {
            m_textSize = 15;
        }

        // Unique ids are needed so the RelativeLayout rules below can place views relative to
        // m_cap and butEdit.
        ViewID viewid = new ViewID();
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);
        this.setGravity(Gravity.CENTER_VERTICAL);

        m_cap = new TextView(m_ctx);
        m_cap.setId(viewid.getUniqueId());

        m_cap.setTextSize(m_textSize);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 15, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.addView(m_cap, lp);


        m_seek = new SeekBar(m_ctx);
        m_seek.setMax(m_max);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);

        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(m_seek, lp);

        butEdit = new EButton(m_ctx);
        butEdit._setAutoResizeImgs(false);
        butEdit.setId(viewid.getUniqueId());
        butEdit.setBackgroundColor(Color.TRANSPARENT);
        if(m_bigscr) {
            butEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_128, 0, 0, 0);
        }
        else
        {
            butEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_64, 0, 0, 0);
        }

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if(!m_bigscr) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        lp.setMargins(0, 10, 0, 0);

        if(!m_withedit){
            butEdit.setVisibility(View.GONE);
        }
        else{
            butEdit.setVisibility(View.VISIBLE);
        }

        this.addView(butEdit, lp);


        // The seek bar's and caption's params are replaced here, after butEdit has been added with
        // its id, so that both sit left of the button and the seek bar sits below the caption.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
        lp.addRule(RelativeLayout.LEFT_OF, butEdit.getId());
        lp.addRule(RelativeLayout.BELOW,m_cap.getId());
        lp.setMargins(0, 15, 0, 40);
        m_seek.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.LEFT_OF, butEdit.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(0, 15, 0, 0);
        m_cap.setLayoutParams(lp);

        m_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(onMinMaxSeekBarChangeListener != null)
                {
                    onMinMaxSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if(onMinMaxSeekBarChangeListener != null)
                {
                    onMinMaxSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Shifts raw progress back into the user range for both the caption and the
                // listener. For example, min 10 and progress 5 give 15.
                int btProgress = progress+m_min;
                m_cap.setText(m_textoPre + " " + btProgress + " " + m_textoPost);

                if(onMinMaxSeekBarChangeListener != null)
                {
                    onMinMaxSeekBarChangeListener.onMinMaxSeekProgressChanged(seekBar, btProgress, fromUser);
                }
            }
        });

        butEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A new dialog is built on every click. Its number field starts at the current
                // value and allows no decimals.
                m_dlgEdit = new Dialog(m_ctx);
                m_dlgEdit.setTitle(m_dialog_title);
                LinearLayout layout_final = new LinearLayout(m_ctx);
                layout_final.setOrientation(LinearLayout.VERTICAL);
                layout_final.setGravity(Gravity.CENTER_VERTICAL);
                EValor valor = new EValor(m_ctx);
                valor._setAlertValue(false);
                valor._setNumDec(0);
                valor._setValor(_getValue());
                valor.setTextSize(22);
                layout_final.addView(valor, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                LinearLayout layout_buttons = new LinearLayout(m_ctx);
                layout_buttons.setOrientation(LinearLayout.HORIZONTAL);
                layout_buttons.setGravity(Gravity.CENTER_VERTICAL);


                final Button b_OK = new Button(m_ctx);
                b_OK.setText("OK");
                b_OK.setTextSize(20);
                b_OK.setHeight(75);
                layout_buttons.addView(b_OK, new LinearLayout.LayoutParams(160, LayoutParams.MATCH_PARENT));
                b_OK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed value is truncated to int (12.7 becomes 12), and _setValue
                        // then maps it onto the seek bar range.
                        _setValue((int)(valor._getValor()));
                        Funcoes.void_FechaTeclado(m_ctx,valor);
                        m_dlgEdit.dismiss();
                    }
                });

                Button b_CANCELAR = new Button(m_ctx);
                b_CANCELAR.setText("Cancelar");
                b_CANCELAR.setTextSize(20);
                b_CANCELAR.setHeight(75);
                layout_buttons.addView(b_CANCELAR, new LinearLayout.LayoutParams(160, LayoutParams.MATCH_PARENT));
                b_CANCELAR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Funcoes.void_FechaTeclado(m_ctx,valor);
                        m_dlgEdit.dismiss();
                    }
                });

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
               lp.setMargins(0,20,0,20);
                layout_final.addView(layout_buttons, lp);

                valor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Pressing the keyboard action key commits the value as if OK had been
                        // tapped.
                        b_OK.performClick();

                        return false;
                    }
                });
                m_dlgEdit.addContentView(layout_final, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                m_dlgEdit.show();

                Funcoes.void_MostraTeclado(m_ctx);

            }
        });

        // Starts at the minimum (progress 0) and writes the first caption.
        this._setValue(m_min);
    }
}
