/*
 * A numeric stepper with a value field between a minus and a plus button, inflated from a layout
 * in Init, which also wires every handler. A tap adds or subtracts the step only if the result
 * stays within the integer bounds. A long press repeats the step every REP_DELAY ms through the
 * shared Handler until the finger lifts. A tap on the value opens a dialog whose OK clamps the
 * typed number to the bounds. The listener gets the new value, whether the change was a plus, and
 * whether it came from the dialog, and setEnabled grays both button images using stored copies
 * that ResizeButtons refreshes.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EMaisMenos extends RelativeLayout {

	Context m_ctx;
	Dialog m_dlgEdit;
	EMaisMenos thisInstance;
	private onMaisMenosListener onMaisMenos = null;
	private String m_TituloDlgEdit="Editar";
	private EValor m_valoredit;

	ImageButton m_butMais;
	ImageButton m_butMenos;
	EValor m_valor;
	private Handler rptHandler=new Handler();
	private boolean m_AutoMais=false;
	private boolean m_AutoMenos=false;
	/**
	 * Bounds are ints, so a fractional step can stop short. With max 10, step 1 and value 9.5,
	 * plus is refused because 10.5 > 10, and the value stays 9.5 rather than clamping to 10.
	 */
	private int m_Max=Integer.MAX_VALUE;
	private int m_Min=Integer.MIN_VALUE;
	private int  m_Decimais=0;
	private double m_encremento=1;
	private static int REP_DELAY = 50;
	private Drawable m_imenos,m_imais;
	/**
	 * Edge length handed to the bitmap resize in ResizeButtons; Init never resizes, so this only
	 * takes effect once _setButtonSize is called.
	 */
	int m_butSize=48;
	
	
	/**
	 * Called after a single tap changes the value, once when a held button is released, and after
	 * OK in the edit dialog.
	 */
	public interface onMaisMenosListener {
		public void onMaisMenos(double valor,
				boolean mais, //True->soma False->subtrai
				boolean edit //True edição
				);
	}
	
	public void setOnMaisMenosListener(onMaisMenosListener listener) {
		this.onMaisMenos=listener;
	}
	
	
	public String _getTituloDialogEdit(){
		return m_TituloDlgEdit;
	}
	
	public void _setTituloDialogEdit(String Titulo){
		m_TituloDlgEdit=Titulo;
	}
	
	public void _setEncremento(double encremento){
		m_encremento=encremento;
	}
	
	public void _setValor(double valor){
		m_valor._setValor(valor);
	}
	
	public double _getValor(){
		return m_valor._getValor();
	}
	
	public void _setMinMax(int Min,int Max){
		this.m_Min=Min;
		this.m_Max=Max;
	}
	
	/**
	 * Also forwarded to the value field now and copied into each new edit dialog.
	 */
	public void _setDecimais(int decimais){
		m_Decimais=decimais;
		m_valor._setNumDec(decimais);
	}
	
	/**
	 * Reloads and rescales both images at once, so it needs Init to have found the buttons
	 * already.
	 */
	public void _setButtonSize(int dp){
		m_butSize=dp;
		this.ResizeButtons();
	}
	
	/**
	 * Each run applies one step and, while its flag holds, schedules a fresh instance after
	 * REP_DELAY. Once the touch listener clears the flag, the next run does nothing and the chain
	 * ends. Plus is checked first, so it wins if both flags were set.
	 */
	class RptUpdater implements Runnable {
		 public void run() {
		    if(m_AutoMais) {
		    	increment();
		        rptHandler.postDelayed(new RptUpdater(), REP_DELAY);
		    } else if(m_AutoMenos) {
		    	decrement();
		        rptHandler.postDelayed(new RptUpdater(), REP_DELAY);
		    }
		 }
		}
	
	public EMaisMenos(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ctx=context;
		Init();

	}

	public EMaisMenos(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
		Init();

	}

	public EMaisMenos(Context context) {
		super(context);
		m_ctx=context;
		Init();
	}

	/**
	 * Inflates R.layout.emaismenos into this view, then looks up the children and attaches
	 * handlers; the lookups must follow the inflate because findViewById only finds views that are
	 * already in the hierarchy.
	 */
	private void Init(){
		thisInstance=this;
		new ViewID();
		LayoutParams lp= new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		this.setLayoutParams(lp);


		this.setGravity(Gravity.CENTER_VERTICAL);
		
		LayoutInflater inflater = LayoutInflater.from(m_ctx);
		inflater.inflate(R.layout.emaismenos, this);
		
		// In a layout editor preview it stops here, leaving the value and button fields null.
		if (this.isInEditMode())
			return;
		
		m_valor=(EValor)findViewById(R.id.evalValor);
		m_valor._setNumDec(m_Decimais);
		// Kept unfocusable so a tap opens the dialog instead of the keyboard; it becomes focusable
		// only while the dialog is open.
		m_valor.setFocusable(false);
		m_valor.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!m_valor.isEnabled())
					return false;
				
				// The dialog opens on finger lift; the false returned below still lets the field
				// handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					m_valor.setFocusable(true);
					m_valor.requestFocusFromTouch();
					m_dlgEdit = new Dialog(m_ctx);
					m_dlgEdit.setTitle(m_TituloDlgEdit);
					TextView textView = (TextView) m_dlgEdit.findViewById(android.R.id.title);
					 if (textView != null)
						 textView.setTextSize(20.0f);
				
					LinearLayout ll=new LinearLayout(m_ctx);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setGravity(Gravity.CENTER_VERTICAL);

					m_valoredit = new EValor(m_ctx);
					m_valoredit._setAlertValue(false);
					m_valoredit._setNumDec(m_Decimais);
					// The dialog edits a separate EValor seeded with the current value, so Cancel
					// leaves m_valor untouched.
					m_valoredit._setValor(m_valor._getValor());
					m_valoredit.setTextSize(22);
					
					ll.addView(m_valoredit,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
					
					
					
					LinearLayout butlay=new LinearLayout(m_ctx);
					butlay.setOrientation(LinearLayout.HORIZONTAL);
					butlay.setGravity(Gravity.CENTER_VERTICAL);
					//Botao Ok
					final Button bo=new Button(m_ctx);
					bo.setText("OK");
					butlay.addView(bo,new LinearLayout.LayoutParams(
							MainMod.Medidas_Densi(160),
							LayoutParams.MATCH_PARENT));
					bo.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//Verifica Max e Min
							double x=m_valoredit._getValor();
							
							// Example with min 0 and max 10: typing 15 stores 10, and typing -3
							// stores 0.
							if (x>m_Max){
								x=m_Max;
							}
							if (x< m_Min) {
								x=m_Min;
							}
							m_valor._setValor(x);
							
							Funcoes.void_FechaTeclado(m_ctx, m_valoredit);
							m_valor.setFocusable(false);
							m_dlgEdit.dismiss();
							
							if (thisInstance.onMaisMenos != null){
								// Fires even when the confirmed value equals the old one.
								onMaisMenos.onMaisMenos(m_valor._getValor(), false, true);
							}
						}
					});
					
					//Botao Cancelar
					
					final Button bc=new Button(m_ctx);
					bc.setText("Cancelar");
					butlay.addView(bc,new LinearLayout.LayoutParams(
							MainMod.Medidas_Densi(160),
							LayoutParams.MATCH_PARENT));
					bc.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							m_valor.setFocusable(false);
							Funcoes.void_FechaTeclado(m_ctx, m_valoredit);
							m_dlgEdit.dismiss();
						}
					});
					LinearLayout.LayoutParams lpp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							 LayoutParams.MATCH_PARENT);
					lpp.setMargins(0, 20, 0, 20);
					ll.addView(butlay,lpp);
					
					// Pressing the keyboard action key confirms as if OK were tapped.
					m_valoredit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							bo.performClick();
							m_valor.setFocusable(false);
							return false;
						}
					});
					
					m_dlgEdit.addContentView(ll, new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					m_dlgEdit.show();
					Funcoes.void_MostraTeclado(m_ctx);

				}
				return false;
			}
		});
		
		m_butMais=(ImageButton)findViewById(R.id.butMais);
		m_butMenos=(ImageButton)findViewById(R.id.butMenos);
		
		m_butMais.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener fires only when the step was applied; at the bound the tap just
				// reselects the text.
				if (m_valor._getValor()+m_encremento<=m_Max){
					double z=m_valor._getValor()+m_encremento;
					m_valor._setValor(z);
					if (thisInstance.onMaisMenos != null){
						onMaisMenos.onMaisMenos(m_valor._getValor(), true, false);
					}
				}
				m_valor.selectAll();
			}
		});
		
		m_butMenos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (m_valor._getValor()-m_encremento>=m_Min){
					double z=m_valor._getValor()-m_encremento;
					m_valor._setValor(z);
					if (thisInstance.onMaisMenos != null){
						onMaisMenos.onMaisMenos(m_valor._getValor(), false, false);
					}
				}
				m_valor.selectAll();
			}
		});
		
		m_butMais.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				m_AutoMais=true;
				rptHandler.post( new RptUpdater() ) ;
				// Returning true means the ordinary click does not run on release.
				return true;
			}
		});
		
		// Returning false keeps the button's own click and long-press detection running. On
		// release after a long press, clearing the flag stops the repeat and the listener hears
		// once with the final value; a plain tap arrives with the flag false and is reported by
		// onClick instead.
		m_butMais.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if  (event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (m_AutoMais){
						m_AutoMais=false;
						
						if (thisInstance.onMaisMenos != null){
							onMaisMenos.onMaisMenos(m_valor._getValor(), true, false);
						}

					}
				}
				return false;
			}
		});
		
		m_butMenos.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				m_AutoMenos=true;
				rptHandler.post( new RptUpdater() ) ;
				return true;
			}
		});
		// Same release handling as the plus button, for the repeating decrement.
		m_butMenos.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if  (event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (m_AutoMenos){
						m_AutoMenos=false;
						
						
						if (thisInstance.onMaisMenos != null){
							onMaisMenos.onMaisMenos(m_valor._getValor(), false, false);
						}

					}
				}
				return false;
			}
		});
		
		// Images from the layout (replaced by ResizeButtons), used by setEnabled to restore them and to make the gray copies.
		m_imenos=m_butMenos.getDrawable();
		m_imais=m_butMais.getDrawable();
		
	}
	
	/**
	 * Both images are decoded from drawable resources and scaled to m_butSize on each side; the
	 * stored copies are refreshed so setEnabled restores these scaled images rather than the
	 * layout ones.
	 */
	private void ResizeButtons(){
        Bitmap bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.down_minus_128);
        m_butMenos.setImageBitmap(Funcoes.bitmap_getResizedBitmap(bitmap, m_butSize, m_butSize));
        
        Bitmap bitmap1=BitmapFactory.decodeResource(getResources(),R.drawable.up_plus_128);
        m_butMais.setImageBitmap(Funcoes.bitmap_getResizedBitmap(bitmap1, m_butSize, m_butSize));
        m_imenos=m_butMenos.getDrawable();
        m_imais=m_butMais.getDrawable();
		
	}
	
	/**
	 * Used only by the repeat runnable; unlike the click handlers it does not call the listener,
	 * which hears once on release.
	 */
	private void decrement() {
		if (m_valor._getValor()-m_encremento>=m_Min){
			m_valor._setValor(m_valor._getValor()-m_encremento);
		}
    }
	
	private void increment() {
		if (m_valor._getValor()+m_encremento<=m_Max){
			m_valor._setValor(m_valor._getValor()+m_encremento);
		}
    }

	/**
	 * The children are switched first, each button then gets its stored image or a grayscale copy
	 * of it, and the layout itself is updated last.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		m_valor.setEnabled(enabled);
		m_butMais.setEnabled(enabled);
		m_butMenos.setEnabled(enabled);
		
		//Aqui coloca as imagens a cinzento caso esteja desectivado
		Bitmap imenos_gray=Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(m_imenos));
		Bitmap imais_gray=Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(m_imais));
		if (enabled){
			m_butMenos.setImageDrawable(m_imenos);
			m_butMais.setImageDrawable(m_imais);
		}
		else{
			m_butMais.setImageBitmap(imais_gray);
			m_butMenos.setImageBitmap(imenos_gray);
			
		}
		
		
		
		super.setEnabled(enabled);
	}

	
	
	
	
}
