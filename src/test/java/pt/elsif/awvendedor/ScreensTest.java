/*
 * Opens every screen, and the dialogs reached from the menu and the screens, over the main menu
 * prepared by inicia. It collects problems in falhas instead of stopping at the first one, and
 * each test ends with a single assertion on that list. abre first closes down to the menu through
 * fecha, then starts the screen and hands it to confere. confere waits through aguarda, checks the
 * screen, saves a numbered screenshot under pasta, and walks the view tree in controlos to open
 * one dialog for each control class not yet seen. Exceptions thrown on other threads are caught by
 * a default handler that stores them in erro, and verificaErro turns them into failures after each
 * screen or dialog.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every screen of the manifest opens over the main menu with the extras its callers pass and the imported data,
 * and so do the dialogs of its search fields, selectors and hour fields and those its buttons build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
	/**
	 * Codes of the customer, the work order and the machine that the imported data is expected to
	 * hold. The screens that need an existing record receive these codes.
	 */
	private static final String CLI = "0000000001", OBRA = "000501", MAQ = "000101";
	/**
	 * Class-name prefixes of the controls whose dialog is opened: search fields, selectors and
	 * hour fields.
	 */
	private static final String[] CONTROLOS = {"CTabPesq", "cPesq", "Esel", "Ehora"};
	/**
	 * Failures gathered over a whole test, asserted together at the end.
	 */
	private final List<String> falhas = new ArrayList<>();
	/**
	 * Simple class names of the controls already opened, so that each class's dialog opens only
	 * once per test, on the first screen that shows it.
	 */
	private final Set<String> vistos = new HashSet<>();
	/**
	 * The main menu activity. fecha finishes screens until this one is back on top.
	 */
	private Activity menu;
	/**
	 * Folder for the screenshots. The tablet and dialog tests point it at their own folders.
	 */
	private String pasta = "target/screens/";
	/**
	 * Running count prefixed to screenshot names, so the files sort in the order they were taken.
	 */
	private int n;
	/**
	 * Volatile because the default uncaught-exception handler may set it from another thread.
	 */
	private volatile Throwable erro;

	/**
	 * Captured when the instance is built, so that repoe can put the previous handler back after
	 * each test.
	 */
	private final Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void repoe() {
		Thread.setDefaultUncaughtExceptionHandler(antes);
	}

	@Test
	public void everyActivityOpens() throws Exception {
		abreTodas(inicia(false));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void everyActivityOpensOnATablet() throws Exception {
		// The qualifiers give a larger medium-density screen, and the screenshots go to their own
		// folder.
		pasta = "target/screens-tab/";
		abreTodas(inicia(true));
	}

	/** The dialogs that the menu and the screens' buttons build. */
	@Test
	public void dialogsOpen() throws Exception {
		pasta = "target/screens-dlg/";
		AppDriver app = inicia(false);
		app.menu("Guia Manual");
		dialogo(app, "DlgGuiaManual");
		app.click("Listagens");
		dialogo(app, "frmmenulistagens");
		app.click("Reembolso VOLTA");
		dialogo(app, "Dlg_Volta");
		// This dialog and the one after it are built directly with sample arguments and shown over
		// the menu.
		new Dlg_AlertDelete(menu, "FT", "00000001", "2024", "Café Central", "", false).show();
		dialogo(app, "Dlg_AlertDelete");
		new Dlg_PagMBWAY(menu, "912345678", 10, new ArrayList<CTabFormasPagSelRec>()).show();
		dialogo(app, "Dlg_PagMBWAY");
		// The printer search dialog is reached from the company configuration form in edit mode.
		abre(app, frmConfig.GetBaseIntent(menu, "A", 1));
		app.click("Procurar");
		dialogo(app, "PrintersDialog");
		abre(app, frmFacturaCli0.GetBaseIntent(menu));
		app.click("Docs. em aberto");
		dialogo(app, "frmFacturaDlgDocAberto");
		abre(app, frmFacturaTouch_0.getBaseIntent(menu));
		app.click("Cliente");
		dialogo(app, "frmFacturaTouch_DlgSelClientes");
		app.click("Tipo Doc.");
		dialogo(app, "frmFacturaTouch_DlgSelTipos");
		abre(app, frmTabaco.GetBaseIntent(menu, "", "", "", "", ""));
		// its Pesquisar documento button does nothing (an empty listener); the dialog is built as the screen would
		new CTabacoPesqDoc(app.activity()).show();
		dialogo(app, "CTabacoPesqDoc");
		abre(app, frmRecibos_Ins.GetBaseIntent(menu));
		app.click("Várias Formas");
		dialogo(app, "frmformapagselvarias");
		abre(app, frmHistMaquinasIns.GetBaseIntent(menu, MAQ));
		app.click("Manutenção anual");
		dialogo(app, "frmHistMaquinasIns_DlgDetalhe");
		// Dismisses the last dialog and returns to the menu before the failures are checked.
		fecha(app);
		assertTrue(String.join("\n", falhas), falhas.isEmpty());
	}

	/**
	 * The app at its main menu with the imported data, after the company's form (reached through the
	 * options of the company list) gave the seller every access and, for a tablet, the tablet screen size.
	 */
	private AppDriver inicia(boolean tablet) throws Exception {
		// Each uncaught exception from any thread is stored in erro, and confere or dialogo
		// reports it later.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> erro = e);
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		app.menu("Manutenção de Empresas").longClick("Empresa: Distribuidora Demo, Lda");
		// The context menu stays open (fechar is false) so that the next click can pick its item.
		dialogo(app, "ContextMenuDialog", false);
		app.click("Alterar Config. Empresa");
		Activity conf = app.activity(frmConfig.class);
		// Ticks every checkbox whose id name starts with conf_chkAcc_, giving the seller every
		// access.
		for (Field f : R.id.class.getFields())
			if (f.getName().startsWith("conf_chkAcc_")) ((CheckBox) conf.findViewById(f.getInt(null))).setChecked(true);
		if (tablet) {
			// The screen-size selector is opened from its current value and then switched to the
			// tablet option.
			app.click("Pequeno");
			app.click("Tablet");
		}
		app.click("Gravar");
		while (!(app.activity() instanceof WMenu)) app.back();
		// For the tablet test, a new driver is started from CheckPermissions after the setting is
		// saved. The menu then comes from that new driver.
		if (tablet) app = new AppDriver().start(CheckPermissions.class);
		menu = app.activity(WMenu.class);
		confere(app, "WMenu");
		return app;
	}

	private void abreTodas(AppDriver app) throws Exception {
		Activity ctx = menu;
		String hoje = Funcoes.string_getCurrentDateAMD();
		CTabUtilizador util = new CTabUtilizador();
		// The user record loaded here is passed to the report screens' intents.
		util.LoadDB(ctx, MainMod.config_ExportVendedores.UtilAssoc);
		abre(app, new Intent(ctx, frmSelEmpresa.class));
		abre(app, frmConfig.GetBaseIntent(ctx, "A", 1));
		abre(app, frmConfig.GetBaseIntent(ctx, "N", 0));
		abre(app, frmClientes.GetBaseIntent(ctx));
		abre(app, frmClientes_Ins.GetBaseIntent(ctx, "N", ""));
		abre(app, frmClientes_Ins.GetBaseIntent(ctx, "A", CLI));
		abre(app, frmFacturaCli0.GetBaseIntent(ctx));
		abre(app, frmFacturaCli1.GetBaseIntent(ctx, CLI, "FT", hoje));
		abre(app, frmFacturaCli1_Ins.GetBaseIntent(ctx, "N", CLI, "FT", hoje, 0));
		abre(app, frmFacturaCli1_Ins_Fecha.GetBaseIntent(ctx, CLI, "FT", "", hoje, 0, 0, 0));
		abre(app, frmFacturaCli1_Ins_ImpProf.GetBaseIntent(ctx, CLI, "FT", hoje));
		abre(app, frmFacturaCli_2Via.GetBaseIntent(ctx));
		abre(app, frmFacturaTouch_0.getBaseIntent(ctx));
		abre(app, frmFacturaTouch_SelPro.getBaseIntent(ctx, CLI, "FT", "S-"));
		abre(app, frmEncomendas.GetBaseIntent(ctx));
		abre(app, frmEncomendas1.GetBaseIntent(ctx, CLI, "EN", hoje, hoje, ""));
		abre(app, frmEncomendas1_Ins.GetBaseIntent(ctx, "N", CLI, "EN", hoje, hoje, 0));
		abre(app, frmEncomendas1_Ins_Fecha.GetBaseIntent(ctx, CLI, "EN", "", hoje, "", 0, 0, 0));
		abre(app, frmRecibos.GetBaseIntent(ctx));
		abre(app, frmRecibos_Ins.GetBaseIntent(ctx));
		abre(app, frmTabaco.GetBaseIntent(ctx, "", "", "", "", ""));
		abre(app, frmEventos.GetBaseIntent(ctx, false));
		abre(app, frmEventosIns.GetBaseIntent(ctx, 0));
		abre(app, frmEventosIns.GetBaseIntent(ctx, 1));
		abre(app, frmObras.GetBaseIntent(ctx));
		abre(app, frmObrasCriar.GetBaseIntent(ctx, "N", ""));
		abre(app, frmObrasCriar.GetBaseIntent(ctx, "A", OBRA));
		Activity mov = abre(app, frmObrasMov.GetBaseIntent(ctx, OBRA));
		// The work order object is read from the private field of the frmObrasMov screen just
		// opened. The closing screen's intent needs it.
		ObraServicos obra = (ObraServicos) campo(mov, "m_obraServicos");
		abre(app, frmObrasMov_Acoes_His.GetBaseIntent(ctx, OBRA));
		abre(app, frmObrasMov_Acoes_Ins.GetBaseIntent(ctx, OBRA, 0, false));
		abre(app, frmObrasMov_Encerra.GetBaseIntent(ctx, OBRA, obra));
		abre(app, frmObrasMov_Fot.GetBaseIntent(ctx, OBRA));
		abre(app, frmObrasMov_His.GetBaseIntent(ctx, OBRA));
		abre(app, frmObrasMov_Ins.GetBaseIntent(ctx, 0, "N", OBRA));
		abre(app, frmObrasMov_Maquinas_Criar.GetBaseIntent(ctx, "N", OBRA, 0));
		abre(app, frmObrasMov_Maquinas_His.GetBaseIntent(ctx, OBRA));
		abre(app, frmObrasMov_Notas_His.GetBaseIntent(ctx));
		abre(app, frmObrasMov_Notas_His_Reenviar.GetBaseIntent(ctx, "1", OBRA));
		abre(app, frmAssinatura.GetBaseIntent(ctx, ""));
		abre(app, frmHistMaquinas.GetBaseIntent(ctx, OBRA, MAQ));
		abre(app, frmHistMaquinasIns.GetBaseIntent(ctx, MAQ));
		abre(app, frmImpDiarioMov.GetBaseIntent(ctx, util));
		// Report screens open their preview through Ver. The preview is checked as a screen of its
		// own.
		ver(app, "frmImpDiarioMovPreview");
		abre(app, frmImpExtratoCliente.GetBaseIntent(ctx, util));
		// These two reports need a customer before their preview can be shown.
		escolheCliente(app);
		ver(app, "frmImpExtratoClientePreview");
		abre(app, frmImpHistoricoMov.GetBaseIntent(ctx, util, "", ""));
		escolheCliente(app);
		ver(app, "frmImpHistoricoMovPreview");
		abre(app, frmImpMapaExisteStk.GetBaseIntent(ctx, util));
		ver(app, "frmImpMapaExisteStkPreview");
		abre(app, frmImpMapaPrestacaoContas.GetBaseIntent(ctx, util));
		ver(app, "frmImpMapaPrestacaoContasPreview");
		abre(app, frmScanner_0.GetBaseIntent(ctx));
		abre(app, frmTesteMarco.GetBaseIntent(ctx));
		abre(app, new Intent(ctx, frmTestesAlvaro.class));
		abre(app, new Intent(ctx, frmTestesAlvaro1.class));
		fecha(app);
		assertTrue(String.join("\n", falhas), falhas.isEmpty());
	}

	/** Closes what the last screen opened, then opens this one and checks it. */
	private Activity abre(AppDriver app, Intent i) throws Exception {
		fecha(app);
		// The expected class name comes from the intent's short class name with dots removed; for
		// example, ".frmRecibos" becomes "frmRecibos".
		String nome = i.getComponent().getShortClassName().replace(".", "");
		// A failed start is recorded, and confere still runs, so the same screen may also be
		// reported as closed.
		try {
			app.start(i);
		} catch (Throwable e) {
			e.printStackTrace();
			falhas.add(nome + ": " + e);
		}
		return confere(app, nome);
	}

	/** A report's preview, through its Ver button. */
	private void ver(AppDriver app, String nome) throws Exception {
		app.click("Ver");
		confere(app, nome);
	}

	/**
	 * The screen is open (not finished by an error) and shows its views, with no crash; saves its picture, then
	 * opens the dialog of each kind of control it holds that no screen before showed.
	 */
	private Activity confere(AppDriver app, String nome) throws Exception {
		// aguarda runs first so that a screen still loading behind a wait dialog is not judged too
		// early.
		aguarda(app);
		Activity a = null;
		// When several open activities share the name, the one found last is checked.
		for (Activity x : app.activities()) if (x.getClass().getSimpleName().equals(nome)) a = x;
		if (a == null || a.isFinishing()) falhas.add(nome + ": closed");
		else if (app.texts().isEmpty()) falhas.add(nome + ": shows nothing");
		else app.screenshot(pasta + (++n) + "-" + nome + ".png");
		verificaErro(nome);
		// Controls are explored only when no dialog is up, because a dialog would cover the
		// controls.
		if (a != null && app.dialog() == null) controlos(app, a.getWindow().getDecorView());
		return a;
	}

	private void controlos(AppDriver app, View v) throws Exception {
		String c = v.getClass().getSimpleName();
		for (String k : CONTROLOS) {
			// The check uses the view's own class name c, not the prefix k. So two classes with
			// the same prefix each get one dialog, and hidden or disabled controls are skipped.
			if (!c.startsWith(k) || !v.isShown() || !v.isEnabled() || !vistos.add(c)) continue;
			(v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v).performClick();
			app.settle();
			dialogo(app, c);
			// After one dialog opens, this view's children are not searched. The parent's loop
			// still goes on with the siblings.
			return;
		}
		// Depth-first walk over the whole view tree.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) controlos(app, ((ViewGroup) v).getChildAt(i));
	}

	private void dialogo(AppDriver app, String nome) throws Exception {
		dialogo(app, nome, true);
	}

	/** A dialog shows with some text, with no crash; saves its picture and, when asked, closes it. */
	private void dialogo(AppDriver app, String nome, boolean fechar) throws Exception {
		app.settle();
		// A missing dialog and an empty dialog are reported the same way.
		if (app.dialog() == null || app.texts().isEmpty()) falhas.add(nome + ": no dialog");
		else app.screenshot(pasta + (++n) + "-" + nome + ".png");
		verificaErro(nome);
		// Closes every shown dialog, including any the click opened on top.
		if (fechar) for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		app.settle();
	}

	/** Lets a load that runs on its own thread behind a "please wait" dialog finish (up to a minute). */
	private void aguarda(AppDriver app) throws Exception {
		// Polls every 500 ms, at most 120 times, which makes up to 60 seconds. It stops as soon as
		// no dialog is up or the dialog no longer shows "Aguarde".
		for (int i = 0; i < 120 && app.dialog() != null && app.texts().contains("Aguarde"); i++) {
			Thread.sleep(500);
			app.settle();
		}
	}

	private void verificaErro(String nome) {
		if (erro != null) {
			erro.printStackTrace();
			falhas.add(nome + ": " + erro);
		}
		// Cleared each time, so that one error is reported against one screen or dialog only.
		erro = null;
	}

	/** Picks Café Central in the screen's customer field, through its search dialog (letters, then the list). */
	private void escolheCliente(AppDriver app) throws Exception {
		app.click("Cliente - Clique para selecionar");
		// The search dialog is narrowed letter by letter before the customer row can be picked.
		app.click("C").click("CA").click("Café Central");
	}

	/**
	 * Dismisses the dialogs, then finishes the top activity until the menu is on top. menu must
	 * still be in the stack, or the loop does not end.
	 */
	private void fecha(AppDriver app) {
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		while (app.activity() != menu) {
			app.activity().finish();
			app.settle();
		}
	}

	private static Object campo(Object o, String nome) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared on
		// that exact class.
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}
}
