/*
 * These tests drive the app with Robolectric through AppDriver, from the permission request to the
 * main menu, and then through a company's configuration. They cover creating a company, reading
 * its configuration from a QR code, refusing bad input, and selecting, editing and deleting
 * companies, and clearing their preferences. Each test checks what the screens show and also the
 * Configura rows, which linha reads straight from the configuration database. Tests that build
 * AppDriver(false) answer the permission request themselves; the others click "Ok" right after the
 * start.
 */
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
		// Only the camera permission is asserted; any other permission in the same request goes
		// unchecked.
		assertTrue(Arrays.asList(pedido.requestedPermissions).contains("android.permission.CAMERA"));
		app.respondePermissoes(true);
		app.activity(WMenu.class);
		assertTrue(app.texts().contains("Para começar a trabalhar, crie uma empresa."));
	}

	@Test
	public void refusedPermissionsCloseTheAppWithItsMessage() {
		AppDriver app = new AppDriver(false).start(CheckPermissions.class);
		CheckPermissions a = app.activity(CheckPermissions.class);
		// Every repeated request is refused, three answers in all, before the closing message is
		// expected on screen.
		for (int i = 0; i < 3; i++) app.respondePermissoes(false);
		assertTrue(app.texts().contains("Não concedeu todas as permissões"));
		app.click("Ok");
		// Either state is accepted because, once the click settles, the activity may still be
		// finishing or may already be destroyed.
		assertTrue(a.isFinishing() || a.isDestroyed());
	}

	@Test
	public void aNewCompanyIsCreatedInItsConfiguration() {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		// Clicking "Ok" on the start message should open frmConfig, and the next line asserts that
		// it did.
		app.click("Ok");
		app.activity(frmConfig.class);
		preenche(app, "EuroGestDemo", "VEND1");
		app.click("Gravar");
		app.activity(frmSelEmpresa.class);
		// preenche never passes "SRV1", so the server half of "SRV1.EuroGestDemo" comes from the
		// values that BackOfficeFixture.preenche fills in itself.
		assertTrue(app.texts().contains("SRV1.EuroGestDemo"));
		// The expected row joins the database, the user, Activo and the server address with '|';
		// the new company must be active (1) and keep the address that preenche typed.
		assertEquals("EuroGestDemo|VEND1|1|http://127.0.0.1:1/AndroidImportService",
				linha("Select SQLDatabase || '|' || Utilizador || '|' || Activo || '|' || ServerAddress from Configura"));
	}

	/** The camera's read: the text handed to the scanner's callback, as the decoder hands it. */
	private static void le(AppDriver app, String texto) throws Exception {
		// frmScanner_0 must be the current activity, because app.activity asserts it before its
		// barcode view is looked up.
		com.journeyapps.barcodescanner.BarcodeView v = ((com.journeyapps.barcodescanner.DecoratedBarcodeView) app.activity(frmScanner_0.class)
				.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
		// The private "callback" field holds the listener the screen registered, so calling it
		// feeds a read without a camera; if the library renames the field, getDeclaredField throws
		// NoSuchFieldException.
		java.lang.reflect.Field f = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("callback");
		f.setAccessible(true);
		((com.journeyapps.barcodescanner.BarcodeCallback) f.get(v)).barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(
				new com.google.zxing.Result(texto, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null));
		// settle lets the work posted by the callback run, so the result reaches frmConfig before
		// the test reads the fields.
		app.settle();
	}

	@Test
	public void theConfigurationIsReadFromItsQRCode() throws Exception {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		app.click("Ok").clickId(R.id.butQRConfig);
		le(app, "WEuroGest;WS_Address=backoffice.local;WS_Port=8085;WS_SQLServer=SRV1;WS_SQLLogin=sa;WS_SQLPassword=pw;WS_SQLDB=EuroGestDemo;"
				+ "WS_SQLServerLIC=LIC1;WS_SQLLoginLIC=lic;WS_SQLPasswordLIC=lpw");
		frmConfig c = app.activity(frmConfig.class);
		assertEquals("http://backoffice.local:8085/AndroidImportService", ((android.widget.EditText) c.findViewById(R.id.conf_txtServerAddress)).getText().toString());
		assertEquals("EuroGestDemo", ((android.widget.EditText) c.findViewById(R.id.conf_txtSQLDatabase)).getText().toString());
		assertEquals("lpw", ((android.widget.EditText) c.findViewById(R.id.conf_txtSQLPasswordLic)).getText().toString());
		app.clickId(R.id.butQRConfig);
		// This read has only the address key, so it is refused with a toast, and the fields filled
		// by the first read must stay as they were, as the check of SQL Server "SRV1" shows.
		le(app, "WEuroGest;WS_Address=outro.local");
		assertEquals("Não foi possível ler o conteúdo do QRCode", app.toast());
		assertEquals("SRV1", ((android.widget.EditText) c.findViewById(R.id.conf_txtSQLServer)).getText().toString());
	}

	@Test
	public void frmConfigRefusesAnEmptyFieldWithItsMessage() {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		app.click("Ok");
		preenche(app, "EuroGestDemo", "VEND1");
		// Emptying the SQL Server field after preenche makes the first check fail while every
		// other field stays filled.
		app.type(R.id.conf_txtSQLServer, "");
		app.click("Gravar");
		assertEquals("Não pode gravar sem indicar o SQL Server!", app.toast());
		// The refusal leaves frmConfig open, so the form can be filled again without navigating
		// back.
		app.activity(frmConfig.class);
		preenche(app, "Gestao01", "VEND1");
		app.click("Gravar");
		assertEquals("A Base de Dados tem que pertencer ao aplicativo WEuroGest !", app.toast());
		// A count of "0" proves that neither refused attempt stored a row.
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
		// The company created last becomes the only active one.
		assertEquals("EuroGestDois", linha("Select SQLDatabase from Configura Where Activo=1"));

		// A long click on a company's line opens its context menu, and each action below is chosen
		// there by its text.
		app.longClick("SRV1.EuroGestUm").click("Seleccionar Empresa");
		assertEquals("EuroGestUm", linha("Select SQLDatabase from Configura Where Activo=1"));

		app.longClick("SRV1.EuroGestUm").click("Alterar Config. Empresa");
		app.activity(frmConfig.class);
		app.type(R.id.conf_txtUtilizador, "VEND3");
		app.click("Gravar");
		assertTrue(app.texts().contains("A alteração de utilizador só terá efeito depois da próxima importação de dados."));
		// The notice about the user change must be dismissed with "Continuar" before the new user
		// is checked in the table.
		app.click("Continuar");
		assertEquals("VEND3", linha("Select Utilizador from Configura Where SQLDatabase='EuroGestUm'"));

		app.longClick("SRV1.EuroGestDois").click("Eliminar Empresa").click("Sim");
		// group_concat over the whole table returning one name shows that exactly one row is left.
		assertEquals("EuroGestUm", linha("Select group_concat(SQLDatabase) from Configura"));
		assertTrue(!app.texts().contains("EuroGestDois"));
	}

	@Test
	public void preferencesAreCleared() {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		app.click("Ok");
		preenche(app, "EuroGestDemo", "VEND1");
		app.click("Gravar");
		// This first call only opens the company's frmConfig for the typing below; its returned
		// address is ignored.
		impressora(app);
		app.type(R.id.conf_txtBlueAddr, "00:11:22:33:44:55").click("Gravar");
		assertEquals("00:11:22:33:44:55", impressora(app));
		// The first "Gravar" closes the frmConfig that impressora left open, bringing the list
		// back for the long click.
		app.click("Gravar").longClick("SRV1.EuroGestDemo").click("Limpar Preferências").click("Sim");
		// Clearing the preferences empties the stored printer address, so the reopened form shows
		// "".
		assertEquals("", impressora(app));
	}

	/** The printer address that the company's configuration shows. */
	private static String impressora(AppDriver app) {
		app.longClick("SRV1.EuroGestDemo").click("Alterar Config. Empresa");
		// frmConfig is left open, so a caller must click "Gravar" to get back to the company list.
		return ((android.widget.TextView) app.activity(frmConfig.class).findViewById(R.id.conf_txtBlueAddr)).getText().toString();
	}

	private static void preenche(AppDriver app, String baseDados, String utilizador) {
		BackOfficeFixture.preenche(app, "http://127.0.0.1:1/AndroidImportService", baseDados, utilizador);
	}

	private static String linha(String sql) {
		// A new DB_Config is opened on the configuration database for each query, apart from any
		// handle the app holds.
		DB_Config db = new DB_Config(org.robolectric.RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, null);
		// Only the first column of the first row is returned, and null when the query gives no
		// rows.
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}
}
