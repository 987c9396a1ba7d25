package pt.elsif.awvendedor;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Shows the items of a context menu as a dialog of buttons, one per visible item. The menu is
 * emptied so the system menu does not appear as well; a click dismisses and answers onMenu.
 */
public class ContextMenuDialog extends Dialog {

	private Context mctx;
	private onMenuSel onMenu = null;

	public interface onMenuSel {
		void onMenu(MenuItem item);
	}

	public ContextMenuDialog(Context ctx, String title) {
		super(ctx);
		mctx = ctx;
		setTitle(title);
	}

	public void setonMenuListener(onMenuSel l) {
		onMenu = l;
	}

	public void PrepareDialog(Menu menu) {
		LinearLayout loItens = new LinearLayout(mctx);
		loItens.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(mctx);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (!item.isVisible()) continue;
			View row = inflater.inflate(R.layout.contextmenudialog_row, loItens, false);
			Button but = (Button) row.findViewById(R.id.butRowMenuItem);
			but.setText(item.getTitle());
			but.setEnabled(item.isEnabled());
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (onMenu != null) onMenu.onMenu(item);
				}
			});
			loItens.addView(row);
		}
		menu.clear();
		ScrollView sv = new ScrollView(mctx);
		sv.addView(loItens);
		setContentView(sv);
		show();
	}
}
