/*
 * Builds and shows, inside its constructor, a confirmation for deleting or annulling one document,
 * with "Tipo Numero/Ano", the entity name and any warnings. The listener is read when a button is
 * pressed, so it can be set right after construction although the dialog is already visible. OK
 * reports true with the trimmed reason; Cancelar reports false with an empty reason. Both close
 * the dialog first.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Confirms the deletion of a closed document and shows itself. When the document is annulled
 * (EliminaMesmo false) it asks for the reason; when its rows are really deleted no reason is asked.
 */
public class Dlg_AlertDelete extends Dialog {

	/**
	 * Kept only to echo the document key back to the listener.
	 */
	private String mTipo, mNumero, mAno;
	private EditText txtMotivoDel;
	private onDeleteAlertListener onDeleteAlert = null;

	public interface onDeleteAlertListener {
		void onDeleteAlert(boolean Confirm, String Tipo, String Numero, String Ano, String Motivo);
	}

	public void setOnDeleteAlertListener(onDeleteAlertListener l) {
		onDeleteAlert = l;
	}

	/**
	 * Avisos must not be null because its length is read; a null NomeEntidade just leaves the
	 * second line out.
	 */
	public Dlg_AlertDelete(Context ctx, String Tipo, String Numero, String Ano, String NomeEntidade, String Avisos, boolean EliminaMesmo) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_alertdelete);
		setCancelable(false);
		mTipo = Tipo;
		mNumero = Numero;
		mAno = Ano;

		((TextView) findViewById(R.id.dlgalertdelete_tvDoc)).setText(Tipo + " " + Numero + "/" + Ano
				+ (NomeEntidade == null ? "" : "\n" + NomeEntidade));
		((TextView) findViewById(R.id.dlgalertdelete_tvMsg)).setText(EliminaMesmo
				? "Confirma a eliminação do documento?" : "Confirma a anulação do documento?");
		// With no warnings both the label and the text are hidden, so no empty block shows.
		if (Avisos.length() == 0) {
			findViewById(R.id.dlgalertdelete_tvAvisos).setVisibility(View.GONE);
			findViewById(R.id.dlgalertdelete_txtAvisos).setVisibility(View.GONE);
		} else
			((TextView) findViewById(R.id.dlgalertdelete_txtAvisos)).setText(Avisos);

		txtMotivoDel = (EditText) findViewById(R.id.dlgalertdelete_txtMotivoDel);
		// For a real deletion the reason label and field are hidden; OK still reads the hidden
		// field, so the listener gets whatever text it holds, trimmed.
		if (EliminaMesmo) {
			findViewById(R.id.dlgalertdelete_tvMotivoEli).setVisibility(View.GONE);
			txtMotivoDel.setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.dlgalertdelete_butOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reason is read before dismiss. Nothing here requires it to be filled, so an
				// empty reason reaches the listener as "".
				String motivo = txtMotivoDel.getText().toString().trim();
				dismiss();
				if (onDeleteAlert != null) onDeleteAlert.onDeleteAlert(true, mTipo, mNumero, mAno, motivo);
			}
		});
		((Button) findViewById(R.id.dlgalertdelete_butCancelar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onDeleteAlert != null) onDeleteAlert.onDeleteAlert(false, mTipo, mNumero, mAno, "");
			}
		});
		// The dialog is visible as soon as the constructor returns, so callers must not call
		// show() again.
		show();
	}
}
