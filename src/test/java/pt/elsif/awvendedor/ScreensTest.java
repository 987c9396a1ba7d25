package pt.elsif.awvendedor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Every screen of the manifest opens over the main menu with the extras its callers pass, with the imported data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
	private static final String CLI = "0000000001", OBRA = "000501", MAQ = "000101";
	private final List<String> falhas = new ArrayList<>();
	private Activity menu;
	private int n;
	private volatile Throwable erro;

	@Test
	public void everyActivityOpens() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> erro = e);
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		Activity ctx = menu = app.activity(WMenu.class);
		String hoje = Funcoes.string_getCurrentDateAMD(), ano = hoje.substring(0, 4);
		CTabUtilizador util = new CTabUtilizador();
		util.LoadDB(ctx, MainMod.config_ExportVendedores.UtilAssoc);
		app.screenshot("target/screens/0-WMenu.png");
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
		abre(app, frmObrasMov_Acoes_His.GetBaseIntent(ctx, OBRA));
		abre(app, frmObrasMov_Acoes_Ins.GetBaseIntent(ctx, OBRA, 0, false));
		abre(app, frmObrasMov_Encerra.GetBaseIntent(ctx, OBRA, (ObraServicos) campo(mov, "m_obraServicos")));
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
		app.click("Ver");
		confere(app, "frmImpDiarioMovPreview");
		abre(app, frmImpExtratoCliente.GetBaseIntent(ctx, util));
		escolheCliente(app);
		app.click("Ver");
		confere(app, "frmImpExtratoClientePreview");
		abre(app, frmImpHistoricoMov.GetBaseIntent(ctx, util, "", ""));
		escolheCliente(app);
		app.click("Ver");
		confere(app, "frmImpHistoricoMovPreview");
		abre(app, frmImpMapaExisteStk.GetBaseIntent(ctx, util));
		app.click("Ver");
		confere(app, "frmImpMapaExisteStkPreview");
		abre(app, frmImpMapaPrestacaoContas.GetBaseIntent(ctx, util));
		app.click("Ver");
		confere(app, "frmImpMapaPrestacaoContasPreview");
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
		String nome = i.getComponent().getShortClassName().replace(".", "");
		try {
			app.start(i);
		} catch (Throwable e) {
			e.printStackTrace();
			falhas.add(nome + ": " + e);
		}
		return confere(app, nome);
	}

	/** The screen is open (not finished by an error) with its views and no crash; saves its picture. */
	private Activity confere(AppDriver app, String nome) throws Exception {
		Activity a = null;
		for (Activity x : app.activities()) if (x.getClass().getSimpleName().equals(nome)) a = x;
		if (a == null || a.isFinishing()) falhas.add(nome + ": closed");
		else if (app.texts().isEmpty()) falhas.add(nome + ": shows nothing");
		else app.screenshot("target/screens/" + (++n) + "-" + nome + ".png");
		if (erro != null) falhas.add(nome + ": " + erro);
		erro = null;
		System.out.println("== " + nome + (app.dialog() != null ? " (dialog)" : "") + "\n" + app.texts());
		return a;
	}

	/** Picks Café Central in the screen's customer field, through its search dialog (letters, then the list). */
	private void escolheCliente(AppDriver app) throws Exception {
		app.click("Cliente - Clique para selecionar");
		confere(app, app.activity().getClass().getSimpleName());
		app.click("C").click("CA").click("Café Central");
	}

	private void fecha(AppDriver app) {
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		while (app.activity() != menu) {
			app.activity().finish();
			app.settle();
		}
	}

	private static Object campo(Object o, String nome) throws Exception {
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}
}
