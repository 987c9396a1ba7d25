package pt.elsif.awvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * EMaisMenos for whole numbers (no decimals), with the minimum and maximum set one at a time.
 */
public class Inteiro extends EMaisMenos {

	private int m_minimo=Integer.MIN_VALUE;
	private int m_maximo=Integer.MAX_VALUE;

	public Inteiro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Inteiro(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Inteiro(Context context) {
		super(context);
	}

	public void _setMinimo(int minimo){
		m_minimo=minimo;
		_setMinMax(m_minimo, m_maximo);
	}

	public void _setMaximo(int maximo){
		m_maximo=maximo;
		_setMinMax(m_minimo, m_maximo);
	}
}
