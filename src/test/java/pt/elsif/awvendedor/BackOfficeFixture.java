package pt.elsif.awvendedor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;

import android.os.AsyncTask;

/**
 * The back office stand-in (stubs/backoffice) started for a test on a free port with a new store,
 * and the company configured in the app as a user does it in frmConfig.
 */
public class BackOfficeFixture {
	private static BackOfficeFixture partilhado;
	private static File modelo;
	public static final String BASE_DADOS = "EuroGestDemo";
	public static final String UTILIZADOR = "VEND1";
	public final HttpServer servidor;
	public final File loja;

	public BackOfficeFixture() throws Exception {
		File d = Files.createTempDirectory("backoffice").toFile();
		loja = new File(d, "store.db");
		servidor = backoffice.BackOffice.start(0, loja.getPath());
	}

	/** One stand-in for the test run, shared by the tests that only need its data. */
	public static BackOfficeFixture partilhado() throws Exception {
		if (partilhado == null) partilhado = new BackOfficeFixture();
		return partilhado;
	}

	/**
	 * The app at its main menu with the company created and its data imported from the stand-in:
	 * the first call does it through the screens and keeps a copy of the app's databases and
	 * settings, which later calls put back before the app starts.
	 */
	public AppDriver menuComDados() throws Exception {
		AppDriver app = new AppDriver();
		File dados = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		if (modelo == null) {
			app.start(CheckPermissions.class);
			criaEmpresa(app).click("OK");
			importa(app);
			File m = Files.createTempDirectory("modelo").toFile();
			for (String d : new String[] {"databases", "shared_prefs"}) copia(new File(dados, d), new File(m, d));
			modelo = m;
			return app;
		}
		for (String d : new String[] {"databases", "shared_prefs"}) copia(new File(modelo, d), new File(dados, d));
		return app.start(CheckPermissions.class);
	}

	private static void copia(File de, File para) throws Exception {
		para.mkdirs();
		File[] l = de.listFiles();
		if (l == null) return;
		for (File f : l) if (f.isFile()) Files.copy(f.toPath(), new File(para, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public String url() {
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/AndroidImportService";
	}

	public void para() {
		servidor.stop(0);
	}

	/** From the welcome message: creates the company in frmConfig and goes back to the menu. */
	public AppDriver criaEmpresa(AppDriver app) {
		app.click("Ok");
		app.type(R.id.conf_txtServerAddress, url());
		app.type(R.id.conf_txtSQLServer, "SRV1");
		app.type(R.id.conf_txtSQLDatabase, BASE_DADOS);
		app.type(R.id.conf_txtSQLLogin, "sa");
		app.type(R.id.conf_txtSQLPassword, "pw");
		app.type(R.id.conf_txtUtilizador, UTILIZADOR);
		app.type(R.id.conf_txtSQLServerLic, "LIC1");
		app.type(R.id.conf_txtSQLLoginLic, "lic");
		app.type(R.id.conf_txtSQLPasswordLic, "lpw");
		for (String a : new String[] {"Faturação", "Encomendas", "Recibos", "Ficha de clientes", "2ª Vias", "Listagens"}) app.click(a);
		app.click("Gravar");
		return app.back();
	}

	/**
	 * The document signing key in table NK as GetDevK stores it when the service hands it over
	 * (to registered devices only, so never here): the eight RSA parts in Base64, each encrypted
	 * with the device's id.
	 */
	public AppDriver chaveAssinatura(AppDriver app) throws Exception {
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		java.math.BigInteger[] partes = {k.getModulus(), k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
				k.getPrimeExponentQ(), k.getCrtCoefficient(), k.getPrivateExponent()};
		android.content.ContentValues v = new android.content.ContentValues();
		for (int i = 0; i < 8; i++) v.put("par" + (i + 1), CryptBlowFish.encrypt(android.util.Base64.encodeToString(
				partes[i].toByteArray(), android.util.Base64.NO_WRAP), MainMod.Device_ID));
		DB_Config db = new DB_Config(app.activity(), MainMod.DB_ConfigName);
		db.open();
		db.Database().execSQL("Delete from NK");
		db.Database().insert("NK", null, v);
		db.close();
		RSASign.ClearKeys();
		return app;
	}

	/**
	 * The import that the licence check's success starts (WMenu.Verifica_AVendedorPodeImportar):
	 * the check itself always refuses here, so tests begin behind it.
	 */
	public AppDriver importa(AppDriver app) throws Exception {
		WMenu menu = app.activity(WMenu.class);
		Class<?> c = Class.forName("pt.elsif.awvendedor.WMenu$Verifica_AVendedorPodeImportar");
		Constructor<?> k = c.getDeclaredConstructor(WMenu.class);
		k.setAccessible(true);
		@SuppressWarnings("unchecked") AsyncTask<Void, ?, ?> t = (AsyncTask<Void, ?, ?>) k.newInstance(menu);
		t.execute();
		return app.settle();
	}
}
