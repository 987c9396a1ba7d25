/*
 * Dialog for recording a transport guide issued by hand. The four fields start with the values
 * passed in. OK trims them, saves them through Grava and only then closes and reports true with
 * the new values. Cancelar closes and reports false with the original values. When the save
 * throws, the dialog stays open with the typed text and an Alert shows the error.
 */
package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Registers a transport guide issued by hand: its type, number, year and AT code become the last
 * guide of ConfiguraExportVendedores (and of MainMod.config_ExportVendedores), as the data import
 * sets them.
 */
public class DlgGuiaManual extends Dialog {

	/**
	 * Used by Grava to reach the company database and by the error Alert.
	 */
	private Context mctx;
	private EditText txtGuiaTipo, txtGuiaNumero, txtGuiaRegAt, txtGuiaAno;
	private onGuiaManualDialogListener onGuiaManual = null;

	/**
	 * With result true the strings are the trimmed texts that were saved; with false they are the
	 * values the dialog was built with.
	 */
	public interface onGuiaManualDialogListener {
		void onGuiaManual(boolean result, String GuiaTipo, String GuiaNum, String GuiaATDocCodeID, String GuiaAno);
	}

	public void setOnGuiaManualListener(onGuiaManualDialogListener l) {
		onGuiaManual = l;
	}

	/**
	 * requestWindowFeature has to come before setContentView, and findViewById only finds the
	 * fields after setContentView.
	 */
	public DlgGuiaManual(Context ctx, final String GuiaTipo, final String GuiaNum, final String GuiaATDocCodeID, final String GuiaAno) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_guiamanual);
		// Back and touches outside do not close it, so the listener only hears from the two
		// buttons.
		setCancelable(false);
		mctx = ctx;

		txtGuiaTipo = (EditText) findViewById(R.id.txtGuiaTipo);
		txtGuiaNumero = (EditText) findViewById(R.id.txtGuiaNumero);
		txtGuiaRegAt = (EditText) findViewById(R.id.txtGuiaRegAt);
		txtGuiaAno = (EditText) findViewById(R.id.txtGuiaAno);
		txtGuiaTipo.setText(GuiaTipo);
		txtGuiaNumero.setText(GuiaNum);
		txtGuiaRegAt.setText(GuiaATDocCodeID);
		txtGuiaAno.setText(GuiaAno);

		((Button) findViewById(R.id.butOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tipo = txtGuiaTipo.getText().toString().trim();
				String num = txtGuiaNumero.getText().toString().trim();
				String at = txtGuiaRegAt.getText().toString().trim();
				String ano = txtGuiaAno.getText().toString().trim();
				// Grava runs before dismiss, so on failure the user keeps the typed values and can
				// try again.
				try {
					Grava(tipo, num, at, ano);
				} catch (Exception e) {
					new Alert(mctx).ShowInfoAlert("Atenção", "Não foi possível gravar a guia: " + e.getMessage(), "OK");
					return;
				}
				dismiss();
				if (onGuiaManual != null) onGuiaManual.onGuiaManual(true, tipo, num, at, ano);
			}
		});
		((Button) findViewById(R.id.butCancelar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Cancel answers with the constructor's arguments, not with the text typed in the
				// fields.
				if (onGuiaManual != null) onGuiaManual.onGuiaManual(false, GuiaTipo, GuiaNum, GuiaATDocCodeID, GuiaAno);
			}
		});
	}

	private void Grava(String tipo, String num, String at, String ano) {
		ContentValues args = new ContentValues();
		args.put("LastGuiaTipo", tipo);
		args.put("LastGuiaNum", num);
		args.put("LastGuiaAno", ano);
		args.put("LastGuiaATDocCodeID", at);
		DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		db.open();
		// The condition NumRegisto>0 matches every row of ConfiguraExportVendedores, not only the
		// first row that CTabExportVendedores.LoadDB reads.
		db.Database().update("ConfiguraExportVendedores", args, "NumRegisto>?", new String[] { "0" });
		db.close();
		// The in-memory configuration changes only after the update returned; if the update
		// throws, these lines are skipped and memory keeps the old guide.
		MainMod.config_ExportVendedores.LastGuiaTipo = tipo;
		MainMod.config_ExportVendedores.LastGuiaNum = num;
		MainMod.config_ExportVendedores.LastGuiaAno = ano;
		MainMod.config_ExportVendedores.LastGuiaATDocCodeID = at;
	}
}
