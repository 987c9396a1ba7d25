/*
 * Measuring and layout walk the visible children in the same order with the same wrap rule, so
 * each child lands on the row onMeasure counted it in; GONE children take no space in either pass.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right and starts a new row when the next child does not fit in the
 * width. The height grows with the rows, so the layout can sit inside a ScrollView.
 */
public class EFlowLayout extends ViewGroup {

	public EFlowLayout(Context context) {
		super(context);
	}

	public EFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int largura=MeasureSpec.getSize(widthMeasureSpec);
		// An unspecified width means no limit, so every child stays on one row.
		if (MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED)
			largura=Integer.MAX_VALUE;
		int disp=largura-getPaddingLeft()-getPaddingRight();
		int x=0, y=0, altlinha=0, maxx=0;
		for (int i=0;i<getChildCount();i++){
			View v=getChildAt(i);
			if (v.getVisibility()==GONE)
				continue;
			// The child gets the parent's width spec but an unspecified height, so it takes its
			// natural height.
			measureChild(v, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The x>0 test puts a child wider than the space alone on its own row instead of
			// leaving an empty row. With disp 100 and widths 60 and 50, 110>100, so the second
			// child starts row two.
			if (x>0 && x+v.getMeasuredWidth()>disp){
				x=0;
				y+=altlinha;
				altlinha=0;
			}
			x+=v.getMeasuredWidth();
			maxx=Math.max(maxx, x);
			altlinha=Math.max(altlinha, v.getMeasuredHeight());
		}
		int w=maxx+getPaddingLeft()+getPaddingRight();
		int h=y+altlinha+getPaddingTop()+getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// disp is the right edge inside the padding; x starts at the left padding, so the row
		// width matches onMeasure's.
		int disp=r-l-getPaddingRight();
		int x=getPaddingLeft(), y=getPaddingTop(), altlinha=0;
		for (int i=0;i<getChildCount();i++){
			View v=getChildAt(i);
			if (v.getVisibility()==GONE)
				continue;
			int cw=v.getMeasuredWidth(), ch=v.getMeasuredHeight();
			if (x>getPaddingLeft() && x+cw>disp){
				x=getPaddingLeft();
				y+=altlinha;
				altlinha=0;
			}
			v.layout(x, y, x+cw, y+ch);
			x+=cw;
			altlinha=Math.max(altlinha, ch);
		}
	}
}
