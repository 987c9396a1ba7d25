package pt.elsif.awvendedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
		this(true);
	}

	public AppDriver(boolean concede) {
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
		if (concede) concede();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// one external storage, as on a device: Robolectric keeps the public folders apart from it
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
		try {
			Field f = FileProvider.class.getDeclaredField("sCache");
			f.setAccessible(true);
			((Map<?, ?>) f.get(null)).clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Robolectric.setupContentProvider(MediaDownloads.class, "media");
	}

	/** Answers the system's permission dialogs of the activity on top, as the framework delivers the answer. */
	public AppDriver respondePermissoes(boolean concede) {
		Activity a = activity();
		ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
		if (concede) concede();
		int[] r = new int[p.requestedPermissions.length];
		for (int i = 0; i < r.length; i++) r[i] = a.checkSelfPermission(p.requestedPermissions[i]);
		ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
		a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, r);
		return settle();
	}

	/** Grants every permission of the manifest, as the user does in the system's dialogs. */
	public void concede() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (pi.requestedPermissions != null) shadowOf(app).grantPermissions(pi.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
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

	/** The activities open, the first started first. */
	public List<Activity> activities() {
		List<Activity> l = new ArrayList<>();
		for (ActivityController<? extends Activity> c : pilha) l.add(c.get());
		return l;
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
			boolean tarefas = ex.getActiveCount() > 0 || !ex.getQueue().isEmpty() || executores();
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

	/** Settles until the top window shows the text (work on threads of the app's own, up to 2 minutes). */
	public AppDriver waitText(String t) {
		long fim = System.currentTimeMillis() + 120000;
		while (!texts().contains(t) && System.currentTimeMillis() < fim) settle();
		if (!texts().contains(t)) throw new AssertionError("no '" + t + "' in:\n" + texts());
		return this;
	}

	/** Whether a thread of the app's own executors (Executors.newSingleThreadExecutor...) is at work or pausing in it. */
	private static boolean executores() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread.State s = e.getKey().getState();
			StackTraceElement[] st = e.getValue();
			if (e.getKey().getName().startsWith("pool-") && (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED
					|| s == Thread.State.TIMED_WAITING && st.length > 0 && st[0].getMethodName().startsWith("sleep"))) return true;
		}
		return false;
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

	/** Hands the result of the last outside intent (camera, gallery...) back to the activity that started it. */
	public AppDriver responde(int resultCode, Intent data) {
		shadowOf(activity()).receiveResult(externos.get(externos.size() - 1), resultCode, data);
		return settle();
	}

	/** The dialog on top of the activity on top, if one shows. */
	public Dialog dialog() {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--) {
			Context c = l.get(i).getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
			if (l.get(i).isShowing() && c == activity()) return l.get(i);
		}
		return null;
	}

	private View topo() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
	}

	/** The first shown view in the top window whose text is t (ignoring case), else one whose text holds t. */
	public View view(String t) {
		View v = procura(topo(), t, false);
		if (v == null) v = procura(topo(), t, true);
		if (v == null) throw new AssertionError("no view with text '" + t + "' in:\n" + texts());
		return v;
	}

	private View procura(View v, String t, boolean parte) {
		if (!v.isShown()) return null;
		if (v instanceof TextView) {
			String s = ((TextView) v).getText().toString().trim();
			if (parte ? s.toLowerCase().contains(t.toLowerCase()) : s.equalsIgnoreCase(t)) return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = procura(g.getChildAt(i), t, parte);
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

	/** A click on the shown image (button) drawn from that drawable: image buttons set in code have no id or text. */
	public AppDriver clickImagem(int drawable) {
		for (View v : vistas()) {
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
					&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
				v.performClick();
				return settle();
			}
		}
		throw new AssertionError("no image " + drawable + " shown in:\n" + texts());
	}

	/** Types into the first edit text shown after the label (fields made in code have no id). */
	public AppDriver typeAfter(String label, String text) {
		boolean depois = false;
		for (View v : vistas()) {
			if (depois && v instanceof EditText) {
				((EditText) v).setText(text);
				return this;
			}
			if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(label)) depois = true;
		}
		throw new AssertionError("no field after '" + label + "' in:\n" + texts());
	}

	/** The first shown view of that class in the top window. */
	public <T extends View> T view(Class<T> cls) {
		for (View v : vistas()) if (cls.isInstance(v)) return cls.cast(v);
		throw new AssertionError("no " + cls.getSimpleName() + " shown in:\n" + texts());
	}

	/** The shown views of the top window, in drawing order. */
	private List<View> vistas() {
		List<View> l = new ArrayList<>();
		junta(topo(), l);
		return l;
	}

	private void junta(View v, List<View> l) {
		if (!v.isShown()) return;
		l.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) junta(((ViewGroup) v).getChildAt(i), l);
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

	/** A click on the view with that resource id (an image button without text). */
	public AppDriver clickId(int id) {
		View v = topo().findViewById(id);
		if (v == null || !v.isShown()) throw new AssertionError("no view " + id + " shown in:\n" + texts());
		if (!v.isEnabled()) throw new AssertionError("view " + id + " is disabled");
		v.performClick();
		return settle();
	}

	/** A click on the row of a list that shows the text (other views with that text aside). */
	public AppDriver clickRow(String t) {
		View v = procuraLinha(topo(), t, false);
		if (v == null) throw new AssertionError("no list row with text '" + t + "' in:\n" + texts());
		clickItem(v);
		return settle();
	}

	private View procuraLinha(View v, String t, boolean naLista) {
		if (!v.isShown()) return null;
		if (naLista && v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(t)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = procuraLinha(g.getChildAt(i), t, naLista || v instanceof AdapterView);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** A long press on the row of a list (or a view) that shows the text. */
	public AppDriver longClick(String t) {
		View v = view(t);
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		v.performLongClick();
		return settle();
	}

	/** Types into the edit text with that resource id and presses the Enter key (a keyboard, or a scanner that types). */
	public AppDriver typeEnter(int id, String text) {
		View v = topo().findViewById(id);
		((EditText) v).setText(text);
		v.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		v.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		return settle();
	}

	/** Enters a value in a field that edits in a dialog (EValor): a tap opens it, the text is typed, Ok closes it. */
	public AppDriver enterValue(int id, String text) {
		return touch(id).type(text).click("Ok");
	}

	/** Draws a stroke across the view with that id (a signature pad), as a finger would. */
	public AppDriver swipe(int id) {
		View v = topo().findViewById(id);
		if (v == null) v = activity().findViewById(id);
		long t = android.os.SystemClock.uptimeMillis();
		int w = v.getWidth(), h = v.getHeight();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 5f, h / 2f, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w / 5f + i * w / 20f, h / 2f + (i % 2 == 0 ? 1 : -1) * h / 5f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, w * 0.7f, h / 2f, 0));
		return settle();
	}

	/** Taps the check box at the start of the list row that shows the text. */
	public AppDriver check(String t) {
		View v = view(t);
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		((ViewGroup) v).getChildAt(0).performClick();
		return settle();
	}

	/** The device's Back key as key events, for activities that take it in onKeyDown. */
	public AppDriver backKey() {
		Activity a = activity();
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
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
		for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, a, 1, 1, 0);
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

	/** Opens the activity's options menu (onCreate/onPrepareOptionsMenu) and chooses an item by its title. */
	public AppDriver menu(String title) {
		Activity a = activity();
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (it.isVisible() && title.equalsIgnoreCase(String.valueOf(it.getTitle()))) {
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
