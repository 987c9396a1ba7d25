/*
 * Shows a screen with a fixed title and the frmtestemarco layout; GetBaseIntent returns an
 * explicit Intent for this activity with no extras.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmTesteMarco extends Activity {
	
	private Context m_ctx;
	
	public static Intent GetBaseIntent(Context ctx){
		Intent i;
		i = new Intent(ctx,frmTesteMarco.class);
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		setTitle("Encerramento de Nota de Serviço");
		setContentView(R.layout.frmtestemarco);
	}
}
