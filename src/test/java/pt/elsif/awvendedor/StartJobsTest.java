package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app's start: permissions, the main menu, and the companies' configuration (frmSelEmpresa, frmConfig). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Test
	public void permissionsAreAskedThenTheMenuOpens() {
		AppDriver app = new AppDriver(false).start(CheckPermissions.class);
		ShadowActivity.PermissionsRequest pedido = shadowOf(app.activity()).getLastRequestedPermission();
		assertTrue(Arrays.asList(pedido.requestedPermissions).contains("android.permission.CAMERA"));
		app.respondePermissoes(true);
		app.activity(WMenu.class);
		assertTrue(app.texts().contains("Para começar a trabalhar, crie uma empresa."));
	}

	@Test
	public void refusedPermissionsCloseTheAppWithItsMessage() {
		AppDriver app = new AppDriver(false).start(CheckPermissions.class);
		CheckPermissions a = app.activity(CheckPermissions.class);
		for (int i = 0; i < 3; i++) app.respondePermissoes(false);
		assertTrue(app.texts().contains("Não concedeu todas as permissões"));
		app.click("Ok");
		assertTrue(a.isFinishing() || a.isDestroyed());
	}

	@Test
	public void aNewCompanyIsCreatedInItsConfiguration() {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		app.click("Ok");
		app.activity(frmConfig.class);
		preenche(app, "EuroGestDemo", "VEND1");
		app.click("Gravar");
		app.activity(frmSelEmpresa.class);
		assertTrue(app.texts().contains("SRV1.EuroGestDemo"));
		assertEquals("EuroGestDemo|VEND1|1|http://127.0.0.1:1/AndroidImportService",
				linha("Select SQLDatabase || '|' || Utilizador || '|' || Activo || '|' || ServerAddress from Configura"));
	}

	@Test
	public void frmConfigRefusesAnEmptyFieldWithItsMessage() {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		app.click("Ok");
		preenche(app, "EuroGestDemo", "VEND1");
		app.type(R.id.conf_txtSQLServer, "");
		app.click("Gravar");
		assertEquals("Não pode gravar sem indicar o SQL Server!", app.toast());
		app.activity(frmConfig.class);
		preenche(app, "Gestao01", "VEND1");
		app.click("Gravar");
		assertEquals("A Base de Dados tem que pertencer ao aplicativo WEuroGest !", app.toast());
		assertEquals("0", linha("Select count(*) from Configura"));
	}

	@Test
	public void companiesAreSelectedEditedAndDeleted() {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		app.click("Ok");
		preenche(app, "EuroGestUm", "VEND1");
		app.click("Gravar");
		app.menu("Criar Nova Empresa");
		preenche(app, "EuroGestDois", "VEND2");
		app.click("Gravar");
		assertEquals("EuroGestDois", linha("Select SQLDatabase from Configura Where Activo=1"));

		app.longClick("SRV1.EuroGestUm").click("Seleccionar Empresa");
		assertEquals("EuroGestUm", linha("Select SQLDatabase from Configura Where Activo=1"));

		app.longClick("SRV1.EuroGestUm").click("Alterar Config. Empresa");
		app.activity(frmConfig.class);
		app.type(R.id.conf_txtUtilizador, "VEND3");
		app.click("Gravar");
		assertTrue(app.texts().contains("A alteração de utilizador só terá efeito depois da próxima importação de dados."));
		app.click("Continuar");
		assertEquals("VEND3", linha("Select Utilizador from Configura Where SQLDatabase='EuroGestUm'"));

		app.longClick("SRV1.EuroGestDois").click("Eliminar Empresa").click("Sim");
		assertEquals("EuroGestUm", linha("Select group_concat(SQLDatabase) from Configura"));
		assertTrue(!app.texts().contains("EuroGestDois"));
	}

	@Test
	public void preferencesAreCleared() {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		app.click("Ok");
		preenche(app, "EuroGestDemo", "VEND1");
		app.click("Gravar");
		new DB_Config(app.activity(), MainMod.DB_ConfigName).open().Database()
				.execSQL("Insert into Settings (Chave, IntValue) values (?, ?)", new Object[] {"chkImpSaldoPeriodo", 1});
		app.longClick("SRV1.EuroGestDemo").click("Limpar Preferências").click("Sim");
		assertEquals("0", linha("Select count(*) from Settings"));
	}

	private static void preenche(AppDriver app, String baseDados, String utilizador) {
		BackOfficeFixture.preenche(app, "http://127.0.0.1:1/AndroidImportService", baseDados, utilizador);
	}

	private static String linha(String sql) {
		DB_Config db = new DB_Config(org.robolectric.RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, null);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}
}
