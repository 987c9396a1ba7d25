/*
 * A LinearLayout holding one ImageView that shows a normal bitmap, switches to a pressed bitmap
 * while touched, and shows a third bitmap while disabled. Callers construct it and then call
 * e_InitCtrl with a key, a caption, the three bitmaps and a size. That call builds the ImageView,
 * its state drawable and its handlers. Taps and long presses are passed on, with the stored key
 * and caption, to whichever listeners have been set, and are ignored when none is set.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CT_ImageButton extends LinearLayout {
	    
    private Context mctx;
    
    OnImageClickListener onImageClick = null;
	public interface OnImageClickListener {
	    public abstract void onImageClick(String mKey, String mCaption);
	}
	
	onImageLongClickListener onImageLongClick = null;
	public interface onImageLongClickListener {
	    public abstract void onImageLongClick(View v, String mKey, String mCaption);
	}

	
	public void setOnImageClickListener(OnImageClickListener onImageClick) { this.onImageClick = onImageClick; }
	
	public void setOnImageLongClickListener (onImageLongClickListener onImageLongClick) { this.onImageLongClick = onImageLongClick; }
    
    
	private String mKey = "";
	private String mCaption = "";
	private ImageView mImgView;
	/**
	 * Set to this in Init so the anonymous handlers built in e_InitCtrl can reach the listener
	 * fields.
	 */
	private CT_ImageButton thisInstance;
	public Bitmap mPic_nor = null;
	public Bitmap mPic_dw = null;
	public Bitmap mPic_dis = null;
	private StateListDrawable states = new StateListDrawable();
	
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	

	public CT_ImageButton(Context context) {
		super(context);
		Init(context);
	}
	
	public CT_ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	/**
	 * Needs e_InitCtrl to have run first, because mImgView is only created there. While disabled
	 * the plain mPic_dis bitmap shows with no pressed feedback, and enabling puts the state
	 * drawable back.
	 */
	@Override
    public void setEnabled(boolean enabled) { 
    	super.setEnabled(enabled);
    	
    	if (enabled) {
    		mImgView.setImageDrawable(states);
    	} else {
    		mImgView.setImageBitmap(mPic_dis);
    	}
	}
	
	public void e_InitCtrl(String mKey, String mCaption, Bitmap Pic_nor, Bitmap Pic_dw, Bitmap Pic_dis, int MaxWidth, int MaxHeight) {
		this.mKey = mKey;
		this.mCaption = mCaption;
		this.mPic_nor = Pic_nor;
		this.mPic_dw = Pic_dw;
		this.mPic_dis = Pic_dis;
		this.mMaxHeight = MaxHeight;
		this.mMaxWidth = MaxWidth;
		this.setMinimumHeight(mMaxHeight);
		this.setMinimumWidth(mMaxWidth);
		
		//Cria e inicializa imageview
		mImgView = new ImageView(mctx);
		// The image's layout params are copied from this control's own, so the control must
		// already have layout params when e_InitCtrl is called, for example after inflation or
		// after being added to a parent.
		LinearLayout.LayoutParams param_c2 = new LinearLayout.LayoutParams(this.getLayoutParams());
		param_c2.gravity = Gravity.CENTER;
    	mImgView.setLayoutParams(param_c2);
    	
    	
    	this.addView(mImgView);
    	
    	//Configura UI
    	mImgView.setAdjustViewBounds(true);
    	mImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	mImgView.setMaxHeight(mMaxHeight);
    	mImgView.setMaxWidth(mMaxWidth);
    
    	
    	// Order matters: a StateListDrawable uses the first entry that matches the current state,
    	// and the empty state set added next matches any state, so the pressed entry has to be
    	// added before it.
    	states.addState(new int[] {android.R.attr.state_pressed},
        		Funcoes.drawable_bitmap2Drawable(mctx, Pic_dw));        
        states.addState(new int[] { },
        		Funcoes.drawable_bitmap2Drawable(mctx, Pic_nor)); 
    	
    	mImgView.setImageDrawable(states);
    	
    	mImgView.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v2) {
    			if (thisInstance.onImageClick != null) {
	        		thisInstance.onImageClick.onImageClick(CT_ImageButton.this.mKey, CT_ImageButton.this.mCaption);
	        	}
	        }
	    }); 
    	
    	mImgView.setOnLongClickListener(new View.OnLongClickListener() {
		@Override
		    public boolean onLongClick(View v) {
		    	if (thisInstance.onImageLongClick != null) {
		    		thisInstance.onImageLongClick.onImageLongClick(thisInstance, CT_ImageButton.this.mKey, CT_ImageButton.this.mCaption);
		    	}
		    	
		        // Returning false leaves the long press unconsumed, so the ordinary click may
		        // still fire after it.
		        return false;
		    }
		});			
	}
	 
	private void Init(Context ctx) {
		mctx = ctx;
		
		// These 128 limits are only defaults, and e_InitCtrl overwrites both.
		mMaxWidth = 128;
		mMaxHeight = 128;
	
		this.setClickable(true);
		
		thisInstance = this;

	
		
	}


}
