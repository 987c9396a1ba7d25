package pt.elsif.awvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Message dialogs. Each Show* builds the dialog, shows it and returns it. The listeners are read
 * when a button is pressed, so they may be set before or after Show*. Result 1 is the first (OK)
 * button and 2 the second one.
 */
public class Alert {

	private Context m_ctx;
	private RetAlertListener onRetAlert = null;
	private RetAlertListenerWithTag onRetAlertWithTag = null;

	public interface RetAlertListener {
		void RetAlert(Context ctx, int result, String s1, String s2, String s3);
	}

	public interface RetAlertListenerWithTag {
		void RetAlertWithTag(Context ctx, int result, String s1, String s2, String s3, Object tag);
	}

	public Alert(Context ctx) {
		m_ctx = ctx;
	}

	public void setOnRetAlertListener(RetAlertListener l) {
		onRetAlert = l;
	}

	public void setOnRetAlertListenerWithTag(RetAlertListenerWithTag l) {
		onRetAlertWithTag = l;
	}

	private void Ret(int result, String s1, String s2) {
		if (onRetAlert != null)
			onRetAlert.RetAlert(m_ctx, result, s1, s2, "");
		if (onRetAlertWithTag != null)
			onRetAlertWithTag.RetAlertWithTag(m_ctx, result, s1, s2, "", null);
	}

	// Button answers: s1 is the caption of the pressed button, s2 the message.
	private DialogInterface.OnClickListener Botao(final int result, final String button, final String msg) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Ret(result, button, msg);
			}
		};
	}

	private AlertDialog Mostra(AlertDialog.Builder b) {
		AlertDialog dlg = b.setCancelable(false).create();
		dlg.show();
		return dlg;
	}

	public AlertDialog ShowInfoAlert(String title, String msg, String button) {
		return Mostra(new AlertDialog.Builder(m_ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(button, Botao(1, button, msg)));
	}

	public AlertDialog Show2ButtonAlert(String title, String msg, String button1, String button2) {
		return Mostra(new AlertDialog.Builder(m_ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(button1, Botao(1, button1, msg))
				.setNegativeButton(button2, Botao(2, button2, msg)));
	}

	public AlertDialog ShowOkCancelAlert(String title, String msg) {
		return Show2ButtonAlert(title, msg, "OK", "Cancelar");
	}

	/**
	 * Radio list from "key:text;key:text;" with chaveDefault preselected. OK answers 1 with the
	 * selected key in s1 and its text in s2; Cancelar answers 2 with chaveDefault in s1.
	 */
	public AlertDialog ShowSingleSelDialog(String title, String btnOk, String btnCancel, String lista, final String chaveDefault) {
		final ArrayList<String> chaves = new ArrayList<String>();
		final ArrayList<String> textos = new ArrayList<String>();
		for (String item : lista.split(";")) {
			if (item.length() == 0) continue;
			int p = item.indexOf(':');
			chaves.add(p < 0 ? item : item.substring(0, p));
			textos.add(p < 0 ? item : item.substring(p + 1));
		}
		final int[] sel = {chaves.indexOf(chaveDefault)};
		// A custom title shows every line; callers put the whole question in it.
		TextView tvTitle = new TextView(m_ctx);
		tvTitle.setTextAppearance(m_ctx, android.R.style.TextAppearance_Material_Title);
		int pad = (int) (16 * m_ctx.getResources().getDisplayMetrics().density);
		tvTitle.setPadding(pad, pad, pad, pad / 2);
		tvTitle.setText(title);
		return Mostra(new AlertDialog.Builder(m_ctx).setCustomTitle(tvTitle)
				.setSingleChoiceItems(textos.toArray(new String[0]), sel[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sel[0] = which;
					}
				})
				.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (sel[0] < 0) Ret(1, "", "");
						else Ret(1, chaves.get(sel[0]), textos.get(sel[0]));
					}
				})
				.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Ret(2, chaveDefault, "");
					}
				}));
	}
}
