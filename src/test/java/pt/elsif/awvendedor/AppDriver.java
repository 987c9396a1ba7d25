package pt.elsif.awvendedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric as a user would: starts an activity, follows the activities it
 * opens (results go back to the caller), finds views by their text, clicks, types, answers dialogs.
 */
public class AppDriver {
	private static final Map<Field, Object> INICIAIS = new HashMap<>();
	private static final Class<?>[] COM_ESTADO = {MainMod.class, DB_Empresa.class, DB_EmpresaBase.class, DB_Obras.class,
			Funcoes.class, FuncoesDB.class, VibraSounds.class, RSASign.class};

	static {
		try {
			for (Class<?> c : COM_ESTADO) for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) continue;
				f.setAccessible(true);
				INICIAIS.put(f, f.get(null));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private final List<ActivityController<? extends Activity>> pilha = new ArrayList<>();
	private final List<Integer> pedidos = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();

	/** A fresh app: the statics back at their first values, permissions granted, media stubbed. */
	public AppDriver() {
		try {
			for (Map.Entry<Field, Object> e : INICIAIS.entrySet()) {
				Object v = e.getValue();
				if (v != null && !(v instanceof String) && !(v instanceof Number) && !(v instanceof Boolean)
						&& !v.getClass().isArray()) v = v.getClass().getDeclaredConstructor().newInstance();
				e.getKey().set(null, v);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (pi.requestedPermissions != null) shadowOf(app).grantPermissions(pi.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	public AppDriver start(Class<? extends Activity> cls) {
		return start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public AppDriver start(Intent intent) {
		abre(intent, -1);
		settle();
		return this;
	}

	@SuppressWarnings("unchecked")
	private void abre(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			pilha.add(c);
			pedidos.add(requestCode);
			intents.add(intent);
			c.setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The activity on top. */
	public Activity activity() {
		return pilha.get(pilha.size() - 1).get();
	}

	public <T extends Activity> T activity(Class<T> cls) {
		Activity a = activity();
		if (!cls.isInstance(a)) throw new AssertionError("on screen: " + a.getClass().getSimpleName() + ", not " + cls.getSimpleName());
		return cls.cast(a);
	}

	/** Runs the main looper and lets background tasks finish, following started and finished activities. */
	public AppDriver settle() {
		long fim = System.currentTimeMillis() + 180000;
		int quietos = 0;
		while (System.currentTimeMillis() < fim && quietos < 8) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean mudou = segue();
			ThreadPoolExecutor ex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			boolean tarefas = ex.getActiveCount() > 0 || !ex.getQueue().isEmpty();
			if (!mudou && !tarefas && shadowOf(Looper.getMainLooper()).isIdle()) quietos++;
			else quietos = 0;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
		return this;
	}

	private boolean segue() {
		boolean mudou = false;
		ShadowActivity.IntentForResult ir;
		while (!pilha.isEmpty() && (ir = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
			Intent i = ir.intent;
			mudou = true;
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				abre(i, ir.requestCode);
			} else {
				externos.add(i);
			}
		}
		for (int k = pilha.size() - 1; k >= 0; k--) {
			Activity a = pilha.get(k).get();
			if (!a.isFinishing()) continue;
			int rc = pedidos.get(k);
			Intent pedido = intents.get(k);
			pilha.get(k).pause().stop().destroy();
			pilha.remove(k);
			pedidos.remove(k);
			intents.remove(k);
			mudou = true;
			if (k > 0 && k == pilha.size() && rc >= 0) {
				Activity anterior = pilha.get(k - 1).get();
				shadowOf(anterior).receiveResult(pedido, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				pilha.get(k - 1).resume();
			} else if (k == pilha.size() && k > 0) {
				pilha.get(k - 1).resume();
			}
		}
		return mudou;
	}

	/** Intents that leave the app (viewer, mail, dialer, camera...). */
	public final List<Intent> externos = new ArrayList<>();

	/** The dialog on top, if one shows. */
	public Dialog dialog() {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).isShowing() && !deFechada(l.get(i))) return l.get(i);
		return null;
	}

	/** A dialog left showing by an activity that has closed (the window manager removes it on a device). */
	private static boolean deFechada(Dialog d) {
		android.content.Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
		return c instanceof Activity && ((Activity) c).isDestroyed();
	}

	private View topo() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
	}

	/** The first shown view in the top window whose text is t (ignoring case). */
	public View view(String t) {
		View v = procura(topo(), t);
		if (v == null) throw new AssertionError("no view with text '" + t + "' in:\n" + texts());
		return v;
	}

	private View procura(View v, String t) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(t)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = procura(g.getChildAt(i), t);
				if (r != null) return r;
			}
		}
		return null;
	}

	public AppDriver click(String t) {
		View v = view(t);
		if (!v.isEnabled()) throw new AssertionError("'" + t + "' is disabled");
		if (!v.performClick()) clickItem(v);
		return settle();
	}

	/** A click on the row of a list that holds the view. */
	private void clickItem(View v) {
		View filho = v;
		while (filho.getParent() instanceof View && !(filho.getParent() instanceof AdapterView)) filho = (View) filho.getParent();
		if (filho.getParent() instanceof AdapterView) {
			AdapterView<?> l = (AdapterView<?>) filho.getParent();
			int pos = l.getPositionForView(filho);
			l.performItemClick(filho, pos, l.getItemIdAtPosition(pos));
		}
	}

	/** A long press on the row of a list (or a view) that shows the text. */
	public AppDriver longClick(String t) {
		View v = view(t);
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		v.performLongClick();
		return settle();
	}

	/** Taps the check box at the start of the list row that shows the text. */
	public AppDriver check(String t) {
		View v = view(t);
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		((ViewGroup) v).getChildAt(0).performClick();
		return settle();
	}

	/** Types into the edit text with that resource id. */
	public AppDriver type(int id, String text) {
		View v = topo().findViewById(id);
		if (v == null) v = activity().findViewById(id);
		((EditText) v).setText(text);
		return this;
	}

	/** A finger tap (down and up) on the view with that resource id, for views that act on touch. */
	public AppDriver touch(int id) {
		View v = topo().findViewById(id);
		return touch(v != null ? v : activity().findViewById(id));
	}

	/** A finger tap on the view. */
	public AppDriver touch(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		for (int a : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
			android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, a, 1, 1, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		return settle();
	}

	/** Types into the first edit text of the top window (a dialog's unnamed field). */
	public AppDriver type(String text) {
		EditText e = primeiroEdit(topo());
		if (e == null) throw new AssertionError("no edit text in:\n" + texts());
		e.setText(text);
		return this;
	}

	private EditText primeiroEdit(View v) {
		if (!v.isShown()) return null;
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = primeiroEdit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/** Turns the date picker (month 1-12) or the time picker of the top window; then press its button. */
	public AppDriver escolhe(int a, int b, int c) {
		View v = picker(topo());
		if (v instanceof android.widget.DatePicker) ((android.widget.DatePicker) v).updateDate(a, b - 1, c);
		else if (v instanceof android.widget.TimePicker) {
			((android.widget.TimePicker) v).setHour(a);
			((android.widget.TimePicker) v).setMinute(b);
		} else throw new AssertionError("no date or time picker in:\n" + texts());
		return settle();
	}

	private View picker(View v) {
		if (v instanceof android.widget.DatePicker || v instanceof android.widget.TimePicker) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View p = picker(((ViewGroup) v).getChildAt(i));
			if (p != null) return p;
		}
		return null;
	}

	/** Chooses an item of the activity's options menu by its title. */
	public AppDriver menu(String title) {
		Activity a = activity();
		Menu m = shadowOf(a).getOptionsMenu();
		if (m == null) throw new AssertionError("no options menu");
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (title.equalsIgnoreCase(String.valueOf(it.getTitle()))) {
				a.onOptionsItemSelected(it);
				return settle();
			}
		}
		throw new AssertionError("no menu item '" + title + "'");
	}

	public AppDriver back() {
		Dialog d = dialog();
		if (d != null) d.onBackPressed();
		else activity().onBackPressed();
		return settle();
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts shown in the top window, one per line. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		junta(topo(), sb);
		return sb.toString();
	}

	private void junta(View v, StringBuilder sb) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString().trim();
			if (s.isEmpty() && v instanceof EditText && t.getHint() != null) s = "[" + t.getHint() + "]";
			if (!s.isEmpty()) sb.append(s.replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) junta(g.getChildAt(i), sb);
		}
	}

	/** The first column of the first row of a query on one of the app's databases (by file name), "" without rows. */
	public static String valor(String base, String sql, String... args) {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath(base).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		try (android.database.Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} finally {
			db.close();
		}
	}

	/** Draws the top window into a PNG file. */
	public File screenshot(String path) throws Exception {
		View v = topo();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}
}
