/*
 * Extends ScrollView with a switch that stops it from taking touch gestures away from its
 * children. With the switch off it intercepts like a plain ScrollView. With it on it never
 * intercepts, yet still passes down and cancel events to its own onTouchEvent so its touch state
 * stays current.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView que, quando contem listviews com scroll, trata ela propria os toques
 * de ACTION_DOWN e ACTION_CANCEL sem os interceptar, deixando-os chegar as listviews.
 */
public class VerticalScrollView extends ScrollView {


    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean m_withscrollablelistviews=false;
    public void _setScrollableListviews(boolean bSetScrollablelistviews){
        m_withscrollablelistviews=bSetScrollablelistviews ;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // On API level 28 and above, every event that reaches interception clears focus from the
        // focused child. When nothing has focus, findFocus returns null and the exception is
        // swallowed.
        if(Build.VERSION.SDK_INT>27){
            View v = (View) findFocus();
            try{
                v.clearFocus();
            }catch(Exception ex){
                ;
            }
        }


        if(!m_withscrollablelistviews){
            return super.onInterceptTouchEvent(ev);
        }else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    super.onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    super.onTouchEvent(ev);
                    break;
            }
        }

        // Reached only when the switch is on, so in that mode every event goes on to the children.
        return false;
    }

    float startY = 0;


}
